import static org.junit.Assert.*;
import org.junit.Test;
public class DevTest {
    @Test public void dev() throws Throwable { Emulator.run(getClass(), "scenario"); }
    public static void scenario() throws Exception {
        Phone p = Phone.toMainMenu();
        p.down().down().fire().frames(2); Snap.save(p, "j0");
        p.fire().frames(30); Snap.save(p, "j1");
        p.up().frames(30); Snap.save(p, "j2");
        p.left().frames(10); Snap.save(p, "j3");
        p.pound().frames(20); Snap.save(p, "j4");
        p.softRight().frames(20); p.softRight().frames(5); Snap.save(p, "j5");
        for (int i = 0; i < 40; i++) CalendarPuzzleScreen.dayStates[i] = 3 + (i * 7) % 7;
        CalendarPuzzleScreen.dayStates[40] = 0;
        p.fire().frames(30); Snap.save(p, "j6");
        p.down().frames(30); Snap.save(p, "j7");
        p.left().frames(10); Snap.save(p, "j8");
        p.softRight().frames(5);
        p.down().fire().frames(5); Snap.save(p, "s1");
        p.right().frames(2); Snap.save(p, "s2");
        p.softRight().frames(5); Snap.save(p, "s3");
        p.fire().frames(5); Snap.save(p, "s4");
    }
}
