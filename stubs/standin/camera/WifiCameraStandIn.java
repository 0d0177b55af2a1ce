/*
 * Stand-in for the real device: a Wi-Fi camera. It runs on loopback only and is plain, but does
 * the real work: it answers the camera HTTP API from its own state, streams generated video
 * frames (YUV4MPEG2 over HTTP, no codec needed) at its current resolution, and sends the UDP
 * notifications (port 7080 by default) to every client that said "hello".
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiCameraStandIn {

    /** The notification words of the contract, in the order SocketClient knows them. */
    public static final List<String> WORDS = List.of("heartbeat", "lowpower_heartbeat", "lowpower_warning",
            "detached", "take_photo", "record", "zoom_in", "zoom_out", "resolution_changed");
    private static final int FPS = 15;
    private static final int MIN_EXPOSURE = -3, MAX_EXPOSURE = 3;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final int requestedHttpPort;
    private final int requestedUdpPort;
    private final Set<SocketAddress> listeners = new CopyOnWriteArraySet<>();

    private volatile String model = "WMS010";
    private volatile String version = "1.0.3";
    private final List<String> resolutions = List.of("1280x720", "640x480");
    private volatile String resolution = "640x480";
    private volatile int channel = 6;
    private volatile String wifiName = "WMS010-CAMERA";
    private volatile String wifiPassword = "12345678";
    private volatile int exposure = 0;

    private HttpServer server;
    private ExecutorService executor;
    private DatagramSocket udp;
    private volatile boolean running;

    /** @param httpPort HTTP port, 0 = any free port; the UDP port is {@code standin.camera.udpPort} or 7080. */
    public WifiCameraStandIn(int httpPort) {
        this(httpPort, Integer.getInteger("standin.camera.udpPort", 7080));
    }

    public WifiCameraStandIn(int httpPort, int udpPort) {
        this.requestedHttpPort = httpPort;
        this.requestedUdpPort = udpPort;
    }

    public synchronized void start() throws IOException {
        if (running) return;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-standin");
            t.setDaemon(true);
            return t;
        });
        udp = new DatagramSocket(new InetSocketAddress(loopback, requestedUdpPort));
        server = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        running = true;
        server.start();
        executor.execute(this::receiveLoop);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        server.stop(0);
        udp.close();
        executor.shutdownNow();
        listeners.clear();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public String getStreamUrl() {
        return "http://" + loopback.getHostAddress() + ":" + getPort() + "/stream";
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Sends one notification word to every client that has sent a datagram.
     *
     * @return the number of clients it was sent to
     */
    public int notify(String word) {
        if (!WORDS.contains(word)) throw new IllegalArgumentException("unknown notification: " + word);
        byte[] data = word.getBytes(StandardCharsets.US_ASCII);
        int sent = 0;
        for (SocketAddress to : listeners) {
            try {
                udp.send(new DatagramPacket(data, data.length, to));
                sent++;
            } catch (IOException e) {
                listeners.remove(to); // that client is gone
            }
        }
        return sent;
    }

    /** Remembers the sender of every datagram ("hello" and its keep-alives). */
    private void receiveLoop() {
        byte[] buf = new byte[512];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                if (listeners.add(packet.getSocketAddress())) {
                    System.out.println("camera: client " + packet.getSocketAddress() + " said "
                            + new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).trim());
                }
            } catch (IOException e) {
                if (running) System.err.println("camera: udp " + e);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/stream" -> stream(ex);
                case "/device/info" -> reply(ex, 200, "{\"result\":0,\"model\":" + str(model) + ",\"version\":" + str(version)
                        + ",\"streamUrl\":" + str(getStreamUrl()) + ",\"resolutions\":[" + str(resolutions.get(0))
                        + "," + str(resolutions.get(1)) + "],\"resolution\":" + str(resolution) + ",\"channel\":" + channel + "}");
                case "/device/resolution" -> {
                    String value = q.get("value");
                    boolean ok = value != null && resolutions.contains(value);
                    if (ok) resolution = value;
                    result(ex, ok);
                }
                case "/device/channel" -> {
                    int n = toInt(q.get("value"), -1);
                    boolean ok = n >= 1 && n <= 13;
                    if (ok) channel = n;
                    result(ex, ok);
                }
                case "/device/wifi" -> {
                    String name = q.get("name"), password = q.get("password");
                    boolean ok = name != null && password != null && name.trim().length() >= 4
                            && name.trim().length() <= 24 && password.length() == 8;
                    if (ok) {
                        wifiName = name.trim();
                        wifiPassword = password;
                        System.out.println("camera: wifi set to " + wifiName + " / " + wifiPassword);
                    }
                    result(ex, ok);
                }
                case "/device/exposure" -> {
                    boolean ok;
                    synchronized (this) {
                        int next = switch (String.valueOf(q.get("action"))) {
                            case "add" -> exposure + 1;
                            case "reduce" -> exposure - 1;
                            case "restore" -> 0;
                            default -> Integer.MIN_VALUE;
                        };
                        ok = next >= MIN_EXPOSURE && next <= MAX_EXPOSURE;
                        if (ok) exposure = next;
                    }
                    reply(ex, 200, "{\"result\":" + (ok ? 0 : 1) + ",\"exposure\":" + exposure + "}");
                }
                default -> reply(ex, 404, "{\"result\":1}");
            }
        }
    }

    /** Streams generated I420 frames at the resolution current when the stream was opened. */
    private void stream(HttpExchange ex) throws IOException {
        String[] wh = resolution.split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(("YUV4MPEG2 W" + w + " H" + h + " F" + FPS + ":1 Ip A1:1 C420jpeg\n").getBytes(StandardCharsets.US_ASCII));
        byte[] header = "FRAME\n".getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[w * h * 3 / 2];
        long start = System.nanoTime();
        try {
            for (int t = 0; running; t++) {
                fillFrame(frame, w, h, t);
                out.write(header);
                out.write(frame);
                out.flush();
                long wait = start + (t + 1) * 1_000_000_000L / FPS - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (IOException | InterruptedException e) {
            // client gone or stand-in stopped
        }
    }

    /** A diagonal luma gradient scrolling with t, a white bar sweeping across, and slowly cycling colour. */
    private void fillFrame(byte[] f, int w, int h, int t) {
        int barX = (t * 8) % w, barW = Math.max(8, w / 32);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                boolean bar = x >= barX && x < barX + barW;
                f[row + x] = (byte) (bar ? 235 : 16 + ((x + y + t * 4) * 200 / (w + h) + t * 3) % 200);
            }
        }
        int cw = w / 2, ch = h / 2, u = w * h, v = u + cw * ch;
        for (int x = 0; x < cw; x++) f[u + x] = (byte) (128 + 60 * Math.sin(t * 0.1 + x * 0.01));
        for (int y = 0; y < ch; y++) {
            if (y > 0) System.arraycopy(f, u, f, u + y * cw, cw);
            Arrays.fill(f, v + y * cw, v + (y + 1) * cw, (byte) (128 + 60 * Math.cos(t * 0.07 + y * 0.01)));
        }
    }

    private static void result(HttpExchange ex, boolean ok) throws IOException {
        reply(ex, 200, "{\"result\":" + (ok ? 0 : 1) + "}");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A JSON string literal. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Usage: WifiCameraStandIn [httpPort]; then type a notification word per line ("model NAME" sets the model). */
    public static void main(String[] args) throws Exception {
        WifiCameraStandIn camera = new WifiCameraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        camera.start();
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("camera: http://127.0.0.1:" + camera.getPort() + "/device/info");
        System.out.println("camera: stream " + camera.getStreamUrl());
        System.out.println("camera: udp 127.0.0.1:" + camera.getUdpPort() + "; words: " + String.join(" ", WORDS)
                + " | model NAME | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            if (line.startsWith("model ")) {
                camera.setModel(line.substring(6).trim());
                System.out.println("camera: model " + camera.model);
            } else if (WORDS.contains(line)) {
                System.out.println("camera: sent " + line + " to " + camera.notify(line) + " client(s)");
            } else {
                System.out.println("camera: unknown word " + line);
            }
        }
        if (line == null) Thread.currentThread().join(); // stdin closed: keep serving until killed
        camera.stop();
    }
}
