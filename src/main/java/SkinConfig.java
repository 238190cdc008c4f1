/**
 * Button skin choice: when set, buttons use the menu tiles outside the login phase as well.
 */
public final class SkinConfig {
   public static boolean altButtons = false;
}
