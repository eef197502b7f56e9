import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Asks whether to download language data, then loads categories, regions and types in that order.
 * Progress is shown on each step.
 */
final class UpdateScreen extends BackgroundCanvas implements Runnable,
		CommandListener {

	// 0 - asking for update, 1 - updating cats
	// 2 - updating regs, 3 - updating types, -2 - cancelled
	private int state;

	private Command okCommand;
	private Command cancelCommand;

	private final LanguageChooser owner;

	/**
	 * The OK command starts the download and Cancel keeps the data already held by owner.
	 */
	UpdateScreen(LanguageChooser owner) {
		super();
		this.owner = owner;

		okCommand = new Command(Localization.getString("CmdOK"), Command.OK, 1);
		cancelCommand = new Command(Localization.getString("CmdCancel"),
				Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// OK
			removeCommand(okCommand);
			// Switch to update state
			state = 1;

			// Load categories, regions and types in background thread
			new Thread(this).start();
		}
		if (command == cancelCommand) {
			synchronized (this) {
				state = -2;
			}
			// The worker checks for -2 before applying settings again, so only this path applies
			// them after a cancel.
			LanguageChooser.applySettings(owner);
		}
	}

	protected final void paint(Graphics g) {
		drawSplash(g, true, false);

		// Draw updating text in center
		g.setColor(0x000000);
		Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		g.setFont(boldFont);

		int y = screenHeight / 2 - boldFont.getHeight() / 2;

		String boldString = null;
		if (state == 0) {
			boldString = Localization.getString("FldAskForUpdate");
		} else {
			boldString = Localization.getString("FldUpdating");
		}

		g.drawString(boldString, screenWidth / 2, y, Graphics.BASELINE
				| Graphics.HCENTER);
		y += boldFont.getHeight();

		String s = "";
		if (state == 0) {
			s = Localization.getString("FldAskForUpdateData");
		} else if (state == 1) {
			s = Localization.getString("FldUpdatingCategory");
		} else if (state == 2) {
			s = Localization.getString("FldUpdatingRegion");
		} else if (state == 3) {
			s = Localization.getString("FldUpdatingType");
		}

		g.drawString(s, screenWidth / 2, y, Graphics.BASELINE
				| Graphics.HCENTER);
	}

	/**
	 * Shows the error alert once the screen changes asked for so far are done, so the main screen
	 * that applySettings opens comes before the alert instead of replacing it.
	 */
	private static void showErrorLater(final String text, final Throwable e) {
		SniperPoint.display.callSerially(new Runnable() {
			public void run() {
				SniperPoint.showError(text, e);
			}
		});
	}

	public final void run() {
		String url = null;
		while (true) {

			// The states must run 1, 2, 3 in order, because parsing types needs the categories and
			// regions loaded in the earlier steps.
			if (state == 1) {
				url = "http://search.example/_tojava/loaddata.php?type=cats&lang="
						+ new String(SniperPoint.languageCode);
			} else if (state == 2) {
				url = "http://search.example/_tojava/loaddata.php?type=regs&lang="
						+ new String(SniperPoint.languageCode);
			} else if (state == 3) {
				url = "http://search.example/_tojava/main_file.php?lang="
						+ new String(SniperPoint.languageCode);
			} else {
				// This exits after state 3 completes (state becomes 4), or when cancel has set the
				// state to -2.
				break;
			}

			// Load and parse the data for the current state
			HttpConnection conn = null;
			InputStream in = null;
			try {
				System.out.println("URL: " + url);
				conn = (HttpConnection) Connector.open(url,
						Connector.READ, true);

				// Fetch server reponse
				int rcode = conn.getResponseCode();

				// Any other answer fails this step as a failed connection does
				if (rcode != 200) {
					throw new IOException("HTTP " + rcode);
				}
				in = conn.openInputStream();

				if (state == 1) {
					owner.categories = SniperPoint.parseNodes(in,
							"categories", "category");
				} else if (state == 2) {
					owner.regions = SniperPoint.parseNodes(in,
							"regions", "region");
				} else if (state == 3) {
					owner.types = SniperPoint.parseTypes(in,
							owner.categories, owner.regions);
				}

			} catch (SecurityException e) {
				// On failure, whatever was loaded stays in owner, and applySettings falls
				// back to the bundled English files for the rest.
				// Fallback and save settings immediately,
				// if wasn't explicitly cancelled
				if (state != -2) {
					LanguageChooser.applySettings(owner);
				}
				showErrorLater(Localization.getString("SecurityError"), e);
				return;
			} catch (Throwable e) {
				e.printStackTrace();
				// Fallback as in case of Security exception
				if (state != -2) {
					LanguageChooser.applySettings(owner);
				}
				showErrorLater(Localization.getString("HttpError"), e);
				return;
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
			// Only reached after a successful load, so each state's data is stored before
			// the next request begins. A cancel during the load keeps its -2.
			synchronized (this) {
				if (state != -2)
					state++; // switch to next state
			}

			// Repaint to show that the loading succeeded
			repaint();
			try {
				// The pause keeps the progress text visible before the next step replaces
				// it.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}

		try {
			repaint();
			if (state != -2) {
				LanguageChooser.applySettings(owner);
			}
		} catch (Throwable e) {
			SniperPoint.showError(Localization.getString("HttpError"), e);
		}
	}
}
