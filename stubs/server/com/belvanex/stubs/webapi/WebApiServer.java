/*
 * Stand-in for the maker's web API cloud, which can't be had here: a small HTTP server on loopback that
 * does the work of the endpoints the app calls, on in-memory data seeded from stubs/data/webapi.json.
 * The app's base URLs (values/api.xml) point at it.
 */
package com.belvanex.stubs.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebApiServer {
    public static final int PORT = 18085;

    static final int OK = 0;
    static final int ACCESS_DENIED = 30802003;
    static final int TOKEN_EXPIRED = 30802004;
    static final int MEMBER_NOT_FOUND = 30803001;
    static final int WRONG_PASSWORD = 30812002;
    static final int MAIL_NOT_ACTIVE = 30812004;

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request: its method, query, headers and body. */
    static class Call {
        final String method;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange exchange;
        final String body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            body = new String(readAll(exchange), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    static class Member {
        String memberId;
        String nickname;
        String email;
        String password;
        String profileImageURL;
        boolean active;
    }

    static class Group {
        String groupId;
        String sourceName;
    }

    static class Data {
        List<Group> groups;
        List<Member> members;
    }

    final Data data;
    final Map<String, Handler> routes = new LinkedHashMap<>();
    final Map<String, Boolean> appKeys = new ConcurrentHashMap<>();
    final Map<String, String> loginSalts = new ConcurrentHashMap<>();
    final Map<String, Member> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public WebApiServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        routes.put("/developer/api/get_access_key", this::accessKey);
        routes.put("/api/send_login_request", this::sendLoginRequest);
        routes.put("/api/login", this::login);
        routes.put("/api/forgot_password", this::forgotPassword);
        routes.put("/api/find_member_profile_by_token", this::profileByToken);
        routes.put("/api/change_password_by_token", this::changePassword);
    }

    public static WebApiServer startDefault() throws IOException {
        WebApiServer server = new WebApiServer(Paths.get("stubs/data/webapi.json"));
        server.start(PORT);
        return server;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Handler handler = routes.get(exchange.getRequestURI().getPath());
        int status = 200;
        byte[] out;
        try {
            if (handler == null) {
                status = 404;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                Object reply = handler.handle(new Call(exchange));
                out = reply instanceof byte[] ? (byte[]) reply : new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"retCode\":500,\"retMessage\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    static Map<String, Object> reply(int code, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("retCode", code);
        map.put("retMessage", message);
        return map;
    }

    String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    Member memberByEmail(String email) {
        for (Member member : data.members) {
            if (member.email.equalsIgnoreCase(email == null ? "" : email)) {
                return member;
            }
        }
        return null;
    }

    /** The key every other call sends in its "key" (or "access_key") header. */
    boolean keyValid(Call call) {
        String key = call.header("key");
        if (key == null) {
            key = call.header("access_key");
        }
        return key != null && appKeys.containsKey(key);
    }

    /** The member of the "token" (or "member_token") header, or null. */
    Member member(Call call) {
        String token = call.header("token");
        if (token == null) {
            token = call.header("member_token");
        }
        return token == null ? null : tokens.get(token);
    }

    private Object accessKey(Call call) {
        for (Group group : data.groups) {
            if (group.groupId.equals(call.header("groupid")) && group.sourceName.equals(call.header("sourcename"))) {
                String key = newSecret();
                appKeys.put(key, true);
                return reply(OK, key);
            }
        }
        return reply(ACCESS_DENIED, "Unknown group");
    }

    private Object sendLoginRequest(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Member member = memberByEmail(call.header("EMAIL"));
        if (member == null) {
            return reply(MEMBER_NOT_FOUND, "Member not found");
        }
        String salt = newSecret();
        loginSalts.put(member.email, salt);
        return reply(OK, salt);
    }

    private Object login(Call call) throws Exception {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Member member = memberByEmail(call.header("EMAIL"));
        if (member == null) {
            return reply(MEMBER_NOT_FOUND, "Member not found");
        }
        String salt = loginSalts.remove(member.email);
        if (salt == null || !sha1Hex(member.password + salt).equals(call.header("PASS"))) {
            return reply(WRONG_PASSWORD, "Incorrect e-mail or password");
        }
        String token = newSecret();
        tokens.put(token, member);
        return reply(OK, token);
    }

    private Object forgotPassword(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Member member = memberByEmail(call.query.get("EMAIL"));
        if (member == null) {
            return reply(MEMBER_NOT_FOUND, "Member not found");
        }
        if (!member.active) {
            return reply(MAIL_NOT_ACTIVE, "Account not active");
        }
        return reply(OK, "A mail to reset the password was sent to " + member.email);
    }

    private Object profileByToken(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Member member = member(call);
        if (member == null) {
            return reply(TOKEN_EXPIRED, "Token expired");
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("memberId", member.memberId);
        profile.put("nickname", member.nickname);
        profile.put("email", member.email);
        profile.put("profileImageURL", member.profileImageURL);
        Map<String, Object> result = reply(OK, "");
        result.put("memberList", java.util.Collections.singletonList(profile));
        return result;
    }

    private Object changePassword(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Member member = member(call);
        if (member == null) {
            return reply(TOKEN_EXPIRED, "Token expired");
        }
        member.password = call.json().get("password").getAsString();
        return reply(OK, "");
    }
}
