/*
 * Saves progress in one scenario and checks it in the next, after a reload; static fields start
 * fresh while the record store is kept, so each value checked in progressKept must come back
 * through saveData and the load done by a new Phone. The other test writes six bytes over record 0
 * and checks that the game then starts as on a first start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Progress is saved in the phone's record store and comes back on the next start. */
public class PersistenceTest {
    @Test
    public void progressComesBackAfterARestart() throws Throwable {
        Emulator.run(getClass(), "makeProgress");
        Emulator.run(getClass(), "progressKept");
    }

    public static void makeProgress() throws Exception {
        Phone.toMainMenu();
        SettingsScreen.scores[0] = 120;
        SettingsScreen.maxLevel = 1;
        WordSearchGame.bestScores[2] = 70;
        WordSearchGame.maxLevel = 3;
        TutorialScreen.highestLevel = 15;
        SettingsScreen.showHelp = false;
        MainGame.soundEnabled = true;
        Sprites.lastSelection = 3;
        GameScreen3.characterVariant = 12;
        // Level 1 of game 56 opens game 57; tryPlace saves.
        assertFalse(ConfigFlags.tryPlace(0, ConfigFlags.slotOfGame57));
        // Today's rating goes into the journal, as the end of the daily test saves it.
        assertTrue(MainGame.saveData(false, true));
    }

    public static void progressKept() throws Exception {
        new Phone();
        assertTrue(MainGame.hasSaveData);
        assertEquals(120, SettingsScreen.scores[0]);
        assertEquals(1, SettingsScreen.maxLevel);
        assertEquals(70, WordSearchGame.bestScores[2]);
        assertEquals(3, WordSearchGame.maxLevel);
        assertEquals(15, TutorialScreen.highestLevel);
        assertFalse(SettingsScreen.showHelp);
        assertTrue(MainGame.soundEnabled);
        assertEquals(3, Sprites.lastSelection);
        assertEquals(12, GameScreen3.characterVariant);
        assertEquals(0, ConfigFlags.slotFilled[ConfigFlags.slotOfGame57]);
        // The names come from the profile filled in by toMainMenu.
        assertArrayEquals(new String[] { "ANNA", "BOB", "" }, IntroScreen.names);
        assertEquals(0, MainGame.savedLanguage);
        assertEquals(GameScreen.computeRating(), CalendarPuzzleScreen.dayStates[0]);
        // Only today's rating was saved, so the next slot is still empty.
        assertEquals(-1, CalendarPuzzleScreen.dayStates[1]);
        assertTrue(MainGame.lastTestTime > 0);
    }

    @Test
    public void anUnreadableRecordStartsAsNew() throws Throwable {
        Emulator.run(getClass(), "breakRecord");
        Emulator.run(getClass(), "startAsNew");
    }

    public static void breakRecord() throws Exception {
        Phone.toMainMenu();
        ByteArrayOutputStream garbage = new ByteArrayOutputStream();
        // Six bytes replace the whole save, too few to hold a full save.
        garbage.write(new byte[] { 0, 0, 0, 9, 1, 2 });
        Config.writeRecord(0, garbage);
    }

    public static void startAsNew() throws Exception {
        Phone phone = new Phone();
        assertFalse(MainGame.hasSaveData);
        assertEquals(0, ConfigFlags.getScreenState());
        // With no save loaded, the start goes through the first-start screens to gameState 49.
        phone.fire().waitMs(2200).waitMs(5000).fire();
        assertEquals(49, MainGame.gameState);
    }
}
