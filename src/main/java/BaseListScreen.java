/*
 * Shared state and drawing helpers for list screens. It borrows the network context, packet
 * buffers and player from the owning GameApp and keeps the current rows, items, texts and paging
 * counters. It draws them as two-column rows, a table, a centred panel or scrolling wrapped text.
 * fillItem decodes one entry from the input buffer into a ChatItem, and clearState and destroy
 * release the state; hasContent decides which layout drawGrid uses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 列表界面的抽象基类
 * 提供列表数据的渲染、翻页和选中项处理。
 */
public abstract class BaseListScreen {
	protected int funds;       
	protected int upkeep;       
	protected GameApp owner;
	protected int itemCount;		  
	protected String[][] rows;		 
	protected int pageIndex;
	protected boolean loading;
	protected int groupLevel;
	protected String titleText;
	/**
	 * Holds ChatItem entries read through itemAt; clearState sets it to null, which isEmpty treats
	 * as empty.
	 */
	protected Vector items;			   
	protected int totalPages;		
	protected int firstVisible;			
	protected int lastVisible;		 
	protected String bodyText;		   
	protected String footerText;		
	protected PacketBuffer inputBuffer;   
	protected ClientContext network;	  
	protected int itemOffset;		 
	protected PacketBuffer outputBuffer;   
	protected short listFlags;		   
	public int scrollOffset;		 
	protected String[] wrappedLines; 
	protected PlayerCharacter player;
	/**
	 * drawBody sets this to the number of body lines that fit in 220 pixels, not a pixel height:
	 * cellWidth 20 gives 11.
	 */
	protected int lineHeight;		
	public String chatText;	

	/**
	 * Takes the network, buffers and player from the owner; destroy() sets these to null.
	 */
	public BaseListScreen(GameApp owner) {
		this.items = new Vector();
		this.bodyText = "";
		this.footerText = "";
		this.lineHeight = 0;
		this.chatText = "";
		this.owner = owner;
		this.network = owner.clientContext;
		this.inputBuffer = owner.inputBuffer;
		this.outputBuffer = owner.outputBuffer;
		this.player = owner.player;
	}

	protected final void sendMessage(String message, int panel) {
		this.owner.messages.addButton(message, panel);
	}

	protected final void showToast(String text) {
		this.owner.messages.addInfo(text);
	}

	/**
	 * clearState runs before network is nulled, because it cancels the pending request only while
	 * network is still set.
	 */
	public void destroy() {
		this.clearState();
		this.owner = null;
		this.network = null;
		this.inputBuffer = null;
		this.outputBuffer = null;
		this.player = null;
	}

	protected void clearState() {
		this.loading = false;
		this.wrappedLines = null;
		this.rows = null;
		this.titleText = null;
		this.footerText = null;
		this.bodyText = null;
		this.items = null;
		this.chatText = null;
		if (this.network != null && this.network.pendingRequest != null) {
			this.network.pendingRequest.cancel();
			this.network.pendingRequest = null;
		}
	}

	protected final void whisperTo(int index) {
		// Treats the player as PlayerData so whispering to yourself is refused.
		if (((Actor) this.player).id == this.itemAt(index).id) {
			this.showToast("不能和自己聊天！");
		} else {
			this.network.openInputForm(2, false, this.itemAt(index).name, 2);
		}
	}

	/**
	 * Columns sit at listStartX + 10 and + 110, rows start at y = 40 and step by cellWidth, and
	 * every row needs at least two entries; the command list sits 235 pixels right of listStartX.
	 */
	protected final void drawButtonList(Graphics graphics, String itemTitle,
			String[] commandLabels, byte focusedIndex) {
		UiPainter.drawTitleWithBar(graphics, itemTitle, 230);
		int rowWidth = 0;
		int rowY = 40;
		
		for (int row = 0; row < this.rows.length; row++) {
			int iX = GameUiHelper.listStartX + 10;
			for (int col = 0; col < 2; col++) {
				UiPainter.drawText(this.rows[row][col], iX, rowY,
						GameUiHelper.topLeft, -1,
						0xDA9F43, graphics);
				iX += 100;
			}
			rowY += GameUiHelper.cellWidth; 
		}
		int iX = GameUiHelper.listStartX + 230 + 5;
		UiPainter.drawScrollList((short) iX, (short) 40, (short) 230,
				commandLabels, focusedIndex, graphics,
				GameUiHelper.maxVisibleRows, true);
	}


	protected final void drawGrid(Graphics graphics, String itemTitle, int listItemCount, int listTotal,
			int listStartY, int useHeight, short[] rowHeights) {
		// Without content the title moves to the bottom, and the caller's position is replaced by
		// x = listStartX + 30, y = 428.
		if (this.hasContent()) {
			UiPainter.drawTitleWithBar(graphics, itemTitle, 230);
		} else {
			UiPainter.drawBottomText(itemTitle, graphics);
			listItemCount = GameUiHelper.listStartX + 30;
			listStartY = 428;
		}
		// Rows per page is one less than what fits in 250 pixels: cellWidth 25 gives 10 - 1 = 9.
		int visibleRows = (int) (250 / GameUiHelper.cellWidth - 1);
		// listItemCount is passed as the table's x position; with listStartY 428 the last-but-one
		// argument is 214 - 4 = 210.
		this.network.drawTable(graphics, (short) listItemCount,
				(short) 37, listStartY, (byte) this.pageIndex,
				(byte) visibleRows, true, this.rows, null,
				(listStartY >> 1) - 4, rowHeights);
	}


	protected final void drawRows(Graphics graphics) {
		int rowHeight = GameUiHelper.cellWidth + 2;
		// This is the panel height, rows.length times cellWidth + 2, centred vertically below a
		// 28-pixel offset; rows step only by cellWidth, so three rows at cellWidth 20 give a
		// 66-pixel panel holding 60 pixels of text.
		int rowCount = this.rows.length * rowHeight;
		int iX = GameUiHelper.centerX - 180 + 10;
		int rowY = 28 + (GameUiHelper.bottomY - rowCount) / 2;
		UiImages.getInstance().drawTile((byte) 7, iX, rowY, 360, rowCount);
		for (int row = 0; row < this.rows.length; row++) {
			int col = GameUiHelper.centerX - 180 + 20;
			for (int col8 = 0; col8 < 2; col8++) {
				UiPainter.drawText(this.rows[row][col8], col, rowY +
						(GameUiHelper.cellWidth >> 1),
						GameUiHelper.topLeft, -1,
						0xDA9F43, graphics);
				col += 120;
			}
			rowY += GameUiHelper.cellWidth;
		}
	}

	protected final void drawBody(Graphics graphics, String itemTitle, int listX,
			int listY, int listItemCount, int listTotal) {
		graphics.setColor(0xDA9F43);
		// The shift binds after the subtraction, so the title is centred in 216 pixels, assuming
		// each character is cellWidth wide: 4 characters at 20 give listX + 68. Anchor 20 is TOP |
		// LEFT.
		graphics.drawString(itemTitle, listX + (216 - itemTitle.length()
				* GameUiHelper.cellWidth >> 1), 37, 20);
		if (this.bodyText == null) {
			return;
		}
		this.wrappedLines = StringUtil.wrap(this.bodyText, 200);
		int wrappedLineCount = this.wrappedLines.length;
		int offset = 220 / GameUiHelper.cellWidth;
		this.lineHeight = offset;
		int j = this.scrollOffset;
		if ((offset = this.scrollOffset + offset) > wrappedLineCount) {
			offset = wrappedLineCount;
		}

		for (int i = j; i < offset; ++i) { // 绘制项目列表
			UiPainter.drawText(this.wrappedLines[i], listX + 8, 37 +
					GameUiHelper.cellWidth + (i - j) * GameUiHelper.cellWidth,
					GameUiHelper.topLeft, 0, 0x73D3C8, graphics);
		} 

		UiPainter.drawScrollBar(wrappedLineCount, lineHeight,
				this.scrollOffset, listX + 216,
				37, 220, graphics);
	}

	protected final ChatItem itemAt(int index) {
		return (ChatItem) this.items.elementAt(index);
	}

	protected final boolean isEmpty() {
		return this.items == null || this.items.size() == 0;
	}

	protected abstract boolean hasContent();

	/**
	 * Key -3 moves back and -4 moves forward, keeping firstVisible within 0 to totalPages - 1 and
	 * resetting itemOffset. It returns true only when the page changed.
	 */
	protected final boolean scrollBy(int key) {
		if (key == -3) { 
			if (this.firstVisible > 0) {
				--this.firstVisible;
				this.itemOffset = 0;
				return true;
			}
		} else if (key == -4 && this.firstVisible < this.totalPages - 1) {
			++this.firstVisible;
			this.itemOffset = 0;
			return true;
		}
		
		return false;
	}


	/**
	 * Fields are read in a fixed order (int, string, short, byte, boolean, short, int, string,
	 * boolean) that must match the incoming packet; one misread shifts every later field.
	 */
	protected final void fillItem(ChatItem item) {
		item.id = this.inputBuffer.readInt();
		item.name = this.inputBuffer.readString();
		item.level = this.inputBuffer.readShort();
		item.job = this.inputBuffer.readByte();
		item.online = this.inputBuffer.readBoolean();
		item.sect = this.inputBuffer.readShort();
		item.contribution = this.inputBuffer.readInt();
		item.partner = this.inputBuffer.readString();
		item.marked = this.inputBuffer.readBoolean();
	}

	protected final void sendCode(byte code) {
		this.owner.setWaiting(code);
	}

	protected final void sendShort(short value) {
		this.network.setScreen(value, true);
	}
}
