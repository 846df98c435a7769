/*
 * Checks the first start in two ways. One test boots the game through Emulator.start and reads its
 * frame buffer reflectively through the returned class loader. The other has Emulator.run call the
 * static firstStart, which drives a Phone through language, loading, disclaimer, sound question,
 * intro page and profile, asserting screenState and gameState after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest {
    /** MHMidlet started by MicroEmulator with no window paints its first frame: the language list. */
    @Test
    public void midletStartsAndPaintsItsFirstFrame() throws Exception {
        ClassLoader game = Emulator.start();
        Field buffer = game.loadClass("Config").getDeclaredField("buffer");
        buffer.setAccessible(true);
        int colours = 0;
        // Polls every 100 ms, at most 100 times (about 10 s), until the buffer holds at least
        // three distinct pixel colours.
        for (int tries = 0; tries < 100 && colours < 3; ++tries) {
            Thread.sleep(100);
            Image frame = (Image) buffer.get(null);
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
            for (int i = 0; i < pixels.length; ++i) {
                seen.add(pixels[i]);
            }
            colours = seen.size();
        }
        assertTrue("the first frame was painted", colours >= 3);
        // Read through the game's loader as well, so the value comes from the same class the
        // emulator runs.
        assertEquals(0, game.loadClass("ConfigFlags").getField("screenState").get(null));
    }

    @Test
    public void firstStartLeadsThroughLanguageDisclaimerSoundIntroAndProfileToTheMenu() throws Throwable {
        Emulator.run(getClass(), "firstStart");
    }

    public static void firstStart() throws Exception {
        Phone phone = Phone.firstStart();
        assertFalse(MainGame.hasSaveData);
        assertEquals(0, ConfigFlags.getScreenState());
        phone.fire();
        assertEquals(-1, ConfigFlags.getScreenState());
        // 2200 ms runs 34 frames, after which screenState must have moved from -1 to 17.
        phone.waitMs(2200);
        assertEquals(17, ConfigFlags.getScreenState());
        phone.waitMs(5000);
        assertEquals(-1, MainGame.gameState);
        phone.fire();
        assertEquals(49, MainGame.gameState);
        phone.fire().frames(2);
        assertEquals(1, MainGame.gameState);
        phone.fire().type("ANNA").fire().type("BOB").fire().fire();
        phone.right().fire().fire().up().fire().frames(2);
        assertEquals(4, MainGame.gameState);
        assertEquals(1, ConfigFlags.getScreenState());
        assertEquals("ANNA", IntroScreen.names[0]);
        assertEquals(41, IntroScreen.getColourId());
        assertEquals(51, IntroScreen.getLuckyNumber());
    }
}
