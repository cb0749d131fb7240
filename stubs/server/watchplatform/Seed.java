// Stand-in for the watch platform's data: the accounts and watches the platform server keeps.
// Read from seed.json at start; the server changes it in memory while it runs.
package watchplatform;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Seed {
    public List<Account> accounts = new ArrayList<>();
    public List<Watch> watches = new ArrayList<>();
    /** the platform's alert types (queryWearningCatagory): typeId, name, description, categoryName */
    public List<JsonObject> alertTypes = new ArrayList<>();
    /** the weather forecast per city (getWeather) */
    public List<Forecast> forecasts = new ArrayList<>();

    /** account = the phone number the user logs in with */
    public static class Account {
        public String account;
        public String password;
        public int userId;
        public String nickName;
        public int sex;
        /** the watch the user last switched to (changeDevice), shown at the next sign-in */
        public String sn;
        /** the profile the user edits (updUserInfo): signature and avatar url, sent at the next sign-in */
        public String signature;
        public String headLogoUrl;
    }

    public static class Watch {
        public String sn;
        public String imei;
        public String nicName;
        public String mobileno;
        /** the baby's profile: photo url, birthday, sex (1 boy, 2 girl), height, weight */
        public String url = "";
        public String birthday = "";
        public int sex;
        public String height = "";
        public String weight = "";
        /** role 0 = the admin, 1 = a guardian */
        public List<Guardian> guardians = new ArrayList<>();
        /** its last position (bd09ll) and when it was taken, battery (%), 1 = online */
        public double lat;
        public double lng;
        public String gpstime;
        public int elec;
        public int isOnline;
        /** how its position was taken: 0 LBS, 1 GPS, 2 WIFI */
        public int locationType;
        /** its points, oldest first (the last is its position) */
        public List<Point> track = new ArrayList<>();
        /** its safety fences */
        public List<Fence> fences = new ArrayList<>();
        /** its records, as the platform answers them */
        public List<Alert> alerts = new ArrayList<>();
        public List<JsonObject> callLog = new ArrayList<>();
        public List<JsonObject> soundRecords = new ArrayList<>();
        /** dearphone, whitephone, friendphone: [{number, alias, grade, source}] */
        public JsonObject addressBook = new JsonObject();
        public List<WishTree> wishTrees = new ArrayList<>();
        /** the tasks the guardians gave on its wish trees, and the wishes the child recorded on them */
        public List<WishTask> wishTasks = new ArrayList<>();
        public List<Wish> wishes = new ArrayList<>();
        /** its pedometer: the steps of each day, today first (the seed is relative to the day it runs); the daily target */
        public List<Integer> dailySteps = new ArrayList<>();
        public int stepTarget;
        /** the commands sent to it, oldest first */
        public List<Command> commands = new ArrayList<>();
        /** its settings: pick-up switch and gravity sensor (1 = off), who may listen (0 = guardians too, 1 = the admin) */
        public int rwatchstatus = 1;
        public int gsensorstatus = 1;
        public int listenstatus = 1;
        /** location mode (1 = normal, 2 = precision), mosquito repeller (1 = on, 2 = off) */
        public int curPositionType = 1;
        public int expelOpenflag = 2;
        public List<StealthTime> stealthTimes = new ArrayList<>();
        public List<Remind> reminds = new ArrayList<>();
        public PowerMode powerMode;
        public Firmware firmware;
        /** what its SIM's operator answers to a balance query and to a data-use query */
        public String simBalance;
        public String simData;
        /** its family chat: each message kept once for each of its receivers */
        public List<TalkBack> talkBacks = new ArrayList<>();

        public Guardian guardian(int userId) {
            for (Guardian g : guardians) {
                if (g.userId == userId) {
                    return g;
                }
            }
            return null;
        }
    }

    public static class Guardian {
        public int userId;
        public int role;
        public String relation_named;
    }

    /** an alert of the watch for one of its guardians; fetched once the app has taken it (updDeviceAlertUser) */
    public static class Alert {
        public String id;
        public int userId;
        /** content, alert type, where, when */
        public String c;
        public String t;
        public String lat;
        public String lng;
        public String address;
        public String time;
        public boolean fetched;
    }

    /**
     * a family chat message kept for one receiver (receiver 0 = the watch, else a guardian's user id), in the
     * fields HttpResultParser.parseTalkBack reads; userId is the sender, "" for the watch; srcount > 0 once the
     * receiver has taken it (updateChatInfo)
     */
    public static class TalkBack {
        public String id;
        public int receiver;
        public String sn;
        public String userId;
        public String nickname;
        public String command;
        public String createTime;
        /** 1 voice (url, soundtime in seconds), 2 text */
        public int infoType;
        public String url;
        public int soundtime;
        public String text;
        public int srcount;
    }

    /** the fields of the app's WishTreeBean; status 1 = current, 2 = history */
    public static class WishTree {
        public String id;
        public String sn;
        public int level;
        public int wishCount;
        public int finishTaskNumber;
        public int taskNumber;
        public String name;
        public String createTime;
        public String userId;
        public String finishTime;
        public int nextStep;
        public int status;
        /** the realized wish's recording */
        public String voiceUrl;
    }

    /** the fields of the app's WishTreeTaskBean.TaskBean: type 1 text, 2 voice; status 2 issued, 3 not done, 4 done */
    public static class WishTask {
        public String id;
        public String sn;
        public String wishingTreeId;
        public int type;
        public int status;
        public String content;
        public String voiceUrl;
        public String createtime;
        public int awardCount;
        public String userId;
    }

    /** a wish the child recorded on a tree: its recording is the file served under that name; status 2 = realized */
    public static class Wish {
        public String id;
        public String sn;
        public String wishingTreeId;
        public String file;
        public String createTime;
        public int status;
    }

    /** a do-not-disturb period: weeks idx0 = Sunday, '0' = on that day; openflag 1 on, 2 off */
    public static class StealthTime {
        public String id;
        public String openflag;
        public String weeks;
        public String source;
        public String begintime;
        public String endtime;
        public String createtime;
    }

    /** a reminder: alertdate idx0 = Monday, '0' = on that day; isopen 1 on, 2 off */
    public static class Remind {
        public String id;
        public String alerttime;
        public String alertdate;
        public String remark;
        public String isopen;
        public String createtime;
        public String updatetime;
    }

    /** power saving: switchon 1 on, 2 off, between begintime and endtime; set by userid */
    public static class PowerMode {
        public int userid;
        public int switchon;
        public String begintime;
        public String endtime;
        public String createtime;
    }

    /** the firmware it runs (version, named dversion) and the newest one with its notes (HTML) */
    public static class Firmware {
        public int version;
        public String dversion;
        public int newversion;
        public String upgradeContent;
    }

    /** a point of a watch's track: when (yyyy-MM-dd HH:mm:ss), where (bd09ll), how it was taken */
    public static class Point {
        public String time;
        public double lat;
        public double lng;
        public int locationType;
    }

    /** a safety fence as HttpResultParser.paserSearchFence reads it (a circle: lat, lon, radius in metres) */
    public static class Fence {
        public int fenceId;
        public String desc = "";
        public String lat = "";
        public String lon = "";
        public int radius;
        /** 0 alert on entering and leaving, 1 entering, 2 leaving */
        public int mindType;
        public String baiduAddress = "";
        public String googleAddress = "";
        public int fenceType;
        public int source;
        public int status = 1;
        public int timeType;
        public int mapType;
        public String startTime = "";
        public String endTime = "";
        public String startDate = "";
        public String endDate = "";
        public String weekParam = "";
        public String fenceUserType = "";
        public String points = "";
        public String frombussys = "0";
        public String createtime = "";
        public String gsmsn = "";
        public int deviceType = 2;
        public String deviceId = "";
    }

    /** a city's forecast: its temperature now and the coming days, the first being today */
    public static class Forecast {
        public String cityName;
        public String currTemp;
        public List<Day> days = new ArrayList<>();
    }

    public static class Day {
        public String weather;
        public String low;
        public String high;
    }

    /** a command sent to the watch and the watch's answer ("0" = done) */
    public static class Command {
        public String command;
        public int userId;
        public String content;
        public String time;
        public String retCode;
    }

    public Account account(String account) {
        for (Account a : accounts) {
            if (a.account.equals(account)) {
                return a;
            }
        }
        return null;
    }

    public Account account(int userId) {
        for (Account a : accounts) {
            if (a.userId == userId) {
                return a;
            }
        }
        return null;
    }

    public Watch watch(String sn) {
        for (Watch w : watches) {
            if (w.sn.equals(sn)) {
                return w;
            }
        }
        return null;
    }

    public Watch watchByImei(String imei) {
        for (Watch w : watches) {
            if (w.imei.equals(imei)) {
                return w;
            }
        }
        return null;
    }

    /** the watch the user last switched to, else the first watch the user guards, or null */
    public Watch firstWatch(int userId) {
        Watch current = account(userId).sn == null ? null : watch(account(userId).sn);
        if (current != null && current.guardian(userId) != null) {
            return current;
        }
        for (Watch w : watches) {
            if (w.guardian(userId) != null) {
                return w;
            }
        }
        return null;
    }
}
