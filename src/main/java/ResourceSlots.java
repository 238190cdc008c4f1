import java.util.Hashtable;

public final class ResourceSlots {
   public ItemEntry[] entries = new ItemEntry[6];
   public ItemEntry[] pending = new ItemEntry[6];
   public byte[] slotIds = new byte[6];
   Hashtable names = new Hashtable();
   /** The slots' icons by id (ClientContext paints them from here: pages clear GameApp.imageCache). */
   Hashtable cache = new Hashtable();
   private GameApp game;
   public long lastUpdate;

   public ResourceSlots(GameApp game) {
      this.game = game;

      for(byte i = 0; i < 6; ++i) {
         this.entries[i] = null;
         this.pending[i] = null;
      }

   }

   /**
    * The first entry loaded into a slot is kept in pending; later loads leave it in place.
    */
   public final void loadEntry(ItemEntry entry, byte slot) {
      if (this.pending[slot] == null) {
         this.pending[slot] = entry;
      }

      this.game.loadIcon(entry.tier, entry.power);
      if (entry != null) {
         short[] ids;
         (ids = new short[1])[0] = entry.power;
         // The icon for the entry's power id is loaded from its pack (id / 1000, as
         // ImageLoader.loadIcon finds it) into the shared cache, which is replaced by the returned
         // table.
         this.cache = ((PackedImageLoader)ResourceCache.acquireResource(ResourceCache.TYPE_ICON, String.valueOf(entry.power / 1000), false)).loadImages(ids, this.cache);
      }

   }

   public final void releaseSlot(byte slot) {
      // Empty slots are skipped, so releasing twice is harmless.
      if (this.entries[slot] != null) {
         // The item grid of the entry's kind (element tier + 2 of the stage shown) gets the
         // slot's count back in cell slotIds[slot].
         ItemEntry entry = this.entries[slot];
         Stage stage = this.game.clientContext.currentStage;
         Object item = stage == null ? null : stage.getElement((byte)(entry.tier + 2));
         if (item instanceof ItemGrid) {
            ((ItemGrid) item).addCount(this.slotIds[slot], (byte) this.entries[slot].cost);
         }
         this.entries[slot] = null;
      }

   }

   public final void releaseAll() {
      for(byte i = 0; i < 6; ++i) {
         this.releaseSlot(i);
      }

   }

   public final void reset() {
      for(byte i = 0; i < 6; ++i) {
         this.entries[i] = null;
         this.pending[i] = null;
      }

      // slotIds becomes null, so releaseSlot must not be called on a filled slot after reset.
      this.slotIds = null;
      this.names.clear();
      this.cache.clear();
   }
}
