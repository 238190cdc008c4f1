/*
 * Screen for combining a chosen material into a result item through two requests to the server.
 * Opening builds a bag grid in which only the slots listed by the last 607 reply are enabled;
 * choosing one sends 607 with that slot, and the reply fills in the title, result item, quantity
 * limit and requirement list. The mode field moves focus among the material row, the result row
 * and the quantity slider, by keys or by pointer taps turned into key codes. Confirming leads to
 * request 608 with slot, quantity and a flag; a 608 reply of 2 asks again and sets pendingConfirm,
 * which decides the flag onFocusChanged sends next.
 */
import javax.microedition.lcdui.Graphics;

public final class ComposeScreen extends BaseScreen {
	/**
	 * 0 picks a material in the grid, 1 is the material row, 2 the result row and 3 the quantity
	 * slider; only in 0 does the grid have focus.
	 */
	private byte mode;// 当前操作模式
	private String title;// 标题
	private String[] itemNames;// 物品列表
	private String[] detailLines;// 物品详细信息
	/**
	 * Holds bag slot indices, not counts: open enables exactly these grid cells and selects the
	 * first, so it needs at least one entry.
	 */
	private byte[] materialCounts;// 材料列表
	/**
	 * -1 means no material is chosen; it is sent as the first byte of both requests.
	 */
	private byte selectedIndex;// 选中的物品索引
	private byte quantity;// 合成数量
	/**
	 * The received byte plus one, used as the modulus when quantity is increased.
	 */
	private byte maxQuantity;// 最大可合成数量
	private ItemEntry resultItem;// 合成结果物品
	private int row1Y, row2Y, row3Y;// UI元素Y坐标
	private int actionX, actionY;// 合成按钮位置
	/**
	 * Set when a 608 reply of 2 asks for a second confirmation; cleared when a request carrying it
	 * is sent or the panels reset.
	 */
	private boolean pendingConfirm;// 待转为合成的状态
	private static final int MAX_ROW_HEIGHT = Layout.barBottom;
	/**
	 * itemTitles, itemIds and itemCounts are parallel arrays of length itemTotal, one requirement
	 * per index.
	 */
	private int[] itemIds;
	private String[] itemTitles;
	private int[] itemCounts;
	private byte itemTotal;

	public ComposeScreen(GameApp app) {
		super(app);
		selectedIndex = -1;
	}

	public final void paint(final Graphics g) {
		// When paintOverlay reports that it drew the frame, this screen draws nothing.
		if (canvas.paintOverlay(g)) {
			return;
		}
		
		UiPainter.drawTitleWithBar(g, title, 195);
		UiPainter.drawCenterBottom(mode == 3 ? "方向键调整数量" : "详情", g);
		
		// 绘制合成主面板
		final int rowHeight = GameUiHelper.cellWidth;
		int baseX = GameUiHelper.listStartX + 5;
		// Row positions are recomputed on every paint because handlePointer hit-tests against
		// them; row2Y stays 33 unless a result item exists.
		row1Y = rowHeight + 33;
		row2Y = 33;
		row3Y = 33;
		
		int itemCount = itemNames.length;
		for (int i = 0; i < itemNames.length; i++) {
			// Names sit two cells apart starting at y 37, leaving one cell between them for the
			// material and result rows.
			UiPainter.drawText(itemNames[i], baseX, 37 + i * (GameUiHelper.cellWidth << 1), GameUiHelper.topLeft, -1, 14327619, g);
		}
		
		UiPainter.queueOp4(baseX, rowHeight + 37);
		UiPainter.queueOp4(baseX, 37 + rowHeight * 3);
		int currentY = rowHeight + 37;
		
		if (selectedIndex > -1) {// 已选合成物品
			row1Y = currentY;
			final ItemEntry sourceItem = game.bag.entries[selectedIndex];
			canvas.drawItemCell(baseX, currentY, g, sourceItem, false, true);
			UiPainter.drawText(sourceItem.name, baseX + 28, currentY, 0, -1, 14327619, g);
			
			if (resultItem != null) {// 有合成结果
				row2Y = currentY + rowHeight + rowHeight;
				canvas.drawItemCell(baseX, row2Y, g, resultItem, false, true);
				UiPainter.drawText(resultItem.name, baseX + 28, row2Y, 0, -1, 14327619, g);
			}
		}
		
		// The slider row sits below all name rows: with cellWidth 20 and two names, 57 + 20 * 3 =
		// 117.
		row3Y = currentY + (rowHeight * (itemCount - 1) + rowHeight + rowHeight);
		UiPainter.drawValueSlider(g, quantity, baseX + 28 * 2, row3Y + rowHeight / 2, false);
		
		UiPainter.drawStringList(g, detailLines, baseX, row3Y + rowHeight, 7590856, 0, itemCount);
		popup.paint(g);// 弹窗

		// 绘制选中高亮框
		switch (mode) {
		case 1:
			UiPainter.drawFrame28(baseX, row1Y, (byte) 1, g);
			break;
		case 2:
			UiPainter.drawFrame28(baseX, row2Y, (byte) 1, g);
			break;
		case 3:
			UiPainter.drawFrame28(baseX + 28 * 2 + 8, row3Y, (byte) 1, g);
			break;
		}
		
		actionX = baseX + 100;
		// Centers one text line vertically in a 32-pixel bar starting at y 282; handlePointer uses
		// actionX and actionY as the tap area for the compose button.
		actionY = 282 + (32 - GameUiHelper.cellWidth) / 2;
		UiPainter.drawSmallCenteredText("合成", g, actionX, -1);
	}

	public final void handleStep(final short nextScreen) {
		switch (nextScreen) {
		case 2:// 重置并重新请求
			resetPanels();
			// resetPanels has just set selectedIndex to -1, so this request asks for the material
			// list again.
			sendStartRequest();
			break;
		}
	}

	public final void open() {
		showPopup("/data/ui/SinglePack.bin");
		ItemGrid itemSelector;// 选中框
		itemSelector = getItem(0);
		itemSelector.setRenderer(canvas);
		((Widget) itemSelector).posX = (short) (195 + GameUiHelper.listStartX + 20);
		((Widget) itemSelector).posY = (short) 52;
		// The grid shows the whole bag with every cell dimmed, then re-enables the material slots
		// from the last 607 reply.
		itemSelector.setItems(game.bag.entries);
		itemSelector.dimAll();
		
		for (int i = 0; i < materialCounts.length; i++) {// 更新可选合成物品框
			itemSelector.setDimmed(materialCounts[i], false);
		}
		itemSelector.setSelection(materialCounts[0]);// 选中第一个
		popup.pendingDirection = 2;
		
		// With a material already chosen, the requirement lines are rebuilt and the slider takes
		// focus; otherwise the grid keeps focus.
		if (selectedIndex > -1) {
			rebuildDetails();
			itemSelector.setSelection(selectedIndex);
			setMode((byte) 3);
		} else {
			setMode((byte) 0);
		}
		quantity = (byte) (selectedIndex > -1 ? 1 : 0);// 选择了合成物品则默认合成数为1
	}

	private final void showConfirm() {//合成确认
		if (selectedIndex > -1) {
			showMessage("确定要进行合成吗？", 608);
		} else {
			showText("请选择原材料");
		}
	}

	public final void onKey(final int key) {
		if (canvas.isBusy()) {
			return;
		}
		// -7 returns right after sendConfirm, but -6 shows the confirmation and then still falls
		// into the mode handling below.
		if (key == -7) {// 软键
			sendConfirm();
			return;
		} else if (key == -6) {// 软键
			showConfirm();
		}
		
		switch (mode) {// 按当前操作模式处理
		case 0:// 原材料选择
			ItemGrid resourceSelector;// 原材料选择
			// In mode 0 the grid receives every key before the select and detail keys are checked.
			popup.handleKey(key);
			switch (key) {
			case -5:// 选择
				resourceSelector = getItem(0);
				if (!resourceSelector.isDimmed(resourceSelector.getSelectedIndex())) {
					// Only an enabled slot may be chosen, and choosing one requests its compose
					// details.
					selectedIndex = resourceSelector.getSelectedIndex();
					sendStartRequest();
				} else {
					showText("请选择原材料");
				}
				break;
			case 48:// 0
				resourceSelector = getItem(0);
				if (!resourceSelector.isDimmed(resourceSelector.getSelectedIndex())) {
					game.showItemDetail(resourceSelector.getSelectedItem());// 查看物品详情
				}
				break;
			}
			break;

		case 1:// 合成物品
			switch (key) {
			case -5:// 回到选择原材料状态
				setMode((byte) 0);
				break;

			case -2:// 转到数量调整
				setMode((byte) 3);
				break;

			case 48:// 0
				game.showItemDetail(getItem(0).getSelectedItem());// 查看物品详情
				break;
			}
			break;
		case 2:// 合成结果
			switch (key) {
			case -5:// 确认合成
				showConfirm();
				break;
			case -2:// 转到数量调整
				setMode((byte) 3);
				break;
			case -1:// 回到合成物品
				setMode((byte) 1);
				break;
			case 48:// 0
				game.showItemDetail(resultItem);// 查看合成结果
				break;
			}
			break;
		case 3:// 数量调整
			switch (key) {
			case -5:// 确认合成
				showConfirm();
				break;
			case -4:// 数量自加
				if (maxQuantity > 0) {
					quantity += 1;// 数量自加
					// Cycles through 0 to maxQuantity minus 1: with a received maximum of 5,
					// maxQuantity is 6 and quantity runs 1 to 5, then 0.
					quantity = (byte) (quantity % maxQuantity);
					rebuildDetails();// 重新构建合成描述
				}
				break;
			case -3:// 数量自减
				if (maxQuantity > 0) {
					// Decreasing stops at 1, and a quantity of 0 stays at 0.
					quantity = (byte) (quantity > 1 ? quantity - 1 : quantity);
					rebuildDetails();// 重新构建合成描述
				}
				break;
			case -1:// 回合成结果状态
				setMode((byte) 2);
				break;
			}
			break;
		}
	}

	public final int handlePointer() {
		// Returns a key code for the caller to apply: -5 select, -3 decrease, -4 increase, or
		// -1000 for none; the compose button and row switches are handled here directly.
		int action = -1000;// 默认无按键动作
		final int baseX = 10 + GameUiHelper.listStartX;
		if (Input.containsArea(actionX - 40, actionY - 5, 80, GameUiHelper.cellWidth + 10)) {
			if (selectedIndex > -1) {
				showMessage("确定要进行合成吗？", 608);
			} else {
				showText("请选择原材料");
			}
		} else if (mode != 0) {// 非选择原材料状态
			// A tap on the row that already has focus acts as select; a tap on another row sets
			// mode directly, without the grid focus update that setMode makes.
			if (Input.containsArea(baseX, row1Y, 84, 28)) {
				if (mode == 1) {// 回到选择原材料状态
					action = -5;
				} else {
					mode = 1;
				}
			} else if (Input.containsArea(baseX, row2Y, 84, 28)) {
				if (mode == 2) {// 确认合成
					action = -5;
				} else {
					mode = 2;
				}
			} else if (Input.containsArea(baseX + 28, row3Y, 112, 28)) {
				mode = 3;
				// The left 28 pixels of the slider area decrease the quantity, and the rest
				// increase it.
				if (Input.pointerX < baseX + 28 + 28) {// 数量自减
					action = -3;
				} else {
					action = -4;// 数量自加
				}
			}
		}
		
		return action;
	}

	public final void onFocusChanged(boolean gained) {
		if (gained) {
			// On gaining focus a pending confirmation is sent with flag 1; otherwise flag -1 is
			// sent. The pending state is cleared so it is sent only once.
			final boolean confirmed = pendingConfirm;
			pendingConfirm = false;
			sendComposeRequest(confirmed ? ((byte) 1) : ((byte) -1));
		} else {
			// Losing focus with a confirmation pending sends flag 0 once and clears it; otherwise
			// nothing is sent.
			if (pendingConfirm) {
				pendingConfirm = false;
				sendComposeRequest((byte) 0);
			}
		}
	}

	public final void onResponseError(final int dialogType) {
		switch (dialogType) {
		case 607:
			// A refused first request (no material list yet) has nothing to show.
			if (materialCounts != null) {
				switchScreen((short) 170);
			}
			break;
		}
	}

	public final void onResponse(int op) {
		switch (op) {
		case 607:// 合成信息填充
			// A failed reply skips every field but still carries the trailing message shown below.
			if (buffer.readBoolean()) {
				handleEvent(GameApp.WAIT_DONE);
				title = buffer.readString();
				itemNames = new String[buffer.readByte()];
				for (int i = 0; i < itemNames.length; i++) {
					itemNames[i] = buffer.readString();
				}
				// The slot index chooses the reply shape: -1 carries a description and the
				// selectable material slots, while any other value carries the result item,
				// quantity limit and requirement list.
				selectedIndex = buffer.readByte();
				if (selectedIndex == -1) {
					// The description is wrapped to seven character widths.
					detailLines = StringUtil.wrap(buffer.readString(), 7 * GameUiHelper.charWidth);
					materialCounts = new byte[buffer.readByte()];
					for (int i = 0; i < materialCounts.length; i++) {
						materialCounts[i] = buffer.readByte();
					}
				} else {
					resultItem = game.readItem(true);
					maxQuantity = buffer.readByte();
					// One is added so that the modulus in the increase key lets quantity reach the
					// sent value.
					maxQuantity++;
					// With zero requirements the old arrays stay, but itemTotal becomes 0, so
					// rebuildDetails lists nothing.
					if ((itemTotal = buffer.readByte()) > 0) {
						itemTitles = new String[itemTotal];
						itemIds = new int[itemTotal];
						itemCounts = new int[itemTotal];
						for (int i = 0; i < itemTotal; i++) {
							itemTitles[i] = buffer.readString();
							itemIds[i] = buffer.readInt();
							itemCounts[i] = buffer.readInt();
						}
					}
				}
			} else {
				handleEvent((byte) 0);
			}
			showText(buffer.readString());
			break;

		case 608:// 合成确认
			handleEvent(GameApp.WAIT_DONE);
			byte result = buffer.readByte();
			
			final String message = buffer.readString();
			// Results -1, 0 and 1 only display the message; 2 reopens the confirmation and marks
			// it pending; other values are ignored.
			switch (result) {
			case -1:
			case 0:
			case 1:
				showText(message);
				break;
			case 2:// 需要确认
				showMessage(message, 608);// 确定合成
				pendingConfirm = true;
				break;
			}
			break;
		}
	}

	/**
	 * 发送合成请求 (608)：选中物品、数量与确认标志
	 */
	private boolean sendComposeRequest(byte responseCode) {
		handleEvent(GameApp.WAIT_REQUEST);
		sharedBuffer.rewind();
		// The payload is three bytes in this order, written from the start of the shared buffer
		// after rewind.
		sharedBuffer.writeByte(selectedIndex);
		sharedBuffer.writeByte(quantity);
		sharedBuffer.writeByte(responseCode);
		return input.send(608, sharedBuffer.toByteArray());
	}

	private void rebuildDetails() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < itemTotal; i++) {
			sb.append(itemTitles[i]);
			sb.append(itemIds[i]);
			sb.append('/');
			// Each requirement becomes title, id, '/', amount, '|'; amounts scale with quantity,
			// and quantity 0 shows the base count. Example: count 2 at quantity 3 gives 6.
			sb.append(quantity > 0 ? itemCounts[i] * quantity : itemCounts[i]);
			sb.append('|');
		}
		detailLines = StringUtil.wrap(sb.toString(), 200, '|');
	}

	/**
	 * 发送合成信息请求 (607)
	 */
	private boolean sendStartRequest() {
		handleEvent(GameApp.WAIT_REQUEST);// 通知等待请求返回
		sharedBuffer.rewind();
		sharedBuffer.writeByte(selectedIndex);
		return input.send(607, sharedBuffer.toByteArray());
	}

	/**
	 * 设置操作状态
	 */
	private void setMode(byte mode) {
		this.mode = mode;
		ItemGrid slotPanel = getItem(0);// 选中框
		// Only mode 0 gives the grid focus, so grid navigation works only while a material is
		// being picked.
		slotPanel.setFocus(this.mode == 0);
	}

	protected final void resetPanels() {
		super.resetPanels();

		pendingConfirm = false;
		selectedIndex = -1;
		quantity = 0;
		resultItem = null;
		maxQuantity = 0;
		itemTotal = 0;
		itemTitles = null;
		itemIds = null;
		itemCounts = null;
		materialCounts = null;
		detailLines = null;
		GameApp.imageCache.clear();
	}

	private ItemGrid getItem(int id) {
		return (ItemGrid) popup.getElement((byte) id);
	}

	public final boolean isPendingConfirm() {
		return pendingConfirm;
	}
}
