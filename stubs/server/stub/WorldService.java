/*
 * Stand-in game server (not a rebuild of the game's): the world. Entering it with a role (17),
 * the characters on each map (NPCs, a walking stand-in player per map and the other sessions'
 * roles), the role's walk (702), exits to the other map (704) and NPC talks (705, 706).
 *
 * The maps are the client's bundled /scn/1001.scn and /scn/1002.scn (24-pixel cells); only what
 * the server must know of them is here: their names, their exits and where each leads.
 * Bodies (client PacketBuffer encoding):
 *   17  request i role id; reply b st ; 1: i id, str name, h level, APPEARANCE, h map id, h x,
 *       h y, b direction ; else str message
 *   700 push: b kind (2 NPC, 3 player, 8 pet), i id, str name, h level, h x, h y, b direction,
 *       APPEARANCE ; an NPC adds b n, n x b status, str greeting ; a pet adds i owner id
 *   701 push: b kind, i id
 *   702 request h x, h y, b direction (where the role walks; no reply)
 *   703 push: i id, h x, h y (another player walks there)
 *   704 request b zone; reply b st ; 1: h map id, h x, h y, b direction ; else str message
 *   705 request i NPC id; reply b st ; 1: TALK ; else str message
 *   706 request i NPC id, i event id, b kind; reply as 705
 *   TALK: i NPC id, str name, str text, b n, n x {i event id, str label}
 *   756 push after the chief's 礼包兑换 (event 13): a function menu (HudService's id) of command
 *       type 2 with one option of code 2, which opens the client's award code form (823)
 *   APPEARANCE: h sprite id, b variant, b n, n x h part sheet id (see Role.writeLook)
 */
package stub;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WorldService implements Service {
    private static final int CELL = 24;
    /** Event 1 of every NPC is its greeting talk (also what QuestController asks for). */
    private static final int EVENT_TALK = 1;
    /** The chief's function that offers the award code form. */
    private static final int EVENT_AWARD_CODE = 13;
    private static final long STEP_MS = 600;

    /** A map: its name and exits (zone -> where it leads). */
    private static final class WorldMap {
        final short id;
        final String name;
        final Map<Integer, int[]> exits = new LinkedHashMap<Integer, int[]>();

        WorldMap(int id, String name) {
            this.id = (short) id;
            this.name = name;
        }

        /** Zone leads to map target, to cell (col, row), facing dir. */
        WorldMap exit(int zone, int target, int col, int row, int dir) {
            exits.put(zone, new int[] {target, col, row, dir});
            return this;
        }
    }

    /** An NPC: where it stands, its look, what it says and the functions it offers. */
    private static final class Npc {
        final int id;
        final short mapId;
        final String name;
        final int col;
        final int row;
        final short anim;
        final byte[] status;
        final String greeting;
        final String text;
        /** event id -> {label, answer}; the answer is a talk without functions. */
        final Map<Integer, String[]> events = new LinkedHashMap<Integer, String[]>();

        Npc(int id, int mapId, String name, int col, int row, int anim, byte[] status, String greeting, String text) {
            this.id = id;
            this.mapId = (short) mapId;
            this.name = name;
            this.col = col;
            this.row = row;
            this.anim = (short) anim;
            this.status = status;
            this.greeting = greeting;
            this.text = text;
        }

        Npc event(int id, String label, String answer) {
            events.put(id, new String[] {label, answer});
            return this;
        }
    }

    /** A stand-in player that walks to and fro between two cells of its map. */
    private static final class Walker {
        final int id;
        final short mapId;
        final String name;
        final byte occupation;
        final byte gender;
        final int[] from;
        final int[] to;
        int col;
        int row;
        boolean back;
        /** Its pet (follows it on the client), or null: id, name, look 0..2 (obj/3100+, img/1150+). */
        String petName;
        int petId;
        int petLook;

        Walker(int id, int mapId, String name, int occupation, int gender, int col0, int row0, int col1, int row1) {
            this.id = id;
            this.mapId = (short) mapId;
            this.name = name;
            this.occupation = (byte) occupation;
            this.gender = (byte) gender;
            this.from = new int[] {col0, row0};
            this.to = new int[] {col1, row1};
            this.col = col0;
            this.row = row0;
        }

        /** One cell toward the end it walks to; it turns at each end. */
        void step() {
            int[] goal = back ? from : to;
            if (col == goal[0] && row == goal[1]) {
                back = !back;
                goal = back ? from : to;
            }
            col += Integer.signum(goal[0] - col);
            if (col == goal[0]) {
                row += Integer.signum(goal[1] - row);
            }
        }
    }

    private final GameServer server;
    private final Map<Short, WorldMap> maps = new LinkedHashMap<Short, WorldMap>();
    private final List<Npc> npcs = new ArrayList<Npc>();
    private final List<Walker> walkers = new ArrayList<Walker>();
    /** The sessions whose role is in the world. */
    private final List<Session> inWorld = new ArrayList<Session>();
    private Thread ticker;

    WorldService(GameServer server) {
        this.server = server;
        add(new WorldMap(1001, "新手村").exit(0, 1002, 1, 9, 3));
        add(new WorldMap(1002, "村外小径").exit(0, 1001, 38, 11, 1));
        npcs.add(new Npc(80001, 1001, "村长", 10, 8, 3004, new byte[] {0}, "欢迎来到新手村。",
                "年轻人，欢迎来到新手村！有什么想问的吗？")
                .event(11, "打听消息", "最近村外小径上常有野兽出没，出门要小心。")
                .event(12, "村外怎么走", "沿着村中大路一直向东走，就能到村外小径。")
                .event(EVENT_AWARD_CODE, "礼包兑换", "有礼包串码吗？输入串码就能领取礼包。"));
        npcs.add(new Npc(80002, 1001, "铁匠", 20, 14, 3006, null, "",
                "要打造兵器吗？等你有了材料再来吧。")
                .event(21, "看看兵器", "铁匠铺的兵器还在打造中。"));
        npcs.add(new Npc(80003, 1002, "守卫", 6, 7, 3002, null, "前方危险！", "前方危险，请小心行事。"));
        Walker w = new Walker(90001, 1001, "小明", 1, 0, 4, 13, 16, 13);
        w.petId = 95001;
        w.petName = "小黄";
        w.petLook = 0;
        walkers.add(w);
        walkers.add(new Walker(90002, 1002, "阿花", 2, 1, 15, 3, 15, 16));
    }

    private void add(WorldMap m) {
        maps.put(m.id, m);
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 17:
                enter(s, in.readInt());
                return true;
            case 702:
                move(s, in.readShort(), in.readShort(), in.readByte());
                return true;
            case 704:
                takeExit(s, in.readByte());
                return true;
            case 705:
                talk(s, 705, in.readInt(), EVENT_TALK);
                return true;
            case 706:
                int npc = in.readInt();
                int event = in.readInt();
                in.readByte();
                talk(s, 706, npc, event);
                return true;
        }
        return false;
    }

    private void enter(Session s, int roleId) {
        Role r = RoleService.find(s, roleId);
        Wire.Out out = new Wire.Out();
        if (r == null || r.mustRename) {
            out.writeByte(0).writeString("无法进入游戏。");
            RoleService.log(s, "17 enter world " + roleId + " -> refused");
            s.send(17, out);
            return;
        }
        if (!maps.containsKey(r.mapId)) {
            r.mapId = 1001;
        }
        leaveWorld(s);
        s.role = r;
        out.writeByte(1).writeInt(r.id).writeString(r.name).writeShort(r.level);
        Role.writeLook(out, r.anim, r.cells);
        out.writeShort(r.mapId).writeShort(r.x).writeShort(r.y).writeByte(r.direction);
        RoleService.log(s, "17 enter world " + roleId + " -> " + r.name + " on map " + r.mapId);
        s.send(17, out);
        arrive(s);
        startTicker();
    }

    /** The role is on its map now: it sees the map's characters and they see it. */
    private void arrive(Session s) {
        Role r = s.role;
        inWorld.add(s);
        for (Npc n : npcs) {
            if (n.mapId == r.mapId) {
                s.send(700, npcRecord(n));
            }
        }
        for (Walker w : walkers) {
            if (w.mapId == r.mapId) {
                s.send(700, walkerRecord(w));
                if (w.petName != null) {
                    s.send(700, petRecord(w));
                }
            }
        }
        for (Session o : othersOn(r.mapId, s)) {
            s.send(700, roleRecord(o.role));
            o.send(700, roleRecord(r));
        }
        // ---- pets: the role's active pet follows it onto the map
        server.pets.showActive(s);
    }

    /** The session's role leaves its map (exit, new entry, lost connection). */
    private void leaveWorld(Session s) {
        if (!inWorld.remove(s) || s.role == null) {
            return;
        }
        for (Session o : othersOn(s.role.mapId, s)) {
            o.send(701, new Wire.Out().writeByte(3).writeInt(s.role.id));
        }
    }

    private void move(Session s, short x, short y, byte dir) {
        Role r = s.role;
        if (r == null || !inWorld.contains(s)) {
            return;
        }
        r.x = x;
        r.y = y;
        r.direction = dir;
        for (Session o : othersOn(r.mapId, s)) {
            o.send(703, new Wire.Out().writeInt(r.id).writeShort(x).writeShort(y));
        }
    }

    private void takeExit(Session s, int zone) {
        Role r = s.role;
        Wire.Out out = new Wire.Out();
        WorldMap here = r == null ? null : maps.get(r.mapId);
        int[] exit = here == null ? null : here.exits.get(zone);
        if (exit == null || !inWorld.contains(s)) {
            out.writeByte(0).writeString("这里没有出口。");
            RoleService.log(s, "704 exit " + zone + " -> none");
            s.send(704, out);
            return;
        }
        leaveWorld(s);
        WorldMap there = maps.get((short) exit[0]);
        r.mapId = there.id;
        r.location = there.name;
        r.x = (short) (exit[1] * CELL + CELL / 2);
        r.y = (short) (exit[2] * CELL + CELL / 2);
        r.direction = (byte) exit[3];
        out.writeByte(1).writeShort(r.mapId).writeShort(r.x).writeShort(r.y).writeByte(r.direction);
        RoleService.log(s, "704 exit " + zone + " -> map " + r.mapId);
        s.send(704, out);
        arrive(s);
    }

    private void talk(Session s, int id, int npcId, int event) {
        Npc n = null;
        for (Npc c : npcs) {
            if (c.id == npcId && s.role != null && c.mapId == s.role.mapId) {
                n = c;
            }
        }
        Wire.Out out = new Wire.Out();
        String[] answer = n == null ? null : n.events.get(event);
        if (n == null || (event != EVENT_TALK && answer == null)) {
            out.writeByte(0).writeString("没有回应。");
        } else if (event == EVENT_TALK) {
            out.writeByte(1).writeInt(n.id).writeString(n.name).writeString(n.text).writeByte(n.events.size());
            for (Map.Entry<Integer, String[]> e : n.events.entrySet()) {
                out.writeInt(e.getKey()).writeString(e.getValue()[0]);
            }
        } else {
            out.writeByte(1).writeInt(n.id).writeString(n.name).writeString(answer[1]).writeByte(0);
        }
        RoleService.log(s, id + " talk " + npcId + " event " + event + " -> " + (n == null ? "none" : n.name));
        s.send(id, out);
        if (answer != null && event == EVENT_AWARD_CODE) {
            // b command type, b n, n x {str name, b flag (-1 no sub-options), b code, b step flags, b m}
            s.send(HudService.FUNCTION_MENU, new Wire.Out().writeByte(2).writeByte(1)
                    .writeString("输入串码").writeByte(-1).writeByte(2).writeByte(0).writeByte(0));
        }
    }

    private Wire.Out npcRecord(Npc n) {
        Wire.Out out = new Wire.Out().writeByte(2).writeInt(n.id).writeString(n.name).writeShort(1)
                .writeShort(n.col * CELL + CELL / 2).writeShort(n.row * CELL + CELL / 2).writeByte(0);
        // The sprite's own part sheets: no parts of the NPC's own.
        Role.writeLook(out, n.anim, new short[0]);
        byte[] status = n.status == null ? new byte[0] : n.status;
        out.writeByte(status.length);
        for (byte b : status) {
            out.writeByte(b);
        }
        return out.writeString(n.greeting);
    }

    private static Wire.Out walkerRecord(Walker w) {
        Wire.Out out = new Wire.Out().writeByte(3).writeInt(w.id).writeString(w.name).writeShort(10)
                .writeShort(w.col * CELL + CELL / 2).writeShort(w.row * CELL + CELL / 2).writeByte(0);
        Role.writeLook(out, (short) (3000 + w.occupation * 2 + w.gender),
                Role.look(w.occupation, w.gender, 1120 + w.gender * 3 + 1, 1130 + w.gender * 3 + 2));
        return out;
    }

    private static Wire.Out petRecord(Walker w) {
        Wire.Out out = new Wire.Out().writeByte(8).writeInt(w.petId).writeString(w.petName).writeShort(1)
                .writeShort(w.col * CELL + CELL / 2).writeShort((w.row - 1) * CELL + CELL / 2).writeByte(0);
        Role.writeLook(out, (short) (3100 + w.petLook), new short[] {(short) (1150 + w.petLook)});
        return out.writeInt(w.id);
    }

    private static Wire.Out roleRecord(Role r) {
        Wire.Out out = new Wire.Out().writeByte(3).writeInt(r.id).writeString(r.name).writeShort(r.level)
                .writeShort(r.x).writeShort(r.y).writeByte(r.direction);
        Role.writeLook(out, r.anim, r.cells);
        return out;
    }

    private List<Session> othersOn(short mapId, Session self) {
        List<Session> out = new ArrayList<Session>();
        for (Session o : inWorld) {
            if (o != self && o.role != null && o.role.mapId == mapId) {
                out.add(o);
            }
        }
        return out;
    }

    /** Every STEP_MS the stand-in players take a cell; lost connections leave the world. */
    private void startTicker() {
        if (ticker != null) {
            return;
        }
        ticker = new Thread(new Runnable() {
            public void run() {
                while (!server.closed()) {
                    try {
                        Thread.sleep(STEP_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (server) {
                        tick();
                    }
                }
            }
        }, "stand-in-world");
        ticker.setDaemon(true);
        ticker.start();
    }

    private void tick() {
        List<Session> live = server.sessions();
        for (Session s : new ArrayList<Session>(inWorld)) {
            if (!live.contains(s)) {
                leaveWorld(s);
            }
        }
        for (Walker w : walkers) {
            w.step();
            Wire.Out out = new Wire.Out().writeInt(w.id).writeShort(w.col * CELL + CELL / 2)
                    .writeShort(w.row * CELL + CELL / 2);
            for (Session s : othersOn(w.mapId, null)) {
                s.send(703, out);
            }
        }
    }
}
