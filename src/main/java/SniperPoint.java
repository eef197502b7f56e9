/*
 * Runs the MIDlet lifecycle and keeps the application's shared state in static fields: platform
 * helper, display, screens, images, soft-key codes, category and region trees, type filters and a
 * session id. The constructor picks the MIDP 1.0 or 2.0 helper; startApp either restores the
 * screen recorded by pauseApp or loads messages, sets minimal default data and shows a splash
 * screen. Pull-parser methods turn XML streams into type filters, category or region trees linked
 * by parent id, and search results appended to a query. Settings, including both trees and the
 * types, are written to record 1 of the "settings" record store and read back in the same field
 * order, guarded by a version number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SniperPoint extends MIDlet {
    /**
     * Root of the category tree; startApp sets a one-node default, loadSettings replaces it and
     * saveSettings writes it.
     */
    public static LeafItem allCategories;
    /**
     * Root of the region tree, handled like allCategories but built from BaseItemImpl nodes.
     */
    public static BaseItemImpl worldRegion;
    /** Array of {@link Filter} objects representing available types */
    public static Filter[] types;
    /** Active application instance */
    public static SniperPoint instance;
    /** Is full screen mode supported
     * @see MIDP_Utils
     */
    public static boolean fullScreenSupported;
    
    /** Current language code */
    public static char[] languageCode;
        
    /** The display for this MIDlet: used by all screens */
    public static Display display;
    
    /** Utility class to abstract MIDP 2.0 (J2ME) platform dependencies */
    public static MIDP_Utils utils;    
    /** Initial screen */
    public static SearchCanvas2 mainScreen;    
    /** Results screen */
    public static ResultsCanvas resultsScreen;    
    /** Screen which was active before application was paused */
    private static Displayable lastScreen;
    /** Images used by all forms */
    public static Image imgSearch;
    public static Image imgBackground;
    public static Image imgTypeArrow;
    public static Image imgExpandedSmall;
    public static Image imgExpandedBig;
    public static Image imgCollapsedSmall;
    public static Image imgCollapsedBig;
    
    /** Fatal error state of the application */
    public static boolean fatalError;
    
    /** Key codes of the left and right soft keys, as the user taught them, and of the clear key */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    
    /** Current user session identifier */
    public static String sessionId;
    
    /** Constructor of the main midlet */
    public SniperPoint() 
    {
        // Set first so other classes, such as MIDP20_Utils when it exits the application, can
        // reach this MIDlet.
        instance = this;
        // determine which version of MIDP configuration is supported by the platform
        String p = System.getProperty("microedition.profiles");
        String p2 = getAppProperty("MicroEdition-Profile");
        // The 2.0 helper is chosen only when the device lists MIDP-2 and the application
        // descriptor either omits its profile or also names MIDP-2; otherwise full screen is
        // reported unsupported.
        if (p != null && p.indexOf("MIDP-2") >= 0
          && (p2 == null || p2.indexOf("MIDP-2") >= 0)) {
            utils = new MIDP20_Utils();
            fullScreenSupported = true;
        }
        else {
            utils = new MIDP10_Utils();
            fullScreenSupported = false;
        }
        
        // create random session ID
        long rnd = (new Random().nextLong()) & 0x7FFFFFFFFFFFFFFFL;
        // The mask clears the sign bit, so the value is non-negative and base 36 gives only digits
        // and lowercase letters with no leading minus sign.
        sessionId = Long.toString(rnd, 36);
    }
    
    protected final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
        // Records which screen to bring back on resume: the main and results screens restore as
        // they are, a SearchCanvas falls back to the results screen, a TreeMenuCanvas to the main
        // screen, and anything else to null, which makes startApp run its full start-up.
        Displayable d = display.getCurrent();
        if (d == mainScreen) {
            lastScreen = d;
        }
        else if (d == resultsScreen) {
            lastScreen = d;
        }
        else if (d instanceof SearchCanvas) {
            lastScreen = resultsScreen;
        }
        else if (d instanceof TreeMenuCanvas) {
            lastScreen = mainScreen;
        }
        else {
            lastScreen = null;
        }
    }

    protected final void startApp() {
        display = Display.getDisplay(this);
        // A recorded screen means a resume after pause; it is cleared so it is used once.
        if (lastScreen != null) {
            display.setCurrent(lastScreen);
            lastScreen = null;
        }
        else {
            try {
                // A failed bundle load is only printed and start-up goes on.
                Localization.loadBundle("/messages-en.txt");
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            // Minimal defaults: one root category, one root region and a single type with id 1.
            allCategories = new LeafItem(1, 0, "All Categories");
            worldRegion = new BaseItemImpl(1, 0, "World");
            types = new Filter[] {new Filter(1, "WEB")};

            display.setCurrent(new SplashScreen(this));
        }
    }
    
    /** Parse types XML document */
    public static Filter[] parseTypes(InputStream is, Hashtable categories, Hashtable regions)
      throws XmlPullParserException, IOException {        
        KXmlParser parser = new KXmlParser();
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        // Any other initial event aborts with an unchecked exception.
        if (eventType != XmlPullParser.START_DOCUMENT) {
            throw new RuntimeException();
        }
        
        // create expandable array
        Vector typesVector = new Vector();
        
        // Steps over the types wrapper's start tag, stops at its end tag, reads each type element
        // and skips any other element with its contents.
        while ((eventType=parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
              && "types".equals(parser.getName()) ) {
                continue;
            }
            if (eventType == XmlPullParser.END_TAG
              && "types".equals(parser.getName()) ) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                if ("type".equals(parser.getName())) {
                    parser.require(XmlPullParser.START_TAG, null, "type");
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");
                    // A missing or non-numeric id attribute makes parseInt throw
                    // NumberFormatException, which ends the whole parse.
                    int typeId = Integer.parseInt(id);
                    
                    typesVector.addElement(new Filter(typeId, name));
                    
                    // mark all listed categories as within this type
                    String allCats = readElementText("categories", parser);
                    // Each type element must hold categories and then regions as its first two
                    // child elements, each a whitespace-separated list of ids; readElementText
                    // enforces that order.
                    markTypeBits(categories, allCats, typeId);
                    
                    // mark all listed regions as within this type
                    String allRegs = readElementText("regions", parser);
                    markTypeBits(regions, allRegs, typeId);

                    // After both lists the next tag must close the type element, otherwise
                    // XmlPullParserException ends the parse.
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "type");
                }
                else {
                    skipElement(parser);
                }
            }
        } // while
        
        Filter[] types = new Filter[typesVector.size()];
        // Filters keep document order.
        typesVector.copyInto(types);
        
        return types;
    }
    
    /** Sets the type bit on each item of the table listed in itemIds */
    private static void markTypeBits(Hashtable items, String itemIds, int typeId) {
        String[] ids = splitWords(itemIds);
        // Each type owns one bit of the mask: type id 3 gives mask 8, binary 1000.
        int typeMask = 1 << typeId;
        for (int i = 0; i < ids.length; i++) {
            // A non-numeric id throws NumberFormatException; ids absent from the table are
            // ignored.
            int id = Integer.parseInt(ids[i]);
            BaseItem catItem = (BaseItem) items.get(new Integer(id));
            if (catItem != null) {
                catItem.typeMask |= typeMask;
            }
        }
    }

    /** Remove direct children of the item which have no type bits set */
    public static void pruneEmptyChildren(BaseItem it) {
        // The loop walks the array captured here while removals rebuild it.children, so each
        // original child is tested once even as the live array shrinks; grandchildren are not
        // examined.
        BaseItem[] children = it.children;
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i].typeMask == 0) {
                BaseItem child = children[i];
                // The child is searched again in the current array because earlier removals
                // shifted positions; that array only gets shorter, down to length 0, and is not
                // set to null.
                if (child != null && it.children != null) {
                    int pos;
                    for (pos = 0; pos < it.children.length && it.children[pos] != child; pos++) {
                    }
                    if (pos < it.children.length) {
                        // Copies every entry except the one at pos: removing index 1 from [a, b,
                        // c] gives [a, c].
                        BaseItem[] n = new BaseItem[it.children.length - 1];
                        for (int j = 0; j < pos; j++) {
                            n[j] = it.children[j];
                        }
                        for (int j = pos + 1; j < it.children.length; j++) {
                            n[j - 1] = it.children[j];
                        }
                        it.children = n;
                    }
                }
            }
        } // for i
    }
  
    /** Parses categories or regions XML document from the specified input stream */
    public static Hashtable parseNodes(InputStream is, String startTag, String elemTag)
      throws XmlPullParserException, IOException {
        KXmlParser parser = new KXmlParser();
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        if (eventType != XmlPullParser.START_DOCUMENT) {
            throw new RuntimeException();
        }
        
        // Maps an Integer id to its node; a repeated id replaces the earlier entry in the table,
        // while both nodes stay in the list below.
        Hashtable nodesMapping = new Hashtable();

        // create expandable array
        Vector all = new Vector();
        
        // Same walk as parseTypes, with the wrapper and element tag names supplied by the caller.
        while ((eventType=parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
              && startTag.equals(parser.getName())) {
                continue;
            }
            if (eventType == XmlPullParser.END_TAG
              && startTag.equals(parser.getName()) ) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                if (elemTag.equals(parser.getName())) {
                    BaseItem it;
                    
                    parser.require(XmlPullParser.START_TAG, null, elemTag);
                    // Each element must hold id, name and parent_id as its first three children in
                    // that order; a non-numeric id or parent_id throws NumberFormatException.
                    String id = readElementText("id", parser);
                    String name = readElementText("name", parser);
                    String parent = readElementText("parent_id", parser);
                    
                    int idValue = Integer.parseInt(id);
                    int parentValue = Integer.parseInt(parent);
                    // The tag is compared by reference, so only the string constant "region"
                    // selects BaseItemImpl; any other tag, or an equal string built at run time,
                    // creates a LeafItem.
                    if (elemTag == "region") {
                        it = new BaseItemImpl(idValue, parentValue, name);
                    }
                    else {
                        it = new LeafItem(idValue, parentValue, name);
                    }
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, elemTag);
                    
                    nodesMapping.put(new Integer(it.id), it);

                    all.addElement(it);
                }
                else {
                    skipElement(parser);
                }
            }
        } // while
        
        // map each node to its sub-nodes
        for (int i = 0; i < all.size(); i++) {
            // Linking happens after all nodes exist, so a child may come before its parent in the
            // document; children are appended in document order.
            BaseItem chld = (BaseItem) all.elementAt(i);
            // A parent id of 0, or one not in the table, leaves the node unlinked and reachable
            // only through the returned table.
            if (chld.parentId != 0) {
                BaseItem parent = (BaseItem) nodesMapping.get(new Integer(chld.parentId));
                if (parent != null) {
                    if (parent.children == null) {
                        parent.children = new BaseItem[] { chld };
                    }
                    else {
                        // Grows the array by one: a parent with 2 children gets a 3-slot copy with
                        // the new child last.
                        BaseItem[] n = new BaseItem[parent.children.length+1];
                        System.arraycopy(parent.children, 0, n, 0, parent.children.length);
                        n[parent.children.length] = chld;
                        parent.children = n;
                    }
                }
            }
        } // for i
        
		return nodesMapping;
    }
    
    /** Parse search results section from the specified input stream */
    public static void parseResults(SearchQuery rq, InputStream is)
      throws XmlPullParserException, IOException {
        KXmlParser parser = new KXmlParser();
        parser.setInput(is, "UTF-8");
        
        int eventType = parser.getEventType();
        if (eventType != XmlPullParser.START_DOCUMENT) {
            throw new RuntimeException();
        }
        
        // create expandable array
        Vector res = new Vector();
        
        // parse until end of document is reached
        while ((eventType=parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG
              && "AllResults".equals(parser.getName()) ) {
                // Only the first response for a query sets queryId and total from the AllResults
                // attributes; later pages of the same query keep them.
                if (rq.queryId == null) {
                    rq.queryId = parser.getAttributeValue(null, "qid");
                    String strTotal = parser.getAttributeValue(null, "count");
                    try {
                        // A missing or non-numeric count prints the error and leaves total
                        // unchanged.
                        rq.total = Integer.parseInt(strTotal);
                    }
                    catch(NumberFormatException nfex) {
                        nfex.printStackTrace();
                    }
                    System.out.println("Request result total="+rq.total+", qid="+rq.queryId);
                }
                continue;
            }
            if (eventType == XmlPullParser.END_TAG
              && "AllResults".equals(parser.getName()) ) {
                break;
            }
            if (eventType == XmlPullParser.START_TAG) {
                // Each Result must list Name, Body, Link, LinkCaption, Image, Relevation and
                // Engines in that order and then close; Image and Engines are read only to move
                // the parser on.
                if ("Result".equals(parser.getName())) {
                    parser.require(XmlPullParser.START_TAG, null, "Result");
                    String title = readElementText("Name", parser);
                    String descr = readElementText("Body", parser);
                    String url = readElementText("Link", parser);
                    String caption = readElementText("LinkCaption", parser);
                    // An empty caption falls back to the link.
                    if (caption == null || caption.length()==0) {
                        caption = url;
                    }
                    if (caption != null && caption.startsWith("http://")) {
                        int i = caption.indexOf('/', "http://".length());
                        if (i > 0) {
                            caption = caption.substring(0, i);
                        }
                    }
                    readElementText("Image", parser);
                    String relevance = readElementText("Relevation", parser);
                    readElementText("Engines", parser);
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "Result");
                    ResultEntry entry = new ResultEntry(title, descr, url, caption, relevance);
                    res.addElement(entry);
                }
                else {
                    skipElement(parser);
                }
            }
        } // while
        
        // copy results from vector to list
        if (rq.results == null) {
            rq.results = new ResultEntry[res.size()];
            res.copyInto(rq.results);
            rq.firstNewIndex = 0;
        }
        else {
            ResultEntry[] n = new ResultEntry[rq.results.length+res.size()];
            System.arraycopy(rq.results, 0, n, 0, rq.results.length);
            for (int i = 0; i < res.size(); i++) {
                n[rq.results.length+i] = (ResultEntry) res.elementAt(i);
            }
            rq.firstNewIndex = rq.results.length;
            rq.results = n;
        }
        
    }
    
    /** Reads the text of the next element with the specified tag.
     * Returns an empty string if the element has no text.
     * Decodes %XX escapes and trims whitespaces around the value, that includes \r\n in the beginning
     * and end of the string. */
    private static String readElementText(String elemTag, KXmlParser parser) {
        try {
            // Moves past whitespace to the next tag, which must start elemTag; otherwise
            // XmlPullParserException propagates through rethrow.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, elemTag);
            // nextText leaves the parser on the element's end tag, which the require below checks.
            String str = parser.nextText();
            if (str == null) {
                return "";
            }            
            parser.require(XmlPullParser.END_TAG, null, elemTag);
            
            // decode string
            byte[] chars = str.getBytes("UTF-8");
            // Each escape turns three bytes into one, so the output never exceeds the input
            // length.
            byte[] decoded = new byte[chars.length];
            int pos = 0;
            for (int i = 0; i < chars.length; i++) {
                byte c = chars[i];
                try {
                    switch(c) {
                    case '%': {
                        // An escape needs two more bytes: a trailing "%4" fails this test and the
                        // '%' is kept literally; a bad hex digit throws from hexValue, the catch
                        // keeps the '%' byte and the following bytes are copied as they are.
                        if (i+2 < chars.length && chars[i] == '%') {
                            c = (byte) (((hexValue(chars[i+1]) & 0xF) << 4) | (hexValue(chars[i+2]) & 0xF));
                            i += 2;
                        } else {
                            throw new UnsupportedEncodingException();
                        }
                        break;
                    }
                    }
                } catch (UnsupportedEncodingException e) {
                }
                decoded[pos++] = c;
            }
            // pos counts the decoded bytes actually used.
            str = new String(decoded, 0, pos, "UTF-8");
            
            return str.trim();
        } catch(Throwable e) {            
            // Any failure, including checked parser and I/O exceptions, leaves unchanged through
            // rethrow even though this method declares none.
            throw rethrow(e);
        }
    }
    
    /** Converts ASCII value of hexadecimal digit to an int. Throws UnsupportedEncodingException
     * if the character is not 0..9, a..f or A..F. */
    private static int hexValue(int c) throws UnsupportedEncodingException {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        // 'b' gives 11, 'F' gives 15.
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        throw new UnsupportedEncodingException();
    }
    
    /** Skips the current element with all its contents. */
    private static void skipElement(KXmlParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag; it recurses into nested elements and returns on this
        // element's own end tag.
        String name = parser.getName();
        parser.require(XmlPullParser.START_TAG, null, name);
        int eventType;
        // read until the end tag of this element
        while ((eventType=parser.next()) != XmlPullParser.END_TAG) {
            // read element contents
            switch(eventType) {
            // Text is ignored; next() reports only start tags, end tags, text and end of document,
            // so reaching the default case means the document ended inside the element.
            case XmlPullParser.TEXT:
                break;
            case XmlPullParser.START_TAG:
                skipElement(parser);
                // After the recursive call the parser sits on the child's end tag, and the loop's
                // next() moves past it instead of treating it as this element's end.
                continue;
            default:
                throw new RuntimeException();
            } // switch
        }
        parser.require(XmlPullParser.END_TAG, null, name);
    }
    
    public final void exitApp() {
        // Ends the MIDlet without calling destroyApp, which does nothing here.
        notifyDestroyed();
    }

    public static void showError(String text, Throwable e)
    {
        // Non-fatal: clears any earlier fatal flag before the alert is built.
        fatalError = false;
        Alert al = new ErrorAlert(instance, Localization.getString("OrdinalError"),
          text, AlertType.ERROR, e);
        // The alert stays five seconds, then the main screen shows if it exists, otherwise the
        // screen that was current.
        al.setTimeout(5000);
        if (mainScreen != null) {
            display.setCurrent(al, mainScreen);
        }
        else {
            display.setCurrent(al);
        }
    }
    
    public static void showFatalError(String text, Throwable e)
    {
        // Set before the alert is built, and the alert returns to whatever screen was current.
        fatalError = true;
        Alert al = new ErrorAlert(instance, Localization.getString("FatalError"),
          text, AlertType.ERROR, e);
        al.setTimeout(5000);
        display.setCurrent(al);
    }
    
    /** Shows main screen */
    public final void showInitialScreen() {
        // Screens are built once and kept, the results screen first; if construction fails a fatal
        // alert shows and mainScreen stays null, so a later call tries again.
        if (mainScreen == null) {
            try {
                resultsScreen = new ResultsCanvas();
                mainScreen = new SearchCanvas2();
            } catch(Throwable e) {
                showFatalError(Localization.getString("ErrInitGUI"), e);
                return;
            }
        }        
        // start runs on every call, also when the screens already existed.
        mainScreen.start(this);
        display.setCurrent(mainScreen.getDisplayable());
    }

    static void saveSettings() {
        try {
            // Must equal the version loadSettings expects, so any layout change below needs a new
            // number in both methods.
            final int VER = 3;

            // Layout: version int, two language chars, left and right soft-key ints, the category
            // tree, the region tree, then a short type count and for each type a short id and its
            // name as 16-bit chars ended by a zero char.
            ByteArrayOutputStream ba = new ByteArrayOutputStream(16);
            DataOutputStream d = new DataOutputStream(ba);
            d.writeInt(VER);
            // languageCode must hold at least two chars before a save, otherwise the save fails
            // with an exception.
            d.writeChar(languageCode[0]);
            d.writeChar(languageCode[1]);
            d.writeInt(leftSoftKey);
            d.writeInt(rightSoftKey);
            
            writeNode(d, allCategories);            
            writeNode(d, worldRegion);
            d.writeShort(types.length);
            for (int i = 0; i < types.length; i++) {
                d.writeShort(types[i].id);
                d.writeChars(types[i].name);
                // string terminator
                d.writeShort(0);
            }
            byte[] data = ba.toByteArray();

            RecordStore r = RecordStore.openRecordStore("settings", true);
            try {
                // A new store's next record ID is 1, so the first save adds record 1 and later
                // saves overwrite it.
                if (r.getNextRecordID() == 1) {
                    r.addRecord(data, 0, data.length);
                }
                else {
                    r.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                // Closed even when storing fails.
                r.closeRecordStore();
            }
        } catch (Throwable e) {
            // Failures, including RecordStoreException, reach the caller unchanged.
            throw rethrow(e);
        }
    }

    private static void writeNode(DataOutputStream d, BaseItem node) throws IOException {
        // Pre-order: id, typeMask, name chars ended by a zero char, child count, then each child
        // in the same form; id, mask and count go out as 16 bits, and a name must hold no zero
        // char since readString takes that as its end.
        d.writeShort(node.id);
        d.writeShort(node.typeMask);
        d.writeChars(node.name);
        d.writeShort(0);
        if (node.children == null) {
            d.writeShort(0);
        }
        else {
            d.writeShort(node.children.length);
            for (int i = 0; i < node.children.length; i++) {
                writeNode(d, node.children[i]);
            }
        }
    }
    
    static void loadSettings() {
        try {
            final int VER = 3;
            // Opening with create set to false throws when nothing was ever saved, and that
            // exception reaches the caller unchanged.
            RecordStore r = RecordStore.openRecordStore("settings", false);
            byte[] data;
            try {
                data = r.getRecord(1);
            }
            finally {
                r.closeRecordStore();
            }
            ByteArrayInputStream b = new ByteArrayInputStream(data);
            DataInputStream d = new DataInputStream(b);
            int ver = d.readInt();
            // A record of another layout version is refused with RecordStoreException before any
            // static field is changed.
            if (ver != VER) {
                throw new RecordStoreException();
            }
            // Fields are replaced one by one, so a record cut short leaves the earlier ones
            // already updated.
            languageCode = new char[] { 'e', 'n' };
            languageCode[0] = d.readChar();
            languageCode[1] = d.readChar();
            leftSoftKey = d.readInt();
            rightSoftKey = d.readInt();
            
            // Categories come back as LeafItem nodes and regions as BaseItemImpl nodes, throughout
            // each tree, matching the order of the two writeNode calls in saveSettings.
            allCategories = (LeafItem) readNode(d, null, true);            
            worldRegion = (BaseItemImpl) readNode(d, null, false);

            int numTypes = d.readShort();
            types = new Filter[numTypes];
            for (int i = 0; i < types.length; i++) {
                // The mask turns the signed short back into 0 to 65535, so id 40000 reads back as
                // 40000 and not as a negative number.
                int id = d.readShort() & 0xFFFF;
                String name = readString(d);
                types[i] = new Filter(id, name);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Recursive reading */
    private static BaseItem readNode(DataInputStream d, BaseItem parent, boolean leaf) throws IOException {
        int id = d.readShort() & 0xFFFF;
        // Parent ids are not stored; each node takes the id of the node built one level up, and
        // the root gets 0.
        int parentId = parent == null? 0 : parent.id;
        int typeMask = d.readShort() & 0xFFFF;
        String name = readString(d);
        BaseItem node;
        if (leaf) {
            node = new LeafItem(id, parentId, name);
        }
        else {
            node = new BaseItemImpl(id, parentId, name);
        }
        node.typeMask = typeMask;
        // A count of 0 leaves children null, the same state writeNode saved from.
        int numChildren = d.readShort() & 0xFFFF;
        if (numChildren > 0) {
            node.children = new BaseItem[numChildren];
            for (int i = 0; i < numChildren; i++) {
                // Children use the same node class as their parent.
                node.children[i] = readNode(d, node, leaf);
            }
        }
        return node;
    }
    
    private static String readString(DataInputStream d) throws IOException {
        StringBuffer b = new StringBuffer();
        char c;
        // Reads 16-bit chars up to a zero char, the terminator written by saveSettings and
        // writeNode; a missing terminator ends in EOFException.
        while ((c=d.readChar()) != 0) {
            b.append(c);
        }
        return b.toString();
    }

    /** Returns true if the character is whitespace, including CR and LF. */
    private static boolean isWhitespace(String s, int pos) {
        char c = s.charAt(pos);
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }
    
    /**
     * Splits on spaces, tabs, CR and LF and drops empty pieces: "  3 7\n12 " gives ["3", "7",
     * "12"], and an empty or blank string gives an empty array.
     */
    static String[] splitWords(String s) {
        Vector words = new Vector();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            while (i < len && isWhitespace(s, i)) {
                i++;
            }
            int start = i;
            while (i < len && !isWhitespace(s, i)) {
                i++;
            }
            // An empty word means only whitespace was left, so there are no more words.
            if (start == i) {
                break;
            }
            words.addElement(s.substring(start, i));
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** Rethrows the given throwable unchanged, whether checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is unchecked, so any Throwable leaves unchanged;
        // this method never returns normally, and callers write throw rethrow(e) only to mark that
        // path as ending.
        throw (T) thrown;
    }
    
}
