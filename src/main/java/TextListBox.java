/*
 * Wraps text into lines and shows them either scrolling line by line (multiLineMode) or one page
 * at a time with a page counter. setText builds the lines and derives visibleLines and pageCount
 * from width and height, so it must run after the size is known. paint and handleKey then work
 * from scrollTop or pageIndex. Keys that cannot move within the text go to the Stage through
 * changeTo, together with this widget's anchor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 多行文本框
 */
public final class TextListBox extends Widget {
	public final void init() {
		super.init();
		// A backColor of -1 means no background fill, since paint fills only when backColor is
		// above -1.
		backColor = -1;
		textColor = 6668468;
		focusTextColor = 0xFFFFFF;
	}

	/**
	 * 文本
	 */
	private String[] lines;
	// 背景类型
	private byte rowType;
	// 文字横向/纵向边距
	private short offsetX2;
	private short offsetY3;
	/**
	 * 是否为多行
	 */
	boolean multiLineMode;
	private Stage actionHandler;
	// 背景颜色
	private int backColor;
	// 字体颜色
	private int textColor;
	private int focusTextColor;
	// 是否有焦点
	private boolean focused;
	// 滚动标识
	private byte scrollTop;
	// 当前页
	private byte pageIndex;
	// 一页行数
	private byte visibleLines;
	// 总页数
	private byte pageCount;
	// 附加数据项数，大于0时绘制底框
	private byte extraCount;
	// 上下边距
	private byte marginY;

	public TextListBox(Stage handler) {
		super(handler);
		this.scrollTop = 0;
		this.pageIndex = 1;
		this.actionHandler = handler;
		kind = 3;
	}

	/**
	 * 读取组件数据
	 */
	public final void readFrom(DataInputStream stream) {
		// After the base fields, only rowType and extraCount are kept. The other bytes, including
		// two for each extra entry, are read and dropped.
		try {
			super.readFrom(stream);
			this.rowType = stream.readByte();
			stream.readByte();
			
			stream.readByte();
			this.extraCount = stream.readByte();
			for (int i = 0; i < this.extraCount; i++) {
				stream.readByte();
				stream.readByte();
			}
			stream.readByte();
			this.marginY = 7;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (this.rowType != -1 && GameUiHelper.spriteImages[this.rowType] != null) {
			this.offsetX2 |= GameUiHelper.spriteImages[this.rowType].getWidth();
			this.offsetY3 |= GameUiHelper.spriteImages[this.rowType].getHeight();
		} else if (this.extraCount == 0) {
			this.offsetX2 = 0;
			this.offsetY3 = 0;
		} else {
			this.offsetX2 = 18;
			this.offsetY3 = 13;
		}
		// Both margins end at 4 pixels, so setText wraps to the width minus 8.
		offsetY3 = 0x04;
		offsetX2 = 0x04;
	}

	/**
	 * 画组件
	 */
	public final void paint(Graphics graphics, short scrollOffset) {
		if (this.backColor > -1) {
			graphics.setColor(this.backColor);
			graphics.fillRect(super.posX, super.posY - scrollOffset, super.width, super.height);
		}
		if (this.extraCount > 0) {
			UiImages.getInstance().drawTile((byte) 0x7, super.posX,
					super.posY - scrollOffset, super.width, super.height);
		}
		short scrollCopy = scrollOffset;
		// A focused box with no lines shows a prompt instead of text.
		if (this.visibleLines < 1 && this.focused) {
			UiPainter.drawText("请输入", this.posX + this.offsetX2, (this.posY - scrollCopy) + this.marginY,
					GameUiHelper.topLeft, -1, this.focusTextColor, graphics);
		} else if (this.multiLineMode) {
			// One line more than visibleLines is drawn, stopping at the end of the text.
			for (byte b = 0; b < this.visibleLines + 1 && this.scrollTop + b < this.lines.length; b++) {
				UiPainter.drawText(this.lines[this.scrollTop + b], this.posX +  this.offsetX2,
						(this.posY - scrollCopy) + (b * GameUiHelper.cellWidth) + this.marginY,
						GameUiHelper.topLeft, -1, this.focused ? this.focusTextColor : this.textColor, graphics);
			}
			UiPainter.drawScrollBar(this.lines.length - 1, this.visibleLines,
					this.visibleLines + this.scrollTop - 1, this.posX + this.width, (this.posY - scrollCopy) + this.offsetY3, this.height - (this.offsetY3 << 1), graphics);
		} else {
			for (byte b = 0; b < this.visibleLines; b++) {
				UiPainter.drawText(this.lines[(this.pageIndex - 1) * this.visibleLines + b], this.posX + this.offsetX2,
						(this.posY - scrollCopy) + (b * GameUiHelper.cellWidth) + this.marginY,
						GameUiHelper.topLeft, -1, this.focused ? this.focusTextColor : this.textColor, graphics);
				if (((this.pageIndex - 1) * this.visibleLines) + b + 1 >= this.lines.length) {
					break;
				}
			}
			if (this.visibleLines > 0) {
				final int x = this.posX + (this.width >>> 1);
				final int y = (this.posY - scrollCopy) + this.height - this.marginY
						- 2;
				UiPainter.drawNumber(x - 10, y, (int) this.pageIndex, graphics);
				UiPainter.drawNumber(x + 10, y, (int) this.pageCount, graphics);
				graphics.setColor(this.textColor);
				// A short diagonal between the page number and the page count serves as the
				// separator.
				graphics.drawLine(x + 0, y + 5, x + 5, y + 0);
			}
		}
	}

	/**
	 * 处理按键事件
	 */
	public final void handleKey(final int keyCode) {
		if (this.focused) {
			if (multiLineMode) {
				switch (keyCode) {
				case -4:
				case -3:
					break;
				case -2:
					// Down scrolls until the last visibleLines lines are in view; with 7 lines and
					// 3 visible, it stops at scrollTop 4. At either end, the key falls through to
					// changeTo.
					if (lines.length - this.scrollTop > visibleLines) {
						this.scrollTop++;
						return;
					}
					break;
				case -1:
					if (this.scrollTop > 0) {
						this.scrollTop--;
						return;
					}
					break;
				// Keys other than -1 to -4 are ignored, and -3 and -4 always go to changeTo.
				default:
					return;
				}
				this.actionHandler.changeTo(super.anchor, keyCode);
				return;
			}
			switch (keyCode) {
			case -4:
			case -3:
				break;
			case -2:
				if (this.pageIndex < this.pageCount) {
						this.pageIndex++;
						return;
				}
				break;
			case -1:
				if (this.pageIndex > 1) {
						this.pageIndex--;
						return;
				}
				break;
			default:
				return;
			}
			this.actionHandler.changeTo(super.anchor, keyCode);

		}
	}

	/**
	 * 清除文本
	 */
	public final void update() {
		this.lines = null;
	}

	/**
	 * 设置焦点
	 */
	public final void setFocus(final boolean flag) {
		this.focused = flag;
	}

	/**
	 * 设置文本
	 */
	public final void setText(final String text) {
		// Each paragraph is wrapped separately, so a paragraph break always starts a new line.
		final String[] paragraphs = StringUtil.split(text, "/r/n");
		Vector vector = new Vector();
		for(byte p = 0; p < paragraphs.length; p++) {
		String wrappedLines[] = StringUtil.wrap(paragraphs[p], this.width - (this.offsetX2) * 2);
		for (byte wl = 0; wl < wrappedLines.length; ++wl) {
			vector.addElement(wrappedLines[wl]);
		}
		}
		this.lines = new String[vector.size()];
		for (int i = 0; i < this.lines.length; ++i) {
			this.lines[i] = (String)vector.elementAt(i);
		}
		// With height 60, marginY 7 and 20-pixel rows, (60 - 14) / 20 gives 2 lines. Text with
		// fewer lines lowers it to that count.
		this.visibleLines = (byte)((this.height - (this.marginY << 1)) / GameUiHelper.cellWidth);
		if (this.visibleLines > this.lines.length) {
			this.visibleLines = (byte)this.lines.length;
		}
		// Empty text gives zero visibleLines and one page.
		if (this.visibleLines == 0) {
			this.pageCount = 1;
		} else {
			// The page count is recomputed from the current text only. 7
			// lines at 3 per page gives 3.
			this.pageCount = (byte)(this.lines.length / this.visibleLines + ((this.lines.length % this.visibleLines > 0) ? 1 : 0));
		}
		// hasPadding marks text that does not fit in one view.
		if (this.visibleLines < this.lines.length) {
			super.hasPadding = true;
		} else {
			super.hasPadding = false;
		}
		// New text always starts at the top and on page 1.
		this.scrollTop = 0;
		this.pageIndex = 1;
	}

	/**
	 * 指定范围选中相应组件
	 */
	public final byte indexAt(final int x, final int y) {
		byte index = -1;
		// Bounds are left, top, right and bottom, shifted up by the stage's scroll. A hit focuses
		// this widget and returns its anchor; otherwise the result is -1.
		final int bounds[] = new int[] {super.posX, super.posY - this.actionHandler.scrollOffset, super.posX + this.width, super.posY + this.height - this.actionHandler.scrollOffset};
		if (Input.containsRect(x, y, bounds)) {
			this.actionHandler.moveTo(super.anchor);
			index = super.anchor;
		}
		return index;
	}
}
