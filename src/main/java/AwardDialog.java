/*
 * Shows an award fetched from the server with request 610, or a plain message when the server
 * sends none. onResponse fills the fields and sets state: 0 for the award view, 1 for the message.
 * open() must run after that: it builds the text layouts and sizes the box from their line counts,
 * and paint() then draws the box. A 611 reply carries a waiting flag and a number of seconds,
 * which onResponseError turns into the deadline that paintCountdown draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AwardDialog extends BaseScreen {
	private Image awardImage;//奖励缩略图
	private int width;
	private int height;
	private int top;
	private ListModel titleText;
	private String title;
	private ListModel subtitleText;
	private String subtitle;
	private String awardName;//奖励名称
	private byte count;//奖励数量
	private short awardId;
	private boolean closeOnBack = false;
	private int awardIndex;
	private byte awardType;
	private String message;
	private long deadline;//截止时间
	private boolean waiting = false;//是否等待
	private int remainingSeconds;//剩余秒数
	private byte hasSubtitle;
	// 0 = award details, 1 = plain message
	private int state;

	public AwardDialog(GameApp app) {
		super(app);
		// Five pixels are taken from each side; the name line and the details button are both
		// positioned against this width.
		this.width = GameUiHelper.screenWidth - 10;
	}

	public final void paint(Graphics g) {
		if (this.state == 0) {
			// While the canvas has an overlay to paint, the award box is not drawn at all.
			if (canvas.paintOverlay(g)) {
				return;
			}

			// The box is half the screen wide and centred, e.g. screen 240 gives a box of 120
			// starting at left 60.
			int boxWidth = GameUiHelper.screenWidth >> 1;
			int left;
			UiPainter.queueFillRectSized(left = (GameUiHelper.screenWidth - boxWidth >> 1), top, boxWidth, height);
			// The 28 extra pixels are the icon slot, so icon and label are centred together as one
			// unit.
			int textWidth = GameUiHelper.smallFont.stringWidth(awardName + " x" + count) + 28;
			canvas.drawItemText(awardId + "", (width - textWidth >> 1) + 5 - 2, top + GameUiHelper.cellWidth / 2 + 5
				, g, 0xffffff, true);
			// The label starts 28 + 10 pixels after the icon, which is the icon slot plus a gap.
			UiPainter.drawText(awardName + " x" + count, (width - textWidth >> 1) + 5 + 28 + 10
				, top + GameUiHelper.cellWidth / 2 + 5, GameUiHelper.topLeft, 0, 0xffffff, g);
			titleText.draw(left + 10, top + 2 * GameUiHelper.cellWidth, 0, titleText.getLineOffset(), g, -1, false);
			if (hasSubtitle != 0) {
				// The subtitle starts below the title's rows, at row 2 plus the title's line
				// count.
				subtitleText.draw(left + 10, top + (2 + titleText.getLineOffset()) * GameUiHelper.cellWidth, 0, subtitleText.getLineOffset(), g, -1, false);
			}

			UiPainter.drawDualButtons(top + height - GameUiHelper.cellWidth - GameUiHelper.cellWidth / 2, GameUiHelper.cellWidth * 3, "确定", null, g);
			UiPainter.drawInfoButton(g, "详情", width - GameUiHelper.cellWidth * 6 - 15 + 5
				, top + height - GameUiHelper.cellWidth - GameUiHelper.cellWidth / 2
				, GameUiHelper.cellWidth << 1, GameUiHelper.cellWidth, false);
			// Region 1 uses the same rectangle as the details button, so handlePointer can map a
			// tap on it to key 48.
			Input.setRegion(1, width - GameUiHelper.cellWidth * 6
				- 15 + 5, top + height - GameUiHelper.cellWidth - GameUiHelper.cellWidth / 2, GameUiHelper.cellWidth << 1, GameUiHelper.cellWidth);
		} else {
			UiPainter.drawMessage(g, this.message);
		}

	}

	/**
	 * The y argument is not used: the image is always drawn at 60 and the clock just below it. The
	 * clock is hidden only while waiting with remainingSeconds still -1. Under 10000 ms left it
	 * draws on every third frame only, so it blinks.
	 */
	public final void paintCountdown(Graphics g, int x, int y) {
		if (this.awardImage == null) {
			this.awardImage = ImageLoader.loadImage("/ui/award.png");
		}
		g.drawImage(this.awardImage, x, 60, 20);
		int timerY = 60 + this.awardImage.getHeight() + 5;
		int timerX = x - 10;
		if (!this.waiting || this.remainingSeconds != -1) {
			long now = ImageLoader.now();
			int remaining;
			// The deadline is in milliseconds, so remaining is too; a deadline already passed
			// shows a zero clock.
			if ((remaining = (int) (this.deadline - now)) <= 0) {
				UiPainter.drawTimerClock(0L, g, timerX, timerY);
			} else {
				if (remaining > 10000 || GameApp.frameCounter % 3 == 0) {
					UiPainter.drawTimerClock(remaining, g, timerX, timerY);
				}

			}
		}
	}

	public final void open() {
		if (this.state == 0) {
			if (this.awardImage == null) {
				this.awardImage = ImageLoader.loadImage("/ui/award.png");
			}

			this.titleText = new ListModel(this.title, Colors.FOCUS_BG
				, (short) (GameUiHelper.screenWidth >> 1));
			if (this.subtitle != null) {
				this.subtitleText = new ListModel(this.subtitle, Colors.FOCUS_BG
					, (short) (GameUiHelper.screenWidth >> 1));
			}

			// For example, 3 title lines, no subtitle and a cell of 20 give (5 + 3) * 20 = 160;
			// top is then (screenHeight - 160) / 2 - 20.
			this.height = (5 + this.titleText.getLineOffset() + (this.subtitle == null ? 0 : this.subtitleText.getLineOffset())) * GameUiHelper.cellWidth;
			this.top = (GameUiHelper.screenHeight - this.height >> 1) - 20;
			// The icon is fetched only when imageCache has no entry keyed by the id string.
			if (!GameApp.imageCache.containsKey(awardId + "")) {
				this.game.loadIcon(this.awardType, this.awardId);
			}
		}
	}

	/**
	 * Keys are ignored while the canvas is busy. Soft keys close the dialog, and when closeOnBack
	 * is set they first send an empty 611 in the wait state. Key 48 asks for item info and stores
	 * the name and id for the details view. In state 1 any key confirms.
	 */
	public final void onKey(int key) {
		if (this.state == 0) {
			if (canvas.isBusy()) {
				return;
			}

			switch (key) {
				case -7:
				case -6:
				case -5:
					if (closeOnBack) {
						this.handleEvent(GameApp.WAIT_REQUEST);
						this.sharedBuffer.reset();
						this.input.send(611, this.sharedBuffer.toByteArray());
						this.sendCommand(ClientContext.SCREEN_CANCEL);
						return;
					}
					this.sendCommand(ClientContext.SCREEN_CANCEL);
					break;
				case 48:
					this.game.requestItemInfo((byte) 4, this.awardType, this.awardIndex);
					this.game.selectedItemName = this.awardName;
					this.game.selectedItemId = this.awardId;
					break;
				default:
					return;
			}
		} else {
			this.sendConfirm();
		}

	}

	public final void onResponseError(int id) {
		switch (id) {
			// A failed 610 opens page 173.
			case 610:
				canvas.requestPage((short) 173);
				break;
			case 611:
				// A remainingSeconds of -1 while waiting means no countdown is known, so waiting
				// ends and every field is cleared.
				if (this.remainingSeconds == -1 && this.waiting) {
					this.game.awaitingAward = false;
					this.waiting = false;
					this.resetPanels();
				}

				if (this.waiting) {
					// Otherwise the countdown restarts from now, e.g. 30 seconds gives now +
					// 30000.
					this.deadline = ImageLoader.now();
					this.deadline += (long) (this.remainingSeconds * 1000);
				}
		}

	}

	public final void onResponse(int id) {
		switch (id) {
			case 610:
				this.handleEvent(GameApp.WAIT_DONE);
				// A first byte of 1 means an award follows. The reads below must keep the server's
				// field order.
				if (this.buffer.readByte() == 1) {
					this.awardId = this.buffer.readShort();
					this.awardName = this.buffer.readString();
					this.count = this.buffer.readByte();
					this.title = this.buffer.readString();
					this.awardIndex = this.buffer.readInt();
					this.awardType = this.buffer.readByte();
					this.hasSubtitle = this.buffer.readByte();
					if (this.hasSubtitle == 1) {
						this.subtitle = this.buffer.readString();
					} else {
						this.subtitle = null;
					}

					this.closeOnBack = this.buffer.readBoolean();
					this.state = 0;
				} else {
					this.message = this.buffer.readString();
					this.game.awaitingAward = false;
					this.state = 1;
				}
				break;
			case 611:
				this.handleEvent(GameApp.WAIT_DONE);
				// The seconds field is present only when the waiting flag is true.
				this.waiting = this.buffer.readBoolean();
				if (this.waiting) {
					this.remainingSeconds = this.buffer.readInt();
					this.game.awaitingAward = true;
				}
		}

	}

	/**
	 * The details button (region 1) is key '0'; the soft keys are their keys.
	 */
	public final int handlePointer() {
		if (Input.hitTestRegion(1)) {
			return 48;
		}
		return Input.hitTestButtons();
	}

	/**
	 * Returns whatever input.send reports for the empty 610 request.
	 */
	public final boolean requestAward() {
		this.handleEvent(GameApp.WAIT_REQUEST);
		this.sharedBuffer.reset();
		return this.input.send(610, this.sharedBuffer.toByteArray());
	}

	protected final void resetPanels() {
		super.resetPanels();
		this.awardName = null;
		this.count = 0;
		this.awardId = -1;
		this.title = null;
		this.awardType = -1;
		this.awardIndex = -1;
		this.message = null;
		this.deadline = 0L;
		this.waiting = false;
		// -1 marks the countdown as unknown; paintCountdown and onResponseError test for it.
		this.remainingSeconds = -1;
		this.titleText = null;
		this.awardImage = null;
		this.subtitle = null;
		this.subtitleText = null;
	}
}
