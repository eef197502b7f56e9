/*
 * Implements the platform helpers with MIDP 2.0 calls: full screen mode when the launcher's flag
 * allows it, URL requests handed to the MIDlet, and images drawn turned half a turn.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/** Methods supported under J2ME MIDP 2.0 */
public final class MIDP20_Utils implements MIDP_Utils {

    public final void setFullScreen(Canvas c) {
        if (SniperPoint.fullScreenSupported) {
            c.setFullScreenMode(true);
        }
    }
    
    public final int getWidth(Canvas c) {
        return c.getWidth();
    }
    
    public final int getHeight(Canvas c) {
        return c.getHeight();
    }
    
    public final void platformRequest(MIDlet midlet, String url) {
        try {
            // A true result means the platform needs the MIDlet to exit before it can serve the
            // request, so the application shuts down.
            if (midlet.platformRequest(url)) {
                SniperPoint.instance.exitApp();
            }
        }
        catch(ConnectionNotFoundException cnfex) {    
            cnfex.printStackTrace();            
        }
    }
    
    public final void drawFlipped(Graphics g, Image img, int x, int y, int anchor) {
        // Draws the whole image rotated by 180 degrees, so it shows upside down and mirrored.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 
          Sprite.TRANS_ROT180,
          x, y, anchor);
    }
    
}
