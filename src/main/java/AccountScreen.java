/*
 * Runs a single shared front-end screen that draws the main menu with a login form over it, a
 * game-help page, an about page and a personal-center page, and turns key codes into menu, scroll
 * or state changes. setState is the entry point: it records the state, resets mode and load
 * progress, and either builds a Stage scene from a binary layout (states 1 and 4) or prepares
 * wrapped text (states 5 and 19). The draw and key methods read the fields that setState fills,
 * and images are loaded lazily on first draw. release drops scene, text and images and sets
 * needsReset, so the next setState(1, ...) resets focus and the menu highlight.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reached only through getInstance; the private constructor blocks any other construction.
 */
public final class AccountScreen {
    /**
     * Set by release and consumed once by setState case 1, which then clears focus, hides the menu
     * highlight and clears the flag.
     */
    public boolean needsReset;
    /**
     * Holds the screen number last passed to setState; it stays 16 until setState is first called.
     */
    public byte state = 16;
    public byte subState = 1;
    /**
     * Index of the highlighted main-menu entry; -1 matches no entry in drawMainMenu, so no button
     * is shown as selected while focus is on the login form.
     */
    public int menuIndex = 0;
    /**
     * Read only through getSlotWidth, which bounds the index.
     */
    private static byte[] slotWidths = {0, 4, 7, 8, 3, 6};
    public Stage scene;
    private Image fontImage;
    /**
     * Value 4 makes drawMainMenu show the repair status; setState resets it to 0 on every call.
     */
    public byte mode = 0;
    public Image menuButtonNormal;
    private Image menuButtonSelected;
    private Image loginButtonNormal;
    private Image loginButtonSelected;
    private Image savePasswordImage;
    /**
     * 0 selects the main page for menu keys and the personal-center list; 1 selects the SMS
     * confirmation page in drawPersonalCenter.
     */
    byte pageIndex = 0;
    /**
     * About text wrapped once by setState case 5; scrollLine counts whole pages of maxVisibleRows
     * lines over it.
     */
    private String[] scrollTextLines;
    private int scrollLine = 0;
    /**
     * Page count computed in drawAbout, so the key and scroll handlers wrap against the value from
     * the last frame drawn; it is 0 before the first draw.
     */
    private int maxLines;
    /**
     * Starts true in the static block; setState case 1 uses it to set the checkbox mark and to
     * decide whether stored account values fill the input fields.
     */
    public static boolean rememberAccount;
    public byte selectedOption = 0;
    private static AccountScreen instance;
    /**
     * Created on the first drawOverlay call and kept until the instance goes away.
     */
    private ParticleEffect overlay = null;
    /**
     * Counts frames of the repair-in-progress message; from the third such frame on, each frame
     * calls ResourceCache.reset.
     */
    public int repairTimer = 0;
    public boolean isConnectingServer = false;
    /** A message box from LoginScreen is shown over the screen. */
    public boolean textReady = false;
    public String userName;
    /**
     * Reset to 0 when state 18 is entered.
     */
    public byte networkStep = 0;
    /**
     * 0 moves login-scene focus to element 6 and clears the menu highlight; 1 leaves the scene
     * unfocused after init so the main menu keeps its highlight.
     */
    public byte focusGroup;
    private byte[] helpBuffer;
    /**
     * One array of wrapped lines per help topic, indexed by topic element id minus 1, because
     * element 0 of the help scene is the intro box.
     */
    private String[][] helpContent;
    /**
     * 0 shows the topic list; any other value shows the lines of helpTopic.
     */
    private int helpPage = 0;
    /**
     * Copied from scene.currentId while the list is drawn and forced to at least 1 before a topic
     * is read, so helpTopic - 1 stays a valid index.
     */
    private int helpTopic = 1;
    /**
     * Frames of the repair-success message; it counts to 13 and then restarts at 0.
     */
    private byte repairFrame = 0;
    /**
     * Eleven entries, matching menuItems by position; setState case 19 wraps entry 0 into
     * helpLines.
     */
    String[] accountHelpTexts = {"\u5982\u679c\u60a8\u4fee\u6539\u5bc6\u7801\uff0c\u53ef\u6267\u884c\u4fee\u6539\u5bc6\u7801\u64cd\u4f5c\uff0c\u8fdb\u884c\u8be5\u64cd\u4f5c\u65f6\u9700\u8981\u8f93\u5165\u8d26\u53f7\uff0c\u65e7\u5bc6\u7801\u4ee5\u53ca\u9700\u8981\u4fee\u6539\u7684\u65b0\u5bc6\u7801\uff1b",
            "\u5982\u679c\u60a8\u5fd8\u8bb0\u4e86\u8d26\u53f7\u7684\u5bc6\u7801\uff0c\u53ef\u6267\u884c\u201c\u5bc6\u7801\u627e\u56de\u201d\u64cd\u4f5c\uff0c\u627e\u56de\u81ea\u5df1\u7684\u5bc6\u7801\uff0c\u8fdb\u884c\u8be5\u64cd\u4f5c\u9700\u9009\u62e9\u8d26\u53f7\u7684\u627e\u56de\u65b9\u5f0f\u3002\u5982\u679c\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u7ed1\u5b9a\u7684\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u8bf7\u5148\u53bb\u4e2a\u4eba\u4e2d\u5fc3\u5f00\u542f\u76f8\u5e94\u529f\u80fd\uff1b",
            "\u9ad8\u7ea7\u5bc6\u7801\u662f\u75316-16\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd\u7ec4\u6210\uff0c\u9ad8\u7ea7\u5bc6\u7801\u53ef\u4ee5\u7ed1\u5b9a\u624b\u673a\u3001\u7ed1\u5b9a\u90ae\u7bb1\u3001\u89e3\u9664\u624b\u673a\u7ed1\u5b9a\u3001\u89e3\u9664\u90ae\u7bb1\u7ed1\u5b9a\uff1b\u5728\u6e38\u620f\u4e2d\u4e5f\u53ef\u4ee5\u6253\u5f00\u5b89\u5168\u9501\u6765\u4fdd\u62a4\u81ea\u5df1\u7684\u8d26\u53f7\uff1b",
            "\u6b64\u64cd\u4f5c\u53ef\u4ee5\u4fee\u6539\u60a8\u7684\u9ad8\u7ea7\u5bc6\u7801\uff0c\u4fee\u6539\u9ad8\u7ea7\u5bc6\u7801\u9700\u8981\u4f60\u63d0\u4f9b\u65e7\u7684\u9ad8\u7ea7\u5bc6\u7801\uff1b\u82e5\u662f\u60a8\u5fd8\u8bb0\u4e86\u81ea\u5df1\u7684\u9ad8\u7ea7\u5bc6\u7801\uff0c\u5219\u53ef\u4ee5\u4f20\u771f\u8d26\u53f7\u7ed1\u5b9a\u7684\u8bc1\u4ef6\u590d\u5370\u4ef6\u7ed9\u5ba2\u670d\u8fdb\u884c\u91cd\u7f6e\uff1b",
            "\u5f53\u60a8\u7684\u8d26\u53f7\u7ed1\u5b9a\u624b\u673a\u540e\uff0c\u53ef\u4ee5\u4f7f\u7528\u7ed1\u5b9a\u7684\u624b\u673a\u53f7\u627e\u56de\u60a8\u7684\u8d26\u53f7\u5bc6\u7801\uff1b\u624b\u673a\u7ed1\u5b9a\u9700\u8981\u8f93\u5165\u60a8\u7684\u9ad8\u7ea7\u5bc6\u7801\uff0c\u5982\u679c\u60a8\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\uff0c\u8bf7\u4f7f\u7528\u4e2a\u4eba\u4e2d\u5fc3\u7684\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\u529f\u80fd\u5148\u884c\u8bbe\u7f6e\uff1b",
            "\u624b\u673a\u89e3\u7ed1\u53ef\u4ee5\u89e3\u9664\u4f60\u5df2\u7ecf\u7ed1\u5b9a\u7684\u624b\u673a\u53f7\uff0c\u624b\u673a\u89e3\u7ed1\u9700\u8981\u4f60\u8f93\u5165\u4f60\u7684\u8d26\u53f7\u4ee5\u53ca\u8be5\u8d26\u53f7\u7684\u9ad8\u7ea7\u5bc6\u7801\u3002",
            "\u5f53\u60a8\u8d26\u53f7\u7ed1\u5b9a\u90ae\u7bb1\u540e\uff0c\u53ef\u4ee5\u4f7f\u7528\u7ed1\u5b9a\u7684\u90ae\u7bb1\u627e\u56de\u60a8\u7684\u8d26\u53f7\u5bc6\u7801\u3002\u7ed1\u5b9a\u9700\u8981\u8d26\u53f7\u548c\u9ad8\u7ea7\u5bc6\u7801\u3002\u5982\u679c\u60a8\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\uff0c\u8bf7\u4f7f\u7528\u4e2a\u4eba\u4e2d\u5fc3\u7684\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\u529f\u80fd\u5148\u884c\u8bbe\u7f6e\uff1b",
            "\u90ae\u7bb1\u89e3\u7ed1\u53ef\u4ee5\u89e3\u9664\u4f60\u5df2\u7ecf\u7ed1\u5b9a\u7684\u90ae\u7bb1\uff0c\u90ae\u7bb1\u89e3\u7ed1\u9700\u8981\u4f60\u63d0\u4f9b\u89e3\u7ed1\u7684\u8d26\u53f7\u4ee5\u53ca\u8be5\u8d26\u53f7\u7684\u9ad8\u7ea7\u5bc6\u7801\u3002",
            "\u8bc1\u4ef6\u7ed1\u5b9a\u9700\u8981\u60a8\u63d0\u4f9b\u81ea\u5df1\u6709\u6548\u7684\u8bc1\u4ef6\u53f7\u7801\u548c\u9700\u8981\u7ed1\u5b9a\u7684\u8d26\u53f7\u3001\u5bc6\u7801\u3001\u9ad8\u7ea7\u5bc6\u7801\u3002\u5982\u679c\u60a8\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\uff0c\u8bf7\u4f7f\u7528\u4e2a\u4eba\u4e2d\u5fc3\u7684\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\u529f\u80fd\u5148\u884c\u8bbe\u7f6e\uff1b",
            "\u6b64\u64cd\u4f5c\u4f1a\u51bb\u7ed3\u60a8\u7684\u8d26\u53f7\uff0c\u4e00\u65e6\u51bb\u7ed3\uff0c\u4e0d\u80fd\u5bf9\u8d26\u53f7\u8fdb\u884c\u5176\u4ed6\u64cd\u4f5c\u3002\u51bb\u7ed3\u8d26\u53f7\u9700\u8981\u8f93\u5165\u8d26\u53f7\u548c\u8bc1\u4ef6\u53f7\uff1b\u5982\u679c\u60a8\u8fd8\u6ca1\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\uff0c\u8bf7\u4f7f\u7528\u4e2a\u4eba\u4e2d\u5fc3\u7684\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801\u529f\u80fd\u5148\u884c\u8bbe\u7f6e\uff1b",
            "\u5f53\u60a8\u7684\u8d26\u53f7\u5904\u4e8e\u51bb\u7ed3\u72b6\u6001\u4e2d\uff0c\u4f60\u53ef\u4ee5\u8f93\u5165\u81ea\u5df1\u7684\u8d26\u53f7\u548c\u7ed1\u5b9a\u7684\u8bc1\u4ef6\u53f7\u6765\u5bf9\u81ea\u5df1\u7684\u8d26\u53f7\u8fdb\u884c\u89e3\u51bb\u3002"};
    /**
     * helpLines is the personal-center text wrapped to 220 pixels; helpLineEnd is the exclusive
     * end of the visible window of lines.
     */
    String[] helpLines;
    int helpLineEnd = 0;
    /**
     * Drawn as a scroll list on the personal-center page with selectedOption as the highlighted
     * row.
     */
    public String[] menuItems = {"\u4fee\u6539\u5bc6\u7801", "\u5bc6\u7801\u627e\u56de",
            "\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801", "\u4fee\u6539\u9ad8\u7ea7\u5bc6\u7801", "\u624b\u673a\u7ed1\u5b9a",
            "\u624b\u673a\u89e3\u7ed1", "\u90ae\u7bb1\u7ed1\u5b9a", "\u90ae\u7bb1\u89e3\u7ed1",
            "\u8bc1\u4ef6\u7ed1\u5b9a", "\u51bb\u7ed3\u8d26\u53f7", "\u8d26\u53f7\u89e3\u51bb"};

    static {
        byte[] unusedIds = {1, 2, 3, 4, 5};
        byte[] unusedOrder = {0, 1, 3, 4, 5, 6};
        // Saved account values are filled in by default until something clears this flag.
        rememberAccount = true;
        instance = null;
    }

    private AccountScreen() {}

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static final AccountScreen getInstance() {
        if (instance == null) {
            instance = new AccountScreen();
        }
        return instance;
    }

    /**
     * Sets up the particle effect once, with mode 1 and sprite 0/1044, and on every call renders
     * it over whatever was drawn before.
     */
    public final void drawOverlay(Graphics graphics) {
        if (overlay == null) {
            overlay = new ParticleEffect();
            overlay.setMode((byte) 1);
            overlay.start(50, 625 * Screen.scale, true);
            overlay.loadSprite((byte) 0, 1044);
        }
        overlay.render(graphics);
    }

    /**
     * Paints one frame of the main menu: background, logo, a tile panel, the overlay, the visible
     * window of menu buttons, then the login scene when it exists, and the repair status when mode
     * is 4.
     */
    public final void drawMainMenu(Graphics graphics) {
        isLoggedIn();
        int[][] glyphs = GameUiHelper.equipSlotGroups;
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP; the subtraction binds before the shift, so
        // a 240-pixel image on a 320-pixel screen is drawn at y = 40, centred vertically.
        graphics.drawImage(GameUiHelper.gameImage, GameUiHelper.centerX, GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight() >> 1, 17);
        graphics.drawImage(GameUiHelper.menuLogoImage, GameUiHelper.centerX, GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight() + 20 >> 1, 17);
        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, which pins the image to the top-right
        // corner.
        graphics.drawImage(GameUiHelper.noMoneyImage, GameUiHelper.screenWidth, 0, 24);
        UiImages.getInstance().drawTile((byte) 39, GameUiHelper.screenWidth - 260 >> 1, 10 + GameUiHelper.menuLogoImage.getHeight() + 40, 260, 120);
        drawOverlay(graphics);
        UiPainter.drawDottedDigits(10, GameUiHelper.screenHeight - 9, graphics);
        // visibleRange gives a start and exclusive end of at most 8 items around menuIndex; the
        // start is also published in Input.firstVisible.
        int[] range = ListUtil.visibleRange(glyphs.length, 8, this.menuIndex);
        Input.firstVisible = (byte) range[0];
        for (int i = range[0]; i < range[1]; i++) {
            int[] itemGlyphs = glyphs[i];
            // x is summed over every earlier item, not only the visible ones: with widths 100 and
            // 80, item 2 sits at columnCount - 3 + 109 + 89.
            int itemX = Layout.columnCount - 3;
            for (int j = 0; j < i; j++) {
                itemX += Layout.cellPositions[j] + 9;
            }
            short itemY = Layout.originY;
            boolean selected = this.menuIndex == i;
            // The images are loaded only on the first pass through the loop and reused afterwards.
            if (fontImage == null) {
                fontImage = ImageLoader.loadImage("/Main_menuFont.png");
            }
            if (menuButtonNormal == null) {
                menuButtonNormal = ImageLoader.loadImage("/sysui/menu_btn_normal.png");
            }
            if (menuButtonSelected == null) {
                menuButtonSelected = ImageLoader.loadImage("/sysui/menu_btn_select.png");
            }
            // The selected button uses tile 41, drawn 2 pixels higher and 50 tall; the others use
            // tile 40 at 33 tall.
            if (selected) {
                UiImages.getInstance().drawTile((byte) 41, itemX, itemY - 2, Layout.cellPositions[i], 50);
            } else {
                UiImages.getInstance().drawTile((byte) 40, itemX, itemY, Layout.cellPositions[i], 33);
            }
            for (int k = 0; k < itemGlyphs.length; k++) {
                // Glyph -1 leaves a blank cell; any other value picks the 20x20 cell at x = value
                // * 20 in the font strip, drawn 20 pixels apart with a 6-pixel inset.
                if (itemGlyphs[k] != -1) {
                    UiPainter.drawRegionFlags(graphics, fontImage, itemGlyphs[k] * 20, 0, 20, 20, itemX + k * 20 + 6, itemY + 8, false, false);
                }
            }
        }
        if (scene != null) {
            scene.paint(graphics);
            // The glyph set depends on whether an account value is stored; button i lives in scene
            // element i + 3.
            int[][] buttons = 0 == isLoggedIn() ? GameUiHelper.skillGroups : GameUiHelper.slotGroupIds;
            for (int i = 0; i < buttons.length; i++) {
                int[] buttonGlyphs = buttons[i];
                short x = ((Widget) scene.getElement((byte) (i + 3))).posX;
                short y = ((Widget) scene.getElement((byte) (i + 3))).posY;
                short width = ((Widget) scene.getElement((byte) (i + 3))).width;
                boolean selected = scene.currentId == (byte) (i + 3);
                // elements from index 5 on are drawn over a button background
                boolean hasBackground = i + 3 >= 5;
                if (fontImage == null) {
                    fontImage = ImageLoader.loadImage("/Main_menuFont.png");
                }
                if (loginButtonNormal == null) {
                    loginButtonNormal = ImageLoader.loadImage("/sysui/login_btn_n.png");
                }
                if (loginButtonSelected == null) {
                    loginButtonSelected = ImageLoader.loadImage("/sysui/login_btn_s.png");
                }
                if (hasBackground) {
                    if (selected) {
                        UiPainter.drawImageRegionFlip(graphics, loginButtonSelected, x, y, false, false);
                    } else {
                        UiPainter.drawImageRegionFlip(graphics, loginButtonNormal, x, y, false, false);
                    }
                }
                // Centres the glyph run in the button: a width of 120 with 4 glyphs gives (120 -
                // 80) >> 1 = 20.
                int offset = width - buttonGlyphs.length * 20 >> 1;
                for (int k = 0; k < buttonGlyphs.length; k++) {
                    if (buttonGlyphs[k] != -1) {
                        UiPainter.drawRegionFlags(graphics, fontImage, buttonGlyphs[k] * 20, 0, 20, 20, x + offset + k * 20 + 6, y, false, false);
                    }
                }
            }
            if (savePasswordImage == null) {
                savePasswordImage = ImageLoader.loadImage("/savepassword.png");
            }
            // The save-password label sits 18 pixels right of the checkbox in element 2.
            UiPainter.drawImageRegionFlip(graphics, savePasswordImage, ((Widget) scene.getElement((byte) 2)).posX + 18, ((Widget) scene.getElement((byte) 2)).posY, false, false);
        }
        if (this.mode == 4) {
            // Generation 5 counts as finished; lower generations show their TAG_LABELS entry with
            // the in-progress text.
            if (ResourceCache.cacheGeneration == 5) {
                String message = "\u5df2\u7ecf\u6210\u529f\u4fee\u590d\u6e38\u620f";
                repairFrame++;
                // The counter is raised before the test, so frames 1 to 12 draw the success box
                // and the 13th resets the counter and returns mode to 0, which ends the repair
                // display.
                if (repairFrame < 13) {
                    UiPainter.drawFramedBox(0, GameUiHelper.screenHeight / 2 - 15, GameUiHelper.screenWidth, 30, 0, graphics);
                    UiPainter.drawText(message, GameUiHelper.screenWidth / 2 - GameUiHelper.smallFont.stringWidth(message) / 2, GameUiHelper.screenHeight / 2 - 15 + 4, 20, -1, 16777215, graphics);
                } else {
                    repairFrame = 0;
                    if (pageIndex == 7) {
                        pageIndex = 0;
                    }
                    if (state == 6) {
                        mode = 0;
                    }
                    if (mode == 4) {
                        mode = 0;
                    }
                }
                // While the success branch runs, the overlay's sprite is dropped and loaded again
                // on each frame before returning.
                if (overlay != null) {
                    overlay.sprite = null;
                    overlay.loadSprite((byte) 0, 1044);
                    return;
                }
            } else {
                UiPainter.drawMessage3(graphics, new StringBuffer().append(ResourceCache.TAG_LABELS[ResourceCache.cacheGeneration]).append("\u4fee\u590d\u4e2d...").toString(), null,
                        null);
                if (++repairTimer > 2) {
                    ResourceCache.reset();
                }
            }
        }
    }

    /**
     * Works only on page 0 and returns the selected index on keys -5 or -6, otherwise -1; 50, 52,
     * 54 and 56 are the codes of the '2', '4', '6' and '8' keys.
     */
    public final byte handleMenuKey(int keyCode) {
        byte result = -1;
        if (pageIndex == 0) {
            isLoggedIn();
            int[][] glyphs = GameUiHelper.equipSlotGroups;
            switch (keyCode) {
                case -6:
                case -5:
                    // Choosing entry 0 leaves mainPanel playing; every other entry stops it.
                    if (this.menuIndex > 0) {
                        GameUiHelper.mainPanel.stop();
                    }
                    result = (byte) this.menuIndex;
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    // Moving down wraps at the end: with 6 entries, index 5 goes to 0, and moving
                    // up from 0 goes to 5.
                    if (this.menuIndex == glyphs.length - 1) {
                        this.menuIndex = 0;
                        break;
                    }
                    this.menuIndex++;
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    if (this.menuIndex == 0) {
                        this.menuIndex = glyphs.length - 1;
                        break;
                    }
                    this.menuIndex--;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Indexes outside the table give 1: getSlotWidth(2) is 7, and getSlotWidth(6) or
     * getSlotWidth(-1) is 1.
     */
    public static int getSlotWidth(int index) {
        byte[] widths = AccountScreen.slotWidths;
        if (index >= 0 && index < widths.length) {
            return widths[index];
        }
        return 1;
    }

    /**
     * Returns 1 when the first stored field value is set and 0 otherwise; callers compare the
     * result with 0.
     */
    public static byte isLoggedIn() {
        int loggedIn = 0;
        if (StringUtil.isSet(GameUiHelper.fieldValues[0])) {
            loggedIn = 1;
        }
        return (byte) loggedIn;
    }

    public final void setState(byte state, byte subState) {
        this.state = state;
        this.subState = subState;
        // Every state change restarts load progress and leaves repair mode.
        UiPainter.loadProgress = 0;
        mode = 0;
        switch (state) {
            // Login menu: loads images, rebuilds the scene from login.bin, fills the form and sets
            // focus according to needsReset and focusGroup.
            case 1:
                {
                    GameLoop.phase = 3;
                    byte loggedIn = isLoggedIn();
                    if (this.needsReset) {
                        this.menuIndex = (byte) (0 == loggedIn ? 1 : 0);
                    }
                    // Marks a new user when no account value is stored.
                    GameUiHelper.isNewUser = 0 == loggedIn;
                    if (menuButtonSelected == null) {
                        menuButtonSelected = ImageLoader.loadImage("/sysui/menu_btn_select.png");
                    }
                    if (fontImage == null) {
                        fontImage = ImageLoader.loadImage("/Main_menuFont.png");
                    }
                    if (menuButtonNormal == null) {
                        menuButtonNormal = ImageLoader.loadImage("/sysui/menu_btn_normal.png");
                    }
                    if (loginButtonNormal == null) {
                        loginButtonNormal = ImageLoader.loadImage("/sysui/login_btn_n.png");
                    }
                    if (loginButtonSelected == null) {
                        loginButtonSelected = ImageLoader.loadImage("/sysui/login_btn_s.png");
                    }
                    if (savePasswordImage == null) {
                        savePasswordImage = ImageLoader.loadImage("/savepassword.png");
                    }
                    // These three images are loaded again on every entry, unlike the null-checked
                    // ones above.
                    GameUiHelper.hideImage = ImageLoader.loadImage("/ui/yinchang.png");
                    GameUiHelper.loadingBallImage = ImageLoader.loadImage("/ui/loadingball.png");
                    GameUiHelper.selectFrameImage = ImageLoader.loadImage("/ui/xuanzebian.png");
                    pageIndex = 0;
                    scene = null;
                    scene = new Stage();
                    scene.load("/data/ui/login.bin");
                    TextInputField accountField = getInputField(0);
                    TextInputField passwordField = getInputField(1);
                    // Element 2 is a one-line checklist; mark 1 shows it checked and -1 unchecked.
                    CheckList rememberBox = (CheckList) scene.getElement((byte) 2);
                    rememberBox.setLines(new String[]{""}, null);
                    rememberBox.marks[0] = rememberAccount ? (byte) 1 : (byte) -1;
                    // Stored values prefill the form only when remembering is on; the account
                    // field is given true and the password field false.
                    if (rememberAccount) {
                        accountField.setTextAndNotify(GameUiHelper.fieldValues[0], true);
                        passwordField.setTextAndNotify(GameUiHelper.fieldValues[1], false);
                    }
                    scene.pendingDirection = Stage.HOLD_FLAG;
                    TextElement firstButton = getTextElement(5);
                    firstButton.loaded = false;
                    TextElement secondButton = getTextElement(6);
                    secondButton.loaded = false;
                    // Runs only on the first entry after release, because the flag is cleared
                    // here: focus goes to element 6, the menu highlight is removed and focus group
                    // 0 is selected.
                    if (needsReset) {
                        needsReset = false;
                        scene.clearFocus();
                        scene.leave();
                        scene.moveTo((byte) 6);
                        menuIndex = -1;
                        focusGroup = 0;
                    } else if (focusGroup == 0) {
                        scene.moveTo((byte) 6);
                    }
                    // init runs after the focus move; group 1 then drops focus again so the menu
                    // keeps menuIndex, while group 0 hides the menu highlight with -1.
                    scene.init();
                    if (focusGroup == 1) {
                        if (scene != null) {
                            scene.leave();
                            scene.clearFocus();
                        }
                    } else {
                        this.menuIndex = -1;
                    }
                    GameUiHelper.mainPanel.play("/mid/0.mid");
                    return;
                }
            // Network help: elements 1 to 3 get titles and a width of charWidth << 2, four
            // character widths (12 becomes 48); element 0 gets the intro text and focus.
            case 4:
                {
                    scene = new Stage();
                    scene.load("/data/ui/netHelp.bin");
                    TextListBox intro = getTextListBox(0);
                    String[] titles = {"\u8054\u7f51\u6761\u4ef6", "\u8054\u7f51\u64cd\u4f5c", "\u5f02\u5e38\u5904\u7406"};
                    for (byte id = 1; id < 4; id++) {
                        getTextElement(id).text = titles[id - 1];
                        ((Widget) getTextElement(id)).width = (short) (GameUiHelper.charWidth << 2);
                    }
                    intro.setText("\u6e38\u620f\u65e0\u6cd5\u767b\u9646\u5f88\u591a\u662f\u56e0\u4e3a\u624b\u673a\u7684\u8054\u7f51\u51fa\u73b0\u4e86\u95ee\u9898\u5bfc\u81f4\u7684\u3002\u70b9\u51fb\u6807\u9898\u9605\u8bfb\u5e2e\u52a9\uff0c\u53ef\u4ee5\u66f4\u5feb\u4f7f\u60a8\u4e86\u89e3\u5e76\u89e3\u51b3\u95ee\u9898.\u5ba2\u6237\u7535\u8bdd\uff1a00000000");
                    scene.moveTo((byte) 0);
                    scene.init();
                    // The topic text comes from /help.bin here, so the help page has content
                    // before the first draw.
                    loadHelp();
                    scrollLine = 0;
                    return;
                }
            case 5:
                // Wraps the about text at 460 - 3 * cellWidth pixels, 400 when cellWidth is 20,
                // breaking at each '/'.
                scrollTextLines = StringUtil.wrap("\u5236\u4f5c\u4eba:/Aster\u3001Brook//\u670d\u52a1\u5668:/Cedar\u3001Dune\u3001Ember\u3001Fjord\u3001Brook\u3001Grove\u3001Heath\u3001Iris//\u5ba2\u6237\u7aef:/Juniper\u3001Kestrel\u3001Larch\u3001Moss\u3001Nettle\u3001Onyx\u3001Pine\u3001Quill\u3001Iris//\u7f16\u8f91\u5668\uff1a/Reed\u3001Sage\u3001Thorn\u3001Iris//\u7f8e\u672f\uff1a/Umber\u3001Vale\u3001Willow\u3001Yarrow\u3001Zephyr\u3001Alder\u3001Basil\u3001Clover\u3001Dew\u3001Elm\u3001Fern\u3001Gale\u3001Iris//\u7b56\u5212\uff1a/Aster\u3001Hazel\u3001Ivy\u3001Jade\u3001Kelp\u3001Lark\u3001Maple\u3001Noon\u3001Oak\u3001Plum//QA\uff1a/Quartz\u3001Rowan\u3001Sorrel\u3001Tansy\u3001Umbra\u3001Vetch\u3001Plum//\u76d1\u5236\uff1a/Iris\u3001Wren\u3001Quill\u3001Thorn\u3001Plum//\u9e23\u8c22\uff1a/\u611f\u8c22\u5404\u79cdTV\u5404\u79cd\u536b\u89c6\uff0cSampleSoft\u7684\u5404\u4e2a\u652f\u6491\u56e2\u961f\u5bf9\u9189\u6c5f\u6e56\u7684\u652f\u6301\uff0c\u6700\u4e3b\u8981\u7684\u662f\u9189\u6c5f\u6e56\u7684\u5168\u4f53\u73a9\u5bb6\uff01//\u5ba2\u6237\u7535\u8bdd\uff1a000-00000000/SampleSoft\u8bda\u610f\u51fa\u54c1",
                        460 - GameUiHelper.cellWidth * 3, '/');
                return;
            case 18:
                networkStep = 0;
                return;
            case 19:
                {
                    isConnectingServer = false;
                    selectedOption = 0;
                    // Layout.cellWidth is the number of visible lines here: 9 wrapped lines with a
                    // value of 6 give helpLineEnd 6, and 4 lines give 4.
                    helpLines = StringUtil.wrap(accountHelpTexts[0], 220);
                    if (helpLines.length > Layout.cellWidth) {
                        helpLineEnd = Layout.cellWidth;
                    } else {
                        helpLineEnd = helpLines.length;
                    }
                    // This page uses no scene, so any existing one is updated and dropped.
                    if (scene != null) {
                        scene.update();
                        scene = null;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads /help.bin into a buffer sized by available(), decodes it as UTF-8, splits topics at a
     * double newline marker and wraps each topic at screenWidth - 10 pixels using the blank and
     * newline markers. Any exception is printed, and helpContent is left as it was before, or only
     * partly filled.
     */
    private void loadHelp() {
        InputStream in = getClass().getResourceAsStream("/help.bin");
        try {
            helpBuffer = new byte[in.available()];
            ImageLoader.readFully(in, helpBuffer, helpBuffer.length);
            String[] topics = StringUtil.split(new String(helpBuffer, "UTF-8"), "[$newline$][$newline$]");
            helpContent = new String[topics.length][];
            for (int i = 0; i < topics.length; i++) {
                helpContent[i] = StringUtil.wrapMarked(topics[i], "[$blank$]", "[$newline$]", GameUiHelper.screenWidth - 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a topic page, left and right hits move a whole page within bounds; on the list page they
     * become key codes -1 and -2 for handleHelpKey.
     */
    public final void updateHelpScroll() {
        if (helpPage != 0) {
            if (Input.hitTestLeft()) {
                scrollLine = scrollLine > 0 ? scrollLine - GameUiHelper.maxVisibleRows : scrollLine;
                return;
            }
            if (Input.hitTestRight()) {
                // With 10 lines and 4 rows, scrollLine 4 moves to 8, and 8 stays because 12 is not
                // below 10.
                scrollLine = scrollLine + GameUiHelper.maxVisibleRows < helpContent[scene.currentId - 1].length ? scrollLine + GameUiHelper.maxVisibleRows : scrollLine;
                return;
            }
        } else {
            if (Input.hitTestLeft()) {
                handleHelpKey(-1);
                return;
            }
            if (Input.hitTestRight()) {
                handleHelpKey(-2);
            }
        }
    }

    /**
     * Moves one page at a time and wraps: back from 0 goes to maxLines - 1, forward from the last
     * page goes to 0.
     */
    public final void updateAboutScroll() {
        if (Input.hitTestLeft()) {
            scrollLine = scrollLine > 0 ? scrollLine - 1 : maxLines - 1;
            return;
        }
        if (Input.hitTestRight()) {
            scrollLine = scrollLine < maxLines - 1 ? scrollLine + 1 : 0;
        }
    }

    /**
     * The list page paints the scene with a separator under the intro box and records the focused
     * topic; a topic page draws maxVisibleRows lines from scrollLine with a page slider.
     */
    public final void drawHelp(Graphics graphics) {
        if (GameUiHelper.gameImage != null) {
            graphics.drawImage(GameUiHelper.gameImage, GameUiHelper.centerX, GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight() >> 1, 17);
        }
        UiPainter.drawBottomText("\u6e38\u620f\u5e2e\u52a9", graphics);
        if (helpPage == 0) {
            UiPainter.drawBottomButtons((byte) 0, (byte) 1, graphics);
            if (scene != null) {
                scene.paint(graphics);
            }
            graphics.setColor(1717786);
            graphics.drawLine(GameUiHelper.listStartX + 4, ((Widget) getTextListBox(0)).height + 50, 460 + GameUiHelper.listStartX - 8, ((Widget) getTextListBox(0)).height + 50);
            // handleHelpKey and updateHelpScroll index helpContent with scene.currentId - 1, which
            // matches helpTopic - 1 because of this copy.
            helpTopic = scene.currentId;
            UiPainter.drawNavArrowsAlt(graphics);
            return;
        }
        if (helpTopic < 1) {
            helpTopic = 1;
        }
        for (int i = 0; i < GameUiHelper.maxVisibleRows; i++) {
            if (i + scrollLine < helpContent[helpTopic - 1].length) {
                graphics.drawString(helpContent[helpTopic - 1][i + scrollLine], GameUiHelper.listStartX + 30, 38 + GameUiHelper.cellWidth * i, 0);
            }
        }
        // Rounds up the page count: 10 lines with 4 rows give 3 pages and 8 lines give 2; the
        // slider position is scrollLine / rows.
        int pages = helpContent[helpTopic - 1].length % GameUiHelper.maxVisibleRows == 0 ? helpContent[helpTopic - 1].length / GameUiHelper.maxVisibleRows : helpContent[helpTopic - 1].length / GameUiHelper.maxVisibleRows + 1;
        UiPainter.drawSlider(graphics, scrollLine / GameUiHelper.maxVisibleRows, pages, GameUiHelper.centerX, GameUiHelper.screenHeight - 36 - GameUiHelper.cellWidth, false);
        UiPainter.drawBottomButtons((byte) -1, (byte) 1, graphics);
        UiPainter.drawNavArrows(graphics);
    }

    /**
     * On the list, -7 leaves to state 1 with sub-state 4 and releases the scene and topics, keys
     * other than -5 and -6 go to the scene, and select opens a topic unless element 0, the intro
     * box, has focus. On a topic, -7 returns to the list at the top and the 2/4/6/8 keys page
     * through it.
     */
    public final void handleHelpKey(int keyCode) {
        if (helpPage == 0) {
            if (keyCode == -7) {
                scrollLine = 0;
                scene.update();
                scene = null;
                helpContent = null;
                setState((byte) 1, (byte) 4);
                return;
            }
            if (keyCode != -6 && keyCode != -5) {
                scene.handleKey(keyCode);
                return;
            }
            if (scene.currentId != 0) {
                helpPage = 1;
                return;
            }
        } else {
            switch (keyCode) {
                case -7:
                    helpPage = 0;
                    scrollLine = 0;
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    scrollLine = scrollLine + GameUiHelper.maxVisibleRows < helpContent[scene.currentId - 1].length ? scrollLine + GameUiHelper.maxVisibleRows : scrollLine;
                    return;
                case -3:
                case -1:
                case 50:
                case 52:
                    scrollLine = scrollLine > 0 ? scrollLine - GameUiHelper.maxVisibleRows : scrollLine;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Draws maxVisibleRows lines starting at line maxVisibleRows * scrollLine, then recomputes
     * maxLines as lines / rows + 1, so 23 lines with 5 rows give 5 pages.
     */
    public final void drawAbout(Graphics graphics) {
        UiPainter.drawTopBar("\u5173\u4e8e", graphics);
        UiPainter.drawBottomBar((byte) -1, (byte) 1, graphics);
        graphics.setFont(GameUiHelper.smallFont);
        graphics.setColor(7590856);
        if (scrollTextLines != null) {
            UiPainter.drawStringList(graphics, scrollTextLines, GameUiHelper.listStartX + GameUiHelper.cellWidth, GameUiHelper.panelOffset, 7590856, GameUiHelper.maxVisibleRows * scrollLine, GameUiHelper.maxVisibleRows);
            maxLines = scrollTextLines.length / GameUiHelper.maxVisibleRows + 1;
        }
        UiPainter.drawSlider(graphics, scrollLine, maxLines, GameUiHelper.centerX, GameUiHelper.screenHeight - 36 - GameUiHelper.cellWidth, false);
        UiPainter.drawScrollBar(maxLines, -1, scrollLine, GameUiHelper.screenWidth, 28, GameUiHelper.bottomY, graphics);
        UiPainter.drawNavArrows(graphics);
    }

    /**
     * -7 returns to state 1 with sub-state 5; down and right keys, including '8', go forward and
     * up and left keys, including '2', go back, each wrapping at the ends.
     */
    public final void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
                setState((byte) 1, (byte) 5);
                break;
            case -4:
            case -2:
            case 56:
                scrollLine = scrollLine < maxLines - 1 ? scrollLine + 1 : 0;
                return;
            case -3:
            case -1:
            case 50:
                scrollLine = scrollLine > 0 ? scrollLine - 1 : maxLines - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Page 0 needs helpLines, which only setState case 19 fills, so that state must be entered
     * before drawing; page 1 draws the SMS confirmation dialog over a full-screen box.
     */
    public final void drawPersonalCenter(Graphics graphics) {
        if (pageIndex == 0) {
            if (GameUiHelper.gameImage != null) {
                graphics.drawImage(GameUiHelper.gameImage, GameUiHelper.centerX, GameUiHelper.screenHeight - GameUiHelper.gameImage.getHeight() >> 1, 17);
            }
            UiPainter.drawTitleBar("\u4e2a\u4eba\u4e2d\u5fc3", graphics);
            UiImages.getInstance().drawTile((byte) 31, GameUiHelper.centerX - 1, 58, 2, GameUiHelper.bottomY - 60);
            UiPainter.drawScrollListWidth((short) (GameUiHelper.centerX + 10), (short) 32, menuItems, selectedOption, graphics, GameUiHelper.maxVisibleRows, true);
            int textX = GameUiHelper.listStartX + 10;
            int textWidth = GameUiHelper.centerX - 20 - 14;
            if (helpLines.length <= Layout.cellWidth) {
                for (byte line = 0; line < helpLines.length; line++) {
                    UiPainter.drawText(helpLines[line], textX, 33 + line * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, 7590856, graphics);
                }
            } else {
                int first = helpLineEnd - Layout.cellWidth;
                for (int line = first; line < helpLineEnd; line++) {
                    UiPainter.drawText(helpLines[line], textX, 33 + (line - first) * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, 7590856, graphics);
                }
                UiPainter.drawScrollBar(helpLines.length, Layout.cellWidth, helpLineEnd - 1, textX + textWidth, 33, Layout.cellWidth * GameUiHelper.cellWidth, graphics);
            }
            UiPainter.drawBottomButtons((byte) 2, (byte) 1, graphics);
            UiPainter.drawNavArrowsAlt(graphics);
            return;
        }
        if (pageIndex == 1) {
            UiPainter.queueFillBoxStatic(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
            UiPainter.drawText("\u53d1\u9001\u77ed\u4fe1\u786e\u8ba4", GameUiHelper.screenWidth / 2, 5, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, graphics);
            UiPainter.drawDialogByType(graphics, "\u6c5f\u6e56OL \u53d1\u9001\u77ed\u4fe1\u5230" + "10600000000000000", (byte) 3);
        }
    }

    /**
     * Needs a loaded scene whose element with this id is a TextInputField, otherwise the cast
     * fails.
     */
    public final TextInputField getInputField(int id) {
        return (TextInputField) scene.getElement((byte) id);
    }

    private TextElement getTextElement(int id) {
        return (TextElement) scene.getElement((byte) id);
    }

    private TextListBox getTextListBox(int id) {
        return (TextListBox) scene.getElement((byte) 0);
    }

    /**
     * Frees everything the draw methods load lazily, so they reload on the next frame, and sets
     * needsReset so that the next setState(1, ...) resets focus.
     */
    public final void release() {
        if (scene != null) {
            scene.update();
        }
        scene = null;
        helpLines = null;
        helpContent = null;
        fontImage = null;
        menuButtonSelected = null;
        savePasswordImage = null;
        menuButtonNormal = null;
        loginButtonNormal = null;
        loginButtonSelected = null;
        scrollTextLines = null;
        helpBuffer = null;
        needsReset = true;
    }
}
