/*
 * Builds and draws a scrolling grid menu of icons taken from the game's menu tree. It adds a
 * sliding title line for the selected entry and two soft-key labels. The constructor runs under
 * the game's loading progress: it picks which items are visible, reads their labels, measures the
 * header and bottom bar, and lays out columns and rows. paint runs each frame: it applies pending
 * selection changes, eases scrollOffset toward the row given by scrollPage, and animates the
 * selected icon's frame, a cursor image and the title. The navigation methods change selected and
 * call clampScroll, and openItem pushes the chosen item onto the game's menu stack.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Displays a navigable grid of selectable items. Supports paging,
 * scrolling, and keyboard navigation.
 */
public final class ItemListScreen {
  GameEngine game;
  BitmapFont font;

  /**
   * labels, enabled and itemIndices are parallel arrays indexed by grid position, which runs left
   * to right and then top to bottom.
   */
  String[] labels;
  boolean[] enabled;
  /**
   * 0-based menu item number for each grid position; it also picks the item's image in
   * game.images.
   */
  byte[] itemIndices;

  /**
   * paint compares selected with lastSelected; navigation changes only selected, and setSelection
   * brings the two back in line.
   */
  byte selected = 0;
  byte lastSelected = 0;
  byte columns;
  byte visibleRows;
  short gapX;
  short gapY;
  short leftMargin;
  short rightMargin;
  short padding = 3;
  short contentTop;
  short arrowHeight;
  short cellWidth = 0;
  short itemHeight = 0;
  /**
   * State per grid position: 1 for the selected item, 3 for the rest.
   */
  byte[] itemStates;
  byte[] itemFlags;
  /**
   * Animation frame per grid position, 0 to 2, which chooses the third of the item's image that is
   * shown.
   */
  byte[] itemFrames;
  /**
   * Vertical pixel scroll in use; paint moves it toward scrollPage rows of itemHeight + gapY.
   */
  short scrollOffset = 0;
  /**
   * -1 means the cursor image has not been placed yet, so the first paint puts it straight on the
   * selected item.
   */
  short cursorX = -1;
  short cursorY = -1;
  /**
   * Step added to the selected item's frame on each paint, flipped between 1 and -1.
   */
  byte direction = 1;
  byte rowCount;
  /**
   * Index of the first visible row.
   */
  byte scrollPage = 0;
  /**
   * Horizontal pixel offset of the title line; negative values push the text to the right.
   */
  int labelOffset;

  public ItemListScreen(GameEngine game) {
    this.game = game;

    // When startLoading returns true, the constructor drives the loading progress steps and closes
    // them at the end.
    boolean startedLoading = this.game.startLoading(1);

    if (startedLoading) {
      if (this.game.lowMemoryMode)
        this.game.loadImages();
      this.game.advanceLoading();
    }

    // Example: screenWidth 176 gives 44 * 3 = 132, so the title starts 132 pixels to the right and
    // slides in.
    this.labelOffset = -(this.game.screenWidth >> 2) * 3;

    this.game.flowStart = System.currentTimeMillis();

    this.game.pendingMenu = null;

    // Restores the page saved by openItem.
    this.scrollPage = (byte) this.game.gridPage;

    this.font = this.game.font;

    // Visible items must be loaded before labels, states and layout, which all size themselves
    // from enabled.
    this.loadVisibleItems();
    this.game.advanceLoading();

    this.loadLabels();
    this.game.advanceLoading();

    this.padding = this.game.fontScale();

    // Header height is one font line plus the strip; when header images are present, the larger of
    // the two estimates below is kept.
    this.contentTop = (short) (this.font.height() + this.game.progressStrip
        .getHeight());

    short imageId = this.game.spriteTable[this.game.spriteTable.length - 1][45];
    if (this.game.images[imageId] != null) {
      this.contentTop = (short) (this.contentTop
          + this.game.images[imageId].getHeight() + this.game.progressStrip
          .getHeight());
    }
    imageId = this.game.spriteTable[this.game.spriteTable.length - 1][46];
    if (this.game.images[imageId] != null) {
      this.contentTop = (short) Math.max(this.contentTop, this.font.height()
          + this.game.progressStrip.getHeight() * 2
          + this.game.images[imageId].getHeight());
    }

    // Space reserved at the bottom for the soft-key images 16 and 17 that paint draws.
    this.arrowHeight = (short) Math.max(this.game.images[16].getHeight(),
        this.game.images[17].getHeight());

    this.game.advanceLoading();

    // Margins never fall below padding.
    this.leftMargin = (short) Math.max(this.game.borderWidth() + 1 - this.padding,
        this.padding);
    this.rightMargin = (short) Math.max(this.game.borderWidth() + 1 - this.padding,
        this.padding);

    this.gapX = this.padding;
    this.gapY = this.padding;

    // Needs the margins, contentTop, arrowHeight and enabled set above.
    this.computeLayout();

    this.itemStates = new byte[this.enabled.length];
    this.itemFlags = new byte[this.enabled.length];
    this.itemFrames = new byte[this.enabled.length];

    // Every item starts in state 3 with frame 0, then the item at selected gets state 1.
    for (byte i = 0; i < this.enabled.length; i++) {
      this.itemStates[i] = 3;
      this.itemFlags[i] = 0;
      this.itemFrames[i] = 0;
    }
    itemStates[selected] = 1;

    this.game.flowEnd = System.currentTimeMillis();

    if (startedLoading) {
      this.game.stepLoading(true);
      this.game.finishLoading();
    }
  }

  public final void clampScroll() {
    this.labelOffset = -(this.game.screenWidth >> 2) * 3;

    // scrollPage counts rows. It is moved until the selected item's row lies inside the visible
    // rows. Example: with 3 columns and 2 visible rows, selected 7 on scrollPage 0 moves
    // scrollPage to 1. Resetting labelOffset makes the new label slide in again.
    while (selected < scrollPage * columns)
      scrollPage--;

    while (selected >= (scrollPage + visibleRows) * columns)
      scrollPage++;
  }

  /**
   * Resets the old item's state, flags and frame, marks the new one, and syncs lastSelected so
   * paint does not repeat the change.
   */
  private void setSelection(short index, short last) {
    this.itemStates[last] = 3;
    this.itemFlags[last] = 0;
    this.itemFrames[last] = 0;
    this.selected = (byte) index;
    this.itemStates[index] = 1;
    this.itemFlags[index] = 0;
    this.itemFrames[index] = 0;
    this.lastSelected = this.selected;
  }

  /**
   * Indexes past the last label are ignored; scrollPage is not adjusted here.
   */
  public final void moveTo(short index) {
    if (index >= this.labels.length) {
      return;
    }

    this.setSelection(index, selected);
  }

  // -------------------------------------------------------------------------
  // layout
  // -------------------------------------------------------------------------
  private final void computeLayout() {
    // Cells are sized by the largest icon, so every item fits in one cell.
    this.cellWidth = this.game.maxIconWidth;
    this.itemHeight = this.game.maxIconHeight;

    // The usable width and height are each multiplied by a reciprocals entry and shifted down 16
    // bits to give columns and visibleRows.
    this.columns = (byte) ((this.game.screenWidth - this.rightMargin
        - this.leftMargin - this.padding)
        * GameEngine.reciprocals[this.cellWidth
            + this.padding] >> 16);

    this.visibleRows = (byte) ((this.game.screenHeight - this.arrowHeight
        - this.contentTop - this.padding)
        * GameEngine.reciprocals[this.itemHeight + this.padding] >> 16);

    // The width left after the columns is split into columns + 1 equal gaps, one before each
    // column and one after the last, which matches itemX in paint; gapY does the same for rows.
    this.gapX = (short) ((this.game.screenWidth - this.rightMargin - this.leftMargin - this.columns
        * this.cellWidth)
        * GameEngine.reciprocals[this.columns + 1] >> 16);
    this.gapY = (short) ((this.game.screenHeight - this.contentTop
        - this.arrowHeight - this.visibleRows
        * this.itemHeight)
        * GameEngine.reciprocals[this.visibleRows + 1] >> 16);

    // rowCount is the item count divided by columns, rounded up: 7 items in 3 columns give 7, 4, 1
    // and so 3 rows.
    this.rowCount = 0;
    byte remaining = (byte) this.enabled.length;
    while (remaining > 0) {
      remaining -= this.columns;
      this.rowCount++;
    }

  }

  // -------------------------------------------------------------------------
  // item loading
  // -------------------------------------------------------------------------
  private final void loadVisibleItems() {
    int totalItems = 0;
    int powersOfTen = 1;

    // item count is stored as decimal digits
    for (int w = this.game.menuTree[0][0].length() - 1; w >= 0; w--) {

      // Digits are read right to left with a growing power of ten: "12" gives 2 * 1 + 1 * 10 = 12.
      totalItems += (this.game.menuTree[0][0].charAt(w) - '0') * powersOfTen;
      powersOfTen *= 10;
    }

    boolean[] visible = new boolean[totalItems];
    byte count = 0;
    for (byte w = 0; w < visible.length; w++) {
      try {
        boolean ok = false;
        // Items are numbered from 1 in game calls and from 0 here. Item 1 also needs game.demoFlag.
        // An exception from the check leaves the item hidden.
        if (this.game.hasMenuContent(w + 1)
            && ((this.game).demoFlag || w + 1 != 1)) {
          visible[w] = true;
          count++;
        }
      } catch (Exception e) {
      }
    }

    // The second pass compacts the visible items: with four items where index 1 has no content,
    // itemIndices becomes 0, 2, 3 and enabled is all true.
    this.enabled = new boolean[count];
    this.itemIndices = new byte[count];
    byte index = 0;

    for (byte w = 0; w < visible.length; w++) {
      if (visible[w]) {
        this.enabled[index] = visible[w];
        this.itemIndices[index] = w;
        index++;
      }
    }
  }

  private final void loadLabels() {
    this.labels = new String[this.enabled.length];
    String[][] menuTree = this.game.menuTree;

    for (byte w = 0; w < this.enabled.length; w++) {
      // Rows of menuTree are offset by one, because row 0 holds the count.
      this.labels[w] = menuTree[this.itemIndices[w] + 1][1];
    }
  }

  // -------------------------------------------------------------------------
  // painting
  // -------------------------------------------------------------------------
  public final void paint(Graphics g) {
    short screenW = this.game.screenWidth;
    short screenH = this.game.screenHeight;

    // Navigation methods only change selected, so the old item is reset here before drawing.
    if (this.lastSelected != this.selected) {
      this
          .setSelection(this.selected,
              this.lastSelected);
    }

    this.game.fillBackground(0, g);

    g.setClip(0, 0, screenW, screenH);

    // A scrollbar is drawn only when the rows overflow. thumbY maps scrollOffset from the overflow
    // height onto the track, minus thumbHeight.
    if (this.rowCount > this.visibleRows) {
      short thumbY = this.scrollOffset;
      int overflow = (this.rowCount - this.visibleRows)
          * (this.itemHeight + this.gapY);
      // Example: padding 3 gives a 36-pixel thumb. With rowCount 5, visibleRows 3, itemHeight 30
      // and gapY 6, the overflow is 72. With screenH 220, arrowHeight 20 and contentTop 40, the
      // track is 124, so scrollOffset 36 puts the thumb at 36 * 124 / 72 = 62.
      int thumbHeight = 4 * this.padding * 3;
      thumbY = (short) (thumbY
          * (screenH - this.arrowHeight - this.contentTop - thumbHeight) / overflow);
      this.game
          .drawScrollbar(this.rowCount > this.visibleRows, (short) (screenW - this.game.borderWidth()),
              this.contentTop, (short) (screenH - this.contentTop
                  - this.arrowHeight), thumbY, g, thumbHeight);
    }

    // The title advances 4, 5 or 6 pixels a frame, depending on screen width, and is clamped at 0,
    // so it slides in from the right and then stays put.
    this.labelOffset += (screenW < 176 ? 4 : screenW < 240 ? 5 : 6);
    if (this.labelOffset > 0) {
      this.labelOffset = 0;
    }
    if (this.labelOffset > this.font.stringWidth(this.labels[this.selected])
        + (screenW >> 2) * 3) {
      this.labelOffset = 0;
    }

    // The title is drawn in a window the screen width less two paddings wide, with three quarters
    // of the screen width of trailing space, on the line just above the strip.
    this
        .paintWrapped(
            g,
            this.font,
            this.labels[this.selected],
            this.labelOffset,
            screenW - this.padding * 2,
            (screenW >> 2) * 3,
            padding,
            this.contentTop - this.game.progressStrip.getHeight() - this.font
                .height(), true);

    short imageId = this.game.spriteTable[this.game.spriteTable.length - 1][45];
    if (this.game.images[imageId] != null) {
      this.game
          .drawImage(g, this.game.images[imageId], 0, 0,
              1, true);
    }
    imageId = this.game.spriteTable[this.game.spriteTable.length - 1][46];
    if (this.game.images[imageId] != null) {
      this.game.drawImage(g, this.game.images[imageId], screenW, 0,
          3, true);
    }

    g.setClip(0, 0, screenW, screenH);
    // The strip is drawn twice, once below and once above the title line.
    g.drawImage(this.game.progressStrip, 0, this.contentTop
        - this.game.progressStrip.getHeight(), Graphics.TOP
        | Graphics.LEFT);

    g.drawImage(this.game.progressStrip, 0, this.contentTop - this.game.progressStrip.getHeight()
        * 2 - this.font.height() - 1, Graphics.TOP
        | Graphics.LEFT);

    String leftLabel, rightLabel;
    // rightLabel uses texts[1][1] when menuLevel is positive and texts[1][4] otherwise.
    boolean logged = this.game.menuLevel > 0;
    leftLabel = this.game.localize(this.game.texts[1][6]);
    rightLabel = this.game.localize(this.game.texts[1][1]);
    if (!logged)
      rightLabel = this.game.localize(this.game.texts[1][4]);
    int maxLabelW = Math.max(this.font.stringWidth(leftLabel), this.font
        .stringWidth(rightLabel));
    this.font.stringWidth("  ");

    // Each soft-key label is centred (labelsPadding - padding) / 2 pixels from its screen edge.
    int labelsPadding = this.game.images[16].getWidth()
        - this.game.images[16].getHeight() + this.padding * 2;
    // bottomH is image 16's height plus a quarter of the font spacing, and the labels are centred
    // on it vertically. The pressed images sit two slots later: 18 while selectPress is positive
    // and 19 while backPress is.
    int bottomH = this.game.images[16].getHeight();
    bottomH += this.font.spacing >> 2;

    // bottom left image
    this.game.drawImage(g, this.game.images[16
        + (this.game.selectPress > 0 ? 2 : 0)], 0, screenH,
        7, true);

    // bottom right image
    this.game.drawImage(g, this.game.images[17
        + (this.game.backPress > 0 ? 2 : 0)], screenW,
        screenH, 9, true);

    g.setClip(0, 0, screenW, screenH);

    this.font.drawString(g, leftLabel,
        (labelsPadding - this.padding >> 1)
            - (this.font.stringWidth(leftLabel) >> 1),
        screenH - (this.font.height() >> 1)
            - (bottomH >> 1),
        Graphics.TOP | Graphics.LEFT);

    this.font.drawString(g, rightLabel, screenW
        - (labelsPadding - this.padding >> 1)
        - (this.font.stringWidth(rightLabel) >> 1),
        screenH - (this.font.height() >> 1)
            - (bottomH >> 1), Graphics.TOP
            | Graphics.LEFT);

    // Scrolling eases toward scrollPage: it moves half the distance while that exceeds 2 pixels,
    // then 1 pixel at a time. Example: from 0 to a target of 36 the offset goes 18, 27, 31, 33,
    // 34, 35, 36.
    short targetOffset = (short) (this.scrollOffset
        - this.scrollPage * (this.itemHeight + this.gapY));
    int step = Math.abs(targetOffset) > 2
        ? Math.abs(targetOffset) >> 1
        : Math.abs(targetOffset) > 0 ? 1 : 0;
    this.scrollOffset -= step * (targetOffset < 0 ? -1 : 1);

    short clipY = this.contentTop;
    int clipH = screenH - this.contentTop - this.arrowHeight;
    // Clips to the grid area so scrolled rows do not draw over the header or the bottom bar.
    g.setClip(this.leftMargin, clipY, screenW - this.leftMargin
        - this.rightMargin, clipH);

    byte itemIdx = 0;
    // Items are visited row by row, so itemIdx equals row * columns + col.
    outer: for (byte row = 0; row < this.rowCount; row++) {
      for (byte col = 0; col < this.columns; col++) {
        // Only the selected item's frame moves; with the shared direction it runs 1, 2, 1, 0, 1
        // and so on, while every other item is held at frame 0.
        this.itemFrames[itemIdx]
            += this.direction;
        if (this.selected != itemIdx) {
          this.itemFrames[itemIdx] = 0;
        } else {
          if (this.itemFrames[itemIdx] < 0
              || this.itemFrames[itemIdx] > 2) {
            this.itemFrames[itemIdx] = 1;
          }
          if (this.itemFrames[itemIdx] >= 2)
            this.direction = -1;
          if (this.itemFrames[itemIdx] <= 0)
            this.direction = 1;
        }

        // each item image holds three frames side by side
        int imgW = this.game.images[this.itemIndices[itemIdx]]
            .getWidth()
            / 3;
        // Centres the one-frame icon in its cell.
        int centerX = this.cellWidth - imgW >> 1;
        int centerY = this.itemHeight
            - this.game.images[this.itemIndices[itemIdx]]
                .getHeight() >> 1;
        int itemX = this.leftMargin + this.gapX
            + col * (this.cellWidth + this.gapX);
        int itemY = this.contentTop + this.gapY
            + row * (this.itemHeight + this.gapY)
            - this.scrollOffset;

        if (this.selected == itemIdx) {
          if (this.game.images[20] != null) {
            int drawX = itemX + (this.cellWidth >> 1);
            int drawY = itemY + (this.itemHeight >> 1);
            // The cursor eases toward the selected cell's centre: when more than 4 pixels away it
            // covers three quarters of the gap, otherwise it jumps. Example: 40 pixels away it
            // moves 30, then 7 of the remaining 10, then the last 3.
            int moveStep = drawX - this.cursorX;
            int moveStepY = drawY - this.cursorY;
            if (this.cursorX == -1) {
              this.cursorX = (short) drawX;
              this.cursorY = (short) drawY;
              moveStep = 0;
              moveStepY = 0;
            }
            this.cursorX += (short) ((Math.abs(moveStep) > 4
                ? 3
                : 1) * moveStep / (Math.abs(moveStep) > 4 ? 4 : 1));
            this.cursorY += (short) ((Math.abs(moveStepY) > 4
                ? 3
                : 1) * moveStepY / (Math.abs(moveStepY) > 4 ? 4 : 1));
            // The cursor clip spans the full width but keeps the grid's vertical bounds.
            g.setClip(0, clipY, screenW, clipH);
            this.game.drawImage(g, this.game.images[20], this.cursorX,
                this.cursorY, 5, false);
          }
        }

        int clipX = itemX + centerX;
        int clipY2 = itemY + centerY;
        // The clip is one frame wide and the image is shifted left by imgW times the frame, so
        // only that frame shows. Example: imgW 20 and frame 2 start the image 40 pixels left of
        // clipX.
        g.setClip(clipX, clipY, imgW, clipH);
        g.drawImage(this.game.images[this.itemIndices[itemIdx]],
            clipX - imgW * this.itemFrames[itemIdx],
            clipY2, Graphics.LEFT | Graphics.TOP);

        itemIdx++;
        // A partial last row ends the walk at the last item.
        if (itemIdx >= this.enabled.length)
          break outer;
      }
      if (itemIdx >= this.enabled.length || row > this.rowCount)
        break;
    }

  }

  private void paintWrapped(
      Graphics g,
      BitmapFont font,
      String str,
      int startPos,
      int width,
      int height,
      int x,
      int y,
      boolean centerAlign) {

    String padding;
    String line1 = "";
    String line2 = "";
    boolean startFound = false;
    int lineWidth = 0;
    int charWidth = 0;
    int moveX = 0;
    int startIdx = 0;

    // Trailing spaces at least height pixels wide are appended to the text.
    if (centerAlign) {
      padding = "";
      while (font.stringWidth(padding) < height) {
        padding += " ";
      }
      str = str + padding;
    }

    // Widths are summed character by character. The first character whose right edge passes
    // startPos starts line2, and moveX is where that character begins relative to startPos;
    // collection stops once the width passes startPos + width. Example: startPos -50 starts at the
    // first character with moveX 50, so the text is drawn 50 pixels right of x.
    for (int i = 0; ; i++) {
      if (i >= str.length() - 1) {
        font.stringWidth(line1);
        font.stringWidth(str);
        break;
      }
      char c = str.charAt(i);
      charWidth = font.charWidth(c);
      lineWidth += charWidth;

      if (!startFound && lineWidth > startPos) {
        moveX = lineWidth - charWidth - startPos;
        startFound = true;
        startIdx = i;
      }

      if (startFound) {
        line2 += c;
      }

      if (lineWidth > startPos + width)
        break;

      line1 += c;
    }
    // this.padding is the field here; the local String padding shadows only the unqualified name.
    g.setClip(Math.max(x, this.padding),
        y, width, font.height() * 2);
    font.drawString(g, line2, x + moveX, y,
        Graphics.TOP | Graphics.LEFT);

  }

  // -------------------------------------------------------------------------
  // navigation
  // -------------------------------------------------------------------------
  public final void nextRow() {
    // Moves down one row. Past the last item, if the spot still lies inside the grid's last row,
    // the last item is chosen; otherwise selection wraps to the same column in the top row.
    // Example with 7 items in 3 columns: 5 goes to 8 and then back to 6, and 6 goes to 9 and wraps
    // to 0.
    this.selected += this.columns;

    if (this.selected >= this.enabled.length) {
      int maxIdx = this.rowCount * this.columns;

      if (this.selected < maxIdx) {
        while (this.selected >= this.enabled.length) {
          this.selected--;
        }
      } else {
        while (this.selected - this.columns >= 0) {
          this.selected -= this.columns;
        }
      }
    }
    this.clampScroll();
  }

  /**
   * The first item on its own, with game.demoFlag set and menuLevel not positive, calls
   * game.showInfo() and opens nothing. Otherwise the label and 1-based item number are pushed at
   * menuLevel + 1. gridPage keeps the page, and the constructor reads it back.
   */
  public final String openItem() {
    if ((this.game).demoFlag && this.game.menuLevel <= 0
        && this.itemIndices[this.selected] == 0) {
      this.game.showInfo();
      // Returns an empty string when nothing is opened.
      return "";
    }

    this.game.gridPage = scrollPage;
    this.game.keyHandled = true;

    // menuLevel is raised first, so the title and the 1-based item number go into the new level's
    // slot.
    this.game.menuLevel++;
    this.game.menuTitles[this.game.menuLevel] = this.labels[this.selected];
    this.game.menuPath[this.game.menuLevel] = (short) (this.itemIndices[this.selected] + 1);
    return "open_my_interface_select";
  }

  public final void previousItem() {
    this.selected--;

    if (this.selected < 0) {
      // Wraps from the first item to the last.
      this.selected = (byte) (this.enabled.length - 1);
    }
    this.clampScroll();
  }

  public final void nextItem() {
    this.selected++;

    if (this.selected >= this.enabled.length) {
      // Wraps from the last item to the first.
      this.selected = 0;
    }
    this.clampScroll();
  }

  public final void previousRow() {
    this.selected -= this.columns;

    // Moving up from the top row lands in the bottom row: in the same column when that cell holds
    // an item, else on the last item. Example with 7 items in 3 columns: 0 goes to 6, while 1 and
    // 2, whose bottom-row cells are empty, also end on 6.
    if (this.selected < 0) {
      while (this.selected + this.columns < this.enabled.length) {
        this.selected += this.columns;

      }
      if (this.selected + this.columns >= this.enabled.length) {
        if (this.selected + this.columns
            < this.rowCount * this.columns) {
          this.selected += this.columns;
          while (this.selected >= this.enabled.length) {
            this.selected--;
          }
        }
      }
    }
    this.clampScroll();
  }
}
