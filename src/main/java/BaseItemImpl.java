/**
 * Concrete item type, used for regions.
 */
final class BaseItemImpl extends BaseItem {

	/**
	 * Passes all values straight to BaseItem. applySettings() casts region map entries to this
	 * type.
	 */
	BaseItemImpl(int id, int parentId, String name) {
		super(id, parentId, name);
	}

}
