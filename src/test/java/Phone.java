/*
 * Drives the game without a window: the constructor creates the engine, calls Config.begin, makes
 * an off-screen image of the configured size and runs one frame. Each input method sends one key
 * to the engine and then runs a single frame. Every method returns the same Phone, so presses and
 * waits chain. Each frame advances the engine by 65 ms and paints onto screen, whose pixels tests
 * can read, and quit stays true once any frame has reported true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The phone, inside the emulator: starts the game as Config does, presses keys on its canvas and
 * lets time pass in frames of 65 ms, painting each one.
 */
public final class Phone {
    final Config engine;
    final Image screen;
    boolean quit;

    Phone() {
        engine = new Config();
        Config.begin();
        screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        // screen must already be assigned here, because each frame paints into it.
        frames(1);
    }

    /** A start with nothing saved. */
    static Phone firstStart() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, so the null check covers a start with
        // nothing saved.
        for (int i = 0; stores != null && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return new Phone();
    }

    /** First start through language, loading, disclaimer, sound question, intro page and profile. */
    static Phone toMainMenu() throws Exception {
        Phone phone = firstStart();
        phone.fire().waitMs(2200).waitMs(5000).fire().fire().frames(2).fire();
        phone.type("ANNA").fire().type("BOB").fire().fire().fire().fire().fire().frames(2);
        return phone;
    }

    Phone frames(int n) {
        while (n-- > 0) {
            quit |= Config.frame(65);
            engine.paint(screen.getGraphics());
        }
        return this;
    }

    Phone waitMs(long ms) {
        // Adds one frame to the whole-frame count: 2200 ms gives 2200 / 65 = 33, plus 1, so 34
        // frames or 2210 ms.
        return frames((int) (ms / 65) + 1);
    }

    Phone key(int keyCode) {
        engine.keyPressed(keyCode);
        return frames(1);
    }

    Phone action(int gameAction) {
        return key(engine.getKeyCode(gameAction));
    }

    Phone up() {
        return action(Canvas.UP);
    }

    Phone down() {
        return action(Canvas.DOWN);
    }

    Phone left() {
        return action(Canvas.LEFT);
    }

    Phone right() {
        return action(Canvas.RIGHT);
    }

    Phone fire() {
        return action(Canvas.FIRE);
    }

    Phone softLeft() {
        return key(-6);
    }

    Phone softRight() {
        return key(-7);
    }

    Phone digit(int d) {
        return key(Canvas.KEY_NUM0 + d);
    }

    Phone star() {
        return key(Canvas.KEY_STAR);
    }

    Phone pound() {
        return key(Canvas.KEY_POUND);
    }

    Phone type(String letters) {
        for (int i = 0; i < letters.length(); ++i) {
            // Each character's code is sent as the key code, so 'A' is pressed as 65.
            key(letters.charAt(i));
        }
        return this;
    }
}
