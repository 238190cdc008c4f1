package game.data;

/**
 * Static game data tables shared by the client: names, labels, colours and the settings menu.
 */
public class Catalog {

    /** Chat channel labels, by a chat line's channel number (TextBlock.paletteIndex): the chat
     * filters of the settings are channels 3, 5, 4, 2, 6 (GameUiHelper.typeCodes); 7 is what
     * characters nearby say. */
    public static final String[] labels = {"喇叭", "家族", "队伍", "世界", "帮派", "国家", "私聊", "附近"};
    /** Chat channel text colours, by channel number. */
    public static final int[] colors = {16776960, 10696174, 48895, 16777215, 65280, 16763904, 16738047, 14202742};

    /**
     * Settings: three groups of {label, value}. Group 1 holds one chat filter per channel (items
     * 0 to 5) and the number of chat lines shown (item 6); group 2 item 7 is the picture quality.
     */
    public static final String[][][] optionGroups = {
        {{"背景音乐", "打开"}, {"游戏音效", "打开"}, {"震动", "关闭"}, {"自动拾取", "打开"}, {"半透明界面", "打开"}, {"屏幕常亮", "关闭"}},
        {{"世界", "打开"}, {"国家", "打开"}, {"帮派", "打开"}, {"队伍", "打开"}, {"私聊", "打开"}, {"系统", "打开"}, {"显示条数", "3"}},
        {{"显示名字", "打开"}, {"显示玩家", "打开"}, {"显示宠物", "打开"}, {"显示特效", "打开"}, {"显示称号", "打开"}, {"显示技能", "打开"}, {"拒绝交易", "关闭"}, {"画质", "高"}, {"拒绝组队", "关闭"}}
    };

    /** Names of the game's functions, by type id; they label the nodes of the function menu. */
    public static final String[] typeNames = {"角色", "背包", "技能", "任务", "宠物", "好友", "帮派", "家族", "邮件", "商城", "排行", "设置", "帮助", "充值", "系统"};
    /** One entry per function type. */
    public static final Object[] entries = typeNames;

    /** Palette index (GameUiHelper.palette) of each colour number that text tags carry. */
    public static final int[] colorTable = {5, 7, 1, 15, 16, 18, 10, 8, 9, 17};

    /** Titles shown after a character's name, by status number (0 to 5 are status icons). */
    public static final String[] names = {"", "", "", "", "", "", "会员", "新手", "侠客", "英雄", "宗师"};

    // ---- guild ----
    /** Family posts, by post number; 0 is the leader, 1 and 2 may add members. */
    public static final String[] jobs = {"族长", "副族长", "长老", "族员"};
    /** Guild posts, by post number; 0 is the leader, 1 may also manage the merchants. */
    public static final String[] jobTitles = {"帮主", "副帮主", "堂主", "帮众"};
    /** Sects (the six occupations), by number; placeholder labels. */
    public static final String[] sects = {"门派一", "门派二", "门派三", "门派四", "门派五", "门派六"};

    /** Role genders, by gender number. */
    public static final String[] genderNames = {"男", "女"};

    // ---- pets ----
    /** A pet's battle skill slots (cast in this order), learned skill slots, inlay slots (two rows of 5). */
    public static final byte battleSlots = 6;
    public static final byte learnedSlots = 6;
    public static final byte inlaySlots = 10;
    /** Pet quality names, by quality number; GameConstants.colorPalette holds their colours. */
    public static final String[] qualityNames = {"普通", "优秀", "精良", "卓越", "完美", "史诗", "传说", "神话", "至尊"};
    /** Weapon kinds, by id (a skill's "需要武器" line). */
    public static final String[] weaponNames = {"刀", "剑", "枪", "棍", "扇", "杖"};
    /** Pet stat names, by stat type id. */
    public static final String[] statNames = {"力道", "身法", "根骨", "悟性", "意志", "外功攻击", "外功防御", "内功攻击", "内功防御", "命中", "闪避", "暴击"};
    /** How a stat type's value is shown: {decimals, 1 for a percent sign}. */
    public static final byte[][] statFormats = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {2, 1}};
    /**
     * The stat rows of a pet's profile, in wire order: {stat type id, how its change is sent
     * (1 short, 2 byte plus one), width of the value (0 byte, 1 short, 2 int)}.
     */
    public static final byte[][] statLayout = {{0, 1, 1}, {1, 1, 1}, {2, 1, 1}, {3, 1, 1}, {4, 1, 1}, {5, 1, 2}, {6, 1, 2},
        {7, 1, 2}, {8, 1, 2}, {9, 1, 1}, {10, 1, 1}, {11, 1, 1}};
    // ---- social ----
    /** The channels a chat line is written to (GameInputForm's channel: 1 a player, 6 the speaker). */
    public static final String[] channelNames = {"世界", "私聊", "队伍", "帮派", "家族", "国家", "喇叭"};
    /** The market search's qualities, "any" first. */
    public static final String[] qualities = {"不限", "白色", "绿色", "蓝色", "紫色", "橙色"};
}
