/*
 * Runs a MIDP game's screen state machine and the shared panels that the screens reuse.
 * updateState, renderState and handleKeyEvent run once per frame or key and dispatch on gameState;
 * most screens use three consecutive states that create the screen object, update it, and tear it
 * down before setScreen picks the next state. A sliding text panel (resetPanel, updateSlide,
 * drawTextPanel, scrollText) is reused by the session pages, result pages, level picker, plain
 * pages and pause menu, and all of them keep their progress in the same static fields. A tip and
 * loading overlay (showTip, startLoadingRings) takes over drawing and keys while active. saveData
 * and loadData write and read one record in a fixed field order, ending with a 90-entry day
 * history that readHistory shifts by the days passed since the last save.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The per-frame methods updateState, renderState and handleKeyEvent use the instance screen
 * fields, while the panel, result, tip, resource and save helpers are static and keep their state
 * in static fields.
 */
public final class MainGame
{
    public static int typedChar;
    public static int answerTextId;
    public static int requiredGameTextId;
    public static int requiredLevel;
    /**
     * Create state of the last started game screen (6, 9, 12 or 15), or -1. When pendingOpen is
     * set, setScreen jumps here instead of to the requested state, using 51 in place of -1.
     */
    public static int currentScreen;
    /**
     * Set by the pause menu's restart confirm while in state 7, 10, 13 or 16. The matching
     * teardown state then goes to state 3 instead of the next game, and clears the flag.
     */
    private static boolean pendingRestart;
    /**
     * A positive value makes startLevelPicker keep the previous levelNumber instead of taking its
     * argument.
     */
    public static byte demoMode;
    private int introPage;
    public static boolean soundEnabled;
    private static boolean menuToggle;
    /**
     * Starts true, and only clearAllData sets it false. While false, confirming the sound choice
     * in state -1 leads to the intro pages (state 48) and skips saving.
     */
    public static boolean hasSaveData;
    public static byte savedLanguage;
    /**
     * State dispatched by updateState, renderState and handleKeyEvent. State -1 is the first
     * sound-choice screen drawn by drawMenu.
     */
    public static int gameState;
    /**
     * Created on the first pass through state 3 and kept across screens. It is set to null once
     * exit is confirmed in the pause menu.
     */
    private static ConfigFlags habitPanel;
    private static ShapeGame shapeGame;
    public static TargetGame targetGame;
    private static GameScreen4 gameScreen4;
    private static GameScreen gameScreen;
    private CalendarPuzzleScreen journalScreen;
    private IntroScreen introScreen;
    private QuizScreen quizScreen;
    private SettingsScreen settingsScreen;
    private WordSearchGame wordSearchGame;
    private GameScreen2 gameScreen2;
    private MeditationScreen meditationScreen;
    private SmileCountGame smileCountGame;
    private ReflectionScreen reflectionScreen;
    private GoalScreen goalScreen;
    private FastTrackScreen fastTrackScreen;
    private TutorialScreen tutorialScreen;
    private boolean quitRequested;
    public static final int[] keyCodeTable;
    /**
     * Intro page text ids stepped through by introPage in states 48 and 49.
     */
    private int[] introPageTexts;
    private int introPageText;
    /**
     * Horizontal panel offset in pixels. resetPanel sets the off-screen start 118, and 0 means the
     * panel is at rest.
     */
    private static int slideOffset;
    /**
     * First text line shown in the panel. scrollText moves it a page at a time, and it returns to
     * 0 when a slide-out ends.
     */
    private static int scrollLine;
    private static boolean moreText;
    private static boolean firstFrame;
    private static int animTimer;
    /**
     * 1 while sliding in, 2 while sliding out, 0 at rest. Most key handlers here act only at 0.
     */
    private static byte swipeState;
    /**
     * 1 after a reset, 0 once the slide-in has ended with the pose unchanged, 2 after
     * drawTextPanel saw a different pose. Any nonzero value makes the character move with the
     * panel.
     */
    private static byte resultPending;
    /**
     * Pose latched by the first drawTextPanel call after a reset, or -1 when none has been latched
     * yet.
     */
    private static byte shownPose;
    private static boolean flashRequested;
    /**
     * Page shown by the session and result helpers. The session handlers store the page to show
     * after the running slide-out in nextPhase.
     */
    private static byte phase;
    private static byte nextPhase;
    private static int rulesTextId;
    private static int introTextId;
    private static int keysTextId;
    /**
     * Indices of the icons drawn by paintSession. setIcons fills it, and closeSession sets it to
     * null.
     */
    private static byte[] iconIds;
    /**
     * Number of entries the level picker offers, 1..15 once startLevelPicker has clamped it.
     */
    private static byte levelNumber;
    /**
     * 0-based selection in the level picker, returned by getCurrentIndex.
     */
    private static byte currentIndex;
    private static int labelOffset;
    private static int labelWidth;
    /**
     * Set by the daily check when the reminder page 5 should follow the current result page.
     */
    private static boolean showTestReminder;
    /**
     * Frame countdown for the first-line flash on result pages. It cycles 2, 1, 0.
     */
    private static byte blinkCounter;
    /**
     * Calls left before the daily check runs. -1 means the next call draws a new count of 2..5.
     */
    private static byte waitCounter;
    /**
     * One-shot flag that makes the next setScreen call go to currentScreen instead of its
     * argument.
     */
    private static boolean pendingOpen;
    /**
     * While set, updateResultPage counts elapsedTime up to 2000 ms and drawResultPage draws the
     * opening columns instead of the page.
     */
    private static boolean timerActive;
    private static int elapsedTime;
    /**
     * Resource opened by openResource and read by the readByte, readShort and readInt helpers
     * until closeResource.
     */
    private static InputStream resourceStream;
    private static int totalRounds;
    /**
     * Rounds counted by updateTip since the tip was chosen, or the ring step in meter mode.
     * totalRounds is the limit.
     */
    private static int roundIndex;
    /**
     * Blink timer of the tip overlay, lowered by updateState. Values of 500 and up show the prompt
     * text 5 once the tip is finished.
     */
    private static int idleTimer;
    private static byte colorIndex;
    private static int tipBodyY;
    private static byte selectedIndex;
    private static boolean tipChosen;
    /**
     * Marks which of the 90 tips were already shown. usedCount counts them, and the set is cleared
     * at 90, so no tip repeats before all have been shown.
     */
    private static boolean[] usedSlots;
    private static byte usedCount;
    private static byte animCounter;
    private static boolean active;
    private static boolean showMeter;
    private static boolean finished;
    private static boolean dirty;
    /**
     * One row per colorIndex. Column 0 is the colour of the centre dot, and columns 1..3 are the
     * ring colours by ring number.
     */
    private static final int[][] colorTable;
    /**
     * Ring widths for rings 1..3. drawOverlay insets the inner disc by half of each.
     */
    private static final byte[] ballSizes;
    /**
     * Pause menu page: 0 the list, 1 and 2 the text pages, 3 the sound toggle, 4 the restart
     * confirm, 5 the exit confirm.
     */
    private static int mode;
    private static int menuIndex;
    /**
     * Text ids of the pause menu entries, in display order. handleKeyEvent chooses the action by
     * these ids.
     */
    private static int[] menuItems;
    private static int menuY;
    private static int aboutTextId;
    private static int helpTextId;
    /**
     * State given to openPauseMenu. The restart confirm jumps to pausedState + 1.
     */
    private static int pausedState;
    /**
     * Set by the exit confirm. The next updateState returns true and releases the habit panel.
     */
    private static boolean exitConfirmed;
    private static int pageTextId;
    private static byte pagePose;
    /**
     * Rows of x, y, width and height in image 112, then two offsets that are halved and added to
     * the centre point 88, 102.
     */
    private static short[][] faceSpriteRects;
    private static short[][] flashRects;
    private static short[][] countRects;
    private static byte countdown;
    private static int countdownTimer;
    private static boolean inSubMenu;
    /**
     * Time in ms of the last test, or -1 if none was recorded. It is compared by whole days since
     * the epoch.
     */
    public static long lastTestTime;
    /**
     * Time in ms of the last save, or -1. readHistory uses it to find how many days to add to the
     * history.
     */
    private static long lastSaveTime;
    /**
     * Music group that is playing, 0..4, or -1 before any music has started.
     */
    private int musicGroup;
    public static boolean musicPlaying;
    
    /**
     * Puts the shared panel at its off-screen start, ready to slide in. It also clears the scroll
     * position and the pose latch, and loads font 0, which drawTextPanel and scrollText select.
     * The session, result, level picker, page and pause menu helpers call it before their first
     * draw.
     */
    public static void resetPanel() {
        MainGame.slideOffset = 118;
        MainGame.swipeState = 1;
        MainGame.resultPending = 1;
        MainGame.shownPose = -1;
        MainGame.scrollLine = 0;
        MainGame.moreText = false;
        MainGame.flashRequested = false;
        MainGame.firstFrame = true;
        Config.loadFont(0, 0);
        System.gc();
    }
    
    /**
     * Scrolls the text box by one page, and only while the panel is at rest. Keys 4/131072 scroll
     * up (if not at the top), and 256/262144 scroll down (only while drawTextPanel reported more
     * text).
     */
    public static void scrollText(final int keyCode) {
        if (MainGame.slideOffset == 0) {
            switch (keyCode) {
                case 4:
                case 131072: {
                    if (MainGame.scrollLine > 0) {
                        GameScreen3.selectFont(0, 0, -2);
                        // A page is the text box height divided by the row height. Example:
                        // offsetY 0 and rowHeight 15 give 123 / 15 = 8 lines per step. The same
                        // font as in drawTextPanel is selected first, so the step matches the
                        // drawn rows.
                        MainGame.scrollLine -= (123 + (GameScreen3.offsetY << 1)) / Config.rowHeight;
                        break;
                    }
                    break;
                }
                case 256:
                case 262144: {
                    if (MainGame.moreText) {
                        GameScreen3.selectFont(0, 0, -2);
                        MainGame.scrollLine += (123 + (GameScreen3.offsetY << 1)) / Config.rowHeight;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Advances the slide animation by elapsed ms. swipeState 1 slides the panel in (slideOffset falling
     * to 0), 2 slides it out (rising), and 0 leaves it at rest. Returns true only on the frame the
     * slide-out completes.
     */
    public static boolean updateSlide(final long elapsed) {
        // animTimer wraps every 2000 ms. drawTextPanel shows the scroll arrows only during the
        // first 1000 ms of each cycle, so the arrows blink.
        MainGame.animTimer = (int)((MainGame.animTimer + elapsed) % 2000L);
        switch (MainGame.swipeState) {
            case 1: {
                // The first frame after a reset moves a fixed 20 units, whatever elapsed is. Later
                // frames move in proportion to elapsed.
                if (MainGame.firstFrame) {
                    MainGame.slideOffset -= 20;
                    MainGame.firstFrame = false;
                }
                else {
                    // Speed is 20 units per 65 ms, with integer division. Example: elapsed = 65 gives
                    // 20*65*100/65/100 = 20, and elapsed = 30 gives 60000/65 = 923, then 9.
                    MainGame.slideOffset = (int)(MainGame.slideOffset - 20L * elapsed * 100L / 65L / 100L);
                }
                // Reaching 0 ends the slide-in. Clearing resultPending here keeps a character
                // whose pose does not change in place during the next slide-out.
                if (MainGame.slideOffset <= 0) {
                    MainGame.slideOffset = 0;
                    MainGame.swipeState = 0;
                    MainGame.resultPending = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (MainGame.firstFrame) {
                    MainGame.slideOffset += 20;
                    MainGame.firstFrame = false;
                }
                else {
                    MainGame.slideOffset = (int)(MainGame.slideOffset + 20L * elapsed * 100L / 65L / 100L);
                }
                // The slide-out ends once the panel is past 118 plus both side margins. The panel
                // then jumps back to the 118 start and slides in again at once, so callers see a
                // single true return and the next page slides in.
                if (MainGame.slideOffset >= 118 + (GameScreen3.offsetX << 1)) {
                    MainGame.scrollLine = 0;
                    MainGame.slideOffset = 118;
                    MainGame.swipeState = 1;
                    // If a result was already shown, the latch is cleared, so the next drawTextPanel
                    // call picks the choice again.
                    if (MainGame.resultPending != 0) {
                        MainGame.shownPose = -1;
                        MainGame.resultPending = 1;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Draws the sliding text panel for text id textId and returns true while the text does not fit
     * (more to scroll). The panel x follows slideOffset, so the text moves with the slide.
     */
    public static boolean drawTextPanel(final Graphics graphics, final int textId, final byte pose) {
        // The panel is drawn slideOffset pixels to the right, so at rest it sits at x 2 - offsetX.
        // The text box sits 6 pixels further in and 13 pixels lower, is 109 by 123 pixels, and
        // grows by both margins.
        GameScreen3.drawPanel(graphics, 2 + MainGame.slideOffset - GameScreen3.offsetX, 33 - GameScreen3.offsetY, Config.screenWidth + 11, Config.screenHeight - 55, Graphics.TOP | Graphics.LEFT);
        GameScreen3.selectFont(0, 0, -2);
        // moreText holds "more text below" for both the down arrow and scrollText.
        MainGame.moreText = !GameScreen3.drawTextBox(graphics, textId, 8 - GameScreen3.offsetX + MainGame.slideOffset, 46 - GameScreen3.offsetY, 109 + (GameScreen3.offsetX << 1), 123 + (GameScreen3.offsetY << 1), MainGame.scrollLine, Graphics.TOP | Graphics.LEFT);
        // One-shot highlight of the first text line, cleared after one frame. drawResultPage requests
        // it to blink.
        if (MainGame.flashRequested) {
            graphics.setColor(15919842);
            graphics.fillRect(8 + MainGame.slideOffset, 46, 109 + (GameScreen3.offsetX << 1), Config.rowHeight);
            MainGame.flashRequested = false;
        }
        // The down arrow is the lower 10-pixel row of image 7, placed at the bottom while more
        // text remains.
        if (MainGame.moreText && MainGame.animTimer < 1000) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(7), 0, 10, 14, 10, 0, 70 + MainGame.slideOffset - GameScreen3.offsetX, 168 + GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
        }
        // The up arrow is the upper row of image 7, placed at the top once the text has been
        // scrolled.
        if (MainGame.scrollLine > 0 && MainGame.animTimer < 1000) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(7), 0, 0, 14, 10, 0, 70 + MainGame.slideOffset - GameScreen3.offsetX, 38 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
        }
        // The first pose seen after a reset is latched. A different later value marks resultPending
        // 2 but does not change the drawn character.
        if (MainGame.shownPose < 0) {
            MainGame.shownPose = pose;
        }
        else if (MainGame.shownPose != pose) {
            MainGame.resultPending = 2;
        }
        // Poses 0 and 2 draw character 0, and every other pose, including 1 and 3, draws character
        // 6. At resultPending 0 the character stays at x 0 even while the panel slides out.
        switch (MainGame.shownPose) {
            default: {
                GameScreen3.drawCharacter(graphics, 6, 0, (MainGame.resultPending == 0) ? 0 : MainGame.slideOffset, true, false, true);
                break;
            }
            case 0:
            case 2: {
                GameScreen3.drawCharacter(graphics, 0, 0, (MainGame.resultPending == 0) ? 0 : MainGame.slideOffset, true, false, true);
                break;
            }
            case 1:
            case 3: {
                GameScreen3.drawCharacter(graphics, 6, 0, (MainGame.resultPending == 0) ? 0 : MainGame.slideOffset, true, false, true);
                break;
            }
        }
        return MainGame.moreText;
    }
    
    /**
     * Session without an intro page: it starts on the rules page, phase 1.
     */
    public static void startSession(final int rulesTextId, final int keysTextId) {
        MainGame.phase = 1;
        MainGame.introTextId = -1;
        beginSession(rulesTextId, keysTextId);
    }
    
    /**
     * Session with an intro page: phase 0 shows introTextId first, and the rules follow.
     */
    public static void startSessionWithIntro(final int introTextId, final int rulesTextId, final int keysTextId) {
        MainGame.phase = 0;
        MainGame.introTextId = introTextId;
        beginSession(rulesTextId, keysTextId);
    }
    
    /**
     * Stores the two text ids that getPhaseTextId returns for phases 1, 5 and 7, clears the icons,
     * resets the panel and loads text group 1. closeSession undoes the load and releases images 98
     * and 7.
     */
    private static void beginSession(final int rulesTextId, final int keysTextId) {
        MainGame.rulesTextId = rulesTextId;
        MainGame.keysTextId = keysTextId;
        MainGame.iconIds = new byte[0];
        resetPanel();
        Config.loadTexts(1);
    }
    
    /**
     * Also sets iconIds to null. paintSession reads iconIds.length, so it must not run again until
     * a new session starts.
     */
    public static void closeSession() {
        MainGame.iconIds = null;
        Sprites.releaseImage(98);
        Sprites.releaseImage(7);
        Config.unloadTexts(1);
        Config.unloadFont(0, 0);
        System.gc();
    }
    
    public static void setIcons(final boolean icon0, final boolean icon1, final boolean icon2) {
        // Icon indices are packed in order 0, 1, 2 with no gaps. Example: icon0 and icon2 only give {0,
        // 2}, drawn right to left from x 171.
        MainGame.iconIds = new byte[(icon0 ? 1 : 0) + (icon1 ? 1 : 0) + (icon2 ? 1 : 0)];
        byte count = 0;
        if (icon0) {
            MainGame.iconIds[count++] = 0;
        }
        if (icon1) {
            MainGame.iconIds[count++] = 1;
        }
        if (icon2) {
            MainGame.iconIds[count] = 2;
        }
    }
    
    public static boolean updateSession(final long elapsed) {
        // The phase changes only when a slide-out finishes. The phase then becomes nextPhase, so
        // phase 4 (finished) is seen one frame after the key. Without an intro page only the font is
        // released, and closeSession is left to the caller's key handling.
        if (updateSlide(elapsed) && (MainGame.phase = MainGame.nextPhase) == 4) {
            if (MainGame.introTextId == -1) {
                Config.unloadFont(0, 0);
                System.gc();
            }
            else {
                closeSession();
            }
        }
        return MainGame.phase == 4;
    }
    
    /**
     * Resets the panel and opens page 6 if practiceDone, or page 7 (the rules text again)
     * otherwise. Key 4096 on page 6 closes the session and returns 1, and on page 7 it moves on to
     * page 8.
     */
    public static void setPhaseAfterReset(final boolean practiceDone) {
        resetPanel();
        MainGame.phase = (byte)(practiceDone ? 6 : 7);
    }
    
    /**
     * Phase 4 draws nothing. Every other phase draws the icons, the page text and soft keys, and
     * the soft keys are hidden while the panel slides.
     */
    public static void paintSession(final Graphics graphics) {
        switch (MainGame.phase) {
            default: {
                // Icon i is taken from row iconIds[i] of the 21-pixel strip in image 98 and placed
                // 24 pixels left of the one before. Example: icons {0, 2} put icon 0 at x 171 and
                // icon 2 at x 147.
                for (byte i = 0; i < MainGame.iconIds.length; ++i) {
                    GameScreen3.drawRegion(graphics, Sprites.getImage(98), 0, MainGame.iconIds[i] * 21, 21, 21, 0, 171 - i * 24, 5 - GameScreen3.offsetY, Graphics.TOP | Graphics.RIGHT);
                }
                // While the keys page 5 is pending, pose 1 is passed. The pose latched after the
                // last reset differs from it, so resultPending becomes 2 and the character slides
                // out with the panel. Page 5 itself is then drawn with character 6.
                if (MainGame.nextPhase == 5) {
                    drawTextPanel(graphics, getPhaseTextId(MainGame.phase), (byte)1);
                }
                else {
                    drawTextPanel(graphics, getPhaseTextId(MainGame.phase), (byte)0);
                }
                // At rest the first soft key is 0. The second is -1 on the rules page of a session
                // without an intro page (unless gameState is 10) and on pages 6 and 7, 1 on page
                // 8, and 4 elsewhere.
                if (MainGame.swipeState == 0) {
                    switch (MainGame.phase) {
                        case 1: {
                            if (MainGame.introTextId == -1 && MainGame.gameState != 10) {
                                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                                return;
                            }
                            break;
                        }
                        case 6:
                        case 7: {
                            GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                            return;
                        }
                        case 8: {
                            GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)1);
                            return;
                        }
                    }
                    GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)4);
                    break;
                }
                GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)(-1));
                break;
            }
            case 4: {}
        }
    }
    
    /**
     * Returns 0 to stay, 1 when page 6 is confirmed, 2 when page 8 is confirmed, 3 when backing
     * out of page 8, and 4 when leaving from the first page. Keys are ignored on phase 4 and while
     * a slide runs.
     */
    public static byte handleKey(final int keyCode) {
        switch (MainGame.phase) {
            case 4: {
                return 0;
            }
        }
        if (MainGame.swipeState == 0) {
            switch (keyCode) {
                // Key 2048 on page 2 opens the keys page 5, and back on page 5 returns to page 2.
                case 2048: {
                    if (MainGame.phase == 2) {
                        switchPhase((byte)5);
                        break;
                    }
                    break;
                }
                // Key 4096 steps phases 0..3 and 7 to the next phase, and page 3 leads to 4, which
                // updateSession reports as finished. From page 5 it goes to page 3, past page 2.
                case 4096: {
                    if (MainGame.phase > 3 && MainGame.phase != 7) {
                        switch (MainGame.phase) {
                            case 5: {
                                switchPhase((byte)3);
                                break;
                            }
                            case 6: {
                                closeSession();
                                return 1;
                            }
                            case 8: {
                                switchPhase((byte)4);
                                return 2;
                            }
                        }
                        break;
                    }
                    switchPhase((byte)(MainGame.phase + 1));
                    break;
                }
                case 4:
                case 256:
                case 131072:
                case 262144: {
                    scrollText(keyCode);
                    break;
                }
                case 8192: {
                    // Back goes to the previous phase, except at the first page for this mode
                    // (phase 0 with an intro page, phase 1 without) or past phase 3, where the cases
                    // below apply.
                    if ((MainGame.introTextId >= 0 || MainGame.phase <= 1) && (MainGame.introTextId < 0 || MainGame.phase <= 0) || MainGame.phase > 3) {
                        switch (MainGame.phase) {
                            case 5: {
                                switchPhase((byte)2);
                                break;
                            }
                            case 0: {
                                // Backing out of the intro page moves gameState one step forward,
                                // closes the session and returns 4.
                                setScreen(MainGame.gameState + 1);
                                closeSession();
                                return 4;
                            }
                            case 1: {
                                if (MainGame.introTextId != -1) {
                                    setScreen(MainGame.gameState + 1);
                                    closeSession();
                                    return 4;
                                }
                                // Without an intro page, back on the rules page leaves only when
                                // gameState is 10. In any other state the page stays.
                                if (MainGame.gameState == 10) {
                                    closeSession();
                                    return 4;
                                }
                                break;
                            }
                            case 8: {
                                closeSession();
                                return 3;
                            }
                        }
                        break;
                    }
                    switchPhase((byte)(MainGame.phase - 1));
                    break;
                }
            }
        }
        return 0;
    }
    
    /**
     * Starts the slide-out. updateSession applies nextPhase when it ends, so the old text stays
     * visible while sliding.
     */
    private static void switchPhase(final byte nextPhase) {
        MainGame.nextPhase = nextPhase;
        MainGame.swipeState = 2;
        System.gc();
    }
    
    /**
     * Maps each page to its text id. Ids 103, 104, 105 and 109 are the same for every session, and
     * phase 4 and unknown phases give 0.
     */
    private static int getPhaseTextId(final byte phase) {
        switch (phase) {
            case 0: {
                return MainGame.introTextId;
            }
            case 1:
            case 7: {
                return MainGame.rulesTextId;
            }
            case 2: {
                return 105;
            }
            case 3: {
                return 109;
            }
            case 6: {
                return 103;
            }
            case 5: {
                return MainGame.keysTextId;
            }
            case 8: {
                return 104;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Clamps the round count to 1..15, with 0 counting as 1. A positive demoMode reuses the
     * previous levelNumber instead of the argument. Selection starts on the last available entry.
     */
    public static void startLevelPicker(byte levels) {
        if (MainGame.demoMode > 0) {
            levels = MainGame.levelNumber;
        }
        if (levels == 0) {
            ++levels;
        }
        else if (levels > 15) {
            levels = 15;
        }
        MainGame.levelNumber = levels;
        // Selection starts on the highest offered entry.
        MainGame.currentIndex = (byte)(MainGame.levelNumber - 1);
        MainGame.phase = 0;
        updateLabel((byte)(MainGame.currentIndex + 1));
        // labelWidth is half the width of "/15". drawLevelPicker uses it to place the level number
        // and the right arrow around x 130.
        MainGame.labelWidth = Config.textWidth(Config.prepareText("/15")) >> 1;
        resetPanel();
        Sprites.ensureImage(8);
    }
    
    /**
     * Only raises the stored count. startLevelPicker keeps it only while demoMode is positive,
     * since otherwise its argument replaces levelNumber. While the picker is open, it lets the
     * right key move up to entry 15.
     */
    public static void openAllLevels() {
        MainGame.levelNumber = 15;
    }
    
    public static boolean updateLevelPicker(final long elapsed) {
        return updateSlide(elapsed);
    }
    
    /**
     * Title text 17 goes in the panel. The number and "/15" sit around x 130, with a left arrow
     * while a lower entry exists and a right arrow while a higher one exists.
     */
    public static void drawLevelPicker(final Graphics graphics) {
        drawTextPanel(graphics, 17, (byte)0);
        GameScreen3.drawLevelAt(graphics, 130 + MainGame.labelWidth, 130, 20);
        GameScreen3.drawString(graphics, "/15", 130 + MainGame.labelOffset, 20 - GameScreen3.offsetY, Graphics.VCENTER | Graphics.LEFT);
        if (MainGame.currentIndex > 0) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(8), 0, 0, 12, 14, 0, 130 - MainGame.labelOffset - 5, 13 - GameScreen3.offsetY, Graphics.TOP | Graphics.RIGHT);
        }
        if (MainGame.currentIndex < MainGame.levelNumber - 1) {
            GameScreen3.drawRegion(graphics, Sprites.getImage(8), 12, 0, 12, 14, 0, 130 + MainGame.labelOffset + (MainGame.labelWidth << 1) + 5, 13 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (MainGame.currentIndex < MainGame.levelNumber) {
            GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)4);
        }
        else {
            GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
        }
    }
    
    /**
     * Returns true when 4096 confirms the choice, after releasing images 8 and 7 and the font. The
     * caller then reads the 0-based choice with getCurrentIndex. Key 8192 only moves gameState one
     * step forward and returns false.
     */
    public static boolean handleLevelPickerKey(final int keyCode) {
        switch (keyCode) {
            case 4:
            case 256:
            case 131072:
            case 262144: {
                scrollText(keyCode);
                break;
            }
            case 16:
            case 32768: {
                if (MainGame.currentIndex > 0) {
                    // The post-decrement passes the old index, which equals the new index plus
                    // one, so the label stays 1-based. Example: index 3 moves to 2 and the label
                    // shows 3.
                    updateLabel(MainGame.currentIndex--);
                    break;
                }
                break;
            }
            case 64:
            case 65536: {
                if (MainGame.currentIndex < MainGame.levelNumber - 1) {
                    // Pre-increment, then +1 for the 1-based label. Example: index 2 moves to 3
                    // and the label shows 4.
                    updateLabel((byte)(++MainGame.currentIndex + 1));
                    break;
                }
                break;
            }
            case 4096: {
                if (MainGame.currentIndex < MainGame.levelNumber) {
                    Sprites.releaseImage(8);
                    Sprites.releaseImage(7);
                    Config.unloadFont(0, 0);
                    System.gc();
                    return true;
                }
                break;
            }
            case 8192: {
                setScreen(MainGame.gameState + 1);
                break;
            }
        }
        return false;
    }
    
    public static byte getCurrentIndex() {
        return MainGame.currentIndex;
    }
    
    /**
     * Sets the shown number to level and keeps half its text width, so the left arrow sits just
     * outside it.
     */
    private static void updateLabel(final byte level) {
        GameScreen3.setCounterText(level);
        GameScreen3.selectFontDefaultColor(4);
        MainGame.labelOffset = Config.textWidth(Config.prepareText(GameScreen3.counterText)) >> 1;
    }
    
    /**
     * While the intro timer runs (about 2000 ms, during which drawResultPage shows the sliding columns)
     * the panel does not move. When a slide-out ends, a waiting phase 4 is replaced by nextPhase.
     * Any other phase is parked in nextPhase while phase 5 is shown.
     */
    public static boolean updateResultPage(final long elapsed) {
        if (MainGame.timerActive) {
            if (MainGame.elapsedTime <= 2000) {
                // elapsed is added until the total passes 2000. The frame after that clears the
                // timer and already advances the slide below.
                MainGame.elapsedTime += (int)elapsed;
                return true;
            }
            MainGame.timerActive = false;
        }
        // Example: with the reminder set, confirming page 1 starts the slide. When it ends,
        // nextPhase becomes 1 and page 5 shows, and key 8192 there returns 2, as page 1 would
        // have.
        if (updateSlide(elapsed)) {
            if (MainGame.phase == 4) {
                MainGame.phase = MainGame.nextPhase;
            }
            else {
                MainGame.nextPhase = MainGame.phase;
                MainGame.phase = 5;
            }
        }
        return false;
    }
    
    /**
     * Returns 0 to stay, or 1..4 to choose the next step. Keys are ignored during the intro and
     * during slides. When showTestReminder is set, confirming first slides to the phase 5 panel instead
     * of leaving.
     */
    public static byte handleResultKey(final int keyCode) {
        if (!MainGame.timerActive && MainGame.swipeState == 0) {
            switch (keyCode) {
                case 4096: {
                    switch (MainGame.phase) {
                        case 5: {
                            // setScreen runs before pendingOpen is set, so this call still moves
                            // to gameState + 1. The flag then redirects the following setScreen
                            // call to currentScreen, which reopens the last started game screen,
                            // or state 51 if none is set.
                            setScreen(MainGame.gameState + 1);
                            MainGame.pendingOpen = true;
                            closeScreen();
                            return 4;
                        }
                        case 0:
                        case 3: {
                            if (!MainGame.showTestReminder) {
                                closeScreen();
                                return 1;
                            }
                            MainGame.swipeState = 2;
                            break;
                        }
                        case 1: {
                            if (!MainGame.showTestReminder) {
                                closeScreen();
                                return 2;
                            }
                            MainGame.swipeState = 2;
                            break;
                        }
                        case 2: {
                            if (!MainGame.showTestReminder) {
                                closeScreen();
                                return 3;
                            }
                            MainGame.swipeState = 2;
                            break;
                        }
                        // Page 4 never leaves directly. Its slide-out ends with phase set to the
                        // stored nextPhase, 0 or 2.
                        case 4: {
                            MainGame.swipeState = 2;
                            break;
                        }
                    }
                    break;
                }
                // Back on page 5 returns the code of the page it replaced, and back on page 1
                // returns 3. Other pages ignore back.
                case 8192: {
                    switch (MainGame.phase) {
                        case 5: {
                            switch (MainGame.nextPhase) {
                                case 0:
                                case 3: {
                                    closeScreen();
                                    return 1;
                                }
                                case 1: {
                                    closeScreen();
                                    return 2;
                                }
                                case 2: {
                                    closeScreen();
                                    return 3;
                                }
                            }
                            break;
                        }
                        case 1: {
                            closeScreen();
                            return 3;
                        }
                    }
                    break;
                }
                case 4:
                case 256:
                case 131072:
                case 262144: {
                    scrollText(keyCode);
                    break;
                }
            }
        }
        return 0;
    }
    
    /**
     * While the timer runs, six columns fill the play area in turn. Afterwards the area is filled
     * once and the page text is drawn over it.
     */
    public static void drawResultPage(final Graphics graphics) {
        if (MainGame.timerActive) {
            graphics.setColor(1576993);
            // columns slide in one after another, 200 ms apart
            for (byte column = 0; column < 6 && MainGame.elapsedTime >= column * 200; ++column) {
                final int columnTime = MainGame.elapsedTime - column * 200;
                // Example: screenWidth 176 gives columns 29 pixels wide, and at columnTime 400 a
                // column is 29*400*100/800/100 = 14 wide. The last column, once complete, is
                // widened by 176 - 174 = 2 to cover the remainder.
                final int columnWidth = Config.screenWidth / 6;
                int width = columnWidth;
                if (columnTime < 800) {
                    width = columnWidth * columnTime * 100 / 800 / 100;
                }
                else if (column == 5 && width * 6 < Config.screenWidth) {
                    width += Config.screenWidth - width * 6;
                }
                graphics.fillRect(column * columnWidth, 30, width, Config.screenHeight - 50);
            }
            GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)(-1));
            return;
        }
        graphics.setColor(1576993);
        graphics.fillRect(0, 30, Config.screenWidth, Config.screenHeight - 50);
        // The blink runs only at the top of the text. blinkCounter goes 2, 1, 0, and on the third
        // frame it wraps back to 2 and requests the flash, so the first line is highlighted every
        // third frame.
        if (MainGame.scrollLine == 0) {
            switch (MainGame.phase) {
                case 0:
                case 2:
                case 3: {
                    if (MainGame.blinkCounter-- < 1) {
                        if (MainGame.blinkCounter < 0) {
                            MainGame.blinkCounter = 2;
                        }
                        MainGame.flashRequested = true;
                        break;
                    }
                    break;
                }
            }
        }
        switch (MainGame.phase) {
            case 0: {
                drawTextPanel(graphics, 49, (byte)0);
                break;
            }
            case 1: {
                drawTextPanel(graphics, 51, (byte)0);
                break;
            }
            case 2: {
                drawTextPanel(graphics, 52, (byte)0);
                break;
            }
            case 3: {
                drawTextPanel(graphics, 48, (byte)0);
                break;
            }
            case 4: {
                drawTextPanel(graphics, 50, (byte)0);
                break;
            }
            case 5: {
                // Page 5 uses text 12 when daysAway is below 1, which includes the case of no
                // recorded test, where the check sets it to 0. Otherwise it uses text 13.
                if (GameScreen3.daysAway < 1) {
                    drawTextPanel(graphics, 12, (byte)0);
                    break;
                }
                drawTextPanel(graphics, 13, (byte)0);
                break;
            }
        }
        // Pages 1 and 5 get second soft key 1, which matches handleResultKey, where 8192 acts only
        // on those pages.
        switch (MainGame.phase) {
            case 1:
            case 5: {
                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)1);
                return;
            }
            default: {
                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                return;
            }
        }
    }
    
    // every few sessions, check whether at least one day has passed since the last visit
    private static void scheduleDailyCheck(final boolean runCheck) {
        if (MainGame.waitCounter < 0) {
            // The new count is 2..5. Example: a count of 2 becomes 1 and then 0 on the next two
            // calls, and the check runs on the fourth call, counting the one that drew the count.
            MainGame.waitCounter = (byte)(3 + (Config.random.nextInt() & Integer.MAX_VALUE) % 4 - 1);
        }
        else if (MainGame.waitCounter == 0) {
            MainGame.waitCounter = -1;
            // With runCheck false, the count still ends and restarts, and that cycle passes
            // without a check.
            if (runCheck) {
                MainGame.showTestReminder = false;
                if (MainGame.lastTestTime < 0L) {
                    GameScreen3.daysAway = 0;
                    MainGame.showTestReminder = true;
                }
                else {
                    // Whole days between the two times, each divided by the ms in a day. Example:
                    // a test late yesterday and now early today give 1, even though fewer than 24
                    // hours passed.
                    final int days = (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L);
                    GameScreen3.daysAway = days;
                    if (days > 0) {
                        MainGame.showTestReminder = true;
                    }
                }
                return;
            }
        }
        else {
            --MainGame.waitCounter;
        }
        // Every call that does not run the check clears showTestReminder, so the reminder panel shows at
        // most once per check.
        MainGame.showTestReminder = false;
    }
    
    /**
     * Opens result page 0 with the opening columns. shownLevel is stored 1-based, and the daily
     * check may switch on the reminder that follows this page.
     */
    public static void initSession(final int level, final int nextTarget) {
        resetPanel();
        MainGame.phase = 0;
        armTimer();
        GameScreen3.shownLevel = level + 1;
        GameScreen3.targetScore = nextTarget;
        scheduleDailyCheck(true);
    }
    
    /**
     * Opens result page 1 (text 51) with the target to show. The daily check runs as for page 0.
     */
    public static void showLevelFailed(final int target) {
        resetPanel();
        MainGame.phase = 1;
        armTimer();
        GameScreen3.targetScore = target;
        scheduleDailyCheck(true);
    }
    
    /**
     * Opens result page 2 (text 52) without level data.
     */
    public static void showLastLevelDone() {
        resetPanel();
        MainGame.phase = 2;
        armTimer();
        scheduleDailyCheck(true);
    }
    
    /**
     * Reuses initSession for the setup, including the daily check, then swaps the page to 3 (text
     * 48).
     */
    public static void startSessionWithTarget(final int level, final int nextTarget) {
        initSession(level, nextTarget);
        MainGame.phase = 3;
    }
    
    /**
     * With alreadyPassed set the session waits in phase 4 and shows the nextPhase page after the first slide.
     * The daily check counts down but is never evaluated on this path.
     */
    public static void showLevelRecord(final int level, final int nextTarget, final boolean alreadyPassed) {
        if (alreadyPassed) {
            resetPanel();
            MainGame.phase = 4;
            MainGame.nextPhase = 0;
            armTimer();
            GameScreen3.shownLevel = level + 1;
            GameScreen3.targetScore = nextTarget;
            scheduleDailyCheck(false);
        }
        else {
            initSession(level, nextTarget);
        }
    }
    
    /**
     * Like showLevelRecord but without level data: with alreadyPassed it waits on page 4 and moves
     * to page 2 after the slide, otherwise it shows page 2 directly.
     */
    public static void showLastLevelRecord(final boolean alreadyPassed) {
        if (alreadyPassed) {
            resetPanel();
            MainGame.phase = 4;
            MainGame.nextPhase = 2;
            armTimer();
            scheduleDailyCheck(false);
        }
        else {
            showLastLevelDone();
        }
    }
    
    /**
     * Starts the opening timer that blocks keys and slides on the result pages.
     */
    private static void armTimer() {
        MainGame.elapsedTime = 0;
        MainGame.timerActive = true;
    }
    
    /**
     * Releases what the result page used: image 7 for the scroll arrows and font 0.
     */
    private static void closeScreen() {
        Sprites.releaseImage(7);
        Config.unloadFont(0, 0);
        System.gc();
    }
    
    /**
     * Opens path as a resource for the read helpers. If the class lookup fails, resourceStream
     * keeps its old value, and a missing resource leaves it null. Callers end with closeResource.
     */
    public static void openResource(final String path) {
        try {
            MainGame.resourceStream = Class.forName("MHMidlet").getClass().getResourceAsStream(path);
        }
        catch (ClassNotFoundException ex) {}
    }
    
    /**
     * A null stream or an I/O error reads as -1. The end of the stream also gives -1, since read()
     * returns -1 there.
     */
    public static byte readByte() {
        try {
            return (byte)MainGame.resourceStream.read();
        }
        catch (IOException | NullPointerException ex) {
            return -1;
        }
    }
    
    /**
     * Two bytes, low byte first. Example: bytes 0x34 then 0x12 give 0x1234.
     */
    private static short readShort() {
        try {
            return (short)(MainGame.resourceStream.read() | MainGame.resourceStream.read() << 8);
        }
        catch (IOException | NullPointerException ex) {
            return -1;
        }
    }
    
    /**
     * Four bytes, low byte first, packed into a signed int.
     */
    private static int readInt() {
        try {
            return MainGame.resourceStream.read() | MainGame.resourceStream.read() << 8 | MainGame.resourceStream.read() << 16 | MainGame.resourceStream.read() << 24;
        }
        catch (IOException | NullPointerException ex) {
            return -1;
        }
    }
    
    /**
     * Fills array from index 0 with readByte values and returns the same array, so a new array can
     * be passed inline. readShorts and readInts work the same way.
     */
    public static byte[] readBytes(final byte[] array) {
        for (byte i = 0; i < array.length; ++i) {
            array[i] = readByte();
        }
        return array;
    }
    
    public static short[] readShorts(final short[] array) {
        for (byte i = 0; i < array.length; ++i) {
            array[i] = readShort();
        }
        return array;
    }
    
    public static int[] readInts(final int[] array) {
        for (byte i = 0; i < array.length; ++i) {
            array[i] = readInt();
        }
        return array;
    }
    
    /**
     * Closes the stream and drops it. A stream that was never opened is ignored.
     */
    public static void closeResource() {
        try {
            MainGame.resourceStream.close();
        }
        catch (IOException | NullPointerException ex) {}
        MainGame.resourceStream = null;
        System.gc();
    }
    
    /**
     * Starts a tip that lasts total updateTip calls after the tip is chosen. While it is active,
     * renderState draws only the overlay and handleKeyEvent ignores keys until the tip is
     * finished.
     */
    public static void showTip(final int total) {
        MainGame.animCounter = 0;
        MainGame.roundIndex = 0;
        MainGame.totalRounds = total;
        MainGame.active = true;
        MainGame.dirty = true;
        MainGame.tipChosen = false;
        MainGame.showMeter = false;
        MainGame.finished = false;
        Config.setAllowedKeys(null);
        // The first updateTip call picks the tip at once.
        updateTip();
        System.gc();
    }
    
    public static void updateTip() {
        if (MainGame.active) {
            if (!MainGame.tipChosen) {
                // Text group 20 holds the tips. handleKeyEvent unloads it when the tip is
                // dismissed.
                Config.loadTexts(20);
                if (MainGame.usedCount == 90) {
                    MainGame.usedCount = 0;
                    MainGame.usedSlots = new boolean[90];
                }
                // Starts at a random slot 0..89, then takes the next unused slot upward, wrapping
                // at 90. Example: a start of 88 with 88 and 89 used gives 0 if slot 0 is free.
                MainGame.selectedIndex = (byte)(0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 90);
                while (MainGame.usedSlots[MainGame.selectedIndex]) {
                    MainGame.selectedIndex = (byte)((MainGame.selectedIndex + 1) % 90);
                }
                MainGame.usedSlots[MainGame.selectedIndex] = true;
                ++MainGame.usedCount;
                GameScreen3.selectFontColor(0, 0);
                // tipBodyY is where the body text starts: 10 pixels below the title's wrapped
                // height. Tip i uses title text 335 + 2i and body text 336 + 2i, so tip 5 uses 345
                // and 346.
                MainGame.tipBodyY = 10 + Config.rowHeight * Config.lineCount(335 + (MainGame.selectedIndex << 1), 156 + (GameScreen3.offsetX << 1));
                MainGame.tipChosen = true;
                Config.requestRepaint();
                return;
            }
            // Each later call counts one round. At totalRounds the tip finishes, once, and keys
            // are allowed again.
            if (++MainGame.roundIndex >= MainGame.totalRounds && !MainGame.finished) {
                MainGame.finished = true;
                MainGame.dirty = true;
                Config.flushRepaint();
                Config.flushRepaint();
                // Restores the key filter cleared in showTip. Until now keys were blocked.
                Config.setAllowedKeys(MainGame.keyCodeTable);
                System.gc();
            }
            // animCounter is 0 here on every call, since showTip and this branch are the only
            // places that set it, so each round requests a repaint.
            if (MainGame.animCounter++ == 0) {
                MainGame.animCounter = 0;
                Config.requestRepaint();
            }
        }
    }
    
    /**
     * Draws one of two modes: the loading meter of three rings, or the tip page. The tip page is
     * redrawn only when dirty, but its progress bar is drawn on every call.
     */
    public static void drawOverlay(final Graphics graphics) {
        if (MainGame.showMeter) {
            GameScreen3.drawFrame(graphics, MainGame.colorIndex);
            for (byte meter = 0; meter < 3; ++meter) {
                final int centerX = 51 + meter * 37 + GameScreen3.offsetX;
                // Meter m shows ring roundIndex - m, so the rings are staggered across the three
                // meters. Example: roundIndex 2 draws ring 2 (24 pixels) in meter 0, ring 1 (16
                // pixels) in meter 1 and nothing in meter 2.
                final byte ring = (byte)(MainGame.roundIndex - meter);
                graphics.setColor(GameScreen3.backgroundColors[MainGame.colorIndex]);
                graphics.fillArc(centerX - 16, 114 + GameScreen3.offsetY, 32, 32, 0, 360);
                if (ring > 0 && ring < 4) {
                    // Ring diameter is (ring+1)*8: 16, 24 or 32 px. Its thickness is half of
                    // ballSizes[ring-1], drawn as the colour disc minus a background disc.
                    final int diameter = ring + 1 << 3;
                    final byte sizeIndex = (byte)(ring - 1);
                    graphics.setColor(MainGame.colorTable[MainGame.colorIndex][ring]);
                    graphics.fillArc(centerX - (diameter >> 1), 130 - (diameter >> 1) + GameScreen3.offsetY, diameter, diameter, 0, 360);
                    graphics.setColor(GameScreen3.backgroundColors[MainGame.colorIndex]);
                    graphics.fillArc(centerX - (diameter >> 1) + (MainGame.ballSizes[sizeIndex] >> 1), 130 - (diameter >> 1) + (MainGame.ballSizes[sizeIndex] >> 1) + GameScreen3.offsetY, diameter - MainGame.ballSizes[sizeIndex], diameter - MainGame.ballSizes[sizeIndex], 0, 360);
                }
                // The 8-pixel centre dot uses column 0 of the colour row and is drawn for each
                // meter, with or without a ring.
                graphics.setColor(MainGame.colorTable[MainGame.colorIndex][0]);
                graphics.fillArc(centerX - 4, 126 + GameScreen3.offsetY, 8, 8, 0, 360);
            }
        }
        else {
            // dirty is set by showTip, updateTip, the blink timer in updateState and markDirty,
            // and is cleared after each redraw.
            if (MainGame.dirty) {
                GameScreen3.drawFrame(graphics, 1);
                GameScreen3.drawLabel(graphics, 334, 5 - GameScreen3.offsetX, 7 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
                GameScreen3.selectFontColor(0, 0);
                final int textWidth = 156 + (GameScreen3.offsetX << 1);
                GameScreen3.drawTextBox(graphics, 335 + (MainGame.selectedIndex << 1), 10 - GameScreen3.offsetX, 40, textWidth, 119, 0, Graphics.TOP | Graphics.LEFT);
                GameScreen3.drawTextBox(graphics, 336 + (MainGame.selectedIndex << 1), 10 - GameScreen3.offsetX, 40 + MainGame.tipBodyY, textWidth, Config.lineCount(336 + (MainGame.selectedIndex << 1), textWidth) * Config.rowHeight, 0, Graphics.TOP | Graphics.RIGHT);
                if (MainGame.finished) {
                    // Text 5 shows only while idleTimer is 500 or more, so once the tip is
                    // finished it blinks in step with updateState's timer.
                    if (MainGame.idleTimer >= 500) {
                        GameScreen3.drawText(graphics, 5, 88, 186 + GameScreen3.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
                }
                else {
                    GameScreen3.drawText(graphics, 4, 88, 186 + GameScreen3.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
                    GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)(-1));
                }
                MainGame.dirty = false;
            }
            GameScreen3.drawProgressBar(graphics, MainGame.roundIndex, MainGame.totalRounds);
        }
    }
    
    /**
     * colorIndex 1 selects the second colour row. totalRounds 5 makes advanceLoadingRings cycle
     * roundIndex through 0..5, of which only rings 1..3 are drawn.
     */
    public static void startLoadingRings() {
        MainGame.active = true;
        MainGame.finished = false;
        MainGame.showMeter = true;
        MainGame.colorIndex = 1;
        MainGame.roundIndex = 0;
        MainGame.totalRounds = 5;
        Config.startLoading();
        Config.requestRepaint();
    }
    
    public static void advanceLoadingRings() {
        if (MainGame.showMeter && ++MainGame.roundIndex > MainGame.totalRounds) {
            MainGame.roundIndex = 0;
        }
    }
    
    /**
     * Clears active but leaves showMeter set. showTip sets it back to false.
     */
    public static void stopLoadingRings() {
        Config.stopLoading();
        MainGame.active = false;
    }
    
    /**
     * Only the tip page uses dirty, so meter mode ignores the call.
     */
    public static void markDirty() {
        if (MainGame.active && !MainGame.showMeter) {
            MainGame.dirty = true;
        }
    }
    
    /**
     * entryIndex and entryMode are the text ids shown by the text pages (modes 1 and 2).
     * entryValue is the state whose successor, entryValue + 1, the restart confirm jumps to. The
     * fonts loaded here are released by clearSubmenu.
     */
    public static void openPauseMenu(final int entryIndex, final int entryMode, final int entryValue) {
        resetPanel();
        MainGame.menuIndex = 0;
        MainGame.pausedState = entryValue;
        MainGame.inSubMenu = true;
        MainGame.aboutTextId = entryIndex;
        MainGame.helpTextId = entryMode;
        MainGame.mode = 0;
        Sprites.ensureImage(72);
        Sprites.ensureImage(73);
        Config.loadFont(0, 0);
        Config.loadFont(3, 0);
        Config.loadFont(3, -1);
        MainGame.menuItems = new int[] { 18, 25, 26, 7, 19, 27 };
        // Centres the six 18-pixel rows on y 102: 102 - 5*18/2 = 57, so the rows sit at 57 to 147.
        MainGame.menuY = 102 - (MainGame.menuItems.length - 1) * 18 / 2;
    }
    
    /**
     * Closing the menu releases the three fonts loaded in openPauseMenu. Images 72 and 73 stay
     * loaded.
     */
    private static void clearSubmenu() {
        MainGame.menuItems = null;
        Config.unloadFont(0, 0);
        Config.unloadFont(3, 0);
        Config.unloadFont(3, -1);
        MainGame.inSubMenu = false;
    }
    
    /**
     * Draws a 7-pixel left cap at x 16, a middle tiled from x 23 over 130 pixels, and a right cap
     * at x 153, all cut from image 3 and centred on y.
     */
    private static void drawHighlightBar(final Graphics graphics, final int x, final int y) {
        GameScreen3.drawRegion(graphics, Sprites.getImage(3), 0, 0, 7, 18, 0, 16, y, Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.tileHorizontal(graphics, Sprites.getImage(3), 8, 0, 35, 18, 23, y, 130, Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.drawRegion(graphics, Sprites.getImage(3), 44, 0, 7, 18, 0, 153, y, Graphics.VCENTER | Graphics.LEFT);
    }
    
    private static void drawMenuBackground(final Graphics graphics) {
        GameScreen3.drawPanel(graphics, 5, 32, 166, 140, 0);
    }
    
    /**
     * Opens a plain text page. helpPage gives pose 1, which draws character 6 instead of character
     * 0.
     */
    public static void showPage(final int textId, final boolean helpPage) {
        MainGame.pageTextId = textId;
        resetPanel();
        if (helpPage) {
            MainGame.pagePose = 1;
        }
        else {
            MainGame.pagePose = 0;
        }
    }
    
    public static void handlePageKey(final int keyCode) {
        scrollText(keyCode);
    }
    
    public static void updatePage(final long elapsed) {
        updateSlide(elapsed);
    }
    
    /**
     * The page only scrolls and slides, and leaving it is up to the caller.
     */
    public static void drawPage(final Graphics graphics) {
        drawTextPanel(graphics, MainGame.pageTextId, MainGame.pagePose);
        GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
    }
    
    /**
     * Counts 3, 2, 1, 0 with 1000 ms per step. updateCountdown returns true once the 0 step runs
     * out, about 4000 ms after the start, and releases the three images loaded here.
     */
    public static void startCountdown() {
        MainGame.countdown = 3;
        MainGame.countdownTimer = 1000;
        Sprites.ensureImage(112);
        Sprites.ensureImage(113);
        Sprites.ensureImage(114);
    }
    
    public static boolean updateCountdown(final long elapsed) {
        if ((MainGame.countdownTimer = (int)(MainGame.countdownTimer - elapsed)) <= 0) {
            if (MainGame.countdown == 0) {
                Sprites.releaseImage(112);
                Sprites.releaseImage(113);
                Sprites.releaseImage(114);
                return true;
            }
            --MainGame.countdown;
            // The overshoot carries into the next step. Example: timer 20 and elapsed 50 give -30,
            // so the next step starts at 970.
            MainGame.countdownTimer = 1000 + MainGame.countdownTimer;
        }
        return false;
    }
    
    /**
     * In each 1000 ms step, the face shows frame 0 above 900, frame 1 down to 801 and frame 2
     * after that. The flash is drawn at 701..800, and the number of the current step is drawn only
     * from 900 down.
     */
    public static void drawCountdown(final Graphics graphics) {
        if (MainGame.countdownTimer > 900) {
            drawFaceSprite(graphics, (byte)0);
            return;
        }
        if (MainGame.countdownTimer > 800) {
            drawFaceSprite(graphics, (byte)1);
        }
        else {
            drawFaceSprite(graphics, (byte)2);
        }
        if (MainGame.countdownTimer > 700) {
            // Only for timer values 701..800 here, giving 0 for 800 down to 1 for 701..799. That
            // stays inside the two flashRects rows.
            final byte frame = (byte)((900 - MainGame.countdownTimer) / 100);
            GameScreen3.drawRegion(graphics, Sprites.getImage(113), MainGame.flashRects[frame][0], MainGame.flashRects[frame][1], MainGame.flashRects[frame][2], MainGame.flashRects[frame][3], 0, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }
        // countRects has one row per countdown value, 0..3.
        GameScreen3.drawRegion(graphics, Sprites.getImage(114), MainGame.countRects[MainGame.countdown][0], MainGame.countRects[MainGame.countdown][1], MainGame.countRects[MainGame.countdown][2], MainGame.countRects[MainGame.countdown][3], 0, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * The offsets in columns 4 and 5 are halved and added to the centre point 88, 102. Every row
     * sets them to 0.
     */
    private static void drawFaceSprite(final Graphics graphics, final byte frame) {
        GameScreen3.drawRegion(graphics, Sprites.getImage(112), MainGame.faceSpriteRects[frame][0], MainGame.faceSpriteRects[frame][1], MainGame.faceSpriteRects[frame][2], MainGame.faceSpriteRects[frame][3], 0, 88 + (MainGame.faceSpriteRects[frame][4] >> 1), 102 + (MainGame.faceSpriteRects[frame][5] >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * Loads images 36, 72, 73 and 2 up front and starts at state 3, where the first updateState
     * creates the habit panel. The intro page text starts as the first entry, 9.
     */
    public MainGame() {
        this.quitRequested = false;
        this.introPageTexts = new int[] { 9 };
        this.introPageText = this.introPageTexts[0];
        this.musicGroup = -1;
        this.introPage = 0;
        Sprites.ensureImage(36);
        Sprites.ensureImage(72);
        Sprites.ensureImage(73);
        Sprites.ensureImage(2);
        MainGame.gameState = 3;
    }
    
    /**
     * Runs one frame: the tip timer, the music, the modal pause menu, then the step for gameState.
     * Returns true once exit has been confirmed in the pause menu, or when the habit panel's key
     * handler set quitRequested.
     */
    public final boolean updateState(final long elapsed) {
        Config.tick();
        // While the tip overlay is active, idleTimer drives the blink. Once the tip is finished,
        // nothing below runs until a key dismisses it.
        if (MainGame.active) {
            MainGame.idleTimer -= (int)elapsed;
            if (MainGame.idleTimer < 500) {
                if (MainGame.finished && MainGame.idleTimer > 0) {
                    // Example: idleTimer 520 and elapsed 40 give 480, and 480 + 40 >= 500, so the
                    // frame that crosses 500 redraws and hides text 5. Before the tip finishes,
                    // each drop below 500 refills the timer to 1000 and redraws, which is about
                    // every 500 ms.
                    if (MainGame.idleTimer + elapsed >= 500L) {
                        MainGame.dirty = true;
                    }
                }
                else {
                    MainGame.idleTimer = 1000;
                    MainGame.dirty = true;
                }
            }
            if (MainGame.finished) {
                return false;
            }
        }
        this.updateMusic(MainGame.gameState);
        // Text pages 1 and 2 return to the list once their slide-out ends.
        if (MainGame.inSubMenu) {
            switch (MainGame.mode) {
                case 1:
                case 2: {
                    if (updateSlide(elapsed)) {
                        MainGame.mode = 0;
                        break;
                    }
                    break;
                }
            }
            // A plain assignment: the menu stays modal until exitConfirmed is set. Then the
            // state steps past the panel state and the panel is released.
            if (!(this.quitRequested = MainGame.exitConfirmed)) {
                return this.quitRequested;
            }
            // gameState moves one step forward and is handled by the switch below in the same
            // frame, after the habit panel's menu images are released.
            ++MainGame.gameState;
            ConfigFlags.releaseMenuImages();
            MainGame.habitPanel = null;
        }
        switch (MainGame.gameState) {
            // State 0 loads text group 2 for the intro screen, and state 2 unloads it before going
            // to state 3.
            case 0: {
                Config.loadTexts(2);
                this.introScreen = new IntroScreen();
                setScreen(1);
                break;
            }
            case 1: {
                this.introScreen.update(elapsed);
                break;
            }
            case 2: {
                try {
                    Config.unloadTexts(2);
                    this.introScreen = null;
                    setScreen(3);
                }
                catch (Exception ex) {}
                break;
            }
            case 3: {
                // The first visit creates the panel. Later visits run actions 0, 10, ..., 90 on
                // it, ten calls in all, before state 4 updates it.
                if (MainGame.habitPanel == null) {
                    MainGame.habitPanel = new ConfigFlags();
                }
                else {
                    this.introScreen = null;
                    for (byte slot = 0; slot < 100; slot += 10) {
                        ConfigFlags.runAction(slot);
                    }
                }
                setScreen(4);
                break;
            }
            case 4: {
                MainGame.habitPanel.update(elapsed);
                break;
            }
            // Each game uses a create, update and teardown triple, and stores its create state in
            // currentScreen so that setScreen can reopen it.
            case 6: {
                MainGame.shapeGame = new ShapeGame();
                MainGame.currentScreen = 6;
                setScreen(7);
                break;
            }
            case 7: {
                MainGame.shapeGame.update(elapsed);
                break;
            }
            case 8: {
                MainGame.shapeGame.stop();
                MainGame.shapeGame = null;
                System.gc();
                if (MainGame.pendingRestart) {
                    setScreen(3);
                    MainGame.pendingRestart = false;
                    break;
                }
                setScreen(12);
                break;
            }
            case 9: {
                MainGame.targetGame = new TargetGame();
                MainGame.currentScreen = 9;
                setScreen(10);
                break;
            }
            case 10: {
                MainGame.targetGame.update(elapsed);
                break;
            }
            // The four games run in the order 9, 6, 12, 15: each teardown opens the next create
            // state unless pendingRestart is set. State 17 ends the chain at state 54 and clears
            // currentScreen.
            case 11: {
                TargetGame.stop();
                MainGame.targetGame = null;
                System.gc();
                if (MainGame.pendingRestart) {
                    setScreen(3);
                    MainGame.pendingRestart = false;
                    break;
                }
                setScreen(6);
                break;
            }
            case 12: {
                MainGame.gameScreen4 = new GameScreen4();
                MainGame.currentScreen = 12;
                setScreen(13);
                break;
            }
            case 13: {
                MainGame.gameScreen4.update(elapsed);
                break;
            }
            case 14: {
                MainGame.gameScreen4.releaseResources();
                MainGame.gameScreen4 = null;
                System.gc();
                if (MainGame.pendingRestart) {
                    setScreen(3);
                    MainGame.pendingRestart = false;
                    break;
                }
                setScreen(15);
                break;
            }
            case 15: {
                MainGame.gameScreen = new GameScreen();
                MainGame.currentScreen = 15;
                setScreen(16);
                break;
            }
            case 16: {
                MainGame.gameScreen.update(elapsed);
                break;
            }
            case 17: {
                GameScreen.releaseResources();
                MainGame.gameScreen = null;
                System.gc();
                if (MainGame.pendingRestart) {
                    setScreen(3);
                    MainGame.pendingRestart = false;
                    break;
                }
                // With currentScreen at -1, a later pendingOpen jump goes to state 51.
                setScreen(54);
                MainGame.currentScreen = -1;
                break;
            }
            case 18: {
                this.settingsScreen = new SettingsScreen();
                setScreen(19);
                break;
            }
            case 19: {
                this.settingsScreen.update(elapsed);
                break;
            }
            case 20: {
                SettingsScreen.releaseAssets();
                this.settingsScreen = null;
                System.gc();
                setScreen(3);
                break;
            }
            case 21: {
                this.wordSearchGame = new WordSearchGame();
                setScreen(22);
                break;
            }
            case 22: {
                this.wordSearchGame.update(elapsed);
                break;
            }
            case 23: {
                Config.unloadTexts(12);
                Config.unloadTexts(2);
                Config.unloadTexts(3);
                WordSearchGame.releaseAssets();
                this.wordSearchGame = null;
                setScreen(3);
                break;
            }
            // State 54 saves with testTaken set before building the screen, so today's rating is
            // added to the history, and reloads so the day shift is applied. State 24 opens the
            // same screen without saving.
            case 24:
            case 54: {
                Config.loadTexts(10);
                if (MainGame.gameState == 54) {
                    saveData(false, true);
                    loadData();
                    this.journalScreen = new CalendarPuzzleScreen(true);
                }
                else {
                    this.journalScreen = new CalendarPuzzleScreen(false);
                }
                setScreen(25);
                break;
            }
            case 25: {
                this.journalScreen.update(elapsed);
                break;
            }
            case 26: {
                Config.unloadTexts(10);
                CalendarPuzzleScreen.releaseResources();
                this.journalScreen = null;
                setScreen(3);
                break;
            }
            case 27: {
                Config.loadTexts(14);
                this.meditationScreen = new MeditationScreen();
                setScreen(28);
                break;
            }
            case 28: {
                this.meditationScreen.update(elapsed);
                break;
            }
            case 29: {
                Config.unloadTexts(14);
                MeditationScreen.releaseImages();
                this.meditationScreen = null;
                setScreen(3);
                break;
            }
            // Text group 13 is loaded with groups 2, 3 and 4, and state 32 unloads all four.
            case 30: {
                Config.loadTexts(13);
                Config.loadTexts(2);
                Config.loadTexts(3);
                Config.loadTexts(4);
                this.gameScreen2 = new GameScreen2();
                setScreen(31);
                break;
            }
            case 31: {
                this.gameScreen2.update(elapsed);
                break;
            }
            case 32: {
                Config.unloadTexts(13);
                Config.unloadTexts(2);
                Config.unloadTexts(3);
                Config.unloadTexts(4);
                GameScreen2.clearResources();
                this.gameScreen2 = null;
                setScreen(3);
                break;
            }
            case 33: {
                Config.loadTexts(16);
                this.smileCountGame = new SmileCountGame();
                setScreen(34);
                break;
            }
            case 34: {
                this.smileCountGame.update(elapsed);
                break;
            }
            case 35: {
                Config.unloadTexts(16);
                this.smileCountGame.releaseImages();
                this.smileCountGame = null;
                setScreen(3);
                break;
            }
            case 36: {
                Config.loadTexts(15);
                this.reflectionScreen = new ReflectionScreen();
                setScreen(37);
                break;
            }
            case 37: {
                this.reflectionScreen.update(elapsed);
                break;
            }
            case 38: {
                ReflectionScreen.releaseImages();
                this.reflectionScreen = null;
                Config.unloadTexts(15);
                setScreen(3);
                break;
            }
            case 39: {
                Config.loadTexts(17);
                this.goalScreen = new GoalScreen();
                setScreen(40);
                break;
            }
            case 40: {
                this.goalScreen.update(elapsed);
                break;
            }
            case 41: {
                Config.unloadTexts(17);
                this.goalScreen.releaseTiles();
                this.goalScreen = null;
                setScreen(3);
                break;
            }
            case 42: {
                Config.loadTexts(18);
                this.fastTrackScreen = new FastTrackScreen();
                setScreen(43);
                break;
            }
            case 43: {
                this.fastTrackScreen.update(elapsed);
                break;
            }
            case 44: {
                Config.unloadTexts(18);
                FastTrackScreen.releaseAssets();
                this.fastTrackScreen = null;
                setScreen(3);
                break;
            }
            case 45: {
                Config.loadTexts(19);
                this.tutorialScreen = new TutorialScreen();
                setScreen(46);
                break;
            }
            case 46: {
                this.tutorialScreen.update(elapsed);
                break;
            }
            case 47: {
                Config.unloadTexts(19);
                TutorialScreen.releaseResources();
                this.tutorialScreen = null;
                setScreen(3);
                break;
            }
            case 48: {
                // State 48 only moves to 49, which slides the page in. Confirm on the last page
                // goes to state 50, which restarts at state 0.
                setScreen(49);
                break;
            }
            case 49: {
                if (updateSlide(elapsed)) {
                    // introPage indexes introPageTexts, which has one entry, so this always gives 9.
                    this.introPageText = this.introPageTexts[this.introPage];
                    break;
                }
                break;
            }
            case 50: {
                setScreen(0);
                break;
            }
            case 51: {
                // State 51 resets the panel so that state 52 can slide in the text chosen by
                // renderState.
                resetPanel();
                setScreen(52);
                break;
            }
            case 52: {
                updateSlide(elapsed);
                break;
            }
            case 53: {
                // Before the target game, state 53 returns to state 3 if a test was already taken
                // today, unless ConfigFlags.startedGame is set.
                if (!ConfigFlags.startedGame && MainGame.lastTestTime != -1L && (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L) < 1) {
                    setScreen(3);
                    break;
                }
                setScreen(9);
                break;
            }
            case 55: {
                this.quizScreen = new QuizScreen(MainGame.habitPanel);
                setScreen(56);
                break;
            }
            case 56: {
                // QuizScreen.state 0 builds nine labels, totals and levels in one screen order,
                // measures text 101 for the left arrow's position and moves to state 1. State 2
                // returns to state 3.
                final QuizScreen screen = this.quizScreen;
                switch (QuizScreen.state) {
                    case 0: {
                        screen.labelIds = new int[] { 83, 84, 85, 86, 87, 88, 89, 90, 91 };
                        screen.scoreTotals = new int[] { QuizScreen.totalOf(SettingsScreen.scores), QuizScreen.totalOf(WordSearchGame.bestScores), QuizScreen.totalOf(GameScreen2.bestScores), QuizScreen.totalOf(MeditationScreen.bestScores), QuizScreen.totalOf(SmileCountGame.bestScores), QuizScreen.totalOf(ReflectionScreen.bestScores), QuizScreen.totalOf(GoalScreen.bestScores), QuizScreen.totalOf(FastTrackScreen.bestScores), QuizScreen.totalOf(TutorialScreen.bestScores) };
                        screen.levelValues = new int[] { QuizScreen.levelOf(SettingsScreen.maxLevel), QuizScreen.levelOf(WordSearchGame.maxLevel), QuizScreen.levelOf(GameScreen2.unlockedLevel), QuizScreen.levelOf(MeditationScreen.unlockedLevels), QuizScreen.levelOf(SmileCountGame.unlockedLevel), QuizScreen.levelOf(ReflectionScreen.maxLevelReached), QuizScreen.levelOf(GoalScreen.maxLevel), QuizScreen.levelOf(FastTrackScreen.unlockedLevel), QuizScreen.levelOf(TutorialScreen.highestLevel) };
                        GameScreen3.selectFont(1, 1, -2);
                        screen.arrowWidth = Config.textWidth(Config.prepareText(Config.getString(101)));
                        Sprites.ensureImage(8);
                        QuizScreen.state = 1;
                        break;
                    }
                    case 2: {
                        setScreen(3);
                        break;
                    }
                }
                break;
            }
            case 57: {
                this.quizScreen = null;
                setScreen(3);
                break;
            }
            default: {}
        }
        return this.quitRequested;
    }
    
    /**
     * Draws only the overlay while it is active. Otherwise it draws a frame for the state, the
     * state's content, its soft keys, the character, and finally the pause menu on top.
     */
    public final void renderState(final Graphics graphics) {
        if (MainGame.active) {
            drawOverlay(graphics);
            return;
        }
        switch (MainGame.gameState) {
            case -1:
            case 4:
            case 5: {
                // In the habit panel states, frame 1 is used when the help or list panel has
                // reached phase 30, or screenState is 30 or more, and frame 0 otherwise. Nothing
                // is drawn while the panel is loading.
                if (MainGame.habitPanel != null && !ConfigFlags.isLoading()) {
                    if ((ConfigFlags.helpPanel != null && TimerPanel.phase >= 30) || (ConfigFlags.listScreen != null && CounterPanel.phase >= 30) || ConfigFlags.screenState >= 30) {
                        GameScreen3.drawFrame(graphics, 1);
                        break;
                    }
                    GameScreen3.drawFrame(graphics, 0);
                    break;
                }
                break;
            }
            // States 3 and 26 return at once and draw nothing, not even the pause menu.
            case 3:
            case 26: {
                return;
            }
            default: {
                GameScreen3.drawFrame(graphics, 1);
                break;
            }
        }
        switch (MainGame.gameState) {
            case -1: {
                drawMenu(graphics);
                break;
            }
            case 1: {
                this.introScreen.paint(graphics);
                break;
            }
            case 4: {
                MainGame.habitPanel.render(graphics);
                break;
            }
            case 7: {
                MainGame.shapeGame.paint(graphics);
                break;
            }
            case 10: {
                MainGame.targetGame.paint(graphics);
                break;
            }
            case 13: {
                MainGame.gameScreen4.paint(graphics);
                break;
            }
            case 16: {
                MainGame.gameScreen.paint(graphics);
                break;
            }
            case 19: {
                this.settingsScreen.paint(graphics);
                break;
            }
            case 22: {
                this.wordSearchGame.render(graphics);
                break;
            }
            case 25: {
                this.journalScreen.paint(graphics);
                break;
            }
            case 28: {
                this.meditationScreen.render(graphics);
                break;
            }
            case 31: {
                this.gameScreen2.paint(graphics);
                break;
            }
            case 34: {
                this.smileCountGame.paint(graphics);
                break;
            }
            case 37: {
                this.reflectionScreen.paint(graphics);
                break;
            }
            case 40: {
                this.goalScreen.paint(graphics);
                break;
            }
            case 43: {
                this.fastTrackScreen.render(graphics);
                break;
            }
            case 46: {
                this.tutorialScreen.render(graphics);
                break;
            }
            case 49: {
                drawTextPanel(graphics, this.introPageText, (byte)0);
                break;
            }
            case 52: {
                // Matches state 53: text 96 when a test was taken today and the game was not
                // started, and text 11 otherwise.
                if (!ConfigFlags.startedGame && MainGame.lastTestTime != -1L && (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L) < 1) {
                    drawTextPanel(graphics, 96, (byte)0);
                    break;
                }
                drawTextPanel(graphics, 11, (byte)0);
                break;
            }
            case 56: {
                final QuizScreen screen = this.quizScreen;
                switch (QuizScreen.state) {
                    case 1: {
                        ConfigFlags.drawTitle(graphics, 94);
                        GameScreen3.selectFont(1, 1, -2);
                        GameScreen3.drawText(graphics, 93, 10, 33, Graphics.TOP | Graphics.LEFT);
                        if (!screen.showTotals) {
                            GameScreen3.drawText(graphics, 92, 160, 33, Graphics.TOP | Graphics.RIGHT);
                            GameScreen3.drawRegion(graphics, Sprites.getImage(8), 12, 0, 12, 14, 0, 162, 35, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            GameScreen3.drawText(graphics, 101, 160, 33, Graphics.TOP | Graphics.RIGHT);
                            GameScreen3.drawRegion(graphics, Sprites.getImage(8), 0, 0, 12, 14, 0, 160 - screen.arrowWidth - 2, 35, Graphics.TOP | Graphics.RIGHT);
                        }
                        GameScreen3.selectFontColor(1, -1);
                        // One row per labelIds entry, 15 pixels apart below the heading at y 33.
                        // showTotals chooses the score totals, and otherwise the levels are shown.
                        for (int i = 0; i < screen.labelIds.length; ++i) {
                            GameScreen3.drawText(graphics, screen.labelIds[i], 10, 33 + (i + 1) * 15, Graphics.TOP | Graphics.LEFT);
                            if (!screen.showTotals) {
                                GameScreen3.drawString(graphics, Integer.toString(screen.levelValues[i]), 174, 33 + (i + 1) * 15, Graphics.TOP | Graphics.RIGHT);
                            }
                            else {
                                GameScreen3.drawString(graphics, Integer.toString(screen.scoreTotals[i]), 174, 33 + (i + 1) * 15, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                        GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
                        break;
                    }
                }
                break;
            }
        }
        switch (MainGame.gameState) {
            case -1: {
                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                break;
            }
            case 49: {
                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                break;
            }
            case 52: {
                if (MainGame.lastTestTime != -1L && (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L) < 1) {
                    GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                    break;
                }
                GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)4);
                break;
            }
        }
        // The character is drawn after the content so that it overlaps it. The help and list
        // panels each add their own character while below phase 30.
        if (MainGame.habitPanel != null) {
            switch (MainGame.gameState) {
                case -1: {
                    GameScreen3.drawCharacter(graphics, 0, 1, 0, false, ConfigFlags.panelVisible, false);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    if (!ConfigFlags.isLoading() && ConfigFlags.getScreenState() != 30 && ConfigFlags.helpPanel == null && ConfigFlags.listScreen == null && ConfigFlags.inMenu) {
                        GameScreen3.drawCharacter(graphics, 0, 1, ConfigFlags.scrollOffset, false, ConfigFlags.panelVisible, true);
                        break;
                    }
                    break;
                }
            }
            if (ConfigFlags.helpPanel != null && TimerPanel.phase < 30) {
                GameScreen3.drawCharacter(graphics, 6, 1, ConfigFlags.scrollOffset, false, ConfigFlags.panelVisible, true);
            }
            if (ConfigFlags.listScreen != null && CounterPanel.phase < 30) {
                GameScreen3.drawCharacter(graphics, 0, 1, ConfigFlags.scrollOffset, false, true, true);
            }
        }
        // The pause menu is drawn over the current state, so that state stays visible beneath it.
        if (MainGame.inSubMenu) {
            GameScreen3.drawSoftKeyCorners(graphics);
            switch (MainGame.mode) {
                case 0: {
                    drawMenuBackground(graphics);
                    for (int i = 0; i < MainGame.menuItems.length; ++i) {
                        if (i == MainGame.menuIndex) {
                            GameScreen3.selectFont(3, -1, -2);
                            drawHighlightBar(graphics, 88, MainGame.menuY + i * 18);
                        }
                        else {
                            GameScreen3.selectFont(3, 0, -2);
                        }
                        GameScreen3.drawText(graphics, MainGame.menuItems[i], 88, MainGame.menuY + i * 18, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)(-1));
                    break;
                }
                case 1: {
                    drawTextPanel(graphics, MainGame.aboutTextId, (byte)0);
                    GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
                    break;
                }
                case 2: {
                    drawTextPanel(graphics, MainGame.helpTextId, (byte)1);
                    GameScreen3.drawSoftKeys(graphics, (byte)(-1), (byte)4);
                    break;
                }
                case 3: {
                    drawMenuBackground(graphics);
                    GameScreen3.selectFont(0, 0, 0);
                    GameScreen3.drawText(graphics, 6, 88, 70, Graphics.HCENTER | Graphics.VCENTER);
                    // The bar sits at y 105 when menuToggle is set and at 125 otherwise, and the
                    // highlighted entry uses font colour -1.
                    drawHighlightBar(graphics, 88, MainGame.menuToggle ? 105 : 125);
                    GameScreen3.selectFont(3, MainGame.menuToggle ? -1 : 0, -2);
                    GameScreen3.drawText(graphics, 54, 88, 105, Graphics.HCENTER | Graphics.VCENTER);
                    GameScreen3.selectFont(3, MainGame.menuToggle ? 0 : -1, -2);
                    GameScreen3.drawText(graphics, 55, 88, 125, Graphics.HCENTER | Graphics.VCENTER);
                    GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)4);
                    break;
                }
                case 4:
                case 5: {
                    drawMenuBackground(graphics);
                    GameScreen3.selectFont(0, 0, -2);
                    final int textHeight = Config.lineCount(35, 166) * Config.rowHeight;
                    // Text 35 is centred in the 140-pixel panel. Example: textHeight 60 gives y 32
                    // + 40 = 72.
                    GameScreen3.drawTextBox(graphics, 35, 5, 32 + (140 - textHeight >> 1), 166, textHeight, 0, Graphics.TOP | Graphics.HCENTER);
                    GameScreen3.drawSoftKeys(graphics, (byte)0, (byte)4);
                    break;
                }
            }
        }
    }
    
    /**
     * Keys go first to the tip overlay, then to the pause menu, then to the current state's
     * screen.
     */
    public final void handleKeyEvent(final int keyCode) {
        if (MainGame.active) {
            // Once the tip is finished, any key dismisses it and frees its images and texts, and
            // 8192 also moves gameState one step forward. Before it finishes, keys are ignored.
            if (MainGame.finished) {
                switch (keyCode) {
                    case 8192: {
                        setScreen(MainGame.gameState + 1);
                        break;
                    }
                }
                Sprites.releaseImage(76);
                switch (MainGame.gameState) {
                    case 7:
                    case 10:
                    case 13:
                    case 16: {
                        Sprites.releaseImage(78);
                        break;
                    }
                }
                Config.unloadTexts(20);
                MainGame.tipChosen = false;
                MainGame.active = false;
                System.gc();
            }
            return;
        }
        if (MainGame.inSubMenu) {
            switch (MainGame.mode) {
                case 0: {
                    switch (keyCode) {
                        case 4:
                        case 131072: {
                            // Up and down wrap around the entries. Example: index 0 and up gives
                            // (0 - 1 + 6) % 6 = 5.
                            MainGame.menuIndex = (MainGame.menuIndex - 1 + MainGame.menuItems.length) % MainGame.menuItems.length;
                            return;
                        }
                        case 32:
                        case 4096:
                        case 16384: {
                            // The action follows the entry's text id: 18 closes the menu, 25 and
                            // 26 open the text pages (resetting the panel so they slide in), 7
                            // opens the sound toggle, 19 the restart confirm and 27 the exit
                            // confirm.
                            switch (MainGame.menuItems[MainGame.menuIndex]) {
                                case 7: {
                                    MainGame.mode = 3;
                                    return;
                                }
                                case 18: {
                                    clearSubmenu();
                                    return;
                                }
                                case 19: {
                                    MainGame.mode = 4;
                                    return;
                                }
                                case 25: {
                                    MainGame.mode = 1;
                                    resetPanel();
                                    return;
                                }
                                case 26: {
                                    MainGame.mode = 2;
                                    resetPanel();
                                    return;
                                }
                                case 27: {
                                    MainGame.mode = 5;
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 256:
                        case 262144: {
                            MainGame.menuIndex = (MainGame.menuIndex + 1 + MainGame.menuItems.length) % MainGame.menuItems.length;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 1:
                case 2: {
                    switch (keyCode) {
                        case 4:
                        case 256:
                        case 131072:
                        case 262144: {
                            scrollText(keyCode);
                            return;
                        }
                        case 8192: {
                            // Back starts the slide-out, and updateState returns to the list when
                            // it ends.
                            MainGame.swipeState = 2;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 3: {
                    // handleToggleKey returns true on confirm, and on back outside state -1, so
                    // both return to the list.
                    if (handleToggleKey(keyCode)) {
                        MainGame.mode = 0;
                    }
                    if (keyCode == 8192) {
                        MainGame.mode = 0;
                    }
                    return;
                }
                case 4: {
                    switch (keyCode) {
                        case 4096: {
                            switch (MainGame.gameState) {
                                case 7:
                                case 10:
                                case 13:
                                case 16: {
                                    MainGame.pendingRestart = true;
                                    break;
                                }
                            }
                            clearSubmenu();
                            // Jumps to pausedState + 1, which relies on that screen's states being
                            // laid out as create/update/teardown.
                            setScreen(MainGame.pausedState + 1);
                            ConfigFlags.setState(1);
                            return;
                        }
                        case 8192: {
                            MainGame.mode = 0;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 5: {
                    switch (keyCode) {
                        case 4096: {
                            // The next updateState sees the flag and returns true.
                            MainGame.exitConfirmed = true;
                            return;
                        }
                        case 8192: {
                            MainGame.mode = 0;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                default: {
                    return;
                }
            }
        }
        switch (MainGame.gameState) {
            case -1: {
                // On the first screen, confirming the sound choice opens the intro pages when no
                // save data exists, and the habit panel state 3 otherwise. gameState is written
                // directly, so pendingOpen has no effect here.
                if (handleToggleKey(keyCode)) {
                    if (!MainGame.hasSaveData) {
                        MainGame.gameState = 48;
                        return;
                    }
                    MainGame.gameState = 3;
                    return;
                }
                break;
            }
            case 1: {
                this.introScreen.keyPressed(keyCode);
                break;
            }
            case 4: {
                this.quitRequested = MainGame.habitPanel.handleKey(keyCode);
                break;
            }
            case 7: {
                if (MainGame.shapeGame != null) {
                    MainGame.shapeGame.keyPressed(keyCode);
                    break;
                }
                break;
            }
            case 10: {
                MainGame.targetGame.keyPressed(keyCode);
                break;
            }
            case 13: {
                MainGame.gameScreen4.keyPressed(keyCode);
                break;
            }
            case 16: {
                MainGame.gameScreen.handleKey(keyCode);
                break;
            }
            case 19: {
                this.settingsScreen.keyPressed(keyCode);
                break;
            }
            case 22: {
                this.wordSearchGame.handleKey(keyCode);
                break;
            }
            case 25: {
                this.journalScreen.handleKey(keyCode);
                break;
            }
            case 28: {
                this.meditationScreen.onKey(keyCode);
                break;
            }
            case 31: {
                this.gameScreen2.handleKey(keyCode);
                break;
            }
            case 34: {
                this.smileCountGame.handleKey(keyCode);
                break;
            }
            case 37: {
                this.reflectionScreen.handleKey(keyCode);
                break;
            }
            case 40: {
                this.goalScreen.onKey(keyCode);
                break;
            }
            case 43: {
                this.fastTrackScreen.handleKey(keyCode);
                break;
            }
            case 46: {
                this.tutorialScreen.handleKey(keyCode);
                break;
            }
            case 49: {
                switch (keyCode) {
                    case 4:
                    case 256:
                    case 131072:
                    case 262144: {
                        scrollText(keyCode);
                        return;
                    }
                    case 32:
                    case 4096:
                    case 16384: {
                        // introPageTexts has one entry, so confirm always goes to state 50 and then
                        // to 0.
                        if (this.introPage < this.introPageTexts.length - 1) {
                            ++this.introPage;
                            setScreen(48);
                            MainGame.swipeState = 2;
                            return;
                        }
                        setScreen(50);
                        break;
                    }
                }
                return;
            }
            case 52: {
                // Up and down scroll the text, 4096, 16384 and 32 move on to state 53, and 8192
                // leaves to state 3 only if no test was taken today.
                if (keyCode == 131072 || keyCode == 262144 || keyCode == 4 || keyCode == 256) {
                    scrollText(keyCode);
                }
                if (keyCode == 16384 || keyCode == 4096 || keyCode == 32) {
                    setScreen(53);
                }
                if (keyCode == 8192 && (MainGame.lastTestTime == -1L || (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L) >= 1)) {
                    setScreen(3);
                    return;
                }
                break;
            }
            case 55: {
                break;
            }
            case 56: {
                final QuizScreen screen = this.quizScreen;
                switch (QuizScreen.state) {
                    case 1: {
                        switch (keyCode) {
                            // Left and right switch between levels and score totals. Key 8192
                            // frees the arrow image and ends the screen through state 2.
                            case 16:
                            case 32768: {
                                screen.showTotals = false;
                                return;
                            }
                            case 64:
                            case 65536: {
                                screen.showTotals = true;
                                return;
                            }
                            case 8192: {
                                Sprites.releaseImage(8);
                                QuizScreen.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {}
        }
    }
    
    public static void randomizeJournal() {
        CalendarPuzzleScreen.dayStates = new int[90];
        for (int i = 0; i < CalendarPuzzleScreen.dayStates.length; ++i) {
            // Values run 3..10, with 10 replaced by 0, so each day gets 0 or 3..9. Example: a
            // remainder of 7 gives 10, which becomes 0.
            CalendarPuzzleScreen.dayStates[i] = 0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 8 + 3;
            if (CalendarPuzzleScreen.dayStates[i] == 10) {
                CalendarPuzzleScreen.dayStates[i] = 0;
            }
        }
    }
    
    /**
     * Sets the filled count of each slot to 0. slotFilled must already exist.
     */
    public static void clearCounts() {
        for (int i = 0; i < ConfigFlags.slotFilled.length; ++i) {
            ConfigFlags.slotFilled[i] = 0;
        }
    }
    
    /**
     * Entering state 4 resets Config.idleTicks. A pending reopen overrides the requested state
     * once, then is cleared.
     */
    public static void setScreen(final int gameState) {
        if (gameState == 4) {
            Config.idleTicks = 0;
        }
        if (MainGame.pendingOpen) {
            if (MainGame.currentScreen == -1) {
                MainGame.currentScreen = 51;
            }
            MainGame.gameState = MainGame.currentScreen;
            MainGame.pendingOpen = false;
            return;
        }
        MainGame.gameState = gameState;
    }
    
    /**
     * Writes the whole game state to record 0. While ConfigFlags.startedGame is set, nothing is
     * written and true is returned. reset writes an empty history, and testTaken stamps
     * lastTestTime and adds today's rating. The field order below must match loadData exactly.
     */
    public static boolean saveData(final boolean reset, final boolean testTaken) {
        boolean saved = true;
        if (ConfigFlags.startedGame) {
            return saved;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The id count goes first so loadData can size itemIds. slotFilled and slotLevel
            // follow without counts, and loadData reads them at itemIds' length.
            dataOutputStream.writeInt(ConfigFlags.itemIds.length);
            for (int i = 0; i < ConfigFlags.itemIds.length; ++i) {
                dataOutputStream.writeInt(ConfigFlags.itemIds[i]);
            }
            for (int j = 0; j < ConfigFlags.slotFilled.length; ++j) {
                dataOutputStream.writeByte(ConfigFlags.slotFilled[j]);
            }
            for (int k = 0; k < ConfigFlags.slotLevel.length; ++k) {
                dataOutputStream.writeByte(ConfigFlags.slotLevel[k]);
            }
            dataOutputStream.writeInt(ConfigFlags.slotCount);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame57);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame58);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame59);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame60);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame61);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame62);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame63);
            dataOutputStream.writeByte(ConfigFlags.slotOfGame64);
            dataOutputStream.writeBoolean(MainGame.soundEnabled);
            dataOutputStream.writeByte(MainGame.savedLanguage);
            // Names are written as UTF strings with no count, and loadData reads
            // IntroScreen.names.length of them.
            for (int l = 0; l < IntroScreen.names.length; ++l) {
                dataOutputStream.writeUTF(IntroScreen.names[l]);
            }
            dataOutputStream.writeInt(IntroScreen.getColourId());
            dataOutputStream.writeInt(IntroScreen.getPastimeId());
            dataOutputStream.writeInt(IntroScreen.getLuckyNumber());
            dataOutputStream.writeInt(Sprites.lastSelection);
            // With reset set, all nine help flags are stored as true, so these screens show their help
            // again after the next load. The flag count must stay nine either way, since loadData
            // always reads nine.
            if (!reset) {
                dataOutputStream.writeBoolean(SmileCountGame.firstRun);
                dataOutputStream.writeBoolean(FastTrackScreen.firstRun);
                dataOutputStream.writeBoolean(GameScreen2.tutorialPending);
                dataOutputStream.writeBoolean(SettingsScreen.showHelp);
                dataOutputStream.writeBoolean(GoalScreen.firstRun);
                dataOutputStream.writeBoolean(MeditationScreen.firstRun);
                dataOutputStream.writeBoolean(ReflectionScreen.firstRun);
                dataOutputStream.writeBoolean(TutorialScreen.firstRun);
                dataOutputStream.writeBoolean(WordSearchGame.firstRun);
            }
            else {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
            }
            dataOutputStream.writeBoolean(GameScreen4.tutorialMode);
            dataOutputStream.writeBoolean(ShapeGame.tutorialMode);
            dataOutputStream.writeBoolean(GameScreen.showTutorial);
            dataOutputStream.writeBoolean(TargetGame.tutorialMode);
            dataOutputStream.writeInt(GameScreen3.characterVariant);
            // The last play time is refreshed when testTaken is set, or when the history is all zero and
            // a play day was already recorded. A -1 (never played) is kept in the second case.
            if (testTaken || (CalendarPuzzleScreen.allDaysZero() && MainGame.lastTestTime != -1L)) {
                MainGame.lastTestTime = System.currentTimeMillis();
            }
            // lastSaveTime is stamped on every save, and readHistory later measures the day shift
            // from it.
            MainGame.lastSaveTime = System.currentTimeMillis();
            dataOutputStream.writeLong(MainGame.lastTestTime);
            dataOutputStream.writeLong(MainGame.lastSaveTime);
            writeStateTable(dataOutputStream);
            writeHistory(dataOutputStream, reset, testTaken);
            byteArrayOutputStream.toByteArray();
            // Config.writeRecord stores the buffered bytes as record 0, which loadData opens.
            Config.writeRecord(0, byteArrayOutputStream);
        }
        catch (IOException ex) {
            saved = false;
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                System.gc();
                return saved;
            }
            catch (Exception ex2) {
                return false;
            }
        }
        catch (Exception ex) {
            saved = false;
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                System.gc();
                return saved;
            }
            catch (Exception ex2) {
                return false;
            }
        }
        catch (Throwable t) {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                System.gc();
            }
            catch (Exception ex2) {}
            throw t;
        }
        try {
            dataOutputStream.flush();
            dataOutputStream.close();
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            saved = false;
        }
        return saved;
    }
    
    /**
     * For each of the nine screens: every best score as an int, then its level as one byte.
     * readStateTable reads the same order, so the array lengths must not change between save and
     * load.
     */
    private static void writeStateTable(final DataOutputStream dataOutputStream) throws IOException {
        for (int i = 0; i < WordSearchGame.bestScores.length; ++i) {
            dataOutputStream.writeInt(WordSearchGame.bestScores[i]);
        }
        dataOutputStream.writeByte(WordSearchGame.maxLevel);
        for (int i = 0; i < SettingsScreen.scores.length; ++i) {
            dataOutputStream.writeInt(SettingsScreen.scores[i]);
        }
        dataOutputStream.writeByte(SettingsScreen.maxLevel);
        for (int i = 0; i < SmileCountGame.bestScores.length; ++i) {
            dataOutputStream.writeInt(SmileCountGame.bestScores[i]);
        }
        dataOutputStream.writeByte(SmileCountGame.unlockedLevel);
        for (int i = 0; i < FastTrackScreen.bestScores.length; ++i) {
            dataOutputStream.writeInt(FastTrackScreen.bestScores[i]);
        }
        dataOutputStream.writeByte(FastTrackScreen.unlockedLevel);
        for (int i = 0; i < GameScreen2.bestScores.length; ++i) {
            dataOutputStream.writeInt(GameScreen2.bestScores[i]);
        }
        dataOutputStream.writeByte(GameScreen2.unlockedLevel);
        for (int i = 0; i < GoalScreen.bestScores.length; ++i) {
            dataOutputStream.writeInt(GoalScreen.bestScores[i]);
        }
        dataOutputStream.writeByte(GoalScreen.maxLevel);
        for (int i = 0; i < MeditationScreen.bestScores.length; ++i) {
            dataOutputStream.writeInt(MeditationScreen.bestScores[i]);
        }
        dataOutputStream.writeByte(MeditationScreen.unlockedLevels);
        for (int i = 0; i < ReflectionScreen.bestScores.length; ++i) {
            dataOutputStream.writeInt(ReflectionScreen.bestScores[i]);
        }
        dataOutputStream.writeByte(ReflectionScreen.maxLevelReached);
        for (int i = 0; i < TutorialScreen.bestScores.length; ++i) {
            dataOutputStream.writeInt(TutorialScreen.bestScores[i]);
        }
        dataOutputStream.writeByte(TutorialScreen.highestLevel);
    }
    
    // writes the 90 daily entries, padded with -1
    private static void writeHistory(final DataOutputStream dataOutputStream, final boolean reset, final boolean testTaken) throws IOException {
        final byte[] days = CalendarPuzzleScreen.toByteArray();
        // An empty or all-zero history is written as ninety -1 bytes and cleared in memory.
        if (days.length != 0 && !CalendarPuzzleScreen.allDaysZero()) {
            int pos = 0;
            if (days[89] != -1) {
                // all slots are used, so the first entry is skipped
                pos = 1;
            }
            // pos - start is the count of bytes written, whether the oldest entry was skipped or not.
            final int start = pos;
            // With reset set, no entries are written and every remaining slot is padded with -1.
            if (!reset) {
                if (testTaken) {
                    // Copies entries up to the first -1, but stops early at a 0 that is the last
                    // used entry, so the rating takes its place. Example: 3, 5, 0, -1 writes 3, 5,
                    // the rating, then 87 padding bytes, 90 in all.
                    while (pos < 90 && days[pos] != -1 && (pos + 1 < 90 && days[pos + 1] != -1 || days[pos] != 0)) {
                        dataOutputStream.writeByte(days[pos++]);
                    }
                    dataOutputStream.writeByte((byte)GameScreen.computeRating());
                    ++pos;
                }
                else {
                    while (pos < 90 && days[pos] != -1) {
                        dataOutputStream.writeByte(days[pos++]);
                    }
                }
            }
            // Example: a full history ending in 7, with testTaken set, writes entries 1 to 89,
            // then the rating, and no padding.
            while (pos < 90 + start) {
                dataOutputStream.writeByte(-1);
                ++pos;
            }
            return;
        }
        for (int i = 0; i < 90; ++i) {
            dataOutputStream.writeByte(-1);
        }
        CalendarPuzzleScreen.clearDays();
    }
    
    /**
     * Reads record 0 in saveData's order, overwriting the static fields as it goes. On a read
     * error, the fields read so far keep their loaded values and false is returned.
     */
    public static boolean loadData() {
        DataInputStream dataInputStream = null;
        boolean loaded;
        try {
            dataInputStream = new DataInputStream(Config.openRecord(0));
            final int count = dataInputStream.readInt();
            // An existing itemIds keeps its length, and the stored count is then not used.
            // slotLevel and slotFilled are recreated at that length on every load.
            if (ConfigFlags.itemIds == null) {
                ConfigFlags.itemIds = new int[count];
            }
            for (int i = 0; i < ConfigFlags.itemIds.length; ++i) {
                ConfigFlags.itemIds[i] = dataInputStream.readInt();
            }
            ConfigFlags.slotLevel = new byte[ConfigFlags.itemIds.length];
            ConfigFlags.slotFilled = new byte[ConfigFlags.itemIds.length];
            for (int j = 0; j < ConfigFlags.slotFilled.length; ++j) {
                ConfigFlags.slotFilled[j] = dataInputStream.readByte();
            }
            for (int k = 0; k < ConfigFlags.slotLevel.length; ++k) {
                ConfigFlags.slotLevel[k] = dataInputStream.readByte();
            }
            ConfigFlags.slotCount = dataInputStream.readInt();
            ConfigFlags.slotOfGame57 = dataInputStream.readByte();
            ConfigFlags.slotOfGame58 = dataInputStream.readByte();
            ConfigFlags.slotOfGame59 = dataInputStream.readByte();
            ConfigFlags.slotOfGame60 = dataInputStream.readByte();
            ConfigFlags.slotOfGame61 = dataInputStream.readByte();
            ConfigFlags.slotOfGame62 = dataInputStream.readByte();
            ConfigFlags.slotOfGame63 = dataInputStream.readByte();
            ConfigFlags.slotOfGame64 = dataInputStream.readByte();
            MainGame.soundEnabled = dataInputStream.readBoolean();
            // menuToggle follows the loaded sound choice, so the sound toggle opens on the saved
            // value.
            MainGame.menuToggle = MainGame.soundEnabled;
            MainGame.savedLanguage = dataInputStream.readByte();
            for (int l = 0; l < IntroScreen.names.length; ++l) {
                IntroScreen.names[l] = dataInputStream.readUTF();
            }
            IntroScreen.setColourId(dataInputStream.readInt());
            IntroScreen.setPastimeId(dataInputStream.readInt());
            IntroScreen.setLuckyNumber(dataInputStream.readInt());
            Sprites.lastSelection = dataInputStream.readInt();
            SmileCountGame.firstRun = dataInputStream.readBoolean();
            FastTrackScreen.firstRun = dataInputStream.readBoolean();
            GameScreen2.tutorialPending = dataInputStream.readBoolean();
            SettingsScreen.showHelp = dataInputStream.readBoolean();
            GoalScreen.firstRun = dataInputStream.readBoolean();
            MeditationScreen.firstRun = dataInputStream.readBoolean();
            ReflectionScreen.firstRun = dataInputStream.readBoolean();
            TutorialScreen.firstRun = dataInputStream.readBoolean();
            WordSearchGame.firstRun = dataInputStream.readBoolean();
            GameScreen4.tutorialMode = dataInputStream.readBoolean();
            ShapeGame.tutorialMode = dataInputStream.readBoolean();
            GameScreen.showTutorial = dataInputStream.readBoolean();
            TargetGame.tutorialMode = dataInputStream.readBoolean();
            GameScreen3.characterVariant = dataInputStream.readInt();
            MainGame.lastTestTime = dataInputStream.readLong();
            MainGame.lastSaveTime = dataInputStream.readLong();
            readStateTable(dataInputStream);
            // readHistory comes last, so the bytes it leaves unread on its clearing path affect no
            // other field.
            readHistory(dataInputStream);
            dataInputStream.close();
            loaded = true;
        }
        catch (IOException ex2) {
            loaded = false;
        }
        catch (Exception ex) {
            loaded = false;
        }
        finally {
            System.gc();
        }
        return loaded;
    }
    
    /**
     * Reads the nine screens' scores and levels in writeStateTable's order.
     */
    private static void readStateTable(final DataInputStream dataInputStream) throws IOException {
        for (int i = 0; i < WordSearchGame.bestScores.length; ++i) {
            WordSearchGame.bestScores[i] = dataInputStream.readInt();
        }
        WordSearchGame.maxLevel = dataInputStream.readByte();
        for (int i = 0; i < SettingsScreen.scores.length; ++i) {
            SettingsScreen.scores[i] = dataInputStream.readInt();
        }
        SettingsScreen.maxLevel = dataInputStream.readByte();
        for (int i = 0; i < SmileCountGame.bestScores.length; ++i) {
            SmileCountGame.bestScores[i] = dataInputStream.readInt();
        }
        SmileCountGame.unlockedLevel = dataInputStream.readByte();
        for (int i = 0; i < FastTrackScreen.bestScores.length; ++i) {
            FastTrackScreen.bestScores[i] = dataInputStream.readInt();
        }
        FastTrackScreen.unlockedLevel = dataInputStream.readByte();
        for (int i = 0; i < GameScreen2.bestScores.length; ++i) {
            GameScreen2.bestScores[i] = dataInputStream.readInt();
        }
        GameScreen2.unlockedLevel = dataInputStream.readByte();
        for (int i = 0; i < GoalScreen.bestScores.length; ++i) {
            GoalScreen.bestScores[i] = dataInputStream.readInt();
        }
        GoalScreen.maxLevel = dataInputStream.readByte();
        for (int i = 0; i < MeditationScreen.bestScores.length; ++i) {
            MeditationScreen.bestScores[i] = dataInputStream.readInt();
        }
        MeditationScreen.unlockedLevels = dataInputStream.readByte();
        for (int i = 0; i < ReflectionScreen.bestScores.length; ++i) {
            ReflectionScreen.bestScores[i] = dataInputStream.readInt();
        }
        ReflectionScreen.maxLevelReached = dataInputStream.readByte();
        for (int i = 0; i < TutorialScreen.bestScores.length; ++i) {
            TutorialScreen.bestScores[i] = dataInputStream.readInt();
        }
        TutorialScreen.highestLevel = dataInputStream.readByte();
    }
    
    // reads the 90 daily entries and moves them by the days passed since the last save
    private static void readHistory(final DataInputStream dataInputStream) throws IOException {
        int daysSincePlay = 0;
        if (MainGame.lastTestTime != -1L) {
            daysSincePlay = (int)(System.currentTimeMillis() / 86400000L - MainGame.lastTestTime / 86400000L);
        }
        int daysSinceSave = 0;
        if (MainGame.lastSaveTime != -1L) {
            daysSinceSave = (int)(System.currentTimeMillis() / 86400000L - MainGame.lastSaveTime / 86400000L);
        }
        CalendarPuzzleScreen.dayStates = new int[90];
        // The history is kept only if both day counts are 0 or more and the last test was less
        // than 90 days ago. Otherwise it is cleared, both times are set to -1, and the stored
        // bytes are not read.
        if (daysSincePlay >= 0 && daysSinceSave >= 0 && daysSincePlay < 90) {
            // When either count is 0, the bytes are taken as stored, with no days added.
            if (daysSinceSave == 0 || daysSincePlay == 0) {
                for (byte i = 0; i < 90; ++i) {
                    CalendarPuzzleScreen.dayStates[i] = dataInputStream.readByte();
                }
            }
            else {
                boolean foundFree = false;
                final byte[] days = new byte[90];
                byte firstFree = 90;
                // The first -1 marks the first free slot (firstFree), and all later bytes are still read
                // so the stream stays aligned.
                // A full history has no -1, so firstFree stays 90 and it moves by all the days passed.
                for (byte i = 0; i < 90; ++i) {
                    days[i] = dataInputStream.readByte();
                    if (!foundFree && days[i] == -1) {
                        firstFree = i;
                        foundFree = true;
                    }
                }
                // If fewer free slots remain than days passed, the entries move left by the excess and the
                // freed tail is zeroed. Example: first free slot 85 and 10 days passed, so 5 < 10,
                // entries 5..84 move to 0..79 and slots 80..89 become 0. Otherwise daysSinceSave zero days
                // are written from the first free slot onward.
                if (90 - firstFree < daysSinceSave) {
                    final int shift = daysSinceSave - (90 - firstFree);
                    for (int i = shift; i < 90; ++i) {
                        days[i - shift] = days[i];
                    }
                    for (int j = 90 - daysSinceSave; j < 90; ++j) {
                        days[j] = 0;
                    }
                }
                else {
                    // Example: first free slot 40 and 3 days passed set slots 40, 41 and 42 to 0.
                    for (int k = firstFree; k < firstFree + daysSinceSave; ++k) {
                        days[k] = 0;
                    }
                }
                for (byte i = 0; i < 90; ++i) {
                    CalendarPuzzleScreen.dayStates[i] = days[i];
                }
            }
        }
        else {
            CalendarPuzzleScreen.clearDays();
            MainGame.lastTestTime = -1L;
            MainGame.lastSaveTime = -1L;
        }
    }
    
    /**
     * Zeroes every score and level, resets the habit data and day history, and turns all help
     * flags back on. hasSaveData is set false and lastTestTime set to -1. Returns false only if
     * deleting the record store fails, after the in-memory reset has already happened.
     */
    public static boolean clearAllData() {
        for (int i = 0; i < WordSearchGame.bestScores.length; ++i) {
            WordSearchGame.bestScores[i] = 0;
        }
        WordSearchGame.maxLevel = 0;
        for (int i = 0; i < SettingsScreen.scores.length; ++i) {
            SettingsScreen.scores[i] = 0;
        }
        SettingsScreen.maxLevel = 0;
        for (int i = 0; i < SmileCountGame.bestScores.length; ++i) {
            SmileCountGame.bestScores[i] = 0;
        }
        SmileCountGame.unlockedLevel = 0;
        for (int i = 0; i < FastTrackScreen.bestScores.length; ++i) {
            FastTrackScreen.bestScores[i] = 0;
        }
        FastTrackScreen.unlockedLevel = 0;
        for (int i = 0; i < GameScreen2.bestScores.length; ++i) {
            GameScreen2.bestScores[i] = 0;
        }
        GameScreen2.unlockedLevel = 0;
        for (int i = 0; i < GoalScreen.bestScores.length; ++i) {
            GoalScreen.bestScores[i] = 0;
        }
        GoalScreen.maxLevel = 0;
        for (int i = 0; i < MeditationScreen.bestScores.length; ++i) {
            MeditationScreen.bestScores[i] = 0;
        }
        MeditationScreen.unlockedLevels = 0;
        for (int i = 0; i < ReflectionScreen.bestScores.length; ++i) {
            ReflectionScreen.bestScores[i] = 0;
        }
        ReflectionScreen.maxLevelReached = 0;
        for (int i = 0; i < TutorialScreen.bestScores.length; ++i) {
            TutorialScreen.bestScores[i] = 0;
        }
        TutorialScreen.highestLevel = 0;
        ConfigFlags.slotLevel = null;
        ConfigFlags.slotFilled = null;
        ConfigFlags.itemIds = null;
        ConfigFlags.slotCount = 1;
        ConfigFlags.needsReset = true;
        ConfigFlags.initTables();
        CalendarPuzzleScreen.fillDays();
        setAllFlags(true);
        MainGame.hasSaveData = false;
        MainGame.lastTestTime = -1L;
        MainGame.currentScreen = -1;
        try {
            // Deleting the store removes the saved record. If the store does not exist, the call
            // throws and false is returned.
            RecordStore.deleteRecordStore("MindHabits");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Sets all thirteen help and tutorial flags to showHelp: the nine that saveData can reset,
     * plus the four game tutorial flags.
     */
    public static void setAllFlags(final boolean showHelp) {
        SettingsScreen.showHelp = showHelp;
        WordSearchGame.firstRun = showHelp;
        GameScreen2.tutorialPending = showHelp;
        MeditationScreen.firstRun = showHelp;
        SmileCountGame.firstRun = showHelp;
        ReflectionScreen.firstRun = showHelp;
        GoalScreen.firstRun = showHelp;
        FastTrackScreen.firstRun = showHelp;
        TutorialScreen.firstRun = showHelp;
        TargetGame.tutorialMode = showHelp;
        ShapeGame.tutorialMode = showHelp;
        GameScreen4.tutorialMode = showHelp;
        GameScreen.showTutorial = showHelp;
    }
    
    /**
     * First sound-choice screen (state -1): text 6 at the top and options 54 and 55 at y 110 and
     * 125, with the panel marker at 111 or 126 following menuToggle.
     */
    public static void drawMenu(final Graphics graphics) {
        ConfigFlags.drawHeader(graphics);
        GameScreen3.selectFont(0, 0, -2);
        GameScreen3.drawTextBox(graphics, 6, 2, 63, 113, 35, 0, Graphics.TOP | Graphics.LEFT);
        MainGame.habitPanel.drawPanel(graphics, MainGame.menuToggle ? 111 : 126);
        GameScreen3.selectFont(3, MainGame.menuToggle ? -1 : 0, -2);
        GameScreen3.drawText(graphics, 54, 18, 110, Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.selectFont(3, MainGame.menuToggle ? 0 : -1, -2);
        GameScreen3.drawText(graphics, 55, 18, 125, Graphics.VCENTER | Graphics.LEFT);
    }
    
    /**
     * Used by state -1 and by pause mode 3. Returns true on confirm, and on 8192 outside state -1
     * after discarding the unconfirmed choice.
     */
    public static boolean handleToggleKey(final int keyCode) {
        switch (keyCode) {
            case 4:
            case 256:
            case 131072:
            case 262144: {
                MainGame.menuToggle = !MainGame.menuToggle;
                break;
            }
            case 32:
            case 4096:
            case 16384: {
                // A changed choice is saved, except on the first screen before save data exists,
                // and then applied. An unchanged choice on the first screen is still applied, and
                // saved if data exists.
                if (MainGame.menuToggle != MainGame.soundEnabled) {
                    MainGame.soundEnabled = MainGame.menuToggle;
                    if (MainGame.hasSaveData || MainGame.gameState != -1) {
                        saveData(false, false);
                    }
                    Config.setSound(MainGame.soundEnabled, MainGame.soundEnabled);
                }
                else if (MainGame.gameState == -1) {
                    Config.setSound(MainGame.soundEnabled, MainGame.soundEnabled);
                    if (MainGame.hasSaveData) {
                        saveData(false, false);
                    }
                }
                return true;
            }
            case 8192: {
                if (MainGame.gameState != -1) {
                    MainGame.menuToggle = MainGame.soundEnabled;
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    // starts or stops the background music that belongs to the current screen
    private void updateMusic(final int state) {
        if (MainGame.musicPlaying) {
            if (!MainGame.soundEnabled || MainGame.inSubMenu) {
                MainGame.musicPlaying = false;
                Config.stopMusic();
            }
            else {
                // Groups: 0 for menus, pages and the habit panel, 1 for the four games, 2 for
                // states 28 and 34, 3 for 31, 37 and 43. A group change stops the music and calls
                // this method once more, so the branch below starts the new group's track.
                // Unlisted states keep whatever is playing.
                switch (state) {
                    case 19:
                    case 22:
                    case 25:
                    case 46:
                    case 49:
                    case 52:
                    case 4:
                    case 1: {
                        if (this.musicGroup != 0) {
                            MainGame.musicPlaying = false;
                            Config.stopMusic();
                            break;
                        }
                        return;
                    }
                    case 7:
                    case 10:
                    case 13:
                    case 16: {
                        if (this.musicGroup != 1) {
                            MainGame.musicPlaying = false;
                            Config.stopMusic();
                            break;
                        }
                        return;
                    }
                    case 34:
                    case 28: {
                        if (this.musicGroup != 2) {
                            MainGame.musicPlaying = false;
                            Config.stopMusic();
                            break;
                        }
                        return;
                    }
                    case 43:
                    case 37:
                    case 31: {
                        if (this.musicGroup != 3) {
                            MainGame.musicPlaying = false;
                            Config.stopMusic();
                            break;
                        }
                        return;
                    }
                    // State 40 stops the music and records group 4 without starting a track. The
                    // branch below has no case for 40, so the state stays silent.
                    case 40: {
                        if (this.musicGroup != 4) {
                            MainGame.musicPlaying = false;
                            Config.stopMusic();
                            this.musicGroup = 4;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                this.updateMusic(state);
            }
        }
        else {
            if (!MainGame.soundEnabled || MainGame.inSubMenu) {
                return;
            }
            switch (state) {
                case 19:
                case 22:
                case 25:
                case 46:
                case 49:
                case 52:
                case 1: {
                    Config.playSound(32768, -1);
                    this.musicGroup = 0;
                    break;
                }
                // State 4 starts music only once ConfigFlags.isPlaying() is true, and the branch
                // above keeps it playing afterwards.
                case 4: {
                    if (!ConfigFlags.isPlaying()) {
                        return;
                    }
                    Config.playSound(32768, -1);
                    this.musicGroup = 0;
                    break;
                }
                case 7:
                case 10:
                case 13:
                case 16: {
                    Config.playSound(32769, -1);
                    this.musicGroup = 1;
                    break;
                }
                case 28:
                case 34: {
                    Config.playSound(32771, -1);
                    this.musicGroup = 2;
                    break;
                }
                case 43:
                case 37:
                case 31: {
                    Config.playSound(32770, -1);
                    this.musicGroup = 3;
                    break;
                }
                default: {
                    return;
                }
            }
            MainGame.musicPlaying = true;
        }
    }
    
    static {
        MainGame.typedChar = 0;
        MainGame.answerTextId = 0;
        MainGame.requiredGameTextId = 0;
        MainGame.requiredLevel = 0;
        MainGame.currentScreen = -1;
        MainGame.pendingRestart = false;
        MainGame.demoMode = 0;
        MainGame.soundEnabled = false;
        MainGame.menuToggle = false;
        // hasSaveData starts true, and only clearAllData sets it false.
        MainGame.hasSaveData = true;
        MainGame.savedLanguage = -1;
        MainGame.gameState = 3;
        // Key codes accepted once a tip is finished. Passing null in showTip blocks all keys
        // until then.
        keyCodeTable = new int[] { 131072, 262144, 32768, 65536, 4096, 8192, 524288, 16384, 1024, 2048, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
        MainGame.iconIds = new byte[0];
        MainGame.showTestReminder = false;
        MainGame.blinkCounter = 2;
        // -1 makes the first scheduleDailyCheck call draw a new count.
        MainGame.waitCounter = -1;
        MainGame.pendingOpen = false;
        MainGame.timerActive = false;
        MainGame.elapsedTime = 0;
        MainGame.usedSlots = new boolean[90];
        MainGame.usedCount = 0;
        colorTable = new int[][] { { 9143420, 13091515, 13815494, 14539222 }, { 15919842, 6709867, 5525338, 4472650 } };
        ballSizes = new byte[] { 4, 4, 2 };
        MainGame.mode = 0;
        MainGame.menuIndex = 0;
        MainGame.menuY = 0;
        MainGame.exitConfirmed = false;
        MainGame.pageTextId = 0;
        MainGame.pagePose = 0;
        MainGame.faceSpriteRects = new short[][] { { 108, 16, 69, 27, 0, 0 }, { 56, 4, 51, 51, 0, 0 }, { 0, 0, 56, 56, 0, 0 } };
        MainGame.flashRects = new short[][] { { 84, 8, 70, 70 }, { 0, 0, 84, 83 } };
        MainGame.countRects = new short[][] { { 93, 6, 41, 25 }, { 67, 0, 26, 36 }, { 34, 0, 33, 36 }, { 0, 0, 34, 36 } };
        MainGame.inSubMenu = false;
        // -1 means no test and no save yet. readHistory and the checks in states 52 and 53 treat
        // it as never played.
        MainGame.lastTestTime = -1L;
        MainGame.lastSaveTime = -1L;
        MainGame.musicPlaying = false;
    }
}
