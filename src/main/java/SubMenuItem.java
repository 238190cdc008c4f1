/*
 * Shows a collapsible row that owns a nested stage, drawing the row and, while focused or
 * expanded, the stage's contents. The editing flag decides where keys go. While it is set, keys
 * act on the row and mostly return to the parent stage; while it is clear, they go into the nested
 * stage until that stage reports itself enabled after key -1 or -2, which hands control back to
 * the row. readFrom expects the nested stage's data right after this widget's own.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SubMenuItem extends Widget {
    String label;
    /**
     * The constructor calls the nested stage at once, so it must not be null.
     */
    Stage container;
    /**
     * True while focus is on this row itself rather than inside the container.
     */
    boolean editing;
    /**
     * Keeps the contents drawn after focus leaves; it is cleared when a key sends focus back to
     * the parent.
     */
    boolean expanded = false;
    private boolean activated = false;
    private Stage parentStage;

    public SubMenuItem(Stage parent, Stage container) {
        super(parent);
        this.parentStage = parent;
        this.container = container;
        this.container.setStateC((byte) 1);
        this.kind = 10;
    }

    public final void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            this.container.readFrom(stream);
            this.height = 24;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics graphics, short scroll) {
        short y = (short) (this.posY - scroll);
        UiPainter.drawMenuItem(graphics, this.label, y, this.posX, this.width, this.height, this.activated, this.editing, this.expanded);
        if (this.activated || this.expanded) {
            this.container.paint(graphics);
            // Taps inside the contents count only for the item that drew them last, since indexAt
            // checks lastTappedId.
            Stage.lastTappedId = this.anchor;
        }
    }

    public final void handleKey(int key) {
        // On the row, -2 enters a non-empty container at element 0. -1 goes to the parent and
        // collapses unless padTop is above -1. Any other key collapses the item and goes to the
        // parent.
        if (this.editing) {
            if (this.container != null && this.container.elementCount() > 0) {
                switch (key) {
                    case -2:
                        this.editing = false;
                        this.container.moveTo((byte) 0);
                        return;
                    case -1:
                        if (this.padTop > -1) {
                            this.parentStage.indexAt(this.anchor, key);
                            return;
                        }
                        this.expanded = false;
                        this.parentStage.indexAt(this.anchor, key);
                        return;
                }
            }
            this.expanded = false;
            this.parentStage.indexAt(this.anchor, key);
            return;
        }

        switch (key) {
            case -6:
            case -5:
                this.container.handleKey(key);
                return;
            case -4:
            case -3:
                // Sideways keys stay inside the container unless it is empty or its current
                // element has kind 8 or 13, which handleMove casts to MenuTable or FoldableList.
                if (this.container.elementCount() != 0 && 8 != ((Widget) this.container.getElement(this.container.getCurrentId())).kind && 13 != ((Widget) this.container.getElement(this.container.getCurrentId())).kind) {
                    this.container.handleKey(key);
                    break;
                }
                this.expanded = false;
                this.parentStage.indexAt(this.anchor, key);
                return;
            case -2:
                this.container.handleKey(key);
                // If the container reports itself enabled after the key, it is switched off and
                // left, and focus returns to the row. For -2 the parent also gets the container's
                // stateB as a key.
                if (this.container.isEnabled()) {
                    this.container.setEnabled(false);
                    this.container.leave();
                    this.editing = true;
                    this.parentStage.handleKey(this.container.getStateB());
                    return;
                }
                break;
            case -1:
                this.container.handleKey(key);
                if (this.container.isEnabled()) {
                    this.container.setEnabled(false);
                    this.container.leave();
                    this.editing = true;
                    return;
                }
                break;
        }
    }

    /**
     * Enters the container from the row. dir -1 targets the last element and its last row or item;
     * any other dir sends padLeft to the container and uses dir as the target. A MenuTable gets
     * row dir - 1 then key -2, or row getRowCount then key -1. An empty table or list leaves
     * editing set.
     */
    public final void handleMove(byte dir) {
        Widget element = this.container.getElement(this.container.getCurrentId());
        if (8 == element.kind) {
            MenuTable menu;
            if ((menu = (MenuTable) element).getRowCount() > 0) {
                this.editing = false;
                if (dir == -1) {
                    this.container.moveTo((byte) (this.container.elementCount() - 1));
                    menu.setSelectedRow((byte) menu.getRowCount());
                    menu.handleKey(-1);
                    return;
                }
                this.container.handleKey(padLeft);
                menu.setSelectedRow((byte) (dir - 1));
                menu.handleKey(-2);
                return;
            }
        } else if (13 == element.kind) {
            FoldableList list;
            if ((list = (FoldableList) element).getItemCount() > 0) {
                this.editing = false;
                if (dir == -1) {
                    this.container.moveTo((byte) (this.container.elementCount() - 1));
                    dir = (byte) (list.getItemCount() - 1);
                } else {
                    this.container.handleKey(padLeft);
                }
                list.selectItem(dir);
                return;
            }
        } else {
            if (12 == element.kind) {
                this.editing = false;
                this.container.handleKey(padLeft);
                ItemGrid item;
                (item = (ItemGrid) element).setFocus(true);
                item.setSelection(dir);
                return;
            }
            if (1 == element.kind) {
                this.editing = false;
                this.container.handleKey(padLeft);
            }
        }
    }

    /**
     * A tap on the row returns anchor only while the item is unfocused, and on a focused item it
     * returns focus to the row. A tap inside the contents focuses the tapped element. If focus was
     * already inside, it returns anchor when updateFocus gives -5.
     */
    public final byte indexAt(int x, int y) {
        byte result = -1;
        if (Input.containsArea(this.posX, this.posY - this.parentStage.scrollOffset, this.width, this.height)) {
            if (!this.activated) {
                result = this.anchor;
            } else {
                this.editing = true;
                this.container.leave();
            }
        } else if (Input.containsArea(((Widget) this.container).posX, ((Widget) this.container).posY - this.parentStage.scrollOffset, ((Widget) this.container).width, ((Widget) this.container).height) && this.anchor == Stage.lastTappedId) {
            if (this.activated) {
                if (this.editing) {
                    this.container.updateFocus();
                    Widget element = this.container.getElement(this.container.currentId);
                    if (null != element) {
                        element.setFocus(true);
                    }
                } else if (-5 == this.container.updateFocus()) {
                    result = this.anchor;
                }
                this.editing = false;
            } else {
                this.container.updateFocus();
                Widget element = this.container.getElement(this.container.currentId);
                if (null != element) {
                    element.setFocus(true);
                }
                this.parentStage.moveTo(this.anchor);
                this.editing = false;
            }
        }
        return result;
    }

    public final void update() {
        // Releases the label and container, so nothing else may be called on this item afterwards.
        this.label = null;
        this.container.update();
        this.container = null;
    }

    /**
     * Gaining focus expands the item and puts focus on the row. Losing it leaves the container but
     * keeps expanded, so the contents stay drawn.
     */
    public final void setFocus(boolean focus) {
        this.activated = focus;
        if (this.activated) {
            this.expanded = true;
            this.editing = true;
        } else {
            this.editing = false;
            this.container.leave();
        }
    }

    /**
     * The element at index must be an ItemGrid, or the cast throws ClassCastException.
     */
    public final ItemGrid getOptionItem(int index) {
        return (ItemGrid) this.container.getElement((byte) index);
    }

    /**
     * Same rule, for a MenuTable.
     */
    public final MenuTable getSelectItem(int index) {
        return (MenuTable) this.container.getElement((byte) index);
    }
}
