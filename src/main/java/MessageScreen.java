/*
 * Draws the modal message box tied to a ButtonItem and acts on the key pressed while it is shown,
 * choosing labels, layout and action from the button's code. drawMessage is called each frame to
 * paint the box. handleKey reads the key held by the client context, runs the action for the
 * button's code, and clears the pending key. For code 631 an animated reward box is drawn instead;
 * its state is kept across frames in progress, index, stage and rewardSent, and only handleKey
 * resets it once stage reaches 3.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.GameConstants;

public final class MessageScreen {
   /**
    * Taken from game.clientContext once, in the constructor; it supplies the pending key, the
    * cached list model and the dialog flags used by both drawing and key handling.
    */
   private ClientContext panel;
   private GameApp game;
   /**
    * Bar progress of the reward animation, raised by 3 per drawBlessing frame and read as a
    * percent capped at 100.
    */
   private int progress = 0;
   /**
    * Row of game.rewardTable shown in the current frame; it cycles while progress is under 100,
    * then stays on the last row.
    */
   private int index = 0;
   private Image[] images = null;
   /**
    * Set once the final reward line has been added to the game's messages, so it is added once per
    * animation instead of every frame after the bar fills.
    */
   private boolean rewardSent = false;
   /**
    * Counts frames drawn with a full bar, up to 3; handleKey accepts the closing key for code 631
    * only when this is 3.
    */
   private byte stage = 0;

   /**
    * Loads the four box images, smallbox0 to smallbox3, that drawBlessing uses. It also fills the
    * static UiPainter.loadingImage the first time any instance is built, so later instances reuse
    * it.
    */
   public MessageScreen(final GameApp game) {
      this.game = game;
      this.panel = game.clientContext;
      // images starts as null, so this check is always true for a new instance and the four images
      // are always loaded here.
      if (this.images == null) {
         this.images = new Image[4];

         for (int i = 0; i < 4; i++) {
            this.images[i] = ImageLoader.loadImage("/smallbox" + i + ".png");
         }
      }

      if (UiPainter.loadingImage == null) {
         UiPainter.loadingImage = ImageLoader.loadImage("/loading2.png");
      }
   }

   /**
    * Paints the box for the button's code and returns with nothing drawn when the button has no
    * message. Most codes only pick the pair of left and right labels given to drawMessage3, where
    * null leaves that side without a label. Code 72 lays out an item box, 194 and 427 draw a
    * scrolling list, and 631 hands off to drawBlessing.
    */
   public final void drawMessage(Graphics graphics, final ButtonItem button) {
      String message;
      if ((message = button.getMessage()) == null) {
         return;
      } else {
         // The default label is not the last label in this switch. Code 200 falls through into it,
         // and codes that are not listed use it too.
         switch (button.code) {
            case 58:
            case 98:
            case 372:
               UiPainter.drawMessage3(graphics, message, "\u63a5\u53d7", "\u62d2\u7edd");
               return;
            case 68:
            case 87:
            case 154:
            case 193:
            case 197:
            case 198:
            case 345:
            case 367:
            case 414:
            case 479:
            case 509:
            case 626:
            case 10000:
               UiPainter.drawMessage3(graphics, message, "\u786e\u5b9a", null);
               return;
            case 72:
               // Item box: text lines wrapped to the screen width less 30, then the current item's
               // cell and info on the row after the last line, then two buttons 30 pixels above
               // the bottom. For example, 3 lines with a cellWidth of 16 give a height of 3*16+70
               // = 118, centred on screenHeight-118 shifted right by one.
               int lineHeight = GameUiHelper.cellWidth;
               String[] lines;
               int boxHeight = (lines = StringUtil.wrap(message, GameUiHelper.screenWidth - 30)).length * lineHeight + 70;
               int boxY = GameUiHelper.screenHeight - boxHeight >> 1;
               UiPainter.queueFillRectSized(10, boxY, GameUiHelper.screenWidth - 20, boxHeight);

               int line;
               for (line = 0; line < lines.length; line++) {
                  UiPainter.drawText(lines[line], 15, boxY + 10 + line * lineHeight, 20, -1, 14327619, graphics);
               }

               // After the loop, line equals lines.length, so the item row sits one line below the
               // last text line.
               this.panel.drawItemCell(20, boxY + 10 + line * lineHeight, graphics, this.game.currentItem, false, false);
               this.panel.drawItemInfo(this.game.currentItem, 45, boxY + 10 + line * lineHeight, graphics);
               int buttonY = boxY + boxHeight - 30;
               UiPainter.drawLeftButton(GameUiHelper.screenWidth - 20 - lineHeight * 3, buttonY, "\u653e\u5f03", graphics, (byte)0);
               UiPainter.drawLeftButton(20, buttonY, "\u9700\u6c42", graphics, (byte)0);
               // The y of the button row, the x of each button, and widths of twice charWidth plus
               // 12 are stored in Input's static slots along with longPressed.
               Input.slotD = buttonY;
               Input.slotE = (GameUiHelper.charWidth << 1) + 12;
               Input.slotC = GameUiHelper.screenWidth - 20 - lineHeight * 3;
               Input.slotB = (GameUiHelper.charWidth << 1) + 12;
               Input.slotA = 20;
               Input.longPressed = true;
               // Whether or not the overlay was painted, control ends at the return after the
               // switch, so both outcomes leave the method.
               if (this.panel.paintOverlay(graphics)) {
                  return;
               }
               break;
            case 194:
               // The list model is built once and cached on the panel, so scrolling state survives
               // between frames. handleKey sets it back to null after the player answers, so the
               // next 194 message builds a fresh one.
               if (this.panel.listModel == null) {
                  // The text is the message plus a second line that embeds the player's name in
                  // ListModel's tag markup.
                  this.panel.listModel = new ListModel(
                     message
                        + "\r\n"
                        + "0\u952e\u67e5\u770b"
                        + " <#|c="
                        + 9
                        + "|a="
                        + "|$>"
                        + this.game.player.name
                        + "</#>"
                        + "\u4fe1\u606f",
                     14202742,
                     (short)(GameUiHelper.screenWidth - 20)
                  );
               }

               UiPainter.drawListDialog(graphics, this.panel.listModel, "\u786e\u5b9a", "\u62d2\u7edd");
               // An open sub-dialog (the 0-key view from handleKey: the player card, or the loading
               // box while it is asked for) is painted on top of the list.
               if (this.panel.dialogOpen) {
                  if (!this.panel.paintOverlay(graphics)) {
                     this.panel.paintForm(graphics);
                  }
                  return;
               }
               break;
            case 200:
               // stageState 0 falls through to the default two-label box, 1 gives a single-label
               // box, and any other value draws nothing.
               if (this.game.stageState != 0) {
                  if (this.game.stageState == 1) {
                     UiPainter.drawMessage3(graphics, message, "\u786e\u5b9a", null);
                     return;
                  }
                  break;
               }
            default:
               UiPainter.drawMessage3(graphics, message, "\u786e\u5b9a", "\u8fd4\u56de");
               break;
            case 221:
               UiPainter.drawMessage3(graphics, message, null, "\u8fd4\u56de");
               return;
            case 336:
               // subCodes 2, 1 and 0 each get their own label layout; any other subCode draws
               // nothing.
               if (button.subCode == 2) {
                  UiPainter.drawMessage3(graphics, message, "\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801", "\u4ee5\u540e\u8bbe\u7f6e");
                  return;
               }

               if (button.subCode == 1) {
                  UiPainter.drawMessage3(graphics, message, null, "\u8fd4\u56de");
                  return;
               }

               if (button.subCode == 0) {
                  UiPainter.drawMessage3(graphics, message, "\u91cd\u65b0\u8bbe\u7f6e", null);
                  return;
               }
               break;
            case 427:
               // Unlike code 194, this list model is rebuilt on every frame and never cached.
               UiPainter.drawListDialog(graphics, new ListModel(message, 14202742, (short)(GameUiHelper.screenWidth - 20)), null, "\u8fd4\u56de");
               return;
            case 491:
               UiPainter.drawMessage3(graphics, message, "\u540c\u610f", "\u62d2\u7edd");
               return;
            case 584:
               UiPainter.drawMessage3(graphics, message, "\u7ed1\u5b9a", "\u975e\u7ed1\u5b9a");
               return;
            case 608:
               // The label pair depends on whether the compose screen is waiting for a
               // confirmation.
               if (this.game.composeScreen.isPendingConfirm()) {
                  UiPainter.drawMessage3(graphics, message, "\u5141\u8bb8", "\u4e0d\u5141\u8bb8");
                  return;
               }

               UiPainter.drawMessage3(graphics, message, "\u786e\u5b9a", "\u8fd4\u56de");
               return;
            case 631:
               this.drawBlessing(graphics);
               return;
            case 636:
               UiPainter.drawMessage3(graphics, message, "\u786e\u5b9a", "\u8fd4\u56de");
         }

         return;
      }
   }

   /**
    * Draws the reward box from the four quarter images, cycles the reward shown and fills a
    * 180-pixel bar by 3 percent per call. On a full bar the stage count rises by one per call; at
    * stage 3 the done button is drawn and the final reward is announced once. The bar fills on the
    * 34th call, because progress reaches 102 and is capped to 100, while the 33rd call gives
    * 99*180/100 = 178. Stage reaches 3 on the 36th call.
    */
   private void drawBlessing(Graphics graphics) {
      // Subtraction binds tighter than the shift. For a screenHeight of 320 this gives (175 >> 1)
      // - 40 = 47.
      int top = (GameUiHelper.screenHeight - 145 >> 1) - 40;
      int frameHeight = 0;
      // Twice the corner image height, because the box is drawn as four quadrants from one corner
      // image.
      int boxSize = this.images[3].getHeight() << 1;
      int labelY;
      // labelY centres the reward label on the box, and barY places the bar two box heights lower.
      int barY = (labelY = top + 8 + 35 + (boxSize - 20 >> 1) - 4) + (boxSize << 1) - 5;
      if (this.images != null) {
         // The frame is the image drawn as-is at frameX, then mirrored (transform 2) beside it, so
         // it spans twice the image width centred on the screen.
         int frameX = GameUiHelper.screenWidth - (this.images[2].getWidth() << 1) >> 1;
         int frameY = top;
         graphics.drawRegion(this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 0, frameX, frameY, 20);
         graphics.drawRegion(
            this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 2, frameX + this.images[2].getWidth(), frameY, 20
         );
         int rowY = frameY + this.images[2].getHeight();
         // Frame height is the image height plus the 130 stretched rows below it; the name and
         // button rows below are placed from this value.
         frameHeight = this.images[2].getHeight() + 130;

         // stretch the last pixel row of the frame downwards
         for (int row = 0; row < 130; row++) {
            graphics.drawRegion(this.images[2], 0, this.images[2].getHeight() - 1, this.images[2].getWidth(), 1, 0, frameX, rowY + row, 20);
            graphics.drawRegion(
               this.images[2], 0, this.images[2].getHeight() - 1, this.images[2].getWidth(), 1, 2, frameX + this.images[2].getWidth(), rowY + row, 20
            );
         }

         rowY += 130;
         int stripY = rowY + this.images[2].getHeight() - 60;
         // The strip is tiled in 16-pixel slices taken from x 22 of images[0] across the frame's
         // inner width. Its two end caps are the left half of the image at frameX and the mirrored
         // half, right-anchored with anchor 24, at the mirror position.
         int tileCount = (GameUiHelper.screenWidth - (frameX << 1)) / 16;

         for (int tile = 0; tile < tileCount; tile++) {
            graphics.drawRegion(this.images[0], 22, 0, 16, this.images[0].getHeight(), 0, frameX + (tile << 4), stripY, 20);
         }

         graphics.drawRegion(this.images[0], 0, 0, this.images[0].getWidth() / 2, this.images[0].getHeight(), 0, frameX, stripY, 20);
         graphics.drawRegion(
            this.images[0], 0, 0, this.images[0].getWidth() / 2, this.images[0].getHeight(), 2, GameUiHelper.screenWidth - frameX, stripY, 24
         );
         // The title and box are each built from one corner image: as-is top-left, mirrored
         // top-right (2), flipped downwards bottom-left (1), and rotated 180 degrees bottom-right
         // (3).
         int titleX = GameUiHelper.screenWidth - (this.images[1].getWidth() << 1) >> 1;
         graphics.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 0, titleX, top + 8, 20);
         graphics.drawRegion(
            this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 2, titleX + this.images[1].getWidth(), top + 8, 20
         );
         graphics.drawRegion(
            this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 1, titleX, top + 8 + this.images[1].getHeight(), 20
         );
         graphics.drawRegion(
            this.images[1],
            0,
            0,
            this.images[1].getWidth(),
            this.images[1].getHeight(),
            3,
            titleX + this.images[1].getWidth(),
            top + 8 + this.images[1].getHeight(),
            20
         );
         int boxX = GameUiHelper.screenWidth - (this.images[3].getWidth() << 1) >> 1;
         graphics.drawRegion(this.images[3], 0, 0, this.images[3].getWidth(), this.images[3].getHeight(), 0, boxX, top + 8 + 35, 20);
         graphics.drawRegion(
            this.images[3], 0, 0, this.images[3].getWidth(), this.images[3].getHeight(), 2, boxX + this.images[3].getWidth(), top + 8 + 35, 20
         );
         graphics.drawRegion(
            this.images[3], 0, 0, this.images[3].getWidth(), this.images[3].getHeight(), 1, boxX, top + 8 + this.images[3].getHeight() + 35, 20
         );
         graphics.drawRegion(
            this.images[3],
            0,
            0,
            this.images[3].getWidth(),
            this.images[3].getHeight(),
            3,
            boxX + this.images[3].getWidth(),
            top + 8 + this.images[3].getHeight() + 35,
            20
         );
      }

      int nameY;
      int buttonY = (nameY = top + frameHeight) + GameUiHelper.cellWidth * 3 + 6;
      if (this.game.rewardTable != null) {
         // progress is tested before this frame adds 3. While under 100, index steps through rows
         // 0 to length-2 only. For example, with 5 rows it goes 1, 2, 3, 0, 1 and so on. The last
         // row is kept for the final result.
         if (this.progress < 100) {
            this.index++;
            this.index = this.index % (this.game.rewardTable.length - 1);
         } else {
            this.index = this.game.rewardTable.length - 1;
         }

         String[] reward;
         // Each reward row holds a name in [0], the text given to drawItemText in [1], a palette
         // index in [2] and a count in [3].
         int colorIndex = Integer.parseInt((reward = this.game.rewardTable[this.index])[2]);
         this.panel.drawItemText(reward[1], (GameUiHelper.screenWidth - 20 >> 1) - 4, labelY, graphics, GameConstants.colorPalette[colorIndex], false);
         String name = reward[0];
         // The caller's colour is saved and restored after the name is drawn in the reward colour.
         int color = graphics.getColor();
         graphics.setColor(GameConstants.colorPalette[colorIndex]);
         if (this.progress < 100) {
            graphics.drawString(name, GameUiHelper.screenWidth - graphics.getFont().stringWidth(name) >> 1, nameY, 20);
         } else {
            // Only the final reward shows its count, joined to the name with an X.
            String nameWithCount = name + "X" + reward[3];
            graphics.drawString(nameWithCount, GameUiHelper.screenWidth - graphics.getFont().stringWidth(nameWithCount) >> 1, nameY, 20);
         }

         graphics.setColor(color);
      }

      this.progress += 3;
      int barWidth = (this.progress > 100 ? 100 : this.progress) * 180 / 100;
      UiPainter.drawProgressBar(barWidth, barY, graphics, 180);
      if (barWidth == 180) {
         // stage is a byte capped at 3, so later frames keep it at 3 instead of letting it grow.
         if (++this.stage >= 3) {
            this.stage = 3;
            this.game.clientContext.infoVisible = true;
            UiPainter.drawLeftButton(
               GameUiHelper.screenWidth - graphics.getFont().stringWidth("\u7948\u798f\u6210\u529f") - 12 >> 1,
               buttonY - 5,
               "\u7948\u798f\u6210\u529f",
               graphics,
               (byte)0
            );
            if (!this.rewardSent && this.game.rewardTable != null) {
               this.game
                  .messages
                  .addInfo(
                     "\u606d\u559c\u4f60\u83b7\u5f97"
                        + this.game.rewardTable[this.game.rewardTable.length - 1][0]
                        + "X"
                        + this.game.rewardTable[this.game.rewardTable.length - 1][3]
                  );
               this.rewardSent = true;
            }
         }
      }

      // These slots are written on every frame, including before the done button appears, and all
      // use the same x for the single centred done button.
      Input.slotD = buttonY;
      Input.slotE = GameUiHelper.charWidth * 5;
      Input.slotC = GameUiHelper.screenWidth - graphics.getFont().stringWidth("\u7948\u798f\u6210\u529f") - 12 >> 1;
      Input.slotB = GameUiHelper.charWidth * 5;
      Input.slotA = GameUiHelper.screenWidth - graphics.getFont().stringWidth("\u7948\u798f\u6210\u529f") - 12 >> 1;
      Input.longPressed = true;
   }

   /**
    * Acts on the key pending on the panel for the shown button and returns whether the box should
    * close. A false return keeps it open, for example when an unlisted key arrives or a sub-dialog
    * is being closed. Keys -6 and -5 take the same branch, and -7 takes the other. The pending key
    * is always reset to -1000 before returning, so one press is handled once.
    */
   public final boolean handleKey(final ButtonItem button, boolean cancelIfIdle) {
      // with no key pending, optionally act as if the cancel key was pressed
      if (this.panel.getSelectedIndex() == -1000) {
         if (!cancelIfIdle) {
            return false;
         }

         // The cancel key is injected into the panel, so the getSelectedIndex call below reads -7.
         this.panel.setAction(-7);
      }

      boolean handled = false;
      // Nothing is handled while the panel is not open, but the pending key is still cleared at
      // the end.
      if (this.panel.isOpen()) {
         int key = this.panel.getSelectedIndex();
         int code = button.code;
         int param1 = button.param1;
         if (code == 631) {
            // Before the animation reaches stage 3, every key is ignored and the reward box stays
            // up. After it, the keys clear the reward table and every animation field, so the next
            // blessing starts again from row 0 with an empty bar.
            if (this.stage == 3 && (key == -6 || key == -5 || key == -7)) {
               handled = true;
               this.progress = 0;
               this.game.rewardTable = null;
               this.index = 0;
               this.rewardSent = false;
               this.game.rewardFlag = false;
               this.stage = 0;
               this.game.clientContext.infoVisible = true;
            }
         } else if (code == 633) {
            // -6 and -5 confirm on the treasure screen. -7 resets its sub-state and closes it only
            // when its screenState is 0.
            if (key != -6 && key != -5) {
               if (key == -7) {
                  this.game.treasureScreen.subState = 0;
                  handled = true;
                  if (this.game.treasureScreen.screenState == 0) {
                     this.game.treasureScreen.close();
                  }
               }
            } else {
               this.game.treasureScreen.confirmAction();
               handled = true;
            }
         } else if (code == 72) {
            // While the panel is locked, code 72 ignores every key. Key 48 shows the item and leaves
            // handled false, so the box stays open.
            if (!this.panel.isBusy()) {
               if (key == -6) {
                  handled = true;
                  this.game.useItem(param1, false);
               } else if (key == -7) {
                  handled = true;
                  this.game.useItem(param1, true);
               } else if (key == 48) {
                  this.game.showItemDetail(this.game.currentItem);
               }
            }
         } else if (code == 194) {
            // While the sub-dialog is open, any key only closes it and clears the key. handled
            // stays false, so the list box stays open underneath.
            if (this.panel.dialogOpen) {
               this.panel.closeDialog();
               this.panel.formOpen = false;
               this.panel.setAction(-1000);
            } else if (key != -6 && key != -5) {
               if (key == 48) {
                  this.panel.dialogOpen = true;
                  this.game.viewPlayer(this.game.player.name, param1);
               } else if (key == -7) {
                  handled = true;
                  // The answer is sent as 0 for -7 and 1 for -6 or -5. The list model is then
                  // dropped so the next message builds its own.
                  this.game.respond((byte)0, param1);
                  this.panel.listModel = null;
               }
            } else {
               handled = true;
               this.game.respond((byte)1, param1);
               this.panel.listModel = null;
            }
         } else if (code == 428) {
            // Only -6 refreshes the rank; -5 leaves handled false, so that key does not close this
            // box.
            if (key == -6) {
               this.game.refreshRank();
               handled = true;
            } else if (key == -7) {
               handled = true;
            }
         } else if (code == 364) {
            if (key != -6 && key != -5) {
               if (key == -7) {
                  handled = true;
               }
            } else {
               // The box only closes: the first commit's rankBoard.clear() names nothing here.
               handled = true;
            }
         } else if (code == 365) {
            if (key != -6 && key != -5) {
               if (key == -7) {
                  handled = true;
               }
            } else {
               // The hint for the current option is shown, then the option goes back to 1 for the
               // next time.
               this.game.messages.addInfo(AcupointPanel.hints[AcupointPanel.selectedOption]);
               AcupointPanel.selectedOption = 1;
               handled = true;
            }
         } else if (key != -6 && key != -5) {
            if (key == -7) {
               handled = true;
               switch (code) {
                  case 13:
                     this.game.openTarget(param1, button.subCode, button.param2, (byte)2);
                     break;
                  case 58:
                     this.game.answerInvite((byte)0, false, param1);
                     break;
                  case 72:
                     this.game.useItem(param1, false);
                     break;
                  case 98:
                     this.game.guild.sendApplyMember(false, button.param1, button.param2);
                     break;
                  case 114:
                     this.game.sendPrivate(false, param1, false);
                     break;
                  case 192:
                     this.panel.setScreen((short)10, false);
                     break;
                  case 200:
                     // When stageState is not 0 the cancel closes the box without changing the
                     // screen.
                     if (this.game.stageState == 0) {
                        this.panel.setScreen((short)10, false);
                     }
                     break;
                  case 201:
                     this.game.sendDelete(false, param1);
                     break;
                  case 213:
                     this.panel.inputPending = false;
                     break;
                  case 230:
                     if (param1 == 1) {
                        this.panel.tabIndex = 0;
                     }
                     break;
                  case 233:
                     this.panel.tabIndex = 0;
                     break;
                  case 372:
                     this.game.family.sendApply(false, button.param1, button.param2);
                     break;
                  case 429:
                     this.game.showHelp(false);
                     break;
                  case 452:
                     this.game.sendPlayerOp(true, false, this.game.friendNo);
                     break;
                  case 541:
                     this.game.guild.sendMerchantOrder(false);
                     break;
                  case 584:
                     this.game.setNotice((byte)0);
                     break;
                  case 608:
                     this.game.composeScreen.onFocusChanged(false);
                     break;
                  case 634:
                     this.game.sendTrade((byte)0, (byte)-1, param1);
                     break;
                  case 999999:
                     // Nothing in this tree queues 999999, and its refreshList(false) and
                     // listView.refresh(false) name no list here: the box only closes.
                     break;
                  default:
                     break;
               }
            }
         } else {
            // Generic confirm path, reached only for -6 or -5. Every code here closes the box,
            // even when its case does nothing.
            GuildScreen guild = this.game.guild;
            FamilyScreen family = this.game.family;
            handled = true;
            switch (code) {
               case 13:
                  this.game.openTarget(param1, button.subCode, button.param2, button.param3);
                  break;
               case 38:
                  this.game.startTrade(this.game.pendingTarget, this.game.pendingIndex, (byte)1);
                  break;
               case 40:
                  this.game.selectSlot(this.game.slotIds[this.panel.cursor], (byte)1);
                  break;
               case 48:
                  Vector entries;
                  // Only records of type 0 are answered and removed. size is taken before the
                  // removal. Removing at cursor 0 sets mode 0. Removing the last entry moves the
                  // cursor back one, for example size 3 with cursor 2 leaves cursor 1, and sets
                  // mode 1.
                  InfoRecord record = (InfoRecord)(entries = this.game.infoList).elementAt(this.panel.cursor);
                  int size = entries.size();
                  if (record.type == 0) {
                     this.game.sendReply(false, record.title);
                     entries.removeElementAt(this.panel.cursor);
                     if (this.panel.cursor == 0) {
                        this.panel.mode = 0;
                        break;
                     }

                     if (this.panel.cursor == size - 1) {
                        this.panel.cursor--;
                     }

                     this.panel.mode = 1;
                  }
                  break;
               case 52:
                  this.game.sendCode((byte)1);
                  break;
               case 58:
                  this.game.answerInvite((byte)0, true, param1);
                  break;
               case 64:
                  ClientContext.formationToWorld = true;
                  ClientContext.formationFromMenu = false;
                  this.game.family.sendOpenFormation();
                  break;
               case 72:
                  this.game.useItem(param1, true);
                  break;
               case 76:
               case 511:
                  this.panel.mode = 2;
                  break;
               case 81:
                  this.game.openTradeList(this.game.pendingIndex, (byte)1);
                  break;
               case 86:
                  this.game.clearAll();
                  break;
               case 98:
                  guild.sendApplyMember(true, button.param1, button.param2);
                  break;
               case 102:
                  guild.requestGuildInfo();
                  break;
               case 103:
                  guild.sendSetMode(true);
                  break;
               case 105:
                  guild.sendSimple();
                  break;
               case 114:
                  this.game.sendPrivate(false, param1, true);
                  break;
               case 181:
                  this.game.setRank((byte)-1);
                  break;
               case 192:
                  this.game.openPage((short)this.game.pendingPageId);
                  break;
               case 193:
               case 197:
               case 198:
                  this.panel.setScreen((short)10, false);
                  break;
               case 200:
                  if (this.game.stageState == 0) {
                     this.game.showDetail(this.game.targetId);
                  }

                  this.panel.setScreen((short)10, false);
                  break;
               case 201:
                  this.game.sendDelete(true, param1);
                  this.panel.setScreen(ClientContext.SCREEN_MENU, true);
                  break;
               case 213:
                  // The names are sent when there are entries. Otherwise the typed input value is
                  // sent as the only name.
                  if (this.panel.inputPending) {
                     Vector names;
                     if ((names = this.panel.getEntries()).size() > 0) {
                        this.game.sendNames(names);
                     } else {
                        names.addElement(String.valueOf(this.panel.inputValue));
                        this.game.sendNames(names);
                     }

                     // Cleared only when input was pending, so a confirm with nothing pending
                     // sends nothing.
                     this.panel.inputPending = false;
                  }
                  break;
               case 226:
                  guild.sendConfirm(true);
                  break;
               case 230:
                  if (param1 == 1) {
                     this.game.selectItem(this.game.itemIds[this.panel.tabIndex]);
                  }
                  break;
               case 232:
                  if (param1 == 1) {
                     // Builds a buy request from the selected item in the current stage's grid. A
                     // non-empty params[7] overrides the item's cost, and Byte.parseByte throws if
                     // it is not a byte. Coin 3 counts as 1 and coin 4 as 0 when their amounts are
                     // 0, and the long amounts are narrowed to int.
                     ItemGrid item = (ItemGrid)this.panel.getEntry(this.panel.currentStage.currentId).container.getElement((byte)0);
                     ItemEntry info = item.getSelectedItem();
                     byte cost = (byte)info.cost;
                     String[] options;
                     if ((options = this.game.params)[7].length() != 0) {
                        cost = Byte.parseByte(options[7]);
                     }

                     int firstAmount = 1;
                     CoinDisplay firstCoin;
                     if ((firstCoin = this.panel.getCoin(3)).amount != 0L) {
                        firstAmount = (int)firstCoin.amount;
                     }

                     int secondAmount = 0;
                     CoinDisplay secondCoin;
                     if ((secondCoin = this.panel.getCoin(4)).amount != 0L) {
                        secondAmount = (int)secondCoin.amount;
                     }

                     // The duration defaults to timeSeconds[2] and changes only when params[6]
                     // exactly matches one of the three timeOptions.
                     int duration = GameInputForm.timeSeconds[2];
                     if (options[6].length() != 0) {
                        if (options[6].equals(GameInputForm.timeOptions[0])) {
                           duration = GameInputForm.timeSeconds[0];
                        } else if (options[6].equals(GameInputForm.timeOptions[1])) {
                           duration = GameInputForm.timeSeconds[1];
                        } else if (options[6].equals(GameInputForm.timeOptions[2])) {
                           duration = GameInputForm.timeSeconds[2];
                        }
                     }

                     this.game.sendItemBuy(info.level, info.name, cost, firstAmount, secondAmount, duration);
                  }
                  break;
               case 233:
                  if (param1 == 1) {
                     this.game.sellItem(this.game.itemIds[this.panel.tabIndex]);
                  }
                  break;
               case 242:
                  this.game.select(null);
                  this.panel.setSelected(0);
                  break;
               case 265:
                  this.game.requestList(this.game.listTargetId, true);
                  break;
               case 276:
                  guild.requestMemberInfo();
                  break;
               case 278:
                  this.panel.setScreen((short)23, true);
                  break;
               case 318:
                  this.game.sendSkill(param1);
                  break;
               case 333:
                  this.game.sendHeal(true);
                  break;
               case 336:
                  // Only subCodes 2 and 0 open input form 17; the other subCodes just close the
                  // box.
                  if (button.subCode != 2 && button.subCode != 0) {
                     break;
                  }

                  this.panel.openInputForm(17, true, null, 0);
                  break;
               case 368:
                  this.game.sendCancel(true);
                  break;
               case 372:
                  family.sendApply(true, button.param1, button.param2);
                  break;
               case 374:
                  family.expelSelectedMember();
                  break;
               case 375:
                  family.sendDisband(true);
                  break;
               case 377:
                  family.sendExit();
                  break;
               case 382:
                  family.kickSelectedMember();
                  break;
               case 387:
                  family.sendUpgrade(true);
                  break;
               case 388:
                  family.sendResearch(true);
                  break;
               case 389:
                  family.sendLearnSkill(true);
                  break;
               case 397:
                  this.game.releasePet();
                  break;
               case 429:
                  this.game.showHelp(true);
                  break;
               case 430:
                  this.game.answerInvite((byte)1, true, this.game.inviteId);
                  break;
               case 446:
                  this.game.sendRecruit(this.game.recruitId);
                  break;
               case 452:
                  this.game.sendPlayerOp(true, true, this.game.friendNo);
                  break;
               case 490:
                  this.game.sendPacket(this.game.packet, new byte[0]);
                  break;
               case 491:
                  this.game.sendJoin(true, this.game.guildCode);
                  break;
               case 499:
                  this.game.sendGuildCheck();
                  break;
               case 541:
                  this.game.guild.sendMerchantOrder(true);
                  break;
               case 542:
                  this.game.guild.sendRaceConfirm();
                  break;
               case 560:
                  this.game.sendSetting((byte)button.param1, (byte)button.param2);
                  break;
               case 563:
                  this.game.chatPanel.flush();
                  break;
               case 574:
                  // The icon images are reloaded before request 575 is sent, using the bytes of a
                  // newly created PacketBuffer.
                  GameUiHelper.iconImages = ImageLoader.loadIcons();
                  PacketBuffer request = new PacketBuffer();
                  this.game.sendPacket(575, request.toByteArray());
                  break;
               case 581:
                  // param1 of 1 turns sound off; any other value turns it on.
                  if (button.param1 == 1) {
                     this.game.setSoundOn(false);
                     break;
                  }

                  this.game.setSoundOn(true);
                  break;
               case 584:
                  this.game.setNotice((byte)1);
                  break;
               case 598:
                  this.game.bidSheet.confirmBid();
                  break;
               case 606:
                  this.game.gemScreen.saveState();
                  break;
               case 608:
                  this.game.composeScreen.onFocusChanged(true);
                  break;
               case 634:
                  this.game.sendBuy(this.game.shopId, param1);
                  break;
               case 636:
                  this.game.gasScreen.sendSelect((byte)-3);
                  break;
               case 644:
               case 645:
               case 646:
               case 647:
                  // Codes 644 to 647 share one handler, which gets the code to tell them apart.
                  this.game.hangScreen.handleAction(button.code);
                  break;
               case 999999:
                  // see the cancel branch: the box only closes
                  break;
               default:
                  break;
            }
         }
      }

      // Also runs after the sub-dialog branch of code 194 has already set -1000, so the key is
      // cleared on every path.
      this.panel.setAction(-1000);
      return handled;
   }
}
