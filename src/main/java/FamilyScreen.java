/*
 * Runs the family (clan) screens of a MIDP game client: the member list with its action and admin
 * menus, the family info page, the creation form, the construction page with its research tree,
 * the contribution tree and the formation list. Key and touch handlers rewind the shared
 * outputBuffer, write a request into it and send it under a numeric opcode, most of them after
 * calling sendCode(GameApp.WAIT_REQUEST). The on* handlers read each reply from inputBuffer in a
 * fixed field order and end the wait with WAIT_DONE or code 0. The inherited lastVisible field
 * picks the member sub-view for both paintMembers and onMenuKey, while mode picks the page of the
 * construction screen. Formation data live in parallel arrays filled by loadFormulas and indexed
 * by chosenFormula.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import game.data.Catalog;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FamilyScreen extends BaseListScreen {
    /**
     * Family activity value read by onFamilyInfo, onDetailResult and readFamilyInfo and shown as a
     * row of the info table.
     */
    private int activity;
    /**
     * Daily activity cost, read only by the two full info readers and shown as its own row after
     * activity.
     */
    private int dailyActivity;
    /**
     * Field labels of the creation form; paintCreate draws one input row per entry, and only entry
     * 0 is bound to chatText.
     */
    private static final String[] labels = { "名称" };
    /**
     * Member menu entries: add member, whisper, team invite, add friend, member info, family info,
     * family management, family formation, leave family. openFormulaMenu hides entries 0, 6 and 8
     * by position, so reordering this array changes which entries the rights checks hide.
     */
    private static final String[] memberMenu = { "添加成员", "传音入密", "组队邀请", "加为好友", "成员信息", "家族信息",
                    "家族管理", "家族阵法", "脱离家族" };
    /**
     * Admin menu entries: set job, remove member, abdicate, disband family; their positions index
     * adminActionMap.
     */
    private static final String[] adminMenu = { "设置职务", "删除成员", "退位让贤", "解散家族" };
    /**
     * Maps a member-menu position to the action case in onMenuKey; the values equal their
     * positions, so each entry runs the case with its own index.
     */
    private static final byte[] menuActionMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * Maps an admin-menu position to an action case: 0 opens the job picker, 1 asks to expel, 2
     * sends the member operation without the kick flag, 3 asks to disband, 6 goes back to the
     * member menu.
     */
    private static final byte[] adminActionMap = { 0, 1, 2, 3, 6 };

    /**
     * Position in the formula arrays of the formation that loadFormulas found enabled, or -1 when
     * none is; handleKey and paintFormation compare chosenFormula with it to choose between remove
     * and activate.
     */
    private byte activeFormulaIndex = -1;

    /**
     * Highlighted button on the construction page while mode is 0; handleCreateKey keeps it at 0
     * or 1 and wraps at both ends.
     */
    private byte selectedIndex = 0;

    /**
     * Construction page state: 0 shows the two buttons, 1 shows the research tree held in
     * formulaBoard.
     */
    private byte mode = 0;

    /**
     * Tree node under the cursor, kept in step with selectedId by selectFormulaByKey; the paint
     * methods read its tier for the level requirement lines.
     */
    private BaseSerializable selectedFormula = null;

    /**
     * Tree layout set by selectFormulaFromBoard; hitFormulaIcon reads its node boxes and names,
     * and clearState disposes of it.
     */
    private SkillTree formulaBoard;

    /**
     * Name of the selected tree node. It doubles as the key into skills and is parsed as an
     * integer id when research or learn requests are written, so it must hold a decimal number.
     */
    private String selectedId;

    /**
     * Consumed once by returnToMain, which then requests page 75 instead of sending its return
     * state.
     */
    private boolean pendingReturn;

    /**
     * True while the use/remove dialog of the formation view is open; while set, handleKey reacts
     * only to the keys that close or confirm it.
     */
    private boolean confirming;

    /**
     * Researched family skills keyed by String.valueOf of their id and rebuilt from scratch by
     * loadSkills; a missing key means the skill has not been researched.
     */
    private Hashtable skills;

    /**
     * Progress text per formation, two numbers joined by a slash such as "120/500", shown in the
     * second column of the formation list.
     */
    private String[] formulaDetails;

    /**
     * Icon id per formation, used as the imageCache key in onCommand and as the detail header icon
     * in onFormationResult.
     */
    private short[] formulaIcons;

    /**
     * Row of the formation list last selected, copied from the table after each key in handleKey;
     * it indexes all four formula arrays.
     */
    private byte chosenFormula = 0;

    /**
     * Display label per formation: name, level with its suffix and the enabled or disabled marker,
     * built by loadFormulas.
     */
    private String[] formulaLabels;

    /**
     * Number of rows onCommand writes; only onFormulaList sets it.
     */
    private byte formulaCount = 0;

    /**
     * Server id per formation, written as the int payload of the activate, remove and detail
     * requests.
     */
    private int[] formulaIds;

    /**
     * Icon id per row of the family info grid, -1 for plain rows; built by buildSkillStates and
     * handed to drawGrid.
     */
    private short[] skillStates;

    public FamilyScreen(GameApp owner) {
        super(owner);
    }

    /**
     * Sends the member operation for the selected member with the kick flag set; the target comes
     * from itemOffset, which onMenuKey refreshes from the member table.
     */
    public final void kickSelectedMember() {
        this.sendMemberOp(this.itemAt(this.itemOffset).id, true);
    }

    /**
     * Writes only the selected member's id under opcode 374, the opcode the expel prompt in the
     * admin menu carries; unlike most requests here it does not call sendCode first.
     */
    public final void expelSelectedMember() {
        final int memberId = this.itemAt(this.itemOffset).id;
        this.outputBuffer.rewind();
        this.outputBuffer.writeInt(memberId);
        this.owner.connection.send(374, this.outputBuffer.toByteArray());
    }

    /**
     * Key handler of the formation view. While the dialog is open, -7 closes it and -5 or -6 sends
     * remove (434) for the enabled formation or activate (433) for any other. Otherwise the stage
     * handles the key first, the table's selected row becomes chosenFormula, and the stage's
     * focusDirection decides: 0 opens the dialog, 1 leaves the view. Key 48, the MIDP zero key,
     * asks for details of the chosen formation.
     */
    public final void handleKey(final int keyCode) {
        if (this.confirming) {
            switch (keyCode) {
                case -7:
                    this.confirming = false;
                    return;
                case -5:
                case -6:
                    if (this.activeFormulaIndex == this.chosenFormula) {
                        // remove the active formation
                        this.sendCode(GameApp.WAIT_REQUEST);
                        this.outputBuffer.rewind();
                        this.outputBuffer.writeInt(this.formulaIds[this.chosenFormula]);
                        this.owner.connection.send(434, this.outputBuffer.toByteArray());
                    } else {
                        // activate the chosen formation
                        this.sendCode(GameApp.WAIT_REQUEST);
                        this.outputBuffer.rewind();
                        this.outputBuffer.writeInt(this.formulaIds[this.chosenFormula]);
                        this.owner.connection.send(433, this.outputBuffer.toByteArray());
                    }
                    this.confirming = false;
                    return;
            }
            return;
        }
        final Stage stage = this.network.currentStage;
        stage.handleKey(keyCode);
        // Read after the stage has handled the key, so chosenFormula matches the row the key moved
        // to.
        this.chosenFormula = (byte) this.network.getTable(0).getSelectedRow();
        switch (stage.focusDirection) {
            case 0:
                this.confirming = true;
                break;
            case 1:
                // Leaving drops the formula arrays and the stage, so onCommand loads a fresh stage
                // the next time the view opens.
                this.formulaLabels = null;
                this.formulaDetails = null;
                this.formulaIds = null;
                this.formulaIcons = null;
                this.network.currentStage = null;
                // formationFromMenu is set when the view was opened from the member menu, so Back
                // returns there. Otherwise the target state depends on formationToWorld.
                if (ClientContext.formationFromMenu) {
                    this.network.requestPage((short) 112);
                    this.openFormulaMenu();
                    break;
                } else if (ClientContext.formationToWorld) {
                    this.network.setScreen((short) 10, true);
                    break;
                } else {
                    this.network.setScreen((short) 11, true);
                    break;
                }
        }
        if (keyCode == 48) {
            // request the details of the chosen formation
            this.sendCode(GameApp.WAIT_REQUEST);
            this.outputBuffer.rewind();
            this.outputBuffer.writeInt(this.formulaIds[this.chosenFormula]);
            this.owner.connection.send(435, this.outputBuffer.toByteArray());
        }
        stage.clearFocus();
    }

    /**
     * Draws the construction page: in mode 0 the two buttons (family skill research, family
     * upgrade) with selectedIndex highlighted; in mode 1 the research tree, the funds line and,
     * while the network layer is not busy, the tooltip and detail panel. The tree is drawn with
     * groupLevel * 5 + 15 as its level, so family level 2 gives 25.
     */
    public final void paintMain(final Graphics g) {
        if (this.mode == 0) {
            this.drawButtonList(g, "家族建设", new String[] { "家族技能研究", "家族升级" }, this.selectedIndex);
        } else if (this.mode == 1 && this.formulaBoard != null && this.skills != null) {
            this.formulaBoard.drawTree(g, this.skills, GameApp.imageCache, this.selectedId, (short) (this.groupLevel * 5 + 15));
            UiPainter.drawText(
                            "\u5bb6\u65cf\u7ecf\u8d39:" + this.funds,
                            GameUiHelper.listStartX + 10, 252,
                            GameUiHelper.topLeft, -1,
                            14327619, g);
            // Tooltip, detail panel and the details hint are all skipped while isBusy reports
            // true.
            if (!this.network.isBusy()) {
                int row;
                if (this.network.isPending()) {
                    this.formulaBoard.drawTooltip(g, this.selectedId);
                }
                if (this.network.infoVisible) {
                    if (this.owner.detailLines != null
                                    && !this.owner.detailLines.isEmpty()
                                    && (row = this
                                    .findRowByPrefix("\u9700\u8981\u7b49\u7ea7:")) != -1) {
                        // The family level needed is (tier - 1) / 10 in integer division: tiers 1
                        // to 10 need 0, tier 11 needs 1, tier 25 needs 2. The requirement line
                        // found by prefix is rewritten with that number before the panel is
                        // painted.
                        final int requiredStars = (this.selectedFormula.tier - 1) / 10;
                        this.owner.detailLines.setElementAt(
                                        "\u9700\u8981\u5bb6\u65cf\u7b49\u7ea7:"
                                                        + requiredStars, row);
                        this.owner.detailColors.elementAt(row);
                        // groupLevel holds the family level here. The requirement line is
                        // recoloured with quality colour 1 only when the family is below the
                        // needed level.
                        if (this.groupLevel < requiredStars) {
                            final Integer attr = new Integer(GameUiHelper.qualityColors[1]);
                            this.owner.detailColors.setElementAt(attr, row);
                        }
                    }
                    this.network.paintDetail(g);
                }
                UiPainter.drawCenterBottom("详情", g);
            }
        }
    }

    /**
     * Draws the member area for the sub-view in lastVisible: the list stage and page slider
     * always, then the open menu for 1, 4 and 7, the details hint for 0, the info grid and message
     * panel for 5, the member info rows for 3 and the detail panel for 6. Any other value leaves
     * only the list.
     */
    public final void paintMembers(final Graphics g) {
        UiPainter.drawBottomText(
                        "[" + this.footerText + "]\u5bb6\u65cf\u6210\u5458\u5217\u8868",
                        g);
        this.network.currentStage.paint(g);
        // The slider shows firstVisible out of totalPages, the page count onMemberList reads from
        // the server.
        UiPainter.drawSlider(g, this.firstVisible, this.totalPages,
                        GameUiHelper.centerX, 314 - GameUiHelper.cellWidth - 12,
                        false);
        switch (this.lastVisible) {
            default:
                return;
            case 1:
            case 4:
            case 7:
                if (this.network.currentMenu != null) {
                    this.network.currentMenu.paint(g);
                    return;
                }
                return;
            case 0:
                UiPainter.drawCenterBottom("详情", g);
                return;
            case 5:
                // Nothing is drawn for view 5 until rows has been filled; the left panel holds the
                // info grid with the skillStates icons, the right panel, 230 pixels further, the
                // family message.
                if (this.rows != null) {
                    int x = GameUiHelper.listStartX;
                    this.drawGrid(g, "家族信息", x, 37, 220, 250,
                                    this.skillStates);
                    x += 230;
                    // The message panel and its button appear only for the player's own family, as
                    // decided by hasContent.
                    if (this.hasContent()) {
                        this.drawBody(g, "家族留言", x, 37, 216, 220);
                        // The three-cell button is centred in the 216-pixel panel: with a cell
                        // width of 24, (216 - 72) >> 1 gives an offset of 72, since shift binds
                        // weaker than subtraction. The same rectangle is registered as touch
                        // region 1, which handleRemark tests.
                        UiPainter
                                        .drawInfoButton(
                                                        g,
                                                        "\u7559\u8a00",
                                                        GameUiHelper.listStartX
                                                                        + 230
                                                                        + (216 - GameUiHelper.cellWidth * 3 >> 1),
                                                        282
                                                                        - GameUiHelper.cellWidth
                                                                        - 2,
                                                        GameUiHelper.cellWidth * 3,
                                                        GameUiHelper.cellWidth,
                                                        false);
                        Input.setRegion(
                                        1,
                                        GameUiHelper.listStartX
                                                        + 230
                                                        + (216 - GameUiHelper.cellWidth * 3 >> 1),
                                        282 - GameUiHelper.cellWidth - 2,
                                        GameUiHelper.cellWidth * 3,
                                        GameUiHelper.cellWidth);
                    }
                    // The details hint appears only once pageIndex has moved past the last info
                    // row.
                    if (this.pageIndex > this.rows.length - 1) {
                        UiPainter.drawCenterBottom("详情", g);
                    }
                    return;
                }
                return;
            case 3:
                this.drawRows(g);
                return;
            case 6:
                this.network.paintDetail(g);
                return;
        }
    }

    /**
     * Draws the creation form: one input field per entry of labels, the note with the creation
     * cost of 1500 built into its text, and the create button. The button rectangle becomes touch
     * region 1, which handleRename tests to submit the name.
     */
    public final void paintCreate(final Graphics g) {
        UiPainter.drawBottomText("新建家族", g);
        int x = GameUiHelper.listStartX + 20;
        int y = 43;
        for (int i = 0; i < FamilyScreen.labels.length; ++i) {
            g.setColor(4934475);
            if (i == 0) {
                UiPainter.drawDivider(x, y - 2, 420,
                                GameUiHelper.defaultCellWidth + 5);
            }
            UiPainter.drawText(FamilyScreen.labels[i], x, y,
                            GameUiHelper.topLeft, -1, Colors.HIGHLIGHT_TEXT, g);
            String text = "";
            // Both branches give the same width of six cells plus 10 pixels, so every field is
            // equally wide.
            int width = GameUiHelper.cellWidth * 6 + 10;
            if (i == 0) {
                text = this.chatText;
                width = GameUiHelper.cellWidth * 6 + 10;
            }
            UiPainter.drawTab(g, text,
                            x + (GameUiHelper.cellWidth << 1), y - 2, width,
                            GameUiHelper.defaultCellWidth + 4, 0, 3);
            // Each field row advances y by one cell plus 8 pixels; the note is then placed 10
            // pixels below the last row.
            y += GameUiHelper.defaultCellWidth + 8;
        }
        UiPainter
                        .drawWrappedAtWidth(
                                        "\u5bb6\u65cf\u540d\u79f0\u6700\u591a6\u4e2a\u5b57\u7b26,\u7ec4\u5efa\u5bb6\u65cf\u9700\u8981"
                                                        + 1500
                                                        + "\u91d1\uff0c\u4f60\u662f\u5426\u786e\u5b9a\u8981\u5efa\u7acb\u5bb6\u65cf\uff1f",
                                        x + 7, y + 10, 14202742, g);
        UiPainter
                        .drawInfoButton(
                                        g,
                                        "\u521b\u5efa",
                                        GameUiHelper.listStartX
                                                        + (460 - GameUiHelper.cellWidth * 3 >> 1),
                                        282 - GameUiHelper.cellWidth - 10,
                                        GameUiHelper.cellWidth * 3,
                                        GameUiHelper.cellWidth, false);
        Input.setRegion(
                        1,
                        GameUiHelper.listStartX
                                        + (460 - GameUiHelper.cellWidth * 3 >> 1),
                        282 - GameUiHelper.cellWidth - 10,
                        GameUiHelper.cellWidth * 3, GameUiHelper.cellWidth);
    }

    /**
     * Draws the contribution tree like mode 1 of paintMain, but the tree gets the player's own
     * level, the info line shows the player's contribution, and the detail panel gains a character
     * level line. The details hint is drawn even when no tree has been loaded.
     */
    public final void paintContribution(final Graphics g) {
        if (this.formulaBoard != null && this.skills != null) {
            this.formulaBoard.drawTree(g, this.skills,
                            GameApp.imageCache, this.selectedId,
                            ((Actor) this.player).level);
            final int level = this.player.contribution;
            UiPainter.drawText(
                            "\u5bb6\u65cf\u8d21\u732e\u5ea6:" + level,
                            GameUiHelper.listStartX + 10, 252,
                            GameUiHelper.topLeft, -1,
                            14327619, g);
            if (!this.network.isBusy()) {
                int row;
                if (this.network.isPending()) {
                    this.formulaBoard.drawTooltip(g, this.selectedId);
                }
                if (this.network.infoVisible) {
                    if (this.owner.detailLines != null
                                    && !this.owner.detailLines.isEmpty()
                                    && (row = this
                                    .findRowByPrefix("\u9700\u8981\u7b49\u7ea7:")) != -1) {
                        final int requiredStars = (this.selectedFormula.tier - 1) / 10;
                        this.owner.detailLines.setElementAt(
                                        "\u9700\u8981\u5bb6\u65cf\u7b49\u7ea7:"
                                                        + requiredStars, row);
                        this.owner.detailColors.elementAt(row);
                        if (this.groupLevel < requiredStars) {
                            final Integer attr = new Integer(GameUiHelper.qualityColors[1]);
                            this.owner.detailColors.setElementAt(attr, row);
                        }
                        // The node tier is compared directly with the character level: tier 25 at
                        // level 20 gives quality colour 1, level 25 or more colour 0.
                        // addDetailLine appends, so this line follows the existing detail lines.
                        if (((Actor) this.player).level < this.selectedFormula.tier) {
                            this.owner
                                            .addDetailLine(
                                                            "\u9700\u8981\u89d2\u8272\u7b49\u7ea7:"
                                                                            + this.selectedFormula.tier,
                                                            GameUiHelper.qualityColors[1]);
                        } else {
                            this.owner
                                            .addDetailLine(
                                                            "\u9700\u8981\u89d2\u8272\u7b49\u7ea7:"
                                                                            + this.selectedFormula.tier,
                                                            GameUiHelper.qualityColors[0]);
                        }
                    }
                    this.network.paintDetail(g);
                }
            }
        }
        UiPainter.drawCenterBottom("详情", g);
    }

    /**
     * Draws the formation list and, while confirming, the dialog; its text uses the same
     * activeFormulaIndex test as handleKey, so the prompt matches the request that confirming
     * sends.
     */
    public final void paintFormation(final Graphics g) {
        UiPainter.drawBottomText("家族阵法", g);
        UiPainter.drawCenterBottom("详情", g);
        this.network.currentStage.paint(g);
        if (this.confirming) {
            UiPainter.drawDialogByType(g,
                            (this.activeFormulaIndex == this.chosenFormula)
                                            ? "是否移除该阵法" : "是否使用该阵法",
                            (byte) 3);
        }
    }

    /**
     * Loads the formation stage layout from /data/ui/commList2.bin only when no stage exists, as
     * after handleKey cleared it on leaving. It then writes one row per formation into table 0:
     * column 0 the label with its icon, column 1 the progress text. Rows that already exist are
     * replaced in place and new positions are appended.
     */
    public final void onCommand() {
        if (this.network.currentStage == null) {
            this.network.currentStage = new Stage();
            this.network.currentStage.pendingDirection = 2;
            this.network.currentStage.load("/data/ui/commList2.bin");
            this.network.currentStage.layout();
        }
        final MenuTable list = this.network.getTable(0);
        list.setTitle(new String[] { "阵法名称", "熟练度" });
        for (byte i = 0; i < this.formulaCount; ++i) {
            final ListCell[] row = new ListCell[list
                            .getColumnCount()];
            for (byte j = 0; j < list.getColumnCount(); ++j) {
                row[j] = new ListCell(list);
                Image image = null;
                // The icon is looked up only for column 0 and only for ids of -1 or more; the
                // cache key is the decimal string of the id, and a miss leaves the cell without an
                // image.
                if (j == 0 && this.formulaIcons[i] >= -1) {
                    image = (Image) GameApp.imageCache
                                    .get(String.valueOf(this.formulaIcons[i]));
                }
                row[j].setup(image, new int[] { 14327619 },
                                new String[] { (j == 0) ? this.formulaLabels[i]
                                                : this.formulaDetails[i] }, null,
                                -1, -1, null, false);
            }
            if (i >= list.getRowCount()) {
                list.addRow(row);
            } else {
                list.replaceRow(row, i);
            }
        }
    }

    /**
     * Key handler of the construction page. In mode 0, -5 or -6 on button 0 requests the skill
     * list, sends 1101 through owner.send and switches to mode 1, while on button 1 it sends the
     * upgrade request without the force flag. -7 resets the page and returns to state 18. -2
     * advances and -1 goes back, wrapping: -2 from button 1 reaches 0, -1 from 0 reaches 1.
     */
    public final void handleCreateKey(final int keyCode) {
        if (this.mode == 0) {
            // Only the length of this array is used, as the wrap bound for selectedIndex.
            final String[] items = { "家族技能研究", "家族升级" };
            switch (keyCode) {
                case -6:
                case -5:
                    if (this.selectedIndex == 0) {
                        this.sendLoadSkills();
                        this.owner.send((short) 1101);
                        this.mode = 1;
                        return;
                    }
                    if (this.selectedIndex == 1) {
                        this.sendUpgrade(false);
                        return;
                    }
                    return;
                case -7:
                    this.mode = 0;
                    this.selectedIndex = 0;
                    this.returnToMain((byte) 18);
                    return;
                case -2:
                    if (this.selectedIndex < items.length - 1) {
                        ++this.selectedIndex;
                        return;
                    }
                    this.selectedIndex = 0;
                    return;
                case -1:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        return;
                    }
                    this.selectedIndex = (byte) (items.length - 1);
                    return;
            }
        } else if (this.mode == 1 && !this.network.isBusy()) {
            if (keyCode == -7) {
                this.mode = 0;
                return;
            }
            if (keyCode == -5 || keyCode == -6) {
                this.sendResearch(false);
                return;
            }
            this.selectFormulaByKey(keyCode);
        }
    }

    /**
     * Hands taps to the tree hit test only while the detail panel is hidden; -1000 means no key
     * results.
     */
    public final int handleKey2() {
        int key2 = -1000;
        if (!this.network.infoVisible) {
            key2 = this.hitFormulaIcon();
        }
        return key2;
    }

    /**
     * Touch handler of the construction page. In mode 0 a touched button either becomes the
     * selection or, when Input.consumeChange reports true, turns into a synthetic -5 key; in mode
     * 1 taps go to hitFormulaIcon. -1000 stands for no key.
     */
    public final int pollTouchSelect() {
        int key2 = -1000;
        if (this.mode == 0) {
            final byte selected;
            if ((selected = Input.selectedByTouch(true)) != -1) {
                if (Input.consumeChange()) {
                    key2 = -5;
                } else {
                    this.selectedIndex = selected;
                }
            }
        } else if (this.mode == 1) {
            key2 = this.hitFormulaIcon();
        }
        return key2;
    }

    /**
     * Tests the tree area of 460 by 210 pixels from (listStartX, 37), then each node's 28 by 28
     * box. The first node hit becomes the selection, and if it was already selected the method
     * returns -6, so one tap selects and a second tap on the same node confirms. selectedId must
     * already be set, as selectFormulaFromBoard does, because the old value is compared with
     * equals.
     */
    private int hitFormulaIcon() {
        int key2 = -1000;
        if (Input.contains(GameUiHelper.listStartX, Input.pointerX, 37, Input.pointerY,
                        460, 210)) {
            for (int i = 0; i < this.formulaBoard.nodeX.length; ++i) {
                if (Input.contains(this.formulaBoard.nodeX[i], Input.pointerX,
                                this.formulaBoard.nodeY[i], Input.pointerY, 28, 28)) {
                    final String oldId = this.selectedId;
                    this.selectedId = this.formulaBoard.nodeNames[i];
                    this.formulaBoard.find(this.selectedId);
                    // a second tap on the same node confirms it
                    if (oldId.equals(this.selectedId)) {
                        key2 = -6;
                        break;
                    }
                    break;
                }
            }
        }
        return key2;
    }

    /**
     * Key dispatcher of the member area, keyed by lastVisible: 0 list, 1 member menu, 3 member
     * info, 4 admin menu, 5 family info, 6 detail panel, 7 job picker. Each case either moves to
     * another view by changing lastVisible or sends a request.
     */
    public final void onMenuKey(final int keyCode) {
        switch (this.lastVisible) {
            case 3:
                switch (keyCode) {
                    case -7:
                        this.lastVisible = 1;
                        return;
                }
                return;
            case 6:
                this.network.handleDetailKey(keyCode);
                // In view 6 the detail panel receives every key, and only -7, -6 and -5 also
                // request page 112.
                if (-7 != keyCode && -6 != keyCode && -5 != keyCode) {
                    return;
                }
                this.network.requestPage((short) 112);
                return;
            case 0: {
                final Stage stage = this.network.currentStage;
                stage.handleKey(keyCode);
                // Read after the stage moved its selection, so itemOffset names the member now
                // highlighted.
                this.itemOffset = this.network.getTable(0).getSelectedRow();
                switch (keyCode) {
                    case -7:
                        // Leaving the list resets the selection and scroll position before
                        // returning to state 11.
                        this.itemOffset = 0;
                        this.firstVisible = 0;
                        this.returnToMain((byte) 11);
                        return;
                    case -5:
                    case -6:
                        if (!this.isEmpty()) {
                            this.openFormulaMenu();
                            return;
                        }
                        return;
                    case 48:
                        // the player card shows over the list (ClientContext.formOpen); the
                        // detail panel of view 6 would show other lines
                        this.owner.viewPlayer(
                                        this.itemAt(this.itemOffset).name,
                                        this.itemAt(this.itemOffset).id);
                        return;
                    case -4:
                    case -3:
                        // When scrollBy reports a page change, the new page is requested through
                        // sendFormationSlot, which writes firstVisible as the page byte and
                        // itemCount as the int; onMemberList rebuilds items from the reply.
                        if (this.scrollBy(keyCode)) {
                            this.sendFormationSlot(this.itemCount);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 1: {
                if (this.network.currentMenu != null) {
                    this.network.currentMenu.handleKey(keyCode);
                    final byte command;
                    // takePendingCommand gives -1 while nothing is chosen; -2 goes back to the
                    // list.
                    if ((command = this.network.currentMenu
                                    .takePendingCommand()) != -1) {
                        if (command == -2) {
                            this.lastVisible = 0;
                        } else if (command == -3) {
                            // a hidden entry (no right to it) has no action
                            this.showToast("你没有权限！");
                        } else {
                            // Every action below needs a non-empty member list, since most of them
                            // read the selected member.
                            if (this.isEmpty()) {
                                return;
                            }
                            switch (FamilyScreen.menuActionMap[command]) {
                                default:
                                    break;
                                case 0:
                                    this.network.openInputForm(20, false, null, 0);
                                    break;
                                case 1:
                                    this.whisperTo(this.itemOffset);
                                    break;
                                case 2: {
                                    final String name = this.itemAt(
                                                    this.itemOffset).name;
                                    // A team invite is refused when the selected name equals the
                                    // player's own name.
                                    if (((Actor) this.player).name
                                                    .equals(name)) {
                                        this.showToast("不能邀请自己组队！");
                                        break;
                                    }
                                    this.owner.inviteToTeam(name);
                                    break;
                                }
                                case 3:
                                    this.owner
                                                    .addFriend(true,
                                                                    this.itemAt(
                                                                                    this.itemOffset).name);
                                    break;
                                case 4: {
                                    // View 3 is built from the MemberRecord: name, level, sect and
                                    // job names looked up in the Catalog tables, contribution,
                                    // partner and weekly online hours, such as "12小时". Sect and
                                    // job serve as array indices and must lie within those tables.
                                    this.lastVisible = 3;
                                    final MemberRecord memberInfo = this
                                                    .memberAt(this.itemOffset);
                                    this.rows = new String[][] {
                                                    {
                                                                    "\u540d\u79f0",
                                                                    memberInfo.name },
                                                    {
                                                                    "\u7b49\u7ea7",
                                                                    String.valueOf(memberInfo.level) },
                                                    {
                                                                    "\u95e8\u6d3e",
                                                                    Catalog.sects[memberInfo.sect] },
                                                    {
                                                                    "\u804c\u52a1",
                                                                    Catalog.jobs[memberInfo.job] },
                                                    {
                                                                    "\u8d21\u732e",
                                                                    String.valueOf(memberInfo.contribution) },
                                                    { "\u914d\u5076",
                                                                    memberInfo.partner },
                                                    {
                                                                    "\u672c\u5468\u4e0a\u7ebf",
                                                                    new StringBuffer()
                                                                                    .append(memberInfo.onlineHours)
                                                                                    .append("小时")
                                                                                    .toString() } };
                                    break;
                                }
                                case 5:
                                    // Requests family info under 381 with an empty body and
                                    // switches to view 5 at once, starting at the first row; view
                                    // 5 draws only once rows is non-null.
                                    this.sendCode(GameApp.WAIT_REQUEST);
                                    this.outputBuffer.rewind();
                                    this.owner.connection.send(381, this.outputBuffer.toByteArray());
                                    this.pageIndex = 0;
                                    this.lastVisible = 5;
                                    break;
                                case 6:
                                    this.openAdminMenu();
                                    break;
                                case 7:
                                    // formationFromMenu makes leaving the formation view come back
                                    // to this member menu, as handleKey shows.
                                    ClientContext.formationToWorld = false;
                                    ClientContext.formationFromMenu = true;
                                    this.sendOpenFormation();
                                    break;
                                case 8:
                                    // The leave prompt carries 377, the opcode sendExit uses.
                                    this.sendMessage(
                                                    "你确定要退出吗？",
                                                    377);
                                    break;
                                case 11:
                                    this.lastVisible = 0;
                                    break;
                            }
                        }
                    }
                    // The pending command is cleared after each key so the same choice is not
                    // acted on twice.
                    this.network.currentMenu.clearPendingCommand();
                    return;
                }
                return;
            }
            case 7: {
                if (this.network.currentMenu != null) {
                    this.network.currentMenu.handleKey(keyCode);
                    final byte command;
                    // In the job picker -2 goes back to the admin menu and -1 means nothing was
                    // chosen; any other value is the picked position.
                    switch (command = this.network.currentMenu.takePendingCommand()) {
                        case -2:
                            this.openAdminMenu();
                            return;
                        case -1:
                            return;
                        default:
                            // Sends 378 with the selected member's id followed by the job byte.
                            final int memberId = this
                                            .itemAt(this.itemOffset).id;
                            // job indices in the picker skip the first entry
                            final byte job = (byte) (command + 1);
                            this.sendCode(GameApp.WAIT_REQUEST);
                            this.outputBuffer.rewind();
                            this.outputBuffer.writeInt(memberId);
                            this.outputBuffer.writeByte(job);
                            this.owner.connection.send(378, this.outputBuffer.toByteArray());
                            return;
                    }
                }
                return;
            }
            case 4: {
                this.network.currentMenu.handleKey(keyCode);
                final byte command;
                if ((command = this.network.currentMenu
                                .takePendingCommand()) != -1) {
                    if (command == -2) {
                        this.lastVisible = 1;
                        this.network.currentMenu = new MenuList(
                                        FamilyScreen.memberMenu);
                    } else {
                        // The target is read again from the table that holds the stage's current
                        // focus.
                        this.itemOffset = ((MenuTable) this.network.currentStage
                                        .getElement(this.network.currentStage.getCurrentId()))
                                        .getSelectedRow();
                        switch (FamilyScreen.adminActionMap[command]) {
                            case 1:
                                // Removing and abdicating both refuse when the selected member's
                                // id equals the player's id.
                                if (((Actor) this.player).id == this
                                                .itemAt(this.itemOffset).id) {
                                    this.showToast("你不能删除自己");
                                    break;
                                }
                                this.sendMessage("你确定要驱逐吗？",
                                                374);
                                break;
                            case 0:
                                this.openFormationPicker();
                                break;
                            case 3:
                                // The disband prompt carries 375, the opcode sendDisband uses.
                                this.owner.messages
                                                .addButton("你确定要解散家族吗?",
                                                                375);
                                break;
                            case 2:
                                if (((Actor) this.player).id == this
                                                .itemAt(this.itemOffset).id) {
                                    this.owner.messages
                                                    .addInfo("不能对自己使用");
                                    break;
                                }
                                this.sendMemberOp(this.itemAt(this.itemOffset).id,
                                                false);
                                break;
                            case 6:
                                this.lastVisible = 1;
                                this.network.currentMenu = new MenuList(
                                                FamilyScreen.memberMenu);
                                break;
                            default:
                                break;
                        }
                    }
                }
                this.network.currentMenu.clearPendingCommand();
                return;
            }
            case 5:
                // While the detail panel is up, -1 and -2 move ClientContext.infoScroll within 0
                // to the last line index, and -7 closes the panel with the scroll reset.
                if (this.network.infoVisible) {
                    switch (keyCode) {
                        case -1:
                            if (ClientContext.infoScroll > 0) {
                                --ClientContext.infoScroll;
                                return;
                            }
                            return;
                        case -2:
                            if (ClientContext.infoScroll < this.owner.detailLines
                                            .size() - 1) {
                                ++ClientContext.infoScroll;
                                return;
                            }
                            return;
                        case -7:
                            ClientContext.infoScroll = 0;
                            this.network.infoVisible = false;
                            return;
                    }
                    return;
                }
                // Otherwise -7 goes back to the member menu and drops rows; -5 or -6 edits the
                // family message through input form 19 only when canManage(false) holds. -2 first
                // moves pageIndex through the info rows and then scrolls the message while
                // scrollOffset + lineHeight is below the wrapped line count; -1 undoes in reverse,
                // message first, then pages. With 12 rows, pageIndex stops at 11 before the
                // message scrolls.
                switch (keyCode) {
                    case -7:
                        this.pageIndex = 0;
                        this.rows = null;
                        this.lastVisible = 1;
                        this.openFormulaMenu();
                        return;
                    case -5:
                    case -6:
                        if (this.canManage(false)) {
                            this.network.openInputForm(19, false, null, 0);
                            return;
                        }
                        this.showToast("你没有权限修改帮派留言");
                        return;
                    case -2:
                        if (this.pageIndex < this.rows.length - 1) {
                            ++this.pageIndex;
                            return;
                        }
                        if (this.wrappedLines != null
                                        && this.scrollOffset + this.lineHeight < this.wrappedLines.length) {
                            ++this.scrollOffset;
                            return;
                        }
                        return;
                    case -1:
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                            return;
                        }
                        if (this.pageIndex > 0) {
                            --this.pageIndex;
                            return;
                        }
                        return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Keys of the creation result screen: -7 sends state 18, while -5, -6 and 35 (the MIDP pound
     * key) reopen input form 18.
     */
    public final void onSetRoleResultKey(final int keyCode) {
        switch (keyCode) {
            case -7:
                this.sendShort((short) 18);
                return;
            case -6:
            case -5:
                this.network.openInputForm(18, false, null, 0);
                return;
            case 35:
                this.network.openInputForm(18, false, null, 0);
                return;
        }
    }

    /**
     * Touch handler of the creation form: a tap on region 1 sends the entered name under 370 and
     * returns to state 18, or opens input form 18 when the text is empty. A tap elsewhere within
     * bounds also opens the form.
     */
    public final void handleRename() {
        if (Input.hitTestRegion(1)) {
            if (StringUtil.isEmpty(this.chatText)) {
                this.network.openInputForm(18, false, null, 0);
                return;
            }
            final String attr = this.chatText;
            this.sendCode(GameApp.WAIT_REQUEST);
            this.outputBuffer.rewind();
            this.outputBuffer.writeString(attr);
            this.owner.connection.send(370, this.outputBuffer.toByteArray());
            this.returnToMain((byte) 18);
        } else if (Input.inBounds()) {
            this.network.openInputForm(18, false, null, 0);
        }
    }

    /**
     * Key handler of the contribution tree, ignored while busy. -7 goes to state 18 when the last
     * command was 18, otherwise back to the member menu after requesting page 112. -5 or -6 learns
     * the selected skill only if it is in skills, else shows the not-researched toast; other keys
     * move the selection.
     */
    public final void handleSkillKey(final int keyCode) {
        if (!this.network.isBusy()) {
            if (keyCode == -7) {
                if (this.network.lastCommand == 18) {
                    this.sendShort((short) 18);
                    return;
                }
                this.network.requestPage((short) 112);
                this.openFormulaMenu();
                return;
            } else if (keyCode == -5 || keyCode == -6) {
                final ItemInfo skill;
                if ((skill = (ItemInfo) this.skills.get(this.selectedId)) == null) {
                    this.showToast("技能未研究");
                    return;
                }
                this.sendLearnSkill(false);
                return;
            } else {
                this.selectFormulaByKey(keyCode);
            }
        }
    }

    /**
     * Reply to an application: result byte, colour, level, an ignored string and the message, all
     * read in that order whatever the result. 1 shows the message and, when the list is loaded,
     * appends the member read after it; 0 only shows the message; any other value shows a boxed
     * button with level and colour carrying 372, the opcode of sendApply.
     */
    public final void onMemberAdded() {
        final byte result = this.inputBuffer.readByte();
        final int color = this.inputBuffer.readInt();
        final int level = this.inputBuffer.readInt();
        this.inputBuffer.readString();
        final String msg = this.inputBuffer.readString();
        if (result == 1) {
            this.owner.messages.addInfo(msg);
            final ChatItem m = this.readMember();
            if (this.items != null) {
                this.items.addElement(m);
            }
        } else if (result == 0) {
            this.owner.messages.addInfo(msg);
        } else {
            this.owner.messages.addBoxedButton(msg, level, color, 372);
        }
    }

    public final void onFamilyInfo() {
        if (this.inputBuffer.readBoolean()) {
            this.sendCode(GameApp.WAIT_DONE);
            // itemCount holds the id that hasContent compares with player.familyId.
            this.itemCount = this.inputBuffer.readInt();
            this.footerText = this.inputBuffer.readString();
            this.groupLevel = this.inputBuffer.readByte();
            this.listFlags = this.inputBuffer.readShort();
            this.funds = this.inputBuffer.readInt();
            this.activity = this.inputBuffer.readInt();
            // Five summary rows: name, level, member count, funds and activity.
            this.rows = new String[][] {
                            { "家族名称", this.footerText },
                            { "家族等级", String.valueOf(this.groupLevel) },
                            { "家族成员", String.valueOf(this.listFlags) },
                            { "家族经费", String.valueOf(this.funds) },
                            { "活跃度", String.valueOf(this.activity) } };
        } else {
            // On failure the wait ends with code 0 and the server's text is shown.
            this.sendCode((byte) 0);
            this.showToast(this.inputBuffer.readString());
        }
    }

    /**
     * Reads up to two flags: a false first flag shows a prompt carrying 382, the opcode of
     * sendMemberOp; a false second flag shows the server's text; two true flags show the transfer
     * success toast.
     */
    public final void onJoinResult() {
        this.sendCode(GameApp.WAIT_DONE);
        if (!this.inputBuffer.readBoolean()) {
            this.owner.messages.addButton(this.inputBuffer.readString(),
                            382);
            return;
        }
        if (!this.inputBuffer.readBoolean()) {
            this.showToast(this.inputBuffer.readString());
            return;
        }
        this.showToast("传位成功");
    }

    /**
     * A success without the second flag asks again with a prompt carrying 375; with both flags the
     * player's family fields are reset and screen 10 opens. A failure shows the server's reason.
     */
    public final void onDisbandResult() {
        this.sendCode(GameApp.WAIT_DONE);
        final boolean success = this.inputBuffer.readBoolean();
        final boolean canForce = this.inputBuffer.readBoolean();
        if (success) {
            if (!canForce) {
                this.sendMessage("你确定要解散家族吗？", 375);
                return;
            }
            this.resetFamilyState();
            this.network.setScreen((short) 10, false);
            this.showToast("家族已经解散");
        } else {
            this.showToast(this.inputBuffer.readString());
        }
    }

    /**
     * Reads the full family info in the same order as readFamilyInfo, including the skill list
     * through loadSkills, and builds nine base rows. skillStates must be built before rows is
     * replaced, because buildSkillStates takes rows.length as the count of plain rows; swapping
     * the two calls would place the icons past the skill rows.
     */
    public final void onDetailResult() {
        this.sendCode((byte) 0);
        if (this.inputBuffer.readBoolean()) {
            this.footerText = this.inputBuffer.readString();
            this.titleText = this.inputBuffer.readString();
            this.listFlags = this.inputBuffer.readShort();
            this.bodyText = this.inputBuffer.readString();
            this.funds = this.inputBuffer.readInt();
            this.upkeep = this.inputBuffer.readInt();
            this.groupLevel = this.inputBuffer.readByte();
            this.activity = this.inputBuffer.readInt();
            this.dailyActivity = this.inputBuffer.readInt();
            this.loadSkills(this.owner.inputBuffer);
            this.rows = new String[][] {
                            { "家族名称", this.footerText },
                            { "家族族长", this.titleText },
                            { "家族等级",
                                            new StringBuffer()
                                                            .append(this.groupLevel)
                                                            .append("级")
                                                            .toString() },
                            { "家族成员",
                                            new StringBuffer()
                                                            .append(this.listFlags)
                                                            .append("人")
                                                            .toString() },
                            { "家族经费", String.valueOf(this.funds) },
                            { "日耗经费", String.valueOf(this.upkeep) },
                            { "活跃度", String.valueOf(this.activity) },
                            { "日耗活跃度",
                                            String.valueOf(this.dailyActivity) },
                            { "----家族技能----", "" } };
            this.skillStates = this.buildSkillStates();
            this.rows = this.buildDetailRows();
        } else {
            this.showToast(this.inputBuffer.readString());
        }
    }

    public final void onInviteResult() {
        if (!this.inputBuffer.readBoolean()) {
            this.showToast(this.inputBuffer.readString());
            return;
        }
        this.showToast("邀请信息已发送");
    }

    public final void onDeleteResult() {
        this.sendCode(GameApp.WAIT_DONE);
        if (!this.inputBuffer.readBoolean()) {
            this.showToast(this.inputBuffer.readString());
        } else {
            this.showToast("删除成功");
        }
    }

    /**
     * Success refreshes the family info with 385. Otherwise a false second flag shows a prompt
     * carrying 387, the opcode of sendUpgrade, and a true one shows the server's text.
     */
    public final void onUpgradeResult() {
        this.sendCode((byte) 0);
        if (this.inputBuffer.readBoolean()) {
            this.showToast("家族升级成功！");
            this.sendRefresh();
            return;
        }
        if (!this.inputBuffer.readBoolean()) {
            this.sendMessage(this.inputBuffer.readString(),
                            387);
            return;
        }
        this.showToast(this.inputBuffer.readString());
    }

    /**
     * Reads the count byte first. A positive count becomes listFlags and ends the wait only when
     * loading was set by sendFormationSlot; then come the family id, the name, the player's job
     * byte only when hasContent holds for the id just read, the page count and the members. A
     * count of zero or below reads nothing more and shows the no-family toast.
     */
    public final void onMemberList() {
        final byte count = this.inputBuffer.readByte();
        this.sendCode((byte) 0);
        if (count > 0) {
            this.listFlags = (short) count;
            if (this.loading) {
                this.sendCode(GameApp.WAIT_DONE);
            }
            this.itemCount = this.inputBuffer.readInt();
            this.footerText = this.inputBuffer.readString();
            if (this.hasContent()) {
                this.player.familyJob = this.inputBuffer.readByte();
            }
            this.totalPages = this.inputBuffer.readByte();
            this.items = null;
            this.items = new Vector(count);
            for (int i = 0; i < count; ++i) {
                this.items.addElement(this.readMember());
            }
        } else {
            this.showToast("你没有家族");
        }
    }

    /**
     * On success the new family id and name are stored on the player along with the gold left
     * after paying.
     */
    public final void onCreateResult() {
        this.sendCode(GameApp.WAIT_DONE);
        if (this.inputBuffer.readBoolean()) {
            this.itemCount = this.inputBuffer.readInt();
            this.footerText = this.inputBuffer.readString();
            this.player.familyId = this.itemCount;
            this.player.familyName = this.footerText;
            this.player.gold = (int) this.inputBuffer.readLong();
            this.showToast("创建成功！");
        } else {
            this.showToast(this.inputBuffer.readString());
        }
    }

    /**
     * On success the selected member's job is replaced in place and page 112 is requested to
     * redraw the list.
     */
    public final void onSetRoleResult() {
        this.sendCode((byte) 0);
        if (this.inputBuffer.readBoolean()) {
            final ChatItem selected = this.itemAt(this.itemOffset);
            selected.job = this.inputBuffer.readByte();
            this.items.setElementAt(selected, this.itemOffset);
            this.network.requestPage((short) 112);
            this.showToast("设置成功");
        } else {
            this.showToast(this.inputBuffer.readString());
        }
    }

    /**
     * On success the new family level is stored, then the skill list (386) and the family info
     * (385) are both requested again. A false second flag shows a prompt carrying 388, the opcode
     * of sendResearch.
     */
    public final void onResearchResult() {
        this.sendCode(GameApp.WAIT_DONE);
        final boolean researched = this.inputBuffer.readBoolean();
        final boolean canUpgradeSkill = this.inputBuffer.readBoolean();
        if (researched) {
            this.showToast("研究成功！");
            this.groupLevel = this.inputBuffer.readByte();
            this.sendLoadSkills();
            // the funds were spent: the family info (385) brings the new figure
            this.sendRefresh();
            return;
        }
        if (!canUpgradeSkill) {
            this.sendMessage(this.inputBuffer.readString(), 388);
            return;
        }
        this.showToast(this.inputBuffer.readString());
    }

    public final void onSkillList() {
        this.sendCode(GameApp.WAIT_DONE);
        if (this.inputBuffer.readBoolean()) {
            this.loadSkills(this.inputBuffer);
        } else {
            this.showToast("没有家族技能");
        }
    }

    /**
     * Contribution reply: family level, the player's contribution and the skill list, read in that
     * order.
     */
    public final void onContributeResult() {
        if (this.inputBuffer.readBoolean()) {
            this.sendCode(GameApp.WAIT_DONE);
            this.groupLevel = this.inputBuffer.readByte();
            this.player.contribution = this.inputBuffer.readInt();
            this.loadSkills(this.inputBuffer);
        } else {
            this.sendCode((byte) 0);
            this.showToast("没有家族技能");
        }
    }

    /**
     * On success gold is read as a long, owner.applyUpdate reads the rest of the packet, and
     * sendQuit then sends 384. A false second flag shows a prompt carrying 389, the opcode of
     * sendLearnSkill.
     */
    public final void onLearnResult() {
        this.sendCode((byte) 0);
        final boolean learned = this.inputBuffer.readBoolean();
        final boolean canUpgrade = this.inputBuffer.readBoolean();
        if (learned) {
            this.player.gold = this.inputBuffer.readLong();
            this.owner.applyUpdate(this.inputBuffer);
            this.showToast("学习成功！");
            this.sendQuit();
        } else if (!canUpgrade) {
            this.sendMessage(this.inputBuffer.readString(), 389);
        } else {
            this.showToast(this.inputBuffer.readString());
        }
    }

    /**
     * On success the player's family fields are reset and screen 11 opens; otherwise the server's
     * text is shown.
     */
    public final void onQuitResult() {
        this.sendCode((byte) 0);
        if (!this.inputBuffer.readBoolean()) {
            this.showToast(this.inputBuffer.readString());
            return;
        }
        this.resetFamilyState();
        this.network.setScreen((short) 11, false);
        this.showToast("退出家族成功");
    }

    public final void onLeaveMessageResult() {
        this.sendCode((byte) 0);
        if (this.inputBuffer.readBoolean()) {
            this.showToast("留言成功!");
        }
    }

    /**
     * Rebuilds the owner's detail lines: the chosen formation's label, then per level a flag byte
     * (1 keeps quality colour 0, anything else gives colour 5), a line numbering the level from 1
     * with its name, and that level's entry lines in the same colour. Two levels with 3 and 1
     * entries give 1 + 4 + 2 = 7 lines, so detailLastIndex becomes 6.
     */
    public final void onFormationResult() {
        this.sendCode((byte) 0);
        this.owner.detailLines.removeAllElements();
        this.owner.detailColors.removeAllElements();
        this.owner.addDetailLine(this.formulaLabels[this.chosenFormula],
                        GameUiHelper.qualityColors[0]);
        for (byte levelCount = this.inputBuffer.readByte(), i = 0; i < levelCount; ++i) {
            int lineColor = GameUiHelper.qualityColors[0];
            if (this.inputBuffer.readByte() != 1) {
                lineColor = GameUiHelper.qualityColors[5];
            }
            this.owner.addDetailLine("第" + (i + 1) + "重  "
                            + this.inputBuffer.readString(), lineColor);
            for (byte entryCount = this.inputBuffer.readByte(), j = 0; j < entryCount; ++j) {
                this.owner.addDetailLine(this.inputBuffer.readString(), lineColor);
            }
        }
        // Opens the detail panel scrolled to the top, with the formation's icon as header.
        this.network.infoVisible = true;
        ClientContext.infoScroll = 0;
        this.owner.detailLastIndex = (byte) (this.owner.detailLines.size() - 1);
        this.owner.detailIcon = this.formulaIcons[this.chosenFormula];
        this.owner.loadIcon((byte) 5, this.formulaIcons[this.chosenFormula]);
    }

    /**
     * After activation the message is shown, the formula arrays are reloaded from the count that
     * follows, and the dialog closes.
     */
    public final void onFormulaEquipped() {
        this.sendCode(GameApp.WAIT_DONE);
        this.owner.messages.addInfo(this.inputBuffer.readString());
        this.loadFormulas(this.inputBuffer.readByte());
        this.confirming = false;
    }

    /**
     * A positive count is stored for onCommand and the formations are loaded; otherwise the
     * no-formation toast is shown.
     */
    public final void onFormulaList() {
        final byte count;
        if ((count = this.inputBuffer.readByte()) > 0) {
            this.formulaCount = count;
            this.loadFormulas(count);
            this.sendCode(GameApp.WAIT_DONE);
        } else {
            this.sendCode((byte) 0);
            this.showToast("尚无阵法可用");
        }
    }

    /**
     * Same as onFormulaEquipped, except that no formation is left marked as enabled.
     */
    public final void onFormulaRemoved() {
        this.sendCode(GameApp.WAIT_DONE);
        this.owner.messages.addInfo(this.inputBuffer.readString());
        this.loadFormulas(this.inputBuffer.readByte());
        this.activeFormulaIndex = -1;
        this.confirming = false;
    }

    @Override
    public final void destroy() {
        super.destroy();
        this.clearState();
    }

    /**
     * playerId is written before familyId, the reverse of the parameter order. On accept the local
     * familyId is set before the send, whatever its outcome.
     */
    public final boolean sendApply(final boolean accept, final int familyId, final int playerId) {
        this.outputBuffer.rewind();
        this.outputBuffer.writeBoolean(accept);
        this.outputBuffer.writeInt(playerId);
        this.outputBuffer.writeInt(familyId);
        if (accept) {
            this.player.familyId = familyId;
        }
        return this.owner.connection.send(372, this.outputBuffer.toByteArray());
    }

    /**
     * Requests the family summary under 385 with an empty body.
     */
    public final boolean sendRefresh() {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        return this.owner.connection.send(385, this.outputBuffer.toByteArray());
    }

    /**
     * The force flag is the only payload.
     */
    public final boolean sendDisband(final boolean force) {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeBoolean(force);
        return this.owner.connection.send(375, this.outputBuffer.toByteArray());
    }

    /**
     * Uses the shared outputBuffer and connection.send, unlike postChatMessage.
     */
    public final boolean sendChatMessage(final String text) {
        this.outputBuffer.rewind();
        this.outputBuffer.writeString(text);
        return this.owner.connection.send(371, this.outputBuffer.toByteArray());
    }

    /**
     * A fresh buffer is used so the shared outputBuffer is left untouched. Unlike sendChatMessage,
     * this goes through owner.sendPacket.
     */
    public final void postChatMessage(final String text) {
        final PacketBuffer temp = new PacketBuffer();
        temp.rewind();
        temp.writeString(text);
        this.owner.sendPacket(371, temp.toByteArray());
    }

    public final boolean sendUpgrade(final boolean force) {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeBoolean(force);
        return this.owner.connection.send(387, this.outputBuffer.toByteArray());
    }

    /**
     * Sets loading so that onMemberList ends the wait; the payload is the page byte taken from
     * firstVisible, then the int argument.
     */
    public final boolean sendFormationSlot(final int formulaId) {
        this.loading = true;
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeByte((byte) this.firstVisible);
        this.outputBuffer.writeInt(formulaId);
        return this.owner.connection.send(373, this.outputBuffer.toByteArray());
    }

    /**
     * selectedId is parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException
     * after the wait code has been sent.
     */
    public final boolean sendResearch(final boolean force) {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeInt(Integer.parseInt(this.selectedId));
        this.outputBuffer.writeBoolean(force);
        return this.owner.connection.send(388, this.outputBuffer.toByteArray());
    }

    public final boolean sendQuit() {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        return this.owner.connection.send(384, this.outputBuffer.toByteArray());
    }

    /**
     * Payload: skill id, force flag and the skill's level from skills; selectedId must be a key of
     * skills, which handleSkillKey checks before calling.
     */
    public final boolean sendLearnSkill(final boolean force) {
        final int skillId = Integer.parseInt(this.selectedId);
        final ItemInfo skill = (ItemInfo) this.skills.get(this.selectedId);
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeInt(skillId);
        this.outputBuffer.writeBoolean(force);
        this.outputBuffer.writeShort((short) skill.type);
        return this.owner.connection.send(389, this.outputBuffer.toByteArray());
    }

    public final boolean sendExit() {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        return this.owner.connection.send(377, this.outputBuffer.toByteArray());
    }

    /**
     * Sends the family message text under 380 through a fresh buffer and owner.sendPacket.
     */
    public final void sendOpenFormationAsk() {
        final PacketBuffer temp = new PacketBuffer();
        temp.rewind();
        temp.writeString(this.bodyText);
        this.owner.sendPacket(380, temp.toByteArray());
    }

    /**
     * Requests the formation list under 432 with an empty body; the member menu calls it after
     * setting both formation flags.
     */
    public final boolean sendOpenFormation() {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        return this.owner.connection.send(432, this.outputBuffer.toByteArray());
    }

    public final void markPendingReturn(final boolean flag) {
        this.pendingReturn = true;
    }

    /**
     * Selects the board's first node, giving hitFormulaIcon and the key handlers a starting node.
     */
    public final void selectFormulaFromBoard(final SkillTree board) {
        this.formulaBoard = board;
        this.selectedFormula = board.nodes[0];
        this.selectedId = this.selectedFormula.name;
    }

    /**
     * Moves the selection along the neighbour ids stored in stats: -1 follows stats[0], -2
     * stats[2], -3 stats[3], -4 stats[1]; -1 in that slot means no neighbour and the selection
     * stays. Key 48 fills the owner's detail target with the node id, its level (the skill's level
     * when researched, 1 otherwise), label and rank. Each call then looks the node up again and
     * reloads the stage.
     */
    private void selectFormulaByKey(final int keyCode) {
        if (keyCode == -1) {
            if (this.selectedFormula.stats[0] != -1) {
                this.selectedId = String
                                .valueOf(this.selectedFormula.stats[0]);
            }
        } else if (keyCode == -2) {
            if (this.selectedFormula.stats[2] != -1) {
                this.selectedId = String
                                .valueOf(this.selectedFormula.stats[2]);
            }
        } else if (keyCode == -3) {
            if (this.selectedFormula.stats[3] != -1) {
                this.selectedId = String
                                .valueOf(this.selectedFormula.stats[3]);
            }
        } else if (keyCode == -4) {
            if (this.selectedFormula.stats[1] != -1) {
                this.selectedId = String
                                .valueOf(this.selectedFormula.stats[1]);
            }
        } else if (keyCode == 48) {
            final ItemInfo skill = (ItemInfo) this.skills.get(this.selectedId);
            this.selectedFormula = this.formulaBoard
                            .find(this.selectedId);
            if (skill != null) {
                this.owner.setItem(Short.parseShort(this.selectedId),
                                (short) skill.type);
            } else {
                this.owner.setItem(Short.parseShort(this.selectedId),
                                (short) 1);
            }
            this.owner.targetId = Integer
                            .parseInt(this.selectedId);
            this.owner.targetText = this.selectedFormula.defaultLabel;
            this.owner.detailIcon = this.selectedFormula.rank;
            this.owner.targetOffset = 0;
            ClientContext.infoScroll = 0;
        }
        this.selectedFormula = this.formulaBoard
                        .find(this.selectedId);

        this.network.reloadStage();
    }

    /**
     * Touch handler of the family info view: the touched row index plus Input.regionSpare becomes
     * pageIndex when above -1, and a tap on region 1 opens the message editor for job 0 or shows
     * the no-rights toast.
     */
    public final void handleRemark() {
        final int hit;
        if ((hit = Input.selectedByTouch(true) + Input.regionSpare) > -1) {
            this.pageIndex = hit;
        }
        if (Input.hitTestRegion(1)) {
            if (this.canManage(false)) {
                this.network.openInputForm(19, false, null, 0);
            } else {
                this.showToast("你没有权限修改家族留言");
            }
        }
    }

    /**
     * Same row pick as handleRemark, taking any result other than -1.
     */
    public final void pickPage() {
        final int hit;
        if ((hit = Input.selectedByTouch(true) + Input.regionSpare) != -1) {
            this.pageIndex = hit;
        }
    }

    /**
     * Draws the info table from pageIndex onward, 406 pixels wide, starting 20 pixels in from
     * listStartX.
     */
    public final void paintInfo(final Graphics g) {
        if (this.rows == null) {
            return;
        }
        final int x = GameUiHelper.listStartX + 20;
        UiPainter.drawBottomText("家族信息", g);
        this.network.drawTable(g, (short) x, (short) 37, 406,
                        (byte) this.pageIndex, GameUiHelper.maxVisibleRows, true, this.rows, null,
                        199, null);
        if (this.pageIndex > this.rows.length - 1) {
            UiPainter.drawCenterBottom("详情", g);
        }
    }

    // icon per info row: -1 for the plain rows, the skill icon for each skill row
    private short[] buildSkillStates() {
        // Sized for base rows plus skills: 9 base rows and 3 skills give 12 entries, 0 to 8 set to
        // -1 and 9 to 11 to icon ids. buildDetailRows enumerates the same unchanged Hashtable, so
        // the icons line up with the skill rows.
        final short[] states = new short[this.buildDetailRows().length];
        for (int i = 0; i < this.rows.length; ++i) {
            states[i] = -1;
        }
        if (this.skills == null) {
            return states;
        }
        final Enumeration enumeration = this.skills.elements();
        int index = 0;
        while (enumeration.hasMoreElements()) {
            final ItemInfo skill = (ItemInfo) enumeration.nextElement();
            states[index + this.rows.length] = skill.count;
            ++index;
        }
        return states;
    }

    /**
     * Appends one row per skill, name and "Lv." with its level such as "Lv.3", after the current
     * rows; with no skills it returns rows itself.
     */
    private String[][] buildDetailRows() {
        String[][] skillRows = null;
        if (this.skills != null && this.skills.size() > 0) {
            skillRows = new String[this.skills.size()][2];
            final Enumeration enumeration = this.skills.elements();
            int n = 0;
            while (enumeration.hasMoreElements()) {
                final ItemInfo info = (ItemInfo) enumeration.nextElement();
                skillRows[n][0] = info.name;
                skillRows[n][1] = "Lv." + info.type;
                ++n;
            }
        }
        if (skillRows == null) {
            return this.rows;
        }
        final String[][] combined = new String[this.rows.length
                        + skillRows.length][2];
        System.arraycopy(this.rows, 0, combined, 0, this.rows.length);
        System.arraycopy(skillRows, 0, combined, this.rows.length,
                        skillRows.length);
        return combined;
    }

    private MemberRecord memberAt(final int index) {
        return (MemberRecord) this.itemAt(index);
    }

    /**
     * substring(0, n).endsWith(prefix) holds exactly when the line starts with prefix, and the
     * line must be longer than the prefix. Returns the first match or -1.
     */
    private int findRowByPrefix(final String prefix) {
        for (int i = 0; i < this.owner.detailLines.size(); ++i) {
            final String label;
            if ((label = (String) this.owner.detailLines.elementAt(i)).length() > prefix.length()
                            && label.substring(0, prefix.length())
                            .endsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the member menu as view 1, marking entries the player may not use as hidden.
     */
    private void openFormulaMenu() {
        this.lastVisible = 1;
        this.network.currentMenu = null;
        this.network.currentMenu = new MenuList(FamilyScreen.memberMenu);
        // -1 keeps an entry; entries marked with their own index are hidden
        final byte[] skipFlags = new byte[this.network.currentMenu.count];
        for (byte i = 0; i < this.network.currentMenu.count; ++i) {
            skipFlags[i] = -1;
        }
        // Add member needs canManage(true) and family management needs canManage(false); outside
        // the player's own family, add member, management and leave are all hidden.
        if (!this.canManage(true)) {
            skipFlags[0] = 0;
        }
        if (!this.canManage(false)) {
            skipFlags[6] = 6;
        }
        if (!this.hasContent()) {
            skipFlags[0] = 0;
            skipFlags[6] = 6;
            skipFlags[8] = 8;
        }
        this.network.currentMenu.skipIndices = skipFlags;
    }

    private void openAdminMenu() {
        this.network.currentMenu = null;
        this.network.currentMenu = new MenuList(FamilyScreen.adminMenu);
        this.lastVisible = 4;
    }

    private void openFormationPicker() {
        // Lists the job names from position 1 on; the picker handler adds 1 back, so picking the
        // first entry sends job 1.
        final String[] items = new String[Catalog.jobs.length - 1];
        for (int i = 0; i < items.length; ++i) {
            items[i] = Catalog.jobs[i + 1];
        }
        this.network.currentMenu = null;
        this.network.currentMenu = new MenuList(items);
        this.lastVisible = 7;
    }

    /**
     * True only in the player's own family, and then for job 0, or with allowDeputy for any job
     * below 3: job 2 passes with allowDeputy and fails without.
     */
    private boolean canManage(final boolean allowDeputy) {
        return this.hasContent()
                        && (0 == this.player.familyJob || (allowDeputy && this.player.familyJob < 3));
    }

    /**
     * Reads a count byte, then per skill an int id kept as short, the name, a short level kept in
     * type, a short kept as minLevel and a short icon id kept in count. skills is replaced, not
     * merged, and all icons are loaded in one batch.
     */
    private void loadSkills(final PacketBuffer data) {
        final byte count = data.readByte();
        this.skills = new Hashtable();
        final short[] images = new short[count];
        for (int i = 0; i < count; ++i) {
            final ItemInfo skill = new ItemInfo();
            skill.id = (short) data.readInt();
            skill.name = data.readString();
            skill.type = (byte) data.readShort();
            skill.minLevel = (byte) data.readShort();
            skill.count = data.readShort();
            images[i] = skill.count;
            this.skills.put(String.valueOf(skill.id), skill);
        }
        this.owner.loadIcons(images, true);
    }

    /**
     * Reads per formation: id, icon, name, level byte, enabled flag, then two ints for the
     * progress text. One StringBuffer is emptied after each use, giving labels like "name3级(启用)";
     * when several are flagged, the last one stays in activeFormulaIndex.
     */
    private void loadFormulas(final byte count) {
        this.formulaLabels = new String[count];
        this.formulaIcons = new short[count];
        this.formulaIds = new int[count];
        this.formulaDetails = new String[count];
        this.activeFormulaIndex = -1;
        final StringBuffer buffer = new StringBuffer();
        for (byte i = 0; i < count; ++i) {
            this.formulaIds[i] = this.inputBuffer.readInt();
            this.formulaIcons[i] = this.inputBuffer.readShort();
            buffer.append(this.inputBuffer.readString())
                            .append(this.inputBuffer.readByte()).append("级");
            if (this.inputBuffer.readBoolean()) {
                this.activeFormulaIndex = i;
                buffer.append("(启用)");
            } else {
                buffer.append("(未启用)");
            }
            this.formulaLabels[i] = buffer.toString();
            buffer.delete(0, buffer.length());
            buffer.append(this.inputBuffer.readInt()).append('/')
                            .append(this.inputBuffer.readInt());
            this.formulaDetails[i] = buffer.toString();
            buffer.delete(0, buffer.length());
        }
        this.owner.loadIcons(this.formulaIcons, true);
    }

    /**
     * Payload: member id, then the kick flag, under opcode 382.
     */
    private boolean sendMemberOp(final int memberId, final boolean kick) {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        this.outputBuffer.writeInt(memberId);
        this.outputBuffer.writeBoolean(kick);
        return this.owner.connection.send(382, this.outputBuffer.toByteArray());
    }

    /**
     * Requests the family skill list under 386 with an empty body.
     */
    private boolean sendLoadSkills() {
        this.sendCode(GameApp.WAIT_REQUEST);
        this.outputBuffer.rewind();
        return this.owner.connection.send(386, this.outputBuffer.toByteArray());
    }

    /**
     * State is cleared before either path, so both leave without a tree or formula data.
     */
    private void returnToMain(final byte returnState) {
        this.clearState();
        if (this.pendingReturn) {
            this.pendingReturn = false;
            this.network.requestPage((short) 75);
        } else {
            this.sendShort((short) returnState);
        }
    }

    @Override
    protected final void clearState() {
        // The selected node is reset before the board is disposed of, then every cached formula
        // and skill array is dropped.
        super.clearState();
        if (this.selectedFormula != null) {
            this.selectedFormula.reset();
            this.selectedFormula = null;
        }
        if (this.formulaBoard != null) {
            this.formulaBoard.dispose();
            this.formulaBoard = null;
        }
        this.selectedId = null;
        this.skills = null;
        this.formulaDetails = null;
        this.formulaIcons = null;
        this.formulaIds = null;
        this.formulaLabels = null;
    }

    private void resetFamilyState() {
        // With familyId 0, hasContent turns false, so every rights check and own-family view fails
        // after leaving or disbanding.
        this.player.familyId = 0;
        this.player.contribution = 0;
        this.player.familyJob = -1;
        this.player.familyName = "";
        this.clearState();
    }

    /**
     * Shows the member list as view 0 from /data/ui/commList3.bin with name, job and online-hours
     * columns; the name column takes the list width minus 200, so 440 gives 240. Every cell of a
     * row gets one of two colours depending on the member's online flag.
     */
    protected final void buildMemberTable() {
        this.lastVisible = 0;
        this.network.currentStage = new Stage();
        this.network.currentStage.load("/data/ui/commList3.bin");
        final MenuTable list = this.network.getTable(this.network.currentStage.getCurrentId());
        list.setColumnWidths(new short[] {
                        (short) (((Widget) list).width - 200), 100, 100
        }, ((Widget) list).width);
        final int size;
        final String[][] rowData = new String[size = this.items.size()][3];
        for (int i = 0; i < size; ++i) {
            final MemberRecord member = this.memberAt(i);
            rowData[i][0] = member.name;
            rowData[i][1] = Catalog.jobs[member.job];
            rowData[i][2] = new StringBuffer()
                            .append(member.onlineHours).append("小时")
                            .toString();
        }
        final String[] header = { "角色", "职务", "在线" };
        final int[][] colors = new int[rowData.length][list.getColumnCount()];
        for (int r = 0; r < rowData.length; ++r) {
            for (int c = 0; c < header.length; ++c) {
                colors[r][c] = (this.itemAt(r).online ? 14327619
                                : 8947848);
            }
        }
        list.setTitle(header);
        list.setRowsFromText(null, rowData, colors, null);
        this.network.currentStage
                        .handleKey(((Widget) list).anchor);
        this.network.currentStage.pendingDirection = 2;
        this.network.currentStage.layout();
    }

    @Override
    protected final boolean hasContent() {
        // Holds only when the id read from the last family reply is non-zero and equals the
        // player's own family id; after resetFamilyState it is false.
        return this.itemCount != 0
                        && this.itemCount == this.player.familyId;
    }

    /**
     * The base class fills a MemberRecord, so the casts in memberAt hold for every member read
     * here.
     */
    private ChatItem readMember() {
        final MemberRecord m = new MemberRecord();
        super.fillItem(m);
        return m;
    }

    /**
     * Same field order and row building as onDetailResult, without ending the wait; the skill list
     * is read from owner.inputBuffer. skillStates must again be built before rows is replaced.
     */
    public final void readFamilyInfo(final PacketBuffer data) {
        this.footerText = data.readString();
        this.titleText = data.readString();
        this.listFlags = data.readShort();
        this.bodyText = data.readString();
        this.funds = data.readInt();
        this.upkeep = data.readInt();
        this.groupLevel = data.readByte();
        this.activity = data.readInt();
        this.dailyActivity = data.readInt();
        this.loadSkills(this.owner.inputBuffer);
        this.rows = new String[][] {
                        { "家族名称", this.footerText },
                        { "家族族长", this.titleText },
                        { "家族等级",
                                        new StringBuffer()
                                                        .append(this.groupLevel)
                                                        .append("级")
                                                        .toString() },
                        { "家族成员",
                                        new StringBuffer()
                                                        .append(this.listFlags)
                                                        .append("人").toString() },
                        { "家族经费", String.valueOf(this.funds) },
                        { "日耗经费", String.valueOf(this.upkeep) },
                        { "活跃度", String.valueOf(this.activity) },
                        { "日耗活跃度", String.valueOf(this.dailyActivity) },
                        { "----家族技能----", "" } };
        this.skillStates = this.buildSkillStates();
        this.rows = this.buildDetailRows();
    }
}
