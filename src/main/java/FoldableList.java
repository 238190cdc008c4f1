/*
 * A two-level list widget in which each top item can hold sub-items that unfold beneath it.
 * setItems fills the model and sizes the rows. handleKey and indexAt move the selection, which is
 * a header when selectedSub is -1 and otherwise a sub-row, and they pass control to neighbouring
 * elements at the ends. paint places each header by adding the heights of the expanded sub-rows
 * above it, and it recomputes the scroll offset from the selection every time. Confirming a header
 * other than the last one confirmed collapses every other item first.
 */
import javax.microedition.lcdui.Graphics;

public final class FoldableList extends Widget {

    public FoldableList(Stage screen) {
        super(screen);
        this.tooltip = new MarqueeText();
        // lastSelected starts at 0, matching the item that setItems opens, so the first confirm on
        // item 0 folds it rather than reopening it.
        this.lastSelected = 0;
        this.screen = screen;
        this.kind = 13;
    }
    
    public void init() {
        super.init();      
        // Both colours get the same value, so sub-rows and headers without their own colours look
        // alike.
        this.colorhighlight = 14202742;

        this.colorNormal = 14202742;

    }
    
    public void paint(Graphics g, short scrollY) {
        // Rebuilt from posY on every paint, so offsets set by handleKey or setPosY do not carry
        // over; indexAt reads the value left by the last paint.
        this.posScrollY = (short)(super.posY - scrollY);
        g.setClip(super.posX, super.posY, super.width, super.height);

        // this.height is the row height and super.height is the widget's height, so the quotient
        // is the number of rows that fit.
        int visibleRows = super.height / this.height;
        // The 0-based display row of the selection: its header index, plus every sub-row of the
        // expanded items before it, plus selectedSub + 1 when a sub-row is selected.
        byte rowsAbove = (byte)(this.selected + this.countVisibleBefore(this.selected));
        if (this.selectedSub >= 0) {
            rowsAbove += this.selectedSub + 1;
        }

        // scroll so that the selected row stays inside the visible area
        if (rowsAbove - visibleRows >= 0) {
            // Example: 5 visible rows of 20 px with the selection on display row 6 shift the
            // content up by (6 - 5 + 1) * 20 = 40 px, which makes row 6 the last visible one.
            this.posScrollY = (short)(this.posScrollY - (rowsAbove - visibleRows + 1) * this.height);
        }

        for(byte item = 0; item < this.itemCount; ++item) {
            // Pixel height of the expanded sub-rows above this header; each header sits at item *
            // height plus this value.
            short subRowsAbove = (short)(this.countVisibleBefore(item) * this.height);
            // The header highlight appears only while the list is focused, whereas a selected
            // sub-row is highlighted regardless.
            if (this.selected == item && this.focused) {
                UiPainter.drawDivider(this.posX2 - 2, this.posScrollY + item * this.height + subRowsAbove, super.width - 9, this.height);
            }

            String marker = "";
            int iconWidth = 0;
            int rowY = this.posScrollY + item * this.height + subRowsAbove;

            if (this.subcount[item] > 0) {
                // With both fold icons loaded, the marker is an image and the text moves right by
                // its width plus 2; otherwise a "+" or "-" prefix shows the state.
                if (GameUiHelper.unfoldedIcon != null && GameUiHelper.foldedIcon != null) {
                    iconWidth = GameUiHelper.unfoldedIcon.getWidth() + 2;
                    // Shift binds more loosely than minus, so this centres the icon vertically as
                    // (row height - icon height) / 2.
                    int iconOffset = this.height - GameUiHelper.unfoldedIcon.getHeight() >> 1;
                    if (this.expanded[item]) {
                        g.drawImage(GameUiHelper.unfoldedIcon, this.posX2, rowY + iconOffset, 0);
                    } else {
                        g.drawImage(GameUiHelper.foldedIcon, this.posX2, rowY + iconOffset, 0);
                    }
                } else if (this.expanded[item]) {
                    marker = "-";
                } else {
                    marker = "+";
                }
            }

            if (null != this.colorSave) {
                g.setColor(this.colorSave[item]);
            } else {
                g.setColor(this.colorNormal);
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString((new StringBuffer()).append(marker).append(this.items[item]).toString(), this.posX2 + iconWidth, rowY, 20);
            int textX = this.posX2 + iconWidth;
            if (this.expanded[item] && this.subcount[item] > 0) {
                for(byte sub = 0; sub < this.subcount[item]; ++sub) {
                    int subX = textX;
                    // Sub-rows start one row below their header and share its text indent.
                    int subY = this.posScrollY + subRowsAbove + this.height + item * this.height + sub * this.height;

                    int color;
                    if (null != this.colorpriority && null != this.colorpriority[item]) {
                        color = this.colorpriority[item][sub];
                    } else {
                        color = this.colorhighlight;
                    }

                    if (this.selected == item && this.selectedSub == sub) {
                        UiImages.getInstance().drawTile((byte)10, subX - 4, subY, super.width + 4, this.height);
                        UiPainter.drawDivider(subX - 4, subY, super.width + 4, this.height);
                        // The clip is narrowed so the scrolling text stays inside the highlight,
                        // then restored to the widget bounds for the remaining rows.
                        g.setClip(subX - 4, subY, super.width + 4 - iconWidth * 2, this.height);
                        this.tooltip.drawScrolling(g, this.subItems[item][sub], -1, color, subX, subY, super.width + 4 - iconWidth * 2, (byte)100, false);
                        g.setClip(super.posX, super.posY, super.width, super.height);
                    } else {
                        UiPainter.drawOutlinedText(g, this.subItems[item][sub], subX, subY, 20, -1, color, 0);
                    }
                }
            }
        }

        // Passing itemCount sums the sub-rows of every expanded item, which gives the total
        // display rows; the scroll bar is drawn only when they exceed the rows that fit.
        byte extraRows = this.countVisibleBefore(this.itemCount);
        byte totalRows;
        if ((totalRows = (byte)(this.itemCount + extraRows)) > this.countNeed) {
            UiPainter.drawScrollBar(totalRows, visibleRows, this.selected + extraRows, super.posX + super.width, super.posY - scrollY, super.height - 1, g);
        }

        this.screen.clipPaint(g);
    }
    
     /**
      * Keys -5 and -6 fold or unfold the selected header, -2 moves down and -1 moves up through
      * headers and the sub-rows of expanded items. Any other key reaches only the scroll update at
      * the end. Moving past either end of the list goes through navigateDown or navigateUp.
      */
     public void handleKey(int keyCode) {
        if (this.itemCount < 1) {
            return;
        }

        byte previousSub = this.selectedSub;
        switch(keyCode) {
            case -6:
            case -5:
                if (-1 == this.selectedSub && this.subcount[this.selected] > 0) {
                    boolean[] flags;
                    byte index;
                    boolean open;
                    // Confirming a different header than last time collapses every item and opens
                    // this one, while confirming the same header again toggles it.
                    if (this.lastSelected != this.selected) {
                        this.lastSelected = this.selected;
                        this.collapseAll();
                        flags = this.expanded;
                        index = this.selected;
                        open = true;
                    } else {
                        flags = this.expanded;
                        index = this.selected;
                        open = !this.expanded[this.selected];
                    }
                    flags[index] = open;
                }
                break;
            default:
                break;
            case -2:
                if (this.selected < (byte)(this.itemCount - 1)) {
                    if (this.expanded[this.selected]) {
                        // On an expanded item the selection walks through its sub-rows first and
                        // only then moves to the next header.
                        if (this.subcount[this.selected] > 0 && this.selectedSub < this.subcount[this.selected] - 1) {
                            ++this.selectedSub;
                            break;
                        }

                        ++this.selected;
                        this.selectedSub = -1;
                    } else {
                        ++this.selected;
                        this.selectedSub = -1;
                    }
                } else if (this.selected > -1 && this.expanded[this.selected]) {
                    if (this.subcount[this.selected] > 0 && this.selectedSub < this.subcount[this.selected] - 1) {
                        ++this.selectedSub;
                        break;
                    }

                    this.navigateDown(keyCode);
                } else {
                    this.navigateDown(keyCode);
                }
                break;
            case -1:
                if (this.selected > 0) {
                    if (this.expanded[this.selected]) {
                        if (this.subcount[this.selected] > 0 && this.selectedSub > -1) {
                            --this.selectedSub;
                            break;
                        }

                        --this.selected;
                        this.selectedSub = -1;
                        // Moving up into an expanded item lands on its last sub-row, which mirrors
                        // the downward order.
                        if (this.expanded[this.selected]) {
                            this.selectedSub = (byte)(this.subcount[this.selected] - 1);
                        }
                    } else {
                        --this.selected;
                        this.selectedSub = -1;
                    }
                } else if (this.selected > -1 && this.expanded[this.selected]) {
                    if (this.subcount[this.selected] > 0 && this.selectedSub > -1) {
                        --this.selectedSub;
                        break;
                    }

                    this.navigateUp(keyCode);
                } else {
                    this.navigateUp(keyCode);
                }
        }

        // Leaving a selected sub-row restarts the marquee so the next one scrolls from its start.
        if (previousSub > -1 && previousSub != this.selectedSub) {
            this.tooltip.reset();
        }

        byte extraRows = this.countVisibleBefore(this.selected);
        if (0 == this.selected) {
            this.posScrollY = super.posY;
        } else if (this.selected + extraRows > this.countNeed - 1) {
            // Shifts the content so the selection stays within the countNeed rows that fit; paint
            // recomputes this offset from its own count.
            this.posScrollY = (short)(super.posY - (this.selected + this.selectedSub + extraRows - (this.countNeed - 1)) * this.height);
        }

    }
    
     /**
      * Pointer hit test that returns anchor when the tapped row is already selected; otherwise it
      * changes the selection and returns -1. Only the selected item's sub-rows enter the geometry.
      * Example with 20 px rows, posScrollY 0 and item 1 selected with 3 sub-rows: y 70 falls in
      * the block starting at 40 and gives sub (70 - 40) / 20 = 1, while y 110 is past the block
      * end at 100 and gives row (110 - 60) / 20 = 2.
      */
     public byte indexAt(int x, int y) {
        byte result = -1;
        // The rectangle is left, top, right, bottom, shifted up by the screen's scroll offset.
        if (Input.containsRect(x, y, new int[]{super.posX, super.posY - this.screen.scrollOffset, super.posX + super.width, super.posY + super.height - this.screen.scrollOffset})) {
            byte row = this.selected;
            int firstSubY = this.posScrollY + this.selected * this.height + this.height;
            if (y > firstSubY && this.expanded[this.selected]) {
                int subHeight = this.subcount[this.selected] * this.height;
                if (y > firstSubY + subHeight) {
                    row = (byte)((y - this.posScrollY - subHeight) / this.height);
                }
            } else {
                row = (byte)((y - this.posScrollY) / this.height);
            }

            byte sub = -1;
            if (this.expanded[this.selected]) {
                int subTop = this.posScrollY + this.selected * this.height + this.height;
                if (y > subTop && y < subTop + this.subcount[this.selected] * this.height) {
                    sub = (byte)((y - subTop) / this.height);
                }
            }

            if (this.selected == row && this.selectedSub == sub) {
                result = this.anchor;
            } else if (this.selected == row && sub == -1) {
                this.selectItem(row);
                this.selectedSub = sub;
            } else if (this.selected == row && sub != -1) {
                this.selectedSub = sub;
            } else {
                this.selectItem(row);
            }
        }

        return result;
    }
    
    /**
     * Drops the model and the marquee and clears the fold icons, which are static fields of
     * GameUiHelper; setItems reloads the icons but does not recreate the marquee.
     */
    public void update() {
        this.subItems = null;
        this.items = null;
        this.subcount = null;
        this.expanded = null;
        GameUiHelper.unfoldedIcon = null;
        GameUiHelper.foldedIcon = null;
        this.tooltip = null;
    }
    
    public void setFocus(boolean focused) {
        this.focused = focused;
    }
    
    /**
     * Must run before paint or key handling because it allocates expanded and subcount. Counts are
     * stored as bytes, so item and sub-item counts above 127 wrap.
     */
    public void setItems(String[] items, String[][] subItems, int[] colors, int[][] subColors) {
        // In a scrollable screen, the widget's width, its height and the row height all come from
        // the screen.
        if (this.screen.isScrollable()) {
            super.width = this.screen.getWidth();
            super.height = this.screen.getMinHeight();
            this.height = this.screen.getStateA();
        }

        this.countNeed = (byte)(super.height / this.height);
        this.posX2 = (short)(super.posX + 2);
        this.posScrollY = super.posY;
        this.items = items;
        this.subItems = subItems;
        this.colorSave = colors;
        this.colorpriority = subColors;
        if (null != this.items) {
            this.itemCount = (byte)this.items.length;
        }

        this.expanded = new boolean[this.itemCount];
        this.subcount = new byte[this.itemCount];

        for(byte i = 0; i < this.itemCount; ++i) {
            this.expanded[i] = false;
            // Items past the end of subItems, or with a null entry, get no sub-rows.
            if (null != this.subItems && i < this.subItems.length && this.subItems[i] != null) {
                this.subcount[i] = (byte)this.subItems[i].length;
            } else {
                this.subcount[i] = 0;
            }
        }

        // Item 0 starts selected and unfolded.
        if (this.itemCount > 0) {
            this.selected = 0;
            this.expanded[this.selected] = true;
            GameUiHelper.unfoldedIcon = ImageLoader.loadImage("/ui/unfolded.png");
            GameUiHelper.foldedIcon = ImageLoader.loadImage("/ui/folded.png");
        }

    }
    
     /**
      * Reached from the top of the list. With padTop at -1, it either re-enables the screen and
      * selects item 0 (when getStateC() is positive) or wraps to the last item, landing on its
      * last sub-row if that item is expanded; otherwise it calls changeTo with anchor and the key.
      */
     private void navigateUp(int keyCode) {
        if (-1 == this.padTop) {
            if (this.screen.getStateC() > 0) {
                this.screen.setEnabled(true);
                this.selected = 0;
            } else {
                this.selected = (byte)(this.itemCount - 1);
                this.selectedSub = -1;
                if (this.expanded[this.selected]) {
                    this.selectedSub = (byte)(this.subcount[this.selected] - 1);
                }
            }
        } else {
            this.screen.changeTo(this.anchor, keyCode);
        }
    }
    
    /**
     * Reached from the bottom of the list. With padLeft set, it either re-enables the screen and
     * removes element padLeft (when getStateC() is positive) or calls changeTo; with padLeft at -1
     * the selection wraps to the first header.
     */
    private void navigateDown(int keyCode) {
         if (-1 != this.padLeft) {
            if (this.screen.getStateC() > 0) {
                this.screen.setEnabled(true);
                this.screen.removeElement(this.padLeft);
            } else {
                this.screen.changeTo(this.anchor, keyCode);
             }
        } else {
            this.selected = 0;
            this.selectedSub = -1;
        }

    }
    
    private void collapseAll() {
        for(int i = 0; i < this.itemCount; ++i) {
            this.expanded[i] = false;
        }

    }
    
    /**
     * Example: with subcount {2, 3, 1} and items 0 and 2 expanded, row 1 gives 2 and row 3 gives
     * 3. The length check lets row equal itemCount.
     */
    private byte countVisibleBefore(byte row) {
        byte count = 0;
        if (0 == row) {
            return 0;
        } else {
            for(byte i = 0; i < row; ++i) {
                if (i < this.expanded.length && this.expanded[i]) {
                    count += this.subcount[i];
                }
            }

            return count;
        }
    }
    
      /**
       * Out-of-range indexes are ignored. Every item collapses, and only item 0 is reopened,
       * provided it has sub-items.
       */
      public void selectItem(byte index) {
        if (this.itemCount < 1) {
            return;
        }

        if (index > this.items.length - 1) {
            return;
        }

        this.selected = index;
        this.selectedSub = -1;
        this.collapseAll();
        if (0 == this.selected && this.subItems != null && this.subItems[this.selected] != null) {
            this.expanded[this.selected] = true;
        }

     }
    
    public byte getItemCount() {
        return this.itemCount;
    }
    
    public byte getSelected() {
        return this.selected;
    }
    
    public byte getSelectedSub() {
        return this.selectedSub;
    }
    
     public void setPosX(short x) {
        // Keeps the 2 px text inset in step with the new position.
        this.posX2 = (short)(x + 2);
        super.setPosX(x);
    }
    
      public void setPosY(short y) {
        this.posScrollY = y;
        super.setPosY(y);
    }
    
    

    private boolean[] expanded;
    private byte itemCount = 0;
    private byte countNeed = 0;
    private byte selected = 0;
    /**
     * -1 selects the header row, while 0 and above index its sub-rows.
     */
    private byte selectedSub = -1;
    /**
     * Row height, which is separate from the widget's super.height.
     */
    private byte height = (byte)(GameUiHelper.cellWidth + 2);
    private short posScrollY;
    private short posX2;
    private byte[] subcount;
    private boolean focused = false;
    private Stage screen;
    private int colorhighlight;
    private int colorNormal;
    private String[] items;
    private String[][] subItems;
    private MarqueeText tooltip;
    /**
     * The header confirmed last, used to tell a toggle from a switch.
     */
    private int lastSelected = 0;
    /**
     * Optional colour for each header; when null, colorNormal is used.
     */
    private int[] colorSave;
    /**
     * Optional colours for each sub-row, grouped by header; when null, colorhighlight is used.
     */
    private int[][] colorpriority;
    

}
