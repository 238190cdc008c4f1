/**
 * Static touch state shared by every screen, with no instances. A coordinate of -1 means no
 * pointer, and -1000 is the "nothing hit" result of the hitTest methods.
 */
public final class Input {

    // input state for touch data
    // provides methods for tabs, buttons, lists, grids and hit-tests

    public static int pageCount;

    // left edge of the row of touch buttons, set with selectedIndex
    public static int baseX;

    public static int selectedIndex;

    public static int cursor;

    public static short touchX;
    public static short touchY;
    public static short touchW;
    public static short touchH;

    // 2D arrays for hit-box configs
    public static int[][] hitBoxes;
    public static int[][] hitBoxesAlt;

    // pointer state
    static int pressX = -1;
    static int pressY = -1;
    /**
     * pointerX and pointerY both at -1 means no pointer. resetAll() restores this, and hasTouch()
     * tests for it.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    static int regionX, regionY, regionW, regionH, cellSize, regionSpare;

    // when set, resetAll() also releases lastActive
    public static boolean dragging = false;

    // tap areas / hit rectangles
    public static int areaA = -1;
    public static int areaB = -1;
    public static boolean tapped = false;
    public static int slotA = -1;
    public static int slotB = -1;
    public static int slotC = -1;
    public static int slotD = -1;
    public static int slotE = -1;
    public static boolean longPressed = false;
    static byte firstVisible = 0;
    static short listY = -1;
    static short listX = -1;
    static short listW = -1;
    static short listH = -1;

    static boolean pressPending = false;
    static boolean swipeActive = false;
    static boolean holdActive = false;

    public static boolean pressed = false;

    // bounds rectangle (x, y, width, height) used by inBounds()
    public static int leftBound, topBound, rightBound, bottomBound;

    static boolean moveHandled = false;

    // changeIndex: index of the item last hit, set by checkIndex()
    public static int changeIndex;

    // pendingChange: true when the same item has been hit twice but not yet consumed
    private static boolean pendingChange;

    public static int tabX2, tabX1, tabX3, tabX4, tabY;
    public static boolean released = false;

    // hasTouch() only returns true when no element has claimed the pointer
    private static byte lastActive = -1;

    // action buttons checked by hitTestLeft() / hitTestRight()
    public static int buttonRowY;
    public static int buttonLeftX;
    public static int buttonRightX;

    // three named hit rectangles
    private static int rect1X, rect1Y, rect1W, rect1H;
    private static int rect2X, rect2Y, rect2W, rect2H;
    private static int rect3X, rect3Y, rect3W, rect3H;


    public static void reset() {
        // clear the press point
        pressY = -1;
        pressX = -1;
    }

    /**
     * Clears every per-gesture flag and the pointer itself. The owner in lastActive is kept unless
     * dragging is set.
     */
    public static void resetAll() {
        // full reset - clears the pointer and all movement state
        pointerY = -1;
        pointerX = -1;
        tapped = false;
        longPressed = false;
        pressPending = false;
        holdActive = false;
        firstVisible = 0;
        moveHandled = false;
        pressed = false;
        released = false;
        swipeActive = false;
        if (dragging) {
            // release any claim on the pointer
            lastActive = -1;
        }
    }

    public static boolean hasTouch() {
        // returns true only when no element has claimed the pointer for itself
        // lastActive == -1 = pointer is free
        // other value = an element is tracking the pointer -> return false
        if (pointerX == -1 && pointerY == -1 || lastActive != -1) {
            return false;
        }
        return true;
    }

    // hitTestButtons(): checks both bottom action-buttons (left/right)
    // returns -6, -7 or -1000 (nothing)
    public static int hitTestButtons() {
        int result = -1000;
        // check left button: x range 0..areaA+50, y range H-36..H
        if (containsArea(0, GameUiHelper.screenHeight - 36, areaA + 50, 36)) {
            result = -6;  // left softkey
        }
        // check right button: x range W-areaB-50..W, y same
        if (containsArea(GameUiHelper.screenWidth - areaB - 50, GameUiHelper.screenHeight - 36, areaB + 50, 36)) {
            result = -7;  // right softkey
        }
        return result;
    }

    // hitTestSlots(): checks two named slot rects (slotA/slotB and slotC/slotE)
    // returns -6, -7 or -1000
    public static int hitTestSlots() {
        int result = -1000;
        // check slot rect 1: slotA/slotB
        if (containsArea(slotA, slotD, slotB, 36)) {
            result = -6;
        } else // check slot rect 2: slotC/slotE
        if (containsArea(slotC, slotD, slotE, 36)) {
            result = -7;
        }
        return result;
    }

    /**
     * The result is cast to byte, so a row plus firstVisible above 127 wraps to a negative value.
     * With listY = 100, cellWidth = 20, pointerY = 145 and firstVisible = 3, the index is 2 + 3 = 5.
     */
    public static byte sliderValue() {
        // vertical slider: converts pointer Y to list index
        byte value = -1;
        if (containsArea(listX, listY, listW, listH)) {
            // (pointerY - listY) / GameUiHelper.cellWidth = how many rows down the cursor is
            // firstVisible = scroll offset -> add to get absolute list index
            value = (byte) ((pointerY - listY) / GameUiHelper.cellWidth + firstVisible);
        }
        return value;
    }

    /**
     * Same as sliderValue but across X. With listX = 10, sliderStep = 40, pointerX = 95 and
     * firstVisible = 0, the index is 2.
     */
    public static byte sliderValueAlt() {
        // horizontal slider variant: converts pointer X to list index
        // x0 = pointerX - listX -> offset from list start
        // / sliderStep = horizontal item width
        byte value = -1;
        if (containsArea(listX, listY, listW, listH)) {
            value = (byte) ((pointerX - listX) / GameUiHelper.sliderStep + firstVisible);
        }
        return value;
    }

    /**
     * rightBound and bottomBound are passed as width and height, not as edges. The test also
     * requires pressed.
     */
    public static boolean inBounds() {
        // is the pointer pressed inside the bounds rectangle?
        if (containsArea(leftBound, topBound, rightBound, bottomBound) && pressed) {
            return true;
        }
        return false;
    }

    // hitTestMenu(): checks the menu button on the y=284 row (100 wide, centred on centerX)
    public static int hitTestMenu() {
        int result = -1000;
        // The row height reuses cellWidth. A hit returns 48, not a negative key code.
        if (containsArea(GameUiHelper.centerX - 50, 284, 100, GameUiHelper.cellWidth)) {
            result = 48;
        }
        return result;
    }

    /**
     * pendingChange is set only when checkIndex hits the same index twice in a row. Consuming it
     * also resets changeIndex to -1, so the next hit starts a fresh pair.
     */
    public static boolean consumeChange() {
        // returns true if an item change was pending - clears the flag
        boolean changed = false;
        if (pendingChange) {
            changed = true;
            pendingChange = false;
            changeIndex = -1;
        }
        return changed;
    }

    public static void clearChange() {
        // discards any pending change event without consuming it
        pendingChange = false;
        changeIndex = -1;
    }

    // =========================================================================
    // RECTANGLE HELPERS
    // =========================================================================

    // contains(): is point (x, y) inside the rect at (rectX, posY) with the given size?
    public static boolean contains(int rectX, int x, int posY, int y, int width, int height) {
        boolean inside = false;
        if (x <= rectX + width && x >= rectX && y <= posY + height && y >= posY) {
            inside = true;
        }
        return inside;
    }

    /**
     * rect holds corner coordinates, not a size, and must have at least 4 entries. All comparisons
     * are inclusive.
     */
    public static boolean containsRect(int x, int y, int[] rect) {
        // rect = {x0, y0, x1, y1}
        // true if point (x, y) is inside this rect
        boolean inside = false;
        if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
            inside = true;
        }
        return inside;
    }

    public static boolean containsArea(int posX, int posY, int width, int height) {
        // tests the current pointerX/pointerY against the rect
        boolean inside = false;
        // Edges are inclusive, so a rect w wide accepts w + 1 pixel columns.
        if (pointerX <= posX + width && pointerX >= posX && pointerY <= posY + height && pointerY >= posY) {
            inside = true;
        }
        return inside;
    }

    /**
     * count is the cell size in pixels, not a number of items, and must not be 0 on a hit. With
     * posY = 50, count = 20 and y = 95, the index is 2. On a miss changeIndex is left alone.
     */
    public static boolean checkIndex(int x, int y, int posX, int posY, int width, int height, int count, boolean horizontal) {
        // index: (x-posX)/count or (y-posY)/count depending on mode
        // return: true if the point is inside the rect
        boolean hit = false;
        int spare = 0;
        int index;
        if (x != -1 && x >= posX && x <= posX + width && y != -1 && y >= posY && y <= posY + height) {
            // compute item index from pointer position inside the rect
            int delta;
            if (horizontal) {
                delta = x - posX;  // horizontal slider: index from X offset
            } else {
                delta = y - posY;  // vertical list: index from Y offset
            }
            index = delta / count;
            hit = true;
        } else {
            index = -1;
        }
        // The first hit on an item only records it, and the second consecutive hit raises
        // pendingChange. This gives a tap-to-select, tap-again-to-activate pattern.
        if (index != -1 && changeIndex == index) {
            // same index hit again -> mark change pending
            pendingChange = true;
        } else if (index != -1) {
            // new item -> save
            changeIndex = index;
        }
        return hit;
    }

    // hitTestTabs(): checks the four tab buttons
    // returns -1 / -2 / -3 / -4 or -1000
    public static int hitTestTabs() {
        int result = -1000;
        // Each tab box is 20 wide and 36 tall from its tabX. The else chain means the first tab in
        // order wins on overlap.
        if (containsArea(tabX1, tabY, 20, 36)) {
            result = -1;
        } else if (containsArea(tabX2, tabY, 20, 36)) {
            result = -2;
        } else if (containsArea(tabX3, tabY, 20, 36)) {
            result = -3;
        } else if (containsArea(tabX4, tabY, 20, 36)) {
            result = -4;
        }
        return result;
    }

    // hitTestLeft(): checks if the pointer is over the LEFT button
    // left rect:  [ buttonLeftX-50 .. buttonLeftX+50 ]
    public static boolean hitTestLeft() {
        // The box is centred on buttonLeftX and buttonRowY, 100 by 36, so it spans x ±50 and y
        // ±18.
        return contains(buttonLeftX - 50, pointerX, buttonRowY - 18, pointerY, 100, 36);
    }

    // hitTestRight(): checks if the pointer is over the RIGHT button
    // right rect: [ buttonRightX-50 .. buttonRightX+50 ]
    public static boolean hitTestRight() {
        return contains(buttonRightX - 50, pointerX, buttonRowY - 18, pointerY, 100, 36);
    }

    // selectedByTouch(): uses the internal region fields (regionX, regionY, regionW, regionH)
    //   true  = index from Y offset
    //   false = index from X offset
    public static byte selectedByTouch(boolean horizontal) {
        // The flag is inverted because checkIndex's last parameter means "horizontal" in the
        // X-offset sense. On a hit this returns changeIndex cast to byte.
        if (checkIndex(pointerX, pointerY, regionX, regionY, regionW, regionH, cellSize, !horizontal)) {
            return (byte) changeIndex;
        }
        return -1;
    }

    // hitTestRegion(): checks which of the three named regions the pointer is in
    //   index = 1 -> rect1 (x,y,w,h)
    //   index = 2 -> rect2 (x,y,w,h)
    //   index = 3 -> rect3 (x,y,w,h)
    // returns true if hit, false if pointer outside the rect
    public static boolean hitTestRegion(int index) {
        boolean hit = false;
        // Any index other than 1 to 3 reports no hit.
        switch (index) {
            case 1:
                hit = contains(rect1X, pointerX, rect1Y, pointerY, rect1W, rect1H);
                break;
            case 2:
                hit = contains(rect2X, pointerX, rect2Y, pointerY, rect2W, rect2H);
                break;
            case 3:
                hit = contains(rect3X, pointerX, rect3Y, pointerY, rect3W, rect3H);
                break;
            default:
                break;
        }
        return hit;
    }

    // setRegion(): configures one of the three named hit rects
    public static void setRegion(int index, int x, int y, int w, int h) {
        // Any index other than 1 to 3 is ignored.
        if (index == 1) {
            rect1X = x;
            rect1Y = y;
            rect1W = w;
            rect1H = h;
            return;
        }
        if (index == 2) {
            rect2X = x;
            rect2Y = y;
            rect2W = w;
            rect2H = h;
            return;
        }
        if (index == 3) {
            rect3X = x;
            rect3Y = y;
            rect3W = w;
            rect3H = h;
        }
    }
}
