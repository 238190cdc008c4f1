/*
 * Static UI state for the game, kept in public fields that other classes read and write directly:
 * label and layout tables, colour tables, option toggles, fonts, screen geometry and the images
 * the screens draw. Images load in two batches. loadMainImages fills the menu-stage fields;
 * loadGameImages fills the in-game ones. releaseLogoImages and releaseGameImages null out subsets
 * of them. initLayout must run once the screen size is known, and SoftKeyBar.keyLayout must
 * already be filled by then. It derives the centre, panel, tab and touch positions and writes them
 * into Input, Layout, GameView and MenuList. Option changes go through setOptionValue, which keeps
 * the boolean flags and the displayed text in optionTable in step.
 */
import game.data.Catalog;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameUiHelper {
   /**
    * Twelve rows of fourteen shorts, where -1 marks an empty cell. Even rows start with 117 and
    * hold 147 in column 7. Odd rows start with 116 and hold 104 there.
    */
   public static short[][] gridLayoutTable = new short[][]{
      {117, 128, -1, -1, -1, -1, 115, 147, 121, -1, -1, -1, -1, 123},
      {116, 127, -1, -1, -1, -1, 114, 104, 118, -1, -1, -1, -1, 122},
      {117, -1, 120, -1, 113, -1, -1, 147, -1, 138, -1, 139, -1, -1},
      {116, -1, 102, -1, 119, -1, -1, 104, -1, 140, -1, 141, -1, -1},
      {117, -1, 146, 106, -1, -1, -1, 147, -1, 143, 142, -1, -1, -1},
      {116, -1, 145, 105, -1, -1, -1, 104, -1, 152, 144, -1, -1, -1},
      {117, -1, -1, -1, -1, 124, 109, 147, -1, -1, -1, -1, 134, 135},
      {116, -1, -1, -1, -1, 107, 108, 104, -1, -1, -1, -1, 136, 137},
      {117, 103, -1, -1, -1, 130, -1, 147, 131, -1, -1, -1, 125, -1},
      {116, 101, -1, -1, -1, 129, -1, 104, 133, -1, -1, -1, 132, -1},
      {117, -1, -1, 111, 112, -1, -1, 147, -1, -1, 153, 154, -1, -1},
      {116, -1, -1, 110, 126, -1, -1, 104, -1, -1, 155, 156, -1, -1}
   };
   /**
    * Thirty-three soft-key and button label strings. Other code refers to a label by its position
    * in this array, so inserting an entry shifts every later label.
    */
   public static final String[] buttonLabels = new String[]{
      "\u786e\u5b9a", "\u8fd4\u56de", "\u64cd\u4f5c", "\u5bfc\u822a", "\u5151\u6362", "\u5145\u503c", "\u9644\u9b54", "\u53d6\u51fa", "\u653e\u5165",
      "\u53d6\u6d88\u6807\u8bb0", "\u8fdb\u5165", "\u63a5\u53d7", "\u5b8c\u6210", "\u62c6\u89e3", "\u5347\u7ea7", "\u5f3a\u5316", "\u5378\u4e0b", "\u5220\u9664",
      "\u9886\u53d6", "\u9000\u51fa", "\u53d1\u9001", "\u67e5\u770b", "\u7559\u8a00", "\u521b\u5efa", "\u662f", "\u5426", "\u9009\u62e9", "\u6ce8\u518c", "\u540c\u610f",
      "\u8f93\u5165", "\u9057\u5fd8", "\u7cbe\u70bc", "\u83dc\u5355"
   };
   /**
    * A permutation of 0, 1 and 2, so each of three tabs appears exactly once.
    */
   public static final int[] tabOrder = new int[]{1, 2, 0};
   /**
    * Sized from Catalog.entries when this class is first initialized, so that array must already
    * exist at that point. Entries added to the catalog later get no flag.
    */
   public static boolean[] enabledFlags = new boolean[Catalog.entries.length];
   static boolean isReady = false;
   public static int selectedIndex = 0;
   public static short selectedSlot = -1;
   public static boolean isBusy = false;
   public static boolean isConnected = false;
   public static boolean isLoggedIn = false;
   public static boolean isDialogOpen = false;
   public static boolean isMenuOpen = false;
   /** No account is stored: the login menu is shown to a new user. */
   public static boolean isNewUser = false;
   public static String protocolPrefix = "http://";
   public static String serverUrl = "http://wap.portal.example";
   public static String welcomeText = "\u6c5f\u6e56\u6709\u4f60\u66f4\u7cbe\u5f69\uff01";
   public static boolean isInitialized = false;
   public static byte currentState = 2;
   /**
    * Both fonts request the same MIDP face, style and size (system, plain, large). charWidth
    * therefore measures one wide character in that shared font.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   public static final Font normalFont = Font.getFont(0, 0, 8);
   public static final int charWidth = smallFont.charWidth('\u4eba');
   /**
    * Two pixels of padding per character. For example, a charWidth of 16 gives a cellWidth of 18.
    */
   public static final int cellWidth = charWidth + 2;
   public static final int fontHeight = normalFont.getHeight();
   public static String servletPath = "/jianghu_identity1/PortalPowerServlet";
   public static String loginHost = "login.portal.example:8081";
   public static String loginPathChannel = "/jianghu_identity1/PortalPowerServlet?channelFlag=f5_2";
   public static String loginHostBackup = "login2.portal.example:8081";
   public static String statusText = "";
   public static boolean isWaiting = false;
   public static boolean isRefreshing = false;
   public static String inputText = "";
   static String clientId = "1065000000000000000";
   public static final byte[] propertyKeyBytes = new byte[]{
      106, 97, 118, 97, 46, 115, 112, 101, 99, 105, 102, 105, 99, 97, 116, 105, 111, 110, 46, 118, 101, 114, 115, 105, 111, 110
   };
   /**
    * Parses to the int 1; the leading zeros are dropped.
    */
   static int versionCode = Integer.parseInt("0001");
   static int protocolId = 9009;
   static AppState mainPanel = new AppState(-1);
   static boolean isTimerRunning = false;
   static byte accessLevel = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int panelX;
   public static int panelY;
   public static int bottomY;
   public static int screenBottom;
   /**
    * Integer division of a fixed 250-pixel height by the cell width. With cellWidth 18 this gives
    * 13 rows.
    */
   public static final byte maxVisibleRows = (byte)(250 / cellWidth);
   public static byte tabIndex = 0;
   public static byte sortMode = 1;
   public static String searchText = "";
   public static boolean isRankVisible = false;
   public static int focusedIndex = -1;
   /**
    * Eight text fields, all empty except index 3, which starts as "0".
    */
   public static String[] fieldValues = new String[]{"", "", "", "0", "", "", "", ""};
   /** Kept in the "userinfo" record with fieldValues. */
   public static byte menuState = 0;
   public static String RoleLevel = "";
   public static String accountName = "";
   public static int actionDirection = 0;
   public static String[] defaultTexts = new String[]{"6", "\u6d4b\u8bd5\u529b\u58eb", "200", "0", "2", "1"};
   /**
    * The index constants below are all under six. They are therefore valid positions in both
    * defaultTexts (six entries) and fieldValues (eight).
    */
   public static byte stateIdle = 0;
   public static byte roleNameIndex = 1;
   public static byte roleTypeIndex = 2;
   public static byte roleGenderIndex = 3;
   public static byte roleLevelIndex = 5;
   /**
    * The same array object as Catalog.optionGroups, not a copy. setToggle and setOptionValue
    * therefore rewrite the catalog's option text in place.
    */
   public static String[][][] optionTable = Catalog.optionGroups;
   /**
    * Three groups holding 6, 7 and 9 flags. setToggle checks item indices against these lengths,
    * not against optionTable.
    */
   public static boolean[][] optionFlags = new boolean[][]{{true, true, true, true, true, false}, {true, true, true, true, true, true, true}, {true, true, true, true, true, true, true, true, false}};
   /**
    * Searched linearly by findTypeIndex, which returns a code's position here. For example, code 4
    * maps to 2 and code 6 maps to 4.
    */
   private static byte[] typeCodes = new byte[]{3, 5, 4, 2, 6};
   /**
    * Thirty path-like tokens. The first twenty-five are numbered em01 to em25.
    */
   public static final String[] emotePaths = new String[]{
      "/em01",
      "/em02",
      "/em03",
      "/em04",
      "/em05",
      "/em06",
      "/em07",
      "/em08",
      "/em09",
      "/em10",
      "/em11",
      "/em12",
      "/em13",
      "/em14",
      "/em15",
      "/em16",
      "/em17",
      "/em18",
      "/em19",
      "/em20",
      "/em21",
      "/em22",
      "/em23",
      "/em24",
      "/em25",
      "/jin",
      "/yin",
      "/tong",
      "/j$",
      "/y$"
   };
   /**
    * Thirty-four codes, each "=" followed by two digits from 00 to 33 in order.
    */
   public static final String[] emoteCodes = new String[]{
      "=00",
      "=01",
      "=02",
      "=03",
      "=04",
      "=05",
      "=06",
      "=07",
      "=08",
      "=09",
      "=10",
      "=11",
      "=12",
      "=13",
      "=14",
      "=15",
      "=16",
      "=17",
      "=18",
      "=19",
      "=20",
      "=21",
      "=22",
      "=23",
      "=24",
      "=25",
      "=26",
      "=27",
      "=28",
      "=29",
      "=30",
      "=31",
      "=32",
      "=33"
   };
   /** The anchor Graphics.TOP | Graphics.LEFT, which text and images are drawn with. */
   public static int topLeft = 20;
   /** The anchor Graphics.TOP | Graphics.HCENTER. */
   public static int topCenter = 17;
   /** The anchor Graphics.TOP | Graphics.RIGHT. */
   public static int topRight = 24;
   /**
    * initLayout subtracts the same 36 as a literal when it computes bottomY.
    */
   public static int footerHeight = 36;
   /**
    * Colours here and below are 24-bit RGB ints. For example, 16777215 is 0xFFFFFF.
    */
   private static int colorDark = 10653002;
   public static int colorTitle = 15327851;
   public static int colorWhite = 16777215;
   public static int colorGreen = 3266652;
   public static int colorGray = 6152172;
   public static int colorBrown = 4664878;
   public static int colorRed = 16715786;
   public static int defaultCellWidth = cellWidth;
   public static int panelWidth = 110;
   public static int panelHeight = 40;
   /**
    * Built once at class initialization, copying the current values of colorGreen, colorDark and
    * the other colour fields. Later changes to those fields do not reach this array. It also
    * relies on those fields being declared above it; moved below, they would still read 0.
    */
   public static final int[] palette = new int[]{
      16310033, 16711680, 12678432, 16715520, 4934475, 16777215, 3147014, colorGreen, colorGray, colorBrown, colorRed, 3691870, Colors.ACCENT_LINE, 3947580, 9009929, 28893, 10696174, 7590856, 16775065, colorDark, 0, 16777215, 2031360, 28893, 10696174, -1, colorRed, 3169377
   };
   public static final int[] pulseColors = new int[]{65280, 190722};
   public static final int[] qualityColors = new int[]{14327619, 16711680, 65280, 48384, 15436342, 8947848, 255, 14244550};
   public static final int[] rarityColors = new int[]{14327619, 16711680, 16776960};
   public static final String[] markerTags = new String[]{"s#", "#G", "#P"};
   public static Image smallBoxTopImage;
   public static Image overlayImage;
   public static Image boxImage;
   public static Image missionFontImage;
   public static Image smallBoxTop1Image;
   public static Image smallBoxTop2Image;
   public static Image yunwenImage;
   public static Image bubbleArrow1Image;
   public static Image bubbleArrow2Image;
   public static Image bubbleArrow3Image;
   public static int sliderWidth;
   public static int sliderHeight;
   public static int sliderStep;
   public static byte loadState = 0;
   public static Image numBigImage;
   public static Image normalNumImage;
   public static Image coinImage;
   public static Image defaultAttackImage;
   public static Image selectDownImage;
   public static Image happinessImage;
   public static Image spareImage1;
   public static Image workIconImage;
   public static Image tempImage;
   public static Image nineSliceImage;
   public static Image cachedImage1;
   public static Image cachedImage2;
   public static Image teamLeaderImage;
   public static Image[] numSmallImages = new Image[3];
   public static Image[] slotImages = new Image[8];
   public static Image[] iconImages = new Image[8];
   public static Image spareImage2;
   public static boolean isFaceLoaded = false;
   public static Image[] faceImages = new Image[2];
   public static final Image[] spriteImages = new Image[30];
   public static SpriteSheet actionMenu;
   public static Image smapFrameImage;
   public static Image rBaojiImage;
   public static Image rChaizhaoImage;
   public static Image rMissImage;
   public static Image rDikangImage;
   public static Image rXishouImage;
   public static Image rHuomianImage;
   public static Image rXieliImage;
   public static Image unfoldedIcon;
   public static Image foldedIcon;
   public static Image logoImage;
   public static Image emailIconB;
   public static Image emailIcon0;
   public static Image emailIcon1;
   public static Image emailIcon3;
   public static Image gameImage;
   public static Image menuLogoImage;
   public static Image noMoneyImage;
   public static Image quBox0Image;
   public static Image quBox1Image;
   public static Sprite dialogPanel;
   public static Image[] quChangeImages = new Image[2];
   public static Image[] quMenuImages = new Image[3];
   public static Image[] iconBoxImages;
   public static Image goodBox0Image;
   public static Image goodBox1Image;
   public static Image scrollBlockImage;
   public static Image scrollHeadImage;
   public static Image headBigImage;
   public static Image headSmallImage;
   public static Image hpImage;
   public static Image mpImage;
   public static Image expImage;
   public static Image exp2Image;
   public static Image wanjiaImage;
   public static Image guaiImage;
   public static Image trade0Image;
   public static Image trade2Image;
   public static Image arrowUpSImage;
   public static Image arrowBackSImage;
   public static Image arrowBackNImage;
   public static Image decorationImage;
   public static Image cmdTextImage;
   public static Image menuPanelOnImage;
   public static Image grayCircleImage;
   public static Image hideImage;
   public static Image loadingBallImage;
   public static Image selectFrameImage;
   public static Image starImage;
   public static Image cornerImage;
   public static Image barCapImage;
   public static Image barFlowImage;
   public static Image skillIconImage;
   public static Image sideOrnamentImage;
   public static Image arrowImage;
   public static Image blinkImageOn;
   /** Frame of cmdTextImage for each soft-key label (buttonLabels index). */
   public static final byte[] softKeyIcons = new byte[]{0, 1, 2};
   /** Height of the frame drawn around the loading screen. */
   public static int frameHeight;
   /**
    * One generator shared by every caller of this class.
    */
   public static final Random random = new Random();
   public static final int[] statusColors = new int[]{14202742, 2031360, 16711680, 15324160};
   /**
    * Half a character width, rounded down. A charWidth of 16 gives 8.
    */
   public static final int halfCellWidth = charWidth >> 1;
   /**
    * A 28-pixel offset plus half a cell. With cellWidth 18 this is 28 + 9 = 37.
    */
   public static final int panelOffset = 28 + (cellWidth >> 1);
   /**
    * Six rows of four positions, where -1 marks an unused corner. Slot numbers 0 to 19 each appear
    * exactly once. initLayout sizes one Layout column per row from this table.
    */
   public static final int[][] equipSlotGroups = new int[][]{
      {-1, 0, 1, -1},
      {2, 3, 4, 5},
      {6, 7, 8, 9},
      {10, 11, 12, 13},
      {14, 15, 16, 17},
      {-1, 18, 19, -1}
   };
   /**
    * Slot numbers 20 to 29 in four groups.
    */
   public static final int[][] skillGroups = new int[][]{{20, 21}, {22, 23}, {24, 25}, {26, 27, 28, 29}};
   /**
    * The same as skillGroups except that the last group ends in 0 and 1 instead of 28 and 29.
    */
   public static final int[][] slotGroupIds = new int[][]{{20, 21}, {22, 23}, {24, 25}, {26, 27, 0, 1}};
   public static final int[] nameColors = new int[]{16711680, 16763904, 255, 65280, 16753920, 10696174, 16777215, 5};
   public static final int[] indexes = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   public static Sprite leftPanel;
   public static Sprite rightPanel;
   public static int menuCursor = 0;
   public static int[] rowOffsets = new int[5];
   /**
    * Both offset tables are five entries long and symmetric about the middle entry. That matches
    * the five entries of rowOffsets.
    */
   public static final byte[] waveOffsets = new byte[]{-123, -73, 0, 73, 123};
   public static final byte[] bounceOffsets = new byte[]{20, 8, 0, 8, 20};
   public static int maxLines = 2;
   public static int listStartX;
   /**
    * Set on the first initLayout call, so later calls leave the layout unchanged even if the
    * screen size differs.
    */
   private static boolean initDone = false;

   /**
    * True for exactly seven type codes: 2, 4, 5, 16, 17, 18 and 19.
    */
   public static final boolean isSpecialType(byte type) {
      return type == 4 || type == 19 || type == 16 || type == 17 || type == 18 || type == 2 || type == 5;
   }

   public static String getVersion() {
      String v = "";
      v = v + "1.";
      v = v + "02";
      v = v + ".";
      v = v + "02";
      v = v + ".";
      return v + 70;
   }

   /**
    * Any mapId above 10 is allowed outright. Otherwise the answer comes from BitUtils.testBit on
    * accessLevel with the given type, and accessLevel starts at 0.
    */
   public static boolean canAccess(int type, short mapId) {
      return mapId > 10 ? true : BitUtils.testBit(accessLevel, type);
   }

   /**
    * An item index past the group's flag count is ignored silently. A bad group index, or a
    * negative item index, throws ArrayIndexOutOfBoundsException instead. On success the flag and
    * slot 1 of the matching optionTable entry (its display text) are updated together.
    */
   public static void setToggle(byte groupIdx, byte itemIdx, boolean enabled) {
      if (itemIdx >= optionFlags[groupIdx].length) {
         return;
      }
      optionFlags[groupIdx][itemIdx] = enabled;
      optionTable[groupIdx][itemIdx][1] = enabled ? "\u6253\u5f00" : "\u5173\u95ed";
   }

   /**
    * Two entries are not plain toggles. Group 1 item 6 stores a number, which is shown as its
    * decimal digits and copied to GameView.optionValue. Group 2 item 7 picks one of three quality
    * labels, so its value must be 0 to 2. All other entries go to setToggle, where only 1 means
    * on. Neither special entry changes its optionFlags flag.
    */
   public static void setOptionValue(byte groupIdx, byte itemIdx, byte value) {
      if (groupIdx == 1 && itemIdx == 6) {
         GameView.optionValue = value;
         optionTable[groupIdx][itemIdx][1] = String.valueOf(value);
      } else if (groupIdx == 2 && itemIdx == 7) {
         // The label is written before GameView.qualityLevel. A value outside 0 to 2 therefore
         // throws before the quality level changes.
         String[] qualityLabels = new String[]{"\u9ad8", "\u4e2d", "\u4f4e"};
         optionTable[groupIdx][itemIdx][1] = qualityLabels[value];
         GameView.qualityLevel = value;
      } else {
         setToggle(groupIdx, itemIdx, value == 1);
      }
   }

   /**
    * Unlike setToggle, this has no bounds check, so an out-of-range index throws.
    */
   public static boolean isToggleOn(byte groupIdx, byte itemIdx) {
      return optionFlags[groupIdx][itemIdx];
   }

   /**
    * Returns the first position whose code matches, or -1 when none does. For example, code 1
    * gives -1.
    */
   public static byte findTypeIndex(byte type) {
      byte found = -1;

      for (byte i = 0; i < typeCodes.length; i++) {
         if (typeCodes[i] == type) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Menu-stage images. logoImage, gameImage, menuLogoImage and noMoneyImage are the four that
    * releaseLogoImages later drops. decorationImage and sideOrnamentImage both load the same
    * decoration_1 path.
    */
   public static void loadMainImages() {
      normalNumImage = ImageLoader.loadImage("/ui/normalNum.png");
      skillIconImage = ImageLoader.loadImage("/ui/commandimg.png");
      smallBoxTop1Image = ImageLoader.loadImage("/ui/smallBoxTop1.png");
      smallBoxTop2Image = ImageLoader.loadImage("/ui/smallBoxTop2.png");
      smallBoxTopImage = ImageLoader.loadImage("/ui/smallBoxTop.png");
      yunwenImage = ImageLoader.loadImage("/ui/yunwen.png");
      logoImage = ImageLoader.loadImage("/logo_t4game.png");
      gameImage = ImageLoader.loadImage("/gameImage.png");
      menuLogoImage = ImageLoader.loadImage("/menu_logo.png");
      noMoneyImage = ImageLoader.loadImage("/nomoney.png");
      cornerImage = ImageLoader.loadImage("/border.png");
      barCapImage = ImageLoader.loadImage("/ui/btbj.png");
      ImageLoader.loadImage("/ui/dialogtopimg.png");
      ImageLoader.loadImage("/ui/headBox.png");
      scrollBlockImage = ImageLoader.loadImage("/sysui/ui/scroll_block0.png");
      ImageLoader.loadImage("/sysui/ui/scroll_block1.png");
      scrollHeadImage = ImageLoader.loadImage("/sysui/ui/scroll_head0.png");
      ImageLoader.loadImage("/sysui/ui/scroll_head1.png");
      headBigImage = ImageLoader.loadImage("/sysui/ui/head_big.png");
      ImageLoader.loadImage("/sysui/ui/head_big1.png");
      headSmallImage = ImageLoader.loadImage("/sysui/ui/head_small.png");
      wanjiaImage = ImageLoader.loadImage("/sysui/ui/wanjia.png");
      guaiImage = ImageLoader.loadImage("/sysui/ui/guai.png");
      hpImage = ImageLoader.loadImage("/sysui/ui/hp.png");
      mpImage = ImageLoader.loadImage("/sysui/ui/mp.png");
      expImage = ImageLoader.loadImage("/sysui/ui/exp.png");
      exp2Image = ImageLoader.loadImage("/sysui/ui/exp2.png");
      ImageLoader.loadImage("/sysui/ui/loadingback.png");
      barFlowImage = ImageLoader.loadImage("/snow.png");
      arrowUpSImage = ImageLoader.loadImage("/sysui/ui/arrow_up0_s.png");
      ImageLoader.loadImage("/sysui/ui/arrow_up0_n.png");
      arrowBackSImage = ImageLoader.loadImage("/sysui/ui/arrow_up0_back_s.png");
      arrowBackNImage = ImageLoader.loadImage("/sysui/ui/arrow_up0_back_n.png");
      decorationImage = ImageLoader.loadImage("/sysui/ui/decoration_1.png");
      menuPanelOnImage = ImageLoader.loadImage("/sysui/ui/menu_panel_on.png");
      cmdTextImage = ImageLoader.loadImage("/sysui/ui/cmdtext.png");
      sideOrnamentImage = ImageLoader.loadImage("/sysui/ui/decoration_1.png");
      ImageLoader.loadImage("/sysui/ui/decoration_1.png");
   }

   public static void loadDialogImage() {
      ImageLoader.loadImage("/ui/dialogtopimg.png");
   }

   public static void onReset() {
   }

   /**
    * Only these four fields are cleared. loadMainImages has to run again before anything draws
    * them.
    */
   public static void releaseLogoImages() {
      logoImage = null;
      gameImage = null;
      menuLogoImage = null;
      noMoneyImage = null;
   }

   public static void loadSelectedFont(boolean load) {
      if (load) {
         ImageLoader.loadImage("/ui/selectedFont.png");
      }
   }

   public static void clearTempImage(boolean clear) {
      tempImage = null;
   }

   /**
    * Passing false drops the coin image; passing true reloads it from its file.
    */
   public static void setCoinImage(boolean show) {
      if (show) {
         coinImage = ImageLoader.loadImage("/ui/coin.png");
      } else {
         coinImage = null;
      }
   }

   /**
    * In-game images. MapCharacter.iconImage is set here too, so releaseGameImages must clear it as
    * well.
    */
   public static void loadGameImages() {
      faceImages[0] = ImageLoader.loadImage("/ui/face1.png");
      numSmallImages[0] = ImageLoader.loadImage("/ui/numSmallImgRed.png");
      numSmallImages[1] = ImageLoader.loadImage("/ui/numSmallImgBlue.png");
      numSmallImages[2] = ImageLoader.loadImage("/ui/numSmallImgGreen.png");
      nineSliceImage = ImageLoader.loadImage("/ui/9.png");
      ImageLoader.loadImage("/ui/botton9.png");
      defaultAttackImage = ImageLoader.loadImage("/ui/defaulAttack.png");
      rMissImage = ImageLoader.loadImage("/ui/Rmiss.png");
      ImageLoader.loadImage("/ui/Rlevelup.png");
      rDikangImage = ImageLoader.loadImage("/ui/Rdikang.png");
      rXishouImage = ImageLoader.loadImage("/ui/Rxishou.png");
      rHuomianImage = ImageLoader.loadImage("/ui/Rhuomian.png");
      numBigImage = ImageLoader.loadImage("/ui/numBig.png");
      selectDownImage = ImageLoader.loadImage("/ui/selectDown.png");
      MapCharacter.iconImage = ImageLoader.loadImage("/ui/faceImage.png");
      boxImage = ImageLoader.loadImage("/ui/box.png");
      missionFontImage = ImageLoader.loadImage("/ui/MissionFont.png");
      smapFrameImage = ImageLoader.loadImage("/ui/smapframe.png");
      workIconImage = ImageLoader.loadImage("/ui/work_icon.png");
      ImageLoader.loadImage("/ui/quickbardec.png");
      teamLeaderImage = ImageLoader.loadImage("/ui/teamleader.png");
      rBaojiImage = ImageLoader.loadImage("/ui/Rbaoji.png");
      rChaizhaoImage = ImageLoader.loadImage("/ui/Rchaizhao.png");
      rXieliImage = ImageLoader.loadImage("/ui/Rxieli.png");
      // System resources are loaded before dialogPanel is taken from ResourceCache below.
      ResourceCache.loadSystemResources();
      coinImage = ImageLoader.loadImage("/ui/coin.png");
      // The four email icons are 8x8 tiles cut from one strip at x = 0, 8, 16 and 24. They are
      // stored in the order icon0, icon1, iconB, icon3.
      Image sourceImage = ImageLoader.loadImage("/ui/email_icon.png");
      emailIcon0 = Image.createImage(sourceImage, 0, 0, 8, 8, 0);
      emailIcon1 = Image.createImage(sourceImage, 8, 0, 8, 8, 0);
      emailIconB = Image.createImage(sourceImage, 16, 0, 8, 8, 0);
      emailIcon3 = Image.createImage(sourceImage, 24, 0, 8, 8, 0);
      happinessImage = ImageLoader.loadImage("/happiness.png");
      quBox0Image = ImageLoader.loadImage("/sysui/ui/qu_iconbox0.png");
      quBox1Image = ImageLoader.loadImage("/sysui/ui/qu_iconbox1.png");
      dialogPanel = (Sprite)ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, "2025", false);
      quChangeImages[0] = ImageLoader.loadImage("/sysui/ui/qu_change_d.png");
      quChangeImages[1] = ImageLoader.loadImage("/sysui/ui/qu_change_u.png");
      quMenuImages[0] = ImageLoader.loadImage("/sysui/ui/qu_talk_n.png");
      quMenuImages[1] = ImageLoader.loadImage("/sysui/ui/qu_lmenu_n.png");
      quMenuImages[2] = ImageLoader.loadImage("/sysui/ui/qu_rmenu_n.png");
      arrowImage = ImageLoader.loadImage("/sysui/ui/arrow_up0_n.png");
      ImageLoader.loadImage("/sysui/ui/arrow_up0_s.png");
      trade0Image = ImageLoader.loadImage("/sysui/ui/trade0.png");
      trade2Image = ImageLoader.loadImage("/sysui/ui/trade2.png");
      isFaceLoaded = true;
      goodBox0Image = ImageLoader.loadImage("/sysui/ui/goodbox_0.png");
      goodBox1Image = ImageLoader.loadImage("/sysui/ui/goodbox_1.png");
      // Eleven boxes, loaded from iconbox_0 to iconbox_10.
      iconBoxImages = new Image[11];

      for (int i = 0; i < iconBoxImages.length; i++) {
         iconBoxImages[i] = ImageLoader.loadImage("/sysui/ui/iconbox_" + i + ".png");
      }

      blinkImageOn = ImageLoader.loadImage("/sysui/ui/yellowCirele.png");
      grayCircleImage = ImageLoader.loadImage("/sysui/ui/grayCirele.png");
      bubbleArrow1Image = ImageLoader.loadImage("/bubble_arrow1.png");
      bubbleArrow2Image = ImageLoader.loadImage("/bubble_arrow2.png");
      bubbleArrow3Image = ImageLoader.loadImage("/bubble_arrow3.png");
   }

   /**
    * Not a full mirror of loadGameImages. Fields not listed here keep their images, for example
    * coinImage, the email icons, iconBoxImages, the goodBox and trade images, and dialogPanel. It
    * also clears smallBoxTop and yunwen images, which loadMainImages had set.
    */
   public static void releaseGameImages() {
      faceImages[0] = null;
      numSmallImages[0] = null;
      numSmallImages[1] = null;
      numSmallImages[2] = null;
      cachedImage1 = null;
      cachedImage2 = null;
      nineSliceImage = null;
      defaultAttackImage = null;
      rDikangImage = null;
      rXishouImage = null;
      rHuomianImage = null;
      numBigImage = null;
      selectDownImage = null;
      MapCharacter.iconImage = null;
      rBaojiImage = null;
      rMissImage = null;
      rChaizhaoImage = null;
      rXieliImage = null;
      unfoldedIcon = null;
      foldedIcon = null;
      boxImage = null;
      missionFontImage = null;
      smapFrameImage = null;
      overlayImage = null;
      workIconImage = null;
      smallBoxTop1Image = null;
      smallBoxTop2Image = null;
      smallBoxTopImage = null;
      yunwenImage = null;
      isFaceLoaded = false;
      happinessImage = null;
      grayCircleImage = null;
      bubbleArrow1Image = null;
      bubbleArrow2Image = null;
      bubbleArrow3Image = null;
   }

   /**
    * Runs its body only on the first call. For a 640x360 screen: centerX 320, centerY 180, bottomY
    * 360 - 28 - 36 = 296, frameHeight 320, baseX 153 and cursor 307.
    */
   public static void initLayout(int screenW, int screenH) {
      if (!initDone) {
         initDone = true;
         screenWidth = screenW;
         screenHeight = screenH;
         centerX = screenWidth / 2;
         centerY = screenHeight / 2;
         bottomY = screenHeight - 28 - 36;
         frameHeight = screenHeight - 40;
         screenBottom = screenHeight;
         // Chained assignment: Input.selectedIndex and Input.baseX both receive centerX - 167.
         Input.selectedIndex = Input.baseX = centerX - 167;
         Input.cursor = screenHeight - 50 - 3;
         Input.touchX = (short)(screenWidth - 115);
         Input.touchY = 65;
         Input.touchW = (short)(screenWidth - 72);
         Input.touchH = 70;
         // tabX2 is centerX - 20 - 2*charWidth, and tabX1 is 20 less. With centerX 320 and
         // charWidth 16 these are 268 and 248. The line below mirrors this to the right, giving
         // 372 and 352.
         Input.tabX1 = (Input.tabX2 = centerX - 20 - (charWidth << 1)) - 20;
         Input.tabX3 = (Input.tabX4 = centerX + 20 + (charWidth << 1)) - 20;
         Input.tabY = screenHeight - 36;
         Input.buttonRowY = screenHeight - 18;
         Input.buttonLeftX = centerX - 100;
         Input.buttonRightX = centerX + 100;
         // Each entry is an x, y pair. Five buttons sit 60 pixels apart on the row at
         // Input.cursor, three are anchored to the bottom-right corner, and a further row position
         // at +300 comes last.
         Input.hitBoxes = new int[][]{
            {Input.selectedIndex, Input.cursor},
            {Input.selectedIndex + 60, Input.cursor},
            {Input.selectedIndex + 120, Input.cursor},
            {Input.selectedIndex + 180, Input.cursor},
            {Input.selectedIndex + 240, Input.cursor},
            {screenWidth - 145, screenHeight - 85},
            {screenWidth - 110, screenHeight - 130},
            {screenWidth - 55, screenHeight - 146},
            {Input.selectedIndex + 300, Input.cursor}
         };
         // Each entry is x, y, width, height. The first covers the full width from Input.cursor to
         // the bottom. The next two read SoftKeyBar.keyLayout, which must be filled before this
         // call.
         Input.hitBoxesAlt = new int[][]{
            {0, Input.cursor, screenWidth, screenHeight - Input.cursor},
            {0, SoftKeyBar.keyLayout[0][1], 145, 145},
            {SoftKeyBar.keyLayout[4][0], SoftKeyBar.keyLayout[4][1], 90, 90},
            {screenWidth - 70, 0, 70, 100}
         };
         // Every row in equipSlotGroups has four entries, so each position takes the else branch
         // and becomes 95. cellCount grows by 95 + 9 per row, adding 624 for six rows to whatever
         // Layout.cellCount held.
         Layout.cellPositions = new int[equipSlotGroups.length];

         for (int i = 0; i < equipSlotGroups.length; i++) {
            if (equipSlotGroups[i].length > 4) {
               Layout.cellPositions[i] = equipSlotGroups[i].length * 22;
            } else {
               Layout.cellPositions[i] = 95;
            }

            Layout.cellCount += Layout.cellPositions[i] + 9;
         }

         // Shift binds looser than subtraction, so this is ((screenWidth - cellCount) >> 1) + 4.
         // With a width of 640 and cellCount 624, it gives 8 + 4 = 12.
         Layout.columnCount = (screenWidth - Layout.cellCount >> 1) + 4;
         panelY = 114;
         // listStartX centres a 460-pixel strip, and the cursor sits 97 pixels into it. A width of
         // 640 gives listStartX 90 and cursorX 187.
         Layout.cursorX = (short)((listStartX = (screenWidth - 460) / 2) + 97);
         // The pet pages' left edge is the same strip's.
         panelX = listStartX;
         Layout.panelHeight = 181;
         Layout.panelWidth = 202;
         Layout.originY = (short)(screenHeight - 15 - 32);
         GameView.chatX = screenWidth - 60;
         GameView.chatY = 93;
         Layout.scrollPos = screenHeight - 150;
         Layout.scrollLimit = screenHeight - 80;
         MenuList.margin = 40;
         // The slider spans the gap between soft keys 3 and 5, less 60 pixels, and moves in tenths
         // of that width.
         sliderWidth = SoftKeyBar.keyLayout[5][0] - SoftKeyBar.keyLayout[3][0] - 60;
         sliderHeight = 180;
         sliderStep = sliderWidth / 10;
      }
   }
}
