/*
 * Calls SniperPoint's parsing and tree helpers directly, with no phone running. parseNodes builds
 * a linked tree from category or region XML, and parseTypes sets each type's bit on the nodes it
 * lists. pruneEmptyChildren trims a tree, parseResults fills a SearchQuery page by page, and
 * splitWords breaks text at whitespace. Each input is an XML string that the helpers below build
 * and encode as UTF-8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

/** The parsing and tree rules that the data download, the pickers and the results rest on */
public class ParseTest {
	private static InputStream xml(String text) throws Exception
	{
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes("UTF-8"));
	}

	/**
	 * One region element; parent 0 marks a root, as World has.
	 */
	private static String node(int id, String name, int parent)
	{
		return "<region><id>" + id + "</id><name>" + name + "</name><parent_id>" + parent + "</parent_id></region>";
	}

	@Test
	public void nodesAreLinkedToTheirParentsAndTypesSetTheirBits() throws Exception
	{
		// Lost names parent 9, which is absent, so it joins no tree yet still counts among the
		// five entries; the comment element is skipped.
		Hashtable regions = SniperPoint.parseNodes(xml("<regions><comment>x</comment>" + node(1, "World", 0)
				+ node(2, "Europe", 1) + node(3, "Asia", 1) + node(4, "Berlin", 2) + node(5, "Lost", 9)
				+ "</regions>"), "regions", "region");
		BaseItem world = (BaseItem) regions.get(new Integer(1));
		assertTrue(world instanceof BaseItemImpl);
		assertEquals(2, world.children.length);
		assertEquals("Europe", world.children[0].name);
		assertEquals("Berlin", world.children[0].children[0].name);
		// Asia has no children, so its array stays null, not empty.
		assertNull(world.children[1].children);
		assertEquals(5, regions.size());

		Hashtable cats = SniperPoint.parseNodes(xml("<categories><category><id>1</id><name>All</name>"
				+ "<parent_id>0</parent_id></category></categories>"), "categories", "category");
		// Categories come back as LeafItem, regions as BaseItemImpl.
		assertTrue(cats.get(new Integer(1)) instanceof LeafItem);

		// Ids may be separated by any whitespace, CR LF and tabs included; 77 names no region and
		// does not fail the parse.
		Filter[] types = SniperPoint.parseTypes(xml("<types><type id=\"1\" name=\"Web\"><categories>1</categories>"
				+ "<regions>\r\n1 2\t4 </regions></type><type id=\"3\" name=\"News\"><categories/>"
				+ "<regions>1 3 77</regions></type></types>"), cats, regions);
		assertEquals(2, types.length);
		assertEquals(3, types[1].id);
		assertEquals("News", types[1].name);
		// Bit n stands for type id n: Web (1) gives 2 and News (3) gives 8, so World, listed by
		// both, holds 10. Europe holds 2, Asia 8, and Lost, listed by none, 0.
		assertEquals(2 | 8, world.typeMask);
		assertEquals(2, world.children[0].typeMask);
		assertEquals(8, world.children[1].typeMask);
		assertEquals(0, ((BaseItem) regions.get(new Integer(5))).typeMask);
	}

	@Test
	public void pruningDropsOnlyUncoveredDirectChildren()
	{
		BaseItemImpl root = new BaseItemImpl(1, 0, "World");
		BaseItemImpl a = new BaseItemImpl(2, 1, "A");
		BaseItemImpl b = new BaseItemImpl(3, 1, "B");
		BaseItemImpl c = new BaseItemImpl(4, 1, "C");
		BaseItemImpl deep = new BaseItemImpl(5, 2, "Deep");
		// A and C carry bits, B none, so only B is dropped; Deep has no bits but stays, as kept
		// children are not pruned in turn.
		a.typeMask = 2;
		c.typeMask = 4;
		a.children = new BaseItem[] { deep };
		root.children = new BaseItem[] { a, b, c };
		SniperPoint.pruneEmptyChildren(root);
		assertArrayEquals(new BaseItem[] { a, c }, root.children);
		assertSame(deep, a.children[0]);
	}

	/**
	 * One Result element, with fixed Image, Relevation and Engines elements for the parser to pass
	 * over.
	 */
	private static String result(String name, String body, String link, String caption)
	{
		return "<Result><Name>" + name + "</Name><Body>" + body + "</Body><Link>" + link + "</Link><LinkCaption>"
				+ caption + "</LinkCaption><Image/><Relevation>5</Relevation><Engines>e</Engines></Result>";
	}

	@Test
	public void resultsAreDecodedAndLaterPagesAppended() throws Exception
	{
		SearchQuery query = new SearchQuery(null, null, null, false, "phone");
		SniperPoint.parseResults(query, xml("<AllResults qid=\"q7\" count=\"4\">"
				+ result("100%25 %3Cphone%3E", "A %3Cb%3Ephone%3C/b%3E %D0%B9 50%zz", "http://a.example/x/y", "")
				+ result("Two", "b", "http://b.example/z", "b.example/z") + "</AllResults>"));
		assertEquals("q7", query.queryId);
		assertEquals(4, query.total);
		assertEquals("100% <phone>", query.results[0].title);
		assertEquals("A <b>phone</b> й 50%zz", query.results[0].description);
		assertEquals("http://a.example", query.results[0].displayUrl);
		assertEquals("http://b.example/z", query.results[1].url);
		assertEquals("b.example/z", query.results[1].displayUrl);

		// A later page's qid and count are ignored, and the first page's values stay. Its entry is
		// appended, and firstNewIndex points at it, 2 here.
		SniperPoint.parseResults(query, xml("<AllResults qid=\"other\" count=\"9\">"
				+ result("Three", "c", "", "") + "</AllResults>"));
		assertEquals("q7", query.queryId);
		assertEquals(4, query.total);
		assertEquals(3, query.results.length);
		assertEquals(2, query.firstNewIndex);
		assertEquals("Three", query.results[2].title);
	}

	@Test
	public void aMalformedDocumentEndsInAnXmlPullParserException() throws Exception
	{
		try {
			SniperPoint.parseResults(new SearchQuery(null, null, null, false, "x"),
					xml("<AllResults qid=\"q\" count=\"1\">\n<Result><Name>a</Body></Result>"));
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof XmlPullParserException);
			assertEquals(2, ((XmlPullParserException) e).getLineNumber());
		}
	}

	@Test
	public void wordsAreSplitAtAnyWhitespace()
	{
		// Runs of spaces, CR LF and tabs at either end or between words give no empty words;
		// markup inside a word stays part of it.
		assertArrayEquals(new String[] { "a", "<b>bc</b>", "d" }, SniperPoint.splitWords("  a\r\n<b>bc</b>\t d "));
		// Whitespace alone gives an empty array, not null.
		assertEquals(0, SniperPoint.splitWords(" \n").length);
	}
}
