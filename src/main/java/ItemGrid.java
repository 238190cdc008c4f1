/*
 * Shows a scrolling grid of item slots inside a widget and moves a row and column cursor over it.
 * readFrom or setItems sizes the per-slot arrays through allocate. paint draws only the rows
 * around the cursor and hands cells and item info to the ClientContext given to setRenderer.
 * handleKey and indexAt move the cursor or pass focus to other widgets through the Stage. items,
 * counts, disabled and the bits of markedSet share one slot index, row * columns + column, and
 * nothing is drawn or moved until items is set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget {
   private ItemEntry[] items = null;
   private boolean grayOnly;
   /**
    * Per-slot number that gray mode draws over a cell when it is above zero; allocate resets it to
    * all zeros.
    */
   byte[] counts;
   /**
    * Per-slot dimmed flag: paint draws queueOp4 in place of a dimmed item (outside gray mode
    * forceStateDraw overrides this), and the tooltip is skipped for a dimmed selection unless
    * forceStateDraw is set.
    */
   private boolean[] disabled;
   /**
    * When true, paint draws the blinking cursor icon and the tooltip can appear; indexAt sets it
    * when a different slot is tapped.
    */
   boolean modal;
   /**
    * Any value other than -1 makes paint frame the cell at selectedIndex with a pulsing rectangle,
    * and makes cursor keys stop at the grid edges instead of wrapping or leaving.
    */
   byte highlightedIndex;
   byte selectedIndex;
   /**
    * Scroll value passed to the last paint, kept so the tooltip lines up with the cells.
    */
   private int scrollOffset;
   /**
    * Static, so it is shared by every grid; resize lowers it to 36 for all instances.
    */
   public static byte cellSize = 40;
   boolean hideEmpty;
   byte column;
   byte row;
   /**
    * Number of rows that fit in the height; set by allocate or resize.
    */
   private byte visibleSlots;
   /**
    * Slot capacity: allocate only ever raises it, while setSlotCount can set any value.
    */
   private byte slotCount;
   private boolean isMarkerVisible;
   /**
    * One bit per slot index, with bit i set when slot i is marked, so only indexes 0 to 63 can be
    * marked.
    */
   private long markedSet;
   boolean drawSelectionBorder;
   boolean forceStateDraw;
   private byte columns;
   /**
    * First row drawn; paint recomputes it from row on every frame.
    */
   private byte topIndex;
   boolean multipleSelection;
   String[] emptySlotTexts;
   byte[] objectIDs2;
   /**
    * Renderer set by setRenderer; it draws item cells and info and supplies itemCounts2, where -1
    * marks a slot that the cursor skips in multipleSelection.
    */
   private ClientContext landTile;
   /**
    * Set by close; after that, empty slots get no queueOp4 background when multipleSelection is
    * off.
    */
   private boolean isInvisible;
   /**
    * Total cached by countMarks; getMarkedIndices uses it as its loop bound.
    */
   private byte markedCount;
   private Stage navigator;

   public final byte getSlotCount() {
      return this.slotCount;
   }

   public final void setRenderer(ClientContext renderer) {
      this.landTile = renderer;
   }

   public ItemGrid(Stage navigator) {
      super(navigator);
      this.items = null;
      this.grayOnly = false;
      this.counts = null;
      this.disabled = null;
      this.modal = false;
      this.highlightedIndex = -1;
      this.navigator = navigator;
      this.landTile = null;
      super.kind = 12;
      this.isInvisible = false;
      this.markedSet = 0L;
      this.isMarkerVisible = false;
      this.drawSelectionBorder = false;
      this.forceStateDraw = false;
   }

   /**
    * Reads the base widget fields, then a slot count byte and a column count byte, and sizes the
    * arrays. On IOException the stack trace is printed and the grid keeps whatever was read so
    * far.
    */
   public final void readFrom(DataInputStream input) {
      try {
         super.readFrom(input);
         byte slots = input.readByte();
         this.columns = input.readByte();
         this.allocate(slots);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Fits the height to whole rows and recreates counts and disabled with slotCount entries. The
    * 12 pixels of slack round the height up: height 108 with cellSize 40 gives (108 + 12) / 40 = 3
    * rows and a new height of 120, and 4 columns give a width of 4 * 40 + 2 = 162.
    */
   private void allocate(byte slots) {
      // Capacity never shrinks, so a shorter list keeps the larger arrays from an earlier call.
      if (slots > this.slotCount) {
         this.slotCount = slots;
      }

      this.visibleSlots = (byte)((super.height + 12) / cellSize);
      super.height = (short)(this.visibleSlots * cellSize);
      super.width = (short)(this.columns * cellSize - 12 + 12 + 2);
      this.disabled = new boolean[this.slotCount];
      this.counts = new byte[this.slotCount];

      for(byte i = 0; i < this.slotCount; ++i) {
         this.disabled[i] = false;
      }

   }

   /**
    * Switches every grid to 36-pixel cells and fits rows and columns into the current size by
    * plain division: height 120 and width 162 give 3 rows, a height of 108 and 4 columns.
    */
   public final void resize(byte scale) {
      cellSize = 36;
      this.visibleSlots = (byte)(super.height / cellSize);
      super.height = (short)(this.visibleSlots * cellSize);
      this.columns = (byte)(super.width / cellSize);
   }

   public final void close() {
      this.isInvisible = true;
   }

   /**
    * A null argument is ignored. Otherwise allocate rebuilds counts and disabled, which clears any
    * earlier counts and dimming, and each non-null entry's cost becomes its count, truncated to a
    * byte; null slots keep 0.
    */
   public final void setItems(ItemEntry[] newItems) {
      if (null != newItems) {
         this.items = newItems;
         this.allocate((byte)this.items.length);

         for(byte i = 0; i < this.items.length; ++i) {
            if (null != this.items[i]) {
               this.counts[i] = (byte)this.items[i].cost;
            }
         }

      }
   }

   /**
    * Does nothing while items is null. Draws rows topIndex up to lastRow, placing each cell at
    * posX + col * cellSize and at posY - scroll plus its row offset. It then draws the cursor
    * icon, the tooltip and the scroll bar, and resets the clip to the whole screen.
    */
   public final void paint(Graphics g, short scroll) {
      this.scrollOffset = scroll;
      if (null == this.items) {
         return;
      }

      g.setClip(super.posX, super.posY - scroll, super.width + 10, super.height);
      // Rows needed for all items, rounded up: 10 items in 4 columns need 3 rows.
      byte totalRows = (byte)ImageLoader.divideRoundUp(this.items.length, this.columns);
      byte lastRow;
      // Keeps the cursor row on the last visible line when it would fall below the window: with 5
      // rows, 3 visible and row 4, topIndex is 2 and rows 2 to 4 are drawn.
      if (totalRows > this.visibleSlots) {
         if (this.row + 1 > this.visibleSlots) {
            this.topIndex = (byte)(this.row + 1 - this.visibleSlots);
            lastRow = (byte)(this.topIndex + this.visibleSlots);
         } else {
            this.topIndex = 0;
            lastRow = this.visibleSlots;
         }
      } else {
         lastRow = totalRows;
         this.topIndex = 0;
      }

      for(byte rowIndex = this.topIndex; rowIndex < lastRow; ++rowIndex) {
         for(byte col = 0; col < this.columns; ++col) {
            short index = (short)(rowIndex * this.columns + col);
            int x = super.posX + col * cellSize;
            int y = super.posY - scroll + (rowIndex - this.topIndex) * cellSize;
            if (index < this.items.length) {
               if (null != this.items[index]) {
                  boolean favorite = this.items[index].favorite;
                  // Selecting a favourite clears the favourite flag on the item itself, so it
                  // stops bouncing for good.
                  if (this.getSelectedIndex() == index && favorite) {
                     this.items[index].favorite = false;
                     favorite = false;
                  }

                  // Outside gray mode no counts are drawn, and a bouncing favourite is shifted
                  // right and up by the offset.
                  if (!this.grayOnly) {
                     // favourites bounce by a couple of pixels
                     int offset = Widget.frameCount % 4 < 2 && favorite ? 2 : 0;
                     if (this.disabled[index] && !this.forceStateDraw) {
                        UiPainter.queueOp4(x + offset, y - offset);
                     } else {
                        this.landTile.drawItemCell(x + offset, y - offset, g, this.items[index], false, false);
                     }
                  } else if (!this.disabled[index]) {
                     this.landTile.drawItemCell(x, y, g, this.items[index], this.disabled[index], true);
                     if (this.items[index].tier != 0 && this.counts[index] > 0) {
                        // Two-digit counts start 4 pixels further left than single digits.
                        if (this.counts[index] >= 10) {
                           UiPainter.drawNumber(x + 7, y + 11, (int)this.counts[index], g);
                        } else {
                           UiPainter.drawNumber(x + 11, y + 11, (int)this.counts[index], g);
                        }
                     }
                  } else {
                     UiPainter.queueOp4(x, y);
                  }
               } else if (this.multipleSelection) {
                  if (this.landTile.itemCounts2[index] != -1) {
                     UiPainter.queueOp4(x, y);
                     UiPainter.drawSkillIcon(x + 4, y + 2, this.objectIDs2[index], g);
                  }
               } else if (!this.isInvisible) {
                  UiPainter.queueOp4(x, y);
               }

               // The highlight switches every three frames between a 27 by 27 rectangle at the
               // cell corner and a 29 by 29 one a pixel further out.
               if (this.highlightedIndex != -1 && this.selectedIndex == index) {
                  g.setColor(16776960);
                  if (Widget.frameCount % 6 < 3) {
                     g.drawRect(x, y, 27, 27);
                  } else {
                     g.drawRect(x - 1, y - 1, 29, 29);
                  }
               }
            } else if (this.hideEmpty) {
               UiPainter.queueOp27(x, y);
            }

            // Marked slots get a frame only while marking is enabled.
            if (this.isMarkerVisible && (this.markedSet >>> index & 1L) == 1L) {
               UiPainter.drawFrame28(x, y, (byte)2, g);
            }
         }
      }

      if (this.modal) {
         UiPainter.drawBlinkIcon(super.posX + this.column * cellSize - 3, (this.row - this.topIndex) * cellSize + super.posY - scroll - 3, g);
      }

      // The selected slot's disabled flag is read here, so disabled needs an entry for every index
      // the cursor can reach.
      if (!this.disabled[this.getSelectedIndex()] || this.forceStateDraw) {
         this.drawTooltipIfNeeded(this.topIndex, g);
      }

      byte barRows;
      // The scroll bar sits in the rightmost 14 pixels of the widget, which indexAt leaves out of
      // hits. It is given the total row count, the visible rows and the cursor row.
      UiPainter.drawScrollBar(barRows = (byte)ImageLoader.divideRoundUp(this.items.length, this.columns), this.visibleSlots, this.row, super.posX + super.width - 14 + 4, super.posY - scroll, super.height, g);
      g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
   }

   /**
    * Runs only while there is a current Stage and the grid is modal. Info is anchored at the
    * bottom-right corner of the selected cell: column 1, row 3 and top 2 with 40-pixel cells give
    * x = posX + 80 and y = posY + 80 - scrollOffset. An item's info goes through the renderer, in
    * indexed form when drawSelectionBorder is set; an empty slot in multipleSelection supplies its
    * emptySlotTexts entry. stage.showDialog then receives whatever was found.
    */
   private void drawTooltipIfNeeded(byte top, Graphics g) {
      Stage stage;
      if ((stage = Stage.current) != null && this.modal) {
         byte index = this.getSelectedIndex();
         ItemEntry item = this.items[index];
         int x = super.posX + this.column * cellSize + cellSize;
         int y = (this.row - top + 1) * cellSize + super.posY - this.scrollOffset;
         String text = null;
         int color = 7590856;
         if (item == null && this.multipleSelection) {
            text = this.emptySlotTexts[index];
            color = 7590856;
         } else if (item != null) {
            if (this.drawSelectionBorder) {
               this.landTile.drawIndexedItemInfo(item, index, x, y, g);
            } else {
               this.landTile.drawItemInfo(item, x, y, g);
            }
         }

         if (item == null && this.multipleSelection) {
            text = this.emptySlotTexts[index];
            color = 7590856;
         }

         stage.showDialog(this.landTile, item, text, x, y, color, this.multipleSelection);
      }
   }

   /**
    * Keys -1 and -2 move the cursor one row up or down, -3 and -4 move it one column left or
    * right, and -5 toggles the mark on the selected item. At a grid edge the cursor wraps or
    * passes control to the navigator, as traced at each key below. The navigator is never told to
    * change focus while any slot is marked.
    */
   public final void handleKey(int key) {
      if (this.items != null) {
         int totalRows;
         int length;
         // The labelled block lets a plain move inside the grid exit early and still reach the
         // dialog clearing, skipping and scrolling below.
         label114: {
            totalRows = ImageLoader.divideRoundUp(this.items.length, this.columns);
            length = this.items.length;
            if (key == -1) {
               if (this.row != 0) {
                  --this.row;
                  break label114;
               }

               if (this.highlightedIndex != -1) {
                  break label114;
               }

               // At the top row with padTop -1, the navigator is enabled when getStateC is above
               // zero and nothing is marked. Otherwise the cursor wraps to the last row if that
               // row has an item in this column.
               if (-1 == super.padTop) {
                  if (this.navigator.getStateC() > 0 && this.markedSet == 0L) {
                     this.navigator.setEnabled(true);
                  } else if (this.columns * (totalRows - 1) + this.column < this.items.length - 1 && this.items[this.columns * (totalRows - 1) + this.column] != null) {
                     this.row = (byte)(totalRows - 1);
                  }
               } else if (this.markedSet == 0L) {
                  this.navigator.changeTo(super.anchor, key);
               }
            } else if (key == -2) {
               if (this.row != totalRows - 1) {
                  // If the row below is too short to reach this column, the cursor moves to its
                  // first column: with 10 items in 4 columns, column 3 of row 1 goes to row 2,
                  // column 0.
                  if (this.column + (this.row + 1) * this.columns >= length) {
                     this.column = 0;
                     ++this.row;
                  } else if (this.column + (this.row + 1) * this.columns < length) {
                     ++this.row;
                  }
               } else if (this.highlightedIndex == -1) {
                  // At the last row, a padLeft other than -1 leads out of the grid, enabling the
                  // navigator and removing the padLeft element when getStateC is above zero; a
                  // padLeft of -1 wraps to row 0.
                  if (-1 != super.padLeft) {
                     if (this.navigator.getStateC() > 0) {
                        if (this.markedSet == 0L) {
                           this.navigator.setEnabled(true);
                           this.navigator.removeElement(super.padLeft);
                        }
                     } else if (this.markedSet == 0L) {
                        this.navigator.changeTo(super.anchor, key);
                     }
                  } else {
                     this.row = 0;
                  }
               }
            } else if (key == -3) {
               if (this.column != 0) {
                  --this.column;
                  break label114;
               }

               if (this.highlightedIndex != -1) {
                  break label114;
               }

               if (-1 != super.padBottom) {
                  if (this.markedSet == 0L) {
                     this.navigator.changeTo(super.anchor, key);
                  }
               } else if (this.row == 0) {
                  // From the first row, left wraps to the last item: 10 items in 4 columns leave
                  // 10 % 4 = 2, giving column 1 of row 2, index 9; 8 items leave 0, giving column
                  // 3 of row 1, index 7.
                  length %= this.columns;
                  this.column = (byte)(length > 0 ? length - 1 : this.columns - 1);
                  this.row = (byte)(totalRows - 1);
               } else {
                  this.column = (byte)(this.columns - 1);
                  --this.row;
               }
            } else if (key == -4) {
               // The right edge is the last column or the last slot index. From there the cursor
               // leaves through padRight, or wraps to column 0 of the next row, and to row 0 after
               // the last row.
               if (this.column == this.columns - 1 || this.getSelectedIndex() == this.slotCount - 1) {
                  if (this.highlightedIndex != -1) {
                     break label114;
                  }

                  if (-1 != super.padRight) {
                     if (this.markedSet == 0L) {
                        this.navigator.changeTo(super.anchor, key);
                     }
                  } else {
                     this.column = 0;
                     if (this.row == totalRows - 1) {
                        this.row = 0;
                     } else {
                        ++this.row;
                     }
                  }
               } else if (this.column + 1 + this.row * this.columns < length) {
                  ++this.column;
               }
            } else if (key == -5 && this.isMarkerVisible && this.items[this.getSelectedIndex()] != null) {
               byte index = this.getSelectedIndex();
               if (BitUtils.testBit(this.markedSet, index)) {
                  this.markedSet = BitUtils.setBit(this.markedSet, false, index);
               } else {
                  this.markedSet = BitUtils.setBit(this.markedSet, true, index);
               }
            }
         }

         Stage stage;
         // Any cursor key closes the stage dialog, so a tooltip for the old cell does not stay up.
         if ((stage = Stage.current) != null && (key == -1 || key == -2 || key == -3 || key == -4)) {
            stage.clearDialog();
         }

         // keep moving past slots that have no entry
         if (this.multipleSelection && this.landTile.itemCounts2[this.row * this.columns + this.column] == -1) {
            // The same key is applied again recursively, repeating the whole move logic including
            // edge wrapping, until the cursor reaches a slot whose itemCounts2 entry is not -1.
            this.handleKey(key);
         }

         // Scrolls just enough to keep the cursor row visible: with 3 visible rows, topIndex 0 and
         // row 3, topIndex becomes 1.
         if (this.row < this.topIndex) {
            this.topIndex = this.row;
         } else if (this.topIndex + this.visibleSlots < this.row + 1) {
            this.topIndex = (byte)(this.row - this.visibleSlots + 1);
         }

      }
   }

   /**
    * Places the cursor on a slot index: with 4 columns, index 9 gives row 2, column 1. A negative
    * index leaves the cursor where it is.
    */
   public final void setSelection(byte index) {
      if (index < 0) {
         return;
      }

      this.row = (byte)(index / this.columns);
      this.column = (byte)(index % this.columns);
   }

   public final byte getSelectedIndex() {
      byte index = (byte)(this.row * this.columns + this.column);
      return index;
   }

   /**
    * Maps a point to a slot. A point outside the widget minus its 14-pixel scroll bar strip, or
    * past the last item, gives -1. A point on the slot already selected returns the widget's
    * anchor. Any other slot focuses the grid through the navigator and moves the cursor there (in
    * multipleSelection only when itemCounts2 is not -1). It also toggles that slot's mark when
    * marking is enabled, and -1 is returned, so a second tap on the same slot returns the anchor.
    */
   public final byte indexAt(int x, int y) {
      byte result = -1;
      if (Input.containsRect(x, y, new int[]{super.posX, super.posY, super.posX + super.width - 14, super.posY + super.height})) {
         // Rows count from topIndex: with 40-pixel cells and topIndex 1, y = posY + 85 hits row 85
         // / 40 + 1 = 3.
         int hitRow = (y - super.posY) / cellSize + this.topIndex;
         int hitColumn;
         if (hitRow - this.topIndex > this.visibleSlots || (hitColumn = (x - super.posX) / cellSize) > this.columns) {
            return result;
         }

         int hitIndex;
         if ((hitIndex = hitRow * this.columns + hitColumn) >= this.items.length) {
            return -1;
         }

         if (hitIndex == this.getSelectedIndex()) {
            result = super.anchor;
         } else {
            this.modal = true;
            this.navigator.moveTo(super.anchor);
            if (this.multipleSelection) {
               if (this.landTile.itemCounts2[hitIndex] != -1) {
                  this.row = (byte)hitRow;
                  this.column = (byte)hitColumn;
               }
            } else {
               this.row = (byte)hitRow;
               this.column = (byte)hitColumn;
               if (this.isMarkerVisible && this.items[this.getSelectedIndex()] != null) {
                  byte index = this.getSelectedIndex();
                  if (BitUtils.testBit(this.markedSet, index)) {
                     this.markedSet = BitUtils.setBit(this.markedSet, false, index);
                  } else {
                     this.markedSet = BitUtils.setBit(this.markedSet, true, index);
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Reads items at the cursor index; the result is null when no items are set or the slot is
    * empty.
    */
   public final ItemEntry getSelectedItem() {
      return this.items != null ? this.items[this.row * this.columns + this.column] : null;
   }

   /**
    * Drops the items, so paint and handleKey return at once until setItems is called again.
    */
   public final void update() {
      this.items = null;
   }

   /**
    * Setting or clearing focus also closes any open stage dialog.
    */
   public final void setFocus(boolean focused) {
      this.modal = focused;
      Stage stage;
      if ((stage = Stage.current) != null) {
         stage.clearDialog();
      }

   }

   /**
    * Counts the set bits of markedSet below slotCount and caches the total in markedCount.
    */
   public final byte countMarks() {
      this.markedCount = 0;

      for(byte i = 0; i < this.slotCount; ++i) {
         if ((this.markedSet >>> i & 1L) == 1L) {
            ++this.markedCount;
         }
      }

      return this.markedCount;
   }

   /**
    * With no marks the result holds just the selected index. Otherwise it lists the marked indexes
    * in ascending order: markedSet 0b1010 gives {1, 3}.
    */
   public final byte[] getMarkedIndices() {
      byte[] indices;
      byte slot;
      byte found;
      if (0L == this.markedSet) {
         indices = new byte[]{this.getSelectedIndex()};
      } else {
         indices = new byte[this.countMarks()];
         slot = 0;

         for(found = 0; slot < this.slotCount && found < this.markedCount; ++slot) {
            if ((this.markedSet >>> slot & 1L) == 1L) {
               indices[found] = slot;
               ++found;
            }
         }
      }

      return indices;
   }

   /**
    * Makes marks visible and able to toggle: key -5 and taps then flip bits, and paint frames the
    * marked slots.
    */
   public final void enableMarks(boolean enabled) {
      this.isMarkerVisible = true;
   }

   public final boolean hasMarks() {
      if (this.markedSet != 0L) {
         return true;
      } else {
         return false;
      }
   }

   public final void clearMarks() {
      this.markedSet = 0L;
      this.markedCount = 0;
   }

   /**
    * Replaces one slot without touching its count or dimming.
    */
   public final void setItem(byte index, ItemEntry item) {
      this.items[index] = item;
   }

   public final void setItemWithCount(byte index, ItemEntry item, byte count) {
      this.items[index] = item;
      this.counts[index] = count;
   }

   /**
    * Empties a slot and zeroes its count.
    */
   public final void removeItem(byte index) {
      this.items[index] = null;
      this.counts[index] = 0;
   }

   /**
    * Changing the dimmed state also zeroes the slot's count.
    */
   public final void setDimmed(byte index, boolean dimmed) {
      this.disabled[index] = dimmed;
      this.counts[index] = 0;
   }

   /**
    * The given array becomes the dimmed flags, so it needs an entry for every index below
    * items.length.
    */
   public final void setDimmedAll(boolean[] flags) {
      this.disabled = flags;
   }

   public final void dimAll() {
      for(int i = 0; i < this.disabled.length; ++i) {
         this.disabled[i] = true;
      }

   }

   public final boolean isDimmed(byte index) {
      return this.disabled[index];
   }

   /**
    * Adjusts the count and dims the slot exactly when the result is zero: count 1 with delta -1
    * gives 0 and dims it, and a later +1 undims it.
    */
   public final void addCount(byte index, byte delta) {
      this.counts[index] += delta;
      this.disabled[index] = this.counts[index] == 0;
   }

   public final byte getSelectedCount() {
      return this.counts[this.getSelectedIndex()];
   }

   /**
    * Turns on gray mode, in which paint draws counts and shows dimmed slots as queueOp4.
    */
   public final void setCompact(boolean compact) {
      this.grayOnly = true;
   }

   /**
    * Sets the capacity directly; a later allocate can only raise it further.
    */
   public final void setSlotCount(byte count) {
      this.slotCount = count;
   }

   public final ItemEntry[] getItems() {
      return this.items;
   }
}
