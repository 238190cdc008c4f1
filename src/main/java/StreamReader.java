import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads for the resource packs, the 2- and 4-byte record codecs of PackedRecord, and
 * the fixed PNG pieces that PackedImageLoader puts around an icon frame.
 */
public final class StreamReader {
   /** Root of the bundled packs: basePath + store + "/" + id + "." + store. */
   public static String basePath = "/";

   /** PNG signature. */
   public static final byte[] header = new byte[]{(byte)137, 80, 78, 71, 13, 10, 26, 10};
   /** Extra chunk after the shared chunks of a pack that asks for it: none here. */
   public static final byte[] footer = new byte[0];
   /** The IEND chunk. */
   public static final byte[] trailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte)174, 66, 96, (byte)130};
   public static final int pngBaseLength = header.length + footer.length + trailer.length;

   public static byte readByte(InputStream in) throws IOException {
      int b = in.read();
      if (b < 0) {
         throw new EOFException();
      }
      return (byte)b;
   }

   public static boolean readBoolean(InputStream in) throws IOException {
      return readByte(in) != 0;
   }

   public static short readShort(InputStream in) throws IOException {
      return (short)((readByte(in) & 255) << 8 | readByte(in) & 255);
   }

   public static int readInt(InputStream in) throws IOException {
      return (readShort(in) & 65535) << 16 | readShort(in) & 65535;
   }

   /** A one-byte count. */
   public static int readCount(InputStream in) throws IOException {
      return readByte(in) & 255;
   }

   /** A four-byte length. */
   public static int readLength(InputStream in) throws IOException {
      return readInt(in);
   }

   /** A two-byte length and that many UTF-8 bytes. */
   public static String readString(InputStream in) throws IOException {
      int len = readShort(in);
      if (len <= 0) {
         return "";
      }
      byte[] b = new byte[len];
      ImageLoader.readFully(in, b, len);
      return new String(b, "UTF-8");
   }

   /** Skips a field the reader doesn't keep: a two-byte length and that many bytes. */
   public static void skipField(InputStream in) throws IOException {
      int len = readShort(in);
      for (int i = 0; i < len; i++) {
         readByte(in);
      }
   }

   /** Skips a chart header: two shorts. */
   public static void skipHeader(InputStream in) throws IOException {
      readShort(in);
      readShort(in);
   }

   public static short readShort(byte[] b, int off) {
      return (short)((b[off] & 255) << 8 | b[off + 1] & 255);
   }

   public static void writeShort(byte[] b, int off, short v) {
      b[off] = (byte)(v >> 8);
      b[off + 1] = (byte)v;
   }

   /** The two-byte fields of a PackedRecord. */
   public static int readInt(byte[] b, int off) {
      return readShort(b, off);
   }

   public static void writeInt(byte[] b, int off, int v) {
      writeShort(b, off, (short)v);
   }

   public static int readIntAt(byte[] b, int off) {
      return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
   }

   public static void writeIntAt(byte[] b, int off, int v) {
      b[off] = (byte)(v >> 24);
      b[off + 1] = (byte)(v >> 16);
      b[off + 2] = (byte)(v >> 8);
      b[off + 3] = (byte)v;
   }
}
