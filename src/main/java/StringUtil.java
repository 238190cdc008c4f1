import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers. Widths are measured in the shared UI font (GameUiHelper.smallFont).
 */
public final class StringUtil {

   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   public static boolean isSet(String s) {
      return !isEmpty(s);
   }

   /**
    * A value kept in tenths (decimals 1) or hundredths (2) as text: 15, 1 gives "1.5".
    */
   public static String formatFixed(int value, int decimals) {
      int scale = 1;
      for (int i = 0; i < decimals; i++) {
         scale *= 10;
      }
      int v = value < 0 ? -value : value;
      StringBuffer b = new StringBuffer();
      if (value < 0) {
         b.append('-');
      }
      b.append(v / scale);
      if (decimals > 0) {
         String frac = String.valueOf(v % scale + scale);
         b.append('.').append(frac.substring(1));
      }
      return b.toString();
   }

   public static int width(String s) {
      return GameUiHelper.smallFont.stringWidth(s);
   }

   /**
    * Height of the text drawn one character per line.
    */
   public static int measureHeight(String s) {
      return s.length() * GameUiHelper.cellWidth;
   }

   public static String[] wrap(String text, int width) {
      return wrap(text, width, GameUiHelper.smallFont);
   }

   /**
    * Breaks text into lines no wider than width; the lines join back to the text exactly.
    */
   static String[] wrap(String text, int width, Font font) {
      if (text == null) {
         return null;
      }
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < text.length(); i++) {
         int w = font.charWidth(text.charAt(i));
         if (lineWidth + w > width && i > start) {
            lines.addElement(text.substring(start, i));
            start = i;
            lineWidth = 0;
         }
         lineWidth += w;
      }
      lines.addElement(text.substring(start));
      return toArray(lines);
   }

   /**
    * Like wrap, but also breaks at sep and drops it; two seps in a row give a blank line.
    */
   public static String[] wrap(String text, int width, char sep) {
      if (text == null) {
         return null;
      }
      Vector lines = new Vector();
      int start = 0;
      int end;
      while ((end = text.indexOf(sep, start)) != -1) {
         addAll(lines, wrap(text.substring(start, end), width));
         start = end + 1;
      }
      addAll(lines, wrap(text.substring(start), width));
      return toArray(lines);
   }

   /**
    * Turns newlineMark into a line break and blankMark into a blank line, then wraps.
    */
   public static String[] wrapMarked(String text, String blankMark, String newlineMark, int width) {
      Vector lines = new Vector();
      String[] paragraphs = split(text, newlineMark);
      for (int i = 0; i < paragraphs.length; i++) {
         if (paragraphs[i].equals(blankMark)) {
            lines.addElement("");
         } else {
            addAll(lines, wrap(replace(paragraphs[i], blankMark, ""), width));
         }
      }
      return toArray(lines);
   }

   /**
    * Keeps the number and characters of the lines; a missing array or line becomes empty.
    */
   public static String[] normalizeLines(String[] lines) {
      if (lines == null) {
         return new String[0];
      }
      for (int i = 0; i < lines.length; i++) {
         if (lines[i] == null) {
            lines[i] = "";
         }
      }
      return lines;
   }

   /**
    * Makes every line break "\r\n".
    */
   public static String normalize(String text) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\r') {
            if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
               i++;
            }
            sb.append("\r\n");
         } else if (c == '\n') {
            sb.append("\r\n");
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   public static String[] split(String text, String delim) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while ((end = text.indexOf(delim, start)) != -1) {
         parts.addElement(text.substring(start, end));
         start = end + delim.length();
      }
      parts.addElement(text.substring(start));
      return toArray(parts);
   }

   /**
    * Sets arr[i] to s, growing (or creating) the array when it is too short.
    */
   public static String[] setAt(String[] arr, int i, String s) {
      if (arr == null || arr.length <= i) {
         String[] grown = new String[i + 1];
         if (arr != null) {
            System.arraycopy(arr, 0, grown, 0, arr.length);
         }
         arr = grown;
      }
      arr[i] = s;
      return arr;
   }

   private static String replace(String text, String from, String to) {
      String[] parts = split(text, from);
      StringBuffer sb = new StringBuffer(parts[0]);
      for (int i = 1; i < parts.length; i++) {
         sb.append(to).append(parts[i]);
      }
      return sb.toString();
   }

   private static void addAll(Vector v, String[] items) {
      for (int i = 0; i < items.length; i++) {
         v.addElement(items[i]);
      }
   }

   private static String[] toArray(Vector v) {
      String[] out = new String[v.size()];
      v.copyInto(out);
      return out;
   }

   // ---- pets ----
   /**
    * A pet stat as shown: the value's size with the given decimals (1234, 2 -> "12.34"), then "%"
    * when percent is 1. Callers put the sign of a change in front themselves.
    */
   public static String formatStat(int value, int decimals, int percent) {
      String s = String.valueOf(value < 0 ? -value : value);
      if (decimals > 0) {
         while (s.length() <= decimals) {
            s = "0" + s;
         }
         s = s.substring(0, s.length() - decimals) + "." + s.substring(s.length() - decimals);
      }
      return percent == 1 ? s + "%" : s;
   }
}
