import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This class implements a simple Language Chooser. List of the
 * available languages is loaded from languages.txt, which is given went
 * creating package. Selected language and its "category" and "region"
 * data are saved to the settings.
 * 
 */
public final class LanguageChooser implements CommandListener {

	// Parent midlet. It is notified once the settings are saved
	private SniperPoint midlet;

	/**
	 * The values used are 0 (choosing), 1 (prompt shown), 3 (update screen shown) and 4 (settings
	 * applied).
	 */
	int state;

	private List languageList;

	// Lines from languages.txt
	private String[] languageNames = { "en English", "ru Русский" }; // used if loading fails

	Hashtable categories;
	Hashtable regions;
	Filter[] types;

	LanguageChooser(SniperPoint midlet) {
		this.midlet = midlet;

		// On any read failure, the two built-in entries above are kept.
		languageNames = loadLanguageNames();

		languageList = new List("Choose Language", List.IMPLICIT);
		for (int i = 0; i < languageNames.length; i++) {
			languageList.append(languageNames[i], null);
		}

		languageList.setSelectedIndex(0, true);
		languageList.setCommandListener(this);

		state = 0;

		SniperPoint.display.setCurrent(languageList);
	}

	private String[] loadLanguageNames() {
		InputStream in = null;
		try {
			Vector v = new Vector();

			in = midlet.getClass().getResourceAsStream(
					"languages.txt");
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer b = new StringBuffer();
			int i;

			while ((i = r.read()) != -1) {
				// Both CR and LF end a line and empty lines are skipped, so CRLF files give no
				// blank entries. A last line without a newline is still kept.
				if (i == '\n' || i == '\r') {
					if (b.length() != 0) {
						v.addElement(b.toString());
						b = new StringBuffer();
					}
				} else {
					b.append((char) i);
				}
			}

			if (b.length() != 0) {
				v.addElement(b.toString());
			}

			String[] names = new String[v.size()];
			v.copyInto(names);
			return names;
		} catch (Throwable t) {
			t.printStackTrace();
			return languageNames;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public final void commandAction(Command command, Displayable activeDisplay) {
		if (command == List.SELECT_COMMAND) {
			if (activeDisplay == languageList) {
				if (state == 0) {
					// Selecting language. Load Localization first
					String languageCode = languageNames[languageList
							.getSelectedIndex()].substring(0, 2);
					SniperPoint.languageCode = languageCode.toCharArray();
					try {
						Localization.loadBundle("/messages-" + languageCode
								+ ".txt");
					} catch (IOException e) {
						e.printStackTrace();

						// Fallback to english messages
						try {
							// If the English bundle also fails to load, whatever bundle was loaded
							// before remains active.
							Localization.loadBundle("/messages-en.txt");
						} catch (IOException e1) {
						}
						SniperPoint.showError("Cannot read language: "
								+ languageCode, e);
					}

					// Now, either ask for update or update
					// the selected language data
					if (SniperPoint.fullScreenSupported) {
						state = 1;
						SniperPoint.display
								.setCurrent(new LeftRightPromptScreen(this));
					} else {
						state = 3;
						SniperPoint.display.setCurrent(new UpdateScreen(this));
					}
				}
			}
		}
	}

	/**
	 * Each of the categories, regions and types tables that the update did not load falls back to
	 * the bundled English file. Types are parsed last because they refer to the other two tables.
	 */
	static void applySettings(LanguageChooser chooser) {
		try {
			// Fall back to the bundled english categories file
			if (chooser.categories == null) {
				chooser.categories = SniperPoint.parseNodes(chooser.getClass()
						.getResourceAsStream("/cats-en.xml"), "categories",
						"category");
			}

			// Update all categories root
			LeafItem allCats = ((LeafItem) chooser.categories
					.get(new Integer(1)));
			if (allCats != null) {
				SniperPoint.allCategories = allCats;
			}

			if (chooser.regions == null) {
				chooser.regions = SniperPoint.parseNodes(chooser.getClass()
						.getResourceAsStream("/regs-en.xml"), "regions",
						"region");
			}

			// Update world region
			BaseItemImpl world = ((BaseItemImpl) chooser.regions
					.get(new Integer(1)));
			if (world != null) {
				SniperPoint.worldRegion = world;
			}

			if (chooser.types == null) {
				chooser.types = SniperPoint.parseTypes(chooser.getClass()
						.getResourceAsStream("/types-en.xml"),
						chooser.categories, chooser.regions);
			}
			SniperPoint.types = chooser.types;

			// Pruning runs after types are assigned, on whichever roots are now global.
			SniperPoint.pruneEmptyChildren(SniperPoint.allCategories);
			SniperPoint.pruneEmptyChildren(SniperPoint.worldRegion);

			SniperPoint.saveSettings();
		} catch (Exception e) {
			e.printStackTrace();
			SniperPoint.showError("Cannot save settings", e);
		}

		// This may be reached from both the cancel command and the update worker. State 4 keeps
		// the initial screen from being shown twice.
		if (chooser.state != 4) {
			chooser.state = 4;
			chooser.midlet.showInitialScreen();
		}
	}
}
