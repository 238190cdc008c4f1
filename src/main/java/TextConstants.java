/**
 * Text constants of the input forms.
 */
public final class TextConstants {
   /** Appended to a value shown in a text field, so that the field gets text. */
   public static final String blank = "";
}
