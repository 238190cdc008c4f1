import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole client: bundled images, stream reads, clock, small bit and
 * list arithmetic.
 */
public final class ImageLoader {
   private static int tokenCounter = 0;

   /**
    * Loads a bundled image; a path without a leading '/' is taken from the root. Returns null when
    * the image can't be read.
    */
   public static Image loadImage(String path) {
      try {
         return Image.createImage(path.startsWith("/") ? path : "/" + path);
      } catch (Exception e) {
         System.out.println("image missing: " + path);
         return null;
      }
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   public static void readFully(InputStream in, byte[] b, int len) {
      readFully(in, b, 0, len);
   }

   /**
    * Reads exactly len bytes into b at off; a stream that ends early throws.
    */
   public static void readFully(InputStream in, byte[] b, int off, int len) {
      try {
         while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
               throw new IOException("end of stream");
            }
            off += n;
            len -= n;
         }
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   public static int abs(int v) {
      return v < 0 ? -v : v;
   }

   public static int divideRoundUp(int a, int b) {
      return (a + b - 1) / b;
   }

   /**
    * 2 marks a horizontal flip and 1 a vertical one, as Drawable.drawPart reads them.
    */
   public static byte flipFlags(boolean flipX, boolean flipY) {
      return (byte)((flipX ? 2 : 0) | (flipY ? 1 : 0));
   }

   /**
    * Returns the index of the line whose [start, end] character range holds pos, or -1.
    */
   public static short findLine(short[][] ranges, short pos) {
      for (short i = 0; i < ranges.length; i++) {
         if (ranges[i][0] <= pos && pos <= ranges[i][1]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Wraps text to a pixel width measured in the given font; the lines join back to the text.
    */
   public static String[] wrapLines(String text, int width, Font font) {
      return StringUtil.wrap(text, width, font);
   }

   public static byte[] encodeId(int id) {
      return new byte[]{(byte)(id >> 24), (byte)(id >> 16), (byte)(id >> 8), (byte)id};
   }

   public static int decodeId(byte[] b) {
      return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
   }

   public static void openUrl(GameMIDlet midlet, String url) {
      UiPainter.openPlatformUrl(midlet, url);
   }

   /**
    * A fresh token for each login attempt.
    */
   public static String nextToken() {
      return Long.toString(System.currentTimeMillis(), 36) + (tokenCounter++);
   }

   /**
    * Moves a selection among count items: key -1 to the previous, -2 to the next, wrapping.
    */
   public static int moveSelection(byte current, int count, int key) {
      if (key == -1) {
         return current > 0 ? current - 1 : count - 1;
      }
      if (key == -2) {
         return current < count - 1 ? current + 1 : 0;
      }
      return current;
   }

   /**
    * The icon with global id packId * 1000 + index, from icon pack packId.
    */
   public static Image loadIcon(short id) {
      PackedImageLoader pack = (PackedImageLoader) ResourceCache.acquireResource(ResourceCache.TYPE_ICON, String.valueOf(id / 1000), false);
      if (pack == null) {
         return null;
      }
      java.util.Hashtable images = pack.loadImages(new short[]{id}, null);
      return images == null ? null : (Image) images.get(String.valueOf(id));
   }

   /** Bag items of categories GAS_CATEGORY..GAS_CATEGORY+4 are gases of ring types 0..4. */
   public static final byte GAS_CATEGORY = 70;

   /**
    * The ring type (0..4) of a gas of the given item category, -1 for an item that is not a gas.
    */
   public static byte categoryOf(byte category) {
      if (category >= GAS_CATEGORY && category < GAS_CATEGORY + 5) {
         return (byte) (category - GAS_CATEGORY);
      }
      return -1;
   }

   /**
    * The eight icons of GameUiHelper.iconImages: the first eight of icon pack 1 (ids 1000-1007).
    */
   public static Image[] loadIcons() {
      Image[] icons = new Image[8];
      for (short i = 0; i < icons.length; i++) {
         icons[i] = loadIcon((short) (1000 + i));
      }
      return icons;
   }
}
