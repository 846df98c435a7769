import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Trainer games 56 (SettingsScreen, Digit Dash), 57 (WordSearchGame, Word Hunt) and 58 (GameScreen2,
 * Fast Words), opened from the games list and played on the phone's keys. Each game has one test of
 * its life cycle (first play, then a restart) and one of its scoring, best score, unlock and level
 * picker rules.
 */
public class TrainerGames56to58Test {
    @Test
    public void digitDash56LifeCycle() throws Throwable {
        run("firstPlay56", "restart56");
    }

    @Test
    public void wordHunt57LifeCycle() throws Throwable {
        run("firstPlay57", "restart57");
    }

    @Test
    public void fastWords58LifeCycle() throws Throwable {
        run("firstPlay58", "restart58");
    }

    @Test
    public void digitDash56ScoringUnlocksAndLevels() throws Throwable {
        run("rules56");
    }

    @Test
    public void wordHunt57ScoringUnlocksAndLevels() throws Throwable {
        run("rules57");
    }

    @Test
    public void wordHunt57LongWordOnTallGrid() throws Throwable {
        run("tallGrid57");
    }

    @Test
    public void fastWords58ScoringUnlocksAndLevels() throws Throwable {
        run("rules58");
    }

    private void run(String... scenarios) throws Throwable {
        for (int i = 0; i < scenarios.length; i++) {
            Emulator.run(getClass(), scenarios[i]);
        }
    }

    // ---- per game: screen field, level field, states, about and help texts ----

    static final String[] SCREEN = { "settingsScreen", "wordSearchGame", "gameScreen2" };
    /**
     * The level field of each game, in the same row order as SCREEN and STATES.
     */
    static final String[] LEVEL = { "levelIndex", "level", "currentLevel" };
    /** tutorial, countdown, play, help page, result, level picker */
    static final int[][] STATES = { { 1, 8, 4, 7, 5, 2 }, { 3, 10, 1, 9, 2, 8 }, { 1, 8, 4, 7, 6, 2 } };
    /**
     * The pageTextId expected after star and after pound, per game.
     */
    static final int[][] PAGES = { { 302, 303 }, { 305, 309 }, { 311, 312 } };

    // ---- life cycle ----

    /** First start: the game from the list, its tip, tutorial, countdown, pages, pause menu and play. */
    static void firstPlay(Phone p, int game) throws Exception {
        String before = loaded();
        Object scr = open(p, game);
        int[] st = STATES[game];
        assertEquals("first play opens the tutorial", st[0], state(scr));
        p.frames(20);
        // The first three softLeft presses stay in the tutorial; the fourth starts the countdown.
        for (int page = 1; page <= 4; page++) {
            p.softLeft().frames(25);
            assertEquals(page == 4 ? st[1] : st[0], state(scr));
        }
        until(p, scr, st[2]);
        // More than two colours in the rectangle means something was drawn there.
        assertTrue("title drawn", ink(p, 4, 0, 70, 22) > 2);
        assertTrue("score drawn", ink(p, 140, 12, 36, 12) > 2);
        p.star().frames(20);
        assertEquals(st[3], state(scr));
        assertEquals(PAGES[game][0], num(MainGame.class, "pageTextId"));
        p.softRight().frames(20);
        assertEquals(st[2], state(scr));
        p.pound().frames(20);
        assertEquals(st[3], state(scr));
        assertEquals(PAGES[game][1], num(MainGame.class, "pageTextId"));
        p.softRight().frames(20);
        // The first softRight leaves the help page and the second opens the pause menu.
        p.softRight();
        assertTrue("pause menu", bool(MainGame.class, "inSubMenu"));
        assertArrayEquals(new int[] { 18, 25, 26, 7, 19, 27 }, (int[]) field(MainGame.class, "menuItems"));
        // The cursor stays where it was after each page is closed, so one down per pass reaches
        // the next item; the sixth down and fire resumes play.
        for (int item = 1; item <= 5; item++) {
            p.down().fire();
            assertEquals("about, help, sound, menu, exit", item, num(MainGame.class, "mode"));
            p.softRight().frames(25);
            assertEquals(0, num(MainGame.class, "mode"));
        }
        p.down().fire();
        assertFalse("resumed", bool(MainGame.class, "inSubMenu"));
        assertEquals(st[2], state(scr));
        play(p, game, scr, true);
        assertEquals("passed: best score page", 0, num(MainGame.class, "phase"));
        select(p, scr, st[4]);
        assertEquals(1, num(scr, LEVEL[game]));
        assertTrue("level 2 label drawn", ink(p, 100, 0, 40, 10) > 2);
        play(p, game, scr, false);
        assertEquals("failed page", 1, num(MainGame.class, "phase"));
        select(p, scr, st[4]);
        until(p, scr, st[2]);
        // A failed level followed by select replays the same level index instead of moving on.
        assertEquals("replay", 1, num(scr, LEVEL[game]));
        toMenu(p);
        assertEquals(1, ConfigFlags.getScreenState());
        // Leaving the game must free every image and text group it loaded, so the loaded list
        // matches the one taken before opening.
        assertEquals("images and texts released", before, loaded());
    }

    /** A later start with the record store kept, up to the main menu. */
    static Phone restart() throws Exception {
        Phone p = new Phone();
        // Runs for at most 400 frames; fire answers gameState -1, as it did on the first start.
        for (int i = 0; i < 400 && (ConfigFlags.getScreenState() != 1 || MainGame.gameState != 4); i++) {
            p.frames(1);
            if (MainGame.gameState == -1) {
                p.fire();
            }
        }
        assertEquals(1, ConfigFlags.getScreenState());
        return p;
    }

    /** The game opens on the level picker with `levels` levels, plays one, and exit is confirmed. */
    static void laterPlay(Phone p, int game, int levels) throws Exception {
        Object scr = open(p, game);
        assertEquals("level picker", STATES[game][5], state(scr));
        assertEquals(levels, num(MainGame.class, "levelNumber"));
        // Two extra rights check that the cursor stops at the last level, levels - 1, instead of
        // wrapping.
        for (int i = 0; i < levels + 2; i++) {
            p.right();
        }
        assertEquals(levels - 1, num(MainGame.class, "currentIndex"));
        p.left();
        assertEquals(levels - 2, num(MainGame.class, "currentIndex"));
        p.softLeft();
        assertEquals(STATES[game][1], state(scr));
        until(p, scr, STATES[game][2]);
        assertEquals(levels - 2, num(scr, LEVEL[game]));
        // Five downs in the pause menu, fire, then softLeft confirms exit, which sets quit.
        p.softRight().down().down().down().down().down().fire().softLeft();
        assertTrue("exit confirmed", p.quit);
    }

    public static void firstPlay56() throws Exception {
        Phone p = Phone.toMainMenu();
        firstPlay(p, 0);
        assertEquals(1, SettingsScreen.maxLevel);
        assertTrue(SettingsScreen.scores[0] >= 90);
        assertFalse(SettingsScreen.showHelp);
        // 0 is the unlocked value; -1 marks the slot locked before level 1 is passed, as rules56
        // shows.
        assertEquals(0, ConfigFlags.slotFilled[ConfigFlags.slotOfGame57]);
    }

    public static void restart56() throws Exception {
        Phone p = restart();
        // The unlock survives a restart, since the record store was kept.
        assertEquals("Word Hunt unlocked", 0, ConfigFlags.slotFilled[1]);
        laterPlay(p, 0, 2);
    }

    public static void firstPlay57() throws Exception {
        Phone p = Phone.toMainMenu();
        pass56(p);
        firstPlay(p, 1);
        assertEquals(1, WordSearchGame.maxLevel);
        assertEquals(80, WordSearchGame.bestScores[0]);
        assertFalse(WordSearchGame.firstRun);
    }

    public static void restart57() throws Exception {
        laterPlay(restart(), 1, 2);
    }

    public static void firstPlay58() throws Exception {
        Phone p = Phone.toMainMenu();
        pass56(p);
        pass57(p);
        firstPlay(p, 2);
        assertEquals(1, GameScreen2.unlockedLevel);
        assertTrue(GameScreen2.bestScores[0] >= 10);
        assertFalse(GameScreen2.tutorialPending);
    }

    public static void restart58() throws Exception {
        Phone p = restart();
        assertEquals("Fast Words unlocked", 1, ConfigFlags.slotFilled[2]);
        laterPlay(p, 2, 2);
    }

    // ---- rules ----

    /**
     * Digit Dash: a right digit scores 5, a wrong or unanswered digit costs the bonus of 20, a
     * level below its target fails; clearing levels 1 and 6 unlocks Word Hunt and Face Match; a
     * best score is kept unless beaten; the picker offers the levels reached, at most 15.
     */
    public static void rules56() throws Exception {
        Phone p = Phone.toMainMenu();
        Object scr = open(p, 0);
        p.frames(20).softLeft().frames(25).softLeft().frames(25).softLeft().frames(25).softLeft();
        until(p, scr, 4);
        p.digit(num(scr, "digit"));
        assertEquals(5, num(scr, "score"));
        p.digit(num(scr, "digit") == 1 ? 2 : 1);
        assertEquals(5, num(scr, "score"));
        assertFalse("a wrong key costs the bonus", bool(scr, "perfectRun"));
        assertEquals(-1, ConfigFlags.slotFilled[ConfigFlags.slotOfGame57]);
        // Worked total: the first correct digit gave 5, and each hit in play56 adds 5; there is no
        // 20 bonus because perfectRun was lost.
        assertEquals("no bonus", 5 + 5 * play56(p, scr, 5, 0), num(scr, "score"));
        assertEquals("Word Hunt unlocked", 0, ConfigFlags.slotFilled[ConfigFlags.slotOfGame57]);
        int best = SettingsScreen.scores[0];
        assertEquals(num(scr, "score"), best);
        select(p, scr, 5);
        // Correct digits at a pace of one frame keep the bonus: 5 × hits + 20.
        assertEquals("bonus", 5 * play56(p, scr, 1, 0) + 20, num(scr, "score"));
        select(p, scr, 5);
        // Waiting 30 frames before answering lets a digit go by unanswered, which loses the bonus.
        assertEquals("a digit left unanswered costs the bonus", 5 * play56(p, scr, 1, 30), num(scr, "score"));
        select(p, scr, 5);
        // With 100000 idle frames nothing is pressed, so the level ends below its target.
        play56(p, scr, 1, 100000);
        assertEquals("failed", 1, num(MainGame.class, "phase"));
        // Three level indexes (0, 1 and 2) were passed before index 3 failed; the failed level
        // stores a score of 0.
        assertEquals(3, SettingsScreen.maxLevel);
        assertEquals(0, SettingsScreen.scores[3]);
        // level is the index about to be played, so Face Match's slot reads 5 only after index 5,
        // the sixth level, has been passed.
        for (int level = 3; level < 15; level++) {
            select(p, scr, 5);
            assertEquals(level, num(scr, "levelIndex"));
            assertEquals("Face Match opens at level 6", level < 6 ? -1 : 5, ConfigFlags.slotFilled[ConfigFlags.slotOfGame59]);
            play56(p, scr, 1, 0);
        }
        assertEquals("last level done", 2, num(MainGame.class, "phase"));
        assertEquals(15, SettingsScreen.maxLevel);
        select(p, scr, 5);
        scr = open(p, 0);
        assertEquals(15, num(MainGame.class, "levelNumber"));
        // Fifteen lefts reach index 0 from any cursor position, since the cursor stops at 0 and
        // there are at most 15 levels.
        for (int i = 0; i < 15; i++) {
            p.left();
        }
        p.softLeft();
        // A pace of 20 frames scores fewer points than the stored best, so the result is phase 3
        // and the best stays the same.
        play56(p, scr, 20, 0);
        assertEquals("passed, no record", 3, num(MainGame.class, "phase"));
        assertEquals("the best is kept", best, SettingsScreen.scores[0]);
        select(p, scr, 5);
        toMenu(p);
        scr = open(p, 0);
        p.left().left().left().left().left().left().left().left().left().left().left().left().left().left().softLeft();
        // Pace 1 with no mistakes beats the first best, which lost a digit's worth and the bonus.
        play56(p, scr, 1, 0);
        assertEquals("new record", 4, num(MainGame.class, "phase"));
        assertTrue(SettingsScreen.scores[0] > best);
    }

    /** Presses the digit shown every `pace` frames, once waiting `miss` frames; returns the hits. */
    static int play56(Phone p, Object scr, int pace, int miss) throws Exception {
        int hits = 0;
        until(p, scr, 4);
        p.frames(miss);
        for (; state(scr) == 4; hits++) {
            p.digit(num(scr, "digit")).frames(pace);
        }
        until(p, scr, 5);
        settle(p);
        return hits;
    }

    /**
     * Word Hunt: a found word scores 10, a wrong selection nothing, a cleared grid 10 more; your own
     * words add 5 s up to the level's time; clearing levels 2 and 6 unlocks Fast Words and Count
     * Smiles; a lower pass keeps the best score; the picker offers the levels reached, at most 15.
     */
    public static void rules57() throws Exception {
        Phone p = Phone.toMainMenu();
        pass56(p);
        Object scr = open(p, 1);
        p.frames(20).softLeft().frames(25).softLeft().frames(25).softLeft().frames(25).softLeft();
        until(p, scr, 1);
        int own = 0;
        while (((byte[]) field(scr, "wordSource"))[own] < 24) own++;
        find(p, scr, own);
        assertEquals(10, num(scr, "score"));
        // Finding a player's word adds time but never past 60 s; the key's frame then takes 65 ms
        // off.
        assertEquals("own word: time capped at the level's 60 s", 60000 - 65, num(scr, "timer"));
        // 5 starts a selection and 7 points in a direction no word runs, so nothing is found.
        p.digit(5).digit(7);
        assertEquals("a wrong selection scores nothing", 10, num(scr, "score"));
        assertFalse(bool(scr, "selecting"));
        clearGrid(p, scr);
        assertEquals("a cleared grid scores 10 more", 40, num(scr, "score"));
        until(p, scr, 1);
        // 160 frames (about 10.4 s) bring the timer far enough below the cap that the full 5 s
        // shows.
        p.frames(160);
        own = 0;
        while (((byte[]) field(scr, "wordSource"))[own] < 24) own++;
        aim(p, scr, own);
        int timer = num(scr, "timer");
        way(p, scr, own);
        assertEquals("own word: 5 s more", timer + 5000 - 65, num(scr, "timer"));
        clearGrid(p, scr);
        until(p, scr, 2);
        settle(p);
        // Two grids of three words: 2 × (3 × 10 + 10) = 80.
        assertEquals(80, WordSearchGame.bestScores[0]);
        boolean failed = false;
        for (int level = 1; level < 15; level++) {
            select(p, scr, 2);
            if (state(scr) == 4) {
                p.softLeft();
            }
            assertEquals(level, num(scr, "level"));
            assertEquals("Fast Words opens at level 2", level < 2 ? -1 : 1, ConfigFlags.slotFilled[ConfigFlags.slotOfGame58]);
            assertEquals("Count Smiles opens at level 6", level < 6 ? -1 : 5, ConfigFlags.slotFilled[ConfigFlags.slotOfGame60]);
            // Level index 3 is failed once on purpose; level-- replays it, and failed makes sure
            // this happens only once.
            play(p, 1, scr, level != 3 || failed);
            if (level == 3 && !failed) {
                assertEquals("failed", 1, num(MainGame.class, "phase"));
                assertEquals(3, WordSearchGame.maxLevel);
                failed = true;
                level--;
            }
        }
        assertEquals("last level done", 2, num(MainGame.class, "phase"));
        assertEquals(15, WordSearchGame.maxLevel);
        select(p, scr, 2);
        scr = open(p, 1);
        assertEquals(15, num(MainGame.class, "levelNumber"));
        for (int i = 0; i < 15; i++) {
            p.left();
        }
        p.softLeft();
        // Clears the first grid and finds one word in the second: 40 + 10 = 50, which is below 80,
        // so no record.
        clearGrid(p, scr);
        until(p, scr, 1);
        find(p, scr, 0);
        until(p, scr, 2);
        settle(p);
        assertEquals("passed, no record", 3, num(MainGame.class, "phase"));
        assertEquals("the best is kept", 80, WordSearchGame.bestScores[0]);
    }

    /**
     * Word Hunt with level 1 made 3 wide and 5 tall, four words in rows and columns: a word too long
     * for a row that finds no free column is not retried in a row. Twelve grids: over 15 reflective
     * calls need a class the game's class loader lacks.
     */
    public static void tallGrid57() throws Exception {
        Phone p = Phone.toMainMenu();
        pass56(p);
        Object scr = open(p, 1);
        p.frames(20).softLeft().frames(25).softLeft().frames(25).softLeft().frames(25).softLeft();
        until(p, scr, 1);
        byte[][] sizes = (byte[][]) field(scr, "gridSizes");
        sizes[1][0] = 3;
        sizes[0][0] = 5;
        ((byte[][]) field(scr, "wordCounts"))[0][0] = 3;
        ((short[]) field(scr, "levelModes"))[0] = 3;
        java.lang.reflect.Method prepare = scr.getClass().getDeclaredMethod("prepareLevel");
        prepare.setAccessible(true);
        for (int i = 0; i < 12; i++) {
            prepare.invoke(scr);
            String[] words = (String[]) field(scr, "placedWords");
            for (int w = 0; w < words.length; w++) {
                // Bit 1 is set in the row flags of DIR_FLAGS (1 and 9), so a word longer than the
                // 3-wide row must not carry it.
                assertTrue(words[w], words[w].length() <= 3 || (((byte[]) field(scr, "wordFlags"))[w] & 1) == 0);
            }
        }
    }

    /**
     * Fast Words: a good word hit at the marker scores 5; hitting a word to avoid, or letting a good
     * word pass, costs the bonus of 20; keys 4, then 1 and 7, then 1, 4 and 7 for one to three
     * lanes; clearing level 6 unlocks Lost Letters; a lower pass keeps the best score; the picker
     * offers the levels reached, at most 15.
     */
    public static void rules58() throws Exception {
        Phone p = Phone.toMainMenu();
        pass56(p);
        pass57(p);
        Object scr = open(p, 2);
        p.frames(20).softLeft().frames(25).softLeft().frames(25).softLeft().frames(25).softLeft();
        int hits = 0;
        boolean avoided = true;
        until(p, scr, 4);
        while (state(scr) == 4) {
            int score = num(scr, "score");
            // Only the first word to avoid is hit; after that only good words are hit.
            if (avoided && hit58(p, scr, true)) {
                assertEquals("a word to avoid scores nothing", score, num(scr, "score"));
                assertFalse("and costs the bonus", bool(scr, "perfect"));
                avoided = false;
            } else if (hit58(p, scr, false)) {
                assertEquals("a good word scores 5", score + 5, num(scr, "score"));
                hits++;
            } else {
                p.frames(1);
            }
        }
        assertFalse(avoided);
        until(p, scr, 6);
        settle(p);
        assertEquals("no bonus", 5 * hits, num(scr, "score"));
        int best = GameScreen2.bestScores[0];
        assertEquals(num(scr, "score"), best);
        select(p, scr, 6);
        assertEquals("bonus", 5 * play58(p, scr, false) + 20, num(scr, "score"));
        select(p, scr, 6);
        assertEquals("a good word let pass costs the bonus", 5 * play58(p, scr, true), num(scr, "score"));
        // Nothing is pressed on this level, so it fails and unlockedLevel stays at 3.
        select(p, scr, 6);
        until(p, scr, 6);
        settle(p);
        assertEquals("failed", 1, num(MainGame.class, "phase"));
        assertEquals(3, GameScreen2.unlockedLevel);
        for (int level = 3; level < 15; level++) {
            select(p, scr, 6);
            assertEquals(level, num(scr, "currentLevel"));
            // Level indexes 0–4 use one lane, 5–9 use two and 10–14 use three.
            assertEquals("lanes", level < 5 ? 1 : level < 10 ? 2 : 3, num(scr, "laneCount"));
            assertEquals("Lost Letters opens at level 6", level < 6 ? -1 : 5, ConfigFlags.slotFilled[ConfigFlags.slotOfGame61]);
            play58(p, scr, false);
            assertTrue("passed", GameScreen2.unlockedLevel > level);
        }
        assertEquals("last level done", 2, num(MainGame.class, "phase"));
        assertEquals(15, GameScreen2.unlockedLevel);
        select(p, scr, 6);
        scr = open(p, 2);
        assertEquals(15, num(MainGame.class, "levelNumber"));
        for (int i = 0; i < 15; i++) {
            p.left();
        }
        p.softLeft();
        until(p, scr, 4);
        // Two hits pass the level but score below the best from the first play.
        for (hits = 0; hits < 2 && state(scr) == 4; ) {
            if (hit58(p, scr, false)) hits++; else p.frames(1);
        }
        until(p, scr, 6);
        settle(p);
        assertEquals("passed, no record", 3, num(MainGame.class, "phase"));
        assertEquals("the best is kept", best, GameScreen2.bestScores[0]);
    }

    /** Hits every good word at its marker, the first one let pass if `skip`; returns the hits. */
    static int play58(Phone p, Object scr, boolean skip) throws Exception {
        int hits = 0;
        until(p, scr, 4);
        while (skip && state(scr) == 4 && !passed(scr)) {
            p.frames(1);
        }
        while (state(scr) == 4) {
            if (hit58(p, scr, false)) hits++; else p.frames(1);
        }
        until(p, scr, 6);
        settle(p);
        return hits;
    }

    /** A good word has gone past its marker unhit. */
    static boolean passed(Object scr) throws Exception {
        byte[] counts = (byte[]) field(scr, "itemCounts");
        short[][][] items = (short[][][]) field(scr, "items");
        for (int lane = 0; lane < counts.length; lane++) {
            for (int i = 0; i < counts[lane]; i++) {
                // Item fields: [2] == 0 means not yet hit, [0] < 29 means a good word, and [1] <
                // 11 means past the marker.
                if (items[lane][i][2] == 0 && items[lane][i][0] < 29 && items[lane][i][1] < 11) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- playing ----

    /** Plays the level on: passing presses the right keys, failing presses none. */
    static void play(Phone p, int game, Object scr, boolean pass) throws Exception {
        until(p, scr, STATES[game][2]);
        while (pass && state(scr) == STATES[game][2]) {
            if (game == 0) {
                p.digit(num(scr, "digit")).frames(2);
            } else if (game == 1) {
                // Two cleared grids finish the level, so pass is dropped and the loop only waits
                // for the result.
                clearGrid(p, scr);
                clearGrid(p, scr);
                pass = false;
            } else if (!hit58(p, scr, false)) {
                p.frames(1);
            }
        }
        until(p, scr, STATES[game][4]);
        settle(p);
    }

    /** Waits for the result wipe and for a sliding page to come to rest. */
    static void settle(Phone p) throws Exception {
        // Waits at most 200 frames.
        for (int i = 0; i < 200 && (bool(MainGame.class, "timerActive") || num(MainGame.class, "swipeState") != 0); i++) {
            p.frames(1);
        }
    }

    static void pass56(Phone p) throws Exception {
        Object scr = open(p, 0);
        for (int i = 0; i < 5; i++) {
            p.softLeft().frames(25);
        }
        play(p, 0, scr, true);
        select(p, scr, 5);
        toMenu(p);
    }

    /** Word Hunt's tutorial, levels 1 and 2 passed (Fast Words opens), then back to the menu. */
    static void pass57(Phone p) throws Exception {
        Object scr = open(p, 1);
        for (int i = 0; i < 5; i++) {
            p.softLeft().frames(25);
        }
        play(p, 1, scr, true);
        select(p, scr, 2);
        play(p, 1, scr, true);
        select(p, scr, 2);
        // toMenu goes through the pause menu, so the next level is started first.
        settle(p);
        p.softLeft();
        until(p, scr, 1);
        toMenu(p);
    }

    /**
     * DIR_FLAGS[d] is selected by key DIR_KEYS[d]; as in aim(), 6 moves +x, 4 moves -x, 8 moves +y
     * and 2 moves -y.
     */
    static final int[] DIR_FLAGS = { 1, 9, 2, 10, 4, 12, 16, 24 };
    static final int[] DIR_KEYS = { 6, 4, 8, 2, 9, 1, 3, 7 };

    /** Finds word i: the cursor to its first letter, 5, then the key pointing its way. */
    static void find(Phone p, Object scr, int i) throws Exception {
        aim(p, scr, i);
        way(p, scr, i);
    }

    static void aim(Phone p, Object scr, int i) throws Exception {
        byte[] at = ((byte[][]) field(scr, "wordPositions"))[i];
        // Takes at most 40 steps and stops if the game leaves play state 1.
        for (int k = 0; k < 40 && state(scr) == 1 && (num(scr, "cursorX") != at[0] || num(scr, "cursorY") != at[1]); k++) {
            p.digit(num(scr, "cursorX") < at[0] ? 6 : num(scr, "cursorX") > at[0] ? 4 : num(scr, "cursorY") < at[1] ? 8 : 2);
        }
        // 5 marks the letter under the cursor as the word's start.
        p.digit(5);
    }

    static void way(Phone p, Object scr, int i) throws Exception {
        for (int d = 0; d < DIR_FLAGS.length; d++) {
            if (DIR_FLAGS[d] == ((byte[]) field(scr, "wordFlags"))[i]) {
                p.digit(DIR_KEYS[d]);
            }
        }
    }

    /** Finds every word of the grid shown; the next grid then opens. */
    static void clearGrid(Phone p, Object scr) throws Exception {
        until(p, scr, 1);
        boolean[] found = (boolean[]) field(scr, "wordFound");
        for (int i = 0; i < found.length; i++) {
            find(p, scr, i);
        }
        p.frames(2);
    }

    /** Presses a lane's key when a good word (or one to avoid) is at its marker. */
    static boolean hit58(Phone p, Object scr, boolean avoid) throws Exception {
        int lanes = num(scr, "laneCount");
        byte[] counts = (byte[]) field(scr, "itemCounts");
        short[][][] items = (short[][][]) field(scr, "items");
        int reach = num(scr, "scrollStep") * num(scr, "hitWindow");
        int[][] keys = { { 4 }, { 1, 7 }, { 1, 4, 7 } };
        for (int lane = 0; lane < lanes; lane++) {
            for (int i = 0; i < counts[lane]; i++) {
                short[] it = items[lane][i];
                // < binds tighter than !=, so this reads (it[0] < 29) != avoid and picks good
                // words unless avoid is set. The hit window runs from the marker at 11 for reach
                // steps; for example, a scrollStep of 2 and a hitWindow of 3 cover positions 11 to
                // 16.
                if (it[2] == 0 && it[0] < 29 != avoid && it[1] >= 11 && it[1] - 11 < reach) {
                    p.digit(keys[lanes - 1][lane]);
                    return true;
                }
            }
        }
        return false;
    }

    // ---- moving around ----

    /** From the main menu or the games list: the game's row, select; the finished tip takes a key. */
    static Object open(Phone p, int row) throws Exception {
        for (int i = 0; i < 200 && (MainGame.gameState != 4 || ConfigFlags.getScreenState() != 1 && ConfigFlags.getScreenState() != 3); i++) {
            p.frames(1);
        }
        Object menu = field(MainGame.class, "habitPanel");
        // Moves down, at most 9 times, until the item with id 22 is under the cursor; fire then
        // opens the games list.
        for (int i = 0; i < 9 && ConfigFlags.getScreenState() == 1 && ((int[]) field(menu, "menuItems"))[num(menu, "menuCursor")] != 22; i++) {
            p.down();
        }
        if (ConfigFlags.getScreenState() == 1) {
            p.fire();
        }
        for (int i = 0; i < 9 && num(menu, "gameCursor") != row; i++) {
            p.down();
        }
        p.fire().frames(2);
        assertTrue("tip page", bool(MainGame.class, "active") && bool(MainGame.class, "finished"));
        // Text group 20 stays loaded only while the tip is shown and is released after the key
        // press.
        assertNotNull("tip texts", ((Object[]) field(Config.class, "groupIds"))[20]);
        assertEquals(num(MainGame.class, "totalRounds"), num(MainGame.class, "roundIndex"));
        p.fire().frames(2);
        assertFalse(bool(MainGame.class, "active"));
        assertNull(((Object[]) field(Config.class, "groupIds"))[20]);
        return field(field(Config.class, "game"), SCREEN[row]);
    }

    /** Select on a result page; a daily reminder that slides in is answered with back. */
    static void select(Phone p, Object scr, int result) throws Exception {
        p.softLeft();
        settle(p);
        // Phase 5 on the result page is the reminder, and softRight dismisses it.
        if (state(scr) == result && num(MainGame.class, "phase") == 5) {
            p.softRight().frames(2);
        }
    }

    /** Pause menu, main menu, confirmed. */
    static void toMenu(Phone p) {
        p.softRight().down().down().down().down().fire().softLeft().frames(3);
    }

    static void until(Phone p, Object scr, int st) throws Exception {
        // 3000 frames is about 195 s before the assertion fails.
        for (int i = 0; i < 3000 && state(scr) != st; i++) {
            p.frames(1);
        }
        assertEquals(st, state(scr));
    }

    // ---- reading the phone ----

    static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field, so f.get receives null instead of an object.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static int num(Object o, String name) throws Exception {
        // Reading through Number makes byte, short and int fields come back the same way.
        return ((Number) field(o, name)).intValue();
    }

    static boolean bool(Object o, String name) throws Exception {
        return ((Boolean) field(o, name)).booleanValue();
    }

    static int state(Object scr) throws Exception {
        return num(scr, "state");
    }

    /** The images and text groups loaded, except the coach and score sparkles all screens share. */
    static String loaded() throws Exception {
        Object[] images = (Object[]) field(Sprites.class, "slotImages");
        StringBuffer b = new StringBuffer("images");
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && i != 22 && i != 106 && i != 109) {
                b.append(" " + i);
            }
        }
        Object[] groups = (Object[]) field(Config.class, "groupIds");
        b.append(", texts");
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                b.append(" " + i);
            }
        }
        return b.toString();
    }

    /** How many colours the screen shows in a rectangle: 1 or 2 where nothing is written. */
    static int ink(Phone p, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        p.screen.getRGB(px, 0, w, x, y, w, h);
        // The Hashtable is used as a set of the colours seen.
        java.util.Hashtable seen = new java.util.Hashtable();
        for (int i = 0; i < px.length; i++) {
            seen.put(Integer.valueOf(px[i]), "");
        }
        return seen.size();
    }
}
