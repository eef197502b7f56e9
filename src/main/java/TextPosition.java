import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser that the parse methods of SniperPoint drive, on kXML2. Event codes: 0 start
 * of document, 1 end of document, 2 start tag, 3 end tag, 4 text. A parse or read error reaches the
 * caller as a PositionedException that names the parser's position.
 */
public final class TextPosition {
	private final KXmlParser parser = new KXmlParser();

	public final void setInput(final InputStream is, final String encoding)
	{
		try {
			parser.setInput(is, encoding);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final int getEventType()
	{
		try {
			return parser.getEventType();
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final int next()
	{
		try {
			return parser.next();
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final int nextTag()
	{
		try {
			return parser.nextTag();
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final String nextText()
	{
		try {
			return parser.nextText();
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final void require(final int type, final String namespace, final String name)
	{
		try {
			parser.require(type, namespace, name);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public final String getName()
	{
		return parser.getName();
	}

	public final String getAttributeValue(final String namespace, final String name)
	{
		return parser.getAttributeValue(namespace, name);
	}

	/** Line and column of the parser in the document, as "line:column". */
	public final String getPosition()
	{
		return parser.getLineNumber() + ":" + parser.getColumnNumber();
	}

	private RuntimeException fail(final Exception e)
	{
		return SniperPoint.rethrow(new PositionedException("Cannot parse XML", this, e));
	}
}
