// Stand-in for the app's backend API, written for tests and the start; not the real service.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One in-memory backend: POST /api.htm (form params, "method" selects the call), the version-log,
 * agreement and banner pages under /html/, and the update APK under /app/. Data comes from one seed
 * file (system property "stub.seed", default "stubs/server/seed.json") and writes change it.
 */
public class ApiServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject db;
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private int apkSize = 4096;
    private long counter = 1000;

    private ApiServer(int port, JSONObject seed) throws IOException {
        db = seed;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/api.htm", this::handleApi);
        http.createContext("/", this::handleFile);
    }

    public static ApiServer start(int port) throws IOException {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        ApiServer server;
        try {
            server = new ApiServer(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad seed " + path + ": " + e.getMessage(), e);
        }
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String apiUrl() {
        return baseUrl() + "/api.htm";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code sent to that phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The live array of one table: users, categories, articles, comments, favorites, boards, topics,
     *  replies, likes, institutionTypes, institutions, cities, types, keywords, projects, banners,
     *  messages, feedback. */
    public synchronized JSONArray table(String name) {
        JSONArray array = db.optJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            put(db, name, array);
        }
        return array;
    }

    /** The stored user (with password and tokens) whose mobile is given, or null. */
    public synchronized JSONObject user(String mobile) {
        return find("users", "mobile", mobile);
    }

    public synchronized void setVersion(int versionnum, String versionname) {
        JSONObject version = new JSONObject();
        put(version, "versionnum", versionnum);
        put(version, "versionname", versionname);
        put(db, "version", version);
    }

    public synchronized void setApkSize(int bytes) {
        apkSize = bytes;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server listening at " + server.apiUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        JSONObject reply;
        synchronized (this) {
            try {
                reply = call(params.getOrDefault("method", ""), params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = codeReply(500, "服务器错误");
            }
        }
        send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/tech2real.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk());
        } else if (path.equals("/html/version/versionLog.html")) {
            send(exchange, 200, "text/html;charset=UTF-8", versionLogPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/html/treaty/treaty.html")) {
            send(exchange, 200, "text/html;charset=UTF-8", treatyPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/html/banner/")) {
            String title = "活动";
            synchronized (this) {
                for (JSONObject banner : rows("banners")) {
                    if (banner.optString("url").equals(path)) {
                        title = banner.optString("title");
                    }
                }
            }
            send(exchange, 200, "text/html;charset=UTF-8", html(title, "<p>" + title + "</p>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized byte[] apk() {
        byte[] bytes = new byte[Math.max(apkSize, 0)];
        byte[] head = {'P', 'K', 3, 4};
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = i < head.length ? head[i] : (byte) (i * 31 + 7);
        }
        return bytes;
    }

    private synchronized String versionLogPage() {
        StringBuilder body = new StringBuilder("<h3>硬见 版本记录</h3>");
        for (JSONObject entry : rows("versionLog")) {
            body.append("<h4>").append(entry.optString("versionname")).append("（")
                    .append(entry.optString("date")).append("）</h4><ul>");
            JSONArray notes = entry.optJSONArray("notes");
            for (int i = 0; notes != null && i < notes.length(); i++) {
                body.append("<li>").append(notes.optString(i)).append("</li>");
            }
            body.append("</ul>");
        }
        return html("版本记录", body.toString());
    }

    private static String treatyPage() {
        return html("用户协议", "<h3>硬见用户协议</h3>"
                + "<p>欢迎使用硬见。注册或登录即表示你已阅读并同意本协议。</p>"
                + "<p>你应妥善保管自己的账号和密码，通过该账号进行的操作由你本人负责。</p>"
                + "<p>你发布的话题、回复和评论应当真实、合法，不得侵犯他人权益；违规内容可能被删除。</p>"
                + "<p>我们仅为提供服务而使用你的手机号等信息，不会出售给第三方。</p>"
                + "<p>本协议可能更新，更新后继续使用即视为接受新的条款。</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>";
    }

    // ------------------------------------------------------------------ dispatch

    private JSONObject call(String method, Map<String, String> p) {
        switch (method) {
            // account calls: {"results":{"success","message","user"}}
            case "loginByPhone": return loginByPhone(p);
            case "registerByPhone": return registerByPhone(p);
            case "sendLoginAuthCode": return sendLoginAuthCode(p);
            case "sendMobileAuthCode": return sendMobileAuthCode(p);
            case "getPrivilegedByAuthCode": return getPrivilegedByAuthCode(p);
            case "resetUserPassWord": return resetUserPassWord(p);
            case "getUserInfoByGuid": return getUserInfoByGuid(p);
            case "setUserInfoByGuid": return setUserInfoByGuid(p);
            case "setUserEmail": return setUserEmail(p);
            case "getPrivileged": return getPrivileged(p);
            case "setUserPhoneNum": return setUserPhoneNum(p);
            case "updateUserPassWordByPrivileged": return updateUserPassWordByPrivileged(p);
            case "checkVersionOfAndroidApp": return checkVersion(p);
            case "checkMessages": return checkMessages(p);
            // articles
            case "listArticleCategories": return listReply(rows("categories"), p, "page_size", false);
            case "listArticlesByCategory": return listReply(sorted(where("articles", "categoryId", get(p, "category_id")), "createdTime"), p, "page_size", true);
            case "viewArticle": return view("articles", "id", get(p, "article_id"));
            case "listArticleComments": return listReply(sorted(where("comments", "articleId", get(p, "article_id")), "createDate"), p, "page_size", true);
            case "commentArticle": return commentArticle(p);
            case "deleteUserComment": return deleteUserComment(p);
            // topics
            case "listProductBoards": return listReply(rows("boards"), p, "page_size", false);
            case "listProductTopicsByBoard": return listReply(withLikeFlags(sorted(where("topics", "boardGuid", get(p, "board_guid")), "createTime"), get(p, "user_guid")), p, "page_size", true);
            case "viewTopic": return view("topics", "guid", get(p, "post_guid"));
            case "createProductTopic": return createProductTopic(p);
            case "listProductPostWithReply": return listReply(withLikeFlags(where("topics", "postId", get(p, "post_id")), get(p, "user_guid")), p, "page_size", false);
            case "listProductRepliesOfPost": return listReply(sorted(where("replies", "parentPostId", get(p, "post_id")), "createTime"), p, "page_size", true);
            case "likeMakermeetTopic": return like(p, true);
            case "unlikeTopic": return like(p, false);
            case "commentProductTopic": return commentProductTopic(p);
            case "deleteProductUserComment": return deleteProductUserComment(p);
            // my
            case "addFeedback": return addFeedback(p);
            case "listFavoriteArticles": return listReply(favoriteArticles(get(p, "user_guid")), p, "page_size", true);
            case "unfavoriteArticle": return unfavoriteArticle(p);
            case "listMyTopic": return listReply(withLikeFlags(sorted(where("topics", "createUserGuid", get(p, "user_guid")), "createTime"), get(p, "user_guid")), p, "page_size", true);
            case "listMyReplies": return listReply(sorted(where("replies", "createUserGuid", get(p, "user_guid")), "createTime"), p, "page_size", true);
            case "deleteMyTopics": return deleteMyTopics(p);
            // discovery
            case "listInstitutionTypes": return listReply(rows("institutionTypes"), p, "size", false);
            case "listInstitutions": return listReply(where("institutions", "typeGuid", get(p, "type_guid")), p, "size", true);
            // projects: {"status":"ok","message","results":[...]}
            case "listPublishedProjectCity": return projectReply(rows("cities"));
            case "listProjectType": return projectReply(rows("types"));
            case "listProjectKeywords": return projectReply(page(rows("keywords"), p, "page_size"));
            case "listProjectByKeywords": return projectReply(page(searchProjects(p), p, "page_size"));
            case "listProjectBanners": return projectReply(banners());
            default:
                JSONObject reply = codeReply(404, "unknown method: " + method);
                put(reply, "results", accountFailure("unknown method: " + method).optJSONObject("results"));
                return reply;
        }
    }

    // ------------------------------------------------------------------ account calls

    private JSONObject loginByPhone(Map<String, String> p) {
        JSONObject user = find("users", "mobile", get(p, "phone"));
        if (user == null) {
            return accountFailure("手机号尚未注册");
        }
        if (!user.optString("password").equals(get(p, "password"))) {
            return accountFailure("密码错误");
        }
        newSession(user);
        return accountReply("登录成功", user);
    }

    private JSONObject registerByPhone(Map<String, String> p) {
        String phone = get(p, "phone");
        if (find("users", "mobile", phone) != null) {
            return accountFailure("该手机号已注册");
        }
        if (!checkCode(phone, get(p, "auth_code"))) {
            return accountFailure("验证码错误");
        }
        if (get(p, "password").isEmpty()) {
            return accountFailure("密码不能为空");
        }
        JSONObject user = new JSONObject();
        put(user, "guid", "u" + token().substring(0, 12));
        put(user, "mobile", phone);
        put(user, "password", get(p, "password"));
        put(user, "nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        put(user, "faceUrl", "");
        put(user, "accountName", "");
        put(user, "email", "");
        put(user, "genderName", "");
        table("users").put(user);
        newSession(user);
        return accountReply("注册成功", user);
    }

    private JSONObject sendLoginAuthCode(Map<String, String> p) {
        String phone = get(p, "phone");
        if (find("users", "mobile", phone) == null) {
            return accountFailure("手机号尚未注册");
        }
        sendSms(phone);
        return accountReply("验证码已发送", null);
    }

    private JSONObject sendMobileAuthCode(Map<String, String> p) {
        String mobile = get(p, "mobile");
        if (!mobile.matches("1\\d{10}")) {
            return accountFailure("手机号格式不正确");
        }
        if (find("users", "mobile", mobile) != null) {
            return accountFailure("该手机号已注册");
        }
        sendSms(mobile);
        return accountReply("验证码已发送", null);
    }

    private JSONObject getPrivilegedByAuthCode(Map<String, String> p) {
        String phone = get(p, "phone");
        JSONObject user = find("users", "mobile", phone);
        if (user == null) {
            return accountFailure("手机号尚未注册");
        }
        if (!checkCode(phone, get(p, "auth_code"))) {
            return accountFailure("验证码错误");
        }
        newSession(user);
        return accountReply("验证成功", user);
    }

    private JSONObject resetUserPassWord(Map<String, String> p) {
        JSONObject user = sessionUser(p, true);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        if (get(p, "password").isEmpty()) {
            return accountFailure("密码不能为空");
        }
        put(user, "password", get(p, "password"));
        return accountReply("密码已重置", user);
    }

    private JSONObject getUserInfoByGuid(Map<String, String> p) {
        JSONObject user = find("users", "guid", get(p, "user_guid"));
        if (user == null || user.optString("sessionGuid").isEmpty()
                || !user.optString("sessionGuid").equals(get(p, "user_session_guid"))) {
            return accountFailure("登录已失效，请重新登录");
        }
        return accountReply("ok", user);
    }

    private JSONObject setUserInfoByGuid(Map<String, String> p) {
        JSONObject user = sessionUser(p, false);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        // The app sends the whole stored user back; the 硬见号 may only go from "" to a value once.
        String accountName = get(p, "accountName");
        String stored = user.optString("accountName");
        if (!accountName.isEmpty() && !accountName.equals(stored)) {
            if (!stored.isEmpty()) {
                return accountFailure("硬见号已设置，不能修改");
            }
            if (find("users", "accountName", accountName) != null) {
                return accountFailure("该硬见号已被使用");
            }
            put(user, "accountName", accountName);
        }
        for (String key : new String[]{"nickName", "genderName", "faceUrl"}) {
            if (p.containsKey(key)) {
                put(user, key, p.get(key));
            }
        }
        return accountReply("设置成功", user);
    }

    private JSONObject setUserEmail(Map<String, String> p) {
        JSONObject user = sessionUser(p, false);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        put(user, "email", get(p, "email"));
        return accountReply("绑定成功", user);
    }

    private JSONObject getPrivileged(Map<String, String> p) {
        JSONObject user = sessionUser(p, false);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        if (!user.optString("password").equals(get(p, "password"))) {
            return accountFailure("密码错误");
        }
        put(user, "privileged", token());
        return accountReply("验证成功", user);
    }

    private JSONObject setUserPhoneNum(Map<String, String> p) {
        JSONObject user = sessionUser(p, false);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        String phone = get(p, "phone");
        JSONObject owner = find("users", "mobile", phone);
        if (owner != null && owner != user) {
            return accountFailure("该手机号已注册");
        }
        if (!checkCode(phone, get(p, "authcode"))) {
            return accountFailure("验证码错误");
        }
        put(user, "mobile", phone);
        return accountReply("手机号已更换", user);
    }

    private JSONObject updateUserPassWordByPrivileged(Map<String, String> p) {
        JSONObject user = sessionUser(p, true);
        if (user == null) {
            return accountFailure("登录已失效，请重新登录");
        }
        String password = get(p, "password");
        if (password.isEmpty()) {
            return accountFailure("密码不能为空");
        }
        put(user, "password", password);
        return accountReply("密码修改成功", user);
    }

    private JSONObject checkVersion(Map<String, String> p) {
        int local;
        try {
            local = Integer.parseInt(get(p, "local_version_number").trim());
        } catch (NumberFormatException e) {
            local = 0;
        }
        JSONObject version = db.optJSONObject("version");
        int versionnum = version.optInt("versionnum");
        boolean newer = versionnum > local;
        JSONObject appVersion = new JSONObject();
        put(appVersion, "versionnum", versionnum);
        put(appVersion, "versionname", version.optString("versionname"));
        put(appVersion, "fileurl", baseUrl() + "/app/tech2real.apk");
        put(appVersion, "fileUrl", baseUrl() + "/app/tech2real.apk");
        JSONObject results = new JSONObject();
        put(results, "success", newer ? 1 : 0);
        put(results, "statue", 1);
        put(results, "message", newer ? "发现新版本" + version.optString("versionname") : "已是最新版本");
        put(results, "appVersion", appVersion);
        return object("results", results);
    }

    private JSONObject checkMessages(Map<String, String> p) {
        JSONArray waiting = new JSONArray();
        JSONObject user = find("users", "guid", get(p, "user_guid"));
        if (user != null && !user.optString("sessionGuid").isEmpty()
                && user.optString("sessionGuid").equals(get(p, "user_session_guid"))) {
            for (JSONObject message : where("messages", "userGuid", get(p, "user_guid"))) {
                waiting.put(message);
            }
        }
        return object("results", waiting);
    }

    /** The user named by user_guid when long_session (and privileged, if asked) match its tokens. */
    private JSONObject sessionUser(Map<String, String> p, boolean privileged) {
        JSONObject user = find("users", "guid", get(p, "user_guid"));
        if (user == null || user.optString("longSession").isEmpty()
                || !user.optString("longSession").equals(get(p, "long_session"))) {
            return null;
        }
        if (privileged && (user.optString("privileged").isEmpty()
                || !user.optString("privileged").equals(get(p, "privileged")))) {
            return null;
        }
        return user;
    }

    private void newSession(JSONObject user) {
        put(user, "sessionGuid", token());
        put(user, "longSession", token());
        put(user, "privileged", token());
    }

    private void sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[sms] " + phone + " -> " + code);
    }

    private boolean checkCode(String phone, String code) {
        return !code.isEmpty() && code.trim().equals(smsCodes.get(phone));
    }

    // ------------------------------------------------------------------ content writes

    private JSONObject commentArticle(Map<String, String> p) {
        JSONObject user = find("users", "guid", get(p, "user_guid"));
        if (user == null) {
            return codeReply(401, "请先登录");
        }
        if (find("articles", "id", get(p, "article_id")) == null) {
            return codeReply(404, "文章不存在");
        }
        if (get(p, "comment").trim().isEmpty()) {
            return codeReply(400, "评论内容不能为空");
        }
        JSONObject comment = new JSONObject();
        put(comment, "id", "c" + (++counter));
        put(comment, "articleId", get(p, "article_id"));
        put(comment, "userGuid", user.optString("guid"));
        put(comment, "faceUrl", user.optString("faceUrl"));
        put(comment, "userNickname", user.optString("nickName"));
        put(comment, "comment", get(p, "comment"));
        put(comment, "createDate", now());
        table("comments").put(comment);
        return codeReply(200, "评论成功");
    }

    private JSONObject deleteUserComment(Map<String, String> p) {
        String id = p.containsKey("comment_id") ? get(p, "comment_id") : get(p, "id");
        JSONObject comment = find("comments", "id", id);
        if (comment == null || (p.containsKey("user_guid") && !comment.optString("userGuid").equals(get(p, "user_guid")))) {
            return codeReply(404, "评论不存在");
        }
        remove("comments", comment);
        return codeReply(200, "删除成功");
    }

    private JSONObject createProductTopic(Map<String, String> p) {
        JSONObject user = find("users", "guid", get(p, "create_user_guid"));
        if (user == null) {
            return codeReply(401, "请先登录");
        }
        if (find("boards", "guid", get(p, "board_guid")) == null) {
            return codeReply(400, "请选择版块");
        }
        if (get(p, "title").trim().isEmpty() || get(p, "content").trim().isEmpty()) {
            return codeReply(400, "标题和内容不能为空");
        }
        JSONObject topic = new JSONObject();
        put(topic, "guid", "t" + token().substring(0, 12));
        put(topic, "postId", nextPostId());
        put(topic, "boardGuid", get(p, "board_guid"));
        put(topic, "title", get(p, "title"));
        put(topic, "content", get(p, "content"));
        put(topic, "createUserGuid", user.optString("guid"));
        put(topic, "createUserFaceUrl", user.optString("faceUrl"));
        put(topic, "createUserNickname", user.optString("nickName"));
        put(topic, "createTime", now());
        put(topic, "viewCount", 0);
        put(topic, "replyCount", 0);
        put(topic, "likeCount", 0);
        table("topics").put(topic);
        return codeReply(200, "发布成功");
    }

    private JSONObject like(Map<String, String> p, boolean on) {
        String userGuid = get(p, "user_guid");
        JSONObject topic = find("topics", "guid", get(p, "post_guid"));
        if (find("users", "guid", userGuid) == null) {
            return codeReply(401, "请先登录");
        }
        if (topic == null) {
            return codeReply(404, "该话题已被删除");
        }
        JSONObject like = findLike(userGuid, topic.optString("guid"));
        if (on == (like != null)) {
            return codeReply(400, on ? "已经赞过了" : "还没有赞过");
        }
        if (on) {
            JSONObject row = new JSONObject();
            put(row, "userGuid", userGuid);
            put(row, "postGuid", topic.optString("guid"));
            table("likes").put(row);
        } else {
            remove("likes", like);
        }
        put(topic, "likeCount", Math.max(0, topic.optInt("likeCount") + (on ? 1 : -1)));
        return codeReply(200, on ? "点赞成功" : "已取消赞");
    }

    private JSONObject commentProductTopic(Map<String, String> p) {
        JSONObject user = find("users", "guid", get(p, "user_guid"));
        if (user == null) {
            return codeReply(401, "请先登录");
        }
        if (get(p, "comment").trim().isEmpty()) {
            return codeReply(400, "回复内容不能为空");
        }
        JSONObject replied = find("topics", "guid", get(p, "post_guid"));
        JSONObject topic = replied;
        if (replied == null) {
            replied = find("replies", "guid", get(p, "post_guid"));
            topic = replied == null ? null : find("topics", "postId", replied.optString("parentPostId"));
        }
        if (topic == null) {
            return codeReply(404, "该话题已被删除");
        }
        JSONObject reply = new JSONObject();
        put(reply, "guid", "r" + token().substring(0, 12));
        put(reply, "postId", nextPostId());
        put(reply, "content", get(p, "comment"));
        put(reply, "createUserGuid", user.optString("guid"));
        put(reply, "createUserFaceUrl", user.optString("faceUrl"));
        put(reply, "createUserNickname", user.optString("nickName"));
        put(reply, "createTime", now());
        put(reply, "replyPostId", replied.optString("postId"));
        put(reply, "repliedPostCreateNickname", replied.optString("createUserNickname"));
        put(reply, "parentPostId", topic.optString("postId"));
        put(reply, "parentTitle", topic.optString("title"));
        table("replies").put(reply);
        put(topic, "replyCount", topic.optInt("replyCount") + 1);
        return codeReply(200, "回复成功");
    }

    private JSONObject deleteProductUserComment(Map<String, String> p) {
        JSONObject reply = p.containsKey("post_guid") ? find("replies", "guid", get(p, "post_guid"))
                : find("replies", "postId", get(p, "post_id"));
        if (reply == null || (p.containsKey("user_guid") && !reply.optString("createUserGuid").equals(get(p, "user_guid")))) {
            return codeReply(404, "回复不存在");
        }
        removeReply(reply);
        return codeReply(200, "删除成功");
    }

    private JSONObject addFeedback(Map<String, String> p) {
        if (get(p, "content").trim().isEmpty()) {
            return codeReply(400, "内容不能为空");
        }
        JSONObject feedback = new JSONObject();
        put(feedback, "userGuid", get(p, "user_guid"));
        put(feedback, "userMobile", get(p, "user_mobile"));
        put(feedback, "content", get(p, "content"));
        put(feedback, "createTime", now());
        table("feedback").put(feedback);
        return codeReply(200, "提交成功");
    }

    private JSONObject unfavoriteArticle(Map<String, String> p) {
        for (JSONObject favorite : where("favorites", "userGuid", get(p, "user_guid"))) {
            if (favorite.optString("articleId").equals(get(p, "article_id"))) {
                remove("favorites", favorite);
                return codeReply(200, "已取消收藏");
            }
        }
        return codeReply(404, "没有这条收藏");
    }

    private JSONObject deleteMyTopics(Map<String, String> p) {
        String userGuid = get(p, "user_guid");
        List<String> ids = Arrays.asList(get(p, "post_ids").replace(" ", "").split(","));
        int removed = 0;
        for (JSONObject topic : where("topics", "createUserGuid", userGuid)) {
            if (ids.contains(topic.optString("postId"))) {
                remove("topics", topic);
                removed++;
            }
        }
        for (JSONObject reply : where("replies", "createUserGuid", userGuid)) {
            if (ids.contains(reply.optString("postId"))) {
                removeReply(reply);
                removed++;
            }
        }
        return removed > 0 ? codeReply(200, "删除成功") : codeReply(404, "没有可删除的内容");
    }

    private void removeReply(JSONObject reply) {
        remove("replies", reply);
        JSONObject topic = find("topics", "postId", reply.optString("parentPostId"));
        if (topic != null) {
            put(topic, "replyCount", Math.max(0, topic.optInt("replyCount") - 1));
        }
    }

    private JSONObject view(String table, String key, String value) {
        JSONObject row = find(table, key, value);
        if (row == null) {
            return codeReply(404, "不存在");
        }
        put(row, "viewCount", row.optInt("viewCount") + 1);
        return codeReply(200, "ok");
    }

    // ------------------------------------------------------------------ lists

    private List<JSONObject> favoriteArticles(String userGuid) {
        List<JSONObject> articles = new ArrayList<>();
        for (JSONObject favorite : sorted(where("favorites", "userGuid", userGuid), "createTime")) {
            JSONObject article = find("articles", "id", favorite.optString("articleId"));
            if (article != null) {
                articles.add(article);
            }
        }
        return articles;
    }

    private List<JSONObject> withLikeFlags(List<JSONObject> topics, String userGuid) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject topic : topics) {
            JSONObject copy = copy(topic);
            put(copy, "userLikeFlag", findLike(userGuid, topic.optString("guid")) != null ? "Y" : "N");
            copies.add(copy);
        }
        return copies;
    }

    private JSONObject findLike(String userGuid, String postGuid) {
        for (JSONObject like : where("likes", "userGuid", userGuid)) {
            if (like.optString("postGuid").equals(postGuid)) {
                return like;
            }
        }
        return null;
    }

    private List<JSONObject> searchProjects(Map<String, String> p) {
        String keywords = get(p, "keywords").trim();
        String city = get(p, "city");
        String type = get(p, "type");
        String date = get(p, "date");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject project : rows("projects")) {
            boolean keywordMatch = keywords.isEmpty();
            for (String field : new String[]{"name", "brief", "city", "type", "address"}) {
                keywordMatch |= project.optString(field).contains(keywords);
            }
            if (keywordMatch
                    && (city.isEmpty() || city.equals("不限地区") || project.optString("city").equals(city))
                    && (type.isEmpty() || type.equals("不限类型") || project.optString("type").equals(type))
                    && dateMatch(project, date)) {
                found.add(project);
            }
        }
        return sorted(found, "startDate");
    }

    /** date: "" / "不限时间" = any; "周末" = the coming Saturday and Sunday; "yyyy-MM-ddyyyy-MM-dd" = a range. */
    private static boolean dateMatch(JSONObject project, String date) {
        LocalDate from;
        LocalDate to;
        if (date.equals("周末")) {
            LocalDate today = LocalDate.now();
            from = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today : today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            to = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today : from.plusDays(1);
        } else if (date.length() == 20) {
            try {
                from = LocalDate.parse(date.substring(0, 10));
                to = LocalDate.parse(date.substring(10));
            } catch (RuntimeException e) {
                return true;
            }
        } else {
            return true;
        }
        try {
            LocalDate start = LocalDate.parse(project.optString("startDate").substring(0, 10));
            LocalDate end = LocalDate.parse(project.optString("endDate").substring(0, 10));
            return !start.isAfter(to) && !end.isBefore(from);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private List<JSONObject> banners() {
        List<JSONObject> banners = new ArrayList<>();
        for (JSONObject banner : rows("banners")) {
            JSONObject copy = copy(banner);
            if (copy.optString("url").startsWith("/")) {
                put(copy, "url", baseUrl() + copy.optString("url"));
            }
            banners.add(copy);
        }
        return banners;
    }

    /** {"code":200,"message":"ok","result":[...]}, one page of rows when paged. */
    private JSONObject listReply(List<JSONObject> rows, Map<String, String> p, String sizeKey, boolean paged) {
        JSONObject reply = codeReply(200, "ok");
        put(reply, "result", paged ? page(rows, p, sizeKey) : toArray(rows));
        return reply;
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> p, String sizeKey) {
        int page = number(p.get("page"), 1);
        int size = number(p.get(sizeKey), 10);
        int from = (Math.max(page, 1) - 1) * Math.max(size, 1);
        return toArray(rows.subList(Math.min(from, rows.size()), Math.min(from + Math.max(size, 1), rows.size())));
    }

    private static JSONObject projectReply(Object results) {
        JSONObject reply = new JSONObject();
        put(reply, "status", "ok");
        put(reply, "message", "ok");
        put(reply, "results", results instanceof JSONArray ? results : toArray((List<?>) results));
        return reply;
    }

    // ------------------------------------------------------------------ envelopes and data helpers

    private static JSONObject accountReply(String message, JSONObject user) {
        JSONObject results = new JSONObject();
        put(results, "success", 1);
        put(results, "message", message);
        if (user != null) {
            JSONObject shown = copy(user);
            shown.remove("password");
            put(results, "user", shown);
        }
        return object("results", results);
    }

    /** Failure text under both "message" and "msg": some screens read one, some the other. */
    private static JSONObject accountFailure(String message) {
        JSONObject results = new JSONObject();
        put(results, "success", 0);
        put(results, "message", message);
        put(results, "msg", message);
        return object("results", results);
    }

    private static JSONObject codeReply(int code, String message) {
        JSONObject reply = new JSONObject();
        put(reply, "code", code);
        put(reply, "message", message);
        return reply;
    }

    private List<JSONObject> rows(String name) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = table(name);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.optJSONObject(i));
        }
        return rows;
    }

    private List<JSONObject> where(String name, String key, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(name)) {
            if (row.optString(key).equals(value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private JSONObject find(String name, String key, String value) {
        List<JSONObject> rows = where(name, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private void remove(String name, JSONObject row) {
        JSONArray array = table(name);
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == row) {
                array.remove(i);
            }
        }
    }

    /** Newest first: numbers (epoch ms) or "yyyy-MM-dd HH:mm:ss" strings, both sort by their text order. */
    private static List<JSONObject> sorted(List<JSONObject> rows, final String key) {
        List<JSONObject> copy = new ArrayList<>(rows);
        copy.sort(Comparator.comparing((JSONObject row) -> {
            Object value = row.opt(key);
            return value instanceof Number ? String.format("%020d", ((Number) value).longValue()) : String.valueOf(value);
        }).reversed());
        return copy;
    }

    private String nextPostId() {
        long max = 0;
        for (String name : new String[]{"topics", "replies"}) {
            for (JSONObject row : rows(name)) {
                max = Math.max(max, number(row.optString("postId"), 0));
            }
        }
        return String.valueOf(max + 1);
    }

    private static JSONArray toArray(List<?> rows) {
        JSONArray array = new JSONArray();
        for (Object row : rows) {
            array.put(row);
        }
        return array;
    }

    private static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        put(object, key, value);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
