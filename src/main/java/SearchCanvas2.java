import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
The canvas for the initial screen showing the search options. The screen state
can be one of following states plus 0 for the initial focus state:
1 - query editor focused
2 - category selection focused
3 - region selection focused
4 - complete search checbox focused
*/

public final class SearchCanvas2 extends Canvas implements CommandListener {
    /**
     * Set by start and used to exit the application and to create pickers, so start must run
     * before any key or command is handled.
     */
    private SniperPoint midlet;

    /** The y-position of the next line to draw. **/
    private int cursorY;
    /** The x-position of the right border for checkboxes, and the area starting
    at this position for text contains should be right-aligned. **/
    private int cursorX;
    /** Cached reference to the search command. **/
    private static Command cmdSearch;
    /** Cached reference to text editor command. **/
    private static Command cmdEdit;
    /** Cached reference to the select command of the category and region pickers. **/
    private static Command cmdSelect;
    /** Cached reference to the toggle command of the checkbox. **/
    private static Command cmdToggle;
    /** Cached reference to exit command. **/
    private static Command cmdExit;
    /** Cached reference to the type of search conditions. **/
    private Filter selected;
    /** The current contents of the query editor. **/
    private String query;
    /** The selected category. **/
    private LeafItem category;
    /** The selected region. **/
    private BaseItemImpl region;
    /** Whether only complete matches should be taken into account. **/
    private boolean completeChecked;

    /**
    Constructs a new search canvas2 instance and requests full screen mode
    for it.
    **/
    public SearchCanvas2() {
        // Full screen is requested here in the constructor, before start makes this canvas
        // current.
        SniperPoint.utils.setFullScreen(this);
    }

    /**
    Starts this control. Sets the default type of search, category and region,
    creates the commands and makes this canvas the current display.

    @param midlet the backreference to the midlet
    **/
    public final void start(SniperPoint midlet) {
        // Save the midlet reference
        this.midlet = midlet;
        // Set the default type of search, category, and region
        selected = SniperPoint.types[0];
        // Both setters ignore null, so the previous value is kept if either root is null.
        setCategory(SniperPoint.allCategories);
        setRegion(SniperPoint.worldRegion);
        // Create the search and edit commands
        cmdSearch = new Command(Localization.getString("CmdSearch"),
                                Command.OK, 1);
        // The commands are static and created again on every start. commandAction compares by
        // reference, so only these instances are recognised.
        cmdSelect = new Command(Localization.getString("CmdSelect"),
                                Command.OK, 2);
        cmdToggle = new Command(Localization.getString("CmdToggle"),
                                Command.OK, 3);
        cmdEdit = new Command(Localization.getString("CmdEdit"),
                             Command.EXIT, 1);
        cmdExit = new Command(Localization.getString("CmdExit"),
                             Command.EXIT, 1);
        // Create the internal commands
        cmdOk = new Command(Localization.getString("CmdOK"),
                            Command.OK, 1);
        // cmdOk and cmdCancel are only acted on when the source is a SettingsTextBox.
        cmdCancel = new Command(Localization.getString("CmdCancel"),
                                Command.EXIT, 2);
        // Set up the command listener
        setCommandListener(this);
        // Make this the active control
        SniperPoint.display.setCurrent(this);
    }

    /**
    Returns this control as a displayable.

    @return this, as a Displayable
    **/
    public final Displayable getDisplayable() {
        return(this);
    }

    /**
    Returns the current contents of the query editor of the given canvas.

    @param canvas the search canvas
    @return its query, or null before the first paint
    **/
    static String getQuery(final SearchCanvas2 canvas) {
        return(canvas.query);
    }

    /**
    Sets the type of search to search for. This affects the available
    categories and regions for this type of search. If a category or region was
    previously selected and the selection is not applicable to the new type,
    then it will be reset to the defaults for that type.

    @param selected the type for which to search
    **/
    private void setSelected(Filter selected) {
        if (selected == null) return;
        this.selected = selected;
        // If the category is not applicable for the current type, reset it
        if ((category == null) ||
            (category.typeMask & (1 << selected.id)) == 0) {
            // A category applies to a type when that type's bit is set in its mask. For type 2
            // the test is mask & 4, so a mask of 0b0101 fits types 0 and 2 but not 1.
            category = SniperPoint.allCategories;
        }
        // If the region is not applicable for the current type, reset it
        if ((region == null) ||
            (region.typeMask & (1 << selected.id)) == 0) {
            // Same bit test as for the category. A region that does not fit falls back to the
            // world root.
            region = SniperPoint.worldRegion;
        }
        // Repaint to update the screen
        repaint();
    }

    /**
    Sets a new category to search in.

    @param category the category
    **/
    public final void setCategory(LeafItem category) {
        // A null category is ignored and the current one stays selected.
        if (category == null) return;
        this.category = category;
        // Repaint to update the screen
        repaint();
    }

    /**
    Sets a new region to search in.

    @param region the region
    **/
    public final void setRegion(BaseItemImpl region) {
        // A null region is ignored and the current one stays selected.
        if (region == null) return;
        this.region = region;
        // Repaint to update the screen
        repaint();
    }

    /**
     * Focus runs 0 (type bar), 1 (query), 2 (category), 3 (region), 4 (checkbox). Up and down move
     * one step, and there is no wrap at either end.
     */
    private int state; // the screen state

    /**
    The different characters that can be selected with multiple pushes of the
    buttons 0-9, "#", "*". The key position can be mapped directly to the
    position in this array.
    **/
    private static final char[][] multiTapChars = {
        // 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, *, #
        {'+', '?', '!', '0'},
        {'.', ',', '-', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'},
        {'*'},
        {' ', '#'},
    };

    /**
    The x-coordinate of the text entry area used for partial repaints.
    **/
    private int editX;
    /**
    The y-coordinate of the text entry area used for partial repaints.
    **/
    private int editY;
    /**
    The width of the text entry area used for partial repaints.
    **/
    private int editWidth;
    /**
    The height of the text entry area used for partial repaints.
    **/
    private int editHeight;

    /** The position of the text caret in the query. **/
    private int caret;
    /** The last key that was pushed. **/
    private char lastKey;
    /** The number of repeated pushes of the last key, selecting its character. **/
    private int keyCycle;
    /** The currently active task of highlighting the current character. **/
    private TimerTask blinkTask;
    /** Timer used for scheduling the highlighting of the current character. **/
    private Timer timer;

    /**
    Schedules a repaint. If fullRepaint is true then a full repaint is
    scheduled, otherwise only the text editor is repainted. Also schedules or
    cancels the blink task depending on startBlink.

    @param fullRepaint true if full repaint is required
    @param startBlink true if task for highlighting the current character
                      should be (re-)scheduled, false if it should be cancelled
    **/
    private void scheduleRepaint(final boolean fullRepaint,
                                 final boolean startBlink) {
        // Read once into a local, because the timer thread sets the field to null when the task
        // runs.
        TimerTask blink = blinkTask;
        if (startBlink) {
            // The timer is created on first use and then reused for all later highlight tasks.
            if (timer == null) timer = new Timer();
            // Only one highlight task is ever pending. A new key press restarts the 750 ms period.
            if (blink != null) blink.cancel();
            // Re-schedule the timer task
            timer.schedule(blinkTask = new TimerTask() {
                // Runs on the timer's thread. If no other key arrives within 750 ms, the pending
                // character is committed by moving the caret past it.
                public final void run() {
                    // Key presses are handled under the same lock, so the caret does not move
                    // while a key edits the query; a task that a key has replaced does nothing.
                    synchronized (SearchCanvas2.this) {
                        if (blinkTask != this) return;
                        // Cleared first so the repaint draws an underline caret instead of the
                        // inverted character block.
                        blinkTask = null;
                        // Move the caret one to the right
                        ++caret;
                    }
                    // Make sure that the position of the caret gets updated on
                    // the screen, not blink...
                    scheduleRepaint(false, false);
                }
            }, 750);
        } else if (blink != null) {
            // Cancelling drops the highlight without moving the caret, so the character under it
            // counts as committed.
            blink.cancel();
            blinkTask = null;
        }
        // Schedule a full or partial repaint
        if (fullRepaint) {
            repaint();
        } else {
            // Only the query field area from the last paint is redrawn.
            repaint(editX, editY, editWidth, editHeight);
        }
    }

    /**
    Draws the user interface of the first screen.

    @param g the graphics to draw on
    **/
    protected final void paint(final Graphics g) {
        // Any failure while painting is reported as a fatal error instead of leaving a half-drawn
        // screen.
        try {
            // Get the screen dimensions
            int width = getWidth();
            int height = getHeight();

            // Erase the entire screen with white
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);

            // Tile the header image across the top, if one is available
            Image image = SniperPoint.imgBackground;
            // The header image is tiled across the full width, and the controls start below it.
            // Without an image they start 30 pixels down.
            if (image != null) {
                // Repeat the image horizontally
                for (int x = 0; x < width; x += image.getWidth()) {
                    g.drawImage(image, x, 0, Graphics.LEFT | Graphics.TOP);
                }
                cursorY = image.getHeight();
            } else {
                cursorY = 30;
            }

            // Use the text color for drawing
            g.setColor(0x000000);

            // Initialize the fonts for drawing
            final Font curFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                              Font.STYLE_PLAIN,
                                              Font.SIZE_SMALL);
            final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                               Font.STYLE_BOLD,
                                               Font.SIZE_MEDIUM);

            // Determine the baseline of the current font from the bottom
            int baseline = curFont.getHeight() - curFont.getBaselinePosition();
            // Determine the height of the bounding box
            int boxHeight = baseline + curFont.getHeight();

            // With a font 12 high and a baseline at 10, boxHeight is 2 + 12 = 14. Five rows then
            // need (14 + 3) * 5 + 1 = 86 pixels. If at least 10 more pixels are free, margin
            // becomes 2.
            int margin = 1;

            // Determine the height needed for the search controls
            int areaHeight = (boxHeight + 3) * 5 + margin;
            // In full screen the command labels are drawn as text on the bottom line, so that line
            // is reserved too. If the area does not fit, it is moved up to end at the screen
            // bottom and overlaps the header.
            if (SniperPoint.fullScreenSupported) {
                areaHeight += boldFont.getHeight();
            }

            // Adjust the top coordinate of the search controls
            if ((cursorY + areaHeight) > height) {
                // Make sure the type and region are still visible at the bottom
                cursorY = height - areaHeight;
            } else if ((cursorY + areaHeight + 10) <= height) {
                // Add some extra space
                ++margin;
            }

            // Draw the search logo if there is one and there is room
            if (((image = SniperPoint.imgSearch) != null) &&
                ((height > 128) || (cursorY >= image.getHeight() * 3 / 4))) {
                // Check whether the title image is too large
                if (cursorY > image.getHeight()) {
                    // Add some extra margin on the top and bottom of the image
                    g.drawImage(image, width / 2, cursorY / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // draw the image at the top, if there is room
                    g.drawImage(image, width / 2, 0,
                                Graphics.HCENTER | Graphics.TOP);
                }
            }

            // Draw a highlight bar behind the type of search things
            if (state == 0) {
                // Two extra pixels for the outline, plus the margin above and below the row.
                drawFocusBox(g, cursorY, width, boxHeight +
                             margin * 2 +        // size used for the margin
                             2);                 // size of the box outline
            }

            ///////////////////////////// TYPE /////////////////////////////////

            // Get the array of types from member
            Filter[] filters = SniperPoint.types;

            // Move down by some margin
            cursorY += margin + 1;

            // Start the bar at the left of the screen
            int barStart = cursorX = 0;
            // Assume all types fit on the screen
            int startType = 0;
            // Set the font for drawing
            g.setFont(curFont);
            // Determine the margin to leave between items in the bar
            int barMargin = curFont.charWidth('x');
            // Find out the coordinates of the selected item
            for (int i = 0; i < filters.length; ++i) {
                // Calculate the width up to and including this text
                int tmpWidth = curFont.stringWidth(filters[i].name);
                // Has this item reached the end of the screen?
                if ((cursorX - barStart + tmpWidth) > width - 20) {
                    // End of line reached, no item is selected yet...
                    barStart = cursorX;
                    // This type is the first have that we need to look at
                    startType = i;
                }
                // Reached the selected item?
                if (filters[i] == selected) break;

                // Move the bar width by one item and a margin
                cursorX += tmpWidth + barMargin;
            }
            // Reset the coordinates back to the beginning of the first item
            cursorX = 0;

            // The baseline for the text in the type bar
            int baseline2 = cursorY + boxHeight - baseline;

            // The amount of horizontal space for each item
            int tmpWidth;
            // Display all the types on the screen (starting at the first type)
            for (int i = startType; i < filters.length; ++i) {
                // startType is the first item of the screen-wide page that holds the selected
                // type. Drawing stops at the first item that no longer fits, and 20 pixels stay
                // free on the right for the arrow image.
                final String typeName = filters[i].name;
                // Calculate the width up to and including this text
                tmpWidth = curFont.stringWidth(typeName);

                // Don't draw text past the end of the screen
                if ((cursorX + tmpWidth) > width - 20) break;

                if (filters[i] == selected) {
                    // Draw a highlight box around the text to select it
                    g.setColor(0xf30000);
                    // The box is 8 pixels wider than the text, leaving 4 on each side. Its corner
                    // arcs are 4 or 8 pixels, depending on margin.
                    g.fillRoundRect(cursorX, cursorY - 1, tmpWidth + 8,
                                    boxHeight + 2, margin << 2, margin << 2);
                    // Draw the text inside the box with inverted colors
                    g.setColor(0xFFFFFF);
                    g.drawString(typeName, cursorX + 4, baseline2,
                                Graphics.LEFT | Graphics.BASELINE);
                } else {
                    // Draw the regular text in black
                    g.setColor(0x000000);
                    g.drawString(typeName, cursorX + 4, baseline2,
                                Graphics.LEFT | Graphics.BASELINE);
                }
                // Move the bar width by one item and a margin
                cursorX += tmpWidth + barMargin;
            }
            // Restores black in case the last item drawn used white.
            g.setColor(0x000000);

            // The arrow image is shown only while the type bar has focus. It sits in the 20 pixels
            // kept free on the right.
            if ((state == 0) && ((image = SniperPoint.imgTypeArrow) != null)) {
                g.drawImage(image, width - 4, cursorY + boxHeight / 2,
                            Graphics.RIGHT | Graphics.VCENTER);
            }

            //////////////////////////// QUERY /////////////////////////////////

            cursorY += boxHeight + 1 + margin;

            // Move to the outer left side of the screen
            cursorX = 4;

            // Draw a highlight bar behind the query field
            if (state == 1) {
                drawFocusBox(g, cursorY - 2, width, boxHeight +
                             margin * 2 +        // size used for the margin
                             2);                 // size of the box outline
            }

            // The outline is drawn before clipping, so it is never cut off.
            g.drawRect(1, cursorY, width - 2, boxHeight + 2);

            cursorY += margin + 1;
            baseline2 = cursorY + boxHeight - baseline;

            // Save the current clipping area
            int clipX = g.getClipX();
            // clipRect only narrows the clip, so the old clip is saved here and restored after the
            // query is drawn.
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Store the positions for partial repaints
            editX = 2;
            // scheduleRepaint reuses these values, so partial repaints always target the field as
            // laid out in the last paint.
            editY = cursorY;
            editWidth = width - 4;
            editHeight = cursorY + boxHeight;
            // A query wider than the field is cut off at the right edge. It does not scroll.
            g.clipRect(editX, editY, editWidth, editHeight);
            if (query == null) query = "";
            // An empty query shows the gray placeholder and no caret.
            if (query.length() == 0) {
                g.setColor(0x808080); // gray
                g.drawString(Localization.getString("FldEnterRequest"), 3,
                             baseline2, Graphics.LEFT | Graphics.BASELINE);
            } else {
                g.setColor(0x000000);
                g.drawString(query, 3, baseline2,
                             Graphics.LEFT | Graphics.BASELINE);

                // Draw the text caret
                if (state == 1) {
                    int queryLength = query.length();
                    // The timer can move the caret one past the last character, so it is clamped
                    // into 0..length before use.
                    if (caret < 0) caret = 0;
                    if (caret > queryLength) caret = queryLength;
                    // See if the current character should be highlighted
                    if (caret >= queryLength) {
                        // Render the text caret at the end of text
                        int x = 3 + curFont.stringWidth(query);
                        // At the end of the text the caret is an underline one 'x' wide.
                        g.drawLine(x, baseline2 + 1,
                                   x + curFont.charWidth('x'), baseline2 + 1);
                    } else if (blinkTask == null) {
                        // Render the text caret underneath the current char
                        int x = 3 + curFont.stringWidth(query.substring(0,
                                                                        caret));
                        // With no pending character, the caret is an underline under the character
                        // at the caret.
                        g.drawLine(x, baseline2 + 1,
                                   x + curFont.charWidth(
                                                query.charAt(caret)), baseline2 +
                                   1);
                    } else {
                        // While a multi-tap character is pending, it is drawn inverted in a filled
                        // block.
                        char ch = query.charAt(caret);
                        int x = 3 + curFont.stringWidth(query.substring(0,
                                                                        caret));
                        int w = curFont.charWidth(ch);
                        g.fillRect(x, cursorY, w, boxHeight);
                        g.setColor(0xFFFFFF);
                        g.drawChar(ch, x, baseline2,
                                   Graphics.LEFT | Graphics.BASELINE);
                    }
                }
            }
            // Restores the clip so the rows below are not cut to the query field.
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            ///////////////////////////// CATEGORY /////////////////////////////

            cursorY += boxHeight + 1 + margin;
            baseline2 = cursorY + boxHeight - baseline;

            g.setColor(0x000000);
            int lw1 = curFont.stringWidth(Localization.getString("FldCategory") +
                                    ": ");
            int lw2 = curFont.stringWidth(Localization.getString("FldRegion") + ": ");
            // Both labels are right-aligned on the same x, which is the wider label plus 4. Widths
            // of 50 and 42 give x = 54, and the values start at 58.
            cursorX = (lw1 >= lw2) ? (lw1 + 4) : (lw2 + 4);

            // Give this selection box a background to see that it's selected
            if (state == 2) {
                // Draw a rectangle around the category selection item
                drawFocusBox(g, cursorY - 1 - margin, width, boxHeight +
                             margin * 2 +        // size used for the margin
                             2);                 // size of the box outline
                // Draw the box around the categories text
                drawBox(g, cursorX, cursorY - 1, width - cursorX - 3, boxHeight + 2);
            }

            g.setColor(0x737373);
            g.drawString(Localization.getString("FldCategory") + ":",
                         cursorX, baseline2,
                         Graphics.RIGHT | Graphics.BASELINE);
            // The value is left out when no category is set, while the label is still drawn.
            if (category != null) {
                g.drawString(category.name, cursorX + 4, baseline2,
                             Graphics.LEFT | Graphics.BASELINE);
            }

            ///////////////////////////// REGION ///////////////////////////////

            cursorY += boxHeight + 1 + margin;
            baseline2 = cursorY + boxHeight - baseline;

            // Highlight the selected region
            if (state == 3) {
                // Draw a rectangle around the region selection item
                drawFocusBox(g, cursorY - 1 - margin, width, boxHeight +
                             margin * 2 +        // size used for the margin
                             2);                 // size of the box outline
                // Draw the box around the region name
                drawBox(g, cursorX, cursorY - 1, width - cursorX - 3, boxHeight + 2);
            }

            g.setColor(0x737373);
            g.drawString(Localization.getString("FldRegion") + ":",
                         cursorX, baseline2,
                         Graphics.RIGHT | Graphics.BASELINE);
            if (region != null) {
                g.drawString(region.name, cursorX + 4, baseline2,
                             Graphics.LEFT | Graphics.BASELINE);
            }

            ////////////////////////////// OPTIONS /////////////////////////////

            cursorY += boxHeight + 1 + margin;
            // The options row sits one pixel higher than the spacing of the rows above.
            cursorY -= 1;
            baseline2 = cursorY + boxHeight - baseline;
            cursorX = 4;

            // Highlight the completeness option if it is focused
            if (state == 4) {
                drawFocusBox(g, cursorY - 1, width, boxHeight + 2);
            }

            g.setColor(0x000000);
            // The size of the check box
            int cw = boxHeight / 2;
            // The checkbox side is half the box height but at least 6 pixels, so 14 gives 7.
            if (cw < 6) cw = 6;
            // Draw the check box
            g.drawRect(4, baseline2 - cw, cw, cw);
            if (completeChecked) {
                // A checked box is drawn as a cross made of its two diagonals.
                g.drawLine(4, baseline2, 4 + cw, baseline2 - cw);
                g.drawLine(4, baseline2 - cw, cw + 4, baseline2);
            }
            // Draw the text
            g.drawString(Localization.getString("FldComplete"),
                         cursorX + 4 + cw, baseline2,
                         Graphics.LEFT | Graphics.BASELINE);

            ////////////////////////////// COMMAND BUTTONS /////////////////////

            cursorY += boxHeight + 2;

            g.setFont(boldFont);
            g.setColor(0x000000);
            // In full screen the command labels are drawn by hand. Search sits at the right only
            // while the query is non-empty, and the left label follows the focus state.
            if (SniperPoint.fullScreenSupported) {
                // Draw the commands at the bottom of the screen
                if (query != null) {
                    if (query.length() > 0) {
                        // Draw the search command
                        g.drawString(Localization.getString("CmdSearch"), width,
                                     height, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }

                // Draw the exit command next to the selection
                if (state == 0) {
                    g.drawString(Localization.getString("CmdExit"), 0, height,
                                 Graphics.LEFT | Graphics.BOTTOM);
                }
                // Draw the edit command
                if (state == 1) {
                    g.drawString(Localization.getString("CmdEdit"), 0, height,
                                 Graphics.LEFT | Graphics.BOTTOM);
                }
                // Draw the select command for lists
                if ((state == 2) || (state == 3)) {
                    g.drawString(Localization.getString("CmdSelect"), 0, height,
                                 Graphics.LEFT | Graphics.BOTTOM);
                }
                // Draw the toggle command for checkboxes
                if (state == 4) {
                    g.drawString(Localization.getString("CmdToggle"), 0, height,
                                 Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                // Remove all the current commands
                removeCommand(cmdSearch);
                // Every paint removes all commands and adds back only those for the current state.
                // Removing a command that is not present is ignored by MIDP.
                removeCommand(cmdEdit);
                removeCommand(cmdSelect);
                removeCommand(cmdToggle);
                removeCommand(cmdExit);

                if (query != null) {
                    if (query.length() > 0) {
                        // Add the search command
                        addCommand(cmdSearch);
                    }
                }

                // Add the exit command next to the selection
                if (state == 0) addCommand(cmdExit);

                // Add the edit command
                if (state == 1) addCommand(cmdEdit);

                // Add the select command for lists
                if ((state == 2) || (state == 3)) addCommand(cmdSelect);

                // Add the toggle command for checkboxes
                if (state == 4) addCommand(cmdToggle);
            }
        } catch (Throwable t) {
            // Shown with the localized init error and the caught throwable.
            SniperPoint.showFatalError(Localization.getString("ErrInitGUI"), t);
        }
    }

    /**
    Draws a focus box at the specified position on the screen with a green
    border and a light blue background color.

    @param g the graphics context to draw on
    @param y the top-left y-coordinate of the focus box to draw
    @param width the width of the focus box
    @param height the height of the focus box
    **/
    private void drawFocusBox(final Graphics g, final int y, final int width,
                              final int height) {
        // The width is reduced by one because drawRect covers width + 1 pixels.
        drawBorderedRect(g, 0x99CC00, 0xD3E4FF, 0, y,
                         width - 1,   // width of parent minus margin
                         height);
    }

    /**
    Draws a black box filled with white at the specified position on the
    screen.

    @param g the graphics context to draw on
    @param x the top-left x-coordinate of the focus box to draw
    @param y the top-left y-coordinate of the focus box to draw
    @param width the width of the focus box
    @param height the height of the focus box
    **/
    private void drawBox(final Graphics g, final int x, final int y,
                         final int width, final int height) {
        drawBorderedRect(g, 0x000000, 0xFFFFFF, x, y, width, height);
    }

    /**
    Draws a rectangle at specified position with the specified size, border
    color and fill color.

    @param g the graphics context to draw on
    @param borderColor the RGB color to use for the border
    @param fillColor the RGB color to use for the filling
    @param x the top-left x-coordinate of the box to draw
    @param y the top-left y-coordinate of the box to draw
    @param width the width of the box
    @param height the height of the box
    **/
    private static void drawBorderedRect(final Graphics g,
                                         final int borderColor,
                                         final int fillColor,
                                         final int x, final int y,
                                         final int width, final int height) {
        g.setColor(borderColor);

        g.drawRect(x, y, width, height);
        g.setColor(fillColor);
        // The fill is inset by one pixel on each side so the one-pixel border stays visible.
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        // Return to black for the next draw call
        g.setColor(0);
    }

    /////////////////////////////// Event handlers ////////////////////////////

    /** Command: ok. Command for internal use. */
    public static Command cmdOk;
    /** Command: cancel. Command for internal use. */
    public static Command cmdCancel;

    /**
    Processes the commands that are available: the ok and cancel commands of
    the query text box, and the search, edit, select, toggle and exit commands
    of this screen.

    @param c the command that was selected
    @param d the display that originated the action
    **/
    public final void commandAction(final Command c, final Displayable d) {
        if (c == cmdOk) {
            // The query and caret are taken from the text box, so the caret position carries over
            // into multi-tap editing.
            if (d instanceof SettingsTextBox) {
                // Set the string
                query = ((SettingsTextBox)d).getString();
                // Get the caret position
                caret = ((SettingsTextBox)d).getCaretPosition();
                // Return to the previous screen
                SniperPoint.display.setCurrent(this);
            }
        } else if (c == cmdCancel) {
            // Cancel keeps the previous query and caret unchanged.
            if (d instanceof SettingsTextBox) {
                // Make sure the query is initialized
                if (query == null) query = "";
                // Return to the previous screen
                SniperPoint.display.setCurrent(this);
            }
        } else if (c == cmdSearch) {
            // openSearch does nothing while the query is empty.
            openSearch();
        } else if (c == cmdEdit) {
            // Display a settings text box
            SniperPoint.display.setCurrent(new SettingsTextBox(this));
        } else if (c == cmdSelect) {
            // Check whether the region selection has been focused
            if (state == 3) {
                // Show the list of all regions
                showPicker(SniperPoint.worldRegion);
            } else if (state == 2) {
                // Show the list of all categories
                showPicker(SniperPoint.allCategories);
            } else if (state == 4) {
                // Toggle the checkbox
                completeChecked = !completeChecked;
                // Repaint to update the display
                repaint();
            }
        } else if (c == cmdToggle) {
                // Toggle the checkbox
                completeChecked = !completeChecked;
                // Repaint to update the display
                repaint();
        } else if (c == cmdExit) {
            // Terminate the application
            midlet.exitApp();
        }
    }

    /**
    Handles key press events. Processes soft keys that move the focus around
    the user interface, Move depending on the current state.

    @param keyCode the code of the key that was pressed
    **/
    public final synchronized void keyPressed(int keyCode) {
        final int action = getGameAction(keyCode);
        // This key is checked before the focus state, so it starts a search from any row.
        if (keyCode == SniperPoint.rightSoftKey) {
            // search clicked
            openSearch();
            return;
        }

        if (state == 0) {
            // handle type of search items
            if (action == RIGHT) {
                // If the selection is not in the array, k ends at its length. Right then wraps to
                // 0 and left to the last item. With 3 types and index 2 selected, right gives 3,
                // which wraps to 0.
                int k = 0;
                // Change the search type
                Filter[] filters = SniperPoint.types;
                while ((k < filters.length) && (selected != filters[k])) ++k;
                ++k;
                // Check whether the end was reached
                if (k >= filters.length) {
                    // Wrap to the left-most type
                    k = 0;
                }
                // Changing the type may reset the category and region to their roots.
                setSelected(filters[k]);
            } else if (action == LEFT) {
                int k = 0;
                // Change the search type
                Filter[] filters = SniperPoint.types;
                // Find the position of the current item
                while ((k < filters.length) && (selected != filters[k])) ++k;
                // Select the previous item to the left
                --k;
                // Check whether the left end was reached
                if (k < 0) {
                    // Wrap to the last item
                    k = filters.length - 1;
                }
                setSelected(filters[k]);
            } else if (action == DOWN) {
                state = 1; // select the query field
            } else if (keyCode == SniperPoint.leftSoftKey) {
                // In the type bar this key exits the application. In other rows it opens an editor
                // or picker, or toggles the checkbox.
                midlet.exitApp();
                return;
            }
            // Repaints after any key in this state, including keys that change nothing.
            repaint();
        } else if (state == 1) {

            // handle query field
            // check for multi-tap key presses
            if (((keyCode >= Canvas.KEY_NUM0) &&
                (keyCode <= Canvas.KEY_NUM9)) ||
                (keyCode == Canvas.KEY_POUND) ||
                (keyCode == Canvas.KEY_STAR) ||
                (keyCode == SniperPoint.clearKey)) {

                // The timer thread clears the field only between key presses, as both hold the lock.
                TimerTask blink = blinkTask;
                boolean blinking = (blink != null);

                // Check whether we need to reset the keyCycle
                if (lastKey != keyCode) {
                    // A different key commits any pending character by moving the caret past it,
                    // then restarts the cycle.
                    lastKey = (char)keyCode;
                    keyCycle = 0;

                    // Check whether the last char should be unhighlighted
                    if (blinking) {
                        blink.cancel();
                        blinkTask = null;
                        blinking = false;
                        // Move the caret to the right
                        ++caret;
                    }
                } else if (blinking) {
                    // The same key while its character is still pending selects that key's next
                    // character.
                    ++keyCycle;
                } else {
                    // The same key after the highlight has expired starts a new character at the
                    // first entry.
                    keyCycle = 0;
                }

                // Make sure the query is initialized
                if (query == null) query = "";
                int queryLength = query.length();

                // Make sure the caret position is still in range
                if (caret < 0) caret = 0;
                // The caret may have been moved by the timer or set by the text box, so it is
                // clamped before editing.
                if (caret > queryLength) caret = queryLength;

                // This key deletes the character left of the caret, and does nothing at position
                // 0. Emptying the query forces a full repaint so the placeholder appears and the
                // search command goes.
                if (keyCode == SniperPoint.clearKey) {
                    if (caret > 0) {
                        // Check if the caret is at the very beginning
                        if (caret > 0) {
                            --caret;
                            // Remove the char just left of the caret
                            StringBuffer sb = new StringBuffer(query);
                            sb.deleteCharAt(caret);
                            query = sb.toString();
                        }

                        scheduleRepaint(query.length() == 0, false);
                    }
                    // Returns without the repaint at the end of this method.
                    return;
                }

                char[] keyChars = null;
                if ((keyCode >= Canvas.KEY_NUM0) &&
                    (keyCode <= Canvas.KEY_NUM9)) {
                    // KEY_NUM0 to KEY_NUM9 are the consecutive codes '0' to '9', so the difference
                    // gives rows 0 to 9. Star uses row 10 and pound uses row 11.
                    keyChars = multiTapChars[keyCode - Canvas.KEY_NUM0];
                } else if (keyCode == Canvas.KEY_POUND) {
                    keyChars = multiTapChars[11];
                } else if (keyCode == Canvas.KEY_STAR) {
                    keyChars = multiTapChars[10];
                } else {
                    return;
                }

                // The cycle wraps by row length. Key 7 has 5 entries, so the sixth press (cycle 5)
                // gives 'p' again.
                char ch = keyChars[keyCycle % keyChars.length];

                if (blinking) {
                    // Replace the char just underneath the caret
                    StringBuffer sb = new StringBuffer(query);
                    // The caret points at the pending character, so it is replaced in place and
                    // the 750 ms period restarts.
                    sb.setCharAt(caret, ch);
                    query = sb.toString();
                    // Schedule the repaint with highlighting the current char
                    scheduleRepaint(false, true);
                    return;
                } else {
                    if (blinking) return;

                    // Insert the next char just at the left of the caret
                    StringBuffer sb = new StringBuffer(query);
                    // The caret is not advanced, so the inserted character becomes the pending
                    // one, shown inverted.
                    sb.insert(caret, ch);
                    query = sb.toString();

                    // Schedule the repaint with highlighting the current char
                    scheduleRepaint(false, true);
                    // The first character needs a full repaint to drop the placeholder and show
                    // the search command.
                    scheduleRepaint(query.length() == 1, true);
                    return;
                }
            } else if (keyCode == SniperPoint.leftSoftKey) {
                // Opens the full text box editor for the query.
                SniperPoint.display.setCurrent(new SettingsTextBox(this));
                return;
            } else if (action == LEFT) {
                // Moving the caret cancels a pending highlight without advancing the caret.
                if (caret > 0) --caret;
                scheduleRepaint(false, false);
                return;
            } else if (action == RIGHT) {
                // Make sure the query is initialized
                if (query == null) query = "";
                int queryLength = query.length();

                // Don't allow the caret to move too far to the right
                if (caret < queryLength) ++caret;
                scheduleRepaint(false, false);
                return;
            } else if (action == UP) {
                state = 0; // select the search type
            } else if (action == DOWN) {
                state = 2; // select the category
            } else if (action == Canvas.FIRE) {
                // Display a settings text box
                SniperPoint.display.setCurrent(new SettingsTextBox(this));
                return;
            }
            repaint();
        } else if (state == 2) {
            // handle category selection
            if (action == UP) {
                state = 1; // select the query field
            } else if (action == DOWN) {
                state = 3; // select the region
            } else if (action == Canvas.FIRE) {
                // Show the list of all categories
                showPicker(SniperPoint.allCategories);
                return;
            } else if (keyCode == SniperPoint.leftSoftKey) {
                // Show the list of all categories
                showPicker(SniperPoint.allCategories);
                return;
            }
            repaint();
        } else if (state == 3) {

            // handle region selection
            if (action == UP) {
                state = 2; // select the category
            } else if (action == DOWN) {
                // Region is the last row but one. Down from the checkbox does nothing.
                state = 4; // select the completeness option
            } else if (action == Canvas.FIRE) {
                // Show the list of all regions
                showPicker(SniperPoint.worldRegion);
                return;
            } else if (keyCode == SniperPoint.leftSoftKey) {
                // Show the list of all regions
                showPicker(SniperPoint.worldRegion);
                return;
            }
            repaint();
        } else if (state == 4) {

            // handle completeness option checkbox
            if (action == UP) {
                state = 3; // select the region
            } else if (action == Canvas.FIRE) {
                // The checkbox toggles on FIRE or the same key that opens the pickers.
                completeChecked = !completeChecked;
            } else if (keyCode == SniperPoint.leftSoftKey) {
                completeChecked = !completeChecked;
            }
            repaint();
        }
    }

    /**
    Shows a category or region picker, rather than a menu for the selection.

    @param root the root of the category or region tree
    **/
    private void showPicker(final BaseItem root) {
        // Create the actual picker, which is a tree menu
        String title = null;
        // A LeafItem root gets the category title. Any other root gets the region title.
        if (root instanceof LeafItem) {
            title = Localization.getString("FldCategory");
        } else {
            title = Localization.getString("FldRegion");
        }
        // The picker receives the current search type along with the root.
        TreeMenuCanvas picker = new TreeMenuCanvas(selected, title, root,
                                                   midlet);
        // Show the picker
        SniperPoint.display.setCurrent(picker);
    }

    /**
    Starts the search with the input data and displays the search result
    screen.
    **/
    private void openSearch() {
        // Verify that a query was specified
        if ((query == null) || (query.length() == 0)) return;

        // Make a query out of all the elements
        SearchQuery searchQuery = new SearchQuery(
            selected, category, region,
            completeChecked,
            query
        );

        // Display the search result screen
        SearchCanvas searchCanvas = new SearchCanvas(searchQuery);
        // The search runs with a snapshot of the type, category, region, option and query.
        SniperPoint.display.setCurrent(searchCanvas);
    }

}
