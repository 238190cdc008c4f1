import java.util.Random;

public final class BitUtils {
   static {
      // This local is dropped once the static block ends, and the Random is not kept either.
      int[] bitField = new int[]{-16, -241, -3841, -61441, -983041, -15728641, -251658241, 268435455};
      new Random();
   }

   // sets the bit when flag is true and clears it when false
   public static long setBit(long value, boolean flag, int bit) {
      if (bit >= 0 && bit <= 63) {
         return flag ? value | 1L << bit : value & ~(1L << bit);
      }
      return value;
   }

   /**
    * Bits outside 0..63 always read as false.
    */
   public static boolean testBit(long value, int bit) {
      if (bit >= 0 && bit <= 63) {
         if ((value & 1L << bit) != 0L) {
            return true;
         }
      }
      return false;
   }
}
