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

    // ---- pets ----
    /** Id of the role's active pet (the one that follows it), 0 for none. */
    public int activePetId;
    /** The role's money in silver (100 make 1 gold). */
    public int money;
}
