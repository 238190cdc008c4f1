/**
 * Places a sprite for one tile object on a MapScene and removes it again. attachAt remembers the
 * tile, and detach keeps it, so reattach can put the sprite back at the same place. A -1
 * coordinate is ignored.
 */
public final class TileObject {
   public int serial;
   public short kind;
   String name;
   String label;
   byte layer = -1;
   byte scale = 1;
   boolean visible = false;
   boolean solid = false;
   boolean blocking = false;
   private SpriteEffect sprite = null;
   private int tileX = -1;
   private int tileY = -1;

   public final void attachAt(MapScene pool, int x, int y) {
      if(x == -1 || y == -1) {
         return;
      }
      this.tileX = x;
      this.tileY = y;
      this.sprite = pool.attach(x, y, pool.getLayer((byte)0), 2, 0);
      // When the pool returns a sprite, it is set to mode 1 through Entity.
      if(this.sprite != null) {
         ((Entity)this.sprite).mode = 1;
      }
   }

   public final void reattach(MapScene pool) {
      if(this.tileX > -1) {
         this.attachAt(pool, this.tileX, this.tileY);
      }
   }

   public final void detach(MapScene pool) {
      if(this.sprite != null) {
         pool.removeSprite(this.sprite);
         this.sprite = null;
      }
   }
}
