/**
 * Holds a slot's type, id and value, all -1 until readFrom fills them; value is read only when id
 * isn't -1.
 */
public final class SlotInfo {
   byte type;
   short id;
   short value;

   public SlotInfo() {
      this.type = -1;
      this.id = -1;
      this.value = -1;
   }

   public final void readFrom(PacketBuffer buffer) {
      this.type = buffer.readByte();
      this.id = buffer.readShort();
      if (this.id != -1) {
         this.value = buffer.readShort();
      }

   }
}
