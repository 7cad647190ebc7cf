/*
 * Starts the game: the constructor publishes the MIDlet as instance, loads the string table and
 * runs a GameScreen on its own thread. pauseApp and destroyApp only signal that screen, through a
 * flag or a save call and loopRunning.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private GameScreen game;
    public static GameMidlet instance;
    public static String[] strings;

    public GameMidlet()
    {
        // instance must be set before loadStrings, which reads its resource through it.
        instance = this;
        loadStrings("/lang.dat");
        this.game = new GameScreen(this);
        new Thread(this.game).start();
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        if (this.game != null) {
            GameScreen.pauseRequested = true;
        }
    }

    public void destroyApp(final boolean unconditional)
    {
        this.game.saveRecord("FF0");
        this.game.loopRunning = false;
    }

    /**
     * Expects an int count followed by that many UTF strings. Any failure is swallowed, leaving
     * strings null or with unread entries null.
     */
    public static void loadStrings(String path)
    {
        try {
            final DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            GameMidlet.strings = new String[dataInputStream.readInt()];
            for (int i = 0; i < GameMidlet.strings.length; ++i) {
                GameMidlet.strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
    }
}
