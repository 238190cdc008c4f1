/**
 * Text record; state -1 is the default before any is set.
 */
public final class InfoRecord {
    public String title;
    public String text;
    public int id;
    public byte type;
    public byte level;
    public byte state;
    public byte flags;

    public InfoRecord() {
        this.state = -1;
        this.flags = 0;
    }
}
