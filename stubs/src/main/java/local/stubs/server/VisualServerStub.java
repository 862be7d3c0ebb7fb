/*
 * Stand-in for the visual-comparison server and its render service: a small HTTP server on
 * 127.0.0.1 that does the real work from the client's input. It keeps baselines per test and
 * environment, stores image and resource uploads, compares checkpoint PNGs with the baseline pixel
 * by pixel (honouring match levels and regions), counts steps / matches / mismatches / missing,
 * closes batches and "renders" a visual-grid snapshot by handing back the uploaded blob as the
 * rendered image. Any API key is accepted; a session start without one is refused with 401. The wire protocol is the one described in PROTOCOL.md; every answer is valid JSON
 * with status 200/201 wherever the client would otherwise hang.
 *
 * Command line: java -cp <stubs jar + jackson jars> local.stubs.server.VisualServerStub <port> [baselineFolder]
 * In-process:   VisualServerStub s = VisualServerStub.start(0); s.getUrl(); ... s.stop();
 */
package local.stubs.server;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.*;

public final class VisualServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    static { JSON.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true); }

    static final int NONE = 0, LAYOUT = 1, CONTENT = 2, STRICT = 3, EXACT = 4;
    private static final String[] LEVEL_NAMES = {"None", "Layout", "Content", "Strict", "Exact"};

    /** One step of a baseline: its tag and the image bytes (normally a PNG). */
    record Step(String name, byte[] image) {}

    /** One recorded checkpoint of a running session. */
    record Recorded(String name, byte[] image, String imageUrl, boolean asExpected, String reason, int level) {}

    static final class Session {
        String id, key, appName, testName, batchId, batchName, branchName, secretToken;
        boolean isNew, isSaved; long startedAt;
        JsonNode startInfo, defaultSettings;
        List<Step> baseline;                      // snapshot taken at start; null for a new test
        final List<Recorded> steps = new ArrayList<>();
        ObjectNode results;                       // set once stopped (a retried stop gets the same answer)
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;
    private final File folder;
    private final boolean verbose;
    /**
     * The render token is a fresh random value on each start and is only handed out by renderInfo;
     * no incoming call is checked against it, whereas the real render service authenticates render
     * calls with the token the client sends back.
     */
    private final String accessToken = UUID.randomUUID().toString();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();      // URL path -> bytes
    private final Map<String, byte[]> resources = new ConcurrentHashMap<>();   // sha256 -> bytes
    private final Map<String, ObjectNode> renders = new ConcurrentHashMap<>(); // renderId -> status
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Step>> baselines = new HashMap<>();         // guarded by this
    private final Set<String> closedBatches = ConcurrentHashMap.newKeySet();

    private VisualServerStub(int port, File folder, boolean verbose) throws IOException {
        this.folder = folder;
        this.verbose = verbose;
        if (folder != null) loadBaselines();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "server-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static VisualServerStub start(int port) throws IOException { return start(port, null); }

    /** @param baselineFolder where baselines persist (PNGs + index.json); null keeps them in memory. */
    public static VisualServerStub start(int port, File baselineFolder) throws IOException {
        return new VisualServerStub(port, baselineFolder, Boolean.getBoolean("stubs.server.verbose"));
    }

    public String getUrl() { return url; }
    public int getPort() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** Batch pointer ids closed through DELETE /api/sessions/batches/{id}/close/bypointerid. */
    public Set<String> getClosedBatchIds() { return new TreeSet<>(closedBatches); }
    /** The TestResults JSON the stop call returned, or null while the session runs / is unknown. */
    public JsonNode getTestResults(String sessionId) { Session s = sessions.get(sessionId); return s == null ? null : s.results; }
    public synchronized int getBaselineCount() { return baselines.size(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : null;
        VisualServerStub s = new VisualServerStub(port, folder, true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Server stand-in listening at " + s.getUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ dispatch

    private record Resp(int code, String type, byte[] body) {}

    private static Resp json(int code, JsonNode node) throws IOException { return new Resp(code, "application/json", JSON.writeValueAsBytes(node)); }
    private static Resp ok(JsonNode node) throws IOException { return json(200, node); }
    private static ObjectNode obj() { return JSON.createObjectNode(); }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null || host.isBlank() ? url : "http://" + host;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            resp = route(method, path, q, body, base);
        } catch (Exception e) {
            log("error on " + method + " " + path + ": " + e);
            resp = json(500, obj().put("error", String.valueOf(e)));
        }
        log(method + " " + path + " -> " + resp.code);
        if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
        if (resp.body == null || resp.body.length == 0) {
            ex.sendResponseHeaders(resp.code, -1);
        } else {
            ex.sendResponseHeaders(resp.code, resp.body.length);
            ex.getResponseBody().write(resp.body);
        }
        ex.close();
    }

    private Resp route(String m, String path, Map<String, String> q, byte[] body, String base) throws Exception {
        String[] s = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
        if (s.length > 0 && s[s.length - 1].endsWith(".json") && path.startsWith("/api/sessions/running"))
            s[s.length - 1] = s[s.length - 1].substring(0, s[s.length - 1].length() - 5);
        if (s.length >= 2 && s[0].equals("api") && s[1].equals("sessions")) {
            if (s.length == 3 && s[2].equals("renderinfo") && m.equals("GET")) return renderInfo(base);
            if (s.length == 3 && s[2].equals("running") && m.equals("POST")) {
                String key = q.get("apiKey");   // any key is accepted, but a start without one is refused
                if (key == null || key.isEmpty() || key.equals("null")) return json(401, obj().put("message", "Unauthorized: no API key"));
                return startSession(body, base);
            }
            if (s.length == 4 && s[2].equals("running") && m.equals("POST")) return matchWindow(s[3], body);
            if (s.length == 4 && s[2].equals("running") && m.equals("DELETE"))
                return stopSession(s[3], "true".equalsIgnoreCase(q.get("aborted")), "true".equalsIgnoreCase(q.get("updateBaseline")), base);
            if (s.length == 6 && s[2].equals("batches") && s[4].equals("close") && m.equals("DELETE")) {
                closedBatches.add(s[3]);
                return ok(obj().put("batchId", s[3]).put("closed", true));
            }
            if (s.length == 5 && s[2].equals("batches") && m.equals("GET")) return sessionResults(s[4], q.get("AccessToken"), true);
        }
        if (s.length == 3 && s[0].equals("app") && s[1].equals("sessions") && m.equals("GET")) return sessionResults(s[2], null, false);
        if (s.length >= 2 && s[0].equals("images")) {
            if (m.equals("PUT") || m.equals("POST")) { images.put(path, body); return new Resp(201, null, null); }
            byte[] img = images.get(path);
            return img == null ? json(404, obj().put("error", "no image at " + path)) : new Resp(200, "image/png", img);
        }
        if (s.length == 4 && s[0].equals("render") && s[1].equals("resources")) {
            if (m.equals("PUT") || m.equals("POST")) return putResource(s[3], body);
            byte[] r = resources.get(s[3]);
            return r == null ? json(404, obj().put("error", "no resource " + s[3])) : new Resp(200, "application/octet-stream", r);
        }
        if (s.length == 2 && s[0].equals("render") && m.equals("POST")) {
            switch (s[1]) {
                case "job-info": return jobInfo(body);
                case "render": return render(body, base);
                case "render-status": return renderStatus(body);
                default: break;
            }
        }
        return json(404, obj().put("error", "unknown call " + m + " " + path));
    }

    // ------------------------------------------------------------------ session calls

    private Resp renderInfo(String base) throws IOException {
        return ok(obj().put("accessToken", accessToken).put("serviceUrl", base + "/render")
                .put("resultsUrl", base + "/images/__random__").put("stitchingServiceUrl", base + "/stitch"));
    }

    private Resp startSession(byte[] body, String base) throws IOException {
        JsonNode root = parse(body);
        JsonNode si = get(root, "startInfo");
        if (si == null || !si.isObject()) si = root;
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.secretToken = UUID.randomUUID().toString().replace("-", "");
        s.startedAt = System.currentTimeMillis();
        s.startInfo = si;
        s.appName = orElse(text(si, "appIdOrName", "appName", "app"), "");
        s.testName = orElse(text(si, "scenarioIdOrName", "testName", "scenarioName", "name"), "");
        JsonNode batch = get(si, "batchInfo", "batch");
        s.batchId = orElse(text(batch, "id", "batchId"), orElse(text(si, "batchId"), UUID.randomUUID().toString()));
        s.batchName = orElse(text(batch, "name"), s.testName);
        s.defaultSettings = get(si, "defaultMatchSettings", "matchSettings", "imageMatchSettings");
        String envName = text(si, "baselineEnvName");
        String env = envName != null && !envName.isBlank() ? "baselineEnv=" + envName
                : envKey(get(si, "environment", "env", "appEnvironment"));
        String testKey = s.appName + "|" + s.testName + "|" + env + "|branch=";
        s.branchName = orElse(text(si, "branchName"), "default");
        s.key = testKey + s.branchName;
        synchronized (this) {   // the branch's own baseline, else the baseline / parent branch's one
            for (String b : new String[]{s.branchName, text(si, "baselineBranchName"), text(si, "parentBranchName")}) {
                List<Step> found = b == null ? null : baselines.get(testKey + b);
                if (found != null) { s.baseline = new ArrayList<>(found); break; }
            }
        }
        s.isNew = s.baseline == null;
        sessions.put(s.id, s);
        log("start " + s.id + " key=" + s.key + " new=" + s.isNew);
        return json(s.isNew ? 201 : 200, obj().put("id", s.id).put("sessionId", s.id).put("batchId", s.batchId)
                .put("url", base + "/app/sessions/" + s.id).put("isNew", s.isNew));
    }

    private Resp matchWindow(String id, byte[] body) throws IOException {
        Session s = sessions.get(id);
        if (s == null) return ok(obj().put("asExpected", false).put("error", "unknown session " + id));
        JsonNode d = parse(body);
        JsonNode opts = get(d, "options");
        JsonNode ao = get(d, "appOutput");
        String tag = orElse(text(d, "tag"), text(opts, "name"));
        boolean replaceLast = bool(opts, "replaceLast") || bool(d, "replaceLast");
        boolean ignoreMismatch = bool(d, "ignoreMismatch") || bool(opts, "ignoreMismatch");
        JsonNode ims = get(opts, "imageMatchSettings", "matchSettings");
        if (ims == null) ims = get(d, "imageMatchSettings", "matchSettings");
        int level = parseLevel(orElse(text(ims, "matchLevel"), orElse(text(opts, "matchLevel"), text(d, "matchLevel"))));
        if (level < 0) level = parseLevel(text(s.defaultSettings, "matchLevel"));
        if (level < 0) level = STRICT;
        String imageUrl = text(ao, "screenshotUrl", "imageUrl", "url");
        byte[] image = resolveImage(imageUrl, ao, d);

        synchronized (s) {
            if (s.results != null) return ok(obj().put("asExpected", false).put("error", "session already stopped"));
            int index = replaceLast && !s.steps.isEmpty() ? s.steps.size() - 1 : s.steps.size();
            boolean asExpected; String reason = null;
            if (image == null) { asExpected = false; reason = "no image: neither a stored screenshotUrl nor inline bytes"; }
            else if (s.isNew) asExpected = true;
            else if (index >= s.baseline.size()) { asExpected = false; reason = "step " + (index + 1) + " is not in the baseline"; }
            else {
                Map<Integer, List<int[]>> regions = new HashMap<>();
                collectRegions(ims, regions);
                if (s.defaultSettings != ims) collectRegions(s.defaultSettings, regions);
                reason = compare(s.baseline.get(index).image(), image, level, regions);
                asExpected = reason == null;
            }
            if (bool(opts, "forceMatch")) asExpected = true;
            if (bool(opts, "forceMismatch")) asExpected = false;
            if (!(ignoreMismatch && !asExpected)) {
                Recorded r = new Recorded(tag, image, imageUrl, asExpected, reason, level);
                if (index < s.steps.size()) s.steps.set(index, r); else s.steps.add(r);
            }
            log("match " + id + " step " + (index + 1) + " '" + tag + "' level=" + LEVEL_NAMES[level] + " -> " + asExpected + (reason == null ? "" : " (" + reason + ")"));
            ObjectNode out = obj().put("asExpected", asExpected).put("windowId", index + 1);
            if (reason != null) out.put("reason", reason);
            return ok(out);
        }
    }

    private Resp stopSession(String id, boolean aborted, boolean updateBaseline, String base) throws IOException {
        Session s = sessions.get(id);
        if (s == null) return ok(obj().put("status", "Failed").put("id", id).put("steps", 0).put("matches", 0)
                .put("mismatches", 0).put("missing", 0).put("isNew", false).put("error", "unknown session " + id));
        synchronized (s) {
            if (s.results != null) return ok(s.results);
            int recorded = s.steps.size();
            int baseSteps = s.baseline == null ? 0 : s.baseline.size();
            int matches = (int) s.steps.stream().filter(r -> r.asExpected()).count();
            int mismatches = recorded - matches;
            int missing = s.isNew ? 0 : Math.max(0, baseSteps - recorded);
            String status = aborted ? "Failed" : (s.isNew || mismatches + missing > 0) ? "Unresolved" : "Passed";
            if (!aborted && updateBaseline) {
                List<Step> saved = new ArrayList<>();
                for (Recorded r : s.steps) if (r.image() != null) saved.add(new Step(r.name(), r.image()));
                synchronized (this) { baselines.put(s.key, saved); saveBaselines(); }
                s.isSaved = true;
            }
            ObjectNode tr = obj().put("id", id).put("name", s.testName).put("appName", s.appName)
                    .put("batchId", s.batchId).put("batchName", s.batchName).put("branchName", s.branchName)
                    .put("secretToken", s.secretToken).put("status", status)
                    .put("steps", s.isNew ? recorded : Math.max(recorded, baseSteps)).put("matches", matches)
                    .put("mismatches", mismatches).put("missing", missing).put("isNew", s.isNew)
                    .put("isAborted", aborted).put("isDifferent", mismatches > 0).put("isSaved", s.isSaved)
                    .put("duration", (int) ((System.currentTimeMillis() - s.startedAt) / 1000))
                    .put("url", base + "/app/sessions/" + id);
            tr.putObject("apiUrls").put("session", base + "/api/sessions/batches/" + pathSafe(s.batchId) + "/" + id);
            s.results = tr;
            log("stop " + id + " aborted=" + aborted + " updateBaseline=" + updateBaseline + " -> " + status);
            return ok(tr);
        }
    }

    private Resp sessionResults(String id, String token, boolean checkToken) throws IOException {
        Session s = sessions.get(id);
        if (s == null) return json(404, obj().put("error", "unknown session " + id));
        if (checkToken && token != null && !token.equals(s.secretToken)) return json(403, obj().put("error", "bad AccessToken"));
        synchronized (s) {
            ObjectNode r = obj().put("id", id).put("runningSessionId", id).put("batchId", s.batchId)
                    .put("appName", s.appName).put("scenarioName", s.testName).put("isNew", s.isNew)
                    .put("state", s.results == null ? "Running" : "Completed");
            r.set("startInfo", s.startInfo);
            if (s.results != null) for (String f : new String[]{"status", "steps", "matches", "mismatches", "missing", "isAborted", "isDifferent"})
                r.set(f, s.results.get(f));
            ArrayNode actual = r.putArray("actualAppOutput");
            for (Recorded st : s.steps) {
                ObjectNode a = actual.addObject().put("tag", st.name()).put("isMatching", st.asExpected())
                        .put("areImagesMatching", st.asExpected()).put("matchLevel", LEVEL_NAMES[st.level()]).put("imageUrl", st.imageUrl());
                if (st.reason() != null) a.put("reason", st.reason());
                a.putObject("image").put("id", st.image() == null ? null : sha256(st.image())).put("hasDom", false);
            }
            ArrayNode expected = r.putArray("expectedAppOutput");
            if (s.baseline != null) for (Step st : s.baseline)
                expected.addObject().put("tag", st.name()).putObject("image").put("id", sha256(st.image())).put("hasDom", false);
            return ok(r);
        }
    }

    /** The checkpoint image: a stored upload named by screenshotUrl, else inline base64 bytes. */
    private byte[] resolveImage(String imageUrl, JsonNode ao, JsonNode d) {
        if (imageUrl != null) {
            try {
                String p = URI.create(imageUrl).getPath();
                byte[] b = images.get(p);
                if (b == null && p.contains("/resources/sha256/")) b = resources.get(p.substring(p.lastIndexOf('/') + 1));
                if (b != null) return b;
            } catch (IllegalArgumentException ignored) { /* fall through to inline bytes */ }
        }
        for (JsonNode n : new JsonNode[]{ao, d}) {
            String b64 = text(n, "screenshot64", "screenshotBytes", "screenshot", "imageBytes");
            if (b64 != null && !b64.isEmpty()) {
                try { return Base64.getMimeDecoder().decode(b64); } catch (IllegalArgumentException ignored) { }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ render service

    private Resp putResource(String sha, byte[] body) throws IOException {
        String actual = sha256(body);
        if (!actual.equalsIgnoreCase(sha)) log("resource " + sha + ": body hashes to " + actual + " (kept under the path hash)");
        resources.put(sha, body);
        return ok(obj().put("hash", sha));
    }

    private Resp jobInfo(byte[] body) throws IOException {
        JsonNode req = parse(body);
        ArrayNode out = JSON.createArrayNode();
        int i = 0;
        for (JsonNode r : req.isArray() ? req : JSON.createArrayNode().add(req)) {
            JsonNode dev = findDevice(r);
            String name = dev == null ? null : dev.isTextual() ? dev.asText() : text(dev, "name", "deviceName");
            if (name == null) name = text(r, "deviceName", "name");
            String version = dev == null || !dev.isObject() ? null : text(dev, "version");
            ObjectNode job = out.addObject().put("renderer", "android-native-" + (i++));
            job.putObject("eyesEnvironment").put("deviceInfo", name).put("os", "Android")
                    .put("osInfo", "Android" + (version == null || version.isBlank() ? "" : " " + version));
        }
        return ok(out);
    }

    /** The device object (or name) of a job-info / render request, wherever the client put it. */
    private static JsonNode findDevice(JsonNode n) {
        if (n == null || !n.isContainerNode()) return null;
        for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String k = e.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("androiddeviceinfo") || k.equals("deviceinfo") || k.equals("device")) return e.getValue();
        }
        for (JsonNode c : n) { JsonNode f = findDevice(c); if (f != null) return f; }
        return null;
    }

    private Resp render(byte[] body, String base) throws IOException {
        JsonNode req = parse(body);
        if (req.isArray()) {
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode r : req) out.add(renderOne(r, base));
            return ok(out);
        }
        return ok(renderOne(req, base));
    }

    /** "Renders" by resolving snapshot.hash -> resource map -> vhs.hash -> blob, and storing that blob as the image. */
    private ObjectNode renderOne(JsonNode r, String base) {
        String renderId = orElse(text(r, "renderId"), UUID.randomUUID().toString());
        ObjectNode st = obj().put("renderId", renderId);
        String mapSha = text(get(r, "snapshot"), "hash");
        String vhsSha = text(get(get(r, "resources"), "vhs"), "hash");
        byte[] map = mapSha == null ? null : resources.get(mapSha);
        String error = null; byte[] blob = null;
        if (map == null) error = "resource map " + mapSha + " was not uploaded";
        else {
            JsonNode mapJson = null;
            try { mapJson = JSON.readTree(map); } catch (IOException ignored) { }
            String mapped = mapJson == null || !mapJson.isObject() ? null : text(get(mapJson, "vhs"), "hash");
            if (mapJson == null || !mapJson.isObject()) blob = map;   // the snapshot hash named the blob itself
            else if (mapped == null) error = "resource map " + mapSha + " names no vhs hash";
            else if (vhsSha != null && !"null".equals(vhsSha) && !mapped.equalsIgnoreCase(vhsSha))
                error = "resource map names vhs " + mapped + " but the request names " + vhsSha;
            else if ((blob = resources.get(mapped)) == null) error = "vhs blob " + mapped + " was not uploaded";
        }
        if (error != null) {
            st.put("status", "error").put("error", error);
        } else {
            String webhook = text(r, "webhook");
            String location = base + "/images/rendered-" + renderId;
            if (webhook != null && webhook.contains("__random__")) {
                try {
                    String p = URI.create(webhook.replace("__random__", renderId)).getPath();
                    if (p.startsWith("/images/")) location = webhook.replace("__random__", renderId);
                } catch (IllegalArgumentException ignored) { }
            }
            images.put(URI.create(location).getPath(), blob);
            // The render is complete and its image stored before the call returns, so the first
            // answer already says "rendered", whereas the real render service answers while the
            // job still runs and the client polls render-status until it is done.
            st.put("status", "rendered").put("imageLocation", location);
            JsonNode dev = findDevice(r);
            if (dev != null && dev.isObject()) st.put("deviceName", text(dev, "name"));
        }
        renders.put(renderId, st);
        log("render " + renderId + " -> " + st.get("status").asText() + (error == null ? "" : " (" + error + ")"));
        return st;
    }

    private Resp renderStatus(byte[] body) throws IOException {
        JsonNode req = parse(body);
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode n : req.isArray() ? req : JSON.createArrayNode().add(req)) {
            String id = n.isTextual() ? n.asText() : text(n, "renderId");
            ObjectNode st = id == null ? null : renders.get(id);
            out.add(st != null ? st : obj().put("renderId", id).put("status", "error").put("error", "unknown render id " + id));
        }
        return ok(out);
    }

    // ------------------------------------------------------------------ comparison

    /*
     * Comparison rules (returns null on a match, else the reason):
     * - The level comes from options.imageMatchSettings.matchLevel, else the session's
     *   defaultMatchSettings.matchLevel, else STRICT. Strict/content/layout regions apply their
     *   level inside them (later kinds win: layout, then content, then strict); ignore regions and
     *   floating regions (grown by their max offsets) are skipped. Accessibility regions don't count.
     * - NONE everywhere matches anything. Otherwise bytes that don't decode as images (e.g. a
     *   non-PNG blob) match only when byte-identical; images of different sizes never match.
     * - EXACT and STRICT: any pixel whose ARGB differs is a mismatch.
     * - CONTENT (also IgnoreColors): colours are ignored, a pixel differs only when its luminance
     *   (0.299R+0.587G+0.114B) changes by more than 32 of 255.
     * - LAYOUT (also LAYOUT2): only the arrangement counts. Each image is cut into 16x16 cells; a
     *   cell is "occupied" if one of its pixels differs by more than 48 in a channel from that
     *   image's own background (its most frequent colour). The layout differs when a cell is
     *   occupied in one image and empty in the other, so recolouring or changed text inside the
     *   same blocks still matches, while moved, added or removed blocks do not.
     */
    static String compare(byte[] expected, byte[] actual, int level, Map<Integer, List<int[]>> regions) {
        boolean levelRegions = !regions.getOrDefault(LAYOUT, List.of()).isEmpty()
                || !regions.getOrDefault(CONTENT, List.of()).isEmpty() || !regions.getOrDefault(STRICT, List.of()).isEmpty();
        if (level == NONE && !levelRegions) return null;
        BufferedImage a = decode(expected), b = decode(actual);
        if (a == null || b == null)
            return Arrays.equals(expected, actual) ? null : "images differ (not decodable as images; bytes compared)";
        int w = a.getWidth(), h = a.getHeight();
        if (w != b.getWidth() || h != b.getHeight())
            return "size differs: baseline " + w + "x" + h + ", checkpoint " + b.getWidth() + "x" + b.getHeight();
        byte[] lv = new byte[w * h];
        Arrays.fill(lv, (byte) level);
        for (int k : new int[]{LAYOUT, CONTENT, STRICT, NONE})
            for (int[] r : regions.getOrDefault(k, List.of())) {
                for (int y = Math.max(0, r[1]); y < Math.min(h, r[1] + r[3]); y++)
                    for (int x = Math.max(0, r[0]); x < Math.min(w, r[0] + r[2]); x++) lv[y * w + x] = (byte) k;
            }
        int[] pa = a.getRGB(0, 0, w, h, null, 0, w), pb = b.getRGB(0, 0, w, h, null, 0, w);
        long diffs = 0; boolean anyLayout = false;
        for (int i = 0; i < pa.length; i++) {
            switch (lv[i]) {
                case LAYOUT: anyLayout = true; break;
                case CONTENT: if (Math.abs(luma(pa[i]) - luma(pb[i])) > 32) diffs++; break;
                // Strict is handled exactly like Exact here, as a pixel-for-pixel ARGB comparison,
                // whereas the real service's Strict level tolerates differences a viewer would not
                // notice and only Exact compares pixels exactly.
                case STRICT: case EXACT: if (pa[i] != pb[i]) diffs++; break;
                default: break;
            }
        }
        long cellDiffs = 0;
        if (anyLayout) {
            int bgA = dominant(pa), bgB = dominant(pb), cw = (w + 15) / 16;
            boolean[] oa = new boolean[cw * ((h + 15) / 16)], ob = new boolean[oa.length], used = new boolean[oa.length];
            for (int i = 0; i < pa.length; i++) {
                if (lv[i] != LAYOUT) continue;
                int c = (i / w / 16) * cw + (i % w) / 16;
                used[c] = true;
                if (dist(pa[i], bgA) > 48) oa[c] = true;
                if (dist(pb[i], bgB) > 48) ob[c] = true;
            }
            for (int c = 0; c < oa.length; c++) if (used[c] && oa[c] != ob[c]) cellDiffs++;
        }
        if (diffs == 0 && cellDiffs == 0) return null;
        return (diffs > 0 ? diffs + " differing pixel(s)" : "") + (diffs > 0 && cellDiffs > 0 ? ", " : "")
                + (cellDiffs > 0 ? cellDiffs + " layout cell(s) differ" : "");
    }

    private static BufferedImage decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try { return ImageIO.read(new ByteArrayInputStream(bytes)); } catch (Exception e) { return null; }
    }

    private static int luma(int p) { return (299 * ((p >> 16) & 255) + 587 * ((p >> 8) & 255) + 114 * (p & 255)) / 1000; }

    private static int dist(int p, int q) {   // largest per-channel difference
        int m = 0; for (int s = 0; s <= 24; s += 8) m = Math.max(m, Math.abs(((p >> s) & 255) - ((q >> s) & 255))); return m;
    }

    private static int dominant(int[] px) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = px.length == 0 ? 0 : px[0], bestN = 0;
        for (int p : px) { int n = counts.merge(p, 1, Integer::sum); if (n > bestN) { bestN = n; best = p; } }
        return best;
    }

    static int parseLevel(String s) {
        if (s == null) return -1;
        switch (s.replace("_", "").replace(" ", "").toUpperCase(Locale.ROOT)) {
            case "NONE": return NONE;
            case "LAYOUT": case "LAYOUT1": case "LAYOUT2": return LAYOUT;
            case "CONTENT": case "IGNORECOLORS": return CONTENT;
            case "STRICT": return STRICT;
            case "EXACT": return EXACT;
            default: return -1;
        }
    }

    /** Region lists of an ImageMatchSettings, under the usual aliases; floating ones grown by their offsets. */
    private static void collectRegions(JsonNode ims, Map<Integer, List<int[]>> into) {
        if (ims == null || !ims.isObject()) return;
        Object[][] kinds = {{NONE, "ignore", "ignoreRegions", "ignoreRegion"}, {LAYOUT, "layout", "layoutRegions", "layoutRegion"},
                {CONTENT, "content", "contentRegions", "contentRegion"}, {STRICT, "strict", "strictRegions", "strictRegion"},
                {-1, "floating", "floatingRegions", "floatingRegion", "floatingMatchSettings"}};
        for (Object[] k : kinds) {
            String[] names = Arrays.copyOfRange(k, 1, k.length, String[].class);
            JsonNode list = get(ims, names);
            if (list == null) continue;
            for (JsonNode e : list.isArray() ? list : JSON.createArrayNode().add(list)) {
                JsonNode r = get(e, "region", "rect");
                if (r == null || !r.isObject()) r = e;
                int x = num(r, "left", "x"), y = num(r, "top", "y"), w = num(r, "width"), h = num(r, "height");
                if ((int) k[0] == -1) {
                    int l = num(e, "maxLeftOffset", "leftOffset"), t = num(e, "maxUpOffset", "upOffset", "topOffset");
                    x -= l; y -= t; w += l + num(e, "maxRightOffset", "rightOffset"); h += t + num(e, "maxDownOffset", "downOffset", "bottomOffset");
                }
                if (w > 0 && h > 0) into.computeIfAbsent((int) k[0] == -1 ? NONE : (int) k[0], z -> new ArrayList<>()).add(new int[]{x, y, w, h});
            }
        }
    }

    // ------------------------------------------------------------------ baselines on disk

    private void loadBaselines() throws IOException {
        File index = new File(folder, "index.json");
        if (!index.isFile()) return;
        JsonNode root = JSON.readTree(index);
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            List<Step> steps = new ArrayList<>();
            for (JsonNode st : e.getValue())
                steps.add(new Step(text(st, "name"), Files.readAllBytes(new File(folder, st.get("file").asText()).toPath())));
            baselines.put(e.getKey(), steps);
        }
    }

    /** Writes every baseline as PNG files named by their sha256 plus index.json; caller holds the lock. */
    private void saveBaselines() {
        if (folder == null) return;
        try {
            Files.createDirectories(folder.toPath());
            ObjectNode root = obj();
            for (Map.Entry<String, List<Step>> e : baselines.entrySet()) {
                ArrayNode arr = root.putArray(e.getKey());
                for (Step st : e.getValue()) {
                    String file = sha256(st.image()) + ".png";
                    File f = new File(folder, file);
                    if (!f.isFile()) Files.write(f.toPath(), st.image());
                    arr.addObject().put("name", st.name()).put("file", file);
                }
            }
            File tmp = new File(folder, "index.json.tmp");
            JSON.writerWithDefaultPrettyPrinter().writeValue(tmp, root);
            Files.move(tmp.toPath(), new File(folder, "index.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log("could not save baselines to " + folder + ": " + e);
        }
    }

    // ------------------------------------------------------------------ small helpers

    /** The environment part of a baseline key: every non-null field of the environment, sorted. */
    private static String envKey(JsonNode env) {
        if (env == null || !env.isObject()) return "env=";
        TreeMap<String, String> parts = new TreeMap<>();
        env.fields().forEachRemaining(e -> {
            JsonNode v = e.getValue();
            if (v == null || v.isNull()) return;
            String s = v.isObject() && v.has("width") ? v.path("width").asText() + "x" + v.path("height").asText()
                    : v.isValueNode() ? v.asText() : v.toString();
            parts.put(e.getKey().toLowerCase(Locale.ROOT), s);
        });
        return "env=" + parts;
    }

    private static JsonNode parse(byte[] body) throws IOException {
        if (body == null || body.length == 0) return obj();
        JsonNode n = JSON.readTree(body);
        return n == null || n.isMissingNode() ? obj() : n;
    }

    /** Case-insensitive field lookup trying each alias in turn; null when absent or JSON null. */
    static JsonNode get(JsonNode n, String... names) {
        if (n == null || !n.isObject()) return null;
        for (String name : names) {
            JsonNode v = n.get(name);
            if (v == null) for (Iterator<String> it = n.fieldNames(); it.hasNext(); ) {
                String f = it.next();
                if (f.equalsIgnoreCase(name)) { v = n.get(f); break; }
            }
            if (v != null && !v.isNull()) return v;
        }
        return null;
    }

    static String text(JsonNode n, String... names) { JsonNode v = get(n, names); return v == null ? null : v.isValueNode() ? v.asText() : v.toString(); }
    private static boolean bool(JsonNode n, String... names) { JsonNode v = get(n, names); return v != null && v.asBoolean(false); }
    private static int num(JsonNode n, String... names) { JsonNode v = get(n, names); return v == null ? 0 : v.asInt(0); }
    private static String orElse(String s, String other) { return s == null || s.isEmpty() ? other : s; }

    /** Percent-encodes a batch id so it fits in one path segment. */
    private static String pathSafe(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            try { q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { q.put(k, v); }
        }
        return q;
    }

    static String sha256(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private void log(String msg) { if (verbose) System.out.println("[server stand-in] " + msg); }
}
