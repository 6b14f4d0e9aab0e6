/*
 * Drives a Java ME game's menu screens: it keeps a tree of pages and their items in two int
 * tables, draws the current page as a centred, scrollable list with an animated cursor, and shows
 * popups for info text, confirmations, a table chooser, a high-score ranking and a five-letter
 * name entry. Loading runs through updateState one step per call and ends in initScreen, which
 * builds the tables with loadPageData and opens page 0. handleTick reads the game's pending key,
 * routes it by screenState, then advances the soft-key timer, animations and cursor slide, while
 * paint draws according to the same screenState. Selecting a non-value entry starts a slide, and
 * the entry's action runs only when the slide reaches the right edge; a soft-key press is shown
 * pressed and becomes a handleCommand call once more than 300 ms have passed. The sprite arrays
 * are static, so all instances share them and resetPanels clears them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen {
  private final byte optionUp = 1;
  
  private final byte optionDown = 2;
  
  private final byte optionLeft = 3;
  
  private final byte optionRight = 4;
  
  /**
   * Selects both what paint draws and how handleTick routes keys: 0 page list, 1 scrolling info
   * popup, 2 and 7 confirmation popups, 3 table chooser, 4 ranking, 5 name entry, 9 a one-tick
   * deferred action, 10 paints the table and hands over to game state 24. In state 6 the soft keys
   * are not painted and the timers and animations are not updated.
   */
  public int screenState = 0;
  
  /**
   * One int[5] per page: [0] page id, [1] parent page id or -1 for the root, [2] index of the
   * page's first item in itemTable, [3] number of items, [4] cursor index remembered for the page.
   */
  public int[][] rowTable = null;
  
  public Vector rowList = new Vector();
  
  /**
   * One int[6] per item: [0] item id, [1] owning page id, [2] type (0 opens page [4], 1 action, 2
   * info page [4], 3 value cycling through [4] of [5] choices, 5 confirmation with text [4] and
   * pending command [5]), [3] label text id, [4] value or target, [5] extra.
   */
  public int[][] itemTable = null;
  
  public Vector itemList = new Vector();
  
  /**
   * Counts items added so far minus one, starting at -1, so rowCount + 1 is the index the next
   * item will get; addRow uses it as the start of a new page's items.
   */
  public int rowCount = -1;
  
  public int itemCount = -1;
  
  /**
   * Items of the current page; the arrays are the same objects held in itemTable, so changing a
   * value here changes the stored item and the change survives page changes.
   */
  private int[][] visibleItems = null;
  
  public int currentPage = 0;
  
  public int cursorIndex = 0;
  
  /**
   * Index of the first list row drawn; kept at max(0, cursorIndex - visibleCount + 1) so a cursor
   * below the window sits on the last visible row.
   */
  private int scrollOffset = 0;
  
  private int visibleCount = 0;
  
  public String[] labels = null;
  
  /**
   * Chooses what commands 127 and 128 do after a confirmation popup; set from a type 5 item's [5],
   * to 0 by command 53, or to 1 by state 7.
   */
  private int pendingCommand = -1;
  
  private boolean layoutReady = false;
  
  private int yOffset = 0;
  
  public Vector textLines = null;
  
  private boolean inputLocked = false;
  
  /**
   * onKeyPressed drops soft-key presses that come within actionDelay milliseconds of this time and
   * cancels any running slide.
   */
  public static long lastActionTime = 0L;
  
  public static int actionDelay = 500;
  
  public static boolean nameEntered = false;
  
  private int leftArrowImage;
  
  private int cursorHandle;
  
  private int rightArrowImage;
  
  private int softKeyLeftImage;
  
  private int softKeyRightImage;
  
  public int leftCommandId = -1;
  
  public int rightCommandId = -1;
  
  private int returnState;
  
  private int pendingAction;
  
  private int selectedSlot;
  
  private int centerX = 0;
  
  private int topY = 0;
  
  private int bottomY = 0;
  
  private int panelHeight = 0;
  
  private int rowHeight;
  
  private int arrowWidth;
  
  private int arrowRightWidth;
  
  private int arrowStep;
  
  private int rowSpacing = 0;
  
  private int arrowHeight;
  
  /**
   * Pixels the cursor has moved right during a selection slide; updateSlide adds slideSpeed each
   * tick and resets it to 0 when the slide ends.
   */
  private int slideOffset = 0;
  
  private int slideStart = 32;
  
  private int rowY = 0;
  
  private long slideStartTime = 0L;
  
  private long slideDuration = 3L;
  
  private boolean sliding = false;
  
  private char openQuote = '«';
  
  private char closeQuote = '»';
  
  private long lastTickTime = 0L;
  
  /**
   * Pixels per tick for the slide, chosen from the frame rate by updateSlideSpeed.
   */
  public int slideSpeed = 1;
  
  /**
   * 0 for the main menu, 1 for the menu shown during play; it picks the page set, the panel
   * bounds, the popup height and whether settings go through the game's setters or its fields.
   */
  public int menuKind = 0;
  
  public TextPanel popup = null;
  
  public String infoText = null;
  
  private int focusHandle = -1;
  
  private int playTable;
  
  private int selectedIndex;
  
  public int playerScore;
  
  private int scoreTable;
  
  private int playerRank;
  
  public static Sprite[] mainSprites = null;
  
  public static Sprite[] altSprites = null;
  
  public static Sprite[] thirdSprites = null;
  
  public static Sprite[] backgroundSprites = null;
  
  public static Sprite[] fourthSprites = null;
  
  public static Sprite[] arrowSprites = null;
  
  public static Sprite[] borderSprites = null;
  
  public static Sprite[] fifthSprites = null;
  
  public static Sprite[] headerSprites = null;
  
  public static Sprite[] sixthSprites = null;
  
  private int headerImageId;
  
  private int headerImageBackId;
  
  private int headerImageMode;
  
  private int headerHandle;
  
  public int titleHandle;
  
  public int subtitleHandle;
  
  public int footerHandle;
  
  public static Sprite[] iconSprites = null;
  
  public static Sprite[] iconSprites2 = null;
  
  public static Sprite[] splashSprites = null;
  
  public static Sprite[] splashSprites2 = null;
  
  public int loadStep;
  
  public int selectedTable;
  
  public boolean hasPopupText;
  
  private int padA;
  
  private int padB;
  
  private boolean firstRun = true;
  
  private int secondTable = -1;
  
  private String[] pageNamesA;
  
  private String[] pageNamesB;
  
  private String[] pageNamesC;
  
  public int layoutX;
  
  public int layoutY;
  
  private int lineHeight;
  
  private int lineGap;
  
  private int lineCount = 2;
  
  private int blockGap;
  
  private int[] keyCodes = new int[16];
  
  public Vector infoRows = null;
  
  public boolean nameBlinkUp = true;
  
  public int nameOffset = 0;
  
  /**
   * A cursor-row label wider than this scrolls back and forth inside a window of this width.
   */
  public int nameWidthLimit = 150;
  
  public int nameMaxWidth = 195;
  
  public int nameMinStep = 10;
  
  public int nameMaxStep = 4;
  
  public boolean introShown = true;
  
  public long lastHintTime = 0L;
  
  public int lastFocusId = -1;
  
  /**
   * Five editable name characters, created by resetNameChars when state 5 starts and set to null
   * by command 55 once entry is done; paintPopup and handleNameKey need it non-null.
   */
  private char[] nameChars = null;
  
  private byte nameCursor = 0;
  
  public void setPlayerScore(int score) {
    this.playerScore = score;
  }
  
  public void setScoreTable(int table) {
    this.scoreTable = table;
  }
  
  public void setPlayerRank(int rank) {
    this.playerRank = rank;
  }
  
  /**
   * Picks one of two header image pairs by the game's flipperVariant flag, loads the back
   * animation and header sprites, and points a fresh header handle at the back image; updateFocus
   * restores this frame whenever the header animation stops.
   */
  public void initPanels() {
    if (PacmanGame.instance.flipperVariant) {
      this.headerImageId = 18439;
      this.headerImageBackId = 18434;
      this.headerImageMode = 0;
    } else {
      this.headerImageId = 18438;
      this.headerImageBackId = 18433;
      this.headerImageMode = 0;
    } 
    this.headerHandle = SystemClock.nextId();
    PacmanGame.instance.loadAnimation(this.headerImageBackId);
    headerSprites = ResourceLoader.loadSprites(this.headerImageId);
    PacmanGame.instance.setFrame(this.headerHandle, this.headerImageBackId, this.headerImageMode);
  }
  
  // Loads one resource group per call; returns false once all steps are done.
  public boolean updateState(int kind, int variant) {
    // Each call runs the step for the current loadStep, advances it and returns true; step 5
    // returns false without advancing, so calls after the last step keep returning false. Step 4
    // ends in initScreen, which needs the arrow and border sprites that step 1 loads.
    switch (this.loadStep) {
      case 0:
        if (PacmanGame.firstLoad) {
          byte[] data = ResourceLoader.getBytes(16388);
          splashSprites = ResourceLoader.loadSprites(16384);
          splashSprites2 = ResourceLoader.loadSpritesFrom(16384, data);
          iconSprites = ResourceLoader.loadSprites(16385);
          iconSprites2 = ResourceLoader.loadSpritesFrom(16385, ResourceLoader.getBytes(16389));
          data = null;
        } 
        break;
      case 1:
        if (PacmanGame.firstLoad) {
          arrowSprites = ResourceLoader.loadSprites(18437);
          PacmanGame.instance.loadAnimation(18432);
          PacmanGame.instance.setResident(18432, true);
          borderSprites = ResourceLoader.loadSprites(18436);
          // Clearing firstLoad makes later load sequences skip steps 0 and 1 and reuse the loaded
          // arrow, border, splash and icon sprites.
          PacmanGame.firstLoad = false;
        } 
        break;
      case 2:
        if (kind == 0)
          initPanels(); 
        break;
      case 3:
        // The main menu and variants 0 and 2 use the plain background set; other in-game variants
        // build it from 17409 together with the bytes of resource 17412.
        if (variant == 0 || variant == 2 || kind == 0) {
          backgroundSprites = ResourceLoader.loadSprites(17409);
          break;
        } 
        backgroundSprites = ResourceLoader.loadSpritesFrom(17409, ResourceLoader.getBytes(17412));
        break;
      case 4:
        // The main menu also loads its two table sprite sets before building the screen; the
        // in-game menu builds its screen with menuKind 1.
        if (kind == 0) {
          mainSprites = ResourceLoader.loadSprites(4096);
          altSprites = ResourceLoader.loadSprites(4097);
          initScreen(0);
          break;
        } 
        initScreen(1);
        break;
      case 5:
        return false;
      default:
        break;
    } 
    this.loadStep++;
    return true;
  }
  
  /**
   * Mode 0 clears the page, table and header sets as well as the background; any other mode clears
   * only backgroundSprites. The arrow, border, splash and icon sets are kept either way.
   */
  public static void resetPanels(int mode) {
    if (mode == 0) {
      mainSprites = null;
      altSprites = null;
      thirdSprites = null;
      fourthSprites = null;
      headerSprites = null;
      sixthSprites = null;
    } 
    backgroundSprites = null;
  }
  
  /**
   * Records the current world mode; buildInfoPage page 8 adds its two extra statistics rows only
   * when this is 2.
   */
  public void loadPlayTable() {
    this.playTable = PacmanGame.instance.getPlayfield().getWorld().getMode();
  }
  
  /**
   * Stores the game in the static instance field, so all users of that field share this one game
   * object; secondTable 1 is the table handleRowKey toggles to.
   */
  public MenuScreen(PacmanGame game) {
    PacmanGame.instance = game;
    this.secondTable = 1;
  }
  
  /**
   * The parameters are stored in order as centerX, topY, bottomY and panelHeight: x is the
   * horizontal centre for list text, y the list top and height the list area height.
   */
  public void setBounds(int x, int y, int width, int height) {
    this.centerX = x;
    this.topY = y;
    this.bottomY = width;
    this.panelHeight = height;
  }
  
  /**
   * Must run after borderSprites and arrowSprites are loaded, since it reads their sizes. It
   * allocates animation handles, sets the list bounds (top 94 and height 140 for kind 0, top 15
   * and height 165 for kind 1), rebuilds the page tables and opens page 0, then precomputes the
   * page 6 bounds used by setPage. With a 12-pixel font and kind 0, layoutX is 94 + 24 = 118 and
   * layoutY is 140 - 24 = 116.
   */
  public void initScreen(int kind) {
    this.menuKind = kind;
    this.cursorHandle = SystemClock.nextId();
    this.rightArrowImage = SystemClock.nextId();
    this.titleHandle = SystemClock.nextId();
    this.subtitleHandle = SystemClock.nextId();
    this.footerHandle = SystemClock.nextId();
    PacmanGame.instance.setFrame(this.cursorHandle, 18432, 0);
    this.focusHandle = this.titleHandle;
    this.slideStart = 16;
    setBounds(120 + 3, (kind == 0) ? 94 : 15, 240, 
        (kind == 0) ? 140 : 165);
    this.rowSpacing = 0;
    this.leftArrowImage = SystemClock.nextId();
    this.softKeyLeftImage = SystemClock.nextId();
    this.softKeyRightImage = SystemClock.nextId();
    PacmanGame.instance.setFrame(this.leftArrowImage, 17408, 0);
    PacmanGame.instance.setFrame(this.softKeyLeftImage, 17408, 1);
    PacmanGame.instance.setFrame(this.softKeyRightImage, 17408, 2);
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    // rowHeight is the height of the scroll marker drawn above and below the list, and arrowHeight
    // its width, used to centre it on centerX.
    this.rowHeight = borderSprites[0].getHeight(0);
    this.arrowHeight = borderSprites[0].getWidth(0);
    // arrowWidth, arrowRightWidth and arrowStep are the widths of the left cursor end, the right
    // cursor end and the filler piece that paintMenuItems repeats between the ends and the label.
    this.arrowWidth = arrowSprites[0].getWidth(0);
    this.arrowRightWidth = arrowSprites[3].getWidth(0);
    this.arrowStep = arrowSprites[4].getWidth(0);
    this.cursorHandle = SystemClock.nextId();
    this.rightArrowImage = SystemClock.nextId();
    clearCursor();
    PacmanGame.instance.setFrame(this.rightArrowImage, 18432, 1);
    loadPageData();
    setPage(0);
    this.layoutReady = true;
    this.layoutX = this.topY + (PacmanGame.instance.getFontHeight() << 1);
    this.layoutY = this.panelHeight - (PacmanGame.instance.getFontHeight() << 1);
  }
  
  /**
   * Faster frame rates get larger steps: 23 fps or less gives 3 pixels, up to 50 gives 5, up to
   * 100 gives 8 and anything higher 10; for example 40 fps gives 5.
   */
  public void updateSlideSpeed() {
    if (PacmanGame.fps <= 23) {
      this.slideSpeed = 3;
    } else if (PacmanGame.fps <= 50) {
      this.slideSpeed = 5;
    } else if (PacmanGame.fps <= 100) {
      this.slideSpeed = 8;
    } else {
      this.slideSpeed = 10;
    } 
  }
  
  /**
   * Runs each tick while a selection slide is active. The slide ends once the cursor reaches the
   * right end piece: with slideStart 16 and an arrowRightWidth of 8 the limit is 216, reached at
   * slideOffset 200, about 40 ticks at speed 5. The offset is reset before handleAction runs the
   * chosen item, so the next page starts with an unshifted cursor.
   */
  private void updateSlide() {
    if (!this.sliding)
      return; 
    if (this.slideOffset + this.slideStart >= 240 - this.slideStart - this.arrowRightWidth) {
      this.sliding = false;
      this.slideOffset = 0;
      this.slideStartTime = SystemClock.currentTimeMillis();
      handleAction(this.visibleItems[this.cursorIndex]);
      return;
    } 
    this.slideStartTime = SystemClock.currentTimeMillis();
    this.slideOffset += this.slideSpeed;
    // When the cursor animation reports false it is put back on its first frame so it keeps
    // playing during the slide.
    if (!PacmanGame.instance.animate(this.cursorHandle, 30))
      clearCursor(); 
  }
  
  public void clearCursor() {
    PacmanGame.instance.setFrame(this.cursorHandle, 18432, 0);
  }
  
  private int pressedKey = -1;
  
  /**
   * Records a soft-key press (1 left, 2 right) for fireKeyAction. Presses inside the actionDelay
   * window after lastActionTime are dropped and also stop a running slide; key -1 and presses
   * during a slide are ignored. Each accepted press puts actionDelay back to 500.
   */
  public void onKeyPressed(int key) {
    if (SystemClock.currentTimeMillis() - lastActionTime < actionDelay) {
      this.sliding = false;
      return;
    } 
    if (key == -1 || this.sliding)
      return; 
    this.pressedKey = key;
    this.pressTime = SystemClock.currentTimeMillis();
    actionDelay = 500;
  }
  
  private long pressTime = 0L;
  
  /**
   * A recorded press fires only after more than 300 ms, during which paintMenu shows that soft key
   * pressed; key 1 runs the left command and any other recorded key the right one. Clearing
   * pressedKey afterwards lets handleKey accept input again.
   */
  public void fireKeyAction() {
    if (this.pressedKey == -1)
      return; 
    if (SystemClock.currentTimeMillis() - this.pressTime > 300L) {
      if (this.pressedKey == 1) {
        handleCommand(this.leftCommandId);
      } else {
        handleCommand(this.rightCommandId);
      } 
      this.pressedKey = -1;
    } 
  }
  
  public void setCommandIds(int left, int right) {
    this.leftCommandId = left;
    this.rightCommandId = right;
  }
  
  /**
   * Draws the soft-key labels centred at x 66 and 176 near the bottom, skipping a side whose
   * command is -1. The pressed side first draws its highlight frame from backgroundSprites and
   * uses font set 0, the other side uses set 1; set 3 is active again on return.
   */
  public void paintMenu(Graphics g) {
    if (this.leftCommandId != -1) {
      String text = PacmanGame.instance.getText(this.leftCommandId);
      if (this.pressedKey == 1) {
        PacmanGame.instance.drawFrame(g, backgroundSprites, this.softKeyLeftImage, 0, 0, 0);
        PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
      } else {
        PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      } 
      PacmanGame.instance.drawText(g, text, 66, 237, Graphics.HCENTER | Graphics.TOP);
    } 
    if (this.rightCommandId != -1) {
      String text = PacmanGame.instance.getText(this.rightCommandId);
      if (this.pressedKey == 2) {
        PacmanGame.instance.drawFrame(g, backgroundSprites, this.softKeyRightImage, 0, 0, 0);
        PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
      } else {
        PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      } 
      PacmanGame.instance.drawText(g, text, 176, 237, Graphics.HCENTER | Graphics.TOP);
    } 
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
  }
  
  /**
   * Measures the name-entry layout: lineHeight from font set 1, lineGap from set 3. blockGap
   * splits what is left of a 165-pixel area after four text lines, three line gaps and four times
   * lineCount into three parts. With lineHeight 14, lineGap 12 and lineCount 2: 165 - (56 + 36 +
   * 8) = 65, so blockGap is 21.
   */
  public void layoutFooter() {
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
    this.lineHeight = PacmanGame.instance.getFontHeight();
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    this.lineGap = PacmanGame.instance.getFontHeight();
    this.lineCount = 2;
    this.blockGap = (165 - (this.lineHeight * 4 + this.lineGap * 4 - this.lineGap + this.lineCount * 4)) / 3;
  }
  
  /**
   * Draws the name-entry screen while input is open: rank and score under their headings, then
   * arrow buttons around the name, each registered as a touch key whose code matches handleNameKey
   * (1 up, 2 left, 5 right, 6 down) with 7 pixels of padding on every side. Once command 55 locks
   * input, only the popup is drawn instead.
   */
  public void paintPopup(Graphics g) {
    if (!this.inputLocked) {
      int charWidth = PacmanGame.instance.charWidth('«');
      int fontHeight = PacmanGame.instance.getFontHeight();
      int leftX = 60;
      int rightX = 240 - leftX - (charWidth >> 1);
      int y = this.blockGap + this.lineCount * 4;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      PacmanGame.instance.drawText(g, 
          PacmanGame.instance.getText(66), 120, y, Graphics.HCENTER | Graphics.TOP);
      y += this.lineHeight + this.lineCount;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
      PacmanGame.instance.drawText(g, 
          String.valueOf(this.playerRank), 120, y, Graphics.HCENTER | Graphics.TOP);
      y = y + this.lineHeight + this.blockGap;
      y += 2;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      PacmanGame.instance.drawText(g, 
          PacmanGame.instance.getText(67), 120, y, Graphics.HCENTER | Graphics.TOP);
      y += this.lineHeight + this.lineCount;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
      PacmanGame.instance.drawText(g, 
          SystemClock.formatNumber(this.playerScore), 120, y, Graphics.HCENTER | Graphics.TOP);
      y = y + this.lineHeight + this.blockGap;
      y += 2;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      PacmanGame.instance.drawText(g, 
          PacmanGame.instance.getText(68), 120, y, Graphics.HCENTER | Graphics.TOP);
      y += this.lineHeight + this.lineCount;
      PacmanGame.instance.drawText(g, 
          PacmanGame.instance.getText(69), 120, y, Graphics.HCENTER | Graphics.TOP);
      y += this.lineHeight + this.lineCount;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
      int pad = 7;
      y -= pad;
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
      // Shift binds more loosely than minus, so this is (240 - charWidth) / 2, centring the arrow
      // on the 240-pixel screen.
      PacmanGame.instance.addTouchKey((240 - charWidth >> 1) - pad, y - pad, 
          charWidth + (pad << 1), fontHeight + (pad << 1), (byte)1);
      PacmanGame.instance.drawChar(g, '↑', 240 - charWidth >> 1, y, Graphics.TOP | Graphics.LEFT);
      y += 21;
      PacmanGame.instance.addTouchKey(leftX - pad, y - pad, charWidth + 
          (pad << 1), fontHeight + (pad << 1), (byte)2);
      PacmanGame.instance.drawChar(g, '«', leftX, y, Graphics.TOP | Graphics.LEFT);
      PacmanGame.instance.addTouchKey(rightX - pad, y - pad, charWidth + 
          (pad << 1), fontHeight + (pad << 1), (byte)5);
      PacmanGame.instance.drawChar(g, '»', rightX, y, Graphics.TOP | Graphics.LEFT);
      y += 14;
      PacmanGame.instance.addTouchKey((240 - charWidth >> 1) - pad, y - pad, charWidth + 
          (pad << 1), fontHeight + (pad << 1), (byte)6);
      PacmanGame.instance.drawChar(g, '↓', 240 - charWidth >> 1, y, Graphics.TOP | Graphics.LEFT);
      y -= 14;
      // The name starts where its total character width would be centred; each character then
      // advances by its width plus one pixel, and the character under nameCursor uses font set 3
      // to mark it.
      int x = 240 - PacmanGame.instance.charsWidth(this.nameChars, 0, this.nameChars.length) >> 1;
      for (int i = 0; i < this.nameChars.length; i++) {
        if (i != this.nameCursor) {
          PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
          PacmanGame.instance.drawChar(g, this.nameChars[i], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
          PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
          PacmanGame.instance.drawChar(g, this.nameChars[i], 
              x, y, Graphics.TOP | Graphics.LEFT);
        } 
        x += PacmanGame.instance.charWidth(this.nameChars[i]) + 1;
      } 
      return;
    } 
    g.setClip(0, 0, 500, 500);
    g.setColor(16711680);
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    if (this.popup != null)
      this.popup.paint(g, 120 - (this.popup.getWidth() >> 1), 15); 
  }
  
  /**
   * Formats a duration as minutes:seconds, padding each part below 10 with a leading zero; 125000
   * ms gives 02:05 and 605000 ms gives 10:05. Minutes are not capped, so 6000000 ms gives 100:00.
   */
  public String formatTime(long millis) {
    long minutes = millis / 60000L;
    long seconds = (millis - 60000L * minutes) / 1000L;
    if (minutes >= 10L) {
      if (seconds >= 10L)
        return minutes + ":" + seconds; 
      return minutes + ":0" + seconds;
    } 
    if (seconds >= 10L)
      return "0" + minutes + ":" + seconds; 
    return "0" + minutes + ":0" + seconds;
  }
  
  /**
   * Draws a header and five high-score rows for table selectedIndex, centring seven font lines in
   * the 140-pixel panel that starts at y 94; with a 14-pixel font top is 94 + (140 - 98) / 2 =
   * 115. Entries fill rows 2 to 6 and row 1 stays empty. An entry named UNKNOWN is shown as dashes
   * with a score of 0,000.
   */
  public void paintRanking(Graphics g) {
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
    int top = 94 + (140 - 7 * PacmanGame.instance.getFontHeight() >> 1);
    int indent = PacmanGame.instance.stringWidth("   _");
    int margin = 30;
    int headerRow = 0;
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
    PacmanGame.instance.drawText(g, 
        PacmanGame.instance.getText(114), margin, top + PacmanGame.instance.getFontHeight() * headerRow, 
        Graphics.TOP | Graphics.LEFT);
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
    PacmanGame.instance.drawText(g, 
        PacmanGame.instance.getText(59), 240 - margin, top + PacmanGame.instance.getFontHeight() * headerRow, 
        Graphics.TOP | Graphics.RIGHT);
    for (int i = 0; i < 5; i++) {
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
      PacmanGame.instance.drawText(g, (i + 1) + ".", margin, 
          top + PacmanGame.instance.getFontHeight() * (i + 2), Graphics.TOP | Graphics.LEFT);
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
      String name = PacmanGame.instance.getHighScoreName(i, this.selectedIndex);
      PacmanGame.instance.drawText(g, name.equals("UNKNOWN") ? "-----" : PacmanGame.instance.getHighScoreName(i, this.selectedIndex), margin + 
          indent, top + PacmanGame.instance.getFontHeight() * (i + 2), Graphics.TOP | Graphics.LEFT);
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 0);
      PacmanGame.instance.drawText(g, name.equals("UNKNOWN") ? "0,000" : PacmanGame.instance.getHighScoreText(i, this.selectedIndex), 240 - margin, 
          top + PacmanGame.instance.getFontHeight() * (i + 2), Graphics.TOP | Graphics.RIGHT);
    } 
  }
  
  /**
   * Splits text at the first space at or after its middle when it is wider than 192 pixels, the
   * second part keeping the leading space; "BEST BALL SCORE" splits at index 9 into "BEST BALL"
   * and " SCORE". Without such a space the text stays on one line however wide. highlight adds the
   * <Y> prefix to each line.
   */
  public void addWrappedText(String text, Vector lines, boolean highlight) {
    int split = text.indexOf(' ', text.length() >> 1);
    if (PacmanGame.instance.stringWidth(text) > 192 && split != -1) {
      lines.addElement(
          (highlight ? "<Y>" : "") + text.substring(0, split));
      lines.addElement(
          (highlight ? "<Y>" : "") + text.substring(split, text.length()));
    } else {
      lines.addElement((highlight ? "<Y>" : "") + text);
    } 
  }
  
  /**
   * Fills the 240x260 screen with a solid colour, then draws the background image and the header
   * on top.
   */
  public void paintBackground(Graphics g) {
    g.setColor(3748397);
    g.fillRect(0, 0, 240, 260);
    PacmanGame.instance.drawFrame(g, backgroundSprites, this.leftArrowImage, 0, 0, 0);
    paintHeader(g);
  }
  
  /**
   * Draws the header animation at the origin with the handle from initPanels, so headerSprites
   * must be loaded; paint reaches this only when menuKind is not 1.
   */
  private void paintHeader(Graphics g) {
    this.focusHandle = this.headerHandle;
    if (this.focusHandle == this.headerHandle)
      PacmanGame.instance.drawFrame(g, headerSprites, this.headerHandle, 0, 
          0, 0); 
  }
  
  /**
   * Advances the right cursor end and the header animation each tick; when the header animation
   * reports false it is reset to the back image frame so it starts over.
   */
  private void updateFocus() {
    PacmanGame.instance.animate(this.rightArrowImage, 30);
    if (!PacmanGame.instance.animate(this.headerHandle, 30))
      PacmanGame.instance.setFrame(this.headerHandle, this.headerImageBackId, 
          this.headerImageMode); 
  }
  
  /**
   * Cycles the current item's value by one with wraparound: direction 1 steps down and 2 steps up.
   * With 2 choices, value 0 stepped down becomes 1 and value 1 stepped up becomes 0. handleAction
   * then refreshes the labels and applies the new setting.
   */
  public void moveValue(byte direction) {
    switch (direction) {
      case 1:
        if (this.visibleItems[this.cursorIndex][4] == 0) {
          this.visibleItems[this.cursorIndex][4] = this.visibleItems[this.cursorIndex][5] - 1;
          break;
        } 
        this.visibleItems[this.cursorIndex][4]--;
        break;
      case 2:
        if (this.visibleItems[this.cursorIndex][4] == this.visibleItems[this.cursorIndex][5] - 1) {
          this.visibleItems[this.cursorIndex][4] = 0;
          break;
        } 
        this.visibleItems[this.cursorIndex][4]++;
        break;
    } 
    handleAction(this.visibleItems[this.cursorIndex]);
  }
  
  /**
   * Moves the cursor up (3) or down (4), wrapping at both ends, then scrolls so the cursor is
   * visible and stores it in the page row so setPage restores it. With visibleCount 5 and cursor
   * 7, scrollOffset becomes 3 and rows 3 to 7 show; wrapping down to 0 brings scrollOffset back to
   * 0.
   */
  public void moveCursor(byte direction) {
    switch (direction) {
      case 3:
        if (this.cursorIndex == 0) {
          this.cursorIndex = this.visibleItems.length - 1;
          break;
        } 
        this.cursorIndex--;
        break;
      case 4:
        if (this.cursorIndex == this.visibleItems.length - 1) {
          this.cursorIndex = 0;
          break;
        } 
        this.cursorIndex++;
        break;
    } 
    this.scrollOffset = this.cursorIndex - this.visibleCount + 1;
    this.scrollOffset = (this.scrollOffset < 0) ? 0 : this.scrollOffset;
    findRow(this.currentPage, false)[4] = this.cursorIndex;
  }
  
  /**
   * Index 0 and 1 pick the main and alt sets; any other index gives thirdSprites.
   */
  public Sprite[] getSprites(int index) {
    if (index == 0)
      return mainSprites; 
    if (index == 1)
      return altSprites; 
    return thirdSprites;
  }
  
  /**
   * When lockedTables[index] is set, no left command is offered, so the option cannot be chosen.
   */
  public void showTable(int index) {
    this.hasPopupText = false;
    if (PacmanGame.instance.lockedTables[index]) {
      setCommandIds(-1, 51);
    } else {
      setCommandIds(52, 51);
    } 
    // The text column gets what remains of 240 pixels after the table sprite, 5 pixels on each
    // side and a 12-pixel margin on each side.
    int width = 240 - getSprites(index)[0].getWidth(0) - (5 << 1) - (12 << 1);
    Vector lines = new Vector();
    // Heading text 60 goes on two lines, split at its first space, when it has one; the second
    // line keeps the space.
    int space = PacmanGame.instance.getText(60).indexOf(" ");
    if (space == -1) {
      lines.addElement(PacmanGame.instance.getText(60));
    } else {
      lines.addElement(PacmanGame.instance.getText(60).substring(0, space));
      lines
        .addElement(PacmanGame.instance.getText(60).substring(space, 
            PacmanGame.instance.getText(60).length()));
    } 
    // An UNKNOWN first entry is shown as dashes; text 59 and the formatted top score of this table
    // follow it.
    lines.addElement(
        PacmanGame.instance.getEntryName(0, index).equals("UNKNOWN") ? "------" : 
              PacmanGame.instance.getEntryName(0, index));
    lines.addElement(PacmanGame.instance.getText(59));
    lines.addElement(SystemClock.formatNumber(PacmanGame.instance.getHighScore(0, index)));
    this.popup = new TextPanel(PacmanGame.instance, lines, width, 140, 0, 0, 0, 0);
  }
  
  /**
   * Needs the popup made by showTable. The table sprite is centred in the 140-pixel panel below y
   * 94 and the title centred in the space above it; with a sprite 100 high and a 14-pixel font,
   * spriteY is 20 + 94 = 114 and titleY is 3 + 94 = 97.
   */
  public void paintTable(Graphics g, int index) {
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    int leftChar = 171;
    int rightChar = 187;
    int charWidth = PacmanGame.instance.charWidth((char)leftChar);
    int margin = 12;
    int gap = 3;
    int spriteY = 140 - getSprites(index)[0].getHeight(0) >> 1;
    int titleY = (spriteY - PacmanGame.instance.getFontHeight() >> 1) + 94;
    spriteY += 94;
    String title = "";
    switch (index) {
      case 0:
        title = PacmanGame.instance.getText(70);
        break;
      case 1:
        title = PacmanGame.instance.getText(71);
        break;
      case 2:
        // A title wider than 192 pixels loses its last four characters to an ellipsis; the
        // shortened title is not measured again.
        if (PacmanGame.instance.stringWidth(PacmanGame.instance
            .getText(75)) > 192) {
          title = PacmanGame.instance.getText(75).substring(0, PacmanGame.instance.getText(75).length() - 4) + "...";
          break;
        } 
        title = PacmanGame.instance.getText(75);
        break;
    } 
    PacmanGame.instance.drawText(g, title, 
        (240 - PacmanGame.instance.stringWidth(title)) / 2, titleY, 0);
    int x = margin + gap + charWidth + gap;
    // Frame 1 is drawn when lockedTables[index] is set, frame 0 otherwise.
    getSprites(index)[PacmanGame.instance.lockedTables[index] ? 1 : 0].draw(g, 
        x, spriteY, 0);
    x += getSprites(index)[0].getWidth(0) + gap;
    // The arrow characters are placed halfway down the sprite, offset so the font line is centred
    // on it.
    spriteY += getSprites(index)[0].getHeight(0) - 
      PacmanGame.instance.getFontHeight() >> 1;
    PacmanGame.instance.drawChar(g, (char)leftChar, margin + gap, spriteY, 0);
    PacmanGame.instance.drawChar(g, (char)rightChar, 240 - margin - charWidth, 
        spriteY, 0);
    this.popup.paint(g, x, 94);
  }
  
  public void blankNameChar() {
    this.nameChars[this.nameCursor] = ' ';
  }
  
  public void clearNameChars() {
    this.nameChars = null;
  }
  
  /**
   * The new page's items start at rowCount + 1, the next item index, so every addItem for this
   * page must follow this call and come before the next addRow; [3] counts them and [4] starts the
   * cursor at 0.
   */
  public void addRow(int id, int parent) {
    int[] row = new int[5];
    row[0] = id;
    row[1] = parent;
    row[2] = this.rowCount + 1;
    row[4] = 0;
    row[3] = 0;
    this.rowList.addElement(row);
  }
  
  /**
   * Copies the row vector into an array; the row arrays are the same objects, so counts raised
   * later through findRow also show in the vector entries.
   */
  public void buildRowTable() {
    int size = this.rowList.size();
    this.rowTable = new int[size][5];
    for (int i = 0; i < size; i++)
      this.rowTable[i] = (int[])this.rowList.elementAt(i); 
  }
  
  public void buildItemTable() {
    int size = this.itemList.size();
    this.itemTable = new int[size][6];
    for (int i = 0; i < size; i++)
      this.itemTable[i] = (int[])this.itemList.elementAt(i); 
  }
  
  /**
   * Linear search by page id, rebuilding the array first when rebuild is true so rows added since
   * the last build are found. Returns null for an unknown id, and the callers index the result at
   * once.
   */
  public int[] findRow(int id, boolean rebuild) {
    if (rebuild)
      buildRowTable(); 
    for (int i = 0; i < this.rowTable.length; i++) {
      if (this.rowTable[i][0] == id)
        return this.rowTable[i]; 
    } 
    return null;
  }
  
  public void addItem(int id, int row, int type, int textId, int value) {
    addItem(id, row, type, textId, value, 0);
  }
  
  /**
   * Rebuilds the row table so a row just added by addRow is found, then counts the item in that
   * row. The owning row must exist, or findRow returns null and the increment throws.
   */
  public void addItem(int id, int row, int type, int textId, int value, int extra) {
    int[] item = new int[6];
    item[0] = id;
    item[1] = row;
    item[2] = type;
    item[3] = textId;
    item[4] = value;
    item[5] = extra;
    findRow(row, true)[3]++;
    this.rowCount++;
    this.itemList.addElement(item);
  }
  
  /**
   * Collects the page's items into visibleItems from the row's start index and count; in the main
   * menu page 1 has start 6 and count 4, so it takes itemTable[6] to itemTable[9].
   */
  public void addItemAt(int id) {
    int[] row = findRow(id, false);
    int[][] items = new int[row[3]][6];
    for (int i = row[2]; i < row[2] + row[3]; i++)
      items[i - row[2]] = this.itemTable[i]; 
    this.visibleItems = items;
  }
  
  /**
   * Order matters: visibleItems must be filled before buildLabels, and the labels before
   * layoutRows, which caps visibleCount by their number; the cursor then comes from the row's
   * saved index and the scroll offset is recomputed as in moveCursor.
   */
  public void setPage(int page) {
    this.nameOffset = 0;
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    // Page 6 uses the bounds precomputed in initScreen: the top moves down and the height shrinks
    // by two font heights, which leaves room for the heading that paint draws above the list.
    // Repeated calls give the same result because layoutX and layoutY are fixed values. Command 51
    // undoes the change.
    if (page == 6)
      setBounds(this.centerX, this.layoutX, this.bottomY, this.layoutY); 
    // Opening page 1 clears introShown, which changes where language items go afterwards and which
    // soft keys page 6 gets.
    if (page == 1)
      this.introShown = false; 
    this.currentPage = page;
    addItemAt(page);
    this.labels = buildLabels();
    layoutRows();
    this.cursorIndex = findRow(this.currentPage, false)[4];
    this.scrollOffset = this.cursorIndex - this.visibleCount + 1;
    this.scrollOffset = (this.scrollOffset < 0) ? 0 : this.scrollOffset;
    updateSoftKeys(this.currentPage);
  }
  
  /**
   * Chooses the soft keys from currentPage; the argument is not read. On the in-game root page the
   * back key is left out once the playfield is finished, and page 6 offers command 53 instead of
   * back while introShown is set.
   */
  public void updateSoftKeys(int page) {
    switch (this.currentPage) {
      case 0:
        if (this.menuKind == 0) {
          setCommandIds(52, 53);
          break;
        } 
        if (PacmanGame.instance.getPlayfield().isFinished()) {
          setCommandIds(52, -1);
          break;
        } 
        setCommandIds(52, 51);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        setCommandIds(52, 51);
        break;
      case 6:
        if (this.introShown) {
          setCommandIds(52, 53);
          break;
        } 
        setCommandIds(52, 51);
        break;
    } 
  }
  
  /**
   * Fits as many font lines as the panel holds after one marker height plus spacing above and
   * below, capped by the label count, then centres the block with yOffset. With panelHeight 140,
   * rowHeight 10, rowSpacing 0, a 14-pixel font and 6 labels: (140 - 20) / 14 = 8, capped to 6,
   * and yOffset is (140 - 20 - 84) / 2 = 18.
   */
  public void layoutRows() {
    PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
    this.yOffset = 0;
    if (this.yOffset == 0) {
      this.visibleCount = (this.panelHeight - (this.rowHeight + this.rowSpacing << 1)) / (
        PacmanGame.instance.getFontHeight() + this.rowSpacing);
      if (this.visibleCount > this.labels.length)
        this.visibleCount = this.labels.length; 
      this.yOffset = this.panelHeight - (this.rowHeight + this.rowSpacing << 1) - this.visibleCount * 
        PacmanGame.instance.getFontHeight() - (this.visibleCount - 1) * this.rowSpacing >> 1;
    } 
    clearCursor();
  }
  
  /**
   * Value items (type 3) show "label: choice" through labelForValue; other items show their label
   * text alone.
   */
  public String[] buildLabels() {
    String[] result = new String[this.visibleItems.length];
    for (int i = 0; i < this.visibleItems.length; i++) {
      if (this.visibleItems[i][2] == 3) {
        result[i] = getLabel(this.visibleItems[i][3])
          + ": " + labelForValue(this.visibleItems[i][0], this.visibleItems[i][4]);
      } else {
        result[i] = getLabel(this.visibleItems[i][3]);
      } 
    } 
    return result;
  }
  
  /**
   * Changes the stored value of one item within a page's item range; nothing happens when the item
   * id is not on that page. Visible labels only change on the next setPage.
   */
  public void setItemValue(int rowId, int itemId, int value) {
    int[] row = findRow(rowId, false);
    for (int i = row[2]; i < row[2] + row[3]; i++) {
      if (this.itemTable[i][0] == itemId) {
        this.itemTable[i][4] = value;
        return;
      } 
    } 
  }
  
  /**
   * Maps a value item's id and value to its display text: 5 and 9 index the two-choice name
   * arrays, where 0 gives text 18 and 1 gives text 17; 6 uses pageNamesC and returns its only
   * entry whatever the value when it has one; any other id gives null.
   */
  public String labelForValue(int itemId, int value) {
    switch (itemId) {
      case 5:
        return this.pageNamesA[value];
      case 6:
        if (this.pageNamesC.length == 1)
          return this.pageNamesC[0]; 
        return this.pageNamesC[value];
      case 9:
        return this.pageNamesB[value];
    } 
    return null;
  }
  
  /**
   * Rebuilds the page tree from scratch for menuKind. In the main menu page 0 leads to pages 1, 2
   * and 3, page 1 to page 6 with the language items, and page 3 to pages 4 and 5, the ranking and
   * statistics lists for tables 0 and 1. The in-game menu has a single page. The vectors are
   * dropped once the arrays are built, so addRow and addItem work only inside this method.
   */
  public void loadPageData() {
    this.pageNamesA = new String[] {
        PacmanGame.instance.getText(18), 
        PacmanGame.instance
        .getText(17) };
    this.pageNamesB = new String[] {
        PacmanGame.instance.getText(18), 
        PacmanGame.instance
        .getText(17) };
    this.rowCount = -1;
    this.itemCount = -1;
    this.visibleItems = null;
    this.rowTable = null;
    this.itemTable = null;
    this.rowList = new Vector();
    this.itemList = new Vector();
    if (this.menuKind == 0) {
      addRow(0, -1);
      addItem(0, 0, 1, 7, 3);
      addItem(15, 0, 0, 8, 3);
      addItem(7, 0, 0, 9, 1);
      addItem(1, 0, 0, 10, 2);
      addItem(2, 0, 2, 11, 0);
      addItem(3, 0, 5, 12, 115, 0);
      addRow(1, 0);
      addItem(5, 1, 3, 15, PacmanGame.instance.getMusicMode(), this.pageNamesA.length);
      addItem(9, 1, 3, 16, PacmanGame.instance.isVibrationEnabled() ? 1 : 0, 
          this.pageNamesB.length);
      addItem(4, 1, 0, 13, 6);
      addItem(8, 1, 5, 122, 120, 2);
      addRow(6, 1);
      addItem(170, 6, 1, 1, 13317);
      addItem(180, 6, 1, 2, 13318);
      addItem(190, 6, 1, 3, 13320);
      addItem(200, 6, 1, 4, 13319);
      addItem(210, 6, 1, 5, 13321);
      addRow(3, 0);
      addItem(16, 3, 0, 20, 4);
      addItem(17, 3, 0, 21, 5);
      addRow(4, 3);
      addItem(11, 4, 1, 70, 4, 0);
      addItem(12, 4, 1, 71, 4, 1);
      addRow(5, 3);
      addItem(11, 5, 2, 70, 5, 0);
      addItem(12, 5, 2, 71, 5, 1);
      addRow(2, 0);
      addItem(18, 2, 2, 26, 1);
      addItem(19, 2, 2, 27, 2);
      addItem(21, 2, 2, 29, 4);
    } else {
      addRow(0, -1);
      // The resume item is offered only while a playfield exists and its game is not finished.
      if (PacmanGame.instance.getPlayfield() != null && 
        !PacmanGame.instance.getPlayfield().isFinished())
        addItem(22, 0, 1, 22, -1); 
      addItem(23, 0, 2, 23, 8);
      addItem(24, 0, 5, 24, 119, 3);
      addItem(5, 0, 3, 15, PacmanGame.instance.getMusicMode(), this.pageNamesA.length);
      addItem(9, 0, 3, 16, PacmanGame.instance.isVibrationEnabled() ? 1 : 0, 
          this.pageNamesB.length);
      addItem(25, 0, 5, 25, 121, 4);
    } 
    this.rowTable = null;
    this.itemTable = null;
    buildRowTable();
    buildItemTable();
    this.rowList = null;
    this.itemList = null;
    this.screenState = 0;
  }
  
  public String getLabel(int textId) {
    return PacmanGame.instance.getText(textId);
  }
  
  /**
   * Turns one key code into list actions while screenState is 0: the up and down groups move the
   * cursor, the left and right groups change a value item, the select group acts as the left soft
   * key and 15 or 29 as the right one. In other states only the two soft-key groups are read.
   * Nothing is handled during a slide or while a soft-key press waits to fire.
   */
  public void handleKey(int key) {
    if (this.sliding)
      return; 
    if (this.pressedKey != -1)
      return; 
    if (this.screenState == 0) {
      switch (key) {
        case 1:
        case 18:
        case 30:
          moveCursor((byte)3);
          break;
        case 2:
        case 20:
        case 32:
          if (this.visibleItems[this.cursorIndex][2] == 3)
            moveValue((byte)1); 
          break;
        case 5:
        case 22:
        case 33:
          if (this.visibleItems[this.cursorIndex][2] == 3)
            moveValue((byte)2); 
          break;
        case 6:
        case 24:
        case 31:
          moveCursor((byte)4);
          break;
        case 8:
        case 21:
        case 27:
        case 34:
          // On a value item the select keys step the value up and press the left soft key, at most
          // once per 500 ms through lastHintTime; command 52 does nothing for value items, so
          // select just cycles the value.
          if (this.visibleItems[this.cursorIndex][2] == 3 && 
            SystemClock.currentTimeMillis() - this.lastHintTime > 500L) {
            moveValue((byte)2);
            onKeyPressed(1);
            this.lastHintTime = SystemClock.currentTimeMillis();
          } 
          if (this.visibleItems[this.cursorIndex][2] != 3)
            onKeyPressed(1); 
          break;
        case 15:
        case 29:
          onKeyPressed(2);
          break;
      } 
    } else {
      switch (key) {
        case 8:
        case 21:
        case 27:
        case 34:
          onKeyPressed(1);
          break;
        case 15:
        case 29:
          onKeyPressed(2);
          break;
      } 
    } 
  }
  
  /**
   * Returns to the parent page; on the root page, whose parent is -1, nothing changes.
   */
  public void repeatPage() {
    int parent = findRow(this.currentPage, false)[1];
    if (parent != -1)
      setPage(parent); 
  }
  
  /**
   * Builds the text for an info page and wraps it in a popup 165 pixels high in the in-game menu
   * and 140 otherwise. Pages 0 to 3 set infoText and pages 4, 5 and 8 set infoRows; for any other
   * page both stay null and the previous popup is kept.
   */
  public void buildInfoPage(int page) {
    this.infoText = null;
    this.infoRows = null;
    switch (page) {
      case 0:
        // The application properties supply the description and version, with text 123 and 1.0.0
        // as fallbacks when they are absent.
        String description = PacmanGame.midlet.getAppProperty(
            "MIDlet-Description");
        if (description == null)
          description = PacmanGame.instance.getText(123); 
        String version = PacmanGame.midlet.getAppProperty(
            "MIDlet-Version");
        if (version == null)
          version = "1.0.0"; 
        this.infoText = "\"" + description + "\"$" + version + "$$" + PacmanGame.instance.getText(38);
        clearCursor();
        setCommandIds(-1, 51);
        break;
      case 1:
        this.infoText = PacmanGame.instance.getText(30);
        this.infoText += PacmanGame.instance.getText(31);
        this.infoText += PacmanGame.instance.getText(33);
        this.infoText += PacmanGame.instance.getText(34);
        this.infoText += PacmanGame.instance.getText(36);
        break;
      case 2:
        this.infoText = loadTextForLocale(PacmanGame.instance.getLanguageCode());
        break;
      case 3:
        this.infoText = PacmanGame.instance.getText(37);
        break;
      case 4:
        // A fixed list of scoring labels, each followed by its points and an empty spacer row.
        this.infoRows = new Vector();
        this.infoRows.addElement(PacmanGame.instance.getText(29));
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(102));
        this.infoRows.addElement("42,500");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(89));
        this.infoRows.addElement("85,500");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(101));
        this.infoRows.addElement("34,500");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(80) + " " + PacmanGame.instance.getText(81));
        this.infoRows.addElement("372,000");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(78) + " " + PacmanGame.instance.getText(81));
        this.infoRows.addElement("755,500");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(82));
        this.infoRows.addElement("25,550  " + PacmanGame.instance.getText(83));
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(86));
        this.infoRows.addElement("62,550 ");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(77));
        this.infoRows.addElement("25,250 ");
        this.infoRows.addElement("");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(104));
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(79) + " " + PacmanGame.instance.getText(81));
        this.infoRows.addElement("150,000 ");
        this.infoRows.addElement("");
        addWrappedText(PacmanGame.instance.getText(85), this.infoRows, 
            false);
        this.infoRows.addElement("120,000 ");
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(84));
        this.infoRows.addElement("200,000 ");
        this.infoRows.addElement("");
        addWrappedText("4 " + PacmanGame.instance.getText(109) + " " + PacmanGame.instance.getText(88), 
            this.infoRows, false);
        this.infoRows.addElement("");
        this.infoRows.addElement(PacmanGame.instance.getText(100) + " " + PacmanGame.instance.getText(88));
        this.infoRows.addElement(PacmanGame.instance.getText(107));
        this.infoRows.addElement(PacmanGame.instance.getText(108));
        this.infoRows.addElement("");
        break;
      case 5:
        // Statistics for table selectedIndex, which handleAction set from the item's [5] on page
        // 5; table 2 adds two rows, where a value of 0 means no record and shows dashes.
        this.infoRows = new Vector();
        String title = "";
        switch (this.selectedIndex) {
          case 0:
            title = PacmanGame.instance.getText(70);
            break;
          case 1:
            title = PacmanGame.instance.getText(71);
            break;
          case 2:
            title = PacmanGame.instance.getText(75);
            break;
        } 
        this.infoRows.addElement(title);
        this.infoRows.addElement("");
        this.infoRows.addElement("<Y>" + PacmanGame.instance.getText(41));
        this.infoRows.addElement(formatTime(PacmanGame.instance.getBestTimeMs(this.selectedIndex)));
        this.infoRows.addElement("");
        addWrappedText(PacmanGame.instance.getText(43), this.infoRows, 
            true);
        this.infoRows.addElement(formatTime(PacmanGame.instance.getLongestBallLife(this.selectedIndex)));
        this.infoRows.addElement("");
        addWrappedText(PacmanGame.instance.getText(44), this.infoRows, 
            true);
        this.infoRows.addElement(SystemClock.formatNumber(PacmanGame.instance.getBestBallScore(this.selectedIndex)));
        this.infoRows.addElement("");
        this.infoRows.addElement("<Y>" + PacmanGame.instance.getText(48));
        this.infoRows.addElement(
            String.valueOf(PacmanGame.instance.getBestBonusTotal(this.selectedIndex)));
        this.infoRows.addElement("");
        if (this.selectedIndex == 2) {
          addWrappedText(PacmanGame.instance.getText(49), this.infoRows, 
              true);
          int deaths = PacmanGame.instance.getFewestDeaths(this.selectedIndex);
          if (deaths != 0) {
            this.infoRows.addElement(String.valueOf(deaths));
          } else {
            this.infoRows.addElement("----");
          } 
          this.infoRows.addElement("");
          addWrappedText(PacmanGame.instance.getText(50), this.infoRows, 
              true);
          long fastest = PacmanGame.instance.getFastestTime(this.selectedIndex);
          if (fastest == 0L) {
            this.infoRows.addElement("----");
          } else {
            this.infoRows.addElement(formatTime(fastest));
          } 
          this.infoRows.addElement("");
        } 
        break;
      case 8:
        // Statistics of the current playfield; in mode 2, stored by loadPlayTable, two more rows
        // follow, each falling back to a second playfield value when the first is 0.
        this.infoRows = new Vector();
        this.infoRows.addElement("<Y>" + PacmanGame.instance.getText(39));
        this.infoRows.addElement(SystemClock.formatNumber(PacmanGame.instance.getPlayfield()
            .getScore()));
        this.infoRows.addElement("");
        this.infoRows.addElement("<Y>" + PacmanGame.instance.getText(40));
        this.infoRows.addElement(formatTime(PacmanGame.instance.getPlayfield()
            .getLongestGameTime()));
        this.infoRows.addElement("");
        addWrappedText(PacmanGame.instance.getText(42), this.infoRows, 
            true);
        this.infoRows.addElement(formatTime(PacmanGame.instance.getPlayfield()
            .getLongestBallLife()));
        this.infoRows.addElement("");
        addWrappedText(PacmanGame.instance.getText(44), this.infoRows, 
            true);
        this.infoRows.addElement(SystemClock.formatNumber(PacmanGame.instance.getPlayfield()
            .getBestBallScore()));
        this.infoRows.addElement("");
        this.infoRows.addElement("<Y>" + PacmanGame.instance.getText(46));
        this.infoRows.addElement(
            String.valueOf(PacmanGame.instance.getPlayfield().getBonusTotal()));
        this.infoRows.addElement("");
        if (this.playTable == 2) {
          addWrappedText(PacmanGame.instance.getText(49), this.infoRows, 
              true);
          int deathCount = PacmanGame.instance.getPlayfield().getExtraCount();
          if (deathCount == 0) {
            this.infoRows.addElement(
                  String.valueOf(PacmanGame.instance.getPlayfield()
                    .getSpeedCount()));
          } else {
            this.infoRows.addElement(String.valueOf(deathCount));
          } 
          this.infoRows.addElement("");
          addWrappedText(PacmanGame.instance.getText(50), this.infoRows, 
              true);
          long lapTime = PacmanGame.instance.getPlayfield().getTimeBonus();
          if (lapTime == 0L) {
            this.infoRows
              .addElement(
                formatTime(PacmanGame.instance.getPlayfield()
                  .getDistanceBest()));
          } else {
            this.infoRows.addElement(formatTime(lapTime));
          } 
          this.infoRows.addElement("");
        } 
        break;
    } 
    if (this.infoText != null)
      if (this.menuKind != 0) {
        this.popup = new TextPanel(PacmanGame.instance, this.infoText, 240, 
            165, 3, 13, 20, 0);
      } else {
        this.popup = new TextPanel(PacmanGame.instance, this.infoText, 240, 
            140, 3, 13, 20, 0);
      }  
    if (this.infoRows != null)
      if (this.menuKind != 0) {
        this.popup = new TextPanel(PacmanGame.instance, this.infoRows, 240, 
            165, 3, 13, 20, 0);
      } else {
        this.popup = new TextPanel(PacmanGame.instance, this.infoRows, 240, 
            140, 3, 13, 20, 0);
      }  
  }
  
  /**
   * Builds a popup for text textId with style 1, sized like the info popups for the current menu
   * kind.
   */
  public void showTextPopup(int textId) {
    int style = 1;
    if (this.menuKind == 0) {
      this.popup = new TextPanel(PacmanGame.instance, 
          PacmanGame.instance.getText(textId), 
          240, 140, 3, 13, 20, style);
    } else {
      this.popup = new TextPanel(PacmanGame.instance, 
          PacmanGame.instance.getText(textId), 
          240, 165, 3, 13, 20, style);
    } 
  }
  
  /**
   * Runs an item: type 0 opens page item[4]; type 1 runs an action, where most ids switch to
   * screen state item[4] and the language ids 170 to 210 set the language, rebuild the screen and
   * go to page 0 after saving while introShown is set, page 1 otherwise; type 2 opens info page
   * item[4] in state 1; type 3 applies a new value; type 5 shows a confirmation popup. Items on
   * pages 4 and 5 also set selectedIndex from item[5].
   */
  public void handleAction(int[] item) {
    switch (item[2]) {
      case 0:
        setPage(item[4]);
        break;
      case 1:
        if (this.currentPage == 4)
          this.selectedIndex = item[5]; 
        switch (item[0]) {
          case 0:
            setScreenState(item[4]);
            break;
          case 22:
            PacmanGame.instance.getPlayfield().showMenuAfterResults();
            break;
          case 170:
          case 180:
          case 190:
          case 200:
          case 210:
            PacmanGame.instance.languagePending = false;
            PacmanGame.instance.setLanguage(item[4]);
            PacmanGame.instance.languageCode = item[4];
            initScreen(0);
            if (!this.introShown) {
              setPage(1);
            } else {
              PacmanGame.instance.saveState();
              setPage(0);
            } 
            this.introShown = false;
            setScreenState(0);
            PacmanGame.instance.restartIfNeeded();
            break;
          default:
            setScreenState(item[4]);
            break;
        } 
        break;
      case 2:
        if (this.currentPage == 5)
          this.selectedIndex = item[5]; 
        buildInfoPage(item[4]);
        setScreenState(1);
        break;
      case 3:
        // setPage runs first so the label shows the new value; the main menu then goes through the
        // game's setters while the in-game menu writes the game fields directly. Music value v
        // sets volume 25 * v, so 0 mutes and 1 gives 25.
        setPage(this.currentPage);
        switch (item[0]) {
          case 5:
            if (this.menuKind == 1) {
              PacmanGame.instance.musicMode = (byte)item[4];
              PacmanGame.instance.getMusic().setVolume(0, 25 * item[4]);
              break;
            } 
            PacmanGame.instance.setMusicMode(item[4]);
            break;
          case 6:
            if (this.menuKind == 1) {
              PacmanGame.instance.pauseMode = (byte)item[4];
              break;
            } 
            PacmanGame.instance.setPauseMode(item[4]);
            break;
          case 9:
            // Value 1 turns vibration on and buzzes once; any other value turns it off.
            if (item[4] == 1) {
              PacmanGame.instance.setVibrationEnabled(true);
              PacmanGame.instance.setVibrationOn(true);
              PacmanGame.instance.vibrate(500);
              break;
            } 
            PacmanGame.instance.setVibrationEnabled(false);
            PacmanGame.instance.setVibrationOn(false);
            break;
        } 
        break;
      case 5:
        this.pendingCommand = item[5];
        showTextPopup(item[4]);
        setScreenState(2);
        break;
    } 
  }
  
  /**
   * Draws the background only outside the in-game menu, then the part for screenState, then the
   * soft keys on the full 240x260 clip. In the list state page 6 gets heading text 116 one font
   * line above the list top. State 10 draws the table, switches the game to state 24 and returns
   * before the soft keys.
   */
  public void paint(Graphics g) {
    if (this.menuKind != 1)
      paintBackground(g); 
    switch (this.screenState) {
      case 0:
        if (this.currentPage == 6) {
          PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
          PacmanGame.instance.drawText(g, 
              PacmanGame.instance.getText(116), this.centerX, 
              this.topY - PacmanGame.instance.getFontHeight(), Graphics.HCENTER | Graphics.TOP);
        } 
        paintMenuItems(g);
        break;
      case 1:
        paintPopupOnly(g);
        break;
      case 2:
        paintSimplePopup(g);
        break;
      case 3:
        paintTable(g, this.selectedTable);
        break;
      case 4:
        paintRanking(g);
        break;
      case 5:
        paintPopup(g);
        break;
      case 10:
        paintTable(g, this.selectedTable);
        PacmanGame.instance.setScreenState(24);
        return;
      case 7:
        paintSimplePopup(g);
        break;
    } 
    if (this.screenState != 6) {
      g.setClip(0, 0, 240, 260);
      paintMenu(g);
    } 
  }
  
  /**
   * Draws the visible slice of labels from scrollOffset, with scroll markers above and below when
   * not all labels fit. The cursor row gets the left end piece, the right end animation and filler
   * pieces up to the label on both sides; during a slide the moving cursor frame is drawn and the
   * clip starts just right of it, so the label disappears as the cursor passes.
   */
  public void paintMenuItems(Graphics g) {
    if (!this.layoutReady)
      return; 
    g.setClip(0, 0, 240, 260);
    // top skips one marker height and twice rowSpacing, then adds the centring yOffset from
    // layoutRows.
    int top = this.topY + this.rowHeight + (this.rowSpacing << 1) + this.yOffset;
    if (this.visibleCount < this.labels.length) {
      borderSprites[0].draw(g, this.centerX - (this.arrowHeight >> 1), 
          top - this.rowHeight - this.rowSpacing, 0);
      borderSprites[1].draw(g, this.centerX - (this.arrowHeight >> 1), 
          top + this.visibleCount * (PacmanGame.instance.getFontHeight() + 
            this.rowSpacing), 0);
    } 
    for (int row = this.scrollOffset; row < this.visibleCount + this.scrollOffset; row++) {
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
      g.setClip(0, 0, 240, 260);
      String text;
      if (this.visibleItems[row][2] == 3) {
        text = this.openQuote + " " + this.labels[row] + " " + 
            this.closeQuote;
      } else {
        text = this.labels[row];
      } 
      // A label wider than nameWidthLimit is treated as exactly that wide, so the filler stops at
      // the window edge and the label scrolls; with limit 150 and a 170-pixel label, excess is 20
      // and halfWidth 75.
      int halfWidth = PacmanGame.instance.stringWidth(text) >> 1;
      int excess = PacmanGame.instance.stringWidth(text) - 
        this.nameWidthLimit;
      if (excess > 0)
        halfWidth = this.nameWidthLimit >> 1; 
      if (this.cursorIndex == row) {
        PacmanGame.instance.applySpriteSet(PacmanGame.instance, 2);
        g.setClip(0, 0, 240, 260);
        this.rowY = top + (row - this.scrollOffset) * (
          PacmanGame.instance.getFontHeight() + this.rowSpacing) + 
          PacmanGame.instance.getBaselineOffset();
        if (this.sliding) {
          PacmanGame.instance.drawFrame(g, arrowSprites, 
              this.cursorHandle, this.slideStart + this.slideOffset, this.rowY, 
              0);
          g.setClip(this.slideStart + this.arrowWidth + this.slideOffset, 
              top + (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + 
                this.rowSpacing) - 1, 240, 
              PacmanGame.instance.getFontHeight() + 1);
        } 
        arrowSprites[0].draw(g, this.slideStart, this.rowY, 0);
        PacmanGame.instance.drawFrame(g, arrowSprites, 
            this.rightArrowImage, 
            240 - this.slideStart - this.arrowRightWidth + 1, this.rowY, 0);
        for (int x = this.slideStart + this.arrowWidth; x < this.centerX - halfWidth - 
          this.arrowStep; x += this.arrowStep)
          arrowSprites[4].draw(g, x, this.rowY, 0); 
        for (int x = this.centerX + halfWidth; x < 240 - this.slideStart - 
          this.arrowRightWidth; x += this.arrowStep)
          arrowSprites[4].draw(g, x, this.rowY, 0); 
        if (halfWidth == this.nameWidthLimit >> 1) {
          // long labels scroll back and forth inside the clip window
          if (this.nameBlinkUp) {
            // The offset moves one pixel per frame, from 0 down to -(excess + margin) and back
            // up to just past +margin. The margin is nameMinStep (10) when the excess is under 10
            // and nameMaxStep (4) otherwise. Example: excess 20 swings between -24 and 5.
            if (this.nameOffset <= -excess - ((excess < this.nameMinStep) ? 
                  this.nameMinStep : 
                    this.nameMaxStep)) {
              this.nameBlinkUp = false;
            } else {
              this.nameOffset--;
            } 
          } else if ((this.nameOffset > 0 + ((excess < this.nameMinStep) ? this.nameMinStep : 
              this.nameMaxStep))) {
            this.nameBlinkUp = true;
          } else {
            this.nameOffset++;
          } 
          // While sliding, the window's left edge is whichever lies further right: the fixed
          // window start at 120 - halfWidth or the point just past the moving cursor.
          if (this.sliding) {
            if (this.slideStart + this.slideOffset + this.arrowWidth < 120 - halfWidth) {
              g.setClip(120 - halfWidth, 
              top + (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + 
                this.rowSpacing), this.nameWidthLimit, 
              PacmanGame.instance.getFontHeight());
            } else {
              g.setClip(this.slideStart + this.slideOffset + this.arrowWidth, 
              top + (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + 
                this.rowSpacing), 240 - this.slideStart - this.slideOffset - 
                this.arrowWidth - (240 - this.nameWidthLimit >> 1), 
              PacmanGame.instance.getFontHeight());
            } 
          } else {
            // With centerX 123 and limit 150 the window spans x 48 to 198, and the text starts
            // nameOffset pixels from its left edge.
            g.setClip(this.centerX - (this.nameWidthLimit >> 1), 
              top + (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + 
                this.rowSpacing), this.nameWidthLimit, 
              PacmanGame.instance.getFontHeight());
          } 
          PacmanGame.instance.drawText(g, text, this.centerX + 
            this.nameOffset - halfWidth, 
            top + 
            (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + 
                this.rowSpacing), Graphics.TOP | Graphics.LEFT);
        } else {
          PacmanGame.instance.drawText(g, text, this.centerX, 
              top + (row - this.scrollOffset) * (
                PacmanGame.instance.getFontHeight() + this.rowSpacing), 
              Graphics.HCENTER | Graphics.TOP);
        } 
      } else if (PacmanGame.instance.stringWidth(text) > this.nameMaxWidth) {
        int length = Math.min(text.length(), 14);
        PacmanGame.instance.drawText(g, 
            text.substring(0, length) + "...", 
            this.centerX, 
            top + (row - this.scrollOffset) * (
              PacmanGame.instance.getFontHeight() + this.rowSpacing), 
          Graphics.HCENTER | Graphics.TOP);
      } else {
        PacmanGame.instance.drawText(g, text, this.centerX, 
            top + (row - this.scrollOffset) * (
              PacmanGame.instance.getFontHeight() + this.rowSpacing), 
            Graphics.HCENTER | Graphics.TOP);
      } 
    } 
  }
  
  /**
   * Centres the popup horizontally at the list top for the menu kind, y 94 in the main menu and 15
   * in play; paintSimplePopup does the same without switching to font set 3.
   */
  public void paintPopupOnly(Graphics g) {
    if (this.popup != null) {
      PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
      this.popup.paint(g, 120 - (this.popup.getWidth() >> 1), 
          this.menuKind == 0 ? 94 : 15);
    } 
  }
  
  public void paintSimplePopup(Graphics g) {
    if (this.popup != null)
      this.popup.paint(g, 120 - (this.popup.getWidth() >> 1), 
          this.menuKind == 0 ? 94 : 15); 
  }
  
  /**
   * Sets the state and does its entry work: 0 drops the popup and reopens the current page, which
   * also restores its soft keys; 3 builds the table popup; 5 starts name entry with only the
   * confirm command, five 'A's, the footer layout and game input disabled; 1 and 4 offer only
   * back; 2 and 7 offer yes (128) and no (127), with 7 also showing text 117 for pending command
   * 1; 8 resets the table to 0.
   */
  public void setScreenState(int state) {
    this.screenState = state;
    switch (this.screenState) {
      case 0:
        this.popup = null;
        setPage(this.currentPage);
        break;
      case 3:
        showTable(this.selectedTable);
        break;
      case 5:
        setCommandIds(55, -1);
        resetNameChars();
        layoutFooter();
        PacmanGame.instance.inputDisabled = true;
        break;
      case 1:
      case 4:
        setCommandIds(-1, 51);
        break;
      case 2:
        setCommandIds(128, 127);
        break;
      case 7:
        showTextPopup(117);
        this.pendingCommand = 1;
        setCommandIds(128, 127);
        break;
      case 8:
        this.selectedTable = 0;
        break;
    } 
  }
  
  /**
   * In state 3, the left and right keys toggle between table 0 and secondTable (1, set in
   * the constructor). Any other selectedTable also toggles back to 0.
   */
  public void handleRowKey(int key) {
    // These key codes are the same left and right groups that handleKey uses to change values.
    if (this.screenState == 3 && (key == 5 || key == 22 || 
      key == 20 || key == 2 || key == 32 || key == 33)) {
      if (this.selectedTable == 0) {
        this.selectedTable = this.secondTable;
      } else {
        this.selectedTable = 0;
      } 
      showTable(this.selectedTable);
    } 
    // Clearing lockedTables 1 and 2 makes those tables selectable, because a set flag removes the
    // select command (see showTable and command 52).
    if (PacmanGame.cheatsEnabled && (key == 16 || key == 6)) {
      PacmanGame.instance.lockedTables[1] = false;
      PacmanGame.instance.lockedTables[2] = false;
    } 
  }
  
  /**
   * Per-frame entry point: reads the game's pending key, routes it by screenState, then, except in
   * state 6, updates the slide speed, fires a waiting soft key, advances the animations and moves
   * the slide.
   */
  public void handleTick() {
    int key = PacmanGame.instance.nextPressedKey;
    switch (this.screenState) {
      case 0:
        handleKey(key);
        break;
      case 1:
        // The info popup gets the key first, then handleKey reads the soft keys.
        if (this.popup != null)
          this.popup.handleKey(key); 
        handleKey(key);
        break;
      case 3:
        handleRowKey(key);
        handleKey(key);
        break;
      case 2:
      case 4:
      case 7:
        handleKey(key);
        break;
      case 5:
        // Name keys are read only while input is open; key 21 presses the left soft key only while
        // input is locked.
        if (!this.inputLocked)
          handleNameKey(key); 
        if (this.popup != null)
          this.popup.handleKey(key); 
        switch (key) {
          case 4:
          case 29:
            onKeyPressed(2);
            break;
          case 8:
          case 27:
          case 34:
            onKeyPressed(1);
            break;
          case 21:
            if (this.inputLocked)
              onKeyPressed(1); 
            break;
        } 
        break;
      case 9:
        // Runs the deferred pendingAction once and leaves state 9 for returnState in the same
        // tick: 0 saves names for the world mode, 1 clears the records and all statistics, 2
        // saves, 3 applies language selectedSlot the way the language items do.
        switch (this.pendingAction) {
          case 0:
            int mode = PacmanGame.instance.getPlayfield().getWorld().getMode();
            PacmanGame.instance.saveNames(mode);
            break;
          case 1:
            PacmanGame.instance.clearRecord(PacmanGame.recordBase);
            PacmanGame.instance.clearRecord(20);
            PacmanGame.instance.resetAllStats();
            break;
          case 2:
            PacmanGame.instance.saveState();
            break;
          case 3:
            PacmanGame.instance.languagePending = false;
            PacmanGame.instance.setLanguage(this.selectedSlot);
            PacmanGame.instance.languageCode = this.selectedSlot;
            initScreen(0);
            if (!this.introShown) {
              setPage(1);
            } else {
              PacmanGame.instance.saveState();
              setPage(0);
            } 
            this.introShown = false;
            break;
        } 
        setScreenState(this.returnState);
        PacmanGame.instance.restartIfNeeded();
        break;
    } 
    if (this.screenState != 6) {
      updateSlideSpeed();
      fireKeyAction();
      updateFocus();
      updateSlide();
    } 
  }
  
  /**
   * Carries out a soft-key command; -1 marks an empty slot and is ignored. 51 is back, 52 select,
   * 53 asks to exit, 55 confirms a name, 56 blanks a name character, and 127 and 128 answer a
   * confirmation according to pendingCommand.
   */
  public void handleCommand(int command) {
    if (command == -1)
      return; 
    switch (command) {
      case 51:
        // In the list, back first undoes the page 6 bounds and saves when leaving page 1; the
        // in-game root page with an unfinished game returns to play, and other pages go to their
        // parent. In any other state back returns to the list.
        if (this.screenState == 0) {
          if (this.currentPage == 6) {
            this.topY -= PacmanGame.instance.getFontHeight() << 1;
            this.panelHeight += PacmanGame.instance.getFontHeight() << 1;
          } 
          if (this.currentPage == 1)
            PacmanGame.instance.saveState(); 
          if (this.menuKind == 1 && this.currentPage == 0 && 
            !PacmanGame.instance.getPlayfield().isFinished()) {
            PacmanGame.instance.getPlayfield().showMenuAfterResults();
          } else {
            repeatPage();
          } 
        } else {
          setScreenState(0);
          updateSoftKeys(this.currentPage);
        } 
        break;
      case 52:
        switch (this.screenState) {
          case 0:
            // Selecting a non-value item only starts the slide; updateSlide runs the item when the
            // slide ends. In the table chooser a locked table is not started.
            if (this.visibleItems[this.cursorIndex][2] != 3)
              this.sliding = true; 
            break;
          case 3:
            if (!PacmanGame.instance.lockedTables[this.selectedTable])
              PacmanGame.instance.setScreenState(24); 
            break;
        } 
        break;
      case 53:
        this.pendingCommand = 0;
        showTextPopup(115);
        setScreenState(2);
        break;
      case 55:
        // nameEntered guards the save, so once it is set the score is not added again until the
        // flag is cleared.
        if (!nameEntered) {
          nameEntered = true;
          PacmanGame.instance.addHighScore(new String(this.nameChars), 
              this.playerScore, this.scoreTable);
          int mode = PacmanGame.instance.getPlayfield().getWorld().getMode();
          PacmanGame.instance.saveNames(mode);
        } 
        int done = 1;
        // The next table is unlocked when this is not table 2, its flags are set, and
        // playerScore beats its unlockScores entry. Its flag is then cleared and message text
        // 96 is shown with input locked. The next 55 finds the flag cleared and returns to the
        // list.
        if (this.scoreTable != 2 && 
          PacmanGame.instance.lockedTables[this.scoreTable + 1] && 
          PacmanGame.instance.unlockableTables[this.scoreTable + 1] && 
          this.playerScore > 
          PacmanGame.instance.unlockScores[this.scoreTable + 1]) {
          PacmanGame.instance.lockedTables[this.scoreTable + 1] = false;
          done = 0;
        } 
        if (done != 0) {
          setScreenState(0);
          this.inputLocked = false;
          clearNameChars();
          PacmanGame.instance.inputDisabled = false;
        } else {
          PacmanGame.instance.inputDisabled = false;
          this.popup = new TextPanel(PacmanGame.instance, 
              PacmanGame.instance.getText(96), 
              240 + 4, 165, 3, 13, 20, 1);
          this.inputLocked = true;
          setCommandIds(55, -1);
          PacmanGame.instance.saveState();
        } 
        break;
      case 56:
        blankNameChar();
        break;
      case 127:
        // No answer: every pending command returns to the list; pending command 1 also turns music
        // off and stores 0 in the music item of page 1.
        switch (this.pendingCommand) {
          case 0:
            setScreenState(0);
            break;
          case 1:
            setScreenState(0);
            PacmanGame.instance.setMusicMode(0);
            setItemValue(1, 5, 0);
            break;
          case 2:
            setScreenState(0);
            break;
          case 3:
            setScreenState(0);
            break;
          case 4:
            setScreenState(0);
            break;
        } 
        break;
      case 128:
        // Yes answer: 0 saves when a language code is set and sends event 3 to the game; 1 turns
        // music on, choosing mode 1 if it was off; 2 clears statistics on the next tick through
        // state 9; 3 restarts the playfield; 4 shows its results.
        switch (this.pendingCommand) {
          case 0:
            if (PacmanGame.instance.languageCode > -1)
              PacmanGame.instance.saveState(); 
            PacmanGame.instance.handleEvent(3);
            break;
          case 1:
            setScreenState(0);
            if (PacmanGame.instance.getMusicMode() == 0) {
              setItemValue(1, 5, 1);
              PacmanGame.instance.setMusicMode(1);
            } else {
              setItemValue(1, 5, PacmanGame.instance.getMusicMode());
            } 
            PacmanGame.instance.playMusic();
            break;
          case 2:
            this.returnState = 0;
            this.pendingAction = 1;
            setScreenState(9);
            break;
          case 3:
            PacmanGame.instance.getPlayfield().restart();
            break;
          case 4:
            PacmanGame.instance.getPlayfield().showResults();
            break;
        } 
        break;
    } 
  }
  
  /**
   * Starts name entry with five 'A' characters and the cursor on the first.
   */
  public void resetNameChars() {
    this.nameChars = new char[] { 'A', 'A', 'A', 'A', 'A' };
    this.nameCursor = 0;
  }
  
  /**
   * Edits the name: 2/20 and 5/22 move the cursor with wraparound over the five positions, 6/24
   * step the character up and 1/18 step it down, cycling through the characters from space to '^';
   * '^' stepped up becomes a space and a space stepped down becomes '^'.
   */
  public void handleNameKey(int key) {
    switch (key) {
      case 2:
      case 20:
        if (this.nameCursor > 0) {
          this.nameCursor--;
        } else {
          this.nameCursor = 4;
        } 
        break;
      case 5:
      case 22:
        if (this.nameCursor < 4) {
          this.nameCursor++;
        } else {
          this.nameCursor = 0;
        } 
        break;
      case 6:
      case 24:
        if (this.nameChars[this.nameCursor] == '^') {
          this.nameChars[this.nameCursor] = ' ';
        } else {
          this.nameChars[this.nameCursor]++;
        } 
        break;
      case 1:
      case 18:
        if (this.nameChars[this.nameCursor] > ' ') {
          this.nameChars[this.nameCursor]--;
        } else {
          this.nameChars[this.nameCursor] = '^';
        } 
        break;
    } 
  }
  
  /**
   * Chooses a text resource by locale code, with a default for any unmatched code, and decodes it
   * after its first three bytes. A resource shorter than three bytes makes the array size negative
   * and throws.
   */
  public String loadTextForLocale(String locale) {
    byte[] data;
    if (locale.compareTo("FR") == 0) {
      data = ResourceLoader.getBytes(13315);
    } else if (locale.compareTo("IT") == 0) {
      data = ResourceLoader.getBytes(13316);
    } else if (locale.compareTo("DE") == 0) {
      data = ResourceLoader.getBytes(13312);
    } else if (locale.compareTo("ES") == 0) {
      data = ResourceLoader.getBytes(13314);
    } else {
      data = ResourceLoader.getBytes(13313);
    } 
    // the first three bytes of the resource are skipped
    byte[] body = new byte[data.length - 3];
    System.arraycopy(data, 3, body, 0, data.length - 3);
    return GameCanvas.toText(body);
  }
}
