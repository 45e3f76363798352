/*
 * MilevanStub: a small in-memory stand-in for the Milevan app's PHP server, for runs and tests.
 * It is NOT the real server. It was written from the app's callers (data/api/ApiService.kt and
 * data/model/*) and from the contract in api.md, and nothing else. Every answer is computed from
 * the requests it has received; all state lives in memory and is lost on stop().
 * Psalm text is not available here: tehillim_chapter.php answers each verse with a placeholder line
 * (the real number of verses per chapter comes from psalm_verse_counts.txt next to this file).
 * Plain JDK com.sun.net.httpserver + Gson, bound to 127.0.0.1.
 */
package com.milevan.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MilevanStub {

    public static final String COOKIE = "MILEVANSESS";
    private static final String ALEF_BET = "אבגדהוזחטיכלמנסעפצקרשת";
    private static final String[] LETTER_NAMES = {"אלף", "בית", "גימל", "דלת", "הא", "וו", "זין", "חית", "טית",
            "יוד", "כף", "למד", "מם", "נון", "סמך", "עין", "פא", "צדי", "קוף", "ריש", "שין", "תו"};
    private static final Map<Character, Character> FINALS = Map.of('ך', 'כ', 'ם', 'מ', 'ן', 'נ', 'ף', 'פ', 'ץ', 'צ');
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    // --- state -------------------------------------------------------------------------------
    private static final class User { int id; String username, displayName, salt, hash, createdAt; }
    private static final class Session { String csrf; Integer userId; }
    private static final class Slot { int index, k; String letter; boolean neshama; }
    private static final class Room {
        int id, target, creatorId; String title, dedType, dedText, deadline, joinCode, createdAt, creatorName;
        boolean isPublic; LocalDateTime deadlineAt; Set<Integer> members = new LinkedHashSet<>();
        boolean memorial; String deceasedName, dateHebrew, dateGregorian; List<Slot> slots = List.of();
    }
    private static final class Asg { int roomId, t, c, uid; boolean done; }
    private static final class Notif {
        int id, userId; String type, data, seenAt, resolvedAt, createdAt; Integer roomId, chapter, t, senderId;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final List<Asg> asgs = new ArrayList<>();
    private final List<Notif> notifs = new ArrayList<>();
    private final Set<Integer> pinned = new HashSet<>();
    private int nextUser = 1, nextRoom = 1, nextNotif = 1;

    private final String adminUsername;
    private final int[] verseCounts;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();

    // --- public API ----------------------------------------------------------------------------
    public static MilevanStub start(int port, String adminUsername) {
        try {
            MilevanStub stub = new MilevanStub(port, adminUsername);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start MilevanStub on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) {
        int port = Integer.getInteger("milevan.stub.port", 8080);
        String admin = System.getProperty("milevan.stub.admin", "admin");
        MilevanStub stub = start(port, admin);
        System.out.println(stub.baseUrl());
        // The server's dispatcher thread is not a daemon, so the JVM keeps running.
    }

    private MilevanStub(int port, String adminUsername) throws IOException {
        this.adminUsername = adminUsername == null ? "" : adminUsername.trim();
        this.verseCounts = loadVerseCounts();
        defineRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    private static int[] loadVerseCounts() throws IOException {
        InputStream in = MilevanStub.class.getResourceAsStream("psalm_verse_counts.txt");
        if (in == null) in = Files.newInputStream(Path.of("stubs/com/milevan/stub/psalm_verse_counts.txt"));
        List<Integer> counts = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) if (!line.isBlank()) counts.add(Integer.parseInt(line.trim()));
        }
        if (counts.size() != 150) throw new IllegalStateException("psalm_verse_counts.txt must have 150 lines");
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }

    // --- HTTP plumbing -------------------------------------------------------------------------
    private interface Action { Object run(Ctx c); }
    private record Route(String method, boolean user, boolean csrf, boolean admin, Action action) {}

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private final class Ctx {
        HttpExchange ex; String token; Session session; User user; JsonObject body = new JsonObject();
        Map<String, String> query = new HashMap<>();

        Integer qInt(String k) { try { return Integer.valueOf(query.get(k).trim()); } catch (Exception e) { return null; } }
        Integer bInt(String k) {
            JsonElement e = body.get(k);
            try { return e == null || e.isJsonNull() ? null : e.getAsInt(); } catch (Exception x) { return null; }
        }
        String bStr(String k) {
            JsonElement e = body.get(k);
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
        }
        Boolean bBool(String k) {
            JsonElement e = body.get(k);
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsBoolean();
        }
        /** Starts a new session for the user (or an anonymous one) and sets the cookie. */
        Session newSession(Integer userId) {
            if (token != null) sessions.remove(token);
            token = randomToken();
            session = new Session();
            session.csrf = randomToken();
            session.userId = userId;
            sessions.put(token, session);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
            return session;
        }
        String csrfOrNew() { return (session != null ? session : newSession(null)).csrf; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path.startsWith("/") ? path.substring(1) : path);
            if (route == null) throw new HttpError(404, "לא נמצא");
            if (!route.method.equals(ex.getRequestMethod())) throw new HttpError(405, "שיטה לא נתמכת");
            Ctx c = new Ctx();
            c.ex = ex;
            parseQuery(ex.getRequestURI().getRawQuery(), c.query);
            c.token = cookie(ex);
            c.session = c.token == null ? null : sessions.get(c.token);
            if (c.session == null) c.token = null;
            c.user = c.session == null || c.session.userId == null ? null : users.get(c.session.userId);
            if (route.user && c.user == null) throw new HttpError(401, "נדרשת התחברות");
            if (route.csrf && !c.session.csrf.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token")))
                throw new HttpError(403, "אסימון CSRF חסר או שגוי");
            if (route.admin && !isAdmin(c.user)) throw new HttpError(403, "למנהלים בלבד");
            if ("POST".equals(route.method)) {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!raw.isBlank()) {
                    JsonElement parsed;
                    try { parsed = JsonParser.parseString(raw); } catch (Exception e) { throw new HttpError(400, "גוף בקשה לא תקין"); }
                    if (parsed.isJsonObject()) c.body = parsed.getAsJsonObject();
                }
            }
            out = route.action.run(c);
        } catch (HttpError e) {
            code = e.code;
            out = obj("ok", false, "error", e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = obj("ok", false, "error", "שגיאת שרת: " + e);
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
            }
        return null;
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> fail(String error) { return obj("ok", false, "error", error); }

    private static Map<String, Object> ok() { return obj("ok", true, "error", null); }

    private static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String now() { return LocalDateTime.now().format(ISO); }

    private void get(String path, boolean user, boolean admin, Action a) { routes.put(path, new Route("GET", user, false, admin, a)); }

    private void post(String path, boolean user, boolean csrf, boolean admin, Action a) {
        routes.put(path, new Route("POST", user, csrf, admin, a));
    }

    // --- routes --------------------------------------------------------------------------------
    private void defineRoutes() {
        post("api/auth/login.php", false, false, false, this::login);
        post("api/auth/register.php", false, false, false, this::register);
        get("api/auth/me.php", false, false, this::me);
        post("api/auth/logout.php", true, false, false, c -> { sessions.remove(c.token); return ok(); });
        get("api/tehillim_chapter.php", true, false, this::chapter);
        get("api/status.php", true, false, this::status);
        get("api/rooms/list.php", true, false, this::listRooms);
        get("api/rooms/show.php", true, false, this::showRoom);
        post("api/rooms/create.php", true, true, false, this::createRoom);
        post("api/rooms/create_memorial.php", true, true, false, this::createMemorial);
        post("api/rooms/join.php", true, true, false, this::join);
        post("api/rooms/delete.php", true, true, false, this::deleteRoom);
        post("api/take.php", true, true, false, this::take);
        post("api/complete.php", true, true, false, this::complete);
        post("api/release.php", true, true, false, this::release);
        post("api/leave.php", true, true, false, this::leave);
        post("api/nudge.php", true, true, false, this::nudge);
        post("api/profile/update.php", true, true, false, this::updateProfile);
        get("api/notifications.php", true, false, this::notifications);
        get("api/notifications_count.php", true, false, c -> obj("unread", unread(c.user.id)));
        post("api/notification_respond.php", true, true, false, this::respond);
        get("api/admin/users.php", true, true, this::adminUsers);
        post("api/admin/delete_user.php", true, true, true, this::adminDeleteUser);
        post("api/admin/pin_room.php", true, true, true, this::adminPinRoom);
    }

    // --- auth ----------------------------------------------------------------------------------
    private boolean isAdmin(User u) { return u != null && !adminUsername.isEmpty() && u.username.equalsIgnoreCase(adminUsername); }

    private Map<String, Object> userJson(User u) {
        return obj("id", u.id, "username", u.username, "display_name", u.displayName, "is_guest", false, "is_admin", isAdmin(u));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Base64.getDecoder().decode(salt));
            return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private User findUser(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private Map<String, Object> authFail(Ctx c, String error) {
        return obj("ok", false, "user", null, "csrf", c.csrfOrNew(), "joined_room", null, "error", error);
    }

    private Map<String, Object> authOk(Ctx c, User u, Integer joinedRoom) {
        Session s = c.newSession(u.id);
        return obj("ok", true, "user", userJson(u), "csrf", s.csrf, "joined_room", joinedRoom, "error", null);
    }

    private Object login(Ctx c) {
        String username = c.bStr("username"), password = c.bStr("password");
        User u = username == null ? null : findUser(username.trim());
        if (u == null || password == null || !MessageDigest.isEqual(
                hash(u.salt, password).getBytes(StandardCharsets.UTF_8), u.hash.getBytes(StandardCharsets.UTF_8)))
            return authFail(c, "שם משתמש או סיסמה שגויים");
        return authOk(c, u, null);
    }

    private Object register(Ctx c) {
        String username = trim(c.bStr("username")), display = trim(c.bStr("display_name")), password = c.bStr("password");
        String invite = trim(c.bStr("invite_code"));
        if (username.isEmpty()) return authFail(c, "יש להזין שם משתמש");
        if (findUser(username) != null) return authFail(c, "שם המשתמש כבר תפוס");
        if (display.length() < 2 || display.length() > 80) return authFail(c, "השם להצגה חייב להכיל 2–80 תווים");
        if (password == null || password.isEmpty()) return authFail(c, "יש להזין סיסמה");
        Room invited = null;
        if (!invite.isEmpty() && (invited = roomByCode(invite)) == null) return authFail(c, "קוד ההזמנה אינו תקין");
        User u = new User();
        u.id = nextUser++;
        u.username = username;
        u.displayName = display;
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        u.salt = Base64.getEncoder().encodeToString(salt);
        u.hash = hash(u.salt, password);
        u.createdAt = now();
        users.put(u.id, u);
        if (invited != null) invited.members.add(u.id);
        return authOk(c, u, invited == null ? null : invited.id);
    }

    private Object me(Ctx c) {
        String csrf = c.csrfOrNew();
        return obj("user", c.user == null ? null : userJson(c.user), "csrf", csrf,
                "unread_notifications", c.user == null ? 0 : unread(c.user.id));
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private Object updateProfile(Ctx c) {
        String name = trim(c.bStr("display_name"));
        if (name.length() < 2 || name.length() > 80) return fail("השם להצגה חייב להכיל 2–80 תווים");
        c.user.displayName = name;
        return ok();
    }

    // --- chapters text -------------------------------------------------------------------------
    private Object chapter(Ctx c) {
        Integer ch = c.qInt("chapter");
        if (ch == null || ch < 1 || ch > 150) throw new HttpError(404, "פרק לא קיים");
        List<String> verses = new ArrayList<>();
        for (int v = 1; v <= verseCounts[ch - 1]; v++) verses.add("תהילים " + ch + ", פסוק " + v + " (טקסט חלופי)");
        return obj("chapter", ch, "verses", verses);
    }

    // --- room helpers --------------------------------------------------------------------------
    private Room roomByCode(String code) {
        for (Room r : rooms.values()) if (r.joinCode.equalsIgnoreCase(code.trim())) return r;
        return null;
    }

    private String newJoinCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
            if (roomByCode(sb.toString()) == null) return sb.toString();
        }
    }

    private int copies(Room r) { return r.memorial ? 1 : r.target; }

    private int maxChapter(Room r) { return r.memorial ? r.slots.size() : 150; }

    private int total(Room r) { return copies(r) * maxChapter(r); }

    private List<Asg> roomAsgs(Room r) {
        List<Asg> out = new ArrayList<>();
        for (Asg a : asgs) if (a.roomId == r.id) out.add(a);
        out.sort(Comparator.comparingInt((Asg a) -> a.t).thenComparingInt(a -> a.c));
        return out;
    }

    private Asg findAsg(Room r, int t, int ch) {
        for (Asg a : asgs) if (a.roomId == r.id && a.t == t && a.c == ch) return a;
        return null;
    }

    private boolean isOpen(Room r) {
        if (r.deadlineAt != null && LocalDateTime.now().isAfter(r.deadlineAt)) return false;
        return roomAsgs(r).stream().filter(a -> a.done).count() < total(r);
    }

    private int defaultIndex(Room r) {
        Map<Integer, Integer> held = new HashMap<>();
        for (Asg a : roomAsgs(r)) held.merge(a.t, 1, Integer::sum);
        for (int t = 0; t < copies(r); t++) if (held.getOrDefault(t, 0) < maxChapter(r)) return t;
        return 0;
    }

    private String displayName(int userId) {
        User u = users.get(userId);
        return u == null ? null : u.displayName;
    }

    private static LocalDateTime parseDeadline(String s) {
        String v = s.trim().replace(' ', 'T');
        try { return OffsetDateTime.parse(v).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(); } catch (Exception ignored) { }
        try { return LocalDateTime.parse(v); } catch (Exception ignored) { }
        try { return LocalDate.parse(v).atTime(23, 59, 59); } catch (Exception ignored) { }
        return null;
    }

    private Map<String, Object> roomBase(Room r, User me) {
        User creator = users.get(r.creatorId);
        return obj("id", r.id, "title", r.title, "dedication_type", r.dedType, "dedication_text", r.dedText,
                "target_tehillim_count", r.target, "deadline_at", r.deadline, "status", isOpen(r) ? "open" : "closed",
                "is_public", r.isPublic ? 1 : 0, "join_code", r.joinCode,
                "creator_name", creator != null ? creator.displayName : r.creatorName,
                "is_member", r.members.contains(me.id), "room_type", r.memorial ? "memorial" : "regular",
                "is_pinned", pinned.contains(r.id), "creator_is_admin", isAdmin(creator));
    }

    private List<Map<String, Object>> asgJson(Room r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Asg a : roomAsgs(r)) out.add(obj("t", a.t, "c", a.c, "uid", a.uid, "name", displayName(a.uid), "done", a.done));
        return out;
    }

    private Room roomOr404(Integer id) {
        Room r = rooms.get(id);
        if (r == null) throw new HttpError(404, "החדר לא נמצא");
        return r;
    }

    // --- rooms ---------------------------------------------------------------------------------
    private Object listRooms(Ctx c) {
        List<Room> visible = new ArrayList<>();
        for (Room r : rooms.values()) if (r.isPublic || r.members.contains(c.user.id)) visible.add(r);
        visible.sort(Comparator.comparing((Room r) -> !pinned.contains(r.id)).thenComparing(r -> -r.id));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Room r : visible) {
            Map<String, Object> m = roomBase(r, c.user);
            List<Asg> as = roomAsgs(r);
            m.put("taken_count", as.size());
            m.put("done_count", (int) as.stream().filter(a -> a.done).count());
            m.put("my_taken", (int) as.stream().filter(a -> a.uid == c.user.id).count());
            m.put("my_done", (int) as.stream().filter(a -> a.uid == c.user.id && a.done).count());
            m.put("priority", pinned.contains(r.id) ? 1 : 0);
            out.add(m);
        }
        return obj("rooms", out);
    }

    private Object showRoom(Ctx c) {
        Room r = roomOr404(c.qInt("id"));
        Map<String, Object> m = roomBase(r, c.user);
        m.put("is_owner", r.creatorId == c.user.id);
        m.put("default_tehillim_index", defaultIndex(r));
        Object memorial = null;
        if (r.memorial) {
            List<Map<String, Object>> slots = new ArrayList<>();
            StringBuilder letters = new StringBuilder();
            for (Slot s : r.slots) {
                letters.append(s.letter);
                slots.add(obj("index", s.index, "letter", s.letter, "letter_name", LETTER_NAMES[s.k],
                        "verse_start", 8 * s.k + 1, "verse_end", 8 * s.k + 8, "is_neshama", s.neshama));
            }
            memorial = obj("deceased_name", r.deceasedName, "memorial_date_hebrew", r.dateHebrew,
                    "memorial_date_gregorian", r.dateGregorian, "slot_string", letters.toString(), "slots", slots);
        }
        m.put("memorial", memorial);
        return obj("room", m, "assignments", asgJson(r), "me", c.user.id);
    }

    private Object status(Ctx c) {
        Room r = roomOr404(c.qInt("room_id"));
        List<Asg> as = roomAsgs(r);
        return obj("taken", as.size(), "done", (int) as.stream().filter(a -> a.done).count(), "total", total(r),
                "assignments", asgJson(r), "me", c.user.id);
    }

    private Room newRoom(User creator, String title, boolean isPublic) {
        Room r = new Room();
        r.id = nextRoom++;
        r.title = title;
        r.isPublic = isPublic;
        r.joinCode = newJoinCode();
        r.creatorId = creator.id;
        r.creatorName = creator.displayName;
        r.createdAt = now();
        r.members.add(creator.id);
        rooms.put(r.id, r);
        return r;
    }

    private Object createRoom(Ctx c) {
        String title = trim(c.bStr("title"));
        Integer target = c.bInt("target_tehillim_count");
        String deadline = trim(c.bStr("deadline_at"));
        if (title.isEmpty()) return fail("יש להזין כותרת");
        if (target == null || target < 1) return fail("מספר ספרי התהילים חייב להיות לפחות 1");
        LocalDateTime deadlineAt = deadline.isEmpty() ? null : parseDeadline(deadline);
        if (!deadline.isEmpty() && deadlineAt == null) return fail("מועד הסיום אינו תקין");
        Room r = newRoom(c.user, title, Boolean.TRUE.equals(c.bBool("is_public")));
        r.dedType = c.bStr("dedication_type") == null ? "" : c.bStr("dedication_type");
        r.dedText = c.bStr("dedication_text");
        r.target = target;
        r.deadline = deadline.isEmpty() ? null : deadline;
        r.deadlineAt = deadlineAt;
        return obj("ok", true, "room_id", r.id, "join_code", r.joinCode, "error", null);
    }

    private Object createMemorial(Ctx c) {
        String name = trim(c.bStr("deceased_name"));
        String mode = c.bStr("date_mode") == null ? "none" : c.bStr("date_mode");
        if (!List.of("hebrew", "gregorian", "none").contains(mode)) return fail("סוג התאריך אינו תקין");
        List<Slot> slots = new ArrayList<>();
        for (char ch : name.toCharArray()) {
            int k = ALEF_BET.indexOf(FINALS.getOrDefault(ch, ch));
            if (k >= 0) slots.add(slot(slots.size(), k, false));
        }
        if (slots.isEmpty()) return fail("יש להזין את שם הנפטר באותיות עבריות");
        for (char ch : "נשמה".toCharArray()) slots.add(slot(slots.size(), ALEF_BET.indexOf(ch), true));
        Room r = newRoom(c.user, "לעילוי נשמת " + name, Boolean.TRUE.equals(c.bBool("is_public")));
        r.memorial = true;
        r.dedType = "iluy";
        r.target = 1;
        r.deceasedName = name;
        r.slots = slots;
        r.dateHebrew = "hebrew".equals(mode) ? c.bStr("date_hebrew") : null;
        r.dateGregorian = "gregorian".equals(mode) ? c.bStr("date_gregorian") : null;
        return obj("ok", true, "room_id", r.id, "join_code", r.joinCode,
                "share_url", "https://links.example/room/invite?code=" + r.joinCode, "error", null);
    }

    private static Slot slot(int index, int k, boolean neshama) {
        Slot s = new Slot();
        s.index = index;
        s.k = k;
        s.letter = String.valueOf(ALEF_BET.charAt(k));
        s.neshama = neshama;
        return s;
    }

    private Object join(Ctx c) {
        String code = trim(c.bStr("code"));
        Room r = code.isEmpty() ? null : roomByCode(code);
        if (r == null) return obj("ok", false, "room_id", null, "error", "קוד החדר אינו תקין");
        r.members.add(c.user.id);
        return obj("ok", true, "room_id", r.id, "error", null);
    }

    private Object deleteRoom(Ctx c) {
        Room r = rooms.get(c.bInt("room_id"));
        if (r == null) return fail("החדר לא נמצא");
        if (r.creatorId != c.user.id && !isAdmin(c.user)) return fail("רק יוצר החדר או מנהל יכולים למחוק אותו");
        rooms.remove(r.id);
        asgs.removeIf(a -> a.roomId == r.id);
        pinned.remove(r.id);
        return ok();
    }

    private Object leave(Ctx c) {
        Room r = rooms.get(c.bInt("room_id"));
        if (r == null) return fail("החדר לא נמצא");
        if (!r.members.remove(c.user.id)) return fail("אינך חבר בחדר זה");
        asgs.removeIf(a -> a.roomId == r.id && a.uid == c.user.id && !a.done);
        return ok();
    }

    // --- chapters ------------------------------------------------------------------------------
    private Object take(Ctx c) {
        Room r = rooms.get(c.bInt("room_id"));
        Integer t = c.bInt("tehillim_index");
        JsonElement chs = c.body.get("chapters");
        if (r == null) return takeFail("החדר לא נמצא");
        if (!isOpen(r)) return takeFail("החדר סגור");
        if (t == null || t < 0 || t >= copies(r)) return takeFail("מספר הספר אינו תקין");
        if (chs == null || !chs.isJsonArray() || chs.getAsJsonArray().isEmpty()) return takeFail("לא נבחרו פרקים");
        Set<Integer> wanted = new LinkedHashSet<>();
        for (JsonElement e : (JsonArray) chs) {
            Integer ch;
            try { ch = e.getAsInt(); } catch (Exception x) { ch = null; }
            if (ch == null || ch < 1 || ch > maxChapter(r)) return takeFail("מספר הפרק אינו תקין");
            wanted.add(ch);
        }
        boolean joined = r.members.add(c.user.id);
        List<Integer> taken = new ArrayList<>(), conflicts = new ArrayList<>();
        for (int ch : wanted) {
            if (findAsg(r, t, ch) != null) { conflicts.add(ch); continue; }
            Asg a = new Asg();
            a.roomId = r.id; a.t = t; a.c = ch; a.uid = c.user.id;
            asgs.add(a);
            taken.add(ch);
        }
        return obj("ok", true, "taken", taken, "conflicts", conflicts, "joined", joined, "error", null);
    }

    private static Map<String, Object> takeFail(String error) {
        return obj("ok", false, "taken", null, "conflicts", null, "joined", null, "error", error);
    }

    /** Finds room + assignment named by a ChapterActionRequest; returns an error message or null. */
    private String locate(Ctx c, Object[] out, boolean needOpen) {
        Room r = rooms.get(c.bInt("room_id"));
        Integer t = c.bInt("tehillim_index"), ch = c.bInt("chapter");
        if (r == null) return "החדר לא נמצא";
        if (needOpen && !isOpen(r)) return "החדר סגור";
        Asg a = t == null || ch == null ? null : findAsg(r, t, ch);
        if (a == null) return "הפרק אינו תפוס";
        out[0] = r;
        out[1] = a;
        return null;
    }

    private Object complete(Ctx c) {
        Object[] found = new Object[2];
        String err = locate(c, found, true);
        if (err != null) return fail(err);
        Asg a = (Asg) found[1];
        if (a.uid != c.user.id) return fail("הפרק אינו שמור לך");
        a.done = !Boolean.FALSE.equals(c.bBool("done"));
        return ok();
    }

    private Object release(Ctx c) {
        Object[] found = new Object[2];
        String err = locate(c, found, true);
        if (err != null) return fail(err);
        Room r = (Room) found[0];
        Asg a = (Asg) found[1];
        if (a.uid != c.user.id && r.creatorId != c.user.id) return fail("אפשר לשחרר רק פרק שלך");
        asgs.remove(a);
        return ok();
    }

    private Object nudge(Ctx c) {
        Object[] found = new Object[2];
        String err = locate(c, found, false);
        if (err != null) return fail(err);
        Room r = (Room) found[0];
        Asg a = (Asg) found[1];
        if (a.done) return fail("הפרק כבר נקרא");
        if (a.uid == c.user.id) return fail("אי אפשר לשלוח תזכורת לעצמך");
        Notif n = new Notif();
        n.id = nextNotif++;
        n.userId = a.uid;
        n.type = "nudge";
        n.roomId = r.id; n.chapter = a.c; n.t = a.t; n.senderId = c.user.id;
        n.createdAt = now();
        notifs.add(n);
        return ok();
    }

    // --- notifications -------------------------------------------------------------------------
    private int unread(int userId) {
        return (int) notifs.stream().filter(n -> n.userId == userId && n.seenAt == null).count();
    }

    private Object notifications(Ctx c) {
        List<Map<String, Object>> out = new ArrayList<>();
        String now = now();
        for (int i = notifs.size() - 1; i >= 0; i--) {
            Notif n = notifs.get(i);
            if (n.userId != c.user.id) continue;
            Room r = n.roomId == null ? null : rooms.get(n.roomId);
            // Answered as they were before this listing; the listing then marks them seen.
            out.add(obj("id", n.id, "type", n.type, "room_id", n.roomId, "chapter", n.chapter, "tehillim_index", n.t,
                    "sender_id", n.senderId, "data", n.data, "seen_at", n.seenAt, "resolved_at", n.resolvedAt,
                    "created_at", n.createdAt, "room_title", r == null ? null : r.title,
                    "sender_name", n.senderId == null ? null : displayName(n.senderId)));
            if (n.seenAt == null) n.seenAt = now;
        }
        return obj("notifications", out, "now", now);
    }

    private Object respond(Ctx c) {
        Integer id = c.bInt("notif_id");
        String action = c.bStr("action");
        Notif n = notifs.stream().filter(x -> id != null && x.id == id && x.userId == c.user.id).findFirst().orElse(null);
        if (n == null || !"nudge".equals(n.type)) return respondFail("ההתראה לא נמצאה");
        if (!"complete".equals(action) && !"release".equals(action)) return respondFail("פעולה לא מוכרת");
        if (n.resolvedAt != null) return respondFail("ההתראה כבר טופלה");
        Room r = n.roomId == null ? null : rooms.get(n.roomId);
        boolean applied = false;
        if (r != null && isOpen(r)) {
            Asg a = findAsg(r, n.t, n.chapter);
            if (a != null && a.uid == c.user.id) {
                if ("complete".equals(action)) a.done = true; else asgs.remove(a);
                applied = true;
            }
        }
        n.resolvedAt = now();
        if (n.seenAt == null) n.seenAt = n.resolvedAt;
        return obj("ok", true, "action_applied", applied, "room_open", r != null && isOpen(r), "error", null);
    }

    private static Map<String, Object> respondFail(String error) {
        return obj("ok", false, "action_applied", false, "room_open", false, "error", error);
    }

    // --- admin ---------------------------------------------------------------------------------
    private Object adminUsers(Ctx c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User u : users.values()) {
            out.add(obj("id", u.id, "username", u.username, "display_name", u.displayName, "email", null,
                    "is_admin", isAdmin(u), "is_guest", false, "created_at", u.createdAt,
                    "rooms_owned", (int) rooms.values().stream().filter(r -> r.creatorId == u.id).count(),
                    "rooms_member", (int) rooms.values().stream().filter(r -> r.members.contains(u.id)).count(),
                    "chapters_taken", (int) asgs.stream().filter(a -> a.uid == u.id).count(),
                    "chapters_done", (int) asgs.stream().filter(a -> a.uid == u.id && a.done).count()));
        }
        return obj("users", out, "total", out.size());
    }

    private Object adminDeleteUser(Ctx c) {
        Integer id = c.bInt("user_id");
        if (id != null && id == c.user.id) return fail("אי אפשר למחוק את עצמך");
        User u = users.remove(id);
        if (u == null) return fail("המשתמש לא נמצא");
        sessions.values().removeIf(s -> u.id == (s.userId == null ? -1 : s.userId));
        for (Room r : rooms.values()) r.members.remove(u.id);
        asgs.removeIf(a -> a.uid == u.id);
        notifs.removeIf(n -> n.userId == u.id);
        return ok();
    }

    private Object adminPinRoom(Ctx c) {
        Room r = rooms.get(c.bInt("room_id"));
        String action = c.bStr("action");
        if (r == null) return obj("ok", false, "pinned", false, "error", "החדר לא נמצא");
        if ("pin".equals(action)) pinned.add(r.id);
        else if ("unpin".equals(action)) pinned.remove(r.id);
        else return obj("ok", false, "pinned", pinned.contains(r.id), "error", "פעולה לא מוכרת");
        return obj("ok", true, "pinned", pinned.contains(r.id), "error", null);
    }
}
