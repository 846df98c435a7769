import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Trainer games 62 (Tone Tiles, GoalScreen), 63 (Smile Drop, FastTrackScreen) and 64 (Lucky Taps,
 * TutorialScreen), played from the games list with the phone's keys. The play helpers read what a
 * player sees on the screen (the tile that lit up, the faces on the line, the tiles shown) from the
 * game's fields and press the keys a player would.
 */
public class TrainerGames62to64Test {
    @Test
    public void toneTilesPlaysFromTheGamesListAndKeepsItsProgress() throws Throwable {
        // Runs first and leaves the best score in a system property for the restart job to
        // compare.
        Emulator.run(getClass(), "toneTilesJob");
        Emulator.run(getClass(), "toneTilesAfterRestart");
    }

    @Test
    public void smileDropPlaysFromTheGamesListAndKeepsItsProgress() throws Throwable {
        Emulator.run(getClass(), "smileDropJob");
        Emulator.run(getClass(), "smileDropAfterRestart");
    }

    @Test
    public void luckyTapsPlaysFromTheGamesListAndKeepsItsProgress() throws Throwable {
        Emulator.run(getClass(), "luckyTapsJob");
        Emulator.run(getClass(), "luckyTapsAfterRestart");
    }

    @Test
    public void toneTilesScoresPassesKeepsBestAndUnlocksLuckyTapsAtLevel6() throws Throwable {
        Emulator.run(getClass(), "toneTilesRules");
        Emulator.run(getClass(), "luckyTapsListedAfterRestart");
    }

    @Test
    public void smileDropScoresSmilingFacesAndLosesItsBonusOnAPlainFaceOrAMiss() throws Throwable {
        Emulator.run(getClass(), "smileDropRules");
    }

    @Test
    public void luckyTapsScoresByTileKindAndLosesItsBonusOnAWrongTap() throws Throwable {
        Emulator.run(getClass(), "luckyTapsRules");
    }

    // ---- the jobs: from the list, tip, tutorial, countdown, play, pages, pause, pass, fail, leave

    public static void toneTilesJob() throws Exception {
        Phone p = Phone.toMainMenu();
        // Opens the Tone Tiles row the way passing level 6 of game 59 does.
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame62); // what passing level 6 of game 59 does
        String before = toList(p);
        openGame(p, 62, 40);
        tutorial(p, 108, 10);
        assertEquals("Tone Tiles", GameScreen3.caption);
        assertEquals("01", GameScreen3.counterText);
        while (state() != 6) {
            p.frames(1); // the first tile plays, then it is the player's turn
        }
        pagesAndPause(p, 327, 328, "totalTime");
        assertEquals(8, play62(p, 0, 8)); // 8 right tiles: the 40 points needed
        result(p, 7, 3); // "Level 1 passed"
        assertEquals(8 * 5 + 10, num("score")); // 5 a tile, 10 for no mistake
        assertEquals(num("score"), GoalScreen.bestScores[0]);
        assertEquals(1, GoalScreen.maxLevel);
        assertFalse(GoalScreen.firstRun);
        // A system property carries the best score over into the restart run.
        System.setProperty("g62.best", "" + GoalScreen.bestScores[0]);
        answer(p, true);
        assertEquals(1, num("level"));
        assertEquals("02", GameScreen3.counterText);
        // With 99 wrong presses no tile is ever right, so none is judged.
        assertEquals(0, play62(p, 99, 0));
        result(p, 7, 1); // "Not quite", select replays
        answer(p, true);
        assertEquals(1, num("level"));
        play62(p, 99, 0);
        result(p, 7, 1);
        answer(p, false); // back leaves
        leftTo(p, "goalScreen", before);
    }

    public static void toneTilesAfterRestart() throws Exception {
        Phone p = restart();
        toList(p);
        openGame(p, 62, 40);
        picker(p, 2);
        // The best score from before the restart came back from the record store.
        assertEquals(Integer.parseInt(System.getProperty("g62.best")), GoalScreen.bestScores[0]);
        p.softLeft();
        countdown(p, 10);
        assertEquals("02", GameScreen3.counterText);
        pauseAndExit(p);
    }

    public static void smileDropJob() throws Exception {
        Phone p = Phone.toMainMenu();
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame63); // what passing level 6 of game 60 does
        String before = toList(p);
        openGame(p, 63, 43);
        tutorial(p, 106, 8);
        assertEquals("Smile Drop", GameScreen3.caption);
        assertEquals("01", GameScreen3.counterText);
        pagesAndPause(p, 330, 331, "timeRemaining");
        int hits = play63(p, 0, 0, 99);
        result(p, 5, 0); // "Well done! You passed level 1 with your best score so far"
        assertEquals(10 * hits + 20, num("score")); // 10 a smiling face, 20 for none missed
        assertEquals(num("score"), FastTrackScreen.bestScores[0]);
        assertEquals(1, FastTrackScreen.unlockedLevel);
        assertFalse(FastTrackScreen.firstRun);
        System.setProperty("g63.best", "" + FastTrackScreen.bestScores[0]);
        answer(p, true);
        assertEquals(1, num("currentLevel"));
        // Every smiling face passes and every plain face is hit, so nothing scores.
        assertEquals(0, play63(p, 99, 99, 0));
        result(p, 5, 1);
        answer(p, true);
        // Select on a failed page replays the level: play state 4 at the same level.
        assertEquals(4, state());
        assertEquals(1, num("currentLevel"));
        // Only smiling faces pass here.
        play63(p, 99, 0, 0);
        result(p, 5, 1);
        answer(p, false);
        leftTo(p, "fastTrackScreen", before);
    }

    public static void smileDropAfterRestart() throws Exception {
        Phone p = restart();
        toList(p);
        openGame(p, 63, 43);
        picker(p, 2);
        assertEquals(Integer.parseInt(System.getProperty("g63.best")), FastTrackScreen.bestScores[0]);
        // Moves left from level 2 to level 1 before starting.
        p.left().softLeft();
        countdown(p, 8);
        assertEquals("01", GameScreen3.counterText);
        pauseToMainMenu(p, "fastTrackScreen");
    }

    public static void luckyTapsJob() throws Exception {
        Phone p = Phone.toMainMenu();
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame62);
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame64); // what passing level 6 of game 62 does
        String before = toList(p);
        openGame(p, 64, 46);
        tutorial(p, 107, 8);
        assertEquals("Lucky Taps", GameScreen3.caption);
        assertEquals("01", GameScreen3.counterText);
        pagesAndPause(p, 332, 333, "timeLeft");
        int points = play64(p, 0, 999);
        result(p, 5, 0);
        assertEquals(points + 10, num("score")); // 10 for no wrong tap
        assertEquals(num("score"), TutorialScreen.bestScores[0]);
        assertEquals(1, TutorialScreen.highestLevel);
        assertFalse(TutorialScreen.firstRun);
        System.setProperty("g64.best", "" + TutorialScreen.bestScores[0]);
        answer(p, true);
        assertEquals(1, num("levelIndex"));
        assertEquals(0, play64(p, 999, 0));
        result(p, 5, 1);
        answer(p, true);
        assertEquals(1, num("levelIndex"));
        play64(p, 999, 0);
        result(p, 5, 1);
        answer(p, false);
        leftTo(p, "tutorialScreen", before);
    }

    public static void luckyTapsAfterRestart() throws Exception {
        Phone p = restart();
        toList(p);
        openGame(p, 64, 46);
        picker(p, 2);
        assertEquals(Integer.parseInt(System.getProperty("g64.best")), TutorialScreen.bestScores[0]);
        p.softLeft();
        countdown(p, 8);
        pauseAndExit(p);
    }

    // ---- the rules each game's score and unlocks rest on

    public static void toneTilesRules() throws Exception {
        Phone p = Phone.toMainMenu();
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame62);
        GoalScreen.firstRun = false; // a player who has passed level 5
        GoalScreen.maxLevel = 5;
        toList(p);
        openGame(p, 62, 40);
        picker(p, 6);
        assertEquals(7, ConfigFlags.slotCount); // Lucky Taps not listed yet
        p.softLeft();
        countdown(p, 10);
        int rights = play62(p, 0, 99);
        result(p, 7, 0); // "New games open in the games list"
        assertEquals(5 * rights + 10, num("score"));
        assertEquals(5, ConfigFlags.slotFilled[ConfigFlags.slotOfGame64]);
        assertEquals(8, ConfigFlags.slotCount); // listed before the still locked Smile Drop
        assertEquals(64, ConfigFlags.itemIds[7]);
        assertEquals(5 * rights + 10, GoalScreen.bestScores[5]);
        assertEquals(6, GoalScreen.maxLevel);
        answer(p, true);
        assertEquals(6, num("level"));
        rights = play62(p, 1, 99);
        result(p, 7, 3); // "Level 7 passed"
        assertEquals(5 * rights, num("score")); // a wrong tile costs the bonus
        assertEquals(7, GoalScreen.maxLevel);
        answer(p, true);
        play62(p, 0, 3); // three right tiles, below the 75 needed: no bonus
        result(p, 7, 1);
        assertEquals(15, num("score"));
        assertEquals(15, GoalScreen.bestScores[7]); // a failed level keeps its best too
        assertEquals(7, GoalScreen.maxLevel);
        answer(p, true);
        play62(p, 0, 1);
        result(p, 7, 1);
        assertEquals(5, num("score"));
        assertEquals(15, GoalScreen.bestScores[7]); // a lower score leaves the best alone
        answer(p, false);
        assertEquals(8, ConfigFlags.slotCount); // the unlock happens once
        openGame(p, 62, 40);
        picker(p, 8);
        // Walks the picker down to level 1.
        while (MainGame.getCurrentIndex() > 0) {
            p.left();
        }
        p.softLeft();
        countdown(p, 10);
        assertEquals(8, play62(p, 0, 8));
        result(p, 7, 4); // "New record": level 1, passed before, with no mistake
        assertEquals(50, GoalScreen.bestScores[0]);
    }

    public static void luckyTapsListedAfterRestart() throws Exception {
        Phone p = restart();
        toList(p);
        assertEquals(8, ConfigFlags.slotCount);
        // Game 64 takes row 7, ahead of the still locked 63 in row 8.
        assertArrayEquals(new int[] { 56, 57, 58, 59, 60, 61, 62, 64, 63 }, ConfigFlags.itemIds);
        assertEquals(5, ConfigFlags.slotFilled[7]);
        assertEquals(-1, ConfigFlags.slotFilled[8]); // Smile Drop still locked
        assertEquals(7, GoalScreen.maxLevel);
        openGame(p, 64, 46);
        assertEquals(1, state()); // its first play: the tutorial
    }

    public static void smileDropRules() throws Exception {
        Phone p = Phone.toMainMenu();
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame63);
        FastTrackScreen.firstRun = false; // a player who has passed level 14
        FastTrackScreen.unlockedLevel = 14;
        toList(p);
        openGame(p, 63, 43);
        picker(p, 15);
        p.softLeft();
        countdown(p, 8);
        // Level 15 plays with three lanes.
        assertEquals(3, num("laneCount"));
        int hits = play63(p, 0, 0, 99);
        result(p, 5, 2); // "Fantastic! You have finished the last level"
        assertEquals(10 * hits + 20, num("score"));
        assertEquals(15, FastTrackScreen.unlockedLevel);
        answer(p, true);
        assertEquals(4, MainGame.gameState);
        assertEquals(3, ConfigFlags.getScreenState());
        openGame(p, 63, 43);
        picker(p, 15); // at most 15 levels
        while (MainGame.getCurrentIndex() > 0) {
            p.left();
        }
        p.softLeft();
        countdown(p, 8);
        hits = play63(p, 0, 1, 99);
        result(p, 5, 4); // "New record" (the level was passed before)
        assertEquals(10 * hits, num("score")); // a plain face scores nothing and costs the bonus
        assertEquals(10 * hits, FastTrackScreen.bestScores[0]);
        answer(p, true);
        answer(p, true);
        assertEquals(1, num("currentLevel"));
        // The first smiling face passes, then three are hit: 30 points and no bonus.
        assertEquals(3, play63(p, 1, 0, 3));
        result(p, 5, 4); // 30, just what level 2 needs
        assertEquals(30, num("score")); // a missed smiling face costs the bonus
        answer(p, true);
        answer(p, true);
        assertEquals(3, play63(p, 0, 0, 3));
        result(p, 5, 1); // 30 of the 40 needed
        assertEquals(30, num("score"));
        assertEquals(0, FastTrackScreen.bestScores[2]);
    }

    public static void luckyTapsRules() throws Exception {
        Phone p = Phone.toMainMenu();
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame62);
        ConfigFlags.tryPlace(5, ConfigFlags.slotOfGame64);
        TutorialScreen.firstRun = false; // a player who has passed level 14
        TutorialScreen.highestLevel = 14;
        toList(p);
        openGame(p, 64, 46);
        picker(p, 15);
        p.softLeft();
        countdown(p, 8);
        int points = play64(p, 0, 999);
        result(p, 5, 2);
        assertEquals(points + 10, num("score"));
        assertEquals(15, TutorialScreen.highestLevel);
        answer(p, true);
        assertEquals(3, ConfigFlags.getScreenState());
        openGame(p, 64, 46);
        picker(p, 15);
        while (MainGame.getCurrentIndex() > 0) {
            p.left();
        }
        p.softLeft();
        countdown(p, 8);
        points = play64(p, 1, 999);
        result(p, 5, 4);
        assertEquals(points, num("score")); // a wrong tap scores nothing and costs the bonus
        answer(p, true);
        answer(p, true);
        // At most four right taps at 15 each at best, so 60.
        points = play64(p, 0, 4);
        result(p, 5, 1); // at most 60 of the 115 needed: no bonus
        assertEquals(points, num("score"));
        assertEquals(0, TutorialScreen.bestScores[1]); // a failed level leaves the best alone
    }

    // ---- the phone, as a player uses it

    /** A restart that keeps the record store: logo, disclaimer, sound question, main menu. */
    private static Phone restart() throws Exception {
        Phone p = new Phone().waitMs(2200).waitMs(5000).fire().frames(2);
        assertEquals(1, ConfigFlags.getScreenState());
        return p;
    }

    /** Main menu → Brain Games; returns what is loaded there. */
    private static String toList(Phone p) throws Exception {
        // Relies on Brain Games being one step down from the main menu cursor.
        p.down().fire().frames(20);
        assertEquals(3, ConfigFlags.getScreenState());
        return loaded();
    }

    /** Moves to the game's entry, selects it, checks its loading tip and closes it with a key. */
    private static void openGame(Phone p, int label, int playState) throws Exception {
        Object list = get(MainGame.class, "habitPanel");
        // Walks up until the row under the cursor holds the game's label in itemIds.
        while (ConfigFlags.itemIds[(Integer) get(list, "gameCursor")] != label) {
            p.up().frames(2);
        }
        assertTrue("the entry is unlocked", ConfigFlags.slotFilled[(Integer) get(list, "gameCursor")] != -1);
        p.fire().frames(3);
        assertEquals(playState, MainGame.gameState);
        assertTrue("the tip page is up", (Boolean) get(MainGame.class, "active"));
        // Tip ids step by 2 from 336, chosen by the tip picked.
        int tip = 336 + 2 * ((Number) get(MainGame.class, "selectedIndex")).intValue();
        assertTrue("a tip of group 20", Config.getString(tip).length() > 0);
        // 30 frames let the loading bar fill.
        p.frames(30);
        assertTrue("loading done", (Boolean) get(MainGame.class, "finished"));
        assertEquals(get(MainGame.class, "totalRounds"), get(MainGame.class, "roundIndex")); // full bar
        p.fire().frames(20);
        assertFalse((Boolean) get(MainGame.class, "active"));
    }

    /** The first play: goal page, about, the # hint page and "Ready?", then the countdown. */
    private static void tutorial(Phone p, int goal, int countdownState) throws Exception {
        assertEquals(1, state());
        assertEquals(goal, get(MainGame.class, "introTextId"));
        for (int page = 0; page < 4; ++page) {
            assertEquals(page, ((Number) get(MainGame.class, "phase")).intValue());
            p.softLeft().frames(20);
        }
        countdown(p, countdownState);
    }

    /** The 3-2-1 countdown (4 s from its start), then play. */
    private static void countdown(Phone p, int countdownState) throws Exception {
        assertEquals(countdownState, state());
        // Counts 65 ms a frame: about 63 frames cover the 4 s countdown, with 100 ms to spare.
        for (int ms = 0; ms < 4100 && state() == countdownState; ms += 65) {
            p.frames(1);
        }
        // State 4 is play in all three games.
        assertEquals(4, state());
    }

    /** The level picker: levels 1 to `levels`, the cursor on the last; right stops there. */
    private static void picker(Phone p, int levels) throws Exception {
        assertEquals(2, state());
        assertEquals(levels - 1, MainGame.getCurrentIndex());
        p.right();
        assertEquals(levels - 1, MainGame.getCurrentIndex());
        // Moves left and back so the cursor again sits on the last level.
        if (levels > 1) {
            p.left();
            assertEquals(levels - 2, MainGame.getCurrentIndex());
            p.right();
        }
    }

    /** `*` and `#` pages, then every pause-menu item; the level clock stands still meanwhile. */
    private static void pagesAndPause(Phone p, int about, int help, String clock) throws Exception {
        int playState = state();
        p.star().frames(20);
        assertEquals(about, get(MainGame.class, "pageTextId"));
        p.softRight().frames(20);
        assertEquals(playState, state());
        p.pound().frames(20);
        assertEquals(help, get(MainGame.class, "pageTextId"));
        p.softRight().frames(20);
        assertEquals(playState, state());
        p.softRight().frames(2);
        // Reads the level clock once the pause is open; it must still match after every item.
        long time = ((Number) get(screen(), clock)).longValue();
        assertArrayEquals(new int[] { 18, 25, 26, 7, 19, 27 }, (int[]) get(MainGame.class, "menuItems"));
        int[] modes = { 1, 2, 3, 4, 5 }; // about page, help page, sound, main menu?, exit?
        for (int item = 0; item < modes.length; ++item) {
            p.down().softLeft().frames(20);
            assertEquals(modes[item], get(MainGame.class, "mode"));
            if (item == 0) {
                assertEquals(about, get(MainGame.class, "aboutTextId"));
            }
            p.softRight().frames(20);
            assertEquals(0, get(MainGame.class, "mode"));
        }
        // The clock did not move while the menus were open.
        assertEquals(time, ((Number) get(screen(), clock)).longValue());
        p.down().softLeft(); // Resume
        assertFalse((Boolean) get(MainGame.class, "inSubMenu"));
        assertEquals(playState, state());
    }

    private static void pauseAndExit(Phone p) throws Exception {
        p.softRight().up().softLeft().frames(2); // Exit, then "Are you sure?"
        assertFalse(p.quit);
        p.softLeft(); // the engine then ends the MIDlet: no more frames
        assertTrue(p.quit);
    }

    private static void pauseToMainMenu(Phone p, String screenField) throws Exception {
        p.softRight().up().up().softLeft().frames(2); // Main Menu, then "Are you sure?"
        p.softLeft().frames(5);
        assertEquals(1, ConfigFlags.getScreenState());
        assertNull(get(get(Config.class, "game"), screenField));
    }

    /** Waits for the result page (state `resultState`) and checks which page it is. */
    private static void result(Phone p, int resultState, int page) throws Exception {
        // Allows at most 200 frames for the state, then 25 more so the page settles before its
        // phase is read.
        for (int n = 0; n < 200 && state() != resultState; ++n) {
            p.frames(1);
        }
        p.frames(25);
        assertEquals(resultState, state());
        assertEquals(page, ((Number) get(MainGame.class, "phase")).intValue());
    }

    /** Select or back on a result page; past the daily reminder that may follow, back goes on. */
    private static void answer(Phone p, boolean select) throws Exception {
        if (select) {
            p.softLeft();
        } else {
            p.softRight();
        }
        p.frames(25);
        // Only game states 40, 43 and 46 are checked for the reminder, phase 5.
        boolean inGame = MainGame.gameState == 40 || MainGame.gameState == 43 || MainGame.gameState == 46;
        if (inGame && ((Number) get(MainGame.class, "phase")).intValue() == 5) {
            p.softRight().frames(25);
        }
    }

    /** Back in the games list, the game dropped, its images and texts released. */
    private static void leftTo(Phone p, String screenField, String before) throws Exception {
        assertEquals(4, MainGame.gameState);
        assertEquals(3, ConfigFlags.getScreenState());
        assertNull(get(get(Config.class, "game"), screenField));
        // Same images and text groups as before the game opened, so nothing it loaded stays.
        assertEquals(before, loaded());
    }

    /**
     * Loaded images and text groups; left out are the images of GameScreen3's shared drawings that
     * the menus use too: the character and buttons 20 to 25 and the score sparkles 106 to 109.
     */
    private static String loaded() throws Exception {
        Object[] images = (Object[]) get(Sprites.class, "slotImages");
        int[][] groups = (int[][]) get(Config.class, "groupIds");
        StringBuilder s = new StringBuilder("images");
        for (int i = 0; i < images.length; ++i) {
            if (images[i] != null && (i < 20 || i > 25) && (i < 106 || i > 109)) {
                s.append(' ').append(i);
            }
        }
        s.append(", texts");
        for (int i = 0; i < groups.length; ++i) {
            if (groups[i] != null) {
                s.append(' ').append(i);
            }
        }
        return s.toString();
    }

    // ---- playing: what the player sees, the keys the player presses

    /**
     * Game 62 until its clock runs out: first `wrong` wrong tiles, then up to `rights` right ones.
     * Returns the right tiles judged.
     */
    private static int play62(Phone p, int wrong, int rights) throws Exception {
        int judged = 0;
        for (int n = 0; n < 5000 && (state() == 4 || state() == 6); ++n) {
            // Presses only on the player's turn (state 6), with no tile held and presses still to
            // make.
            if (state() == 6 && num("pressedIndex") == -1 && (wrong > 0 || rights > 0)) {
                int tile = ((byte[]) get(screen(), "sequence"))[num("sequenceCursor")];
                // tile % 9 + 1 never equals a tile of 0..9 and is always a key 1..9.
                p.digit(wrong > 0 ? tile % 9 + 1 : tile);
                // Waits for the press to be judged before the next one.
                while (state() == 6 && num("pressedIndex") != -1) {
                    p.frames(1);
                }
                // A press counts as right only once judged and after all wrong ones. wrong drops
                // below 0 then, which the > 0 checks ignore.
                if (num("pressedIndex") == -1 && wrong-- <= 0) {
                    ++judged;
                    --rights;
                }
            } else {
                p.frames(1);
            }
        }
        return judged;
    }

    /**
     * Game 63 until its clock runs out: lets the first `skip` smiling faces pass, hits the first
     * `plain` plain faces, hits up to `most` smiling faces. Returns the smiling faces hit.
     */
    private static int play63(Phone p, int skip, int plain, int most) throws Exception {
        int hits = 0;
        for (int n = 0; n < 5000 && state() == 4; ++n) {
            short[][][] notes = (short[][][]) get(screen(), "notes");
            byte[] count = (byte[]) get(screen(), "notesPerLane");
            int lanes = num("laneCount");
            int window = num("frameStep") * num("hitWindowFrames");
            boolean acted = false;
            for (int lane = 0; lane < lanes && !acted; ++lane) {
                for (int i = 0; i < count[lane]; ++i) {
                    short[] note = notes[lane][i];
                    // A face not yet handled (note[3] is 0) that has not passed 120 and is less
                    // than the hit window away from it.
                    if (note[3] == 0 && note[2] <= 120 && 120 - note[2] < window) {
                        // Kind 2 is a smiling face.
                        boolean smiling = note[1] == 2;
                        if (smiling ? skip <= 0 && hits < most : plain > 0) {
                            // Lane keys: with one lane 2; with two lanes 1 and 3; with three lanes
                            // 1, 2 and 3.
                            p.digit(lanes == 1 ? 2 : lanes == 2 ? 1 + 2 * lane : 1 + lane);
                            hits += smiling ? 1 : 0;
                            plain -= smiling ? 0 : 1;
                            acted = true;
                        } else if (smiling) {
                            --skip;
                            p.frames(window / num("frameStep") + 1); // let it pass
                            acted = true;
                        }
                        // Only the first face in the window is looked at in each lane.
                        break;
                    }
                }
            }
            if (!acted) {
                p.frames(1);
            }
        }
        return hits;
    }

    /**
     * Game 64 until its clock runs out: first `wrong` taps on wrong tiles, then up to `most` taps
     * on right ones. Returns the points the right taps are worth: face 5, colour 10, number 15.
     */
    private static int play64(Phone p, int wrong, int most) throws Exception {
        int points = 0;
        int[] keys = { 1, 7, 3, 9 }; // column 0 row 0, column 0 row 1, ...
        for (int n = 0; n < 5000 && state() == 4; ++n) {
            byte[][][] kinds = (byte[][][]) get(screen(), "tileKinds");
            boolean[][] done = (boolean[][]) get(screen(), "tileDone");
            short[][] timers = (short[][]) get(screen(), "tileTimers");
            byte[][] faces = (byte[][]) get(screen(), "tileVariants");
            int colour = num("selectedTile");
            boolean acted = false;
            for (int tile = 0; tile < 4 && !acted; ++tile) {
                int c = tile / 2;
                int r = tile % 2;
                // Skips tiles already tapped or still on their timer.
                if (done[c][r] || timers[c][r] > 0) {
                    continue;
                }
                byte[] k = kinds[c][r];
                // A face (kind 0) is right on variant 2, and a colour (kind 1) when it matches
                // selectedTile. Any other kind is right when k[1] is 0.
                boolean right = k[0] == 0 ? faces[c][r] == 2 : k[0] == 1 ? k[1] == colour : k[1] == 0;
                if (right ? wrong <= 0 && most > 0 : wrong > 0) {
                    p.digit(keys[tile]);
                    // 5 * (kind + 1): a face 5, a colour 10, a number 15.
                    points += right ? 5 * (k[0] + 1) : 0;
                    most -= right ? 1 : 0;
                    wrong -= right ? 0 : 1;
                    acted = true;
                }
            }
            if (!acted) {
                p.frames(1);
            }
        }
        return points;
    }

    // ---- reading the game

    private static Object screen() throws Exception {
        // Game states 40 and 43 hold goalScreen and fastTrackScreen; any other state reads
        // tutorialScreen.
        String name = MainGame.gameState == 40 ? "goalScreen" : MainGame.gameState == 43 ? "fastTrackScreen" : "tutorialScreen";
        return get(get(Config.class, "game"), name);
    }

    private static int state() throws Exception {
        // Smile Drop keeps its state in screenState, the other two in state.
        return num(MainGame.gameState == 43 ? "screenState" : "state");
    }

    private static int num(String field) throws Exception {
        return ((Number) get(screen(), field)).intValue();
    }

    private static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField sees only fields declared on that class.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
