import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online score server, which can't be had: it speaks the protocol of
 * GameScreen.submitScore / uploadScore and keeps the scores it is sent in memory, best first. It
 * listens on 127.0.0.1 at the port of the JAD's ProvisionX-Highscore-Url.
 * Run from the project folder: java stubs/ScoreServer.java [jad]
 */
public class ScoreServer {

    static final byte[] KEY = "SCORE_SERVICE_KEY".getBytes();
    static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        String jad = args.length > 0 ? args[0] : "src/main/jad/football.jad";
        int port = -1;
        for (String line : Files.readAllLines(Paths.get(jad))) {
            if (line.startsWith("ProvisionX-Highscore-Url:")) {
                port = URI.create(line.substring(line.indexOf(':') + 1).trim()).getPort();
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(body));
        int mode = header.readInt();
        header.readUTF();
        header.readUTF();
        // The pairs after the header are XORed with the key, indexed from the start of the body.
        int payloadStart = body.length - header.available();
        for (int i = payloadStart; i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        DataInputStream pairs = new DataInputStream(new ByteArrayInputStream(body, payloadStart, body.length - payloadStart));
        pairs.readUTF();
        String name = pairs.readUTF();
        pairs.readUTF();
        String score = pairs.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (scores) {
            int rank = -1;
            if (mode == 1) {
                Object[] entry = { name, Integer.valueOf(score.trim()) };
                int place = 0;
                while (place < scores.size() && (Integer) scores.get(place)[1] >= (Integer) entry[1]) {
                    place++;
                }
                scores.add(place, entry);
                rank = place + 1;
            }
            out.writeLong(System.currentTimeMillis());
            out.writeInt(1);
            out.writeInt(rank);
            out.writeUTF("");
            int count = Math.min(10, scores.size());
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF((String) scores.get(i)[0]);
                out.writeUTF(String.valueOf(scores.get(i)[1]));
            }
        }
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream response = exchange.getResponseBody();
        bytes.writeTo(response);
        response.close();
    }
}
