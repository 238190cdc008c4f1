/**
 * The role's bag: its items by bag slot (null = empty slot). The array keeps its size, so item
 * grids given entries keep showing the bag after it is refilled.
 */
public final class Inventory {
   /** Slots of the bag; the item grids (SinglePack.bin) hold 60. */
   public static final int SIZE = 60;
   public ItemEntry[] entries = new ItemEntry[SIZE];
   /** Filled slots. */
   public int itemCount;
   /** The bag was read from the server at least once. */
   public boolean loaded;

   /**
    * Refills the bag from a bag record (id 820): byte count, then count times byte slot, ITEM.
    */
   public final void read(GameApp game, PacketBuffer in) {
      for (int i = 0; i < SIZE; i++) {
         this.entries[i] = null;
      }
      this.itemCount = 0;
      byte n = in.readByte();
      for (int i = 0; i < n; i++) {
         byte slot = in.readByte();
         this.addItem(game.readItem(true), slot);
      }
      this.loaded = true;
   }

   /**
    * Puts item into slot (replacing what was there).
    */
   public final void addItem(ItemEntry item, int slot) {
      if (slot < 0 || slot >= SIZE) {
         return;
      }
      if (this.entries[slot] == null && item != null) {
         this.itemCount++;
      }
      this.entries[slot] = item;
   }

   /**
    * The item in slot left the bag (tier is the kind of item it was).
    */
   public final void markChanged(byte tier, int slot) {
      if (slot >= 0 && slot < SIZE && this.entries[slot] != null) {
         this.entries[slot] = null;
         this.itemCount--;
      }
   }

   /**
    * The icon ids of the items in the bag, for GameApp.loadIcons; type is the kind of icon.
    */
   public final short[] getIconIds(byte type) {
      short[] ids = new short[this.itemCount];
      int n = 0;
      for (int i = 0; i < SIZE && n < ids.length; i++) {
         if (this.entries[i] != null) {
            ids[n++] = this.entries[i].power;
         }
      }
      return ids;
   }
}
