/*
 * Each test hands its class and a scenario name to Emulator.run; the scenarios are the public
 * static methods of those names below. A scenario presses keys on a Phone, advances frames, and
 * asserts on MainGame.gameState, the running test's private state field and static results.
 * Private fields are read through get, the reflection helper behind state, phase, screen and
 * inPause. The helpers colours, signs, faces and statements read the current question from the
 * game object before answering, so each answer is right or wrong on purpose whatever the random
 * layout. Scenarios reach later tests by replaying earlier ones through toDailyTest, playColours,
 * playSigns and playFaces, in the game's own order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The daily test (jobs 7-11 and 14): main menu, page 11, TargetGame (state 9), ShapeGame (6),
 * GameScreen4 (12), GameScreen (15), then the day's rating saved and the journal (54 -> 25).
 */
public class DailyTestTest {
    /**
     * The scenario name is a plain string, so renaming a scenario method needs the string changed
     * too; the compiler does not check it.
     */
    @Test
    public void dailyTestRunsFromTheMenuToTheJournalOncePerDay() throws Throwable {
        Emulator.run(getClass(), "oncePerDay");
    }

    @Test
    public void colourTestTeachesItsKeysThenTakesTenAnswers() throws Throwable {
        Emulator.run(getClass(), "colourTest");
    }

    @Test
    public void colourTestTimesAnswersInMillisecondsLeavingPausesOut() throws Throwable {
        Emulator.run(getClass(), "colourTimes");
    }

    @Test
    public void colourTestScoresNothingWhenARowIsSlow() throws Throwable {
        Emulator.run(getClass(), "colourSlowRow");
    }

    @Test
    public void signTestTeachesItsKeysThenTimesTenAnswers() throws Throwable {
        Emulator.run(getClass(), "signTest");
    }

    @Test
    public void signTestShowsTheAskedFacesAndCountsOnlyRightAnswers() throws Throwable {
        Emulator.run(getClass(), "signCounts");
    }

    @Test
    public void faceTestAsksAfterEachStreamOfFaces() throws Throwable {
        Emulator.run(getClass(), "faceTest");
    }

    @Test
    public void statementKeysGiveTheDaysRatingWhichTheJournalGets() throws Throwable {
        Emulator.run(getClass(), "statementTest");
    }

    @Test
    public void pauseMenuResumesShowsPagesAndLeavesKeepingThePlace() throws Throwable {
        Emulator.run(getClass(), "pauseMenu");
    }

    @Test
    public void ratingIsClampedToThreeToNineAndGrowsWithTrainerLevels() throws Throwable {
        Emulator.run(getClass(), "ratingRules");
    }

    /**
     * Emulator.run leaves MIDletResourceLoader pointing at the last scenario's class loader;
     * StartupTest reads the running MIDlet's frame through it, so it is pointed back.
     */
    // ---- job 7: the chain, once a day ----

    public static void oncePerDay() throws Exception {
        Phone p = Phone.toMainMenu();
        // Fire on the main menu opens page 11, state 52.
        p.fire().frames(20);
        assertEquals("page 11", 52, MainGame.gameState);
        p.softRight().frames(20);
        assertEquals("back is allowed on a new day", 4, MainGame.gameState);
        // A first full run answers the statements with 5 and 1, alternately.
        dailyTest(p, true, 5, 1);
        // Whole days since the epoch in UTC; the assert only checks that the saved test time falls
        // on the same day number.
        long today = System.currentTimeMillis() / 86400000L;
        assertEquals(today, MainGame.lastTestTime / 86400000L);
        assertEquals(5, CalendarPuzzleScreen.dayStates[0]);
        // -1 marks a day with no rating yet.
        assertEquals(-1, CalendarPuzzleScreen.dayStates[1]);

        p.frames(40).softRight().frames(30);
        assertEquals(4, MainGame.gameState);
        // The refusal is checked in the running phone and again after a restart, so it holds
        // across saved data too.
        assertSameDayRefuses(p);
        p = new Phone();
        assertSameDayRefuses(p);

        // A day passes: the last play is stamped a day earlier and saved, then the phone restarts.
        MainGame.lastTestTime -= 86400000L;
        MainGame.saveData(false, false);
        p = new Phone();
        // The second day runs without tutorials and answers 1 and 5, which rates 3 instead of 5.
        dailyTest(p, false, 1, 5);
        assertEquals(5, CalendarPuzzleScreen.dayStates[0]);
        assertEquals("other answers, other rating", 3, CalendarPuzzleScreen.dayStates[1]);
    }

    private static void assertSameDayRefuses(Phone p) {
        // Page 96 takes the place of page 11 on a day already tested.
        p.fire().frames(20);
        assertEquals("page 96", 52, MainGame.gameState);
        p.softRight().frames(20);
        assertEquals("only select leaves page 96", 52, MainGame.gameState);
        ok(p);
        assertEquals(4, MainGame.gameState);
        assertNull("no test started", MainGame.targetGame);
    }

    // ---- job 8: test 74, coloured words ----

    public static void colourTest() throws Exception {
        // Same start as oncePerDay, but ok then leaves page 11 into test 74, state 10.
        Phone p = Phone.toMainMenu();
        p.fire().frames(20);
        ok(p);
        assertEquals(10, MainGame.gameState);
        Object game = MainGame.targetGame;
        assertEquals("tutorial first", -1, state(game));
        ok(p);
        p.pound().frames(20);
        assertEquals("# on the second page opens the help page", 5, phase());
        ok(p);
        ok(p);
        // One wrong practice answer reaches phase 7; the next ok asks whether to practise again,
        // phase 8.
        colours(p, 1, false);
        p.frames(20);
        assertEquals("a wrong practice answer", 7, phase());
        ok(p);
        assertEquals("practise again?", 8, phase());
        ok(p);
        colours(p, 3, true);
        p.frames(20);
        assertEquals("practice passed", 6, phase());
        ok(p);
        assertFalse(TargetGame.tutorialMode);
        // The ten scored answers are split 4 and 6 around the page check; tries is 9 after the
        // tenth.
        colours(p, 4, true);
        aboutAndHelp(p, game, 5);
        colours(p, 6, false);
        p.frames(20);
        assertEquals("result page 187 after ten answers", 3, state(game));
        assertEquals(9, (int) (Integer) get(TargetGame.class, game, "tries"));
        ok(p);
        assertEquals("test 73 follows", 7, MainGame.gameState);
    }

    /** Row 0 answered 600 ms late, after a second in the pause menu, the others at once: about 600 / 3. */
    public static void colourTimes() throws Exception {
        boolean[] rows = timedColours(1000, 600);
        // The delta of 100 accepts 100 to 300; the expected value is 200 only when the random
        // words used both rows 0 and 1.
        assertEquals("600 ms / 3, the pause left out; 0 without rows 0 and 1", rows[0] && rows[1] ? 200 : 0, TargetGame.score, 100);
    }

    /** Row 0 answered 2050 ms late: its average is over 2000 ms, which scores 0. */
    public static void colourSlowRow() throws Exception {
        timedColours(0, 2050);
        assertEquals(0L, TargetGame.score);
    }

    /** Test 74 answered right: row 0 after `pauseMs` in the pause menu and `lateMs` more, the others at once. Returns the rows seen. */
    private static boolean[] timedColours(long pauseMs, long lateMs) throws Exception {
        Phone p = toDailyTest();
        tutorialPages(p);
        colours(p, 3, true);
        p.frames(20);
        ok(p);
        Object game = MainGame.targetGame;
        boolean[] rows = new boolean[3];
        for (int i = 0; i < 10; ++i) {
            // Waits for the word to be shown, then one more frame before reading which row it is
            // in.
            while (state(game) != 2) {
                p.frames(1);
            }
            p.frames(1);
            int row = (Integer) get(TargetGame.class, game, "wordRow");
            rows[row] = true;
            // Every row-0 word opens the pause menu with the right soft key, waits pauseMs of wall
            // time, and resumes with fire.
            if (row == 0 && pauseMs > 0) {
                p.softRight().frames(2);
                Thread.sleep(pauseMs);
                p.fire().frames(2);
            }
            Thread.sleep(row == 0 ? lateMs : 0);
            // Digit key target + 1 is always the right answer.
            p.digit((Integer) get(TargetGame.class, game, "target") + 1);
        }
        p.frames(20);
        assertEquals("result page 187", 3, state(game));
        return rows;
    }

    // ---- job 9: test 73, faces then a sign ----

    public static void signTest() throws Exception {
        Phone p = toDailyTest();
        playColours(p);
        Object game = screen("shapeGame");
        tutorialPages(p);
        // One wrong practice answer, then two oks back into practice before three right ones.
        signs(p, 1, 5, false);
        p.frames(20);
        assertEquals("a wrong practice answer", 7, phase());
        ok(p);
        ok(p);
        signs(p, 3, 5, true);
        p.frames(20);
        assertEquals(6, phase());
        ok(p);
        assertFalse(ShapeGame.tutorialMode);
        signs(p, 5, 5, true);
        // Five answers before the about and help pages and five after make the ten scored ones.
        aboutAndHelp(p, game, 6);
        signs(p, 5, 5, true);
        p.frames(20);
        assertEquals("result page 192", 4, state(game));
        // Quick right answers average under 1000 ms, so the score is not the 0 of slow answers;
        // it is 0 only when the ten random layouts left one of the kinds A to D without a right answer.
        boolean every = true;
        for (int k = 0; k < 4; ++k) {
            // Reads countA to countD by building each field name from the letters.
            every &= (Integer) get(ShapeGame.class, game, "count" + "ABCD".charAt(k)) > 0;
        }
        assertEquals(every, ShapeGame.score != 0);
        ok(p);
        assertEquals("test 75 follows", 13, MainGame.gameState);
    }

    /**
     * Test 73 with face images whose frames 0, 1, 2 are red, green and blue: the faces shown are
     * those of the layout asked. Right answers are counted by kind (A and B: face 1 left, probe
     * left or right; C and D: face 1 right, probe right or left); one timeout after a right answer
     * with the same probe counts nothing. Kinds without right answers score 0.
     */
    public static void signCounts() throws Exception {
        Phone p = toDailyTest();
        playColours(p);
        tutorialPages(p);
        signs(p, 3, 5, true);
        p.frames(20).softLeft();
        Object game = screen("shapeGame");
        byte[][] layouts = (byte[][]) get(ShapeGame.class, game, "layouts");
        // A 150 by 50 image with three 50-wide solid frames, so the pixel under a face shows which
        // frame was drawn.
        Image faces = Image.createImage(150, 50);
        Graphics g = faces.getGraphics();
        for (int f = 0; f < 3; ++f) {
            g.setColor(FACES[f]);
            g.fillRect(f * 50, 0, 50, 50);
        }
        Object[] images = (Object[]) get(Sprites.class, null, "slotImages");
        // Every target slot gets the same coloured image, replacing the face pictures in
        // Sprites.slotImages.
        for (int target : (int[]) get(ShapeGame.class, game, "targets")) {
            images[target] = faces;
        }
        int[] kinds = new int[4];
        int last = 0;
        boolean waited = false;
        for (int i = 0; i < 10; ++i) {
            while (state(game) != 2) {
                p.frames(1);
            }
            p.frames(1);
            byte[] layout = layouts[(Integer) get(ShapeGame.class, game, "layoutIndex")];
            // Sampled at (43, 102) and (133, 102) in game coordinates, points inside the left and
            // right faces.
            assertEquals("left face", FACES[layout[0]], pixel(p, 43, 102));
            assertEquals("right face", FACES[layout[1]], pixel(p, 133, 102));
            // Waits for state 3, when the sign is shown and answers are taken.
            while (state(game) != 3) {
                p.frames(1);
            }
            // For example a layout with 1 first and 4 third is kind 0, one with 1 second and 3
            // third is kind 2, and one without face 1 in either place is -1.
            int kind = layout[0] == 1 ? (layout[2] == 4 ? 0 : 1) : layout[1] == 1 ? (layout[2] == 3 ? 2 : 3) : -1;
            // At most once per run, a countable question whose probe repeats the last answered one
            // is left to time out instead.
            if (!waited && kind >= 0 && layout[3] == last) {
                waited = true;
                while (state(game) == 3) {
                    p.frames(1);
                }
            } else {
                p.frames(5);
                // Sign 5 is answered with up and any other with down, which are the right answers
                // as in signs.
                if (layout[3] == 5) {
                    p.up();
                } else {
                    p.down();
                }
                last = layout[3];
                if (kind >= 0) {
                    kinds[kind]++;
                }
            }
            for (int k = 0; k < 4; ++k) {
                assertEquals("right answers of kind " + k, kinds[k], get(ShapeGame.class, game, "count" + "ABCD".charAt(k)));
            }
        }
        p.frames(20);
        assertEquals("result page 192", 4, state(game));
        boolean every = kinds[0] > 0 && kinds[1] > 0 && kinds[2] > 0 && kinds[3] > 0;
        assertEquals("equal answer times give 40, a kind without right answers 0", every ? 40L : 0L, ShapeGame.score);
    }

    // ---- job 10: test 75, face stream ----

    public static void faceTest() throws Exception {
        Phone p = toDailyTest();
        playColours(p);
        playSigns(p);
        Object game = screen("gameScreen4");
        tutorialPages(p);
        waitForQuestion(p, game);
        // During the practice stream the key is refused and patternIndex stays 0.
        p.digit(1).frames(1);
        assertEquals("a stream without a smile: 1 (yes) is not taken", 0, get(GameScreen4.class, game, "patternIndex"));
        faces(p, 3);
        p.frames(20);
        assertEquals("practice passed", 6, phase());
        p.softLeft().frames(3);
        assertFalse(GameScreen4.tutorialMode);
        p.digit(1).frames(1);
        assertEquals("no answer while the stream runs", 0, get(GameScreen4.class, game, "attempts"));
        // lanes and more together count the lanes of all ten scored questions.
        int[] lanes = faces(p, 4);
        aboutAndHelp(p, game, 5);
        int[] more = faces(p, 6);
        p.frames(20);
        assertEquals("result page 196", 3, state(game));
        // 350 when lanes 0 and 1 came at most 4 times together and lane 2 at least twice;
        // otherwise the score keeps its old value, here 0.
        int plain = lanes[0] + lanes[1] + more[0] + more[1];
        int late = lanes[2] + more[2];
        assertEquals(plain <= 4 && late >= 2 ? 350 : 0, GameScreen4.finalScore);
        ok(p);
        assertEquals("test 76 follows", 16, MainGame.gameState);
    }

    // ---- job 11: test 76, statements and the day's rating ----

    public static void statementTest() throws Exception {
        Phone p = toDailyTest();
        playColours(p);
        playSigns(p);
        playFaces(p);
        Object game = screen("gameScreen");
        tutorialPages(p);
        // Digit 4 on page 203 selects answer text 207.
        p.digit(4).frames(20);
        assertEquals("the chosen answer for page 203", 207, MainGame.answerTextId);
        ok(p);
        p.digit(5).frames(2);
        aboutAndHelp(p, game, 6);
        // Nine statements alternate 1 and 5, starting with 1, and rate 5.
        statements(p, 9, 1, 5);
        assertEquals("the rating counts up", 3, state(game));
        p.frames(40);
        assertEquals(5, GameScreen.computeRating());
        assertEquals(5, get(GameScreen.class, game, "rating"));
        ok(p);
        assertEquals("first test: page 270", 4, state(game));
        // # on page 270 opens the journal help, state 5, before ok leads to the journal.
        p.pound().frames(20);
        assertEquals("journal help 301", 5, state(game));
        ok(p);
        assertEquals("the journal", 25, MainGame.gameState);
        assertEquals(5, CalendarPuzzleScreen.dayStates[0]);
        assertFalse(GameScreen.showTutorial);
    }

    // ---- job 14: the pause menu of the tests ----

    public static void pauseMenu() throws Exception {
        Phone p = toDailyTest();
        playColours(p);
        tutorialPages(p);
        signs(p, 3, 5, true);
        p.frames(20);
        ok(p);
        signs(p, 2, 5, true);
        // Right soft key opens the pause menu, and fire on its first entry resumes.
        p.softRight().frames(5);
        assertTrue(inPause());
        p.fire().frames(5);
        assertFalse("resume", inPause());
        p.softRight().frames(5);
        // Each page is entered from the pause menu and left with the right soft key, which returns
        // to that menu.
        p.down().fire().frames(20);
        assertEquals("about page", 1, get(MainGame.class, null, "mode"));
        p.softRight().frames(20);
        p.down().fire().frames(20);
        assertEquals("help page", 2, get(MainGame.class, null, "mode"));
        p.softRight().frames(20);
        // up then fire toggles sound, which the previous steps had left off.
        p.down().fire().up().fire().frames(5);
        assertTrue("sound on", MainGame.soundEnabled);
        p.down().fire().frames(5);
        assertEquals("are you sure?", 4, get(MainGame.class, null, "mode"));
        p.softRight().frames(5);
        assertEquals(0, get(MainGame.class, null, "mode"));
        // Confirming leave goes to the main menu, and fire there returns to test 73 where it
        // stopped.
        p.fire().softLeft().frames(20);
        assertEquals("back in the main menu", 4, MainGame.gameState);
        p.fire().frames(20);
        assertEquals("the daily test resumes at test 73", 7, MainGame.gameState);
        signs(p, 1, 5, true);
        p.softRight().frames(5);
        // From the first menu entry, up wraps to exit, whose confirm dialog is mode 5.
        p.up().fire().frames(5);
        assertEquals("exit: are you sure?", 5, get(MainGame.class, null, "mode"));
        p.softRight().frames(5);
        assertFalse(p.quit);
        // Left soft confirms exit, which the phone records in quit.
        p.fire().softLeft();
        assertTrue("the game asks to exit", p.quit);
    }

    // ---- GameScreen.computeRating ----

    public static void ratingRules() throws Exception {
        // Each step keeps the fields set by the ones before, so the expected ratings build on the
        // changes made so far.
        Field bonus = GameScreen.class.getDeclaredField("bonus");
        bonus.setAccessible(true);
        assertEquals("600 gives 6, less 4, raised to 3", 3, GameScreen.computeRating());
        bonus.setInt(null, 450);
        GameScreen4.finalScore = 350;
        assertEquals("1400 is capped at 9, less 4", 5, GameScreen.computeRating());
        WordSearchGame.maxLevel = 15;
        GoalScreen.maxLevel = 15;
        TutorialScreen.highestLevel = 15;
        assertEquals("45 trainer levels add 2", 7, GameScreen.computeRating());
        // These five bring the trainer levels from 45 to 120.
        GameScreen2.unlockedLevel = 15;
        MeditationScreen.unlockedLevels = 15;
        SmileCountGame.unlockedLevel = 15;
        ReflectionScreen.maxLevelReached = 15;
        FastTrackScreen.unlockedLevel = 15;
        assertEquals("120 levels add 5, capped at 9", 9, GameScreen.computeRating());
        // A bonus of -2000 drives the primary part below 3, so it is raised to 3 before the level
        // bonus is added.
        bonus.setInt(null, -2000);
        assertEquals("primary raised to 3, less 4, plus 5", 4, GameScreen.computeRating());
    }

    // ---- helpers: what the player sees and presses ----

    private static Phone ok(Phone p) {
        // Left soft key then 20 frames, the step that confirms a page throughout.
        return p.softLeft().frames(20);
    }

    /** From a first start to test 74, past page 11. */
    private static Phone toDailyTest() throws Exception {
        Phone p = Phone.toMainMenu();
        p.fire().frames(20);
        return ok(p);
    }

    /** The three tutorial pages: about, the # hint, ready. */
    private static void tutorialPages(Phone p) {
        // 20 frames let the first page appear before the three confirms.
        p.frames(20);
        ok(p);
        ok(p);
        ok(p);
    }

    /** From the main menu through page 11 and the four tests to the journal. */
    private static void dailyTest(Phone p, boolean firstTime, int first, int second) throws Exception {
        p.fire().frames(20);
        ok(p);
        assertEquals(10, MainGame.gameState);
        if (firstTime) {
            playColours(p);
            playSigns(p);
            playFaces(p);
            tutorialPages(p);
            // On the first run only test 76 shows its tutorial, and digit 3 answers its sample
            // page.
            p.digit(3).frames(20);
            ok(p);
        } else {
            // On later days no tutorial pages appear and each test takes its ten answers directly.
            colours(p, 10, true);
            nextTest(p, 7);
            // A 20-frame delay makes every sign answer slow, so the sign test scores 0.
            signs(p, 10, 20, true);
            nextTest(p, 13);
            faces(p, 10);
            nextTest(p, 16);
        }
        assertEquals(16, MainGame.gameState);
        statements(p, 10, first, second);
        p.frames(40);
        ok(p);
        // The first run adds page 270 before the journal.
        if (firstTime) {
            ok(p);
        }
        assertEquals("the journal", 25, MainGame.gameState);
    }

    private static void nextTest(Phone p, int gameState) {
        // Waits for the result page and confirms it, then checks that the next test opened.
        p.frames(20);
        ok(p);
        assertEquals(gameState, MainGame.gameState);
    }

    private static void playColours(Phone p) throws Exception {
        // Three right practice answers, the pass page, then the ten scored answers.
        tutorialPages(p);
        colours(p, 3, true);
        p.frames(20);
        ok(p);
        colours(p, 10, true);
        nextTest(p, 7);
    }

    /** Slow answers (over 1000 ms): the sign test scores 0, which keeps the rating predictable. */
    private static void playSigns(Phone p) throws Exception {
        tutorialPages(p);
        signs(p, 3, 5, true);
        p.frames(20);
        ok(p);
        signs(p, 10, 20, true);
        nextTest(p, 13);
        assertEquals(0L, ShapeGame.score);
    }

    private static void playFaces(Phone p) throws Exception {
        tutorialPages(p);
        faces(p, 3);
        p.frames(20);
        ok(p);
        faces(p, 10);
        nextTest(p, 16);
    }

    /** Answers test 74: the key of the word's colour (1 white, 2 red, 3 blue), or a wrong one. */
    private static void colours(Phone p, int answers, boolean right) throws Exception {
        Object game = MainGame.targetGame;
        for (int i = 0; i < answers; ++i) {
            while (state(game) != 2) {
                p.frames(1);
            }
            int target = (Integer) get(TargetGame.class, game, "target");
            p.frames(2);
            // The word must be drawn in its key's colour somewhere in rows 58 to 80.
            assertTrue("the word is drawn in its key's colour", shows(p, WORD_COLOURS[target], 58, 80));
            // A wrong answer shifts the key by one in the cycle 1, 2, 3, e.g. target 2 presses 1
            // instead of 3.
            p.digit(right ? target + 1 : (target + 1) % 3 + 1);
        }
    }

    /** Answers test 73 `delay` frames after the sign shows: up for one sign, down for the other. */
    private static void signs(Phone p, int answers, int delay, boolean right) throws Exception {
        Object game = screen("shapeGame");
        for (int i = 0; i < answers; ++i) {
            while (state(game) != 3) {
                p.frames(1);
            }
            byte[][] layouts = (byte[][]) get(ShapeGame.class, game, "layouts");
            int sign = layouts[(Integer) get(ShapeGame.class, game, "layoutIndex")][3];
            p.frames(delay);
            // Sign 5 takes up and any other sign down; right false swaps the two.
            if ((sign == 5) == right) {
                p.up();
            } else {
                p.down();
            }
        }
    }

    /** Answers test 75 when its stream stops: 1 (yes) after a smile, 2 (no) otherwise. Returns the lanes seen. */
    private static int[] faces(Phone p, int answers) throws Exception {
        Object game = screen("gameScreen4");
        int[] lanes = new int[3];
        for (int i = 0; i < answers; ++i) {
            waitForQuestion(p, game);
            int lane = (Integer) get(GameScreen4.class, game, "currentLane");
            lanes[lane]++;
            // Lane 0 is answered 2 (no) and lanes 1 and 2 with 1 (yes).
            p.digit(lane == 0 ? 2 : 1);
        }
        return lanes;
    }

    private static void waitForQuestion(Phone p, Object game) throws Exception {
        // A question is open only when state is 2 and step has reached 10.
        while (state(game) != 2 || (Integer) get(GameScreen4.class, game, "step") != 10) {
            p.frames(1);
        }
    }

    /** Rates `count` statements of test 76, `first` for the first of each pair and `second` for the other. */
    private static void statements(Phone p, int count, int first, int second) {
        for (int i = 0; i < count; ++i) {
            // Even-numbered statements get first and odd ones second, with 4 frames after each
            // key.
            p.digit(i % 2 == 0 ? first : second).frames(4);
        }
    }

    /** `*` shows the about page and `#` the help page; right soft goes back to the question. */
    private static void aboutAndHelp(Phone p, Object game, int pageState) throws Exception {
        // Recorded before the pages open, so each page must return to the same state.
        int playState = state(game);
        p.star().frames(20);
        assertEquals("about page", pageState, state(game));
        p.softRight().frames(2);
        assertEquals(playState, state(game));
        p.pound().frames(20);
        assertEquals("help page", pageState, state(game));
        p.softRight().frames(2);
        assertEquals(playState, state(game));
    }

    /**
     * Indexed by target, the key number minus one.
     */
    private static final int[] WORD_COLOURS = { 0xFFFFFF, 16747546, 0x5AAAFF };

    /**
     * Indexed by face frame 0, 1, 2, as stored in a layout's first two entries.
     */
    private static final int[] FACES = { 0xFF0000, 0x00FF00, 0x0000FF };

    /** The colour at (x, y) in game coordinates. */
    private static int pixel(Phone p, int x, int y) {
        int[] rgb = new int[1];
        // GameScreen3's offsets turn game coordinates into screen coordinates.
        p.screen.getRGB(rgb, 0, 1, x + GameScreen3.offsetX, y + GameScreen3.offsetY, 1, 1);
        // Only the alpha byte is masked off, so the value compares with the 24-bit colours above.
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the screen shows colour `rgb` between rows `top` and `bottom` (game coordinates). */
    private static boolean shows(Phone p, int rgb, int top, int bottom) {
        int w = p.screen.getWidth();
        int[] row = new int[w];
        // Scans each row across the full screen width and stops at the first matching pixel.
        for (int y = top + GameScreen3.offsetY; y < bottom + GameScreen3.offsetY; ++y) {
            p.screen.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; ++x) {
                if ((row[x] & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inPause() throws Exception {
        return (Boolean) get(MainGame.class, null, "inSubMenu");
    }

    private static int phase() throws Exception {
        return (Byte) get(MainGame.class, null, "phase");
    }

    private static Object screen(String name) throws Exception {
        return get(MainGame.class, null, name);
    }

    private static int state(Object game) throws Exception {
        return (Integer) get(game.getClass(), game, "state");
    }

    private static Object get(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, so state, which uses the
        // runtime class, needs the field declared there; o is null for static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
