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
}
