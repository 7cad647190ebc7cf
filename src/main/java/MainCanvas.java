/*
 * Keeps held keys as a bit mask in keyState and owns the single static MMAPI Player used for
 * music. holdKey and releaseKey turn each key code, or failing that its game action, into one bit.
 * Number keys 2, 8, 4, 6 and 5 share their bits with UP, DOWN, LEFT, RIGHT and FIRE. Some keys are
 * also queued through GameScreen.pushKey. playMusic stops the current player before building the
 * next, so a new track replaces the old one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends Canvas
{
    public static boolean running = true;
    public static boolean paused;
    public static boolean musicEnabled = true;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int keyState;
    private static Player player;
    public static byte[] musicData;

    /**
     * Appends strings 26 and 27 onto entry 24 in place, so a second call would append them again.
     */
    public void buildStrings()
    {
        StringBuffer sb = new StringBuffer();
        GameMidlet.strings[24] = sb.append(GameMidlet.strings[24])
            .append(GameMidlet.strings[26])
            .append(GameMidlet.strings[27]).toString();
    }

    public void setFocus(boolean focused) {}

    public void onHide() {}

    /**
     * Loop count -1 makes the track repeat until stopMusic is called; any failure while loading or
     * starting is swallowed.
     */
    public static void playMusic(final int track)
    {
        if (!musicEnabled) {
            return;
        }
        // only tracks 1 and 2 exist, stored as /0.mid and /1.mid
        if (track != 1 && track != 2) {
            return;
        }
        final int fileIndex = track - 1;
        stopMusic();
        try {
            final Class midletClass = GameMidlet.instance.getClass();
            (MainCanvas.player = Manager.createPlayer(midletClass.getResourceAsStream(new StringBuffer().append("/")
                .append(fileIndex).append(".mid").toString()), "audio/midi")).realize();
            MainCanvas.player.prefetch();
            MainCanvas.player.setLoopCount(-1);
            MainCanvas.player.start();
        }
        catch (Exception ex) {}
    }

    public static void stopMusic()
    {
        try {
            // The reference is cleared only when all three calls return; an exception leaves it set.
            if (MainCanvas.player != null) {
                MainCanvas.player.deallocate();
                MainCanvas.player.stop();
                MainCanvas.player.close();
                MainCanvas.player = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * True only while a player exists and is in the STARTED state.
     */
    public static boolean isMusicPlaying() {
        return MainCanvas.player != null && MainCanvas.player.getState() == Player.STARTED;
    }

    /**
     * Codes 48 to 57 are the Canvas number keys, and each sets one bit. Key 5, which shares its
     * case with code -1, and key 0 also queue 1024 and 512 through pushKey. Code -4 sets no bit,
     * but queues 2048 and requests a pause. Any other code goes through getGameAction, where an
     * action without a mapping sets 0x2000.
     */
    public void holdKey(final int keyCode)
    {
        switch (keyCode) {
        case 49:
            this.keyState |= 0x20;
            break;
        case 56:
            this.keyState |= 0x4;
            break;
        case 52:
            this.keyState |= 0x8;
            break;
        case 54:
            this.keyState |= 0x10;
            break;
        case 50:
            this.keyState |= 0x2;
            break;
        case 53:
        case -1:
            this.keyState |= 0x400;
            GameScreen.pushKey(1024);
            break;
        case 48:
            this.keyState |= 0x200;
            GameScreen.pushKey(512);
            break;
        case 57:
            this.keyState |= 0x100;
            break;
        case 51:
            this.keyState |= 0x40;
            break;
        case 55:
            this.keyState |= 0x80;
            break;
        case -4:
            GameScreen.pushKey(2048);
            GameScreen.pauseRequested = true;
            break;
        default:
            switch (this.getGameAction(keyCode)) {
            case 6:
                this.keyState |= 0x4;
                break;
            case 1:
                this.keyState |= 0x2;
                break;
            case 5:
                this.keyState |= 0x10;
                break;
            case 2:
                this.keyState |= 0x8;
                break;
            case 8:
                this.keyState |= 0x400;
                GameScreen.pushKey(1024);
                break;
            default:
                this.keyState |= 0x2000;
                break;
            }
            break;
        }
    }

    public void paint(final Graphics graphics) {
    }

    public void releaseKey(final int keyCode)
    {
        // Each mask clears exactly the bit holdKey set for the same code; for example,
        // 0xFFFFFFFD clears 0x2 for key 2.
        switch (keyCode) {
        case 50:
            this.keyState = this.keyState & 0xFFFFFFFD;
            break;
        case 56:
            this.keyState = this.keyState & 0xFFFFFFFB;
            break;
        case 52:
            this.keyState = this.keyState & 0xFFFFFFF7;
            break;
        case 54:
            this.keyState = this.keyState & 0xFFFFFFEF;
            break;
        case 53:
        case -1:
            this.keyState = this.keyState & 0xFFFFFBFF;
            break;
        case 48:
            this.keyState = this.keyState & 0xFFFFFDFF;
            break;
        case 49:
            this.keyState = this.keyState & 0xFFFFFFDF;
            break;
        case 57:
            this.keyState = this.keyState & 0xFFFFFEFF;
            break;
        case 51:
            this.keyState = this.keyState & 0xFFFFFFBF;
            break;
        case 55:
            this.keyState = this.keyState & 0xFFFFFF7F;
            break;
        default:
            // Other codes are cleared by game action the same way holdKey sets them, and an
            // unmapped action clears 0x2000.
            switch (this.getGameAction(keyCode)) {
            case 1:
                this.keyState = this.keyState & 0xFFFFFFFD;
                break;
            case 6:
                this.keyState = this.keyState & 0xFFFFFFFB;
                break;
            case 2:
                this.keyState = this.keyState & 0xFFFFFFF7;
                break;
            case 5:
                this.keyState = this.keyState & 0xFFFFFFEF;
                break;
            case 8:
                this.keyState = this.keyState & 0xFFFFFBFF;
                break;
            default:
                this.keyState = this.keyState & 0xFFFFDFFF;
                break;
            }
            break;
        }
    }

    public static void onEvent(final int event)
    {
    }
}
