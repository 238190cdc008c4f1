/*
 * Holds two public string tables indexed by small integer codes: taskCategories has twelve
 * entries, for indices 0 to 11, and taskStatus has five, for indices 0 to 4. Neither has a
 * bounds-checked accessor, so callers must keep codes in range. Both arrays are non-final statics,
 * so any code can replace them or edit entries at runtime.
 */
package game.data;

public final class TaskData {

    /**
     * A category code outside 0 to 11 throws when it is used as an index here.
     */
    public static String[] taskCategories = {"\u4e3b\u7ebf\u4efb\u52a1", "\u5206\u652f\u4efb\u52a1", "\u526f\u672c\u4efb\u52a1", "\u5e2e\u6d3e\u4efb\u52a1", "\u56fd\u5bb6\u4efb\u52a1", "\u8282\u65e5\u4efb\u52a1",
            "\u95e8\u6d3e\u4efb\u52a1", "\u8dd1\u73af\u4efb\u52a1", "\u5bb6\u65cf\u4efb\u52a1", "\u6d3b\u52a8\u4efb\u52a1", "\u95e8\u6d3e\u8dd1\u73af", "\u6bcf\u65e5\u4efb\u52a1"
    };

    /**
     * A status code outside 0 to 4 throws when it is used as an index here.
     */
    public static String[] taskStatus = {
            "\u672a\u5b8c\u6210",
            "\u5b8c\u6210",
            "\u5df2\u4ea4\u8fc7",
            "\u5931\u8d25",
            "\u653e\u5f03"};

    static {
        short[][] taskCosts = {
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10},
                {10, 10, 3, 10}
        };
        String[] taskNames = {"\u8c08\u8bdd", "\u6740\u602a", "\u6536\u96c6",
                "\u9001\u4e1c\u897f", "\u63a2\u7d22",
                "\u4ea4\u7ed9", "\u6467\u6bc1",
                "\u62a4\u9001", "\u5347\u7ea7",
                "\u91c7\u96c6",
                "\u7cfb\u7edf\u64cd\u4f5c",
                "\u8dd1\u5546",
                "\u7b54\u9898\u4efb\u52a1", "\u56e2\u961f\u62a4\u9001",
                "\u5b66\u4e60\u6280\u80fd", "\u968f\u673a\u6740\u602a",
                "\u91c7\u96c6\u8ba1\u6570", "\u5e2e\u6d3e\u6740\u602a",
                "\u5e2e\u6d3e\u91c7\u96c6\u8ba1\u6570", "\u5bb6\u65cf\u6740\u602a",
                "\u5bb6\u65cf\u91c7\u96c6", "\u7ec4\u961f\u63a2\u7d22",
                "\u4e8b\u4ef6\u8fbe\u6210"};
        String[] systemOps = {
                "\u5929\u8d4b\u6280\u80fd\u52a0\u70b9", "\u8bbe\u7f6e\u81ea\u5b9a\u4e49\u6218\u6597",
                "\u64cd\u4f5c \u4efb\u52a1\u5f15\u5bfc\uff0cNPC\u5bfc\u822a",
                "\u8bbe\u7f6e\u5feb\u6377\u952e", "\u67e5\u770b\u65b0\u6d3b\u52a8",
                "\u7ec4\u961f\u72b6\u6001", "\u52a0\u597d\u53cb",
                "\u62dc\u5e08", "\u5165\u5e2e",
                "\u53d1\u90ae\u4ef6", "\u9891\u9053\u53d1\u8a00",
                "\u88c5\u5907",
                "\u7ed1\u5b9a\u590d\u6d3b",
                "\u9a7f\u7ad9\u4f20\u9001",
                "\u4fee\u7406\u88c5\u5907",
                "NPC\u6cbb\u7597",
                "\u9886\u53d6\u793c\u91d1",
                "\u5151\u6362\u529f\u52cb",
                "\u62cd\u5356\u884c\u529f\u80fd\u5f15\u5bfc",
                "\u6253\u9020\u4e00\u4ef6\u88c5\u5907",
                "\u5f3a\u5316\u67d0\u4e00\u4ef6\u88c5\u5907",
                "\u4f7f\u7528\u4ed3\u5e93",
                "\u4f7f\u7528\u7269\u54c1",
                "\u4f7f\u7528\u661f\u952e",
                "\u8bbe\u7f6e\u624b\u673a\u53f7\u7801",
                "\u8bbe\u7f6e\u9ad8\u7ea7\u5bc6\u7801",
                "\u5347\u7ea7\u9a6f\u517d\u672f",
                "\u5b8c\u6210\u6307\u5b9a\u7684\u4efb\u52a1"};
    }
}
