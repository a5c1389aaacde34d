/*
 * Every request goes through handle. A GET for a published file returns its bytes, and any /pay/
 * path returns a fixed waiting page. Any other request has its body parsed as JSON (an empty body
 * counts as {}) and is routed by answer while holding the server's lock. Answer tries the open
 * auth routes first, then requires a bearer token that maps to a session, which also bumps that
 * device's lastSeenAt, and finally the admin routes, which only an owner whose mustChangePassword
 * is false can use. A Refusal becomes a JSON {"message"} reply with its status; any other
 * exception is printed to stderr and the exchange is closed. All state is in memory, so a new
 * server starts with only the seeded owner.
 */
package ru.mitatro.stubs;

// Stands in for the account API server (https://api.example) and the update server
// (https://updates.example): one HTTPS server on 127.0.0.1 keeping accounts, e-mailed codes,
// tokens, devices, invites and a release file in memory. It answers "unpaid": sign-in and
// registration carry no VPN profile, /v1/account/profile refuses with 402, and the checkout page
// it links to never completes a payment.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    public static final String OWNER_LOGIN = "owner";
    public static final String OWNER_EMAIL = "owner@mitatro.test";
    public static final String OWNER_PASSWORD = "owner-pass-2024";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}");
    private static final Pattern USERNAME = Pattern.compile("[a-z0-9._-]{3,32}");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    public static final class Account {
        public final String id = UUID.randomUUID().toString();
        public String username, email, password, role = "member", accessKind = "subscription", plan = "trial", status = "active";
        public Long accessExpiresAt;
        public int maxDevices = 1;
        public boolean mustChangePassword;

        JSONObject json() throws org.json.JSONException {
            return new JSONObject().put("id", id).put("username", username).put("email", email == null ? JSONObject.NULL : email)
                .put("emailVerified", email != null).put("role", role).put("accessKind", accessKind)
                .put("accessExpiresAt", accessExpiresAt == null ? JSONObject.NULL : accessExpiresAt).put("plan", plan)
                .put("maxDevices", maxDevices).put("status", status).put("mustChangePassword", mustChangePassword);
        }
    }

    public static final class Device {
        public final String id = UUID.randomUUID().toString();
        public String installId, model, androidVersion, appVersion, status = "active";
        public final long createdAt = now();
        public long lastSeenAt = now();
    }

    static final class Session {
        final Account account;
        final Device device;

        Session(Account account, Device device) {
            this.account = account;
            this.device = device;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Account, List<Device>> devices = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> invites = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final SSLContext clientContext;
    /** What downloads/latest.json serves; {@link #publishRelease} fills it. */
    public volatile JSONObject release;
    /** Bytes of randomness in an issued token (hex, so twice as many characters). */
    public volatile int tokenBytes = 32;

    public StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        Account owner = new Account();
        owner.username = OWNER_LOGIN;
        owner.email = OWNER_EMAIL;
        owner.password = OWNER_PASSWORD;
        owner.role = "owner";
        owner.accessKind = "unlimited";
        owner.plan = "owner";
        owner.maxDevices = 10;
        accounts.put(owner.username, owner);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        byte[] apk = new byte[48 * 1024 + 123];
        random.nextBytes(apk);
        publishRelease(42, "0.4.37", apk);
    }

    /** Makes (once per JVM) a PKCS12 key store with a certificate for 127.0.0.1 and localhost. */
    private static synchronized File keyStoreFile() throws Exception {
        String path = System.getProperty("mitatro.standin.keystore");
        if (path != null && new File(path).isFile()) return new File(path);
        File dir = java.nio.file.Files.createTempDirectory("mitatro-standin").toFile();
        File file = new File(dir, "server.p12");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
            "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
        System.setProperty("mitatro.standin.keystore", file.getPath());
        return file;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Trusts this server's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last e-mailed to this address, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(email.trim().toLowerCase());
    }

    /** The stored account, for an operator's change (plan, limit, password change...). */
    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** The account's devices, for an operator's change. */
    public synchronized List<Device> devices(String username) {
        return devices.computeIfAbsent(accounts.get(username), k -> new ArrayList<>());
    }

    /** Serves the file under /downloads/ and offers it in latest.json. */
    public synchronized void publishRelease(int versionCode, String versionName, byte[] apk) throws Exception {
        String path = "/downloads/1k-" + versionName + ".apk";
        files.put(path, apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("apkUrl", baseUrl() + path)
            .put("sha256", sha.toString()).put("sizeBytes", apk.length).put("notes", "Исправления и улучшения").put("mandatory", false);
    }

    /** An answer with a status; the message is shown to the user. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void require(boolean condition, int status, String message) throws Refusal {
        if (!condition) throw new Refusal(status, message);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            if ("GET".equals(exchange.getRequestMethod()) && file != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, file);
                return;
            }
            if (path.startsWith("/pay/")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, "<html><body><h1>Оплата</h1><p>Ожидание оплаты…</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JSONObject response;
            try {
                synchronized (this) {
                    response = answer(exchange.getRequestMethod(), path, request, token);
                }
            } catch (Refusal refusal) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, refusal.status, new JSONObject().put("message", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[stand-in server] " + e);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String method, String path, JSONObject in, String token) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "GET /downloads/latest.json":
                return release;
            case "POST /v1/auth/login": {
                String identifier = in.optString("identifier").trim().toLowerCase();
                Account account = accounts.get(identifier);
                if (account == null) for (Account a : accounts.values()) if (identifier.equals(a.email)) account = a;
                require(account != null && account.password.equals(in.optString("password")), 401, "Неверный логин или пароль");
                require("active".equals(account.status), 403, "Аккаунт заблокирован");
                return signIn(account, in);
            }
            case "POST /v1/auth/register": {
                String username = in.optString("username").trim().toLowerCase();
                String email = in.optString("email").trim().toLowerCase();
                require(USERNAME.matcher(username).matches(), 400, "Логин: от 3 до 32 символов a-z, 0-9, точка, дефис, подчёркивание");
                require(EMAIL.matcher(email).matches(), 400, "Неверный адрес почты");
                require(!accounts.containsKey(username), 409, "Логин уже занят");
                require(emailOwner(email) == null, 409, "Почта уже занята");
                requireCode(email, in.optString("verificationCode"));
                checkPassword(in.optString("password"));
                JSONObject invite = null;
                if (in.has("inviteCode")) {
                    invite = invites.get(in.getString("inviteCode"));
                    require(invite != null && invite.getLong("expiresAt") > now(), 400, "Приглашение не найдено или истекло");
                }
                Account account = new Account();
                account.username = username;
                account.email = email;
                account.password = in.getString("password");
                if (invite != null) {
                    invites.remove(in.getString("inviteCode"));
                    account.role = invite.getString("role");
                    account.accessKind = invite.getString("accessKind");
                    account.maxDevices = invite.getInt("maxDevices");
                    account.plan = "legacy";
                } else {
                    // An account without an invite gets a three-day expiry: now() plus 3 × 86400 =
                    // 259200 seconds, counted in Unix seconds as now() returns them.
                    account.accessExpiresAt = now() + 3 * 86400;
                }
                codes.remove(email);
                accounts.put(username, account);
                return signIn(account, in);
            }
            case "POST /v1/auth/registration-code": {
                String email = in.optString("email").trim().toLowerCase();
                require(EMAIL.matcher(email).matches(), 400, "Неверный адрес почты");
                mail(email);
                return new JSONObject();
            }
            case "POST /v1/auth/password-reset/request": {
                String email = in.optString("email").trim().toLowerCase();
                require(EMAIL.matcher(email).matches(), 400, "Неверный адрес почты");
                if (emailOwner(email) != null) mail(email);
                return new JSONObject();
            }
            case "POST /v1/auth/password-reset/confirm": {
                String email = in.optString("email").trim().toLowerCase();
                Account account = emailOwner(email);
                require(account != null, 400, "Неверный код подтверждения");
                requireCode(email, in.optString("verificationCode"));
                checkPassword(in.optString("newPassword"));
                account.password = in.getString("newPassword");
                account.mustChangePassword = false;
                codes.remove(email);
                // Every session of the account ends, on all of its devices, so the old token stops
                // working after the reset.
                tokens.values().removeIf(s -> s.account == account);
                return new JSONObject();
            }
            default:
                break;
        }
        Session session = token == null ? null : tokens.get(token);
        require(session != null, 401, "Сессия истекла, войдите снова");
        Account account = session.account;
        session.device.lastSeenAt = now();
        switch (route) {
            case "POST /v1/auth/logout":
                tokens.remove(token);
                return new JSONObject();
            case "GET /v1/account/me":
                return new JSONObject().put("account", account.json());
            case "POST /v1/account/profile":
                throw new Refusal(402, "Подписка не оплачена: профиль подключения не выдан");
            case "GET /v1/account/devices": {
                JSONArray list = new JSONArray();
                for (Device d : devices.get(account)) {
                    list.put(new JSONObject().put("id", d.id).put("model", d.model).put("androidVersion", d.androidVersion)
                        .put("appVersion", d.appVersion).put("status", d.status).put("createdAt", d.createdAt)
                        .put("lastSeenAt", d.lastSeenAt).put("current", d == session.device));
                }
                return new JSONObject().put("devices", list);
            }
            case "POST /v1/account/devices/revoke": {
                Device device = null;
                for (Device d : devices.get(account)) if (d.id.equals(in.optString("deviceId"))) device = d;
                require(device != null, 404, "Устройство не найдено");
                require(device != session.device, 409, "Текущее устройство нельзя отключить");
                revoke(device);
                return new JSONObject();
            }
            case "POST /v1/account/password":
                require(account.password.equals(in.optString("currentPassword")), 400, "Неверный текущий пароль");
                checkPassword(in.optString("newPassword"));
                account.password = in.getString("newPassword");
                account.mustChangePassword = false;
                return new JSONObject();
            case "POST /v1/account/email": {
                String email = in.optString("email").trim().toLowerCase();
                require(EMAIL.matcher(email).matches(), 400, "Неверный адрес почты");
                require(emailOwner(email) == null, 409, "Почта уже занята");
                requireCode(email, in.optString("verificationCode"));
                codes.remove(email);
                account.email = email;
                return new JSONObject().put("account", account.json());
            }
            case "POST /v1/account/delete":
                require(account.password.equals(in.optString("password")), 400, "Неверный пароль");
                require(!"owner".equals(account.role), 409, "Аккаунт владельца нельзя удалить");
                accounts.remove(account.username);
                devices.remove(account);
                tokens.values().removeIf(s -> s.account == account);
                return new JSONObject();
            case "POST /v1/account/payments/checkout-session":
                require("subscription".equals(account.accessKind), 409, "Доступ не требует оплаты");
                return new JSONObject().put("checkoutUrl", baseUrl() + "/pay/" + UUID.randomUUID());
            default:
                break;
        }
        require(path.startsWith("/v1/admin/"), 404, "Не найдено");
        require("owner".equals(account.role), 403, "Доступ только для владельца");
        require(!account.mustChangePassword, 403, "Сначала смените пароль");
        switch (route) {
            case "GET /v1/admin/users": {
                JSONArray list = new JSONArray();
                for (Account a : accounts.values()) list.put(a.json().put("activeDevices", activeDevices(a)));
                return new JSONObject().put("users", list);
            }
            case "POST /v1/admin/users/status": {
                Account user = accounts.get(in.optString("username"));
                String status = in.optString("status");
                require(user != null, 404, "Пользователь не найден");
                require(status.equals("active") || status.equals("suspended"), 400, "Неверный статус");
                require(user != account, 409, "Нельзя заблокировать себя");
                user.status = status;
                if (!status.equals("active")) tokens.values().removeIf(s -> s.account == user);
                return new JSONObject();
            }
            case "POST /v1/admin/devices/reset": {
                Account user = accounts.get(in.optString("username"));
                require(user != null, 404, "Пользователь не найден");
                for (Device d : devices.computeIfAbsent(user, k -> new ArrayList<>())) revoke(d);
                return new JSONObject();
            }
            case "POST /v1/admin/invites": {
                String role = in.optString("role");
                String accessKind = in.optString("accessKind");
                int maxDevices = in.optInt("maxDevices");
                require(role.equals("member") && (accessKind.equals("unlimited") || accessKind.equals("subscription")), 400, "Неверное приглашение");
                require(maxDevices >= 1 && maxDevices <= 1000, 400, "Неверный лимит устройств");
                String code = code();
                // An invite expires 7 × 86400 = 604800 seconds after issue; registration checks
                // this and removes the invite once it is used.
                long expiresAt = now() + 7 * 86400;
                invites.put(code, new JSONObject().put("role", role).put("accessKind", accessKind).put("maxDevices", maxDevices).put("expiresAt", expiresAt));
                return new JSONObject().put("inviteCode", code).put("expiresAt", expiresAt);
            }
            default:
                throw new Refusal(404, "Не найдено");
        }
    }

    /** Registers or refreshes the device of the block and issues a token; no profile (unpaid). */
    private JSONObject signIn(Account account, JSONObject in) throws Exception {
        String androidId = in.optString("androidId");
        require(in.optString("installId").length() > 0 && androidId.length() >= 8 && in.optString("devicePublicKey").length() > 0,
            400, "Неверные данные устройства");
        List<Device> own = devices.computeIfAbsent(account, k -> new ArrayList<>());
        Device device = null;
        // A device is reused only when its installId matches and it is still active. A revoked
        // device frees a slot under maxDevices, and a later sign-in with the same installId gets a
        // new Device with a new id.
        for (Device d : own) if (d.installId.equals(in.getString("installId")) && d.status.equals("active")) device = d;
        if (device == null) {
            require(activeDevices(account) < account.maxDevices, 409, "Достигнут лимит устройств");
            device = new Device();
            device.installId = in.getString("installId");
            own.add(device);
        }
        device.model = in.optString("deviceModel", "?");
        device.androidVersion = in.optString("androidVersion");
        device.appVersion = in.optString("appVersion");
        device.lastSeenAt = now();
        byte[] bytes = new byte[tokenBytes];
        random.nextBytes(bytes);
        String token = java.util.HexFormat.of().formatHex(bytes);
        tokens.put(token, new Session(account, device));
        return new JSONObject().put("accessToken", token).put("account", account.json());
    }

    private void revoke(Device device) {
        device.status = "revoked";
        tokens.values().removeIf(s -> s.device == device);
    }

    private int activeDevices(Account account) {
        int count = 0;
        for (Device d : devices.getOrDefault(account, List.of())) if (d.status.equals("active")) count++;
        return count;
    }

    private Account emailOwner(String email) {
        for (Account a : accounts.values()) if (email.equals(a.email)) return a;
        return null;
    }

    private void requireCode(String email, String code) throws Refusal {
        require(code.trim().equals(codes.get(email)), 400, "Неверный код подтверждения");
    }

    private static void checkPassword(String password) throws Refusal {
        require(password.length() >= 10 && password.chars().anyMatch(Character::isLetter) && password.chars().anyMatch(Character::isDigit),
            400, "Пароль: не короче 10 символов, буквы и цифры");
    }

    private String code() {
        StringBuilder code = new StringBuilder();
        // Eight characters drawn from a 32-symbol alphabet, used for both e-mailed codes and
        // invite codes; a later mail to the same address replaces the earlier code.
        for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return code.toString();
    }

    /** Writes the code to the log, as if e-mailed. */
    private void mail(String email) {
        String code = code();
        codes.put(email, code);
        System.out.println("[stand-in mail] to " + email + ": код подтверждения " + code);
    }
}
