import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11 (and job 1's settings): options, help, about and exit, with FF0 across a restart. */
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Opens a text screen from the main menu, scrolls it to the end and leaves it. */
    private static String readToTheEnd(int item) throws Exception {
        Phone.choose(item);
        Phone.waitFor(11, 5000);
        GameScreen screen = Phone.screen();
        String text = String.join(" ", (String[]) Phone.get(screen, "currentMenu"));
        int end = (Integer) Phone.get(screen, "scrollMax");
        assertTrue(end > 0);
        screen.keyPressed(Phone.DOWN);
        while ((Short) Phone.get(screen, "cursorIndex") < end) {
            Thread.sleep(20);
        }
        screen.keyReleased(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
        return text;
    }

    @Test(timeout = 120000)
    public void optionsAreKeptInFF0AndTheTextsScroll() throws Exception {
        assertTrue(MainCanvas.musicEnabled);
        assertFalse(GameScreen.secondPlayer);
        Phone.choose(5);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        assertFalse(MainCanvas.musicEnabled);
        assertTrue(GameScreen.secondPlayer);
        // The help text ends with entries 26 and 27, appended once at the start.
        String help = readToTheEnd(6);
        assertTrue(help.startsWith(GameMidlet.strings[24].substring(0, 5)));
        assertEquals(help.indexOf("SET PIECES"), help.lastIndexOf("SET PIECES"));
        assertTrue(help.indexOf("SET PIECES") > help.indexOf("MATCH"));
        readToTheEnd(7);
        Phone.exit();
        DataInputStream saved = Phone.record("FF0");
        // music, second setting, length, weather, pitch, best score, name, unsent, controls
        assertFalse(saved.readBoolean());
        saved.readBoolean();
        for (int i = 0; i < 4; i++) {
            saved.readInt();
        }
        saved.readUTF();
        saved.readBoolean();
        assertTrue(saved.readBoolean());
        MainCanvas.musicEnabled = true;
        GameScreen.secondPlayer = false;
        Phone.restart();
        assertFalse(MainCanvas.musicEnabled);
        assertTrue(GameScreen.secondPlayer);
        assertEquals(1, GameMidlet.strings[24].split("SET PIECES", -1).length - 1);
    }
}
