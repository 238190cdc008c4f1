/*
 * Stand-in game server (not a rebuild of the game's): growing the character. Acupoints (364-367,
 * the charts are the client's /data/chart/<meridian>.bin), training (851, 406-408) and gas
 * (636-639), answered from each role's State. Ids of ours the client's code doesn't show:
 *   850 the role's growth state, pushed on entering the world (17, which RoleService answers)
 *       and before the reply to 367: long cultivation, long cap, long power, byte n, n acupoints
 *       (ItemInfo: short id, String name, byte max level, byte max level, byte level, byte level,
 *       short icon, byte 0), then the 15 ring slots (boolean present, GAS)
 *   851 the training list: request empty; reply byte n, n x {int id, String name, short icon,
 *       byte level, boolean active, int proficiency in tenths of a percent}
 *   852 gases that entered or left slots of the gas store (the client's GameApp.gasBag, the gas
 *       sea; not the items' bag): byte n, n x {byte slot, boolean present, GAS}
 * 821 (the items' detail request) is answered here for a gas: source 0 with kind 5, or source 12.
 * GAS = String name, byte quality, short icon, byte category (70 + ring type), byte level,
 *       int exp, int exp of the next level, int gas value.
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class GrowthService implements Service {
    /** Gases are items of categories 70..74 (the client's ImageLoader.categoryOf). */
    static final int GAS_CATEGORY = 70;
    /** The gas store's slots the stand-in uses. */
    static final int GAS_SLOT_FIRST = 20;
    static final int GAS_SLOT_END = 40;

    private static final String[] GAS_NAMES = {"精元之气", "灵元之气", "玄元之气", "真元之气", "混元之气"};
    private static final String[] REALMS = {"精固", "气固", "意定", "魄伏", "魂藏"};
    private static final String[] QUALITIES = {"白色", "绿色", "蓝色", "紫色", "橙色"};

    /** One acupoint: its chart place is in the client's chart file, the rest is here. */
    static final class Point {
        final int id;
        final String name;
        final int icon;
        final int levelReq;
        final int step;
        /** The cultivation cost of each level; the count is the point's total levels. */
        final int[] costs;
        final int[] prereqs;
        /** All prerequisites must be full (or the golden needle used). */
        final boolean special;
        /** 0 an active skill, 1 a passive one. */
        final int layer;

        Point(int id, String name, int icon, int levelReq, int step, int[] costs, int[] prereqs, boolean special,
                int layer) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.levelReq = levelReq;
            this.step = step;
            this.costs = costs;
            this.prereqs = prereqs;
            this.special = special;
            this.layer = layer;
        }
    }

    /** The meridians (tab name, chart id) and their points, in the chart files' node order. */
    static final String[] MERIDIANS = {"任脉", "督脉"};
    static final Point[][] CHARTS = {
        {
            new Point(101, "承浆", 3000, 1, 1, new int[] {10, 20, 40}, new int[0], false, 1),
            new Point(102, "廉泉", 3001, 1, 1, new int[] {15, 30, 45}, new int[] {101}, false, 1),
            new Point(103, "天突", 3002, 2, 2, new int[] {20, 40, 60}, new int[] {102}, false, 0),
            new Point(104, "璇玑", 3003, 2, 2, new int[] {20, 40, 60}, new int[] {102}, false, 1),
            new Point(105, "膻中", 3004, 3, 2, new int[] {50, 60, 70, 80, 90}, new int[] {103, 104}, true, 0),
        },
        {
            new Point(201, "长强", 3005, 1, 1, new int[] {10, 20, 40}, new int[0], false, 1),
            new Point(202, "腰俞", 3006, 1, 1, new int[] {15, 30, 45}, new int[] {201}, false, 1),
            new Point(203, "命门", 3007, 2, 2, new int[] {25, 50, 75}, new int[] {202}, false, 0),
            new Point(204, "灵台", 3008, 2, 2, new int[] {25, 50, 75}, new int[] {202}, false, 1),
        },
    };

    /** A gas (an item of tier 5 on the client). */
    static final class Gas {
        String name;
        int quality;
        int type;
        int level = 1;
        int exp;

        Gas(int type, int quality) {
            this.type = type;
            this.quality = quality;
            this.name = GAS_NAMES[type];
        }

        int expMax() {
            return 100 * level;
        }

        int value() {
            return 10 * (quality + 1) * level;
        }

        void write(Wire.Out out) {
            out.writeString(name).writeByte(quality).writeShort(3020 + type).writeByte(GAS_CATEGORY + type)
                    .writeByte(level).writeInt(exp).writeInt(expMax()).writeInt(value());
        }
    }

    /** A training entry. */
    static final class Training {
        final int id;
        final String name;
        final int icon;
        int level;
        int proficiency;
        final String[] effects;

        Training(int id, String name, int icon, int level, String[] effects) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.level = level;
            this.effects = effects;
        }
    }

    /** A role's growth. */
    static final class State {
        long cultivation = 500;
        long cultivationCap = 1000;
        long power;
        /** Acupoint id to level (opened points only). */
        final Map<Integer, Integer> points = new TreeMap<Integer, Integer>();
        final Gas[] ring = new Gas[15];
        /** Gas store slot to gas: the role's gases that are not in the ring. */
        final Map<Integer, Gas> gasBag = new TreeMap<Integer, Gas>();
        final boolean[] realmOpen = {true, true, false, false, false};
        int realm;
        int summons;
        final List<Training> trainings = new ArrayList<Training>();
        /** Id of the training in use, 0 for none. */
        int activeTraining;

        State() {
            gasBag.put(GAS_SLOT_FIRST, new Gas(0, 0));
            gasBag.put(GAS_SLOT_FIRST + 1, new Gas(1, 1));
            gasBag.put(GAS_SLOT_FIRST + 2, new Gas(0, 0));
            gasBag.put(GAS_SLOT_FIRST + 3, new Gas(3, 1));
            ring[0] = new Gas(0, 1);
            trainings.add(new Training(1, "易筋经", 3010, 1, new String[] {"内力上限+50", "每秒回复内力+2"}));
            trainings.add(new Training(2, "洗髓经", 3011, 2, new String[] {"生命上限+80", "受到伤害-2%"}));
            trainings.add(new Training(3, "太极心法", 3012, 1, new String[] {"闪避+3%", "移动速度+5%"}));
        }
    }

    private final GameServer server;

    GrowthService(GameServer server) {
        this.server = server;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        if (id == 17) {
            // Entering the world: the growth state goes first; RoleService answers 17.
            Role r = findRole(s, in.readInt());
            if (r != null && !r.mustRename) {
                pushState(s, r);
                pushBag(s, r, new ArrayList<Integer>(r.growth.gasBag.keySet()));
            }
            return false;
        }
        if (s.role == null) {
            return false;
        }
        Role r = s.role;
        switch (id) {
            case 367:
                pushState(s, r);
                openChart(s, r);
                return true;
            case 365:
                selectMeridian(s, r, in.readShort());
                return true;
            case 364:
                upgrade(s, r, in.readShort(), in.readByte());
                return true;
            case 366:
                detail(s, r, in.readShort());
                return true;
            case 851:
                s.send(851, trainingList(r, true));
                log(s, "851 training list");
                return true;
            case 406:
                trainingDetail(s, r, in.readInt());
                return true;
            case 407:
                startTraining(s, r, in.readInt());
                return true;
            case 408:
                r.growth.activeTraining = 0;
                log(s, "408 stop training");
                s.send(408, trainingList(r, false));
                return true;
            case 636:
                refine(s, r, in.readByte());
                return true;
            case 637:
                gather(s, r, in);
                return true;
            case 638:
                absorb(s, r, in);
                return true;
            case 639:
                absorbInfo(s, r, in.readByte(), in.readByte());
                return true;
            case 821: {
                // the items' detail request, for a gas: source 0 kind 5 (a gas store slot) or
                // source 12 (kind the ring slot, index its owner); other items go on to ItemService
                int source = in.readByte();
                int kind = in.readByte();
                int index = in.readInt();
                if (source == 12) {
                    gasInfo(s, index == r.id || index == 0 ? target(r.growth, 1, kind) : null);
                    return true;
                }
                if (source == 0 && kind == 5) {
                    gasInfo(s, target(r.growth, 0, index));
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static Role findRole(Session s, int roleId) {
        if (s.account != null) {
            for (Role r : s.account.roles) {
                if (r.id == roleId) {
                    return r;
                }
            }
        }
        return null;
    }

    private static Wire.Out writeLong(Wire.Out out, long v) {
        return out.writeInt((int) (v >> 32)).writeInt((int) v);
    }

    // ---- acupoints ----

    static Point point(int id) {
        for (Point[] chart : CHARTS) {
            for (Point p : chart) {
                if (p.id == id) {
                    return p;
                }
            }
        }
        return null;
    }

    private static int level(State g, int id) {
        Integer l = g.points.get(id);
        return l == null ? 0 : l;
    }

    private void pushState(Session s, Role r) {
        State g = r.growth;
        Wire.Out out = new Wire.Out();
        writeLong(out, g.cultivation);
        writeLong(out, g.cultivationCap);
        writeLong(out, g.power);
        out.writeByte(g.points.size());
        for (Map.Entry<Integer, Integer> e : g.points.entrySet()) {
            Point p = point(e.getKey());
            int l = e.getValue();
            out.writeShort(p.id).writeString(p.name).writeByte(p.costs.length).writeByte(p.costs.length)
                    .writeByte(l).writeByte(l).writeShort(p.icon).writeByte(0);
        }
        for (Gas gas : g.ring) {
            out.writeBoolean(gas != null);
            if (gas != null) {
                gas.write(out);
            }
        }
        s.send(850, out);
    }

    /** The tabs and options, then the first meridian's chart (AcupointPanel.load). */
    private void openChart(Session s, Role r) {
        Wire.Out out = new Wire.Out().writeByte(1);
        out.writeString("使用金针").writeString("使用金针可直接打通需要前置穴道全部点满的穴位，确定使用吗？")
                .writeString("已选择使用金针");
        out.writeString("取消金针").writeString("不再使用金针。").writeString("已取消使用金针");
        out.writeByte(MERIDIANS.length);
        for (int i = 0; i < MERIDIANS.length; i++) {
            out.writeString(MERIDIANS[i]).writeShort(i + 1);
        }
        out.writeShort(1);
        writeChart(out, r, 1);
        out.writeShort(CHARTS[0][0].id);
        log(s, "367 acupoint chart");
        s.send(367, out);
    }

    private void selectMeridian(Session s, Role r, int meridian) {
        Wire.Out out = new Wire.Out();
        if (meridian < 1 || meridian > CHARTS.length) {
            out.writeByte(0).writeString("没有这条经脉。");
        } else {
            out.writeByte(1);
            writeChart(out, r, meridian);
            out.writeShort(CHARTS[meridian - 1][0].id);
        }
        log(s, "365 meridian " + meridian);
        s.send(365, out);
    }

    /** GameContext.load(PacketBuffer): the chart id, then each node's label, icon and needs. */
    private void writeChart(Wire.Out out, Role r, int meridian) {
        State g = r.growth;
        out.writeShort(meridian);
        for (Point p : CHARTS[meridian - 1]) {
            out.writeString(p.name).writeShort(p.icon).writeShort(p.levelReq).writeInt(p.step)
                    .writeByte(p.costs.length);
            out.writeByte(1 + p.prereqs.length);
            out.writeString("需要等级:" + p.levelReq).writeByte(r.level >= p.levelReq ? 1 : 0);
            for (int pre : p.prereqs) {
                Point q = point(pre);
                boolean met = p.special ? level(g, pre) >= q.costs.length : level(g, pre) > 0;
                out.writeString((p.special ? "点满：" : "需要：") + q.name).writeByte(met ? 1 : 0);
            }
        }
    }

    /** Why the point can't go up a level now, or null. */
    private static String refusal(Role r, Point p, int option) {
        State g = r.growth;
        int l = level(g, p.id);
        if (l >= p.costs.length) {
            return "已至上限";
        }
        int need = p.levelReq + l * p.step;
        if (r.level < need) {
            return "人物等级不足，需要" + need + "级";
        }
        for (int pre : p.prereqs) {
            int have = level(g, pre);
            if (have == 0) {
                return "前置穴位没有打通";
            }
            if (p.special && option != 1 && have < point(pre).costs.length) {
                return "前置穴道没有全部点满";
            }
        }
        if (g.cultivation < p.costs[l]) {
            return "修为不足，需要" + p.costs[l];
        }
        return null;
    }

    /** 364: open a point or raise its level (AcupointPanel.applyResult). */
    private void upgrade(Session s, Role r, int id, int option) {
        State g = r.growth;
        Point p = point(id);
        String refused = p == null ? "没有这个穴位" : refusal(r, p, option);
        Wire.Out out = new Wire.Out();
        if (refused != null) {
            out.writeByte(0);
            writeLong(out, g.cultivation);
            writeLong(out, g.power);
            out.writeString(refused);
            log(s, "364 point " + id + " refused: " + refused);
        } else {
            int before = level(g, id);
            g.cultivation -= p.costs[before];
            g.power += 10;
            g.points.put(id, before + 1);
            out.writeByte(before + 1);
            writeLong(out, g.cultivation);
            writeLong(out, g.power);
            out.writeByte(before == 0 ? 1 : -1).writeByte(1).writeByte(0);
            out.writeString("打通" + p.name + "，当前第" + (before + 1) + "重");
            log(s, "364 point " + id + " -> level " + (before + 1));
        }
        s.send(364, out);
    }

    /** 366: a point's detail (AcupointPanel.showDetail). */
    private void detail(Session s, Role r, int id) {
        Point p = point(id);
        Wire.Out out = new Wire.Out();
        if (p == null) {
            out.writeByte(0);
        } else {
            int l = level(r.growth, id);
            out.writeByte(1).writeByte(p.layer).writeString(p.name).writeByte(l).writeByte(0);
            writeSkillLevel(out, p, Math.max(l, 1));
            if (l < p.costs.length) {
                out.writeByte(l + 1).writeByte(0);
                writeSkillLevel(out, p, l + 1);
                out.writeByte(1).writeInt(p.costs[l]).writeShort(0).writeInt(-1);
            } else {
                out.writeByte(-1).writeByte(0);
            }
            out.writeByte(0);
        }
        log(s, "366 point detail " + id);
        s.send(366, out);
    }

    /** Range, cast time (tenths), cooldown (tenths), inner power, life, the effect lines. */
    private static void writeSkillLevel(Wire.Out out, Point p, int level) {
        if (p.layer == 0) {
            out.writeByte(3 + level).writeByte(5).writeShort(30 + 10 * level).writeShort(10 * level).writeShort(0);
        } else {
            out.writeByte(0).writeByte(0).writeShort(0).writeShort(0).writeShort(20 * level);
        }
        out.writeByte(1).writeString((p.layer == 0 ? "造成伤害+" + 15 * level : "生命上限+" + 20 * level));
    }

    // ---- training ----

    /** The list; withIcons for the first list (TrainingScreen.loadItems mode 0). */
    private static Wire.Out trainingList(Role r, boolean withIcons) {
        State g = r.growth;
        Wire.Out out = new Wire.Out().writeByte(g.trainings.size());
        for (Training t : g.trainings) {
            out.writeInt(t.id).writeString(t.name);
            if (withIcons) {
                out.writeShort(t.icon);
            }
            out.writeByte(t.level).writeBoolean(t.id == g.activeTraining).writeInt(t.proficiency);
        }
        return out;
    }

    private static Training training(Role r, int id) {
        for (Training t : r.growth.trainings) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private void trainingDetail(Session s, Role r, int id) {
        Training t = training(r, id);
        Wire.Out out = new Wire.Out();
        if (t == null) {
            out.writeByte(0);
        } else {
            out.writeByte(2);
            out.writeByte(1).writeString("第" + t.level + "重效果").writeByte(t.effects.length);
            for (String e : t.effects) {
                out.writeString(e);
            }
            out.writeByte(0).writeString("熟练度满后可修炼下一重").writeByte(1)
                    .writeString("当前熟练度" + t.proficiency / 10 + "." + t.proficiency % 10 + "%");
        }
        log(s, "406 training detail " + id);
        s.send(406, out);
    }

    /** 407: this training is now the one in use; each start adds proficiency. */
    private void startTraining(Session s, Role r, int id) {
        Training t = training(r, id);
        if (t != null) {
            r.growth.activeTraining = id;
            t.proficiency = Math.min(1000, t.proficiency + 25);
        }
        log(s, "407 start training " + id);
        s.send(407, trainingList(r, false));
    }

    // ---- gas ----

    private static int freeGasSlot(State g) {
        for (int i = GAS_SLOT_FIRST; i < GAS_SLOT_END; i++) {
            if (!g.gasBag.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    /** 852 for the given bag slots, from the bag as it is now. */
    private void pushBag(Session s, Role r, List<Integer> slots) {
        if (slots.isEmpty()) {
            return;
        }
        Wire.Out out = new Wire.Out().writeByte(slots.size());
        for (int slot : slots) {
            Gas gas = r.growth.gasBag.get(slot);
            out.writeByte(slot).writeBoolean(gas != null);
            if (gas != null) {
                gas.write(out);
            }
        }
        s.send(852, out);
    }

    /**
     * 636: -1 the realms, i >= 0 choose realm i, -2 ask to summon a gas of the chosen realm, -3
     * summon it (after the client's confirm).
     */
    private void refine(Session s, Role r, int select) {
        State g = r.growth;
        int stage = 0;
        String msg = "";
        int cost = 50 * (g.realm + 1);
        if (select >= 0 && select < 5) {
            if (g.realmOpen[select]) {
                g.realm = select;
            } else {
                msg = REALMS[select] + "尚未开启";
            }
        } else if (select == -2) {
            if (g.cultivation < cost) {
                msg = "修为不足，召唤需要" + cost + "修为";
            } else if (freeGasSlot(g) < 0) {
                msg = "背包已满";
            } else {
                stage = 2;
                msg = "召唤" + REALMS[g.realm] + "之气需要消耗" + cost + "修为，确定召唤吗？";
            }
        } else if (select == -3) {
            int slot = freeGasSlot(g);
            if (g.cultivation < cost || slot < 0) {
                msg = slot < 0 ? "背包已满" : "修为不足";
            } else {
                g.cultivation -= cost;
                Gas gas = new Gas(g.summons++ % 5, g.realm);
                g.gasBag.put(slot, gas);
                if (g.realm < 4 && !g.realmOpen[g.realm + 1]) {
                    g.realmOpen[g.realm + 1] = true;
                }
                List<Integer> changed = new ArrayList<Integer>();
                changed.add(slot);
                pushBag(s, r, changed);
                stage = 1;
                msg = "召唤获得" + QUALITIES[gas.quality] + gas.name;
            }
        }
        Wire.Out out = new Wire.Out().writeByte(stage).writeString(msg).writeBoolean(select == -1);
        for (int i = 0; i < 5; i++) {
            if (select == -1) {
                out.writeString(REALMS[i] + "：召唤" + QUALITIES[i] + "品质的气，消耗" + 50 * (i + 1) + "修为。");
            }
            out.writeString(REALMS[i] + "  下次召唤：" + QUALITIES[i] + "品质  修为：" + g.cultivation)
                    .writeBoolean(g.realmOpen[i]);
        }
        out.writeByte(g.realm);
        log(s, "636 refine " + select + " -> stage " + stage + " " + msg);
        s.send(636, out);
    }

    /** 637: source 0 puts bag gas vent into ring slot idx (the slot's gas goes to vent), 1 takes it off. */
    private void gather(Session s, Role r, Wire.In in) throws EOFException {
        State g = r.growth;
        int source = in.readByte();
        int idx = in.readByte();
        Wire.Out out = new Wire.Out();
        String msg;
        if (idx < 0 || idx >= 15) {
            out.writeBoolean(false);
            msg = "没有这个位置";
        } else if (source == 0) {
            int vent = in.readByte();
            Gas gas = g.gasBag.get(vent);
            if (gas == null || gas.type != idx / 3) {
                out.writeBoolean(false);
                msg = gas == null ? "没有这个气" : "这个位置放不下这种气";
            } else {
                Gas old = g.ring[idx];
                g.ring[idx] = gas;
                if (old == null) {
                    g.gasBag.remove(vent);
                } else {
                    g.gasBag.put(vent, old);
                }
                out.writeBoolean(true).writeByte(idx).writeByte(vent);
                msg = "聚气成功";
            }
        } else {
            int slot = freeGasSlot(g);
            if (g.ring[idx] == null || slot < 0) {
                out.writeBoolean(false);
                msg = slot < 0 ? "背包已满" : "这里没有气";
            } else {
                g.gasBag.put(slot, g.ring[idx]);
                g.ring[idx] = null;
                out.writeBoolean(true).writeByte(idx).writeByte(slot);
                msg = "已取下";
            }
        }
        out.writeString(msg);
        log(s, "637 gather " + source + " slot " + idx + ": " + msg);
        s.send(637, out);
    }

    /** The gas being upgraded: source 0 a bag slot, 1 a ring slot. */
    private static Gas target(State g, int source, int index) {
        if (source == 1) {
            return index >= 0 && index < 15 ? g.ring[index] : null;
        }
        return g.gasBag.get(index);
    }

    /** 638: the target gas takes the exp of the gases eaten (n bag slots, or -1 all of lower quality). */
    private void absorb(Session s, Role r, Wire.In in) throws EOFException {
        State g = r.growth;
        int source = in.readByte();
        int index = in.readByte();
        int n = in.readByte();
        Gas gas = target(g, source, index);
        List<Integer> eaten = new ArrayList<Integer>();
        if (gas != null) {
            if (n < 0) {
                for (Map.Entry<Integer, Gas> e : g.gasBag.entrySet()) {
                    if (e.getValue() != gas && e.getValue().quality < gas.quality) {
                        eaten.add(e.getKey());
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    int slot = in.readByte();
                    Gas food = g.gasBag.get(slot);
                    if (food != null && food != gas && !eaten.contains(slot)) {
                        eaten.add(slot);
                    }
                }
            }
        }
        Wire.Out out = new Wire.Out();
        if (gas == null || eaten.isEmpty()) {
            out.writeBoolean(false).writeString(gas == null ? "没有这个气" : "没有可吞噬的气");
        } else {
            for (int slot : eaten) {
                Gas food = g.gasBag.remove(slot);
                gas.exp += food.value() + food.exp;
            }
            while (gas.exp >= gas.expMax()) {
                gas.exp -= gas.expMax();
                gas.level++;
            }
            pushBag(s, r, eaten);
            out.writeBoolean(true).writeInt(gas.exp).writeInt(gas.expMax()).writeInt(gas.value()).writeByte(gas.level)
                    .writeString("吞噬了" + eaten.size() + "个气");
        }
        log(s, "638 absorb into " + source + "/" + index + ": " + eaten.size() + " eaten");
        s.send(638, out);
    }

    /** 639: what upgrading the gas gives (GasScreen opens the absorb view on it). */
    private void absorbInfo(Session s, Role r, int source, int index) {
        Gas gas = target(r.growth, source, index);
        Wire.Out out = new Wire.Out();
        if (gas == null) {
            out.writeBoolean(false).writeString("没有这个气");
        } else {
            int next = 10 * (gas.quality + 1) * (gas.level + 1);
            out.writeBoolean(true).writeString("").writeString(gas.name + "(" + gas.level + "级)")
                    .writeString("元气+" + gas.value()).writeString("元气+" + next)
                    .writeString(gas.exp + "/" + gas.expMax());
        }
        log(s, "639 absorb info " + source + "/" + index);
        s.send(639, out);
    }

    /** 821 for a gas (GasScreen.refreshResult): String line, byte n, n x {byte 1 = plain, String, String}. */
    private void gasInfo(Session s, Gas gas) {
        Wire.Out out = new Wire.Out();
        if (gas == null) {
            out.writeString("没有这个气").writeByte(0);
        } else {
            out.writeString(QUALITIES[gas.quality] + "  " + gas.level + "级  经验:" + gas.exp + "/" + gas.expMax())
                    .writeByte(1).writeByte(1).writeString("元气值:" + gas.value())
                    .writeString("吞噬可得经验:" + (gas.value() + gas.exp));
        }
        log(s, "821 gas detail " + (gas == null ? "-" : gas.name));
        s.send(821, out);
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": " + what);
    }
}
