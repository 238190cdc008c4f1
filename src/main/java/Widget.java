/*
 * Base class for a tree of positioned UI elements. Each widget stores an offset relative to its
 * parent and an absolute position, plus size, anchor and optional padding that readFrom loads from
 * a stream. layout first applies the registered alignment groups, which move or resize items
 * against a template widget, then sets the widget's absolute position from its parent and recurses
 * into each child. The base paint only advances a shared frame counter.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    /**
     * posX and posY are absolute; layout recomputes them from offsetX, offsetY and the parent's
     * position.
     */
    protected short posX;
    protected short posY;
    protected short width;
    protected short height;
    protected boolean visible;
    private boolean dirty;
    protected byte anchor;
    protected boolean hasPadding;
    protected byte padTop;
    protected byte padLeft;
    protected byte padBottom;
    protected byte padRight;
    short offsetX;
    short offsetY;
    /**
     * Shared by every widget and wrapped back to 0 after reaching 16777215.
     */
    public static int frameCount = 0;
    Vector children;
    private Vector actions;
    /**
     * True by default; an item with false is left alone by groups, and a template with false
     * disables its whole group.
     */
    private boolean inLayout;
    protected Widget parent;
    private byte alignMode;
    public boolean active;
    public byte kind;

    public Widget(Widget parent) {
        this.visible = true;
        this.dirty = false;
        this.inLayout = true;
        this.alignMode = (byte)0;
        this.parent = parent;
        this.active = true;
    }

    public abstract void handleKey(int key);

    /**
     * Stream order is the anchor byte, x, y, width and height as shorts, a padding flag, and four
     * padding bytes only when that flag is set. A null stream leaves every field unchanged.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        if(null == stream) {
        } else {
            this.anchor = stream.readByte();
            this.posX = stream.readShort();
            this.posY = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.hasPadding = stream.readBoolean();
            if(this.hasPadding) {
                this.padTop = stream.readByte();
                this.padLeft = stream.readByte();
                this.padBottom = stream.readByte();
                this.padRight = stream.readByte();
            }

        }
    }

    public void init() {
    }

    public abstract void setFocus(boolean focused);

    public abstract byte indexAt(int x, int y);

    public abstract void update();

    public void paint(Graphics g, short value) {
        if(frameCount < 16777215) {
            ++frameCount;
        } else {
            frameCount = 0;
        }

    }

    protected final void paintAt(Graphics g, short value) {
    }

    public void layout() {
        if(this.actions == null || this.actions.size() == 0) {
            return;
        }

        // Groups run in the order they were added, so a later group sees offsets already moved by
        // earlier ones.
        for(int i = 0; i < this.actions.size(); ++i) {
            GroupBounds group;
            if((group = (GroupBounds)this.actions.elementAt(i)).template.inLayout) {
                Widget template = group.template;
                Widget[] items = group.items;
                byte groupKind = group.kind;
                int spacing = group.tag;
                // negative spacing is derived from the screen size
                if(spacing < 0) {
                    switch(group.kind) {
                        case 0:
                        case 1:
                        case 3:
                        case 8:
                        case 12:
                        case 14:
                            spacing = GameUiHelper.centerX * 100 / spacing;
                            break;
                        case 2:
                        default:
                            break;
                        case 4:
                        case 5:
                        case 7:
                        case 9:
                        case 13:
                        case 15:
                            spacing = GameUiHelper.screenHeight * 100 / spacing;
                    }
                }

                short templateX = template.offsetX;
                short templateY = template.offsetY;
                short templateWidth = template.width;
                short templateHeight = template.height;
                int low;
                int high;
                // Kind 11 centers the group's horizontal extent inside the template's width: width
                // 100 with bounds 10 to 50 gives shift 50 - 30 = 20.
                if(groupKind == 11) {
                    group.computeBounds();
                    low = group.getMinX();
                    high = group.getMaxX();
                    int shift = templateWidth / 2 - ((high - low) / 2 + low);

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetX += shift;
                        }
                    }
                } else if(groupKind == 10) {
                    group.computeBounds();
                    low = group.getMinY();
                    high = group.getMaxY();
                    int shift = templateHeight / 2 - ((high - low) / 2 + low);

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetY += shift;
                        }
                    }
                } else if(groupKind == 12) {
                    group.computeBounds();
                    low = group.getMinX();
                    high = low - spacing;

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetX -= high;
                        }
                    }
                } else if(groupKind == 14) {
                    group.computeBounds();
                    low = group.getMaxX();
                    high = this.width - low - spacing;

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetX += high;
                        }
                    }
                } else if(groupKind == 13) {
                    group.computeBounds();
                    low = group.getMinY();
                    high = low - spacing;

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetY -= high;
                        }
                    }
                } else if(groupKind == 15) {
                    group.computeBounds();
                    low = group.getMaxY();
                    high = this.height - low - spacing;

                    for(int j = 0; j < items.length; ++j) {
                        Widget item = items[j];
                        if(item.inLayout && item != template) {
                            item.offsetY += high;
                        }
                    }
                } else {
                    // Per-item kinds: 0, 1 and 2 align left, right or center to the template, 4, 5
                    // and 6 do the same on y, and 8 and 9 copy the template's width or height. The
                    // template itself is never moved.
                    for(int j = 0; j < items.length; ++j) {
                        Widget item;
                        if((item = items[j]).inLayout && item != template) {
                            if(groupKind == 0) {
                                item.offsetX = templateX;
                            }

                            if(groupKind == 1) {
                                item.offsetX = (short)(templateX + (templateWidth - item.width));
                            }

                            if(groupKind == 2) {
                                item.offsetX = (short)(templateX + (templateWidth - item.width) / 2);
                            }

                            if(groupKind == 4) {
                                item.offsetY = templateY;
                            }

                            if(groupKind == 5) {
                                item.offsetY = (short)(templateY + (templateHeight - item.height));
                            }

                            if(groupKind == 6) {
                                item.offsetY = (short)(templateY + (templateHeight - item.height) / 2);
                            }

                            // kinds 3 and 7 chain the items one after another
                            if(groupKind == 3) {
                                item.offsetX = (short)(templateX + templateWidth + spacing);
                                templateX += templateWidth + spacing;
                                templateWidth = item.width;
                            }

                            if(groupKind == 7) {
                                item.offsetY = (short)(templateY + templateHeight + spacing);
                                templateY += templateHeight + spacing;
                                templateHeight = item.height;
                            }

                            if(groupKind == 8) {
                                item.width = templateWidth;
                            }

                            if(groupKind == 9) {
                                item.height = templateHeight;
                            }
                        }
                    }
                }
            }
        }

        // The widget's own position is set before the children, because each child adds its offset
        // to this posX and posY.
        if(this.parent == null) {
            this.setPosX(this.offsetX);
            this.setPosY(this.offsetY);
        } else {
            this.setPosX((short)(this.parent.posX + this.offsetX));
            this.setPosY((short)(this.parent.posY + this.offsetY));
        }

        if(this.children != null && this.children.size() > 0) {
            int size = this.children.size();

            for(byte i = 0; i < size; ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                // Children get their position here and then lay out their own groups and children
                // recursively.
                child.setPosX((short)(this.posX + child.offsetX));
                child.setPosY((short)(this.posY + child.offsetY));
                child.layout();
            }
        }

    }

    /**
     * The children vector is created on first use; addChild does not set the child's parent field.
     */
    public void addChild(Widget child) {
        if(this.children == null) {
            this.children = new Vector();
        }

        this.children.addElement(child);
    }

    /**
     * Each call queues one GroupBounds; the kind selects the rule that layout applies and tag
     * supplies the spacing.
     */
    public final void addAnimation(byte kind, Widget template, Widget[] items, short tag) {
        if(this.actions == null) {
            this.actions = new Vector();
        }

        this.actions.addElement(new GroupBounds(kind, template, items, tag));
    }

    public void setPosX(short x) {
        this.posX = x;
    }

    public void setPosY(short y) {
        this.posY = y;
    }
}
