/*
 * Stand-in game server (not a rebuild of the game's): rewards and automation from each role's
 * state kept in memory: online awards (AwardDialog 610, 611) and award codes (823), goals
 * (GoalScreen 612, 613), the treasure box (TreasureBox 635, 633) and auto-hang (AutoHangScreen
 * 644-647). What a role wins lands in its bag (ItemService), which is pushed again (820).
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class RewardService implements Service {
    /** Online awards in order: item id, count, seconds to wait after the one before. */
    private static final int[][] AWARDS = {{2000, 2, 0}, {3000, 5, 60}, {4001, 1, 120}};
    /** Award codes: code -> item id, count. */
    private static final Map<String, int[]> CODES = new HashMap<String, int[]>();
    /** Goals: level reached, reward item id, count. */
    private static final int[][] GOALS = {{1, 2000, 3}, {2, 3000, 10}, {3, 4000, 1}, {5, 2001, 2},
        {8, 4001, 2}, {10, 1002, 1}, {15, 4002, 1}};
    /** Treasure prizes: item id, count. */
    private static final int[][] PRIZES = {{2000, 2}, {2001, 1}, {3000, 5}, {3002, 5}, {3003, 5}, {4000, 1},
        {4001, 1}, {4002, 1}, {2002, 3}, {3001, 2}};
    private static final int TREASURE_COST = 20;
    private static final int HANG_SECONDS = 60;

    static {
        CODES.put("GIFT888", new int[] {2000, 10});
        CODES.put("NEWBIE", new int[] {4000, 2});
    }

    /** A role's reward state. */
    private static final class State {
        int nextAward;
        long awardAt;
        final Set<String> usedCodes = new HashSet<String>();
        final boolean[] goalTaken = new boolean[GOALS.length];
        int panel = 1;
        int refreshes = 3;
        int[][] shown = new int[8][];
        int[][] hidden;
        final boolean[] opened = new boolean[8];
        int picks;
        int bonusLevel;
        boolean bonusTaken;
        boolean hanging;
        int hangCount;
        long hangStart;
    }

    private final ItemService items;
    private final Map<Integer, State> states = new HashMap<Integer, State>();
    private final Random random = new Random(7);

    /** Takes the bag from the ItemService registered before it. */
    RewardService(GameServer server) {
        ItemService found = null;
        for (Service s : server.services) {
            if (s instanceof ItemService) {
                found = (ItemService) s;
            }
        }
        this.items = found;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 610:
            case 611:
            case 612:
            case 613:
            case 633:
            case 635:
            case 644:
            case 645:
            case 646:
            case 647:
            case 823:
                break;
            default:
                return false;
        }
        if (s.role == null) {
            ItemService.log(s, id + " before entering the world: ignored");
            return true;
        }
        State st = state(s);
        switch (id) {
            case 610:
                award(s, st);
                return true;
            case 611:
                takeAward(s, st);
                return true;
            case 823:
                code(s, st, in.readString());
                return true;
            case 612:
                goals(s, st, in.readByte());
                return true;
            case 613:
                claimGoal(s, st, in.readByte());
                return true;
            case 635:
                treasureOptions(s);
                return true;
            case 633:
                treasure(s, st, in);
                return true;
            case 647:
                in.readInt();
                in.readByte();
                hangSetup(s);
                return true;
            case 644:
                startHang(s, st, in.readBoolean(), in.readByte());
                return true;
            case 646:
                hangStatus(s, st);
                return true;
            case 645:
                hangAnswer(s, st, in.readByte());
                return true;
        }
        return false;
    }

    private State state(Session s) {
        State st = states.get(s.role.id);
        if (st == null) {
            st = new State();
            shuffle(st);
            states.put(s.role.id, st);
        }
        return st;
    }

    private boolean give(Session s, int itemId, int count) {
        return items.give(s, ItemService.DEFS.get(itemId), count);
    }

    // ---- online awards ----

    /** 610: byte 1, short icon, String name, byte count, String title, int item id, byte tier, byte 1, String, bool; else byte 0, String. */
    private void award(Session s, State st) {
        Wire.Out out = new Wire.Out();
        long now = System.currentTimeMillis();
        if (st.nextAward >= AWARDS.length) {
            out.writeByte(0).writeString("今天的在线奖励已经全部领取。");
        } else if (now < st.awardAt) {
            out.writeByte(0).writeString("还需等待" + ((st.awardAt - now + 999) / 1000) + "秒才能领取奖励。");
        } else {
            int[] a = AWARDS[st.nextAward];
            ItemService.Def d = ItemService.DEFS.get(a[0]);
            out.writeByte(1).writeShort(d.id).writeString(d.name).writeByte(a[1]).writeString("在线奖励")
                    .writeInt(d.id).writeByte(d.tier).writeByte(1)
                    .writeString(st.nextAward + 1 < AWARDS.length ? "领取后开始下一个奖励的计时。" : "这是今天最后一个奖励。")
                    .writeBoolean(true);
        }
        ItemService.log(s, "610 award " + st.nextAward);
        s.send(610, out);
    }

    /** 611: the award is taken. Reply bool waiting, int seconds (-1 = no more awards). */
    private void takeAward(Session s, State st) {
        Wire.Out out = new Wire.Out();
        long now = System.currentTimeMillis();
        if (st.nextAward < AWARDS.length && now >= st.awardAt) {
            int[] a = AWARDS[st.nextAward];
            give(s, a[0], a[1]);
            st.nextAward++;
            items.pushBag(s);
        }
        if (st.nextAward < AWARDS.length) {
            st.awardAt = Math.max(st.awardAt, now) + AWARDS[st.nextAward][2] * 1000L;
            out.writeBoolean(true).writeInt((int) ((st.awardAt - now) / 1000));
        } else {
            out.writeBoolean(true).writeInt(-1);
        }
        ItemService.log(s, "611 award taken, next " + st.nextAward);
        s.send(611, out);
    }

    /** 823: bool ok, String. */
    private void code(Session s, State st, String code) {
        int[] prize = CODES.get(code.trim().toUpperCase());
        Wire.Out out = new Wire.Out();
        if (prize == null) {
            out.writeBoolean(false).writeString("串码无效。");
        } else if (!st.usedCodes.add(code.trim().toUpperCase())) {
            out.writeBoolean(false).writeString("这个串码已经使用过了。");
        } else {
            give(s, prize[0], prize[1]);
            out.writeBoolean(true).writeString("领取成功，获得" + ItemService.DEFS.get(prize[0]).name + "×" + prize[1] + "。");
        }
        ItemService.log(s, "823 award code " + code);
        s.send(823, out);
        if (prize != null) {
            items.pushBag(s);
        }
    }

    // ---- goals ----

    private boolean reached(Session s, int i) {
        return s.role.level >= GOALS[i][0];
    }

    /**
     * 612: byte n, n x {String tab, int count}, byte selected, String name, ITEM reward, byte stars,
     * String reward, int colour, String description, String text, int colour, String state.
     */
    private void goals(Session s, State st, byte index) {
        int sel = index < 0 || index >= GOALS.length ? 0 : index;
        Wire.Out out = new Wire.Out().writeByte(GOALS.length);
        for (int i = 0; i < GOALS.length; i++) {
            out.writeString("第" + (i + 1) + "天").writeInt(reached(s, i) && !st.goalTaken[i] ? 1 : 0);
        }
        int[] g = GOALS[sel];
        ItemService.Def d = ItemService.DEFS.get(g[1]);
        out.writeByte(sel).writeString("等级达到" + g[0] + "级");
        ItemService.writeItem(out, d, g[2], null, true);
        out.writeByte(Math.min(5, sel + 1)).writeString("奖励：" + d.name + "×" + g[2]).writeInt(0xFFFFFF)
                .writeString("角色等级达到" + g[0] + "级即可领取奖励。")
                .writeString("七日目标\r\n每天完成一个目标，领取丰厚奖励。\r\n当前等级：" + s.role.level)
                .writeInt(st.goalTaken[sel] ? 0x808080 : reached(s, sel) ? 0x00FF00 : 0xFF0000)
                .writeString(st.goalTaken[sel] ? "已领取" : reached(s, sel) ? "已达成，按左键领取" : "未达成");
        ItemService.log(s, "612 goal " + sel);
        s.send(612, out);
    }

    /** 613: byte result, String; then the goal again (612) when it was claimed. */
    private void claimGoal(Session s, State st, byte index) {
        Wire.Out out = new Wire.Out();
        boolean ok = false;
        if (index < 0 || index >= GOALS.length) {
            out.writeByte(0).writeString("没有这个目标。");
        } else if (st.goalTaken[index]) {
            out.writeByte(0).writeString("奖励已经领取过了。");
        } else if (!reached(s, index)) {
            out.writeByte(0).writeString("目标尚未达成。");
        } else if (!give(s, GOALS[index][1], GOALS[index][2])) {
            out.writeByte(0).writeString("背包已满。");
        } else {
            st.goalTaken[index] = true;
            out.writeByte(1).writeString("领取成功，获得" + ItemService.DEFS.get(GOALS[index][1]).name + "×" + GOALS[index][2] + "。");
            ok = true;
        }
        ItemService.log(s, "613 claim goal " + index + " -> " + ok);
        s.send(613, out);
        if (ok) {
            items.pushBag(s);
            goals(s, st, index);
        }
    }

    // ---- treasure box ----

    private void shuffle(State st) {
        List<int[]> pool = new ArrayList<int[]>();
        Collections.addAll(pool, PRIZES);
        Collections.shuffle(pool, random);
        for (int i = 0; i < 8; i++) {
            st.shown[i] = pool.get(i);
        }
    }

    /** 635: byte n, n x {byte panel, byte 0, String}, byte rows, rows x String hint ("line|line"). */
    private void treasureOptions(Session s) {
        String[] hints = {
            "按0键查看奖品详情|方向键选择", "免费刷新奖品|每天有3次免费刷新", "开始夺宝|每轮可开启4个宝箱",
            "免费刷新次数已用完|刷新需要花费元宝", "开启4个宝箱|可以领取额外奖励", "额外奖励可以领取了|选择后按确定领取",
            "选择一个宝箱|按确定开启", "这个宝箱已经开启|按0键查看奖品", "额外奖励已领取|按0键查看奖品", "开始新一轮夺宝|奖品将重新放入宝箱"};
        Wire.Out out = new Wire.Out().writeByte(1).writeByte(1).writeByte(0).writeString("多宝阁").writeByte(hints.length);
        for (String h : hints) {
            out.writeString(h);
        }
        s.send(635, out);
    }

    /** 633: byte cmd, byte subState (1 = the player confirmed), byte panel, int bonus level, then per cmd. */
    private void treasure(Session s, State st, Wire.In in) throws EOFException {
        byte cmd = in.readByte();
        byte confirmed = in.readByte();
        in.readByte();
        in.readInt();
        String ask = null;
        if (cmd == 1 && st.panel == 1) {
            boolean start = in.readByte() == 1;
            in.readByte();
            if (start) {
                st.hidden = st.shown.clone();
                Collections.shuffle(java.util.Arrays.asList(st.hidden), random);
                java.util.Arrays.fill(st.opened, false);
                // four picks a round: the bonus box lights a quarter a box and opens with all four
                st.picks = 4;
                st.bonusLevel = 0;
                st.bonusTaken = false;
                st.panel = 2;
            } else if (st.refreshes > 0) {
                st.refreshes--;
                shuffle(st);
            } else if (confirmed == 1) {
                shuffle(st);
            } else {
                ask = "免费刷新次数已用完，花费10元宝刷新奖品吗？";
            }
        } else if (cmd == 2 && st.panel == 2) {
            byte cell = in.readByte();
            if (cell >= 0 && cell < 8 && !st.opened[cell]) {
                if (st.picks > 0) {
                    st.opened[cell] = true;
                    st.picks--;
                    st.bonusLevel = Math.min(4, st.bonusLevel + 1);
                    give(s, st.hidden[cell][0], st.hidden[cell][1]);
                    items.pushBag(s);
                } else if (confirmed == 1) {
                    newRound(st);
                } else {
                    ask = "本轮的开启次数已用完，开始新一轮夺宝吗？";
                }
            } else if (cell == 8 && !st.bonusTaken) {
                if (st.bonusLevel == 4) {
                    st.bonusTaken = true;
                    give(s, 4002, 1);
                    items.pushBag(s);
                } else if (confirmed != 1) {
                    ask = "开启4个宝箱后才能领取额外奖励。";
                }
            } else if (cell == 9) {
                newRound(st);
            }
        }
        Wire.Out out = new Wire.Out();
        if (ask != null) {
            out.writeByte(st.panel).writeByte(1).writeByte(-1).writeString(ask);
        } else if (st.panel == 1) {
            out.writeByte(1).writeByte(0).writeByte(-1).writeByte(st.refreshes).writeByte(8);
            for (int[] p : st.shown) {
                writeCell(out, p);
            }
        } else {
            out.writeByte(2).writeByte(0).writeByte(-1).writeByte(8);
            for (int i = 0; i < 8; i++) {
                out.writeByte(st.opened[i] ? 1 : 0);
                if (st.opened[i]) {
                    writeCell(out, st.hidden[i]);
                }
            }
            out.writeByte(st.picks).writeInt(TREASURE_COST).writeByte(st.bonusLevel).writeByte(st.bonusTaken ? 1 : 0);
            if (st.bonusTaken) {
                writeCell(out, new int[] {4002, 1});
            }
        }
        ItemService.log(s, "633 treasure cmd " + cmd + " -> panel " + st.panel + (ask == null ? "" : " asks"));
        s.send(633, out);
    }

    private void newRound(State st) {
        shuffle(st);
        st.panel = 1;
    }

    /** A prize cell: short id, short tier, short icon, byte quality, String name, short count, int count, byte 0, byte best. */
    private static void writeCell(Wire.Out out, int[] prize) {
        ItemService.Def d = ItemService.DEFS.get(prize[0]);
        out.writeShort(d.id).writeShort(d.tier).writeShort(d.id).writeByte(d.quality).writeString(d.name)
                .writeShort(prize[1]).writeInt(prize[1]).writeByte(0).writeByte(d.quality >= 3 ? 1 : 0);
    }

    // ---- auto-hang ----

    private int runsDone(State st) {
        long seconds = (System.currentTimeMillis() - st.hangStart) / 1000;
        return (int) Math.min(st.hangCount, seconds / HANG_SECONDS);
    }

    /** 644: bool confirmed, byte count. Reply byte (0 started, 1 refused, 2 confirm), String. */
    private void startHang(Session s, State st, boolean confirmed, byte count) {
        Wire.Out out = new Wire.Out();
        if (st.hanging && runsDone(st) < st.hangCount) {
            out.writeByte(1).writeString("您正在挂机中。");
        } else if (count < 1 || count > 10) {
            out.writeByte(1).writeString("挂机次数必须在1到10次之间。");
        } else if (!confirmed) {
            out.writeByte(2).writeString("挂机" + count + "次，约需" + count * HANG_SECONDS / 60 + "分钟，确定开始吗？");
        } else {
            st.hanging = true;
            st.hangCount = count;
            st.hangStart = System.currentTimeMillis();
            out.writeByte(0).writeString("开始挂机。");
        }
        ItemService.log(s, "644 hang x" + count + " confirmed " + confirmed);
        s.send(644, out);
    }

    /** 647: the setup page's hint lines: byte n, n x String. */
    private void hangSetup(Session s) {
        s.send(647, new Wire.Out().writeByte(3).writeString("自动挂机会替你完成日常战斗。")
                .writeString("按#键设置挂机次数（1到10次），按确定开始。")
                .writeString("每次挂机约需" + HANG_SECONDS + "秒。"));
    }

    /** 646: byte n, n x String, int seconds left; a role that isn't hanging gets the setup (647). */
    private void hangStatus(Session s, State st) {
        if (!st.hanging) {
            hangSetup(s);
            return;
        }
        int done = runsDone(st);
        long left = st.hangStart / 1000 + (long) st.hangCount * HANG_SECONDS - System.currentTimeMillis() / 1000;
        s.send(646, new Wire.Out().writeByte(3).writeString("挂机中……").writeString("挂机次数：" + st.hangCount)
                .writeString("已完成：" + done + "次").writeInt((int) Math.max(0, left)));
    }

    /** 645: byte 0 ask finish, 1 finish, 2 ask stop, 3 stop. Reply byte result, String. */
    private void hangAnswer(Session s, State st, byte what) {
        Wire.Out out = new Wire.Out();
        if (!st.hanging) {
            out.writeByte(4).writeString("您当前没有挂机。");
        } else if (what == 0) {
            out.writeByte(0).writeString("一键完成剩余的挂机需要花费10元宝，确定吗？");
        } else if (what == 2) {
            out.writeByte(2).writeString("确定要中断挂机吗？");
        } else if (what == 1) {
            st.hanging = false;
            give(s, 3000, st.hangCount);
            out.writeByte(1).writeString("挂机完成，共" + st.hangCount + "次，获得铁矿×" + st.hangCount + "。");
            items.pushBag(s);
        } else {
            int done = runsDone(st);
            st.hanging = false;
            out.writeByte(3).writeString("已中断挂机，完成了" + done + "次。");
        }
        ItemService.log(s, "645 hang answer " + what);
        s.send(645, out);
    }
}
