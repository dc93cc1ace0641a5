/*
 * Stand-in for the platform's servers (the account, setting, social, log, paycenter, bank and
 * counter hosts), which are the game's servers and can't be had here. It answers the calls the
 * SDK makes, in the shapes the SDK reads, from state it keeps in memory: the devices, session
 * tokens and members it issued. It listens on 127.0.0.1, plain HTTP on port 80 and TLS on 443
 * (system properties standin.http.port and standin.https.port change them); the JVM reaches it
 * through -Djdk.net.hosts.file=stubs/server/hosts and trusts its certificate through
 * -Djavax.net.ssl.trustStore. What the SDK cannot tell a server (the app's newest version, a
 * purchase's settlement) answers "nothing to do" unless a test sets it.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    /** A request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;
        /** Whether it came over TLS. */
        public final boolean secure;

        Request(String method, String host, String path, String query, String body, boolean secure) {
            this.method = method;
            this.secure = secure;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static final class Device {
        String deviceId = UUID.randomUUID().toString();
        long oldDeviceId;
        String appStorage = "";
        String deviceStorage = "";
        String codeKey = "";
        Member lastMember;
        Member guest;
    }

    private static final class Member {
        String memberNo;
        int identityType;
        String gtwId;
        String password;
        String facebookUserId;
    }

    private static final int GUEST = 1;
    private static final int GAMETOWER = 2;
    private static final int FACEBOOK = 3;

    private static PlatformServer instance;

    private final HttpServer http;
    private final HttpsServer https;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Device> sessions = new HashMap<>();
    private final Map<String, Member> accounts = new HashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private long nextOldDeviceId = 5000001;
    private long nextMemberNo = 100001;
    private JSONObject appStatus = new JSONObject();
    private String settlement = "0";

    private PlatformServer(int httpPort, int httpsPort) throws IOException, GeneralSecurityException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** Starts the server once for this class loader; later calls return the running one. */
    public static synchronized PlatformServer start() throws IOException, GeneralSecurityException {
        if (instance == null) {
            instance = new PlatformServer(Integer.getInteger("standin.http.port", 80),
                    Integer.getInteger("standin.https.port", 443));
        }
        return instance;
    }

    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("standin.keystore", "target/standin/server.p12");
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        // Where Conscrypt is the first provider (as under Robolectric), the JDK's own TLS can't start.
        SSLContext context = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // ---- what tests set and read ----

    /** What SDK30_CheckAppStatus answers from now on (status 0: nothing to do). */
    public synchronized void setAppStatus(int status, String downloadAddress, int downloadType) throws JSONException {
        appStatus = new JSONObject().put("Status", status).put("DownloadAddress", downloadAddress)
                .put("DownloadType", downloadType);
    }

    /** The first line the bank answers a settlement with (default "0": not settled). */
    public synchronized void setSettlement(String firstLine) {
        settlement = firstLine;
    }

    /** Forgets everything: requests, devices, sessions, members and what tests set. */
    public synchronized void reset() {
        requests.clear();
        devices.clear();
        sessions.clear();
        accounts.clear();
        members.clear();
        nextOldDeviceId = 5000001;
        nextMemberNo = 100001;
        appStatus = new JSONObject();
        settlement = "0";
    }

    /** Ends every session token issued so far, as their expiry would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path ends with the given text, ignoring case. */
    public List<Request> requests(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.toLowerCase().endsWith(pathEnd.toLowerCase())) {
                found.add(request);
            }
        }
        return found;
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = read(exchange.getRequestBody());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Request request = new Request(exchange.getRequestMethod(), host, path, query, body, exchange instanceof HttpsExchange);
            requests.add(request);
            synchronized (this) {
                route(exchange, request);
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + ",\"code\":400}");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Request request) throws IOException, JSONException {
        String path = request.path.toLowerCase();
        String domain = request.host.replaceFirst("^.*?\\.?((dev|qa|live)\\.portal\\.example)$", "$1");
        if (path.equals("/api/myip")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            send(exchange, 200, new JSONObject().put("ipv4", ip));
        } else if (path.endsWith("/app.svc/sdk30_checkappstatus")) {
            send(exchange, 200, appStatus.length() == 0
                    ? new JSONObject().put("Status", 0).put("DownloadAddress", "").put("DownloadType", 0) : appStatus);
        } else if (path.equals("/api/devices/identifier")) {
            if ("POST".equals(request.method)) {
                send(exchange, 200, registerDevice(json(request.body)));
            } else {
                findDevice(exchange, params(request.query));
            }
        } else if (path.startsWith("/api/devices/identifiers/device-storage-installation/") && path.endsWith("/session-token")) {
            sessionToken(exchange, request.path.split("/")[5]);
        } else if (path.equals("/user.svc/deviceuniquecodemapping")) {
            send(exchange, 200, deviceUniqueCodeMapping(json(request.body)));
        } else if (path.startsWith("/sso.svc/") || path.equals("/user.svc/bindingaccount_facebooklogin")
                || path.equals("/user.svc/portal_getuserdata")) {
            send(exchange, 200, sso(path.substring(path.lastIndexOf('/') + 1), json(request.body), domain));
        } else if (path.equals("/api/gametower/login")) {
            gameTowerLogin(exchange, json(request.body));
        } else if (path.equals("/api/gametower/users")) {
            gameTowerRegister(exchange, json(request.body), "login=true".equals(request.query));
        } else if (path.equals("/api/user/binding-gametower-member")) {
            bindGameTower(exchange, json(request.body));
        } else if (path.equals("/api/user/upgrade-to-gametower-co-branded-member")) {
            upgradeMember(exchange, json(request.body));
        } else if (path.endsWith("/googleplay/settle.aspx") || path.equals("/paycenter/iabbackground")) {
            send(exchange, 200, settlement);
        } else if (path.equals("/sdkclient/addlog") || path.startsWith("/chat.svc/")
                || path.equals("/gtwplatform.svc/delplatformdata") || path.endsWith("/counterservice.asmx/addcount")) {
            send(exchange, 200, "{}");
        } else if (path.endsWith(".apk")) {
            send(exchange, 200, "PK\u0003\u0004 " + request.path);
        } else {
            fail(exchange, 404, 404, "Not found: " + request.path);
        }
    }

    // ---- devices and session tokens ----

    private JSONObject registerDevice(JSONObject body) throws JSONException {
        long oldDeviceId = body.optLong("oldDeviceID", 0);
        Device device = deviceWhere(d -> (oldDeviceId != 0 && d.oldDeviceId == oldDeviceId)
                || matches(d.deviceStorage, body.optString("deviceStorageInstallationID"))
                || matches(d.appStorage, body.optString("appStorageInstallationID")));
        if (device == null) {
            device = newDevice();
        }
        fill(device, body.optString("deviceStorageInstallationID"), body.optString("appStorageInstallationID"));
        return deviceData(device);
    }

    /** A device that no id names is not made here: 2004 tells the SDK to register it. */
    private void findDevice(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String oldDevice = query.containsKey("old-device") ? query.get("old-device") : "";
        Device device = deviceWhere(d -> matches(d.deviceId, query.get("device"))
                || matches(d.appStorage, query.get("app-storage-installation"))
                || matches(d.deviceStorage, query.get("device-storage-installation"))
                || oldDevice.equals(String.valueOf(d.oldDeviceId)));
        if (device == null) {
            fail(exchange, 404, 2004, "Device not found");
            return;
        }
        fill(device, query.get("device-storage-installation"), query.get("app-storage-installation"));
        send(exchange, 200, deviceData(device));
    }

    private void sessionToken(HttpExchange exchange, String deviceStorage) throws IOException, JSONException {
        Device device = deviceWhere(d -> matches(d.deviceStorage, deviceStorage));
        if (device == null) {
            fail(exchange, 404, 404, "No device for installation " + deviceStorage);
        } else {
            send(exchange, 200, deviceData(device));
        }
    }

    private JSONObject deviceUniqueCodeMapping(JSONObject body) throws JSONException {
        JSONObject duc = body.optJSONObject("duc");
        String key = duc == null ? "" : duc.optString("MAC") + "|" + duc.optString("IMEI_MEID") + "|" + duc.optString("AOS_AdID");
        Device device = deviceWhere(d -> d.codeKey.equals(key) && !key.equals("||"));
        if (device == null) {
            device = newDevice();
            device.codeKey = key;
            fill(device, "", "");
        }
        return new JSONObject().put("ST", newSession(device)).put("DD", device.oldDeviceId);
    }

    /** The first device the test holds for, or null. */
    private Device deviceWhere(Predicate<Device> test) {
        for (Device d : devices) {
            if (test.test(d)) {
                return d;
            }
        }
        return null;
    }

    private Device newDevice() {
        Device device = new Device();
        device.oldDeviceId = nextOldDeviceId++;
        devices.add(device);
        return device;
    }

    private static void fill(Device device, String deviceStorage, String appStorage) {
        if (device.deviceStorage.isEmpty()) {
            device.deviceStorage = isEmpty(deviceStorage) ? UUID.randomUUID().toString() : deviceStorage;
        }
        if (device.appStorage.isEmpty()) {
            device.appStorage = isEmpty(appStorage) ? UUID.randomUUID().toString() : appStorage;
        }
    }

    private JSONObject deviceData(Device device) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("sessionToken", newSession(device))
                .put("oldDeviceID", device.oldDeviceId).put("deviceID", device.deviceId)
                .put("appStorageInstallationID", device.appStorage)
                .put("deviceStorageInstallationID", device.deviceStorage));
    }

    private String newSession(Device device) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, device);
        return token;
    }

    // ---- the SSO service (status 200, result in the body) ----

    private JSONObject sso(String function, JSONObject body, String domain) throws JSONException {
        if (function.equals("portal_getuserdata")) {
            Member member = members.get(body.optString("member"));
            return new JSONObject().put("UD", member == null ? "" : "U" + member.memberNo)
                    .put("IdentityType", member == null ? 0 : member.identityType);
        }
        Device device = sessions.get(body.optString("S_TOKEN"));
        if (device == null) {
            return ssoError(2012, "Session token expired", domain).put("WI", "FirstLogin");
        }
        switch (function) {
            case "islastlogindata":
                return device.lastMember == null ? ssoResult("", null, "") : loggedIn(device, device.lastMember);
            case "guestlogin":
                if (device.guest == null) {
                    device.guest = newMember(GUEST);
                }
                return loggedIn(device, device.guest);
            case "loginregister": {
                String problem = registrationProblem(body.optString("an"), body.optString("ap"), body.optString("apa"),
                        body.optBoolean("ag"));
                if (problem != null) {
                    return ssoError(1006, problem, domain);
                }
                return loggedIn(device, newAccount(body.optString("an"), body.optString("ap")));
            }
            case "gtwlogin": {
                Member member = accounts.get(body.optString("u").toLowerCase());
                if (member == null || !member.password.equals(body.optString("p"))) {
                    return ssoError(1006, "Wrong account or password", domain);
                }
                return loggedIn(device, member);
            }
            case "facebooklogin":
            case "bindingaccount_facebooklogin": {
                String uid = body.optString("uid");
                if (uid.isEmpty() || body.optString("at").isEmpty()) {
                    return ssoError(1006, "Facebook login failed", domain);
                }
                Member member = null;
                for (Member m : members.values()) {
                    if (uid.equals(m.facebookUserId)) {
                        member = m;
                    }
                }
                if (function.equals("facebooklogin")) {
                    if (member == null) {
                        member = newMember(FACEBOOK);
                        member.facebookUserId = uid;
                    }
                    return loggedIn(device, member);
                }
                if (device.lastMember == null || (member != null && member != device.lastMember)) {
                    return ssoError(1006, device.lastMember == null ? "Not logged in"
                            : "This Facebook account is bound to another member", domain);
                }
                device.lastMember.facebookUserId = uid;
                return loggedIn(device, device.lastMember);
            }
            case "logout":
                device.lastMember = null;
                return ssoResult("", null, "Logout");
            default:
                return ssoResult("", device.lastMember, "");
        }
    }

    private JSONObject loggedIn(Device device, Member member) throws JSONException {
        device.lastMember = member;
        return ssoResult("LC" + UUID.randomUUID().toString().replace("-", ""), member, "StartGame");
    }

    private static JSONObject ssoResult(String resultData, Member member, String workItem) throws JSONException {
        return new JSONObject().put("RD", resultData).put("AN", member == null ? "" : member.memberNo)
                .put("WI", workItem).put("UA", "").put("EM", "").put("ErrorCode", 0);
    }

    private static JSONObject ssoError(int code, String message, String domain) throws JSONException {
        String page = "http://v.muse2.app." + domain + "/Error?em=" + encode(message);
        return new JSONObject().put("RD", "").put("AN", "").put("WI", "").put("UA", page).put("EM", message)
                .put("ErrorCode", code);
    }

    // ---- GameTower accounts (HTTP status tells success) ----

    private void gameTowerLogin(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Member member = accounts.get(body.optString("Id").toLowerCase());
        if (member == null || !member.password.equals(body.optString("Password"))) {
            fail(exchange, 401, 1001, "Wrong account or password");
        } else {
            send(exchange, 200, memberData(member));
        }
    }

    private void gameTowerRegister(HttpExchange exchange, JSONObject body, boolean login) throws IOException, JSONException {
        String problem = registrationProblem(body.optString("Id"), body.optString("Password"),
                body.optString("ConfirmPassword"), body.optBoolean("userAgreement"));
        if (problem != null) {
            fail(exchange, accounts.containsKey(body.optString("Id").toLowerCase()) ? 409 : 400, 1002, problem);
            return;
        }
        Member member = newAccount(body.optString("Id"), body.optString("Password"));
        send(exchange, 201, login ? memberData(member) : new JSONObject().put("data", new JSONObject()));
    }

    private void bindGameTower(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Device device = deviceWhere(d -> d.oldDeviceId == body.optLong("deviceID"));
        Member member = accounts.get(body.optString("gtwID").toLowerCase());
        if (device == null) {
            fail(exchange, 404, 1003, "Unknown device");
        } else if (member == null || !member.password.equals(body.optString("gtwPassword"))) {
            fail(exchange, 401, 1001, "Wrong account or password");
        } else {
            device.lastMember = member;
            send(exchange, 200, memberData(member));
        }
    }

    private void upgradeMember(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Device device = sessions.get(body.optString("sessionToken"));
        String problem = registrationProblem(body.optString("gtwID"), body.optString("gtwPassword"),
                body.optString("gtwPassword"), body.optBoolean("userAgreement"));
        if (device == null) {
            fail(exchange, 401, 2012, "Session token expired");
        } else if (problem != null) {
            fail(exchange, accounts.containsKey(body.optString("gtwID").toLowerCase()) ? 409 : 400, 1002, problem);
        } else {
            Member member = device.lastMember != null && device.lastMember.identityType == GUEST ? device.lastMember
                    : newMember(GAMETOWER);
            member.identityType = GAMETOWER;
            member.gtwId = body.optString("gtwID");
            member.password = body.optString("gtwPassword");
            accounts.put(member.gtwId.toLowerCase(), member);
            device.lastMember = member;
            send(exchange, 200, memberData(member));
        }
    }

    private String registrationProblem(String id, String password, String confirm, boolean agreed) {
        if (isEmpty(id) || isEmpty(password)) {
            return "Account and password are required";
        }
        if (!password.equals(confirm)) {
            return "The passwords do not match";
        }
        if (!agreed) {
            return "The user agreement must be accepted";
        }
        return accounts.containsKey(id.toLowerCase()) ? "The account " + id + " already exists" : null;
    }

    private Member newAccount(String id, String password) {
        Member member = newMember(GAMETOWER);
        member.gtwId = id;
        member.password = password;
        accounts.put(id.toLowerCase(), member);
        return member;
    }

    private Member newMember(int identityType) {
        Member member = new Member();
        member.memberNo = String.valueOf(nextMemberNo++);
        member.identityType = identityType;
        members.put(member.memberNo, member);
        return member;
    }

    private static JSONObject memberData(Member member) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("memberSerialNumber", member.memberNo)
                .put("gtwID", member.gtwId == null ? "" : member.gtwId));
    }

    // ---- plumbing ----

    private static void fail(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        send(exchange, status, new JSONObject().put("message", message).put("code", code));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        String text = String.valueOf(body);
        try {
            // JSON goes out over several lines, as many servers send it.
            text = body instanceof JSONObject ? ((JSONObject) body).toString(2) : text;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean json = body instanceof JSONObject || String.valueOf(body).startsWith("{");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject json(String body) throws JSONException {
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static boolean matches(String known, String given) {
        return !isEmpty(known) && known.equals(given);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
