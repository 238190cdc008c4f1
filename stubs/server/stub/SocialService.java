/*
 * Stand-in game server (not a rebuild of the game's): talking to other players. Chat relayed
 * between the roles online, with one more role the server holds (BOT) that talks back, and the
 * GM who answers messages; mail, friends and blacklists, teams, sworn brotherhood, player cards,
 * the ranking, trades and the market, kept in memory.
 */
package stub;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SocialService implements Service {
    static final int CHAT = 880, CHAT_LINE = 881, MAIL_SEND = 882, MAIL_LIST = 883, MAIL_READ = 884,
            MAIL_OP = 885, FRIENDS = 886, FRIEND_EDIT = 887, TEAM_INVITE = 888, INVITE_ANSWER = 889,
            SWORN_INVITE = 890, SWORN_INVITED = 891, PLAYER_INFO = 892, RANK = 893, TRADE = 894,
            TRADE_OFFER = 895, MARKET = 896, MARKET_OP = 897, ACCOUNT = 898;
    /** The HUD's prompt push (a message box: int code, byte sub, int p1, int p2, byte p3, String). */
    static final int PROMPT = 752;
    /** The team invitation's prompt code (MessageScreen: accept / refuse). */
    static final int PROMPT_TEAM = 58;
    /** Chat channel written to (the client's Catalog.channelNames) -> channel shown (Catalog.labels). */
    private static final int[] PALETTE = {3, 6, 2, 4, 1, 5, 0};
    private static final int PRIVATE = 1, TEAM = 2;
    /** The other role the server holds: always online, it answers. */
    static final Role BOT = new Role(90001, "江湖客", (byte) 1, (byte) 0, (short) 1121, (short) 1131);
    static final String GM = "GM";

    static {
        BOT.level = 30;
        BOT.location = "洛阳城";
    }

    private static final class Mail {
        final int id;
        final String from, title, body, time;
        boolean read, kept;

        Mail(int id, String from, String title, String body) {
            this.id = id;
            this.from = from;
            this.title = title;
            this.body = body;
            this.time = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
        }
    }

    private static final class Goods {
        final int id;
        final String name, seller;
        final short level;
        int bid;
        final int buyout;
        String bidder;

        Goods(int id, String name, short level, int bid, int buyout, String seller) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.bid = bid;
            this.buyout = buyout;
            this.seller = seller;
        }
    }

    private final GameServer server;
    private int nextId = 1;
    /** By role name: friends, blacklist, inbox, team (shared list), sworn brothers, trade partner. */
    private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();
    private final Map<String, List<Mail>> inboxes = new HashMap<String, List<Mail>>();
    private final Map<String, List<String>> teams = new HashMap<String, List<String>>();
    private final Map<String, Set<String>> sworn = new HashMap<String, Set<String>>();
    private final Map<String, String> trades = new HashMap<String, String>();
    /** Open invitations: id -> {inviter, invitee}; team invitations by invitee -> inviter. */
    private final Map<Integer, String[]> swornInvites = new HashMap<Integer, String[]>();
    private final Map<String, String> teamInvites = new HashMap<String, String>();
    private final List<Goods> market = new ArrayList<Goods>();
    private final Map<String, String> weibo = new HashMap<String, String>();

    SocialService(GameServer server) {
        this.server = server;
        // what the other role has put up for sale
        market.add(new Goods(nextId++, "青锋剑", (short) 10, 500, 2000, BOT.name));
        market.add(new Goods(nextId++, "回春丹", (short) 1, 20, 100, BOT.name));
        market.add(new Goods(nextId++, "布衣", (short) 5, 150, 0, BOT.name));
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        if (s.role == null) {
            return false;
        }
        switch (id) {
            case CHAT:
                chat(s, in.readByte(), in.readString(), in.readString(), in.readInt());
                return true;
            case MAIL_SEND:
                sendMail(s, in.readString(), in.readString(), in.readString());
                return true;
            case MAIL_LIST:
                s.send(MAIL_LIST, inbox(s.role.name));
                return true;
            case MAIL_READ:
                readMail(s, in.readInt());
                return true;
            case MAIL_OP:
                mailOp(s, in);
                return true;
            case FRIENDS:
                s.send(FRIENDS, list(s.role.name, in.readByte()));
                return true;
            case FRIEND_EDIT:
                editList(s, in.readByte(), in.readBoolean(), in.readString());
                return true;
            case TEAM_INVITE:
                inviteToTeam(s, in.readString());
                return true;
            case INVITE_ANSWER:
                answer(s, in.readByte(), in.readBoolean(), in.readInt());
                return true;
            case SWORN_INVITE: {
                int n = in.readByte();
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < n; i++) {
                    names.add(in.readString());
                }
                inviteSworn(s, names);
                return true;
            }
            case PLAYER_INFO:
                playerCard(s, in.readInt(), in.readString());
                return true;
            case RANK:
                ranking(s, in.readByte());
                return true;
            case TRADE:
                trade(s, in.readInt(), in.readString());
                return true;
            case TRADE_OFFER:
                offer(s, in);
                return true;
            case MARKET:
                search(s, in);
                return true;
            case MARKET_OP:
                marketOp(s, in);
                return true;
            case ACCOUNT:
                account(s, in);
                return true;
        }
        return false;
    }

    // ---- who is who ----

    /** The sessions playing a role in the world. */
    private List<Session> online() {
        List<Session> list = new ArrayList<Session>();
        for (Session o : server.sessions()) {
            if (o.role != null) {
                list.add(o);
            }
        }
        return list;
    }

    private Session sessionOf(String name) {
        for (Session o : online()) {
            if (o.role.name.equals(name)) {
                return o;
            }
        }
        return null;
    }

    /** A role of any account, or the server's own role; null for none. */
    private Role role(String name) {
        if (BOT.name.equals(name)) {
            return BOT;
        }
        for (LoginService.Account a : server.login.accounts()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    private boolean isOnline(String name) {
        return BOT.name.equals(name) || sessionOf(name) != null;
    }

    private static Set<String> set(Map<String, Set<String>> map, String name) {
        Set<String> set = map.get(name);
        if (set == null) {
            set = new LinkedHashSet<String>();
            map.put(name, set);
        }
        return set;
    }

    // ---- chat ----

    private void chat(Session s, int channel, String text, String target, int mode) {
        if (text.length() == 0 || channel < 0 || channel >= PALETTE.length) {
            return;
        }
        String me = s.role.name;
        log(s, "880 chat channel " + channel + (target.length() > 0 ? " to " + target : "") + ": " + text);
        if (channel == PRIVATE) {
            if (GM.equals(target)) {
                line(s, PALETTE[PRIVATE], s.role.id, me, "对GM说：" + text);
                line(s, PALETTE[PRIVATE], 0, GM, "GM已收到你的留言：" + text);
                return;
            }
            if (role(target) == null || !isOnline(target)) {
                line(s, PALETTE[PRIVATE], 0, GM, "玩家" + target + "不在线，消息没有送到");
                return;
            }
            line(s, PALETTE[PRIVATE], s.role.id, me, "对" + target + "说：" + text);
            if (BOT.name.equals(target)) {
                botHears(s, text);
            } else if (!set(blacklists, target).contains(me)) {
                line(sessionOf(target), PALETTE[PRIVATE], s.role.id, me, text);
            }
            return;
        }
        List<String> team = teams.get(me);
        if (channel == TEAM && team == null) {
            line(s, PALETTE[TEAM], 0, GM, "你还没有队伍");
            return;
        }
        for (Session o : online()) {
            if (channel == TEAM && !team.contains(o.role.name)) {
                continue;
            }
            if (o == s || !set(blacklists, o.role.name).contains(me)) {
                line(o, PALETTE[channel], s.role.id, me, text);
            }
        }
        // the other role answers what it hears
        if (channel != TEAM || team.contains(BOT.name)) {
            for (Session o : online()) {
                if (!set(blacklists, o.role.name).contains(BOT.name)
                        && (channel != TEAM || team.contains(o.role.name))) {
                    line(o, PALETTE[channel], BOT.id, BOT.name, me + "，你说的「" + text + "」我听到了");
                }
            }
        }
    }

    /** A private message to the server's role: it answers; "组队" and "结义" make it invite. */
    private void botHears(Session s, String text) {
        if (text.contains("组队")) {
            teamInvites.put(s.role.name, BOT.name);
            s.send(PROMPT, new Wire.Out().writeInt(PROMPT_TEAM).writeByte(0).writeInt(BOT.id).writeInt(0)
                    .writeByte(0).writeString(BOT.name + "邀请你加入队伍"));
        } else if (text.contains("结义")) {
            int inviteId = nextId++;
            swornInvites.put(inviteId, new String[] {BOT.name, s.role.name});
            s.send(SWORN_INVITED, new Wire.Out().writeInt(inviteId).writeString(BOT.name + "想与你结为异姓兄弟，是否同意？"));
        } else {
            line(s, PALETTE[PRIVATE], BOT.id, BOT.name, "收到你的消息：" + text);
        }
    }

    private static void line(Session to, int palette, int senderId, String sender, String text) {
        if (to != null) {
            to.send(CHAT_LINE, new Wire.Out().writeByte(palette).writeInt(senderId).writeString(sender).writeString(text));
        }
    }

    // ---- mail ----

    private List<Mail> mails(String name) {
        List<Mail> list = inboxes.get(name);
        if (list == null) {
            list = new ArrayList<Mail>();
            inboxes.put(name, list);
        }
        return list;
    }

    private void sendMail(Session s, String to, String title, String body) {
        Wire.Out out = new Wire.Out();
        if (role(to) == null) {
            out.writeByte(0).writeString("收件人" + to + "不存在");
        } else if (set(blacklists, to).contains(s.role.name)) {
            out.writeByte(0).writeString(to + "不接收你的邮件");
        } else {
            mails(to).add(new Mail(nextId++, s.role.name, title, body));
            out.writeByte(1).writeString("邮件已发送给" + to);
            if (BOT.name.equals(to)) {
                // the other role writes back
                mails(s.role.name).add(new Mail(nextId++, BOT.name, "回复：" + title, "你的来信收到了：" + body));
            }
        }
        log(s, "882 mail to " + to + ": " + title);
        s.send(MAIL_SEND, out);
    }

    private Wire.Out inbox(String name) {
        List<Mail> list = mails(name);
        Wire.Out out = new Wire.Out().writeByte(list.size());
        for (Mail m : list) {
            out.writeInt(m.id).writeString(m.title).writeString(m.from).writeString(m.time).writeBoolean(m.read)
                    .writeBoolean(m.kept);
        }
        return out;
    }

    private void readMail(Session s, int id) {
        for (Mail m : mails(s.role.name)) {
            if (m.id == id) {
                m.read = true;
                s.send(MAIL_READ, new Wire.Out().writeBoolean(true).writeInt(m.id).writeString(m.from)
                        .writeString(m.title).writeString(m.time).writeString(m.body));
                return;
            }
        }
        s.send(MAIL_READ, new Wire.Out().writeBoolean(false).writeString("邮件不存在"));
    }

    private void mailOp(Session s, Wire.In in) throws EOFException {
        int op = in.readByte();
        int n = in.readByte();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            ids.add(in.readInt());
        }
        List<Mail> list = mails(s.role.name);
        for (int i = list.size() - 1; i >= 0; i--) {
            Mail m = list.get(i);
            if (ids.contains(m.id)) {
                if (op == 3) {
                    list.remove(i);
                } else {
                    m.kept = op == 1;
                }
            }
        }
        log(s, "885 mail op " + op + " on " + ids);
        s.send(MAIL_OP, inbox(s.role.name));
    }

    // ---- friends and blacklist ----

    private Wire.Out list(String name, int which) {
        Set<String> names = set(which == 0 ? friends : blacklists, name);
        Wire.Out out = new Wire.Out().writeByte(which).writeByte(names.size());
        for (String n : names) {
            Role r = role(n);
            out.writeInt(r == null ? 0 : r.id).writeString(n).writeShort(r == null ? 0 : r.level)
                    .writeBoolean(isOnline(n));
        }
        return out;
    }

    private void editList(Session s, int which, boolean add, String name) {
        Set<String> names = set(which == 0 ? friends : blacklists, s.role.name);
        String listName = which == 0 ? "好友" : "黑名单";
        boolean ok = false;
        String text;
        if (add && role(name) == null) {
            text = "查无此人：" + name;
        } else if (name.equals(s.role.name)) {
            text = "不能把自己加入" + listName;
        } else if (add && names.contains(name)) {
            text = name + "已在" + listName + "中";
        } else if (add) {
            names.add(name);
            // a name is in one of the two lists
            set(which == 0 ? blacklists : friends, s.role.name).remove(name);
            ok = true;
            text = "已将" + name + "加入" + listName;
        } else if (names.remove(name)) {
            ok = true;
            text = "已将" + name + "移出" + listName;
        } else {
            text = name + "不在" + listName + "中";
        }
        log(s, "887 " + listName + (add ? " add " : " remove ") + name + ": " + text);
        s.send(FRIEND_EDIT, new Wire.Out().writeByte(which).writeBoolean(ok).writeString(text));
    }

    // ---- team and sworn brotherhood ----

    private Wire.Out teamReply(String text, String name) {
        List<String> team = teams.get(name);
        Wire.Out out = new Wire.Out().writeString(text).writeByte(team == null ? 0 : team.size());
        if (team != null) {
            for (String n : team) {
                out.writeString(n);
            }
        }
        return out;
    }

    private void join(String leader, String member) {
        List<String> team = teams.get(leader);
        if (team == null) {
            team = new ArrayList<String>();
            team.add(leader);
            teams.put(leader, team);
        }
        if (!team.contains(member)) {
            team.add(member);
        }
        teams.put(member, team);
    }

    private void inviteToTeam(Session s, String name) {
        String me = s.role.name;
        String text;
        List<String> team = teams.get(me);
        if (role(name) == null || !isOnline(name)) {
            text = "玩家" + name + "不在线";
        } else if (team != null && team.contains(name)) {
            text = name + "已在队伍中";
        } else if (BOT.name.equals(name)) {
            join(me, name);
            text = name + "接受了邀请，加入了队伍";
        } else {
            teamInvites.put(name, me);
            Session other = sessionOf(name);
            other.send(PROMPT, new Wire.Out().writeInt(PROMPT_TEAM).writeByte(0).writeInt(s.role.id).writeInt(0)
                    .writeByte(0).writeString(me + "邀请你加入队伍"));
            text = "已向" + name + "发出组队邀请";
        }
        log(s, "888 team invite " + name + ": " + text);
        s.send(TEAM_INVITE, teamReply(text, me));
    }

    private void answer(Session s, int kind, boolean accept, int id) {
        String me = s.role.name;
        String text;
        if (kind == 0) {
            String inviter = teamInvites.remove(me);
            if (inviter == null) {
                text = "邀请已经失效";
            } else if (!accept) {
                text = "你拒绝了" + inviter + "的组队邀请";
                line(sessionOf(inviter), PALETTE[TEAM], 0, GM, me + "拒绝了你的组队邀请");
            } else {
                join(inviter, me);
                text = "你加入了" + inviter + "的队伍";
                Session leader = sessionOf(inviter);
                if (leader != null) {
                    leader.send(TEAM_INVITE, teamReply(me + "加入了队伍", inviter));
                }
            }
        } else {
            String[] invite = swornInvites.remove(id);
            if (invite == null || !invite[1].equals(me)) {
                text = "邀请已经失效";
            } else if (!accept) {
                text = "你拒绝了" + invite[0] + "的结义邀请";
            } else {
                set(sworn, me).add(invite[0]);
                set(sworn, invite[0]).add(me);
                text = "你与" + invite[0] + "结为异姓兄弟";
                Session other = sessionOf(invite[0]);
                if (other != null) {
                    other.send(SWORN_INVITE, new Wire.Out().writeString(me + "与你结为异姓兄弟"));
                }
            }
        }
        log(s, "889 answer kind " + kind + " " + accept + ": " + text);
        s.send(INVITE_ANSWER, teamReply(text, me));
    }

    private void inviteSworn(Session s, List<String> names) {
        String me = s.role.name;
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            if (text.length() > 0) {
                text.append("；");
            }
            if (name.equals(me)) {
                text.append("不能与自己结义");
            } else if (role(name) == null || !isOnline(name)) {
                text.append("玩家").append(name).append("不在线");
            } else if (set(sworn, me).contains(name)) {
                text.append("你与").append(name).append("已是兄弟");
            } else if (BOT.name.equals(name)) {
                set(sworn, me).add(name);
                set(sworn, name).add(me);
                text.append(name).append("同意与你结为异姓兄弟");
            } else {
                int inviteId = nextId++;
                swornInvites.put(inviteId, new String[] {me, name});
                sessionOf(name).send(SWORN_INVITED, new Wire.Out().writeInt(inviteId)
                        .writeString(me + "想与你结为异姓兄弟，是否同意？"));
                text.append("已向").append(name).append("发出结义邀请");
            }
        }
        log(s, "890 sworn " + names + ": " + text);
        s.send(SWORN_INVITE, new Wire.Out().writeString(text.toString()));
    }

    // ---- cards and ranking ----

    private void playerCard(Session s, int id, String name) {
        Role r = role(name);
        Wire.Out out = new Wire.Out();
        if (r == null) {
            out.writeBoolean(false).writeString("查无此人：" + name);
        } else {
            List<String> team = teams.get(r.name);
            String[] lines = {
                "名字：" + r.name,
                "等级：" + r.level,
                "门派：" + r.occupation,
                "性别：" + (r.gender == 0 ? "男" : "女"),
                "所在：" + r.location,
                "队伍：" + (team == null ? "无" : team.size() + "人"),
                "结义兄弟：" + set(sworn, r.name).size() + "人",
                "状态：" + (isOnline(r.name) ? "在线" : "离线")
            };
            out.writeBoolean(true).writeString(r.name).writeByte(lines.length);
            for (String l : lines) {
                out.writeString(l);
            }
        }
        s.send(PLAYER_INFO, out);
    }

    private void ranking(Session s, int board) {
        List<Role> all = new ArrayList<Role>();
        all.add(BOT);
        for (LoginService.Account a : server.login.accounts()) {
            all.addAll(a.roles);
        }
        java.util.Collections.sort(all, new java.util.Comparator<Role>() {
            public int compare(Role a, Role b) {
                return a.level != b.level ? b.level - a.level : a.id - b.id;
            }
        });
        int n = Math.min(all.size(), 10);
        Wire.Out out = new Wire.Out().writeString("等级排行榜").writeByte(n);
        for (int i = 0; i < n; i++) {
            Role r = all.get(i);
            out.writeString(r.name).writeShort(r.level).writeString(isOnline(r.name) ? "在线" : "离线");
        }
        s.send(RANK, out);
    }

    // ---- trade ----

    private void trade(Session s, int id, String name) {
        Wire.Out out = new Wire.Out();
        if (role(name) == null || !isOnline(name)) {
            out.writeBoolean(false).writeString("玩家" + name + "不在线");
        } else if (name.equals(s.role.name)) {
            out.writeBoolean(false).writeString("不能与自己交易");
        } else if (trades.containsKey(s.role.name)) {
            out.writeBoolean(false).writeString("你正在与" + trades.get(s.role.name) + "交易");
        } else {
            trades.put(s.role.name, name);
            out.writeBoolean(true).writeString(name + "同意与你交易");
        }
        log(s, "894 trade with " + name);
        s.send(TRADE, out);
    }

    private void offer(Session s, Wire.In in) throws EOFException {
        boolean confirm = in.readBoolean();
        int money = in.readInt();
        int n = in.readByte();
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < n; i++) {
            slots.append(i == 0 ? "" : ",").append(in.readByte());
        }
        String partner = trades.remove(s.role.name);
        Wire.Out out = new Wire.Out();
        if (partner == null) {
            out.writeBoolean(true).writeString("交易已经结束");
        } else if (!confirm) {
            out.writeBoolean(true).writeString("你取消了与" + partner + "的交易");
        } else if (money == 0 && n == 0) {
            trades.put(s.role.name, partner);
            out.writeBoolean(false).writeString("请先放入物品或金钱");
        } else {
            out.writeBoolean(true).writeString("交易完成：你交给" + partner + (n > 0 ? n + "件物品" : "")
                    + (n > 0 && money > 0 ? "和" : "") + (money > 0 ? money + "银" : ""));
        }
        log(s, "895 trade offer " + confirm + " money " + money + " slots [" + slots + "]");
        s.send(TRADE_OFFER, out);
    }

    // ---- market ----

    private void search(Session s, Wire.In in) throws EOFException {
        String name = in.readString();
        int min = in.readInt();
        int max = in.readInt();
        for (int i = 0; i < 5; i++) {
            in.readByte();
        }
        in.readBoolean();
        List<Goods> found = new ArrayList<Goods>();
        for (Goods g : market) {
            if ((name.length() == 0 || g.name.contains(name)) && (min < 0 || g.level >= min) && (max < 0 || g.level <= max)) {
                found.add(g);
            }
        }
        Wire.Out out = new Wire.Out().writeByte(found.size());
        for (Goods g : found) {
            out.writeInt(g.id).writeString(g.name).writeShort(g.level).writeInt(g.bid).writeInt(g.buyout)
                    .writeString(g.seller).writeBoolean(g.seller.equals(s.role.name));
        }
        log(s, "896 market search '" + name + "' -> " + found.size());
        s.send(MARKET, out);
    }

    private Goods goods(int id) {
        for (Goods g : market) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private void marketOp(Session s, Wire.In in) throws EOFException {
        int op = in.readByte();
        String me = s.role.name;
        boolean ok = false;
        String text;
        if (op == 2) {
            short level = in.readShort();
            String name = in.readString();
            in.readByte();
            int start = in.readInt();
            int buyout = in.readInt();
            int seconds = in.readInt();
            market.add(new Goods(nextId++, name, level, start, buyout, me));
            ok = true;
            text = name + "已上架，拍卖" + seconds / 3600 + "小时";
        } else {
            Goods g = goods(in.readInt());
            if (g == null) {
                text = "物品已经下架";
            } else if (op == 0) {
                int amount = in.readInt();
                if (g.seller.equals(me)) {
                    text = "不能对自己的物品出价";
                } else if (amount <= g.bid) {
                    text = "出价必须高于当前价" + g.bid + "银";
                } else {
                    g.bid = amount;
                    g.bidder = me;
                    ok = true;
                    text = "你对" + g.name + "出价" + amount + "银";
                }
            } else if (op == 1) {
                if (g.seller.equals(me)) {
                    text = "不能购买自己的物品";
                } else if (g.buyout == 0) {
                    text = g.name + "没有一口价";
                } else {
                    market.remove(g);
                    ok = true;
                    text = "你以" + g.buyout + "银买下了" + g.name;
                }
            } else if (!g.seller.equals(me)) {
                text = "这不是你的物品";
            } else if (g.bidder == null) {
                text = "还没有人出价";
            } else {
                market.remove(g);
                ok = true;
                text = g.name + "以" + g.bid + "银卖给了" + g.bidder;
            }
        }
        log(s, "897 market op " + op + ": " + text);
        s.send(MARKET_OP, new Wire.Out().writeBoolean(ok).writeString(text));
    }

    // ---- account forms ----

    private void account(Session s, Wire.In in) throws EOFException {
        int kind = in.readByte();
        String text;
        switch (kind) {
            case 0:
                text = "帐号" + (s.account == null ? "" : s.account.name) + "已经是注册帐号";
                break;
            case 1: {
                String password = in.readString();
                if (s.account == null) {
                    text = "没有登录的帐号";
                } else {
                    s.account.advPassword = password;
                    text = "高级密码设置成功";
                }
                break;
            }
            case 2: {
                String user = in.readString();
                weibo.put(s.role.name, user);
                text = "微博帐号" + user + "绑定成功";
                break;
            }
            default:
                in.readByte();
                in.readByte();
                text = "你的答案「" + in.readString() + "」已提交";
        }
        log(s, "898 account " + kind + ": " + text);
        s.send(ACCOUNT, new Wire.Out().writeString(text));
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": social " + what);
    }
}
