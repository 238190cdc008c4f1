import javax.microedition.lcdui.Graphics;

/**
 * Children are stored in pairs: a header at an even index, then its container.
 */
public final class GroupWidget extends Widget {
    public GroupWidget(Stage stage) {
        super(stage);
        this.kind = -2;
    }

    public final void paint(Graphics g, short offset) {
        // Only the headers at even indexes are painted here.
        for(byte i = 0; i < this.children.size(); i += 2) {
            Widget child = (Widget)this.children.elementAt(i);
            child.paint(g, (short)0);
        }

    }

    public final void handleKey(int key) {
    }

    public final byte indexAt(int x, int y) {
        return (byte)(Input.containsRect(x, y, new int[]{this.posX, this.posY, this.posX + this.width, this.posY + this.height}) ? 0 : -1);
    }

    public final void update() {
    }

    public final void setFocus(boolean focused) {
    }

    public final void addChild(Widget child) {
        super.addChild(child);
        SubMenuItem item = (SubMenuItem)child;
        // Each header is followed straight away by its container, keeping the pairing.
        super.addChild(item.container);
        this.width = item.container.width > this.width ? item.container.width : this.width;
        int total = item.height + item.container.height;
        // Width is the widest container; height is the tallest header plus container.
        this.height = (short)(this.height > total ? this.height : total);
    }

    public final void layout() {
        // This assumes at least one pair, since headers[0] is read below.
        Widget[] headers = new Widget[this.children.size() >> 1];
        Widget[] containers = new Widget[this.children.size() >> 1];

        for(byte i = 0; i < headers.length; ++i) {
            headers[i] = (Widget)this.children.elementAt(i << 1);
            containers[i] = (Widget)this.children.elementAt((i << 1) + 1);
        }

        this.addAnimation((byte)3, headers[0], headers, (short)0);
        this.addAnimation((byte)4, headers[0], headers, (short)0);
        this.addAnimation((byte)13, this, headers, (short)0);
        this.addAnimation((byte)11, this, headers, (short)0);
        this.addAnimation((byte)15, this, containers, (short)0);
        this.addAnimation((byte)12, this, containers, (short)0);
        super.layout();
    }
}
