/*
 * Runs the in-game command menu over a tree of TreeNode categories. cells holds one root per
 * category and items holds the rows on show, which buildMenu turns into a MenuList. handleKey and
 * getSelectedIndex send input to an open dialog first, else to the menu. A chosen row then opens
 * its children, follows its link, or runs executeCommand followed by a per-id page request or
 * screen change. executeCommand acts on game.target, or on the chosen chat line on screen 21, and
 * can open the item dialog whose result applyChoice handles. cells and items must be set before
 * buildMenu or any key.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController
{
    // ─── Injected Services ──────────────────────────────────────
    private GameApp game;
    /**
     * Taken from game.clientContext at construction; it carries the screen id, dialog mode and
     * page requests used throughout.
     */
    private ClientContext gameState;

    // ─── State ──────────────────────────────────────────────────
    private byte selectedIndex = -1;   // currently selected group index

    // ─── Menu Data ──────────────────────────────────────────────
    private TreeNode[] items;  // menu items
    private TreeNode[] cells;   // menu categories
    private boolean refreshPending = false; // true when items are re-resolved from cells on the next build

    // ─── Menu UI ─────────────────────────────────────────────────
    private MenuList menu;           // current menu
    private MenuList dialog;         // current dialog

    private byte phase; // selects how dialog choices are handled

    /**
     * The page of each tab (type ids 42 to 47), as the task wheel opens them (Scene action 4):
     * tab 0 page 0, tab 1 the bag (page 3), tabs 2 to 5 pages 4, 6, 5 and 7.
     */
    private static final short[] TAB_PAGES = {0, 3, 4, 6, 5, 7};

    public MenuController(GameApp game)
    {
        this.game = game;
        this.gameState = game.clientContext;
    }

    public final void draw(Graphics g)
    {
        // An open dialog is drawn instead of the menu; any exception while painting is caught and
        // dropped here.
        try {
            if (dialog != null) {
                dialog.paint(g);
                return;
            }
            if (menu != null)
                menu.paint(g);
        } catch (Exception ignored) {}
    }

    public final TreeNode[] getItems()
    {
        return items;
    }

    // ─── Menu Builder ───────────────────────────────────────────
    public final void buildMenu()
    {
        // items must hold at least one row: its first row gives the group and level the current
        // list belongs to.
        short group = items[0].getGroup();
        // When set, items are looked up afresh in cells: the top-level children of cells[level]
        // for group -1, else the children of that group's node.
        if (refreshPending) {
            int level = items[0].getLevel();
            if (group != -1)
                items = cells[level].findChild(group).getChildren();
            else
                items = cells[level].getChildren();
        }

        String[] labels = new String[items.length];
        byte[] skipIndices = new byte[items.length];  // -1 where the item is loaded, else its own index

        for (byte i = 0; i < skipIndices.length; i++) {
            labels[i] = items[i].getLabel();
            // Example: first row loaded and second not gives skipIndices {-1, 1}.
            skipIndices[i] = items[i].isLoaded() ? -1 : i;
        }
        menu = new MenuList(labels);
        menu.skipIndices = skipIndices;
        // Each rebuild starts on the first row.
        menu.selected = 0;
    }

    // ─── Input ──────────────────────────────────────────────────
    public final void handleKey(int key)
    {
        // While a dialog is open it takes every key and its result is applied at once. Otherwise
        // the menu reads the key and yields one command: -1 none, -2 back, -3 level too low, or
        // any other value as the chosen row's index.
        try {
            // delegated input — dialog first
            if (dialog != null) {
                dialog.handleKey(key);
                applyChoice();
                return;
            }

            // menu nav
            if (menu == null) {
                // With no menu built, any key goes to screen 10.
                this.sendAction((byte)10, true);
                return;
            }

            menu.handleKey(key);
            byte cmd = menu.takePendingCommand();

            // dispatch
            switch (cmd) {
                case -1:
                    return;
                case -2: {
                    // back
                    int level = items[0].getLevel();
                    short id;
                    // Back inside a group climbs one level: the group's node is found in
                    // cells[level] and its own group is shown, or the top-level rows when that is
                    // -1.
                    if ((id = items[0].getGroup()) != -1) {
                        TreeNode item;
                        if ((id = (item = cells[level].findChild(id)).getGroup()) != -1)
                            items = cells[level].findChild(id).getChildren();
                        else
                            items = cells[level].getChildren();
                        buildMenu();
                        return;
                    }
                    // Back at the top closes the menu; on screen 21 only dialogMode is reset,
                    // elsewhere screen 10 is shown.
                    closeMenu();
                    if (gameState.screenId == 21)
                        gameState.dialogMode = 0;
                    else
                        this.sendAction((byte)10, true);
                    return;
                }
                case -3:
                    // Rows the player's level does not yet allow only add this info message.
                    game.messages.addInfo("你的级别不够，请继续练级！");
                    return;
            }
            // leaf selected → check if it opens a submenu
            int i = cmd;
            TreeNode item = items[i];
            TreeNode[] children;
            // A row with children opens them as the new list and a row with a link opens it; only
            // a plain leaf reaches executeCommand.
            if (null != (children = item.getChildren())) {
                items = children;
                buildMenu();
                return;
            }
            if (item.hasLink()) {
                game.openLink(item.getTypeId(), item.getLinkId());
                return;
            }
            short itemId;
            // executeCommand always runs first; this switch adds server requests and screen
            // changes for the same type id. Cases 2 and 20 return without either.
            // tasks.removeByKey takes the task wheel's action type (Scene.executeAction) that
            // opens the same screen: a task notification that points there leaves the wheel.
            executeCommand(itemId = item.getTypeId());
            switch (itemId) {
                case 2:
                    game.closeAll();
                    return;
                case 20:
                    return;
                case 4:
                    this.sendCommand((short)0);
                    break;
                case 5:
                    this.sendCommand((short)17);
                    break;
                case 6:
                    this.sendCommand((short)16);
                    break;
                case 30:
                    this.sendCommand((short)126);
                    game.tasks.removeByKey(10);
                    break;
                case 31:
                    this.sendCommand((short)15);
                    break;
                case 32:
                    this.sendCommand((short)32);
                    break;
                case 33:
                    this.sendCommand(GameApp.PAGE_FAMILY);
                    break;
                case 35:
                    this.sendCommand((short)30);
                    break;
                case 36:
                    this.sendCommand((short)36);
                    game.tasks.removeByKey(8);
                    break;
                case 37:
                    this.sendCommand((short)15);
                    game.tasks.removeByKey(7);
                    break;
                case 15:
                    gameState.combatFlag = true;
                    this.sendAction((byte)99, true);
                    game.tasks.removeByKey(13);
                    break;
                case 18:
                    this.sendAction((byte)21, true);
                    game.tasks.removeByKey(12);
                    break;
                case 26:
                    gameState.enabledSlots[2] = true;
                    this.sendCommand((short)3);
                    game.tasks.removeByKey(4);
                    break;
                case 27:
                    this.sendCommand((short)4);
                    game.tasks.removeByKey(4);
                    break;
                case 25:
                    this.sendCommand((short)7);
                    game.tasks.removeByKey(4);
                    break;
                case 10:
                    this.sendCommand((short)42);
                    break;
                case 28:
                    this.sendCommand((short)5);
                    game.tasks.removeByKey(4);
                    break;
                case 29:
                    this.sendCommand((short)6);
                    game.tasks.removeByKey(4);
                    break;
                case 11:
                    // With an empty party only the message is shown and no request is sent.
                    if (game.party.size() <= 0) {
                        game.messages.addInfo("你还没有在队伍中");
                        return;
                    }
                    this.sendCommand((short)21);
                    break;
            }
        }catch (Exception e){ e.printStackTrace(); }
    }

    // ─── Pointer ────────────────────────────────────────────────
    public final int getSelectedIndex()
    {
        // Pointer counterpart of handleKey: an open dialog takes the tap and its result is
        // applied; with no dialog, menu must be non-null. Returns what the list's pointerPressed
        // gives.
        int selected;
        if (dialog != null) {
            selected = dialog.pointerPressed();
            applyChoice();
        }
        else {
            selected = menu.pointerPressed();
        }
        return selected;
    }

    // ─── Cleanup ────────────────────────────────────────────────
    public final void dispose()
    {
        // Releases every node in items and cells and clears their slots; game and gameState are
        // then null, so no other method can be used afterwards.
        closeMenu();
        for (int i = 0; items != null && i < items.length; ++i) {
            if (items[i] != null) items[i].release();
            items[i] = null;
        }
        for (int i = 0; cells != null && i < cells.length; ++i) {
            if (cells[i] != null) cells[i].release();
            cells[i] = null;
        }
        game = null;
        gameState = null;
    }

    private void closeMenu()
    {
        if (menu != null) { menu.release(); menu = null; }
    }

    public final void setItems(TreeNode[] items)
    {
        this.items = items;
    }

    public final void setRefreshPending(boolean pending)
    {
        refreshPending = true;
    }

    public final void selectGroup(byte index, boolean force)
    {
        // Switches only when the group changes or force is set; the menu is not rebuilt here, so
        // buildMenu must follow for the new rows to show.
        if (force || this.selectedIndex != index) {
            selectedIndex = index;
            items = cells[selectedIndex].getChildren();
        }
    }

    public final void setCells(TreeNode[] cells)
    {
        this.cells = cells;
    }

    public final void setCell(int index, TreeNode cell)
    {
        // cells must already be set and index must lie inside it.
        cells[index] = cell;
    }

    // ─── Command Handlers ───────────────────────────────────────

    public final void executeCommand(short id)
    {
        // Target id, name and kind (Entity.mode), with -1, null and -1 when nothing is targeted.
        // On screen 21 the chosen chat line's values override them: its sender is a player (3).
        int x = -1;
        String name = null;
        byte kind = -1;
        if (game.target != null) {
            x = ((Actor) game.target).id;
            name = ((Actor) game.target).name;
            kind = game.target.mode;
        }
        if (gameState.screenId == 21 && gameState.textBlock != null) {
            name = gameState.choiceText;
            x = gameState.textBlock.state;
            kind = 3;
        }
        // Entries sent with game.sendMenuCommand are carried out by the server, which answers with
        // a notice: the client has no screen of its own for them.
        switch (id) {
            // Id 13 also unlocks selection on gameState once sent.
            case 13:
                game.sendMenuCommand(id, x, kind, name);
                gameState.selectionLocked = false;
                break;
            case 86:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 87:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 88:
                game.sellItem(x);
                break;
            case 89:
                game.trade(name, x);
                break;
            // Ids 42 to 47 map straight to tabs 0 to 5; for example id 44 opens tab 2. A tab is a
            // page (TAB_PAGES).
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                this.sendCommand(TAB_PAGES[id - 42]);
                break;
            case 51:
                game.openSettings();
                break;
            case 61:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 69:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 70:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 55:
                game.addFriend(true, name);
                break;
            case 52: {
                String choice;
                // Outside screen 21 the reply goes to the last private sender in the chat box, or
                // the target's name when there is none. On screen 21 it goes to the chosen chat
                // line's sender.
                if (gameState.screenId != 21)
                    choice = this.lastPrivateSender(name);
                else
                    choice = name;
                gameState.setChoice(choice);
                break;
            }
            case 56:
                game.inviteToTeam(name);
                break;
            case 57:
                // Ids 57 to 59 read game.target directly rather than x, kind and name, so a target
                // is required and the screen-21 chat line does not apply; 58 and 59 also go to
                // screen 10.
                game.sendMenuCommand(id, ((Actor) game.target).id, game.target.mode, ((Actor) game.target).name);
                break;
            case 58:
                game.sendMenuCommand(id, ((Actor) game.target).id, game.target.mode, ((Actor) game.target).name);
                this.sendAction((byte)10, true);
                break;
            case 59:
                game.sendMenuCommand(id, ((Actor) game.target).id, ((Entity) game.target).mode, ((Actor) game.target).name);
                this.sendAction((byte)10, true);
                break;
            case 49:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 62:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 63:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 64:
                game.addBlacklist(true, name);
                break;
            case 67:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 71:
                // Id 71 does nothing here, and the caller's switch has no case for it either.
                return;
            case 78:
                gameState.requestPage((short)149);
                break;
            case 0:
                // Returns to the main view and queues screen 2 as the next one.
                game.returnToMain();
                game.nextScreen = 2;
                break;
            case 9:
                game.showStatus();
                break;
            case 17:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 21:
                game.messages.clearAll();
                game.closeAll();
                break;
            case 34: {
                // Both static list flags are cleared before the request goes out.
                ClientContext.listPinned = false;
                ClientContext.listFiltered = false;
                game.sendMenuCommand(id, x, kind, name);
                break;
            }
            case 22:
                game.showHelp();
                break;
            case 53:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 83:
                gameState.goBack();
                break;
            case 94:
                // Ids 94, 95 and 97 put gasScreen in states 0, 1 and 3; 94 sends a select of -1,
                // and the other two request page 175.
                game.gasScreen.setState((byte)0);
                game.gasScreen.sendSelect((byte)-1);
                break;
            case 95:
                game.gasScreen.setState((byte)1);
                gameState.requestPage((short)175);
                break;
            case 97:
                game.gasScreen.setState((byte)3);
                gameState.requestPage((short)175);
                break;
            case 65: {
                byte filterIdx;
                // Acts on the channel of the chosen chat line, so textBlock must be set. If that
                // channel's toggle in set 1 is on, it is turned off and reported. An already-off
                // toggle, or a channel with no toggle, only gives a message.
                if ((filterIdx = GameUiHelper.findTypeIndex(gameState.textBlock.paletteIndex)) != -1) {
                    if (GameUiHelper.isToggleOn((byte)1, filterIdx)) {
                        GameUiHelper.setToggle((byte)1, filterIdx, false);
                        game.messages.addInfo("屏蔽" + GameUiHelper.optionTable[1][filterIdx][0] + "频道");
                        return;
                    }
                    game.messages.addInfo("已经屏蔽过该频道");
                }
                else
                    game.messages.addInfo("此频道不能屏蔽");
                break;
            }
            case 77:
                gameState.requestPage((short)53);
                break;
            case 39:
                game.openTrade();
                break;
            case 50:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 68:
                game.openMail();
                break;
            case 40: {
                // Choosing a role again is refused during battle; otherwise dialogMode 1 and the
                // Loader instance are set. Id 41 does the same with mode 2 to leave the game.
                if (game.player.battleState != 0) {
                    game.messages.addInfo("战斗中不能重选角色");
                    return;
                }
                gameState.dialogMode = 1;
                gameState.loader = Loader.getInstance();
                break;
            }
            case 41: {
                if (game.player.battleState != 0) {
                    game.messages.addInfo("战斗中不能退出游戏");
                    return;
                }
                gameState.dialogMode = 2;
                gameState.loader = Loader.getInstance();
                break;
            }
            case 81:
                game.openRanking();
                break;
            case 91:
                game.sendMenuCommand(id, x, kind, name);
                this.sendAction((byte)10, true);
                break;
            case 92:
                game.sendMenuCommand(id, x, kind, name);
                this.sendAction((byte)10, true);
                break;
            case 80:
                break;
            case 48:
                this.sendCommand(GameApp.PAGE_GUILD);
                break;
            case 76: {
                // Outside screen 21, the room is entered with the target id. On screen 21 the
                // chat line's sender is let go once taken.
                if (gameState.screenId == 21 && gameState.textBlock != null) {
                    x = gameState.textBlock.state;
                    game.clientContext.clearSelection();
                }
                game.sendMenuCommand(id, x, kind, name);
                break;
            }
            case 90:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 84:
                gameState.requestPage((short)46);
                break;
            case 85:
                gameState.requestPage((short)45);
                break;
            case 73:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 74:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 75:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 79:
                game.sendMenuCommand(id, x, kind, name);
                gameState.previousScreen = gameState.screenId;
                break;
            case 38:
                this.sendCommand(GameApp.PAGE_MARKET);
                break;
            case 98:
                game.sendMenuCommand(id, x, kind, name);
                break;
            case 66: {
                // Opens the item dialog. phase 1 tells applyChoice how to read its result, its
                // rows are the chat line's item names mapped to their ids, and dialogMode 3 marks
                // it open. While it exists, draw and every key go to it.
                phase = 1;
                switch (phase) {
                    case 1: {
                        dialog = new MenuList(gameState.textBlock.getItemNames());
                        dialog.setIndexMap(gameState.textBlock.getItemIds());
                        gameState.dialogMode = 3;
                        break;
                    }
                }
                break;
            }
        }
    }

    private void applyChoice()
    {
        byte result;
        // -1 means the dialog has no choice yet, so nothing changes.
        if ((result = dialog.takePendingCommand()) == -1) return;
        switch (phase) {
            case 1: {
                switch (result) {
                    case -2: {
                        // Back closes the dialog and clears dialogMode, handing keys back to the
                        // menu.
                        dialog.release();
                        dialog = null;
                        gameState.dialogMode = 0;
                        break;
                    }
                    default: {
                        TextBlock block = gameState.textBlock;
                        ItemEntry[] items = block.items;
                        int i = result;
                        // result is used as an index into block.items, so it must stay inside
                        // that array. The item's details are asked for by its id.
                        game.requestItemInfo((byte) 4, items[i].tier, items[i].power);
                        ItemEntry item;
                        // Keeps the item's name, id, slot, level and hidden flag on game, resets
                        // ClientContext.infoScroll and loads its icon; the dialog stays open for
                        // further picks.
                        game.selectedItemName = (item = items[i]).getDisplayName();
                        game.selectedItemId = item.power;
                        game.selectedSlot = item.slot;
                        game.selectedLevel = item.level;
                        game.selectedHidden = item.hidden;
                        ClientContext.infoScroll = 0;
                        game.loadIcon(item.tier, item.power);
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * The sender of the last private line (channel 6 of Catalog.labels) still in the chat box
     * that is not the role's own; fallback when there is none.
     */
    private String lastPrivateSender(String fallback)
    {
        // Scans from the newest line back, so the most recent private sender wins; lines from the
        // player's own id or with an empty prefix are skipped.
        for (int i = game.msgTexts.size() - 1; i >= 0; i--) {
            TextBlock line = (TextBlock) game.msgTexts.elementAt(i);
            if (line.paletteIndex == 6 && line.state != game.player.id && !StringUtil.isEmpty(line.prefix))
                return line.prefix;
        }
        return fallback;
    }
    /**
     * Page requests and screen changes both go through gameState.
     */
    private void sendCommand(short id) { gameState.requestPage(id); }
    private void sendAction(byte id, boolean safe) { gameState.setScreen((short) id, true); }

    public final void resetIndex(byte index)
    {
        selectedIndex = (byte) -1;
    }

    public final byte countItems()
    {
        // Number of categories, 0 before setCells.
        return (byte) (cells == null ? 0 : cells.length);
    }

    public final void feedKey(int key)
    {
        // Unlike handleKey, nothing is dispatched here, and menu must already exist.
        menu.handleKey(key);
    }

    // ---- cross ----
    /**
     * Points at a row of the open menu without choosing it: key is the number key that picks
     * the row (49 '1' the first, up to 57 '9'), as MenuList numbers its rows; a key with no such
     * row changes nothing. With no menu built, or when the canvas asks for it afresh
     * (waitingCommand), the first group opens first. The tutorial uses it to show the row to
     * choose.
     */
    public final void openMenu(int key)
    {
        if (menu == null || gameState.waitingCommand) {
            gameState.waitingCommand = false;
            game.openMenu((byte) 0, (byte) -1);
        }
        // The last row is back, which no number key picks.
        if (menu != null && key - 49 >= 0 && key - 49 <= menu.count - 2)
            menu.selected = (byte) (key - 49);
    }
}
