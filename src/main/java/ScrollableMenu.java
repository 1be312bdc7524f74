/*
 * Builds, lays out and draws a scrollable list screen on a Graphics canvas, and keeps the
 * animation state that each paint call advances. The constructor derives row geometry from fonts,
 * icons and screen size, then loads items through reload. loadItems fills items from the menu tree
 * (compact), a history list, a form or a text resource. layoutItems then expands tagged entries
 * into blocks whose extra rows are "<>" placeholders. Key handlers change selectedIndex,
 * scrollTop, textScrollX and the velocities that the next paint consumes. select and back return
 * either "" or "open_my_interface_select", and much shared state lives on the GameEngine passed
 * in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableMenu {
    /**
     * Gap in pixels between the icon column and the row text; the constructor ends with it at
     * padding + 2.
     */
    int margin;
    /**
     * Frame counter that cycles from 0 to padding and pushes the header arrows outward by that
     * many pixels, so they pulse.
     */
    int blinkTick;
    String title;
    /**
     * Frames the selected row has been shown with no key held; paint starts the horizontal text
     * auto scroll once it reaches 5.
     */
    short holdCounter;
    /**
     * Run length of vertical presses: positive for consecutive scrollDown calls, negative for
     * scrollUp, reset to zero when the direction flips.
     */
    byte flickCount;
    byte lastFlickCount;
    Image[] iconImages;
    /**
     * Number of list rows each inline icon occupies, indexed by its two-digit tag code;
     * iconOffsets holds the pixel offset that centres the icon in those rows.
     */
    short[] iconHeights;
    short[] iconOffsets;
    /**
     * Wrapped lines of each "<t" text block, indexed by tag code; textLineCounts and textOffsets
     * hold its row span and centring offset.
     */
    String[][] textLines;
    /**
     * Wrapped lines of each "<s" block, indexed by the sequential code layoutItems writes into the
     * tag, not by the digits the entry had on input.
     */
    String[][] subLines;
    short[] textLineCounts;
    short[] subLineCounts;
    short[] textOffsets;
    short[] subOffsets;
    /**
     * True until the first paint, which is the only frame allowed to push the selection past the
     * placeholder rows of a leading icon block.
     */
    boolean firstFrame;
    boolean detailOpen;
    BitmapFont normalFont;
    BitmapFont selectedFont;
    /**
     * Set when the history list has no numbers; select then does nothing.
     */
    boolean emptyList;
    /**
     * Set for the history list; select then neither opens a message nor returns through the form
     * branch.
     */
    boolean dynamicList;
    boolean persistent;
    private GameEngine screen;
    /**
     * Smallest vertical distance so far in this frame between a drawn text line and the centre of
     * the selected row; drawTextLines lowers it while searching for where to put the cursor.
     */
    int minCursorDistance;
    /**
     * Cursor sprite position found by drawTextLines in the current frame; both zero means no
     * cursor is drawn.
     */
    int cursorX;
    int cursorY;
    Image fileIcon;
    Image selectedIcon;
    Image normalIcon;
    Image headerIcon;
    /**
     * Vertical gap between rows; itemHeight + rowPadding is the row pitch used by all scroll
     * arithmetic.
     */
    short rowPadding;
    short footerHeight;
    /**
     * Bounce offset in pixels. paint relaxes it each frame, and half of it shifts the list and
     * shrinks the clip height.
     */
    short scrollVelocity;
    /**
     * Pixels left over in the list area after whole rows are fitted; slackBottom is the same for
     * the detail view's text lines.
     */
    short slackTop;
    short slackBottom;
    /**
     * Left and right inner margins of the list area; rightWidth also reserves room for the
     * scrollbar.
     */
    short leftWidth;
    short rightWidth;
    /**
     * Height of the title bar. paint temporarily adds subHeaderHeight and the bounce offset and
     * restores it from savedHeaderHeight before returning.
     */
    short headerHeight;
    short subHeaderHeight;
    short subHeaderMax;
    short savedHeaderHeight;
    int indentOffset;
    /**
     * Chooses folder icons and menu-tree items (true) or file icons and text content (false).
     */
    boolean compact;
    short padding;
    short itemHeight;
    /**
     * Rows that fit by a quick reciprocal division. visibleCount is the exact count, reduced until
     * the rows fit the padded area.
     */
    short visibleRows;
    /**
     * Row the view should start at; scrollPixel is the pixel offset actually drawn and paint eases
     * it towards scrollTop times the row pitch.
     */
    short scrollTop;
    short itemCount;
    short scrollPixel;
    /**
     * Rows of margin kept between the selection and the list edges: 2 at the top menu level, 0
     * deeper.
     */
    int visibleOffset;
    short visibleCount;
    private DataCodec codec;
    /**
     * Narrowest free width left beside any label after margins. At the top menu level paint uses
     * it as a horizontal shift of every row.
     */
    int maxTextWidth;
    /**
     * Height of the detail text area; select sets it just before openDetail, which needs it for
     * subMaxScroll.
     */
    int viewHeight = 0;
    short subVisibleRows;
    /**
     * Pixel scroll of the detail view, bounded by subMaxScroll and driven by subScrollVel, which
     * scrollUp and scrollDown set and paint decays.
     */
    int subScrollY;
    int subMaxScroll;
    int subScrollVel;
    /**
     * Style and alignment characters taken from the tag of the block shown in the detail view;
     * openDetail defaults them to '0' and '4'.
     */
    char detailType;
    char detailKind;
    short selectedIndex;
    String[] detailLines;
    String[] items;
    /**
     * In compact mode, the offset of each shown entry within its menu-tree block, which lets
     * select find the menu-tree row after filtering.
     */
    short[] itemIndices;
    /**
     * Number of narrow (comma) glyphs that fill textAreaWidth, used as the maximum characters
     * drawn for the selected row.
     */
    short maxCharsPerLine;
    /**
     * Number of widest glyphs that fill textAreaWidth. sliceWidth is the pixel width of
     * maxCharsPerLine widest glyphs, an upper bound used when skipping scrolled text in whole
     * slices.
     */
    short charsPerSlice;
    short sliceWidth;
    /**
     * Horizontal pixel scroll of the selected row's text. scrollAccel is its per-frame step,
     * accelLimit the speed at which left and right stop adding 3 and add 1 instead, and accelMax
     * the cap during auto scroll.
     */
    short textScrollX;
    short scrollAccel;
    short accelLimit;
    short accelMax;
    /**
     * Width available for row text between the icon column and the right margin.
     */
    short textAreaWidth;

    /**
     * Sets defaults, allocates the icon and text caches sized by the engine's counts, loads icons
     * and derives row, header and footer sizes. It then calls reload, which needs itemHeight,
     * rowPadding, padding and the side widths already set, and finally measures text and computes
     * maxTextWidth over the loaded items. startLoading, advanceLoading and finishLoading bracket
     * the work to drive the engine's loading screen.
     */
    public ScrollableMenu(boolean compact, String title, GameEngine screen) {
        detailOpen = false;
        subScrollVel = 0;
        padding = 3;
        scrollPixel = 0;
        scrollTop = 0;
        holdCounter = 0;
        accelLimit = 9;
        accelMax = 4;
        selectedIndex = 0;
        slackTop = 0;
        slackBottom = 0;
        subVisibleRows = 0;
        indentOffset = 0;
        firstFrame = true;
        visibleOffset = 0;
        maxTextWidth = 0;
        emptyList = false;
        dynamicList = false;
        flickCount = 0;
        lastFlickCount = 0;
        scrollVelocity = 0;
        margin = 0;
        blinkTick = 0;
        emptyList = false;
        dynamicList = false;
        firstFrame = true;
        this.screen = screen;
        // The codec is taken from the engine before anything else reads it.
        codec = this.screen.codec;
        this.screen.reservedFlag = false;
        // At the top menu level two rows of margin keep the selection away from the list edges.
        if (this.screen.menuLevel <= 0) {
            visibleOffset = 2;
        } else {
            visibleOffset = 0;
        }
        boolean startedLoading;
        // The flag result is kept for the end of the constructor, where it steps and finishes the
        // loading screen.
        if (startedLoading = this.screen.startLoading(3)) {
            this.screen.advanceLoading();
        }
        detailLines = null;
        detailOpen = false;
        // Any menu queued on the engine is dropped when a new list is built.
        this.screen.pendingMenu = null;
        // Both cache groups are indexed by the two-digit tag code. Codes at or above iconCount or
        // textCount become failed entries in layoutItems.
        iconImages = new Image[this.screen.iconCount];
        iconHeights = new short[this.screen.iconCount];
        iconOffsets = new short[this.screen.iconCount];
        textLines = new String[this.screen.textCount][];
        textLineCounts = new short[this.screen.textCount];
        textOffsets = new short[this.screen.textCount];
        this.screen.advanceLoading();
        for (int index = 0; index < iconImages.length; index++) {
            iconImages[index] = null;
            iconHeights[index] = 0;
            iconOffsets[index] = 0;
        }
        for (int index = 0; index < textLines.length; index++) {
            textLines[index] = null;
            textLineCounts[index] = 0;
            textOffsets[index] = 0;
        }
        this.screen.advanceLoading();
        this.title = title;
        this.compact = compact;
        normalFont = this.screen.font;
        selectedFont = this.screen.altFont;
        this.screen.advanceLoading();
        loadImages();
        // rowPadding takes padding while it still holds the initial 3. padding is replaced by
        // fontScale only afterwards, so the two can differ.
        rowPadding = padding;
        if (rowPadding == 0 && this.screen.screenWidth >= 176) {
            rowPadding = padding;
        }
        if (rowPadding == 0) {
            rowPadding = padding;
        }
        // Row height is the tallest of the font, the file icon and a sprite table entry, so icons
        // never overlap between rows.
        int rowHeight = Math.max(normalFont.height(), fileIcon.getHeight());
        itemHeight = (short) Math.max(rowHeight, this.screen.spriteTable[3][8]);
        // From here on padding is the engine's font scale, which all later margins and clips use.
        padding = this.screen.fontScale();
        indentOffset = padding * 2;
        indentOffset = 0;
        margin = this.screen.spriteTable[3][8] >> 1;
        margin = padding + 2;
        subHeaderHeight = 0;
        // The title bar holds one line of text or an icon, whichever is taller, plus the progress
        // strip drawn under it.
        headerHeight = (short) Math.max(normalFont.height() + this.screen.progressStrip.getHeight(),
                fileIcon.getHeight() + this.screen.progressStrip.getHeight());
        // The top menu level has no visible title bar, so only one pixel is reserved.
        if (this.screen.menuLevel <= 0) {
            headerHeight = 1;
        }
        // The sub header is as tall as the taller of the two corner images taken from the last
        // sprite table row; missing images add nothing.
        short leftCorner = this.screen.spriteTable[this.screen.spriteTable.length - 1][45];
        if (this.screen.images[leftCorner] != null) {
            subHeaderHeight += this.screen.images[leftCorner].getHeight();
        }
        short rightCorner = this.screen.spriteTable[this.screen.spriteTable.length - 1][46];
        if (this.screen.images[rightCorner] != null) {
            subHeaderHeight = (short) Math.max(subHeaderHeight, this.screen.images[rightCorner].getHeight());
        }
        subHeaderMax = subHeaderHeight;
        // value * reciprocal[n] >> 16 approximates value / n
        visibleRows = (short) ((this.screen.screenHeight - footerHeight - headerHeight
                - (!this.screen.showListHeader && this.screen.menuLevel > 0 ? 0 : subHeaderHeight))
                * GameEngine.reciprocals[itemHeight + rowPadding] >> 16);
        footerHeight = 0;
        // The footer is as tall as the taller of the two soft key images.
        footerHeight = (short) Math.max(this.screen.images[16].getHeight(), this.screen.images[17].getHeight());
        // With showListHeader the sub header starts at 0, and paint grows it towards subHeaderMax
        // frame by frame.
        if (this.screen.showListHeader) {
            subHeaderHeight = 0;
        }
        this.screen.advanceLoading();
        // the wider of the two glyphs is used to measure text slices
        String widestChar = "\u0429";
        if (normalFont.stringWidth("\u0429") < normalFont.stringWidth("W")) {
            widestChar = "W";
        }
        // leftWidth is one pixel wider than padding. rightWidth leaves room for the border (at
        // least padding) plus two more padding widths, and the second assignment replaces the
        // first.
        leftWidth = (short) (padding + 1);
        int rightBase = Math.max(this.screen.borderWidth() + 1, padding) + padding;
        rightWidth = (short) rightBase;
        rightWidth = (short) (Math.max(this.screen.borderWidth() + 1, padding) + padding * 2);
        this.screen.advanceLoading();
        reload();
        scrollAccel = 0;
        // Text width after side margins, three paddings, the icon and the icon-to-text margin.
        textAreaWidth = (short) (this.screen.screenWidth - leftWidth - rightWidth - padding * 3 - fileIcon.getWidth() - margin);
        String testString = "";
        maxCharsPerLine = 0;
        // Grows a string of commas until it reaches the text width. For example, with 2 px commas
        // and a 100 px area the loop stops at 50 characters, which becomes maxCharsPerLine.
        while (normalFont.stringWidth(testString) < textAreaWidth) {
            testString = testString + ",";
        }
        maxCharsPerLine = (short) testString.length();
        testString = "";
        charsPerSlice = 0;
        // Same measurement with the widest glyph gives how many wide characters fill the area,
        // used as the slice length when skipping scrolled text.
        while (normalFont.stringWidth(testString) < textAreaWidth) {
            testString = testString + widestChar;
        }
        charsPerSlice = (short) testString.length();
        testString = "";
        // sliceWidth is maxCharsPerLine wide glyphs measured together, so it is at least as wide
        // as any slice of that length.
        for (short k = 0; k < maxCharsPerLine; k++) {
            testString = testString + widestChar;
        }
        sliceWidth = (short) normalFont.stringWidth(testString);
        this.screen.advanceLoading();
        int visRows = visibleRows;
        // The exact row count: start from visibleRows and drop rows until whole rows fit the area
        // left after header, footer, paddings and, when shown, the sub header. With a 19 px pitch,
        // 6 rows (114 px) and 110 px available, one row is dropped and slackTop is 110 - 95 = 15.
        int availableHeight = this.screen.screenHeight - headerHeight - footerHeight - padding * 2
                - (!this.screen.showListHeader && this.screen.menuLevel > 0 ? 0 : subHeaderMax);
        int visibleHeight;
        for (visibleHeight = (itemHeight + rowPadding) * visRows; availableHeight < visibleHeight;
                visibleHeight = (itemHeight + rowPadding) * visRows) {
            visRows--;
        }
        slackTop = (short) (availableHeight - visibleHeight);
        visibleCount = (short) visRows;
        // The detail view uses bare font lines with no row padding, so its count and slack are
        // worked out the same way with normalFont.height() as the pitch.
        int subRows = (this.screen.screenHeight - footerHeight - headerHeight)
                * GameEngine.reciprocals[normalFont.height()] >> 16;
        int subAvailableHeight = this.screen.screenHeight - headerHeight - footerHeight - padding * 2
                - (!this.screen.showListHeader && this.screen.menuLevel > 0 ? 0 : subHeaderMax);
        int subHeight;
        for (subHeight = normalFont.height() * subRows; subAvailableHeight < subHeight;
                subHeight = normalFont.height() * subRows) {
            subRows--;
        }
        slackBottom = (short) (subAvailableHeight - subHeight);
        subVisibleRows = (short) subRows;
        // The loading screen is closed only if this constructor opened it.
        if (startedLoading) {
            this.screen.stepLoading(true);
            this.screen.finishLoading();
        }
        computeMaxTextWidth();
        // The engine's icon spacing is set to twice the file icon width.
        this.screen.iconSpacing = (short) (fileIcon.getWidth() * 2);
    }

    /**
     * Finds the smallest width left beside any label once the icon and margins are taken off.
     * Codes are mapped to their displayed texts first. The result shrinks by twice the margin on
     * screens narrower than 176 px and four times otherwise, and never drops below 0. With 120 px
     * available, an 80 px widest label and margin 5 on a narrow screen, the result is 40 - 10 =
     * 30. With no items it stays at 1000 minus the margins.
     */
    private void computeMaxTextWidth() {
        maxTextWidth = 1000;
        int available = screen.screenWidth - leftWidth - rightWidth - fileIcon.getWidth() - padding * 3;
        for (int index = 0; index < items.length; index++) {
            String text;
            // Some entries hold a short code in place of text and are measured as the label they
            // display. "31" shows a different label depending on iconsEnabled.
            if ((text = items[index]) != null && text.equals("31")) {
                if (screen.iconsEnabled) {
                    text = screen.texts[7][1];
                } else {
                    text = screen.texts[7][0];
                }
            }
            if (text != null && text.equals("32")) {
                text = screen.texts[4][0];
            }
            if (text != null && text.equals("33")) {
                text = screen.texts[4][1];
            }
            if (text != null && text.equals("34")) {
                text = screen.texts[4][2];
            }
            // Each entry's free width is compared, so the widest label decides the minimum.
            int width = available - normalFont.stringWidth(text);
            if (maxTextWidth > width) {
                maxTextWidth = width;
            }
        }
        maxTextWidth -= margin * 2 * (screen.screenWidth < 176 ? 1 : 2);
        if (maxTextWidth < 0) {
            maxTextWidth = 0;
        }
    }

    /**
     * Scrolls so the selected row sits on the last visible row, or at the top when it is near the
     * start. With selectedIndex 10 and visibleCount 6, the top row becomes 5 and scrollPixel
     * becomes 5 row pitches. Lists shorter than visibleCount are left unchanged.
     */
    public final void scrollToSelection() {
        if (items.length < visibleCount) {
            return;
        }
        int top;
        if ((top = selectedIndex - visibleCount + 1) < 0) {
            top = 0;
        }
        scrollPixel = (short) (top * (itemHeight + rowPadding));
        scrollTop = (short) top;
    }

    /**
     * Loads the title icon and the three row icons: file images when not compact, folder images
     * when compact. If a load throws, the remaining loads in that block are skipped and their
     * fields keep their earlier values.
     */
    private final void loadImages() {
        if (!compact) {
            try {
                try {
                    headerIcon = Storage.loadImage("/itel.png");
                    fileIcon = Storage.loadImage("/file.png");
                    normalIcon = Storage.loadImage("/file1.png");
                    selectedIcon = Storage.loadImage("/file2.png");
                } catch (OutOfMemoryError e) {
                }
            } catch (Exception e) {
            }
        }
        if (compact) {
            try {
                headerIcon = Storage.loadImage("/itel.png");
                fileIcon = Storage.loadImage("/fold.png");
                normalIcon = Storage.loadImage("/fold1.png");
                selectedIcon = Storage.loadImage("/fold2.png");
            } catch (OutOfMemoryError e) {
                return;
            } catch (Exception e) {
            }
        }
    }

    // expands tagged entries (<t..>, <s..>, <i..>) into wrapped blocks followed by "<>" placeholder rows
    private final void layoutItems() {
        // The sub arrays start one slot per item; subCount counts how many "<s" blocks are really
        // filled, and the arrays are trimmed at the end.
        subLines = new String[items.length][];
        subLineCounts = new short[items.length];
        subOffsets = new short[items.length];
        int lineCount = 0;
        int errorCount = 0;
        int subCount = 0;
        for (int index = 0; index < items.length; index++) {
            // Null entries become a single space so the charAt and length checks below never see
            // null.
            if (items[index] == null) {
                items[index] = new String();
                items[index] = " ";
            }
            // Tags are seven characters: '<', kind (t, s or i), style digit, alignment digit, two
            // code digits, '>'. For "<t2503>" the kind is t, style 2, alignment 5 and code 3.
            if (items[index].length() >= 7 && items[index].charAt(0) == '<' && items[index].charAt(6) == '>') {
                // The code is the two characters at positions 4 and 5 read as decimal digits, so
                // "07" gives 7.
                int lineCode = (items[index].charAt(4) - 48) * 10 + (items[index].charAt(5) - 48);
                if (items[index].charAt(1) == 't') {
                    // A text block is read from the resource named by its code, "/t07.png" for
                    // code 7. The code must be below textCount and the resource non-empty,
                    // otherwise the entry is blanked and counted as an error.
                    if (lineCode < textLines.length && Storage.resources.resourceSize("/t"
                            + (lineCode < 10 ? "0" + lineCode : "" + lineCode) + ".png") > 0) {
                        try {
                            try {
                                String line = Storage.resources.readText("/t"
                                        + (lineCode < 10 ? "0" + lineCode : "" + lineCode) + ".png");
                                // Styles 2 and 3 are set in selectedFont; every other style uses
                                // normalFont.
                                BitmapFont font = items[index].charAt(2) != '2' && items[index].charAt(2) != '3'
                                        ? normalFont : selectedFont;
                                // Lines are wrapped to the width between both side margins, both
                                // paddings and both text margins.
                                textLines[lineCode] = Storage.resources.wrapText(line, font,
                                        screen.screenWidth - padding * 2 - leftWidth - rightWidth - margin * 2, true);
                                // Up to the first three wrapped lines are appended after the
                                // seven-character tag; later code reads only the tag prefix of the
                                // item.
                                for (int jndex = 0; jndex < textLines[lineCode].length && jndex < 3; jndex++) {
                                    items[index] = items[index] + textLines[lineCode][jndex];
                                }
                                // Alignment 5 (centred) trims the wrapped lines so the centring in
                                // drawTextLines is not thrown off by edge spaces.
                                if (items[index].charAt(3) == '5') {
                                    textLines[lineCode] = GameEngine.trimAll(textLines[lineCode]);
                                }
                                // Row span of the block: a quick estimate by reciprocal, then
                                // raised until the rows are strictly taller than the text. Four 12
                                // px lines are 48 px; with a 19 px pitch the estimate 2 (38 px) is
                                // raised to 3 (57 px), and the offset is (57 - 48) >> 1 = 4 px.
                                // lineCount then gains the 2 extra rows.
                                textLineCounts[lineCode] = (short) (textLines[lineCode].length * normalFont.height()
                                        * GameEngine.reciprocals[itemHeight + rowPadding] >> 16);
                                while (textLineCounts[lineCode] * (itemHeight + rowPadding) <= textLines[lineCode].length
                                        * normalFont.height()) {
                                    textLineCounts[lineCode]++;
                                }
                                textOffsets[lineCode] = (short) (textLineCounts[lineCode] * (itemHeight + rowPadding)
                                        - textLines[lineCode].length * normalFont.height() >> 1);
                                lineCount += textLineCounts[lineCode] - 1;
                            } catch (OutOfMemoryError o) {
                                items[index] = "";
                                errorCount++;
                            }
                        } catch (Exception o) {
                            items[index] = "";
                            errorCount++;
                        }
                    } else {
                        items[index] = "";
                        errorCount++;
                    }
                } else if (items[index].charAt(1) == 's') {
                    // An "<s" entry carries its text after the tag; a bare tag with nothing after
                    // it is blanked.
                    if (items[index].length() > 7) {
                        try {
                            try {
                                String line = items[index].substring(7, items[index].length());
                                BitmapFont font = items[index].charAt(2) != '2' && items[index].charAt(2) != '3'
                                        ? normalFont : selectedFont;
                                subLines[subCount] = Storage.resources.wrapText(line, font,
                                        screen.screenWidth - padding * 2 - leftWidth - rightWidth - margin * 2, true);
                                // The tag is rewritten with subCount as its code, so the third
                                // "<s" entry becomes "<s" + style + alignment + "02>" and its code
                                // indexes subLines.
                                items[index] = "<s" + items[index].charAt(2) + items[index].charAt(3)
                                        + (subCount < 10 ? "0" + subCount : "" + subCount) + ">";
                                for (int jndex = 0; jndex < subLines[subCount].length && jndex < 3; jndex++) {
                                    items[index] = items[index] + (jndex != 0 ? " " : "") + subLines[subCount][jndex];
                                }
                                // Centred "<s" blocks are trimmed the same way as centred "<t"
                                // blocks.
                                if (items[index].charAt(3) == '5') {
                                    subLines[subCount] = GameEngine.trimAll(subLines[subCount]);
                                }
                                subLineCounts[subCount] = (short) (subLines[subCount].length * normalFont.height()
                                        * GameEngine.reciprocals[itemHeight + rowPadding] >> 16);
                                while (subLineCounts[subCount] * (itemHeight + rowPadding) <= subLines[subCount].length
                                        * normalFont.height()) {
                                    subLineCounts[subCount]++;
                                }
                                subOffsets[subCount] = (short) (subLineCounts[subCount] * (itemHeight + rowPadding)
                                        - subLines[subCount].length * normalFont.height() >> 1);
                                lineCount += subLineCounts[subCount] - 1;
                                // subCount advances only on success, so failed entries leave no
                                // gap in subLines.
                                subCount++;
                            } catch (OutOfMemoryError o) {
                                items[index] = "";
                                errorCount++;
                            }
                        } catch (Exception o) {
                            items[index] = "";
                            errorCount++;
                        }
                    } else {
                        items[index] = "";
                        errorCount++;
                    }
                } else if (items[index].charAt(1) == 'i') {
                    // An icon block needs iconsEnabled, a code below iconCount and a non-empty
                    // "/iNN.png" resource.
                    String image = lineCode < 10 ? "0" + lineCode : "" + lineCode;
                    if (screen.iconsEnabled && lineCode < iconImages.length
                            && Storage.resources.resourceSize("/i" + image + ".png") > 0) {
                        try {
                            try {
                                image = lineCode < 10 ? "0" + lineCode : "" + lineCode;
                                // Loaded icons stay cached across loadItems calls until a reset
                                // clears the cache.
                                if (iconImages[lineCode] == null) {
                                    iconImages[lineCode] = Storage.loadImage("/i" + image + ".png");
                                }
                                // The icon's row span is found like a text block's, using the
                                // image height. A 40 px icon with a 19 px pitch spans 3 rows (57
                                // px) and is centred 8 px down.
                                iconHeights[lineCode] = (short) (iconImages[lineCode].getHeight()
                                        * GameEngine.reciprocals[itemHeight + rowPadding] >> 16);
                                while (iconHeights[lineCode] * (itemHeight + rowPadding) <= iconImages[lineCode].getHeight()) {
                                    iconHeights[lineCode]++;
                                }
                                iconOffsets[lineCode] = (short) (iconHeights[lineCode] * (itemHeight + rowPadding)
                                        - iconImages[lineCode].getHeight() >> 1);
                                lineCount += iconHeights[lineCode] - 1;
                            } catch (OutOfMemoryError o) {
                                items[index] = "";
                                errorCount++;
                            }
                        } catch (Exception o) {
                            items[index] = "";
                            errorCount++;
                        }
                    } else {
                        items[index] = "";
                        errorCount++;
                    }
                }
            }
        }
        screen.advanceLoading();
        // Final size is the original entries, plus the extra rows of every block, minus the
        // blanked entries dropped below.
        String[] arrayTemp = new String[items.length + lineCount - errorCount];
        int shift = 0;
        // shift is the running offset between old and new positions. It grows by one per
        // placeholder written and drops by one per blank entry, so later rows move down or up to
        // match.
        for (int oldIndex = 0; oldIndex < items.length; oldIndex++) {
            // Second pass: each surviving block writes its tag row followed by one "<>"
            // placeholder for each row after the first.
            if (items[oldIndex].length() >= 7 && items[oldIndex].charAt(0) == '<' && items[oldIndex].charAt(6) == '>') {
                int lineCode = (items[oldIndex].charAt(4) - 48) * 10 + (items[oldIndex].charAt(5) - 48);
                if (items[oldIndex].charAt(1) == 't') {
                    String image = lineCode < 10 ? "0" + lineCode : "" + lineCode;
                    // Text blocks whose row count stayed 0 fall through and are copied as ordinary
                    // rows.
                    if (lineCode < textLines.length && textLineCounts[lineCode] > 0) {
                        arrayTemp[oldIndex + shift] = items[oldIndex];
                        for (int jndex = 1; jndex < textLineCounts[lineCode]; jndex++) {
                            shift++;
                            arrayTemp[oldIndex + shift] = "<>";
                        }
                        continue;
                    }
                } else if (items[oldIndex].charAt(1) == 's') {
                    if (items[oldIndex].length() >= 7) {
                        arrayTemp[oldIndex + shift] = items[oldIndex];
                        // For "<s" the code read here is the rewritten sequential one, so it
                        // matches subLineCounts.
                        for (int jndex = 1; jndex < subLineCounts[lineCode]; jndex++) {
                            shift++;
                            arrayTemp[oldIndex + shift] = "<>";
                        }
                        continue;
                    }
                } else if (items[oldIndex].charAt(1) == 'i') {
                    String image = lineCode < 10 ? "0" + lineCode : "" + lineCode;
                    if (lineCode < iconImages.length && iconHeights[lineCode] > 0) {
                        arrayTemp[oldIndex + shift] = items[oldIndex];
                        for (int jndex = 1; jndex < iconHeights[lineCode]; jndex++) {
                            shift++;
                            arrayTemp[oldIndex + shift] = "<>";
                        }
                        continue;
                    }
                }
            }
            // Blank entries are dropped. For [A, three-row tag, "", B], A lands at 0, the tag at
            // 1, placeholders at 2 and 3, and B at 3 + 2 - 1 = 4 in an array of 4 + 2 - 1 = 5.
            if (items[oldIndex].equals("")) {
                shift--;
            } else {
                arrayTemp[oldIndex + shift] = items[oldIndex];
            }
        }
        screen.advanceLoading();
        items = null;
        items = arrayTemp;
        // subLines is trimmed to the filled blocks. The count and offset arrays keep their full
        // length, because countTemp and offsetTemp are simply pointed at them.
        String[][] lineTemp = new String[subCount][];
        short[] countTemp = new short[subCount];
        short[] offsetTemp = new short[subCount];
        for (int oldIndex = 0; oldIndex < subCount; oldIndex++) {
            countTemp = subLineCounts;
            offsetTemp = subOffsets;
            if (subLines[oldIndex] != null) {
                lineTemp[oldIndex] = new String[subLines[oldIndex].length];
                for (int jndex = 0; jndex < subLines[oldIndex].length; jndex++) {
                    lineTemp[oldIndex][jndex] = subLines[oldIndex][jndex];
                }
            }
        }
        subLineCounts = null;
        subOffsets = null;
        subLineCounts = countTemp;
        subOffsets = offsetTemp;
        subLines = null;
        subLines = lineTemp;
        // In form mode the engine's selection is a logical index that skips placeholders, so it is
        // turned back into a row index.
        if (screen.formMode > 0) {
            selectedIndex = toItemIndex(screen.formSelection);
        }
        // Clamps the selection into the new list; an empty list gives -1 and then 0.
        if (selectedIndex >= items.length) {
            selectedIndex = (short) (items.length - 1);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Form mode 6 scrolls so the restored selection is visible at once.
        if (screen.formMode == 6) {
            scrollToSelection();
        }
    }

    /**
     * Fills items for the current menu path and lays them out; reset also empties the icon and
     * text caches so the resources are read again.
     */
    public final void loadItems(boolean reset) {
        emptyList = false;
        dynamicList = false;
        if (reset) {
            for (int index = 0; index < iconImages.length; index++) {
                iconImages[index] = null;
                iconHeights[index] = 0;
                iconOffsets[index] = 0;
            }
        }
        if (reset) {
            for (int index = 0; index < textLines.length; index++) {
                textLines[index] = null;
                textLineCounts[index] = 0;
                textOffsets[index] = 0;
            }
        }
        screen.advanceLoading();
        if (compact) {
            // The menu-tree row at this level holds in its third column a 1-based row number; with
            // fewer than three columns it is 1. The digits are parsed by hand, so "12" gives 12.
            short positionHost = screen.menuPath[screen.menuLevel];
            int target = 0;
            int factor = 1;
            if (screen.menuTree[positionHost].length >= 3) {
                for (int p = screen.menuTree[positionHost][2].length() - 1; p >= 0; p--) {
                    target += (screen.menuTree[positionHost][2].charAt(p) - 48) * factor;
                    factor *= 10;
                }
            } else {
                target = 1;
            }
            // Row target - 1 holds the entry count in its first column and the entries follow it.
            // With target 12 and count "4", rows 12 to 15 are scanned.
            int pos = target - 1;
            // The next path slot is set to target here, and select later adds the chosen entry's
            // offset to reach its menu-tree row.
            screen.menuPath[screen.menuLevel + 1] = (short) target;
            int entryCount = 0;
            int digit = 1;
            for (int p = screen.menuTree[pos][0].length() - 1; p >= 0; p--) {
                entryCount += (screen.menuTree[pos][0].charAt(p) - 48) * digit;
                digit *= 10;
            }
            int found = 0;
            String[] entries = new String[entryCount];
            screen.advanceLoading();
            for (int x = pos + 1; x < pos + entryCount + 1; x++) {
                // Entries are kept when the engine reports content for them. At level 0 the
                // block's second row needs demoFlag. Code "32" needs extraOption and code "31"
                // needs more than one icon; filtered slots stay null.
                if (screen.hasMenuContent(x) && (screen.demoFlag || screen.menuLevel != 0 || x != 1)
                        && (screen.extraOption || screen.menuTree[x][1].length() != 2
                                || !screen.menuTree[x][1].equals("32"))
                        && (screen.iconCount > 1 || screen.menuTree[x][1].length() != 2
                                || !screen.menuTree[x][1].equals("31"))) {
                    entries[x - (pos + 1)] = screen.menuTree[x][1];
                    found++;
                }
            }
            screen.advanceLoading();
            items = new String[found];
            itemIndices = new short[found];
            int count = 0;
            subLines = new String[items.length][];
            for (short i = 0; i < entries.length; i++) {
                // Only null slots from the filter above are skipped; the != "" check compares
                // references.
                if (entries[i] != null && entries[i] != "") {
                    items[count] = entries[i];
                    // itemIndices keeps each visible entry's offset within the block, so select
                    // can find its menuTree row after filtered entries are gone.
                    itemIndices[count] = i;
                    count++;
                }
            }
        } else {
            // Outside compact mode the first column of the current menu-tree row names the
            // content: "51" is the history list, a nonzero formMode builds a form, and anything
            // else names a text resource split into lines.
            String p = screen.menuTree[screen.menuPath[screen.menuLevel]][0];
            boolean skipLines = true;
            if (p.equals("51")) {
                screen.advanceLoading();
                items = screen.buildHistoryList();
                if (screen.historyNumbers == null || screen.historyNumbers.length <= 0) {
                    emptyList = true;
                }
                dynamicList = true;
                screen.advanceLoading();
                skipLines = false;
            } else if (screen.formMode != 0) {
                items = screen.buildForm(screen.formMode);
                title = screen.menuTitle;
                screen.advanceLoading();
                skipLines = false;
            } else {
                String text = Storage.resources.readText(p + ".png");
                screen.advanceLoading();
                items = splitToLines(text);
            }
            // Codes "45", "46" and "47" are exempt from the preview shortening.
            if (p.length() == 2 && p.charAt(0) == '4' && (p.charAt(1) == '5' || p.charAt(1) == '6' || p.charAt(1) == '7')) {
                skipLines = false;
            }
            // preview mode: only the first entries stay readable, the rest are shortened
            if (screen.demoMode && skipLines) {
                // First preview pass: the leading tag rows are skipped, then up to stopIndex more
                // rows (3, or half the list when that is smaller) stay whole. Later plain rows are
                // cut to min(18, half their length) and get a note from the texts table. With 10
                // items and 2 leading tags, rows from index 5 on are cut.
                int tagCount = 0;
                int stopIndex = 3;
                if (items.length >> 1 < 3) {
                    stopIndex = items.length >> 1;
                }
                for (int index = 0; index < items.length && items[index].charAt(0) == '<'; index++) {
                    tagCount++;
                }
                if (items.length > stopIndex + tagCount) {
                    for (int index = stopIndex + tagCount; index < items.length; index++) {
                        if (items[index].charAt(0) != '<') {
                            items[index] = DataCodec.truncate(items[index], Math.min(18, items[index].length() >> 1))
                                    + "... " + '\r' + '\r' + screen.texts[8][0];
                        }
                    }
                }
            }
            // Second preview pass: the text lengths of tag rows beyond their seven-character
            // prefix are summed. The row that reaches reservedLimit is cut and every later row is
            // blanked. With a limit of 100, a total of 80 and a next tag row of 37 characters,
            // that row is cut to max(18, 100 - 80 + 7) = 27 characters.
            if (screen.demoMode && skipLines) {
                boolean flag = false;
                int totalLength = 0;
                int emptyLines = 0;
                for (int index = 0; index < items.length; index++) {
                    if (flag) {
                        items[index] = "";
                        emptyLines++;
                    } else if (items[index].charAt(0) == '<' && items[index].charAt(1) != '>') {
                        if (totalLength + items[index].length() - 7 >= screen.reservedLimit) {
                            items[index] = DataCodec.truncate(items[index],
                                    Math.max(18, -totalLength + 7 + screen.reservedLimit))
                                    + "... " + '\r' + '\r' + screen.texts[8][1];
                            flag = true;
                        } else {
                            totalLength += items[index].length() - 7;
                        }
                    }
                }
                if (emptyLines > 0) {
                    // Blanked rows are removed here so layoutItems receives only real entries.
                    String[] newItems = new String[items.length - emptyLines];
                    int emptyCount = 0;
                    for (int index = 0; index < items.length; index++) {
                        if (items[index].equals("")) {
                            emptyCount++;
                        } else {
                            newItems[index - emptyCount] = items[index];
                            items[index] = null;
                        }
                    }
                    items = null;
                    items = newItems;
                }
            }
        }
        screen.advanceLoading();
        layoutItems();
        screen.advanceLoading();
        // itemCount is the laid-out length, including placeholder rows.
        itemCount = (short) items.length;
    }

    /**
     * Full reload that also empties the icon and text caches.
     */
    private void reload() {
        loadItems(true);
    }

    public final void paint(Graphics g) {
        // Arrow positions start off-screen at -20 and are drawn only when the header set all three
        // to positive values.
        int arrowLeft = -20;
        int arrowRight = -20;
        int arrowY = -20;
        int overscroll = 0;
        int bounceOffset = 0;
        short width = screen.screenWidth;
        short height;
        // Height left for rows between header, sub header, footer and both paddings.
        int contentHeight = (height = screen.screenHeight) - headerHeight - footerHeight - subHeaderHeight - padding * 2;
        savedHeaderHeight = headerHeight;
        cursorX = 0;
        cursorY = 0;
        // The cursor search starts each frame with a limit of two row pitches and no cursor.
        minCursorDistance = (rowPadding + itemHeight) * 2;
        // When the list opens on a block, the selection moves into its first placeholder row. On
        // the first frame, for an icon block, it keeps moving through placeholders until it
        // reaches a real row or the limit of visibleCount - 2 - visibleOffset.
        if (selectedIndex == 0 && items.length > 1 && items != null && items[0].length() > 0 && items[0].charAt(0) == '<'
                && items[1] == "<>") {
            selectedIndex++;
            if (firstFrame) {
                int tagRow;
                for (tagRow = selectedIndex; tagRow > 0 && items[tagRow] == "<>"; tagRow--) {
                }
                if (items[tagRow].charAt(1) == 'i') {
                    int limit;
                    if ((limit = visibleCount - 2 - visibleOffset) > items.length) {
                        limit = items.length;
                    }
                    while (items[selectedIndex] == "<>" && selectedIndex < limit) {
                        selectedIndex++;
                    }
                }
            }
        }
        firstFrame = false;
        // A selection on a trailing placeholder after another placeholder steps back one row.
        if (items != null && selectedIndex == items.length - 1 && items[items.length - 1] == "<>"
                && items[items.length - 2] == "<>") {
            selectedIndex--;
        }
        // scrollTop drops until the selection is below the top row (or scrollTop is 0), and rises
        // by at most one row per frame when the selection reaches the last visible row.
        while (selectedIndex <= scrollTop && scrollTop > 0) {
            scrollTop--;
        }
        if (selectedIndex >= scrollTop + visibleCount - 1 && scrollTop < items.length - visibleCount) {
            scrollTop++;
        }
        screen.fillBackground(0, g);
        g.setClip(0, 0, width, height);
        // In the detail view the same scrollbar and bounce code works on detail lines: font height
        // as pitch, no padding, subScrollY as offset and slackBottom as slack.
        short slack = slackTop;
        short rows = visibleCount;
        int count = itemCount;
        int scroll = scrollPixel;
        int rowHeight = itemHeight;
        short pad = rowPadding;
        if (detailOpen) {
            slack = slackBottom;
            rows = subVisibleRows;
            count = detailLines.length;
            scroll = subScrollY;
            rowHeight = normalFont.height();
            pad = 0;
        }
        // spareWidth starts at the border width and is zeroed when a scrollbar is drawn, so
        // nonzero means the content fits without one.
        short spareWidth = screen.borderWidth();
        if (count > rows) {
            int extraRow;
            if (!screen.showListHeader) {
                extraRow = 1;
            } else {
                extraRow = 0;
            }
            int overflow;
            // overflow is the content height that does not fit, with one extra row when
            // showListHeader is off. The thumb scales the scroll offset into the track: scroll 50, overflow 200
            // and track 160 put the thumb at 40. When everything fits, scrollPixel returns to 0.
            if ((overflow = (count + extraRow) * (rowHeight + pad) + (detailOpen ? 0 : slack) - contentHeight) != 0) {
                // The thumb space is 12 padding widths and is taken off the track height.
                int thumbSpace = 4 * padding * 3;
                int trackHeight = height - footerHeight - headerHeight - thumbSpace - subHeaderHeight;
                short thumbPos = (short) (scroll * trackHeight / overflow);
                short barX = (short) (width - screen.borderWidth());
                int barTop = headerHeight + subHeaderHeight;
                int barHeight = height - headerHeight - footerHeight - subHeaderHeight;
                screen.drawScrollbar(count > rows, barX, (short) barTop, (short) barHeight, thumbPos, g,
                        thumbSpace);
                spareWidth = 0;
            } else {
                scrollPixel = 0;
            }
        } else {
            scrollPixel = 0;
        }
        // spring back the bounce offset
        if (spareWidth != 0 || scrollVelocity != 0) {
            if (spareWidth == 0) {
                scrollVelocity += Math.abs(scrollVelocity >> 1) * (scrollVelocity < 0 ? 1 : -1);
                scrollVelocity += Math.abs(scrollVelocity >> 2) * (scrollVelocity < 0 ? 1 : -1);
                if (scrollVelocity != 0) {
                    scrollVelocity += 1 * (scrollVelocity < 0 ? 1 : -1);
                }
            } else {
                int excess;
                // A shortfall beyond half the content height is capped there, and half the
                // remainder becomes overscroll, which pushes detail text down.
                if ((excess = count * (rowHeight + pad) + (detailOpen ? 0 : slack) - contentHeight)
                        < -Math.abs(contentHeight >> 1)) {
                    overscroll = Math.abs(-Math.abs(contentHeight >> 1) - excess) >> 1;
                    excess = -Math.abs(contentHeight >> 1);
                }
                scrollVelocity += Math.abs(scrollVelocity + excess >> 1) * (scrollVelocity + excess < 0 ? 1 : -1);
                scrollVelocity += Math.abs(scrollVelocity + excess >> 2) * (scrollVelocity + excess < 0 ? 1 : -1);
                if (scrollVelocity < -excess) {
                    scrollVelocity += 1 * (scrollVelocity + excess < 0 ? 1 : -1);
                }
            }
        }
        g.setColor(16777215);
        g.setClip(0, 0, width, height);
        // Below the top level the header shows the centred title. In the detail view of a
        // non-compact list it adds " n/m", the selection's position among non-tag rows. For [tag,
        // <>, A, B, C] with B selected this is " 2/3".
        if (screen.menuLevel > 0) {
            int totalItems = items.length;
            int trueIndex = selectedIndex + 1;
            for (int index = 0; index < items.length; index++) {
                if (items[index].charAt(0) == '<') {
                    totalItems--;
                    if (index < selectedIndex) {
                        trueIndex--;
                    }
                }
            }
            String text = " " + trueIndex + "/" + totalItems;
            if (compact || !detailOpen) {
                text = "";
            }
            String header = title;
            // In the detail view the title is fitted to the screen by fitText.
            if (detailOpen) {
                header = screen.fitText(title, true, 0);
            }
            selectedFont.stringWidth(header + text);
            fileIcon.getWidth();
            selectedFont.stringWidth("  ");
            int headerY = subHeaderHeight + (headerHeight >> 1) + (!screen.showListHeader ? -1 : 0);
            int headerX = (width >> 1) - (selectedFont.stringWidth(header + text) >> 1);
            BitmapFont font = normalFont;
            font.drawString(g, header + text, headerX, headerY - (selectedFont.height() >> 1), 20);
            if (text != "") {
                // Arrow tips are placed just left of the " n/m" text and just right of the whole
                // header string, at mid height.
                arrowLeft = width - headerX - font.stringWidth(text) - 1 + font.charWidth(' ') - font.charGap;
                arrowRight = width - headerX + 1;
                arrowY = headerY + -(font.spacing >> 1);
            }
            // Arrows are drawn only in the detail view, and each frame blinkTick moves them one
            // more pixel outward until it wraps to 0.
            if (arrowLeft > 0 && arrowRight > 0 && arrowY > 0 && detailOpen) {
                int scrollSize = (normalFont.height() >> 1) - (normalFont.height() >> 2);
                blinkTick++;
                if (blinkTick > padding) {
                    blinkTick = 0;
                }
                int leftBoundary = arrowLeft - blinkTick;
                int rightBoundary = arrowRight + blinkTick;
                int leftTip = leftBoundary + padding;
                g.setClip(0, 0, width, height);
                g.setColor(16777215);
                g.fillTriangle(leftTip, arrowY - scrollSize, leftTip, arrowY + scrollSize, leftTip - scrollSize, arrowY);
                g.fillTriangle(rightBoundary, arrowY - scrollSize, rightBoundary, arrowY + scrollSize,
                        rightBoundary + scrollSize, arrowY);
            }
        }
        // The corner images fill the sub header while it is slid in.
        if (subHeaderHeight > 0) {
            short leftCorner = screen.spriteTable[screen.spriteTable.length - 1][45];
            if (screen.images[leftCorner] != null) {
                screen.drawImage(g, screen.images[leftCorner], 0, subHeaderHeight, 7, true);
            }
            short rightCorner = screen.spriteTable[screen.spriteTable.length - 1][46];
            if (screen.images[rightCorner] != null) {
                screen.drawImage(g, screen.images[rightCorner], width, subHeaderHeight, 9, true);
            }
        }
        g.setClip(0, 0, width, height);
        // The progress strip is drawn at the bottom of the title bar, and again at the top when
        // the sub header is visible.
        g.drawImage(screen.progressStrip, 0, subHeaderHeight - screen.progressStrip.getHeight() + headerHeight, 20);
        if (subHeaderHeight > 0) {
            g.drawImage(screen.progressStrip, 0, subHeaderHeight - screen.progressStrip.getHeight(), 20);
        }
        // At the top level an image from the engine's table, chosen through itemIndices of the
        // selected row, is drawn at the bottom left.
        if (screen.menuLevel <= 0) {
            short idx = itemIndices[selectedIndex];
            if (selectedIndex < screen.images.length && screen.images[selectedIndex] != null) {
                screen.drawImage(g, screen.images[idx], 0, height, 7, true);
            }
        }
        // The logo appears only at the top level on screens at least 176 px wide, just above the
        // strip height from the bottom.
        if (screen.menuLevel <= 0 && screen.logoImage != null && width >= 176) {
            int buttonHeight = screen.progressStrip.getHeight();
            g.setClip(0, 0, width, height);
            g.drawImage(screen.logoImage, (width >> 1) - (screen.logoImage.getWidth() >> 1),
                    height - buttonHeight - screen.logoImage.getHeight(), 20);
        }
        // The left soft key is hidden when the selection is inside a block that is not "<s" or
        // "<t", or whose style is 0 or 1. The walk back over two-character placeholder rows finds
        // the block's tag row.
        boolean show = screen.isActionEnabled();
        if (items[selectedIndex].charAt(0) == '<') {
            int tagRow;
            for (tagRow = selectedIndex; items[tagRow].length() == 2; tagRow--) {
            }
            if (items[tagRow].charAt(1) != 's' && items[tagRow].charAt(1) != 't' || items[tagRow].charAt(2) == '0'
                    || items[tagRow].charAt(2) == '1') {
                show = false;
            }
        }
        // Soft key labels come from the engine's texts table; the top level and the detail view
        // change which entries are used.
        String leftLabel = screen.localize(screen.texts[1][6]);
        String rightLabel = screen.localize(screen.texts[1][1]);
        if (screen.menuLevel <= 0) {
            rightLabel = screen.localize(screen.texts[1][4]);
        }
        if (detailOpen) {
            leftLabel = screen.localize(screen.texts[1][3]);
        } else if (items[selectedIndex].charAt(0) == '<') {
            int tagRow;
            for (tagRow = selectedIndex; items[tagRow].length() == 2; tagRow--) {
            }
            if (items[tagRow].charAt(1) != 's' && items[tagRow].charAt(1) != 't' || items[tagRow].charAt(2) == '0'
                    || items[tagRow].charAt(2) == '1') {
                leftLabel = screen.localize(screen.texts[1][5]);
                // Selecting inside a block that cannot open sets the engine's dialog kind to 2.
                screen.dialogKind = 2;
            }
        }
        String displayedLeftSoftKey = screen.actionLabel(leftLabel);
        Math.max(normalFont.stringWidth(displayedLeftSoftKey), normalFont.stringWidth(rightLabel));
        selectedFont.stringWidth("  ");
        // Soft key text is centred inside a box as wide as the key image minus its height plus two
        // paddings.
        int softKeyWidth = screen.images[16].getWidth() - screen.images[16].getHeight() + padding * 2;
        int softKeyHeight = screen.images[16].getHeight() + (normalFont.spacing >> 2);
        if (show) {
            // The pressed or highlighted image of each soft key is two slots after the normal one.
            screen.drawImage(g, screen.images[16 + (screen.selectPress <= 0 && screen.selectHighlight <= 0 ? 0 : 2)],
                    0, height, 7, true);
        }
        screen.drawImage(g, screen.images[17 + (screen.backPress > 0 ? 2 : 0)], width, height, 9, true);
        g.setClip(0, 0, width, height);
        if (show) {
            normalFont.drawString(g, displayedLeftSoftKey,
                    (softKeyWidth - padding >> 1) - (normalFont.stringWidth(displayedLeftSoftKey) >> 1),
                    height - (normalFont.height() >> 1) - (softKeyHeight >> 1), 20);
        }
        normalFont.drawString(g, rightLabel,
                width - (softKeyWidth - padding >> 1) - (normalFont.stringWidth(rightLabel) >> 1),
                height - (normalFont.height() >> 1) - (softKeyHeight >> 1), 20);
        // From here headerHeight includes the sub header, so every row position below starts under
        // it.
        headerHeight += subHeaderHeight;
        // slide the sub header in or out
        if (!screen.showListHeader) {
            // Sliding out halves the sub header until it is 2 px or less, then removes a pixel per
            // frame: 16, 8, 4, 2, 1, 0.
            if (subHeaderHeight > 0 && screen.menuLevel > 0) {
                if (subHeaderHeight > 2) {
                    subHeaderHeight -= subHeaderHeight >> 1;
                } else {
                    subHeaderHeight--;
                }
            }
        } else {
            // Sliding in adds half the remaining gap plus one pixel per frame: from 0 to 16 it
            // goes 9, 13, 15, 16.
            if (subHeaderHeight < subHeaderMax) {
                subHeaderHeight += subHeaderMax - subHeaderHeight >> 1;
            }
            if (subHeaderHeight < subHeaderMax) {
                subHeaderHeight++;
            }
        }
        if (subHeaderHeight < 0) {
            subHeaderHeight = 0;
        }
        // Only deeper levels bounce; half the velocity shifts rows down.
        if (screen.menuLevel > 0) {
            bounceOffset = scrollVelocity >> 1;
        }
        if (detailOpen) {
            headerHeight += bounceOffset;
            // Detail scroll speed drops by 1 each frame and the offset moves by the remaining
            // speed, stopping at 0 or subMaxScroll. A press that sets 15 moves the text 14, then
            // 13, and so on.
            if (subScrollVel > 0) {
                subScrollVel--;
            }
            if (subScrollVel > 0) {
                subScrollY += subScrollVel;
                if (subScrollY > subMaxScroll) {
                    subScrollVel = 0;
                    subScrollY = subMaxScroll;
                }
            } else {
                if (subScrollVel < 0) {
                    subScrollVel++;
                }
                if (subScrollVel < 0) {
                    subScrollY += subScrollVel;
                    if (subScrollY < 0) {
                        subScrollVel = 0;
                        subScrollY = 0;
                    }
                }
            }
            g.setClip(leftWidth + padding, headerHeight + padding, width - leftWidth - rightWidth - padding * 2 + bounceOffset,
                    height - headerHeight - footerHeight - padding * 2 - (scrollVelocity >> 1));
            // A detail view that starts with an icon tag shows only that icon; any other detail is
            // drawn as text lines with the block's style and alignment.
            if (detailLines[0].charAt(0) == '<') {
                if (detailLines[0].length() > 6 && detailLines[0].charAt(0) == '<' && detailLines[0].charAt(6) == '>'
                        && detailLines[0].charAt(1) == 'i') {
                    int lineCode = (detailLines[0].charAt(4) - 48) * 10 + (detailLines[0].charAt(5) - 48);
                    g.setClip(leftWidth + padding, headerHeight + padding,
                            width - leftWidth - rightWidth - padding * 2 + bounceOffset,
                            height - headerHeight - footerHeight - padding * 2 - scrollVelocity);
                    detailLines[0].charAt(2);
                    drawIcon(g, detailLines[0].charAt(3), lineCode, headerHeight + padding - subScrollY + overscroll, 0);
                }
            } else {
                drawTextLines(g, detailType, detailKind, detailLines, headerHeight + padding - subScrollY + overscroll, 0, -1);
            }
            // The detail view returns early, so the list rows are not drawn behind it.
            headerHeight = savedHeaderHeight;
            return;
        }
        // ease the pixel scroll towards the top row
        if (!screen.touchScrolling) {
            short r;
            int v = Math.abs(r = (short) (scrollPixel - scrollTop * (itemHeight + rowPadding)));
            if (v > height >> 1) {
                v = 4;
            } else if (v > (itemHeight + rowPadding) * (visibleOffset + 1)) {
                v = 1;
            } else if (v > 4) {
                v = 2;
            } else if (v > 0) {
                v = 3;
            }
            if (v == 5) {
                scrollPixel -= Math.abs(r) * (r < 0 ? -1 : 1);
            }
            if (v == 4) {
                scrollPixel -= (Math.abs(r) - (height >> 2)) * (r < 0 ? -1 : 1);
            }
            if (v == 1) {
                scrollPixel -= (Math.abs(r) >> 1) * (r < 0 ? -1 : 1);
            }
            if (v == 2) {
                scrollPixel -= (Math.abs(r) >> 2) * (r < 0 ? -1 : 1);
            }
            if (v == 3) {
                scrollPixel -= 1 * (r < 0 ? -1 : 1);
            }
        }
        if (scrollPixel == 1) {
            scrollPixel = 0;
        }
        // The first row drawn is the one under scrollPixel, at least one row earlier, and further
        // back over placeholders to the block's tag row. With offset 95, pitch 19 and row 4 a
        // placeholder of the tag at 3, drawing starts at 3.
        int first = scrollPixel * GameEngine.reciprocals[itemHeight + rowPadding] >> 16;
        while (--first > 0 && items[first] == "<>") {
        }
        if (first < 0) {
            first = 0;
        }
        headerHeight += bounceOffset;
        for (int row = first; row < itemCount; row++) {
            String text;
            // Code entries are replaced by the labels they display, as in computeMaxTextWidth.
            if ((text = items[row]).equals("31")) {
                if (screen.iconsEnabled) {
                    text = screen.texts[7][1];
                } else {
                    text = screen.texts[7][0];
                }
            }
            if (text.equals("32")) {
                text = screen.texts[4][0];
            }
            if (text.equals("33")) {
                text = screen.texts[4][1];
            }
            if (text.equals("34")) {
                text = screen.texts[4][2];
            }
            if (text.charAt(0) == '<') {
                if (text.length() > 6 && text.charAt(0) == '<' && text.charAt(6) == '>') {
                    int lineCode = (text.charAt(4) - 48) * 10 + (text.charAt(5) - 48);
                    short offset = 0;
                    int yHeight = 0;
                    if (text.charAt(1) == 't') {
                        // The block's pixel height and centring offset come from the cache arrays
                        // chosen by its kind.
                        offset = textOffsets[lineCode];
                        yHeight = textLineCounts[lineCode] * (itemHeight + rowPadding);
                    } else if (text.charAt(1) == 's') {
                        offset = subOffsets[lineCode];
                        yHeight = subLineCounts[lineCode] * (itemHeight + rowPadding);
                    } else if (text.charAt(1) == 'i') {
                        offset = iconOffsets[lineCode];
                        yHeight = iconHeights[lineCode] * (itemHeight + rowPadding);
                    }
                    g.setClip(leftWidth + padding + indentOffset, headerHeight + padding * 2,
                            width - leftWidth - rightWidth - padding * 2,
                            height - headerHeight - footerHeight - padding * 3 - (scrollVelocity >> 1));
                    // A block is drawn if any part of it is below the scroll offset.
                    if (row * (itemHeight + rowPadding) + yHeight + offset >= scrollPixel) {
                        if (text.charAt(1) == 't') {
                            drawTextLines(g, text.charAt(2), text.charAt(3), textLines[lineCode],
                                    headerHeight + row * (itemHeight + rowPadding) + rowPadding - scrollPixel, offset, row);
                        } else if (text.charAt(1) == 's') {
                            drawTextLines(g, text.charAt(2), text.charAt(3), subLines[lineCode],
                                    headerHeight + row * (itemHeight + rowPadding) + rowPadding - scrollPixel, offset, row);
                        } else if (text.charAt(1) == 'i') {
                            text.charAt(2);
                            drawIcon(g, text.charAt(3), lineCode,
                                    headerHeight + row * (itemHeight + rowPadding) + rowPadding - scrollPixel, offset);
                        }
                    }
                }
                // Drawing stops once a row starts below the footer.
                if (headerHeight + row * (itemHeight + rowPadding) + rowPadding - scrollPixel > height - footerHeight) {
                    break;
                }
            } else if ((row + 1) * (itemHeight + rowPadding) >= scrollPixel) {
                // horizontal auto scroll of the selected entry
                if (selectedIndex == row) {
                    // With no key held, after 5 idle frames the text speeds up by 1 px per frame
                    // up to accelMax. It stops at the point where the end of the text meets the
                    // area's right edge, then stays there. With a key held, speed set by left or
                    // right is applied and then reduced by 2 towards 0.
                    if (screen.keyCode == 0) {
                        if (holdCounter < 5) {
                            holdCounter++;
                        } else {
                            scrollAccel++;
                            if (scrollAccel > 0 && scrollAccel > accelMax) {
                                scrollAccel = accelMax;
                            }
                            if (scrollAccel < 0 && scrollAccel < -accelMax) {
                                scrollAccel = (short) -accelMax;
                            }
                            textScrollX += scrollAccel;
                            if (textScrollX > normalFont.stringWidth(text) - textAreaWidth) {
                                textScrollX = (short) (normalFont.stringWidth(text) - textAreaWidth);
                                scrollAccel = 0;
                            }
                            if (textScrollX < 0) {
                                textScrollX = 0;
                            }
                        }
                    } else if (scrollAccel != 0) {
                        holdCounter = 5;
                        textScrollX += scrollAccel;
                        if (screen.keyCode != 0) {
                            if (scrollAccel < 0) {
                                scrollAccel += 2;
                                if (scrollAccel > 0) {
                                    scrollAccel = 0;
                                }
                            } else {
                                scrollAccel -= 2;
                                if (scrollAccel < 0) {
                                    scrollAccel = 0;
                                }
                            }
                        }
                        if (textScrollX > normalFont.stringWidth(text) - textAreaWidth) {
                            textScrollX = (short) (normalFont.stringWidth(text) - textAreaWidth);
                            scrollAccel = 0;
                        }
                        if (textScrollX < 0) {
                            textScrollX = 0;
                            scrollAccel = 0;
                        }
                        if (textScrollX < 0) {
                            textScrollX = 0;
                        }
                    }
                }
                // y centres one font line in the row.
                int y = headerHeight + row * (itemHeight + rowPadding) + rowPadding + (itemHeight >> 1)
                        - (normalFont.height() >> 1) - scrollPixel;
                // At the top level every row is shifted right by maxTextWidth.
                int rowShift = screen.menuLevel <= 0 ? maxTextWidth : 0;
                int iconShiftX = 0;
                int iconShiftY = 0;
                // useFileIcon picks the file icon for the selected row, or for any row when
                // normalIcon is missing.
                boolean useFileIcon = selectedIndex != row && normalIcon != null ? false : true;
                Image icon;
                int iconX;
                int iconY;
                // At the top level with a selected icon, the selected row shows it, or headerIcon
                // when a form's filterIcon returns an image, centred on the file icon box; other
                // rows show fileIcon.
                if (selectedIcon != null && screen.menuLevel <= 0) {
                    if (selectedIndex == row) {
                        if (screen.formMode >= 1 && screen.filterIcon(headerIcon, row) != null) {
                            icon = headerIcon;
                        } else {
                            icon = selectedIcon;
                        }
                        iconX = fileIcon.getWidth() - icon.getWidth() >> 1;
                        iconY = fileIcon.getHeight() - icon.getHeight() >> 1;
                    } else {
                        icon = fileIcon;
                        iconX = 0;
                        iconY = 0;
                    }
                } else {
                    Image rowIcon;
                    // In forms a row that filterIcon accepts shows headerIcon, nudged up and left
                    // by half a padding (upward only on screens 240 px or wider).
                    if (screen.formMode >= 1 && screen.filterIcon(headerIcon, row) != null) {
                        iconShiftY = screen.screenWidth >= 240 ? -(padding >> 1) : 0;
                        iconShiftX = -(padding >> 1);
                        rowIcon = headerIcon;
                    } else {
                        rowIcon = useFileIcon ? fileIcon : normalIcon;
                    }
                    icon = rowIcon;
                    iconX = (useFileIcon ? 0 : (fileIcon.getWidth() >> 1) - (normalIcon.getWidth() >> 1)) + iconShiftX;
                    iconY = (useFileIcon ? 0 : (fileIcon.getHeight() >> 1) - (normalIcon.getHeight() >> 1)) + iconShiftY;
                }
                // Row icons are drawn only below the top level, clipped to the list area.
                if (screen.menuLevel > 0) {
                    g.setClip(0, headerHeight + padding + iconY, width,
                            height - headerHeight - footerHeight - padding * 2 - (scrollVelocity >> 1) - iconY * 2);
                    g.drawImage(icon, rowShift + leftWidth + padding + iconX, headerHeight + row * (itemHeight + rowPadding)
                            + rowPadding + (itemHeight >> 1) - (fileIcon.getHeight() >> 1) - scrollPixel + iconY, 20);
                }
                g.setClip(rowShift + leftWidth + padding * 2 + fileIcon.getWidth() + margin, headerHeight + padding,
                        width - leftWidth - rightWidth - padding * 3 - fileIcon.getWidth() - margin,
                        height - headerHeight - footerHeight - padding * 2 - (scrollVelocity >> 1) - 1);
                // For the selected row, skipped text is counted in whole slices while another
                // slice still fits before textScrollX, then one character at a time. Drawing
                // starts two characters back so a partly hidden glyph shows. With 6 px glyphs and
                // textScrollX 30, five characters are passed, drawing starts at character 3
                // (fWidth 18), and the text is shifted 12 px left.
                int fWidth = 0;
                short offsetSet = 0;
                if (selectedIndex == row) {
                    String sub = "";
                    int scrolled;
                    String slice;
                    for (scrolled = 0; scrolled + sliceWidth < textScrollX; scrolled += normalFont.stringWidth(slice)) {
                        slice = text.substring(offsetSet, charsPerSlice + offsetSet);
                        offsetSet += charsPerSlice;
                        sub = sub + slice;
                    }
                    for (; scrolled < (selectedIndex == row ? textScrollX : 0);
                            scrolled += normalFont.charWidth(text.charAt(offsetSet))) {
                        sub = sub + text.charAt(offsetSet);
                        offsetSet++;
                    }
                    if ((offsetSet -= 2) < 0) {
                        offsetSet = 0;
                    }
                    String shown = sub.substring(0, offsetSet);
                    fWidth = normalFont.stringWidth(shown);
                }
                // At most maxCharsPerLine characters, or what remains after offsetSet, are passed
                // to drawSubstring.
                int breakStop = Math.min(maxCharsPerLine, text.length() - offsetSet);
                int centreShift = 0;
                // At the top level a label narrower than the free width is centred by half the
                // leftover.
                if (rowShift > 0) {
                    int freeWidth;
                    if ((freeWidth = screen.screenWidth - leftWidth - rightWidth - fileIcon.getWidth() - margin - padding * 4
                            - rowShift - normalFont.stringWidth(text)) > 0) {
                        centreShift = freeWidth >> 1;
                    } else {
                        centreShift = 0;
                    }
                }
                // The highlight frame is drawn behind the selected row before its text.
                if (selectedIndex == row) {
                    int highlightX = rowShift + leftWidth + padding * 2 + fileIcon.getWidth();
                    int highlightWidth = width - leftWidth - rightWidth - padding * 3 - fileIcon.getWidth()
                            + (screen.menuLevel > 0 ? margin : margin * 1) - maxTextWidth;
                    int highlightY = y + (normalFont.height() >> 1);
                    screen.drawFrame(g, 51, highlightX, highlightWidth, highlightY + (normalFont.spacing >> 1), 0,
                            screen.spriteTable, screen.images, 0, headerHeight + padding, width,
                            height - headerHeight - footerHeight - padding * 2);
                }
                g.setClip(rowShift + leftWidth + padding * 2 + fileIcon.getWidth() + margin, headerHeight + padding,
                        width - leftWidth - rightWidth - padding * 3 - fileIcon.getWidth() - margin,
                        height - headerHeight - footerHeight - padding * 2 - (scrollVelocity >> 1) - 1);
                // The selected row is drawn from its scroll offset in selectedFont; other rows are
                // cut by fitText to the text width.
                BitmapFont font = selectedIndex == row ? selectedFont : normalFont;
                if (selectedIndex == row) {
                    font.drawSubstring(g, text, offsetSet, breakStop,
                            rowShift + centreShift + leftWidth + padding * 2 + fileIcon.getWidth() + margin
                                    - (selectedIndex == row ? textScrollX - fWidth : 0),
                            y + (font.spacing >> 1) - (font.spacing >> 2), 20);
                } else {
                    font.drawString(g,
                            screen.fitText(text, false,
                                    width - leftWidth - rightWidth - padding * 3 - fileIcon.getWidth() - margin),
                            rowShift + centreShift + leftWidth + padding * 2 + fileIcon.getWidth() + margin
                                    - (selectedIndex == row ? textScrollX - fWidth : 0),
                            y + (font.spacing >> 1) - (font.spacing >> 2), 20);
                }
                if (y > screen.screenHeight - footerHeight) {
                    break;
                }
            }
        }
        // The cursor sprite is drawn at the line end drawTextLines chose, kept left of the right
        // margin.
        if (cursorX != 0 || cursorY != 0) {
            int xOff = width - (rightWidth + padding + screen.spriteTable[2][37]);
            if (cursorX > xOff) {
                cursorX = xOff;
            }
            screen.drawSprite(g, 37, cursorX, cursorY, screen.spriteTable, screen.images, 0);
        }
        headerHeight = savedHeaderHeight;
    }

    /**
     * Only alignment '5' draws, centring the cached icon horizontally at y + yOffset; any other
     * alignment draws nothing.
     */
    private final void drawIcon(Graphics g, char align, int lineCode, int y, int yOffset) {
        switch (align) {
            case '5':
                g.drawImage(iconImages[lineCode], (screen.screenWidth >> 1) - (iconImages[lineCode].getWidth() >> 1),
                        y + yOffset, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a wrapped block at y + yOffset. num is the block's tag row, or -1 in the detail view.
     * The block also records the line end nearest the selected row, which paint draws as the
     * cursor.
     */
    private final void drawTextLines(Graphics g, char style, char align, String[] lines, int y, int yOffset, int num) {
        // With no row padding, text is moved down by half the font's spacing.
        if (rowPadding == 0) {
            int leading = normalFont.spacing;
            y += leading >> 1;
        }
        boolean selected = false;
        boolean isTitle = false;
        // the block counts as selected when the selection lies within its placeholder rows
        if (num >= 0 && num <= selectedIndex) {
            do {
                if (num == selectedIndex) {
                    if (style == '2' || style == '3' || style == '5') {
                        selected = true;
                    }
                    isTitle = true;
                    break;
                }
                num++;
            } while (num < items.length && items[num] == "<>");
        }
        BitmapFont font = normalFont;
        int boxTop = 0;
        // Styles 4 and 5 get translucent backgrounds. In forms a band covers the first line and
        // the body box starts under it; the body box is more opaque when the block holds the
        // selection.
        if (style == '5' || style == '4') {
            int adjustment = font.spacing >> 1;
            if (screen.formMode >= 1) {
                int lineHeight = font.height();
                int leading;
                if ((leading = font.spacing) <= 0) {
                    leading = 1;
                }
                int boxX = leftWidth + padding + indentOffset;
                int boxWidth = screen.screenWidth - (leftWidth + indentOffset) - rightWidth;
                int boxHeight = lineHeight - (font.spacing - adjustment);
                int extra = font.spacing == 1 ? 1 : 0;
                BaseCanvas.fillAlphaRect(g, boxX, y + yOffset + adjustment, boxWidth, boxHeight + extra, 153730, 120);
                boxTop = lineHeight + (leading + (font.spacing == 3 ? -1 : 0));
            }
            int fillX = leftWidth + padding + indentOffset;
            int fillY = y + yOffset + boxTop;
            int fillWidth = screen.screenWidth - (leftWidth + indentOffset) - rightWidth;
            int fillHeight = lines.length * font.height() - boxTop + font.spacing;
            int color;
            if (isTitle) {
                color = 29611;
            } else {
                color = 153730;
            }
            BaseCanvas.fillAlphaRect(g, fillX, fillY, fillWidth, fillHeight, color, 120 + (isTitle ? 45 : 0));
        }
        // Alignment '4' draws left aligned and '5' centred; any other alignment draws no text.
        switch (align) {
            case '4':
                for (int index = 0; index < lines.length; index++) {
                    int iy;
                    // Lines entirely above the list area are skipped.
                    if ((iy = y + yOffset + index * font.height() + (font.spacing >> 1)) > headerHeight + padding
                            - font.height()) {
                        font.drawString(g, lines[index], 1 + leftWidth + padding + indentOffset, iy, 20);
                        // Style '1' lines use one colour; other styles use another, changed to a
                        // third when selected. Styles 1, 3 and 5 are underlined.
                        if (style == '1') {
                            g.setColor(16777215);
                        } else {
                            g.setColor(4357375);
                            if (selected) {
                                g.setColor(16773120);
                            }
                        }
                        if (style == '1' || style == '3' || style == '5') {
                            g.drawLine(leftWidth + padding + indentOffset, iy + font.height() - 1 - (font.spacing >> 1),
                                    leftWidth + padding + font.stringWidth(lines[index]) + indentOffset,
                                    iy + font.height() - 1 - (font.spacing >> 1));
                        }
                        int distance;
                        // When the selected row is part of a block and the style is not 0 or 1, a
                        // line end closer to the selected row's centre than any found this frame
                        // becomes the cursor position. minCursorDistance carries the best distance
                        // across all blocks drawn.
                        if (items[selectedIndex].charAt(0) == '<' && style != '0' && style != '1'
                                && Math.abs(distance = iy + font.height() - 1 - (headerHeight
                                        + selectedIndex * (itemHeight + rowPadding) + rowPadding + (itemHeight >> 1)
                                        - scrollPixel)) < minCursorDistance) {
                            minCursorDistance = Math.abs(distance);
                            cursorX = leftWidth + padding + font.stringWidth(lines[index]);
                            cursorY = iy + font.height() - 1;
                        }
                    }
                    // Drawing stops after the first line below the footer.
                    if (iy > screen.screenHeight - footerHeight - padding) {
                        return;
                    }
                }
                return;
            case '5':
                for (int index = 0; index < lines.length; index++) {
                    int iy;
                    if ((iy = y + yOffset + index * font.height() + (font.spacing >> 1)) > headerHeight + padding
                            - font.height()) {
                        // Centred text is drawn at the unspaced line position; iy is used only for
                        // the visibility tests.
                        font.drawString(g, lines[index],
                                1 + (screen.screenWidth >> 1) - (font.stringWidth(lines[index]) >> 1),
                                y + yOffset + index * font.height(), 20);
                        if (style == '1') {
                            g.setColor(16777215);
                        } else {
                            g.setColor(4357375);
                            if (selected) {
                                g.setColor(16773120);
                            }
                        }
                        // Centred lines are also underlined when the block is selected.
                        if (style == '1' || style == '3' || selected || style == '5') {
                            g.drawLine((screen.screenWidth >> 1) - (font.stringWidth(lines[index]) >> 1),
                                    y + yOffset + index * font.height() + font.height() - 1 - (font.spacing >> 1),
                                    (screen.screenWidth >> 1) + (font.stringWidth(lines[index]) >> 1),
                                    y + yOffset + index * font.height() + font.height() - 1 - (font.spacing >> 1));
                        }
                        int distance;
                        if (items[selectedIndex].charAt(0) == '<' && style != '0' && style != '1'
                                && Math.abs(distance = iy + font.height() - 1 - (font.spacing >> 1) - (headerHeight
                                        + selectedIndex * (itemHeight + rowPadding) + rowPadding + (itemHeight >> 1)
                                        - scrollPixel)) < minCursorDistance) {
                            minCursorDistance = Math.abs(distance);
                            cursorX = (screen.screenWidth >> 1) + (font.stringWidth(lines[index]) >> 1);
                            cursorY = y + yOffset + index * font.height() + font.height() - 1;
                        }
                    }
                    if (iy > screen.screenHeight - footerHeight - padding) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logical index of a row: placeholder rows at or before it are subtracted, floored at 0. For
     * [A, tag, <>, <>, B], row 4 gives 2.
     */
    public final short toLogicalIndex(int row) {
        for (int index = row; index >= 0; index--) {
            if (items[index].startsWith("<>")) {
                row--;
            }
        }
        if (row < 0) {
            row = 0;
        }
        return (short) row;
    }

    /**
     * Logical index of the selected row, as the engine's forms count entries.
     */
    public final short getSelectedLogicalIndex() {
        return toLogicalIndex(selectedIndex);
    }

    /**
     * Inverse of toLogicalIndex: walks until logical + 1 non-placeholder rows are seen and returns
     * the last one. For [A, tag, <>, <>, B], logical 2 gives 4. Values past the end give the last
     * row, and negative values give -1.
     */
    private short toItemIndex(int logical) {
        int index;
        for (index = 0; index < items.length && logical >= 0; index++) {
            if (!items[index].startsWith("<>")) {
                logical--;
            }
        }
        index--;
        return (short) index;
    }

    /**
     * In the detail view a press adds 3 to the scroll speed, capped at 15. In the list, when
     * neither the current nor the next row is part of a block, or the view is near the end, the
     * selection skips the rest of a block's placeholders. Otherwise scrollTop advances one row.
     * The selection then moves one row and the view scrolls to keep it above the bottom margin.
     */
    public final void scrollDown() {
        if (detailOpen) {
            screen.throttleFrames = false;
            subScrollVel += 3;
            if (subScrollVel > 15) {
                subScrollVel = 15;
            }
            screen.throttleFrames = false;
            return;
        }
        if (flickCount < 0) {
            flickCount = 0;
        }
        flickCount++;
        screen.keyHandled = false;
        if ((selectedIndex + 1 >= items.length || items[selectedIndex + 1].charAt(0) != '<')
                && items[selectedIndex].charAt(0) != '<' || scrollTop >= items.length - visibleCount - 1) {
            boolean checkNext;
            // Starting on a tag row with placeholders after it, the first loop step moves onto
            // them unconditionally.
            if (items[selectedIndex].charAt(0) == '<' && selectedIndex < items.length - 1 && items[selectedIndex].length() > 2
                    && selectedIndex + 1 < items.length && items[selectedIndex + 1] == "<>") {
                checkNext = false;
            } else {
                checkNext = true;
            }
            // skip over the placeholder rows of a block
            while (true) {
                if (checkNext) {
                    // Each step moves onto the next placeholder while another follows and at least
                    // two rows remain. The move after the loop then lands on the row after the
                    // block.
                    if (selectedIndex < items.length - 2 && items[selectedIndex + 1] == "<>") {
                        checkNext = false;
                        continue;
                    }
                    break;
                }
                selectedIndex++;
                checkNext = true;
            }
        } else {
            scrollTop++;
        }
        // Moving resets the horizontal auto scroll of the newly selected row.
        if (selectedIndex < items.length - 1) {
            holdCounter = 0;
            textScrollX = 0;
            scrollAccel = 0;
            selectedIndex++;
        }
        while (selectedIndex + 1 >= scrollTop + visibleRows - 1 - visibleOffset && scrollTop < itemCount + 1 - visibleRows) {
            scrollTop++;
        }
        // Landing on a block row outside forms clears throttleFrames on the engine.
        if (items[selectedIndex].length() > 0 && items[selectedIndex].charAt(0) == '<' && screen.formMode <= 0) {
            screen.throttleFrames = false;
        }
    }

    /**
     * Order matters: list-mode selection is offered first, then a pending close becomes
     * restartRequested. An open detail closes before the level is left.
     */
    public final String back() {
        // A form action on the current logical entry handles the key completely.
        if (handleListSelect(false)) {
            return "";
        }
        // In form mode back reloads the items and stays on this screen.
        if (screen.formMode >= 1) {
            loadItems(false);
            return "";
        }
        if (screen.reservedModeLow >= 1) {
            screen.reservedModeLow = 0;
            screen.reservedFlag = true;
        }
        if (screen.formMode != 0 && screen.formMode != -1) {
            return "open_my_interface_select";
        }
        if (screen.reservedFlag) {
            screen.restartRequested = true;
            return "open_my_interface_select";
        }
        screen.keyHandled = true;
        // An open detail view closes first, restoring the list scroll to the selection.
        if (detailOpen) {
            holdCounter = 0;
            textScrollX = 0;
            scrollAccel = 0;
            detailOpen = false;
            detailLines = null;
            scrollToSelection();
            return "";
        }
        // Otherwise the level is left and the caller is asked to rebuild the menu.
        screen.menuLevel--;
        return "open_my_interface_select";
    }

    /**
     * In form modes, passes the selection's logical index (row minus placeholders at or before it)
     * to the engine's form handler and reports whether it handled the key.
     */
    private boolean handleListSelect(boolean confirm) {
        if (screen.formMode != 0 && screen.formMode != -1) {
            int placeholders = 0;
            for (int index = 0; index < selectedIndex + 1 && index < items.length; index++) {
                if (items[index].startsWith("<>")) {
                    placeholders++;
                }
            }
            if (screen.handleFormAction(selectedIndex - placeholders, confirm)) {
                return true;
            }
        }
        return false;
    }

    public final String select() {
        // Nothing happens when the engine disables the action or the list is empty.
        if (!screen.isActionEnabled()) {
            return "";
        }
        if (emptyList) {
            return "";
        }
        if (handleListSelect(true)) {
            return "";
        }
        if (screen.formMode >= 1) {
            loadItems(false);
            return "";
        }
        if (screen.reservedModeLow >= 1) {
            screen.reservedModeLow = 0;
            screen.reservedFlag = true;
        }
        screen.keyHandled = true;
        // After a successful send, or in a form mode, the menu is rebuilt, except for the history
        // list.
        if ((screen.formMode != 0 && screen.formMode != -1 || screen.sendSucceeded) && !dynamicList) {
            return "open_my_interface_select";
        }
        if (screen.reservedFlag) {
            screen.restartRequested = true;
            return "open_my_interface_select";
        }
        if (!compact) {
            // In the detail view of a block row select closes it. On a plain row, a message is
            // started from the detail text, outside the history list. In demo mode rows past the
            // preview limit show info instead.
            if (detailOpen) {
                if (items != null && items.length > 1 && items[selectedIndex].charAt(0) == '<') {
                    back();
                } else {
                    if (screen.demoFlag) {
                        // The preview limit is computed as in loadItems: leading tag rows plus
                        // min(3, half the list).
                        int skippedIndex = 0;
                        int stopIndex = 3;
                        if (items.length >> 1 < 3) {
                            stopIndex = items.length >> 1;
                        }
                        for (int index = 0; index < items.length && items[index].charAt(0) == '<'; index++) {
                            skippedIndex++;
                        }
                        if (selectedIndex >= stopIndex + skippedIndex) {
                            screen.showInfo();
                            return "";
                        }
                    }
                    if (!dynamicList) {
                        screen.formMode = 1;
                        String st = "";
                        if (detailLines != null) {
                            // Detail lines are joined with a space before each non-empty line.
                            for (int i = 0; i < detailLines.length; i++) {
                                st = st + (detailLines[i].equals("") ? "" : " ") + detailLines[i];
                            }
                        }
                        String normalized = DataCodec.normalize(st);
                        screen.startMessage(normalized);
                        return "open_my_interface_select";
                    }
                }
            } else {
                // Blocks with style 0 or 1 cannot be opened: at the root of the first menu select
                // shows info, elsewhere it acts as scrollDown.
                int tagRow;
                for (tagRow = selectedIndex; tagRow > 0 && items[tagRow] == "<>"; tagRow--) {
                }
                if (items[tagRow].length() > 2 && items[tagRow].charAt(0) == '<'
                        && (items[tagRow].charAt(2) == '1' || items[tagRow].charAt(2) == '0')) {
                    if (screen.menuLevel == 0 && screen.menuPath[0] == 0) {
                        screen.showInfo();
                    } else {
                        scrollDown();
                    }
                    return "";
                }
                // viewHeight must be set before openDetail, which uses it for the scroll limit.
                viewHeight = screen.screenHeight - headerHeight - footerHeight - padding * 2
                        - (!screen.showListHeader && screen.menuLevel > 0 ? 0 : subHeaderMax);
                detailOpen = true;
                openDetail();
            }
        }
        if (!compact) {
            return "";
        }
        int skippedIndex = 0;
        // In demo mode the first entry of the top level shows info instead of opening.
        if (screen.demoFlag && screen.menuLevel <= 0 && itemIndices[selectedIndex] == 0) {
            screen.showInfo();
            return "";
        }
        // "31" toggles iconsEnabled when the confirmation message is accepted, and stays on this
        // level.
        if (items[selectedIndex].equals("31")) {
            if (screen.showMessage(24, true)) {
                screen.iconsEnabled = !screen.iconsEnabled;
            }
            return "";
        }
        // "32" stops here when openSite returns false and otherwise goes on to open the entry like
        // any other.
        if (items[selectedIndex].equals("32") && !screen.openSite()) {
            return "";
        }
        // "34" resets everything after confirmation and reloads the list with emptied caches.
        if (items[selectedIndex].equals("34")) {
            if (screen.showMessage(28, true)) {
                screen.resetAll();
                reload();
            }
            return "";
        }
        // skippedIndex counts the placeholders between the selection and its block's tag row, so
        // the new title is taken from the tag row.
        int tagRow;
        for (tagRow = selectedIndex; tagRow > 0 && tagRow < items.length && items[tagRow] == "<>"; tagRow--) {
            skippedIndex++;
        }
        if (items[tagRow].length() > 2 && (items[tagRow].charAt(2) == '1' || items[tagRow].charAt(2) == '0')) {
            scrollDown();
            return "";
        }
        // placeholders counts "<>" rows up to the selection, turning the row into an index of
        // itemIndices.
        int placeholders = 0;
        for (int i = 0; i <= selectedIndex; i++) {
            if (items[i] == "<>") {
                placeholders++;
            }
        }
        // loadItems set this level's path slot to target, and adding the entry's offset gives its
        // menuTree row. Example: target 12 and offset 3 give row 15, the fourth entry after count
        // row 11.
        screen.menuLevel++;
        screen.menuTitles[screen.menuLevel] = items[selectedIndex - skippedIndex];
        screen.menuPath[screen.menuLevel] += itemIndices[selectedIndex - placeholders];
        return "open_my_interface_select";
    }

    /**
     * In the detail view, moves to the previous plain row and reopens the detail. If only block
     * rows lie before it, it searches forward from there for a plain row and returns if none is
     * found. In the list, on a block row it pages up; on a plain row it adds leftward text speed,
     * 3 at a time below accelLimit and 1 beyond.
     */
    public final void left() {
        if (detailOpen) {
            if (selectedIndex > 0) {
                while (true) {
                    selectedIndex--;
                    if (items[selectedIndex].charAt(0) != '<') {
                        break;
                    }
                    if (selectedIndex == 0) {
                        while (items[selectedIndex].charAt(0) == '<') {
                            if (selectedIndex == items.length - 1) {
                                return;
                            }
                            selectedIndex++;
                        }
                        break;
                    }
                }
                openDetail();
                return;
            }
            return;
        }
        if (items[selectedIndex].charAt(0) == '<') {
            pageUp();
            return;
        }
        screen.throttleFrames = false;
        if (Math.abs(scrollAccel) < accelLimit) {
            scrollAccel -= 3;
            return;
        }
        scrollAccel--;
    }

    /**
     * Mirror of left: the detail view moves to the next plain row, a block row pages down, and a
     * plain row scrolls its text right only when the text is wider than textAreaWidth.
     */
    public final void right() {
        if (selectedIndex >= items.length) {
            selectedIndex = (short) (items.length - 1);
        }
        if (detailOpen) {
            if (selectedIndex + 1 < items.length) {
                while (true) {
                    selectedIndex++;
                    if (items[selectedIndex].charAt(0) != '<') {
                        break;
                    }
                    if (selectedIndex == items.length - 1) {
                        while (items[selectedIndex].charAt(0) == '<') {
                            if (selectedIndex == 0) {
                                return;
                            }
                            selectedIndex--;
                        }
                        break;
                    }
                }
                openDetail();
                return;
            }
            return;
        }
        if (items[selectedIndex].charAt(0) == '<') {
            pageDown();
            return;
        }
        if (textAreaWidth < normalFont.stringWidth(items[selectedIndex])
                && textAreaWidth < normalFont.stringWidth(items[selectedIndex])) {
            screen.throttleFrames = false;
            if (Math.abs(scrollAccel) < accelLimit) {
                scrollAccel += 3;
                return;
            }
            scrollAccel++;
        }
    }

    /**
     * Mirror of scrollDown: speed -3 in the detail view (capped at -15). In the list the selection
     * skips a block's placeholders upward unless inside or entering a block away from the top,
     * where scrollTop drops one row instead.
     */
    public final void scrollUp() {
        if (detailOpen) {
            screen.throttleFrames = false;
            subScrollVel -= 3;
            if (subScrollVel < -15) {
                subScrollVel = -15;
            }
            screen.throttleFrames = false;
            return;
        }
        if (flickCount > 0) {
            flickCount = 0;
        }
        flickCount--;
        screen.keyHandled = false;
        if ((selectedIndex - 1 <= 0 || items[selectedIndex - 1].charAt(0) != '<') && items[selectedIndex].charAt(0) != '<'
                || scrollTop <= 1) {
            boolean checkPrevious;
            if (items[selectedIndex].charAt(0) == '<' && selectedIndex > 0 && items[selectedIndex].length() > 2
                    && selectedIndex - 1 >= 0 && items[selectedIndex - 1] == "<>") {
                checkPrevious = false;
            } else {
                checkPrevious = true;
            }
            // skip over the placeholder rows of a block
            while (true) {
                if (checkPrevious) {
                    // Each step moves back over a placeholder while one precedes the selection and
                    // the selection is above row 1.
                    if (selectedIndex > 1 && items[selectedIndex - 1] == "<>") {
                        checkPrevious = false;
                        continue;
                    }
                    break;
                }
                selectedIndex--;
                checkPrevious = true;
            }
        } else {
            scrollTop--;
        }
        if (selectedIndex > 0) {
            holdCounter = 0;
            textScrollX = 0;
            scrollAccel = 0;
            selectedIndex--;
        }
        // scrollTop drops while the selection is above the top margin of visibleOffset rows.
        while (selectedIndex < scrollTop + 1 + visibleOffset - 1 && scrollTop > 0) {
            scrollTop--;
        }
        if (items[selectedIndex].length() > 0 && items[selectedIndex].charAt(0) == '<' && screen.formMode <= 0) {
            screen.throttleFrames = false;
        }
    }

    /**
     * Moves the selection and the view up by visibleCount - 1 rows, clamped at 0; short lists and
     * the detail view are left unchanged.
     */
    public final void pageUp() {
        if (!detailOpen && items.length > visibleCount) {
            holdCounter = 0;
            textScrollX = 0;
            scrollAccel = 0;
            selectedIndex -= visibleCount - 1;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            scrollTop -= visibleCount - 1;
            if (scrollTop < 0) {
                scrollTop = 0;
            }
            if (selectedIndex >= items.length) {
                selectedIndex = (short) (items.length - 1);
            }
        }
    }

    /**
     * Moves the selection and the view down by visibleCount - 1 rows. scrollTop is capped at
     * itemCount + 1 - visibleRows and the selection at the last row.
     */
    public final void pageDown() {
        if (!detailOpen && items.length > visibleCount) {
            holdCounter = 0;
            textScrollX = 0;
            scrollAccel = 0;
            selectedIndex += visibleCount - 1;
            if (selectedIndex > items.length) {
                selectedIndex = (short) (items.length - 1);
            }
            scrollTop += visibleCount - 1;
            if (scrollTop > itemCount + 1 - visibleRows) {
                scrollTop = (short) (itemCount + 1 - visibleRows);
            }
            if (selectedIndex >= items.length) {
                selectedIndex = (short) (items.length - 1);
            }
        }
    }

    /**
     * Fills detailLines for the selected row and sets the detail scroll limit. Cached block lines
     * are used directly for "<t" and "<s" blocks; other rows are wrapped to the list width. The
     * caller sets viewHeight and detailOpen.
     */
    private final void openDetail() {
        detailLines = null;
        if (screen.menuLevel > 0 && (screen.sceneState != 0 || screen.menuStyle == 1) && !compact
                && screen.menuLevel + 1 < screen.menuSelections.length) {
            // The (byte) cast keeps the low eight bits, so a selection of 130 is stored as -126.
            screen.menuSelections[screen.menuLevel] = (short) (byte) selectedIndex;
        }
        BitmapFont font = normalFont;
        // Plain rows are shown left aligned ('4') in style '0'.
        detailType = '0';
        detailKind = '4';
        subScrollVel = 0;
        subScrollY = 0;
        if (detailLines != null) {
            detailLines = null;
        }
        String rowText;
        // For a block row, the walk back over placeholders finds the tag row that supplies style,
        // alignment and code.
        if ((rowText = items[selectedIndex]).length() > 1 && rowText.charAt(0) == '<') {
            int tagRow;
            for (tagRow = selectedIndex; tagRow >= 0 && items[tagRow] == "<>"; tagRow--) {
            }
            if (tagRow >= 0 && items[tagRow].length() >= 6) {
                detailType = items[tagRow].charAt(2);
                detailKind = items[tagRow].charAt(3);
                int lineCode = (items[tagRow].charAt(4) - 48) * 10 + (items[tagRow].charAt(5) - 48);
                if (items[tagRow].charAt(1) == 't') {
                    font = items[tagRow].charAt(2) != '2' && items[tagRow].charAt(2) != '3' ? normalFont : selectedFont;
                    if (lineCode < textLines.length && textLines[lineCode] != null) {
                        // detailLines then refers to the same array as the cache entry.
                        detailLines = textLines[lineCode];
                    } else {
                        rowText = " ";
                    }
                } else if (items[tagRow].charAt(1) == 's') {
                    font = items[tagRow].charAt(2) != '2' && items[tagRow].charAt(2) != '3' ? normalFont : selectedFont;
                    if (lineCode < subLines.length && subLines[lineCode] != null) {
                        detailLines = subLines[lineCode];
                    } else {
                        rowText = " ";
                    }
                } else if (items[tagRow].charAt(1) == 'i') {
                    // An icon becomes its tag followed by one "\r<>" per extra font line it spans.
                    // A 40 px icon with a 12 px font spans 4 lines, giving three markers.
                    int newHeight;
                    int lineIcons;
                    for (lineIcons = (newHeight = iconImages[lineCode].getHeight()) / normalFont.height();
                            lineIcons * normalFont.height() < newHeight; lineIcons++) {
                    }
                    rowText = items[tagRow];
                    for (int index = 1; index < lineIcons; index++) {
                        rowText = rowText + "\r<>";
                    }
                }
            } else {
                rowText = " ";
            }
        }
        // Anything not taken from a cache is wrapped to the width between the margins, two
        // paddings and both indents.
        if (detailLines == null) {
            detailLines = Storage.resources.wrapText(rowText, font,
                    screen.screenWidth - leftWidth - rightWidth - padding * 2 - indentOffset * 2, true);
        }
        // Scroll limit is the wrapped text height minus the view height, at least 0. Twenty 12 px
        // lines in a 150 px view give 90.
        subMaxScroll = detailLines.length * normalFont.height() - viewHeight;
        if (subMaxScroll < 0) {
            subMaxScroll = 0;
        }
    }

    // splits the text on '\r' (the following character is skipped); '#' inserts a line break
    private final String[] splitToLines(String text) {
        // Lines are gathered into buckets that grow in size: 30 of 10 slots, 30 of 100, 30 of
        // 1000, then 10 of 10000. Each bucket is allocated only when reached, and the gathering
        // loop stops at the first bucket never allocated.
        String[][] buckets = new String[100][];
        int lineCount = 0;
        int textParagraphStart = 0;
        String line = "";
        for (int index = 0; index < buckets.length; index++) {
            if (index < 30) {
                buckets[index] = new String[10];
            } else if (index < 60) {
                buckets[index] = new String[100];
            } else if (index < 90) {
                buckets[index] = new String[1000];
            } else {
                buckets[index] = new String[10000];
            }
            for (int jndex = 0; jndex < buckets[index].length && textParagraphStart < text.length(); jndex++) {
                while (true) {
                    if (textParagraphStart >= text.length()) {
                        if (line != "") {
                            // A trailing "@@@" is replaced with buildTag.
                            if (line.length() >= 3 && line.charAt(line.length() - 1) == '@'
                                    && line.charAt(line.length() - 2) == '@' && line.charAt(line.length() - 3) == '@') {
                                String head = line.substring(0, line.length() - 3);
                                line = head + screen.buildTag;
                            }
                            buckets[index][jndex] = line;
                            lineCount++;
                            line = "";
                        }
                        break;
                    }
                    char character = text.charAt(textParagraphStart);
                    textParagraphStart++;
                    if (character != '\r') {
                        // A '#' adds "\r " to the line and the character itself is dropped.
                        if (character == '#') {
                            String head = line + "\r";
                            line = head + " ";
                            continue;
                        }
                        // Text directly after a seven-character tag gets a space before it unless
                        // another tag follows, so "<t2503>Hello" becomes "<t2503> Hello".
                        if (line.length() == 7 && line.charAt(6) == '>' && character != '<') {
                            line = line + " ";
                        }
                        line = line + character;
                        continue;
                    }
                    textParagraphStart++;
                    // Empty lines are not stored; lineCount counts stored lines and sizes the
                    // result.
                    if (line != "") {
                        if (line.length() >= 3 && line.charAt(line.length() - 1) == '@' && line.charAt(line.length() - 2) == '@'
                                && line.charAt(line.length() - 3) == '@') {
                            String head = line.substring(0, line.length() - 3);
                            line = head + screen.buildTag;
                        }
                        buckets[index][jndex] = line;
                        lineCount++;
                    }
                    line = "";
                    break;
                }
                if (textParagraphStart >= text.length()) {
                    break;
                }
            }
            if (textParagraphStart >= text.length()) {
                break;
            }
        }
        screen.advanceLoading();
        // The result holds the stored lines in order, skipping empty slots; lineCount sizes it.
        String[] lines = new String[lineCount];
        int found = 0;
        for (int index = 0; index < buckets.length && buckets[index] != null; index++) {
            for (int jndex = 0; buckets[index] != null && jndex < buckets[index].length && found < lines.length; jndex++) {
                if (buckets[index][jndex] != null && buckets[index][jndex] != "") {
                    lines[found] = buckets[index][jndex];
                    found++;
                }
            }
        }
        return lines;
    }
}
