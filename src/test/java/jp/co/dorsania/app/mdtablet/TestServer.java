package jp.co.dorsania.app.mdtablet;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The control panel server as the tests play it: an HTTP server on the port that strings.xml
 * names, answering each path with the reply the test sets, and keeping each request's JSON.
 * AsyncTasks run at once on the calling thread, so a test only has to idle the main looper.
 * Used as a JUnit rule: it runs for each test.
 */
public class TestServer extends ExternalResource {

    public static final String API = "/api/terminal/";
    public static final String IMAGE = "http://localhost:18080/image.png";

    private HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out;
            if (path.equals("/image.png")) {
                out = Files.readAllBytes(Paths.get("src/main/res/drawable/pattern_btn_pressed.png"));
            } else {
                try {
                    paths.add(path);
                    bodies.add(new JSONObject(URLDecoder.decode(body.substring("json=".length()), "UTF-8")));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                out = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(codes.getOrDefault(path, 200), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** Answers POSTs to api/terminal/NAME with this JSON text. */
    public TestServer reply(String name, String json) {
        replies.put(API + name, json);
        return this;
    }

    /** Answers POSTs to api/terminal/NAME with this HTTP status. */
    public TestServer status(String name, int code) {
        codes.put(API + name, code);
        return this;
    }

    /** The JSON of the last request to api/terminal/NAME. */
    public JSONObject last(String name) {
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).equals(API + name)) {
                return bodies.get(i);
            }
        }
        return null;
    }

    public int count(String name) {
        int n = 0;
        for (String path : paths) {
            if (path.equals(API + name)) {
                n++;
            }
        }
        return n;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    protected void after() {
        stop();
    }

    /** A registration reply for a panel with these flags. */
    public static String panel(String macAddress, String receptionSetId, String floorListId, String qrAuth, String screenSaverFlag) {
        return "{\"status\":\"0\",\"control_panel_id\":\"7\",\"control_panel_service_name\":\"本社ビル\","
                + "\"control_panel_name\":\"3F 会議室\",\"control_panel_image_url\":\"" + IMAGE + "\","
                + "\"mac_address\":\"" + macAddress + "\",\"reception_set_id\":\"" + receptionSetId + "\","
                + "\"floor_list_id\":\"" + floorListId + "\",\"qr_auth\":\"" + qrAuth + "\","
                + "\"screen_saver_flag\":\"" + screenSaverFlag + "\",\"screen_saver_text\":\"ようこそ\"}";
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
