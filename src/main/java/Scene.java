/*
 * Keeps a queue of server-sent task entries (items), each with a Countdown timer, rotates them in
 * a small round icon near the touch area, and turns a chosen entry into a confirm dialog or a
 * client action. addItem and readPrompt read entries from the session's input buffer. Each
 * paintWheel call drops expired entries, advances the shown entry and paints the icon. openChoice
 * and onKey move mode between 0 (idle), 1 (choice menu) and 2 (dialog), and resetState closes back
 * to 0. loadState copies an entry into the scene's fields, which onKey, executeAction and the send
 * methods then read.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
    private ClientContext game;
    private GameApp session;
    /**
     * 0 means idle, 1 means the choice menu is open, and 2 means the dialog for the loaded entry
     * is open. onKey and paintStar branch on it.
     */
    private byte mode;
    /**
     * startEntry sets 0 or 3 from the entry's kind bits. With 3, key -7 also closes the dialog.
     */
    private byte textAlign;
    private boolean suppressed;
    private boolean visible;
    /**
     * Animation frame for the icon. paintCenter cycles it from 1 up to the frame count of
     * iconFrame.
     */
    private int frame = 0;
    private int iconFrame = 0;
    /**
     * Counts paintWheel calls since showEntry last reset it to 0. The rotation intervals are
     * measured in these calls.
     */
    private byte frameCounter;
    /**
     * Record id of the entry last loaded by loadState, or -1 when none is loaded. paintWheel
     * paints nothing while it is -1.
     */
    private int currentId;
    /**
     * Loaded by loadState from the entry's index, or read by readPrompt. onKey uses it to choose
     * the dialog's confirm behaviour.
     */
    private int actionArg;
    /**
     * Loaded from the entry's progress or read by readActionParams. executeAction dispatches on
     * it, and removeByKey matches entries by it.
     */
    private int actionType;
    private int count;
    private int amount;
    /**
     * Index into timers of the entry whose description the message box shows, or -1. While it is
     * set, paintWheel stops rotating through items.
     */
    private int activeTimer;
    /**
     * Index into items for the rotation used when no timer is active. -1 makes paintWheel pick
     * again, starting after currentId.
     */
    private int selectedIndex;
    private byte subType;
    private byte subValue;
    private Image icon;
    private Image starImage;
    private MenuList choiceMenu;
    /** The entries the choice menu lists, in its order. */
    private TaskRecord[] choices;
    /**
     * TaskRecord entries, newest first, because addItem inserts at index 0.
     */
    private Vector items;
    /**
     * One Countdown per queued entry. Its slot holds the entry's record id, which is how
     * removeTimer and showCurrent find the pair.
     */
    private Vector timers;
    private BattleLog messageBox;
    private String title;
    private String subtitle;
    private String text;
    /**
     * Set once, when the class loads, from the touch position. Every circle and message-box
     * position is measured from this point.
     */
    private static final short circleX = Input.touchX;
    private static final short circleY = (short) (Input.touchY + 5);

    public final void onKey(int keyCode) {
        if (this.mode == 1) {
            this.choiceMenu.handleKey(keyCode);
            byte cmd = this.choiceMenu.takePendingCommand();
            // -1 means no command is pending and -2 closes the menu. Any other value indexes the
            // entries openChoice built the names from (items may expire while the menu is open).
            if (cmd == -1) {
                return;
            }
            if (cmd == -2) {
                resetState();
            } else {
                startEntry(this.choices[cmd]);
            }
        } else if (this.mode == 2) {
            // The confirm keys include 42, which is Canvas.KEY_STAR. resetState runs first, so
            // each action below happens with the dialog already closed.
            if (keyCode == -6 || keyCode == -5 || keyCode == 42) {
                resetState();
                switch (this.actionArg) {
                    // Case 1 reports the entry as done (message 497) and drops it. Cases 2 and 4
                    // send message 498, and only case 2 waits for a reply. Case 3 runs the
                    // client-side action.
                    case 1:
                        this.sendSignal(this.currentId);
                        this.removeById(this.currentId);
                        return;
                    case 2:
                        this.sendCommand(this.currentId, this.actionArg);
                        return;
                    case 3:
                        this.executeAction();
                        return;
                    case 4:
                        this.sendCommand(this.currentId, this.actionArg);
                        break;
                }
                return;
            }
            if (this.textAlign == 3 && keyCode == -7) {
                resetState();
            }
        }
    }

    /**
     * Closes the menu or dialog and returns to screen 10. The star image is dropped, so paintStar
     * loads it again.
     */
    private void resetState() {
        this.mode = (byte) 0;
        // The canvas paints its current menu, so the closed choice menu is taken off it.
        if (this.game.currentMenu == this.choiceMenu) {
            this.game.currentMenu = null;
        }
        this.choiceMenu = null;
        this.starImage = null;
        this.game.setScreen((short) 10, true);
    }

    public final void paintWheel(Graphics g) {
        if (this.visible) {
            // Paints only on screen 12 or when the game reports idle.
            if (this.game.screenId == 12 || this.game.isIdle()) {
                Scene scene = this;
                Enumeration itemEnum = scene.items.elements();
                while (itemEnum.hasMoreElements()) {
                    TaskRecord task;
                    // Drops entries whose tick limit is reached, together with their timers,
                    // before anything picks an entry to show.
                    if ((task = (TaskRecord) itemEnum.nextElement()).tickLimit()) {
                        scene.removeById(task.getRecordId());
                    }
                }
                if (scene.mode == 0) {
                    scene = this;
                    int sz;
                    // The timer rotation runs only while idle (mode 0). A fresh start shows timer
                    // 0. With more than one timer, it moves on once frameCounter passes 80.
                    // showEntry resets the counter, so each timer stays up about 80 calls.
                    if ((sz = scene.timers.size()) > 0) {
                        if (scene.activeTimer == -1) {
                            scene.activeTimer = 0;
                            scene.selectedIndex = -1;
                            scene.showCurrent();
                        }
                        if (sz > 1 && scene.frameCounter > 80) {
                            scene.activeTimer = (scene.activeTimer + 1 + sz) % sz;
                            scene.showCurrent();
                        }
                        for (int i = 0; i < scene.timers.size(); i++) {
                            Countdown ticker;
                            // Expired countdowns are removed. When the last one goes, the message
                            // box is cleared and activeTimer goes back to -1.
                            if ((ticker = (Countdown) scene.timers.elementAt(i)).isExpired()) {
                                scene.timers.removeElementAt(i);
                                if (scene.timers.size() == 0) {
                                    scene.clearActive();
                                }
                            } else {
                                scene.timers.setElementAt(ticker, i);
                            }
                        }
                        scene.frameCounter++;
                    }
                }
                if (this.currentId != -1) {
                    // While a timer is active, its entry and description are painted and the item
                    // rotation below is skipped.
                    if (this.activeTimer != -1) {
                        paintCenter(g);
                        this.messageBox.paint(g);
                        return;
                    }
                    scene = this;
                    int sz2;
                    if ((sz2 = scene.items.size()) >= 1) {
                        int i2;
                        TaskRecord task;
                        if (scene.selectedIndex == -1) {
                            scene.selectedIndex = 0;
                            // Starts at the entry after the current one, wrapping. Example: with 3
                            // items and currentId at index 2, selectedIndex becomes (2+1+3)%3 = 0.
                            // If currentId is not found, it stays 0.
                            for (i2 = 0; i2 < sz2; i2++) {
                                task = (TaskRecord) scene.items.elementAt(i2);
                                if (scene.currentId == task.getRecordId()) {
                                    scene.selectedIndex = (i2 + 1 + sz2) % sz2;
                                    break;
                                }
                            }
                            scene.showEntry((TaskRecord) scene.items.elementAt(scene.selectedIndex));
                        }
                        // Advances every 80 counted calls, but only while idle. If showEntry
                        // opened a dialog, mode is 2 and the rotation holds.
                        if (scene.frameCounter % 80 == 0) {
                            if (scene.mode == 0) {
                                scene.selectedIndex = (scene.selectedIndex + 1 + sz2) % sz2;
                                scene.showEntry((TaskRecord) scene.items.elementAt(scene.selectedIndex));
                            }
                        }
                        scene.frameCounter++;
                    }
                    paintCenter(g);
                    return;
                }
                return;
            }
        }
    }

    private void paintCenter(Graphics g) {
        // Fills a 38-pixel disc, draws the entry's icon inset by 6 pixels, and overlays the
        // animated panel frame.
        g.setColor(2895154);
        g.fillArc(circleX, circleY, 38, 38, 0, 360);
        UiPainter.drawImageIfNotNull(g, this.icon, circleX + 6, circleY + 6, -1);
        // The panel animation is 1 in multiplayer, 0 with no active timer, and 2 while a timer is
        // active.
        if (ClientContext.multiplayer) {
            this.iconFrame = 1;
        } else if (this.activeTimer == -1) {
            this.iconFrame = 0;
        } else {
            this.iconFrame = 2;
        }
        GameUiHelper.dialogPanel.paintFrameAt(g, this.iconFrame, this.frame, circleX + 21, circleY + 20, false, false, null, (byte) 0);
        // Wraps back to 1 after the last frame. Example: with a frame count of 4, frame runs 1, 2,
        // 3, 4, 1, and so on.
        if (this.frame < GameUiHelper.dialogPanel.getFrameType(this.iconFrame)) {
            this.frame++;
        } else {
            this.frame = 1;
        }
    }

    private void clearActive() {
        this.activeTimer = -1;
        this.messageBox.clear();
    }

    public final void paintStar(Graphics g) {
        if (this.mode == 1) {
            this.choiceMenu.paint(g);
        } else if (this.mode == 2) {
            UiPainter.drawChoiceDialog(g, this.subtitle, this.text, this.textAlign);
        }
        if (this.starImage == null) {
            this.starImage = ImageLoader.loadImage("/ui/starBeauty.png");
        }
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the image's bottom-left corner sits at
        // x = screenWidth - 310 on the bottom edge of the screen.
        g.drawImage(this.starImage, GameUiHelper.screenWidth - 310, GameUiHelper.screenHeight, 36);
    }

    /**
     * An empty queue posts an info message and closes. A single entry opens its dialog directly.
     * Two or more open a titled menu that becomes the canvas's current menu.
     */
    public final void openChoice() {
        this.mode = (byte) 0;
        int size = this.items.size();
        String[] names;
        if (size > 0) {
            names = new String[size];
            // The snapshot keeps the indices onKey receives valid even if items changes while the
            // menu is open.
            this.choices = new TaskRecord[size];
            this.items.copyInto(this.choices);
            for (int i = 0; i < size; i++) {
                names[i] = ((TaskRecord) this.items.elementAt(i)).getDescription();
            }
            if (size == 1) {
                startEntry((TaskRecord) this.items.elementAt(0));
                return;
            }
            this.choiceMenu = new MenuList(names, this.title);
            this.game.currentMenu = this.choiceMenu;
            this.mode = (byte) 1;
            return;
        }
        this.session.messages.addInfo("目前没有*键功能");
        resetState();
    }

    /**
     * Reads a record in this order: int id, int index, int kind, byte slot, title string,
     * description string, short action. Kind 3 is followed by the action parameters read by
     * readActionParams.
     */
    public final void addItem() {
        PacketBuffer r = this.session.inputBuffer;
        int id = r.readInt();
        int index = r.readInt();
        int kind = r.readInt();
        byte slot = r.readByte();
        String title = r.readString();
        String desc = r.readString();
        short action = r.readShort();
        TaskRecord task = new TaskRecord(id, index, kind, slot, title, desc, action);
        if (kind == 3) {
            readActionParams();
            // Stores the freshly read action fields on the task, under the same field pairs that
            // loadState later reads back.
            task.setState(this.subType);
            task.setFlag(this.subValue);
            task.setScore(this.count);
            task.setRank(this.amount);
            task.setProgress(this.actionType);
        }
        // Bit 2 of the kind (value 4) marks an entry that is not queued. Its dialog opens at once
        // on screen 12. Example: kind 5 sets bits 0 and 2, so it opens immediately with textAlign
        // 0.
        if ((task.getKind() >>> 2 & 1) == 1) {
            this.startEntry(task);
            this.game.setScreen((short) 12, false);
            return;
        }
        // Queued entries get a Countdown keyed by their record id, so paintWheel can show them and
        // expire them.
        this.items.insertElementAt(task, 0);
        Countdown ticker = new Countdown(this, task.getRecordId(), 0);
        this.timers.addElement(ticker);
    }

    /**
     * Clears the waiting state, then reads a title and an action argument. Only argument 3 does
     * more: an empty title runs the action at once, and any other title opens it as a dialog on
     * screen 12.
     */
    public final void readPrompt() {
        this.session.setWaiting(GameApp.WAIT_DONE);
        String title = this.session.inputBuffer.readString();
        this.actionArg = this.session.inputBuffer.readInt();
        if (this.actionArg == 3) {
            readActionParams();
            if (StringUtil.isEmpty(title)) {
                executeAction();
                return;
            }
            this.mode = (byte) 2;
            this.text = title;
            this.textAlign = (byte) 0;
            this.game.setScreen((short) 12, true);
        }
    }

    public final void removeNext() {
        removeById(this.session.inputBuffer.readInt());
    }

    /**
     * Removes the first entry with this record id. If it was the current entry and no timer is
     * active, selectedIndex is reset so the rotation picks again. The matching timer is removed
     * even when no entry matched.
     */
    private void removeById(int index) {
        Enumeration itemEnum = this.items.elements();
        while (itemEnum.hasMoreElements()) {
            TaskRecord task;
            if ((task = (TaskRecord) itemEnum.nextElement()).getRecordId() == index) {
                this.items.removeElement(task);
                if (this.currentId == index && this.activeTimer == -1) {
                    this.selectedIndex = -1;
                }
            } else {
                continue;
            }
            // Stops the enumeration right after the Vector has been changed.
            break;
        }
        removeTimer(index);
    }

    /**
     * Matches on the entry's progress, which loadState treats as the action type, instead of on
     * its record id.
     */
    public final void removeByKey(int index) {
        Enumeration itemEnum = this.items.elements();
        TaskRecord task = null;
        while (itemEnum.hasMoreElements()) {
            if ((task = (TaskRecord) itemEnum.nextElement()).getProgress() == index) {
                this.items.removeElement(task);
                if (this.currentId == task.getRecordId() && this.activeTimer == -1) {
                    this.selectedIndex = -1;
                }
            } else {
                continue;
            }
            break;
        }
        if (task != null) {
            removeTimer(task.getRecordId());
        }
    }

    public final void executeAction() {
        // Each handled action reports the current entry as done (message 497) and removes it,
        // unless its case clears shouldRemove or suppress was called after loadState. Unlisted
        // action types change nothing and keep the entry.
        boolean shouldRemove = true;
        int subState = 7;
        switch (this.actionType) {
            case 1:
                this.session.sendSetMode(this.amount, (byte) -2);
                shouldRemove = false;
                break;
            case 2:
                this.session.sendTaskQuery(this.amount);
                shouldRemove = false;
                break;
            case 3:
                resetState();
                this.game.resetAction((byte) 9);
                this.game.setTaskId(this.amount);
                this.session.requestSelect(this.amount);
                this.game.fetchPending = true;
                shouldRemove = false;
                break;
            case 4:
                // Maps the sub-type to a page: 0 to 3, 1 to 4, 2 to 6, 3 to 5, and 4 or any other
                // value to 7. It then moves that page's sub-menu slot (subType + 1) to subValue.
                switch (this.subType) {
                    case 0:
                        subState = 3;
                        break;
                    case 1:
                        subState = 4;
                        break;
                    case 2:
                        subState = 6;
                        break;
                    case 3:
                        subState = 5;
                        break;
                    case 4:
                        subState = 7;
                        break;
                }
                this.game.requestPage((short) subState);
                SubMenuItem player = this.game.getSlotById((byte) (this.subType + 1));
                // A page without that sub-menu row (null) just shows.
                if (player != null) {
                    player.handleMove(this.subValue);
                }
                break;
            case 6:
                this.session.sendLeaveTeam();
                break;
            case 7:
                this.game.requestPage((short) 15);
                break;
            case 8:
                this.game.requestPage((short) 36);
                break;
            case 9:
                this.session.sendSkip(this.amount);
                break;
            case 10:
                this.game.requestPage((short) 126);
                break;
            case 11:
                this.session.sendStartRequest();
                break;
            case 12:
                this.game.setScreen((short) 21, true);
                this.game.pageIndex2 = 1;
                this.game.refreshList();
                break;
            case 13:
                this.game.setScreen((short) 99, true);
                break;
            case 14:
                break;
            case 15:
                // Resets the session's row span to 1 before sending it.
                this.session.rowSpan = 1;
                this.session.sendRowSpanIndex(this.session.rowSpan, (byte) -1);
                break;
            case 16:
                this.game.requestPage((short) 136);
                break;
            case 17:
                this.session.sendTaskAbandon(this.amount);
                break;
            case 18:
                this.game.openInputForm(17, true, null, 0);
                break;
            case 19:
                this.session.requestLineSwitch();
                break;
            case 20:
                this.session.sendQueryNearby();
                break;
            case 22:
                this.session.requestSkillRefresh();
                break;
            case 23:
                this.game.requestPage((short) 168);
                break;
            case 24:
                // The auction house (the market page), when it is shown, asks for its list again.
                if (this.session.bidPanel != null && this.session.page == this.session.bidPanel) {
                    this.session.apply();
                }
                shouldRemove = false;
                break;
            case 25:
                this.session.requestResetSkills();
                shouldRemove = false;
                break;
            case 26:
                this.game.select((byte) -1);
                break;
            case 27:
                if (this.session.battle != null) {
                    this.session.battle.handleEvent((byte) 18);
                    break;
                }
                break;
            case 28:
                shouldRemove = false;
                this.game.requestPage(GameApp.PAGE_GUILD);
                break;
            default:
                shouldRemove = false;
                break;
        }
        if (!this.suppressed && shouldRemove) {
            sendSignal(this.currentId);
            removeById(this.currentId);
        }
    }

    /**
     * Reads the parameters for the action type just read. Their layout depends on the type, and
     * types not listed carry no fields. For types 1, 5, 6, 9 and 17, the first int also becomes
     * the session id.
     */
    public final void readActionParams() {
        this.actionType = this.session.inputBuffer.readInt();
        switch (this.actionType) {
            case 1:
            case 17:
                this.count = this.session.inputBuffer.readInt();
                this.amount = this.session.inputBuffer.readInt();
                this.session.sessionId = this.count;
                return;
            case 2:
            case 3:
                this.amount = this.session.inputBuffer.readInt();
                return;
            case 4:
                this.subType = this.session.inputBuffer.readByte();
                this.subValue = this.session.inputBuffer.readByte();
                return;
            case 5:
            case 6:
                this.count = this.session.inputBuffer.readInt();
                this.session.sessionId = this.count;
                return;
            case 9:
                this.count = this.session.inputBuffer.readInt();
                this.amount = this.session.inputBuffer.readInt();
                this.session.sessionId = this.count;
                return;
            case 24:
                // Type 24 carries no fields. It only marks the dialog as shown on the session.
                this.session.dialogShown = true;
                return;
            default:
                return;
        }
    }

    /**
     * Sends message 498 carrying the id. Command 2 first puts the session into the
     * waiting-for-reply state. The send result is returned, and the callers here ignore it.
     */
    private boolean sendCommand(int costId, int cmd) {
        if (cmd == 2) {
            this.session.setWaiting(GameApp.WAIT_REQUEST);
        }
        this.session.outputBuffer.reset();
        this.session.outputBuffer.writeInt(costId);
        return this.session.connection.send(498, this.session.outputBuffer.toByteArray());
    }

    /**
     * Sends message 497 carrying the record id, which executeAction and onKey use to report an
     * entry as done.
     */
    private boolean sendSignal(int recordId) {
        this.session.outputBuffer.reset();
        this.session.outputBuffer.writeInt(recordId);
        return this.session.connection.send(497, this.session.outputBuffer.toByteArray());
    }

    /**
     * Copies the entry into the scene's fields, the inverse of the setters called in addItem. It
     * also clears suppressed, so a suppress call affects only the entry loaded last.
     */
    private void loadState(TaskRecord task) {
        this.currentId = task.getRecordId();
        this.actionArg = task.getIndex();
        this.actionType = task.getProgress();
        this.count = task.getScore();
        this.amount = task.getRank();
        this.subType = task.getState();
        this.subValue = task.getFlag();
        this.suppressed = false;
    }

    /**
     * Opens the entry as a dialog. Bit 0 of the kind gives textAlign 0 and takes precedence over
     * bit 1, which gives 3. With neither bit set, the previous textAlign is kept.
     */
    private void startEntry(TaskRecord task) {
        loadState(task);
        this.mode = (byte) 2;
        this.text = task.getTitle();
        byte kind = (byte) (task.getKind() & 3);
        if ((kind & 1) == 1) {
            this.textAlign = (byte) 0;
        } else if ((kind >>> 1 & 1) == 1) {
            this.textAlign = (byte) 3;
        }
    }

    /**
     * Loads the entry and its icon, and restarts frameCounter for the rotation timing. Entries
     * with kind bit 2 also open their dialog.
     */
    private void showEntry(TaskRecord task) {
        loadState(task);
        this.icon = ImageLoader.loadIcon((short) task.getCount());
        if ((task.getKind() >>> 2 & 1) == 1) {
            startEntry(task);
        }
        this.frameCounter = 0;
    }

    /**
     * Finds the entry whose record id matches the active timer's slot, shows it, and puts its
     * description in the message box beside the circle.
     */
    private void showCurrent() {
        int targetId = ((Countdown) this.timers.elementAt(this.activeTimer)).slot;
        TaskRecord task = null;
        int sz;
        if ((sz = this.items.size()) > 0) {
            for (int i = 0; i < sz; i++) {
                TaskRecord t = (TaskRecord) this.items.elementAt(i);
                if (targetId == t.getRecordId()) {
                    task = t;
                    break;
                }
            }
        }
        showEntry(task);
        String desc = task.getDescription();
        this.messageBox.show(desc, (short) (circleX + 10), circleY, (byte) 3);
    }

    /**
     * Empties both queues and closes any open menu while keeping the scene usable. release also
     * drops its references, after which the scene cannot be used again.
     */
    public final void reset() {
        this.activeTimer = -1;
        this.currentId = -1;
        this.icon = null;
        if (this.choiceMenu != null) {
            this.choiceMenu.release();
            this.game.currentMenu = null;
            this.choiceMenu = null;
            this.mode = (byte) 0;
        }
        if (this.messageBox != null) {
            this.messageBox.release();
        }
        this.timers.removeAllElements();
        this.items.removeAllElements();
        this.starImage = null;
    }

    public final void release() {
        reset();
        this.messageBox = null;
        this.items = null;
        this.timers = null;
        this.session = null;
        this.game = null;
        this.subtitle = null;
        this.title = null;
    }

    /**
     * Removes the timer for this record id. If it was the active one and timers remain, the next
     * index wraps. Example: with three timers, removing active index 1 leaves two, and activeTimer
     * becomes (1+1+2)%2 = 0. An empty list clears the active state.
     */
    private void removeTimer(int id) {
        Enumeration timerEnum = this.timers.elements();
        int tmp = this.timers.size();
        int index = 0;
        while (timerEnum.hasMoreElements()) {
            Countdown timer;
            if ((timer = (Countdown) timerEnum.nextElement()).slot == id) {
                this.timers.removeElement(timer);
                if (this.activeTimer == index && (tmp = this.timers.size()) > 0) {
                    this.activeTimer = (this.activeTimer + 1 + tmp) % tmp;
                    showCurrent();
                }
                break;
            } else {
                index++;
            }
        }
        if (this.timers.size() == 0) {
            clearActive();
        }
    }

    public final void setTitle(String t) {
        this.title = t;
    }

    public final void setSubtitle(String s) {
        this.subtitle = s;
    }

    /**
     * Keeps executeAction from reporting and removing the entry loaded last.
     */
    public final void suppress(boolean o) {
        this.suppressed = true;
    }

    /**
     * Starts idle and visible, with no current entry and no active timer. The game context is
     * taken from the session.
     */
    public Scene(GameApp session) {
        this.session = session;
        this.game = this.session.clientContext;
        this.items = new Vector();
        this.timers = new Vector();
        this.messageBox = new BattleLog((short) 160);
        this.activeTimer = -1;
        this.currentId = -1;
        this.mode = (byte) 0;
        this.visible = true;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
