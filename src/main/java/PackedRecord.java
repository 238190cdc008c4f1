/**
 * Converts one record to and from a 12-byte array. pack writes the fields at fixed offsets, and
 * unpack reads them back but refuses an array of any other length. mode holds a type in its low
 * four bits and a flag in its top bit.
 */
final class PackedRecord {
   public String serialStr;
   private short extra;
   public int reserved1;
   public byte mode = 0;
   public int ctrl = -1;
   public byte[] descData;
   public int reserved2 = -1;
   public byte state = 0;
   private static byte RECORD_SIZE = 12;

   public PackedRecord() {
   }

   public PackedRecord(String serialStr, int itemIndex, int quantity, byte effect, boolean customDesc, int stateVal) {
      this.serialStr = serialStr;
      this.extra = 0;
      this.reserved1 = 0;
      // A custom description sets the top bit of mode and sets state to 3. effect is then added,
      // so with effect 5 mode becomes 0x85 and getTypeBits gives 5.
      if(customDesc) {
         this.mode = (byte)(this.mode | 128);
         this.state = 3;
      }

      this.mode += effect;
      this.ctrl = -1;
   }

   public final boolean unpack(byte[] data) {
      // A null array, a wrong length or any exception while reading gives false. Fields read
      // before an exception keep their new values.
      if(data != null && data.length == RECORD_SIZE) {
         try {
            this.serialStr = String.valueOf(StreamReader.readShort(data, 0));
            this.extra = StreamReader.readShort(data, 2);
            this.reserved1 = StreamReader.readInt(data, 4);
            this.mode = data[6];
            this.ctrl = StreamReader.readIntAt(data, 7);
            this.state = data[11];
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   public final byte[] pack() {
      byte[] buf;
      // writeInt writes the record's two-byte fields: serialStr goes to offset 0, ahead of the
      // short at offset 2, and unpack reads it back as a short.
      StreamReader.writeInt(buf = new byte[RECORD_SIZE], 0, Integer.parseInt(this.serialStr));
      StreamReader.writeShort(buf, 2, this.extra);
      StreamReader.writeInt(buf, 4, this.reserved1);
      buf[6] = this.mode;
      StreamReader.writeIntAt(buf, 7, this.ctrl);
      buf[11] = this.state;
      return buf;
   }

   public final byte getTypeBits() {
      return (byte)(this.mode & 15);
   }
}
