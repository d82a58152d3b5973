/*
 * Stand-in for the app's backend server "joyhour-service" (net/Constants.SERVER), for the IP-location
 * service (Constants.locationApi) and for the Aliyun OSS upload target that util.MyOSS writes to.
 * Own code written from the app's calls (net/Api.kt); it keeps real per-user state in memory.
 *
 * Start: StandInServer.start() (tests), or `main` (the start example). It listens on 127.0.0.1 at the
 * port and path of the system property "arthour.server" (default http://127.0.0.1:18803/joyhour-service)
 * and sets "arthour.location" to <base>/location/ip when unset. Catalogue and seed users come from
 * seed.json beside this file (classpath resource stubs/server/seed.json).
 *
 * Replies: {"status":{"succeed":"1"|"0","errorCode":"<n>","errorDesc":"<text>"},"data":...,"page":{...}}.
 * Sessions: the login headers token, random, mobileCode (LoginToken's fields). Authorization, where
 * sent, is an HS256 JWT {"sub":"<account>,<millis>"} signed with the property "arthour.jwt.key".
 * SMS codes are "sent" by printing them to stdout; tests read them with lastSmsCode(phone).
 * Payments are never made here: orders stay unpaid until a test calls pay(orderId).
 *
 * OSS upload target (path style, the form the OSS SDK uses for an IP endpoint):
 *   PUT|POST <base>/oss/<bucket>/<key>   stores the body;   GET|HEAD <base>/oss/<bucket>/<key> serves it.
 *   The same object is also reachable without the "/oss" prefix: <base>/<bucket>/<key> (the SDK drops
 *   the endpoint's path unless ClientConfiguration.setCustomPathPrefixEnable(true)).
 *   get_oss_sts_token returns endpoint <base>/oss and bucket BUCKET at top level next to AliyunToken's fields.
 * <base>/img/<name> serves a plain placeholder PNG; <base>/media/<name> an empty file.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Serves the app's API, an OSS-like object store, the IP-location lookup and placeholder media
 * from one JDK HttpServer, keeping its state in in-memory maps that reset rebuilds from seed.json.
 * Each API request is parsed into a Call, tied to a session by identify, dispatched on its path by
 * route and wrapped by envelope under the instance lock. An ApiError becomes a failed envelope
 * carrying its code. Orders change state only through pay, which grants coins or books or moves a
 * group buy on.
 */
public final class StandInServer {

    public static final String BUCKET = "arthour-bucket";
    static final long DAY = 86400000L;
    private static StandInServer instance;

    /** http://127.0.0.1:<port>, the context path of the API, and the port. */
    public final String base, contextPath;
    public final int port;

    private final Gson gson = new Gson();
    private final Random rnd = new SecureRandom();
    private final KeyPair rsa;
    private final byte[] png;
    private HttpServer http;
    private long seq = 1000, lastStamp;

    // ---- catalogue (read from seed.json, copied on every reset) ----
    public JsonObject seed;
    public final Map<String, JsonObject> books = new LinkedHashMap<>();
    public final Map<String, JsonObject> courses = new LinkedHashMap<>();
    public final Map<String, JsonObject> words = new LinkedHashMap<>();

    // ---- state; every request runs under synchronized(this) ----
    /** Users by phone number. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Sessions by token. */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Works circle entries by id: id, userId, brief, writingImages, createDate, commentId, homeworkId. */
    public final Map<String, JsonObject> works = new LinkedHashMap<>();
    /** Flowers (collected works) by collection id: id, userId, writingId, createDate. */
    public final Map<String, JsonObject> workCollections = new LinkedHashMap<>();
    /** Teacher comments by id (TeacherComment fields). */
    public final Map<String, JsonObject> comments = new LinkedHashMap<>();
    /** Orders by id: id, userId, kind (recharge|book|group_open|group_join|goods|word), bookId, groupId,
     *  payType, price, coins, subject, status (unpaid|paid), createDate. */
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** Group buys by id: id, code, bookId, status (Unpaid|InProgress|Success), order1, order2, createDate. */
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** Search words sent while no one was logged in. */
    public final List<String> guestSearches = new ArrayList<>();
    /** Uploaded objects by "<bucket>/<key>". */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>(), lastSms = new HashMap<>();

    public static final class User {
        public String id, phone, nickName, portrait, gender, city, address, schoolName, studentClass;
        public String unionId, openId, tradePassword, studyPlan;
        public Integer grade;
        public Long birthday;
        public int coins, flower;
        public long createDate;
        /** wordId -> WordProgress (wordId, courseId, gameScore, isWatchedVideo). */
        public final Map<String, JsonObject> wordProgress = new LinkedHashMap<>();
        /** courseId -> CourseProgress (id, courseId, bookId, isFinished, modifyDate). */
        public final Map<String, JsonObject> courseProgress = new LinkedHashMap<>();
        /** bookId -> BookProgress. */
        public final Map<String, JsonObject> bookProgress = new LinkedHashMap<>();
        public final List<JsonObject> collectedBooks = new ArrayList<>(), boughtBooks = new ArrayList<>(),
                boughtWords = new ArrayList<>(), bills = new ArrayList<>(), homework = new ArrayList<>(),
                shares = new ArrayList<>(), invitedRegistered = new ArrayList<>(), invitedBought = new ArrayList<>(),
                feedback = new ArrayList<>();
        public final List<String> searchRecords = new ArrayList<>();
        public final Set<String> tryNormalCourses = new LinkedHashSet<>(), trySpecialCourses = new LinkedHashSet<>(),
                tryWords = new LinkedHashSet<>(), studyDays = new LinkedHashSet<>();
        /** "YYYY-W" -> {minutes, days, share, fullMark, optionalWord}. */
        public final Map<String, int[]> efficiency = new LinkedHashMap<>();
    }

    public static final class Session {
        public final String token, random, mobileCode, loginType;
        public final User user;

        Session(String token, String random, String mobileCode, String loginType, User user) {
            this.token = token; this.random = random; this.mobileCode = mobileCode; this.loginType = loginType; this.user = user;
        }
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String desc) { super(desc); this.code = code; }
    }

    /** One request: its parameters, headers and the logged-in user (null for guests). */
    private final class Call {
        final Map<String, String> p;
        final HttpExchange ex;
        User user;
        Session session;
        JsonObject page, raw;

        Call(HttpExchange ex, Map<String, String> p) { this.ex = ex; this.p = p; }

        String s(String k) { String v = p.get(k); return v == null || v.isEmpty() ? null : v; }

        String need(String k) {
            String v = s(k);
            if (v == null) throw new ApiError(1001, "缺少参数 " + k);
            return v;
        }

        User login() {
            if (user == null) throw new ApiError(4001, "请登录");
            return user;
        }

        List<String> list(String name) {
            TreeMap<Integer, String> m = new TreeMap<>();
            for (Map.Entry<String, String> e : p.entrySet())
                if (e.getKey().startsWith(name + "[") && e.getKey().endsWith("]") && !e.getValue().isEmpty())
                    m.put(Integer.valueOf(e.getKey().substring(name.length() + 1, e.getKey().length() - 1)), e.getValue());
            return new ArrayList<>(m.values());
        }
    }

    // ------------------------------------------------------------------ start / reset

    /** Starts the stand-in once per JVM (idempotent) and returns it. */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        if (System.getProperty("arthour.server") == null)
            System.setProperty("arthour.server", "http://127.0.0.1:18803/joyhour-service");
        URI u = URI.create(System.getProperty("arthour.server"));
        String base = "http://127.0.0.1:" + u.getPort();
        if (System.getProperty("arthour.location") == null) System.setProperty("arthour.location", base + "/location/ip");
        final StandInServer s = new StandInServer(u.getPort(), u.getPath());
        // Started from a daemon thread, so the server's own threads are daemons and never keep a test JVM alive.
        Thread t = new Thread(s::listen, "stand-in-start");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (s.http == null)
            throw new IllegalStateException("stand-in server could not listen on " + base + " (port taken, e.g. by a stand-in"
                    + " started from another class loader or JVM?)");
        instance = s;
        return s;
    }

    /** The start example: runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in server on " + s.base + s.contextPath);
        synchronized (StandInServer.class) { StandInServer.class.wait(); }
    }

    private StandInServer(int port, String path) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        this.contextPath = path == null || path.equals("/") ? "" : path.replaceAll("/$", "");
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            rsa = g.generateKeyPair();
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, 0xCFD8DC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        reset();
    }

    private void listen() {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            h.createContext(contextPath.isEmpty() ? "/" : contextPath, this::api);
            h.createContext("/location/ip", ex -> send(ex, 200, "application/json;charset=utf-8", json(o("status", 0,
                    "address", str(seed.getAsJsonObject("location"), "address"), "content", seed.getAsJsonObject("location")))));
            h.createContext("/oss/", this::oss);
            h.createContext("/" + BUCKET + "/", this::oss);
            h.createContext("/img/", ex -> send(ex, 200, "image/png", png));
            h.createContext("/media/", ex -> send(ex, 200, "application/octet-stream", new byte[0]));
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            h.start();
            http = h;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Forgets all state and loads seed.json again (sessions, SMS codes and uploads included). */
    public synchronized void reset() {
        String text;
        InputStream res = StandInServer.class.getResourceAsStream("seed.json");
        try (InputStream in = res != null ? res : new FileInputStream("stubs/server/stubs/server/seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{host}", base);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        seed = JsonParser.parseString(text).getAsJsonObject();
        fixDates(seed, System.currentTimeMillis());
        for (Map<?, ?> m : new Map<?, ?>[]{books, courses, words, users, sessions, works, workCollections, comments,
                orders, groups, uploads, uploadTypes, smsCodes, lastSms}) m.clear();
        guestSearches.clear();
        for (JsonElement e : seed.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            String id = str(b, "id");
            b.addProperty("bookSmallImage", base + "/img/" + id + "_s.png");
            b.addProperty("bookBigImage", base + "/img/" + id + "_b.png");
            b.addProperty("backgroundImage", base + "/img/" + id + "_bg.png");
            b.addProperty("video", base + "/media/" + id + ".mp4");
            books.put(id, b);
        }
        for (JsonElement e : seed.getAsJsonArray("courses")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("courseImage", base + "/img/" + str(c, "id") + ".png");
            if (c.has("unitId")) c.addProperty("unitImage", base + "/img/" + str(c, "unitId") + ".png");
            c.addProperty("video", "vc-" + str(c, "id"));
            courses.put(str(c, "id"), c);
        }
        for (JsonElement e : seed.getAsJsonArray("words")) {
            JsonObject w = e.getAsJsonObject();
            w.addProperty("bookId", str(courses.get(str(w, "courseId")), "bookId"));
            w.addProperty("videoUrl", "vw-" + str(w, "id"));
            w.addProperty("image", base + "/img/" + str(w, "id") + ".png");
            words.put(str(w, "id"), w);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) seedUser(e.getAsJsonObject());
        for (String k : new String[]{"works", "workCollections", "comments", "groups", "orders"}) {
            Map<String, JsonObject> m = k.equals("works") ? works : k.equals("workCollections") ? workCollections
                    : k.equals("comments") ? comments : k.equals("groups") ? groups : orders;
            for (JsonElement e : seed.getAsJsonArray(k)) m.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
    }

    private void seedUser(JsonObject j) {
        User u = new User();
        u.id = str(j, "id"); u.phone = str(j, "phone"); u.nickName = str(j, "nickName"); u.portrait = str(j, "portrait");
        u.gender = str(j, "gender"); u.city = str(j, "city"); u.address = str(j, "address");
        u.schoolName = str(j, "schoolName"); u.studentClass = str(j, "studentClass"); u.unionId = str(j, "unionId");
        u.openId = u.unionId == null ? null : "o-" + u.unionId;
        u.tradePassword = str(j, "tradePassword"); u.studyPlan = str(j, "studyPlan");
        u.grade = j.has("grade") ? num(j, "grade") : null;
        u.birthday = j.has("birthday") ? parseDay(str(j, "birthday")) : null;
        u.coins = num(j, "coins"); u.flower = num(j, "flower"); u.createDate = lng(j, "createDate");
        for (JsonObject b : objs(j, "boughtBooks")) {
            JsonObject book = books.get(str(b, "bookId"));
            b.addProperty("bookName", str(book, "bookName"));
            b.addProperty("bookImage", str(book, "bookBigImage"));
            u.boughtBooks.add(b);
        }
        for (JsonObject b : objs(j, "collectedBooks")) {
            JsonObject book = books.get(str(b, "bookId"));
            b.addProperty("bookName", str(book, "bookName"));
            b.addProperty("bookImage", str(book, "bookBigImage"));
            u.collectedBooks.add(b);
        }
        u.boughtWords.addAll(objs(j, "boughtWords"));
        u.bills.addAll(objs(j, "bills"));
        u.homework.addAll(objs(j, "homework"));
        u.shares.addAll(objs(j, "shares"));
        u.invitedRegistered.addAll(objs(j, "invitedRegistered"));
        u.invitedBought.addAll(objs(j, "invitedBought"));
        for (JsonObject c : objs(j, "courseProgress")) {
            JsonObject cp = touchCourse(u, courses.get(str(c, "courseId")), bool(c, "isFinished"));
            cp.addProperty("modifyDate", lng(c, "modifyDate"));
            u.bookProgress.get(str(cp, "bookId")).addProperty("modifyDate", lng(c, "modifyDate"));
        }
        for (JsonObject w : objs(j, "wordProgress")) {
            String courseId = str(words.get(str(w, "wordId")), "courseId");
            u.wordProgress.put(str(w, "wordId"), o("id", next("wp"), "wordId", str(w, "wordId"), "courseId", courseId,
                    "gameScore", w.get("gameScore").getAsDouble(), "isWatchedVideo", bool(w, "isWatchedVideo")));
        }
        long now = System.currentTimeMillis();
        for (JsonObject e : objs(j, "efficiencyWeeksAgo"))
            u.efficiency.put(yearWeek(now - num(e, "weeksAgo") * 7 * DAY), new int[]{num(e, "minutes"), num(e, "days"),
                    num(e, "share"), num(e, "fullMark"), num(e, "optionalWord")});
        if (j.has("studyDaysAgo"))
            for (JsonElement d : j.getAsJsonArray("studyDaysAgo")) u.studyDays.add(day(now - d.getAsInt() * DAY));
        users.put(u.phone, u);
    }

    // ------------------------------------------------------------------ accessors for tests

    /** The last 4-digit SMS code "sent" to this phone, or null. */
    public synchronized String lastSmsCode(String phone) { return lastSms.get(phone); }

    public synchronized User user(String phone) { return users.get(phone); }

    public synchronized User userById(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    /** Orders of one user, oldest first. */
    public synchronized List<JsonObject> ordersOf(String phone) {
        List<JsonObject> r = new ArrayList<>();
        User u = users.get(phone);
        for (JsonObject o : orders.values()) if (u != null && u.id.equals(str(o, "userId"))) r.add(o);
        return r;
    }

    /** Marks an order paid, as a payment provider's notice would, and applies what it bought. */
    public synchronized JsonObject pay(String orderId) {
        JsonObject o = orders.get(orderId);
        if (o == null || "paid".equals(str(o, "status"))) return o;
        o.addProperty("status", "paid");
        User u = userById(str(o, "userId"));
        String kind = str(o, "kind");
        JsonObject g = o.has("groupId") ? groups.get(str(o, "groupId")) : null;
        if (kind.equals("recharge")) {
            u.coins += num(o, "coins");
            bill(u, "Recharge", num(o, "coins"));
        } else if (kind.equals("book")) {
            grantBook(u, str(o, "bookId"), str(o, "payType"), dbl(o, "price"));
        } else if (kind.equals("group_open")) {
            g.addProperty("status", "InProgress");
        } else if (kind.equals("group_join")) {
            g.addProperty("order2", orderId);
            g.addProperty("status", "Success");
            g.addProperty("successDate", stamp());
            JsonObject o1 = orders.get(str(g, "order1"));
            grantBook(userById(str(o1, "userId")), str(g, "bookId"), str(o1, "payType"), dbl(o1, "price"));
            grantBook(u, str(g, "bookId"), str(o, "payType"), dbl(o, "price"));
        }
        return o;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(contextPath.length());
        Map<String, String> p = params(ex);
        JsonObject out;
        int code = 200;
        synchronized (this) {
            Call c = new Call(ex, p);
            try {
                identify(c);
                JsonElement data = route(path, c);
                out = c.raw != null ? c.raw : envelope("1", 0, "成功", data, c.page);
            } catch (ApiError e) {
                out = envelope("0", e.code, e.getMessage(), null, null);
                if (e.code == 404) code = 404;
            } catch (NumberFormatException e) {
                out = envelope("0", 1001, "参数格式错误: " + e.getMessage(), null, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = envelope("0", 500, "服务器内部错误: " + e, null, null);
            }
        }
        System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path + " " + p.keySet() + " -> "
                + out.getAsJsonObject("status"));
        send(ex, code, "application/json;charset=utf-8", json(out));
    }

    private static JsonObject envelope(String succeed, int code, String desc, JsonElement data, JsonObject page) {
        JsonObject o = o("status", o("succeed", succeed, "errorCode", String.valueOf(code), "errorDesc", desc));
        if (data != null) o.add("data", data);
        if (page != null) o.add("page", page);
        return o;
    }

    private byte[] json(JsonElement e) { return gson.toJson(e).getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (ex.getRequestMethod().equals("POST") && (type == null || type.startsWith("application/x-www-form-urlencoded")))
            parseForm(new String(readAll(ex), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8").trim());
        }
    }

    /** Finds the session from the login headers and checks any Authorization JWT. */
    private void identify(Call c) {
        String t = c.ex.getRequestHeaders().getFirst("token");
        Session s = t == null ? null : sessions.get(t);
        if (s != null && s.random.equals(c.ex.getRequestHeaders().getFirst("random"))
                && s.mobileCode.equals(c.ex.getRequestHeaders().getFirst("mobileCode"))) {
            c.session = s;
            c.user = s.user;
        }
        jwtAccount(c);
    }

    /** The account named by a valid Authorization JWT, null when none was sent; 4003 when it is invalid. */
    private String jwtAccount(Call c) {
        String a = c.ex.getRequestHeaders().getFirst("Authorization");
        if (a == null || a.isEmpty()) return null;
        if (a.startsWith("Bearer ")) a = a.substring(7);
        try {
            String[] parts = a.split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(System.getProperty("arthour.jwt.key", "arthour-dev-key")
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] want = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(want, Base64.getUrlDecoder().decode(parts[2].replace("=", ""))))
                throw new IllegalArgumentException("signature");
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder()
                    .decode(parts[1].replace("=", "")), StandardCharsets.UTF_8)).getAsJsonObject();
            String sub = str(payload, "sub");
            return sub.substring(0, sub.lastIndexOf(','));
        } catch (Exception e) {
            throw new ApiError(4003, "签名校验失败");
        }
    }

    private void needJwt(Call c, String account) {
        String a = jwtAccount(c);
        if (a == null || !a.equals(account)) throw new ApiError(4003, "签名校验失败");
    }

    /** OSS stand-in: PUT/POST stores, GET/HEAD serves; key "<bucket>/<key>" with or without "/oss". */
    private void oss(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String key = path.startsWith("/oss/") ? path.substring(5) : path.substring(1);
        String m = ex.getRequestMethod();
        // PUT and POST both store the raw request body as the object, and neither checks the
        // Authorization signature. Real OSS rejects an unsigned or wrongly signed request with
        // 403. Its POST upload is a multipart form, so here the form fields and boundaries would
        // be stored as part of the object.
        if (m.equals("PUT") || m.equals("POST")) {
            byte[] body = readAll(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                uploads.put(key, body);
                uploadTypes.put(key, type == null ? "application/octet-stream" : type);
            }
            String etag;
            try {
                etag = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", "stand-in-" + next("rq"));
            send(ex, 200, "application/xml", new byte[0]);
            return;
        }
        byte[] body;
        String type;
        synchronized (this) {
            body = uploads.get(key);
            type = uploadTypes.get(key);
        }
        // A missing key gets an error body holding only the Code element, while real OSS also
        // sends Message, RequestId and HostId. A found object is always sent whole, because the
        // Range header that OSS honours is not read here.
        if (body == null) send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, body);
    }

    // ------------------------------------------------------------------ routes

    private JsonElement route(String path, Call c) {
        switch (path) {
            // ---- accounts
            case "/mobile/pre_user/get_sms_code": return smsCode(c);
            case "/mobile/user/get_user_sms": {
                User u = c.login();
                String phone = c.need("phoneNum");
                needJwt(c, phone);
                if (!phone.equals(u.phone)) throw new ApiError(2005, "手机号与当前账号不一致");
                sendSms(phone, c.need("captchaType"));
                return null;
            }
            case "/mobile/pre_user/sms_register": {
                String phone = checkPhone(c.need("phoneNum"));
                needJwt(c, phone);
                if (users.containsKey(phone)) throw new ApiError(2002, "该手机号已注册");
                checkSms(phone, "smsRegister", c.need("verifyCode"));
                User u = newUser(phone, c.need("nickName"), c.s("grade"), c.s("address"));
                return startSession(u, c);
            }
            case "/mobile/pre_user/sms_login": {
                String phone = checkPhone(c.need("phoneNum"));
                needJwt(c, phone);
                User u = users.get(phone);
                if (u == null) throw new ApiError(2003, "该手机号未注册");
                checkSms(phone, "smsLogin", c.need("verifyCode"));
                if (c.s("address") != null) u.address = c.s("address");
                return startSession(u, c);
            }
            case "/mobile/pre_user/weixin_login": {
                String code = c.need("weixinCode");
                // weixinCode is compared with unionId as it stands. In real WeChat login the code
                // is a one-time code that the server exchanges through WeChat's API for the user's
                // unionid, so a test sends the unionid itself as weixinCode.
                for (User u : users.values()) if (code.equals(u.unionId)) return startSession(u, c);
                // Not bound yet: the app reads the WeChat user (WechatUserInfo) from errorDesc.
                throw new ApiError(7001, gson.toJson(o("city", "北京", "country", "中国", "headimgurl", base + "/img/wx.png",
                        "nickname", "微信用户", "openid", "o-" + code, "privilege", new JsonArray(), "province", "北京",
                        "sex", "1", "unionid", code)));
            }
            case "/mobile/pre_user/weixin_binding": {
                String phone = checkPhone(c.need("phoneNum"));
                needJwt(c, phone);
                String union = c.need("unionId");
                checkSms(phone, "weixin", c.need("verifyCode"));
                for (User o : users.values())
                    if (union.equals(o.unionId) && !phone.equals(o.phone)) throw new ApiError(7002, "该微信已绑定其他账号");
                User u = users.get(phone);
                if (u != null && u.unionId != null && !union.equals(u.unionId)) throw new ApiError(7003, "该手机号已绑定其他微信");
                if (u == null) {
                    u = newUser(phone, c.need("nickName"), c.s("grade"), c.s("address"));
                    u.portrait = c.s("headimgurl");
                }
                u.unionId = union;
                u.openId = c.s("openId");
                return startSession(u, c);
            }
            case "/mobile/user/logout": c.login(); sessions.remove(c.session.token); return null;

            // ---- the user
            case "/mobile/user/get_user_info": return loginUser(c.login());
            case "/mobile/user/get_detail_user_info": return userDetail(c.login());
            case "/mobile/user/set_user_info": {
                User u = c.login();
                if (c.s("nickName") != null) u.nickName = c.s("nickName");
                if (c.s("userPortrait") != null) u.portrait = c.s("userPortrait");
                if (c.s("gender") != null) u.gender = c.s("gender");
                if (c.s("grade") != null && c.s("grade").matches("\\d+")) u.grade = Integer.valueOf(c.s("grade"));
                if (c.s("city") != null) u.city = c.s("city");
                if (c.s("birthday") != null) u.birthday = parseDay(c.s("birthday"));
                return null;
            }
            case "/mobile/user/set_study_plan": {
                User u = c.login();
                String d = c.p.get("remindDays");
                if (d == null || !d.matches("([0-6](,[0-6])*)?")) throw new ApiError(1001, "学习计划格式错误");
                u.studyPlan = d.isEmpty() ? null : d;
                return null;
            }
            case "/mobile/user/set_weixin": {
                User u = c.login();
                // As in weixin_login, the code itself becomes the unionId and "o-" plus the code
                // becomes the openId, where WeChat would return both from exchanging the code.
                String code = c.need("weixinCode");
                for (User o : users.values())
                    if (code.equals(o.unionId) && o != u) throw new ApiError(7002, "该微信已绑定其他账号");
                u.unionId = code;
                u.openId = "o-" + code;
                return null;
            }
            case "/mobile/user/unset_weixin": { User u = c.login(); u.unionId = null; u.openId = null; return null; }
            case "/mobile/user/change_user_phone": {
                User u = c.login();
                if (jwtAccount(c) != null) needJwt(c, u.phone);
                String phone = checkPhone(c.need("phoneNumber"));
                if (users.containsKey(phone)) throw new ApiError(2002, "该手机号已注册");
                checkSms(phone, "changePhone", c.need("verifyCode"));
                users.remove(u.phone);
                u.phone = phone;
                users.put(phone, u);
                return null;
            }
            case "/mobile/user/set_trade_pwd": {
                User u = c.login();
                checkSms(u.phone, "tradePwd", c.need("verifyCode"));
                String pwd = decrypt(c.need("passWord"));
                if (pwd == null || pwd.isEmpty()) throw new ApiError(5005, "密码解密失败");
                u.tradePassword = pwd;
                return null;
            }
            case "/mobile/rsa/public_key": {
                RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
                return o("modulus", Base64.getEncoder().encodeToString(k.getModulus().toByteArray()),
                        "exponent", Base64.getEncoder().encodeToString(k.getPublicExponent().toByteArray()));
            }
            case "/mobile/user/get_coin_info": {
                User u = c.login();
                return o("balance", u.coins, "isSetTradePassword", u.tradePassword != null);
            }
            case "/mobile/user/get_coin_record_list": return page(c, newest(c.login().bills, "createDate"));
            case "/mobile/user/get_oss_sts_token": {
                User u = c.login();
                String phone = c.need("phone");
                needJwt(c, phone);
                if (!phone.equals(u.phone)) throw new ApiError(2005, "手机号与当前账号不一致");
                c.raw = o("status", o("succeed", "1", "errorCode", "0", "errorDesc", "成功"), "vid", null,
                        "accessKeyId", "STS.standin" + u.id, "accessKeySecret", hex(16), "securityToken", hex(32),
                        "expiration", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(System.currentTimeMillis() + 3600000L),
                        "endpoint", base + "/oss", "bucket", BUCKET);
                return null;
            }
            case "/mobile/user/video_play_auth/word": {
                User u = c.login();
                JsonObject w = wordByVideo(c.need("videoId"));
                if (!canPlayWord(u, w)) throw new ApiError(6002, "请先购买");
                return playAuth(c.need("videoId"), str(w, "word"));
            }
            case "/mobile/user/video_play_auth/course": {
                User u = c.login();
                JsonObject cr = courseByVideo(c.need("videoId"));
                if (!canPlayCourse(u, cr)) throw new ApiError(6002, "请先购买");
                return playAuth(c.need("videoId"), str(cr, "courseName"));
            }
            case "/mobile/user/try_learning/get_user_data": {
                User u = c.login();
                return o("userTryLearning", o("id", "try-" + u.id, "createDate", u.createDate, "modifyDate", stamp(),
                        "words", String.join(",", u.tryWords),
                        "normalBookCourseIds", String.join(",", u.tryNormalCourses),
                        "specialBookCourseIds", String.join(",", u.trySpecialCourses)),
                        "scaleList", seed.getAsJsonArray("tryScales"));
            }
            case "/mobile/user/try_learning/set_try_book": return tryCourse(c);
            case "/mobile/user/try_learning/set_try_word": {
                User u = c.login();
                JsonObject w = wordByVideo(c.need("videoId"));
                if (!canPlayWord(u, w)) {
                    if (u.tryWords.size() >= limit("try_word")) throw new ApiError(6001, "试学次数已用完，请购买");
                    u.tryWords.add(str(w, "word"));
                }
                return playAuth(c.need("videoId"), str(w, "word"));
            }
            case "/mobile/user/efficiency/set": {
                User u = c.login();
                int[] e = week(u, System.currentTimeMillis());
                String[] keys = {"minutes", null, "share", "fullMark", "optionalWord"};
                for (int i = 0; i < keys.length; i++)
                    if (keys[i] != null && c.s(keys[i]) != null) e[i] += Integer.parseInt(c.s(keys[i]));
                if (c.s("minutes") != null || c.s("fullMark") != null || c.s("optionalWord") != null) studied(u);
                return null;
            }
            case "/mobile/user/efficiency/get_list": {
                User u = c.login();
                List<String> keys = new ArrayList<>(u.efficiency.keySet());
                keys.sort(Comparator.comparing((String k) -> Integer.parseInt(k.split("-")[0]))
                        .thenComparing(k -> Integer.parseInt(k.split("-")[1])).reversed());
                List<JsonElement> r = new ArrayList<>();
                for (String k : keys) r.add(o("yearWeek", k, "sumScore", score(u.efficiency.get(k))));
                return page(c, r);
            }
            case "/mobile/user/invitation/register_list": return page(c, newest(c.login().invitedRegistered, "createDate"));
            case "/mobile/user/invitation/buy_list": return page(c, newest(c.login().invitedBought, "createDate"));
            case "/mobile/user/qrCode": c.login(); return seed.get("qrCode");

            // ---- catalogue
            case "/mobile/upgrade/get": return seed.get("version");
            case "/initial/get": return seed.get("initial");
            case "/initial/get_share_background": return seed.get("shareBackgrounds");
            case "/main_page/get_list": return seed.get("partners");
            case "/main_page/get_index": return homePage(c.user);
            case "/message/get_list": return page(c, newest(objs(seed, "notices"), "createDate"));
            case "/help_center/get_list": return seed.get("help");
            case "/introCourse/getIntro": return page(c, list(seed.getAsJsonArray("intro")));
            case "/mobile/search/get_hot_list": return seed.get("hotSearch");
            case "/mobile/user/recharge/get_scale_list": c.login(); return seed.get("chargeScales");
            case "/book/get_quality_list": return qualityList();
            case "/book/get_grade_list": {
                int grade = Integer.parseInt(c.need("grade"));
                JsonArray r = new JsonArray();
                for (JsonObject b : books.values())
                    if (num(b, "grade") == grade || "special".equals(str(b, "type")))
                        r.add(o("bookId", str(b, "id"), "grade", num(b, "grade"), "bookOrder", num(b, "bookOrder"),
                                "createDate", lng(b, "createDate"), "bookName", str(b, "bookName"), "bookBigImage", str(b, "bookBigImage"),
                                "bookSmallImage", str(b, "bookSmallImage"), "brief", str(b, "brief"), "type", str(b, "type"),
                                "price", str(b, "price"), "groupBuyPrice", str(b, "groupBuyPrice"), "isGroupBuy", bool(b, "isGroupBuy"),
                                "browseCount", num(b, "browseCount"), "buyCount", num(b, "buyCount")));
                return r;
            }
            case "/book/get_type_list": {
                String type = c.need("type").trim();
                List<JsonElement> r = new ArrayList<>();
                for (JsonObject b : books.values())
                    if (type.equals(str(b, "type")))
                        r.add(o("id", str(b, "id"), "createDate", lng(b, "createDate"), "bookName", str(b, "bookName"),
                                "bookSmallImage", str(b, "bookSmallImage"), "bookBigImage", str(b, "bookBigImage"),
                                "brief", str(b, "brief"), "type", type, "price", str(b, "price"),
                                "groupBuyPrice", str(b, "groupBuyPrice"), "isGroupBuy", bool(b, "isGroupBuy"),
                                "browseCount", num(b, "browseCount"), "buyCount", num(b, "buyCount"), "grades", num(b, "grade")));
                return page(c, r);
            }
            case "/book/get_detail": {
                JsonObject b = book(c.need("bookId"));
                b.addProperty("browseCount", num(b, "browseCount") + 1);
                JsonObject col = c.user == null ? null : find(c.user.collectedBooks, "bookId", str(b, "id"));
                return o("id", str(b, "id"), "isDel", false, "bookName", str(b, "bookName"), "bookImage", str(b, "bookBigImage"),
                        "brief", str(b, "brief"), "type", str(b, "type"), "price", str(b, "price"),
                        "groupBuyPrice", str(b, "groupBuyPrice"), "isGroupBuy", bool(b, "isGroupBuy"),
                        "browseCount", num(b, "browseCount"), "buyCount", num(b, "buyCount"),
                        "collectionId", col == null ? null : str(col, "id"), "boughtStatus", boughtStatus(c.user, str(b, "id")),
                        "content", str(b, "content"), "video", str(b, "video"));
            }
            case "/course/get_book_list":
            case "/course/get_unit_list": {
                JsonObject b = book(c.need("bookId"));
                JsonArray r = new JsonArray();
                for (JsonObject cr : courses.values()) if (str(b, "id").equals(str(cr, "bookId"))) r.add(courseJson(cr));
                return o("backgroundImage", str(b, "backgroundImage"), "courseInBookList", r);
            }
            case "/word/get_course_list": {
                String courseId = c.need("courseId");
                JsonArray r = new JsonArray();
                for (JsonObject w : words.values()) if (courseId.equals(str(w, "courseId"))) r.add(wordJson(w));
                return r;
            }
            case "/word/get_word_list": {
                String key = c.need("word");
                JsonArray r = new JsonArray();
                for (JsonObject w : words.values()) if (key.equals(str(w, "word"))) r.add(wordJson(w));
                return r;
            }

            // ---- progress
            case "/mobile/user/progress/set_word": {
                User u = c.login();
                JsonObject cr = course(c.need("courseId"));
                String wordId = c.need("wordId");
                if (!words.containsKey(wordId)) throw new ApiError(1004, "字不存在");
                JsonObject wp = u.wordProgress.get(wordId);
                if (wp == null) u.wordProgress.put(wordId, wp = o("id", next("wp"), "wordId", wordId, "courseId",
                        str(cr, "id"), "gameScore", 0.0, "isWatchedVideo", false, "createDate", stamp()));
                double score = c.s("gameScore") == null ? 0 : Double.parseDouble(c.s("gameScore"));
                wp.addProperty("gameScore", Math.max(score, dbl(wp, "gameScore")));
                wp.addProperty("isWatchedVideo", bool(wp, "isWatchedVideo") || "true".equals(c.s("isWatchedVideo")));
                wp.addProperty("modifyDate", stamp());
                touchCourse(u, cr, null);
                studied(u);
                return null;
            }
            case "/mobile/user/progress/set_course": {
                User u = c.login();
                touchCourse(u, course(c.need("courseId")), "true".equals(c.s("isCourseFinished")) ? Boolean.TRUE : null);
                if ("true".equals(c.s("isBookFinished"))) {
                    JsonObject bp = u.bookProgress.get(str(course(c.need("courseId")), "bookId"));
                    bp.addProperty("isFinished", true);
                    bp.addProperty("finishDate", stamp());
                }
                studied(u);
                return null;
            }
            case "/mobile/user/progress/get_book_list": return page(c, newest(c.login().bookProgress.values(), "modifyDate"));
            case "/mobile/user/progress/get_course_list": {
                String bookId = c.need("bookId");
                List<JsonObject> r = new ArrayList<>();
                for (JsonObject cp : c.login().courseProgress.values()) if (bookId.equals(str(cp, "bookId"))) r.add(cp);
                return array(newest(r, "modifyDate"));
            }
            case "/mobile/user/progress/get_word_list": {
                String courseId = c.need("courseId");
                JsonArray r = new JsonArray();
                for (JsonObject wp : c.login().wordProgress.values()) if (courseId.equals(str(wp, "courseId"))) r.add(wp);
                return r;
            }
            case "/mobile/user/progress/get_course_sum": {
                User u = c.login();
                int finished = 0;
                for (JsonObject cp : u.courseProgress.values()) if (bool(cp, "isFinished")) finished++;
                return o("day", Math.max(1, u.studyDays.size()), "courseCount", finished, "wordCount", u.wordProgress.size());
            }

            // ---- works circle, comments, collections
            case "/mobile/user/writing_show/add": {
                User u = c.login();
                List<String> imgs = c.list("writingImages");
                if (imgs.isEmpty() && c.s("brief") == null) throw new ApiError(1001, "内容不能为空");
                newWork(u, c.s("brief"), imgs, null);
                return null;
            }
            case "/mobile/writing_show/get_list": return page(c, workList(null, c.user, null));
            case "/mobile/user/writing_show/get_my_list": { User u = c.login(); return page(c, workList(u, u, c.s("writingShowId"))); }
            case "/mobile/user/writing_show/delete": {
                User u = c.login();
                JsonObject w = works.get(c.need("writingId"));
                if (w == null || !u.id.equals(str(w, "userId"))) throw new ApiError(1004, "作品不存在");
                works.remove(str(w, "id"));
                workCollections.values().removeIf(wc -> str(w, "id").equals(str(wc, "writingId")));
                return null;
            }
            case "/mobile/writing_show/get_comment": {
                JsonObject tc = comments.get(c.need("commentId"));
                JsonObject w = works.get(c.need("writingShowId"));
                if (tc == null || w == null || !str(tc, "id").equals(str(w, "commentId"))) throw new ApiError(1004, "点评不存在");
                return tc;
            }
            case "/mobile/user/writing_show/share": {
                User u = c.login();
                List<String> imgs = c.list("writingImages");
                if (imgs.isEmpty()) throw new ApiError(1001, "缺少参数 writingImages");
                u.shares.add(o("id", next("sh"), "courseName", c.s("courseName"), "writingImages", imgs, "createDate", stamp()));
                return null;
            }
            case "/mobile/user/writing_show/get_my_share_list": return page(c, newest(c.login().shares, "createDate"));
            case "/mobile/user/collection/set_writing": {
                User u = c.login();
                String wid = c.need("writingId");
                if (!works.containsKey(wid)) throw new ApiError(1004, "作品不存在");
                JsonObject wc = flowerOf(u, wid);
                if (wc == null) {
                    wc = o("id", next("wc"), "userId", u.id, "writingId", wid, "createDate", stamp());
                    workCollections.put(str(wc, "id"), wc);
                }
                return new JsonPrimitive(str(wc, "id"));
            }
            case "/mobile/user/collection/cancel_writing": {
                User u = c.login();
                String id = c.need("collectionId");
                JsonObject wc = workCollections.get(id);
                if (wc == null || !u.id.equals(str(wc, "userId"))) wc = flowerOf(u, id);
                if (wc == null) throw new ApiError(1004, "收藏不存在");
                workCollections.remove(str(wc, "id"));
                return null;
            }
            case "/mobile/user/collection/get_writing_list": {
                User u = c.login();
                List<JsonElement> r = new ArrayList<>();
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject wc : workCollections.values()) if (u.id.equals(str(wc, "userId"))) mine.add(wc);
                for (JsonObject wc : newest(mine, "createDate"))
                    if (works.containsKey(str(wc, "writingId"))) r.add(workJson(works.get(str(wc, "writingId")), u));
                return page(c, r);
            }
            case "/mobile/user/collection/set_book": {
                User u = c.login();
                JsonObject b = book(c.need("bookId"));
                if (find(u.collectedBooks, "bookId", str(b, "id")) == null)
                    u.collectedBooks.add(o("id", next("cb"), "bookId", str(b, "id"), "bookName", str(b, "bookName"),
                            "bookImage", str(b, "bookBigImage"), "createDate", stamp()));
                return null;
            }
            case "/mobile/user/collection/cancel_book": {
                User u = c.login();
                String id = c.need("collectionId");
                JsonObject cb = find(u.collectedBooks, "id", id);
                if (cb == null) cb = find(u.collectedBooks, "bookId", id);
                if (cb == null) throw new ApiError(1004, "收藏不存在");
                u.collectedBooks.remove(cb);
                return null;
            }
            case "/mobile/user/collection/get_book_list": return page(c, newest(c.login().collectedBooks, "createDate"));

            // ---- homework
            case "/mobile/user/homework/get_list": {
                User u = c.login();
                List<JsonElement> r = new ArrayList<>();
                for (JsonObject h : newest(u.homework, "workDay")) {
                    JsonObject cr = courses.get(str(h, "courseId"));
                    r.add(o("id", str(h, "id"), "homeworkStatus", h.has("homeworkStatus") ? num(h, "homeworkStatus") : 0,
                            "courseImage", str(cr, "courseImage"), "courseName", str(cr, "courseName"),
                            "yearWeek", yearWeek(lng(h, "workDay")), "workDay", lng(h, "workDay"),
                            "writingShowId", str(h, "writingShowId"), "score", str(h, "score"), "video", str(cr, "video"),
                            "bookId", str(cr, "bookId"), "courseId", str(cr, "id")));
                }
                return page(c, r);
            }
            case "/mobile/user/homework/submit": {
                User u = c.login();
                JsonObject h = find(u.homework, "id", c.need("homeworkId"));
                if (h == null) throw new ApiError(1004, "作业不存在");
                if (h.has("writingShowId")) throw new ApiError(1005, "作业已提交");
                long now = System.currentTimeMillis();
                if (lng(h, "workDay") > now) throw new ApiError(6003, "作业还未开始");
                List<String> imgs = c.list("writingImages");
                if (imgs.isEmpty()) throw new ApiError(1001, "请上传作品图片");
                JsonObject w = newWork(u, c.s("brief"), imgs, str(h, "id"));
                h.addProperty("writingShowId", str(w, "id"));
                h.addProperty("homeworkStatus", now - lng(h, "workDay") <= 7 * DAY ? 1 : 2);
                h.addProperty("submitDate", now);
                return null;
            }
            case "/mobile/user/homework/get_record_list": {
                Map<String, List<Double>> byWeek = new LinkedHashMap<>();
                for (JsonObject h : newest(c.login().homework, "workDay"))
                    if (str(h, "score") != null)
                        byWeek.computeIfAbsent(yearWeek(lng(h, "workDay")), k -> new ArrayList<>()).add(dbl(h, "score"));
                JsonArray r = new JsonArray();
                for (Map.Entry<String, List<Double>> e : byWeek.entrySet()) {
                    double sum = 0;
                    for (double d : e.getValue()) sum += d;
                    r.add(o("id", "hr-" + e.getKey(), "yearWeek", e.getKey(), "avgScore",
                            String.format("%.1f", sum / e.getValue().size())));
                }
                return r;
            }
            case "/mobile/user/homework/get_weekly_record": {
                String yw = c.need("yearWeek");
                JsonArray r = new JsonArray();
                for (JsonObject h : c.login().homework) {
                    JsonObject w = works.get(str(h, "writingShowId"));
                    if (w != null && yw.equals(yearWeek(lng(h, "workDay"))))
                        r.add(o("yearWeek", yw, "workDay", String.valueOf(lng(h, "workDay")), "writingShowId", str(w, "id"),
                                "writingImages", w.getAsJsonArray("writingImages").get(0).getAsString(), "score", str(h, "score")));
                }
                return r;
            }

            // ---- search, feedback
            case "/mobile/search/set_record": {
                List<String> ws = c.list("wordList");
                (c.user == null ? guestSearches : c.user.searchRecords).addAll(ws);
                return null;
            }
            case "/mobile/user/feedback/add": {
                User u = c.login();
                if (c.s("description") == null) throw new ApiError(3001, "反馈内容不能为空");
                u.feedback.add(o("id", next("fb"), "name", c.s("name"), "description", c.s("description"),
                        "image", c.s("image"), "createDate", stamp()));
                return null;
            }

            // ---- bought things, billing
            case "/mobile/user/bought/check_word": {
                User u = c.login();
                return new JsonPrimitive(boughtWord(u, c.need("word")) != null);
            }
            case "/mobile/user/bought/get_book_list": return page(c, newest(c.login().boughtBooks, "createDate"));
            case "/mobile/user/bought/get_word_list": return page(c, newest(c.login().boughtWords, "createDate"));
            case "/mobile/user/recharge/recharge": {
                User u = c.login();
                JsonObject scale = find(objs(seed, "chargeScales"), "scaleType", c.need("type"));
                if (scale == null) throw new ApiError(1004, "充值档位不存在");
                JsonObject o = newOrder(u, "recharge", payType(c), Double.parseDouble(str(scale, "scaleType")
                        .replace("coin_recharge_", "")), num(scale, "value") + "妙币");
                o.addProperty("coins", num(scale, "value"));
                return payData(o);
            }
            case "/mobile/user/book_order/single_buy": {
                User u = c.login();
                JsonObject b = book(c.need("bookId"));
                if ("Bought".equals(boughtStatus(u, str(b, "id")))) throw new ApiError(5003, "已购买该课程");
                JsonObject o = newOrder(u, "book", payType(c), dbl(b, "price"), str(b, "bookName"));
                o.addProperty("bookId", str(b, "id"));
                return payData(o);
            }
            case "/mobile/user/book_order/group_buy_open": {
                User u = c.login();
                JsonObject b = book(c.need("bookId"));
                if (!bool(b, "isGroupBuy")) throw new ApiError(1005, "该课程不支持拼团");
                if (boughtStatus(u, str(b, "id")) != null && !"Expired".equals(boughtStatus(u, str(b, "id"))))
                    throw new ApiError(5003, "已购买或正在拼团");
                JsonObject o = newOrder(u, "group_open", payType(c), dbl(b, "groupBuyPrice"), str(b, "bookName"));
                String code;
                do {
                    code = "";
                    for (int i = 0; i < 4; i++) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32));
                } while (groupByCode(code) != null);
                JsonObject g = o("id", next("g"), "code", code, "bookId", str(b, "id"), "status", "Unpaid",
                        "order1", str(o, "id"), "createDate", stamp());
                groups.put(str(g, "id"), g);
                o.addProperty("bookId", str(b, "id"));
                o.addProperty("groupId", str(g, "id"));
                return o("groupBuyCode", code, "payInfo", payData(o));
            }
            case "/mobile/user/book_order/group_buy_join": {
                User u = c.login();
                JsonObject g = groupByCode(c.need("code"));
                if (g == null) throw new ApiError(1004, "拼团码不存在");
                if (!str(g, "bookId").equals(c.need("bookId"))) throw new ApiError(1004, "拼团码与课程不符");
                if (!"InProgress".equals(str(g, "status"))) throw new ApiError(1005, "该拼团不可参加");
                if (u.id.equals(str(orders.get(str(g, "order1")), "userId"))) throw new ApiError(1006, "不能参加自己发起的拼团");
                if ("Bought".equals(boughtStatus(u, str(g, "bookId")))) throw new ApiError(5003, "已购买该课程");
                JsonObject b = books.get(str(g, "bookId"));
                JsonObject o = newOrder(u, "group_join", null, dbl(b, "groupBuyPrice"), str(b, "bookName"));
                o.addProperty("bookId", str(b, "id"));
                o.addProperty("groupId", str(g, "id"));
                return new JsonPrimitive(str(o, "id"));
            }
            case "/mobile/user/book_order/group_buy_join_pay": {
                User u = c.login();
                JsonObject o = orders.get(c.need("orderId"));
                if (o == null || !u.id.equals(str(o, "userId")) || !"group_join".equals(str(o, "kind")))
                    throw new ApiError(1004, "订单不存在");
                if ("paid".equals(str(o, "status"))) throw new ApiError(5003, "订单已支付");
                if (!"InProgress".equals(str(groups.get(str(o, "groupId")), "status"))) throw new ApiError(1005, "该拼团不可参加");
                o.addProperty("payType", payType(c));
                return payData(o);
            }
            case "/mobile/user/book_order/get_group_buy_list": {
                User u = c.login();
                String want = c.need("groupBuyStatusType");
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject o : orders.values()) {
                    String kind = str(o, "kind");
                    if (!u.id.equals(str(o, "userId")) || !(kind.equals("group_open") || kind.equals("group_join"))) continue;
                    JsonObject g = groups.get(str(o, "groupId"));
                    String st = "unpaid".equals(str(o, "status")) ? "UnDone" : "Success".equals(str(g, "status")) ? "Success" : "InProgress";
                    if (st.equals(want)) mine.add(o);
                }
                List<JsonElement> r = new ArrayList<>();
                for (JsonObject o : newest(mine, "createDate")) r.add(groupJson(groups.get(str(o, "groupId")), o));
                return page(c, r);
            }
            case "/mobile/user/goods_order/payment": {
                User u = c.login();
                JsonObject o = orders.get(c.need("orderId"));
                if (o == null || !u.id.equals(str(o, "userId")) || !"goods".equals(str(o, "kind"))) throw new ApiError(1004, "订单不存在");
                if ("paid".equals(str(o, "status"))) throw new ApiError(5003, "订单已支付");
                return payData(o);
            }
            case "/mobile/user/word_order/buy": {
                User u = c.login();
                String word = c.need("word");
                if (u.tradePassword == null) throw new ApiError(5001, "请先设置交易密码");
                if (!u.tradePassword.equals(decrypt(c.need("password")))) throw new ApiError(5002, "交易密码错误");
                if (find(new ArrayList<>(words.values()), "word", word) == null) throw new ApiError(1004, "该字暂无视频");
                if (boughtWord(u, word) != null) throw new ApiError(5003, "已购买该字");
                int price = (int) dbl(seed.getAsJsonObject("initial"), "wordPrice");
                if (u.coins < price) throw new ApiError(5004, "妙币余额不足");
                u.coins -= price;
                bill(u, "BuyWord", -price);
                JsonObject o = newOrder(u, "word", "coin", price, word);
                o.addProperty("status", "paid");
                long now = stamp();
                u.boughtWords.add(o("id", str(o, "id"), "wordName", word, "boughtPrice", (double) price,
                        "createDate", now, "validDate", now + 365 * DAY));
                return null;
            }
            default:
                throw new ApiError(404, "no such endpoint: " + path);
        }
    }

    // ------------------------------------------------------------------ accounts

    private JsonElement smsCode(Call c) {
        String phone = checkPhone(c.need("phoneNum"));
        needJwt(c, phone);
        String type = c.need("captchaType");
        if ((type.equals("smsRegister") || type.equals("changePhone")) && users.containsKey(phone))
            throw new ApiError(2002, "该手机号已注册");
        if (type.equals("smsLogin") && !users.containsKey(phone)) throw new ApiError(2003, "该手机号未注册");
        sendSms(phone, type);
        return null;
    }

    private void sendSms(String phone, String purpose) {
        String code = String.format("%04d", rnd.nextInt(10000));
        smsCodes.put(phone + "|" + purpose, code);
        lastSms.put(phone, code);
        System.out.println("[stand-in SMS] to " + phone + " (" + purpose + "): " + code);
    }

    private void checkSms(String phone, String purpose, String code) {
        String want = smsCodes.get(phone + "|" + purpose);
        if (want == null || !want.equals(code)) throw new ApiError(2004, "验证码错误");
        smsCodes.remove(phone + "|" + purpose);
    }

    private static String checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) throw new ApiError(2001, "手机号格式错误");
        return phone;
    }

    private User newUser(String phone, String nickName, String grade, String address) {
        User u = new User();
        u.id = next("u");
        u.phone = phone;
        u.nickName = nickName;
        u.grade = grade != null && grade.matches("\\d+") ? Integer.valueOf(grade) : 1;
        u.address = address;
        u.createDate = stamp();
        users.put(phone, u);
        return u;
    }

    private JsonElement startSession(User u, Call c) {
        Session s = new Session(hex(16), String.valueOf(10000000 + rnd.nextInt(90000000)),
                c.s("mobileCode") == null ? "unknown" : c.s("mobileCode"), c.s("loginType") == null ? "mobile" : c.s("loginType"), u);
        sessions.put(s.token, s);
        return o("mobileCode", s.mobileCode, "token", s.token, "random", s.random, "loginType", s.loginType);
    }

    private String decrypt(String b64) {
        try {
            Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ci.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            return new String(ci.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject loginUser(User u) {
        return o("id", u.id, "phoneNumber", u.phone, "nickName", u.nickName, "userPortrait", u.portrait,
                "flower", flowers(u), "grade", u.grade, "schoolName", u.schoolName);
    }

    private JsonObject userDetail(User u) {
        long now = System.currentTimeMillis();
        int[] e = week(u, now);
        int mastered = 0;
        for (JsonObject wp : u.wordProgress.values()) if (dbl(wp, "gameScore") > 0) mastered++;
        int workCount = 0;
        for (JsonObject w : works.values()) if (u.id.equals(str(w, "userId"))) workCount++;
        boolean grouping = false;
        for (JsonObject b : books.values()) grouping |= "GroupBuying".equals(boughtStatus(u, str(b, "id")));
        int[] last = u.efficiency.get(yearWeek(now - 7 * DAY));
        return o("phoneNumber", u.phone, "nickName", u.nickName, "userPortrait", u.portrait, "grade", u.grade,
                "gender", u.gender, "birthday", u.birthday == null ? null : String.valueOf(u.birthday), "city", u.city,
                "flower", flowers(u), "coin", u.coins, "isSetTradePassword", u.tradePassword != null,
                "isBindingWeixin", u.unionId != null, "sumWord", (double) mastered, "sumLearnDay", (double) u.studyDays.size(),
                "isGroupBuying", grouping, "userEfficiency", o("minutes", e[0], "days", e[1], "share", e[2], "fullMark", e[3],
                        "optionalWord", e[4], "sumScore", score(e)),
                "efficiencyScaleList", seed.get("efficiencyScales"), "lastWeekScore", last == null ? 0.0 : score(last),
                "workCount", workCount, "studentClass", u.studentClass);
    }

    private int flowers(User u) {
        int n = u.flower;
        for (JsonObject wc : workCollections.values()) {
            JsonObject w = works.get(str(wc, "writingId"));
            if (w != null && u.id.equals(str(w, "userId"))) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------ study state

    /** The app's week key: Calendar YEAR + "-" + WEEK_OF_YEAR (default locale and zone). */
    static String yearWeek(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.WEEK_OF_YEAR);
    }

    static String day(long ms) { return new SimpleDateFormat("yyyy-MM-dd").format(ms); }

    static Long parseDay(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            throw new ApiError(1001, "日期格式错误: " + s);
        }
    }

    private int[] week(User u, long ms) { return u.efficiency.computeIfAbsent(yearWeek(ms), k -> new int[5]); }

    private void studied(User u) {
        long now = System.currentTimeMillis();
        if (u.studyDays.add(day(now))) week(u, now)[1]++;
    }

    /** Weighted efficiency score 0..100: each of the five measures counts up to 20 against its scale. */
    private double score(int[] e) {
        JsonArray scales = seed.getAsJsonArray("efficiencyScales");
        double s = 0;
        for (int i = 0; i < 5; i++) s += Math.min(1.0, e[i] / dbl(scales.get(i).getAsJsonObject(), "value")) * 20;
        return Math.round(s * 10) / 10.0;
    }

    private JsonObject touchCourse(User u, JsonObject course, Boolean finished) {
        String bookId = str(course, "bookId");
        JsonObject cp = u.courseProgress.get(str(course, "id"));
        if (cp == null) u.courseProgress.put(str(course, "id"), cp = o("id", next("cp"), "courseId", str(course, "id"),
                "bookId", bookId, "isFinished", false, "createDate", stamp()));
        if (finished != null) cp.addProperty("isFinished", finished);
        cp.addProperty("modifyDate", stamp());
        JsonObject bp = u.bookProgress.get(bookId);
        JsonObject b = books.get(bookId);
        if (bp == null) u.bookProgress.put(bookId, bp = o("id", next("bp"), "bookId", bookId, "bookName", str(b, "bookName"),
                "bookImage", str(b, "bookBigImage"), "isFinished", false, "createDate", stamp()));
        bp.addProperty("lastCourseId", str(course, "id"));
        bp.addProperty("lastCourseName", str(course, "courseName"));
        bp.addProperty("lastCourseImage", str(course, "courseImage"));
        bp.addProperty("modifyDate", stamp());
        return cp;
    }

    private int limit(String scaleType) {
        JsonObject s = find(objs(seed, "tryScales"), "scaleType", scaleType);
        return s == null ? 0 : num(s, "value");
    }

    private JsonElement tryCourse(Call c) {
        User u = c.login();
        JsonObject cr = course(c.need("courseId"));
        String bookId = c.need("bookId");
        if (!bookId.equals(str(cr, "bookId"))) throw new ApiError(1004, "课程不属于该书");
        String videoId = c.s("videoId") == null ? str(cr, "video") : c.s("videoId");
        boolean special = "special".equals(c.s("type"));
        Set<String> tried = special ? u.trySpecialCourses : u.tryNormalCourses;
        if (!"Bought".equals(boughtStatus(u, bookId)) && !tried.contains(str(cr, "id"))) {
            if (tried.size() >= limit(special ? "try_special_course" : "try_normal_course"))
                throw new ApiError(6001, "试学次数已用完，请购买课程");
            tried.add(str(cr, "id"));
        }
        return playAuth(videoId, str(cr, "courseName"));
    }

    private boolean canPlayCourse(User u, JsonObject cr) {
        if ("Bought".equals(boughtStatus(u, str(cr, "bookId")))) return true;
        if (u.tryNormalCourses.contains(str(cr, "id")) || u.trySpecialCourses.contains(str(cr, "id"))) return true;
        return find(u.homework, "courseId", str(cr, "id")) != null;
    }

    private boolean canPlayWord(User u, JsonObject w) {
        return canPlayCourse(u, courses.get(str(w, "courseId"))) || boughtWord(u, str(w, "word")) != null
                || u.tryWords.contains(str(w, "word"));
    }

    private JsonObject playAuth(String videoId, String title) {
        // playAuth here is Base64 of a JSON holding the video id, the issue time and a nonce.
        // Aliyun VOD issues an opaque credential that its player checks with the service instead.
        String auth = Base64.getEncoder().encodeToString(gson.toJson(o("videoId", videoId, "issued",
                System.currentTimeMillis(), "nonce", hex(4))).getBytes(StandardCharsets.UTF_8));
        return o("requestId", hex(8), "playAuth", auth, "videoMeta", o("coverURL", base + "/img/" + videoId + ".png",
                "duration", 60.0, "status", "Normal", "title", title, "videoId", videoId));
    }

    // ------------------------------------------------------------------ catalogue views

    private JsonObject homePage(User u) {
        JsonObject latestBought = null, latestProgress = null;
        if (u != null) {
            for (JsonObject b : newest(u.boughtBooks, "createDate"))
                if (lng(b, "validDate") > System.currentTimeMillis()) { latestBought = b; break; }
            List<JsonObject> p = newest(u.bookProgress.values(), "modifyDate");
            latestProgress = p.isEmpty() ? null : p.get(0);
        }
        int grade = u == null || u.grade == null ? 1 : u.grade;
        JsonObject withGrade = null;
        for (JsonObject b : books.values())
            if (num(b, "grade") == grade && "normal".equals(str(b, "type")) && withGrade == null)
                withGrade = o("bookId", str(b, "id"), "bookName", str(b, "bookName"), "bookBigImage", str(b, "bookBigImage"),
                        "bookSmallImage", str(b, "bookSmallImage"), "grade", grade, "type", "normal");
        return o("userBoughtBook", latestBought, "studyPlan", u == null ? null : u.studyPlan, "banners", seed.get("banners"),
                "qualityBookOutList", qualityList(), "bookProgress", latestProgress,
                "bookWithGrade", withGrade);
    }

    private JsonArray qualityList() {
        List<JsonObject> q = new ArrayList<>();
        for (JsonObject b : books.values()) if (b.has("quality")) q.add(b);
        q.sort(Comparator.comparingInt(b -> num(b, "quality")));
        JsonArray r = new JsonArray();
        for (JsonObject b : q)
            r.add(o("qualityId", "q" + str(b, "id"), "bookId", str(b, "id"), "bookName", str(b, "bookName"),
                    "bookSmallImage", str(b, "bookSmallImage"), "bookBigImage", str(b, "bookBigImage"),
                    "isGroupBuy", bool(b, "isGroupBuy"), "price", dbl(b, "price"), "groupBuyPrice", dbl(b, "groupBuyPrice"),
                    "brief", str(b, "brief"), "bookOrder", num(b, "quality"), "type", str(b, "type"),
                    "browseCount", num(b, "browseCount")));
        return r;
    }

    private JsonObject courseJson(JsonObject cr) {
        return o("id", str(cr, "id"), "unitId", str(cr, "unitId"), "unitOrder", cr.get("unitOrder"),
                "unitName", str(cr, "unitName"), "unitImage", str(cr, "unitImage"), "courseOrder", num(cr, "courseOrder"),
                "courseName", str(cr, "courseName"), "courseImage", str(cr, "courseImage"), "bookId", str(cr, "bookId"),
                "video", str(cr, "video"));
    }

    private JsonObject wordJson(JsonObject w) {
        return o("word", str(w, "word"), "wordId", str(w, "id"), "courseId", str(w, "courseId"), "bookId", str(w, "bookId"),
                "isMustLearn", bool(w, "isMustLearn"), "wordOrder", num(w, "wordOrder"), "videoUrl", str(w, "videoUrl"),
                "image", str(w, "image"), "teacher", str(w, "teacher"), "font", str(w, "font"), "tool", str(w, "tool"));
    }

    private JsonObject book(String id) {
        JsonObject b = books.get(id);
        if (b == null) throw new ApiError(1004, "课程不存在");
        return b;
    }

    private JsonObject course(String id) {
        JsonObject c = courses.get(id);
        if (c == null) throw new ApiError(1004, "课时不存在");
        return c;
    }

    private JsonObject courseByVideo(String v) {
        JsonObject c = find(new ArrayList<>(courses.values()), "video", v);
        if (c == null) throw new ApiError(1004, "视频不存在");
        return c;
    }

    private JsonObject wordByVideo(String v) {
        JsonObject w = find(new ArrayList<>(words.values()), "videoUrl", v);
        if (w == null) throw new ApiError(1004, "视频不存在");
        return w;
    }

    // ------------------------------------------------------------------ works

    private JsonObject newWork(User u, String brief, List<String> imgs, String homeworkId) {
        JsonObject w = o("id", next("ws"), "userId", u.id, "brief", brief, "writingImages", imgs, "createDate", stamp(),
                "homeworkId", homeworkId);
        works.put(str(w, "id"), w);
        return w;
    }

    private List<JsonElement> workList(User author, User viewer, String onlyId) {
        List<JsonObject> ws = new ArrayList<>();
        for (JsonObject w : works.values())
            if ((author == null || author.id.equals(str(w, "userId"))) && (onlyId == null || onlyId.equals(str(w, "id")))) ws.add(w);
        List<JsonElement> r = new ArrayList<>();
        for (JsonObject w : newest(ws, "createDate")) r.add(workJson(w, viewer));
        return r;
    }

    private JsonObject workJson(JsonObject w, User viewer) {
        User a = userById(str(w, "userId"));
        int count = 0;
        for (JsonObject wc : workCollections.values()) if (str(w, "id").equals(str(wc, "writingId"))) count++;
        JsonObject mine = viewer == null ? null : flowerOf(viewer, str(w, "id"));
        return o("id", str(w, "id"), "createDate", lng(w, "createDate"), "brief", str(w, "brief"),
                "writingImages", w.get("writingImages"), "userId", str(w, "userId"),
                "authorName", a == null ? null : a.nickName, "authorPortrait", a == null ? null : a.portrait,
                "authorGrade", a == null ? null : a.grade, "flowerCount", count,
                "collectionId", mine == null ? null : str(mine, "id"), "commentId", str(w, "commentId"),
                "schoolName", a == null ? null : a.schoolName);
    }

    /** The user's flower on a work, looked up by writing id or collection id. */
    private JsonObject flowerOf(User u, String id) {
        for (JsonObject wc : workCollections.values())
            if (u.id.equals(str(wc, "userId")) && (id.equals(str(wc, "writingId")) || id.equals(str(wc, "id")))) return wc;
        return null;
    }

    // ------------------------------------------------------------------ orders

    private String payType(Call c) {
        String t = c.need("payType");
        if (!t.equals("alipay") && !t.equals("weixin")) throw new ApiError(1001, "不支持的支付方式");
        return t;
    }

    private JsonObject newOrder(User u, String kind, String payType, double price, String subject) {
        JsonObject o = o("id", next("o"), "userId", u.id, "kind", kind, "payType", payType, "price", price,
                "subject", subject, "status", "unpaid", "createDate", stamp());
        orders.put(str(o, "id"), o);
        return o;
    }

    /** What PayUtil needs: the Alipay order string, or the WeChat pay map. */
    private JsonElement payData(JsonObject o) {
        // The map has the fields the WeChat SDK's pay request takes, but prepayid and sign are
        // made up rather than issued and signed by WeChat Pay, so the WeChat app would not accept
        // them as a real payment.
        if ("weixin".equals(str(o, "payType")))
            return o("appid", "wx-stand-in", "partnerid", "1900000109", "prepayid", "prepay-" + str(o, "id"),
                    "noncestr", hex(8), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "package", "Sign=WXPay", "sign", hex(16));
        try {
            // A real alipay.trade.app.pay order string carries out_trade_no, total_amount and
            // subject inside a biz_content JSON and is signed with the merchant key. Here they
            // stand as top-level parameters with a fixed sign.
            return new JsonPrimitive("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&out_trade_no="
                    + str(o, "id") + "&total_amount=" + String.format("%.2f", dbl(o, "price")) + "&subject="
                    + URLEncoder.encode(str(o, "subject"), "UTF-8") + "&sign=stand-in");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void grantBook(User u, String bookId, String payWay, double price) {
        if ("Bought".equals(boughtStatus(u, bookId))) return;
        JsonObject b = books.get(bookId);
        long now = stamp();
        u.boughtBooks.add(o("id", next("bb"), "bookId", bookId, "bookName", str(b, "bookName"), "bookImage",
                str(b, "bookBigImage"), "payWay", payWay, "boughtPrice", price, "createDate", now,
                "validDate", now + num(b, "validDays") * DAY));
        b.addProperty("buyCount", num(b, "buyCount") + 1);
    }

    /** "Bought", "Expired", "GroupBuying" (paid into a group still open) or null. */
    private String boughtStatus(User u, String bookId) {
        if (u == null) return null;
        String st = null;
        for (JsonObject b : u.boughtBooks)
            if (bookId.equals(str(b, "bookId")))
                st = lng(b, "validDate") > System.currentTimeMillis() ? "Bought" : st == null ? "Expired" : st;
        if ("Bought".equals(st)) return st;
        for (JsonObject o : orders.values())
            if (u.id.equals(str(o, "userId")) && bookId.equals(str(o, "bookId")) && "paid".equals(str(o, "status"))
                    && o.has("groupId") && "InProgress".equals(str(groups.get(str(o, "groupId")), "status")))
                return "GroupBuying";
        return st;
    }

    private JsonObject boughtWord(User u, String word) {
        for (JsonObject w : u.boughtWords)
            if (word.equals(str(w, "wordName")) && lng(w, "validDate") > System.currentTimeMillis()) return w;
        return null;
    }

    private void bill(User u, String name, int amount) {
        u.bills.add(o("id", next("bl"), "name", name, "modifyAmount", amount, "balance", u.coins, "createDate", stamp()));
    }

    private JsonObject groupByCode(String code) {
        for (JsonObject g : groups.values()) if (code.equalsIgnoreCase(str(g, "code"))) return g;
        return null;
    }

    private JsonObject groupJson(JsonObject g, JsonObject mine) {
        JsonObject o1 = orders.get(str(g, "order1"));
        JsonObject o2 = "group_join".equals(str(mine, "kind")) ? mine : g.has("order2") ? orders.get(str(g, "order2")) : null;
        User u1 = userById(str(o1, "userId")), u2 = o2 == null ? null : userById(str(o2, "userId"));
        JsonObject b = books.get(str(g, "bookId"));
        return o("groupBuyId", str(g, "id"), "groupBuyCode", str(g, "code"),
                "orderId1", str(o1, "id"), "order1UserId", u1.id, "order1Portrait", u1.portrait, "order1Nickname", u1.nickName,
                "orderId2", o2 == null ? null : str(o2, "id"), "order2UserId", u2 == null ? null : u2.id,
                "order2Portrait", u2 == null ? null : u2.portrait, "order2Nickname", u2 == null ? null : u2.nickName,
                "bookId", str(b, "id"), "bookName", str(b, "bookName"), "bookImage", str(b, "bookBigImage"),
                "createDate", lng(g, "createDate"), "successDate", g.has("successDate") ? lng(g, "successDate") : null,
                "payWay", str(mine, "payType"), "price", dbl(mine, "price"), "originalPrice", dbl(b, "price"),
                "isSuccess", "Success".equals(str(g, "status")), "isRefund", false);
    }

    // ------------------------------------------------------------------ small helpers

    private JsonArray page(Call c, List<? extends JsonElement> all) {
        int n = c.s("pageNum") == null ? 1 : Math.max(1, Integer.parseInt(c.s("pageNum")));
        int size = c.s("pageSize") == null ? 10 : Math.max(1, Integer.parseInt(c.s("pageSize")));
        JsonArray r = new JsonArray();
        for (int i = (n - 1) * size; i < Math.min(all.size(), n * size); i++) r.add(all.get(i));
        c.page = o("pageNum", n, "pageSize", size, "total", all.size(), "pages", (all.size() + size - 1) / size);
        return r;
    }

    /** Copy sorted by a time field, newest first (stable). */
    private static List<JsonObject> newest(Collection<JsonObject> in, String field) {
        List<JsonObject> r = new ArrayList<>(in);
        r.sort((a, b) -> Long.compare(lng(b, field), lng(a, field)));
        return r;
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    private static List<JsonElement> list(JsonArray a) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement e : a) r.add(e);
        return r;
    }

    private static List<JsonObject> objs(JsonObject j, String k) {
        List<JsonObject> r = new ArrayList<>();
        if (j.has(k)) for (JsonElement e : j.getAsJsonArray(k)) r.add(e.getAsJsonObject());
        return r;
    }

    private static JsonObject find(List<JsonObject> l, String k, String v) {
        for (JsonObject o : l) if (v.equals(str(o, k))) return o;
        return null;
    }

    /** Turns every "xxxDaysAgo": n into "xxx": now - n days, recursively. */
    private static void fixDates(JsonElement e, long now) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) fixDates(x, now);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (String k : new ArrayList<>(o.keySet())) {
            if (k.endsWith("DaysAgo") && o.get(k).isJsonPrimitive()) {
                o.addProperty(k.substring(0, k.length() - 7), now - (long) (o.get(k).getAsDouble() * DAY));
                o.remove(k);
            } else fixDates(o.get(k), now);
        }
    }

    /** A strictly increasing timestamp, so "newest first" orders calls made in the same millisecond. */
    private long stamp() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

    private String next(String prefix) { return prefix + (++seq); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) j.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else if (v instanceof Collection) {
                JsonArray a = new JsonArray();
                for (Object x : (Collection<?>) v) a.add(String.valueOf(x));
                j.add(k, a);
            } else j.addProperty(k, v.toString());
        }
        return j;
    }

    static String str(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long lng(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static int num(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double dbl(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
