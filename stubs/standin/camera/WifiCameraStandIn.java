/*
 * Stand-in for the real device: a Wi-Fi camera on loopback. It answers the camera HTTP API from
 * its own state, streams generated frames (YUV4MPEG2 over HTTP, no codec needed) at its current
 * resolution, and sends the UDP notifications (port 7080) to every client that said "hello".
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
    public static final List<String> WORDS = List.of("heartbeat", "lowpower_heartbeat", "lowpower_warning",
            "detached", "take_photo", "record", "zoom_in", "zoom_out", "resolution_changed");
    private static final int FPS = 15;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final int httpPort;
    private final Set<SocketAddress> clients = new CopyOnWriteArraySet<>();
    private final List<String> resolutions = List.of("1280x720", "640x480");
    private volatile String model = "WMS010";
    private volatile String resolution = "640x480";
    private volatile int channel = 6;
    private int exposure = 0;

    private HttpServer server;
    private ExecutorService executor;
    private DatagramSocket udp;
    private volatile boolean running;

    /** @param httpPort 0 = any free port */
    public WifiCameraStandIn(int httpPort) {
        this.httpPort = httpPort;
    }

    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-standin");
            t.setDaemon(true);
            return t;
        });
        udp = new DatagramSocket(new InetSocketAddress(loopback, 7080));
        // The HTTP API and UDP socket are bound to loopback, so only clients on the same machine
        // can reach them, unlike a real camera, which is reached over its Wi-Fi network.
        server = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        running = true;
        server.start();
        executor.execute(this::receiveLoop);
    }

    public synchronized void stop() {
        running = false;
        server.stop(0);
        udp.close();
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setModel(String model) {
        this.model = model;
    }

    public synchronized int getExposure() {
        return exposure;
    }

    /** Sends one notification word to every client that has sent a datagram; returns how many. */
    public int notify(String word) {
        if (!WORDS.contains(word)) {
            throw new IllegalArgumentException("unknown notification: " + word);
        }
        byte[] data = word.getBytes(StandardCharsets.US_ASCII);
        int sent = 0;
        for (SocketAddress to : clients) {
            try {
                udp.send(new DatagramPacket(data, data.length, to));
                sent++;
            } catch (IOException e) {
                clients.remove(to); // that client is gone
            }
        }
        return sent;
    }

    private void receiveLoop() {
        byte[] buf = new byte[512];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                if (clients.add(packet.getSocketAddress())) {
                    System.out.println("camera: client " + packet.getSocketAddress() + " said "
                            + new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String value = q.getOrDefault("value", "");
            boolean ok;
            switch (ex.getRequestURI().getPath()) {
                case "/stream" -> stream(ex);
                case "/device/info" -> reply(ex, "{\"result\":0,\"model\":\"" + model + "\",\"version\":\"1.0.3\","
                        + "\"streamUrl\":\"http://127.0.0.1:" + getPort() + "/stream\",\"resolutions\":[\""
                        + String.join("\",\"", resolutions) + "\"],\"resolution\":\"" + resolution
                        + "\",\"channel\":" + channel + "}");
                case "/device/resolution" -> {
                    ok = resolutions.contains(value);
                    if (ok) resolution = value;
                    reply(ex, "{\"result\":" + (ok ? 0 : 1) + "}");
                }
                case "/device/channel" -> {
                    ok = value.matches("[0-9]{1,2}") && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 13;
                    if (ok) channel = Integer.parseInt(value);
                    reply(ex, "{\"result\":" + (ok ? 0 : 1) + "}");
                }
                case "/device/wifi" -> {
                    String name = q.getOrDefault("name", "").trim();
                    ok = name.length() >= 4 && name.length() <= 24 && q.getOrDefault("password", "").length() == 8;
                    // The Wi-Fi name and password are only checked and printed; no network setting
                    // changes.
                    if (ok) System.out.println("camera: wifi set to " + name + " / " + q.get("password"));
                    reply(ex, "{\"result\":" + (ok ? 0 : 1) + "}");
                }
                case "/device/exposure" -> {
                    synchronized (this) {
                        String action = q.getOrDefault("action", "");
                        int next = action.equals("restore") ? 0 : action.equals("add") ? exposure + 1
                                : action.equals("reduce") ? exposure - 1 : 99;
                        ok = Math.abs(next) <= 3;
                        if (ok) exposure = next;
                        reply(ex, "{\"result\":" + (ok ? 0 : 1) + ",\"exposure\":" + exposure + "}");
                    }
                }
                default -> ex.sendResponseHeaders(404, -1);
            }
        }
    }

    /** Streams generated I420 frames at the resolution current when the stream was opened. */
    private void stream(HttpExchange ex) throws IOException {
        String[] wh = resolution.split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        // Frames are generated patterns sent as uncompressed YUV4MPEG2, not pictures from a camera
        // sensor.
        out.write(("YUV4MPEG2 W" + w + " H" + h + " F" + FPS + ":1 Ip A1:1 C420jpeg\n").getBytes(StandardCharsets.US_ASCII));
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        try {
            for (int t = 0; running; t++) {
                // A diagonal gradient scrolling with t and a white bar sweeping across.
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean bar = x >= t * 8 % w && x < t * 8 % w + 16;
                        frame[y * w + x] = (byte) (bar ? 235 : 16 + (x + y + t * 4) % 200);
                    }
                }
                out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.flush();
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or stand-in stopped
        }
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Usage: WifiCameraStandIn [httpPort]; then type a notification word per line. */
    public static void main(String[] args) throws Exception {
        WifiCameraStandIn camera = new WifiCameraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        camera.start();
        System.out.println("camera: http://127.0.0.1:" + camera.getPort() + "/device/info, udp 7080; words: " + WORDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (WORDS.contains(line.trim())) {
                System.out.println("camera: sent " + line.trim() + " to " + camera.notify(line.trim()) + " client(s)");
            }
        }
        Thread.currentThread().join(); // stdin closed: serve until killed
    }
}
