/**
 * Multi-tap letters for TextEditor: repeated presses of one digit key cycle through its letters.
 */
final class MultiTapper {
   private static final String[] keyLetters = new String[]{"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
   public int lastKey = -1000;
   private int index = 0;

   public MultiTapper(TextEditor editor) {
   }

   /**
    * Returns the letter for the key, or '!' when the key gives none. The same key as the last one
    * moves on to the next letter of that key.
    */
   public final char tap(int keyCode) {
      if (keyCode < 48 || keyCode > 57) {
         return '!';
      }
      String letters = keyLetters[keyCode - 48];
      if (keyCode == this.lastKey) {
         this.index = (this.index + 1) % letters.length();
      } else {
         this.index = 0;
      }
      return letters.charAt(this.index);
   }

   public final void reset() {
      this.index = 0;
      this.lastKey = -1000;
   }
}
