import javax.microedition.lcdui.Graphics;

/**
 * An effect: one animation of a Sprite played at a map point (MapScene.attach) or on a character
 * (Actor.spawnEffect, then owner is that character). Pool 4.
 * mode 0 plays the animation, mode 1 holds its frame `frame`.
 */
public final class SpriteEffect extends Entity
{
    public Sprite sprite;

    /** True when the effect acquired the sprite itself and must release it. */
    private boolean ownsSprite;

    /** Animation of the sprite. */
    public int anim;

    /** Current frame of the animation. */
    public int frame;

    /** Times the animation plays before the effect ends; 0 plays it until it is removed. */
    public int loops;

    /** Times the animation has played. */
    private int played;

    /** On a character: 0 under the body, 1 over the body, 2 over every character. */
    public byte layer;

    /** On a character: offset of the effect from the character's feet. */
    public int offsetY;

    public SpriteEffect()
    {
        this.mode = 0;
        this.state = 1;
        this.depth = 4;
    }

    /**
     * Starts the effect from frame 0. ownsSprite tells that the sprite was acquired for this
     * effect, so the effect releases it when it is pooled.
     */
    public final void start(Sprite sprite, boolean ownsSprite, int anim, int loops)
    {
        this.sprite = sprite;
        this.ownsSprite = ownsSprite;
        this.anim = anim;
        this.loops = loops;
        this.frame = 0;
        this.played = 0;
        this.alive = true;
    }

    /**
     * Advances the animation once per scene frame. A finished effect clears alive; its owner
     * (the scene or the character) then removes it.
     */
    public final byte hasFrameChanged()
    {
        if (super.hasFrameChanged() == 0)
        {
            return 0;
        }
        if (this.owner != null)
        {
            this.velocityY = this.owner.velocityY;
            this.health = (short) (this.owner.health + this.offsetY);
        }
        if (this.mode != 0 || this.sprite == null || !this.sprite.isLoaded())
        {
            return 1;
        }
        int count = this.sprite.getFrameType(this.anim);
        if (++this.frame >= count)
        {
            this.frame = 0;
            this.played++;
            if (this.loops > 0 && this.played >= this.loops)
            {
                this.alive = false;
            }
        }
        return 1;
    }

    /**
     * True while the effect plays and will end by itself.
     */
    public final boolean isRunning()
    {
        return this.alive && this.loops > 0;
    }

    public final void renderFront(Graphics g)
    {
        if (!this.alive || this.sprite == null || !this.sprite.isLoaded())
        {
            return;
        }
        if (this.sprite.altFrameOffsets == null || this.anim >= this.sprite.altFrameOffsets.length
            || this.sprite.getFrameType(this.anim) <= 0)
        {
            return;
        }
        this.sprite.paintFrameAt(g, this.anim, this.frame, this.velocityY - this.scene.scrollX,
            this.health - this.scene.scrollY, this.visible, this.active, null, (byte) 0);
    }

    public final void renderBack(Graphics g)
    {
    }

    public final void renderOverlay(Graphics g)
    {
    }

    public final void update()
    {
        super.update();
        if (this.ownsSprite && this.sprite != null)
        {
            ResourceCache.releaseResource(this.sprite);
        }
        this.sprite = null;
        this.ownsSprite = false;
        this.frame = 0;
        this.played = 0;
        this.loops = 0;
        this.layer = 0;
        this.offsetY = 0;
        this.mode = 0;
        this.alive = true;
    }
}
