import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed and keyReleased run on the UI thread and only store keyCode and a few flags; run, on
 * the thread made in the constructor, reads and clears them each frame, and showDialog polls the
 * same fields while it blocks.
 */
public final class GameEngine extends BaseCanvas implements Runnable {
    /**
     * Codes passed to Storage.decode in run to get the name of the table resource loaded into
     * infoTable.
     */
    int[] infoResourceKey;
    /**
     * Codes turned into a property name prefix by decode; buildInfo appends 1, 2 and 3 to it and
     * lists any of those three application properties that exist.
     */
    int[] gamePropertyPrefix;
    short screenHeight;
    /**
     * Key code that keyPressed puts in place of the raw code -7; it is KEY_POUND, so that soft key
     * drives goBack the same way the # key does.
     */
    int rightSoftKey;
    int[] signatureKey;
    String siteUrl;
    short screenWidth;
    /**
     * Current screen: -1 splash, 0 grid menu, 1 list menu, 21 external text input, 22 blocking
     * dialog, 24 and 25 one-frame steps that updateFrame turns into 21 and 22, and 911 while
     * restoreCanvas switches the display back.
     */
    short sceneState;
    /**
     * Progress through the #, 7, * key sequence checked in handleKey; -1 means the sequence has
     * not started.
     */
    byte cheatStep;
    byte cheatStepAlt;
    /**
     * Alternates on each blinking notice so showNotice switches between two notice texts.
     */
    boolean noticeBlink;
    /**
     * Set by initResources from the screen width; localize passes labels through
     * DataCodec.transliterate while it is true.
     */
    boolean useTransliteration;
    boolean ignoreNextKey;
    String[] menuTitles;
    /**
     * Depth in the menu tree, used as index into menuTitles, menuPath and menuSelections. showInfo
     * raises it to 1 so updateInfo keeps the info screen, and savedMenuLevel holds the real value
     * until handleInfoKey puts it back.
     */
    byte menuLevel;
    byte savedMenuLevel;
    /**
     * Row of menuTree shown at each menu level.
     */
    short[] menuPath;
    boolean demoFlag;
    short textIndent;
    boolean running;
    /**
     * Counted down once per frame by tickPress after each move down; upCooldown works the same for
     * moves up.
     */
    byte downCooldown;
    /**
     * Countdown for a deferred select: consumeSelectPress sets it to pressTicks, tickPress sets it
     * to -1 and calls select again when the countdown has run out, and 0 means idle. The pressed
     * button images are drawn while it is positive.
     */
    byte selectPress;
    byte selectRepeat;
    byte selectHighlight;
    /**
     * Frames a press countdown lasts; it is also written to keyCooldown whenever a press is armed.
     */
    byte pressTicks;
    byte backPress;
    byte upCooldown;
    /**
     * System time before which the info screen hides its soft key labels and ignores fire and
     * back; it is set 700 ms ahead each time the info text is built or rebuilt.
     */
    long infoUnlockTime;
    /**
     * True on screens under 127 pixels tall; the info screen then leaves out the arrow bars above
     * and below its text box and gains room for two more lines.
     */
    boolean compactInfo;
    /**
     * Rows read by buildInfo and paintInfo: row 0 header texts, row 1 texts around the extra
     * property list, row 2 soft key labels and the option prompt, row 3 fallback text, and rows
     * from 4 on payment options whose first cell starts with '*'.
     */
    String[][] infoTable;
    boolean demoMode;
    short reservedLimit;
    static byte reservedModeLow = 0;
    static byte reservedModeHigh = 0;
    /**
     * Info text box layout in pixels; the constructor centres a first box and buildInfo recomputes
     * width and height from the info font.
     */
    int infoHeight;
    int infoScroll;
    int infoLineGap;
    long infoTimer;
    int infoWidth;
    int infoLeft;
    int infoMargin;
    int infoTop;
    /**
     * Whether fire does something on the info screen, which also decides if the left soft key
     * label is drawn.
     */
    boolean infoHasAction;
    /**
     * Set by initResources to one more than the highest index among 00 to 29 for which an /i image
     * exists, and at least 1; textCount does the same for /t images.
     */
    byte iconCount;
    byte textCount;
    boolean hasSiteUrl;
    /**
     * Set per dialog when the last cell of its dialogTexts row is "c"; with images[15] present
     * that image replaces the drawn frame and the dialog text is drawn with altFont.
     */
    boolean customDialogBackground;
    /**
     * True while the dialog text comes from dealText; fire is refused until dialogUnlocked is set
     * by the moving arrow drawn in paint.
     */
    boolean dealDialog;
    boolean extraOption;
    /**
     * True once loadState restored menu data, and cleared by every move. While it is set goBack
     * does not overwrite the stored row of the level being left, and select reopens the new list
     * at its stored row.
     */
    boolean restoredState;
    boolean dialogConfirmed;
    boolean tallScreen;
    boolean showListHeader;
    /**
     * Set back to true every frame; run only paces a held key through throttle while this is true
     * and scrollStep is 1.
     */
    boolean throttleFrames;
    boolean debugOverlay;
    /**
     * Whether buildInfo starts the text with the intro line from infoTable; it is cleared after a
     * payment option is chosen so the rebuilt text starts at the second header line.
     */
    boolean showInfoIntro;
    /**
     * Set by handlers that took the current key; run then clears keyPressedFlag so a held key is
     * not handled again until released.
     */
    boolean keyHandled;
    /**
     * True while a key stays down across frames; throttle records the key and arms the repeat
     * delay on the first such frame only.
     */
    boolean repeatArmed;
    /**
     * Toggled by key 7; when set, releaseIcons frees icon images on leaving the grid and
     * startLoading(1) counts 21 more steps for loading them again.
     */
    boolean lowMemoryMode;
    boolean reservedFlag;
    /**
     * Minimum frame length in ms that throttle pads to while a key is held; 0 stands for 50 ms.
     * handleKey resets it to 0 for every key it handles.
     */
    long frameDelay;
    /**
     * After loadFonts, font is the font loaded from resources when they exist and altFont the
     * built-in one; both fields hold the same built-in font otherwise.
     */
    BitmapFont font;
    BitmapFont altFont;
    /**
     * Font of the info screen; buildInfo takes font, or a new built-in font when none exists.
     */
    BitmapFont infoFont;
    /**
     * Three values from application properties or from the chosen infoTable row; the first two are
     * shown on the info screen and passed to MessageSender.sendSmsQuick, the third is an extra
     * line of text.
     */
    String[] paymentValues;
    /**
     * Starts true and is set again by restoreCanvas; showDialog calls restoreCanvas first whenever
     * it is false.
     */
    boolean canvasShown;
    short maxIconHeight;
    /**
     * Largest info box height drawn so far; paintInfo never draws a smaller box, so the frame does
     * not shrink while scrolling.
     */
    int infoMinHeight;
    /**
     * 21 slots loaded from /c<index>.png. Known uses: 12 drawn at the top left of the loading
     * screen, 13 drawn over the background, 15 custom dialog background, 16 and 17 left and right
     * button, 18 and 19 their pressed forms, and 0 to 10 and 20 measured for the largest icon
     * size.
     */
    Image[] images;
    Image progressStrip;
    Image backgroundImage;
    /**
     * Per slot, whether /c<index>.png exists; loadImages skips slots marked false.
     */
    boolean[] imageAvailable;
    Image loadingImage;
    /**
     * Per image slot, 1 makes initResources draw the loaded image into a mutable copy with
     * copyImage; only slots 12 and 13 are checked.
     */
    final byte[] copyImageFlags;
    Image logoImage;
    Image scrollbarImage;
    byte padding;
    /**
     * True while the Prompt screen is current instead of this canvas; restoreCanvas does nothing
     * unless it is set, and updateFrame shows the Prompt only while it is false.
     */
    boolean externalScreenShown;
    int infoCounter;
    /**
     * specialKeyPressed is set for *, 0 and the right soft key, keyPressedFlag for any other key;
     * the frame loop and showDialog process a key only while one of them is set.
     */
    boolean specialKeyPressed;
    boolean keyPressedFlag;
    /**
     * Last key after keyPressed mapped it to a keypad code; 0 means none. keyReleased, the dialogs
     * and several handlers set it back to 0.
     */
    int keyCode;
    /**
     * Key that throttle recorded when the repeat was armed; run cancels the repeat once keyCode
     * differs from it.
     */
    int heldKey;
    /**
     * Set once the frame loop has processed the current press. keyReleased clears keyCode at once
     * only then; otherwise it sets keyReleasePending, so a tap shorter than a frame is still
     * handled once before processKey clears it.
     */
    boolean keyConsumed;
    boolean keyReleasePending;
    int paymentOptionCount;
    static byte reservedModeExtra = 0;
    /**
     * Longest number shown by the last buildSavedList call; savedEntryAt skips the same longer
     * numbers so list rows and saved entries line up.
     */
    private short savedLengthLimit;
    static int bufferSize;
    /**
     * Text that blinks on the second splash screen; showSplash waits until key 5 clears it.
     */
    String splashMessage;
    /**
     * Frame counter from 0 to 5 that makes the splash message blink.
     */
    byte blinkCounter;
    boolean useBackground;
    boolean tariffsLoaded;
    Image splashImage;
    /**
     * Alpha and colour of the full-screen fade drawn over a splash image; showSplash counts
     * fadeAlpha down from 255 to 0.
     */
    int fadeAlpha;
    int fadeColor;
    /**
     * Width of the splash progress line; showSplash grows it to a quarter of the screen and then
     * sets it to screenWidth, which makes paint switch to the second splash layout.
     */
    short progressWidth;
    int[] checkResourceKey;
    /**
     * Sprite table from cu2.png: rows 0 and 1 hold the cell position inside its image, rows 2 and
     * 3 width and height, rows 4 and 5 signed draw offsets, row 6 a kind (1 freed by releaseIcons,
     * 2 and 3 swapped for pressed forms), and the last row the index into images.
     */
    short[][] spriteTable;
    short[][] menuAnimTable;
    /**
     * Wrapped info screen text; while it is non-null paint draws only the info screen and run
     * sends keys to processInfoKey.
     */
    String[] infoLines;
    boolean inputLocked;
    /**
     * Frames still to skip before a held key repeats; tickRepeat counts it down and handleKey
     * ignores keys meanwhile.
     */
    byte repeatDelay;
    /**
     * Fixed-point table where entry i holds 65536 / i and entry 0 stays 0; x * reciprocals[n] >>
     * 16 approximates x / n without a division, for n below reciprocalCount.
     */
    static int[] reciprocals;
    short reciprocalCount;
    /**
     * Open text input; updateFrame shows it in scene 21 and applies its text once the scene is
     * back at a menu.
     */
    Prompt textInput;
    /**
     * Exactly one of gridMenu and listMenu is normally in use, chosen by sceneState; goBack and
     * select replace them when the level changes.
     */
    ItemListScreen gridMenu;
    ScrollableMenu listMenu;
    /**
     * Highlighted option among the '*' lines on the info screen, and the offset of the infoTable
     * row (4 + paymentIndex) that buildInfo reads values from.
     */
    int paymentIndex;
    /**
     * Frames that paint only fills with blankColor, when blankEnabled is set, before drawing
     * anything else.
     */
    int blankFrames;
    int blankColor;
    boolean blankEnabled;
    static String buildTag;
    /**
     * Frames during which handleKey ignores keys; set to pressTicks when a press is armed and to 3
     * by every loading screen paint, and counted down by tickPress.
     */
    byte keyCooldown;
    /**
     * Frames for which run skips repainting; showDialog sets 1 so the frame right after a dialog
     * closes is not painted.
     */
    byte skipPaintFrames;
    DataCodec codec;
    boolean contactsSupported;
    /**
     * Codes of three application property names, decoded by decode in buildInfo; the first name is
     * also used for the property shown with the extra list.
     */
    int[][] paymentPropertyKeys;
    static int reservedCounter = 0;
    /**
     * Set for dialog 25, which labels its buttons with texts[9] instead of texts[1].
     */
    boolean twoLineDialog;
    /**
     * Set for a success report so the left button shows texts[1][5].
     */
    boolean successDialog;
    /**
     * Message that replaces the dialog's own text whenever it is not the literal "", compared by
     * reference, so code clearing it must assign that literal.
     */
    String dialogOverride;
    /**
     * Dialog scroll multiplier for the next painted frame: 8 or -8 while key 8 or 2 is held in a
     * dialog, back to 1 after each dialog paint.
     */
    byte scrollStep;
    /**
     * Pixel bounce of the dialog scroll arrows, counted down from fontScale() + 1 while text
     * scrolls.
     */
    byte arrowBounce;
    /**
     * Position of the arrow that unlocks a deal dialog; -10 for both hides it, and screenWidth / 4
     * in arrowX parks it under the text until the text has scrolled through once.
     */
    short arrowX;
    short arrowY;
    boolean dialogUnlocked;
    /**
     * Set when a deal dialog opens so the next dialog paint places the arrow, locks fire and
     * starts the text below the box.
     */
    boolean dialogReset;
    /**
     * Pixel offset of the dialog text; a negative value places the first line below the box so
     * long text scrolls in from the bottom.
     */
    int dialogScroll;
    /**
     * Set to leave the inner frame loop of run so the menus are rebuilt from the top level by
     * initMenu.
     */
    boolean restartRequested;
    boolean iconsEnabled;
    /**
     * Selects texts[6][1 + noticeFrame] as the notice text drawn by paint.
     */
    byte noticeFrame;
    /**
     * Selected index per menu level, written when a level is left and read when it is shown again.
     */
    short[] menuSelections;
    short gridPage;
    /**
     * True while the info screen lists payment options to choose from instead of one payment.
     */
    boolean choosingPayment;
    String menuTitle;
    /**
     * Set by sendMessage only when every message went out; select then leaves the stored parent
     * row as it is.
     */
    boolean sendSucceeded;
    String senderName;
    /**
     * Largest number of recipients addRecipient accepts and longest saved number buildSavedList
     * shows: 13 on form page 4, 15 otherwise.
     */
    int listCapacity;
    /**
     * Parallel arrays of recipients, newest first; addRecipient and removeRecipient replace both
     * arrays together.
     */
    String[] recipientNames;
    String[] recipientNumbers;
    String phoneNumber;
    /**
     * Selected row remembered per form page, indexed by formMode; buildForm swaps rows when the
     * page changes.
     */
    short[] formSelections;
    short formSelection;
    /**
     * Row to select on the next buildForm call instead of the remembered one; -1 means none.
     */
    short pendingSelection;
    String serviceCode;
    String attachment;
    String messageText;
    /**
     * Form page shown by the list menu: 0 none, 1 or 2 message page (2 when an attachment is set),
     * 3 recipients, 4 page with service code, number and tariff, 5 saved numbers, 6 phone
     * contacts, 7 while a Prompt is open, 12 tariff list.
     */
    byte formMode;
    /**
     * Page to return to after the Prompt opened by openInput closes; -1 when no Prompt result is
     * pending.
     */
    byte returnMode;
    byte previousMode;
    String[] infoSoftLabels;
    int[] propertyKey;
    /**
     * Steps done on the loading screen, or -1 when no loading screen is active; only at -1 does
     * repaintNow pace frames to 77 ms.
     */
    int loadingProgress;
    /**
     * Total steps of the current loading screen, set by startLoading.
     */
    int loadingSteps;
    /**
     * Frames to wait before updateFrame shows the Prompt. While key 5 is held, or during scenes
     * 911 and 22, it stops counting and updateFrame discards the key.
     */
    int inputDelay;
    /**
     * Prefix read from the tariff table by loadTariffs and put at the start of a page 4 message.
     */
    String tariffPrefix;
    /**
     * Quoted characters collected by checkField that the allowed symbol list lacks; showDialog
     * puts them into dialog 7 and resets the field to "".
     */
    String invalidChars;
    static int[][] classKeys;
    long logTime;
    long logTime2;
    long paintTime;
    /**
     * Entries in the history arrays; addHistory keeps it at 7 or fewer.
     */
    short historyCount;
    /**
     * Phone contacts read by buildContactList, kept in sorted order and reused on later calls.
     */
    String[] contactNames;
    String[] contactNumbers;
    /**
     * Dialog text wrapped to the box width by showDialog and drawn by paint.
     */
    String[] dialogLines;
    /**
     * Tariff rows from tc.png: cell 0 is the label shown on page 12, cell 1 the destination passed
     * to MessageSender.sendSms and listed in send reports (loadTariffs replaces it), and cell 2 is
     * appended to dialog 8.
     */
    String[][] tariffs;
    /**
     * Text shown by any dialog whose first text cell is "deal".
     */
    String dealText;
    /**
     * Characters accepted by checkField type 1; an empty string accepts every character.
     */
    String allowedSymbols;
    /**
     * True when the message text is held in converted form; toggleUnicode switches it and keeps
     * originalText to switch back.
     */
    boolean unicodeMode;
    String originalText;
    /**
     * Six bytes per history entry: the year minus 2000 followed by five more fields that
     * buildHistoryList prints as a date and a time.
     */
    byte[][] historyDates;
    String[] historyTexts;
    String[] historyNames;
    String[] historyNumbers;
    String[] historyTitles;
    /**
     * Saved numbers and their names, newest first, at most 49 entries; addSavedNumber ignores
     * numbers already present.
     */
    String[] savedNumbers;
    short savedCount;
    String[] savedNames;
    /**
     * Rows parsed from the tree resource by parseTree; a row with three or more cells names a
     * group, and its third cell is a decimal row number.
     */
    String[][] menuTree;
    Thread thread;
    /**
     * Start and end of the last repaintNow call, read by throttle to pad frames and shown by the
     * debug overlay.
     */
    long frameStartTime;
    long frameEndTime;
    long tickStart;
    long tickEnd;
    long flowStart;
    long flowEnd;
    /**
     * Minimum ms per loading step, 100 / loadingSteps through reciprocals; stepLoading paces with
     * it.
     */
    int frameInterval;
    /**
     * Time of the previous loading step, which stepLoading uses to pace the next one.
     */
    long lastFrameTime;
    /**
     * When the current loading screen started; finishLoading keeps it up for at least 500 ms from
     * here.
     */
    long loadingStart;
    /**
     * Time of the last notice blink; showNotice blinks at most once every 2.5 s.
     */
    long lastBlinkTime;
    /**
     * Text tables from tm.png and tmr.png; dialogTexts is indexed by dialog id, and each dialog
     * row's last cell may be "c".
     */
    String[][] texts;
    String[][] dialogTexts;
    /**
     * Cached result of supportsAlpha: -1 untested, 0 no blending, 1 blending.
     */
    static int alphaSupport;
    byte dialogKind;
    /**
     * 0 shows menus as a grid through ItemListScreen, 1 as a list through ScrollableMenu; run sets
     * 0.
     */
    byte menuStyle;
    /**
     * 1 when the open dialog asks for confirmation; paint draws dialogButtons + 1 buttons, and
     * drawSprite treats a select press differently when it is 0.
     */
    byte dialogButtons;
    /**
     * Row of tariffs used by page 4, restored from Storage.data[21].
     */
    byte tariffIndex;
    short maxIconWidth;
    /**
     * True only during the synchronous repaint in showNotice, which then draws the notice banner
     * instead of the scene.
     */
    boolean noticeVisible;
    boolean touchScrolling;
    short iconSpacing;
    Object pendingMenu;

    static {
        bufferSize = 1024;
        // The tag is cut to 4 characters by run and then gets p, and d in demo mode, appended.
        buildTag = "bkg1";
        // character codes of a property name and of a messaging class name
        classKeys = new int[][]{{110, 111, 116, 83, 77, 83},
                {106, 97, 118, 97, 120, 46, 119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103,
                105, 110, 103, 46, 77, 101, 115, 115, 97, 103, 101}};
        // -1 makes supportsAlpha run its pixel test on first use.
        alphaSupport = -1;
    }

    /**
     * Reads the screen size once; the rest of this class uses screenWidth and screenHeight. The
     * thread is created here but only started by launch.
     */
    public GameEngine() {
        new Random();
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        tallScreen = true;
        showListHeader = true;
        iconsEnabled = true;
        canvasShown = true;
        menuStyle = 1;
        padding = 3;
        hasSiteUrl = true;
        useBackground = true;
        sceneState = -1;
        reciprocalCount = 250;
        tariffIndex = 0;
        invalidChars = "";
        dialogButtons = 0;
        customDialogBackground = false;
        noticeVisible = false;
        noticeFrame = 0;
        noticeBlink = false;
        lastBlinkTime = 0L;
        dialogScroll = 0;
        arrowBounce = 0;
        dialogReset = false;
        arrowX = -10;
        arrowY = -10;
        dialogUnlocked = true;
        debugOverlay = false;
        maxIconWidth = 0;
        maxIconHeight = 0;
        lowMemoryMode = false;
        copyImageFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        frameInterval = 0;
        loadingSteps = 0;
        loadingProgress = -1;
        loadingStart = 0L;
        useTransliteration = false;
        contactsSupported = false;
        unicodeMode = false;
        originalText = "";
        gridPage = 0;
        iconCount = 0;
        textCount = 0;
        reservedLimit = 250;
        demoMode = false;
        // These code arrays are turned into resource and property names by Storage.decode in run.
        checkResourceKey = new int[]{1296389185, 759778886, 793592142, 1229342035, 1412320582};
        propertyKey = new int[]{1399874915, 1768319331, 1635019119, 1845493760};
        signatureKey = new int[]{1296647248, 758263344};
        infoResourceKey = new int[]{1684368640};
        (new int[1])[0] = 1819934720;
        throttleFrames = true;
        ignoreNextKey = false;
        running = true;
        keyHandled = false;
        frameDelay = 0L;
        restartRequested = false;
        blankEnabled = true;
        blankFrames = 0;
        blankColor = 0;
        demoFlag = true;
        savedMenuLevel = 0;
        infoTimer = 0L;
        infoCounter = 0;
        infoUnlockTime = 0L;
        showInfoIntro = true;
        choosingPayment = false;
        paymentOptionCount = 1;
        // Each array holds the character codes of one application property name; decode builds the
        // string when buildInfo needs it.
        paymentPropertyKeys = new int[][]{{83, 104, 111, 114, 116, 45, 78, 117, 109, 98, 101, 114}, {67, 111, 100, 101},
                {80, 97, 121, 109, 101, 110, 116, 45, 84, 101, 120, 116}};
        gamePropertyPrefix = new int[]{71, 97, 109, 101, 45};
        paymentValues = new String[paymentPropertyKeys.length];
        infoHasAction = false;
        infoMargin = 3;
        // First info box, centred with a margin; on a 240 x 320 screen it is 236 x 307 at (2, 6)
        // until buildInfo sets its own size.
        infoWidth = screenWidth - 4;
        infoHeight = screenHeight - 10 - infoMargin;
        infoLeft = screenWidth - infoWidth >> 1;
        infoTop = screenHeight - infoHeight >> 1;
        infoMinHeight = 0;
        infoLineGap = 2;
        infoScroll = 0;
        restoredState = false;
        historyCount = 0;
        // Zero-length history and saved arrays let addHistory and addSavedNumber copy old entries
        // without null checks.
        historyNumbers = new String[historyCount];
        historyNames = new String[historyCount];
        historyTitles = new String[historyCount];
        historyDates = new byte[historyCount][6];
        historyTexts = new String[historyCount];
        savedCount = 0;
        savedNumbers = new String[savedCount];
        savedNames = new String[savedCount];
        savedLengthLimit = 15;
        dealDialog = false;
        twoLineDialog = false;
        dialogOverride = "";
        skipPaintFrames = 0;
        successDialog = false;
        dialogKind = 0;
        dialogConfirmed = false;
        formMode = 0;
        returnMode = -1;
        previousMode = 0;
        // One remembered row for each formMode value up to 12.
        formSelections = new short[13];
        formSelection = 0;
        messageText = "";
        attachment = "";
        listCapacity = 15;
        serviceCode = "";
        phoneNumber = "";
        senderName = "";
        menuTitle = "";
        pendingSelection = -1;
        contactNumbers = null;
        contactNames = null;
        sendSucceeded = false;
        repeatArmed = false;
        inputLocked = false;
        heldKey = 0;
        repeatDelay = 0;
        externalScreenShown = false;
        reservedFlag = false;
        scrollStep = 1;
        backPress = 0;
        selectPress = 0;
        pressTicks = 3;
        menuPath = new short[5];
        menuSelections = new short[8];
        menuTitles = new String[5];
        menuLevel = 0;
        textIndent = 0;
        selectRepeat = 0;
        selectHighlight = 0;
        tariffsLoaded = false;
        inputDelay = 0;
        upCooldown = 0;
        downCooldown = 0;
        keyCooldown = 0;
        cheatStepAlt = -1;
        cheatStep = -1;
        rightSoftKey = KEY_POUND;
        keyPressedFlag = false;
        specialKeyPressed = false;
        keyCode = 0;
        keyConsumed = true;
        keyReleasePending = false;
        progressWidth = 2;
        fadeAlpha = 0;
        fadeColor = 0;
        blinkCounter = 0;
        thread = new Thread(this);
    }

    /**
     * Puts the entry at index 0 and shifts older ones down, rebuilding all five arrays. The text
     * is cut to 29 characters and a name of 20 or more characters to 20 plus "...". The date comes
     * from codec, which must exist by then.
     */
    private void addHistory(String name, String title, String number, String text) {
        String shortText = DataCodec.truncate(text, 29);
        // The count grows only while below 7. Example: with 6 entries it becomes 7; with 7 it
        // stays 7, so only six old entries are copied and the oldest drops.
        if (historyCount + 1 < 8) {
            historyCount++;
        }
        String[] numbers = new String[historyCount];
        String[] names = new String[historyCount];
        String[] titles = new String[historyCount];
        byte[][] dates = new byte[historyCount][];
        String[] messages = new String[historyCount];
        numbers[0] = number;
        names[0] = name.length() < 20 ? name : new StringBuffer().append(DataCodec.truncate(name, 20)).append("...").toString();
        titles[0] = title;
        dates[0] = codec.currentDate();
        messages[0] = shortText;
        // Copies historyCount - 1 old entries, which is all of them while the count grows and all
        // but the last once it is capped.
        for (int i = 0; i < historyCount - 1; i++) {
            numbers[i + 1] = historyNumbers[i];
            names[i + 1] = historyNames[i];
            titles[i + 1] = historyTitles[i];
            dates[i + 1] = historyDates[i];
            messages[i + 1] = historyTexts[i];
        }
        historyNumbers = numbers;
        historyNames = names;
        historyTitles = titles;
        historyDates = dates;
        historyTexts = messages;
    }

    /**
     * Page 2 names start with texts[11][9]; page 4 entries use the service code as title and the
     * typed number, other pages the recipient at index together with its name.
     */
    private void addHistoryEntry(int mode, int index) {
        addHistory(new StringBuffer().append(mode == 2 ? texts[11][9] : "")
                .append(recipientNames != null && recipientNames[index] != null && mode != 4 ? recipientNames[index] : "")
                .toString(), mode == 4 ? serviceCode : "", mode == 4 ? phoneNumber : recipientNumbers[index], messageText);
    }

    /**
     * Returns false without change when the number is already saved, by exact string match;
     * otherwise puts it first and, once 49 entries are reached, drops the last one.
     */
    private boolean addSavedNumber(String number, String name) {
        for (int i = 0; i < savedNumbers.length; i++) {
            if (savedNumbers[i].equals(number)) {
                return false;
            }
        }
        if (savedCount + 1 < 50) {
            savedCount++;
        }
        String[] numbers = new String[savedCount];
        String[] names = new String[savedCount];
        numbers[0] = number;
        names[0] = name;
        for (int i = 0; i < savedCount - 1; i++) {
            numbers[i + 1] = savedNumbers[i];
            names[i + 1] = savedNames[i];
        }
        savedNumbers = numbers;
        savedNames = names;
        return true;
    }

    /**
     * Switching on stores the current text as originalText and replaces messageText with its
     * converted form. Switching off restores originalText; if the text was edited since the
     * conversion, dialog 5 asks first, and refusing keeps the mode on together with the edited
     * text.
     */
    private void toggleUnicode() {
        if (!unicodeMode) {
            if (!originalText.equals(messageText)) {
                originalText = messageText;
            }
            messageText = Prompt.convertText(originalText);
        } else if (!messageText.equals(originalText)) {
            String converted = Prompt.convertText(originalText);
            // The text differs from the conversion of originalText only when it was changed after
            // switching on.
            if (!messageText.equals(converted)) {
                if (!showMessage(5, true)) {
                    return;
                }
                messageText = originalText;
            } else {
                messageText = originalText;
            }
        }
        unicodeMode = !unicodeMode;
    }

    /**
     * A negative colour is drawn as black. When a background image exists it covers the fill;
     * otherwise the fill is simply drawn again.
     */
    public final void fillBackground(int color, Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (color < 0) {
            color = 0;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets infoTimer to 1, the only value with which updateInfo builds the info text, and forces
     * menuLevel to 1 because updateInfo throws the info away at level 0.
     */
    final void showInfo() {
        infoLines = null;
        infoTimer = 1L;
        savedMenuLevel = menuLevel;
        menuLevel = 1;
    }

    /**
     * Clears selections, history, saved numbers and the form, and writes the storage with slot 20
     * at 0 so loadState restores nothing on the next start.
     */
    public final void resetAll() {
        resetSelections();
        clearHistory();
        clearSavedNumbers();
        resetForm();
        Storage.data[20] = 0;
        Storage.dirty = true;
        Storage.save();
    }

    private void resetSelections() {
        // Any value other than 31 in slot 20 marks the stored state invalid for loadState.
        Storage.data[20] = 0;
        if (menuSelections == null) {
            menuSelections = new short[5];
        }
        // Existing menuPath entries are left as they are; only a newly made array starts at zeros,
        // while menuSelections is always zeroed.
        if (menuPath == null) {
            menuPath = new short[5];
            for (int i = 0; i < menuPath.length; i++) {
                menuPath[i] = 0;
            }
        }
        for (int i = 0; i < menuSelections.length; i++) {
            menuSelections[i] = 0;
        }
    }

    /**
     * Replaces the history arrays with empty ones so later copies and saveState still have arrays
     * to work on.
     */
    private void clearHistory() {
        historyCount = 0;
        historyNumbers = null;
        historyNames = null;
        historyDates = null;
        historyTexts = null;
        historyNumbers = new String[historyCount];
        historyNames = new String[historyCount];
        historyDates = new byte[historyCount][6];
        historyTexts = new String[historyCount];
    }

    /**
     * Cancels armed select and back countdowns and the key cooldown, so a dialog opened during a
     * press starts from an idle keypad.
     */
    private void resetPressState() {
        selectPress = 0;
        backPress = 0;
        keyCooldown = 0;
        selectHighlight = 0;
        keyCode = 0;
    }

    /**
     * Empties the message form and its remembered rows; formMode 0 means no form page.
     */
    private void resetForm() {
        formMode = 0;
        formSelections = null;
        formSelections = new short[13];
        messageText = "";
        attachment = "";
        recipientNumbers = null;
        serviceCode = "";
    }

    private void clearSavedNumbers() {
        savedCount = 0;
        savedNumbers = null;
        savedNumbers = new String[savedCount];
    }

    /**
     * Only the list menu pages; the grid menu ignores keys 1 and 3.
     */
    private final synchronized void pageUp() {
        switch (sceneState) {
            case 0:
                return;
            case 1:
                listMenu.pageUp();
                break;
            default:
                break;
        }
    }

    private final void pageDown() {
        switch (sceneState) {
            case 0:
                return;
            case 1:
                listMenu.pageDown();
                break;
            default:
                break;
        }
    }

    private final void toggleLowMemory() {
        lowMemoryMode = !lowMemoryMode;
    }

    /**
     * Each press moves one row. A list scrolled fast (flickCount above 7, 21, 35) moves up to
     * four rows per press.
     */
    private final void moveDown() {
        if (downCooldown < 1) {
            downCooldown += 2;
        }
        // Any manual move means the selection no longer comes from restored data.
        restoredState = false;
        switch (sceneState) {
            case 0:
                gridMenu.nextRow();
                return;
            case 1:
                listMenu.scrollDown();
                if (listMenu.flickCount > 7) {
                    listMenu.scrollDown();
                }
                if (listMenu.flickCount > 21) {
                    listMenu.scrollDown();
                }
                if (listMenu.flickCount > 35) {
                    listMenu.scrollDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back is deferred like select: the first call only arms the countdown, and tickPress calls
     * again once it has run out. Inside a menu it leaves one level, rebuilding the parent as a
     * list, or at level 0 as a grid or list by menuStyle; at the top level it asks with dialog 23
     * and ends the loop on yes.
     */
    private final void goBack() {
        if (!consumeBackPress()) {
            return;
        }
        // Only a menu scene at level 0 or below reaches the exit question at the end; every other
        // case navigates.
        if (sceneState != 0 && sceneState != 1 || menuLevel > 0) {
            switch (sceneState) {
                case 0:
                    running = false;
                    return;
                case 1:
                    {
                        // menuLevel is read after back(), so a back that took the level below 0
                        // ends the application.
                        String result = listMenu.back();
                        if (menuLevel < 0) {
                            running = false;
                            return;
                        }
                        // Compared by reference, so ScrollableMenu must return this same literal; an
                        // equal string built at run time would not match.
                        if (result == "open_my_interface_select") {
                            if (menuLevel > 0) {
                                if (sceneState == 0 && menuStyle == 0) {
                                    if (!restoredState) {
                                        menuSelections[menuLevel + 1] = gridMenu.selected;
                                    }
                                    gridMenu = null;
                                } else if ((sceneState != 0 || menuStyle == 1) && !listMenu.persistent) {
                                    // The list being left keeps its row in
                                    // menuSelections[menuLevel + 1] unless the selection came from
                                    // restored data.
                                    if (!restoredState) {
                                        menuSelections[menuLevel + 1] = (short) (byte) listMenu.selectedIndex;
                                    }
                                    listMenu = null;
                                }
                                restoredState = false;
                                // The parent list gets its arrow layout when its tree row has
                                // three or more cells.
                                listMenu = new ScrollableMenu(menuTree[menuPath[menuLevel]].length >= 3,
                                        fitTitle(menuTitles[menuLevel]), this);
                                if (!showListHeader && (sceneState != 0 || menuStyle == 1)) {
                                    listMenu.headerHeight = 0;
                                }
                                // A stored index past the new list wipes every selection, so the
                                // list opens at row 0 instead of out of range.
                                if (menuSelections[menuLevel] >= listMenu.items.length) {
                                    resetSelections();
                                }
                                listMenu.selectedIndex = menuSelections[menuLevel];
                                listMenu.scrollToSelection();
                                sceneState = 1;
                                return;
                            }
                            // At level 0 the top menu is rebuilt in the style chosen by menuStyle
                            // and shown as scene 0.
                            if (sceneState == 0 && menuStyle == 0) {
                                menuSelections[menuLevel + 1] = gridMenu.selected;
                                gridMenu = null;
                            } else if (sceneState != 0 && !listMenu.persistent) {
                                menuSelections[menuLevel + 1] = listMenu.selectedIndex;
                                listMenu = null;
                            }
                            if (menuStyle == 1) {
                                listMenu = new ScrollableMenu(true, fitTitle(menuTitles[menuLevel]), this);
                                if (menuSelections[menuLevel] >= listMenu.items.length) {
                                    resetSelections();
                                }
                                listMenu.selectedIndex = menuSelections[menuLevel];
                                listMenu.scrollToSelection();
                            }
                            if (menuStyle == 0) {
                                gridMenu = new ItemListScreen(this);
                                gridMenu.moveTo(menuSelections[menuLevel]);
                                gridMenu.clampScroll();
                            }
                            sceneState = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // Marks the key handled so run does not process the same held # again after the dialog.
        keyHandled = true;
        // Dialog 23 is a yes or no question; only yes stops the loop, after which run saves and
        // exits.
        if (showMessage(23, true)) {
            switch (sceneState) {
                case 0:
                    running = false;
                    return;
                case 1:
                    {
                        listMenu.back();
                        running = false;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Deferred like goBack. Opens the selected item through the menu; when the menu answers with
     * the literal "open_my_interface_select", compared by reference, a new level was entered, so
     * the current screen is dropped and a list for menuPath[menuLevel] is built.
     */
    private final void select() {
        if (!consumeSelectPress()) {
            return;
        }
        switch (sceneState) {
            case 0:
            case 1:
                {
                    String result;
                    if (sceneState == 0) {
                        result = gridMenu.openItem();
                    } else {
                        result = listMenu.select();
                    }
                    if (result == "open_my_interface_select") {
                        if (sceneState == 0) {
                            if (!sendSucceeded) {
                                // The menu being left records its row at menuLevel - 1; after a
                                // successful send the stored row is left as it is.
                                menuSelections[menuLevel - 1] = gridMenu.selected;
                            }
                            gridMenu = null;
                            // Leaving the grid frees its icons in low memory mode.
                            releaseIcons();
                        } else {
                            if (!sendSucceeded) {
                                menuSelections[menuLevel - 1] = listMenu.selectedIndex;
                            }
                            listMenu = null;
                        }
                        sendSucceeded = false;
                        listMenu = new ScrollableMenu(menuTree[menuPath[menuLevel]].length >= 3,
                                fitTitle(menuTitles[menuLevel]), this);
                        if (!showListHeader && sceneState != 0) {
                            listMenu.headerHeight = 0;
                        }
                        // After a restore the new list reopens at its remembered row, capped at
                        // the item count; form pages, with formMode above 0, keep the row the new
                        // menu picked.
                        if (restoredState) {
                            if (!showListHeader && sceneState != 0) {
                                listMenu.headerHeight = 0;
                            }
                            if (menuSelections[menuLevel] >= listMenu.items.length) {
                                resetSelections();
                            }
                            if (formMode <= 0) {
                                listMenu.selectedIndex = menuSelections[menuLevel];
                                if (listMenu.selectedIndex > listMenu.items.length) {
                                    listMenu.selectedIndex = (short) listMenu.items.length;
                                }
                            }
                            listMenu.scrollToSelection();
                        }
                        sceneState = 1;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Left and right move between grid items or act on the list, and clear restoredState like
     * every move.
     */
    private final void moveLeft() {
        restoredState = false;
        switch (sceneState) {
            case 0:
                gridMenu.previousItem();
                return;
            case 1:
                listMenu.left();
                break;
            default:
                break;
        }
    }

    private final void moveRight() {
        restoredState = false;
        switch (sceneState) {
            case 0:
                gridMenu.nextItem();
                return;
            case 1:
                listMenu.right();
                break;
            default:
                break;
        }
    }

    // the first press arms the countdown, the action runs once it has expired
    private final boolean consumeBackPress() {
        if (backPress >= 0) {
            backPress = pressTicks;
            keyCooldown = pressTicks;
            return false;
        }
        backPress = 0;
        return true;
    }

    /**
     * Returns false and arms the countdown on a first press. Returns true when tickPress calls it
     * with selectPress at -1, or at once when selectRepeat is positive, in which case
     * selectHighlight keeps the pressed image for pressTicks frames.
     */
    private final boolean consumeSelectPress() {
        if (selectPress >= 0 && selectRepeat <= 0) {
            selectPress = pressTicks;
            keyCooldown = pressTicks;
            return false;
        }
        if (selectRepeat > 0) {
            selectHighlight = pressTicks;
        }
        selectPress = 0;
        return true;
    }

    /**
     * Same scheme as moveDown with negative flick counts: below -7, -21 and -35 each add one more
     * row.
     */
    private final void moveUp() {
        if (upCooldown < 1) {
            upCooldown = 2;
        }
        restoredState = false;
        switch (sceneState) {
            case 0:
                gridMenu.previousRow();
                return;
            case 1:
                listMenu.scrollUp();
                if (listMenu.flickCount < -7) {
                    listMenu.scrollUp();
                }
                if (listMenu.flickCount < -21) {
                    listMenu.scrollUp();
                }
                if (listMenu.flickCount < -35) {
                    listMenu.scrollUp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per frame, from updateFrame with perform true and from showDialog with perform
     * false. Example with pressTicks 3: a press sets keyCooldown to 3; the next three calls count
     * it to 0 without acting, because idle is 1 only when the cooldown was already 0 on entry, and
     * the fourth call sets the countdown to -1 and calls select or goBack. With perform false the
     * countdown is simply cleared on the third call.
     */
    private void tickPress(boolean perform) {
        if (downCooldown > 0) {
            downCooldown--;
        }
        if (upCooldown > 0) {
            upCooldown--;
        }
        if (selectHighlight > 0) {
            selectHighlight--;
        }
        if (selectRepeat > 0) {
            selectRepeat--;
        }
        int idle = 1;
        if (keyCooldown > 0) {
            keyCooldown--;
            idle = 0;
        }
        // Select is handled before back; a back that runs returns at once, so nothing else happens
        // this frame.
        if (keyCooldown <= 0 && (idle != 0 || !perform)) {
            if (selectPress > 0) {
                selectPress = -1;
                if (perform) {
                    select();
                } else {
                    selectPress = 0;
                }
            }
            if (backPress > 0) {
                backPress = -1;
                if (perform) {
                    goBack();
                    return;
                }
                backPress = 0;
            }
        }
    }

    /**
     * Drops images whose sprite kind in row 6 is 1, found through the last table row; loadImages
     * loads them again later. Nothing happens unless low memory mode is on.
     */
    private void releaseIcons() {
        if (lowMemoryMode) {
            for (int i = 0; i < spriteTable[6].length; i++) {
                if (spriteTable[6][i] == 1 && images[spriteTable[spriteTable.length - 1][i]] != null) {
                    images[spriteTable[spriteTable.length - 1][i]] = null;
                }
            }
            return;
        }
    }

    /**
     * Trims spaces at both ends of each line in place and returns the same array. A line of only
     * spaces stays as it is, since start passes end; an empty line is skipped.
     */
    public static String[] trimAll(String[] lines) {
        if (lines == null) {
            return null;
        }
        if (lines == null) {
            return null;
        }
        for (byte index = 0; index < lines.length; index++) {
            int start = 0;
            int end;
            if ((end = lines[index].length() - 1) >= 0) {
                for (; start < lines[index].length() && lines[index].charAt(start) == ' '; start++) {}
                for (; end >= 0 && lines[index].charAt(end) == ' '; end--) {}
                if (start < ++end) {
                    lines[index] = lines[index].substring(start, end);
                }
            }
        }
        return lines;
    }

    /**
     * Fills a rectangle with bands step pixels thick. Each band's channels start at the larger of
     * the two end values, kept times 64, and drop by their share of the difference per band, so
     * the first band is the brightest: at the top for direction 82, the bottom for 28, the left
     * for 64 and the right for 46.
     */
    private void drawGradientStrip(Graphics graphics, int x, int y, int width, int height, int step, int red1,
            int green1, int blue1, int red2, int green2, int blue2, int direction) {
        if (direction == 28) {
            y -= step;
            height += step;
        }
        if (direction == 82) {
            height += step;
        }
        if (direction == 46) {
            x -= step;
            width += step;
        }
        if (direction == 64) {
            width += step;
        }
        // steps is the number of bands, length / step through the reciprocal table. Example from
        // drawProgressGradient on a 240-pixel strip: width becomes 241 and steps 241; green goes
        // from 134 to 107, so its drop is 27 * 64 * 271 >> 16 = 7 per band, from 8576 down to
        // about 6880, which is 107 after >> 6.
        int steps = 3;
        if (direction == 46 || direction == 64) {
            steps = width * reciprocals[step] >> 16;
        }
        if (direction == 28 || direction == 82) {
            steps = height * reciprocals[step] >> 16;
        }
        int redStep;
        int greenStep;
        int blueStep;
        // Band counts of 250 or more fall outside the reciprocal table and use a real division.
        if (steps < reciprocalCount) {
            redStep = Math.abs(red2 - red1) * 16 * 4 * reciprocals[steps] >> 16;
            greenStep = Math.abs(green2 - green1) * 16 * 4 * reciprocals[steps] >> 16;
            blueStep = Math.abs(blue2 - blue1) * 16 * 4 * reciprocals[steps] >> 16;
        } else {
            redStep = Math.abs(red2 - red1) * 16 * 4 / steps;
            greenStep = Math.abs(green2 - green1) * 16 * 4 / steps;
            blueStep = Math.abs(blue2 - blue1) * 16 * 4 / steps;
        }
        // A channel whose ends are equal still drops 1/64 per band, so it dims slightly instead of
        // staying flat.
        if (redStep <= 0) {
            redStep = 1;
        }
        if (greenStep <= 0) {
            greenStep = 1;
        }
        if (blueStep <= 0) {
            blueStep = 1;
        }
        int red = Math.max(red2, red1) * 16 * 4;
        int green = Math.max(green2, green1) * 16 * 4;
        int blue = Math.max(blue2, blue1) * 16 * 4;
        for (short row = 0; row <= steps; row++) {
            red -= redStep;
            green -= greenStep;
            blue -= blueStep;
            if (red < 0) {
                red = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            // Colours are kept times 64 and shifted back by 6 when set.
            graphics.setColor(red >> 6, green >> 6, blue >> 6);
            if (direction == 46) {
                graphics.fillRect(x + (width - row * step), y, step, height);
            }
            if (direction == 28) {
                graphics.fillRect(x, y + (height - row * step), width, step);
            }
            if (direction == 64) {
                if (row >= steps) {
                    return;
                }
                graphics.fillRect(x + row * step, y, step, height);
            }
            if (direction == 82) {
                if (row >= steps) {
                    return;
                }
                graphics.fillRect(x, y + row * step, width, step);
            }
        }
    }

    /**
     * Horizontal gradient from (0,134,255) to (0,107,140), brightest at the right, one pixel tall
     * on screens up to 240 pixels high and two above.
     */
    private void drawProgressGradient(Graphics graphics, int x, int y) {
        drawGradientStrip(graphics, x, y, screenWidth, screenHeight <= 240 ? 1 : 2, 1, 0, 134, 255, 0, 107, 140, 46);
    }

    /**
     * Draws two gradients that meet at splitPercent of the length: colour 1 to colour 2, then
     * colour 2 to colour 3. Which end of each part is brighter is decided by comparing only the
     * red values, since drawGradientStrip always starts from the larger value. Example: a 4-pixel
     * length at 33 percent splits at 4 * 33 * 655 >> 16 = 1.
     */
    private void drawTwoToneGradient(Graphics graphics, int x, int y, int width, int height, int step, int red1,
            int green1, int blue1, int red2, int green2, int blue2, int red3, int green3, int blue3, int direction,
            int splitPercent) {
        if (direction == 46 || direction == 64) {
            int split = width * splitPercent * reciprocals[100] >> 16;
            drawGradientStrip(graphics, x, y, split, height, step, red1, green1, blue1, red2, green2, blue2,
                    red1 < red2 ? 46 : 64);
            drawGradientStrip(graphics, x + split, y, width - split, height, step, red2, green2, blue2, red3, green3,
                    blue3, red1 > red2 ? 46 : 64);
        }
        if (direction == 28 || direction == 82) {
            int split = height * splitPercent * reciprocals[100] >> 16;
            drawGradientStrip(graphics, x, y, width, split, step, red1, green1, blue1, red2, green2, blue2,
                    red1 < red2 ? 28 : 82);
            drawGradientStrip(graphics, x, y + split, width, height - split, step, red2, green2, blue2, red3, green3,
                    blue3, red1 > red2 ? 28 : 82);
        }
    }

    /**
     * Fixed blue palette for frame sides and scrollbars: (63,111,143) to (27,42,60) at the split,
     * then on to (199,231,246).
     */
    private void drawFrameGradient(Graphics graphics, int x, int y, int width, int height, int direction,
            int splitPercent) {
        drawTwoToneGradient(graphics, x, y, width, height, 1, 63, 111, 143, 27, 42, 60, 199, 231, 246, direction,
                splitPercent);
    }

    /**
     * Anchor codes follow a keypad grid: 1 top left, 2 top centre, 3 top right, 4 middle left, 5
     * centre, 6 middle right, 7 bottom left, 9 bottom right, and 8 shifts the same way as 5 here.
     * With clip set, an image entirely off screen is skipped and the clip is cut to its visible
     * part; the clip stays set, so callers reset it afterwards.
     */
    public final void drawImage(Graphics graphics, Image image, int x, int y, int anchor, boolean clip) {
        if (image == null) {
            return;
        }
        switch (anchor) {
            case 2:
                x -= image.getWidth() >> 1;
                break;
            case 3:
                x -= image.getWidth();
                break;
            case 4:
                y -= image.getHeight() >> 1;
                break;
            case 5:
                y -= image.getHeight() >> 1;
                x -= image.getWidth() >> 1;
                break;
            case 6:
                y -= image.getHeight() >> 1;
                x -= image.getWidth();
                break;
            case 7:
                y -= image.getHeight();
                break;
            case 8:
                y -= image.getHeight() >> 1;
                x -= image.getWidth() >> 1;
                break;
            case 9:
                y -= image.getHeight();
                x -= image.getWidth();
                break;
            default:
                break;
        }
        if (clip) {
            short maxX = screenWidth;
            short maxY = screenHeight;
            int right = x + image.getWidth();
            int bottom = y + image.getHeight();
            if (x > screenWidth || y > screenHeight || right < 0 || bottom < 0) {
                return;
            }
            if (right > maxX) {
                right = maxX;
            }
            if (bottom > maxY) {
                bottom = maxY;
            }
            short clipX = (short) x;
            short clipY = (short) y;
            if (clipX < 0) {
                right = (short) (right + clipX);
                clipX = 0;
            }
            if (clipY < 0) {
                bottom = (short) (bottom + clipY);
                clipY = 0;
            }
            if (right - x == 0 && bottom - y == 0) {
                return;
            }
            graphics.setClip(clipX, clipY, right - x, bottom - y);
        }
        // 20 is Graphics.TOP | Graphics.LEFT, because the position has already been moved to the
        // top left corner.
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Draws a bordered box with a dark top bar, a light bottom bar and gradient sides of width
     * border, optionally over the full-screen background and a translucent fill. The frame is left
     * out when a custom dialog image is in use. With buttons set it adds the left button, and for
     * buttons 2 also the right one, with labels centred on them; buttons stay hidden while a deal
     * dialog is still locked.
     */
    private void drawDialogFrame(Graphics graphics, int border, int x, int y, int width, int height, int buttons,
            boolean withBackground, boolean shaded) {
        graphics.setClip(x, y, width, height);
        if (withBackground) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
                graphics.drawImage(images[13], 0, 0, 20);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (images[13] != null) {
                    graphics.drawImage(images[13], 0, 0, 20);
                }
            }
        }
        if (!customDialogBackground || images[15] == null) {
            if (shaded && supportsAlpha()) {
                BaseCanvas.fillAlphaRect(graphics, x, y, width, height, 1268734, 40);
            }
            graphics.setColor(63, 111, 143);
            graphics.fillRect(x, y, width, border);
            graphics.setColor(199, 231, 246);
            graphics.fillRect(x, y + height - border, width, border);
            drawFrameGradient(graphics, x, y + border, border, height - border * 2, 82, 33);
            drawFrameGradient(graphics, x + width - border, y + border, border, height - border * 2, 82, 66);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        short maxX = screenWidth;
        short maxY = screenHeight;
        if (buttons != 0 && (dialogUnlocked || !dealDialog)) {
            // Two buttons label the left one texts[1][0], one button texts[1][1]; dialog 25 and
            // success reports replace these.
            String leftLabel = localize(buttons == 2 ? texts[1][0] : texts[1][1]);
            String rightLabel = localize(texts[1][2]);
            if (twoLineDialog) {
                leftLabel = localize(texts[9][0]);
                rightLabel = localize(texts[9][1]);
            }
            if (successDialog) {
                leftLabel = localize(texts[1][5]);
            }
            Math.max(font.stringWidth(leftLabel), font.stringWidth(rightLabel));
            // Labels are centred at (buttonWidth - padding) / 2 from each screen edge, where the
            // button image's height is taken off its width and padding added on both sides.
            int buttonWidth = images[16].getWidth() - images[16].getHeight() + padding * 2;
            int buttonHeight = images[16].getHeight() + (font.spacing >> 2);
            // Images 18 and 19 are the pressed forms of 16 and 17, shown while the press countdown
            // or highlight runs.
            drawImage(graphics, images[16 + (selectPress <= 0 && selectHighlight <= 0 ? 0 : 2)], 0, screenHeight, 7,
                    true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(graphics, leftLabel, (buttonWidth - padding >> 1) - (font.stringWidth(leftLabel) >> 1),
                    maxY - (font.height() >> 1) - (buttonHeight >> 1), 20);
            if (buttons == 2) {
                drawImage(graphics, images[17 + (backPress > 0 ? 2 : 0)], screenWidth, screenHeight, 9, true);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(graphics, rightLabel,
                        maxX - (buttonWidth - padding >> 1) - (font.stringWidth(rightLabel) >> 1),
                        maxY - (font.height() >> 1) - (buttonHeight >> 1), 20);
            }
        }
    }

    private void drawDialogFrame(Graphics graphics, int border, int x, int y, int width, int height, int buttons,
            boolean withBackground) {
        drawDialogFrame(graphics, border, x, y, width, height, buttons, withBackground, false);
    }

    /**
     * Hands siteUrl to the platform; when the request is accepted the main loop is stopped and
     * false returned, and true means the request threw.
     */
    final boolean openSite() {
        try {
            NET_Lizard.instance.platformRequest(siteUrl);
            running = false;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Decides whether a tree row leads to anything. A row with fewer than 3 cells is a leaf that
     * counts when the image /<cell 0>.png exists, except that names starting with i are hidden
     * while icons are off. A larger row's third cell, a decimal number, points one row past a
     * header row whose first cell is the child count. Example: "12" gives header row 11; if its
     * first cell is "3", rows 12 to 14 are checked recursively.
     */
    public final boolean hasMenuContent(int index) {
        if (menuTree[index].length < 3) {
            if (!iconsEnabled && menuTree[index][0].charAt(0) == 'i') {
                return false;
            }
            if (Storage.resources.resourceSize(
                    new StringBuffer().append("/").append(menuTree[index][0]).append(".png").toString()) > 0) {
                return true;
            }
            return false;
        }
        int groupStart = 0;
        int multiplier = 1;
        // Digits are read right to left, each times a growing power of ten; only the characters 0
        // to 9 give a meaningful value.
        for (int pos = menuTree[index][2].length() - 1; pos >= 0; pos--) {
            groupStart += (menuTree[index][2].charAt(pos) - 48) * multiplier;
            multiplier *= 10;
        }
        int header = groupStart - 1;
        int childCount = 0;
        int factor = 1;
        for (int pos = menuTree[header][0].length() - 1; pos >= 0; pos--) {
            childCount += (menuTree[header][0].charAt(pos) - 48) * factor;
            factor *= 10;
        }
        for (int child = header + 1; child < header + childCount + 1; child++) {
            if (hasMenuContent(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1 below 176 pixels wide, 2 up to 220, 3 wider; used for padding, font spacing and arrow
     * sizes.
     */
    public final byte fontScale() {
        return (byte) (screenWidth < 176 ? 1 : screenWidth <= 220 ? 2 : 3);
    }

    /**
     * Lists saved numbers no longer than maxLength as "name: number", or the bare number when no
     * name is stored; longer ones are left out. An empty store gives one placeholder line from
     * texts[3]. Example: saved numbers of 18 and 3 digits with maxLength 15 show only the second,
     * at row 0.
     */
    private String[] buildSavedList(int maxLength) {
        // Stored so savedEntryAt maps rows back with the same filter.
        savedLengthLimit = (short) maxLength;
        if (savedCount == 0) {
            String[] empty = new String[1];
            empty[0] = texts[3][0];
            return empty;
        }
        int skipped = 0;
        for (int i = 0; i < savedCount; i++) {
            if (savedNumbers[i].length() > maxLength) {
                skipped++;
            }
        }
        String[] entries = new String[savedCount - skipped];
        int offset = 0;
        for (int i = 0; i < savedCount && i - offset < entries.length; i++) {
            if (savedNumbers[i].length() <= maxLength) {
                if (savedNames[i] != null && !savedNames[i].equals("")) {
                    entries[i - offset] = new StringBuffer().append(savedNames[i]).append(": ").append(savedNumbers[i])
                            .toString();
                } else {
                    entries[i - offset] = savedNumbers[i];
                }
            } else {
                offset++;
            }
        }
        return entries;
    }

    /**
     * Returns {number, name} for a loaded contact, or null when contacts are missing or index is
     * out of range.
     */
    private String[] contactAt(int index) {
        String[] entry = new String[2];
        if (contactNumbers != null && contactNames != null && index < contactNumbers.length
                && index < contactNames.length) {
            entry[1] = contactNames[index];
            entry[0] = contactNumbers[index];
            return entry;
        }
        return null;
    }

    /**
     * Maps a row of the list made by buildSavedList back to {number, name}, skipping numbers
     * longer than savedLengthLimit the same way. It returns null only when nothing is saved; for a
     * row with no match both cells stay null.
     */
    private String[] savedEntryAt(int index) {
        if (savedNumbers != null && savedNumbers.length > 0) {
            short limit = savedLengthLimit;
            String[] entry = new String[2];
            int skipped = 0;
            for (int i = 0; i < savedCount; i++) {
                if (savedNumbers[i].length() > limit) {
                    skipped++;
                } else if (i - skipped == index) {
                    entry[0] = savedNumbers[i];
                    entry[1] = savedNames[i];
                }
            }
            return entry;
        }
        return null;
    }

    final String localize(String text) {
        if (useTransliteration) {
            return DataCodec.transliterate(text, true);
        }
        return text;
    }

    /**
     * On form pages it keeps the row icon only for list entries: rows from 2 on page 3, row 1 on
     * page 4, saved entries on page 5 (from row 1, or row 2 when contacts are supported), and
     * every row on page 6 once contacts are loaded. Other rows get null, and outside form pages
     * the icon is returned unchanged.
     */
    final Image filterIcon(Image image, int index) {
        if (formMode > 0 && listMenu != null) {
            short type = listMenu.toLogicalIndex(index);
            int visible = 0;
            if (formMode == 3 && type >= 2) {
                visible = 1;
            }
            if (formMode == 4 && type == 1) {
                visible = 1;
            }
            if (formMode == 5 && type >= (contactsSupported ? 2 : 1)) {
                visible = 1;
            }
            if (formMode == 6 && (contactNumbers != null || type >= (contactsSupported ? 2 : 1))) {
                visible = 1;
            }
            if (visible != 0) {
                return image;
            }
            return null;
        }
        return image;
    }

    /**
     * Two splash phases. The first fades in the image "lz", dropping fadeAlpha by 256 * 55 / 900 =
     * 15 per 55 ms frame, about a second in all, then grows the progress line for about 4.8 s;
     * failing to load that image stops the application. The second fades in /or.png and blinks
     * splashMessage until key 5 is pressed. Ends by switching to sceneState 0.
     */
    private final void showSplash() {
        try {
            splashImage = null;
            int loading = 1;
            String name = "lz";
            while (loading != 0) {
                try {
                    splashImage = Storage.loadImage(name);
                    splashImage = copyImage(splashImage);
                    loadingImage = Storage.loadImage("ld.png");
                    loading = 0;
                } catch (Exception e) {
                    running = false;
                    return;
                }
            }
            fadeColor = 0;
            fadeAlpha = 255;
            long frameTime = 55L;
            long fadeTime = 900L;
            while (fadeAlpha > 0) {
                long start = System.currentTimeMillis();
                repaintNow();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - start) < frameTime) {
                    try {
                        Thread.sleep(frameTime - elapsed);
                    } catch (Exception e) {}
                    elapsed = frameTime;
                }
                int fade;
                // At least 1 per frame, so the fade always ends even when frames take no time.
                if ((fade = (int) (256L * elapsed / fadeTime)) < 1) {
                    fade = 1;
                }
                fadeAlpha -= fade;
            }
            repaintNow();
            try {
                Thread.sleep(40L);
            } catch (Exception e) {}
            long last = System.currentTimeMillis();
            // Example: 240 pixels wide gives a target of 60 and 58 steps from the starting width
            // 2, so 4800 / 58 = 82 ms per pixel.
            int stepTime = 4800 / ((screenWidth >> 2) - progressWidth);
            while (progressWidth < screenWidth >> 2) {
                repaintNow();
                progressWidth++;
                long now;
                if ((now = System.currentTimeMillis()) - last < stepTime) {
                    try {
                        Thread.sleep(stepTime - (now - last));
                    } catch (Exception e) {}
                }
                last = now;
            }
            // Full width makes paint use the second, centred splash layout.
            progressWidth = screenWidth;
        } catch (Exception e) {}
        // Key 0 held at this point marks the stored state invalid, so the saved menu position and
        // lists are not restored.
        if (keyCode == KEY_NUM0) {
            Storage.data[20] = 0;
            Storage.dirty = true;
            Storage.save();
        }
        lastFrameTime = 0L;
        try {
            splashImage = null;
            int loading = 1;
            String name = "/or.png";
            while (loading != 0) {
                try {
                    splashImage = Storage.loadImage(name);
                    splashImage = copyImage(splashImage);
                    loading = 0;
                } catch (Exception e) {
                    // A missing second image skips the wait for key 5, since that loop needs
                    // splashImage.
                    loading = 0;
                }
            }
            fadeColor = 0;
            fadeAlpha = 255;
            long frameTime = 55L;
            long fadeTime = 900L;
            while (fadeAlpha > 0) {
                long start = System.currentTimeMillis();
                repaintNow();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - start) < frameTime) {
                    try {
                        Thread.sleep(frameTime - elapsed);
                    } catch (Exception e) {}
                    elapsed = frameTime;
                }
                int fade;
                if ((fade = (int) (256L * elapsed / fadeTime)) < 1) {
                    fade = 1;
                }
                fadeAlpha -= fade;
            }
            repaintNow();
            try {
                Thread.sleep(40L);
            } catch (Exception e) {}
            splashMessage = texts[6][0];
            keyCode = 0;
            while (splashImage != null && splashMessage != null) {
                // Clearing splashMessage ends the loop; keyCode is set meanwhile by keyPressed on
                // the UI thread.
                if (keyCode == KEY_NUM5) {
                    splashMessage = null;
                    blinkCounter = 0;
                }
                repaintNow();
                Thread.sleep(100L);
            }
        } catch (Exception e) {}
        sceneState = 0;
        splashImage = null;
    }

    /**
     * Renders the loading bar gradient once into a screen-wide image one pixel tall, which paint
     * later clips into cells.
     */
    private void createProgressStrip() {
        short width = screenWidth;
        Image image = Image.createImage(width, 1);
        Graphics graphics = image.getGraphics();
        graphics.setClip(0, 0, width, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        drawProgressGradient(graphics, 0, 0);
        progressStrip = image;
    }

    /**
     * Loads every slot marked available that is still empty, trying at most twice; the second try
     * follows a garbage collection and a 77 ms pause. Out-of-memory errors and other failures
     * leave the slot null. Each slot also advances the loading bar, and slots 0 to 10 record the
     * tallest height and the widest third of a width in maxIconHeight and maxIconWidth.
     */
    public final void loadImages() {
        maxIconWidth = 0;
        maxIconHeight = 0;
        if (images == null) {
            images = new Image[21];
        }
        for (byte index = 0; index < 21; index++) {
            advanceLoading();
            byte attempt = 0;
            if (imageAvailable[index]) {
                do {
                    // The loop repeats while the slot is empty, so this bound ends it after two
                    // failed tries.
                    if (attempt >= 2) {
                        break;
                    }
                    if (attempt > 0) {
                        System.gc();
                        try {
                            Thread.sleep(77L);
                        } catch (Exception e) {}
                    }
                    try {
                        try {
                            if (images[index] == null) {
                                images[index] = null;
                                images[index] = Storage.loadImage(
                                        new StringBuffer().append("/c").append(index).append(".png").toString());
                                if (index < 11) {
                                    if (images[index].getHeight() > maxIconHeight) {
                                        maxIconHeight = (short) images[index].getHeight();
                                    }
                                    int cellWidth;
                                    if ((cellWidth = images[index].getWidth() / 3) > maxIconWidth) {
                                        maxIconWidth = (short) cellWidth;
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {}
                    } catch (Exception e) {}
                    attempt++;
                } while (images[index] == null);
            }
        }
        // Slot 20 counts with its full width, unlike the thirds used for slots 0 to 10.
        if (images[20] != null) {
            if (images[20].getHeight() > maxIconHeight) {
                maxIconHeight = (short) images[20].getHeight();
            }
            if (images[20].getWidth() > maxIconWidth) {
                maxIconWidth = (short) images[20].getWidth();
            }
        }
    }

    /**
     * Reads the tariff table named by texts[5][0] only once: its row 1 cell 0 becomes tariffPrefix
     * and row 0 replaces cell 1 of each tariff row. Returns false when the table can't be read.
     */
    private boolean loadTariffs() {
        showNotice(0);
        if (tariffsLoaded) {
            return true;
        }
        String[][] table;
        try {
            table = Storage.resources.readTable(texts[5][0]);
            tariffPrefix = table[1][0];
        } catch (Exception e) {
            return false;
        }
        if (table == null) {
            return false;
        }
        // Only as many rows as both tables have are updated.
        for (int i = 0; i < tariffs.length && i < table[0].length; i++) {
            tariffs[i][1] = table[0][i];
        }
        showNotice(0);
        tariffsLoaded = true;
        return true;
    }

    /**
     * Runs after Storage.load and before loadState. Besides loading the tree, tables, logo,
     * background and early images, it fills reciprocals, which drawing code and startLoading need,
     * and counts the optional /iNN and /tNN images.
     */
    private void initResources() {
        contactsSupported = false;
        try {
            try {
                try {
                    // Contact support is judged only by whether the class can be loaded.
                    Class.forName("javax.microedition.pim.ContactList");
                    contactsSupported = true;
                } catch (Exception e) {
                    contactsSupported = false;
                }
            } catch (SecurityException e) {
                contactsSupported = false;
            }
        } catch (SecurityException e) {
            contactsSupported = false;
        }
        // Labels are transliterated on screens narrower than 176 pixels or at least 240 wide.
        if (screenWidth >= 176 && screenWidth < 240) {
            useTransliteration = false;
        } else {
            useTransliteration = true;
        }
        // The tall layout needs at least 200 pixels of height and a portrait shape.
        if (screenHeight < 200 || screenHeight <= screenWidth) {
            tallScreen = false;
        }
        loadMenuTree();
        try {
            if (screenWidth >= 175) {
                logoImage = Storage.loadImage("/nl.png");
            }
        } catch (Exception e) {}
        if (useBackground && backgroundImage == null) {
            try {
                backgroundImage = Storage.loadImage("/bg.png");
                backgroundImage = copyImage(backgroundImage);
            } catch (Exception e) {}
        }
        font.spacing = fontScale();
        altFont.spacing = fontScale();
        reciprocals = new int[reciprocalCount];
        // Example: reciprocals[3] is 21845, so 90 * 21845 >> 16 = 29, close to 90 / 3.
        for (int i = 1; i < reciprocals.length; i++) {
            reciprocals[i] = 65536 / i;
        }
        loadTables();
        iconCount = 1;
        textCount = 1;
        // iconCount and textCount become the highest existing index + 1 among 00..29, so
        // gaps are allowed.
        for (byte index = 0; index < 30; index++) {
            String number = index < 10 ? new StringBuffer().append("0").append(index).toString()
                    : new StringBuffer().append("").append(index).toString();
            if (Storage.resources.resourceSize(new StringBuffer().append("/i").append(number).append(".png").toString()) > 0) {
                iconCount = (byte) (index + 1);
            }
            if (Storage.resources.resourceSize(new StringBuffer().append("/t").append(number).append(".png").toString()) > 0) {
                textCount = (byte) (index + 1);
            }
        }
        imageAvailable = new boolean[21];
        for (byte index = 0; index < 21; index++) {
            imageAvailable[index] = Storage.resources.resourceSize(
                    new StringBuffer().append("/c").append(index).append(".png").toString()) > 0;
        }
        createProgressStrip();
        if (images == null) {
            images = new Image[21];
        }
        try {
            try {
                // Slots 12 and 13 are loaded here already because the loading screen draws them
                // before loadImages runs.
                if (images[12] == null) {
                    images[12] = null;
                    images[12] = Storage.loadImage(new StringBuffer().append("/c").append(12).append(".png").toString());
                    if (copyImageFlags[12] == 1) {
                        images[12] = copyImage(images[12]);
                    }
                }
            } catch (OutOfMemoryError e) {}
        } catch (Exception e) {}
        if (images == null) {
            images = new Image[21];
        }
        try {
            if (images[13] == null) {
                images[13] = null;
                images[13] = Storage.loadImage(new StringBuffer().append("/c").append(13).append(".png").toString());
                if (copyImageFlags[13] == 1) {
                    images[13] = copyImage(images[13]);
                }
            }
        } catch (OutOfMemoryError e) {
            return;
        } catch (Exception e) {}
    }

    /**
     * Builds the top-level menu behind a 31-step loading screen: images, background, the sprite
     * table from cu2.png and the optional menu animation table from mua.png, each table read only
     * once.
     */
    private void initMenu() {
        startLoading(0);
        advanceLoading();
        if (progressStrip == null) {
            createProgressStrip();
        }
        loadImages();
        advanceLoading();
        if (backgroundImage == null) {
            try {
                backgroundImage = Storage.loadImage("/bg.png");
                backgroundImage = copyImage(backgroundImage);
            } catch (Exception e) {}
        }
        advanceLoading();
        if (spriteTable == null) {
            // The first byte is the row count; columns is the whole length divided by it, and
            // unpackTable reads from byte 0, so that count byte is the first cell.
            byte[] data = Storage.resources.readBytes("cu2.png", -1);
            byte rows = data[0];
            int columns = data.length / rows;
            spriteTable = null;
            spriteTable = new short[rows][columns];
            unpackTable(rows, columns, data, spriteTable, 0);
            // unpackTable made every cell 0 to 255; rows 4 and 5 are offsets, so values above 128
            // go back to negative, e.g. 200 becomes -56.
            for (int i = 0; i < spriteTable[0].length; i++) {
                if (spriteTable[4][i] > 128) {
                    spriteTable[4][i] -= 256;
                }
                if (spriteTable[5][i] > 128) {
                    spriteTable[5][i] -= 256;
                }
            }
        }
        advanceLoading();
        byte[] animData;
        if (menuAnimTable == null && (animData = Storage.resources.readBytes("mua.png", -1)) != null) {
            byte rows = animData[0];
            int columns = animData.length / rows;
            menuAnimTable = null;
            menuAnimTable = new short[rows][columns];
            unpackTable(rows, columns, animData, menuAnimTable, 1);
        }
        advanceLoading();
        advanceLoading();
        if (menuStyle == 1) {
            listMenu = new ScrollableMenu(true, fitTitle(menuTitles[menuLevel]), this);
            // A stored index past the list wipes all selections, as in goBack.
            if (menuSelections[menuLevel] >= listMenu.items.length) {
                resetSelections();
            }
            listMenu.selectedIndex = menuSelections[menuLevel];
            listMenu.scrollToSelection();
        }
        if (menuStyle == 0) {
            gridMenu = new ItemListScreen(this);
            gridMenu.moveTo(menuSelections[menuLevel]);
            gridMenu.clampScroll();
        }
        advanceLoading();
        finishLoading();
    }

    /**
     * Restores settings and lists only when slot 20 holds 31, the marker written by saveState.
     * Slots 21 to 23 hold the tariff, the icons flag and the extra option; from offset 30 the
     * codec reads a header and then the sequences in the order saveState wrote them. Any exception
     * flashes the notice and wipes everything through resetAll.
     */
    private void loadState() {
        if (Storage.data[20] != 31) {
            return;
        }
        try {
            restoredState = true;
            tariffIndex = Storage.data[21];
            iconsEnabled = Storage.data[22] != 0;
            extraOption = Storage.data[23] != 0;
            // The codec works on the storage buffer itself, so reads come straight from
            // Storage.data.
            codec.buffer = Storage.data;
            codec.position = 30;
            codec.readHeader();
            menuPath = codec.readShorts();
            menuSelections = codec.readShorts();
            if (menuPath == null || menuSelections == null) {
                resetSelections();
            }
            historyNumbers = codec.readStrings();
            historyNames = codec.readStrings();
            historyTitles = codec.readStrings();
            historyDates = codec.readByteArrays();
            historyTexts = codec.readStrings();
            // History is kept only when all five arrays exist with the same length; otherwise it
            // is cleared.
            if (historyNumbers != null && historyDates != null && historyTexts != null && historyNames != null
                    && historyTitles != null && historyNumbers.length == historyDates.length
                    && historyNumbers.length == historyTexts.length && historyNumbers.length == historyNames.length
                    && historyNumbers.length == historyDates.length
                    && historyNumbers.length == historyTitles.length) {
                historyCount = (short) historyNumbers.length;
            } else {
                clearHistory();
            }
            savedNumbers = codec.readStrings();
            savedNames = codec.readStrings();
            // Saved numbers and names must pair up one to one, or the saved numbers are cleared.
            if (savedNumbers == null || savedNumbers.length != savedNames.length) {
                clearSavedNumbers();
                return;
            }
            savedCount = (short) savedNumbers.length;
            return;
        } catch (Exception e) {
            showNotice(0);
            resetAll();
            return;
        }
    }

    /**
     * Any failure stops the application, since forms and checks depend on these tables.
     */
    private final void loadTables() {
        try {
            tariffs = Storage.resources.readTable("tc.png");
            Storage.resources.readText("tr.png");
            allowedSymbols = Storage.resources.readText("tsymb.png");
            dealText = Storage.resources.readText("tdeal.png");
            return;
        } catch (Exception e) {
            running = false;
            return;
        }
    }

    /**
     * After the swap, font is the resource font "2" when both its resources exist and altFont the
     * built-in one; otherwise both fields hold the same built-in font. Also reads texts and
     * dialogTexts and stops the application if either fails; run calls this before showSplash
     * because the splash message needs them.
     */
    private final void loadFonts() {
        if (font == null) {
            font = BitmapFont.create();
            if (Storage.resources.resourceSize("cf") > 0 && Storage.resources.resourceSize("fnt2") > 0) {
                altFont = BitmapFont.load("2", "");
            } else {
                altFont = font;
            }
            BitmapFont swap = altFont;
            altFont = font;
            font = swap;
        }
        // Wide screens put 2 pixels between characters; the two narrower cases both use 1.
        if (screenWidth >= 240) {
            font.charGap = 2;
            altFont.charGap = 2;
        } else if (screenWidth >= 176) {
            font.charGap = 1;
            altFont.charGap = 1;
        } else {
            font.charGap = 1;
            altFont.charGap = 1;
        }
        try {
            texts = Storage.resources.readTable("tm.png");
            dialogTexts = Storage.resources.readTable("tmr.png");
            return;
        } catch (Exception e) {
            running = false;
            return;
        }
    }

    private void loadMenuTree() {
        menuTree = parseTree(Storage.resources.readText("tree.png"), false);
    }

    /**
     * Per-frame bookkeeping run by the main loop before painting: flick decay, the deferred press
     * countdown, the scrollbar image, the Prompt delay, and the way back from a closed Prompt to
     * its form page.
     */
    private final void updateFrame() {
        if (listMenu != null) {
            // Scroll speed only survives while ScrollableMenu keeps changing it. A value unchanged for
            // one frame drops to 0, which ends the acceleration in moveDown/moveUp.
            if (listMenu.flickCount == listMenu.lastFlickCount) {
                listMenu.flickCount = 0;
            }
            listMenu.lastFlickCount = listMenu.flickCount;
        }
        tickPress(true);
        int hasGrid = gridMenu != null ? 1 : 0;
        // The scrollbar image is built once, as tall as the list area between header and footer,
        // or the grid area between its top and arrows.
        if (scrollbarImage == null && (hasGrid != 0 || gridMenu != null || listMenu != null)) {
            short height = screenHeight;
            int barHeight;
            if (listMenu != null) {
                barHeight = height - (listMenu.headerHeight + listMenu.footerHeight);
            } else {
                barHeight = height - (gridMenu.contentTop + gridMenu.arrowHeight);
            }
            Image image = Image.createImage(screenHeight <= 240 ? 3 : 4, barHeight);
            Graphics graphics = image.getGraphics();
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            drawFrameGradient(graphics, 0, 0, image.getWidth(), image.getHeight(), 28, 75);
            scrollbarImage = image;
        }
        // While key 5 is held, or during scenes 911 and 22, the delay stops counting and the key
        // is discarded.
        if (inputDelay > 0 && sceneState != 911 && sceneState != 22 && keyCode != KEY_NUM5) {
            inputDelay--;
        } else if (inputDelay > 0 && scrollStep == 1) {
            keyCode = 0;
        }
        switch (sceneState) {
            case 0:
            case 1:
                // A Prompt still held in a menu scene has closed. With a form page waiting for it,
                // its text is applied and either a different page is opened through select or the
                // same page reloads its items; otherwise the form page is simply put back.
                if (textInput != null) {
                    if (returnMode != -1 && !applyInput()) {
                        sceneState = 21;
                        return;
                    }
                    textInput = null;
                    if (returnMode != -1) {
                        if (returnMode != previousMode) {
                            select();
                            break;
                        }
                        formMode = previousMode;
                        listMenu.loadItems(false);
                        returnMode = -1;
                        return;
                    }
                    formMode = previousMode;
                }
                break;
            case 21:
                if (!externalScreenShown) {
                    if (inputDelay > 0) {
                        return;
                    }
                    // The Prompt is shown once after the delay; later frames only refresh it.
                    textInput.show();
                    externalScreenShown = true;
                    return;
                }
                if (textInput != null) {
                    textInput.refresh();
                }
                return;
            // 24 and 25 are one-frame waits that move on to the text input and the dialog scene.
            case 24:
                sceneState = 21;
                return;
            case 25:
                sceneState = 22;
                inputDelay = 0;
                break;
            default:
                break;
        }
    }

    /**
     * On the first frame of a held key it records the key and sets repeatDelay to 2, so handleKey
     * skips two frames before repeating. On later frames it pads the frame to delay ms (50 when 0)
     * in 8 ms sleeps, returning early once the key is released. Example: an 18 ms frame with delay
     * 50 sleeps (50 - 18) >> 3 = 4 times.
     */
    private final void throttle(boolean keyActive, long delay) {
        if (keyActive) {
            if (!repeatArmed) {
                heldKey = keyCode;
                repeatArmed = true;
                repeatDelay = 2;
                return;
            }
            if (delay == 0L) {
                delay = 50L;
            }
            if (frameEndTime - frameStartTime < delay) {
                try {
                    long slices = delay - (frameEndTime - frameStartTime) >> 3;
                    for (int i = 0; i < slices; i++) {
                        Thread.sleep(8L);
                        if (keyCode == 0) {
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true while the repeat delay is still counting, which makes handleKey ignore the key;
     * reset drops both the delay and the held key.
     */
    private final boolean tickRepeat(boolean reset) {
        if (reset) {
            repeatDelay = 0;
            heldKey = 0;
        }
        if (repeatDelay > 0) {
            repeatDelay--;
            return true;
        }
        return false;
    }

    /**
     * Called with a list row and confirm true for select or false for back. It records the page
     * being left in previousMode and sets the next page in formMode for buildForm to build. Back
     * goes to the parent page: 1 and 2 to 0, 3 and 4 to 1, 5 to 3, 6 to 5, 12 to 4. Returns true
     * only after opening a Prompt or showing a message that ends the action.
     */
    final boolean handleFormAction(int item, boolean confirm) {
        if (listMenu != null) {
            formSelection = listMenu.getSelectedLogicalIndex();
        }
        // A pending returnMode means the call comes right after a Prompt closed: the page it named
        // becomes current and nothing else happens.
        if (returnMode != -1) {
            formMode = returnMode;
            returnMode = -1;
            return false;
        }
        previousMode = formMode;
        returnMode = -1;
        if (formMode != 0 && formMode != -1) {
            pendingSelection = -1;
            if (!confirm) {
                switch (formMode) {
                    case 1:
                    case 2:
                        formMode = 0;
                        break;
                    case 3:
                    case 4:
                        formMode = 1;
                        break;
                    case 5:
                        formMode = 3;
                        break;
                    case 6:
                        formMode = 5;
                        break;
                    case 12:
                        formMode = 4;
                        break;
                    default:
                        break;
                }
                return false;
            }
            if (confirm) {
                switch (formMode) {
                    case 1:
                        // Page 1 rows: 0 edits the text, 1 switches conversion, 2 opens the
                        // recipients page, 3 opens page 4.
                        switch (item) {
                            case 0:
                                openInput(4, messageText);
                                returnMode = 1;
                                return true;
                            case 1:
                                toggleUnicode();
                                break;
                            case 2:
                                formMode = 3;
                                break;
                            case 3:
                                formMode = 4;
                                break;
                            default:
                                break;
                        }
                        return false;
                    case 3:
                        // Page 3 rows: 0 sends, 1 adds a number, and from 2 on recipients, each
                        // removed after dialog 26 confirms.
                        switch (item) {
                            case 0:
                                if (sendMessage(1)) {
                                    formMode = 0;
                                }
                                break;
                            case 1:
                                formMode = 5;
                                break;
                            default:
                                {
                                    if (recipientNumbers != null && recipientNumbers.length > 0) {
                                        if (showMessage(26, true)) {
                                            removeRecipient(item - 2);
                                        }
                                        break;
                                    }
                                    showMessage(1, false);
                                    return true;
                                }
                        }
                        return false;
                    case 4:
                        // Page 4 rows: 0 service code, 1 number, 2 text, 3 conversion, 4 tariff
                        // list, 5 send.
                        switch (item) {
                            case 0:
                                openInput(3, serviceCode);
                                returnMode = 4;
                                return true;
                            case 1:
                                openInput(5, phoneNumber);
                                returnMode = 4;
                                return true;
                            case 2:
                                openInput(6, messageText);
                                returnMode = 4;
                                return true;
                            case 3:
                                toggleUnicode();
                                break;
                            case 4:
                                formMode = 12;
                                break;
                            case 5:
                                if (sendMessage(4)) {
                                    formMode = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    case 5:
                        // Page 5 rows: 0 types a number, 1 opens phone contacts when supported
                        // (otherwise row 1 is already a saved number), then saved numbers, whose
                        // list index is the row minus 1 or 2.
                        switch (item) {
                            case 0:
                                openInput(1, "");
                                returnMode = 3;
                                return true;
                            case 1:
                                if (contactsSupported) {
                                    formMode = 6;
                                    break;
                                }
                                // falls through to the saved numbers without a phone book
                            default:
                                {
                                    String[] entry;
                                    if ((entry = savedEntryAt(item - (contactsSupported ? 2 : 1))) == null) {
                                        showMessage(4, false);
                                        return true;
                                    }
                                    addRecipient(entry[0], entry[1]);
                                    formMode = 3;
                                    break;
                                }
                        }
                        return false;
                    case 6:
                        // The placeholder entry texts[0][1] stands for no contacts and leads back
                        // to page 5; any other contact is added and page 3 shown.
                        if (contactNumbers != null) {
                            String[] entry;
                            if ((entry = contactAt(item))[0] != null && entry[0].equals(texts[0][1])) {
                                formMode = 5;
                                break;
                            }
                            if (entry != null && entry[0] != null) {
                                addRecipient(entry[0], entry[1] == null ? "" : entry[1]);
                            }
                            formMode = 3;
                        } else {
                            formMode = 5;
                        }
                        return false;
                    case 11:
                        return false;
                    case 12:
                        // Tariff list rows match tariffs rows one to one.
                        tariffIndex = (byte) item;
                        formMode = 4;
                        return false;
                    default:
                        break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Opens the Prompt titled by texts[2][mode - 1]; page 7 marks the form as waiting for input
     * until updateFrame applies the text.
     */
    private void openInput(int mode, String text) {
        showInput(texts[2][mode - 1], text, mode);
        formMode = 7;
    }

    /**
     * Stores the Prompt text by mode: 1 adds a recipient, 2 sets the sender name, 3 the service
     * code, 5 the phone number, and 4, 6 and 7 the message text together with the Prompt's
     * conversion flag.
     */
    private boolean applyInput() {
        byte mode = textInput.mode;
        String text = textInput.getText();
        boolean unicode = textInput.isUnicode();
        switch (mode) {
            case 1:
                addRecipient(text, "");
                break;
            case 2:
                senderName = text;
                break;
            case 3:
                serviceCode = text;
                break;
            case 4:
                messageText = text;
                unicodeMode = unicode;
                break;
            case 5:
                phoneNumber = text;
                break;
            case 6:
                messageText = text;
                unicodeMode = unicode;
                break;
            case 7:
                unicodeMode = unicode;
                messageText = text;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Lists phone contacts as name, separator and number. Arrays already loaded are reused;
     * otherwise a ContactLoader reads them when the PIM class exists. With one or no contact the
     * list becomes the placeholder texts[0][1]. The result is sorted by codec.sortContacts, which
     * also provides the names and numbers in the same order.
     */
    private String[] buildContactList() {
        int count = 0;
        String[] entries = null;
        if (contactNumbers != null && contactNames != null) {
            try {
                entries = new String[contactNumbers.length];
                for (int i = 0; i < contactNumbers.length; i++) {
                    entries[i] = new StringBuffer()
                            .append(contactNames[i] != null && contactNames[i] != ""
                            ? new StringBuffer().append(contactNames[i]).append(texts[0][0]).toString() : "")
                            .append(contactNumbers[i]).toString();
                }
                return entries;
            } catch (Exception e) {
                contactNumbers = null;
                contactNames = null;
            }
        }
        try {
            try {
                try {
                    Class.forName("javax.microedition.pim.ContactList");
                    showNotice(1);
                    ContactLoader reader = new ContactLoader(this);
                    entries = reader.loadContacts();
                    contactNumbers = reader.numbers;
                    contactNames = reader.names;
                    count = reader.count;
                } catch (Exception e) {}
            } catch (SecurityException e) {}
        } catch (SecurityException e) {}
        if (count <= 1) {
            count = 1;
            if (entries == null) {
                entries = new String[1];
                entries[0] = texts[0][1];
                contactNumbers = null;
                contactNames = null;
            } else {
                contactNames[0] = "";
                contactNumbers[0] = texts[0][1];
                entries[0] = texts[0][1];
            }
        }
        showNotice(0);
        // A count above one is lowered by one before the three arrays are cut to that length.
        if (count > 1) {
            count--;
        }
        String[] resized = DataCodec.resize(entries, count);
        contactNames = DataCodec.resize(contactNames, count);
        contactNumbers = DataCodec.resize(contactNumbers, count);
        String[] sorted = codec.sortContacts(resized, contactNames, contactNumbers);
        // The sorted arrays are taken over and the codec's references to them cleared.
        contactNames = codec.sortedNames;
        codec.sortedNames = null;
        contactNumbers = codec.sortedNumbers;
        codec.sortedNumbers = null;
        return sorted;
    }

    /**
     * Returns the rows of form page mode from the label table tms.png, whose column is mode - 1
     * (column 6 for the tariff list). Rows 1 and 2 of the table are optional headers, "_" meaning
     * none; then come the fields of the page and, for pages 3, 5 and 6, the recipient, saved or
     * contact list.
     */
    final String[] buildForm(int mode) {
        if (mode == 1 || mode == 2) {
            mode = attachment.equals("") ? 1 : 2;
        }
        // The row of previousMode is saved and the row of the current formMode loaded before
        // formMode becomes mode; previousMode below 0, as after startMessage, saves nothing.
        if (previousMode >= 0) {
            formSelections[previousMode] = formSelection;
        }
        formSelection = formSelections[formMode];
        if (pendingSelection >= 0) {
            formSelection = pendingSelection;
            pendingSelection = -1;
        }
        // The tariff list opens at the tariff in use.
        if (mode == 12) {
            formSelection = tariffIndex;
        }
        formMode = (byte) mode;
        // Page 4 allows 13 recipients and number characters, other pages 15.
        listCapacity = mode == 4 ? 13 : 15;
        String[][] labels = Storage.resources.readTable("tms.png");
        String[] lines = new String[30];
        int count = 0;
        menuTitle = labels[0][(mode == 12 ? 7 : mode) - 1];
        if (!labels[1][(mode == 12 ? 7 : mode) - 1].equals("_")) {
            lines[0] = labels[1][(mode == 12 ? 7 : mode) - 1];
            count++;
        }
        if ((mode != 5 || contactsSupported) && !labels[2][(mode == 12 ? 7 : mode) - 1].equals("_")) {
            lines[count] = labels[2][(mode == 12 ? 7 : mode) - 1];
            count++;
        }
        if (mode == 2) {
            lines[count] = senderName.equals("")
                    ? new StringBuffer().append(labels[4][1]).append(labels[4][2]).toString()
                    : new StringBuffer().append(labels[4][1]).append(senderName).toString();
            count++;
        }
        if (mode == 4) {
            lines[count] = new StringBuffer().append(labels[5][0]).append(serviceCode.equals("") ? labels[5][1] : serviceCode)
                    .toString();
            count++;
            lines[count] = new StringBuffer().append(labels[5][2]).append(phoneNumber.equals("") ? labels[5][1] : phoneNumber)
                    .toString();
            count++;
        }
        if (mode == 1 || mode == 2 || mode == 4) {
            // fitText drops the first 7 characters of a line that starts with '<', which is
            // exactly this marker; the length info and the text follow after a line break.
            lines[count] = new StringBuffer().append("<s4400>")
                    .append(messageText.equals("") ? new StringBuffer().append(labels[4][0]).append(labels[4][2]).toString()
                    : new StringBuffer().append(labels[4][0]).append(labels[4][3])
                    .append(Prompt.lengthInfo(messageText, mode == 4, unicodeMode, texts)).append('\r')
                    .append(messageText).toString()).toString();
            count++;
        }
        if (mode == 1 || mode == 4) {
            lines[count] = labels[6][unicodeMode ? 0 : 1];
            count++;
        }
        if (mode == 4) {
            lines[count] = new StringBuffer().append(labels[8][0]).append(tariffs[tariffIndex][0]).toString();
            count++;
        }
        if (mode == 1 || mode == 2 || mode == 4) {
            lines[count] = labels[7][mode == 2 ? 1 : 0];
            count++;
        }
        if (mode == 1) {
            lines[count] = labels[3][0];
            count++;
        }
        if (mode == 3 || mode == 5 || mode == 6) {
            String[] items;
            // When the list would not fit in the 30 rows, the array grows to the list plus the
            // rows so far plus 10.
            if ((items = mode == 3 ? buildRecipientList() : mode == 5 ? buildSavedList(listCapacity) : buildContactList())
                    .length >= lines.length - count) {
                String[] larger = new String[items.length + count + 10];
                for (int i = 0; i < lines.length && i < count && i < larger.length; i++) {
                    larger[i] = lines[i];
                    lines[i] = null;
                }
                lines = larger;
            }
            for (int i = 0; i < items.length; i++) {
                lines[count] = items[i];
                count++;
            }
        }
        if (mode == 12) {
            for (int i = 0; i < tariffs.length; i++) {
                lines[count] = tariffs[i][0];
                count++;
            }
        }
        return DataCodec.resize(lines, count);
    }

    /**
     * Maps a field kind to checks in checkField: 3 (service code) checks the character set, 5
     * (phone number) rejects # and requires a leading +, 6 (text) checks the length and rejects #.
     * Other kinds pass.
     */
    final boolean validateField(String value, int type, boolean retry) {
        if (type == 3 && !checkField(value, 1, retry)) {
            return false;
        }
        if (type == 5) {
            if (!checkField(value, 0, retry)) {
                return false;
            }
            if (!checkField(value, 2, retry)) {
                return false;
            }
        }
        if (type == 6) {
            if (!checkField(value, 3, retry)) {
                return false;
            }
            if (!checkField(value, 0, retry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the action label from texts[12] by page and row: cell 0 for row 0 on page 1 and rows
     * up to 2 on page 4, cell 1 for row 2 on page 1, row 5 on page 4 and row 0 on page 3, cell 2
     * for row 1 on page 3 and saved entries on page 5, cell 3 for recipients, cell 4 for row 0 on
     * page 5. Outside form pages label is returned untouched.
     */
    final String actionLabel(String label) {
        String result = label;
        if (listMenu != null && formMode > 0) {
            short type = listMenu.toLogicalIndex(listMenu.selectedIndex);
            if (formMode == 1 && type == 0) {
                result = texts[12][0];
            }
            if (formMode == 1 && type == 2) {
                result = texts[12][1];
            }
            if (formMode == 4 && type <= 2) {
                result = texts[12][0];
            }
            if (formMode == 4 && type == 5) {
                result = texts[12][1];
            }
            if (formMode == 3 && type == 0) {
                result = texts[12][1];
            }
            if (formMode == 3 && type == 1) {
                result = texts[12][2];
            }
            if (formMode == 3 && type >= 2) {
                result = texts[12][3];
            }
            if (formMode == 5 && (contactsSupported ? type >= 2 : type >= 1)) {
                result = texts[12][2];
            }
            if (formMode == 5 && type == 0) {
                result = texts[12][4];
            }
            return localize(result);
        }
        return result;
    }

    /**
     * Disables the action on an empty dynamic list, on recipient rows with no recipients, on saved
     * rows with nothing saved, and on the contacts page when only the placeholder or no number is
     * there.
     */
    final boolean isActionEnabled() {
        if (listMenu != null && listMenu.dynamicList && listMenu.emptyList) {
            return false;
        }
        if (listMenu != null && formMode > 0) {
            short type = listMenu.toLogicalIndex(listMenu.selectedIndex);
            if (formMode == 3 && type >= 2 && (recipientNumbers == null || recipientNumbers.length <= 0)) {
                return false;
            }
            if (formMode == 5 && type >= (contactsSupported ? 2 : 1) && savedCount <= 0) {
                return false;
            }
            if (formMode == 6 && (contactNumbers == null || contactNumbers[0] == null || contactNumbers[0].length() <= 0
                    || contactNumbers[0].equals(texts[0][1]))) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Prepends a recipient unless the number is empty, the list already holds listCapacity entries
     * (message 0) or the number is present (message 27).
     */
    private void addRecipient(String number, String name) {
        if (number.equals("")) {
            return;
        }
        int size = 0;
        if (recipientNumbers != null && listCapacity <= recipientNumbers.length) {
            showMessage(0, false);
            return;
        }
        if (recipientNumbers != null) {
            for (int i = 0; i < recipientNumbers.length; i++) {
                if (recipientNumbers[i].equals(number)) {
                    showMessage(27, false);
                    return;
                }
            }
        }
        if (recipientNumbers != null) {
            size = recipientNumbers.length;
        }
        String[] numbers = new String[size + 1];
        String[] names = new String[size + 1];
        numbers[0] = number;
        names[0] = name;
        if (recipientNumbers != null) {
            for (int i = 0; i < recipientNumbers.length; i++) {
                numbers[i + 1] = recipientNumbers[i];
                names[i + 1] = recipientNames[i];
            }
        }
        recipientNumbers = null;
        recipientNumbers = numbers;
        recipientNames = null;
        recipientNames = names;
    }

    /**
     * Copies all but the entry at index; once index is passed each copy reads one further.
     * Example: removing 1 from [a, b, c] gives [a, c]. An index past the end drops the last entry.
     */
    private void removeRecipient(int index) {
        if (recipientNumbers == null) {
            return;
        }
        int length = recipientNumbers.length;
        String[] numbers = new String[length - 1];
        String[] names = new String[length - 1];
        int shift = 0;
        for (int i = 0; i < recipientNumbers.length - 1; i++) {
            if (i == index) {
                shift++;
            }
            numbers[i] = recipientNumbers[i + shift];
            names[i] = recipientNames[i + shift];
        }
        recipientNumbers = null;
        recipientNumbers = numbers;
        recipientNames = null;
        recipientNames = names;
    }

    /**
     * Rows are the name, the texts[0][0] separator and the number, or the number alone without a
     * name; with no recipients a single placeholder row texts[3][0] is returned.
     */
    private String[] buildRecipientList() {
        if (recipientNumbers != null && recipientNumbers.length > 0) {
            String[] entries = new String[recipientNumbers.length];
            for (int i = 0; i < recipientNumbers.length; i++) {
                entries[i] = "";
                if (recipientNames[i] != null && recipientNames[i].length() >= 1) {
                    entries[i] = new StringBuffer().append(entries[i]).append(recipientNames[i]).append(texts[0][0])
                            .toString();
                }
                entries[i] = new StringBuffer().append(entries[i]).append(recipientNumbers[i]).toString();
            }
            return entries;
        }
        String[] empty = new String[1];
        empty[0] = texts[3][0];
        return empty;
    }

    /**
     * Starts a new message with text and clears everything else. previousMode -1 keeps buildForm
     * from storing a row for the old page, and remembered rows start at 1 on pages 1, 2, 3 and 5
     * and at 0 on page 4.
     */
    public final void startMessage(String text) {
        unicodeMode = false;
        messageText = text;
        originalText = text;
        senderName = "";
        attachment = "";
        recipientNumbers = null;
        phoneNumber = "";
        serviceCode = "";
        previousMode = -1;
        formSelections[1] = 1;
        formSelections[2] = 1;
        formSelections[3] = 1;
        formSelections[4] = 0;
        formSelections[5] = 1;
    }

    /**
     * Creates the Prompt unless one exists or inputDelay is still running; for mode 3 dialog 25 is
     * asked first and its answer passed as the Prompt's enabled flag. sceneState 21 lets
     * updateFrame show the Prompt.
     */
    private final boolean showInput(String title, String text, int mode) {
        keyHandled = true;
        if (inputDelay > 0) {
            return false;
        }
        if (textInput == null) {
            boolean enabled = true;
            if (mode == 3) {
                enabled = showMessage(25, true);
            }
            textInput = new Prompt(title, this, mode, text, enabled);
            sceneState = 21;
            return true;
        }
        return false;
    }

    // fills a table column by column from bytes, turning signed bytes into 0..255 as the format needs
    private static boolean unpackTable(int rows, int columns, byte[] data, short[][] table, int format) {
        int pos = 0;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                // Running out of bytes stops with the table only partly filled.
                if (pos >= data.length) {
                    return false;
                }
                table[row][column] = (short) data[pos];
                // Formats 0 and 1 make every cell 0 to 255, format 3 only rows 0 and 1, and format
                // 2 none at this point.
                if (format != 2 && (format != 3 || row < 2) && table[row][column] < 0) {
                    table[row][column] += 256;
                }
                pos++;
            }
            // Format 1 lifts row 0 of columns after 20 by another 256 when not 0, so such values
            // range up to 511.
            if (format == 1 && column > 20 && table[0][column] != 0) {
                table[0][column] += 256;
            }
            // Format 2 makes only rows 3, 6, 9 and so on unsigned.
            if (format == 2) {
                for (int row = 3; row < rows; row += 3) {
                    if (table[row][column] < 0) {
                        table[row][column] += 256;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows dialog id and blocks: it loops every 35 ms, reading keys itself, running
     * tickPress(false) and repainting, until a choice is made and the pressed button has been
     * shown for its countdown. Returns true when confirm is set and fire was pressed, or when
     * retry is set and back was pressed; a plain message returns false.
     */
    private boolean showDialog(int id, boolean confirm, boolean fromInput, boolean retry) {
        skipPaintFrames = 0;
        resetPressState();
        dealDialog = false;
        twoLineDialog = id == 25;
        int reopenInput = 0;
        // Called over the Prompt, the canvas is brought back first and the Prompt shown again at
        // the end.
        if (fromInput || !canvasShown) {
            reopenInput = 1;
            externalScreenShown = true;
            restoreCanvas();
        }
        short previousScene = sceneState;
        int choice = 2;
        sceneState = 22;
        // The first three passes ignore fire and back, so a key still held from before does not
        // answer the dialog at once.
        int warmup = 3;
        if (retry) {
            confirm = true;
        }
        dialogButtons = (byte) (confirm ? 1 : 0);
        // Text width leaves padding and the frame border on both sides, or about seven eighths of
        // the custom image.
        int textWidth = screenWidth - padding * 4 - borderWidth() * 2;
        customDialogBackground = dialogTexts[id][dialogTexts[id].length - 1].equals("c");
        if (images[15] != null && customDialogBackground) {
            textWidth = images[15].getWidth() - (images[15].getWidth() >> 3);
        }
        String message = dialogTexts[id][0];
        if (id == 25) {
            message = new StringBuffer().append(message).append("\r").append(dialogTexts[id][1]).toString();
        }
        if (id == 24 && !iconsEnabled) {
            message = dialogTexts[id][1];
        }
        if (message.equals("deal")) {
            message = dealText;
            dealDialog = true;
            dialogReset = true;
        }
        if (id == 7 && invalidChars != "") {
            String prefix = dialogTexts[7][1];
            // Cell 3 is used when the list is longer than one quoted character, cell 2 otherwise;
            // e.g. with a one-character quote, "'x'" has length 3, not more than 3, and takes cell
            // 2.
            if (invalidChars.length() > dialogTexts[7][4].length() * 2 + 1) {
                message = new StringBuffer().append(prefix).append(dialogTexts[7][3]).append(invalidChars).toString();
            } else {
                message = new StringBuffer().append(prefix).append(dialogTexts[7][2]).append(invalidChars).toString();
            }
            invalidChars = "";
        }
        if (id == 8) {
            message = new StringBuffer().append(message).append(tariffs[tariffIndex][2]).toString();
        }
        if (retry) {
            message = new StringBuffer().append(message).append('\r').append(dialogTexts[22][0]).toString();
        }
        if (dialogOverride != "") {
            message = dialogOverride;
        }
        dialogLines = Storage.resources.wrapText(message, font, textWidth, true);
        // released keeps keys unread on the first pass; it turns 1 once no press countdown is
        // armed.
        int released = 0;
        do {
            try {
                Thread.sleep(35L);
            } catch (Exception e) {}
            if (keyCooldown <= 0 && released != 0) {
                switch (keyCode) {
                    // -7 and # answer no, 5 answers yes unless a deal dialog is still locked, and
                    // 2 and 8 scroll long text faster.
                    case -7:
                    case KEY_POUND:
                        if (warmup <= 0) {
                            backPress = pressTicks;
                            keyCooldown = pressTicks;
                            choice = 0;
                        }
                        break;
                    case KEY_NUM2:
                        scrollStep = -8;
                        break;
                    case KEY_NUM5:
                        if (!dialogUnlocked && dealDialog || warmup > 0) {
                            break;
                        }
                        selectPress = pressTicks;
                        keyCooldown = pressTicks;
                        choice = 1;
                        break;
                    case KEY_NUM8:
                        scrollStep = 8;
                        break;
                    default:
                        break;
                }
            }
            if (selectPress <= 0 && backPress <= 0) {
                released = 1;
            }
            if (keyCode != 0) {
                if (specialKeyPressed || keyPressedFlag) {
                    processKey();
                    specialKeyPressed = false;
                }
            } else {
                repeatArmed = false;
            }
            tickPress(false);
            repaintNow();
            if (warmup > 0) {
                warmup--;
            }
        } while (warmup > sceneState || choice > 1 || selectPress > 0 || backPress > 0);
        // The frame right after the dialog is not repainted by run.
        skipPaintFrames = 1;
        sceneState = previousScene;
        if (fromInput || reopenInput != 0) {
            textInput.show();
            externalScreenShown = true;
        }
        dealDialog = false;
        dialogOverride = "";
        twoLineDialog = false;
        successDialog = false;
        boolean accepted;
        if (retry || confirm) {
            if (retry) {
                accepted = choice != 1;
            } else {
                accepted = choice == 1;
            }
        } else {
            accepted = false;
        }
        // A retry dialog accepted while dialogKind is 3 or 5 records dialogConfirmed.
        if (accepted && retry && dialogKind >= 0 && (dialogKind == 3 || dialogKind == 5)) {
            dialogConfirmed = true;
        }
        return accepted;
    }

    final boolean showMessage(int id, boolean confirm) {
        return showDialog(id, confirm, false, false);
    }

    private boolean showRetryDialog(int id, boolean confirm, boolean retry) {
        return showDialog(id, confirm, false, retry);
    }

    /**
     * Paints synchronously and, outside loading and splash screens, keeps each frame at least 77
     * ms, about 13 frames per second.
     */
    private final void repaintNow() {
        frameStartTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        frameEndTime = System.currentTimeMillis();
        long elapsed = frameEndTime - frameStartTime;
        long minFrame = 77L;
        if (elapsed < minFrame && loadingProgress < 0 && splashImage == null) {
            try {
                Thread.sleep(minFrame - elapsed);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Writes the state loadState reads: marker 31 in slot 20, settings in slots 21 to 23, then
     * from offset 30 the codec header, menu path and selections, history and saved numbers. commit
     * also flushes Storage. Failure wipes all data, as in loadState.
     */
    private void saveState(boolean commit) {
        try {
            if (Storage.data[20] != 31) {
                Storage.data[20] = 31;
            }
            // Missing menu arrays are recreated and the call ends without writing anything else.
            if (menuPath == null || menuSelections == null) {
                resetSelections();
                return;
            }
            Storage.data[21] = tariffIndex;
            Storage.data[22] = (byte) (iconsEnabled ? 1 : 0);
            Storage.data[23] = (byte) (extraOption ? 1 : 0);
            codec.buffer = Storage.data;
            // Shorts are written from offset 34 first; the position then goes back to 30 for the
            // int and on to where the shorts ended.
            codec.position = 34;
            codec.writeShorts(menuPath);
            codec.writeShorts(menuSelections);
            int end = codec.position;
            codec.position = 30;
            codec.writeInt(codec.position);
            codec.position = end;
            codec.writeStrings(historyNumbers);
            codec.writeStrings(historyNames);
            codec.writeStrings(historyTitles);
            codec.writeByteArrays(historyDates);
            codec.writeStrings(historyTexts);
            codec.writeStrings(savedNumbers);
            codec.writeStrings(savedNames);
            if (commit) {
                Storage.dirty = true;
                Storage.save();
            }
            return;
        } catch (Exception e) {
            showNotice(0);
            resetAll();
            return;
        }
    }

    /**
     * Draws the cached gradient image centred in the track and, when showThumb is set, a white
     * thumb with a black outline; a thumb passing the track end gets a shorter outline.
     */
    public final void drawScrollbar(boolean showThumb, short x, short y, short height, short thumbY, Graphics graphics,
            int thumbHeight) {
        short barWidth = (short) (screenHeight <= 240 ? 3 : 4);
        graphics.setClip(x, y, barWidth, height);
        graphics.drawImage(scrollbarImage, x, y + (height >> 1) - (scrollbarImage.getHeight() >> 1), 20);
        int overflow = 0;
        if (height < thumbY + thumbHeight) {
            overflow = thumbY + thumbHeight - height;
        }
        if (showThumb) {
            graphics.setColor(16777215);
            graphics.fillRect(x, thumbY + y, barWidth, thumbHeight);
            graphics.setColor(0);
            graphics.drawRect(x, thumbY + y, barWidth - 1, thumbHeight - 1 - overflow);
        }
    }

    /**
     * Sends the current form as mode 1, to the recipients, or mode 4, to a tariff destination.
     * Order: validate fields, remember the numbers, ask dialog 17 for mode 4 and dialog 16 for
     * all, load tariffs for mode 4, send, then report. Any refusal shows dialog 31 and returns
     * false. Returns true only when every message went out, after which history and lists are
     * saved.
     */
    private boolean sendMessage(int mode) {
        if (mode <= 2) {
            mode = attachment.equals("") ? 1 : 2;
        }
        if (!validateForm(mode)) {
            showMessage(31, false);
            return false;
        }
        // Every recipient of a mode 1 send, and the typed number of a mode 4 send, is remembered
        // before the user confirms.
        if (mode <= 2) {
            for (int i = 0; i < recipientNumbers.length; i++) {
                addSavedNumber(recipientNumbers[i], recipientNames[i]);
            }
        }
        if (mode == 4) {
            addSavedNumber(phoneNumber, "");
        }
        if (mode == 4 && !showMessage(17, true)) {
            showMessage(31, false);
            return false;
        }
        if (!showMessage(16, true)) {
            showMessage(31, false);
            return false;
        }
        if (mode == 4 && !loadTariffs()) {
            showMessage(31, false);
            return false;
        }
        sendSucceeded = false;
        if (mode == 4) {
            String number = phoneNumber;
            // The number must start with +, which is left out of the message body.
            if (number.charAt(0) != '+') {
                showMessage(31, false);
                return false;
            }
            String digits = "";
            for (int i = 1; i < number.length(); i++) {
                digits = new StringBuffer().append(digits).append(number.charAt(i)).append("").toString();
            }
            String header;
            // The prefix is followed by # unless it is exactly 6 characters long.
            if ((header = new StringBuffer().append("").append(tariffPrefix).toString()).length() != 6) {
                header = new StringBuffer().append(header).append("#").toString();
            }
            // Body layout: prefix, service code, #, number without +, #, then the text. Example:
            // prefix PRE, code 77 and number +4912 give PRE#77#4912# followed by the text.
            String withCode = new StringBuffer().append(header).append(serviceCode).toString();
            String withSeparator = new StringBuffer().append(withCode).append("#").toString();
            String withNumber = new StringBuffer().append(withSeparator).append(digits).toString();
            String withEnd = new StringBuffer().append(withNumber).append("#").toString();
            // The text is cut to 35 characters, or 125 when converted.
            MessageSender.sendSms(new StringBuffer().append(withEnd).append(DataCodec.truncate(
                    unicodeMode ? Prompt.convertText(messageText) : messageText, (unicodeMode ? 160 : 70) - 35))
                    .toString(), tariffs[tariffIndex][1], unicodeMode);
        }
        if (mode == 1) {
            MessageSender.sendSmsBatch(unicodeMode ? Prompt.convertText(messageText) : messageText, recipientNumbers,
                    unicodeMode);
        }
        if (mode == 1 || mode == 4) {
            boolean[] results;
            // Single sends report only MessageSender.sent, which becomes a one-element result
            // list.
            if ((results = MessageSender.results) == null) {
                results = new boolean[1];
                results[0] = MessageSender.sent;
            }
            // 1: all sent, -1: none sent, 10: mixed
            int outcome = 0;
            for (int i = 0; i < results.length; i++) {
                if (results[i]) {
                    // Each sent message adds one history entry.
                    addHistoryEntry(mode, i);
                    if (outcome == -1) {
                        outcome = 10;
                    }
                    if (Math.abs(outcome) <= 1) {
                        outcome = 1;
                    }
                } else {
                    if (outcome == 1) {
                        outcome = 10;
                    }
                    if (Math.abs(outcome) <= 1) {
                        outcome = -1;
                    }
                }
            }
            // Outcome 1 or -1 gives one report dialog; success sets successDialog and
            // sendSucceeded and picks the text by whether there was more than one result.
            if (Math.abs(outcome) <= 1) {
                if (outcome == 1) {
                    successDialog = true;
                    sendSucceeded = true;
                    dialogOverride = new StringBuffer().append(dialogTexts[20][0])
                            .append(dialogTexts[18][results.length > 1 ? 1 : 0]).toString();
                } else {
                    dialogOverride = new StringBuffer().append(dialogTexts[19][0]).append(dialogTexts[20][0])
                            .append(dialogTexts[19][results.length > 1 ? 2 : 1]).toString();
                }
                showMessage(19, false);
                dialogOverride = "";
            } else {
                dialogOverride = new StringBuffer().append(dialogTexts[20][0]).append(dialogTexts[21][1]).toString();
                String sentList = "";
                for (int i = 0; i < results.length; i++) {
                    if (results[i]) {
                        sentList = new StringBuffer().append(sentList).append(sentList == "" ? "" : dialogTexts[21][2])
                                .append(mode == 1 ? recipientNumbers[i] : tariffs[tariffIndex][1]).toString();
                    }
                }
                dialogOverride = new StringBuffer().append(dialogOverride).append(sentList).append(" ")
                        .append(dialogTexts[21][4]).toString();
                successDialog = true;
                if (!sentList.equals("")) {
                    showMessage(19, false);
                }
                dialogOverride = "";
                dialogOverride = new StringBuffer().append(dialogTexts[21][0]).append(dialogTexts[20][0])
                        .append(dialogTexts[21][1]).toString();
                String failedList = "";
                for (int i = 0; i < results.length; i++) {
                    if (!results[i]) {
                        failedList = new StringBuffer().append(failedList).append(failedList == "" ? "" : dialogTexts[21][2])
                                .append(mode == 1 ? recipientNumbers[i] : tariffs[tariffIndex][1]).toString();
                    }
                }
                dialogOverride = new StringBuffer().append(dialogOverride).append(failedList).append(dialogTexts[21][3])
                        .toString();
                successDialog = false;
                if (!failedList.equals("")) {
                    showMessage(19, false);
                }
                dialogOverride = "";
                // From the last, so each removal leaves the indexes still to come in place.
                for (int i = results.length - 1; i >= 0; i--) {
                    if (results[i]) {
                        removeRecipient(i);
                    }
                }
                showMessage(29, false);
            }
        }
        if (sendSucceeded) {
            showNotice(0);
            saveState(true);
            showNotice(0);
            Storage.dirty = true;
            Storage.save();
        }
        return sendSucceeded;
    }

    /**
     * Each history entry becomes one multi-line row: optional title, name and number, the date
     * with the year plus 2000, the time, and the shortened text, joined with labels from
     * texts[11].
     */
    final String[] buildHistoryList() {
        if (historyCount == 0) {
            String[] empty = new String[1];
            empty[0] = texts[3][0];
            return empty;
        }
        String[] entries = new String[historyCount];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new StringBuffer()
                    .append(historyTitles[i] != null && !historyTitles[i].equals("")
                    ? new StringBuffer().append(texts[11][0]).append(historyTitles[i]).append(texts[11][1]).append('\r')
                    .toString() : "")
                    .append(historyNames[i].equals("") ? ""
                    : new StringBuffer().append(historyNames[i]).append(texts[11][2]).toString())
                    .append(historyNumbers[i]).append(texts[11][3]).append('\r').append(historyDates[i][0] + 2000)
                    .append(texts[11][4]).append(historyDates[i][1]).append(texts[11][4]).append(historyDates[i][2])
                    .append(texts[11][5]).append('\r').append(historyDates[i][3]).append(texts[11][6])
                    .append(historyDates[i][4]).append(texts[11][6]).append(historyDates[i][5]).append(texts[11][7])
                    .append('\r').append(historyTexts[i]).append(texts[11][8]).toString();
        }
        return entries;
    }

    // splits "a=b=c" lines into rows of up to four cells
    private static String[][] parseTree(String source, boolean skipFirst) {
        // A \r ends a row and also skips the character after it, the \n of a CRLF pair. Empty
        // cells are not stored, and with skipFirst the first cell of each row is dropped. At most
        // 200 rows are read, each trimmed to the cells it holds.
        String[][] rows = new String[200][];
        int pos = 0;
        String token = "";
        int rowCount = 0;
        char ch = ' ';
        for (int row = 0; row < rows.length; row++) {
            boolean skip = skipFirst;
            int cells = 0;
            rows[row] = new String[4];
            rowCount++;
            int column = 0;
            cellLoop: while (column < rows[row].length) {
                if (column > 0 && (rows[row][column - 1] == null || rows[row][column - 1].equals(""))) {
                    column--;
                }
                if (pos >= source.length()) {
                    break;
                }
                while (true) {
                    if (pos >= source.length()) {
                        if (token != "") {
                            if (skip) {
                                skip = false;
                            } else {
                                rows[row][column] = token;
                                cells++;
                                token = "";
                            }
                        }
                    } else {
                        ch = source.charAt(pos);
                        pos++;
                        if (ch == '\r') {
                            pos++;
                            if (token != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    rows[row][column] = token;
                                    cells++;
                                }
                            }
                            token = "";
                        } else {
                            if (ch != '=') {
                                token = new StringBuffer().append(token).append(ch).toString();
                                continue;
                            }
                            if (token != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    rows[row][column] = token;
                                    cells++;
                                }
                                token = "";
                            }
                        }
                    }
                    if (pos < source.length() && ch != '\r') {
                        column++;
                        continue cellLoop;
                    }
                    break;
                }
                break;
            }
            String[] filled = new String[cells];
            for (int i = 0; i < filled.length; i++) {
                filled[i] = rows[row][i];
            }
            rows[row] = null;
            rows[row] = filled;
            if (pos >= source.length()) {
                break;
            }
        }
        String[][] result = new String[rowCount][];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows[i];
        }
        return result;
    }

    public final void stepLoading(boolean finish) {
        if (loadingProgress < 0) {
            return;
        }
        if (loadingProgress < loadingSteps) {
            loadingProgress++;
        }
        if (finish && loadingProgress < loadingSteps) {
            loadingProgress = loadingSteps;
        }
        repaintNow();
        long now;
        if ((now = System.currentTimeMillis()) - lastFrameTime < frameInterval) {
            lastFrameTime = frameInterval - (-lastFrameTime + now);
            if (lastFrameTime >= frameInterval) {
                lastFrameTime = 0L;
            } else {
                lastFrameTime = frameInterval - lastFrameTime;
            }
            if (lastFrameTime < 0L) {
                lastFrameTime = 0L;
            }
        } else {
            lastFrameTime = 0L;
        }
        if (lastFrameTime > 0L) {
            try {
                Thread.sleep(lastFrameTime);
            } catch (Exception e) {}
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public final void advanceLoading() {
        stepLoading(false);
    }

    public final boolean startLoading(int kind) {
        loadingStart = System.currentTimeMillis();
        if (loadingProgress >= 0) {
            return false;
        }
        loadingProgress = 0;
        loadingSteps = 3;
        if (kind == 0) {
            loadingSteps = 31;
        }
        if (kind == 1) {
            loadingSteps = 5;
            if (lowMemoryMode) {
                loadingSteps += 21;
            }
        }
        if (kind == 3) {
            loadingSteps = 15;
        }
        frameInterval = 100 * reciprocals[loadingSteps] >> 16;
        return true;
    }

    public final void finishLoading() {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - loadingStart) < 500L) {
            try {
                Thread.sleep(500L - elapsed);
                System.currentTimeMillis();
            } catch (Exception e) {}
        }
        loadingProgress = -1;
    }

    public final String fitText(String text, boolean withCounter, int maxWidth) {
        if (text != null && text.equals("32")) {
            text = texts[4][0];
        }
        if (text != null && text.equals("33")) {
            text = texts[4][1];
        }
        if (text != null && text.equals("34")) {
            text = texts[4][2];
        }
        textIndent = 0;
        if (text == null) {
            return "NULL!!!";
        }
        if (text.charAt(0) == '<') {
            text = text.substring(7, text.length());
        }
        int width = maxWidth;
        if (maxWidth == 0) {
            width = screenWidth - padding * 4 - (withCounter ? altFont.stringWidth("   37/37") : 0) - textIndent;
        }
        if (font.stringWidth(text) < width) {
            return text;
        }
        int limit = width - font.stringWidth("...");
        String fitted = "";
        int pos = 0;
        char c = text.charAt(0);
        for (int used = altFont.charGap + altFont.charWidth(c); used < limit; used += altFont.charWidth(c)) {
            fitted = new StringBuffer().append(fitted).append(c).toString();
            pos++;
            c = text.charAt(pos);
        }
        int end;
        for (end = fitted.length() - 1; (fitted.charAt(end) == ' ' || fitted.charAt(end) == '.') && end > 0; end--) {}
        String trimmed = fitted.substring(0, end + 1);
        return new StringBuffer().append(trimmed).append("...").toString();
    }

    private String fitTitle(String text) {
        return fitText(text, false, 0);
    }

    private boolean checkField(String value, int type, boolean retry) {
        if (type == 3) {
            if (value.length() > (unicodeMode ? 160 : 70) - 35) {
                showRetryDialog(2, false, false);
                if (showDialog(3, false, retry, retry) && retry) {
                    return true;
                }
                return false;
            }
            return true;
        }
        if (type == 2) {
            if (!value.equals("") && value.charAt(0) != '+') {
                if (showDialog(8, false, retry, retry) && retry) {
                    return true;
                }
                return false;
            }
            return true;
        }
        int digitRun = 0;
        String badChars = "";
        invalidChars = "";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (type == 1 && c >= '0' && c <= '9') {
                digitRun++;
            } else {
                digitRun = -10000;
            }
            if (type == 1) {
                if (c > '}') {
                    if (showDialog(6, false, retry, retry) && retry) {
                        return true;
                    }
                    return false;
                }
                String symbols = allowedSymbols;
                for (int s = 0; s < symbols.length() && symbols.charAt(s) != c; s++) {
                    if (s + 1 >= symbols.length()) {
                        if (font.charWidth(c) > 0) {
                            if (badChars != "") {
                                badChars = new StringBuffer().append(badChars).append(dialogTexts[7][5]).toString();
                            }
                            badChars = new StringBuffer().append(badChars).append(dialogTexts[7][4]).append(c)
                                    .append(dialogTexts[7][4]).toString();
                            break;
                        }
                        if (showDialog(7, false, retry, retry) && retry) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            if (c == '#') {
                if (showDialog(9, false, retry, retry) && retry) {
                    return true;
                }
                return false;
            }
        }
        if (digitRun >= 3 && digitRun <= 7) {
            if (showDialog(10, false, retry, retry) && retry) {
                return true;
            }
            return false;
        }
        if (badChars != "") {
            invalidChars = badChars;
            if (showDialog(7, false, retry, retry) && retry) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean validateForm(int mode) {
        if (mode != 4 && mode != 1 || !messageText.equals("") || showMessage(15, false)) {
            if (mode == 4) {
                if (serviceCode.equals("") && !showMessage(12, false)) {
                    return false;
                }
                if (phoneNumber.equals("") && !showMessage(13, false)) {
                    return false;
                }
                if (!validateField(serviceCode, 3, false)) {
                    return false;
                }
                if (!validateField(phoneNumber, 5, false)) {
                    return false;
                }
                if (!validateField(messageText, 6, false)) {
                    return false;
                }
            }
            if (mode <= 2 && (recipientNumbers == null || recipientNumbers.length <= 0) && !showMessage(14, false)) {
                return false;
            }
            if (mode == 2 && Storage.resources.resourceSize(attachment) <= 0 && !showMessage(11, false)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final short borderWidth() {
        return (short) (screenHeight <= 240 ? 3 : 4);
    }

    final void showNotice(int type) {
        if (type == -1) {
            repaintNow();
            try {
                Thread.sleep(10L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (type == 1) {
            long now;
            if ((now = System.currentTimeMillis()) - lastBlinkTime <= 2500L) {
                return;
            }
            repaintNow();
            lastBlinkTime = now;
            if (noticeBlink) {
                noticeFrame = 0;
            } else {
                noticeFrame = 1;
            }
            noticeBlink = !noticeBlink;
        }
        noticeVisible = true;
        repaintNow();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {}
        loadingImage = null;
        noticeVisible = false;
        noticeFrame = 0;
    }

    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    private static String trimSpaces(String text) {
        if (text != null) {
            for (; text.length() > 0 && text.charAt(0) == ' '; text = text.substring(1, text.length())) {}
            for (; text.length() > 0 && text.charAt(text.length() - 1) == ' '; text = text.substring(0, text.length() - 1)) {}
        }
        return text;
    }

    private final void wrapInfo(String text) {
        try {
            infoLines = Storage.resources.wrapText(text, infoFont, infoWidth, true);
            infoScroll = 0;
            return;
        } catch (Exception e) {
            infoLines = null;
            return;
        }
    }

    private final void updateInfo() {
        if (menuLevel <= 0) {
            infoTimer = 0L;
            infoLines = null;
            return;
        }
        if (infoLines != null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (infoTimer == 0L || infoTimer > now) {
            infoTimer = now;
        }
        if (infoTimer > 2L) {
            return;
        }
        if (infoTimer > 2L) {
            infoCounter++;
        }
        infoTimer = 2L;
        infoTimer = 0L;
        infoHasAction = smsAvailable();
        showInfoIntro = true;
        buildInfo();
        infoUnlockTime = System.currentTimeMillis() + 700L;
    }

    private static boolean resourceContains(String resource, String pattern) {
        String copy = new String(pattern);
        int length = copy.length();
        byte[] data;
        if ((data = Storage.resources.readBytes(resource, -1)) != null && pattern != null && !copy.equals("")) {
            int dataLength = data.length;
            if (length > dataLength) {
                return false;
            }
            int lastStart = dataLength - length;
            for (int start = 0; start <= lastStart; start++) {
                int matched = 0;
                for (int i = 0; i < length && copy.charAt(i) == data[start + i]; i++) {
                    matched++;
                }
                if (matched == length) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    final void restoreCanvas() {
        if (!externalScreenShown) {
            return;
        }
        canvasShown = true;
        short previousScene = sceneState;
        sceneState = 911;
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        setFullScreenMode(true);
        sceneState = previousScene;
        externalScreenShown = false;
    }

    final void launch() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        thread.start();
    }

    private final void buildInfo() {
        if (infoFont == null) {
            infoFont = font;
        }
        if (infoFont == null) {
            infoFont = BitmapFont.create();
        }
        choosingPayment = false;
        infoHasAction = smsAvailable();
        infoSoftLabels = infoTable[2];
        String prefix = decode(gamePropertyPrefix);
        infoLines = null;
        compactInfo = screenHeight < 127;
        infoWidth = screenWidth - 8;
        infoHeight = screenHeight - 5 - 2 * infoMargin - (infoFont.height() + infoLineGap);
        if (!compactInfo) {
            infoHeight -= 2 * (infoFont.height() + infoLineGap);
        }
        String[] gameLines = new String[3];
        int hasGames = 0;
        for (int i = 0; i < 3; i++) {
            gameLines[i] = NET_Lizard.instance.getAppProperty(new StringBuffer().append(prefix).append(i + 1).toString());
            if (gameLines[i] != null) {
                hasGames = 1;
            }
        }
        for (int i = 0; i < paymentValues.length; i++) {
            try {
                paymentValues[i] = null;
                paymentValues[i] = NET_Lizard.instance.getAppProperty(decode(paymentPropertyKeys[i]));
            } catch (Exception e) {
                paymentValues[i] = null;
            }
        }
        int missing = paymentValues[0] != null && paymentValues[1] != null ? 0 : 1;
        String extraLine = null;
        if (missing != 0) {
            for (int i = 0; i < paymentValues.length; i++) {
                try {
                    paymentValues[i] = infoTable[4 + paymentIndex][i + 1];
                } catch (Exception e) {
                    paymentValues[i] = null;
                }
            }
            try {
                extraLine = infoTable[4 + paymentIndex][paymentValues.length + 1];
            } catch (Exception e) {}
            if (showInfoIntro && paymentValues[0] != null && paymentValues[1] != null) {
                paymentIndex = 0;
                choosingPayment = true;
                for (int i = 0; i < paymentValues.length; i++) {
                    paymentValues[i] = null;
                }
                extraLine = null;
            }
        }
        int actionable = 0;
        String header = new StringBuffer().append(infoTable[0][0]).append('\r').append(infoTable[0][1]).toString();
        if (!showInfoIntro) {
            header = infoTable[0][1];
        }
        String text;
        if (paymentValues[0] != null && paymentValues[0].length() > 0 && paymentValues[1] != null
                && paymentValues[1].length() > 0) {
            text = new StringBuffer().append(header).append(infoTable[0][2]).append(paymentValues[0])
                    .append(infoTable[0][3]).append(paymentValues[1]).append('\r').toString();
            actionable = 1;
        } else if (choosingPayment) {
            text = new StringBuffer().append(header).append(infoTable[2][3]).append('\r').append('\r')
                    .append(infoTable[2][4]).append('\r').append('\r').toString();
            int options = 0;
            for (int i = 0; i < infoTable.length; i++) {
                try {
                    if (infoTable[4 + i] != null && infoTable[4 + i].length >= 3 && infoTable[4 + i][0] != null
                            && infoTable[4 + i][0].charAt(0) == '*') {
                        text = new StringBuffer().append(text).append(infoTable[4 + i][0]).append('\r').toString();
                        options++;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            paymentOptionCount = options;
            actionable = 1;
            infoHasAction = true;
        } else {
            text = new StringBuffer().append(header).append(infoTable[3][0]).append('\r').append(infoTable[3][1])
                    .toString();
        }
        if (paymentValues[2] != null && paymentValues[2].length() > 0) {
            text = new StringBuffer().append(text).append('\r').append(paymentValues[2]).append('\r').toString();
        }
        if (extraLine != null) {
            text = new StringBuffer().append(text).append('\r').append(extraLine).append('\r').toString();
        }
        if (actionable == 0) {
            infoHasAction = false;
        }
        if (hasGames != 0) {
            text = new StringBuffer().append(text).append('\r').append(infoTable[1][0]).append(infoTable[1][1])
                    .append(infoTable[1][2]).append(NET_Lizard.instance.getAppProperty(decode(paymentPropertyKeys[0])))
                    .append(infoTable[1][3]).append('\r').append('\r').toString();
            for (int i = 0; i < 3; i++) {
                if (gameLines[i] != null) {
                    text = new StringBuffer().append(text).append(gameLines[i]).append('\r').toString();
                }
            }
        }
        wrapInfo(text);
        infoScroll = 0;
    }

    private static boolean smsAvailable() {
        boolean available;
        if ((available = hasMessagingApi() > 0) && NET_Lizard.instance.getAppProperty(decode(classKeys[0])) != null) {
            available = false;
        }
        return available;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private static String decode(int[] codes) {
        char[] chars = new char[codes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) codes[i];
        }
        return new String(chars);
    }

    private static byte toSignedByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    protected final void keyPressed(int rawKey) {
        int key;
        if ((key = BaseCanvas.translateKey(rawKey)) == -1) {
            key = KEY_NUM2;
        }
        if (key == -2) {
            key = KEY_NUM8;
        }
        if (key == -3) {
            key = KEY_NUM4;
        }
        if (key == -4) {
            key = KEY_NUM6;
        }
        if (key == -6 || key == -5) {
            key = KEY_NUM5;
        }
        if (key == -7) {
            key = rightSoftKey;
        }
        if (key != KEY_STAR && key != rightSoftKey && key != KEY_NUM0) {
            keyPressedFlag = true;
            specialKeyPressed = false;
        } else {
            specialKeyPressed = true;
            keyPressedFlag = false;
        }
        keyConsumed = false;
        keyCode = key;
    }

    protected final void keyReleased(int rawKey) {
        if (keyConsumed) {
            keyCode = 0;
            return;
        }
        keyReleasePending = true;
    }

    private final void handleInfoKey() {
        int unlocked = System.currentTimeMillis() > infoUnlockTime ? 1 : 0;
        if (infoLines == null) {
            return;
        }
        switch (keyCode) {
            case -7:
            case KEY_POUND:
                break;
            case KEY_NUM2:
                if (choosingPayment && paymentIndex > 0) {
                    paymentIndex--;
                    return;
                }
                if (infoScroll > 0) {
                    infoScroll--;
                    return;
                }
                return;
            case KEY_NUM5:
                if (unlocked == 0) {
                    return;
                }
                if (!infoHasAction) {
                    return;
                }
                if (choosingPayment) {
                    choosingPayment = false;
                    showInfoIntro = false;
                    buildInfo();
                    keyCode = 0;
                    keyReleasePending = false;
                    infoUnlockTime = System.currentTimeMillis() + 700L;
                    return;
                }
                try {
                    String number = paymentValues[0];
                    MessageSender.sendSmsQuick(paymentValues[1], number);
                    break;
                } catch (Exception e) {
                    break;
                }
            case KEY_NUM8:
                if (infoScroll < infoLines.length - infoHeight / (font.height() + infoLineGap)) {
                    infoScroll++;
                    return;
                }
                if (choosingPayment && paymentIndex < paymentOptionCount - 1) {
                    paymentIndex++;
                    return;
                }
                return;
            default:
                return;
        }
        if (unlocked == 0) {
            return;
        }
        infoLines = null;
        menuLevel = savedMenuLevel;
        keyCode = 0;
        keyReleasePending = false;
    }

    private final void processInfoKey() {
        keyConsumed = true;
        handleInfoKey();
        if (keyReleasePending) {
            keyCode = 0;
            keyReleasePending = false;
        }
    }

    private final void handleKey() {
        if (sceneState == 22) {
            return;
        }
        if (tickRepeat(false)) {
            return;
        }
        if (keyCooldown <= 0 && !inputLocked) {
            if (sceneState == 21) {
                keyCode = 0;
                return;
            }
            frameDelay = 0L;
            keyHandled = false;
            keyConsumed = true;
            int left = 0;
            int right = 0;
            int up = 0;
            int down = 0;
            int hash = 0;
            int fire = 0;
            int star = 0;
            int seven = 0;
            int three = 0;
            int one = 0;
            switch (keyCode) {
                case KEY_POUND:
                    hash = 1;
                    break;
                case KEY_STAR:
                    star = 1;
                    break;
                case KEY_NUM1:
                    one = 1;
                    break;
                case KEY_NUM2:
                    up = 1;
                    break;
                case KEY_NUM3:
                    three = 1;
                    break;
                case KEY_NUM4:
                    left = 1;
                    break;
                case KEY_NUM5:
                    fire = 1;
                    break;
                case KEY_NUM6:
                    right = 1;
                    break;
                case KEY_NUM7:
                    seven = 1;
                    break;
                case KEY_NUM8:
                    down = 1;
                    break;
                default:
                    break;
            }
            // on the top level the sequence #, 7, * toggles the debug overlay
            if (menuLevel <= 0) {
                byte previousStep = cheatStep;
                byte previousStepAlt = cheatStepAlt;
                if (menuLevel <= 0) {
                    if (cheatStep == -1) {
                        cheatStep = 0;
                    }
                    if (cheatStepAlt == -1) {
                        cheatStepAlt = 0;
                    }
                }
                if (cheatStep == 0 && hash != 0) {
                    keyHandled = true;
                    cheatStep = 1;
                }
                if (cheatStep == 1 && seven != 0) {
                    keyHandled = true;
                    cheatStep = 2;
                }
                if (cheatStep == 2 && star != 0) {
                    keyHandled = true;
                    cheatStep = -1;
                    debugOverlay = !debugOverlay;
                }
                if (previousStep == cheatStep) {
                    cheatStep = -1;
                }
                if (previousStepAlt == cheatStepAlt) {
                    cheatStepAlt = -1;
                }
            }
            if (one != 0) {
                pageUp();
            }
            if (three != 0) {
                pageDown();
            }
            if (seven != 0) {
                toggleLowMemory();
            }
            if (hash != 0) {
                goBack();
            }
            if (right != 0) {
                moveRight();
            }
            if (left != 0) {
                moveLeft();
            }
            if (up != 0) {
                moveUp();
            }
            if (down != 0) {
                moveDown();
            }
            if (fire != 0) {
                select();
            }
            return;
        }
    }

    private final void processKey() {
        handleKey();
        if (keyReleasePending) {
            keyCode = 0;
            keyReleasePending = false;
        }
    }

    private static long usedMemory() {
        System.gc();
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static Image copyImage(Image image) {
        Image copy = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = copy.getGraphics();
        graphics.drawImage(image, 0, 0, 20);
        return copy;
    }

    public final void paint(Graphics graphics) {
        if (blankFrames > 0) {
            blankFrames--;
            if (blankEnabled) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(blankColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            return;
        }
        if (noticeVisible) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (font != null && texts != null) {
                String notice = texts[6][1 + noticeFrame];
                graphics.setColor(0, 180, 0);
                BaseCanvas.fillAlphaRect(graphics, 0, screenHeight - (screenHeight >> 2) - (font.height() >> 1) - 1,
                        screenWidth, font.height() + 2, 1200086, 186);
                font.drawString(graphics, notice, (screenWidth >> 1) - (font.stringWidth(notice) >> 1),
                        screenHeight - (screenHeight >> 2) - (font.height() >> 1), 20);
            }
            return;
        }
        if (infoLines != null) {
            try {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintInfo(graphics);
                return;
            } catch (Exception e) {
                return;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!running) {
            return;
        }
        if (loadingProgress >= 0) {
            int top = (screenHeight >> 2) * 3;
            int barY = top + (screenHeight - top >> 2);
            keyCooldown = 3;
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (images[13] != null) {
                graphics.drawImage(images[13], 0, 0, 20);
            }
            int border = screenHeight <= 240 ? 3 : 4;
            drawDialogFrame(graphics, border, 0, 0, screenWidth, screenHeight, 0, false);
            if (images[12] != null) {
                drawImage(graphics, images[12], border, border, 1, true);
            }
            if (loadingImage != null) {
                drawImage(graphics, loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
                        barY + loadingImage.getHeight(), 1, true);
            }
            int cell = screenWidth - 20 >> 3;
            int margin = screenWidth - cell * 8 >> 1;
            int progress = ((screenWidth - margin * 2) << 8) * reciprocals[loadingSteps] >> 16;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            int thick = screenWidth >= 240 && progressStrip.getHeight() == 1 ? 1 : 0;
            graphics.fillRect(margin, barY - progressStrip.getHeight() * 6 - thick * 3,
                    screenWidth - margin * 2 + progressStrip.getHeight() * 1, progressStrip.getHeight() * 7 + thick * 3);
            for (int cellX = margin; cellX <= screenWidth - margin && cellX <= loadingProgress * progress >> 8;
                    cellX += cell) {
                graphics.setClip(cellX + progressStrip.getHeight(), 0, cell - progressStrip.getHeight(), screenHeight);
                drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight(), 1, false);
                drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight() * (3 + thick), 1, false);
                drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight() * (5 + thick * 2), 1, false);
                if (thick == 1) {
                    drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight() - 1, 1, false);
                    drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight() * (3 + thick + 1), 1, false);
                    drawImage(graphics, progressStrip, 0, barY - progressStrip.getHeight() * (5 + thick * 2 + 1), 1,
                            false);
                }
            }
            keyCode = 0;
            return;
        }
        switch (sceneState) {
            case -1:
                try {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (progressWidth < screenWidth) {
                        graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                (screenHeight >> 3) * 3 - (splashImage.getHeight() >> 1), 20);
                        if (loadingImage != null) {
                            graphics.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1), 20);
                        }
                        if (fadeAlpha > 0) {
                            if (supportsAlpha()) {
                                BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeAlpha);
                            }
                            break;
                        }
                        graphics.setColor(185, 185, 185);
                        graphics.fillRect((screenWidth >> 1) - (progressWidth >> 1) - (progressWidth >> 2),
                                screenHeight - (screenHeight >> 4), progressWidth + (progressWidth >> 1), 1);
                        int redStep = 640 / progressWidth;
                        int greenStep = 640 / progressWidth;
                        int blueStep = 640 / progressWidth;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        for (short offset = 0; offset < progressWidth; offset++) {
                            red -= redStep;
                            green -= greenStep;
                            blue -= blueStep;
                            if (red < 0) {
                                red = 0;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (progressWidth >> 1) - offset - 1,
                                    screenHeight - (screenHeight >> 4), 1, 1);
                            graphics.fillRect((screenWidth >> 1) + (progressWidth >> 1) + offset,
                                    screenHeight - (screenHeight >> 4), 1, 1);
                        }
                        break;
                    }
                    graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                            (screenHeight >> 1) - (splashImage.getHeight() >> 1), 20);
                    if (fadeAlpha > 0) {
                        if (supportsAlpha()) {
                            BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeAlpha);
                        }
                        break;
                    }
                    if (blinkCounter < 5) {
                        blinkCounter++;
                    } else {
                        blinkCounter = 0;
                    }
                    if (splashMessage != null && blinkCounter <= 2) {
                        BaseCanvas.fillAlphaRect(graphics, 0, (screenHeight >> 1) - (font.height() >> 1) - padding,
                                screenWidth, font.height() + padding * 2, 1200086, 186);
                        BitmapFont labelFont = font;
                        labelFont.drawString(graphics, splashMessage,
                                (screenWidth >> 1) - (labelFont.stringWidth(splashMessage) >> 1),
                                (screenHeight >> 1) - (font.height() >> 1), 20);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 0:
                if (menuStyle == 0) {
                    try {
                        if (gridMenu != null) {
                            gridMenu.paint(graphics);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                if (menuStyle == 1) {
                    sceneState = 1;
                }
                // falls through to the list menu
            case 1:
                try {
                    if (listMenu != null) {
                        listMenu.paint(graphics);
                    }
                } catch (Exception e) {
                    listMenu.headerHeight = listMenu.savedHeaderHeight;
                }
                break;
            case 22:
                {
                    if (dialogLines == null) {
                        break;
                    }
                    int scrolled = 0;
                    int visibleLines = Math.min(5, dialogLines.length);
                    int fits = dialogLines.length <= 5 ? 1 : 0;
                    if (dialogReset) {
                        dialogReset = false;
                        dialogUnlocked = true;
                        if (dealDialog) {
                            dialogUnlocked = false;
                            arrowX = (short) (screenWidth >> 2);
                            arrowY = 0;
                        } else {
                            arrowX = -10;
                            arrowY = -10;
                        }
                        dialogScroll = -visibleLines * font.height();
                    }
                    if (fits != 0) {
                        dialogScroll = 0;
                    } else {
                        if (dialogScroll >= -visibleLines * font.height() || scrollStep > 0) {
                            dialogScroll += Math.max(1, font.height() >> 3) * scrollStep;
                            scrolled = 1;
                        }
                        if (dialogScroll >= font.height() * dialogLines.length) {
                            arrowX--;
                            dialogScroll = -visibleLines * font.height();
                        }
                    }
                    scrollStep = 1;
                    if (dialogLines == null) {
                        return;
                    }
                    int top = screenHeight - visibleLines * font.height() >> 1;
                    int textWidth = 0;
                    for (byte line = 0; line < visibleLines; line++) {
                        if (font.stringWidth(dialogLines[line]) > textWidth) {
                            textWidth = font.stringWidth(dialogLines[line]);
                        }
                    }
                    if (textWidth < (screenWidth >> 2) * 3) {
                        textWidth = (screenWidth >> 2) * 3;
                    }
                    int left = screenWidth - textWidth >> 1;
                    int border = screenHeight <= 240 ? 3 : 4;
                    int textTop = top;
                    int buttonSpace = 0;
                    if (images[16] != null) {
                        buttonSpace = images[16].getHeight() + padding + border;
                    }
                    int buttonHeight = images[17].getHeight();
                    if (buttonSpace >= 0) {
                        int moves = 0;
                        for (; top - buttonSpace - buttonHeight > 0 && moves < 1; top -= buttonHeight >> 1, moves++) {}
                    }
                    int shift = 0;
                    if (images[13] != null && images[16] != null) {
                        shift = images[13].getHeight() - images[16].getHeight() >> 1;
                        if (top - shift < images[16].getHeight()) {
                            top = textTop;
                        }
                    }
                    if (images[15] == null || !customDialogBackground) {
                        customDialogBackground = false;
                    }
                    drawDialogFrame(graphics, border, left - padding - border, shift + top - padding - border,
                            screenWidth - (left - padding - border) * 2, screenHeight - (top - padding - border) * 2,
                            dialogButtons + 1, true, true);
                    if (images[15] != null && customDialogBackground) {
                        drawImage(graphics, images[15], screenWidth >> 1, shift + (screenHeight >> 1), 5, true);
                    }
                    int linesTop = textTop;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    BitmapFont textFont = customDialogBackground && images[15] != null ? altFont : font;
                    graphics.setClip(0, shift + linesTop + (fits == 0 ? (textFont.spacing >> 1) - 1 : 0), screenWidth,
                            visibleLines * font.height() - (fits == 0 ? (textFont.spacing >> 1) - 2 : 0));
                    for (byte line = 0; line < dialogLines.length; line++) {
                        textFont.drawString(graphics, dialogLines[line],
                                (screenWidth >> 1) - (textFont.stringWidth(dialogLines[line]) >> 1),
                                shift + linesTop + line * font.height() + (textFont.spacing >> 1) - dialogScroll, 20);
                    }
                    if (fits == 0) {
                        if (scrolled != 0) {
                            if (arrowBounce > 1) {
                                arrowBounce--;
                            } else {
                                arrowBounce = (byte) (fontScale() + 1);
                            }
                        }
                        int arrow = fontScale() * 2;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        graphics.fillTriangle((screenWidth >> 1) - arrow,
                                shift + linesTop + visibleLines * font.height() + arrowBounce, (screenWidth >> 1) + arrow,
                                shift + linesTop + visibleLines * font.height() + arrowBounce, screenWidth >> 1,
                                shift + linesTop + arrow + visibleLines * font.height() + arrowBounce);
                        graphics.fillTriangle((screenWidth >> 1) - arrow - 1, shift + linesTop - arrowBounce,
                                (screenWidth >> 1) + arrow + 1, shift + linesTop - arrowBounce, screenWidth >> 1,
                                shift + linesTop - arrow - arrowBounce - 1);
                        if (arrowX < 0 && arrowY < 0) {
                            break;
                        }
                        if (arrowX == screenWidth >> 2) {
                            arrowY = (short) (shift + linesTop + visibleLines * font.height());
                        } else {
                            if (arrowY < screenHeight) {
                                arrowY++;
                                arrowY += screenHeight - arrowY >> 2;
                            }
                            if (arrowX > 0) {
                                arrowX--;
                                arrowX -= arrowX >> 2;
                            }
                            if (arrowX <= arrow && arrowY >= screenHeight - arrow) {
                                dialogUnlocked = true;
                                arrowX = -10;
                                arrowY = -10;
                            }
                        }
                        graphics.fillTriangle(screenWidth - arrowX - arrow, arrowY + arrowBounce,
                                screenWidth - arrowX + arrow, arrowY + arrowBounce, screenWidth - arrowX,
                                arrowY + arrow + arrowBounce);
                        graphics.fillTriangle(arrowX - arrow, arrowY + arrowBounce, arrowX + arrow, arrowY + arrowBounce,
                                arrowX, arrowY + arrow + arrowBounce);
                    }
                    break;
                }
            default:
                break;
        }
        if (debugOverlay) {
            try {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(graphics, new StringBuffer().append(" Log:").append(logTime).toString(), 0,
                        font.height() * 3, 20);
                font.drawString(graphics, new StringBuffer().append("Log2:").append(logTime2).toString(), 0,
                        font.height() * 4, 20);
                font.drawString(graphics, new StringBuffer().append("Graf:").append(paintTime).toString(), 0,
                        font.height() * 5, 20);
                font.drawString(graphics, new StringBuffer().append("Mem: ").append(usedMemory() >> 10).append(" kb")
                        .toString(), 0, font.height() * 6, 20);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public final void drawFrame(Graphics graphics, int type, int x, int width, int y, int height, short[][] table,
            Image[] sprites, int clipX, int clipY, int clipWidth, int clipHeight) {
        switch (type) {
            case 5:
                {
                    graphics.setClip(x, y, width, height);
                    graphics.setColor(16777215);
                    graphics.fillRect(x + table[2][2] - 2, y + table[3][2] - 2, width - table[2][2] - table[2][6] + 4,
                            height - table[3][2] - table[3][6] + 4);
                    graphics.setClip(x + table[2][2], y, width - table[2][2] - table[2][3], height);
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y, width, table[3][2]);
                    graphics.setColor(3805226);
                    graphics.drawLine(x, y, x + width, y);
                    graphics.setClip(x, y + table[3][2], width, height - table[3][2] - table[3][7]);
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y, table[2][2], height);
                    graphics.setColor(3805226);
                    graphics.drawLine(x, y, x, y + height);
                    tileSprite(graphics, 4, x + table[2][7], width - table[2][7] - table[2][6], y + height, 0, 8, table,
                            sprites, clipX, clipY, clipWidth, clipHeight);
                    tileSprite(graphics, 5, x + width, 0, y + table[3][3], height - table[3][3] - table[3][6] + 2, 6,
                            table, sprites, clipX, clipY, clipWidth, clipHeight);
                    drawSpriteInBounds(graphics, 2, x, y, table, sprites, 1, clipX, clipY, clipWidth, clipHeight);
                    drawSpriteInBounds(graphics, 3, x + width, y, table, sprites, 3, clipX, clipY, clipWidth, clipHeight);
                    drawSpriteInBounds(graphics, 6, x + width, y + height, table, sprites, 9, clipX, clipY, clipWidth,
                            clipHeight);
                    drawSpriteInBounds(graphics, 7, x, y + height, table, sprites, 7, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 7:
                {
                    tileSprite(graphics, 11, x, width - table[2][12], y, 0, 7, table, sprites, clipX, clipY, clipWidth,
                            clipHeight);
                    drawSpriteInBounds(graphics, 12, x + width, y, table, sprites, 9, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 9:
                {
                    tileSprite(graphics, 11, x + table[2][13], width - table[2][13], y, 0, 7, table, sprites, clipX,
                            clipY, clipWidth, clipHeight);
                    drawSpriteInBounds(graphics, 13, x, y, table, sprites, 7, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 50:
            case 51:
                {
                    int middle = 11;
                    int rightCap = 16;
                    int leftCap = 17;
                    if (type == 51) {
                        middle = 14;
                        rightCap = 8;
                        leftCap = 15;
                    }
                    tileSprite(graphics, middle, x + table[2][leftCap], width - table[2][rightCap] - table[2][leftCap],
                            y, 0, 5, table, sprites, clipX, clipY, clipWidth, clipHeight);
                    drawSpriteInBounds(graphics, rightCap, x + width, y, table, sprites, 6, clipX, clipY, clipWidth,
                            clipHeight);
                    drawSpriteInBounds(graphics, leftCap, x, y, table, sprites, 4, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 52:
                {
                    tileSprite(graphics, 14, x, width - table[2][8], y, 0, 5, table, sprites, clipX, clipY, clipWidth,
                            clipHeight);
                    drawSpriteInBounds(graphics, 8, x + width, y, table, sprites, 6, clipX, clipY, clipWidth, clipHeight);
                    break;
                }
            case 60:
                {
                    tileSprite(graphics, 1, x, width, y, 0, 5, table, sprites, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 61:
                {
                    tileSprite(graphics, 14, x, width, y, 0, 5, table, sprites, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            case 62:
                {
                    tileSprite(graphics, 14, x, width - table[2][8], y, 0, 5, table, sprites, clipX, clipY, clipWidth,
                            clipHeight);
                    drawSpriteInBounds(graphics, 8, x + width, y, table, sprites, 6, clipX, clipY, clipWidth, clipHeight);
                    return;
                }
            default:
                break;
        }
    }

    private void tileSprite(Graphics graphics, int sprite, int x, int width, int y, int height, int anchor,
            short[][] table, Image[] sprites, int clipX, int clipY, int clipWidth, int clipHeight) {
        short spriteWidth = table[2][sprite];
        short spriteHeight = table[3][sprite];
        if (height == 0) {
            int count = (width * reciprocals[spriteWidth] >> 16) + 2;
            int posY = y;
            int posX = x;
            for (int i = 0; i < count; i++) {
                drawSpriteInBounds(graphics, sprite, posX, posY, table, sprites, anchor, x, clipY, width, clipHeight);
                posX += spriteWidth;
            }
        }
        if (width == 0) {
            int count = (height * reciprocals[spriteHeight] >> 16) + 1;
            int posY = y;
            int posX = x;
            for (int i = 0; i < count; i++) {
                drawSpriteInBounds(graphics, sprite, posX, posY, table, sprites, anchor, clipX, y, clipWidth, height);
                posY += spriteHeight;
            }
            return;
        }
    }

    private void blitSprite(Graphics graphics, int sprite, int x, int y, short[][] table, Image image, int clipLeft,
            int clipTop, int clipRight, int clipBottom) {
        if (image == null) {
            return;
        }
        int left = x + table[4][sprite];
        int top = y + table[5][sprite];
        short right = (short) (left + table[2][sprite]);
        short bottom = (short) (top + table[3][sprite]);
        if (left <= screenWidth && top <= screenHeight && right >= 0 && bottom >= 0) {
            if (right > clipRight) {
                right = (short) clipRight;
            }
            if (bottom > clipBottom) {
                bottom = (short) clipBottom;
            }
            short clipX = (short) left;
            short clipY = (short) top;
            if (clipX < clipLeft) {
                right += clipX - clipLeft;
                clipX = (short) clipLeft;
            }
            if (clipY < clipTop) {
                bottom += clipY - clipTop;
                clipY = (short) clipTop;
            }
            if (right - left == 0 && bottom - top == 0) {
                return;
            }
            graphics.setClip(clipX, clipY, right - left, bottom - top);
            graphics.drawImage(image, left - table[0][sprite], top - table[1][sprite], 20);
            return;
        }
    }

    private void drawSpriteAnchored(Graphics graphics, int sprite, int x, int y, short[][] table, Image image,
            int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (image == null) {
            return;
        }
        switch (anchor) {
            case 2:
                x -= table[2][sprite] >> 1;
                break;
            case 3:
                x -= table[2][sprite];
                break;
            case 4:
                y -= table[3][sprite] >> 1;
                break;
            case 5:
                y -= table[3][sprite] >> 1;
                x -= table[2][sprite] >> 1;
                break;
            case 6:
                y -= table[3][sprite] >> 1;
                x -= table[2][sprite];
                break;
            case 7:
                y -= table[3][sprite];
                break;
            case 8:
                x -= table[2][sprite] >> 1;
                y -= table[3][sprite];
                break;
            case 9:
                y -= table[3][sprite];
                x -= table[2][sprite];
                break;
            default:
                break;
        }
        blitSprite(graphics, sprite, x, y, table, image, clipX, clipY, clipWidth + clipX, clipHeight + clipY);
    }

    public final void drawSprite(Graphics graphics, int sprite, int x, int y, short[][] table, Image[] sprites,
            int anchor) {
        if (table[6][sprite] == 2 && selectPress > 0) {
            sprite += 14;
        }
        if (table[6][sprite] == 3 && (backPress > 0 || dialogButtons == 0 && sceneState == 22 && selectPress > 0)) {
            sprite += 14;
        }
        drawSpriteAnchored(graphics, sprite, x, y, table, sprites[table[table.length - 1][sprite]], anchor, 0, 0,
                screenWidth, screenHeight);
    }

    private void drawSpriteInBounds(Graphics graphics, int sprite, int x, int y, short[][] table, Image[] sprites,
            int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (table[6][sprite] == 2 && selectPress > 0) {
            sprite += 14;
        }
        if (table[6][sprite] == 3 && (backPress > 0 || dialogButtons == 0 && sceneState == 22 && selectPress > 0)) {
            sprite += 14;
        }
        if (clipX < 0) {
            clipX = 0;
        }
        if (clipY < 0) {
            clipY = 0;
        }
        if (clipX + clipWidth > screenWidth && (clipWidth -= clipX + clipWidth - screenWidth) < 0) {
            return;
        }
        if (clipY + clipHeight > screenHeight && (clipHeight -= clipY + clipHeight - screenHeight) <= 0) {
            return;
        }
        drawSpriteAnchored(graphics, sprite, x, y, table, sprites[table[table.length - 1][sprite]], anchor, clipX,
                clipY, clipWidth, clipHeight);
    }

    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    static final int toShort(byte high, byte low) {
        int value;
        if ((value = 256 * toUnsigned(high) + toUnsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    public final void run() {
        padding = fontScale();
        running = true;
        String property = null;
        try {
            property = NET_Lizard.instance.getAppProperty(Storage.decode(propertyKey));
        } catch (Exception e) {}
        String trimmed = trimSpaces(property);
        if (!demoMode) {
            demoMode = resourceContains(Storage.decode(checkResourceKey), Storage.decode(propertyKey));
        }
        if (!demoMode) {
            try {
                if (trimmed == null || trimmed.length() < 1 || !sameText(trimmed, Storage.decode(signatureKey))) {
                    demoMode = true;
                }
            } catch (Exception e) {
                demoMode = true;
            }
        }
        demoMode = true;
        if (demoMode) {
            try {
                infoTable = Storage.resources.readTable(Storage.decode(infoResourceKey));
                if (infoTable == null || infoTable[0] == null || infoTable[0].length <= 0) {
                    running = false;
                }
            } catch (Exception e) {
                running = false;
            }
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {}
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        if (buildTag.length() > 4) {
            buildTag = buildTag.substring(0, 4);
        }
        buildTag = new StringBuffer().append(buildTag).append("p").toString();
        if (demoMode) {
            buildTag = new StringBuffer().append(buildTag).append("d").toString();
        }
        demoFlag = demoMode;
        hasSiteUrl = siteUrl != null;
        menuStyle = 0;
        extraOption = true;
        externalScreenShown = false;
        int lastKey = -1000;
        loadFonts();
        if (running) {
            showSplash();
        }
        Storage.autoLoad = true;
        Storage.load();
        initResources();
        if (keyCode == KEY_NUM0) {
            Storage.data[20] = 0;
        }
        codec = new DataCodec(this, font);
        loadState();
        keyCode = 0;
        long sleepTime = 1L;
        mainLoop: while (running) {
            initMenu();
            do {
                if (!running) {
                    continue mainLoop;
                }
                if (demoMode) {
                    updateInfo();
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
                long lastSleep = sleepTime;
                sleepTime = 1L;
                System.currentTimeMillis();
                boolean keyActive = false;
                if (ignoreNextKey && keyCode != KEY_POUND) {
                    ignoreNextKey = false;
                    keyHandled = false;
                    keyCode = 0;
                } else if (keyCode != 0) {
                    if (specialKeyPressed || keyPressedFlag) {
                        if (infoLines == null) {
                            processKey();
                        } else {
                            keyConsumed = true;
                            processInfoKey();
                            sleepTime = 500L;
                            if (lastSleep > 7L) {
                                sleepTime = 35L;
                            }
                        }
                        specialKeyPressed = false;
                    }
                    keyActive = true;
                } else {
                    repeatArmed = false;
                }
                if (keyHandled) {
                    if (keyActive) {
                        if (keyCode == lastKey) {
                            keyPressedFlag = false;
                        } else {
                            lastKey = keyCode;
                            keyPressedFlag = false;
                        }
                    } else {
                        keyPressedFlag = true;
                        lastKey = -1000;
                    }
                }
                updateFrame();
                if (skipPaintFrames > 0) {
                    skipPaintFrames--;
                } else {
                    repaintNow();
                }
                if (throttleFrames && scrollStep == 1) {
                    throttle(keyActive, frameDelay);
                } else {
                    tickRepeat(true);
                }
                if (keyCode == 0 || keyCode != heldKey) {
                    tickRepeat(true);
                }
                throttleFrames = true;
                logTime = tickEnd - tickStart;
                logTime2 = flowEnd - flowStart;
                paintTime = frameEndTime - frameStartTime;
            } while (!restartRequested);
            menuLevel = 0;
            listMenu = null;
            gridMenu = null;
            restartRequested = false;
        }
        saveState(true);
        Storage.dirty = true;
        Storage.save();
        NET_Lizard.exit();
    }

    public final void showNotify() {
        super.showNotify();
        try {
            repaintNow();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static boolean sameText(String first, String second) {
        if (first != null && second != null || first == null && second == null) {
            if (first == null && second == null) {
                return true;
            }
            if (first != null && second != null) {
                if (first.length() != second.length()) {
                    return false;
                }
                for (int i = 0; i < first.length(); i++) {
                    if (first.charAt(i) != second.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // checks once whether a half-transparent fill really blends on this device
    private static boolean supportsAlpha() {
        if (alphaSupport < 0) {
            alphaSupport = 0;
            try {
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaSupport = 1;
                }
            } catch (Exception e) {}
        }
        if (alphaSupport > 0) {
            return true;
        }
        return false;
    }

    private static int hasMessagingApi() {
        try {
            Class.forName(decode(classKeys[1]));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private final void paintInfo(Graphics graphics) {
        try {
            int lineHeight = infoFont.height() + infoLineGap;
            int textX = infoLeft + 1;
            int shown = 0;
            int visible = infoHeight / (infoFont.height() + infoLineGap);
            int rows;
            if ((rows = infoLines.length - infoScroll) > visible) {
                rows = visible;
            }
            int boxHeight;
            if ((boxHeight = lineHeight * rows) < infoMinHeight) {
                boxHeight = infoMinHeight;
            }
            infoMinHeight = boxHeight;
            int frameHeight = boxHeight + 7;
            int textY = screenHeight - lineHeight - 1 - boxHeight >> 1;
            if (textX - 4 < 0) {
                textX = 4;
            }
            if (textX + infoWidth > screenWidth) {
                textX = screenWidth - infoWidth;
            }
            if (textY - 4 < 0) {
                textY = 4;
            }
            if (textY + boxHeight > screenHeight) {
                textY = screenHeight - boxHeight;
            }
            int frameTop = textY - 4;
            short width = screenWidth;
            graphics.setColor(128, 14, 41);
            graphics.setColor(38, 82, 122);
            graphics.fillRect(0, frameTop, width, frameHeight);
            graphics.setColor(0);
            graphics.drawRect(0, frameTop, width - 1, frameHeight - 1);
            if (!compactInfo) {
                int barHeight = infoFont.height();
                graphics.setColor(82, 9, 25);
                graphics.setColor(0, 46, 87);
                graphics.fillRect(0, frameTop - barHeight, screenWidth, barHeight);
                graphics.fillRect(0, frameTop + frameHeight, screenWidth, barHeight);
                graphics.setColor(255, 255, 255);
                int inset = barHeight / 3;
                int arrowRows = barHeight - 2 * inset;
                int shiftX = -1;
                int growth = 2;
                int lineX = screenWidth - arrowRows - 2 * inset;
                int lineLength = 1;
                int lineY = frameTop - barHeight + inset;
                for (int arrow = 0; arrow < 2; arrow++) {
                    for (int row = 0; row < arrowRows; row++) {
                        graphics.drawLine(lineX, lineY, lineX + lineLength, lineY);
                        lineY++;
                        lineX += shiftX;
                        lineLength += growth;
                    }
                    lineY = frameTop + frameHeight + inset;
                    shiftX = -shiftX;
                    growth = -growth;
                    lineLength += growth;
                }
                graphics.setColor(0);
                graphics.drawRect(0, frameTop - barHeight - 1, screenWidth - 1,
                        frameTop + frameHeight + barHeight - (frameTop - barHeight - 1));
            }
            int lineTop = textY + infoLineGap / 2;
            int optionIndex = 0;
            int line = infoScroll;
            for (; (line < infoLines.length) & (shown < visible); shown++, line++) {
                if (infoLines[line] != null && infoLines[line].length() > 0 && infoLines[line].charAt(0) == '*') {
                    if (optionIndex == paymentIndex) {
                        int highlightHeight = infoFont.height() - infoFont.spacing;
                        int adjust = 0;
                        if (screenWidth >= 140 && screenWidth <= 230) {
                            adjust = -1;
                        }
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, lineTop - 2 + 1 + adjust, screenWidth, highlightHeight + 4);
                        graphics.setColor(214, 73, 123);
                        graphics.setColor(69, 123, 170);
                        graphics.fillRect(0, lineTop - 1 + 1 + adjust, screenWidth, highlightHeight + 2);
                    }
                    infoFont.drawSubstring(graphics, infoLines[line], 1, infoLines[line].length() - 1, textX, lineTop, 20);
                    optionIndex++;
                } else {
                    infoFont.drawString(graphics, infoLines[line], textX, lineTop, 20);
                }
                lineTop += lineHeight;
            }
            int barTop = screenHeight - lineHeight - 1;
            int labelIndex = 0;
            if (choosingPayment) {
                labelIndex = 2;
            }
            graphics.setColor(170, 38, 85);
            graphics.setColor(38, 82, 122);
            graphics.fillRect(0, barTop, screenWidth, screenHeight - barTop);
            barTop++;
            int labelY = barTop + (screenHeight - barTop - infoFont.height()) / 2;
            if (System.currentTimeMillis() > infoUnlockTime) {
                if (infoHasAction) {
                    infoFont.drawString(graphics, infoSoftLabels[labelIndex], textX, labelY, 20);
                }
                infoFont.drawString(graphics, infoSoftLabels[1],
                        width - infoFont.stringWidth(infoSoftLabels[1]) - textX, labelY, 20);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
