// Stand-in for the app's server: the chat API under constant.prefix on the JDK's HTTP server, users
// from users.csv, the rest in memory.
package chatserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

public class ChatServer {

    public record User(String session, boolean admin, String name, String mobile) {}

    public record Part(String fileName, String type, byte[] bytes) {}

    record Chat(String id, User user, List<String> messages, List<String> contents, Set<Boolean> unreadByAdmin) {}

    static class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Part> files = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private HttpServer http;

    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer();
        for (String line : Files.readAllLines(Path.of("stubs/server/chatserver/users.csv"))) {
            String[] f = line.split(",");
            server.users.put(f[0], new User(f[0], f[1].equals("1"), f[2], f[3]));
        }
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String handle(String endpoint, Map<String, String> params, Map<String, Part> parts) {
        User me = users.get(params.get("session"));
        if (me == null) throw new Refused(401);
        switch (endpoint) {
            case "chat_list": {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (User contact : users.values()) {
                    if (contact.admin() == me.admin()) continue;
                    Chat chat = chatOf(me.admin() ? contact : me);
                    List<String> contents = chat == null ? List.of() : chat.contents();
                    list.add(json("chat_id", chat == null ? "" : chat.id(), "name", contact.name(), "mobile", contact.mobile(),
                            "last_message", contents.isEmpty() ? "" : contents.get(contents.size() - 1),
                            "is_new_message", chat != null && chat.unreadByAdmin().contains(me.admin())));
                }
                return list.toString();
            }
            case "chat_start": {
                User contact = users.values().stream().filter(u -> u.admin() != me.admin() && u.mobile().equals(params.get("mobile")))
                        .findFirst().orElseThrow(() -> new Refused(404));
                User user = me.admin() ? contact : me;
                Chat chat = chatOf(user);
                if (chat == null) {
                    chat = new Chat(String.valueOf(chats.size() + 1), user, new ArrayList<>(), new ArrayList<>(), new HashSet<>());
                    chats.put(chat.id(), chat);
                }
                return json("chat_id", chat.id());
            }
            case "chat_messages": {
                Chat chat = chat(me, params);
                chat.unreadByAdmin().remove(me.admin());
                return "[" + String.join(",", chat.messages()) + "]";
            }
            case "send_message": {
                Chat chat = chat(me, params);
                String url = params.getOrDefault("attachment_url", "");
                String content = url.isEmpty() ? params.getOrDefault("message", "").trim() : "file";
                if (content.isEmpty()) throw new Refused(400);
                chat.contents().add(content);
                chat.messages().add(json("content", content, "attachment_type", url.isEmpty() ? "" : params.get("attachment_type"),
                        "attachment_url", url, "thumbnail", params.getOrDefault("thumbnail", ""), "duration", params.getOrDefault("duration", ""),
                        "formatted_time", LocalTime.now().format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)), "from_admin", me.admin()));
                chat.unreadByAdmin().add(!me.admin());
                return json("status", "sent");
            }
            case "chat_upload": {
                Part file = parts.get("file");
                if (file == null) throw new Refused(400);
                return json("attachment_url", store(file), "attachment_type", file.fileName().replaceAll("\\..*", ""),
                        "thumbnail", parts.containsKey("thumbnail") ? store(parts.get("thumbnail")) : "");
            }
            default:
                throw new Refused(404);
        }
    }

    private Chat chatOf(User user) {
        return chats.values().stream().filter(c -> c.user() == user).findFirst().orElse(null);
    }

    private Chat chat(User me, Map<String, String> params) {
        Chat chat = chats.get(params.get("chat_id"));
        if (chat == null || !me.admin() && chat.user() != me) throw new Refused(404);
        return chat;
    }

    private String store(Part part) {
        String path = "uploads/" + (files.size() + 1) + "/" + part.fileName();
        files.put(path, part);
        return path;
    }

    private synchronized void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1), type = "application/json";
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                Part file = files.get(path);
                if (file == null) throw new Refused(404);
                type = file.type();
                body = file.bytes();
            } else if (path.startsWith("api/")) {
                Map<String, String> params = new HashMap<>();
                Map<String, Part> parts = new HashMap<>();
                read(exchange.getRequestHeaders().getFirst("Content-Type"), body, params, parts);
                body = handle(path.substring(4), params, parts).getBytes(UTF_8);
            } else {
                throw new Refused(404);
            }
        } catch (Refused refused) {
            status = refused.status;
            body = refused.getMessage().getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void read(String contentType, byte[] body, Map<String, String> params, Map<String, Part> parts) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            for (String pair : new String(body, UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) params.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            return;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), name = header(head, "[; ]name=\"([^\"]*)\""), fileName = header(head, "filename=\"([^\"]*)\"");
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (fileName == null) params.put(name, new String(content, UTF_8));
            else parts.put(name, new Part(fileName, header(head, "Content-Type: (\\S+)"), content));
        }
    }

    private static String header(String head, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String json(Object... pairs) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add("\"" + pairs[i] + "\":" + (value instanceof Boolean ? value : "\"" + value.toString()
                    .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""));
        }
        return object.toString();
    }
}
