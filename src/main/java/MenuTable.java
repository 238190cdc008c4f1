/*
 * Implements a multi-column, scrollable table widget drawn with MIDP Graphics, where each row is
 * an array of ListCell stored in the rows Vector. readFrom loads the layout from a stream. Rows
 * then arrive through setRowsFromText, setRowsFromCells, addRow, insertRow or replaceRow. One
 * column (selectedColumn) can hold cells with description segments, and the selected row's cell in
 * that column is expanded below it. Key input goes through handleKey and touch through indexAt;
 * both move selectedRow and call updateSelection, which computes expandedHeight, scrollY and
 * scrollLimit and passes splitHighlights output to the cell. paint reads that shared state to draw
 * up to visibleRows rows starting at firstVisibleRow, then the expansion, the scroll bar and an
 * optional tooltip.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuTable extends Widget
{
    /**
     * One ListCell[] per row. addRow, insertRow and replaceRow reject any array whose length
     * differs from columnCount, so every stored row has exactly columnCount entries, though
     * entries may be null.
     */
    Vector rows;
    /**
     * Pixel width of each column in order. readFrom and setColumnWidths narrow the last entry by
     * 14, while applyLayout overwrites all of them with equal shares.
     */
    private short[] columnWidths;
    private String[] titleLines;
    private ListCell[] columns;
    private short rowHeight;
    /**
     * Screen y of row 0 as used by key navigation, setFocus and updateExpanded when placing
     * highlight text. paint does not read it.
     */
    private short scrollOffsetY;
    private byte columnCount;
    /**
     * Extra vertical shift that paint and drawExpandedCell apply to the row area. updateSelection
     * sets it to zero or a negative value so the selected row's expansion stays inside the view.
     */
    private short scrollY;
    /**
     * Top of the selected row's slot inside the view after scrollY is applied. indexAt uses it to
     * split the widget into the zone above the selection and the zone below the expansion.
     */
    private short scrollLimit;
    /**
     * Row index of the selection, with -1 meaning no row. Because it is a byte, row indexes above
     * 127 cannot be represented.
     */
    private byte selectedRow = -1;
    private boolean hasTitle;
    private boolean focused = false;
    /**
     * Height reserved above the rows for the title line. After readFrom it is rowHeight when a
     * title is set and 0 otherwise.
     */
    short titleOffset;
    private byte visibleRows;
    private int fillColor;
    private int borderColor;
    private int textColor;
    private int screenWidth;
    /**
     * Index of the column whose cells carry expandable description segments, or -1 when none has
     * been seen. addRow and insertRow set it to the last column in the new row whose cell has
     * segments.
     */
    private byte selectedColumn;
    private byte titleRow = 0;
    private int cellPadding = 5;
    /**
     * Scratch cell shared between paint's column loop and drawExpandedCell, which reads it instead
     * of taking a parameter. paint must therefore assign it before each call.
     */
    private ListCell currentCell;
    private short currentX;
    /**
     * Countdown armed to 40 by updateTooltip and decremented once per paint. drawTooltipBox shows
     * the box only while the value is between 1 and 37.
     */
    private byte tooltipTimer;
    /**
     * Tooltip text per row, indexed by selectedRow.
     */
    private String[] tooltips;
    /**
     * Number of text lines in the selected row's expansion, or 0 when the selected cell has no
     * segments.
     */
    private byte hintLineCount = 0;
    /**
     * Upper bound on expansion lines before the text auto-scrolls. updateSelection sets it to
     * visibleRows minus one.
     */
    private byte maxLines = 5;
    /**
     * Pixel height of the expansion block drawn under the selected row, 0 when nothing is
     * expanded.
     */
    private short expandedHeight;
    /**
     * Pixels by which the expanded text has been scrolled upward. scrollDelay counts the frames to
     * wait before scrolling starts, and resetExpansion restores both.
     */
    private short scrollPosition = 0;
    private short scrollDelay = 50;
    private int lastKey;
    private Stage owner;
    /**
     * Index of the row drawn in the first visible slot. handleKey keeps the selection on screen by
     * setting it so the selected row sits in the last slot once it passes visibleRows.
     */
    private int firstVisibleRow = 0;

    /**
     * Runs the base initialisation, clears the remembered key and assigns fixed colour and size
     * values. textColor is later used for the title text.
     */
    public final void init() {
        super.init();
        this.lastKey = -1;
        this.borderColor = 3226458;
        this.fillColor = 1788253;
        this.textColor = 11064016;
        this.screenWidth = 2899528;
    }

    /**
     * The byte index widens to short, so -1 still means no selection.
     */
    public final short getSelectedRow() {
        return (short)this.selectedRow;
    }

    public final void setSelectedRow(final byte selectedRow) {
        this.selectedRow = selectedRow;
    }

    /**
     * Keeps the owning stage. Its scrollOffset, layout queries and focus routing (changeTo,
     * getStateC, setEnabled) are used throughout.
     */
    public MenuTable(final Stage owner) {
        super(owner);
        super.kind = 8;
        this.owner = owner;
    }

    /**
     * The argument is ignored; only the remembered key is cleared.
     */
    public final void resetKey(final int n) {
        this.lastKey = -1;
    }

    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        // No expandable column is known until rows with segment cells are added.
        this.selectedColumn = -1;
        this.rows = new Vector();
        // The base widget reads its own fields first; the reads below must follow in exactly this
        // order because the stream is sequential.
        super.readFrom(dataInputStream);
        // The stored row height is consumed to keep the stream aligned, then replaced by a fixed
        // 30.
        this.rowHeight = dataInputStream.readShort();
        this.rowHeight = 30;
        // Two bytes are skipped; visibleRows read next is recomputed from the height further down.
        dataInputStream.readByte();
        dataInputStream.readByte();
        this.visibleRows = dataInputStream.readByte();
        // The raw title offset is used once, in the scrollOffsetY formula below, before it is
        // normalised.
        this.titleOffset = dataInputStream.readShort();
        this.columnCount = dataInputStream.readByte();
        this.columnWidths = new short[this.columnCount];
        this.titleLines = new String[this.columnCount];
        this.columns = new ListCell[this.columnCount];
        for (int i = 0; i < this.columnCount; ++i) {
            this.columnWidths[i] = dataInputStream.readShort();
            this.columns[i] = new ListCell(this);
        }
        final short[] columnWidths = this.columnWidths;
        final byte columnCount = this.columnCount;
        // The final column is narrowed by 14 pixels; paint's per-cell widths include this
        // reduction.
        columnWidths[columnCount - 1] -= 14;
        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
        this.selectedRow = 0;
        this.firstVisibleRow = 0;
        this.scrollLimit = 0;
        // Any positive stored offset becomes one row height, and zero or less becomes 0.
        this.titleOffset = (byte)((this.titleOffset > 0) ? this.rowHeight : 0);
        // On a freshly built table hasTitle is still false here, so the whole height counts. For
        // example, height 200 with rowHeight 30 gives 6 rows.
        this.visibleRows = (byte)((this.hasTitle ? super.height - this.titleOffset : (int)super.height) / this.rowHeight);
        // Snaps the height down to whole rows, so 200 becomes 180 in the example above.
        super.height = (short)(this.visibleRows * this.rowHeight + (this.hasTitle ? this.titleOffset : 0));
        // Clears any title, which sets titleOffset to 0, recomputes visibleRows from the snapped
        // height and zeroes the scroll fields.
        this.setTitle(null);
        // For a scrollable owner, width, height, row height and column widths are taken from the
        // owner instead, replacing the values just read.
        if (this.owner.isScrollable()) {
            this.applyLayout();
        }
    }

    /**
     * Wraps plain text, one string per cell, and colours, one int per cell, into the nested
     * per-cell arrays that setRowsFromCells expects.
     */
    public final void setRowsFromText(final Image[][] array, final String[][] array2, final int[][] array3, final boolean[] array4) {
        final byte columnCount = this.columnCount;
        String[][][] array5 = null;
        int[][][] array6 = null;
        if (null != array2) {
            // Each converted row always has columnCount slots, whatever the length of the source
            // row.
            array5 = new String[array2.length][columnCount][];
            for (int i = 0; i < array2.length; ++i) {
                // Conversion stops at the first null text row; later rows keep all-null cells.
                if (null == array2[i]) {
                    break;
                }
                for (int j = 0; j < array2[i].length; ++j) {
                    // Within a row, conversion stops at the first null string, leaving the
                    // remaining cells null.
                    if (null == array2[i][j]) {
                        break;
                    }
                    array5[i][j] = new String[] { array2[i][j] };
                }
            }
        }
        if (null != array3) {
            array6 = new int[array3.length][columnCount][];
            for (int k = 0; k < array3.length; ++k) {
                if (null == array3[k]) {
                    break;
                }
                // Colour rows shorter than columnCount repeat their last colour. For example, {c}
                // with three columns gives c, c, c.
                for (int l = 0; l < columnCount; ++l) {
                    if (l < array3[k].length) {
                        array6[k][l] = new int[] { array3[k][l] };
                    }
                    else {
                        array6[k][l] = new int[] { array3[k][array3[k].length - 1] };
                    }
                }
            }
        }
        this.setRowsFromCells(array, array5, array6, array4);
    }

    public final void setRowsFromCells(final Image[][] array, final String[][][] array2, final int[][][] array3, final boolean[] array4) {
        final byte columnCount = this.columnCount;
        // The row count comes from the text array, or from the images when no text is given.
        // Text rows may be null, and such rows produce a row of all-null cells.
        final int length = null == array2 ? array.length : array2.length;
        // With no text, every cell gets a single empty string so a row is still created for each
        // image row.
        String[][][] array5 = array2;
        if (null == array2) {
            array5 = new String[length][columnCount][];
            for (int i = 0; i < length; ++i) {
                for (int j = 0; j < columnCount; ++j) {
                    array5[i][j] = new String[] { "" };
                }
            }
        }
        int[][][] array6 = array3;
        // With no colours, every cell gets the same fixed colour value.
        if (null == array3) {
            array6 = new int[length][columnCount][];
            for (int k = 0; k < length; ++k) {
                for (int l = 0; l < columnCount; ++l) {
                    array6[k][l] = new int[] { 14327619 };
                }
            }
        }
        boolean[] array7 = array4;
        // With no flags, every column gets true.
        if (null == array4) {
            array7 = new boolean[columnCount];
            for (int n = 0; n < columnCount; ++n) {
                array7[n] = true;
            }
        }
        for (int n2 = 0; n2 < length; ++n2) {
            final ListCell[] array8 = new ListCell[columnCount];
            // Cells are created only up to the end of the text row and never past columnCount; any
            // slots left over stay null.
            for (int n3 = 0; null != array5[n2] && n3 < array5[n2].length && n3 < columnCount; ++n3) {
                array8[n3] = new ListCell(this);
                if (null == array) {
                    array8[n3].setup(null, array6[n2][n3], array5[n2][n3], null, -1, -1, null, array7[n3]);
                }
                else {
                    array8[n3].setup(array[n2][n3], array6[n2][n3], array5[n2][n3], null, -1, -1, null, array7[n3]);
                }
            }
            // array8 always has columnCount entries, so addRow accepts it. Each add also updates
            // selectedColumn and reruns updateSelection.
            this.addRow(array8);
        }
    }

    /**
     * Applies new column widths only when they add up exactly to the requested width. For example,
     * {60,60,60} with width 180 is accepted and the last column becomes 46.
     */
    public final void setColumnWidths(final short[] array, final short width) {
        // columnCount changes before the sum is checked, so it is updated even when the widths are
        // rejected.
        this.columnCount = (byte)array.length;
        int n = 0;
        for (byte b = 0; b < this.columnCount; ++b) {
            n += array[b];
        }
        if (n != width) {
            return;
        }
        super.width = width;
        // The caller's array is kept, and the 14-pixel reduction below is written into it.
        this.columnWidths = array;
        final short[] columnWidths = this.columnWidths;
        final byte columnCount = this.columnCount;
        columnWidths[columnCount - 1] -= 14;
    }

    public final byte getColumnCount() {
        return this.columnCount;
    }

    /**
     * Returns null when no rows exist or when the index is outside 0 to size minus 1.
     */
    public final ListCell[] getRow(final int n) {
        if (this.rows == null) {
            return null;
        }
        if (n >= 0 && n < this.rows.size()) {
            return (ListCell[])this.rows.elementAt(n);
        }
        return null;
    }

    /**
     * A non-null title reserves one row height at the top. paint draws titleLines[i] for every
     * column, so it needs columnCount entries. For example, height 180 with rowHeight 30 gives 5
     * visible rows with a title and 6 without.
     */
    public final void setTitle(final String[] titleLines) {
        this.titleLines = titleLines;
        this.hasTitle = (this.titleLines != null);
        if (this.hasTitle) {
            this.titleOffset = this.rowHeight;
            this.titleRow = 0;
            this.visibleRows = (byte)((super.height - this.titleOffset) / this.rowHeight);
            this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
        }
        else {
            this.titleOffset = 0;
            this.titleRow = 0;
            this.visibleRows = (byte)(super.height / this.rowHeight);
            this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
        }
        // Any earlier scroll shift is dropped because the row area has moved.
        this.resetScroll();
    }

    /**
     * Appends a row and recomputes the selection layout. A row of the wrong length is ignored
     * without any signal.
     */
    public final void addRow(final ListCell[] array) {
        if (array.length != this.columnCount) {
            return;
        }
        // The last column in this row whose cell has segments becomes the expandable column. Rows
        // without such cells leave the current value unchanged.
        for (byte b = 0; b < this.columnCount; ++b) {
            if (array[b] != null && array[b].segments != null) {
                this.selectedColumn = b;
            }
        }
        // rows is created lazily because update() sets it to null.
        if (this.rows == null) {
            this.rows = new Vector();
        }
        this.rows.addElement(array);
        this.updateSelection();
    }

    /**
     * Inserts a row at the given index and selects it. The table must already have rows, and an
     * index equal to the size appends.
     */
    public final void insertRow(final ListCell[] array, final byte selectedRow) {
        if (array.length != this.columnCount || this.rows == null || this.rows.size() == 0) {
            return;
        }
        if (selectedRow > this.rows.size()) {
            return;
        }
        for (byte b = 0; b < this.columnCount; ++b) {
            if (array[b] != null && array[b].segments != null) {
                this.selectedColumn = b;
            }
        }
        this.selectedRow = selectedRow;
        this.rows.insertElementAt(array, selectedRow);
        short n = 0;
        if (this.selectedColumn >= 0) {
            // n is the pixel height of the new row's expansion: wrapped lines of segments[0] at
            // width-15, plus the remaining segment count minus one, times rowHeight, plus 4. For
            // example, 2 wrapped lines and 3 segments give (2+2)*30+4 = 124.
            n = (short)((short)(ImageLoader.wrapLines(((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn].segments[0], super.width - 15, GameUiHelper.smallFont).length + ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn].segments.length - 1) * this.rowHeight + 4);
        }
        // If the inserted row starts above the view's top edge, the rows shift down by one row. If
        // its bottom plus expansion passes the view's bottom, they shift up by a row plus the
        // expansion.
        if (this.scrollOffsetY + this.selectedRow * this.rowHeight < super.posY - this.owner.scrollOffset + this.titleOffset) {
            this.scrollOffsetY += this.rowHeight;
        }
        else if (this.scrollOffsetY + (this.selectedRow + 1) * this.rowHeight + n > super.posY - this.owner.scrollOffset + this.titleOffset + super.height) {
            this.scrollOffsetY -= this.rowHeight + n;
        }
        this.updateSelection();
    }

    /**
     * Replaces a row in place without touching selectedRow. It does not re-scan the row for
     * segment cells.
     */
    public final void replaceRow(final ListCell[] array, final byte b) {
        if (array.length != this.columnCount || this.rows == null || b >= this.rows.size()) {
            return;
        }
        this.rows.setElementAt(array, b);
        this.updateSelection();
    }

    /**
     * Removes the row at index n. The selection then moves back one row whatever index was
     * removed, stopping at 0.
     */
    public final void removeRow(final short n) {
        if (this.rows == null || this.rows.size() == 0) {
            return;
        }
        this.rows.removeElementAt(n);
        if (this.rows.size() == 0) {
            // With no rows left, the selection is cleared, the origin and scroll reset, and focus
            // handed off by handleEmpty.
            this.selectedRow = -1;
            this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
            this.resetScroll();
            this.handleEmpty();
        }
        else {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }
            this.updateSelection();
        }
    }

    /**
     * With no rows, focus moves to the first neighbour whose link field is set, checked in the
     * order padTop, padLeft, padBottom, padRight, using direction codes -1 to -4. If no link is
     * set, the table just loses focus.
     */
    private void handleEmpty() {
        if (this.rows == null || this.rows.size() == 0) {
            if (super.padTop != -1) {
                this.owner.changeTo(super.anchor, -1);
            }
            else if (super.padLeft != -1) {
                this.owner.changeTo(super.anchor, -2);
            }
            else if (super.padBottom != -1) {
                this.owner.changeTo(super.anchor, -3);
            }
            else if (super.padRight != -1) {
                this.owner.changeTo(super.anchor, -4);
            }
            else {
                this.setFocus(false);
            }
        }
    }

    /**
     * Gaining focus guarantees a selection, builds the selected cell's highlight vectors if they
     * are empty, and scrolls so its expansion fits. Losing focus pulls short content down to the
     * bottom of the view without going below the top origin. Both paths restart the expansion
     * scroll.
     */
    public final void setFocus(final boolean focused) {
        this.focused = focused;
        if (this.focused) {
            // Restarts the shared frame counter that paint passes to every cell.
            Widget.frameCount = 0;
            if (this.selectedRow == -1) {
                this.selectedRow = 0;
            }
            if (this.selectedColumn >= 0 && this.selectedRow >= 0) {
                // Assumes rows exists and the selected row has a cell in the expandable column.
                final ListCell listCell = ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn];
                if (listCell.segments != null) {
                    if (listCell.textItems.size() == 0 && listCell.stateItems.size() == 0) {
                        listCell.setVectors(splitHighlights(super.posX + 5, this.scrollOffsetY + (this.selectedRow + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, listCell.segments[0], listCell.extraLabels));
                    }
                    // b is the expansion's line count: wrapped lines plus segments minus one.
                    final byte b = (byte)(ImageLoader.wrapLines(listCell.segments[0], super.width - 15, GameUiHelper.smallFont).length + listCell.segments.length - 1);
                    // If the bottom of the row plus b lines plus a 4-pixel margin falls below the
                    // view, the origin moves up so that bottom lines up with the view's bottom
                    // edge.
                    if (this.scrollOffsetY + (this.selectedRow + 1 + b) * this.rowHeight + 4 > super.posY - this.owner.scrollOffset + super.height) {
                        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + super.height - (this.selectedRow + 1 + b) * this.rowHeight - 4);
                    }
                }
            }
            this.updateTooltip();
        }
        else {
            if (this.selectedColumn >= 0 && this.selectedRow >= 0) {
                final ListCell listCell2 = ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn];
                if (listCell2.segments != null) {
                    if (listCell2.textItems.size() == 0 && listCell2.stateItems.size() == 0) {
                        listCell2.setVectors(splitHighlights(super.posX + 5, this.scrollOffsetY + (this.selectedRow + 1) * this.rowHeight + 2, super.width - 15, this.rowHeight, listCell2.segments[0], listCell2.extraLabels));
                    }
                    // When all rows together end above the view's bottom, the origin moves so the
                    // last row touches the bottom. The check below then stops the origin from
                    // going lower than the top.
                    if (this.scrollOffsetY + this.rows.size() * this.rowHeight < super.posY - this.owner.scrollOffset + super.height) {
                        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + super.height - this.rows.size() * this.rowHeight);
                        if (this.scrollOffsetY > super.posY - this.owner.scrollOffset + this.titleOffset) {
                            this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
                        }
                    }
                }
            }
        }
        this.resetExpansion();
    }

    /**
     * Handles key codes: -1 moves to the previous row, -2 to the next, -3 and -4 hand focus
     * sideways, and -5 skips the shared re-layout at the end. Keys are ignored while the widget is
     * inactive.
     */
    public final void handleKey(final int n) {
        if (!super.active) {
            return;
        }
        if (n == -1 || n == -2) {
            // Runs before the selection moves, so the tooltip timer is armed according to the row
            // selected when the key arrived.
            this.updateTooltip();
        }
        if (n == -1) {
            Widget.frameCount = 0;
            if (this.selectedRow > 0) {
                --this.selectedRow;
                this.resetExpansion();
                // Moving above the first drawn row scrolls the origin down one row. Reaching row 0
                // snaps the origin exactly to the top.
                if (this.scrollOffsetY + this.selectedRow * this.rowHeight < super.posY - this.owner.scrollOffset + this.titleOffset) {
                    this.scrollOffsetY += this.rowHeight;
                    if (this.selectedRow == 0) {
                        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
                    }
                }
                if (this.selectedColumn >= 0) {
                    // Highlight vectors of every expandable cell are cleared, so each is rebuilt
                    // at its new screen position the next time it is selected.
                    for (int i = 0; i < this.rows.size(); ++i) {
                        final ListCell listCell = ((ListCell[])this.rows.elementAt(i))[this.selectedColumn];
                        if (listCell.segments != null) {
                            listCell.textItems.removeAllElements();
                            listCell.stateItems.removeAllElements();
                        }
                    }
                }
                if (this.selectedColumn >= 0) {
                    this.updateExpanded();
                }
            }
            else if (-1 == super.padTop) {
                if (this.owner.getStateC() > 0) {
                    this.owner.setEnabled(true);
                }
                else if (this.rows.size() > 0) {
                    this.selectedRow = (byte)(this.rows.size() - 1);
                    if (this.rows.size() * this.rowHeight >= super.height) {
                        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + super.height - (this.selectedRow + 1) * this.rowHeight);
                    }
                }
            }
            else {
                this.owner.changeTo(super.anchor, n);
            }
        }
        else if (n == -2) {
            Widget.frameCount = 0;
            if (this.selectedRow < this.rows.size() - 1) {
                ++this.selectedRow;
                this.resetExpansion();
                short n2 = 0;
                if (this.selectedColumn >= 0 && ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn].segments != null) {
                    // n2 is the expansion height of the newly selected row, computed the same way
                    // as in insertRow.
                    n2 = (short)((short)(ImageLoader.wrapLines(((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn].segments[0], super.width - 15, GameUiHelper.smallFont).length + ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn].segments.length - 1) * this.rowHeight + 4);
                }
                // When the new row plus its expansion passes the view's bottom, the origin moves
                // up just enough to align that bottom edge.
                if (this.scrollOffsetY + (this.selectedRow + 1) * this.rowHeight + n2 > super.posY - this.owner.scrollOffset + super.height) {
                    this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + super.height - n2 - (this.selectedRow + 1) * this.rowHeight);
                }
                if (this.selectedColumn >= 0) {
                    for (int j = 0; j < this.rows.size(); ++j) {
                        final ListCell listCell2 = ((ListCell[])this.rows.elementAt(j))[this.selectedColumn];
                        if (listCell2.segments != null) {
                            listCell2.textItems.removeAllElements();
                            listCell2.stateItems.removeAllElements();
                        }
                    }
                }
                if (this.selectedColumn >= 0) {
                    this.updateExpanded();
                }
            }
            else if (this.owner.lastIndex == -1) {
                this.owner.changeTo(super.anchor, n);
            }
            else if (-1 != super.padLeft) {
                if (this.owner.getStateC() > 0) {
                    this.owner.setEnabled(true);
                    // Removes the element linked through padLeft from the owner.
                    this.owner.removeElement(super.padLeft);
                }
                else {
                    this.owner.changeTo(super.anchor, n);
                }
            }
            else if (this.rows.size() > 0) {
                // Wraps to the first row and returns the origin to the top.
                this.selectedRow = 0;
                this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
                if (this.selectedColumn >= 0) {
                    this.updateExpanded();
                }
            }
        }
        else if (n == -3 || n == -4) {
            // Sideways keys clear the owner's state with -1 when it has a positive state count;
            // otherwise focus moves sideways.
            if (this.owner.getStateC() > 0) {
                this.owner.setStateB((byte)(-1));
            }
            else {
                this.owner.changeTo(super.anchor, n);
            }
            this.resetExpansion();
        }
        if (n != -5) {
            this.updateSelection();
            // Keeps the selection on screen. For example, with 5 visible rows and row 7 selected,
            // firstVisibleRow becomes 3, so rows 3 to 7 are drawn with the selection in the last
            // slot.
            this.firstVisibleRow = ((this.selectedRow < this.visibleRows) ? 0 : (this.selectedRow - this.visibleRows + 1));
        }
    }

    /**
     * Restarts the expansion auto-scroll at offset 0 with a 50-frame wait.
     */
    private void resetExpansion() {
        this.scrollPosition = 0;
        this.scrollDelay = 50;
    }

    /**
     * Recomputes the expansion size for the selected cell, then the scroll shift that keeps it
     * visible, then that cell's highlight positions.
     */
    public final void updateSelection() {
        ListCell listCell = null;
        this.expandedHeight = 0;
        if (this.selectedRow >= 0 && this.selectedColumn >= 0) {
            if ((listCell = ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn]) != null && listCell.segments != null) {
                // Together with the increment below, this gives the wrapped lines of segments[0]
                // at width-25 plus the number of segments minus one.
                this.hintLineCount = (byte)(StringUtil.wrap(listCell.segments[0], super.width - 25).length + listCell.segments.length - 2);
                ++this.hintLineCount;
                this.maxLines = (byte)(this.visibleRows - 1);
                // Height is the line count, capped at maxLines, times rowHeight plus 6. With 6
                // visible rows of 30 px and 2 lines it is 66; with 7 lines it is capped at 5*30+6
                // = 156.
                this.expandedHeight = (short)((this.hintLineCount >= this.maxLines) ? (this.maxLines * this.rowHeight + 6) : (this.hintLineCount * this.rowHeight + 6));
            }
            else {
                this.hintLineCount = 0;
            }
        }
        else {
            this.hintLineCount = 0;
        }
        if (this.selectedRow <= 0) {
            this.resetScroll();
        }
        else if (this.selectedRow < this.getRowCount()) {
            final int calculateViewHeight = this.calculateViewHeight();
            // n is the selected row's slot top. The slot is capped at visibleRows minus one,
            // matching the way paint starts at firstVisibleRow.
            final int n = ((this.selectedRow >= this.visibleRows - 1) ? (this.visibleRows - 1) : this.selectedRow) * this.rowHeight;
            final int n2 = n + this.rowHeight + this.expandedHeight;
            if (n < 0) {
                this.scrollY = (short)(-n);
            }
            // If the expansion's bottom n2 passes the view height, the rows shift up by the
            // overflow. For example, slot 3, rowHeight 30, expansion 126 and view 180: n2 is 246,
            // so scrollY is -66 and scrollLimit is 24. With slot 2 and expansion 66, n2 is 156, so
            // scrollY is 0 and scrollLimit is 60.
            if (n2 > calculateViewHeight) {
                this.scrollY = (short)(calculateViewHeight - n2);
                this.scrollLimit = (short)(((this.selectedRow >= this.visibleRows - 1) ? (this.visibleRows - 1) : this.selectedRow) * this.rowHeight + this.scrollY);
            }
            else {
                this.scrollY = 0;
                this.scrollLimit = (short)(((this.selectedRow >= this.visibleRows - 1) ? (this.visibleRows - 1) : this.selectedRow) * this.rowHeight);
            }
        }
        // listCell is non-null whenever hintLineCount is positive. The text is laid out just under
        // the selected slot, indented 5 px, at the same width-25 used for the line count.
        if (this.hintLineCount > 0) {
            listCell.setVectors(splitHighlights(super.posX + 5, super.posY - this.owner.scrollOffset + this.scrollY + this.titleOffset + (((this.selectedRow >= this.visibleRows - 1) ? (this.visibleRows - 1) : this.selectedRow) + 1) * this.rowHeight + 2, super.width - 25, this.rowHeight, listCell.segments[0], listCell.extraLabels));
        }
    }

    /**
     * Same value as getSelectedRow.
     */
    public final short getSelectedRowIndex() {
        return (short)this.selectedRow;
    }

    /**
     * Needs rows to be non-null. After emptying it, focus is handed off the same way removeRow
     * does.
     */
    public final void clearRows() {
        this.rows.removeAllElements();
        this.selectedRow = -1;
        this.scrollOffsetY = (short)(super.posY - this.owner.scrollOffset + this.titleOffset);
        this.resetScroll();
        this.handleEmpty();
    }

    public final int getRowCount() {
        if (this.rows != null) {
            return this.rows.size();
        }
        return 0;
    }

    /**
     * The argument is ignored. The widget moves down 37 px and loses the same height, but
     * visibleRows is not recomputed here.
     */
    public final void scrollDown(final int n) {
        super.posY += 37;
        super.height -= 37;
        this.resetScroll();
    }

    private void resetScroll() {
        this.scrollLimit = (this.scrollY = 0);
    }

    /**
     * The row area is visible rows times row height, plus 6 when an expansion is present, capped
     * at the widget height. For example, 6 rows of 30 with an expansion gives 186, cut to 180 if
     * the height is 180.
     */
    private int calculateViewHeight() {
        int n = this.visibleRows * this.rowHeight;
        if (this.hintLineCount > 0) {
            n += 6;
        }
        if (n > super.height) {
            return (int)super.height;
        }
        return n;
    }

    /**
     * n is subtracted from posY to give the on-screen top. The table draws the title, the clipped
     * row window, the scroll bar and the tooltip in that order.
     */
    public final void paint(final Graphics graphics, final short n) {
        short selectedY = 0;
        final short top = (short)(super.posY - n);
        if (this.hasTitle) {
            this.currentX = 0;
            for (int i = 0; i < this.columnCount; ++i) {
                if (i > 0) {
                    this.currentX += this.columnWidths[i - 1];
                }
                // Each title is centred in its column, (columnWidth - textWidth) >> 1, and
                // vertically within titleOffset.
                UiPainter.drawText(this.titleLines[i], super.posX + this.currentX + (this.columnWidths[i] - GameUiHelper.smallFont.stringWidth(this.titleLines[i]) >> 1), top + (this.titleOffset - GameUiHelper.cellWidth >> 1), 20, -1, this.textColor, graphics);
            }
            UiImages.getInstance().drawTile((byte)30, super.posX, top + this.titleOffset - 5, super.width, 2);
        }
        // With no rows, only the title is drawn and the tooltip timer does not count down.
        if (this.rows == null || this.rows.size() == 0) {
            return;
        }
        // Rows start below the title, shifted by the negative scrollY when the expansion needs
        // room.
        short rowY = (short)(top + (this.titleOffset + this.scrollY));
        // The caller's clip is saved so it can be restored once the rows are drawn.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Restricts drawing to the row area from calculateViewHeight, with 10 extra pixels of
        // width and 3 of height.
        graphics.setClip(super.posX, top + this.titleOffset, super.width + 10, this.calculateViewHeight() + 3);
        final int lastRow = this.firstVisibleRow + this.visibleRows;
        for (int j = this.firstVisibleRow; j < lastRow && j < this.rows.size(); j++) {
            if (this.selectedRow == j && this.focused) {
                // When there are more rows than slots, the highlight is 9 px narrower to leave
                // room for the scroll bar.
                UiPainter.drawDivider(super.posX, rowY, super.width - ((this.rows.size() > this.visibleRows) ? 9 : 0), this.rowHeight);
            }
            this.currentX = 0;
            for (int k = 0; k < this.columnCount; ++k) {
                if (k > 0) {
                    this.currentX += this.columnWidths[k - 1];
                }
                this.currentCell = ((ListCell[])this.rows.elementAt(j))[k];
                if (this.currentCell != null) {
                    // The first column is indented by cellPadding, and every column except the
                    // last loses cellPadding from its width.
                    this.currentCell.paint(graphics, (short)(super.posX + this.currentX + ((k == 0) ? this.cellPadding : 0)), rowY, (short)(this.columnWidths[k] - ((k == this.columnCount - 1) ? 0 : this.cellPadding)), this.rowHeight, Widget.frameCount, this.selectedRow == j && this.focused);
                    if (this.selectedColumn >= 0 && this.selectedRow == j && this.focused) {
                        // drawExpandedCell returns at once for cells without segments, so only the
                        // expandable cell draws a block. Its slot is capped at the last visible
                        // slot.
                        this.drawExpandedCell(graphics, top, (j > this.visibleRows - 1) ? (this.visibleRows - 1) : j);
                    }
                }
            }
            if (this.selectedRow == j && this.focused) {
                // Rows after the selected one shift down by expandedHeight. This is added once
                // for the selected row.
                if (this.selectedColumn >= 0) {
                    rowY += this.expandedHeight;
                }
                // selectedY is the top of the row after the selection, below its expansion; the
                // tooltip is placed relative to it.
                selectedY = rowY;
            }
            rowY += this.rowHeight;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The caller's clip is back in place, so the scroll bar can be drawn just right of the
        // widget.
        UiPainter.drawScrollBar(this.rows.size(), this.visibleRows, this.selectedRow, super.posX + super.width, top + this.titleOffset, this.calculateViewHeight(), graphics);
        if (this.tooltipTimer > 0) {
            --this.tooltipTimer;
        }
        this.drawTooltipBox(graphics, selectedY);
    }

    /**
     * Draws the expansion under slot n: background, highlighted pieces with underlines, plain
     * pieces, the middle description segments, and a star rating parsed from the last segment.
     */
    private void drawExpandedCell(final Graphics graphics, final int top, final int n) {
        if (this.currentCell.segments == null) {
            return;
        }
        // n2 is the top of the expansion, directly below the selected slot.
        final int n2 = top + this.titleOffset + this.scrollY + (n + 1) * this.rowHeight;
        UiPainter.queueFillRect(super.posX, n2, super.width + 9 - ((this.rows.size() > this.visibleRows) ? 9 : 0), this.expandedHeight);
        // long descriptions scroll upwards after a short delay
        if (this.hintLineCount > this.maxLines) {
            // Only text taller than maxLines scrolls: after scrollDelay frames it rises 2 px per
            // paint. For example, a 156-px block scrolls for 78 frames, then waits 50 frames and
            // starts again.
            if (this.scrollDelay > 0) {
                --this.scrollDelay;
            }
            else {
                this.scrollPosition += 2;
                if (this.expandedHeight - this.scrollPosition <= 0) {
                    this.resetExpansion();
                }
            }
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The text is clipped 3 px inside the top and bottom of the block.
        graphics.setClip(super.posX, n2 + 3, super.width, this.expandedHeight - 6);
        for (int i = 0; i < this.currentCell.stateItems.size(); ++i) {
            UiPainter.drawText((String)this.currentCell.stateItems.elementAt(i), ((short[])this.currentCell.extraItems.elementAt(i))[0], ((short[])this.currentCell.extraItems.elementAt(i))[1] - this.scrollPosition, 0, -1, this.currentCell.inactiveColor, graphics);
        }
        if (this.currentCell.textItems.size() > 0) {
            for (int j = 0; j < this.currentCell.textItems.size(); ++j) {
                UiPainter.drawText((String)this.currentCell.textItems.elementAt(j), ((short[])this.currentCell.imageItems.elementAt(j))[0], ((short[])this.currentCell.imageItems.elementAt(j))[1] - this.scrollPosition, 0, -1, this.currentCell.activeColor, graphics);
                graphics.setColor(Colors.ALERT);
                // Each highlighted piece is underlined one rowHeight below its top, across its
                // width in the small font.
                graphics.drawLine(((short[])this.currentCell.imageItems.elementAt(j))[0], ((short[])this.currentCell.imageItems.elementAt(j))[1] + this.rowHeight - this.scrollPosition, ((short[])this.currentCell.imageItems.elementAt(j))[0] + GameUiHelper.smallFont.stringWidth((String)this.currentCell.textItems.elementAt(j)), ((short[])this.currentCell.imageItems.elementAt(j))[1] + this.rowHeight - this.scrollPosition);
            }
        }
        for (int k = 1; k < this.currentCell.segments.length - 1; ++k) {
            UiPainter.drawText(this.currentCell.segments[k], super.posX + 5, n2 + (this.hintLineCount - this.currentCell.segments.length + k) * this.rowHeight + 2 - this.scrollPosition, 0, -1, this.currentCell.inactiveColor, graphics);
        }
        // The last segment must be a decimal number; it is the value passed to drawStars.
        final byte b = (byte)Integer.parseInt(this.currentCell.segments[this.currentCell.segments.length - 1]);
        final int n3 = n2 + (this.hintLineCount - 1) * this.rowHeight - this.scrollPosition + 10;
        // The stars are drawn only while they fit completely inside the block.
        if (n3 + 10 <= n2 + this.expandedHeight) {
            UiPainter.drawStars(graphics, super.posX + 5, n3, b, -1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shows the selected row's tooltip while the timer is between 1 and 37. Starting from 40 and
     * counting down before each draw, the box first appears on the third paint.
     */
    private void drawTooltipBox(final Graphics graphics, final int selectedY) {
        if (this.tooltipTimer > 0 && this.tooltipTimer < 38 && this.tooltips != null && this.selectedRow < this.tooltips.length && this.tooltips[this.selectedRow] != null && !this.tooltips[this.selectedRow].equals("")) {
            // Wraps the tooltip to the screen width minus 20; the box height is the line count
            // times cellWidth plus 10.
            final String[] splitLines = StringUtil.wrap(this.tooltips[this.selectedRow], GameUiHelper.screenWidth - 20);
            final byte length = (byte)splitLines.length;
            final int n3 = length * GameUiHelper.cellWidth + 10;
            int boxY = selectedY + this.rowHeight;
            // The box goes below the selection, or above it if it would pass the widget's bottom
            // edge.
            if (boxY + n3 > super.posY + super.height) {
                boxY = selectedY - n3;
            }
            UiPainter.queueFillRectMode(5, boxY, GameUiHelper.screenWidth - 10, n3, 3691870);
            for (byte b = 0; b < length; ++b) {
                UiPainter.drawOutlinedText(graphics, splitLines[b], 10, boxY + GameUiHelper.cellWidth * b + 5, GameUiHelper.topLeft, -1, 6385235, 0);
            }
        }
    }

    /**
     * Maps a touch point to a selection change. It returns anchor when the touch confirms the
     * current selection and -1 otherwise.
     */
    public final byte indexAt(final int x, final int y) {
        byte n = -1;
        if (this.selectedColumn >= 0) {
            // With an expandable column, the first zone runs from the widget top to the selected
            // slot (scrollLimit), and the second from below the slot and its expansion to the
            // bottom of the view.
            final int[] boundingBox = { super.posX, super.posY, super.posX + super.width, super.posY + this.scrollLimit };
            final int[] boundingBox2 = { super.posX, super.posY + this.rowHeight + this.scrollLimit + this.expandedHeight, super.posX + super.width, this.calculateViewHeight() + super.posY };
            final byte selectedRow = this.selectedRow;
            if (Input.containsRect(x, y, boundingBox)) {
                // Moves up by the number of whole rows between the touch and the zone's bottom,
                // and handleKey(-1) then moves one more. For example, rowHeight 30, scrollLimit 90
                // and a touch 20 px down gives 2, then 3 in total.
                this.selectedRow -= (boundingBox[3] - y) / this.rowHeight;
                this.handleKey(-1);
            }
            else if (Input.containsRect(x, y, boundingBox2)) {
                this.selectedRow += (y - boundingBox2[1]) / this.rowHeight;
                this.handleKey(-2);
            }
            if (!this.focused) {
                n = -1;
            }
            else {
                // Touches inside the selected row or its expansion leave the selection unchanged,
                // so anchor is returned when focused.
                n = ((this.selectedRow == selectedRow) ? super.anchor : -1);
            }
        }
        else if (Input.containsRect(x, y, new int[] { super.posX, super.posY - this.owner.scrollOffset, super.posX + super.width, super.posY + super.height - this.owner.scrollOffset - 1 })) {
            // localY is the touch position measured from the top of the row area.
            int localY = y - (super.posY - this.owner.scrollOffset);
            if (this.hasTitle) {
                localY -= this.titleOffset;
            }
            int bottom = 0;
            byte b = -1;
            for (byte b2 = 0; b2 < this.rows.size(); ++b2) {
                // Row bottoms accumulate by rowHeight, and the first bottom at or past localY is
                // the hit. For example, localY 75 with rowHeight 30 hits index 2.
                bottom += this.rowHeight;
                for (int i = 0; i < this.columnCount; ++i) {
                    this.currentCell = ((ListCell[])this.rows.elementAt(b2))[i];
                    if (this.currentCell != null && this.selectedColumn >= 0 && this.selectedRow == b2 && this.focused) {
                        bottom += this.expandedHeight;
                    }
                }
                if (bottom >= localY) {
                    b = b2;
                    break;
                }
            }
            if (b > -1) {
                // The hit index is relative to the first drawn row, so firstVisibleRow is added.
                // Touching the already selected row confirms it straight away.
                if (this.selectedRow == b + this.firstVisibleRow) {
                    return super.anchor;
                }
                final byte selectedRow2 = this.selectedRow;
                this.selectedRow = (byte)(b + this.firstVisibleRow);
                // Touches past the last row select the final row.
                if (this.selectedRow >= this.rows.size()) {
                    this.selectedRow = (byte)(this.rows.size() - 1);
                }
                // After the early return above, anchor comes back here only when clamping returns
                // the selection to the row it was on before.
                n = ((this.focused && this.selectedRow == selectedRow2) ? super.anchor : -1);
                this.updateSelection();
            }
            return n;
        }
        return n;
    }

    /**
     * Drops the layout arrays and rows and resets each column cell. After this, the table needs
     * readFrom again before rows can be added or painted.
     */
    public final void update() {
        this.columnWidths = null;
        this.titleLines = null;
        this.rows = null;
        for (int i = 0; i < this.columns.length; ++i) {
            this.columns[i].reset();
        }
        this.columns = null;
    }

    private void applyLayout() {
        // Width and row height come from the owner, and the height runs from posY down to the
        // owner's minimum height.
        super.width = this.owner.getWidth();
        super.height = (short)(this.owner.getMinHeight() - super.posY);
        this.rowHeight = (short)this.owner.getRowHeight();
        this.visibleRows = (byte)((this.hasTitle ? super.height - this.titleOffset : (int)super.height) / this.rowHeight);
        for (int i = 0; i < this.columnCount; ++i) {
            // Columns get equal integer shares, so the remainder is lost. For example, width 241
            // with 3 columns gives 80 each.
            this.columnWidths[i] = (short)(super.width / this.columnCount);
        }
    }

    /**
     * Changes the height and recomputes how many whole rows fit, minus the title space when a
     * title is set.
     */
    public final void setHeight(final short height) {
        super.height = height;
        this.visibleRows = (byte)((this.hasTitle ? super.height - this.titleOffset : (int)super.height) / this.rowHeight);
    }

    public final byte getVisibleRows() {
        return this.visibleRows;
    }

    public final short getRowHeight() {
        return this.rowHeight;
    }

    public final short getColumnWidth(final int n) {
        return this.columnWidths[n];
    }

    public final void setCellText(final short n, final int n2, final String text) {
        // Always writes column 1 of row n; n2 is not used. getRow returns null for a missing row.
        this.getRow(n)[1].setText(text);
    }

    public final void setTooltips(final String[] tooltips) {
        // The tooltip list is kept only when it has at least one entry per row; otherwise the
        // previous list stays.
        if (this.rows == null || tooltips == null || this.rows.size() > tooltips.length) {
            return;
        }
        this.tooltips = tooltips;
    }

    private void updateTooltip() {
        // The timer is armed only when the selected row has a tooltip entry; otherwise the box is
        // switched off.
        this.tooltipTimer = 0;
        if (this.tooltips != null && this.selectedRow < this.tooltips.length && this.tooltips[this.selectedRow] != null) {
            this.tooltipTimer = 40;
        }
    }

    private void updateExpanded() {
        // Builds the selected cell's highlight vectors only if they are empty, laying them out
        // just below its on-screen slot measured from scrollOffsetY.
        final ListCell listCell = ((ListCell[])this.rows.elementAt((int)this.selectedRow))[this.selectedColumn];
        if (listCell.segments == null) {
            return;
        }
        if (listCell.textItems.size() == 0 && listCell.stateItems.size() == 0) {
            listCell.setVectors(splitHighlights(super.posX + 5, this.scrollOffsetY + ((this.selectedRow >= this.visibleRows - 1) ? (this.visibleRows - 1) : this.selectedRow) * this.rowHeight + this.rowHeight + 2, super.width - 15, this.rowHeight, listCell.segments[0], listCell.extraLabels));
        }
    }

    // Wraps the text and splits it into keyword pieces and the remaining pieces, each with its draw position.
    // Returns { keyword texts, keyword positions, other texts, other positions }.
    private static Vector[] splitHighlights(final int x, final int y, final int maxWidth, final short lineHeight, final String text, final String[] keywords) {
        // Null text gives a null result instead of the four vectors.
        if (text == null) {
            return null;
        }
        // Keeps only non-empty keywords that occur in the text, in the order they are listed.
        final Vector present = new Vector();
        if (keywords != null) {
            for (byte b = 0; b < keywords.length; ++b) {
                if (!StringUtil.isEmpty(keywords[b]) && text.indexOf(keywords[b]) != -1) {
                    present.addElement(keywords[b]);
                }
            }
        }
        String[] matches;
        if (present.size() == 0) {
            matches = null;
        }
        else {
            matches = new String[present.size()];
            for (byte b = 0; b < present.size(); ++b) {
                matches[b] = (String)present.elementAt(b);
            }
        }
        final Vector highlightTexts = new Vector();
        final Vector highlightPositions = new Vector();
        final Vector plainTexts = new Vector();
        final Vector plainPositions = new Vector();
        final String[] lines = StringUtil.wrap(text, maxWidth);
        final int lineCount = lines.length;
        // With no matching keyword, each wrapped line becomes one plain piece at x and y plus the
        // line index times lineHeight.
        if (matches == null) {
            for (int i = 0; i < lineCount; ++i) {
                final short[] position = new short[2];
                position[0] = (short)x;
                position[1] = (short)(y + i * lineHeight);
                plainTexts.addElement(lines[i]);
                plainPositions.addElement(position);
            }
            return new Vector[] { highlightTexts, highlightPositions, plainTexts, plainPositions };
        }
        int matchCount = 0;
        int from = 0;
        // Counts occurrences of each keyword separately; a search resumes after the end of the
        // previous hit of that same keyword.
        for (int k = 0; k < matches.length; ++k) {
            int indexOf;
            while ((indexOf = text.indexOf(matches[k], from)) != -1) {
                from = indexOf + matches[k].length();
                ++matchCount;
            }
            from = 0;
        }
        // Records each occurrence as a [start, end) character range.
        final int[][] ranges = new int[matchCount][2];
        int start = 0;
        int rangeIndex = 0;
        for (int k = 0; k < matches.length; ++k) {
            int indexOf;
            for (; (indexOf = text.indexOf(matches[k], start)) != -1; start = indexOf + matches[k].length()) {
                ranges[rangeIndex][0] = indexOf;
                ranges[rangeIndex][1] = ranges[rangeIndex][0] + matches[k].length();
                ++rangeIndex;
            }
            start = 0;
        }
        // Sorts the ranges by start position. For example, "fire and ice" with keywords
        // {"ice","fire"} gives [9,12] then [0,4], sorted to [0,4], [9,12].
        for (int l = 0; l < ranges.length - 1; ++l) {
            for (int m = l + 1; m < ranges.length; ++m) {
                if (ranges[l][0] > ranges[m][0]) {
                    final int swapStart = ranges[l][0];
                    ranges[l][0] = ranges[m][0];
                    ranges[m][0] = swapStart;
                    final int swapEnd = ranges[l][1];
                    ranges[l][1] = ranges[m][1];
                    ranges[m][1] = swapEnd;
                }
            }
        }
        // Gaps are the plain stretches between and around matches: one more than the match count,
        // minus one for each end of the text that a match touches. In the example, both ends are
        // touched, so there is 1 gap.
        int gapCount;
        if (ranges[0][0] == 0) {
            if (ranges[ranges.length - 1][1] == text.length()) {
                gapCount = matchCount - 1;
            }
            else {
                gapCount = matchCount;
            }
        }
        else if (ranges[ranges.length - 1][1] == text.length()) {
            gapCount = matchCount;
        }
        else {
            gapCount = matchCount + 1;
        }
        final short[][] gaps = new short[gapCount][2];
        int current = 0;
        // Fills the gaps: first a leading gap if text comes before the first match, then the space
        // between each pair of matches, and finally a trailing gap if text follows the last one.
        // In the example the single gap is [4,9], " and ".
        for (int g = 0; g < gapCount && current < matchCount; ++g) {
            if (g == 0 && current == 0 && ranges[0][0] != 0) {
                gaps[g][0] = 0;
                gaps[g][1] = (short)ranges[current][0];
                continue;
            }
            if (current == matchCount - 1) {
                if (ranges[current][1] != text.length()) {
                    gaps[g][0] = (short)ranges[current][1];
                    gaps[g][1] = (short)text.length();
                }
                continue;
            }
            gaps[g][0] = (short)ranges[current][1];
            ++current;
            gaps[g][1] = (short)ranges[current][0];
        }
        // Character span of each wrapped line within the original text, assuming one separator
        // character between lines. For example, lines "fire and" and "ice" give [0,8] and [9,12].
        final short[][] lineSpans = new short[lineCount][2];
        for (int n = 0; n < lineCount; ++n) {
            if (n == 0) {
                lineSpans[n][0] = 0;
                lineSpans[n][1] = (short)lines[n].length();
            }
            else {
                lineSpans[n][0] = (short)(lineSpans[n - 1][1] + 1);
                lineSpans[n][1] = (short)(lineSpans[n][0] + lines[n].length());
            }
        }
        for (int n = 0; n < gapCount; ++n) {
            if (gaps[n][0] != -1) {
                // ImageLoader.findLine gives the line index for each end of the gap. x is indented
                // by the small-font width of the text before the gap on its line.
                final short index = ImageLoader.findLine(lineSpans, gaps[n][0]);
                final short offset = (short)(gaps[n][0] - lineSpans[index][0]);
                final short index2 = ImageLoader.findLine(lineSpans, gaps[n][1]);
                if (index == index2) {
                    plainTexts.addElement(text.substring(gaps[n][0], gaps[n][1]));
                    final short[] position = new short[2];
                    if (offset == 0) {
                        position[0] = (short)x;
                        position[1] = (short)(y + index * lineHeight);
                    }
                    else {
                        final String before = text.substring(lineSpans[index][0], gaps[n][0]);
                        position[0] = (short)(x + GameUiHelper.smallFont.stringWidth(before));
                        position[1] = (short)(y + index * lineHeight);
                    }
                    plainPositions.addElement(position);
                }
                else {
                    // A gap crossing lines is split into the tail of its first line, any whole
                    // middle lines and the head of its last line, each placed at its own line.
                    final int span = index2 - index;
                    for (int p = 0; p <= span; ++p) {
                        final short[] position = new short[2];
                        if (p == 0) {
                            plainTexts.addElement(text.substring(gaps[n][0], lineSpans[index][1] + 1));
                            if (offset == 0) {
                                position[0] = (short)x;
                                position[1] = (short)(y + index * lineHeight);
                            }
                            else {
                                final String before = text.substring(lineSpans[index][0], gaps[n][0]);
                                position[0] = (short)(x + GameUiHelper.smallFont.stringWidth(before));
                                position[1] = (short)(y + index * lineHeight);
                            }
                            plainPositions.addElement(position);
                        }
                        else if (p == span) {
                            plainTexts.addElement(text.substring(lineSpans[index2][0], gaps[n][1]));
                            position[0] = (short)x;
                            position[1] = (short)(y + index2 * lineHeight);
                            plainPositions.addElement(position);
                        }
                        else {
                            plainTexts.addElement(text.substring(lineSpans[index + p][0], lineSpans[index + p][1] + 1));
                            position[0] = (short)x;
                            position[1] = (short)(y + (index + p) * lineHeight);
                            plainPositions.addElement(position);
                        }
                    }
                }
            }
        }
        // Matches are placed the same way as gaps, but into the highlight lists.
        for (int n = 0; n < matchCount; ++n) {
            if (ranges[n][0] != -1) {
                final short index = ImageLoader.findLine(lineSpans, (short)ranges[n][0]);
                final short offset = (short)(ranges[n][0] - lineSpans[index][0]);
                final short index2 = ImageLoader.findLine(lineSpans, (short)ranges[n][1]);
                if (index == index2) {
                    highlightTexts.addElement(text.substring(ranges[n][0], ranges[n][1]));
                    final short[] position = new short[2];
                    if (offset == 0) {
                        position[0] = (short)x;
                        position[1] = (short)(y + index * lineHeight);
                    }
                    else {
                        final String before = text.substring(lineSpans[index][0], ranges[n][0]);
                        position[0] = (short)(x + GameUiHelper.smallFont.stringWidth(before));
                        position[1] = (short)(y + index * lineHeight);
                    }
                    highlightPositions.addElement(position);
                }
                else {
                    final int span = index2 - index;
                    for (int p = 0; p <= span; ++p) {
                        final short[] position = new short[2];
                        if (p == 0) {
                            highlightTexts.addElement(text.substring(ranges[n][0], lineSpans[index][1] + 1));
                            if (offset == 0) {
                                position[0] = (short)x;
                                position[1] = (short)(y + index * lineHeight);
                            }
                            else {
                                final String before = text.substring(lineSpans[index][0], ranges[n][0]);
                                position[0] = (short)(x + GameUiHelper.smallFont.stringWidth(before));
                                position[1] = (short)(y + index * lineHeight);
                            }
                            highlightPositions.addElement(position);
                        }
                        else if (p == span) {
                            highlightTexts.addElement(text.substring(lineSpans[index2][0], ranges[n][1]));
                            position[0] = (short)x;
                            position[1] = (short)(y + index2 * lineHeight);
                            highlightPositions.addElement(position);
                        }
                        else {
                            highlightTexts.addElement(text.substring(lineSpans[index + p][0], lineSpans[index + p][1]));
                            position[0] = (short)x;
                            position[1] = (short)(y + (index + p) * lineHeight);
                            highlightPositions.addElement(position);
                        }
                    }
                }
            }
        }
        // The order is highlight texts, highlight positions, plain texts, plain positions, where
        // each position is an {x, y} pair aligned by index with its text.
        return new Vector[] { highlightTexts, highlightPositions, plainTexts, plainPositions };
    }
}
