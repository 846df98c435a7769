import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. MainGame.openResource looks it up by this name.
 */
public final class MHMidlet extends MIDlet {
    protected void startApp() {
        Config.start(this);
    }

    protected void pauseApp() {
        // Pausing only stops the music; the frame loop keeps running.
        Config.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        Config.stopMusic();
    }
}
