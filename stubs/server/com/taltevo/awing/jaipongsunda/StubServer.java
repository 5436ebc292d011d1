/*
 * Serves files under the data folder over HTTP and runs a daemon source thread that loops over the
 * sorted WAV files in data/live, pacing reads to each file's byte rate and offering tenth-second
 * pieces to every listener's bounded queue. Each /live handler drains its own queue to its client,
 * so a slow client loses pieces rather than stalling the others. The status page reads the shared
 * listener set and the format under the same lock that admits listeners.
 */
package com.taltevo.awing.jaipongsunda;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's remote servers, which can't be had here: the web server of the online
 * audio files and of the remote M3U playlist (files under stubs/data/audio and
 * stubs/data/playlists), and a SHOUTcast v1 radio server that broadcasts stubs/data/live/*.wav in
 * a loop, paced in real time, at /live, with its status page at /7.html.
 *
 * Run: java stubs/server/com/taltevo/awing/jaipongsunda/StubServer.java [port] [maxListeners]
 * (from the project's root; port 8765 and 32 listeners by default).
 */
public final class StubServer {
    public static final int DEFAULT_PORT = 8765;

    private final File data;
    private final int port;
    private final int maxListeners;
    private final Set<BlockingQueue<byte[]>> listeners = new CopyOnWriteArraySet<BlockingQueue<byte[]>>();
    private final Set<String> listenerAddresses = new HashSet<String>();
    private int peakListeners;
    private volatile boolean streaming;
    private volatile String title = "";
    private volatile byte[] format;
    private HttpServer server;
    private ExecutorService executor;
    private Thread source;

    public StubServer(File data, int port, int maxListeners) {
        this.data = data;
        this.port = port;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int max = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        new StubServer(new File("stubs/data"), port, max).start();
        System.out.println("Stub server on http://localhost:" + port + "/");
    }

    /** Throws java.net.BindException when the port is taken. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        source = new Thread(this::broadcast, "StubServer source");
        source.setDaemon(true);
        source.start();
        server.start();
    }

    public void stop() {
        server.stop(0);
        source.interrupt();
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(data, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(data.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            reply(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".m3u") ? "audio/x-mpegurl"
                : path.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            byte[] fmt = format;
            int kbps = fmt == null ? 0 : ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8) * 8 / 1000;
            body = listeners.size() + "," + (streaming ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + listenerAddresses.size() + "," + kbps + "," + title;
        }
        reply(exchange, 200, "text/html",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Joins the broadcast where it is now, as a radio listener does, until the client goes. */
    private void serveStream(HttpExchange exchange) throws IOException {
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(50);
        synchronized (this) {
            if (!streaming || (listeners.size() >= maxListeners)) {
                reply(exchange, 503, "text/plain", "No stream or server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(queue);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // A real SHOUTcast v1 server streams compressed audio such as MP3, while this stub
            // sends raw WAV samples behind an endless header.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // This stub never sends icy-metaint or in-stream titles, even when a client asks for
            // them with Icy-MetaData, unlike SHOUTcast, so the title shows only on the status
            // page.
            exchange.getResponseHeaders().set("icy-name", "Radio Jaipong Siaran");
            // This stub answers with a normal HTTP 200 status line, where a SHOUTcast v1 server
            // answers with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(waveHeader(format));
            while (true) {
                out.write(queue.take());
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException gone) {
            // The client hung up.
        } finally {
            listeners.remove(queue);
            exchange.close();
        }
    }

    /** The source: plays the live files in a loop, a tenth of a second at a time. */
    private void broadcast() {
        File[] files = new File(data, "live").listFiles((dir, name) -> name.endsWith(".wav"));
        if ((files == null) || (files.length == 0)) {
            return;
        }
        Arrays.sort(files);
        long start = System.nanoTime();
        long sentBytes = 0;
        try {
            while (true) {
                for (File file : files) {
                    DataInputStream in = new DataInputStream(new FileInputStream(file));
                    try {
                        int length = readFormat(in);
                        int byteRate = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                        title = titleOf(file.getName());
                        streaming = true;
                        byte[] chunk = new byte[Math.max(1, byteRate / 10)];
                        for (int n; (length > 0) && ((n = in.read(chunk, 0, Math.min(chunk.length, length))) > 0); length -= n) {
                            sentBytes += n;
                            long due = start + sentBytes * 1000000000L / byteRate;
                            long wait = due - System.nanoTime();
                            if (wait > 0) {
                                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                            }
                            byte[] piece = Arrays.copyOf(chunk, n);
                            for (BlockingQueue<byte[]> queue : listeners) {
                                queue.offer(piece);
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            streaming = false;
        }
    }

    /** Reads a WAV file up to its samples; keeps its fmt chunk and returns the samples' length. */
    private int readFormat(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head);
        while (true) {
            byte[] chunk = new byte[8];
            in.readFully(chunk);
            String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
            int size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            if ("data".equals(id)) {
                return size;
            }
            byte[] body = new byte[size + (size & 1)];
            in.readFully(body);
            if ("fmt ".equals(id)) {
                format = Arrays.copyOf(body, 16);
            }
        }
    }

    /** A WAV header whose sizes say "endless", as streamed WAV does. */
    private static byte[] waveHeader(byte[] fmt) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).put(fmt);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /** "siaran_kendang.wav" plays as "Siaran Kendang". */
    private static String titleOf(String fileName) {
        StringBuilder title = new StringBuilder();
        for (String word : fileName.replaceFirst("\\.wav$", "").split("_")) {
            if (!word.isEmpty()) {
                title.append(title.length() > 0 ? " " : "")
                        .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return title.toString();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
