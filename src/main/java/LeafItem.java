/**
 * TreeMenuCanvas.select passes these to the LeafItem overload of setSelection.
 */
final class LeafItem extends BaseItem {
	LeafItem(final int flags, final int index, final String label)
	{
		super(flags, index, label);
	}

}
