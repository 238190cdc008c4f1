/**
 * Phase of the login loop: 3 once the login menu has been entered.
 */
public final class GameLoop {
   public static byte phase = 0;
}
