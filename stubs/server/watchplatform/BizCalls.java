// Stand-in for the watch platform's business interface: one public method per NetWorkManager call name,
// taking the request's form params and returning the JSON answer {"retCode":"0","message":..,"data":..}.
// PlatformServer finds the method by the name in POST /biz/<name> (after checking the sign) and calls it
// holding the seed's lock; a later step adds a call by adding a method here.
package watchplatform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
     * a command sent to the watch: recorded with the watch's answer ("0", done), which goes back to the sender
     * as the push echo.<command>; qryNearStatus answers from the record
     */
    private void toWatch(Seed.Watch w, int userId, String command, String content) {
        Seed.Command c = new Seed.Command();
        c.command = command;
        c.userId = userId;
        c.content = content;
        c.time = now();
        c.retCode = "0";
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
        server.push(userId, 30, content.toString());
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
        codes.put(p.get("mobileno"), String.format("%06d", random.nextInt(1000000)));
        return PlatformServer.answer("0", "短信已发送", null);
    }

    /** data[0]: the watch as this guardian sees it */
    public String loadDeviceInfo(Map<String, String> p) {
        Seed.Watch w = server.seed.watch(p.get("sn"));
        return PlatformServer.answer("0", "", Collections.singletonList(deviceInfo(w, w.guardian(Integer.parseInt(p.get("userId"))))));
    }

    /** the watch's profile as HttpResultParser.parseDeviceInfo reads it, with this guardian's role and relation */
    private JsonObject deviceInfo(Seed.Watch w, Seed.Guardian g) {
        JsonObject o = new JsonObject();
        o.addProperty("sn", w.sn);
        o.addProperty("imei", w.imei);
        o.addProperty("nicName", w.nicName);
        o.addProperty("url", w.url);
        o.addProperty("qrCode", w.imei);
        o.addProperty("birthday", w.birthday);
        o.addProperty("sex", w.sex);
        o.addProperty("height", w.height);
        o.addProperty("weight", w.weight);
        o.addProperty("simPhone", w.mobileno);
        o.addProperty("mobileno", adminPhone(w));
        o.addProperty("role", g.role);
        o.addProperty("relation_named", g.relation_named);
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
     * type 1: the user leaves the watch; the admin with restore 1 resets it and every guardian leaves with them.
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
        if (!byOther && g.role == 0 && "1".equals(p.get("restore"))) {
            removed = new ArrayList<>(w.guardians);
        }
        w.guardians.removeAll(removed);
        for (Seed.Guardian r : removed) {
            if (byOther || r != g) {
                pushPassive(r.userId, "watch_unBind", w.sn, "0");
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
        o.addProperty("curPositionType", w.locationType);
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

    // ---------------- 首页指令、网络修复 ----------------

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

    // ---------------- 手表设置 ----------------

    // ---------------- 监护人、账号、意见反馈 ----------------

    // ---------------- 心愿树、计步 ----------------
}
