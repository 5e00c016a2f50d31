// Stand-in for the app's remote hosts (api, media, video, ota, stat .example): answers computed from catalogue.json.
package foods.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer implements HttpHandler {
    private static final String KEY = "RESPONSE_XOR_KEY";
    private static final int MEDIA_SIZE = 256 * 1024;
    private static final String[][] KINDS = {{"videos", "media_id"}, {"recipes", "recipe_id"}, {"anchors", "anchor_id"}};

    public final JSONObject cat;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("catalogue.json")) {
            cat = new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(pool);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("listening on 127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        received.add(ex.getRequestMethod() + " " + (uri.isAbsolute() ? uri : "http://" + ex.getRequestHeaders().getFirst("Host") + uri));
        String path = uri.getPath().replaceAll("(.)/$", "$1");
        Map<String, String> query = new LinkedHashMap<>();
        for (String kv : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
            int i = kv.indexOf('=');
            query.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
        }
        try {
            if (path.startsWith("/img/")) {
                // Every /img/ path gets a 160x90 PNG of a single colour taken from the path's
                // hash, not a real picture. It is cached per path, so repeated requests get
                // identical bytes.
                send(ex, 200, "image/png", images.computeIfAbsent(path, StandInServer::png));
            } else if (path.startsWith("/media/")) {
                // /media/ and /apk/ answer with computed bytes of a fixed size named only by the
                // path: 256 KiB for media, or the catalogue's pkgSize. These bytes are neither a
                // playable video nor an installable package.
                bytes(ex, path, MEDIA_SIZE, "video/mp4");
            } else if (path.startsWith("/apk/")) {
                bytes(ex, path, cat.getJSONObject("version").getInt("pkgSize"), "application/vnd.android.package-archive");
            } else if (path.startsWith("/fun_ott/")) {
                System.out.println("stat " + path.substring(9) + " " + query);
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.equals("/orange/play")) {
                send(ex, 200, "text/plain", encode(play(query.get("id")).toString()));
            } else {
                send(ex, 200, "application/json; charset=utf-8", answer(path, query, ex).toString().getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, HttpExchange ex) throws Exception {
        switch (path) {
            case "/orange/homepage":
                return ok(new JSONObject().put("items", cat.get("tabs")));
            case "/orange/page/main": {
                JSONArray rows = new JSONArray(cat.getJSONArray("main").toString());
                fill(rows);
                return ok(new JSONObject().put("rows", rows));
            }
            case "/orange/feed": {
                List<JSONObject> all = list("recipes");
                JSONArray out = new JSONArray();
                int pz = num(query, "pz", 30), from = (num(query, "pg", 1) - 1) * pz;
                for (int i = from; i < from + pz; i++) {
                    out.put(recipe(all.get(i % all.size())).put("action_template", "recipe"));
                }
                return ok(out);
            }
            case "/food/tags": {
                JSONArray out = new JSONArray();
                for (JSONObject t : list("tags")) {
                    out.put(new JSONObject().put("id", t.get("id")).put("name", t.get("name")));
                }
                return ok(new JSONObject().put("items", out));
            }
            case "/food/recipe/toptag/tree": {
                JSONObject t = find("tags", "id", query.get("id"));
                return t == null ? notFound() : ok(new JSONObject().put("items", t.get("groups")));
            }
            case "/food/recipebytag": {
                JSONObject s = subTag("id", query.get("id"));
                return s == null ? notFound() : ok(new JSONObject().put("items", refs(s.getJSONArray("recipes"), KINDS[1])));
            }
            case "/orange/vretrieve": {
                JSONObject s = subTag("name", query.get("tag"));
                JSONArray v = s == null ? new JSONArray() : refs(s.getJSONArray("videos"), KINDS[0]);
                return ok(page(v, query)).put("totalnum", v.length());
            }
            case "/food/recipe/detail": {
                JSONObject r = find("recipes", "recipe_id", query.get("id"));
                return r == null ? notFound() : ok(recipe(r));
            }
            case "/orange/titles": {
                JSONObject t = find("topics", "id", query.get("topic"));
                JSONArray out = new JSONArray();
                for (JSONObject l : list("lists")) {
                    if (l.getString("type").equals(query.get("type")) || t != null && t.getJSONArray("lists").toString().contains('"' + l.getString("id") + '"')) {
                        out.put(new JSONObject().put("name", l.get("name")).put("url", "http://api.example/orange/list?cat=" + l.get("id")));
                    }
                }
                return out.length() == 0 ? notFound() : ok(out);
            }
            case "/orange/list": {
                JSONObject l = find("lists", "id", query.get("cat"));
                return l == null ? notFound() : ok(paged(refs(l.getJSONArray("videos"), KINDS[0]), query));
            }
            case "/orange/anchors":
                return ok(paged(cat.getJSONArray("anchors"), query));
            case "/relate":
            case "/anchor/rand/relate": {
                String[] kind = KINDS[path.equals("/relate") ? 0 : 2];
                if (find(kind[0], kind[1], query.get("id")) == null) return notFound();
                JSONArray out = new JSONArray();
                for (JSONObject o : list(kind[0])) {
                    if (!o.getString(kind[1]).equals(query.get("id"))) out.put(o);
                }
                return ok(out);
            }
            case "/orange/anchorvideo": {
                JSONObject a = find("anchors", "anchor_id", query.get("id"));
                if (a == null) return notFound();
                JSONArray v = new JSONArray();
                for (JSONObject o : list("videos")) {
                    if (o.getString("anchor_id").equals(a.getString("anchor_id"))) v.put(o);
                }
                JSONObject d = paged(v, query).put("icon", a.get("img"));
                for (String k : new String[]{"anchor_id", "name", "aword", "total_vv"}) d.put(k, a.get(k));
                return ok(d);
            }
            case "/ottauth-service/app/outgoing/update/index": {
                JSONObject v = cat.getJSONObject("version");
                int mine = v.getInt("verCode");
                if (new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)).optInt("verCode") >= mine) return notFound();
                return new JSONObject().put("retCode", 200)
                        .put("result", new JSONObject(v.toString()).put("apkUrl", "http://ota.example/apk/TVFoods-" + mine + ".apk"));
            }
            default:
                return notFound();
        }
    }

    private JSONObject play(String id) throws Exception {
        JSONObject v = find("videos", "media_id", id);
        if (v == null) return notFound();
        JSONObject a = find("anchors", "anchor_id", v.getString("anchor_id"));
        JSONObject d = new JSONObject(v.toString()).put("still", v.get("img")).put("anchor_name", a.get("name")).put("anchor_icon", a.get("img"));
        JSONArray c = cat.getJSONArray("clarities"), t = new JSONArray();
        for (int i = 0; i < c.length(); i++) {
            // The infohash is only the SHA-1 of the id and clarity text, so it names no real
            // content. FsProxyUtil's stub takes the text between "://" and the first '|' as the
            // infohash and the mn= value as the file name. It then gives that name under /media/
            // here as the play_url.
            String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest((id + c.get(i)).getBytes(UTF_8))));
            t.put(new JSONObject().put("clarity", c.get(i)).put("fsp", "fsp://" + hash + "|mn=" + id + ".mp4|vt=2"));
        }
        return ok(d.put("torrents", t));
    }

    private static byte[] encode(String json) {
        char[] c = Base64.getEncoder().encodeToString(json.getBytes(UTF_8)).toCharArray();
        for (int i = 0; i < c.length; i++) c[i] ^= KEY.charAt(i % KEY.length());
        return Base64.getEncoder().encode(new String(c).getBytes(UTF_8));
    }

    private JSONObject recipe(JSONObject r) throws JSONException {
        JSONObject a = find("anchors", "anchor_id", r.getString("anchor_id"));
        int count = 0;
        for (JSONObject o : list("recipes")) {
            if (o.getString("anchor_id").equals(a.getString("anchor_id"))) count++;
        }
        return new JSONObject(r.toString()).put("anchor_name", a.get("name")).put("anchor_icon", a.get("img"))
                .put("anchor_recipe_cnt", String.valueOf(count));
    }

    /** Completes main-page items that only name a video, recipe or anchor with its name and images. */
    private void fill(Object o) throws JSONException {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) fill(((JSONArray) o).get(i));
        }
        if (!(o instanceof JSONObject)) return;
        JSONObject m = (JSONObject) o;
        for (Iterator<String> it = m.keys(); it.hasNext(); ) fill(m.get(it.next()));
        for (String[] kind : KINDS) {
            JSONObject e = m.has(kind[1]) ? find(kind[0], kind[1], m.getString(kind[1])) : null;
            if (e == null) continue;
            for (String k : new String[]{"name", "img", "cover_img", "duration"}) {
                if (!m.has(k) && e.has(k)) m.put(k, e.get(k));
            }
            if (!m.has("img")) m.put("img", e.get("cover_img"));
            return;
        }
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray a = cat.getJSONArray(name);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject o : list(name)) {
            if (o.optString(key).equals(value)) return o;
        }
        return null;
    }

    private JSONObject subTag(String key, String value) throws JSONException {
        for (JSONObject t : list("tags")) {
            JSONArray groups = t.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONArray subs = groups.getJSONObject(i).getJSONArray("subTags");
                for (int j = 0; j < subs.length(); j++) {
                    if (subs.getJSONObject(j).optString(key).equals(value)) return subs.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONArray refs(JSONArray ids, String[] kind) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject o = find(kind[0], kind[1], ids.getString(i));
            if (o != null) out.put(o);
        }
        return out;
    }

    private static JSONArray page(JSONArray all, Map<String, String> query) throws JSONException {
        JSONArray out = new JSONArray();
        int pz = num(query, "pz", all.length()), from = (num(query, "pg", 1) - 1) * pz;
        for (int i = Math.max(from, 0); i < Math.min(all.length(), from + pz); i++) out.put(all.get(i));
        return out;
    }

    private static JSONObject paged(JSONArray all, Map<String, String> query) throws JSONException {
        return new JSONObject().put("totalnum", all.length()).put("items", page(all, query));
    }

    private static int num(Map<String, String> query, String key, int def) {
        return query.containsKey(key) ? Integer.parseInt(query.get(key)) : def;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("retCode", 200).put("data", data);
    }

    private static JSONObject notFound() throws JSONException {
        return new JSONObject().put("retCode", 404);
    }

    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 160; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Deterministic bytes named by the path; "Range: bytes=a-[b]" gives 206, none or bytes=0- gives 200. */
    private static void bytes(HttpExchange ex, String name, int size, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) {
                from = Math.max(0, size - Integer.parseInt(r[1]));
            } else {
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            send(ex, 416, type, new byte[0]);
            return;
        }
        boolean partial = from > 0 || to < size - 1;
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        byte[] b = new byte[to - from + 1];
        int seed = name.hashCode();
        for (int i = 0; i < b.length; i++) b[i] = (byte) (seed + (from + i) * 31 + ((from + i) >> 8));
        send(ex, partial ? 206 : 200, type, b);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
