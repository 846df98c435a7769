/*
 * Runs the game's front-end menus as a state machine keyed by the static screenState. Each frame,
 * update advances timers and per-state setup, render draws the current screen, and handleKey turns
 * a key code into cursor moves or state changes. Start-up passes through state -1, which steps
 * runAction through its loading steps, and then the timed state 17 before the main menu in state
 * 1. The game list, options, progress, help and list screens branch off from state 1. The help and
 * list screens keep their tables and cursors in a TimerPanel or CounterPanel, whose static phase
 * picks a sub-screen. The static tables itemIds, slotFilled and slotLevel, built by initTables and
 * updated by tryPlace, decide which game entries are listed and which are locked.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfigFlags {
    // Misc animation timers and shared UI state.
    public static int scrollOffset = 0;
    /**
     * Recomputed on every drawSlidingPanel call as how far the bar's right end (dx + width + 7)
     * reaches past 120 + GameScreen3.offsetX, clamped at 0. The public scrollOffset eases toward
     * this value.
     */
    private static int scrollTarget = 0;
    /**
     * Set by each drawSlidingPanel call to whether dx + width, taken before the 90-pixel minimum
     * is applied, stays under 94. Example: the game list's dx of 35 with a 50-pixel label gives
     * 85, so true; a 60-pixel label gives 95, so false.
     */
    public static boolean panelVisible = true;
    /**
     * Non-null from state 14, which creates it, until state 15 drops it. update, render and
     * handleKey read it in state 7 without a null check, so state 7 has to be reached through
     * state 14.
     */
    public static CounterPanel listScreen;
    /**
     * Non-null from state 12, which creates it, until state 13 drops it. State 5 reads it in
     * update, render and handleKey without a null check, so state 5 has to be reached through
     * state 12.
     */
    public static TimerPanel helpPanel;
    /**
     * Holds the current front-end state and starts as the loading state -1. Because it is static,
     * every instance and every static helper here sees and changes the same value.
     */
    public static int screenState = -1;
    /**
     * Y of the first visible list row. It is recomputed at the start of each drawMenuList call and
     * used only within that call.
     */
    private int listTop;
    /**
     * Starts at -10 so the first update in state -1 only resets the cursors. Each later update
     * passes 0, 10 … 90 to runAction, one loading step per frame, before loadStep reaches 100.
     * It is never rewound in this class. Re-entering state -1 on the same instance therefore skips
     * the cursor resets and the loading steps, and only the 2000 ms wait applies.
     */
    private int loadStep = -10;
    /**
     * Moves 2, 4 … 16, then 14 … 0 and back up, one step per drawSlidingPanel call. It shifts the
     * pointer image and, in the main menu, makes entry 515 blink.
     */
    private int bobPhase = 0;
    /**
     * Divisor that turns bobPhase into the pointer's sideways shift: phases 0 to 16 divided by 5
     * give 0 to 3 pixels.
     */
    private int bobSpeed = 5;
    /**
     * Direction of the bob: true while bobPhase rises and false while it falls. It flips at 16 and
     * at 0.
     */
    private boolean bobUp = true;
    /**
     * Cycles through 5, 10 … 35 while state -1 runs: it is set back to 0 once above 30 and then
     * raised by 5.
     */
    private int animTimer = 0;

    // Menu tables and progression state.
    private int[] menuItems;
    /**
     * Entry ids of the game list in display order, one per slot. initTables fills it with 56 to
     * 64, and tryPlace may swap the positions of 62, 63 and 64. slotFilled and slotLevel are
     * indexed the same way and must stay the same length.
     */
    public static int[] itemIds;
    /**
     * Entry ids of the options screen (state 6). handleKey switches on these exact ids, so
     * changing one means changing its case as well.
     */
    private int[] optionItems;
    /**
     * Entry ids of the progress screen (state 25). On select, handleKey maps 65 to MainGame screen
     * 24 and 66 to screen 55.
     */
    private int[] progressItems;
    /**
     * Text id that state 9 draws. handleKey sets it to 15 or 16 whenever back is pressed in state
     * 1, just before it enters state 9.
     */
    private int quitPromptId = 16;
    /**
     * Set by either demo bit in update's state 1. While it is true, main-menu entry 21 always goes
     * to screen 51.
     */
    public static boolean startedGame = false;
    /**
     * When true, the next construction calls initTables, and initTables sets it back to false.
     */
    public static boolean needsReset = false;
    /**
     * Milliseconds left in state 17, reduced by each tick. Nothing in this class puts the 5000
     * back, so a later visit to state 17 ends on its first update.
     */
    private static int countdown = 5000;
    /**
     * Index in itemIds, slotFilled and slotLevel where entry 57 sits; it is -1 until initTables
     * runs. Entries 57 to 61 are assigned only in initTables and stay at indices 1 to 5.
     */
    public static byte slotOfGame57 = -1;
    public static byte slotOfGame58 = -1;
    public static byte slotOfGame59 = -1;
    public static byte slotOfGame60 = -1;
    public static byte slotOfGame61 = -1;
    /**
     * Entries 62, 63 and 64 start at indices 6, 7 and 8 and can trade places through the swaps in
     * tryPlace. Filling the slot named by slotOfGame62 raises slotCount.
     */
    public static byte slotOfGame62 = -1;
    public static byte slotOfGame63 = -1;
    public static byte slotOfGame64 = -1;
    /**
     * One value per slot. A value of -1 means empty: the entry is locked in the game list and
     * drawn with the lock icon. Any other value is the level that tryPlace stored. initTables
     * fills slot 0 with 0 and sets every other slot to -1.
     */
    public static byte[] slotFilled;
    /**
     * Threshold for each slot: tryPlace accepts a level only if it equals slotLevel - 1. Example:
     * slot 1 holds 1, so only level 0 fills it; slots 3 to 8 hold 6, so they need level 5.
     */
    public static byte[] slotLevel;
    /**
     * Title text id that state 30 draws. enterSubState sets it, and the first update of a loading
     * pass resets it to 0.
     */
    private int pendingId = 0;

    // Cursor positions for each screen.
    public static int slotCount = 1;
    /**
     * Number of language codes. The language cursor wraps modulo this value, so it has to be
     * non-zero whenever state 0 handles an arrow key.
     */
    private int menuLength = 0;
    /**
     * Index into menuItems for the main menu (state 1). It wraps over the trimmed length of
     * menuItems.
     */
    private int menuCursor = 0;
    /**
     * Row of the game list (state 3). It wraps modulo slotCount, and choosing the game list from
     * the main menu sets it back to 0.
     */
    private int gameCursor = 0;
    private int optionCursor = 0;
    private int progressCursor = 0;
    /**
     * Index into Config.languageCodes for state 0. When the choice is confirmed, it is saved as
     * MainGame.savedLanguage.
     */
    private int languageCursor = 0;
    /**
     * Two 12×15 source rectangles side by side in image 96, used for the lock icon. Frame 0 is for
     * a normal row and frame 1 for the highlighted row.
     */
    private static int[][] slotRects = {{0, 0, 12, 15}, {12, 0, 12, 15}};
    /**
     * True while entry 515, 516 or 517 has handed state 1 over to Config's extra screen. Until
     * back is pressed, update, render and handleKey then delegate to Config.
     */
    private boolean inSubScreen = false;
    /**
     * Time accumulated in state -1. It is reset to -1 when that state ends, so a later loading
     * pass waits the full time again.
     */
    private long elapsedMs = -1;

    // Misc selection flags and help flow state.
    private boolean unlockAll = false;
    /**
     * Set to true by option 33 and to false by option 34. It picks the prompt shown in state 10
     * (68 or 67) and whether confirming there wipes the data.
     */
    private boolean eraseChosen = false;
    /**
     * Starts true so that the first loading pass runs its steps. Step 90 clears it and
     * releaseMenuImages sets it again.
     */
    private static boolean menuUnloaded = true;
    /**
     * Cleared on entering states 17, 16 and 26 and while render draws the extra screen. It is set
     * again when those screens hand back to the menu.
     */
    public static boolean inMenu = true;
    /**
     * 0 picks the left character panel and 12 the right one. These match the last argument of the
     * two drawCharacterAt calls in drawCoachChoice, and the chosen value goes to
     * GameScreen3.setCharacterVariant on confirm.
     */
    public static int coachChoice = 0;
    /**
     * Raised once per update in state 16 and never reset here; only its value modulo 10 is used.
     */
    public static int frameCounter = 0;
    /**
     * Pieces of a framed box cut from image 26. Each row holds source x, source y, width, height,
     * tile length, x offset, y offset and anchor. Rows 0–3 are the corners, 4–5 the top and bottom
     * edges, and 6–7 the left and right edges. Anchor 20 is Graphics.TOP | Graphics.LEFT and 24 is
     * TOP | RIGHT.
     */
    private static int[][] buttonLayout = {{0, 0, 5, 5, 5, 0, 0, 20},
            {16, 0, 5, 5, 5, 75, 0, 20},
            {0, 6, 5, 5, 5, 0, 75, 20},
            {16, 6, 5, 5, 5, 75, 75, 20},
            {6, 0, 9, 5, 70, 5, 0, 20},
            {6, 6, 9, 5, 70, 5, 75, 20},
            {22, 0, 2, 11, 70, 0, 5, 20},
            {25, 0, 2, 11, 70, 80, 5, 24}};
    /**
     * Uses the same column layout as buttonLayout but is cut from image 27. Its offsets run from
     * -1 to 85, a wider span than buttonLayout's 0 to 80. Anchor 36 is Graphics.BOTTOM |
     * Graphics.LEFT.
     */
    private static int[][] sideButtonLayout = {{0, 10, 6, 6, 6, -1, 0, 20},
            {7, 10, 8, 6, 6, 76, 0, 20},
            {0, 17, 6, 8, 6, -1, 77, 20},
            {7, 17, 8, 8, 6, 76, 77, 20},
            {0, 0, 23, 3, 71, 5, 0, 20},
            {0, 4, 23, 5, 71, 5, 85, 36},
            {24, 0, 3, 20, 71, -1, 6, 20},
            {28, 0, 5, 20, 71, 84, 6, 24}};

    /**
     * Builds the per-instance menu tables. The game tables are static and are rebuilt only without
     * save data or when needsReset is set; otherwise the existing slot tables are kept.
     */
    public ConfigFlags() {
        menuLength = Config.languageCodes.length;
        if (!MainGame.hasSaveData || needsReset) {
            initTables();
        }
        // The nine main-menu entries. The last three (515, 516, 517) open Config's extra screen
        // with items 0, 1 and 2.
        menuItems = (new int[]{21, 22, 23, 26, 24, 25, 515, 516, 517});
        // Drop the trailing entries for tabs that are disabled.
        if (!Config.enabledTabs[0]) {
            int[] trimmed = new int[menuItems.length - 3];
            System.arraycopy(menuItems, 0, trimmed, 0, menuItems.length - 3);
            menuItems = trimmed;
        } else if (!Config.enabledTabs[1]) {
            int[] trimmed = new int[menuItems.length - 2];
            System.arraycopy(menuItems, 0, trimmed, 0, menuItems.length - 2);
            menuItems = trimmed;
        } else if (!Config.enabledTabs[2]) {
            int[] trimmed = new int[menuItems.length - 1];
            System.arraycopy(menuItems, 0, trimmed, 0, menuItems.length - 1);
            menuItems = trimmed;
        }

        // handleKey's state 6 maps these ids as follows: 3 to state 0, 7 to 11, 28 to 16, 29 to
        // 26, and both 33 and 34 to 10.
        optionItems = (new int[]{3, 7, 28, 29, 34, 33});
        progressItems = (new int[]{65, 66});
        // Image 0 is the one render draws in state -1. update releases it when state -1 ends.
        Sprites.ensureImage(0);
        // With no saved version, start in the state-0 list instead of the loading state -1. The
        // check below then sees screenState ≠ -1 and skips setAllowedKeys.
        if (MainGame.savedLanguage < 0) {
            screenState = 0;
        }

        if (screenState == -1) {
            // Allowed keys are set to null for the loading state. update restores
            // MainGame.keyCodeTable when state -1 finishes.
            Config.setAllowedKeys(null);
        }

    }

    /**
     * Advances the current state by one frame. tick is the elapsed time in milliseconds; the
     * loading wait, the state-17 countdown and the slide animations use it.
     */
    public final void update(long tick) {
        switch (screenState) {
            case -1: {
                // Only the first update of a loading pass sees loadStep below 0. It resets every
                // cursor and the state-30 title, so each menu reopens on its first entry.
                if (loadStep < 0) {
                    menuCursor = 0;
                    gameCursor = 0;
                    optionCursor = 0;
                    languageCursor = 0;
                    progressCursor = 0;
                    pendingId = 0;
                } else {
                    runAction(loadStep);
                }

                elapsedMs += tick;
                loadStep += 10;
                if (animTimer > 30) {
                    animTimer = 0;
                }

                animTimer += 5;
                // State -1 ends only when all ten loading steps have run (loadStep ≥ 100) and
                // more than 2000 ms of ticks have accumulated. Because elapsedMs starts at -1, the
                // ticks must total more than 2001 ms.
                if (loadStep < 100 || elapsedMs <= 2000L) {
                    return;
                }

                // Resetting elapsedMs lets a later loading pass wait the full time again. Image 0,
                // drawn only in state -1, is released at this point.
                elapsedMs = -1;
                screenState = 17;
                inMenu = false;
                Sprites.releaseImage(0);
                Config.clearKeys();
                // Restores the key table that was set to null by the constructor or by the
                // first-launch path in handleKey.
                Config.setAllowedKeys(MainGame.keyCodeTable);
                return;
            }
            case 1:
                // While the extra screen is open, all per-frame work goes to Config and the demo
                // bits below are not examined.
                if (inSubScreen) {
                    Config.tickExtraScreen(tick);
                    return;
                }

                // Bit 1 of pendingInput starts demo mode 1: all levels are opened, counts cleared
                // and the journal shuffled. slotCount jumps to itemIds.length (9 after initTables)
                // so every game entry is listed, and unlockAll lets locked entries open. Bit 1 is
                // tested first, so if both bits are set only this branch runs.
                if ((Config.pendingInput & 1) == 1) {
                    MainGame.openAllLevels();
                    MainGame.clearCounts();
                    MainGame.randomizeJournal();
                    startedGame = true;
                    unlockAll = true;
                    slotCount = itemIds.length;
                    MainGame.demoMode = 1;
                    Config.pendingInput = 0;
                    return;
                }
                // Bit 2 does the same for demo mode 2 and first calls MainGame.setAllFlags(false).
                // Both branches clear pendingInput, so each fires once per bit.
                if ((Config.pendingInput & 2) == 2) {
                    MainGame.setAllFlags(false);
                    MainGame.openAllLevels();
                    MainGame.clearCounts();
                    MainGame.randomizeJournal();
                    startedGame = true;
                    MainGame.demoMode = 2;
                    unlockAll = true;
                    slotCount = itemIds.length;
                    Config.pendingInput = 0;
                    return;
                }
                break;
            // Phase 0 builds the help panel's tables once and moves to 1. Phase 2 releases image 98
            // and hands over to state 13, which drops the panel on the next update.
            case 5: {
                // Nothing in this class sets phase 0 again, and the end of this block moves to
                // phase 1. The tables below are therefore built once per panel.
                TimerPanel help = helpPanel;
                switch (TimerPanel.phase) {
                    case 0:
                        // Image 98 supplies the skill-row icons drawn in phase 4. It is released
                        // when phase 2 is reached.
                        Sprites.ensureImage(98);
                        help.howItWorksPages = new int[2];
                        help.howItWorksPages[0] = 9;
                        help.howItWorksPages[1] = 10;
                        help.topItems = new int[7];
                        help.topItems[0] = 282;
                        help.topItems[1] = 283;
                        help.topItems[2] = 284;
                        help.topItems[3] = 71;
                        help.topItems[4] = 285;
                        help.topItems[5] = 72;
                        help.topItems[6] = 286;
                        help.testItems = new int[4];
                        help.testItems[0] = 73;
                        help.testItems[1] = 74;
                        help.testItems[2] = 75;
                        help.testItems[3] = 76;
                        help.skillItems = new int[3];
                        help.skillItems[0] = 279;
                        help.skillItems[1] = 277;
                        help.skillItems[2] = 275;
                        // gameCount goes up by nine, matching the nine entries of gameItems below.
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameCount++;
                        help.gameItems = (new int[]{56, 57, 58, 59, 70, 69, 62, 63, 64});
                        TimerPanel.phase = 1;
                        return;
                    case 2:
                        Sprites.releaseImage(98);
                        setState(13);
                        break;
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        // Text phases advance the panel's slide animation; phase 34 also re-syncs
                        // its page below.
                        MainGame.updateSlide(tick);
                        return;
                    case 34:
                        // While updateSlide reports true, help.selectedId is pulled back to the current
                        // page's howItWorksPages entry.
                        if (MainGame.updateSlide(tick)) {
                            help.selectedId = help.howItWorksPages[help.page];
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 7: {
                // This panel has no teardown phase here. Back in its phase 1 goes straight to
                // state 15 from handleKey.
                CounterPanel list = listScreen;
                switch (CounterPanel.phase) {
                    case 0:
                        list.topItems = new int[2];
                        list.topItems[0] = 30;
                        list.topItems[1] = 32;
                        list.exerciseItems = new int[2];
                        list.exerciseItems[0] = 71;
                        list.exerciseItems[1] = 72;
                        list.testItems = new int[4];
                        list.testItems[0] = 73;
                        list.testItems[1] = 74;
                        list.testItems[2] = 75;
                        list.testItems[3] = 76;
                        // Nine increments again, matching the nine gameItems entries set next.
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameCount++;
                        list.gameItems = (new int[]{56, 57, 58, 59, 70, 69, 62, 63, 64});
                        CounterPanel.phase = 1;
                        return;
                    case 30:
                    case 32:
                    case 33:
                        // Phases 30, 32 and 33 show text panels, so they advance the slide.
                        MainGame.updateSlide(tick);
                        break;
                    default:
                        break;
                }
                return;
            }
            // States 12 and 13 last one update each and bracket the help panel. State 12 creates
            // it and loads the button set; state 13 releases them and restores focus 9.
            case 12:
                // Loads text group 9 for the help screens; state 13 unloads it. The new TimerPanel
                // receives this instance, which render reaches as help.host to draw its lists.
                Config.loadTexts(9);
                helpPanel = new TimerPanel(this);
                setState(5);
                // loadCharacterImages(true) here pairs with releaseCharacterImages(true, true) in
                // state 13.
                Sprites.loadCharacterImages(true);
                return;
            case 13:
                helpPanel = null;
                Sprites.releaseCharacterImages(true, true);
                Config.unloadTexts(9);
                setState(1);
                return;
            case 14:
                // This instance becomes the panel's host, which render uses to draw the panel's
                // lists with drawMenuList.
                listScreen = new CounterPanel(this);
                setState(7);
                return;
            case 15:
                Config.unloadTexts(9);
                listScreen = null;
                // Returns to the main menu through setState, which also clears pendingInput.
                setState(1);
                return;
            case 16:
                // drawCoachChoice uses this counter modulo 10: the side buttons show for 5 of every
                // 10 updates, and image 28 bobs between y 34 and 43.
                ++frameCounter;
                return;
            case 17:
                // The long tick is subtracted and the result cast back to int. Once countdown
                // reaches 0 or below, the splash ends.
                countdown = (int)(countdown - tick);
                if (countdown > 0) {
                    return;
                }

                // Image 105 and font (0, 2) are what render uses in state 17. They are released as
                // the main menu takes over by direct assignment.
                MainGame.setScreen(-1);
                screenState = 1;
                inMenu = true;
                Sprites.releaseImage(105);
                Config.unloadFont(0, 2);
                return;
            case 26:
                // State 26 has no key exit of its own. It ends when Sprites.pollSelection reports
                // true, which returns to the options screen.
                if (Sprites.pollSelection()) {
                    setState(6);
                    inMenu = true;
                }
                break;
            case 30:
                // Animates the locked-entry text panel that enterSubState opened.
                MainGame.updateSlide(tick);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current state without changing screenState. It does set inMenu in state 1. Through
     * drawMenuList and drawSlidingPanel it also updates listTop, the bob phase, panelVisible and
     * scrollOffset. Those animations therefore advance once per frame drawn, not once per update.
     */
    public final void render(Graphics graphics) {
        switch (screenState) {
            case -1: {
                // The shift applies after the subtraction, so image 0 is centred in a 176×204
                // area. Example: a 100×60 image lands at (38, 72).
                int x = 176 - Sprites.getImageWidth(0) >> 1;
                int y = 204 - Sprites.getImageHeight(0) >> 1;
                // Clears the whole screen to one colour before the image is drawn.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                GameScreen3.drawImage(Sprites.getImage(0), x, y, Graphics.TOP | Graphics.LEFT, graphics);
                return;
            }
            case 0:
                // Passing null makes drawMenuList list the entries of Config.languageCodes by
                // name.
                drawMenuList(graphics, null, languageCursor);
                // The title and the second soft-key value 4 appear only with save data. That is
                // the same condition under which back leaves state 0 in handleKey.
                if (MainGame.hasSaveData) {
                    drawTitle(graphics, 97);
                    GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                    return;
                } else {
                    GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) -1);
                    return;
                }
            case 1:
                // render sets inMenu here, so the flag follows whether the extra screen is
                // showing. The default font colour is set before Config draws.
                if (inSubScreen) {
                    inMenu = false;
                    Config.setFontDefaultColor(1, 0);
                    Config.drawExtraScreen(graphics);
                } else {
                    inMenu = true;
                    drawHeader(graphics);
                    drawMenuList(graphics, menuItems, menuCursor);
                    GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 3);
                }
                return;
            case 3:
                drawTitle(graphics, 77);
                drawMenuList(graphics, itemIds, gameCursor);
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                return;
            case 5: {
                drawTitle(graphics, 81);
                TimerPanel help = helpPanel;
                switch (TimerPanel.phase) {
                    case 1:
                        help.host.drawMenuList(graphics, help.topItems, help.topCursor);
                        break;
                    case 4: {
                        // Phase 4 draws its three skill rows directly rather than through
                        // drawMenuList, each with an icon from image 98.
                        int[] labels = help.skillItems;
                        int selected = help.skillCursor;
                        GameScreen3.selectFontDefaultColor(3);

                        for (byte row = 0; row < 3; row++) {
                            // The shift applies to the whole sum, so the rows centre on y 132 and
                            // are spaced 20 + rowHeight apart. Example: rowHeight 12 gives (36 +
                            // 40) >> 1 = 38, so the rows sit at 94, 126 and 158.
                            int rowY = (132 - (Config.rowHeight * 3 + 40 >> 1)) + row * (20 + Config.rowHeight);
                            if (row == selected) {
                                // The highlight bar starts one pixel below the row and the label
                                // 45 pixels in. Each call also steps the pointer bob.
                                help.host.drawSlidingPanel(graphics, 0, rowY + 1, 45, Config.getItemWidth(labels[row]));
                                GameScreen3.selectFont(3, -1, -2);
                                GameScreen3.drawText(graphics, labels[row], 45, rowY, Graphics.VCENTER | Graphics.LEFT);
                            } else {
                                GameScreen3.selectFont(3, 0, -2);
                                GameScreen3.drawText(graphics, labels[row], 45, rowY, Graphics.VCENTER | Graphics.LEFT);
                            }

                            // help.frameRects[row] gives the source rectangle in image 98 for the
                            // row's icon, which is drawn at x 18 on the row's centre line.
                            GameScreen3.drawRegion(graphics, Sprites.getImage(98), help.frameRects[row][0], help.frameRects[row][1], help.frameRects[row][2], help.frameRects[row][3], 0, 18, rowY, Graphics.VCENTER | Graphics.LEFT);
                        }
                        break;
                    }
                    case 5:
                        help.host.drawMenuList(graphics, help.gameItems, help.gameCursor);
                        break;
                    case 6:
                        help.host.drawMenuList(graphics, help.testItems, help.testCursor);
                        break;
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        // Every help text phase shows help.selectedId in panel style 1; the list
                        // screen in state 7 uses style 0.
                        MainGame.drawTextPanel(graphics, help.selectedId, (byte) 1);
                        break;
                    default:
                        break;
                }

                // Phases 1, 2, 4, 5 and 6 fall through to the (0, 4) arrows. Phase 34 uses
                // (-1, 4) only on its last page. Every other phase returns with (-1, 4).
                switch (TimerPanel.phase) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        break;
                    case 34:
                        if (help.page == 1) {
                            GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 4);
                            return;
                        }
                        break;
                    default:
                        GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 4);
                        return;
                }
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                return;
            }
            case 6:
                drawTitle(graphics, 79);
                drawMenuList(graphics, optionItems, optionCursor);
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                return;
            case 7: {
                drawTitle(graphics, 80);
                // Each CounterPanel phase shows either one list or a text panel. Phase 30 always
                // shows text 53, and phases 32 and 33 show the chosen selectedId.
                CounterPanel list = listScreen;
                switch (CounterPanel.phase) {
                    case 1:
                        list.host.drawMenuList(graphics, list.topItems, list.topCursor);
                        break;
                    case 2:
                        list.host.drawMenuList(graphics, list.exerciseItems, list.exerciseCursor);
                        break;
                    case 3:
                        list.host.drawMenuList(graphics, list.testItems, list.testCursor);
                        break;
                    case 4:
                        list.host.drawMenuList(graphics, list.gameItems, list.gameCursor);
                        break;
                    case 30:
                        MainGame.drawTextPanel(graphics, 53, (byte) 0);
                        break;
                    case 32:
                    case 33:
                        MainGame.drawTextPanel(graphics, list.selectedId, (byte) 0);
                        break;
                    default:
                        break;
                }

                // Text phases get soft keys (-1, 4) and list phases (0, 4).
                switch (CounterPanel.phase) {
                    case 30:
                    case 32:
                    case 33:
                        GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 4);
                        return;
                    default:
                        GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                        return;
                }
            }
            case 9:
                // The quit prompt shows the header image, the text chosen when back was pressed in
                // state 1, and soft keys (0, 1).
                drawHeader(graphics);
                GameScreen3.selectFont(0, 0, -2);
                GameScreen3.drawTextBox(graphics, quitPromptId, 5, 50, 104, 150, 0, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 1);
                return;
            case 10:
                drawTitle(graphics, 79);
                GameScreen3.selectFont(0, 0, -2);
                // Option 33 leads to text 68 and option 34 to text 67. handleKey wipes data only
                // in the first case.
                if (eraseChosen) {
                    GameScreen3.drawTextBox(graphics, 68, 5, 50, 104, 150, 0, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    GameScreen3.drawTextBox(graphics, 67, 5, 50, 104, 150, 0, Graphics.HCENTER | Graphics.VCENTER);
                }

                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                return;
            case 11:
                MainGame.drawMenu(graphics);
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                return;
            case 16:
                drawCoachChoice(graphics);
                return;
            case 17: {
                // The splash fills the screen, puts image 105 on the bottom-left corner and places
                // text 98 in a box 8 pixels narrower than the screen.
                graphics.setColor(16363265);
                graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                GameScreen3.drawImage(Sprites.getImage(105), -GameScreen3.offsetX, Config.screenHeight - GameScreen3.offsetY, Graphics.BOTTOM | Graphics.LEFT, graphics);
                GameScreen3.selectFont(0, 2, -2);
                // The text height is the number of lines text 98 wraps to at screenWidth - 8,
                // times the row height.
                int textHeight = Config.lineCount(98, Config.screenWidth - 8) * Config.rowHeight;
                // The - -25 adds 25, so the box sits 25 pixels below centre. Example: screenHeight
                // 208 and a 48-pixel text give (160 >> 1) + 25 = 105, less offsetY.
                GameScreen3.drawTextBox(graphics, 98, -GameScreen3.offsetX, (Config.screenHeight - textHeight >> 1) - -25 - GameScreen3.offsetY, Config.screenWidth - 8, textHeight, 0, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            case 25:
                drawTitle(graphics, 78);
                drawMenuList(graphics, progressItems, progressCursor);
                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) 4);
                // Nothing follows the switch, so this break acts like the returns in the other
                // cases.
                break;
            case 26:
                Sprites.drawMenu(graphics);
                return;
            case 30:
                // The title is the pendingId that enterSubState stored for the locked entry, and
                // text 95 fills the panel.
                drawTitle(graphics, pendingId);
                MainGame.drawTextPanel(graphics, 95, (byte) 0);
                GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 4);
                return;
            default:
                break;
        }
    }

    /**
     * Applies one key code to the current state. Only 4096 in the quit prompt (state 9) sets
     * handled, so that is the only path that returns true. In the list states, 4 and 131072 move a
     * cursor back with wraparound, 256 and 262144 move it forward, 32, 4096 and 16384 select, and
     * 8192 goes back.
     */
    public final boolean handleKey(int keysPressed) {
        boolean handled = false;

        switch (screenState) {
            case 0:
                switch (keysPressed) {
                    case 4:
                    case 131072:
                        // Wraps backwards: with five languages, a cursor at 0 goes to 4.
                        languageCursor = (languageCursor - 1 + menuLength) % menuLength;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384: {
                        // firstLaunch must be captured before savedLanguage is overwritten. A first
                        // launch returns to the loading state -1 after saving the flags. Later
                        // launches save the data and go to state 6.
                        boolean firstLaunch = MainGame.savedLanguage < 0;
                        // The choice is stored as savedLanguage and applied through
                        // Config.applyEntry before text group 0 is loaded.
                        MainGame.savedLanguage = (byte) languageCursor;
                        Config.applyEntry(languageCursor);
                        Config.loadTexts(0);
                        if (firstLaunch) {
                            // Only on a first launch is bit 4 of Config.stateFlags set and saved.
                            // Control then returns to state -1 with allowed keys set to null, as
                            // in the constructor.
                            Config.stateFlags |= 4;
                            Config.saveFlags();
                            screenState = -1;
                            Config.setAllowedKeys(null);
                            return handled;
                        }
                        // Later launches save the data, reload the slot image and go to the
                        // options screen by direct assignment.
                        MainGame.saveData(false, false);
                        Sprites.reloadSlotImage();
                        screenState = 6;
                        return handled;
                    }
                    case 256:
                    case 262144:
                        languageCursor = (languageCursor + 1) % menuLength;
                        return handled;
                    case 8192:
                        // Back works only with save data, matching render's (0, 4) soft keys in
                        // that case.
                        if (MainGame.hasSaveData) {
                            screenState = 6;
                        }
                        return handled;
                    default:
                        return handled;
                }
            case 1:
                if (inSubScreen) {
                    // While the extra screen is open, every key first clears pendingInput. Only
                    // back (8192) closes the screen; it resets Config and turns sound back on,
                    // which entries 515 to 517 turned off.
                    Config.pendingInput = 0;
                    if (keysPressed == 8192) {
                        Config.clearKeys();
                        Config.resetState();
                        inSubScreen = false;
                        MainGame.soundEnabled = true;
                    }
                    return handled;
                }

                switch (keysPressed) {
                    case 4:
                    case 131072:
                        // Wraps over however many entries the tab trimming in the constructor
                        // left.
                        menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384:
                        switch (menuItems[menuCursor]) {
                            case 21:
                                // Entry 21 leaves the menu for a game screen, so the menu images
                                // and fonts are released first. Screen 51 is used when no screen
                                // was set yet (-1) or after a demo start.
                                releaseMenuImages();
                                if (MainGame.currentScreen == -1 || startedGame) {
                                    MainGame.currentScreen = 51;
                                }

                                MainGame.setScreen(MainGame.currentScreen);
                                return handled;
                            case 22:
                                // The game list always opens on its first row.
                                gameCursor = 0;
                                setState(3);
                                return handled;
                            case 23:
                                setState(25);
                                return handled;
                            case 24:
                                setState(6);
                                return handled;
                            case 25:
                                setState(14);
                                return handled;
                            case 26:
                                setState(12);
                                return handled;
                            case 515:
                                MainGame.soundEnabled = false;
                                // Sound is turned off and Config prepares and commits a save
                                // before the extra screen opens. Entries 515, 516 and 517 differ
                                // only in the item index (0, 1 or 2) they select.
                                Config.prepareSave();
                                inSubScreen = true;
                                Config.commitSave();
                                Config.selectItem(0);
                                return handled;
                            case 516:
                                MainGame.soundEnabled = false;
                                Config.prepareSave();
                                inSubScreen = true;
                                Config.commitSave();
                                Config.selectItem(1);
                                return handled;
                            case 517:
                                MainGame.soundEnabled = false;
                                Config.prepareSave();
                                inSubScreen = true;
                                Config.commitSave();
                                Config.selectItem(2);
                                return handled;
                            default:
                                return handled;
                        }
                    case 256:
                    case 262144:
                        menuCursor = (menuCursor + 1) % menuItems.length;
                        return handled;
                    case 8192:
                        // Both times are divided by 86400000 ms into whole UTC days since the
                        // epoch. The comparison is therefore by calendar day, not elapsed time.
                        // Example: 23:59 then 00:01 the next day gives a difference of 1. A
                        // lastTestTime of -1 is treated as never played. Either case picks prompt 15;
                        // otherwise prompt 16 is used, and state 9 then draws it.
                        if (MainGame.lastTestTime == -1L || (int) (System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L) >= 1) {
                            quitPromptId = 15;
                        } else {
                            quitPromptId = 16;
                        }

                        setState(9);
                        return handled;
                    default:
                        return handled;
                }
            case 3:
                switch (keysPressed) {
                    case 4:
                    case 131072:
                        // Wraps over slotCount rather than itemIds.length, so slots outside the
                        // listed range cannot be reached.
                        gameCursor = (gameCursor - 1 + slotCount) % slotCount;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384:
                        // The label is chosen from itemIds[gameCursor], but the lock test uses
                        // slotFilled at the same index. Labels that tryPlace moved keep their lock
                        // state with the position. A locked entry opens state 30 through
                        // enterSubState instead of a game screen.
                        switch (itemIds[gameCursor]) {
                            // Entry 56 has no lock check and always opens screen 18.
                            case 56:
                                releaseMenuImages();
                                MainGame.setScreen(18);
                                return handled;
                            case 57: {
                                // An entry is locked when the slot at the cursor is empty and no
                                // demo has set unlockAll. The first argument to enterSubState, 1,
                                // matches the slotLevel that initTables gives this entry.
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(1, 56, 84);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(21);
                                return handled;
                            }
                            case 58: {
                                // Same check; the 2 here matches this entry's initial slotLevel.
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(2, 57, 85);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(30);
                                return handled;
                            }
                            case 59: {
                                // Entries 59 to 64 all pass 6, matching their initial slotLevel;
                                // only the game text and the title differ.
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 56, 86);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(27);
                                return handled;
                            }
                            case 60: {
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 57, 87);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(33);
                                return handled;
                            }
                            case 61: {
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 58, 88);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(36);
                                return handled;
                            }
                            case 62: {
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 59, 89);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(39);
                                return handled;
                            }
                            case 63: {
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 60, 90);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(42);
                                return handled;
                            }
                            case 64: {
                                byte slot = (byte) gameCursor;
                                if (slotFilled[slot] == -1 && !unlockAll) {
                                    enterSubState(6, 62, 91);
                                    return handled;
                                }
                                releaseMenuImages();
                                MainGame.setScreen(45);
                                return handled;
                            }
                            default:
                                return handled;
                        }
                    case 256:
                    case 262144:
                        gameCursor = (gameCursor + 1) % slotCount;
                        return handled;
                    case 8192:
                        // Goes back to the main menu through setState, which clears pendingInput.
                        setState(1);
                        return handled;
                    default:
                        return handled;
                }
            case 5: {
                TimerPanel help = helpPanel;
                switch (TimerPanel.phase) {
                    case 1:
                        // Separate ifs instead of a switch. Each code matches at most one of them,
                        // so one key causes at most one action.
                        if (keysPressed == 131072 || keysPressed == 4) {
                            help.topCursor = (help.topCursor - 1 + help.topItems.length) % help.topItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            help.topCursor = (help.topCursor + 1) % help.topItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            // 71 and 72 open the test and game sub-lists (phases 6 and 5), and 285
                            // opens the skill rows (phase 4). The other entries reset the text
                            // panel and open a text phase.
                            switch (help.topItems[help.topCursor]) {
                                case 71:
                                    TimerPanel.phase = 6;
                                    break;
                                case 72:
                                    TimerPanel.phase = 5;
                                    break;
                                case 282:
                                    MainGame.resetPanel();
                                    // Phase 34 shows the page chosen by help.page, which stays in
                                    // sync with help.selectedId.
                                    help.selectedId = help.howItWorksPages[help.page];
                                    TimerPanel.phase = 34;
                                    break;
                                case 283:
                                    MainGame.resetPanel();
                                    // Entries 283 and 286 both use phase 35, which shows
                                    // selectedId and goes back to phase 1.
                                    help.selectedId = 281;
                                    TimerPanel.phase = 35;
                                    break;
                                case 284:
                                    // Text group 10 is loaded only for this page. It is unloaded
                                    // when phase 30 is left with back.
                                    Config.loadTexts(10);
                                    help.selectedId = 301;
                                    MainGame.resetPanel();
                                    TimerPanel.phase = 30;
                                    break;
                                case 285:
                                    TimerPanel.phase = 4;
                                    break;
                                case 286:
                                    MainGame.resetPanel();
                                    help.selectedId = 287;
                                    TimerPanel.phase = 35;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keysPressed == 8192) {
                            // Back sets phase 2. The next update then releases image 98 and moves
                            // to state 13.
                            TimerPanel.phase = 2;
                        }
                        return handled;
                    case 4:
                        if (keysPressed == 8192) {
                            TimerPanel.phase = 1;
                        }
                        if (keysPressed == 131072 || keysPressed == 4) {
                            help.skillCursor = (help.skillCursor - 1 + help.skillItems.length) % help.skillItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            help.skillCursor = (help.skillCursor + 1) % help.skillItems.length;
                        }
                        // Non-select keys stop here. The three skill entries each open their own
                        // page in phase 33 without loading a text group.
                        if (keysPressed != 32 && keysPressed != 4096 && keysPressed != 16384) {
                            return handled;
                        }
                        switch (help.skillItems[help.skillCursor]) {
                            case 275:
                                help.selectedId = 276;
                                MainGame.resetPanel();
                                TimerPanel.phase = 33;
                                return handled;
                            case 277:
                                help.selectedId = 278;
                                MainGame.resetPanel();
                                TimerPanel.phase = 33;
                                return handled;
                            case 279:
                                help.selectedId = 280;
                                MainGame.resetPanel();
                                TimerPanel.phase = 33;
                                return handled;
                            default:
                                return handled;
                        }
                    case 5:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            help.gameCursor = (help.gameCursor - 1 + help.gameItems.length) % help.gameItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            help.gameCursor = (help.gameCursor + 1) % help.gameItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            // Each of the nine game entries loads its own text group (11 to 19)
                            // and page id. Phase 31 shows the page and unloads the group on back.
                            switch (help.gameItems[help.gameCursor]) {
                                case 56:
                                    Config.loadTexts(11);
                                    help.selectedId = 303;
                                    break;
                                case 57:
                                    Config.loadTexts(12);
                                    help.selectedId = 309;
                                    break;
                                case 58:
                                    Config.loadTexts(13);
                                    help.selectedId = 312;
                                    break;
                                case 59:
                                    Config.loadTexts(14);
                                    help.selectedId = 316;
                                    break;
                                case 62:
                                    Config.loadTexts(17);
                                    help.selectedId = 328;
                                    break;
                                case 63:
                                    Config.loadTexts(18);
                                    help.selectedId = 331;
                                    break;
                                case 64:
                                    Config.loadTexts(19);
                                    help.selectedId = 333;
                                    break;
                                case 69:
                                    Config.loadTexts(15);
                                    help.selectedId = 318;
                                    break;
                                case 70:
                                    Config.loadTexts(16);
                                    help.selectedId = 323;
                                    break;
                                default:
                                    break;
                            }
                            MainGame.resetPanel();
                            TimerPanel.phase = 31;
                        }
                        if (keysPressed == 8192) {
                            TimerPanel.phase = 1;
                        }
                        return handled;
                    case 6:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            help.testCursor = (help.testCursor - 1 + help.testItems.length) % help.testItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            help.testCursor = (help.testCursor + 1) % help.testItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            // The test entries load groups 5 to 8, but not in list order: 73 loads
                            // 6 and 74 loads 5.
                            switch (help.testItems[help.testCursor]) {
                                case 73:
                                    help.selectedId = 193;
                                    Config.loadTexts(6);
                                    break;
                                case 74:
                                    help.selectedId = 190;
                                    Config.loadTexts(5);
                                    break;
                                case 75:
                                    help.selectedId = 200;
                                    Config.loadTexts(7);
                                    break;
                                case 76:
                                    help.selectedId = 271;
                                    Config.loadTexts(8);
                                    break;
                                default:
                                    break;
                            }
                            MainGame.resetPanel();
                            TimerPanel.phase = 32;
                        }
                        if (keysPressed == 8192) {
                            TimerPanel.phase = 1;
                        }
                        return handled;
                    case 30:
                        // Arrow codes scroll the text panel here instead of moving a cursor.
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // Unloads the group 10 that entry 284 loaded, then returns to the top
                            // list.
                            Config.unloadTexts(10);
                            TimerPanel.phase = 1;
                        }
                        return handled;
                    case 31:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // This selectedId-to-focus table must stay the inverse of the selection
                            // table in phase 5. For example, entry 56 sets screen 11 and selectedId
                            // 303, and 303 restores focus 11. Backing out otherwise restores the
                            // wrong focus.
                            switch (help.selectedId) {
                                case 303:
                                    Config.unloadTexts(11);
                                    break;
                                case 309:
                                    Config.unloadTexts(12);
                                    break;
                                case 312:
                                    Config.unloadTexts(13);
                                    break;
                                case 316:
                                    Config.unloadTexts(14);
                                    break;
                                case 318:
                                    Config.unloadTexts(15);
                                    break;
                                case 323:
                                    Config.unloadTexts(16);
                                    break;
                                case 328:
                                    Config.unloadTexts(17);
                                    break;
                                case 331:
                                    Config.unloadTexts(18);
                                    break;
                                case 333:
                                    Config.unloadTexts(19);
                                    break;
                                default:
                                    break;
                            }
                            // Back from a game page returns to the game sub-list (phase 5), not to
                            // the top list.
                            TimerPanel.phase = 5;
                        }
                        return handled;
                    case 32:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // Inverse of the phase-6 selection table, where 73, 74, 75 and 76
                            // set selectedId 193, 190, 200 and 271.
                            switch (help.selectedId) {
                                case 190:
                                    Config.unloadTexts(5);
                                    break;
                                case 193:
                                    Config.unloadTexts(6);
                                    break;
                                case 200:
                                    Config.unloadTexts(7);
                                    break;
                                case 271:
                                    Config.unloadTexts(8);
                                    break;
                                default:
                                    break;
                            }
                            TimerPanel.phase = 6;
                        }
                        return handled;
                    case 33:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // Skill pages load no text group, so back only returns to phase 4.
                            TimerPanel.phase = 4;
                        }
                        return handled;
                    case 34:
                        switch (keysPressed) {
                            case 4:
                            case 256:
                            case 131072:
                            case 262144:
                                MainGame.scrollText(keysPressed);
                                return handled;
                            case 32:
                            case 4096:
                            case 16384:
                                // The page index only advances up to 1, the last index of the
                                // two-entry howItWorksPages table.
                                if (help.page != 1) {
                                    help.page++;
                                    help.selectedId = help.howItWorksPages[help.page];
                                    MainGame.resetPanel();
                                }
                                return handled;
                            // Back steps one page toward 0. At page 0 it leaves to phase 1, so
                            // leaving by the keys handled here always resets page to 0 and
                            // re-entry starts on the first page.
                            case 8192:
                                if (help.page > 0) {
                                    help.page--;
                                    help.selectedId = help.howItWorksPages[help.page];
                                    MainGame.resetPanel();
                                    return handled;
                                }
                                help.page = 0;
                                TimerPanel.phase = 1;
                                return handled;
                            default:
                                return handled;
                        }
                    case 35:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // Phase 35 serves entries 283 and 286, and back returns to the top
                            // list.
                            TimerPanel.phase = 1;
                        }
                        return handled;
                    default:
                        return handled;
                }
            }
            case 6:
                switch (keysPressed) {
                    case 4:
                    case 131072:
                        optionCursor = (optionCursor - 1 + optionItems.length) % optionItems.length;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384:
                        switch (optionItems[optionCursor]) {
                            case 3:
                                // The language list opens on the saved language, or on the first
                                // one if none has been saved yet.
                                if (MainGame.savedLanguage >= 0) {
                                    languageCursor = MainGame.savedLanguage;
                                } else {
                                    languageCursor = 0;
                                }
                                setState(0);
                                return handled;
                            case 7:
                                setState(11);
                                return handled;
                            case 28:
                                // inMenu is cleared for the coach choice and set again when state
                                // 16 exits.
                                inMenu = false;
                                // Seeds the choice from the current page. drawCoachChoice highlights
                                // the left panel only when coachChoice is 0.
                                coachChoice = GameScreen3.characterVariant;
                                setState(16);
                                // Loads the images drawCoachChoice draws (26, 27 and 28 among them).
                                // Leaving state 16 calls releaseCoachImages.
                                loadCoachImages();
                                return handled;
                            case 29:
                                // Sprites.initLayout prepares what state 26 draws through
                                // Sprites.drawMenu and polls in update.
                                inMenu = false;
                                setState(26);
                                Sprites.initLayout();
                                return handled;
                            case 33:
                                // Both erase options lead to the confirmation in state 10;
                                // eraseChosen records which one was picked.
                                eraseChosen = true;
                                setState(10);
                                return handled;
                            case 34:
                                eraseChosen = false;
                                setState(10);
                                return handled;
                            default:
                                return handled;
                        }
                    case 256:
                    case 262144:
                        optionCursor = (optionCursor + 1) % optionItems.length;
                        return handled;
                    case 8192:
                        setState(1);
                        return handled;
                    default:
                        return handled;
                }
            case 7: {
                CounterPanel list = listScreen;
                switch (CounterPanel.phase) {
                    case 1:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            list.topCursor = (list.topCursor - 1 + list.topItems.length) % list.topItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            list.topCursor = (list.topCursor + 1) % list.topItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            switch (list.topItems[list.topCursor]) {
                                // Entry 30 opens the exercise sub-list (phase 2), and 32 opens the
                                // fixed text 53 in phase 30.
                                case 30:
                                    CounterPanel.phase = 2;
                                    break;
                                case 32:
                                    MainGame.resetPanel();
                                    CounterPanel.phase = 30;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keysPressed == 8192) {
                            // Back leaves the list screen entirely: state 15 drops the panel and
                            // returns to the main menu.
                            setState(15);
                        }
                        return handled;
                    case 2:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            list.exerciseCursor = (list.exerciseCursor - 1 + list.exerciseItems.length) % list.exerciseItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            list.exerciseCursor = (list.exerciseCursor + 1) % list.exerciseItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            switch (list.exerciseItems[list.exerciseCursor]) {
                                // 71 leads to the test list (phase 3) and 72 to the game list
                                // (phase 4); back returns to the top list.
                                case 71:
                                    CounterPanel.phase = 3;
                                    break;
                                case 72:
                                    CounterPanel.phase = 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keysPressed == 8192) {
                            CounterPanel.phase = 1;
                        }
                        return handled;
                    case 3:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            list.testCursor = (list.testCursor - 1 + list.testItems.length) % list.testItems.length;
                        }
                        if (keysPressed == 256 || keysPressed == 262144) {
                            list.testCursor = (list.testCursor + 1) % list.testItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            // The list screen's test pages use selectedIds 191, 186, 195 and 201,
                            // which differ from the help screen's. Phase 32 below therefore has
                            // its own unload table.
                            switch (list.testItems[list.testCursor]) {
                                case 73:
                                    list.selectedId = 191;
                                    Config.loadTexts(6);
                                    break;
                                case 74:
                                    list.selectedId = 186;
                                    Config.loadTexts(5);
                                    break;
                                case 75:
                                    list.selectedId = 195;
                                    Config.loadTexts(7);
                                    break;
                                case 76:
                                    list.selectedId = 201;
                                    Config.loadTexts(8);
                                    break;
                                default:
                                    break;
                            }
                            MainGame.resetPanel();
                            CounterPanel.phase = 32;
                        }
                        if (keysPressed == 8192) {
                            CounterPanel.phase = 2;
                        }
                        return handled;
                    case 4:
                        if (keysPressed == 131072 || keysPressed == 4) {
                            list.gameCursor = (list.gameCursor - 1 + list.gameItems.length) % list.gameItems.length;
                        }
                        if (keysPressed == 262144 || keysPressed == 256) {
                            list.gameCursor = (list.gameCursor + 1) % list.gameItems.length;
                        }
                        if (keysPressed == 32 || keysPressed == 4096 || keysPressed == 16384) {
                            // Page ids here (302 to 332) differ from the help screen's 303 to 333.
                            // The unload table in phase 33 is keyed by these values.
                            switch (list.gameItems[list.gameCursor]) {
                                case 56:
                                    list.selectedId = 302;
                                    Config.loadTexts(11);
                                    break;
                                case 57:
                                    list.selectedId = 305;
                                    Config.loadTexts(12);
                                    break;
                                case 58:
                                    list.selectedId = 311;
                                    Config.loadTexts(13);
                                    break;
                                case 59:
                                    list.selectedId = 314;
                                    Config.loadTexts(14);
                                    break;
                                case 62:
                                    list.selectedId = 327;
                                    Config.loadTexts(17);
                                    break;
                                case 63:
                                    list.selectedId = 330;
                                    Config.loadTexts(18);
                                    break;
                                case 64:
                                    list.selectedId = 332;
                                    Config.loadTexts(19);
                                    break;
                                case 69:
                                    list.selectedId = 317;
                                    Config.loadTexts(15);
                                    break;
                                case 70:
                                    list.selectedId = 322;
                                    Config.loadTexts(16);
                                    break;
                                default:
                                    break;
                            }
                            MainGame.resetPanel();
                            CounterPanel.phase = 33;
                        }
                        if (keysPressed == 8192) {
                            CounterPanel.phase = 2;
                        }
                        return handled;
                    case 30:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            CounterPanel.phase = 1;
                        }
                        return handled;
                    case 32:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // This is the inverse of phase 3's table: 186 unloads 5, 191 unloads
                            // 6, 195 unloads 7 and 201 unloads 8. Back then returns to the test
                            // list.
                            switch (list.selectedId) {
                                case 186:
                                    Config.unloadTexts(5);
                                    break;
                                case 191:
                                    Config.unloadTexts(6);
                                    break;
                                case 195:
                                    Config.unloadTexts(7);
                                    break;
                                case 201:
                                    Config.unloadTexts(8);
                                    break;
                                default:
                                    break;
                            }
                            CounterPanel.phase = 3;
                        }
                        return handled;
                    case 33:
                        if (keysPressed == 131072 || keysPressed == 262144 || keysPressed == 256 || keysPressed == 4) {
                            MainGame.scrollText(keysPressed);
                        }
                        if (keysPressed == 8192) {
                            // This is the inverse of phase 4's table. An id with no case unloads
                            // nothing but still returns to phase 4.
                            switch (list.selectedId) {
                                case 302:
                                    Config.unloadTexts(11);
                                    break;
                                case 305:
                                    Config.unloadTexts(12);
                                    break;
                                case 311:
                                    Config.unloadTexts(13);
                                    break;
                                case 314:
                                    Config.unloadTexts(14);
                                    break;
                                case 317:
                                    Config.unloadTexts(15);
                                    break;
                                case 322:
                                    Config.unloadTexts(16);
                                    break;
                                case 327:
                                    Config.unloadTexts(17);
                                    break;
                                case 330:
                                    Config.unloadTexts(18);
                                    break;
                                case 332:
                                    Config.unloadTexts(19);
                                    break;
                                default:
                                    break;
                            }
                            CounterPanel.phase = 4;
                        }
                        return handled;
                    default:
                        return handled;
                }
            }
            case 9:
                // Only 4096 confirms here, not 32 or 16384. Back (8192) breaks out to the shared
                // setState(1) at the end, and every other key is ignored.
                if (keysPressed == 4096) {
                    handled = true;
                }
                if (keysPressed == 8192) {
                    break;
                }
                return handled;
            // Confirming with eraseChosen (entered through item 33) wipes progress and records before
            // switching to screen 0. Back returns to state 6 without changes, and other keys are
            // ignored.
            case 10:
                switch (keysPressed) {
                    case 4096:
                        if (eraseChosen) {
                            MainGame.clearAllData();
                            CalendarPuzzleScreen.fillDays();
                        }
                        // MainGame.setScreen(0) runs whether or not data was wiped, and the code
                        // still goes on to setState(6).
                        MainGame.setScreen(0);
                        break;
                    case 8192:
                        break;
                    default:
                        return handled;
                }
                setState(6);
                return handled;
            case 11:
                // Returns to the options screen either when MainGame.handleToggleKey reports true
                // or when back is pressed.
                if (MainGame.handleToggleKey(keysPressed)) {
                    setState(6);
                }
                if (keysPressed == 8192) {
                    setState(6);
                }
                return handled;
            // Keys 16 and 32768 set coachChoice to 0, and keys 64 and 65536 set it to 12. Only a
            // select commits the page and saves. Back leaves GameScreen3's page unchanged. Both
            // exits release the menu images and return to state 6.
            case 16:
                switch (keysPressed) {
                    case 16:
                    case 32768:
                        coachChoice = 0;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384:
                        // The variant is applied and saved before the shared exit. Back reaches
                        // the same exit without these two calls.
                        GameScreen3.setCharacterVariant(coachChoice);
                        MainGame.saveData(false, false);
                        break;
                    case 64:
                    case 65536:
                        coachChoice = 12;
                        return handled;
                    case 8192:
                        break;
                    default:
                        return handled;
                }
                setState(6);
                // Frees what loadCoachImages loaded when state 16 was entered.
                releaseCoachImages();
                inMenu = true;
                return handled;
            case 25:
                switch (keysPressed) {
                    case 4:
                    case 131072:
                        progressCursor = (progressCursor - 1 + progressItems.length) % progressItems.length;
                        return handled;
                    case 32:
                    case 4096:
                    case 16384:
                        switch (progressItems[progressCursor]) {
                            case 65:
                                // The progress entries hand over to MainGame screens 24 and 55
                                // without changing screenState.
                                MainGame.setScreen(24);
                                return handled;
                            case 66:
                                MainGame.setScreen(55);
                                return handled;
                            default:
                                return handled;
                        }
                    case 256:
                    case 262144:
                        progressCursor = (progressCursor + 1) % progressItems.length;
                        return handled;
                    case 8192:
                        setState(1);
                        return handled;
                    default:
                        return handled;
                }
            case 26:
                // Every key goes to Sprites; update decides when this state ends.
                Sprites.handleKey(keysPressed);
                return handled;
            case 30:
                // Every key, not only the arrows, goes to scrollText. Back also returns to the
                // game list.
                MainGame.scrollText(keysPressed);
                if (keysPressed == 8192) {
                    setState(3);
                }
                return handled;
            default:
                return handled;
        }

        // Only the back key from state 9 reaches this point.
        setState(1);
        return handled;
    }

    /**
     * Draws the top-left 21×21 part of image 1 at (5, 5) and label labelId at (29, 7), both
     * shifted by the screen offset.
     */
    public static void drawTitle(Graphics graphics, int labelId) {
        GameScreen3.drawRegion(graphics, Sprites.getImage(1), 0, 0, 21, 21, 0, 5 - GameScreen3.offsetX, 5 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
        GameScreen3.drawLabel(graphics, labelId, 29 - GameScreen3.offsetX, 7 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns false during loading (-1) and state 17. In state 0 it follows MainGame.hasSaveData; in
     * every other state it returns true.
     */
    public static boolean isPlaying() {
        switch (screenState) {
            case -1:
            case 17:
                return false;
            case 0:
                return MainGame.hasSaveData;
        }

        return true;
    }

    /**
     * Rebuilds the game list in its first order. Slot 0 (entry 56) holds level 0 and every other
     * slot is empty, so only entry 56 starts unlocked. Entries 57 to 61 take slots 1 to 5 and 62
     * to 64 take slots 6 to 8. slotCount is raised by five rather than set, so the result depends
     * on its value before the call.
     */
    public static void initTables() {
        itemIds = (new int[]{56, 57, 58, 59, 60, 61, 62, 63, 64});
        slotOfGame57 = -1;
        slotOfGame58 = -1;
        slotOfGame59 = -1;
        slotOfGame60 = -1;
        slotOfGame61 = -1;
        slotOfGame62 = -1;
        slotOfGame63 = -1;
        slotOfGame64 = -1;
        slotLevel = new byte[itemIds.length];
        slotFilled = new byte[itemIds.length];
        slotLevel[0] = 0;
        slotFilled[0] = 0;

        for (int i = 1; i < slotFilled.length; ++i) {
            slotFilled[i] = -1;
        }

        slotOfGame57 = 1;
        // Each slotOfGame index is assigned before it is used to index slotLevel. Entry 57 needs
        // level 1, 58 needs level 2, and the rest need level 6.
        slotLevel[slotOfGame57] = 1;
        ++slotCount;
        slotOfGame58 = 2;
        slotLevel[slotOfGame58] = 2;
        ++slotCount;
        slotOfGame59 = 3;
        slotLevel[slotOfGame59] = 6;
        ++slotCount;
        slotOfGame60 = 4;
        slotLevel[slotOfGame60] = 6;
        ++slotCount;
        slotOfGame61 = 5;
        slotLevel[slotOfGame61] = 6;
        ++slotCount;
        // There is no slotCount increment for 62 to 64. They enter the listed range only when
        // tryPlace fills them.
        slotOfGame62 = 6;
        slotLevel[slotOfGame62] = 6;
        slotOfGame63 = 7;
        slotLevel[slotOfGame63] = 6;
        slotOfGame64 = 8;
        slotLevel[slotOfGame64] = 6;
        needsReset = false;
    }

    /**
     * Draws a vertical list of text ids, or of language names when items is null, and highlights
     * the cursor row with drawSlidingPanel. At most six rows are shown; longer lists scroll and
     * get arrow images above and below.
     */
    private void drawMenuList(Graphics graphics, int[] items, int cursor) {
        int count = items != null ? items.length : Config.languageCodes.length;
        // The game list shows only the first slotCount entries, however long itemIds is.
        if (screenState == 3) {
            count = slotCount;
        }

        // Each visible row beyond the first moves the top up 10 pixels from 99. Example: six or
        // more rows give 102 - 50 - 3 = 49; two rows give 89.
        listTop = 102 - (Math.min(count, 6) - 1) * 10 - 3;

        for (int i = 0; i < Math.min(count, 6); ++i) {
            // With more than six entries the highlight stays on visible row 3, and its width comes
            // from the entry at the cursor. Otherwise the highlight sits on the cursor's own row.
            if (i == (count > 6 ? 3 : cursor)) {
                GameScreen3.selectFont(3, -1, -2);
                if (count > 6) {
                    if (items != null) {
                        // In state 3 the panel and the text start 20 pixels further right (35
                        // instead of 15), leaving room for the lock icon at x 22.
                        drawSlidingPanel(graphics, 0, listTop + 3 * (7 + Config.rowHeight) + 1, 15 + (screenState == 3 ? 20 : 0), Config.getItemWidth(items[cursor]));
                    } else {
                        drawSlidingPanel(graphics, 0, listTop + 3 * (7 + Config.rowHeight) + 1, 15 + (screenState == 3 ? 20 : 0), Config.getLanguageNameWidth(Config.languageCodes[i]));
                    }
                } else if (items != null) {
                    drawSlidingPanel(graphics, 0, listTop + i * (7 + Config.rowHeight) + 1, 15 + (screenState == 3 ? 20 : 0), Config.getItemWidth(items[i]));
                } else {
                    drawSlidingPanel(graphics, 0, listTop + i * (7 + Config.rowHeight) + 1, 15 + (screenState == 3 ? 20 : 0), Config.getLanguageNameWidth(Config.languageCodes[i]));
                }
            } else {
                GameScreen3.selectFont(3, 0, -2);
            }

            // With more than six entries the list scrolls so the cursor stays on the fourth row.
            int row = count > 6 ? (i + cursor - 3 + count) % count : i;
            // In the main menu, entry 515 is skipped while bobPhase is above 8, so it blinks in
            // time with the pointer; other entries and lists always draw. Example of the row
            // mapping: nine entries with the cursor at 0 show rows 6, 7, 8, 0, 1, 2.
            if (items != menuItems || items[row] != 515 || bobPhase <= 8) {
                if (i < slotCount || screenState != 3) {
                    if (items != null) {
                        GameScreen3.drawText(graphics, items[row], 15 + (screenState == 3 ? 20 : 0), listTop + i * (7 + Config.rowHeight), Graphics.VCENTER | Graphics.LEFT);
                    } else {
                        GameScreen3.drawString(graphics, Config.getLanguageName(Config.languageCodes[i]), 15, listTop + i * (7 + Config.rowHeight), Graphics.VCENTER | Graphics.LEFT);
                    }

                    // In the game list an empty slot gets the lock icon from image 96, with the
                    // highlighted frame on the cursor row.
                    if (screenState == 3 && slotFilled[(byte) row] == -1) {
                        int y = listTop + i * (7 + Config.rowHeight);
                        boolean highlight = i == (count > 6 ? 3 : cursor);
                        if (screenState == 3) {
                            byte frame = (byte) (highlight ? 1 : 0);
                            GameScreen3.drawRegion(graphics, Sprites.getImage(96), slotRects[frame][0], slotRects[frame][1], slotRects[frame][2], slotRects[frame][3], 0, 22, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        }

        if (count > 6) {
            // Arrows come from image 7 and are centred on x 64. The top 14×10 half goes 13 pixels
            // above the first row, and the bottom half 13 pixels past the sixth row.
            GameScreen3.drawRegion(graphics, Sprites.getImage(7), 0, 0, 14, 10, 0, 64, listTop - 13, Graphics.HCENTER | Graphics.VCENTER);
            GameScreen3.drawRegion(graphics, Sprites.getImage(7), 0, 10, 14, 10, 0, 64, listTop + 5 * (7 + Config.rowHeight) + 13, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Stashes the arguments in MainGame and keeps titleId as the title that state 30 draws. Back from
     * state 30 returns to the game list.
     */
    private void enterSubState(int level, int gameId, int titleId) {
        // requiredLevel is one more than the level passed: 1 becomes 2 and 6 becomes 7.
        MainGame.requiredLevel = level + 1;
        MainGame.requiredGameTextId = gameId;
        pendingId = titleId;
        MainGame.resetPanel();
        setState(30);
    }

    /**
     * Tries to store level in slot. It succeeds only when level equals slotLevel[slot] - 1 and the
     * slot is empty. It returns true when nothing was placed and false after a successful fill,
     * which is saved at once.
     */
    public static boolean tryPlace(int level, byte slot) {
        // Example: slot 2 (entry 58, slotLevel 2) accepts only level 1. A second call for the same
        // slot returns true, because the slot is no longer -1.
        if (level == slotLevel[slot] - 1 && slotFilled[slot] == -1) {
            byte target = (byte) level;
            byte slotIndex = slot;
            if (slot >= slotFilled.length || slotFilled[slotIndex] != -1) {
                return false;
            }

            // Filling the slot at slotOfGame62 adds it to the listed range. initTables leaves
            // slotCount at 6, which lists indices 0 to 5.
            if (slotIndex == slotOfGame62) {
                ++slotCount;
            }

            // The last three slots fill in order, so listed entries stay contiguous. If slotOfGame63
            // is filled while slotOfGame62 is still empty, the two indices swap and the fill lands on
            // the earlier position. Example from the initial tables: filling index 7 with index 6
            // empty leaves slotOfGame62 = 7 and slotOfGame63 = 6. itemIds[6] becomes 63 and itemIds[7]
            // becomes 62, and the level is written to index 6. slotCount then grows by one, so
            // index 6 becomes visible.
            byte swap;
            if (slotIndex == slotOfGame63) {
                if (slotFilled[slotOfGame62] == -1) {
                    swap = slotOfGame62;
                    slotOfGame62 = slotOfGame63;
                    slotOfGame63 = swap;
                    itemIds[slotOfGame62] = 62;
                    itemIds[slotOfGame63] = 63;
                    slotLevel[slotOfGame62] = 6;
                    slotLevel[slotOfGame63] = 6;
                    slotIndex = slotOfGame63;
                }

                ++slotCount;
            }

            // This uses slotIndex after the swap above. A fill already redirected to the old
            // slotOfGame62 index cannot match slotOfGame64 here. Only the matching branch adds one to
            // slotCount.
            if (slotIndex == slotOfGame64) {
                // Mirrors the 63 case one step later. If 63's slot is still empty, 63 and 64 swap
                // positions and the fill moves to the earlier index.
                if (slotFilled[slotOfGame63] == -1) {
                    swap = slotOfGame63;
                    slotOfGame63 = slotOfGame64;
                    slotOfGame64 = swap;
                    itemIds[slotOfGame63] = 63;
                    itemIds[slotOfGame64] = 64;
                    slotLevel[slotOfGame63] = 6;
                    slotLevel[slotOfGame64] = 6;
                    slotIndex = slotOfGame64;
                }

                ++slotCount;
            }

            // The level itself is stored rather than a flag, and saveData(false, false) writes it
            // out right away.
            slotFilled[slotIndex] = target;
            MainGame.saveData(false, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The loading step keyed by loadStep runs only while menuUnloaded is true. Step 90 loads the
     * button set and clears menuUnloaded. This blocks further steps until releaseMenuImages sets the
     * flag again. Values other than the multiples of ten listed here do nothing.
     */
    public static void runAction(int action) {
        if (menuUnloaded) {
            switch (action) {
                case 0:
                    // Each case is one frame's share of the load. Steps 10 to 30 load the images
                    // that releaseMenuImages frees, and steps 50 and 70 load the fonts it unloads.
                    Sprites.reloadSlotImage();
                    break;
                case 10:
                    Sprites.ensureImage(96);
                    Sprites.ensureImage(3);
                    break;
                case 20:
                    Sprites.ensureImage(7);
                    break;
                case 30:
                    Sprites.ensureImage(4);
                    break;
                case 40:
                    break;
                case 50:
                    Config.loadFont(3, 0);
                    break;
                case 60:
                    Config.cacheFont(3);
                    break;
                case 70:
                    Config.loadFont(0, 0);
                    break;
                case 80:
                    Config.uncacheFont(0);
                    break;
                case 90:
                    // Step 90 loads the character images with false. State 12 loads them again
                    // with true for the help screens.
                    Sprites.loadCharacterImages(false);
                    menuUnloaded = false;
            }
        }

    }

    /**
     * Releases images 96, 3, 7 and 4, which runAction loaded, along with image 1. It then re-arms
     * menuUnloaded so the loading steps can run again.
     */
    public static void releaseMenuImages() {
        Sprites.releaseImage(1);
        Sprites.releaseImage(96);
        Sprites.releaseImage(3);
        Sprites.releaseImage(7);
        Sprites.releaseImage(4);
        Config.unloadFont(3, 0);
        Config.unloadFont(3, -1);
        Config.unloadFont(0, 0);
        menuUnloaded = true;
    }

    /**
     * Loads the images and the font-0 cache that the coach-choice screen (state 16) uses. Option
     * 28 in handleKey's state 6 calls it, and releaseCoachImages undoes it when the state exits.
     */
    public static void loadCoachImages() {
        Sprites.ensureImage(32);
        Sprites.ensureImage(26);
        Sprites.ensureImage(29);
        Sprites.ensureImage(30);
        Sprites.ensureImage(27);
        Sprites.ensureImage(28);
        Sprites.ensureImage(23);
        Sprites.ensureImage(24);
        Sprites.ensureImage(20);
        Sprites.ensureImage(21);
        Config.cacheFont(0);
    }

    /**
     * Frees six of the images loadCoachImages loaded, then calls
     * Sprites.releaseCharacterImages(false, false) and uncaches font 0.
     */
    public static void releaseCoachImages() {
        Sprites.releaseImage(32);
        Sprites.releaseImage(26);
        Sprites.releaseImage(29);
        Sprites.releaseImage(30);
        Sprites.releaseImage(27);
        Sprites.releaseImage(28);
        Sprites.releaseCharacterImages(false, false);
        Config.uncacheFont(0);
    }

    /**
     * Entering state 1 through this method clears Config.pendingInput, so a leftover bit cannot
     * start a demo in update's state 1. Transitions that assign screenState directly, such as 17
     * to 1 in update, skip this clearing.
     */
    public static void setState(int state) {
        if (state == 1) {
            Config.pendingInput = 0;
        }

        screenState = state;
    }

    public static int getScreenState() {
        return screenState;
    }

    /**
     * True only in the loading state -1. isPlaying is false there and in state 17 as well.
     */
    public static boolean isLoading() {
        if (screenState == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws all of image 1 centred at x 88, which is half the 176-pixel width used to centre image
     * 0. The image is shifted only vertically by the screen offset.
     */
    public static void drawHeader(Graphics graphics) {
        GameScreen3.drawImage(Sprites.getImage(1), 88, 13 - GameScreen3.offsetY, Graphics.HCENTER | Graphics.VCENTER, graphics);
    }

    /**
     * Draws the two character panels side by side, each a framed 80-pixel box with a character
     * clipped into a 74×78 window. The panel matching coachChoice gets the blinking side frame and
     * the bobbing image 28.
     */
    public static void drawCoachChoice(Graphics graphics) {
        GameScreen3.drawFrame(graphics, 1);
        drawHeader(graphics);
        drawButtons(graphics, 5, 54);
        drawButtons(graphics, 91, 54);
        GameScreen3.setClip(graphics, 8, 55, 74, 78);
        // The last arguments, 0 and 12, match the two values coachChoice can take. -100 and -16
        // are the x positions used inside each clip.
        GameScreen3.drawCharacterAt(graphics, 0, 1, 0, false, true, false, false, -100, 30, 0);
        GameScreen3.setClip(graphics, 94, 55, 74, 78);
        GameScreen3.drawCharacterAt(graphics, 0, 1, 0, false, true, false, false, -16, 30, 12);
        // The clip is reset before the highlight is drawn, so the highlight can extend outside the
        // windows.
        GameScreen3.resetClip(graphics);
        if (coachChoice == 0) {
            if (frameCounter % 10 < 5) {
                drawSideButtons(graphics, 4, 53);
            }

            GameScreen3.drawImage(Sprites.getImage(28), 44, 34 + frameCounter % 10, Graphics.TOP | Graphics.HCENTER, graphics);
        } else {
            if (frameCounter % 10 < 5) {
                drawSideButtons(graphics, 92, 53);
            }

            GameScreen3.drawImage(Sprites.getImage(28), 132, 34 + frameCounter % 10, Graphics.TOP | Graphics.HCENTER, graphics);
        }

        GameScreen3.selectFont(0, -1, -2);
        GameScreen3.drawTextBox(graphics, 8, 4, 140, 166, 39, 0, Graphics.TOP | Graphics.HCENTER);
        // The second soft key is 4 only when save data exists, as in state 0.
        GameScreen3.drawSoftKeys(graphics, (byte) 0, MainGame.hasSaveData ? (byte) 4 : (byte) -1);
    }

    /**
     * Draws a nine-piece frame from image 26 using buttonLayout. The four corners are drawn first,
     * then the top and bottom edges tiled horizontally and the left and right edges tiled
     * vertically over the tile length in column 4. Finally the inside is filled. Positions are
     * measured from x and y 54.
     */
    private static void drawButtons(Graphics graphics, int x, int y) {
        int k;
        for (k = 0; k < 4; ++k) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(26), buttonLayout[k][0], buttonLayout[k][1], buttonLayout[k][2], buttonLayout[k][3], 0, x + buttonLayout[k][5], 54 + buttonLayout[k][6], buttonLayout[k][7]);
        }

        for (k = 4; k < 6; ++k) {
            GameScreen3.tileHorizontal(graphics, Sprites.getImage(26), buttonLayout[k][0], buttonLayout[k][1], buttonLayout[k][2], buttonLayout[k][3], x + buttonLayout[k][5], 54 + buttonLayout[k][6], buttonLayout[k][4], buttonLayout[k][7]);
        }

        for (k = 6; k < 8; ++k) {
            GameScreen3.tileVertical(graphics, Sprites.getImage(26), buttonLayout[k][0], buttonLayout[k][1], buttonLayout[k][2], buttonLayout[k][3], x + buttonLayout[k][5], 54 + buttonLayout[k][6], buttonLayout[k][4], buttonLayout[k][7]);
        }

        graphics.setColor(15919842);
        // The fill is sized from the layout table, so editing rows 4 or 6 also moves it. Example:
        // x = 5 gives a 76×70 rectangle at (7, 59).
        GameScreen3.fillRect(graphics, x + buttonLayout[6][2], 54 + buttonLayout[4][3], buttonLayout[4][4] + 6, buttonLayout[6][4]);
    }

    /**
     * Does the same drawing as drawButtons, but with image 27 and sideButtonLayout, measured from
     * y 53 and without an inside fill.
     */
    private static void drawSideButtons(Graphics graphics, int x, int y) {
        int k;
        for (k = 0; k < 4; ++k) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(27), sideButtonLayout[k][0], sideButtonLayout[k][1], sideButtonLayout[k][2], sideButtonLayout[k][3], 0, x + sideButtonLayout[k][5], 53 + sideButtonLayout[k][6], sideButtonLayout[k][7]);
        }

        for (k = 4; k < 6; ++k) {
            GameScreen3.tileHorizontal(graphics, Sprites.getImage(27), sideButtonLayout[k][0], sideButtonLayout[k][1], sideButtonLayout[k][2], sideButtonLayout[k][3], x + sideButtonLayout[k][5], 53 + sideButtonLayout[k][6], sideButtonLayout[k][4], sideButtonLayout[k][7]);
        }

        for (k = 6; k < 8; ++k) {
            GameScreen3.tileVertical(graphics, Sprites.getImage(27), sideButtonLayout[k][0], sideButtonLayout[k][1], sideButtonLayout[k][2], sideButtonLayout[k][3], x + sideButtonLayout[k][5], 53 + sideButtonLayout[k][6], sideButtonLayout[k][4], sideButtonLayout[k][7]);
        }

    }

    /**
     * Draws a highlight bar at row y with the default 15-pixel indent and the 90-pixel minimum
     * width. Like every drawSlidingPanel call, it also advances the bob and the scroll.
     */
    public final void drawPanel(Graphics graphics, int y) {
        drawSlidingPanel(graphics, 0, y, 15, 90);
    }

    /**
     * Draws the highlight bar behind a list row: a 7-pixel left cap, a middle tiled from image 3,
     * a right cap at dx + width, and the pointer image 4 that bobs sideways. Each call also
     * advances the bob phase, sets panelVisible and eases scrollOffset, so calling it more than
     * once per frame speeds those up.
     */
    private void drawSlidingPanel(Graphics graphics, int x, int y, int dx, int width) {
        if (bobUp) {
            // Example from 0: 2, 4 … 14, then (14 + 2) % 17 = 16 flips the direction. The value
            // then falls back to 0 and flips again; on the way down it stops at 0, so the % 17 has
            // no effect there.
            bobPhase = (bobPhase + 2) % 17;
            if (bobPhase >= 15) {
                bobUp = false;
            }
        } else {
            bobPhase = (bobPhase - 2) % 17;
            if (bobPhase <= 0) {
                bobUp = true;
            }
        }

        panelVisible = dx + width < 94;
        // Short labels still get a 90-pixel bar, while panelVisible above uses the width before
        // this minimum is applied.
        if (width < 90) {
            width = 90;
        }

        GameScreen3.drawRegion(graphics, Sprites.getImage(3), 0, 0, 7, 18, 0, 0, y, Graphics.VCENTER | Graphics.LEFT);
        // The middle starts after the left cap and reaches the right cap. Example: dx 15 and width
        // 90 tile 98 pixels from x 7, so the right cap sits at x 105.
        GameScreen3.tileHorizontal(graphics, Sprites.getImage(3), 8, 0, 35, 18, 7, y, width + (dx - 7), Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.drawRegion(graphics, Sprites.getImage(3), 44, 0, 7, 18, 0, dx + width, y, Graphics.VCENTER | Graphics.LEFT);
        // The pointer's x moves from 4 to 7 as bobPhase / 5 goes from 0 to 3.
        GameScreen3.drawImage(Sprites.getImage(4), 4 + bobPhase / bobSpeed, y - 1, Graphics.VCENTER | Graphics.LEFT, graphics);
        // Example: dx 15, width 120 and offsetX 0 give 142 - 120 = 22. Narrower bars clamp to 0.
        scrollTarget = dx + width + 7 - (120 + GameScreen3.offsetX);
        if (scrollTarget < 0) {
            scrollTarget = 0;
        }

        // Ease the scroll offset toward its target by a quarter of the gap each frame.
        if (scrollOffset != scrollTarget) {
            // Example going from 0 toward 22: steps of 5, 4, 3, 2 give 5, 9, 12, 14. Each step is
            // at least 1 and never more than the gap, so the offset reaches the target without
            // overshooting.
            if (scrollOffset > scrollTarget) {
                scrollOffset -= Math.max(1, (scrollOffset - scrollTarget) / 4);
            } else {
                scrollOffset += Math.max(1, (scrollTarget - scrollOffset) / 4);
            }
        } else {
            scrollOffset = scrollTarget;
        }

    }
}
