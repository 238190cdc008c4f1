/*
 * Reads one map region from a stream and answers whether a tile lies in it. readFrom must run
 * before contains, because it fills the cell list and the bounding box that contains checks first.
 * It also computes a pixel centre from the owner's tile size. Only a type 0 region whose target is
 * not -1 counts as an exit.
 */
import java.io.IOException;
import java.io.InputStream;

public final class MapRegion {
   public byte zone = -1;
   public String title = "未知";
   private short targetId = -1;
   public short[][] cells;
   private byte type;
   private MapScene owner;
   private short minX = 1000;
   private short minY = 1000;
   private short maxX = -1;
   private short maxY = -1;
   public short pixelWidth = -1;
   public short pixelHeight = -1;

   public MapRegion(MapScene map) {
      this.owner = map;
   }

   public final void readFrom(InputStream in) throws IOException {
      this.zone = (byte)in.read();
      this.type = (byte)in.read();
      // Only type 0 carries a target id. When that id is not -1, a name follows and is shown with
      // the 通往 prefix, and one further byte is read and dropped.
      if (this.type == 0) {
         this.targetId = StreamReader.readShort(in);
         if (this.targetId != -1) {
            this.title = new StringBuffer().append("通往").append(StreamReader.readString(in)).toString();
            in.read();
         }
      }

      int count = in.read();
      this.cells = new short[count][];

      for(int i = 0; i < count; ++i) {
         short[] cell;
         // Each cell is two bytes, row first and then column, stored as {column, row}.
         short y = (cell = new short[2])[1] = (short)in.read();
         short x = (short)(cell[0] = (short)in.read());
         this.cells[i] = cell;
         if(this.minX > x) {
            this.minX = x;
         }

         if(this.maxX < x) {
            this.maxX = x;
         }

         if(this.minY > y) {
            this.minY = y;
         }

         if(this.maxY < y) {
            this.maxY = y;
         }
      }

      // This is the midpoint of the box in pixels. Columns 2 to 5 with tileWidth 16 give (5 + 2 +
      // 1) * 16 / 2 = 64.
      this.pixelWidth = (short)((this.maxX + this.minX + 1) * this.owner.tileWidth >> 1);
      this.pixelHeight = (short)((this.maxY + this.minY + 1) * this.owner.tileHeight >> 1);
   }

   /**
    * True for an exit: a region of type 0 that leads to another map.
    */
   public final boolean isExit() {
      return this.type == 0 && this.targetId != -1;
   }

   public final boolean contains(int col, int row) {
      // With no cells the box stays inverted (minimum 1000, maximum -1), so this check fails for
      // every tile.
      if(col >= this.minX && col <= this.maxX) {
         if(row >= this.minY && row <= this.maxY) {
            int counter = this.cells.length;

            for(int i = 0; i < counter; ++i) {
               short[] cell;
               if(col == (cell = this.cells[i])[0] && row == cell[1]) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
