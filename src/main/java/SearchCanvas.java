import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a "searching" screen and runs the search request on its own thread. The request starts on
 * the first paint and ends by switching to the results form or reporting an error.
 */
public final class SearchCanvas extends Canvas implements Runnable,
		CommandListener {
	// Search request details
	private SearchQuery query;

	// Set from the paint that starts the search request until the request ends
	private boolean searching;
	/**
	 * Set by either cancel path. Once it is set, paint() starts no new request, and run() drops
	 * results and errors without switching screens.
	 */
	private boolean cancelled;

	// "Cancel" command is available on non-fullscreen GUIs
	private Command cancelCommand;

	/**
	 * Default constructor. Sets fullscreen or non-fullscreen GUI depending on
	 * SniperPoint.fullScreenSupported flag.
	 */
	public SearchCanvas(SearchQuery searchQuery) {
		this.query = searchQuery;

		// The full-screen GUI has no commands: Cancel comes through keyPressed() and is drawn as a
		// label by paint().
		if (SniperPoint.fullScreenSupported) {
			SniperPoint.utils.setFullScreen(this);
		} else {
			// Canvas is currently in small screen mode
			cancelCommand = new Command(Localization.getString("CmdCancel"),
					Command.CANCEL, 1);
			addCommand(cancelCommand);
			setCommandListener(this);
		}
	}

	/**
	 * Handles "Cancel" command on non-fullscreen GUI.
	 */
	public final void commandAction(Command command, Displayable activeScreen) {
		if (command == cancelCommand) {
			// Cancel is pressed
			cancelled = true;

			// Switch to mainscreen list
			SniperPoint.display.setCurrent(SniperPoint.mainScreen);
			return;
		}
	}

	/**
	 * Handles Cancel softkey (SniperPoint.leftSoftKey).
	 */
	public final void keyPressed(int keyCode) {
		// The softkey code is checked only in full-screen mode, where no Cancel command exists.
		if (SniperPoint.fullScreenSupported) {
			if (keyCode == SniperPoint.leftSoftKey) {
				// Cancel is pressed
				cancelled = true;

				// Switch to mainscreen list
				SniperPoint.display.setCurrent(SniperPoint.mainScreen);
				return;
			}
		}
	}

	/**
	 * Default paint method. Draws the tiled background and the search image.
	 * Image size depends on screen width.
	 */
	protected final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		Image icon = null;
		Image bg = null;

		try {
			if (width >= 200) {
				icon = Image.createImage("/flash-big.png");
				bg = Image.createImage("/bg-big.png");
			} else {
				if (width >= 160) {
					icon = Image.createImage("/flash-mid.png");
					bg = Image.createImage("/bg-big.png");
				} else {
					icon = Image.createImage("/flash-small.png");
					bg = Image.createImage("/bg-small.png");
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bg != null) {
			for (int i = 0; i < width; i += bg.getWidth()) {
				g.drawImage(bg, i, 0, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (icon != null) {
			g.drawImage(icon, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		}

		g.setColor(0x000000);
		Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		// Draw command label
		if (SniperPoint.fullScreenSupported) {
			g.setFont(boldFont);
			g.drawString(Localization.getString("CmdCancel"), 0, height,
					Graphics.LEFT | Graphics.BOTTOM);
		}

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		g.drawString(Localization.getString("FldSearching"), width / 2, height
				- boldFont.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);

		// The request is started from paint() once the screen is shown
		if (!searching) {
			if (!cancelled) {
				// Set here, where paints are handled one at a time, so that a second paint before
				// the thread runs starts no second request
				searching = true;
				// Send search request in separate thread
				new Thread(this).start();
			}
		}
	}

	/**
	 * Search worker method. Sends HTTP request, parses result and shows the
	 * results screen.
	 */
	public final void run() {
		try {
			// A cancel that came before the thread ran drops the request.
			if (cancelled)
				return;

			String url = "http://search.example/cgi-bin/search?";
			url += "it=" + query.itemType.id;
			url += "&c=" + query.category.id;
			url += "&r=" + query.region.id;

			// The t parameter is sent as 5000 or 2000, depending on the query flag.
			if (query.longTimeout) {
				url += "&t=5000";
			} else {
				url += "&t=2000";
			}

			if (query.queryId != null) {
				// Query id of a previous request
				url += "&qid=" + query.queryId;
			}

			// Session id
			url += "&sid=" + SniperPoint.sessionId;

			// Number of results already loaded
			url += "&p=" + query.offset;

			// UTF-8 characters should be converted to %HH
			byte[] utf = null;
			try {
				utf = query.keyword.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// this should never ever happen
				SniperPoint.showFatalError("Unsuported UTF-8", e);
				return;
			}

			// Every byte is escaped, including plain ASCII, so "a" is sent as "%61". This way no
			// character needs special handling.
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < utf.length; i++) {
				// The byte is sign-extended. For 0xE2 (int -30), -30 >> 4 is -2, whose low nibble
				// is E, and -30's low nibble is 2, so it gives "%E2".
				int b = utf[i];
				buf.append('%');
				buf.append(toHexChar(b >> 4));
				buf.append(toHexChar(b));
			}

			// Continue URL by putting formatted keyword
			url += "&q=" + buf;

			System.out.println("URL: " + url);

			HttpConnection conn = null;
			InputStream in = null;
			try {
				// The third argument asks the connection to throw on timeout instead of blocking
				// forever.
				conn = (HttpConnection) Connector.open(url, Connector.READ,
						true);

				// Fetch server reponse
				int rcode = conn.getResponseCode();
				if (rcode != 200) {
					SniperPoint.showError(Localization.getString("HttpError"),
							null);
					return;
				}
				in = conn.openInputStream();

				// Parse results
				SniperPoint.parseResults(query, in);

				// Cancel can arrive while the connection or the parser is blocking, so it is
				// checked only after parsing finishes.
				if (cancelled) {
					// If canceled just return, cancel command handler will
					// switch the screen
					return;
				}

				SniperPoint.resultsScreen.setResults(this, query);
				SniperPoint.display.setCurrent(SniperPoint.resultsScreen);
			} catch (SecurityException e) {
				if (cancelled)
					return;
				SniperPoint.showError(Localization.getString("SecurityError"),
						e);
			} catch (Throwable e) {
				if (cancelled)
					return;

				SniperPoint.showError(Localization.getString("HttpError"), e);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (IOException e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		} finally {
			// Cleared even on early returns, so a later paint() can start a new request if the
			// canvas is shown again.
			searching = false;
		}
	}

	/**
	 * Only the low 4 bits of i are used, so callers can pass a shifted, sign-extended byte
	 * directly. For example, 14 gives 'E'.
	 */
	private static char toHexChar(int i) {
		int c = i & 0x0f;
		if (c >= 0 && c <= 9) {
			return (char) ('0' + c);
		}
		return (char) ('A' + (c - 10));
	}
}
