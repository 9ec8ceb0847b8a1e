package tsm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TSM server, which cannot be had here: an HTTP server on 127.0.0.1, on a free
 * port, that answers each POSTed JSON request with its own fields plus result_code "0000" and a
 * result_msg, or with the answer a test queued for the next request. It keeps what it received.
 */
public class TsmServerStub implements Closeable {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Queue<String> queued = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    public TsmServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsm";
    }

    /** The answer to the next request, in place of the computed one. */
    public void queueAnswer(String json) {
        queued.add(json);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = queued.poll();
        try {
            JSONObject req = new JSONObject(body);
            received.add(req);
            if (answer == null) {
                JSONObject res = new JSONObject(body);
                res.put("result_code", "0000");
                res.put("result_msg", req.optString("type") + " done");
                answer = res.toString();
            }
        } catch (JSONException e) {
            answer = "{\"result_code\":\"9000\",\"result_msg\":\"not JSON\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
