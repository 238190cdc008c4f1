/**
 * Plain record of level, count, sizes, title, mode, a dirty flag and three string lists;
 * clearLists nulls only the lists.
 */
public final class EntryData
{
    byte level;
    int count;

    String[] hints;
    String[] notes;
    String[] options;

    short code;
    String title;
    byte state;

    byte kind;
    byte flags;
    int width;

    int height;
    byte mode;

    boolean dirty;

    public final void clearLists()
    {
        if (options != null) { options = null; }
        if (hints != null) { hints = null; }
        if (notes != null) { notes = null; }
    }
}
