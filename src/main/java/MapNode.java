/*
 * A named map point with up to four linked nodes, painted as a blinking marker plus a label box.
 * It works in map coordinates and turns them into screen coordinates by subtracting the map's
 * scroll offsets.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapNode {
    public short kind;
    public String label = "未知";
    public byte state = 0;
    public short posX = 0;
    public short posY = 0;
    public short weight = 0;
    public short height = 0;
    public MapNode[] children = new MapNode[4];
    public short anchorX;
    public short anchorY;
    public byte parentIndex = -1;
    public short centerX;
    public short centerY;
    public GameMap map;

    public MapNode(GameMap map) {
        this.map = map;
    }

    /**
     * Reads one id byte per slot; end of stream and the byte 0xFF both cast to -1 and leave that
     * slot null, and any other id is resolved through the map.
     */
    public final void readChildren(InputStream stream) throws IOException {
        for(int i = 0; i < 4; ++i) {
            byte id;
            if ((id = (byte)stream.read()) == -1) {
                this.children[i] = null;
            } else {
                this.children[i] = this.map.nodeById(id);
            }
        }

    }

    public final void paint(Graphics g) {
        UiPainter.drawBlinkIcon(this.posX - this.map.scrollX - 1, this.posY - this.map.scrollY - 1, g);
        this.paintLabel(g, true);
    }

    public final void paintLabel(Graphics g, boolean selected) {
        int boxHeight = 4 + GameUiHelper.fontHeight;
        int boxWidth = GameUiHelper.smallFont.stringWidth(this.label) + 8;
        int left;
        int right = (left = this.centerX - boxWidth / 2) + boxWidth;
        int boxX = left;
        // The box sits 4 pixels below the node; e.g. centerX 10 with a 40-pixel label gives width
        // 48 and left -14, so it is clamped to 0. If it would run past the map bottom it moves
        // above the node instead.
        int boxY = this.centerY + this.height / 2 + 4;
        if (left < 0) {
            boxX = 0;
        } else if (right > this.map.width) {
            boxX = this.map.width - boxWidth;
        }

        if (boxY + boxHeight > this.map.height) {
            boxY = this.centerY - this.height / 2 - boxHeight - 4;
        }

        int screenX = boxX - this.map.scrollX;
        int screenY = boxY - this.map.scrollY;
        UiPainter.queueFillRectSized(screenX, screenY, boxWidth, boxHeight);
        UiPainter.drawText(this.label, screenX + boxWidth / 2, screenY + 2, GameUiHelper.topCenter, -1, selected ? 16777215 : 6385235, g);
    }
}
