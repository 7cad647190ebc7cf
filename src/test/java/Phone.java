import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode in this JVM and drives it by key codes, as a
 * player does. With the system class loader the test and the MIDlet share the game's statics.
 */
public class Phone {

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48;
    public static final int SOFT_RIGHT = -4;

    private static boolean started;
    /** Keys 1, 2, 3, 4, 6, 7, 8, 9 by the sign of the wanted X and Y step. */
    private static final int[][] KEYS = { { 49, 50, 51 }, { 52, 0, 54 }, { 55, 56, 57 } };
    private static int held;

    /** Starts the MIDlet once per JVM; the JAD gives the app properties. */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                    "src/main/jad/football.jad", "GameMidlet" });
        }
        passTitle();
    }

    /**
     * Waits for the title through the splash and presses a key at its prompt (keyState 1 there).
     * The main menu sets keyState to 0 before its screen state, so no press reaches the menu.
     */
    private static void passTitle() throws Exception {
        waitFor(5, 30000);
        while (GameScreen.screenState == 5) {
            if (screen().keyState == 1) {
                screen().keyPressed(FIRE);
            }
            Thread.sleep(100);
        }
        waitFor(0, 5000);
    }

    /** Exits through the main menu's last item; destroyApp saves FF0 and ends the frame loop. */
    public static void exit() throws Exception {
        waitFor(0, 5000);
        choose(8);
        while (screen().loopRunning) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** Starts the MIDlet again after exit(), with the same record stores. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        passTitle();
    }

    /** Types into the text field the game shows and confirms it with the form's OK command. */
    public static void enterText(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(Display.getDisplay(GameMidlet.instance).getCurrent() instanceof Form)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no text field");
            }
            Thread.sleep(20);
        }
        Form form = (Form) Display.getDisplay(GameMidlet.instance).getCurrent();
        ((TextField) form.get(0)).setString(text);
        screen().commandAction((Command) get(screen(), "okCommand"), form);
    }

    public static GameScreen screen() throws Exception {
        return (GameScreen) get(GameMidlet.instance, "game");
    }

    /** Presses and releases a key, then lets a few frames run. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            GameScreen screen = screen();
            screen.keyPressed(key);
            Thread.sleep(130);
            screen.keyReleased(key);
            Thread.sleep(130);
        }
    }

    /**
     * With controls 2, holds the key that runs toward (x, y) in fixed point: straight unless both
     * distances are alike. A point on the player lets go.
     */
    public static void steer(AnimatedSprite me, int x, int y) throws Exception {
        int ax = Math.abs(x - me.posX);
        int ay = Math.abs(y - me.posY);
        int dx = ax < 512 || ax < ay / 2 ? 0 : Integer.signum(x - me.posX);
        int dy = ay < 512 || ay < ax / 2 ? 0 : Integer.signum(y - me.posY);
        int key = KEYS[dy + 1][dx + 1];
        if (key != held) {
            if (held != 0) {
                screen().keyReleased(held);
            }
            if (key != 0) {
                screen().keyPressed(key);
            }
            held = key;
        }
    }

    /** Selects item index of the list menu that has just opened (its cursor starts at 0). */
    public static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Reads a field the game keeps private, as a debugger would. */
    public static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (type != null) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /** An entry of an array the game keeps private. */
    public static Object get(Object owner, String name, int index) throws Exception {
        return java.lang.reflect.Array.get(get(owner, name), index);
    }

    public static MatchScreen match() throws Exception {
        return (MatchScreen) get(screen(), "gameBoard");
    }

    /**
     * Plays on until the match screen is left: 5 now and then takes every kick-off, set piece and
     * shootout kick that waits for the player. No key is left queued for the result screen.
     */
    public static void playUntilOver(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (int tick = 0; GameScreen.screenState == 1 || GameScreen.screenState == 20; tick++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the match did not end");
            }
            MatchScreen match = match();
            if (tick % 25 == 0 && match != null && match.gameState != 0 && match.gameState != 9) {
                screen().keyPressed(FIRE);
                screen().keyReleased(FIRE);
            }
            Thread.sleep(10);
        }
        GameScreen.clearKeys();
    }

    /** Pauses the match with the right soft key and quits to the main menu (its last item). */
    public static void quitMatch() throws Exception {
        press(SOFT_RIGHT);
        waitFor(14, 5000);
        choose(3);
        waitFor(0, 10000);
    }

    /** Sets the match length on the rules menu that has just opened, and goes back to item 0. */
    public static void chooseLength(int length) throws Exception {
        press(DOWN, DOWN, DOWN);
        while (GameScreen.roundCount != length) {
            press(FIRE);
        }
        press(UP, UP, UP);
    }

    /** The single record (id 1) of a store, or null when there is none. */
    public static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public static void writeRecord(String name, byte[] bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes, 0, bytes.length);
        } else {
            store.addRecord(bytes, 0, bytes.length);
        }
        store.closeRecordStore();
    }

    /** A cup save at the group stage, as saveRecord writes it: rows 3 to 0, columns 6 to 0. */
    public static void writeGroup(int[][] rows, int ownSlot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        for (int row = 4; row-- != 0;) {
            for (int col = 7; col-- != 0;) {
                out.writeShort(rows[row][col]);
            }
        }
        out.writeInt(ownSlot);
        out.writeInt(1);
        writeRecord("FF2", bytes.toByteArray());
    }

    public static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameScreen.screenState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen state " + GameScreen.screenState + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }
}
