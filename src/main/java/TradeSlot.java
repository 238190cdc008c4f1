/**
 * One place of the trade: an item of the bag (places 0 to 5) or the money (place 6, value in
 * silver).
 */
public final class TradeSlot {
   public ItemEntry item;
   /** The item's bag slot, -1 when the place is empty. */
   public byte bagSlot = -1;
   public int value;
}
