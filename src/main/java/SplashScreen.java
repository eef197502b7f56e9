/*
 * Shows the splash canvas and, on its first paint, starts a background thread that loads settings,
 * the language bundle and screen-size-dependent images. If settings or the bundle fail to load,
 * the thread opens the LanguageChooser. Otherwise it keeps the splash up for at least two seconds
 * and then shows the initial screen. A key press sets skipped and opens the chooser at once, and
 * skipped stops the thread from switching screens later.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends BackgroundCanvas implements Runnable {
	private boolean skipped;
	private boolean started;
	private final SniperPoint midlet;

	SplashScreen(final SniperPoint midlet)
	{
		this.midlet = midlet;

		SniperPoint.utils.setFullScreen(this);
	}

	protected final void keyPressed(int keyCode)
	{
		skipped = true;
		new LanguageChooser(midlet);
	}

	protected final void paint(final Graphics g)
	{
		drawSplash(g, true, true);

		g.setColor(0x000000);
		g.drawString(Localization.getString("FldSetup"), screenWidth/2, screenHeight,
				Graphics.BOTTOM | Graphics.HCENTER);

		// paint may run many times, so started ensures only one loader thread is created.
		if (!started) {
			started = true;
			new Thread(this).start();
		}
	}

	public final void run()
	{
		try {
			boolean needLanguageChooser = false;
			final long startTime = System.currentTimeMillis();
			// Any failure here, such as a missing bundle for the stored language code, sends the
			// user to the language chooser after the images load.
			try {
				SniperPoint.loadSettings();

				Localization.loadBundle("/messages-" + new String(SniperPoint.languageCode) + ".txt");

				repaint();
				serviceRepaints();
			} catch (Exception e) {
				needLanguageChooser = true;
			}
			try {
				// A width of 240 or more uses the big logo, 180 to 239 the mid logo with the big
				// background, and anything narrower the small set.
				if (screenWidth >= 240) {
					SniperPoint.imgSearch = Image.createImage("/logo-big.png");
					SniperPoint.imgBackground = Image.createImage("/bg-big.png");
				} else if (screenWidth >= 180) {
					SniperPoint.imgSearch = Image.createImage("/logo-mid.png");
					SniperPoint.imgBackground = Image.createImage("/bg-big.png");
				} else {
					SniperPoint.imgSearch = Image.createImage("/logo-small.png");
					SniperPoint.imgBackground = Image.createImage("/bg-small.png");
				}

				SniperPoint.imgTypeArrow = Image.createImage("/tp-arr.png");
				// An IOException on any image stops the rest of this block, leaving the images
				// loaded before it set and later ones unset.
				Image.createImage("/box-on.png");
				Image.createImage("/box-off.png");
				SniperPoint.imgExpandedSmall = Image.createImage("/expanded-small.png");
				SniperPoint.imgExpandedBig = Image.createImage("/expanded-big.png");
				SniperPoint.imgCollapsedSmall = Image.createImage("/collapsed-small.png");
				SniperPoint.imgCollapsedBig = Image.createImage("/collapsed-big.png");
			} catch (final IOException exc) {
				exc.printStackTrace();
			}

			if (needLanguageChooser) {
				// A key on the splash has opened the chooser already
				if (!skipped)
					new LanguageChooser(midlet);
				return;
			}

			final long loadTime = System.currentTimeMillis() - startTime;

			// For example, a 600 ms load sleeps 1400 ms so the splash lasts two seconds; a skipped
			// splash does not wait.
			if (!skipped && loadTime < 2000) {
				Thread.sleep(2000-loadTime);
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
			if (skipped)
				return;
			new LanguageChooser(midlet);
			return;
		}
		if (skipped)
			return;
		midlet.showInitialScreen();
	}
}
