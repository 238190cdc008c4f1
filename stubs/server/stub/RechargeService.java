/*
 * Stand-in game server (not a rebuild of the game's): recharge. Billing is not rebuilt: the
 * channels and the balance are answered from state (every balance starts at 0), and every
 * payment and exchange is refused as unpaid. Only a test's own call (setBalance) puts a balance
 * in; nothing a client sends does.
 */
package stub;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

final class RechargeService implements Service {
    /** Recharge queries (GameApp.MSG_RECHARGE): byte mode 0 channels, 1 balance, 2 a channel. */
    static final int QUERY = 899;
    /** Exchange balance for game money (int amount). */
    static final int EXCHANGE = 290;
    /** Card payments: 289 (String account, card, password, amount; int card type) and 603, 623,
     * 629 (int card type; String amount, card, password); channel payment 299 (String channel,
     * byte option). */
    static final int CARD = 289, CHANNEL_PAY = 299;
    /** The channels offered: name as RechargeScreen knows it, and its label. */
    private static final String[][] CHANNELS = {{"SMS", "短信充值"}, {"CARD", "充值卡充值"}, {"CMCC_NEW_PLT", "手机支付"}};
    /** The SMS channel's number (a placeholder; MicroEmulator has no sms: connection anyway). */
    private static final String SMS_NUMBER = "10660000";
    private static final String UNPAID = "充值未完成：未收到付款";
    private final GameServer server;
    /** Balances by account id; absent is 0. */
    private final Map<Integer, Integer> balances = new HashMap<Integer, Integer>();

    RechargeService(GameServer server) {
        this.server = server;
    }

    /** For tests only: puts a balance on an account. */
    synchronized void setBalance(int accountId, int balance) {
        balances.put(accountId, balance);
    }

    private int balance(Session s) {
        Integer b = s.account == null ? null : balances.get(s.account.id);
        return b == null ? 0 : b;
    }

    public boolean handle(Session s, int id, Wire.In in) throws EOFException {
        if (s.role == null) {
            return false;
        }
        switch (id) {
            case QUERY:
                query(s, in.readByte(), in);
                return true;
            case EXCHANGE: {
                int amount = in.readInt();
                int balance = balance(s);
                Wire.Out out = new Wire.Out();
                if (amount <= 0 || amount > balance) {
                    out.writeByte(0).writeString("天币余额不足，兑换失败（余额" + balance + "）");
                } else {
                    balances.put(s.account.id, balance - amount);
                    out.writeByte(1).writeString("兑换成功：" + amount + "天币，余额" + (balance - amount));
                }
                log(s, "290 exchange " + amount + " of " + balance);
                s.send(EXCHANGE, out);
                return true;
            }
            case CARD:
                in.readString();
                log(s, "289 card " + in.readString() + " refused");
                s.send(CARD, new Wire.Out().writeByte(0).writeString(UNPAID + "（充值卡未通过验证）"));
                return true;
            case 603:
            case 623:
            case 629:
                in.readInt();
                in.readString();
                log(s, id + " card " + in.readString() + " refused");
                s.send(id, new Wire.Out().writeByte(0).writeString(UNPAID + "（充值卡未通过验证）"));
                return true;
            case CHANNEL_PAY:
                log(s, "299 " + in.readString() + " option " + in.readByte() + " refused");
                s.send(CHANNEL_PAY, new Wire.Out().writeByte(0).writeString(UNPAID));
                return true;
        }
        return false;
    }

    private void query(Session s, int mode, Wire.In in) throws EOFException {
        Wire.Out out = new Wire.Out().writeByte(mode);
        if (mode == 0) {
            out.writeByte(CHANNELS.length);
            for (String[] c : CHANNELS) {
                out.writeString(c[0]).writeString(c[1]);
            }
        } else if (mode == 1) {
            int balance = balance(s);
            out.writeString("帐号" + (s.account == null ? "" : s.account.name) + "的天币余额：" + balance)
                    .writeString("1天币可兑换100银两。天币通过充值获得。").writeInt(balance);
        } else {
            String channel = in.readString();
            out.writeString("该充值方式暂不可用").writeString(channel);
            if ("SMS".equals(channel)) {
                out.writeInt(0).writeString(SMS_NUMBER).writeString("CZ" + (s.account == null ? 0 : s.account.id));
            } else if ("CARD".equals(channel)) {
                out.writeInt(0).writeInt(1).writeByte(2).writeString("支持移动、联通充值卡").writeString("面额：10、20、50、100元");
            } else if ("CMCC_NEW_PLT".equals(channel) || "WAP".equals(channel)) {
                out.writeInt(0).writeByte(4).writeString("10元").writeString("20元").writeString("50元").writeString("100元");
            } else {
                out.writeInt(1);
            }
        }
        log(s, "899 recharge query " + mode);
        s.send(QUERY, out);
    }

    private static void log(Session s, String what) {
        LoginService.log("game " + (s.account == null ? "-" : s.account.name) + ": recharge " + what);
    }
}
