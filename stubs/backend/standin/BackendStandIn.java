/*
 * Stand-in for the app's backend, its maker's content server, which can't be had here: a small
 * HTTP server on loopback that serves the site in stubs/backend/site and computes what depends
 * on the request (see README, "stubs/"). Run alone:
 *   java stubs/backend/standin/BackendStandIn.java [port] [site folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every answer is the envelope {"head":{"status":"ok"},"body":...}.
 * <ul>
 * <li>GET /x: the page file site/pages/x.json; a string "@name.html" in it stands for the file
 * site/html/name.html. In the HTML, '{base}', '{path}', '{query:key}', '{session}' are filled in
 * from the request, and a link 'nap:[...]' becomes nap://neg/ with the base64 of that JSON.</li>
 * <li>/start: also "gonext" (from the query value gonext) and "update" (site/update.json, when
 * its version is newer than the query value appv).</li>
 * <li>POST (multipart form data): a page that lists the posted fields and files.</li>
 * <li>/fcm/register: keeps the token (cmt) and iit, answers "REGISTERED"; "NO TOKEN" for an
 * empty one.</li>
 * <li>/error: status "error"; a missing page: HTTP 404; /redirect?url=: HTTP 302 to url;
 * /web/, /img/, /files/: the files as they are.</li>
 * </ul>
 * The first answer to a client without the session cookie sets one.
 */
public class BackendStandIn {

    private static final Pattern NAP_LINK = Pattern.compile("'nap:(\\[[^']*\\])'");
    private static final Pattern HTML_REF = Pattern.compile("\"@([\\w-]+\\.html)\"");
    private static final Pattern QUERY_REF = Pattern.compile("\\{query:(\\w+)\\}");

    /** Registered cloud message tokens and the iit they came with. */
    public final Map<String, String> registeredTokens = new ConcurrentHashMap<>();
    private final Path site;
    private HttpServer server;

    public BackendStandIn(Path site) {
        this.site = site;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path site = Paths.get(args.length > 1 ? args[1] : "stubs/backend/site");
        BackendStandIn standIn = new BackendStandIn(site);
        standIn.start(port);
        System.out.println("Backend stand-in: " + standIn.baseUrl() + " (site " + site.toAbsolutePath() + ")");
    }

    /** Listens on loopback; port 0 takes a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String session = cookie(ex, "session");
            if (session == null) {
                ex.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID().toString().substring(0, 8) + "; Path=/");
            }

            if (path.startsWith("/web/") || path.startsWith("/img/") || path.startsWith("/files/")) {
                Path file = site.resolve(path.substring(1)).normalize();
                if (!file.startsWith(site) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    String type = path.endsWith(".html") ? "text/html; charset=utf-8"
                            : path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    send(ex, 200, type, Files.readAllBytes(file));
                }
            } else if (path.equals("/redirect")) {
                ex.getResponseHeaders().add("Location", query.getOrDefault("url", "/"));
                send(ex, 302, "text/plain", "");
            } else if (path.equals("/fcm/register") && query.getOrDefault("cmt", "").isEmpty()) {
                sendBody(ex, "ok", quote("NO TOKEN"));
            } else if (path.equals("/fcm/register")) {
                registeredTokens.put(query.get("cmt"), query.getOrDefault("iit", ""));
                sendBody(ex, "ok", quote("REGISTERED"));
            } else if (path.equals("/error")) {
                sendBody(ex, "error", quote("Der Server meldet einen Fehler."));
            } else if ("POST".equals(ex.getRequestMethod())) {
                sendBody(ex, "ok", postAnswer(ex, path, session));
            } else {
                Path file = site.resolve("pages" + path + ".json").normalize();
                if (!file.startsWith(site.resolve("pages")) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found");
                    return;
                }
                String body = expand(read(file), ex, path, query, session);
                if (path.equals("/start")) {
                    body = addStartFields(body, ex, query);
                }
                sendBody(ex, "ok", body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Inlines the HTML files and fills in what depends on the request. */
    private String expand(String json, HttpExchange ex, String path, Map<String, String> query, String session)
            throws IOException {
        Matcher m = HTML_REF.matcher(json);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(quote(read(site.resolve("html").resolve(m.group(1))))));
        }
        m.appendTail(out);
        String s = out.toString()
                .replace("{base}", "http://" + ex.getRequestHeaders().getFirst("Host"))
                .replace("{path}", path)
                .replace("{session}", session == null ? "neu" : session);
        m = QUERY_REF.matcher(s);
        out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(escape(escapeHtml(query.getOrDefault(m.group(1), "")))));
        }
        m.appendTail(out);
        return napLinks(out.toString());
    }

    /** 'nap:[...]' (in JSON text, so its quotes are escaped) becomes 'nap://neg/BASE64'. */
    private static String napLinks(String json) {
        Matcher m = NAP_LINK.matcher(json);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String actions = m.group(1).replace("\\\"", "\"").replace("\\/", "/");
            m.appendReplacement(out, Matcher.quoteReplacement("'" + napLink(actions) + "'"));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String napLink(String actionsJson) {
        return "nap://neg/" + Base64.getEncoder().encodeToString(actionsJson.getBytes(StandardCharsets.UTF_8));
    }

    private String addStartFields(String body, HttpExchange ex, Map<String, String> query) throws IOException {
        List<String> fields = new ArrayList<>();
        String gonext = query.get("gonext");
        if (gonext != null && !gonext.isEmpty()) {
            String uri = gonext.startsWith("intent-view,") ? gonext.substring("intent-view,".length()) : gonext;
            // an opened link of this site goes to its path
            uri = uri.replaceFirst("^https?://[^/]+", "");
            fields.add("\"gonext\":" + quote(napLink("[{\"action\":\"go\",\"param\":{\"uri\":" + quote(uri)
                    + ",\"title\":\"\",\"controller\":\"content\",\"stack\":\"push\"}}]")));
        }
        Path update = site.resolve("update.json");
        if (Files.isRegularFile(update)) {
            String offer = expand(read(update), ex, "/start", query, null);
            Matcher version = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"").matcher(offer);
            if (version.find() && compareVersions(version.group(1), query.getOrDefault("appv", "0")) > 0) {
                fields.add("\"update\":" + offer.trim());
            }
        }
        if (fields.isEmpty()) return body;
        int end = body.lastIndexOf('}');
        return body.substring(0, end) + "," + String.join(",", fields) + body.substring(end);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** The answer page of a POST: each posted field with its value, each file with its size. */
    private String postAnswer(HttpExchange ex, String path, String session) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        StringBuilder html = new StringBuilder("<h1>Gesendet an " + escapeHtml(path) + "</h1><ul>");
        if (type != null && type.contains("boundary=")) {
            for (Map<String, Object> part : multipart(body, type.substring(type.indexOf("boundary=") + 9))) {
                html.append("<li class='part'>").append(escapeHtml((String) part.get("name"))).append(": ");
                byte[] data = (byte[]) part.get("data");
                if (part.containsKey("filename")) {
                    html.append("Datei ").append(escapeHtml((String) part.get("filename")))
                            .append(" (").append(data.length).append(" Bytes)");
                } else {
                    html.append(escapeHtml(new String(data, StandardCharsets.UTF_8)));
                }
                html.append("</li>");
            }
        }
        html.append("</ul><p>Sitzung: ").append(session == null ? "neu" : session).append("</p>");
        return "{\"content\":" + quote(html.toString()) + ",\"godone\":{\"right\":\"back\"}}";
    }

    private static List<Map<String, Object>> multipart(byte[] body, String boundary) {
        List<Map<String, Object>> parts = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String chunk : text.split(Pattern.quote(delimiter))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = chunk.substring(0, headerEnd);
            String data = chunk.substring(headerEnd + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Map<String, Object> part = new LinkedHashMap<>();
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            part.put("name", new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) part.put("filename", filename.group(1));
            part.put("data", data.getBytes(StandardCharsets.ISO_8859_1));
            parts.add(part);
        }
        return parts;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static void sendBody(HttpExchange ex, String status, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", "{\"head\":{\"status\":\"" + status + "\"},\"body\":" + body + "}");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + escape(s) + "\"";
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
