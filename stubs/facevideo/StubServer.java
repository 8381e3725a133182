// Stand-in for the two servers that the app talks to and that can't be had here:
// - the face-video server (server_gui.py): it takes the multipart upload of POST api/mvf,
//   keeps the task, answers GET api/query_result/{taskId} and serves a result video at the
//   VideoURL it gives. It merges no face: the result is the uploaded video's bytes.
// - the licence (activation) server: POST api/activate always refuses.
// Run: java stubs/facevideo/StubServer.java [port]   (default 8080, on 127.0.0.1)
// and start the app with -Dfacevideo.server.url=http://127.0.0.1:PORT/
package facevideo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private static final String RESULTS = "/results/";

    /** Uploaded video bytes of each task, by task id. */
    private final Map<String, byte[]> tasks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in servers on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts both stand-ins on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        StubServer stub = new StubServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/mvf", stub::submit);
        server.createContext("/api/query_result/", stub::query);
        server.createContext(RESULTS, stub::result);
        server.createContext("/api/activate", exchange -> {
            exchange.getRequestBody().readAllBytes();
            send(exchange, 200, "application/json",
                    "{\"success\":false,\"message\":" + json("激活码无效") + "}");
        });
        server.start();
        return server;
    }

    private void submit(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = parseMultipart(exchange);
        for (String name : new String[] {"video", "image", "add_watermark", "enhance", "watermark_type"}) {
            if (!parts.containsKey(name)) {
                send(exchange, 400, "application/json", "{\"success\":false,\"message\":" + json("缺少参数: " + name) + "}");
                return;
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        tasks.put(id, parts.get("video"));
        send(exchange, 200, "application/json",
                "{\"success\":true,\"message\":" + json("任务提交成功") + ",\"requestId\":" + json(id) + "}");
    }

    private void query(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/api/query_result/".length());
        String body;
        if (!tasks.containsKey(id)) {
            body = "{\"status\":\"PROCESS_FAILED\",\"errorCode\":\"InvalidJobId\",\"errorMessage\":"
                    + json("任务ID不存在") + ",\"requestId\":" + json(id) + "}";
        } else {
            String videoUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + RESULTS + id + ".mp4";
            body = "{\"status\":\"PROCESS_SUCCESS\",\"result\":" + json("{\"VideoURL\":" + json(videoUrl) + "}")
                    + ",\"requestId\":" + json(id) + "}";
        }
        send(exchange, 200, "application/json", body);
    }

    private void result(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(RESULTS.length());
        byte[] video = tasks.get(name.replaceFirst("\\.mp4$", ""));
        if (video == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, video.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(video);
        }
    }

    /** Form fields of a multipart/form-data body by name; files keep their bytes. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
