/*
 * Stands in for the cloud service of the CORESERVICE protocol: the registration (HTTP), the MQTT
 * broker (embedded Moquette) and the blob storage (Azurite, started by start.sh), with the
 * teacher's side of the class typed on standard input. Classes and members come from cloud.txt.
 *
 * Registration: POST /api/Regist {"method":"Regist","groupNum":"<code>","deviceId":"<id>"}
 *   200 {"brokerHostName":"tcp://127.0.0.1:<mqtt port>","userName":"<id>","passwd":"<secret>",
 *        "sendMsgTopic":"classes/<code>/devices/<id>/events",
 *        "receiveMsgTopic":"classes/<code>/broadcast",
 *        "receiveDirectMethod":"classes/<code>/devices/<id>/direct",
 *        "sendDirectMethodTopic":"classes/<code>/devices/<id>/methods/res/",
 *        "patchTwin":"classes/<code>/devices/<id>/twin",
 *        "blobEndpoint":"http://127.0.0.1:<blob port>/devstoreaccount1/hilearning",
 *        "blobSasToken":"?<container SAS>","isFirstConnect":"true"|"false"}
 *   404 {"error":"unknown class code"}
 * MQTT: client ID and user name = device ID, password = the secret. Messages are
 * {"action","sender","timestamp","payload":{...}}. Tags: group "G-<code>", host "T-<code>",
 * member "M-<code>-<member ID>", subgroup "S-<code>-<subgroup>".
 *   device -> sendMsgTopic:  {"action":"GetAnnounce"|"HeartBeat","sender":"<id>","timestamp":..}
 *                            ClientLogout {"payload":{"deviceID":..}} (also the last will,
 *                            which leaves the device bound to its member)
 *                            {"to":"<host tag>","message":"<message JSON>"} wrapping MemberBinding
 *                            {"memberID","deviceID","password": SHA-1 hex or "null",
 *                            "groupAPIVersion"}, IRS.Answer {"answer":[n]}, Message {"text"},
 *                            Page.Push and Beam.Push {"pageID","pageTitle","pageList":[{"fileName",
 *                            "sourceName"}],"pageMeta","zone"}, RegisterSuccess, RegisterFail,
 *                            GetKeepMessage (a request as above)
 *   device -> patchTwin:     {"localIp","groupTag","memberTag","subGroupTag"}
 *   -> receiveDirectMethod:  Announce {"host","hostTag","hostSSID","hostIP","hostName","groupName",
 *                            "groupMemberNum","groupTag","verifyMode":"Fixed"|"Class","pincode",
 *                            "memberList":[{"name","memberID","subGroup","tag":{"memberTag",
 *                            "subGroupTag"}}]}, BindingSuccess {}, BindingFail {},
 *                            State {"irsState","beamState"} (answers GetKeepMessage); the
 *                            Announce also goes, unasked, to a device bound to a member of the
 *                            class when it subscribes to this topic again (it comes back logged in)
 *   -> receiveMsgTopic:      Message {"text"}, Page.Push {"pageID","pageTitle","pageList"},
 *                            State {"irsState","beamState"}, GroupClose {}
 * Blobs: "<code>/<file name>" in the container.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudService {
    static final String CONTAINER = "hilearning";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    record Member(int id, String name, String subGroup, String password) {
    }

    record Group(String code, String name, String verifyMode, int pin, List<Member> members) {
        Member member(int id) {
            return members.stream().filter(m -> m.id() == id).findFirst().orElse(null);
        }
    }

    static class Device {
        final String secret;
        Member member;

        Device(String secret) {
            this.secret = secret;
        }
    }

    static final Map<String, Group> groups = new LinkedHashMap<>();
    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    // connected client IDs with their last will (topic and message, or none): Moquette fires a
    // will without telling the interceptor
    static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static volatile boolean beamState;
    static int mqttPort;
    static int blobPort;
    static String sas;
    static CloudBlobContainer container;
    static Server broker;

    public static void main(String[] ports) throws Exception {
        int httpPort = ports.length > 0 ? Integer.parseInt(ports[0]) : 18090;
        mqttPort = ports.length > 1 ? Integer.parseInt(ports[1]) : 18830;
        blobPort = ports.length > 2 ? Integer.parseInt(ports[2]) : 18100;
        Path stubs = Path.of(CloudService.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent();
        load(stubs.resolve("cloud.txt"));

        // the emulator's well-known account, at Azurite's port
        container = new CloudBlobClient(new URI("http://127.0.0.1:" + blobPort + "/devstoreaccount1"),
                CloudStorageAccount.getDevelopmentStorageAccount().getCredentials()).getContainerReference(CONTAINER);
        container.createIfNotExists();
        SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
        policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.READ, SharedAccessBlobPermissions.WRITE,
                SharedAccessBlobPermissions.CREATE, SharedAccessBlobPermissions.ADD,
                SharedAccessBlobPermissions.LIST));
        policy.setSharedAccessStartTime(new Date(System.currentTimeMillis() - 5 * 60_000L));
        policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 12 * 3600_000L));
        sas = container.generateSharedAccessSignature(policy, null);

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(mqttPort));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), List.of(new Teacher()), null,
                CloudService::checkLogin, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", CloudService::regist);
        http.start();

        System.out.println("READY http=" + httpPort + " mqtt=" + mqttPort + " blob=" + blobPort
                + " container=" + CONTAINER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            command(line.trim());
        }
        http.stop(0);
        broker.stopServer();
    }

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] kv = line.split("=", 2);
            String[] f = kv.length == 2 ? kv[1].split(",", 5) : new String[0];
            if (kv[0].equals("class") && f.length == 4 && f[0].matches("\\d{6}")
                    && (f[2].equals("Fixed") || f[2].equals("Class"))) {
                groups.put(f[0], new Group(f[0], f[1], f[2], Integer.parseInt(f[3]), new ArrayList<>()));
            } else if (kv[0].equals("member") && f.length == 5 && groups.containsKey(f[0])) {
                groups.get(f[0]).members().add(new Member(Integer.parseInt(f[1]), f[2], f[3], f[4]));
            } else {
                throw new IllegalArgumentException(file + ": bad line: " + line);
            }
        }
        if (groups.isEmpty()) {
            throw new IllegalArgumentException(file + ": no class");
        }
    }

    static void regist(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, String> answer = new LinkedHashMap<>();
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/api/Regist")) {
                status = 404;
                answer.put("error", "not found");
            } else if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                answer.put("error", "POST only");
            } else {
                String code = null;
                String id = null;
                try {
                    JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                    code = body.get("groupNum").getAsString();
                    id = body.get("deviceId").getAsString();
                } catch (RuntimeException e) {
                    // left null: a bad request
                }
                if (code == null || id == null || !id.matches("[\\w.-]+")) {
                    status = 400;
                    answer.put("error", "bad request");
                    System.out.println("REGIST bad request");
                } else if (!groups.containsKey(code)) {
                    status = 404;
                    answer.put("error", "unknown class code");
                    System.out.println("REGIST code=" + code + " device=" + id + " unknown");
                } else {
                    boolean first = !devices.containsKey(id);
                    Device device = devices.computeIfAbsent(id, k -> new Device(secret()));
                    String base = "classes/" + code + "/devices/" + id + "/";
                    answer.put("brokerHostName", "tcp://127.0.0.1:" + mqttPort);
                    answer.put("userName", id);
                    answer.put("passwd", device.secret);
                    answer.put("sendMsgTopic", base + "events");
                    answer.put("receiveMsgTopic", "classes/" + code + "/broadcast");
                    answer.put("receiveDirectMethod", base + "direct");
                    answer.put("sendDirectMethodTopic", base + "methods/res/");
                    answer.put("patchTwin", base + "twin");
                    answer.put("blobEndpoint", "http://127.0.0.1:" + blobPort + "/devstoreaccount1/" + CONTAINER);
                    answer.put("blobSasToken", "?" + sas);
                    answer.put("isFirstConnect", String.valueOf(first));
                    System.out.println("REGIST code=" + code + " device=" + id + " ok");
                }
            }
            byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    static boolean checkLogin(String clientId, String userName, byte[] password) {
        Device device = userName == null ? null : devices.get(userName);
        boolean ok = device != null && password != null
                && device.secret.equals(new String(password, StandardCharsets.UTF_8));
        if (!ok) {
            System.out.println("REJECT device=" + userName);
        }
        return ok;
    }

    /** Sees what devices publish, and answers them. */
    static class Teacher extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "teacher";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            System.out.println("CONNECT device=" + msg.getClientID());
            sessions.put(msg.getClientID(), msg.isWillFlag() ? new String[] {msg.getWillTopic(),
                    new String(msg.getWillMessage(), StandardCharsets.UTF_8)} : new String[0]);
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            if (sessions.remove(msg.getClientID()) != null) {
                System.out.println("DISCONNECT device=" + msg.getClientID());
            }
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            String[] will = sessions.remove(msg.getClientID());
            if (will != null) {
                System.out.println("DISCONNECT device=" + msg.getClientID());
                if (will.length == 2) {
                    synchronized (CloudService.class) {
                        // a lost device keeps its member, to come back to it logged in
                        Device device = devices.get(msg.getClientID());
                        Member member = device == null ? null : device.member;
                        received(will[0], will[1]);
                        if (device != null) {
                            device.member = member;
                        }
                    }
                }
            }
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            received(msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8));
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            returned(msg.getClientID(), msg.getTopicFilter());
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }

    static synchronized void received(String topic, String text) {
        String[] t = topic.split("/", 5);
        if (t.length < 5 || !t[0].equals("classes") || !t[2].equals("devices")) {
            return; // what the teacher's side itself publishes
        }
        String id = t[3];
        Device device = devices.get(id);
        Group group = groups.get(t[1]);
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (device == null || group == null || !(t[4].equals("events") || t[4].equals("twin"))) {
                throw new IllegalArgumentException();
            }
            if (t[4].equals("twin")) {
                System.out.println("TWIN device=" + id + " " + json);
                return;
            }
            if (json.has("message")) {
                json = JsonParser.parseString(json.get("message").getAsString()).getAsJsonObject();
            }
            act(group, device, id, json.get("action").getAsString(),
                    json.has("payload") ? json.getAsJsonObject("payload") : new JsonObject());
        } catch (RuntimeException e) {
            System.out.println("OTHER device=" + id + " topic=" + topic + " " + oneLine(text));
        }
    }

    /** A device bound to a member of the class that subscribes to its direct topic again. */
    static synchronized void returned(String id, String topic) {
        Device device = devices.get(id);
        String[] t = topic.split("/", 5);
        Group group = t.length == 5 && t[3].equals(id) && t[4].equals("direct") ? groups.get(t[1]) : null;
        if (device != null && group != null && group.members().contains(device.member)) {
            System.out.println("RETURN device=" + id + " member=" + device.member.id() + " name=" + device.member.name());
            sendDirect(group, id, "Announce", announce(group));
        }
    }

    static void act(Group group, Device device, String id, String action, JsonObject payload) {
        String name = " name=" + (device.member == null ? "-" : device.member.name());
        switch (action) {
            case "GetAnnounce" -> {
                System.out.println("ANNOUNCE device=" + id);
                sendDirect(group, id, "Announce", announce(group));
            }
            case "MemberBinding" -> {
                int memberId = payload.get("memberID").getAsInt();
                String password = payload.has("password") ? payload.get("password").getAsString() : "null";
                Member member = group.member(memberId);
                boolean ok = member != null
                        && (group.verifyMode().equals("Fixed") || sha1(member.password()).equals(password));
                if (ok) {
                    device.member = member;
                }
                System.out.println("BINDING device=" + id + " member=" + memberId + " name="
                        + (member == null ? "-" : member.name()) + (ok ? " ok" : " fail"));
                sendDirect(group, id, ok ? "BindingSuccess" : "BindingFail", obj());
            }
            case "GetKeepMessage" -> {
                System.out.println("KEEPMESSAGE device=" + id + " beamState=" + beamState);
                sendDirect(group, id, "State", state());
            }
            case "RegisterSuccess" -> System.out.println("REGISTER device=" + id + " success");
            case "RegisterFail" -> System.out.println("REGISTER device=" + id + " fail");
            case "IRS.Answer" -> {
                // the app sends digit d as d - 1 (0 as -1), "understand" as 9, "not understand" as 11
                int answer = payload.getAsJsonArray("answer").get(0).getAsInt();
                String meaning = answer == 9 ? "understand" : answer == 11 ? "not understand"
                        : String.valueOf(answer == -1 ? 0 : answer + 1);
                System.out.println("ANSWER device=" + id + name + " answer=" + answer + " (" + meaning + ")");
            }
            case "Message" -> System.out.println("MESSAGE device=" + id + name + " text="
                    + oneLine(payload.get("text").getAsString()));
            case "Page.Push", "Beam.Push" -> {
                for (JsonElement page : payload.getAsJsonArray("pageList")) {
                    String blob = group.code() + "/" + page.getAsJsonObject().get("sourceName").getAsString();
                    boolean exists;
                    try {
                        exists = container.getBlockBlobReference(blob).exists();
                    } catch (Exception e) {
                        exists = false;
                    }
                    System.out.println((action.equals("Page.Push")
                            ? "PAGEPUSH device=" + id + name + " zone=" + payload.get("zone").getAsString()
                            : "BEAMPUSH device=" + id + name) + " blob=" + blob + " exists=" + exists);
                }
            }
            case "HeartBeat" -> System.out.println("HEARTBEAT device=" + id);
            case "ClientLogout" -> {
                device.member = null;
                System.out.println("LOGOUT device=" + id);
            }
            default -> throw new IllegalArgumentException(action);
        }
    }

    static Map<String, Object> announce(Group group) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (Member m : group.members()) {
            members.add(obj("name", m.name(), "memberID", m.id(), "subGroup", m.subGroup(),
                    "tag", obj("memberTag", "M-" + group.code() + "-" + m.id(),
                            "subGroupTag", "S-" + group.code() + "-" + m.subGroup())));
        }
        String host = "T-" + group.code();
        return obj("host", host, "hostTag", host, "hostSSID", "", "hostIP", "127.0.0.1", "hostName", "Teacher",
                "groupName", group.name(), "groupMemberNum", members.size(), "groupTag", "G-" + group.code(),
                "verifyMode", group.verifyMode(), "pincode", group.pin(), "memberList", members);
    }

    static Map<String, Object> state() {
        return obj("irsState", false, "beamState", beamState);
    }

    static synchronized void command(String line) {
        String[] c = line.split("\\s+", 2);
        String arg = c.length > 1 ? c[1] : "";
        switch (c[0]) {
            case "msg" -> broadcast("Message", obj("text", arg));
            case "push" -> {
                File file = new File(arg);
                try {
                    for (String code : groups.keySet()) {
                        container.getBlockBlobReference(code + "/" + file.getName()).uploadFromFile(file.getPath());
                    }
                } catch (Exception e) {
                    System.out.println("ERROR push " + arg + ": " + oneLine(String.valueOf(e)));
                    return;
                }
                broadcast("Page.Push", obj("pageID", UUID.randomUUID().toString(), "pageTitle", file.getName(),
                        "pageList", List.of(obj("fileName", file.getName(), "sourceName", file.getName()))));
            }
            case "state" -> {
                beamState = arg.equals("on");
                broadcast("State", state());
            }
            case "close" -> broadcast("GroupClose", obj());
            case "" -> {
            }
            default -> System.out.println("ERROR commands: msg <text> | push <file> | state on|off | close | quit");
        }
    }

    static void broadcast(String action, Map<String, Object> payload) {
        for (Group group : groups.values()) {
            publish("classes/" + group.code() + "/broadcast", message(group, action, payload));
            System.out.println("SEND code=" + group.code() + " action=" + action);
        }
    }

    static void sendDirect(Group group, String id, String action, Map<String, Object> payload) {
        publish("classes/" + group.code() + "/devices/" + id + "/direct", message(group, action, payload));
    }

    static String message(Group group, String action, Map<String, Object> payload) {
        return GSON.toJson(obj("action", action, "sender", "T-" + group.code(),
                "timestamp", System.currentTimeMillis(), "payload", payload));
    }

    static void publish(String topic, String json) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "teacher");
    }

    static String sha1(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A JSON object with the given keys and values, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String oneLine(String s) {
        return s.replace("\r", "").replace("\n", "\\n");
    }
}
