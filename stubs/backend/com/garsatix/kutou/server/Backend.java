// Stand-in for the app's REST backend and its NextBig socket.io live server (the real ones can't be had
// here): a small working replacement, in memory, on 127.0.0.1 with free ports, starting empty. It serves
// the paths of the app's network services (com.garsatix.kutou.android.network) and writes the app's own
// domain classes as JSON. Notifications also go out as chat messages from the system sender through the
// RongIM stand-in. Use: new Backend().start(); then pointAppHere() before the app's Config is loaded.
package com.garsatix.kutou.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsatix.kutou.android.domain.Cate;
import com.garsatix.kutou.android.domain.Code;
import com.garsatix.kutou.android.domain.Comment;
import com.garsatix.kutou.android.domain.Count;
import com.garsatix.kutou.android.domain.CustomTextMessage;
import com.garsatix.kutou.android.domain.Message;
import com.garsatix.kutou.android.domain.NextBig;
import com.garsatix.kutou.android.domain.NextBigOption;
import com.garsatix.kutou.android.domain.Plat;
import com.garsatix.kutou.android.domain.QueryImage;
import com.garsatix.kutou.android.domain.QueryImageList;
import com.garsatix.kutou.android.domain.Special;
import com.garsatix.kutou.android.domain.UploadToken;
import com.garsatix.kutou.android.domain.User;
import com.garsatix.kutou.android.domain.Vote;
import com.garsatix.kutou.android.domain.VoteUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import io.rong.imlib.RongIMClient;

public class Backend {

    /** The sender id of system notifications in chat (the one ChatFragment checks). */
    public static final String SYSTEM_ID = "54a0eeb8658671011a188191";
    /** Specials with coordinates are listed to callers within this distance. */
    static final double NEAR_KM = 50;
    /** Number of the newest comments each vote carries in list answers. */
    static final int VOTE_COMMENTS = 10;

    /** Length in ms of one countdown second after a NextBig "complete" (tests may shorten it). */
    public volatile long secondMillis = 1000;

    private final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Random random = new Random();
    private HttpServer http;
    private SocketIOServer io;
    private ScheduledExecutorService timer;
    private String base, socketUrl;

    private long seq;
    private final Map<String, U> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(), codes = new HashMap<>(), uploadTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> imageTitles = new LinkedHashMap<>();
    private final Map<String, V> votes = new LinkedHashMap<>();
    private final Map<String, C> comments = new LinkedHashMap<>();
    private final List<M> messages = new ArrayList<>();
    private final Map<String, S> specials = new LinkedHashMap<>();
    private final Map<String, NB> nextBigs = new HashMap<>();
    private final List<Cate> cates = new ArrayList<>();
    private final List<M> chatQueue = new ArrayList<>();

    static class U {
        String id, username, password, phone, avatar = "default_avatar", sign;
        int role;
        Date created = new Date();
        Map<Integer, String> plats = new TreeMap<>();
        List<String> cates = new ArrayList<>();
        Set<String> follows = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
    }

    static class V {
        String id, userId, title, option1, option2, image, link, special;
        int n1, n2;
        Date created = new Date();
        Map<String, Integer> voters = new LinkedHashMap<>();
        Set<String> likers = new LinkedHashSet<>();
    }

    static class C {
        String id, voteId, userId, content, parentId, parentName;
        Date created = new Date();
        Set<String> likers = new HashSet<>();
    }

    static class M {
        String to, from, voteId, content;
        int type;
        Date at = new Date();
    }

    static class S {
        String id, name, des, image, location;
        int type;
        Double lng, lat;
    }

    static class NB {
        String special, gift;
        String[] names, images, prize;
        List<List<String>> results = new ArrayList<>();
        Map<String, Integer> polls = new LinkedHashMap<>();
        boolean over, ending;
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    // ---------------------------------------------------------------- life cycle and test hooks

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backend-timer");
            t.setDaemon(true);
            return t;
        });
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(freePort());
        io = new SocketIOServer(cfg);
        io.addEventListener("complete", Map.class, (client, data, ack) -> complete(data));
        io.addEventListener("luck", Map.class, (client, data, ack) -> luck(client, data));
        io.addEventListener("send_luck", Map.class, (client, data, ack) -> sendLuck(data));
        io.start();
        socketUrl = "http://127.0.0.1:" + cfg.getPort();
    }

    private static Backend shared;

    /** One started stand-in per class loader, with the app pointed at it (the app's Config keeps the first URLs). */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) {
            shared = new Backend();
            shared.start();
            shared.pointAppHere();
        }
        return shared;
    }

    public String getBaseUrl() {
        return base;
    }

    /** Points the app's settings (Config, the Qiniu stand-in) at this stand-in; call before Config is loaded. */
    public void pointAppHere() {
        System.setProperty("kutou.api", base);
        System.setProperty("kutou.socket", socketUrl);
        System.setProperty("qiniu.upload.url", base + "/upload");
    }

    /** Empties every store (users, sessions, votes, ...). */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(users, sessions, codes, uploadTokens, files, imageTitles, votes, comments, specials, nextBigs))
            m.clear();
        messages.clear();
        cates.clear();
        chatQueue.clear();
    }

    /** Stand-in only: the code that the SMS to this phone carries. */
    public synchronized String sentCode(String phone) {
        return codes.get(phone);
    }

    /** Stand-in only: gives a user a role (-1 admin, 2 may post into specials, 0 plain). */
    public synchronized void setRole(String userId, int role) {
        user(userId).role = role;
    }

    /** Stand-in only: gives a vote the web link its card opens (the app's post sends none). */
    public synchronized void setLink(String voteId, String link) {
        vote(voteId).link = link;
    }

    /** Stand-in only: adds a special (type 1 = NextBig poll); lng/lat null for one shown everywhere. */
    public synchronized String addSpecial(int type, String name, String des, String image, String location, Double lng, Double lat) {
        S s = new S();
        s.id = id();
        s.type = type;
        s.name = name;
        s.des = des;
        s.image = image;
        s.location = location;
        s.lng = lng;
        s.lat = lat;
        specials.put(s.id, s);
        return s.id;
    }

    /** Stand-in only: the NextBig poll of a special: its options (names, images) and prizes. */
    public synchronized void addNextBig(String special, String gift, String[] prize, String[] options, String[] images) {
        if (!specials.containsKey(special)) throw new IllegalArgumentException("no special " + special);
        NB nb = new NB();
        nb.special = special;
        nb.gift = gift;
        nb.prize = prize;
        nb.names = options;
        nb.images = images != null ? images : new String[options.length];
        for (String ignored : prize) nb.results.add(new ArrayList<>());
        nextBigs.put(special, nb);
    }

    /** Stand-in only: adds a category (valid 1 = selectable). */
    public synchronized String addCate(String name, String des, String image, int valid) {
        String id = id();
        cates.add(make(Cate.class, "id", id, "name", name, "des", des, "image", image, "valid", valid));
        return id;
    }

    // ---------------------------------------------------------------- HTTP

    class Req {
        final String method;
        final String[] p;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        final String session;
        U me;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String[] segs = path.replaceAll("^/+|/+$", "").split("/");
            p = new String[segs.length];
            for (int i = 0; i < segs.length; i++) p[i] = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8));
            session = ex.getRequestHeaders().getFirst("X-SESSION");
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        boolean is(String m, String pattern) {
            String[] pp = pattern.substring(1).split("/");
            if (!m.equals(method) || pp.length != p.length) return false;
            for (int i = 0; i < pp.length; i++)
                if (!pp[i].equals("*") && !pp[i].equals(p[i])) return false;
            return true;
        }

        String s(String k) {
            return q.get(k);
        }

        int i(String k, int def) {
            try {
                return q.containsKey(k) ? Integer.parseInt(q.get(k).trim()) : def;
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + k);
            }
        }

        <T> T body(Class<T> c) {
            try {
                return json.readValue(body, c);
            } catch (IOException e) {
                throw new Fail(400, "bad body: " + e.getMessage());
            }
        }

        U need() {
            if (me == null) throw new Fail(401, "not signed in");
            return me;
        }
    }

    static class Res {
        int status = 200;
        Object body;
        String type = "application/json; charset=utf-8";
        Map<String, String> headers = new LinkedHashMap<>();

        Res(Object body) {
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                r.me = r.session == null ? null : users.get(sessions.get(r.session));
                res = route(r);
            }
        } catch (Fail f) {
            res = new Res(Map.of("error", String.valueOf(f.getMessage())));
            res.status = f.status;
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = new Res(Map.of("error", e.toString()));
            res.status = 500;
        }
        flushChat();
        byte[] out = res.body instanceof byte[] ? (byte[]) res.body : json.writeValueAsBytes(res.body);
        ex.getResponseHeaders().set("Content-Type", res.type);
        res.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(res.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Res route(Req r) {
        U me = r.me;
        // accounts
        if (r.is("POST", "/users/login")) {
            User b = r.body(User.class);
            String pw = (String) get(b, "password");
            for (U u : users.values())
                if (pw != null && pw.equals(u.password) && (eq(b.getUsername(), u.username) || eq(b.getPhoneNum(), u.phone)))
                    return signIn(u);
            throw new Fail(404, "no such user or wrong password");
        }
        if (r.is("POST", "/users")) {
            User b = r.body(User.class);
            String pw = (String) get(b, "password");
            if (blank(b.getUsername()) || blank(pw)) throw new Fail(400, "username and password needed");
            nameFree(b.getUsername(), null);
            if (!blank(b.getPhoneNum()) && byPhone(b.getPhoneNum()) != null) throw new Fail(409, "phone taken");
            if (!blank(b.getPhoneNum())) codeSent(b);
            U u = newUser(b);
            u.password = pw;
            u.phone = blank(b.getPhoneNum()) ? null : b.getPhoneNum();
            return signIn(u);
        }
        if (r.is("POST", "/users/plat")) {
            User b = r.body(User.class);
            if (blank(b.getUsername()) || b.getPlats() == null || b.getPlats().isEmpty()) throw new Fail(400, "username and plat needed");
            nameFree(b.getUsername(), null);
            for (Plat p : b.getPlats())
                if (blank(p.getId()) || byPlat(p.getType(), p.getId()) != null) throw new Fail(409, "plat account taken");
            U u = newUser(b);
            for (Plat p : b.getPlats()) u.plats.put(p.getType(), p.getId());
            return signIn(u);
        }
        if (r.is("POST", "/users/exist")) {
            Plat p = firstPlat(r.body(User.class));
            U u = byPlat(p.getType(), p.getId());
            if (u == null) throw new Fail(404, "no account for this plat id");
            return signIn(u);
        }
        if (r.is("POST", "/users/exist2")) {
            Plat p = firstPlat(r.body(User.class));
            U u = byPlat(p.getType(), p.getId());
            if (u == null) throw new Fail(404, "no account for this plat token");
            if (!blank(r.s("uid"))) u.plats.put(p.getType(), r.s("uid"));
            return signIn(u);
        }
        if (r.is("GET", "/codes/reg") || r.is("GET", "/codes/pwd")) {
            String phone = r.s("phone");
            if (blank(phone)) throw new Fail(400, "phone needed");
            boolean known = byPhone(phone) != null;
            if (r.p[1].equals("reg") && known) throw new Fail(409, "phone taken");
            if (r.p[1].equals("pwd") && !known) throw new Fail(404, "unknown phone");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code); // goes to the phone by SMS, never in the answer
            return new Res(make(Code.class));
        }
        if (r.is("POST", "/users/password")) {
            User b = r.body(User.class);
            String pw = (String) get(b, "password");
            U u = blank(b.getPhoneNum()) ? null : byPhone(b.getPhoneNum());
            if (u == null) throw new Fail(404, "unknown phone");
            if (blank(pw)) throw new Fail(400, "password needed");
            codeSent(b);
            u.password = pw;
            return signIn(u);
        }
        if (r.is("PUT", "/users/me")) {
            U u = r.need();
            User b = r.body(User.class);
            if (!blank(b.getUsername()) && !b.getUsername().equals(u.username)) {
                nameFree(b.getUsername(), u);
                u.username = b.getUsername();
            }
            if (!blank(b.getPhoneNum()) && !b.getPhoneNum().equals(u.phone)) {
                if (byPhone(b.getPhoneNum()) != null) throw new Fail(409, "phone taken");
                codeSent(b);
                u.phone = b.getPhoneNum();
            }
            if (!blank(b.getAvatar())) u.avatar = url(b.getAvatar());
            if (b.getSign() != null) u.sign = b.getSign();
            if (b.getCates() != null) u.cates = new ArrayList<>(b.getCates());
            String pw = (String) get(b, "password");
            if (!blank(pw)) u.password = pw;
            return new Res(full(u, u));
        }
        if (r.is("GET", "/users/me")) return new Res(full(r.need(), me));
        if (r.is("GET", "/users/*")) return new Res(full(user(r.p[1]), me));
        if (r.is("GET", "/users/*/follows") || r.is("GET", "/users/*/followers")) {
            U u = user(r.p[1]);
            List<String> ids = new ArrayList<>(r.p[2].equals("follows") ? u.follows : u.followers);
            Collections.reverse(ids);
            return new Res(page(ids, r.i("page", 1), r.i("size", 20)).stream().map(id -> brief(users.get(id), me)).collect(Collectors.toList()));
        }
        if (r.is("POST", "/follows")) {
            U u = r.need(), t = user(r.s("userId"));
            if (t == u) throw new Fail(400, "cannot follow yourself");
            if (u.follows.add(t.id)) {
                t.followers.add(u.id);
                notify(t, 0, u, null, u.username + "关注了你");
            }
            return count(t.followers.size());
        }
        if (r.is("DELETE", "/follows/*")) {
            U u = r.need(), t = user(r.p[1]);
            u.follows.remove(t.id);
            t.followers.remove(u.id);
            return count(t.followers.size());
        }
        if (r.is("POST", "/plats")) {
            U u = r.need();
            int type = r.i("type", 0);
            String uid = r.s("uid");
            if ((type != 1 && type != 2) || blank(uid)) throw new Fail(400, "type 1/2 and uid needed");
            U other = byPlat(type, uid);
            if (other != null && other != u) throw new Fail(409, "plat account bound to another user");
            u.plats.put(type, uid);
            return new Res(plats(u));
        }
        if (r.is("DELETE", "/plats/*")) {
            U u = r.need();
            if (!blank(r.s("id")) && !r.s("id").equals(u.id)) throw new Fail(403, "not your account");
            u.plats.remove(Integer.parseInt(r.p[1]));
            return new Res(plats(u));
        }
        if (r.is("GET", "/tokens/upload")) {
            String token = "up:" + UUID.randomUUID();
            uploadTokens.put(token, me == null ? "" : me.id);
            return new Res(make(UploadToken.class, "token", token));
        }
        if (r.is("GET", "/tokens/chat")) return new Res(make(UploadToken.class, "token", chatToken(r.need())));

        // votes
        if (r.is("GET", "/votes/hot")) {
            List<V> all = newest(v -> true);
            all.sort(Comparator.comparingInt((V v) -> v.n1 + v.n2).reversed());
            return votes(page(all, r.i("page", 1), r.i("size", 10)), me);
        }
        if (r.is("GET", "/votes")) return votes(after(newest(v -> true), r), me);
        if (r.is("GET", "/votes/follows")) {
            U u = r.need();
            return votes(after(newest(v -> u.follows.contains(v.userId)), r), me);
        }
        if (r.is("GET", "/users/*/votes")) {
            U u = user(r.p[1]);
            return votes(after(newest(v -> v.userId.equals(u.id)), r), me);
        }
        if (r.is("GET", "/specials/*/votes")) return votes(after(newest(v -> r.p[1].equals(v.special)), r), me);
        if (r.is("GET", "/votes/*")) return new Res(vote(vote(r.p[1]), me));
        if (r.is("GET", "/votes/*/voters")) {
            V v = vote(r.p[1]);
            List<List<User>> sides = new ArrayList<>();
            for (int side = 1; side <= 2; side++) {
                List<String> ids = new ArrayList<>();
                for (Map.Entry<String, Integer> e : v.voters.entrySet()) if (e.getValue() == side) ids.add(e.getKey());
                Collections.reverse(ids);
                sides.add(page(ids, r.i("page", 1), r.i("size", 20)).stream().map(id -> brief(users.get(id), me)).collect(Collectors.toList()));
            }
            VoteUser vu = new VoteUser();
            vu.setCount(v.voters.size());
            vu.setOpt1(sides.get(0));
            vu.setOpt2(sides.get(1));
            return new Res(vu);
        }
        if (r.is("GET", "/votes/*/comments")) {
            V v = vote(r.p[1]);
            return new Res(page(commentsOf(v), r.i("page", 1), r.i("size", 20)).stream().map(this::comment).collect(Collectors.toList()));
        }
        if (r.is("POST", "/votes")) {
            U u = r.need();
            Vote b = r.body(Vote.class);
            if (blank(b.getTitle()) || blank(b.getOption1()) || blank(b.getOption2()) || blank(b.getImage()))
                throw new Fail(400, "title, options and image needed");
            String special = (String) get(b, "special");
            if (!blank(special)) {
                if (!specials.containsKey(special)) throw new Fail(400, "no such special");
                if (u.role != -1 && u.role != 2) throw new Fail(403, "no right to post into a special");
            }
            if (!b.getImage().startsWith("http") && !files.containsKey(b.getImage())) throw new Fail(400, "image not uploaded");
            V v = new V();
            v.id = id();
            v.userId = u.id;
            v.title = b.getTitle();
            v.option1 = b.getOption1();
            v.option2 = b.getOption2();
            v.image = url(b.getImage());
            v.link = b.getLink();
            v.special = blank(special) ? null : special;
            votes.put(v.id, v);
            imageTitles.put(v.image, v.title + " " + v.option1 + " " + v.option2);
            return new Res(vote(v, u));
        }
        if (r.is("DELETE", "/votes/*")) {
            U u = r.need();
            V v = vote(r.p[1]);
            if (!v.userId.equals(u.id) && u.role != -1) throw new Fail(403, "not your vote");
            votes.remove(v.id);
            comments.values().removeIf(c -> c.voteId.equals(v.id));
            messages.removeIf(m -> v.id.equals(m.voteId));
            return count(newest(x -> x.userId.equals(v.userId)).size());
        }
        if (r.is("POST", "/polls")) {
            U u = r.need();
            V v = vote(r.s("voteId"));
            int state = r.i("state", 0), side;
            switch (state) {
                case 1: case 4: side = 1; break;
                case 2: case 3: side = 2; break;
                case -1: case -2: side = 0; break;
                default: throw new Fail(400, "state must be 1, 2, 3, 4, -1 or -2");
            }
            Integer prev = v.voters.remove(u.id);
            if (prev != null && prev == 1) v.n1 = Math.max(0, v.n1 - 1);
            if (prev != null && prev == 2) v.n2 = Math.max(0, v.n2 - 1);
            if (side == 1) v.n1++;
            if (side == 2) v.n2++;
            if (side != 0) v.voters.put(u.id, side);
            if (prev == null && side != 0 && !v.userId.equals(u.id))
                notify(users.get(v.userId), 1, u, v, u.username + "投了你的投票「" + v.title + "」：" + (side == 1 ? v.option1 : v.option2));
            return count(v.n1 + v.n2);
        }
        if (r.is("PUT", "/votes/*/polls")) {
            if (r.need().role != -1) throw new Fail(403, "admins only");
            V v = vote(r.p[1]);
            int n1 = r.i("num1", -1), n2 = r.i("num2", -1);
            if (n1 < 0 || n2 < 0) throw new Fail(400, "num1 and num2 needed");
            v.n1 = n1;
            v.n2 = n2;
            return count(n1 + n2);
        }
        if (r.is("POST", "/likes")) {
            V v = vote(r.s("voteId"));
            v.likers.add(r.need().id);
            return count(v.likers.size());
        }
        if (r.is("DELETE", "/likes/*")) {
            V v = vote(r.p[1]);
            v.likers.remove(r.need().id);
            return count(v.likers.size());
        }

        // comments
        if (r.is("POST", "/comments")) {
            U u = r.need();
            Comment b = r.body(Comment.class);
            V v = vote((String) get(b, "voteId"));
            if (blank(b.getContent())) throw new Fail(400, "content needed");
            C c = new C();
            c.id = id();
            c.voteId = v.id;
            c.userId = u.id;
            c.content = b.getContent();
            U parent = blank(b.getParentId()) ? null : users.get(b.getParentId());
            if (parent != null) {
                c.parentId = parent.id;
                c.parentName = parent.username;
            }
            comments.put(c.id, c);
            if (parent != null && parent != u)
                notify(parent, 2, u, v, u.username + "回复了你的评论：" + c.content);
            if (!v.userId.equals(u.id) && parent != users.get(v.userId))
                notify(users.get(v.userId), 2, u, v, u.username + "评论了你的投票「" + v.title + "」：" + c.content);
            return new Res(commentsOf(v).stream().map(this::comment).collect(Collectors.toList()));
        }
        if (r.is("POST", "/comments/likes")) {
            U u = r.need();
            C c = comments.get(r.s("commentId"));
            if (c == null) throw new Fail(404, "no such comment");
            c.likers.add(u.id);
            return count(c.likers.size());
        }

        // notifications
        if (r.is("GET", "/messages")) {
            U u = r.need();
            List<M> mine = messages.stream().filter(m -> m.to.equals(u.id)).collect(Collectors.toList());
            Collections.reverse(mine);
            return new Res(page(mine, r.i("page", 1), r.i("size", 20)).stream().map(m -> message(m, u)).collect(Collectors.toList()));
        }

        // specials and NextBig
        if (r.is("GET", "/specials")) {
            double[] at = lngLat(r.s("location"));
            List<S> near = specials.values().stream()
                    .filter(s -> at == null || s.lng == null || s.lat == null || km(at[0], at[1], s.lng, s.lat) <= NEAR_KM)
                    .collect(Collectors.toList());
            Collections.reverse(near);
            return new Res(page(near, r.i("page", 1), r.i("size", 10)).stream()
                    .map(s -> make(Special.class, "id", s.id, "type", s.type, "name", s.name, "des", s.des, "image", s.image, "location", s.location))
                    .collect(Collectors.toList()));
        }
        if (r.is("GET", "/specials/*/nextbig")) return new Res(nextBig(nb(r.p[1]), me));
        if (r.is("POST", "/specials/*/nextbig/polls")) {
            U u = r.need();
            NB nb = nb(r.p[1]);
            int index = r.i("index", -1);
            if (nb.over || nb.ending) throw new Fail(409, "poll is over");
            if (nb.polls.containsKey(u.id)) throw new Fail(409, "already polled");
            if (index < 0 || index >= nb.names.length) throw new Fail(400, "no such option");
            nb.polls.put(u.id, index);
            return new Res(nextBig(nb, u));
        }

        // categories, image search, files
        if (r.is("GET", "/cates")) return new Res(page(cates, r.i("page", 1), r.i("size", 30)));
        if (r.is("GET", "/images")) {
            String[] words = (r.s("q") == null ? "" : r.s("q").trim().toLowerCase()).split("[\\s+]+"); // the app's search button joins words with '+'
            List<String> hits = new ArrayList<>();
            for (Map.Entry<String, String> e : imageTitles.entrySet())
                for (String w : words)
                    if (!w.isEmpty() && e.getValue().toLowerCase().contains(w)) {
                        hits.add(e.getKey());
                        break;
                    }
            Collections.reverse(hits);
            int offset = Math.max(0, r.i("offset", 0)), size = r.i("size", 40);
            List<QueryImage> list = hits.subList(Math.min(offset, hits.size()), Math.min(offset + size, hits.size())).stream()
                    .map(img -> make(QueryImage.class, "img", img)).collect(Collectors.toList());
            return new Res(make(QueryImageList.class, "total", hits.size(), "list", list));
        }
        if (r.is("POST", "/upload")) {
            // This stub accepts any token it handed out from GET /tokens/upload; Qiniu instead
            // checks a signed upload token.
            if (r.s("token") == null || !uploadTokens.containsKey(r.s("token"))) throw new Fail(401, "bad upload token");
            if (r.body.length == 0) throw new Fail(400, "empty file");
            // The hash here is the lowercase hex SHA-1 of the body, unlike Qiniu, whose returned
            // hash is its own etag in URL-safe Base64.
            String hash = sha1(r.body);
            files.put(hash, r.body);
            return new Res(Map.of("hash", hash, "key", hash));
        }
        if (r.is("GET", "/files/*")) {
            byte[] data = files.get(r.p[1]);
            if (data == null) throw new Fail(404, "no such file");
            Res res = new Res(data);
            res.type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
                    : data.length > 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
                    : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif" : "application/octet-stream";
            return res;
        }
        throw new Fail(404, "no route " + r.method + " /" + String.join("/", r.p));
    }

    // ---------------------------------------------------------------- NextBig live events

    private void complete(Map<?, ?> data) {
        NB nb;
        int time = num(data.get("time"), 10);
        synchronized (this) {
            nb = nextBigs.get(String.valueOf(data.get("id")));
            if (nb == null || nb.over || nb.ending) return;
            nb.ending = true;
        }
        io.getBroadcastOperations().sendEvent("endTime", Map.of("time", time));
        timer.schedule(() -> {
            List<Map<String, Object>> options = new ArrayList<>();
            synchronized (this) {
                nb.over = true;
                for (int i = 0; i < nb.names.length; i++)
                    options.add(Map.of("name", nb.names[i], "poll_nums", pollsOf(nb, i).size()));
            }
            io.getBroadcastOperations().sendEvent("over", Map.of("options", options));
        }, time * secondMillis, TimeUnit.MILLISECONDS);
    }

    private void luck(SocketIOClient client, Map<?, ?> data) {
        String result;
        int index = num(data.get("index"), -1);
        synchronized (this) {
            NB nb = nextBigs.get(String.valueOf(data.get("id")));
            if (nb == null || !nb.over || index < 0 || index >= nb.prize.length) return;
            List<String> candidates = candidates(nb);
            if (candidates.isEmpty()) return;
            result = candidates.get(random.nextInt(candidates.size()));
        }
        client.sendEvent("luck_end", Map.of("index", index, "result", result));
    }

    private void sendLuck(Map<?, ?> data) {
        int index = num(data.get("index"), -1);
        String user = String.valueOf(data.get("user"));
        synchronized (this) {
            NB nb = nextBigs.get(String.valueOf(data.get("id")));
            if (nb == null || index < 0 || index >= nb.prize.length || !candidates(nb).contains(user)) return;
            nb.results.get(index).add(user);
        }
        io.getBroadcastOperations().sendEvent("luck_to_all", Map.of("index", index, "result", user));
    }

    /** Names of the voters of the winning option who have not won a prize yet. */
    private List<String> candidates(NB nb) {
        int win = 0;
        for (int i = 1; i < nb.names.length; i++) if (pollsOf(nb, i).size() > pollsOf(nb, win).size()) win = i;
        List<String> names = pollsOf(nb, win);
        for (List<String> won : nb.results) names.removeAll(won);
        return names;
    }

    private List<String> pollsOf(NB nb, int option) {
        List<String> names = new ArrayList<>();
        nb.polls.forEach((uid, i) -> {
            if (i == option) names.add(users.get(uid).username);
        });
        return names;
    }

    // ---------------------------------------------------------------- answers built from the app's domain classes

    private User brief(U u, U caller) {
        return make(User.class, "id", u.id, "username", u.username, "avatar", u.avatar, "sign", u.sign, "role", u.role,
                "followed", caller != null && caller.follows.contains(u.id) ? 1 : 0, "createdAt", u.created);
    }

    private User full(U u, U caller) {
        User o = brief(u, caller);
        List<V> mine = newest(v -> v.userId.equals(u.id));
        List<String> likes = newest(v -> v.likers.contains(u.id)).stream().map(v -> v.id).collect(Collectors.toList());
        set(o, "phoneNum", u == caller ? u.phone : null);
        o.setPlats(plats(u));
        set(o, "cates", new ArrayList<>(u.cates));
        o.setFollows(new ArrayList<>(u.follows));
        o.setFollowers(new ArrayList<>(u.followers));
        o.setLikes(likes);
        o.setFollowsNum(u.follows.size());
        o.setFollowersNum(u.followers.size());
        o.setLikesNum(likes.size());
        o.setVotesNum(mine.size());
        o.setPollsNum((int) votes.values().stream().filter(v -> v.voters.containsKey(u.id)).count());
        o.setCommentsNum((int) comments.values().stream().filter(c -> c.userId.equals(u.id)).count());
        o.setLikedNum(mine.stream().mapToInt(v -> v.likers.size()).sum());
        o.setPolledNum(mine.stream().mapToInt(v -> v.n1 + v.n2).sum());
        o.setCommentedNum((int) comments.values().stream().filter(c -> votes.get(c.voteId).userId.equals(u.id)).count());
        return o;
    }

    private List<Plat> plats(U u) {
        List<Plat> list = new ArrayList<>();
        u.plats.forEach((type, uid) -> {
            Plat p = new Plat();
            p.setType(type);
            p.setId(uid);
            p.setBind(1);
            list.add(p);
        });
        return list;
    }

    private Vote vote(V v, U caller) {
        Integer side = caller == null ? null : v.voters.get(caller.id);
        List<C> cs = commentsOf(v);
        return make(Vote.class, "id", v.id, "title", v.title, "option1", v.option1, "option2", v.option2,
                "option1Num", v.n1, "option2Num", v.n2, "image", v.image, "link", v.link,
                "publisher", brief(users.get(v.userId), caller), "special", v.special,
                "voted", side == null ? 0 : side, "liked", caller != null && v.likers.contains(caller.id) ? 1 : 0,
                "likeNum", v.likers.size(), "commentNum", cs.size(),
                "comments", cs.subList(0, Math.min(VOTE_COMMENTS, cs.size())).stream().map(this::comment).collect(Collectors.toList()),
                "createdAt", v.created);
    }

    private Res votes(List<V> list, U caller) {
        return new Res(list.stream().map(v -> vote(v, caller)).collect(Collectors.toList()));
    }

    private Comment comment(C c) {
        return make(Comment.class, "id", c.id, "voteId", c.voteId, "content", c.content, "publisher", brief(users.get(c.userId), null),
                "parentId", c.parentId, "parentName", c.parentName, "likeNum", c.likers.size(), "createdAt", c.created);
    }

    private Message message(M m, U to) {
        V v = m.voteId == null ? null : votes.get(m.voteId);
        return make(Message.class, "type", m.type, "content", m.content, "fromUser", brief(users.get(m.from), to),
                "fromVote", v == null ? null : vote(v, to), "updatedAt", m.at);
    }

    private NextBig nextBig(NB nb, U caller) {
        Integer mine = caller == null ? null : nb.polls.get(caller.id);
        NextBigOption[] options = new NextBigOption[nb.names.length];
        for (int i = 0; i < options.length; i++) {
            List<String> voters = pollsOf(nb, i);
            NextBigOption o = new NextBigOption();
            o.setName(nb.names[i]);
            o.setImage(nb.images[i]);
            o.setPollNums(voters.size());
            o.setPollUsers(voters.toArray(new String[0]));
            o.setEnable(!nb.over && mine == null);
            o.setPolled(mine != null && mine == i);
            options[i] = o;
        }
        String[][] results = nb.results.stream().map(l -> l.toArray(new String[0])).toArray(String[][]::new);
        return make(NextBig.class, "special", nb.special, "options", options, "prize", nb.prize, "results", results,
                "gift", nb.gift, "over", nb.over, "admin", caller != null && (caller.role == -1 || caller.role == 2),
                "polled_name", mine == null ? null : nb.names[mine]);
    }

    private Res count(long n) {
        return new Res(make(Count.class, "count", n));
    }

    private Res signIn(U u) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, u.id);
        Res res = new Res(full(u, u));
        res.headers.put("X-SESSION", session);
        res.headers.put("CHAT-TOKEN", chatToken(u));
        return res;
    }

    private String chatToken(U u) {
        return "rc:" + u.id + ":" + Long.toHexString(random.nextLong());
    }

    // ---------------------------------------------------------------- notifications

    private void notify(U to, int type, U from, V v, String content) {
        M m = new M();
        m.to = to.id;
        m.from = from.id;
        m.voteId = v == null ? null : v.id;
        m.type = type;
        m.content = content;
        messages.add(m);
        chatQueue.add(m);
    }

    /** Sends the queued notifications as chat messages from the system sender (outside the lock). */
    private void flushChat() throws IOException {
        List<Object[]> out = new ArrayList<>();
        synchronized (this) {
            for (M m : chatQueue) {
                U to = users.get(m.to);
                if (to == null) continue;
                String sender = json.writeValueAsString(Map.of("objectId", SYSTEM_ID, "username", "系统通知", "avatar", "default_avatar"));
                String receiver = json.writeValueAsString(Map.of("objectId", to.id, "username", to.username, "avatar", to.avatar));
                out.add(new Object[]{to.id, new CustomTextMessage(m.content, sender, receiver)});
            }
            chatQueue.clear();
        }
        for (Object[] o : out) RongIMClient.sendFrom(SYSTEM_ID, (String) o[0], (CustomTextMessage) o[1]);
    }

    // ---------------------------------------------------------------- helpers

    private String id() {
        return String.format("%024x", ++seq);
    }

    private U newUser(User b) {
        U u = new U();
        u.id = id();
        u.username = b.getUsername();
        if (!blank(b.getAvatar())) u.avatar = url(b.getAvatar());
        u.sign = b.getSign();
        if (b.getCates() != null) u.cates.addAll(b.getCates());
        users.put(u.id, u);
        return u;
    }

    private void nameFree(String name, U self) {
        for (U u : users.values())
            if (u != self && name.equals(u.username)) throw new Fail(409, "nickname taken");
    }

    /** The request's code must be the one last sent to its phone; it is used up. */
    private void codeSent(User b) {
        if (!eq(codes.get(b.getPhoneNum()), (String) get(b, "code"))) throw new Fail(403, "wrong code");
        codes.remove(b.getPhoneNum());
    }

    private U byPhone(String phone) {
        return users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    private U byPlat(int type, String uid) {
        return users.values().stream().filter(u -> uid.equals(u.plats.get(type))).findFirst().orElse(null);
    }

    private static Plat firstPlat(User b) {
        if (b.getPlats() == null || b.getPlats().isEmpty() || blank(b.getPlats().get(0).getId())) throw new Fail(400, "plat needed");
        return b.getPlats().get(0);
    }

    private U user(String id) {
        U u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    private V vote(String id) {
        V v = id == null ? null : votes.get(id);
        if (v == null) throw new Fail(404, "no such vote");
        return v;
    }

    private NB nb(String special) {
        NB nb = nextBigs.get(special);
        if (nb == null) throw new Fail(404, "no NextBig poll for this special");
        return nb;
    }

    private List<V> newest(Predicate<V> filter) {
        List<V> list = votes.values().stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    /** Newest first, comments on a vote. */
    private List<C> commentsOf(V v) {
        List<C> list = comments.values().stream().filter(c -> c.voteId.equals(v.id)).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    /** The page of a newest-first vote list after the vote lastId (ids grow with time). */
    private List<V> after(List<V> newestFirst, Req r) {
        String last = r.s("lastId");
        long cut = Long.MAX_VALUE;
        if (!blank(last)) {
            try {
                cut = Long.parseLong(last, 16);
            } catch (NumberFormatException ignored) {
            }
        }
        final long c = cut;
        return newestFirst.stream().filter(v -> Long.parseLong(v.id, 16) < c).limit(r.i("size", 10)).collect(Collectors.toList());
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() || size <= 0 ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** An uploaded file's hash as the URL this stand-in serves it at; other values unchanged. */
    private String url(String image) {
        return files.containsKey(image) ? base + "/files/" + image : image;
    }

    private static double[] lngLat(String location) {
        try {
            String[] p = location.split(",");
            double lng = Double.parseDouble(p[0].trim()), lat = Double.parseDouble(p[1].trim());
            return lng == 0 && lat == 0 ? null : new double[]{lng, lat};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double km(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int num(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** A domain object with the given fields (by Java field name) set; Jackson then writes it with the app's names. */
    private static <T> T make(Class<T> type, Object... kv) {
        try {
            T o = type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(c.getSimpleName() + " has no field " + name);
        }
    }
}
