/*
 * Stand-in game server (not a rebuild of the game's): the answers to server prompts (the HUD's
 * push 752) whose features have no screen in the client. Each answer comes on the prompt's own
 * code; the reply is a notice (751) saying what was done. (The stand-in starts no team rolls:
 * push 930 and roll prompt 72 have no sender here.)
 */
package stub;

import java.io.EOFException;

final class PromptService implements Service {
    static final int NOTICE = 751;
    /** The answer to roll prompt 72: int roll id, bool pass. */
    static final int ROLL = 72;

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        if (s.role == null) {
            return false;
        }
        String text;
        switch (id) {
            case 13: {
                int target = in.readInt();
                byte kind = in.readByte();
                int value = in.readInt();
                byte answer = in.readByte();
                text = answer == 2 ? "已取消" : "已确认(" + target + "," + kind + "," + value + "," + answer + ")";
                break;
            }
            case 38:
                text = "已同意交易(" + in.readInt() + "," + in.readInt() + ")";
                break;
            case 40:
                text = "已选择栏位" + in.readInt();
                break;
            case 48: {
                boolean accept = in.readBoolean();
                text = (accept ? "已同意" : "已拒绝") + in.readString();
                break;
            }
            case 52:
                text = "已确认";
                break;
            case ROLL:
                text = "物品分配" + in.readInt() + ":" + (in.readBoolean() ? "你放弃了" : "你选择了需求");
                break;
            case 81:
                text = "已打开交易列表" + in.readInt();
                break;
            case 86:
                text = "已全部清除";
                break;
            case 114: {
                in.readBoolean();
                int target = in.readInt();
                text = (in.readBoolean() ? "已同意" : "已拒绝") + "(" + target + ")";
                break;
            }
            case 181:
                text = "已设置(" + in.readInt() + ")";
                break;
            case 194: {
                byte answer = in.readByte();
                text = (answer == 1 ? "已同意" : "已拒绝") + "(" + in.readInt() + ")";
                break;
            }
            case 200:
                text = "详情" + in.readInt();
                break;
            case 201: {
                boolean accept = in.readBoolean();
                text = (accept ? "已删除" : "未删除") + "(" + in.readInt() + ")";
                break;
            }
            case 265:
                text = "已请求列表" + in.readInt();
                break;
            case 318:
                text = "已确认技能" + in.readInt();
                break;
            case 333:
                text = in.readBoolean() ? "已治疗" : "未治疗";
                break;
            case 368:
                text = in.readBoolean() ? "已取消" : "未取消";
                break;
            case 446:
                text = "已接受招募" + in.readInt();
                break;
            case 452: {
                in.readBoolean();
                boolean accept = in.readBoolean();
                text = (accept ? "已同意" : "已拒绝") + "(" + in.readInt() + ")";
                break;
            }
            case 491: {
                boolean accept = in.readBoolean();
                String code = in.readString();
                text = accept ? "已申请加入帮派" + code : "已拒绝";
                break;
            }
            case 499:
                text = "已确认";
                break;
            case 584:
                text = in.readByte() == 1 ? "已选择绑定" : "已选择非绑定";
                break;
            case 634:
                if (in.readBoolean()) {
                    int shop = in.readInt();
                    text = "已购买(" + shop + "," + in.readInt() + ")";
                } else {
                    in.readByte();
                    in.readByte();
                    text = "已取消购买(" + in.readInt() + ")";
                }
                break;
            default:
                return false;
        }
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": prompt " + id + " answered: " + text);
        s.send(NOTICE, new Wire.Out().writeByte(0).writeString(text));
        return true;
    }
}
