/**
 * Item record; new items start at quality 1 with an 8-byte attribute array.
 */
public final class ItemData extends ItemEntry {
    public short itemId;
    public byte quality;
    public byte kind;
    public int count;
    public byte slot2;
    public byte flag;
    public byte[] attrs;

    public ItemData() {
        this.quality = 1;
        this.kind = 0;
        this.count = 0;
        this.slot2 = 0;
        this.flag = 0;
        this.attrs = new byte[8];
        this.tier = 0;
    }
}
