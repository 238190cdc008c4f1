/*
 * Draws one slot: a bar, a head frame, an animated sprite, its number, a level icon and a caption.
 * loadSprite must run before setSlot, because it sizes the per-part sheet array from the sprite's
 * parts. setSlot and releaseSlots return sheets to ResourceCache, and getParts and drawPart expose
 * those sheets under Drawable.
 */
import javax.microedition.lcdui.Graphics;

public final class SlotView implements Drawable {
   public int value;
   public String caption;
   public int offsetX;
   public int offsetY;
   public short iconId;
   public byte badgeType = 0;
   public byte level;
   public byte state;
   private byte mode = 0;
   public boolean active = true;
   private Sprite sprite;
   private SpriteSheet[] slots = null;

   public final void loadSprite(short componentId) {
      // An id of -1 leaves the current sprite in place. The sheet array is made only when the
      // sprite is loaded, with one entry per part.
      if(componentId == -1) {
         return;
      } else {
         this.sprite = (Sprite)ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(componentId), false);
         if(this.sprite != null && this.sprite.isLoaded()) {
            this.slots = new SpriteSheet[this.sprite.parts.length];
         }

      }
   }

   protected final void releaseSlots() {
      if(this.slots != null && this.sprite != null) {
         int counter = this.slots.length;

         for(int i = 0; i < counter; ++i) {
            LoadableResource asset;
            if((asset = this.slots[i]) != null) {
               // Each held sheet is released under cache key 0 by its resource name before the
               // array is dropped.
               ResourceCache.releaseByKey((byte)0, asset.resourceName);
            }
         }

         this.slots = null;
      }
   }

   public final void setSlot(short assetId, int slotIdx) {
      // A missing array or an index past its end is ignored. Otherwise the old sheet is released
      // first, and an id of -1 leaves the part empty.
      if(this.slots == null) {
         return;
      } else if(slotIdx >= this.slots.length) {
         return;
      } else {
         LoadableResource tmp;
         if((tmp = this.slots[slotIdx]) != null) {
            ResourceCache.releaseByKey((byte)0, tmp.resourceName);
         }

         this.slots[slotIdx] = null;
         if(assetId != -1) {
            this.slots[slotIdx] = (SpriteSheet)ResourceCache.acquireResource((byte)0, String.valueOf(assetId), false);
         }

      }
   }

   /**
    * x is not used; everything is laid out from y. An inactive slot passes 0 for offsetX to the
    * bar, skips the sprite, number and level icon, and shows a grey caption.
    */
   public final void paint(int x, int y, Graphics g) {
      if(this.active) {
         UiPainter.drawTiledBar(33, y + 12, 53, this.offsetX, this.offsetY, g);
      } else {
         UiPainter.drawTiledBar(33, y + 12, 53, 0, this.offsetY, g);
      }

      g.drawImage(GameUiHelper.headSmallImage, 12, y, 0);
      int color = 16775065;
      if(this.active) {
         // The clip keeps the sprite frame inside the head box and is then restored to the whole
         // screen.
         g.setClip(12, y - 3, 21, 27);
         this.sprite.paintFrame(g, 0, 22, y + 10, false, false, this, (byte)0, null);
         g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
         UiPainter.drawNumber(2, y + 12, this.iconId, g);
         // The level icon is cut from an 8-pixel-wide strip at x = level * 8, so level 2 uses
         // columns 16 to 23.
         UiPainter.drawImageClipped(GameUiHelper.workIconImage, 3, y + 2, this.level << 3, 0, 8, 8, g);
      } else {
         color = Colors.MID_GREY;
      }

      // The caption shows only while toggle (2, 0) is on. Badge type 1 moves the caption 10 pixels
      // right and also draws the leader image at x 33.
      if(GameUiHelper.isToggleOn((byte)2, (byte)0)) {
         if(this.badgeType == 1) {
            UiPainter.drawOutlinedText(g, this.caption, 43, y - GameUiHelper.cellWidth + 10, GameUiHelper.topLeft, -1, color, 0);
         } else {
            UiPainter.drawOutlinedText(g, this.caption, 33, y - GameUiHelper.cellWidth + 10, GameUiHelper.topLeft, -1, color, 0);
         }
      }

      if(this.badgeType == 1) {
         g.drawImage(GameUiHelper.teamLeaderImage, 33, y - 6, GameUiHelper.topLeft);
      }

   }

   public final SpriteSheet[] getParts() {
      return this.slots;
   }

   public final void drawPart(Graphics g, SpriteSheet slot, int zOrder, int x, int y, int frame, int offsetX, int offsetY, byte flags) {
      // The flag bit with value 2 goes as the first boolean and the bit with value 1 as the
      // second. zOrder and the offsets are not used.
      slot.drawSprite(g, x, y, frame, (flags & 2) != 0, (flags & 1) != 0, (byte)0);
   }
}
