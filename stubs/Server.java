/*
 * Stand-in for the app's server, which lies outside this project: only the part under
 * /app/<slug>/api/android/ that the app itself talks to. JDK only; start it with
 *
 *     java stubs/Server.java PORT [CODE NAME [APK]]
 *
 *   GET  version            {"code": CODE, "name": "NAME"}
 *   GET  apk                the file APK
 *   GET  stream             held open; each payload POSTed to send is written to it as one line
 *   GET  missed             the payloads sent while no stream was open, as {id, title, body, link}
 *                           with a running id and the payload's url as link; emptied once read
 *   POST perms              the app's permission report
 *   POST call/<id>/decline  the user declined that call
 *   POST send               a payload (the stand-in's input): to the slug's open stream, else kept
 *                           for missed
 * Every request is logged to standard output, and kept in log, as method, path and body.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server implements HttpHandler {

    /** Every request as "METHOD path body", oldest first. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final String version;
    private final Path apk;
    private final Map<String, OutputStream> streams = new HashMap<>();
    private final Map<String, List<String>> missed = new HashMap<>();
    private int lastId;

    public Server(int code, String name, String apk) {
        version = "{\"code\":" + code + ",\"name\":" + quote(name) + "}";
        this.apk = apk == null ? null : Path.of(apk);
    }

    public static void main(String[] a) throws IOException {
        new Server(a.length > 1 ? Integer.parseInt(a[1]) : 0, a.length > 2 ? a[2] : "",
                a.length > 3 ? a[3] : null).start(Integer.parseInt(a[0]));
    }

    /** Serves on 127.0.0.1:port; port 0 takes a free one, which getAddress() then tells. */
    public HttpServer start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.createContext("/app/", this);
        h.start();
        return h;
    }

    @Override public synchronized void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String path = x.getRequestURI().getPath();
        String line = x.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body);
        System.out.println(line);
        log.add(line);

        // "", "app", slug, "api", "android", what
        String[] p = path.split("/", 6);
        if (p.length < 6 || !"api".equals(p[3]) || !"android".equals(p[4])) {
            reply(x, 404, "");
            return;
        }
        String slug = p[2];
        switch (p[5]) {
            case "version": reply(x, 200, version); break;
            case "apk":
                if (apk == null) { reply(x, 404, ""); break; }
                x.sendResponseHeaders(200, Files.size(apk));
                try (OutputStream o = x.getResponseBody()) { Files.copy(apk, o); }
                break;
            case "stream":
                // Headers go out now; the body stays open for send. A newer stream replaces the old.
                x.sendResponseHeaders(200, 0);
                OutputStream old = streams.put(slug, x.getResponseBody());
                if (old != null) old.close();
                break;
            case "missed":
                List<String> m = missed.remove(slug);
                reply(x, 200, "[" + (m == null ? "" : String.join(",", m)) + "]");
                break;
            case "send":
                if (!toStream(slug, body)) {
                    missed.computeIfAbsent(slug, k -> new ArrayList<>()).add("{\"id\":" + ++lastId
                            + ",\"title\":" + field(body, "title") + ",\"body\":" + field(body, "body")
                            + ",\"link\":" + field(body, "url") + "}");
                }
                reply(x, 200, "");
                break;
            default:
                reply(x, "perms".equals(p[5]) || p[5].matches("call/\\d+/decline") ? 200 : 404, "");
        }
    }

    /** Writes the payload as one line to the slug's open stream; false when there is none. */
    private boolean toStream(String slug, String payload) {
        OutputStream out = streams.get(slug);
        if (out == null) return false;
        try {
            out.write((payload.replace('\n', ' ') + "\n").getBytes(UTF_8));
            out.flush();
            return true;
        } catch (IOException gone) {
            streams.remove(slug);
            return false;
        }
    }

    /** The payload's string field name as a JSON string, as it was written; "" when missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
        return m.find() ? m.group(1) : "\"\"";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
