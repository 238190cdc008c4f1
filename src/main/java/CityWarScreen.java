/*
 * Drives the city-war pages: a schedule table, a list of cities with their bidders, and a
 * battlefield table whose commander and deputy can be reassigned. sendRequest and the request
 * helpers post packet numbers 550 to 561. onResponse reads each reply from buffer into the field
 * arrays. onResponseError switches to the page that shows a packet's data, or builds the candidate
 * popup for 558. showList turns the arrays into MenuTable rows, and handleKey and paint dispatch
 * on view, and on mode inside the battlefield page, so the arrays must be filled before showList
 * or a key handler indexes them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 城战界面：城战日程、城战列表、战场设置
 */
public final class CityWarScreen extends BaseScreen {
  
  // === 城战日程（160） ===
  private byte pairCount;
  private String[] rowLabels; // 2个文本一组: 日程, 时间
  
  // === 赛程表 ===
  private byte resultCode;
  public int startTime;
  public int endTime;
  public int interval;
  
  // === 城战列表（161） ===
  private byte cityCount;
  private String[] cityNames;
  private String[] signupNames;
  private int[] bidPrices;
  private int[] cityIds;
  /**
   * Per-city status byte; showList paints rows with status 1 in gold and all others grey.
   */
  private byte[] cityStatus;
  
  // === 战场设置（162） ===
  private byte campCount;
  private int[] battlefieldIds;
  private int[] commanderIds;
  private int[] deputyIds;
  private String[] commanderNames;
  private String[] deputyNames;
  
  //指挥使设置
  private int levelCount;
  private int[] levelIds;
  private String[] levelNames;
  private int[] levels;
  /**
   * Battlefield id picked from the menu in mode 0; packet 559 sends it back together with the
   * chosen candidate.
   */
  private int selectedId;
  
  /**
   * Sub-state of view 0xa2: 0 shows the battlefield table, 1 the candidate picker; showList sets
   * 0, the 558 branch of onResponseError sets 1, and both paint and handleKey branch on it.
   */
  private byte mode;

  /** The view shown as the page: 0xa0 schedule, 0xa1 city list, 0xa2 battlefield settings. */
  public short view;

  public CityWarScreen(GameApp game) {
    super(game);
  }

  /**
   * Drawing and key handling both go through the current view, so setting view alone changes which
   * page responds.
   */
  public final void paint(Graphics g) {
    paint(g, view);
  }

  public final void onKey(int key) {
    handleKey(key, view);
  }

  /** A touch picks a menu entry, else a row of the list; -1000 when it hits neither. */
  public final int handlePointer() {
    if (menu != null) return menu.pointerPressed();
    if (popup != null) return popup.updateFocus();
    return -1000;
  }

  /** 发送 551 请求 */
  public final void requestDetail(int index) {
    // Builds its own buffer instead of sharedBuffer. The 551 reply only shows text, and
    // onResponseError leaves the view unchanged.
    handleEvent(GameApp.WAIT_REQUEST);
    PacketBuffer data = new PacketBuffer();
    data.rewind();
    data.writeInt(index);
    game.sendPacket(551, data.toByteArray());
  }
  
  /** 请求战场设置列表 */
  private boolean requestBattlefields() {
    // Sends an empty 557 request; either branch of the reply handling leaves the wait state set
    // here. The send result is returned, but every caller in this class drops it.
    handleEvent(GameApp.WAIT_REQUEST);
    sharedBuffer.rewind();
    return input.send(557, sharedBuffer.toByteArray());
  }
  
  /**
   * Drops the schedule, city and battlefield text and zeroes their counts, so a later showList
   * builds empty tables and the key handlers return early on the zero counts.
   */
  protected final void resetPanels() {
    super.resetPanels();
    commanderIds = null;
    commanderNames = null;
    deputyIds = null;
    campCount = 0;
    deputyNames = null;
    battlefieldIds = null;
    bidPrices = null;
    signupNames = null;
    cityNames = null;
    cityCount = 0;
    rowLabels = null;
    pairCount = 0;
  }

  /**
   * Maps each UI event to a request packet: 0x69 to 550, 0x6a to 552, 0x6b to 553, 0x6c to 554,
   * 0x6d to 555, 0x6e to 557 and 0x6f to 561; other events send nothing.
   */
  public final void sendRequest(short event) {
    switch (event) {
      case 0x69:
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.rewind();
        input.send(550, sharedBuffer.toByteArray());
      return;
      case 0x6a:
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.rewind();
        input.send(552, sharedBuffer.toByteArray());
      return;
      case 0x6b:
        // No wait state here: the 553 reply handler never ends one and only shows text when its
        // flag is false.
        sharedBuffer.rewind();
        input.send(553, sharedBuffer.toByteArray());
      return;
      case 0x6c:
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.rewind();
        input.send(554, sharedBuffer.toByteArray());
      return;
      case 0x6d:
        handleEvent(GameApp.WAIT_REQUEST);
        sharedBuffer.rewind();
        input.send(555, sharedBuffer.toByteArray());
      return;
      case 0x6e:
        requestBattlefields();
      return;
      case 0x6f:
        {
          // Also sent without a wait state, matching the 561 reply, which only shows text.
          sharedBuffer.rewind();
          sharedBuffer.writeInt(game.sessionId);
          input.send(561, sharedBuffer.toByteArray());
        }
      break;
    }
  }

  /** 处理服务器响应 */
  public final void onResponse(int packetType) {
    switch (packetType) {
      case 550: {
        byte count;
        // A count of zero or less leaves rowLabels and pairCount as they were; the status byte and
        // message are still read.
        if ((count = buffer.readByte()) > 0) {
          handleEvent(GameApp.WAIT_DONE);
          
          pairCount = (byte) (count >> 1);
          rowLabels = new String[count];
          
          for (int i = 0; i < rowLabels.length; i++) {
            rowLabels[i] = buffer.readString();
          }
        }
        resultCode = buffer.readByte();
        showText(buffer.readString());
        // With status 1 the first int is skipped and the start, end and interval ints are kept;
        // any other status changes the wait state and replaces the message with a no-schedule
        // notice.
        if(resultCode == 1) {
          buffer.readInt();
          startTime = buffer.readInt();
          endTime = buffer.readInt();
          interval = buffer.readInt();
          return;
        }
        handleEvent((byte) 0);
        showText("尚无赛程表");
      }
      return;
      
      case 551:
        handleEvent(GameApp.WAIT_DONE);
        buffer.readByte();
        showText(buffer.readString());
      return;
      
      case 552: {
        byte count;
        if ((count = buffer.readByte()) > 0) {
          handleEvent(GameApp.WAIT_DONE);
          
          cityCount = count;
          cityNames = new String[cityCount];
          signupNames = new String[cityCount];
          bidPrices = new int[cityCount];
          cityIds = new int[cityCount];
          cityStatus = new byte[cityCount];
          
          // Each city record is status byte, id, name, signup name and bid price, in that order.
          for (int i = 0; i < cityCount; i++) {
            cityStatus[i] = buffer.readByte();
            cityIds[i] = buffer.readInt();
            cityNames[i] = buffer.readString();
            signupNames[i] = buffer.readString();
            bidPrices[i] = buffer.readInt();
          }
        } else {
          handleEvent((byte) 0);
          showText("尚无城站报名者");
        }
      }
      return;
      
      case 553:
        // The message is present, and read, only when the flag is false.
        if (!(buffer.readBoolean())) showText(buffer.readString());
      return;
      
      case 554:
        handleEvent(GameApp.WAIT_DONE);
        showText(buffer.readString());
      return;
      
      case 555:
        handleEvent(GameApp.WAIT_DONE);
        showText(buffer.readString());
      return;
      
      case 556:
        handleEvent(GameApp.WAIT_DONE);
        showText(buffer.readString());
      return;
      
      case 557:
        // 战场设置列表
        if (buffer.readBoolean()) {
          handleEvent(GameApp.WAIT_DONE);
          
          campCount = buffer.readByte();
          // A negative byte would make the array allocations throw, so it becomes an empty table.
          if (campCount < 0) {
            campCount = 0;
          }
          battlefieldIds = new int[campCount];
          commanderIds = new int[campCount];
          deputyIds = new int[campCount];
          commanderNames = new String[campCount];
          deputyNames = new String[campCount];
          
          for (int i = 0; i < campCount; i++) {
            battlefieldIds[i] = buffer.readInt();
            commanderIds[i] = buffer.readInt();
            commanderNames[i] = buffer.readString();
            deputyIds[i] = buffer.readInt();
            deputyNames[i] = buffer.readString();
          }
        } else {
          handleEvent((byte) 0);
          showText(buffer.readString());
        }
      return;
      
      case 558:
        // 可选的指挥人选列表
        if (buffer.readBoolean()) {
          handleEvent(GameApp.WAIT_DONE);
          
          levelCount = buffer.readInt();
          // 列表行号按 byte 处理
          if (levelCount < 0 || levelCount > Byte.MAX_VALUE) {
            levelCount = 0;
          }
          levelIds = new int[levelCount];
          levels = new int[levelCount];
          levelNames = new String[levelCount];
          for (int i = 0; i < levelCount; i++) {
            levelIds[i] = buffer.readInt();
            levelNames[i] = buffer.readString();
            levels[i] = buffer.readInt();
          }
        } else {
          handleEvent((byte) 0);
          showText(buffer.readString());
        }
      return;
      
      case 559:
        // 设置指挥的结果，成功后重新请求战场列表
        boolean ok = buffer.readBoolean();
        showText(buffer.readString());
        if(ok) requestBattlefields();
      return;
      
      case 561:
        buffer.readByte();
        showText(buffer.readString());
      break;
    }
  }

  // === 动作结果 ===
  public final void onResponseError(int event) {

    // Picks the page for a handled packet: 550 the schedule, 552 the city list, 556 page 0xa3, 557
    // battlefield settings; 551 keeps the current page and other packet numbers do nothing.
    switch (event) {
      case 550:
        switchScreen((short) 0xa0);
      return;
      
      case 551:
      return;
      
      case 552:
        switchScreen((short) 0xa1);
      return;
      
      case 556:
        switchScreen((short) 0xa3);
      return;
      
      case 557:
        switchScreen((short) 0xa2);
      return;
      
      case 558:
        // 指挥使
        {
          // mode must be 1 before the popup is built so that paint and handleKey treat view 0xa2
          // as the candidate picker.
          mode = 1;
          showPopup("/data/ui/commList2.bin");
          MenuTable list = ((MenuTable) popup.getElement((byte) 0));
          String[][] items = null;
          // Each candidate row shows its name and its level with the 级 suffix; with no candidates
          // items stays null and the table gets no rows.
          if (levelCount > 0) {
            items = new String[levelCount][list.getColumnCount()];
            list.setTitle(new String[] {"名称", "等级" });
            
            for (byte i = 0; i < levelCount; i++) {
              
              // 名称
              items[i][0] = levelNames[i];
              
              // 等级
              items[i][1] = levels[i] + "级";
              
            }
          }
          list.setRowsFromText(null, items, null, null);
          popup.moveTo(list.anchor);
          // Same finish as every list in showList: anchor the popup on the table, set HOLD_FLAG,
          // then lay it out.
          popup.pendingDirection = Stage.HOLD_FLAG;
          popup.layout();
        }
      break;
    }

  }

  /** 处理按键 */
  public final void handleKey(int key, short event) {
    // Key -7 is back and -6 or -5 are the select keys: back closes an open menu before it cancels
    // the page, a select key opens the action menu, and other keys go to the popup, or to the menu
    // while one is open.
    switch (event) {
      case 0xa0:
        switch (key) {
          case -7:
            // 返回
            sendCancel();
          break;
          case -6:
          case -5:
            // Either select key on the schedule opens input form 31.
            canvas.openInputForm(31, false, null, 0);
          break;
          default:
            if (popup != null) popup.handleKey(key);
          return;
        }
      break;
      
      case 0xa1: {
        if (key == -7) {
          if (null != menu) {
            menu = null;
            // the canvas paints its current menu too: the closed menu goes from it
            canvas.currentMenu = null;
            return;
          }
          sendCancel();
          return;
        }
        // An empty city list ignores every key but back, since the menu entries index the city
        // arrays.
        if (cityCount < 1) return;
        if (null != menu) {
          MenuTable list =
                  (MenuTable) popup.getElement(popup.currentId);
          // The row is read before the menu takes the key, so the command applies to the city
          // highlighted when the menu was opened; cityCount is a byte, so the index fits.
          byte selectedIndex = (byte) list.getSelectedRowIndex();
          menu.handleKey(key);
          // takePendingCommand gives the picked entry as 0..3 in setMenu order, or -2 when the
          // menu is dismissed; any other value leaves the menu open.
          switch (menu.takePendingCommand()) {
            case 0:
              // 帮派信息
              game.guild.itemCount = cityIds[selectedIndex];
              game.guild.pendingAction = 2;
              game.guild.sendCreateGuild();
            break;
            case 1:
              // 宣战
              game.sendCommand((byte) 0, (byte) 0, cityIds[selectedIndex]);
            break;
            case 2:
              // 进入帮派驻地
              game.sendPick(cityIds[selectedIndex]);
            break;
            
            case 3:
              // 联系帮主
              showText(signupNames[selectedIndex]);
            break;
            
            case -2:
              menu = null;
              canvas.currentMenu = null;
            break;
          }
        } else {
          if (key == -6 || key == -5) {
            setMenu(new String[] {"帮派信息", "宣战", "进入帮派驻地", "联系帮主" });
            return;
          }
          popup.handleKey(key);
        }
      }
      return;
      
      case 0xa2: {
        switch (this.mode) {
          case 0:
            if (key == -7) {
              if (null != menu) {
                menu = null;
                canvas.currentMenu = null;
                
                return;
              }
              sendCancel();
              return;
            }
            
            // With no battlefields, every key except back is ignored.
            if (campCount < 1) return;
            if (null != menu) {
              MenuTable list =
                      (MenuTable) popup.getElement(popup.currentId);
              byte selectedIndex = (byte) list.getSelectedRowIndex();
              menu.handleKey(key);
              switch (menu.takePendingCommand()) {
                case 0:
                case 1:
                  // Both entries first need the candidate list, so they only store the battlefield
                  // id and request 558; the reply opens the picker in mode 1.
                  selectedId = battlefieldIds[selectedIndex];
                  // 获取指挥使
                  handleEvent(GameApp.WAIT_REQUEST);
                  sharedBuffer.rewind();
                  input.send(558, sharedBuffer.toByteArray());
                  break;
                case -2:
                  menu = null;
                  canvas.currentMenu = null;
                break;
              }
            } else {
              if (key == -6 || key == -5) {
                setMenu(new String[] {"设置指挥使", "设置副指挥" });
                return;
              }
              popup.handleKey(key);
            }
          break;
          
          case 1:
            /* 选择指挥使 */
            if (key == -7) {
              // Back from the picker requests the battlefield list again instead of only closing
              // the popup.
              requestBattlefields();
              return;
            }
            if (key == -6 || key == -5) {
              if (levelCount < 1) return;
              MenuTable list =
                      (MenuTable) popup.getElement(popup.currentId);
              byte selectedIndex = (byte) list.getSelectedRowIndex();
              handleEvent(GameApp.WAIT_REQUEST);
              sharedBuffer.rewind();
              // Packet 559 carries the battlefield id, the mode byte and the id of the highlighted
              // candidate, in that order.
              sharedBuffer.writeInt(selectedId);
              sharedBuffer.writeByte(mode);
              sharedBuffer.writeInt(levelIds[selectedIndex]);
              input.send(559, sharedBuffer.toByteArray());
              return;
            }
            popup.handleKey(key);
          break;
        }
      }
      return;
      
      
    }
  }

  /** 渲染界面 */
  public final void paint(Graphics g, short event) {
    // Each page draws its title bar, then the popup, then any open menu on top; only the title is
    // drawn while the popup is null.
    switch (event) {
      case 0xa0:
        UiPainter.drawTopBar("城战日程", g);
        if (popup != null) {
          popup.paint(g);
        }
      return;
      
      case 0xa1:
        UiPainter.drawTopBar("城战列表", g);
        if (popup != null) {
          popup.paint(g);
          if (null != menu) menu.paint(g);
        }
      return;
      
      case 0xa2:
        switch (this.mode) {
          case 0:
            UiPainter.drawTopBar("战场设置", g);
            if (popup != null) {
              popup.paint(g);
              if (null != menu) menu.paint(g);
            }
          return;
          
          case 1:
            UiPainter.drawTopBar("设置指挥", g);
            if (popup != null) {
              popup.paint(g);
            }
          return;
        }
      return;
      
    }
  }

  /** 显示列表菜单 */
  public final void showList(short event) {
    switch (event) {
      case 0xa0:
        // 赛程表
        popup = new Stage();
        showPopup("/data/ui/commList2.bin");
        
        MenuTable list0 = (MenuTable) popup.getElement((byte) 0);
        String[][] items0 = null;
        if (pairCount > 0) {
          items0 = new String[pairCount][list0.getColumnCount()];
          list0.setTitle(new String[] {"日程", "时间" });
          
          // The first column gets a quarter of the table width and the second the rest, e.g. 240
          // pixels split into 60 and 180.
          short listWidth = (short) (list0.width / 4);
          short[] tmpCols = new short[] {listWidth, (short) (list0.width - listWidth) };
          list0.setColumnWidths(tmpCols, list0.width);
          
          byte row = 0;
          for (row = 0; row < pairCount; row++) {
            // Row r takes labels 2r and 2r+1, e.g. row 1 shows rowLabels[2] and rowLabels[3].
            int i = row << 1;
            items0[row][0] = rowLabels[i];
            items0[row][1] = rowLabels[i + 1];
          }
        }
        list0.setRowsFromText(null, items0, null, null);
        
        popup.moveTo(list0.anchor);
        popup.pendingDirection = Stage.HOLD_FLAG;
        popup.layout();
        return;
      
      case 0xa1:
        showPopup("/data/ui/commList2.bin");
        
        MenuTable list1 = (MenuTable) popup.getElement((byte) 0);
        String[][] items1 = null;
        if (cityCount > 0) {
          items1 = new String[cityCount][list1.getColumnCount()];
          list1.setTitle(new String[] {"帮派", "出价" });
          
          short listWidth = (short) (list1.width / 3);
          short[] tmpCols = new short[] {listWidth, (short) (list1.width - listWidth - listWidth) };
          list1.setColumnWidths(tmpCols, list1.width);
          
          byte row = 0;
          for (row = 0; row < items1.length; row++) {
            // 帮派
            items1[row][0] = cityNames[row];
            // 出价
            items1[row][1] = bidPrices[row] > 0 ? String.valueOf(bidPrices[row]) : "竞价中";
          }
          // Colours are given per cell, one array row per table row, so a row's colour is repeated
          // across its columns.
          int[][] colorApply1 = new int[items1.length][list1.getColumnCount()];
          
          
          int i = 0;
          for (i = 0; i < colorApply1.length; i++) {
            int j = 0;
            for (j = 0; j < colorApply1[i].length; j++) {
              colorApply1[i][j] = cityStatus[i] == 1 ? Colors.GOLD : 0x888888;
            }
          }
          list1.setRowsFromText(null, items1, colorApply1, null);
        }
        
        popup.moveTo(list1.anchor);
        popup.pendingDirection = Stage.HOLD_FLAG;
        popup.layout();
      return;
      
      case 0xa2:
        // Resetting mode here makes a rebuilt page show the battlefield table, not the picker.
        mode = 0;
        showPopup("/data/ui/commList3.bin");
        MenuTable list = (MenuTable) popup.getElement((byte) 0);
        String[][] items = null;
        if (campCount > 0) {
          items = new String[campCount][list.getColumnCount()];
          list.setTitle(new String[] {"战场", "指挥使", "副指挥" });
          // Three columns of a third each, with the division remainder going to the last, e.g. 241
          // pixels give 80, 80 and 81.
          short listWidth = (short) (list.width / 3);
          short[] tmpCols = new short[] {listWidth, listWidth, (short) (list.width - listWidth - listWidth) };
          list.setColumnWidths(tmpCols, list.width);
          
          byte row = 0;
          for (row = 0; row < campCount; row++) {
            // 战场
            items[row][0] = "战场" + battlefieldIds[row];
            // 指挥使
            items[row][1] = commanderNames[row];
            // 副指挥
            items[row][2] = deputyNames[row];
            
          }
        }
        list.setRowsFromText(null, items, null, null);
        popup.moveTo(list.anchor);
        popup.pendingDirection = Stage.HOLD_FLAG;
        popup.layout();
      return;
      
      
    }
  }
}
