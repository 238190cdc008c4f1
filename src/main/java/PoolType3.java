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
}
