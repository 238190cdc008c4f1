/*
 * Runs a treasure-box screen: it asks the server for a layout with message 633, keeps each reply
 * in string tables, and turns key and touch input into a selection and more 633 requests. It
 * paints an eight-cell prize grid with either start and free buttons (panel type 1) or a
 * four-quarter bonus box and a new button (panel type 2). A 635 reply fills data2 and the
 * bottom-bar text table sl and then sends a 633 request, whose reply sets screenState to 1 so
 * paint and onKey start working. open must run before paint or handlePointer, since both read the
 * images it loads, and paint must run before handlePointer, because paint stores the positions the
 * hit tests read. selectedIndex is shared by every path: 0 to 7 are grid cells, while 8 and 9 are
 * the two extra controls of the current panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.GameConstants;

public final class TreasureBox extends BaseScreen {

    /**
     * Layout chosen by the 633 reply: 1 shows the grid with start and free buttons, and 2 shows
     * the grid with the bonus box and new button. paint draws nothing for 0, and confirmAction
     * sends a plain request for any value other than 1 or 2.
     */
    public byte panelType;
    /**
     * Second byte of each 633 reply, echoed as the data byte of later requests; a value of 1 means
     * the reply carries only a message string.
     */
    public byte subState;
    /**
     * Number of bonus-box quarters drawn enabled, read from the panel 2 reply; 4 selects sl row 5
     * for the bonus box. It is also sent as the int in every request header.
     */
    private byte bonusLevel;
    /**
     * Read from the panel 1 reply and printed under the buttons; above zero the free button's
     * bottom text comes from sl row 1, otherwise from row 3.
     */
    private byte refreshCount;

    /**
     * Count and price shown in the right-hand column of the bonus panel, both read from the panel
     * 2 reply.
     */
    private int remainingTimes;
    private int cost;

    /**
     * Gap and grid origin are written by paint each frame and read by handlePointer, so touch hit
     * tests follow the last painted layout.
     */
    private int cellGap;

    private int cellOriginX;
    private int cellOriginY;

    /**
     * Top-left corners of the panel 1 buttons as last painted; handlePointer tests touches against
     * them using the sizes of the enabled images.
     */
    private int buttonX;
    private int buttonY;
    private int secondButtonX;
    private int secondButtonY;

    /**
     * Positions of the bonus box and the new button as last painted by drawBonusPanel.
     */
    private int bonusX;
    private int bonusY;
    private int bonus2X;
    private int bonus2Y;

    /**
     * Position of the details button; it changes only when the button is drawn, so otherwise it
     * keeps its previous value.
     */
    private int queryX;
    private int queryY;

    /**
     * One row of nine strings per grid cell, in the order applyCellEntry reads them: three shorts,
     * a palette byte, a name, a short, an int drawn as the count overlay, an arrow flag and a
     * badge flag.
     */
    private String data1[][];
    /**
     * Rows of two bytes and a string from the 635 reply; only the first byte of row 0 is used, as
     * the third header byte of the follow-up 633 request.
     */
    private String data2[][];

    /**
     * 0 to 7 are grid cells (row * 4 + col), 8 is start or the bonus box, and 9 is free or the new
     * button, depending on panelType.
     */
    private int selectedIndex;

    /**
     * Ten flags, one per selectable index, where 1 means the slot holds an item. Panel 1 sets all
     * ten, while panel 2 reads one flag per grid row plus a separate flag for slot 8.
     */
    private int filled[];

    /**
     * Quarter images that drawTiledImage draws four times to form mirrored panels of twice their
     * width and height; they are null between resetPanels and the next open.
     */
    private Image boxBgBig;
    private Image boxBgSmall;
    private Image boxDown;
    private Image boxEnable;
    private Image boxDisable;

    /**
     * Drawn centered on every grid cell whose filled flag is not 1.
     */
    private Image enableLogo;

    /**
     * Badge drawn over the top-left corner of any cell whose badge flag is 1.
     */
    private Image jipinLogo;
    
    /**
     * Strip tiled across the screen width at y 28, behind the panels.
     */
    private Image boxBg2;

    /**
     * Start and free buttons of panel 1; the enabled image is shown while selectedIndex is 8 or 9
     * respectively.
     */
    private Image startEnabled;
    private Image startDisabled;

    private Image freeEnabled;
    private Image freeDisabled;

    /**
     * New button of panel 2, drawn only once at least one grid cell of that panel is filled.
     */
    private Image newEnabled;
    private Image newDisabled;

    /**
     * Label centered on the bonus box.
     */
    private Image freeText;

    // Neighbour indices per cell: up, down, left, right
    private final int navTableA[][] = {
            { -1, 4, -1, 1 }, { -1, 5, 0, 2 }, { -1, 6, 1, 3 }, { -1, 7, 2, 4 },
            { 0, 8, 3, 5 }, { 1, 8, 4, 6 }, { 2, 9, 5, 7 }, { 3, 9, 6, 8 },
            { 4, -1, 7, 9 }, { 6, -1, 8, -1 }
    };
    /**
     * Same layout for panel 2, where 8 is the bonus box and 9 the new button. It is not final
     * because onResponse rewrites the down and right entries of row 8 to 9 or -1, and those
     * entries also decide whether the new button is drawn and tappable.
     */
    private int navTableB[][] = {
            { -1, 4, -1, 1 }, { -1, 5, 0, 2 }, { -1, 6, 1, 3 }, { -1, 7, 2, 4 },
            { 0, 8, 3, 5 }, { 1, 8, 4, 6 }, { 2, 8, 5, 7 }, { 3, 8, 6, 8 },
            { 4, -1, 7, -1 }, { 8, -1, 8, -1 }
    };

    /**
     * A single nine-string row for the bonus box item, in the same layout as data1; it stays empty
     * unless filled[8] is 1.
     */
    private String data3[][];

    private byte pendingFlag;

    private String[][] sl;
    /** 0 until the first 633 reply, then 1. */
    byte screenState;

    /**
     * Starts hidden with screenState 0, panel type 1 and the first cell selected; the tables stay
     * null until replies arrive.
     */
    public TreasureBox(GameApp app1) {
        super(app1);

        pendingFlag = 0;
        panelType = 1;
        selectedIndex = 0;
        refreshCount = 0;

        bonusLevel = 0;
        subState = 0;
        remainingTimes = 0;
        cost = 0;
        screenState = 0;
    }

    /**
     * Draws nothing before the first 633 reply, during an overlay, or while panelType is 0.
     * Otherwise it paints, in order, the top bar and background, the 2 by 4 grid, the controls of
     * the current panel and the two-line bottom bar, storing positions for handlePointer along the
     * way.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case 0:
                return;
            case 1:
                // When the canvas reports that it painted an overlay, nothing else is drawn this
                // frame.
                if (canvas.paintOverlay(graphics)) {
                    return;
                }
                if (panelType == 0) {
                    return;
                }

                // 设置背景开始
                // The bottom bar is 60 pixels tall and sits 25 pixels above the screen bottom. For
                // example, a screenHeight of 320 puts its top at 235.
                int bottomPanelY = GameUiHelper.screenHeight - 60 - 25;
                UiPainter.drawTopBar("\u591a\u5b9d\u9601", graphics);
                TreasureBox self = this;
                // Integer division counts whole tiles only; for example, a width of 240 with a
                // 50-pixel tile gives 4 tiles covering 200 pixels.
                int cols = GameUiHelper.screenWidth / self.boxBg2.getWidth();

                for (int col = 0; col < cols; col++) {
                    graphics.drawImage(self.boxBg2, col * self.boxBg2.getWidth(), 28, 20);
                }
                // The tiled panel is twice the image width, so (screenWidth - 2 * width) / 2
                // centres it. The small image is then centred on the panel's middle point with
                // anchor 3 (HCENTER | VCENTER).
                drawTiledImage(graphics, self.boxBgBig, GameUiHelper.screenWidth - (self.boxBgBig.getWidth() << 1) >> 1, 28);
                graphics.drawImage(self.boxBgSmall
                        , (GameUiHelper.screenWidth - (self.boxBgBig.getWidth() << 1) >> 1) + self.boxBgBig.getWidth()
                        , 28 + self.boxBgBig.getHeight(), 3);
                // 设置背景结束

                // 设置间隔开始
                self = this;
                // These literals must match gridPad, gridTop and gridLeft below, because
                // handlePointer rebuilds the cell rectangles from the fields while this loop draws
                // from the locals.
                self.cellGap = 30;
                // Two rows of doubled cells are 4 * boxDown height tall; with a 30-pixel image, 40
                // + 120 + 60 puts the button row at y 220.
                int rowY = 40 + (self.boxDown.getHeight() << 2)  + 60; // 为按钮等
                self.cellOriginX = 190;
                self.cellOriginY = 40;
                int gridPad = 30;
                int gridTop = 40;

                int gridLeft = 190;

                // Each cell spans twice boxDown's size plus a 30-pixel gap; with a 30 by 30 image,
                // cell 6 (row 1, col 2) lands at x 190 + 90 * 2 = 370 and y 40 + 90 = 130.
                for (int row = 0; row < 2; row++) {
                    for (int colIdx = 0; colIdx < 4; colIdx++) {
                        int cellX = gridLeft + ((self.boxDown.getWidth() << 1) + gridPad) * colIdx;
                        int cellY = gridTop + row * ((self.boxDown.getHeight() << 1) + gridPad);

                        if (self.filled[(row << 2) + colIdx] == 1) {
                            drawTiledImage(graphics, self.boxDown, cellX, cellY);
                            // Centres a 20-pixel item icon in the cell, then moves it 4 pixels up
                            // and left; in a 60-pixel cell that gives (60 - 20) / 2 - 4 = 16.
                            int biasX = ((self.boxDown.getWidth() << 1) - 20 >> 1) - 4;
                            int biasY = ((self.boxDown.getHeight() << 1) - 20 >> 1) - 4;
                            int labelX = cellX + biasX;
                            int labelY = cellY + biasY;
                            // Column 3 of the row selects the text colour from the palette, and
                            // columns 6 to 8 feed the count, arrow and badge overlay.
                            self.drawCell(graphics, row, colIdx, labelX, labelY, Integer.parseInt(self.data1[(row << 2) + colIdx][3]), self.data1);
                            int count = Integer.parseInt(self.data1[(row << 2) + colIdx][6]);
                            boolean hasArrow = self.data1[(row << 2) + colIdx][7].equals("1");
                            boolean hasBadge = self.data1[(row << 2) + colIdx][8].equals("1");

                            if (count > 0) {
                            // 渲染次数
                                if (count >= 10) {
                                    UiPainter.drawNumber(labelX + 16, labelY + 20, count, graphics);
                                } else {
                                    UiPainter.drawNumber(labelX + 20, labelY + 20, count, graphics);
                                }
                            }

                            if (hasArrow) {
                                graphics.drawImage(ItemRow.arrowImage, labelX + 20, labelY, 20);
                            }

                            if (hasBadge) {
                                graphics.drawImage(self.jipinLogo,
                                    labelX - (self.jipinLogo.getWidth() >> 1) + 3,
                                    labelY - (self.jipinLogo.getHeight() >> 1) - 3
                                , 20);
                            }
                        } else {
                            drawTiledImage(graphics, self.boxEnable, cellX, cellY);
                            self.drawCenteredIcon(graphics, self.enableLogo, cellX, cellY);
                        }
                        // The frame is drawn after the cell so that it sits on top.
                        if ((row << 2) + colIdx == self.selectedIndex) {
                            self.drawSelectionFrame(graphics, cellX, cellY);
                        }
                    }
                }
                // 设置间隔结束

                if (self.panelType == 1) {
                    // 设置按钮开始
                    int btnX = 50 + (GameUiHelper.screenWidth - self.startDisabled.getWidth() - 30 - self.freeDisabled.getWidth()) >> 1;
                    int textX = 420;
                    int btnY = rowY;
                    int btnGap = 30;
                    int rowY2 = btnY;

                    // The shift applies to the whole sum, so with a 640-pixel screen and two
                    // 100-pixel buttons, (50 + 410) >> 1 puts start at x 230, and the free button
                    // follows 30 pixels to its right.
                    self.buttonX = btnX;
                    self.buttonY = rowY2;
                    if (self.selectedIndex == 8) {
                        graphics.drawImage(self.startEnabled, btnX, rowY2, 20);
                    } else {
                        graphics.drawImage(self.startDisabled, btnX, rowY2, 20);
                    }

                    
                    int btnX2 = btnX;
                    int secondX = btnX + btnGap + self.startDisabled.getWidth();
                    self.secondButtonX = secondX;
                    self.secondButtonY = rowY2;
                    if (self.selectedIndex == 9) {
                        graphics.drawImage(self.freeEnabled, secondX, rowY2, 20);
                    } else {
                        graphics.drawImage(self.freeDisabled, secondX, rowY2, 20);
                    }

                    // Refresh text sits 10 pixels below the bottom of the buttons, at the fixed x
                    // 420.
                    int refreshY = rowY2 + self.startDisabled.getHeight() + 30 - 20;
                    UiPainter.drawOutlinedText(
                            graphics,
                            new StringBuffer()
                                    .append("\u5269\u4f59\u5237\u65b0\u6b21\u6570:")
                                    .append(self.refreshCount).toString(), 420
                            , refreshY, 20, 0, 16547072, 1);

                    // The details button appears only while a grid cell is selected; its stored
                    // position makes a tap there return key 48.
                    if (self.selectedIndex >= 0 && self.selectedIndex <= 7) {
                        // 查看详情
                        String detailLabel = "\u67e5\u770b\u8be6\u60c5";
                        graphics.setColor(14327619);
                        UiPainter.drawLeftButton(GameUiHelper.screenWidth - graphics.getFont().stringWidth(detailLabel) >> 1, GameUiHelper.screenHeight - GameUiHelper.cellWidth, detailLabel, graphics, (byte) 0);
                        self.queryX = GameUiHelper.screenWidth - graphics.getFont().stringWidth(detailLabel) >> 1;
                        self.queryY = GameUiHelper.screenHeight - GameUiHelper.cellWidth;
                    }

                } else if (self.panelType == 2) {
                    // 设置赠送开始
                    self.drawBonusPanel(graphics, 190, rowY - 10, 400);
                    // 设置赠送结束
                }

                // Bottom bar, 60 pixels tall at bottomPanelY, holding the two centred text lines
                // chosen below.
                UiPainter.drawNineSlice(0, bottomPanelY, GameUiHelper.screenWidth, 60, 1, 1, 2048595, 7187845, graphics);
                int barH = 60;
                int barTop = bottomPanelY;
                // The default text stays when selectedIndex matches none of the cases below.
                String[] labels = {"\u591a\u5b9d\u9601", "\u591a\u5b9d\u9601"};
                switch (self.panelType) {
                    case 1:
                        // Panel 1 sl rows: 0 for any grid cell, 2 for start, and 1 or 3 for free
                        // depending on whether refreshes remain.
                        if (self.selectedIndex >= 0 && self.selectedIndex <= 7) {
                            labels[0] = self.sl[0][0];
                            labels[1] = self.sl[0][1];
                        } else if (self.selectedIndex == 8) {
                            labels[0] = self.sl[2][0];
                            labels[1] = self.sl[2][1];
                        } else if (self.selectedIndex == 9) {
                            if (self.refreshCount > 0) {
                                labels[0] = self.sl[1][0];
                                labels[1] = self.sl[1][1];
                            } else {
                                labels[0] = self.sl[3][0];
                                labels[1] = self.sl[3][1];
                            }
                        }
                        break;
                    case 2:
                        // Panel 2 sl rows: 8 whenever the bonus box holds an item; otherwise 7 or
                        // 6 for a filled or empty grid cell, and 5 or 4 for the bonus box at full
                        // or partial level. Row 9 for the new button overrides all of these.
                        if (self.filled[8] == 1) {
                            labels[0] = self.sl[8][0];
                            labels[1] = self.sl[8][1];
                        } else {
                            if (self.selectedIndex >= 0 && self.selectedIndex <= 7) {
                                if (self.filled[self.selectedIndex] == 1) {
                                    labels[0] = self.sl[7][0];
                                    labels[1] = self.sl[7][1];
                                } else {
                                    labels[0] = self.sl[6][0];
                                    labels[1] = self.sl[6][1];
                                }
                            } else if (self.selectedIndex == 8) {
                                if (self.bonusLevel == 4) {
                                    labels[0] = self.sl[5][0];
                                    labels[1] = self.sl[5][1];
                                } else {
                                    labels[0] = self.sl[4][0];
                                    labels[1] = self.sl[4][1];
                                }
                            }
                        }
                        if (self.selectedIndex == 9) {
                            labels[0] = self.sl[9][0];
                            labels[1] = self.sl[9][1];
                        }
                        break;
                    default:
                        break;
                }
                // The lines are spaced by cellWidth plus the top margin; with cellWidth 20 the
                // margin is 5, so the first line lands at barTop + 10 and the second at barTop +
                // 35.
                int titleY = barTop + (30 - GameUiHelper.cellWidth) / 2;
                int yVal = titleY - barTop;
                graphics.setColor(14327619);
                graphics.drawString(labels[0], GameUiHelper.screenWidth - graphics.getFont().stringWidth(labels[0]) >> 1, titleY + 5, 20);
                graphics.drawString(labels[1], GameUiHelper.screenWidth - graphics.getFont().stringWidth(labels[1]) >> 1, titleY + GameUiHelper.cellWidth + yVal + 5, 20);
                break;
            default:
                return;
        }
    }

    /**
     * Loads every image that paint and handlePointer use. resetPanels drops them again.
     */
    public final void open() {
        boxBgBig = ImageLoader.loadImage("/box_bg_big.png");
        boxBgSmall = ImageLoader.loadImage("/box_bg1.png");
        boxDown = ImageLoader.loadImage("/box_down.png");
        boxEnable = ImageLoader.loadImage("/box_enable.png");
        boxDisable = ImageLoader.loadImage("/box_disable.png");
        enableLogo = ImageLoader.loadImage("/box_enable_logo.png");
        jipinLogo = ImageLoader.loadImage("/box_jipin.png");
        boxBg2 = ImageLoader.loadImage("/box_bg2.png");

        startEnabled = ImageLoader.loadImage("/box_start_en.png");
        startDisabled = ImageLoader.loadImage("/box_start_un.png");
        freeEnabled = ImageLoader.loadImage("/box_free_en.png");
        freeDisabled = ImageLoader.loadImage("/box_free_un.png");
        newEnabled = ImageLoader.loadImage("/box_new_en.png");
        newDisabled = ImageLoader.loadImage("/box_new_un.png");
        freeText = ImageLoader.loadImage("/box_free_text.png");
    }

    /**
     * Input is ignored while the screen is hidden or the canvas is busy. Key 48 opens item
     * details, -1 to -4 move the selection through the panel's neighbour table, -5 and -6 confirm,
     * and -7 closes.
     */
    public final void onKey(int key) {

        switch (screenState) {
            case 0:
                return;

            case 1:
                if (canvas.isBusy()) {
                    return;
                }
                break;

            default:
                return;
        }

        switch (key) {
            case 48: // '0'
                // Details open only for filled slots: grid cells in either panel use the data1 row
                // at the same index, and slot 8 in panel 2 uses the single data3 row. Panel 1's
                // buttons and panel 2's slot 9 reach the return instead.
                if (filled[selectedIndex] == 1) {
                    if (panelType != 1 || selectedIndex < 0 || selectedIndex > 7) {
                        if (panelType != 2 || selectedIndex < 0 || selectedIndex > 8) {
                            return;
                        }

                        if (selectedIndex == 8) {
                            applyBoxData(data3, 0);
                            return;
                        }
                    }
                    applyBoxData(data1, selectedIndex);
                }
                return;

            case -1:
            case -2:
            case -3:
            case -4:
                int nextIndex = 0;

                if (this.panelType == 1) {
                    // For example, in panel 1 at cell 3, key -4 reads navTableA[3][3] = 4 and
                    // wraps to the first cell of the next row.
                    nextIndex = neighborOf(key, this.navTableA[this.selectedIndex]);
                } else if (this.panelType == 2) {
                    nextIndex = neighborOf(key, this.navTableB[this.selectedIndex]);
                }
                // -1 marks an edge, so the selection stays where it is.
                this.selectedIndex = nextIndex == -1 ? this.selectedIndex : nextIndex;
                return;

            case -5:
            case -6:
                confirmAction();
                return;

            case -7:
                close();
                return;

        }
    }

    /**
     * Hides the screen and resets the selection before handing off with the cancel id, so the next
     * 633 reply starts at cell 0 unless it sends its own index.
     */
    public final void close() {
        screenState = 0;
        selectedIndex = 0;
        resetAndSend(ClientContext.SCREEN_CANCEL);
    }

    /**
     * Copies one item row into the game's selection fields, parsing the strings that
     * applyCellEntry stored, then requests its details with type 4, using columns 1 and 0 of the
     * row as the other arguments.
     */
    private void applyBoxData(String key[][], int i) {
        game.selectedItemName = key[i][4];
        game.selectedItemId = Integer.parseInt(key[i][2]);
        game.selectedSlot = Byte.parseByte(key[i][3]);
        game.selectedItemCount = Short.parseShort(key[i][5]);
        game.selectedLevel = 0;
        game.requestItemInfo((byte) 4, Byte.parseByte(key[i][1]), Integer.parseInt(key[i][0]));
    }

    /**
     * Maps keys -1 to -4 onto columns 0 to 3 (up, down, left, right) of a navigation row; onKey
     * passes only these four keys.
     */
    private static int neighborOf(int i, int j[]) {
        switch (i) {
            case -4:
                return j[3];

            case -3:
                return j[2];

            case -2:
                return j[1];

            case -1:
                return j[0];
        }
        return 0;
    }

    /**
     * Panel 1: start (8) and free (9) send command 1 followed by two flag bytes, 1,0 for start and
     * 0,1 for free, while grid cells send nothing. Panel 2: any slot whose flag is 0 sends command
     * 2 plus the slot index; this includes the new button at 9, since panel 2 never sets
     * filled[9]. Any other panel type sends command 0 with data 1 without entering the wait state.
     */
    public final void confirmAction() {
        if (panelType == 1) {
            if (selectedIndex == 9 || selectedIndex == 8) {
                sendRequest(GameApp.WAIT_REQUEST, (byte) 1, this.subState, (byte) 0, this.bonusLevel);

                if (this.selectedIndex == 9) {
                    this.game.outputBuffer.writeByte((byte) 0);
                    this.game.outputBuffer.writeByte((byte) 1);
                } else if (this.selectedIndex == 8) {
                    this.game.outputBuffer.writeByte((byte) 1);
                    this.game.outputBuffer.writeByte((byte) 0);
                }
                this.game.connection.send(633, this.game.outputBuffer.toByteArray());
                return;
            }

        } else if (panelType == 2) {
            if (filled[selectedIndex] == 0) {
                sendRequest(GameApp.WAIT_REQUEST, (byte) 2, subState, (byte) 0, bonusLevel);
                game.outputBuffer.writeByte((byte)selectedIndex);
                game.connection.send(633, game.outputBuffer.toByteArray());
            }
        } else {
            sendRequest((byte) -1, (byte) 0, (byte) 1, (byte) 0, bonusLevel);
            game.connection.send(633, game.outputBuffer.toByteArray());
        }
    }

    /**
     * Every request starts with the header cmd, data, data2, bonusLevel. The output buffer is reset
     * first, so callers append their extra bytes after this call. A channel of -1 leaves the mode
     * unchanged.
     */
    private void sendRequest(byte channel, byte cmd, byte data, byte data2, int bonusLevel) {
        if (channel != -1) {
            game.setWaiting(channel);
        }
        game.outputBuffer.rewind();
        game.outputBuffer.writeByte(cmd);
        game.outputBuffer.writeByte(data);
        game.outputBuffer.writeByte(data2);
        game.outputBuffer.writeInt(bonusLevel);
    }

    /**
     * 633 carries the panel layout and 635 the side tables; the 635 branch ends by sending a 633
     * request, whose reply lands in this method again.
     */
    public final void onResponse(int key) {
        switch (key) {
            case 633:
                game.setWaiting((byte) 0);
                screenState = 1;

                // Reply header: panel type, sub state and a selection byte, where -1 keeps the
                // current selection.
                panelType = this.buffer.readByte();
                subState = this.buffer.readByte();

                byte selected;
                if ((selected = this.buffer.readByte()) != -1) {
                    selectedIndex = selected;
                }

                // Sub state 1 replaces the panel payload with a message string, so the tables from
                // earlier replies stay as they were.
                if (subState == 1) {
                    game.messages.addButton(this.buffer.readString(), 633);
                    return;
                }

                int j;
                switch (panelType) {
                    case 1:
                        refreshCount = this.buffer.readByte();
                        byte rows = this.buffer.readByte();

                        data1 = new String[rows][9];
                        for (j = 0; j < rows; j++) {
                            applyCellEntry(j, data1);
                        }
                        // Panel 1 marks all ten slots filled, so every grid cell draws as an item
                        // and the details key accepts each of them.
                        filled = new int[10];
                        for (j = 0; j < filled.length; j++) {
                            filled[j] = 1;
                        }
                        return;

                    case 2:
                        rows = this.buffer.readByte();
                        data1 = new String[rows][9];

                        filled = new int[10];
                        // Row 8 starts with no down or right neighbour; the first filled cell
                        // links both to 9, which enables the new button in drawBonusPanel and
                        // handlePointer.
                        navTableB[8][1] = -1;
                        navTableB[8][3] = -1;

                        for (j = 0; j < rows; j++) {
                            // Each grid row is preceded by a flag byte, and the item fields follow
                            // only when that flag is 1; for example, flags 1,0,1 read items into
                            // rows 0 and 2 and leave row 1's strings null.
                            filled[j] = this.buffer.readByte() == 1 ? 1 : 0;
                            if (filled[j] == 1) {
                                applyCellEntry(j, data1);

                                navTableB[8][1] = 9;
                                navTableB[8][3] = 9;
                            }
                        }

                        // Trailing fields: the remaining-times byte, the cost int, the bonus level
                        // byte and the bonus box flag byte, followed by the bonus box item when
                        // that flag is 1.
                        remainingTimes = this.buffer.readByte();
                        cost = this.buffer.readInt();
                        bonusLevel = this.buffer.readByte();
                        filled[8] = this.buffer.readByte();

                        data3 = new String[1][9];
                        if (filled[8] == 1) {
                            applyCellEntry(0, data3);
                        }
                        return;

                    default:
                        return;
                }

            case 635:
                byte count;
                // A count of zero or less ends the exchange and clears the wait state without
                // sending a 633 request.
                if ((count = this.buffer.readByte()) <= 0) {
                    game.setWaiting((byte) 0);
                    return;
                }

                data2 = new String[count][3];
                for (j = 0; j < count; j++) {
                    data2[j][0] = String.valueOf(this.buffer.readByte());
                    data2[j][1] = String.valueOf(this.buffer.readByte());
                    data2[j][2] = this.buffer.readString();
                }

                byte rows = this.buffer.readByte();
                // Each string is wrapped to the screen width with '|' passed to StringUtil.wrap,
                // producing the lines that paint shows in the bottom bar.
                sl = new String[rows][];
                if (rows > 0) {
                    for (j = 0; j < rows; j++) {
                        String s2 = this.buffer.readString();
                        sl[j] = StringUtil.wrap(
                            s2,
                            GameUiHelper.screenWidth,
                            '|'
                        );
                    }
                }
                // Requests the panel with command 0, passing the first data2 byte as the third
                // header byte.
                sendRequest(GameApp.WAIT_REQUEST, (byte) 0, (byte) 0, Byte.parseByte(data2[0][0]), bonusLevel);
                game.connection.send(633, game.outputBuffer.toByteArray());
                return;
        }
    }

    /**
     * Reads one item record into the given row in a fixed field order, then asks the game to load
     * its icon from columns 1 and 2. Reads are sequential, so any change to this order shifts
     * every later field of the reply.
     */
    private void applyCellEntry(int index, String data[][]) {
        data[index][0] = String.valueOf(buffer.readShort());
        data[index][1] = String.valueOf(buffer.readShort());
        data[index][2] = String.valueOf(buffer.readShort());
        data[index][3] = String.valueOf(buffer.readByte());
        data[index][4] = buffer.readString();
        data[index][5] = String.valueOf(buffer.readShort());
        data[index][6] = String.valueOf(buffer.readInt());
        data[index][7] = String.valueOf(buffer.readByte());
        data[index][8] = String.valueOf(buffer.readByte());
        game.loadIcon(Byte.parseByte(data[index][1]), Short.parseShort(data[index][2]));
    }

    /**
     * Draws the bonus box at the fixed x 190 as four quarters: the first bonusLevel of them come
     * from boxEnable and the rest from boxDisable. With bonusLevel 2, quarters 0 and 1 (top-left
     * and bottom-left) are enabled. It then overlays the box item when filled[8] is 1, followed by
     * the count and cost column, the new button and the details button.
     */
    private void drawBonusPanel(Graphics graphics, int x, int y, int w) {
        int baseY = y;
        bonusX = 190;
        bonusY = baseY;
        if (selectedIndex == 8) {
            drawSelectionFrame(graphics, 190, baseY);
        }

        for (int k = 0; k < 4; k++) {
            if (k < bonusLevel) {
                drawRegionPiece(graphics, boxEnable, 190, baseY, k);
            } else {
                drawRegionPiece(graphics, boxDisable, 190, baseY, k);
            }

            drawCenteredIcon(graphics, freeText, 190, baseY);
        }

        if (filled[8] == 1) {
            drawTiledImage(graphics, boxDown, 190, baseY);
            drawCell(graphics, 0, 0, 190 + ((boxDown.getWidth() << 1) - 20 >> 1) - 4, baseY + ((boxDown.getHeight() << 1) - 20 >> 1) - 4, Integer.parseInt(data3[0][3]), data3);
        }

        int rowY = y;
        // Labels are right-anchored (anchor 24, TOP | RIGHT) and the values start at the same x,
        // so each value begins where its label ends; that x sits the width of the text 1000 plus
        // 24 pixels from the right edge.
        graphics.setColor(16547072);
        String costLabel = "\u593a\u5b9d\u8d39\u7528:";
        int priceW = graphics.getFont().stringWidth("1000") + 24;
        UiPainter.drawOutlinedText(graphics, "\u5269\u4f59\u6b21\u6570:", GameUiHelper.screenWidth - priceW, rowY, 24, 0, 16547072, 1);
        UiPainter.drawOutlinedText(graphics, costLabel, GameUiHelper.screenWidth - priceW, rowY + GameUiHelper.cellWidth + 2, 24, 0, 16547072, 1);
        UiPainter.drawIconLabel(null, cost, GameUiHelper.screenWidth - priceW, rowY + GameUiHelper.cellWidth + 4, (byte) 2, 16547072, graphics, "");

        graphics.drawString(String.valueOf(remainingTimes), GameUiHelper.screenWidth - priceW, rowY, 20);

        // Row 8 of navTableB holds the value set in onResponse that records whether any grid cell
        // is filled.
        if (navTableB[8][1] != -1) {
            int pad = 0;
            int iconY = rowY + boxEnable.getHeight() + 10;
            bonus2X = 350;
            bonus2Y = iconY;
            if (selectedIndex == 9) {
                graphics.drawImage(newEnabled, 350, iconY, 20);
            } else {
                graphics.drawImage(newDisabled, 350, iconY, 20);
            }
        }
        // Unlike panel 1, the details button also appears for the bonus box, but only for filled
        // slots.
        if (selectedIndex >= 0 && selectedIndex <= 8 && filled[selectedIndex] == 1) {
            // 查看详情
            String detailLabel = "\u67e5\u770b\u8be6\u60c5";
            graphics.setColor(14327619);
            UiPainter.drawLeftButton(GameUiHelper.screenWidth - graphics.getFont().stringWidth(detailLabel) >> 1, GameUiHelper.screenHeight - GameUiHelper.cellWidth, detailLabel, graphics, (byte) 0);
            queryX = GameUiHelper.screenWidth - graphics.getFont().stringWidth(detailLabel) >> 1;
            queryY = GameUiHelper.screenHeight - GameUiHelper.cellWidth;
        }
    }

    /**
     * Draws two outlines, one and two pixels outside a doubled boxDown cell; drawRect spans width
     * + 1 pixels, so starting at x - 1 with width 2w + 1 it ends at x + 2w.
     */
    private void drawSelectionFrame(Graphics graphics, int x, int y) {
        graphics.setColor(16771916);
        graphics.drawRect(x - 1, y - 1, (boxDown.getWidth() << 1) + 1, (boxDown.getHeight() << 1) + 1);
        graphics.drawRect(x - 2, y - 2, (boxDown.getWidth() << 1) + 3, (boxDown.getHeight() << 1) + 3);
    }

    /**
     * Centres the image on an area twice the size of boxEnable, using a top-left anchor.
     */
    private void drawCenteredIcon(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(
            image,
            x + ((boxEnable.getWidth() << 1) - image.getWidth() >> 1),
            y + ((boxEnable.getHeight() << 1) - image.getHeight() >> 1)
        , 20);
    }

    /**
     * Draws one quarter of a 2 by 2 panel with the Sprite transform equal to region: 0 unchanged
     * at top-left, 1 (mirror rotated 180, a vertical flip) below it, 2 (mirror) to its right, and
     * 3 (rotate 180) diagonally. Any other region draws at x, y with that transform.
     */
    private static void drawRegionPiece(Graphics graphics, Image image, int x, int y, int region) {
        if (image == null) {
            return;
        }
        int drawX = x;
        int drawY = y;
        switch (region) {
        case 1:
            drawY += image.getHeight();
            break;
        case 2:
            drawX += image.getWidth();
            break;
        case 3:
            drawY += image.getHeight();
            drawX += image.getWidth();
            break;
        default:
            break;
        }

        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), region, drawX, drawY, 20);
    }

    /**
     * Builds a symmetric panel twice the image's size from one quarter image, using the same four
     * transforms as drawRegionPiece; a null image draws nothing.
     */
    private static void drawTiledImage(Graphics graphics, Image image, int x, int y) {
        if (image == null) {
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width, y, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + width, y + height, 20);
    }
    /**
     * Drops every image that open loaded, after the base reset; open must run again before the
     * next paint.
     */
    protected final void resetPanels() {
        super.resetPanels();
        boxBgBig = null;
        boxBgSmall = null;
        boxDown = null;
        boxEnable = null;
        boxDisable = null;
        enableLogo = null;
        jipinLogo = null;
        boxBg2 = null;
        startEnabled = null;
        startDisabled = null;
        freeEnabled = null;
        freeDisabled = null;
        newEnabled = null;
        newDisabled = null;
        freeText = null;
    }

    /**
     * Draws data row row * 4 + col at x, y: first the column 2 value through the canvas in the
     * given palette colour, then the count from column 6, the arrow from column 7 and the badge
     * from column 8. drawBonusPanel passes row 0, col 0 to reach the single data3 row.
     */
    private void drawCell(Graphics graphics, int row, int col, int x, int y, int colorIndex, String data[][]) {
        canvas.drawItemText(data[(row << 2) + col][2], x, y, graphics, GameConstants.colorPalette[colorIndex], false);
        int count = Integer.parseInt(data[(row << 2) + col][6]);
        boolean hasArrow = data[(row << 2) + col][7].equals("1");
        boolean hasBadge = data[(row << 2) + col][8].equals("1");

        if (count > 0) {
            if (count >= 10) {
                UiPainter.drawNumber(x + 16, y + 20, count, graphics);
            } else {
                UiPainter.drawNumber(x + 20, y + 20, count, graphics);
            }
        }

        if (hasArrow) {
            graphics.drawImage(ItemRow.arrowImage, x + 20, y, 20);
        }

        if (hasBadge) {
            graphics.drawImage(jipinLogo, x - (jipinLogo.getWidth() >> 1) + 3, y - (jipinLogo.getHeight() >> 1) - 3, 20);
        }
    }

    /**
     * Maps a touch to the codes onKey switches on. Tapping a control that is already selected
     * returns -6 (confirm), tapping another control selects it and returns -1000, which matches no
     * case in onKey, and a tap on the details area returns 48. Grid cells are tested first, using
     * the geometry paint stored.
     */
    public final int handlePointer() {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                int originX = cellOriginX;
                int originY = cellOriginY;
                int slotW = boxDown.getWidth() << 1;
                int slotH = boxDown.getHeight() << 1;
                if (Input.containsArea(
                        col * slotW + originX + col * cellGap,
                        row * slotH + originY + row * cellGap,
                        slotW,
                        slotH)) {

                    if (selectedIndex == (row << 2) + col) {
                        return -6;
                    }
                    selectedIndex = (row << 2) + col;
                    return -1000;
                }
            }
        }

        // The details hit area is four cellWidths plus 12 pixels wide and one cellWidth tall,
        // placed at the last stored details position.
        if (Input.containsArea(queryX, queryY, (GameUiHelper.cellWidth << 2) + 12, GameUiHelper.cellWidth)) {
            return 48;
        } else if (panelType == 1) {
            if (Input.containsArea(secondButtonX, secondButtonY, freeEnabled.getWidth(), freeEnabled.getHeight())) {
                if (selectedIndex == 9) {
                    return -6;
                }
                selectedIndex = 9;
                return -1000;
            }
            if (Input.containsArea(buttonX, buttonY, startEnabled.getWidth(), startEnabled.getHeight())) {
                if (selectedIndex == 8) {
                    return -6;
                }
                selectedIndex = 8;
                return -1000;
            }
        } else if (panelType == 2) {
            if (Input.containsArea(bonusX, bonusY, boxDown.getWidth() << 1, boxDown.getHeight() << 1)) {
                if (selectedIndex == 8) {
                    return -6;
                }
                selectedIndex = 8;
                return -1000;
            }
            // The new button counts only when navTableB shows a filled cell, matching the
            // condition under which drawBonusPanel draws it.
            if (Input.containsArea(bonus2X, bonus2Y, newEnabled.getWidth(), newEnabled.getHeight()) && navTableB[8][1] != -1) {
                if (selectedIndex == 9) {
                    return -6;
                }
                selectedIndex = 9;
                return -1000;
            }
        }
        return -1000;
    }
}
