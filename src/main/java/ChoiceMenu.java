/*
 * Shows a centred, numbered list under a wrapped title and turns key presses into a selection
 * message for the host. paint recomputes the scroll window from selectedIndex on every frame.
 * handleKey maps digit keys through that window, so digits follow the rows that were last painted.
 * keyFlags decides what confirm and back do to the host's dialog state and whether sendSelection
 * sends.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu {
	int status;
	int flagValue;
	// 左软键
	String confirmLabel = "确定";
	// 右软键
	String backLabel = "返回";
	// bit4/bit5 确定/返回时解除忙碌状态
	// bit2/bit3 确定/返回时发送选择
	// bit0/bit1 确定/返回发送前先派发确认动作
	byte keyFlags = (byte) 0;
	int slotIndex = 0;
	private String[] titleLines;
	private String[] items = null; // 菜单项

	byte[] itemIds;
	private GameApp host;
	
	/**
	 * This field is static, so each new menu overwrites the width that all instances share.
	 */
	private static int boxWidth;
	private int boxX;
	private int visibleRows;
	private int selectedIndex = 0;
	private int itemCount;
	private int lineCount = 0;
	private int boxHeight;
	private int scrollOffset;
	private int scrollEnd;

	public ChoiceMenu(String title, GameApp host, String[] items) {
		boxWidth = GameUiHelper.screenWidth - 60;
		boxX = GameUiHelper.centerX - (boxWidth >> 1);
		this.host = host;
		this.items = items;
		this.itemCount = items.length;
		final int textWidth = boxWidth - 10;
		titleLines = StringUtil.wrap(title, textWidth);
		this.lineCount = titleLines.length;
		this.visibleRows = GameUiHelper.maxVisibleRows - lineCount;
		// Height is capped at maxVisibleRows cells. For example, 3 items under a 1-line title with
		// 20-pixel cells give 80, when maxVisibleRows is above 4.
		if (itemCount + lineCount >= GameUiHelper.maxVisibleRows)
			this.boxHeight = GameUiHelper.maxVisibleRows * GameUiHelper.cellWidth;
		else
			this.boxHeight = (itemCount + lineCount) * GameUiHelper.cellWidth;
	}

	public final void handleKey(int key) {
		// Digit n picks the nth visible row. With scrollOffset 2, '3' selects index 4 and the key
		// becomes -5, which confirms. Digits past the visible rows are ignored.
		if (key >= '1' && key <= '9') {
			int itemIndex = key - '1';
			if (itemIndex < itemCount && itemIndex < this.visibleRows) {
                this.selectedIndex = this.scrollOffset + itemIndex;
                key = -5;
            }
		}
		if (key == -1) {
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			} else {
				this.selectedIndex = this.itemCount - 1;
			}
			return;
		}
		if (key == -2) {
			if (this.selectedIndex < this.itemCount - 1) {
				this.selectedIndex++;
			} else {
				this.selectedIndex = 0;
			}
			return;
		}
		// Keys -6 and -5 take the confirm path below and -7 takes the back path; any other key
		// does nothing.
		if (key != -6 && key != -5) {
			if (key == -7) {
				if (backLabel != null) {
					if (((keyFlags >> 5) & 1) == 1) {
						host.dialogShown = false;
						host.pendingCount++;
					}
					if (((keyFlags >> 3) & 1) == 1) {
						sendSelection(false, ((keyFlags >> 1 & 1) == 1));
					}
				}
				return;
			}
			return;
		}
		if (confirmLabel != null) {
			if (((keyFlags >> 4) & 1) == 1) {
				host.dialogShown = false;
				host.pendingCount++;
			}
			// With keyFlags 0x14, confirm clears dialogShown, bumps pendingCount, then sends with
			// isConfirm true and no waiting state.
			if (((keyFlags >> 2) & 1) == 1) {
				sendSelection(true, ((keyFlags & 1) == 1));
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (itemCount > this.visibleRows) {
			// Once the selection passes the first visibleRows, the window keeps it on the last
			// row. With 10 items, 6 rows and selectedIndex 7, rows 2 to 7 are drawn.
			if (selectedIndex + 1 > this.visibleRows) {
				this.scrollOffset = (byte) (selectedIndex + 1 - this.visibleRows);
				this.scrollEnd = (byte) (scrollOffset + this.visibleRows);
			} else {
				this.scrollOffset = 0;
				this.scrollEnd = this.visibleRows;
			}
		} else {
			this.scrollOffset = 0;
			this.scrollEnd = itemCount;
		}
		final int y = (GameUiHelper.screenHeight - boxHeight) / 2;// 纵坐标
		UiPainter.queueFillBoxStatic(boxX, y, boxWidth, boxHeight + 10);
		// 画标题
		for (int i1 = 0; i1 < titleLines.length; i1++) {
			UiPainter.drawText(titleLines[i1], boxX + 5, y + 5 + (i1 * GameUiHelper.cellWidth),
					GameUiHelper.topLeft, 0, 7590856, graphics);
		}
		// 画项
		for (int i = this.scrollOffset; i < scrollEnd; i++) {
			if (this.selectedIndex == i) {
				graphics.setColor(7232059);
				graphics.fillRect(boxX + 5, y + 5 + (i - this.scrollOffset + lineCount) * GameUiHelper.cellWidth,
						boxWidth - 10, GameUiHelper.cellWidth);
				// Each label is numbered by its position on screen, the same number the digit keys
				// use.
				UiPainter.drawText(new StringBuffer().append(i - this.scrollOffset + 1).append(".").append(items[i])
						.toString(), boxX + 5, y + 5 + (i - this.scrollOffset + lineCount) * GameUiHelper.cellWidth,
						GameUiHelper.topLeft, 0, 16777215, graphics);
			} else {
				UiPainter.drawText(new StringBuffer().append(i - this.scrollOffset + 1).append(".").append(items[i])
						.toString(), boxX + 5, y + 5 + (i - this.scrollOffset + lineCount) * GameUiHelper.cellWidth,
						GameUiHelper.topLeft, 0, 14327619, graphics);
			}
		}
	}

	/**
	 * 发送当前选择
	 * 
	 * @param isConfirm 是否为确认键
	 * @param flag 发送前是否先派发确认动作
	 * @return 发送结果
	 */
	private boolean sendSelection(boolean isConfirm, boolean flag) {
		if (flag)
			host.setWaiting(GameApp.WAIT_REQUEST);
		// The message is isConfirm as a boolean, then selectedIndex as one byte, the count of
		// itemIds, and each id. itemIds must be set before any send.
		host.outputBuffer.reset();
		host.outputBuffer.writeBoolean(isConfirm);
		host.outputBuffer.writeByte((byte) selectedIndex);
		host.outputBuffer.writeByte((byte) itemIds.length);
		for (byte b = 0; b < itemIds.length; b++) {
			host.outputBuffer.writeByte(itemIds[b]);
		}
		return host.connection.send(slotIndex, host.outputBuffer.toByteArray());
	}
}
