import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one result entry per page, with horizontal keys to change entry and vertical keys to
 * scroll a long entry. When the loaded entries run out, it hands over to a SearchCanvas to fetch
 * more.
 */
public final class ResultsCanvas extends Canvas implements CommandListener {
	// Index of current page
	private int pageIndex;

	private SearchCanvas searchCanvas;

	// Search request details
	private SearchQuery searchQuery;

	// Dimensions
	private int width;
	private int height;

	// Bottom Y
	private int bottomY;

	// Visible content width (excluding scrollbar)
	private int contentWidth;

	// Number of rows painted so far (due to wrapping and counting
	// enters). Used for
	// implementing vertical scroll
	private int rowCount;

	// Number of rows user has "scrolled" down. Note how rowCount
	// continues to increase at multiple scroll positions.
	private int scrollOffset;

	// Current X and Y pixel positions
	private int xPos;
	private int yPos;

	// Additional commands for devices with non-fullscreen
	// mode
	private Command gotoCommand;
	private Command exitCommand;

	// A flag indicating if there is URL for the current header
	private boolean hasUrl;

	// Set by paint when the current entry doesn't fit on the screen,
	// so it can be scrolled further down
	private boolean hasMore;

	// Used fonts
	private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Font boldLargeFont;

	ResultsCanvas() {
		boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		width = getWidth();
		height = getHeight();

		if (SniperPoint.fullScreenSupported) {
			SniperPoint.utils.setFullScreen(this);
		} else {
			setCommandListener(this);
			gotoCommand = new Command(Localization.getString("CmdGoto"),
					Command.OK, 1);
			exitCommand = new Command(Localization.getString("CmdExit"),
					Command.EXIT, 1);
			addCommand(exitCommand);
		}
	}

	/**
	 * Update commands for the current position
	 */
	private void updateCommands() {
		if (pageIndex > 0 && pageIndex <= searchQuery.results.length) {
			ResultEntry entry = searchQuery.results[pageIndex - 1];
			hasUrl = (entry.url != null && entry.url.startsWith("http://"));
		} else {
			hasUrl = false;
		}

		if (!SniperPoint.fullScreenSupported) {
			if (hasUrl) {
				addCommand(gotoCommand);
			} else {
				removeCommand(gotoCommand);
			}
		}
	}

	/**
	 * Set result entries to be displayed
	 * 
	 * @param searchCanvas
	 * @param searchQuery
	 */
	public final void setResults(SearchCanvas searchCanvas,
			SearchQuery searchQuery) {
		this.searchCanvas = searchCanvas;
		this.searchQuery = searchQuery;

		if (searchQuery.results.length >= 0) {
			// The first page shown after a load is the first newly fetched entry. For example,
			// offset 10 gives pageIndex 11.
			pageIndex = searchQuery.offset + 1;
		} else {
			pageIndex = 0;
		}

		updateCommands();
	}

	/**
	 * The paint implementation. This method is complicated since it performs
	 * layout and rendering at the same time.
	 */
	protected final void paint(Graphics g) {
		width = getWidth();
		height = getHeight();

		// Bottom Y
		bottomY = height;
		if (SniperPoint.fullScreenSupported) {
			// On fullscreen GUI need to lift Y content
			// boundary because command labels are there
			bottomY -= boldLargeFont.getHeight();
		}

		// Check if need to adjust content width for scrollbar
		// It is assumed that scroll bar can appear only on
		// small width screens.
		contentWidth = width >= 160 ? width - 10 : width;
		// Draw gradient
		Image gradient = SniperPoint.imgBackground;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < width; i += gradient.getWidth()) {
			g.drawImage(gradient, i, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Go to start of content area
		xPos = 0;
		// Layout state is rebuilt on every paint. drawText() advances xPos, yPos and rowCount as
		// it draws.
		yPos = 2;
		rowCount = 0;
		hasMore = false;

		// Paint header string
		g.setColor(0x000000);
		g.setFont(boldSmallFont);

		// This renders as something like "< Page 3 (10 / 57) >". The arrows only appear when a
		// previous or next loaded entry exists.
		String header = Localization.getString("FldPage") + " " + pageIndex
				+ " (" + searchQuery.results.length + " / "
				+ searchQuery.total + ")";

		if (pageIndex > 1) {
			header = "< " + header;
		}
		if (pageIndex < searchQuery.results.length) {
			header += " >";
		}
		g.drawString(header, (width / 2), yPos, Graphics.TOP
				| Graphics.HCENTER);

		yPos += 2 + boldSmallFont.getHeight();

		g.drawLine(4, yPos, width - 4, yPos);
		yPos += 2;

		// If on fullscreen, draw command labels
		if (SniperPoint.fullScreenSupported) {
			// Draw softkey labels
			g.setFont(boldLargeFont);
			g.setColor(0x000000);
			if (hasUrl) {
				g.drawString(Localization.getString("CmdGoto"), width, height,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
			g.drawString(Localization.getString("CmdExit"), 0, height,
					Graphics.LEFT | Graphics.BOTTOM);
		}

		// Check if need to draw scroll indicator (when scrollbar on)
		if (contentWidth < width) {
			if (searchQuery.results != null && searchQuery.results.length > 0) {
				g.setColor(0x000000);

				// Scrollbar bounds
				int barX = contentWidth + 5;
				int totalEntries = searchQuery.results.length;
				int maxY = bottomY - yPos;

				// The thumb marks the current entry among the loaded ones. With maxY 200 and 10
				// entries, it is 20 pixels high, and page 3 puts its top at yPos + 40.
				int thumbHeight = maxY / totalEntries;

				// Draw the line
				g.drawLine(barX, yPos, barX, bottomY);

				// Draw the bar
				g.fillRoundRect(barX - 3,
						yPos
								+ (maxY * (pageIndex - 1) / searchQuery.results.length),
						7, thumbHeight, 6, 4);
			}
		}

		// Draw the results from startYPos to screen bottom
		if (pageIndex <= 0 || pageIndex > searchQuery.results.length) {
			return;
		}
		int i = pageIndex;
		// Entries after the current one fill the remaining space. Only a failure on the current
		// entry enables scrolling.
		while (i <= searchQuery.results.length) {
			// Paint this new entry

			ResultEntry entry = searchQuery.results[i - 1];
			boolean entryPainted = drawText(g, entry.title, 0, boldSmallFont,
					boldSmallFont); // Heading
			if (entryPainted) {
				yPos += 2;

				g.setColor(0x000000);
				entryPainted = drawText(g, entry.description, 8, smallFont,
						boldSmallFont);
				if (entryPainted) {
					yPos += 2;
					g.setColor(0x2020FF);
					if (entry.displayUrl != null
							&& entry.displayUrl.length() > 0) {
						entryPainted = drawText(g, entry.displayUrl, 0,
								smallFont, boldSmallFont); // URL text
					} else if (entry.url != null) {
						entryPainted = drawText(g, entry.url, 0, smallFont,
								boldSmallFont);
					}
				}
			}

			if (entryPainted) {
				// Draw separator
				g.setColor(0x000000);
				yPos += 4;
				g.drawLine(4, yPos, contentWidth - 4, yPos);
				yPos += 4;
				i++;
			} else {
				// Just stop drawing entries here, as we've run off the bottom
				// of the visible screen space
				if (i == pageIndex) {
					// The current entry doesn't fit, so it can be scrolled
					hasMore = true;
				}
				break;
			}
		}
	}

	/**
	 * Draws text with <b> markup, wrapping it by words. Returns false if the
	 * text doesn't fit on the screen.
	 */
	private boolean drawText(Graphics g, String str, int indentX, Font font,
			Font boldFont) {
		int height = font.getHeight();
		// The line step is the baseline, not the full font height. For example, height 14 and
		// baseline position 11 give 14 - 3/2 = 13.
		int baseline = height - (height - font.getBaselinePosition()) / 2;

		// Rows are counted across all drawText() calls in one paint. Rows below scrollOffset are
		// laid out but neither drawn nor given vertical space.
		xPos = indentX;

		g.setFont(font);

		String[] words = SniperPoint.splitWords(str);
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			Font currentFont = font;
			g.setFont(currentFont);

			// Measure the word width, because it may force
			// a wrap of the line
			Font curFont = font;
			int wordWidth = 0;
			// The <b> and </b> tags are skipped when measuring, so the width matches what will be
			// drawn and the wrap happens before the word, not in its middle.
			for (int ci = 0; ci < word.length(); ci++) {
				char ch = word.charAt(ci);

				if (ch == '<') {
					if (word.regionMatches(false, ci, "<b>", 0, 3)) {
						curFont = boldFont;
						ci += 2;
						continue;
					} else {
						if (word.regionMatches(false, ci, "</b>", 0, 4)) {
							curFont = font;
							ci += 3;
							continue;
						}
					}
				}

				wordWidth += curFont.charWidth(ch);
			}

			// A word never wraps when it already starts at the indent. A word wider than the line
			// is then broken by the per-character check below.
			if (xPos > indentX && xPos + wordWidth >= contentWidth) {
				xPos = indentX;
				rowCount++;
				if (rowCount > scrollOffset) {
					yPos += baseline;
				}
			}

			// Whole rows only: a row that would cross bottomY stops the entry so it is not
			// half-drawn.
			if (rowCount >= scrollOffset) {
				// No partial font wrapping is allowed, so check
				// if the word doesn't fit total bottom height
				if (yPos + baseline > bottomY) {
					return false;
				}
			}

			for (int j = 0; j < word.length(); j++) {
				char c = word.charAt(j);
				if (c == '<') {
					if (word.regionMatches(false, j, "<b>", 0, 3)) {
						currentFont = boldFont;
						g.setFont(currentFont);
						j += 2;
						continue;
					} else {
						if (word.regionMatches(false, j, "</b>", 0, 4)) {
							currentFont = font;
							g.setFont(currentFont);
							j += 3;
							continue;
						}
					}
				}

				int cWidth = currentFont.charWidth(c);

				// This is the per-character wrap for words wider than the line. It uses the same
				// row and scroll rules as the word wrap above.
				if (xPos > indentX && xPos + cWidth >= contentWidth) {
					xPos = indentX;
					rowCount++;

					if (rowCount > scrollOffset) {
						yPos += baseline;

						if (yPos + baseline > bottomY) {
							return false;
						}
					}
				}

				// Paint character only if it is in
				// visible area.
				if (rowCount >= scrollOffset) {
					g.drawChar(c, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				xPos += currentFont.charWidth(c);
			}
			xPos += currentFont.charWidth(' ');
		}
		// Each text block ends its own row, even when it is empty.
		rowCount++;
		if (rowCount > scrollOffset) {
			yPos += baseline;
		}
		xPos = 0;
		return yPos <= bottomY;
	}

	private void openLink() {
		if (pageIndex > 0 && pageIndex <= searchQuery.results.length) {
			ResultEntry entry = searchQuery.results[pageIndex - 1];
			if (entry != null && entry.url != null
					&& entry.url.startsWith("http://")) {
				SniperPoint.utils.platformRequest(SniperPoint.instance,
						entry.url);
			}
		}
	}

	public final void commandAction(Command command, Displayable activeScreen) {
		if (command == exitCommand) {
			SniperPoint.display.setCurrent(SniperPoint.mainScreen.getDisplayable());
			return;
		}

		if (command == gotoCommand) {
			openLink();
		}
	}

	protected final void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);

		// DOWN acts like RIGHT only when the current entry fits on screen. Otherwise it scrolls.
		if (gameAction == Canvas.RIGHT
				|| (!hasMore && gameAction == Canvas.DOWN)) {
			// Go to the next entry
			if (pageIndex >= searchQuery.results.length) {
				if (searchQuery.results.length < searchQuery.total) {
					// Not all page results contain the data,
					// retrieve one more page
					searchQuery.offset = searchQuery.results.length;
					if (searchCanvas == null) {
						// Create search canvas for once
						searchCanvas = new SearchCanvas(searchQuery);
					}
					SniperPoint.display.setCurrent(searchCanvas);
				} else {
					// Do not go further down
					return;
				}
			}

			pageIndex++;
			scrollOffset = 0;
		} else {
			if (gameAction == Canvas.LEFT
					|| (gameAction == Canvas.UP && scrollOffset == 0)) {
				// Go to the previous entry
				if (pageIndex <= 1) {
					return;
				}

				pageIndex--;
				scrollOffset = 0;
			} else {
				if (gameAction == Canvas.UP) {
					if (scrollOffset > 0) {
						scrollOffset--;
					}
				} else if (gameAction == Canvas.DOWN) {
					if (hasMore) {
						scrollOffset++;
					}
				} else {
					if (keyCode == SniperPoint.leftSoftKey) {
						SniperPoint.display.setCurrent(SniperPoint.mainScreen
								.getDisplayable());
						return;
					}

					if (keyCode == SniperPoint.rightSoftKey) {
						openLink();
						return;
					}
				}
			}
		}

		updateCommands();
		repaint();
	}
}
