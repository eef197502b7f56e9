/**
 * A node of the category or region tree. Bit n of typeMask is set when the type with id n covers
 * the item; children is null for a leaf.
 */
abstract class BaseItem {
	int id;
	int parentId;
	String name;
	int typeMask;
	BaseItem[] children;

	BaseItem(final int id, final int parentId, final String name)
	{
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}
}
