import java.util.Vector;

/**
 * The chat lines sent lately, newest first: the chat form offers them again ("recently sent").
 */
public final class SendHistory {
   /** How many lines are kept. */
   private static final int SIZE = 5;
   private static SendHistory instance;
   private Vector texts = new Vector();

   public static SendHistory getInstance() {
      if (instance == null) {
         instance = new SendHistory();
      }
      return instance;
   }

   /**
    * Remembers a line that was sent; sent again, it moves to the front.
    */
   public final void record(String text) {
      this.texts.removeElement(text);
      this.texts.insertElementAt(text, 0);
      if (this.texts.size() > SIZE) {
         this.texts.removeElementAt(SIZE);
      }
   }

   /**
    * The lines sent lately, newest first; null when none was sent.
    */
   public final String[] getRecent() {
      if (this.texts.size() == 0) {
         return null;
      }
      String[] recent = new String[this.texts.size()];
      this.texts.copyInto(recent);
      return recent;
   }
}
