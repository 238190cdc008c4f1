/**
 * Holds five public per-instance fields with starting values -1, -1, 6, 0 and -1, plus one static
 * table of twenty label strings.
 */
public class MenuCommands {
    public int selectedIndex = -1;
    public int lastIndex = -1;
    public short stepSize = 6;
    public byte autoMode = 0;
    public short targetId = -1;

    /**
     * Only the array reference is final; any code can still replace its entries.
     */
    public static final String[] labels = new String[] {
        "\u4efb\u52a1",
        "\u5927\u5730\u56fe",
        "npc\u5bfc\u822a",
        "\u5411\u4e0a\u79fb\u52a8",
        "\u5411\u4e0b\u79fb\u52a8",
        "\u5411\u5de6\u79fb\u52a8",
        "\u5411\u53f3\u79fb\u52a8",
        "\u81ea\u52a8\u884c\u8d70",
        "\u4eba\u7269\u5c5e\u6027",
        "\u88c5\u5907",
        "\u5b9d\u7269",
        "\u961f\u4f0d",
        "\u90ae\u4ef6",
        "\u961f\u53cb\u5207\u6362",
        "\u6cbb\u7597\u5207\u6362",
        "\u81ea\u52a8\u6302\u673a",
        "\u753b\u8d28",
        "\u5ba0\u7269",
        "\u6280\u827a",
        "\u7ecf\u8109"
    };
}
