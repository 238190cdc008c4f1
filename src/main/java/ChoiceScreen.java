/*
 * A scrolling text panel whose wrapped text can hold links. cursor indexes the selected link and
 * is -1 when the text has none. scroll is the last visible row, so the rows shown run from scroll
 * - visibleRows + 1 to scroll. The up and down keys move scroll and cursor together so the
 * selected link stays in view. Soft keys either send the selected link's choice or the panel's own
 * pendingId message, guided by flag bits. mode picks the layout, and mode 3 ignores soft keys when
 * there are no links.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen {
	private ListModel list;
	int cursor = 0;
	int lastIndex;
	private String title;
	private int width;
	private int height;
	private int x;
	private int y;
	private int visibleRows;
	int selected;
	private int scroll;
	String okLabel;
	String backLabel;
	int pendingId;
	byte buttonFlags;
	byte[] payload;
	GameApp owner;
	byte mode;

	public ChoiceScreen(String title, String text, int color, GameApp owner, byte mode) {
		this.selected = -1;
		this.scroll = 5;
		this.width = 310;
		this.height = 460;
		this.y = GameUiHelper.listStartX + 5;
		// With a cell of 20 this gives (310 - 70) / 20 = 12 rows; mode 1 gives 250 / 20 = 12.
		this.visibleRows = (this.width - 28 - 32 - 10) / GameUiHelper.cellWidth;
		this.okLabel = "确定";
		this.backLabel = "返回";
		this.buttonFlags = 0;
		this.pendingId = 0;
		this.mode = 0;
		this.x = GameUiHelper.screenHeight - 36 - this.width >> 1;
		this.mode = mode;
		if (mode == 1) {
			this.height = 460;
			this.width = 250;
			this.y = GameUiHelper.listStartX + 5;
			this.x = 32;
			this.visibleRows = this.width / GameUiHelper.cellWidth;
		}

		this.title = title;
		this.owner = owner;
		// The wrap width comes from the height field: 460 - 34 = 426.
		this.list = new ListModel(text, color, (short) (this.height - 14 - 20));
		if (this.list.linkRanges.length == 0) {
			this.cursor = -1;
		}

		// Starting scroll at visibleRows - 1 makes the first window show rows 0 onwards.
		this.scroll = this.visibleRows - 1;
	}

	public final void handleKey(int key) {
		switch (key) {
			case -7:
				if (this.cursor != -1) {
					this.sendChoice(((short[]) this.list.linkList.elementAt(this.cursor))[1],
						(String[]) this.list.linkTargets.elementAt(this.cursor), false);
				} else {
					if (this.mode == 3) {
						return;
					}

					if (this.backLabel != null) {
						// Without links, the back key's bits are: bit 5 clears dialogShown, bit 3
						// sends the plain reply, and bit 1 makes that reply enter the wait state.
						if ((buttonFlags >> 5 & 1) == 1) {
							owner.dialogShown = false;
						}

						if ((buttonFlags >> 3 & 1) == 1) {
							this.sendPlain(false, (buttonFlags >> 1 & 1) == 1);
						}
					}
				}
				break;
			case -6:
			case -5:
				if (this.cursor != -1) {
					this.sendChoice(((short[]) this.list.linkList.elementAt(this.cursor))[1],
						(String[]) this.list.linkTargets.elementAt(this.cursor), true);
				} else {
					if (this.mode == 3) {
						return;
					}

					if (this.okLabel != null) {
						// The confirm keys use bits 4, 2 and 0 in the same roles.
						if ((buttonFlags >> 4 & 1) == 1) {
							this.owner.dialogShown = false;
						}

						if ((buttonFlags >> 2 & 1) == 1) {
							this.sendPlain(true, ((buttonFlags & 1) == 1));
						}
					}
				}
				break;
			case -4:
			case -2:
				// Rows are scrolled only while more text lies below; past that point the key just
				// moves to the next link.
				if (this.scroll < list.getLineOffset() - 1) {

					if (this.cursor == -1) {
						++this.scroll;
						return;
					}

					if (this.cursor >= this.list.linkRanges.length - 1) {
						++this.scroll;
						return;
					}

					int rowIndex = ((Integer) this.list.linkRanges[this.cursor + 1].firstElement()).intValue();
					// Index 3 of a draw command holds its row; here it is the first row of the
					// next link.
					int row = ((int[]) this.list.drawCommands.elementAt(rowIndex))[3];
					if (this.scroll > this.visibleRows - 1) {
						if (row > this.scroll + 1) {
							++this.scroll;
							return;
						}

						++this.cursor;
						// Selecting a link scrolls to the row of its last command so the whole
						// link is visible.
						this.scroll = ((int[]) this.list.drawCommands.elementAt(((Integer) this.list.linkRanges[this.cursor].lastElement()).intValue()))[3];
						return;
					}

					// On the first page a next link still below scroll costs one row of scrolling.
					// For example, with scroll 11 a link starting on row 11 is selected at once,
					// and scroll jumps to its last row, e.g. 12.
					if (row > this.scroll) {
						++this.scroll;
						return;
					}

					++this.cursor;
					if (row >= this.visibleRows - 1) {
						this.scroll = ((int[]) this.list.drawCommands.elementAt(((Integer) this.list.linkRanges[this.cursor].lastElement()).intValue()))[3];
						return;
					}
				} else if (this.cursor != -1 && this.cursor < this.list.linkRanges.length - 1) {
					++this.cursor;
					return;
				}
				break;
			case -3:
			case -1:
				if (this.scroll > this.visibleRows - 1) {
					if (this.cursor == -1) {
						--this.scroll;
						return;
					} else {
						if (this.cursor > 0) {
							// Here row is the last row of the previous link.
							int rowIndex = ((Integer) this.list.linkRanges[this.cursor - 1].lastElement()).intValue();
							int row = ((int[]) this.list.drawCommands.elementAt(rowIndex))[3];
							if (this.scroll > this.visibleRows - 1) {
								// If that link lies above the window top, only one row is scrolled
								// back; otherwise it is selected.
								if (row < this.scroll - this.visibleRows) {
									--this.scroll;
									return;
								}

								--this.cursor;
								// Rows up to 5 snap back to the first page.
								this.scroll = row > 5 ? row : this.visibleRows - 1;
								return;
							}

							--this.cursor;
							this.scroll = row > 5 ? row : this.visibleRows - 1;
							return;
						}

						--this.scroll;
						return;
					}
				}

				if (this.cursor != -1 && this.cursor > 0) {
					--this.cursor;
					return;
				}
				break;
		}

	}


	public final void paint(Graphics g) {

		if (this.mode == 0 || this.mode == 3) {
			UiPainter.drawHeaderBox(g, this.title, this.y, this.x, GameUiHelper.screenWidth - (this.y << 1), this.width);
			// For example, visibleRows 12 and scroll 15 draw rows 4 to 15; a scroll below 12 draws
			// rows 0 to 11.
			int firstRow = this.scroll - (this.visibleRows - 1) < 0 ? 0 : this.scroll - (this.visibleRows - 1);
			int lastRow = this.scroll < this.visibleRows ? this.visibleRows - 1 : this.scroll;
			this.list.draw(this.y + 5, this.x + 28 + 5, firstRow, lastRow, g, this.cursor, false);
			// The scroll bar is given the line count minus the shown span, plus the first shown
			// row.
			UiPainter.drawScrollBar(this.list.getLineOffset() - (lastRow - firstRow), 1, firstRow, this.y + this.height - 28, this.x + 28 + 5, (lastRow - firstRow + 1) * GameUiHelper.cellWidth, g);
		} else {
			int firstRow;
			int lastRow;
			if (this.mode == 1) {
				UiPainter.drawBottomText(this.title, g);
				firstRow = this.scroll - (this.visibleRows - 1) < 0 ? 0 : this.scroll - (this.visibleRows - 1);
				lastRow = this.scroll < this.visibleRows ? this.visibleRows - 1 : this.scroll;
				this.list.draw(this.y, this.x + 5, firstRow, lastRow, g, this.cursor, false);
				UiPainter.drawScrollBar(this.list.getLineOffset() - (lastRow - firstRow), 1, firstRow, this.y + this.height - 28, this.x + 5, (lastRow - firstRow + 1) * GameUiHelper.cellWidth, g);
			} else {
				if (this.mode == 2) {
					firstRow = this.scroll - (this.visibleRows - 1) < 0 ? 0 : this.scroll - (this.visibleRows - 1);
					lastRow = this.scroll < this.visibleRows ? this.visibleRows - 1 : this.scroll;
					this.list.draw(this.y + 5, this.x + 3, firstRow, lastRow, g, this.cursor, false);
					UiPainter.drawScrollBar(this.list.getLineOffset() - (lastRow - firstRow), 1, firstRow, this.y + this.height - 28, this.x + 3, (lastRow - firstRow + 1) * GameUiHelper.cellWidth, g);
				}

			}
		}
	}

	/**
	 * args[0] is parsed as a flag byte with the same bit meanings as buttonFlags, and args[1] is
	 * written into the reply. Returns false when args is null or no send bit is set. Otherwise it
	 * sends the confirm flag, args[1], a length byte and payload under the link's message id.
	 */
	private boolean sendChoice(int messageId, String[] args, boolean confirm) {
		byte shouldSend = 0;
		if (args != null) {
			byte flags = Byte.parseByte(args[0]);
			if (confirm) {
				if ((flags >> 4 & 1) == 1) {
					this.owner.dialogShown = false;
				}

				if ((flags >> 2 & 1) == 1) {
					shouldSend = 1;
				}

				if ((flags & 1) == 1) {
					this.owner.setWaiting(GameApp.WAIT_REQUEST);
				}
			} else {
				if ((flags >> 5 & 1) == 1) {
					this.owner.dialogShown = false;
				}

				if ((flags >> 3 & 1) == 1) {
					shouldSend = 1;
				}

				if ((flags >> 1 & 1) == 1) {
					this.owner.setWaiting(GameApp.WAIT_REQUEST);
				}
			}

			if (shouldSend != 0) {
				this.owner.outputBuffer.reset();
				this.owner.outputBuffer.writeBoolean(confirm);
				this.owner.outputBuffer.writeString(args[1]);
				if (this.payload == null) {
					this.owner.outputBuffer.writeByte((byte) 0);
				} else {
					// The length is written as a single byte.
					this.owner.outputBuffer.writeByte((byte) this.payload.length);

					for (byte i = 0; i < this.payload.length; ++i) {
						this.owner.outputBuffer.writeByte(this.payload[i]);
					}
				}

				return this.owner.connection.send(messageId, this.owner.outputBuffer.toByteArray());
			}
		}

		return false;
	}

	/**
	 * Writes the same layout as sendChoice but without the string, and sends it under pendingId.
	 */
	private boolean sendPlain(boolean confirm, boolean close) {
		if (close) {
			this.owner.setWaiting(GameApp.WAIT_REQUEST);
		}

		this.owner.outputBuffer.reset();
		this.owner.outputBuffer.writeBoolean(confirm);
		this.owner.outputBuffer.writeByte((byte) this.payload.length);

		for (byte i = 0; i < this.payload.length; ++i) {
			this.owner.outputBuffer.writeByte(this.payload[i]);
		}

		return this.owner.connection.send(this.pendingId, this.owner.outputBuffer.toByteArray());
	}
}
