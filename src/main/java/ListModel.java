/*
 * Lays out marked-up text as wrapped lines with a colour per segment and underlined link runs.
 * Parsing goes one input line at a time. Text outside "<#...$>text</#>" tags uses the default
 * colour, and a tag's "|c=" index and "|a=" action give its segment a colour and an optional link
 * entry. layoutLines then wraps each line and emits one draw command per wrapped piece, holding x
 * offset, y, colour and logical line. lineOffset carries the running line count across input
 * lines. draw paints the commands within a window of logical lines and underlines link pieces.
 * clear nulls the collections, after which draw can no longer run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.data.Catalog;

public final class ListModel
{
	private String text = "";

	private String[] segments = null;

	/**
	 * Entries are {segment index, colour}. Layout reads only the colour.
	 */
	private int[][] segmentColors = null;

	/**
	 * Entries are {segment index, action id} for the current line's linked segments.
	 */
	private short[][] linkIndexes = null;

	/**
	 * Collects every line's link entries, in parse order.
	 */
	Vector linkList = new Vector();

	/**
	 * Holds one element per parsed action: either null or a two-string target pair.
	 */
	Vector linkTargets = new Vector();

	private short[][] segmentRanges = null;

	private short wrapWidth = 0;

	private int lineOffset = 0;

	public int highlight = 0;

	private int color;

	private int cursor = 0;

	private int segmentStart = 0;

	private int tagStart = 0;

	private Vector pendingSegments = new Vector();

	private Vector pendingLinks = new Vector();

	private Vector pendingLinkTargets = new Vector();

	private Vector lineTexts = new Vector();

	Vector drawCommands = new Vector();

	/**
	 * One vector per linked segment, holding Integer indexes into drawCommands and lineTexts in
	 * ascending order.
	 */
	Vector[] linkRanges;

	private Vector linkGroups = new Vector();

	public ListModel(String text, int color, short wrapWidth)
	{
		this.wrapWidth = wrapWidth;
		this.color = color;
		parse(text);
		this.highlight = 0;
	}

	private void parse(String text)
	{
		String[] lines = StringUtil.split(StringUtil.normalize(text), "\r\n");
		int lineCount = null == lines ? 0 : lines.length;

		for (byte i = 0; i < lineCount; i++)
		{
			// Per-line state is reset here. The pending vectors are emptied at the end of each
			// tagged line instead.
			this.text = "";
			this.segments = null;
			this.segmentColors = null;
			this.linkIndexes = null;
			this.segmentRanges = null;
			this.cursor = 0;
			this.segmentStart = 0;
			this.tagStart = 0;

			if (lines[i].indexOf("<#") == -1)
			{
				this.text = lines[i];
			}
			else
			{
				// Each pass finds the next "<#" from cursor. Text before it becomes a
				// default-coloured segment, and parseTag moves cursor past "</#>". When no tag is
				// left, cursor becomes -1 and the loop ends.
				while (this.cursor != -1)
				{
					this.tagStart = lines[i].indexOf("<#", this.cursor);

					if (this.tagStart != -1)
					{
						if (this.tagStart > this.segmentStart) {
							addLinkIndex(this.color);
							this.pendingSegments.addElement(
									lines[i].substring(this.segmentStart, this.tagStart));
							parseTag(lines[i]);
						} else {
							parseTag(lines[i]);
						}

					}
					else
					{
						this.cursor = this.tagStart;
					}
				}

				// Text after the last tag becomes a final default-coloured segment.
				if (this.segmentStart < lines[i].length())
				{
					addLinkIndex(this.color);
					this.pendingSegments.addElement(
							lines[i].substring(this.segmentStart, lines[i].length()));
				}

				this.segments = new String[this.pendingSegments.size()];
				this.segmentRanges = new short[this.pendingSegments.size()][2];

				// Segments are joined into text, and each one records its inclusive character
				// range. Example: "ab" and "cde" give "abcde" with ranges [0,1] and [2,4].
				for (int j = 0; j < this.pendingSegments.size(); j++)
				{
					this.segments[j] = (String) this.pendingSegments.elementAt(j);

					this.text = new StringBuffer().append(this.text).append(this.segments[j]).toString();
					this.segmentRanges[j][0] = (short) (this.text.length() - this.segments[j].length());
					this.segmentRanges[j][1] = (short) (this.text.length() - 1);
				}

				this.segmentColors = new int[this.pendingLinks.size()][];
				for (int j = 0; j < this.pendingLinks.size(); j++)
				{
					this.segmentColors[j] = (int[]) this.pendingLinks.elementAt(j);
				}

				this.linkIndexes = new short[this.pendingLinkTargets.size()][];
				for (int j = 0; j < this.pendingLinkTargets.size(); j++)
				{
					this.linkIndexes[j] = (short[]) this.pendingLinkTargets.elementAt(j);
					this.linkList.addElement(this.linkIndexes[j]);
				}

				this.pendingSegments.removeAllElements();
				this.pendingLinks.removeAllElements();
				this.pendingLinkTargets.removeAllElements();
			}

			// Layout must run before lineOffset grows, because its commands use lineOffset as this
			// line's base.
			layoutLines();

			// Wraps again with the same width, so the added count matches the lines layoutLines
			// produced.
			this.lineOffset += StringUtil.normalizeLines(StringUtil.wrap(this.text, this.wrapWidth)).length;
		}

		this.linkRanges = new Vector[this.linkGroups.size()];
		for (int i = 0; i < this.linkRanges.length; i++)
		{
			this.linkRanges[i] = (Vector) this.linkGroups.elementAt(i);
		}

		this.linkGroups.removeAllElements();
		this.segments = null;
		this.segmentColors = null;
		this.linkIndexes = null;
		this.segmentRanges = null;
	}

	public final int getLineOffset()
	{
		return this.lineOffset;
	}

	/**
	 * Parses one tag starting at tagStart. It adds the colour entry, the optional link entry and
	 * the link text segment, then moves cursor and segmentStart past the closing "</#>".
	 */
	private void parseTag(String text)
	{
		final int tagClose = text.indexOf("</#>", this.cursor);

		int tagEnd;
		if (tagClose < 0)
		{
			// A missing close tag is appended to a local copy only, so the tag runs to the end of
			// the line.
			text = new StringBuffer().append(text).append("</#>").toString();
			tagEnd = text.indexOf("</#>", this.cursor);
		}
		else
		{
			tagEnd = tagClose;
		}

		if (tagEnd > 0)
		{
			// Without "$>" no segment is added, but cursor still skips past the close, so the
			// tag's text is dropped.
			int linkEnd = text.indexOf("$>", this.cursor);
			if (linkEnd > 0)
			{
				// Each attribute value must end with "|". Example: "|c=2|a=7@x@y|" gives colour
				// colorTable[2], action 7 and target {"x","y"}.
				String s = text.substring(this.tagStart + 2, linkEnd);

				int tagClose2 = linkEnd;

				int[] tagInfo = new int[2];
				// 判斷 |c= 和 |a= 的位置
				int colorFlagPos = s.indexOf("|c=");
				int actionFlagPos = s.indexOf("|a=");

				// 沒有 |c= 也沒有 |a=，表示這是 null
				if (colorFlagPos == -1 && actionFlagPos == -1)
				{
					tagInfo = null;
				}
				else
				{
					if (colorFlagPos == -1)
					{
						tagInfo[0] = -1;
					}
					else
					{
						int nextPipePos = s.indexOf("|", colorFlagPos + 3);
						if (nextPipePos == -1)
						{
							tagInfo[0] = -1;
						}
						else
						{
							// 取出 color index (int)
							int colorIndex = Integer.parseInt(s.substring(colorFlagPos + 3, nextPipePos), 10);
							if ((colorIndex >= 0) && (colorIndex < Catalog.colorTable.length))
							{
								colorIndex = Catalog.colorTable[colorIndex];
							}
							else
							{
								// An out-of-range index falls back to the literal colour 17.
								colorIndex = 17;
							}
							tagInfo[0] = colorIndex;
						}
					}

					if (actionFlagPos == -1)
					{
						tagInfo[1] = -1;
					}
					else
					{
						int nextPipePos = s.indexOf("|", actionFlagPos + 3);
						if (nextPipePos == -1)
						{
							tagInfo[1] = -1;
						}
						else
						{
							// 取出action index (String)
							String[] actionInfo = StringUtil.split(s.substring(actionFlagPos + 3, nextPipePos),
									"@");
							// An empty action maps to id 0 with a null target (split gives one
							// empty part for "a=|").
							if (actionInfo == null || actionInfo[0].length() == 0)
							{
								tagInfo[1] = 0;
								this.linkTargets.addElement(null);
							}
							else
							{
								// When two "@" parts follow the id, the second and third parts form
								// the target pair.
								if (actionInfo.length > 2)
								{
									String[] linkUrl = new String[2];
									linkUrl[0] = actionInfo[1];
									linkUrl[1] = actionInfo[2];
									this.linkTargets.addElement(linkUrl);
								}
								else
								{
									this.linkTargets.addElement(null);
								}

								// The target is added before the id is parsed, so a bad id still
								// leaves a target entry behind.
								tagInfo[1] = Integer.parseInt(actionInfo[0]);
							}
						}
					}
				}

				if (tagInfo != null)
				{
					if (tagInfo[0] != -1)
					{
						addLinkIndex(tagInfo[0]);
					}
					else
					{
						addLinkIndex(this.color);
					}

					// The link entry records the index the link text is about to take, which is
					// the same index addLinkIndex just recorded.
					if (tagInfo[1] != -1)
					{
						short[] linkEntry = new short[2];
						linkEntry[0] = (short) this.pendingSegments.size();
						linkEntry[1] = (short) tagInfo[1];
						this.pendingLinkTargets.addElement(linkEntry);
					}
				}
				else
				{
					addLinkIndex(this.color);
				}

				// 取出連結用的文字
				this.pendingSegments.addElement(
						text.substring(tagClose2 + 2, tagEnd));
			}

			this.segmentStart = (this.cursor = tagEnd + 4);
		}
	}

	private void addLinkIndex(int colorIndex)
	{
		final int[] entry = new int[2];
		// Records the index of the segment about to be added. Every pendingSegments add is
		// preceded by one call here, which keeps colour entries aligned with their segments.
		entry[0] = this.pendingSegments.size();
		entry[1] = colorIndex;
		this.pendingLinks.addElement(entry);
	}

	private void layoutLines()
	{
		// 沒有顏色變化，單純換行
		if (this.segmentRanges == null)
		{
			final String[] wrapLines = StringUtil.normalizeLines(StringUtil.wrap(this.text, this.wrapWidth));
			for (byte j = 0; j < wrapLines.length; j++)
			{
				this.lineTexts.addElement(wrapLines[j]);

				// draw command: {x, y, color, logicalLine}
				final int[] cmd = new int[4];
				cmd[0] = 0;
				// cellWidth serves as the line height, so y = (wrapped line + lineOffset) *
				// cellWidth.
				cmd[1] = (j + this.lineOffset) * GameUiHelper.cellWidth;
				cmd[2] = this.color;
				cmd[3] = j + this.lineOffset;
				this.drawCommands.addElement(cmd);
			}
		}
		// 有顏色變化
		else
		{
			int segCount = this.segmentRanges.length;

			// 依換行規則建立每段 [start, end] 索引對應
			final String[] wrappedLines = StringUtil.wrap(this.text, this.wrapWidth);
			// These are the inclusive character ranges of the wrapped lines, which assumes wrap
			// keeps every character. Example: "abc" and "de" give [0,2] and [3,4].
			final short[][] lineRanges = new short[wrappedLines.length][2];
			for (int j = 0; j < wrappedLines.length; j++)
			{
				if (j == 0)
				{
					lineRanges[j][0] = 0;
					lineRanges[j][1] = (short) (wrappedLines[j].length() - 1);
				}
				else
				{
					lineRanges[j][0] = (short) (lineRanges[j - 1][1] + 1);
					lineRanges[j][1] = (short) (lineRanges[j][0] + wrappedLines[j].length() - 1);
				}
			}

			// 每一個 segment 各自套不同顏色；但換行由系統決定
			for (int seg = 0; seg < segCount; seg++)
			{
				int linkIdx = -1;

				// Linear search for the link entry that belongs to this segment.
				for (int j = 0; j < this.linkIndexes.length; j++)
				{
					if (seg == this.linkIndexes[j][0])
					{
						linkIdx = j;
						break;
					}
				}

				Vector linkCmds = null;
				if (linkIdx != -1)
				{
					linkCmds = new Vector();
				}

				if (this.segmentRanges[seg][0] != -1)
				{
					// 計算這個 segment 會跨幾行
					final short lineIndex0 = ImageLoader.findLine(lineRanges, this.segmentRanges[seg][0]);
					final short lineOffset0 = (short) (this.segmentRanges[seg][0] - lineRanges[lineIndex0][0]);
					final short lineIndex1 = ImageLoader.findLine(lineRanges, this.segmentRanges[seg][1]);

					// 沒有跨行
					if (lineIndex0 == lineIndex1)
					{
						this.lineTexts.addElement(this.segments[seg]);

						final int[] cmd = new int[4];
						if (lineOffset0 == 0)
						{
							cmd[0] = 0;
							cmd[1] = (lineIndex0 + this.lineOffset) * GameUiHelper.cellWidth;
							cmd[2] = this.segmentColors[seg][1];
						}
						else
						{
							final String prefix = this.text.substring(lineRanges[lineIndex0][0],
									this.segmentRanges[seg][0]);
							// When the segment starts mid-line, x is the smallFont width of the
							// text from the line start up to the segment.
							cmd[0] = GameUiHelper.smallFont.stringWidth(prefix);
							cmd[1] = (lineIndex0 + this.lineOffset) * GameUiHelper.cellWidth;
							cmd[2] = this.segmentColors[seg][1];
						}

						cmd[3] = lineIndex0 + this.lineOffset;
						if (linkIdx != -1)
						{
							linkCmds.addElement(new Integer(this.drawCommands.size()));
						}
						this.drawCommands.addElement(cmd);
					}
					// 有跨行
					else
					{
						// 計算此 segment 會跨幾行
						final int lineCount = lineIndex1 - lineIndex0 + 1;
						final String[] lines = new String[lineCount];

						for (int k = 0; k <= lineCount - 1; k++)
						{
							// 第一行
							if (k == 0)
							{
								lines[k] = this.text.substring(this.segmentRanges[seg][0],
										lineRanges[lineIndex0][1] + 1);

								final int[] cmd = new int[4];
								if (lineOffset0 == 0)
								{
									cmd[0] = 0;
									cmd[1] = (lineIndex0 + this.lineOffset) * GameUiHelper.cellWidth;
									cmd[2] = this.segmentColors[seg][1];
								}
								else
								{
									final String prefix = this.text.substring(lineRanges[lineIndex0][0],
											this.segmentRanges[seg][0]);
									cmd[0] = GameUiHelper.smallFont.stringWidth(prefix);
									cmd[1] = (lineIndex0 + this.lineOffset) * GameUiHelper.cellWidth;
									cmd[2] = this.segmentColors[seg][1];
								}

								cmd[3] = lineIndex0 + this.lineOffset;
								if (linkIdx != -1)
								{
									linkCmds.addElement(new Integer(this.drawCommands.size()));
								}
								this.drawCommands.addElement(cmd);
							}

							// 最後一行
							else if (k == lineCount - 1)
							{
								lines[k] = this.text.substring(lineRanges[lineIndex1][0],
										this.segmentRanges[seg][1] + 1);

								final int[] cmd = new int[4];

								cmd[0] = 0;
								cmd[1] = (lineIndex1 + this.lineOffset) * GameUiHelper.cellWidth;
								cmd[2] = this.segmentColors[seg][1];
								cmd[3] = lineIndex1 + this.lineOffset;
								if (linkIdx != -1)
								{
									linkCmds.addElement(new Integer(this.drawCommands.size()));
								}
								this.drawCommands.addElement(cmd);
							}

							// 中間行
							else
							{
								lines[k] = this.text.substring(lineRanges[lineIndex0 + k][0],
										lineRanges[lineIndex0 + k][1] + 1);

								final int[] cmd = new int[4];

								cmd[0] = 0;
								cmd[1] = (lineIndex0 + k + this.lineOffset) * GameUiHelper.cellWidth;
								cmd[2] = this.segmentColors[seg][1];
								cmd[3] = lineIndex0 + k + this.lineOffset;
								if (linkIdx != -1)
								{
									linkCmds.addElement(new Integer(this.drawCommands.size()));
								}
								this.drawCommands.addElement(cmd);
							}

						}

						// lineTexts must stay index-aligned with drawCommands, because draw reads
						// both by the same index.
						final String[] wrapped = StringUtil.normalizeLines(lines);
						for (byte i = 0; i < wrapped.length; i++)
						{
							this.lineTexts.addElement(wrapped[i]);
						}
					}
				}

				if (linkIdx != -1)
				{
					// One group is added per linked segment, in segment order, which becomes its
					// linkRanges index.
					this.linkGroups.addElement(linkCmds);
				}
			}
		}
	}

	// 畫多行文字
	public final int draw(int x, int y, int startLine, int endLine, Graphics g, int linkIdx, boolean isTowerMode)
	{
		final int xKeep = x;
		final int total = this.lineTexts.size();

		for (int i = 0; i < total; i++)
		{
			final int[] cmd = (int[]) this.drawCommands.elementAt(i);
			// The window is inclusive at both ends, startLine through endLine.
			if (cmd[3] > endLine || cmd[3] < startLine)
			{
				continue;
			}

			if (cmd[2] < 0)
			{
				g.setColor(this.color);
			}
			else
			{
				g.setColor(cmd[2]);
			}

			if (isTowerMode)
			{
				final int logicLine = cmd[3];
				String lineText = "";
				for (int j = 0; j < this.lineTexts.size(); j++)
				{
					final int[] otherCmd = (int[]) this.drawCommands.elementAt(j);
					if (otherCmd[3] == logicLine)
					{
						lineText = new StringBuffer().append(lineText).append((String) this.lineTexts.elementAt(j))
								.toString();
					}
				}
				x = xKeep - (GameUiHelper.smallFont.stringWidth(lineText) >> 1);
			}

			// Subtracting startLine * cellWidth makes startLine draw at y.
			UiPainter.drawEmoteText(g, (String) this.lineTexts.elementAt(i), x + cmd[0],
					y + cmd[1] - GameUiHelper.cellWidth * startLine);

			// A linkIdx of -1 underlines pieces of any link. Otherwise only pieces in that group
			// are underlined, one cellWidth below the piece top.
			if ((linkIdx == -1) ? isLinkActive(i) : isLinkInGroup(i, linkIdx))
			{
				g.setColor(16724737);
				g.drawLine(x + cmd[0], y + cmd[1] + GameUiHelper.cellWidth - GameUiHelper.cellWidth * startLine,
						x + cmd[0] + GameUiHelper.smallFont.stringWidth((String) this.lineTexts.elementAt(i)),
						y + cmd[1] + GameUiHelper.cellWidth - GameUiHelper.cellWidth * startLine);
			}
		}

		// The result counts every piece, not just the window, times cellWidth.
		return total * GameUiHelper.cellWidth;
	}

	private boolean isLinkActive(int line)
	{
		boolean flag = false;
		int linkGroups = this.linkRanges.length;

		for (int i = 0; i < linkGroups; i++)
		{
			int linkId = i;
			if (isLinkInGroup(line, linkId))
			{
				flag = true;
				break;
			}
		}

		return flag;
	}

	private boolean isLinkInGroup(int line, int linkId)
	{
		final int i = 0;
		boolean check = false;
		check = (null != this.linkRanges) && (this.linkRanges.length > 0);
		if (check)
		{
			// The group's indexes are ascending, so this is a range check from the first to the
			// last. A linkId outside linkRanges throws.
			check = (line >= ((Integer) this.linkRanges[linkId].elementAt(i)).intValue())
					&& (line <= ((Integer) this.linkRanges[linkId].lastElement()).intValue());
		}
		return check;
	}

    public final void clear()
    {
        this.pendingLinkTargets = null;
        this.linkRanges = null;
        this.linkTargets = null;
        this.linkList = null;
        this.linkIndexes = null;
        this.linkGroups = null;
        this.segmentColors = null;
        this.segmentRanges = null;
        this.segments = null;
        this.text = null;
        this.lineTexts = null;
        this.drawCommands = null;
    }
}
