/*
 * Stand-in game server (not a rebuild of the game's): guilds (the client's GuildScreen), requests
 * 96-107, 226, 252, 254, 276, 537 and 540-543, from guilds kept in memory. A guild is made of
 * families (FamilyService); its members are the members of its families, and a role without a
 * family who is invited by name is a member on its own. A role without a family who founds a
 * guild forms its core family, so a guild always holds one; the last can't be expelled. One
 * made-up guild with offline members exists from the start; an invitation to a made-up family is
 * accepted at once.
 * Ids the client's code does not show:
 *   864  push: the role's guild: int id (0 none), String name, String code, byte post, int (unused)
 *   865  push: guild news: byte page (2 an invitation, answered with 98; 1 a family joined, with
 *        its record; 0 a plain message), int guild id, String message, int inviter id, String
 *        (unused), String guild code [, page 1: int id, byte level, byte count, String name]
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuildService implements Service {
    static final int PUSH_SUMMARY = 864;
    static final int PUSH_NOTICE = 865;
    static final int PAGE_SIZE = 8;
    static final int CREATE_COST = 5000;
    /** Merchant slots of a guild's race. */
    static final int MERCHANT_SLOTS = 4;

    static final class Guild {
        final int id;
        final String name;
        final String code;
        int leaderId;
        byte level = 1;
        int funds = 50000;
        final int maintenance = 500;
        String notice = "";
        /** Families of the guild, by family id; the first is the core family. */
        final List<FamilyService.Family> families = new ArrayList<FamilyService.Family>();
        /** Members without a family. */
        final List<FamilyService.Member> loose = new ArrayList<FamilyService.Member>();
        /** Posts by role id (0 leader, 1 deputy, 2 family leader, 3 member). */
        final Map<Integer, Byte> posts = new LinkedHashMap<Integer, Byte>();
        /** The merchants of the race (member ids) and their status (0 not started .. 3 done). */
        final List<Integer> merchants = new ArrayList<Integer>();
        final List<Byte> merchantStatus = new ArrayList<Byte>();

        Guild(int id, String name, String code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
    }

    private final FamilyService families;
    final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    private int nextGuildId = 1;

    GuildService(GameServer server, FamilyService families) {
        this.families = families;
        Guild g = newGuild("龙门", "龙");
        FamilyService.Family core = families.familyByName("逍遥");
        addFamily(g, core);
        g.leaderId = core.leader.id;
        g.posts.put(core.leader.id, (byte) 0);
        g.notice = "本周六晚八点帮战，全员集合。";
        g.merchants.add(90002);
        g.merchantStatus.add((byte) 1);
    }

    private Guild newGuild(String name, String code) {
        Guild g = new Guild(nextGuildId++, name, code);
        guilds.put(g.id, g);
        return g;
    }

    private void addFamily(Guild g, FamilyService.Family f) {
        g.families.add(f);
        f.guildId = g.id;
        for (FamilyService.Member m : f.members) {
            g.posts.put(m.id, m == f.leader ? (byte) 2 : (byte) 3);
        }
    }

    // ---- membership ----

    /** Every member of the guild: its families' members, then the loose ones. */
    List<FamilyService.Member> members(Guild g) {
        List<FamilyService.Member> all = new ArrayList<FamilyService.Member>();
        for (FamilyService.Family f : g.families) {
            all.addAll(f.members);
        }
        all.addAll(g.loose);
        return all;
    }

    /** The guild of a member, or null. */
    Guild guildOf(FamilyService.Member m) {
        if (m.family != null) {
            return guilds.get(m.family.guildId);
        }
        for (Guild g : guilds.values()) {
            if (g.loose.contains(m)) {
                return g;
            }
        }
        return null;
    }

    private byte post(Guild g, FamilyService.Member m) {
        Byte p = g.posts.get(m.id);
        if (p == null) {
            return m.family != null && m.family.leader == m ? (byte) 2 : (byte) 3;
        }
        return p;
    }

    private FamilyService.Member self(Session s) {
        return s.role == null ? null : families.memberOf(s.role);
    }

    private String memberName(int id) {
        FamilyService.Member m = families.people.get(id);
        if (m != null) {
            return m.name;
        }
        Role r = families.roleById(id);
        return r == null ? "" : r.name;
    }

    /** Push 864 (the member's guild) to the member's session, if online. */
    void pushSummary(FamilyService.Member m) {
        Session s = families.sessionOf(m.id);
        if (s != null) {
            writeSummary(s, m);
        }
    }

    private void writeSummary(Session s, FamilyService.Member m) {
        Guild g = guildOf(m);
        s.send(PUSH_SUMMARY, new Wire.Out().writeInt(g == null ? 0 : g.id).writeString(g == null ? "" : g.name)
                .writeString(g == null ? "" : g.code).writeByte(g == null ? -1 : post(g, m)).writeInt(0));
    }

    /** Push 865 to the guild's online members. */
    private void pushNews(Guild g, int page, String msg, FamilyService.Family joined) {
        for (FamilyService.Member m : members(g)) {
            Session s = families.sessionOf(m.id);
            if (s != null) {
                Wire.Out out = new Wire.Out().writeByte(page).writeInt(g.id).writeString(msg).writeInt(0)
                        .writeString("").writeString(g.code);
                if (joined != null) {
                    writeFamily(out, joined);
                }
                s.send(PUSH_NOTICE, out);
            }
        }
    }

    /** A family row (MemberInfo): i id, b level, b count, str name. */
    private static void writeFamily(Wire.Out out, FamilyService.Family f) {
        out.writeInt(f.id).writeByte(f.level).writeByte(f.members.size()).writeString(f.name);
    }

    /** Takes the family (or the member alone) out of the guild and tells them. */
    private void removeFrom(Guild g, FamilyService.Family f, FamilyService.Member alone) {
        List<FamilyService.Member> gone = new ArrayList<FamilyService.Member>();
        if (f != null) {
            g.families.remove(f);
            f.guildId = 0;
            gone.addAll(f.members);
        } else {
            g.loose.remove(alone);
            gone.add(alone);
        }
        for (FamilyService.Member m : gone) {
            g.posts.remove(m.id);
            int i = g.merchants.indexOf(m.id);
            if (i >= 0) {
                g.merchants.remove(i);
                g.merchantStatus.remove(i);
            }
            pushSummary(m);
        }
    }

    private static Wire.Out fail(String msg) {
        return new Wire.Out().writeBoolean(false).writeString(msg);
    }

    // ---- requests ----

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 17: {
                // entering the world: the role's guild first, then RoleService's reply
                FamilyService.Member m = families.people.get(in.readInt());
                if (m != null && guildOf(m) != null) {
                    writeSummary(s, m);
                }
                return false;
            }
            case 96: create(s, in.readString(), in.readString()); return true;
            case 97: {
                boolean isMessage = in.readBoolean();
                String text = in.readString();
                if (isMessage) {
                    say(s, text);
                } else {
                    invite(s, text);
                }
                return true;
            }
            case 98: answer(s, in.readBoolean(), in.readInt(), in.readInt()); return true;
            case 99: familyList(s, in.readByte()); return true;
            case 102: expel(s, in.readInt()); return true;
            case 103: disband(s, in.readBoolean()); return true;
            case 105: leave(s); return true;
            case 107: building(s); return true;
            case 226: upgrade(s, in.readBoolean()); return true;
            case 252: {
                in.readBoolean();
                detail(s, in.readInt());
                return true;
            }
            case 254: notice(s, in.readInt(), in.readString()); return true;
            case 276: handOver(s, in.readInt(), in.readBoolean()); return true;
            case 537: memberList(s, in.readByte()); return true;
            case 540: merchantList(s); return true;
            case 541: setMerchant(s, in.readInt(), in.readInt(), in.readBoolean()); return true;
            case 542: deleteMerchant(s, in.readInt()); return true;
            case 543: raceInfo(s, in.readByte()); return true;
        }
        return false;
    }

    private Guild byName(String name) {
        for (Guild g : guilds.values()) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    private void create(Session s, String name, String code) {
        FamilyService.Member me = self(s);
        if (me == null) {
            return;
        }
        Wire.Out out;
        if (guildOf(me) != null) {
            out = fail("你已经有帮派了");
        } else if (name.trim().length() == 0 || code.trim().length() == 0) {
            out = fail("帮派名称和代号不能为空");
        } else if (name.length() > 6 || code.length() > 1) {
            out = fail("帮派名称最多6个字符，代号1个字符");
        } else if (byName(name) != null) {
            out = fail("帮派名称已被使用");
        } else if (me.family != null && me.family.leader != me) {
            out = fail("只有族长可以带领家族建立帮派");
        } else if (s.role.gold < CREATE_COST) {
            out = fail("金钱不足，建立帮派需要" + CREATE_COST + "金");
        } else {
            s.role.gold -= CREATE_COST;
            Guild g = newGuild(name, code);
            if (me.family == null) {
                // a guild is made of families (its list always shows one): the founder forms its
                // core family, under the guild's name (the client's confirmation names the cost)
                families.found(name, me);
                families.pushSummary(me);
            }
            addFamily(g, me.family);
            g.leaderId = me.id;
            g.posts.put(me.id, (byte) 0);
            out = new Wire.Out().writeBoolean(true).writeInt(g.id).writeString(g.name).writeString(g.code);
            FamilyService.writeGold(out, s.role.gold);
            s.send(96, out);
            for (FamilyService.Member m : members(g)) {
                pushSummary(m);
            }
            return;
        }
        LoginService.log("game: 96 create guild " + name);
        s.send(96, out);
    }

    /** 97 with a message: the guild's chat line, sent to its online members. */
    private void say(Session s, String text) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        if (g == null) {
            s.send(97, fail("你没有帮派"));
            return;
        }
        pushNews(g, 0, me.name + ":" + text, null);
        s.send(97, new Wire.Out().writeBoolean(true));
    }

    /** 97: invites a family (by its name) or a player without a family (by name). */
    private void invite(Session s, String name) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out;
        FamilyService.Family f = families.familyByName(name);
        FamilyService.Member target = f != null ? f.leader : families.memberByName(name);
        if (g == null || post(g, me) > 1) {
            out = fail("你没有权限添加家族");
        } else if (target == null) {
            out = fail("没有这个家族");
        } else if (guildOf(target) != null) {
            out = fail(name + "已经加入帮派了");
        } else if (target.family != null && target.family.leader != target) {
            out = fail(name + "不是族长，请邀请其家族");
        } else if (target.id >= 90000) {
            // made up: accepts at once
            join(g, target);
            out = new Wire.Out().writeBoolean(true);
        } else {
            Session other = families.sessionOf(target.id);
            if (other == null) {
                out = fail(name + "不在线");
            } else {
                String what = target.family != null ? "带领家族" + target.family.name : "";
                other.send(PUSH_NOTICE, new Wire.Out().writeByte(2).writeInt(g.id)
                        .writeString(me.name + "邀请你" + what + "加入帮派" + g.name).writeInt(me.id)
                        .writeString("").writeString(g.code));
                out = new Wire.Out().writeBoolean(true);
            }
        }
        s.send(97, out);
    }

    private void join(Guild g, FamilyService.Member leader) {
        if (leader.family != null) {
            addFamily(g, leader.family);
            pushNews(g, 1, "家族" + leader.family.name + "加入了帮派", leader.family);
        } else {
            g.loose.add(leader);
            g.posts.put(leader.id, (byte) 3);
            pushNews(g, 0, leader.name + "加入了帮派", null);
        }
        for (FamilyService.Member m : members(g)) {
            if (m == leader || m.family == leader.family) {
                pushSummary(m);
            }
        }
    }

    /** 98: the invitation's answer (accept, inviter id, guild id). */
    private void answer(Session s, boolean accept, int inviterId, int guildId) {
        FamilyService.Member me = self(s);
        Guild g = guilds.get(guildId);
        if (me == null) {
            return;
        }
        if (accept && g != null && guildOf(me) == null) {
            join(g, me);
            return;
        }
        Session inviter = families.sessionOf(inviterId);
        if (inviter != null && g != null) {
            inviter.send(PUSH_NOTICE, new Wire.Out().writeByte(0).writeInt(g.id)
                    .writeString(me.name + "拒绝了帮派邀请").writeInt(0).writeString("").writeString(g.code));
        }
        // the client took the guild on answering; tell it which it has
        writeSummary(s, me);
    }

    private void familyList(Session s, byte page) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out = new Wire.Out();
        if (g == null || g.families.isEmpty()) {
            out.writeByte(0);
        } else {
            out.writeByte(g.families.size());
            for (FamilyService.Family f : g.families) {
                writeFamily(out, f);
            }
        }
        s.send(99, out);
    }

    /** 102: takes a family out of the guild. */
    private void expel(Session s, int familyId) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        FamilyService.Family f = families.families.get(familyId);
        Wire.Out out;
        if (g == null || post(g, me) != 0) {
            out = fail("只有帮主可以驱逐家族");
        } else if (f == null || f.guildId != g.id) {
            out = fail("该家族不在帮派中");
        } else if (f == me.family) {
            out = fail("不能驱逐自己的家族");
        } else if (g.families.size() == 1) {
            out = fail("不能驱逐帮派的最后一个家族");
        } else {
            removeFrom(g, f, null);
            out = new Wire.Out().writeBoolean(true);
        }
        s.send(102, out);
    }

    /** 103: disbands the guild; force false asks to confirm first. */
    private void disband(Session s, boolean force) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out;
        if (g == null || post(g, me) != 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false).writeString("只有帮主可以解散帮派");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(true).writeBoolean(false);
        } else {
            guilds.remove(g.id);
            for (FamilyService.Family f : new ArrayList<FamilyService.Family>(g.families)) {
                removeFrom(g, f, null);
            }
            for (FamilyService.Member m : new ArrayList<FamilyService.Member>(g.loose)) {
                removeFrom(g, null, m);
            }
            out = new Wire.Out().writeBoolean(true).writeBoolean(true);
        }
        s.send(103, out);
    }

    /** 105: leaves the guild (a family leader takes the family along); the leader is asked to
     * disband it instead (reply 103). */
    private void leave(Session s) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        if (g == null) {
            s.send(105, fail("你没有帮派"));
            return;
        }
        if (post(g, me) == 0) {
            s.send(103, new Wire.Out().writeBoolean(true).writeBoolean(false));
            return;
        }
        if (me.family != null && me.family.leader != me) {
            s.send(105, fail("家族成员不能单独退出帮派"));
            return;
        }
        removeFrom(g, me.family, me);
        pushNews(g, 0, me.name + "退出了帮派", null);
        s.send(105, new Wire.Out().writeBoolean(true));
    }

    private void building(Session s) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        if (g == null) {
            s.send(107, fail("你没有帮派"));
            return;
        }
        s.send(107, new Wire.Out().writeBoolean(true).writeString(g.name).writeByte(g.level)
                .writeShort(members(g).size()).writeInt(g.funds).writeInt(g.maintenance));
    }

    private void upgrade(Session s, boolean force) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out;
        int cost = g == null ? 0 : g.level * 10000;
        if (g == null || post(g, me) != 0) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("只有帮主可以升级帮派");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(false)
                    .writeString("升级帮派需要帮派经费" + cost + "，确定升级吗？");
        } else if (g.funds < cost) {
            out = new Wire.Out().writeBoolean(false).writeBoolean(true).writeString("帮派经费不足");
        } else {
            g.funds -= cost;
            g.level++;
            out = new Wire.Out().writeBoolean(true);
        }
        s.send(226, out);
    }

    private void detail(Session s, int guildId) {
        Guild g = guilds.get(guildId);
        if (g == null) {
            s.send(252, fail("没有这个帮派"));
            return;
        }
        String core = g.families.isEmpty() ? "无" : g.families.get(0).name;
        s.send(252, new Wire.Out().writeBoolean(true).writeString(g.name).writeString(g.code).writeString(core)
                .writeString(memberName(g.leaderId)).writeByte(g.families.size()).writeByte(g.level)
                .writeInt(g.funds).writeInt(g.maintenance).writeString(g.notice));
    }

    private void notice(Session s, int guildId, String text) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        if (g == null || g.id != guildId || post(g, me) != 0) {
            s.send(254, new Wire.Out().writeBoolean(false));
            return;
        }
        g.notice = text;
        s.send(254, new Wire.Out().writeBoolean(true));
    }

    /** 276: hands the guild over to a family's leader (the family row of the family list). */
    private void handOver(Session s, int familyId, boolean force) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        FamilyService.Family f = families.families.get(familyId);
        Wire.Out out;
        if (g == null || post(g, me) != 0 || f == null || f.guildId != g.id || f.leader == me) {
            out = new Wire.Out().writeBoolean(true).writeBoolean(false).writeString("不能把帮主传给该家族");
        } else if (!force) {
            out = new Wire.Out().writeBoolean(false).writeString("确定把帮主传给" + f.leader.name + "吗？");
        } else {
            g.posts.put(me.id, me.family != null && me.family.leader == me ? (byte) 2 : (byte) 3);
            g.posts.put(f.leader.id, (byte) 0);
            g.leaderId = f.leader.id;
            pushSummary(me);
            pushSummary(f.leader);
            out = new Wire.Out().writeBoolean(true).writeBoolean(true);
        }
        s.send(276, out);
    }

    private void memberList(Session s, byte page) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out = new Wire.Out();
        if (g == null) {
            out.writeByte(0);
            s.send(537, out);
            return;
        }
        List<FamilyService.Member> all = members(g);
        int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int first = Math.max(0, Math.min(page, pages - 1)) * PAGE_SIZE;
        int n = Math.min(PAGE_SIZE, all.size() - first);
        String core = g.families.isEmpty() ? "无" : g.families.get(0).name;
        out.writeByte(n).writeInt(g.id).writeByte(post(g, me)).writeString(g.name).writeString(g.code)
                .writeString(memberName(g.leaderId)).writeString(core).writeByte(pages);
        for (int i = first; i < first + n; i++) {
            FamilyService.Member m = all.get(i);
            // the member record with the guild post in place of the family one
            byte job = m.job;
            m.job = post(g, m);
            families.writeMember(out, m);
            m.job = job;
            out.writeInt(0).writeString(m.family == null ? "无" : m.family.name);
        }
        s.send(537, out);
    }

    private void merchantList(Session s) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        if (g == null) {
            s.send(540, new Wire.Out().writeByte(0).writeString("你没有帮派"));
            return;
        }
        Wire.Out out = new Wire.Out().writeByte(1).writeByte(MERCHANT_SLOTS).writeByte(g.merchants.size());
        for (int i = 0; i < g.merchants.size(); i++) {
            int id = g.merchants.get(i);
            FamilyService.Member m = families.people.get(id);
            String family = m == null || m.family == null ? "无" : m.family.name;
            out.writeInt(id).writeString(memberName(id)).writeString(family).writeByte(g.merchantStatus.get(i))
                    .writeBoolean(families.online(id));
        }
        s.send(540, out);
    }

    /** 541: makes a member a merchant (replacing one, or -1 for an empty slot); asks first. */
    private void setMerchant(Session s, int replacedId, int memberId, boolean confirm) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out = new Wire.Out();
        boolean inGuild = false;
        if (g != null) {
            for (FamilyService.Member m : members(g)) {
                inGuild |= m.id == memberId;
            }
        }
        if (g == null || post(g, me) > 1) {
            out.writeByte(0).writeString("你没有权限！").writeBoolean(false);
        } else if (!inGuild) {
            out.writeByte(0).writeString("该成员不在帮派中").writeBoolean(false);
        } else if (g.merchants.contains(memberId)) {
            out.writeByte(0).writeString(memberName(memberId) + "已经是商人了").writeBoolean(false);
        } else if (replacedId == -1 && g.merchants.size() >= MERCHANT_SLOTS) {
            out.writeByte(0).writeString("商位已满").writeBoolean(false);
        } else if (!confirm) {
            out.writeByte(0).writeString("确定让" + memberName(memberId) + "成为跑商商人吗？").writeBoolean(true);
        } else {
            int i = g.merchants.indexOf(replacedId);
            if (i >= 0) {
                g.merchants.set(i, memberId);
                g.merchantStatus.set(i, (byte) 0);
            } else {
                g.merchants.add(memberId);
                g.merchantStatus.add((byte) 0);
            }
            out.writeByte(1).writeString("设置成功").writeBoolean(false);
        }
        s.send(541, out);
    }

    private void deleteMerchant(Session s, int memberId) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        int i = g == null ? -1 : g.merchants.indexOf(memberId);
        Wire.Out out = new Wire.Out();
        if (g == null || post(g, me) > 1) {
            out.writeByte(0).writeString("你没有权限！");
        } else if (i < 0 || g.merchantStatus.get(i) != 0) {
            out.writeByte(0).writeString("该商人不能删除");
        } else {
            g.merchants.remove(i);
            g.merchantStatus.remove(i);
            out.writeByte(1).writeString("删除成功");
        }
        s.send(542, out);
    }

    private static final String[] STATUS = {"未开始", "跑商中", "失败", "已完成"};

    /** 543: the race's record; tab 0 this week's merchants, tab 1 last week's (none kept). */
    private void raceInfo(Session s, byte tab) {
        FamilyService.Member me = self(s);
        Guild g = me == null ? null : guildOf(me);
        Wire.Out out = new Wire.Out().writeByte(0).writeByte(2);
        if (g == null || tab != 0) {
            out.writeByte(0);
        } else {
            out.writeByte(g.merchants.size());
            for (int i = 0; i < g.merchants.size(); i++) {
                byte st = g.merchantStatus.get(i);
                out.writeByte(st).writeString("商人" + memberName(g.merchants.get(i)))
                        .writeString("状态:" + STATUS[st]);
            }
        }
        s.send(543, out);
    }
}
