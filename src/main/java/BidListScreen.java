/*
 * Shows a list of players and their levels sent by the server, and lets the user view one of them
 * or bid on one. A 597 response fills the parallel arrays ids, playerNames and levels, and open
 * builds the table from those arrays. A key in state 0 opens a two-entry menu (state 1), and its
 * second entry opens the amount menu (state 3). A fixed amount raises confirm box 598, and the
 * answer to that box goes to confirmBid. confirmBid sends request 617 with the row, the amount
 * times 100 and the player's id. In state 2 the canvas form gets every key and does all painting,
 * and closing the form rebuilds the list.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BidListScreen extends BaseScreen {
    /**
     * Values: 0 means the list has focus, 1 the view/bid menu is open, 3 the amount menu is open,
     * 2 the canvas form owns keys and painting.
     */
    public byte state = 0;
    private String[] playerNames;
    private int[] ids;
    private int[] levels;
    public long totalGold = 0L;
    public long maxGold;
    /**
     * Table row saved when the view/bid menu opens. It indexes ids, playerNames and levels, so it
     * only has meaning against the arrays of the same 597 response.
     */
    public int selectedIndex = 0;

    public BidListScreen(final GameApp app) {
        super(app);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Every state except 2 draws the bottom title and the popup. The canvas's current menu is
        // drawn on top only in states 1 and 3.
        switch (this.state) {
            default: {
                UiPainter.drawBottomText("八强玩家列表", graphics);
                if (this.popup != null) {
                    this.popup.paint(graphics);
                }
                if ((this.state == 1 || this.state == 3) && this.canvas.currentMenu != null) {
                    this.canvas.currentMenu.paint(graphics);
                }
                return;
            }
            case 2: {
                this.canvas.paintForm(graphics);
                return;
            }
        }
    }

    /** Shows the list; the page opens with it (page 174). */
    public final void open() {
        this.showPopup("/data/ui/commList2.bin");
        final MenuTable list;
        (list = this.canvas.getTable(0)).setTitle(new String[] { "玩家名称", "玩家等级" });
        // One row per player and one cell per table column, but only columns 0 and 1 are filled.
        // The table loaded from commList2.bin must therefore have at least two columns.
        // playerNames and levels must already hold a 597 response.
        final String[][] array = new String[this.playerNames.length][list.getColumnCount()];
        final int[][] array2 = new int[this.playerNames.length][list.getColumnCount()];
        for (int i = 0; i < array.length; ++i) {
            array[i][0] = this.playerNames[i];
            array[i][1] = String.valueOf(this.levels[i]);
            // Every cell in both columns gets the same value.
            array2[i][0] = 14327619;
            array2[i][1] = 14327619;
        }
        list.setRowsFromText(null, array, array2, null);
        // The popup moves to the table's anchor before layout runs, so the layout uses the new
        // position.
        this.popup.moveTo(((Widget) list).anchor);
        this.popup.pendingDirection = 2;
        this.popup.layout();
    }

    /** A touch picks a menu entry, else a row of the list; -1000 when it hits neither. */
    public final int handlePointer() {
        // An open menu takes the touch ahead of the popup.
        if (this.menu != null) {
            return this.menu.pointerPressed();
        }
        if (this.popup != null) {
            return this.popup.updateFocus();
        }
        return -1000;
    }

    @Override
    public final void onKey(final int n) {
        switch (this.state) {
            case 0: {
                // The popup sees every key first, so arrow keys move the table selection before
                // the switch looks for a command.
                this.popup.handleKey(n);
                switch (n) {
                    case -5:
                    case -6: {
                        this.setMenu(new String[] { "查看", "押注" });
                        this.state = 1;
                        // The row is read while the list still has focus; later the menus change
                        // it only through this saved index.
                        this.selectedIndex = this.canvas.getTable(0).getSelectedRow();
                        return;
                    }
                    case -7: {
                        this.sendConfirm();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                this.menu.handleKey(n);
                // Command 0 views the saved row's player by name and id, 1 opens the amount menu,
                // and -2 closes the menu and returns to the list.
                switch (this.menu.takePendingCommand()) {
                    case 0: {
                        this.game.viewPlayer(this.playerNames[this.selectedIndex], this.ids[this.selectedIndex]);
                        return;
                    }
                    case 1: {
                        this.setMenu(new String[] { "一万", "三万", "五万", "其他" });
                        this.state = 3;
                        return;
                    }
                    case -2: {
                        this.state = 0;
                        // the canvas paints its current menu on every state: the closed menu goes from it
                        this.canvas.currentMenu = null;
                        return;
                    }
                    default: {}
                }
                break;
            }
            case 2: {
                this.canvas.dispatchKey(n);
                // The form handles the key first. Any of -7, -6 or -5 then leaves the form and
                // rebuilds the table through open.
                if (-7 == n || -6 == n || -5 == n) {
                    this.state = 0;
                    this.open();
                    return;
                }
                break;
            }
            case 3: {
                this.menu.handleKey(n);
                switch (this.menu.takePendingCommand()) {
                    case 0:
                    case 1:
                    case 2: {
                        // Entries 0 to 2 ask for confirmation with the amount from
                        // amountForOption; for example entry 1 puts 30000 in the question. Entry 3
                        // opens input form 34 instead and does not change state.
                        this.game.messages.addPositionedButton(new StringBuffer().append("是否确定下注").append(amountForOption(this.menu.selected)).append("金币?").toString(), 598, 0);
                        return;
                    }
                    case -2: {
                        this.state = 0;
                        this.canvas.currentMenu = null;
                        return;
                    }
                    case 3: {
                        this.canvas.openInputForm(34, false, null, 0);
                        return;
                    }
                    default: {}
                }
                break;
            }
        }
    }

    /**
     * Maps menu index 0 to 10000, 1 to 30000 and 2 to 50000. Any other index, including 3, gives
     * 0.
     */
    private static int amountForOption(final int n) {
        int n2;
        if (n == 0) {
            n2 = 10000;
        }
        else {
            if (n == 1) {
                return 30000;
            }
            if (n == 2) {
                n2 = 50000;
            }
            else {
                n2 = 0;
            }
        }
        return n2;
    }

    /** The answer to confirm box 598 (MessageScreen). */
    public final void confirmBid() {
        // menu.selected is read again when the box is answered, so the amount menu must still be
        // the current menu. Example: entry 2 sends 50000 * 100 = 5000000, together with the saved
        // row index, not the player's id from ids.
        this.sendBid(this.selectedIndex, amountForOption(this.menu.selected) * 100, ((Actor)this.game.player).id);
    }

    @Override
    public final void onResponseError(final int n) {
        switch (n) {
            case 597: {
                this.switchScreen((short)174);
            }
        }
    }

    @Override
    public final void onResponse(final int n) {
        switch (n) {
            case 597: {
                final int count;
                // Records are stored only when the count is positive. For zero or a negative count
                // the old arrays stay and WAIT_DONE is not raised. An error on 597 falls through
                // to the end of the switch after the screen change.
                if ((count = this.buffer.readInt()) > 0) {
                    this.handleEvent(GameApp.WAIT_DONE);
                    final Vector idList = new Vector();
                    final Vector nameList = new Vector();
                    final Vector levelList = new Vector();
                    // Each record is read in a fixed order: int id, then string name, then int
                    // level. The next loop copies the collected values into arrays of the same
                    // size.
                    for (int i = 0; i < count; ++i) {
                        idList.addElement(new Integer(this.buffer.readInt()));
                        nameList.addElement(this.buffer.readString());
                        levelList.addElement(new Integer(this.buffer.readInt()));
                    }
                    final int size = idList.size();
                    this.ids = new int[size];
                    this.playerNames = new String[size];
                    this.levels = new int[size];
                    for (int i = 0; i < size; ++i) {
                        this.ids[i] = ((Integer) idList.elementAt(i)).intValue();
                        this.playerNames[i] = (String) nameList.elementAt(i);
                        this.levels[i] = ((Integer) levelList.elementAt(i)).intValue();
                    }
                }
            }
        }
    }

    public final boolean sendBid(final int n, final int n2, final int n3) {
        // Rewinding first means the packet holds exactly three ints (row, amount, player id). The
        // result of input.send is returned unchanged.
        this.sharedBuffer.rewind();
        this.sharedBuffer.writeInt(n);
        this.sharedBuffer.writeInt(n2);
        this.sharedBuffer.writeInt(n3);
        return this.input.send(617, this.sharedBuffer.toByteArray());
    }

    @Override
    protected final void resetPanels() {
        // The arrays are dropped here, so open can only run again after a new 597 response has
        // filled them.
        super.resetPanels();
        this.ids = null;
        this.playerNames = null;
        this.levels = null;
        this.selectedIndex = 0;
    }
}
