// Stand-in for the app's own server (panel.example): a loopback JDK HTTP server answering the app's API and pages from in-memory state.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    public static final int VERIFY_POINTS = 10;
    public static final int REFERRAL_POINTS = 20;
    public static final long REFERRAL_WINDOW_SECONDS = 24 * 3600;

    public static class User {
        public int id, points;
        public String fbId, fbName, fbToken, androidId, token, email, phoneNumber, countryCode, pendingPhone, jakpatId, gcmId, referredBy, deleteStatus;
        public long fbTokenTime, registeredAt;
        public final Map<String, String> tempAnswers = new HashMap<>();
        public final Set<String> answered = new HashSet<>();
    }

    public static class Survey {
        public final String id, title;
        public final int points;

        Survey(String id, String title, int points) {
            this.id = id;
            this.title = title;
            this.points = points;
        }
    }

    /** A received POST: its API path and its JSON body (decrypted for the secure statistics). */
    public static class Post {
        public final String path, body;

        Post(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final Set<String> API_PATHS = Set.of("user/register/v3", "user/facebook/token/check", "user/term/version",
            "user/checkVersion", "user/profile", "user/gcm/v2", "user/registerPhoneNumber/v2", "user/verifyPhoneNumber", "user/referral",
            "user/jakpat_id/check", "user/jakpat_id/save", "user/updateEmail", "user/delete/request", "user/delete/request/cancel",
            "survey/notif/check", "survey/action/save", "user/stats/secure/location", "user/stats/secure/app/installed",
            "user/stats/secure/app/running", "user/stats/secure/mobile/data", "user/mobile/connection", "clientLog/add");

    private final HttpServer server;
    private final File pagesDir;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> referralCodes = new HashMap<>();
    private final Map<String, Survey> surveys = new LinkedHashMap<>();
    private final Set<String> edsEmails = new HashSet<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, String> pages = new LinkedHashMap<>();
    private int termsVersion = 1, latestVersionCode, minimumVersionCode, assetVersion;
    private long fbTokenLifetimeMillis = 60L * 24 * 3600 * 1000;
    private byte[] assetZip, assetHashes;

    public StandInServer(int port) throws IOException {
        this(port, new File("stubs/standin/server/pages"));
    }

    public StandInServer(int port, File pagesDir) throws IOException {
        this.pagesDir = pagesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        publishAssets();
        addSurvey("1", "Daily habits", 10);
        addSurvey("2", "Shopping online", 25);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- state for runs and tests ----

    public synchronized String codeFor(String phoneNumber) { return codes.get(phoneNumber); }
    public synchronized User user(String fbId) { return users.get(fbId); }
    public synchronized void setTermsVersion(int version) { termsVersion = version; }
    public synchronized void setAppVersions(int latest, int minimum) { latestVersionCode = latest; minimumVersionCode = minimum; }
    public synchronized void setFbTokenLifetimeMillis(long millis) { fbTokenLifetimeMillis = millis; }
    public synchronized void addSurvey(String id, String title, int points) { surveys.put(id, new Survey(id, title, points)); }
    public synchronized void addReferralCode(String code, int points) { referralCodes.put(code, points); }
    public synchronized int assetVersion() { return assetVersion; }

    /** The bodies posted to an API path, e.g. posts("clientLog/add"). */
    public synchronized List<String> posts(String path) {
        List<String> bodies = new ArrayList<>();
        for (Post post : posts) if (post.path.equals(path)) bodies.add(post.body);
        return bodies;
    }

    /** Reads the pages folder again and publishes it as the next asset version (zip, MD5, per-file hashes). */
    public synchronized void publishAssets() throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        List<Map<String, String>> hashes = new ArrayList<>();
        pages.clear();
        File[] files = pagesDir.listFiles();
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                pages.put(file.getName(), new String(bytes, StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(bytes);
                zip.closeEntry();
                hashes.add(Map.of("file", file.getName(), "hash", md5(bytes)));
            }
        }
        assetZip = zipBytes.toByteArray();
        assetHashes = gson.toJson(Map.of("status", true, "hash", hashes)).getBytes(StandardCharsets.UTF_8);
        assetVersion++;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        User user = null;
        for (User candidate : users.values()) if (candidate.token != null && candidate.token.equals(query.get("auth"))) user = candidate;
        Object answer;
        try {
            if (path.startsWith("/api/")) answer = api(path.substring(5), body, user, query);
            else if (path.startsWith("/mobile/")) answer = web(path.substring(8), user, query);
            else if (path.equals("/term-condition-panel")) answer = "<html><body><h1>Terms and conditions</h1><p>Version " + termsVersion + "</p></body></html>";
            else if (path.equals("/faq")) answer = "<html><body><h1>Help</h1></body></html>";
            else if (path.startsWith("/share/")) answer = "<html><body><h1>Join Jakpat</h1><p>Referral code " + path.substring(7) + "</p></body></html>";
            else answer = null;
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = status(false, "message", "Bad request: " + e);
        }
        byte[] bytes;
        String type = "application/json";
        int code = 200;
        if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            type = "application/zip";
        } else if (answer instanceof String) {
            bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (answer instanceof Integer) {
            code = (Integer) answer;
            bytes = ("HTTP " + code).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (answer == null) {
            code = 404;
            bytes = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object web(String path, User user, Map<String, String> query) {
        String zipName = "asset/assets-" + assetVersion;
        if (path.equals("asset")) {
            int version = Integer.parseInt(query.getOrDefault("asset_version", "0"));
            String url = getBaseUrl() + "/mobile/" + zipName;
            return status(true, "asset_version", assetVersion, "asset_status", version < assetVersion ? "update" : "latest",
                    "assets_zip", Map.of("url", url + ".zip", "file_name", "assets-" + assetVersion, "file_type", "zip", "md5", md5(assetZip)),
                    "assets_json", Map.of("url", url + ".json", "latest_version", assetVersion, "file_name", "assets-" + assetVersion, "file_type", "json", "md5", md5(assetHashes)));
        }
        if (path.equals(zipName + ".zip")) return assetZip;
        if (path.equals(zipName + ".json")) return new String(assetHashes, StandardCharsets.UTF_8);
        Matcher survey = Pattern.compile("survey/(\\w+)").matcher(path);
        String page = pages.get((survey.matches() ? "survey" : path) + ".html");
        if (page == null || path.equals("survey")) return null;
        if (user == null) return 401;
        Map<String, Object> values = new HashMap<>();
        values.put("name", user.fbName);
        values.put("points", user.points);
        values.put("jakpat_id", user.jakpatId);
        values.put("phone", user.phoneNumber);
        StringBuilder items = new StringBuilder();
        for (Survey s : surveys.values()) {
            items.append(user.answered.contains(s.id) ? "<li>" + s.title + " (done)</li>"
                    : "<li><a href=\"" + getBaseUrl() + "/mobile/survey/" + s.id + "?auth=" + user.token + "\">" + s.title + "</a> (" + s.points + " points)</li>");
        }
        values.put("surveys", items);
        if (survey.matches()) {
            Survey s = surveys.get(survey.group(1));
            if (s == null) return null;
            values.put("id", s.id);
            values.put("title", s.title);
            values.put("points", s.points);
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            page = page.replace("<!--" + value.getKey() + "-->", String.valueOf(value.getValue() == null ? "" : value.getValue()));
        }
        return page;
    }

    private Object api(String path, String body, User user, Map<String, String> query) throws GeneralSecurityException {
        Matcher answer = Pattern.compile("survey/(\\w+)/answer/(temp|final)").matcher(path);
        Matcher eds = Pattern.compile("ecommerce-diary-sync/program/\\d+/register").matcher(path);
        if (!API_PATHS.contains(path) && !answer.matches() && !eds.matches()) return null;
        JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.startsWith("user/stats/secure/")) body = decrypt(json);
        if (!body.isEmpty()) posts.add(new Post(path, body));
        if (path.equals("user/register/v3")) return register(json);
        if (path.equals("user/facebook/token/check")) {
            return status(true, "token_need_refresh", user == null || System.currentTimeMillis() - user.fbTokenTime >= fbTokenLifetimeMillis);
        }
        if (user == null) return status(false, "message", "Unknown session token");
        if (answer.matches()) return answer(user, answer.group(1), answer.group(2).equals("final"), string(json, "data"));
        if (eds.matches()) return eds(json);
        switch (path) {
            case "user/term/version": return status(true, "version", termsVersion);
            case "user/checkVersion": {
                int versionCode = Integer.parseInt(query.getOrDefault("version_code", "0"));
                return status(true, "need_update", versionCode < latestVersionCode, "force_update", versionCode < minimumVersionCode);
            }
            case "user/profile": return status(true, "data", profile(user));
            case "user/gcm/v2": user.gcmId = string(json, "gcm_id"); return status(true);
            case "user/registerPhoneNumber/v2": return registerPhone(user, string(json, "phone_number"), string(json, "country_code"));
            case "user/verifyPhoneNumber": {
                String phone = user.pendingPhone;
                if (phone == null || !string(json, "verify_code").equals(codes.get(phone))) {
                    return status(true, "verified", false, "message", "Wrong verification code");
                }
                int point = user.phoneNumber == null ? VERIFY_POINTS : 0;
                user.points += point;
                user.phoneNumber = phone;
                user.pendingPhone = null;
                codes.remove(phone);
                return status(true, "verified", true, "point", point);
            }
            case "user/referral": return referral(user, string(json, "code"));
            case "user/jakpat_id/check":
            case "user/jakpat_id/save": {
                String id = string(json, "jakpat_id");
                for (User other : users.values()) {
                    if (other != user && id.equalsIgnoreCase(other.jakpatId)) return status(false, "message", "Jakpat ID " + id + " is already taken");
                }
                if (path.endsWith("check")) return status(true, "message", "Jakpat ID " + id + " is available");
                if (user.jakpatId != null) referralCodes.remove(user.jakpatId);
                user.jakpatId = id;
                referralCodes.put(id, REFERRAL_POINTS);
                return status(true, "message", "Jakpat ID " + id + " saved", "link", getBaseUrl() + "/share/" + id);
            }
            case "user/updateEmail": {
                String email = string(json, "email");
                for (User other : users.values()) {
                    if (other != user && email.equalsIgnoreCase(other.email)) return status(false, "message", "Email already used");
                }
                if (!email.contains("@")) return status(false, "message", "Invalid email");
                user.email = email;
                return status(true);
            }
            case "user/delete/request": user.deleteStatus = "waiting"; return status(true);
            case "user/delete/request/cancel": {
                if (!"waiting".equals(user.deleteStatus)) return status(false, "message", "No deletion request to cancel");
                user.deleteStatus = "canceled";
                return status(true);
            }
            case "survey/notif/check": {
                String id = string(json, "survey_id");
                return status(true, "show_notif", surveys.containsKey(id) && !user.answered.contains(id));
            }
            case "survey/action/save": return status(true, "saved", true);
            default: return status(true); // statistics, connection state and client logs: kept in posts
        }
    }

    private Object register(JsonObject json) {
        String fbId = string(json, "fb_id"), androidId = string(json, "android_id");
        if (fbId.isEmpty()) return status(false, "message", "Missing Facebook id");
        for (User other : users.values()) {
            if (!other.fbId.equals(fbId) && !androidId.isEmpty() && androidId.equals(other.androidId)) return status(true, "enable_login", false, "new_user", false);
        }
        User user = users.get(fbId);
        boolean newUser = user == null;
        long now = System.currentTimeMillis();
        if (newUser) {
            user = new User();
            user.id = users.size() + 1;
            user.fbId = fbId;
            user.registeredAt = now;
            users.put(fbId, user);
        }
        user.fbName = string(json, "fb_name");
        user.fbToken = string(json, "fb_token");
        user.fbTokenTime = now;
        user.androidId = androidId;
        if (user.email == null && !string(json, "email").isEmpty()) user.email = string(json, "email");
        user.token = hex(16);
        JsonElement referrer = json.get("referrer");
        String code = referrer != null && referrer.isJsonObject() ? string(referrer.getAsJsonObject(), "jakpat_id") : "";
        String referralStatus = "no_referral";
        if (!code.isEmpty()) {
            if (!newUser) referralStatus = user.referredBy != null && !user.referredBy.equals(code) ? "already_joined_other_campaign" : "already_registered";
            else if (referralCodes.containsKey(code)) {
                user.referredBy = code;
                user.points += referralCodes.get(code);
                referralStatus = "success_join";
            }
        }
        Map<String, Object> answer = status(true, "new_user", newUser, "enable_login", true, "ovey_token", user.token, "referral_v3", Map.of("status", referralStatus));
        answer.putAll(profile(user));
        return answer;
    }

    private Map<String, Object> profile(User user) {
        long deadline = user.registeredAt / 1000 + REFERRAL_WINDOW_SECONDS;
        Map<String, Object> profile = status(true, "id", user.id, "username", user.fbName, "fb_id", user.fbId, "fb_name", user.fbName,
                "email", user.email, "phone_number", user.phoneNumber, "jakpat_id", user.jakpatId != null ? user.jakpatId : "jakpat" + user.id, "jakpat_id_enable_edit", user.jakpatId == null,
                "link", getBaseUrl() + "/share/" + (user.jakpatId != null ? user.jakpatId : user.id),
                "referral", Map.of("status", user.referredBy == null && System.currentTimeMillis() / 1000 < deadline, "time", deadline));
        profile.remove("status");
        if (user.deleteStatus != null) profile.put("delete_request", Map.of("status", user.deleteStatus));
        return profile;
    }

    private Object registerPhone(User user, String phone, String countryCode) {
        if (!phone.matches("\\d{6,15}")) return status(false, "message", "Invalid phone number");
        for (User other : users.values()) {
            if (other != user && phone.equals(other.phoneNumber)) return status(true, "already_used", true);
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        user.pendingPhone = phone;
        user.countryCode = countryCode;
        // No SMS is sent: the code only reaches standard output and codeFor, so a run reads it
        // from the log and a test reads it through codeFor.
        System.out.println("[stand-in SMS gateway] to +" + countryCode + phone + ": your Jakpat verification code is " + code);
        return status(true, "already_used", false);
    }

    private Object referral(User user, String code) {
        Integer points = referralCodes.get(code);
        if (points == null) return status(false, "message", "Referral code " + code + " is not known");
        if (code.equalsIgnoreCase(user.jakpatId)) return status(false, "message", "You cannot use your own referral code");
        if (user.referredBy != null) return status(false, "message", "You have already used a referral code");
        user.referredBy = code;
        user.points += points;
        return status(true, "message", "Referral code " + code + " accepted", "point", points);
    }

    private Object answer(User user, String surveyId, boolean isFinal, String data) {
        Survey survey = surveys.get(surveyId);
        if (survey == null) return status(false, "message", "Unknown survey");
        if (user.answered.contains(surveyId)) return status(false, "message", "Survey already answered");
        if (!isFinal) {
            user.tempAnswers.put(surveyId, data);
            return status(true);
        }
        int before = user.points;
        user.points += survey.points;
        user.answered.add(surveyId);
        user.tempAnswers.remove(surveyId);
        return status(true, "point_data", Map.of("survey_point", survey.points, "point_before", before, "point_after", user.points));
    }

    private Object eds(JsonObject json) {
        List<Map<String, String>> result = new ArrayList<>();
        boolean free = true;
        for (JsonElement element : json.getAsJsonArray("auth_codes")) {
            String email = string(element.getAsJsonObject(), "email");
            Map<String, String> entry = new HashMap<>(Map.of("email", email, "auth_code", string(element.getAsJsonObject(), "auth_code")));
            if (edsEmails.contains(email)) {
                entry.put("error", "EMAIL_ALREADY_USED");
                free = false;
            }
            result.add(entry);
        }
        if (free) for (Map<String, String> entry : result) edsEmails.add(entry.get("email"));
        return status(true, "auth_codes", result);
    }

    /** Opens Encryptor's envelope with the key of the system property jakpat.appKey (the app's key). */
    private String decrypt(JsonObject json) throws GeneralSecurityException {
        Base64.Decoder base64 = Base64.getDecoder();
        String envelope = new String(base64.decode(string(json, "encrypted_data")), StandardCharsets.ISO_8859_1);
        JsonObject fields = JsonParser.parseString(envelope).getAsJsonObject();
        String iv = string(fields, "iv"), value = string(fields, "value");
        byte[] key = System.getProperty("jakpat.appKey", "APP_KEY_PLACEHOLDER").getBytes();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        if (!HexFormat.of().formatHex(mac.doFinal((iv + value).getBytes())).equals(string(fields, "mac"))) throw new GeneralSecurityException("MAC mismatch");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(base64.decode(iv)));
        String serialized = new String(cipher.doFinal(base64.decode(value)), StandardCharsets.UTF_8);
        Matcher php = Pattern.compile("s:\\d+:\"(.*)\";", Pattern.DOTALL).matcher(serialized);
        return php.matches() ? php.group(1) : serialized;
    }

    private static Map<String, Object> status(boolean status, Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private String hex(int bytes) {
        byte[] token = new byte[bytes];
        random.nextBytes(token);
        return HexFormat.of().formatHex(token);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
