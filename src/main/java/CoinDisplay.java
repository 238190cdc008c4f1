/*
 * Draws a money amount held in hundredths as a whole part and a remainder part, each followed by a
 * 12-pixel coin frame cut from one shared icon strip. readFrom picks the display mode and marks
 * the layout stale. The next paint measures the text against the widget width to choose one line,
 * two lines or, in mode 0, horizontal scrolling, and later paints reuse that choice. Mode 1
 * instead draws prebuilt text lines, and mode 4 draws the raw amount with a single frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 金额显示控件，货币图标每帧宽高 12*12，可分两行显示
 */
public final class CoinDisplay extends Widget {
	/**
	 * Selects both the measuring rule and which coin frames are drawn; only 0 to 4 are handled,
	 * and any other value draws nothing.
	 */
	byte displayMode;
	/**
	 * Value in hundredths: in modes 0, 2 and 3, 1205 paints as 12, a frame, 5, a frame.
	 */
	long amount;
	boolean needsLayout;
	private Stage owner;// 场景
	private String[] lines;// 显示文本行
	/**
	 * 1 draws whole and remainder on one line; 2 stacks them on two lines one cell apart.
	 */
	private byte layoutMode;// 显示行数
	private Image coinIcon;// 货币图标
	private boolean scrolling;// 为滚动状态
	private short textWidth;
	/**
	 * Pixels the mode-0 text is shifted left; a negative value starts it right of posX.
	 */
	private short scrollOffset;// 滚动偏移量
	private byte scrollDelay = 0;// 下次滚动等待时间
	private int textColor;// 文字颜色

	public final void init() {
		this.textColor = Colors.MENU_BG;
	}

	public CoinDisplay(final Stage owner) {
		super(owner);
		this.owner = owner;
		this.kind = 6;
		// Only one line slot exists at first; the mode-1 layout may store a second line through
		// StringUtil.setAt.
		this.lines = new String[1];
		GameUiHelper.setCoinImage(true);
		this.coinIcon = GameUiHelper.coinImage;
	}

	/**
	 * 读取显示模式，其后两个字节忽略
	 */
	public final void readFrom(final DataInputStream stream) {
		try {
			// The base widget fields come first in the stream, then three bytes of which only the
			// first is kept.
			super.readFrom(stream);
			this.displayMode = stream.readByte();
			stream.readByte();
			stream.readByte();
			this.needsLayout = true;
		} catch (IOException err) {
			// A read failure is printed and swallowed, and needsLayout keeps its earlier value.
			err.printStackTrace();
		}
	}

	private String getIntegerText() {
		return Long.toString(this.amount / 100L);
	}

	/**
	 * Remainder below 100, with no zero padding: 1205 gives "5" and 1250 gives "50".
	 */
	private String getFractionText() {
		return Long.toString(this.amount % 100L);
	}

	public final void paint(final Graphics graphics, final short offsetY) {
		// Clips drawing to the widget box, shifted up by the container's vertical offsetY.
		graphics.setClip(super.posX, super.posY - offsetY, this.width, this.height);
		if (this.needsLayout) {
			switch (this.displayMode) {
			case 0:
				this.layoutMode = 1;
				// Text plus 36 pixels (three icon widths) is checked against the widget width;
				// only an overflow starts scrolling, from offset 0 with no delay.
				this.textWidth = (short) (GameUiHelper.smallFont.stringWidth(getIntegerText() + getFractionText()) + 12 * 3);
				if (this.textWidth > this.width) {
					this.scrolling = true;
					this.scrollOffset = 0;
					this.scrollDelay = 0;
				}
				break;
			case 1:
				// Mode 1 keeps the whole text on one line only if it fits within width minus 2;
				// otherwise the whole and remainder parts go to separate lines.
				if (GameUiHelper.smallFont.stringWidth(getIntegerText() + '金' + getFractionText() + '银') < this.width - 2) {
					this.lines = StringUtil.setAt(this.lines, 0, getIntegerText() + '金' + getFractionText() + '银');
				} else {
					this.lines = StringUtil.setAt(this.lines, 0, getIntegerText() + '金');
					this.lines = StringUtil.setAt(this.lines, 1, getFractionText() + '银');
				}
				break;
			case 2:
				// Two icons of 12 pixels are added, and reaching width minus 2 switches to two
				// lines. Example: width 60 and 40 pixels of text give 64 >= 58, so two lines.
				if (GameUiHelper.smallFont.stringWidth(getIntegerText() + getFractionText()) + 12 * 2 >= this.width - 2) {
					this.layoutMode = 2;
					break;
				}
				this.layoutMode = 1;
				break;
			case 3:
				if (GameUiHelper.smallFont.stringWidth(getIntegerText() + getFractionText()) + 12 * 2 >= this.width - 2) {
					this.layoutMode = 2;
					break;
				}
				this.layoutMode = 1;
				break;
			case 4:
				this.layoutMode = 1;
				break;
			}
			needsLayout = false;
		} else {
			// After layout, each paint re-measures the text so a changed amount can switch
			// scrolling on; no code in this class sets scrolling back to false.
			textWidth = (short) (GameUiHelper.smallFont.stringWidth(getIntegerText() + getFractionText()) + 12 * 3);
			if (textWidth > width) {
				scrolling = true;
			}
		}

		switch (this.displayMode) {
		case 0: {
			short baseX = super.posX;
			int posY = super.posY - offsetY;
			if (this.layoutMode == 1) {
				int posX = super.posX;
				if (scrolling) {
					// The offset grows one pixel per paint until the remaining text width fits in
					// width minus 20; 10 paints later it restarts at -10. Example: width 80 and
					// textWidth 100 stop at offset 40, since 100 - 40 = 60.
					if (textWidth - scrollOffset <= width - 10 * 2) {
						scrollDelay += 1;
						if (scrollDelay >= 10) {
							scrollOffset = -10;
							scrollDelay = 0;
						}
					} else {
						scrollOffset += 1;
					}
					posX = super.posX - scrollOffset;
				}
				UiPainter.drawText(getIntegerText(), posX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = posX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				// The strip frame at x 0 follows the whole part, 3 pixels below the text top; the
				// frame at x 12 follows the remainder.
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 0, 0, 12, 12, graphics);
				amount += 12;
				UiPainter.drawText(getFractionText(), amount, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount += GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12, 0, 12, 12, graphics);
			} else {
				// Two-line form: the whole part and its frame go on the first line, and the
				// remainder and its frame one cell lower, both starting at posX.
				UiPainter.drawText(getIntegerText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = baseX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 0, 0, 12, 12, graphics);
				posY += GameUiHelper.cellWidth;
				baseX = super.posX;
				UiPainter.drawText(getFractionText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount = baseX + GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12, 0, 12, 12, graphics);
			}
			break;
		}
		case 1:
			// Draws each stored line one cell apart; only the mode-1 layout step fills these
			// lines.
			for (int i = 0; i < lines.length; i++) {
				UiPainter.drawText(lines[i], super.posX, super.posY - offsetY + i * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, this.textColor, graphics);
			}
			break;
		case 2: {
			short baseX = super.posX;
			int posY = super.posY - offsetY;
			if (this.layoutMode == 1) {
				UiPainter.drawText(getIntegerText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = baseX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				// Mode 2 uses the strip frames at x 24 and 36 in place of 0 and 12.
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12 * 2, 0, 12, 12, graphics);
				amount += 12;
				UiPainter.drawText(getFractionText(), amount, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount += GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12 * 3, 0, 12, 12, graphics);
			} else {
				UiPainter.drawText(getIntegerText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = baseX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12 * 2, 0, 12, 12, graphics);
				posY += GameUiHelper.cellWidth;
				baseX = super.posX;
				UiPainter.drawText(getFractionText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount = baseX + GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 12 * 3, 0, 12, 12, graphics);
			}
			break;
		}
		case 3: {
			short baseX = super.posX;
			int posY = super.posY - offsetY;
			if (this.layoutMode == 1) {
				UiPainter.drawText(getIntegerText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = baseX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				// Mode 3 uses the strip frames at x 48 and 60.
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 3 * 16, 0, 12, 12, graphics);
				amount += 12;
				UiPainter.drawText(getFractionText(), amount, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount += GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 3 * 16 + 12, 0, 12, 12, graphics);
			} else {
				UiPainter.drawText(getIntegerText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				int amount;
				amount = baseX + GameUiHelper.smallFont.stringWidth(getIntegerText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 3 * 16, 0, 12, 12, graphics);
				posY += GameUiHelper.cellWidth;
				baseX = super.posX;
				UiPainter.drawText(getFractionText(), baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
				amount = baseX + GameUiHelper.smallFont.stringWidth(getFractionText());
				UiPainter.drawImageClipped(this.coinIcon, amount, posY + 2 + 1, 3 * 16 + 12, 0, 12, 12, graphics);
			}
			break;
		}
		case 4: {
			short baseX = super.posX;
			int posY = super.posY - offsetY;
			// Mode 4 prints the raw amount without splitting it, followed by the frame at x 84.
			UiPainter.drawText(amount + "", baseX, posY, GameUiHelper.topLeft, -1, this.textColor, graphics);
			baseX += GameUiHelper.smallFont.stringWidth(amount + "");
			UiPainter.drawImageClipped(this.coinIcon, baseX, posY + 2 + 1, 12 * 7, 0, 12, 12, graphics);
			break;
		}
		}

		owner.clipPaint(graphics);// 绘制剪切
	}

	public final void handleKey(final int key) {
		// Keys go to the owner stage with this widget's anchor only while setFocus has marked it
		// focused.
		if (hasPadding) {
			owner.changeTo(anchor, key);
		}
	}

	public final void update() {
		// Releases this widget's references to its text lines and coin icon.
		lines = null;
		coinIcon = null;
	}

	public final void setFocus(final boolean hasPadding) {
		this.hasPadding = hasPadding;
	}

	public final byte indexAt(final int posX, final int posY) {
		// No part of this widget is hit-testable, so every point reports -1.
		return -1;
	}

}
