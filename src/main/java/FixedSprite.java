/**
 * Sets tier 2 on an otherwise unchanged ItemEntry.
 */
public final class FixedSprite extends ItemEntry
{
    public FixedSprite()
    {
        this.tier = 2;
    }
}
