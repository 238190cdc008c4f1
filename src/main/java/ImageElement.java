/*
 * Widget of kind 7 that draws an item cell for its sprite through a ClientContext and, while
 * focused, a blink icon and an item info box. readFrom reads two flags and one more byte after the
 * Widget fields. setFocus restarts the frame counter that paint advances, and handleKey and
 * indexAt pass movement and selection to the owning Stage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ImageElement extends Widget {
    ItemEntry           sprite;
    boolean             showSprite;
    private boolean                 flagged;
    ClientContext spriteRenderer;
    /**
     * Frames since focus, counted up to 42 and then held; paint shows the info box only while it
     * is 1 to 40.
     */
    private byte                    animFrame;
    private Stage                  stack;

    // Constructor
    public ImageElement(Stage stack) {
        super(stack);
        this.sprite = null;
        this.showSprite = false;
        this.flagged = false;
        this.spriteRenderer = null;
        this.animFrame = 0;
        this.kind = 7;
        this.stack = stack;
    }

    // Read data from the stream
    public final void readFrom(DataInputStream reader) {
        try {
            super.readFrom(reader);
            this.showSprite = reader.readBoolean();
            this.flagged = reader.readBoolean();
            // Read so the stream stays aligned for the next element; the value is not kept.
            reader.readByte();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    // Paint graphics
    public final void paint(Graphics g, short scrollOffset) {
        // The counter is raised before the check below, so the first paint after setFocus is frame
        // 1 and the info box shows for 40 paints.
        if (this.animFrame < 42) {
            this.animFrame++;
        }

        // A flagged element draws its sprite, or queues a placeholder when it has none; an
        // unflagged one queues a different op; without a renderer nothing is drawn here.
        if (this.flagged) {
            if (this.sprite != null) {
                if (this.spriteRenderer != null) {
                    this.spriteRenderer.drawItemCell(super.posX + 2, posY - scrollOffset, g, this.sprite, false, false);
                }
            } else if (this.spriteRenderer != null) {
                UiPainter.queueOp4(super.posX, posY - scrollOffset);
            }
        } else if (this.spriteRenderer != null) {
            UiPainter.queueOp27(super.posX, posY - scrollOffset);
        }

        if (this.showSprite) {
            UiPainter.drawBlinkIcon(super.posX + 1, posY - scrollOffset + 1, g);
            boolean shouldDraw = false;
            if (this.animFrame >= 1 && this.animFrame <= 40) {
                shouldDraw = true;
            }

            if (shouldDraw && this.spriteRenderer != null) {
                this.spriteRenderer.drawItemInfo(this.sprite, super.posX + 20, posY - scrollOffset, g);
            }
        }
    }

    // Handle key input
    public final void handleKey(int keyCode) {
        this.stack.changeTo(anchor, keyCode);
    }

    // Selects this element if the point lies inside it
    public final byte indexAt(int x, int y) {
        byte anchor = -1;

        // The hit rectangle is shifted by the stage's scrollOffset so it matches where the element
        // appears on screen.
        if (Input.containsRect(x, y, new int[] { super.posX, this.posY - this.stack.scrollOffset, super.posX + this.width,
                this.posY + this.height - this.stack.scrollOffset })) {
            this.stack.moveTo(this.anchor);
            anchor = this.anchor;
            Input.resetAll();
        }

        return anchor;
    }

    // Clear the sprite
    public final void update() {
        // After this, a flagged element paints the placeholder op instead of an item cell.
        this.sprite = null;
    }

    // Set focus
    public final void setFocus(boolean focus) {
        this.showSprite = focus;
        if (this.showSprite) {
            this.animFrame = 0;
        }
    }
}
