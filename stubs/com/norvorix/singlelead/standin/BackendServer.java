/*
 * Stand-in for the app's backend server, which can't be had here: every endpoint http.ApiRequest calls,
 * the report PDF download (ReportDetailActivity), the WeChat code-for-openid exchange (AccountPresenter),
 * the object store that OSS uploads land in, and the app and firmware files. A small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver); its state lives in memory, its log in a file.
 *
 * Settings (system properties): "server.port" (unset: a free port, written back into "server.port", which
 * AppConfig reads), "server.dir" (folder of the log, default target/standin), "server.appVersion" (default
 * 1.1.0), "server.firmwareVersion" (default AIP-240601). Start: ensureStarted() (tests, LaunchApp) or main().
 *
 * Log: <server.dir>/server.log, a line per request; the SMS gateway stand-in writes each code it sends there
 * ("SMS to <phone>: code <code>"), where a user reads it (lastSmsCode(phone) reads it for tests).
 *
 * Replies: HTTP 200 with {"resultCode":"200"|refusal,"resultMsg":..,"resultData":{..}}, String fields as JSON
 * strings. Calls marked (user) need "Authorization: Bearer <access token>"; without a live one: "401".
 * Endpoints other code calls directly (not through ApiRequest):
 * - GET  /api/captcha -> resultData {randstr, ticket}: the captcha page (WebCodeActivity) takes one and hands
 *   both back to the app; POST /api/sms/captcha accepts a ticket once, with the randstr it was issued with.
 * - PUT  /oss/<object key> (body: the object's bytes) stores an object, replacing one under that key
 *   (OSS client stand-in; resultData {key, size, etag = MD5 hex}).
 * - GET  /sns/authorize?appid=..&user=<a WeChat user> -> {"code":..}: the WeChat app's side, issuing a
 *   one-use code; GET /sns/oauth2/access_token?appid=..&code=.. -> {"openid":..} (same user and appid, same
 *   openid), an unknown code -> {"errcode":40029,..}.
 * - GET  /bmecg/data/reportByFile?userId=<owner's user id>&fileId=<file name> -> the report's PDF.
 * Report types (report/list "type"): 1 = ECG ("timer", MDP-MSS files), 2 = Holter, 3 = analysed by a
 * doctor (aiStatus "4"), 4 = all.
 */
package com.norvorix.singlelead.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    /** resultCode for a login by an openId that no user has bound (LoginPresenter: userNotExist). */
    public static final String USER_NOT_EXIST = "404";
    /** The key the app encrypts passwords with (AESUtil.Encrypt(pwd, key): AES/ECB/PKCS5Padding, Base64). */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    private static final String APP_KEY = "a_patch";
    private static final String FIRMWARE_CODE = "V1";
    private static final int PAGE = 10;
    private static final Duration CODE_LIFE = Duration.ofMinutes(10), TOKEN_LIFE = Duration.ofDays(1);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new Gson();

    private final String base;
    private final Path log;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, String[]> wxCodes = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>(), avatars = new HashMap<>(), downloads = new HashMap<>();
    private final List<FileRecord> files = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final String appVersion = System.getProperty("server.appVersion", "1.1.0");
    private final String firmwareVersion = System.getProperty("server.firmwareVersion", "AIP-240601");

    private static final class User {
        String userId, phone = "", email = "", password = "", name = "", sex = "", birthday = "", height = "",
                weight = "", heart = "", headPic = "", idType = "", idNumber = "", realName = "";
        int isCreate;
        final Map<String, String> openIds = new HashMap<>();
    }

    private static final class Token {
        String access, refresh, userId;
        Instant expires;
    }

    private static final class Sms {
        String code;
        Instant sent;
    }

    private static final class FileRecord {
        String owner, userId, fileName, device, fileLength, leadNum, startTime, uploadTime;
    }

    private static final class Report {
        String id, owner, fileName, ecgType, uploadTime, aiStatus, recordTime;
        int isOpen;
        byte[] pdf;
    }

    /** An answer: a status, a content type and the bytes. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Starts the server once per JVM (Robolectric sandboxes share it) and returns its port. */
    public static int ensureStarted() {
        synchronized (System.getProperties()) {
            String started = System.getProperty("server.started");
            if (started != null) return Integer.parseInt(started);
            try {
                int port = start(Integer.getInteger("server.port", 0));
                System.setProperty("server.port", String.valueOf(port));
                System.setProperty("server.started", String.valueOf(port));
                return port;
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
    }

    public static void main(String[] args) {
        System.out.println("backend stand-in on http://127.0.0.1:" + ensureStarted() + "/, log "
                + logFile().toAbsolutePath());
    }

    /** The last code the SMS gateway stand-in sent to this phone, read from the log (null if none). */
    public static String lastSmsCode(String phone) {
        String code = null, mark = "SMS to " + phone + ": code ";
        try {
            for (String line : Files.readAllLines(logFile())) {
                int i = line.indexOf(mark);
                if (i >= 0) code = line.substring(i + mark.length()).trim();
            }
        } catch (IOException ignored) {
        }
        return code;
    }

    private static Path logFile() {
        return Paths.get(System.getProperty("server.dir", "target/standin"), "server.log");
    }

    private static int start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendServer server = new BackendServer(http.getAddress().getPort());
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    private BackendServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        log = logFile();
        Files.createDirectories(log.getParent());
        downloads.put("app-" + appVersion + ".apk", zip("README.txt", "App package " + appVersion));
        downloads.put(firmwareVersion + ".zip", zip("manifest.json",
                "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}",
                "app.bin", "firmware " + firmwareVersion, "app.dat", firmwareVersion));
        log("started on " + base);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !path.startsWith("/oss/")
                    && !path.equals("/api/user/avatar"))
                parse(new String(body, StandardCharsets.UTF_8), p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, p, body,
                        auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        log(ex.getRequestMethod() + " " + path + " -> " + reply.status + ("application/json".equals(reply.type)
                && reply.body.length < 300 ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> p, byte[] body, String token) throws Exception {
        if (path.startsWith("/oss/") && path.length() > 5) return oss(method, path.substring(5), body);
        if (path.startsWith("/avatar/")) return bytes(avatars.get(path.substring(8)), "image/jpeg");
        if (path.startsWith("/files/")) return bytes(downloads.get(path.substring(7)), "application/zip");
        switch (path) {
            case "/sns/authorize": return wxAuthorize(p);
            case "/sns/oauth2/access_token": return wxExchange(p);
            case "/bmecg/data/reportByFile": return reportPdf(p);
            case "/api/captcha": return captcha();
            case "/api/sms/send": return smsSend(p);
            case "/api/sms/captcha": return smsCaptcha(p);
            case "/api/login/sms": return loginSms(p);
            case "/api/login/password": return loginPassword(p);
            case "/api/login/other": return loginOther(p);
            case "/api/register": return register(p);
            case "/api/token/refresh": return refresh(p);
            case "/api/app/version": return appVersion(p);
            case "/api/firmware": return firmware(p);
            case "/api/file/exists": return fileExists(p);
            default:
        }
        User user = user(token);
        if (user == null) return fail("401", "Please log in again");
        switch (path) {
            case "/api/logout":
                tokens.remove(token);
                return ok(new LinkedHashMap<>());
            case "/api/account/cancel": return cancel(user, p);
            case "/api/user/bindList": return ok(map("wechat", user.openIds.containsKey("wechat") ? 1 : 0,
                    "qq", user.openIds.containsKey("qq") ? 1 : 0, "apple", user.openIds.containsKey("apple") ? 1 : 0));
            case "/api/user/bind": return bind(user, p);
            case "/api/user/unbind":
                return user.openIds.remove(p.get("type")) == null ? fail("404", "Not bound") : ok(map());
            case "/api/user/info": return ok(info(user));
            case "/api/user/update": return update(user, p);
            case "/api/user/avatar": return avatar(user, body);
            case "/api/user/verify": return verify(user, p);
            case "/api/file/notify": return notify(user, p);
            case "/api/file/list": return fileList(user, p);
            case "/api/report/list": return reportList(user, p);
            case "/api/report/order": return order(user, p);
            default: return new Reply(404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- captcha, SMS, login, tokens

    private Reply captcha() {
        String randstr = hex(4), ticket = hex(16);
        tickets.put(ticket, randstr);
        return ok(map("randstr", randstr, "ticket", ticket));
    }

    /** Without a captcha: a phone gets a code unless one was sent to it in the last 10 minutes. */
    private Reply smsSend(Map<String, String> p) {
        String phone = p.get("phone"), nonce = p.get("randomStr");
        if (!isPhone(phone)) return fail("400", "Invalid phone number");
        if (empty(nonce) || !nonces.add(nonce)) return fail("400", "Repeated request");
        Sms last = sms.get(phone);
        if (last != null && last.sent.plus(CODE_LIFE).isAfter(Instant.now())) return fail("403", "Captcha required");
        return sendSms(phone);
    }

    private Reply smsCaptcha(Map<String, String> p) {
        String phone = p.get("phone"), ticket = p.get("ticket");
        if (!isPhone(phone)) return fail("400", "Invalid phone number");
        if (ticket == null || !tickets.containsKey(ticket) || !tickets.get(ticket).equals(p.get("randstr")))
            return fail("403", "Captcha check failed");
        tickets.remove(ticket);
        return sendSms(phone);
    }

    private Reply sendSms(String phone) {
        Sms s = new Sms();
        s.code = String.format("%06d", random.nextInt(1_000_000));
        s.sent = Instant.now();
        sms.put(phone, s);
        log("SMS to " + phone + ": code " + s.code);
        return ok(map());
    }

    /** A code is good once, for 10 minutes. */
    private boolean takeCode(String phone, String code) {
        Sms s = phone == null ? null : sms.get(phone);
        if (s == null || !s.code.equals(code) || s.sent.plus(CODE_LIFE).isBefore(Instant.now())) return false;
        s.code = "used";
        return true;
    }

    private Reply loginSms(Map<String, String> p) {
        if (!takeCode(p.get("phone"), p.get("code"))) return fail("400", "Wrong or expired code");
        return login(userByPhone(p.get("phone"), true));
    }

    private Reply loginPassword(Map<String, String> p) throws Exception {
        String account = p.get("account");
        User user = null;
        for (User u : users.values())
            if (!empty(account) && (account.equalsIgnoreCase(u.email) || account.equals(u.phone))) user = u;
        if (user == null || user.password.isEmpty() || !user.password.equals(hashPassword(p.get("password"))))
            return fail("401", "Wrong account or password");
        return login(user);
    }

    /** By openId alone: the user who bound it, or USER_NOT_EXIST. With phone and code: bind it to that phone's user. */
    private Reply loginOther(Map<String, String> p) {
        String openId = p.get("openId"), source = p.get("source"), phone = p.get("phone");
        if (empty(openId) || !("wechat".equals(source) || "qq".equals(source))) return fail("400", "Unknown source");
        User owner = userByOpenId(source, openId);
        if (phone == null) return owner == null ? fail(USER_NOT_EXIST, "User does not exist") : login(owner);
        if (!takeCode(phone, p.get("code"))) return fail("400", "Wrong or expired code");
        User user = userByPhone(phone, true);
        if (owner != null && owner != user) return fail("409", "Already bound to another account");
        user.openIds.put(source, openId);
        return login(user);
    }

    private Reply register(Map<String, String> p) throws Exception {
        String email = p.get("email"), plain = decrypt(p.get("password"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("400", "Invalid e-mail");
        if (plain == null || plain.length() < 6) return fail("400", "Password too short");
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return fail("409", "Account exists");
        User user = newUser();
        user.email = email;
        user.password = hashPassword(p.get("password"));
        return ok(map("account", email));
    }

    private Reply refresh(Map<String, String> p) {
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            Token t = it.next();
            if (t.refresh != null && t.refresh.equals(p.get("refreshToken"))) {
                // the refresh token is used up; its access token lives on until it expires (calls already under way pass)
                t.refresh = null;
                Token fresh = issue(users.get(t.userId));
                return ok(map("access_token", fresh.access, "refresh_token", fresh.refresh));
            }
        }
        return fail("401", "Invalid refresh token");
    }

    private Reply login(User user) {
        Token t = issue(user);
        return ok(map("access_token", t.access, "refresh_token", t.refresh, "info", info(user)));
    }

    private Token issue(User user) {
        Token t = new Token();
        t.access = hex(16);
        t.refresh = hex(16);
        t.userId = user.userId;
        t.expires = Instant.now().plus(TOKEN_LIFE);
        tokens.put(t.access, t);
        return t;
    }

    private User user(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || t.expires.isBefore(Instant.now()) ? null : users.get(t.userId);
    }

    // ---- the account

    /** (e-mail, AES password) or (phone, SMS code), both for the logged-in user. */
    private Reply cancel(User user, Map<String, String> p) throws Exception {
        String account = p.get("account"), secret = p.get("secret");
        boolean good = account != null && (account.contains("@")
                ? account.equalsIgnoreCase(user.email) && user.password.equals(hashPassword(secret))
                : account.equals(user.phone) && takeCode(account, secret));
        if (!good) return fail("400", "Account or code does not match");
        users.remove(user.userId);
        tokens.values().removeIf(t -> t.userId.equals(user.userId));
        files.removeIf(f -> f.owner.equals(user.userId));
        reports.removeIf(r -> r.owner.equals(user.userId));
        return ok(map());
    }

    private Reply bind(User user, Map<String, String> p) {
        String type = p.get("type"), openId = p.get("openId");
        if (!("wechat".equals(type) || "qq".equals(type)) || empty(openId)) return fail("400", "Unknown type");
        User owner = userByOpenId(type, openId);
        if (owner != null && owner != user) return fail("409", "Already bound to another account");
        user.openIds.put(type, openId);
        return ok(map());
    }

    private Reply update(User user, Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            switch (e.getKey()) {
                case "name": user.name = e.getValue(); break;
                case "sex": user.sex = e.getValue(); break;
                case "birthday": user.birthday = e.getValue(); break;
                case "height": user.height = e.getValue(); break;
                case "weight": user.weight = e.getValue(); break;
                case "heart": user.heart = e.getValue(); break;
                case "headPic": user.headPic = e.getValue(); break;
                default:
            }
        }
        user.isCreate = 1;
        return ok(map());
    }

    /** A JPEG or PNG, stored and served back under /avatar/. */
    private Reply avatar(User user, byte[] body) {
        boolean jpeg = body.length > 2 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8;
        boolean png = body.length > 4 && body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
        if (!jpeg && !png) return fail("400", "Not an image", map("headPic", ""));
        String name = user.userId + "-" + (avatars.size() + 1) + (jpeg ? ".jpg" : ".png");
        avatars.put(name, body);
        return ok(map("headPic", base + "/avatar/" + name));
    }

    /** idcard: 18 characters with the ISO 7064 check digit; h/m: H or M and 8 or 10 digits; tw: 8 or 10 digits. */
    private Reply verify(User user, Map<String, String> p) {
        String name = p.get("realName"), type = p.get("idType"), id = p.get("idNumber");
        boolean good = !empty(name) && name.trim().length() <= 30 && id != null;
        if (good && "idcard".equals(type)) {
            good = id.matches("\\d{17}[\\dXx]");
            if (good) {
                int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                int sum = 0;
                for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
                good = "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
            }
        } else if (good && "h/m".equals(type)) {
            good = id.matches("[HMhm](\\d{8}|\\d{10})");
        } else if (good) {
            good = "tw".equals(type) && id.matches("\\d{8}|\\d{10}");
        }
        if (!good) return fail("400", "Name and ID number do not match");
        user.realName = name.trim();
        user.idType = type;
        user.idNumber = id;
        return ok(map());
    }

    // ---- versions

    private Reply appVersion(Map<String, String> p) {
        if (!APP_KEY.equals(p.get("appKey")) || !"android".equals(p.get("platform"))) return fail("404", "Unknown app");
        String sent = p.get("version") == null ? "0" : p.get("version");
        int[] held = numbers(appVersion), have = numbers(sent);
        return ok(map("update", compare(held, have) > 0 ? 1 : 0, "force", held[0] > have[0] ? 1 : 0,
                "remark", "Version " + appVersion, "version", appVersion,
                "downloadUrl", base + "/files/app-" + appVersion + ".apk"));
    }

    private Reply firmware(Map<String, String> p) {
        if (!FIRMWARE_CODE.equals(p.get("code"))) return fail("404", "Unknown product");
        return ok(map("version", firmwareVersion, "url", base + "/files/" + firmwareVersion + ".zip",
                "fileName", firmwareVersion));
    }

    // ---- files, reports, objects

    private Reply fileExists(Map<String, String> p) {
        for (FileRecord f : files)
            if (f.userId.equalsIgnoreCase(p.get("userId")) && f.fileName.equalsIgnoreCase(p.get("fileName")))
                return ok(map("fileName", f.fileName, "uploadTime", f.uploadTime));
        return fail("404", "File not found");
    }

    /** Registers an uploaded object and makes its report from the header. */
    private Reply notify(User user, Map<String, String> p) {
        String userId = p.get("userId"), fileName = p.get("fileName");
        if (p.get("auditId") != null && !p.get("auditId").equals(user.userId)) return fail("403", "Not your account");
        String ecgType = "holter";
        byte[] data = objects.get("holter/" + userId + "/" + fileName);
        if (data == null) {
            ecgType = "timer";
            data = objects.get("timer/" + userId + "/" + fileName);
        }
        if (data == null) return fail("404", "File not uploaded");
        for (FileRecord f : files)
            if (f.userId.equalsIgnoreCase(userId) && f.fileName.equalsIgnoreCase(fileName))
                return fail("409", "文件已存在 (file exists)");
        if (!String.valueOf(data.length).equals(p.get("fileLength"))) return fail("400", "Length does not match");
        Header h;
        try {
            h = new Header(data);
        } catch (RuntimeException e) {
            return fail("400", "Unreadable header");
        }
        if (!h.userId.equalsIgnoreCase(userId)) return fail("400", "Header does not match");
        FileRecord f = new FileRecord();
        f.owner = user.userId;
        f.userId = userId;
        f.fileName = fileName;
        f.device = String.valueOf(p.get("device"));
        f.fileLength = p.get("fileLength");
        f.leadNum = String.valueOf(p.get("leadNum"));
        f.startTime = String.valueOf(p.get("startTime"));
        f.uploadTime = LocalDateTime.now().format(TIME);
        files.add(0, f);
        Report r = new Report();
        r.id = String.valueOf(reports.size() + 1);
        r.owner = user.userId;
        r.fileName = fileName;
        r.ecgType = ecgType;
        r.uploadTime = f.uploadTime;
        r.aiStatus = "1";
        r.isOpen = "holter".equals(ecgType) ? 1 : 0;
        r.recordTime = h.seconds < 0 ? "" : String.format("%02d:%02d:%02d", h.seconds / 3600, h.seconds / 60 % 60, h.seconds % 60);
        r.pdf = pdf(("holter".equals(ecgType) ? "Holter report" : "ECG report") + " " + r.id, "File: " + fileName,
                "Patient: " + (user.name.isEmpty() ? user.userId : user.name), "Recorded: " + h.startTime,
                "Duration: " + r.recordTime, "Leads: " + h.leads + "   Device: " + h.mac,
                "Samples: " + h.samples + "   Range: " + h.min + " .. " + h.max, "Uploaded: " + r.uploadTime);
        reports.add(0, r);
        return ok(map("reportId", r.id));
    }

    private Reply fileList(User user, Map<String, String> p) {
        List<Object> all = new ArrayList<>();
        for (FileRecord f : files)
            if (f.owner.equals(user.userId) && (p.get("leadNum") == null || number(f.leadNum) == number(p.get("leadNum"))))
                all.add(map("fileName", f.fileName, "uploadTime", f.uploadTime, "startTime", f.startTime,
                        "device", f.device, "fileLength", f.fileLength, "leadNum", f.leadNum));
        return ok(page(all, p));
    }

    private Reply reportList(User user, Map<String, String> p) {
        int type = (int) number(p.get("type"));
        if (type < 1 || type > 4) return fail("400", "Unknown report type");
        String from = p.getOrDefault("startTime", ""), to = p.getOrDefault("endTime", "");
        List<Object> all = new ArrayList<>();
        for (Report r : reports) {
            String day = r.uploadTime.substring(0, 10);
            boolean typed = type == 4 || (type == 1 && "timer".equals(r.ecgType))
                    || (type == 2 && "holter".equals(r.ecgType)) || (type == 3 && "4".equals(r.aiStatus));
            if (r.owner.equals(user.userId) && typed && (from.isEmpty() || day.compareTo(from) >= 0)
                    && (to.isEmpty() || day.compareTo(to) <= 0))
                all.add(map("id", r.id, "userId", r.owner, "fileName", r.fileName, "ecgType", r.ecgType,
                        "uploadTime", r.uploadTime, "aiStatus", r.aiStatus, "isOpen", r.isOpen, "recordTime", r.recordTime));
        }
        return ok(page(all, p));
    }

    /** A doctor's analysis can be ordered for an open holter report not yet analysed by one. */
    private Reply order(User user, Map<String, String> p) {
        for (Report r : reports) {
            if (!r.id.equals(p.get("reportId")) || !r.owner.equals(user.userId)) continue;
            if (!"holter".equals(r.ecgType) || r.isOpen != 1) return fail("400", "Only holter reports can be analysed");
            if ("4".equals(r.aiStatus)) return fail("409", "This report has already been analysed");
            return ok(map("reportId", r.id));
        }
        return fail("404", "Report not found");
    }

    private Reply reportPdf(Map<String, String> p) {
        for (Report r : reports)
            if (r.owner.equals(p.get("userId")) && r.fileName.equalsIgnoreCase(p.get("fileId")))
                return new Reply(200, "application/pdf", r.pdf);
        return bytes(null, null);
    }

    private Reply oss(String method, String key, byte[] body) throws Exception {
        // Only PUT is handled here, and every other method gets a 405. The object storage service
        // this imitates also answers GET, HEAD and DELETE on an object key.
        if (!"PUT".equals(method)) return new Reply(405, "text/plain", new byte[0]);
        objects.put(key, body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02x", b));
        // The result comes back as a JSON body holding a lowercase MD5 etag. A real object-store
        // PutObject answers with an empty body and gives the ETag in a response header.
        return ok(map("key", key, "size", String.valueOf(body.length), "etag", md5.toString()));
    }

    // ---- WeChat

    private Reply wxAuthorize(Map<String, String> p) {
        if (empty(p.get("appid")) || empty(p.get("user"))) return json(map("errcode", 40013, "errmsg", "invalid appid or user"));
        String code = hex(12);
        wxCodes.put(code, new String[]{p.get("appid"), p.get("user")});
        return json(map("code", code));
    }

    /**
     * This exchange checks only the code and the appid. WeChat's oauth2/access_token endpoint also
     * requires the secret and grant_type parameters, but they are ignored here. A code issued here
     * also never expires, whereas WeChat's codes lapse after a few minutes.
     */
    private Reply wxExchange(Map<String, String> p) throws Exception {
        String[] grant = wxCodes.remove(String.valueOf(p.get("code")));
        if (grant == null || !grant[0].equals(p.get("appid"))) return json(map("errcode", 40029, "errmsg", "invalid code"));
        byte[] id = MessageDigest.getInstance("SHA-256").digest((grant[0] + "/" + grant[1]).getBytes(StandardCharsets.UTF_8));
        String openid = "o" + Base64.getUrlEncoder().withoutPadding().encodeToString(id).substring(0, 27);
        // The access_token and refresh_token returned here are random and no route here accepts
        // them, while WeChat's tokens serve its other sns APIs.
        return json(map("access_token", hex(16), "expires_in", 7200, "refresh_token", hex(16), "openid", openid,
                "scope", "snsapi_userinfo"));
    }

    // ---- users

    private User newUser() {
        User u = new User();
        u.userId = hex(16);
        users.put(u.userId, u);
        return u;
    }

    private User userByPhone(String phone, boolean create) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        if (!create) return null;
        User u = newUser();
        u.phone = phone;
        return u;
    }

    private User userByOpenId(String source, String openId) {
        for (User u : users.values()) if (openId.equals(u.openIds.get(source))) return u;
        return null;
    }

    private static Map<String, Object> info(User u) {
        return map("userId", u.userId, "name", u.name, "phone", u.phone, "email", u.email, "sex", u.sex,
                "birthday", u.birthday, "height", u.height, "weight", u.weight, "heart", u.heart, "headPic", u.headPic,
                "isCreate", u.isCreate, "idType", u.idType, "idNumber", u.idNumber, "realName", u.realName);
    }

    /** The SHA-256 of the password the app sent AES-encrypted, or "" when it does not decrypt. */
    private static String hashPassword(String encrypted) throws Exception {
        String plain = decrypt(encrypted);
        if (plain == null) return "";
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String encrypted) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the recording header (the layouts FileUploadActivity parses) and the PDF

    private static final class Header {
        String userId, mac, startTime;
        int leads, samples, min, max;
        long seconds = -1;

        Header(byte[] f) {
            byte[] uid = new byte[16], mac = new byte[6], t = new byte[6];
            int data;
            if ("MDP-MSS".equals(new String(f, 0, 8, StandardCharsets.ISO_8859_1).trim())) {
                if (f[12] != 1 || f[13] != 1) throw new IllegalArgumentException("MDP-MSS version");
                int l5 = u16(f, 20), c1 = 30 + l5, l1 = u16(f, 26 + l5), c2 = c1 + l1 + 6;
                System.arraycopy(f, 31, uid, 0, 16);
                System.arraycopy(f, c1, mac, 0, 6);
                System.arraycopy(f, c1 + 10, t, 0, 6);
                leads = f[c2];
                data = c2 + u16(f, c1 + l1 + 2);
            } else {
                System.arraycopy(f, 8, t, 0, 6);
                System.arraycopy(f, 16, uid, 0, 16);
                System.arraycopy(f, 1010, mac, 0, 6);
                leads = f[14];
                seconds = (f[40] & 0xff) | (f[41] & 0xff) << 8 | (f[42] & 0xff) << 16 | (long) (f[43] & 0xff) << 24;
                data = Math.min(1536, f.length);
            }
            StringBuilder s = new StringBuilder();
            for (byte b : uid) s.append(String.format("%02x", b));
            userId = s.toString();
            this.mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
            startTime = String.format("20%02d-%02d-%02d %02d:%02d:%02d", t[5], t[4], t[3], t[2], t[1], t[0]);
            samples = Math.max(0, (f.length - data) / 2);
            for (int i = 0; i < samples; i++) {
                short v = (short) ((f[data + 2 * i] & 0xff) | f[data + 2 * i + 1] << 8);
                min = i == 0 ? v : Math.min(min, v);
                max = i == 0 ? v : Math.max(max, v);
            }
            if (seconds <= 0) seconds = samples / 250 / Math.max(1, leads);
        }

        private static int u16(byte[] f, int at) {
            return (f[at] & 0xff) | (f[at + 1] & 0xff) << 8;
        }
    }

    /** A one-page PDF (Helvetica), a line per text. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td 18 TL");
        for (String l : lines) text.append(" (").append(l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\")
                .replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- small helpers

    private static Map<String, Object> page(List<Object> all, Map<String, String> p) {
        int page = (int) Math.max(1, number(p.get("page")));
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return map("datas", new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE))), "total", all.size());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply ok(Object data) {
        return json(map("resultCode", "200", "resultMsg", "success", "resultData", data));
    }

    private static Reply fail(String code, String msg) {
        return fail(code, msg, map());
    }

    private static Reply fail(String code, String msg, Object data) {
        return json(map("resultCode", code, "resultMsg", msg, "resultData", data));
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply bytes(byte[] b, String type) {
        return b == null ? new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)) : new Reply(200, type, b);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    private static long number(String s) {
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    private static int[] numbers(String version) {
        int[] n = new int[4];
        Matcher m = Pattern.compile("\\d+").matcher(version);
        for (int i = 0; i < n.length && m.find(); i++) n[i] = Integer.parseInt(m.group());
        return n;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] zip(String... nameText) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameText[i]));
                zip.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private synchronized void log(String line) {
        try {
            Files.write(log, (LocalDateTime.now().format(TIME) + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }
}
