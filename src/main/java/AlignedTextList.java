/*
 * Paints a row of strings across one horizontal line, each at its own x offset and in its own
 * palette colour, scrolled vertically by the caller's offset. readFrom sets the per-item x, the
 * colour index and a shared y, and allocates the string array. paint either centres each string in
 * the span up to the next item's x, or wraps it to that span and stacks the lines. indexAt
 * hit-tests the whole widget against the host's scroll offset and moves the host's focus to this
 * widget's anchor.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AlignedTextList extends Widget {
    private String[] items;
    private byte[] colorIndices;
    private short itemY;
    private short[] itemX;

    /**
     * paint handles only topCenter and topLeft; any other value draws nothing.
     */
    private int alignMode2 = GameUiHelper.topCenter;

    private Stage host;

    public final void init() {
        super.init();
    }

    public AlignedTextList(Stage host) {
        super(host);
        this.host = host;
        this.kind = 5;
    }

    /**
     * Wire order: base widget fields, item count, one skipped byte, then per item a short x and a
     * byte colour index, one skipped byte, and the short y. On IOException the fields may be left
     * partly set.
     */
    public final void readFrom(DataInputStream in) {
        try {
            super.readFrom(in);
            byte count = in.readByte();
            in.readByte();
            this.items = new String[count];
            this.itemX = new short[count];
            this.colorIndices = new byte[count];

            for(int idx = 0; idx < count; ++idx) {
                this.itemX[idx] = in.readShort();
                this.colorIndices[idx] = in.readByte();
            }

            in.readByte();
            this.itemY = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void paint(Graphics g, short scrollY) {
        // items must be non-null and no shorter than itemX, because the loop below runs over
        // items.
        if (this.itemX.length > 0) {    //条目数要大于0才绘制
            for(int idx = 0; idx < this.items.length; ++idx) {
                int pos;
                if (this.alignMode2 == GameUiHelper.topCenter) {
                    if (idx != this.items.length - 1) {    //不是最后一个条目
                        // The item centres between its own x and the next item's x: with posX 10
                        // and x values 20 and 60, the centre is 10 + 20 + 20 = 50.
                        pos = this.posX + ((this.itemX[idx + 1] - this.itemX[idx]) >> 1) + this.itemX[idx];
                    } else {    //坐标:最后一个条目的左对齐x坐标+宽度的一半
                        pos = this.posX + this.itemX[this.items.length - 1] + (this.width >> 1);
                    }

                    UiPainter.drawText(this.items[idx], pos, this.itemY - scrollY, this.alignMode2, -1, GameUiHelper.palette[this.colorIndices[idx]], g);
                } else if (this.alignMode2 == GameUiHelper.topLeft) {
                    if (idx != this.items.length - 1) {
                        // The wrap width is the gap to the next item; for the last item it is the
                        // widget's right edge minus its x.
                        pos = this.itemX[idx + 1] - this.itemX[idx];
                    } else {
                        pos = this.posX + this.width - this.itemX[idx];
                    }

                    String[] lines = StringUtil.wrap(this.items[idx], pos);

                    for(int line = 0; line < lines.length; ++line) {
                        // Wrapped lines start at the item's own x without posX, each one
                        // GameUiHelper.cellWidth lower than the one before.
                        UiPainter.drawText(lines[line], this.itemX[idx], this.itemY - scrollY + GameUiHelper.cellWidth * line, this.alignMode2, -1, GameUiHelper.palette[this.colorIndices[idx]], g);
                    }
                }
            }

        }
    }

    public final void handleKey(int key) {
    }

    public final void update() {
        this.items = null;
    }

    public final byte indexAt(int x, int y) {
        byte result = -1;
        // The rectangle is shifted up by the host's scrollOffset to match the painted position; a
        // miss returns -1.
        if (Input.containsRect(x, y, new int[]{this.posX, this.posY - this.host.scrollOffset, this.posX + this.width, this.posY + this.height - this.host.scrollOffset})) {
            this.host.moveTo(this.anchor);
            result = this.anchor;
            Input.resetAll();
        }
        return result;
    }

    public final void setFocus(boolean focused) {
    }
}
