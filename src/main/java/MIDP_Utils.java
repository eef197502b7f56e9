/*
 * Declares the platform helpers that screens call so the same code runs on MIDP 1.0 and 2.0;
 * SniperPoint picks the implementation at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public interface MIDP_Utils {

    public void setFullScreen(Canvas c);
    
    public int getWidth(Canvas c);
    
    public int getHeight(Canvas c);
    
    public void platformRequest(MIDlet midlet, String url);
    
    public void drawFlipped(Graphics g, Image img, int x, int y, int anchor);
    
}
