/*
 * Builds one block of text: setText prepends a bracketed catalog label and an optional prefix,
 * then layoutText wraps it and splits each keyword occurrence into per-line segments with pixel
 * offset, colour, keyword index and line. paint draws a window of lines in the block's colour,
 * overlays the visible segments in their own colours with an underline, and records the painted
 * area that isHit tests. Keyword, colour, item and flag arrays are sized by the allocate methods;
 * this class only reads their contents.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.data.Catalog;
import game.data.GameConstants;

public final class TextBlock {
    public static byte globalFlag = 0;
    public static long globalTime = 0L;
    /**
     * Indexes both Catalog.labels for the header and Catalog.colors for the default text colour.
     */
    byte paletteIndex;
    /**
     * -1 means no override; any other value is the text colour in paint.
     */
    int customColor = -1;
    boolean highlight = false;
    byte alignment = 0;
    byte spacing = 0;
    short maxLength = -1;
    int offsetX = 0;
    int offsetY = 0;
    String prefix = "";
    byte mode = 3;
    int state = 0;
    String fullText = null;
    String[] lines = null;
    String[] keywords = null;
    ItemEntry[] items = null;
    int[] colors = null;
    int[] itemFlags = null;
    /**
     * Parallel vectors, one element per drawn keyword piece: a short[2] pixel offset {x, y from
     * the block top}, the piece's text, and an int[3] {colour, keyword index, line}.
     */
    private Vector segmentOffsets;
    private Vector segmentTexts;
    private Vector segmentInfo;
    private int frameCount = 0;
    byte alignX = 0;
    byte lineCount = 0;
    byte padding = 2;
    byte scroll = 0;
    public static final int defaultColor;
    private Font font = GameUiHelper.smallFont;
    private int drawX = 0;
    private int drawY = 0;
    /**
     * Width used by isHit; set only by setText, so it stays 0 until then.
     */
    private int maxWidth = 0;
    private int drawHeight = 0;

    public TextBlock() {
        this.segmentOffsets = new Vector();
        this.segmentTexts = new Vector();
        this.segmentInfo = new Vector();
        this.frameCount = 0;
    }

    /**
     * keywords and colors stay parallel: both are allocated, or both cleared for a count of 0 or
     * less.
     */
    public final void allocateKeywords(int count) {
        if (count <= 0) {
            this.keywords = null;
            this.colors = null;
        } else {
            this.keywords = new String[count];
            this.colors = new int[count];
        }

    }

    public final void allocateItems(int count) {
        if (count <= 0) {
            this.items = null;
            this.itemFlags = null;
        } else {
            this.items = new ItemEntry[count];
            this.itemFlags = new int[count];
        }

    }

    /**
     * Gives all four arrays the same length; a count of 0 or less clears them all.
     */
    public final void allocateAll(int count) {
        if (count <= 0) {
            this.items = null;
            this.itemFlags = null;
            this.keywords = null;
            this.colors = null;
        } else {
            this.items = new ItemEntry[count];
            this.itemFlags = new int[count];
            this.keywords = new String[count];
            this.colors = new int[count];
        }

    }

    /**
     * Example: label X, prefix A and text hi give [X]A:hi; the result goes through
     * StringUtil.normalize and is laid out with the small font at the screen width minus 10.
     */
    public final void setText(String text) {
        this.maxWidth = GameUiHelper.screenWidth - 10;
        String header = "[" + Catalog.labels[this.paletteIndex] + "]";
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(header);
        if (!StringUtil.isEmpty(this.prefix)) {
            buffer.append(this.prefix + ":");
        }

        buffer.append(text);
        this.fullText = buffer.toString();
        this.layoutText(StringUtil.normalize(this.fullText), this.maxWidth, GameUiHelper.smallFont);
    }

    /**
     * Keyword positions are indexes into text, and line ranges are built by adding up line
     * lengths, so the segment maths hold only if the wrapped lines joined together have the same
     * characters as text.
     */
    public final void layoutText(String text, int width, Font font) {
        this.font = font;
        this.lines = StringUtil.normalizeLines(StringUtil.wrap(text, width));
        int keywordCount;
        Hashtable nextSearchFrom;
        int[][] ranges;
        if (this.keywords != null) {
            keywordCount = this.keywords.length;
            nextSearchFrom = new Hashtable();
            ranges = new int[keywordCount][2];
            int found = 0;

            int k;
            // Each keyword is searched once. A keyword seen before is searched from just past its
            // first match, so a repeat picks the next occurrence: in [X]sword and sword, two
            // entries of sword get ranges 3..7 and 13..17. A miss leaves start -1 and is skipped
            // below.
            for(k = 0; k < keywordCount; ++k) {
                if (nextSearchFrom.containsKey(this.keywords[k])) {
                    found = Integer.parseInt((String)nextSearchFrom.get(this.keywords[k]));
                    ranges[k][0] = text.indexOf(this.keywords[k], found);
                    ranges[k][1] = ranges[k][0] + this.keywords[k].length() - 1;
                    if (ranges[k][0] != -1) {
                        String previous = (String)nextSearchFrom.get(this.keywords[k]);
                        String next = String.valueOf(ranges[k][1] + 1);
                    }
                } else {
                    found = text.indexOf(this.keywords[k]);
                    ranges[k][0] = found;
                    ranges[k][1] = found + this.keywords[k].length() - 1;
                    if (ranges[k][0] != -1) {
                        nextSearchFrom.put(this.keywords[k], String.valueOf(ranges[k][1] + 1));
                    }
                }
            }

            k = this.lines.length;
            short[][] lineRanges;
            lineRanges = new short[k][2];

            // character range covered by each wrapped line
            for(int line = 0; line < k; ++line) {
                // Inclusive ranges that continue from the previous line: lines abc and de give
                // [0,2] and [3,4], stored as shorts.
                if (line == 0) {
                    lineRanges[line][0] = 0;
                    lineRanges[line][1] = (short)(this.lines[line].length() - 1);
                } else {
                    lineRanges[line][0] = (short)(lineRanges[line - 1][1] + 1);
                    lineRanges[line][1] = (short)(lineRanges[line][0] + this.lines[line].length() - 1);
                }
            }

            for(k = 0; k < keywordCount; ++k) {
                if (ranges[k][0] != -1) {
                    // firstLine and lastLine are the line indexes ImageLoader.findLine returns for
                    // the keyword's first and last characters; column is the start's character
                    // offset within its line.
                    short firstLine = ImageLoader.findLine(lineRanges, (short)ranges[k][0]);
                    short column = (short)(ranges[k][0] - lineRanges[firstLine][0]);
                    short lastLine = ImageLoader.findLine(lineRanges, (short)ranges[k][1]);
                    if (firstLine == lastLine) {
                        this.segmentTexts.addElement(this.keywords[k]);
                        short[] offset = new short[2];
                        // The x offset is the pixel width of the text between the line start and
                        // the keyword, so the overlay lands on the glyphs already drawn; y is the
                        // line times the font height.
                        if (column == 0) {
                            offset[0] = 0;
                            offset[1] = (short)(firstLine * font.getHeight());
                        } else {
                            offset[0] = (short)font.stringWidth(text.substring(lineRanges[firstLine][0], ranges[k][0]));
                            offset[1] = (short)(firstLine * font.getHeight());
                        }

                        this.segmentOffsets.addElement(offset);
                        int[] info = new int[3];
                        // Reads colors[k], so colors must be allocated along with keywords.
                        info[0] = this.colors[k];
                        info[1] = (byte)k;
                        info[2] = (byte)firstLine;
                        this.segmentInfo.addElement(info);
                    } else {
                        // keyword wraps over several lines: one segment per line
                        int span = lastLine - firstLine;

                        // The first piece runs from the keyword start to its line end, middle
                        // pieces are whole lines at x 0, and the last runs from its line start to
                        // the keyword end.
                        for(int part = 0; part <= span; ++part) {
                            if (part == 0) {
                                this.segmentTexts.addElement(text.substring(ranges[k][0], lineRanges[firstLine][1] + 1));
                                short[] firstOffset = new short[2];
                                if (column == 0) {
                                    firstOffset[0] = 0;
                                    firstOffset[1] = (short)(firstLine * font.getHeight());
                                } else {
                                    firstOffset[0] = (short)font.stringWidth(text.substring(lineRanges[firstLine][0], ranges[k][0]));
                                    firstOffset[1] = (short)(firstLine * font.getHeight());
                                }

                                this.segmentOffsets.addElement(firstOffset);
                                int[] firstInfo = new int[3];
                                firstInfo[0] = this.colors[k];
                                firstInfo[1] = (byte)k;
                                firstInfo[2] = (byte)firstLine;
                                this.segmentInfo.addElement(firstInfo);
                            } else if (part == span) {
                                this.segmentTexts.addElement(text.substring(lineRanges[lastLine][0], ranges[k][1] + 1));
                                short[] lastOffset = new short[2];
                                lastOffset[0] = 0;
                                lastOffset[1] = (short)(lastLine * font.getHeight());
                                this.segmentOffsets.addElement(lastOffset);
                                int[] lastInfo = new int[3];
                                lastInfo[0] = this.colors[k];
                                lastInfo[1] = (byte)k;
                                lastInfo[2] = (byte)lastLine;
                                this.segmentInfo.addElement(lastInfo);
                            } else {
                                this.segmentTexts.addElement(text.substring(lineRanges[firstLine + part][0], lineRanges[firstLine + part][1] + 1));
                                short[] middleOffset = new short[2];
                                middleOffset[0] = 0;
                                middleOffset[1] = (short)((firstLine + part) * font.getHeight());
                                this.segmentOffsets.addElement(middleOffset);
                                int[] middleInfo = new int[3];
                                middleInfo[0] = this.colors[k];
                                middleInfo[1] = (byte)k;
                                middleInfo[2] = (byte)(firstLine + part);
                                this.segmentInfo.addElement(middleInfo);
                            }
                        }
                    }
                }
            }
        }

        this.lineCount = (byte)this.lines.length;
    }

    /**
     * Draws lines firstLine up to but not including endLine, the first at y; both bounds must lie
     * within lines.
     */
    public final void paint(int x, int y, Graphics g, int firstLine, int endLine) {
        g.setFont(this.font);
        ++this.frameCount;
        // Colour order: customColor wins unless it is -1, then the highlight colour, then the
        // palette colour for paletteIndex.
        if (this.customColor == -1) {
            if (this.highlight) {
                g.setColor(16711935);
            } else {
                g.setColor(Catalog.colors[this.paletteIndex]);
            }
        } else {
            g.setColor(this.customColor);
        }

        for(int line = firstLine; line < endLine; ++line) {
            UiPainter.drawEmoteText(g, this.lines[line], x, y + (line - firstLine) * this.font.getHeight());
        }

        if (this.keywords != null) {
            for(int segment = 0; segment < this.segmentTexts.size(); ++segment) {
                int[] info;
                // Only segments whose line is inside the painted window are drawn, moved up by
                // firstLine lines so they match the scrolled text; anchor 20 is TOP|LEFT and the
                // underline sits one font height below the segment top.
                if ((info = (int[])this.segmentInfo.elementAt(segment))[2] >= firstLine && info[2] < endLine) {
                    int segmentX = ((short[])this.segmentOffsets.elementAt(segment))[0] + x;
                    int segmentY = ((short[])this.segmentOffsets.elementAt(segment))[1] + y - firstLine * this.font.getHeight();
                    String segmentText;
                    UiPainter.drawText(segmentText = (String)this.segmentTexts.elementAt(segment), segmentX, segmentY, 20, -1, info[0], g);
                    g.setColor(16776960);
                    g.drawLine(segmentX, segmentY + this.font.getHeight(), segmentX + this.font.stringWidth(segmentText), segmentY + this.font.getHeight());
                }
            }
        }

        // The painted area is stored for isHit, so isHit reflects the last paint call.
        this.drawX = x;
        this.drawY = y;
        this.drawHeight = (endLine - firstLine) * g.getFont().getHeight();
        g.setFont(GameUiHelper.smallFont);
    }

    public final boolean isHit() {
        return Input.containsArea(this.drawX, this.drawY, this.maxWidth, this.drawHeight);
    }

    /**
     * Returns null rather than an empty array when there are no items; getItemIds does the same.
     */
    public final String[] getItemNames() {
        if (this.items != null && this.items.length > 0) {
            String[] names = new String[this.items.length];

            for(int i = 0; i < this.items.length; ++i) {
                names[i] = ((ItemEntry)this.items[i]).name;
            }

            return names;
        } else {
            return null;
        }
    }

    public final int[] getItemIds() {
        if (this.items != null && this.items.length > 0) {
            int[] ids = new int[this.items.length];

            for(int i = 0; i < this.items.length; ++i) {
                // Each value is GameConstants.colorPalette looked up at the item's slot.
                ids[i] = GameConstants.colorPalette[this.items[i].slot];
            }

            return ids;
        } else {
            return null;
        }
    }

    /**
     * The copy shares the keyword, item, colour and flag arrays with this block, so changing their
     * elements affects both. It has no lines, no segments and no layout width until setText or
     * layoutText runs on it.
     */
    public final TextBlock copy() {
        TextBlock copy;
        (copy = new TextBlock()).paletteIndex = this.paletteIndex;
        copy.customColor = this.customColor;
        copy.highlight = this.highlight;
        copy.prefix = this.prefix;
        copy.mode = this.mode;
        copy.state = this.state;
        copy.fullText = this.fullText;
        copy.keywords = this.keywords;
        copy.items = this.items;
        copy.colors = this.colors;
        copy.itemFlags = this.itemFlags;
        return copy;
    }

    static {
        // Read once when the class initialises, so Catalog.colors must already hold at least eight
        // entries.
        defaultColor = Catalog.colors[7];
    }
}
