/*
 * Stand-in game server (not a rebuild of the game's): the bag and its items (820-822), item
 * details (821), life-skill crafting (CraftScreen 588, 453, 456, 457, 459, 460), composing
 * (ComposeScreen 607, 608) and gem inlay (GemInlayScreen 605, 606), from each role's items kept
 * in memory. The ITEM record is described at the top of GameServer.
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ItemService implements Service {
    static final int BAG_SIZE = 60;

    /** An item kind of the catalogue; its id is also its icon id (pgg/(id/1000)). */
    static final class Def {
        final int id;
        final int tier;
        final String name;
        final int category;
        final int quality;
        final int level;
        final String[] stats;
        final String text;

        Def(int id, int tier, String name, int category, int quality, int level, String text, String... stats) {
            this.id = id;
            this.tier = tier;
            this.name = name;
            this.category = category;
            this.quality = quality;
            this.level = level;
            this.text = text;
            this.stats = stats;
        }
    }

    /** An item in a bag slot. */
    static final class Item {
        final Def def;
        int count;
        boolean bound;
        boolean equipped;
        boolean fresh = true;
        /** Equipment: three holes, 0 closed, 1 open, 2 holding gems[i]. */
        final int[] holes = new int[3];
        final Def[] gems = new Def[3];

        Item(Def def, int count) {
            this.def = def;
            this.count = count;
        }
    }

    /** A role's items and life skills. */
    static final class Stock {
        final Item[] bag = new Item[BAG_SIZE];
        /** 打造, 炼丹, 材料合成, 采集. */
        final int[] skills = {1, 1, 1, 1};
        /** The recipe list page the client shows (453): category, subtype, page. */
        int listCategory = -1;
        int listSubtype;
        int listPage;
    }

    /** A recipe of CraftScreen: materials (id, count pairs) make count of product. */
    static final class Recipe {
        final int id;
        final int category;
        final int subtype;
        final Def product;
        final int[] materials;

        Recipe(int id, int category, int subtype, int product, int... materials) {
            this.id = id;
            this.category = category;
            this.subtype = subtype;
            this.product = DEFS.get(product);
            this.materials = materials;
        }
    }

    static final Map<Integer, Def> DEFS = new LinkedHashMap<Integer, Def>();

    static {
        add(new Def(1000, 0, "铁剑", 1, 1, 1, "普通的铁剑。", "攻击 +10"));
        add(new Def(1001, 0, "布衣", 2, 1, 1, "粗布缝制的衣服。", "防御 +5"));
        add(new Def(1002, 0, "精钢剑", 1, 2, 1, "精钢打造的长剑。", "攻击 +25"));
        add(new Def(1003, 0, "铁甲", 2, 2, 1, "铁片缀成的护甲。", "防御 +15"));
        add(new Def(1004, 0, "红宝石戒指", 9, 2, 1, "镶着红宝石的戒指。", "攻击 +8"));
        add(new Def(2000, 1, "小还丹", 10, 1, 1, "服用后恢复生命。", "恢复生命 100"));
        add(new Def(2001, 1, "大还丹", 10, 2, 10, "服用后恢复大量生命。", "恢复生命 500"));
        add(new Def(2002, 1, "宠物口粮", 33, 1, 1, "喂养宠物的口粮。", "宠物快乐 +10"));
        // ---- pets: the card PetScreen's skill inlay reorders the inlaid skills with (category 37)
        add(new Def(2003, 1, "宠物技能重置卡", 37, 1, 1, "重置宠物镶嵌技能的顺序。"));
        add(new Def(3000, 2, "铁矿", 20, 0, 0, "打造和合成的材料。"));
        add(new Def(3001, 2, "精铁", 20, 1, 0, "由铁矿合成的材料。"));
        add(new Def(3002, 2, "草药", 21, 0, 0, "炼丹的材料。"));
        add(new Def(3003, 2, "木材", 22, 0, 0, "打造的材料。"));
        add(new Def(3004, 2, "灵草", 21, 1, 0, "由草药合成的材料。"));
        add(new Def(4000, 3, "红宝石", 30, 2, 0, "可镶嵌在装备上。", "攻击 +5"));
        add(new Def(4001, 3, "蓝宝石", 30, 2, 0, "可镶嵌在装备上。", "防御 +5"));
        add(new Def(4002, 3, "绿宝石", 30, 3, 0, "可镶嵌在装备上。", "生命 +50"));
        add(new Def(5000, 5, "元气珠", 40, 1, 0, "蕴含元气的宝珠。", "元气 +20"));
    }

    private static void add(Def d) {
        DEFS.put(d.id, d);
    }

    private static final Recipe[] RECIPES = {
        new Recipe(1, 0, 4, 1002, 3000, 5, 3003, 2),
        new Recipe(2, 0, 1, 1003, 3000, 8),
        new Recipe(3, 1, 0, 2000, 3002, 3),
        new Recipe(4, 1, 0, 2001, 3002, 6),
        new Recipe(5, 2, 2, 3001, 3000, 4),
        new Recipe(6, 2, 0, 3004, 3002, 4),
        // the role's 红宝石 are bound: making it asks which materials to use
        new Recipe(7, 0, 8, 1004, 4000, 1, 3000, 2),
    };
    /** Composing (ComposeScreen): material id, count per unit, product id. */
    private static final int[][] COMPOSE = {{3000, 4, 3001}, {3002, 4, 3004}, {4000, 3, 4002}};
    private static final String[] SKILLS = {"打造", "炼丹", "材料合成", "采集"};
    private static final int PAGE_ROWS = 8;

    private final Map<Integer, Stock> stocks = new HashMap<Integer, Stock>();

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 820:
            case 821:
            case 822:
            case 588:
            case 453:
            case 456:
            case 457:
            case 459:
            case 460:
            case 605:
            case 606:
            case 607:
            case 608:
                break;
            default:
                return false;
        }
        if (s.role == null) {
            log(s, id + " before entering the world: ignored");
            return true;
        }
        Stock st = stock(s);
        switch (id) {
            case 820:
                pushBag(s);
                return true;
            case 821:
                itemInfo(s, st, in.readByte(), in.readByte(), in.readInt());
                return true;
            case 822:
                itemAction(s, st, in.readByte(), in.readByte());
                return true;
            case 588:
                skillMenu(s, st);
                return true;
            case 453:
                recipeList(s, st, in.readByte(), in.readByte(), in.readByte());
                return true;
            case 456: {
                int recipeId = in.readInt();
                byte sub = in.readByte();
                if (recipeId >= LEARN_BASE) {
                    skillView(s, st, recipeId - LEARN_BASE);
                } else {
                    recipe(s, st, recipeId, sub);
                }
                return true;
            }
            case 457: {
                byte sub = in.readByte();
                make(s, st, sub, in.readInt());
                return true;
            }
            case 459:
                in.readInt();
                in.readShort();
                learnList(s, st);
                return true;
            case 460:
                in.readInt();
                learn(s, st, in.readInt() - LEARN_BASE);
                return true;
            case 605:
                gemSlots(s, st, in.readByte());
                return true;
            case 606:
                inlay(s, st, in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readBoolean());
                return true;
            case 607:
                composeInfo(s, st, in.readByte(), "");
                return true;
            case 608:
                compose(s, st, in.readByte(), in.readByte(), in.readByte());
                return true;
        }
        return false;
    }

    /** The role's items; a new role starts with a few. */
    Stock stock(Session s) {
        Stock st = stocks.get(s.role.id);
        if (st == null) {
            st = new Stock();
            int[][] start = {{1000, 1}, {1001, 1}, {2000, 5}, {2002, 3}, {3000, 20}, {3002, 12}, {3003, 6},
                {4000, 4}, {4001, 1}, {5000, 1}, {2003, 1}};
            for (int i = 0; i < start.length; i++) {
                st.bag[i] = new Item(DEFS.get(start[i][0]), start[i][1]);
                st.bag[i].fresh = false;
            }
            st.bag[7].bound = true;
            stocks.put(s.role.id, st);
        }
        return st;
    }

    // ---- the bag ----

    /** 820: byte n, n x {byte slot, ITEM extended}. */
    void pushBag(Session s) {
        Stock st = stock(s);
        Wire.Out out = new Wire.Out();
        int n = 0;
        for (Item it : st.bag) {
            if (it != null) {
                n++;
            }
        }
        out.writeByte(n);
        for (int i = 0; i < BAG_SIZE; i++) {
            if (st.bag[i] != null) {
                out.writeByte(i);
                writeItem(out, st.bag[i], true);
            }
        }
        s.send(820, out);
    }

    /** ITEM: tier, icon, name, category, quality, count, level, bonus, [tier 5: x, y, z], [flags]. */
    static void writeItem(Wire.Out out, Def d, int count, Item it, boolean extended) {
        out.writeByte(d.tier).writeShort(d.id).writeString(d.name).writeByte(d.category).writeByte(d.quality)
                .writeShort(count).writeShort(d.level).writeByte(0);
        if (d.tier == 5) {
            out.writeInt(10).writeInt(5).writeInt(20);
        }
        if (extended) {
            int flags = 0;
            if (it != null) {
                flags = (it.bound ? 2 : 0) | (it.equipped ? 4 : 0) | (it.fresh ? 16 : 0);
            }
            out.writeByte(flags);
        }
    }

    static void writeItem(Wire.Out out, Item it, boolean extended) {
        writeItem(out, it.def, it.count, it, extended);
    }

    /** Adds count of d to the bag (stacking all but equipment); false when the bag is full. */
    boolean give(Session s, Def d, int count) {
        Stock st = stock(s);
        if (d.tier != 0) {
            for (Item it : st.bag) {
                if (it != null && it.def == d && !it.bound) {
                    it.count += count;
                    return true;
                }
            }
        }
        int slot = freeSlot(st);
        if (slot < 0) {
            return false;
        }
        st.bag[slot] = new Item(d, count);
        return true;
    }

    private static int freeSlot(Stock st) {
        for (int i = 0; i < BAG_SIZE; i++) {
            if (st.bag[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private static int owned(Stock st, Def d) {
        int n = 0;
        for (Item it : st.bag) {
            if (it != null && it.def == d) {
                n += it.count;
            }
        }
        return n;
    }

    private static boolean anyBound(Stock st, Def d) {
        for (Item it : st.bag) {
            if (it != null && it.def == d && it.bound) {
                return true;
            }
        }
        return false;
    }

    /** Takes count of d out of the bag (unbound stacks first); boundToo allows bound ones. */
    private static boolean take(Stock st, Def d, int count, boolean boundToo) {
        int have = 0;
        for (Item it : st.bag) {
            if (it != null && it.def == d && (boundToo || !it.bound)) {
                have += it.count;
            }
        }
        if (have < count) {
            return false;
        }
        for (int pass = 0; pass < 2 && count > 0; pass++) {
            for (int i = 0; i < BAG_SIZE && count > 0; i++) {
                Item it = st.bag[i];
                if (it != null && it.def == d && it.bound == (pass == 1)) {
                    int n = Math.min(count, it.count);
                    it.count -= n;
                    count -= n;
                    if (it.count == 0) {
                        st.bag[i] = null;
                    }
                }
            }
        }
        return true;
    }

    private static Item at(Stock st, int slot) {
        return slot >= 0 && slot < BAG_SIZE ? st.bag[slot] : null;
    }

    /** 821: source 0 = bag slot, else index = item id. Reply bool ok; byte n, n x {String, byte colour}. */
    private void itemInfo(Session s, Stock st, byte source, byte kind, int index) {
        Item it = source == 0 ? at(st, index) : null;
        Def d = it != null ? it.def : DEFS.get(index);
        Wire.Out out = new Wire.Out();
        if (d == null) {
            out.writeBoolean(false).writeString("没有这件物品。");
        } else {
            List<String> lines = new ArrayList<String>();
            List<Integer> colours = new ArrayList<Integer>();
            String[] types = {"装备", "药品", "材料", "宝石", "物品", "元气"};
            lines.add("类型:" + types[Math.min(d.tier, 5)]);
            colours.add(0);
            for (String stat : d.stats) {
                lines.add(stat);
                colours.add(1);
            }
            if (it != null && d.tier == 0) {
                for (int i = 0; i < 3; i++) {
                    lines.add("孔" + (i + 1) + ":" + (it.holes[i] == 0 ? "未打孔" : it.holes[i] == 1 ? "空"
                            : it.gems[i].name + " " + it.gems[i].stats[0]));
                    colours.add(it.holes[i] == 2 ? 2 : 0);
                }
                if (it.equipped) {
                    lines.add("已装备");
                    colours.add(7);
                }
            }
            if (it != null && it.bound) {
                lines.add("已绑定");
                colours.add(8);
            }
            lines.add(d.text);
            colours.add(0);
            out.writeBoolean(true).writeByte(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                out.writeString(lines.get(i)).writeByte(colours.get(i));
            }
        }
        log(s, "821 item info " + source + "/" + kind + "/" + index + " -> " + (d == null ? "none" : d.name));
        s.send(821, out);
    }

    /** 822: 0 use, 1 equip / take off, 2 sell, 3 drop. Reply bool, String; then the bag. */
    private void itemAction(Session s, Stock st, byte action, byte slot) {
        Item it = at(st, slot);
        boolean ok = it != null;
        String msg;
        if (it == null) {
            msg = "这里没有物品。";
        } else if (action == 0) {
            if (it.def.tier != 1) {
                ok = false;
                msg = it.def.name + "不能使用。";
            } else {
                msg = "使用了" + it.def.name + "。";
                if (--it.count == 0) {
                    st.bag[slot] = null;
                }
            }
        } else if (action == 1) {
            if (it.def.tier != 0) {
                ok = false;
                msg = it.def.name + "不能装备。";
            } else {
                it.equipped = !it.equipped;
                msg = (it.equipped ? "装备了" : "卸下了") + it.def.name + "。";
            }
        } else if (action == 2 || action == 3) {
            if (it.equipped) {
                ok = false;
                msg = "请先卸下" + it.def.name + "。";
            } else {
                st.bag[slot] = null;
                msg = action == 2 ? "出售了" + it.def.name + "，获得" + (it.count * (it.def.quality + 1) * 10) + "金币。"
                        : "丢弃了" + it.def.name + "。";
            }
        } else {
            ok = false;
            msg = "无法操作。";
        }
        if (it != null) {
            it.fresh = false;
        }
        log(s, "822 item action " + action + " slot " + slot + " -> " + msg);
        s.send(822, new Wire.Out().writeBoolean(ok).writeString(msg));
        pushBag(s);
    }

    // ---- life skills (CraftScreen) ----

    /** 588: one level text per skill. */
    private void skillMenu(Session s, Stock st) {
        Wire.Out out = new Wire.Out().writeByte(SKILLS.length);
        for (int level : st.skills) {
            out.writeString(level + "级");
        }
        s.send(588, out);
    }

    private List<Recipe> recipes(int category, int subtype) {
        List<Recipe> list = new ArrayList<Recipe>();
        for (Recipe r : RECIPES) {
            if (r.category == category && r.subtype == subtype) {
                list.add(r);
            }
        }
        return list;
    }

    private static int makeable(Stock st, Recipe r) {
        int n = Integer.MAX_VALUE;
        for (int i = 0; i < r.materials.length; i += 2) {
            n = Math.min(n, owned(st, DEFS.get(r.materials[i])) / r.materials[i + 1]);
        }
        return Math.min(n, 127);
    }

    /** 453: bool ok; ok: byte pages, byte n, n x {int id, String name, byte makeable}; else String. */
    private void recipeList(Session s, Stock st, byte category, byte subtype, byte page) {
        List<Recipe> list = recipes(category, subtype);
        Wire.Out out = new Wire.Out();
        if (list.isEmpty()) {
            out.writeBoolean(false).writeString("暂时没有可以制造的配方。");
        } else {
            int pages = (list.size() + PAGE_ROWS - 1) / PAGE_ROWS;
            int p = Math.max(0, Math.min(page, pages - 1));
            List<Recipe> rows = list.subList(p * PAGE_ROWS, Math.min(list.size(), (p + 1) * PAGE_ROWS));
            st.listCategory = category;
            st.listSubtype = subtype;
            st.listPage = p;
            out.writeBoolean(true).writeByte(pages).writeByte(rows.size());
            for (Recipe r : rows) {
                out.writeInt(r.id).writeString(r.product.name).writeByte(makeable(st, r));
            }
        }
        log(s, "453 recipes " + category + "/" + subtype + " page " + page + " -> " + list.size());
        s.send(453, out);
    }

    private static Recipe recipe(int id) {
        for (Recipe r : RECIPES) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * 456: byte 1; byte mode (0 make, 1 view), String requirements ('|' between lines), byte n,
     * n x {ITEM material, short owned, short need, short id}, byte m, m x ITEM product, byte k,
     * k x {String, byte colour}, byte bound, String time left. Else byte 0.
     */
    private void recipe(Session s, Stock st, int id, byte sub) {
        Recipe r = recipe(id);
        Wire.Out out = new Wire.Out();
        if (r == null) {
            out.writeByte(0);
        } else {
            boolean bound = false;
            out.writeByte(1).writeByte(sub == 0 ? 0 : 1)
                    .writeString("需要技能:" + SKILLS[r.category] + "1级|制造后放入背包");
            out.writeByte(r.materials.length / 2);
            for (int i = 0; i < r.materials.length; i += 2) {
                Def m = DEFS.get(r.materials[i]);
                bound |= anyBound(st, m);
                writeItem(out, m, r.materials[i + 1], null, false);
                out.writeShort(owned(st, m)).writeShort(r.materials[i + 1]).writeShort(m.id);
            }
            out.writeByte(1);
            writeItem(out, r.product, 1, null, false);
            out.writeByte(1).writeString(r.product.text).writeByte(0);
            out.writeByte(bound ? 1 : 0).writeString("");
        }
        log(s, "456 recipe " + id + " -> " + (r == null ? "none" : r.product.name));
        s.send(456, out);
    }

    /**
     * 457 (sub 2 = make; 0 = unbound materials only, 1 = any, after the bound prompt). Reply byte 1,
     * short makeable, byte 1, byte slot, ITEM, byte n, n x {short owned, short need}, byte rows,
     * rows x short makeable (the list page shown); byte 0, String refused; byte 2 = ask which
     * materials.
     */
    private void make(Session s, Stock st, byte sub, int id) {
        Recipe r = recipe(id);
        Wire.Out out = new Wire.Out();
        String what;
        if (r == null || makeable(st, r) == 0) {
            out.writeByte(0).writeString("材料不足，无法制造。");
            what = "refused";
        } else {
            boolean bound = false;
            for (int i = 0; i < r.materials.length; i += 2) {
                bound |= anyBound(st, DEFS.get(r.materials[i]));
            }
            if (sub == 2 && bound) {
                out.writeByte(2);
                what = "asks bound";
            } else if (!canTake(st, r, sub != 0) || freeSlot(st) < 0) {
                out.writeByte(0).writeString(freeSlot(st) < 0 ? "背包已满。" : "非绑定材料不足。");
                what = "refused";
            } else {
                boolean usedBound = false;
                for (int i = 0; i < r.materials.length; i += 2) {
                    Def m = DEFS.get(r.materials[i]);
                    int before = owned(st, m) - countUnbound(st, m);
                    take(st, m, r.materials[i + 1], sub != 0);
                    usedBound |= owned(st, m) - countUnbound(st, m) < before;
                }
                int slot = freeSlot(st);
                Item made = new Item(r.product, 1);
                made.bound = usedBound;
                st.bag[slot] = made;
                out.writeByte(1).writeShort(makeable(st, r)).writeByte(1).writeByte(slot);
                writeItem(out, made, false);
                out.writeByte(r.materials.length / 2);
                for (int i = 0; i < r.materials.length; i += 2) {
                    out.writeShort(owned(st, DEFS.get(r.materials[i]))).writeShort(r.materials[i + 1]);
                }
                List<Recipe> rows = st.listCategory < 0 ? new ArrayList<Recipe>()
                        : recipes(st.listCategory, st.listSubtype);
                rows = rows.subList(Math.min(rows.size(), st.listPage * PAGE_ROWS),
                        Math.min(rows.size(), (st.listPage + 1) * PAGE_ROWS));
                out.writeByte(rows.size());
                for (Recipe row : rows) {
                    out.writeShort(makeable(st, row));
                }
                what = "made " + r.product.name + " in slot " + slot;
            }
        }
        log(s, "457 make " + id + " sub " + sub + " -> " + what);
        s.send(457, out);
        if (what.startsWith("made")) {
            pushBag(s);
        }
    }

    private static int countUnbound(Stock st, Def d) {
        int n = 0;
        for (Item it : st.bag) {
            if (it != null && it.def == d && !it.bound) {
                n += it.count;
            }
        }
        return n;
    }

    private static boolean canTake(Stock st, Recipe r, boolean boundToo) {
        for (int i = 0; i < r.materials.length; i += 2) {
            Def m = DEFS.get(r.materials[i]);
            if ((boundToo ? owned(st, m) : countUnbound(st, m)) < r.materials[i + 1]) {
                return false;
            }
        }
        return true;
    }

    /** Ids of the learning list's rows (LEARN_BASE + skill), apart from the recipe ids of 456. */
    private static final int LEARN_BASE = 100;

    /** 459: bool ok; byte pages, byte n, n x {String name, int id, int level, byte 2 learnable / 1 not}. */
    private void learnList(Session s, Stock st) {
        Wire.Out out = new Wire.Out().writeBoolean(true).writeByte(1).writeByte(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            out.writeString(SKILLS[i]).writeInt(LEARN_BASE + i).writeInt(st.skills[i])
                    .writeByte(st.skills[i] < 10 ? 2 : 1);
        }
        s.send(459, out);
    }

    /** 456 for a learning list row: the skill's level and what its recipes make (view mode). */
    private void skillView(Session s, Stock st, int skill) {
        Wire.Out out = new Wire.Out();
        if (skill < 0 || skill >= SKILLS.length) {
            out.writeByte(0);
        } else {
            List<String> makes = new ArrayList<String>();
            for (Recipe r : RECIPES) {
                if (r.category == skill) {
                    makes.add(r.product.name);
                }
            }
            out.writeByte(1).writeByte(1).writeString(SKILLS[skill] + "当前" + st.skills[skill] + "级|最高10级")
                    .writeByte(0).writeByte(0).writeByte(1)
                    .writeString(makes.isEmpty() ? "没有可以制造的配方。" : "可以制造:" + String.join("、", makes))
                    .writeByte(0).writeByte(0).writeString("");
        }
        log(s, "456 skill " + skill);
        s.send(456, out);
    }

    /** 460: bool ok, String. */
    private void learn(Session s, Stock st, int skill) {
        Wire.Out out = new Wire.Out();
        if (skill < 0 || skill >= SKILLS.length) {
            out.writeBoolean(false).writeString("没有这项技能。");
        } else if (st.skills[skill] >= 10) {
            out.writeBoolean(false).writeString(SKILLS[skill] + "已经学到最高级。");
        } else {
            st.skills[skill]++;
            out.writeBoolean(true).writeString(SKILLS[skill] + "提升到" + st.skills[skill] + "级。");
        }
        log(s, "460 learn " + skill);
        s.send(460, out);
    }

    // ---- composing (ComposeScreen) ----

    private static int[] composeRule(Item it) {
        for (int[] rule : COMPOSE) {
            if (it != null && it.def.id == rule[0]) {
                return rule;
            }
        }
        return null;
    }

    /**
     * 607: bool ok; ok: String title, byte 3, the row names, byte slot; slot -1: String detail,
     * byte m, m x byte slot of a material; else ITEM result, byte max, byte 1, {String, int owned,
     * int per unit}. Then String message.
     */
    private void composeInfo(Session s, Stock st, byte slot, String msg) {
        Wire.Out out = new Wire.Out();
        Item it = at(st, slot);
        int[] rule = composeRule(it);
        List<Integer> materials = new ArrayList<Integer>();
        for (int i = 0; i < BAG_SIZE; i++) {
            if (composeRule(st.bag[i]) != null) {
                materials.add(i);
            }
        }
        if (slot >= 0 && rule == null || slot < 0 && materials.isEmpty()) {
            out.writeBoolean(false).writeString(slot < 0 ? "背包里没有可以合成的材料。" : "这件物品不能合成。");
        } else {
            out.writeBoolean(true).writeString("材料合成").writeByte(3)
                    .writeString("原材料").writeString("合成结果").writeString("合成数量");
            if (slot < 0) {
                out.writeByte(-1).writeString("选择背包中的材料进行合成").writeByte(materials.size());
                for (int m : materials) {
                    out.writeByte(m);
                }
            } else {
                out.writeByte(slot);
                writeItem(out, DEFS.get(rule[2]), 1, null, true);
                out.writeByte(Math.min(99, owned(st, it.def) / rule[1]));
                out.writeByte(1).writeString(it.def.name + ":").writeInt(owned(st, it.def)).writeInt(rule[1]);
            }
            out.writeString(msg);
        }
        s.send(607, out);
    }

    /** 608: byte slot, byte quantity, byte answer (-1 ask, 1 confirmed, 0 cancelled). Reply byte result, String. */
    private void compose(Session s, Stock st, byte slot, byte qty, byte answer) {
        Item it = at(st, slot);
        int[] rule = composeRule(it);
        Wire.Out out = new Wire.Out();
        boolean done = false;
        if (answer == 0) {
            out.writeByte(0).writeString("已取消合成。");
        } else if (rule == null) {
            out.writeByte(-1).writeString("请选择可以合成的材料。");
        } else if (qty < 1) {
            out.writeByte(0).writeString("请选择合成数量。");
        } else if (owned(st, it.def) < rule[1] * qty) {
            out.writeByte(0).writeString("材料不足。");
        } else if (answer == -1 && anyBound(st, it.def)) {
            out.writeByte(2).writeString("将使用绑定的材料，合成的物品也将绑定，确定合成吗？");
        } else {
            Def material = it.def;
            boolean bound = anyBound(st, material);
            take(st, material, rule[1] * qty, true);
            Def product = DEFS.get(rule[2]);
            give(s, product, qty);
            if (bound) {
                for (Item made : st.bag) {
                    if (made != null && made.def == product) {
                        made.bound = true;
                    }
                }
            }
            out.writeByte(1).writeString("合成成功，获得" + product.name + "×" + qty + "。");
            done = true;
        }
        log(s, "608 compose slot " + slot + " x" + qty + " answer " + answer + " -> " + done);
        s.send(608, out);
        if (done) {
            pushBag(s);
            composeInfo(s, st, at(st, slot) == null ? -1 : slot, "");
        }
    }

    // ---- gem inlay (GemInlayScreen) ----

    /**
     * 605: bool ok; ok: byte 3, 3 x {GEMSLOT, String text of an empty hole}, byte m, m x byte slot
     * of a gem; else String. GEMSLOT: String text, byte type (0 closed, 1 open, 2 gem); type 2:
     * int gem id, short icon, int 0, byte n, n x String.
     */
    private void gemSlots(Session s, Stock st, byte slot) {
        Item it = at(st, slot);
        Wire.Out out = new Wire.Out();
        if (it == null || it.def.tier != 0) {
            out.writeBoolean(false).writeString("请选择一件装备。");
        } else {
            out.writeBoolean(true).writeByte(3);
            for (int i = 0; i < 3; i++) {
                if (it.holes[i] == 2) {
                    Def g = it.gems[i];
                    out.writeString(g.name).writeByte(2).writeInt(g.id).writeShort(g.id).writeInt(0)
                            .writeByte(g.stats.length);
                    for (String stat : g.stats) {
                        out.writeString(stat);
                    }
                    out.writeString("");
                } else if (it.holes[i] == 1) {
                    out.writeString("空孔").writeByte(1).writeString("此孔可以镶嵌宝石|在右边选择一颗宝石");
                } else {
                    out.writeString("未打孔").writeByte(0).writeString("此孔尚未打开|打孔后可以镶嵌宝石");
                }
            }
            List<Integer> gems = new ArrayList<Integer>();
            for (int i = 0; i < BAG_SIZE; i++) {
                if (st.bag[i] != null && st.bag[i].def.tier == 3) {
                    gems.add(i);
                }
            }
            out.writeByte(gems.size());
            for (int g : gems) {
                out.writeByte(g);
            }
        }
        log(s, "605 gem slots of bag slot " + slot);
        s.send(605, out);
    }

    /** 606: byte item, byte hole, byte kind, byte gem slot, bool confirmed. Reply byte result (2 = confirm), String. */
    private void inlay(Session s, Stock st, byte slot, byte hole, byte kind, byte gemSlot, boolean confirmed) {
        Item it = at(st, slot);
        Wire.Out out = new Wire.Out();
        boolean changed = false;
        if (it == null || it.def.tier != 0 || hole < 0 || hole > 2) {
            out.writeByte(0).writeString("请选择一件装备。");
        } else if (it.holes[hole] == 0) {
            if (!confirmed) {
                out.writeByte(2).writeString("打孔需要花费100金币，确定打孔吗？");
            } else {
                it.holes[hole] = 1;
                out.writeByte(1).writeString("打孔成功。");
                changed = true;
            }
        } else if (it.holes[hole] == 1) {
            Item gem = at(st, gemSlot);
            if (gem == null || gem.def.tier != 3) {
                out.writeByte(0).writeString("请选择一颗宝石。");
            } else {
                it.gems[hole] = gem.def;
                it.holes[hole] = 2;
                if (--gem.count == 0) {
                    st.bag[gemSlot] = null;
                }
                out.writeByte(1).writeString(gem.def.name + "镶嵌成功。");
                changed = true;
            }
        } else {
            if (!give(s, it.gems[hole], 1)) {
                out.writeByte(0).writeString("背包已满。");
            } else {
                out.writeByte(1).writeString(it.gems[hole].name + "已取下。");
                it.gems[hole] = null;
                it.holes[hole] = 1;
                changed = true;
            }
        }
        log(s, "606 inlay slot " + slot + " hole " + hole + " kind " + kind + " gem " + gemSlot + " confirmed "
                + confirmed + " -> " + changed);
        s.send(606, out);
        if (changed) {
            pushBag(s);
            gemSlots(s, st, slot);
        }
    }

    static void log(Session s, String what) {
        LoginService.log("game " + (s.role == null ? "-" : s.role.name) + ": " + what);
    }
}
