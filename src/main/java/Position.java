/**
 * An item entry carrying x, y and z coordinates, created with tier 5.
 */
public final class Position extends ItemEntry {
    public int x;
    public int y;
    public int z;

    public Position() {
        this.tier = 5;
    }
}
