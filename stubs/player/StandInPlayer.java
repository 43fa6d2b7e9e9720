/*
 * Stand-in for the karaoke player on the network and for the web suggestion service, neither of
 * which can be had here. It works on this machine only, from player.properties and catalogue.tsv
 * beside it:
 * - UDP: while no remote is connected, it sends its jni.f06 datagram to 127.0.0.1:<jni.f07> every
 *   200 ms.
 * - TCP 127.0.0.1:6789: the remote's commands, answered with the player's messages.
 * - HTTP on the port of suggest.url: /suggest?q=text and /thumb/<id>.png.
 * Run from the project's root: java stubs/player/StandInPlayer.java [settings file]
 */
package player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StandInPlayer {
    public final Properties settings = new Properties();
    private final Path folder;
    private final int httpPort;
    /** Songs are id, title, singer, thumbnail URL: the fields of the remote's records. */
    private final List<String[]> catalogue = new ArrayList<>();
    private final List<String[]> favourites = new ArrayList<>();
    private final List<String[]> queue = new ArrayList<>();
    private String[] current;
    private boolean playing;
    private int volume = 50;
    private int refreshes;
    private String lastSearch;
    private volatile boolean running = true;
    private volatile Socket client;
    private ServerSocket server;
    private HttpServer http;
    private DatagramSocket announcer;

    public StandInPlayer(String settingsFile) throws IOException {
        Path file = Paths.get(settingsFile);
        folder = file.toAbsolutePath().getParent();
        try (Reader reader = Files.newBufferedReader(file)) {
            settings.load(reader);
        }
        httpPort = new URL(settings.getProperty("suggest.url")).getPort();
        for (String line : Files.readAllLines(folder.resolve("catalogue.tsv"))) {
            String[] fields = line.split("\t");
            String[] song = {fields[0], fields[1], fields[2], "http://127.0.0.1:" + httpPort + "/thumb/" + fields[0] + ".png"};
            catalogue.add(song);
            if (fields.length > 3) {
                favourites.add(song);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInPlayer(args.length > 0 ? args[0] : "stubs/player/player.properties").start();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 6789));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/suggest", this::suggest);
        http.createContext("/thumb/", this::thumbnail);
        http.start();
        announcer = new DatagramSocket();
        new Thread(this::announce).start();
        new Thread(this::accept).start();
        System.out.println("Stand-in player on 127.0.0.1:6789, suggestions on port " + httpPort);
    }

    public void close() {
        running = false;
        http.stop(0);
        announcer.close();
        try {
            server.close();
            if (client != null) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    public synchronized List<String> queue() {
        return titles(queue);
    }

    public synchronized List<String> favourites() {
        return titles(favourites);
    }

    public synchronized String nowPlaying() {
        return current == null ? null : current[1];
    }

    public synchronized boolean playing() {
        return playing;
    }

    public synchronized int volume() {
        return volume;
    }

    public synchronized int refreshes() {
        return refreshes;
    }

    public synchronized String lastSearch() {
        return lastSearch;
    }

    private static List<String> titles(List<String[]> songs) {
        List<String> titles = new ArrayList<>();
        for (String[] song : songs) {
            titles.add(song[1]);
        }
        return titles;
    }

    private void announce() {
        byte[] hello = settings.getProperty("jni.f06").getBytes(StandardCharsets.UTF_8);
        InetSocketAddress remote = new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("jni.f07")));
        while (running) {
            try {
                if (client == null) {
                    announcer.send(new DatagramPacket(hello, hello.length, remote));
                }
            } catch (IOException ignored) {
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void accept() {
        while (running) {
            try (Socket socket = server.accept()) {
                client = socket;
                System.out.println("Remote connected");
                serve(socket);
            } catch (IOException e) {
                // The remote left, or the player is closing.
            }
            client = null;
            if (running) {
                System.out.println("Remote disconnected");
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        synchronized (this) {
            sendSongs(out, 1, favourites);
            sendState(out);
        }
        out.flush();
        while (true) {
            int op = in.readUnsignedByte();
            int index = 0;
            String text = null;
            if (op == 7 || op == 8 || op == 9) {
                index = in.readInt();
            } else if (op == 2 || op == 3 || op == 19 || op == 20 || op == 21) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                text = new String(bytes, StandardCharsets.UTF_8);
            }
            synchronized (this) {
                command(op, index, text, out);
            }
            out.flush();
        }
    }

    private void command(int op, int index, String text, DataOutputStream out) throws IOException {
        String[] song = text == null ? null : text.split("\t", -1);
        if ((op == 7 || op == 8 || op == 9) && (index < 0 || index >= queue.size())) {
            System.out.println("Command " + op + ": no queue entry " + index);
            return;
        }
        switch (op) {
            case 0:
                refreshes++;
                System.out.println("Refresh " + refreshes);
                sendSongs(out, 5, favourites);
                break;
            case 2:
            case 3:
                if (current == null) {
                    current = song;
                    playing = true;
                } else {
                    queue.add(op == 2 ? queue.size() : 0, song);
                }
                System.out.println("Reserved " + song[1] + (op == 3 ? " first" : "") + "; queue: " + queue.size());
                break;
            case 4:
            case 5:
                playing = op == 4;
                System.out.println(playing ? "Play" : "Pause");
                break;
            case 6:
                current = queue.isEmpty() ? null : queue.remove(0);
                playing = current != null;
                System.out.println("Next: " + nowPlaying() + "; queue: " + queue.size());
                break;
            case 7:
                current = queue.remove(index);
                playing = true;
                System.out.println("Playing queue entry " + index + ": " + current[1]);
                break;
            case 8:
                queue.add(0, queue.remove(index));
                System.out.println("Moved queue entry " + index + " to first");
                break;
            case 9:
                System.out.println("Removed queue entry " + index + ": " + queue.remove(index)[1]);
                break;
            case 12:
            case 13:
                volume = Math.max(0, Math.min(100, volume + (op == 12 ? 10 : -10)));
                System.out.println("Volume " + volume);
                return;
            case 15:
                playing = current != null;
                System.out.println("Replay " + nowPlaying() + " from the start");
                break;
            case 19:
                lastSearch = text;
                List<String[]> results = search(text);
                System.out.println("Search '" + text + "': " + results.size() + " songs");
                sendSongs(out, 10, results);
                return;
            case 20:
            case 21:
                favourites.removeIf(favourite -> favourite[0].equals(song[0]));
                if (op == 20) {
                    favourites.add(song);
                }
                System.out.println((op == 20 ? "Favourite " : "Unfavourite ") + song[1] + "; favourites: " + favourites.size());
                sendSongs(out, 5, favourites);
                return;
            default:
                throw new IOException("Unknown command " + op);
        }
        sendState(out);
    }

    /** The catalogue's songs whose title or singer holds every word of the query but jni.f02's. */
    private List<String[]> search(String query) {
        List<String[]> results = new ArrayList<>();
        for (String[] song : catalogue) {
            String words = (song[1] + " " + song[2]).toLowerCase();
            boolean match = true;
            for (String word : query.toLowerCase().split("\\s+")) {
                if (!word.equals(settings.getProperty("jni.f02")) && !words.contains(word)) {
                    match = false;
                }
            }
            if (match) {
                results.add(song);
            }
        }
        return results;
    }

    private void sendState(DataOutputStream out) throws IOException {
        sendSongs(out, 4, queue);
        out.writeByte(9);
        writeSong(out, current);
        out.writeByte(8);
        out.writeInt(playing ? 1 : 0);
    }

    private static void sendSongs(DataOutputStream out, int code, List<String[]> songs) throws IOException {
        out.writeByte(code);
        out.writeInt(songs.size());
        for (String[] song : songs) {
            writeSong(out, song);
        }
    }

    private static void writeSong(DataOutputStream out, String[] song) throws IOException {
        byte[] record = song == null ? new byte[0] : String.join("\t", song).getBytes(StandardCharsets.UTF_8);
        out.writeInt(record.length);
        out.write(record);
    }

    /** Answers [text, [catalogue titles holding text, case-insensitive]]. */
    private void suggest(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        StringBuilder json = new StringBuilder("[").append(quote(text)).append(",[");
        String separator = "";
        for (String[] song : catalogue) {
            if (song[1].toLowerCase().contains(text.toLowerCase())) {
                json.append(separator).append(quote(song[1]));
                separator = ",";
            }
        }
        reply(exchange, "application/json", json.append("]]").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        reply(exchange, "image/png", Files.readAllBytes(folder.resolve("thumb.png")));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
