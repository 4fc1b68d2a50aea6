/*
 * Stand-in for the forum's server, which can't be had here: a small HTTP server on loopback that
 * answers the app's forum client from a plain data file (forum-data.txt beside this file) and the
 * sessions it has opened. Requests are form posts, replies are JSON with "success" and, on a
 * refusal, "message". Run alone: java stubs/forum/forumserver/ForumServer.java PORT DATA
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ForumServer {
    /** The data file's records by kind ("setting", "member", ...), each a line's fields after the kind. */
    private final Map<String, List<String[]>> data = new HashMap<>();
    /** Open sessions by cookie value: the token, then the member's record or null for a guest. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final HttpServer server;

    public ForumServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|");
                records(fields[0]).add(Arrays.copyOfRange(fields, 1, fields.length));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ForumServer forum = new ForumServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Forum stand-in listening on http://127.0.0.1:" + forum.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> records(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** A setting's value; where the data names it twice, the later line counts, as in the config reply. */
    private String setting(String name) {
        String value = "0";
        for (String[] setting : records("setting")) {
            value = setting[0].equals(name) ? setting[1] : value;
        }
        return value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sessionId = cookie == null ? null : cookie.replaceFirst("^sid=", "");
        Object[] session = sessions.get(sessionId);
        if (session != null && !session[0].equals(exchange.getRequestHeaders().getFirst("X-Session-Token"))) {
            session = null;
        }
        String[] member = session == null ? null : (String[]) session[1];
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        switch (exchange.getRequestURI().getPath()) {
            case "/config":
                for (String[] setting : records("setting")) {
                    reply.put(setting[0], setting[1]);
                }
                break;
            case "/login": {
                String[] found = null;
                for (String[] record : records("member")) {
                    if (record[1].equals(params.get("userName")) && record[2].equals(params.get("password"))) {
                        found = record;
                    }
                }
                if (params.containsKey("userName") && found == null) {
                    reply = refusal("Wrong user name or password");
                    break;
                }
                String id = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                sessions.put(id, new Object[] {token, found});
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + id + "; Path=/");
                exchange.getResponseHeaders().add("X-Session-Token", token);
                break;
            }
            case "/register": {
                String userName = params.getOrDefault("userName", "");
                boolean taken = false;
                for (String[] record : records("member")) {
                    taken |= record[1].equalsIgnoreCase(userName);
                }
                if (!setting("signUpEnabled").equals("1")) {
                    reply = refusal("Sign-up is closed");
                } else if (userName.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                    reply = refusal("User name and password are required");
                } else if (taken) {
                    reply = refusal("That user name is taken");
                } else {
                    records("member").add(new String[] {String.valueOf(records("member").size() + 1), userName, params.get("password")});
                }
                break;
            }
            case "/user":
                if (member == null) {
                    reply = refusal("Not signed in");
                    break;
                }
                reply.put("userId", member[0]);
                reply.put("userName", member[1]);
                break;
            case "/logout":
                if (session == null) {
                    reply = refusal("No session");
                    break;
                }
                sessions.remove(sessionId);
                break;
            case "/statistics": {
                if (session == null) {
                    reply = refusal("No session");
                    break;
                }
                Set<String> posters = new HashSet<>();
                for (String[] post : records("post")) {
                    posters.add(post[1]);
                }
                int guests = 0;
                for (Object[] open : sessions.values()) {
                    guests += open[1] == null ? 1 : 0;
                }
                reply.put("totalThreads", records("thread").size());
                reply.put("totalPosts", records("post").size());
                reply.put("totalMembers", records("member").size());
                reply.put("activeMembers", posters.size());
                reply.put("totalOnline", sessions.size());
                reply.put("guestOnline", guests);
                break;
            }
            case "/members": {
                if (setting("memberListDisabled").equals("1")) {
                    reply = refusal("The member list is disabled");
                    break;
                }
                if (member == null && !setting("guestMemberList").equals("1")) {
                    reply = refusal("Sign in to see the members");
                    break;
                }
                List<String> names = new ArrayList<>();
                for (String[] record : records("member")) {
                    names.add(record[1]);
                }
                reply.put("items", names);
                break;
            }
            case "/search": {
                if (member == null && !setting("guestSearch").equals("1")) {
                    reply = refusal("Sign in to search");
                    break;
                }
                String query = params.getOrDefault("query", "").toLowerCase();
                Set<String> found = new HashSet<>();
                for (String[] post : records("post")) {
                    if (post[2].toLowerCase().contains(query)) {
                        found.add(post[0]);
                    }
                }
                List<String> titles = new ArrayList<>();
                for (String[] thread : records("thread")) {
                    if (thread[1].toLowerCase().contains(query) || found.contains(thread[0])) {
                        titles.add(thread[1]);
                    }
                }
                reply.put("items", titles);
                break;
            }
            case "/messages":
            case "/conversations": {
                String kind = exchange.getRequestURI().getPath().equals("/messages") ? "message" : "conversation";
                if (member == null) {
                    reply = refusal("Sign in to see your " + kind + "s");
                    break;
                }
                if (!setting(kind.equals("message") ? "privateMessage" : "conversation").equals("1")) {
                    reply = refusal("This forum has no " + kind + "s");
                    break;
                }
                List<String> lines = new ArrayList<>();
                for (String[] record : records(kind)) {
                    if (record[0].equals(member[1])) {
                        lines.add(String.join(": ", Arrays.copyOfRange(record, 1, record.length)));
                    }
                }
                reply.put("items", lines);
                break;
            }
            case "/profile": {
                String[] found = null;
                for (String[] record : records("member")) {
                    if (record[0].equals(params.get("userId"))) {
                        found = record;
                    }
                }
                if (found == null) {
                    reply = refusal("No such member");
                    break;
                }
                int posts = 0;
                int started = 0;
                Set<String> threads = new HashSet<>();
                for (String[] post : records("post")) {
                    posts += post[1].equals(found[1]) ? 1 : 0;
                    started += threads.add(post[0]) && post[1].equals(found[1]) ? 1 : 0;
                }
                reply.put("items", Arrays.asList(found[1], "Posts: " + posts, "Threads started: " + started));
                break;
            }
            default:
                reply = refusal("Unknown request");
        }
        send(exchange, reply);
    }

    private static Map<String, Object> refusal(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", false);
        reply.put("message", message);
        return reply;
    }

    private static void send(HttpExchange exchange, Map<String, Object> reply) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : reply.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':');
            json.append(json(entry.getValue()));
        }
        byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String json(Object value) {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(json(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        return value instanceof String ? quote((String) value) : String.valueOf(value);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
