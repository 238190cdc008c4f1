import javax.microedition.lcdui.Graphics;

/**
 * The message box that DisplayQueue shows in slot 1: a text, the code that says what answering it
 * does, and that code's parameters. MessageScreen draws it and acts on the key that answers it.
 */
public final class ButtonItem extends QueuedMessage {
   private MessageScreen factory;
   public int code;
   public int param1;
   public int param2;
   public byte param3;
   public byte subCode;

   /**
    * timer counts update ticks until the box answers itself as back; -1 never does.
    */
   public ButtonItem(MessageScreen factory, String message, int code, short timer) {
      super((byte) 1, message, (byte) 0, (byte) 0, timer, Colors.WHITE);
      this.factory = factory;
      this.code = code;
   }

   /** Null once the box was cleared: then nothing is drawn. */
   public final String getMessage() {
      return this.getLabel();
   }

   public final void paint(Graphics g) {
      this.factory.drawMessage(g, this);
   }

   /**
    * True once the box is answered: by the key MessageScreen takes, or as back when the timer runs
    * out.
    */
   public final boolean tick() {
      return this.factory.handleKey(this, super.tick());
   }
}
