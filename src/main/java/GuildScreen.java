/*
 * Drives the guild screens: the member table, a member action menu, the family table and its menu,
 * the guild info page, the merchant roster with its menu and race report, a member card, and the
 * create-guild form. The field lastVisible selects which of these handleKey and paintList1 serve.
 * Most transitions go through a request: a send method rewinds outputBuffer, writes its fields and
 * posts an opcode, and a matching read method later parses inputBuffer and sets lastVisible again.
 * Members live in the inherited items vector, families in members, and merchants in parallel
 * arrays indexed by row. hasContent, comparing player.guildId with itemCount, gates actions for
 * the player's own guild.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.data.Catalog;

/**
 * 帮派系统场景
 * 处理帮派创建、加入、管理等所有帮派相关功能
 */
public final class GuildScreen extends BaseListScreen {

    // 变更商人模式
    private boolean editMode = false;
    /**
     * Id of the merchant being replaced. 变更商人 takes it from merchantIds on a filled row, or sets
     * -1 on a placeholder row; sendMerchantOrder writes it first.
     */
    private int selectedId = -1;
    /**
     * Race-report tab sent by sendRaceSelect; handleKey state 9 keeps it within 0 to raceCount -
     * 1, wrapping at both ends.
     */
    private byte tabIndex;

    /**
     * Indexed by merchantStatus, so every status byte from the server must be 0 to 3; showRaceMenu
     * treats only status 0 as open to change or delete.
     */
    private static final String[] statusNames = { "未开始", "跑商中", "失败", "已完成" };
    /**
     * Indexed by the entry type read in readRaceInfo, so types must be 0 to 3. The second value is
     * also the colour of offline members and unflagged merchant rows.
     */
    private static final int[] messageColors = { Colors.WHITE, 8947848, Colors.GREEN, Colors.RED };
    /**
     * Chooses where back (-7) leads from the guild info page: 0 reopens the member action menu, 1
     * and 2 clear state and request pages 137 and 161. The 帮派信息 menu item sets it to 0; other
     * values are set from outside this class.
     */
    public byte pendingAction = 0;

    /**
     * Labels of the two create-form fields, indexed by createSelection.
     */
    private static final String[] createFieldNames = { "名称", "代号" };

    /**
     * Member action menu; menuCodes maps each position to the code of the same number handled in
     * handleKey state 1.
     */
    private static final String[] memberMenuItems = { "添加家族", "传音入密", "组队邀请", "加为好友", "帮派信息", "家族列表", "跑商名单", "退出帮派" };
    /**
     * Family menu, shown in state 3 and routed through memberMenuCodes.
     */
    private static final String[] leaderMenuItems = { "成员列表", "驱逐家族", "退位让贤" };
    /**
     * Merchant menu; showRaceMenu decides which of its five entries are skipped for the current
     * row.
     */
    private static final String[] merchantMenuItems = { "变更商人", "删除商人", "传音入密", "邀请组队", "跑商信息" };

    /**
     * Identity maps from menu position to action code, so reordering an items array also means
     * changing the matching switch in handleKey.
     */
    private static final byte[] menuCodes = { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static final byte[] memberMenuCodes = { 0, 1, 2 };
    private static final byte[] merchantMenuCodes = { 0, 1, 2, 3, 4 };

    /**
     * Guild text filled by readMemberList, readGuildDetail and handleCreate and nulled by
     * clearState; guildSignCode is the code the create form shows and sends.
     */
    public String coreFamily;
    public String guildSignCode;
    public String guildCode;
    /**
     * Families of the viewed guild as MemberInfo, rebuilt by readRequestList and appended to by
     * handleGuildMemberChange. It is null after clearState, so getMember and buildMemberRows need
     * a fresh reply first.
     */
    private Vector members = new Vector();
    /**
     * Family count from readGuildDetail, shown in the family-list title.
     */
    private short memberCount;
    /**
     * Focused create-form field: 0 for the name, 1 for the code.
     */
    private int createSelection;
    /**
     * Per field, the x, y, width and height recorded on each paintCreate call.
     */
    public int[][] createFieldBounds = new int[2][4];
    /**
     * Total merchant rows shown; rows from merchantListSize up to this count are placeholders
     * showing --.
     */
    private byte merchantCount;
    /**
     * Number of filled merchant entries and the length of each merchant array; it must not exceed
     * merchantCount, which sizes the table.
     */
    private byte merchantListSize;
    /**
     * Parallel arrays with one slot per filled row, replaced together by readMerchantList and
     * nulled together by clearMerchantData.
     */
    private int[] merchantIds;
    private String[] merchantNames;
    private String[] merchantFamilies;
    private byte[] merchantStatus;
    private boolean[] merchantFlags;
    /**
     * Parallel race-report arrays with one slot per entry, filled by readRaceInfo.
     */
    private byte[] raceTypes;
    private String[] raceResultNames;
    private String[] raceResultTimes;
    /**
     * Number of report tabs; tab cycling in state 9 is off unless it is above 1.
     */
    private byte raceCount;

    public GuildScreen(GameApp game) {
        super(game);
    }

    /**
     * Opcode 276 with a family id and a flag: requestMemberInfo passes true and 退位让贤 passes false.
     * The button readJoinResult adds on an unhandled reply is also bound to 276.
     */
    private boolean sendSetRole(int memberId, boolean subAction) {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeInt(memberId);
        outputBuffer.writeBoolean(subAction);
        return owner.connection.send(276, outputBuffer.toByteArray());
    }

    /**
     * Clears all guild data, then calls sendShort with 11 when the viewed guild is the player's
     * own, else 10. hasContent runs after clearState, so it compares against whatever itemCount
     * super.clearState leaves.
     */
    private void showMainMenu() {
        clearState();
        if (hasContent()) {
            sendShort((short) 11);
        } else {
            sendShort((short) 10);
        }
    }

    /**
     * Nulls every guild field held here, the members vector included, so code that reads members
     * or the merchant arrays afterwards must wait for a new reply.
     */
    protected final void clearState() {
        super.clearState();
        guildCode = null;
        guildSignCode = null;
        coreFamily = null;
        members = null;
        clearMerchantData();
        clearRaceData();
    }

    /**
     * Marks the player guildless, with id 0, role -1 and an empty code, then drops screen data;
     * readGuildSummary, handleLeave and readDisbandResult use it.
     */
    private void clearGuild() {
        player.guildId = 0;
        player.guildRole = -1;
        player.guildCode = "";
        clearState();
    }

    // 显示帮派成员列表
    protected final void showMemberList() {
        // State 8 is the same table used while picking a replacement merchant, where select and
        // back act differently from state 0.
        if (editMode) {
            lastVisible = 8;
        } else {
            lastVisible = 0;
        }
        // A new Stage replaces the current one on each call, even when the list is empty and the
        // method returns before filling the table.
        network.currentStage = new Stage();
        network.currentStage.load("/data/ui/commList4.bin");
        MenuTable table = network.getTable(network.currentStage.getCurrentId());
        String[][] rows;
        // Each row is name, level, job title and family caption; member.job indexes
        // Catalog.jobTitles.
        if (isEmpty()) {
            rows = null;
        } else {
            int size = items.size();
            rows = new String[size][4];
            for (int i = 0; i < size; i++) {
                CaptionBanner member = getMerchant(i);
                rows[i][0] = member.name;
                rows[i][1] = String.valueOf(member.level);
                rows[i][2] = Catalog.jobTitles[member.job];
                rows[i][3] = member.caption;
            }
        }
        if (rows == null) {
            return;
        }
        String[] headers = { "名称", "等级", "职务", "家族" };
        // Colours are sized to the table's column count, but only the four header columns are set:
        // online members get one value, offline ones the value shared with messageColors[1].
        int[][] colors = new int[rows.length][table.getColumnCount()];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < headers.length; j++) {
                colors[i][j] = itemAt(i).online ? 14327619 : 8947848;
            }
        }
        table.setTitle(headers);
        table.setRowsFromText(null, rows, colors, null);
        // The stage is laid out, given table.anchor as a key, marked pendingDirection 2 and laid
        // out again; showMerchantList and readRequestList use the same sequence without the first
        // layout.
        network.currentStage.layout();
        network.currentStage.handleKey(table.anchor);
        network.currentStage.pendingDirection = 2;
        network.currentStage.layout();
    }

    private void showMerchantList() {
        // Unlike showMemberList, an existing Stage is reused and only reloaded.
        lastVisible = 6;
        if (network.currentStage == null) {
            network.currentStage = new Stage();
        }
        network.currentStage.load("/data/ui/commList3.bin");
        MenuTable table = network.getTable(network.currentStage.getCurrentId());
        // Two equal columns plus the remainder: a width of 400 gives 133, 133 and 134.
        short colWidth = (short) (table.width / 3);
        table.setColumnWidths(new short[] { colWidth, colWidth, (short) (table.width - colWidth - colWidth) }, table.width);
        // Rows are sized by merchantCount and the first merchantListSize rows are overwritten
        // next, so merchantListSize must not exceed merchantCount.
        String[][] data = new String[merchantCount][table.getColumnCount()];
        int[][] colorData = new int[data.length][table.getColumnCount()];
        String[] headers = { "商人名称", "家族名称", "商位状态" };
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < headers.length; j++) {
                data[i][j] = "--";
            }
        }
        for (int i = 0; i < merchantListSize; i++) {
            data[i][0] = merchantNames[i];
            data[i][1] = merchantFamilies[i];
            data[i][2] = statusNames[merchantStatus[i]];
        }
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < headers.length; j++) {
                // The short-circuit keeps placeholder rows from reading merchantFlags, which may
                // be null or left from an earlier list.
                colorData[i][j] = (i < merchantListSize && merchantFlags[i]) ? 14327619 : 8947848;
            }
        }
        table.setTitle(headers);
        table.setRowsFromText(null, data, colorData, null);
        network.currentStage.handleKey(table.anchor);
        network.currentStage.pendingDirection = 2;
        network.currentStage.layout();
    }

    private void showRaceMenu() {
        lastVisible = 7;
        // A fresh menu each time. exclude holds an index in each slot to skip and -1 in each slot
        // left active, and is handed to the menu as skipIndices.
        network.currentMenu = new MenuList(merchantMenuItems);
        byte[] exclude = new byte[network.currentMenu.count];
        for (byte i = 0; i < network.currentMenu.count; i++) {
            exclude[i] = -1;
        }
        // True with no merchants or with the cursor on a placeholder row. Then only 跑商信息 stays,
        // plus 变更商人 for managers. Example: role 1 in the own guild, cursor on row 3,
        // merchantListSize 2, gives exclude {-1, 1, 2, 3, -1}.
        if (merchantListSize < 1 || merchantListSize - 1 < itemOffset) {
            if (!canManageMerchant()) {
                exclude[0] = 0;
            }
            exclude[1] = 1;
            exclude[2] = 2;
            exclude[3] = 3;
        } else {
            // On a filled row, change and delete need management rights and status 0 (未开始); chat,
            // team invite and the report stay available.
            if (!canManageMerchant() || merchantStatus[itemOffset] != 0) {
                exclude[0] = 0;
                exclude[1] = 1;
            }
        }
        network.currentMenu.skipIndices = exclude;
    }

    /**
     * Managers are roles 0 and 1, and only within the player's own guild.
     */
    private boolean canManageMerchant() {
        return hasContent() && 1 >= player.guildRole;
    }

    /**
     * True when the guild whose id was last loaded into itemCount is the player's own.
     */
    protected final boolean hasContent() {
        return player.guildId == itemCount;
    }

    /**
     * Empty opcode 540; the 跑商名单 item sends it, and readRaceResult and readRaceError send it again
     * when their type byte is 1.
     */
    private boolean sendRaceStart() {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        return owner.connection.send(540, outputBuffer.toByteArray());
    }

    // 读取商人列表
    public final void readMerchantList() {
        // sendCode(0) runs before the success byte is checked, so both branches get it.
        sendCode((byte) 0);
        byte success = inputBuffer.readByte();
        if (success == 0) {
            showToast(inputBuffer.readString());
            return;
        }
        merchantCount = inputBuffer.readByte();
        merchantListSize = inputBuffer.readByte();
        // With an empty list the old arrays stay but are never read, since showMerchantList stops
        // at merchantListSize.
        if (merchantListSize > 0) {
            clearMerchantData();
            merchantIds = new int[merchantListSize];
            merchantNames = new String[merchantListSize];
            merchantFamilies = new String[merchantListSize];
            merchantStatus = new byte[merchantListSize];
            merchantFlags = new boolean[merchantListSize];
            // Field order per merchant: int id, name, family, status byte, flag boolean.
            for (byte i = 0; i < merchantListSize; i++) {
                merchantIds[i] = inputBuffer.readInt();
                merchantNames[i] = inputBuffer.readString();
                merchantFamilies[i] = inputBuffer.readString();
                merchantStatus[i] = inputBuffer.readByte();
                merchantFlags[i] = inputBuffer.readBoolean();
            }
        }
        showMerchantList();
    }

    /**
     * Opcode 541 with the merchant being replaced (selectedId, -1 for an empty slot), the id of
     * the member at itemOffset and a confirm flag. State 8 sends false; readRaceResult then shows
     * the server text as a message bound to 541.
     */
    public final boolean sendMerchantOrder(boolean confirm) {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeInt(selectedId);
        outputBuffer.writeInt(itemAt(itemOffset).id);
        outputBuffer.writeBoolean(confirm);
        return owner.connection.send(541, outputBuffer.toByteArray());
    }

    // 读取跑商结果
    public final void readRaceResult() {
        sendCode((byte) 0);
        byte type = inputBuffer.readByte();
        String message = inputBuffer.readString();
        boolean isSuccess = inputBuffer.readBoolean();
        if (isSuccess) {
            sendMessage(message, 541);
        } else {
            showToast(message);
        }
        // A type of 1 also refreshes the roster through sendRaceStart after the message is shown.
        if (type == 1) {
            sendRaceStart();
        }
    }

    // 发送删除商人请求
    public final boolean sendRaceConfirm() {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        // Deletes by the id at itemOffset, so the cursor must be on a filled row; showRaceMenu
        // skips 删除商人 otherwise, and its confirmation is bound to 542.
        outputBuffer.writeInt(merchantIds[itemOffset]);
        return owner.connection.send(542, outputBuffer.toByteArray());
    }

    // 读取跑商错误
    public final void readRaceError() {
        sendCode((byte) 0);
        byte type = inputBuffer.readByte();
        showToast(inputBuffer.readString());
        // Same type rule as readRaceResult: 1 re-requests the roster.
        if (type == 1) {
            sendRaceStart();
        }
    }

    // 发送跑商选择请求
    private boolean sendRaceSelect() {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        // Tab index, then a fixed 8 in a second byte.
        outputBuffer.writeByte(tabIndex);
        outputBuffer.writeByte((byte) 8);
        return owner.connection.send(543, outputBuffer.toByteArray());
    }

    // 读取跑商信息
    public final void readRaceInfo() {
        sendCode((byte) 0);
        // The leading byte is skipped.
        inputBuffer.readByte();
        raceCount = inputBuffer.readByte();
        byte count = inputBuffer.readByte();
        // An empty report keeps the previous arrays and screen state.
        if (count <= 0) {
            showToast("没有跑商信息");
            return;
        }
        clearRaceData();
        raceTypes = new byte[count];
        raceResultNames = new String[count];
        raceResultTimes = new String[count];
        for (byte i = 0; i < count; i++) {
            raceTypes[i] = inputBuffer.readByte();
            raceResultNames[i] = inputBuffer.readString();
            raceResultTimes[i] = inputBuffer.readString();
        }
        // Lines are a title, then name and time per entry, with a blank line between entries; two
        // entries give 6 lines and detailLastIndex 5.
        lastVisible = 9;
        owner.detailColors.removeAllElements();
        owner.detailLines.removeAllElements();
        owner.addDetailLine("[" + footerText + "]跑商信息", Colors.WHITE);
        byte len = (byte) raceResultNames.length;
        for (byte i = 0; i < len; i++) {
            // raceTypes picks the colour, so each type must index messageColors.
            owner.addDetailLine(raceResultNames[i], messageColors[raceTypes[i]]);
            owner.addDetailLine(raceResultTimes[i], messageColors[raceTypes[i]]);
            if (i < len - 1) {
                owner.addDetailLine("", GameUiHelper.qualityColors[0]);
            }
        }
        // The detail view opens with its scroll and selection reset.
        network.infoVisible = true;
        ClientContext.infoScroll = 0;
        owner.selectedLine = -1;
        owner.detailLastIndex = (byte) (owner.detailLines.size() - 1);
    }

    private void clearRaceData() {
        raceTypes = null;
        raceResultNames = null;
        raceResultTimes = null;
    }

    private void clearMerchantData() {
        merchantFamilies = null;
        merchantIds = null;
        merchantFlags = null;
        merchantNames = null;
        merchantStatus = null;
    }

    /**
     * Builds a rank list in owner.detailLines: a title line, then three lines per level
     * (requirement, server text, blank). A status byte of 0 uses qualityColors[1], any other
     * qualityColors[0]. listSize counts added lines: two levels take it from 0 to 1 + 6 = 7. The
     * trailing string becomes a button bound to opcode 626.
     */
    public final void readPersonalRank() {
        owner.detailLines.removeAllElements();
        owner.detailColors.removeAllElements();
        addListItem("个人等级", GameUiHelper.qualityColors[4]);
        listSize++;
        byte count = inputBuffer.readByte();
        for (int i = 0; i < count; i++) {
            // levelNames has ten entries, so the level count must be at most 10.
            String[] levelNames = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
            byte success = inputBuffer.readByte();
            if (success == 0) {
                addListItem(levelNames[i] + "级所需帮贡:" + inputBuffer.readInt(), GameUiHelper.qualityColors[1]);
                addListItem(inputBuffer.readString(), GameUiHelper.qualityColors[1]);
                addListItem("", GameUiHelper.qualityColors[1]);
            } else {
                addListItem(levelNames[i] + "级所需帮贡:" + inputBuffer.readInt(), GameUiHelper.qualityColors[0]);
                addListItem(inputBuffer.readString(), GameUiHelper.qualityColors[0]);
                addListItem("", GameUiHelper.qualityColors[0]);
            }
            listSize += 3;
        }
        owner.messages.addButton(inputBuffer.readString(), 626);
    }

    /**
     * Scrolls the rank list with the cursor between 0 and listSize inclusive; -5, -6 and -7 send
     * network.backCode and clear both the lines and the counters.
     */
    public final void handleListKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                sendCode(network.backCode);
                owner.detailLines.removeAllElements();
                owner.detailColors.removeAllElements();
                listCursor = listSize = 0;
                break;
            case -2:
                if (listCursor < listSize) {
                    listCursor++;
                }
                break;
            case -1:
                if (listCursor > 0) {
                    listCursor--;
                }
                break;
        }
    }

    private void addListItem(String text, int color) {
        owner.detailLines.addElement(text);
        owner.detailColors.addElement(new Integer(color));
    }

    // 绘制列表
    public final void paintList(Graphics g) {
        // Draws owner.detailLines in a fixed 250-high area with listCursor highlighted.
        network.drawList((short) GameUiHelper.listStartX, (short) 0, (short) GameUiHelper.screenWidth, (short) 250, owner.detailLines, g, owner.detailColors, listCursor, -1, false);
    }

    /**
     * Empty opcode 105; the 退出帮派 confirmation is bound to the same opcode.
     */
    public final boolean sendSimple() {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        return owner.connection.send(105, outputBuffer.toByteArray());
    }

    /**
     * Cursor and line count of the rank list; handleListKey resets both to 0.
     */
    private int listCursor = 0;
    private int listSize = 0;

    /**
     * Opcode 103 with one flag; readDisbandResult's confirmation dialog is bound to 103.
     */
    public final boolean sendSetMode(boolean b) {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeBoolean(b);
        return owner.connection.send(103, outputBuffer.toByteArray());
    }

    // 请求帮派信息
    public final boolean sendCreateGuild() {
        // Opcode 252 with whether the viewed guild is the player's own, then its id; the 帮派信息 item
        // sends it while lastVisible is -1.
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeBoolean(hasContent());
        outputBuffer.writeInt(itemCount);
        return owner.connection.send(252, outputBuffer.toByteArray());
    }

    // 发送帮派留言
    public final void sendRename() {
        // A fresh buffer is used here, so outputBuffer contents pending elsewhere are not touched.
        PacketBuffer buffer = new PacketBuffer();
        buffer.rewind();
        // Guild id and the typed notice body for opcode 254, sent through owner.sendPacket and
        // without the wait code.
        buffer.writeInt(player.guildId);
        buffer.writeString(bodyText);
        owner.sendPacket(254, buffer.toByteArray());
    }

    // 获取成员行
    private String[][] buildMemberRows() {
        // Three columns per family: name, count, level.
        int count = members.size();
        String[][] rows = new String[count][3];
        for (int i = 0; i < count; i++) {
            MemberInfo member = (MemberInfo) members.elementAt(i);
            rows[i][0] = member.name;
            rows[i][1] = String.valueOf(member.count);
            rows[i][2] = String.valueOf(member.level);
        }
        return rows;
    }

    // 触屏选择行
    public final void selectMemberNumber() {
        // Touched row plus Input.regionSpare; only a sum of exactly -1 leaves pageIndex unchanged.
        int selected = Input.selectedByTouch(true) + Input.regionSpare;
        if (selected != -1) {
            pageIndex = selected;
        }
    }

    // 帮派信息界面的触屏处理
    public final void handleInfoTouch() {
        int selected = Input.selectedByTouch(true) + Input.regionSpare;
        if (selected > -1) {
            pageIndex = selected;
        }
        // Region 1 is the 留言 button from paintList2, but paintCreate also sets region 1, so the
        // last screen painted decides what it covers. Only role 0 of the own guild opens notice
        // form 10.
        if (Input.hitTestRegion(1) && hasContent()) {
            if (canEditNotice()) {
                network.openInputForm(10, false, null, 0);
                return;
            }
            showToast("你没有权限修改帮派留言");
        }
    }

    public final void requestMemberInfo() {
        // Uses the family at itemOffset, so members must be loaded.
        sendSetRole(getMember(itemOffset).id, true);
    }

    /**
     * Opcode 102 with the family id, sent without the wait code; the 驱逐家族 confirmation is also
     * bound to 102.
     */
    public final void requestGuildInfo() {
        int id = getMember(itemOffset).id;
        outputBuffer.rewind();
        outputBuffer.writeInt(id);
        owner.connection.send(102, outputBuffer.toByteArray());
    }

    // 绘制帮派信息
    public final void paintGuildInfo(Graphics g) {
        int x = GameUiHelper.listStartX + 20;
        UiPainter.drawBottomText("帮派信息", g);
        // pageIndex marks the highlighted row of rows.
        network.drawTable(g, (short) x, (short) 37, 406, (byte) pageIndex, GameUiHelper.maxVisibleRows, true, rows, null, 199, null);
    }

    private void paintList2(Graphics g) {
        // The grid is the left panel; the right panel starts 230 further right and appears only
        // for the player's own guild.
        int x = GameUiHelper.listStartX;
        drawGrid(g, "帮派信息", x, 37, 225, 250, null);
        x += 230;
        if (hasContent()) {
            drawBody(g, "帮派留言", x, 37, 216, 220);
            // The button is centred in the 216-wide right panel: with cellWidth 24 it is 72 wide
            // at offset (216 - 72) >> 1 = 72, with y = 282 - 24 - 2 = 256. The touch region below
            // must match the drawn button.
            UiPainter.drawInfoButton(g, "留言", GameUiHelper.listStartX + 230 + (216 - GameUiHelper.cellWidth * 3 >> 1), 282 - GameUiHelper.cellWidth - 2, GameUiHelper.cellWidth * 3, GameUiHelper.cellWidth, false);
            Input.setRegion(1, GameUiHelper.listStartX + 230 + (216 - GameUiHelper.cellWidth * 3 >> 1), 282 - GameUiHelper.cellWidth - 2, GameUiHelper.cellWidth * 3, GameUiHelper.cellWidth);
        }
    }

    // 绘制帮派建设
    public final void paintList3(Graphics g) {
        drawButtonList(g, "帮派建设", new String[] { "帮派升级" }, (byte) 0);
    }

    // 绘制帮派成员列表
    public final void paintList1(Graphics g) {
        String title = "[" + footerText + "]帮派成员列表";
        // lastVisible 6 and above are merchant screens, 2 to 5 show the family list title, and 0 and
        // 1 show the member list title.
        if (lastVisible >= 6) {
            title = "[" + footerText + "]跑商设置";
        } else if (lastVisible >= 2) {
            title = "[" + footerText + "]帮派家族列表(" + memberCount + "人)";
        }
        UiPainter.drawBottomText(title, g);
        if (network.currentStage != null) {
            network.currentStage.paint(g);
        }
        // No slider on the merchant list (6) or the family table and its menu (2, 3).
        if (lastVisible != 6 && lastVisible != 2 && lastVisible != 3) {
            UiPainter.drawSlider(g, firstVisible, totalPages, GameUiHelper.centerX, 310 - GameUiHelper.cellWidth - 12, false);
        }
        // States 1, 3 and 7 draw their menu over the stage painted above; 4 adds the info panels
        // and 10 the member card rows.
        switch (lastVisible) {
            case 0:
            case 8:
                UiPainter.drawCenterBottom("详情", g);
                break;
            case 1:
            case 3:
            case 7:
                if (network.currentMenu != null) {
                    network.currentMenu.paint(g);
                }
                break;
            case 4:
                paintList2(g);
                break;
            case 5:
                network.paintDetail(g);
                break;
            case 9:
                network.paintDetail(g);
                break;
            case 10:
                drawRows(g);
                break;
            default:
                break;
        }
    }

    public final void setCreateSelection(int index) {
        this.createSelection = index;
    }

    // 绘制创建菜单
    public final void paintCreate(Graphics g) {
        UiPainter.drawBottomText("新建帮派", g);
        int x = GameUiHelper.listStartX + 20;
        int y = 43;
        // Draws each field's label, input tile and text, and stores the field's box for touch
        // input.
        for (int i = 0; i < createFieldNames.length; i++) {
            g.setColor(4934475);
            if (i == createSelection) {
                UiPainter.drawDivider(x, y - 2, 420, GameUiHelper.defaultCellWidth + 5);
            }
            UiPainter.drawText(createFieldNames[i], x, y, GameUiHelper.topLeft, -1, Colors.HIGHLIGHT_TEXT, g);
            String text;
            int width;
            if (i == 0) {
                // The name box widens with the cell size, so cellWidth 24 gives 154; the code box
                // is a fixed 40.
                width = GameUiHelper.cellWidth * 6 + 10;
                text = chatText;
            } else {
                width = 40;
                text = guildSignCode;
            }
            int height = GameUiHelper.defaultCellWidth + 4;
            g.setColor(GameUiHelper.colorWhite);
            UiImages.getInstance().drawTile((byte) 20, x + 60, y, width, height);
            UiPainter.drawText(text, x + 60 + 6, y, 20, -1, g.getColor(), g);
            createFieldBounds[i][0] = x + 40;
            createFieldBounds[i][1] = y - 2;
            createFieldBounds[i][2] = width;
            createFieldBounds[i][3] = GameUiHelper.defaultCellWidth + 4;
            y += GameUiHelper.defaultCellWidth + 8;
        }
        String message = "帮派名称最多6个字符,组建家族需要" + 5000 + "金，你是否确定要建立帮派？";
        UiPainter.drawWrappedAtWidth(message, x + 7, y + 10, 14202742, g);
        // Same centring as the notice button, over a 460-wide area, and it also claims touch
        // region 1.
        UiPainter.drawInfoButton(g, "创建", GameUiHelper.listStartX + (460 - GameUiHelper.cellWidth * 3 >> 1), 282 - GameUiHelper.cellWidth - 10, GameUiHelper.cellWidth * 3, GameUiHelper.cellWidth, false);
        Input.setRegion(1, GameUiHelper.listStartX + (460 - GameUiHelper.cellWidth * 3 >> 1), 282 - GameUiHelper.cellWidth - 10, GameUiHelper.cellWidth * 3, GameUiHelper.cellWidth);
    }

    // 提交创建
    public final void submitCreate() {
        // With either field empty, tapping 创建 opens the input form of the focused field (13 for
        // the name, 14 for the code) instead of sending.
        if (Input.hitTestRegion(1)) {
            if (StringUtil.isEmpty(chatText) || StringUtil.isEmpty(guildSignCode)) {
                if (createSelection == 0) {
                    network.openInputForm(13, false, null, 0);
                    return;
                }
                if (createSelection == 1) {
                    network.openInputForm(14, false, null, 0);
                    return;
                }
            } else {
                // Opcode 96 with name then code; showMainMenu then clears state, guildSignCode
                // included.
                String name = chatText;
                String code = guildSignCode;
                sendCode(GameApp.WAIT_REQUEST);
                outputBuffer.rewind();
                outputBuffer.writeString(name);
                outputBuffer.writeString(code);
                owner.connection.send(96, outputBuffer.toByteArray());
                showMainMenu();
            }
        }
    }

    // 创建帮派界面的按键处理
    public final void handleCreateKey(int keyCode) {
        // -7 resets the focus and calls sendShort(18), as handleCreate does on success; -1 and -2
        // toggle the two fields; -5, -6 and the pound key (35) open the focused field's form.
        switch (keyCode) {
            case -7:
                createSelection = 0;
                sendShort((short) 18);
                return;
            case -6:
            case -5:
                if (createSelection == 0) {
                    network.openInputForm(13, false, null, 0);
                    return;
                }
                if (createSelection == 1) {
                    network.openInputForm(14, false, null, 0);
                    return;
                }
                break;
            case -2:
            case -1:
                createSelection = createSelection == 0 ? 1 : 0;
                return;
            case 35:
                if (createSelection == 0) {
                    network.openInputForm(13, false, null, 0);
                    return;
                }
                if (createSelection == 1) {
                    network.openInputForm(14, false, null, 0);
                }
                break;
            default:
                break;
        }
    }

    // 处理创建帮派确认
    public final void handleCreate() {
        // Reply order: success flag, guild id, name, code, then gold as a long narrowed to int.
        // The new id goes into both itemCount and player.guildId, so hasContent becomes true.
        sendCode(GameApp.WAIT_DONE);
        if (!inputBuffer.readBoolean()) {
            showToast(inputBuffer.readString());
            return;
        }
        itemCount = inputBuffer.readInt();
        footerText = inputBuffer.readString();
        guildCode = inputBuffer.readString();
        player.gold = (int) inputBuffer.readLong();
        player.guildId = itemCount;
        player.guildCode = guildCode;
        showToast("创建成功！");
        sendShort((short) 18);
    }

    // 处理离开帮派
    public final void handleLeave() {
        sendCode((byte) 0);
        // On success the player's guild fields are reset before screen 11 is shown.
        if (inputBuffer.readBoolean()) {
            clearGuild();
            network.setScreen((short) 11, false);
            showToast("退出帮派成功");
        } else {
            showToast(inputBuffer.readString());
        }
    }

    // 处理帮派留言结果
    public final void handleDonate() {
        sendCode((byte) 0);
        if (inputBuffer.readBoolean()) {
            showToast("留言成功!");
        }
    }

    public final void destroy() {
        // Guild data is cleared after the base teardown.
        super.destroy();
        clearState();
    }

    // 处理帮派成员变更
    public final void handleGuildMemberChange() {
        // The whole header, including one skipped string, is read before the page byte is checked,
        // so each branch starts at the same stream position.
        byte page = inputBuffer.readByte();
        int count = inputBuffer.readInt();
        String message = inputBuffer.readString();
        int messageType = inputBuffer.readInt();
        inputBuffer.readString();
        guildCode = inputBuffer.readString();
        // Page 1 also carries a family record, read even when members is null so the stream stays
        // aligned.
        if (page == 1) {
            owner.messages.addInfo(message);
            MemberInfo member = new MemberInfo();
            member.id = inputBuffer.readInt();
            member.level = inputBuffer.readByte();
            member.count = inputBuffer.readByte();
            member.name = inputBuffer.readString();
            if (members != null) {
                members.addElement(member);
            }
        } else if (page == 0) {
            owner.messages.addInfo(message);
        } else {
            // Any other page becomes a boxed button carrying the count and type, bound to opcode
            // 98, the one sendApplyMember sends.
            owner.messages.addBoxedButton(message, count, messageType, 98);
        }
    }

    // 请求成员列表
    public final boolean sendDisband() {
        // Sets loading so readMemberList answers with WAIT_DONE outside edit mode; firstVisible is
        // the page asked for, changed through scrollBy in states 0 and 8.
        loading = true;
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeByte((byte) firstVisible);
        return owner.connection.send(537, outputBuffer.toByteArray());
    }

    // 发送加入帮派请求
    public final boolean sendApplyMember(boolean page, int id, int level) {
        // Level is written before id, the reverse of the parameter order. With the flag true, the
        // player's guild id and code are set locally before sending.
        outputBuffer.rewind();
        outputBuffer.writeBoolean(page);
        outputBuffer.writeInt(level);
        outputBuffer.writeInt(id);
        if (page) {
            player.guildId = id;
            player.guildCode = guildCode;
        }
        return owner.connection.send(98, outputBuffer.toByteArray());
    }

    public final boolean sendLeaveGuild() {
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        // Empty opcode 107; readUpgradeResult sends it after a successful upgrade.
        return owner.connection.send(107, outputBuffer.toByteArray());
    }

    // 发送确认请求
    public final boolean sendConfirm(boolean b) {
        // Opcode 226 with one flag; handleSoftKey sends false, and readUpgradeResult's failure
        // dialog is bound to 226.
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeBoolean(b);
        return owner.connection.send(226, outputBuffer.toByteArray());
    }

    // 请求家族列表
    private boolean sendKick() {
        // Opcode 99 with the page in firstVisible; the 家族列表 item and a successful readDeleteResult
        // send it.
        sendCode(GameApp.WAIT_REQUEST);
        outputBuffer.rewind();
        outputBuffer.writeByte((byte) firstVisible);
        return owner.connection.send(99, outputBuffer.toByteArray());
    }

    // 读取帮派信息
    public final void readGuildInfo() {
        sendCode(GameApp.WAIT_DONE);
        if (inputBuffer.readBoolean()) {
            // Order: name, level byte, member count short, funds, upkeep.
            footerText = inputBuffer.readString();
            groupLevel = inputBuffer.readByte();
            listFlags = inputBuffer.readShort();
            funds = inputBuffer.readInt();
            upkeep = inputBuffer.readInt();
            // The rows paintList3 shows.
            rows = new String[][] { { "帮派名称", footerText }, { "帮派等级", groupLevel + "级" }, { "帮派成员", listFlags + "人" }, { "帮派经费", String.valueOf(funds) }, { "维护经费", String.valueOf(upkeep) } };
        } else {
            showToast(inputBuffer.readString());
        }
    }

    public final void readJoinResult() {
        sendCode(GameApp.WAIT_DONE);
        if (inputBuffer.readBoolean()) {
            // The outer flag says the request was handled and the inner one whether the transfer
            // succeeded; an outer false shows the server text as a button bound to 276.
            if (inputBuffer.readBoolean()) {
                showToast("传位成功");
            } else {
                showToast(inputBuffer.readString());
            }
        } else {
            String message = inputBuffer.readString();
            owner.messages.addButton(message, 276);
        }
    }

    // 读取帮派成员列表
    public final void readMemberList() {
        // The count byte is read before sendCode(0), so it leads the packet.
        byte count = inputBuffer.readByte();
        sendCode((byte) 0);
        if (count > 0) {
            listFlags = (short) count;
            itemCount = inputBuffer.readInt();
            byte param2 = inputBuffer.readByte();
            footerText = inputBuffer.readString();
            guildCode = inputBuffer.readString();
            titleText = inputBuffer.readString();
            coreFamily = inputBuffer.readString();
            totalPages = inputBuffer.readByte();
            // itemCount was just read, so the player's name, role and code are updated only when
            // this list is their own guild.
            if (hasContent()) {
                player.guildName = footerText;
                player.guildRole = param2;
                player.guildCode = guildCode;
            }
            // The item list is rebuilt from scratch: fillItem fills the shared fields, then one
            // int is skipped and the caption read, and this order must match the packet.
            items = null;
            items = new Vector(count);
            for (int i = 0; i < count; i++) {
                Vector vector = items;
                CaptionBanner banner = new CaptionBanner();
                fillItem(banner);
                inputBuffer.readInt();
                banner.caption = inputBuffer.readString();
                vector.addElement(banner);
            }
            // In edit mode the table opens as state 8 for choosing a merchant; otherwise a paging
            // request from sendDisband gets WAIT_DONE.
            if (editMode) {
                showMemberList();
            } else if (loading) {
                sendCode(GameApp.WAIT_DONE);
            }
        } else {
            showToast("你没有帮派");
        }
    }

    // 处理解散帮派结果
    public final void readDisbandResult() {
        sendCode(GameApp.WAIT_DONE);
        // The first flag is success and the second says whether the guild is already gone; false
        // opens a confirmation bound to 103, the opcode sendSetMode sends.
        boolean messageType = inputBuffer.readBoolean();
        boolean dialogType = inputBuffer.readBoolean();
        if (messageType) {
            if (!dialogType) {
                sendMessage("你确定要解散帮派吗？", 103);
            } else {
                showToast("帮派已经解散");
                clearGuild();
            }
        } else {
            showToast(inputBuffer.readString());
        }
    }

    // 读取帮派详情
    public final void readGuildDetail() {
        sendCode(GameApp.WAIT_DONE);
        if (inputBuffer.readBoolean()) {
            footerText = inputBuffer.readString();
            guildCode = inputBuffer.readString();
            // This field is read through owner.reader, not inputBuffer, so the two readers must share
            // the same stream position.
            coreFamily = owner.inputBuffer.readString();
            titleText = inputBuffer.readString();
            // After the leader come the family count byte, level byte, funds, upkeep and notice
            // body.
            memberCount = inputBuffer.readByte();
            groupLevel = inputBuffer.readByte();
            funds = inputBuffer.readInt();
            upkeep = inputBuffer.readInt();
            bodyText = inputBuffer.readString();
            // Eight label/value rows are built, and paintGuildInfo draws them on lastVisible 4.
            rows = new String[][] { { "帮派名称", footerText }, { "帮派代号", guildCode }, { "核心家族", coreFamily }, { "帮派帮主", titleText }, { "帮派等级", groupLevel + "级" }, { "帮派家族", memberCount + "个" }, { "帮派经费", String.valueOf(funds) }, { "维护经费", String.valueOf(upkeep) } };
            // The info page opens on its first row.
            lastVisible = 4;
            pageIndex = 0;
        } else {
            // On failure sendCode(0) follows the earlier WAIT_DONE.
            sendCode((byte) 0);
            showToast(inputBuffer.readString());
        }
    }

    // 处理邀请加入结果
    public final void readInviteResult() {
        // No sendCode call here, unlike the other readers.
        if (!inputBuffer.readBoolean()) {
            showToast(inputBuffer.readString());
            return;
        }
        showToast("邀请信息已发送");
    }

    // 处理删除结果
    public final void readDeleteResult() {
        sendCode(GameApp.WAIT_DONE);
        if (inputBuffer.readBoolean()) {
            showToast("删除成功");
            // A successful delete re-requests the family page.
            sendKick();
        } else {
            showToast(inputBuffer.readString());
        }
    }

    // 处理升级帮派
    public final void readUpgradeResult() {
        sendCode((byte) 0);
        if (inputBuffer.readBoolean()) {
            showToast("帮派升级成功！");
            sendLeaveGuild();
        } else {
            // Failure carries a second flag: false offers a confirmation dialog (226) with the
            // server text, and true only shows a toast.
            if (!inputBuffer.readBoolean()) {
                sendMessage(inputBuffer.readString(), 226);
            } else {
                showToast(inputBuffer.readString());
            }
        }
    }

    public final void readRequestList() {
        // The count is read before sendCode(0). If a list was already held, WAIT_DONE is sent as
        // well; a count of 0 leaves members and the screen as they were.
        byte count = inputBuffer.readByte();
        sendCode((byte) 0);
        if (count > 0) {
            if (members != null) {
                sendCode(GameApp.WAIT_DONE);
            }
            members = null;
            members = new Vector();
            // Per family: id int, level byte, count byte, name.
            for (int i = 0; i < count; i++) {
                MemberInfo memberInfo = new MemberInfo();
                memberInfo.id = inputBuffer.readInt();
                memberInfo.level = inputBuffer.readByte();
                memberInfo.count = inputBuffer.readByte();
                memberInfo.name = inputBuffer.readString();
                members.addElement(memberInfo);
            }
            // Family table in state 2, built from the same layout file as the merchant list.
            lastVisible = 2;
            network.currentStage = new Stage();
            network.currentStage.load("/data/ui/commList3.bin");
            MenuTable table = network.getTable(network.currentStage.getCurrentId());
            String[][] rows = buildMemberRows();
            table.setTitle(new String[] { "名称", "人数", "等级" });
            table.setRowsFromText(null, rows, null, null);
            network.currentStage.handleKey(table.anchor);
            network.currentStage.pendingDirection = 2;
            network.currentStage.layout();
        }
    }

    /**
     * Reads guild id, name, code, role and a skipped int straight into player; an id below 1
     * clears it all, resetting the id to 0 and the role to -1.
     */
    public final void readGuildSummary() {
        player.guildId = owner.inputBuffer.readInt();
        player.guildName = owner.inputBuffer.readString();
        player.guildCode = owner.inputBuffer.readString();
        player.guildRole = owner.inputBuffer.readByte();
        owner.inputBuffer.readInt();
        if (player.guildId < 1) {
            clearGuild();
            return;
        }
    }

    // 获取列表对象
    private CaptionBanner getMerchant(int row) {
        // Cast of an inherited item to CaptionBanner, the type readMemberList stores.
        return (CaptionBanner) itemAt(row);
    }

    // 获取成员信息
    private MemberInfo getMember(int row) {
        // Throws a NullPointerException while members is null, as it is after clearState.
        return (MemberInfo) members.elementAt(row);
    }

    // 显示操作菜单
    private void showCreateMenu() {
        // State 1 with the member action menu over the member table.
        lastVisible = 1;
        network.currentMenu = new MenuList(memberMenuItems);
    }

    private boolean canEditNotice() {
        // Only role 0 of the player's own guild may edit the notice.
        return hasContent() && 0 == player.guildRole;
    }

    // 处理软键
    public final void handleSoftKey(int keyCode) {
        // -7 returns to the main guild screen; -5 and -6 send opcode 226 with false.
        switch (keyCode) {
            case -7:
                showMainMenu();
                break;
            case -6:
            case -5:
                sendConfirm(false);
                return;
            default:
                break;
        }
    }

    // 处理键盘输入
    public final void handleKey(int keyCode) {
        // lastVisible picks the handler; -1, set while a request is out, matches no case, so keys
        // are ignored until a reply sets a state.
        switch (lastVisible) {
            case 0:
            case 8: {
                // 成员列表
                network.currentStage.handleKey(keyCode);
                // The row is read back after the stage handles the key, so itemOffset follows the
                // cursor.
                itemOffset = network.getTable(0).getSelectedRow();
                switch (keyCode) {
                    // Back resets paging, then returns to the merchant list (state 6) in edit mode
                    // or to the main screen otherwise.
                    case -7:
                        firstVisible = itemOffset = 0;
                        if (editMode) {
                            showMerchantList();
                        } else {
                            showMainMenu();
                        }
                        break;
                    // Select in edit mode sends the chosen member as the new merchant; otherwise
                    // it opens the action menu.
                    case -6:
                    case -5:
                        if (!isEmpty()) {
                            if (editMode) {
                                sendMerchantOrder(false);
                            } else {
                                showCreateMenu();
                            }
                        }
                        break;
                    // -3 and -4 request the new page through sendDisband when scrollBy returns
                    // true.
                    case -4:
                    case -3:
                        if (scrollBy(keyCode)) {
                            sendDisband();
                        }
                        break;
                    // The 0 key (48) opens the member card (state 10) in edit mode, or the player
                    // view otherwise.
                    case 48:
                        if (!isEmpty()) {
                            if (editMode) {
                                lastVisible = 10;
                                CaptionBanner player = getMerchant(itemOffset);
                                // Seven label/value rows; sect and job index Catalog tables.
                                rows = new String[][] { { "名称", player.name }, { "等级", String.valueOf(player.level) }, { "门派", Catalog.sects[player.sect] }, { "职务", Catalog.jobTitles[player.job] }, { "贡献", String.valueOf(player.contribution) }, { "配偶", player.partner }, { "本周上线", player.onlineHours + "小时" } };
                            } else {
                                // the player card shows over the list (ClientContext.formOpen)
                                owner.viewPlayer(itemAt(itemOffset).name, itemAt(itemOffset).id);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                // 操作菜单
                if (network.currentMenu != null) {
                    network.currentMenu.handleKey(keyCode);
                    // The code treats -1 as no command and -2 as back; other values are menu
                    // positions.
                    byte command = network.currentMenu.takePendingCommand();
                    if (command != -1) {
                        if (command == -2) {
                            lastVisible = 0;
                        } else {
                            // Every action needs a member row, so an empty list ignores the
                            // command.
                            if (isEmpty()) {
                                return;
                            }
                            switch (menuCodes[command]) {
                                case 0: // 添加家族
                                    network.openInputForm(12, false, null, 0);
                                    break;
                                case 1: // 传音入密
                                    whisperTo(itemOffset);
                                    break;
                                case 2: { // 组队邀请
                                    // Comparing names stops the player inviting themselves.
                                    String inviteTarget = itemAt(itemOffset).name;
                                    if (((Actor) player).name.equals(inviteTarget)) {
                                        showToast("不能邀请自己组队！");
                                    } else {
                                        owner.inviteToTeam(inviteTarget);
                                    }
                                    break;
                                }
                                case 3: // 加为好友
                                    owner.addFriend(true, itemAt(itemOffset).name);
                                    break;
                                case 4: // 帮派信息
                                    pendingAction = 0;
                                    // lastVisible -1 blocks key handling until the server reply sets
                                    // a new state.
                                    lastVisible = -1;
                                    sendCreateGuild();
                                    break;
                                case 5: // 家族列表
                                    // The same wait state as 帮派信息, held until the family list
                                    // reply.
                                    lastVisible = -1;
                                    sendKick();
                                    break;
                                case 6: // 跑商名单
                                    lastVisible = -1;
                                    sendRaceStart();
                                    break;
                                case 7: // 退出帮派
                                    // Confirmation bound to opcode 105, the one sendSimple sends.
                                    sendMessage("你确定要退出吗？", 105);
                                    break;
                                case 8:
                                    lastVisible = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    network.currentMenu.clearPendingCommand();
                }
                break;
            }
            case 2: {
                // 家族列表
                network.currentStage.handleKey(keyCode);
                itemOffset = network.getTable(0).getSelectedRow();
                switch (keyCode) {
                    // Back drops the family list, rebuilds the member table and reopens the action
                    // menu, ending in state 1.
                    case -7:
                        itemOffset = 0;
                        firstVisible = 0;
                        members = null;
                        showMemberList();
                        showCreateMenu();
                        break;
                    case -6:
                    case -5:
                        // The menu needs at least one family.
                        if (members != null && members.size() > 0) {
                            lastVisible = 3;
                            network.currentMenu = new MenuList(leaderMenuItems);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                // 家族操作菜单
                network.currentMenu.handleKey(keyCode);
                byte command = network.currentMenu.takePendingCommand();
                if (command != -1) {
                    if (command == -2) {
                        lastVisible = 2;
                        network.currentMenu = null;
                        break;
                    }
                    // The row comes from the table under the menu at the moment the command
                    // arrives.
                    itemOffset = ((MenuTable) network.currentStage.getElement(network.currentStage.getCurrentId())).getSelectedRow();
                    switch (memberMenuCodes[command]) {
                        case 0: // 成员列表
                            // The family's member list; its back returns to this list (page 75).
                            owner.family.markPendingReturn(true);
                            owner.family.sendFormationSlot(getMember(itemOffset).id);
                            break;
                        case 1: // 驱逐家族
                            // Confirmation bound to opcode 102, the one requestGuildInfo sends.
                            sendMessage("你确定要驱逐吗？", 102);
                            break;
                        case 2: // 退位让贤
                            // Hands leadership to the selected family's id with flag false on
                            // opcode 276.
                            sendSetRole(getMember(itemOffset).id, false);
                            break;
                        case 3:
                            lastVisible = 1;
                            network.currentMenu = new MenuList(memberMenuItems);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 4: {
                // 帮派信息
                if (network.infoVisible) {
                    // While the detail popup is open, -1 and -2 scroll it within its lines and -7
                    // closes it.
                    switch (keyCode) {
                        case -7:
                            ClientContext.infoScroll = 0;
                            network.infoVisible = false;
                            break;
                        case -2:
                            if (ClientContext.infoScroll < owner.detailLines.size() - 1) {
                                ClientContext.infoScroll++;
                            }
                            break;
                        case -1:
                            if (ClientContext.infoScroll > 0) {
                                ClientContext.infoScroll--;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case -7:
                            pageIndex = 0;
                            rows = null;
                            // rows is nulled here and set again by readGuildDetail or
                            // readGuildInfo.
                            switch (pendingAction) {
                                case 0:
                                    lastVisible = 1;
                                    showCreateMenu();
                                    break;
                                case 1:
                                    clearState();
                                    network.requestPage((short) 137);
                                    break;
                                case 2:
                                    clearState();
                                    network.requestPage((short) 161);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                            if (hasContent()) {
                                if (canEditNotice()) {
                                    network.openInputForm(10, false, null, 0);
                                } else {
                                    showToast("你没有权限修改帮派留言");
                                }
                            }
                            break;
                        case -2:
                            // Down first walks pageIndex to the last row, then scrolls
                            // wrappedLines while scrollOffset + lineHeight is below their count:
                            // 12 lines with lineHeight 5 stop at offset 7. Up undoes scrolling
                            // before moving rows.
                            if (pageIndex < rows.length - 1) {
                                pageIndex++;
                            } else if (wrappedLines != null && scrollOffset + lineHeight < wrappedLines.length) {
                                scrollOffset++;
                            }
                            break;
                        case -1:
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            } else if (pageIndex > 0) {
                                pageIndex--;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 5:
                // Any back or select key leaves the detail view and rebuilds the member table.
                network.handleDetailKey(keyCode);
                if (keyCode == -7 || keyCode == -6 || keyCode == -5) {
                    showMemberList();
                }
                break;
            case 6: {
                // 跑商名单
                network.currentStage.handleKey(keyCode);
                itemOffset = network.getTable(0).getSelectedRow();
                switch (keyCode) {
                    // Back leaves edit mode and returns to the member table with the action menu
                    // open.
                    case -7:
                        itemOffset = 0;
                        editMode = false;
                        showMemberList();
                        showCreateMenu();
                        break;
                    case -6:
                    case -5:
                        showRaceMenu();
                        break;
                    // The merchant list has no paging.
                    case -4:
                    case -3:
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                // 跑商操作菜单
                if (network.currentMenu != null) {
                    network.currentMenu.handleKey(keyCode);
                    byte command = network.currentMenu.takePendingCommand();
                    switch (command) {
                        // -3 only shows a permission toast.
                        case -3:
                            showToast("你没有权限！");
                            break;
                        case -2:
                            network.currentMenu.release();
                            network.currentMenu = null;
                            lastVisible = 6;
                            break;
                        case -1:
                            break;
                        default:
                            switch (merchantMenuCodes[command]) {
                                case 0: // 变更商人
                                    // editMode makes the member list reply open as state 8, and
                                    // selectedId records the slot being replaced, -1 for a
                                    // placeholder row.
                                    editMode = true;
                                    if (itemOffset < merchantListSize) {
                                        selectedId = merchantIds[itemOffset];
                                    } else {
                                        selectedId = -1;
                                    }
                                    lastVisible = -1;
                                    sendDisband();
                                    break;
                                case 1: // 删除商人
                                    sendMessage("确定删除吗?", 542);
                                    break;
                                case 2: // 传音入密
                                    // Chat and team invite read merchantIds and merchantNames at
                                    // itemOffset, which showRaceMenu only allows on filled rows.
                                    if (((Actor) player).id == merchantIds[itemOffset]) {
                                        showToast("不能和自己聊天！");
                                    } else {
                                        network.openInputForm(2, false, merchantNames[itemOffset], 2);
                                    }
                                    break;
                                case 3: { // 邀请组队
                                    String target = merchantNames[itemOffset];
                                    if (((Actor) player).name.equals(target)) {
                                        showToast("不能邀请自己组队！");
                                    } else {
                                        owner.inviteToTeam(target);
                                    }
                                    break;
                                }
                                case 4: // 跑商信息
                                    // The report always opens on the first tab.
                                    tabIndex = 0;
                                    sendRaceSelect();
                                    break;
                                case 8:
                                    lastVisible = 6;
                                    break;
                                default:
                                    return;
                            }
                            break;
                    }
                }
                break;
            }
            case 9: {
                // 跑商信息
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                        // Back or select returns to the merchant menu (state 7).
                        lastVisible = 7;
                        break;
                    case -4:
                        // Right moves to the next tab and left to the previous, wrapping: with
                        // raceCount 3, tab 2 goes to 0 and tab 0 goes to 2. Each change
                        // re-requests the report.
                        if (raceCount > 1) {
                            if (tabIndex < raceCount - 1) {
                                tabIndex = (byte) (tabIndex + 1);
                            } else {
                                tabIndex = 0;
                            }
                            sendRaceSelect();
                        }
                        break;
                    case -3:
                        if (raceCount > 1) {
                            if (tabIndex > 0) {
                                tabIndex = (byte) (tabIndex - 1);
                            } else {
                                tabIndex = (byte) (raceCount - 1);
                            }
                            sendRaceSelect();
                        }
                        break;
                    default:
                        network.handleDetailKey(keyCode);
                        break;
                }
                break;
            }
            case 10:
                // 成员信息卡
                if (keyCode == -7) {
                    // Back returns to the edit-mode member table.
                    lastVisible = 8;
                }
                break;
            default:
                break;
        }
    }

    public final boolean sendGuildJoin(String value) {
        // Opcode 97 with false and a string, sent without the wait code; sendMessage uses the same
        // opcode with true.
        outputBuffer.rewind();
        outputBuffer.writeBoolean(false);
        outputBuffer.writeString(value);
        return owner.connection.send(97, outputBuffer.toByteArray());
    }

    public final void sendMessage(String message) {
        // A fresh buffer sent through owner.sendPacket, so outputBuffer is left as it is.
        PacketBuffer buffer = new PacketBuffer();
        buffer.rewind();
        buffer.writeBoolean(true);
        buffer.writeString(message);
        owner.sendPacket(97, buffer.toByteArray());
    }
}
