/*
 * Stand-in for the radio station the app's station list names: a small SHOUTcast-v1-like HTTP
 * server for localhost only. It is not part of the app and is not compiled with it. Run it with
 *
 *     java stubs/StationServer.java 8000
 *
 * (the app's station URLs, res/values/strings_audio.xml, name http://localhost:8000).
 *
 *   GET /listen.pls  a PLS station playlist naming this server's /stream
 *   GET /stream      the station's endless audio: silent 128 kbit/s MP3 frames, paced in real time
 *   GET /;           the same stream (SHOUTcast v1's direct stream path)
 *   GET /7.html      live figures: <html><body>current,status,peak,max,unique,bitrate,song</body></html>
 *                    current = open stream connections, unique = distinct client addresses among
 *                    them, song = the title now playing from a list that rotates every 30 seconds.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StationServer {

    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 100;
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding, no CRC: 144 * 128000 / 44100 bytes. */
    private static final int FRAME_LENGTH = 417;
    private static final double FRAME_MILLISECS = 1152 * 1000.0 / 44100;
    private static final String[] SONGS = {
            "The Harbour Lights - Evening Tide",
            "Clara Voss - Paper Lanterns",
            "North Road Quartet - Slow Morning",
            "Milo Hart - Seven Bridges",
    };

    private final int port;
    /** Open stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    StationServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new StationServer(port).start();
        System.out.println("Station stand-in on http://localhost:" + port + "/ (listen.pls, stream, 7.html)");
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/listen.pls".equals(path)) {
                send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\n"
                        + "File1=http://localhost:" + port + "/stream\nTitle1=Mivorio Radio\nLength1=-1\nVersion=2\n");
            } else if ("/7.html".equals(path)) {
                send(exchange, "text/html", "<html><body>" + figures() + "</body></html>");
            } else if ("/stream".equals(path) || "/;".equals(path)) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private synchronized String figures() {
        String song = SONGS[(int) ((System.currentTimeMillis() / 30000) % SONGS.length)];
        // The status field is always 1 and the song follows the clock, whereas SHOUTcast reports 0
        // when no source is connected and takes the title from the source.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + song;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Unlike a SHOUTcast v1 server, which opens its stream reply with an ICY 200 OK status
            // line and interleaves title metadata when a client sends Icy-MetaData: 1, this stub
            // answers with a plain HTTP status line and never sends metadata.
            exchange.sendResponseHeaders(200, 0);
            byte[] frame = new byte[FRAME_LENGTH];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            OutputStream out = exchange.getResponseBody();
            long started = System.currentTimeMillis();
            for (long sent = 0; ; sent++) {
                out.write(frame);
                out.flush();
                long due = started + (long) (sent * FRAME_MILLISECS);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }
}
