/*
 * Stands in for the teacher's classroom server of the EBOOKSERVER protocol, on 127.0.0.1:
 *   bash stubs/start.sh classroom [HTTP_PORT FTP_PORT UDP_PORT]    (defaults 18080 18021 18500)
 * Its state comes from stubs/classroom.txt, "key=value" lines:
 *   class=NAME  mode=62001|62002|62003  pin=PIN  ftp=USER,PASSWORD
 *   group=GID,NAME  (one a group)  student=SID,GENDER,NAME,GID,PASSWORD  (one a student)
 * Mode 62001 is server mode listing the students, 62002 server mode listing the groups, 62003
 * client mode, where the students log in with their passwords.
 *
 * HTTP. Every request is a GET with URL-encoded query parameters. Each carries device=D, the
 * index of the app's chosen entry (into the student list in modes 62001 and 62003, into the group
 * list in 62002) and, once the app has authenticated, token=T. Answers are text/plain UTF-8
 * "key=value" lines.
 *   GET /status?device=D[&token=T]&client=INFO   (polled every 500 ms; client may be left out) -> 200
 *       mode=<current mode>
 *       class=<class name>
 *       error=<0; 51404 when D is no student index in 62001/62003; 51403 when no group index in 62002>
 *       count=<number of entries listed in this mode>
 *       name=<name of entry D>          only when entry D exists, in 62003 only with D's valid token
 *       group=<group name of student D; in 62002 the group's own name>   only together with name
 *       token=invalid                   only in 62003, when a token was sent that isn't D's valid one
 *       event=message,<Base64 of the UTF-8 text> | event=compare,on | event=compare,off
 *       | event=page,<file name on the FTP server>
 *           teacher events, only together with name, each once per device: a device seen for the
 *           first time gets no old events, later answers give the events since its last answer.
 *   GET /pincode?device=D -> 200 pin=<pin>
 *   GET /roster?device=D -> 200 mode=.., class=.., then student=SID,gender,name for each student
 *       and group=GID,name for each group (both lists in every mode)
 *   GET /auth?device=D&roster=R&password=P -> for the student of SID R with that password
 *       200 code=51501, token=<new token>, user=<student's name>, and the token becomes device D's
 *       valid token; wrong password 403 code=3300; no student R 404 code=51404
 *   GET /irs?device=D&answer=N, /command?device=D&name=KNOW_CLEAR|KNOW_UNCLEAR,
 *       /message?device=D&text=<Base64>, /upload?device=D&file=K&type=T&area=A, /demo?device=D&file=K
 *       -> 200, empty; in 62003 without device D's valid token 401 code=4000; /upload and /demo
 *       404 code=53007 when no file K was uploaded over FTP
 *   anything else, also a request without its parameters or with a device that is no number
 *       -> 404 code=41003
 * FTP: the user of the data file, home a fresh temporary folder; the app STORs file names and
 * RETRs pushed pages. UDP: "SERVICE,127.0.0.1,<class name>" to 127.0.0.1:UDP_PORT once a second.
 *
 * The teacher's side is typed on standard input: msg TEXT, push FILE, compare on|off,
 * mode 62001|62002|62003, revoke (every token), quit. What the students send or do is printed,
 * one line each (nothing for /status polls).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class ClassroomServer {
    static final String HOST = "127.0.0.1";
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    record Student(int sid, String gender, String name, int groupId, String password) {
    }

    record Group(int id, String name) {
    }

    record Reply(int status, String body) {
    }

    static final Reply UNKNOWN = reply(404, "code=41003");

    // The state; everything that reads or changes it is synchronized on the server.
    String className;
    int mode;
    String pin;
    String ftpUser;
    String ftpPassword;
    final List<Group> groups = new ArrayList<>();
    final List<Student> students = new ArrayList<>();
    final Map<Integer, String> tokens = new HashMap<>();
    final List<String> events = new ArrayList<>();
    final Map<Integer, Integer> sentEvents = new HashMap<>();
    final Set<String> uploaded = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    Path home;

    public static void main(String[] ports) throws Exception {
        int httpPort = Integer.parseInt(ports.length > 0 ? ports[0] : "18080");
        int ftpPort = Integer.parseInt(ports.length > 1 ? ports[1] : "18021");
        int udpPort = Integer.parseInt(ports.length > 2 ? ports[2] : "18500");
        ClassroomServer server = new ClassroomServer();
        server.load(dataFile());
        server.home = Files.createTempDirectory("classroom-ftp");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(server.home)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                // left for the system's cleaning of /tmp
            }
        }));

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", server::handle);
        http.start();
        server.startFtp(ftpPort);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, 0));
        byte[] announcement = ("SERVICE," + HOST + "," + server.className).getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(announcement, announcement.length, InetAddress.getByName(HOST), udpPort);
        ScheduledExecutorService announcer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "announcer");
            thread.setDaemon(true);
            return thread;
        });
        announcer.scheduleAtFixedRate(() -> {
            try {
                udp.send(packet);
            } catch (IOException e) {
                System.err.println("UDP: " + e.getMessage());
            }
        }, 0, 1, TimeUnit.SECONDS);
        OUT.println("READY http=" + httpPort + " ftp=" + ftpPort + " udp=" + udpPort + " home=" + server.home);

        BufferedReader teacher = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = teacher.readLine();
        while (line != null && server.command(line.strip())) {
            line = teacher.readLine();
        }
        System.exit(0);
    }

    /**
     * stubs/classroom.txt: beside target/classes, where this class is built, or else under the
     * working directory.
     */
    static Path dataFile() throws Exception {
        Path classes = Path.of(ClassroomServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (Path path : List.of(classes.resolve("../../classroom.txt"), Path.of("classroom.txt"), Path.of("stubs", "classroom.txt"))) {
            if (Files.isRegularFile(path)) {
                return path.normalize();
            }
        }
        throw new FileNotFoundException("stubs/classroom.txt");
    }

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] pair = line.split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            String[] fields = value.split(",", pair[0].equals("student") ? 5 : 2);
            switch (pair[0]) {
                case "class" -> className = value;
                case "mode" -> mode = Integer.parseInt(value);
                case "pin" -> pin = value;
                case "ftp" -> {
                    ftpUser = fields[0];
                    ftpPassword = fields[1];
                }
                case "group" -> groups.add(new Group(Integer.parseInt(fields[0]), fields[1]));
                case "student" -> students.add(new Student(Integer.parseInt(fields[0]), fields[1], fields[2],
                        Integer.parseInt(fields[3]), fields[4]));
                default -> throw new IllegalArgumentException(file + ": unknown line " + line);
            }
        }
        if (className == null || !validMode(mode) || pin == null || ftpUser == null) {
            throw new IllegalArgumentException(file + " needs class, mode (62001, 62002 or 62003), pin and ftp");
        }
    }

    static boolean validMode(int mode) {
        return mode == 62001 || mode == 62002 || mode == 62003;
    }

    void startFtp(int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setActiveLocalAddress(HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(ftpUser);
        user.setPassword(ftpPassword);
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);

        // the server clears this map when it stops
        factory.setFtplets(new HashMap<>(Map.of("uploads", new DefaultFtplet() {
            @Override
            public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws IOException {
                if (request.getCommand().equalsIgnoreCase("STOR") && reply.getCode() == 226) {
                    String name = request.getArgument();
                    try {
                        uploaded(name, session.getFileSystemView().getFile(name).getSize());
                    } catch (Exception e) {
                        uploaded(name, -1);
                    }
                }
                return FtpletResult.DEFAULT;
            }
        })));
        factory.createServer().start();
    }

    synchronized void uploaded(String name, long bytes) {
        uploaded.add(name);
        OUT.println("UPLOADED file=" + name + " bytes=" + bytes);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        Reply reply = UNKNOWN;
        try {
            for (String parameter : raw == null ? new String[0] : raw.split("&")) {
                String[] pair = parameter.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
            }
            Integer device = number(query.get("device"));
            if (exchange.getRequestMethod().equals("GET") && device != null) {
                reply = answer(exchange.getRequestURI().getPath(), device, query);
            }
        } catch (IllegalArgumentException e) {
            // a malformed %-escape
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Reply ok(String... lines) {
        return reply(200, lines);
    }

    static Reply reply(int status, String... lines) {
        return new Reply(status, lines.length == 0 ? "" : String.join("\n", lines) + "\n");
    }

    synchronized Reply answer(String path, int device, Map<String, String> query) {
        switch (path) {
            case "/status":
                return status(device, query.get("token"));
            case "/pincode":
                OUT.println("PINCODE device=" + device);
                return ok("pin=" + pin);
            case "/roster":
                OUT.println("ROSTER device=" + device);
                List<String> lines = new ArrayList<>(List.of("mode=" + mode, "class=" + className));
                students.forEach(s -> lines.add("student=" + s.sid() + "," + s.gender() + "," + s.name()));
                groups.forEach(g -> lines.add("group=" + g.id() + "," + g.name()));
                return ok(lines.toArray(new String[0]));
            case "/auth":
                Integer roster = number(query.get("roster"));
                String password = query.get("password");
                return roster == null || password == null ? UNKNOWN : auth(device, roster, password);
            case "/irs":
            case "/command":
            case "/message":
            case "/upload":
            case "/demo":
                return action(path.substring(1), device, query);
            default:
                return UNKNOWN;
        }
    }

    Reply status(int device, String token) {
        int count = mode == 62002 ? groups.size() : students.size();
        boolean exists = device >= 0 && device < count;
        boolean tokenValid = token != null && token.equals(tokens.get(device));
        List<String> lines = new ArrayList<>(List.of("mode=" + mode, "class=" + className,
                "error=" + (exists ? 0 : mode == 62002 ? 51403 : 51404), "count=" + count));
        sentEvents.putIfAbsent(device, events.size());
        if (exists && (mode != 62003 || tokenValid)) {
            lines.add("name=" + name(device));
            lines.add("group=" + group(device));
            for (int i = sentEvents.get(device); i < events.size(); i++) {
                lines.add("event=" + events.get(i));
            }
            sentEvents.put(device, events.size());
        }
        if (mode == 62003 && token != null && !tokenValid) {
            lines.add("token=invalid");
        }
        return ok(lines.toArray(new String[0]));
    }

    /**
     * The name of entry D in the current mode's list; "" when there is none.
     */
    String name(int device) {
        if (mode == 62002) {
            return device >= 0 && device < groups.size() ? groups.get(device).name() : "";
        }
        return device >= 0 && device < students.size() ? students.get(device).name() : "";
    }

    String group(int device) {
        if (mode == 62002) {
            return name(device);
        }
        int groupId = students.get(device).groupId();
        return groups.stream().filter(g -> g.id() == groupId).map(Group::name).findFirst().orElse("");
    }

    Reply auth(int device, int roster, String password) {
        String record = "AUTH device=" + device + " roster=" + roster;
        Student student = students.stream().filter(s -> s.sid() == roster).findFirst().orElse(null);
        if (student == null) {
            OUT.println(record + " unknown-roster");
            return reply(404, "code=51404");
        }
        if (!student.password().equals(password)) {
            OUT.println(record + " wrong-password");
            return reply(403, "code=3300");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(device, token.toString());
        OUT.println(record + " ok");
        return ok("code=51501", "token=" + token, "user=" + student.name());
    }

    Reply action(String command, int device, Map<String, String> query) {
        List<String> needed = switch (command) {
            case "irs" -> List.of("answer");
            case "command" -> List.of("name");
            case "message" -> List.of("text");
            case "upload" -> List.of("file", "type", "area");
            default -> List.of("file");
        };
        if (!query.keySet().containsAll(needed)
                || command.equals("command") && !List.of("KNOW_CLEAR", "KNOW_UNCLEAR").contains(query.get("name"))) {
            return UNKNOWN;
        }
        String text = null;
        if (command.equals("message")) {
            try {
                // the MIME decoder passes over line breaks, which some Base64 encoders add
                text = new String(Base64.getMimeDecoder().decode(query.get("text")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
        if (mode == 62003 && (query.get("token") == null || !query.get("token").equals(tokens.get(device)))) {
            return reply(401, "code=4000");
        }
        String file = query.get("file");
        if (file != null && !uploaded.contains(file)) {
            return reply(404, "code=53007");
        }
        String who = "device=" + device + " name=" + name(device);
        OUT.println(switch (command) {
            case "irs" -> "ANSWER " + who + " answer=" + query.get("answer");
            case "command" -> "COMMAND " + who + " " + query.get("name");
            case "message" -> "MESSAGE " + who + " text=" + text.replace("\r", "").replace("\n", "\\n");
            case "upload" -> "UPLOAD " + who + " file=" + file + " type=" + query.get("type") + " area=" + query.get("area");
            default -> "DEMO " + who + " file=" + file;
        });
        return ok();
    }

    /**
     * Runs one teacher's command; false for quit.
     */
    synchronized boolean command(String line) {
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "quit" -> {
                return false;
            }
            case "msg" -> event("message," + Base64.getEncoder().encodeToString(argument.getBytes(StandardCharsets.UTF_8)));
            case "compare" -> {
                if (argument.equals("on") || argument.equals("off")) {
                    event("compare," + argument);
                } else {
                    help();
                }
            }
            case "push" -> {
                Path source = Path.of(argument);
                if (argument.isEmpty() || !Files.isRegularFile(source)) {
                    OUT.println("push: no file " + argument);
                    return true;
                }
                try {
                    String name = source.getFileName().toString();
                    Files.copy(source, home.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                    event("page," + name);
                } catch (IOException e) {
                    OUT.println("push: " + e);
                }
            }
            case "mode" -> {
                Integer newMode = number(argument);
                if (newMode != null && validMode(newMode)) {
                    mode = newMode;
                    OUT.println("MODE " + mode);
                } else {
                    help();
                }
            }
            case "revoke" -> {
                tokens.clear();
                OUT.println("REVOKED");
            }
            default -> help();
        }
        return true;
    }

    void event(String event) {
        events.add(event);
        OUT.println("EVENT " + events.size() + " " + event);
    }

    static void help() {
        OUT.println("commands: msg TEXT | push FILE | compare on|off | mode 62001|62002|62003 | revoke | quit");
    }
}
