import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Asks the user to press the left key and then the right key; chooser.state steps from 1 to 2 to 3
 * as the two codes are recorded.
 */
final class LeftRightPromptScreen extends BackgroundCanvas {
	private final LanguageChooser chooser;

	LeftRightPromptScreen(final LanguageChooser chooser)
	{
		this.chooser = chooser;

		SniperPoint.utils.setFullScreen(this);
	}

	protected final void keyPressed(final int keyCode)
	{
		// Keys pressed in any other state are ignored. The first key is kept as leftSoftKey and
		// the second as rightSoftKey.
		if (chooser.state == 1) {
			SniperPoint.leftSoftKey = keyCode;
			chooser.state = 2;
			repaint();
		} else if (chooser.state == 2) {
			SniperPoint.rightSoftKey = keyCode;
			chooser.state = 3;
			// Leaves this screen, so no repaint is needed for state 3.
			SniperPoint.display.setCurrent(new UpdateScreen(chooser));
		}
	}

	protected final void paint(final Graphics g)
	{
		drawSplash(g, true, false);

		g.setColor(0x000000);

		final Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		final Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		g.setFont(font1);
		g.drawString(Localization.getString("CmdPress"), screenWidth/2, screenHeight/2,
				Graphics.BOTTOM | Graphics.HCENTER);

		g.setFont(font2);
		if (chooser.state == 1) {
			g.drawString(Localization.getString("FldLeft"), screenWidth/2, screenHeight/2-1,
					Graphics.TOP | Graphics.HCENTER);
			// The corner label sits on the side of the key being asked for: left while waiting for
			// the first key, right otherwise.
			g.drawString(Localization.getString("CmdPress"), 2, screenHeight-2,
					Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawString(Localization.getString("FldRight"), screenWidth/2, screenHeight/2-1,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString(Localization.getString("CmdPress"), screenWidth-2, screenHeight-2,
					Graphics.BOTTOM | Graphics.RIGHT);
		}

		g.setFont(font1);
	}
}
