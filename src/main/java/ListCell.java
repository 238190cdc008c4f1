/*
 * One cell of a MenuTable row: an optional icon, text labels with per-label colors, optional
 * format segments and a checkbox. setup stores these and measures the label width once. paint
 * clips to the cell and centers the text, or scrolls it when it is focused and too wide, then
 * draws the checkbox. Labels may hold "<$|" tags, which drawRichText passes to parseTag; parseTag
 * can draw an icon inside the text flow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListCell {
    private String[]    labels = null;
    private int         labelWidth;
    public int[]        values = null;
    /**
     * Colors used while focused: the same array as values, or an all-white copy in whiteMode;
     * unfocused drawing uses values.
     */
    private int[]       displayValues = null;
    private Image       icon = null;
    String[]    segments = null;
    String[]    extraLabels = null;
    int         activeColor = -1;
    int         inactiveColor = -1;
    private boolean     centered = false;
    /**
     * Horizontal scroll in pixels for focused text wider than the cell; paint advances and resets
     * it.
     */
    private int         scrollOffset = 0;
    Vector      textItems;
    Vector      imageItems;
    Vector      stateItems;
    Vector      extraItems;
    private boolean     boxVisible = false;
    private boolean     boxChecked = false;
    /**
     * Copied from the table's active flag at construction, so a later change to that flag doesn't
     * reach cells already built.
     */
    private boolean     whiteMode;

    public ListCell(MenuTable table) {
        this.whiteMode = ((Widget) table).active;
    }

    public final void setState(boolean checked, boolean hasBox) {
        this.boxChecked = checked;
        this.boxVisible = hasBox;
    }

    public final void setup(Image image, int[] colors, String[] texts, String formatText, int inactiveColor, int activeColor, String[] extraTexts, boolean center) {
        this.icon = image;
        this.values = colors;
        this.displayValues = this.values;
        
        // The caller's color array is left as it is; whiteMode builds a new array of the same
        // length filled with 0xFFFFFF.
        if (this.whiteMode && this.values != null) {
            this.displayValues = new int[this.values.length];
            for (byte i = 0; i < this.displayValues.length; i++) {
                this.displayValues[i] = 0xFFFFFF;
            }
        }

        this.labels = texts;
        if (formatText != null) {
            // Splits on "$#"; non-null segments are what make setup create the four vectors and
            // make setVectors accept replacements.
            this.segments = StringUtil.split(formatText, "$#");
        } else {
            this.segments = null;
        }

        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        this.extraLabels = extraTexts;
        this.centered = center;

        // Without labels the cell becomes icon-only: segments and values are dropped, so paint
        // takes the icon branch.
        if (this.labels == null) {
            this.segments = null;
            this.values = null;
        } else {
            // Sum of the small-font widths of the non-null labels, tag text included, measured
            // once here; paint uses it for centering and scrolling.
            this.labelWidth = 0;
            for (int i = 0; i < this.labels.length; ++i) {
                if (this.labels[i] != null) {
                    this.labelWidth += GameUiHelper.smallFont.stringWidth(this.labels[i]);
                }
            }
        }

        if (this.segments != null) {
            this.textItems = new Vector();
            this.imageItems = new Vector();
            this.stateItems = new Vector();
            this.extraItems = new Vector();
        }
    }

    public final void setVectors(Vector[] vectors) {
        // Replacements are taken only for a cell with segments and exactly four vectors, in the
        // order text, image, state, extra.
        if (this.segments != null && vectors.length == 4) {
            this.textItems = vectors[0];
            this.imageItems = vectors[1];
            this.stateItems = vectors[2];
            this.extraItems = vectors[3];
        }
    }

    public final void paint(Graphics g, short x, short y, short width, short height, int tick, boolean focused) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clips horizontally to the cell but keeps the current vertical clip; the full clip is
        // restored at the end.
        g.setClip(x, clipY, width, clipHeight);

        // Scrolling starts once tick passes 20 and then advances one pixel per paint; an unfocused
        // cell is held at offset 0.
        if (tick <= 20) {
            this.scrollOffset = 0;
        } else {
            this.scrollOffset++;
        }

        if (!focused) {
            this.scrollOffset = 0;
        }

        if (this.labels == null || this.values == null) {
            if (this.icon != null) {
                if (this.centered) {
                    g.drawImage(this.icon, x + (width - this.icon.getWidth() >> 1), y + (height - this.icon.getHeight() >> 1) - 3, 0);
                } else {
                    g.drawImage(this.icon, x, y + (height - this.icon.getHeight() >> 1) - 3, 0);
                }
            }
        } else {
            int offsetX = 0;

            if (this.icon != null) {
                if (focused) {
                    if (this.labelWidth <= width - this.icon.getWidth()) {
                        if (this.centered) {
                            offsetX = width - this.icon.getWidth() - this.labelWidth - 1 >> 1;
                        }

                        g.drawImage(this.icon, x + offsetX, y + (height - this.icon.getHeight() >> 1) - 3, 20);
                        this.drawRichText(x + this.icon.getWidth() + offsetX + 1, y, this.labels, this.displayValues, g);
                    } else {
                        g.drawImage(this.icon, x, y + (height - this.icon.getHeight() >> 1) - 3, 0);
                        g.setClip(x + this.icon.getWidth() + 1, y, width - this.icon.getWidth() - 1, height);

                        // Example: labelWidth 150, width 100 and a 20-pixel icon give an overflow
                        // of 70. The text slides left for offsets 0 to 70 and holds at its end for
                        // 71 to 89. At 90 the offset resets to 0 and the scroll starts over.
                        if (this.scrollOffset <= this.labelWidth - width + this.icon.getWidth()) {
                            this.drawRichText(x + this.icon.getWidth() - this.scrollOffset + 1, y, this.labels, this.displayValues, g);
                        } else if (this.scrollOffset - (this.labelWidth - width + this.icon.getWidth()) >= 20) {
                            this.scrollOffset = 0;
                            this.drawRichText(x + this.icon.getWidth() - this.scrollOffset + 1, y, this.labels, this.displayValues, g);
                        } else {
                            this.drawRichText(x + this.icon.getWidth() - (this.labelWidth - width + this.icon.getWidth()) + 1, y, this.labels, this.displayValues, g);
                        }
                    }
                } else {
                    // Unfocused text never scrolls; text that is too long is simply clipped, and
                    // it is drawn with values rather than displayValues.
                    if (this.labelWidth <= width - this.icon.getWidth() - 1 && this.centered) {
                        offsetX = width - this.icon.getWidth() - this.labelWidth - 1 >> 1;
                    }

                    g.drawImage(this.icon, x + offsetX, y + (height - this.icon.getHeight() >> 1) - 3, 0);
                    this.drawRichText(x + this.icon.getWidth() + offsetX + 1, y, this.labels, this.values, g);
                }
            } else if (focused) {
                // Same scroll cycle as with an icon, with overflow labelWidth - width and a
                // 20-pixel hold at the end.
                if (this.labelWidth > width) {
                    if (this.scrollOffset <= this.labelWidth - width) {
                        this.drawRichText(x - this.scrollOffset, y, this.labels, this.displayValues, g);
                    } else if (this.scrollOffset - (this.labelWidth - width) >= 20) {
                        this.scrollOffset = 0;
                        this.drawRichText(x - this.scrollOffset, y, this.labels, this.displayValues, g);
                    } else {
                        this.drawRichText(x - (this.labelWidth - width), y, this.labels, this.displayValues, g);
                    }
                } else {
                    if (this.centered) {
                        offsetX = width - this.labelWidth >> 1;
                    }

                    this.drawRichText(x + offsetX, y, this.labels, this.displayValues, g);
                }
            } else {
                if (this.labelWidth <= width && this.centered) {
                    offsetX = width - this.labelWidth >> 1;
                }

                this.drawRichText(x + offsetX, y, this.labels, this.values, g);
            }
        }

        // Draw checkbox
        int checkboxX = 460 + GameUiHelper.listStartX - 25;
        int checkboxY = y + 2;
        int checkboxSize = 13;
        
        boolean isChecked = this.boxChecked;
        boolean isVisible = this.boxVisible;
        
        boolean showBox = isVisible;
        boolean checked = isChecked;
        int boxX = checkboxX;
        int boxY = checkboxY;
        int boxSize = checkboxSize;
        
        if (showBox) {
            g.setColor(255);
            g.drawRect(boxX, boxY, boxSize, boxSize);
            if (checked) {
                g.setColor(GameUiHelper.colorTitle);
                // Tick mark made of two doubled strokes, from the left edge down to (5, 12) and
                // then up to the top right.
                g.drawLine(boxX, boxY + 7, boxX + 5, boxY + 12);
                g.drawLine(boxX, boxY + 6, boxX + 5, boxY + 11);
                g.drawLine(boxX + 5, boxY + 12, boxX + 12, boxY + 3);
                g.drawLine(boxX + 5, boxY + 11, boxX + 12, boxY + 2);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clears content but keeps colors, centering, checkbox state and labelWidth; with labels and
     * values null, paint draws only the checkbox.
     */
    public final void reset() {
        this.labels = null;
        this.values = null;
        this.icon = null;
        this.segments = null;
        this.textItems = null;
        this.imageItems = null;
        this.stateItems = null;
        this.extraItems = null;
        this.extraLabels = null;
    }

    /**
     * Replaces the labels without measuring them again, so centering and scrolling still use the
     * width from the last setup.
     */
    public final void setText(String text) {
        this.labels = new String[] { text };
    }

    /**
     * For each label, plain text before a "<$|" is drawn and x advances by its width. The text
     * from after '<' up to the next '>' goes to parseTag, whose returned width moves x on. If no
     * '>' follows, the rest from '<' is drawn as plain text. Example: "ab<$|1*42|x>cd" draws "ab",
     * passes "$|1*42|x" to parseTag, then draws "cd".
     */
    private void drawRichText(int x, int y, String[] texts, int[] colors, Graphics g) {
        int offsetX = 0;
        int index = 0;
        
        // colors must have at least as many entries as texts, since colors[i] is read for every
        // non-null label.
        for (byte i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                offsetX = 0;
                while ((index = texts[i].indexOf("<$|", offsetX)) >= 0) {
                    if (index > offsetX) {
                        String plainText = texts[i].substring(offsetX, index);
                        UiPainter.drawText(plainText, x, y, GameUiHelper.topLeft, -1, colors[i], g);
                        x += GameUiHelper.smallFont.stringWidth(plainText);
                    }

                    if ((offsetX = texts[i].indexOf(">", index)) <= 0) {
                        offsetX = index;
                        break;
                    }

                    String tagContent = texts[i].substring(index + 1, offsetX);
                    x += this.parseTag(x, y, colors[i], g, tagContent);
                    offsetX++;
                }

                if (offsetX < texts[i].length()) {
                    String remainingText = texts[i].substring(offsetX);
                    UiPainter.drawText(remainingText, x, y, GameUiHelper.topLeft, -1, colors[i], g);
                    x += GameUiHelper.smallFont.stringWidth(remainingText);
                }
            }
        }
    }

    /**
     * Text with no '|', or only one, is drawn as plain text and its width returned. Type "$" with
     * a second bar needs mode*id of more than two characters between the bars. The icon is drawn
     * only if a 20-pixel line at y fits the vertical clip, and the width returned is the id text's
     * width plus 24. Any other case returns 0.
     */
    private int parseTag(int x, int y, int color, Graphics g, String tagContent) {
        if (tagContent == null) {
            return 0;
        }

        int width = 0;
        int firstSep = tagContent.indexOf("|");
        
        if (firstSep == -1) {
            g.drawString(tagContent, x, y, 0);
            width = GameUiHelper.smallFont.stringWidth(tagContent);
        } else {
            String type = tagContent.substring(0, firstSep);
            int secondSep = tagContent.indexOf("|", firstSep + 1);
            
            if (secondSep == -1) {
                g.drawString(tagContent, x, y, 0);
                width = GameUiHelper.smallFont.stringWidth(tagContent);
            } else if ("$".equals(type)) {
                if (y >= g.getClipY() && y + 20 <= g.getClipY() + g.getClipHeight() && secondSep > 0 && secondSep - (firstSep + 1) > 2) {
                    String content = tagContent.substring(firstSep + 1, secondSep);
                    int star = content.indexOf("*");
                    // Example: "$|1*42|x" gives content "1*42", so mode 1 and id 42, and the width
                    // returned is the width of "42" plus 24.
                    byte mode = Byte.parseByte(content.substring(0, star));
                    String idStr = content.substring(star + 1);
                    width = GameUiHelper.smallFont.stringWidth(idStr);
                    UiPainter.drawIconText(null, Integer.parseInt(idStr), x, y, mode, color, g);
                    width += 24;
                }
            }
        }
        
        return width;
    }
}
