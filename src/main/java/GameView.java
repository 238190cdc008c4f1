/**
 * Settings of the in-game view that the option menu and the layout set.
 */
public final class GameView {
   public static int chatX;
   public static int chatY;
   public static byte optionValue;
   /** Picture quality: 0 high, 1 medium, 2 low. */
   public static byte qualityLevel;
}
