/*
 * Implements the platform helpers for MIDP 1.0 devices: canvas size comes straight from the
 * canvas, while full screen, platform requests and flipped drawing do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Methods supported under J2ME MIDP 1.0 */
public final class MIDP10_Utils implements MIDP_Utils {

    public final void setFullScreen(Canvas c) {
    }
    
    public final int getWidth(Canvas c) {
        return c.getWidth();
    }
    
    public final int getHeight(Canvas c) {
        return c.getHeight();
    }
    
    /**
     * No request is made and the application keeps running.
     */
    public final void platformRequest(MIDlet midlet, String url) {
    }

    public final void drawFlipped(Graphics g, Image img, int x, int y, int anchor) {
        // not supported
    }
    
}
