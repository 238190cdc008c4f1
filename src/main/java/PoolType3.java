import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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

    /** The look's part ids changed: loadItems takes them on the next frame. */
    public boolean cellsDirty;

    public final void setCellCount(int count)
    {
        this.slotIds = new short[count];
    }

    public final void setCells(short[] ids)
    {
        System.arraycopy(ids, 0, this.slotIds, 0, this.slotIds.length);
    }

    /**
     * Takes a changed look, then walks; a route (triggerAt) ends when the walk stops.
     */
    protected final void onTick()
    {
        if (this.cellsDirty)
        {
            this.cellsDirty = false;
            loadItems();
        }
        super.onTick();
        if (this.step == 0)
        {
            this.idle = 0;
        }
    }

    public final void readLook(PacketBuffer in)
    {
        super.readLook(in);
        this.cellsDirty = false;
    }

    /**
     * Walks along the shortest way over free cells to map pixel (x, y) and stops reach cells
     * short of it; idle is non-zero until the walk ends. Nothing happens without a way there.
     */
    public final void triggerAt(int x, int y, byte reach)
    {
        if (this.scene == null)
        {
            return;
        }
        Vector path = this.scene.findPath(this.velocityY, this.health, x, y);
        if (path == null)
        {
            return;
        }
        for (int i = 0; i < reach && !path.isEmpty(); i++)
        {
            path.removeElementAt(path.size() - 1);
        }
        if (path.isEmpty())
        {
            this.idle = 0;
            return;
        }
        int[] first = (int[]) path.elementAt(0);
        path.removeElementAt(0);
        this.destX = first[0];
        this.destY = first[1];
        this.entries.removeAllElements();
        for (int i = 0; i < path.size(); i++)
        {
            this.entries.addElement(path.elementAt(i));
        }
        this.step = 1;
        this.idle = 1;
    }

    /**
     * Draws the avatar standing with its feet at screen point (x, y), facing direction, wherever
     * the role is (a screen's portrait). anchor is not used: the feet are the anchor.
     */
    public final void drawAt(Graphics g, int x, int y, int anchor, byte direction)
    {
        byte state = this.state;
        byte facing = this.direction;
        this.state = 0;
        this.direction = direction;
        drawAt(x, y, g);
        this.state = state;
        this.direction = facing;
    }
}
