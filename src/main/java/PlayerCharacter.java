import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A player on the map: the local hero (MapScene.player) or another player's avatar. Pool 3.
 */
public final class PlayerCharacter extends Actor
{
    public PlayerCharacter()
    {
        this.mode = 3;
        this.depth = 3;
    }

    /** The look's part ids changed: loadItems takes them on the next frame. */
    public boolean cellsDirty;

    public final void setCellCount(int count)
    {
        this.slotIds = new short[count];
    }

    public final void setCells(short[] ids)
    {
        System.arraycopy(ids, 0, this.slotIds, 0, this.slotIds.length);
    }

    // ---- growth ----
    /** The role's acupoints: ItemInfo by point id (as a String); ItemInfo.type is the level. */
    public java.util.Hashtable items = new java.util.Hashtable();

    /** Cultivation (修为) and its cap, and power (功力). */
    public long currentExp;
    public long maxExp;
    public long power;

    /** The gas ring: 15 slots, null when empty; slot i takes gases of type i / 3. */
    public Position[] gridSlots = new Position[15];

    /**
     * The acupoint of that id, or null when it isn't opened.
     */
    public final ItemInfo findItem(String id)
    {
        return (ItemInfo) this.items.get(id);
    }

    /**
     * The icon ids of the entries that are there.
     */
    public static short[] fromItems(ItemEntry[] entries)
    {
        int n = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                n++;
            }
        }
        short[] ids = new short[n];
        n = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                ids[n++] = entries[i].power;
            }
        }
        return ids;
    }
    // ---- pets ----
    /** Id of the role's active pet (the one that follows it), 0 for none. */
    public int activePetId;
    /** The role's money in silver (100 make 1 gold). */
    public int money;
    // ---- hud ----
    /** The role's status (push 750): HP, MP, experience and the experience of the next level. */
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int exp;
    public int nextExp;

    /** 0 while the role is out of battle. */
    public byte battleState;
    // ---- guild ----
    /** The role's gold. */
    public long gold;
    /** The role's guild: id (0 none), name, sign code and post (0 leader, 1 deputy, -1 none). */
    public int guildId;
    public String guildName = "";
    public String guildCode = "";
    public byte guildRole = -1;
    /** The role's family: id (0 none), name and post (0 leader, 1-2 deputies, -1 none). */
    public int familyId;
    public String familyName = "";
    public byte familyJob = -1;
    /** The role's family contribution. */
    public int contribution;
    /**
     * Takes a changed look, then walks; a route (triggerAt) ends when the walk stops.
     */
    protected final void onTick()
    {
        if (this.cellsDirty)
        {
            this.cellsDirty = false;
            loadItems();
        }
        super.onTick();
        if (this.step == 0)
        {
            this.idle = 0;
        }
    }

    public final void readLook(PacketBuffer in)
    {
        super.readLook(in);
        this.cellsDirty = false;
    }

    /**
     * Walks along the shortest way over free cells to map pixel (x, y) and stops reach cells
     * short of it; idle is non-zero until the walk ends. Nothing happens without a way there.
     */
    public final void triggerAt(int x, int y, byte reach)
    {
        if (this.scene == null)
        {
            return;
        }
        Vector path = this.scene.findPath(this.velocityY, this.health, x, y);
        if (path == null)
        {
            return;
        }
        for (int i = 0; i < reach && !path.isEmpty(); i++)
        {
            path.removeElementAt(path.size() - 1);
        }
        if (path.isEmpty())
        {
            this.idle = 0;
            return;
        }
        int[] first = (int[]) path.elementAt(0);
        path.removeElementAt(0);
        this.destX = first[0];
        this.destY = first[1];
        this.entries.removeAllElements();
        for (int i = 0; i < path.size(); i++)
        {
            this.entries.addElement(path.elementAt(i));
        }
        this.step = 1;
        this.idle = 1;
    }

    /**
     * Draws the avatar standing with its feet at screen point (x, y), facing direction, wherever
     * the role is (a screen's portrait). anchor is not used: the feet are the anchor.
     */
    public final void drawAt(Graphics g, int x, int y, int anchor, byte direction)
    {
        byte state = this.state;
        byte facing = this.direction;
        this.state = 0;
        this.direction = direction;
        drawAt(x, y, g);
        this.state = state;
        this.direction = facing;
    }

    // ---- cross ----
    /** The speech bubble over the role (the tutorial's hints); closed while it has no text. */
    public SpeechBubble panel = new SpeechBubble();

    /**
     * Says text in the bubble over the role until the bubble is closed.
     */
    public final void showText(String text)
    {
        this.panel.open(text);
    }

    /**
     * Back to a plain player after the tutorial's walk: the player kind (mode 3; the walk sets
     * 5) and no bubble.
     */
    public final void refresh()
    {
        this.mode = 3;
        this.panel.close();
    }

    /**
     * The name label, then the bubble above it.
     */
    public final void paintIfReady(Graphics g)
    {
        super.paintIfReady(g);
        if (!this.paused || this.scene == null || !this.panel.isOpen())
        {
            return;
        }
        int x = this.velocityY - this.scene.scrollX;
        int y = this.health - this.scene.scrollY + this.labelOffset - GameUiHelper.smallFont.getHeight();
        this.panel.paint(g, x, y);
    }
}
