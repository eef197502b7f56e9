/**
 * TreeMenuCanvas.select passes these to SearchCanvas2.setCategory.
 */
final class LeafItem extends BaseItem {
	LeafItem(final int flags, final int index, final String label)
	{
		super(flags, index, label);
	}

}
