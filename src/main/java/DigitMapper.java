/**
 * Maps digit characters to their numeric values
 */
final class DigitMapper {
   private int[] digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

   public DigitMapper(TextEditor editor) {
   }

   /**
    * Accepts '0' to '9' (48 to 57) and returns -1 for any other code; for example '7' (55) gives
    * 7.
    */
   public final int digitValue(int ch) {
      int result = -1;
      if (ch >= 48 && ch <= 57) {
         result = this.digits[ch - 48];
      }
      return result;
   }
}
