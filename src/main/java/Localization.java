import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Simple implementation of localization (internationalization).
 *
 */
public final class Localization {
	private static Hashtable table;

	private Localization()
	{
	}

	/**
	 * Loads the key=value lines of a UTF-8 resource into the string table.
	 * @param name
	 * @throws IOException
	 */
	public static void loadBundle(final String name) throws IOException
	{
		final Reader reader = new InputStreamReader(
				SniperPoint.instance.getClass().getResourceAsStream(name),
				"UTF-8");

		// Each load replaces the table, so keys from an earlier bundle are dropped.
		table = new Hashtable();
		StringBuffer key = new StringBuffer(),
		value = new StringBuffer();
		int c;
		// The key ends at the first '=', so later '=' go into the value. Blank lines are skipped.
		// A line without '=' runs into the next key.
		int state=0; //0=line start, 1=key, 2=value, 3=entry complete
		while ((c = reader.read()) >= 0) {
			if (state==0) {
				if (c=='\n' || c=='\r')
					continue;
				state=1;
			}
			if (state==1) {
				if (c=='=')
					state=2;
				else
					key.append((char) c);
			} else if (state==2) {
				if (c=='\n' || c=='\r') {
					// An entry is stored when a line break follows it; a last line without one is
					// stored after the loop.
					state=3;
				} else {
					value.append((char) c);
				}
			}

			if (state==3) {
				table.put(key.toString(), value.toString());
				key = new StringBuffer();
				value = new StringBuffer();
				state = 0;
			}
		}
		if (state==2)
			table.put(key.toString(), value.toString());
		reader.close();
	}

	/**
	 * Returns the I18N string.
	 * @param s the key
	 * @return the translated string
	 */
	public static String getString(final String s)
	{
		final String translation = (String) table.get(s);
		// Requires loadBundle to have run first. A missing key shows as !key! so untranslated text
		// stands out.
		if (translation == null)
			return '!' + s + '!';
		return translation;
	}
}
