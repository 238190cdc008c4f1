import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment gem screen. State 0 picks an item from the pack popup; state 1 shows the three slots,
 * with mode 0 moving the cursor between slots and mode 1 picking a material in the popup.
 */
public final class GemInlayScreen extends BaseScreen {
    private static String[] confirmMessages;

    private static final int topY;
    private static final int slotGap;
    private byte state;
    private Image background;
    private Image slotOpen;
    private Image slotClosed;
    private Image cursorImage;
    private int contentHeight;
    private Image[] slotIcons;
    private byte slotCount;
    private ReplyPacket[] slots;
    private String[] itemNames;
    private byte[] extraIds;
    private int[] slotPositions;
    private byte cursor;
    private int originX;
    private int originY;
    private int mode;
    private byte selectedIndex;
    private byte chosenKind;
    private byte pendingKind;
    private boolean confirmed;

    public GemInlayScreen(GameApp app) {
        super(app);
        // Flat x,y pairs relative to the background origin, one pair per slot: slot i uses entries
        // 2i and 2i+1, so three slots.
        this.slotPositions = new int[]{35, 52, 147, 52, 92, 108};
    }

    public final void paint(Graphics g) {
        if (!this.canvas.paintOverlay(g)) {
            switch(this.state) {
                case 0:
                    UiPainter.drawBottomText("选择装备", g);
                    UiPainter.drawText("请选择需要镶嵌的装备", GameUiHelper.centerX, 30, GameUiHelper.topCenter, -1, Colors.WHITE, g);
                    this.popup.paint(g);
                    UiPainter.drawCenterBottom("详情", g);
                    break;
                case 1:
                    UiPainter.drawTitleWithBar(g, "装备宝石镶嵌", 230);
                    int height = this.contentHeight;
                    // A slot with a gem shows the popup; an empty one shows its wrapped name text
                    // instead.
                    if (this.hasGem(this.cursor)) {
                        this.popup.paint(g);
                    } else if (this.itemNames != null && this.itemNames[this.cursor] != null) {
                        int textX = GameUiHelper.listStartX + 230;
                        int textY = 32 + GameUiHelper.cellWidth;
                        // The last argument is the free height below the content measured in
                        // cells, limiting how many wrapped lines are drawn.
                        UiPainter.drawStringList(g, StringUtil.wrap(this.itemNames[this.cursor], 230, '|'), textX, textY, 14327619, 0, (GameUiHelper.screenBottom - height) / slotGap);
                    }

                    g.drawImage(this.background, this.originX, this.originY, 20);

                    int i;
                    for(i = 0; this.slotIcons != null && i < this.slotIcons.length; ++i) {
                        if (this.slotIcons[i] != null) {
                            // Anchor 3 centres each icon on its slot point, matching the frame and
                            // cursor drawn below.
                            g.drawImage(this.slotIcons[i], this.originX + this.slotPositions[i << 1], this.originY + this.slotPositions[(i << 1) + 1], 3);
                        }
                    }

                    for(i = 0; i < this.slotPositions.length; i += 2) {
                        // Drawn after the icons so the open or closed frame sits on top of the gem
                        // icon.
                        g.drawImage(this.hasGem((byte)(i >> 1)) ? this.slotOpen : this.slotClosed, this.originX + this.slotPositions[i], this.originY + this.slotPositions[i + 1], 3);
                    }

                    // The cursor blinks on a six-frame cycle, three frames on and three off, while
                    // moving; it stays solid in mode 1.
                    if (this.mode == 1 || GameApp.frameCounter % 6 < 3) {
                        g.drawImage(this.cursorImage, this.originX + this.slotPositions[this.cursor << 1], this.originY + this.slotPositions[(this.cursor << 1) + 1], 3);
                    }

                    String[] lines;
                    if (this.mode == 0 && this.hasGem(this.cursor)) {
                        lines = buildLines(this.slots[this.cursor].getItems(), this.slots[this.cursor].getText(), 0);
                        int[] colors;
                        (colors = new int[lines.length])[0] = 7590856;

                        for(int line = 1; line < colors.length; ++line) {
                            colors[line] = 14327619;
                        }

                        // The menu opens 20 pixels below the cursor's slot point.
                        UiPainter.drawPopupMenu(g, lines, this.originX + this.slotPositions[this.cursor << 1], this.originY + this.slotPositions[(this.cursor << 1) + 1] + 20, colors);
                    }

                    // slotIcons is read without a null check here, so this needs the icons loaded
                    // on entering state 1.
                    if (this.mode == 1 || this.slotIcons[this.cursor] != null) {
                        UiPainter.drawCenterBottom("详情", g);
                    }
            }
        }

    }

    public final void handleStatus(short status) {
        switch(status) {
            case 1:
                // Only status 1 changes screen; every other status is ignored.
                this.switchScreen((short)171);
            default:
        }
    }

    public final void open() {
        this.enterMenu();
    }

    public final void onKey(int key) {
        if (!this.canvas.isBusy()) {
            ItemGrid item;
            switch(this.state) {
                case 0:
                    this.popup.handleKey(key);
                    switch(key) {
                        // In state 0 the popup sees every key first, so the selection read below
                        // already reflects this key.
                        case -7:
                            this.sendConfirm();
                            return;
                        case -6:
                        case -5:
                            // Select or fire on a real item stores its index and asks the server
                            // for its slots (request 605).
                            if ((item = this.getItem(0)).getSelectedItem() != null) {
                                this.selectedIndex = item.getSelectedIndex();
                                this.handleEvent(GameApp.WAIT_REQUEST);
                                this.sharedBuffer.rewind();
                                this.sharedBuffer.writeByte(this.selectedIndex);
                                this.input.send(605, this.sharedBuffer.toByteArray());
                                return;
                            }

                            this.showText("请选择装备");
                            return;
                        // Key 48 ('0') opens the detail view of the selected item unless the entry
                        // is locked.
                        case 48:
                            item = this.getItem(0);
                            // A locked entry falls through to default and does nothing.
                            if (!item.isDimmed(item.getSelectedIndex())) {
                                this.game.requestItemInfo((byte)0, (byte)0, item.getSelectedIndex());
                                return;
                            }
                        default:
                            return;
                    }
                case 1:
                    if (this.canvas.isBusy()) {
                        return;
                    }

                    switch(this.mode) {
                        case 0:
                            switch(key) {
                                case -7:
                                    this.enterMenu();
                                    break;
                                case -6:
                                case -5:
                                    // Type 1 picks a material first; other types confirm straight
                                    // away.
                                    switch(this.slots[this.cursor].getType()) {
                                        case 1:
                                            this.setMode((byte)1);
                                            return;
                                        default:
                                            this.askConfirm();
                                            return;
                                    }
                                case 48:
                                    // Details are only shown for a slot of type 2; they come from
                                    // the slot's packet plus the selected pack entry.
                                    if (this.slots[this.cursor].getType() == 2) {
                                        this.game.requestItemInfo((byte)4, (byte)2, this.slots[this.cursor].getCount());
                                        ItemEntry entry = this.getItem(0).getSelectedItem();
                                        this.game.selectedItemName = this.slots[this.cursor].getText();
                                        this.game.selectedItemId = this.slots[this.cursor].getCode();
                                        this.game.selectedLevel = entry.level;
                                        this.game.selectedHidden = entry.hidden;
                                        this.game.selectedSlot = entry.slot;
                                    }
                            }

                            // The three slots form a triangle: 0 top left, 1 top right, 2 bottom.
                            // Left and right move across the top row, down goes to 2, and from 2
                            // up or right goes to 1 and left to 0.
                            switch(this.cursor) {
                                case 0:
                                    if (key == -4) {
                                        this.cursor = 1;
                                        return;
                                    }

                                    if (key == -2) {
                                        this.cursor = 2;
                                        return;
                                    }
                                    break;
                                case 1:
                                    if (key == -3) {
                                        this.cursor = 0;
                                        return;
                                    }

                                    if (key == -2) {
                                        this.cursor = 2;
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (key != -1 && key != -4) {
                                        if (key == -3) {
                                            this.cursor = 0;
                                            return;
                                        }
                                        break;
                                    }

                                    this.cursor = 1;
                                    return;
                            }

                            return;
                        case 1:
                            this.popup.handleKey(key);
                            item = this.getItem(0);
                            switch(key) {
                                case -7:
                                    // Always true here, since this case is only reached for -7.
                                    if (key == -7) {
                                        this.setMode((byte)0);
                                    }
                                    return;
                                case -6:
                                case -5:
                                    if (!item.isDimmed(item.getSelectedIndex())) {
                                        // Keeps the chosen material index so saveState can send it
                                        // with the confirmation.
                                        this.chosenKind = item.getSelectedIndex();
                                        this.askConfirm();
                                        return;
                                    }

                                    this.showText("请选择材料");
                                    return;
                                case 48:
                                    if (!item.isDimmed(item.getSelectedIndex())) {
                                        this.game.requestItemInfo((byte)0, (byte)2, item.getSelectedIndex());
                                    }
                                default:
                            }
                    }
            }

        }
    }

    public final int handlePointer() {
        switch(this.state) {
            case 1:
                switch(this.mode) {
                    case 0:
                        for(int i = 0; i < this.slotPositions.length / 2; ++i) {
                            // The hit box is the open-slot image size plus 5 pixels on each side,
                            // measured from the slot point.
                            boolean hit = Input.containsArea(this.originX + this.slotPositions[i << 1] - 5, this.originY + this.slotPositions[(i << 1) + 1] - 5, this.slotOpen.getWidth() + 10, this.slotOpen.getHeight() + 10);
                            if (hit) {
                                // Tapping the slot already under the cursor counts as select (-5);
                                // tapping another only moves the cursor, and -1000 is returned.
                                if (this.cursor == i) {
                                    return -5;
                                }

                                this.cursor = (byte)i;
                            }
                        }
                }
            default:
                return -1000;
        }
    }

    /**
     * Sends request 606. The field order is the wire format: item, slot, action kind, material,
     * confirmed flag.
     */
    public final void saveState() {
        this.handleEvent(GameApp.WAIT_REQUEST);
        this.sharedBuffer.rewind();
        this.sharedBuffer.writeByte(this.selectedIndex);
        this.sharedBuffer.writeByte(this.cursor);
        this.sharedBuffer.writeByte(this.pendingKind);
        this.sharedBuffer.writeByte(this.chosenKind);
        this.sharedBuffer.writeBoolean(this.confirmed);
        this.input.send(606, this.sharedBuffer.toByteArray());
    }

    public final void onResponseError(int id) {
        switch(id) {
            case 605:
                if (this.slots == null) {
                    return;
                }
                this.background = ImageLoader.loadImage("/ui/dragon.png");
                this.slotOpen = ImageLoader.loadImage("/ui/dragonOpen.png");
                this.slotClosed = ImageLoader.loadImage("/ui/dragonClose.png");
                this.cursorImage = ImageLoader.loadImage("/ui/dragonS.png");
                // The height is the background height, or 0 if it failed to load, plus the bar
                // height.
                this.contentHeight = 0;
                if (this.background != null) {
                    this.contentHeight = this.background.getHeight();
                }

                this.contentHeight += Layout.barHeight;

                // The material popup is built once, for the first slot with type above 0, then the
                // loop stops.
                for(int i = 0; i < this.slots.length; ++i) {
                    if (this.slots[i].getType() > 0) {
                        this.showPopup("/data/ui/SinglePack.bin");
                        ItemGrid item;
                        (item = this.getItem(0)).posX = 310;
                        item.setRenderer(this.canvas);
                        item.setItems(this.game.bag.entries);
                        item.dimAll();
                        if (this.extraIds != null) {
                            for(int j = 0; this.extraIds != null && j < this.extraIds.length; ++j) {
                                item.setDimmed(this.extraIds[j], false);
                            }

                            // The first extra id is selected by default; extraIds is non-empty
                            // whenever set, because only a count above 0 creates it.
                            item.setSelection(this.extraIds[0]);
                        }

                        this.popup.pendingDirection = 2;
                        this.setMode((byte)0);
                        break;
                    }
                }

                // Icons are kept between reloads; resetPanels clears them.
                if (this.slotIcons == null) {
                    this.slotIcons = new Image[this.slotCount];
                }

                for(int i = 0; i < this.slotIcons.length; ++i) {
                    // This expects slotIcons.length to be no larger than slots.length, which holds
                    // when the array is built from slotCount.
                    this.slotIcons[i] = ImageLoader.loadIcon(this.slots[i].getCode());
                }

                this.state = 1;
                this.setMode((byte)0);
                this.originX = GameUiHelper.listStartX;
                // The popup sits just right of the 230-wide slot area.
                this.originY = topY + 20;
                (this.getItem(0)).posX = (short)(GameUiHelper.listStartX + 230 + 5);
                (this.getItem(0)).posY = 52;
            default:
        }
    }

    public final void onResponse(int id) {
        switch(id) {
            case 605:
                this.handleEvent(GameApp.WAIT_DONE);
                // A leading false means failure: only an error message follows, and the screen
                // stays where it is.
                if (this.buffer.readBoolean()) {
                    this.slotCount = this.buffer.readByte();
                    this.slots = new ReplyPacket[this.slotCount];
                    this.itemNames = new String[this.slotCount];

                    for(int i = 0; i < this.slots.length; ++i) {
                        this.slots[i] = new ReplyPacket();
                        this.slots[i].readFrom(this.buffer);
                        this.itemNames[i] = this.buffer.readString();
                    }

                    byte extraCount;
                    // When the count is 0 or less, extraIds is left empty.
                    this.extraIds = null;
                    if ((extraCount = this.buffer.readByte()) > 0) {
                        this.extraIds = new byte[extraCount];

                        for(int j = 0; j < this.extraIds.length; ++j) {
                            this.extraIds[j] = this.buffer.readByte();
                        }
                    }
                } else {
                    this.handleEvent((byte)0);
                    this.showText(this.buffer.readString());
                    // Nothing to show: onResponseError keeps the item list.
                    this.slots = null;
                }
                return;
            case 606:
                this.handleEvent(GameApp.WAIT_DONE);
                byte result = this.buffer.readByte();
                String message = this.buffer.readString();
                // Results -1, 0 and 1 end with a message; 2 asks for confirmation again and sets
                // confirmed, so the next saveState sends true.
                switch(result) {
                    case -1:
                    case 0:
                    case 1:
                        this.showText(message);
                        return;
                    case 2:
                        this.showMessage(message, 606);
                        this.confirmed = true;
                        return;
                    default:
                }
            default:
        }
    }

    private void askConfirm() {
        this.confirmed = false;
        // The slot type indexes confirmMessages, so it must be 0, 1 or 2.
        this.pendingKind = this.slots[this.cursor].getType();
        this.showMessage(confirmMessages[this.pendingKind], 606);
    }

    private void enterMenu() {
        this.state = 0;
        this.showPopup("/data/ui/SinglePack.bin");
        ItemGrid item = this.getItem(0);
        item.setRenderer(this.canvas);
        item.setItems(this.game.bag.entries);
        item.setSelection(this.selectedIndex);
        this.popup.pendingDirection = 0;
        this.popup.leave();
        // the item list takes the keys: it shows its cursor
        item.setFocus(true);
        item.posY = 70;
    }

    private ItemGrid getItem(int id) {
        return (ItemGrid) this.popup.getElement((byte) id);
    }

    /**
     * The popup lines of a slot holding a gem: its text, then its stat lines.
     */
    private static String[] buildLines(String[] items, String text, int first) {
        int n = items == null ? 0 : items.length - first;
        if (n < 0) {
            n = 0;
        }
        String[] lines = new String[n + 1];
        lines[0] = text;
        for (int i = 0; i < n; i++) {
            lines[i + 1] = items[first + i];
        }
        return lines;
    }

    private boolean hasGem(byte index) {
        // A type above 0 counts as holding something; this throws if slots is not loaded.
        return this.slots[index].getType() > 0;
    }

    private void setMode(byte newMode) {
        this.mode = newMode;
        // The popup takes focus only in mode 1, the material-choice mode.
        this.getItem(0).setFocus(this.mode == 1);
    }

    protected final void resetPanels() {
        super.resetPanels();
        this.selectedIndex = 0;
        // Clears the shared image cache, not just this screen's images.
        GameApp.imageCache.clear();
        this.itemNames = null;
        this.background = null;
        this.slotOpen = null;
        this.slotClosed = null;
        this.cursorImage = null;
        this.slotIcons = null;

        for(int i = 0; this.slots != null && i < this.slots.length; ++i) {
            if (this.slots[i] != null) {
                // Items are cleared before the reference is dropped.
                this.slots[i].clearItems();
                this.slots[i] = null;
            }
        }

        this.slots = null;
        this.extraIds = null;
    }

    static {
        topY = Layout.barTop;
        slotGap = GameUiHelper.cellWidth;
        confirmMessages = new String[]{"确定要打孔吗？", "确定要镶嵌吗？", "确定要取下吗?"};
    }
}
