/*
 * Drives the pet pages of the client as a state machine held in state: onKey and pollInput turn
 * key codes and taps into moves between the roster, the action menu, the skill panel, the
 * battle-skill setup, the skill inlay, the pet-item picker and the rebirth pages, and renderState
 * paints whichever page is current. Requests go out through app.outputBuffer and app.connection
 * after app.setWaiting. The public read methods parse the replies, write them into the per-slot
 * arrays and the three skill lists, and usually pick the next state. Per-slot arrays are indexed
 * by selectedIndex and must be created by initArrays before readPetRoster fills them, and dispose
 * releases sprites and nulls most of them again. A separate depot page, built by openDepot and
 * driven by onDepotKey and renderDepot, shows bagItems and depotItems in two tables and is
 * refreshed by the move and expand replies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.Catalog;
import game.data.GameConstants;

// 宠物界面：宠物栏、战斗技能设定、技能镶嵌、宠物仓库
public final class PetScreen implements Drawable {

    /**
     * Labels for the status column of depot table 3, indexed by ItemRecord.state in fillBagLists;
     * only states 0 and 1 have a label, and onDepotKey lets a record leave table 3 only when its
     * state is 0.
     */
    private static final String[] stateLabels;
    /**
     * Static and public: applyPetProfile allocates and loads row 0 of petFrames only while this is
     * false, and sets it back to true when it finishes; the action menu's attribute command also
     * sets it to true before sending its request.
     */
    public static boolean imagesLoaded;
    /**
     * Direction of the last depot move, set by sendDepositOp (true for sub-type 1, which is sent
     * from table 3) and read by readSkillInfo to choose which array the moved record leaves and
     * which table keeps the cursor. Being static, it is shared by every PetScreen.
     */
    private static boolean depositing;

    static {
        // 心情名称，未被使用
        String[] moodNames = { "愤怒", "不满", "正常", "快乐", "兴奋" };
        stateLabels = new String[] { "休息", "出战" };
        imagesLoaded = true;
    }

    private ClientContext context;
    private GameApp app;
    /**
     * Page being shown: 0 roster, 1 action menu, 2 skill panel, 3 battle-skill setup, 4 submit
     * confirmation, 5 skill inlay, 6 pet-item picker, 7 unsaved-changes prompt, 8 rebirth
     * attribute comparison, 9 rebirth confirmation. onKey, pollInput and renderState all switch on
     * it, and several read methods set it from replies.
     */
    public byte state = 0;
    private MenuList menu;
    /**
     * When true, renderState paints message as a dialog over whatever page is current, and in
     * state 0 the fire and soft keys dismiss it first; readPetHint sets and clears it. message is
     * also the text of the state 4 and 7 dialogs, of inlay sub-state 2 and of depot mode 1.
     */
    private boolean hasMessage = false;
    private String message;

    // 宠物栏数据
    public byte petCount;
    /**
     * Number of roster slots; initArrays sizes every per-slot array with it, and the roster cursor
     * wraps inside 0..petSlots-1. Slots at or past petCount hold no pet: pressing fire on one
     * sends request 398 with byte 0 instead of opening the menu.
     */
    private byte petSlots = 6;
    /**
     * Roster cursor and the index into every per-slot array. readPetStats, readPetHint and
     * readTrainResult write into whichever slot is selected when their reply arrives, so the
     * cursor decides which pet's row changes.
     */
    private byte selectedIndex;
    /**
     * Pet id per slot: positive for a pet, 0 for an open but empty slot, -1 for a slot past the
     * count readPetRoster was given. The array is null before initArrays and after dispose, and
     * renderMainList, refreshInfo and currentPetId check for that.
     */
    public int[] petIds;
    public String[] petNames;
    /**
     * Level text per slot, built by readPetRoster as the level number plus a suffix; readPetStats
     * sets it to "1" after a rebirth.
     */
    public String[] petLevels;
    public int[] expValues;
    public int[] expMaxValues;
    public int[] petTypes;
    public int[] carryLevels;
    public int[] growthRates;
    public byte[] petKinds;
    private short[] spriteIds;
    /**
     * Mood per slot, -1 for slots without a pet. renderMainList uses it times 8 as the x offset
     * into happiness.png, so mood 3 draws the 8-by-8 cell starting at x 24.
     */
    public byte[] happiness;
    private String[] aptitudes;
    private int[] bonuses;
    private byte[] forces;
    private byte[] forceBonus;
    private byte[] rebirthLevels;
    private String[] statusTexts;
    private String[] infoLines;
    /**
     * Entries of the action menu; the command index in state 1 follows this order (0 toggle active
     * pet, 1 feed, 2 attributes, 3 skills, 4 rebirth, 5 rename, 6 release). Entry 0 is rewritten
     * before each opening so it reads as rest for the active pet and as battle otherwise.
     */
    private String[] actionLabels = { "出战", "喂养", "属性", "技能", "转生", "命名", "放生" };
    /**
     * Pet id captured when a feed or loadout request is sent; readTrainResult uses it to find the
     * pet's scene entity, so it is set before the request goes out.
     */
    private int selectedPetId;

    // 宠物形象
    private int animFrame = 0;
    /**
     * Roster animation per slot, acquired from ResourceCache by readPetRoster and released by name
     * in dispose; renderMainList paints the selected one once it reports isLoaded.
     */
    public Sprite[] petSprites;
    /**
     * Animation of the pet shown in the attribute detail, acquired by applyPetProfile and painted
     * by render and drawAvatar.
     */
    private Sprite mainSprite;
    /**
     * Sprite sheets with one row per roster slot; a row stays null for a slot whose roster entry
     * carried no frames, so getParts can return null.
     */
    private SpriteSheet[][] petFrames;
    // 0=宠物/技能详情, 1=道具详情
    private byte drawMode = 0;

    // 出战技能栏
    private int[] equippedSkills;
    /**
     * Working copy of the battle slots, parallel with equippedSkills and the two arrays below,
     * each Catalog.battleSlots long; skillAmounts holds the icon id drawn in each slot. Key
     * handling in state 3 edits these, and only readSkillSubmit copies them into the saved arrays.
     */
    private short[] skillAmounts;
    private byte[] equippedLevels;
    private String[] equippedNames;

    // 已保存的出战技能
    private int[] savedSkills;
    /**
     * Last loadout the server confirmed, read as list type 0; countChangedSkills compares its ids
     * with the working copy, and a failed submit copies it back over the working arrays.
     */
    private short[] savedValues;
    private byte[] savedLevels;
    private String[] savedNames;

    // 领悟技能
    private int[] skillIds;
    /**
     * Learned skills (list type 1) read by readSkillSlots; skillValues are icon ids, and an
     * activeFlags value of 1 marks a skill that cannot be put in a battle slot and is shown as
     * passive in the detail text.
     */
    private short[] skillValues;
    private byte[] skillLevels;
    private String[] skillNames;
    private byte[] activeFlags;

    // 镶嵌技能
    private int[] learnSkills;
    /**
     * Inlaid skills (list type 2), read both by readSkillSlots and, through readSkillLists, by
     * readOpResult; listValues are the icon ids and passiveMarks plays the same role as
     * activeFlags. Reordering in sub-state 4 swaps entries of learnSkills and listValues in place.
     */
    private short[] listValues;
    private byte[] learnLevels;
    private String[] learnNames;
    private byte[] passiveMarks;
    // 镶嵌技能备份（取消重置时恢复）
    private int[] learnBackup;
    /**
     * Snapshot taken on entering sub-state 4; cancelling, or a failed reset reply, copies it back
     * over learnSkills and listValues, and a successful reply drops it.
     */
    private short[] listBackup;

    /**
     * Number of inlay entries; it bounds the reorder cursor, decides whether a reset can start,
     * and readSkillLists sets it to Catalog.inlaySlots.
     */
    private byte skillCount;
    /**
     * Battle slot being edited, kept within 0..Catalog.battleSlots-1 by the left and right keys
     * and by taps on the slot row.
     */
    private byte selectedSlot;
    /**
     * Cursor in whichever list tabMode names; the same value serves both lists, and crossing from
     * one list to the other resets it to 0.
     */
    private byte listIndex = 0;
    private byte tabMode = 2; // 0=镶嵌技能, 1=领悟技能, 2=出战技能栏
    /**
     * List that fire on the battle row opens; it starts at the learned list and becomes the list
     * last used to fill a slot.
     */
    private byte lastTab = 1;
    /**
     * Cursor in the inlay grid of state 5.
     */
    private byte learnIndex = 0;
    /**
     * Second cell of a pending swap in sub-state 4, or -1 when none is chosen.
     */
    private byte swapIndex = -1;
    /**
     * Step inside state 5: 0 the scroll grid has focus, 1 the inlay grid has focus, 2 inlay
     * confirmation, 3 reset confirmation, 4 reordering.
     */
    private byte subState = 0;
    /**
     * Sub-type of the last sendPetOp, so readOpResult knows which reply layout follows.
     */
    private byte pendingOp;

    // 提示文本
    private String helpText = "请按中键设置自动攻击所施放技能的优先级，只有当前面的技能不能施放时，后面的技能才会施放，否则只会施放前面的技能，最多可设置6个技能，全部留空则会使用普通攻击。";
    /**
     * Name and level line for the cell under the cursor, built by updateDetailText and drawn by
     * drawSlotCell under that cell.
     */
    private String detailText;
    /**
     * Frames the detail text has been shown; updateDetailText resets it and drawSlotCell stops
     * drawing the text once it reaches 30.
     */
    private byte blinkCount = 0;

    // 触屏区域坐标
    private int slotX;
    /**
     * Cell origins from the last frame painted: renderState writes them in states 3 and 5 and
     * pollInput hit-tests taps against them, so taps are matched to positions of the previous
     * paint.
     */
    private int slotY;
    private int gridX;
    private int gridY;
    private int rowX;
    private int rowY;
    /**
     * 0 while the icon grids have focus, 1 after a tap in the help text; the cursor cells of state
     * 3 are drawn only in 0.
     */
    private byte touchMode;
    /**
     * Scroll offset of the help text, set from taps in its area.
     */
    private byte sliderValue;

    // 宠物属性
    private int[][] statValues;
    /**
     * statValues has 85 rows indexed by stat type id, each holding the value and its bonus; the
     * row names and colours are built per profile and nulled again once their lines are added.
     */
    private String[][] statRowNames;
    private int[][] statRowColors;

    // 列表焦点
    private int focusFlag = 1;
    /**
     * focusFlag is 0 after a tap on the info lines, which then draw a divider under hoverIndex,
     * and 1 while the roster list has focus; scrollPos and visibleCount are reset on each paint so
     * every info line is shown.
     */
    private int hoverIndex = 0;
    private int scrollPos = 0;
    private int visibleCount = 5;

    // 宠物仓库
    private int slotCount;
    /**
     * slotCount is the number of rows in depot table 1, so rows past bagItems' length show the
     * expand label; bagItems fills table 1 and depotItems table 3. Both come from readSlotsInfo
     * and are dropped when the depot closes.
     */
    private ItemRecord[] bagItems;
    private ItemRecord[] depotItems;

    // 转生属性对比
    public int currentItemId = 0;
    /**
     * Fields of the state 8 comparison: attrColumnA and attrColumnB hold the two columns beside
     * attrNames, attrIndex is the highlighted row, and currentItemId is the item used when key -6
     * confirms.
     */
    public String petName = "";
    public String consumedItemName = "";
    /**
     * Nine row labels with a blank row 0, matching the nine entries of each column; state 8 wraps
     * attrIndex over these.
     */
    private String[] attrNames = { "", "品质", "成长率", "力道资质", "身法资质", "根骨资质", "悟性资质", "意志资质", "悟性 " };
    public String[] attrColumnA = new String[9];
    public String[] attrColumnB = new String[9];
    public int attrIndex = 0;

    public PetScreen(ClientContext context, GameApp app) {
        this.context = context;
        this.app = app;
    }

    /** 获取当前宠物的精灵帧 */
    public final SpriteSheet[] getParts() {
        // Returns the frames of the selected slot's pet, or null when that slot has none.
        return petFrames[selectedIndex];
    }

    // === 初始化 ===

    /** 初始化宠物数据数组 */
    public final void initArrays() {
        // Creates fresh per-slot arrays of petSlots entries, dropping any held before;
        // readPetRoster writes into them, so this runs first. Arrays nulled by dispose come back
        // only through this call.
        petIds = new int[petSlots];
        petNames = new String[petSlots];
        petLevels = new String[petSlots];
        expValues = new int[petSlots];
        expMaxValues = new int[petSlots];
        petTypes = new int[petSlots];
        growthRates = new int[petSlots];
        petKinds = new byte[petSlots];
        carryLevels = new int[petSlots];
        statusTexts = new String[petSlots];
        spriteIds = new short[petSlots];
        petSprites = new Sprite[petSlots];
        happiness = new byte[petSlots];
        petFrames = new SpriteSheet[petSlots][];
        aptitudes = new String[petSlots];
        bonuses = new int[petSlots];
        forces = new byte[petSlots];
        forceBonus = new byte[petSlots];
        rebirthLevels = new byte[petSlots];
    }

    // === 按键处理 ===

    public final void onKey(int key) {
        // A visible detail view takes every key. When it closes while the action menu is the page,
        // the menu is rebuilt, since readPetProfile cleared it when the detail opened.
        if (context.infoVisible && context.dialogMode == 0) {
            context.detailKey(key);
            if (!context.infoVisible && state == 1)
                context.currentMenu = menu = new MenuList(actionLabels);
            return;
        }

        switch (state) {
            case 0: // 宠物列表
                switch (key) {
                    case -5:
                    case -6:
                        // Fire in the roster does one of three things: with a dialog up it
                        // dismisses it and sends request 398 with byte 1; on a pet slot it opens
                        // the action menu; on a slot at or past petCount it sends request 398 with
                        // byte 0. An empty slot inside the count ignores the key.
                        if (hasMessage) {
                            message = null;
                            hasMessage = false;
                            sendRelease((byte) 1);
                        } else if (selectedIndex < petCount) {
                            if (null == petIds || petIds[selectedIndex] == 0)
                                return;
                            // Entry 0 reads as rest when this pet is the active one, so the same
                            // command either sends it out or recalls it.
                            if (petIds[selectedIndex] == app.player.activePetId)
                                actionLabels[0] = "休息";
                            else
                                actionLabels[0] = "出战";
                            context.currentMenu = menu = new MenuList(actionLabels);
                            state = 1;
                        } else
                            sendRelease((byte) 0);
                        return;
                    case -4:
                    case -2:
                        // Wraps at the end: from slot 5 with six slots the cursor moves to 0, and
                        // refreshInfo rebuilds the info lines for the new slot.
                        selectedIndex++;
                        if (selectedIndex >= petSlots)
                            selectedIndex = 0;
                        refreshInfo();
                        return;
                    case -3:
                    case -1:
                        // selectedIndex is a byte, so moving up from 0 gives -1, which wraps to
                        // the last slot.
                        selectedIndex--;
                        if (selectedIndex < 0)
                            selectedIndex = (byte) (petSlots - 1);
                        refreshInfo();
                        return;
                    case -7:
                        if (hasMessage) {
                            message = null;
                            hasMessage = false;
                        } else {
                            // Leaving resets the cursor before switching to screen 11 and
                            // releasing sprites and arrays through dispose.
                            selectedIndex = 0;
                            context.setScreen((short) 11, true);
                            dispose();
                        }
                        return;
                    default:
                        return;
                }

            case 1: { // 宠物操作菜单
                // The menu handles the key first, and takePendingCommand then gives the chosen
                // entry. Commands that break fall through to closing the menu and returning to the
                // roster, -2 does the same with no action, and any other value leaves state 1
                // open.
                menu.handleKey(key);
                switch (menu.takePendingCommand()) {
                    case 0:
                        app.toggleActivePet(petIds[selectedIndex]);
                        break;
                    case 1: { // 喂养
                        // Feeding needs at least one bag item of a pet-item category. When one
                        // exists the single-pack stage is built over the bag, every non-null item
                        // of another category is dimmed, icons are loaded and state 6 lets the
                        // player pick; with none, an info message is shown and the roster returns.
                        boolean hasPetItem = false;
                        ItemEntry[] items = app.bag.entries;
                        for (byte i = 0; i < items.length; i++) {
                            if (null != items[i] && isPaidType(items[i].category)) {
                                hasPetItem = true;
                                break;
                            }
                        }
                        if (hasPetItem) {
                            Stage stage = new Stage();
                            context.currentStage = stage;
                            stage.load("/data/ui/SinglePack.bin");
                            ItemGrid dc = context.getStageItem(0);
                            dc.setRenderer(context);
                            dc.setItems(items);
                            stage.layout();
                            for (byte i = 0; i < items.length; i++) {
                                if (null != items[i] && !isPaidType(items[i].category))
                                    dc.setDimmed(i, true);
                            }
                            app.loadIcons(app.bag.getIconIds((byte) 4), true);
                        }
                        if (hasPetItem) {
                            state = 6;
                            context.currentMenu = menu = null;
                            return;
                        }
                        app.messages.addInfo("没有宠物道具");
                        break;
                    }
                    case 2:
                        // Sends request 395 with the pet id and returns with the menu still up.
                        sendPetSelect(petIds[selectedIndex]);
                        imagesLoaded = true;
                        return;
                    case 3:
                        // Hands the pet id to the app and leaves state 1 as it is until a reply
                        // changes it.
                        app.requestSkillSetup(petIds[selectedIndex]);
                        return;
                    case 4:
                        // Rebirth asks for confirmation in state 9 first; the request goes out
                        // only from there.
                        state = 9;
                        return;
                    case 5:
                        // Rename and release store the pet id in app.targetPetId for the form or
                        // button that follows, then close the menu.
                        app.targetPetId = petIds[selectedIndex];
                        context.openInputForm(21, false, null, 0);
                        break;
                    case 6:
                        app.targetPetId = petIds[selectedIndex];
                        app.messages.addButton("你确定要放生这只宠物吗？", 397);
                        break;
                    case -2:
                        break;
                    default:
                        return;
                }
                state = 0;
                context.currentMenu = menu = null;
                return;
            }

            case 9: { // 转生确认
                // Key -7 returns to the roster; keys -5 and -6 send the rebirth request for the
                // selected pet and also return; other keys are ignored.
                if (key == -7)
                    state = 0;
                if (key != -6 && key != -5)
                    break;
                app.requestRebirth(petIds[selectedIndex]);
                state = 0;
                break;
            }

            case 2: // 宠物技能面板
                // The skill panel takes every key. Key -7 calls update on it, drops it and reopens
                // the action menu; key 48 asks for the detail of the selected row when the row is
                // inside app.skillPanelIds and its id is not -1.
                if (context.skillPanel != null) {
                    context.skillPanel.handleKey(key);
                    if (key == -7) {
                        context.skillPanel.update();
                        context.skillPanel = null;
                        state = 1;
                        context.currentMenu = menu = new MenuList(actionLabels);
                    } else if (key == 48) { // 0 键：详情
                        MenuTable list = (MenuTable) context.skillPanel.getElement((byte) 0);
                        short petIndex = list.getSelectedRow();
                        if (petIndex >= 0 && petIndex < app.skillPanelIds.length
                                && app.skillPanelIds[petIndex] != -1) {
                            sendSkillAt((short) app.skillPanelIds[petIndex]);
                            drawMode = 0;
                            app.detailIcon = app.skillPanelIcons[petIndex];
                        }
                    }
                }
                return;

            case 3: { // 战斗设置
                // In the two lists, down and up move by one row (5 cells in the inlay list, 6 in
                // the learned list); crossing either end resets the cursor to 0 and flips between
                // list 0 and list 1 through Math.abs(tabMode - 1). For example with 6 learned
                // slots, down from learned cell 2 gives 8, past the end, so the cursor becomes
                // inlay cell 0.
                byte listCount = tabMode == 0 ? Catalog.inlaySlots : Catalog.learnedSlots;
                int cols = tabMode == 0 ? 5 : 6;

                switch (key) {
                    case -2: // 下
                        // On the battle row up and down do nothing and return before
                        // updateDetailText.
                        if (tabMode != 2) {
                            listIndex += cols;
                            if (listIndex >= listCount) {
                                listIndex = 0;
                                tabMode = (byte) Math.abs(tabMode - 1);
                            }
                        } else
                            return;
                        break;
                    case -1: // 上
                        if (tabMode != 2) {
                            listIndex -= cols;
                            if (listIndex < 0) {
                                listIndex = 0;
                                tabMode = (byte) Math.abs(tabMode - 1);
                            }
                        } else
                            return;
                        break;
                    case -3: // 左
                        if (tabMode != 2) {
                            // Left stops at cell 0 instead of wrapping.
                            listIndex--;
                            listIndex = listIndex < 0 ? 0 : listIndex;
                        } else {
                            // On the battle row left and right move the slot cursor, clamped to
                            // the first and last slot, and refresh the detail text directly.
                            if (selectedSlot == 0)
                                selectedSlot = 0;
                            else
                                selectedSlot--;
                            updateDetailText();
                            return;
                        }
                        break;
                    case -4: // 右
                        if (tabMode != 2) {
                            listIndex++;
                            // Right stops at the last cell of the list.
                            listIndex = (byte) (listIndex >= listCount ? listCount - 1 : listIndex);
                        } else {
                            if (selectedSlot == Catalog.battleSlots - 1)
                                selectedSlot = (byte) (Catalog.battleSlots - 1);
                            else
                                selectedSlot++;
                            updateDetailText();
                            return;
                        }
                        break;
                    case -7: // 取消
                        // Key -7 from a list returns to the battle row. From the battle row it
                        // leaves to the roster, unless a slot id differs from the saved loadout,
                        // in which case state 7 offers to submit first.
                        if (tabMode == 2) {
                            byte changes = countChangedSkills();
                            if (changes > 0) {
                                message = "您改变宠物技能设置未提交,是是否同意系统为您提交保存设置？";
                                state = 7;
                            } else
                                state = 0;
                        } else
                            tabMode = 2;
                        break;
                    case -6: { // 提交
                        // Key -6 always opens the state 4 dialog; its text and what its keys do
                        // depend on whether any slot changed.
                        byte changes = countChangedSkills();
                        if (changes > 0)
                            message = "改变了" + changes + "个技能设置，是否提交？";
                        else
                            message = "技能设置没有改变，是否继续设置？";
                        state = 4;
                        break;
                    }
                    case -5: // 确认
                        // Fire on the battle row enters the list used last. Fire in a list copies
                        // that entry's id, icon, level and name into the selected slot, refusing
                        // entries flagged 1, then returns to the battle row.
                        if (tabMode == 2) {
                            tabMode = lastTab;
                        } else {
                            if (tabMode == 0) {
                                // The inlay list can hold fewer entries than its grid has cells,
                                // so a cursor past learnSkills is ignored.
                                if (listIndex > learnSkills.length - 1)
                                    return;
                                if (passiveMarks[listIndex] == 1) {
                                    app.messages.addInfo("被动技能始终生效，不用设置");
                                    return;
                                }
                                equippedSkills[selectedSlot] = learnSkills[listIndex];
                                skillAmounts[selectedSlot] = listValues[listIndex];
                                equippedLevels[selectedSlot] = learnLevels[listIndex];
                                equippedNames[selectedSlot] = learnNames[listIndex];
                            } else {
                                if (activeFlags[listIndex] == 1) {
                                    app.messages.addInfo("被动技能始终生效，不用设置");
                                    return;
                                }
                                equippedSkills[selectedSlot] = skillIds[listIndex];
                                skillAmounts[selectedSlot] = skillValues[listIndex];
                                equippedLevels[selectedSlot] = skillLevels[listIndex];
                                equippedNames[selectedSlot] = skillNames[listIndex];
                            }
                            lastTab = tabMode;
                            tabMode = 2;
                        }
                        break;
                    case 48: // 0 键：详情
                        // Key 48 asks the server for the skill under the cursor and records its
                        // icon, and in the lists also its id, name and page, for the detail view.
                        if (tabMode == 2) {
                            sendSkillAt((short) equippedSkills[selectedSlot]);
                            app.detailIcon = skillAmounts[selectedSlot];
                            drawMode = 0;
                        } else {
                            int skillId = tabMode == 0 ? learnSkills[listIndex] : skillIds[listIndex];
                            sendSkillAt((short) skillId);

                            app.detailSkillId = skillId;
                            app.detailSkillName = tabMode == 0 ? learnNames[listIndex]
                                    : skillNames[listIndex];
                            app.detailIcon = tabMode == 0 ? listValues[listIndex] : skillValues[listIndex];
                            app.detailPage = 0;
                            ClientContext.infoScroll = 0;
                            drawMode = 0;
                        }
                        break;
                    case 35: // # 键：清空技能栏
                        // Key 35 empties the selected slot's id and icon; its name and level
                        // entries stay. The cleared id counts as a change against a non-zero saved
                        // id.
                        equippedSkills[selectedSlot] = 0;
                        skillAmounts[selectedSlot] = 0;
                        break;
                }
                // Every key that gets here rebuilds the detail text and restarts its 30-frame
                // display.
                updateDetailText();
                return;
            }

            case 4: // 提交确认对话框
                // With changes, fire submits the loadout for the current pet and remembers its id,
                // and -7 returns to editing. Without changes, fire goes back to editing and -7
                // leaves to the roster.
                byte changeCount = countChangedSkills();
                if (changeCount > 0) {
                    switch (key) {
                        case -6:
                        case -5:
                            sendSkillLoadout(selectedPetId = currentPetId());
                            return;
                        case -7:
                            state = 3;
                            return;
                    }
                    return;
                }
                switch (key) {
                    case -6:
                    case -5:
                        state = 3;
                        return;
                    case -7:
                        state = 0;
                        return;
                }
                return;

            case 5: { // 技能镶嵌
                switch (subState) {
                    case 0: { // 选择技能卷轴
                        // Sub-state 0: the scroll grid over the bag has focus, and its selected
                        // index also serves as the index into app.bag.entries.
                        ItemGrid dc = context.getStageItem(0);
                        byte dpIndex = dc.getSelectedIndex();
                        switch (key) {
                            case -7: {
                                // Cancel calls update on the stage before dropping it and
                                // returning to the roster.
                                context.currentStage.update();
                                context.currentStage = null;
                                state = 0;
                                return;
                            }
                            case -5:
                            case -6: {
                                // Fire works only on a non-dimmed item. An item of a category
                                // other than 37 sends inlay op 1 with its bag index, whose reply
                                // shows a confirmation in sub-state 2. A category 37 item starts
                                // reordering when there is at least one inlay entry, the bag holds
                                // a category 37 item and the inlay list is loaded; the current
                                // order is copied first so cancel can restore it.
                                if (null != dc.getSelectedItem() && !dc.isDimmed(dpIndex)) {
                                    ItemEntry[] items = app.bag.entries;
                                    ItemEntry item = items == null ? null : items[dpIndex];
                                    boolean isSkillItem = item != null && item.category == 37;
                                    if (!isSkillItem) {
                                        sendPetOp((byte) 1, dpIndex);
                                        return;
                                    } else {
                                        if (skillCount < 1) {
                                            app.messages.addInfo("技能格小于2,无需重置技能");
                                            return;
                                        }
                                        if (hasSkillItem() && null != listValues && learnIndex < skillCount) {
                                            subState = 4;
                                            learnIndex = 0;
                                            learnBackup = new int[learnSkills.length];
                                            listBackup = new short[learnSkills.length];
                                            System.arraycopy(learnSkills, 0, learnBackup, 0, learnSkills.length);
                                            System.arraycopy(listValues, 0, listBackup, 0, learnSkills.length);
                                        }
                                        return;
                                    }
                                }
                                return;
                            }
                            // Key 48 asks for the bag item's info and selects the item detail
                            // mode, which draws no avatar.
                            case 48: {
                                if (null != dc.getSelectedItem() && !dc.isDimmed(dpIndex)) {
                                    app.requestItemInfo((byte) 0, (byte) 4, dpIndex);
                                    drawMode = 1;
                                }
                                return;
                            }
                            case -1: { // 上
                                // Up from the top row of the scroll grid hands focus to the inlay
                                // grid.
                                if (dc.row == 0) {
                                    subState = 1;
                                    dc.active = false;
                                    updateDetailText();
                                    return;
                                }
                                break;
                            }
                        }
                        // 其余按键交给卷轴列表处理
                        context.currentStage.handleKey(key);
                        return;
                    }
                    case 1: { // 镶嵌技能选择
                        switch (key) {
                            case -1: // 上
                            case -2: // 下
                            case -3: // 左
                            case -4: // 右
                                // Arrows move over the inlay grid five cells per row. Moving down
                                // past the last row returns focus to the scroll grid, and moving
                                // up past the first row puts the cursor on cell 0. For example
                                // with 10 inlay slots, down from cell 7 would give 12, past 9, so
                                // the scroll grid gets focus again.
                                byte newIdx = moveCursor(learnIndex,
                                        Catalog.inlaySlots, key, (byte) 5);
                                if (newIdx == -2) {
                                    subState = 0;
                                    context.getStageItem(0).active = true;
                                    break;
                                } else if (newIdx == -1) {
                                    learnIndex = 0;
                                    break;
                                } else {
                                    learnIndex = newIdx;
                                    break;
                                }
                            case -7: // 取消
                                state = 0;
                                break;
                            case 48: // 0 键：详情
                                // The detail request is sent only for a filled cell, but the icon
                                // is recorded for any cell.
                                if (learnSkills[learnIndex] != -1) {
                                    sendSkillAt((short) learnSkills[learnIndex]);
                                    drawMode = 0;
                                }
                                app.detailIcon = listValues[learnIndex];
                                break;
                        }
                        updateDetailText();
                        return;
                    }
                    case 2: { // 确认镶嵌
                        if (key == -5 || key == -6) {
                            // Confirming sends inlay op 2 with the bag item still selected in the
                            // scroll grid.
                            sendPetOp((byte) 2, context.getStageItem(0).getSelectedIndex());
                        } else if (key == -7)
                            subState = 0;
                        return;
                    }
                    case 3: { // 确认重置
                        switch (key) {
                            case -5:
                            case -6:
                                // Confirm sends the new order; cancel restores the snapshot and
                                // clears the swap partner.
                                sendSkillSet();
                                return;
                            case -7:
                                subState = 1;
                                System.arraycopy(learnBackup, 0, learnSkills, 0, learnSkills.length);
                                System.arraycopy(listBackup, 0, listValues, 0, learnSkills.length);
                                swapIndex = -1;
                                return;
                        }
                        break;
                    }
                    case 4: { // 调整技能顺序
                        if (key == -5) {
                            if (swapIndex == -1) {
                                // First fire picks a partner next to learnIndex: the right
                                // neighbour, or the left one when learnIndex ends a five-cell row
                                // or is the last entry. For example with 7 entries, cell 4 pairs
                                // with 3 and cell 2 with 3. Second fire swaps the id and icon of
                                // the two cells, leaving levels and names where they were, and
                                // clears the partner.
                                if ((learnIndex + 1) % 5 == 0
                                        || learnIndex == skillCount - 1)
                                    swapIndex = ((byte) (learnIndex - 1));
                                else
                                    swapIndex = ((byte) (learnIndex + 1));
                            } else {
                                // 交换
                                int tmpId = learnSkills[learnIndex];
                                learnSkills[learnIndex] = learnSkills[swapIndex];
                                learnSkills[swapIndex] = tmpId;
                                short tmpVal = listValues[learnIndex];
                                listValues[learnIndex] = listValues[swapIndex];
                                listValues[swapIndex] = ((short) (tmpVal));
                                swapIndex = -1;
                            }
                        } else if (key == -6)
                            subState = 3;
                        else if (key == -7) { // 取消
                            subState = 1;
                            System.arraycopy(learnBackup, 0, learnSkills, 0, learnSkills.length);
                            System.arraycopy(listBackup, 0, listValues, 0, learnSkills.length);
                            swapIndex = -1;
                        } else if (swapIndex != -1) {
                            // With a partner chosen the arrows move the partner, otherwise
                            // learnIndex; both stay inside skillCount entries, and moves that
                            // would leave the grid are dropped.
                            byte newIdx = moveCursor(swapIndex,
                                    skillCount, key, (byte) 5);
                            if (newIdx != -2 && newIdx != -1)
                                swapIndex = newIdx;
                        } else {
                            byte newIdx = moveCursor(learnIndex,
                                    skillCount, key, (byte) 5);
                            if (newIdx != -2 && newIdx != -1)
                                learnIndex = newIdx;
                        }
                        return;
                    }
                }
                return;
            }

            case 6: // 选择宠物道具
                // The stage takes the key first, so the selection read below is the one after the
                // move. Fire on a pet item sends request 416 with the pet id and bag index,
                // keeping the id for readTrainResult; the page stays in state 6 for further items.
                context.currentStage.handleKey(key);
                if (key == -5 || key == -6) {
                    ItemEntry slot = context.getStageItem(0).getSelectedItem();
                    if (slot != null && isPaidType(slot.category)) {
                        selectedPetId = currentPetId();
                        byte dpIndex = context.getStageItem(0).getSelectedIndex();
                        app.setWaiting(GameApp.WAIT_REQUEST);
                        PacketBuffer w = app.outputBuffer;
                        w.reset();
                        w.writeInt(selectedPetId);
                        w.writeByte(dpIndex);
                        app.connection.send(416, w.toByteArray());
                    }
                } else if (key == -7) {
                    // Cancel drops the stage and returns to the roster with freshly built info
                    // lines.
                    context.currentStage = null;
                    state = 0;
                    refreshInfo();
                }
                return;

            case 7: // 提交提示
                switch (key) {
                    case -6:
                    case -5:
                        // The page stays in state 7 until readSkillSubmit answers and sets state
                        // 3; key -7 goes to the roster with the edits left unsent.
                        sendSkillLoadout(selectedPetId = currentPetId());
                        return;
                    case -7:
                        state = 0;
                        return;
                }
                return;

            case 8: // 转生属性对比
                switch (key) {
                    case -4:
                    case -2: // 下
                        // Moves the highlight over the nine comparison rows with wrap-around in
                        // both directions. Key -6 uses currentItemId and asks for the bag again;
                        // both it and -7 go back to the item picker.
                        attrIndex++;
                        if (attrIndex >= attrNames.length)
                            attrIndex = 0;
                        break;
                    case -3:
                    case -1: // 上
                        attrIndex--;
                        if (attrIndex < 0) {
                            attrIndex = (byte) (attrNames.length - 1);
                            return;
                        }
                        break;
                    case -7: // 取消
                        state = 6;
                        return;
                    case -6: // 确定
                        app.useItem(currentItemId);
                        app.requestBag();
                        state = 6;
                        return;
                }
                break;
        }
    }

    /**
     * Turns the last tap into a key code for the current page: -5 when a tap lands on the cell
     * already selected, -6 for the submit button of state 3, and -1000 when the tap only moved a
     * cursor or hit nothing. The hit areas come from the positions the last paint stored.
     */
    public final int pollInput() {
        int result = -1000;
        switch (state) {
            case 0: { // 列表点击
                // Taps in the info area set by renderMainList highlight a line; otherwise
                // Input.sliderValue gives the roster row tapped, -1 for none. Tapping the selected
                // row again yields -5, and another row becomes selected, clamped to the last info
                // line.
                if (Input.checkIndex(Input.pointerX, Input.pointerY, Input.regionX,
                        Input.regionY, Input.regionW, Input.regionH,
                        Input.cellSize, false)) {
                    hoverIndex = Input.changeIndex;
                    focusFlag = 0;
                } else {
                    byte tapIndex = Input.sliderValue();
                    if (tapIndex != -1)
                        focusFlag = 1;
                    if (tapIndex != -1) {
                        if (tapIndex == selectedIndex)
                            result = -5;
                        else {
                            selectedIndex = ((byte) (tapIndex > infoLines.length - 1 ? infoLines.length - 1
                                    : tapIndex));
                            refreshInfo();
                        }
                    }
                }
                break;
            }
            case 3: { // 战斗设置点击
                // Region 1 is the submit button stored by the last paint.
                if (Input.hitTestRegion(1)) {
                    touchMode = 0;
                    return -6;
                }
                // A tap in the help text area switches to scrolling it, setting sliderValue from
                // the tapped row plus Input.regionSpare.
                if (Input.containsArea(GameUiHelper.panelX + 230, 32, 151, 200)) {
                    touchMode = 1;
                    byte tapY = Input.selectedByTouch(true);
                    if (tapY != -1)
                        sliderValue = (byte) (tapY + Input.regionSpare);
                } else {
                    // A later tap in the left panel gives the grids the cursor back.
                    if (touchMode == 1 && Input.containsArea(GameUiHelper.panelX, 32, 230, 250))
                        touchMode = 0;
                    int mx = Input.pointerX;
                    int my = Input.pointerY;

                    // The battle row hit test spans battleSlots cells; containsArea's right edge is
                    // inclusive, hence the - 1.
                    if (Input.containsArea(slotX, slotY, Catalog.battleSlots * 33 - 1, 33)) {
                        // Cells are 33 pixels wide: a tap 70 pixels right of slotX selects slot 2,
                        // and tapping the selected slot again yields -5.
                        byte idx = (byte) ((mx - slotX) / 33);
                        if (idx == selectedSlot)
                            result = -5;
                        else {
                            selectedSlot = idx;
                            updateDetailText();
                        }
                        tabMode = 2;
                    } else if (Input.containsArea(rowX, rowY, 5 * 33 - 1, 66 - 1)) {
                        // The inlay grid is 5 cells by 2 rows; a tap 40 pixels right of rowX and
                        // 35 below rowY gives cell 1 + 1 * 5 = 6.
                        byte idx = (byte) (((mx - rowX) / 33) + ((my - rowY) / 33)
                                * 5);
                        if (idx == listIndex && tabMode == 0)
                            result = -5;
                        else {
                            listIndex = idx;
                            updateDetailText();
                        }
                        tabMode = 0;
                    } else if (Input.containsArea(gridX, gridY, 6 * 33 - 1, 33)) {
                        // The learned list is one row of 6 cells.
                        byte idx = (byte) ((mx - gridX) / 33);
                        if (idx == listIndex && tabMode == 1)
                            result = -5;
                        else {
                            listIndex = idx;
                            updateDetailText();
                        }
                        tabMode = 1;
                    }
                }
                break;
            }
            case 2: {
                break;
            }
            case 5: { // 技能镶嵌点击
                int mx = Input.pointerX;
                int my = Input.pointerY;
                // State 5 hit-tests the inlay grid as two rows of inlaySlots / 2 cells, 28 pixels
                // each; with 10 slots a tap 60 right of gridX and 30 below gridY gives 1 * 5 + 2 =
                // cell 7, and the stage loses focus. A tap on the stage gives it focus back at its
                // current element.
                int cols = Catalog.inlaySlots >> 1;

                if (Input.containsArea(gridX, gridY, cols * 28, 56)) {
                    subState = 1;
                    learnIndex = (byte) (((my - gridY) / 28) * cols + ((mx - gridX) / 28));
                    context.currentStage.leave();
                } else if (Input.containsArea(context.currentStage.posX,
                        context.currentStage.posY, context.currentStage.width,
                        context.currentStage.height)) {
                    subState = 0;
                    context.currentStage.active = true;
                    context.currentStage.moveTo(context.currentStage.currentId);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Paints only mainSprite, the animation loaded by applyPetProfile, inside the avatar box.
     */
    public final void render(Graphics graphics) {
        drawAvatar(graphics, mainSprite);
    }

    public final void renderState(Graphics graphics) {
        // While a detail view is open it replaces the page; pet and skill details also show the
        // selected slot's animation, item details do not.
        if (context.infoVisible && context.dialogMode == 0) {
            if (drawMode == 0) {
                context.paintDetail(graphics);
                drawAvatar(graphics, petSprites[selectedIndex]);
            } else
                context.paintDetail(graphics);
            return;
        }

        switch (state) {
            case 0:
                renderMainList(graphics);
                break;
            case 1:
                renderMainList(graphics);
                if (menu != null)
                    menu.paint(graphics);
                break;
            case 2:
                UiPainter.drawBottomText("宠物技能", graphics);
                UiPainter.drawCenterBottom("详情", graphics);
                if (context.skillPanel != null)
                    context.skillPanel.paint(graphics);
                break;

            case 3: {
                UiPainter.drawTitleWithBar(graphics, "宠物战斗设定", 230);
                int contentX = GameUiHelper.panelX + 4;

                // 出战技能栏
                slotX = GameUiHelper.panelX + (230 - Catalog.battleSlots * 33) / 2;
                slotY = 40;
                UiPainter.queueFillRectMode(slotX - 5, 35, 208, 38, 3224638);
                drawIconGrid(slotX, 40, Catalog.battleSlots, 33, skillAmounts,
                        graphics, 6);

                UiPainter.drawText("领悟技能", contentX + 10, 78, GameUiHelper.topLeft, -1, 14327619,
                        graphics);

                // The learned row starts one line below its label, and the inlay row another 38
                // pixels plus a line lower, one cell to the right; these origins are saved for
                // pollInput.
                int py = 78 + GameUiHelper.cellWidth;
                int gx = slotX;
                gridX = gx;
                gridY = py;
                drawIconGrid(gx, py, Catalog.learnedSlots, 33, skillValues,
                        graphics, 6);

                py += 38;
                UiPainter.drawText("镶嵌技能", contentX + 10, py, GameUiHelper.topLeft, -1, 14327619,
                        graphics);

                py += GameUiHelper.cellWidth;
                rowX = gx + 33;
                rowY = py;
                drawIconGrid(rowX, py, Catalog.inlaySlots, 33, listValues,
                        graphics, 5);

                // The help text panel sits right of the 230-pixel setup panel, and the submit
                // button is registered as touch region 1 at the same bounds it is painted with.
                int s2 = GameUiHelper.panelX + 230;
                UiPainter.drawScrollList((short) s2, (short) 32, (short) 151,
                        StringUtil.wrap(helpText, 151, '|'), sliderValue,
                        graphics, (byte) (GameUiHelper.fontHeight - 2), touchMode != 0);
                UiPainter.drawInfoButton(graphics, "提交", s2 + 65, 252, 100, GameUiHelper.cellWidth, false);
                Input.setRegion(1, s2 + 65, 252, 100, GameUiHelper.cellWidth);

                // Without touch scrolling, the cursor cell of the active list or slot is drawn;
                // while a list is active the target battle slot gets a second frame.
                if (touchMode == 0) {
                    if (tabMode == 0)
                        drawSlotCell(rowX - 1, rowY - 1,
                                listIndex, graphics, 5, 33, true);
                    else if (tabMode == 1)
                        drawSlotCell(gridX - 1, gridY - 1,
                                listIndex, graphics, 6, 33, true);
                    else
                        drawSlotCell(slotX, 39,
                                selectedSlot, graphics, 6, 33, true);

                    if (tabMode != 2) {
                        UiPainter.drawFrame28(slotX + selectedSlot * 33,
                                39, (byte) 3, graphics);
                    }
                }
                break;
            }

            case 4:
                UiPainter.drawDialogByType(graphics, message, (byte) 3);
                break;

            case 5: { // 技能镶嵌
                UiPainter.drawTitleWithBar(graphics, "技能镶嵌", 195);
                UiPainter.drawCenterBottom("详情", graphics);

                int infoX = GameUiHelper.panelX + 3;
                UiPainter.drawText("宠物镶嵌技能", GameUiHelper.panelX + 97, 38, GameUiHelper.topCenter, -1,
                        7590856, graphics);

                // A different background marks the inlay grid while reordering.
                if (subState == 4) {
                    UiPainter.queueFillRectMode(infoX - 1, 77, 147, 67, 3224638);
                } else
                    UiPainter.queueFillBoxStatic(infoX - 1, 77, 147, 67);
                gridX = infoX;
                gridY = 82;
                drawIconGrid(infoX, 82, Catalog.inlaySlots,
                        29, listValues, graphics, 5);

                ItemGrid dc = context.getStageItem(0);
                // Centres the scroll grid in the 230 pixels right of the 195-pixel inlay panel,
                // less 7; the shift binds after the subtraction, so a width of 200 gives panelX +
                // 195 + 15 - 7.
                dc.posX = (short) (GameUiHelper.panelX + 195 + (230 - dc.width >> 1) - 7);
                dc.posY = (short) (28 + GameUiHelper.cellWidth + 10);

                int itemY = dc.posY - GameUiHelper.cellWidth - 5;
                UiPainter.drawText("宠物技能卷轴",
                        GameUiHelper.panelX + 195 + 115 - 5,
                        itemY + 5, GameUiHelper.topCenter, -1, 7590856, graphics);

                context.currentStage.paint(graphics);
                UiPainter.drawTimeValuePlain(graphics, app.player.gold,
                        GameUiHelper.panelX + 5, 310 - (GameUiHelper.cellWidth << 2), false);

                // With nothing selected only the right label shows, and a category 37 item adds
                // the reset label on the left.
                switch (subState) {
                    case 0: { // 选择
                        ItemEntry slot = (ItemEntry) context.getStageItem(0).getSelectedItem();
                        if (slot == null) {
                            UiPainter.drawBottomLabels(null,
                                    GameUiHelper.buttonLabels[1], graphics);
                            break;
                        }
                        if (slot.category == 37)
                            UiPainter.drawBottomLabels("技能重置",
                                    GameUiHelper.buttonLabels[1], graphics);
                        break;
                    }
                    case 2:
                        UiPainter.drawDialogByType(graphics, message, (byte) 3);
                        break;
                    case 3:
                        UiPainter.drawDialogByType(graphics,
                                "每次技能重置会消耗宠物技能充值卡.是否继续?",
                                (byte) 3);
                        break;
                }
                // learnIndex is highlighted in sub-states 1 and 4, and a chosen swap partner gets
                // an unselected frame.
                if (subState == 1 || subState == 4) {
                    // 选中技能
                    drawSlotCell(infoX, 82, learnIndex,
                            graphics, 5, 29, true);
                }

                if (swapIndex != -1)
                    drawSlotCell(infoX, 82, swapIndex,
                            graphics, 5, 29, false);
                break;
            }

            case 6: // 选择宠物道具
                renderMainList(graphics);
                context.getStageItem(0);
                UiPainter.drawBottomText("选择宠物道具", graphics);
                context.currentStage.paint(graphics);
                break;

            case 7: // 提交提示
                UiPainter.drawDialogByType(graphics, message, (byte) 3);
                break;

            case 8: { // 转生属性对比
                UiPainter.drawTopBar("宠物", graphics);
                UiPainter.drawBottomButtons((byte) 0, (byte) 1, graphics);
                UiPainter.drawScrollingText(graphics, "您消耗了一个" + consumedItemName + ","
                        + "您的宠物" + petName + "属性变化如下:",
                        7, 28, GameUiHelper.screenWidth - 14, 7590856, 2);
                int attrY = 43 + 2 * GameUiHelper.cellWidth;
                int lineH = GameUiHelper.cellWidth;
                int halfLine = GameUiHelper.cellWidth >> 1;
                // Rows that fit between attrY and the bottom bar, less three lines for the closing
                // text: with a 320-pixel screen and 16-pixel lines, attrY is 75, attrH is 211 and
                // (211 - 48) / 16 gives 10 rows.
                int attrH = GameUiHelper.screenHeight - attrY - 36 + 2;
                byte attrRows = (byte) ((attrH - lineH * 3) / lineH);
                UiImages.getInstance().drawTile((byte) 7, 2,
                        attrY - halfLine,
                        GameUiHelper.screenWidth - 4,
                        GameUiHelper.screenHeight - attrY - 36 + halfLine - 2);
                UiPainter.drawListBox(7, GameUiHelper.charWidth << 2, attrY,
                        attrNames, attrIndex, graphics, false, attrRows, "----");
                UiPainter.drawListBox(GameUiHelper.screenWidth / 3, GameUiHelper.screenWidth / 3, attrY,
                        attrColumnA, attrIndex, graphics, false, attrRows, "----");
                UiPainter.drawListBox((GameUiHelper.screenWidth << 1) / 3, GameUiHelper.screenWidth / 3, attrY,
                        attrColumnB, attrIndex, graphics, true, attrRows, "----");
                UiPainter.drawScrollingText(graphics, "左软键保留宠物新属性，并将宠物等级恢复至1级；右软键保留宠物原有属性和等级。",
                        7, attrY + attrRows * lineH,
                        GameUiHelper.screenWidth - 14, 7590856, 3);
                break;
            }

            case 9: // 转生确认
                renderMainList(graphics);
                UiPainter.drawOkCancelDialog(graphics, "转生后级别变为1级，成长率提升，是否转生",
                        "确认", "返回");
                break;
        }
        // The hasMessage dialog is painted last so it covers every page.
        if (hasMessage)
            UiPainter.drawDialogByType(graphics, message, (byte) 3);
    }

    /**
     * Paints the roster page: details of the selected slot on the left and three aligned lists of
     * names, status and level on the right. Nothing is drawn before the roster exists. The info
     * area it stores in Input is what pollInput tests in state 0.
     */
    private void renderMainList(Graphics graphics) {
        int w = GameUiHelper.cellWidth;
        int halfW = GameUiHelper.centerX;
        int halfLine = w >> 1;
        int listX = GameUiHelper.panelX + 4;
        if (petIds == null)
            return;
        UiPainter.drawTitleWithBar(graphics, "宠物", 195);
        int lineCount = infoLines.length;

        Input.regionX = listX;
        Input.regionY = 117;
        Input.regionW = 195;
        Input.regionH = 170;
        Input.cellSize = GameUiHelper.cellWidth + 1;
        UiPainter.queueFillRectMode(listX, 37, 187, 80, 3224638);

        // A slot at or past petCount shows the prompt to expand the roster and the player's money
        // instead of pet details.
        if (selectedIndex >= petCount) {
            UiPainter.drawText("中心键扩充兽栏", GameUiHelper.panelX + 97, (lineCount >> 1) * w + 28,
                    GameUiHelper.topCenter, -1, 7590856, graphics);
            UiPainter.drawText("我的钱包", halfW + 6, 310 - GameUiHelper.cellWidth - 25,
                    GameUiHelper.topCenter, -1, 7590856, graphics);
            UiPainter.drawIconText((Image) null, app.player.money,
                    halfW + GameUiHelper.cellWidth * 3, 310 - GameUiHelper.cellWidth - 25, (byte) 2, 7590856,
                    graphics);
        } else if (petIds[selectedIndex] >= 0) {
            // All info lines are drawn every frame, so the scroll position is reset each time.
            scrollPos = 0;
            visibleCount = lineCount;
            for (int i = 0; i < scrollPos + visibleCount; i++) {
                if (hoverIndex == i && focusFlag == 0) {
                    UiPainter.drawDivider(listX - 1, 108 + i * w + 5, 192,
                            GameUiHelper.cellWidth);
                }
                // Row 1 also shows the quality name coloured from colorPalette, skipped for the -1
                // kind of empty slots and for kinds outside the palette.
                if (i == 1 && petKinds[selectedIndex] >= 0
                        && petKinds[selectedIndex] < GameConstants.colorPalette.length) {
                    int colorIdx = GameConstants.colorPalette[petKinds[selectedIndex]];
                    UiPainter.drawText(Catalog.qualityNames[petKinds[selectedIndex]],
                            GameUiHelper.panelX + 15, 116, GameUiHelper.topLeft, -1, colorIdx, graphics);
                }

                UiPainter.drawMarqueeRow(graphics, infoLines[i], GameUiHelper.panelX + 5, 28 + i * w + 80 + 8, 195,
                        w, 15, 0, 16777215, true);
            }

            // Mood icon, animation and experience bar appear only for real pets; an open empty
            // slot shows a back label instead.
            if (petIds[selectedIndex] > 0) {
                if (null == GameUiHelper.happinessImage)
                    GameUiHelper.happinessImage = ImageLoader.loadImage("/happiness.png");
                UiPainter.drawRegionFlags(graphics, GameUiHelper.happinessImage, happiness[selectedIndex] << 3, 0,
                        8, 8, GameUiHelper.panelX + 10, halfLine + 28 - 2, false, false);

                int spX = GameUiHelper.panelX + 115;
                if (petSprites[selectedIndex] != null && petSprites[selectedIndex].isLoaded()) {
                    // The frame number advances once every two paints.
                    int f = animFrame >> 1;
                    petSprites[selectedIndex].paintWithLookup(graphics, 3, 1, f, spX,
                            68 + (petSprites[selectedIndex].boundsHeight >> 1), false, false, this, (byte) 0);
                    animFrame++;
                }
                UiPainter.drawTiledBar(GameUiHelper.panelX + 18, halfLine + 28, 50,
                        expValues[selectedIndex], expMaxValues[selectedIndex], graphics);
            }

            if (petIds[selectedIndex] == 0) {
                UiPainter.drawBottomLabels(null, "返回", graphics);
            }
        }

        int nameX = listX + 195;
        // Rows the lists can show: with 16-pixel lines, (250 - 16) / 16 = 14.
        byte numRows = (byte) ((250 - w) / w);
        UiPainter.drawListBox(nameX, 251, 37,
                petNames, selectedIndex, graphics, focusFlag == 1, numRows, "<空>");
        UiPainter.drawListBox(nameX + GameUiHelper.charWidth * 6 - 5, 251, 37, statusTexts,
                selectedIndex, graphics, false, numRows, "出战");
        UiPainter.drawListBox(nameX + 230 - 4 * GameUiHelper.charWidth + 60, halfW >> 1, 37, petLevels,
                selectedIndex, graphics, false, numRows, "----");
    }

    /**
     * Id of the selected pet, or of the player's active pet when the roster arrays do not exist.
     */
    private int currentPetId() {
        return null == petIds ? app.player.activePetId
                : (petIds[selectedIndex]);
    }

    /**
     * Whether the bag holds any item of category 37, the category that starts reordering in
     * sub-state 0.
     */
    private boolean hasSkillItem() {
        boolean found = false;
        ItemEntry[] items = app.bag.entries;
        for (byte i = 0; i < items.length; i++) {
            if (null != items[i] && items[i].category == 37) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Draws the blinking cursor on cell index of a grid and, for the first 30 frames after
     * updateDetailText, the detail text under it. The text is left out for empty inlay cells,
     * empty battle slots and ids of -1; cell 7 of a 5-column 29-pixel grid lands at startX + 58,
     * startY + 29.
     */
    private void drawSlotCell(int startX, int startY, byte index, Graphics g, int cols,
            int cellSize, boolean selected) {
        int x = startX + cellSize * (index % cols);
        int y = startY + cellSize * (index / cols);

        UiPainter.drawBlinkIcon(x, y, g);

        boolean hasItem = true;
        int itemId = 0;

        if (state == 3) {
            if (tabMode == 0) {
                if (listIndex >= skillCount)
                    hasItem = false;
                else
                    itemId = learnSkills[listIndex];
            } else if (tabMode == 1) {
                itemId = skillIds[listIndex];
            } else if (tabMode == 2 && equippedNames[selectedSlot] == null) {
                hasItem = false;
            }
        } else if (state == 5) {
            if (subState == 1) {
                if (learnIndex >= skillCount)
                    hasItem = false;
                else
                    itemId = learnSkills[learnIndex];
            } else if (subState == 0) {
                // In sub-state 0 itemId is set to 1, which passes the -1 test below, so the text
                // shows for its first 30 frames.
                itemId = 1;
            }
        }

        // 详情提示只闪现前 30 帧
        if (hasItem) {
            if (itemId == -1)
                hasItem = false;
            else if (blinkCount < 30)
                blinkCount++;
            else
                hasItem = false;
        }

        if (hasItem) {
            ClientContext.drawText(detailText, x, y + cellSize, g, 7590856);
        }
    }

    /**
     * Draws count cells in rows of cols; cells with an entry in itemIds get a filled background
     * and the icon cached under the id's string, or the default attack image for -1, and cells
     * past the array get an empty background. Only six-column grids are numbered from 1.
     */
    private void drawIconGrid(int startX, int startY, byte count, int cellW, short[] itemIds,
            Graphics g, int cols) {
        int itemCount = null == itemIds ? 0 : itemIds.length;
        for (byte i = 0; i < count; i++) {
            int x = startX + cellW * (i % cols);
            int y = startY + cellW * (i / cols);

            if (i < itemCount) {
                UiPainter.queueOp4(x, y);

                Image img = null;
                if (itemIds[i] == -1) {
                    img = GameUiHelper.defaultAttackImage;
                } else {
                    img = (Image) GameApp.imageCache.get(String.valueOf(itemIds[i]));
                }
                if (img != null) {
                    g.drawImage(img, x + 2, y + 2, GameUiHelper.topLeft);
                }
            } else {
                UiPainter.queueOp27(x, y);
            }

            if (cols == 6) {
                UiPainter.drawNumber(x, y, i + 1, g);
            }
        }
    }

    /** 更新详情文本 */
    private void updateDetailText() {
        // Builds detailText from the cursor of the active list or slot and restarts its 30-frame
        // display. An empty inlay cell, a learned index past the list or an empty battle slot
        // returns first, keeping the previous text and blink count.
        if (state == 3) {
            if (tabMode == 0) {
                if (listIndex >= skillCount)
                    return;
                detailText = learnNames[listIndex] + " 等级" + learnLevels[listIndex]
                        + "(" + (passiveMarks[listIndex] != 1 ? "主动)" : "被动)");
            } else if (tabMode == 1) {
                if (listIndex >= skillLevels.length)
                    return;
                detailText = skillNames[listIndex] + " 等级" + skillLevels[listIndex]
                        + "(" + (activeFlags[listIndex] != 1 ? "主动)" : "被动)");
            } else if (tabMode == 2) {
                if (equippedNames[selectedSlot] == null)
                    return;
                detailText = equippedNames[selectedSlot] + " 等级"
                        + equippedLevels[selectedSlot];
            }
        } else if (state == 5) {
            if (subState == 1) {
                if (learnIndex >= skillCount)
                    return;
                detailText = learnNames[learnIndex] + " 等级" + learnLevels[learnIndex];
            }
        }
        blinkCount = 0;
    }

    /** 网格内移动光标，越过上/下边界时返回 -1/-2 */
    private static byte moveCursor(byte current, byte total, int key, byte step) {
        // Moves a cursor in a grid of total cells with step cells per row. Right wraps from the
        // last cell to 0 and left stops at 0; up and down move by step and report -1 or -2 instead
        // of leaving the grid. With 10 cells and step 5, down from 8 returns -2, up from 8 gives
        // 3, right from 9 gives 0.
        switch (key) {
            case -4:
                current = ((byte) (current + 1 > total - 1 ? 0 : current + 1));
                break;
            case -1:
                if (current - step < 0)
                    return -1;
                current -= step;
                break;
            case -3:
                current = ((byte) (current - 1 < 0 ? current : current - 1));
                break;
            case -2:
                if (current + step > total - 1)
                    return -2;
                current += step;
                break;
        }
        return current;
    }

    /**
     * Parses one skill list of count entries: an int id and, only when it is not -1, a short icon
     * id, a byte level, a string name and, for list types 1 and 2, a byte flag. Entries with id -1
     * keep icon 0, level 0 and a null name. Type 0 becomes the saved loadout plus a separate
     * working copy of Catalog.battleSlots entries, type 1 the learned list and type 2 the inlay
     * list.
     */
    private void readSkillArrays(byte listType, byte count, PacketBuffer r) {
        byte[] flags = null;
        String[] names = new String[count];
        int[] ids = new int[count];
        short[] values = new short[count];
        byte[] levels = new byte[count];
        if (listType != 0)
            flags = new byte[count];
        for (byte i = 0; i < count; i++)
            ids[i] = -1;
        for (byte i = 0; i < count; i++) {
            ids[i] = r.readInt();
            if (ids[i] != -1) {
                values[i] = r.readShort();
                levels[i] = r.readByte();
                names[i] = r.readString();
                if (listType != 0)
                    flags[i] = r.readByte();
            }
        }
        if (listType == 0) {
            savedSkills = ids;
            savedValues = values;
            savedLevels = levels;
            savedNames = names;
            equippedSkills = new int[Catalog.battleSlots];
            skillAmounts = new short[Catalog.battleSlots];
            equippedNames = new String[Catalog.battleSlots];
            equippedLevels = new byte[Catalog.battleSlots];
            // The copies keep edits to the working arrays away from the saved ones until a submit
            // succeeds.
            System.arraycopy(savedSkills, 0, equippedSkills, 0, savedSkills.length);
            System.arraycopy(savedValues, 0, skillAmounts, 0, savedValues.length);
            System.arraycopy(savedNames, 0, equippedNames, 0, savedValues.length);
            System.arraycopy(savedLevels, 0, equippedLevels, 0, savedValues.length);
            return;
        }
        if (listType == 1) {
            skillIds = ids;
            skillValues = values;
            skillLevels = levels;
            skillNames = names;
            activeFlags = flags;
            return;
        }
        if (listType == 2) {
            learnSkills = ids;
            listValues = values;
            learnLevels = levels;
            learnNames = names;
            passiveMarks = flags;
        }
    }

    /** 宠物在宠物栏与背包之间移动的结果 */
    public final void readSkillInfo(PacketBuffer r) {
        // Reply to a depot move: on result 1 it reads the source and target rows, moves the record
        // locally and redraws both tables with the cursor on the moved row; otherwise it shows the
        // server's text. The direction comes from depositing, set when the request was sent.
        app.setWaiting((byte) 0);
        if (r.readByte() == 1) {
            byte from = r.readByte();
            byte to = r.readByte();
            // When depositing, the record goes from depotItems[from] to bagItems[to]; otherwise
            // from bagItems[to] to depotItems[from].
            if (depositing)
                moveItem(depositing, from, to);
            else
                moveItem(depositing, to, from);
            if (depositing) {
                fillDepotLists(context.currentStage, (byte) 3, from);
                return;
            }
            fillDepotLists(context.currentStage, (byte) 1, to);
            return;
        }
        app.messages.addInfo(r.readString());
    }

    /** 扩充宠物仓库的结果 */
    public final void readExpandResult(PacketBuffer r) {
        // Reply to the expand request: 0 carries text shown as a dialog in depot mode 1, whose
        // fire key sends request 449 with byte 1; 1 grows bagItems to the new size, keeps its
        // records, puts the cursor on the new last row and updates the money shown; other results
        // show the server's text.
        app.setWaiting((byte) 0);
        byte result = r.readByte();
        if (result == 0) {
            message = r.readString();
            context.depotMode = 1;
            return;
        }
        if (result == 1) {
            app.messages.addInfo("扩容成功");
            byte newSize = r.readByte();
            // For example three records and a new size of 4 copy the three into a four-entry array
            // and select row 3; a size not larger than now is reported and keeps the old array.
            if (newSize > (bagItems == null ? 0 : bagItems.length)) {
                ItemRecord[] expanded = new ItemRecord[newSize];
                if (bagItems != null)
                    System.arraycopy(bagItems, 0, expanded, 0, bagItems.length);
                bagItems = expanded;
                fillDepotLists(context.currentStage, (byte) 1, (byte) (bagItems.length - 1));
            } else {
                app.messages.addInfo("最大数量有误:");
            }
            app.player.money = r.readInt();
            context.depotMode = 0;
            CoinDisplay cd = (CoinDisplay) context.currentStage.getElement((byte) 4);
            cd.amount = app.player.money;
            return;
        }
        app.messages.addInfo(r.readString());
        context.depotMode = 0;
    }

    /**
     * Bag categories that count as pet items for feeding: 33, 52 and 55.
     */
    private static boolean isPaidType(byte type) {
        return type == 33 || type == 52 || type == 55;
    }

    /**
     * Sends request 447 with an empty body.
     */
    public final boolean sendPetRequest() {
        app.setWaiting(GameApp.WAIT_REQUEST);
        app.outputBuffer.reset();
        return app.connection.send(447, app.outputBuffer.toByteArray());
    }

    /**
     * Sends request 414 with the current pet id and sub-type, plus the bag index except for
     * sub-type 0; the sub-type is kept in pendingOp first so readOpResult can parse the matching
     * reply.
     */
    private boolean sendPetOp(byte subType, byte petIndex) {
        pendingOp = subType;
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeInt(currentPetId());
        w.writeByte(subType);
        if (subType != 0)
            w.writeByte(petIndex);
        return app.connection.send(414, w.toByteArray());
    }

    /**
     * Sends request 448 with the row index then the sub-type, and records the direction for
     * readSkillInfo.
     */
    private boolean sendDepositOp(byte subType, byte index) {
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeByte(index);
        w.writeByte(subType);
        depositing = subType == 1;
        return app.connection.send(448, w.toByteArray());
    }

    /**
     * Sends request 449 with a single byte.
     */
    private boolean sendPetCommand(byte cmd) {
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeByte(cmd);
        return app.connection.send(449, w.toByteArray());
    }

    /**
     * Sends request 395 with a pet id.
     */
    private boolean sendPetSelect(int petId) {
        PacketBuffer w = app.outputBuffer;
        app.setWaiting(GameApp.WAIT_REQUEST);
        w.reset();
        w.writeInt(petId);
        return app.connection.send(395, w.toByteArray());
    }

    /**
     * Sends request 483 with the current pet id and a skill id cast to short, after rewinding the
     * detail scroll.
     */
    private boolean sendSkillAt(short index) {
        ClientContext.infoScroll = 0;
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeInt(currentPetId());
        w.writeShort(index);
        return app.connection.send(483, w.toByteArray());
    }

    /**
     * Sends request 415 with the pet id, the inlay list length and each inlay id as a short, in
     * the reordered order.
     */
    private boolean sendSkillSet() {
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeInt(petIds[selectedIndex]);
        byte count = (byte) learnSkills.length;
        w.writeByte(count);
        for (byte i = 0; i < count; i++)
            w.writeShort((short) learnSkills[i]);
        return app.connection.send(415, w.toByteArray());
    }

    /**
     * Sends request 413 with the pet id and every battle slot's id as an int, cleared slots as 0.
     */
    private boolean sendSkillLoadout(int petId) {
        PacketBuffer w = app.outputBuffer;
        app.setWaiting(GameApp.WAIT_REQUEST);
        w.reset();
        w.writeInt(petId);
        for (byte i = 0; i < Catalog.battleSlots; i++)
            w.writeInt(equippedSkills[i]);
        return app.connection.send(413, w.toByteArray());
    }

    /**
     * Sends request 398 with one byte: 0 from a slot past petCount and 1 when a dialog is
     * dismissed.
     */
    private boolean sendRelease(byte slotIndex) {
        app.setWaiting(GameApp.WAIT_REQUEST);
        PacketBuffer w = app.outputBuffer;
        w.reset();
        w.writeByte(slotIndex);
        return app.connection.send(398, app.outputBuffer.toByteArray());
    }

    /**
     * Counts battle slots whose id differs from the saved loadout; icons, names and levels are not
     * compared. Both arrays come from readSkillSlots, which runs before state 3.
     */
    private byte countChangedSkills() {
        byte diff = 0;
        for (byte i = 0; i < equippedSkills.length; i++) {
            if (equippedSkills[i] != savedSkills[i])
                diff++;
        }
        return diff;
    }

    /** 转生后的宠物属性 */
    public final void readPetStats(PacketBuffer r) {
        // Reply after a rebirth: stores growth, bonus, kind and rebirth level in the selected
        // slot, sets its level to 1 and rebuilds the info lines. If the pet is the active one, its
        // scene entity of type 8 gets phase 1.
        int growth = r.readInt();
        int bonus = r.readInt();
        byte kind = r.readByte();
        byte reborn = r.readByte();

        growthRates[selectedIndex] = growth;
        bonuses[selectedIndex] = bonus;
        petKinds[selectedIndex] = kind;
        rebirthLevels[selectedIndex] = reborn;
        petLevels[selectedIndex] = "1";
        refreshInfo();

        if (petIds[selectedIndex] == app.player.activePetId) {
            ItemListPage pet = (ItemListPage) app.scene.findEntity(
                    petIds[selectedIndex], (byte) 8);
            if (pet != null)
                pet.phase = 1;
        }
    }

    /**
     * Reads the depot lists: money, slotCount, then the table 1 list (a count, then per row an int
     * id and, when it is not 0, name and level), one skipped byte, then the table 3 list whose
     * rows also carry a state byte. A count of 0 leaves the previous array in place.
     */
    public final void readSlotsInfo(PacketBuffer r) {
        app.setWaiting(GameApp.WAIT_DONE);
        app.player.money = r.readInt();
        slotCount = r.readByte();

        byte bagCount = r.readByte();
        if (bagCount > 0) {
            bagItems = new ItemRecord[bagCount];
            for (int i = 0; i < bagCount; i++) {
                int id = r.readInt();
                if (id == 0) {
                    bagItems[i] = null;
                } else {
                    bagItems[i] = new ItemRecord();
                    bagItems[i].id = id;
                    bagItems[i].name = r.readString();
                    bagItems[i].level = r.readByte();
                }
            }
        }

        r.readByte();
        byte depotCount = r.readByte();
        if (depotCount > 0) {
            depotItems = new ItemRecord[depotCount];
            for (int i = 0; i < depotCount; i++) {
                int id = r.readInt();
                if (id == 0) {
                    depotItems[i] = null;
                } else {
                    depotItems[i] = new ItemRecord();
                    depotItems[i].id = id;
                    depotItems[i].name = r.readString();
                    depotItems[i].level = r.readByte();
                    depotItems[i].state = r.readByte();
                }
            }
        }
    }

    /** 放生宠物的结果 */
    public final void readPetHint() {
        // Reply to a release, read straight from app.inputBuffer. Result 1 updates petCount and
        // money and turns the selected slot into an empty one; 0 shows the server's text as a
        // dialog that the roster's fire key answers with request 398 and byte 1; other results
        // only show an info message.
        app.setWaiting((byte) 0);
        PacketBuffer r = app.inputBuffer;
        byte result = r.readByte();
        if (result == 1) {
            petCount = r.readByte();
            app.player.money = r.readInt();
            hasMessage = false;
            petIds[selectedIndex] = 0;
            petNames[selectedIndex] = "<空>";
            happiness[selectedIndex] = -1;
            growthRates[selectedIndex] = -1;
            petKinds[selectedIndex] = -1;
            refreshInfo();
        } else if (result == 0) {
            message = r.readString();
            hasMessage = true;
        } else {
            app.messages.addInfo(r.readString());
            hasMessage = false;
        }
    }

    /** 宠物详情 */
    public final void readPetProfile(PacketBuffer packet) {
        // Reply to the attribute request: marks the detail view visible, then on result 1 fills it
        // through applyPetProfile and closes the action menu; otherwise it shows an info message.
        app.setWaiting((byte) 0);
        context.infoVisible = true;
        byte result = packet.readByte();
        if (result == 1) {
            applyPetProfile(packet);
            drawMode = 0;
            context.currentMenu = menu = null;
        } else
            app.messages.addInfo("沒有宠物属性");
    }

    /**
     * Fills the app's detail lines from a profile: pet type, an optional frame list, text and
     * number fields, then the stat table read by readBaseStats. It ends by loading the pet's
     * animation into mainSprite and setting imagesLoaded.
     */
    public final void applyPetProfile(PacketBuffer b) {
        app.detailLines.removeAllElements();
        app.detailColors.removeAllElements();
        short petType = b.readShort();

        byte frameCount = b.readByte();
        if (frameCount > 0) {
            // Row 0 is replaced and loaded only while imagesLoaded is false; otherwise the frame
            // ids are still read so the buffer stays aligned.
            if (!imagesLoaded) {
                petFrames = new SpriteSheet[1][];
                petFrames[0] = new SpriteSheet[frameCount];
            }
            for (byte i = 0; i < frameCount; i++) {
                short frameId = b.readShort();
                if (frameId > 0 && !imagesLoaded)
                    petFrames[0][i] = (SpriteSheet) ResourceCache
                            .acquireResource((byte) 0, String.valueOf(frameId), false);
            }
        }

        app.addDetailLine("宠物原型: " + b.readString(), 7590856);
        app.addDetailLine("昵称：" + b.readString(), 7590856);
        app.addDetailLine("性别：" + (b.readByte() == 0 ? "雄" : "雌"), 7590856);
        app.addDetailLine("等级：" + b.readByte(), 7590856);
        // The breed id is offset by 100 and wrapped into petTypeNames. For example, 103 selects
        // index 3. Ids below 100 fall back to index 0.
        int breed = b.readInt() - 100;
        app.addDetailLine("品种：" + GameConstants.petTypeNames[breed < 0 ? 0
                : breed % GameConstants.petTypeNames.length], 7590856);
        app.addDetailLine("潜质：" + b.readString(), 7590856);

        // Growth is in hundredths: 1234 prints 12.34 and 1205 prints 12.05, the zero padding
        // covering remainders under 10.
        int growth = b.readInt();
        String growthStr = (growth / 100) + "."
                + (growth % 100 < 10 ? "0" : "") + (growth % 100);
        app.addDetailLine("成长率：" + growthStr, 7590856);
        app.addDetailLine("领悟力：" + b.readByte(), 7590856);
        app.addDetailLine("快乐度：" + b.readByte(), 7590856);
        app.addDetailLine("经验值：" + b.readInt() + "/" + b.readInt(), 7590856);
        app.addDetailLine("气血值：" + b.readInt() + "/" + b.readInt(), 7590856);

        // statValues has 85 rows indexed by the stat type id from statLayout, so each id must be
        // below 85.
        byte attrCount = (byte) Catalog.statLayout.length;
        statValues = new int[85][2];
        readBaseStats(b);
        statRowNames = new String[attrCount][2];
        statRowColors = new int[attrCount][2];
        for (byte i = 0; i < attrCount; i++) {
            byte typeId = Catalog.statLayout[i][0];
            // The first five stats show their bonus in brackets with a sign, the rest only their
            // value. In both, the value's colour is statusColors 2 for a negative bonus, 1 for a
            // positive one and 3 for none.
            if (i < 5) {
                statRowNames[i][0] = Catalog.statNames[typeId];
                statRowColors[i][0] = GameUiHelper.statusColors[0];
                statRowNames[i][1] = StringUtil.formatStat(statValues[typeId][0], Catalog.statFormats[typeId][0],
                        Catalog.statFormats[typeId][1]);
                statRowColors[i][1] = GameUiHelper.statusColors[0];
                if (statValues[typeId][1] < 0) {
                    statRowColors[i][1] = GameUiHelper.statusColors[2];
                    statRowNames[i][1] += "(" + (statValues[typeId][1] > 0 ? "+" : "-")
                            + StringUtil.formatStat(statValues[typeId][1], Catalog.statFormats[typeId][0],
                                    Catalog.statFormats[typeId][1]) + ")";
                } else if (statValues[typeId][1] > 0) {
                    statRowColors[i][1] = GameUiHelper.statusColors[1];
                    statRowNames[i][1] += "(" + (statValues[typeId][1] > 0 ? "+" : "-")
                            + StringUtil.formatStat(statValues[typeId][1], Catalog.statFormats[typeId][0],
                                    Catalog.statFormats[typeId][1]) + ")";
                } else {
                    statRowColors[i][1] = GameUiHelper.statusColors[3];
                }
            } else {
                statRowNames[i][0] = Catalog.statNames[typeId];
                statRowColors[i][0] = GameUiHelper.statusColors[0];
                statRowNames[i][1] = StringUtil.formatStat(statValues[typeId][0], Catalog.statFormats[typeId][0],
                        Catalog.statFormats[typeId][1]);
                if (statValues[typeId][1] < 0)
                    statRowColors[i][1] = GameUiHelper.statusColors[2];
                else if (statValues[typeId][1] > 0)
                    statRowColors[i][1] = GameUiHelper.statusColors[1];
                else
                    statRowColors[i][1] = GameUiHelper.statusColors[3];
            }
        }

        for (byte i = 0; i < attrCount; i++) {
            app.addDetailLine(statRowNames[i][0] + "：" + statRowNames[i][1],
                    statRowColors[i][1]);
        }

        // detailLastIndex counts the lines added plus the stat row count.
        app.detailLastIndex = (byte) (app.detailLines.size() + statRowColors.length);
        app.detailIcon = -1;
        statRowNames = null;
        statRowColors = null;
        mainSprite = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION,
                String.valueOf(petType),
                false);
        imagesLoaded = true;
    }

    /**
     * Reads one value per statLayout entry: entry[2] picks its width (0 byte, 1 short, else int)
     * and entry[0] its row. entry[1] picks how a bonus follows: 1 a short, 2 a byte less 1; any
     * other kind reads nothing and reuses the previous entry's bonus, -1 before any. For example
     * kind 2 and a byte of 6 store a bonus of 5.
     */
    private void readBaseStats(PacketBuffer b) {
        byte[][] table = Catalog.statLayout;
        int length = table.length;
        int base = -1;

        for (int i = 0; i < length; i++) {
            byte[] entry = table[i];
            int val;
            if (entry[2] == 0)
                val = b.readByte();
            else if (entry[2] == 1)
                val = b.readShort();
            else
                val = b.readInt();
            statValues[entry[0]][0] = val;

            if (entry[1] == 1)
                base = b.readShort();
            else if (entry[1] == 2)
                base = (b.readByte() - 1);
            statValues[entry[0]][1] = base;
        }
    }

    /** 镶嵌技能重置的结果 */
    public final void readPetStatus(PacketBuffer b) {
        // Reply to the inlay reset: success drops the snapshot, failure copies it back over the
        // inlay order and shows the server's text. Both return to the inlay grid with no swap
        // partner.
        app.setWaiting((byte) 0);
        if (b.readByte() == 1) {
            learnBackup = null;
            listBackup = null;
        } else {
            System.arraycopy(learnBackup, 0, learnSkills, 0, learnSkills.length);
            System.arraycopy(listBackup, 0, listValues, 0, learnSkills.length);
            app.messages.addInfo(b.readString());
        }
        swapIndex = -1;
        subState = 1;
    }

    /** 宠物战斗技能设定数据 */
    public final void readSkillSlots(PacketBuffer b) {
        // Reply to the skill setup request: on result 1 it reads the battle, learned and inlay
        // lists in that order, the inlay count coming just before its list, loads the icons of the
        // learned and inlay lists together and opens state 3. Otherwise the roster returns.
        app.setWaiting((byte) 0);
        if (b.readByte() == 1) {
            readSkillArrays((byte) 0,
                    (byte) Catalog.battleSlots, b);
            readSkillArrays((byte) 1,
                    (byte) Catalog.learnedSlots, b);
            skillCount = b.readByte();
            readSkillArrays((byte) 2,
                    (byte) skillCount, b);
            short[] combined = new short[skillValues.length
                    + listValues.length];
            System.arraycopy(skillValues, 0, combined, 0, skillValues.length);
            System.arraycopy(listValues, 0, combined, skillValues.length,
                    listValues.length);
            app.loadIcons(combined, true);
            state = 3;
            updateDetailText();
            context.currentMenu = menu = null;
            return;
        }
        state = 0;
    }

    /** 提交战斗技能设定的结果 */
    public final void readSkillSubmit(PacketBuffer b) {
        // Reply to a loadout submit: success copies the working loadout into the saved one,
        // failure copies the saved one back; either way editing resumes in state 3.
        app.setWaiting((byte) 0);
        if (b.readByte() == 1) {
            app.messages.addInfo("成功提交");
            System.arraycopy(equippedSkills, 0, savedSkills, 0, equippedSkills.length);
            System.arraycopy(skillAmounts, 0, savedValues, 0, skillAmounts.length);
            System.arraycopy(equippedNames, 0, savedNames, 0, equippedNames.length);
            System.arraycopy(equippedLevels, 0, savedLevels, 0, equippedLevels.length);
        } else {
            app.messages.addInfo("提交失败，请重新尝试");
            System.arraycopy(savedSkills, 0, equippedSkills, 0, savedSkills.length);
            System.arraycopy(savedValues, 0, skillAmounts, 0, savedValues.length);
            System.arraycopy(savedNames, 0, equippedNames, 0, savedSkills.length);
            System.arraycopy(savedLevels, 0, equippedLevels, 0, savedLevels.length);
        }
        state = 3;
    }

    /** 使用宠物道具的结果 */
    public final void readTrainResult(PacketBuffer b) {
        // Reply to feeding: on success it reads mood, experience and force, updates the scene
        // entity found by selectedPetId and the selected slot, then rebuilds the info lines. The
        // trailing text is read and shown in both cases, and the item picker stays open.
        app.setWaiting((byte) 0);
        if (b.readBoolean()) {
            byte mood = b.readByte();
            int exp = b.readInt();
            byte force = b.readByte();

            ItemListPage pet = (ItemListPage) app.scene
                    .findEntity(selectedPetId, (byte) 8);
            if (null != pet) {
                pet.mood = mood;
                pet.exp = exp;
            }
            if (null != petIds) {
                happiness[selectedIndex] = mood;
                expValues[selectedIndex] = exp;
                forces[selectedIndex] = force;
            }
            refreshInfo();
        }
        app.messages.addInfo(b.readString());
        state = 6;
    }

    /** 宠物列表 */
    public final void readPetRoster(PacketBuffer b, byte remaining) {
        // Reads the roster for the first remaining slots; later slots are marked -1 with the
        // inactive label without reading. A positive id is followed by the full record, its frames
        // and sprite id; an id of 0 gets an empty name and -1 fields. The arrays come from
        // initArrays.
        for (byte i = 0; i < petSlots; i++) {
            if (i >= remaining)
                petIds[i] = -1;
            else
                petIds[i] = b.readInt();
            if (petIds[i] > 0) {
                petNames[i] = b.readString();
                petLevels[i] = b.readByte() + "级";
                expValues[i] = b.readInt();
                expMaxValues[i] = b.readInt();
                petTypes[i] = b.readInt();
                carryLevels[i] = b.readInt();
                growthRates[i] = b.readInt();
                petKinds[i] = b.readByte();
                spriteIds[i] = b.readShort();
                happiness[i] = b.readByte();
                aptitudes[i] = b.readString();
                bonuses[i] = b.readInt();
                forces[i] = b.readByte();
                forceBonus[i] = b.readByte();
                rebirthLevels[i] = b.readByte();
                // The frames of each pet are stored in its own row of petFrames, which
                // getParts returns by selectedIndex. This differs from applyPetProfile, which
                // writes only row 0.
                byte frameCount = b.readByte();

                if (frameCount > 0) {
                    petFrames[i] = new SpriteSheet[frameCount];
                    for (byte j = 0; j < frameCount; j++) {
                        short frameId = b.readShort();
                        if (frameId > 0)
                            petFrames[i][j] = (SpriteSheet) ResourceCache
                                    .acquireResource((byte) 0, String.valueOf(frameId),
                                            false);
                    }
                }
                // Each pet's animation is acquired under its sprite id and released by name in
                // dispose.
                petSprites[i] = (Sprite) ResourceCache
                        .acquireResource(
                                ResourceCache.TYPE_ANIMATION,
                                String.valueOf(spriteIds[i]),
                                false);
            } else {
                petNames[i] = (i >= remaining ? "<未激活>" : "");
                happiness[i] = -1;
                growthRates[i] = -1;
                petKinds[i] = -1;
                aptitudes[i] = "----";
                bonuses[i] = -1;
                forces[i] = -1;
                forceBonus[i] = -1;
                rebirthLevels[i] = -1;
            }
        }
        refreshInfo();
    }

    /**
     * Rebuilds the six info lines for the selected slot and the status text of every slot: empty
     * text for the active pet, the rest label for other pets, dashes for empty slots. Type ids
     * from 100 pick petTypeNames by (id - 100) modulo its length, so 103 gives entry 3, and lower
     * ids use entry 0. A slot without a pet gets dashes on every line.
     */
    public final void refreshInfo() {
        if (null == petIds || selectedIndex < 0
                || selectedIndex > petIds.length)
            return;
        infoLines = new String[] { "品种：", "潜质：", "成长率：", "领悟力：", "携带等级：", "转生等级：" };
        String brackets = "----";
        for (byte i = 0; i < petSlots; i++) {
            statusTexts[i] = (petIds[i] > 0 ? ((petIds[i] == app.player.activePetId) ? ""
                    : "休息")
                    : brackets);
        }
        if (petIds[selectedIndex] > 0) {
            String s1 = infoLines[0];
            int index = 0;
            if (petTypes != null && selectedIndex >= 0
                    && selectedIndex <= petTypes.length - 1
                    && petTypes[selectedIndex] - 100 >= 0) {
                index = (petTypes[selectedIndex] - 100) % GameConstants.petTypeNames.length;
            }
            infoLines[0] = s1 + GameConstants.petTypeNames[index];

            infoLines[1] += aptitudes[selectedIndex];

            // A positive bonus is appended in brackets after the growth rate.
            String bonusStr = bonuses[selectedIndex] > 0
                    ? "(" + StringUtil.formatFixed(bonuses[selectedIndex], 2) + ")"
                    : "";
            infoLines[2] += StringUtil.formatFixed(growthRates[selectedIndex], 2) + bonusStr.trim();

            infoLines[3] += forces[selectedIndex] + "(" + forceBonus[selectedIndex] + ")";

            infoLines[4] += carryLevels[selectedIndex];

            if (rebirthLevels[selectedIndex] > 0)
                infoLines[5] += rebirthLevels[selectedIndex];
            else
                infoLines[5] += "不可转生";
        } else {
            for (int i = 0; i < infoLines.length; i++) {
                infoLines[i] += brackets;
            }
        }
    }

    /** 技能详情 */
    public final void readPetDetail(PacketBuffer b) {
        // Reply to a skill detail request. On result 1 it rebuilds the detail lines: name, level,
        // required weapons, cost and range, cast and cooldown for active skills, effects, and,
        // when a next level is given, the same block for that level. Range is read unsigned, so
        // byte -56 gives 200; cooldown is in tenths divided by 10, so 35 gives 3.
        app.setWaiting((byte) 0);
        if (b.readByte() == 1) {
            byte isPassive = b.readByte();
            app.detailLines.removeAllElements();
            app.detailColors.removeAllElements();

            app.addDetailLine(b.readString(), GameUiHelper.qualityColors[0]);
            app.addDetailLine("当前等级:" + b.readByte(), GameUiHelper.qualityColors[4]);

            byte weaponCount = b.readByte();
            if (weaponCount > 0) {
                String weaponInfo = "";
                byte[] weapons = new byte[weaponCount];
                for (byte i = 0; i < weaponCount; i++) {
                    weapons[i] = b.readByte();
                    weaponInfo += " " + Catalog.weaponNames[weapons[i]];
                }
                app.addDetailLine("需要武器：" + weaponInfo, GameUiHelper.qualityColors[0]);
            }

            int[] tmp = new int[4];
            tmp[0] = b.readByte() & 0xFF;
            tmp[1] = b.readByte();
            tmp[2] = b.readShort() / 10;
            // An inner-power cost takes precedence over a health cost; with neither, the cost text
            // stays empty.
            short inner = b.readShort();
            short heal = b.readShort();
            String name = "";
            if (inner > 0)
                name = inner + "内力值";
            else if (heal > 0)
                name = heal + "生命";

            if (isPassive == 0) {
                if (!StringUtil.isEmpty(name) && tmp[0] > 0)
                    app.addDetailLine(name + "          " + tmp[0] + "尺", GameUiHelper.qualityColors[0]);
                else if (!StringUtil.isEmpty(name))
                    app.addDetailLine(name, GameUiHelper.qualityColors[0]);
                else if (tmp[0] > 0)
                    app.addDetailLine(tmp[0] + "尺", GameUiHelper.qualityColors[0]);

                app.addDetailLine((tmp[1] > 0 ? StringUtil.formatFixed(tmp[1], 1) + "秒吟唱" : "瞬发")
                        + (tmp[2] > 0 ? "          " + tmp[2] + "秒冷却" : ""),
                        GameUiHelper.qualityColors[0]);
            } else {
                app.addDetailLine("被动技能", GameUiHelper.qualityColors[2]);
            }

            byte countEff = b.readByte();
            if (countEff > 0) {
                app.addDetailLine("技能效果：", GameUiHelper.qualityColors[0]);
                for (int i = 0; i < countEff; i++) {
                    app.addDetailLine(b.readString(), GameUiHelper.qualityColors[3]);
                }
            }

            // The next-level block is present only when its level byte is positive, and its cost,
            // range and cast lines are added only when its cost is positive.
            byte nextLevel = b.readByte();
            if (nextLevel > 0) {
                app.addDetailLine("下一等级:" + nextLevel, GameUiHelper.qualityColors[4]);
                if (nextLevel >= 0) {
                    byte needLvl = b.readByte();
                    int color = GameUiHelper.qualityColors[0];
                    app.addDetailLine("需要等级:" + needLvl, color);
                    tmp[0] = b.readByte() & 0xFF;
                    tmp[1] = b.readByte();
                    tmp[2] = b.readShort() / 10;
                    inner = b.readShort();
                    heal = b.readShort();
                    String nval;
                    if (inner > 0) {
                        tmp[3] = inner;
                        nval = inner + "内力值";
                    } else {
                        tmp[3] = heal;
                        nval = heal + "生命";
                    }
                    if (tmp[3] > 0) {
                        if (!StringUtil.isEmpty(nval) && tmp[0] > 0)
                            app.addDetailLine(nval + "          " + tmp[0] + "尺", GameUiHelper.qualityColors[0]);
                        else if (!StringUtil.isEmpty(nval))
                            app.addDetailLine(nval, GameUiHelper.qualityColors[0]);
                        else if (tmp[0] > 0)
                            app.addDetailLine(tmp[0] + "尺", GameUiHelper.qualityColors[0]);
                        app.addDetailLine((tmp[1] > 0 ? StringUtil.formatFixed(tmp[1], 1) + "秒吟唱" : "瞬发")
                                + (tmp[2] > 0 ? "          " + tmp[2] + "秒冷却" : ""), 14327619);
                    }

                    byte nextEff = b.readByte();
                    if (nextEff > 0) {
                        app.addDetailLine("技能效果：", GameUiHelper.qualityColors[0]);
                        for (int i = 0; i < nextEff; i++) {
                            String eff = b.readString();
                            app.addDetailLine(eff, GameUiHelper.qualityColors[3]);
                        }
                    }
                }
            }

            context.infoVisible = true;
            // The last index is the final line added.
            app.detailLastIndex = ((byte) (app.detailLines.size() - 1));
            return;
        }
        app.messages.addInfo("没有详细信息");
    }

    /** 镶嵌相关请求的结果 */
    public final void readOpResult(PacketBuffer b) {
        // Reply to request 414, parsed by the sub-type stored in pendingOp: 0 reads the inlay list
        // and opens state 5; 1 reads a confirmation text for sub-state 2; 2 reads the new gold,
        // shows the server's text with a button, reloads the inlay list and returns focus to the
        // scroll grid. A failed result only shows the text.
        app.setWaiting((byte) 0);
        if (b.readByte() == 1) {
            switch (pendingOp) {
                case 0: // 打开镶嵌界面
                    readSkillLists(b);
                    updateDetailText();
                    context.currentMenu = menu = null;
                    return;
                case 1: // 镶嵌确认
                    message = b.readString();
                    subState = 2;
                    return;
                case 2: // 镶嵌完成
                    app.player.gold = b.readLong();
                    app.messages.addButton(b.readString(), 414);
                    readSkillLists(b);
                    subState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        app.messages.addInfo(b.readString());
    }

    /**
     * Consumes the count byte, then parses Catalog.inlaySlots entries as the inlay list, loads
     * their icons and opens state 5 with the scroll grid focused.
     */
    private void readSkillLists(PacketBuffer b) {
        skillCount = b.readByte();
        skillCount = Catalog.inlaySlots;
        readSkillArrays((byte) 2, skillCount, b);
        app.loadIcons(listValues, true);
        state = 5;
        subState = 0;
    }

    /**
     * Releases each roster animation, the profile animation and every loaded frame sheet by name,
     * then nulls the roster and skill arrays and drops the current stage. Afterwards
     * renderMainList draws nothing and currentPetId falls back to the active pet until initArrays
     * and a new roster arrive.
     */
    public final void dispose() {
        if (null != petSprites) {
            for (int i = 0; i < petSprites.length; i++) {
                if (petSprites[i] != null)
                    ResourceCache.releaseByKey(ResourceCache.TYPE_ANIMATION, petSprites[i].resourceName);
                petSprites[i] = null;
            }
        }
        if (mainSprite != null)
            ResourceCache.releaseByKey(ResourceCache.TYPE_ANIMATION, mainSprite.resourceName);
        mainSprite = null;
        petSprites = null;
        spriteIds = null;
        petIds = null;
        petNames = null;
        petLevels = null;
        expValues = null;
        expMaxValues = null;
        growthRates = null;
        petKinds = null;
        learnSkills = null;
        skillIds = null;
        savedSkills = null;
        skillAmounts = null;
        equippedSkills = null;
        listValues = null;
        skillValues = null;
        savedValues = null;
        learnLevels = null;
        skillLevels = null;
        savedLevels = null;
        learnNames = null;
        skillNames = null;
        savedNames = null;
        happiness = null;
        if (null != petFrames && petFrames.length > 0) {
            for (byte i = 0; i < petFrames.length; i++) {
                if (null != petFrames[i]) {
                    for (byte j = 0; j < petFrames[i].length; j++) {
                        if (null != petFrames[i][j])
                            ResourceCache.releaseByKey(((LoadableResource) petFrames[i][j]).typeIndex,
                                    petFrames[i][j].resourceName);
                        petFrames[i][j] = null;
                    }
                    petFrames[i] = null;
                }
            }
        }
        petFrames = null;
        passiveMarks = null;
        activeFlags = null;
        context.currentStage = null;
        listBackup = null;
        skillIds = null;
        infoLines = null;
    }

    /**
     * Opens the skill inlay over the roster, for the active pet when it is in the roster: the bag
     * beside the pet's inlaid skills, which the reply to 414 (sub 0) reads before it shows state 5.
     */
    void openItemPicker() {
        // Selects the slot holding the active pet; if no slot holds it, the cursor stays where it
        // was.
        for (byte i = 0; null != petIds && i < petIds.length; i++) {
            if (petIds[i] > 0 && petIds[i] == app.player.activePetId)
                selectedIndex = i;
        }
        refreshInfo();
        Stage stage = new Stage();
        stage.load("/data/ui/SinglePack.bin");
        ItemGrid dc = (ItemGrid) stage.getElement((byte) 0);
        dc.setRenderer(context);
        dc.setItems(app.bag.entries);
        stage.layout();
        app.loadIcons(app.bag.getIconIds((byte) 4), true);
        context.currentStage = stage;
        sendPetOp((byte) 0, (byte) 0);
    }

    /**
     * Builds a skill panel from the app and shows it in state 2, closing the action menu.
     */
    public final void openSkillPanel() {
        context.skillPanel = app.createSkillPanel();
        state = 2;
        context.currentMenu = menu = null;
    }

    /**
     * Builds the depot stage, fills both tables with cursors on row 0, and replaces any open stage
     * after calling its update. The tables take slotCount and the lists from the last
     * readSlotsInfo.
     */
    public final void openDepot() {
        Stage dfVar = new Stage();
        dfVar.load("/data/ui/petDepot.bin");
        fillDepotLists(dfVar, (byte) 1, (byte) 0);
        dfVar.pendingDirection = 2;
        if (context.currentStage != null) {
            context.currentStage.update();
            context.currentStage = null;
        }
        context.currentStage = dfVar;
        context.currentStage.layout();
    }

    /**
     * Fills table 1 from bagItems with slotCount rows and its title with the used and total
     * counts, then table 3 through fillBagLists. filterTab 1 puts the cursor on row itemId of
     * table 1, filterTab 3 on that row of table 3, and the other table goes to row 0. For example
     * slotCount 5 and three entries, one null, give name, empty, name, expand, expand and a title
     * of 2/3.
     */
    private void fillDepotLists(Stage df, byte filterTab, byte itemId) {
        byte keepIdx = (filterTab == 1 ? itemId : -1);
        if (df != null) {
            int usedCount = 0;
            MenuTable bagTable = (MenuTable) df.getElement((byte) 1);
            bagTable.clearRows();
            int bagTotal = bagItems == null ? 0 : bagItems.length;
            String[][] labels = new String[slotCount][bagTable.getColumnCount()];
            int[][] colors = new int[slotCount][bagTable.getColumnCount()];
            for (byte i = 0; i < slotCount; i++) {
                colors[i] = new int[] { 14327619 };
                if (i >= bagTotal) {
                    labels[i][0] = "扩容";
                    labels[i][1] = "－－";
                } else if (bagItems[i] == null) {
                    labels[i][0] = "空";
                    labels[i][1] = "－－";
                } else {
                    labels[i][0] = bagItems[i].name;
                    labels[i][1] = bagItems[i].level + "级";
                    usedCount++;
                }
            }
            // Column 0 is passed as false and every other column as true.
            boolean[] tupleMask = new boolean[bagTable.getColumnCount()];
            for (byte i = 0; i < bagTable.getColumnCount(); i++)
                tupleMask[i] = i != 0;
            bagTable.active = false;
            bagTable.setRowsFromText(null, labels, colors, tupleMask);
            // The cells took the flag as their colour mode; an inactive table drops every key,
            // so the rows could not be chosen.
            bagTable.active = true;
            if (keepIdx > -1) {
                df.moveTo(bagTable.anchor);
                bagTable.setSelectedRow(keepIdx);
                bagTable.updateSelection();
            } else {
                bagTable.setSelectedRow((byte) 0);
                bagTable.updateSelection();
            }
            TextElement tv = (TextElement) df.getElement((byte) 0);
            tv.loaded = false;
            tv.text = "宠物仓库:(" + usedCount + "/" + bagTotal + ")";
        }
        byte keepDepot = (filterTab == 3 ? itemId : -1);
        fillBagLists(df, keepDepot);
    }

    /**
     * Fills table 3 from depotItems with name, status label and level, sets its column widths and
     * title, and refreshes the coin display. An itemId above -1 moves focus to that row; otherwise
     * row 0 is selected.
     */
    private void fillBagLists(Stage df, byte itemId) {
        if (df == null)
            return;
        int usedCount = 0;
        MenuTable depotTable = (MenuTable) df.getElement((byte) 3);
        depotTable.clearRows();
        int count = depotItems == null ? 0 : depotItems.length;
        String[][] labels = new String[count][depotTable.getColumnCount()];
        int[][] colors = new int[count][depotTable.getColumnCount()];
        for (byte i = 0; i < count; i++) {
            colors[i] = new int[] { 14327619 };
            if (depotItems[i] == null) {
                labels[i][0] = "空";
                labels[i][1] = "－－";
                labels[i][2] = "－－";
            } else {
                labels[i][0] = depotItems[i].name;
                labels[i][1] = stateLabels[depotItems[i].state];
                labels[i][2] = depotItems[i].level + "级";
                usedCount++;
            }
        }
        boolean[] tupleMask = new boolean[depotTable.getColumnCount()];
        for (byte i = 0; i < depotTable.getColumnCount(); i++)
            tupleMask[i] = i != 0;
        depotTable.active = false;
        depotTable.setRowsFromText(null, labels, colors, tupleMask);
        depotTable.active = true;
        if (itemId > -1) {
            df.moveTo(depotTable.anchor);
            depotTable.setSelectedRow(itemId);
            depotTable.updateSelection();
        } else {
            depotTable.setSelectedRow((byte) 0);
            depotTable.updateSelection();
        }
        // The name column takes what the 50- and 60-pixel columns leave.
        depotTable.setColumnWidths(new short[] { (short) (depotTable.width - 110),
                50, 60 }, depotTable.width);
        TextElement tv = (TextElement) df.getElement((byte) 2);
        tv.loaded = false;
        tv.text = "背包:(" + usedCount + "/" + count + ")";
        CoinDisplay cd = (CoinDisplay) df.getElement((byte) 4);
        cd.amount = app.player.money;
        cd.displayMode = 2;
    }

    /**
     * Paints the depot stage under its title, or the detail view when one is open; in mode 1 the
     * text from the expand reply is drawn over it as a dialog.
     */
    public final void renderDepot(Graphics g) {
        if (context.infoVisible && context.dialogMode == 0) {
            context.paintDetail(g);
            return;
        }
        UiPainter.drawTitleWithBar(g, "宠物仓库", 195);
        UiPainter.queueFillBoxStatic(GameUiHelper.panelX + 2, 32, 195, 250);
        if (context.currentStage != null)
            context.currentStage.paint(g);
        if (context.depotMode == 0) {
            byte tab = context.currentStage.currentId;
            if (tab == 1 || tab == 3) {
                context.currentStage.getElement(tab);
            }
            UiPainter.drawCenterBottom("详情", g);
            return;
        }
        if (context.depotMode == 1)
            UiPainter.drawDialogByType(g, message, (byte) 3);
    }

    /**
     * Keys for the depot. In mode 0 arrows move within the stage; fire on table 1 sends request
     * 449 with byte 0 for a row past bagItems or a move with sub-type 0 for a filled row, and fire
     * on table 3 moves a filled row with sub-type 1 only if its state is 0. Key 48 sends request
     * 395 for the selected record. Key -7 drops both lists and the stage and goes back to the
     * previous screen. In mode 1 fire sends byte 1 and -7 closes the dialog.
     */
    public final void onDepotKey(int key) {
        if (context.infoVisible && context.dialogMode == 0) {
            context.detailKey(key);
            return;
        }
        if (context.currentStage == null)
            return;
        if (context.depotMode == 0) {
            if (key == -1 || key == -2 || key == -3 || key == -4) {
                context.currentStage.handleKey(key);
            } else if (key == -5 || key == -6) {
                byte opType = -1;
                MenuTable list = null;
                byte tab = context.currentStage.currentId;
                if (tab == 1 || tab == 3) {
                    list = (MenuTable) context.currentStage.getElement(tab);
                    opType = (byte) list.getSelectedRow();
                }
                if (tab == 1) {
                    // A row of -1, from no table focused, is not past the end and finds no record,
                    // so nothing is sent.
                    if (opType >= (bagItems == null ? 0 : bagItems.length))
                        sendPetCommand((byte) 0);
                    else {
                        ItemRecord rec = opType == -1 ? null : bagItems[opType];
                        if (rec == null)
                            return;
                        sendDepositOp((byte) 0, opType);
                    }
                } else if (tab == 3) {
                    ItemRecord rec = opType == -1 ? null : depotItems[opType];
                    if (rec == null)
                        return;
                    if (rec.state != 0) {
                        app.messages.addInfo("休息状态的宠物才可以放入宠物栏。");
                        return;
                    }
                    sendDepositOp((byte) 1, opType);
                }
                return;
            } else if (key == -7) {
                bagItems = (depotItems = null);
                // the depot's lists go with it (they would paint under the next page)
                context.currentStage = null;
                context.setScreen(context.previousScreen, true);
                return;
            } else if (key == 48) {
                byte opType = -1;
                MenuTable list = null;
                byte tab = context.currentStage.currentId;
                if (tab == 1 || tab == 3) {
                    list = (MenuTable) context.currentStage.getElement(tab);
                    opType = (byte) list.getSelectedRow();
                }
                if (tab == 1) {
                    if (opType >= 0 && bagItems != null && opType < bagItems.length) {
                        ItemRecord rec = bagItems[opType];
                        if (rec != null) {
                            sendPetSelect(rec.id);
                            return;
                        }
                    }
                } else if (tab == 3) {
                    if (opType >= 0 && depotItems != null && opType < depotItems.length) {
                        ItemRecord rec = depotItems[opType];
                        if (rec != null) {
                            sendPetSelect(rec.id);
                            return;
                        }
                    }
                }
            }
        } else if (context.depotMode == 1) {
            if (key == -5 || key == -6) {
                sendPetCommand((byte) 1);
            } else if (key == -7) {
                context.depotMode = 0;
            }
        }
    }

    /**
     * Moves a record from one array to the other only when both rows are inside their arrays and
     * the target is empty, resetting its state to 0; otherwise an info message is shown and
     * nothing changes.
     */
    private void moveItem(boolean fromDepot, byte srcIndex, byte dstIndex) {
        String errMsg = "位置不合法";
        if (fromDepot) {
            if (srcIndex < 0 || srcIndex >= depotItems.length
                    || dstIndex < 0 || dstIndex >= bagItems.length) {
                errMsg = "位置不合法";
            } else if (bagItems[dstIndex] != null) {
                errMsg = "位置不合法";
            } else {
                bagItems[dstIndex] = depotItems[srcIndex];
                depotItems[srcIndex] = null;
                bagItems[dstIndex].state = 0;
                errMsg = null;
            }
        } else {
            if (srcIndex < 0 || srcIndex >= bagItems.length
                    || dstIndex < 0 || dstIndex >= depotItems.length) {
                errMsg = "位置不合法";
            } else if (depotItems[dstIndex] != null) {
                errMsg = "位置不合法";
            } else {
                depotItems[dstIndex] = bagItems[srcIndex];
                bagItems[srcIndex] = null;
                depotItems[dstIndex].state = 0;
                errMsg = null;
            }
        }
        if (errMsg != null) {
            app.messages.addInfo(errMsg);
        }
    }

    /**
     * Draws the avatar box right of the centre and the animation inside it. With centerX 160 the
     * box starts at 160 + (40 >> 1) = 180 and is 30 wide, and the sprite is drawn at x 210.
     */
    private void drawAvatar(Graphics g, Sprite sprite) {
        int halfW = GameUiHelper.centerX;
        int cellW = GameUiHelper.cellWidth;
        UiPainter.drawFramedBox(halfW + (halfW + (halfW >> 2) - halfW >> 1), 30, (halfW >> 1) - 50,
                4 * GameUiHelper.cellWidth, 3224638, g);
        int spY = 28 + cellW * 2;
        int spX = halfW + (halfW >> 2) + 10;
        if (sprite != null && sprite.isLoaded()) {
            int frame = animFrame >> 1;
            sprite.paintWithLookup(g, 3, 1, frame, spX, spY + (sprite.boundsHeight >> 1), false, false, this, (byte) 0);
            animFrame++;
        }
    }

    /**
     * Draws one frame of the sheet at x, y, passing whether transform has bit value 2 and whether
     * it has bit value 1 as the two flag arguments of drawSprite.
     */
    public final void drawPart(Graphics graphics, SpriteSheet sheet, int index, int x, int y, int frame,
            int extraX, int extraY, byte transform) {
        sheet.drawSprite(graphics, x, y, frame, (transform & 2) != 0, (transform & 1) != 0, (byte) 0);
    }
}
