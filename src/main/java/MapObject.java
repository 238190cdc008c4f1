/*
 * Static map sprite placed by init and drawn each frame at its anchor minus the scene scroll. Each
 * render first checks whether its box has left the view, and if so while paused is true, it
 * removes itself from the scene and clears the top bit of its staticObjects word.
 */
import javax.microedition.lcdui.Graphics;

public final class MapObject extends Entity {
   private byte kind;
   public short tileIndex;
   private SpriteSheet sprite;

   public MapObject() {
      mode = 6;// 模式
      state = 1;// 状态
      flags = 1;// 标志
      depth = 13;// 深度
   }

   /**
    * 初始化位置、绘制方式与精灵
    */
   public final void init(final short anchor, final short spriteId, final byte drawMode, final byte flags, final SpriteSheet sprite, final short posX,
         final short width, final short posY, final short height) {
      this.velocityY = anchor;
      this.health = spriteId;
      this.kind = drawMode;
      // Flag bit 2 sets visible and bit 1 sets active, and both are passed on to drawSprite.
      this.visible = (flags & 2) > 0;
      this.active = (flags & 1) > 0;
      this.sprite = sprite;
      this.posX = posX;
      this.posY = posY;
      this.width = width;
      this.height = height;
   }

   public final void renderBack(final Graphics g) {
      // 不做任何处理
   }

   public final void renderFront(final Graphics g) {
      this.hasFrameChanged();
      if (!this.paused) {
         return;
      }
      this.sprite.drawSprite(g, kind, this.velocityY - this.scene.scrollX, this.health - this.scene.scrollY, this.visible, this.active, (byte) 0);
   }

   public final void renderOverlay(final Graphics g) {
      // 不做任何处理
   }

   public final byte hasFrameChanged() {
      super.hasFrameChanged();
      // 移出可见范围时从场景移除并清除标记位
      if ((this.width < this.scene.viewLeft || this.posX > this.scene.viewRight || this.height < this.scene.viewTop || this.posY > this.scene.viewBottom)
            && this.paused) {
         this.scene.removeEntity(this);
         final short[] mapData = this.scene.staticObjects;
         final short tileIndex = this.tileIndex;
         mapData[tileIndex + 6] &= 0x7fff;
      }
      return 1;
   }

   public final void update() {
      super.update();
      this.sprite = null;
   }
}
