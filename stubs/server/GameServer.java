/*
 * Stand-in for the game's server, which can't be had here: a plain HTTP server on this machine that
 * answers what NetworkClient asks (paths userinfo, userchange, upload, download under /gameserver/,
 * parameters as hex UTF-8). Users and their best scores are kept in memory while it runs.
 *
 * Start: java stubs/server/GameServer.java [port]   (port 8680 by default, as the built JAD says)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final String LOGIN = "登录";
    static final String REGISTER = "注册";

    private static class User {
        String password;
        int score = -1;

        User(String password) {
            this.password = password;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8680;
        new GameServer().start(port);
        System.out.println("game server on http://127.0.0.1:" + port + "/gameserver/");
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/gameserver/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        synchronized (users) {
            if (path.endsWith("/userinfo")) {
                out.writeShort(userinfo(query.get("username"), query.get("password"), query.get("type")));
            } else if (path.endsWith("/userchange")) {
                out.writeShort(userchange(query.get("lastUserName"), query.get("userName"), query.get("password")));
            } else if (path.endsWith("/upload")) {
                out.writeShort(upload(query.get("username"), query.get("score")));
            } else if (path.endsWith("/download")) {
                List<String> list = ranking(query.get("username"));
                out.writeShort(list.size());
                for (String s : list) {
                    out.writeUTF(s);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] bytes = body.toByteArray();
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Login: 0 no such user, 1 wrong password, 2 in. Register: 0 the name is taken, 1 done. */
    private int userinfo(String name, String password, String type) {
        User user = users.get(name);
        if (REGISTER.equals(type)) {
            if (user != null) {
                return 0;
            }
            users.put(name, new User(password));
            return 1;
        }
        if (user == null) {
            return 0;
        }
        return user.password.equals(password) ? 2 : 1;
    }

    /** 0 when the new name belongs to someone else, 1 when the account now has the new name and password. */
    private int userchange(String lastName, String name, String password) {
        User user = users.get(lastName);
        if (user == null || (!name.equals(lastName) && users.containsKey(name))) {
            return 0;
        }
        users.remove(lastName);
        user.password = password;
        users.put(name, user);
        return 1;
    }

    /** 1 when the score is kept (the best one counts), 0 for an unknown user. */
    private int upload(String name, String score) {
        User user = users.get(name);
        if (user == null) {
            return 0;
        }
        user.score = Math.max(user.score, Integer.parseInt(score));
        return 1;
    }

    /** The asking user's score and rank ("0", "0" before any upload), then name and score of each ranked user, best first. */
    private List<String> ranking(String name) {
        List<Map.Entry<String, User>> ranked = new ArrayList<>();
        for (Map.Entry<String, User> e : users.entrySet()) {
            if (e.getValue().score >= 0) {
                ranked.add(e);
            }
        }
        ranked.sort((a, b) -> b.getValue().score - a.getValue().score);
        List<String> list = new ArrayList<>();
        list.add("0");
        list.add("0");
        for (int i = 0; i < ranked.size(); i++) {
            Map.Entry<String, User> e = ranked.get(i);
            if (e.getKey().equals(name)) {
                list.set(0, String.valueOf(e.getValue().score));
                list.set(1, String.valueOf(i + 1));
            }
            list.add(e.getKey());
            list.add(String.valueOf(e.getValue().score));
        }
        return list;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(key, key.equals("score") ? value : fromHex(value));
            }
        }
        return map;
    }

    private static String fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
