/*
 * Shows a scrollable list of labelled rows, each with a check tile, that holds either one mark
 * (mode 0) or a free set of marks. readFrom loads the mode and layout from a stream, setLines
 * supplies the rows and their first marks, and paint draws them from scrollY downward. handleKey
 * and indexAt move the cursor, scroll, and hand focus back to the host Stage through changeTo when
 * the cursor leaves either end. All of these share marks, where each entry is -1 or its own row
 * index, and getCheckedIndices reads it back.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CheckList extends Widget
{
    String[] lines;      // item labels
    byte listMode;       // 0=single, else=multi
    byte cursor = 0;  // currently highlighted item
    /**
     * Screen y of the first row; later rows follow at GameUiHelper.cellWidth steps, and scrolling
     * only shifts this value.
     */
    private short scrollY;
    private boolean focused;
    private Stage host;
    private byte anchor2 = 0;
    /**
     * Entry i is -1 when unmarked, else i itself; getCheckedIndices copies these values, so they
     * must equal their index.
     */
    byte[] marks; // checked/empty marks
    private byte topLine = 0;
    private byte[] checks;
    /**
     * Single mode only: set to 1 when a select press marks or clears rows, cleared when a press
     * lands again on the marked row while focused.
     */
    private byte flag = 0;
    private int normalColor;
    private int highlightColor;
    private byte[] selection;

    public CheckList(Stage host)
    {
        super(host);
        this.host = host;
        kind = 9;
    }

    public final void readFrom(DataInputStream data)
    throws IOException
    {
        super.readFrom(data);
        try {
            listMode = data.readByte();
            // Mode 0 lists start hidden; key -7, or a repeated select on the marked row, sets
            // visible again.
            if (listMode == 0)
                visible = false;
            // Four layout bytes are read and discarded, then a count byte followed by that many
            // byte pairs, so reading continues past all of them.
            for (byte idx = 0; idx < 2; idx++) {
                data.readByte();
                data.readByte();
            }
            byte skipCount = data.readByte();
            for(byte idx = 0; idx < skipCount; idx++) {
                data.readByte();
                data.readByte();
            }
        } catch (IOException e) {}

        // Runs even if the stream ended early, because the IOException above is swallowed; fields
        // read before the failure keep their values.
        this.updateScroll();
        // Narrows the row area by 14 pixels; paint places the scroll bar at posX + width.
        width -= 14;
    }

    public final void init()
    {
        super.init();
        this.normalColor = 0x73c2d3;
        this.highlightColor = 0xffffff;
    }

    public final void updateScroll()
    {
        // Puts row 0 at the widget's top in screen coordinates, which is the scrolled-to-start
        // position.
        scrollY = (short)(posY - host.scrollOffset);
    }

    /**
     * Returns null when there are no rows or no marks. In mode 0 it returns the first marked row
     * alone; with none marked, the count below finds zero and returns null.
     */
    public final byte[] getCheckedIndices()
    {
        if (null == marks) return null;
        if (listMode == 0) {
            for (byte i = 0; i < marks.length; i++) {
                if (marks[i] != -1) return new byte[]{i};
            }
        }
        byte checked = 0;
        for (byte i = 0; i < marks.length; i++) {
            if (marks[i] != -1) checked++;
        }
        if (checked == 0) return null;
        byte[] result = new byte[checked];
        // Each pass resumes the scan just after the last hit. Example: marks {-1, 1, -1, 3} gives
        // checked 2, then result {1, 3}.
        byte prev = 0;
        for (byte i = 0; i < checked; i++) {
            for (byte j = prev; j < marks.length; j++) {
                if (marks[j] != -1) {
                    result[i] = marks[j];
                    prev = (byte)(result[i] + 1);
                    break;
                }
            }
        }
        return result;
    }

    public final void clearLines()
    {
        lines = null;
        selection = null;
        marks = null;
        checks = null;
        // Scrolls back to the top, unlike update, which drops the same arrays but keeps scroll,
        // cursor and topLine.
        scrollY = (short)(posY - host.scrollOffset);
        anchor2 = 0;
        topLine = 0;
        cursor = 0;
    }


    public final void paint(Graphics g, short scrollOffset)
    {
        // Draws nothing until setLines has supplied rows; marks must then be as long as lines.
        if (null == lines) return;
        int y, totalLines, linesRemaining;
        totalLines = linesRemaining = 0;
        y = scrollY;
        // The clip is the widget box in screen coordinates, so rows scrolled above or below it are
        // cut off.
        g.setClip(posX, posY - scrollOffset, width, height);
        for (int i = 0; i < lines.length; i++) {
            short x = posX;
            byte textType = listMode;
            byte flag = marks[i];
            int checkColID = 20;
            byte rowID = (byte)GameUiHelper.cellWidth;
            // Tiles 0 and 1 are the unmarked and marked look for mode 0, tiles 2 and 3 for multi
            // mode.
            if (textType == 0) {
                if (flag != -1)
                    UiImages.getInstance().drawTile((byte)1, x, (short) y + 3, checkColID, rowID);
                else
                    UiImages.getInstance().drawTile((byte)0, x, (short) y + 3, checkColID, rowID);
            } else if (flag != -1)
                UiImages.getInstance().drawTile((byte)3, x, (short) y + 3, checkColID, rowID);
            else
                UiImages.getInstance().drawTile((byte)2, x, (short) y + 3, checkColID, rowID);

            if (focused && cursor == i) g.setColor(highlightColor);
            else g.setColor(normalColor);
            String text = lines[i];
            int wrapWidth = width - 20;
            // Long labels wrap into several lines of width - 20, each one cellWidth tall, so a row
            // can take more than one cell.
            String[] textLines = StringUtil.wrap(text, wrapWidth);
            for (int j = 0; j < textLines.length; j++) {
                UiPainter.drawText(textLines[j], posX + 20, y, 0, -1, g.getColor(), g);
                y += GameUiHelper.cellWidth;
                totalLines++;
                // Counts the wrapped lines of rows from the cursor onward; drawScrollBar gets this
                // with the total and the visible count height / cellWidth.
                if (cursor <= i) linesRemaining++;
            }
        }
        UiPainter.drawScrollBar(totalLines, height / GameUiHelper.cellWidth, linesRemaining, posX + width, posY - scrollOffset, height, g);
        // Restores the full-screen clip so later painting is not cut to this widget.
        g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
    }

    public final void handleKey(int keyCode)
    {
        // Key -1 and -2 move the cursor, -3 and -4 pass straight to the host, -5 and -6 change
        // marks, and -7 sets visible. Scrolling here counts one cell per row.
        if (null == lines) return;
        if (keyCode == -1) {
            if (cursor <= 0) {
                int key = keyCode;
                CheckList self = this;
                // At the first row the cursor leaves the list. If padTop is -1 and the host's
                // getStateC is positive, the host is enabled and cursor is set to -1 (setFocus
                // later restores 0 when anchor is 0). If padTop is -1 otherwise, the cursor wraps
                // to the last row. Any other padTop resets it to 0. Focus then moves through
                // changeTo.
                if (-1 == self.padTop)
                    if (self.host.getStateC() > 0) {
                        self.host.setEnabled(true);
                        self.cursor = -1;
                    } else
                        self.cursor = (byte)(self.lines.length - 1);
                else
                    self.cursor = 0;
                self.host.changeTo(self.anchor, key);
                return;
            }
            cursor--;
            // Scrolls only when the new row's top rises above posY. Example: cellWidth 20, posY
            // 100, scrollY 60, cursor now 1: 20 + 60 = 80 < 100, so scrollY becomes 80.
            if ((cursor * GameUiHelper.cellWidth) + scrollY < posY) {
                if (cursor == 0) scrollY = (short)posY;
                else scrollY += GameUiHelper.cellWidth;
                return;
            }
        } else if (keyCode == -2) {
            if (cursor >= lines.length - 1) {
                int key = keyCode;
                CheckList self = this;
                // At the last row, a padLeft other than -1 either enables the host and removes
                // padLeft from it, or moves focus. padLeft -1 resets the cursor to 0 and moves
                // focus. Every case resets the scroll to the top.
                if (-1 != self.padLeft)
                    if (self.host.getStateC() > 0) {
                        self.host.setEnabled(true);
                        self.host.removeElement(self.padLeft);
                    } else
                        self.host.changeTo(self.anchor, key);
                else {
                    self.cursor = 0;
                    self.host.changeTo(self.anchor, key);
                }
                updateScroll();
                return;
            }
            cursor++;
            if ((cursor + 1) * GameUiHelper.cellWidth + scrollY > posY + height) {
                // The last row scrolls only by the part of a cell that does not fit. Example:
                // height 90, cellWidth 20: remainder 10, so scrollY drops by 10 and the last row's
                // bottom meets the widget's.
                if (cursor + 1 == lines.length) scrollY -= GameUiHelper.cellWidth - (height % GameUiHelper.cellWidth);
                else scrollY -= GameUiHelper.cellWidth;
                return;
            }
        } else if (keyCode == -3 || keyCode == -4) {
                host.changeTo(anchor, keyCode);
            return;
        } else if (keyCode == -5 || keyCode == -6) {
            // In mode 0 the cursor row is marked and every other row cleared. A press while
            // focused on the row already marked, with flag 1, sets visible and clears flag for
            // that row instead.
            if (listMode == 0) {
                for (byte i = 0; i < marks.length; i++) {
                    if (focused && marks[i] == cursor && flag == 1) {
                        visible = true;
                        flag = 0;
                    } else if (cursor == i) {
                        marks[i] = (byte) cursor;
                        flag = 1;
                    } else {
                        marks[i] = -1;
                        flag = 1;
                    }
                }
                return;
            }
            // Multi mode toggles only the cursor row, storing its own index as the mark.
            if (marks[cursor] == -1) {
                marks[cursor] = (byte)cursor;
            } else {
                marks[cursor] = (byte)-1;
            }
            return;
        } else if (keyCode == -7) visible = true;
    }

    public final byte indexAt(int x, int y)
    {
        byte index = -1;
        // Hit test in screen coordinates. A touch inside the widget focuses it in the host. A
        // touch on the cursor row returns anchor, a touch on another row only moves the cursor,
        // and anything else returns -1.
        if (Input.containsRect(x, y, new int[]{posX, posY - host.scrollOffset, posX + width, posY + height - host.scrollOffset})) {
            host.moveTo(anchor);
            focused = true;
            byte lineIndex;
            // Example: scrollY 100, cellWidth 20, y 145 gives row 2.
            if ((lineIndex = (byte)((y - scrollY) / GameUiHelper.cellWidth)) != -1 && lineIndex < lines.length) {
                if (lineIndex == cursor) index = anchor;
                else cursor = lineIndex;
            }
        }
        return index;
    }

    public final void update()
    {
        lines = null;
        selection = null;
        marks = null;
        checks = null;
    }

    public final void setFocus(boolean focused)
    {
        this.focused = focused;
        // Gives back a usable cursor after the up key left it at -1.
        if (focused && anchor == 0 && cursor == -1) {
            cursor = 0;
        }
    }

    public final int setLines(String[] lines, byte[] selection)
    {
        // Null input returns 1 and leaves the current rows in place; otherwise the result is 0.
        if (null == lines) return 1;
        this.lines = lines;
        this.selection = null;
        marks = new byte[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Mode 0 starts with row 0 marked so there is a choice from the start; every other row
            // starts unmarked.
            if (listMode == 0 && i == 0) {
                marks[i] = 0;
            } else {
                marks[i] = -1;
            }
        }
        if (null != this.selection && lines.length != this.selection.length) return 1;
        return 0;
    }
}
