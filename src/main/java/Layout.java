/**
 * Static layout values shared by list and panel drawing: cell and scroll counters, origin and
 * panel sizes, and bar positions derived from GameUiHelper's cell width. The four scale methods
 * return their argument unchanged.
 */
public final class Layout {
    public static int cellCount;
    public static int[] cellPositions;
    public static int columnCount;
    public static final byte rowCount = (byte)(GameUiHelper.maxVisibleRows + 2);
    public static int scrollPos;
    public static final int cellWidth = 250 / GameUiHelper.cellWidth;
    public static int scrollLimit;
    public static short originX = 25;
    public static short originY;
    public static short cursorX;
    public static short panelWidth;
    public static short panelHeight = 70;
    public static final int barTop = 28 + GameUiHelper.cellWidth;
    /**
     * With cellWidth 20, barTop is 48, barHeight is 2*20+28 = 68 and barBottom is 28+140 = 168.
     */
    public static final int barHeight = ((barTop - 28) << 1) + 28;
    public static final int barBottom = 28 + GameUiHelper.cellWidth * 7;

    public static final int scaleX(int value) {
        return value;
    }

    public static final int scaleY(int value) {
        return value;
    }

    public static final int scaleWidth(int value) {
        return value;
    }

    public static final int scaleHeight(int value) {
        return value;
    }
}
