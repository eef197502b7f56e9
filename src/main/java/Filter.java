/**
 * id selects the typeMask bit that TreeMenuCanvas tests.
 */
public final class Filter {
	public final int id;
	public final String name;

	public Filter(final int id, final String name)
	{
		this.id = id;
		this.name = name;
	}
}
