/*
 * Stand-in game server (not a rebuild of the game's): the HUD of a role in the world: its status
 * (HP, MP, experience), the main menu's groups, notices, the quick slots (using them and changing
 * them through server choice lists), the answers to prompts and function menus, and leaving the
 * world for the role list. Ids at the top of GameServer.java.
 */
package stub;

import java.io.EOFException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class HudService implements Service {
    static final int STATUS = 750;
    static final int NOTICE = 751;
    static final int PROMPT = 752;
    static final int CHOICE_MENU = 753;
    static final int FUNCTION_MENU = 756;
    static final int MENU_TREE = 757;
    static final int MENU_ANSWER = 758;
    static final int LEAVE_WORLD = 760;
    static final int QUICK_SLOTS = 761;
    static final int QUICK_USE = 762;
    /** Request to change a quick slot, and the answer id of its choice of slot. */
    static final int QUICK_SETUP = 763;
    /** The answer id of the choice of item for the slot. */
    static final int QUICK_ITEM = 764;
    /** Answers to the settings prompt (code 560) and to the prompt of code 574. */
    static final int SETTING = 560;
    static final int PROMPT_574 = 575;
    /**
     * A generic prompt code (MessageScreen 13): OK answers int param1, byte subCode, int param2,
     * byte param3 on id 13, back the same with answer 2. Subcode USE_ANYWAY asks whether to use a
     * quick slot's supply that isn't needed now (param1 the slot).
     */
    static final int PROMPT_CONFIRM = 13;
    private static final byte USE_ANYWAY = 1;
    /** Choice list key flags: confirm and back both close the list and send the answer. */
    private static final int CLOSE_AND_SEND = 0x3C;

    /** Something a quick slot can hold: the role's stock of it and what using one does. */
    static final class Supply {
        final String name;
        final byte tier;
        final short icon;
        final int hp;
        final int mp;
        final int exp;
        int count;

        Supply(String name, int tier, int icon, int count, int hp, int mp, int exp) {
            this.name = name;
            this.tier = (byte) tier;
            this.icon = (short) icon;
            this.count = count;
            this.hp = hp;
            this.mp = mp;
            this.exp = exp;
        }
    }

    /** A role's HUD state. */
    static final class State {
        int hp = 180;
        int maxHp = 300;
        int mp = 60;
        int maxMp = 120;
        int exp = 40;
        byte battle = 0;
        final Map<String, Supply> supplies = new LinkedHashMap<String, Supply>();
        /** The name of the supply in each quick slot, null for empty. */
        final String[] slots = new String[6];
        /** The slot being changed (QUICK_SETUP), -1 for none. */
        int changing = -1;
        /** The slot whose use waits for the answer to the USE_ANYWAY prompt, -1 for none. */
        int confirming = -1;

        State() {
            add(new Supply("金疮药", 1, 1001, 5, 100, 0, 0));
            add(new Supply("回气丹", 1, 1002, 5, 0, 50, 0));
            add(new Supply("修炼丹", 1, 1003, 2, 0, 0, 60));
            slots[0] = "金疮药";
            slots[1] = "回气丹";
            slots[2] = "修炼丹";
        }

        private void add(Supply s) {
            supplies.put(s.name, s);
        }
    }

    private final GameServer server;
    private final Map<Integer, State> states = new HashMap<Integer, State>();

    HudService(GameServer server) {
        this.server = server;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        if (s.role == null) {
            return false;
        }
        State st = state(s.role);
        switch (id) {
            case MENU_TREE:
                // asked right after entering: the menu, the status, the quick slots, a welcome
                s.send(MENU_TREE, menuTree());
                sendStatus(s);
                sendSlots(s, st);
                notice(s, 2, "欢迎来到游戏世界，" + s.role.name + "！");
                log(s, "757 menu, status and quick slots");
                return true;
            case QUICK_USE:
                useSlot(s, st, in.readByte(), false);
                return true;
            case PROMPT_CONFIRM: {
                int slot = in.readInt();
                if (in.readByte() != USE_ANYWAY || st.confirming != slot) {
                    // not the HUD's prompt (PromptService answers it)
                    return false;
                }
                in.readInt();
                byte answer = in.readByte();
                st.confirming = -1;
                log(s, "13 use slot " + slot + " anyway: answer " + answer);
                if (answer == 1) {
                    useSlot(s, st, (byte) slot, true);
                } else {
                    notice(s, 0, "已取消");
                }
                return true;
            }
            case QUICK_SETUP:
                if (in.remaining() == 0) {
                    // the request: choose the slot
                    String[] names = new String[st.slots.length];
                    byte[] ids = new byte[names.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = "快捷栏" + (i + 1) + " (" + (st.slots[i] == null ? "空" : st.slots[i]) + ")";
                        ids[i] = (byte) i;
                    }
                    choice(s, "请选择要设置的快捷栏", QUICK_SETUP, names, ids);
                } else {
                    quickSlotChosen(s, st, in);
                }
                return true;
            case QUICK_ITEM:
                quickItemChosen(s, st, in);
                return true;
            case MENU_ANSWER: {
                byte type = in.readByte();
                boolean confirm = in.readBoolean();
                int code = in.readInt();
                notice(s, 0, confirm ? "已选择功能" + code : "已取消");
                log(s, "758 function menu answer type " + type + " code " + code + " confirm " + confirm);
                return true;
            }
            case SETTING: {
                byte group = in.readByte();
                byte value = in.readByte();
                notice(s, 0, "设置已保存");
                log(s, "560 setting " + group + " = " + value);
                return true;
            }
            case PROMPT_574:
                notice(s, 0, "已确认");
                log(s, "575 prompt 574 confirmed");
                return true;
            // ---- cross ----
            case MENU_COMMAND:
                menuCommand(s, in);
                return true;
            case LEAVE_WORLD:
                log(s, "760 " + s.role.name + " leaves the world");
                s.role = null;
                s.send(LEAVE_WORLD, new Wire.Out().writeByte(1));
                return true;
        }
        return false;
    }

    private State state(Role r) {
        State st = states.get(r.id);
        if (st == null) {
            st = new State();
            states.put(r.id, st);
        }
        return st;
    }

    /** The experience the role's level needs for the next one. */
    private static int nextExp(Role r) {
        return 100 * r.level;
    }

    private void sendStatus(Session s) {
        Role r = s.role;
        State st = state(r);
        s.send(STATUS, new Wire.Out().writeShort(r.level).writeInt(st.hp).writeInt(st.maxHp).writeInt(st.mp)
                .writeInt(st.maxMp).writeInt(st.exp).writeInt(nextExp(r)).writeByte(st.battle));
    }

    private void sendSlots(Session s, State st) {
        Wire.Out out = new Wire.Out();
        for (String name : st.slots) {
            Supply sup = name == null ? null : st.supplies.get(name);
            if (sup == null || sup.count <= 0) {
                out.writeShort(0);
            } else {
                out.writeShort(sup.count).writeByte(sup.tier).writeShort(sup.icon).writeString(sup.name);
            }
        }
        s.send(QUICK_SLOTS, out);
    }

    private void notice(Session s, int kind, String text) {
        s.send(NOTICE, new Wire.Out().writeByte(kind).writeString(text));
    }

    /** A numbered choice list whose answer comes back as answerId. */
    private void choice(Session s, String title, int answerId, String[] items, byte[] ids) {
        Wire.Out out = new Wire.Out().writeString(title).writeShort(answerId).writeByte(CLOSE_AND_SEND)
                .writeByte(items.length);
        for (int i = 0; i < items.length; i++) {
            out.writeString(items[i]).writeByte(ids[i]);
        }
        s.send(CHOICE_MENU, out);
    }

    /** A message box with a code (MessageScreen acts on its answer) and the code's parameters. */
    private void prompt(Session s, int code, int subCode, int param1, int param2, int param3, String text) {
        s.send(PROMPT, new Wire.Out().writeInt(code).writeByte(subCode).writeInt(param1).writeInt(param2).writeByte(param3)
                .writeString(text));
    }

    /** Uses the supply in a quick slot; one not needed now is used only when anyway is set. */
    private void useSlot(Session s, State st, byte slot, boolean anyway) {
        Role r = s.role;
        String name = slot >= 0 && slot < st.slots.length ? st.slots[slot] : null;
        Supply sup = name == null ? null : st.supplies.get(name);
        if (sup == null || sup.count <= 0) {
            notice(s, 0, "快捷栏中没有物品");
            return;
        }
        if (!anyway && (sup.hp > 0 && st.hp >= st.maxHp || sup.mp > 0 && st.mp >= st.maxMp)) {
            st.confirming = slot;
            prompt(s, PROMPT_CONFIRM, USE_ANYWAY, slot, 0, 1, "现在不需要使用" + sup.name + "，仍要使用吗？");
            return;
        }
        sup.count--;
        st.hp = Math.min(st.maxHp, st.hp + sup.hp);
        st.mp = Math.min(st.maxMp, st.mp + sup.mp);
        st.exp += sup.exp;
        int level = r.level;
        while (st.exp >= nextExp(r)) {
            st.exp -= nextExp(r);
            r.level++;
            st.maxHp += 30;
            st.maxMp += 10;
        }
        log(s, "762 use slot " + slot + ": " + sup.name + ", " + sup.count + " left");
        sendSlots(s, st);
        sendStatus(s);
        notice(s, 0, "使用了" + sup.name);
        if (r.level > level) {
            // a level up is told in the banner that scrolls over the world view
            notice(s, 3, "恭喜" + r.name + "升到了" + r.level + "级！");
        }
        if (sup.count == 0) {
            prompt(s, 10000, 0, 0, 0, 0, sup.name + "已经用完了");
        }
    }

    /** The answer to the choice of slot: z confirm, b selected row, b n, n x b ids. */
    private void quickSlotChosen(Session s, State st, Wire.In in) throws EOFException {
        boolean confirm = in.readBoolean();
        int row = in.readByte();
        if (!confirm || row < 0 || row >= st.slots.length) {
            notice(s, 0, "已取消");
            return;
        }
        st.changing = row;
        String[] names = new String[st.supplies.size() + 1];
        byte[] ids = new byte[names.length];
        int i = 0;
        for (Supply sup : st.supplies.values()) {
            names[i] = sup.name + " x" + sup.count;
            ids[i] = (byte) i;
            i++;
        }
        names[i] = "清空";
        ids[i] = (byte) i;
        choice(s, "快捷栏" + (row + 1) + "放入", QUICK_ITEM, names, ids);
    }

    /** The answer to the choice of item: the slot takes it (or is cleared). */
    private void quickItemChosen(Session s, State st, Wire.In in) throws EOFException {
        boolean confirm = in.readBoolean();
        int row = in.readByte();
        int slot = st.changing;
        st.changing = -1;
        if (!confirm || slot < 0) {
            notice(s, 0, "已取消");
            return;
        }
        String[] keys = st.supplies.keySet().toArray(new String[0]);
        st.slots[slot] = row >= 0 && row < keys.length ? keys[row] : null;
        log(s, "764 quick slot " + slot + " <- " + st.slots[slot]);
        sendSlots(s, st);
        notice(s, 0, st.slots[slot] == null ? "快捷栏" + (slot + 1) + "已清空" : "快捷栏" + (slot + 1) + "放入了" + st.slots[slot]);
    }

    /**
     * The main menu: group 0 the functions (sub-menus and entries that link to pages), group 1
     * the system. A node: z present, z loaded, z by catalog (false here), h type id, str label,
     * h link (page id, -1 none), z has children, [b n, children]. A root's type id is -1.
     */
    private Wire.Out menuTree() {
        Wire.Out out = new Wire.Out().writeByte(2);
        open(out, -1, "功能", 8);
        open(out, 200, "角色", 5);
        leaf(out, 9, "人物状态", -1);
        leaf(out, 26, "背包", -1);
        leaf(out, 302, "宠物", 127);
        leaf(out, 324, "宠物仓库", 181);
        leaf(out, 325, "宠物镶嵌", 182);
        open(out, 201, "技艺", 4);
        leaf(out, 303, "生活技能", 140);
        leaf(out, 304, "合成", 170);
        leaf(out, 305, "镶嵌", 171);
        leaf(out, 306, "技能学习", 136);
        // growth: 94, 95 and 97 are MenuController's gas entries (they choose GasScreen's view)
        open(out, 202, "修炼", 5);
        leaf(out, 94, "炼气", -1);
        leaf(out, 95, "聚气", -1);
        leaf(out, 97, "气海", -1);
        leaf(out, 307, "经脉", 126);
        leaf(out, 308, "修炼", 857);
        open(out, 203, "活动", 7);
        leaf(out, 309, "目标", 172);
        leaf(out, 310, "领奖", 173);
        leaf(out, 311, "宝箱", 176);
        leaf(out, 312, "挂机", 179);
        leaf(out, 313, "城战", 105);
        leaf(out, 314, "八强", 174);
        // the city war's other pages (CityWarScreen's requests 552-555, 557 and 561)
        open(out, 317, "城战事务", 6);
        leaf(out, 318, "报名攻城", 107);
        leaf(out, 319, "城市列表", 106);
        leaf(out, 320, "我的竞价", 108);
        leaf(out, 321, "最高竞价", 109);
        leaf(out, 322, "战场设置", 110);
        leaf(out, 323, "报名帮派", 111);
        open(out, 204, "社交", 9);
        leaf(out, 11, "队伍", -1);
        leaf(out, 68, "邮件", -1);
        leaf(out, 81, "排行", -1);
        leaf(out, 39, "交易", -1);
        leaf(out, 5, "好友", -1);
        leaf(out, 18, "聊天", -1);
        leaf(out, 38, "市场", -1);
        leaf(out, 316, "充值", 899);
        // a family's and a guild's own pages (FamilyScreen's 385, 384; GuildScreen's 107)
        open(out, 206, "家族", 3);
        leaf(out, 33, "我的家族", -1);
        leaf(out, 327, "家族建设", 861);
        leaf(out, 328, "家族技能", 862);
        open(out, 205, "帮派", 2);
        leaf(out, 48, "我的帮派", -1);
        leaf(out, 326, "帮派建设", 860);
        leaf(out, 315, "快捷栏设置", 783);
        leaf(out, 2, "返回游戏", -1);
        open(out, -1, "系统", 4);
        leaf(out, 51, "设置", -1);
        leaf(out, 22, "帮助", -1);
        leaf(out, 40, "重选角色", -1);
        leaf(out, 41, "退出游戏", -1);
        return out;
    }

    private static void open(Wire.Out out, int typeId, String label, int children) {
        out.writeBoolean(true).writeBoolean(true).writeBoolean(false).writeShort(typeId).writeString(label)
                .writeShort(-1).writeBoolean(true).writeByte(children);
    }

    private static void leaf(Wire.Out out, int typeId, String label, int page) {
        out.writeBoolean(true).writeBoolean(true).writeBoolean(false).writeShort(typeId).writeString(label)
                .writeShort(page).writeBoolean(false);
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": hud " + what);
    }

    // ---- cross ----
    /**
     * A main menu entry the client has no screen for (MenuController): short type id, int target
     * id (-1 none), byte target kind (2 NPC, 3 player, 8 pet; -1 none), String target name.
     * Carried out by saying so in a notice; a player target must be in the world.
     */
    static final int MENU_COMMAND = 910;

    private void menuCommand(Session s, Wire.In in) throws EOFException {
        short type = in.readShort();
        int target = in.readInt();
        byte kind = in.readByte();
        String name = in.readString();
        String text;
        if (target == -1 && name.isEmpty()) {
            text = "已执行功能" + type;
        } else if (kind == 3 && findPlayer(target, name) == null) {
            text = (name.isEmpty() ? "该玩家" : name) + "不在线，无法执行功能" + type;
        } else {
            text = "已对" + (name.isEmpty() ? "目标" : name) + "执行功能" + type;
        }
        notice(s, 0, text);
        log(s, "910 menu command " + type + " on " + kind + "/" + target + " " + name);
    }

    /** The session of the player in the world with that role id (or, with none, that name). */
    private Session findPlayer(int id, String name) {
        for (Session other : server.sessions()) {
            Role r = other.role;
            if (r != null && (r.id == id || (id == -1 && r.name.equals(name)))) {
                return other;
            }
        }
        return null;
    }
}
