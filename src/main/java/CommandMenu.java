/*
 * Builds a table menu from a packet, routes keys to it, and sends the chosen row or sub-option
 * back over the connection. load reads the title, column names, paging data, button labels,
 * command code and each row's cells, flags, color, image id and optional sub-options. It then
 * fills the table of a Stage whose layout is picked by column count. handleKey and paint switch on
 * state: 0 works on the table, 1 on a MenuList of the selected row's sub-options. extraData must
 * be set before a choice is sent, because sendChoice writes its length.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandMenu {
    int     selectedIndex;
    int     focusIndex;
    private Stage           stack = new Stage();
    private String          title;
    /**
     * 0 while the table takes keys, 1 while a row's sub-option MenuList is open; handleKey and
     * paint branch on it.
     */
    private byte            state = 0;
    private boolean         hasImages;
    /**
     * Current page and page count from load; paging keys only send a request when pageNo > 0
     * (back) or pageNo < pageCount (forward).
     */
    private byte            pageNo;
    private byte            pageCount;
    private byte            itemCount;
    private String          okLabel = "\u786e\u5b9a"; // 确定
    private String          backLabel = "\u8fd4\u56de"; // 返回
    /**
     * One byte per row. Bits 2 and 3 decide whether confirm or back sends anything, bits 0 and 1
     * whether that send first sets the wait state, and bits 4 and 5 whether it clears dialogShown.
     */
    private byte[]          flags = null;
    /**
     * Sub-option labels per row, or null for a row with none; a non-null entry makes confirm and
     * back open a MenuList instead of sending.
     */
    private String[][]      subItems = null;
    /**
     * Row whose sub-options are open, captured when state becomes 1 so the sub-choice is sent with
     * that row's id and codes.
     */
    private int             selectedItem = 0;
    /**
     * One style byte per sub-option, read with the flags layout: bit 4 clears dialogShown, bit 2
     * sends, bit 1 sets the wait state.
     */
    private byte[][]        subStyles = null;
    private int[][]         subCodes = null;
    private MenuList     selector = null;
    /**
     * Id of each row, sent as the item id in every choice request.
     */
    private int[]           itemIds = null;
    /**
     * Command code read from the packet; both sendChoice and sendSimple pass it to
     * connection.send.
     */
    private int             cmdCode = 0;
    /**
     * Bytes appended to each choice request after a one-byte length; must be non-null before any
     * send, since sendChoice reads its length.
     */
    byte[]                  extraData;
    private GameApp context;
    /**
     * Icons keyed by the decimal string of their index, so rows sharing an index share one loaded
     * Image.
     */
    private Hashtable       imageMap = new Hashtable();
    private short[]         imageIndexes = null;

    public CommandMenu(GameApp context) {
        this.context = context;
    }

     /**
      * Fields are read in a fixed order that must match the sender's layout; a read in the wrong
      * place shifts every later field.
      */
     public final void load(PacketBuffer reader) {
        this.title = reader.readString();
        this.itemCount = reader.readByte();

        String[] names = new String[this.itemCount];
        for (byte i = 0; i < this.itemCount; i++) {
            names[i] = reader.readString();
        }

        // Two ints in the packet that the menu reads past without keeping.
        reader.readInt();
        reader.readInt();
        this.hasImages = reader.readBoolean();
        this.pageNo = reader.readByte();
        this.pageCount = reader.readByte();

        String okText = reader.readString();
        // An empty label becomes null, and a null label makes the matching key do nothing on rows
        // without sub-options.
        this.okLabel = StringUtil.isEmpty(okText) ? null : okText;
        String backText = reader.readString();
        this.backLabel = StringUtil.isEmpty(backText) ? null : backText;
        this.cmdCode = reader.readShort();

        int rowCount = reader.readByte();
        String[][] cellValues = new String[rowCount][this.itemCount];
        this.flags = new byte[rowCount];
        // Each row has one color, held as a one-element array because ListCell.setup takes an int
        // array; every cell of the row gets the same array.
        int[][] cellColors = new int[rowCount][1];
        this.itemIds = new int[rowCount];
        this.subItems = new String[rowCount][];
        this.subCodes = new int[rowCount][];
        this.subStyles = new byte[rowCount][];
        String[] rowImageIds = new String[rowCount];

        for (byte i = 0; i < rowCount; i++) {
            for (byte j = 0; j < this.itemCount; j++) {
                cellValues[i][j] = reader.readString();
            }

            this.itemIds[i] = reader.readInt();
            this.flags[i] = reader.readByte();
            cellColors[i][0] = reader.readInt();
            rowImageIds[i] = reader.readString();

            // A count of zero or less leaves the row's sub-option entries null, which handleKey
            // reads as "send directly".
            byte subCount = reader.readByte();
            if (subCount > 0) {
                this.subItems[i] = new String[subCount];
                this.subCodes[i] = new int[subCount];
                this.subStyles[i] = new byte[subCount];

                for (int k = 0; k < subCount; k++) {
                    this.subItems[i][k] = reader.readString();
                    this.subCodes[i][k] = reader.readInt();
                    this.subStyles[i][k] = reader.readByte();
                }
            } else {
                this.subItems[i] = null;
                this.subCodes[i] = null;
                this.subStyles[i] = null;
            }
        }

        // When present, one short per row follows; -1 means no icon, and an index whose icon fails
        // to load stays out of imageMap, so that row later gets a null icon.
        boolean hasPerRowImage = reader.readBoolean();
        if (hasPerRowImage) {
            this.imageIndexes = new short[rowCount];
            for (byte i = 0; i < rowCount; i++) {
                this.imageIndexes[i] = reader.readShort();
                if (this.imageIndexes[i] != -1) {
                    Image icon = ImageLoader.loadIcon(this.imageIndexes[i]);
                    if (icon != null) {
                        this.imageMap.put(String.valueOf(this.imageIndexes[i]), icon);
                    }
                }
            }
        }

        // The layout depends on the column count; for example, 3 columns loads
        // /data/ui/commList3.bin.
        this.stack.load("/data/ui/commList" + this.itemCount + ".bin");
        this.stack.pendingDirection = 2;
        
        MenuTable table = (MenuTable) this.stack.getElement(this.stack.currentId);
        table.setTitle(names);
        // Old rows are dropped before the new ones are added, so reloading the menu doesn't stack
        // rows.
        table.clearRows();
        this.stack.moveTo((byte) 0);

        for (int i = 0; i < cellValues.length; i++) {
            ListCell[] cells = new ListCell[this.itemCount];

            for (int j = 0; j < this.itemCount; j++) {
                cells[j] = new ListCell(table);
                // Only the first column gets the icon, the row's image id as format text (an empty
                // id becomes null) and the two colors; the other columns are plain text with -1
                // colors.
                if (j == 0) {
                    Image icon = null;
                    if (hasPerRowImage) {
                        icon = (Image) this.imageMap.get(String.valueOf(this.imageIndexes[i]));
                    }

                    int color1 = 16711680;
                    int color2 = 65280;
                    cells[j].setup(icon, cellColors[i], new String[] { cellValues[i][j] },
                            rowImageIds[i].equals("") ? null : rowImageIds[i], color1, color2, null, false);
                } else {
                    cells[j].setup(null, cellColors[i], new String[] { cellValues[i][j] }, null, -1, -1, null, false);
                }
            }

            table.addRow(cells);
        }

        // Focus moves to the table's anchor and the stage lays out again so the added rows get
        // positions.
        this.stack.moveTo(((Widget) table).anchor);
        this.stack.layout();
    }

    public final void handleKey(int key) {
        if (this.state == 0) {
            // The key reaches the stage first, so the selected row read next already reflects this
            // key's movement.
            this.stack.handleKey(key);
            short selectedIndex = ((MenuTable) this.stack.getElement((byte) 0)).getSelectedRowIndex();

            if (key == -6 || key == -5) {
                if (this.subItems[selectedIndex] == null) {
                    if (this.okLabel != null) {
                        byte flag = this.flags[selectedIndex];

                        // Example: flag 0x15 (bits 0, 2, 4) on confirm clears dialogShown, sets
                        // the wait state and sends closeAfter true with subCode -1.
                        if (((flag >> 4) & 0x01) == 1) {
                            this.context.dialogShown = false;
                        }

                        if (((flag >> 2) & 0x01) == 1) {
                            this.sendChoice(true, (flag & 0x01) == 1, this.itemIds[selectedIndex], -1);
                        }
                    }
                } else {
                    this.state = 1;
                    this.selectedItem = selectedIndex;
                    this.selector = new MenuList(this.subItems[selectedIndex]);
                }
            } else if (key == -7) {
                if (this.subItems[selectedIndex] == null) {
                    if (this.backLabel != null) {
                        byte flag = this.flags[selectedIndex];

                        if (((flag >> 5) & 0x01) == 1) {
                            this.context.dialogShown = false;
                        }

                        if (((flag >> 3) & 0x01) == 1) {
                            this.sendChoice(false, ((flag >> 1) & 0x01) == 1, this.itemIds[selectedIndex], -1);
                        }
                    }
                } else {
                    this.state = 1;
                    this.selectedItem = selectedIndex;
                    this.selector = new MenuList(this.subItems[selectedIndex]);
                }
            }

            // With hasImages set, key -3 requests the previous page and -4 the next, returning
            // right after the send.
            if (this.hasImages) {
                if (key == -3) {
                    if (this.pageNo > 0) {
                        this.sendSimple(true);
                        return;
                    }
                } else if (key == -4 && this.pageNo < this.pageCount) {
                    this.sendSimple(false);
                    return;
                }
            }
        } else if (this.state == 1) {
            this.selector.handleKey(key);
            byte pendingCommand = this.selector.takePendingCommand();

            // -1 means the list reported nothing, -2 closes it back to state 0, and any other
            // value is the index of the chosen sub-option.
            if (pendingCommand != -1) {
                if (pendingCommand == -2) {
                    this.state = 0;
                } else {
                    byte style = this.subStyles[this.selectedItem][pendingCommand];
                    if (((style >> 4) & 0x01) == 1) {
                        this.context.dialogShown = false;
                    }

                    if (((style >> 2) & 0x01) == 1) {
                        // Sub-option choices always send closeAfter false and the sub-option's own
                        // code in place of -1.
                        this.sendChoice(false, ((style >> 1) & 0x01) == 1, this.itemIds[this.selectedItem], this.subCodes[this.selectedItem][pendingCommand]);
                    }
                }
            }

            if (this.selector != null) {
                // The pending command is cleared after each key so one choice is not acted on
                // again on the next key.
                this.selector.clearPendingCommand();
            }
        }
    }

    public final void paint(Graphics g) {
        UiPainter.drawBottomText(this.title, g);

        if (this.state == 0) {
            this.stack.paint(g);
        } else if (this.state == 1) {
            // In state 1 the table is still drawn and the MenuList is painted over it.
            this.stack.paint(g);
            this.selector.paint(g);
        }
    }

    /**
     * Body is closeAfter, itemId, subCode (-1 for a direct row choice), a length byte and the
     * extraData bytes; withDetail only decides whether the wait state is set first. Returns
     * connection.send's result.
     */
    private boolean sendChoice(boolean closeAfter, boolean withDetail, int itemId, int subCode) {
        if (withDetail) {
            this.context.setWaiting(GameApp.WAIT_REQUEST);
        }

        this.context.outputBuffer.rewind();
        this.context.outputBuffer.writeBoolean(closeAfter);
        this.context.outputBuffer.writeInt(itemId);
        this.context.outputBuffer.writeInt(subCode);
        this.context.outputBuffer.writeByte((byte) this.extraData.length);

        for (byte i = 0; i < this.extraData.length; i++) {
            this.context.outputBuffer.writeByte(this.extraData[i]);
        }

        return this.context.connection.send(this.cmdCode, this.context.outputBuffer.toByteArray());
    }

    /**
     * Always sets the wait state and clears dialogShown before sending a one-byte page request.
     */
    private boolean sendSimple(boolean forward) {
        this.context.setWaiting(GameApp.WAIT_REQUEST);
        this.context.dialogShown = false;

        // Writes 2 when forward is true and 3 otherwise; the rewind keeps an earlier request's
        // bytes out of the body.
        int code = forward ? 2 : 3;
        this.context.outputBuffer.rewind();
        this.context.outputBuffer.writeByte((byte) code);
        return this.context.connection.send(this.cmdCode, this.context.outputBuffer.toByteArray());
    }
}
