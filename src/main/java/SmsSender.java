import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送模块
 * 使用JSR 120 Wireless Messaging API
 */
public final class SmsSender {

    /** 发送成功 */
    private byte RESULT_OK = 0;

    /** 安全策略拒绝 */
    private byte RESULT_SECURITY_ERROR = 1;

    /** IO错误 */
    private byte RESULT_IO_ERROR = 2;

    /** 其他异常 */
    private byte RESULT_OTHER_ERROR = -1;

    /**
     * 发送短信
     *
     * @param phone   接收方手机号码
     * @param content 短信内容
     * @param count   发送次数
     * @return 发送结果状态码
     */
    public final byte sendText(String phone, String content, int count) {
        // Starts as success (0); any exception overrides it, and a failure stops the remaining
        // sends.
        byte result = 0;

        // 平台连接对象
        MessageConnection conn = null;

        // 短信实体类对象
        TextMessage message = null;

        try {
            // 打开短信连接
            String url = "sms://" + phone;
            conn = (MessageConnection) Connector.open(url);

            // The loop counter is a byte, so a count above 127 never ends the loop: it wraps to
            // negative.
            for (byte i = 0; i < count; i++) {
                // 创建短信消息对象
                message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);

                // 设置目标地址
                message.setAddress(url);

                // 设置短信内容
                message.setPayloadText(content);

                // 发送短信
                conn.send(message);
            }
        } catch (SecurityException e) {
            result = this.RESULT_SECURITY_ERROR;
        } catch (InterruptedIOException e) {
            result = this.RESULT_IO_ERROR;
        } catch (IOException e) {
            result = this.RESULT_IO_ERROR;
        } catch (Exception e) {
            result = this.RESULT_OTHER_ERROR;

        } finally {
            try {
                // 关闭连接
                if (conn != null) {
                    // Runs on every path, so the connection is closed even after a failed send.
                    conn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        return result;
    }

}
