/*
 * Drives the life-skill crafting screens over the network. Scene 140 goes from a skill menu to a
 * category grid, then a paged recipe list, then a detail page with a confirm prompt; scene 136
 * shows a paged learning list. Keys and pointer taps change `state` and write requests into
 * `sharedBuffer` (453, 456, 457, 459, 460, 588). `onResponse` reads the replies from `buffer` into
 * parallel arrays and calls `setState`, which builds popup tables from those arrays, so each reply
 * must arrive before its state is entered. The detail view keeps three parallel line arrays
 * scrolled by `focusIndex`, and `savedState` records where the back key returns.
 */
import game.data.GameConstants;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen extends BaseScreen {

	// === 常量 ===
	private static final short[][] imageIds = { { 1027, 1014, 6101 }, { 6023, 6022, 6021 } };
	/**
	 * Maps a category-0 grid cell, in `slotNames` order, to the icon index drawn by
	 * `drawSkillIcon` and to the subtype sent in request 453; for example cell 2 sends 5. It has
	 * 11 entries, one per slot name.
	 */
	private static final byte[] iconIndexMap = { 4, 0, 5, 1, 6, 7, 2, 3, 12, 8, 10 };
	/**
	 * Rows are indexed by `category - 1` and become the labels of the one-column grid.
	 */
	private static final String[][] categoryNames = {
			{ "恢复药剂", "属性药剂", "特殊药剂" },
			{ "草药", "木材", "矿石" }
	};
	/**
	 * Eleven labels for the category-0 grid; with 4 columns they fill rows of 4, 4 and 3.
	 */
	private static final String[] slotNames = {
			"武器", "头部", "肩部", "胸部", "腕部", "腰部", "腿部", "脚部", "披风", "戒指", "饰品"
	};
	/**
	 * Indexed by the selected skill-menu row, so there is one text per `actionNames` entry.
	 */
	private static final String[] descriptions = {
			"可以制造各种武器、护甲、饰品等装备，消耗矿石、木材等材料",
			"可以制造丹药，消耗草药等材料",
			"可以将基础的矿石、木材、草药等合成更高级的材料",
			"可以采集地图上的矿石、木材、草药，获得打造、炼丹的材料"
	};
	/**
	 * Indexed by `category`; it also fills the first column of the skill menu, and only rows 0-2
	 * open the grid.
	 */
	private static final String[] actionNames = { "打造", "炼丹", "材料合成", "采集" };
	/**
	 * Indexed by `category`, which the grid state only reaches with values 0-2.
	 */
	private static final String[] promptTexts = {
			"您需要打造哪个部位的装备",
			"您需要炼制什么类型的丹药",
			"您需要合成什么类型的材料"
	};

	// === 字段 ===
	private byte columns;
	/**
	 * Items read from the detail reply; rows whose flag has the type bit set and subtype 0 index
	 * into it.
	 */
	private ItemEntry[] ingredients = null;
	/**
	 * Page number sent in requests 453 and 459; paging wraps it modulo `pageCount`.
	 */
	private byte selectedIndex;
	private byte cursorIndex;
	private byte itemCount;
	private Image[] icons;
	private byte pageCount;
	/**
	 * Choice in the confirm prompt, 0-2; values 0 and 1 are sent as the sub-choice of request 457.
	 */
	private byte optionIndex;
	/**
	 * Items read from the detail reply; rows with the type bit and subtype 1 index into it.
	 */
	private ItemEntry[] outputs = null;
	/**
	 * Last slot passed to `sendSlot`, reused when paging the learning list and after a successful
	 * learn.
	 */
	private short savedSlot;
	/**
	 * State to return to when the detail view is closed with the back key.
	 */
	private byte savedState;
	/**
	 * Highlighted detail line; `paintLines` scrolls so this line stays visible.
	 */
	private byte focusIndex = 0;
	/**
	 * Per learning-list row, shown in the second column inside markup.
	 */
	private int[] counts;
	/**
	 * In the learning list it picks the row colour (1 or 2); in the recipe list it is the count in
	 * the second column and the detail header, and `handleUpdate` rewrites it.
	 */
	private byte[] levels;
	/**
	 * Row IDs sent back when a list row is confirmed or learned.
	 */
	private int[] itemIds;
	/**
	 * ID from the last detail request, sent again with request 457 so the server knows which
	 * recipe to make.
	 */
	private int requestedIndex;
	private String[] names;
	/**
	 * Subtype sent with request 453: the mapped slot for category 0, otherwise the grid cell.
	 */
	private byte pendingSubtype;
	/**
	 * Selected skill-menu row; values 0-2 open the grid and index the category tables.
	 */
	private byte category;
	private byte state;
	/**
	 * Second-column texts of the skill menu, filled by reply 588.
	 */
	private String[] extraTexts;
	private String[] itemNames;
	// 每行标志：第 12 位为行类型，第 8-11 位为子类型/缩进，低 8 位为物品索引
	private short[] cellFlags;
	/**
	 * `lineLabels`, `lineColors` and `cellFlags` are parallel, one entry per detail line, all
	 * sized in reply 456.
	 */
	private String[] lineLabels;
	private int[] lineColors;
	/**
	 * The grid geometry below is saved by `paint` in state 1 and used by `handlePointer` for hit
	 * tests, so taps only hit cells after one grid paint.
	 */
	private int gridX;
	private int gridY;
	private int gridCellWidth;
	private int gridHeight;
	private int gridStepX;
	private int gridStepY;
	/** The scene shown: 140 the life-skill menu, 136 the learning list. */
	private short sceneId;

	// 界面状态
	private static final byte STATE_SKILL_LIST = 0;
	private static final byte STATE_CRAFT_GRID = 1;
	private static final byte STATE_ITEM_LIST = 2;
	private static final byte STATE_DETAIL = 3;
	private static final byte STATE_SELL_PROMPT = 5;
	private static final byte STATE_SKILL_LIST_ALT = 4; // 场景 136：生活技能学习列表
	private static final byte STATE_ALT_DETAIL = 8;

	public CraftScreen(GameApp canvas) {
		super(canvas);
	}

	// === 核心方法 1：paintScreen ===
	public final void paint(Graphics g) {
		switch (sceneId) {
			case 140: // 场景 140：生活技能菜单
				switch (state) {
					case STATE_SKILL_LIST: // 0
						UiPainter.drawBottomText("技艺", g);
						if (popup != null)
							popup.paint(g);

						// The box is two cells plus 2 high and ends at y 310; with `cellWidth` 20
						// it is 42 high at y 268.
						int labelHeight = (GameUiHelper.cellWidth << 1) + 2;
						int labelYOffset = 310 - labelHeight;
						short selectedRow = ((MenuTable) popup.getElement(popup.currentId)).getSelectedRow();
						drawLabelBox(g, descriptions[selectedRow], labelYOffset, labelHeight);
						break;

					case STATE_CRAFT_GRID: // 1
						UiPainter.drawBottomText(actionNames[category], g);
						int promptHeight = GameUiHelper.cellWidth + 10;
						drawLabelBox(g, promptTexts[category], 33, promptHeight - 5);

						int gridStartX = GameUiHelper.listStartX + 20;
						// With 4 columns each cell is 115 px wide; with 1 column a cell spans the
						// full 460.
						int cellWidth = 460 / columns;
						int gridStartY = promptHeight + 28;
						int rowHeight = GameUiHelper.cellWidth << 1;
						int gridBgWidth = 460 - 4;
						int gridBgHeight = 310 - gridStartY - 28;
						UiPainter.queueFillBoxStatic(gridStartX - 18, gridStartY, gridBgWidth, gridBgHeight);
						gridStartY += 4;

						// Stored so `handlePointer` can map a tap to a cell without repainting.
						gridX = gridStartX;
						gridY = gridStartY;
						gridCellWidth = GameUiHelper.screenWidth;
						gridHeight = (itemCount / columns + (itemCount % columns)) * rowHeight;
						gridStepX = cellWidth;
						gridStepY = rowHeight;

						// `row` is the index of the first cell in each grid row; with 11 cells and
						// 4 columns rows start at 0, 4 and 8, and the `row + col < itemCount` test
						// stops the last row after cells 8-10.
						for (int row = 0; row < itemCount; row += columns) {
							for (int col = 0; col < columns && row + col < itemCount; col++) {
								int cx = gridStartX + cellWidth * col;
								int cy = gridStartY + (row / columns) * rowHeight;
								int idx = row + col;
								UiPainter.queueOp4(cx, cy);
								switch (category) {
									case 0: // 打造：装备部位图标
										// Category 0 draws built-in slot icons through the
										// mapping; categories 1 and 2 draw the icons loaded in
										// `setState`.
										UiPainter.drawSkillIcon(cx + 4, cy, iconIndexMap[idx], g);
										break;
									case 1: // 炼丹
									case 2: // 材料合成
										g.drawImage(icons[idx], cx + 2, cy + 2, 0);
										break;
								}
								// 画名称
								UiPainter.drawText(itemNames[idx], cx + 28, cy, 0, -1, 14327619, g);
								if (cursorIndex == idx) {
									UiPainter.drawFrame28(cx, cy, (byte) 1, g);
								}
							}
						}
						break;

					case STATE_ITEM_LIST: // 2
						UiPainter.drawBottomText(actionNames[category], g);
						if (popup != null) {
							popup.paint(g);
							// The slider shows the current page out of `pageCount`.
							UiPainter.drawSlider(g, selectedIndex, pageCount, GameUiHelper.centerX, 276, false);
							UiPainter.drawCenterBottom("\u8be6\u60c5", g);
						}
						break;

					case STATE_DETAIL: // 3
						paintDetailPage(g);
						break;

					case STATE_SELL_PROMPT: // 5
						paintDetailPage(g);
						String remark = "\u60a8\u6709\u7ed1\u5b9a\u6750\u6599\uff0c\u8bf7\u9009\u62e9\u4f7f\u7528\u6750\u6599\u7c7b\u578b";
						// Option 2 returns to the detail page; options 0 and 1 are sent as the
						// sub-choice of request 457.
						String[] choices = { "非绑定材料", "无所谓", "返回" };
						UiPainter.drawSelectList((short) 20, (short) (GameUiHelper.screenWidth - 40), remark, choices,
								(short) optionIndex, g);
						break;

					case STATE_ALT_DETAIL: // 8
						paintDetailPanel(g);
						break;
				}
				break;

			case 136: // 场景 136：生活技能学习列表
				switch (state) {
					case STATE_SKILL_LIST_ALT: // 4
						UiPainter.drawBottomText("\u751f\u6d3b\u6280\u80fd\u5b66\u4e60\u5217\u8868", g);
						if (popup != null) {
							popup.paint(g);
							UiPainter.drawSlider(g, selectedIndex, pageCount, GameUiHelper.centerX,
									310 - (GameUiHelper.cellWidth << 1) + 3, false);
							UiPainter.drawCenterBottom("\u8be6\u60c5", g);
						}
						break;
					case STATE_ALT_DETAIL: // 8
						paintDetailPanel(g);
						break;
				}
				break;
		}
	}

	// === 核心方法 2：openScreen ===
	public final void openScreen(short sceneId) {
		this.sceneId = sceneId;
		switch (sceneId) {
			case 140:
				setState(STATE_SKILL_LIST, true);
				break;

			case 136:
				setState(STATE_SKILL_LIST_ALT, true);
				// Builds the learning list from `names`, `levels` and `counts`, which a 459 reply
				// must already have filled.
				showPopup("/data/ui/commList2.bin");
				MenuTable table = (MenuTable) popup.getElement((byte) 0);
				String[][] rowData = new String[names.length][table.getColumnCount()];
				int[][] cellColors = new int[names.length][table.getColumnCount()];
				table.setTitle(new String[] { "\u540d\u79f0", "\u7b49\u7ea7" }); // 名称、等级
				// The second column takes the remainder so both add up to the full width; width
				// 301 gives 150 and 151.
				short colWidth = (short) (((Widget) table).width >> 1);
				table.setColumnWidths(new short[] { colWidth, (short) (((Widget) table).width - colWidth) },
						((Widget) table).width);

				// Every row starts in the default colour; level 2 and level 1 each get their own
				// colour.
				for (byte i = 0; i < rowData.length; i++) {
					cellColors[i] = new int[] { 1301831 };
					rowData[i][0] = names[i];
					if (2 == levels[i]) {
						cellColors[i] = new int[] { 12648102 };
					} else if (1 == levels[i]) {
						cellColors[i] = new int[] { 16711680 };
					}
					rowData[i][1] = "<$|0*" + counts[i] + "|>";
				}
				((Widget) table).active = false;
				table.setRowsFromText(null, rowData, cellColors, null);
				// The cells took the flag as their colour mode; an inactive table drops every key.
				((Widget) table).active = true;
				popup.moveTo(((Widget) table).anchor);
				popup.pendingDirection = Stage.HOLD_FLAG;
				popup.layout();
				break;
		}
	}

	// === 核心方法 3：handleKey ===
	public final void onKey(int key) {
		switch (sceneId) {
			case 140:
				switch (state) {
					case STATE_SKILL_LIST:
						switch (key) {
							// Keys -5 and -6 confirm and -7 goes back throughout this screen; rows
							// 3 and above only show a message.
							case -5:
							case -6:
								category = (byte) ((MenuTable) popup.getElement(popup.currentId))
										.getSelectedRow();
								if (category < 3) {
									setState(STATE_CRAFT_GRID, true);
								} else {
									showText("被动技能没有操作");
								}
								return;
							case -7:
								resetPanels();
								canvas.goBack();
								return;
						}
						// Other keys go to the popup to move its selection.
						popup.handleKey(key);
						break;

					case STATE_CRAFT_GRID:
						switch (key) {
							case -1: // up
								// Adding `itemCount` before the modulo keeps the result
								// non-negative; with 11 cells and 4 columns, up from cell 1 gives
								// (1-4+11)%11 = 8, and down from 9 gives (9+4)%11 = 2.
								cursorIndex = (byte) ((cursorIndex - columns + itemCount) % itemCount);
								break;
							case -2: // down
								cursorIndex = (byte) ((cursorIndex + columns) % itemCount);
								break;
							case -3: // left
								// Left from cell 0 wraps to (-1+11)%11 = 10.
								cursorIndex = (byte) ((--cursorIndex + itemCount) % itemCount);
								break;
							case -4: // right
								cursorIndex = (byte) ((++cursorIndex % itemCount));
								break;
							case -5:
							case -6: // fire / confirm
								// In category 0, cursor 2 sends subtype 5; the page is reset so
								// the list opens at its first page.
								pendingSubtype = (category == 0) ? iconIndexMap[cursorIndex] : cursorIndex;
								selectedIndex = 0;
								sendCategory();
								return;
							case -7: // back
								setState(STATE_SKILL_LIST, true);
								return;
						}
						break;

					case STATE_ITEM_LIST:
						// The popup handles the key first, so `selected` already reflects any
						// move.
						popup.handleKey(key);
						short selected = ((MenuTable) popup.getElement(popup.currentId)).getSelectedRow();
						switch (key) {
							case -5:
							case -6: // confirm
								// Confirm requests the detail with sub-choice 0; key 48 (the '0'
								// key code) requests it with sub-choice 1.
								sendChoice(itemIds[selected], (byte) 0);
								return;
							case -7: // back
								// Passing false keeps the grid's names, icons and cursor, which
								// `setState` would otherwise rebuild.
								clearData();
								setState(STATE_CRAFT_GRID, false);
								return;
							case -4: // right
								selectedIndex = (byte) ((++selectedIndex % pageCount));
								sendCategory();
								return;
							case -3: // left
								selectedIndex = (byte) ((--selectedIndex + pageCount) % pageCount);
								sendCategory();
								return;
							case 48:
								sendChoice(itemIds[selected], (byte) 1);
								return;
						}
						break;

					case STATE_DETAIL:
						switch (key) {
							case -5:
							case -6:
								// Confirm sends request 457 with sub-choice 2; its reply in
								// `handleUpdate` may open the prompt in state 5.
								sendPage((byte) 2);
								return;
						}
						handleSoftKey(key);
						break;

					case STATE_SELL_PROMPT:
						switch (key) {
							// Going back with false leaves `savedState` as set when the detail
							// opened.
							case -7:
								setState(STATE_DETAIL, false);
								return;
							case -5:
							case -6:
								switch (optionIndex) {
									case 2:
										setState(STATE_DETAIL, false);
										return;
									default:
										sendPage(optionIndex);
										return;
								}
							case -1: // up
								// The three prompt options wrap around in both directions.
								optionIndex = (byte) ((--optionIndex + 3) % 3);
								return;
							case -2: // down
								optionIndex = (byte) ((++optionIndex % 3));
								return;
						}
						break;

					case STATE_ALT_DETAIL:
						handleSoftKey(key);
						break;
				}
				break;

			case 136:
				switch (state) {
					case STATE_SKILL_LIST_ALT:
						popup.handleKey(key);
						MenuTable menu = (MenuTable) popup.getElement(popup.currentId);
						short row = menu.getSelectedRow();
						switch (key) {
							case -5:
							case -6:
								int itemId = itemIds[row];
								// Learning sends the player ID and the row's item ID as request
								// 460; `onResponse` handles the reply.
								handleEvent(GameApp.WAIT_REQUEST);
								sharedBuffer.rewind();
								sharedBuffer.writeInt(game.player.id);
								sharedBuffer.writeInt(itemId);
								input.send(460, sharedBuffer.toByteArray());
								return;
							case -7:
								resetPanels();
								sendCommand((short) 18);
								return;

							case -4: // right
								selectedIndex = (byte) ((++selectedIndex % pageCount));
								// Paging resends request 459 for the same slot with the new page.
								sendSlot(savedSlot);
								return;

							case -3: // left
								selectedIndex = (byte) ((--selectedIndex + pageCount) % pageCount);
								sendSlot(savedSlot);
								return;

							case 48:
								sendChoice(itemIds[row], (byte) 1);
								return;
						}
						break;
					case STATE_ALT_DETAIL:
						handleSoftKey(key);
						break;
				}
				break;
		}
	}

	// === 核心方法 4：handleCommand ===
	public final void onResponseError(int commandId) {
		switch (commandId) {
			case 588:
				canvas.requestPage((short) 140); // switch to skill menu
				return;

			case 459:
				canvas.requestPage((short) 136); // open skill learning list
				return;
		}
	}

	// === 核心方法 5：handleNotify ===
	public final void onResponse(int packetType) {
		switch (packetType) {
			case 453: // 物品列表
				requestDetail();
				return;

			case 456: // 制造详情
				handleEvent((byte) 0);
				// A first byte of 1 means a detail follows; anything else only shows the refusal
				// text.
				if (buffer.readByte() == 1) {
					// 切换为详情面板模式
					byte mode = buffer.readByte();
					// Mode 0 opens the craftable detail (header line, confirm key), any other mode
					// the view-only panel; the state is set here because the line count and header
					// below test it.
					if (mode == 0) {
						setState(STATE_DETAIL, true);
					} else {
						setState(STATE_ALT_DETAIL, true);
					}

					String fullText = buffer.readString();
					String[] requirementList = StringUtil.wrap(fullText, 402, '|');
					int lineCount = requirementList.length;

					// Each of these items carries an owned and a required short, shown as for
					// example "(3/5)", plus one more short.
					byte successPrefix = buffer.readByte();
					lineCount += successPrefix;

					String[] outputInfo = new String[successPrefix];

					if (successPrefix > 0) {
						outputs = new ItemEntry[successPrefix];
						short[] outputType = new short[successPrefix];
						for (byte i = 0; i < successPrefix; i++) {
							outputs[i] = game.readItem(false);
							game.loadIcon(outputs[i].tier, outputs[i].power);
							short owned = buffer.readShort();
							short required = buffer.readShort();
							outputInfo[i] = "(" + owned + "/" + required + ")";
							short power = buffer.readShort();
							outputType[i] = power;
						}
					}

					byte lineTop = buffer.readByte();
					lineCount += lineTop;

					if (lineTop > 0) {
						ingredients = new ItemEntry[lineTop];
						for (byte i = 0; i < lineTop; i++) {
							ingredients[i] = game.readItem(false);
							game.loadIcon(ingredients[i].tier, ingredients[i].power);
						}
					}

					String[] lines = null;
					String[] lineColor = null;
					byte bodyCount;
					// Each body entry has a flag byte picking brown or green; its wrapped lines
					// share that colour, stored as strings and parsed back when the lines are set.
					if ((bodyCount = buffer.readByte()) > 0) {
						Vector mLines = new Vector();
						Vector mColorIds = new Vector();
						for (byte i = 0; i < bodyCount; i++) {
							String entry = buffer.readString();
							int color = buffer.readByte() == 0 ? GameUiHelper.colorBrown : GameUiHelper.colorGreen;
							String[] split = StringUtil.wrap(entry, 420);
							for (int j = 0; j < split.length; j++) {
								mLines.addElement(split[j]);
								mColorIds.addElement(String.valueOf(color));
							}
						}
						int totalLines = mLines.size();
						lineCount += totalLines;
						lines = new String[totalLines];
						lineColor = new String[totalLines];
						mLines.copyInto(lines);
						mColorIds.copyInto(lineColor);
					}

					byte isLock = buffer.readByte();
					String fullV = buffer.readString();
					// Two fixed lines (the lock line and the required-items header), plus the
					// header in state 3 and the time line when a time string is present. For
					// example 1 text line, 2 required items, 1 ingredient and no body, in state 3
					// with no time, gives 7.
					lineCount += 2;
					if (state == STATE_DETAIL)
						lineCount++;
					if (!StringUtil.isEmpty(fullV))
						lineCount++;

					lineLabels = new String[lineCount];
					lineColors = new int[lineCount];
					cellFlags = new short[lineCount];

					// Line order: header (state 3 only), ingredients, lock, body, text lines,
					// required-items header, required items, optional time line; `handleUpdate`
					// relies on the required items sitting at the end.
					byte pos = 0;
					if (state == STATE_DETAIL) {
						pos = 1;
						// The count comes from `levels` at the row still selected in the list
						// table.
						setLine(0, "现有材料可制造:" + levels[getTable(0).getSelectedRow()], 7590856, (byte) 0,
								(byte) 1);
					}
					for (byte i = 0; i < lineTop; i++) {
						// Ingredient rows set the type bit with subtype 0 and their index, so key
						// 48 can open them.
						setLine(pos++, ingredients[i].getDisplayName(), GameConstants.colorPalette[ingredients[i].slot],
								(byte) 1, i);
					}

					setLine(pos++, isLock == 0 ? "非绑定" : "绑定", 7590856, (byte) 0, (byte) 0);
					for (byte i = 0; lines != null && lineColor != null && i < lines.length; i++) {
						setLine(pos++, lines[i], Integer.parseInt(lineColor[i]), (byte) 0, (byte) 1);
					}
					for (byte i = 0; i < requirementList.length; i++) {
						setLine(pos++, requirementList[i], GameUiHelper.colorWhite, (byte) 0, (byte) 1);
					}
					setLine(pos++, "需要物品:", 7590856, (byte) 0, (byte) 0);
					for (byte i = 0; i < successPrefix; i++) {
						// Required-item rows use subtype 1 so they index `outputs`.
						setLine(pos++, outputs[i].name + outputInfo[i], GameConstants.colorPalette[outputs[i].slot],
								(byte) 2, i);
					}
					if (!StringUtil.isEmpty(fullV)) {
						setLine(pos, "剩余时间：" + fullV, 7590856, (byte) 0, (byte) 0);
					}
					focusIndex = 0;

				} else {
					showText("不能制造");
				}
				return;

			case 457: // 制造结果
				handleUpdate();
				return;

			case 459: // 学习列表
				if (buffer.readBoolean()) {
					pageCount = buffer.readByte();
					byte count = buffer.readByte();
					if (count > 0) {
						handleEvent(GameApp.WAIT_DONE);
						names = new String[count];
						itemIds = new int[count];
						counts = new int[count];
						levels = new byte[count];
						for (int i = 0; i < count; i++) {
							// Each row reads name, ID, count, level in that order, unlike reply
							// 453, which reads ID, name, level.
							names[i] = buffer.readString();
							itemIds[i] = buffer.readInt();
							counts[i] = buffer.readInt();
							levels[i] = buffer.readByte();
						}
					}
				} else {
					handleEvent((byte) 0);
					showText(buffer.readString());
				}
				return;

			case 460: // 学习结果
				handleEvent((byte) 0);
				// On success the list is requested again for the same slot and page so it shows
				// the change; the message is shown either way.
				if (buffer.readBoolean()) {
					sendSlot(savedSlot);
				}
				showText(buffer.readString());
				return;

			case 588: // 技能菜单
				// One text per skill-menu row; `setState` labels each row from `actionNames`,
				// which has four entries.
				byte count = buffer.readByte();
				if (count > 0) {
					handleEvent(GameApp.WAIT_DONE);
					extraTexts = new String[count];
					for (int i = 0; i < count; i++) {
						extraTexts[i] = buffer.readString();
					}
				} else {
					handleEvent((byte) 0);
				}
				return;
		}
	}

	// === 发送方法 ===
	public final boolean sendSlot(short slot) {
		// Payload: player ID (int), slot (short), page (byte). The slot is stored for later
		// paging.
		handleEvent(GameApp.WAIT_REQUEST);
		savedSlot = slot;
		sharedBuffer.rewind();
		sharedBuffer.writeInt(game.player.id);
		sharedBuffer.writeShort(slot);
		sharedBuffer.writeByte(selectedIndex);
		return input.send(459, sharedBuffer.toByteArray());
	}

	/**
	 * The choice is kept so a later request 457 names the same recipe.
	 */
	private boolean sendChoice(int choiceId, byte subChoice) {
		requestedIndex = choiceId;
		handleEvent(GameApp.WAIT_REQUEST);
		sharedBuffer.rewind();
		sharedBuffer.writeInt(choiceId);
		sharedBuffer.writeByte(subChoice);
		return input.send(456, sharedBuffer.toByteArray());
	}

	private boolean sendPage(byte subChoice) {
		handleEvent(GameApp.WAIT_REQUEST);
		sharedBuffer.rewind();
		// The sub-choice byte comes before the ID here, the reverse of request 456.
		sharedBuffer.writeByte(subChoice);
		sharedBuffer.writeInt(requestedIndex);
		return input.send(457, sharedBuffer.toByteArray());
	}

	private boolean sendCategory() {
		handleEvent(GameApp.WAIT_REQUEST);
		sharedBuffer.rewind();
		sharedBuffer.writeByte(category);
		sharedBuffer.writeByte(pendingSubtype);
		sharedBuffer.writeByte(selectedIndex);
		return input.send(453, sharedBuffer.toByteArray());
	}

	public final boolean requestMenu() {
		handleEvent(GameApp.WAIT_REQUEST);
		sharedBuffer.rewind();
		return input.send(588, sharedBuffer.toByteArray());
	}

	// === 其他方法 ===
	private void setLine(int index, String text, int color, byte flags1, byte flags2) {
		lineLabels[index] = text;
		lineColors[index] = color;
		short flagField = 0;
		switch (flags1) {
			case 0: // 普通文本行
				flagField |= (flags2 & 15) << 8;
				break;
			case 1:
			case 2: // 可查看详情
				flagField |= 4096;
				flagField |= ((byte) (flags1 - 1) & 15) << 8;
				flagField |= flags2 & 255;
				break;
			default:
				break;
		}
		cellFlags[index] = flagField;
	}

	private void clearLists() {
		ingredients = null;
		outputs = null;
		cellFlags = null;
		lineLabels = null;
		lineColors = null;
	}

	private void clearData() {
		counts = null;
		levels = null;
		itemIds = null;
		names = null;
	}

	private MenuTable getTable(int id) {
		return (MenuTable) popup.getElement((byte) id);
	}

	/**
	 * The box is 456 wide and the text is inset 10 px from its left edge.
	 */
	private static void drawLabelBox(Graphics g, String content, int yOffset, int height) {
		UiPainter.queueFillBoxStatic(GameUiHelper.listStartX + 2, yOffset, 456, height);
		UiPainter.drawWrappedAtWidth(content, GameUiHelper.listStartX + 12, yOffset + 2, 7590856, g);
	}

	// === 绘制方法 ===
	private void paintLines(Graphics g) {
		// While the canvas paints an overlay, the lines are skipped.
		if (canvas.paintOverlay(g))
			return;

		int x = GameUiHelper.listStartX + 2;
		int length = lineLabels.length;
		byte visibleRows = (byte) (GameUiHelper.maxVisibleRows + 2);
		byte startIdx, endIdx;

		if (length > visibleRows) {
			if (focusIndex + 1 > visibleRows) {
				startIdx = (byte) (focusIndex + 1 - visibleRows);
				endIdx = (byte) (startIdx + visibleRows);
			} else {
				startIdx = 0;
				endIdx = visibleRows;
			}
		} else {
			startIdx = 0;
			endIdx = (byte) length;
		}

		for (byte i = startIdx; i < endIdx; i++) {
			int textX = x;
			// Plain lines with subtype 1 are indented 30 px; item lines instead draw their power
			// number in those 30 px.
			if (((cellFlags[i] >> 12) & 15) == 0 && ((cellFlags[i] >> 8) & 15) == 1) {
				textX += 30;
			} else if (((cellFlags[i] >> 12) & 15) == 1) {
				int idx = cellFlags[i] & 255;
				short power = ((cellFlags[i] >> 8) & 15) == 0 ? ingredients[idx].power : outputs[idx].power;
				boolean hasEnough = true;
				// Ingredient rows pass whether the item unlocks at the player's level so the
				// number can be drawn accordingly; required-item rows always pass true.
				if (((cellFlags[i] >> 8) & 15) == 0) {
					hasEnough = ingredients[idx].isUnlockedAt(((Actor) game.player).level);
				} else {
					hasEnough = true;
				}
				canvas.drawItemText(String.valueOf(power), textX, 33 + GameUiHelper.cellWidth * (i - startIdx), g,
						lineColors[i], hasEnough);
				textX += 30;
				// A focused item row gets the bottom label, since key 48 opens that item's detail.
				if (i == focusIndex) {
					UiPainter.drawCenterBottom("\u8be6\u60c5", g);
				}
			}

			if (!StringUtil.isEmpty(lineLabels[i])) {
				if (i == focusIndex) {
					// The highlight block extends 1 px beyond the text on each side.
					UiPainter.queueBlock(textX - 1, 33 + GameUiHelper.cellWidth * (i - startIdx) - 1,
							GameUiHelper.smallFont.stringWidth(lineLabels[i]) + 2, GameUiHelper.cellWidth + 2);
				}
				UiPainter.drawText(lineLabels[i], textX, 33 + GameUiHelper.cellWidth * (i - startIdx),
						GameUiHelper.topLeft, -1, lineColors[i], g);
			}
		}
	}

	/**
	 * Returns -1000 when the tap needs no key action, or -5, the confirm code in `onKey`, when the
	 * tap lands on the cell already selected; only the grid state responds.
	 */
	public final int handlePointer() {
		int action = -1000;
		switch (state) {
			case 1: // 制作选项
				int mx = Input.pointerX;
				int my = Input.pointerY;
				if (Input.containsArea(gridX, gridY, gridCellWidth, gridHeight)) {
					// Column plus row times columns: with `gridX` 30, a step of 115, x 260 and a
					// row step of 40 with a y offset of 45, this gives 2 + 1*4 = 6. A tap past the
					// last cell selects cell `itemCount - 1`.
					byte idx = (byte) ((mx - gridX) / gridStepX + ((my - gridY) / gridStepY) * columns);
					if (idx >= itemCount) {
						idx = (byte) (itemCount - 1);
					}
					if (idx == cursorIndex) {
						action = -5;
					} else
						cursorIndex = idx;
				}
				break;
		}
		return action;
	}

	private void paintDetailPage(Graphics g) {
		UiPainter.drawBottomText("\u8be6\u60c5", g);
		paintLines(g);
	}

	private void paintDetailPanel(Graphics g) {
		UiPainter.drawBottomText("\u8be6\u60c5", g);
		paintLines(g);
	}

	private void handleSoftKey(int key) {
		// Keys are ignored while the canvas is busy.
		if (canvas.isBusy()) {
			return;
		}
		switch (key) {
			case -2:
				// Up and down wrap around all detail lines.
				focusIndex = (byte) (++focusIndex % lineLabels.length);
				return;

			case -7:
				// Returning with false keeps the list popup and data of the saved state.
				clearLists();
				setState(savedState, false);
				focusIndex = 0;
				return;

			case -1:
				focusIndex = (byte) ((--focusIndex + lineLabels.length) % lineLabels.length);
				return;

			case 48:
				if (((cellFlags[focusIndex] >> 12) & 15) == 0) {
					return;
				}
				byte flagType = (byte) ((cellFlags[focusIndex] >> 8) & 15);
				// The byte cast keeps the low 8 bits, the item index stored by `setLine`.
				byte idx = (byte) cellFlags[focusIndex];
				if (flagType == 0) {
					game.showItemDetail(this.ingredients[idx]);
				} else {
					game.showItemDetail(this.outputs[idx]);
				}
		}
	}

	/**
	 * Handles reply 457: subtype 1 reports a craft result, 0 a message, and anything else opens
	 * the confirm prompt in state 5 with `optionIndex` reset.
	 */
	private void handleUpdate() {
		handleEvent((byte) 0);
		byte subType = buffer.readByte();
		if (subType == 1) {
			short currentLevel = buffer.readShort();
			lineLabels[0] = "现有材料可制造:" + currentLevel;
			byte resultCount = buffer.readByte();
			if (resultCount > 0) {
				byte resultId = buffer.readByte();
				ItemEntry resultItem = game.readItem(false);
				// The new item goes into the bag under the received ID, and its name is shown in a
				// colour chosen by `slot + 17`.
				game.bag.addItem(resultItem, resultId);
				String mStr = "获得 <#|c=" + (resultItem.slot + 17) + "|a=|$>" + resultItem.name + "</#>";
				// the name is in markup (its quality colour): the toast that lays markup out
				game.messages.addWarning(mStr);
			}
			byte ingredientCount = buffer.readByte();
			// The rewritten rows are the last ones; if the last line starts with the given prefix
			// it is not one of them, and the start moves back one. With 7 lines, 2 rows and no
			// such line, rows 5 and 6 are rewritten.
			int mlist = lineLabels.length - ingredientCount;
			if (lineLabels[lineLabels.length - 1].startsWith("\u5269\u4f59")) {
				mlist--;
			}
			for (byte i = 0; i < ingredientCount; i++) {
				// Only the number before the slash changes: "(3/5)" with a new value of 1 becomes
				// "(1/5)". The second short is read and dropped.
				short requiredCount = buffer.readShort();
				buffer.readShort();
				String[] mstr;
				(mstr = StringUtil.split(lineLabels[mlist + i], "("))[1] = "(" + requiredCount + "/"
						+ StringUtil.split(mstr[1], "/")[1];
				lineLabels[mlist + i] = mstr[0] + mstr[1];
			}
			byte priceCount = buffer.readByte();
			MenuTable priceTable = getTable(0);
			// The list table and `levels` are updated together, so the list and the next detail
			// header show the new counts.
			for (byte i = 0; i < priceCount; i++) {
				short price = buffer.readShort();
				priceTable.setCellText((short) i, 1, String.valueOf(price));
				levels[i] = (byte) price;
			}
			// False keeps `savedState`, so back still returns to the list.
			setState((byte) 3, false);
		} else if (subType == 0) {
			showText(buffer.readString());
		} else {
			setState((byte) 5, true);
		}
	}

	/**
	 * Handles reply 453: the row arrays and the list state are only replaced when at least one row
	 * arrives; otherwise the current state stays.
	 */
	private void requestDetail() {
		handleEvent((byte) 0);
		if (buffer.readBoolean()) {
			pageCount = buffer.readByte();
			byte resultCount = buffer.readByte();
			if (resultCount > 0) {
				itemIds = new int[resultCount];
				names = new String[resultCount];
				levels = new byte[resultCount];

				for (int i = 0; i < resultCount; i++) {
					itemIds[i] = buffer.readInt();
					names[i] = buffer.readString();
					levels[i] = buffer.readByte();
				}
				setState((byte) 2, true); // 跳转到物品选择状态
			}
		} else {
			showText(buffer.readString());
		}
	}

	private void setState(byte newState, boolean resetData) {
		// With false only `state` changes. With true the target's data is rebuilt, and entering 3
		// or 8 first records the current state for the back key.
		if (resetData) {
			switch (newState) {
				case 3:
				case 8: // 记住返回时的状态
					this.savedState = state;
					break;
			}
			switch (newState) {
				case STATE_SKILL_LIST:
					itemNames = null;
					icons = null;
					showPopup("/data/ui/commList2.bin");
					MenuTable menu = (MenuTable) popup.getElement((byte) 0);
					menu.setTitle(new String[] { "\u540d\u79f0", "\u7b49\u7ea7" }); // 名称、等级
					short colWidthb = (short) (((Widget) menu).width >> 1);
					menu.setColumnWidths(
							new short[] { colWidthb, (short) (((Widget) menu).width - colWidthb) },
							((Widget) menu).width);
					// One row per `extraTexts` entry, so reply 588 must have arrived before the
					// skill menu opens.
					String[][] rowDatab = new String[extraTexts.length][menu.getColumnCount()];
					for (int i = 0; i < rowDatab.length; i++) {
						rowDatab[i][0] = actionNames[i];
						rowDatab[i][1] = extraTexts[i];
					}
					menu.setRowsFromText(null, rowDatab, null, null);
					popup.moveTo(((Widget) menu).anchor);
					popup.pendingDirection = Stage.HOLD_FLAG;
					popup.layout();
					break;

				case STATE_CRAFT_GRID:
					switch (category) {
						case 0: // 打造：装备部位
							// Category 0 loads the slot picture and lays out 11 cells in 4
							// columns; categories 1 and 2 use 3 cells in one column with their own
							// icons.
							GameUiHelper.tempImage = ImageLoader.loadImage("/ui/outfitPos.png");
							itemNames = slotNames;
							columns = 4;
							break;
						case 1: // 炼丹
						case 2: // 材料合成
							int catIndex = category - 1;
							itemNames = categoryNames[catIndex];
							columns = 1;
							icons = new Image[imageIds[catIndex].length];
							for (int i = 0; i < imageIds[catIndex].length; i++) {
								icons[i] = ImageLoader.loadIcon(imageIds[catIndex][i]);
							}
							break;
					}
					cursorIndex = 0;
					itemCount = (byte) itemNames.length;
					break;

				case STATE_ITEM_LIST:
					showPopup("/data/ui/commList2.bin");
					menu = (MenuTable) popup.getElement((byte) 0);
					menu.setTitle(new String[] { "\u540d\u79f0", "\u53ef\u5236\u9020\u6570\u91cf" }); // 名称、可制造数量
					colWidthb = (short) (((Widget) menu).width >> 1);
					// Here the first column takes the remainder; width 301 gives 151 and 150, the
					// reverse of the skill menu.
					menu.setColumnWidths(
							new short[] { (short) (((Widget) menu).width - colWidthb), colWidthb },
							((Widget) menu).width);
					rowDatab = new String[names.length][menu.getColumnCount()];
					for (int i = 0; i < rowDatab.length; i++) {
						rowDatab[i][0] = names[i];
						rowDatab[i][1] = String.valueOf(levels[i]);
					}
					menu.setRowsFromText(null, rowDatab, null, null);
					popup.moveTo(((Widget) menu).anchor);
					popup.pendingDirection = Stage.HOLD_FLAG;
					popup.layout();
					break;

				case STATE_DETAIL: // 状态3
				case STATE_ALT_DETAIL: // 状态8
					this.savedState = state;
					break;

				case STATE_SELL_PROMPT: // 状态5
					optionIndex = 0;
					break;

				default:
					// 无额外数据处理
					break;
			}
		}
		state = newState;
	}

	protected final void resetPanels() {
		// Drops every array this screen holds after the base reset, so any later state needs fresh
		// replies.
		super.resetPanels();
		extraTexts = null;
		itemNames = null;
		icons = null;
		clearData();
		clearLists();
	}

	/**
	 * Only returns paging to the first page; `mode` is not read.
	 */
	public final void resetPage(byte mode) {
		selectedIndex = 0;
	}

}
