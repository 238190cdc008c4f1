/*
 * Builds a MIDP input form for one numeric mode, checks what the player types and passes the
 * result to the client or game objects. It covers chat, social, guild, mail, auction, account and
 * gold or silver entry. One constructor lays out the auction and amount forms and the other lays
 * out chat and single-field forms; both register this object as command listener and then clear
 * the client's inputOpen flag. commandAction reads every text field trimmed, runs the checks for
 * the current mode, then stores or sends the result and calls returnToScreen; a failed check shows
 * an alert, usually clears the offending field, and leaves the form open. itemStateChanged,
 * registered by the first constructor, grows or trims the auction filter's chain of category
 * popups, whose depth commandAction reads on confirm; chat drafts carried between forms live in
 * ClientContext statics and in useSmallScroll.
 */
import game.data.Catalog;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Each instance serves the one mode fixed at construction, and the meaning of input1 to input6 and
 * the choice fields depends on that mode; fields a mode does not create stay null, which the
 * null-tolerant reads in commandAction and rejectIfEmpty rely on.
 */
public final class GameInputForm
        extends Form
        implements CommandListener, ItemCommandListener, ItemStateListener {
    // ===== 状态与控件 =====
    private int mode = 0;                                     // 当前输入表单模式
    /**
     * Holds 1 when the small-horn box was ticked at the last channel 6 send and 0 otherwise;
     * because it is static, the next channel 6 chat form opens with the same choice preselected.
     */
    public static byte useSmallScroll = 0;

    /**
     * Several modes replace this with a "确认" command before it is added, and the listener matches
     * commands by reference against this field, so any replacement must happen before addCommand.
     */
    private Command confirmCommand = new Command("发送", Command.OK, 0);
    /**
     * Cancel-type command shared by all modes; its handling in commandAction depends on the mode
     * (chat, registration, or everything else).
     */
    private Command backCommand = new Command("返回", Command.CANCEL, 1);

    /**
     * In private chat and channel 1 this is the receiver, in the auction form the starting gold,
     * in the amount forms the gold part, and in most single-field modes the only field.
     */
    private TextField input1;
    /**
     * Chat message field in modes 1 and 2; the recent-send list and the emote and show commands
     * read or write this field.
     */
    private TextField input2;
    private TextField input3;
    private TextField input4;
    /**
     * Buyout gold in the auction form and the referrer in guest registration.
     */
    private TextField input5;
    private TextField input6;
    /**
     * Quality popup in the auction filter, time popup in the auction form, and the single
     * small-horn checkbox in channel 6 chat.
     */
    private ChoiceGroup choice1;
    private ChoiceGroup choice2;
    /**
     * Top level of the auction filter's category chain; the three fields below it are created on
     * demand by itemStateChanged and set back to null by removeItems.
     */
    private ChoiceGroup categoryChoice;
    private ChoiceGroup subCategoryChoice;
    private ChoiceGroup itemChoice;
    private ChoiceGroup detailChoice;

    /**
     * Created only when SendHistory returns a non-null list; otherwise it stays null and the
     * reference comparisons in the item listeners never match.
     */
    private ChoiceGroup recentChoice;                         // 最近发送列表

    // ===== 环境与通道信息 =====
    private final ClientContext client;
    private boolean reopenOnBack;                             // 返回或发送后是否打开界面 10
    /**
     * Chat channel given to the second constructor, narrowed to a byte; channel 1 is the one with
     * a receiver field and channel 6 the one with the small-horn option.
     */
    private byte channelType;
    // ===== 静态数据 =====
    private final String[][] categoryOptions = {{"不限", "装备", "药品", "原料", "任务", "宝物"}, {"不限", "武器", "防具", "饰品"},
            {"不限", "药水", "药剂"},
            {"不限", "布", "皮", "铁", "木", "强化材料", "原料宝石", "特殊材料"}, null,
            {"不限", "坐骑", "宝石", "附魔卷轴", "技能符", "时装", "图纸", "法宝包", "法宝技能石", "其他"},
            {"不限", "刀", "剑", "斧", "法剑", "羽扇", "法杖"},
            {"不限", "帽子", "上衣", "裤子", "鞋", "护腕", "腰带", "肩膀", "披风"}, {"不限", "戒指", "饰品"}, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"},
            {"不限", "布甲", "皮甲", "重甲"}, null, null, null, null, null, null, null,
            null};                                                           // 分类选项（按索引取下级，防具细分从 33 起）
    /**
     * Index 0 leaves the filter's isPublic flag false; any other selection sets it true.
     */
    private final String[] availableOptions = {"全部", "是"};                 // 可用性
    /**
     * The auction form submits the chosen label string itself as params[6], not a number of
     * seconds.
     */
    public static final String[] timeOptions = {"12小时", "24小时", "48小时"};// 时限文案
    /**
     * Parallel by index to timeOptions, 12 × 3600 = 43200 and so on, so both arrays must keep the
     * same length and order.
     */
    public static final int[] timeSeconds = {43200, 86400, 172800};         // 时限对应秒数
    // ===== 字符集合 =====
    private String[] allowedChars = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" , "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Static, so one command object is shared by every form; it is attached only to the
     * recent-send list and matched by reference in the item command listener.
     */
    private static final Command itemConfirmCommand = new Command("确认", Command.ITEM, 1);    // 最近发送列表：确认
    /**
     * The emote, show and send commands are added only to chat modes 1 and 2, in place of the
     * confirm command.
     */
    private Command emoteCommand = new Command("表情", Command.CANCEL, 1);                      // 聊天页：表情
    private Command showCommand = new Command("秀装", Command.CANCEL, 1);                       // 聊天页：秀装
    private Command sendCommand = new Command("发送", Command.CANCEL, 0);                       // 聊天页：发送

    /**
     * Ranges from 0 to 3 and records the deepest category level the user has changed since the top
     * level last changed. It is raised when a popup's selection changes, not when the popup is
     * appended, so a freshly shown popup left untouched is not submitted and commandAction blanks
     * its level.
     */
    private int categoryDepth;

    // ====== 字符校验 ======
    private boolean isAlphanumeric(String s) {
        // Despite its name this becomes true when the character matches any entry of allowedChars,
        // letters included.
        boolean isDigit;
        int i = 0;
        // Checks one character per pass and returns true once the index passes the end, so an
        // empty string passes and callers must check length separately. Only lowercase a–z and 0–9
        // match, which is why callers lowercase first: "Ab1" becomes "ab1" and passes, while "a_1"
        // fails at "_".
        do {
            if (i >= s.length()) return true;
            // Takes a one-character substring and compares it with String.equals against each of
            // the 36 allowed entries, stopping at the first match.
            String s1 = s.substring(i, i + 1);
            isDigit = false;
            for (int j = 0; j < allowedChars.length; j++) {
                if (s1.equals(allowedChars[j])) {
                    isDigit = true;
                    break;
                }
            }
            if (!isDigit) {
                return false;
            }
            i++;
        } while (true);
    }

    // ====== 构造 #1（mode 驱动的多种输入表单） ======
    public GameInputForm(String title, ClientContext client, int mode) {
        super(title);
        this.client = client;
        // Stored before the switch because the listeners read this field later to choose their
        // branch.
        this.mode = mode;
        switch (mode) {
            case 15: // 拍卖
                // NUMERIC fields with four gold digits and two silver digits, so each price field
                // accepts at most 9999 gold and 99 silver.
                this.input1 = new TextField("起拍价（金）", "", 4, TextField.NUMERIC);
                this.input2 = new TextField("起拍价（银）", "", 2, TextField.NUMERIC);
                this.input4 = new TextField("一口价（金）", "", 4, TextField.NUMERIC);
                this.input5 = new TextField("一口价（银）", "", 2, TextField.NUMERIC);
                this.input6 = new TextField("数量", "", 2, TextField.NUMERIC);
                // Type 4 is Choice.POPUP; the entries are the timeOptions labels, and
                // commandAction submits the selected label.
                this.choice1 = new ChoiceGroup("时间", 4, timeOptions, null); // POPUP
                this.append((Item) this.input1);
                this.append((Item) this.input2);
                this.append((Item) this.input4);
                this.append((Item) this.input5);
                this.append((Item) this.choice1);
                break;

            // The six items are appended at form indexes 0 to 5, with categoryChoice last at index
            // 5; removeItems relies on deeper category popups starting at index 6.
            case 9: // 拍卖筛选
                this.input1 = new TextField("名字：", "", 7, TextField.ANY);
                this.input2 = new TextField("最低等级", "", 3, TextField.NUMERIC);
                this.input3 = new TextField("最高等级", "", 3, TextField.NUMERIC);
                // Quality labels come from Catalog.qualities; commandAction stores both the
                // selected label and its index.
                this.choice1 = new ChoiceGroup("品质", 4, Catalog.qualities, null);
                this.choice2 = new ChoiceGroup("可用", 4, (String[]) this.availableOptions, null);
                // Starts with the top row of categoryOptions; deeper rows are used only after the
                // user changes a selection.
                this.categoryChoice = new ChoiceGroup("分类", 4, this.categoryOptions[0], null);
                this.append((Item) this.input1);
                this.append((Item) this.input2);
                this.append((Item) this.input3);
                this.append((Item) this.choice1);
                this.append((Item) this.choice2);
                this.append((Item) this.categoryChoice);
                break;
            case 22: // 金银输入
            case 28: // 金银输入（出价）
                // Up to six gold digits and two silver digits; commandAction combines them as gold
                // × 100 + silver.
                this.input1 = new TextField("金：", "", 6, TextField.NUMERIC);
                this.input2 = new TextField("银：", "", 2, TextField.NUMERIC);
                this.append((Item) this.input1);
                this.append((Item) this.input2);
                // The replacement happens inside the switch, before the shared addCommand calls
                // after it, so the listener's reference check sees the command that is actually on
                // screen.
                this.confirmCommand = new Command("确认", Command.OK, 0);
                break;
            default:
                break;
        }
        // Added after the switch so that any confirm command replaced by a mode is the one
        // registered.
        this.addCommand(this.confirmCommand);
        this.addCommand(this.backCommand);
        // Only this constructor registers the item state listener, which drives the auction
        // filter's category chain.
        this.setItemStateListener(this);
        this.setCommandListener(this);
        // Cleared at the end of construction; the second constructor does the same.
        client.inputOpen = false;
    }

    // ====== 构造 #2（聊天与各类单项输入） ======
    public GameInputForm(int mode, boolean reopenOnBack, String target, ClientContext client, int channel) {
        super("输入");
        this.mode = mode;
        this.client = client;
        this.reopenOnBack = reopenOnBack;
        // Narrowed to a byte; the chat branches compare it with 1 and 6.
        this.channelType = (byte) channel;
        switch (this.mode) {
            case 1: { // 聊天输入（按频道）
                // Uses the draft saved in ClientContext.lastText when it is non-empty and the
                // game's default chat text otherwise. It is cut to 50 characters because a MIDP
                // TextField rejects initial text longer than its maximum size, which is 50 here.
                String text = StringUtil.isEmpty(ClientContext.lastText) ? this.client.game.defaultChatText : ClientContext.lastText;
                if (text.length() > 50) {
                    text = text.substring(0, 50);
                }
                // The channel number indexes Catalog.channelNames directly, so it must be a valid
                // index into that array.
                String label = Catalog.channelNames[channel] + ":";
                if (channel == 1) {
                    // Only channel 1 gets a receiver field, prefilled with the target passed in
                    // and limited to 6 characters.
                    this.input1 = new TextField("发送给：", target, 6, TextField.ANY);
                    this.input2 = new TextField(label, text, 50, TextField.ANY);
                    this.append(this.input1);
                    this.append(this.input2);
                } else if (channel == 6) {
                    this.input2 = new TextField(label, text, 50, TextField.ANY);
                    // Type 2 is Choice.MULTIPLE, giving one checkbox; it is preselected when the
                    // static useSmallScroll is 1.
                    this.choice1 = new ChoiceGroup("请选择喇叭", 2, new String[]{"使用小喇叭"}, null);
                    this.choice1.setSelectedIndex(0, useSmallScroll == 1);
                    this.append(this.input2);
                    this.append(this.choice1);
                } else {
                    this.input2 = new TextField(label, text, 50, TextField.ANY);
                    this.append(this.input2);
                }
                // The recent list is a popup carrying the shared item confirm command; its item
                // command listener is this form, so choosing 确认 copies the selected line into the
                // message field.
                String[] recent = SendHistory.getInstance().getRecent();
                if (recent != null) {
                    this.recentChoice = new ChoiceGroup("最近发送", 4, recent, null);
                    this.recentChoice.addCommand(itemConfirmCommand);
                    this.recentChoice.setItemCommandListener(this);
                    this.append(this.recentChoice);
                }
                break;
            }
            case 2: { // 私聊输入
                // Cut to 50 for the same reason as in chat mode 1; the receiver field is
                // uneditable and shows the target passed in.
                String text = ClientContext.lastText;
                if (text.length() > 50) {
                    text = text.substring(0, 50);
                }
                this.input1 = new TextField("发送给：", target, 6, TextField.UNEDITABLE);
                this.input2 = new TextField("输入信息:", text, 50, TextField.ANY);
                this.append(this.input1);
                this.append(this.input2);
                break;
            }
            case 3: // 邀请组队
                // A null initial text is accepted by TextField and shows an empty field.
                this.input1 = new TextField("输入组队对象的名字:", null, 12, TextField.ANY);
                this.append(this.input1);
                break;
            case 5: // 添加好友
                this.input1 = new TextField("输入要添加为好友的玩家名字:", null, 12, TextField.ANY);
                this.append(this.input1);
                break;
            case 6: // 添加黑名单
                this.input1 = new TextField("输入要添加到黑名单的玩家名字:", null, 12, TextField.ANY);
                this.append(this.input1);
                break;
            case 7: // 结义名字
                // Two fields of 2 and 1 characters.
                this.input1 = new TextField("输入结义名字的前两个字:", null, 2, TextField.ANY);
                this.input2 = new TextField("输入结义名字的后一个字:", null, 1, TextField.ANY);
                this.append(this.input1);
                this.append(this.input2);
                break;
            case 8: // 邮件
                // Prefilled from the client's mail fields so a draft survives reopening;
                // commandAction writes all three back before commitMail.
                this.input1 = new TextField("标题:", this.client.mailTitle, 60, TextField.ANY);
                this.input2 = new TextField("接收人:", this.client.mailTo, 12, TextField.ANY);
                this.input3 = new TextField("正文:", this.client.mailBody, 150, TextField.ANY);
                this.append(this.input1);
                this.append(this.input2);
                this.append(this.input3);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                break;
            case 10: // 帮派留言
                this.input1 = new TextField("帮派留言：(最多50个字符)", "", 50, TextField.ANY);
                this.append(this.input1);
                break;
            case 11: // 发给 GM
                // The receiver is fixed to "GM" and uneditable; this mode shares the confirm
                // branch written for private chat.
                this.input1 = new TextField("发送给：", "GM", 12, TextField.UNEDITABLE);
                this.input2 = new TextField("输入信息:", null, 50, TextField.ANY);
                this.append(this.input1);
                this.append(this.input2);
                break;
            case 12:
                this.input1 = new TextField("家族名称输入", "", 20, TextField.ANY);
                this.append(this.input1);
                break;
            case 13: // 帮派名称
                this.input1 = new TextField("帮派名称输入：", "", 6, TextField.ANY);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                this.append(this.input1);
                break;
            case 14: // 帮派代号
                this.input1 = new TextField("帮派代号输入：", "", 1, TextField.ANY);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                this.append(this.input1);
                break;
            case 16: { // 游客注册
                this.setTitle("游客注册");
                StringItem note = new StringItem("说明：", "请输入注册相关信息（账号和密码必须由6-16位的数字或字母组成）");
                // Account and password are prefilled from GameUiHelper.fieldValues, and the
                // confirmation field gets the same password text so an untouched form passes the
                // match check.
                this.input1 = new TextField("请输入帐号：", GameUiHelper.fieldValues[0] + TextConstants.blank, 16, TextField.ANY);
                this.input2 = new TextField("请输入密码：", GameUiHelper.fieldValues[1] + TextConstants.blank, 16, TextField.ANY);
                this.input3 = new TextField("请确认密码：", GameUiHelper.fieldValues[1] + TextConstants.blank, 16, TextField.ANY);
                // The role name starts from the current player's name.
                this.input4 = new TextField("输入角色名称：", this.client.game.player.name + TextConstants.blank, 16, TextField.ANY);
                this.input5 = new TextField("输入推荐人(非必填)：", "", 12, TextField.ANY);
                this.append(note);
                this.append(this.input1);
                this.append(this.input2);
                this.append(this.input3);
                this.append(this.input4);
                this.append(this.input5);
                break;
            }
            case 17: { // 高级密码设置
                this.setTitle("高级密码设置");
                StringItem note = new StringItem("说明:", "为保护您的账号安全，请填写高级密码，用来修改密码、找回密码、重置手机号时使用。高级密码可以更改，但是忘记以后不能找回请牢记！！");
                this.input1 = new TextField("输入高级密码：", "", 16, TextField.ANY);
                this.input2 = new TextField("确认高级密码：", "", 16, TextField.ANY);
                this.append(note);
                this.append(this.input1);
                this.append(this.input2);
                break;
            }
            case 18: // 家族名称
                this.input1 = new TextField("家族名称输入：", "", 6, TextField.ANY);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                this.append(this.input1);
                break;
            case 19: // 家族留言
                this.input1 = new TextField("家族留言：(最多50个字符)", "", 50, TextField.ANY);
                this.append(this.input1);
                break;
            case 20: // 玩家名称
                this.input1 = new TextField("玩家名称输入", "", 20, TextField.ANY);
                this.append(this.input1);
                break;
            case 21: // 宠物改名
                this.setTitle("宠物改名");
                this.input1 = new TextField("输入宠物昵称：", "", 6, TextField.ANY);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                this.append(this.input1);
                break;
            case 30: // 领奖串码
                this.input1 = new TextField("输入领取奖励的串码", "", 20, TextField.ANY);
                this.append(this.input1);
                break;
            case 31: { // 攻城权竞价
                this.input1 = new TextField("输入竞价", "", 9, TextField.NUMERIC);
                StringItem note = new StringItem("竞价说明:", "攻城权的竞价采取暗拍机制，竞价无法查看其他帮派的出价，所有帮派的竞价金额，将在竞价完成后公布。");
                // The three lines show auction.interval, startTime and endTime; commandAction uses
                // the same fields as minimum bid, cap on the bid and previous bid.
                StringItem startItem = new StringItem("", "起拍价：" + this.client.game.auction.interval);
                StringItem fundsItem = new StringItem("", "可用帮派资金：" + this.client.game.auction.startTime);
                StringItem lastItem = new StringItem("", "上次投注帮派资金：" + this.client.game.auction.endTime);
                // Appended in the order input, start price, last bid, funds, then the explanation.
                this.append(this.input1);
                this.append(startItem);
                this.append(lastItem);
                this.append(fundsItem);
                this.append(note);
                break;
            }
            case 32: // 输入答案
                this.setTitle("输入答案");
                this.input1 = new TextField("", "", 20, TextField.ANY);
                this.append(this.input1);
                break;
            case 33: // 绑定微博
                this.setTitle("绑定微博");
                this.input1 = new TextField("微博账号：", "", 30, TextField.ANY);
                this.input2 = new TextField("微博密码：", "", 16, TextField.ANY);
                this.append(this.input1);
                this.append(this.input2);
                this.append(new StringItem("", "用户名不能为中文汉字，只能是您登录新浪微博的邮箱名。如果您是通过醉江湖注册的新浪微博，用户名为您的手机号码，密码为手机号的后六位。"));
                break;
            case 34: // 押注金额
                // Whole gold only; commandAction multiplies the value by 100 before comparing it
                // with the player's money.
                this.input1 = new TextField("请输入押注金额(单位金币)：", "", 6, TextField.NUMERIC);
                this.append(this.input1);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                break;
            case 35: // 挂机次数
                // At most two digits, so the value is at most 99 and fits the byte cast in
                // commandAction.
                this.input1 = new TextField("挂机次数", "", 2, TextField.NUMERIC);
                this.append(this.input1);
                this.confirmCommand = new Command("确认", Command.OK, 0);
                break;
            case 43: // 通用数字输入
                this.input1 = new TextField("请输入", "", 4, TextField.NUMERIC);
                this.append(this.input1);
                break;
            case 44: // 输入 delete 确认
                // Six characters, exactly the length of "delete".
                this.input1 = new TextField("请输入'delete'", "", 6, TextField.ANY);
                this.append(this.input1);
                break;
            default:
                break;
        }
        // Modes 1 and 2 get emote, show, send and back instead of confirm, so the confirm branch
        // that lists mode 2 runs in practice only for mode 11.
        if (this.mode != 1 && this.mode != 2) {
            this.addCommand(this.confirmCommand);
            this.addCommand(this.backCommand);
        } else {
            // The help line is appended after the fields and the recent list, so it sits at the
            // end of the chat form.
            this.append(new StringItem("", "聊天频道中可以秀出你的物品，只要输入“/bag”+如下符号，即可编辑：？表示包裹号，！表示物品位置号。例如“/bag105”就代表武器包中左数第五个物品（包裹编号：1装备，2药品，3材料，4任务，5宝物）。输入“/坐标”或“/zb”，可以发送坐标到聊天频道。"));
            this.addCommand(this.emoteCommand);
            this.addCommand(this.showCommand);
            this.addCommand(this.sendCommand);
            this.addCommand(this.backCommand);
        }
        this.setCommandListener(this);
        this.client.inputOpen = false;
    }

    // ===== 通用：弹临时提示并清空输入 =====
    private void showFieldError(String msg, TextField field) {
        // A null field means alert only; callers pass null when the error concerns a pair of
        // fields that they clear themselves.
        if (field != null) {
            field.setString("");
        }
        // Shows the message through the client with 2000 as its duration argument.
        this.client.showAlert(msg, 2000);
    }

    /**
     * Puts text into the shared text editor and tells the screen that listens to it (the role
     * screen's typed "delete", mode 44).
     */
    private static void setDraft(String text) {
        TextEditor editor = ChatManager.getTextEditor();
        editor.setText(text);
        // The listener may be absent; then only the shared editor holds the text.
        if (editor.listener != null) {
            editor.listener.setText(text);
        }
    }

    // ===== 通用：解析非负整数，非法返回 -1 =====
    private static int parseNonNegative(String str) {
        // Starts at -1, the sentinel every caller tests for.
        int v = -1;
        if (!StringUtil.isEmpty(str)) {
            try {
                // Parses twice and keeps the value only when it is not negative; a
                // NumberFormatException from non-digits or from values beyond int range leaves -1.
                // For example "007" gives 7, "-3" gives -1 and "99999999999" gives -1.
                if (Integer.parseInt(str) >= 0) v = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
            }
        }
        return v;
    }

    // ===== 校验：输入不能为空 =====
    private boolean rejectIfEmpty(TextField field, String errorMsg) {
        // A field the mode never created counts as not empty, so checking it never blocks.
        if (field == null) return false;
        // Returns true only after showing the error and clearing the field, so callers just break
        // and the form stays open.
        if (StringUtil.isEmpty(field.getString())) {
            showFieldError(errorMsg, field);
            return true;
        }
        return false;
    }

    // ===== 校验：禁止输入指定关键字 =====
    private boolean rejectIfEquals(TextField field, String banned, String errorMsg) {
        // Compares the untrimmed text exactly, so case and surrounding spaces matter: " Bob" does
        // not equal "Bob".
        if (field.getString().equals(banned)) {
            showFieldError(errorMsg, field);
            return true;
        }
        return false;
    }

    // ===== 命令分发（表单按钮） =====
    public final void commandAction(Command cmd, Displayable disp) {
        // Each value is the trimmed text, or "" when the field is absent or returns null. They are
        // read once before dispatch, which lets the amount branches overwrite their local s1 and
        // s2.
        String s1 = this.input1 != null ? (this.input1.getString() != null ? this.input1.getString().trim() : "") : "";
        String s2 = this.input2 != null ? (this.input2.getString() != null ? this.input2.getString().trim() : "") : "";
        String s3 = this.input3 != null ? (this.input3.getString() != null ? this.input3.getString().trim() : "") : "";
        String s4 = this.input4 != null ? (this.input4.getString() != null ? this.input4.getString().trim() : "") : "";
        String s5 = this.input5 != null ? (this.input5.getString() != null ? this.input5.getString().trim() : "") : "";
        String s6 = this.input6 != null ? (this.input6.getString() != null ? this.input6.getString().trim() : "") : "";
        String emptyInputMsg = "请输入！";                         // 通用空输入
        String sendEmptyMsg = "请输入发送内容!";
        String recipientEmptyMsg = "请输入发送对象！";

        // --- “确认 / 发送” 按钮：按不同模式处理 ---
        if (cmd == this.confirmCommand) {

            String negativeMsg = "输入不能小于0，请重新输入！";

            String mismatchMsg = "密码不匹配！";

            String amountZeroMsg = "请确保金币或银币输入值大于0!";
            String insufficientMsg = "你没有这么多钱!";

            // Every case either stops on a failed check, leaving the form up, or ends with
            // returnToScreen after storing or sending the result.
            switch (this.mode) {
                // Mode 11 (to the GM) is the form with the confirm command and the private
                // chat's two fields; mode 2 itself sends with its send command below.
                case 11:
                case 2: { // 私聊发送
                    // input1 is the receiver, input2 the message.
                    if (rejectIfEmpty(this.input1, recipientEmptyMsg)) break;
                    if (rejectIfEmpty(this.input2, sendEmptyMsg)) break;

                    // Channel 1 is passed explicitly as a one-to-one send, with the message first,
                    // the receiver second, and the client's channelMode last.
                    client.game.sendChat((byte) 1, s2, s1, client.channelMode);
                    client.returnToScreen();
                    break;
                }
                case 3: { // 邀请组队
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    // Inviting yourself is refused by comparing the raw field text with the
                    // player's name.
                    if (rejectIfEquals(this.input1, ((Actor) client.game.player).name, "不可以向自己发出组队邀请!")) {
                        break;
                    }
                    client.game.inviteToTeam(s1);
                    client.returnToScreen();
                    break;
                }
                case 5: { // 添加好友
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    if (rejectIfEquals(this.input1, ((Actor) client.game.player).name, "不可以加自己进好友列表")) {
                        break;
                    }
                    // Passes true together with the trimmed name; the blacklist branch follows the
                    // same pattern.
                    client.game.addFriend(true, s1);
                    client.returnToScreen();
                    break;
                }
                case 6: { // 添加黑名单
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    if (rejectIfEquals(this.input1, ((Actor) client.game.player).name, "不可以加自己进黑名单")) {
                        break;
                    }
                    client.game.addBlacklist(true, s1);
                    client.returnToScreen();
                    break;
                }
                case 8: { // 邮件
                    if (rejectIfEmpty(this.input1, "请输入标题！")) break;
                    if (rejectIfEmpty(this.input2, "请输入收件人！")) break;
                    if (rejectIfEmpty(this.input3, "请输入正文！")) break;

                    // The receiver check runs only after all three fields are confirmed non-empty.
                    if (rejectIfEquals(this.input2, ((Actor) client.game.player).name, "不能给自己发邮件！")) {
                        break;
                    }
                    // The fields are written back before commitMail and are kept on the client, so
                    // a reopened mail form shows the same text.
                    this.client.mailTitle = s1;
                    this.client.mailTo = s2;
                    this.client.mailBody = s3;
                    this.client.commitMail();
                    this.client.returnToScreen();
                    break;
                }
                case 9: { // 拍卖筛选
                    // fieldValues layout: 0 is the name, 1 and 2 are the level bounds ("-1" means
                    // none), 3 is the quality label and 4 to 7 are the category labels.
                    // optionValues 0 to 3 hold the category indexes and 4 holds the quality index.
                    this.client.game.fieldValues[0] = s1;

                    String minLevelHint = "输入的等级过大，请重新输入！";
                    String rangeReversedHint = "输入的最大等级小于最小等级，请重新输入！";

                    // 最小等级
                    if (!this.input2.getString().equals("")) {
                        // Levels above 60 are refused: a minimum of 61 shows the hint, clears the
                        // field and returns without applying.
                        int minLv = parseNonNegative(s2);
                        if (minLv == -1) {
                            showFieldError(negativeMsg, this.input2);
                        } else if (minLv > 60) {
                            // The field is passed as null and cleared on the next line, so the
                            // alert comes first.
                            showFieldError(minLevelHint, null);
                            this.input2.setString("");
                            return;
                        } else {
                            this.client.game.fieldValues[1] = s2;
                        }
                    } else {
                        this.client.game.fieldValues[1] = "-1";
                    }
                    // 最大等级
                    if (!this.input3.getString().equals("")) {
                        int maxLv = parseNonNegative(s3);
                        if (maxLv == -1) {
                            showFieldError(negativeMsg, this.input3);
                        } else if (maxLv > 60) {
                            showFieldError(minLevelHint, this.input3);
                            return;
                        } else if (maxLv < parseNonNegative(s2)) {
                            showFieldError(rangeReversedHint, this.input3);
                            return;
                        } else {
                            this.client.game.fieldValues[2] = s3;
                        }
                    } else {
                        this.client.game.fieldValues[2] = "-1";
                    }
                    // 品质 / 可用性 / 分类联动
                    this.client.game.fieldValues[3] = this.choice1.getString(this.choice1.getSelectedIndex());
                    this.client.game.optionValues[4] = (byte) this.choice1.getSelectedIndex();
                    this.client.game.isPublic = (this.choice2.getSelectedIndex() != 0);
                    this.client.game.fieldValues[4] = this.categoryChoice.getString(this.categoryChoice.getSelectedIndex());
                    this.client.game.optionValues[0] = (byte) this.categoryChoice.getSelectedIndex();

                    // Levels beyond categoryDepth are set to "", so labels from an earlier filter
                    // do not carry over into this one.
                    if (this.categoryDepth >= 1) {
                        this.client.game.fieldValues[5] = this.subCategoryChoice.getString(this.subCategoryChoice.getSelectedIndex());
                        this.client.game.optionValues[1] = (byte) this.subCategoryChoice.getSelectedIndex();

                        if (this.categoryDepth >= 2) {
                            this.client.game.fieldValues[6] = this.itemChoice.getString(this.itemChoice.getSelectedIndex());
                            this.client.game.optionValues[2] = (byte) this.itemChoice.getSelectedIndex();

                            if (this.categoryDepth >= 3) {
                                this.client.game.fieldValues[7] = this.detailChoice.getString(this.detailChoice.getSelectedIndex());
                                this.client.game.optionValues[3] = (byte) this.detailChoice.getSelectedIndex();
                            } else {
                                this.client.game.fieldValues[7] = "";
                            }
                        } else {
                            this.client.game.fieldValues[6] = "";
                            this.client.game.fieldValues[7] = "";
                        }
                    } else {
                        this.client.game.fieldValues[5] = "";
                        this.client.game.fieldValues[6] = "";
                        this.client.game.fieldValues[7] = "";
                    }

                    // Called only after every filter slot has been filled.
                    this.client.game.apply();
                    this.client.returnToScreen();
                    break;
                }
                case 10: { // 帮派留言
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // The text is stored on the guild object first and then its send method is
                    // called.
                    this.client.game.guild.bodyText = s1;
                    this.client.game.guild.sendRename();
                    this.client.returnToScreen();
                    break;
                }
                case 12: { // 名称输入
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // The trimmed name is sent through the guild object right away, unlike modes
                    // 13 and 14, which only store their text.
                    client.game.guild.sendGuildJoin(s1);
                    client.returnToScreen();
                    break;
                }
                case 13: { // 帮派名称
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    ((BaseListScreen) this.client.game.guild).chatText = s1;
                    this.client.returnToScreen();
                    break;
                }
                case 14: { // 帮派代号
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Stores the code on the guild object; nothing is sent here.
                    this.client.game.guild.guildSignCode = s1;
                    this.client.returnToScreen();
                    break;
                }
                case 15: { // 拍卖
                    // 起拍：金
                    if (!this.input1.getString().equals("")) {
                        if (parseNonNegative(s1) == -1) {
                            showFieldError("输入不能小于0，请重新输入！", this.input1);
                            return;
                        }
                        // The trimmed text is stored as a string; the totals below parse it again,
                        // which cannot fail because it passed parseNonNegative.
                        this.client.game.params[0] = this.input1.getString().trim();
                    } else {
                        this.client.game.params[0] = "0";
                    }
                    // 起拍：银
                    if (!this.input2.getString().equals("")) {
                        if (parseNonNegative(s2) == -1) {
                            showFieldError("输入不能小于0，请重新输入！", this.input2);
                            return;
                        }
                        this.client.game.params[1] = this.input2.getString().trim();
                    } else {
                        this.client.game.params[1] = "0";
                    }

                    // params[2] and params[5] are always "0" in this form.
                    this.client.game.params[2] = "0";

                    // 一口金
                    if (!this.input4.getString().equals("")) {
                        if (parseNonNegative(s4) == -1) {
                            showFieldError("输入不能小于0，请重新输入！", this.input4);
                            return;
                        }
                        this.client.game.params[3] = this.input4.getString().trim();
                    } else {
                        this.client.game.params[3] = "0";
                    }
                    // 一口银
                    if (!this.input5.getString().equals("")) {
                        if (parseNonNegative(s5) == -1) {
                            showFieldError("输入不能小于0，请重新输入！", this.input5);
                            return;
                        }
                        this.client.game.params[4] = this.input5.getString().trim();
                    } else {
                        this.client.game.params[4] = "0";
                    }

                    this.client.game.params[5] = "0";

                    // 时限
                    this.client.game.params[6] = this.choice1.getString(this.choice1.getSelectedIndex());

                    // 数量
                    if (!this.input6.getString().equals("")) {
                        if (parseNonNegative(s6) == -1) {
                            showFieldError("输入不能小于0，请重新输入！", this.input6);
                            return;
                        }
                        this.client.game.params[7] = this.input6.getString().trim();
                    } else {
                        this.client.game.params[7] = "0";
                    }

                    // 汇总校验
                    int startTotal = Integer.parseInt(this.client.game.params[0]) * 100 + Integer.parseInt(this.client.game.params[1]);
                    int buyoutTotal = Integer.parseInt(this.client.game.params[3]) * 100 + Integer.parseInt(this.client.game.params[4]);

                    // At least one of the two prices must be non-zero.
                    if (buyoutTotal == 0 && startTotal == 0) {
                        showFieldError("请输入价格!", null);
                        return;
                    }
                    // A buyout of 0 means none; otherwise it must exceed the start price, so a
                    // start of 350 with a buyout of 350 or 300 is refused.
                    if (buyoutTotal <= startTotal && buyoutTotal != 0) {
                        showFieldError("一口价不能小于竞标价，请重新输入!", null);
                        return;
                    }
                    ((CoinDisplay) this.client.currentStage.getElement((byte) 3)).amount = startTotal;
                    ((CoinDisplay) this.client.currentStage.getElement((byte) 4)).amount = buyoutTotal;
                    // The two totals are written into the current stage's elements 3 and 4 before
                    // the form closes; nothing is sent from here.
                    this.client.returnToScreen();
                    break;
                }
                case 16: { // 游客注册
                    // Checks run in order: fields filled, password match, characters, then length,
                    // and each failure returns with its own message.
                    if (rejectIfEmpty(this.input1, "请输入帐号和密码！")) break;
                    if (rejectIfEmpty(this.input2, "请输入帐号和密码！")) break;
                    if (rejectIfEmpty(this.input4, "请输入角色名称！")) break;

                    // On a mismatch both password fields are cleared so they are typed again
                    // together.
                    if (!s2.equals(s3)) {
                        this.input2.setString("");
                        this.input3.setString("");
                        showFieldError(mismatchMsg, null);
                        return;
                    }

                    // Lowercased only for the character check, so uppercase letters pass; the
                    // original s1 and s2 are what get registered.
                    String accountLower = s1.toLowerCase();
                    String pwdLower = s2.toLowerCase();
                    if (!isAlphanumeric(accountLower) || !isAlphanumeric(pwdLower)) {
                        this.input1.setString("");
                        this.input2.setString("");
                        showFieldError("非法字符！帐号和密码只能是英文和数字", null);
                        return;
                    }

                    // The minimum length is 6 and the maximum of 16 comes from the TextField size;
                    // for example "abc12" has 5 characters and is refused.
                    if (s1.length() < 6 || s2.length() < 6) {
                        this.input1.setString("");
                        this.input2.setString("");
                        showFieldError("帐号和密码应该大于6位", null);
                        return;
                    }

                    // Sends account, password, role name and referrer, which may be empty,
                    // followed by "".
                    this.client.game.register(s1, s2, s4, s5, "");
                    this.client.returnToScreen();
                    break;
                }
                case 17: { // 高级密码设置
                    if (rejectIfEmpty(this.input1, "请输入！")) break;
                    if (rejectIfEmpty(this.input2, "请输入！")) break;

                    if (!s1.equals(s2)) {
                        this.input1.setString("");
                        this.input2.setString("");
                        showFieldError(mismatchMsg, null);
                        return;
                    }

                    // The same character and length rules as registration apply to the single
                    // password typed twice.
                    String accountLower2 = s1.toLowerCase();
                    String pwdLower2 = s2.toLowerCase();
                    if (!isAlphanumeric(accountLower2) || !isAlphanumeric(pwdLower2)) {
                        this.input1.setString("");
                        this.input2.setString("");
                        showFieldError("非法字符！帐号和密码只能是英文和数字", null);
                        return;
                    }

                    if (s1.length() < 6 || s2.length() < 6) {
                        this.input1.setString("");
                        this.input2.setString("");
                        showFieldError("密码为6～16位", null);
                        return;
                    }

                    // Only the first copy is sent, since it has been proven equal to the second.
                    this.client.game.setPassword(s1, "");
                    this.client.returnToScreen();
                    break;
                }
                case 18: { // 家族名称
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    ((BaseListScreen) this.client.game.family).chatText = s1;
                    this.client.returnToScreen();
                    break;
                }
                case 19: { // 家族留言
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Stores the text on the family object and then calls its send method.
                    this.client.game.family.bodyText = s1;
                    this.client.game.family.sendOpenFormationAsk();
                    this.client.returnToScreen();
                    break;
                }
                case 20: { // 玩家名称
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Sends the trimmed text through the family object's chat method.
                    this.client.game.family.sendChatMessage(s1);
                    this.client.returnToScreen();
                    break;
                }
                case 21: { // 宠物改名
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Sends the raw field text, not the trimmed s1.
                    this.client.game.renamePet(this.input1.getString());
                    this.client.returnToScreen();
                    break;
                }
                case 22: { // 金银输入
                    // Parsed before the empty check; -1 marks a side that is empty or does not
                    // parse.
                    int goldVal = parseNonNegative(s1);
                    int silverVal = parseNonNegative(s2);
                    // 金、银都为空才拦下
                    if (rejectIfEmpty(this.input1, emptyInputMsg) && rejectIfEmpty(this.input2, emptyInputMsg)) break;

                    // A side that does not parse counts as 0, so one filled side is enough: gold
                    // empty and silver 50 sets s1 to "0" and gives a total of 50.
                    if (goldVal == -1 && silverVal == -1) {
                        showFieldError(amountZeroMsg, this.input1);
                        return;
                    } else if (goldVal == -1) s1 = "0";
                    else if (silverVal == -1) s2 = "0";

                    // The total is in silver units and compared with player.gold, so that field is
                    // held in the same unit; 2 gold 30 silver gives 230.
                    int total = parseNonNegative(s1) * 100 + parseNonNegative(s2);
                    if (total <= client.game.player.gold) {
                        // Kept both on the client and in slot 6, and only when the player can
                        // afford it.
                        this.client.pendingAmount = total;
                        this.client.slotAt(6).value = this.client.pendingAmount;
                    } else {
                        showFieldError(insufficientMsg, null);
                        return;
                    }
                    this.client.returnToScreen();
                    break;
                }
                case 28: { // 金银输入（出价）
                    int goldVal = parseNonNegative(s1);
                    int silverVal = parseNonNegative(s2);
                    // 金、银都为空才拦下
                    if (rejectIfEmpty(this.input1, emptyInputMsg) && rejectIfEmpty(this.input2, emptyInputMsg)) break;

                    if (goldVal == -1 && silverVal == -1) {
                        showFieldError(amountZeroMsg, this.input1);
                        return;
                    } else if (goldVal == -1) s1 = "0";
                    else if (silverVal == -1) s2 = "0";

                    // The current bid is rebuilt from amountParts as part 0 × 100 plus parts 1 and
                    // 2, summed in long; empty parts add nothing.
                    long current = 0;
                    if (!StringUtil.isEmpty(this.client.amountParts[0])) {
                        current = 100L * Long.parseLong(this.client.amountParts[0]);
                    }
                    if (!StringUtil.isEmpty(this.client.amountParts[1])) {
                        current += Long.parseLong(this.client.amountParts[1]);
                    }
                    if (!StringUtil.isEmpty(this.client.amountParts[2])) {
                        current += Long.parseLong(this.client.amountParts[2]);
                    }

                    // The int product is widened to long for comparison with the stored bid.
                    long bid = parseNonNegative(s1) * 100 + parseNonNegative(s2);
                    if (bid <= client.game.player.gold) {
                        // Without a bid panel nothing is stored or sent, but the form still closes
                        // below.
                        if (client.game.bidPanel != null) {
                            client.game.bidPanel.bidAmount = bid;
                            this.client.amountParts[0] = s1;
                            this.client.amountParts[1] = s2;

                            // An unchanged amount cancels instead of resending: a previous 3 gold
                            // 20 silver (320) and a new 320 lead to cancelBid.
                            if (current != bid) {
                                client.game.updateBid((byte) 0, (byte) 0, bid, false, (byte) 0);
                            } else {
                                this.client.cancelBid();
                            }
                        }
                    } else {
                        // The silver field is cleared here and the gold field by showFieldError.
                        this.input2.setString("");
                        showFieldError(insufficientMsg, this.input1);
                        return;
                    }
                    this.client.returnToScreen();
                    break;
                }
                case 30: { // 领奖串码
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    this.client.game.sendAwardCode(this.input1.getString());
                    this.client.returnToScreen();
                    break;
                }
                case 31: { // 攻城权竞价
                    // Parsed before the empty check, as in the amount branches.
                    int bidVal = parseNonNegative(s1);
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    if (bidVal == -1) {
                        showFieldError(amountZeroMsg, this.input1);
                        return;
                    }
                    CityWarScreen auctionInfo = this.client.game.auction;
                    // Checked in the order cap, previous bid, minimum. With a minimum of 1000, a
                    // cap of 5000 and a previous bid of 2000, a bid of 6000 is refused as too
                    // much, 1500 as below the last bid, and 2500 is accepted.
                    if (bidVal > auctionInfo.startTime) {
                        showFieldError(insufficientMsg, this.input1);
                        return;
                    }
                    if (bidVal < auctionInfo.endTime) {
                        showFieldError("低于上次竞标价", this.input1);
                        return;
                    }
                    if (bidVal < auctionInfo.interval) {
                        showFieldError("低于最低竞标价", this.input1);
                        return;
                    }
                    auctionInfo.requestDetail(bidVal);
                    this.client.returnToScreen();
                    break;
                }
                case 32: { // 输入答案
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Sends the trimmed answer with the fixed arguments 1 and 4.
                    this.client.game.submitAnswer((byte) 1, (byte) 4, s1);
                    this.client.returnToScreen();
                    break;
                }
                case 33: { // 绑定微博
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    if (rejectIfEmpty(this.input2, emptyInputMsg)) break;
                    // Both values are sent as raw field text, not trimmed.
                    this.client.game.bindWeibo(this.input1.getString(), this.input2.getString());
                    this.client.returnToScreen();
                    break;
                }
                case 34: { // 押注金额
                    int goldVal = parseNonNegative(s1);
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    // A value that does not parse is refused; the amount is whole gold.
                    if (goldVal == -1) {
                        showFieldError(amountZeroMsg, this.input1);
                        return;
                    } else if (goldVal == -1) s1 = "0";

                    // Converted to silver units: 5 gold becomes 500, which is compared with
                    // player.gold and sent with the selected index and the player's id.
                    int total = parseNonNegative(s1) * 100;
                    if (total <= client.game.player.gold) {
                        this.client.game.bidSheet.sendBid(this.client.game.bidSheet.selectedIndex, total, ((Actor) this.client.game.player).id);
                    } else {
                        showFieldError(insufficientMsg, null);
                        return;
                    }
                    this.client.returnToScreen();
                    break;
                }
                case 35: { // 挂机次数
                    // Despite the name this holds the count typed in; the field allows at most two
                    // digits, so the byte cast keeps values up to 99.
                    int petId = parseNonNegative(s1);
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    if (petId == -1) {
                        showFieldError(amountZeroMsg, this.input1);
                        return;
                    } else {
                        this.client.game.hangScreen.setHangCount((byte) petId);
                    }
                    this.client.returnToScreen();
                    break;
                }
                case 43: { // 通用数字输入
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;

                    // With pendingKey at -10 the text goes only to setDraft and the method returns
                    // without returnToScreen, so the form stays open.
                    if (this.client.pendingKey == -10) {
                        setDraft(s1);
                        return;
                    }
                    // Otherwise the shared editor receives the text before the client handles it,
                    // so code reached through handleInput can read the editor.
                    ChatManager.getTextEditor().setText(s1);
                    this.client.handleInput(s1);
                    // With pending command 179 the same number is also used as the hang count; the
                    // repeated empty check passes because the field was already non-empty.
                    if (this.client.pendingCommand == 179) {
                        int selectedPet = parseNonNegative(s1);
                        if (!rejectIfEmpty(this.input1, emptyInputMsg)) {
                            if (selectedPet == -1) {
                                showFieldError(amountZeroMsg, this.input1);
                            } else {
                                this.client.game.hangScreen.setHangCount((byte) selectedPet);
                            }
                        }
                    }
                    this.client.returnToScreen();
                    break;
                }
                case 44: { // 输入 delete 确认
                    if (rejectIfEmpty(this.input1, emptyInputMsg)) break;
                    // Hands the typed text to the editor and its listener; the screen listening
                    // there compares it.
                    setDraft(s1);
                    this.client.returnToScreen();
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // --- “返回”按钮：按不同模式处理 ---
        if (cmd == this.backCommand) {
            // Back leaves mode 1 and mode 16 without closeAll; every other mode calls closeAll
            // first.
            switch (this.mode) {
                case 1: // 聊天输入（按频道）
                    this.client.returnToScreen();
                    // Screen 10 is reopened only when the caller asked for it.
                    if (this.reopenOnBack) {
                        this.client.setScreen((short) 10, true);
                    }
                    break;
                case 16: // 游客注册
                    this.client.returnToScreen();
                    // Registration always returns to screen 10.
                    this.client.setScreen((short) 10, true);
                    break;
                default:
                    this.client.closeAll();
                    this.client.returnToScreen();
                    break;
            }
            return;
        }

        // --- 快捷表情（带入当前输入内容） ---
        if (cmd == this.emoteCommand) {
            // The receiver is saved only where a receiver field exists: private chat, or channel 1
            // in mode 1.
            if (this.mode == 2 || (this.mode == 1 && this.channelType == 1)) {
                ClientContext.sendTarget = s1;
            }
            ClientContext.lastMode = this.mode;
            ClientContext.lastChannel = this.channelType;
            // The draft, mode and channel go into ClientContext statics so the next chat form
            // restores them; text over 50 characters keeps its first 44.
            ClientContext.lastText = (s2.length() > 50) ? s2.substring(0, 44) : s2;
            // The emote view is opened before this form returns to the previous screen.
            this.client.openEmotes();
            this.client.returnToScreen();
            return;
        }

        // --- 展示（带入当前输入内容）并打开物品面板 ---
        if (cmd == this.showCommand) {
            if (this.mode == 2 || (this.mode == 1 && this.channelType == 1)) {
                ClientContext.sendTarget = s1;
            }
            ClientContext.lastChannel = this.channelType;
            if (s2.length() > 50) s2 = s2.substring(0, 44);
            ClientContext.lastText = s2;
            ClientContext.lastMode = this.mode;
            // Saves the same draft as the emote command, then opens the display and item views.
            this.client.openDisplay();
            this.client.openItems();
            this.client.returnToScreen();
            return;
        }

        // --- 发送（聊天内） ---
        if (cmd == this.sendCommand) {
            switch (this.mode) {
                case 1: { // 聊天输入（按频道）
                    // The message is checked before the receiver.
                    if (rejectIfEmpty(this.input2, sendEmptyMsg)) break;

                    if (channelType == 1) {
                        if (rejectIfEmpty(this.input1, recipientEmptyMsg)) break;
                        this.client.game.sendChat((byte) 1, s2, s1, 0);
                    } else {
                        if (channelType == 6) { // 频道 6 可选小喇叭
                            // Remembered in the static so the next channel 6 form preselects the
                            // same horn choice.
                            useSmallScroll = choice1.isSelected(0) ? (byte) 1 : (byte) 0;
                        }
                        // Non-private channels send a null receiver and 0 as the last argument,
                        // while private chat in mode 2 passes the client's channelMode.
                        this.client.game.sendChat(channelType, s2, null, 0);
                    }

                    // The saved draft is cleared only after a successful send, so the next chat
                    // form opens with default text.
                    ClientContext.resetLastInput();
                    this.client.returnToScreen();
                    if (this.reopenOnBack) {
                        this.client.setScreen((short) 10, true);
                    }
                    break;
                }
                case 2: { // 私聊输入
                    if (rejectIfEmpty(this.input2, sendEmptyMsg)) break;
                    if (rejectIfEmpty(this.input1, recipientEmptyMsg)) break;
                    this.client.game.sendChat((byte) 1, s2, this.input1.getString(), this.client.channelMode);
                    ClientContext.resetLastInput();
                    // Unlike mode 1, closeAll runs before returning.
                    this.client.closeAll();
                    this.client.returnToScreen();
                    break;
                }
                default:
                    break;
            }
        }
    }    // ===== Item 状态变更：最近发送带入输入框、分类联动 =====

    /**
     * Only mode 9 builds a chain here: each change removes the popups below the changed one, sets
     * categoryDepth, and appends the next level's popup when categoryOptions has a row for it. The
     * popup titles are the selected labels, which the armor check below relies on.
     */
    public final void itemStateChanged(Item item) {
        switch (this.mode) {
            case 1: { // 聊天输入里选择“最近发送”后，带入输入框
                // A recent line goes into the message field, as the list's confirm command does
                // (input1 is the receiver, and only channel 1 has one).
                if (item == this.recentChoice) {
                    String sel = this.recentChoice.getString(this.recentChoice.getSelectedIndex());
                    this.input2.setString(sel);
                }
                break;
            }
            case 9: // 拍卖筛选：多级分类联动加载
                if (item == this.categoryChoice) {
                    int idx = this.categoryChoice.getSelectedIndex();
                    String selectedLabel = this.categoryChoice.getString(idx);
                    // 清空子层级 UI（由上一步的分类而变化）
                    this.removeItems(5, 3);
                    this.categoryDepth = 0;
                    // Null rows, such as index 4 for 任务, and the "不限" entry get no sub popup.
                    if (this.categoryOptions[idx] != null && !selectedLabel.equals("不限")) {
                        this.subCategoryChoice = new ChoiceGroup(selectedLabel, 4, this.categoryOptions[idx], null);
                        this.append(this.subCategoryChoice);
                    }
                } else if (item == this.subCategoryChoice) {
                    int sub = this.subCategoryChoice.getSelectedIndex();
                    String selectedLabel = this.subCategoryChoice.getString(sub);
                    // Removes items 7 and 8 and keeps the sub-category popup.
                    this.removeItems(6, 2);
                    this.categoryDepth = 1;
                    // Only the equipment category (top index 1) has item lists, stored from entry 6
                    // on: sub index 1 reads entry 6, the weapon list. "不限" at sub index 0 never
                    // reaches a lookup.
                    int realIdx = 5 + sub;
                    // Other top categories stop at depth 1; for equipment, 武器 reads entry 6, 防具
                    // entry 7 and 饰品 entry 8.
                    if (this.categoryChoice.getSelectedIndex() == 1
                            && this.categoryOptions[realIdx] != null && !selectedLabel.equals("不限")) {
                        this.itemChoice = new ChoiceGroup(selectedLabel, 4, this.categoryOptions[realIdx], null);
                        this.append(this.itemChoice);
                    }
                } else if (item == this.itemChoice) {
                    int detail = this.itemChoice.getSelectedIndex();
                    String label = this.itemChoice.getString(detail);
                    // Removes only item 8, the armor-type popup.
                    this.removeItems(7, 1);
                    this.categoryDepth = 2;
                    // Only under the 防具 popup, with the detail index plus 33 selecting the row: 帽子
                    // (1) reads 34 and 腰带 (6) reads 39, while 肩膀 and 披风 reach the null entries 40
                    // and 41 and get no popup.
                    if (this.itemChoice.getLabel().equals("防具") && !label.equals("不限")
                            && this.categoryOptions[detail + 33] != null) {
                        this.detailChoice = new ChoiceGroup(label, 4, this.categoryOptions[detail + 33], null);
                        this.append(this.detailChoice);
                    }
                } else if (item == this.detailChoice) {
                    // A detail choice only raises the depth; nothing is appended below it.
                    this.categoryDepth = 3;
                }
                break;
            default:
                break;
        }
    }

    // ===== 按起始索引删除若干个表单控件，并清空部分 ChoiceGroup 字段 =====
    private void removeItems(int startIndex, int count) {
        // Deletes from the highest index down so that each deletion does not shift positions still
        // to be deleted, and the size check skips positions that do not exist. For a start of 5
        // and a count of 3 on an 8-item form, index 8 is skipped and 7 and 6 are deleted.
        for (int i = startIndex + count; i > startIndex; i--) {
            if (i < this.size()) {
                this.delete(i);
            }
        }
        // The count tells which levels were removed: 3 clears the sub, item and detail fields, 2
        // the item and detail fields, and 1 only the detail field.
        if (startIndex >= 5) {
            if (this.subCategoryChoice != null && count >= 3) {
                this.subCategoryChoice = null;
            }
            if (this.itemChoice != null && count >= 2) {
                this.itemChoice = null;
            }
            if (this.detailChoice != null && count >= 1) {
                this.detailChoice = null;
            }
        }
        // Asks the VM to collect the removed popups.
        System.gc();
    }    // ===== ItemCommand：最近发送列表的“确认”带入输入框 =====

    /**
     * Only the chat form's recent list uses this: its confirm command copies the selected line
     * into the message field.
     */
    public final void commandAction(Command cmd, Item item) {
        switch (this.mode) {
            case 1:
                // 最近发送列表里点击“确认”后，把选定项带入输入框
                if (cmd == itemConfirmCommand && item == this.recentChoice) {
                    this.input2.setString(this.recentChoice.getString(this.recentChoice.getSelectedIndex()));
                    // Display.setCurrentItem moves focus to the message field so the copied line
                    // can be edited at once.
                    Display.getDisplay(GameMIDlet.getInstance()).setCurrentItem(this.input2);
                }
                break;
            default:
                break;
        }
    }
}
