import javax.microedition.lcdui.Graphics;

public final class MapSprite extends Entity
{
   private MapLayer mapLayer;

   public MapSprite()
   {
      this.mode = 0;
      this.state = 1;
      this.flags = 0;
      this.depth = 0;
   }

   public final void update()
   {
      super.update();
      this.mapLayer = null;
   }
   
   

    public final byte hasFrameChanged()
    {
        // outside the scene bounds: clear the flag bit and drop this sprite
        if (energy < this.scene.minX || energy >= this.scene.maxX
        	|| velocityX < this.scene.minY || velocityX >= this.scene.maxY) {
            // Clears bit 1 of the first cell flag byte.
            this.scene.cellFlags[0] &= 0xfd;
            this.scene.removeSprite(this);
        }
        
         // Always reports a change.
         return (byte)1;
    }

    public final void renderFront(Graphics g)
    {
    	scene.tiles.draw(g, 0, 0, posX - scene.scrollX, posY - scene.scrollY, visible, active);
    }

   public final void renderBack(Graphics g) {
   }

   public final void renderOverlay(Graphics g) {
   }

}
