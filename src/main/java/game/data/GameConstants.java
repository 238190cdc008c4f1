/*
 * Static lookup tables of colours, orderings, a level map and display labels, shared through
 * inheritance from Catalog. nameOf is a bounds-checked lookup into the inherited `names` table,
 * and isHidden ignores its argument. Several tables and type codes are non-final, so code
 * elsewhere can reassign them at runtime.
 */
package game.data;

public final class GameConstants extends Catalog {

    /**
     * Six entries, each two rows of three, all -1.
     */
    public static final short[][][] blankTable = {{{-1, -1, -1}, {-1, -1, -1}},
            {{-1, -1, -1}, {-1, -1, -1}},
            {{-1, -1, -1}, {-1, -1, -1}},
            {{-1, -1, -1}, {-1, -1, -1}},
            {{-1, -1, -1}, {-1, -1, -1}},
            {{-1, -1, -1}, {-1, -1, -1}}};
    /**
     * colorPalette, altColorPalette and priorityOrder each hold nine entries.
     */
    public static final int[] colorPalette = {16777215, 65280, 44783, 15466636, 16745472, 1168332, 8259019, 16580352, 16711680};
    public static final int[] priorityOrder = {6, 3, 2, 5, 4, 8, 10, 1, 0};
    public static final int[] altColorPalette = {13087385, 45824, 28893, 11600043, 12797184, 1871212, 4133755, 13672203, 10232354};
    /**
     * Sixteen entries for indices 0 to 15. Some values repeat and are not in ascending order, so
     * the table cannot be replaced by arithmetic.
     */
    public static final byte[] levelTable = {0, 1, 2, 3, 4, 5, 7, 6, 8, 8, 9, 9, 10, 10, 10, 12};
    /**
     * Not final, unlike chapterNames, so the whole array can be swapped at runtime.
     */
    public static String[] battleModeNames = {"\u526f\u672c", "\u6218\u573a", "\u7ade\u6280\u573a", "\u5e2e\u6218", "\u56fd\u6218"};
    public static final String[] chapterNames = {"\u8840\u6d77\u6df1\u4ec7", "\u6c34\u706b\u4e0d\u5bb9", "\u5f62\u540c\u964c\u8def", "\u840d\u6c34\u76f8\u9022", "\u9752\u773c\u6709\u52a0", "\u76f8\u89c1\u6068\u665a", "\u8083\u7136\u8d77\u656c", "\u4e94\u4f53\u6295\u5730"};
    public static final int[] nameColors = new int[]{
            16711680, 8597760, 16777215, 16777215,
            16777215, 1301831, 1301831, 16771584
    };
    /**
     * Twenty-six labels for indices 0 to 25; entries 21 to 25 lack the trailing colon that the
     * others carry.
     */
    public static final String[] rewardLabels = {"\u91d1\u94b1:", "\u793c\u91d1:",
            "\u5143\u5b9d:", "\u529f\u52cb:",
            "\u5e2e\u6d3e\u8d21\u732e:", "\u7269\u54c1:",
            "\u6c5f\u6e56\u5947\u9047:", "\u72b6\u6001:",
            "\u79f0\u53f7:", "\u7ecf\u9a8c:",
            "\u5e2e\u6d3e\u8d44\u91d1:", "\u58f0\u671b:",
            "\u4fee\u4e3a:", "\u59fb\u7f18:",
            "\u5bb6\u65cf\u8d21\u732e:", "\u5bb6\u65cf\u8d44\u91d1:",
            "\u6843\u674e\u503c:", "\u6210\u5c31:",
            "\u5f3a\u5316\u7269\u54c1:", "\u94f6\u7968:",
            "\u7e41\u8363\u503c:", "\u7cbe\u529b\u503c",
            "\u4fa0\u4e49\u503c", "\u6740\u622e\u503c",
            "\u6218\u573a\u79ef\u5206", "\u6389\u843d\u7ec4"};
    /**
     * Non-final type codes: any class can change these values, and readers see the change.
     */
    public static byte groupTypeA = 0;
    public static byte groupTypeB = 1;
    public static byte groupTypeC = 2;
    public static final String[] numeralNames = {"", "\u5927", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d"};
    public static final String[] masterRoles = {"\u5e08\u7236", "\u5e08\u5144",
            "\u5e08\u59d0", "\u5e08\u5f1f",
            "\u5e08\u59b9", "\u81ea\u5df1",
            "\u5f92\u5f1f"};
    public static String[] petTypeNames = {"\u5929\u7fbd", "\u7075\u517d", "\u608d\u517d", "\u73cd\u517d", "\u76fe\u7532", "\u7384\u58f3", "\u4e24\u6816", "\u5e7b\u6bd2", "\u75be\u901f"};
    /**
     * Non-final like the group codes, holding 0 to 3 by default.
     */
    public static byte kindNone = 0;
    public static byte kindFirst = 1;
    public static byte kindSecond = 2;
    public static byte kindThird = 3;

    public static String nameOf(byte id) {
        // An out-of-range id, such as -1, returns an empty string instead of throwing.
        if (id >= 0 && id < names.length) {
            return names[id];
        }
        return "";
    }

    public static boolean isHidden(byte id) {
        // Returns false for every id.
        return false;
    }
}
