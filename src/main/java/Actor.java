import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.GameConstants;

/**
 * Base of every character on the map: NPCs (MapCharacter), players (PlayerCharacter), pets
 * (ItemListPage) and the mode-9 objects (PoolType14).
 *
 * Position: velocityY is x and health is y, the feet in map pixels. direction: 0 down, 1 left,
 * 2 up, 3 right. state is the current action (0 stand, 1 walk, 2 and up the subclass's
 * actions; 3 and up play once and end in stand); the body sprite's animation for an action is
 * state * 4 + direction. paused is true while the character is staged in the scene.
 *
 * Once per scene frame hasFrameChanged runs the hooks in this order: onTick (movement),
 * updateIdle (animation and commands), updateState (action ends, view), updateTimer (effects).
 */
public abstract class Actor extends Entity implements Drawable
{
    /** Label height used until the body sprite is loaded. */
    private static final int DEFAULT_LABEL_OFFSET = -40;

    /** A character this far outside the view counts as having left it. */
    private static final int VIEW_MARGIN = 48;

    // ---- identity

    /** Server id; with mode it names the character (scene.targetId/targetState). */
    public int id = -1;

    public String name = "";

    public short level;

    /** Camp (faction); 0 is neutral. */
    public byte camp;

    // ---- action and animation

    public byte direction;

    /** Sub-phase of the current action, as the subclass uses it; characters that die use 1 alive, 0 dead. */
    public byte phase = -1;

    /** Step of the current action, as the subclass uses it; moveStep resets it. */
    public int stepIndex;

    /** 0 while the current action runs, 1 once it winds down; moveStep resets it. */
    public byte pendingState;

    /** True after the character acted on its target (requestAction). */
    public boolean hasActed;

    /** Ticks since the current action started: the frame of its animation. */
    public int tickCounter;

    /** True in a tick in which the character made a step, so walking goes on. */
    public boolean skipUpdate;

    /** Set by setFrames: draw animation fixedAnim at frame fixedFrame instead of the action (-1 off). */
    public byte fixedAnim = -1;

    public byte fixedFrame;

    private short animFrame = -1;

    // ---- movement

    /** 0 still, 1 walking to (destX, destY), 2 walking away (onLeave once it gets there). */
    public byte step;

    /** True once the last walk reached its destination. */
    public boolean arrived;

    /** Non-zero while the character walks a route it was sent on (PlayerCharacter.triggerAt). */
    public int idle;

    public int destX;

    public int destY;

    /** Further points (int[] {x, y}) to walk to after the destination. */
    public Vector entries = new Vector();

    /** Position times 16, so that slow and slanted walks keep their fractions. */
    public int fixX;

    public int fixY;

    /** Steps made since the last placeAt. */
    public int stepCount;

    /** Walking speed in pixels per tick. */
    public int speed = 4;

    private short moveFrame = -1;

    private boolean inView;

    // ---- commands

    /** Order for the next tick: 4 act on targetId, 5 cancel, 6 the wait for an answer ran out. */
    public byte command;

    /** Id of the character this one acts on, -1 for none (the entity is in target). */
    public int targetId = -1;

    /** Ticks left before the character takes a new action request. */
    public int waitLimit;

    // ---- life

    /** 1: the subclass removes it once it stood idle a while; 2: it fades out and is removed. */
    public byte alertState;

    public int alertTicks;

    public int waitTicks;

    /** Ticks since die(), for characters that come back (spawnNow). */
    public int deadTicks;

    /** A picture of the character for UI panels; dropped with the character. */
    public Image cachedImage;

    // ---- look

    /** The body: animation data whose parts are drawn with this character's sheets. */
    public Sprite body;

    /** Ids of the part sheets that loadItems acquires. */
    public short[] slotIds;

    protected SpriteSheet[] parts;

    /** Part sheets set by loadItem; they win over parts. */
    public SpriteSheet[] overrideItems;

    /** Id (as text) of the sheet shown when the own look is not available. */
    public String fallbackName;

    /** Where the name label sits, relative to the feet (negative: above). */
    public int labelOffset = DEFAULT_LABEL_OFFSET;

    /** Compared with GameConstants.kind*: below kindSecond the name always shows, at kindSecond only when selected. */
    public byte nameMode;

    /** 1 draws the body animation; the subclass may draw other ways for other values. */
    public byte renderMode = 1;

    /** Effects (SpriteEffect) that follow this character. */
    private final Vector effects = new Vector();

    /**
     * Runs the character's logic once per scene frame.
     */
    public byte hasFrameChanged()
    {
        if (super.hasFrameChanged() == 0)
        {
            return 0;
        }
        onTick();
        updateIdle();
        updateState();
        updateTimer();
        this.skipUpdate = false;
        return 1;
    }

    // ---- per-tick hooks

    /**
     * Movement: one step of the current walk.
     */
    protected void onTick()
    {
        if (this.step != 0)
        {
            advance();
        }
    }

    /**
     * Animation, the wait after a timeout, and the queued command.
     */
    protected void updateIdle()
    {
        tickAnimation();
        if (this.waitLimit > 0)
        {
            this.waitLimit--;
        }
        if (this.command == 4)
        {
            requestAction(this.targetId, true, false);
        }
        else if (this.command == 5)
        {
            clearTarget();
        }
        else if (this.command == 6)
        {
            onTimeout();
        }
        this.command = 0;
    }

    /**
     * Ends a walk that made no step this tick and a one-shot action whose animation has played,
     * and calls onLeave when the character leaves the view.
     */
    protected void updateState()
    {
        if (this.state == 1 && !this.skipUpdate)
        {
            moveStep((byte) 0, this.direction);
        }
        else if (this.state >= 3 && this.tickCounter >= animationLength())
        {
            moveStep((byte) 0, this.direction);
        }
        boolean nowInView = isInView();
        if (this.inView && !nowInView)
        {
            onLeave();
        }
        this.inView = nowInView;
    }

    /**
     * Plays the attached effects and drops the finished ones.
     */
    protected void updateTimer()
    {
        for (int i = this.effects.size() - 1; i >= 0; i--)
        {
            SpriteEffect effect = (SpriteEffect) this.effects.elementAt(i);
            effect.scene = this.scene;
            effect.hasFrameChanged();
            if (!effect.alive)
            {
                this.effects.removeElementAt(i);
                ResourceCache.releaseObject(effect);
            }
        }
    }

    /**
     * Called when the character left the view, or reached the end of a walk away (step 2).
     * A character that leaves is no longer the scene's selection.
     */
    protected void onLeave()
    {
        if (isSelected())
        {
            this.scene.targetId = -1;
            this.scene.targetState = -1;
        }
    }

    // ---- actions and animation

    /**
     * Advances the current animation by one frame; more calls in the same scene frame do nothing.
     */
    public void tickAnimation()
    {
        if (this.scene != null)
        {
            if (this.animFrame == this.scene.frameCount)
            {
                return;
            }
            this.animFrame = this.scene.frameCount;
        }
        this.tickCounter++;
    }

    public void setFacing(byte direction)
    {
        this.direction = direction;
    }

    /**
     * Starts action `action` facing `dir`, from its first frame.
     */
    public void moveStep(byte action, byte dir)
    {
        this.state = action;
        this.direction = dir;
        this.tickCounter = 0;
        this.stepIndex = 0;
        this.pendingState = 0;
    }

    /**
     * Sets the draw layer: the scene draws stage 0 first and higher stages over it, each sorted by y.
     */
    public void setStage(byte stage)
    {
        this.stage = stage;
    }

    /**
     * Shows frame `frame` of animation `anim` instead of the current action's animation.
     */
    public void setFrames(byte anim, byte frame)
    {
        this.fixedAnim = anim;
        this.fixedFrame = frame;
    }

    public void setLevel(short level)
    {
        this.level = level;
    }

    public void setCamp(byte camp)
    {
        this.camp = camp;
    }

    // ---- movement

    /**
     * Puts the character at (x, y): map pixels, or a tile (its centre) when inTiles is set and
     * the character is in a scene. Any walk stops.
     */
    public void placeAt(int x, int y, boolean inTiles)
    {
        if (inTiles && this.scene != null)
        {
            x = x * this.scene.tileWidth + (this.scene.tileWidth >> 1);
            y = y * this.scene.tileHeight + (this.scene.tileHeight >> 1);
        }
        this.velocityY = (short) x;
        this.health = (short) y;
        this.fixX = x << 4;
        this.fixY = y << 4;
        this.destX = x;
        this.destY = y;
        this.step = 0;
        this.stepCount = 0;
        this.entries.removeAllElements();
    }

    /**
     * One step of `speed` pixels toward (destX, destY), then on to the points in entries. Sets
     * arrived at the end of the walk; a blocked step ends the walk with arrived false. Works
     * once per scene frame.
     */
    public void advance()
    {
        if (this.scene != null)
        {
            if (this.moveFrame == this.scene.frameCount)
            {
                return;
            }
            this.moveFrame = this.scene.frameCount;
        }
        if (this.step == 0)
        {
            return;
        }
        // The position was set from outside (placeAt, the server): go on from there.
        if (this.fixX >> 4 != this.velocityY || this.fixY >> 4 != this.health)
        {
            this.fixX = this.velocityY << 4;
            this.fixY = this.health << 4;
        }
        int dx = (this.destX << 4) - this.fixX;
        int dy = (this.destY << 4) - this.fixY;
        while (dx == 0 && dy == 0)
        {
            if (this.entries.isEmpty())
            {
                arrive();
                return;
            }
            int[] next = (int[]) this.entries.elementAt(0);
            this.entries.removeElementAt(0);
            this.destX = next[0];
            this.destY = next[1];
            dx = (this.destX << 4) - this.fixX;
            dy = (this.destY << 4) - this.fixY;
        }
        int v = this.speed << 4;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int mx;
        int my;
        if (ax >= ay)
        {
            mx = ax <= v ? dx : (dx < 0 ? -v : v);
            my = dy * (mx < 0 ? -mx : mx) / ax;
        }
        else
        {
            my = ay <= v ? dy : (dy < 0 ? -v : v);
            mx = dx * (my < 0 ? -my : my) / ay;
        }
        byte dir = directionTo(mx, my);
        // Walking away ignores blocked cells: the character goes off anyway.
        if (this.step == 1 && checkBlocked((this.fixX + mx) >> 4, (this.fixY + my) >> 4) != 0)
        {
            this.step = 0;
            this.arrived = false;
            this.entries.removeAllElements();
            return;
        }
        this.fixX += mx;
        this.fixY += my;
        this.velocityY = (short) (this.fixX >> 4);
        this.health = (short) (this.fixY >> 4);
        this.stepCount++;
        this.arrived = false;
        if (this.state != 1 || this.direction != dir)
        {
            moveStep((byte) 1, dir);
        }
        this.skipUpdate = true;
        if (this.fixX == this.destX << 4 && this.fixY == this.destY << 4 && this.entries.isEmpty())
        {
            arrive();
        }
    }

    private void arrive()
    {
        this.arrived = true;
        if (this.step == 2)
        {
            onLeave();
        }
        this.step = 0;
    }

    /**
     * 0 when the character may stand at map pixel (x, y); 1 when the map blocks it there.
     */
    public int checkBlocked(int x, int y)
    {
        if (this.scene != null && this.scene.isBlocked(x, y))
        {
            return 1;
        }
        return 0;
    }

    // ---- target and commands

    public void clearTarget()
    {
        this.target = null;
        this.targetId = -1;
    }

    /**
     * While the player has this character selected, it attends (targets and faces) the player.
     */
    public void refreshTarget()
    {
        if (!isSelected() || this.scene.player == null || this.scene.player == this)
        {
            return;
        }
        PlayerCharacter player = this.scene.player;
        this.target = player;
        this.targetId = player.id;
        setFacing(directionTo(player.velocityY - this.velocityY, player.health - this.health));
    }

    /**
     * Acts on the character with this id: targets it, faces it when face is set, walks to it when
     * approach is set. Refused while waitLimit runs.
     */
    public void requestAction(int id, boolean face, boolean approach)
    {
        if (this.waitLimit > 0 || this.scene == null)
        {
            return;
        }
        Entity other = this.scene.findEntity(id, (byte) -1);
        if (other == null || other == this)
        {
            return;
        }
        this.target = other;
        this.targetId = id;
        this.hasActed = true;
        if (face)
        {
            setFacing(directionTo(other.velocityY - this.velocityY, other.health - this.health));
        }
        if (approach)
        {
            this.destX = other.velocityY;
            this.destY = other.health;
            this.entries.removeAllElements();
            this.step = 1;
        }
    }

    /**
     * The wait for an answer ran out: the character drops its target and order.
     */
    public void onTimeout()
    {
        clearTarget();
        this.hasActed = false;
        this.command = 0;
    }

    /**
     * Drops the queued order and the walk in progress.
     */
    public void clearPending()
    {
        this.command = 0;
        this.step = 0;
        this.entries.removeAllElements();
    }

    // ---- life

    /**
     * The character died: it stops, drops its target and counts deadTicks from 0 (phase 0).
     */
    protected void die()
    {
        clearPending();
        clearTarget();
        this.hasActed = false;
        this.phase = 0;
        this.deadTicks = 0;
        moveStep((byte) 0, this.direction);
    }

    /**
     * The character comes back (phase 1) standing, with its bonus effect.
     */
    public void spawnNow()
    {
        this.phase = 1;
        this.deadTicks = 0;
        this.alertState = 0;
        moveStep((byte) 0, this.direction);
        spawnBonus();
    }

    /**
     * Starts the effect a character shows while it carries a bonus. The base character has none.
     */
    protected void spawnBonus()
    {
    }

    /**
     * Clears the counters of one life.
     */
    public void resetStats()
    {
        this.hasActed = false;
        this.alertState = 0;
        this.alertTicks = 0;
        this.waitTicks = 0;
        this.deadTicks = 0;
        this.waitLimit = 0;
        this.command = 0;
        clearTarget();
    }

    /**
     * Marks the character for removal; the scene drops it after this frame's update pass.
     */
    public void removeSelf()
    {
        this.alive = false;
    }

    /**
     * True while an effect that ends by itself still plays on draw layer `layer`.
     */
    public boolean isBusyAt(int layer)
    {
        for (int i = this.effects.size() - 1; i >= 0; i--)
        {
            SpriteEffect effect = (SpriteEffect) this.effects.elementAt(i);
            if (effect.layer == layer && effect.isRunning())
            {
                return true;
            }
        }
        return false;
    }

    // ---- effects

    /**
     * Plays animation `anim` of sprite `spriteId` on this character, offsetY from its feet, on draw
     * layer `layer` (0 under the body, 1 over it, 2 over every character), `loops` times (0: until
     * cleared).
     */
    public void spawnEffect(int spriteId, int anim, int offsetY, int layer, int loops)
    {
        Sprite sprite = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(spriteId), false);
        if (sprite == null)
        {
            return;
        }
        SpriteEffect effect = (SpriteEffect) ResourceCache.obtainObject((byte) 4);
        effect.start(sprite, true, anim, loops);
        effect.owner = this;
        effect.offsetY = offsetY;
        effect.layer = (byte) layer;
        effect.scene = this.scene;
        effect.velocityY = this.velocityY;
        effect.health = (short) (this.health + offsetY);
        this.effects.addElement(effect);
    }

    /**
     * Removes the effects that play until cleared (the bonus).
     */
    public void clearBonus()
    {
        removeEffects(true);
    }

    /**
     * Removes every effect and hands its resources back.
     */
    public void releaseBonus()
    {
        removeEffects(false);
    }

    private void removeEffects(boolean endlessOnly)
    {
        for (int i = this.effects.size() - 1; i >= 0; i--)
        {
            SpriteEffect effect = (SpriteEffect) this.effects.elementAt(i);
            if (!endlessOnly || effect.loops == 0)
            {
                this.effects.removeElementAt(i);
                ResourceCache.releaseObject(effect);
            }
        }
    }

    // ---- look

    /**
     * Reads a look (APPEARANCE: s16 body sprite id, -1 keeps the body; s8 variant; s8 n, n x s16
     * part sheet ids; a negative n keeps the parts) and acquires it.
     */
    public void readLook(PacketBuffer in)
    {
        short spriteId = in.readShort();
        in.readByte();
        if (spriteId >= 0 && (this.body == null || !String.valueOf(spriteId).equals(this.body.resourceName)))
        {
            if (this.body != null)
            {
                ResourceCache.releaseResource(this.body);
            }
            this.body = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(spriteId), false);
        }
        byte count = in.readByte();
        if (count < 0)
        {
            return;
        }
        short[] ids = new short[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = in.readShort();
        }
        this.slotIds = ids;
        loadItems();
    }

    /**
     * Acquires the part sheets named by slotIds (a negative id leaves its slot empty).
     */
    public void loadItems()
    {
        releaseSheets(this.parts);
        this.parts = null;
        if (this.slotIds == null)
        {
            return;
        }
        SpriteSheet[] loaded = new SpriteSheet[this.slotIds.length];
        for (int i = 0; i < loaded.length; i++)
        {
            if (this.slotIds[i] >= 0)
            {
                loaded[i] = (SpriteSheet) ResourceCache.acquireResource((byte) 0, String.valueOf(this.slotIds[i]), false);
            }
        }
        this.parts = loaded;
    }

    /**
     * Shows sheet `name` (its id as text) in part slot `slot` over the own parts; an empty name
     * clears the slot. Loading the sheet that is already there does nothing.
     */
    public void loadItem(byte slot, String name)
    {
        if (slot < 0)
        {
            return;
        }
        if (this.overrideItems == null || this.overrideItems.length <= slot)
        {
            SpriteSheet[] grown = new SpriteSheet[slot + 1];
            if (this.overrideItems != null)
            {
                System.arraycopy(this.overrideItems, 0, grown, 0, this.overrideItems.length);
            }
            this.overrideItems = grown;
        }
        SpriteSheet old = this.overrideItems[slot];
        if (old != null && name != null && name.equals(old.resourceName))
        {
            return;
        }
        if (old != null)
        {
            ResourceCache.releaseResource(old);
        }
        this.overrideItems[slot] = StringUtil.isEmpty(name) ? null
            : (SpriteSheet) ResourceCache.acquireResource((byte) 0, name, false);
    }

    public SpriteSheet[] getParts()
    {
        if (this.overrideItems != null)
        {
            return this.overrideItems;
        }
        return this.parts;
    }

    public void drawPart(Graphics g, SpriteSheet sheet, int partId, int frameId, int x, int y, int offsetX, int offsetY, byte flags)
    {
        sheet.drawSprite(g, frameId, x, y, (flags & 2) != 0, (flags & 1) != 0, (byte) 0);
    }

    // ---- drawing

    public void renderBack(Graphics g)
    {
        paintBase(g);
        paintEffects(g, 0);
    }

    public void renderFront(Graphics g)
    {
        paint(g);
        paintEffects(g, 1);
    }

    public void renderOverlay(Graphics g)
    {
        paintIfReady(g);
        paintEffects(g, 2);
    }

    /**
     * Draws the body at the character's place in the scene.
     */
    public void paint(Graphics g)
    {
        if (!this.paused || this.scene == null)
        {
            return;
        }
        drawAt(this.velocityY - this.scene.scrollX, this.health - this.scene.scrollY, g);
    }

    /**
     * Draws the body with its feet at screen point (px, py).
     */
    protected void drawAt(int px, int py, Graphics g)
    {
        if (this.body == null || !this.body.isLoaded() || this.body.altFrameOffsets == null)
        {
            return;
        }
        int anim = currentAnimation();
        if (this.body.getFrameType(anim) <= 0)
        {
            return;
        }
        if (this.body.boundsHeight > 0)
        {
            this.labelOffset = -this.body.boundsHeight;
        }
        int frame = this.fixedAnim >= 0 ? this.fixedFrame : this.tickCounter;
        this.body.paintFrameAt(g, anim, frame, px, py, false, false, this, (byte) 0);
    }

    /**
     * Under the body: a ring around the feet while the character is selected.
     */
    public void paintBase(Graphics g)
    {
        if (!this.paused || !isSelected())
        {
            return;
        }
        int x = this.velocityY - this.scene.scrollX;
        int y = this.health - this.scene.scrollY;
        g.setColor(0xFFFF00);
        g.drawArc(x - 12, y - 4, 24, 8, 0, 360);
    }

    /**
     * Over the body: the name label, as nameMode allows.
     */
    public void paintIfReady(Graphics g)
    {
        if (!this.paused || this.scene == null || StringUtil.isEmpty(this.name))
        {
            return;
        }
        if (this.nameMode > GameConstants.kindSecond
            || (this.nameMode == GameConstants.kindSecond && !isSelected()))
        {
            return;
        }
        int x = this.velocityY - this.scene.scrollX;
        int y = this.health - this.scene.scrollY + this.labelOffset;
        UiPainter.drawOutlinedText(g, this.name, x, y, Graphics.HCENTER | Graphics.BOTTOM, 0x000000, 0xFFFFFF, 1);
    }

    private void paintEffects(Graphics g, int layer)
    {
        if (!this.paused)
        {
            return;
        }
        for (int i = 0; i < this.effects.size(); i++)
        {
            SpriteEffect effect = (SpriteEffect) this.effects.elementAt(i);
            if (effect.layer == layer)
            {
                effect.scene = this.scene;
                effect.renderFront(g);
            }
        }
    }

    // ---- pool

    /**
     * Back to the pool: drops the look, the effects and every value of the last use.
     */
    public void update()
    {
        super.update();
        reset();
    }

    /**
     * Hands back the sheets and effects and puts every field to its first value.
     */
    public void reset()
    {
        releaseBonus();
        if (this.body != null)
        {
            ResourceCache.releaseResource(this.body);
        }
        this.body = null;
        releaseSheets(this.parts);
        this.parts = null;
        releaseSheets(this.overrideItems);
        this.overrideItems = null;
        this.slotIds = null;
        this.fallbackName = null;
        this.cachedImage = null;
        this.id = -1;
        this.name = "";
        this.level = 0;
        this.camp = 0;
        this.state = 0;
        this.direction = 0;
        this.phase = -1;
        this.stepIndex = 0;
        this.pendingState = 0;
        this.hasActed = false;
        this.tickCounter = 0;
        this.skipUpdate = false;
        this.fixedAnim = -1;
        this.fixedFrame = 0;
        this.animFrame = -1;
        this.step = 0;
        this.arrived = false;
        this.idle = 0;
        this.destX = 0;
        this.destY = 0;
        this.entries.removeAllElements();
        this.fixX = 0;
        this.fixY = 0;
        this.stepCount = 0;
        this.moveFrame = -1;
        this.inView = false;
        this.command = 0;
        this.targetId = -1;
        this.target = null;
        this.waitLimit = 0;
        this.alertState = 0;
        this.alertTicks = 0;
        this.waitTicks = 0;
        this.deadTicks = 0;
        this.labelOffset = DEFAULT_LABEL_OFFSET;
        this.nameMode = 0;
        this.renderMode = 1;
    }

    // ---- helpers

    /**
     * True while the scene has this character selected.
     */
    protected final boolean isSelected()
    {
        return this.scene != null && this.scene.targetId == this.id && this.scene.targetState == this.mode;
    }

    /**
     * The direction (0 down, 1 left, 2 up, 3 right) of a move by (dx, dy).
     */
    protected static byte directionTo(int dx, int dy)
    {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax > ay)
        {
            return (byte) (dx < 0 ? 1 : 3);
        }
        return (byte) (dy < 0 ? 2 : 0);
    }

    /**
     * The body animation to draw: the fixed one, else state * 4 + direction, else the direction's
     * or the first animation when the sprite has fewer.
     */
    private int currentAnimation()
    {
        if (this.fixedAnim >= 0)
        {
            return this.fixedAnim;
        }
        int count = this.body.altFrameOffsets.length;
        int anim = this.state * 4 + this.direction;
        if (anim >= count)
        {
            anim = this.direction < count ? this.direction : 0;
        }
        return anim;
    }

    /**
     * Frames of the current action's animation; 1 while the body is not loaded.
     */
    private int animationLength()
    {
        if (this.body == null || !this.body.isLoaded() || this.body.altFrameOffsets == null)
        {
            return 1;
        }
        int length = this.body.getFrameType(currentAnimation());
        return length > 0 ? length : 1;
    }

    private boolean isInView()
    {
        if (this.scene == null || !this.paused)
        {
            return false;
        }
        return this.velocityY >= this.scene.viewLeft - VIEW_MARGIN && this.velocityY <= this.scene.viewRight + VIEW_MARGIN
            && this.health >= this.scene.viewTop - VIEW_MARGIN && this.health <= this.scene.viewBottom + VIEW_MARGIN;
    }

    private static void releaseSheets(SpriteSheet[] sheets)
    {
        if (sheets == null)
        {
            return;
        }
        for (int i = 0; i < sheets.length; i++)
        {
            if (sheets[i] != null)
            {
                ResourceCache.releaseResource(sheets[i]);
                sheets[i] = null;
            }
        }
    }
}
