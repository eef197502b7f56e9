/**
 * One search result, as SniperPoint.parseResults reads it.
 */
final class ResultEntry {
	/**
	 * Each field is final and set only by the constructor, so an entry never changes after it is
	 * built.
	 */
	final String title;
	final String description;
	final String url;
	final String displayUrl;
	/**
	 * Relevance is kept as text, not as a number.
	 */
	final String relevance;

	ResultEntry(final String title, final String description, final String url,
			final String displayUrl, final String relevance)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.displayUrl = displayUrl;
		this.relevance = relevance;
	}
}
