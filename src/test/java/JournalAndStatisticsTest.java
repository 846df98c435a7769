/*
 * Drives the journal and statistics screens through key presses on a Phone and reads the screens'
 * private fields by reflection to check them. Each JUnit test hands the name of a public static
 * scenario to Emulator.run, so every scenario starts with a fresh load of the game's static state.
 * Tests that run several scenarios in a row rely on the record store surviving between them: one
 * scenario saves, and the next builds a new Phone that loads the save. The day-shift scenarios
 * rewrite the timestamps inside the saved record, so a restart sees the save as made some days
 * earlier.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;

/** The journal graph and the statistics table, opened from Progress. */
public class JournalAndStatisticsTest {
    @Test
    public void journalWithoutTestsSwitchesViewsShowsHelpAndGoesBack() throws Throwable {
        Emulator.run(getClass(), "emptyJournal");
    }

    public static void emptyJournal() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object journal = openJournal(phone);
        // Either view may come first, so the scenario only checks that the start is one of the two
        // views and works out the other view from it.
        int view = state(journal);
        assertTrue(view == 1 || view == 2);
        phone.up();
        // 3 - view maps 1 to 2 and 2 to 1, so one press of up must switch to the other view.
        assertEquals(3 - view, state(journal));
        // Down switches back; with no tested day recorded, left and right leave the view
        // unchanged.
        phone.down().left().right();
        assertEquals(view, state(journal));
        phone.pound();
        // Pound opens state 7, the help named in the test, and back returns to the view it was
        // opened from.
        assertEquals(7, state(journal));
        phone.softRight();
        assertEquals(view, state(journal));
        // A second back leaves the journal; three frames let the screen change finish before
        // gameState is read.
        phone.softRight().frames(3);
        assertEquals(4, MainGame.gameState);
    }

    @Test
    public void journalScrollsThroughTheRecordedDays() throws Throwable {
        Emulator.run(getClass(), "recordedDays");
    }

    public static void recordedDays() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Days 1 and 4 hold 0, meaning no test, so stepping through the days has to skip them.
        int[] days = { 5, 0, 6, 7, 0, 8 };
        // The values go into the static array before the journal opens, so the journal is built
        // from them.
        System.arraycopy(days, 0, CalendarPuzzleScreen.dayStates, 0, days.length);
        Object journal = openJournal(phone);
        // The daily view starts on the last day and left steps back over the days without a test.
        if (state(journal) == 1) {
            phone.up();
        }
        // The last written day is index 5.
        assertEquals(5, field(journal, "selectedDay"));
        // From day 5, left skips empty day 4 and lands on day 3.
        phone.left();
        assertEquals(3, field(journal, "selectedDay"));
        phone.left();
        assertEquals(2, field(journal, "selectedDay"));
        // Left from day 2 skips empty day 1 to day 0, and right skips it again back to day 2, so
        // the two presses cancel.
        phone.left().right();
        assertEquals(2, field(journal, "selectedDay"));
    }

    @Test
    public void aJournalOfDaysWithoutATestOpensAndStaysPut() throws Throwable {
        Emulator.run(getClass(), "onlyDaysWithoutATest");
    }

    public static void onlyDaysWithoutATest() throws Exception {
        Phone phone = Phone.toMainMenu();
        CalendarPuzzleScreen.dayStates[0] = 0;
        CalendarPuzzleScreen.dayStates[1] = 0;
        Object journal = openJournal(phone);
        // Whatever key is pressed, selectedDay stays on day 1, the last of the two written days.
        phone.left().up().left().right();
        assertEquals(1, field(journal, "selectedDay"));
    }

    @Test
    public void theDailyTestsRatingIsAnimatedInAndAnImprovementIsNamed() throws Throwable {
        Emulator.run(getClass(), "newDay");
    }

    public static void newDay() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Yesterday's rating was 3; today's, from 45 levels cleared, is 4.
        CalendarPuzzleScreen.dayStates[0] = 3;
        // 86,400,000 ms is one day, so the last test counts as yesterday's and today's rating gets
        // a new slot.
        MainGame.lastTestTime = System.currentTimeMillis() - 86400000L;
        SettingsScreen.maxLevel = 15;
        WordSearchGame.maxLevel = 15;
        TutorialScreen.highestLevel = 15;
        // The rating is checked before the screen opens, so the later asserts on the day slots
        // have a known value.
        assertEquals(4, GameScreen.computeRating());
        // Switching to screen 54 opens the journal with the new rating; two frames let it build.
        MainGame.setScreen(54);
        phone.frames(2);
        Object journal = field(game(), "journalScreen");
        assertEquals(5, state(journal));
        // Yesterday is slot 0, so today's rating lands in slot 1 and leaves the 3 before it as it
        // was.
        assertEquals(4, CalendarPuzzleScreen.dayStates[1]);
        // 21 frames run the rating's animation before the next state is read.
        phone.frames(21);
        // Text 300 shows when the rating rose over an earlier day of the same week (Monday has none).
        boolean sameWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY;
        assertEquals(sameWeek ? 4 : 2, state(journal));
        // After 3200 ms, the text's state 4 has ended and the daily view is back.
        phone.waitMs(3200);
        assertEquals(2, state(journal));
    }

    @Test
    public void afterNinetyDaysAwayTheJournalOpensEmptyAndKeepsTheNextRating() throws Throwable {
        // The three scenarios share the record store: a save dated 100 days back, a restart that
        // checks the journal, then another restart.
        Emulator.run(getClass(), "testedLongAgo");
        Emulator.run(getClass(), "backAfterLongAway");
        Emulator.run(getClass(), "newRatingKept");
    }

    public static void testedLongAgo() throws Exception {
        Phone.toMainMenu();
        CalendarPuzzleScreen.dayStates[0] = 5;
        // Without the daily test's stamp, saveData writes the last test day as it is.
        MainGame.lastTestTime = System.currentTimeMillis() - 100 * 86400000L;
        assertTrue(MainGame.saveData(false, false));
    }

    public static void backAfterLongAway() throws Exception {
        // A new Phone loads the saved record; the two waits and a fire press bring it to the main
        // menu, as in MenuTest's second start.
        Phone phone = new Phone().waitMs(2200).waitMs(5000).fire().frames(2);
        assertEquals(4, MainGame.gameState);
        openJournal(phone);
        // Every old day has left, so even slot 0 reads -1.
        assertEquals(-1, CalendarPuzzleScreen.dayStates[0]);
        phone.softRight().frames(3);
        assertEquals(4, MainGame.gameState);
        MainGame.setScreen(54);
        phone.frames(2);
        // The new daily test's rating takes slot 0 of the emptied journal.
        assertEquals(GameScreen.computeRating(), CalendarPuzzleScreen.dayStates[0]);
    }

    public static void newRatingKept() throws Exception {
        new Phone();
        assertEquals(GameScreen.computeRating(), CalendarPuzzleScreen.dayStates[0]);
        // The restart keeps the rating saved by screen 54 and leaves the next slot empty.
        assertEquals(-1, CalendarPuzzleScreen.dayStates[1]);
    }

    @Test
    public void daysAwayMoveTheJournalOnlyByTheDaysThatNoLongerFit() throws Throwable {
        // Each save is dated back between scenarios, so the order matters: each load checks what
        // the scenario before it saved.
        Emulator.run(getClass(), "eightyFiveDaysSavedTenDaysAgo");
        Emulator.run(getClass(), "journalMovedByFive");
        Emulator.run(getClass(), "fullJournalSavedTenDaysAgo");
        Emulator.run(getClass(), "journalMovedByTen");
        Emulator.run(getClass(), "fullJournalSavedAndLoaded");
    }

    public static void eightyFiveDaysSavedTenDaysAgo() throws Exception {
        Phone.toMainMenu();
        // 85 filled slots leave 5 free.
        recordDays(85);
        MainGame.lastTestTime = System.currentTimeMillis();
        assertTrue(MainGame.saveData(false, false));
        // Dates the save ten days back, so the next start sees ten days away.
        savedDaysAgo(10);
    }

    public static void journalMovedByFive() throws Exception {
        new Phone();
        // Ten days need ten slots, five are free: the five oldest days leave.
        for (int i = 0; i < 90; ++i) {
            // 85 days plus 10 need 95 slots, 5 more than 90, so slot i now holds old day i+5: slot
            // 0 reads (0+5)%7+3 = 8, and slots 80 to 89 are the ten days away with no test.
            assertEquals(i < 80 ? (i + 5) % 7 + 3 : 0, CalendarPuzzleScreen.dayStates[i]);
        }
    }

    public static void fullJournalSavedTenDaysAgo() throws Exception {
        Phone.toMainMenu();
        recordDays(89);
        // The daily test's rating takes the last free slot.
        assertTrue(MainGame.saveData(false, true));
        savedDaysAgo(10);
    }

    public static void journalMovedByTen() throws Exception {
        new Phone();
        for (int i = 0; i < 90; ++i) {
            // A full journal moves by all ten days: slot i below 79 holds old day i+10, slot 79
            // holds the old rating from slot 89, and slots 80 to 89 are empty days.
            assertEquals(i < 79 ? (i + 10) % 7 + 3 : i == 79 ? GameScreen.computeRating() : 0, CalendarPuzzleScreen.dayStates[i]);
        }
        // Today's daily test.
        assertTrue(MainGame.saveData(false, true));
    }

    public static void fullJournalSavedAndLoaded() throws Exception {
        new Phone();
        assertTrue(MainGame.hasSaveData);
        // Saving the full journal left out its oldest day; the rating took today's empty day.
        assertEquals(11 % 7 + 3, CalendarPuzzleScreen.dayStates[0]);
        // Slot 87 is the last of the empty days, now one slot lower.
        assertEquals(0, CalendarPuzzleScreen.dayStates[87]);
        assertEquals(GameScreen.computeRating(), CalendarPuzzleScreen.dayStates[88]);
        assertEquals(-1, CalendarPuzzleScreen.dayStates[89]);
    }

    /**
     * Slot i gets i%7+3, cycling through 3 to 9, so every slot's expected value can be worked out
     * from its index alone.
     */
    private static void recordDays(int count) {
        for (int i = 0; i < count; ++i) {
            CalendarPuzzleScreen.dayStates[i] = i % 7 + 3;
        }
    }

    /** Dates the saved last test and last save back by `days`. */
    private static void savedDaysAgo(int days) throws Exception {
        // Reads save record 0 whole, sized by the bytes available.
        DataInputStream in = new DataInputStream(Config.openRecord(0));
        byte[] record = new byte[in.available()];
        in.readFully(record);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A DataOutputStream writes the long as 8 big-endian bytes, the form in which the save
        // holds it.
        out.writeLong(MainGame.lastTestTime);
        // ISO-8859-1 maps each byte to one char and back, so indexOf over the two strings gives
        // the byte offset of the stored last test time in the record.
        int at = new String(record, "ISO-8859-1").indexOf(new String(bytes.toByteArray(), "ISO-8859-1"));
        bytes.reset();
        // The long literal keeps days * 86400000L in long arithmetic; for 10 days it subtracts
        // 864,000,000 ms.
        out.writeLong(MainGame.lastTestTime - days * 86400000L);
        out.writeLong(MainGame.lastTestTime - days * 86400000L);
        // The 16 bytes from that offset are overwritten, the last test time and the 8 bytes after
        // it, both with the earlier time.
        System.arraycopy(bytes.toByteArray(), 0, record, at, 16);
        bytes.reset();
        bytes.write(record);
        // Writes the edited bytes back as record 0, where the next start loads them.
        Config.writeRecord(0, bytes);
    }

    @Test
    public void statisticsShowLevelsAndPointsOfTheNineGames() throws Throwable {
        Emulator.run(getClass(), "statistics");
    }

    public static void statistics() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Scores 100 and 50 belong to the first game; GoalScreen's level belongs to the seventh.
        SettingsScreen.maxLevel = 2;
        SettingsScreen.scores[0] = 100;
        SettingsScreen.scores[1] = 50;
        GoalScreen.maxLevel = 4;
        // Two downs and fire open Progress, as in openJournal; down and fire then open the
        // statistics.
        phone.down().down().fire().down().fire().frames(2);
        assertTable(phone);
        // A second visit builds the table again.
        phone.fire().frames(2);
        // The second visit must show the same values, so the table's arrays are rebuilt and not
        // added onto.
        assertTable(phone);
    }

    /** The table is shown, left/right switch the column, back returns to the menu. */
    private static void assertTable(Phone phone) throws Exception {
        assertEquals(56, MainGame.gameState);
        assertEquals(1, QuizScreen.state);
        Object table = field(game(), "quizScreen");
        assertEquals(9, ((int[]) field(table, "labelIds")).length);
        // Only the two levels set above appear: 2 at index 0 and 4 at index 6; the rest stay 0
        // after the fresh load.
        assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 0, 4, 0, 0 }, (int[]) field(table, "levelValues"));
        // The first game's total is its two scores added, 100 + 50 = 150.
        assertEquals(150, ((int[]) field(table, "scoreTotals"))[0]);
        phone.right();
        // Right switches to the totals column, and left switches back.
        assertTrue(((Boolean) field(table, "showTotals")).booleanValue());
        phone.left();
        assertFalse(((Boolean) field(table, "showTotals")).booleanValue());
        phone.softRight().frames(2);
        assertEquals(4, MainGame.gameState);
    }

    /** Main menu, Progress, Journal. */
    private static Object openJournal(Phone phone) throws Exception {
        // Two downs from the first menu entry reach Progress; the first fire opens it and the
        // second opens its first entry, the journal.
        phone.down().down().fire().fire().frames(3);
        assertEquals(25, MainGame.gameState);
        return field(game(), "journalScreen");
    }

    private static int state(Object journal) throws Exception {
        return ((Integer) field(journal, "currentState")).intValue();
    }

    private static Object game() throws Exception {
        // Config keeps the game object in a private static field, so it is read with get(null).
        Field game = Config.class.getDeclaredField("game");
        game.setAccessible(true);
        return game.get(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the asked field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
