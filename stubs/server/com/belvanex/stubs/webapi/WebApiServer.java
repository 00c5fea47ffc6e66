/*
 * Stand-in for the maker's web API cloud, which can't be had here: a small HTTP server on loopback that
 * does the work of the endpoints the app calls, on in-memory data seeded from stubs/data/webapi.json.
 * The app's base URLs (values/api.xml) point at it: /api/... on the API host, /developer/api/... on the
 * developer (banner) host, /blob/... for thumbnails and model files, /pages/... for web pages.
 * Members, categories, models (with their files, tags, ratings), comments, collection folders, keyword
 * history, banners, printer serials and the uploaded logs live in memory and change as the app calls.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class WebApiServer {
    public static final int PORT = 18085;

    static final int OK = 0;
    static final int NO_MODELS = 20303001;
    static final int SERIAL_UNKNOWN = 30103001;
    static final int SERIAL_REGISTERED = 30103003;
    static final int ACCESS_DENIED = 30802003;
    static final int TOKEN_EXPIRED = 30802004;
    static final int MEMBER_NOT_FOUND = 30803001;
    static final int WRONG_PASSWORD = 30812002;
    static final int MAIL_NOT_ACTIVE = 30812004;
    static final int NOT_FOUND = 30901001;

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

        int intQuery(String name, int missing) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? missing : Integer.parseInt(value);
        }
    }

    static class Member {
        String memberId;
        String nickname;
        String email;
        String password;
        String profileImageURL;
        boolean active;
        List<Folder> folders = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
    }

    static class Folder {
        String collectionId;
        String name;
        List<String> modelIds = new ArrayList<>();
    }

    static class Group {
        String groupId;
        String sourceName;
    }

    static class Category {
        int id;
        String categoryName;
    }

    static class ModelFile {
        String type;          // stl, 3w, 3cp or zip
        String name;          // blob name
        String showName;
        String thumbnail;
        int readyDownload = 1;
        int purchased;
        int fullPackage;
        String fileHeader;
    }

    static class Model {
        String modelId;
        String memberId;
        String modelName;
        int categoryId;
        String createDate;    // yyyy-MM-dd HH:mm:ss, GMT
        String description;
        int viewedTimes;
        int downloadCount;
        float price;
        String height;
        String length;
        String width;
        int sourceType;
        List<String> tags = new ArrayList<>();
        List<Map<String, String>> configs = new ArrayList<>();
        List<String> thumbnails = new ArrayList<>();
        List<ModelFile> files = new ArrayList<>();
        Map<String, Integer> ratings = new LinkedHashMap<>();
    }

    /** Numbered copies of one model ("Calibration tile 1..count"), so that lists have pages to turn. */
    static class Series {
        String idPrefix;
        String namePrefix;
        int count;
        Model template;
    }

    static class Comment {
        String commentId;
        String modelId;
        String memberId;
        int parentId;
        String createTime;
        String message;
        int rating;
    }

    static class Banner {
        String imageFile;
        String imageLink;
        int imageGroup;
        int bannerOrder;
        String endDatetime;   // yyyy-MM-dd HH:mm:ss.S, GMT
        String subbanner;
        String targetpage;
        String bannerType;
    }

    static class Serial {
        String serialNumber;
        String registeredTo;  // member id, or null while unregistered
    }

    static class Place {
        String ipPrefix;
        String lat;
        String lng;
        String accuracy;
    }

    static class Data {
        List<Group> groups;
        List<String> builtInKeys = new ArrayList<>();
        List<Member> members;
        List<Category> categories = new ArrayList<>();
        List<Model> models = new ArrayList<>();
        List<Series> series = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        List<Serial> serials = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        Map<String, String> pages = new HashMap<>();
    }

    final Data data;
    final Path blobDir;
    final Map<String, Handler> routes = new LinkedHashMap<>();
    final Map<String, Boolean> appKeys = new ConcurrentHashMap<>();
    final Map<String, String> loginSalts = new ConcurrentHashMap<>();
    final Map<String, Member> tokens = new ConcurrentHashMap<>();
    /** Banner image groups in the order the app reported them shown / clicked. */
    public final List<Integer> bannersDisplayed = new CopyOnWriteArrayList<>();
    public final List<Integer> bannersClicked = new CopyOnWriteArrayList<>();
    /** Log bodies the app uploaded, by kind: machine, slice, location. */
    public final Map<String, List<JsonObject>> uploadedLogs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCommentId = 1;
    private String baseUrl;
    private HttpServer server;

    public WebApiServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        blobDir = dataFile.resolveSibling("blobs");
        for (String key : data.builtInKeys) {
            appKeys.put(key, true);
        }
        for (Series series : data.series) {
            expand(series);
        }
        for (Comment comment : data.comments) {
            nextCommentId = Math.max(nextCommentId, Integer.parseInt(comment.commentId) + 1);
        }
        routes.put("/developer/api/get_access_key", this::accessKey);
        routes.put("/developer/api/get_software_banner", this::softwareBanner);
        routes.put("/developer/api/get_view_software_banner", call -> bannerEvent(call, bannersClicked));
        routes.put("/developer/api/display_software_banner", call -> bannerEvent(call, bannersDisplayed));
        routes.put("/api/send_login_request", this::sendLoginRequest);
        routes.put("/api/login", this::login);
        routes.put("/api/forgot_password", this::forgotPassword);
        routes.put("/api/find_member_profile_by_token", this::profileByToken);
        routes.put("/api/change_password_by_token", this::changePassword);
        routes.put("/api/get_gallery_category", this::categories);
        routes.put("/api/get_gallery_home_v2", call -> modelPage(call, "category", null));
        routes.put("/api/gallery_search_model_by_tag", call -> modelPage(call, "categoryID", call.query.get("tagName")));
        routes.put("/api/get_gallery_Artist_v2", this::artistGallery);
        routes.put("/api/get_gallery_detail_v2", this::modelDetail);
        routes.put("/api/model_comment_v2", this::comments);
        routes.put("/api/rating_v2", this::rate);
        routes.put("/api/get_rating_v2", this::readRating);
        routes.put("/api/get_member_collection_folder", this::folders);
        routes.put("/api/add_model_collection", this::addToCollection);
        routes.put("/api/delete_model_collection", this::removeFromCollection);
        routes.put("/api/get_member_collection_list", this::collectionList);
        routes.put("/api/gallery_search_keyword", this::keywords);
        routes.put("/api/gallery_add_search_keyword", this::addKeyword);
        routes.put("/api/registration_check_serial_number", this::checkSerial);
        routes.put("/api/registration_redirect", this::registrationRedirect);
        routes.put("/pages/registration", this::registrationPage);
        routes.put("/api/get_3w_file_v2", this::printFile);
        routes.put("/api/upload_machine_log", call -> uploadLog(call, "machine"));
        routes.put("/api/upload_slice_log", call -> uploadLog(call, "slice"));
        routes.put("/api/upload_location_log", call -> uploadLog(call, "location"));
    }

    public static WebApiServer startDefault() throws IOException {
        WebApiServer server = new WebApiServer(Paths.get("stubs/data/webapi.json"));
        server.start(PORT);
        return server;
    }

    public void start(int port) throws IOException {
        baseUrl = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        // One thread per connection, so a stalled connection (a TLS hello on this plain port) holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Revokes an app key or a member token, as the cloud does when one runs out. */
    public void expire(String keyOrToken) {
        appKeys.remove(keyOrToken);
        tokens.remove(keyOrToken);
    }

    /** The models in the member's collection folders, folder by folder. */
    public synchronized List<String> collectedModels(String memberId) {
        List<String> ids = new ArrayList<>();
        for (Folder folder : memberById(memberId).folders) {
            ids.addAll(folder.modelIds);
        }
        return ids;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Handler handler = routes.get(path);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            if (path.startsWith("/blob/")) {
                out = blob(path.substring("/blob/".length()));
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else if (path.startsWith("/pages/") && handler == null) {
                out = page(path.substring("/pages/".length()));
                type = "text/html; charset=utf-8";
            } else if (handler == null) {
                out = null;
            } else {
                Object reply;
                synchronized (this) {
                    reply = handler.handle(new Call(exchange));
                }
                if (reply instanceof String) {
                    type = "text/html; charset=utf-8";
                    reply = ((String) reply).getBytes(StandardCharsets.UTF_8);
                }
                out = reply instanceof byte[] ? (byte[]) reply : new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
            if (out == null) {
                status = 404;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"retCode\":500,\"retMessage\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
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

    Member memberById(String id) {
        for (Member member : data.members) {
            if (member.memberId.equals(id)) {
                return member;
            }
        }
        return null;
    }

    Model model(String id) {
        for (Model model : data.models) {
            if (model.modelId.equals(id)) {
                return model;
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

    /** The member named by the memberID header or query. */
    Member caller(Call call) {
        String id = call.header("memberID");
        return memberById(id != null ? id : call.query.get("memberID"));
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
        // No mail is sent in this stub; it only returns the text saying one was, while the real
        // service sends the mail it reports.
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

    // ---- gallery ----

    private void expand(Series series) {
        Gson gson = new Gson();
        String json = gson.toJson(series.template);
        for (int i = 1; i <= series.count; i++) {
            Model model = gson.fromJson(json, Model.class);
            model.modelId = series.idPrefix + String.format("%03d", i);
            model.modelName = series.namePrefix + i;
            // One a day back from the template's date, with views and downloads spread out
            model.createDate = shiftDays(series.template.createDate, -i);
            model.viewedTimes = (i * 37) % 101;
            model.downloadCount = (i * 53) % 89;
            data.models.add(model);
        }
    }

    static String shiftDays(String date, int days) {
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return java.time.LocalDateTime.parse(date, format).plusDays(days).format(format);
    }

    static String partition(String id) {
        return id.length() > 3 ? id.substring(id.length() - 3) : id;
    }

    String thumbnailUrl(Model model, String file) {
        return baseUrl + "/blob/" + partition(model.memberId) + "thumbnail/" + file;
    }

    static float averageRate(Model model) {
        float sum = 0;
        for (int score : model.ratings.values()) {
            sum += score;
        }
        return model.ratings.isEmpty() ? 0 : sum / model.ratings.size();
    }

    int collectionCount(Model model) {
        int count = 0;
        for (Member member : data.members) {
            count += collected(member, model) ? 1 : 0;
        }
        return count;
    }

    static boolean collected(Member member, Model model) {
        if (member != null) {
            for (Folder folder : member.folders) {
                if (folder.modelIds.contains(model.modelId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A card of a gallery list, as the viewer sees it. */
    Map<String, Object> card(Model model, Member viewer) {
        Member author = memberById(model.memberId);
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("modelId", model.modelId);
        card.put("memberId", model.memberId);
        card.put("modelName", model.modelName);
        card.put("thumbnailFilename", model.thumbnails.isEmpty() ? null : model.thumbnails.get(0));
        card.put("authorName", author.nickname);
        card.put("averageRate", averageRate(model));
        card.put("viewedTimes", model.viewedTimes);
        card.put("collectionCount", collectionCount(model));
        card.put("collectionStatus", collected(viewer, model) ? 1 : 0);
        card.put("categoryId", model.categoryId);
        card.put("artistId", model.memberId);
        card.put("artistName", author.nickname);
        card.put("createDate", model.createDate);
        card.put("rating", Math.round(averageRate(model)));
        card.put("imageUrl", model.thumbnails.isEmpty() ? null : thumbnailUrl(model, model.thumbnails.get(0)));
        card.put("downloadCount", model.downloadCount);
        card.put("description", model.description);
        card.put("sourceType", model.sourceType);
        return card;
    }

    /** Whether the model has a file of one of the listed formats (stl,obj,dot3w,dot3cp; obj = colour zip). */
    static boolean hasFormat(Model model, String extensions) {
        for (String ext : extensions.split(",")) {
            String type = ext.equals("obj") ? "zip" : ext.replace("dot", "");
            for (ModelFile file : model.files) {
                if (file.type.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A tag equal to the search word, or a model name containing it; case does not matter. */
    static boolean matches(Model model, String word) {
        String lower = word.trim().toLowerCase(Locale.ROOT);
        for (String tag : model.tags) {
            if (tag.toLowerCase(Locale.ROOT).equals(lower)) {
                return true;
            }
        }
        return model.modelName.toLowerCase(Locale.ROOT).contains(lower);
    }

    Comparator<Model> order(int orderID) {
        switch (orderID) {
            case 2:
                return Comparator.comparingInt((Model m) -> m.viewedTimes).reversed();
            case 3:
                return Comparator.comparingInt((Model m) -> collectionCount(m)).reversed();
            case 4:
                return Comparator.comparingInt((Model m) -> m.downloadCount).reversed();
            case 5:
                return Comparator.comparingDouble((Model m) -> averageRate(m)).reversed();
            default:
                return Comparator.comparing((Model m) -> m.createDate).reversed();
        }
    }

    /** One page (1-based) of the list, with the total count; an empty page answers "no models". */
    static Map<String, Object> page(List<?> items, int currentPage, int pageItems, String listKey) {
        int from = Math.max(0, (currentPage - 1) * pageItems);
        if (from >= items.size() || pageItems <= 0) {
            return reply(NO_MODELS, "No models");
        }
        Map<String, Object> result = reply(OK, "");
        result.put(listKey, new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageItems))));
        result.put("totalCount", items.size());
        return result;
    }

    /** Gallery home and tag / keyword search: category, format filter, sort and paging. */
    private Object modelPage(Call call, String categoryParam, String word) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        int category = call.intQuery(categoryParam, 0);
        String extension = call.query.get("extension");
        List<Model> models = new ArrayList<>();
        for (Model model : data.models) {
            if ((category <= 0 || model.categoryId == category)
                    && (extension == null || extension.isEmpty() || hasFormat(model, extension))
                    && (word == null || matches(model, word))) {
                models.add(model);
            }
        }
        models.sort(order(call.intQuery("orderID", 1)));
        return modelPage(models, call);
    }

    /** The models as the caller's cards, one page of them. */
    private Object modelPage(List<Model> models, Call call) {
        Member viewer = caller(call);
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Model model : models) {
            cards.add(card(model, viewer));
        }
        return page(cards, call.intQuery("currentPage", 1), call.intQuery("pageItems", 20), "modelList");
    }

    private Object artistGallery(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        int category = call.intQuery("categoryID", 0);
        List<Model> models = new ArrayList<>();
        for (Model model : data.models) {
            if (model.memberId.equals(call.query.get("artistID")) && (category <= 0 || model.categoryId == category)) {
                models.add(model);
            }
        }
        Comparator<Model> newest = order(1);
        models.sort(call.intQuery("orderBy", 0) == 1 ? newest.reversed() : newest);
        return modelPage(models, call);
    }

    private Object categories(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Category category : data.categories) {
            list.add(category(category));
        }
        Map<String, Object> result = reply(OK, "");
        result.put("categoryList", list);
        return result;
    }

    Map<String, Object> category(Category category) {
        int count = 0;
        for (Model model : data.models) {
            count += model.categoryId == category.id ? 1 : 0;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", category.id);
        map.put("categoryName", category.categoryName);
        map.put("modelCount", count);
        return map;
    }

    private Object modelDetail(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Model model = model(call.query.get("modelID"));
        if (model == null) {
            return reply(NOT_FOUND, "No such model");
        }
        model.viewedTimes++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("modelId", model.modelId);
        m.put("modelName", model.modelName);
        m.put("authorName", memberById(model.memberId).nickname);
        m.put("averageScore", averageRate(model));
        m.put("createTime", new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US).format(
                java.sql.Timestamp.valueOf(model.createDate)));
        m.put("description", model.description);
        m.put("viewedTimes", model.viewedTimes);
        m.put("collectionCount", collectionCount(model));
        m.put("collectionstatus", collected(caller(call), model) ? 1 : 0);
        m.put("memberId", model.memberId);
        m.put("modelHeight", model.height);
        m.put("modelLength", model.length);
        m.put("modelWidth", model.width);
        m.put("price", model.price);
        List<Object> stls = new ArrayList<>(), dot3ws = new ArrayList<>(), dot3cps = new ArrayList<>(), zips = new ArrayList<>();
        for (ModelFile file : model.files) {
            Map<String, Object> f = new LinkedHashMap<>();
            // In MB, as the app shows it and compares it with a downloaded copy: three decimals of MiB
            String size = String.format(Locale.US, "%.3f", blobSize(file.name) / 1048576.0);
            switch (file.type) {
                case "stl":
                    f.put("stlFilename", file.name);
                    f.put("fileSize", size);
                    f.put("thumbnailFilename", file.thumbnail);
                    f.put("stlShowName", file.showName);
                    stls.add(f);
                    break;
                case "3w":
                    f.put("dot3wFilename", file.name);
                    f.put("dot3wShowname", file.showName);
                    f.put("fileSize", size);
                    f.put("thumbnailFilename", file.thumbnail);
                    f.put("isReadyDownload", file.readyDownload);
                    f.put("isPurchased", file.purchased);
                    f.put("isFullPackage", file.fullPackage);
                    f.put("fileHeader", file.fileHeader);
                    dot3ws.add(f);
                    break;
                case "3cp":
                    f.put("dot3cpFilename", file.name);
                    f.put("dot3cpShowName", file.showName);
                    f.put("fileSize", size);
                    f.put("thumbnailFilename", file.thumbnail);
                    dot3cps.add(f);
                    break;
                default:
                    f.put("filename", file.name);
                    f.put("showName", file.showName);
                    f.put("fileSize", size);
                    f.put("objUrl", baseUrl + "/blob/" + partition(model.memberId) + "zip/" + file.name);
                    zips.add(f);
            }
        }
        m.put("stls", stls);
        m.put("dot3ws", dot3ws);
        m.put("colourModel", zips);
        m.put("dot3cps", dot3cps);
        List<Object> thumbnails = new ArrayList<>();
        for (String name : model.thumbnails) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("thumbnailFilename", name);
            t.put("thumbnailFilenameSs", name);
            thumbnails.add(t);
        }
        m.put("thumbnails", thumbnails);
        for (Category category : data.categories) {
            if (category.id == model.categoryId) {
                m.put("xyzcategory", category(category));
            }
        }
        m.put("xyzmodelConfigs", model.configs);
        List<Object> tags = new ArrayList<>();
        for (String tag : model.tags) {
            tags.add(Collections.singletonMap("tagName", tag));
        }
        m.put("xyzmodelTags", tags);
        Map<String, Object> result = reply(OK, "");
        result.put("model", m);
        return result;
    }

    // ---- comments and ratings ----

    Map<String, Object> comment(Comment comment, boolean withParent) {
        Member author = memberById(comment.memberId);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("commentId", comment.commentId);
        map.put("modelId", comment.modelId);
        map.put("memberId", comment.memberId);
        map.put("nickname", author.nickname);
        if (withParent) {
            map.put("parentId", comment.parentId);
        }
        map.put("photoUrl", author.profileImageURL);
        map.put("createTime", comment.createTime);
        map.put("message", comment.message);
        map.put("rating", comment.rating);
        return map;
    }

    private synchronized Object comments(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        if (call.method.equals("POST")) {
            JsonObject body = call.json();
            Comment comment = new Comment();
            comment.modelId = body.get("modelId").getAsString();
            comment.memberId = body.get("memberId").getAsString();
            comment.parentId = body.has("parentId") ? body.get("parentId").getAsInt() : 0;
            comment.createTime = body.get("createTime").getAsString();
            comment.message = body.get("message").getAsString();
            comment.rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
            Model model = model(comment.modelId);
            if (model == null || memberById(comment.memberId) == null) {
                return reply(NOT_FOUND, "No such model or member");
            }
            comment.commentId = String.valueOf(nextCommentId++);
            data.comments.add(comment);
            if (comment.rating > 0) {
                model.ratings.put(comment.memberId, comment.rating);
            }
            return reply(OK, comment.commentId);
        }
        String modelId = call.query.get("modelID");
        if (call.method.equals("DELETE")) {
            Member member = caller(call);
            for (Comment comment : data.comments) {
                if (comment.commentId.equals(call.query.get("commentID")) && comment.modelId.equals(modelId)) {
                    if (member == null || !comment.memberId.equals(member.memberId)) {
                        return reply(ACCESS_DENIED, "Not your comment");
                    }
                    int id = Integer.parseInt(comment.commentId);
                    data.comments.removeIf(c -> c == comment || c.parentId == id);
                    return reply(OK, "");
                }
            }
            return reply(NOT_FOUND, "No such comment");
        }
        List<Object> list = new ArrayList<>();
        for (Comment comment : data.comments) {
            if (comment.modelId.equals(modelId) && comment.parentId == 0) {
                Map<String, Object> map = comment(comment, true);
                List<Object> replies = new ArrayList<>();
                for (Comment reply : data.comments) {
                    if (reply.parentId == Integer.parseInt(comment.commentId)) {
                        replies.add(comment(reply, false));
                    }
                }
                map.put("reply", replies);
                list.add(map);
            }
        }
        Collections.reverse(list);
        Map<String, Object> result = reply(OK, "");
        result.put("modelCommentList", list);
        return result;
    }

    private Object rate(Call call) {
        Member member = caller(call);
        Model model = model(call.query.get("modelID"));
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        int score = call.intQuery("score", 0);
        if (model == null || score < 1 || score > 5) {
            return reply(NOT_FOUND, "No such model or score");
        }
        model.ratings.put(member.memberId, score);
        return reply(OK, "");
    }

    private Object readRating(Call call) {
        Member member = caller(call);
        Model model = model(call.query.get("modelID"));
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        if (model == null) {
            return reply(NOT_FOUND, "No such model");
        }
        Map<String, Object> result = reply(OK, "");
        result.put("rating", model.ratings.getOrDefault(member.memberId, 0).floatValue());
        return result;
    }

    // ---- collections ----

    private Object folders(Call call) {
        Member member = memberById(call.query.get("memberID"));
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        List<Object> list = new ArrayList<>();
        for (Folder folder : member.folders) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("collectionId", folder.collectionId);
            map.put("memberId", member.memberId);
            list.add(map);
        }
        Map<String, Object> result = reply(OK, "");
        result.put("collectionList", list);
        return result;
    }

    Folder folder(Member member, String collectionId) {
        for (Folder folder : member.folders) {
            if (folder.collectionId.equals(collectionId)) {
                return folder;
            }
        }
        return null;
    }

    private synchronized Object addToCollection(Call call) {
        JsonObject body = call.json();
        Member member = memberById(body.get("memberId").getAsString());
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Folder folder = folder(member, body.get("collectionId").getAsString());
        Model model = model(body.get("modelId").getAsString());
        if (folder == null || model == null) {
            return reply(NOT_FOUND, "No such folder or model");
        }
        if (!folder.modelIds.contains(model.modelId)) {
            folder.modelIds.add(model.modelId);
        }
        return reply(OK, "");
    }

    private synchronized Object removeFromCollection(Call call) {
        Member member = memberById(call.query.get("memberID"));
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        for (Folder folder : member.folders) {
            folder.modelIds.remove(call.query.get("modelID"));
        }
        return reply(OK, "");
    }

    private Object collectionList(Call call) {
        Member member = memberById(call.query.get("memberID"));
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Folder folder = folder(member, call.query.get("collectionID"));
        if (folder == null) {
            return reply(NOT_FOUND, "No such folder");
        }
        int category = call.intQuery("categoryID", 0);
        List<Object> list = new ArrayList<>();
        for (String id : folder.modelIds) {
            Model model = model(id);
            if (model != null && (category <= 0 || model.categoryId == category)) {
                Map<String, Object> card = card(model, member);
                card.keySet().retainAll(java.util.Arrays.asList("artistId", "modelId", "artistName", "modelName",
                        "createDate", "rating", "imageUrl", "downloadCount", "description"));
                list.add(card);
            }
        }
        // Newest addition first, unless orderBy asks for the oldest
        if (call.intQuery("orderBy", 0) == 0) {
            Collections.reverse(list);
        }
        return page(list, call.intQuery("currentPage", 1), call.intQuery("pageItems", 20), "modelCollectionList");
    }

    // ---- keywords ----

    private Object keywords(Call call) {
        Member member = caller(call);
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        String word = call.query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<String> titles = new ArrayList<>();
        for (String keyword : member.keywords) {
            if (keyword.toLowerCase(Locale.ROOT).contains(word)) {
                titles.add(keyword);
            }
        }
        // Beyond the history, a typed word is completed from the tags of the models
        for (Model model : word.isEmpty() ? Collections.<Model>emptyList() : data.models) {
            for (String tag : model.tags) {
                if (tag.toLowerCase(Locale.ROOT).contains(word) && !titles.contains(tag)) {
                    titles.add(tag);
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (String title : titles) {
            list.add(Collections.singletonMap("title", title));
        }
        Map<String, Object> result = reply(OK, "");
        result.put("titles", list);
        return result;
    }

    private synchronized Object addKeyword(Call call) {
        Member member = caller(call);
        String keyword = call.query.getOrDefault("keyword", "").trim();
        if (!keyValid(call) || member == null) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        if (keyword.isEmpty()) {
            return reply(NOT_FOUND, "Empty keyword");
        }
        member.keywords.remove(keyword);
        member.keywords.add(0, keyword);
        return reply(OK, "");
    }

    // ---- banners ----

    private Object softwareBanner(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        // Each image group is one inner list; the server keeps its own order, not bannerOrder
        Map<Integer, List<Banner>> groups = new LinkedHashMap<>();
        for (Banner banner : data.banners) {
            if (banner.targetpage.equals(call.query.get("targetpage")) && banner.bannerType.equals(call.query.get("bannerType"))) {
                groups.computeIfAbsent(banner.imageGroup, g -> new ArrayList<>()).add(banner);
            }
        }
        List<Object> list = new ArrayList<>();
        for (List<Banner> group : groups.values()) {
            List<Object> images = new ArrayList<>();
            for (Banner banner : group) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("imageFile", baseUrl + "/blob/banner/" + banner.imageFile);
                map.put("imageLink", banner.imageLink);
                map.put("imageGroup", banner.imageGroup);
                map.put("bannerOrder", banner.bannerOrder);
                map.put("endDatetime", banner.endDatetime);
                map.put("subbanner", banner.subbanner);
                images.add(map);
            }
            list.add(images);
        }
        Map<String, Object> result = reply(OK, "");
        result.put("bannerImageList", list);
        return result;
    }

    private Object bannerEvent(Call call, List<Integer> events) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        int group = call.intQuery("imageGroup", -1);
        for (Banner banner : data.banners) {
            if (banner.imageGroup == group) {
                events.add(group);
                return reply(OK, "");
            }
        }
        return reply(NOT_FOUND, "No such banner");
    }

    // ---- registration ----

    Serial serial(String number) {
        for (Serial serial : data.serials) {
            if (serial.serialNumber.equalsIgnoreCase(number == null ? "" : number)) {
                return serial;
            }
        }
        return null;
    }

    private Object checkSerial(Call call) {
        if (!keyValid(call)) {
            return reply(ACCESS_DENIED, "Access denied");
        }
        Serial serial = serial(call.header("serial_number"));
        if (serial == null) {
            return reply(SERIAL_UNKNOWN, "Unknown serial number");
        }
        if (serial.registeredTo != null) {
            return reply(SERIAL_REGISTERED, "Printer already registered");
        }
        return reply(OK, "");
    }

    private Object registrationRedirect(Call call) throws Exception {
        Object check = checkSerial(call);
        if ((Integer) ((Map<?, ?>) check).get("retCode") != OK) {
            return check;
        }
        if (member(call) == null) {
            return reply(TOKEN_EXPIRED, "Token expired");
        }
        Map<String, Object> result = reply(OK, "");
        result.put("returnURL", baseUrl + "/pages/registration?serial=" + URLEncoder.encode(call.header("serial_number"), "UTF-8")
                + "&token=" + call.header("member_token"));
        return result;
    }

    /** The registration page: GET shows the form, POST (or GET with confirm=1) registers the printer. */
    private synchronized Object registrationPage(Call call) {
        Map<String, String> form = new HashMap<>(call.query);
        for (String pair : call.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Serial serial = serial(form.get("serial"));
        Member member = form.get("token") == null ? null : tokens.get(form.get("token"));
        if (serial == null || member == null) {
            return "<html><body><h1>Registration link not valid</h1></body></html>";
        }
        if (serial.registeredTo == null && (call.method.equals("POST") || "1".equals(form.get("confirm")))) {
            serial.registeredTo = member.memberId;
        }
        if (member.memberId.equals(serial.registeredTo)) {
            return "<html><body><h1>Printer " + serial.serialNumber + " is registered to " + member.nickname + "</h1></body></html>";
        }
        return "<html><body><h1>Register printer " + serial.serialNumber + "</h1><form method=\"post\">"
                + "<input type=\"hidden\" name=\"serial\" value=\"" + serial.serialNumber + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + form.get("token") + "\">"
                + "<p>Owner: " + member.nickname + "</p><button type=\"submit\">Register</button></form></body></html>";
    }

    byte[] page(String name) {
        String html = data.pages.get(name);
        return html == null ? null : html.getBytes(StandardCharsets.UTF_8);
    }

    // ---- files ----

    long blobSize(String name) {
        try {
            return Files.size(blobDir.resolve(name));
        } catch (IOException e) {
            return 0;
        }
    }

    /** A blob the data refers to: <partition>thumbnail|stl|zip/<name> of a model, avatar/ or banner/. */
    byte[] blob(String path) throws IOException {
        int slash = path.indexOf('/');
        String dir = path.substring(0, Math.max(0, slash));
        String name = path.substring(slash + 1);
        boolean known = false;
        for (Model model : data.models) {
            String part = partition(model.memberId);
            known |= dir.equals(part + "thumbnail") && model.thumbnails.contains(name);
            for (ModelFile file : model.files) {
                known |= file.name.equals(name) && dir.equals(part + (file.type.equals("zip") ? "zip" : "stl"));
                known |= name.equals(file.thumbnail) && dir.equals(part + "thumbnail");
            }
        }
        for (Member member : data.members) {
            known |= dir.equals("avatar") && member.profileImageURL.endsWith("/avatar/" + name);
        }
        for (Banner banner : data.banners) {
            known |= dir.equals("banner") && banner.imageFile.equals(name);
        }
        Path file = blobDir.resolve(name).normalize();
        return known && file.startsWith(blobDir) && Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** A .3w print file by its blob name, for any holder of an app key. */
    private Object printFile(Call call) throws IOException {
        if (!keyValid(call)) {
            return null;
        }
        for (Model model : data.models) {
            for (ModelFile file : model.files) {
                if (file.type.equals("3w") && file.name.equals(call.query.get("fileName"))) {
                    model.downloadCount++;
                    return Files.readAllBytes(blobDir.resolve(file.name));
                }
            }
        }
        return null;
    }

    // ---- logs ----

    /** Keeps the posted log; a location log is answered with the place of the caller's address. */
    private Object uploadLog(Call call, String kind) {
        JsonObject body = call.json();
        uploadedLogs.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(body);
        Map<String, Object> result = reply(OK, "");
        if (kind.equals("location")) {
            String address = call.exchange.getRemoteAddress().getAddress().getHostAddress();
            for (Place place : data.places) {
                if (address.startsWith(place.ipPrefix)) {
                    Map<String, Object> location = new LinkedHashMap<>();
                    location.put("lat", place.lat);
                    location.put("lng", place.lng);
                    result.put("location", location);
                    result.put("accuracy", place.accuracy);
                    return result;
                }
            }
            return reply(NOT_FOUND, "Address not placed");
        }
        return result;
    }
}
