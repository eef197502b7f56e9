/**
 * level selects the typeMask bit that TreeMenuCanvas tests. The constructor argument length becomes
 * level.
 */
public final class Filter {
	public final int level;
	public final String name;

	public Filter(final int length, final String name)
	{
		this.level = length;
		this.name = name;
	}
}
