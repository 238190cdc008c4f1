/*
 * Stand-in game server (not a rebuild of the game's): the role screen (role list 20, creation
 * catalogue 18, create 16, delete 22, rename 303) and resource packs (900), from the roles kept
 * in each account. Entering the world (17) is WorldService's.
 */
package stub;

import java.io.EOFException;

final class RoleService implements Service {
    private static final String[] HAIRS = {"短发", "长发", "束发"};
    private static final String[] FACES = {"清秀", "英武", "沉稳"};
    private final GameServer server;
    private int nextRoleId = 1;

    RoleService(GameServer server) {
        this.server = server;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        switch (id) {
            case 20:
                in.readBoolean();
                roleList(s);
                return true;
            case 18:
                catalogue(s);
                return true;
            case 16:
                create(s, in.readString(), in.readByte(), in.readByte(), in.readShort(), in.readShort());
                return true;
            case 22:
                delete(s, in.readInt(), in.readString());
                return true;
            case 303:
                rename(s, in.readInt(), in.readString());
                return true;
            case 900:
                int type = in.readByte();
                int pack = in.readShort();
                s.send(900, new Wire.Out().writeByte(type).writeShort(pack));
                return true;
        }
        return false;
    }

    private void roleList(Session s) {
        Wire.Out out = new Wire.Out();
        if (s.account == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1).writeByte(s.account.roles.size());
            for (Role r : s.account.roles) {
                r.write(out);
            }
        }
        log(s, "20 role list -> " + (s.account == null ? "no account" : s.account.roles.size() + " roles"));
        s.send(20, out);
    }

    /** The creation catalogue: each occupation's look for both genders, hairs, faces, a name. */
    private void catalogue(Session s) {
        Wire.Out out = new Wire.Out().writeByte(1).writeByte(6);
        for (int occ = 0; occ < 6; occ++) {
            out.writeBoolean(false);
            for (int gender = 0; gender < 2; gender++) {
                Role.writeLook(out, (short) (3000 + occ * 2 + gender), Role.look(occ, gender, 1120 + gender * 3, 1130 + gender * 3));
            }
        }
        out.writeByte(0);
        for (int list = 0; list < 4; list++) {
            String[] names = list < 2 ? HAIRS : FACES;
            int base = list < 2 ? 1120 : 1130;
            out.writeByte(3);
            for (int i = 0; i < 3; i++) {
                out.writeShort(i + 1).writeShort(base + (list % 2) * 3 + i).writeString(names[i]);
            }
        }
        out.writeString("");
        log(s, "18 creation catalogue");
        s.send(18, out);
    }

    private void create(Session s, String name, byte occ, byte gender, short hair, short face) {
        Wire.Out out = new Wire.Out();
        String problem = nameProblem(name);
        if (s.account == null || s.account.roles.size() >= 4 || occ < 0 || occ > 5 || gender < 0 || gender > 1) {
            out.writeByte(0);
        } else if (problem != null) {
            out.writeByte("taken".equals(problem) ? 4 : 5);
        } else {
            Role r = new Role(nextRoleId++, name, occ, gender, (short) (1120 + gender * 3 + (hair - 1)),
                    (short) (1130 + gender * 3 + (face - 1)));
            s.account.roles.add(r);
            countRoles(s);
            out.writeByte(1);
            r.write(out);
        }
        log(s, "16 create " + name + " -> " + (problem != null ? problem : "ok"));
        s.send(16, out);
    }

    /** A new role of account a (first occupation, default look). */
    Role add(LoginService.Account a, String name, boolean mustRename) {
        Role r = new Role(nextRoleId++, name, (byte) 0, (byte) 0, (short) 1120, (short) 1130);
        r.mustRename = mustRename;
        a.roles.add(r);
        return r;
    }

    private void delete(Session s, int roleId, String verify) {
        Role r = find(s, roleId);
        Wire.Out out = new Wire.Out();
        if (r == null) {
            out.writeByte(0).writeString("没有这个角色。");
        } else {
            s.account.roles.remove(r);
            countRoles(s);
            out.writeByte(1);
        }
        log(s, "22 delete " + roleId + " -> " + (r == null ? "none" : "deleted"));
        s.send(22, out);
    }

    private void rename(Session s, int roleId, String name) {
        Role r = find(s, roleId);
        String problem = nameProblem(name);
        int status;
        if (r == null || "empty".equals(problem)) {
            status = -1;
        } else if ("illegal".equals(problem)) {
            status = -2;
        } else if ("taken".equals(problem)) {
            status = -3;
        } else {
            r.name = name;
            r.mustRename = false;
            status = 1;
        }
        log(s, "303 rename " + roleId + " to " + name + " -> " + status);
        s.send(303, new Wire.Out().writeByte(status));
    }

    static Role find(Session s, int roleId) {
        if (s.account != null) {
            for (Role r : s.account.roles) {
                if (r.id == roleId) {
                    return r;
                }
            }
        }
        return null;
    }

    /** null when the name may be taken; else "empty", "illegal" or "taken". */
    private String nameProblem(String name) {
        if (name.length() == 0 || name.length() > 8) {
            return "empty";
        }
        if (name.indexOf(' ') >= 0 || name.indexOf('#') >= 0) {
            return "illegal";
        }
        for (LoginService.Account a : server.login.accounts()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return "taken";
                }
            }
        }
        return null;
    }

    private void countRoles(Session s) {
        for (LoginService.ServerEntry e : server.login.servers()) {
            s.account.roleCounts.put(e.id, s.account.roles.size());
        }
    }

    static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": " + what);
    }
}
