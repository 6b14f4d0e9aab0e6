/*
 * Runs the game's menu screens: a loader that fetches shared sprite sets one step per call, a menu
 * tree held as flat int arrays, and a paint and update pair that both switch on screenState.
 * update polls one key and routes it by state to list navigation, multi-tap name entry, the score
 * board or a one-shot deferred action. It then advances the soft-key press timer and the sliding
 * selection bar. paint draws the view for the state plus the soft-key labels. Menus and items
 * share int[] objects between rowTable, itemRows and menuRows, so a value written through one is
 * seen by all. stepLoad must have loaded cursorSet and arrowSet before initMenu reads their sizes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen {

    /**
     * Drives both paint and update: 0 is the menu list, 1 an info popup, 2 and 7 a confirmation
     * message, 3 the category viewer, 4 rankings, 5 name entry, 6 the score board, 9 a one-shot
     * deferred action, and 10 draws the viewer and queues a sound. setState is the entry point
     * that also sets the soft keys for each state.
     */
    public int screenState = 0;
    /**
     * actionPhase, actionType and actionArg are filled in just before setState(9); the next update
     * in state 9 performs actionType once, uses actionArg as the slot for type 3, then calls
     * setState(actionPhase).
     */
    private int actionPhase;
    private int actionType;
    private int actionArg;
    public String[] labels = null;
    /**
     * Set whenever a confirmation popup opens, either from item column 5 or fixed to 0 or 1, and
     * read by the 127 and 128 soft-key branches of dispatchAction to choose what cancel and
     * confirm do.
     */
    private int resultCode = -1;
    /**
     * 1 for the left soft key, 2 for the right, -1 for none; while it is not -1 handleKey drops
     * all input, and checkLongPress fires the matching action once 300 ms have passed since
     * pressTime.
     */
    private int pressedKey = -1;
    private long pressTime = 0L;
    /**
     * One int[5] per menu: its id, its parent menu id (-1 for the root), the index of its first
     * item in itemRows, its item count, and the selected index restored when the menu is shown
     * again.
     */
    public int[][] rowTable = null;
    public Vector rowList = new Vector();
    /**
     * One int[6] per item: item id, owning menu id, type (0 opens a submenu, 1 runs an action or
     * state, 2 shows info text, 3 cycles an option, 5 opens a confirmation), text id, value, and
     * an extra column holding the option count, slot index or result code.
     */
    public int[][] itemRows = null;
    public Vector itemList = new Vector();
    /**
     * Index of the last item added, -1 before any; addRow takes rowCounter + 1 as its first item,
     * so a menu's items must be added straight after its addRow and before the next addRow, or the
     * index ranges overlap.
     */
    public int rowCounter = -1;
    /**
     * Items of the menu on screen; the entries are the same int[] objects as in itemRows, so
     * option values written through it stay in place when the menu is rebuilt by switchMenu.
     */
    private int[][] menuRows = null;
    public int menuId = 0;
    public int selectedIndex = 0;
    private int firstVisible = 0;
    private int visibleCount = 0;
    private boolean listReady = false;
    /**
     * Top padding that centres the visible rows inside the list area; layoutList recomputes it for
     * each menu.
     */
    private int listOffsetY = 0;
    /**
     * Set after a name is submitted and a follow-up message is shown; it stops digit entry and
     * lets key 21 confirm instead of typing a character.
     */
    private boolean messageMode = false;
    /**
     * Static, so it outlives any one screen; once dispatchAction sets it, this class does not call
     * saveScore again.
     */
    public static boolean scoreSaved = false;
    private int headerHandle;
    private int panelHandle;
    private int highlightHandle;
    private int infoHandle;
    private int extraHandle;
    public int leftKey = -1;
    public int rightKey = -1;
    private int centerX = 0;
    private int topY = 0;
    private int areaHeight = 0;
    private int areaWidth = 0;
    private int rowGap = 0;
    private int capWidthLeft;
    private int capWidthRight;
    private int tileWidth;
    private int arrowHeight;
    private int arrowWidth;
    /**
     * How far the selection bar has moved right while sliding is set; updateSlide grows it by
     * scrollStep and runs the selected item when the bar reaches the right cap.
     */
    private int slideOffset = 0;
    private int marginX = 32;
    private int rowY = 0;
    private boolean sliding = false;
    private char bulletLeft = '«';
    private char bulletRight = '»';
    public int scrollStep = 1;
    /**
     * 0 builds the full menu tree drawn over the background in a 111-pixel-high area starting at y
     * 67; 1 builds the single in-race menu in a 154-pixel area from the top with no background.
     */
    public int layoutVariant = 0;
    public Popup popup = null;
    public String infoText = null;
    private int focusHandle = -1;
    private int deviceType;
    private int slotIndex;
    private int loadId;
    private int configId;
    private int configFlag;
    private int tempHandle;
    private ScoreBoard highScoreView;
    private boolean hasRecords = true;
    private String[] typeNames = null;
    private String[] levelNames = null;
    private String[] rankNames = null;
    public static Sprite[] frameSetA = null;
    public static Sprite[] frameSetB = null;
    public static Sprite[] frameSetC = null;
    public static Sprite[] backgroundSet = null;
    public static Sprite[] cursorSet = null;
    public static Sprite[] arrowSet = null;
    public static Sprite[] headerSet = null;
    private int titleLineHeight;
    private int rowLineHeight;
    private int verticalGap = 2;
    private int blockSpacing = 0;
    public Vector entryList = null;
    /**
     * Marquee state for a selected label wider than marqueeWidth: scrollOffsetX moves one pixel
     * per painted frame in the direction scrollRight gives, and scrollPadMin or scrollPadMax sets
     * how far past each end it travels before turning.
     */
    public boolean scrollRight = true;
    public int scrollOffsetX = 0;
    public int marqueeWidth = 110;
    /**
     * Unselected labels wider than this many pixels are cut to 14 characters plus "...".
     */
    public int wrapWidth = 160;
    public int scrollPadMin = 8;
    public int scrollPadMax = 3;
    public boolean isFirstVisit = true;
    private char[][] keyChars = null;
    /**
     * typedText holds committed characters; inputDisplay is typedText plus the candidate still
     * being cycled by repeated presses, and it is what gets drawn and saved.
     */
    public String typedText = null;
    public String inputDisplay = null;
    public long lastKeyTime = 0L;
    public long prevKeyTime = 0L;
    public int currentKey = 0;
    public int previousKey = 0;
    public int charCount = 0;
    public int charIndex = 0;
    public int keyCode = 0;
    public int attempts = 0;
    public int score = 0;
    public int categoryIndex = 0;
    public int subCursor = 0;
    public int contentTop = 0;
    public int contentBottom = 0;
    public int bannerHandle;
    public static Sprite[] bannerSet = null;
    public static Sprite[] iconSet = null;
    public static Sprite[] dataSetA = null;
    public static Sprite[] dataSetB = null;
    public int initStep = 0;
    /**
     * 0 while a candidate is pending, -1 after deleteChar so the next different key does not
     * append the old candidate a second time.
     */
    private int multiTapState = 0;
    public int maxLength = 0;
    /**
     * Milliseconds within which a repeat of the same key cycles the candidate instead of starting
     * a new character; also the blink period of the name-entry cursor.
     */
    public int multiTapTimeout = 700;
    public boolean inputFull = false;

    /**
     * Loads headerSet and starts its frame on a fresh tempHandle, picking one of two pairs of
     * resource ids by GameCore.game.wide; waitForLoad later keeps that frame going and
     * drawHeaderBar paints it.
     */
    private void loadResources() {
        if (GameCore.game.wide) {
            loadId = 18439;
            configId = 18434;
            configFlag = 0;
        } else {
            loadId = 18438;
            configId = 18433;
            configFlag = 0;
        }

        tempHandle = Tools.createHandle();
        ((GameCanvas) GameCore.game).selectGroup(configId);
        headerSet = GameCanvas.loadSprites(loadId);
        ((GameCanvas) GameCore.game).setFrame(tempHandle, configId, configFlag);
    }

    // Performs one loading step per call; returns false once everything is loaded.
    public final boolean stepLoad(int step, int phase) {
        // initStep advances by one after each of cases 0 to 4, so a full load takes five calls;
        // case 5 returns false without advancing, and nothing here sets initStep back to 0, so a
        // new load sequence needs it reset from outside.
        switch (initStep) {
        case 0:
            // Cases 0 and 1 run only while GameCore.needsLoad is set, and case 1 clears it, so
            // later load sequences keep the sets loaded in these two steps.
            if (GameCore.needsLoad) {
                // The board is dropped when it reports itself not enabled; hasRecords then keeps
                // the score-board menu item out and stops state 6 from using it.
                highScoreView = new ScoreBoard(GameCore.midlet, GameCore.game.getPlayerName());
                hasRecords = highScoreView.enabled;
                if (!hasRecords) {
                    highScoreView = null;
                }
                byte[] paletteA = GameCanvas.readBytes(16388);
                // The same sprite resource is loaded twice, the second time with the bytes of
                // another resource passed in; bannerSet and iconSet follow the same pattern.
                dataSetA = GameCanvas.loadSprites(16384);
                dataSetB = GameCanvas.loadSprites(16384, paletteA);
                bannerSet = GameCanvas.loadSprites(16385);
                iconSet = GameCanvas.loadSprites(16385, GameCanvas.readBytes(16389));
            }
            break;
        case 1:
            if (GameCore.needsLoad) {
                cursorSet = GameCanvas.loadSprites(18437);
                ((GameCanvas) GameCore.game).selectGroup(18432);
                ((GameCanvas) GameCore.game).setGroupVisible(18432, true);
                arrowSet = GameCanvas.loadSprites(18436);
                GameCore.needsLoad = false;
            }
            break;
        case 2:
            // A step of 0 means the full variant-0 menu, the only one whose background draws the
            // header built by loadResources.
            if (step == 0) {
                loadResources();
            }
            break;
        case 3:
            // The background gets the extra bytes only when step is non-zero and phase is neither
            // 0 nor 2; every other combination loads it plain.
            if (phase != 0 && phase != 2 && step != 0) {
                backgroundSet = GameCanvas.loadSprites(17409, GameCanvas.readBytes(17412));
            } else {
                backgroundSet = GameCanvas.loadSprites(17409);
            }
            break;
        case 4:
            // Variant 0 also loads the three frame sets the category viewer draws, then builds its
            // menu; any other step builds the variant-1 menu without them.
            if (step == 0) {
                frameSetA = GameCanvas.loadSprites(4096);
                frameSetB = GameCanvas.loadSprites(4097);
                frameSetC = GameCanvas.loadSprites(4098);
                initMenu(0);
            } else {
                initMenu(1);
            }
            break;
        case 5:
            return false;
        }
        ++initStep;
        return true;
    }

    /**
     * which == 0 also drops the frame sets and headerSet; any value drops backgroundSet. After
     * this, drawing those views needs the sets loaded again through stepLoad.
     */
    public static void releaseResources(int which) {
        if (which == 0) {
            frameSetA = null;
            frameSetB = null;
            frameSetC = null;
            headerSet = null;
        }
        backgroundSet = null;
    }

    public final void detectDevice() {
        // deviceType decides which stat lines buildInfoText adds for a finished race (id 8).
        deviceType = Platform.deviceType();
    }

    public MainMenuScreen(GameCore game) {
        // GameCore.game is static, so every method here reaches the game through it and a second
        // screen would replace it for both.
        GameCore.game = game;
    }

    private void setArea(int centerX, int topY, int width, int height) {
        this.centerX = centerX;
        this.topY = topY;
        areaWidth = width;
        areaHeight = height;
    }

    /**
     * Builds a menu for one layout variant in order: handles and frames, list area, sprite
     * metrics, menu data, then menu 0. It rebuilds the whole tree, so option rows restart from the
     * game's stored level and sound values, and each selected index returns to 0.
     */
    public final void initMenu(int imgNum) {
        layoutVariant = imgNum;
        panelHandle = Tools.createHandle();
        highlightHandle = Tools.createHandle();
        bannerHandle = Tools.createHandle();
        Tools.createHandle();
        Tools.createHandle();
        ((GameCanvas) GameCore.game).setFrame(panelHandle, 18432, 0);
        focusHandle = bannerHandle;
        marginX = 14;
        // Variant 0 gives a list area centred at x 91, top 67, 176 wide and 111 high; variant 1
        // starts at the top and is 154 high.
        setArea(91, imgNum == 0 ? 67 : 0, 176, imgNum == 0 ? 111 : 154);
        rowGap = 2;
        headerHandle = Tools.createHandle();
        infoHandle = Tools.createHandle();
        extraHandle = Tools.createHandle();
        ((GameCanvas) GameCore.game).setFrame(headerHandle, 17408, 0);
        ((GameCanvas) GameCore.game).setFrame(infoHandle, 17408, 1);
        ((GameCanvas) GameCore.game).setFrame(extraHandle, 17408, 2);
        // Text mode 3 is set before any font metric is read, because layoutList and contentTop
        // measure rows in that mode.
        GameCore.setScreenMode(GameCore.game, 3);
        // Bar and arrow sizes come from arrowSet[0] and cursorSet[0], [3] and [4], so cursorSet
        // needs at least five frames.
        arrowHeight = arrowSet[0].height;
        arrowWidth = arrowSet[0].width;
        capWidthLeft = cursorSet[0].width;
        capWidthRight = cursorSet[3].width;
        tileWidth = cursorSet[4].width;
        panelHandle = Tools.createHandle();
        highlightHandle = Tools.createHandle();
        resetCursor();
        ((GameCanvas) GameCore.game).setFrame(highlightHandle, 18432, 1);
        // buildMenuData fills rowTable, which switchMenu(0) looks up, and layoutList inside
        // switchMenu needs arrowHeight, already set above.
        buildMenuData();
        switchMenu(0);
        listReady = true;
        // Menu 6 shrinks the list area by two font lines at the top to leave room for its title;
        // with top 67, height 111 and a 12-pixel font this gives contentTop 91 and contentBottom
        // 87.
        contentTop = topY + (((GameCanvas) GameCore.game).fontHeight() << 1);
        contentBottom = areaHeight - (((GameCanvas) GameCore.game).fontHeight() << 1);
    }

    /**
     * Picks how many pixels the bar slides per update from GameCore.rank: rank 40 gives 5, rank
     * 101 gives 10.
     */
    private void updateScrollStep() {
        if (GameCore.rank <= 23) {
            scrollStep = 3;
        } else if (GameCore.rank <= 50) {
            scrollStep = 5;
        } else if (GameCore.rank <= 100) {
            scrollStep = 8;
        } else {
            scrollStep = 10;
        }
    }

    /**
     * Moves the bar one scrollStep right per update while sliding. With marginX 14 and an 8-pixel
     * right cap the loop ends when slideOffset reaches 140, which takes 47 updates at step 3; then
     * the offset resets and the selected item runs.
     */
    private void updateSlide() {
        if (!sliding) {
            return;
        }
        if (slideOffset + marginX >= 176 - marginX - capWidthRight) {
            sliding = false;
            slideOffset = 0;
            Tools.clockMillis();
            runAction(menuRows[selectedIndex]);
            return;
        }
        Tools.clockMillis();
        slideOffset += scrollStep;
        // When isRunning reports false for panelHandle, resetCursor sets its frame back so the bar
        // animation keeps playing during the slide.
        if (!((GameCanvas) GameCore.game).isRunning(panelHandle, 30)) {
            resetCursor();
        }
    }

    public final void resetCursor() {
        ((GameCanvas) GameCore.game).setFrame(panelHandle, 18432, 0);
    }

    /**
     * Records which soft key was pressed and when; a press is ignored while the bar slides or when
     * the key is -1, and the action itself waits for checkLongPress.
     */
    private void beginPress(int key) {
        if (key == -1 || sliding) {
            return;
        }
        pressedKey = key;
        pressTime = Tools.clockMillis();
    }

    /**
     * Soft-key actions fire here, not in handleKey: once more than 300 ms have passed since
     * beginPress, the action of leftKey or rightKey runs and the press clears. For that time
     * drawSoftKeys shows the key pressed and handleKey drops input.
     */
    private void checkLongPress() {
        if (pressedKey == -1) {
            return;
        }
        if (Tools.clockMillis() - pressTime > 300L) {
            if (pressedKey == 1) {
                dispatchAction(leftKey);
            } else {
                dispatchAction(rightKey);
            }
            pressedKey = -1;
        }
    }

    private void setSoftKeys(int left, int right) {
        leftKey = left;
        rightKey = right;
    }

    /**
     * Draws the label text for each soft key that is not -1, at x 49 and x 130. A pressed key
     * first draws its pressed background sprite and uses text mode 0 instead of 1; mode 3 is
     * restored at the end because the list and popups draw in mode 3.
     */
    private void drawSoftKeys(Graphics g) {
        String s1 = null;
        String s2 = null;
        if (leftKey != -1) {
            s1 = getText(leftKey);
            if (pressedKey == 1) {
                ((GameCanvas) GameCore.game).drawSprites(g, backgroundSet, infoHandle, 0, 0, 0);
                GameCore.setScreenMode(GameCore.game, 0);
            } else {
                GameCore.setScreenMode(GameCore.game, 1);
            }
            ((GameCanvas) GameCore.game).drawText(g, s1, 49, 185, 17);
        }
        if (rightKey != -1) {
            s2 = getText(rightKey);
            if (pressedKey == 2) {
                ((GameCanvas) GameCore.game).drawSprites(g, backgroundSet, extraHandle, 0, 0, 0);
                GameCore.setScreenMode(GameCore.game, 0);
            } else {
                GameCore.setScreenMode(GameCore.game, 1);
            }
            ((GameCanvas) GameCore.game).drawText(g, s2, 130, 185, 17);
        }
        GameCore.setScreenMode(GameCore.game, 3);
    }

    /**
     * Spreads the score screen over 154 pixels: four title lines, three row lines and four gaps,
     * with what is left split into three blocks. With title 14, row 12 and gap 2 that is 56 + 36 +
     * 8 = 100, so blockSpacing is (154 - 100) / 3 = 18.
     */
    private void measureLayout() {
        GameCore.setScreenMode(GameCore.game, 1);
        titleLineHeight = ((GameCanvas) GameCore.game).fontHeight();
        GameCore.setScreenMode(GameCore.game, 3);
        rowLineHeight = ((GameCanvas) GameCore.game).fontHeight();
        verticalGap = 2;
        blockSpacing = (154 - ((titleLineHeight << 2) + ((rowLineHeight << 2) - rowLineHeight)
                + (verticalGap << 2))) / 3;
    }

    /**
     * In messageMode only the follow-up popup is drawn, centred on x 88 at the top. Otherwise
     * lines stack from blockSpacing plus four gaps: a title, the attempts count, a title, the
     * formatted score, two more titles, then the name being typed.
     */
    private void drawScoreScreen(Graphics g) {
        if (messageMode) {
            g.setClip(0, 0, 500, 500);
            g.setColor(16711680);
            GameCore.setScreenMode(GameCore.game, 3);
            if (popup != null) {
                popup.draw(g, 88 - (popup.width >> 1), 0);
                return;
            }
        } else {
            final int startY = blockSpacing + (verticalGap << 2);
            GameCore.setScreenMode(GameCore.game, 1);
            final String msg = new String(((GameCanvas) GameCore.game).getString(66));
            ((GameCanvas) GameCore.game).drawText(g, msg, 88, startY, 17);

            int y = startY + (titleLineHeight + verticalGap);

            GameCore.setScreenMode(GameCore.game, 2);
            final String msg1 = new String((new StringBuffer(String.valueOf(attempts))).toString());
            ((GameCanvas) GameCore.game).drawText(g, msg1, 88, y, 17);

            // After each value the gap is half a title line plus blockSpacing, which separates the
            // two label-value groups.
            y += (titleLineHeight >> 1) + blockSpacing + 0;

            GameCore.setScreenMode(GameCore.game, 1);
            final String msg2 = new String(((GameCanvas) GameCore.game).getString(67));
            ((GameCanvas) GameCore.game).drawText(g, msg2, 88, y, 17);

            y += (titleLineHeight + verticalGap);

            GameCore.setScreenMode(GameCore.game, 2);
            final String msg3 = Tools.formatNumber(score);
            ((GameCanvas) GameCore.game).drawText(g, msg3, 88, y, 17);

            y += (titleLineHeight >> 1) + blockSpacing + 0;
            GameCore.setScreenMode(GameCore.game, 1);

            final String msg4 = new String(((GameCanvas) GameCore.game).getString(68));
            ((GameCanvas) GameCore.game).drawText(g, msg4, 88, y, 17);

            y += titleLineHeight + verticalGap;

            final String highscore = new String(((GameCanvas) GameCore.game).getString(69));
            ((GameCanvas) GameCore.game).drawText(g, highscore, 88, y, 17);

            y += titleLineHeight + verticalGap;
            GameCore.setScreenMode(GameCore.game, 2);
            // The name is left-aligned at 88 minus half the width of inputDisplay, not of the text
            // drawn, so the blinking "_" from getDisplayText does not make the name jump sideways.
            final String name = getDisplayText();
            ((GameCanvas) GameCore.game).drawText(g, name,
                    88 - (((GameCanvas) GameCore.game).textWidth(inputDisplay) >> 1), y, 20);
        }
    }

    /**
     * Splits milliseconds into whole minutes and remaining seconds and zero-pads each to two
     * digits below 10. 125000 gives 2 and 5, so "02:05"; 754000 gives 12 and 34, so "12:34".
     * Seconds stay below 60, and minutes of 100 or more print in full.
     */
    private static String formatTime(long ms) {
        long hours = ms / 60000L;
        ms -= hours * 60000L;
        long seconds = ms / 1000L;
        if (hours >= 10L) {
            if (seconds >= 10L) {
                return new String((new StringBuffer(String.valueOf(hours)))
                        .append(":").append(seconds).toString());
            }
            return new String((new StringBuffer(String.valueOf(hours)))
                    .append(":0").append(seconds).toString());
        }
        if (seconds >= 10L) {
            return new String((new StringBuffer("0")).append(hours).append(":")
                    .append(seconds).toString());
        }
        return new String((new StringBuffer("0")).append(hours).append(":0")
                .append(seconds).toString());
    }

    /**
     * Shows the top five records of slotIndex as seven font lines centred in the 111-pixel area
     * below y 67: a header line, a blank line, then one line per rank. The rank goes at x 15, the
     * name after it, and the score at x 161 with anchor 24.
     */
    private void drawRankings(Graphics g) {
        GameCore.setScreenMode(GameCore.game, 0);
        int columnHeight = ((GameCanvas) GameCore.game).fontHeight();
        int blockHeight = columnHeight * 7;

        int ovX = 15;
        int space = 161;

        // With a 12-pixel font the block is 84 high, so it starts at 67 + (27 >> 1) = 80.
        int startY = 67 + (111 - blockHeight >> 1);
        int baseY = startY + columnHeight * 0;

        // Names are indented by the width of the fixed string "   _", which leaves room for the
        // rank numbers.
        int nameX = ((GameCanvas) GameCore.game).textWidth("   _");

        GameCore.setScreenMode(GameCore.game, 1);
        ((GameCanvas) GameCore.game).drawText(g, new String(((GameCanvas) GameCore.game).getString(114)), ovX,
                baseY + columnHeight * 0 + 0, 20);
        GameCore.setScreenMode(GameCore.game, 0);
        ((GameCanvas) GameCore.game).drawText(g, new String(((GameCanvas) GameCore.game).getString(59)), space,
                baseY + columnHeight * 0 + 0, 24);
        for (int i = 0; i < 5; i++) {
            GameCore.setScreenMode(GameCore.game, 0);
            ((GameCanvas) GameCore.game).drawText(g,
                    (new StringBuffer(String.valueOf(String.valueOf(i + 1)))).append(".").toString(), ovX,
                    baseY + columnHeight * (i + 2) + 0, 20);
            GameCore.setScreenMode(GameCore.game, 1);
            // A record whose name is "UNKNOWN" is shown as "-----" with score "0,000", so empty
            // slots still fill the table.
            String s = GameCore.game.getRecordName(i, slotIndex);
            ((GameCanvas) GameCore.game).drawText(g,
                    s.equals("UNKNOWN") ? "-----"
                            : GameCore.game.getRecordName(i, slotIndex),
                    ovX + nameX, baseY + ((GameCanvas) GameCore.game).fontHeight() * (i + 2) + 0, 20);
            GameCore.setScreenMode(GameCore.game, 0);
            ((GameCanvas) GameCore.game).drawText(g,
                    s.equals("UNKNOWN") ? "0,000"
                            : GameCore.game.getRecordScore(i, slotIndex),
                    space, baseY + columnHeight * (i + 2) + 0, 24);
        }

    }

    /**
     * Adds s to v, split in two at the first space at or after the middle when it is wider than
     * 140 pixels. For "ab cd ef" the search starts at index 4, finds the space at 5, and gives "ab
     * cd" and " ef" (the space stays on the second line). small puts "<Y>" before each line; text
     * with no such space stays whole.
     */
    private static void addWrappedLine(String s, Vector v, boolean small) {
        int divindex = s.indexOf(32, s.length() >> 1);
        if (((GameCanvas) GameCore.game).textWidth(s) > 140 && divindex != -1) {
            v.addElement(new StringBuffer(String.valueOf(small ? "<Y>" : "")).append(s.substring(0, divindex))
                    .toString());
            v.addElement(new StringBuffer(String.valueOf(small ? "<Y>" : "")).append(s.substring(divindex, s.length()))
                    .toString());
        } else {
            v.addElement(new StringBuffer(String.valueOf(small ? "<Y>" : "")).append(s)
                    .toString());
        }
    }

    /**
     * Variant-0 backdrop: a 176 by 205 fill, the background sprite through headerHandle, then the
     * header animation.
     */
    private void drawBackground(Graphics g) {
        g.setColor(3748397);
        g.fillRect(0, 0, 176, 205);
        ((GameCanvas) GameCore.game).drawSprites(g, backgroundSet, headerHandle, 0, 0, 0);
        drawHeaderBar(g);
    }

    private void drawHeaderBar(Graphics g) {
        focusHandle = tempHandle;
        if (focusHandle == tempHandle) {
            ((GameCanvas) GameCore.game).drawSprites(g, headerSet, tempHandle, 0, 0, 0);
        }
    }

    /**
     * When isRunning reports false for tempHandle, its frame is set back to configId and
     * configFlag, so the header animation started by loadResources keeps looping.
     */
    private void waitForLoad() {
        ((GameCanvas) GameCore.game).isRunning(highlightHandle, 30);
        if (!((GameCanvas) GameCore.game).isRunning(tempHandle, 30)) {
            ((GameCanvas) GameCore.game).setFrame(tempHandle, configId, configFlag);
        }
    }

    /**
     * Cycles the selected option value with wrap-around over its count in column 5: direction 1
     * takes 0 to count - 1, direction 2 takes count - 1 to 0. runAction then applies the new value
     * to the game.
     */
    private void changeRowValue(byte direction) {
        switch (direction) {
        case 1:
            if (menuRows[selectedIndex][4] == 0) {
                menuRows[selectedIndex][4] = menuRows[selectedIndex][5] - 1;
            } else {
                menuRows[selectedIndex][4]--;
            }
            break;
        case 2:
            if (menuRows[selectedIndex][4] == menuRows[selectedIndex][5] - 1) {
                menuRows[selectedIndex][4] = 0;
            } else {
                menuRows[selectedIndex][4]++;
            }
            break;
        }
        runAction(menuRows[selectedIndex]);
    }

    /**
     * Direction 3 moves to the previous row and 4 to the next, wrapping at both ends.
     */
    private void moveSelection(byte direction) {
        switch (direction) {
        case 3:
            if (selectedIndex == 0) {
                selectedIndex = menuRows.length - 1;
            } else {
                selectedIndex--;
            }
            break;
        case 4:
            if (selectedIndex == menuRows.length - 1) {
                selectedIndex = 0;
            } else {
                selectedIndex++;
            }
            break;
        }
        // The window is placed so the selected row is its last visible row, clamped at 0: with 7
        // rows, 5 visible and row 6 selected, rows 2 to 6 show. The index is also saved in the
        // menu's row so switchMenu restores it.
        firstVisible = selectedIndex - visibleCount + 1;
        firstVisible = firstVisible >= 0 ? firstVisible : 0;
        findRow(menuId, false)[4] = selectedIndex;
    }

    /**
     * 0 and 1 give frameSetA and frameSetB; any other value, including out-of-range ones, gives
     * frameSetC.
     */
    private static Sprite[] getFrameSet(int which) {
        if (which == 0) {
            return frameSetA;
        }
        if (which == 1) {
            return frameSetB;
        }
        return frameSetC;
    }

    /**
     * Builds the side popup of the category viewer for category imgAnim. A category whose unlocked
     * flag is set offers only the right soft key; otherwise key 52 is offered too.
     */
    private void buildInfoPopup(int imgAnim) {
        final boolean flag = GameCore.game.unlocked[imgAnim];
        if (flag) {
            setSoftKeys(-1, 51);
        } else {
            setSoftKeys(52, 51);
        }
        // The popup fits beside the category sprite: 176 minus the sprite width, minus 10, minus
        // 24 for the arrows and margins.
        int w = 176 - getFrameSet(imgAnim)[0].width - 10;
        w -= 24;
        final Vector v = new Vector();
        int divindex = -1;
        // String 60 becomes two lines split at its first space, which keeps its leading space on
        // the second line, or one line when it has no space.
        if ((divindex = ((GameCanvas) GameCore.game).getString(60).indexOf(" ")) == -1) {
            v.addElement(((GameCanvas) GameCore.game).getString(60));
        } else {
            v.addElement(((GameCanvas) GameCore.game).getString(60).substring(0, divindex));
            v.addElement(((GameCanvas) GameCore.game).getString(60).substring(divindex,
                    ((GameCanvas) GameCore.game).getString(60).length()));
        }
        // The best record label shows "------" while it is still "UNKNOWN", followed by string 59
        // and the formatted best value.
        v.addElement(GameCore.game.getRecordLabel(0, imgAnim).equals("UNKNOWN")
                ? "------"
                : GameCore.game.getRecordLabel(0, imgAnim));
        v.addElement(((GameCanvas) GameCore.game).getString(59));
        v.addElement(Tools.formatNumber(GameCore.game.getRecordValue(0, imgAnim)));
        popup = new Popup(GameCore.game, v, w, 111, 0, 0, 0);
    }

    /**
     * Draws the category viewer: a centred title, the category sprite between « and » glyphs, and
     * the popup from buildInfoPopup to its right. popup must already be built, which setState(3)
     * and handleNavKey ensure.
     */
    private void drawOptionRow(Graphics g, int animFrame) {
        GameCore.setScreenMode(GameCore.game, 3);

        int arrowW = ((GameCanvas) GameCore.game).charWidth('«');
        int px = 12;
        int iw = getFrameSet(animFrame)[0].width;
        int ih = getFrameSet(animFrame)[0].height;

        // The sprite is centred in the 111-pixel area and the title centred in the space above it:
        // with sprite height 60 and a 12-pixel font, frame is 25 and yPos 6, which become 92 and
        // 73 after the 67 offset.
        int frame = 111 - ih >> 1;

        int fh = ((GameCanvas) GameCore.game).fontHeight();
        int yPos = frame - fh >> 1;

        yPos += 67;
        frame += 67;

        String str = new String();

        switch (animFrame) {
        case 0:
            str = ((GameCanvas) GameCore.game).getString(70);
            break;
        case 1:
            str = ((GameCanvas) GameCore.game).getString(71);
            break;
        case 2:
            // A third-category title wider than 140 pixels loses its last four characters and gets
            // "..." instead.
            if (((GameCanvas) GameCore.game).textWidth(((GameCanvas) GameCore.game).getString(75))
                    > 140) {
                str = new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(75).substring(0,
                        ((GameCanvas) GameCore.game).getString(75).length() - 4)))
                        .append("...").toString();
            } else {
                str = ((GameCanvas) GameCore.game).getString(75);
            }
            break;
        }

        ((GameCanvas) GameCore.game).drawText(g, str,
                (176 - ((GameCanvas) GameCore.game).textWidth(str)) / 2, yPos + 0, 0);

        int xPos = 0;
        xPos += px;
        xPos += 3 + arrowW + 3;

        // Frame 1 of the set is drawn when the category's unlocked flag is set, frame 0 otherwise.
        getFrameSet(animFrame)[GameCore.game.unlocked[animFrame] ? 1 : 0].draw(g, xPos,
                frame + 0, 0);
        xPos += iw + 3;

        int valX = xPos;
        int valY = frame + (ih - ((GameCanvas) GameCore.game).fontHeight() >> 1);

        ((GameCanvas) GameCore.game).drawGlyph(g, '«', px + 3, valY, 0);
        ((GameCanvas) GameCore.game).drawGlyph(g, '»',
                176 - px - arrowW, valY, 0);

        popup.draw(g, valX, 67);
    }

    /**
     * Starts name entry with an empty string and at most maxLength committed characters; keyChars
     * rows are indexed by keypad digit.
     */
    private void resetTextInput(int maxLength) {
        this.maxLength = maxLength;
        typedText = "";
        inputDisplay = "";
        lastKeyTime = 0L;
        currentKey = 0;
        charCount = 0;
        charIndex = 0;
        multiTapState = 0;
        inputFull = false;
        // Multi-tap character table, one row per keypad digit
        keyChars = (new char[][] { { '0' }, { '.', ',', '1', '-', '?', '!', '@', '_', ':',
                ';', ']', '[', '^', '"', '*', '%', '(', ')', '&', '|', '\'', '=', '+', '<', '>', '{', '}', '~',
                '/', '#', '$', '\\' }, { 'A', 'B', 'C', '2' },
                { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' },
                { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
                { 'W', 'X', 'Y', 'Z', '9' } });
    }

    /**
     * Multi-tap entry. Key codes 16 to 25 map to digits 0 to 9; other keys are ignored here, so
     * update can still use them as soft keys. Nothing is added once inputFull is set, until
     * deleteChar clears it.
     */
    private void handleKeyDigit(int key) {
        if (inputFull) {
            return;
        }
        switch (key) {
        case 16:
            keyCode = 0;
            break;
        case 17:
            keyCode = 1;
            break;
        case 18:
            keyCode = 2;
            break;
        case 19:
            keyCode = 3;
            break;
        case 20:
            keyCode = 4;
            break;
        case 21:
            keyCode = 5;
            break;
        case 22:
            keyCode = 6;
            break;
        case 23:
            keyCode = 7;
            break;
        case 24:
            keyCode = 8;
            break;
        case 25:
            keyCode = 9;
            break;
        default:
            return;
        }

        prevKeyTime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        previousKey = currentKey;
        currentKey = keyCode;

        // Same digit within multiTapTimeout: the candidate cycles and wraps. Pressing digit 2
        // twice quickly turns "A" into "B"; a third and fourth press give "C" then "2", and a
        // fifth returns to "A".
        if (lastKeyTime - prevKeyTime <= multiTapTimeout && previousKey == currentKey) {
            if (charIndex == keyChars[currentKey].length - 1) {
                charIndex = 0;
            } else {
                charIndex++;
            }
            inputDisplay = (new StringBuffer(String.valueOf(typedText))).append(keyChars[currentKey][charIndex]).toString();
            // a candidate shown after deleteChar is pending again, so the next key commits it
            multiTapState = 0;

        } else {
            // A different digit, or a slow repeat, first commits the pending candidate to
            // typedText. With "B" pending and digit 3 pressed, typedText becomes "B" and
            // inputDisplay "BD".
            if (inputDisplay.length() > 0 && multiTapState != -1) {
                typedText = (new StringBuffer(String.valueOf(typedText))).append(keyChars[previousKey][charIndex]).toString();
            }
            // The check runs after the commit, so with maxLength 5 a sixth new character sets
            // inputFull and shows no candidate.
            if (typedText.length() > maxLength - 1) {
                inputFull = true;
                return;
            }
            charIndex = 0;
            inputDisplay = (new StringBuffer(String.valueOf(inputDisplay))).append(keyChars[currentKey][charIndex]).toString();
            charCount++;
            multiTapState = 0;
        }

    }

    /**
     * After multiTapTimeout ms without a key, and while fewer than five characters show, "_" is
     * appended during the second half of each timeout period, so the cursor blinks once per 700
     * ms.
     */
    private String getDisplayText() {
        if (System.currentTimeMillis() - lastKeyTime > multiTapTimeout && inputDisplay.length() < 5) {
            if ((System.currentTimeMillis() % multiTapTimeout) > (multiTapTimeout >> 1)) {
                return new StringBuffer(String.valueOf(inputDisplay)).append('_').toString();
            } else {
                return inputDisplay;
            }
        } else {
            return inputDisplay;
        }
    }

    /**
     * Removes the last shown character, pending or committed, and makes typedText equal to what is
     * left. Setting multiTapState to -1 stops the next key from committing the removed candidate
     * again.
     */
    private void deleteChar() {
        inputFull = false;
        multiTapState = -1;
        if (inputDisplay.length() > 0) {
            inputDisplay = typedText = inputDisplay.substring(0, inputDisplay.length() - 1);
        }
    }

    /**
     * Frees the entry buffers. drawScoreScreen and key 55 read inputDisplay, so name entry must
     * start again through setState(5), which calls resetTextInput.
     */
    private void clearTextInput() {
        keyChars = null;
        typedText = null;
        inputDisplay = null;
    }

    /**
     * New menu whose items begin right after the last item added; counts start at 0 and selection
     * at 0.
     */
    private void addRow(int id, int parent) {
        final int[] row = new int[5];
        row[0] = id;
        row[1] = parent;
        row[2] = rowCounter + 1;
        row[4] = 0;
        row[3] = 0;
        rowList.addElement(row);
    }

    /**
     * Copies the row references, not their contents, so rowTable entries are the same arrays that
     * addItemFull and later edits change.
     */
    private void buildRowArray() {
        final int size = rowList.size();
        rowTable = new int[size][5];
        for (int i = 0; i < size; i++) {
            rowTable[i] = (int[]) rowList.elementAt(i);
        }
    }

    private void buildItemArray() {
        final int size = itemList.size();
        itemRows = new int[size][6];
        for (int i = 0; i < size; i++) {
            itemRows[i] = (int[]) itemList.elementAt(i);
        }
    }

    /**
     * Returns the menu array with that id, or null; callers index the result directly, so the id
     * must exist. rebuild refreshes rowTable from rowList first, which is needed while menus are
     * still being added.
     */
    private int[] findRow(int id, boolean rebuild) {
        if (rebuild) {
            buildRowArray();
        }
        for (int i = 0; i < rowTable.length; i++) {
            if (rowTable[i][0] == id) {
                return rowTable[i];
            }
        }
        return null;
    }

    private void addItem(int id, int parent, int type, int textId, int valueId) {
        addItemFull(id, parent, type, textId, valueId, 0);
    }

    /**
     * Appends an item and counts it against its parent menu and rowCounter. The parent must be the
     * menu most recently added by addRow, because the menu's item range starts at a fixed index.
     */
    private void addItemFull(int id, int parent, int type, int textId, int valueId, int extra) {
        final int[] item = new int[6];
        item[0] = id;
        item[1] = parent;
        item[2] = type;
        item[3] = textId;
        item[4] = valueId;
        item[5] = extra;
        // rowTable is rebuilt here so a menu added since the last build is found; row[3]++ then
        // updates the same array held in rowList.
        final int[] row = findRow(parent, true);
        row[3]++;
        rowCounter++;
        itemList.addElement(item);
    }

    /**
     * Takes the menu's slice of itemRows, from its first index for its item count, as the list on
     * screen. For the full tree with records, menu 1 starts at index 7 and holds 4 items.
     */
    private void buildActiveRows(int id) {
        final int[] row = findRow(id, false);
        final int[][] candidate = new int[row[3]][6];
        for (int i = row[2]; i < row[2] + row[3]; i++) {
            candidate[i - row[2]] = itemRows[i];
        }
        menuRows = candidate;
    }

    /**
     * Shows a menu: rebuilds its item slice and labels, lays out the list, restores the saved
     * selection and scroll window, then sets soft keys by menu rules. The marquee offset resets so
     * a new label starts unscrolled.
     */
    public final void switchMenu(int index) {
        scrollOffsetX = 0;
        GameCore.setScreenMode(GameCore.game, 3);
        // Menu 6 moves the list down into contentTop..contentBottom to make room for the title
        // paint draws above it; dispatchAction undoes this when the right soft key leaves menu 6.
        if (index == 6) {
            setArea(centerX, contentTop, areaWidth, contentBottom);
        }
        if (index == 1) {
            isFirstVisit = false;
        }
        menuId = index;
        buildActiveRows(menuId);
        labels = buildLabels();
        layoutList();
        final int[] row = findRow(menuId, false);
        selectedIndex = row[4];
        firstVisible = selectedIndex - visibleCount + 1;
        firstVisible = firstVisible >= 0 ? firstVisible : 0;
        applyMenuRules();
    }

    /**
     * Every menu offers left key 52. The right key is 53 on the variant-0 root, none on the
     * variant-1 root while the race is paused, 53 on menu 6 during the first visit, and 51
     * otherwise.
     */
    private void applyMenuRules() {
        switch (menuId) {
        case 0:
            if (layoutVariant == 0) {
                setSoftKeys(52, 53);
            } else if (GameCore.game.race.paused) {
                setSoftKeys(52, -1);
            } else {
                setSoftKeys(52, 51);
            }
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            setSoftKeys(52, 51);
            break;
        case 6:
            if (!isFirstVisit) {
                setSoftKeys(52, 51);
            } else {
                setSoftKeys(52, 53);
            }
            break;
        }
    }

    /**
     * Fits as many rows as the area allows after room for two arrows, capped at the number of
     * labels, and centres them. With height 111, arrow 6, gap 2 and a 12-pixel font: (111 - 16) /
     * 14 = 6 rows, and with 7 labels the offset is (95 - 72 - 10) >> 1 = 6.
     */
    private void layoutList() {
        GameCore.setScreenMode(GameCore.game, 3);
        listOffsetY = 0;
        if (listOffsetY == 0) {
            visibleCount = (areaHeight - (arrowHeight + rowGap << 1))
                    / (((GameCanvas) GameCore.game).fontHeight() + rowGap);
            if (visibleCount <= labels.length) {
            } else {
                visibleCount = labels.length;
            }
            listOffsetY = areaHeight - (arrowHeight + rowGap << 1)
                    - visibleCount * ((GameCanvas) GameCore.game).fontHeight()
                    - (visibleCount - 1) * rowGap >> 1;
        }
        resetCursor();
    }

    /**
     * Option rows (type 3) read "text: value" with the value from getLabel; all other rows use
     * their text id alone.
     */
    private String[] buildLabels() {
        final String[] buffer = new String[menuRows.length];
        for (int i = 0; i < menuRows.length; i++) {
            if (menuRows[i][2] == 3) {
                buffer[i] = (new StringBuffer(String.valueOf(getText(menuRows[i][3])))).append(": ").append(getLabel(menuRows[i][0], menuRows[i][4])).toString();
            } else {
                buffer[i] = getText(menuRows[i][3]);
            }
        }
        return buffer;
    }

    /**
     * Writes a value into the item with itemId inside menu rowId only, so the same item id can
     * appear in other menus without clashing.
     */
    private void setItemValue(int rowId, int itemId, int value) {
        final int[] row = findRow(rowId, false);
        for (int i = row[2]; i < row[2] + row[3]; i++) {
            if (itemRows[i][0] == itemId) {
                itemRows[i][4] = value;
                break;
            }
        }
    }

    /**
     * Option items 5 and 9 index two-entry name tables with their current value (0 or 1), both
     * built from strings 18 and 17; an unlisted item id gives null.
     */
    private String getLabel(int itemId, int value) {
        switch (itemId) {
        default:
            break;
        case 5:
            return typeNames[value];
        case 9:
            return levelNames[value];
        case 6:
            if (rankNames.length == 1) {
                return rankNames[0];
            }
            return rankNames[value];
        }
        return null;
    }

    /**
     * Rebuilds the whole menu tree for layoutVariant from scratch, turning the vectors into
     * rowTable and itemRows. Option rows start from the game's stored level and sound values. The
     * vectors are nulled at the end, so nothing may be added until this runs again.
     */
    private void buildMenuData() {
        typeNames = new String[] { ((GameCanvas) GameCore.game).getString(18), ((GameCanvas) GameCore.game).getString(17) };
        levelNames = new String[] { ((GameCanvas) GameCore.game).getString(18), ((GameCanvas) GameCore.game).getString(17) };
        final String[] sliderLabels = { ((GameCanvas) GameCore.game).getString(133) };
        rowCounter = -1;
        menuRows = null;
        rowTable = null;
        itemRows = null;
        rowList = new Vector();
        itemList = new Vector();
        // Full tree: root 0 opens menus 3, 1 and 2; menu 1 holds the two options and opens 6 (slot
        // choice); menu 3 opens 4 and 5, which list three categories with slot indexes 0 to 2 in
        // column 5.
        if (layoutVariant == 0) {
            addRow(0, -1);
            addItem(0, 0, 1, 7, 3);
            // The score-board entry (state 6) is added only when the board is enabled, so state 6
            // can only be reached with highScoreView set.
            if (hasRecords) {
                addItem(26, 0, 1, 124, 6);
            }
            addItem(15, 0, 0, 8, 3);
            addItem(7, 0, 0, 9, 1);
            addItem(1, 0, 0, 10, 2);
            addItem(2, 0, 2, 11, 0);
            addItemFull(3, 0, 5, 12, 115, 0);
            addRow(1, 0);
            addItemFull(5, 1, 3, 15, GameCore.game.optionLevel, typeNames.length);
            addItemFull(9, 1, 3, 16, GameCore.game.soundOn ? 1 : 0, levelNames.length);
            addItem(4, 1, 0, 13, 6);
            addItemFull(8, 1, 5, 122, 120, 2);
            addRow(6, 1);
            addItem(170, 6, 1, 1, 13322);
            addItem(180, 6, 1, 2, 13323);
            addItem(190, 6, 1, 3, 13325);
            addItem(200, 6, 1, 4, 13324);
            addItem(210, 6, 1, 5, 13326);
            addRow(3, 0);
            addItem(16, 3, 0, 20, 4);
            addItem(17, 3, 0, 21, 5);
            addRow(4, 3);
            addItemFull(11, 4, 1, 70, 4, 0);
            addItemFull(12, 4, 1, 71, 4, 1);
            addItemFull(13, 4, 1, 75, 4, 2);
            addRow(5, 3);
            addItemFull(11, 5, 2, 70, 5, 0);
            addItemFull(12, 5, 2, 71, 5, 1);
            addItemFull(13, 5, 2, 75, 5, 2);
            addRow(2, 0);
            addItem(18, 2, 2, 26, 1);
            addItem(19, 2, 2, 27, 2);
            addItem(20, 2, 2, 28, 3);
            addItem(21, 2, 2, 29, 4);
        } else {
            addRow(0, -1);
            if (GameCore.game.race != null && !GameCore.game.race.paused) {
                addItem(22, 0, 1, 22, -1);
            }
            addItem(23, 0, 2, 23, 8);
            addItemFull(24, 0, 5, 24, 119, 3);
            addItemFull(5, 0, 3, 15, GameCore.game.optionLevel, typeNames.length);
            addItemFull(9, 0, 3, 16, GameCore.game.soundOn ? 1 : 0, levelNames.length);
            addItemFull(25, 0, 5, 25, 121, 4);
        }
        rowTable = null;
        itemRows = null;
        buildRowArray();
        buildItemArray();
        rowList = null;
        itemList = null;
        screenState = 0;
    }

    private static String getText(int id) {
        return ((GameCanvas) GameCore.game).getString(id);
    }

    /**
     * Menu keys. In any state other than 0 only the soft-key groups act; in state 0 the groups
     * move the selection, cycle option rows, or press a soft key. Input is dropped while the bar
     * slides or a press is pending.
     */
    private void handleKey(int key) {
        if (sliding || pressedKey != -1) {
            return;
        }
        if (screenState != 0) {
            switch (key) {
            default:
                break;
            case 27:
            case 8:
            case 21:
            case 34:
                beginPress(1);
                break;
            case 29:
            case 15:
                beginPress(2);
                break;
            }
            return;
        }
        switch (key) {
        default:
            break;
        case 30:
        case 18:
        case 1:
            moveSelection((byte) 3);
            break;
        case 31:
        case 6:
        case 24:
            moveSelection((byte) 4);
            break;
        case 33:
        case 22:
        case 5:
            if (menuRows[selectedIndex][2] == 3) {
                changeRowValue((byte) 2);
            }
            break;
        case 32:
        case 20:
        case 2:
            if (menuRows[selectedIndex][2] == 3) {
                changeRowValue((byte) 1);
            }
            break;
        // On an option row this group cycles the value forward and also presses the left key; the
        // 52 action it leads to starts no slide for option rows, so only the value changes.
        case 34:
        case 27:
        case 21:
        case 8:
            if (menuRows[selectedIndex][2] == 3) {
                changeRowValue((byte) 2);
                beginPress(1);
            }
            if (menuRows[selectedIndex][2] != 3) {
                beginPress(1);
            }
            break;
        case 29:
        case 15:
            beginPress(2);
            break;
        }
    }

    /**
     * Goes to the parent menu; at the root (parent -1) nothing happens.
     */
    private void openDefaultAction() {
        final int[] row = findRow(menuId, false);
        if (row[1] == -1) {
            return;
        }
        switchMenu(row[1]);
    }

    /**
     * Builds the popup for info page id, as either one text (infoText) or a list of lines
     * (entryList). The popup height follows the layout variant; ids 6, 7 and unknown ids build
     * nothing and leave popup as it was.
     */
    private void buildInfoText(int id) {
        String buffer = null;
        infoText = null;
        entryList = null;
        switch (id) {
        case 0:
            String s1;
            // The MIDlet-Description and MIDlet-Version application properties are used when
            // present, otherwise string 123 and "1.0.1"; the parts are joined with "$" markers.
            if ((s1 = ((MIDlet) GameCore.midlet).getAppProperty("MIDlet-Description")) == null) {
                s1 = ((GameCanvas) GameCore.game).getString(123);
            }

            String s2;
            if ((s2 = ((MIDlet) GameCore.midlet).getAppProperty("MIDlet-Version")) == null) {
                s2 = "1.0.1";
            }

            infoText = (new StringBuffer("\"")).append(s1).append("\"").append("$").append(s2)
                    .append("$$").append(((GameCanvas) GameCore.game).getString(38)).toString();
            resetCursor();
            setSoftKeys(-1, 51);
            break;

        case 1:
            infoText = ((GameCanvas) GameCore.game).getString(30);
            infoText = (new StringBuffer(String.valueOf(infoText))).append(((GameCanvas) GameCore.game).getString(31)).toString();
            infoText = (new StringBuffer(String.valueOf(infoText))).append(((GameCanvas) GameCore.game).getString(32)).toString();
            infoText = (new StringBuffer(String.valueOf(infoText))).append(((GameCanvas) GameCore.game).getString(34)).toString();
            infoText = (new StringBuffer(String.valueOf(infoText))).append(((GameCanvas) GameCore.game).getString(36)).toString();
            break;
        case 2:
            // The value from getPlayerName is passed as the code that chooses which text and help
            // resources are read.
            buffer = GameCore.game.getPlayerName();
            String s3 = null;
            s3 = loadLocalizedText(buffer);
            infoText = s3;
            infoText = (new StringBuffer(String.valueOf(infoText))).append(loadLocalizedHelp(buffer)).toString();
            break;
        case 3:
            infoText = ((GameCanvas) GameCore.game).getString(37);
            break;
        case 4:
            // Fixed list of labels, each followed by a point value and a blank line; long labels
            // are split by addWrappedLine.
            entryList = new Vector();
            entryList.addElement(((GameCanvas) GameCore.game).getString(29));
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(102));
            entryList.addElement("42,500".toString());
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(89));
            entryList.addElement("85,500".toString());
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(101));
            entryList.addElement("34,500".toString());
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(80)))).append(" ").append(((GameCanvas) GameCore.game).getString(81)).toString());
            entryList.addElement("372,000".toString());
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(78)))).append(" ").append(((GameCanvas) GameCore.game).getString(81)).toString());
            entryList.addElement("755,500".toString());
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(82));
            entryList.addElement((new StringBuffer("25,550  ")).append(((GameCanvas) GameCore.game).getString(83))
                    .toString());
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(86));
            entryList.addElement("62,550 ");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(77));
            entryList.addElement("25,250 ");
            entryList.addElement("");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(28));
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(103));
            entryList.addElement("1,000 ");
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(105)))).append(" ").append(((GameCanvas) GameCore.game).getString(103)).toString());
            entryList.addElement("5,000 ");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(77));
            entryList.addElement("20,000 ");
            entryList.addElement("");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(75));
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(103));
            entryList.addElement("10,000 ");
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(112)))).append(" ").append(((GameCanvas) GameCore.game).getString(100)).toString());
            addWrappedLine(((GameCanvas) GameCore.game).getString(106), entryList, false);
            entryList.addElement("");
            entryList.addElement((new StringBuffer("2 ")).append(((GameCanvas) GameCore.game).getString(100)).append(" ").append(((GameCanvas) GameCore.game).getString(88)).toString());
            entryList.addElement(((GameCanvas) GameCore.game).getString(107));
            entryList.addElement(((GameCanvas) GameCore.game).getString(108));
            entryList.addElement("");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(104));
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(79)))).append(" ").append(((GameCanvas) GameCore.game).getString(81)).toString());
            entryList.addElement("150,000 ");
            entryList.addElement("");
            addWrappedLine(((GameCanvas) GameCore.game).getString(85), entryList, false);
            entryList.addElement("120,000 ");
            entryList.addElement("");
            entryList.addElement(((GameCanvas) GameCore.game).getString(84));
            entryList.addElement("200,000 ");
            entryList.addElement("");
            addWrappedLine((new StringBuffer("4 ")).append(((GameCanvas) GameCore.game).getString(109)).append(" ").append(((GameCanvas) GameCore.game).getString(88)).toString(), entryList, false);
            addWrappedLine(((GameCanvas) GameCore.game).getString(111), entryList, false);
            entryList.addElement("");
            entryList.addElement((new StringBuffer(String.valueOf(((GameCanvas) GameCore.game).getString(100)))).append(" ").append(((GameCanvas) GameCore.game).getString(88)).toString());
            entryList.addElement(((GameCanvas) GameCore.game).getString(107));
            entryList.addElement(((GameCanvas) GameCore.game).getString(108));
            entryList.addElement("");
            break;
        case 5:
            entryList = new Vector();
            String categoryName = new String();
            // Stats page for the category picked in menu 5; lines prefixed "<Y>" are labels, each
            // followed by its value and a blank line.
            switch (slotIndex) {
            case 0:
                categoryName = ((GameCanvas) GameCore.game).getString(70);
                break;
            case 1:
                categoryName = ((GameCanvas) GameCore.game).getString(71);
                break;
            case 2:
                categoryName = ((GameCanvas) GameCore.game).getString(75);
                break;
            }
            entryList.addElement(categoryName);
            entryList.addElement("");
            entryList.addElement((new StringBuffer("<Y>")).append(((GameCanvas) GameCore.game).getString(41))
                    .toString());
            entryList.addElement(formatTime(GameCore.game.getTotalTime(slotIndex)));
            entryList.addElement("");
            addWrappedLine(((GameCanvas) GameCore.game).getString(43), entryList, true);
            entryList.addElement(formatTime(GameCore.game.getBestLapTime(slotIndex)));
            entryList.addElement("");
            addWrappedLine(((GameCanvas) GameCore.game).getString(44), entryList, true);
            entryList.addElement(Tools.formatNumber(GameCore.game.getPoints(slotIndex)));
            entryList.addElement("");
            entryList.addElement((new StringBuffer("<Y>")).append(((GameCanvas) GameCore.game).getString(48))
                    .toString());
            entryList.addElement(new String(String.valueOf(GameCore.game.getStars(slotIndex))));
            entryList.addElement("");
            // Category 2 shows best lap and best time, using "----" when zero, instead of the
            // awards line the other categories show.
            if (slotIndex != 2) {
                addWrappedLine(((GameCanvas) GameCore.game).getString(47), entryList, true);
                entryList.addElement(Tools.formatNumber(GameCore.game.getAwards(slotIndex)));
                entryList.addElement("");
            }
            if (slotIndex == 2) {
                addWrappedLine(((GameCanvas) GameCore.game).getString(49), entryList, true);
                int bestLap = GameCore.game.getBestLap(slotIndex);
                if (bestLap == 0) {
                    entryList.addElement(new String("----"));
                } else {
                    entryList.addElement(new String(String.valueOf(bestLap)));
                }
                entryList.addElement("");
                addWrappedLine(((GameCanvas) GameCore.game).getString(50), entryList, true);
                long bestTime = GameCore.game.getBestTime(slotIndex);
                if (bestTime == 0L) {
                    entryList.addElement("----".toString());
                } else {
                    entryList.addElement(formatTime(bestTime));
                }
                entryList.addElement("");
            }
            break;
        case 6:
        case 7:
        default:
            break;
        case 8:
            entryList = new Vector();

            entryList.addElement((new StringBuffer("<Y>")).append(((GameCanvas) GameCore.game).getString(39))
                    .toString());
            entryList.addElement(Tools.formatNumber(GameCore.game.race.score));
            entryList.addElement("");

            entryList.addElement((new StringBuffer("<Y>")).append(((GameCanvas) GameCore.game).getString(40))
                    .toString());
            entryList.addElement(formatTime(GameCore.game.race.totalTime));
            entryList.addElement("");

            addWrappedLine(((GameCanvas) GameCore.game).getString(42), entryList, true);
            entryList.addElement(formatTime(GameCore.game.race.maxIdle));
            entryList.addElement("");

            addWrappedLine(((GameCanvas) GameCore.game).getString(44), entryList, true);
            entryList.addElement(Tools.formatNumber(GameCore.game.race.maxSpeed));
            entryList.addElement("");

            entryList.addElement((new StringBuffer("<Y>")).append(((GameCanvas) GameCore.game).getString(46))
                    .toString());
            entryList.addElement(new String(String.valueOf(GameCore.game.race.totalPoints)));
            entryList.addElement("");
            if (deviceType != 2) {
                addWrappedLine(((GameCanvas) GameCore.game).getString(47), entryList, true);

                entryList.addElement(Tools.formatNumber(GameCore.game.race.bonusPoints));

                entryList.addElement("");
            }
            // When deviceType is 2 the race page shows combo and lap figures instead of bonus
            // points; a zero best value falls back to the current combo or the current lap time.
            if (deviceType == 2) {

                addWrappedLine(((GameCanvas) GameCore.game).getString(49), entryList, true);

                int bestLap = GameCore.game.race.maxCombo;

                if (bestLap == 0) {
                    entryList.addElement(new String(String.valueOf(GameCore.game.race.combo)));
                } else {
                    entryList.addElement(new String(String.valueOf(bestLap)));
                }

                entryList.addElement("");
                addWrappedLine(((GameCanvas) GameCore.game).getString(50), entryList, true);

                long bestTime = GameCore.game.race.fastestLap;
                if (bestTime == 0L) {
                    entryList.addElement(formatTime(GameCore.game.race.currentLap));
                    entryList.addElement("");
                } else {
                    entryList.addElement(formatTime(bestTime));
                    entryList.addElement("");
                }
            }
            break;
        }
        if (infoText != null) {
            if (layoutVariant != 0) {
                popup = new Popup(GameCore.game, infoText, 176, 154, 1, 17, 10, 0);
            } else {
                popup = new Popup(GameCore.game, infoText, 176, 111, 1, 17, 10, 0);
            }
        }
        if (entryList != null) {
            if (layoutVariant != 0) {
                popup = new Popup(GameCore.game, entryList, 176, 154, 1, 10, 0);
            } else {
                popup = new Popup(GameCore.game, entryList, 176, 111, 1, 10, 0);
            }
        }
    }

    /**
     * Confirmation or message popup with text id, 111 high in variant 0 and 154 in variant 1.
     */
    private void showTextPopup(int id) {
        if (layoutVariant == 0) {
            popup = new Popup(GameCore.game, ((GameCanvas) GameCore.game).getString(id), 176, 111, 1, 17, 10, 1);

        } else {
            popup = new Popup(GameCore.game, ((GameCanvas) GameCore.game).getString(id), 176, 154, 1, 17, 10, 1);
        }
    }

    /**
     * Performs a menu item by its type in column 2: 0 opens the menu in column 4, 1 runs an action
     * or enters the state in column 4, 2 shows info page column 4, 3 applies an option, 5 opens a
     * confirmation with result code column 5. Type 4 does nothing.
     */
    private void runAction(int[] row) {
        switch (row[2]) {
        case 0:
            switchMenu(row[4]);
            break;
        case 1:
            // Items in menu 4 and menu 5 carry their category in column 5, which buildInfoPopup
            // and the stats page read through slotIndex.
            if (menuId == 4) {
                slotIndex = row[5];
            }
            switch (row[0]) {
            case 22:
                GameCore.game.race.finishIntro();
                break;

            case 0:
                setState(row[4]);
                break;

            case 170:
            case 180:
            case 190:
            case 200:
            case 210:
                // Slot items store their slot argument and defer the work to state 9, which
                // applies it on the next update.
                actionPhase = 0;
                actionType = 3;
                actionArg = row[4];
                setState(9);
                break;
            default:
                setState(row[4]);
                break;

            }
            break;
        case 2:
            if (menuId == 5) {
                slotIndex = row[5];
            }
            buildInfoText(row[4]);
            setState(1);
            break;
        case 3:
            // The menu is rebuilt first so the row shows the new option label, then the value is
            // passed to the game. In variant 1 the level is only stored, not applied through
            // setStage.
            switchMenu(menuId);
            switch (row[0]) {
            case 5:
                if (layoutVariant == 1) {
                    GameCore.game.optionLevel = (byte) row[4];
                    break;
                }
                GameCore.game.setStage(row[4]);
                break;
            case 9:
                if (row[4] == 1) {
                    // Turning sound on also waits 500 ms through delay; turning it off does not.
                    GameCore.game.soundOn = true;
                    ((GameCanvas) GameCore.game).setSoundEnabled(true);
                    GameCore.game.delay(500);
                } else {
                    GameCore.game.soundOn = false;
                    ((GameCanvas) GameCore.game).setSoundEnabled(false);
                }
                break;
            case 6:
                if (layoutVariant == 1) {
                    GameCore.game.controlMode = (byte) row[4];
                    break;
                }
                GameCore.game.setControl(row[4]);
                break;
            }
            break;
        case 5:
            resultCode = row[5];
            showTextPopup(row[4]);
            setState(2);
            break;
        case 4:
        default:
            break;
        }
    }

    /**
     * Draws the view for screenState. Variant 0 first paints the full background; variant 1 draws
     * on top of what is already there. State 10 returns early, so it shows no soft keys.
     */
    public final void paint(Graphics g) {
        if (layoutVariant != 1) {
            drawBackground(g);
        }
        switch (screenState) {
        case 0: // '\0'
            // Menu 6 draws its title one font line above topY, in the band switchMenu freed.
            if (menuId == 6) {
                GameCore.setScreenMode(GameCore.game, 3);
                ((GameCanvas) GameCore.game).drawText(g, ((GameCanvas) GameCore.game).getString(116), centerX, topY
                        - ((GameCanvas) GameCore.game).fontHeight(), 17);
            }
            drawList(g);
            break;
        case 6: // '\006'
            highScoreView.paint(g);
            break;
        case 5: // '\005'
            drawScoreScreen(g);
            break;
        case 9: // '\t'
        default:
            break;
        case 1: // '\001'
            drawPopup(g);
            break;
        case 10: // '\n'
            drawOptionRow(g, subCursor);
            GameCore.game.queueSound(24);
            return;
        case 7: // '\007'
        case 2: // '\002'
            drawMessage(g);
            break;
        case 3: // '\003'
            drawOptionRow(g, subCursor);
            break;
        case 4: // '\004'
            drawRankings(g);
            break;
        }
        // The score board draws the whole screen itself, so soft keys are skipped for state 6; for
        // all others the clip is reset to the full screen first.
        if (screenState != 6) {
            g.setClip(0, 0, 176, 205);
            drawSoftKeys(g);
        }
        if (screenState == 9) {
            GameCore.paintStatus(g);
        }
    }

    /**
     * Draws the visible rows from firstVisible, with up and down arrows only when rows are hidden.
     * The selected row gets the cursor bar and, if too wide, a scrolling marquee; option rows are
     * wrapped in « » markers.
     */
    private void drawList(Graphics g) {
        if (!listReady) {
            return;
        }
        int h = 0;
        g.setClip(0, 0, 176, 205);
        int xPos = centerX - (arrowWidth >> 1);
        int boxYPos = topY + arrowHeight + (rowGap << 1);
        boxYPos += listOffsetY;
        if (visibleCount < labels.length) {
            arrowSet[0].draw(g, xPos, boxYPos - arrowHeight - rowGap, 0);
            arrowSet[1].draw(g, xPos, boxYPos + visibleCount
                    * (((GameCanvas) GameCore.game).fontHeight() + rowGap), 0);
        }
        String text = null;
        for (int i = firstVisible; i < visibleCount + firstVisible; i++) {
            GameCore.setScreenMode(GameCore.game, 3);

            g.setClip(0, 0, 176, 205);

            if (menuRows[i][2] == 3) {
                text = (new StringBuffer(String.valueOf(bulletLeft))).append(" ").append(labels[i]).append(" ").append(bulletRight).toString();
            } else {
                text = labels[i];
            }

            // tw is half the label width, capped at half of marqueeWidth for wide labels, and sets
            // where the bar's filler tiles stop on each side of the text.
            int tw = ((GameCanvas) GameCore.game).textWidth(text) >> 1;
            int before = ((GameCanvas) GameCore.game).textWidth(text) - marqueeWidth;
            h = ((GameCanvas) GameCore.game).textWidth(text) - marqueeWidth;

            if (h > 0) {
                tw = marqueeWidth >> 1;
            }

            if (selectedIndex == i) {
                GameCore.setScreenMode(GameCore.game, 2);

                g.setClip(0, 0, 176, 205);
                int rowY = boxYPos + (i - firstVisible)
                        * (((GameCanvas) GameCore.game).fontHeight() + rowGap);
                this.rowY = rowY += ((GameCanvas) GameCore.game).fontBaseline();

                // While sliding, the moving panel is drawn at marginX + slideOffset and the clip
                // starts after its left cap, so the bar covers the label as it moves.
                if (sliding) {

                    ((GameCanvas) GameCore.game).drawSprites(g, cursorSet, panelHandle, marginX + slideOffset, rowY, 0);

                    g.setClip(marginX + capWidthLeft + slideOffset, boxYPos
                            + (i - firstVisible)
                            * (((GameCanvas) GameCore.game).fontHeight() + rowGap)
                            - 1, 176,
                            ((GameCanvas) GameCore.game).fontHeight() + 1);
                }

                cursorSet[0].draw(g, marginX, rowY, 0);

                ((GameCanvas) GameCore.game).drawSprites(g, cursorSet, highlightHandle,
                        176 - marginX - capWidthRight + 1, rowY, 0);

                // Filler tiles run from the left cap to the text's left edge and from its right
                // edge to the right cap, leaving a gap of width 2 * tw for the label.
                int pos = marginX + capWidthLeft;
                for (; pos < centerX - tw - tileWidth; pos += tileWidth) {
                    cursorSet[4].draw(g, pos, rowY, 0);
                }

                pos = centerX + tw;
                for (; pos < 176 - marginX - capWidthRight; pos += tileWidth) {
                    cursorSet[4].draw(g, pos, rowY, 0);
                }

                // Marquee for a label wider than marqueeWidth. With width 130 and marqueeWidth 110
                // the overflow is 20, the pad is 3, and scrollOffsetX runs down to -23 then back
                // up to 4 before turning again. The text is clipped to a 110-pixel window centred
                // on centerX.
                if (tw == marqueeWidth >> 1) {
                    if (scrollRight) {
                        if (scrollOffsetX <= -before
                                - (h < scrollPadMin ? scrollPadMin : scrollPadMax)) {
                            scrollRight = false;
                        } else {
                            scrollOffsetX--;
                        }
                    } else if (scrollOffsetX > 0 + (h < scrollPadMin ? scrollPadMin : scrollPadMax)) {
                        scrollRight = true;
                    } else {
                        scrollOffsetX++;
                    }

                    // While sliding, the marquee clip starts at the panel's left edge once that
                    // edge passes the window, so the text vanishes behind the panel.
                    if (sliding) {
                        if (marginX + slideOffset + capWidthLeft < 88 - tw) {
                            g.setClip(88 - tw, boxYPos + (i - firstVisible)
                                    * (((GameCanvas) GameCore.game).fontHeight() + rowGap),
                                    marqueeWidth, ((GameCanvas) GameCore.game).fontHeight());
                        } else {
                            g.setClip(marginX + slideOffset + capWidthLeft, boxYPos + (i - firstVisible)
                                    * (((GameCanvas) GameCore.game).fontHeight() + rowGap),
                                    176 - marginX - slideOffset - capWidthLeft - (176 - marqueeWidth >> 1),
                                    ((GameCanvas) GameCore.game).fontHeight());
                        }
                    } else {
                        g.setClip(centerX - (marqueeWidth >> 1), boxYPos
                                + (i - firstVisible)
                                * (((GameCanvas) GameCore.game).fontHeight() + rowGap),
                                marqueeWidth, ((GameCanvas) GameCore.game).fontHeight());
                    }
                    ((GameCanvas) GameCore.game).drawText(g, text,
                            centerX + scrollOffsetX - tw, boxYPos
                                    + (i - firstVisible)
                                    * (((GameCanvas) GameCore.game).fontHeight() + rowGap), 20);
                } else {
                    ((GameCanvas) GameCore.game).drawText(g, text, centerX,
                            boxYPos + (i - firstVisible)
                                    * (((GameCanvas) GameCore.game).fontHeight() + rowGap), 17);
                }
            } else if (((GameCanvas) GameCore.game).textWidth(text) > wrapWidth) {
                // Unselected rows wider than wrapWidth show at most 14 characters plus "...".
                int len = Math.min(text.length(), 14);
                ((GameCanvas) GameCore.game).drawText(g,
                        (new StringBuffer(String.valueOf(text.substring(0, len))))
                                .append("...").toString(), centerX, boxYPos
                                + (i - firstVisible)
                                * (((GameCanvas) GameCore.game).fontHeight() + rowGap), 17);
            } else {
                ((GameCanvas) GameCore.game).drawText(g, text, centerX, boxYPos
                        + (i - firstVisible)
                        * (((GameCanvas) GameCore.game).fontHeight() + rowGap), 17);
            }
        }

    }

    /**
     * Centres the popup on x 88, below y 67 in variant 0 or at the top in variant 1.
     */
    private void drawPopup(Graphics g) {
        if (popup != null) {
            GameCore.setScreenMode(GameCore.game, 3);
            popup.draw(g, 88 - (popup.width >> 1),
                    layoutVariant == 0 ? 67 : 0);
        }
    }

    private void drawMessage(Graphics g) {
        if (popup != null) {
            popup.draw(g, 88 - (popup.width >> 1),
                    layoutVariant == 0 ? 67 : 0);
        }
    }

    /**
     * Enters a state and sets what it needs. 0 drops the popup and rebuilds the current menu; 1
     * and 4 offer only the right key 51; 2 uses 128 and 127; 3 builds the viewer popup; 5 starts a
     * 5-character name entry; 7 shows message 117 with result code 1; 8 resets subCursor.
     */
    public final void setState(int index) {
        screenState = index;
        switch (screenState) {
        default:
            break;
        case 0: // '\0'
            popup = null;
            switchMenu(menuId);
            break;
        case 1: // '\001'
        case 4: // '\004'
            setSoftKeys(-1, 51);
            break;
        case 2: // '\002'
            setSoftKeys(128, 127);
            break;
        case 3: // '\003'
            buildInfoPopup(subCursor);
            break;
        case 5: // '\005'
            setSoftKeys(55, 56);
            resetTextInput(5);
            measureLayout();
            break;
        case 6: // '\006'
            // State 6 needs highScoreView, which exists only while hasRecords is true.
            if (!hasRecords) {
                break;
            }
            if (GameCore.game.controlMode == 0) {
                GameCore.game.initControls();
            }
            GameCore.setScreenMode(GameCore.game, 1);
            break;
        case 7: // '\007'
            showTextPopup(117);
            resultCode = 1;
            setSoftKeys(128, 127);
            break;
        case 8: // '\b'
            subCursor = 0;
            break;
        }
    }

    /**
     * Viewer keys cycle subCursor through the three categories with wrap-around and rebuild the
     * popup for the new one. When GameCore.keyLock is set, keys 16 and 6 also clear the unlocked
     * flags of categories 1 and 2.
     */
    private void handleNavKey(int key) {
        switch (key) {
        case 33:
        case 22:
        case 5:
            if (subCursor == 2) {
                subCursor = 0;
            } else {
                subCursor++;
            }
            buildInfoPopup(subCursor);
            break;
        case 32:
        case 20:
        case 2:
            if (subCursor == 0) {
                subCursor = 2;
            } else {
                subCursor--;
            }
            buildInfoPopup(subCursor);
            break;
        }
        if (GameCore.keyLock && (key == 16 || key == 6)) {
            GameCore.game.unlocked[1] = false;
            GameCore.game.unlocked[2] = false;
        }
    }

    /**
     * One update: poll a key, handle it for the current state, then run the shared timers. The
     * board keeps keys until isExpired(GameCore.timeout) is true, then the menu returns and, with
     * controlMode 0, the options are applied.
     */
    public final void update() {
        final int key = GameCore.game.pollKey();
        switch (screenState) {
        case 0: // '\0'
            handleKey(key);
            break;
        case 6: // '\006'
            if (!highScoreView.isExpired(GameCore.timeout)) {
                highScoreView.handleKey(key);
            } else {
                setState(0);
                if (GameCore.game.controlMode == 0) {
                    GameCore.game.applyOptions();
                }
            }
            break;
        case 5: // '\005'
            // Name entry: digits type unless the follow-up message is shown. Keys 29 and 4 press
            // the right key (delete); keys 27, 34 and 8 press the left key (submit).
            if (!messageMode) {
                handleKeyDigit(key);
            }
            if (popup != null) {
                popup.handleKey(key);
            }
            switch (key) {
            default:
                break;
            case 29:
            case 4:
                beginPress(2);
                break;
            case 27:
            case 34: // '\"'
            case 8:
                beginPress(1);
                break;
            // Key 21 is also digit 5 in handleKeyDigit, so it presses the left key only while the
            // message is shown and types while entering a name.
            case 21:
                if (messageMode) {
                    beginPress(1);
                }
                break;
            }
            break;
        case 2: // '\002'
        case 7: // '\007'
        case 4: // '\004'
            handleKey(key);
            break;
        case 3: // '\003'
            handleNavKey(key);
            handleKey(key);
            break;
        case 1: // '\001'
            if (popup != null) {
                popup.handleKey(key);
            }
            handleKey(key);
            break;
        case 9: // '\t'
            // Deferred action, run once. Type 0 sends Platform.deviceType to handleMenuKey, 1
            // plays two sounds and opens the level, 2 saves records, and 3 applies a chosen slot.
            // Afterwards the screen returns to actionPhase and the HUD refreshes.
            switch (actionType) {
            case 0:
                final int id = Platform.deviceType();
                GameCore.game.handleMenuKey(id);
                break;
            case 1:
                GameCanvas.playSound(GameCore.soundId);
                GameCanvas.playSound(20);
                GameCore.game.openLevel();
                break;
            // A chosen slot is applied, the board's name refreshed and the menu tree rebuilt. A
            // first visit saves records and lands on the root; later visits return to menu 1.
            case 3:
                GameCore.game.loadPending = false;
                ((GameCanvas) GameCore.game).setSlot(actionArg);
                GameCore.game.lastSlot = actionArg;
                if (highScoreView != null && highScoreView.enabled) {
                    highScoreView.setName(GameCore.game.getPlayerName());
                }
                initMenu(0);
                if (!isFirstVisit) {
                    switchMenu(1);
                } else {
                    GameCore.game.saveRecords();
                    switchMenu(0);
                }
                isFirstVisit = false;
                break;
            case 2:
                GameCore.game.saveRecords();
                break;
            }
            setState(actionPhase);
            GameCore.game.refreshHud();
            break;
        }
        // Shared per-update work runs in every state except the score board, so press timers,
        // header looping and slides pause while it is shown.
        if (screenState != 6) {
            updateScrollStep();
            checkLongPress();
            waitForLoad();
            updateSlide();
        }
    }

    /**
     * Performs a soft-key action; the key values are the text ids setSoftKeys assigned, and -1
     * means no key.
     */
    private void dispatchAction(int key) {
        if (key == -1) {
            return;
        }
        switch (key) {
        default:
            break;
        // In the menu, 52 starts the bar slide, and the item runs when the slide ends; option rows
        // never slide. In the viewer it only queues sound 24 for a category whose unlocked flag is
        // clear.
        case 52: // '4'
            switch (screenState) {
            case 0: // '\0'
                if (menuRows[selectedIndex][2] != 3) {
                    sliding = true;
                }
                break;
            case 3: // '\003'
                if (!GameCore.game.unlocked[subCursor]) {
                    GameCore.game.queueSound(24);
                }
                break;
            }
            break;
        case 51: // '3'
            if (screenState == 0) {
                if (menuId == 6) {
                    // Leaving menu 6 gives back the two font lines switchMenu took. From variant 0
                    // the list area returns from top 91 and height 87 to 67 and 111 (12-pixel
                    // font).
                    topY -= ((GameCanvas) GameCore.game).fontHeight() << 1;
                    areaHeight += ((GameCanvas) GameCore.game).fontHeight() << 1;
                }
                // Leaving menu 1 also queues a records save through state 9; the parent menu is
                // still opened just below, and the save runs on the next update.
                if (menuId == 1) {
                    actionPhase = 0;
                    actionType = 2;
                    setState(9);
                }
                // On the variant-1 root with a running race the right key resumes it; anywhere
                // else it goes up one menu.
                if (layoutVariant == 1 && menuId == 0
                        && !GameCore.game.race.paused) {

                    GameCore.game.race.finishIntro();
                } else {
                    openDefaultAction();
                }
            } else {
                setState(0);
                applyMenuRules();
            }
            break;
        case 53: // '5'
            resultCode = 0;
            showTextPopup(115);
            setState(2);
            break;
        case 56: // '8'
            deleteChar();
            break;
        // Cancel of a confirmation: every result code returns to the menu. Code 1 also resets the
        // stage and the level option (item 5 of menu 1) to 0.
        case 127:
            switch (resultCode) {
            case 0:
                setState(0);
                return;
            case 1:
                setState(0);
                GameCore.game.setStage(0);
                setItemValue(1, 5, 0);
                break;
            case 2:
                setState(0);
                break;
            case 3: // '\003'
                setState(0);
                break;
            case 4:
                setState(0);
                break;
            }
            break;
        // Confirm of a confirmation, by resultCode. 0 saves when a slot was chosen and selects
        // track 3; 1 sets the level option to the stored level, or to 1 when it is 0, and applies
        // options; 2 opens the level through state 9; 3 restarts; 4 closes the race popup and
        // opens the briefing.
        case 128:
            switch (resultCode) {
            case 0:
                if (GameCore.game.lastSlot > -1) {
                    GameCore.game.saveRecords();
                }
                GameCore.game.selectTrack(3);
                break;
            case 1:
                setState(0);
                if (GameCore.game.optionLevel == 0) {
                    setItemValue(1, 5, 1);
                    GameCore.game.setStage(1);
                } else {
                    setItemValue(1, 5, GameCore.game.optionLevel);
                }
                GameCore.game.applyOptions();
                break;
            case 2:
                actionPhase = 0;
                actionType = 1;
                setState(9);
                break;
            case 3:
                GameCore.game.race.restartLevel();
                break;
            case 4:
                GameCore.game.race.closePopup();
                GameCore.game.race.openBriefing();
                break;
            }
            break;
        // Submits the typed name; nothing happens while it is empty. The score is saved at most
        // once per scoreSaved flag.
        case 55: // '7'
            if (inputDisplay.length() < 1) {
                return;
            }
            if (!scoreSaved) {
                scoreSaved = true;
                GameCore.game.saveScore(inputDisplay, score, categoryIndex);
                final int id = Platform.deviceType();
                GameCore.game.handleMenuKey(id);
            }
            boolean autotop = true;
            // If the next category is flagged unlocked and ready and the score beats its
            // threshold, the flag is cleared and message 96 is shown. On the second press of 55
            // this test fails, so the screen returns to the menu.
            if (categoryIndex != 2) {
                if (GameCore.game.unlocked[categoryIndex + 1]
                        && GameCore.game.ready[categoryIndex + 1]
                        && score > GameCore.game.thresholds[categoryIndex + 1]) {
                    GameCore.game.unlocked[categoryIndex + 1] = false;
                    autotop = false;
                }
            }
            if (autotop) {
                setState(0);
                messageMode = false;
                clearTextInput();
                return;
            } else {
                // The message popup allows only the left key 55, and records are saved at once so
                // the cleared flag is stored.
                popup = new Popup(GameCore.game, ((GameCanvas) GameCore.game).getString(96), 186, 154, 1,
                        17, 10, 1);

                messageMode = true;
                setSoftKeys(55, -1);
                GameCore.game.saveRecords();
            }
            break;
        }
    }

    /**
     * Reads one of five text resources by code ("FR", "IT", "DE", "ES", anything else) and decodes
     * it; the resource must hold at least three bytes, since the first three are dropped.
     */
    private static String loadLocalizedText(String lang) {
        byte[] data;
        if (lang.compareTo("FR") == 0) {
            data = GameCanvas.readBytes(13320);
        } else if (lang.compareTo("IT") == 0) {
            data = GameCanvas.readBytes(13321);
        } else if (lang.compareTo("DE") == 0) {
            data = GameCanvas.readBytes(13317);
        } else if (lang.compareTo("ES") == 0) {
            data = GameCanvas.readBytes(13319);
        } else {
            data = GameCanvas.readBytes(13318);
        }
        final byte[] raw = new byte[data.length - 3];
        System.arraycopy(data, 3, raw, 0, data.length - 3);
        return GameCanvas.decodeString(raw);
    }

    /**
     * Same selection as loadLocalizedText over a second set of five resources, also dropping the
     * first three bytes before decoding.
     */
    private static String loadLocalizedHelp(String lang) {
        byte[] data;
        if (lang.compareTo("FR") == 0) {
            data = GameCanvas.readBytes(13315);
        } else if (lang.compareTo("IT") == 0) {
            data = GameCanvas.readBytes(13316);
        } else if (lang.compareTo("DE") == 0) {
            data = GameCanvas.readBytes(13312);
        } else if (lang.compareTo("ES") == 0) {
            data = GameCanvas.readBytes(13314);
        } else {
            data = GameCanvas.readBytes(13313);
        }
        final byte[] raw = new byte[data.length - 3];
        System.arraycopy(data, 3, raw, 0, data.length - 3);
        return GameCanvas.decodeString(raw);
    }
}
