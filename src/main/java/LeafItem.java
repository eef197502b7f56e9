/**
 * TreeMenuCanvas.select passes these to SearchCanvas2.setCategory.
 */
final class LeafItem extends BaseItem {
	LeafItem(final int id, final int parentId, final String name)
	{
		super(id, parentId, name);
	}

}
