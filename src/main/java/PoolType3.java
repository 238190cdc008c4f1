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
