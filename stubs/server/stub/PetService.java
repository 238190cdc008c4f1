/*
 * Stand-in game server (not a rebuild of the game's): the pets of each role (PetScreen). A role
 * starts with one pet. Messages: 840 roster, 841 active/rest, 842 battle skills, 843 rebirth,
 * 844 rename, 397 release (the confirm code of its box), 395 profile, 398 pet bar expansion,
 * 413 battle skills set, 414 skill inlay (sub 0 open, 1 ask, 2 inlay), 415 inlaid skills
 * reordered, 416 a pet item fed, 447 depot, 448 move between depot and pet bar, 449 depot
 * expansion, 483 skill details. The bodies are the ones PetScreen and GameApp read.
 * The active pet stands on its role's map as WorldService's characters do: 700 (kind 8, owner the
 * role) when it comes out or the role arrives on a map, 701 when it rests.
 *
 * The fed item (416) and the skill book (414) are named by their bag slot; the bag is the items
 * area's, so nothing here takes them out of it.
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PetService implements Service {
    /** Pet bar slots (PetScreen.petSlots), battle skill slots, learned and inlay slots (Catalog). */
    static final int BAR_SLOTS = 6;
    static final int BATTLE_SLOTS = 6;
    static final int LEARNED_SLOTS = 6;
    static final int INLAY_SLOTS = 10;
    /** Costs in silver. */
    static final int BAR_COST = 2000;
    static final int DEPOT_COST = 1000;
    /** In the role's gold (100 make one gold coin). */
    static final int INLAY_COST = 500;
    static final int DEPOT_ROWS = 6;

    /** The pet skills: id SKILL_BASE + i, icon 4000 + i (pgg pack 4); passive ones always work. */
    static final int SKILL_BASE = 501;
    static final String[] SKILL_NAMES = {"撕咬", "护体", "猛击", "疾风", "坚韧", "吸血", "狂暴", "灵动", "毒牙", "雷击"};
    static final boolean[] SKILL_PASSIVE = {false, true, false, false, true, false, false, true, false, false};
    static final String[] SKILL_EFFECTS = {"对目标造成外功伤害", "提高自身防御", "对目标造成大量外功伤害", "提高自身速度",
        "提高自身气血上限", "伤害转化为自身气血", "提高自身攻击", "提高自身闪避", "使目标中毒", "对目标造成内功伤害"};

    static final String[] PROTOTYPES = {"雪狐", "灵猴", "赤虎"};
    static final String[] APTITUDES = {"普通", "优秀", "卓越"};

    /** One pet. */
    static final class Pet {
        final int id;
        String name;
        final int look;
        byte gender;
        byte level = 1;
        int exp;
        int growth = 1000;
        byte quality;
        byte mood = 3;
        int bonus;
        byte force = 5;
        byte forceBonus;
        byte rebirthLevel = 10;
        /** Battle skills in casting order (-1 none), learned and inlaid skill ids. */
        final int[] battle = new int[BATTLE_SLOTS];
        final List<Integer> learned = new ArrayList<Integer>();
        final List<Integer> inlaid = new ArrayList<Integer>();

        Pet(int id, String name, int look) {
            this.id = id;
            this.name = name;
            this.look = look;
            for (int i = 0; i < BATTLE_SLOTS; i++) {
                battle[i] = -1;
            }
        }

        int expMax() {
            return 100 * level;
        }

        /** Breed id as the client reads it (100 + index into GameConstants.petTypeNames). */
        int type() {
            return 100 + look;
        }

        /** The sprite (obj pack) and its part sheets (img packs). */
        short sprite() {
            return (short) (3100 + look);
        }

        short[] frames() {
            return new short[] {(short) (1150 + look)};
        }

        boolean knows(int skill) {
            return learned.contains(skill) || inlaid.contains(skill);
        }
    }

    /** The pets of one role: the pet bar (unlocked slots first), the depot, the active pet. */
    static final class Pets {
        final Pet[] bar = new Pet[BAR_SLOTS];
        int unlocked = 3;
        final Pet[] depot = new Pet[DEPOT_ROWS];
        int depotSize = 2;
        int activeId;

        Pet find(int id) {
            for (Pet p : bar) {
                if (p != null && p.id == id) {
                    return p;
                }
            }
            for (Pet p : depot) {
                if (p != null && p.id == id) {
                    return p;
                }
            }
            return null;
        }

        int barIndex(int id) {
            for (int i = 0; i < unlocked; i++) {
                if (bar[i] != null && bar[i].id == id) {
                    return i;
                }
            }
            return -1;
        }
    }

    private final Map<Integer, Pets> pets = new HashMap<Integer, Pets>();
    private int nextPetId = 1;

    PetService(GameServer server) {
    }

    /** The role's pets; a role seen for the first time gets its first pet. */
    Pets of(Role r) {
        Pets p = pets.get(r.id);
        if (p == null) {
            p = new Pets();
            Pet first = new Pet(nextPetId++, "小白", 0);
            first.level = 12;
            first.exp = 300;
            first.growth = 1234;
            first.quality = 2;
            first.learned.add(SKILL_BASE);
            first.learned.add(SKILL_BASE + 1);
            first.battle[0] = SKILL_BASE;
            p.bar[0] = first;
            Pet spare = new Pet(nextPetId++, "阿黄", 1);
            spare.level = 3;
            p.depot[0] = spare;
            pets.put(r.id, p);
        }
        return p;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 840: case 841: case 842: case 843: case 844: case 397: case 395: case 398:
            case 413: case 414: case 415: case 416: case 447: case 448: case 449: case 483:
                break;
            default:
                return false;
        }
        if (s.role == null) {
            log(s, id + " without a role in the world");
            return true;
        }
        Role r = s.role;
        Pets p = of(r);
        switch (id) {
            case 840:
                roster(s, r, p);
                return true;
            case 841:
                toggle(s, p, in.readInt());
                return true;
            case 842:
                battleSkills(s, p.find(in.readInt()));
                return true;
            case 843:
                rebirth(s, p.find(in.readInt()));
                return true;
            case 844:
                rename(s, p.find(in.readInt()), in.readString());
                return true;
            case 397:
                release(s, p, in.readInt());
                return true;
            case 395:
                profile(s, p.find(in.readInt()));
                return true;
            case 398:
                expandBar(s, r, p, in.readByte());
                return true;
            case 413: {
                Pet pet = p.find(in.readInt());
                int[] skills = new int[BATTLE_SLOTS];
                for (int i = 0; i < BATTLE_SLOTS; i++) {
                    skills[i] = in.readInt();
                }
                setBattle(s, pet, skills);
                return true;
            }
            case 414: {
                Pet pet = p.find(in.readInt());
                byte sub = in.readByte();
                inlay(s, r, pet, sub, sub != 0 ? in.readByte() : 0);
                return true;
            }
            case 415: {
                Pet pet = p.find(in.readInt());
                int n = in.readByte();
                int[] order = new int[n];
                for (int i = 0; i < n; i++) {
                    order[i] = in.readShort();
                }
                reorder(s, pet, order);
                return true;
            }
            case 416:
                feed(s, p.find(in.readInt()), in.readByte());
                return true;
            case 447:
                depot(s, r, p, 447);
                return true;
            case 448: {
                int index = in.readByte();
                move(s, p, index, in.readByte());
                return true;
            }
            case 449:
                expandDepot(s, r, p, in.readByte());
                return true;
            case 483: {
                Pet pet = p.find(in.readInt());
                skillDetail(s, pet, in.readShort());
                return true;
            }
        }
        return false;
    }

    // ---- roster, active pet, profile

    /** PetScreen.readPetRoster after GameApp's i activePetId, i money, b unlocked. */
    private void roster(Session s, Role r, Pets p) {
        Wire.Out out = new Wire.Out().writeInt(p.activeId).writeInt(r.money).writeByte(p.unlocked);
        for (int i = 0; i < p.unlocked; i++) {
            Pet pet = p.bar[i];
            if (pet == null) {
                out.writeInt(0);
                continue;
            }
            out.writeInt(pet.id).writeString(pet.name).writeByte(pet.level).writeInt(pet.exp).writeInt(pet.expMax())
                    .writeInt(pet.type()).writeInt(1 + pet.look * 10).writeInt(pet.growth).writeByte(pet.quality)
                    .writeShort(pet.sprite()).writeByte(pet.mood).writeString(APTITUDES[pet.quality % APTITUDES.length])
                    .writeInt(pet.bonus).writeByte(pet.force).writeByte(pet.forceBonus).writeByte(pet.rebirthLevel);
            short[] frames = pet.frames();
            out.writeByte(frames.length);
            for (short f : frames) {
                out.writeShort(f);
            }
        }
        log(s, "840 pet roster -> " + p.unlocked + " slots, active " + p.activeId);
        s.send(840, out);
    }

    private void toggle(Session s, Pets p, int petId) {
        Wire.Out out = new Wire.Out();
        int last = p.activeId;
        int index = p.barIndex(petId);
        if (index < 0) {
            out.writeByte(0).writeString("宠物栏里没有这只宠物。");
        } else if (p.activeId == petId) {
            p.activeId = 0;
            out.writeByte(1).writeInt(0).writeString(p.bar[index].name + "开始休息。");
        } else {
            p.activeId = petId;
            out.writeByte(1).writeInt(petId).writeString(p.bar[index].name + "出战了。");
        }
        log(s, "841 active pet " + petId + " -> " + p.activeId);
        s.send(841, out);
        // The pet that rests leaves the map; the active one comes out beside the role.
        if (last != 0 && last != p.activeId) {
            s.send(701, new Wire.Out().writeByte(8).writeInt(last));
        }
        showActive(s);
    }

    /** 700 push: the role's active pet on its map, following the role (WorldService calls it too). */
    void showActive(Session s) {
        Pets p = s.role == null ? null : pets.get(s.role.id);
        Pet pet = p == null || p.activeId == 0 ? null : p.find(p.activeId);
        if (pet == null) {
            return;
        }
        Role r = s.role;
        Wire.Out out = new Wire.Out().writeByte(8).writeInt(pet.id).writeString(pet.name).writeShort(pet.level)
                .writeShort(r.x).writeShort(r.y).writeByte(r.direction);
        Role.writeLook(out, pet.sprite(), pet.frames());
        s.send(700, out.writeInt(r.id));
    }

    /** PetScreen.readPetProfile / applyPetProfile; the stat rows follow Catalog.statLayout. */
    private void profile(Session s, Pet pet) {
        Wire.Out out = new Wire.Out();
        if (pet == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1).writeShort(pet.sprite());
            short[] frames = pet.frames();
            out.writeByte(frames.length);
            for (short f : frames) {
                out.writeShort(f);
            }
            out.writeString(PROTOTYPES[pet.look % PROTOTYPES.length]).writeString(pet.name).writeByte(pet.gender)
                    .writeByte(pet.level).writeInt(pet.type()).writeString(APTITUDES[pet.quality % APTITUDES.length])
                    .writeInt(pet.growth).writeByte(pet.force).writeByte(pet.mood).writeInt(pet.exp).writeInt(pet.expMax());
            int hp = 100 + pet.level * pet.growth / 50;
            out.writeInt(hp).writeInt(hp);
            // Catalog.statLayout: five attributes (short value, short change), four attack and
            // defence values (int value, short change), hit, dodge, critical (short, short).
            int base = 10 + pet.level * pet.growth / 1000;
            for (int i = 0; i < 5; i++) {
                out.writeShort(base + i).writeShort(i == 0 ? pet.forceBonus : 0);
            }
            for (int i = 0; i < 4; i++) {
                out.writeInt(base * (i % 2 == 0 ? 5 : 3)).writeShort(0);
            }
            out.writeShort(base * 2).writeShort(0);
            out.writeShort(base).writeShort(0);
            out.writeShort(500 + pet.quality * 50).writeShort(0);
        }
        log(s, "395 pet profile -> " + (pet == null ? "none" : pet.name));
        s.send(395, out);
    }

    private void rename(Session s, Pet pet, String name) {
        Wire.Out out = new Wire.Out();
        if (pet == null) {
            out.writeByte(0).writeString("没有这只宠物。");
        } else if (name.length() == 0 || name.length() > 6 || name.indexOf(' ') >= 0) {
            out.writeByte(0).writeString("宠物昵称须为1到6个字，不能有空格。");
        } else {
            pet.name = name;
            out.writeByte(1).writeInt(pet.id).writeString(name).writeString("改名成功。");
        }
        log(s, "844 rename pet -> " + name);
        s.send(844, out);
    }

    private void release(Session s, Pets p, int petId) {
        Wire.Out out = new Wire.Out();
        int index = p.barIndex(petId);
        if (index < 0) {
            out.writeByte(0).writeString("宠物栏里没有这只宠物。");
        } else if (p.activeId == petId) {
            out.writeByte(0).writeString("出战的宠物不能放生，请先让它休息。");
        } else {
            String name = p.bar[index].name;
            p.bar[index] = null;
            out.writeByte(1).writeString(name + "已被放生。");
        }
        log(s, "397 release pet " + petId + " -> " + (index < 0 || p.activeId == petId ? "refused" : "released"));
        s.send(397, out);
    }

    private void rebirth(Session s, Pet pet) {
        Wire.Out out = new Wire.Out();
        if (pet == null) {
            out.writeByte(0).writeString("没有这只宠物。");
        } else if (pet.rebirthLevel <= 0) {
            out.writeByte(0).writeString("这只宠物不能再转生了。");
        } else if (pet.level < pet.rebirthLevel) {
            out.writeByte(0).writeString("宠物达到" + pet.rebirthLevel + "级才能转生。");
        } else {
            pet.level = 1;
            pet.exp = 0;
            pet.growth += 150;
            pet.bonus += 50;
            pet.quality = (byte) Math.min(8, pet.quality + 1);
            pet.rebirthLevel = (byte) (pet.quality >= 8 ? 0 : pet.rebirthLevel + 10);
            out.writeByte(1).writeInt(pet.growth).writeInt(pet.bonus).writeByte(pet.quality).writeByte(pet.rebirthLevel)
                    .writeString(pet.name + "转生成功，成长率提升了。");
        }
        log(s, "843 rebirth -> " + (pet == null ? "none" : pet.name + " level " + pet.level));
        s.send(843, out);
    }

    // ---- pet bar and depot

    private void expandBar(Session s, Role r, Pets p, byte cmd) {
        Wire.Out out = new Wire.Out();
        if (p.unlocked >= BAR_SLOTS) {
            out.writeByte(2).writeString("宠物栏已经扩充到最大。");
        } else if (cmd == 0) {
            out.writeByte(0).writeString("扩充一个宠物栏需要" + BAR_COST / 100 + "金，是否扩充？");
        } else if (r.money < BAR_COST) {
            out.writeByte(2).writeString("金钱不足。");
        } else {
            r.money -= BAR_COST;
            p.unlocked++;
            out.writeByte(1).writeByte(p.unlocked).writeInt(r.money);
        }
        log(s, "398 expand pet bar " + cmd + " -> " + p.unlocked);
        s.send(398, out);
    }

    /** PetScreen.readSlotsInfo: the depot (no state), one byte, the pet bar (with state). */
    private void depot(Session s, Role r, Pets p, int id) {
        Wire.Out out = new Wire.Out().writeInt(r.money).writeByte(DEPOT_ROWS).writeByte(p.depotSize);
        for (int i = 0; i < p.depotSize; i++) {
            Pet pet = p.depot[i];
            if (pet == null) {
                out.writeInt(0);
            } else {
                out.writeInt(pet.id).writeString(pet.name).writeByte(pet.level);
            }
        }
        out.writeByte(0).writeByte(p.unlocked);
        for (int i = 0; i < p.unlocked; i++) {
            Pet pet = p.bar[i];
            if (pet == null) {
                out.writeInt(0);
            } else {
                out.writeInt(pet.id).writeString(pet.name).writeByte(pet.level).writeByte(pet.id == p.activeId ? 1 : 0);
            }
        }
        log(s, id + " pet depot -> " + p.depotSize + " places");
        s.send(id, out);
    }

    /** sub 0: depot place index to the first free bar slot; sub 1: bar slot index to the depot. */
    private void move(Session s, Pets p, int index, byte sub) {
        Wire.Out out = new Wire.Out();
        int bar = -1;
        int place = -1;
        String problem = null;
        if (sub == 0) {
            place = index;
            bar = firstFree(p.bar, p.unlocked);
            if (place < 0 || place >= p.depotSize || p.depot[place] == null) {
                problem = "仓库里没有这只宠物。";
            } else if (bar < 0) {
                problem = "宠物栏已满。";
            } else {
                p.bar[bar] = p.depot[place];
                p.depot[place] = null;
            }
        } else {
            bar = index;
            place = firstFree(p.depot, p.depotSize);
            if (bar < 0 || bar >= p.unlocked || p.bar[bar] == null) {
                problem = "宠物栏里没有这只宠物。";
            } else if (p.bar[bar].id == p.activeId) {
                problem = "出战的宠物不能放入仓库。";
            } else if (place < 0) {
                problem = "仓库已满。";
            } else {
                p.depot[place] = p.bar[bar];
                p.bar[bar] = null;
            }
        }
        if (problem == null) {
            out.writeByte(1).writeByte(bar).writeByte(place);
        } else {
            out.writeByte(0).writeString(problem);
        }
        log(s, "448 move " + index + " sub " + sub + " -> " + (problem == null ? "bar " + bar + ", depot " + place : problem));
        s.send(448, out);
    }

    private static int firstFree(Pet[] places, int count) {
        for (int i = 0; i < count; i++) {
            if (places[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private void expandDepot(Session s, Role r, Pets p, byte cmd) {
        Wire.Out out = new Wire.Out();
        if (p.depotSize >= DEPOT_ROWS) {
            out.writeByte(2).writeString("仓库已经扩充到最大。");
        } else if (cmd == 0) {
            out.writeByte(0).writeString("扩充一个仓库位置需要" + DEPOT_COST / 100 + "金，是否扩充？");
        } else if (r.money < DEPOT_COST) {
            out.writeByte(2).writeString("金钱不足。");
        } else {
            r.money -= DEPOT_COST;
            p.depotSize++;
            out.writeByte(1).writeByte(p.depotSize).writeInt(r.money);
        }
        log(s, "449 expand depot " + cmd + " -> " + p.depotSize);
        s.send(449, out);
    }

    // ---- skills

    /** A skill entry: i id, ?(id != -1) {h icon, b level, str name, ?flag b passive}. */
    private static void writeSkill(Wire.Out out, int skill, boolean flag) {
        int i = skill - SKILL_BASE;
        if (i < 0 || i >= SKILL_NAMES.length) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(skill).writeShort(4000 + i).writeByte(1).writeString(SKILL_NAMES[i]);
        if (flag) {
            out.writeByte(SKILL_PASSIVE[i] ? 1 : 0);
        }
    }

    private static void writeSkills(Wire.Out out, List<Integer> skills, int count) {
        for (int i = 0; i < count; i++) {
            writeSkill(out, i < skills.size() ? skills.get(i) : -1, true);
        }
    }

    /** PetScreen.readSkillSlots: battle slots, learned skills, b n, the inlaid skills. */
    private void battleSkills(Session s, Pet pet) {
        Wire.Out out = new Wire.Out();
        if (pet == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            for (int skill : pet.battle) {
                writeSkill(out, skill, false);
            }
            writeSkills(out, pet.learned, LEARNED_SLOTS);
            out.writeByte(pet.inlaid.size());
            writeSkills(out, pet.inlaid, pet.inlaid.size());
        }
        log(s, "842 battle skills -> " + (pet == null ? "none" : pet.name));
        s.send(842, out);
    }

    private void setBattle(Session s, Pet pet, int[] skills) {
        boolean ok = pet != null;
        for (int i = 0; ok && i < skills.length; i++) {
            int k = skills[i];
            ok = k <= 0 || (pet.knows(k) && !SKILL_PASSIVE[k - SKILL_BASE]);
        }
        if (ok) {
            for (int i = 0; i < skills.length; i++) {
                pet.battle[i] = skills[i] <= 0 ? -1 : skills[i];
            }
        }
        log(s, "413 battle skills set -> " + (ok ? "ok" : "refused"));
        s.send(413, new Wire.Out().writeByte(ok ? 1 : 0));
    }

    /** sub 0 the inlaid skills; 1 asks about the skill book in bag slot index; 2 inlays it. */
    private void inlay(Session s, Role r, Pet pet, byte sub, int index) {
        Wire.Out out = new Wire.Out();
        int skill = pet == null ? -1 : nextSkill(pet);
        if (pet == null) {
            out.writeByte(0).writeString("没有出战的宠物。");
        } else if (sub == 0) {
            out.writeByte(1).writeByte(INLAY_SLOTS);
            writeSkills(out, pet.inlaid, INLAY_SLOTS);
        } else if (pet.inlaid.size() >= INLAY_SLOTS) {
            out.writeByte(0).writeString("镶嵌技能格已满。");
        } else if (skill < 0) {
            out.writeByte(0).writeString("宠物已经学会了所有技能。");
        } else if (sub == 1) {
            out.writeByte(1).writeString("镶嵌" + SKILL_NAMES[skill - SKILL_BASE] + "需要" + INLAY_COST / 100 + "金，是否镶嵌？");
        } else if (r.gold < INLAY_COST) {
            out.writeByte(0).writeString("金钱不足。");
        } else {
            // paid from the role's gold, the purse the inlay page shows (GameApp's player.gold)
            r.gold -= INLAY_COST;
            pet.inlaid.add(skill);
            out.writeByte(1);
            FamilyService.writeGold(out, r.gold);
            out.writeString(pet.name + "学会了" + SKILL_NAMES[skill - SKILL_BASE] + "。").writeByte(INLAY_SLOTS);
            writeSkills(out, pet.inlaid, INLAY_SLOTS);
        }
        log(s, "414 inlay sub " + sub + " slot " + index + " -> " + (pet == null ? "no pet" : pet.inlaid.size() + " inlaid"));
        s.send(414, out);
    }

    /** The first skill the pet doesn't know yet, -1 when it knows them all. */
    private static int nextSkill(Pet pet) {
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (!pet.knows(SKILL_BASE + i)) {
                return SKILL_BASE + i;
            }
        }
        return -1;
    }

    /** The inlaid skills in a new order (-1 for empty places). */
    private void reorder(Session s, Pet pet, int[] order) {
        List<Integer> next = new ArrayList<Integer>();
        for (int k : order) {
            if (k != -1) {
                next.add(k);
            }
        }
        boolean ok = pet != null && next.size() == pet.inlaid.size() && next.containsAll(pet.inlaid);
        Wire.Out out = new Wire.Out();
        if (ok) {
            pet.inlaid.clear();
            pet.inlaid.addAll(next);
            out.writeByte(1);
        } else {
            out.writeByte(0).writeString("技能重置失败。");
        }
        log(s, "415 reorder inlaid skills -> " + (ok ? "ok" : "refused"));
        s.send(415, out);
    }

    /** A pet item from bag slot index: happier and more experienced. */
    private void feed(Session s, Pet pet, int index) {
        Wire.Out out = new Wire.Out();
        if (pet == null) {
            out.writeBoolean(false).writeString("没有这只宠物。");
        } else {
            pet.mood = (byte) Math.min(7, pet.mood + 1);
            pet.exp += 50;
            String grown = "";
            while (pet.exp >= pet.expMax() && pet.level < 99) {
                pet.exp -= pet.expMax();
                pet.level++;
                grown = "，升到了" + pet.level + "级";
            }
            out.writeBoolean(true).writeByte(pet.mood).writeInt(pet.exp).writeByte(pet.force)
                    .writeString(pet.name + "吃得很开心" + grown + "。");
        }
        log(s, "416 feed slot " + index + " -> " + (pet == null ? "none" : pet.name + " mood " + pet.mood));
        s.send(416, out);
    }

    /** PetScreen.readPetDetail for skill id skill. */
    private void skillDetail(Session s, Pet pet, int skill) {
        Wire.Out out = new Wire.Out();
        int i = skill - SKILL_BASE;
        if (i < 0 || i >= SKILL_NAMES.length) {
            out.writeByte(0);
        } else {
            int level = 1;
            out.writeByte(1).writeByte(SKILL_PASSIVE[i] ? 1 : 0).writeString(SKILL_NAMES[i]).writeByte(level).writeByte(0);
            writeLevel(out, i, level);
            out.writeByte(level + 1);
            out.writeByte((level + 1) * 10);
            writeLevel(out, i, level + 1);
        }
        log(s, "483 skill detail " + skill);
        s.send(483, out);
    }

    /** Range, cast time and cooldown (tenths of a second), inner power, health, the effect lines. */
    private static void writeLevel(Wire.Out out, int i, int level) {
        out.writeByte(SKILL_PASSIVE[i] ? 0 : 3).writeByte(i % 3 == 0 ? 0 : 15).writeShort(SKILL_PASSIVE[i] ? 0 : 50)
                .writeShort(SKILL_PASSIVE[i] ? 0 : 10 * level).writeShort(0).writeByte(1).writeString(SKILL_EFFECTS[i]);
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": " + what);
    }
}
