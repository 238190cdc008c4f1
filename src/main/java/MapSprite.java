/*
 * A sprite tied to one scene cell, with energy as the column and velocityX as the row.
 * hasFrameChanged drops it from the scene, and clears bit 1 of that cell's flag, once the cell
 * falls outside the scene's row and column range.
 */
import javax.microedition.lcdui.Graphics;

public final class MapSprite extends Entity
{
   private BaseLayer mapLayer;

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
        if (energy < this.scene.firstColumn || energy >= this.scene.lastColumn
        	|| velocityX < this.scene.firstRow || velocityX >= this.scene.lastRow) {
            // Clears bit 1 (staged) of this cell's flag byte.
            this.scene.cellFlags[velocityX * this.scene.columns + energy] &= 0xfd;
            this.scene.removeSprite(this);
        }
        
         // The result is 1 whether or not the sprite was removed.
         return (byte)1;
    }

    public final void renderFront(Graphics g)
    {
    	// The scene's coverSheet frame is drawn at the sprite's position minus the scene scroll.
    	scene.coverSheet.drawFrame(g, 0, 0, posX - scene.scrollX, posY - scene.scrollY, visible, active);
    }

   public final void renderBack(Graphics g) {
   }

   public final void renderOverlay(Graphics g) {
   }

}
