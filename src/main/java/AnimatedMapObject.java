/*
 * Draws one sprite frame for a map entity in its front render pass. The mode picks the frame:
 * frame 0, the stored frameIndex, or frameIndex within frameSet advancing by one per draw. Before
 * drawing, the frame-change check removes the entity from the scene once its bounds lie wholly
 * outside the scene view while paused is set, and clears bit 15 of its sprite slot entry.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedMapObject extends Entity
{
	public int frameIndex;
	
	public byte frameSet;
	
	short slot = 0;
	
	public Sprite sprite;
	
	public AnimatedMapObject()
	{
		// Mode 1 means renderFront draws the stored frameIndex.
		this.mode = 1;
		this.state = 1;
		this.flags = 0;
		this.depth = 1;
	}
	
	public final void update()
	{
		super.update();
		if (this.sprite != null)
		{
			// The sprite reference is dropped after every update, so it must be assigned again
			// before the next renderFront, which dereferences it without a null check.
			this.sprite = null;
		}
	}
	
	public final byte hasFrameChanged()
	{
		if (super.hasFrameChanged() == 0)
		{
			return 0;
		}
		// width and height are compared against viewLeft and viewTop, so here they act as the
		// right and bottom edges.
		if ((this.width < this.scene.viewLeft || this.posX > this.scene.viewRight || this.height < this.scene.viewTop
				|| this.posY > this.scene.viewBottom) && this.paused)
		{
			this.scene.removeEntity(this);
			// Clears bit 15 of this entity's entry, which sits at slot plus 7 in the scene array.
			this.scene.spriteObjects[this.slot + 7] &= 0x7FFF;
		}
		return 1;
	}
	
	public final void renderBack(Graphics g)
	{
	}
	
	public final void renderOverlay(Graphics g)
	{
	}
	
	public final void renderFront(Graphics g)
	{
		this.hasFrameChanged();
		// Drawing only happens while paused is true.
		if (!this.paused)
		{
			return;
		}
		int y = this.velocityY;
		int x = this.health;
		// Scene origin is subtracted only for frame format 0; scroll is subtracted in every case.
		if (this.sprite.frameFormat == 0)
		{
			y -= this.scene.originX;
			x -= this.scene.originY;
		}
		y -= this.scene.scrollX;
		x -= this.scene.scrollY;
		this.sprite.setClip(this.scene);
		if (this.mode == 0)
		{
			this.sprite.paintFrame(g, 0, y, x, this.visible, this.active, null, (byte) 0, null);
		}
		else if (this.mode == 1)
		{
			this.sprite.paintFrame(g, this.frameIndex, y, x, this.visible, this.active, null, (byte) 0, null);
		}
		else if (this.mode == 2)
		{
			// frameIndex is post-incremented, so each draw in mode 2 shows the next frame of
			// frameSet.
			this.sprite.paintFrameAt(g, this.frameSet, this.frameIndex++, y, x, this.visible, this.active, null, (byte) 0);
		}
		this.sprite.resetClip();
	}
}
