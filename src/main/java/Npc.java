import java.util.Hashtable;

/**
 * A talk with an NPC (GameApp.npcTable): who speaks, what it says, and the functions it offers.
 * Each function is an Npc entry of entries (keyed by its place, from 0) whose eventId the server
 * runs when the player picks it (GameApp.runEvent) and whose text is its label.
 */
public final class Npc
{
    /** The NPC's id on the map (MapScene.targetId while it is selected). */
    public int id = -1;

    public String name = "";

    /** What the NPC says; for an entry, its label. */
    public String text = "";

    /** For an entry: the event the server runs. */
    public int eventId = -1;

    /** The functions offered: Integer place -> Npc. */
    public Hashtable entries = new Hashtable();

    /** The function the cursor is on. */
    public int cursor;

    /**
     * Reads a talk (s32 NPC id, string name, string text, s8 n, n x {s32 event id, string label})
     * in place of the last one.
     */
    public final void readFrom(PacketBuffer in)
    {
        this.id = in.readInt();
        this.name = in.readString();
        this.text = in.readString();
        this.entries.clear();
        this.cursor = 0;
        int count = in.readByte();
        for (int i = 0; i < count; i++)
        {
            Npc entry = new Npc();
            entry.eventId = in.readInt();
            entry.text = in.readString();
            this.entries.put(new Integer(i), entry);
        }
    }

    /**
     * The function at place index, or null.
     */
    public final Npc entryAt(int index)
    {
        return (Npc) this.entries.get(new Integer(index));
    }
}
