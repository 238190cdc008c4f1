/**
 * An item entry that starts unplaced, index -1, at tier 3.
 */
public final class ListItem extends ItemEntry {
    public int index;

    public ListItem() {
        this.index = -1;
        this.tier = 3;
    }
}
