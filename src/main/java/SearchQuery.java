/**
 * One search: the conditions that SearchCanvas2 sends, and the results loaded for it so far.
 * offset is the number of results already loaded when the next page is asked for.
 */
final class SearchQuery {
	final Filter itemType;
	final LeafItem category;
	final BaseItemImpl region;
	final boolean longTimeout;
	final String keyword;

	String queryId;
	int offset;
	int total;
	ResultEntry[] results;
	int firstNewIndex;

	SearchQuery(final Filter itemType, final LeafItem category, final BaseItemImpl region,
			final boolean longTimeout, final String keyword)
	{
		this.itemType = itemType;
		this.category = category;
		this.region = region;
		this.longTimeout = longTimeout;
		this.keyword = keyword;
	}
}
