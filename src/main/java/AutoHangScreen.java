/*
 * Drives an auto-hang panel through two states and a set of server commands. State 0 shows the
 * hang count with hint lines. State 1 shows remark lines, a countdown to endTime and two boxes,
 * and paused chooses which box is highlighted. Keys and taps become requests 644 (start), 645 (a
 * step byte), 646 (status) and 647 (player id plus count). onResponse reads each reply from
 * buffer, and onResponseError runs the follow-up for the same id, so 646 leads into startHang and
 * 647 back to state 0. listLoaded links the remark reply to open and resetPanels, and game.hanging
 * is shared with the rest of the client.
 */
import javax.microedition.lcdui.Graphics;

public final class AutoHangScreen extends BaseScreen
{
    /**
     * 0 draws the count setup page and 1 the running page; only startHang sets 1 and only the 647
     * follow-up sets 0.
     */
    private byte state;
    /**
     * Set once a 646 reply brings at least one remark line; while true, open starts the hang
     * directly and resetPanels keeps remarkLines. A 645 result of 1, 3 or 4 clears it.
     */
    private boolean listLoaded = false;
    /**
     * Result byte of the last 645 reply, kept so handleAction can pick the second step after the
     * player answers the box.
     */
    private byte resultCode;
    private String[] hintLines;
    private String[] remarkLines;
    /**
     * Absolute finish time in milliseconds on the ImageLoader.now clock.
     */
    private long endTime;
    /**
     * Count carried by both the 644 and 647 requests; onKeyCode 131 forces it to 1 and
     * setHangCount overwrites it.
     */
    private byte hangCount;
    /**
     * In state 1, true highlights the left '一键完成' box and false the right '中断挂机' box; the same
     * flag picks the step byte sent on confirm.
     */
    private boolean paused;
    /** The last 644 reply accepted the hang. */
    private boolean accepted;
    /**
     * Box positions saved by the last state-1 paint so handlePointer tests taps against what was
     * drawn; they stay 0 until that paint runs.
     */
    private int btnRightX;
    private int btnY;
    private int btnLeftX;
    private int btnTop;

    public AutoHangScreen(GameApp context)
    {
        super(context);
    }
    
    public final void paint(Graphics g)
    {
        switch (this.state)
        {
            case 0:
            {
                UiPainter.drawBottomText("自动挂机", g);
                // The shaded bar leaves 13 px on each side inside listStartX: with screenWidth 240
                // and listStartX 10, left is 23 and the width 194, so the bar ends at 217, again
                // 23 px from the right edge.
                int left = 13 + GameUiHelper.listStartX;
                int top = 28 + GameUiHelper.cellWidth;
                g.setColor(4934475);
                g.fillRect(left, top - 2, GameUiHelper.screenWidth - 26 - (GameUiHelper.listStartX << 1), GameUiHelper.defaultCellWidth + 5);
                String label = "挂机次数";
                UiPainter.drawText("挂机次数", left, top, GameUiHelper.topLeft, -1, Colors.HIGHLIGHT_TEXT, g);
                // The count box starts right after the label's measured width and two pixels above
                // the text, lining up with the bar.
                UiPainter.drawTab(g, String.valueOf(this.hangCount), left + StringUtil.width(label), top - 2, GameUiHelper.panelWidth - 15, GameUiHelper.defaultCellWidth + 4, 0, 3);
                int linesY = top + (GameUiHelper.defaultCellWidth + 8);
                UiPainter.drawLinesHeight(g, this.hintLines, left, linesY);
                return;
            }
            case 1:
            {
                UiPainter.drawBottomText("自动挂机", g);
                int left = 13 + GameUiHelper.listStartX;
                int top = 28 + GameUiHelper.cellWidth;
                // drawLinesHeight returns the y below the last remark line, so the countdown row
                // follows however many lines the 646 reply sent.
                int textY = UiPainter.drawLinesHeight(g, this.remarkLines, left, top);
                String label = "剩余时间:";
                UiPainter.drawText("剩余时间:", left, textY, GameUiHelper.topLeft, -1, 14327619, g);
                UiPainter.drawCountdown(this.endTime, g, left + StringUtil.width(label), textY + 6);
                // Both boxes sit 40 px above a line two cells above screenBottom, on either side
                // of centerX: with centerX 120, charWidth 12 and cellWidth 16 the right box starts
                // at x 132 and the left at 44.
                int bottom = GameUiHelper.screenBottom - (GameUiHelper.cellWidth << 1);
                int buttonHalfHeight = GameUiHelper.charWidth;
                UiPainter.drawLabeledBox("中断挂机", GameUiHelper.centerX + buttonHalfHeight, bottom - 40, g, (byte)0, !this.paused);
                UiPainter.drawLabeledBox("一键完成", GameUiHelper.centerX - buttonHalfHeight - (GameUiHelper.cellWidth << 2), bottom - 40, g, (byte)0, this.paused);
                // Stored on every paint so a layout change is picked up before the next tap.
                this.btnRightX =GameUiHelper.centerX + buttonHalfHeight;
                this.btnY = bottom - 40;
                this.btnLeftX =GameUiHelper.centerX - buttonHalfHeight - (GameUiHelper.cellWidth << 2);
                this.btnTop = bottom - 40;
                break;
            }
        }
    }

    public final void onKeyCode(short key)
    {
        switch (key)
        {
            case 131:
            {
                // A running hang blocks a new 647 request; otherwise the count is reset to 1
                // before it is sent.
                if (game.hanging)
                {
                    showText("您正在挂机中");
                    return;
                }
                this.hangCount = 1;
                sendStopRequest();
                break;
            }
        }
    }

    private void startHang()
    {
        // Marks the hang as running for the whole client, then shows page 179 in the running state
        // with the left box highlighted.
        this.game.hanging = true;
        this.canvas.requestPage((short)179);
        this.state = 1;
        this.paused = true;
    }
    
    public final void onKey(int keyCode)
    {
        switch (this.state)
        {
            case 0:
            {
                switch (keyCode)
                {
                    // In state 0, -7 goes through sendCancel, -5 and -6 ask for a hang without
                    // confirmation, and 35 opens input form 35.
                    case -7:
                    {
                        this.sendCancel();
                        return;
                    }
                    case -5:
                    case -6:
                    {
                        this.sendHangRequest(false);
                        return;
                    }
                    case 35:
                    {
                        this.canvas.openInputForm(35, false, null, 0);
                        break;
                    }
                        
                }
                return;
            }
            case 1:
            {
                switch (keyCode)
                {
                    // These keys only move the highlight between the two boxes.
                    case -3:
                    case -4:
                    {
                        this.paused = !this.paused;
                        break;
                    }
                    case -5:
                    case -6:
                    {
                        // The left box sends step 0 and the right box step 2; a 645 reply with
                        // result 0 or 2 then asks the player, and handleAction sends 1 or 3.
                        this.sendPauseRequest(this.paused ? (byte)0 : (byte)2);
                        return;
                    }
                    case -7:
                    {
                        // After sendConfirm the highlight flips, as with -3 and -4.
                        this.sendConfirm();
                        this.paused = !this.paused;
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }
                break;
            }
        }
    }

    public final void onResponseError(int commandId)
    {
        // Runs the next step for the command just handled: 645 needs none, 647 returns to the
        // setup page and 646 starts the hang.
        switch (commandId)
        {
            case 645:
            {
                return;
            }
            case 647:
            {
                this.canvas.requestPage((short)179);
                this.state = 0;
                break;
            }
            case 644:
            {
                // Only an accepted hang runs; a refusal or a confirm box waits for the player.
                if (this.accepted)
                {
                    this.sendStatusRequest();
                }
                return;
            }
            case 646:
            {
                // A status reply leads straight into the running page whether or not any remark
                // lines arrived.
                this.startHang();
            }
        }
    }
    
    public final void onResponse(int msgCode)
    {
        switch (msgCode)
        {
            case 647:
            {
                // Hint lines are replaced only when the count byte is positive; a zero or negative
                // count keeps the previous array.
                this.showText(GameApp.errorText);
                byte count;
                if ((count = this.buffer.readByte()) > 0)
                {
                    this.hintLines = new String[count];
                    for (int i = 0; i < this.hintLines.length; ++i)
                    {
                        this.hintLines[i] = this.buffer.readString();
                    }
                }
                return;
            }
            case 645:
            {
                this.handleEvent((byte)0);
                this.resultCode = this.buffer.readByte();
                String message = this.buffer.readString();
                // Results 0 and 2 need the player's answer: showMessage tags the box with 645 so
                // handleAction(645) sends the matching second step.
                switch (this.resultCode)
                {
                    case 0:
                    case 2:
                    {
                        this.showMessage(message, 645);
                        return;
                    }
                    case 1:
                    case 3:
                    case 4:
                    {
                        this.showText(message);
                        this.game.hanging = false;
                        this.listLoaded = false;
                        // Results 1, 3 and 4 end the hang. Clearing listLoaded makes the next
                        // open send a status request instead of starting a hang.
                        this.resetAndSend((short)10);
                        return;
                    }
                    default:
                    {
                        this.showText(message);
                        return;
                    }
                }
            }
            case 646:
            {
                this.showText(GameApp.errorText);
                byte count;
                if ((count = this.buffer.readByte()) > 0)
                {
                    this.remarkLines = new String[count];
                    for (int i = 0; i < this.remarkLines.length; ++i)
                    {
                        this.remarkLines[i] = this.buffer.readString();
                    }
                    this.listLoaded = true;
                }
                // The reply gives remaining seconds: 90 becomes now plus 90000 ms. The int is read
                // even when no remark lines came.
                this.endTime = this.buffer.readInt() * 1000 + ImageLoader.now();
                return;
            }
            case 644:
            {
                this.handleEvent((byte)0);
                byte errorCode = this.buffer.readByte();
                String errorMessage = this.buffer.readString();
                // Stored before the switch so the 644 follow-up in onResponseError starts a status
                // request only after result 0.
                this.accepted = errorCode == 0;
                switch (errorCode)
                {
                    case 0:
                    {
                        this.showText(errorMessage);
                        return;
                    }
                    case 1:
                    {
                        // Result 1 shows GameApp.errorText before the server text.
                        this.showText(GameApp.errorText);
                        this.showText(errorMessage);
                        return;
                    }
                        
                }
                // Any other result opens a box tagged 644; answering it resends the hang request
                // with confirmed set.
                this.showMessage(errorMessage, 644);
            }
        }
    }
    
    public final void open()
    {
        // Remark lines already loaded, so the 646 round trip is skipped.
        if (this.listLoaded)
        {
            this.startHang();
            return;
        }
        this.sendStatusRequest();
    }
    
    /**
     * sharedBuffer is reset before writing so no bytes from an earlier request go out; the body is
     * the confirm flag followed by the count.
     */
    private boolean sendHangRequest(boolean confirmed)
    {
        this.sendCommand(GameApp.cmdPrepare);
        this.sharedBuffer.reset();
        this.sharedBuffer.writeBoolean(confirmed);
        this.sharedBuffer.writeByte(this.hangCount);
        return this.input.send(644, this.sharedBuffer.toByteArray());
    }
    
    /**
     * Status request with an empty body; its reply fills remarkLines and endTime.
     */
    private boolean sendStatusRequest()
    {
        this.sendCommand(GameApp.cmdPrepare);
        this.sharedBuffer.reset();
        return this.input.send(646, this.sharedBuffer.toByteArray());
    }
    
    /**
     * The step byte is 0 or 2 from a key press and 1 or 3 from handleAction.
     */
    private boolean sendPauseRequest(byte state)
    {
        this.sendCommand(GameApp.cmdPrepare);
        this.sharedBuffer.reset();
        this.sharedBuffer.writeByte(state);
        return this.input.send(645, this.sharedBuffer.toByteArray());
    }
    
    /**
     * Builds its own PacketBuffer instead of sharedBuffer; the body is the player id as an int,
     * then the count byte.
     */
    public final boolean sendStopRequest()
    {
        this.sendCommand(GameApp.cmdPrepare);
        PacketBuffer packet;
        (packet = new PacketBuffer()).reset();
        packet.writeInt(this.game.player.id);
        packet.writeByte(this.hangCount);
        return this.input.send(647, packet.toByteArray());
    }
    
    public final void handleAction(int action)
    {
        switch (action)
        {
            case 645:
            {
                // Only results 0 and 2 have a second step; any other result sends nothing.
                switch (this.resultCode)
                {
                    case 0:
                    {
                        this.sendPauseRequest((byte)1);
                        return;
                    }
                    case 2:
                    {
                        this.sendPauseRequest((byte)3);
                        return;
                    }
                }
                return;
            }
            case 644:
            {
                this.sendHangRequest(true);
            }
        }
    }
    
    protected final void resetPanels()
    {
        super.resetPanels();
        this.hintLines = null;
        // The remark lines survive resetPanels while listLoaded is set, so open can restart
        // the hang without asking the server again.
        if (!this.listLoaded)
        {
            this.remarkLines = null;
        }
    }

    public final void destroy()
    {
        // Base cleanup runs first, then the line arrays go through resetPanels.
        super.destroy();
        this.resetPanels();
    }
    

    public final void setHangCount(byte count)
    {
        this.hangCount = count;
    }

    /**
     * Returns -6 when the tap hits the box already highlighted, which onKey treats as confirm; a
     * tap on the other box only moves the highlight and returns -1000. Hit areas are four cells
     * plus 12 px wide and one cell plus 4 px high.
     */
    public final int handlePointer()
    {
        int retkey = -1000;
        if(Input.containsArea(btnRightX, btnY, (GameUiHelper.cellWidth << 2) + 12, GameUiHelper.cellWidth+4))
        {
            if(!this.paused){
                return  -6;// 已选中“中断挂机”，按确认处理
            }

            if(this.paused)
                this.paused = !this.paused;
        }

        if (Input.containsArea(btnLeftX, btnTop, (GameUiHelper.cellWidth << 2) + 12, GameUiHelper.cellWidth+4)){
            if(this.paused){
                return  -6;// 已选中“一键完成”，按确认处理
            }

            if(!this.paused)
                this.paused = !this.paused;
        }

         return retkey;
    }
}
