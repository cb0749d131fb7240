// Stand-in for the watch platform's data: the accounts and watches the platform server keeps.
// Read from seed.json at start; the server changes it in memory while it runs.
package watchplatform;

import java.util.ArrayList;
import java.util.List;

public class Seed {
    public List<Account> accounts = new ArrayList<>();
    public List<Watch> watches = new ArrayList<>();

    /** account = the phone number the user logs in with */
    public static class Account {
        public String account;
        public String password;
        public int userId;
        public String nickName;
        public int sex;
    }

    public static class Watch {
        public String sn;
        public String imei;
        public String nicName;
        public String mobileno;
        /** role 0 = the admin, 1 = a guardian */
        public List<Guardian> guardians = new ArrayList<>();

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

    /** the first watch the user guards, or null */
    public Watch firstWatch(int userId) {
        for (Watch w : watches) {
            if (w.guardian(userId) != null) {
                return w;
            }
        }
        return null;
    }
}
