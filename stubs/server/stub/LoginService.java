/*
 * Stand-in for the game's login/account service (not a rebuild of it): answers the HTTP
 * account commands that LoginScreen sends, from in-memory state (accounts, server list, notice).
 * Layouts follow LoginScreen's senders and LoginScreen.onMessage / loadServerList.
 *
 * Request payload prefixes (see LoginScreen):
 *   HDR   = i currentState, b 1, b 2, b 2, b 70        HDR4 = the four bytes only
 *   RETRY = b loginCount [+ str lastLoginName when loginCount != 0]
 *   CHAN  = str "333#222#11111#444#555#666#555#666#666#"
 * Server list block SL (loadServerList):
 *   z rankVisible, i accountId, i n, n x { i id, str name, str "host:port", b status(0..4),
 *   b roles (the account's role count there), str notice (non-empty = client shows it, no connect) }
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LoginService {

    /**
     * The account that logged in last: the game socket carries no account, so a socket
     * connection plays the account that logged in before it (one phone per stand-in).
     */
    public volatile Account lastLogin;

    /** One account. The game (socket) side may set lastServerId/lastRoleIndex/roleCounts. */
    public static final class Account {
        public final int id;
        public final String name;
        public String password;
        public String advPassword = "";   // "" = not set yet (cmd 20 sets it)
        public String phone = "";
        public String email = "";
        public String realName = "";
        public byte idType = 0;            // 1 身份证, 2 军官证, 3 护照
        public String idNo = "";
        public boolean frozen = false;
        public int lastServerId = 0;       // 0 = none; used by the reply to cmd 22
        public int lastRoleIndex = -1;     // -1 = none; used by the reply to cmd 22
        public final Map<Integer, Integer> roleCounts = new LinkedHashMap<Integer, Integer>();
        /** The account's roles (GameServer). */
        final List<Role> roles = new ArrayList<Role>();

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    /** One entry of the server list. */
    public static final class ServerEntry {
        public final int id;
        public final String name;
        public byte status;                // index into {"通畅","火爆","繁忙","满员","维护"}
        public String notice;

        ServerEntry(int id, String name, int status, String notice) {
            this.id = id;
            this.name = name;
            this.status = (byte) status;
            this.notice = notice;
        }
    }

    private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final int httpPort;
    private final int gamePort;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<ServerEntry> servers = new ArrayList<ServerEntry>();
    private final Random random = new Random();
    private int nextAccountId = 10001;
    private int nextGuest = 10001;
    private int nextStatus = 1;

    /** A client whose versionCode is below minVersion must update (sub 3); below latestVersion may (sub 2). */
    private int latestVersion = 0;
    private int minVersion = 0;

    private String noticeTitle = "用户协议";
    /** Lines split by CRLF; a leading ' ' means "no scroll list" (registration starts at once). */
    private String noticeText = "欢迎来到江湖。\r\n"
            + "1. 请妥善保管账号和密码，不要告诉他人。\r\n"
            + "2. 建议设置高级密码，用于找回密码和冻结账号。\r\n"
            + "3. 请文明游戏，遵守游戏规则。\r\n"
            + "按“同意”继续注册。";

    public LoginService(int httpPort, int gamePort) {
        this.httpPort = httpPort;
        this.gamePort = gamePort;
        servers.add(new ServerEntry(1, "青龙", 0, ""));
        servers.add(new ServerEntry(2, "白虎", 1, ""));
        servers.add(new ServerEntry(3, "朱雀", 2, ""));
        servers.add(new ServerEntry(4, "玄武", 4, "玄武服务器维护中，请选择其他服务器。"));
        addAccount("demo01", "123456");
        // an account from before a server merge (StandInServer gives it its roles)
        addAccount("merge01", "123456");
    }

    // ------------------------------------------------------------------ state access

    /** Every account. */
    public synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    public synchronized Account find(String name) {
        return accounts.get(name);
    }

    public synchronized Account findById(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public synchronized List<ServerEntry> servers() {
        return servers;
    }

    public synchronized void setVersions(int latest, int min) {
        this.latestVersion = latest;
        this.minVersion = min;
    }

    /** text: CRLF-separated lines, or " " for none (then the client goes straight to registration). */
    public synchronized void setNotice(String title, String text) {
        this.noticeTitle = title;
        this.noticeText = text;
    }

    public String gameAddress() {
        return "127.0.0.1:" + gamePort;
    }

    /** The notice link is sent without "http://": the client adds it. */
    private String link(String path) {
        return "127.0.0.1:" + httpPort + path;
    }

    /** The update link goes to platformRequest as it is, so it carries its scheme. */
    private String downloadUrl() {
        return "http://" + link("/download");
    }

    public synchronized String noticePage() {
        return noticeTitle + "\n\n" + noticeText.trim().replace("\r\n", "\n") + "\n";
    }

    private Account addAccount(String name, String password) {
        Account a = new Account(nextAccountId++, name, password);
        accounts.put(name, a);
        return a;
    }

    // ------------------------------------------------------------------ dispatch

    /**
     * Answers one command. Returns the reply body (without its u16 length), or null for a
     * command this stand-in does not answer.
     */
    public synchronized byte[] handle(int cmd, Wire.In in) throws EOFException {
        Wire.Out out;
        switch (cmd) {
            case 1:
                out = login(in);
                break;
            case 2:
                out = register(in);
                break;
            case 14:
                out = changePassword(in);
                break;
            case 20:
                out = setAdvancedPassword(in);
                break;
            case 21:
                out = freeze(in, true);
                break;
            case 22:
                out = quickEntry(in);
                break;
            case 23:
                out = clientInfo(in);
                break;
            case 26:
                out = recoverPassword(in);
                break;
            case 27:
                out = bindPhone(in);
                break;
            case 28:
                out = unbindPhone(in);
                break;
            case 29:
                out = bindEmail(in);
                break;
            case 30:
                out = unbindEmail(in);
                break;
            case 31:
                out = bindId(in);
                break;
            case 32:
                out = new Wire.Out().writeByte(-32).writeString(noticeTitle)
                        .writeString(noticeText.length() == 0 ? " " : noticeText)
                        .writeString(link("/agreement"));
                log("cmd 32 notice -> -32");
                break;
            case 33:
                out = freeze(in, false);
                break;
            case 34:
                out = new Wire.Out().writeByte(-34).writeByte(1);
                log("cmd 34 -> -34");
                break;
            case 39:
                out = quickAccount(in);
                break;
            default:
                log("cmd " + cmd + " not handled by the stand-in");
                return null;
        }
        if (in.remaining() != 0) {
            log("  warning: cmd " + cmd + " left " + in.remaining() + " unread bytes");
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ common pieces

    private static void readHeader(Wire.In in) throws EOFException {
        in.readInt();
        readHeader4(in);
    }

    private static void readHeader4(Wire.In in) throws EOFException {
        in.readByte();
        in.readByte();
        in.readByte();
        in.readByte();
    }

    private static void readRetry(Wire.In in) throws EOFException {
        if (in.readByte() != 0) {
            in.readString();
        }
    }

    /** 0 = up to date, 2 = update offered, 3 = update required. */
    private int updateLevel(int versionCode) {
        if (versionCode < minVersion) {
            return 3;
        }
        if (versionCode < latestVersion) {
            return 2;
        }
        return 0;
    }

    private String updateMessage(int level) {
        return level == 3 ? "当前版本过低，请下载新版本。" : "发现新版本，是否下载？";
    }

    private void writeServerList(Wire.Out out, Account a) {
        lastLogin = a;
        out.writeBoolean(false);
        out.writeInt(a.id);
        out.writeInt(servers.size());
        for (ServerEntry s : servers) {
            Integer roles = a.roleCounts.get(s.id);
            out.writeInt(s.id);
            out.writeString(s.name);
            out.writeString(gameAddress());
            out.writeByte(s.status);
            out.writeByte(roles == null ? 0 : roles.intValue());
            out.writeString(s.notice);
        }
    }

    /** Checks a login; returns null when it may log in, else the message to show. */
    private String loginProblem(String user, String pass) {
        if (user.length() == 0 || pass.length() == 0) {
            return "请输入用户名和密码。";
        }
        Account a = accounts.get(user);
        if (a == null) {
            return "账号不存在。";
        }
        if (!a.password.equals(pass)) {
            return "密码错误。";
        }
        if (a.frozen) {
            return "账号已冻结，请先解冻。";
        }
        return null;
    }

    private static boolean validName(String s) {
        if (s.length() < 6 || s.length() > 16) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (ALLOWED.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private String suggestName(String taken) {
        for (int n = 1; ; n++) {
            String suffix = Integer.toString(n);
            String base = taken.length() + suffix.length() > 16
                    ? taken.substring(0, 16 - suffix.length()) : taken;
            String candidate = base + suffix;
            if (!accounts.containsKey(candidate)) {
                return candidate;
            }
        }
    }

    private static Wire.Out reply(int type, boolean ok, String msg) {
        return new Wire.Out().writeByte(type).writeByte(ok ? 1 : 0).writeString(msg);
    }

    // ------------------------------------------------------------------ cmd 1, 22, 23

    /** cmd 1: HDR, i version, str user, str pass, str status, str clientId, CHAN. */
    private Wire.Out login(Wire.In in) throws EOFException {
        readHeader(in);
        int version = in.readInt();
        String user = in.readString();
        String pass = in.readString();
        in.readString();
        in.readString();
        in.readString();
        Wire.Out out = new Wire.Out().writeByte(-1);
        int update = updateLevel(version);
        String problem = loginProblem(user, pass);
        if (update == 3) {
            out.writeByte(3).writeString(updateMessage(3)).writeString(downloadUrl());
        } else if (problem != null) {
            out.writeByte(0).writeString(problem);
        } else if (update == 2) {
            out.writeByte(2).writeString(updateMessage(2)).writeString(downloadUrl());
            writeServerList(out, accounts.get(user));
        } else {
            out.writeByte(1);
            writeServerList(out, accounts.get(user));
        }
        log("cmd 1 login " + user + " -> -1 " + (update == 3 ? "3" : problem != null ? "0 " + problem : update == 2 ? "2" : "1"));
        return out;
    }

    /** cmd 22 (stored-account quick entry): same payload as cmd 1. */
    private Wire.Out quickEntry(Wire.In in) throws EOFException {
        readHeader(in);
        int version = in.readInt();
        String user = in.readString();
        String pass = in.readString();
        in.readString();
        in.readString();
        in.readString();
        Wire.Out out = new Wire.Out().writeByte(-22);
        int update = updateLevel(version);
        String problem = loginProblem(user, pass);
        if (update == 3) {
            out.writeByte(3).writeString(updateMessage(3)).writeString(downloadUrl());
        } else if (problem != null) {
            // The client drops this text and sends cmd 1, whose reply shows the reason.
            out.writeByte(0).writeString(problem);
        } else {
            if (update == 2) {
                out.writeByte(2).writeString(updateMessage(2)).writeString(downloadUrl());
            } else {
                out.writeByte(1);
            }
            Account a = accounts.get(user);
            lastLogin = a;
            ServerEntry s = entryServer(a);
            out.writeBoolean(false);
            out.writeInt(a.id);
            out.writeByte(s.id);
            out.writeString(gameAddress());
            out.writeInt(a.lastServerId == s.id ? a.lastRoleIndex : -1);
        }
        log("cmd 22 quick entry " + user + " -> -22 " + (update == 3 ? "3" : problem != null ? "0 " + problem : update == 2 ? "2" : "1"));
        return out;
    }

    /** The account's last server if it is open, else the first open one. */
    private ServerEntry entryServer(Account a) {
        for (ServerEntry s : servers) {
            if (s.id == a.lastServerId && s.notice.length() == 0) {
                return s;
            }
        }
        for (ServerEntry s : servers) {
            if (s.notice.length() == 0 && s.status != 4) {
                return s;
            }
        }
        return servers.get(0);
    }

    /** cmd 23: z true, str platform, b 0x46, str version#user, str status, CHAN. Reply: str status. */
    private Wire.Out clientInfo(Wire.In in) throws EOFException {
        in.readBoolean();
        String platform = in.readString();
        in.readByte();
        String version = in.readString();
        String status = in.readString();
        in.readString();
        if (status.length() == 0) {
            status = "st" + (nextStatus++);
        }
        log("cmd 23 client " + platform + " " + version + " -> 23 " + status);
        return new Wire.Out().writeByte(23).writeString(status);
    }

    // ------------------------------------------------------------------ cmd 2, 39

    /** cmd 2: HDR, str clientId, RETRY, i version, str user, str pass, str status, str nick, b gender, str extra, CHAN. */
    private Wire.Out register(Wire.In in) throws EOFException {
        readHeader(in);
        in.readString();
        readRetry(in);
        int version = in.readInt();
        String user = in.readString();
        String pass = in.readString();
        in.readString();
        in.readString();
        in.readByte();
        in.readString();
        in.readString();
        Wire.Out out = new Wire.Out().writeByte(-2);
        int update = updateLevel(version);
        String result;
        if (update == 3) {
            out.writeByte(3).writeString(updateMessage(3)).writeString(downloadUrl());
            result = "3";
        } else if (!validName(user) || !validName(pass)) {
            out.writeByte(0).writeString("账号和密码只能用6~16位数字或字母组成。");
            result = "0 invalid";
        } else if (accounts.containsKey(user)) {
            String free = suggestName(user);
            out.writeByte(4).writeString("账号" + user + "已被注册，推荐使用" + free + "。").writeString(free);
            result = "4 taken, suggest " + free;
        } else {
            Account a = addAccount(user, pass);
            if (update == 2) {
                out.writeByte(2).writeString(updateMessage(2)).writeString(downloadUrl());
            } else {
                out.writeByte(1);
            }
            writeServerList(out, a);
            result = (update == 2 ? "2" : "1") + " created id " + a.id;
        }
        log("cmd 2 register " + user + " -> -2 " + result);
        return out;
    }

    /**
     * cmd 39 (quick account): HDR, str clientId, RETRY, i version, str status, b 0, str "".
     * Only "must update" is answered with an update prompt: the sub-2 reply carries no
     * account name and password, so the new account could not be used.
     */
    private Wire.Out quickAccount(Wire.In in) throws EOFException {
        readHeader(in);
        in.readString();
        readRetry(in);
        int version = in.readInt();
        in.readString();
        in.readByte();
        in.readString();
        Wire.Out out = new Wire.Out().writeByte(-39);
        if (updateLevel(version) == 3) {
            out.writeByte(3).writeString(updateMessage(3)).writeString(downloadUrl());
            log("cmd 39 quick account -> -39 3");
            return out;
        }
        String name;
        do {
            name = "guest" + (nextGuest++);
        } while (accounts.containsKey(name));
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            pass.append(ALLOWED.charAt(26 + 26 + random.nextInt(10)));
        }
        Account a = addAccount(name, pass.toString());
        out.writeByte(1).writeString(a.name).writeString(a.password);
        writeServerList(out, a);
        log("cmd 39 quick account -> -39 1 " + a.name + "/" + a.password + " id " + a.id);
        return out;
    }

    // ------------------------------------------------------------------ personal centre

    /** cmd 14: b mode (0 password, 1 advanced password), str account, str old, str new. Reply -14: b ok, str msg. */
    private Wire.Out changePassword(Wire.In in) throws EOFException {
        byte mode = in.readByte();
        String user = in.readString();
        String old = in.readString();
        String now = in.readString();
        Account a = accounts.get(user);
        boolean ok = false;
        String msg;
        if (a == null) {
            msg = "账号不存在。";
        } else if (!validName(now)) {
            msg = "密码只能用6~16位数字或字母组成。";
        } else if (mode == 0) {
            if (!a.password.equals(old)) {
                msg = "旧密码错误。";
            } else if (now.equals(a.advPassword)) {
                msg = "密码和高级密码不能相同。";
            } else {
                a.password = now;
                ok = true;
                msg = "密码修改成功，请牢记新密码。";
            }
        } else {
            if (a.advPassword.length() == 0) {
                msg = "该账号还没有设置高级密码。";
            } else if (!a.advPassword.equals(old)) {
                msg = "旧高级密码错误。";
            } else if (now.equals(a.password)) {
                msg = "密码和高级密码不能相同。";
            } else {
                a.advPassword = now;
                ok = true;
                msg = "高级密码修改成功，请牢记新高级密码。";
            }
        }
        log("cmd 14 mode " + mode + " " + user + " -> -14 " + (ok ? 1 : 0) + " " + msg);
        return reply(-14, ok, msg);
    }

    /** Checks account + advanced password; returns null when they match, else the message. */
    private String advProblem(Account a, String adv) {
        if (a == null) {
            return "账号不存在。";
        }
        if (a.advPassword.length() == 0) {
            return "请先设置高级密码。";
        }
        if (!a.advPassword.equals(adv)) {
            return "高级密码错误。";
        }
        return null;
    }

    /** cmd 20: HDR4, str account, str password, str advanced password. Reply -20: str msg. */
    private Wire.Out setAdvancedPassword(Wire.In in) throws EOFException {
        readHeader4(in);
        String user = in.readString();
        String pass = in.readString();
        String adv = in.readString();
        Account a = accounts.get(user);
        String msg;
        if (a == null) {
            msg = "账号不存在。";
        } else if (!a.password.equals(pass)) {
            msg = "密码错误。";
        } else if (a.advPassword.length() != 0) {
            msg = "该账号已设置过高级密码，请使用修改高级密码。";
        } else if (!validName(adv)) {
            msg = "高级密码只能用6~16位数字或字母组成。";
        } else if (adv.equals(a.password)) {
            msg = "密码和高级密码不能相同。";
        } else {
            a.advPassword = adv;
            msg = "高级密码设置成功，请牢记。";
        }
        log("cmd 20 " + user + " -> -20 " + msg);
        return new Wire.Out().writeByte(-20).writeString(msg);
    }

    /**
     * cmd 21 (freeze) / cmd 33 (unfreeze): HDR4, str account, str ID number (the one bound by
     * cmd 31). Reply -21 / -33: str msg. A frozen account is refused by cmd 1 and cmd 22.
     */
    private Wire.Out freeze(Wire.In in, boolean freeze) throws EOFException {
        readHeader4(in);
        String user = in.readString();
        String idNo = in.readString();
        Account a = accounts.get(user);
        String msg;
        if (a == null) {
            msg = "账号不存在。";
        } else if (a.idNo.length() == 0) {
            msg = "该账号未绑定证件，无法" + (freeze ? "冻结。" : "解冻。");
        } else if (!a.idNo.equalsIgnoreCase(idNo)) {
            msg = "证件号码不正确。";
        } else if (a.frozen == freeze) {
            msg = freeze ? "该账号已经是冻结状态。" : "该账号没有被冻结。";
        } else {
            a.frozen = freeze;
            msg = freeze ? "账号已冻结。" : "账号已解冻。";
        }
        int type = freeze ? -21 : -33;
        log("cmd " + (-type) + " " + user + " -> " + type + " " + msg);
        return new Wire.Out().writeByte(type).writeString(msg);
    }

    /** cmd 26: str account, b method (0 phone, 1 email). Reply -26: b ok, str msg. Nothing is sent: the password goes to the log. */
    private Wire.Out recoverPassword(Wire.In in) throws EOFException {
        String user = in.readString();
        byte method = in.readByte();
        Account a = accounts.get(user);
        boolean ok = false;
        String msg;
        if (a == null) {
            msg = "账号不存在。";
        } else if (method == 0 && a.phone.length() == 0) {
            msg = "该账号未绑定手机，无法用手机找回。";
        } else if (method != 0 && a.email.length() == 0) {
            msg = "该账号未绑定邮箱，无法用邮箱找回。";
        } else if (method == 0) {
            ok = true;
            msg = "密码已发送到绑定的手机" + a.phone.substring(0, 3) + "****" + a.phone.substring(7) + "。";
        } else {
            ok = true;
            int at = a.email.indexOf('@');
            msg = "密码已发送到绑定的邮箱" + a.email.charAt(0) + "***" + a.email.substring(at) + "。";
        }
        log("cmd 26 " + user + " method " + method + " -> -26 " + (ok ? 1 : 0) + " " + msg
                + (ok ? " (stand-in: not sent; password is " + a.password + ")" : ""));
        return reply(-26, ok, msg);
    }

    /** cmd 27: str account, str advanced password, str phone. Reply -27: b ok, str msg. */
    private Wire.Out bindPhone(Wire.In in) throws EOFException {
        String user = in.readString();
        String adv = in.readString();
        String phone = in.readString().trim();
        Account a = accounts.get(user);
        String msg = advProblem(a, adv);
        boolean ok = false;
        if (msg != null) {
            // refused
        } else if (a.phone.length() != 0) {
            msg = "该账号已绑定手机，请先解绑。";
        } else if (phone.length() != 11 || !digits(phone)) {
            msg = "手机号不正确。";
        } else {
            a.phone = phone;
            ok = true;
            msg = "手机绑定成功。";
        }
        log("cmd 27 " + user + " -> -27 " + (ok ? 1 : 0) + " " + msg);
        return reply(-27, ok, msg);
    }

    /** cmd 28: str account, str advanced password. Reply -28: b ok, str msg. */
    private Wire.Out unbindPhone(Wire.In in) throws EOFException {
        String user = in.readString();
        String adv = in.readString();
        Account a = accounts.get(user);
        String msg = advProblem(a, adv);
        boolean ok = false;
        if (msg != null) {
            // refused
        } else if (a.phone.length() == 0) {
            msg = "该账号没有绑定手机。";
        } else {
            a.phone = "";
            ok = true;
            msg = "手机解绑成功。";
        }
        log("cmd 28 " + user + " -> -28 " + (ok ? 1 : 0) + " " + msg);
        return reply(-28, ok, msg);
    }

    /** cmd 29: str account, str advanced password, str email. Reply -29: b ok, str msg. */
    private Wire.Out bindEmail(Wire.In in) throws EOFException {
        String user = in.readString();
        String adv = in.readString();
        String mail = in.readString().trim();
        Account a = accounts.get(user);
        String msg = advProblem(a, adv);
        boolean ok = false;
        int at = mail.indexOf('@');
        if (msg != null) {
            // refused
        } else if (a.email.length() != 0) {
            msg = "该账号已绑定邮箱，请先解绑。";
        } else if (at < 1 || at == mail.length() - 1) {
            msg = "邮箱地址不正确。";
        } else {
            a.email = mail;
            ok = true;
            msg = "邮箱绑定成功。";
        }
        log("cmd 29 " + user + " -> -29 " + (ok ? 1 : 0) + " " + msg);
        return reply(-29, ok, msg);
    }

    /** cmd 30: str account, str advanced password. Reply -30: b ok, str msg. */
    private Wire.Out unbindEmail(Wire.In in) throws EOFException {
        String user = in.readString();
        String adv = in.readString();
        Account a = accounts.get(user);
        String msg = advProblem(a, adv);
        boolean ok = false;
        if (msg != null) {
            // refused
        } else if (a.email.length() == 0) {
            msg = "该账号没有绑定邮箱。";
        } else {
            a.email = "";
            ok = true;
            msg = "邮箱解绑成功。";
        }
        log("cmd 30 " + user + " -> -30 " + (ok ? 1 : 0) + " " + msg);
        return reply(-30, ok, msg);
    }

    /** cmd 31: str account, str password, str advanced password, str real name, b type (1..3), str ID number. Reply -31: b ok, str msg. */
    private Wire.Out bindId(Wire.In in) throws EOFException {
        String user = in.readString();
        String pass = in.readString();
        String adv = in.readString();
        String realName = in.readString().trim();
        byte type = in.readByte();
        String idNo = in.readString().trim();
        Account a = accounts.get(user);
        String msg = advProblem(a, adv);
        boolean ok = false;
        if (msg != null) {
            // refused
        } else if (!a.password.equals(pass)) {
            msg = "密码错误。";
        } else if (a.idNo.length() != 0) {
            msg = "该账号已绑定证件。";
        } else if (realName.length() == 0 || idNo.length() == 0 || type < 1 || type > 3) {
            msg = "请填写真实姓名、证件类型和证件号。";
        } else {
            a.realName = realName;
            a.idType = type;
            a.idNo = idNo;
            ok = true;
            msg = "证件绑定成功。";
        }
        log("cmd 31 " + user + " -> -31 " + (ok ? 1 : 0) + " " + msg);
        return reply(-31, ok, msg);
    }

    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    static void log(String line) {
        System.out.println("[stand-in login] " + line);
    }
}
