/*
 * Draws a collapsible tree of BaseItems, showing only items whose typeMask has the filter's bit
 * set. visibleItems holds the flat list of shown rows in display order and expandedItems the open
 * nodes; toggleExpand and collapse keep the two in step. paint lays rows out depth-first through
 * drawItem, scrolling so the selection stays on screen. Keys move the selection through
 * visibleItems, and select hands the chosen item to SniperPoint.mainScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreeMenuCanvas extends Canvas implements CommandListener {
	/**
	 * Running vertical draw position, reset in paint and advanced by drawItem for each drawn row.
	 */
	private int y;
	private BaseItem root;
	private BaseItem selected;
	/**
	 * x of the current row's text: 16 at the root, plus 12 per expanded level.
	 */
	private int indent;
	private Filter filter;
	/**
	 * Rows stop at this y, leaving two small-font lines at the bottom for soft-key labels.
	 */
	private int maxY;
	private String title;
	private int canvasWidth;
	private Command selectCommand;
	private Command expandCommand;
	private Command collapseCommand;

	private Vector expandedItems;
	/**
	 * Must list exactly the rows reachable through expanded visible items, in draw order, since
	 * navigation and scrolling index into it.
	 */
	private Vector visibleItems;

	/**
	 * Count of rows drawItem skips before it starts drawing; each skipped row decrements it.
	 */
	private int scrollOffset;

	TreeMenuCanvas(final Filter filter, final String title, 
			final BaseItem root, final SniperPoint midlet)
	{
		this.filter = filter;
		this.title = title;
		this.root = root;
		selected = root;

		expandedItems = new Vector();
		expandedItems.addElement(root);

		visibleItems = new Vector(); 
		visibleItems.addElement(root);

		final BaseItem[] subitems = root.children;
		// The root starts expanded, so its visible children are listed at once; the root row
		// itself is added whether or not it passes the filter.
		for (int n = 0; subitems != null && n < subitems.length; n++)
			if (isVisible(subitems[n]))
				visibleItems.addElement(subitems[n]);

		// In full screen, soft-key labels are painted and keys are handled in keyPressed.
		// Otherwise commands are used, and only Collapse is added because the root starts
		// expanded.
		if (SniperPoint.fullScreenSupported) {
			SniperPoint.utils.setFullScreen(this);
		} else {
			expandCommand = new Command(Localization.getString("CmdExpand"), Command.OK, 1);
			collapseCommand = new Command(Localization.getString("CmdCollapse"), Command.OK, 1);
			selectCommand = new Command(Localization.getString("CmdSelect"), Command.EXIT, 1);
			setCommandListener(this);
			addCommand(selectCommand);
			addCommand(collapseCommand);
		}
	}

	protected final void paint(final Graphics g)
	{
		final int w = getWidth();
		final int h = getHeight();

		final Image bg = SniperPoint.imgBackground;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		for (int x = 0; x < w; x += bg.getWidth()) { 
			g.drawImage(bg, x, 0, Graphics.TOP | Graphics.LEFT);
		}

		y = 2;
		final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(titleFont);
		g.setColor(0);
		g.drawString(title, w/2, y, Graphics.HCENTER | Graphics.TOP);
		final int titleHeight = titleFont.getHeight();
		y += titleHeight; // title
		g.drawLine(2, y, w-4, y);
		final int titleSpacing = titleHeight - titleFont.getBaselinePosition();
		y += titleSpacing; // underline-spacing

		final Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		final int fontHeight = font1.getHeight();
		final int itemSpacing = font1.getHeight() - font1.getBaselinePosition();

		maxY = h - fontHeight*2;
		canvasWidth = w;
		// s ends as the 1-based position of the selected row in visibleItems.
		int s = 0;
		while (s < visibleItems.size() && visibleItems.elementAt(s) != selected)
			s++;
		s++;
		// scroll so that the selected item stays above the bottom area
		if (maxY-y < s * (fontHeight+itemSpacing))
			scrollOffset = s - (maxY-y)/(fontHeight+itemSpacing);
		if (scrollOffset < 0)
			scrollOffset = 0;
		indent = 16;
		drawItem(g, root, font1, font2);
		if (SniperPoint.fullScreenSupported) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.setColor(0x000000);
			g.drawString(Localization.getString("CmdSelect"), w, h,  Graphics.BOTTOM | Graphics.RIGHT);
			if (hasVisibleChildren(selected)) {
				if (isExpanded(selected))
					g.drawString(Localization.getString("CmdCollapse"), 0, h,  Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawString(Localization.getString("CmdExpand"), 0, h,  Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Tests bit filter.id of the typeMask; Java shifts use only the low 5 bits, so ids above 31 wrap.
	 */
	private boolean isVisible(final BaseItem item)
	{
		if ((item.typeMask & (1<<filter.id)) != 0)
			return true;
		return false;
	}

	/**
	 * A hidden item reports no visible children even if some of them would pass the filter.
	 */
	private boolean hasVisibleChildren(final BaseItem item)
	{
		if (!isVisible(item))
			return false;
		if (item.children == null) {
			return false;
		}
		else {
			for (int i = 0; i < item.children.length; i++) {
				if (isVisible(item.children[i]))
					return true;
			}
		}
		return false;
	}

	private boolean isExpanded(final BaseItem item)
	{
		return expandedItems.contains(item);
	}

	/**
	 * Recurses depth-first in the same order as visibleItems. A hidden item returns with its whole
	 * subtree, so it uses no row and no scroll count.
	 */
	private void drawItem(final Graphics g, final BaseItem item, final Font font1, final Font font2)
	{
		Font fnt = font1;
		if (!isVisible(item))
			return;
		// Once the area is full, every later call returns here without drawing.
		if (y >= maxY) {
			return;
		}
		if (scrollOffset <= 0) {
			final int itemSpacing = fnt.getHeight() - fnt.getBaselinePosition();
			final int lineH = itemSpacing + fnt.getHeight();

			if (item == this.selected) {
				fnt = font2;

				g.setColor(0xD3E4FF);
				g.fillRoundRect(2, y, canvasWidth-4, lineH, 8, 6);
				g.setColor(0x99CC00);
				g.drawRoundRect(2, y, canvasWidth-4, lineH, 8, 6);
			}

			g.setFont(fnt);
			g.setColor(0x000000);
			if (hasVisibleChildren(item)) {
				final boolean expanded = isExpanded(item);
				Image icon = expanded ? SniperPoint.imgExpandedBig : SniperPoint.imgCollapsedBig;
				// The big icon is used only if it fits the text height. For example, a 10 px font
				// with 2 px spacing allows at most 10 px, otherwise the small icon is used.
				if (icon == null || icon.getHeight() > lineH - itemSpacing)
					icon = expanded ? SniperPoint.imgExpandedSmall : SniperPoint.imgCollapsedSmall;
				if (icon != null)
					g.drawImage(icon, indent-2, y+lineH-itemSpacing, Graphics.BOTTOM | Graphics.RIGHT);
			}

			g.drawString(item.name, indent, y+lineH-itemSpacing,
					Graphics.BASELINE | Graphics.LEFT);

			y += lineH;
		} else {
			scrollOffset--;
		}
		if (isExpanded(item)) {
			indent += 12;
			final BaseItem[] subitems = item.children;
			for (int i = 0; subitems != null && i < subitems.length; i++) {
				drawItem(g, subitems[i], font1, font2);
			}
			indent -= 12;
		}
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		if (command == selectCommand) {
			select();
		} else if (command == expandCommand || command == collapseCommand) {
			toggleExpand();
		}
	}

	private void select()
	{
		// Leaves go to setCategory and other items to setRegion; non-leaf items must be
		// BaseItemImpl.
		if (selected instanceof LeafItem) {
			SniperPoint.mainScreen.setCategory((LeafItem) selected);
		} else {
			SniperPoint.mainScreen.setRegion((BaseItemImpl) selected);
		}
		SniperPoint.display.setCurrent(SniperPoint.mainScreen.getDisplayable());
	}

	private void toggleExpand()
	{
		if (selected == null)
			return;
		if (selected.children == null)
			return;
		// pos is the index just after the selected row; an item not in the list gives 0 and is
		// ignored.
		final int pos = visibleItems.indexOf(selected)+1;
		if (pos <= 0)
			return;

		if (isExpanded(selected)) {
			// Removes the rows of the selection's subtree and drops its expanded nodes.
			collapse(selected, pos);
			if (!SniperPoint.fullScreenSupported) {
				removeCommand(collapseCommand);
				addCommand(expandCommand);
			}
		} else {
			final BaseItem[] subitems = selected.children;
			// Inserting from the last child to the first at the same pos keeps the original order:
			// C, then B before C, then A gives A, B, C. Only direct children appear, because
			// collapse cleared the expanded state of deeper nodes.
			for (int n = subitems.length-1; n >= 0; n--)
				if (isVisible(subitems[n]))
					visibleItems.insertElementAt(subitems[n], pos);
			expandedItems.addElement(selected);
			if (!SniperPoint.fullScreenSupported) {
				removeCommand(expandCommand);
				addCommand(collapseCommand);
			}
		}
		repaint();
	}

	/**
	 * Removes the rows at pos that the expanded item shows: each visible child, followed by the rows
	 * of its own subtree if it is expanded too. The item and those children leave expandedItems.
	 */
	private void collapse(final BaseItem item, final int pos)
	{
		final BaseItem[] subitems = item.children;
		for (int n = 0; n < subitems.length; n++)
			if (isVisible(subitems[n])) {
				// Removing at a fixed pos works because later rows shift up; this child's own
				// subtree rows then sit at pos and are removed by the recursive call.
				visibleItems.removeElementAt(pos);
				if (isExpanded(subitems[n]))
					collapse(subitems[n], pos);
			}
		expandedItems.removeElement(item);
	}

	protected final void keyPressed(final int keyCode)
	{
		// FIRE or the right soft key selects; the left soft key toggles expansion.
		if (getGameAction(keyCode) == Canvas.FIRE
				|| keyCode == SniperPoint.rightSoftKey) {
			select();
		} else if (keyCode == SniperPoint.leftSoftKey) {
			toggleExpand();
		} else {
			final BaseItem oldSelected = selected;
			// A key that is neither UP nor DOWN leaves this at 0, moving the selection to the
			// first row.
			int newSelected = 0;
			if (getGameAction(keyCode) == Canvas.DOWN) {
				// Down from the last row wraps to the first, and Up from the first wraps to the
				// last.
				newSelected = visibleItems.indexOf(oldSelected) + 1;
				if (newSelected >= visibleItems.size())
					newSelected = 0;
			} else if (getGameAction(keyCode) == Canvas.UP) {
				newSelected = visibleItems.indexOf(oldSelected) - 1;
				if (newSelected < 0)
					newSelected = visibleItems.size()-1;
			}
			selected = (BaseItem) visibleItems.elementAt(newSelected);
			// Without full screen, only the command that matches the new selection's state is
			// offered, and none if it has no visible children.
			if (!SniperPoint.fullScreenSupported) {
				removeCommand(expandCommand);
				removeCommand(collapseCommand);
				if (hasVisibleChildren(selected)) {
					if (isExpanded(selected))
						addCommand(collapseCommand);
					else
						addCommand(expandCommand);
				}
			}
			repaint();
		}
	}
}
