/*
 * Runs the login and account screens. It draws the current AccountScreen state, turns key presses
 * and touches into actions, builds request packets and parses server replies. A request is written
 * into the shared PRIMARY scratch buffer after a reset and handed to the session with enqueue and
 * a packet id, so a new send overwrites bytes not yet sent. Replies arrive in onMessage, which
 * reads SECONDARY fields in the exact order the server wrote them and mostly just sets netState,
 * message and canvas flags. drawScreen and handleKey read those flags on later frames to show
 * dialogs or move on, and canvas.state picks the branch in drawing, key and touch handling alike.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Reaches the shared PRIMARY and SECONDARY buffers through the ScratchBuffers interface. Each
 * instance works on the AccountScreen singleton fetched at construction; release nulls that
 * reference, so the instance cannot be used afterwards.
 */
public final class LoginScreen implements ScratchBuffers {

    // AccountScreen — main menu scene
    private AccountScreen canvas = null;
    /**
     * Receives the parsed server lists through handleLogin, plus flush and repaint requests.
     */
    private LoginController navigator = null;
    /**
     * Two slots, user at [0] and password at [1], as stored by sendCreateRole or a successful -13
     * reply. Both are set to "" before the registration dialog opens, and login replies copy them
     * into GameUiHelper.fieldValues.
     */
    private String[] credentials = null;
    /**
     * Rows of six strings built by loadServerList: id, name, version, status label, online byte
     * and description.
     */
    private String[][] serverEntries = null;
    /**
     * Rows of three strings (name, online, status label). It stays null until loadServerList first
     * runs, and drawScreen uses that to tell whether this login parsed any lists.
     */
    private String[][] serverSummary = null;
    /**
     * Holds the outcome of a -1/-6 reply until it can be shown; -1 means nothing is pending. With
     * accessLevel 0 the outcome waits for reply 23 to copy it into netState; otherwise it is
     * copied at once.
     */
    private byte pendingState = -1;
    /**
     * Server text shown by drawMessage3 whenever canvas.textReady is set, and reused as the status
     * text in loading dialogs. Dismissing that overlay in handleKey sets it back to "".
     */
    private String message = "";
    /**
     * Indexed by the server's enable byte in loadServerList. A byte outside 0..4 throws there and
     * ends the parse loop.
     */
    private String[] statusLabels = { "通畅", "火爆", "繁忙", "满员", "维护" };
    /**
     * Overlay step on the main menu. 0 is none, 3 asks for name and password, 10 is the retry
     * dialog, and 20 is a short toast that drawScreen clears on its own. Any nonzero step is
     * dismissed by key -5, -6 or -7.
     */
    private byte loginStep = 0;
    private boolean busy = false;
    /**
     * Frame counter shared by the step-20 toast and the state-88 energy bar. It wraps back to 0
     * above 0xFFFFFF, and enterLoginFlow resets it.
     */
    private int animTick = 0;
    /**
     * False until reply -32 delivers the notice and link. While it is false, enterLoginFlow
     * requests the notice (packet 32) instead of continuing.
     */
    private boolean urlReady = false;
    /**
     * Set by reply -32 when the list text does not start with a space. The notice list (state 88)
     * must then be agreed to before registration starts.
     */
    private boolean hasScrollList = false;
    private String noticeText = "";
    /**
     * Left, top, right and bottom of the link text, recomputed on every state-88 frame that has a
     * list.
     */
    private int[] linkBounds = new int[4];
    private String linkUrl = "";
    /**
     * Gates the link underline, the centre soft label and the '0' key in state 88.
     */
    private boolean canView = true;
    private boolean pendingFlag = false;
    /**
     * Written by onMessage, markNetworkBroken and setNetState, and read by drawScreen and
     * handleKey. Besides the listed codes, 0 means still waiting, 2 and 3 carry an error message,
     * and 4 makes the confirm key exit. Being volatile, each write becomes visible to other
     * threads.
     */
    private volatile byte netState = 0; // 1=success, 11=network failure, 20/21=download prompt
    /**
     * Text from a subtype-4 reply. When the user confirms the error, it is copied into
     * credentials[0] to prefill the registration dialog and then set to "".
     */
    private String pendingInput;

    /**
     * Static; holds "token=" plus ImageLoader.nextToken() from the latest sendCreateRole, and is
     * returned by getToken.
     */
    private static String tokenString = "";
    /**
     * Built from reply -32 only when there is list text. While it is null, the state-88 drawing
     * skips the list, page numbers and link.
     */
    private ListModel listView;
    /**
     * List rows per page in state 88, fixed at construction: (screenHeight - 50) / cellWidth. For
     * example, a 320-pixel screen with 18-pixel cells gives 270 / 18 = 15 rows.
     */
    private final int rowsPerPage = (GameUiHelper.screenHeight - 50) / GameUiHelper.cellWidth;
    /**
     * Index of the first visible list line; keys move it in steps of rowsPerPage, so it stays a
     * multiple of that value.
     */
    private int scrollOffset = 0;


    /**
     * Chooses in startRegistration between sending quick-account packet 39 and opening the
     * registration dialog. Panel element anchor 6 sets it true when isLoggedIn() returns 1; menu
     * item 0 sets it false.
     */
    private boolean autoLogin = false;
    /**
     * Static; bumped by successful -39 and -2/-7 replies and written as one byte in packets 39 and
     * 2. When it is not 0, lastLoginName follows it in the packet.
     */
    private static byte retryCount = 0;
    /**
     * The userName recorded when the last -2/-7 login reply succeeded.
     */
    private static String lastLoginName = "";
    /**
     * The user name last passed to sendCreateRole, kept so a later login reply can store it in
     * lastLoginName.
     */
    private String userName = "";

    /**
     * This screen's own flag, separate from canvas.textReady. It is false while waiting for reply
     * -34 after the notice. Until then, soft key -6 does nothing in state 88 and the energy bar
     * animates.
     */
    private boolean textReady = true;

    /**
     * Allocates the two-slot credentials array and binds to the AccountScreen singleton. The
     * navigator is kept for handing over server lists and repaints.
     */
    public LoginScreen(LoginController navigator) {
        this.navigator = navigator;
        this.credentials = new String[2];
        this.canvas = AccountScreen.getInstance();
    }

    // -------------------------------------------------------
    // Drawing
    // -------------------------------------------------------

    public final void drawScreen(Graphics graphics) {
        // Picks what to draw from canvas.state. After the switch, the message overlay is drawn on
        // top in any state while canvas.textReady is set.
        switch (this.canvas.state) {
            case 1: { // main menu
                this.canvas.drawMainMenu(graphics);
                // Step dialogs are drawn over the menu; handleKey clears them.
                switch (this.loginStep) {
                    case 3:
                        UiPainter.drawDialogByType(graphics, "请输入用户名和密码", (byte) 1);
                        break;
                    case 10:
                        UiPainter.drawDialogByType(graphics, "网络不好，点击确认将会重新尝试注册", (byte) 0);
                        break;
                    case 20:
                        UiPainter.drawMessage3(graphics, "成功修复网络", null, null);
                        // The toast stays up for nine frames: animTick climbs 0..8 over eight
                        // frames, and on the ninth it resets together with loginStep.
                        if (this.animTick < 8) {
                            this.animTick++;
                        } else {
                            this.loginStep = 0;
                            this.animTick = 0;
                        }
                        break;
                }
                break;
            }
            case 4:
                this.canvas.drawHelp(graphics);
                break;
            case 5:
                this.canvas.drawAbout(graphics);
                break;
            case 9: { // loading / downloading
                // On success the progress bar is forced full for the last frame before the next
                // state takes over.
                if (this.netState == 1) {
                    UiPainter.loadProgress = UiPainter.loadTotal;
                    UiPainter.drawLoadingScreen(graphics);
                } else if (this.netState == 0) {
                    UiPainter.drawLoadingScreen(graphics);
                    String msg = "正在尝试" + (GameUiHelper.currentState == 2 ? "互联网连接" : "移动梦网连接");
                    // Vertical position two cells above screenBottom: a bottom of 300 with
                    // 16-pixel cells gives 300 - 32 = 268.
                    int w = GameUiHelper.screenBottom - (GameUiHelper.cellWidth << 1);
                    UiPainter.drawParagraph(msg, GameUiHelper.centerX, w, GameUiHelper.screenWidth - 0x1e, GameUiHelper.topCenter, -1, graphics.getColor(), graphics);
                    if (UiPainter.loadProgress >= UiPainter.loadTotal) {
                        this.netState = 11;
                    }
                    // The waiting frame ends here, so no status dialog is drawn under the loading
                    // text.
                    break;
                }
                String statusMsg = "";
                boolean showDialog = false;
                boolean hasConfirm = false;
                // The failure text is the default for every subState; a subState case below may
                // replace it.
                if (this.netState == 11) {
                    statusMsg = "网络状况不好，请您尝试修复网络或稍后再试。";
                    showDialog = true;
                }
                // subState is the state that started the loading, passed as the second argument of
                // setState.
                switch (this.canvas.subState) {
                    case 1:
                        // startRegistration sets page 1, and the login paths leave or reset it to
                        // 0, so one loading state serves both flows.
                        if (this.canvas.pageIndex == 0) {
                            switch (this.netState) {
                                case 1:
                                    // Passing null lists when already logged in leaves the server
                                    // lists untouched in the navigator. Otherwise, or when this
                                    // login parsed lists (the quick account's automatic entry), the
                                    // lists parsed by loadServerList are handed over.
                                    if (GameUiHelper.isLoggedIn && this.serverSummary == null)
                                        this.navigator.handleLogin(null, null, false);
                                    else
                                        this.navigator.handleLogin(this.serverEntries,
                                                this.serverSummary, false);
                                    break;
                                // Download prompts: 20 offers download or continue, 21 offers
                                // download only. handleKey acts on these with -5/-6 and -7.
                                case 20:
                                    UiPainter.drawMessage3(graphics, this.message, "下载", "进入游戏");
                                    break;
                                case 21:
                                    UiPainter.drawMessage3(graphics, this.message, "下载", null);
                                    break;
                                // 2 and 3 carry the server's error text in message.
                                case 2:
                                case 3:
                                    statusMsg = this.message;
                                    showDialog = true;
                                    break;
                            }
                        } else if (this.canvas.pageIndex == 1) {
                            switch (this.netState) {
                                case 1:
                                    // The page is reset before enterGameAfterLogin so later
                                    // loading frames take the login branch.
                                    this.canvas.pageIndex = 0;
                                    this.enterGameAfterLogin();
                                    break;
                                case 20:
                                    UiPainter.drawMessage3(graphics, this.message, "下载", "进入游戏");
                                    break;
                                case 21:
                                    UiPainter.drawMessage3(graphics, this.message, "下载", null);
                                    break;
                                // Error 2 also sets hasConfirm, so it is drawn as dialog type 3.
                                // Confirming it then reopens registration, prefilled from
                                // pendingInput.
                                case 2:
                                    statusMsg = this.message;
                                    showDialog = true;
                                    hasConfirm = true;
                                    break;
                                case 3:
                                    statusMsg = this.message;
                                    showDialog = true;
                                    break;
                            }
                        }
                        break;
                    // Loading started from the personal center: the reply text is shown with a
                    // confirm.
                    case 19:
                        statusMsg = this.message;
                        hasConfirm = true;
                        break;
                    // Role query: success moves to state 7, recording 6 as its subState.
                    case 6:
                        switch (this.netState) {
                            case 1:
                                this.canvas.setState((byte) 7, (byte) 6);
                                break;
                            case 3:
                                statusMsg = "获取失败";
                                showDialog = true;
                                break;
                        }
                        break;
                    // Delete: success switches to state 7 and also sets a message for this frame.
                    case 7:
                        switch (this.netState) {
                            case 1:
                                this.canvas.setState((byte) 7, (byte) 9);
                                statusMsg = "删除成功";
                                showDialog = true;
                                break;
                            case 3:
                                statusMsg = "删除失败";
                                showDialog = true;
                                break;
                        }
                        break;
                    // Create role: 2 means the name is taken, 3 is a general failure.
                    case 8:
                        switch (this.netState) {
                            case 1:
                                this.canvas.setState((byte) 7, (byte) 8);
                                break;
                            case 2:
                                statusMsg = "角色名已存在";
                                showDialog = true;
                                break;
                            case 3:
                                statusMsg = "创建失败";
                                showDialog = true;
                                break;
                        }
                        break;
                }
                // Dialog choice: show plus confirm gives type 3, or an enter-game message when
                // netState is 1; show alone gives type 0; confirm alone gives type 1; neither
                // gives a plain message with no buttons.
                if (showDialog && hasConfirm) {
                    if (this.netState == 1) {
                        UiPainter.drawMessage3(graphics, statusMsg, null, "进入游戏");
                    } else {
                        UiPainter.drawDialogByType(graphics, statusMsg, (byte) 3);
                    }
                } else if (showDialog) {
                    UiPainter.drawDialogByType(graphics, statusMsg, (byte) 0);
                } else if (hasConfirm) {
                    UiPainter.drawDialogByType(graphics, statusMsg, (byte) 1);
                } else {
                    UiPainter.drawMessage3(graphics, statusMsg, null, null);
                }
                break;
            }
            // Waits for networkStep to count up to 10, one step per frame, then sends the
            // handshake and shows loading with subState 3.
            case 18: {
                if (this.canvas.networkStep < 10) {
                    this.canvas.networkStep++;
                } else {
                    this.sendHandshake();
                    this.canvas.setState((byte) 9, (byte) 3);
                }
                break;
            }
            case 19:
                this.canvas.drawPersonalCenter(graphics);
                break;

            case 88: { // scrolling
                UiPainter.drawTopBar(noticeText, graphics);

                int centerX = GameUiHelper.centerX;
                int centerY = GameUiHelper.screenHeight - 55;
                int endIdx;

                if (this.listView != null) {
                    // Last visible line, capped at listView.getLineOffset(). With offset 15 and 15
                    // rows, 29 is capped to 20 when the list has 20 lines.
                    endIdx = this.scrollOffset + this.rowsPerPage - 1;
                    endIdx = endIdx > this.listView.getLineOffset() ? this.listView.getLineOffset() : endIdx;
                    this.listView.draw(10, 35, this.scrollOffset, endIdx, graphics, -1, false);

                    // Current page is offset / rows + 1. Total pages round up and are at least 1:
                    // 20 lines at 15 per page give 2, 30 lines give 2, 10 lines give 1.
                    UiPainter.drawNumber(centerX - 10, centerY, this.scrollOffset / this.rowsPerPage + 1, graphics);
                    if (this.listView.getLineOffset() <= this.rowsPerPage) {
                        UiPainter.drawNumber(centerX + 10, centerY, 1, graphics);
                    } else if (this.listView.getLineOffset() % this.rowsPerPage == 0) {
                        UiPainter.drawNumber(centerX + 10, centerY, this.listView.getLineOffset() / this.rowsPerPage, graphics);
                    } else {
                        UiPainter.drawNumber(centerX + 10, centerY, this.listView.getLineOffset() / this.rowsPerPage + 1, graphics);
                    }

                    graphics.setColor(0xFFFFFF);
                    // Short slash drawn between the current and total page numbers.
                    graphics.drawLine(centerX + 0, centerY + 5, centerX + 5, centerY + 0);

                    // The link sits just below the list's last line, at lines * cellWidth + 35
                    // with the same top of 35 as the list. It uses the total line count, not the
                    // last visible line.
                    int linkY = this.listView.getLineOffset() * GameUiHelper.cellWidth + 35;
                    graphics.setColor(0x73D3C8);

                    graphics.drawString(this.linkUrl, 10, linkY, 0);

                    // The rectangle's bottom lies one pixel under the underline row.
                    this.linkBounds[0] = 10;
                    this.linkBounds[1] = linkY;
                    this.linkBounds[2] = 10 + GameUiHelper.smallFont.stringWidth(this.linkUrl);
                    this.linkBounds[3] = linkY + GameUiHelper.cellWidth + 1;

                    if (this.canView) {
                        graphics.setColor(0xFFFF00);
                        graphics.drawLine(10, linkY + GameUiHelper.cellWidth + 1, 10 + GameUiHelper.smallFont.stringWidth(this.linkUrl), linkY + GameUiHelper.cellWidth + 1);
                    }

                }

                // Left soft key agrees (handled in handleKey when textReady); right soft key
                // returns.
                UiPainter.drawBottomLabels("同意", "返回", graphics);
                if (this.canView) {
                    UiPainter.drawCenterBottom("查看", graphics);
                }

                // Both waiting blocks may run in the same frame. Each advances animTick, so the
                // bar then moves two steps per frame.
                if (!this.urlReady) {
                    UiPainter.drawEnergyBar(graphics, this.animTick);
                    this.animTick++;
                    if (this.animTick > 0xFFFFFF) {
                        this.animTick = 0;
                    }
                }

                // Waiting for the -34 acknowledgement. Any nonzero netState also ends the wait.
                if (!this.textReady) {
                    UiPainter.drawEnergyBar(graphics, this.animTick);
                    this.animTick++;
                    if (this.animTick > 0xFFFFFF) {
                        this.animTick = 0;
                    }
                    if (this.netState != 0) {
                        this.textReady = true;
                    }
                }
                break;
            }
        }

        // Drawn last so it covers every state; handleKey dismisses it with -5, -6 or -7.
        if (this.canvas != null && this.canvas.textReady) {
            UiPainter.drawMessage3(graphics, this.message, "确定", null);
        }
    }

    // -------------------------------------------------------
    // Packet / Key / Accessors
    // -------------------------------------------------------

    public final void markNetworkBroken(){
        // Only matters while loading. drawScreen then shows the failure dialog, and the next key
        // returns to the menu.
        if (this.canvas.state == 9) {
            this.netState = 11;
        }
    }

    public final byte[] getPacketBytes() {
        // Bytes written so far to PRIMARY; they are valid only until the next send resets the
        // buffer.
        return ScratchBuffers.PRIMARY.toByteArray();
    }

    public final void handleKey(int key) {
        // While the overlay is up, -5/-6/-7 dismiss it. On menu page 6, -5/-6 also apply
        // selectedOption as currentState and call selectServer. Outside loading (state 9), the key
        // is then swallowed so the screen underneath does not react.
        if (this.canvas.textReady) {
            if (key == -5 || key == -6) {
                if (canvas.state == 1 && canvas.pageIndex == 6){
                    GameUiHelper.currentState = canvas.selectedOption;
                    LoginController.selectServer();
                    canvas.pageIndex = 0;
                }
                message = "";
                canvas.textReady = false;
            }
            if (key == -7) {
                message = "";
                canvas.textReady = false;
            }

            if (canvas.state != 9) {
                return;
            }
        }

        switch (canvas.state) {
            case 1: // main menu
                // Menu input is handled only with no step dialog and mode 0; mode 4 is entered by
                // menu item 3.
                if (loginStep == 0 && canvas.mode == 0) {
                    if (canvas.focusGroup == 0) {
                        if (canvas.pageIndex == 0) {
                            // Keys go to the login panel first; Down past its last row moves to
                            // the menu below it.
                            canvas.scene.setEnabled(false);
                            canvas.scene.handleKey(key);
                            if (key == -2 && canvas.scene.isEnabled()) {
                                canvas.focusGroup = 1;
                                canvas.menuIndex = 0;
                                canvas.scene.leave();
                                canvas.scene.clearFocus();
                                break;
                            }
                            // A step dialog opened by the panel's key handling captures the
                            // remaining confirm and back keys.
                            if (loginStep == 3 || loginStep == 10 || loginStep == 20) {
                                if (key == -7 || key == -5 || key == -6) {
                                    loginStep = 0;
                                }
                                break;
                            }
                            // Confirm acts on the focused element only when focusDirection is 0;
                            // other non-negative directions fall through to clearing focus.
                            if (canvas.scene.focusDirection >= 0) {
                                if (key == -6 || key == -5) {
                                    Widget item;
                                    switch (canvas.scene.focusDirection) {
                                        case 0:
                                            if ((item = canvas.scene.focusedElement()) != null) {
                                                // The element's anchor picks the action: 0 and 1
                                                // open the login alert (type 3), 5 submits the typed
                                                // name and password, and 6 takes the quick entry.
                                                switch (item.anchor) {
                                                    case 0:
                                                    case 1:
                                                        LoginController.showAlert(
                                                                this, this.canvas, (byte) 3, "用户登录");
                                                        break;
                                                    case 5:
                                                        if (loginStep != 0) {
                                                            loginStep = 0;
                                                        } else {
                                                            // An empty name or password shows the step-3 prompt
                                                            // instead of sending.
                                                            if (StringUtil
                                                                            .isEmpty(
                                                                                    canvas.getInputField(0)
                                                                                            .text)
                                                                    || StringUtil.isEmpty(
                                                                            canvas.getInputField(1).text)) {
                                                                loginStep = 3;
                                                            } else {
                                                                GameUiHelper.fieldValues[0] =
                                                                        canvas.getInputField(0).text;
                                                                GameUiHelper.fieldValues[1] =
                                                                        canvas.getInputField(1).text;
                                                                // the remember box (ticked: a mark other than -1)
                                                                AccountScreen.rememberAccount =
                                                                        ((CheckList) canvas.scene.getElement((byte) 2)).marks[0] != -1;
                                                                // The handshake carries the fieldValues just copied
                                                                // from the boxes. The scene is then dropped, so the
                                                                // clearFocus block after this switch is skipped.
                                                                this.sendHandshake();
                                                                this.canvas.setState((byte) 9, (byte) 1);
                                                                this.canvas.scene.clearFocus();
                                                                this.canvas.scene = null;
                                                            }
                                                        }
                                                        break;
                                                    case 6:

                                                        // If isLoggedIn() returns 1, the quick-account flow
                                                        // starts through the notice. Otherwise, when a
                                                        // connection is already up, role info (packet 22) is
                                                        // sent and loading starts.
                                                        if (AccountScreen.isLoggedIn() == 1) {
                                                            autoLogin = true;
                                                            enterLoginFlow();
                                                        } else {
                                                            if (GameUiHelper.isConnected) {
                                                                sendRoleInfo();
                                                                GameUiHelper.isLoggedIn = true;
                                                                this.canvas.setState((byte) 9, (byte) 1);
                                                                this.clearPendingNames();
                                                            }
                                                        }
                                                        break;
                                                }
                                            } else {
                                                // Returns without a focused element, so focus is not
                                                // cleared.
                                                return;
                                            }
                                            break;
                                    }
                                    if (this.canvas.scene != null) {
                                        this.canvas.scene.clearFocus();
                                    }
                                }
                            }
                        }
                    } else {
                        // Up leaves the menu for the login panel.
                        if (key == -1) {
                            canvas.focusGroup = 0;
                            canvas.menuIndex = -1;
                            // Focus lands on panel element 6.
                            canvas.scene.moveTo((byte) 6);
                            break;
                        }

                        byte action;
                        // handleMenuKey returns -1 when the key triggers nothing. getSlotWidth
                        // turns the action into the menu id switched on below.
                        if ((action = canvas.handleMenuKey(key)) != -1) {
                            AccountScreen.isLoggedIn();
                            int menuId = AccountScreen.getSlotWidth(action);
                            switch (menuId) {
                                case 0: // login
                                    autoLogin = false;
                                    this.enterLoginFlow();
                                    break;

                                case 2:
                                    if (GameUiHelper.isConnected) {
                                        sendRoleInfo();
                                        GameUiHelper.isLoggedIn = true;
                                        this.canvas.setState((byte) 9, (byte) 1);
                                        this.clearPendingNames();
                                    }
                                    break;

                                // Mode 4 makes the menu branch ignore keys until mode is 0 again;
                                // the cache generation and repair timer are reset before the
                                // navigator flushes.
                                case 3:
                                    this.canvas.mode = 4;
                                    ResourceCache.cacheGeneration = 0;
                                    this.canvas.repairTimer = 0;
                                    this.navigator.flush();
                                    break;

                                case 4:
                                    this.canvas.setState((byte) 4, (byte) 1);
                                    break;

                                case 6:
                                    // Null lists with the true flag go straight to the navigator.
                                    this.navigator.handleLogin(null, null, true);
                                    break;

                                case 7:
                                    this.canvas.setState((byte) 19, (byte) 1);
                                    break;

                                case 8:
                                    // Shows the step-20 toast, then toggles the server, fetches
                                    // the session and resets the sender state.
                                    loginStep = 20;
                                    LoginController.toggleServer();
                                    LoginController.getSession();
                                    NetworkSender.resetState();
                                    break;
                            }
                        }
                    }
                } else if (loginStep != 0) {
                    // Reached when a step dialog is open or mode is not 0; only step dialogs react
                    // here.
                    switch (key) {
                        case -6:
                        case -5:
                        case -7:
                            loginStep = 0;
                            break;
                    }
                }
                break;
            case 4: // help
                canvas.handleHelpKey(key);
                break;
            case 5: // about
                canvas.handleAboutKey(key);
                break;
            case 9: // loading / downloading
                // Keys are ignored while netState is 0, that is, while the reply is still awaited.
                if (this.netState > 0) {
                    if (this.netState == 11) {
                        // Clearing netState means the next loading attempt starts in the waiting
                        // state again.
                        this.netState = 0;
                        this.canvas.pageIndex = 0;
                        this.canvas.setState((byte) 1, (byte) 9);
                    } else if (this.netState == 20) {
                        switch (key) {
                            case -6:
                            case -5:
                                // Opens the download address taken from the reply's inputText.
                                ImageLoader.openUrl(GameMIDlet.getInstance(), GameUiHelper.inputText);
                                break;
                            case -7:
                                // Continue: if already logged in, marking success lets drawScreen
                                // enter the game; otherwise the parsed lists go to the navigator.
                                if (GameUiHelper.isLoggedIn) {
                                    this.netState = 1;
                                } else {
                                    this.navigator
                                            .handleLogin(this.serverEntries, this.serverSummary, false);
                                }
                                break;
                        }
                    } else if (this.netState == 21) {
                        switch (key) {
                            case -6:
                            case -5:
                                ImageLoader.openUrl(GameMIDlet.getInstance(), GameUiHelper.inputText);
                                break;
                        }
                    } else if (this.canvas.subState == 1) {
                        switch (key) {
                            case -6:
                            case -5:
                                if (this.netState == 4) {
                                    // netState 4 is only set through setNetState; confirming it
                                    // exits the application.
                                    GameMIDlet.getInstance().exit();
                                    return;
                                }
                                if (this.canvas.pageIndex == 1) {
                                    if (this.netState != 1) {
                                        // An error that carried a suggested value prefills the
                                        // registration name with it, once.
                                        if (this.netState == 2 && this.pendingInput != null) {
                                            this.credentials[0] = this.pendingInput;
                                            this.pendingInput = "";
                                        } else {
                                            this.credentials[0] = "";
                                        }
                                        LoginController.showAlert(
                                                this, this.canvas, (byte) 4, "用户注册");
                                        this.canvas.setState((byte) 1, (byte) 9);
                                        this.canvas.pageIndex = 1;
                                    }
                                } else if (this.canvas.pageIndex == 0) {
                                    // Login errors return to the menu, recording 9 as the
                                    // subState.
                                    if (this.netState == 2 || this.netState == 3) {
                                        this.canvas.setState((byte) 1, (byte) 9);
                                    }
                                }
                                break;
                            case -7:
                                if (this.canvas.pageIndex == 1) {
                                    if (this.netState != 1) {
                                        this.credentials[0] = "";
                                        this.credentials[1] = "";
                                        LoginController.showAlert(
                                                this, this.canvas, (byte) 4, "用户注册");
                                        this.canvas.setState((byte) 1, (byte) 9);
                                        this.canvas.pageIndex = 1;
                                    } else {
                                        if (this.netState == 1) {
                                            this.canvas.pageIndex = 0;
                                            this.enterGameAfterLogin();
                                        } else if (this.netState == 3) {
                                            this.canvas.setState((byte) 1, (byte) 9);
                                        }
                                    }
                                }
                                break;
                            default:
                                // -1000 is the "no key" value from pollInput; any real key after
                                // success resets the page.
                                if (key != -1000 && this.netState == 1) {
                                    this.canvas.pageIndex = 0;
                                }
                                break;
                        }
                    } else {
                        // Other subStates return to the state that started the loading.
                        this.canvas.setState(this.canvas.subState, (byte) 9);
                    }
                }
                // Returns so state 9 never falls through to later cases.
                return;
            case 19: // personal center menu
                if (this.canvas.pageIndex == 0) {
                    if (key == -1) {
                        // up
                        if (canvas.selectedOption > 0) {
                            canvas.selectedOption--;
                            this.updateVisibleLines();
                        }
                    } else if (key == -2) {
                        // down
                        if (canvas.selectedOption < canvas.menuItems.length - 1) {
                            canvas.selectedOption++;
                            this.updateVisibleLines();
                        }
                    } else if (key == -3) {
                        // scroll up
                        if (canvas.helpLines.length > Layout.rowCount &&
                                canvas.helpLineEnd > Layout.rowCount) {
                            canvas.helpLineEnd--;
                        }
                    } else if (key == -4) {
                        // scroll down
                        if (canvas.helpLines.length > Layout.rowCount &&
                                canvas.helpLineEnd < canvas.helpLines.length) {
                            canvas.helpLineEnd++;
                        }
                    }

                    if (key == -6 || key == -5) {
                        // select — show confirmation dialogs for each item
                        switch (canvas.selectedOption) {
                            case 0:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 5, canvas.menuItems[0]);
                                break;
                            case 1:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 21, canvas.menuItems[1]);
                                break;
                            case 2:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 28, canvas.menuItems[2]);
                                break;
                            case 3:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 29, canvas.menuItems[3]);
                                break;
                            case 4:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 22, canvas.menuItems[4]);
                                break;
                            case 5:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 23, canvas.menuItems[5]);
                                break;
                            case 6:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 24, canvas.menuItems[6]);
                                break;
                            case 7:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 25, canvas.menuItems[7]);
                                break;
                            case 8:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 26, canvas.menuItems[8]);
                                break;
                            case 9:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 27, canvas.menuItems[9]);
                                break;
                            case 10:
                                LoginController.showAlert(
                                        this, this.canvas, (byte) 30, canvas.menuItems[10]);
                                break;
                        }
                    } else if (key == -7) {
                        // back
                        this.canvas.setState((byte) 1, (byte) 19);
                        this.canvas.pageIndex = 0;
                        this.canvas.selectedOption = 0;
                    }
                }
                break;
            case 88: // scrolling

                // Returns to the state recorded as subState when reply -32 opened this screen.
                if (key == -7) {
                    canvas.setState(canvas.subState, (byte) 88);
                }

                // Agreeing only starts registration once the -34 acknowledgement has set
                // textReady.
                if (key == -6 && this.textReady) {
                    this.startRegistration();
                }

                switch (key) {
                    case -3:
                    case -1:
                        // Previous page, stopping at offset 0.
                        if (this.scrollOffset > 0) {
                            this.scrollOffset -= this.rowsPerPage;
                        }
                        break;
                    case -4:
                    case -2:
                        // Next page only if it starts before the last line. With 20 lines and 15
                        // rows, offset 0 moves to 15, and at 15 it stays because 30 is not below
                        // 20.
                        if (this.scrollOffset + this.rowsPerPage < this.listView.getLineOffset()) {
                            this.scrollOffset += this.rowsPerPage;
                        }
                        break;
                }

                // Key '0' opens the link via platformRequest, on a thread of its own so the key
                // handler does not wait for the platform. Any failure is swallowed and the
                // screen stays as it is.
                if(key == 0x30 && this.canView){
                    try {
                        new PlatformRequestThread((MIDlet) GameMIDlet.getInstance(), this.linkUrl).start();
                        break;
                    }catch (Exception e){

                    }
                }
                break;
        }
    }

    /**
     * Sends role info (packet 22) from fieldValues, marks the session logged in and shows loading
     * with subState 1. isMenuOpen later makes a -1/-6 reply reset menuIndex.
     */
    private void enterGameAfterLogin() {
        this.sendRoleInfo();
        GameUiHelper.isLoggedIn = true;
        this.canvas.setState((byte) 9, (byte) 1);
        this.clearPendingNames();
        GameUiHelper.isMenuOpen = true;
    }

    /**
     * Converts touches into the key codes handleKey understands, returning -1000 when there is
     * none. The scene's focus update goes first, and its key wins in the menu state.
     */
    public final int pollInput() {
        int key = -1000;

        if (canvas.scene != null) {
            key = canvas.scene.updateFocus();
        }

        switch (canvas.state) {
            case 1:
                if (key == -1000) {
                    // Hit area of the menu strip: 104 pixels per item across
                    // equipSlotGroups.length items, 80 high at originY, starting 5 pixels left of
                    // columnCount.
                    int[][] equipSlotGroups = GameUiHelper.equipSlotGroups;
                    if (Input.containsArea(
                            Layout.columnCount - 5,
                            Layout.originY,
                            equipSlotGroups.length * 104,
                            80)) {
                        canvas.focusGroup = 1;
                        if (canvas.scene != null) {
                            canvas.scene.clearFocus();
                            canvas.scene.leave();
                        }

                        // Item under the pointer: pointerX = columnCount + 230 gives 230 / 104 =
                        // 2. Tapping the item already selected returns -5 to confirm it.
                        int i = (Input.pointerX - Layout.columnCount) / 104;
                        if (i == canvas.menuIndex) {
                            key = -5;
                        } else {
                            canvas.menuIndex = i;
                        }
                    } else {
                        // A touch outside the strip, or any scene key, hands focus back to the
                        // panel.
                        canvas.focusGroup = 0;
                        canvas.menuIndex = -1;
                    }
                } else {
                    canvas.focusGroup = 0;
                    canvas.menuIndex = -1;
                }
                break;
            case 4:
                canvas.updateHelpScroll();
                break;
            case 5:
                canvas.updateAboutScroll();
                break;
            case 19: {
                int touchKey = -1000;
                // Left and right hit areas act as up and down. A tap on the list selects an
                // option, and a second tap on the same option confirms with -6.
                if (Input.hitTestLeft()) {
                    touchKey = -1;
                } else if (Input.hitTestRight()) {
                    touchKey = -2;
                } else {
                    // -1 after adding regionSpare means no option was hit.
                    byte tapIdx = (byte) (Input.selectedByTouch(true) + Input.regionSpare);
                    if (tapIdx != -1) {
                        if (tapIdx == canvas.selectedOption) {
                            touchKey = -6;
                        } else {
                            canvas.selectedOption = tapIdx;
                            this.updateVisibleLines();
                        }
                    }
                }
                key = touchKey;
                break;
            }
        }

        return key;
    }

    public final void onMessage(byte[] data) {
        // Each case must read the fields in the server's order; a missed or extra read shifts
        // every later field.
        ScratchBuffers.SECONDARY.setData(data, data.length);
        byte type = ScratchBuffers.SECONDARY.readByte();
        switch (type) {
            // Quick-account reply. Subtype 1 stores the name and password, parses the server list
            // and enters the game at once. Other subtypes carry a message first, followed by
            // subtype-specific fields.
            case -39: {
                byte subType;
                if ((subType = ScratchBuffers.SECONDARY.readByte()) == 1) {
                    GameUiHelper.isConnected = true;
                    if (++retryCount > 127) retryCount = 127;
                    GameUiHelper.fieldValues[0] = ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.fieldValues[1] = ScratchBuffers.SECONDARY.readString();
                    this.loadServerList();
                    this.netState = 1;
                    this.canvas.pageIndex = 0;
                    this.enterGameAfterLogin();
                } else {
                    GameUiHelper.isConnected = false;
                    this.message = ScratchBuffers.SECONDARY.readString();

                    // The download prompt still parses the lists, so choosing to continue can hand
                    // them to the navigator.
                    if (subType == 2) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 20;
                        this.loadServerList();
                    } else if (subType == 3) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 21;
                    } else if (subType == 4) {
                        this.pendingInput = ScratchBuffers.SECONDARY.readString();
                        this.netState = 2;
                    } else if (subType == 0) {
                        this.canvas.textReady = true;
                        this.netState = 3;
                    }
                }
                break;
            }
            // Acknowledgement of packet 34. It enables agreeing in state 88; without a list,
            // registration starts immediately.
            case -34:
                this.busy = false;
                ScratchBuffers.SECONDARY.readByte();
                this.textReady = true;
                if (!this.hasScrollList) {
                    this.startRegistration();
                }
                break;
            case -33:
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                this.netState = 1;
                break;
            // Field order: title, list text, link host.
            case -32: { // noticeText
                this.loginStep = 0;
                this.noticeText = ScratchBuffers.SECONDARY.readString();
                String scrollAndCodes = ScratchBuffers.SECONDARY.readString();
                // A leading space in the list text marks "no list"; otherwise the notice screen
                // opens.
                if (scrollAndCodes.charAt(0) == ' ') {
                    this.hasScrollList = false;
                } else {
                    this.hasScrollList = true;
                    // back returns to the state the loading (9) was started from
                    this.canvas.setState((byte) 88, this.canvas.subState);
                    this.listView = new ListModel(scrollAndCodes, 2, (short) (GameUiHelper.screenWidth - 12));
                }
                this.linkUrl = "http://" + ScratchBuffers.SECONDARY.readString();
                this.urlReady = true;
                this.textReady = false;
                // Acknowledges with an empty packet 34, which the server answers with -34.
                ScratchBuffers.PRIMARY.reset();
                LoginController.getSession().enqueue((byte) 34);
                break;
            }
            // Replies -31 to -26 share one layout: one byte skipped, then a message shown in the
            // overlay.
            case -31:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            case -30:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            case -29:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            case -28:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            case -27:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            case -26:
                ScratchBuffers.SECONDARY.readByte();
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                break;
            // Subtype 0 re-sends the handshake as a logged-out user. Subtype 2 is a download
            // prompt that also carries connection settings, 1 carries the settings with success,
            // and 3 is a download prompt alone.
            case -22: {
                byte subType;
                if ((subType = ScratchBuffers.SECONDARY.readByte()) == 0) {
                    ScratchBuffers.SECONDARY.readString();
                    this.netState = 2;
                    GameUiHelper.isLoggedIn = false;
                    sendHandshake();
                    this.canvas.setState((byte) 9, (byte) 1);
                } else if (subType == 2) {
                    this.message = ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.isRankVisible = ScratchBuffers.SECONDARY.readBoolean();
                    GameUiHelper.fieldValues[2] = Integer.toString(ScratchBuffers.SECONDARY.readInt());
                    GameUiHelper.sortMode = ScratchBuffers.SECONDARY.readByte();
                    ConnectionConfig.url = "socket://" + ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.focusedIndex = ScratchBuffers.SECONDARY.readInt();
                    GameUiHelper.defaultTexts[0] = Integer.toString(GameUiHelper.focusedIndex);
                    this.netState = 20;
                } else if (subType == 1) {
                    GameUiHelper.isRankVisible = ScratchBuffers.SECONDARY.readBoolean();
                    GameUiHelper.fieldValues[2] = Integer.toString(ScratchBuffers.SECONDARY.readInt());
                    GameUiHelper.sortMode = ScratchBuffers.SECONDARY.readByte();
                    ConnectionConfig.url = "socket://" + ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.focusedIndex = ScratchBuffers.SECONDARY.readInt();
                    GameUiHelper.defaultTexts[0] = Integer.toString(GameUiHelper.focusedIndex);
                    this.netState = 1;
                } else if (subType == 3) {
                    this.message = ScratchBuffers.SECONDARY.readString();
                    GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                    this.netState = 21;
                }
                break;
            }
            case -21:
            case -20:
                // The message is shown in the overlay, and success lets the loading screen move
                // on.
                this.message = ScratchBuffers.SECONDARY.readString();
                this.canvas.textReady = true;
                this.netState = 1;
                break;
            case -17:
            // Error 2 with a message but without the overlay flag, so the loading dialog shows it.
            case -14:
                ScratchBuffers.SECONDARY.readByte();
                this.netState = 2;
                this.message = ScratchBuffers.SECONDARY.readString();
                break;
            case -16:
            case -8: {
                byte loadSubType;
                // Success stores sortMode (an int narrowed to a byte) and the socket address.
                if ((loadSubType = ScratchBuffers.SECONDARY.readByte()) == 1) {
                    GameUiHelper.sortMode = (byte) ScratchBuffers.SECONDARY.readInt();
                    ConnectionConfig.url =
                            "socket://" + ScratchBuffers.SECONDARY.readString();
                    this.netState = 1;
                } else {
                    this.message = ScratchBuffers.SECONDARY.readString();
                    if (loadSubType == 2) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 20;
                        this.loadServerList();
                    } else if (loadSubType == 3) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 21;
                    } else {
                        this.netState = 2;
                    }
                }
                break;
            }
            // Registration reply. Success sends packet 2 with the name and password the server
            // assigned; failure clears the credentials and reopens the registration dialog.
            case -13: {
                byte regSubType;
                if ((regSubType = ScratchBuffers.SECONDARY.readByte()) == 1) {
                    GameUiHelper.isConnected = true;
                    this.credentials[0] = ScratchBuffers.SECONDARY.readString();
                    this.credentials[1] = ScratchBuffers.SECONDARY.readString();
                    this.sendCreateRole(
                            this.credentials[0], this.credentials[1], "", (byte) 0, "");
                } else {
                    GameUiHelper.isConnected = false;
                    ScratchBuffers.SECONDARY.readString();
                    this.credentials[0] = "";
                    this.credentials[1] = "";
                    LoginController.showAlert(this, this.canvas, (byte) 4, "注册账号");
                }
                break;
            }
            case -9:
                break;
            case -7:
            // Login reply. Success remembers the name from the last sendCreateRole as
            // lastLoginName, copies the credentials into fieldValues and parses the server list.
            case -2: {
                byte subType;
                if ((subType = ScratchBuffers.SECONDARY.readByte()) == 1) {
                    if (++retryCount > 127) retryCount = 127;
                    lastLoginName = this.userName;
                    GameUiHelper.fieldValues[0] = this.credentials[0];
                    GameUiHelper.fieldValues[1] = this.credentials[1];
                    this.loadServerList();
                    this.netState = 1;
                } else {
                    this.message = ScratchBuffers.SECONDARY.readString();
                    if (subType == 2) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 20;
                        this.loadServerList();
                    } else if (subType == 3) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.netState = 21;
                    } else if (subType == 4) {
                        this.pendingInput = ScratchBuffers.SECONDARY.readString();
                        this.netState = 2;
                    } else if (subType == 0) {
                        this.canvas.textReady = true;
                        this.netState = 3;
                    }
                }
                break;
            }
            case -6:
            // The outcome is parked in pendingState. With accessLevel 0, packet 23 is sent first
            // and reply 23 applies the outcome; otherwise it is applied here.
            case -1: {
                byte loginSubType;
                if ((loginSubType = ScratchBuffers.SECONDARY.readByte()) == 1) {
                    this.loadServerList();
                    this.pendingState = 1;
                    if (GameUiHelper.isMenuOpen) {
                        this.canvas.menuIndex = 0;
                    }
                    this.navigator.handleLogin(this.serverEntries, this.serverSummary, false);
                } else {
                    this.message = ScratchBuffers.SECONDARY.readString();
                    if (loginSubType == 2) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.loadServerList();
                        this.pendingState = 20;
                    } else if (loginSubType == 3) {
                        GameUiHelper.inputText = ScratchBuffers.SECONDARY.readString();
                        this.pendingState = 21;
                    } else if (loginSubType == 0) {
                        this.pendingState = 2;
                    }
                }
                if (GameUiHelper.accessLevel == 0) {
                    ScratchBuffers.PRIMARY.reset();
                    ScratchBuffers.PRIMARY.writeBoolean(true);
                    String platform;
                    if ((platform = System.getProperty("microedition.platform")) != null) {
                        ScratchBuffers.PRIMARY.writeString(platform);
                    } else {
                        ScratchBuffers.PRIMARY.writeString("null");
                    }
                    ScratchBuffers.PRIMARY.writeByte((byte) 0x46);
                    String ver;
                    ver = GameUiHelper.getVersion();
                    // The version loses its last two characters and gains the constant's digits
                    // and "#name". For example, "2.0.1" becomes "2.0" followed by those digits,
                    // then "#" and fieldValues[0].
                    ver = ver.substring(0, ver.length() - 2);
                    ver = ver + 10122117;
                    ver = ver + "#" + GameUiHelper.fieldValues[0];
                    ScratchBuffers.PRIMARY.writeString(ver);
                    ScratchBuffers.PRIMARY.writeString(GameUiHelper.statusText);
                    // The channel string is appended after statusText, before the enqueue.
                    this.sendChannelInfo();
                    LoginController.getSession().enqueue((byte) 23);
                } else {
                    if (this.pendingState != -1) {
                        this.netState = this.pendingState;
                    }
                    this.pendingState = -1;
                }
                break;
            }
            case -5:
                ScratchBuffers.SECONDARY.readByte();
                break;
            case 23:
                // Answer to packet 23: stores statusText and applies the outcome held since the
                // -1/-6 reply.
                GameUiHelper.statusText = ScratchBuffers.SECONDARY.readString();
                this.netState = this.pendingState;
                break;
            case 24:
                // 1 skips two strings and sends an empty packet 9; anything else returns to the
                // menu, recording 16 as the subState.
                if (ScratchBuffers.SECONDARY.readByte() == 1) {
                    ScratchBuffers.SECONDARY.readString();
                    ScratchBuffers.SECONDARY.readString();
                    ScratchBuffers.PRIMARY.reset();
                    LoginController.getSession().enqueue((byte) 9);
                } else {
                    this.canvas.setState((byte) 1, (byte) 16);
                    break;
                }
                break;
        }
    }

    /**
     * Reads the server list after a rank flag and an int. It must run right where a reply carries
     * these fields, because it consumes them from SECONDARY.
     */
    private void loadServerList() {
        GameUiHelper.isRankVisible = ScratchBuffers.SECONDARY.readBoolean();
        GameUiHelper.fieldValues[2] = String.valueOf(ScratchBuffers.SECONDARY.readInt());
        // Without the remember box, saveUserInfo runs with the name and password blanked and then
        // restored. They stay in memory for later packets without being saved.
        if (AccountScreen.rememberAccount) {
            ResourceCache.saveUserInfo();
        } else {
            String name = GameUiHelper.fieldValues[0];
            String password = GameUiHelper.fieldValues[1];
            GameUiHelper.fieldValues[0] = "";
            GameUiHelper.fieldValues[1] = "";
            ResourceCache.saveUserInfo();
            GameUiHelper.fieldValues[0] = name;
            GameUiHelper.fieldValues[1] = password;
        }
        int count = ScratchBuffers.SECONDARY.readInt();
        Vector entries = new Vector();
        Vector summaries = new Vector();
        // A read failure or a bad status index ends the loop quietly, keeping the rows parsed so
        // far. A count of 0 or less yields empty arrays rather than null.
        try {
            for (int i = 0; i < count; i++) {
                int serverId = ScratchBuffers.SECONDARY.readInt();
                String serverName = ScratchBuffers.SECONDARY.readString();
                String serverVer = ScratchBuffers.SECONDARY.readString();
                byte enable = ScratchBuffers.SECONDARY.readByte();
                byte online = ScratchBuffers.SECONDARY.readByte();
                String statusDesc = ScratchBuffers.SECONDARY.readString();
                String[] entry = new String[6];
                String[] summary = new String[3];
                entry[0] = String.valueOf(serverId);
                entry[1] = serverName;
                entry[2] = serverVer;
                entry[3] = this.statusLabels[enable];
                entry[4] = String.valueOf(online);
                entry[5] = statusDesc;
                summary[0] = serverName;
                summary[1] = String.valueOf(online);
                summary[2] = this.statusLabels[enable];
                entries.addElement(entry);
                summaries.addElement(summary);
            }
        } catch (Exception ex) {
        }
        // Both arrays get the same length, since each loop pass adds one entry and one summary.
        this.serverEntries = new String[entries.size()][];
        this.serverSummary =
                new String[entries.size()][];
        for (int i = 0; i < this.serverEntries.length; i++) {
            this.serverEntries[i] = (String[]) entries.elementAt(i);
            this.serverSummary[i] = (String[]) summaries.elementAt(i);
        }
    }

    /**
     * Drops references and releases the canvas; any later call that touches canvas fails.
     */
    public final void release() {
        this.serverEntries = null;
        this.serverSummary = null;
        this.credentials = null;
        this.linkBounds = null;
        this.linkUrl = null;

        this.userName = null;
        this.pendingInput = null;
        this.listView = null;
        this.canvas.release();
        this.navigator = null;
        this.canvas = null;
    }

    // -------------------------------------------------------
    // Misc internal methods
    // -------------------------------------------------------

    public final void onShow() {
        // Back to the menu, recording the previous state as its subState and asking the canvas to
        // reset.
        this.canvas.needsReset = true;
        this.canvas.setState((byte) 1, this.canvas.state);
    }

    public final void reload() {
        // Loading is shown with subState -9 before the handshake is queued.
        this.canvas.setState((byte) 9, (byte) -9);
        this.sendHandshake();
    }

    public final String[] getCredentials() {
        // Returns the live array, so a caller's writes change this screen's credentials.
        return this.credentials;
    }

    /**
     * Three stages: fetch the notice (packet 32) if there is none yet, show the notice list if one
     * arrived, or go straight to registration. Reply -32 or -34 then continues the chain.
     */
    private void enterLoginFlow() {
        this.animTick = 0;
        if (!this.urlReady) {
            ScratchBuffers.PRIMARY.reset();
            LoginController.getSession().enqueue((byte) 32);
            this.canvas.setState((byte) 9, this.canvas.state);
        } else if (this.hasScrollList) {
            this.canvas.setState((byte) 88, this.canvas.state);
        } else {
            this.startRegistration();
        }
    }

    private void startRegistration() {
        // Page 1 makes loading and key handling treat replies as registration results.
        this.canvas.pageIndex = 1;

        if (autoLogin) {
            // Quick-account packet 39: currentState, four fixed bytes, clientId, retryCount
            // (followed by lastLoginName when it is not 0), versionCode, statusText, a zero byte
            // and an empty string.
            ScratchBuffers.PRIMARY.reset();
            ScratchBuffers.PRIMARY.writeInt(GameUiHelper.currentState);
            ScratchBuffers.PRIMARY.writeByte((byte) 1);
            ScratchBuffers.PRIMARY.writeByte((byte) 2);
            ScratchBuffers.PRIMARY.writeByte((byte) 2);
            ScratchBuffers.PRIMARY.writeByte((byte) 70);
            ScratchBuffers.PRIMARY.writeString(GameUiHelper.clientId);
            ScratchBuffers.PRIMARY.writeByte(retryCount);
            if (retryCount != 0) {
                ScratchBuffers.PRIMARY.writeString(lastLoginName);
            }
            ScratchBuffers.PRIMARY.writeInt(GameUiHelper.versionCode);
            ScratchBuffers.PRIMARY.writeString(GameUiHelper.statusText);
            ScratchBuffers.PRIMARY.writeByte((byte) 0);
            ScratchBuffers.PRIMARY.writeString("");
            LoginController.getSession().enqueue((byte) 39);
            this.canvas.setState((byte) 9, this.canvas.state);
        } else {
            this.credentials[0] = "";
            this.credentials[1] = "";
            LoginController.showAlert(this, this.canvas, (byte) 4, "注册账号");
        }
    }

    private void updateVisibleLines() {
        // Wraps the selected option's help text at width 220 and shows at most rowCount lines at
        // first. For example, 12 lines with rowCount 8 show 8.
        this.canvas.helpLines =
                StringUtil.wrap(this.canvas.accountHelpTexts[this.canvas.selectedOption], 220);
        if (this.canvas.helpLines.length > Layout.rowCount) {
            this.canvas.helpLineEnd = Layout.rowCount;
        } else {
            this.canvas.helpLineEnd = this.canvas.helpLines.length;
        }
    }

    public final void sendCredentials(String user, String pass) {
        // Packet 21: the four fixed bytes, then user and pass.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeString(user);
        ScratchBuffers.PRIMARY.writeString(pass);
        LoginController.getSession().enqueue((byte) 21);
    }

    public final void sendBindRequest(String qqid, String pinzi) {
        // Packet 33 uses the same layout as packet 21.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeString(qqid);
        ScratchBuffers.PRIMARY.writeString(pinzi);
        LoginController.getSession().enqueue((byte) 33);
    }

    // Packet 31
    public final void sendRegisterRequest(String playerName, String password, String email,
                                          String extra, byte gender, String inviteCode) {
        // Field order: name, password, email, extra, gender byte, invite code.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(playerName);
        ScratchBuffers.PRIMARY.writeString(password);
        ScratchBuffers.PRIMARY.writeString(email);
        ScratchBuffers.PRIMARY.writeString(extra);
        ScratchBuffers.PRIMARY.writeByte(gender);
        ScratchBuffers.PRIMARY.writeString(inviteCode);
        LoginController.getSession().enqueue((byte) 31);
    }

    // Fills both login text boxes
    public final void setLoginFields(String password, String realName) {
        // The first argument goes to field 0 and the first box, the second to field 1 and the
        // second box; focus then moves to panel element 5.
        GameUiHelper.fieldValues[0] = password;
        GameUiHelper.fieldValues[1] = realName;
        this.canvas.getInputField(0).setTextAndNotify(password, true);
        this.canvas.getInputField(1).setTextAndNotify(realName, false);
        this.canvas.scene.moveTo((byte) 5);
    }

    // Packet 29
    public final void sendChangePassword(String currentPassword, String newPassword, String confirmPassword) {
        // Three strings in argument order.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(currentPassword);
        ScratchBuffers.PRIMARY.writeString(newPassword);
        ScratchBuffers.PRIMARY.writeString(confirmPassword);
        LoginController.getSession().enqueue((byte) 29);
    }

    // Packet 30
    public final void sendSelectRole(String playerName, String extra) {
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(playerName);
        ScratchBuffers.PRIMARY.writeString(extra);
        LoginController.getSession().enqueue((byte) 30);
    }

    // Packet 14 with mode 0
    public final void startLogin(String user, String pass, String qqbind, byte intPin) {
        // Packet 14 with mode 0; intPin is not sent. Loading uses subState 1, so the login page
        // branch handles the reply.
        sendLoginRecord(user, pass, qqbind, (byte) 0);
        this.canvas.setState((byte) 9, (byte) 1);
    }

    // Packet 14 with mode 1
    public final void startRegister(String user, String pass, String extra, byte mode) {
        // Loading uses subState 19, so drawScreen shows the reply text with a confirm.
        sendLoginRecord(user, pass, extra, (byte) 1);
        this.canvas.setState((byte) 9, (byte) 19);
    }

    // Packet 27
    public final void sendQuery(String serverId, String extra, String serverName) {
        // Three strings in argument order.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(serverId);
        ScratchBuffers.PRIMARY.writeString(extra);
        ScratchBuffers.PRIMARY.writeString(serverName);
        LoginController.getSession().enqueue((byte) 27);
    }

    // Packet 28
    public final void sendDelete(String playerName, String extra) {
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(playerName);
        ScratchBuffers.PRIMARY.writeString(extra);
        LoginController.getSession().enqueue((byte) 28);
    }

    // Packet 26
    public final void sendRequest(String serverName, byte statusCode) {
        // A name string followed by one status byte.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeString(serverName);
        ScratchBuffers.PRIMARY.writeByte(statusCode);
        LoginController.getSession().enqueue((byte) 26);
    }

    // Packet 20
    public final void sendLoginRequest(String user, String pass, String platform) {
        // Packet 20: the four fixed bytes, then user, pass and platform.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeString(user);
        ScratchBuffers.PRIMARY.writeString(pass);
        ScratchBuffers.PRIMARY.writeString(platform);
        LoginController.getSession().enqueue((byte) 20);
    }

    // Packet 2, also stores the token string
    public final void sendCreateRole(String user, String pass, String nick,
                               byte gender, String extra) {
        // Stores the credentials and userName, so a later -2/-7 reply can copy them into
        // fieldValues and lastLoginName.
        this.credentials[0] = user;
        this.credentials[1] = pass;
        ScratchBuffers.PRIMARY.reset();
        // Same head as packet 39 up to versionCode; then user, pass, statusText, nick, gender,
        // extra and the channel string.
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.currentState);
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.clientId);
        ScratchBuffers.PRIMARY.writeByte(retryCount);
        if (retryCount != 0) {
            ScratchBuffers.PRIMARY.writeString(lastLoginName);
        }
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.versionCode);
        this.userName = user;
        ScratchBuffers.PRIMARY.writeString(user);
        ScratchBuffers.PRIMARY.writeString(pass);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.statusText);
        ScratchBuffers.PRIMARY.writeString(nick);
        ScratchBuffers.PRIMARY.writeByte(gender);
        ScratchBuffers.PRIMARY.writeString(extra);
        this.sendChannelInfo();
        tokenString = "token=" + ImageLoader.nextToken();
        LoginController.getSession().enqueue((byte) 2);
        // state is forced to 1 before setState, so loading records subState 1 whatever screen was
        // showing.
        this.canvas.state = 1;
        this.canvas.setState((byte) 9, this.canvas.state);
    }

    public final void sendHandshake2() {
        // Only asks the navigator to repaint; nothing is sent.
        this.navigator.repaint();
    }

    public final void handleLoginFailure() {
        // Resets the page and, if loading, returns to the state that started it.
        this.canvas.pageIndex = 0;
        if (this.canvas.state == 9) {
            this.canvas.setState(this.canvas.subState, (byte) 9);
        }
    }

    /**
     * Packet 14: the mode byte, then the three strings.
     */
    private static void sendLoginRecord(String val1, String val2, String val3, byte mode) {
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeByte(mode);
        ScratchBuffers.PRIMARY.writeString(val1);
        ScratchBuffers.PRIMARY.writeString(val2);
        ScratchBuffers.PRIMARY.writeString(val3);
        LoginController.getSession().enqueue((byte) 14);
    }

    /**
     * Appends one string of nine '#'-terminated fields to PRIMARY without resetting it. It must be
     * called after a packet's other fields and before enqueue. The fields are taken from slots 2,
     * 1, 0, 3, 4, 5, 4, 5 and 5.
     */
    private static void sendChannelInfo() {
        String[] platformInfo = new String[6];
        platformInfo[0] = "11111";
        platformInfo[1] = "222";
        if (platformInfo[1] == null) {
            platformInfo[1] = "*******";
        }
        platformInfo[2] = "333";
        platformInfo[3] = "444";
        platformInfo[4] = "555";
        platformInfo[5] = "666";
        StringBuffer buf = new StringBuffer();
        buf.append(platformInfo[2] + "#")
                .append(platformInfo[1] + "#")
                .append(platformInfo[0] + "#")
                .append(platformInfo[3] + "#")
                .append(platformInfo[4] + "#")
                .append(platformInfo[5] + "#")
                .append(platformInfo[4] + "#")
                .append(platformInfo[5] + "#")
                .append(platformInfo[5] + "#");
        ScratchBuffers.PRIMARY.writeString(buf.toString());
    }

    private void sendRoleInfo() {
        // Packet 22 uses the same layout as the handshake below.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.currentState);
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.versionCode);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.fieldValues[0]);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.fieldValues[1]);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.statusText);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.clientId);
        this.sendChannelInfo();
        LoginController.getSession().enqueue((byte) 22);
    }

    private void sendHandshake() {
        // Packet 1: currentState, four fixed bytes, versionCode, name and password from
        // fieldValues, statusText, clientId and the channel string.
        ScratchBuffers.PRIMARY.reset();
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.currentState);
        ScratchBuffers.PRIMARY.writeByte((byte) 1);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 2);
        ScratchBuffers.PRIMARY.writeByte((byte) 70);
        ScratchBuffers.PRIMARY.writeInt(GameUiHelper.versionCode);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.fieldValues[0]);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.fieldValues[1]);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.statusText);
        ScratchBuffers.PRIMARY.writeString(GameUiHelper.clientId);
        this.sendChannelInfo();
        LoginController.getSession().enqueue((byte) 1);
    }

    private void clearPendingNames() {
        // Clears the canvas user name once loading has started.
        this.canvas.userName = null;
        this.canvas.userName = null;
    }


    public final void setNetState(byte state) {
        // Lets other code set the outcome; for example, 4 makes the loading screen's confirm key
        // exit.
        this.netState = state;
    }

    public final void drawCurrent(Graphics graphics){
        this.canvas.drawOverlay(graphics);
    }

    public static String getToken() {
        // Stays "" until sendCreateRole first runs.
        return tokenString;
    }
}
