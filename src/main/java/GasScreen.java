/*
 * Runs a four-view gas screen chosen by state: 0 is a five-entry build (炼气) panel, 1 is a 15-slot
 * ring where gases are placed or removed, 2 is an absorb-upgrade view, and 3 is a gas-sea list.
 * paint and onKey dispatch on state, and handlePointer turns touches into selection changes or a
 * key-like return code. setState releases the previous view's resources, records lastState and
 * initialises the new view, while enterGather opens the ring directly. Key handlers write requests
 * 636–639 into sharedBuffer, and onResponse reads the replies from buffer to update gridItems,
 * totalGas, the text models and the list built by setupGasList.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.GameConstants;

public final class GasScreen extends BaseScreen {

    // =====================================================================
    // 界面状态 state：
    //   state == 0：炼气
    //   state == 1：聚气（15 个槽位环形布局）
    //   state == 2：吞噬升级
    //   state == 3：气海
    // =====================================================================
    private Image boxBgImage;
    /**
     * Drawn twice around the box background in paintGather, once flipped both ways on the left and
     * once unflipped on the right.
     */
    private Image gasBgLeftImage;
    /**
     * Character drawn at the ring centre. initGatherLayout takes it from game.player and
     * enterGather takes it from the caller; its id is used for slot info requests when it is not
     * null.
     */
    private PlayerCharacter gasPanel;

    /**
     * Ring centre, 13 pixels left of and 40 pixels above the UI centre. Every slot position is
     * derived from this point.
     */
    private static final int centerX = (GameUiHelper.centerX - 13);
    private static final int centerY = (GameUiHelper.centerY - 40);
    // 15 个槽的坐标（环形布局）
    // 15 slots: index [0..2] → type 0; [3..5] → type 1; [6..8] → type 2;
    //             [9..11] → type 3; [12..14] → type 4
    private int[][] slotPositions;

    // 槽位颜色，每 3 个槽共用一种
    private int[] slotColors = {
        0xFFFF00,
        0x00FFDC,
        0x00FFFF,
        0xFF0000,
        0xC3AF60,
        0x471F00,
        0x002D3D,
        0x00005B,
        0x3A0202,
        0x000000,
    };

    /**
     * One placeholder image per slot type, indexed by slot / 3, drawn in empty slots.
     */
    private Image[] posImages;
    /**
     * Strip of five equal-width label tiles; tile i is drawn beside slot 1 + 3 * i, the middle
     * slot of group i.
     */
    private Image fontImage;

    /**
     * The 15 ring slots. initGatherLayout points this at game.player.gridSlots itself, so placing
     * or removing a gas here changes the player's array with no copy.
     */
    private Position[] gridItems;
    /**
     * Type of each ring slot, equal to index / 3 (slots 0..2 give 0, up to 12..14 give 4).
     * setupGasList compares it with ImageLoader.categoryOf to filter the list.
     */
    private byte[] gridTypes;

    // 5 个文字图块相对槽位的偏移
    private static byte iRadius = 25;
    /**
     * Label tile size, one text cell wide, used to build the offsets below.
     */
    private static byte iSize = (byte) (GameUiHelper.cellWidth);
    /**
     * Offset of label tile i from slot 1 + 3 * i. For example, tile 0 sits iSize + 5 pixels right
     * of slot 1 and iSize pixels above it.
     */
    private static byte[][] iBgRadius = new byte[][]{
        {(byte) (iSize + 5), (byte) -iSize},
        {              5,(byte) -iRadius},
        {(byte) -iSize,(byte) (-iSize - 15)},
        {(byte) (-iSize - 8), (byte) (iSize + 2)},
        {(byte) (iSize + 8),(byte) (iSize + 8)},};

    /**
     * Option order matches takePendingCommand in onGatherKey: 0 is upgrade, 1 removes the gas from
     * the slot.
     */
    private String[] gatherMenu = {"吞噬升级", "取下"};
    /**
     * -1 means no overlay, 0 means the bag list is open to fill an empty slot, and 1 means
     * gatherMenu is open on a filled slot.
     */
    private byte menuMode = -1;
    /**
     * Sum of z over the filled ring slots. It is recounted on entry and then adjusted step by step
     * by each 637 reply.
     */
    private int totalGas = 0;
    /**
     * 0 places a gas and 1 removes one. It is written as the first byte of request 637 and read
     * again when the reply arrives to choose which update to apply.
     */
    private byte pickSource = -1;

    /**
     * Title from the 639 reply, drawn in the upgrade view in the selected gas's quality colour.
     */
    private String infoTitle;
    private String effectLabel = "效果:";
    private String downLabel = "下级:";
    private String expLabel = "经验:";

    /**
     * The gas being upgraded. The 638 reply overwrites its x, y, z and level in place.
     */
    private Position selectedGas;

    /**
     * lastDirection 0 means lastSlot is a bag index picked from the list; 1 means it is a ring
     * slot index. Both bytes are sent with requests 639 and 638.
     */
    private byte lastSlot = -1, lastDirection = -1;

    // 查看详情时记录的气
    private String gasName = "";
    /**
     * Power of the gas whose details were last requested. refreshResult uses it as the detail icon
     * id.
     */
    private int gasLevel = -1;

    /**
     * Static flag. While it is true, onGatherKey ignores the select keys; releaseGatherResources
     * clears it.
     */
    public static boolean busy = false;

    // =====================================================================
    // 吞噬升级界面（state == 2）字段
    // =====================================================================
    // 吞噬升级界面的菜单：吞噬 / 一键吞噬所有
    private String[] absorbMenu = {"吞噬", "一键吞噬所有"};

    // 吞噬升级界面的菜单模式：-1=无菜单，0=菜单已打开
    private byte confirmMode = -1;

    // 吞噬升级提示计时（进入界面时重置）
    private int timer = 0;

    /**
     * actionText has two uses: it holds the entry name or requirement text in the build view and
     * the next-level text in the upgrade view.
     */
    private ListModel upgradeText, actionText, expText;

    // 吞噬升级菜单单项
    private String[] upgradeMenu = {"吞噬升级"};

    // 15 个槽位在环上的相对坐标（百分比）
    private int[][] slotCoords = {
        {100, 0}, {91, 40}, {66, 74}, {30, 95}, {-10, 99},
        {-49, 86}, {-80, 58}, {-97, 20}, {-97, -20}, {-81, -58},
        {-50, -86}, {-10, -99}, {30, -95}, {66, -74}, {91, -40}
    };

    // 吞噬升级信息是否已到达
    private boolean hasSpecial;

    // -----------------------------------------------------------------------
    // 炼气 状态(state=0) 界面字段（5 项）
    // -----------------------------------------------------------------------
    private String[] names;                 // 各项名称
    /**
     * Filled only by the 636 reply.
     */
    private boolean[] unlocked;           // 各项是否已解锁
    /**
     * Read only when the 636 reply sets its update flag; otherwise earlier values are kept.
     */
    private String[] descriptions;         // 各项效果描述（后端下发）
    private Image[] pinzhiImages;          // 各项品质图标（/ui/pinzhi_0..4.png）
    /**
     * Shared by the build view (entry 0..4) and the ring view (slot 0..14).
     */
    private byte selectedIndex;                 // 当前选中项
    // 区域模式：0=品质图标；1=召唤按钮；2=列表
    private byte mode;
    /**
     * While true, the build view shows only the selected entry's description, and key -7 closes
     * it.
     */
    private boolean showingHint = false; // 查看效果介绍浮层
    /**
     * Message read from the 636 reply and shown once through showText, then reset to an empty
     * string.
     */
    private String pendingMessage;

    // 各项在图标上显示的名称
    private String[] realmNames = {"精固", "气固", "意定", "魄伏", "魂藏"};

    // 各项未解锁时名称颜色在 colorPalette 中的序号
     private int[] pinzhiColors = new int[]{0x0001, 0x0002, 0x0003, 0x0004, 0x0007};

    // 面板左边距
    private short panelX = (short) (GameUiHelper.listStartX + 20);


    // 品质图标之间的间隔
    private short slotGap = (short) ((GameUiHelper.screenWidth - (panelX << 1) - 200) / 4);

    // 面板内容宽度
    private short lineHeight = (short) (GameUiHelper.screenWidth - (panelX << 1));

    //聚气二级界面的状态
    private byte state = -1;

    //列表中显示的气及其背包格子序号
    private ItemEntry[] gasItems;
    /**
     * Maps a list position to an index in game.gasBag.entries. Positions past the filtered count
     * stay -1.
     */
    private byte[] itemIndexMap;

    //聚气上一次的界面
    private byte lastState = -1;


    // =====================================================================
    // 构造器
    // =====================================================================
    public GasScreen(GameApp game) {
        // No state is chosen here; paint and onKey do nothing until setState or enterGather sets
        // state.
        super(game);
    }

    // =====================================================================
    // 绘制：总分发器（按 state 分发）
    // =====================================================================
    public final void paint(Graphics g) {
        // With state still -1, no case matches, so nothing is drawn.
        switch (state) {
            case 0:
                paintGasBuild(g);
                return;
            case 1:
                paintGather(g);
                return;
            case 2:
                paintGasGather(g);
                return;
            case 3:
                paintGasContine(g);
                return;
        }
    }

    private void paintGasBuild(Graphics g) {
            // When the canvas overlay paints itself, the view is skipped for that frame.
            if (canvas.paintOverlay(g)) return;

            // The hint overlay replaces the whole panel with the selected entry's title and
            // wrapped description.
            if (showingHint) {
                UiPainter.drawBottomText(realmNames[this.selectedIndex], g);
                UiPainter.drawWrappedAtWidth(descriptions[selectedIndex], panelX, 33, 0x73D3C8, g);
                return;
            }
            UiPainter.drawBottomText("炼气", g);

            // Background height covers the text lines, the label row, the icon row with gap and
            // the button row, so it grows with actionText's line count.
            UiPainter.queueFillBoxStatic(GameUiHelper.listStartX, 32, 460, GameUiHelper.cellWidth * (actionText.getLineOffset() + 1) + 40 + slotGap + 10 + GameUiHelper.cellWidth + 5);

            actionText.draw(panelX, 32, 0, actionText.getLineOffset(), g, -1, false);
            // Top of the label row, 8 pixels below the text. With 2 lines and a cellWidth of 20 it
            // is 32 + 40 + 8 = 80.
            short bgTextHeight = (short) (32 +(actionText.getLineOffset()*GameUiHelper.cellWidth + 8));
            // These Input fields let Input.selectedByTouch map a touch to an icon index by
            // stepping cellSize across the row; handlePointer reads the result from
            // Input.changeIndex.
            Input.regionX = panelX;
            Input.regionY = bgTextHeight;
            Input.regionW = lineHeight;
            Input.cellSize = 40 + slotGap;
            Input.regionH = 40 + GameUiHelper.cellWidth;
            // Icon i is drawn at panelX + (40 + slotGap) * i, and its label is centred 20 pixels
            // to the right of that, over the 40-pixel-wide icon.
            for (int i = 0; i < pinzhiImages.length; i++) {
                if (unlocked[i]) {
                    UiPainter.drawOutlinedText(g, realmNames[i], panelX + (40 + slotGap) * i + 20, bgTextHeight, GameUiHelper.topCenter, 0xff0000, 0xFFF799, 1);

                    g.drawImage(pinzhiImages[i], panelX + (40 + slotGap) * i, bgTextHeight + GameUiHelper.cellWidth + 5, 20);
                } else {
                    g.drawImage(pinzhiImages[i], panelX + (40 + slotGap) * i, bgTextHeight + GameUiHelper.cellWidth + 5, 20);
                    UiPainter.drawOutlinedText(g, realmNames[i], panelX + (40 + slotGap) * i + 20, bgTextHeight, GameUiHelper.topCenter, 0x000000, GameConstants.colorPalette[pinzhiColors[i]], 1);
                    UiPainter.queueFillFullRect(panelX + (40 + slotGap) * i - 2, bgTextHeight - 2 + GameUiHelper.cellWidth + 5, 40, 40);
                }
                // The frame marks the selection only while focus is on the icons (mode 0).
                if (selectedIndex == i && mode == 0) {
                    UiPainter.drawFrame(panelX + (40 + slotGap) * i - 3, bgTextHeight - 3 + GameUiHelper.cellWidth + 5, 43, 43, (byte) 2, g);
                }
            }

            // Moves down past the label row and the 42-pixel icon row, plus a 10-pixel gap.
            bgTextHeight += (GameUiHelper.cellWidth + 42 + 10);

            // "召唤'魄伏'" 按钮
            UiPainter.drawInfoButton(g, "召唤'魄伏'", GameUiHelper.centerX - (GameUiHelper.cellWidth << 1), bgTextHeight, GameUiHelper.cellWidth * 5, GameUiHelper.cellWidth, mode == 1);

            // Region 1 is the button hit area that handlePointer tests with
            // Input.hitTestRegion(1).
            Input.setRegion(1, GameUiHelper.centerX - (GameUiHelper.cellWidth << 1), bgTextHeight, GameUiHelper.cellWidth * 5, GameUiHelper.cellWidth);

            bgTextHeight += (GameUiHelper.cellWidth + 13);

            // Box behind the bag list, from under the button down to a fixed bottom.
            UiPainter.queueFillBoxStatic(GameUiHelper.listStartX, bgTextHeight - 3, 460, 310 - bgTextHeight - 28 + 3);

            if (popup != null) popup.paint(g);
            if (menu != null) menu.paint(g);
            UiPainter.drawCenterBottom("详情", g);
    }


    public final void paintGather(Graphics g) {
        if (canvas.paintOverlay(g)) return;
        UiPainter.drawBottomText("聚气", g);
        g.setColor(0x050D21);
        g.fillRect(GameUiHelper.listStartX, 32, 460, 250);

        //绘制背景
        Image boxBg = boxBgImage;
        // Two copies of boxBg side by side meet at the UI centre, so the left copy starts one
        // image width left of it.
        int xWidth = GameUiHelper.centerX - boxBgImage.getWidth();
        int dh = 48;
        if (boxBg != null) {
            int w = boxBg.getWidth();
            int h = boxBg.getHeight();
            g.setClip(GameUiHelper.listStartX, 32, 460, 310);
            // Uses the MIDP drawRegion transforms 0..3 (none, mirror rotated 180, mirror, rotate
            // 180) to build a four-quadrant frame from one quarter image. Anchor 0x14 equals 20,
            // top-left.
            g.drawRegion(boxBg, 0, 0, boxBg.getWidth(), boxBg.getHeight(), 0, xWidth, dh, 0x14);
            g.drawRegion(boxBg, 0, 0, boxBg.getWidth(), boxBg.getHeight(), 1, xWidth, h + dh, 20);
            g.drawRegion(boxBg, 0, 0, boxBg.getWidth(), boxBg.getHeight(), 2, xWidth + w, dh, 20);
            g.drawRegion(boxBg, 0, 0, boxBg.getWidth(), boxBg.getHeight(), 3, xWidth + w, h + dh, 20);

            // The left ornament overlaps the box by 32 pixels.
            int destWidth = xWidth - gasBgLeftImage.getWidth() + 32;
            UiPainter.drawImageRegionFlip(g, gasBgLeftImage, destWidth, dh, true, true);

            destWidth = xWidth + (boxBgImage.getWidth() << 1) - 32;
            UiPainter.drawImageRegionFlip(g, gasBgLeftImage, destWidth, dh - 18, false, false);

            UiPainter.endClipRegion(g);
        }

        if (gasPanel != null) {
            // The actor's own direction is passed so the character is drawn facing its current
            // way.
            gasPanel.drawAt(g, centerX + 10, centerY + 20, 0x2, ((Actor) gasPanel).direction);
        }

        // ----- 绘制 5 个文字图块 -----
        for (int i = 0; i < 5; i++) {
            // Each tile is a fifth of the strip's width; tile i is cut from x = width / 5 * i.
            UiPainter.drawRegionFlags(g, fontImage, (fontImage.getWidth() / 5) * i, 0, fontImage.getWidth() / 5, fontImage.getHeight(), slotPositions[1 + i * 3][0] + iBgRadius[i][0], slotPositions[1 + i * 3][1] + iBgRadius[i][1], false, false);
        }

        // ----- 绘制 15 个槽位 -----
        for (int i = 0; i < slotPositions.length; i++) {
            // slot 0..2 colour[0], 3..5 colour[1], 6..8 colour[2],
            //           9..11 color[3], 12..14 colour[4]
            g.setColor(slotColors[i / 3]);

            // 选中槽：加边框（类型 1）
            if (selectedIndex == i) {
                 // Empty slots get a frame offset 3 pixels up and left; filled slots get it at the
                 // slot origin.
                 if(gridItems[i] == null) {
                    UiPainter.drawFrame28(slotPositions[i][0] - 3, slotPositions[i][1] - 3, (byte) 1, g);
                } else {
                    UiPainter.drawFrame28(slotPositions[i][0], slotPositions[i][1], (byte) 1, g);
                }
            }

            // 槽已填充 → 画气
            if (gridItems[i] != null) {
                canvas.drawItemCell(slotPositions[i][0], slotPositions[i][1], g, gridItems[i], false, false);
            } else {
                // 槽空 → 显示位置图
                g.drawImage(posImages[i / 3],
                    slotPositions[i][0], slotPositions[i][1],
                    GameUiHelper.topLeft);
            }

            // 选中的槽 → 弹出详细信息卡
            if (gridItems[selectedIndex] != null) {
                Position selectedSlot = ((Position) gridItems[selectedIndex]);
                int selectedWidth = slotPositions[selectedIndex][0] - 2;
                int selectedY = slotPositions[selectedIndex][1] + 22;
                // 名称(等级) | 经验:x/y
                String info = selectedSlot.name + "(" + (selectedSlot).level + "级)" + "|" + "经验:"
                + selectedSlot.x + "/" + selectedSlot.y;
                String[] infos = StringUtil.wrap(info, GameUiHelper.screenWidth - 30, '|');
                int maxWidth = 0;
                for (int j = 0; j < infos.length; j++) {
                    if ((StringUtil.width(infos[j]) + 5) > maxWidth) {
                        maxWidth = (StringUtil.width(infos[j]) + 5);
                    }
                }
                int boxHeight = infos.length * (GameUiHelper.cellWidth) + 4;
                if ((selectedWidth + maxWidth) > (GameUiHelper.screenWidth - 20)) {
                    selectedWidth = GameUiHelper.screenWidth - 20 - maxWidth;
                }
                UiPainter.queueFillRectMode(selectedWidth, selectedY, maxWidth, boxHeight, 0x38555E);
                for (byte j = 0; j < infos.length; j++) {
                    if (j == 0) {
                        // The first line uses the gas's quality colour from slot; the others use a
                        // fixed quality colour.
                        UiPainter.drawText(infos[j], selectedWidth + 2,
                            (selectedY + 1) + j * (GameUiHelper.cellWidth),
                            GameUiHelper.topLeft, -1,
                            GameConstants.colorPalette[selectedSlot.slot], g);
                    } else {
                        UiPainter.drawText(infos[j], selectedWidth + 2,
                            (selectedY + 1) + j * (GameUiHelper.cellWidth),
                            GameUiHelper.topLeft, -1,
                            GameUiHelper.qualityColors[1], g);
                    }
                }
            }

        }
        // Drawn right-aligned 15 pixels inside the 460-wide panel.
        UiPainter.drawText("元气值:" + totalGas, GameUiHelper.listStartX + 460 - 15, 250, GameUiHelper.topRight, 0xFFFFFF, 0xFFFFFF, g);
        if (menuMode == 0) {
            // In list mode a box is queued behind the bag list, sized from the list element's own
            // position and height.
            UiPainter.queueFillBoxStatic(GameUiHelper.listStartX + 5, getItem(0).posY - 10, 450, getItem(0).height + 10);
            if (popup != null) {
                popup.paint(g);
            }
        } else if (menuMode == 1) {
            menu.paint(g);
        }
        UiPainter.drawCenterBottom("详情", g);
    }

    private void paintGasGather(Graphics g) {
        if (canvas.paintOverlay(g)) return;
        UiPainter.drawBottomText("吞噬升级", g);
        canvas.drawItemCell(panelX + 20, 33, g, selectedGas, false, false);
        UiPainter.drawText(infoTitle, panelX + 20, 61, 20, 0xFFFFFF, GameConstants.colorPalette[selectedGas.slot], g);
        // Running y position: each text block is drawn below the previous one, using its line
        // count times cellWidth.
        int itemHeight = 61 + GameUiHelper.cellWidth;
        expText.draw(panelX + 20, itemHeight, 0, expText.getLineOffset(), g, -1, false);
        itemHeight += expText.getLineOffset() * GameUiHelper.cellWidth;
        upgradeText.draw(panelX + 20, itemHeight, 0, upgradeText.getLineOffset(), g, -1, false);
        itemHeight += upgradeText.getLineOffset() * (GameUiHelper.cellWidth);
        actionText.draw(panelX + 20, itemHeight, 0, actionText.getLineOffset(), g, -1, false);

        UiPainter.queueFillBoxStatic(GameUiHelper.listStartX, getItem(0).posY - 5, 460, getItem(0).height + 3);

        // popup is not null-checked here, so state 2 depends on setupGasList having run, as
        // setState(2) and the 639 reply do.
        popup.paint(g);
        if (confirmMode == 0) {
            menu.paint(g);
        }
        UiPainter.drawCenterBottom("详情", g);
        // 定时显示吞噬升级提示
        timer++;
        if (timer > 240) {
            timer = 0;
            game.messages.replaceWithAlert("吞噬升级将获得被吞噬气的所有经验，可多选，一键吞噬将吞噬比当前品质低的所有气！");
        }

    }

    private void paintGasContine(Graphics g) {
        if (canvas.paintOverlay(g)) return;
        UiPainter.drawBottomText("气海", g);

        if (popup != null) {
            popup.paint(g);
        }

        if (menu != null) {
            menu.paint(g);
        }
        UiPainter.drawCenterBottom("详情", g);
    }



    //创建二级界面
    public final void setState(byte state) {

        // Resources are released and lastState is recorded only on a real change. Calling again
        // with the same state re-initialises without releasing first.
        if (this.state != state) {
            switch (this.state) {
                //炼气二级界面
                case 0:
                    releaseBuildResources();
                    break;
                case 1:
                    releaseGatherResources();
                    break;
                case 2:
                    releaseUpdataGas();
                    break;
                case 3:
                    releaseGasResources();
                    break;
            }
            lastState = this.state;

        }
        this.state = state;
        switch (this.state) {
            case 0:
                //初始化
                names= new String[5];
                unlocked = new boolean[5];;
                descriptions = new String[5];;

                pinzhiImages = new Image[5];
                for (int i = 0; i < pinzhiImages.length; i++) {
                    pinzhiImages[i] = ImageLoader.loadImage("/ui/pinzhi_" + i + ".png");
                }
                mode = 0;
                selectedIndex = 0;
                showingHint = false;
                menu = null;
                break;
            case 1:
                initGatherLayout();
                break;
            case 2:
                confirmMode = -1;
                timer = 0;
                // The list top sits below the three text blocks, so expText, upgradeText and
                // actionText must already exist; the 639 reply builds them. With one line each and
                // a cellWidth of 20 it is 61 + 20 + 60 + 8 = 149.
                int bgTextHeight = 61 + GameUiHelper.cellWidth;
                bgTextHeight += expText.getLineOffset() * (GameUiHelper.cellWidth);
                bgTextHeight += upgradeText.getLineOffset() * (GameUiHelper.cellWidth);
                bgTextHeight += actionText.getLineOffset() * (GameUiHelper.cellWidth);
                bgTextHeight += 8;
                setupGasList((short) bgTextHeight);
                // Marks let several gases be chosen for absorbing; onUpdataGasKey reads them back
                // with getMarkedIndices.
                getItem(0).setFocus(true);
                getItem(0).enableMarks(true);
                game.messages.replaceWithAlert("吞噬升级将获得被吞噬气的所有经验，可多选，一键吞噬将吞噬比当前品质低的所有气！");
                break;
            case 3:
                menu = null;
                // The gas-sea list runs from y 48 to 8 pixels above the screen bottom, and the
                // selection starts at item 0.
                setupGasList((short) 48);
                popup.setPosY((short) 48);
                popup.setHeight((short) (GameUiHelper.screenHeight - 56));
                popup.moveTo((byte) 0);
                break;
        }
    }

    /**
     * Leaving the build view drops icon images, the list data and popup, and resets the selection
     * to 0.
     */
    private void releaseBuildResources() {
        System.out.println("releaseBuildGas");
        //释放掉相关UI引用
        if (pinzhiImages != null) {
            for (int i = 0; i < pinzhiImages.length; i++) {
                pinzhiImages[i] = null;
            }
        }
        pinzhiImages = null;

        if (gasItems != null) {
            for (int i = 0; i < gasItems.length; i++) {
                gasItems[i] = null;
            }
        }
        gasItems = null;
        popup = null;
        selectedIndex = 0;
    }

    /**
     * Scales the percentage ring in slotCoords to radius 90. y is subtracted so positive
     * coordinates go up. Slot 3 {30, 95} gives centerX + 27 + 5 and centerY - 85 + 5.
     */
    private void initGatherLayout() {

        // 初始化环形槽位坐标与填充状态
        // 15 slots: index [0..2] → type 0; [3..5] → type 1; [6..8] → type 2;
        //             [9..11] → type 3; [12..14] → type 4
        slotPositions = new int[15][2];
        gasPanel = game.player;
        //初始化开始的位置
        int k = slotPositions.length;
        for (int i = 0; i < k; i++) {
            slotPositions[i][0] = (centerX) + 90 * slotCoords[i][0] / 100 + 5;
            slotPositions[i][1] = (centerY) - 90 * slotCoords[i][1] / 100 + 5;
        }
        totalGas = 0;
        // Shared array: ring updates in onResponse write straight into the player's slots.
        this.gridItems = game.player.gridSlots;
        game.loadIcons(PlayerCharacter.fromItems(game.player.gridSlots), true);

        gridTypes = new byte[15];

        // gridTypes has 15 entries, so this loop depends on gridSlots having 15 slots.
        for (int i = 0; i < gridItems.length; i++) {
            gridTypes[i] = -1;
            if (gridItems[i] != null) {
                totalGas += gridItems[i].z;
            }
            // Overwrites the -1 set above; every slot's type is index / 3.
            gridTypes[i] = (byte) (((byte) i) / 3);
        }

        // 逐槽加载位置背景图
        posImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            posImages[i] = ImageLoader.loadImage("/pos_" + i + ".png");
        }

        menuMode = -1;
        boxBgImage = ImageLoader.loadImage("/box_bg_s.png");
        fontImage = ImageLoader.loadImage("/fate_font.png");
        gasBgLeftImage = ImageLoader.loadImage("/fate_gas_bg_left.png");
        menu = null;
    }

    /**
     * Enters the ring from outside using a given pool and slot array, without going through
     * setState, so no release runs; totalGas is recounted from the given slots.
     */
    public final void enterGather(PlayerCharacter pt3, Position[] pt2Array) {
        // Sets state without setState, so no release runs and lastState keeps its old value.
        state = 1;

        this.gasPanel = pt3;

        // 初始化环形槽位坐标与填充状态
        // 15 slots: index [0..2] → type 0; [3..5] → type 1; [6..8] → type 2;
        //             [9..11] → type 3; [12..14] → type 4
        slotPositions = new int[15][2];
        int k = slotPositions.length;
        for (int i = 0; i < k; i++) {
            slotPositions[i][0] = (centerX) + 90 * slotCoords[i][0] / 100 + 5;
            slotPositions[i][1] = (centerY) - 90 * slotCoords[i][1] / 100 + 5;
        }
        this.gridItems = pt2Array;
        for (int i = 0; i < 15; i++) {
            if (pt2Array[i] != null) {
                // Loads an icon for each filled slot by its power. The loop reads exactly 15
                // entries, so pt2Array needs at least 15.
                game.loadIcon((byte) 5, ((ItemEntry) pt2Array[i]).power);
            }
        }
        totalGas = 0;
        gridTypes = new byte[gridItems.length];
        for (int i = 0; i < gridItems.length; i++) {
            gridTypes[i] = (byte) (i / 3);
            if (gridItems[i] != null)
                totalGas += gridItems[i].z;
        }
        // 逐槽加载位置背景图
        posImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            posImages[i] = ImageLoader.loadImage("/pos_" + i + ".png");
        }
        menuMode = -1;
        // Selection starts at slot 0 here; initGatherLayout leaves selectedIndex unchanged.
        selectedIndex = 0;
        gasBgLeftImage = ImageLoader.loadImage("/fate_gas_bg_left.png");
        boxBgImage = ImageLoader.loadImage("/box_bg_s.png");
        fontImage = ImageLoader.loadImage("/fate_font.png");
    }

    /**
     * Besides dropping images and lists, it resets lastState to -1 and clears busy.
     */
    private void releaseGatherResources() {
        System.out.println("releaseGatherGas");
        slotPositions = null;
        //释放掉相关UI引用
        if (gasItems != null) {
            for (int i = 0; i < gasItems.length; i++) {
                gasItems[i] = null;
            }
        }
        if (posImages != null) {
            for (int i = 0; i < posImages.length; i++) {
                posImages[i] = null;
            }
        }
        posImages = null;
        gasItems = null;
        popup = null;
        menu = null;
        boxBgImage = null;
        fontImage = null;
        lastState = -1;
        busy = false;
        gasBgLeftImage = null;
    }


    /**
     * Builds a new Stage from the single-pack layout on each call; element 0 is the ItemGrid that
     * getItem returns. The list height reaches y 282. State 2 skips the gas being upgraded when it
     * came from the bag, state 1 keeps only gases whose type matches the selected ring slot, and
     * other states list every entry. For example, entries [A, null, B, C] in state 2 with
     * lastDirection 0 and lastSlot 2 give list [A, C] and itemIndexMap [0, 3, -1, -1].
     */
    private void setupGasList(short posY) {
        int gasCount = 0;
        popup = new Stage();
        popup.load("/data/ui/FullSinglePack.bin");
        ItemGrid itemList = getItem(0);
        itemList.setRenderer(canvas);
        itemList.resize((byte) 36);
        popup.leave();
        itemList.posY = posY;
        itemList.height = (short) (282 - itemList.posY);
        // Sized by the store's slots (itemCount counts only the filled ones): the loop walks them all.
        ItemEntry[] pt3Array = new ItemEntry[game.gasBag.entries.length];
        itemIndexMap = new byte[game.gasBag.entries.length];
        for (int i = 0; i < game.gasBag.entries.length; i++) {
            itemIndexMap[i] = -1;
            if (game.gasBag.entries[i] != null) {
                // Filtering reads the current state, so callers must set state before rebuilding
                // the list.
                if (state == 2) {
                    // 跳过正在升级的那一个
                    if (lastDirection == 0 && lastSlot == i)
                    {
                        continue;
                    }
                } else if (state == 1) {
                    // 聚气只列出与选中槽同类的气
                    byte categoryType = ImageLoader.categoryOf(game.gasBag.entries[i].category);
                    // gridTypes is set by both initGatherLayout and enterGather.
                    if (categoryType != gridTypes[selectedIndex]) {
                        continue;
                    }
                }
                pt3Array[gasCount] = ((ItemEntry) game.gasBag.entries[i]);
                itemIndexMap[gasCount] = (byte) i;
                gasCount++;
            }
        }
        // An empty result leaves gasItems null. Handlers test gasItems before entering the list or
        // opening absorbMenu.
        if (gasCount == 0) {
            this.gasItems = null;
        } else {
            // Copies into an exact-size array so the grid shows no empty rows.
            ItemEntry[] pt3ArrayTmp = new ItemEntry[gasCount];
            System.arraycopy(pt3Array, 0, pt3ArrayTmp, 0, gasCount);
            this.gasItems = pt3ArrayTmp;
        }
        itemList.setItems(gasItems);
        itemList.setFocus(false);
        itemList.clearMarks();
        popup.pendingDirection = 2;
    }

    private void releaseGasResources() {
        System.out.println("releaseGasContine");
        //释放掉相关UI引用
        popup = null;
        if (gasItems != null) {
            for (int i = 0; i < gasItems.length; i++) {
                gasItems[i] = null;
            }
        }
        gasItems = null;
        menu = null;
        lastState = -1;
    }

    private void releaseUpdataGas() {
        System.out.println("releaseUpdataGas");
        //释放掉相关UI引用
        selectedGas = null;
        popup = null;
        menu = null;
        if (gasItems != null) {
            for (int i = 0; i < gasItems.length; i++) {
                gasItems[i] = null;
            }
        }
        lastState = -1;
        gasItems = null;
    }

    // =====================================================================
    // 按键：总分发器（按 state 分发）
    // =====================================================================
    public final void onKey(int key) {
        // Unlike paint, key handling also does nothing for state -1.
        switch (state) {
            case 0:
                //炼气
                onGasKey(key);
                break;
            case 1:
                onGatherKey(key);
                break;
            case 2: {
                onUpdataGasKey(key);
                break;
            }
            case 3: {
                onGasContineKey(key);
                break;
            }
        }
    }

    private void onGasKey(int key) {

        // Keys are dropped while a request is pending on the canvas.
        if (canvas.isBusy()) {
            return;
        }

        // An open upgradeMenu takes every key until it reports a command.
        if (menu != null) {
            menu.handleKey(key);

            switch (menu.takePendingCommand()) {
                case -2:
                    menu = null;
                    return;
                case 0:
                    menu = null;
                    // Upgrade picked from the bag list: the target is stored as a bag index with
                    // direction 0, and 639 is sent. The 639 path calls setState(2) once hasSpecial
                    // is set.
                    selectedGas = ((Position) getItem(0).getSelectedItem());
                    lastSlot = itemIndexMap[getItem(0).getSelectedIndex()];
                    lastDirection = 0;
                    sendBuild((byte) 0, itemIndexMap[getItem(0).getSelectedIndex()]);
                    return;
            }

            return;
        }

        // mode 0 has focus on the quality icons, 1 on the summon button, and 2 on the bag list.
        switch (mode) {

            case 0: {
                if (showingHint) {
                    if (key == -7) showingHint = false;
                    return;
                }
                switch (key) {
                    case -7:
                        // Confirms and releases the build resources; state itself is not changed
                        // here.
                        sendConfirm();
                        releaseBuildResources();
                        break;
                    case -6:
                    case -5:
                        // Selecting a locked entry sends nothing.
                        if (unlocked[selectedIndex]) {
                            sendSelect(selectedIndex);
                        }
                        break;
                    case -4: {
                        // Right and left wrap around the five icons, and actionText is rebuilt
                        // with the new entry's name.
                        if (selectedIndex < pinzhiImages.length - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                        actionText = new ListModel(names[selectedIndex], 0xFFFFFF, lineHeight);
                        break;
                    }
                    case -3: {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = (byte) (pinzhiImages.length - 1);
                        }
                        actionText = new ListModel(names[selectedIndex], 0xFFFFFF, lineHeight);
                        break;
                    }
                    case -2:
                        // Moving down to the button swaps the text for the requirement caption.
                        actionText = new ListModel("冲击该境界需：", 0xFFFFFF, lineHeight);
                        mode = 1;
                        break;
                    case 0x30: // '0'
                        showingHint = true;
                        break;
                }
                break;
            }
            case 1: {
                switch (key) {
                    case -7:
                        sendConfirm();
                        releaseBuildResources();
                        break;
                    case -6:
                    case -5:
                        // The button sends -2 in place of an entry index.
                        sendSelect((byte) -2);
                        break;
                    case -2: {
                        // The list takes focus only when it has at least one gas.
                        if (gasItems != null) {
                            mode = 2;
                            getItem(0).setFocus(true);
                        }
                        break;
                    }
                    case -1: {
                        actionText = new ListModel(names[selectedIndex], 0xFFFFFF, lineHeight);
                        mode = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Moving up from the first row returns focus to the button.
                if (getItem(0).row == 0 && key == -1) {
                    mode = 1;
                    getItem(0).setFocus(false);
                } else {
                    if (popup != null) {
                        popup.handleKey(key);
                    }
                    switch (key) {
                        case 48:
                            ItemEntry gas = getItem(0).getSelectedItem();
                            if (gas != null) {
                                // Requests details, then stores name, power and colour so
                                // refreshResult can build the detail page when the reply arrives.
                                game.requestItemInfo((byte) 0, gas.tier, itemIndexMap[getItem(0).getSelectedIndex()]);
                            } else {
                                return;
                            }
                            gasName = gas.name;
                            gasLevel = gas.power;
                            canvas.statusColor = GameConstants.colorPalette[gas.slot];
                            return;
                        case -7:
                            sendConfirm();
                            releaseBuildResources();
                            return;
                        case -6:
                        case -5:
                            menu = new MenuList(upgradeMenu);
                            break;
                    }
                }
                break;
            }
        }
    }

    private void onUpdataGasKey(int key) {

        if (canvas.isBusy()) {
            return;
        }

        if (confirmMode == 0) {
            menu.handleKey(key);

            switch (menu.takePendingCommand()) {
                case -2:
                    menu = null;
                    confirmMode = -1;
                    break;
                case 0: {
                    // 列表序号换成背包格子序号
                    byte[] picked = getItem(0).getMarkedIndices();
                    for (int i = 0; i < picked.length; i++) {
                        picked[i] = itemIndexMap[picked[i]];
                    }
                    sendUpgrade(lastDirection, lastSlot, picked);
                    menu = null;
                    confirmMode = -1;
                    break;
                }
                case 1:
                    // The "absorb all" option sends null, which sendUpgrade writes as a count byte
                    // of -1.
                    sendUpgrade(lastDirection, lastSlot, null);
                    menu = null;
                    confirmMode = -1;
                    break;
            }
            return;
        }

        if (key == -7) {
            // Returning to the build view also resends selection -1 so the panel data is fetched
            // again.
            if (lastState == 0) {
                setState((byte) 0);
                sendSelect((byte) -1);
            } else {
                setState(lastState);
            }
            game.messages.clearAlerts();
            return;
        }
        // Any key other than -6 and -5 falls through to the list, after a detail request when the
        // key is '0'.
        if (key != -6 && key != -5) {
            if (key == 48) {
                ItemEntry gas = getItem(0).getSelectedItem();
                if (gas == null) {
                    return;
                }
                game.requestItemInfo((byte) 0, gas.tier, itemIndexMap[getItem(0).getSelectedIndex()]);
                gasName = gas.name;
                gasLevel = gas.power;
                canvas.statusColor = GameConstants.colorPalette[gas.slot];
            }
        } else {
            // With an empty list there is nothing to absorb, so no menu opens.
            if (gasItems == null) {
                return;
            }
            menu = new MenuList(absorbMenu);
            confirmMode = 0;
        }
        if (popup != null) {
            popup.handleKey(key);
            popup.clearFocus();
        }
    }

    /**
     * Returns -1000 for no action. A second tap on an item that is already selected returns -5, so
     * the caller can treat it like the select key. An open, painted menu takes the touch first.
     */
    public final int handlePointer() {
        int freeIndex = -1000;
        if (menu != null && menu.painted) {
            freeIndex = menu.pointerPressed();
            return freeIndex;
        }
        switch (state) {
            case 0:
                if (Input.selectedByTouch(false) != -1) {
                    getItem(0).setFocus(false);
                    // Only a repeat tap on the same icon while the icons have focus counts as a
                    // select.
                    if (selectedIndex == (byte) Input.changeIndex && mode == 0) {
                        freeIndex = -5;
                    }
                    selectedIndex = (byte) Input.changeIndex;
                    mode = 0;
                } else if (Input.hitTestRegion(1)) {
                    getItem(0).setFocus(false);
                    if (mode == 1) {
                        freeIndex = -5;
                    } else {
                        mode = 1;
                    }
                } else if (popup != null && gasItems != null) {
                    // A touch inside the list moves focus there (mode 2) and swallows the code for
                    // that touch.
                    freeIndex = popup.updateFocus();
                    if (Input.containsArea(getItem(0).posX , getItem(0).posY,
                        getItem(0).width, getItem(0).height) && mode != 2) {
                        mode = 2;
                        getItem(0).setFocus(true);
                        freeIndex = -1000;
                    }
                }

                break;

            case 1:
                if (menuMode == -1) {
                    for (int i = 0; i < slotPositions.length; i++) {
                        // Each slot is hit-tested as a 28×28 square from its top-left position.
                        if (Input.containsArea(slotPositions[i][0], slotPositions[i][1], 28, 28)) {
                            if (selectedIndex == i) {
                                freeIndex = -5;
                            } else {
                                selectedIndex = (byte) i;
                            }
                        }
                    }
                } else if (menuMode == 0) {
                    if (popup != null && gasItems != null) {
                        freeIndex = popup.updateFocus();
                    }
                }
                break;
            case 2:
                if (popup != null && gasItems != null) {
                    freeIndex = popup.updateFocus();
                }
                break;

            case 3:
                if (popup != null && gasItems != null) {
                    freeIndex = popup.updateFocus();
                }
                break;
        }

        return freeIndex;
    }

    public final void onGatherKey(int key) {
        if (canvas.isBusy()) {
            return;
        }
        ItemEntry gas;
        // menuMode 0: the bag list is open to fill the selected empty slot.
        if (menuMode == 0) {
            if (key == -7) {
                menuMode = -1;
                return;
            }

            // A '0' with a selected gas falls through to the shared tail below, which records
            // name, power and colour.
            if (key == '0') {
                gas = getItem(0).getSelectedItem();
                if (gas != null) {
                    game.requestItemInfo((byte) 0, gas.tier, itemIndexMap[getItem(0).getSelectedIndex()]);
                } else {
                    return;
                }
            } else {
                if (popup != null) {
                    popup.handleKey(key);
                }
                // A focusDirection of 0 after the key marks a pick from the list. pickSource 0 is
                // recorded so the 637 reply swaps the gas into the slot.
                if (popup.focusDirection == 0) {
                    gas = getItem(0).getSelectedItem();
                    if (gas != null) {
                        pickSource = 0;
                        sendPlace(selectedIndex, itemIndexMap[getItem(0).getSelectedIndex()]);
                    }
                }
                popup.clearFocus();
                return;
            }

        } else if (menuMode == 1) {
            menu.handleKey(key);

            switch (menu.takePendingCommand()) {
                case -2:
                    menu = null;
                    menuMode = -1;
                    return;
                case 0:
                    // Upgrade of a ring slot: the target is stored as a ring index with direction
                    // 1.
                    selectedGas = ((Position) gridItems[selectedIndex]);
                    lastSlot = selectedIndex;
                    lastDirection = 1;
                    sendBuild((byte) 1, selectedIndex);
                    menu = null;
                    menuMode = -1;
                    return;
                case 1:
                    menu = null;
                    menuMode = -1;
                    // For removal, sendPlace writes only the slot index, so the -1 bag position is
                    // not sent.
                    pickSource = 1;
                    sendPlace(selectedIndex, (byte) -1);
                    return;
            }

            return;
        } else {
            switch (key) {
                case -7:
                    // On this screen id, -7 sets returnMode and releases without sending a
                    // confirm.
                    if (canvas.screenId == 0x0015) {
                        canvas.returnMode = 1;
                        releaseGatherResources();
                        return;
                    } else {
                        sendConfirm();
                        releaseGatherResources();
                    }
                    return;
                case -5:
                case -6:
                    if (busy) {
                        return;
                    }

                    // A filled slot opens gatherMenu; an empty slot opens the bag list filtered to
                    // the slot's type, placed 40 pixels below the ring centre.
                    if (gridItems[selectedIndex] != null) {
                        menu = new MenuList(gatherMenu);
                        menuMode = 1;
                    } else {
                        menuMode = 0;
                        setupGasList((short) (centerY + 40));
                        getItem(0).setFocus(true);
                        return;
                    }
                    return;
                case -4:
                case -2:
                    // Keys -4 and -2 step back and wrap to the last slot; -3 and -1 step forward
                    // and wrap to slot 0.
                    selectedIndex--;

                    if (selectedIndex < 0) {
                        selectedIndex = (byte) (gridItems.length - 1);
                    }
                    return;
                case -3:
                case -1:
                    selectedIndex++;

                    if (selectedIndex >= gridItems.length) {
                        selectedIndex = 0;
                    }
                    return;

                case '0':
                    gas = gridItems[selectedIndex];
                    if (gas == null) {
                        return;
                    }
                    // Info type 12 is requested with the slot index and an owner id: the shown
                    // actor's id when there is one, otherwise game.selectedPlayer.
                    if (gasPanel == null) {
                        game.requestItemInfo((byte) 12, selectedIndex, game.selectedPlayer);
                    } else {
                        game.requestItemInfo((byte) 12, selectedIndex, ((Actor) gasPanel).id);
                    }
                    break;
                default:
                    return;
            }
        }
        // Reached only by the '0' paths that found a gas; every other path returns first.
        gasName = gas.name;
        gasLevel = gas.power;
        canvas.statusColor = GameConstants.colorPalette[gas.slot];
    }

    private void onGasContineKey(int key) {

        if (canvas.isBusy()) {
            return;
        }

        // Same upgrade-menu handling as the build view's list: the target is a bag index with
        // direction 0.
        if (menu != null) {
            menu.handleKey(key);

            switch (menu.takePendingCommand()) {
                case -2:
                    menu = null;
                    return;
                case 0:
                    menu = null;
                    selectedGas = ((Position) getItem(0).getSelectedItem());
                    lastSlot = itemIndexMap[getItem(0).getSelectedIndex()];
                    lastDirection = 0;
                    sendBuild((byte) 0, itemIndexMap[getItem(0).getSelectedIndex()]);
                    return;
            }

            return;
        }
        ItemEntry gas;
        switch (key) {
            case -7:
                // Resources are released before the confirm is sent.
                releaseGasResources();
                sendConfirm();
                return;
            case -5:
            case -6:
                gas = getItem(0).getSelectedItem();
                if (gas != null) {
                    menu = new MenuList(upgradeMenu);
                }
                return;
            default:
                // Any key not handled here is passed to the list for movement.
                if (popup != null) {
                    popup.handleKey(key);
                }
                return;
            case '0':
                gas = getItem(0).getSelectedItem();
                if (gas != null) {
                    game.requestItemInfo((byte) 0, gas.tier, itemIndexMap[getItem(0).getSelectedIndex()]);
                } else {
                    return;
                }
                break;
        }
        gasName = gas.name;
        gasLevel = gas.power;
        canvas.statusColor = GameConstants.colorPalette[gas.slot];
    }

    /**
     * For 636, the list is rebuilt under the build panel. When a selection was sent (lastSelect is
     * not -1) and the list is non-empty, the last item is selected, and then page 175 is
     * requested. For 639, the view switches to the upgrade view only when the reply carried
     * details.
     */
    public final void onResponseError(int i) {
        switch (i) {
            default:
                break;

            case 636:
                this.setupGasList((short) (87 + slotGap + 2 * (GameUiHelper.cellWidth)));
                if (gasItems != null) {
                    if (lastSelect != -1) {
                        getItem(0).setSelection((byte) (getItem(0).getItems().length - 1));
                    }
                }
                canvas.requestPage((short) 175);
                break;
            case 639:
                if (hasSpecial) {
                    setState((byte) 2);
                }
                break;

        }
    }

    /**
     * Each case reads fields in the exact order the server writes them, so a read cannot be
     * skipped even when its value goes unused.
     */
    public final void onResponse(int i) {
        switch (i) {
            default:
                break;

            case 636: {//炼气
                handleEvent(GameApp.WAIT_DONE);
                // Layout: stage byte, message, update flag, then for each of five entries an
                // optional description, a name and an unlocked flag, and finally the selected
                // index. At stage 2 the message is shown as a dialog and cleared, so showText
                // receives an empty string.
                byte stage = buffer.readByte();
                pendingMessage = buffer.readString();
                if (stage == 2) {
                    showMessage(pendingMessage, 636);
                    pendingMessage = "";
                }
                boolean update = buffer.readBoolean();
                for (int k = 0; k < 5; k++) {
                    if (update) {
                        descriptions[k] = buffer.readString();
                    }
                    names[k] = buffer.readString();
                    unlocked[k] = buffer.readBoolean();
                }
                showText(pendingMessage);
                pendingMessage = "";
                selectedIndex = buffer.readByte();
                // Focus comes back to the icons from the button after a summon reply.
                if (mode == 1) {
                    mode = 0;
                }
                actionText = new ListModel(names[selectedIndex], 0xFFFFFF, lineHeight);
                return;
            }

            case 637: {//放入 / 取下
                handleEvent(GameApp.WAIT_DONE);

                // Layout: success flag, ring index and bag position on success, then a message
                // that is read every time.
                boolean success = buffer.readBoolean();
                if (success) {
                    //聚气索引
                    byte gatherIndex = buffer.readByte();
                    //背包格子索引
                    byte ventPosition = buffer.readByte();
                    // 根据来源更新对象槽位
                    if (pickSource == 0) {
                        // The new occupant is taken from the list's current selection, so it has
                        // to be the gas picked when the request was sent.
                        Position gas = gridItems[gatherIndex];
                        // 更新聚气
                        gridItems[gatherIndex] = (Position) getItem(0).getSelectedItem();
                        // The old occupant goes back to the bag only when the position is within
                        // the grid's slot count. For example, replacing a gas with z 30 by one
                        // with z 50 changes totalGas by -30 + 50.
                        if ((ventPosition < getItem(0).getSlotCount()) && (ventPosition >= 0)) {

                            game.gasBag.markChanged((byte) 5, ventPosition);
                            if (gas != null) {
                                // 换下的气放回背包
                                totalGas -= gas.z;
                                game.gasBag.addItem(gas, ventPosition);
                            }
                        } else {
                            System.out.println("gridId is " + ventPosition);
                        }
                        // 加元气值
                        totalGas += gridItems[gatherIndex].z;
                    } else {
                        // 还背包
                        game.gasBag.markChanged((byte) 5, ventPosition);
                        game.gasBag.addItem((Position) gridItems[selectedIndex], ventPosition);
                        // 减元气值
                        totalGas -= gridItems[selectedIndex].z;
                        gridItems[selectedIndex] = null;
                    }
                    // 关闭列表
                    menuMode = -1;

                }
                showText(buffer.readString());
                return;
            }

            case 638: {//吞噬升级
                handleEvent(GameApp.WAIT_DONE);
                if (buffer.readBoolean()) {
                    // Rebuilding at the same y drops the absorbed gases from the list before the
                    // upgraded values are read.
                    this.setupGasList(getItem(0).posY);
                    selectedGas.x = buffer.readInt();
                    selectedGas.y = buffer.readInt();
                    Position gas = selectedGas;
                    gas.z = buffer.readInt();
                    selectedGas.level = buffer.readByte();
                    // A ring gas is written back into the player's grid, and 639 is resent to
                    // refresh the upgrade text.
                    if (this.lastDirection == 1) {
                        game.player.gridSlots[lastSlot] = selectedGas;
                    }
                    sendBuild(lastDirection, lastSlot);
                }
                showText(buffer.readString());
                break;
            }

            case 639: //吞噬升级信息
                handleEvent(GameApp.WAIT_DONE);
                hasSpecial = buffer.readBoolean();
                showText(buffer.readString());
                if (hasSpecial) {
                    infoTitle = buffer.readString();
                    // Labels are reset before appending so repeated replies do not pile up text.
                    effectLabel = "效果:";
                    downLabel = "下级:";
                    expLabel = "经验:";
                    effectLabel += buffer.readString();
                    downLabel += buffer.readString();
                    expLabel += buffer.readString();

                    upgradeText = new ListModel(effectLabel, 0x73D3C8, lineHeight);
                    actionText = new ListModel(downLabel, 0xff0000, lineHeight);
                    expText = new ListModel(expLabel, 0xFFFFFF, lineHeight);
                    // 列表放在这些文本之下
                    int bgTextHeight = 38 + (expText.getLineOffset() + upgradeText.getLineOffset() + actionText.getLineOffset() + 2) * GameUiHelper.cellWidth + 15;
                    setupGasList((short) bgTextHeight);
                }
                return;
        }
    }

    // =====================================================================
    // 网络发送包（采用 sharedBuffer + input.sendPacket）
    // =====================================================================
    private void sendBuild(byte pickSource, byte gatherIndex) {
        // The pickSource parameter hides the field. It carries the direction byte, followed by the
        // target index, for request 639.
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.reset();
        sharedBuffer.writeByte(pickSource);
        sharedBuffer.writeByte(gatherIndex);
        input.send(639, sharedBuffer.toByteArray());
    }

    /**
     * Layout of request 638: direction, target, then either a count followed by bag indices, or -1
     * meaning absorb all.
     */
    private void sendUpgrade(byte lastDirection, byte lastSlot, byte[] itemIds) {
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.reset();
        sharedBuffer.writeByte(lastDirection);
        sharedBuffer.writeByte(lastSlot);
        if (itemIds != null) {
            sharedBuffer.writeByte((byte) itemIds.length);
            for (int gasIndex = 0; gasIndex < itemIds.length; gasIndex++) {
                sharedBuffer.writeByte(itemIds[gasIndex]);
            }
        } else {
            sharedBuffer.writeByte((byte) -1);
        }
        input.send(638, sharedBuffer.toByteArray());
    }

    /**
     * Reads the field pickSource. A placement writes ring index and bag index; a removal writes
     * only the ring index.
     */
    private void sendPlace(byte gatherIndex, byte ventPosition) {
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.reset();
        sharedBuffer.writeByte(pickSource);
        if (pickSource == 0) { //放入
            sharedBuffer.writeByte(gatherIndex);
            sharedBuffer.writeByte(ventPosition);
        } else {  //取下
            sharedBuffer.writeByte(gatherIndex);
        }
        input.send(637, sharedBuffer.toByteArray());
    }

    /**
     * Last value sent with 636, checked by onResponseError. Callers use -1 (refresh on return) and
     * -2 (summon button) besides the entry indices.
     */
    private byte lastSelect = -1;

    public final void sendSelect(byte selectIndex) {
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.reset();
        sharedBuffer.writeByte(selectIndex);
        this.lastSelect = selectIndex;
        input.send(636, sharedBuffer.toByteArray());
    }


    /**
     * Builds the detail page from the info reply: a description in the stored status colour, then
     * a count of entries. Each entry has a flag, where 1 keeps the normal colour and anything else
     * uses qualityColors[5], two lines and a blank spacer. It depends on gasName, gasLevel and
     * statusColor, which the key handler that sent the request set.
     */
    public final void refreshResult() {
        handleEvent((byte) 0);
        this.game.detailLines.removeAllElements();
        this.game.detailColors.removeAllElements();
        this.game.addDetailLine(gasName, GameUiHelper.qualityColors[0]);
        this.game.addDetailLine(this.buffer.readString(), canvas.statusColor);
        int s = this.buffer.readByte();
        for (byte i = 0; i < s; i++) {
            int color = GameUiHelper.qualityColors[0];
            if (this.buffer.readByte() != 1) {
                color = GameUiHelper.qualityColors[5];
            }
            this.game.addDetailLine(this.buffer.readString(), color);
            this.game.addDetailLine(this.buffer.readString(), color);
            this.game.addDetailLine(" ", color);
        }
        this.canvas.setScreen(ClientContext.SCREEN_DETAIL, true);
        ClientContext.infoScroll = 0;
        // The detail screen gets the index of its last line and the icon loaded from gasLevel.
        this.game.detailLastIndex = (byte) (this.game.detailLines.size() - 1);
        this.game.detailIcon = (short) gasLevel;
        this.game.loadIcon((byte) 5, (short) gasLevel);
    }

    private ItemGrid getItem(int i) {
        // The argument is ignored; it returns element 0 of the current popup, which setupGasList
        // creates.
        return (ItemGrid) popup.getElement((byte) 0);
    }

    // =====================================================================
    // 销毁：释放文本引用
    // =====================================================================
    public final void destroy() {
        // Clears the text models and build data that the release methods leave in place.
        super.destroy();
        upgradeText = null;
        actionText = null;
        expText = null;
        descriptions =null;
        names = null;
        pendingMessage = null;
        unlocked = null;
    }
}
