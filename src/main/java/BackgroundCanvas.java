import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
Base class for canvases that share the background and flash logo drawing.
**/

public abstract class BackgroundCanvas extends Canvas {

    /** The screen width in pixels. **/
    protected int screenWidth;
    /** The screen height in pixels. **/
    protected int screenHeight;

    /**
    Draws a splash screen on the specified graphics. Draws a background image
    at the top of the screen, its flipped copy at the bottom of the screen when
    full screen is supported, and optionally a flash logo in the middle.

    @param g the graphics to draw on
    @param isColor not used by this method
    @param drawFlash whether the flash logo should be drawn
    **/
    protected final void drawSplash(final Graphics g, final boolean isColor,
                                    final boolean drawFlash) {
        // The size is read again on every draw, so a change in screen size is picked up.
        screenWidth = SniperPoint.utils.getWidth(this);
        screenHeight = SniperPoint.utils.getHeight(this);

        // Erase the entire screen with white
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Load the images from the JAR file
        Image flashImg = null, bgImg = null;
        // At 200 pixels wide or more the big images are used, from 160 the medium logo, and below
        // that the small ones. A missing resource leaves the remaining images null, and their
        // drawing is skipped.
        try {
            // Load different images depending on the screen width
            if (screenWidth >= 200) {
                // Load the big images
                flashImg = Image.createImage("/flash-big.png");
                bgImg = Image.createImage("/bg-big.png");
            } else if (screenWidth >= 160) {
                // load the medium-sized images
                flashImg = Image.createImage("/flash-mid.png");
                bgImg = Image.createImage("/bg-big.png");
            } else {
                // load the small images
                flashImg = Image.createImage("/flash-small.png");
                bgImg = Image.createImage("/bg-small.png");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Draw the background image in the upper screen half
        int x;
        // The clip is saved because clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (bgImg != null) {
            // Tiles are confined to the upper half so they do not run past the middle.
            g.clipRect(0, 0, screenWidth, screenHeight / 2);
            for (x = 0; x < screenWidth; x += bgImg.getWidth()) {
                g.drawImage(bgImg, x, 0, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Restored before the lower half is clipped, otherwise the two clips would intersect.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Draw the bottom screen half only if full screen is supported
        if (bgImg != null && SniperPoint.fullScreenSupported) {
            // Draw the background image flipped upside down
            g.clipRect(0, screenHeight / 2, screenWidth, screenHeight);
            // Flipped copies are anchored at the bottom edge so they mirror the top half.
            for (x = 0; x < screenWidth; x += bgImg.getWidth()) {
                // Draw the image flipped upside down
                SniperPoint.utils.drawFlipped(g, bgImg, x, screenHeight,
                                              Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // Restore the previous clipping region
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Draw the flash logo
        if (drawFlash && flashImg != null) {
            // Draw the flash logo in the center of the screen
            g.drawImage(flashImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
