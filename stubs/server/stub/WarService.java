/*
 * Stand-in game server (not a rebuild of the game's): city war (550-561: schedule, city list,
 * sign-up and siege bids, battlefield commanders), the city list's menu (816 declare war, 817
 * enter the guild base) and the top-eight list with its bets (597, 617), from in-memory state.
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WarService implements Service {
    /** The lowest bid the siege accepts. */
    static final int START_PRICE = 1000;
    /** Funds a role may bid with. */
    static final int FUNDS = 100000;
    private static final String[] SCHEDULE = {"周一至周五", "报名与竞价", "周六 20:00", "公布攻城帮派", "周日 20:00", "攻城战"};

    static final class City {
        final int id;
        final String name;
        /** 1 signing up, 0 closed. */
        byte status;
        String signup = "";
        int bid;
        int bidderRole;

        City(int id, String name, int status) {
            this.id = id;
            this.name = name;
            this.status = (byte) status;
        }
    }

    static final class Field {
        final int id;
        int commanderId;
        String commanderName = "";
        int deputyId;
        String deputyName = "";

        Field(int id) {
            this.id = id;
        }
    }

    private final GameServer server;
    private final List<City> cities = new ArrayList<City>();
    private final List<Field> fields = new ArrayList<Field>();
    /** Roles signed up for the siege. */
    private final List<Integer> signedUp = new ArrayList<Integer>();
    /** Each role's last siege bid. */
    private final Map<Integer, Integer> lastBid = new HashMap<Integer, Integer>();
    /** The top-eight list as last sent to each role (role ids), and the bets: bettor -> (player id -> amount). */
    private final Map<Integer, List<Role>> topSent = new HashMap<Integer, List<Role>>();
    private final Map<Integer, Map<Integer, Integer>> bets = new HashMap<Integer, Map<Integer, Integer>>();

    WarService(GameServer server) {
        this.server = server;
        City luoyang = new City(1, "洛阳", 1);
        // a rival guild's bid, which a lower bid does not beat
        luoyang.signup = "青龙帮";
        luoyang.bid = 3000;
        cities.add(luoyang);
        cities.add(new City(2, "长安", 1));
        cities.add(new City(3, "襄阳", 0));
        fields.add(new Field(1));
        fields.add(new Field(2));
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 550:
                schedule(s);
                return true;
            case 551:
                bid(s, in.readInt());
                return true;
            case 552:
                cityList(s);
                return true;
            case 553:
                signUp(s);
                return true;
            case 554:
                mySignUp(s);
                return true;
            case 555:
                highestBid(s);
                return true;
            case 557:
                fieldList(s);
                return true;
            case 558:
                candidates(s);
                return true;
            case 559:
                appoint(s, in.readInt(), in.readByte(), in.readInt());
                return true;
            case 561:
                in.readInt();
                s.send(561, new Wire.Out().writeByte(signedUp.size()).writeString("已报名攻城的帮派：" + signedUp.size() + "个。"));
                return true;
            case 816:
                in.readByte();
                in.readByte();
                declareWar(s, in.readInt());
                return true;
            case 817:
                enterBase(s, in.readInt());
                return true;
            case 597:
                topEight(s);
                return true;
            case 617:
                bet(s, in.readInt(), in.readInt(), in.readInt());
                return true;
        }
        return false;
    }

    private int roleId(Session s) {
        return s.role == null ? 0 : s.role.id;
    }

    private String roleName(Session s) {
        return s.role == null ? "" : s.role.name;
    }

    /** 550: the schedule rows, then the siege's start price, the role's funds and last bid. */
    private void schedule(Session s) {
        int role = roleId(s);
        Wire.Out out = new Wire.Out().writeByte(SCHEDULE.length);
        for (String label : SCHEDULE) {
            out.writeString(label);
        }
        int highest = highest();
        out.writeByte(1).writeString(highest > 0 ? "当前最高出价：" + highest : "尚无帮派出价");
        // the client reads: skipped int, funds (startTime), last bid (endTime), start price (interval)
        out.writeInt(0).writeInt(fundsOf(role)).writeInt(lastBidOf(role)).writeInt(START_PRICE);
        log(s, "550 schedule");
        s.send(550, out);
    }

    /** The funds a role may bid with (its guild's funds; the same for every role here). */
    private int fundsOf(int role) {
        return FUNDS;
    }

    private int lastBidOf(int role) {
        Integer b = lastBid.get(role);
        return b == null ? 0 : b;
    }

    private int highest() {
        int h = 0;
        for (City c : cities) {
            h = Math.max(h, c.bid);
        }
        return h;
    }

    /** The city the siege bids go to: the first that takes sign-ups. */
    private City siegeCity() {
        for (City c : cities) {
            if (c.status == 1) {
                return c;
            }
        }
        return null;
    }

    /** 551: a siege bid; not above the highest bid (or below the start price, or above the funds) is refused. */
    private void bid(Session s, int amount) {
        int role = roleId(s);
        City c = siegeCity();
        String text;
        byte ok = 0;
        if (c == null) {
            text = "当前没有可以竞价的城池。";
        } else if (!signedUp.contains(role)) {
            text = "请先报名参加城战。";
        } else if (amount < START_PRICE) {
            text = "出价不能低于起拍价" + START_PRICE + "。";
        } else if (amount <= c.bid) {
            text = "出价低于当前最高出价" + c.bid + "，竞价失败。";
        } else if (amount > fundsOf(role)) {
            text = "帮派资金不足。";
        } else {
            lastBid.put(role, amount);
            c.bid = amount;
            c.bidderRole = role;
            c.signup = roleName(s);
            ok = 1;
            text = "竞价成功，" + c.name + "当前最高出价：" + amount + "。";
        }
        log(s, "551 bid " + amount + " -> " + text);
        s.send(551, new Wire.Out().writeByte(ok).writeString(text));
    }

    /** 552: each city with its status, who signed up (the highest bidder) and the highest bid. */
    private void cityList(Session s) {
        Wire.Out out = new Wire.Out().writeByte(cities.size());
        for (City c : cities) {
            out.writeByte(c.status).writeInt(c.id).writeString(c.name).writeString(c.signup).writeInt(c.bid);
        }
        log(s, "552 city list");
        s.send(552, out);
    }

    /** 553: sign up for the siege. */
    private void signUp(Session s) {
        int role = roleId(s);
        Wire.Out out = new Wire.Out();
        if (siegeCity() == null) {
            out.writeBoolean(false).writeString("城战报名已经结束。");
        } else if (signedUp.contains(role)) {
            out.writeBoolean(false).writeString("你已经报名了。");
        } else {
            signedUp.add(role);
            out.writeBoolean(true);
        }
        log(s, "553 sign up");
        s.send(553, out);
    }

    /** 554: the role's sign-up and bid. */
    private void mySignUp(Session s) {
        int role = roleId(s);
        String text = signedUp.contains(role)
                ? "已报名，当前出价：" + lastBidOf(role) + "。"
                : "尚未报名城战。";
        s.send(554, new Wire.Out().writeString(text));
    }

    /** 555: the highest bid of the siege. */
    private void highestBid(Session s) {
        City c = siegeCity();
        String text = c == null ? "当前没有可以竞价的城池。"
                : c.bid > 0 ? c.name + "当前最高出价：" + c.bid + "（" + c.signup + "）。" : c.name + "尚无出价。";
        s.send(555, new Wire.Out().writeString(text));
    }

    /** 557: the battlefields with their commander and deputy. */
    private void fieldList(Session s) {
        Wire.Out out = new Wire.Out().writeBoolean(true).writeByte(fields.size());
        for (Field f : fields) {
            out.writeInt(f.id).writeInt(f.commanderId).writeString(f.commanderName).writeInt(f.deputyId)
                    .writeString(f.deputyName);
        }
        log(s, "557 battlefields");
        s.send(557, out);
    }

    /** All roles of all accounts. */
    private List<Role> allRoles() {
        List<Role> roles = new ArrayList<Role>();
        for (LoginService.Account a : server.login.accounts()) {
            roles.addAll(a.roles);
        }
        return roles;
    }

    private Role findRole(int roleId) {
        for (Role r : allRoles()) {
            if (r.id == roleId) {
                return r;
            }
        }
        return null;
    }

    /** 558: who may command (the members: here every role). */
    private void candidates(Session s) {
        List<Role> roles = allRoles();
        Wire.Out out = new Wire.Out();
        if (roles.isEmpty()) {
            out.writeBoolean(false).writeString("没有可以任命的成员。");
        } else {
            out.writeBoolean(true).writeInt(roles.size());
            for (Role r : roles) {
                out.writeInt(r.id).writeString(r.name).writeInt(r.level);
            }
        }
        log(s, "558 candidates -> " + roles.size());
        s.send(558, out);
    }

    /** 559: appoint a commander (mode 1) or deputy (mode 0) of a battlefield. */
    private void appoint(Session s, int fieldId, byte mode, int roleId) {
        Field f = null;
        for (Field x : fields) {
            if (x.id == fieldId) {
                f = x;
            }
        }
        Role r = findRole(roleId);
        Wire.Out out = new Wire.Out();
        if (f == null || r == null) {
            out.writeBoolean(false).writeString("任命失败。");
        } else if (mode == 1) {
            f.commanderId = r.id;
            f.commanderName = r.name;
            out.writeBoolean(true).writeString("已任命" + r.name + "为战场" + f.id + "的指挥使。");
        } else {
            f.deputyId = r.id;
            f.deputyName = r.name;
            out.writeBoolean(true).writeString("已任命" + r.name + "为战场" + f.id + "的副指挥。");
        }
        log(s, "559 appoint field " + fieldId + " mode " + mode + " role " + roleId);
        s.send(559, out);
    }

    private City city(int cityId) {
        for (City c : cities) {
            if (c.id == cityId) {
                return c;
            }
        }
        return null;
    }

    private void declareWar(Session s, int cityId) {
        City c = city(cityId);
        String text = c == null ? "没有这座城池。"
                : c.bidderRole == roleId(s) ? "已向" + c.name + "宣战。" : "只有出价最高的帮派才能向" + c.name + "宣战。";
        log(s, "816 declare war " + cityId + " -> " + text);
        s.send(816, new Wire.Out().writeString(text));
    }

    private void enterBase(Session s, int cityId) {
        City c = city(cityId);
        String text = c == null ? "没有这座城池。"
                : c.bidderRole == roleId(s) ? "进入" + c.name + "帮派驻地。" : "你的帮派在" + c.name + "没有驻地。";
        log(s, "817 enter base " + cityId + " -> " + text);
        s.send(817, new Wire.Out().writeString(text));
    }

    /** 597: the eight roles of highest level. */
    private void topEight(Session s) {
        List<Role> roles = allRoles();
        Collections.sort(roles, new Comparator<Role>() {
            public int compare(Role a, Role b) {
                return b.level != a.level ? b.level - a.level : a.id - b.id;
            }
        });
        if (roles.size() > 8) {
            roles = new ArrayList<Role>(roles.subList(0, 8));
        }
        topSent.put(roleId(s), roles);
        Wire.Out out = new Wire.Out().writeInt(roles.size());
        for (Role r : roles) {
            out.writeInt(r.id).writeString(r.name).writeInt(r.level);
        }
        log(s, "597 top eight -> " + roles.size());
        s.send(597, out);
    }

    /**
     * 617: a bet on the player at that row of the list last sent, paid from the role's gold (the
     * amount in the gold's units: 100 make one gold coin); the new gold follows (819). 617 has no
     * reply: what the player is told comes as a notice (751).
     */
    private void bet(Session s, int index, int amount, int bettor) {
        List<Role> sent = topSent.get(roleId(s));
        if (sent == null || index < 0 || index >= sent.size() || amount <= 0 || s.role == null) {
            log(s, "617 bet refused (row " + index + ", " + amount + ")");
            return;
        }
        if (amount > s.role.gold) {
            log(s, "617 bet " + amount + " refused: gold " + s.role.gold);
            s.send(HudService.NOTICE, new Wire.Out().writeByte(0).writeString("金币不足，押注失败。"));
            return;
        }
        Role on = sent.get(index);
        s.role.gold -= amount;
        Wire.Out gold = new Wire.Out();
        FamilyService.writeGold(gold, s.role.gold);
        s.send(819, gold);
        s.send(HudService.NOTICE, new Wire.Out().writeByte(0).writeString("押注成功：" + on.name + " " + amount / 100 + "金币。"));
        Map<Integer, Integer> mine = bets.get(roleId(s));
        if (mine == null) {
            mine = new HashMap<Integer, Integer>();
            bets.put(roleId(s), mine);
        }
        Integer before = mine.get(on.id);
        mine.put(on.id, (before == null ? 0 : before) + amount);
        log(s, "617 bet " + amount + " on " + on.name + " -> " + mine.get(on.id));
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.role == null ? "-" : s.role.name) + ": " + what);
    }
}
