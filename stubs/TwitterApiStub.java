/*
 * Twitter APIのスタンドイン。本物のTwitterではなく、このマシンで試し、テストするためのものです。
 * 127.0.0.1で待ち受け、プログラムが呼ぶAPIとサインインだけをメモリ上で行います。
 * 起動: java stubs/TwitterApiStub.java 8080 stubs/seed.txt
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiStub {
    record User(long id, String name, int woeid, boolean isProtected) {}
    record Status(long id, long user, String text, Status retweeted, long at) {}

    static class ApiError extends Exception {
        final int status, code;
        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<Integer, String> places = new LinkedHashMap<>();
    /** フォローしているID、送信済みのフォローリクエスト（キーはフォローする側） */
    static final Map<Long, Set<Long>> follows = new HashMap<>(), requests = new HashMap<>();
    static final List<Status> statuses = new ArrayList<>();
    /** エンドポイントごとの {15分の窓の開始時刻, 回数} */
    static final Map<String, long[]> calls = new HashMap<>();
    /** リクエストトークンごとのPIN */
    static final Map<String, String> pins = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static final Pattern HASHTAG = Pattern.compile("(?U)#\\w+");
    static long me;
    static int idsPerPage, limit;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Twitter APIのスタンドイン: http://127.0.0.1:" + args[0]);
    }

    /** シードを読み込み、127.0.0.1で待ち受けます（port 0 は空いているポート） */
    public static HttpServer start(int port, Path seed) throws IOException {
        load(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TwitterApiStub::handle);
        server.start();
        return server;
    }

    /** シードの各行から状態を作り直します */
    public static synchronized void load(Path seed) throws IOException {
        for (Map<?, ?> map : List.of(users, places, follows, requests, calls)) {
            map.clear();
        }
        statuses.clear();
        idsPerPage = 5000;
        limit = Integer.MAX_VALUE;
        for (String line : Files.readAllLines(seed)) {
            String[] w = line.trim().split(" +", 3);
            String[] v = line.trim().split(" +");
            switch (w[0]) {
                case "user" -> users.put(number(v[1]), new User(number(v[1]), v[2], (int) number(v[3]), v.length > 4));
                case "place" -> places.put((int) number(w[1]), w[2]);
                case "follow" -> set(follows, number(v[1])).add(number(v[2]));
                case "request" -> set(requests, number(v[1])).add(number(v[2]));
                case "status" -> post(number(w[1]), w[2], null);
                case "retweet" -> {
                    Status original = find(number(v[2]));
                    String name = users.get(original.user()).name();
                    post(number(v[1]), "RT @" + name + ": " + original.text(), original);
                }
                case "ids_per_page" -> idsPerPage = (int) number(v[1]);
                case "limit" -> limit = (int) number(v[1]);
                default -> { }
            }
        }
        me = users.keySet().iterator().next();
    }

    static long number(String s) {
        return Long.parseLong(s);
    }

    static Set<Long> set(Map<Long, Set<Long>> map, long id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    static Status post(long user, String text, Status retweeted) {
        long id = statuses.isEmpty() ? 1 : statuses.get(statuses.size() - 1).id() + 1;
        Status status = new Status(id, user, text, retweeted, System.currentTimeMillis());
        statuses.add(status);
        return status;
    }

    static Status find(long id) {
        return statuses.stream().filter(s -> s.id() == id).findFirst().orElse(null);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body, type = "application/json";
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/oauth/authorize")) {
                type = "text/html";
                // Twitter's authorize page has the user sign in and approve the app before showing
                // a PIN; this stub shows the PIN for the given token at once.
                body = "<html><body><p>PIN: " + pins.get(p.get("oauth_token")) + "</p></body></html>";
            } else if (path.startsWith("/oauth/")) {
                body = oauth(path, String.valueOf(ex.getRequestHeaders().getFirst("Authorization")), p.get("oauth_verifier"));
            } else {
                rateLimit(path.replaceAll("\\d+", ":id"), ex);
                body = api(path.replaceFirst("^/1\\.1/", ""), p, "http://" + ex.getRequestHeaders().getFirst("Host"));
            }
        } catch (ApiError e) {
            code = e.status;
            body = "{\"errors\":[{\"code\":" + e.code + ",\"message\":" + str(e.getMessage()) + "}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** サインイン。署名は確かめません。トークンはAuthorizationヘッダー、PINは本文で届きます */
    static String oauth(String path, String authorization, String verifier) throws ApiError {
        String token = hex();
        if (path.equals("/oauth/request_token")) {
            pins.put(token, String.valueOf(1000000 + random.nextInt(9000000)));
            return "oauth_token=" + token + "&oauth_token_secret=" + hex();
        }
        Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(authorization);
        String requestToken = m.find() ? decode(m.group(1)) : null;
        String pin = pins.get(requestToken);
        if (!path.equals("/oauth/access_token") || pin == null || !pin.equals(verifier)) {
            throw new ApiError(401, 89, "Invalid or expired token.");
        }
        pins.remove(requestToken);
        return "oauth_token=" + me + "-" + token + "&oauth_token_secret=" + hex()
                + "&user_id=" + me + "&screen_name=" + users.get(me).name();
    }

    static String hex() {
        return Long.toHexString(random.nextLong());
    }

    /** 15分の窓ごとに limit 回まで */
    static void rateLimit(String endpoint, HttpExchange ex) throws ApiError {
        long now = System.currentTimeMillis();
        long[] window = calls.get(endpoint);
        if (window == null || now - window[0] >= 15 * 60 * 1000) {
            calls.put(endpoint, window = new long[] {now, 0});
        }
        if (++window[1] > limit) {
            // Twitter sends the x-rate-limit headers on every response from a limited endpoint;
            // this stub sets them only on the 429 answer.
            ex.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(limit));
            ex.getResponseHeaders().set("x-rate-limit-remaining", "0");
            ex.getResponseHeaders().set("x-rate-limit-reset", String.valueOf((window[0] + 15 * 60 * 1000) / 1000));
            throw new ApiError(429, 88, "Rate limit exceeded");
        }
    }

    static String api(String path, Map<String, String> p, String base) throws ApiError {
        switch (path) {
            case "followers/ids.json":
                return ids(users.keySet().stream().filter(id -> set(follows, id).contains(me)).toList(), p);
            case "friends/ids.json":
                return ids(set(follows, me), p);
            case "friendships/outgoing.json":
                return ids(set(requests, me), p);
            case "friendships/create.json": {
                User user = user(p);
                set(user.isProtected() ? requests : follows, me).add(user.id());
                return json(user);
            }
            case "friendships/destroy.json": {
                User user = user(p);
                set(follows, me).remove(user.id());
                return json(user);
            }
            case "users/show.json":
                return json(user(p));
            case "statuses/update.json": {
                String text = p.getOrDefault("status", "");
                List<Status> mine = timeline(me);
                if (!mine.isEmpty() && mine.get(0).text().equals(text)) {
                    throw new ApiError(403, 187, "Status is a duplicate.");
                }
                return json(post(me, text, null));
            }
            case "statuses/user_timeline.json": {
                long user = me;
                if (p.containsKey("screen_name")) {
                    user = users.values().stream().filter(u -> u.name().equalsIgnoreCase(p.get("screen_name")))
                            .findFirst().orElseThrow(() -> new ApiError(404, 34, "Sorry, that page does not exist.")).id();
                }
                int count = Integer.parseInt(p.getOrDefault("count", "20"));
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                List<Status> list = timeline(user);
                return array(list.subList(Math.min(list.size(), (page - 1) * count), Math.min(list.size(), page * count)));
            }
            case "search/tweets.json": {
                String q = p.getOrDefault("q", "");
                List<Status> hits = newestFirst().stream().filter(s -> s.text().toLowerCase().contains(q.toLowerCase()))
                        .limit(Integer.parseInt(p.getOrDefault("count", "15"))).toList();
                return "{\"statuses\":" + array(hits) + ",\"search_metadata\":{\"count\":" + hits.size()
                        + ",\"query\":" + str(q) + "}}";
            }
            case "trends/available.json": {
                StringJoiner list = new StringJoiner(",", "[", "]");
                places.keySet().forEach(woeid -> list.add(location(woeid)));
                return list.toString();
            }
            case "trends/place.json":
                return trends(Integer.parseInt(p.getOrDefault("id", "0")), base);
        }
        if (path.matches("statuses/destroy/\\d+\\.json")) {
            Status status = find(number(path.replaceAll("\\D", "")));
            if (status == null || status.user() != me) {
                throw new ApiError(404, 144, "No status found with that ID.");
            }
            statuses.remove(status);
            return json(status);
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    /** カーソルは先頭からの位置。-1 は最初のページ、最後のページの次は 0 */
    static String ids(Collection<Long> all, Map<String, String> p) {
        List<Long> list = new ArrayList<>(all);
        long cursor = number(p.getOrDefault("cursor", "-1"));
        int from = cursor == -1 ? 0 : cursor == 0 ? list.size() : (int) Math.min(cursor, list.size());
        int to = Math.min(list.size(), from + idsPerPage);
        long previous = from == 0 || cursor == 0 ? 0 : from - idsPerPage > 0 ? from - idsPerPage : -1;
        return "{\"ids\":" + list.subList(from, to).toString().replace(" ", "") + ",\"next_cursor\":"
                + (to < list.size() ? to : 0) + ",\"previous_cursor\":" + previous + "}";
    }

    static User user(Map<String, String> p) throws ApiError {
        // Users are looked up only by user_id; Twitter's users/show and friendships endpoints also
        // accept screen_name, which this stub ignores, answering 404 code 50 when user_id is
        // absent.
        User user = users.get(number(p.getOrDefault("user_id", "0")));
        if (user == null) {
            throw new ApiError(404, 50, "User not found.");
        }
        return user;
    }

    static List<Status> newestFirst() {
        List<Status> list = new ArrayList<>(statuses);
        Collections.reverse(list);
        return list;
    }

    static List<Status> timeline(long user) {
        return newestFirst().stream().filter(s -> s.user() == user).toList();
    }

    /** その地区のユーザー（WOEID 1 は全員）のツイートのハッシュタグを、多い順に */
    static String trends(int woeid, String base) throws ApiError {
        if (!places.containsKey(woeid)) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Status status : statuses) {
            if (woeid == 1 || users.get(status.user()).woeid() == woeid) {
                Matcher m = HASHTAG.matcher(status.text());
                while (m.find()) {
                    counts.merge(m.group(), 1, Integer::sum);
                }
            }
        }
        StringJoiner trends = new StringJoiner(",", "[", "]");
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            String query = URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8);
            trends.add("{\"name\":" + str(e.getKey()) + ",\"url\":" + str(base + "/1.1/search/tweets.json?q=" + query)
                    + ",\"query\":" + str(query) + "}");
        });
        return "[{\"trends\":" + trends + ",\"as_of\":\"" + date("yyyy-MM-dd'T'HH:mm:ss'Z'", System.currentTimeMillis())
                + "\",\"locations\":[" + location(woeid) + "]}]";
    }

    static String location(int woeid) {
        return "{\"name\":" + str(places.get(woeid)) + ",\"woeid\":" + woeid + "}";
    }

    static String json(User u) {
        // A user's created_at is always the epoch here, while Twitter gives the account's real
        // creation time.
        return "{\"id\":" + u.id() + ",\"id_str\":\"" + u.id() + "\",\"name\":" + str(u.name()) + ",\"screen_name\":"
                + str(u.name()) + ",\"protected\":" + u.isProtected() + ",\"created_at\":\"" + date(0) + "\"}";
    }

    static String json(Status s) {
        return "{\"id\":" + s.id() + ",\"id_str\":\"" + s.id() + "\",\"text\":" + str(s.text()) + ",\"created_at\":\""
                + date(s.at()) + "\",\"user\":" + json(users.get(s.user()))
                + (s.retweeted() == null ? "" : ",\"retweeted_status\":" + json(s.retweeted())) + "}";
    }

    static String array(List<Status> list) {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        list.forEach(s -> joiner.add(json(s)));
        return joiner.toString();
    }

    static String date(long at) {
        return date("EEE MMM dd HH:mm:ss Z yyyy", at);
    }

    static String date(String format, long at) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(at));
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
