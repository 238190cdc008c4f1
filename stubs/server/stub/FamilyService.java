/*
 * Stand-in game server (not a rebuild of the game's): families (the client's FamilyScreen),
 * requests 370-389 and 432-435, from families kept in memory. A few offline members are made up
 * so lists have more than one row; an invitation to one of them is accepted at once.
 * Ids the client's code does not show:
 *   866  push: family news; result 2 is an invitation (answered with 372), 1 a member who joined
 *        (with the member record), 0 a plain message
 *   867  a family skill's detail: request short id, short level; reply byte n, n x (String line,
 *        int colour)
 *   868  push: the role's family: int id (0 none), String name, byte post, int contribution
 *   1101 (shown by the code) the family skill chart: empty request; reply String chart name (the
 *        client's bundled /data/chart/<name>.bin)
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FamilyService implements Service {
    static final int PUSH_NOTICE = 866;
    static final int SKILL_DETAIL = 867;
    static final int PUSH_SUMMARY = 868;
    static final int SKILL_CHART = 1101;
    /** Family posts: leader, deputy, elder, member. */
    static final String[] JOBS = {"族长", "副族长", "长老", "族员"};
    /** Members per page of the member list. */
    static final int PAGE_SIZE = 8;
    /** The skills of the chart /data/chart/family.bin (node ids) and their icons. */
    static final int[] SKILLS = {301, 302, 303, 304, 305, 306};
    static final String[] SKILL_NAMES = {"强身", "聚气", "坚韧", "迅捷", "破甲", "回春"};
    static final int CREATE_COST = 1500;

    /** A member of a family or guild: a role, or one made up here (offline). */
    static final class Member {
        final int id;
        final String name;
        short level;
        byte job;
        short sect;
        int contribution;
        String partner = "";
        /** The skill levels this member learned, by skill id. */
        final Map<Integer, Integer> learned = new LinkedHashMap<Integer, Integer>();
        Family family;

        Member(int id, String name, short level, short sect) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.sect = sect;
        }
    }

    static final class Formation {
        final int id;
        final short icon;
        final String name;
        byte level = 1;
        int exp;
        final int expMax = 100;

        Formation(int id, short icon, String name) {
            this.id = id;
            this.icon = icon;
            this.name = name;
        }
    }

    static final class Family {
        final int id;
        final String name;
        Member leader;
        byte level = 1;
        int funds = 20000;
        int activity = 100;
        final int dailyCost = 200;
        final int dailyActivity = 10;
        String notice = "";
        final List<Member> members = new ArrayList<Member>();
        /** Researched skill levels by skill id. */
        final Map<Integer, Integer> researched = new LinkedHashMap<Integer, Integer>();
        final List<Formation> formations = new ArrayList<Formation>();
        Formation active;
        /** The guild the family belongs to, 0 none (GuildService). */
        int guildId;

        Family(int id, String name) {
            this.id = id;
            this.name = name;
            formations.add(new Formation(1, (short) 301, "天罡阵"));
            formations.add(new Formation(2, (short) 302, "地煞阵"));
        }
    }

    private final GameServer server;
    final Map<Integer, Family> families = new LinkedHashMap<Integer, Family>();
    /** Every player known here by role id: the made-up ones and the roles that played. */
    final Map<Integer, Member> people = new LinkedHashMap<Integer, Member>();
    private int nextFamilyId = 1;

    FamilyService(GameServer server) {
        this.server = server;
        Family f = newFamily("逍遥");
        f.leader = join(f, seed(90001, "云中客", 32, 0), (byte) 0);
        join(f, seed(90002, "青衫客", 25, 3), (byte) 1);
        join(f, seed(90003, "白衣卿", 21, 4), (byte) 3);
        f.researched.put(301, 2);
        f.researched.put(302, 1);
        Family g = newFamily("听雨");
        g.leader = join(g, seed(90004, "听风者", 28, 2), (byte) 0);
        join(g, seed(90005, "观潮人", 19, 5), (byte) 3);
        // enough members that a guild taking this family lists them on two pages
        String[] more = {"落花客", "拾月人", "扫雪翁", "钓鱼郎", "问剑生", "牧云子"};
        for (int i = 0; i < more.length; i++) {
            join(g, seed(90008 + i, more[i], 18 + i, i), (byte) 3);
        }
        seed(90006, "独行侠", 20, 1);
        seed(90007, "采药人", 15, 4);
    }

    /** A made-up player: offline, and accepts an invitation at once. */
    private Member seed(int id, String name, int level, int sect) {
        Member m = new Member(id, name, (short) level, (short) sect);
        m.contribution = level * 10;
        m.job = -1;
        people.put(id, m);
        return m;
    }

    private Family newFamily(String name) {
        Family f = new Family(nextFamilyId++, name);
        families.put(f.id, f);
        return f;
    }

    /** A new family with m as its leader. */
    Family found(String name, Member m) {
        Family f = newFamily(name);
        f.leader = join(f, m, (byte) 0);
        return f;
    }

    Member join(Family f, Member m, byte job) {
        m.family = f;
        m.job = job;
        f.members.add(m);
        if (m.id < 90000) {
            // a role that joins gets some contribution to learn the family's skills with
            m.contribution += 500;
        }
        return m;
    }

    void leave(Member m) {
        Family f = m.family;
        if (f != null) {
            f.members.remove(m);
        }
        m.family = null;
        m.job = -1;
    }

    // ---- roles and sessions ----

    /** Every role of every account. */
    List<Role> roles() {
        List<Role> all = new ArrayList<Role>();
        for (LoginService.Account a : server.login.accounts()) {
            all.addAll(a.roles);
        }
        return all;
    }

    Role roleById(int id) {
        for (Role r : roles()) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** The session playing role id, or null (offline). */
    Session sessionOf(int roleId) {
        for (Session s : server.sessions()) {
            if (s.role != null && s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    /** The member record of a role (made when the role first needs one). */
    Member memberOf(Role r) {
        Member m = people.get(r.id);
        if (m == null) {
            m = new Member(r.id, r.name, r.level, r.occupation);
            m.job = -1;
            people.put(r.id, m);
        }
        m.level = r.level;
        return m;
    }

    /** A player by name: a role, or a made-up one; null when nobody has that name. */
    Member memberByName(String name) {
        for (Member m : people.values()) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        for (Role r : roles()) {
            if (r.name.equals(name)) {
                return memberOf(r);
            }
        }
        return null;
    }

    Family familyByName(String name) {
        for (Family f : families.values()) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    boolean online(int roleId) {
        return sessionOf(roleId) != null;
    }

    /** BaseListScreen.fillItem: i id, str name, h level, b job, z online, h sect, i contribution,
     * str partner, z flag. */
    void writeMember(Wire.Out out, Member m) {
        out.writeInt(m.id).writeString(m.name).writeShort(m.level).writeByte(m.job).writeBoolean(online(m.id))
                .writeShort(m.sect).writeInt(m.contribution).writeString(m.partner).writeBoolean(false);
    }

    /** Push 868 to the member's session, if online. */
    void pushSummary(Member m) {
        Session s = sessionOf(m.id);
        if (s != null) {
            Family f = m.family;
            s.send(PUSH_SUMMARY, new Wire.Out().writeInt(f == null ? 0 : f.id).writeString(f == null ? "" : f.name)
                    .writeByte(f == null ? -1 : m.job).writeInt(m.contribution));
        }
    }

    /** Push 866 result 0 (a plain message) or 1 (a member joined) to the family's online members. */
    void pushNews(Family f, String msg, Member joined, Member except) {
        for (Member m : f.members) {
            Session s = m == except ? null : sessionOf(m.id);
            if (s != null) {
                Wire.Out out = new Wire.Out().writeByte(joined == null ? 0 : 1).writeInt(0).writeInt(0)
                        .writeString("").writeString(msg);
                if (joined != null) {
                    writeMember(out, joined);
                }
                s.send(PUSH_NOTICE, out);
            }
        }
    }

    static void writeGold(Wire.Out out, long gold) {
        out.writeInt((int) (gold >>> 32)).writeInt((int) gold);
    }

    private static Wire.Out fail(String msg) {
        return new Wire.Out().writeBoolean(false).writeString(msg);
    }

    // ---- requests ----

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 17:
                // entering the world: the role's family first, then RoleService's reply
                pushOnEnter(s, in.readInt());
                return false;
            case 370: create(s, in.readString()); return true;
            case 371: invite(s, in.readString()); return true;
            case 372: answer(s, in.readBoolean(), in.readInt(), in.readInt()); return true;
            case 373: memberList(s, in.readByte(), in.readInt()); return true;
            case 374: expel(s, in.readInt()); return true;
            case 375: disband(s, in.readBoolean()); return true;
            case 377: quit(s); return true;
            case 378: setJob(s, in.readInt(), in.readByte()); return true;
            case 380: message(s, in.readString()); return true;
            case 381: info(s); return true;
            case 382: handOver(s, in.readInt(), in.readBoolean()); return true;
            case 384: learnView(s); return true;
            case 385: buildView(s); return true;
            case 386: researchView(s); return true;
            case 387: upgrade(s, in.readBoolean()); return true;
            case 388: research(s, in.readInt(), in.readBoolean()); return true;
            case 389: learn(s, in.readInt(), in.readBoolean(), in.readShort()); return true;
            case 432: formations(s, 432, null); return true;
            case 433: equip(s, in.readInt(), true); return true;
            case 434: equip(s, in.readInt(), false); return true;
            case 435: formationDetail(s, in.readInt()); return true;
            case SKILL_DETAIL: skillDetail(s, in.readShort(), in.readShort()); return true;
            case SKILL_CHART: s.send(SKILL_CHART, new Wire.Out().writeString("family")); return true;
        }
        return false;
    }

    private void pushOnEnter(Session s, int roleId) {
        Member m = people.get(roleId);
        if (m != null && m.family != null) {
            Family f = m.family;
            s.send(PUSH_SUMMARY, new Wire.Out().writeInt(f.id).writeString(f.name).writeByte(m.job)
                    .writeInt(m.contribution));
        }
    }

    /** The requester's member record if it is in a family, or null. */
    private Member self(Session s) {
        if (s.role == null) {
            return null;
        }
        Member m = memberOf(s.role);
        return m.family == null ? null : m;
    }

    private void create(Session s, String name) {
        Wire.Out out;
        if (s.role == null) {
            return;
        }
        if (self(s) != null) {
            out = fail("你已经有家族了");
        } else if (name.trim().length() == 0) {
            out = fail("家族名称不能为空");
        } else if (name.length() > 6) {
            out = fail("家族名称最多6个字符");
        } else if (familyByName(name) != null) {
            out = fail("家族名称已被使用");
        } else if (s.role.gold < CREATE_COST) {
            out = fail("金钱不足，组建家族需要" + CREATE_COST + "金");
        } else {
            s.role.gold -= CREATE_COST;
            Family f = found(name, memberOf(s.role));
            out = new Wire.Out().writeBoolean(true).writeInt(f.id).writeString(f.name);
            writeGold(out, s.role.gold);
        }
        LoginService.log("game: 370 create family " + name);
        s.send(370, out);
    }

    private void invite(Session s, String name) {
        Member me = self(s);
        Member target = memberByName(name);
        Wire.Out out;
        if (me == null || me.job >= 3) {
            out = fail("你没有权限添加成员");
        } else if (target == null) {
            out = fail("没有这个玩家");
        } else if (target.family != null) {
            out = fail(name + "已经有家族了");
        } else if (target.id >= 90000) {
            // a made-up player: accepts at once
            Family f = me.family;
            join(f, target, (byte) 3);
            pushNews(f, target.name + "加入了家族", target, null);
            out = new Wire.Out().writeBoolean(true);
        } else {
            Session other = sessionOf(target.id);
            if (other == null) {
                out = fail(name + "不在线");
            } else {
                // the invitation: the client boxes it with (family id, inviter id) for 372
                other.send(PUSH_NOTICE, new Wire.Out().writeByte(2).writeInt(me.id).writeInt(me.family.id)
                        .writeString("").writeString(me.name + "邀请你加入家族" + me.family.name));
                out = new Wire.Out().writeBoolean(true);
            }
        }
        s.send(371, out);
    }

    private void answer(Session s, boolean accept, int inviterId, int familyId) {
        Family f = families.get(familyId);
        if (s.role == null || f == null) {
            return;
        }
        Member inviter = people.get(inviterId);
        if (!accept || self(s) != null) {
            Session is = inviter == null ? null : sessionOf(inviter.id);
            if (is != null) {
                is.send(PUSH_NOTICE, new Wire.Out().writeByte(0).writeInt(0).writeInt(0).writeString("")
                        .writeString(s.role.name + "拒绝了你的邀请"));
            }
            // the client took the family on answering; tell it which it has
            Member m = memberOf(s.role);
            pushSummary(m);
            return;
        }
        Member m = join(f, memberOf(s.role), (byte) 3);
        pushSummary(m);
        pushNews(f, m.name + "加入了家族", m, m);
    }

    private void memberList(Session s, byte page, int familyId) {
        Family f = families.get(familyId);
        Wire.Out out = new Wire.Out();
        if (f == null || f.members.isEmpty()) {
            out.writeByte(0);
        } else {
            int pages = (f.members.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            int first = Math.max(0, Math.min(page, pages - 1)) * PAGE_SIZE;
            int n = Math.min(PAGE_SIZE, f.members.size() - first);
            out.writeByte(n).writeInt(f.id).writeString(f.name);
            Member me = self(s);
            if (me != null && me.family == f) {
                out.writeByte(me.job);
            }
            out.writeByte(pages);
            for (int i = first; i < first + n; i++) {
                writeMember(out, f.members.get(i));
            }
        }
        s.send(373, out);
    }

    private void expel(Session s, int memberId) {
        Member me = self(s);
        Member m = people.get(memberId);
        Wire.Out out;
        if (me == null || me.job != 0) {
            out = fail("只有族长可以删除成员");
        } else if (m == null || m.family != me.family || m == me) {
            out = fail("不能删除该成员");
        } else {
            leave(m);
            pushSummary(m);
            out = new Wire.Out().writeBoolean(true);
        }
        s.send(374, out);
    }

    /** Disbands the requester's family (375); force false asks to confirm first. */
    private void disband(Session s, boolean force) {
        Member me = self(s);
        Wire.Out out;
        if (me == null || me.job != 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false).writeString("只有族长可以解散家族");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(true).writeBoolean(false);
        } else {
            Family f = me.family;
            for (Member m : new ArrayList<Member>(f.members)) {
                leave(m);
                if (m != me) {
                    pushSummary(m);
                }
            }
            families.remove(f.id);
            out = new Wire.Out().writeBoolean(true).writeBoolean(true);
        }
        s.send(375, out);
    }

    /** Leaves the family (377); the leader is asked to disband it instead (reply 375). */
    private void quit(Session s) {
        Member me = self(s);
        if (me != null && me.job == 0) {
            s.send(375, new Wire.Out().writeBoolean(true).writeBoolean(false));
            return;
        }
        if (me == null) {
            s.send(377, fail("你没有家族"));
            return;
        }
        Family f = me.family;
        leave(me);
        pushNews(f, me.name + "退出了家族", null, null);
        s.send(377, new Wire.Out().writeBoolean(true));
    }

    private void setJob(Session s, int memberId, byte job) {
        Member me = self(s);
        Member m = people.get(memberId);
        Wire.Out out;
        if (me == null || me.job != 0) {
            out = fail("只有族长可以设置职务");
        } else if (m == null || m.family != me.family || m == me) {
            out = fail("不能设置该成员的职务");
        } else if (job < 1 || job >= JOBS.length) {
            out = fail("没有这个职务");
        } else {
            m.job = job;
            pushSummary(m);
            out = new Wire.Out().writeBoolean(true).writeByte(job);
        }
        s.send(378, out);
    }

    private void message(Session s, String text) {
        Member me = self(s);
        if (me == null || me.job != 0) {
            s.send(380, new Wire.Out().writeBoolean(false));
            return;
        }
        me.family.notice = text;
        s.send(380, new Wire.Out().writeBoolean(true));
    }

    /** Skills: b n, n x {i id, str name, h level, h minimum level, h icon}. */
    private void writeSkills(Wire.Out out, Map<Integer, Integer> levels) {
        out.writeByte(levels.size());
        for (Map.Entry<Integer, Integer> e : levels.entrySet()) {
            int k = skillIndex(e.getKey());
            out.writeInt(e.getKey()).writeString(SKILL_NAMES[k]).writeShort(e.getValue()).writeShort(1)
                    .writeShort(e.getKey());
        }
    }

    private static int skillIndex(int skillId) {
        for (int i = 0; i < SKILLS.length; i++) {
            if (SKILLS[i] == skillId) {
                return i;
            }
        }
        return -1;
    }

    private void info(Session s) {
        Member me = self(s);
        if (me == null) {
            s.send(381, fail("你没有家族"));
            return;
        }
        Family f = me.family;
        Wire.Out out = new Wire.Out().writeBoolean(true).writeString(f.name).writeString(f.leader.name)
                .writeShort(f.members.size()).writeString(f.notice).writeInt(f.funds).writeInt(f.dailyCost)
                .writeByte(f.level).writeInt(f.activity).writeInt(f.dailyActivity);
        writeSkills(out, f.researched);
        s.send(381, out);
    }

    private void handOver(Session s, int memberId, boolean force) {
        Member me = self(s);
        Member m = people.get(memberId);
        Wire.Out out;
        if (me == null || me.job != 0 || m == null || m.family != me.family || m == me) {
            out = new Wire.Out().writeBoolean(true).writeBoolean(false).writeString("不能把族长传给该成员");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeString("确定把族长传给" + m.name + "吗？");
        } else {
            me.job = 1;
            m.job = 0;
            me.family.leader = m;
            pushSummary(me);
            pushSummary(m);
            out = new Wire.Out().writeBoolean(true).writeBoolean(true);
        }
        s.send(382, out);
    }

    private void learnView(Session s) {
        Member me = self(s);
        if (me == null) {
            s.send(384, new Wire.Out().writeBoolean(false));
            return;
        }
        // the family's researched skills, each at the level this member learned
        Map<Integer, Integer> levels = new LinkedHashMap<Integer, Integer>();
        for (Integer k : me.family.researched.keySet()) {
            Integer l = me.learned.get(k);
            levels.put(k, l == null ? 0 : l);
        }
        Wire.Out out = new Wire.Out().writeBoolean(true).writeByte(me.family.level).writeInt(me.contribution);
        writeSkills(out, levels);
        s.send(384, out);
    }

    private void buildView(Session s) {
        Member me = self(s);
        if (me == null) {
            s.send(385, fail("你没有家族"));
            return;
        }
        Family f = me.family;
        s.send(385, new Wire.Out().writeBoolean(true).writeInt(f.id).writeString(f.name).writeByte(f.level)
                .writeShort(f.members.size()).writeInt(f.funds).writeInt(f.activity));
    }

    private void researchView(Session s) {
        Member me = self(s);
        if (me == null) {
            s.send(386, new Wire.Out().writeBoolean(false));
            return;
        }
        Wire.Out out = new Wire.Out().writeBoolean(true);
        writeSkills(out, me.family.researched);
        s.send(386, out);
    }

    private void upgrade(Session s, boolean force) {
        Member me = self(s);
        Wire.Out out;
        int cost = me == null ? 0 : me.family.level * 5000;
        if (me == null || me.job != 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("只有族长可以升级家族");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false)
                    .writeString("升级家族需要家族经费" + cost + "，确定升级吗？");
        } else if (me.family.funds < cost) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("家族经费不足");
        } else {
            me.family.funds -= cost;
            me.family.level++;
            out = new Wire.Out().writeBoolean(true);
        }
        s.send(387, out);
    }

    private void research(Session s, int skillId, boolean force) {
        Member me = self(s);
        Wire.Out out;
        Integer now = me == null ? null : me.family.researched.get(skillId);
        int level = now == null ? 0 : now;
        int cost = (level + 1) * 1000;
        if (me == null || me.job != 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("只有族长可以研究家族技能");
        } else if (skillIndex(skillId) < 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("没有这个技能");
        } else if (level >= me.family.level * 2) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("家族等级不足");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false)
                    .writeString("研究需要家族经费" + cost + "，确定研究吗？");
        } else if (me.family.funds < cost) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("家族经费不足");
        } else {
            me.family.funds -= cost;
            me.family.researched.put(skillId, level + 1);
            out = new Wire.Out().writeBoolean(true).writeBoolean(true).writeByte(me.family.level);
        }
        s.send(388, out);
    }

    private void learn(Session s, int skillId, boolean force, short level) {
        Member me = self(s);
        Wire.Out out;
        Integer max = me == null ? null : me.family.researched.get(skillId);
        Integer now = me == null ? null : me.learned.get(skillId);
        int have = now == null ? 0 : now;
        int cost = (have + 1) * 100;
        long gold = (have + 1) * 500L;
        if (me == null || max == null) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("技能未研究");
        } else if (have >= max) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("需要家族先研究更高等级");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false)
                    .writeString("学习需要家族贡献度" + cost + "和" + gold + "金，确定学习吗？");
        } else if (me.contribution < cost || s.role.gold < gold) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("家族贡献度或金钱不足");
        } else {
            me.contribution -= cost;
            s.role.gold -= gold;
            me.learned.put(skillId, have + 1);
            out = new Wire.Out().writeBoolean(true).writeBoolean(true);
            writeGold(out, s.role.gold);
            // GameApp.applyUpdate: the contribution left
            out.writeInt(me.contribution);
        }
        s.send(389, out);
    }

    /** The formation list (432), or after equip/remove (433/434) with msg first. */
    private void formations(Session s, int id, String msg) {
        Member me = self(s);
        Wire.Out out = new Wire.Out();
        if (msg != null) {
            out.writeString(msg);
        }
        if (me == null) {
            out.writeByte(0);
        } else {
            Family f = me.family;
            out.writeByte(f.formations.size());
            for (Formation fo : f.formations) {
                out.writeInt(fo.id).writeShort(fo.icon).writeString(fo.name).writeByte(fo.level)
                        .writeBoolean(fo == f.active).writeInt(fo.exp).writeInt(fo.expMax);
            }
        }
        s.send(id, out);
    }

    private Formation formation(Member me, int id) {
        if (me != null) {
            for (Formation fo : me.family.formations) {
                if (fo.id == id) {
                    return fo;
                }
            }
        }
        return null;
    }

    private void equip(Session s, int formationId, boolean on) {
        Member me = self(s);
        Formation fo = formation(me, formationId);
        String msg;
        if (fo == null) {
            msg = "没有这个阵法";
        } else if (me.job != 0) {
            msg = "只有族长可以设置阵法";
        } else if (on) {
            me.family.active = fo;
            msg = "已启用" + fo.name;
        } else {
            if (me.family.active == fo) {
                me.family.active = null;
            }
            msg = "已移除" + fo.name;
        }
        formations(s, on ? 433 : 434, msg);
    }

    private void formationDetail(Session s, int formationId) {
        Formation fo = formation(self(s), formationId);
        Wire.Out out = new Wire.Out();
        if (fo == null) {
            out.writeByte(0);
        } else {
            out.writeByte(3);
            for (int i = 1; i <= 3; i++) {
                out.writeByte(i <= fo.level ? 1 : 0).writeString(fo.name + (i * 2) + "人");
                out.writeByte(2).writeString("全体攻击+" + (i * 5) + "%").writeString("全体防御+" + (i * 3) + "%");
            }
        }
        s.send(435, out);
    }

    private void skillDetail(Session s, short skillId, short level) {
        int k = skillIndex(skillId);
        Wire.Out out = new Wire.Out();
        if (k < 0) {
            out.writeByte(1).writeString("没有这个技能").writeInt(0xFFFFFF);
        } else {
            out.writeByte(4).writeString(SKILL_NAMES[k] + " " + level + "级").writeInt(0xDA9F43)
                    .writeString("需要等级:" + (level * 10 + 1)).writeInt(0xFFFFFF)
                    .writeString("效果:属性+" + (level * 2 + 2)).writeInt(0x73D3C8)
                    .writeString("研究与学习需要家族经费、贡献度和金钱").writeInt(0xFFFFFF);
        }
        s.send(SKILL_DETAIL, out);
    }
}
