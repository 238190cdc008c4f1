/*
 * Builds a full-width text panel that sits above the bottom of the screen and sizes itself from
 * its text. The constructor takes the height from the wrapped line count, one row plus a pixel per
 * line. paint then draws a framed box and the text according to style.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelButton extends QueuedMessage {
	public LabelButton(String text, byte mode) {
		super((byte) 0, text, mode, (byte) 0, (short) 25, Colors.WHITE);
		this.x = 0;
		this.width = GameUiHelper.screenWidth;
		switch (mode) {
		case 0:
			int textWidth = GameUiHelper.screenWidth - 160;
			this.height = StringUtil.wrap(text, textWidth).length * (GameUiHelper.cellWidth + 1);
			break;
		case 1:
			ListModel model = new ListModel(text, this.color, (short) (GameUiHelper.screenWidth - 160));
			this.height = model.getLineOffset() * (GameUiHelper.cellWidth + 1);
			break;
		}
		int sumCh = GameUiHelper.screenHeight - 36;
		// The panel's bottom edge ends 36 pixels plus two rows above the bottom of the screen.
		this.y = sumCh - this.height - (GameUiHelper.cellWidth << 1);
	}

	public final void paint(Graphics graphics) {
		String[] list;
		switch (this.style) {
		case 0:
			int barWidth;
			// The bar grows with the length of the label but is capped at screen width minus 160.
			if(this.label.length() * GameUiHelper.charWidth + 10 > GameUiHelper.screenWidth - 160) {
				barWidth = GameUiHelper.screenWidth - 160;
			}else {
				barWidth = this.label.length() * GameUiHelper.charWidth + 10;
			}
			String labelStr = this.label;
			int wrapWidth = barWidth;
			list = StringUtil.wrap(labelStr, wrapWidth);
			this.x = (GameUiHelper.screenWidth - barWidth >> 1) + 5;
			UiPainter.drawFramedBox(this.x, this.y, barWidth, this.height, 0, graphics);
			int len = list.length;
			for (int i = 0; i < len; i++) {
				// Anchor 17 is HCENTER | TOP, so each line is centred on the bar.
				UiPainter.drawText(list[i], this.x + barWidth / 2, this.y + i * GameUiHelper.cellWidth,
						17, -1, this.color, graphics);
			}
			return;
		case 1:
			ListModel model = new ListModel(this.label, this.color, (short) (GameUiHelper.screenWidth - 20));
			UiPainter.drawFramedBox(this.x, this.y, this.width, this.height, 0, graphics);
			model.draw(this.x + this.width / 2, this.y, 0, model.getLineOffset(), graphics, -1, true);
		}
	}
}
