/*
 * Stand-in for the game's server (not a rebuild of it): a small socket server on 127.0.0.1 with
 * in-memory state, for running and testing the client.
 *
 * Framing, both ways, big-endian: u16 length (2 + body length), u16 message id, body. A reply
 * carries the id of its request; bodies use the client's PacketBuffer encoding (see Wire).
 * Ids the client's code does not show, chosen here and in the client's GameApp:
 *   17  enter the world with a role (request int role id; reply see WorldService)
 *   900 a resource pack the client doesn't bundle (request byte type, short id; reply the same
 *       and the pack's bytes, none here)
 *   850 growth state (push), 851 training list, 852 gases in gas store slots (push): see GrowthService
 *   840-844 pets: roster, active/rest, battle skills, rebirth, rename (PetService, GameApp.MSG_PET_*)
 *   397 releasing a pet: the confirm code of its box doubles as the request id
 *   quest (800-819): 800 tutorial progress (request empty; reply: i flags ; flags < 262143: i questId,
 *       i targetA, i targetB, b n, n x str option); 801 push task entry (i id, i icon, i arg, b style,
 *       str name, str prompt, h limit ; arg 3: ACTIONPARAMS); 802 push task prompt (str text, i arg ;
 *       arg 3: ACTIONPARAMS); 803 push task entry gone (i id); 818 push first entry of an action type
 *       gone (i type); 804-815 task action requests (804 i, b; 805 i; 806 i; 807 -; 808 i; 809 -;
 *       810 i, b; 811 i; 812 -; 813 -; 814 -; 815 -); 816 declare war (b, b, i city id); 817 enter
 *       the guild base (i city id); replies to 804-817: str text ("" for nothing); 819 push the
 *       role's gold (l; after 800 and after a top-eight bet, 617).
 *       ACTIONPARAMS: i type ; type 1, 9, 17: i count, i amount ; 2, 3: i amount ; 4: b, b ; 5, 6: i count.
 *   HUD (HudService; bodies in the client's GameApp MSG_ constants):
 *   750 the role's status (push), 751 a notice (push), 752 a message box with a code (push),
 *   753 a choice list, 754 a table menu, 755 a text dialog, 756 a function menu (server dialog
 *   pushes), 757 the main menu's groups (asked right after entering; the status, the quick slots
 *   and a notice follow), 758 a function menu answer, 760 leave the world (request, reply byte 1),
 *   761 the quick slots (push), 762 use a quick slot (byte slot), 763 change a quick slot (empty
 *   request; also the answer id of its choice of slot), 764 the answer id of its choice of item;
 *   560 the answer to the settings prompt (code 560), 575 the answer to the prompt of code 574;
 *   the prompt of code 13 with subcode 1 asks to use a quick slot's supply that isn't needed now
 *   (param1 the slot; its answer 13 goes to HudService, other 13 answers to PromptService).
 *   910 a main menu entry the client has no screen for (request: h type id, i target id, b target
 *       kind, str target name; no reply: HudService answers with a notice 751)
 *   864 the role's guild (push), 865 guild news and invitations (push): see GuildService
 *   866 family news and invitations (push), 867 a family skill's detail, 868 the role's family
 *       (push), 1101 (shown by the code) the family skill chart: see FamilyService
 *   social (880-899): 880 chat (b channel, str text, str target, i mode); 881 push chat line
 *       (b palette, i sender id, str sender, str text); 882 mail (str to, str title, str body ->
 *       b ok, str); 883 inbox (- -> b n, n x {i id, str title, str from, str time, z read,
 *       z kept}); 884 read mail (i id -> z ok ; ok: i id, str from, str title, str time, str body ;
 *       else str); 885 mail op (b op 1 keep / 2 let go / 3 delete, b n, n x i id -> the inbox);
 *       886 list (b 0 friends / 1 blacklist -> b list, b n, n x {i id, str name, h level,
 *       z online}); 887 edit list (b list, z add, str name -> b list, z ok, str); 888 team invite
 *       (str name -> str, b n, n x str team); 889 invitation answer (b kind 0 team / 1 sworn,
 *       z accept, i id -> as 888); 890 sworn invite (b n, n x str name -> str); 891 push sworn
 *       invitation (i id, str text); 892 player card (i id, str name -> z ok ; ok: str title, b n,
 *       n x str ; else str); 893 ranking (b board -> str title, b n, n x {str name, h level,
 *       str note}); 894 trade (i id, str name -> z ok, str); 895 trade offer (z confirm, i money,
 *       b n, n x b bag slot -> z closed, str); 896 market search (str name, i min, i max, 5 x b,
 *       z -> b n, n x {i id, str name, h level, i bid, i buyout, str seller, z own}); 897 market
 *       order (b op: 0 bid {i id, i amount}, 1 buy out {i id}, 2 put up {h level, str name, b cost,
 *       i start, i buyout, i seconds}, 3 sell to the best bid {i id} -> z ok, str); 898 account
 *       form (b kind: 0 register 5 x str, 1 advanced password 2 x str, 2 weibo 2 x str, 3 answer
 *       b, b, str -> str); 899 recharge query (b mode: 0 channels, 1 balance, 2 channel + str
 *       channel -> b mode ; 0: b n, n x {str channel, str label} ; 1: str, str, i balance ;
 *       2: str msg, str channel, i result, per channel SMS {str number, str text} / CARD {i type,
 *       b n, n x str} / CMCC_NEW_PLT, WAP {b n, n x str}). The team invitation to a player is the
 *       HUD's prompt push 752 with code 58 (param1 = the inviter's id).
 *   700-706 the world (WorldService): 700 push a character on the map, 701 push it left,
 *       702 the role walks (no reply), 703 push another player walks, 704 the role takes an
 *       exit, 705 talk to an NPC, 706 run an NPC function
 *   prompt answers (PromptService; GameApp's cross block): the answer to a prompt of the HUD's
 *       push 752 comes on the prompt's own code: 13 (i, b, i, b answer: 2 back), 38 (i, i, b),
 *       40 (i, b), 48 (z, str), 52 (b), 72 (i roll id, z pass), 81 (i, b), 86 (-), 114 (z, i, z),
 *       181 (i), 194 (b answer, i), 200 (i), 201 (z, i), 265 (i, z), 318 (i), 333 (z), 368 (z),
 *       446 (i), 452 (z, z, i), 491 (z, str guild code), 499 (-), 584 (b), 634 (z true, i shop,
 *       i / z false, b, b, i); each is answered with a notice (751)
 *   930 push: an item a team roll is for (ITEM); roll prompt 72 (param1 = the roll id) follows
 * The socket carries no account: a connection plays the account that logged in last over HTTP.
 *
 * Items area (ItemService, RewardService), ids 820-839:
 *   820 the bag: request empty; reply, and push whenever the server changes the bag:
 *       byte n, n x {byte slot, ITEM extended}
 *   821 item details: request byte source (0 bag slot, 4 item id), byte kind, int index;
 *       reply bool ok; ok: byte n, n x {String line, byte colour index}; else String
 *   822 bag item: request byte action (0 use, 1 equip/take off, 2 sell, 3 drop), byte slot;
 *       reply bool ok, String message (then 820)
 *   823 award code: request String; reply bool ok, String message (then 820)
 * ITEM (GameApp.readItem): byte tier (0 equipment, 1 medicine, 2 material, 3 gem, 5 gas),
 *   short icon (also the item's id), String name, byte category, byte quality (colour index),
 *   short count, short level, byte bonus, [tier 5: int x, int y, int z],
 *   [extended: byte flags: 1 hidden, 2 bound, 4 equipped, 8 disabled, 16 new].
 */
package stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class GameServer implements Runnable {
    private final ServerSocket socket;
    LoginService login;
    /** The handlers, asked in order; the first that knows a message id answers it. */
    final List<Service> services = new ArrayList<Service>();
    private final List<Session> sessions = new ArrayList<Session>();
    /** quest: new roles get the tutorial guide (QuestService); tests of other areas turn it off,
     * since the guide takes the first key and walks the role to the village chief. */
    public boolean tutorial = true;
    /** The pets (WorldService shows a role's active pet on its map). */
    PetService pets;

    GameServer(int port) throws IOException {
        this.socket = new ServerSocket();
        this.socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        // growth first: it pushes the growth state on entering the world (17) and leaves the reply
        services.add(new GrowthService(this));
        // guild and family first: they push the role's guild and family on entering the world (17)
        // and leave the reply
        FamilyService families = new FamilyService(this);
        services.add(families);
        services.add(new GuildService(this, families));
        services.add(roles = new RoleService(this));
        services.add(pets = new PetService(this));
        services.add(new QuestService(this));
        services.add(new WarService(this));
        services.add(new ItemService());
        services.add(new RewardService(this));
        services.add(new HudService(this));
        services.add(new SocialService(this));
        services.add(new RechargeService(this));
        services.add(new WorldService(this));
        services.add(new PromptService());
    }

    // ---- roles: the seeded account, tests ----
    private RoleService roles;

    /** Gives an account a role (the seeded account, tests); mustRename as after a server merge.
     * Returns its id. */
    public synchronized int addRole(String account, String name, boolean mustRename) {
        return roles.add(login.find(account), name, mustRename).id;
    }

    /** The names of an account's roles, in order (for tests). */
    public synchronized List<String> roleNames(String account) {
        List<String> names = new ArrayList<String>();
        for (Role r : login.find(account).roles) {
            names.add(r.name);
        }
        return names;
    }

    public int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(this, "stand-in-game");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        synchronized (sessions) {
            for (Session s : sessions) {
                s.close();
            }
        }
    }

    /** True once the server was stopped. */
    boolean closed() {
        return socket.isClosed();
    }

    /** The connected sessions, for pushes to other players. */
    List<Session> sessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                final Session session = new Session(this, s, login.lastLogin);
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(session);
                    }
                }, "stand-in-game-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                int len = in.readUnsignedShort() - 2;
                int id = in.readUnsignedShort();
                byte[] body = new byte[len];
                in.readFully(body);
                handle(session, id, body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (sessions) {
                sessions.remove(session);
            }
            session.close();
        }
    }

    private void handle(Session session, int id, byte[] body) {
        try {
            for (Service s : services) {
                synchronized (this) {
                    if (s.handle(session, id, new Wire.In(body, 0, body.length))) {
                        return;
                    }
                }
            }
            LoginService.log("game: message " + id + " (" + body.length + " bytes) not handled");
        } catch (EOFException e) {
            LoginService.log("game: message " + id + ": " + e.getMessage());
        }
    }
}
