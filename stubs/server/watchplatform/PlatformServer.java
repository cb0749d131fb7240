// Stand-in for the watch platform server the phone app talks to: the HTTP check-in, the TCP session
// (login 0x0011/0x0012, heartbeat 0x0010, logout 0x0013/0x0014, pushes 0x9002), the signed business
// calls (POST <bizIp>/<NetWorkManager method name>, answered by BizCalls) and file upload/download.
// Runs on 127.0.0.1 on free ports, in-process from tests (start/stop) or from main; state in memory.
package watchplatform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quarirex.vbaby.utils.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.dataOperator.SendPacketOper;
import com.torteren.datacenter.databuffer.NetDataEncode;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.utils.EncryptUntils;
import com.torteren.datacenter.utils.KeyManager;
import com.torteren.datacenter.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer {
    public static final String SEED = "stubs/server/watchplatform/seed.json";
    public static final String CONFIG = "/data/system/AppConfig.prop";

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Seed seed;
    public final String bizTokenkey = random(16);
    public final BizCalls bizCalls = new BizCalls(this);
    private final HttpServer http;
    private final ServerSocket tcp;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** a user's TCP session, opened by the check-in */
    public static class Session {
        public final int userId;
        public final String token;
        public final String sessionId;
        public volatile boolean online;
        public volatile boolean loggedOut;
        public volatile int heartbeats;
        private Socket socket;
        private short seq;

        Session(int userId) {
            this.userId = userId;
            token = random(16);
            sessionId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private PlatformServer(Seed seed) throws IOException {
        this.seed = seed;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/checkin", this::checkIn);
        http.createContext("/biz/", this::biz);
        http.createContext("/file/", this::file);
    }

    public static PlatformServer start(String seedPath) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        PlatformServer server = new PlatformServer(new Gson().fromJson(json, Seed.class));
        server.http.start();
        Thread accept = new Thread(server::acceptLoop, "platform-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions.values()) {
            close(s);
        }
    }

    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public Session session(int userId) {
        return sessions.get(userId);
    }

    /** points the app at this server */
    public void writeAppConfig() throws IOException {
        JsonObject c = new JsonObject();
        c.addProperty("checkInIp", httpBase() + "/checkin");
        c.addProperty("socketIp", "127.0.0.1");
        c.addProperty("socketPort", String.valueOf(tcpPort()));
        c.addProperty("bizIp", httpBase() + "/biz");
        c.addProperty("bizTokenkey", bizTokenkey);
        c.addProperty("fileIp", httpBase() + "/file/upload");
        new File(CONFIG).getParentFile().mkdirs();
        Files.write(Paths.get(CONFIG), c.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** pushes one message (0x9002) to the user's open session; false if none is open */
    public boolean push(int userId, int type, String content) {
        Session s = sessions.get(userId);
        if (s == null || !s.online) {
            return false;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("timer", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        msg.addProperty("content", content);
        JsonArray list = new JsonArray();
        list.add(msg);
        SendPacketOper body = new SendPacketOper(64);
        body.writeWchar(list.toString());
        return send(s, BaseDefine.CMD_CLIENT_P2P, body.getData());
    }

    /**
     * as another phone would: the account signs in there, so the platform tells the phone signed in now (push
     * type 1) and the new check-in closes its session. (A check-in of the same phone again, as BaseActivity makes
     * for a user without a watch, gets no push.)
     */
    public Session signInElsewhere(String account) throws IOException {
        Seed.Account a;
        synchronized (seed) {
            a = seed.account(account);
        }
        push(a.userId, Constant.TYPE_OTHER_DEVICE_LOGIN, "您的账号于" + new SimpleDateFormat("HH:mm").format(new Date()) + "在其他手机登录，如非本人操作，请及时修改密码");
        String password = Utils.getMD5Str(Utils.getMD5Str(a.password, 0, 32), 0, 32);
        try (InputStream in = new URL(httpBase() + "/checkin?userId=" + account + "&password=" + password).openStream()) {
            readAll(in);
        }
        return sessions.get(a.userId);
    }

    /** the phone's connection drops, as a network change closes it; the session stays for the phone's login again */
    public void dropConnection(int userId) {
        Session s = sessions.get(userId);
        synchronized (s) {
            close(s);
            s.socket = null; // its reading thread then leaves the phone's next connection open
        }
    }

    /** {"retCode":..,"message":..,"data":..} */
    public static String answer(String retCode, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("retCode", retCode);
        o.addProperty("message", message);
        o.add("data", new Gson().toJsonTree(data));
        return o.toString();
    }

    // ---------------- HTTP ----------------

    /** GET /checkin?userId=<account>&password=<md5(md5(pwd))> */
    private void checkIn(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Seed.Account a;
        synchronized (seed) {
            a = seed.account(String.valueOf(q.get("userId")));
        }
        JsonObject o = new JsonObject();
        if (a == null || !Utils.getMD5Str(Utils.getMD5Str(a.password, 0, 32), 0, 32).equals(q.get("password"))) {
            o.addProperty("retCode", 1);
            o.addProperty("msg", "用户名或密码错误");
        } else {
            Session s = new Session(a.userId);
            Session old = sessions.put(a.userId, s);
            if (old != null) {
                close(old);
            }
            o.addProperty("retCode", 0);
            o.addProperty("ip", "127.0.0.1");
            o.addProperty("port", String.valueOf(tcpPort()));
            o.addProperty("token", s.token);
            o.addProperty("sessionId", s.sessionId);
            o.addProperty("userId", a.userId);
        }
        reply(ex, 200, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POST /biz/<name>: checks the sign, then calls BizCalls.<name>(params) */
    private void biz(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/biz/".length());
        Map<String, String> params = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String result;
        if (!sign(params).equals(params.get("sign"))) {
            result = answer("-1", "签名错误", null);
        } else {
            try {
                Method m = BizCalls.class.getMethod(name, Map.class);
                synchronized (seed) {
                    result = (String) m.invoke(bizCalls, params);
                }
            } catch (NoSuchMethodException e) {
                result = answer("-1", "未知接口: " + name, null);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        reply(ex, 200, result.getBytes(StandardCharsets.UTF_8));
    }

    /** as HttpResultParser.getMd5Sign: v=100 added, sorted by name, values joined, token key appended, md5 */
    private String sign(Map<String, String> params) {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        sorted.putIfAbsent("v", "100");
        StringBuilder sb = new StringBuilder();
        for (String value : sorted.values()) {
            sb.append(value);
        }
        return Utils.getMD5Str(sb.append(bizTokenkey).toString(), 0, 32);
    }

    /** POST /file/upload (multipart, the part with a filename is kept), GET /file/<name> */
    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/file/".length());
        if ("POST".equals(ex.getRequestMethod()) && "upload".equals(name)) {
            String stored = storeFilePart(ex);
            String result;
            if (stored == null) {
                result = answer("-1", "没有文件", null);
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("retCode", "0");
                o.addProperty("message", "上传成功");
                o.addProperty("url", httpBase() + "/file/" + stored);
                result = o.toString();
            }
            reply(ex, 200, result.getBytes(StandardCharsets.UTF_8));
        } else if (files.containsKey(name)) {
            reply(ex, 200, files.get(name));
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    /** keeps the multipart part that carries a filename; returns the name it is served under, or null */
    private String storeFilePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = indexOf(body, headEnd, at);
            int next = indexOf(body, boundary, at + boundary.length);
            if (start < 0 || next < 0) {
                return null;
            }
            String head = new String(body, at, start - at, StandardCharsets.UTF_8);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                String fileName = head.substring(fn + 10, head.indexOf('"', fn + 10));
                String stored = UUID.randomUUID().toString().replace("-", "")
                        + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
                byte[] part = new byte[next - 2 - (start + 4)];
                System.arraycopy(body, start + 4, part, 0, part.length);
                files.put(stored, part);
                return stored;
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------- TCP session ----------------

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                Thread t = new Thread(() -> serve(socket), "platform-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** reads packets: header (sid = the user id) + body TEA-encrypted with that user's token */
    private void serve(Socket socket) {
        Session s = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] headBytes = new byte[TypeDefine.XT_HEAD.getSize()];
            while (true) {
                in.readFully(headBytes);
                TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
                if (!new RecPacketOper(headBytes, headBytes.length).readHead(head)) {
                    break;
                }
                byte[] crypt = new byte[head.len];
                in.readFully(crypt);
                Session found = sessions.get(head.sid);
                if (found == null || (s != null && s != found)) {
                    break;
                }
                if (s == null) {
                    s = found;
                    synchronized (s) {
                        s.socket = socket;
                    }
                }
                byte[] body = KeyManager.xDecryptWithKey(crypt, s.token.getBytes());
                int cmd = head.cmd & 0xffff;
                if (cmd == BaseDefine.CMD_CLIENT_LOGIN) {
                    if (!login(s, body)) {
                        break;
                    }
                } else if (cmd == BaseDefine.CMD_CLIENT_HEARTBEAT) {
                    s.heartbeats++;
                } else if (cmd == BaseDefine.CMD_CLIENT_LOGOFF) {
                    send(s, BaseDefine.CMD_CLIENT_LOGOFF_ACK, new byte[] {0});
                    s.loggedOut = true;
                    break;
                }
            }
        } catch (IOException ignored) {
            // closed by the phone
        }
        if (s != null && s.socket == socket) {
            close(s);
        } else {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** 0x0011: sessionId (33 chars), userId, ...; answers 0x0012 as MakeResponsePacket.makeLoginACKObj_0x0012 reads it */
    private boolean login(Session s, byte[] body) throws IOException {
        RecPacketOper in = new RecPacketOper(body, body.length);
        byte[] sid = new byte[33];
        in.readPacket(sid, sid.length);
        boolean ok = new String(sid, StandardCharsets.UTF_8).trim().equals(s.sessionId) && in.readInt() == s.userId;
        if (!ok) {
            send(s, BaseDefine.CMD_CLIENT_LOGIN_ACK, new byte[] {1});
            return false;
        }
        SendPacketOper tail = new SendPacketOper(256);
        synchronized (seed) {
            Seed.Account a = seed.account(s.userId);
            Seed.Watch w = seed.firstWatch(s.userId);
            tail.write(s.userId);
            tail.writeWchar(a.nickName);
            tail.write((byte) a.sex);
            tail.write((byte) 1); // isActive
            writeTime(tail, Calendar.getInstance()); // activeDate
            tail.writeWchar(a.signature == null ? "" : a.signature); // signature
            tail.writeWchar(a.headLogoUrl == null ? "" : a.headLogoUrl); // photoId: the avatar the app shows
            tail.write(0); // cityId
            tail.write(0); // carId
            tail.writeWchar(a.headLogoUrl == null ? "" : a.headLogoUrl); // iconPhoto
            tail.writeWchar(""); // carPhoto
            writeA(tail, a.account); // mobileNo
            writeA(tail, ""); // email
            tail.writeWchar(""); // carMame
            tail.writeWchar(""); // nickNamepy
            writeA(tail, w == null ? "" : w.sn);
            tail.write(w == null ? -1 : w.guardian(s.userId).role);
        }
        SendPacketOper ack = new SendPacketOper(16 + tail.getSize());
        ack.write((byte) 0);
        writeTime(ack, Calendar.getInstance());
        ack.write(tail.getSize()); // cbSize: the size of what follows
        ack.write(tail.getData());
        s.online = true;
        return send(s, BaseDefine.CMD_CLIENT_LOGIN_ACK, ack.getData());
    }

    private static void writeTime(SendPacketOper p, Calendar c) {
        p.write((short) c.get(Calendar.YEAR));
        p.write((byte) (c.get(Calendar.MONTH) + 1));
        p.write((byte) c.get(Calendar.DAY_OF_MONTH));
        p.write((byte) c.get(Calendar.HOUR_OF_DAY));
        p.write((byte) c.get(Calendar.MINUTE));
        p.write((byte) c.get(Calendar.SECOND));
    }

    private static void writeA(SendPacketOper p, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        p.write((short) b.length);
        p.write(b);
    }

    /** header from the server (sid 0) to the user, body TEA-encrypted with the session's token */
    private boolean send(Session s, int cmd, byte[] body) {
        byte[] crypt = EncryptUntils.encrypt(body, s.token);
        TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
        NetDataEncode.initHead(head);
        synchronized (s) {
            head.cmd = (short) cmd;
            head.seq = ++s.seq;
            head.did = s.userId;
            head.len = crypt.length;
            SendPacketOper p = new SendPacketOper(TypeDefine.XT_HEAD.getSize() + crypt.length);
            p.writeHead(head);
            p.writePacket(crypt, crypt.length);
            try {
                s.socket.getOutputStream().write(p.getData());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static void close(Session s) {
        synchronized (s) {
            s.online = false;
            if (s.socket != null) {
                try {
                    s.socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String random(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** starts the server from the seed (args[0], else SEED), writes the app's config and runs until killed */
    public static void main(String[] args) throws Exception {
        PlatformServer server = start(args.length > 0 ? args[0] : SEED);
        server.writeAppConfig();
        System.out.println("watch platform stand-in: http " + server.httpBase() + " (checkin, biz, file), tcp 127.0.0.1:"
                + server.tcpPort() + ", config " + CONFIG);
        Thread.currentThread().join();
    }
}
