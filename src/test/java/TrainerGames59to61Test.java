/*
 * Drives three trainer games in an emulator through public static job and rules methods, which the
 * JUnit tests name by string to Emulator.run. Each run starts from the main menu, presses the
 * phone's keys and steps frames. It reads private game state by reflection through get, num and
 * screen. The jobs follow one path: games list, tip page, tutorial, countdown, play, about and
 * help pages, pause menu, result pages, and leaving. The rules methods preset static progress
 * fields, save them, and check scores, records, the level picker and unlocks. A test that pairs
 * two runs needs the first one's saved record store when the second starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Trainer games 59 Face Match (MeditationScreen), 60 Count Smiles (SmileCountGame) and 61 Lost
 * Letters (ReflectionScreen), played from the games list with the phone's keys.
 */
public class TrainerGames59to61Test {
    /** Rows of the three games in the games list. */
    private static final int FACE_ROW = 3, SMILE_ROW = 4, LETTER_ROW = 5;
    /** Images each game loads while its tip page shows (a face strip 115..134 stands for all 20). */
    private static final int[] FACE_IMAGES = { 69, 71, 74, 75, 77, 78, 95, 97, 115, 134 };
    /**
     * Each slot listed here must be null in Sprites.slotImages once the game is left, as released
     * checks.
     */
    private static final int[] SMILE_IMAGES = { 32, 77, 78, 91, 94, 95, 97, 115, 134 };
    private static final int[] LETTER_IMAGES = { 32, 74, 75, 77, 78, 94, 97, 99 };

    @Test
    public void faceMatchPlaysFromTheGamesList() throws Throwable {
        // Emulator.run gets this class and the name of a public static method below, so renaming a
        // job means changing this string too.
        Emulator.run(getClass(), "faceMatchJob");
    }

    @Test
    public void countSmilesPlaysFromTheGamesList() throws Throwable {
        Emulator.run(getClass(), "countSmilesJob");
    }

    /**
     * One of two tests with a two-minute timeout; the others end only through the iteration caps
     * in the helpers.
     */
    @Test(timeout = 120000)
    public void lostLettersPlaysFromTheGamesList() throws Throwable {
        Emulator.run(getClass(), "lostLettersJob");
    }

    @Test
    public void faceMatchScoresPicksUnlocksToneTilesAndKeepsItAfterARestart() throws Throwable {
        // Order matters: faceMatchAfterRestart expects the unlocked row, the six cleared levels
        // and the raised level-1 best that faceMatchRules saved.
        Emulator.run(getClass(), "faceMatchRules");
        Emulator.run(getClass(), "faceMatchAfterRestart");
    }

    @Test
    public void countSmilesScoresCountsUnlocksSmileDropAndKeepsItAfterARestart() throws Throwable {
        Emulator.run(getClass(), "countSmilesRules");
        Emulator.run(getClass(), "countSmilesAfterRestart");
    }

    @Test(timeout = 120000)
    public void lostLettersScoresLettersUnlocksNothingAndKeepsItsLevelsAfterARestart() throws Throwable {
        Emulator.run(getClass(), "lostLettersRules");
        Emulator.run(getClass(), "lostLettersAfterRestart");
    }

    // ---- the jobs: from the list through the tip, tutorial, countdown, play, pause, results ----

    public static void faceMatchJob() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(FACE_ROW);
        openGame(p, FACE_ROW, 28);
        tipPage(p);
        tutorial(p, 106);
        Object g = screen("meditationScreen");
        // Countdown states differ per game: 15 here, 14 for Count Smiles, 9 for Lost Letters.
        assertEquals("countdown", 15, num(g, "state"));
        hud("Face Match", "01", "0000");
        waitFor(p, g, 6);
        // About and help open in state 16 with texts 314 and 316, which pauseMenu then expects as
        // aboutTextId and helpTextId.
        pages(p, g, 16, '*', '#', 314, 316);
        pauseMenu(p, 314, 316);
        int hits = playFaceMatch(p, g, 0);
        assertEquals("text 48: passed, next target", 3, resultPage(p, g, 12));
        // Five points a hit plus a 10 bonus for no miss; for example, 8 hits give 50.
        assertEquals("hits and the bonus", 5 * hits + 10, num(g, "score"));
        assertEquals(num(g, "score"), MeditationScreen.bestScores[0]);
        assertEquals(1, MeditationScreen.unlockedLevels);
        assertFalse(MeditationScreen.firstRun);
        // The HUD shows the score as four digits: score 50 gives "10050", and dropping the first
        // character leaves "0050".
        hud("Face Match", "01", String.valueOf(10000 + num(g, "score")).substring(1));
        p.softLeft();
        assertEquals("next level", 1, num(g, "level"));
        // No digit is pressed during the second level, so it runs out to state 12 and fails.
        waitFor(p, g, 10);
        waitFor(p, g, 12);
        assertEquals("text 51: failed", 1, resultPage(p, g, 12));
        p.softLeft();
        // Replaying a failed level keeps the level index at 1 and resets the score to 0.
        assertEquals("replay", 1, num(g, "level"));
        assertEquals(0, num(g, "score"));
        waitFor(p, g, 12);
        assertEquals(1, resultPage(p, g, 12));
        // A failed level leaves its best score at 0.
        assertEquals(0, MeditationScreen.bestScores[1]);
        // Right soft on the result page leaves for the games list.
        p.softRight().frames(5);
        inGamesList(FACE_IMAGES, 314);
        assertNull(screen("meditationScreen"));
    }

    public static void countSmilesJob() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(SMILE_ROW);
        openGame(p, SMILE_ROW, 34);
        tipPage(p);
        tutorial(p, 107);
        Object g = screen("smileCountGame");
        assertEquals("countdown", 14, num(g, "state"));
        hud("Count Smiles", "01", "0000");
        waitFor(p, g, 5);
        pages(p, g, 15, '*', '#', 322, 323);
        pauseMenu(p, 322, 323);
        int right = playCountSmiles(p, g, 0);
        assertEquals("text 48", 3, resultPage(p, g, 12));
        assertEquals(5 * right + 10, num(g, "score"));
        assertEquals(num(g, "score"), SmileCountGame.bestScores[0]);
        assertEquals(1, SmileCountGame.unlockedLevel);
        p.softLeft();
        assertEquals("next level", 1, num(g, "level"));
        // With 99 wrong counts to spend, every answer in the level is wrong.
        playCountSmiles(p, g, 99); // every count wrong
        assertEquals("text 51", 1, resultPage(p, g, 12));
        p.softLeft();
        playCountSmiles(p, g, 99);
        assertEquals(1, resultPage(p, g, 12));
        p.softRight().frames(5);
        inGamesList(SMILE_IMAGES, 322);
        // A later play opens the level picker with the cleared level and the next one.
        openGame(p, SMILE_ROW, 34);
        p.fire().frames(2);
        assertEquals("level picker", 2, num(screen("smileCountGame"), "state"));
        assertEquals(2, num(MainGame.class, "levelNumber"));
        p.softLeft();
        waitFor(p, screen("smileCountGame"), 5);
        // Four downs from the first pause item reach the fifth, back to menu, whose left soft sets
        // mode 4 (compare pauseMenu).
        p.softRight().down().down().down().down().softLeft();
        assertEquals("back to menu asks first", 4, num(MainGame.class, "mode"));
        // Left soft confirms, and screen state 1 is the main menu, with the game dropped and its
        // images released.
        p.softLeft().frames(5);
        assertEquals(1, ConfigFlags.getScreenState());
        assertNull(screen("smileCountGame"));
        released(SMILE_IMAGES);
    }

    public static void lostLettersJob() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(LETTER_ROW);
        openGame(p, LETTER_ROW, 37);
        tipPage(p);
        tutorial(p, 108);
        Object g = screen("reflectionScreen");
        assertEquals("countdown", 9, num(g, "state"));
        hud("Lost Letters", "01", "0000");
        waitFor(p, g, 4);
        pages(p, g, 10, '#', '*', 317, 318);
        pauseMenu(p, 317, 318);
        int right = playLostLetters(p, g, 0);
        assertEquals("text 48", 3, resultPage(p, g, 6));
        assertEquals(5 * right + 10, num(g, "score"));
        assertEquals(num(g, "score"), ReflectionScreen.bestScores[0]);
        assertEquals(1, ReflectionScreen.maxLevelReached);
        p.softLeft();
        assertEquals("next level", 1, num(g, "level"));
        playLostLetters(p, g, 99); // every letter wrong
        assertEquals("text 51", 1, resultPage(p, g, 6));
        p.softLeft();
        playLostLetters(p, g, 99);
        assertEquals(1, resultPage(p, g, 6));
        p.softRight().frames(5);
        inGamesList(LETTER_IMAGES, 317);
        openGame(p, LETTER_ROW, 37);
        p.fire().frames(2);
        assertEquals("level picker", 2, num(screen("reflectionScreen"), "state"));
        p.softLeft();
        waitFor(p, screen("reflectionScreen"), 4);
        // One up from the first pause item lands on the last, exit, which asks first with mode 5.
        p.softRight().up().softLeft();
        assertEquals("exit asks first", 5, num(MainGame.class, "mode"));
        p.softLeft();
        // Confirming exit sets the phone's quit flag instead of going back to a menu.
        assertTrue("the game asked to exit", p.quit);
    }

    // ---- the rules: scoring, bonus, records, level picker, unlocks, last level, a restart ----

    public static void faceMatchRules() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(FACE_ROW);
        // Presets a returning player who has cleared level 5 with a level-1 best of 40, saved so
        // the game loads this progress.
        MeditationScreen.firstRun = false;
        MeditationScreen.unlockedLevels = 5;
        MeditationScreen.bestScores[0] = 40;
        MainGame.saveData(false, false);
        openGame(p, FACE_ROW, 28);
        p.fire().frames(2);
        Object g = screen("meditationScreen");
        // With five levels cleared, the picker offers 6, and the cursor walks down to level 1.
        pickLevel(p, 6, 1);
        // A wrong pick scores nothing and costs the bonus; a record on a replayed level is shown,
        // then the next level is offered.
        int hits = playFaceMatch(p, g, 1);
        assertEquals("text 50: new record", 4, resultPage(p, g, 12));
        assertEquals(5 * hits, num(g, "score"));
        assertTrue(num(g, "score") > 40);
        p.softLeft().frames(20);
        // After the record page, left soft shows page 0, the next target, and not page 2, the last
        // level.
        assertEquals("then the next target, not the last-level page", 0, num(MainGame.class, "phase"));
        assertEquals(num(g, "score"), MeditationScreen.bestScores[0]);
        p.softLeft();
        assertEquals(1, num(g, "level"));
        // The level before ended on a pick; a key that is no digit picks nothing in the next one.
        waitFor(p, g, 10);
        // Right soft opens the pause menu, and left soft on its first item, resume, closes it
        // again without a pick.
        p.softRight().softLeft();
        assertEquals(0, num(g, "score"));
        hits = playFaceMatch(p, g, 0);
        assertEquals("a record again", 4, resultPage(p, g, 12));
        assertEquals("hits and the bonus", 5 * hits + 10, num(g, "score"));
        p.softLeft().frames(20);
        // Clearing level 6 unlocks Tone Tiles (62) in the games list.
        leaveByPause(p, g, 6);
        openGame(p, FACE_ROW, 28);
        p.fire().frames(2);
        g = screen("meditationScreen");
        // unlockedLevels is still 5, so the picker again offers 6, and level 6 is picked directly.
        pickLevel(p, 6, 6);
        playFaceMatch(p, g, 0);
        assertEquals("text 49: a game was unlocked", 0, resultPage(p, g, 12));
        // Row 6 of the games list now holds game 62, and the list shows 7 rows.
        unlocked(6, 62, 7);
        assertEquals(6, MeditationScreen.unlockedLevels);
    }

    public static void faceMatchAfterRestart() throws Exception {
        // The new phone run reloads what faceMatchRules saved.
        Phone p = restart();
        unlocked(6, 62, 7);
        // Row 6 opens Tone Tiles, whose play state is 40.
        opensFromTheList(p, 6, 40);
        assertEquals(6, MeditationScreen.unlockedLevels);
        assertTrue(MeditationScreen.bestScores[0] > 40);
        // Level 15 done ends the game's levels.
        MeditationScreen.unlockedLevels = 14;
        openGame(p, FACE_ROW, 28);
        p.fire().frames(2);
        Object g = screen("meditationScreen");
        pickLevel(p, 15, 15);
        playFaceMatch(p, g, 0);
        // Page 2 is the last-level page, and left soft from it returns to the games list.
        assertEquals("text 52: last level done", 2, resultPage(p, g, 12));
        assertEquals(15, MeditationScreen.unlockedLevels);
        p.softLeft().frames(5);
        inGamesList(FACE_IMAGES, 314);
    }

    public static void countSmilesRules() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(SMILE_ROW);
        SmileCountGame.firstRun = false;
        SmileCountGame.unlockedLevel = 5;
        // A low preset best of 15, so the one-wrong run below still sets a record.
        SmileCountGame.bestScores[0] = 15;
        MainGame.saveData(false, false);
        openGame(p, SMILE_ROW, 34);
        p.fire().frames(2);
        Object g = screen("smileCountGame");
        pickLevel(p, 6, 1);
        int right = playCountSmiles(p, g, 1);
        assertEquals("text 50: new record", 4, resultPage(p, g, 12));
        assertEquals("a wrong count scores nothing and costs the bonus", 5 * right, num(g, "score"));
        p.softLeft().frames(20);
        assertEquals(0, num(MainGame.class, "phase"));
        assertEquals(num(g, "score"), SmileCountGame.bestScores[0]);
        p.softLeft();
        right = playCountSmiles(p, g, 0);
        assertEquals("a record again", 4, resultPage(p, g, 12));
        assertEquals("right counts and the bonus", 5 * right + 10, num(g, "score"));
        p.softLeft().frames(20);
        // Clearing level 6 unlocks Smile Drop (63); Tone Tiles is still locked, so 63 takes row 6.
        leaveByPause(p, g, 5);
        openGame(p, SMILE_ROW, 34);
        p.fire().frames(2);
        g = screen("smileCountGame");
        pickLevel(p, 6, 6);
        playCountSmiles(p, g, 0);
        resultPage(p, g, 12);
        // The result page is left unchecked here, while the unlock itself is checked through the
        // list row.
        unlocked(6, 63, 7);
        assertEquals(6, SmileCountGame.unlockedLevel);
    }

    public static void countSmilesAfterRestart() throws Exception {
        Phone p = restart();
        unlocked(6, 63, 7);
        // Row 6 now opens Smile Drop, whose play state is 43.
        opensFromTheList(p, 6, 43);
        assertEquals(6, SmileCountGame.unlockedLevel);
        SmileCountGame.unlockedLevel = 14;
        openGame(p, SMILE_ROW, 34);
        p.fire().frames(2);
        Object g = screen("smileCountGame");
        pickLevel(p, 15, 15);
        playCountSmiles(p, g, 0);
        // Level 15 shows the record page first; left soft then moves to page 2.
        assertEquals("a first flawless clear of level 15 is a record", 4, resultPage(p, g, 12));
        p.softLeft().frames(20);
        assertEquals("text 52: last level done", 2, num(MainGame.class, "phase"));
        p.softLeft().frames(5);
        inGamesList(SMILE_IMAGES, 322);
    }

    public static void lostLettersRules() throws Exception {
        Phone p = Phone.toMainMenu();
        unlockRow(LETTER_ROW);
        ReflectionScreen.firstRun = false;
        ReflectionScreen.maxLevelReached = 5;
        // A preset best of 60, which the one-wrong run must beat to give the record page.
        ReflectionScreen.bestScores[0] = 60;
        MainGame.saveData(false, false);
        openGame(p, LETTER_ROW, 37);
        p.fire().frames(2);
        Object g = screen("reflectionScreen");
        pickLevel(p, 6, 1);
        int right = playLostLetters(p, g, 1);
        assertEquals("text 50: new record", 4, resultPage(p, g, 6));
        assertEquals("a letter that falls past scores nothing and costs the bonus", 5 * right, num(g, "score"));
        p.softLeft().frames(20);
        assertEquals(0, num(MainGame.class, "phase"));
        assertEquals(num(g, "score"), ReflectionScreen.bestScores[0]);
        p.softLeft();
        right = playLostLetters(p, g, 0);
        assertEquals("a record again", 4, resultPage(p, g, 6));
        assertEquals("right letters and the bonus", 5 * right + 10, num(g, "score"));
        p.softLeft().frames(20);
        // Lost Letters opens no other game, whatever level it clears.
        leaveByPause(p, g, 4);
        openGame(p, LETTER_ROW, 37);
        p.fire().frames(2);
        g = screen("reflectionScreen");
        pickLevel(p, 6, 6);
        right = playLostLetters(p, g, 0);
        assertEquals(3, resultPage(p, g, 6));
        assertEquals("two hidden letters: a placed letter scores once and is no miss", 5 * right + 10, num(g, "score"));
        assertEquals(6, ReflectionScreen.maxLevelReached);
        // Label -1: row 6 stays locked at -1, and the list keeps 6 rows.
        unlocked(6, -1, 6);
    }

    public static void lostLettersAfterRestart() throws Exception {
        Phone p = restart();
        // The cleared level and the raised best survive the restart; 14 is then set in memory so
        // level 15 can be picked.
        assertEquals(6, ReflectionScreen.maxLevelReached);
        assertTrue(ReflectionScreen.bestScores[0] > 60);
        ReflectionScreen.maxLevelReached = 14;
        openGame(p, LETTER_ROW, 37);
        p.fire().frames(2);
        Object g = screen("reflectionScreen");
        pickLevel(p, 15, 15);
        playLostLetters(p, g, 0);
        assertEquals("text 52: last level done", 2, resultPage(p, g, 6));
        p.softLeft().frames(5);
        inGamesList(LETTER_IMAGES, 317);
    }

    // ---- the player's hands: each play helper reads the screen as a player reads it ----

    /** Picks a remembered face in each grid, `misses` times a wrong one first; returns the hits. */
    private static int playFaceMatch(Phone p, Object g, int misses) throws Exception {
        int hits = 0;
        // States 17 and 13 end the loop; the cap of 8000 iterations turns a hung level into a
        // failure.
        for (int n = 0; num(g, "state") != 17 && num(g, "state") != 13; ++n) {
            assertTrue("the level never ended", n < 8000);
            // Time left is row 1 of levelTimes at the current level minus elapsedTime.
            int left = ((int[][]) get(g, "levelTimes"))[1][num(g, "level")] - num(g, "elapsedTime");
            // Picks only in state 10 with nothing selected, and never while between 600 and 1500
            // is left.
            if (num(g, "state") == 10 && num(g, "selectedIndex") == -1 && (left > 1500 || left < 600)) {
                // Picks late in the level only when the pick ends it, so every level ends on a hit.
                int[] grid = (int[]) get(g, "gridValues");
                int[] targets = (int[]) get(g, "targets");
                int cell = 0;
                // While misses remain, it stops at the first cell holding no target; otherwise at
                // the first cell that holds one. For example, with one miss and cell 0 a target,
                // it stops at cell 1 and presses 2.
                while (cell < 9 && (misses > 0) == contains(targets, grid[cell])) {
                    ++cell;
                }
                // Keys 1 to 9 map to grid cells 0 to 8.
                p.digit(cell + 1);
                if (misses > 0) {
                    --misses;
                } else {
                    ++hits;
                }
            } else {
                p.frames(1);
            }
        }
        return hits;
    }

    /** Types how many faces smiled, `wrong` times a wrong count first; returns the right counts. */
    private static int playCountSmiles(Phone p, Object g, int wrong) throws Exception {
        int right = 0;
        for (int n = 0; num(g, "state") != 16 && num(g, "state") != 11; ++n) {
            assertTrue("the level never ended", n < 8000);
            // Answers in state 8 only once tick has passed 3.
            if (num(g, "state") == 8 && num(g, "tick") > 3) {
                int smiles = num(g, "targetCount");
                // A wrong count is smiles % 9 + 1, which never equals smiles in 0..9: 3 gives 4,
                // and 9 gives 1.
                p.digit(wrong > 0 ? smiles % 9 + 1 : smiles);
                if (wrong > 0) {
                    --wrong;
                } else {
                    ++right;
                }
            } else {
                p.frames(1);
            }
        }
        return right;
    }

    /** Types the missing letter and drops it fast, `wrong` times a wrong letter first. */
    private static int playLostLetters(Phone p, Object g, int wrong) throws Exception {
        int right = 0;
        for (int n = 0; num(g, "state") != 5 && num(g, "state") != 7; ++n) {
            assertTrue("the level never ended", n < 8000);
            int slot = num(g, "selectedIndex");
            // Row 1 of levelTargets holds the current level's fall time.
            int fall = ((short[][]) get(g, "levelTargets"))[1][num(g, "level")];
            // Types only while the letter can still land before the time is up.
            if (num(g, "state") == 4 && slot != -1 && num(g, "progress") > 0 && num(g, "currentLetter") == '?' && num(g, "letterPlaced") == 0
                    && num(g, "timeLeft") > fall / 3 + 200) {
                // The hidden letter is the word byte at selectedIndex, lowercased.
                char letter = Character.toLowerCase((char) ((byte[]) get(g, "wordBytes"))[slot]);
                // A wrong letter is 'z', or 'y' when the answer is 'z'; key 0 then drops the typed
                // letter.
                p.key(wrong > 0 ? (letter == 'z' ? 'y' : 'z') : letter).digit(0);
                if (wrong > 0) {
                    --wrong;
                } else {
                    ++right;
                }
            } else {
                p.frames(1);
            }
        }
        return right;
    }

    // ---- shared steps ----

    /** As if the game before it in the list had cleared level 6 (ConfigFlags.tryPlace). */
    private static void unlockRow(int row) {
        // 5 marks a games-list row as unlocked, and unlocked checks for it, while -1 means locked.
        // Saving lets a restart keep it.
        ConfigFlags.slotFilled[row] = 5;
        MainGame.saveData(false, false);
    }

    /** Main menu → Brain Games → the game's row; its loading tip page comes up. */
    private static void openGame(Phone p, int row, int playState) throws Exception {
        Object menu = get(MainGame.class, "habitPanel");
        // Walks the main-menu cursor down until it rests on item 22, the Brain Games entry.
        while (((int[]) get(menu, "menuItems"))[num(menu, "menuCursor")] != 22) {
            p.down().frames(3);
        }
        p.fire().frames(20);
        assertEquals("games list", 3, ConfigFlags.getScreenState());
        // The games-list cursor starts at the top, so `row` downs reach that row.
        for (int i = 0; i < row; ++i) {
            p.down().frames(3);
        }
        p.fire().frames(3);
        // Once the game starts loading, MainGame.gameState must be the game's own play state.
        assertEquals(playState, MainGame.gameState);
    }

    /** A tip of group 20 with a full progress bar; a key continues and releases the tips. */
    private static void tipPage(Phone p) throws Exception {
        assertEquals(1, num(MainGame.class, "active"));
        assertEquals(1, num(MainGame.class, "finished"));
        assertEquals(num(MainGame.class, "totalRounds"), num(MainGame.class, "roundIndex"));
        // Each game's tip text is 335 plus twice selectedIndex.
        int tip = 335 + 2 * num(MainGame.class, "selectedIndex");
        assertEquals("Brain Tip", Config.getString(334));
        assertFalse(Config.getString(tip).length() == 0);
        p.fire().frames(20);
        assertEquals(0, num(MainGame.class, "active"));
        // Continuing releases the tip group, so its text reads as empty.
        assertEquals("", Config.getString(tip));
    }

    /** The first play's pages: the game's goal, about, the keys hint and "Ready?". */
    private static void tutorial(Phone p, int goal) throws Exception {
        assertEquals(goal, num(MainGame.class, "introTextId"));
        // Four pages, phases 0 to 3, each closed by left soft.
        for (int page = 0; page < 4; ++page) {
            assertEquals(page, num(MainGame.class, "phase"));
            p.softLeft().frames(25);
        }
    }

    /** The level picker offers 1..`highest`; right stops there, left walks down to `level`. */
    private static void pickLevel(Phone p, int highest, int level) throws Exception {
        // The picker starts on the highest level offered, with currentIndex zero-based.
        assertEquals(highest, num(MainGame.class, "levelNumber"));
        assertEquals(highest - 1, num(MainGame.class, "currentIndex"));
        p.right();
        assertEquals(highest - 1, num(MainGame.class, "currentIndex"));
        for (int i = highest; i > level; --i) {
            p.left();
        }
        assertEquals(level - 1, num(MainGame.class, "currentIndex"));
        // Left soft starts the level, and the 4300 ms wait lets it get under way before play.
        p.softLeft().waitMs(4300);
    }

    private static void hud(String title, String level, String score) throws Exception {
        assertEquals(title, GameScreen3.caption);
        assertEquals(level, GameScreen3.counterText);
        // scoreText is private, so it is read by reflection.
        assertEquals(score, get(GameScreen3.class, "scoreText"));
    }

    /** `*`/`#` (or the other way round) open the about and help pages; right soft closes them. */
    private static void pages(Phone p, Object g, int pageState, char aboutKey, char helpKey, int about, int help) throws Exception {
        // Each page must close back to the state it was opened from.
        int playing = num(g, "state");
        p.key(aboutKey);
        assertEquals(pageState, num(g, "state"));
        assertEquals(about, num(MainGame.class, "pageTextId"));
        p.softRight();
        assertEquals(playing, num(g, "state"));
        p.key(helpKey);
        assertEquals(help, num(MainGame.class, "pageTextId"));
        p.softRight();
        assertEquals(playing, num(g, "state"));
    }

    /** Right soft: resume, about, help, sound, back to menu (asks), exit (asks); then resume. */
    private static void pauseMenu(Phone p, int about, int help) throws Exception {
        p.softRight();
        assertEquals(1, num(MainGame.class, "inSubMenu"));
        // Six items: resume, about, help, sound, back to menu, exit.
        assertArrayEquals(new int[] { 18, 25, 26, 7, 19, 27 }, (int[]) get(MainGame.class, "menuItems"));
        int[] modes = { 1, 2, 3, 4, 5 };
        for (int i = 0; i < modes.length; ++i) {
            // Down then left soft opens items 2 to 6 in turn, giving modes 1 to 5; right soft
            // closes each, returning mode to 0.
            p.down().softLeft();
            assertEquals(modes[i], num(MainGame.class, "mode"));
            p.softRight().frames(20);
            assertEquals(0, num(MainGame.class, "mode"));
        }
        assertEquals(about, num(MainGame.class, "aboutTextId"));
        assertEquals(help, num(MainGame.class, "helpTextId"));
        // One more down wraps to the first item, resume.
        p.down().softLeft();
        assertEquals("resumed", 0, num(MainGame.class, "inSubMenu"));
    }

    /** Waits for the result page to settle; returns its page: 0/3 passed, 1 failed, 2 last, 4 record. */
    private static int resultPage(Phone p, Object g, int resultState) throws Exception {
        // Waits for the result state, then for timerActive and swipeState to settle, so phase
        // names the page shown. Capped at 500 frames.
        for (int n = 0; num(g, "state") != resultState || num(MainGame.class, "timerActive") == 1 || num(MainGame.class, "swipeState") != 0; ++n) {
            assertTrue("no result page", n < 500);
            p.frames(1);
        }
        return num(MainGame.class, "phase");
    }

    private static void waitFor(Phone p, Object g, int state) throws Exception {
        for (int n = 0; num(g, "state") != state; ++n) {
            assertTrue("waited too long for state " + state, n < 5000);
            p.frames(1);
        }
    }

    /** Right soft in play, Main Menu, confirm; then back to the main menu. */
    private static void leaveByPause(Phone p, Object g, int pausable) throws Exception {
        // Left soft on the result page starts the next level, which must reach a state where the
        // pause menu works.
        p.softLeft();
        waitFor(p, g, pausable);
        // Pause, four downs to back to menu, left soft for the confirm prompt, and left soft again
        // to confirm.
        p.softRight().down().down().down().down().softLeft().softLeft().frames(5);
        assertEquals(1, ConfigFlags.getScreenState());
    }

    /** Back in the games list, with the game's texts and the images it loaded released. */
    private static void inGamesList(int[] images, int aboutText) throws Exception {
        // gameState 4 with screen state 3 is the games list.
        assertEquals(4, MainGame.gameState);
        assertEquals(3, ConfigFlags.getScreenState());
        // An empty about text shows that the game's text group was released.
        assertEquals("", Config.getString(aboutText));
        released(images);
    }

    private static void released(int[] images) throws Exception {
        // Sprites.slotImages is indexed by image number, and a released image leaves null.
        Object[] slots = (Object[]) get(Sprites.class, "slotImages");
        for (int i = 0; i < images.length; ++i) {
            assertNull("image " + images[i], slots[images[i]]);
        }
    }

    /** Games-list row `row` holds `label` (-1: stays locked) and the list shows `rows` rows. */
    private static void unlocked(int row, int label, int rows) throws Exception {
        // Only a real label is checked against itemIds; -1 checks just that the row is locked.
        if (label > 0) {
            assertEquals(label, ConfigFlags.itemIds[row]);
        }
        assertEquals(label > 0 ? 5 : -1, ConfigFlags.slotFilled[row]);
        assertEquals(rows, num(ConfigFlags.class, "slotCount"));
    }

    /** Row `row` of the games list opens its game (no lock page); back on its tip page leaves. */
    private static void opensFromTheList(Phone p, int row, int playState) throws Exception {
        openGame(p, row, playState);
        // Right soft on the tip page returns to the games list, and again to the main menu.
        p.softRight().frames(5);
        assertEquals(3, ConfigFlags.getScreenState());
        p.softRight().frames(20);
        assertEquals(1, ConfigFlags.getScreenState());
    }

    /** A restart that keeps the record store, to the main menu. */
    private static Phone restart() throws Exception {
        Phone p = new Phone();
        // Waits 2200 ms and then 5000 ms, and fire then reaches the main menu.
        p.waitMs(2200).waitMs(5000).fire().frames(2);
        assertEquals(4, MainGame.gameState);
        return p;
    }


    private static boolean contains(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    private static Object screen(String name) throws Exception {
        // Config.game holds each game screen in a field named after it; the field is null once
        // that game is dropped.
        return get(get(Config.class, "game"), name);
    }

    private static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null target. getDeclaredField sees only
        // fields declared on that exact class.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static int num(Object owner, String name) throws Exception {
        Object value = get(owner, name);
        // Booleans read as 1 or 0; any other non-number would throw ClassCastException.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }
}
