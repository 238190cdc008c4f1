/*
 * Stand-in game server (not a rebuild of the game's): the tutorial progress of each role (800,
 * 512) and the task notification wheel (pushes 801-803, 818; answers 497, 498 and the task
 * actions' requests 804-815), from in-memory state kept per role.
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QuestService implements Service {
    /** A role's tutorial record: all 18 branch bits set (2^18 - 1) means it is over. */
    static final int TUTORIAL_DONE = 262143;

    /** One notification on a role's wheel, as Scene.addItem reads it. */
    static final class Notice {
        final int id;
        final int icon;
        /** 1 acknowledge (497), 2/4 send its command (498), 3 run action type. */
        final int arg;
        /** Bit 0: prompt with OK only; bit 1: OK and back; bit 2: prompt at once. */
        final byte style;
        final String name;
        final String prompt;
        /** Frames the entry stays on the wheel; -1 for no limit. */
        final short limit;
        final int actionType;
        final int amount;

        Notice(int id, int icon, int arg, int style, String name, String prompt, int limit, int actionType, int amount) {
            this.id = id;
            this.icon = icon;
            this.arg = arg;
            this.style = (byte) style;
            this.name = name;
            this.prompt = prompt;
            this.limit = (short) limit;
            this.actionType = actionType;
            this.amount = amount;
        }

        void write(Wire.Out out) {
            out.writeInt(id).writeInt(icon).writeInt(arg).writeByte(style).writeString(name).writeString(prompt)
                    .writeShort(limit);
            if (arg == 3) {
                out.writeInt(actionType);
                // ACTIONPARAMS: 1, 9, 17 count and amount; 2, 3 amount; 4 two bytes; 5, 6 count
                switch (actionType) {
                    case 1:
                    case 9:
                    case 17:
                        out.writeInt(id).writeInt(amount);
                        break;
                    case 2:
                    case 3:
                        out.writeInt(amount);
                        break;
                    case 4:
                        out.writeByte(0).writeByte(0);
                        break;
                    case 5:
                    case 6:
                        out.writeInt(id);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** What the server keeps of one role. */
    static final class State {
        /** Branch 15 (the summon key's lesson) counts as done: below level 5 the client shows the
         * task wheel only once it is, and nothing on the client picks that branch
         * (QuestController.setSelected has no caller). Without the guide all branches are done. */
        int flags = 1 << 15;
        /** The NPC the first branch leads to (the village chief on map 1001, WorldService), and the
         * two targets of branches 3 and 4. */
        int questId = 80001;
        int targetA = 2;
        int targetB = 3;
        final List<String> options = new ArrayList<String>();
        final List<Notice> notices = new ArrayList<Notice>();
        /** The role's tasks by id. */
        final Map<Integer, String> tasks = new LinkedHashMap<Integer, String>();
        boolean inTeam;
        int line = 1;
    }

    private final GameServer server;
    private final Map<Integer, State> states = new HashMap<Integer, State>();

    QuestService(GameServer server) {
        this.server = server;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 800:
                tutorial(s);
                return true;
            case 512:
                branchDone(s, in.readByte());
                return true;
            case 497:
                acknowledge(s, in.readInt());
                return true;
            case 498:
                command(s, in.readInt());
                return true;
            case 804:
                in.readInt();
                in.readByte();
                say(s, id, "");
                return true;
            case 805:
                taskQuery(s, in.readInt());
                return true;
            case 806:
                taskSelect(s, in.readInt());
                return true;
            case 807:
                leaveTeam(s);
                return true;
            case 808:
                taskSkip(s, in.readInt());
                return true;
            case 809:
                say(s, id, "活动已开始。");
                return true;
            case 810:
                in.readInt();
                in.readByte();
                say(s, id, "");
                return true;
            case 811:
                taskAbandon(s, in.readInt());
                return true;
            case 812:
                lineSwitch(s);
                return true;
            case 813:
                nearby(s);
                return true;
            case 814:
                say(s, id, "");
                return true;
            case 815:
                say(s, id, "技能已重置。");
                return true;
        }
        return false;
    }

    /** The role's state, made with the first notifications on its first entry. */
    private State state(Session s) {
        if (s.role == null) {
            return null;
        }
        State st = states.get(s.role.id);
        if (st == null) {
            st = new State();
            if (!server.tutorial) {
                st.flags = TUTORIAL_DONE;
            }
            st.tasks.put(101, "寻找冰瑶花：到后山采集三株冰瑶花。");
            st.tasks.put(102, "初入江湖：去见师傅。");
            st.notices.add(new Notice(1, 1000, 1, 1, "新手礼包", "欢迎来到江湖，确定后领取新手礼包。", -1, 0, 0));
            st.notices.add(new Notice(2, 1001, 2, 2, "师门传书", "师傅召你回师门一叙，是否前往？", -1, 0, 0));
            st.notices.add(new Notice(3, 1002, 3, 2, "任务详情", "查看任务：寻找冰瑶花？", -1, 2, 101));
            st.notices.add(new Notice(4, 1003, 3, 2, "放弃任务", "是否放弃任务：初入江湖？", -1, 17, 102));
            st.notices.add(new Notice(5, 1004, 1, 1, "限时活动", "绝世仙草活动开始了，快去参加吧。", 100, 0, 0));
            states.put(s.role.id, st);
        }
        return st;
    }

    /** 800: the tutorial record, then the role's notifications as pushes. */
    private void tutorial(Session s) {
        State st = state(s);
        Wire.Out out = new Wire.Out();
        if (st == null) {
            out.writeInt(TUTORIAL_DONE);
            s.send(800, out);
            return;
        }
        out.writeInt(st.flags);
        if (st.flags < TUTORIAL_DONE) {
            out.writeInt(st.questId).writeInt(st.targetA).writeInt(st.targetB).writeByte(st.options.size());
            for (String o : st.options) {
                out.writeString(o);
            }
        }
        log(s, "800 tutorial -> flags " + Integer.toBinaryString(st.flags) + ", " + st.notices.size() + " notices");
        s.send(800, out);
        // the role's gold (819), which the top-eight bets are checked against
        Wire.Out gold = new Wire.Out();
        FamilyService.writeGold(gold, s.role.gold);
        s.send(819, gold);
        for (Notice n : new ArrayList<Notice>(st.notices)) {
            Wire.Out push = new Wire.Out();
            n.write(push);
            s.send(801, push);
            // a timed entry lives on the client's wheel only, until it times out
            if (n.limit >= 0) {
                st.notices.remove(n);
            }
        }
    }

    /** 512: a tutorial branch is finished. */
    private void branchDone(Session s, byte branch) {
        State st = state(s);
        if (st != null && branch >= 0 && branch < 18) {
            st.flags |= 1 << branch;
            log(s, "512 tutorial branch " + branch + " done -> flags " + Integer.toBinaryString(st.flags));
        }
    }

    private Notice find(State st, int noticeId) {
        for (Notice n : st.notices) {
            if (n.id == noticeId) {
                return n;
            }
        }
        return null;
    }

    /** 497: the player confirmed a notification; it leaves the role's wheel. */
    private void acknowledge(Session s, int noticeId) {
        State st = state(s);
        Notice n = st == null ? null : find(st, noticeId);
        if (n != null) {
            st.notices.remove(n);
        }
        log(s, "497 acknowledge " + noticeId + " -> " + (n == null ? "none" : n.name));
    }

    /** 498: the notification's command; the entry goes and the prompt (802) ends the wait. */
    private void command(Session s, int noticeId) {
        State st = state(s);
        Notice n = st == null ? null : find(st, noticeId);
        if (n != null) {
            st.notices.remove(n);
        }
        log(s, "498 command " + noticeId + " -> " + (n == null ? "none" : n.name));
        s.send(803, new Wire.Out().writeInt(noticeId));
        s.send(802, new Wire.Out().writeString("").writeInt(0));
    }

    private void say(Session s, int id, String text) {
        log(s, id + " -> " + (text.length() == 0 ? "(nothing to say)" : text));
        s.send(id, new Wire.Out().writeString(text));
    }

    private void taskQuery(Session s, int taskId) {
        State st = state(s);
        String task = st == null ? null : st.tasks.get(taskId);
        say(s, 805, task == null ? "没有这个任务。" : task);
    }

    private void taskSelect(Session s, int taskId) {
        State st = state(s);
        String task = st == null ? null : st.tasks.get(taskId);
        say(s, 806, task == null ? "没有这个任务。" : "已选定任务：" + task);
    }

    private void taskSkip(Session s, int taskId) {
        State st = state(s);
        String task = st == null ? null : st.tasks.remove(taskId);
        say(s, 808, task == null ? "没有这个任务。" : "已跳过任务：" + task);
        dropQueries(s, st, taskId);
    }

    private void taskAbandon(Session s, int taskId) {
        State st = state(s);
        String task = st == null ? null : st.tasks.remove(taskId);
        say(s, 811, task == null ? "没有这个任务。" : "已放弃任务：" + task);
        dropQueries(s, st, taskId);
    }

    /** A task that is gone takes its "details" entries (action type 2) off the wheel (818). */
    private void dropQueries(Session s, State st, int taskId) {
        if (st == null) {
            return;
        }
        for (Notice n : new ArrayList<Notice>(st.notices)) {
            if (n.arg == 3 && n.actionType == 2 && n.amount == taskId) {
                st.notices.remove(n);
                s.send(818, new Wire.Out().writeInt(2));
            }
        }
    }

    private void leaveTeam(Session s) {
        State st = state(s);
        boolean was = st != null && st.inTeam;
        if (st != null) {
            st.inTeam = false;
        }
        say(s, 807, was ? "你已离开队伍。" : "你不在队伍中。");
    }

    private void lineSwitch(Session s) {
        State st = state(s);
        if (st == null) {
            say(s, 812, "");
            return;
        }
        st.line = st.line % 3 + 1;
        say(s, 812, "已切换到" + st.line + "线。");
    }

    /** 813: the other roles in the world. */
    private void nearby(Session s) {
        StringBuilder names = new StringBuilder();
        for (Session other : server.sessions()) {
            if (other != s && other.role != null) {
                names.append(names.length() == 0 ? "" : "，").append(other.role.name);
            }
        }
        say(s, 813, names.length() == 0 ? "附近没有其他玩家。" : "附近的玩家：" + names);
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.role == null ? "-" : s.role.name) + ": " + what);
    }
}
