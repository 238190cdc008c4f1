/**
 * Scale of layout values against the 640x360 design size: 1 on this screen.
 */
public final class Screen {
   public static int scale = 1;
}
