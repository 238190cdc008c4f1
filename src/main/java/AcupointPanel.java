/*
 * Runs the meridian ("经脉") screen: a row of tabs, one per entry in pointNames, drawn above a ring
 * of dots around a figure, plus a node tree for the open tab where points can be inspected and
 * upgraded. load fills the tab lists and the tree from the session's input buffer, and
 * requestRefresh, applyResult and showDetail read later replies from that same buffer.
 * selectAndSend, tryUpgrade, the key-48 branch of handleKey and requestClose write requests to the
 * output buffer as commands 365, 364, 366 and 367. The byte mode is shared by paint, handleKey and
 * the poll methods: 0 is the tab row, 1 moves a selection through the tree, and 2 shows an option
 * menu over it. A point's level is the type field of the player's matching item, and the cost,
 * requirement and upgrade checks all read it.
 */
import game.data.Catalog;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AcupointPanel {

    /**
     * Both references are set to null when key -7 leaves the panel, so no method may run on this
     * instance after that.
     */
    private ClientContext canvas;
    private GameApp        session;

    /**
     * Tab labels and tab ids, filled in parallel by load. They are static, so every panel instance
     * shares them.
     */
    private static String[] pointNames;
    private static short[] pointIds;
    /**
     * pointIndex is the tab whose data is requested; previousIndex holds the tab before the last
     * move so requestRefresh can restore it when the server refuses.
     */
    private byte pointIndex;
    private byte previousIndex;

    // Maps a negated direction key code to the neighbour slot of a tree node.
    private static final short[] keyIndexMap = new short[]{-1, 0, 2, 3, 1};

    private Image figureImage;

    /**
     * Top-left corner of the ring's bounding box, recomputed on every paint.
     */
    private int centerX;
    private int centerY;
    /**
     * circleSize is the ring's diameter and baseSize its radius. ringOffsets holds (x, y) offset
     * pairs from the ring's centre for dots at 0, 45 and 90 degrees from vertical: {0,103},
     * {73,73} and {103,0}.
     */
    private int circleSize;
    private int baseSize;
    private int innerRadius;
    private int[] ringOffsets;

    /**
     * 0 = tab row, 1 = tree selection, 2 = option menu open; paint, handleKey and pollAction all
     * switch on it.
     */
    private byte mode;

    /**
     * Replaced on each initDetail; selectedId is the decimal string of a node's short id and is
     * parsed back with Short.parseShort when sent.
     */
    private GameContext acupointTree;
    private String selectedId;

    /**
     * menu is non-null only while mode is 2. menuItems has a fixed first entry, plus the title of
     * selectedOption when load received options.
     */
    private MenuList menu;
    private static String[] menuItems;

    /**
     * Indexes titles, descriptions and hints. It is public static, so it persists across panels;
     * it is reset to 0 on exit and after hint 1 is shown.
     */
    public static byte selectedOption;
    private static String[] titles;
    private static String[] descriptions;
    public static String[] hints;

    /**
     * The tab drawn highlighted. It lags pointIndex while a tab request is pending.
     */
    private byte selectedIndex;

    public AcupointPanel(ClientContext canvas) {
        this.pointIndex = 0;
        this.mode = 0;

        this.canvas     = canvas;
        this.session    = canvas.game;
        ImageLoader.loadImage("/ui/jingmaihuoyan.png");
        this.figureImage = ImageLoader.loadImage("/ui/jingmairenxing.png");

        this.circleSize = 200;
        this.baseSize   = 100;
        // With baseSize 100, innerRadius is 70 and ringOffsets becomes {0, 103, 73, 73, 103, 0}.
        this.innerRadius = baseSize * 7 / 10;
        this.ringOffsets = new int[]{ 0, baseSize + 3, innerRadius + 3, innerRadius + 3, baseSize + 3, 0 };
    }

    /**
     * Returns 0 when the player owns no item with this id, otherwise the item's type, which serves
     * as the point's level everywhere in this class.
     */
    private byte getPointLevel(String pointId) {
        ItemInfo entry = session.player.findItem(pointId);
        if (entry == null) return 0;
        return entry.type;
    }

    /**
     * values holds one cost per level and is indexed by the current level. A level equal to its
     * length means the point is full and yields 0, which tryUpgrade treats as the cap. With three
     * costs, level 1 costs values[1] and level 3 costs 0.
     */
    private int getUpgradeCost(String pointId) {
        ServerListData node = (ServerListData) acupointTree.find(pointId);
        byte level = getPointLevel(pointId);
        if (level == node.values.length) return 0;
        return node.values[level];
    }

    public final void paint(Graphics g) {
        UiPainter.drawBottomText("经脉", g);
        if (pointNames != null) {
            int count  = pointNames.length;
            int startX = GameUiHelper.listStartX;
            // The tabs share a fixed 460-pixel strip; with 4 tabs each is 115 wide.
            int width  = 460 / count;
            int h1     = GameUiHelper.cellWidth;
            for (int i = 0; i < count; i++) {
                UiPainter.drawMenuItem(g, pointNames[i], 33, startX + i * width, width, h1,
                                i == selectedIndex, mode == 0, false);
            }
            // Subtracting baseSize centres the 200-pixel circle horizontally on the screen centre;
            // its vertical centre sits 10 pixels above the screen centre.
            centerX = GameUiHelper.centerX - baseSize;
            centerY = GameUiHelper.centerY - (circleSize >> 1) - 10;
            // Four nested discs in two alternating colours, inset by 4, 3, 1 and 0 pixels, leave
            // thin rings around the inner disc.
            g.setColor(2114648);
            g.fillArc(centerX - 4, centerY - 4, circleSize + 8, circleSize + 8, 0, 365);
            g.setColor(1856105);
            g.fillArc(centerX - 3, centerY - 3, circleSize + 6, circleSize + 6, 0, 365);
            g.setColor(2114648);
            g.fillArc(centerX - 1, centerY - 1, circleSize + 2, circleSize + 2, 0, 365);
            g.setColor(1856105);
            g.fillArc(centerX, centerY, circleSize, circleSize, 0, 365);

            int cx = GameUiHelper.centerX;
            int cy = GameUiHelper.centerY - 20;
            // The figure is built from three strips of the image, each drawn once as is and once
            // mirrored beside itself: 16 and 41 pixels wide for the two 31-pixel rows, and 57 wide
            // for the 60-pixel bottom row.
            if (figureImage != null) {
                int ox = cx - 57;
                int oy = cy - 61;
                UiPainter.drawRegionFlags(g, figureImage,  0,  0, 16, 31, ox + 41,      oy, false, false);
                UiPainter.drawRegionFlags(g, figureImage,  0,  0, 16, 31, ox + 41 + 16, oy, true,  false);
                UiPainter.drawRegionFlags(g, figureImage, 16,  0, 41, 31, ox + 16,      oy + 31, false, false);
                UiPainter.drawRegionFlags(g, figureImage, 16,  0, 41, 31, ox + 16 + 41, oy + 31, true,  false);
                UiPainter.drawRegionFlags(g, figureImage,  0, 31, 57, 60, ox,           oy + 62, false, false);
                UiPainter.drawRegionFlags(g, figureImage,  0, 31, 57, 60, ox + 57,      oy + 62, true,  false);
            }

            int dotCx = centerX + baseSize;
            int dotCy = centerY + baseSize;
            // Eight dots at 45-degree steps, clockwise from the top. idx 5 to 7 are left of centre
            // and idx 2 to 6 below it. offsetIdx folds idx onto the three ringOffsets pairs: idx 3
            // is odd and uses pair 1, giving (+73, +73), while idx 6 uses 6 % 4 = 2, giving (-103,
            // 0).
            for (byte idx = 0; idx < 8; idx++) {
                boolean leftSide  = false;
                boolean bottomSide = false;
                if (idx >= 0 && idx <= 4) leftSide = false; else leftSide = true;
                if (idx >= 2 && idx <= 6) bottomSide = true; else bottomSide = false;
                byte offsetIdx = idx;
                if (idx > 2) {
                    offsetIdx = idx % 2 != 0 ? 1 : (byte) (idx % 4);
                }
                int px = leftSide  ? dotCx - ringOffsets[offsetIdx << 1]       : dotCx + ringOffsets[offsetIdx << 1];
                int py = bottomSide ? dotCy + ringOffsets[(offsetIdx << 1) + 1] : dotCy - ringOffsets[(offsetIdx << 1) + 1];
                g.setColor(2048595);
                g.fillArc(px - 5, py - 5, 12, 12, 0, 365);
            }
        }

        UiPainter.drawText("修为:" + session.player.currentExp + "/" + session.player.maxExp,
                        GameUiHelper.listStartX + 10, 252, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);

        // Mode 0 shows power at the right. Modes 1 and 2 show the selected point's upgrade cost
        // there instead, and mode 2 also draws the menu over the tree.
        switch (mode) {
            case 0:
                paintDetail(g);
                UiPainter.drawText("功力:" + session.player.power, 460 + GameUiHelper.listStartX - 5, 252,
                                GameUiHelper.topRight, -1, Colors.PANEL_TEXT, g);
                break;
            case 1:
            case 2:
                UiPainter.drawText("升级消耗:" + getUpgradeCost(selectedId), GameUiHelper.listStartX + 460 - 5, 252,
                                GameUiHelper.topRight, -1, Colors.PANEL_TEXT, g);
                UiPainter.drawCenterBottom("详情", g);
                paintDetail(g);
                if (mode == 2) menu.paint(g);
        }
    }

    /**
     * Draws the tree. Only in mode 1 is the selected node highlighted and given a tooltip box; the
     * other modes pass "-1" as the selected id.
     */
    private void paintDetail(Graphics g) {
        if (acupointTree == null) return;
        if (mode == 1) {
            acupointTree.paintMap(g, session.player.items, GameApp.imageCache, selectedId,
                    ((Actor)session.player).level);

            BaseSerializable node = acupointTree.find(selectedId);
            String combined = node.defaultLabel;
            // The required level grows by costStep for each level. For
            // example, with tier 10, costStep 5 and point level 2, the requirement is 10 + 5 *
            // 2 = 20; at level 0 it is just tier.
            int reqLevel    = node.tier + node.costStep *
                    getPointLevel(node.name);
            String reqLine  = "需要等级:" + reqLevel;
            if (((Actor)session.player).level < reqLevel) {
                // extraData[0] flags the requirement line as met (1) or not (0) for the colouring
                // below. tagNames[0] is overwritten with the requirement text on every paint.
                node.extraData[0] = 0;
            } else {
                node.extraData[0] = 1;
            }
            node.tagNames[0] = reqLine;
            int lineWidth = measureWidth(node.tagNames);
            // The box is centred horizontally on the node's grid position, using 20 pixels per
            // step of state for x and of flags for y.
            int boxX = Layout.panelWidth + node.state * 20 - lineWidth / 2;
            int boxY = 2 + node.flags * 20 + 25;
            int lineCount = 0;
            int[] lineColors = new int[20];
            // Each tag may wrap to several rows; every wrapped row gets one lineColors entry,
            // qualityColors[0] when that tag's extraData flag is 1 and qualityColors[1] otherwise.
            for (int i = 0; i < node.tagNames.length; i++) {
                combined += '/' + node.tagNames[i];
                String txt     = node.tagNames[i];
                int wrapWidth  = lineWidth;
                String[] wrapped = StringUtil.wrap(txt, wrapWidth);
                for (int j = 0; j < wrapped.length; j++) {
                    int metValue = node.extraData[i];
                    if (metValue == 1) {
                        lineColors[lineCount] = GameUiHelper.qualityColors[0];
                    } else {
                        lineColors[lineCount] = GameUiHelper.qualityColors[1];
                    }
                    lineCount++;
                }
            }
            // The label and all tags, joined with '/', are wrapped with '/' passed as the
            // separator; row 0 is drawn as the title.
            String[] display = StringUtil.wrap(combined, GameUiHelper.screenWidth - 30, '/');
            int boxWidth  = lineWidth + 4;
            int boxHeight = GameUiHelper.cellWidth * display.length + 4;
            // Pulls the box back inside a 20-pixel right margin and above the bottom 36 pixels
            // plus 4 of padding.
            if (boxWidth + boxX > GameUiHelper.screenWidth - 20) {
                boxX = GameUiHelper.screenWidth - 20 - boxWidth;
            }
            if (boxY + GameUiHelper.cellWidth * display.length + 4 > GameUiHelper.screenHeight - 36) {
                boxY = GameUiHelper.screenHeight - 36 - 4 - GameUiHelper.cellWidth * display.length;
            }
            UiPainter.queueFillRectMode(boxX, boxY, lineWidth, boxHeight, 3691870);
            // The loop stores i in lineCount and sets the next i to lineCount + 1, so it advances
            // one row at a time. Row 0 uses a fixed colour and row i uses lineColors[i - 1].
            for (byte i = 0; i < display.length; i = (byte) (lineCount + 1)) {
                lineCount = i;
                if (i == 0) {
                    UiPainter.drawText(display[i], boxX + 2, boxY + 1 + i * GameUiHelper.cellWidth,
                            GameUiHelper.topLeft, -1, 7590856, g);
                } else {
                    UiPainter.drawText(display[i], boxX + 2, boxY + 1 + i * GameUiHelper.cellWidth,
                            GameUiHelper.topLeft, -1, lineColors[i - 1], g);
                }
            }
        } else {
            acupointTree.paintMap(g, session.player.items, GameApp.imageCache, "-1",
                    ((Actor)session.player).level);
        }
    }

    /**
     * Keeps a line width plus 4 of padding, capped at screenWidth - 30. A later line replaces the
     * kept value only when its own width is larger than the kept value, padding included.
     */
    private static int measureWidth(String[] lines) {
        int maxW = 0;
        for (int i = 0; i < lines.length; i++) {
            if (maxW < GameUiHelper.smallFont.stringWidth(lines[i])) {
                maxW = GameUiHelper.smallFont.stringWidth(lines[i]) + 4;
            }
        }
        return maxW < GameUiHelper.screenWidth - 30 ? maxW : GameUiHelper.screenWidth - 30;
    }

    // Requests the data of the newly selected meridian.
    private void selectAndSend() {
        // The highlight stays on the old tab until the reply; initDetail then moves it to
        // pointIndex.
        selectedIndex = previousIndex;
        short pointId = pointIds[pointIndex];
        session.setWaiting(GameApp.WAIT_REQUEST);
        // The request body is just the tab's short id, written after rewinding the shared output
        // buffer.
        session.outputBuffer.rewind();
        session.outputBuffer.writeShort(pointId);
        session.connection.send(365, session.outputBuffer.toByteArray());
    }

    /**
     * Checks that the selected point can be raised, then sends command 364 with the point id and
     * selectedOption. State 2 still needs the player's level to reach tier plus current level
     * times costStep. Any failure posts a message and drops back to mode 1 with the menu closed.
     */
    private void tryUpgrade() {
        boolean blocked = false;
        GameContext tree   = acupointTree;
        String pointId     = selectedId;
        Hashtable items    = session.player.items;
        short playerLevel  = ((Actor)session.player).level;

        BaseSerializable node = tree.find(pointId);
        int state = tree.getNodeState(pointId, items, playerLevel);
        boolean canUpgrade = false;
        if (state == 2) {
            int requiredLevel = 0;
            ItemInfo existing = (ItemInfo) items.get(node.name);
            if (existing != null) {
                // Here the required level is tier + level * costStep, which matches the
                // formula used when painting the detail box.
                requiredLevel = node.tier + existing.type * node.costStep;
            } else {
                requiredLevel = node.tier;
            }
            if (playerLevel >= requiredLevel) canUpgrade = true;
        }
        if (canUpgrade) {
            int cost = getUpgradeCost(selectedId);
            // getUpgradeCost returns 0 only when the point is already at its last level.
            if (cost == 0) {
                session.messages.addInfo("已至上限");
                blocked = true;
            } else {
                session.setWaiting(GameApp.WAIT_REQUEST);
                session.outputBuffer.rewind();
                session.outputBuffer.writeShort(Short.parseShort(selectedId));
                session.outputBuffer.writeByte(selectedOption);
                session.connection.send(364, session.outputBuffer.toByteArray());
            }
        } else {
            // The state is read again here. 1 reports an unopened prerequisite point; any other
            // value, including 2 with too low a level, reports the level requirement.
            int rc = acupointTree.getNodeState(selectedId, session.player.items, ((Actor)session.player).level);
            if (rc == 1) {
                session.messages.addInfo("前置穴位没有打通");
                blocked = true;
            } else {
                session.messages.addInfo("等级没有达到");
                blocked = true;
            }
        }
        if (blocked) {
            mode = 1;
            canvas.currentMenu = menu = null;
        }
    }

    /**
     * Reads the panel's opening reply in a fixed order: an option flag, then, if it is 1, two
     * (title, description, hint) triples; a tab count with (name, short id) pairs; the id of the
     * tab to open; then the tree data read by initDetail. initDetail continues from where this
     * stops, so the order cannot change.
     */
    public final void load() {
        session.setWaiting((byte) 0);
        PacketBuffer buf = session.inputBuffer;
        byte hasPoints = buf.readByte();
        if (hasPoints == 1) {
            menuItems    = new String[2];
            menuItems[0] = "点穴";
            titles       = new String[2];
            descriptions = new String[2];
            hints        = new String[2];
            for (byte i = 0; i < 2; i++) {
                titles[i]       = buf.readString();
                descriptions[i] = buf.readString();
                hints[i]        = buf.readString();
            }
            // A stored selectedOption past the received options falls back to 0 before it indexes
            // titles.
            if (selectedOption >= descriptions.length) selectedOption = 0;
            menuItems[1] = titles[selectedOption];
        } else {
            menuItems    = new String[1];
            menuItems[0] = "点穴";
        }

        byte count = buf.readByte();
        pointNames = new String[count];
        pointIds   = new short[count];
        for (byte i = 0; i < pointNames.length; i++) {
            pointNames[i] = buf.readString();
            pointIds[i]   = buf.readShort();
        }

        // If no tab id matches pinId, the first tab is opened.
        short pinId = buf.readShort();
        if (pointIds != null) {
            for (byte i = 0; i < pointIds.length; i++) {
                short id = pointIds[i];
                if (id == pinId) {
                    pointIndex = i;
                    initDetail();
                    return;
                }
            }
        }
        pointIndex = 0;
        initDetail();
    }

    /**
     * On success the reply carries a new tree for pointIndex. On failure the tab index returns to
     * previousIndex and the server's text is shown with a button tied to 367.
     */
    public final void requestRefresh() {
        session.setWaiting((byte) 0);
        PacketBuffer buf = session.inputBuffer;
        boolean success = buf.readByte() == 1;
        if (success) {
            initDetail();
        } else {
            pointIndex = previousIndex;
            String errMsg = buf.readString();
            session.messages.addButton(errMsg, 367);
        }
    }

    /**
     * Must be called with the input buffer at the tree data. After the tree it reads the id of the
     * node to select, and the tab highlight catches up with pointIndex.
     */
    private void initDetail() {
        selectedIndex = pointIndex;
        PacketBuffer buf = session.inputBuffer;
        acupointTree    = new GameContext();
        acupointTree.load(buf);
        session.loadIcons(acupointTree.buildPanel(), true);
        selectedId = String.valueOf(buf.readShort());
    }

    /**
     * Key codes are negative direction and soft keys plus 48, the character code of '0'; mode
     * decides what each one does.
     */
    public final void handleKey(int keyCode) {
        switch (mode) {
            case 0:
                switch (keyCode) {
                    // -7 leaves for screen 11 and drops the references and static arrays; session
                    // and canvas are null afterwards, so this panel cannot handle further calls.
                    case -7:
                        canvas.setScreen((short) 11, true);
                        session.pendingPanel = null;
                        session = null;
                        canvas  = null;
                        acupointTree = null;
                        figureImage  = null;
                        ringOffsets  = null;
                        menuItems    = null;
                        hints        = null;
                        descriptions = null;
                        titles       = null;
                        pointIds     = null;
                        selectedOption = 0;
                        return;
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                        mode = 1;
                        break;
                    // -4 and -3 step to the next or previous tab and wrap at both ends: with three
                    // tabs, -4 from tab 2 gives 0 and -3 from tab 0 gives 2.
                    case -4:
                        previousIndex = pointIndex;
                        pointIndex = (byte) (pointIndex + 1);
                        if (pointIndex >= pointNames.length) pointIndex = 0;
                        selectAndSend();
                        break;
                    case -3:
                        previousIndex = pointIndex;
                        pointIndex = (byte) (pointIndex - 1);
                        if (pointIndex < 0) pointIndex = (byte) (pointNames.length - 1);
                        selectAndSend();
                        break;
                }
                break;
            case 1:
                // Looked up before the key is known; only the direction keys that fall through to
                // the neighbour step use it.
                ServerListData node = (ServerListData) acupointTree.nodeMap.get(selectedId);
                switch (keyCode) {
                    case -7:
                        mode = 0;
                        return;
                    case -6:
                        // When option entries were received, -6 opens a menu of the fixed action
                        // and the current option's title; otherwise it upgrades at once, as -5
                        // does.
                        boolean hasMenu = menuItems.length >= 2;
                        if (hasMenu) {
                            menuItems[1] = titles[selectedOption];
                            menu = new MenuList(menuItems);
                            canvas.currentMenu = menu;
                            mode = 2;
                        } else {
                            tryUpgrade();
                        }
                        return;
                    case -5:
                        tryUpgrade();
                        return;
                    case -4:
                    case -3:
                    case -2:
                        break;
                    case -1:
                        // When selectedId equals the key getSelectedKey returns, -1 goes back to
                        // the tabs; on any other node it moves like the other direction keys.
                        String center = acupointTree.getSelectedKey();
                        if (center != null && selectedId.equals(center)) {
                            mode = 0;
                            return;
                        }
                        break;
                    case 48:
                        // Only state 2 sends the detail request (command 366), after storing the
                        // target id, label, icon and a zero offset in the session. State 0 reports
                        // too low a character level, and any other state reports an unopened
                        // prerequisite.
                        byte state = acupointTree.getNodeState(selectedId, session.player.items, ((Actor)session.player).level);
                        if (state == 2) {
                            String name = selectedId;
                            ClientContext.infoScroll = 0;
                            session.setWaiting(GameApp.WAIT_REQUEST);
                            session.targetId = Integer.parseInt(name);
                            BaseSerializable target2 = acupointTree.find(name);
                            session.targetText   = target2.defaultLabel;
                            session.detailIcon   = target2.rank;
                            session.targetOffset = 0;
                            session.outputBuffer.rewind();
                            session.outputBuffer.writeShort(Short.parseShort(name));
                            session.connection.send(366, session.outputBuffer.toByteArray());
                        } else if (state == 0) {
                            session.messages.addInfo("人物等级不足");
                        } else {
                            session.messages.addInfo("前置穴位没有打通");
                        }
                        return;
                    default:
                        return;
                }
                // keyIndexMap turns -1, -2, -3 and -4 into neighbour slots 0, 2, 3 and 1 of
                // node.stats. A stored -1 means there is no neighbour that way, and the selection
                // stays.
                short target = node.stats[keyIndexMap[-keyCode]];
                selectedId = target == -1 ? selectedId : String.valueOf(target);
                break;
            case 2:
                menu.handleKey(keyCode);
                // 0 runs tryUpgrade, which closes the menu only on failure; a positive value shows
                // option text and closes it; -2 just closes it; any other value leaves the menu
                // open.
                byte cmd = menu.takePendingCommand();
                if (cmd == 0) {
                    tryUpgrade();
                } else if (cmd > 0) {
                    // Option 1 shows its hint and resets selectedOption to 0; option 0 shows its
                    // description with a button tied to 365.
                    if (selectedOption == 1) {
                        session.messages.addInfo(hints[selectedOption]);
                        selectedOption = 0;
                    } else if (selectedOption == 0) {
                        session.messages.addButton(descriptions[selectedOption], 365);
                    }
                    canvas.currentMenu = menu = null;
                    mode = 1;
                } else if (cmd == -2) {
                    canvas.currentMenu = menu = null;
                    mode = 1;
                }
                break;
        }
    }

    /**
     * Turns a touch into a value for the current mode, or -1000 when nothing applies; mode 2
     * always returns -1000. The values -3, -4 and -5 match key codes that handleKey handles.
     */
    public final int pollAction() {
        int action = -1000;
        switch (mode) {
            case 0:
                action = pollRingAction();
                break;
            case 1:
                action = pollDetailAction();
        }
        return action;
    }

    /**
     * Only the first two tab cells are tested, each screenWidth / count wide, starting at x 0 and
     * y 28. The first yields -3 and the second -4; either yields -5 when it is the tab already
     * shown. With two tabs and tab 0 shown, touching tab 1 gives -4, which in mode 0 steps to tab
     * 1.
     */
    private int pollRingAction() {
        int action  = -1000;
        int count   = pointNames.length;
        int width   = GameUiHelper.screenWidth / count;
        int height  = GameUiHelper.cellWidth;
        int area1X  = width;
        int area2X  = 0 + width;
        int target  = -1;

        if (Input.containsArea(0, 28, area1X, height)) {
            target = 0;
            action = -3;
        } else if (Input.containsArea(area2X, 28, area1X, height)) {
            target = 1;
            action = -4;
        } else if (Input.containsArea(0, height + 28, GameUiHelper.screenWidth, GameUiHelper.screenHeight - 28 - height - 36)) {
            mode = 1;
            pollDetailAction();
        }

        if (target != -1 && target == pointIndex) {
            action = -5;
        }
        return action;
    }

    /**
     * Touching the already selected node returns -5, which upgrades in mode 1; touching another
     * node only selects it. A touch on the tab strip returns to mode 0 and passes the touch to
     * pollRingAction.
     */
    private int pollDetailAction() {
        int action = -1000;
        byte selectedBranch = acupointTree.hitTest();
        if (selectedBranch != -1) {
            BaseSerializable node = (BaseSerializable) ((FormulaList) acupointTree).nodes[selectedBranch];
            String branchId = node.name;
            if (branchId.equals(selectedId)) {
                action = -5;
            } else {
                selectedId = branchId;
            }
        } else if (Input.containsArea(0, 28, GameUiHelper.screenWidth, GameUiHelper.cellWidth)) {
            mode   = 0;
            action = pollRingAction();
        }
        return action;
    }

    /**
     * Reply to an upgrade, read in order: point type byte, experience long, power long; if the
     * type is positive, new level, success flag and refresh flag; then a message string. It always
     * closes the menu and returns to mode 1.
     */
    public final void applyResult() {
        session.setWaiting((byte) 0);
        PacketBuffer buf  = session.inputBuffer;
        byte pointType     = buf.readByte();
        session.player.currentExp = buf.readLong();
        session.player.power   = buf.readLong();

        boolean success = false;
        // pointType becomes the item's type, which getPointLevel reads as the point's level. A
        // value of 0 or less leaves the items untouched.
        if (pointType > 0) {
            byte newLevel  = buf.readByte();
            byte flag1     = buf.readByte();
            success        = flag1 == 1;
            byte flag2     = buf.readByte();
            boolean refresh= flag2 == 1;
            // A set refresh flag sends command 365 again for the current tab while this reply is
            // still being read.
            if (refresh) {
                selectAndSend();
            }
            // newLevel -1 means the player already holds the point and only its type changes; any
            // other value adds a new item built from the tree node.
            if (newLevel != -1) {
                BaseSerializable node = acupointTree.find(selectedId);
                ItemInfo entry = new ItemInfo();
                entry.id      = Short.parseShort(selectedId);
                entry.idText  = selectedId;
                entry.level   = newLevel;
                entry.count   = node.rank;
                entry.name    = node.defaultLabel;
                entry.minLevel= (short) node.category;
                entry.type    = pointType;
                session.addItem(entry);
            } else {
                ItemInfo e = session.player.findItem(selectedId);
                e.type      = pointType;
            }
            GameContext.pendingNodeId = Integer.parseInt(selectedId);
        }

        String message = buf.readString();
        canvas.currentMenu = menu = null;
        mode = 1;

        // Success shows the message with a button tied to 364; failure shows it as plain info.
        if (success) {
            session.messages.addButton(message, 364);
        } else {
            session.messages.addInfo(message);
        }
    }

    /**
     * Reads the reply to the detail request, fills session.detailLines and detailColors in display
     * order, then opens the detail screen. Each optional block is preceded by a count or flag, and
     * every field is read even when it is not shown, so the next block starts at the right place.
     */
    public final void showDetail() {
        PacketBuffer buf = session.inputBuffer;
        session.setWaiting((byte) 0);
        byte resultCode = buf.readByte();

        if (resultCode == 1) {
            byte layerIdx = buf.readByte();
            BaseSerializable node = null;
            byte childCount = 0;
            node = acupointTree.find(selectedId);
            if (node != null && node.dependents != null) {
                childCount = (byte) node.dependents.size();
            } else {
                childCount = 0;
            }

            session.detailLines.removeAllElements();
            session.detailColors.removeAllElements();
            String pointName = buf.readString();
            session.addDetailLine(pointName, GameUiHelper.qualityColors[0]);
            session.addDetailLine("当前等级:" + buf.readByte(), GameUiHelper.qualityColors[4]);

            // With the node known, its total level is listed, plus the base tier requirement for
            // points not yet owned, coloured by whether the player reaches it.
            if (node != null) {
                session.addDetailLine("总等级：" + node.category, GameUiHelper.qualityColors[4]);
                ItemInfo existing = session.player.findItem(node.name);
                if (existing == null) {
                    if (((Actor)session.player).level < node.tier) {
                        session.addDetailLine("需要等级:" + node.tier, GameUiHelper.qualityColors[1]);
                    } else {
                        session.addDetailLine("需要等级：" + node.tier, GameUiHelper.qualityColors[0]);
                    }
                }
            } else {
                ItemInfo entry = session.player.findItem(selectedId);
                if (entry != null) {
                    session.addDetailLine("总等级：" + (entry.minLevel & 0xFF), GameUiHelper.qualityColors[4]);
                }
            }

            int reqLevel  = 0;
            // Adds one line per dependent node, in the met colour when the player owns that item;
            // when flagB is set, the same fixed sentence is added once per dependent.
            if (childCount > 0) {
                for (byte ci = 0; ci < childCount; ci++) {
                    ItemInfo child = session.player.findItem(((BaseSerializable)node.dependents.elementAt(ci)).name);
                    int color = child != null ? GameUiHelper.qualityColors[0] : GameUiHelper.qualityColors[1];
                    if (((ServerListData)node).flagB) {
                        session.addDetailLine("需要：前置所有穴道都点满或使用金针",  color);
                    } else {
                        session.addDetailLine("需要：" + ((BaseSerializable)node.dependents.elementAt(ci)).defaultLabel, color);
                    }
                }
            }

            byte weaponCount = buf.readByte();
            if (weaponCount > 0) {
                String weaponStr = "";
                byte[] weaponIds = new byte[weaponCount];
                for (byte wi = 0; wi < weaponCount; wi++) {
                    weaponIds[wi] = buf.readByte();
                    // Each id byte indexes Catalog.weaponNames directly.
                    weaponStr += " " + Catalog.weaponNames[weaponIds[wi]];
                }
                session.addDetailLine("需要武器：" + weaponStr, GameUiHelper.qualityColors[0]);
            }

            int[] traits = new int[4];
            // The range byte is read unsigned, so 200 stays 200 rather than -56. The cooldown
            // short is divided by 10 with integer division, so 35 becomes 3.
            traits[0] = buf.readByte() & 255;
            traits[1] = buf.readByte();
            traits[2] = buf.readShort() / 10;
            short innerPower = buf.readShort();
            short lifePower  = buf.readShort();
            String powerLabel = "";
            // Inner power wins when both values are positive; if neither is positive, no power
            // label is shown.
            if (innerPower > 0) {
                powerLabel = innerPower + "内力值";
            } else if (lifePower > 0) {
                powerLabel = lifePower + "生命";
            }
            // layerIdx 0 lists range, cast time and cooldown; any other value adds only a
            // passive-skill line, although the same fields have already been read.
            if (layerIdx == 0) {
                if (!StringUtil.isEmpty(powerLabel) && traits[0] > 0) {
                    session.addDetailLine(powerLabel + "          " + traits[0] + "尺",
                            GameUiHelper.qualityColors[0]);
                } else if (!StringUtil.isEmpty(powerLabel)) {
                    session.addDetailLine(powerLabel, GameUiHelper.qualityColors[0]);
                } else if (traits[0] > 0) {
                    session.addDetailLine(traits[0] + "尺", GameUiHelper.qualityColors[0]);
                }
                session.addDetailLine((traits[1] > 0 ? StringUtil.formatFixed(traits[1], 1) + "秒吟唱" : "瞬发")
                        + (traits[2] > 0 ? "          " + traits[2] + "秒冷却" : ""),
                        GameUiHelper.qualityColors[0]);
            } else {
                session.addDetailLine("被动技能", GameUiHelper.qualityColors[2]);
            }

            byte effectCount = buf.readByte();
            if (effectCount > 0) {
                session.addDetailLine("技能效果：", GameUiHelper.qualityColors[0]);
                for (int ei = 0; ei < effectCount; ei++) {
                    session.addDetailLine(buf.readString(), GameUiHelper.qualityColors[3]);
                }
            }

            byte maxNextLevel;
            // A non-negative byte starts the next-level block with the same layout as the
            // current-level fields; a negative one means the block is absent.
            if ((maxNextLevel = buf.readByte()) >= 0) {
                session.addDetailLine("下一等级:" + maxNextLevel, GameUiHelper.qualityColors[4]);
                if (node != null) {
                    ItemInfo existingEntry = session.player.findItem(node.name);
                    if (existingEntry != null) {
                        // reqLevel holds only the step part, type * costStep; tier is
                        // added when it is shown.
                        reqLevel = existingEntry.type * node.costStep;
                        int color = ((Actor)session.player).level < node.tier + reqLevel ? GameUiHelper.qualityColors[1] : GameUiHelper.qualityColors[0];
                        session.addDetailLine("需要等级:" + (node.tier + reqLevel), color);
                    } else {
                        int color = ((Actor)session.player).level < node.tier ? GameUiHelper.qualityColors[1] : GameUiHelper.qualityColors[0];
                        session.addDetailLine("需要等级:" + node.tier, color);
                    }
                } else {
                    int color = GameUiHelper.qualityColors[0];
                    // Without a tree node the requirement shown is simply the player's level plus
                    // one.
                    session.addDetailLine("需要等级:" + (((Actor)session.player).level + 1), color);
                }

                // This byte is read and ignored only to keep the read position.
                buf.readByte();
                traits[0] = buf.readByte() & 255;
                traits[1] = buf.readByte();
                traits[2] = buf.readShort() / 10;
                short nextInner = buf.readShort();
                short nextLife  = buf.readShort();
                String nextLabel= "";
                // Unlike the current-level block, a non-positive inner value always falls back to
                // the life value, and the stat lines appear only when that chosen value is
                // positive.
                if (nextInner > 0) {
                    traits[3] = nextInner;
                    nextLabel = nextInner + "内力值";
                } else {
                    traits[3] = nextLife;
                    nextLabel = nextLife + "生命";
                }
                if (traits[3] > 0) {
                    if (!StringUtil.isEmpty(nextLabel) && traits[0] > 0) {
                        session.addDetailLine(nextLabel + "          " + traits[0] + "尺",
                                GameUiHelper.qualityColors[0]);
                    } else if (!StringUtil.isEmpty(nextLabel)) {
                        session.addDetailLine(nextLabel, GameUiHelper.qualityColors[0]);
                    } else if (traits[0] > 0) {
                        session.addDetailLine(traits[0] + "尺", GameUiHelper.qualityColors[0]);
                    }
                    String nextDur = traits[1] > 0 ? StringUtil.formatFixed(traits[1], 1) + "秒吟唱" : "瞬发";
                    session.addDetailLine(nextDur +
                            (traits[2] > 0 ? "          " + traits[2] + "秒冷却" : ""),
                            14327619);
                }
                byte nextEffectCount;
                if ((nextEffectCount = buf.readByte()) > 0) {
                    session.addDetailLine("技能效果：", GameUiHelper.qualityColors[0]);
                    for (int ei = 0; ei < nextEffectCount; ei++) {
                        String eff = buf.readString();
                        session.addDetailLine(eff, GameUiHelper.qualityColors[3]);
                    }
                }
            }

            byte ignoredByte2;
            // Flag 1 adds the cultivation cost; the short after it is skipped, and an item id
            // other than -1 is followed by the item's name.
            if ((ignoredByte2 = buf.readByte()) == 1) {
                int cultivateCost = buf.readInt();
                buf.readShort();
                int itemId;
                session.addDetailLine("修为消耗：" + cultivateCost, GameUiHelper.qualityColors[0]);
                if (-1 != (itemId = buf.readInt())) {
                    session.addDetailLine("需要物品：" + buf.readString(), GameUiHelper.qualityColors[0]);
                }
            }

            byte manualCount;
            // Each entry is inserted at position 4, so these lines appear after the first four
            // lines in reverse of the order read: A then B ends as B, A. An id of 1 gets the met
            // colour.
            if ((manualCount = buf.readByte()) > 0) {
                byte[] buffIds = new byte[manualCount];
                String[] buffNames = new String[manualCount];
                for (int bi = 0; bi < manualCount; bi++) {
                    buffIds[bi]   = buf.readByte();
                    buffNames[bi] = buf.readString();
                    session.detailLines.insertElementAt(buffNames[bi], 4);
                    session.detailColors.insertElementAt(
                            new Integer(buffIds[bi] == 1 ? GameUiHelper.qualityColors[0] : GameUiHelper.qualityColors[1]), 4);
                }
            }

            canvas.setScreen(ClientContext.SCREEN_DETAIL, true);
            // Index of the last detail line, taken after every insert.
            session.detailLastIndex = (byte) (session.detailLines.size() - 1);
        } else {
            session.messages.addInfo("没有详细信息");
        }
    }

    /**
     * Sends command 367 with nothing written after the rewind and returns the send call's result.
     */
    public final boolean requestClose() {
        session.setWaiting(GameApp.WAIT_REQUEST);
        session.outputBuffer.rewind();
        return session.connection.send(367, session.outputBuffer.toByteArray());
    }
}
