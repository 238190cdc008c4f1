/**
 * List window arithmetic.
 */
public final class ListUtil {
   /**
    * Returns {start, end} (end exclusive) of the window of at most visible items that keeps
    * selected in view, scrolling only once the selection passes the first page.
    */
   public static int[] visibleRange(int total, int visible, int selected) {
      if (total <= visible) {
         return new int[]{0, total};
      }
      if (selected >= visible) {
         return new int[]{selected + 1 - visible, selected + 1};
      }
      return new int[]{0, visible};
   }
}
