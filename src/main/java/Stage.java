/*
 * Holds one screen's widgets, keyed by the string form of their anchor byte, and routes painting,
 * keys and touches to them. load reads a binary layout through readFrom, which builds each widget
 * from its type code, links animations and then focuses currentId through moveTo. Focus moves by
 * key through changeTo, which uses each widget's four neighbour ids, or by touch through
 * updateFocus, which asks each padded widget's indexAt. setScroll keeps the focused widget's
 * bottom edge inside the stage rectangle, and paint draws every widget with the same scrollOffset
 * inside a clip.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Stage extends Widget {

    // a stage aka view/screen, consisting of ui elements

    // id of the focused element inside of this instance
   public byte currentId;

    // the previously focused element
    public byte previousId;

    // state flags
    private boolean changedFlag = false;
    /**
     * Vertical scroll in pixels, subtracted from every widget's y in paint and in the widgets' hit
     * tests; setScroll never makes it negative.
     */
    public short scrollOffset;
    // pendingDirection: -1 = none, 0/1 = from label items, 2 = both
    byte pendingDirection = -1;
    public static byte NONE_FLAG = 0;
    public static byte ACTIVE_FLAG = 1;
    public static byte HOLD_FLAG = 2;
    /**
     * -1 means no direction; handleKey sets 0 or 1 from softkeys, and updateFocus sets 0 when the
     * focused widget is tapped again.
     */
    byte focusDirection = -1;
    /**
     * -1000 means the last changeTo moved focus; any other value is the key offset that found no
     * neighbour, which TextElement.handleKey checks.
     */
    int lastIndex = -1000;
    boolean stagedFlag = false;

    /**
     * Keys are String.valueOf(anchor), so readFrom, getElement and removeElement must all use that
     * same string form of an id.
     */
    private Hashtable elements = new Hashtable();

    private Widget focusedElement = null;

    private boolean inputLocked = false;
    private byte modeFlag = 0;
    private short width2 = 0;
    private byte pendingBits = -1;
    private boolean enabled = false;
    private byte visibleState = 0;
    boolean drawn = false;            // drawnFlag - true after paint
    private GroupWidget container = null;        // items are added to this group
    /**
     * Set by load, so it points at the last stage loaded.
     */
    public static Stage current;

    // ---- static counters / helpers ----
    public static byte lastTappedId = -1;
    private ClientContext dialog;
    private ItemEntry font;
    private String dialogText;
    private int dialogX;
    private int dialogY;
    private int dialogAnchor;
    private boolean dialogVisible;
    /**
     * 0 is hidden; showDialog starts it at 1 and paint raises it by one per widget painted, so the
     * text stops showing once it reaches 41.
     */
    private byte dialogState = 0;

    /**
     * Key-driven focus move: offsets -1, -2, -3 and -4 take the target's padTop, padLeft,
     * padBottom or padRight id, and a negative neighbour keeps currentId. Pressing -1 on widget 3
     * whose padTop is 5 focuses 5; with padTop -1 focus stays and lastIndex becomes -1. Unlike
     * moveTo, previousId and focusedElement are not updated.
     */
    public void changeTo(byte id, int offset) {
        lastIndex = -1000;
        Widget target = getElement(id);
        switch (offset) {
            case -4:
                currentId = target.padRight  > -1 ? target.padRight  : currentId;
                break;
            case -3:
                currentId = target.padBottom > -1 ? target.padBottom : currentId;
                break;
            case -2:
                currentId = target.padLeft   > -1 ? target.padLeft   : currentId;
                break;
            case -1:
                currentId = target.padTop    > -1 ? target.padTop    : currentId;
                break;
        }

        // No neighbour that way: lastIndex keeps the failed offset, and no focus or scroll changes
        // happen.
        if (currentId == id) {
            lastIndex = offset;
            return;
        }

        //unfocus the previous element
        Widget current = getElement(currentId);
        SubMenuItem item;
        // Leaving a SubMenuItem for a widget of another kind leaves the submenu marked expanded
        // while it loses focus.
        if (current.kind != 10 && target.kind == 10) {
            (item = (SubMenuItem) target).setFocus(false);
            item.expanded = true;
        } else {
            target.setFocus(false);
        }

        //new focus on object
        changedFlag = target.kind == 10 && id != currentId;
        current = getElement(currentId);
        current.setFocus(true);
        // The scroll follows the newly focused element.
        setScroll((short) (current.posY + current.height));
    }

    public byte getCurrentId() {
        return currentId;
    }

    /**
     * Direct focus move used after loading and after taps. It does nothing when nothing is focused
     * or newId is unknown, records previousId and focusedElement, and scrolls to the new widget.
     */
    public void moveTo(byte newId) {
        if (this.currentId == -1 || getElement(newId) == null) {
            return;
        }
        lastIndex = -1000;
        Widget target;
        if ((target = getElement(this.currentId)) == null) {
            return;
        }
        target.setFocus(false);
        // Dropping Input's remembered hit index on a real change means a tap on the new item is
        // not counted as a repeat of the old one.
        if (this.currentId != newId) {
            Input.clearChange();
        }
        previousId = this.currentId;
        this.currentId = newId;
        Widget current;
        (current = getElement(newId)).setFocus(true);
        focusedElement = current;
        setScroll((short) (current.posY + current.height));
        stagedFlag = false;
    }

    /**
     * Scroll is how far the given bottom edge lies below the stage's own bottom. A stage at posY
     * 20 and height 200 with a widget ending at 260 gets scrollOffset 40; anything ending at or
     * above 220 gives 0.
     */
    public void setScroll(short scroll) {
        if (scroll - (super.posY + super.height) > 0) {
            scrollOffset = (short) (scroll - (super.posY + super.height));
            return;
        }
        scrollOffset = 0;
    }

    public Widget focusedElement() {
        return focusedElement;
    }

    /**
     * Forgets the remembered widget and direction so the next key or tap starts without either.
     */
    public void clearFocus() {
        focusedElement = null;
        focusDirection = -1;
    }

    /**
     * Passes the key to the focused widget, then, if it is still visible, picks a direction from
     * the softkeys pendingDirection allows: with 0, -5 or -6 give 0; with 1, -5 or -7 give 1; with
     * 2, -5 or -6 give 0 and -7 gives 1.
     */
    public void handleKey(int key) {

        if (currentId == -1) {
            return;
        }

        Widget target;
        if ((target = getElement(currentId)) == null) {
            return;
        }

        target.handleKey(key);

        if (target.visible) {

            // A CheckList in listMode 0 hides itself after one key.
            if (target.kind == 9 && ((CheckList) target).listMode == 0) {
                target.visible = false;
            }

            if (pendingDirection == 0) {
                if (!(key != -5 && key != -6)) {
                    focusDirection = 0;
                }
            } else if (pendingDirection == ACTIVE_FLAG) {
                if (!(key != -5 && key != -7)) {
                    focusDirection = 1;
                }
            } else if (pendingDirection == HOLD_FLAG) {
                if (key != -5 && key != -6) {
                    if (key == -7) {
                        focusDirection = 1;
                    }
                } else {
                    focusDirection = 0;
                }
            }

        }

        // Any direction, even one left from an earlier key, makes the handled widget the focused
        // element.
        if (focusDirection != -1) {
            this.focusedElement = target;
        }

        // drawn stays false until the next paint finishes.
        drawn = false;
    }

    /**
     * Advances the shared frame counter, wrapping it to 0 at its limit. Then clips to the scrolled
     * stage rectangle and paints each widget with the same offset.
     */
    public void paint(Graphics graphics) {

        if (Widget.frameCount < 16777215) {
            Widget.frameCount++;
        } else {
            Widget.frameCount = 0;
        }

        //clip to the visible area
        graphics.setClip(super.posX, super.posY - scrollOffset, super.width, super.height);

        //prepare element render
        Widget element;

        //render widgets in view
        Enumeration enumeration = elements.elements();
        while (enumeration.hasMoreElements()) {

            element = (Widget) enumeration.nextElement();
            // ImageElements with showSprite set are skipped here; only the focused one is drawn,
            // after the loop, so it sits above the rest, and others are not drawn at all.
            if (element.kind == 7 && ((ImageElement) element).showSprite) {
                continue;
            }

            //pass graphics to widgets, using correct absolute position
            element.paint(graphics, scrollOffset);
            element.paintAt(graphics, scrollOffset);

            //draw customized messages
            if (dialog != null) {

                int inRange = 0;
                if (this.dialogState >= 1 && this.dialogState <= 40) {
                    inRange = 1;
                }

                // The range is captured before the increment, so a state of 40 still draws this
                // pass and then becomes 41, ending the display.
                boolean inRange2 = inRange != 0;
                if (inRange != 0) {

                    if (this.dialogState >= 1 && this.dialogState < 41) {
                        this.dialogState++;
                    }

                }

                if (inRange2 && this.font == null && this.dialogVisible) {
                    ClientContext.drawText(this.dialogText, this.dialogX, this.dialogY, graphics, this.dialogAnchor);
                }

            }

        }

        //draw the focused hidden widget on top
        Widget target;
        if (currentId != -1 && (target = getElement(currentId)) != null && target.kind == 7 && ((ImageElement) target).showSprite) {
            target.paint(graphics, scrollOffset);
        }

        //reset clip
        UiPainter.endClipRegion(graphics);
        drawn = true;
    }

    /**
     * A null path is ignored. readFrom catches its own exceptions, so current is set even if
     * reading fails partway.
     */
    public void load(String writer) {
        if (null == writer) {
            return;
        }
        try {
            readFrom(new DataInputStream(Stage.class.getResourceAsStream(writer)));
            current = this;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stream order: x, y, width, height as shorts, the focused id, one byte and two shorts
     * skipped, a widget count, then each widget's type byte and data, and finally the animation
     * links.
     */
    public void readFrom(DataInputStream stream) {
        try {
            super.posX = stream.readShort();
            super.posY = stream.readShort();
            super.width = stream.readShort();
            super.height = stream.readShort();

            // Half the spare screen width centres the stage: a 240 screen and 200 stage give
            // offsetX 20.
            offsetX = (short) (GameUiHelper.screenWidth - super.width >> 1);
            if (super.height < GameUiHelper.screenHeight) {
                offsetY = 4;
            }

            currentId = stream.readByte();
            stream.readByte();
            stream.readShort();
            stream.readShort();

            byte count = stream.readByte();
            for (byte i = 0; i < count; i++) {
                byte type;
                // Type 10 widgets share one GroupWidget, created on first use and added once; each
                // gets a child Stage parented to that group, with anchor -1.
                if ((type = stream.readByte()) == 10) {
                    if (this.container == null) {
                        this.container = new GroupWidget(this);
                        this.addChild(this.container);
                    }
                    SubMenuItem item = new SubMenuItem(this, new Stage(this.container));
                    Widget element = item;
                    item.readFrom(stream);
                    element.init();
                    // A later widget with the same anchor replaces the earlier one in the table,
                    // though both stay added as children.
                    this.elements.put(String.valueOf(element.anchor), element);
                    this.container.addChild(element);
                } else {
                    byte elementType = type;
                    Widget element = null;

                    switch (elementType) {
                        case 1:
                            element = new TextElement(this);
                            break;
                        case 2:
                            element = new TextInputField(this);
                            break;
                        case 3:
                            element = new TextListBox(this);
                            break;
                        case 4:
                            element = new SpriteElement(this);
                            break;
                        case 5:
                            element = new AlignedTextList(this);
                            break;
                        case 6:
                            element = new CoinDisplay(this);
                            break;
                        case 7:
                            element = new ImageElement(this);
                            break;
                        case 8:
                            element = new MenuTable(this);
                            break;
                        case 9:
                            element = new CheckList(this);
                            break;
                        case 10:
                            element = new SubMenuItem(this, new Stage());
                            break;
                        case 11:
                            element = new LabelItem(this);
                            break;
                        case 12:
                            element = new ItemGrid(this);
                            break;
                        case 13:
                            element = new FoldableList(this);
                            break;
                    }

                    // An unknown type code builds nothing and reads no more bytes, so the next
                    // byte is read as the following widget's type.
                    if (element != null) {
                        element.readFrom(stream);
                        element.init();
                        this.elements.put(String.valueOf(element.anchor), element);
                        this.addChild(element);
                        // Label items fold their padding into pendingDirection: padding 0 gives 0
                        // and padding 1 gives 1. Seeing both, in either order, gives 2. Other
                        // paddings change nothing.
                        if (type == 11) {
                            byte padding;
                            if ((padding = ((LabelItem) element).padding) == 0) {
                                if (this.pendingDirection == -1) {
                                    this.pendingDirection = 0;
                                } else if (this.pendingDirection == 1) {
                                    this.pendingDirection = 2;
                                }
                            } else if (padding == 1) {
                                if (this.pendingDirection == -1) {
                                    this.pendingDirection = 1;
                                } else if (this.pendingDirection == 0) {
                                    this.pendingDirection = 2;
                                }
                            }
                        }
                    }
                }
            }
            byte linkCount;
            // With no links, focus is set at once. Otherwise each link reads an animation type, a
            // target, its listed widgets and a short for addAnimation. The target is this stage
            // for -1, the group for -2, else a widget id.
            if ((linkCount = stream.readByte()) <= 0) {
                if (0 == visibleState) {
                    moveTo(currentId);
                }
            } else {
                Object o = null;
                for (byte i = 0; i < linkCount; i++) {
                    byte animType = stream.readByte();
                    byte targetId;
                    Widget target;
                    if ((targetId = stream.readByte()) == -1) {
                        target = this;
                    } else if (targetId == -2) {
                        target = this.container;
                    } else {
                        target = this.getElement(targetId);
                    }
                    byte subCount;
                    Widget[] subs = new Widget[subCount = stream.readByte()];
                    for (byte k = 0; k < subCount; k++) {
                        subs[k] = this.getElement(stream.readByte());
                    }
                    this.addAnimation(animType, target, subs, stream.readShort());
                }
                // Initial focus is applied only while visibleState is still 0.
                if (0 == visibleState) {
                    moveTo(currentId);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Unfocuses the current widget and sets currentId to 0, not -1, so a later moveTo is not
     * blocked.
     */
    public void leave() {
        Widget target;
        if ((target = getElement(currentId)) != null) {
            target.setFocus(false);
        }
        currentId = 0;
    }

    /**
     * Every widget is updated and then the table is emptied, so afterwards getElement finds
     * nothing except the group under -2.
     */
    public void update() {
        Enumeration enumeration = elements.elements();
        while (enumeration.hasMoreElements()) {
            Widget element;
            (element = (Widget) enumeration.nextElement()).update();
        }
        elements.clear();
    }

    public boolean isScrollable() {
        return false;
    }

    public short getWidth() {
        return width2;
    }

    public short getMinHeight() {
        return 0;
    }

    public short getRowHeight() {
        return 30;
    }

    public void setPosX(short x) {
        super.posX = x;
    }

    public void setPosY(short y) {
        super.posY = y;
    }

    public short getHeightRaw() {
        return super.width;
    }

    public void setHeightRaw(short value) {
        super.width = value;
    }

    public short getHeight() {
        return super.height;
    }

    public void setHeight(short value) {
        super.height = value;
    }

    public byte getStateA() {
        return modeFlag;
    }

    public byte getStateB() {
        return pendingBits;
    }

    public void setStateB(byte bits) {
        this.pendingBits = bits;
    }

    public byte getStateC() {
        return visibleState;
    }

    public void setStateC(byte value) {
        visibleState = 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int elementCount() {
        return elements.size();
    }

    /**
     * Before removal, neighbours are relinked. The widget named by padTop gets this one's padLeft,
     * and the one named by padLeft gets its padTop. Likewise padBottom's widget gets padRight, and
     * padRight's widget gets padBottom. The id must exist, since its fields are read unchecked.
     */
    public void removeElement(int i) {
        byte id = (byte) i;
        Widget element = getElement(id);
        Widget topNeighbor;
        if ((topNeighbor = getElement(element.padTop)) != null) {
            topNeighbor.padLeft = element.padLeft;
        }
        Widget leftNeighbor;
        if ((leftNeighbor = getElement(element.padLeft)) != null) {
            leftNeighbor.padTop = element.padTop;
        }
        Widget bottomNeighbor;
        if ((bottomNeighbor = getElement(element.padBottom)) != null) {
            bottomNeighbor.padRight = element.padRight;
        }
        Widget rightNeighbor;
        if ((rightNeighbor = getElement(element.padRight)) != null) {
            rightNeighbor.padBottom = element.padBottom;
        }
        elements.remove(String.valueOf(id));
    }

    /**
     * Returns the flag and clears it, so each submenu focus change is reported once.
     */
    public boolean takeChanged() {
        boolean changed = this.changedFlag;
        this.changedFlag = false;
        return changed;
    }

    /**
     * A negative scroll only ends clipping; otherwise the clip is the stage rectangle without
     * scroll.
     */
    public void clipPaint(Graphics graphics) {
        if (scrollOffset < 0) {
            UiPainter.endClipRegion(graphics);
            return;
        }
        graphics.setClip(super.posX, super.posY, super.width, super.height);
    }

    /**
     * Touch counterpart of handleKey: widgets are tried in the table's enumeration order and the
     * first hit wins. A hit on the focused widget returns -5 with focusDirection 0. A hit
     * elsewhere moves focus and returns -1000, as does a miss.
     */
    public int updateFocus() {
        if (focusDirection == 0) {
            focusDirection = -1;
        }
        drawn = false;
        Object o = null;
        Enumeration enumeration = elements.elements();
        while (enumeration.hasMoreElements()) {
            Widget element;
            byte result;
            // A widget without hasPadding counts as a miss, and each miss resets focusDirection to
            // -1.
            if ((result = (element = (Widget) enumeration.nextElement()).hasPadding ? element.indexAt(Input.pointerX, Input.pointerY) : -1) < 0) {
                focusDirection = -1;
            } else {
                if (currentId == result) {
                    focusDirection = 0;
                    return -5;
                }
                Widget current;
                if (null != (current = getElement(currentId))) {
                    current.setFocus(false);
                }
                focusedElement = element;
                focusDirection = -1;
                moveTo(result);
                // Tapping onto a SubMenuItem raises changedFlag and collapses the submenu named by
                // lastTappedId when it is another one.
                if (getElement(result).kind == 10) {
                    changedFlag = true;
                    if (lastTappedId >= 0 && lastTappedId != result) {
                        ((SubMenuItem) getElement(lastTappedId)).expanded = false;
                    }
                }
                return -1000;
            }
        }
        return -1000;
    }

    // constructor(s)
    public Stage() {
        super(null);
    }

    /**
     * Child stages built for submenu items get anchor -1.
     */
    private Stage(Widget parent) {
        super(parent);
        anchor = -1;
    }

    // base overrides - empty
    public void paint(Graphics graphics, short scroll) {
    }

    public void setFocus(boolean focus) {
    }

    public byte indexAt(int x, int y) {
        return 0;
    }

    // getElement
    public Widget getElement(byte id) {
        Object o = null;
        Widget element;
        // -2 always names the shared group, which is not in the table; other ids are looked up by
        // string form, and unknown ids give null.
        if (id == -2) {
            element = this.container;
        } else {
            element = (Widget) this.elements.get(String.valueOf(id));
        }
        return element;
    }

    // methods forwarded to the dialog manager
    public void showDialog(ClientContext dialog,ItemEntry font, String dialogText,int dialogX,int dialogY, int dialogAnchor, boolean dialogVisible) {
        // Stores what paint needs for the text. The state restarts only from 0 or below, so a
        // dialog already counting keeps its place.
        this.dialog = dialog;
        this.font = font;
        this.dialogText = dialogText;
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        this.dialogAnchor = dialogAnchor;
        this.dialogVisible = dialogVisible;

        // if dialog was hidden, trigger it to visible
        if (dialogState < 1) {
            dialogState = 1;
        }
    }

    public void clearDialog() {
        // With dialog null, paint skips the whole dialog block.
        dialog = null;
        font = null;
        dialogText = null;
        dialogVisible = false;

        // set dialog to hidden
        dialogState = 0;
    }

}
