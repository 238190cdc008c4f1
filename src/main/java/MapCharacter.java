/*
 * Drives a map character separate from scene.player: a stepped move along fixed offset tables,
 * timed self-removal, reactions when the player comes within 60 pixels, and an overhead status
 * icon. Position is held in velocityY (horizontal) and health (vertical), since paint subtracts
 * scrollX and scrollY from them. moveStep with action 2 arms the step sequence, which updateState
 * then plays one entry per tick, checking each step with checkBlocked. setStatus fills iconType
 * for paint, and describeName turns the other status bytes into name tags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.GameConstants;

/**
 * 地图玩家
 *
 */
public final class MapCharacter extends Actor {
	// 方向0/2的横向步长
	private static final byte[] stepOffsetsA = new byte[] { 1, 0, 0, 0, 1, 0 };
	// 方向2的纵向步长
	private static final byte[] stepOffsetsB = new byte[] { 23, 3, 5, 8, 6, 0 };
	// 方向0的纵向步长
	private static final byte[] stepOffsetsC = new byte[] { -8, -3, -5, -8, -6, 0 };
	// 方向1/3的纵向步长
	private static final byte[] stepOffsetsD = new byte[] { -10, -8, 4, 4, 28, 0 };
	// 方向1/3的横向步长
	private static final byte[] stepOffsetsE = new byte[] { 16, 15, 13, 10, 8, 0 };
	public static Image iconImage = null;// 状态图标
	// 状态图标类型
	public byte iconType;
	// 为1时主角进出范围触发动作
	public byte alertMode = 0;
	// 主角进入范围时执行的动作，-1为无
	public byte pendingAction = -1;
	public short targetIndex = -1;
	public short lastTargetIndex = -1;
	// 主角进入范围时显示的消息
	public String pendingMessage = "";
	// 主角是否在范围内
	private boolean inRange;
	// 状态图标数据
	public byte[] statusBytes = null;

	/**
	 * 构造方法
	 */
	public MapCharacter() {
		this.mode = 2;
		this.depth = 2;
	}

	public final void setStatus(final byte[] statusBytes) {
		this.statusBytes = statusBytes;
		this.iconType = -1;
		// Only a first byte from 0 to 4 becomes an icon type. describeName tags bytes above 5, so
		// a byte of 5 shows as neither.
		if (this.statusBytes != null && this.statusBytes[0] <= 4) {
			this.iconType = this.statusBytes[0];
		}
	}

	public final void moveStep(final byte action, final byte dir) {
		super.moveStep(action, dir);
		// Action 2 walks the offset tables from their last entry down (see updateState).
		if (action == 2) {
			this.phase = -1;
			this.stepIndex = MapCharacter.stepOffsetsA.length;
		}
	}

	protected final void updateState() {
		super.updateState();
		if (this.state == 2) {
			if (this.phase == -1) {
				// Entries run from index 5 down to 0, and index 5 is zero in every table. At index
				// 0, direction 2 moves up 23, direction 3 moves right 16 and direction 1 moves
				// left 16.
				this.stepIndex--;
				int tickX = 0, tickY = 0;
				switch (this.direction) {
				case 0:
					tickY = this.health - MapCharacter.stepOffsetsC[this.stepIndex];
					tickX = this.velocityY - MapCharacter.stepOffsetsA[this.stepIndex];
					break;
				case 2:
					tickY = this.health - MapCharacter.stepOffsetsB[this.stepIndex];
					tickX = this.velocityY - MapCharacter.stepOffsetsA[this.stepIndex];
					break;
				case 1:
					tickY = this.health - MapCharacter.stepOffsetsD[this.stepIndex];
					tickX = this.velocityY - MapCharacter.stepOffsetsE[this.stepIndex];
					break;
				case 3:
					tickY = this.health - MapCharacter.stepOffsetsD[this.stepIndex];
					tickX = this.velocityY + MapCharacter.stepOffsetsE[this.stepIndex];
				}
				// A blocked step leaves the position unchanged and zeroes stepIndex, which ends
				// the sequence at once.
				if (checkBlocked(tickX, tickY) != 0) {
					this.stepIndex = 0;
				} else {
					this.health = (short) tickY;
					this.velocityY = (short) tickX;
				}
				// The step sequence then gives way to a countdown from 4. While state stays 2, its
				// phase alternates 0, 1, 0, 1.
				if (this.stepIndex <= 0) {
					this.pendingState = 1;
					this.phase = 0;
					this.stepIndex = 4;
				}
			} else if (this.stepIndex > 0) {
				this.phase = (byte) (this.stepIndex % 2);
				this.stepIndex--;
			} else {
				// When the countdown ends, the character returns to action 0. If it is the scene's
				// current target, the message list is also marked read.
				this.phase = -1;
				this.hasActed = false;
				if (this.id == this.scene.targetId
						&& this.mode == this.scene.targetState) {
					this.scene.messages.unread = false;
				}
				this.setFacing((byte) 0);
				this.state = 0;
				this.moveStep((byte) 0, this.direction);
				this.clearTarget();
				this.refreshTarget();
			}
		}
		// alertState 1 removes the character after 30 ticks counted only in state 0, and
		// alertState 2 removes it after 100 ticks. Both also wait until isBusyAt(0) is false.
		if (this.alertState == 1) {
			if (this.state == 0) {
				this.alertTicks++;
				if (this.alertTicks >= 30 && !isBusyAt(0)) {
					this.removeSelf();
				}
			}
		} else if (this.alertState == 2) {
			if (this.waitTicks < 100) {
				this.waitTicks++;
			} else if (!this.isBusyAt(0)) {
				this.cachedImage = null;
				this.removeSelf();
			}
		}
		// 主角进入或离开周围60像素范围
		Entity player;
		// The range is a square reaching 60 pixels each way, edges included. inRange makes each
		// entry and each exit act only once.
		if ((player = this.scene.player).velocityY >= this.velocityY - 60 && player.health >= this.health - 60
				&& player.velocityY <= this.velocityY + 60 && player.health <= this.health + 60) {
			if (!this.inRange) {
				// On entry in alertMode 1, an idle character starts pendingAction, and a non-empty
				// pendingMessage is queued under the character's name.
				if (alertMode == 1) {
					if (pendingAction != -1 && state == 0) {
						this.moveStep(pendingAction, this.direction);
					}
					if (!StringUtil.isEmpty(pendingMessage)) {
						TextBlock message;
						(message = new TextBlock()).paletteIndex = 7;
						message.prefix = this.name;
						message.allocateAll(0);
						message.setText(pendingMessage);
						message.padding = 2;
						message.scroll = 0;
						this.scene.messages.addItem((byte) 7, message);
					}
				}
				this.inRange = true;
			}
		} else if (this.inRange) {
			if (alertMode == 1 && pendingAction != -1 && state == pendingAction) {
				this.moveStep((byte) 0, this.direction);
			}
			this.inRange = false;
		}
		if (this.skipUpdate) {
			this.skipUpdate = false;
		}
	}

	protected final void updateIdle() {
		if (state == 1) {
			tickAnimation();
			if (!skipUpdate) {
				this.setFacing((byte) 0);
				this.moveStep((byte) 0, this.direction);
			}
			// Command 6 calls onTimeout with waitLimit 50 unless tickCounter is a multiple of 20.
			// Commands 4 and 5 are cleared after use, and command 4 first calls requestAction on
			// targetId.
			if (this.command == 6) {
				this.command = (byte) 0;
				if (tickCounter % 20 > 0) {
					super.waitLimit = 50;
					onTimeout();
				}
			}
			if(this.command == 4) {
				requestAction(this.targetId, true, false);
				this.command = (byte) 0;
			} else if(this.command == 5) {
				this.command = (byte) 0;
			}
		}
		super.updateIdle();
	}

	/**
	 * 取得名称
	 */
	public final String describeName() {
		String name = this.name;
		if (this.statusBytes != null) {
			for (byte i = 0; i < this.statusBytes.length; i++) {
				if (this.statusBytes[i] > 5) {
					name = new StringBuffer().append(name).append("[").append(GameConstants.nameOf(this.statusBytes[i])).append("]").toString();
				}
			}
		}
		return name;
	}

	public final void paint(final Graphics graphics) {
		super.paint(graphics);
		final int drawX = this.velocityY - scene.scrollX;
		int drawY = this.health - scene.scrollY;
		if (!this.paused || this.iconType == -1 || this.iconType > 4) {
			return;
		}
		// The icon is lifted 13 pixels, its own height. It is lifted one more row when nameMode is
		// below kindSecond, or when nameMode equals kindSecond and this character is the scene's
		// target.
		drawY = drawY + this.labelOffset - 13 - (this.nameMode < GameConstants.kindSecond ? GameUiHelper.cellWidth : 0);
		if (this.nameMode == GameConstants.kindSecond && this.scene.targetState == this.mode && this.scene.targetId == this.id) {
			drawY -= GameUiHelper.cellWidth;
		}
		int arrowWidth = 0;
		if (scene.layerCount < 5 && (this.iconType == 2 || this.iconType == 0)) {
			final int arrowX = drawX - 7;
			arrowWidth = GameUiHelper.missionFontImage.getWidth() >> 2;
			// The mark shows on frames 5, 6 and 7 of every 8, which makes it blink.
			if (GameApp.frameCounter % 8 > 4) {
				drawBox(graphics, arrowX, drawY, arrowWidth * 3 + 10,
						GameUiHelper.missionFontImage.getHeight() + 4);
				drawMissionMark(graphics, this.iconType, arrowX + 5, drawY + 2);
			}
			arrowWidth += 8;
		}
		// Icons are 10 by 13 cells in a strip, picked by iconType and shifted left to clear the
		// mission mark.
		UiPainter.drawImageClipped(MapCharacter.iconImage, drawX - 5 - arrowWidth, drawY, this.iconType * 10, 0, 10, 13, graphics);
	}

	// 用 ui/box.png 的九宫格拼出边框
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		Image box;
		if ((box = GameUiHelper.boxImage) == null) {
			box = ImageLoader.loadImage("ui/box.png");
		}
		// Draws a nine-slice from a 10 by 10 region: 4-pixel corners and 2-pixel edge and centre
		// tiles. For w = 30, (22 >> 1) + 1 = 12 tiles cover 24 pixels across a 22-pixel middle,
		// and the corners drawn last cover the overshoot.
		for (int col = 0; col < (w - 8 >> 1) + 1; col++) {
			for (int row = 0; row < (h - 8 >> 1) + 1; row++) {
				UiPainter.drawRegionRaw(g, box, 4, 4, 2, 2, 0, x + 4 + (col << 1), y + 4 + (row << 1), GameUiHelper.topLeft);
				UiPainter.drawRegionRaw(g, box, 0, 4, 4, 2, 0, x, y + 4 + (row << 1), GameUiHelper.topLeft);
				UiPainter.drawRegionRaw(g, box, 6, 4, 4, 2, 0, x + w - 4, y + 4 + (row << 1), GameUiHelper.topLeft);
			}
			UiPainter.drawRegionRaw(g, box, 4, 0, 2, 4, 0, x + 4 + (col << 1), y, GameUiHelper.topLeft);
			UiPainter.drawRegionRaw(g, box, 4, 6, 2, 4, 0, x + 4 + (col << 1), y + h - 4, GameUiHelper.topLeft);
		}
		UiPainter.drawRegionRaw(g, box, 0, 0, 4, 4, 0, x, y, GameUiHelper.topLeft);
		UiPainter.drawRegionRaw(g, box, 6, 0, 4, 4, 0, x - 4 + w, y, GameUiHelper.topLeft);
		UiPainter.drawRegionRaw(g, box, 0, 6, 4, 4, 0, x, y + h - 4, GameUiHelper.topLeft);
		UiPainter.drawRegionRaw(g, box, 6, 6, 4, 4, 0, x - 4 + w, y + h - 4, GameUiHelper.topLeft);
	}

	// 按图标类型从 ui/MissionFont.png 截取文字
	private static void drawMissionMark(Graphics g, byte type, int x, int y) {
		Image font;
		if ((font = GameUiHelper.missionFontImage) == null) {
			font = ImageLoader.loadImage("ui/MissionFont.png");
		}
		// Type 0 joins the first quarter of the strip with its right half, while type 2 takes the
		// last three quarters.
		if (type == 0) {
			UiPainter.drawRegionRaw(g, font, 0, 0, font.getWidth() >> 2, font.getHeight(), 0, x, y, GameUiHelper.topLeft);
			UiPainter.drawRegionRaw(g, font, font.getWidth() >> 1, 0, font.getWidth() >> 1, font.getHeight(), 0,
					x + (font.getWidth() >> 2), y, GameUiHelper.topLeft);
		} else if (type == 2) {
			UiPainter.drawRegionRaw(g, font, font.getWidth() >> 2, 0, (font.getWidth() >> 2) * 3, font.getHeight(), 0, x,
					y, GameUiHelper.topLeft);
		}
	}

	public final void reset() {
		super.reset();
		this.statusBytes = null;
		this.alertState = (byte) 0;
		this.alertMode = (byte) 0;
		this.pendingAction = (byte) -1;
		this.targetIndex = (byte) -1;
		this.lastTargetIndex = (byte) -1;
		this.inRange = false;
		this.pendingMessage = null;
	}

	protected final void drawAt(int px, int py, Graphics g) {
		if(renderMode == 1) {
			super.drawAt(px, py, g);
			return;
		}
		// Outside renderMode 1, draws the portrait image and the body frame, then resets the clip
		// to the full screen for later drawing.
		g.drawImage(GameUiHelper.wanjiaImage, px - 2, py - 3, 0);
		body.paintFrame(g, 0, px + 71 + 17, py + 15, false, false, this, (byte)0, null);
		g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
	}
}
