/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server on the JDK's HttpServer
 * with Gson that serves every endpoint the app calls under http://127.0.0.1:PORT/api/v5/, the files
 * uploaded to it (/uploads/), the avatar and logo images it names (/avatar/, /images/) and the
 * legal-text pages (/legalis). It binds 127.0.0.1 only, keeps all state in memory and is seeded from
 * seed.json beside this class on the class path. An account becomes pro only through an order of a
 * pro product (orderFromPlayStore, or an order the sync carries), and an order is granted only for a
 * purchase the store stand-in completed as paid.
 */
package localserver;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LocalServer {

    // Free accounts: 2 card sets (ActivityEditCardBox offers pro from the third on) of up to 200 cards
    // (ActivityEditCard's 200-card pro prompt). The app names no pro limits; these two are chosen.
    static final int FREE_BOXES = 2, PRO_BOXES = 100, FREE_CARDS = 200, PRO_CARDS = 1000;
    static final String[] ADDITIONS = {"firstAddition", "secondAddition", "thirdAddition", "fourthAddition",
            "fifthAddition", "sixthAddition", "seventhAddition", "eighthAddition", "ninthAddition", "tenthAddition"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    // A 1x1 grey PNG: every avatar and logo URL the server hands out shows it.
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOYOXMmAAOaAcwxmLe2AAAAAElFTkSuQmCC");

    static class User {
        int id, uniId, pushPlanBy;
        String name, email, password, proTill = "0000-00-00";
        long uniSetAt, lastSync;
        JsonObject settings;
        Set<Integer> friends = new LinkedHashSet<>(), requestsFrom = new LinkedHashSet<>();
        Set<Integer> active = new LinkedHashSet<>(), inactive = new LinkedHashSet<>();
        Map<Integer, JsonObject> boxPrefs = new HashMap<>(), cardPrefs = new HashMap<>();
        Map<Integer, Long> touched = new HashMap<>(); // box id -> when all its cards must go out again
        List<long[]> answers = new ArrayList<>();     // {card id, epoch millis, known 0/1/2}, oldest first
        Set<String> answerKeys = new HashSet<>();
        List<JsonObject> folders = new ArrayList<>(), packages = new ArrayList<>(), notes = new ArrayList<>();
        List<String> messages = new ArrayList<>();   // told with the next sync
    }

    static class Box {
        int id, creatorId, owner, copyOf, vendorKey;
        boolean bought;
        long created = System.currentTimeMillis() / 1000;
        JsonObject data;
        Set<Integer> invited = new HashSet<>(), requests = new HashSet<>();
        List<Integer> cats = new ArrayList<>();
    }

    static class Card {
        int id, box, copyOf, createdBy;
        long created = System.currentTimeMillis() / 1000, changedAt;
        String changedBy = "";
        boolean deleted;
        JsonObject data = json("question", "", "answer", "", "multipleChoice", false,
                "multipleChoiceAnswers", new JsonArray(), "orderIndex", 0, "rating", 0);
        List<Integer> cats = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
    }

    static class Reply {
        int status;
        String type, auth;
        byte[] data;

        Reply(int status, String type, Object body) {
            this.status = status;
            this.type = type;
            data = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(UTF_8);
        }
    }

    /** A user's state of one card, replayed from the answers the sync uploaded as CardDatabase.answerCard moves it. */
    static class Progress {
        int level, inRow, known, notKnown, half, last, wait = -1;
        long first, played, lastKnown, planned;

        Progress(User u, Card c, long until) {
            JsonObject bp = prefs(u.boxPrefs, c.box), s = bool(bp, "customScheduleActive", false) ? bp : u.settings;
            int delay = num(prefs(u.cardPrefs, c.id), "delay", 0);
            for (long[] a : u.answers) {
                if (a[0] != c.id || a[1] > until) continue;
                long t = a[1];
                boolean due = planned == 0 || interval(s, level) + delay - ChronoUnit.DAYS.between(day(planned), day(t)) <= 0;
                if (first == 0) first = t;
                played = t;
                last = (int) a[2];
                if (a[2] == 1) {
                    inRow++;
                    known++;
                    lastKnown = t;
                    if (!due && !bool(u.settings, "increaseStudyLevelAlways", false)) continue;
                    level++;
                } else {
                    inRow = 0;
                    if (a[2] == 0) notKnown++; else half++;
                    level = a[2] == 0 && !bool(u.settings, "downgradeOneLevel", false) ? 0 : Math.max(0, level - 1);
                }
                planned = t;
                wait = interval(s, level);
            }
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String root;
    private final JsonObject seed;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Box> boxes = new LinkedHashMap<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> categories = new HashMap<>();
    private final Map<String, Integer> keywordIds = new HashMap<>();
    private final Map<String, Integer> tmp = new HashMap<>();   // temporary client id -> server id
    private final Map<String, Integer> orders = new HashMap<>(); // order id -> user id
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonObject> news = new ArrayList<>();
    private int nextId = 1000;
    private long clock;

    private LocalServer(int port) throws IOException {
        seed = JsonParser.parseReader(new InputStreamReader(
                LocalServer.class.getResourceAsStream("seed.json"), UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            addUser(num(o, "userId", 0), str(o, "userName"), str(o, "email"), null);
        }
        for (JsonElement e : seed.getAsJsonArray("boxes")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Box b = addBox(o.remove("id").getAsInt(), o.remove("creatorId").getAsInt());
            for (JsonElement c : o.remove("categories").getAsJsonArray()) newCategory(b, c.getAsString());
            for (JsonElement c : o.remove("cards").getAsJsonArray()) {
                Card card = newCard(b, b.creatorId, "");
                content(card, c.getAsJsonObject());
                for (JsonElement name : arr(c.getAsJsonObject(), "categories"))
                    for (int id : b.cats) if (name.getAsString().equals(str(categories.get(id), "categoryName"))) card.cats.add(id);
            }
            o.entrySet().forEach(en -> b.data.add(en.getKey(), en.getValue()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    public String apiUrl() {
        return root + "api/v5/";
    }

    public String legalisUrl() {
        return root + "legalis";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Whether the account with this user name or e-mail address is pro today. */
    public synchronized boolean isPro(String login) {
        User u = find(login);
        return u != null && isPro(u);
    }

    /** Whether an account with this user name or e-mail address exists. */
    public synchronized boolean hasAccount(String login) {
        return find(login) != null;
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API base URL:   " + server.apiUrl());
        System.out.println("Legal-text URL: " + server.legalisUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, TEXT, e);
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.auth != null) ex.getResponseHeaders().set("Authorization", r.auth);
            ex.sendResponseHeaders(r.status, r.data.length == 0 ? -1 : r.data.length);
            out.write(r.data);
        } catch (IOException ignored) {
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/legalis")) return legalis(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/uploads/")) {
            byte[] file = uploads.get(path.substring(9));
            return file == null ? new Reply(404, TEXT, "Not found") : new Reply(200, mime(path), file);
        }
        if (path.startsWith("/avatar/") || path.startsWith("/images/")) {
            boolean handedOut = path.startsWith("/avatar/") ? users.containsKey(toInt(path.substring(8).replace(".png", "")))
                    : arr(seed, "publishers").toString().contains("\"" + path.substring(1) + "\"");
            return handedOut ? new Reply(200, "image/png", PNG) : new Reply(404, TEXT, "Not found");
        }
        if (!path.startsWith("/api/v5/")) return new Reply(404, TEXT, "Not found");
        String[] p = path.substring(8).split("/");
        int a = p.length > 1 ? toInt(p[1]) : 0, b = p.length > 2 ? toInt(p[2]) : 0;
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        JsonObject in = new JsonObject();
        if (body.length > 0 && !type.startsWith("multipart/")) {
            JsonElement e = JsonParser.parseString(new String(body, UTF_8));
            if (e.isJsonObject()) in = e.getAsJsonObject();
        }
        if (p[0].equals("register")) return register(arr(in, "userdata"));
        if (p[0].equals("createdemoaccount")) return demo();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = authenticate(auth);
        if (u == null) return new Reply(401, TEXT, "Unauthorized");
        String client = Objects.toString(ex.getRequestHeaders().getFirst("clientid"), "");
        switch (p[0]) {
            case "getprofile": {
                if (p.length > 1) return userProfile(u, users.get(a));
                Reply r = ok(profile(u));
                if (auth.startsWith("Basic ") && "true".equals(ex.getRequestHeaders().getFirst("RequestJWT"))) {
                    r.auth = "Bearer " + UUID.randomUUID();
                    tokens.put(r.auth, u.id);
                }
                return r;
            }
            case "putprofile":
                for (String k : in.keySet()) {
                    String key = k.equals("enableGoogleAnalyticsAndroid") ? "enableGoogleAnalytics" : k;
                    if (u.settings.has(key) && !in.get(k).isJsonNull()) u.settings.add(key, in.get(k));
                }
                return ok(json("success", true, "message", ""));
            case "deletetoken":
                tokens.remove(str(in, "token"));
                return text("");
            case "deleteuser":
                deleteUser(u);
                return ok(json("success", true, "message", "The account was deleted."));
            case "resetstats": {
                Set<Integer> scope = a > 0 ? Set.of(a) : new HashSet<>(u.active);
                u.answers.removeIf(x -> !cards.containsKey((int) x[0]) || scope.contains(cards.get((int) x[0]).box));
                for (int id : scope) touch(u, id);
                return ok(json("success", true, "message", "The statistics were reset."));
            }
            case "pushschedule":
            case "pushschedulereset": {
                boolean push = p[0].equals("pushschedule");
                int days = num(in, "numOfDays", 0), box = num(in, "boxId", 0);
                for (int id : u.active) {
                    if (box != 0 && id != box) continue;
                    for (Card c : cardsOf(id)) {
                        JsonObject cp = prefs(u.cardPrefs, c.id);
                        cp.addProperty("delay", push ? num(cp, "delay", 0) + days : 0);
                    }
                    touch(u, id);
                }
                u.pushPlanBy = push ? days : 0;
                return ok(json("success", true, "message", push
                        ? "The study plan was moved by " + days + " days." : "The study plan was reset."));
            }
            case "newsfeed": {
                JsonArray l = new JsonArray();
                for (JsonObject n : news) {
                    User x = users.get(num(n, "userId", 0));
                    if (x == null || x != u && !u.friends.contains(x.id) || l.size() >= 30) continue;
                    l.add(json("type", "news", "userID", "" + x.id, "userName", x.name, "userKey", "" + x.id,
                            "actionKey", "", "groupName", "", "groupKey", "", "message_stripped", str(n, "text"),
                            "date", str(n, "date"), "numOfLikes", 0, "numOfComments", 0, "count", 0, "questionKey", "",
                            "avatarUrl", avatar(x)));
                }
                return ok(json("newsfeed", l));
            }
            case "changesbothsides":
                return ok(sync(u, in, client, toLong(ex.getRequestHeaders().getFirst("lastSuccessfulSync"))));
            case "getstatistics":
                return ok(statistics(u, a));
            case "inactivecardboxes": {
                JsonArray l = new JsonArray();
                for (int id : u.inactive) l.add(boxJson(u, boxes.get(id)));
                return ok(json("cardboxes", l));
            }
            case "invite":
                return text(invite(u, in));
            case "finduser": {
                String q = plain(str(in, "user")).toLowerCase(); // the app sends the typed text as HTML
                Integer box = ref(str(in, "boxId"));
                JsonArray l = new JsonArray();
                for (User x : users.values())
                    if (x != u && x.password != null && !q.isEmpty() && l.size() < 20
                            && (x.name.toLowerCase().contains(q) || x.email.equalsIgnoreCase(q))
                            && (box == null || !member(x, box)))
                        l.add(json("userName", x.name, "userKey", "" + x.id));
                return ok(json("users", l));
            }
            case "requestfriendship": {
                User t = users.get(toInt(str(in, "userId")));
                return text(requestFriendship(u, t != null ? t : find(str(in, "userName"))));
            }
            case "cancelfriendship": {
                User t = users.get(toInt(str(in, "userId")));
                if (t == null) return text("This user can't be found.");
                u.friends.remove(t.id);
                t.friends.remove(u.id);
                u.requestsFrom.remove(t.id);
                t.requestsFrom.remove(u.id);
                dismiss(t, 2, u.id, 0);
                return text(t.name + " is no longer your friend.");
            }
            case "acceptfriendship":
            case "denyfriendship":
                return text(answerFriendship(u, users.get(a), p[0].startsWith("accept")));
            case "friends": {
                List<User> l = new ArrayList<>();
                for (int id : u.friends) l.add(users.get(id));
                return ok(json("friends", ranked(l, 0, false, boxes.get(a))));
            }
            case "colearners": {
                List<User> l = new ArrayList<>();
                for (User x : users.values()) if (x != u && member(x, a)) l.add(x);
                JsonArray learners = ranked(l, 0, false, boxes.get(a));
                for (JsonElement x : learners) x.getAsJsonObject().addProperty("invited", false);
                return ok(json("colearners", learners));
            }
            case "ranking": {
                long month = start(LocalDate.now().withDayOfMonth(1));
                List<User> l = new ArrayList<>(List.of(u));
                for (int id : u.friends) l.add(users.get(id));
                return ok(json("top10", ranked(users.values(), 0, true, null), "top10Month", ranked(users.values(), month, true, null),
                        "top10Friends", ranked(l, 0, true, null), "top10FriendsMonth", ranked(l, month, true, null)));
            }
            case "getnotifications":
                return ok(json("notifications", u.notes));
            case "dismissnotification":
                u.notes.removeIf(n -> num(n, "id", 0) == a);
                return text("");
            case "acceptsharedcardbox":
            case "denysharedcardbox":
            case "joincourse": {
                Box box = boxes.get(a);
                dismiss(u, p[0].equals("joincourse") ? 20 : 4, 0, a);
                if (box == null || !box.invited.remove(u.id)) return text("There is no invitation to this card set.");
                if (p[0].startsWith("deny")) return text("");
                join(u, box);
                news(u, u.name + " joined the card set " + name(box) + ".");
                return text("The card set " + name(box) + " was added.");
            }
            case "allowuseofcardbox":
            case "denyuseofcardbox":
            case "grantcourseapplication": {
                Box box = boxes.get(a);
                User x = users.get(b);
                dismiss(u, p[0].startsWith("grant") ? 23 : 11, b, a);
                if (box == null || x == null || box.owner != u.id || !box.requests.remove(x.id)) return text("There is no such request.");
                if (p[0].startsWith("deny")) {
                    notify(x, 26, u, box, u.name + " declined your request to learn " + name(box) + ".");
                    return text("");
                }
                join(x, box);
                notify(x, 12, u, box, u.name + " shared the card set " + name(box) + " with you.");
                return text(x.name + " may now learn " + name(box) + ".");
            }
            case "unilist": {
                JsonArray l = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("unis")) {
                    JsonObject s = e.getAsJsonObject();
                    JsonArray sets = new JsonArray();
                    int n = 0;
                    for (JsonElement id : s.getAsJsonArray("boxes")) {
                        sets.add(boxJson(u, boxes.get(id.getAsInt())));
                        n += cardsOf(id.getAsInt()).size();
                    }
                    l.add(json("uuid", str(s, "uuid"), "uniKey", num(s, "uniKey", 0), "uniName", str(s, "uniName"),
                            "numOfCards", n, "cardboxes", sets, "numPublishedBoxes", sets.size()));
                }
                return ok(json("unis", l));
            }
            case "changinguniallowed": {
                boolean allowed = u.uniId == 0 || System.currentTimeMillis() - u.uniSetAt > 30 * 86400000L;
                return ok(json("success", allowed, "message", allowed ? "" : "The university can be changed 30 days after the last change."));
            }
            case "setuni": {
                JsonObject old = uni(u.uniId), uni = uni(num(in, "uniId", 0));
                if (uni == null) return ok(json("success", false, "message", "This university is not known."));
                if (old != null) for (JsonElement e : old.getAsJsonArray("boxes")) u.active.remove(e.getAsInt());
                for (JsonElement e : uni.getAsJsonArray("boxes")) join(u, boxes.get(e.getAsInt()));
                u.uniId = num(uni, "uniKey", 0);
                u.uniSetAt = System.currentTimeMillis();
                return ok(json("success", true, "message", ""));
            }
            case "shopcontent": {
                JsonArray l = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("publishers")) {
                    JsonObject pub = e.getAsJsonObject().deepCopy();
                    for (JsonElement i : pub.getAsJsonArray("cardboxes")) {
                        Box box = boxes.get(num(i.getAsJsonObject(), "boxId", 0));
                        if (box != null) put(i.getAsJsonObject(), "boxName", name(box), "boxNumOfCards", cardsOf(box.id).size(),
                                "boxDescription", str(box.data, "cardBoxDescriptionMobile"));
                    }
                    pub.addProperty("publisherLogoFile", root + str(pub, "publisherLogoFile"));
                    l.add(pub);
                }
                return ok(json("publishers", l));
            }
            case "orderFromPlayStore": {
                String error = order(u, obj(in, "purchaseData"));
                return error != null ? new Reply(400, TEXT, error) : ok(json("success", true, "message", "Thank you for your purchase."));
            }
            case "copybox": {
                JsonObject item = null;
                for (JsonObject i : shopItems()) if (num(i, "boxId", 0) == a) item = i;
                if (item == null || boxes.get(a) == null || num(item, "boxPriceInEurocent", 0) + num(item, "priceOneMonth", 0)
                        + num(item, "priceThreeMonths", 0) + num(item, "priceOneYear", 0) > 0)
                    return ok(json("success", false));
                Box copy = copyOf(u, a);
                if (copy == null) copy(u, boxes.get(a)); else join(u, copy);
                return ok(json("success", true));
            }
            case "createcard": {
                Box box = boxes.get(a);
                int limit = isPro(u) ? PRO_CARDS : FREE_CARDS, n = cardsOf(a).size();
                boolean done = box != null && u.active.contains(a) && canAdd(u, box) && n < limit;
                JsonArray ids = new JsonArray();
                if (done) ids.add(newCard(box, u.id, client).id);
                return ok(json("success", done, "cardIds", ids, "proUser", isPro(u), "numOfCreatedCards", done ? n + 1 : n,
                        "numOfCardsPerBox", limit));
            }
            case "createbox": {
                boolean done = created(u) < (isPro(u) ? PRO_BOXES : FREE_BOXES);
                return ok(json("success", done, "boxId", done ? newBox(u).id : 0));
            }
            case "createboxlimit":
                return ok(json("numOfCreatedCardboxes", created(u), "boxesLeftToCreate",
                        Math.max(0, (isPro(u) ? PRO_BOXES : FREE_BOXES) - created(u)), "maxBoxesFree", FREE_BOXES));
            case "createcategory": {
                Box box = boxes.get(a);
                boolean done = box != null && member(u, a);
                return ok(json("success", done, "categoryId", done ? newCategory(box, str(in, "categoryName")) : 0));
            }
            case "createfolder":
                return ok(json("success", true, "folderKey", str(newFolder(u, str(in, "folderName")), "folderKey")));
            case "updatefolder":
            case "deletefolder": {
                JsonObject f = folder(u, str(in, "folderId"));
                if (f == null) return ok(json("success", false));
                if (p[0].equals("updatefolder")) f.addProperty("folderName", str(in, "folderName"));
                else {
                    u.folders.remove(f);
                    for (JsonObject bp : u.boxPrefs.values())
                        if (str(f, "folderKey").equals(str(bp, "folderKey"))) bp.addProperty("folderKey", 0);
                }
                return ok(json("success", true));
            }
            case "deletecard":
                deleteCard(u, cards.get(a), client);
                return text("");
            case "activatebox": {
                Box box = boxes.get(a);
                if (box == null) return ok(json("success", false, "message", "This card set does not exist."));
                if (member(u, a) || box.invited.remove(u.id)) {
                    join(u, box);
                    return ok(json("success", true, "message", ""));
                }
                if (!visible(u, box)) return ok(json("success", false, "message", "This card set is not shared with you."));
                box.requests.add(u.id);
                notify(users.get(box.owner), "Y".equals(str(box.data, "applyOption")) ? 23 : 11, u, box,
                        u.name + " asks to learn your card set " + name(box) + ".");
                return ok(json("success", false, "message", "Your request was sent to the creator of the card set."));
            }
            case "deactivatebox": {
                boolean done = u.active.remove(a);
                if (done) u.inactive.add(a);
                return ok(json("success", done, "message", ""));
            }
            case "accesslink":
                return text(member(u, a) ? root + "cardset/" + a : "");
            case "updatecard": {
                Card c = cards.get(ref(str(in, "cardNbr")));
                if (c == null || c.deleted || !member(u, c.box))
                    return ok(json("success", false, "message", "The card will be saved with the next synchronisation."));
                if (c.createdBy != u.id && !canEdit(u, boxes.get(c.box)))
                    return ok(json("success", false, "message", "You may not edit this card."));
                updateCard(u, c, in, client, new JsonArray());
                return ok(json("success", true, "message", "The card was saved."));
            }
            case "upload": {
                String[] file = multipart(type, body).get("userfile");
                if (file == null || file[0] == null)
                    return ok(json("location", "", "message", "No file was received.", "succeeded", false));
                String name = id() + "_" + file[0].replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put(name, file[1].getBytes(ISO_8859_1));
                return ok(json("location", root + "uploads/" + name, "message", "The file was uploaded.", "succeeded", true));
            }
            default:
                return new Reply(404, TEXT, "Not found");
        }
    }

    // ---- accounts ----

    private User authenticate(String auth) {
        if (auth == null) return null;
        if (!auth.startsWith("Basic ")) return users.get(tokens.get(auth));
        String s;
        try {
            s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int i = s.indexOf(':');
        User u = i < 0 ? null : find(s.substring(0, i));
        return u != null && u.password != null && u.password.equals(s.substring(i + 1)) ? u : null;
    }

    private User find(String login) {
        for (User u : users.values())
            if (login != null && (u.name.equalsIgnoreCase(login) || login.equalsIgnoreCase(u.email))) return u;
        return null;
    }

    private User addUser(int id, String name, String email, String password) {
        User u = new User();
        u.id = id;
        u.name = name;
        u.email = email;
        u.password = password;
        u.settings = seed.getAsJsonObject("profileDefaults").deepCopy();
        users.put(id, u);
        return u;
    }

    private Reply register(JsonArray data) {
        JsonObject o = data.size() > 0 ? data.get(0).getAsJsonObject() : new JsonObject();
        String name = Objects.toString(str(o, "username"), "").trim(), mail = Objects.toString(str(o, "email"), "").trim();
        String password = Objects.toString(str(o, "password"), "");
        String error = name.isEmpty() ? "Please enter a user name."
                : !mail.contains("@") ? "Please enter a valid e-mail address."
                : password.length() < 4 ? "The password must have at least 4 characters."
                : find(name) != null || find(mail) != null ? "This user name or e-mail address is already registered." : null;
        if (error != null) return ok(json("result", "nok", "message", error));
        news(addUser(id(), name, mail, password), name + " joined.");
        return ok(json("result", "ok", "message", "Welcome, " + name + "!"));
    }

    private Reply demo() {
        int id = id();
        String password = UUID.randomUUID().toString().substring(0, 8);
        User u = addUser(id, "demo" + id, "demo" + id + "@demo.example", password);
        for (JsonElement e : seed.getAsJsonArray("demoBoxes")) copy(u, boxes.get(e.getAsInt()));
        return ok(json("userName", u.name, "userMail", u.email, "password", password, "userId", id));
    }

    private void deleteUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
        for (Box b : new ArrayList<>(boxes.values())) if (b.owner == u.id) deleteBox(u, b.id);
        for (User x : users.values()) {
            x.friends.remove(u.id);
            x.requestsFrom.remove(u.id);
            x.notes.removeIf(n -> num(n, "otherUserId", 0) == u.id);
        }
        news.removeIf(n -> num(n, "userId", 0) == u.id);
    }

    private JsonObject profile(User u) {
        JsonObject uni = uni(u.uniId);
        return put(u.settings.deepCopy(), "userId", u.id, "userName", u.name, "avatar", avatar(u), "isFriend", false,
                "pro_till", u.proTill, "pro_user", isPro(u), "trial_user", false, "trial_user_expired", false,
                "lastSync", u.lastSync == 0 ? "" : dateTime(u.lastSync), "cardsets", new JsonArray(),
                "numOfUnseenNotifications", u.notes.size(), "ssoUniName", uni == null ? "" : str(uni, "uniName"),
                "currentScore", score(u, 0), "daysInRow", daysInRow(u), "numOfCreatedCardboxes", created(u),
                "messages", new JsonArray());
    }

    private Reply userProfile(User viewer, User x) {
        if (x == null) return new Reply(404, TEXT, "This user can't be found.");
        JsonArray sets = new JsonArray();
        for (Box b : boxes.values()) if (b.owner == x.id && visible(viewer, b)) sets.add(boxJson(viewer, b));
        return ok(json("userId", x.id, "userName", x.name, "avatar", avatar(x), "isFriend", viewer.friends.contains(x.id),
                "cardsets", sets));
    }

    static boolean isPro(User u) {
        return u.proTill.compareTo(LocalDate.now().toString()) > 0;
    }

    private int created(User u) {
        return (int) boxes.values().stream().filter(b -> b.owner == u.id && b.copyOf == 0).count();
    }

    private String avatar(User u) {
        return root + "avatar/" + u.id + ".png";
    }

    // ---- card sets, cards, categories, folders ----

    private Box addBox(int id, int creator) {
        Box b = new Box();
        b.id = id;
        b.creatorId = b.owner = creator;
        b.data = seed.getAsJsonObject("boxDefaults").deepCopy();
        boxes.put(id, b);
        return b;
    }

    private Box newBox(User u) {
        Box b = addBox(id(), u.id);
        join(u, b);
        return b;
    }

    /** The user's own copy of a set from the shop, with copies of its categories and cards. */
    private Box copy(User u, Box src) {
        Box b = addBox(id(), src.creatorId);
        b.owner = u.id;
        b.copyOf = src.id;
        b.bought = true;
        b.data = src.data.deepCopy();
        for (JsonElement e : seed.getAsJsonArray("publishers"))
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("cardboxes"))
                if (num(i.getAsJsonObject(), "boxId", 0) == src.id) b.vendorKey = num(e.getAsJsonObject(), "publisherId", 0);
        Map<Integer, Integer> cat = new HashMap<>();
        for (int c : src.cats) cat.put(c, newCategory(b, str(categories.get(c), "categoryName")));
        for (Card c : cardsOf(src.id)) {
            Card n = newCard(b, c.createdBy, "");
            n.copyOf = c.id;
            n.data = c.data.deepCopy();
            n.keywords.addAll(c.keywords);
            for (int x : c.cats) if (cat.containsKey(x)) n.cats.add(cat.get(x));
        }
        join(u, b);
        news(u, u.name + " got the card set " + name(b) + ".");
        return b;
    }

    private Box copyOf(User u, int src) {
        for (Box b : boxes.values()) if (b.owner == u.id && b.copyOf == src) return b;
        return null;
    }

    private void join(User u, Box b) {
        u.inactive.remove(b.id);
        u.active.add(b.id);
        touch(u, b.id);
    }

    private void touch(User u, int box) {
        u.touched.put(box, tick());
    }

    private boolean member(User u, int box) {
        return u.active.contains(box) || u.inactive.contains(box);
    }

    private boolean visible(User u, Box b) {
        String view = str(b.data, "viewOption");
        User owner = users.get(b.owner);
        return b.owner == u.id || member(u, b.id) || b.invited.contains(u.id) || "E".equals(view)
                || "F".equals(view) && owner != null && owner.friends.contains(u.id);
    }

    static boolean canEdit(User u, Box b) {
        return b.creatorId == u.id || "E".equals(str(b.data, "editOption"));
    }

    static boolean canAdd(User u, Box b) {
        return b.creatorId == u.id || "Y".equals(str(b.data, "addOption"));
    }

    static boolean canInvite(User u, Box b) {
        return b.creatorId == u.id || "E".equals(str(b.data, "inviteOption"));
    }

    static String name(Box b) {
        return str(b.data, "cardBoxName");
    }

    private List<Card> cardsOf(int box) {
        List<Card> l = new ArrayList<>();
        for (Card c : cards.values()) if (c.box == box && !c.deleted) l.add(c);
        return l;
    }

    private Card newCard(Box b, int user, String client) {
        Card c = new Card();
        c.id = id();
        c.box = b.id;
        c.createdBy = user;
        c.data.addProperty("orderIndex", cardsOf(b.id).size() + 1);
        c.changedAt = tick();
        c.changedBy = client;
        cards.put(c.id, c);
        return c;
    }

    private int newCategory(Box b, String name) {
        int id = id();
        categories.put(id, json("categoryId", "" + id, "categoryName", name, "cardBoxNbr", "" + b.id,
                "created", System.currentTimeMillis() / 1000, "preselected", true, "undeletable", false));
        b.cats.add(id);
        return id;
    }

    private JsonObject newFolder(User u, String name) {
        JsonObject f = json("folderKey", "" + id(), "folderName", name, "numOfCardsInExam", 0, "pointsToPass", 0,
                "negativeScores", false, "undeletable", false, "rentedUntil", 0, "copyOfPackage", 0);
        u.folders.add(f);
        return f;
    }

    private JsonObject folder(User u, String key) {
        for (JsonObject f : u.folders) if (str(f, "folderKey").equals(key)) return f;
        return null;
    }

    /** Whether the set sits in a rented folder whose rental has run out. */
    private boolean expired(User u, int box) {
        JsonObject f = folder(u, str(prefs(u.boxPrefs, box), "folderKey"));
        int until = f == null ? 0 : num(f, "rentedUntil", 0);
        return until > 0 && until < Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private void deleteBox(User u, int id) {
        Box b = boxes.get(id);
        if (b == null || b.owner != u.id) {
            u.active.remove(id);
            u.inactive.remove(id);
            return;
        }
        boxes.remove(id);
        cards.values().removeIf(c -> c.box == id);
        for (int c : b.cats) categories.remove(c);
        for (User x : users.values()) {
            if (x != u && member(x, id)) x.messages.add("The card set " + name(b) + " was deleted by its creator.");
            x.active.remove(id);
            x.inactive.remove(id);
        }
    }

    private void deleteCard(User u, Card c, String client) {
        if (c == null || c.deleted || !member(u, c.box) || c.createdBy != u.id && !canEdit(u, boxes.get(c.box))) return;
        c.deleted = true;
        c.changedAt = tick();
        c.changedBy = client;
    }

    private void deleteCategory(User u, int id, String client) {
        JsonObject cat = categories.get(id);
        Box b = cat == null ? null : boxes.get(num(cat, "cardBoxNbr", 0));
        if (b == null || !member(u, b.id)) return;
        categories.remove(id);
        b.cats.remove(Integer.valueOf(id));
        for (Card c : cards.values())
            if (c.cats.remove(Integer.valueOf(id))) {
                c.changedAt = tick();
                c.changedBy = client;
            }
    }

    /** Question, answer, multiple choice, order, rating and keywords of a card from the app's card JSON. */
    private static void content(Card c, JsonObject o) {
        for (String k : new String[]{"question", "answer", "multipleChoice", "orderIndex", "rating"}) copy(o, k, c.data, k);
        if (o.has("multipleChoiceAnswers")) {
            JsonArray l = new JsonArray();
            for (JsonElement e : arr(o, "multipleChoiceAnswers")) {
                JsonObject m = e.getAsJsonObject();
                l.add(json("answerNbr", num(m, "answerNbr", l.size()), "correct", bool(m, "correct", false), "text", str(m, "text")));
            }
            c.data.add("multipleChoiceAnswers", l);
            if (!o.has("multipleChoice")) c.data.addProperty("multipleChoice", l.size() > 0);
        }
        if (o.has("keywords")) {
            c.keywords.clear();
            for (JsonElement e : arr(o, "keywords"))
                c.keywords.add(e.isJsonObject() ? str(e.getAsJsonObject(), "keywordText") : e.getAsString());
        }
    }

    private void updateCard(User u, Card c, JsonObject o, String client, JsonArray catMap) {
        Box b = boxes.get(c.box);
        if (c.createdBy == u.id || canEdit(u, b)) {
            content(c, o);
            if (o.has("categories")) {
                c.cats.clear();
                for (JsonElement e : arr(o, "categories")) {
                    Integer id = category(u, b, e.getAsJsonObject(), catMap);
                    if (id != null && !c.cats.contains(id)) c.cats.add(id);
                }
            }
        }
        JsonObject cp = prefs(u.cardPrefs, c.id);
        copy(o, "favorite", cp, "favorite");
        copy(o, "selectedForLearning", cp, "selectedForLearning");
        c.changedAt = tick();
        c.changedBy = client;
    }

    private void updateBox(User u, Box b, JsonObject o, JsonArray catMap) {
        if (b.creatorId == u.id) {
            for (String k : new String[]{"cardBoxName", "editOption", "addOption", "applyOption", "viewOption",
                    "inviteOption", "questionLanguage", "answerLanguage"}) copy(o, k, b.data, k);
            copy(o, "cardBoxDescription", b.data, "cardBoxDescriptionMobile");
        }
        JsonObject bp = prefs(u.boxPrefs, b.id);
        for (String k : new String[]{"folderKey", "targetDate", "customScheduleActive"}) copy(o, k, bp, k);
        for (String k : ADDITIONS) copy(o, k, bp, k);
        for (JsonElement e : arr(o, "categories")) {
            Integer id = category(u, b, e.getAsJsonObject(), catMap);
            if (id != null) copy(e.getAsJsonObject(), "preselected", categories.get(id), "preselected");
        }
    }

    /** The server id of a category the app names; one with a temporary id is created and mapped. */
    private Integer category(User u, Box b, JsonObject o, JsonArray catMap) {
        String t = str(o, o.has("categoryId_tmp") ? "categoryId_tmp" : "categoryId");
        Integer id = ref(t);
        if (id != null && categories.containsKey(id)) return id;
        if (b == null) b = boxes.get(ref(str(o, "cardBoxNbr")));
        if (t == null || !t.startsWith("client") || b == null || !member(u, b.id)) return null;
        id = newCategory(b, str(o, "categoryName"));
        categories.get(id).addProperty("preselected", bool(o, "preselected", false));
        tmp.put(t, id);
        catMap.add(json("categoryId", "" + id, "categoryId_tmp", t));
        return id;
    }

    // ---- the two-way sync ----

    private JsonObject sync(User u, JsonObject in, String client, long since) {
        JsonArray cardMap = new JsonArray(), catMap = new JsonArray();
        JsonObject add = obj(in, "add"), upd = obj(in, "update"), del = obj(in, "delete");
        for (JsonElement e : arr(add, "cardboxes")) {
            if (created(u) >= (isPro(u) ? PRO_BOXES : FREE_BOXES)) break;
            Box b = newBox(u);
            tmp.put(str(e.getAsJsonObject(), "cardBoxNbr_tmp"), b.id);
            updateBox(u, b, e.getAsJsonObject(), catMap);
        }
        for (JsonElement e : arr(add, "categories")) category(u, null, e.getAsJsonObject(), catMap);
        for (JsonElement e : arr(add, "cards")) {
            JsonObject o = e.getAsJsonObject();
            Box b = boxes.get(ref(str(o, "cardBoxNbr")));
            if (b == null || !u.active.contains(b.id) || !canAdd(u, b)
                    || cardsOf(b.id).size() >= (isPro(u) ? PRO_CARDS : FREE_CARDS)) continue;
            Card c = newCard(b, u.id, client);
            tmp.put(str(o, "cardNbr_tmp"), c.id);
            cardMap.add(json("cardNbr", "" + c.id, "cardNbr_tmp", str(o, "cardNbr_tmp")));
            updateCard(u, c, o, client, catMap);
        }
        for (JsonElement e : arr(upd, "cardboxes")) {
            JsonObject o = e.getAsJsonObject();
            // a temporary number is known only through the mapping of an added set
            Box b = boxes.get(o.has("cardBoxNbr") ? ref(str(o, "cardBoxNbr")) : tmp.get(str(o, "cardBoxNbr_tmp")));
            if (b != null && member(u, b.id)) updateBox(u, b, o, catMap);
        }
        for (JsonElement e : arr(upd, "cards")) {
            Card c = cards.get(ref(str(e.getAsJsonObject(), "cardNbr")));
            if (c != null && !c.deleted && member(u, c.box)) updateCard(u, c, e.getAsJsonObject(), client, catMap);
        }
        for (JsonElement e : arr(upd, "categories")) {
            JsonObject o = e.getAsJsonObject(), cat = categories.get(ref(str(o, "categoryId")));
            if (cat == null || !member(u, num(cat, "cardBoxNbr", 0))) continue;
            copy(o, "categoryName", cat, "categoryName");
            copy(o, "preselected", cat, "preselected");
        }
        for (JsonElement e : arr(del, "cardboxes")) deleteBox(u, e.getAsInt());
        for (JsonElement e : arr(del, "cards")) deleteCard(u, cards.get(e.getAsInt()), client);
        for (JsonElement e : arr(del, "categories")) deleteCategory(u, e.getAsInt(), client);
        int studied = 0;
        for (JsonElement e : arr(in, "statistics")) {
            JsonObject o = e.getAsJsonObject();
            Integer c = ref(str(o, "cardNbr"));
            long[] answer = {c == null ? 0 : c, time(str(o, "dateTimeOfQuery")), num(o, "known", 0)};
            if (c != null && cards.containsKey(c) && u.answerKeys.add(Arrays.toString(answer))) {
                u.answers.add(answer);
                cards.get(c).changedAt = tick();
                cards.get(c).changedBy = client;
                studied++;
            }
        }
        u.answers.sort(Comparator.comparingLong(x -> x[1]));
        if (studied > 0) news(u, u.name + " studied " + studied + " cards.");
        for (JsonElement e : arr(in, "orders")) {
            JsonObject o = e.getAsJsonObject(), data = new JsonObject();
            try {
                data = JsonParser.parseString(str(o, "purchaseData")).getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            if (!data.has("orderId")) put(data, "orderId", str(o, "orderId"), "productId", str(o, "productId"));
            order(u, data);
        }
        List<String> told = new ArrayList<>(u.messages);
        u.messages.clear();
        long stamp = tick();
        u.lastSync = System.currentTimeMillis();
        JsonArray active = new JsonArray(), inactive = new JsonArray(), sent = new JsonArray();
        for (int id : u.active) {
            if (expired(u, id)) continue;
            active.add(boxJson(u, boxes.get(id)));
            for (Card c : cards.values()) {
                if (c.box != id || bool(in, "noFetch", false)) continue;
                if (since == 0 ? !c.deleted : c.changedAt > since && !client.equals(c.changedBy) || u.touched.getOrDefault(id, 0L) > since)
                    sent.add(cardJson(u, c));
            }
        }
        for (int id : u.inactive) inactive.add(boxJson(u, boxes.get(id)));
        return json("checksum", "", "serverTimeStamp", "" + stamp, "activecardboxes", active, "inactivecardboxes", inactive,
                "mapTmpCardNbr", cardMap, "mapTmpCategoryId", catMap, "syncCards", sent, "folders", u.folders,
                "packages", u.packages, "messages", told, "daysInRow", daysInRow(u), "currentScore", score(u, 0),
                "lastSync", (int) (stamp / 1000), "pushPlanBy", u.pushPlanBy);
    }

    private JsonObject boxJson(User u, Box b) {
        JsonObject o = b.data.deepCopy(), bp = prefs(u.boxPrefs, b.id);
        User creator = users.get(b.creatorId);
        put(o, "cardBoxNbr", "" + b.id, "folderKey", num(bp, "folderKey", 0), "targetDate", num(bp, "targetDate", 0),
                "customScheduleActive", bool(bp, "customScheduleActive", false), "creatorId", b.creatorId,
                "creatorName", creator == null ? "" : creator.name, "created", b.created, "bought", b.bought,
                "vendorKey", b.vendorKey, "merchantKey", b.vendorKey, "directCopyOf", b.copyOf,
                "editAllowed", canEdit(u, b), "addAllowed", canAdd(u, b), "inviteAllowed", canInvite(u, b),
                "active", u.active.contains(b.id),
                "numOfLearners", (int) users.values().stream().filter(x -> x.active.contains(b.id)).count());
        for (String k : ADDITIONS) o.addProperty(k, num(bp, k, 0));
        int[] steps = new int[7];
        int total = 0, learned = 0, lastDay = 0, newOnDay = 0;
        for (Card c : cardsOf(b.id)) {
            Progress q = new Progress(u, c, Long.MAX_VALUE);
            total++;
            steps[q.played == 0 ? 0 : Math.min(q.level, 5) + 1]++;
            if (q.level > 0) learned++;
            int d = q.first == 0 ? 0 : Integer.parseInt(day(q.first).format(DateTimeFormatter.BASIC_ISO_DATE));
            if (d > lastDay) {
                lastDay = d;
                newOnDay = 0;
            }
            if (d > 0 && d == lastDay) newOnDay++;
        }
        String[] names = {"stepNotLearned", "stepZero", "stepOne", "stepTwo", "stepThree", "stepFour", "stepFive"};
        String[] short_ = {"new", "wrong", "one", "two", "three", "four", "fivePlus"};
        for (int i = 0; i < 7; i++) put(o, names[i], steps[i], short_[i], steps[i]);
        JsonArray cats = new JsonArray();
        for (int c : b.cats) cats.add(categories.get(c));
        return put(o, "numOfCards", total, "numOfLearned", learned, "lastDateNewCardsStudied", lastDay,
                "thisDateNumOfNewCardsStudied", newOnDay, "categories", cats);
    }

    private JsonObject cardJson(User u, Card c) {
        JsonObject o = c.data.deepCopy(), cp = prefs(u.cardPrefs, c.id);
        for (JsonElement m : o.getAsJsonArray("multipleChoiceAnswers")) m.getAsJsonObject().addProperty("cardNbr", "" + c.id);
        JsonArray cats = new JsonArray(), words = new JsonArray();
        for (int id : c.cats) if (categories.containsKey(id)) cats.add(categories.get(id));
        for (String w : c.keywords)
            words.add(json("keywordNbr", "" + keywordIds.computeIfAbsent(w, k -> id()), "keywordText", w));
        Progress q = new Progress(u, c, Long.MAX_VALUE);
        return put(o, "cardNbr", "" + c.id, "cardBoxNbr", "" + c.box, "copyOf", "" + c.copyOf, "createdBy", c.createdBy,
                "created", c.created, "updatedTs", c.changedAt / 1000, "deleted", c.deleted,
                "questionPureText", plain(str(o, "question")), "answerPureText", plain(str(o, "answer")),
                "categories", cats, "keywords", words, "favorite", bool(cp, "favorite", false),
                "selectedForLearning", bool(cp, "selectedForLearning", true), "delay", num(cp, "delay", 0),
                "knownInPlannedRow", q.level, "knownInRow", q.inRow, "timesKnown", q.known, "timesNotKnown", q.notKnown,
                "timesHalfKnown", q.half, "knownLastTime", q.last, "repetition", 0, "daystowait", q.wait,
                "firstTimePlayed", dateTime(q.first), "lastPlayed", dateTime(q.played), "lastTimeKnown", dateTime(q.lastKnown),
                "lastPlannedPlayed", q.planned == 0 ? "0000-00-00 00:00:00" : dateTime(q.planned),
                "lastPlannedPlayedTs", (int) (q.planned / 1000));
    }

    private JsonObject statistics(User u, int box) {
        List<Card> scope = new ArrayList<>();
        for (int id : box > 0 ? Set.of(box) : u.active) if (member(u, id)) scope.addAll(cardsOf(id));
        Set<Integer> ids = new HashSet<>();
        for (Card c : scope) ids.add(c.id);
        int[][] steps = new int[7][7], effort = new int[3][7];
        int[] progress = new int[7];
        JsonArray labels = new JsonArray();
        for (int d = 0; d < 7; d++) {
            LocalDate day = LocalDate.now().minusDays(6 - d);
            long from = start(day), to = start(day.plusDays(1));
            labels.add(day.format(DateTimeFormatter.ofPattern("dd.MM.")));
            int learned = 0;
            for (Card c : scope) {
                Progress q = new Progress(u, c, to - 1);
                steps[q.played == 0 ? 0 : Math.min(q.level, 5) + 1][d]++;
                if (q.level > 0) learned++;
            }
            progress[d] = scope.isEmpty() ? 0 : 100 * learned / scope.size();
            for (long[] a : u.answers)
                if (a[1] >= from && a[1] < to && ids.contains((int) a[0]) && a[2] >= 0 && a[2] < 3) effort[(int) a[2]][d]++;
        }
        JsonObject development = json("labels", labels, "new", steps[0], "wrong", steps[1], "one", steps[2], "two", steps[3],
                "three", steps[4], "four", steps[5], "five", steps[6]);
        return json("cardStatusDevelopment", development,
                "effort", json("days", json("labels", labels, "wrong", effort[0], "correct", effort[1], "partially", effort[2])),
                "progress", json("labels", labels, "correct", progress));
    }

    // ---- shop and orders ----

    private List<JsonObject> shopItems() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("publishers"))
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("cardboxes")) l.add(i.getAsJsonObject());
        return l;
    }

    /** Records an order once and grants what it bought; answers null, or why it was refused. */
    private String order(User u, JsonObject d) {
        String orderId = str(d, "orderId"), product = str(d, "productId");
        if (orderId == null || product == null) return "The purchase names no order or product.";
        if (!BillingClient.isPaidPurchase(str(d, "purchaseToken"), product)) return "No completed purchase stands behind this order.";
        if (orders.containsKey(orderId)) return orders.get(orderId) == u.id ? null : "This order belongs to another account.";
        if (num(d, "purchaseState", 0) != 0) return "The purchase is not completed.";
        Matcher lease = Pattern.compile("(.*)_lease_(1m|3m|1y)").matcher(product);
        String sku = lease.matches() ? lease.group(1) : product;
        JsonObject item = null;
        for (JsonObject i : shopItems()) if (sku.equals(str(i, "sku"))) item = i;
        if (item == null) return "The product " + product + " is not known.";
        orders.put(orderId, u.id);
        Box src = boxes.get(num(item, "boxId", 0));
        if (lease.matches()) {
            if (src != null) rent(u, src, lease.group(2).equals("1m") ? 1 : lease.group(2).equals("3m") ? 3 : 12);
            return null;
        }
        if (num(item, "boxProMonthsIncluded", 0) > 0) {
            LocalDate from = LocalDate.now();
            try {
                if (LocalDate.parse(u.proTill).isAfter(from)) from = LocalDate.parse(u.proTill);
            } catch (RuntimeException ignored) {
            }
            u.proTill = from.plusMonths(num(item, "boxProMonthsIncluded", 0)).toString();
        }
        if (src != null && copyOf(u, src.id) == null) copy(u, src);
        return null;
    }

    /** A rented set sits in a folder that names the rental's end (yyyyMMdd) and the shop set as its package. */
    private void rent(User u, Box src, int months) {
        Box copy = copyOf(u, src.id);
        if (copy == null) copy = copy(u, src); else join(u, copy);
        JsonObject f = null;
        for (JsonObject x : u.folders) if (num(x, "copyOfPackage", 0) == src.id) f = x;
        if (f == null) f = put(newFolder(u, name(src)), "undeletable", true, "copyOfPackage", src.id);
        LocalDate until = LocalDate.now();
        if (num(f, "rentedUntil", 0) > 0) {
            LocalDate old = LocalDate.parse("" + num(f, "rentedUntil", 0), DateTimeFormatter.BASIC_ISO_DATE);
            if (old.isAfter(until)) until = old;
        }
        f.addProperty("rentedUntil", Integer.parseInt(until.plusMonths(months).format(DateTimeFormatter.BASIC_ISO_DATE)));
        prefs(u.boxPrefs, copy.id).addProperty("folderKey", toInt(str(f, "folderKey")));
        u.packages.removeIf(x -> str(x, "packageId").equals("" + src.id));
        JsonArray sets = new JsonArray();
        sets.add("" + copy.id);
        u.packages.add(json("packageId", "" + src.id, "cardSetIds", sets));
    }

    // ---- social ----

    private String invite(User u, JsonObject in) {
        String who = str(in, "user");
        User t = in.has("userId") ? users.get(num(in, "userId", 0)) : find(who);
        Box b = boxes.get(ref(str(in, "boxId")));
        if (!in.has("boxId")) {
            if (t != null) return t.name + " already uses the app.";
            return who != null && who.contains("@") ? "An invitation was sent to " + who + "." : "Please enter an e-mail address.";
        }
        if (b == null || !member(u, b.id)) return "This card set can't be found.";
        if (!canInvite(u, b)) return "You may not invite others to this card set.";
        if (t == null || t.password == null) return "No user with this name or e-mail address was found.";
        if (member(t, b.id)) return t.name + " already learns this card set.";
        b.invited.add(t.id);
        boolean course = "Y".equals(str(b.data, "applyOption"));
        notify(t, course ? 20 : 4, u, b, u.name + " invites you to " + (course ? "the course " : "the card set ") + name(b) + ".");
        return "An invitation was sent to " + t.name + ".";
    }

    private String requestFriendship(User u, User t) {
        if (t == null || t == u || t.password == null) return "This user can't be found.";
        if (u.friends.contains(t.id)) return "You are already friends with " + t.name + ".";
        if (u.requestsFrom.contains(t.id)) return answerFriendship(u, t, true);
        if (t.requestsFrom.add(u.id)) notify(t, 2, u, null, u.name + " wants to be your friend.");
        return "A friendship request was sent to " + t.name + ".";
    }

    private String answerFriendship(User u, User t, boolean yes) {
        if (t == null) return "This user can't be found.";
        dismiss(u, 2, t.id, 0);
        if (!u.requestsFrom.remove(t.id)) return "There is no friendship request from " + t.name + ".";
        if (!yes) return "";
        u.friends.add(t.id);
        t.friends.add(u.id);
        notify(t, 26, u, null, u.name + " accepted your friendship request.");
        news(u, u.name + " and " + t.name + " are now friends.");
        return "You are now friends with " + t.name + ".";
    }

    private void notify(User to, int event, User from, Box b, String text) {
        if (to == null) return;
        to.notes.add(0, json("id", id(), "eventId", event, "userId", to.id, "otherUserId", from.id,
                "otherUserName", from.name, "otherUserPictureId", "", "timeOfNotification", dateTime(System.currentTimeMillis()),
                "text", text, "textNoLinks", text, "content", "", "boxName", b == null ? "" : name(b),
                "avatarUrl", avatar(from), "boxId", b == null ? 0 : b.id));
    }

    private void dismiss(User u, int event, int other, int box) {
        u.notes.removeIf(n -> num(n, "eventId", 0) == event && (other == 0 || num(n, "otherUserId", 0) == other)
                && (box == 0 || num(n, "boxId", 0) == box));
    }

    private void news(User u, String text) {
        news.add(0, json("userId", u.id, "text", text, "date", dateTime(System.currentTimeMillis())));
    }

    /**
     * Users by score (since a time), as the app's User; a ranking leaves out hidden ones and keeps ten.
     * In a set's list (box) its creator is the leader.
     */
    private JsonArray ranked(Collection<User> list, long since, boolean ranking, Box box) {
        List<User> l = new ArrayList<>();
        for (User x : list)
            if (x != null && x.password != null && !(ranking && bool(x.settings, "hideInRanking", false))) l.add(x);
        l.sort(Comparator.comparingInt(x -> -score(x, since)));
        JsonArray a = new JsonArray();
        for (int i = 0; i < l.size() && (!ranking || i < 10); i++) {
            User x = l.get(i);
            a.add(json("userId", x.id, "userName", x.name, "score", score(x, since), "rankingPosition", i + 1,
                    "leader", box != null && x.id == box.creatorId, "avatarUrl", avatar(x), "banned", false,
                    "invited", box != null && (box.invited.contains(x.id) || member(x, box.id))));
        }
        return a;
    }

    /** Study points: 2 for a known card, 1 for a partially known one. */
    static int score(User u, long since) {
        int s = 0;
        for (long[] a : u.answers) if (a[1] >= since) s += a[2] == 1 ? 2 : a[2] == 2 ? 1 : 0;
        return s;
    }

    static int daysInRow(User u) {
        Set<LocalDate> days = new HashSet<>();
        for (long[] a : u.answers) days.add(day(a[1]));
        int n = 0;
        for (LocalDate d = LocalDate.now(); days.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    private JsonObject uni(int key) {
        for (JsonElement e : seed.getAsJsonArray("unis")) if (num(e.getAsJsonObject(), "uniKey", 0) == key) return e.getAsJsonObject();
        return null;
    }

    // ---- files and pages ----

    private Reply legalis(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null)
            // the request line's bytes came as ISO-8859-1 characters; the app sends UTF-8
            for (String kv : new String(query.getBytes(ISO_8859_1), UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        String abbrev = q.getOrDefault("abrev", ""), article = q.getOrDefault("artref", "");
        String norm = (q.getOrDefault("parprefix", "§") + " " + article + " " + abbrev).trim()
                + (q.getOrDefault("parref", "").isEmpty() ? "" : " Abs. " + q.get("parref"))
                + (q.getOrDefault("pktref", "").isEmpty() ? "" : " Nr. " + q.get("pktref"));
        JsonObject legal = seed.getAsJsonObject("legal");
        String text = legal.has(abbrev + " " + article) ? str(legal, abbrev + " " + article) : "No text is stored for " + norm + ".";
        return new Reply(200, "text/html; charset=utf-8", "<html><body><h3>" + norm.replace("<", "&lt;")
                + "</h3><p>" + text.replace("<", "&lt;") + "</p></body></html>");
    }

    /** The parts of a multipart/form-data body: name -> {file name or null, content as ISO-8859-1 text}. */
    static Map<String, String[]> multipart(String type, byte[] body) {
        Map<String, String[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) return parts;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) parts.put(name.group(1), new String[]{file.find() ? file.group(1) : null, content});
        }
        return parts;
    }

    static String mime(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    // ---- small helpers ----

    private int id() {
        return nextId++;
    }

    /** Strictly rising server time in milliseconds: stamps changes and the sync's serverTimeStamp. */
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    /** A server id from an id the app sends: a number, or a temporary "client..." id the sync mapped. */
    private Integer ref(String id) {
        if (id == null) return null;
        if (tmp.containsKey(id)) return tmp.get(id);
        return id.matches("\\d{1,9}") ? Integer.valueOf(id) : null;
    }

    static JsonObject prefs(Map<Integer, JsonObject> m, int id) {
        return m.computeIfAbsent(id, k -> new JsonObject());
    }

    static Reply ok(JsonElement e) {
        return new Reply(200, JSON, GSON.toJson(e));
    }

    static Reply text(String s) {
        return new Reply(200, TEXT, s);
    }

    static JsonObject json(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static void copy(JsonObject from, String key, JsonObject to, String toKey) {
        if (from.has(key) && !from.get(key).isJsonNull()) to.add(toKey, from.get(key));
    }

    static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static int num(JsonObject o, String k, int def) {
        try {
            return o.get(k).getAsInt();
        } catch (RuntimeException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int interval(JsonObject s, int level) {
        return level == 0 ? 1 : num(s, ADDITIONS[Math.min(level, 10) - 1], 1);
    }

    /** The text of the app's HTML without tags and with its entities (TextEscaper writes &#N;) decoded. */
    static String plain(String html) {
        if (html == null) return "";
        String s = Pattern.compile("&#(\\d+);").matcher(html.replaceAll("<[^>]*>", " "))
                .replaceAll(m -> Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** A time the app sends: unix seconds or millis, or "yyyy-MM-dd HH:mm:ss" local time; now if unreadable. */
    static long time(String s) {
        try {
            if (s.matches("\\d+")) return Long.parseLong(s) < 100000000000L ? Long.parseLong(s) * 1000 : Long.parseLong(s);
            return LocalDateTime.parse(s, DATE_TIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    static String dateTime(long millis) {
        return millis == 0 ? "" : DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    static long start(LocalDate d) {
        return d.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }
}
