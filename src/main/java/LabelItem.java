/*
 * Draws a label widget read from a data stream. It shows an indexed caption as a centred button or
 * as plain text, or shows free text as a button, plus an optional sprite icon, all shifted up by
 * the scroll offset. Keys and taps go back to the owning stage as moves to this label's anchor,
 * and focus only makes free text bold.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Widget {
    byte mode = 0;
    private byte imageIndex = -1;
    private byte iconIndex;
    byte padding = 0;
    public String text;
    private boolean bold = false;
    private Stage owner;

    public final void init() {
    }

    public LabelItem(Stage owner) {
        super(owner);
        this.owner = owner;
        this.kind = 11;
    }

    /**
     * Four bytes follow the base widget data in fixed order. An IOException is printed and leaves
     * fields not yet read unchanged.
     */
    public final void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            this.padding = stream.readByte();
            this.mode = stream.readByte();
            this.imageIndex = stream.readByte();
            this.iconIndex = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics graphics, short scroll) {
        if (this.mode == 0) {
            if (this.imageIndex != -1) {
                UiPainter.drawCenteredButton(GameUiHelper.buttonLabels[this.imageIndex], this.posX, this.posY - scroll, this.width, graphics, false);
            } else if (this.text != null) {
                // Width is one charWidth per character plus half a character: charWidth 12 and 5
                // characters give 60 + 6 = 66.
                UiPainter.drawCenteredButton(this.text, this.posX, this.posY - scroll, GameUiHelper.charWidth * this.text.length() + (GameUiHelper.charWidth >> 1), graphics, this.bold);
            }
        } else if (this.mode == 1) {
            UiPainter.drawText(GameUiHelper.buttonLabels[this.imageIndex], this.posX, this.posY - scroll, GameUiHelper.topLeft, Colors.LABEL_TEXT, Colors.SUBTITLE, graphics);
        }
        if (this.iconIndex != -1) {
            graphics.drawImage(GameUiHelper.spriteImages[this.iconIndex], this.posX, this.posY - scroll, GameUiHelper.topLeft);
        }
    }

    public final void handleKey(int key) {
        this.owner.changeTo(this.anchor, key);
    }

    public final byte indexAt(int x, int y) {
        byte result = -1;
        // The rectangle is left, top, right, bottom, so both y edges subtract the owner's scroll
        // offset.
        if (Input.containsRect(x, y, new int[]{this.posX, this.posY - this.owner.scrollOffset, this.posX + this.width, this.posY + this.height - this.owner.scrollOffset})) {
            this.owner.moveTo(this.anchor);
            result = this.anchor;
            Input.resetAll();
        }
        return result;
    }

    public final void update() {
    }

    public final void setFocus(boolean focus) {
        this.bold = focus;
    }
}
