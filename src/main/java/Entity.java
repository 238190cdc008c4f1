import javax.microedition.lcdui.Graphics;

/**
 * Base class for scene objects with position, size, references to related objects and render hooks.
 */
public abstract class Entity extends Component
{

    public byte mode;

    public byte state = 0;

    public byte flags = 0;

    public boolean visible = false;

    public boolean active = false;

    public short energy;

    public short velocityX;

    public short velocityY;

    public short health;

    /**
     * The scene whose frame counter this object follows
     */
    public MapScene scene;

    public Entity parent3 = null;

    public Entity target = null;

    public Entity owner = null;

    public Entity linked = null;

    public short posX;

    public short posY;

    public short width;

    public short height;

    public boolean paused = false;

    public boolean alive = true;

    private short lastFrame;

    public byte stage = 0;

    public static byte STATE_IDLE = 0;
    public static byte STATE_MAX = 4;

    public Entity()
    {
        // Objects start alive until a caller marks them otherwise.
        this.alive = true;
    }

    /**
     * Returns 1 on the first call for a new scene frame, 0 otherwise.
     */
    public byte hasFrameChanged()
    {
        // The shared scene counter is compared, so several callers in one frame see only the first
        // change; scene must be set before the first call.
        if (lastFrame == scene.frameCount)
        {
            return 0;
        }

        lastFrame = scene.frameCount;

        return 1;
    }

    public abstract void renderFront(Graphics g);

    public abstract void renderBack(Graphics g);

    public abstract void renderOverlay(Graphics g);

    /**
     * Clears the references and counters of this object.
     */
    public void update()
    {
        this.parent = null;
        this.health = 0;
        this.velocityY = 0;
        this.velocityX = 0;
        this.energy = 0;
        this.linked = null;
        this.owner = null;
        this.parent3 = null;
        this.target = null;
        this.paused = false;
        this.stage = 0;
    }
}
