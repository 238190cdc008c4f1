/*
 * Base for a labelled element that paints itself and counts down a timer. Subclasses supply paint,
 * and tick is called once per step. Equality and hashing look only at the exact class and the
 * label.
 */
import javax.microedition.lcdui.Graphics;

/** Labelled element with a countdown timer. */
public abstract class QueuedMessage {
   protected byte kind;
   protected byte style;
   protected byte group;
   protected short timer = 25;
   protected String label;
   protected int color = Colors.WHITE;
   public int x;
   public int y;
   public int width;
   public int height;

   public QueuedMessage() {
   }

   public QueuedMessage(byte kind, String label, byte style, byte group, short timer, int color) {
      this.kind = kind;
      this.label = label;
      this.style = style;
      this.group = group;
      this.timer = timer;
      this.color = color;
   }

   public final byte getKind() {
      return this.kind;
   }

   public final byte getGroup() {
      return this.group;
   }

   public final short getTimer() {
      return this.timer;
   }

   public final void setTimer(short timeout) {
      this.timer = timeout;
   }

   public final String getLabel() {
      return this.label;
   }

   /**
    * Counts down while timer is above -1. On reaching -1 it is put back to 0 and returns true, so
    * from timer 2 the ticks give false, false, true, and then true on every later tick. A timer
    * set to -1 never fires.
    */
   public boolean tick() {
      boolean flag = false;
      if (this.timer > -1 && --this.timer == -1) {
         ++this.timer;
         flag = true;
      }
      return flag;
   }

   public final void clearLabel() {
      this.label = null;
   }

   public abstract void paint(Graphics g);

   public int hashCode() {
      int bash = 1;
      // A null label hashes to 31, which matches equals, since equals treats two null labels as
      // equal.
      int result = bash = 31 + (this.label == null ? 0 : this.label.hashCode()) ;
      return result;
   }
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!this.getClass().equals(obj.getClass()) ){
         return false;
      }
      QueuedMessage other = (QueuedMessage) obj;
      if (this.label == null) {
         if (other.label != null) {
            return false;
         }
      } else if (!this.label.equals(other.label)) {
         return false;
      }
      return true;
   }

}
