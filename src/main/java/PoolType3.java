/**
 * A player on the map: the local hero (MapScene.player) or another player's avatar. Pool 3.
 */
public final class PoolType3 extends Actor
{
    public PoolType3()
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
}
