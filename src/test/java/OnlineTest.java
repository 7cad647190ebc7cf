import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the online ranking against the score server stand-in of stubs/. */
public class OnlineTest {

    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Opens item 4's online menu and picks an entry; returns the message text shown. */
    private static String online(int item) throws Exception {
        Phone.waitFor(0, 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(4);
        Phone.choose(item);
        Phone.waitFor(11, 10000);
        assertEquals(GameMidlet.strings[88], Phone.get(Phone.screen(), "menuTitle"));
        // The message is wrapped into lines; spaces and line breaks are read alike.
        String text = String.join(" ", (String[]) Phone.get(Phone.screen(), "currentMenu"));
        Phone.press(Phone.FIRE);
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Restarts with a pending best score in FF0, as target practice leaves it. */
    private static void restartWithBest(String name, int best) throws Exception {
        Phone.waitFor(0, 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.exit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(best);
        out.writeUTF(name);
        out.writeBoolean(true);
        out.writeBoolean(false);
        Phone.writeRecord("FF0", bytes.toByteArray());
        Phone.restart();
    }

    @Test(timeout = 180000)
    public void scoresAreSubmittedOnceAndRanked() throws Exception {
        // No server: the ranking shows the connection error, and the game goes on.
        assertEquals(GameMidlet.strings[91], online(1));
        assertEquals(GameMidlet.strings[93].replaceAll("\\s+", " "), online(2));
        // A server that answers with no ranking (202 Accepted, then 200 with status 0): the error too.
        int port = URI.create((String) Phone.get(Phone.screen(), "uploadUrl")).getPort();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        int[] answers = { 0 };
        refusing.createContext("/", exchange -> {
            byte[] statusZero = new byte[12];
            if (answers[0]++ == 0) {
                exchange.sendResponseHeaders(202, -1);
            } else {
                exchange.sendResponseHeaders(200, statusZero.length);
                exchange.getResponseBody().write(statusZero);
            }
            exchange.close();
        });
        refusing.start();
        assertEquals(GameMidlet.strings[91], online(1));
        assertEquals(GameMidlet.strings[91], online(1));
        refusing.stop(0);
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        restartWithBest("Zed", 12);
        assertEquals(GameMidlet.strings[92] + "1 1. Zed 12", online(2));
        assertFalse(GameScreen.scoreSubmitted);
        assertEquals(GameMidlet.strings[93].replaceAll("\\s+", " "), online(2));
        restartWithBest("Amy", 5);
        assertEquals(GameMidlet.strings[92] + "2 1. Zed 12 2. Amy 5", online(2));
        assertEquals(GameMidlet.strings[92] + "2 1. Zed 12 2. Amy 5", online(1));
    }
}
