/*
 * Plays start-up and the menus as a player would, with Phone key presses and frames, and checks
 * the screen numbers from ConfigFlags.getScreenState, MainGame.gameState and the panels' phase
 * fields. Each test runs its scenarios through Emulator.run, so static state starts fresh each
 * time while the record store is kept. The paired scenarios (firstStart and secondStart, options
 * and optionsKept, profileAndErase and startAfterErase) depend on this: the first one saves and
 * the second checks what a restart loads. Menu entries are reached by counting up and down
 * presses, so the key sequences are tied to the order of the entries in each list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Start-up, main menu, options, help and info panels and the locked-game page, as a player runs them. */
public class MenuTest {
    @Test
    public void secondStartSkipsLanguageAndProfile() throws Throwable {
        // toMainMenu leaves a save behind, which the second scenario's new Phone loads.
        Emulator.run(getClass(), "firstStart");
        Emulator.run(getClass(), "secondStart");
    }

    public static void firstStart() throws Exception {
        Phone.toMainMenu();
    }

    public static void secondStart() throws Exception {
        Phone phone = new Phone();
        assertTrue(MainGame.hasSaveData);
        // Before any frame has run after loading, there is no screen state yet.
        assertEquals(-1, ConfigFlags.getScreenState());
        // gameState stays -1 through both waits; only the fire press moves on.
        phone.waitMs(2200).waitMs(5000);
        assertEquals(-1, MainGame.gameState);
        phone.fire().frames(2);
        assertEquals(4, MainGame.gameState);
        // The fire press leads straight to the main menu, without the language list or the profile
        // asked on a first start.
        assertEquals(1, ConfigFlags.getScreenState());
    }

    @Test
    public void everyMainMenuItemOpensAndBackReturnsAndQuitEnds() throws Throwable {
        Emulator.run(getClass(), "mainMenu");
    }

    public static void mainMenu() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Daily test, games list, progress, help, options, info: each opens and back returns.
        phone.fire().frames(2);
        assertEquals(52, MainGame.gameState);
        phone.softRight().frames(3);
        assertEquals(1, ConfigFlags.getScreenState());
        // The screen states expected, in order, for the five entries after the daily test; each
        // pass presses down once more from where back left the cursor.
        int[] opened = { 3, 25, 5, 6, 7 };
        for (int item = 0; item < opened.length; ++item) {
            phone.down().fire().frames(2);
            assertEquals(opened[item], ConfigFlags.getScreenState());
            phone.softRight().frames(2);
            // Leaving screen 5 takes two more frames before the main menu's state 1 shows.
            if (opened[item] == 5) {
                phone.frames(2);
            }
            assertEquals(1, ConfigFlags.getScreenState());
        }
        // The vendor's entries 515-517: each opens its stand-in page with the sound off; back returns with it on.
        Field extra = Config.class.getDeclaredField("extraScreen");
        extra.setAccessible(true);
        for (int entry = 0; entry < 3; ++entry) {
            phone.down().fire();
            assertEquals(entry, extra.getInt(null));
            // Sound is off while the entry's page is open and comes back on with back.
            assertFalse(MainGame.soundEnabled);
            phone.softRight();
            assertEquals(-1, extra.getInt(null));
            assertTrue(MainGame.soundEnabled);
            assertEquals(1, ConfigFlags.getScreenState());
        }
        // Back opens the quit page; back returns, select quits.
        phone.softRight();
        assertEquals(9, ConfigFlags.getScreenState());
        phone.softRight();
        assertEquals(1, ConfigFlags.getScreenState());
        // Back, then softLeft on the quit page, ends the MIDlet, which the Phone shows as quit.
        phone.softRight().softLeft();
        assertTrue(phone.quit);
    }

    @Test
    public void vendorDemoBitsOpenEveryGameFillTheJournalAndSaveNothing() throws Throwable {
        Emulator.run(getClass(), "demoMode");
    }

    /** Only the vendor's screen would set pendingInput; its stand-in never does, so the test sets it. */
    public static void demoMode() throws Exception {
        Phone phone = Phone.toMainMenu();
        // The record's bytes before demo mode, to check later that it saved nothing.
        byte[] saved = record();
        Config.pendingInput = 1;
        // One frame is enough for the game to take up pendingInput.
        phone.frames(1);
        assertDemo(1);
        // With bit 1 alone, help stays on.
        assertTrue(SettingsScreen.showHelp);
        // Bit 2 also turns every tutorial off.
        Config.pendingInput = 2;
        phone.frames(1);
        assertDemo(2);
        assertFalse(SettingsScreen.showHelp);
        assertFalse(TargetGame.tutorialMode);
        // saveData still reports success, but the record keeps the same bytes as before demo mode.
        assertTrue(MainGame.saveData(false, true));
        assertArrayEquals(saved, record());
    }

    /** Every game listed and open, a random 90-day journal, the level kept. */
    private static void assertDemo(int level) {
        // The game clears pendingInput once handled, so a later frame doesn't take it up again.
        assertEquals(0, Config.pendingInput);
        assertTrue(ConfigFlags.startedGame);
        assertEquals(level, MainGame.demoMode);
        // Every item gets a slot, and every slot reads 0, the value an unlocked game shows in
        // PersistenceTest.
        assertEquals(ConfigFlags.itemIds.length, ConfigFlags.slotCount);
        for (int i = 0; i < ConfigFlags.slotFilled.length; ++i) {
            assertEquals(0, ConfigFlags.slotFilled[i]);
        }
        assertEquals(90, CalendarPuzzleScreen.dayStates.length);
        for (int i = 0; i < 90; ++i) {
            int day = CalendarPuzzleScreen.dayStates[i];
            // Each random day is either 0, no test, or a rating from 3 to 9.
            assertTrue(day == 0 || day >= 3 && day <= 9);
        }
    }

    private static byte[] record() throws Exception {
        java.io.InputStream in = Config.openRecord(0);
        // The array is sized by available() and filled by a single read.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void helpPanelOpensEveryListAndPage() throws Throwable {
        Emulator.run(getClass(), "helpPanel");
    }

    public static void helpPanel() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Three downs from the first entry reach help, the fourth entry.
        phone.down().down().down().fire().frames(2);
        TimerPanel help = ConfigFlags.helpPanel;
        assertEquals(1, TimerPanel.phase);
        // How it works: page 9, select to page 10, which scrolls down and up, back to 9, back.
        phone.fire().frames(20);
        assertEquals(34, TimerPanel.phase);
        assertEquals(9, help.selectedId);
        phone.fire().frames(20);
        assertEquals(10, help.selectedId);
        // Scrolling is checked by the screen's pixels: down must change the image, and up must
        // restore it exactly.
        int[] top = pixels(phone);
        phone.down().frames(2);
        assertFalse(java.util.Arrays.equals(top, pixels(phone)));
        phone.up().frames(2);
        assertTrue(java.util.Arrays.equals(top, pixels(phone)));
        // Back from page 10 returns to page 9, and a second back returns to the list, phase 1.
        phone.softRight().frames(20);
        assertEquals(9, help.selectedId);
        phone.softRight();
        assertEquals(1, TimerPanel.phase);
        // Keys and journal help pages, then the tests, topics and games lists, then about.
        assertPage(phone, 281);
        assertPage(phone, 301);
        // assertPages leaves the cursor on the entry of the list it opened, so each next list
        // needs its own down.
        phone.down();
        assertPages(phone, 6, new int[] { 193, 190, 200, 271 });
        phone.down();
        assertPages(phone, 4, new int[] { 280, 278, 276 });
        phone.down();
        assertPages(phone, 5, new int[] { 303, 309, 312, 316, 323, 318, 328, 331, 333 });
        // About comes right after the games list, so assertPage's own down reaches it.
        assertPage(phone, 287);
        phone.softRight().frames(2);
        // Back from the list closes the panel and drops it.
        assertNull(ConfigFlags.helpPanel);
        assertEquals(1, ConfigFlags.getScreenState());
    }

    private static int[] pixels(Phone phone) {
        int[] rgb = new int[phone.screen.getWidth() * phone.screen.getHeight()];
        // getRGB copies the whole screen, with scanlength set to the width, so rows lie one after
        // another in the array.
        phone.screen.getRGB(rgb, 0, phone.screen.getWidth(), 0, 0, phone.screen.getWidth(), phone.screen.getHeight());
        return rgb;
    }

    /** The next entry of the help list opens text `page`; back returns to the list. */
    private static void assertPage(Phone phone, int page) {
        // Down first, so each call opens the entry after the one the last call used.
        phone.down().fire().frames(20);
        assertEquals(page, ConfigFlags.helpPanel.selectedId);
        // The page number must map to a text that is not empty in the loaded language.
        assertTrue(Config.getString(page).length() > 0);
        phone.softRight();
        assertEquals(1, TimerPanel.phase);
    }

    /** Opens list `phase` of the help panel and every page in it, each time back to the list. */
    private static void assertPages(Phone phone, int phase, int[] pages) {
        // Fire opens the list under the current entry; its phase tells which list it is.
        phone.fire();
        assertEquals(phase, TimerPanel.phase);
        for (int i = 0; i < pages.length; ++i) {
            phone.fire().frames(20);
            assertEquals(pages[i], ConfigFlags.helpPanel.selectedId);
            assertTrue(Config.getString(pages[i]).length() > 0);
            // Back returns to the list, and down moves to the next page's entry.
            phone.softRight().down();
        }
        phone.softRight();
        assertEquals(1, TimerPanel.phase);
    }

    @Test
    public void infoPanelOpensEveryListAndPage() throws Throwable {
        Emulator.run(getClass(), "infoPanel");
    }

    public static void infoPanel() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Up from the first entry wraps to the end: with the nine entries mainMenu walks through,
        // four presses land on info (index 5), and five on options (index 4).
        phone.up().up().up().up().fire().frames(2);
        CounterPanel info = ConfigFlags.listScreen;
        assertEquals(1, CounterPanel.phase);
        int[] tests = { 191, 186, 195, 201 };
        int[] games = { 302, 305, 311, 314, 322, 317, 327, 330, 332 };
        // The second fire opens the tests list, phase 3.
        phone.fire().fire();
        assertEquals(3, CounterPanel.phase);
        for (int i = 0; i < tests.length; ++i) {
            phone.fire().frames(20);
            assertEquals(tests[i], info.selectedId);
            assertTrue(Config.getString(tests[i]).length() > 0);
            phone.softRight().down();
        }
        // Back to the top list, then down and fire open the games list, phase 4.
        phone.softRight().down().fire();
        assertEquals(4, CounterPanel.phase);
        for (int i = 0; i < games.length; ++i) {
            phone.fire().frames(20);
            assertEquals(games[i], info.selectedId);
            assertTrue(Config.getString(games[i]).length() > 0);
            phone.softRight().down();
        }
        // Two backs leave the games page and its list; down and fire open the last entry, phase
        // 30, which shows text 53.
        phone.softRight().softRight().down().fire().frames(20);
        assertEquals(30, CounterPanel.phase);
        assertTrue(Config.getString(53).length() > 0);
        // Two backs close the panel and drop it.
        phone.softRight().softRight().frames(2);
        assertNull(ConfigFlags.listScreen);
        // A second visit builds the panel again.
        phone.fire().frames(2);
        assertEquals(1, CounterPanel.phase);
        // The rebuilt panel has its top list again.
        assertNotNull(ConfigFlags.listScreen.topItems);
    }

    @Test
    public void optionsChangeLanguageSoundCoachAndSkinAndKeepThem() throws Throwable {
        Emulator.run(getClass(), "options");
        Emulator.run(getClass(), "optionsKept");
    }

    public static void options() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.up().up().up().up().up().fire().frames(2);
        assertEquals(6, ConfigFlags.getScreenState());
        // Language: the list, select, saved, back in the options.
        phone.fire();
        assertEquals(0, ConfigFlags.getScreenState());
        phone.fire();
        assertEquals(6, ConfigFlags.getScreenState());
        assertEquals(0, MainGame.savedLanguage);
        // Sound on: the music starts; off: it stops.
        phone.down().fire().up().fire().frames(2);
        assertTrue(MainGame.soundEnabled);
        phone.softRight().frames(2);
        assertTrue(MainGame.musicPlaying);
        // The same way through the options with the other choice turns sound off, which also stops
        // the music.
        phone.fire().fire().down().fire().frames(2);
        assertFalse(MainGame.soundEnabled);
        assertFalse(MainGame.musicPlaying);
        // Sound is chosen on again, so optionsKept finds it on after the restart.
        phone.fire().up().fire();
        // Coach: right chooses the second, select keeps it.
        phone.down().fire();
        assertEquals(16, ConfigFlags.getScreenState());
        phone.right().fire();
        // Right moves to the second coach, whose value is 12.
        assertEquals(12, GameScreen3.characterVariant);
        // Colour skin: right, select.
        phone.down().fire();
        assertEquals(26, ConfigFlags.getScreenState());
        // Two rights, then select, choose skin 2 and return to the options.
        phone.right().right().fire().frames(2);
        assertEquals(6, ConfigFlags.getScreenState());
        assertEquals(2, Sprites.lastSelection);
    }

    public static void optionsKept() throws Exception {
        new Phone();
        // Every option chosen above comes back from the record store after the restart.
        assertTrue(MainGame.soundEnabled);
        assertEquals(0, MainGame.savedLanguage);
        assertEquals(12, GameScreen3.characterVariant);
        assertEquals(2, Sprites.lastSelection);
    }

    @Test
    public void scoreSparkleStaysFinishedWhileTheScoreStaysAtTarget() throws Throwable {
        Emulator.run(getClass(), "scoreSparkle");
    }

    public static void scoreSparkle() throws Exception {
        Phone phone = Phone.toMainMenu();
        // A private static holding the sparkle animation's frame.
        Field frame = GameScreen3.class.getDeclaredField("sparkleFrame");
        frame.setAccessible(true);
        GameScreen3.starTarget = 5;
        // The score equals the target, so drawing it runs the sparkle.
        GameScreen3.setScore(5);
        // Forty draws let the animation reach its last frame.
        for (int i = 0; i < 40; ++i) {
            GameScreen3.drawScore(phone.screen.getGraphics());
        }
        int finished = frame.getInt(null);
        for (int i = 0; i < 20; ++i) {
            GameScreen3.drawScore(phone.screen.getGraphics());
            // Twenty more draws with the score unchanged must not move the frame again.
            assertEquals(finished, frame.getInt(null));
        }
    }

    @Test
    public void redoProfileAndEraseAllProgress() throws Throwable {
        Emulator.run(getClass(), "profileAndErase");
        Emulator.run(getClass(), "startAfterErase");
    }

    public static void profileAndErase() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.up().up().up().up().up().fire().frames(2);
        // Redo profile: the questionnaire opens on the saved answers.
        phone.up().up().fire();
        assertEquals(10, ConfigFlags.getScreenState());
        phone.softLeft().frames(2);
        assertEquals(1, MainGame.gameState);
        // The questionnaire opens on the saved name ANNA: two softRight presses take off its last
        // two letters, so typing CARL gives ANCARL; the following fires step through the rest of
        // the saved answers.
        phone.fire().softRight().softRight().type("CARL").fire().fire().fire().fire().fire().fire().frames(3);
        assertEquals(4, MainGame.gameState);
        assertEquals("ANCARL", IntroScreen.names[0]);
        // Erase all: progress is reset and the profile is asked again.
        SettingsScreen.maxLevel = 3;
        MainGame.saveData(false, false);
        // Down to the erase entry and fire ask for confirmation on screen 10; softLeft confirms.
        phone.down().fire();
        assertEquals(10, ConfigFlags.getScreenState());
        phone.softLeft().frames(2);
        assertEquals(0, SettingsScreen.maxLevel);
        assertFalse(MainGame.hasSaveData);
        // Erasing resets the progress, clears the save and sends the game to gameState 1, as
        // redoing the profile did.
        assertEquals(1, MainGame.gameState);
    }

    public static void startAfterErase() throws Exception {
        new Phone();
        assertFalse(MainGame.hasSaveData);
        // With no save left, the restart opens screen 0, the language list of a first start.
        assertEquals(0, ConfigFlags.getScreenState());
    }

    @Test
    public void lockedGameNamesTheGameThatUnlocksIt() throws Throwable {
        Emulator.run(getClass(), "lockedGame");
    }

    public static void lockedGame() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Down and fire open the games list, screen 3; down and fire on the next game open screen
        // 30 instead of the game.
        phone.down().fire().down().fire().frames(2);
        assertEquals(30, ConfigFlags.getScreenState());
        String page = Config.getString(95);
        // Text 95 must contain the name in text 56 and the digit 2; the page is passed as the
        // failure message so a failing run shows it.
        assertTrue(page, page.indexOf(Config.getString(56)) >= 0 && page.indexOf("2") >= 0);
        phone.softRight();
        assertEquals(3, ConfigFlags.getScreenState());
    }
}
