/**
 * Object of pool 16 of ResourceCache.obtainObject. No code uses its content yet, so it only
 * takes part in the pool: depth is its pool index.
 */
public final class PoolType16 extends Component
{
    public PoolType16()
    {
        this.depth = 16;
    }

    /**
     * Called when the object goes back to its pool: drops the pool link.
     */
    public final void update()
    {
        this.parent = null;
    }
}
