/*
 * Runs the character list and character creation screen as a mode machine: setMode switches mode
 * and subMode and clears dialogState, handleKey and pollInput turn keys and touches into actions
 * for the current mode, and paint draws that mode and also performs some mode changes once a reply
 * has set dialogState. Requests are written into the shared dataWriter, which is rewound before
 * each one, and sent through packetSender. onNetworkResult parses replies from dataReader into
 * roleList, roleSlots and the hair and face tables. Text entry goes through NameInputForm or the
 * shared TextEditor, which report back through setText and returnToScreen, and release and
 * leaveScreen free what the screen loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.Catalog;

/**
 * Serves as the shared TextEditor's listener in mode 12 and as the owner of its NameInputForm
 * dialogs; the only static field is roleCreated, though several methods write GameUiHelper
 * statics.
 */
public final class RoleSelectScreen implements KeyHandler {
    /**
     * Animations acquired from ResourceCache under the keys "2013" and "2014" when mode 8 starts
     * and released in leaveScreen; paint draws each only once isLoaded reports true.
     */
    private Sprite hairSprite;
    private Sprite faceSprite;
    /**
     * Current frames of the two sprites, advanced once per painted creation frame and wrapped to 0
     * when they reach the sprite's getFrameType(0) value.
     */
    private int hairFrame;
    private int faceFrame;
    /**
     * Creation title art: bottomNameImage holds six equal-width columns, one per occupation, drawn
     * over createBottomImage.
     */
    private Image createBottomImage;
    private Image bottomNameImage;
    /**
     * Role-card art loaded in the constructor; occupationStrImage holds two 15-pixel glyphs per
     * occupation type, 30 pixels apart.
     */
    private Image occupationStrImage;
    private Image occupationFrameImage;
    /**
     * Editor obtained from ChatManager and shared with other screens, so setMode(12) points its
     * listener at this screen and resetInput disables it again.
     */
    private TextEditor textInput;
    /**
     * Reply state for the waiting dialog: setMode clears it to 0, which paint shows as loading,
     * and onNetworkResult sets a result, -1 only from reply 20. A positive value means different
     * things per subMode; 6 under subMode 7, for example, is the rename success prompt.
     */
    private volatile int dialogState = 0;
    /**
     * Graphics of the frame being painted, kept so helpers such as drawOptionLabel can draw; only
     * meaningful during paint.
     */
    private Graphics g;
    private MenuList popupMenu;
    /**
     * Last key passed to handleKey; -1000 is the same no-input value that pollInput returns.
     */
    private volatile int lastKey = -1000;
    /**
     * Counts 0 to 10 in paint and wraps, so the caret, drawn when it equals 2, shows on one frame
     * out of eleven.
     */
    private byte blinkTimer = 0;
    /**
     * Emptied when reply 20 arrives and dropped in release.
     */
    private Vector tempList = new Vector(3);
    /**
     * Number of existing characters, set by reply 20 and adjusted by the creation and delete
     * replies; when it is 0, backing out of creation leaves the screen instead of returning to the
     * list.
     */
    private int roleCount = 0;
    // 7 role list, 8 role creation, 9 waiting/result dialog, 11 status message, 12 delete confirmation
    private byte mode = 9;
    /**
     * Mode that led here or that a result belongs to; in mode 9 it chooses the message table and
     * where confirming goes, such as subMode 8 for creation results and 7 for rename and delete.
     */
    private byte subMode = 9;
    private int actionCount = 0;
    /**
     * Buffers owned by GameApp: dataReader must be positioned at a reply body when onNetworkResult
     * runs, and dataWriter is rewound before every request.
     */
    private PacketBuffer dataReader;
    private PacketBuffer dataWriter;
    private ConnectionConfig packetSender;
    GameApp game;
    /**
     * Creation templates from reply 18, two per occupation stored at occupation*2+gender, so
     * occupation 3 with gender 1 sits at index 7.
     */
    private CellAnimator[] roleSlots;
    /**
     * Five-entry carousel built by layoutVisibleRoles; entry 2 is the selected template and
     * entries 0, 1, 3 and 4 are its same-gender neighbours.
     */
    private CellAnimator[] visibleRoles;
    /**
     * Animation ids played in turn on the centre template; animIndex -1 means not started and a
     * value past the end makes paint fall back to the idle pose.
     */
    private byte[] animFrames = { 0, 9, 10, 11, 12, 7 };
    private byte animIndex = -1;
    /**
     * Set to 1 when the typed confirmation is wrong; paint then shows a hint for seven frames and
     * clears it.
     */
    private int deleteHint = 0;
    /**
     * Id sent with the delete request, copied from role.index when deletion starts.
     */
    int roleIdToDelete = 0;
    /**
     * False while a NameInputForm or the chat panel is shown; paint then draws nothing and only
     * counts down resumeTimer.
     */
    private boolean active = true;
    /**
     * Text drawn by the mode 11 dialog.
     */
    private String statusText = "";
    /**
     * Focused creation field: 0 occupation, 1 gender, 2 hair, 3 name; handleKey also treats 5 as
     * the face field. The up and down keys cycle through 0 to 3.
     */
    private byte focusIndex = 0;
    /**
     * Chosen occupation, 0 to 5, indexing occupationDescriptions, wrappedDescriptions, the title
     * image column and roleSlots.
     */
    private byte occupationIndex;
    /**
     * 0 selects the primary hair and face tables and any other value the secondary ones; it is
     * also the low bit of the roleSlots index.
     */
    private byte genderIndex = 1;
    /**
     * Positions in the current gender's face and hair tables; updateAllRoles resets them to 0 when
     * out of range.
     */
    private byte faceIndex;
    private byte hairIndex;
    /**
     * Name sent in the creation request; reply 18 supplies its starting value and the name form
     * edits it.
     */
    String roleName = "";
    /**
     * Descriptions wrapped to 340 pixels when mode 8 starts, one array of lines per occupation.
     */
    private String[][] wrappedDescriptions;
    private Image arrowImage;
    private Image roleGroundImage;
    /**
     * Description panel centred horizontally: the shift binds after the subtraction, so a
     * 640-pixel screen gives (640-360)>>1 = 140. Initialisers run in order, so each width is set
     * before its x uses it, and screenWidth is read once at construction.
     */
    private int panelWidth = 360;
    private int panelX = GameUiHelper.screenWidth - this.panelWidth >> 1;
    private int panelY = 10;
    private int panelHeight = 85;
    /**
     * Carousel frame, 480 by 117 at y 93; pollInput treats a touch on its left or right half as
     * previous or next occupation.
     */
    private int frameWidth = 480;
    private int frameHeight = 117;
    private int frameX = GameUiHelper.screenWidth - this.frameWidth >> 1;
    private int frameY = 93;
    /**
     * Name, gender and hair panel at y 93+117-3 = 207, overlapping the frame by three pixels;
     * pollInput derives its row hit areas from the same x and y as paint's rows.
     */
    private int namePanelWidth = 360;
    private int namePanelHeight = 125;
    private int namePanelX = GameUiHelper.screenWidth - this.namePanelWidth >> 1;
    private int namePanelY = this.frameY + this.frameHeight - 3;
    /**
     * Six descriptions indexed by occupationIndex; the count six is also written into setMode and
     * the occupation key handling, so all three must agree.
     */
    private String[] occupationDescriptions = new String[] {
            "外功伤害，具有较好的攻击和防御，拥有自我治疗能力。",
            "外功伤害，超高的爆发能力和灵活性，防守较弱。",
            "外功伤害，攻守兼备，拥有最强的防守能力和持续作战能力。",
            "内功伤害，最好的团队辅助，有较好的攻击伤害，拥有一定治疗能力。",
            "内功伤害，拥有最好的治疗能力，具备一定的攻击伤害。",
            "内功伤害，超高的持续伤害和爆发能力，防守较弱。 "
    };
    /**
     * Description scroll in half pixels: paint lowers it by 2 per frame and draws at half its
     * value, so text moves one pixel per frame.
     */
    private int scrollOffset = 0;
    /**
     * Character slots with null where empty; reply 20 fills four entries and the delete reply
     * keeps the length, which drawRoleList and the card hit test rely on.
     */
    private Vector roleList = new Vector();
    /**
     * Highlighted slot in roleList, 0 to 3.
     */
    private byte selectedRole = 0;
    /**
     * Sub-state of mode 7: 0 browsing cards, 1 popup menu open, 2 roster-full dialog, 3
     * name-not-valid dialog.
     */
    byte uiState = 0;
    /**
     * Card layout written by drawRoleList on each paint and read by pollInput, so touch hit
     * testing uses the last painted geometry.
     */
    private int cardOriginX;
    private int cardOriginY;
    private int cardWidth;
    private int cardHeight;
    private int cardGap;
    /**
     * Menu for an ordinary character; item positions equal handleRoleAction's actions: 0 enter, 1
     * delete, 2 create.
     */
    private String[] roleMenuItems = new String[] { "进入游戏", "删除角色", "创建角色" };
    /**
     * Menu used when role.visible is set; the extra first item shifts positions to rename, enter,
     * delete and create, which handleKey interprets itself.
     */
    private String[] nameMenuItems = new String[] { "修改名称", "进入游戏", "删除角色", "创建角色" };
    /**
     * Set when the creation reply reports success; being static, it outlives this screen instance.
     */
    static boolean roleCreated;
    /**
     * Hair and face tables from reply 18, each in a primary and a secondary set chosen by
     * genderIndex. Codes go into the creation request, ids serve as cell ids and ResourceCache
     * keys, and names are shown; the three arrays of one set share indexes.
     */
    private short[] hairPrimaryIds;
    private short[] hairSecondaryIds;
    private short[] hairPrimaryCodes;
    private short[] hairSecondaryCodes;
    private String[] hairNames;
    private String[] hairSecondaryNames;
    private short[] facePrimaryIds;
    private short[] faceSecondaryIds;
    private short[] facePrimaryCodes;
    private short[] faceSecondaryCodes;
    private String[] faceNames;
    private String[] faceSecondaryNames;
    /**
     * Frames the delete hint has been shown; reset together with deleteHint when it reaches 8.
     */
    private byte deleteHintFrames = 0;
    /**
     * Text typed in mode 12; deletion goes ahead only when it equals "delete", whose six letters
     * match the editor limit set in setMode.
     */
    String confirmText = "";
    /**
     * Prompt drawn above the confirmation field in mode 12, set whenever a deletion starts.
     */
    private String errorMessage = "";
    /**
     * Current input form, replaced each time one is opened.
     */
    private NameInputForm inputDialog = null;
    /**
     * Reused by every showAlert call.
     */
    private Alert alert = null;
    /**
     * Paints left before drawing resumes after returnToScreen, which sets it to 4.
     */
    private byte resumeTimer = 0;

    /**
     * Takes the connection and both packet buffers from the game, so requests and replies go
     * through GameApp's buffers, and loads the two card images used by the role list.
     */
    public RoleSelectScreen(GameApp gameApp) {
        this.game = gameApp;
        this.packetSender = gameApp.connection;
        this.dataReader = gameApp.inputBuffer;
        this.dataWriter = gameApp.outputBuffer;
        this.textInput = ChatManager.getTextEditor();
        this.occupationFrameImage = ImageLoader.loadImage("/ui/occupationframe.png");
        this.occupationStrImage = ImageLoader.loadImage("/ui/occupationstr.png");
    }

    /**
     * Frees what this screen loaded: cache entries for the hair and face ids, every role in
     * roleList, the templates and carousel, and the images, then clears
     * ClientContext.screenLoaded. The ids are released before their arrays are nulled, and the
     * hair and face sprites are freed by leaveScreen instead.
     */
    public final void release() {
        printShorts(this.facePrimaryIds);
        printShorts(this.faceSecondaryIds);
        printShorts(this.hairPrimaryIds);
        printShorts(this.hairSecondaryIds);
        this.hairPrimaryIds = null;
        this.hairSecondaryIds = null;
        this.hairPrimaryCodes = null;
        this.hairSecondaryCodes = null;
        this.hairNames = null;
        this.hairSecondaryNames = null;
        this.facePrimaryIds = null;
        this.faceSecondaryIds = null;
        this.facePrimaryCodes = null;
        this.faceSecondaryCodes = null;
        this.faceNames = null;
        this.faceSecondaryNames = null;
        this.occupationFrameImage = null;
        this.occupationStrImage = null;
        GameUiHelper.gameImage = null;

        // Each non-null role frees its own resources before the Vector is emptied.
        for (byte index = (byte) (0); index < this.roleList.size(); index++) {
            CellAnimator role;
            if ((role = (CellAnimator) this.roleList.elementAt(index)) != null) {
                role.release();
            }
        }

        this.roleList.removeAllElements();
        if (this.roleSlots != null) {
            for (byte i = (byte) (0); i < this.roleSlots.length; ++i) {
                if (this.roleSlots[i] != null) {
                    this.roleSlots[i].release();
                }
                this.roleSlots[i] = null;
            }
        }
        this.roleSlots = null;

        if (this.visibleRoles != null) {
            for (byte i = (byte) (0); i < this.visibleRoles.length; ++i) {
                if (this.visibleRoles[i] != null) {
                    this.visibleRoles[i].release();
                }
                this.visibleRoles[i] = null;
            }
        }
        this.visibleRoles = null;

        this.createBottomImage = null;
        this.bottomNameImage = null;
        if (this.tempList != null) {
            this.tempList.removeAllElements();
        }
        this.tempList = null;
        this.wrappedDescriptions = null;
        this.arrowImage = null;
        this.roleGroundImage = null;
        UiPainter.loadingImage = null;
        ClientContext.screenLoaded = false;
    }

    /**
     * Releases the type 0 cache entry keyed by each id's decimal string, matching the acquire
     * calls in loadRoleList; a null array ends the loop at once.
     */
    private static void printShorts(short[] values) {
        for (byte i = (byte) (0); values != null && i < values.length; ++i) {
            ResourceCache.releaseByKey((byte) (0), String.valueOf(values[i]));
        }
    }

    /**
     * Copies the selected character's cell ids into the game's avatar view and marks it dirty. The
     * selected slot must hold a role; every caller here checks it or has just filled it.
     */
    private void sendRoleData() {
        CellAnimator role = null;
        if (this.roleList != null && this.roleList.size() > 0 && this.selectedRole >= 0
                && this.selectedRole < this.roleList.size()) {
            role = (CellAnimator) this.roleList.elementAt(this.selectedRole);
        }

        int length = role.cellIds.length;
        this.game.avatarView.setCellCount(length);
        this.game.avatarView.cellsDirty = true;
        this.game.avatarView.setCells(role.cellIds);
    }

    /**
     * Leaves for the game: frees this screen and both sprites, resets the game, drops the avatar
     * view when it has no owner, changes state to 17 and reloads the font and logo images. Every
     * caller runs sendRoleData before this.
     */
    private void leaveScreen() {
        release();
        if (hairSprite != null) {
            ResourceCache.releaseResource(this.hairSprite);
        }
        if (faceSprite != null) {
            ResourceCache.releaseResource(this.faceSprite);
        }
        this.hairSprite = null;
        this.faceSprite = null;
        this.game.reset();
        if (this.game.avatarView.owner == null) {
            this.game.avatarView = null;
        }
        this.game.changeState((short) (17));
        GameUiHelper.loadSelectedFont(false);
        GameUiHelper.releaseLogoImages();
    }

    /**
     * Switches mode and subMode and clears dialogState to 0, so entering mode 9 shows the loading
     * view until a reply sets a result; each mode's entry work follows.
     */
    public final void setMode(byte newMode, byte subMode) {
        this.mode = newMode;
        this.subMode = subMode;
        this.actionCount = 0;
        UiPainter.loadProgress = 0;
        this.dialogState = 0;
        switch (this.mode) {
            // Entering creation loads its art and sprites and wraps the six descriptions;
            // layoutVisibleRoles and updateAllRoles only do their work once reply 18 has filled
            // roleSlots and return early before that.
            case 8: {
                ClientContext clientContext = this.game.clientContext;
                GameUiHelper.loadSelectedFont(true);
                if (clientContext.currentStage == null) {
                    clientContext.currentStage = new Stage();
                }

                this.createBottomImage = ImageLoader.loadImage("/create_bottom.png");
                this.bottomNameImage = ImageLoader.loadImage("/bottom_name.png");
                this.hairSprite = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, "2013",
                        false);
                this.faceSprite = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, "2014",
                        false);
                this.layoutVisibleRoles();
                this.wrappedDescriptions = new String[6][];
                for (int i = 0; i < 6; ++i) {
                    String[][] wrapped = this.wrappedDescriptions;
                    String s = this.occupationDescriptions[i];
                    int width = 340;
                    wrapped[i] = StringUtil.wrap(s, width);
                }
                this.animIndex = -1;
                updateAllRoles();
                this.focusIndex = 0;
                return;
            }
            // Confirmation input: the shared editor is enabled with this screen as listener,
            // seeded with confirmText and limited to six characters.
            case 12:
                this.textInput.enabled = true;
                this.textInput.listener = this;
                this.textInput.setText(this.confirmText);
                this.textInput.setMaxLength(6);
                break;
            case 9:
                this.blinkTimer = (byte) (0);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a key by mode; the labelled switch lets the nested creation handlers leave both
     * switches at once.
     */
    public final void handleKey(int keyCode) {
        this.lastKey = keyCode;

        switchBlock: switch (this.mode) {
            case 8: {
                int key = this.lastKey;
                switch (key) {
                    // Back from creation returns to the list when characters exist, otherwise
                    // changes state to -11 and releases the screen.
                    case -7:
                        if (this.roleCount != 0) {
                            setMode((byte) (7), (byte) (8));
                            break switchBlock;
                        }
                        this.game.changeState((short) (-11));
                        GameUiHelper.isBusy = true;
                        this.release();
                        break switchBlock;
                    // Confirm with no name opens the name form; otherwise builds request 16 as
                    // name, occupation, gender, hair code and face code, taking codes from the
                    // primary tables when genderIndex is 0, and waits in mode 9 under subMode 8.
                    case -6:
                        if (StringUtil.isEmpty(this.roleName)) {
                            this.focusIndex = (byte) (3);
                            showNameInput(this.roleName, false);
                        } else {
                            this.dialogState = 0;
                            this.dataWriter.rewind();
                            this.dataWriter.writeString(this.roleName);
                            this.dataWriter.writeByte(this.occupationIndex);
                            this.dataWriter.writeByte(this.genderIndex);
                            this.dataWriter.writeShort((short) (this.genderIndex == 0
                                    ? this.hairPrimaryCodes[this.hairIndex]
                                    : this.hairSecondaryCodes[this.hairIndex]));
                            this.dataWriter.writeShort((short) (this.genderIndex == 0
                                    ? this.facePrimaryCodes[this.faceIndex]
                                    : this.faceSecondaryCodes[this.faceIndex]));
                            this.packetSender.send(16, this.dataWriter.toByteArray());
                            this.setMode((byte) (9), (byte) (8));
                            this.uiState = (byte) (0);
                        }
                        this.layoutVisibleRoles();
                        break switchBlock;
                    // Moves focus down; on the name field it falls through into the next case and
                    // opens the name form.
                    case -5:
                        if (this.focusIndex != 3) {
                            this.focusIndex++;
                            break switchBlock;
                        }
                    case 35:
                        showNameInput(this.roleName, false);
                        break switchBlock;
                    // Left and right change the focused field through cycleIndex. Occupation and
                    // gender changes reapply hair and face to every template because index ranges
                    // differ per gender, while hair and face changes only touch the centre one;
                    // the carousel is rebuilt afterwards.
                    case -4:
                    case -3:
                        if (this.focusIndex == 0) {
                            // Example: occupation 5 with key -4 wraps to 0, and occupation 0 with
                            // key -3 wraps to 5.
                            this.occupationIndex = (byte) (cycleIndex(key, 6, this.occupationIndex));
                            this.scrollOffset = 0;
                            updateAllRoles();
                        } else if (this.focusIndex == 1) {
                            this.genderIndex = (byte) (cycleIndex(key, Catalog.genderNames.length,
                                    this.genderIndex));
                            updateAllRoles();
                        } else if (this.focusIndex == 5) {
                            this.faceIndex = (byte) (cycleIndex(key,
                                    this.genderIndex == 0 ? this.facePrimaryCodes.length
                                            : this.faceSecondaryCodes.length,
                                    this.faceIndex));
                            updateSelectedRole();
                        } else if (this.focusIndex == 2) {
                            this.hairIndex = (byte) (cycleIndex(key,
                                    this.genderIndex == 0 ? this.hairPrimaryCodes.length
                                            : this.hairSecondaryCodes.length,
                                    this.hairIndex));
                            updateSelectedRole();
                        }
                        this.layoutVisibleRoles();
                        break switchBlock;
                    // Focus cycles through 0 to 3 and wraps in both directions.
                    case -2:
                        if (this.focusIndex < 3) {
                            this.focusIndex++;
                            break switchBlock;
                        }
                        this.focusIndex = (byte) (0);
                        break switchBlock;
                    case -1:
                        if (this.focusIndex > 0) {
                            this.focusIndex--;
                            break switchBlock;
                        }
                        this.focusIndex = (byte) (3);
                        break switchBlock;
                }
                break;
            }
            case 7: {
                int key = this.lastKey;
                if (this.uiState == 0) {
                    int keyCode1 = key;
                    switch (keyCode1) {
                        // From the list, back changes state to -11 and releases the screen.
                        case -7:
                            this.game.changeState((short) (-11));
                            GameUiHelper.isBusy = true;
                            this.release();
                            break switchBlock;
                        // Confirm on a filled slot opens the menu matching role.visible; on an
                        // empty slot it sends request 18, whose reply loads the catalogue and
                        // switches to mode 8.
                        case -5:
                        case -6: {
                            CellAnimator role;
                            if ((role = (CellAnimator) this.roleList.elementAt(this.selectedRole)) != null) {
                                if (role.visible) {
                                    this.popupMenu = this.game.clientContext.currentMenu = new MenuList(nameMenuItems);
                                } else {
                                    this.popupMenu = this.game.clientContext.currentMenu = new MenuList(roleMenuItems);
                                }
                                this.uiState = (byte) (1);
                                break;
                            }
                            this.sendCancel();
                            setMode((byte) (9), (byte) (8));
                            break;
                        }
                        // Keys -4 and -3 are handed to moveSelection as -2 and -1, over four
                        // slots.
                        case -4:
                            this.selectedRole = (byte) (ImageLoader.moveSelection(this.selectedRole, 4, -2));
                            break;
                        case -3:
                            this.selectedRole = (byte) (ImageLoader.moveSelection(this.selectedRole, 4, -1));
                            break;
                        case -2:
                        case -1:
                            this.selectedRole = (byte) (ImageLoader.moveSelection(this.selectedRole, 4,
                                    keyCode1));
                            break;
                    }
                } else if (this.uiState == 1) {
                    // The open menu consumes the key and then reports a command: -1 none, -2
                    // close.
                    int keyCode1 = key;
                    CellAnimator role = (CellAnimator) this.roleList.elementAt(this.selectedRole);
                    this.popupMenu.handleKey(keyCode1);
                    byte action;
                    if ((action = this.popupMenu.takePendingCommand()) != -1) {
                        if (action == -2) {
                            this.popupMenu = null;
                            this.uiState = (byte) (0);
                        } else if (role.visible) {
                            if (action == 0) {
                                this.showNameInput((String) null, true);
                            } else if (action == 1) {
                                // Enter shows the name-not-valid dialog instead of entering the
                                // game.
                                this.uiState = (byte) (3);
                            } else if (action == 2) {
                                // Deletion prompts for "delete" in mode 12, or opens the
                                // verification form when the client's securityMode is non-zero.
                                if (role != null) {
                                    this.roleIdToDelete = role.index;
                                    this.textInput.useTextMode();
                                    this.resetInput();
                                    this.confirmText = "";
                                    if (this.game.clientContext.securityMode != 0) {
                                        this.openNameInput();
                                    } else {
                                        this.setMode((byte) (12), (byte) (7));
                                    }
                                    this.errorMessage = "删除角色将无法寻回，请输入delete再确认。";
                                }
                            } else if (action == 3) {
                                for (int i2 = 0; i2 < this.roleList.size(); ++i2) {
                                    CellAnimator role1;
                                    if ((role1 = (CellAnimator) this.roleList.elementAt(i2)) == null) {
                                        if (null == this.facePrimaryCodes) {
                                            setMode((byte) (8), (byte) (7));
                                        } else {
                                            setMode((byte) (7), (byte) (6));
                                        }
                                        this.sendCancel();
                                        this.roleName = "";
                                        return;
                                    }
                                }
                            }
                        } else {
                            // For roles without visible set, menu positions equal
                            // handleRoleAction's actions.
                            this.handleRoleAction(role, action);
                        }
                    }

                    // Clears the command so it is not taken again on the next key.
                    if (this.popupMenu != null) {
                        this.popupMenu.clearPendingCommand();
                    }
                } else if (this.uiState == 2) {
                    // Both dialogs close on either confirm key or back.
                    if (key == -5 || key == -6 || key == -7) {
                        this.uiState = (byte) (0);
                    }
                } else if (this.uiState == 3) {
                    if (key == -5 || key == -6 || key == -7) {
                        this.uiState = (byte) (0);
                    }
                }
                break;
            }
            case 9: {
                int key = this.lastKey;
                // Keys only act once a reply has set a positive dialogState.
                if (this.dialogState > 0) {
                    if (key == -5 || key == -6) {
                        // Under subMode 6 confirming hides this screen and shows the chat panel;
                        // under any other subMode except 7 it returns to that mode.
                        if (this.subMode == 6) {
                            this.active = false;
                            ChatManager.getInstance().showPanel();
                        } else if (this.subMode != 7) {
                            setMode(this.subMode, (byte) (9));
                        } else if (this.dialogState == 6) {
                            CellAnimator role;
                            if ((role = this.getSelectedRole()) != null) {
                                GameUiHelper.defaultTexts[0] = Integer.toString(role.index);
                                GameUiHelper.defaultTexts[GameUiHelper.roleNameIndex] = role.label;
                                GameUiHelper.defaultTexts[GameUiHelper.roleTypeIndex] = String.valueOf(role.type);
                                GameUiHelper.defaultTexts[GameUiHelper.roleGenderIndex] = String.valueOf(role.gender);
                                GameUiHelper.defaultTexts[GameUiHelper.roleLevelIndex] = String.valueOf(role.level);
                                this.uiState = (byte) (0);
                                this.sendRoleData();
                                this.leaveScreen();
                            }
                        } else if (this.dialogState == 3 || this.dialogState == 4 || this.dialogState == 5) {
                            // Rename errors 3 to 5 reopen the rename form.
                            this.showNameInput((String) null, true);
                        }
                    } else if (key == -7 && this.subMode == 7) {
                        // Back after a rename error returns to the list; back on rename success
                        // drops the templates, sends request 20 with false and waits under subMode
                        // 6, which paint then turns into mode 7 or a catalogue request.
                        if (this.dialogState == 3 || this.dialogState == 4 || this.dialogState == 5) {
                            setMode(this.subMode, (byte) (9));
                        } else if (this.dialogState == 6) {
                            this.uiState = (byte) (0);
                            this.roleSlots = null;
                            this.sendConfirm(false);
                            setMode((byte) (9), (byte) (6));
                        }
                    }
                }
                break;
            }
            case 11: {
                int key = this.lastKey;
                // Under subMode 7 confirming sends the delete request with empty verification
                // text; under subMode 8 both confirm and back return to creation.
                if (key == -5 || key == -6) {
                    if (this.subMode == 7) {
                        this.sendRoleRequest(this.roleIdToDelete, "");
                        setMode((byte) (9), (byte) (7));
                    } else if (this.subMode == 8) {
                        setMode((byte) (8), (byte) (11));
                    }
                } else if (key == -7) {
                    if (this.subMode == 7) {
                        setMode((byte) (this.subMode), (byte) (11));
                    } else if (this.subMode == 8) {
                        setMode((byte) (8), (byte) (11));
                    }
                }
                break;
            }
            case 12: {
                int key = this.lastKey;
                // Keys act only while the editor accepts them, and every key is then forwarded to
                // the editor as well, confirm and back included.
                if (this.textInput.acceptKeys) {
                    if (key == -5 || key == -6) {
                        if (this.subMode == 7) {
                            // The exact, case-sensitive word "delete" sends request 22 and waits
                            // in mode 9 under subMode 7; anything else raises the hint.
                            if (this.confirmText.equals("delete")) {
                                this.sendRoleRequest(this.roleIdToDelete, "");
                                setMode((byte) (9), (byte) (7));
                                this.resetInput();
                                this.confirmText = "";
                                this.uiState = (byte) (0);
                            } else {
                                this.deleteHint = 1;
                            }
                        }
                    } else if (key == -7 && this.subMode == 7) {
                        setMode((byte) (this.subMode), (byte) (12));
                        this.resetInput();
                        this.confirmText = "";
                    }
                }

                this.textInput.handleKey(key);
                break;
            }
        }
    }

    /**
     * Turns touch input into a key code for handleKey, or acts directly, per mode; -1000 means
     * nothing was hit, and then hitTestTabs decides. Hit areas mirror paint's coordinates, so both
     * must change together.
     */
    public final int pollInput() {
        int result = -1000;

        switch (this.mode) {
            case 8: {
                result = -1000;
                // A touch on the carousel frame focuses occupation and returns -3 for the left
                // half or -4 for the right, which handleKey uses to cycle the occupation.
                if (Input.containsArea(this.frameX, this.frameY, this.frameWidth, this.frameHeight)) {
                    if (Input.pointerX < GameUiHelper.centerX) {
                        result = -3;
                    } else {
                        result = -4;
                    }
                    this.focusIndex = (byte) (0);
                } else {
                    // Rows match paint: x is namePanelX+60, the name row at namePanelY+5, and the
                    // gender and hair rows each cellWidth+8 lower.
                    int y = this.namePanelY + 5;
                    int y2;
                    if (Input.containsArea((y2 = this.namePanelX + 60), y, 200, GameUiHelper.cellWidth)) {
                        this.focusIndex = (byte) (3);
                        showNameInput(this.roleName, false);
                    } else if (Input.containsArea(y2 + 20, y + GameUiHelper.cellWidth + 8, GameUiHelper.centerX,
                            GameUiHelper.cellWidth)) {
                        this.focusIndex = (byte) (1);
                        int index = 0;
                        // The left part of the gender row picks index 0 and the right part the
                        // last gender; -4 is returned only when that differs from genderIndex.
                        // With two genders, -4 wraps 1 to 0 and moves 0 to 1, landing on the
                        // tapped one.
                        if (Input.pointerX < y2 + 140) {
                            index = 0;
                        } else {
                            index = (byte) (Catalog.genderNames.length - 1);
                        }
                        if (index != this.genderIndex) {
                            result = -4;
                        }
                    } else if (Input.containsArea(y2 + 70, y + (GameUiHelper.cellWidth << 1) + 16, 200,
                            GameUiHelper.cellWidth)) {
                        // A touch on the hair row advances to the next hair.
                        this.focusIndex = (byte) (2);
                        result = -4;
                    }
                }
                break;
            }
            case 7: {
                result = -1000;
                if (this.uiState == 0) {
                    // Region 1 is the delete button for a filled slot or the create button for an
                    // empty one, as drawRoleList sets it; region 2 is the login button.
                    CellAnimator role = (CellAnimator) this.roleList.elementAt(this.selectedRole);
                    if (Input.hitTestRegion(1)) {
                        if (role == null) {
                            this.handleRoleAction(role, (byte) (2));
                        } else {
                            this.handleRoleAction(role, (byte) (1));
                        }
                    } else if (Input.hitTestRegion(2)) {
                        // A role with visible set answers -6 so handleKey opens its rename menu;
                        // otherwise login happens at once.
                        if (role.visible) {
                            result = -6;
                        } else {
                            this.handleRoleAction(role, (byte) (0));
                        }
                    } else if (Input.hitTestLeft()) {
                        result = -1;
                    } else if (Input.hitTestRight()) {
                        result = -2;
                    } else if (Input.containsArea(this.cardOriginX, this.cardOriginY,
                            this.cardWidth + this.cardGap << 2, this.cardHeight)) {
                        // The strip width binds as (cardWidth+cardGap)<<2, four card pitches; with
                        // cardWidth 97 and gap 10 the pitch is 107, so a touch 220 pixels right of
                        // the origin hits card 2. Touching the selected card acts on it, any other
                        // card selects it.
                        byte card = (byte) ((Input.pointerX - this.cardOriginX)
                                / (this.cardWidth + this.cardGap));
                        if (this.selectedRole == card) {
                            if (role != null) {
                                if (role.visible) {
                                    result = -6;
                                } else {
                                    this.handleRoleAction(role, (byte) (0));
                                }
                            } else {
                                this.handleRoleAction(role, (byte) (2));
                            }
                        } else if (card > -1) {
                            this.selectedRole = (byte) (card);
                        }
                    }
                }
                break;
            }
            case 9:
                result = -1000;
                // While the result is 2, each poll returns -6, which handleKey treats as
                // confirming.
                if (this.dialogState == 2) {
                    result = -6;
                }
                break;
            case 12:
                // A touch inside the bounds paint set opens input form 44; otherwise hitTestSlots
                // checks the button slots paint recorded.
                if (Input.inBounds()) {
                    this.game.clientContext.openInputForm(44, false, null, -1);
                } else {
                    result = Input.hitTestSlots();
                }
                break;
        }
        if (result == -1000) {
            result = Input.hitTestTabs();
        }

        return result;
    }

    /**
     * Performs a role-list action: 0 enters the game with role, 1 starts deleting it, 2 starts
     * creating a character; with a null role, actions 0 and 1 do nothing.
     */
    private void handleRoleAction(CellAnimator role, int action) {
        if (action == 0) {
            // Publishes the role's id, name, type, gender and level in GameUiHelper.defaultTexts,
            // copies its cells into the avatar view and leaves the screen.
            if (role != null) {
                GameUiHelper.defaultTexts[0] = Integer.toString(role.index);
                GameUiHelper.defaultTexts[GameUiHelper.roleNameIndex] = role.label;
                GameUiHelper.defaultTexts[GameUiHelper.roleTypeIndex] = String.valueOf(role.type);
                GameUiHelper.defaultTexts[GameUiHelper.roleGenderIndex] = String.valueOf(role.gender);
                GameUiHelper.defaultTexts[GameUiHelper.roleLevelIndex] = String.valueOf(role.level);
                this.uiState = (byte) (0);
                this.sendRoleData();
                this.leaveScreen();
            }
        } else if (action == 1) {
            if (role != null) {
                this.roleIdToDelete = role.index;
                this.textInput.useTextMode();
                this.resetInput();
                this.confirmText = "";
                if (this.game.clientContext.securityMode != 0) {
                    this.openNameInput();
                } else {
                    setMode((byte) (12), (byte) (7));
                }
                this.errorMessage = "删除角色将无法寻回，请输入delete再确认。";
            }
        } else if (action == 2) {
            // Creation needs an empty slot: the first one found sends request 18 and picks a
            // random occupation; with none, uiState 2 shows the roster-full dialog. The mode stays
            // 7 until reply 18 switches to creation.
            for (int i2 = 0; i2 < this.roleList.size(); ++i2) {
                CellAnimator role1;
                if ((role1 = (CellAnimator) this.roleList.elementAt(i2)) == null) {
                    this.sendCancel();
                    // nextInt can be negative and Java's % keeps the sign, so -7 % 4 = -3 is
                    // negated to 3, giving 0 to 3; loadRoleList later overwrites occupationIndex
                    // from the reply.
                    int nextInt = GameUiHelper.random.nextInt() % 4;
                    this.occupationIndex = (byte) (nextInt > 0 ? nextInt : -nextInt);
                    this.roleName = "";
                    return;
                }
            }

            this.uiState = (byte) (2);
        }
    }

    /**
     * Opens the verification form, type 1, through ChatManager rather than Display, and stops this
     * screen's painting until returnToScreen.
     */
    private void openNameInput() {
        this.active = false;
        this.inputDialog = null;
        this.inputDialog = new NameInputForm(this, this.roleName, false, (byte) (1), "高密验证");
        ChatManager.getInstance().show(this.inputDialog);
    }

    /**
     * Returns null when the selected slot is empty.
     */
    public final CellAnimator getSelectedRole() {
        return (CellAnimator) this.roleList.elementAt(this.selectedRole);
    }

    /**
     * Steps an index with wrap-around: -3 goes back and -4 forward within 0 to categoryCount-1,
     * and other keys leave it unchanged. Example: count 6, current 0, key -3 gives 5.
     */
    private static byte cycleIndex(int keyCode, int categoryCount, byte current) {

        if (keyCode == -3) {
            if (--current < 0) {
                current = (byte) (categoryCount - 1);
            }
        } else if (keyCode == -4) {
            if (++current >= categoryCount) {
                current = 0;
            }
        }

        return current;
    }

    /**
     * Draws the current mode over a solid background; in mode 9 it also changes mode once a reply
     * result is set, so those transitions happen on the next paint. While inactive it only counts
     * down resumeTimer.
     */
    public final void paint(Graphics graphics) {
        if (this.active) {
            ++this.blinkTimer;
            if (this.blinkTimer > 10) {
                this.blinkTimer = (byte) (0);
            }
            graphics.setFont(GameUiHelper.smallFont);
            this.g = graphics;
            graphics.setColor(3091513);
            graphics.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
            switch (this.mode) {
                case 7:
                    drawByState(graphics);
                    UiPainter.drawNavArrowsAlt(graphics);
                    break;
                case 8: {
                    // Only the background shows until reply 18 has filled roleSlots.
                    if (this.roleSlots != null) {
                        if (GameUiHelper.gameImage == null) {
                            GameUiHelper.gameImage = ImageLoader.loadImage("/gameImage.png");
                        }
                        this.g.drawImage(GameUiHelper.gameImage,
                                GameUiHelper.centerX - (GameUiHelper.gameImage.getWidth() >> 1),
                                GameUiHelper.centerY - (GameUiHelper.gameImage.getHeight() >> 1), 20);
                        UiPainter.drawBottomButtons((byte) (0), (byte) (1), this.g);
                        UiImages.getInstance().drawTile((byte) (37), this.frameX, this.frameY, this.frameWidth,
                                this.frameHeight);
                        if (this.arrowImage == null) {
                            this.arrowImage = ImageLoader.loadImage("/sysui/ui/arrow1.png");
                        }

                        if (this.roleGroundImage == null) {
                            this.roleGroundImage = ImageLoader.loadImage("/sysui/ui/roleGround.png");
                        }

                        UiImages.getInstance().drawTile((byte) (39), this.panelX, this.panelY, this.panelWidth,
                                this.panelHeight);
                        Graphics graphics3 = this.g;
                        byte occupation = this.occupationIndex;
                        int i1 = this.panelX + 5;
                        int i2 = this.panelY - 5;
                        int i3 = this.panelWidth - 10;
                        int i4 = this.panelHeight + 5;
                        int clipW = i3;
                        int clipY = i2;
                        int clipX = i1;
                        byte occ = occupation;
                        // Lines that fit the panel are (panelHeight+5)/cellWidth; with cellWidth
                        // 20 that is 90/20 = 4, so a five-line description scrolls.
                        int i5 = i4 / GameUiHelper.cellWidth;
                        int length = this.wrappedDescriptions[occ].length;
                        // scroll the description when it does not fit into the panel
                        if (i5 < length) {
                            this.scrollOffset -= 2;
                            // The bound binds as (-length*cellWidth)<<1. For five lines of 20
                            // pixels the text scrolls up until the offset passes -200, that is 100
                            // pixels, then restarts at 4*20*2 = 160, 80 pixels below the top.
                            if (this.scrollOffset < -length * GameUiHelper.cellWidth << 1) {
                                this.scrollOffset = i5 * GameUiHelper.cellWidth << 1;
                            }
                        }
                        // Clips to the panel so scrolled lines are hidden, restoring the
                        // full-screen clip afterwards.
                        graphics3.setClip(clipX, clipY + 4, clipW, i4 - 8);
                        for (int i9 = 0; i9 < length; i9++) {
                            UiPainter.drawText(this.wrappedDescriptions[occ][i9], clipX + 5 + 3,
                                    clipY + 5 + (this.scrollOffset >> 1) + i9 * GameUiHelper.cellWidth + 2, 20, -1,
                                    12648102, graphics3);
                        }
                        graphics3.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
                        // Carousel baseline, 93+117-30 = 180 with the defaults; side templates are
                        // drawn at their wave and bounce offsets, with ground art under entries 1
                        // and 3, while entry 2 is drawn later by the showcase.
                        int bottomY = this.frameY + this.frameHeight - 30;
                        for (int i10 = 0; i10 < this.visibleRoles.length; ++i10) {
                            int i11 = GameUiHelper.centerX + GameUiHelper.waveOffsets[i10];
                            if (i10 != 2) {
                                if (i10 == 1 || i10 == 3) {
                                    UiPainter.drawRegionRaw(this.g, this.roleGroundImage, 0, 0, 50, 26, 0, i11,
                                            bottomY - GameUiHelper.bounceOffsets[i10] + 2, 3);
                                }
                                drawRole(this.g, i11, bottomY - GameUiHelper.bounceOffsets[i10],
                                        (CellAnimator) this.visibleRoles[i10], (byte) (0));
                            }
                        }

                        UiImages.getInstance().drawTile((byte) (7), this.frameX + 20, this.frameY + 10,
                                this.frameWidth - 40, this.frameHeight - 20);
                        int i10 = 0;
                        // The focused field's arrows shift 3 pixels on two of every four frames.
                        if (this.focusIndex == 0) {
                            if (GameApp.frameCounter % 4 < 2) {
                                i10 = 3;
                            }
                        }

                        UiPainter.drawRegionFlags(this.g, this.arrowImage, 0, 0, 11, 15,
                                GameUiHelper.centerX - 170 + i10, this.frameY + this.frameHeight / 2 - 7, false,
                                false);
                        UiPainter.drawRegionFlags(this.g, this.arrowImage, 0, 0, 11, 15,
                                GameUiHelper.centerX + 170 - i10, this.frameY + this.frameHeight / 2 - 7, true,
                                false);
                        if (this.hairSprite.isLoaded()) {
                            this.hairSprite.paintFrameAt(this.g, this.occupationIndex, this.hairFrame,
                                    GameUiHelper.centerX - 20, this.frameY + 12, false, false, null,
                                    (byte) (0));
                        }
                        if (this.faceSprite.isLoaded()) {
                            this.faceSprite.paintFrameAt(this.g, 0, this.faceFrame, GameUiHelper.centerX, bottomY,
                                    false, false, null, (byte) (0));
                        }

                        // Frames advance whether or not the sprite has loaded.
                        this.hairFrame++;
                        if (this.hairFrame >= this.hairSprite.getFrameType(0)) {
                            this.hairFrame = 0;
                        }
                        this.faceFrame++;
                        if (this.faceFrame >= this.faceSprite.getFrameType(0)) {
                            this.faceFrame = 0;
                        }

                        Graphics graphics4 = this.g;
                        int centerX = GameUiHelper.centerX;
                        CellAnimator role = (CellAnimator) this.visibleRoles[2];
                        int roleY = bottomY;
                        int roleX = centerX;
                        int status = 1;
                        // play the showcase animations in turn, then fall back to the idle pose
                        if (role != null) {
                            // The showcase plays each id in animFrames once; advance returns -1
                            // when one ends, moving to the next id and resetting the tick. After
                            // the last, status -1 draws the idle pose every frame.
                            if (this.animIndex >= this.animFrames.length) {
                                status = -1;
                            } else {
                                if (this.animIndex == -1) {
                                    this.animIndex = 0;
                                }

                                byte advanced;
                                if ((advanced = role.advance(graphics4, roleX, roleY, 2,
                                        (byte) (this.animFrames[this.animIndex]))) == -1) {
                                    this.animIndex++;
                                    role.resetTick();
                                }
                                status = 1;
                            }
                        } else {
                            status = 1;
                        }
                        if (status == -1) {
                            drawRole(this.g, GameUiHelper.centerX, bottomY, (CellAnimator) this.visibleRoles[2],
                                    (byte) (1));
                        }

                        UiPainter.drawRegionFlags(this.g, GameUiHelper.yunwenImage, 0, 0, 35, 19,
                                this.frameX + 23, this.frameY + 12, false, false);
                        UiPainter.drawRegionFlags(this.g, GameUiHelper.yunwenImage, 0, 0, 35, 19,
                                this.frameX + this.frameWidth - 57, this.frameY + 12, true, false);
                        UiPainter.drawRegionFlags(this.g, GameUiHelper.decorationImage, 0, 0, 78, 41,
                                this.frameX + 23, this.frameY + this.frameHeight - 53, false, false);
                        UiPainter.drawRegionFlags(this.g, GameUiHelper.decorationImage, 0, 0, 78, 41,
                                this.frameX + this.frameWidth - 100, this.frameY + this.frameHeight - 53,
                                true, false);
                        int titleX = GameUiHelper.centerX + 30;
                        int titleY = this.frameY + 13;
                        // Each occupation owns a sixth of the name image: a 360-pixel image gives
                        // 60-pixel columns, and occupation 2 starts at x 120.
                        int titleW = this.bottomNameImage.getWidth() / 6;
                        UiPainter.drawImageRegionFlip(this.g, this.createBottomImage, titleX, titleY, false,
                                false);
                        UiPainter.drawRegionFlags(this.g, this.bottomNameImage,
                                this.occupationIndex * titleW, 0, titleW, this.bottomNameImage.getHeight(),
                                titleX + 2, titleY + 4, false, false);
                        int nameX = this.namePanelX + 60;
                        int nameY = this.namePanelY + 5;
                        UiImages.getInstance().drawTile((byte) (39), this.namePanelX, this.namePanelY,
                                this.namePanelWidth, this.namePanelHeight);
                        UiPainter.drawText("侠名:", nameX, nameY, GameUiHelper.topLeft, -1, 7590856,
                                this.g);
                        UiPainter.drawTab(this.g, this.roleName, nameX + 60, nameY + 6,
                                GameUiHelper.charWidth * 6 + 4, 24, this.focusIndex, 3);
                        // The focused name field gets a red frame two pixels larger than its tab.
                        if (this.focusIndex == 3) {
                            this.g.setColor(16711680);
                            this.g.drawRect(nameX + 58, nameY + 5, GameUiHelper.charWidth * 6 + 6, 26);
                        }

                        int genderY = nameY + (GameUiHelper.cellWidth + 8);
                        UiPainter.drawText("性别：", nameX, genderY, GameUiHelper.topLeft, -1, 7590856, this.g);
                        // Tile 1 marks the chosen gender and tile 0 the other; a label turns red
                        // when gender is focused and that label is chosen.
                        UiImages.getInstance().drawTile((byte) (this.genderIndex == 0 ? 1 : 0), nameX + 90,
                                genderY + 6, 18, 18);
                        UiPainter.drawText("男", nameX + 60, genderY, GameUiHelper.topLeft, -1,
                                this.focusIndex == 1 && this.genderIndex == 0 ? 16711680 : 7590856, this.g);
                        UiImages.getInstance().drawTile((byte) (this.genderIndex != 0 ? 1 : 0), nameX + 170,
                                genderY + 6, 18, 18);
                        UiPainter.drawText("女", nameX + 140, genderY, GameUiHelper.topLeft, -1,
                                this.focusIndex == 1 && this.genderIndex != 0 ? 16711680 : 7590856, this.g);
                        int faceY = genderY + (GameUiHelper.cellWidth + 8);
                        UiImages.getInstance().drawTile((byte) (8), nameX + 150 + 20, faceY + 2, 40, 40);
                        int hairY = faceY + 20 + 3;
                        Graphics graphics5 = this.g;
                        CellAnimator role2 = (CellAnimator) this.visibleRoles[2];
                        int hairDrawY = hairY;
                        int hairDrawX = nameX + 40 + 150;
                        // The centre template is drawn again as a small preview inside the tile.
                        if (role2 != null) {
                            role2.drawAnimation(graphics5, hairDrawX, hairDrawY, (byte) 0);
                        }

                        int typeY = faceY;
                        int typeX = nameX;
                        String s = "发型：";
                        UiPainter.drawText(s, typeX, typeY, GameUiHelper.topLeft, -1, 7590856, this.g);
                        // With the label set to the hair text, the hair branch draws the current
                        // hair name for the chosen gender, red with a moving arrow when focus is
                        // 2.
                        if (s.equals("性别：")) {
                            this.drawOptionLabel(typeX + GameUiHelper.smallFont.stringWidth(s), typeY,
                                    Catalog.genderNames[this.genderIndex], this.focusIndex == 1);
                        } else {
                            if (s.equals("脸部：")) {
                                this.drawOptionLabel(typeX + GameUiHelper.smallFont.stringWidth(s), typeY,
                                        this.genderIndex == 0 ? this.faceNames[this.faceIndex]
                                                : this.faceSecondaryNames[this.faceIndex],
                                        this.focusIndex == 5);
                            } else {
                                if (s.equals("发型：")) {
                                    this.drawOptionLabel(typeX + GameUiHelper.smallFont.stringWidth(s), typeY,
                                            this.genderIndex == 0 ? this.hairNames[this.hairIndex]
                                                    : this.hairSecondaryNames[this.hairIndex],
                                            this.focusIndex == 2);
                                }
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    // 0 is still waiting and -1 draws the bottom-text notice from reply 20; other
                    // values pick a message by subMode or change mode instead.
                    if (this.dialogState == 0) {
                        UiPainter.drawLoadingScreen(graphics);
                    } else if (this.dialogState == -1) {
                        UiPainter.drawBottomText("合服", graphics);
                    } else {
                        graphics.setColor(16777215);
                        String s = "";
                        int hasMessage = 0;
                        // 10 shows the network error text, and no subMode branch sets a value for
                        // 10.
                        if (this.dialogState == 10) {
                            s = "网络错误";
                            hasMessage = 1;
                        }
                        switch (this.subMode) {
                            // List fetch: 1 goes to the list, 5 (no characters) requests the
                            // catalogue and waits for creation, 2 and 3 show errors.
                            case 6:
                                if (this.dialogState == 1) {
                                    setMode((byte) (7), (byte) (6));
                                } else if (this.dialogState == 5) {
                                    this.sendCancel();
                                    setMode((byte) (9), (byte) (8));
                                } else if (this.dialogState == 2) {
                                    s = "获取失败";
                                    hasMessage = 1;
                                } else if (this.dialogState == 3) {
                                    s = "版本太低";
                                    hasMessage = 1;
                                }
                                break;
                            // Rename and delete: 1 returns to the list after a delete, 2 reports a
                            // failed delete, 3 to 5 are rename errors and 6 is rename success.
                            case 7:
                                if (this.dialogState == 1) {
                                    setMode((byte) (7), (byte) (9));
                                    s = "删除成功";
                                } else if (this.dialogState == 2) {
                                    s = "删除失败";
                                    hasMessage = 1;
                                } else if (this.dialogState == 3) {
                                    s = "角色名为空或超过长度限制,是否重新修改角色";
                                    hasMessage = 1;
                                } else if (this.dialogState == 4) {
                                    s = "角色名中有非法字符,是否重新修改角色";
                                    hasMessage = 1;
                                } else if (this.dialogState == 5) {
                                    s = "角色名已存在,是否重新修改角色";
                                    hasMessage = 1;
                                } else if (this.dialogState == 6) {
                                    s = "修改角色名成功,是否登录";
                                    hasMessage = 1;
                                }
                                break;
                            // Creation: 1 shows nothing, and 2 to 4 are the error messages set
                            // from reply 16.
                            case 8:
                                if (this.dialogState != 1) {
                                    if (this.dialogState == 2) {
                                        s = "角色名已存在。";
                                        hasMessage = 1;
                                    } else if (this.dialogState == 3) {
                                        s = "创建失败";
                                        hasMessage = 1;
                                    } else if (this.dialogState == 4) {
                                        s = "该角色名不能注册。";
                                        hasMessage = 1;
                                    }
                                }
                                break;
                        }
                        if (hasMessage != 0) {
                            // Rename results use dialog type 3 and the others type 0; the break
                            // leaves the mode switch.
                            if (this.subMode == 7) {
                                if (this.dialogState == 6 || this.dialogState == 5 || this.dialogState == 4
                                        || this.dialogState == 3) {
                                    UiPainter.drawDialogByType(graphics, s, (byte) (3));
                                    break;
                                }
                            }
                            UiPainter.drawDialogByType(graphics, s, (byte) (0));
                        }
                    }
                    break;
                }
                case 11:
                    UiPainter.drawDialogByType(graphics, this.statusText, (byte) 3);
                    break;
                case 12: {
                    drawByState(graphics);
                    UiPainter.drawNavArrowsAlt(graphics);
                    // Box geometry from cellWidth: with cellWidth 20 and centerX 320, boxTop is
                    // centerY-90, the box is 600 by 130, the field sits at boxTop+63 and the
                    // buttons 30 pixels below it.
                    int boxTop = GameUiHelper.centerY - (GameUiHelper.cellWidth << 1) - 50;
                    int boxWidth = GameUiHelper.centerX - 20 << 1;
                    int boxHeight = (GameUiHelper.cellWidth << 2) + 50;
                    int inputY;
                    int buttonY = (inputY = boxTop + GameUiHelper.cellWidth + 3 + 40) + GameUiHelper.cellWidth + 10;
                    UiPainter.queueFillRectSized(20, boxTop, boxWidth, boxHeight);
                    UiPainter.queueFillRectMode(30, inputY, boxWidth - 20, GameUiHelper.cellWidth + 2, Colors.BORDER);
                    String[] lines = StringUtil.wrap(this.errorMessage, boxWidth - 20);
                    for (int i7 = 0; i7 < lines.length; i7++) {
                        UiPainter.drawText(lines[i7], 32, inputY - 55 + i7 * GameUiHelper.cellWidth,
                                GameUiHelper.topLeft, -1, 14202742, graphics);
                    }
                    UiPainter.drawText(this.confirmText, 32, inputY + 1, GameUiHelper.topLeft, -1, 16777215,
                            graphics);
                    int caretY = inputY + 1;
                    // blinking caret after the typed text
                    if (this.mode == 3) {
                        // The caret sits after the text up to the editor's cursor, two pixels
                        // wide, on blink count 2; mode 3 measures fieldValues[0] instead of
                        // confirmText.
                        if (this.blinkTimer == 2) {
                            int caretX = graphics.getFont().stringWidth(
                                    GameUiHelper.fieldValues[0].substring(0, this.textInput.getCursor())) + 2;
                            graphics.setColor(16777215);
                            graphics.drawLine(caretX + 90, caretY, caretX + 90, caretY + GameUiHelper.cellWidth);
                            graphics.drawLine(caretX + 90 + 1, caretY, caretX + 90 + 1,
                                    caretY + GameUiHelper.cellWidth);
                        }
                    } else if (this.mode == 12 && this.blinkTimer == 2) {
                        int caretX = graphics.getFont().stringWidth(
                                this.confirmText.substring(0, this.textInput.getCursor())) + 5;
                        graphics.setColor(16777215);
                        graphics.drawLine(caretX + 32, caretY, caretX + 32, caretY + 20);
                        graphics.drawLine(caretX + 32 + 1, caretY, caretX + 32 + 1, caretY + 20);
                    }
                    UiPainter.drawLeftButton(30, buttonY, "确定", graphics, (byte) 0);
                    UiPainter.drawLeftButton(GameUiHelper.screenWidth - 20 - GameUiHelper.cellWidth * 3, buttonY, "返回",
                            graphics, (byte) 0);
                    // Advances the editor once per frame.
                    this.textInput.tick();
                    // The hint shows while deleteHintFrames is 1 to 7, seven frames, and both
                    // counters reset on the eighth.
                    if (this.deleteHint == 1) {
                        String hint = "请输入delete！";
                        this.deleteHintFrames++;
                        if (this.deleteHintFrames < 8) {
                            graphics.setColor(3932168);
                            graphics.fillRect(20, GameUiHelper.screenHeight / 2 - 20, GameUiHelper.screenWidth - 40,
                                    40);
                            UiPainter.drawText(hint,
                                    GameUiHelper.screenWidth / 2 - GameUiHelper.smallFont.stringWidth(hint) / 2,
                                    GameUiHelper.screenHeight / 2 - 20 + 10, 20, -1, 16777215, graphics);
                        } else {
                            this.deleteHintFrames = 0;
                            this.deleteHint = 0;
                        }
                    }
                    // touch regions of the input box and the two buttons
                    Input.pressed = true;
                    // Rewritten every frame so pollInput tests the current layout: bounds for the
                    // field, slotA and slotC for the x of the confirm and back buttons, slotD for
                    // their y.
                    Input.leftBound = 30;
                    Input.topBound = inputY;
                    Input.rightBound = boxWidth;
                    Input.bottomBound = GameUiHelper.cellWidth + 2;
                    Input.slotA = 30;
                    Input.slotB = Input.slotE = GameUiHelper.charWidth << 1;
                    Input.slotC = GameUiHelper.screenWidth - 20 - GameUiHelper.cellWidth * 3;
                    Input.slotD = buttonY;
                    break;
                }
                default:
                    break;
            }
        } else if (this.resumeTimer > 0) {
            this.resumeTimer = (byte) (this.resumeTimer - 1);
            if (this.resumeTimer == 0) {
                this.active = true;
            }
        }
    }

    /**
     * Fills the carousel around the selected template: entry 2 is slot occupation*2+gender,
     * entries 3 and 4 the same gender one and two occupations ahead, entries 1 and 0 one and two
     * behind, wrapping over 12 slots. Example: occupation 0, gender 1 gives 9, 11, 1, 3, 5. It
     * restarts the showcase, and only allocates when roleSlots is null.
     */
    private void layoutVisibleRoles() {
        if (this.visibleRoles == null) {
            this.visibleRoles = new CellAnimator[5];
        }
        if (this.roleSlots == null) {
            return;
        }

        this.visibleRoles[2] = this.roleSlots[(this.occupationIndex << 1) + this.genderIndex];
        int next = (this.occupationIndex << 1) + this.genderIndex + 2;
        int i2 = 3;

        while (i2 < 5) {
            // The modulus 12 assumes six occupations of two templates each.
            this.visibleRoles[i2] = this.roleSlots[next % 12];
            ++i2;
            next += 2;
        }

        int prev = (this.occupationIndex << 1) + this.genderIndex - 2;
        int i3 = 1;

        while (i3 >= 0) {
            // Only negative values need wrapping; adding 12 turns -1 into 11.
            if (prev < 0) {
                prev = (prev + 12) % 12;
            }
            this.visibleRoles[i3] = this.roleSlots[prev];
            --i3;
            prev -= 2;
        }

        this.animIndex = -1;
        this.visibleRoles[2].resetTick();
    }

    /**
     * Draws text centred in a box 14 pixels wider than it, red when focused, with the arrow image
     * to its right shifted 3 pixels on blinking frames.
     */
    private void drawOptionLabel(int x, int y, String text, boolean focused) {
        if (this.arrowImage == null) {
            this.arrowImage = ImageLoader.loadImage("/sysui/ui/arrow1.png");
        }

        int width = GameUiHelper.smallFont.stringWidth(text) + 14;
        if (focused) {
            UiPainter.drawText(text, x + (width >> 1), y, GameUiHelper.topCenter, -1, 16711680, this.g);
        } else {
            UiPainter.drawText(text, x + (width >> 1), y, GameUiHelper.topCenter, -1, 7590856, this.g);
        }

        int offset = 0;
        if (focused) {
            if (GameApp.frameCounter % 4 < 2) {
                offset = 3;
            }
        }

        UiPainter.drawRegionFlags(this.g, this.arrowImage, 0, 0, 11, 15, x + width + offset, y + 5, true, false);
    }

    /**
     * Applies the chosen hair id to cell 0 and face id to cell 11 of the centre template only,
     * calling setCell only when the value differs.
     */
    private void updateSelectedRole() {
        short hairId = this.genderIndex == 0 ? this.hairPrimaryIds[this.hairIndex]
                : this.hairSecondaryIds[this.hairIndex];
        short faceId = this.genderIndex == 0 ? this.facePrimaryIds[this.faceIndex]
                : this.faceSecondaryIds[this.faceIndex];
        CellAnimator role;
        if ((role = (CellAnimator) this.roleSlots[(this.occupationIndex << 1) + this.genderIndex]).cellIds[0] != hairId) {
            role.setCell(hairId, 0);
        }
        if (role.cellIds[11] != faceId) {
            role.setCell(faceId, 11);
        }
    }

    /**
     * Unlike updateSelectedRole, this writes the current hair and face into all slots, so
     * switching occupation or gender shows the same choices. It requires roleSlots and the
     * gender's id arrays to be loaded; hairIndex and faceIndex are reset to 0 when out of range for
     * the current gender.
     */
    private void updateAllRoles() {
        // Mode 8 may be entered before the catalogue (reply 18) arrives; its reply calls again.
        if (this.roleSlots == null) {
            return;
        }
        // Example: switching gender with hairIndex 4 to a table of three hairs resets hairIndex to
        // 0.
        if (this.hairIndex >= (this.genderIndex == 0 ? this.hairPrimaryIds.length : this.hairSecondaryIds.length)) {
            this.hairIndex = 0;
        }
        if (this.faceIndex >= (this.genderIndex == 0 ? this.facePrimaryIds.length : this.faceSecondaryIds.length)) {
            this.faceIndex = 0;
        }
        short hairId = this.genderIndex == 0 ? this.hairPrimaryIds[this.hairIndex]
                : this.hairSecondaryIds[this.hairIndex];
        short faceId = this.genderIndex == 0 ? this.facePrimaryIds[this.faceIndex]
                : this.faceSecondaryIds[this.faceIndex];

        for (int i1 = 0; i1 < this.roleSlots.length; ++i1) {
            CellAnimator role;
            if ((role = (CellAnimator) this.roleSlots[i1]).cellIds[0] != hairId) {
                role.setCell(hairId, 0);
            }

            if (role.cellIds[11] != faceId) {
                role.setCell(faceId, 11);
            }
        }

    }

    /**
     * Skips empty entries, so carousel gaps are allowed.
     */
    private static void drawRole(Graphics graphics, int x, int y, CellAnimator role, byte animMode) {
        if (role != null) {
            role.paint(graphics, x, y, 2, animMode);
        }

    }

    /**
     * Draws four role cards and the detail panel for the selected slot, recording card geometry
     * and button regions 1 and 2 for pollInput; roleList must hold at least four entries.
     * cardWidth is (460-70)/4 = 97, a pitch of 107.
     */
    private void drawRoleList(Graphics graphics) {
        if (GameUiHelper.gameImage == null) {
            GameUiHelper.gameImage = ImageLoader.loadImage("/gameImage.png");
        }
        graphics.drawImage(GameUiHelper.gameImage,
                GameUiHelper.centerX - (GameUiHelper.gameImage.getWidth() >> 1),
                GameUiHelper.centerY - (GameUiHelper.gameImage.getHeight() >> 1), 20);
        UiPainter.drawTitleBar("角色列表", graphics);
        UiPainter.drawBottomButtons((byte) (0), (byte) (1), graphics);
        this.cardGap = 10;
        this.cardWidth = (460 - 7 * this.cardGap) / 4;
        this.cardHeight = 125;
        int top = 32 + this.cardGap;
        int left = GameUiHelper.listStartX + (this.cardGap << 1);
        this.cardOriginX = left;
        this.cardOriginY = top;

        for (int i3 = 0; i3 < 4; ++i3) {
            CellAnimator role = (CellAnimator) this.roleList.elementAt(i3);
            UiImages.getInstance().drawTile((byte) (8), left, top, this.cardWidth, this.cardHeight);
            if (this.selectedRole == i3) {
                if (role != null) {
                    UiPainter.drawArrowPair(graphics, 20, left + this.cardWidth / 2,
                            top + this.cardHeight - 50, 2);
                }
            }
            if (role != null) {
                UiPainter.drawImageRegionFlip(graphics, this.occupationFrameImage, left + 5, top + 5, false,
                        false);
                // The type picks a 30-pixel column in occupationStrImage holding two 15-pixel
                // glyphs, drawn with the second below and right of the first.
                byte typeByte = (byte) role.type;
                byte typeIdx = typeByte;
                int y = top + 5;
                int x = left + 5;
                UiPainter.drawRegionFlags(graphics, this.occupationStrImage, typeIdx * 30, 0, 15, 15, x, y, false,
                        false);
                UiPainter.drawRegionFlags(graphics, this.occupationStrImage, typeIdx * 30 + 15, 0, 15, 15, x + 13,
                        y + 15, false, false);
                role.paint(graphics, left + this.cardWidth / 2, top + this.cardHeight - 50, 2,
                        this.selectedRole == i3 ? (byte) 3 : (byte) 0);
            }
            UiPainter.drawRegionFlags(graphics, GameUiHelper.yunwenImage, 0, 0, 35, 19, left + 3,
                    top + this.cardHeight - 22, false, true);
            UiPainter.drawRegionFlags(graphics, GameUiHelper.yunwenImage, 0, 0, 35, 19,
                    left + this.cardWidth - 38, top + 3, true, false);
            UiPainter.drawRegionFlags(graphics, GameUiHelper.yunwenImage, 0, 0, 35, 19,
                    left + this.cardWidth - 38, top + this.cardHeight - 22, true, true);
            // Unselected cards get tile 8 drawn over them a second time; the selected one gets a
            // border instead.
            if (this.selectedRole != i3) {
                UiImages.getInstance().drawTile((byte) (8), left, top, this.cardWidth, this.cardHeight);
            } else {
                graphics.setColor(9437170);
                graphics.drawRect(left + 1, top + 1, this.cardWidth - 3, this.cardHeight - 3);
            }
            left += this.cardWidth + this.cardGap;
        }

        // Detail panel 250-125-20 = 105 pixels high, placed at top+145 below the cards.
        int detailHeight = 250 - this.cardHeight - (this.cardGap << 1);
        int detailX = GameUiHelper.screenWidth - 360 >> 1;
        int detailY = top + (this.cardHeight + (this.cardGap << 1));
        CellAnimator role = (CellAnimator) this.roleList.elementAt(this.selectedRole);
        UiPainter.drawNineSlice(detailX + 2, detailY - 6, 355, detailHeight + 15, 4, 5, 4284028, 11717848, graphics);
        graphics.setColor(4284028);
        graphics.drawRect(detailX, detailY - 6, 360, detailHeight + 15);
        graphics.setColor(4284028);
        graphics.drawRect(detailX + 4, detailY - 4, 350, detailHeight + 10);
        UiPainter.drawSmallBoxFrame(detailX, detailY, 360, detailHeight, graphics);
        String s = "侠名：";
        String s1 = "等级：";
        String s2 = "位置：";
        UiPainter.drawText(s, detailX + 10, detailY, GameUiHelper.topLeft, -1, 7590856, graphics);
        UiPainter.drawText(s1, detailX + 10, detailY + 30, GameUiHelper.topLeft, -1, 7590856, graphics);
        UiPainter.drawText(s2, detailX + 10, detailY + 60, GameUiHelper.topLeft, -1, 7590856, graphics);
        if (role != null) {
            UiPainter.drawText(role.label, detailX + 70, detailY, GameUiHelper.topLeft, -1, -1, graphics);
            UiPainter.drawText(role.level + "级", detailX + 70, detailY + 30, GameUiHelper.topLeft, -1, -1,
                    graphics);
            UiPainter.drawText(role.caption, detailX + 70, detailY + 60, GameUiHelper.topLeft, -1, -1, graphics);
            int btnX = GameUiHelper.listStartX + 460 - GameUiHelper.cellWidth * 5 - this.cardGap * 3;
            UiPainter.drawInfoButton(graphics, "删除角色", btnX, detailY + 5, GameUiHelper.cellWidth << 2,
                    GameUiHelper.cellWidth, false);
            UiPainter.drawInfoButton(graphics, "登录", btnX, detailY + 60, GameUiHelper.cellWidth << 2,
                    GameUiHelper.cellWidth, false);
            // A filled slot sets region 1 to delete and region 2 to login; an empty slot sets
            // region 1 to create.
            Input.setRegion(1, btnX, detailY + 5, GameUiHelper.cellWidth << 2, GameUiHelper.cellWidth);
            Input.setRegion(2, btnX, detailY + 60, GameUiHelper.cellWidth << 2, GameUiHelper.cellWidth);
        } else {
            int btnX = GameUiHelper.listStartX + 460 - GameUiHelper.cellWidth * 5 - this.cardGap * 3;
            UiPainter.drawInfoButton(graphics, "创建角色", btnX, detailY + 30, GameUiHelper.cellWidth << 2,
                    GameUiHelper.cellWidth, false);
            Input.setRegion(1, btnX, detailY + 30, GameUiHelper.cellWidth << 2, GameUiHelper.cellWidth);
        }

    }

    /**
     * Role list with the popup menu painted over it.
     */
    private void drawRoleScreen(Graphics graphics) {
        this.drawRoleList(graphics);
        if (this.popupMenu != null) {
            this.popupMenu.paint(graphics);
        }

    }

    /**
     * Chooses the role-list drawing for uiState, adding the roster-full or name dialog for states
     * 2 and 3.
     */
    private void drawByState(Graphics graphics) {
        if (this.uiState == 0) {
            this.drawRoleList(graphics);
        } else if (this.uiState == 1) {
            this.drawRoleScreen(graphics);
        } else if (this.uiState == 2) {
            this.drawRoleScreen(graphics);
            UiPainter.drawDialogByType(graphics, "角色已满！", (byte) 3);
        } else if (this.uiState == 3) {
            this.drawRoleScreen(graphics);
            UiPainter.drawDialogByType(graphics, "您的名字不符合规范请先修改名称！", (byte) 3);
        }

    }

    /**
     * Receives edited text: mode 12 stores it as confirmText for the delete check, mode 3 writes
     * fieldValues[0], and other modes ignore it.
     */
    @Override
    public final void setText(String input) {
        if (this.mode == 3) {
            GameUiHelper.fieldValues[0] = input;
        } else if (this.mode == 12) {
            this.confirmText = input;
        }
    }

    /**
     * Sends an empty request 18, whose reply is the creation catalogue handled by onNetworkResult.
     */
    private void sendCancel() {
        this.dataWriter.rewind();
        this.packetSender.send(18, this.dataWriter.toByteArray());
    }

    /**
     * Sends request 22 with the role id and verification text, clearing dialogState so mode 9
     * shows loading.
     */
    private void sendRoleRequest(int roleId, String verifyText) {
        this.dialogState = 0;
        this.dataWriter.rewind();
        this.dataWriter.writeInt(roleId);
        this.dataWriter.writeString(verifyText);
        this.packetSender.send(22, this.dataWriter.toByteArray());
    }

    /**
     * Sends request 20 carrying one boolean; its reply carries the character list.
     */
    final void sendConfirm(boolean flag) {
        this.dialogState = 0;
        this.dataWriter.rewind();
        this.dataWriter.writeBoolean(flag);
        this.packetSender.send(20, this.dataWriter.toByteArray());
    }

    /**
     * Parses a reply whose body sits in dataReader and updates the state that paint and handleKey
     * act on; each case reads fields in the order the server writes them.
     */
    public final void onNetworkResult(int responseId) {
        switch (responseId) {
            // Creation reply: status 1 reads the new role, puts it in the first empty slot and
            // enters the game at once, or sets result 1 when no slot is empty. Status 4 maps to 2,
            // 5 to 4 and any other to 3.
            case 16: {
                RoleSelectScreen screen;
                byte status;
                if ((status = (screen = this).dataReader.readByte()) == 4) {
                    this.dialogState = 2;
                } else if (status == 1) {
                    roleCreated = true;
                    screen.roleCount++;
                    CellAnimator role = readRole(screen.dataReader);
                    int i2 = 0;

                    while (i2 < screen.roleList.size()) {
                        if (screen.roleList.elementAt(i2) != null) {
                            i2++;
                            continue;
                        }

                        screen.roleList.setElementAt(role, i2);
                        screen.selectedRole = (byte) (i2);
                        CellAnimator role1 = (CellAnimator) screen.roleList.elementAt(screen.selectedRole);
                        GameUiHelper.defaultTexts[0] = Integer.toString(role1.index);
                        GameUiHelper.defaultTexts[GameUiHelper.roleNameIndex] = role1.label;
                        GameUiHelper.defaultTexts[GameUiHelper.roleTypeIndex] = String.valueOf(role1.type);
                        GameUiHelper.defaultTexts[GameUiHelper.roleGenderIndex] = String.valueOf(role1.gender);
                        GameUiHelper.defaultTexts[GameUiHelper.roleLevelIndex] = String.valueOf(role1.level);
                        this.uiState = (byte) (0);
                        screen.sendRoleData();
                        screen.leaveScreen();
                        screen.game.onRoleCreated();
                        break;
                    }
                    screen.dialogState = 1;
                } else if (status == 5) {
                    screen.dialogState = 4;
                } else {
                    screen.dialogState = 3;
                }
                break;
            }
            // Catalogue reply: loadRoleList must run before setMode(8) so the carousel and hair
            // and face can be set up; open menus are released and uiState reset.
            case 18:
                this.loadRoleList();
                setMode((byte) (8), (byte) (7));
                if (this.game.clientContext.currentMenu != null) {
                    this.game.clientContext.currentMenu.release();
                    this.game.clientContext.currentMenu = null;
                }

                if (this.popupMenu != null) {
                    this.popupMenu.release();
                    this.popupMenu = null;
                }

                this.uiState = (byte) (0);
                break;
            // Rename reply: 1 is success, while -1, -2 and -3 map to error states 3, 4 and 5;
            // other statuses leave dialogState as it was.
            case 303: {
                RoleSelectScreen screen;
                byte status;
                if ((status = (screen = this).dataReader.readByte()) == 1) {
                    screen.dialogState = 6;
                } else if (status == -1) {
                    screen.dialogState = 3;
                } else if (status == -2) {
                    screen.dialogState = 4;
                } else if (status == -3) {
                    screen.dialogState = 5;
                }
                break;
            }
            // Character list: status 1 refills roleList as four empty slots and writes roles from
            // index 0, so at most four fit; an empty list gives 5, which paint turns into a
            // catalogue request. Statuses 0, -1 and -2 map to 2, 3 and -1.
            case 20: {
                RoleSelectScreen screen;
                byte status = (screen = this).dataReader.readByte();
                if (status == 1) {
                    if (screen.tempList == null) {
                        screen.tempList = new Vector(3, 1);
                    }
                    screen.tempList.removeAllElements();
                    screen.roleList.removeAllElements();

                    for (int i2 = 0; i2 < 4; ++i2) {
                        screen.roleList.addElement((Object) null);
                    }

                    CellAnimator[] roles = readRoles(screen.dataReader);

                    screen.roleCount = roles.length;

                    for (int i2 = 0; i2 < roles.length; ++i2) {
                        screen.roleList.setElementAt(roles[i2], i2);
                    }

                    if (roles.length > 0) {
                        screen.dialogState = 1;
                    } else {
                        screen.dialogState = 5;
                    }
                } else if (status == 0) {
                    screen.dialogState = 2;
                } else if (status == -1) {
                    screen.dialogState = 3;
                } else if (status == -2) {
                    screen.dialogState = -1;
                }
                break;
            }
            case 22: {
                int i2;
                byte status = this.dataReader.readByte();
                // Deletion acts on the selected slot, so the selection must stay put while the
                // request is pending.
                if (status == 1) {
                    ResourceCache
                            .deleteFirstInfo(((CellAnimator) this.roleList.elementAt(this.selectedRole)).index);
                    ((CellAnimator) this.roleList.elementAt(this.selectedRole)).release();
                    this.roleList.setElementAt((Object) null, this.selectedRole);
                    --this.roleCount;
                    // compact the remaining roles to the front and pad with empty slots
                    Vector vector = new Vector();
                    i2 = this.roleList.size();
                    for (int i26 = 0; i26 < i2; i26++) {
                        if (this.roleList.elementAt(i26) == null) {
                            continue;
                        } else {
                            vector.addElement(this.roleList.elementAt(i26));
                        }
                    }
                    // Pads back to the old length: elementAt throws past the end and each failure
                    // appends one null. Example: A, null, C, D compacts to A, C, D and pads to A,
                    // C, D, null.
                    for (int i26 = 0; i26 < i2; i26++) {
                        try {
                            vector.elementAt(i26);
                        } catch (Exception e) {
                            vector.addElement((Object) null);
                        }
                    }
                    this.roleList = vector;
                    this.uiState = (byte) (0);
                    this.popupMenu = null;
                    this.selectedRole = 0;
                    this.game.messages.addInfo("删除成功");
                } else {
                    this.game.messages.addInfo(this.dataReader.readString());
                }

                // Both outcomes return to the list under subMode 11.
                setMode((byte) (7), (byte) (11));
                break;
            }
        }
    }

    /**
     * Reads the creation catalogue: a status byte; if 1, an occupation count with a flag and two
     * templates for genders 0 and 1 per occupation, the starting occupation, four tables (hair
     * primary, hair secondary, face primary, face secondary) of count then code, id and name per
     * entry, and the default name. Other statuses set dialogState 2.
     */
    private void loadRoleList() {
        byte status = this.dataReader.readByte();
        if (status == 1) {
            PacketBuffer reader;
            byte count;
            CellAnimator[] slots = new CellAnimator[(count = (reader = this.dataReader).readByte()) << 1];

            for (byte i = 0; i < count; ++i) {
                boolean visible = reader.readBoolean();

                for (byte j1 = 0; j1 < 2; ++j1) {
                    CellAnimator cell;
                    (cell = new CellAnimator()).setType(i);
                    // Templates are level 1, the occupation flag goes into mirrored, and the slot
                    // is i*2+gender.
                    cell.gender = j1;
                    cell.mirrored = visible;
                    cell.load(reader);
                    cell.level = 1;
                    slots[(i << 1) + j1] = cell;
                }
            }
            this.roleSlots = slots;
            this.occupationIndex = this.dataReader.readByte();
            byte hairCount = this.dataReader.readByte();
            this.hairPrimaryCodes = new short[hairCount];
            this.hairPrimaryIds = new short[hairCount];
            this.hairNames = new String[hairCount];

            byte i2;
            for (i2 = 0; i2 < hairCount; ++i2) {
                this.hairPrimaryCodes[i2] = this.dataReader.readShort();
                this.hairPrimaryIds[i2] = this.dataReader.readShort();
                this.hairNames[i2] = this.dataReader.readString();
                // Each id is acquired from the cache with type 0; release frees them again through
                // printShorts.
                ResourceCache.acquireResource((byte) (0), String.valueOf(this.hairPrimaryIds[i2]),
                        false);
            }

            i2 = this.dataReader.readByte();
            this.hairSecondaryCodes = new short[i2];
            this.hairSecondaryIds = new short[i2];
            this.hairSecondaryNames = new String[i2];

            for (byte i4 = 0; i4 < i2; ++i4) {
                this.hairSecondaryCodes[i4] = this.dataReader.readShort();
                this.hairSecondaryIds[i4] = this.dataReader.readShort();
                this.hairSecondaryNames[i4] = this.dataReader.readString();
                ResourceCache.acquireResource((byte) (0),
                        String.valueOf(this.hairSecondaryIds[i4]), false);
            }

            i2 = this.dataReader.readByte();
            this.facePrimaryCodes = new short[i2];
            this.facePrimaryIds = new short[i2];
            this.faceNames = new String[i2];

            for (byte i4 = 0; i4 < i2; ++i4) {
                this.facePrimaryCodes[i4] = this.dataReader.readShort();
                this.facePrimaryIds[i4] = this.dataReader.readShort();
                this.faceNames[i4] = this.dataReader.readString();
                ResourceCache.acquireResource((byte) (0), String.valueOf(this.facePrimaryIds[i4]),
                        false);
            }

            i2 = this.dataReader.readByte();
            this.faceSecondaryCodes = new short[i2];
            this.faceSecondaryIds = new short[i2];
            this.faceSecondaryNames = new String[i2];

            for (int i5 = 0; i5 < i2; ++i5) {
                this.faceSecondaryCodes[i5] = this.dataReader.readShort();
                this.faceSecondaryIds[i5] = this.dataReader.readShort();
                this.faceSecondaryNames[i5] = this.dataReader.readString();
                ResourceCache.acquireResource((byte) (0),
                        String.valueOf(this.faceSecondaryIds[i5]), false);
            }

            this.dialogState = 1;
            this.roleName = this.dataReader.readString();
        } else {
            this.dialogState = 2;
        }

    }

    /**
     * Clears and disables the shared editor.
     */
    private void resetInput() {
        this.textInput.clear();
        this.textInput.enabled = false;
    }

    /**
     * Reads a count byte followed by that many roles.
     */
    private CellAnimator[] readRoles(PacketBuffer reader) {
        byte count;
        CellAnimator[] roles = new CellAnimator[count = reader.readByte()];

        for (int i1 = 0; i1 < count; ++i1) {
            roles[i1] = readRole(reader);
        }
        return roles;
    }

    /**
     * Role layout: int id, caption, label, type byte, gender byte, level short, mirrored flag,
     * cell data read by load, then the visible flag that selects the rename menu.
     */
    private static CellAnimator readRole(PacketBuffer reader) {
        CellAnimator role;
        (role = new CellAnimator()).index = reader.readInt();
        role.caption = reader.readString();
        role.label = reader.readString();
        role.setType(reader.readByte());
        role.gender = reader.readByte();
        role.level = reader.readShort();
        role.mirrored = reader.readBoolean();
        role.load(reader);
        role.visible = reader.readBoolean();
        return role;
    }

    /**
     * Shows the text in a reused Alert over the current display with a 2000-millisecond timeout.
     */
    public final void showAlert(String text, int timeout) {
        if (this.alert == null) {
            this.alert = new Alert("");
        }
        this.alert.setString(text);
        this.alert.setTimeout(2000);
        Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.alert);
    }

    /**
     * Opens the name form, type 0, directly through Display after calling keyReleased(-1000) on
     * the client, and stops this screen's painting until returnToScreen; the flag is true when
     * renaming an existing character and false for a new name.
     */
    private void showNameInput(String seed, boolean flag) {
        this.active = false;
        this.inputDialog = null;
        this.game.clientContext.keyReleased(-1000);
        this.inputDialog = new NameInputForm(this, seed, flag, (byte) 0, "角色名字输入");
        Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.inputDialog);
    }

    /**
     * Puts the game canvas back on screen; painting resumes once resumeTimer counts down from 4.
     */
    public final void returnToScreen() {
        this.resumeTimer = (byte) (4);
        Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.game.clientContext);
    }

    /**
     * Static entry that sends request 22 for the given screen with the given verification text.
     */
    static void applyRequest(RoleSelectScreen screen, int roleId, String verifyText) {
        screen.sendRoleRequest(roleId, verifyText);
    }
}
