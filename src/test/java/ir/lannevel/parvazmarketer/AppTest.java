package ir.lannevel.parvazmarketer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: a local HTTP server stands in for the API. It records each form POST by its
 * path under /api/v1/ and answers with the JSON set for that path. Api reads its base address once,
 * so one server serves every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DASHBOARD = "marketing/dashboard.php";
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    static final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    @Before
    public void startApi() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/v1/", exchange -> {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
                byte[] answer = answers.getOrDefault(path, "{\"status\":0}").getBytes(StandardCharsets.UTF_8);
                forms.add(form);
                paths.add(path);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            System.setProperty("api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        }
        answers.clear();
        paths.clear();
        forms.clear();
    }

    /** The form of the last request to path, or null when none came. */
    static Map<String, String> sent(String path) {
        synchronized (paths) {
            int i = paths.lastIndexOf(path);
            return i < 0 ? null : forms.get(i);
        }
    }

    static int count(String path) {
        return Collections.frequency(paths, path);
    }

    /** Runs the main looper, where Volley posts its answers, until done holds or 10 s pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a request that should not be sent time to show up. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
