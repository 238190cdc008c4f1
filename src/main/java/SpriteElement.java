/*
 * Draws one frame of the first sprite sheet at this element's box, shifted up by the stage scroll.
 * The frame data comes from the stream after the base widget fields, so readFrom must run before
 * paint. hasPadding is forced false, so Stage.updateFocus never hit-tests it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteElement extends Widget {

    // sprite element
    private byte frameIndex;
    private byte frameCount2;
    private int offsetY2;
    private Stage stage; // reference to parent stage

    public SpriteElement(Stage stage) {
        super(stage);
        this.stage = stage;
        kind = 4;
        hasPadding = false;
    }

    public void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            hasPadding = false;
            frameIndex = stream.readByte();
            frameCount2 = stream.readByte();
            offsetY2 = stream.readInt();
            return;
        } catch (IOException e) {
                e.printStackTrace();
                return;
        }
    }

    public void paint(Graphics graphics, short scroll) {
        UiPainter.drawRegionRaw(graphics, GameUiHelper.spriteImages[0],frameIndex, frameCount2, width, height, offsetY2, super.posX, posY - scroll, GameUiHelper.topLeft);
    }

    public void handleKey(int key) {
    }

    public byte indexAt(int x, int y) {
                byte index = -1;
                // The box matches where paint drew it. A hit focuses this anchor, returns it, and
                // clears all pointer state so the touch is not handled twice.
                if (Input.containsRect(x, y, new int[] { super.posX, posY - stage.scrollOffset,super.posX + width, posY + height - stage.scrollOffset })) {
                    stage.moveTo(anchor);
                    index = anchor;
                    Input.resetAll();
                }
                return index;
    }

    public void update() {
    }

    public void setFocus(boolean focus) {
    }
}
