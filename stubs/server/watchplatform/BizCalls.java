// Stand-in for the watch platform's business interface: one public method per NetWorkManager call name,
// taking the request's form params and returning the JSON answer {"retCode":"0","message":..,"data":..}.
// PlatformServer finds the method by the name in POST /biz/<name> (after checking the sign) and calls it
// holding the seed's lock.
package watchplatform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarirex.vbaby.utils.Constant;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BizCalls {
    private final PlatformServer server;

    public BizCalls(PlatformServer server) {
        this.server = server;
    }

    // ---------------- 手表: 资料、位置、告警、记录、指令 ----------------

    /** length of the recording the watch makes for watch_record_start */
    private static final int RECORD_SECONDS = 15;

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * a command sent to the watch: recorded with the watch's answer ("0", done; "1" when the watch is offline and
     * cannot answer), which goes back to the sender as the push echo.<command>; qryNearStatus answers from the record
     */
    private void toWatch(Seed.Watch w, int userId, String command, String content) {
        Seed.Command c = new Seed.Command();
        c.command = command;
        c.userId = userId;
        c.content = content;
        c.time = now();
        // No watch is reached here. The answer follows isOnline alone, where the platform hands
        // the command to the watch and relays the watch's reply.
        c.retCode = w.isOnline == 1 ? "0" : "1";
        w.commands.add(c);
        pushPassive(userId, "echo." + command, w.sn, c.retCode);
    }

    /** a push of type 30: {command, details:"{retCode, sn, userId}", des} */
    private void pushPassive(int userId, String command, String sn, String retCode) {
        JsonObject details = new JsonObject();
        details.addProperty("retCode", retCode);
        details.addProperty("sn", sn);
        details.addProperty("userId", String.valueOf(userId));
        JsonObject content = new JsonObject();
        content.addProperty("command", command);
        content.addProperty("details", details.toString());
        content.addProperty("des", "");
        server.push(userId, Constant.TYPE_PASSIVE_MSG, content.toString());
    }

    private Seed.Guardian admin(Seed.Watch w) {
        for (Seed.Guardian g : w.guardians) {
            if (g.role == 0) {
                return g;
            }
        }
        return null;
    }

    private String adminPhone(Seed.Watch w) {
        Seed.Guardian admin = admin(w);
        return admin == null ? "" : server.seed.account(admin.userId).account;
    }

    /** role 0 when the watch has no admin yet (the user becomes it), else 1 with the admin's id and phone */
    public String getBindRole(Map<String, String> p) {
        Seed.Watch w = server.seed.watchByImei(p.get("imei"));
        if (w == null) {
            return PlatformServer.answer("1", "设备不存在, 请检查IMEI号", null);
        }
        if (w.guardian(Integer.parseInt(p.get("userId"))) != null) {
            return PlatformServer.answer("1", "您已绑定此设备", null);
        }
        Seed.Guardian admin = admin(w);
        if (admin == null) {
            watchCodes.put(w.imei, String.format("%06d", random.nextInt(1000000)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("role", admin == null ? 0 : 1);
        o.addProperty("userId", admin == null ? "" : String.valueOf(admin.userId));
        o.addProperty("sn", w.sn);
        o.addProperty("mobileno", adminPhone(w));
        o.addProperty("simPhone", w.mobileno);
        return PlatformServer.answer("0", "", o);
    }

    /** a guardian asks the watch's admin: the code goes by SMS to the admin's phone (compareVerifyCode checks it) */
    public String sendSMS(Map<String, String> p) {
        // No SMS goes out here. The code is only kept for compareVerifyCode, unlike the platform,
        // which texts it to the admin's phone.
        codes.put(p.get("mobileno"), String.format("%06d", random.nextInt(1000000)));
        return PlatformServer.answer("0", "短信已发送", null);
    }

    /** data[0]: the watch as this guardian sees it (no userId: as the user who is binding it as its admin) */
    public String loadDeviceInfo(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Guardian g = p.get("userId").isEmpty() ? null : w.guardian(Integer.parseInt(p.get("userId")));
        return PlatformServer.answer("0", "", Collections.singletonList(deviceInfo(w, g)));
    }

    /** the watch's profile as HttpResultParser.parseDeviceInfo reads it, with this guardian's role and relation */
    private JsonObject deviceInfo(Seed.Watch w, Seed.Guardian g) {
        JsonObject o = new JsonObject();
        o.addProperty("sn", w.sn);
        o.addProperty("imei", w.imei);
        o.addProperty("nicName", w.nicName);
        o.addProperty("url", w.url);
        o.addProperty("qrCode", qrCode(w));
        o.addProperty("birthday", w.birthday);
        o.addProperty("sex", w.sex);
        o.addProperty("height", w.height);
        o.addProperty("weight", w.weight);
        o.addProperty("simPhone", w.mobileno);
        o.addProperty("mobileno", adminPhone(w));
        if (g != null) {
            o.addProperty("role", g.role);
            o.addProperty("relation_named", g.relation_named);
        }
        return o;
    }

    /** the watches the user guards, a page of them */
    public String queryDeviceList(Map<String, String> p) {
        int userId = Integer.parseInt(p.get("userId"));
        int pageSize = Integer.parseInt(p.get("pageSize"));
        int from = (Integer.parseInt(p.get("curPage")) - 1) * pageSize;
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Watch w : server.seed.watches) {
            if (w.guardian(userId) != null) {
                list.add(deviceInfo(w, w.guardian(userId)));
            }
        }
        return PlatformServer.answer("0", "", list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size())));
    }

    /**
     * type 1: the user leaves the watch; when the admin leaves, every guardian leaves with them, and with restore 1
     * the watch is reset to its factory settings (the baby's profile cleared).
     * type 2: the admin removes the guardian userId. Each guardian removed by another gets watch_unBind.
     */
    public String unBindDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Guardian g = w == null ? null : w.guardian(Integer.parseInt(p.get("userId")));
        if (g == null) {
            return PlatformServer.answer("1", "您未绑定此设备", null);
        }
        boolean byOther = "2".equals(p.get("type"));
        List<Seed.Guardian> removed = new ArrayList<>(Collections.singletonList(g));
        if (!byOther && g.role == 0) {
            removed = new ArrayList<>(w.guardians);
            if ("1".equals(p.get("restore"))) {
                resetProfile(w);
            }
        }
        w.guardians.removeAll(removed);
        for (Seed.Guardian r : removed) {
            if (byOther || r != g) {
                pushNotice(r.userId, "watch_unBind", w.sn, "管理员已解除您与手表" + w.nicName + "的绑定");
            }
        }
        return PlatformServer.answer("0", "解绑成功", null);
    }

    /** offline 0: the user switches to the watch (data.status: whether it is online); 1: the user goes offline */
    public String changeDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Account a = server.seed.account(Integer.parseInt(p.get("userId")));
        if (w == null || w.guardian(a.userId) == null) {
            return PlatformServer.answer("1", "您未绑定此设备", null);
        }
        JsonObject o = new JsonObject();
        if ("0".equals(p.get("offline"))) {
            a.sn = w.sn;
            o.addProperty("status", w.isOnline == 1);
        }
        return PlatformServer.answer("0", "", o);
    }

    public String queryDeviceQ(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        JsonObject o = new JsonObject();
        o.addProperty("isOnline", w.isOnline);
        o.addProperty("elec", w.elec);
        o.addProperty("curPositionType", w.curPositionType);
        o.addProperty("standUsableTime", usableTime(w.elec, STAND_HOURS));
        o.addProperty("accurUsableTime", usableTime(w.elec, ACCUR_HOURS));
        return PlatformServer.answer("0", "", o);
    }

    /** the watch's last position as a one-point track */
    public String queryDriveTrack(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        return track(w, w.gpstime == null ? Collections.<Seed.Point>emptyList() : Collections.singletonList(position(w)));
    }

    /** watch_dw: the watch takes its position now, which is its new point */
    public String locationDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        toWatch(w, Integer.parseInt(p.get("userid")), p.get("command"), null);
        w.gpstime = now();
        w.track.add(position(w));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** watch_find: the watch rings */
    public String findDevice(Map<String, String> p) {
        toWatch(server.seed.watch(p.get("sn")), Integer.parseInt(p.get("userid")), p.get("command"), p.get("content"));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** the watch's answer to this user's last command (asked as echo.<command>) */
    public String qryNearStatus(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        for (int i = w.commands.size() - 1; i >= 0; i--) {
            Seed.Command c = w.commands.get(i);
            if (String.valueOf(c.userId).equals(p.get("userid")) && ("echo." + c.command).equals(p.get("command"))) {
                JsonObject o = new JsonObject();
                o.addProperty("command", "echo." + c.command);
                o.addProperty("retCode", c.retCode);
                return PlatformServer.answer("0", "", o);
            }
        }
        return PlatformServer.answer("1", "没有此指令", null);
    }

    /** the user's alerts of the watch not yet taken */
    public String qryDeviceAlertUserList(Map<String, String> p) {
        List<Seed.Alert> list = new ArrayList<>();
        for (Seed.Alert a : server.seed.watch(p.get("sn")).alerts) {
            if (!a.fetched && String.valueOf(a.userId).equals(p.get("userId"))) {
                list.add(a);
            }
        }
        return PlatformServer.answer("0", "", list);
    }

    public String updDeviceAlertUser(Map<String, String> p) {
        List<String> ids = Arrays.asList(p.get("ids").split(","));
        for (Seed.Watch w : server.seed.watches) {
            for (Seed.Alert a : w.alerts) {
                if (ids.contains(a.id)) {
                    a.fetched = true;
                }
            }
        }
        return PlatformServer.answer("0", "", null);
    }

    public String queryCallLog(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).callLog);
    }

    public String querySoundRecord(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).soundRecords);
    }

    /**
     * watch_record_start: the watch records RECORD_SECONDS of its surroundings (silence here: AMR-NB, a
     * NO_DATA frame every 20 ms), uploads it, and its guardians get watch_record_end
     */
    public String recordDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        int userId = Integer.parseInt(p.get("userid"));
        String start = now();
        toWatch(w, userId, p.get("command"), p.get("content"));
        byte[] amr = new byte[6 + RECORD_SECONDS * 50];
        Arrays.fill(amr, (byte) 0x7C);
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
        String file = UUID.randomUUID().toString().replace("-", "") + ".amr";
        server.files.put(file, amr);
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(w.soundRecords.size() + 1));
        r.addProperty("createTime", now());
        r.addProperty("remark", "");
        r.addProperty("altasname", w.nicName);
        r.addProperty("nickname", server.seed.account(userId).nickName);
        r.addProperty("starttime", start);
        r.addProperty("lat", String.valueOf(w.lat));
        r.addProperty("lon", String.valueOf(w.lng));
        r.addProperty("filesize", String.valueOf(amr.length));
        r.addProperty("soundtime", String.valueOf(RECORD_SECONDS));
        r.addProperty("srcount", 0);
        r.addProperty("url", server.httpBase() + "/file/" + file);
        w.soundRecords.add(0, r);
        for (Seed.Guardian g : w.guardians) {
            pushPassive(g.userId, "watch_record_end", w.sn, "0");
        }
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String queryAddressBook(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).addressBook);
    }

    /** keeps the three groups and issues the dear and white lists to the watch */
    public String updAddressBook(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        for (String group : new String[] {"dearphone", "whitephone", "friendphone"}) {
            w.addressBook.add(group, JsonParser.parseString(p.get(group)));
        }
        int userId = Integer.parseInt(p.get("userid"));
        toWatch(w, userId, "watch_dearphone", p.get("dearphone"));
        toWatch(w, userId, "watch_whitephone", p.get("whitephone"));
        return PlatformServer.answer("0", "", null);
    }

    /** status 1: the current tree, 2: the trees before it, newest first */
    public String getWishTree(Map<String, String> p) {
        List<Seed.WishTree> list = new ArrayList<>();
        for (Seed.WishTree t : server.seed.watch(p.get("sn")).wishTrees) {
            if (String.valueOf(t.status).equals(p.get("status"))) {
                list.add(0, t);
            }
        }
        return PlatformServer.answer("0", "", list);
    }

    /** watch_plantwishtree: the current tree goes to the history; a new one, level 1 and no tasks yet, is current */
    public String plantWishTree(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        int userId = Integer.parseInt(p.get("userId"));
        toWatch(w, userId, p.get("command"), null);
        int count = 0;
        for (Seed.Watch other : server.seed.watches) {
            count += other.wishTrees.size();
        }
        for (Seed.WishTree t : w.wishTrees) {
            t.status = 2;
        }
        Seed.WishTree t = new Seed.WishTree();
        t.id = String.valueOf(count + 1);
        t.sn = w.sn;
        t.level = 1;
        t.taskNumber = TREE_TASKS;
        t.name = w.nicName + "的心愿树";
        t.createTime = now();
        t.userId = String.valueOf(userId);
        t.status = 1;
        w.wishTrees.add(t);
        return PlatformServer.answer("0", "", null);
    }

    // ---------------- 账号: 验证码、注册、找回/修改密码 ----------------

    /** phone -> the last code "sent by SMS" */
    private final Map<String, String> codes = new HashMap<>();
    /** phones whose code forgetPwd accepted: each may reset its password once */
    private final Set<String> resets = new HashSet<>();
    private final Random random = new Random();

    /** the code last sent to this phone (what the user reads in the SMS) */
    public String lastCode(String phone) {
        synchronized (server.seed) {
            return codes.get(phone);
        }
    }

    /** type 2 = register (refused for a registered phone), 1 = password reset (refused for an unknown one) */
    public String verifyMobile(Map<String, String> p) {
        String phone = p.get("mobileno");
        boolean registered = server.seed.account(phone) != null;
        if ("2".equals(p.get("type")) && registered) {
            return PlatformServer.answer("1008", "该手机号已注册", null);
        }
        if ("1".equals(p.get("type")) && !registered) {
            return PlatformServer.answer("1009", "该手机号未注册", null);
        }
        // No SMS goes out here. The code is only kept for lastCode and codeMatches, unlike the
        // platform, which texts it to the phone.
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return PlatformServer.answer("0", "验证码已发送", null);
    }

    public String compareVerifyCode(Map<String, String> p) {
        return codeMatches(p) ? PlatformServer.answer("0", "验证成功", null)
                : PlatformServer.answer("1010", "验证码错误", null);
    }

    public String forgetPwd(Map<String, String> p) {
        if (!codeMatches(p)) {
            return PlatformServer.answer("1010", "验证码错误", null);
        }
        resets.add(p.get("mobileno"));
        return PlatformServer.answer("0", "验证成功", null);
    }

    /** a new account with the next user id; it can then check in */
    public String registerUser(Map<String, String> p) {
        String phone = p.get("mobileno");
        if (server.seed.account(phone) != null) {
            return PlatformServer.answer("1008", "该手机号已注册", null);
        }
        if (!codeMatches(p)) {
            return PlatformServer.answer("1010", "验证码错误", null);
        }
        Seed.Account a = new Seed.Account();
        a.account = phone;
        a.nickName = phone;
        a.password = p.get("password");
        for (Seed.Account other : server.seed.accounts) {
            a.userId = Math.max(a.userId, other.userId + 1);
        }
        server.seed.accounts.add(a);
        codes.remove(phone);
        return PlatformServer.answer("0", "注册成功", a.userId);
    }

    /** userId + oldPassword (modify), or the phone + "" after forgetPwd (reset) */
    public String updPassword(Map<String, String> p) {
        String old = p.get("oldPassword");
        Seed.Account a;
        if (old.isEmpty()) {
            a = resets.remove(p.get("userId")) ? server.seed.account(p.get("userId")) : null;
        } else {
            a = server.seed.account(Integer.parseInt(p.get("userId")));
            a = a != null && a.password.equals(old) ? a : null;
        }
        if (a == null) {
            return PlatformServer.answer("1011", old.isEmpty() ? "请先验证手机号" : "原密码错误", null);
        }
        a.password = p.get("password");
        return PlatformServer.answer("0", "密码修改成功", null);
    }

    private boolean codeMatches(Map<String, String> p) {
        String code = codes.get(p.get("mobileno"));
        return code != null && code.equals(p.get("verifyNo"));
    }

    // ---------------- 绑定手表、手表列表、宝贝资料 ----------------

    /** imei -> the code the watch shows while a user binds it as its admin (getBindRole makes a new one) */
    private final Map<String, String> watchCodes = new HashMap<>();

    /** the code the watch shows (what the user reads on the watch's screen) */
    public String watchCode(String imei) {
        synchronized (server.seed) {
            return watchCodes.get(imei);
        }
    }

    private boolean watchCodeMatches(String imei, String code) {
        return watchCodes.containsKey(imei) && watchCodes.get(imei).equals(code);
    }

    public String compareDeviceVerifyCode(Map<String, String> p) {
        return watchCodeMatches(p.get("imei"), p.get("verifyNo")) ? PlatformServer.answer("0", "验证成功", null)
                : PlatformServer.answer("1010", "验证码错误", null);
    }

    /**
     * the user becomes a guardian of the watch with the role getBindRole gave: as its admin (with the watch's code)
     * they set the baby's profile and the watch's number; as a guardian only their relation, and the admin gets
     * watch_bind_device. data.sn: the watch
     */
    public String bindDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watchByImei(p.get("imei"));
        int userId = Integer.parseInt(p.get("userId"));
        if (w == null) {
            return PlatformServer.answer("1", "设备不存在, 请检查IMEI号", null);
        }
        if (w.guardian(userId) != null) {
            return PlatformServer.answer("1", "您已绑定此设备", null);
        }
        Seed.Guardian admin = admin(w);
        if (admin == null && !watchCodeMatches(w.imei, p.get("identifyingCode"))) {
            return PlatformServer.answer("1010", "验证码错误", null);
        }
        Seed.Guardian g = new Seed.Guardian();
        g.userId = userId;
        g.role = admin == null ? 0 : 1;
        g.relation_named = p.get("relation_named");
        w.guardians.add(g);
        if (admin == null) {
            watchCodes.remove(w.imei);
            setProfile(w, p);
        } else {
            pushNotice(admin.userId, "watch_bind_device", w.sn,
                    server.seed.account(userId).nickName + "(" + g.relation_named + ")已绑定手表" + w.nicName);
        }
        JsonObject o = new JsonObject(); // a refusal has no data
        o.addProperty("sn", w.sn);
        return PlatformServer.answer("0", "绑定成功", o);
    }

    /** one field a call: the guardian's own relation, or (the admin only) a field of the baby's profile */
    public String updDeviceInfo(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Guardian g = w == null ? null : w.guardian(Integer.parseInt(p.get("userId")));
        if (g == null) {
            return PlatformServer.answer("1", "您未绑定此设备", null);
        }
        if (p.containsKey("relation_named")) {
            g.relation_named = p.get("relation_named");
        } else if (g.role != 0) {
            return PlatformServer.answer("1", "只有管理员可以修改宝贝资料", null);
        } else {
            setProfile(w, p);
        }
        return PlatformServer.answer("0", "保存成功", null);
    }

    /** the fields of the baby's profile (and the watch's number) that the request carries */
    private static void setProfile(Seed.Watch w, Map<String, String> p) {
        w.nicName = p.getOrDefault("nicName", w.nicName);
        w.url = p.getOrDefault("url", w.url);
        w.birthday = p.getOrDefault("birthday", w.birthday);
        w.sex = p.containsKey("sex") ? Integer.parseInt(p.get("sex")) : w.sex;
        w.height = p.getOrDefault("height", w.height);
        w.weight = p.getOrDefault("weight", w.weight);
        w.mobileno = p.getOrDefault("mobileno", w.mobileno);
    }

    private static void resetProfile(Seed.Watch w) {
        w.nicName = w.url = w.birthday = w.height = w.weight = "";
        w.sex = 0;
    }

    /** a push of type 30 whose dialog (BaseActivity.showPassive) shows details; des: the watch */
    private void pushNotice(int userId, String command, String sn, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("command", command);
        content.addProperty("details", text);
        content.addProperty("des", sn);
        server.push(userId, Constant.TYPE_PASSIVE_MSG, content.toString());
    }

    /** the address of the watch's QR code (its IMEI), a PNG the file server serves */
    private String qrCode(Seed.Watch w) {
        String name = "qr_" + w.imei + ".png";
        if (!server.files.containsKey(name)) {
            try {
                com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                        .encode(w.imei, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(),
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < m.getHeight(); y++) {
                    for (int x = 0; x < m.getWidth(); x++) {
                        img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
                    }
                }
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                server.files.put(name, png.toByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server.httpBase() + "/file/" + name;
    }

    // ---------------- 首页指令、网络修复 ----------------

    /** watch_listen: the watch calls the phone in content back */
    public String monitorDevice(Map<String, String> p) {
        toWatch(server.seed.watch(p.get("sn")), Integer.parseInt(p.get("userid")), "watch_listen", p.get("content"));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** watch_remote_shutdown: the watch switches itself off, so it is offline afterwards */
    public String shutdownDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        toWatch(w, Integer.parseInt(p.get("userid")), p.get("command"), null);
        w.isOnline = 0;
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** the watches whose network a repair does not reach, until they are restarted */
    private final Set<String> needRestart = new HashSet<>();

    /**
     * serviceType 15 watch_repair_network / 16 watch_restart: the platform reaches the watch by SMS at its number
     * (content) and the watch comes back online, unless it needs a restart; a repaired network is pushed to its
     * guardians as watch_repair_network, a restart is seen by asking whether it is online (queryDeviceQ)
     */
    public String repairDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        if ("16".equals(p.get("serviceType"))) {
            needRestart.remove(w.sn);
        }
        if (!needRestart.contains(w.sn)) {
            w.isOnline = 1;
        }
        toWatch(w, Integer.parseInt(p.get("userid")), p.get("command"), p.get("content"));
        if ("15".equals(p.get("serviceType")) && w.isOnline == 1) {
            for (Seed.Guardian g : w.guardians) {
                pushPassive(g.userId, "watch_repair_network", w.sn, "0");
            }
        }
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** the watch drops off the network so that only a restart (16) brings it back, not a network repair (15) */
    public void watchNeedsRestart(String sn) {
        synchronized (server.seed) {
            needRestart.add(sn);
            watchOffline(sn);
        }
    }

    /** the watch drops off the network (for a test or a try): its guardians get watch_offline */
    public void watchOffline(String sn) {
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(sn);
            w.isOnline = 0;
            for (Seed.Guardian g : w.guardians) {
                pushPassive(g.userId, "watch_offline", w.sn, "0");
            }
        }
    }

    // ---------------- 位置、天气、轨迹、围栏 ----------------

    /** the watch's position as a point of its track */
    private static Seed.Point position(Seed.Watch w) {
        Seed.Point at = new Seed.Point();
        at.time = w.gpstime;
        at.lat = w.lat;
        at.lng = w.lng;
        at.locationType = w.locationType;
        return at;
    }

    /** points as paserDrivingTrackPoint reads them: dataList[{rowkey, gpsinfo}], times as yyyyMMddHHmmss */
    private static String track(Seed.Watch w, List<Seed.Point> points) {
        JsonArray list = new JsonArray();
        String rowkey = "";
        for (Seed.Point at : points) {
            String time = at.time.replaceAll("[^0-9]", "");
            JsonObject gps = new JsonObject();
            gps.addProperty("devtime", time);
            gps.addProperty("gpstime", time);
            gps.addProperty("direction", "0");
            gps.addProperty("elevation", "0");
            gps.addProperty("locationType", at.locationType);
            gps.addProperty("lat", at.lat);
            gps.addProperty("lng", at.lng);
            rowkey = w.sn + time;
            JsonObject point = new JsonObject();
            point.addProperty("rowkey", rowkey);
            point.add("gpsinfo", gps);
            list.add(point);
        }
        JsonObject o = new JsonObject();
        o.addProperty("curPage", "1");
        o.addProperty("curRowkey", rowkey);
        o.add("dataList", list);
        return PlatformServer.answer("0", "", o);
    }

    /** the days the watch has points on: data[{uploadtime: yyyy-MM-dd}] */
    public String getDataCurrent(Map<String, String> p) {
        Set<String> days = new LinkedHashSet<>();
        for (Seed.Point at : server.seed.watch(p.get("sn")).track) {
            days.add(at.time.substring(0, 10));
        }
        List<JsonObject> list = new ArrayList<>();
        for (String day : days) {
            JsonObject o = new JsonObject();
            o.addProperty("uploadtime", day);
            list.add(o);
        }
        return PlatformServer.answer("0", "", list);
    }

    /** the watch's points from startTime to endTime (yyyy-MM-dd HH:mm:ss), oldest first */
    public String findTrackHis(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        List<Seed.Point> points = new ArrayList<>();
        for (Seed.Point at : w.track) {
            if (at.time.compareTo(p.get("startTime")) >= 0 && at.time.compareTo(p.get("endTime")) <= 0) {
                points.add(at);
            }
        }
        return track(w, points);
    }

    /** the city's forecast from the date asked: data[{cityName, forecastDate, currTemp, content[{dayOfWeek, weather, low, high}]}] */
    public String getWeather(Map<String, String> p) {
        for (Seed.Forecast f : server.seed.forecasts) {
            if (f.cityName.equals(p.get("cityName"))) {
                Calendar day = Calendar.getInstance();
                try {
                    day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(p.get("date")));
                } catch (ParseException e) {
                    return PlatformServer.answer("1", "日期格式错误", null);
                }
                JsonArray content = new JsonArray();
                for (Seed.Day d : f.days) {
                    JsonObject o = new JsonObject();
                    o.addProperty("dayOfWeek", new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(day.getTime()));
                    o.addProperty("weather", d.weather);
                    o.addProperty("low", d.low);
                    o.addProperty("high", d.high);
                    content.add(o);
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                JsonObject o = new JsonObject();
                o.addProperty("cityName", f.cityName);
                o.addProperty("forecastDate", p.get("date"));
                o.addProperty("currTemp", f.currTemp);
                o.add("content", content);
                return PlatformServer.answer("0", "", Collections.singletonList(o));
            }
        }
        return PlatformServer.answer("1", "暂无该城市的天气", null);
    }

    public String searchFence(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).fences);
    }

    /** a new fence of the watch; data: its fenceId, the next of all the platform's fences */
    public String addfence(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Fence f = new Seed.Fence();
        for (Seed.Watch other : server.seed.watches) {
            for (Seed.Fence g : other.fences) {
                f.fenceId = Math.max(f.fenceId, g.fenceId);
            }
        }
        f.fenceId++;
        f.deviceId = w.sn;
        f.createtime = now();
        setFence(f, p);
        w.fences.add(f);
        return PlatformServer.answer("0", "添加成功", f.fenceId);
    }

    public String updateFence(Map<String, String> p) {
        Seed.Fence f = fence(p);
        if (f == null) {
            return PlatformServer.answer("1", "安全区域不存在", null);
        }
        setFence(f, p);
        return PlatformServer.answer("0", "修改成功", null);
    }

    public String deleteFence(Map<String, String> p) {
        Seed.Fence f = fence(p);
        if (f == null) {
            return PlatformServer.answer("1", "安全区域不存在", null);
        }
        server.seed.watch(p.get("sn")).fences.remove(f);
        return PlatformServer.answer("0", "删除成功", null);
    }

    private Seed.Fence fence(Map<String, String> p) {
        for (Seed.Fence f : server.seed.watch(p.get("sn")).fences) {
            if (String.valueOf(f.fenceId).equals(p.get("fenceId"))) {
                return f;
            }
        }
        return null;
    }

    private static void setFence(Seed.Fence f, Map<String, String> p) {
        f.fenceType = Integer.parseInt(p.get("fenceType"));
        f.source = Integer.parseInt(p.get("source"));
        f.desc = p.get("desc");
        f.mindType = Integer.parseInt(p.get("mindType"));
        f.lat = p.get("lat");
        f.lon = p.get("lon");
        f.radius = Integer.parseInt(p.get("radius"));
        f.timeType = Integer.parseInt(p.get("timeType"));
        f.mapType = Integer.parseInt(p.get("mapType"));
        f.baiduAddress = p.get("baiduAddress");
    }

    // ---------------- 告警中心、推送、微聊 ----------------

    /** the chat command: a message of the family chat, to or from the watch */
    private static final String TALK_BACK = "watch_leave_start";

    /** the last id given to an alert or chat message raised here */
    private int lastId = 1000;

    /** the platform's alert types, for a known watch */
    public String queryWearningCatagory(Map<String, String> p) {
        if (server.seed.watch(p.get("sn")) == null) {
            return PlatformServer.answer("1", "设备不存在", null);
        }
        return PlatformServer.answer("0", "", server.seed.alertTypes);
    }

    /** the chat messages of the watch kept for this user and not yet taken */
    public String queryTalkBackMsg(Map<String, String> p) {
        List<Seed.TalkBack> list = new ArrayList<>();
        for (Seed.TalkBack t : server.seed.watch(p.get("sn")).talkBacks) {
            if (t.srcount == 0 && String.valueOf(t.receiver).equals(p.get("userId"))) {
                list.add(t);
            }
        }
        return PlatformServer.answer("0", "", list);
    }

    /** the receiver has taken these messages */
    public String updateChatInfo(Map<String, String> p) {
        for (Seed.TalkBack t : talkBacks(p.get("ids"))) {
            t.srcount++;
        }
        return PlatformServer.answer("0", "", null);
    }

    /** the receiver deletes these messages */
    public String removeTalkBackRecord(Map<String, String> p) {
        List<Seed.TalkBack> removed = talkBacks(p.get("ids"));
        for (Seed.Watch w : server.seed.watches) {
            w.talkBacks.removeAll(removed);
        }
        return PlatformServer.answer("0", "删除成功", null);
    }

    /** a guardian's voice (infoType 1, url) or text (2): kept for the watch and the watch's other guardians */
    public String sendTalkBackMsg(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        int userId = Integer.parseInt(p.get("userId"));
        if (w == null || w.guardian(userId) == null) {
            return PlatformServer.answer("1", "您未绑定此设备", null);
        }
        String time = now();
        List<Integer> receivers = new ArrayList<>(Collections.singletonList(0));
        for (Seed.Guardian g : w.guardians) {
            if (g.userId != userId) {
                receivers.add(g.userId);
            }
        }
        for (int receiver : receivers) {
            Seed.TalkBack t = talkBack(w, receiver, String.valueOf(userId), p.get("nickname"), time);
            t.infoType = Integer.parseInt(p.get("infoType"));
            t.url = p.get("url");
            t.soundtime = Integer.parseInt(p.get("soundtime"));
            t.text = p.get("text");
        }
        JsonObject o = new JsonObject();
        o.addProperty("time", time);
        return PlatformServer.answer("0", "发送成功", Collections.singletonList(o));
    }

    /** as the watch would: an alert of type typeId for each of its guardians, pushed to them (type 2) */
    public void raiseAlert(String sn, String typeId, String content) {
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(sn);
            for (Seed.Guardian g : w.guardians) {
                Seed.Alert a = new Seed.Alert();
                a.id = String.valueOf(++lastId);
                a.userId = g.userId;
                a.c = content;
                a.t = typeId;
                a.lat = String.valueOf(w.lat);
                a.lng = String.valueOf(w.lng);
                a.address = "";
                a.time = now();
                w.alerts.add(a);
                server.push(g.userId, Constant.TYPE_MSG_CENTER, new Gson().toJson(a));
            }
        }
    }

    /**
     * as the watch would: a voice message of the given seconds (silence, AMR-NB, served by the file server)
     * for each of its guardians, pushed to them (type 5: {content: "[message]"})
     */
    public void voiceFromWatch(String sn, int seconds) {
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(sn);
            byte[] amr = new byte[6 + seconds * 50];
            Arrays.fill(amr, (byte) 0x7C);
            System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
            String file = UUID.randomUUID().toString().replace("-", "") + ".amr";
            server.files.put(file, amr);
            String time = now();
            for (Seed.Guardian g : w.guardians) {
                Seed.TalkBack t = talkBack(w, g.userId, "", w.nicName, time);
                t.infoType = 1;
                t.url = server.httpBase() + "/file/" + file;
                t.soundtime = seconds;
                JsonObject content = new JsonObject();
                content.addProperty("content", new Gson().toJson(Collections.singletonList(t)));
                server.push(g.userId, Constant.TYPE_TALK_BACK, content.toString());
            }
        }
    }

    private Seed.TalkBack talkBack(Seed.Watch w, int receiver, String sender, String nickname, String time) {
        Seed.TalkBack t = new Seed.TalkBack();
        t.id = String.valueOf(++lastId);
        t.receiver = receiver;
        t.sn = w.sn;
        t.userId = sender;
        t.nickname = nickname;
        t.command = TALK_BACK;
        t.createTime = time;
        w.talkBacks.add(t);
        return t;
    }

    private List<Seed.TalkBack> talkBacks(String ids) {
        List<String> list = Arrays.asList(ids.split(","));
        List<Seed.TalkBack> found = new ArrayList<>();
        for (Seed.Watch w : server.seed.watches) {
            for (Seed.TalkBack t : w.talkBacks) {
                if (list.contains(t.id)) {
                    found.add(t);
                }
            }
        }
        return found;
    }


    // ---------------- 手表设置 ----------------

    /** hours a full battery lasts in normal and in precision location mode */
    private static final int STAND_HOURS = 48, ACCUR_HOURS = 12;
    private static final Gson GSON = new Gson();
    /** SIM queries answered so far (the id of each answer) */
    private int flowQueries;

    private static String usableTime(int elec, int fullHours) {
        return "约" + elec * fullHours / 100 + "小时";
    }

    /** the firmware it runs and the newest, with the newest's notes */
    public String queryDeviceVersionVO(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).firmware);
    }

    /** re-issues every setting the watch keeps */
    public String synchroToDevice(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        int userId = Integer.parseInt(p.get("userid"));
        toWatch(w, userId, "watch_dearphone", String.valueOf(w.addressBook.get("dearphone")));
        toWatch(w, userId, "watch_whitephone", String.valueOf(w.addressBook.get("whitephone")));
        toWatch(w, userId, "watch_stealthtime", GSON.toJson(w.stealthTimes));
        toWatch(w, userId, "watch_remind", GSON.toJson(w.reminds));
        toWatch(w, userId, "watch_power_saving", GSON.toJson(w.powerMode));
        toWatch(w, userId, "watch_positiontype", String.valueOf(w.curPositionType));
        toWatch(w, userId, "watch_pickwatch", String.valueOf(w.rwatchstatus));
        return PlatformServer.answer("0", "同步成功", null);
    }

    /** the watch's switches: gravity sensor, pick-up, listen */
    public String getDSIBySN(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        JsonObject o = new JsonObject();
        o.addProperty("gsensorstatus", w.gsensorstatus);
        o.addProperty("rwatchstatus", w.rwatchstatus);
        o.addProperty("listenstatus", w.listenstatus);
        return PlatformServer.answer("0", "", o);
    }

    public String queryDSIBySN(Map<String, String> p) {
        return getDSIBySN(p);
    }

    /** the pick-up switch, issued to the watch */
    public String saveOrUpdateDeviceSetup(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        w.rwatchstatus = Integer.parseInt(p.get("rwatchstatus"));
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_pickwatch", p.get("rwatchstatus"));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String setListenerSetSwitch(Map<String, String> p) {
        server.seed.watch(p.get("sn")).listenstatus = Integer.parseInt(p.get("listenstatus"));
        return PlatformServer.answer("0", "设置成功", null);
    }

    /**
     * the family numbers are the address book's dear phones: data[0] = {id, sn, phone: "[{number, alias, grade}]"};
     * a watch none were ever saved for has no record (an empty list)
     */
    public String queryFamilyNum(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        if (!w.addressBook.has("dearphone")) {
            return PlatformServer.answer("0", "", Collections.emptyList());
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", w.sn);
        o.addProperty("sn", w.sn);
        o.addProperty("phone", String.valueOf(w.addressBook.get("dearphone")));
        return PlatformServer.answer("0", "", Collections.singletonList(o));
    }

    /** keeps the numbers given (the empty rows left out) and issues them to the watch */
    public String updFamilyNum(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        JsonArray numbers = new JsonArray();
        for (JsonElement e : JsonParser.parseString(p.get("phone")).getAsJsonArray()) {
            if (e.getAsJsonObject().has("number")) {
                numbers.add(e);
            }
        }
        w.addressBook.add("dearphone", numbers);
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_dearphone", numbers.toString());
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String queryStealthTime(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).stealthTimes);
    }

    /** adds a period (no id) or changes the one with the id, and issues the periods to the watch */
    public String updStealthSet(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.StealthTime t = null;
        for (Seed.StealthTime each : w.stealthTimes) {
            t = each.id.equals(p.get("id")) ? each : t;
        }
        if (t == null) {
            t = new Seed.StealthTime();
            t.id = nextId(w.stealthTimes.stream().map(each -> each.id).toArray(String[]::new));
            t.createtime = now();
            w.stealthTimes.add(t);
        }
        t.openflag = p.get("openflag");
        t.weeks = p.get("weeks");
        t.source = p.get("source");
        t.begintime = p.get("begintime");
        t.endtime = p.get("endtime");
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_stealthtime", GSON.toJson(w.stealthTimes));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String deleteStealthSet(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        w.stealthTimes.removeIf(t -> t.id.equals(p.get("id")));
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_stealthtime", GSON.toJson(w.stealthTimes));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String queryRemind(Map<String, String> p) {
        return PlatformServer.answer("0", "", server.seed.watch(p.get("sn")).reminds);
    }

    /** adds a reminder (no id) or changes the one with the id, and issues the reminders to the watch */
    public String updateRemind(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Remind r = null;
        for (Seed.Remind each : w.reminds) {
            r = each.id.equals(p.get("id")) ? each : r;
        }
        if (r == null) {
            r = new Seed.Remind();
            r.id = nextId(w.reminds.stream().map(each -> each.id).toArray(String[]::new));
            r.createtime = now();
            w.reminds.add(r);
        }
        r.alerttime = p.get("alerttime");
        r.alertdate = p.get("alertdate");
        r.remark = p.get("remark");
        r.isopen = p.get("isopen");
        r.updatetime = now();
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_remind", GSON.toJson(w.reminds));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String deleteRemind(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        w.reminds.removeIf(r -> r.id.equals(p.get("id")));
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_remind", GSON.toJson(w.reminds));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** one more than the largest id */
    private static String nextId(String[] ids) {
        int max = 0;
        for (String id : ids) {
            max = Math.max(max, Integer.parseInt(id));
        }
        return String.valueOf(max + 1);
    }

    public String getPowerMode(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        if (w.powerMode == null) {
            return PlatformServer.answer("0", "", null);
        }
        JsonObject o = GSON.toJsonTree(w.powerMode).getAsJsonObject();
        o.addProperty("sn", w.sn);
        return PlatformServer.answer("0", "", o);
    }

    public String setPowerMode(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.PowerMode m = new Seed.PowerMode();
        m.userid = Integer.parseInt(p.get("userid"));
        m.switchon = Integer.parseInt(p.get("switchon"));
        m.begintime = p.get("begintime");
        m.endtime = p.get("endtime");
        m.createtime = now();
        w.powerMode = m;
        toWatch(w, m.userid, "watch_power_saving", GSON.toJson(m));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** type 1 normal, 2 precision */
    public String updateLocationMode(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        w.curPositionType = Integer.parseInt(p.get("type"));
        toWatch(w, Integer.parseInt(p.get("userid")), "watch_positiontype", p.get("type"));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    public String queryExpelMosquito(Map<String, String> p) {
        JsonObject o = new JsonObject();
        o.addProperty("openflag", server.seed.watch(p.get("sn")).expelOpenflag);
        return PlatformServer.answer("0", "", o);
    }

    public String updateExpelMosquito(Map<String, String> p) {
        server.seed.watch(p.get("sn")).expelOpenflag = Integer.parseInt(p.get("openflag"));
        return PlatformServer.answer("0", "指令已下发", null);
    }

    /** type 1: the SIM's balance, 2: its data use, as its operator answers the query SMS */
    public String checkFlowByHttp(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        boolean balance = "1".equals(p.get("type"));
        // No query SMS goes to the operator here. The answer is the stored text, and null stands
        // for an operator that never replied.
        String answer = balance ? w.simBalance : w.simData;
        if (answer == null) {
            return PlatformServer.answer("1", "运营商未回复", null);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", ++flowQueries);
        o.addProperty("userid", p.get("userid"));
        o.addProperty("type", Integer.parseInt(p.get("type")));
        o.addProperty("sn", w.sn);
        o.addProperty("phonenum", w.mobileno);
        o.addProperty("pushcontent", balance ? "CXHF" : "CXLL");
        o.addProperty("receivecontent", answer);
        o.addProperty("createtime", now());
        o.addProperty("updatetime", now());
        return PlatformServer.answer("0", "", Collections.singletonList(o));
    }

    // ---------------- 监护人、账号、意见反馈 ----------------

    /** the watch's guardians, the admin first, a page of them, as HttpResultParser.parseGuardian reads them */
    public String loadGuardianList(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        if (w == null) {
            return PlatformServer.answer("1", "设备不存在", null);
        }
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Guardian g : w.guardians) {
            Seed.Account a = server.seed.account(g.userId);
            JsonObject o = new JsonObject();
            o.addProperty("userId", String.valueOf(g.userId));
            o.addProperty("logUrl", a.headLogoUrl == null ? "" : a.headLogoUrl);
            o.addProperty("relation_named", g.relation_named);
            o.addProperty("role", String.valueOf(g.role));
            o.addProperty("mobileno", a.account);
            o.addProperty("userSex", String.valueOf(a.sex));
            list.add(g.role == 0 ? 0 : list.size(), o);
        }
        int pageSize = Integer.parseInt(p.get("pageSize"));
        int from = (Integer.parseInt(p.get("curPage")) - 1) * pageSize;
        return PlatformServer.answer("0", "", list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size())));
    }

    /**
     * the admin adds the phone's user as a guardian (who gets watch_bind_device); a phone with no account gets
     * no guardian but data.sendMsg "true" and data.content, the SMS the app sends to invite it
     */
    public String addGuardian(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        String phone = p.get("mobileno");
        if (w == null) {
            return PlatformServer.answer("1", "设备不存在", null);
        }
        if (!phone.matches("^1[3-9]\\d{9}$")) {
            return PlatformServer.answer("1012", "手机号码格式不正确", null);
        }
        Seed.Account a = server.seed.account(phone);
        if (a == null) {
            JsonObject o = new JsonObject();
            o.addProperty("sendMsg", "true");
            o.addProperty("content", "我在用绿盟vbaby守护" + w.nicName + "的手表，请下载绿盟vbaby，用本号码注册后输入手表IMEI "
                    + w.imei + " 绑定，成为" + w.nicName + "的" + p.get("relation_named") + "。");
            return PlatformServer.answer("0", "该号码尚未注册，请短信邀请", o);
        }
        if (w.guardian(a.userId) != null) {
            return PlatformServer.answer("1013", "该用户已是此手表的监护人", null);
        }
        Seed.Guardian g = new Seed.Guardian();
        g.userId = a.userId;
        g.role = 1;
        g.relation_named = p.get("relation_named");
        w.guardians.add(g);
        pushPassive(g.userId, "watch_bind_device", w.sn, "0");
        return PlatformServer.answer("0", "添加成功", null);
    }

    /** the admin userId hands the watch to its guardian toUserId, who gets watch_become_admin; the admin becomes a guardian */
    public String transferAdmin(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.Guardian from = w == null ? null : w.guardian(Integer.parseInt(p.get("userId")));
        Seed.Guardian to = w == null ? null : w.guardian(Integer.parseInt(p.get("toUserId")));
        if (from == null || from.role != 0) {
            return PlatformServer.answer("1014", "只有管理员才能转让管理员", null);
        }
        if (to == null || to == from) {
            return PlatformServer.answer("1015", "该用户不是此手表的监护人", null);
        }
        from.role = 1;
        to.role = 0;
        JsonObject details = new JsonObject();
        details.addProperty("retCode", "0");
        details.addProperty("sn", w.sn);
        details.addProperty("userId", String.valueOf(to.userId));
        JsonObject content = new JsonObject();
        content.addProperty("command", "watch_become_admin");
        content.addProperty("details", details.toString());
        content.addProperty("des", w.sn); // BaseActivity.showPassive marks the user admin of this watch
        server.push(to.userId, Constant.TYPE_PASSIVE_MSG, content.toString());
        return PlatformServer.answer("0", "管理员转让成功", null);
    }

    /** userId + any of nickName, signature, sex, headLogoUrl: kept on the account, sent at the next sign-in */
    public String updUserInfo(Map<String, String> p) {
        Seed.Account a = server.seed.account(Integer.parseInt(p.get("userId")));
        if (a == null) {
            return PlatformServer.answer("1", "用户不存在", null);
        }
        a.nickName = p.getOrDefault("nickName", a.nickName);
        a.signature = p.getOrDefault("signature", a.signature);
        a.sex = p.containsKey("sex") ? Integer.parseInt(p.get("sex")) : a.sex;
        a.headLogoUrl = p.getOrDefault("headLogoUrl", a.headLogoUrl);
        return PlatformServer.answer("0", "保存成功", null);
    }

    /** the feedback received, oldest first: userId, nickName, deviceType, isCallback, mobile, picUrl, voiceUrl, remark */
    public final List<Map<String, String>> feedbacks = new ArrayList<>();

    public String sendFeedBackMsg(Map<String, String> p) {
        Map<String, String> f = new HashMap<>(p);
        f.remove("sign");
        feedbacks.add(f);
        return PlatformServer.answer("0", "反馈已收到", null);
    }


    // ---------------- 心愿树、计步 ----------------

    /** the tasks a tree needs done to be grown (taskNumber), and its levels: 1 planted .. 5 grown */
    private static final int TREE_TASKS = 5;
    private static final int TREE_LEVELS = 5;
    /** the app's WishTreeBean.nextStep: the tree grows (0), a new one is to be planted (1), it is grown and waits for
     * the child's wish (2), it is grown and has wishes to realize (3) */
    private static final int GROWING = 0, PLANT = 1, REMIND_WISH = 2, HANDLER_WISH = 3;
    /** length of a wish the watch records */
    private static final int WISH_SECONDS = 5;
    /** a child's step in km, and kcal a step */
    private static final double STEP_KM = 0.0005, STEP_KCAL = 0.04;
    private static final int FRIENDS_MAX = 100;

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private Seed.WishTree wishTree(String id) {
        for (Seed.Watch w : server.seed.watches) {
            for (Seed.WishTree t : w.wishTrees) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
        }
        return null;
    }

    private Seed.WishTree currentTree(Seed.Watch w) {
        for (Seed.WishTree t : w.wishTrees) {
            if (t.status == 1) {
                return t;
            }
        }
        return null;
    }

    /** the tree's tasks by day, the latest day first: [{currentTime, time, taskList}] */
    public String getTaskList(Map<String, String> p) {
        Map<String, JsonObject> days = new HashMap<>();
        List<JsonObject> list = new ArrayList<>();
        for (Seed.WishTask task : server.seed.watch(p.get("sn")).wishTasks) {
            if (task.wishingTreeId.equals(p.get("wishingTreeId"))) {
                String day = task.createtime.substring(0, 10);
                if (!days.containsKey(day)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("currentTime", today());
                    o.addProperty("time", day);
                    o.add("taskList", new JsonArray());
                    days.put(day, o);
                    list.add(0, o);
                }
                days.get(day).getAsJsonArray("taskList").add(new Gson().toJsonTree(task));
            }
        }
        return PlatformServer.answer("0", "", list);
    }

    /** watch_treepushtask: a text (at most 15 characters) or voice task on the current tree, issued to the watch */
    public String addTask(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.WishTree t = currentTree(w);
        if (t == null || !t.id.equals(p.get("wishingTreeId"))) {
            return PlatformServer.answer("1", "心愿树不存在", null);
        }
        boolean voice = "2".equals(p.get("type"));
        String content = p.get("content");
        if (voice ? p.get("voiceUrl").isEmpty() : content.isEmpty() || content.length() > 15) {
            return PlatformServer.answer("1", "任务内容不正确", null);
        }
        Seed.WishTask task = new Seed.WishTask();
        int id = 0;
        for (Seed.WishTask other : w.wishTasks) {
            id = Math.max(id, Integer.parseInt(other.id));
        }
        task.id = String.valueOf(id + 1);
        task.sn = w.sn;
        task.wishingTreeId = t.id;
        task.type = voice ? 2 : 1;
        task.status = 2;
        task.content = content;
        task.voiceUrl = p.get("voiceUrl");
        task.createtime = now();
        task.awardCount = Integer.parseInt(p.get("awardCount"));
        task.userId = p.get("userId");
        w.wishTasks.add(task);
        toWatch(w, Integer.parseInt(p.get("userId")), "watch_treepushtask", voice ? task.voiceUrl : content);
        return PlatformServer.answer("0", "任务已发布", null);
    }

    /** status 4 (done) waters the tree: it grows a level a fifth of the way and is grown at taskNumber; 3 = not done */
    public String updateTaskStatus(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        Seed.WishTask task = null;
        for (Seed.WishTask candidate : w.wishTasks) {
            if (candidate.id.equals(p.get("id"))) {
                task = candidate;
            }
        }
        if (task == null || task.status != 2) {
            return PlatformServer.answer("1", "任务不存在或已确认", null);
        }
        task.status = Integer.parseInt(p.get("status"));
        Seed.WishTree t = wishTree(task.wishingTreeId);
        if (task.status == 4 && t.finishTaskNumber < t.taskNumber) {
            t.finishTaskNumber++;
            t.level = 1 + (TREE_LEVELS - 1) * t.finishTaskNumber / t.taskNumber;
            if (t.finishTaskNumber == t.taskNumber) {
                t.finishTime = now();
                t.nextStep = t.wishCount > 0 ? HANDLER_WISH : REMIND_WISH;
            }
        }
        return PlatformServer.answer("0", "", t);
    }

    /** the tree's wishes, the latest first */
    public String getWishList(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (Seed.Watch w : server.seed.watches) {
            for (Seed.Wish wish : w.wishes) {
                if (wish.wishingTreeId.equals(p.get("wishingTreeId"))) {
                    list.add(0, wishJson(wish));
                }
            }
        }
        return PlatformServer.answer("0", "", list);
    }

    /** status 2: the parent realizes the wish; the tree keeps its recording and a new tree is to be planted */
    public String updateWishStatus(Map<String, String> p) {
        for (Seed.Watch w : server.seed.watches) {
            for (Seed.Wish wish : w.wishes) {
                if (wish.id.equals(p.get("id"))) {
                    wish.status = Integer.parseInt(p.get("status"));
                    if (wish.status == 2) {
                        Seed.WishTree t = wishTree(wish.wishingTreeId);
                        t.voiceUrl = wishJson(wish).get("voiceUrl").getAsString();
                        t.nextStep = PLANT;
                    }
                    return PlatformServer.answer("0", "", null);
                }
            }
        }
        return PlatformServer.answer("1", "心愿不存在", null);
    }

    /** the wish as WishBean reads it; its recording (silence here) is served by the file server */
    private JsonObject wishJson(Seed.Wish wish) {
        server.files.computeIfAbsent(wish.file, name -> silence(WISH_SECONDS));
        JsonObject o = new JsonObject();
        o.addProperty("id", wish.id);
        o.addProperty("sn", wish.sn);
        o.addProperty("wishingTreeId", wish.wishingTreeId);
        o.addProperty("voiceUrl", server.httpBase() + "/file/" + wish.file);
        o.addProperty("createTime", wish.createTime);
        o.addProperty("status", wish.status);
        return o;
    }

    /** AMR-NB silence: a NO_DATA frame every 20 ms */
    private static byte[] silence(int seconds) {
        byte[] amr = new byte[6 + seconds * 50];
        Arrays.fill(amr, (byte) 0x7C);
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1), 0, amr, 0, 6);
        return amr;
    }

    /**
     * the child records a wish on the watch's current tree (for a test or a try): the tree keeps it (a grown tree then
     * has a wish to realize) and each guardian gets wish_notice; answers the wish's id, or null with no current tree
     */
    public String recordWish(String sn) {
        synchronized (server.seed) {
            Seed.Watch w = server.seed.watch(sn);
            Seed.WishTree t = currentTree(w);
            if (t == null) {
                return null;
            }
            Seed.Wish wish = new Seed.Wish();
            int id = 0;
            for (Seed.Watch other : server.seed.watches) {
                for (Seed.Wish o : other.wishes) {
                    id = Math.max(id, Integer.parseInt(o.id));
                }
            }
            wish.id = String.valueOf(id + 1);
            wish.sn = w.sn;
            wish.wishingTreeId = t.id;
            wish.file = UUID.randomUUID().toString().replace("-", "") + ".amr";
            wish.createTime = now();
            w.wishes.add(wish);
            server.files.put(wish.file, silence(WISH_SECONDS));
            t.wishCount++;
            if (t.nextStep == REMIND_WISH) {
                t.nextStep = HANDLER_WISH;
            }
            JsonObject details = new JsonObject();
            details.addProperty("wishingTreeId", t.id);
            JsonObject content = new JsonObject();
            content.addProperty("command", "wish_notice");
            content.addProperty("details", details.toString());
            content.addProperty("des", w.nicName + "在心愿树上许了一个新心愿, 快去听听吧");
            for (Seed.Guardian g : w.guardians) {
                server.push(g.userId, Constant.TYPE_PASSIVE_MSG, content.toString());
            }
            return wish.id;
        }
    }

    /** one day's steps as PedometerBean / RanklistBean read them */
    private JsonObject steps(Seed.Watch w, int steps, String day) {
        JsonObject o = new JsonObject();
        o.addProperty("id", w.sn + day);
        o.addProperty("sn", w.sn);
        o.addProperty("stepNum", steps);
        o.addProperty("stepMileage", String.format(Locale.US, "%.2f", steps * STEP_KM));
        o.addProperty("calorie", String.format(Locale.US, "%.1f", steps * STEP_KCAL));
        return o;
    }

    /** the steps of the day daysAgo before today, 0 with no count */
    private static int stepsOf(Seed.Watch w, int daysAgo) {
        return daysAgo < w.dailySteps.size() ? w.dailySteps.get(daysAgo) : 0;
    }

    /** today and the `days` days before it (the month so far), today first, each with the watch's target */
    public String qryNearDayRevise(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        List<JsonObject> list = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        for (int i = 0; i <= Integer.parseInt(p.get("days")); i++) {
            JsonObject o = steps(w, stepsOf(w, i), new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
            o.addProperty("stepTime", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
            o.addProperty("target", w.stepTarget > 0 ? String.valueOf(w.stepTarget) : "");
            list.add(o);
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return PlatformServer.answer("0", "", list);
    }

    public String saveStepTarget(Map<String, String> p) {
        int target = Integer.parseInt(p.get("target"));
        if (target <= 0) {
            return PlatformServer.answer("1", "目标步数须大于0", null);
        }
        server.seed.watch(p.get("sn")).stepTarget = target;
        return PlatformServer.answer("0", "目标步数已保存", null);
    }

    /**
     * type 1: today's steps of every watch that counts steps, 2: the last 7 days', 3: today's of the watch and its
     * friends (a watch whose number either has in its address book's friendphone), the first 100; a page of them
     */
    public String qryFriendRankingStep(Map<String, String> p) {
        Seed.Watch me = server.seed.watch(p.get("sn"));
        String type = p.get("type");
        List<Seed.Watch> ranked = new ArrayList<>();
        Map<Seed.Watch, Integer> total = new HashMap<>();
        for (Seed.Watch w : server.seed.watches) {
            if (w.dailySteps.isEmpty() || ("3".equals(type) && w != me && !friends(me, w))) {
                continue;
            }
            int steps = 0;
            for (int i = 0; i < ("2".equals(type) ? 7 : 1); i++) {
                steps += stepsOf(w, i);
            }
            total.put(w, steps);
            ranked.add(w);
        }
        ranked.sort((a, b) -> total.get(b) - total.get(a));
        if ("3".equals(type)) {
            ranked = ranked.subList(0, Math.min(FRIENDS_MAX, ranked.size()));
        }
        int pageSize = Integer.parseInt(p.get("pageSize"));
        int curPage = Integer.parseInt(p.get("curPage"));
        JsonArray data = new JsonArray();
        for (int i = (curPage - 1) * pageSize; i < Math.min(curPage * pageSize, ranked.size()); i++) {
            Seed.Watch w = ranked.get(i);
            JsonObject o = steps(w, total.get(w), today());
            o.addProperty("stepNum", String.valueOf(total.get(w)));
            o.addProperty("setpTime", today());
            o.addProperty("babyPhoto", w.url);
            o.addProperty("sex", String.valueOf(w.sex));
            o.addProperty("nicname", w.nicName);
            data.add(o);
        }
        JsonObject page = new JsonObject();
        page.addProperty("curPage", curPage);
        page.addProperty("pageSize", pageSize);
        page.addProperty("totalCount", ranked.size());
        page.addProperty("totalPage", Math.max(1, (ranked.size() + pageSize - 1) / pageSize));
        JsonObject o = new JsonObject();
        o.addProperty("retCode", "0");
        o.addProperty("message", "3".equals(type) ? "好友排行只显示前" + FRIENDS_MAX + "名, 在通讯录里加手表好友一起比拼吧" : "");
        o.add("page", page);
        o.add("data", data);
        return o.toString();
    }

    private static boolean friends(Seed.Watch a, Seed.Watch b) {
        return hasFriend(a, b.mobileno) || hasFriend(b, a.mobileno);
    }

    private static boolean hasFriend(Seed.Watch w, String number) {
        if (number == null || !w.addressBook.has("friendphone")) {
            return false;
        }
        for (JsonElement f : w.addressBook.getAsJsonArray("friendphone")) {
            if (number.equals(f.getAsJsonObject().get("number").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
