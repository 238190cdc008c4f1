import java.util.Vector;

/**
 * The in-game chat log of the current map: the latest lines with the channel each came on.
 * Channel 7 is NPC speech.
 */
public final class ChatLog
{
    /** Lines kept; the oldest line is dropped past this. */
    private static final int MAX_LINES = 30;

    /** True when a line came in that the player has not looked at yet. */
    public boolean unread = false;

    private final Vector lines = new Vector();

    private final Vector channels = new Vector();

    /**
     * Appends a line and marks the log unread.
     */
    public void addItem(byte channel, TextBlock line)
    {
        if (line == null)
        {
            return;
        }
        if (this.lines.size() >= MAX_LINES)
        {
            this.lines.removeElementAt(0);
            this.channels.removeElementAt(0);
        }
        this.lines.addElement(line);
        this.channels.addElement(new Byte(channel));
        this.unread = true;
    }
}
