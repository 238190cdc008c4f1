/*
 * Shows a list menu in one of two layouts. Without a title (mode 0) the rows sit side by side in a
 * framed box and each label is painted one character per line; with a title (mode 1) the rows are
 * stacked under a wrapped title box with a scroll bar. The constructor builds the labels plus one
 * extra last row and then computes all geometry. Paint records the first visible row and the rows'
 * top edge, which pointerPressed needs to map a tap to a row. Keys and taps move selected, and a
 * confirm leaves a command that the caller collects with takePendingCommand.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList {
    private int boxWidth;
    private int originX;
    private String[] subLabels = null;
    private byte kind = 0;
    /**
     * Left inset of the row text and highlight in mode 1; it is static, so every menu shares it.
     */
    public static int margin;
    public boolean painted = false;
    /**
     * When set, colorFor returns these entries as row colours instead of applying the skip or
     * focus colours.
     */
    private int[] indexMap = null;
    /**
     * -1 means no command, -2 means the last row or key '0', -3 means a row listed in skipIndices,
     * and any other value is the chosen row index.
     */
    private byte pendingCommand = -1;
    private String title;
    private byte mode;
    /**
     * Rows listed here confirm as -3 and are drawn in disabledColor.
     */
    byte[] skipIndices = null;
    byte selected;
    byte count;
    private byte visibleRows;
    String[] labels;
    private int left;
    private int top;
    private int contentWidth;
    private int boxHeight;
    private int textTop;
    private int foreColor;
    private int normalColor;
    private int focusColor;
    private int disabledColor;
    private int highlightColor;
    private int borderColor;
    private int shadowColor;
    private int rowHeight;
    /**
     * Set by paint and read by pointerPressed, so a tap is mapped against the rows drawn last.
     */
    private byte firstVisible;
    /**
     * True when the last tap landed on the row that was already selected.
     */
    boolean hoverHit = false;

    public MenuList(String[] items, String title) {
        if (title != null) {
            this.title = title;
            mode = 1;
        } else {
            mode = 0;
        }
        // Labels must exist before layout, since both layouts measure them and use count.
        buildLabels(items);
        switch (this.mode) {
            case 0:
                layoutFixed();
                break;
            case 1:
                layoutDynamic();
                break;
        }
        foreColor = 13619135;
        normalColor = 16777215;
        focusColor = 16777215;
        highlightColor = 2239294;
        disabledColor = 8224125;
        borderColor = 4616839;
        shadowColor = 2313322;
        Input.clearChange();
    }

    public MenuList(String[] items) {
        this(items, null);
    }

    /**
     * Lays rows out left to right. rowHeight is the horizontal step per row, capped at sliderStep,
     * and boxHeight follows the tallest label measure, at least 100, plus 10. Example: 4 rows,
     * sliderStep 40, sliderWidth 300 and sliderHeight 120 give contentWidth 160. rowHeight then
     * becomes 150 / 4 = 37, contentWidth is reset to 4 * 37 + 10 = 158, and visibleRows is 158 /
     * 37 = 4.
     */
    private void layoutFixed() {
        int maxWidth = 100;
        for (int idx = 0; idx < count; idx++) {
            int w;
            if ((w = StringUtil.measureHeight(labels[idx])) > maxWidth) {
                maxWidth = w;
            }
        }
        contentWidth = count * GameUiHelper.sliderStep + 10 > GameUiHelper.sliderWidth
                       ? GameUiHelper.sliderWidth : count * GameUiHelper.sliderStep;
        boxWidth = contentWidth < GameUiHelper.sliderHeight
                   ? GameUiHelper.sliderHeight : contentWidth;
        contentWidth = boxWidth;
        rowHeight = (contentWidth - 10) / count > GameUiHelper.sliderStep
                    ? GameUiHelper.sliderStep : (contentWidth - 10) / count;
        contentWidth = count * rowHeight + 10;
        boxHeight = maxWidth + 10;
        top = (GameUiHelper.screenHeight - boxHeight) / 2 - 20;
        visibleRows = (byte) (contentWidth / rowHeight);
        left = (GameUiHelper.screenWidth - contentWidth) / 2;
        originX = (GameUiHelper.screenWidth - boxWidth) / 2;
    }

    /**
     * Stacks rows vertically. The limit leaves room above and below and is rounded down to whole
     * rows: screenHeight 320 and cellWidth 20 give 244 / 20 * 20 + 10 = 250. So 15 rows (310) are
     * cut to 250, and visibleRows is 240 / 20 = 12.
     */
    private void layoutDynamic() {
        int maxWidth = 0;
        for (int idx = 0; idx < count; idx++) {
            int w;
            if ((w = StringUtil.width(labels[idx])) > maxWidth) {
                maxWidth = w;
            }
        }
        int limit = (GameUiHelper.screenHeight - 36 - 40) / GameUiHelper.cellWidth * GameUiHelper.cellWidth + 10;
        boxHeight = count * GameUiHelper.cellWidth + 10 > limit
                    ? limit : count * GameUiHelper.cellWidth + 10;
        top = (GameUiHelper.screenHeight - 36 - boxHeight) / 2;
        visibleRows = (byte) ((boxHeight - 10) / GameUiHelper.cellWidth);
        contentWidth = maxWidth + 10;
        left = GameUiHelper.centerX - (contentWidth >> 1);
        // Only mode 1 reaches this method, so these overrides always apply. At most four rows
        // show, and the box grows by one row per wrapped title line plus two. The title is wrapped
        // to the label-derived width minus 20 before position and width are replaced by fixed
        // values.
        if (this.mode == 1) {
            String txt = this.title;
            int wrapWidth = contentWidth - 20;
            String[] wrapped;
            int lineCount;
            int lines = (lineCount = (wrapped = StringUtil.wrap(txt, wrapWidth)) != null ? wrapped.length : 0) + 1;
            if (visibleRows > 4) {
                visibleRows = 4;
            }
            boxHeight = GameUiHelper.cellWidth * (visibleRows + lines + 1);
            top = 32;
            left = GameUiHelper.listStartX;
            contentWidth = 460;
        }
    }

    /**
     * count includes one extra last row and is a byte, so items must number at most 126. Mode 1
     * prefixes the first nine items with 1 to 9, the tenth with #, the eleventh with * and the
     * last row with 0, matching the keys transformKey accepts.
     */
    private void buildLabels(String[] items) {
        count = (byte) (items.length + 1);
        labels = new String[count];
        switch (mode) {
            case 0:
                for (int idx = 0; idx < items.length; idx++) {
                    if (idx > 8 && idx != 9) {
                        int i1 = idx;
                    }
                    labels[idx] = trimSpaces(items[idx]);
                }
                // The last row confirms as -2, the same command key '0' gives.
                labels[count - 1] = "\u8fd4\u56de";
                break;
            case 1:
                for (int idx = 0; idx < items.length; idx++) {
                    if (idx <= 8) {
                        labels[idx] = new StringBuffer().append(idx + 1).append(".")
                                      .append(items[idx]).toString();
                    } else if (idx == 9) {
                        labels[idx] = new StringBuffer().append("#.").append(items[idx])
                                      .toString();
                    } else if (idx == 10) {
                        labels[idx] = new StringBuffer().append("*.").append(items[idx])
                                      .toString();
                    } else {
                        labels[idx] = items[idx];
                    }
                }
                labels[count - 1] = "0.\u8fd4\u56de";
                break;
            default:
                break;
        }
        // Row colours follow the skip and focus rules until setIndexMap is called.
        indexMap = null;
    }

    /**
     * Removes every space character, then puts one space back between the two characters of a
     * two-character result. For example " a  b " becomes "ab" and then "a b"; results of other
     * lengths stay packed.
     */
    private static String trimSpaces(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < s.length(); idx++) {
            char ch;
            if ((ch = s.charAt(idx)) != ' ') {
                buffer.append(ch);
            }
        }
        if (buffer.length() == 2) {
            buffer.insert(1, ' ');
        }
        return buffer.toString();
    }

    /**
     * The appended 0 covers the menu's extra last row, so indices needs count - 1 entries for
     * colorFor to line up with every row.
     */
    public final void setIndexMap(int[] indices) {
        indexMap = new int[indices.length + 1];
        for (byte idx = 0; idx < indices.length; idx++) {
            indexMap[idx] = indices[idx];
        }
        indexMap[indices.length] = 0;
    }

    /**
     * Each command is returned once; later calls give -1 until the next confirm.
     */
    public final byte takePendingCommand() {
        byte cmd = pendingCommand;
        pendingCommand = -1;
        return cmd;
    }

    public final void clearPendingCommand() {
        pendingCommand = -1;
    }

    // Number keys, '#' and '*' pick a row directly and act as select; '0' acts as back.
    private int transformKey(int key) {
        byte last = (byte) (this.count - 1);
        if (key >= 49 && key <= 57) {
            // The last row has no digit. With count 4, last is 3, so '1' to '3' select rows 0 to 2
            // and '4' passes through unchanged.
            if (key - 49 <= last - 1) {
                this.selected = (byte) (key - 49);
                key = -5;
            }
        } else if (key == 35) {
            // '#' and '*' act only when rows 9 and 10 exist as items, which needs a count of at
            // least 11 and 12.
            if (9 <= last - 1) {
                this.selected = 9;
                key = -5;
            }
        } else if (key == 42) {
            if (10 <= last - 1) {
                this.selected = 10;
                key = -5;
            }
        } else if (key == 48) {
            key = -7;
        }
        return key;
    }

    /**
     * Digit keys are turned into a selection plus confirm first. Mode 0 then steps back with -3 or
     * -1 and forward with -4 or -2, while mode 1 steps only with -1 and -2. Both wrap, so stepping
     * back from row 0 lands on row count - 1. A confirm (-5 or -6) or -7 stores a command and
     * clears painted; paint sets it again.
     */
    public final void handleKey(int key) {
        switch (this.mode) {
            case 0:
                key = transformKey(key);
                if (key == -3 || key == -1) {
                    if (this.selected == 0) {
                        this.selected = (byte) (this.count - 1);
                    } else {
                        this.selected--;
                    }
                } else if (key == -4 || key == -2) {
                    if (this.selected == this.count - 1) {
                        this.selected = 0;
                    } else {
                        this.selected++;
                    }
                } else if (key == -5 || key == -6) {
                    // A selection past the last row confirms as -1, no command.
                    if (this.selected <= this.count - 1) {
                        if (this.selected == this.count - 1) {
                            pendingCommand = -2;
                        } else {
                            pendingCommand = mapIndex(this.selected);
                        }
                    } else {
                        pendingCommand = -1;
                    }
                    this.painted = false;
                } else if (key == -7) {
                    pendingCommand = -2;
                    this.painted = false;
                }
                break;
            case 1:
                key = transformKey(key);
                if (key == -5 || key == -6) {
                    if (selected <= count - 1) {
                        if (selected == count - 1) {
                            pendingCommand = -2;
                        } else {
                            pendingCommand = mapIndex(selected);
                        }
                    } else {
                        pendingCommand = -1;
                    }
                    painted = false;
                } else if (key == -7) {
                    pendingCommand = -2;
                    painted = false;
                } else if (key == -1) {
                    if (selected == 0) {
                        selected = (byte) (count - 1);
                    } else {
                        selected--;
                    }
                } else if (key == -2) {
                    if (selected == count - 1) {
                        selected = 0;
                    } else {
                        selected++;
                    }
                }
                break;
        }
    }

    private byte mapIndex(byte index) {
        if (isSkipped(index)) {
            return -3;
        }
        return index;
    }

    private boolean isSkipped(byte index) {
        if (skipIndices != null) {
            for (byte k = 0; k < skipIndices.length; k++) {
                if (index == skipIndices[k]) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0:
                Graphics gfx = graphics;
                MenuList menu = this;
                gfx.setColor(2377045);
                gfx.drawRect(menu.originX - 12, menu.top - 11, menu.boxWidth + 20, menu.boxHeight + 21);
                int boxX = menu.originX - 10;
                int boxY = menu.top - 10;
                int boxW = menu.boxWidth + 20;
                int boxH = menu.boxHeight + 20;
                int shadowC = menu.shadowColor;
                int borderC = menu.borderColor;
                Graphics gfx2 = gfx;
                int cornerW = 5;
                int cornerH = 12;
                // Border strips are 5 wide at the sides and 12 tall at top and bottom, and the
                // shadow fills the space inside them.
                if (borderC > -1) {
                    gfx2.setColor(borderC);
                    gfx2.fillRect(boxX + boxW - 5, boxY, 5, boxH);
                    gfx2.fillRect(boxX, boxY, 5, boxH);
                    gfx2.fillRect(boxX + 5, boxY, boxW - 10, 12);
                    gfx2.fillRect(boxX + 5, boxY + boxH - 12, boxW - 10, 12);
                }
                if (shadowC > 1) {
                    gfx2.setColor(shadowC);
                    gfx2.fillRect(boxX + 5, boxY + 12, boxW - 10, boxH - 24);
                }
                UiImages.getInstance().drawTile((byte) 44, menu.originX - 5, menu.top,
                                               menu.boxWidth + 10, menu.boxHeight);
                UiPainter.drawSmallBoxFrame(menu.originX - 12, menu.top - 7, menu.boxWidth + 24,
                                     menu.boxHeight + 14, gfx);
                int rowStart = 0;
                int rowTop = menu.top + 0 * GameUiHelper.cellWidth;
                byte vis = (byte) menu.visibleRows;
                byte from;
                byte to;
                // Once selected passes the first vis rows, it becomes the last visible row: vis 4,
                // count 7 and selected 5 show rows 2 to 5.
                if (menu.count > vis) {
                    if (menu.selected + 1 > vis) {
                        to = (byte) ((from = (byte) (menu.selected + 1 - vis)) + vis);
                    } else {
                        from = 0;
                        to = vis;
                    }
                } else {
                    from = 0;
                    to = menu.count;
                }
                menu.firstVisible = from;
                for (byte row = from; row < to; row++) {
                    // Centres the label's measured height in the box, then moves it up 2.
                    int textY = rowTop + (menu.boxHeight - StringUtil.measureHeight(menu.labels[row])) / 2 - 6 + 4;
                    // Each row is one rowHeight right of the previous one, counted from the first
                    // visible row.
                    int itemX = menu.left + menu.rowHeight / 2 + (row - from) * menu.rowHeight - 5;
                    if (menu.selected == row) {
                        // The selected row gets two 7 by 8 pieces of the overlay image above and
                        // below its text column, and a highlight tile behind it.
                        int cursorY = rowTop + 2;
                        UiPainter.drawImageClipped(GameUiHelper.overlayImage, itemX + GameUiHelper.charWidth / 3,
                                                 cursorY - 10, 0, 0, 7, 8, gfx);
                        UiPainter.drawImageClipped(GameUiHelper.overlayImage, itemX + GameUiHelper.charWidth / 3,
                                                 cursorY + menu.boxHeight, 0, 8, 7, 8, gfx);
                        UiImages.getInstance().drawTile((byte) 45, itemX, cursorY,
                                                       GameUiHelper.cellWidth, menu.boxHeight - 4);
                        // Draws one character per line, each cellWidth below the last, so a label
                        // reads top to bottom.
                        for (int charIdx = 0; charIdx < menu.labels[row].length(); charIdx++) {
                            UiPainter.drawText(String.valueOf(menu.labels[row].charAt(charIdx)), itemX,
                                             textY + charIdx * GameUiHelper.cellWidth, GameUiHelper.topLeft, menu.foreColor,
                                             menu.colorFor(row, row == menu.selected), gfx);
                        }
                    } else {
                        for (int charIdx = 0; charIdx < menu.labels[row].length(); charIdx++) {
                            UiPainter.drawText(String.valueOf(menu.labels[row].charAt(charIdx)), itemX,
                                             textY + charIdx * GameUiHelper.cellWidth, GameUiHelper.topLeft, menu.foreColor,
                                             menu.colorFor(row, row == menu.selected), gfx);
                        }
                    }
                }
                menu.painted = true;
                break;
            case 1:
                gfx = graphics;
                menu = this;
                int topY = menu.top;
                int leftX = menu.left;
                int pad = 0;
                vis = (byte) menu.visibleRows;
                if (menu.count > vis) {
                    if (menu.selected + 1 > vis) {
                        to = (byte) ((from = (byte) (menu.selected + 1 - vis)) + vis);
                    } else {
                        from = 0;
                        to = vis;
                    }
                } else {
                    from = 0;
                    to = menu.count;
                }
                menu.firstVisible = from;
                // Returns where the rows start; it is kept in textTop for the mode 1 hit area in
                // pointerPressed.
                int boxTop = UiPainter.drawWrappedBox(gfx, menu.title, leftX, topY,
                                                    menu.contentWidth, menu.visibleRows * GameUiHelper.cellWidth);
                menu.textTop = boxTop;
                int textX = leftX + margin;
                for (byte row = from; row < to; row++) {
                    if (menu.selected == row) {
                        gfx.setColor(menu.highlightColor);
                        gfx.fillRect(textX, boxTop + (row - from) * GameUiHelper.cellWidth,
                                     menu.contentWidth - margin - 16, GameUiHelper.cellWidth);
                    }
                    int rowColor = row == menu.selected ? Colors.FOCUS_BG : 14327619;
                    UiPainter.drawText(menu.labels[row], textX, boxTop + (row - from) * GameUiHelper.cellWidth,
                                     20, menu.foreColor, rowColor, gfx);
                    UiPainter.drawScrollBar(menu.count, vis, menu.selected,
                                          menu.left + menu.contentWidth, boxTop, vis * GameUiHelper.cellWidth, gfx);
                }
                menu.painted = true;
                break;
        }
    }

    /**
     * indexMap takes precedence, then a skipped row takes disabledColor. The constructor gives
     * focusColor and normalColor the same value, so focus alone does not change the text colour.
     */
    private int colorFor(byte index, boolean focused) {
        int base = 0;
        int color;
        return color = indexMap != null ? indexMap[index] :
                       (isSkipped(index) ? disabledColor :
                        (focused ? focusColor : normalColor));
    }

    /**
     * A tap on the row that is already selected returns -5, which handleKey treats as confirm. A
     * tap on another row only selects it, and both that and a miss return -1000. Both modes depend
     * on firstVisible from the last paint, and mode 1 also depends on textTop.
     */
    public final int pointerPressed() {
        int result = -1000;
        switch (this.mode) {
            case 0:
                MenuList menu = this;
                int hit = -1000;
                int hitY = menu.top + 0 * GameUiHelper.cellWidth + 5;
                int hitH = menu.boxHeight;
                if (Input.containsArea(menu.left + menu.rowHeight / 4, hitY, menu.contentWidth, hitH)) {
                    int hitX = menu.left + menu.rowHeight / 4;
                    byte idx;
                    // The row comes from the x offset: with hitX 110 and rowHeight 40, a tap at x
                    // 195 gives 85 / 40 = 2, the third visible row.
                    if ((idx = (byte) ((byte) ((Input.pointerX - hitX) / menu.rowHeight)
                                       + menu.firstVisible)) == menu.selected) {
                        hit = -5;
                        menu.hoverHit = true;
                    } else {
                        menu.selected = idx;
                        menu.hoverHit = false;
                    }
                }
                result = hit;
                break;
            case 1:
                menu = this;
                hit = -1000;
                hitY = menu.textTop + 0 * GameUiHelper.cellWidth + 5;
                // The hit area covers only the visible rows, so a tap always maps to a shown row.
                hitH = GameUiHelper.cellWidth * menu.visibleRows;
                if (Input.containsArea(menu.left, hitY, menu.contentWidth, hitH)) {
                    byte idx;
                    // Same mapping down the column, one row per cellWidth below hitY.
                    if ((idx = (byte) ((byte) ((Input.pointerY - hitY) / GameUiHelper.cellWidth)
                                       + menu.firstVisible)) == menu.selected) {
                        hit = -5;
                        menu.hoverHit = true;
                    } else {
                        menu.selected = idx;
                        menu.hoverHit = false;
                    }
                }
                result = hit;
                break;
        }
        return result;
    }

    /**
     * The labels are gone afterwards, so the menu must not be painted or laid out again.
     */
    public final void release() {
        this.indexMap = null;
        this.skipIndices = null;
        this.labels = null;
        this.subLabels = null;
    }
}
