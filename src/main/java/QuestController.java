/*
 * Runs a scripted tutorial. It picks one row of the branch table, plays that row's step codes in
 * order, shows a caption beside a portrait while a step runs, and reports each finished or skipped
 * branch to the server as a one-byte command. The state byte ties the methods together: 0 means
 * nothing happens until load runs, 2 means waiting for a branch, and 1 means a step is running.
 * load fills the completion mask, update, onKey and resolveOption choose branches through
 * selectBranch, and advance moves through steps when update or onDialogDone ends one. paint and
 * getSpeedModifier only read the running step, though getSpeedModifier also arms the pending flag
 * that onDialogDone needs.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuestController {
    /**
     * Owning game object, through which the scene, player, bag, menus and connection are reached;
     * release sets it to null, so nothing may be called after release.
     */
    private GameApp host;
    private ClientContext hero;
    /**
     * 0 until load has run (update and selectBranch then do nothing), 2 while waiting for a
     * branch, 1 while a step of the current branch runs.
     */
    private byte state;
    /**
     * branch is the row of branchTable being played, index the position within that row, and step
     * the code at that position; step selects the caption, the action in startStep and the value
     * from getSpeedModifier.
     */
    private byte branch;
    private byte step;
    private byte index;
    private byte[][] branchTable;
    /**
     * Bit n set means branch n is done or skipped; load takes it from the server, and advance and
     * selectBranch set bits locally.
     */
    private int flags;
    /**
     * Entry i is the caption for step code i; step codes at or past its length have no caption.
     */
    private String[] texts;
    /**
     * Set by setSelected and matched against options in resolveOption, which clears it only on a
     * match.
     */
    private String selected;
    /**
     * Labels read by load; the position of the entry that matches selected picks a branch in
     * resolveOption.
     */
    private String[] options;
    private String currentText;
    /**
     * questId is the scene entity (type 2) that starts branch 0 and that steps 1 and 2 aim at;
     * targetA and targetB are scene target ids that start branches 3 and 4.
     */
    private int questId;
    private int targetA;
    private int targetB;
    /**
     * Portrait loaded lazily by paint and dropped by onDialogDone, so it is loaded again for the
     * next step.
     */
    private Image image;
    /**
     * Set by getSpeedModifier while a step runs; onDialogDone only ends a step when this is true,
     * so a dialog close before that call is ignored.
     */
    private boolean pending;

    /**
     * The host's clientContext is cached as hero, and state starts at 0, so update, paint and
     * selectBranch do nothing until load runs.
     */
    public QuestController(GameApp playerController) {
        // step sequence played for each tutorial branch
        this.branchTable = new byte[][]{{0,1,2}, {4}, {10}, {34}, {42}, {7,9}, {53,43,44,22,12,13}, {14,35,36}, {15,16}, {54,45,46,37,17,18,19,58}, {55,45,47,21,23,24,25,59}, {26,27,38}, {8,28,90,29}, {30,31,32}, {39,40}, {52}, {4}, {60,61,62,63,64,65}, {50,66,67,68,69,70,71}};
        this.texts = new String[]{"\u4e3b\u4eba\uff0c\u4f60\u7ec8\u4e8e\u51fa\u5173\u4e86\uff0c\u78a7\u6843\u5e08\u5085\u7b49\u4f60\u5f88\u4e45\u4e86\uff0c\u4e3b\u4eba\u5feb\u53bb\u89c1\u5979\u5427",
            "", "\u5bfc\u822a\u4e2d",
            "\u70b9\u51fb\u4e2d\u952e\u786e\u5b9a\u8fdb\u5165\u67e5\u770b\u4efb\u52a1\u8be6\u60c5",
            "\u70b9\u51fb\u786e\u5b9a\u63a5\u53d7\u4efb\u52a1", "\u4e2d\u952e\u9009\u62e9\u51b0\u7476\u82b1",
            "\u6309\u4e2d\u952e\u91c7\u96c6",
            "\u6253\u5f00\u529f\u80fd\u952e\uff0c\u8c03\u51fa\u4efb\u52a1\u64cd\u4f5c\u83dc\u5355",
            "\u6253\u5f00\u529f\u80fd\u952e\uff0c\u8c03\u51fa\u5b9d\u7269\u64cd\u4f5c\u83dc\u5355",
            "\u4e3b\u4eba\uff0c\u9009\u4e2d\u786e\u5b9a\u5373\u53ef\u81ea\u52a8\u5bfc\u822a\u5230\u76ee\u6807",
            "\u5f53\u4e3b\u4eba\u70b9\u51fb\u786e\u5b9a\uff0c\u5373\u53ef\u5b8c\u6210\u4efb\u52a1",
            "\u70b9\u51fb\u602a\u7269\u8fdb\u884c\u653b\u51fb",
            "\u4e00\u5207\u51c6\u5907\u5c31\u7eea\uff0c\u6309\u786e\u5b9a\u5373\u53ef\u88c5\u5907",
            "\u4e00\u5207\u90fd\u5df2\u5b8c\u6210\u5566\uff0c\u8bf7\u4e3b\u4eba\u8fd4\u56de\u5427",
            "\u70b9\u51fb\u9009\u62e9\u6b63\u786e\u7b54\u6848",
            "\u4e00\u5207\u51c6\u5907\u5c31\u7eea\uff0c\u70b9\u51fb\u786e\u5b9a\u5373\u53ef\u5b66\u4e60",
            "\u606d\u559c\u4e3b\u4eba\u6b66\u529f\u5927\u6210\uff0c\u53ef\u4ee5\u8fd4\u56de\u5566",
            "\u8bf7\u4e3b\u4eba\u6ce8\u610f\uff0c\u6b64\u5904\u9700\u8981\u624b\u52a8\u5207\u6362\u5230\u6307\u5b9a\u76ee\u6807",
            "\u5df2\u9501\u5b9a\u76ee\u6807\uff0c\u8bf7\u4e3b\u4eba\u6309\u786e\u5b9a\u5c06\u8be5\u6280\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u680f",
            "\u8bf7\u4e3b\u4eba\u8bb0\u5f97\u63d0\u4ea4\u8bbe\u7f6e\u5594",
            "\u70b9\u51fb\u529f\u80fd\u952e\uff0c\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\u8be6\u60c5",
            "\u8bf7\u4e3b\u4eba\uff0c\u9009\u4e2d\u786e\u5b9a\u6765\u8df3\u8f6c",
            "\u4e3b\u4eba\uff0c\u9009\u4e2d\u786e\u5b9a\u53ef\u4ee5\u6253\u5f00\u64cd\u4f5c\u83dc\u5355",
            "\u8bf7\u4e3b\u4eba\u6ce8\u610f\uff0c\u9009\u4e2d\u7684\u76ee\u6807\u53ef\u4ee5\u5207\u6362\u5594",
            "\u9009\u4e2d\u6280\u80fd\u5e76\u786e\u5b9a\uff0c\u5c31\u53ef\u4ee5\u628a\u65b0\u6280\u80fd\u8bbe\u7f6e\u5230\u81ea\u5b9a\u4e49\u680f",
            "\u4e3b\u4eba\uff0c\u6280\u80fd\u5df2\u7ecf\u8bbe\u7f6e\u6210\u529f\uff0c\u8bb0\u5f97\u786e\u5b9a\u4ea4\u8bbe\u7f6e\u5594",
            "\u4e3b\u4eba\uff0c\u8bfb\u5b8c\u90ae\u4ef6\u540e\uff0c\u8bb0\u5f97\u8981\u9501\u5b9a\u9644\u4ef6\u54e6",
            "\u70b9\u51fb\u9644\u4ef6\u786e\u5b9a\u6536\u53d6",
            "\u4e3b\u4eba\u554a\uff0c\u70b9\u51fb\u786e\u5b9a\uff0c\u53ef\u4ee5\u4f7f\u7528\u5b9d\u7269\u5594",
            "\u4e3b\u4eba\u771f\u662f\u767e\u5e74\u96be\u5f97\u4e00\u9047\u7684\u5947\u624d\u554a",
            "\u4e3b\u4eba\uff0c\u6309\u529f\u80fd\u952e\uff0c\u53ef\u4ee5\u8c03\u51fa\u7075\u517d\u73cd\u5ba0\u64cd\u4f5c\u83dc\u5355\u5594",
            "\u4e3b\u4eba\uff0c\u6309\u5de6\u952e\u6216\u4e2d\u952e\uff0c\u5c31\u80fd\u53ec\u5524\u5ba0\u7269\u51fa\u6218",
            "\u4e3b\u4eba\u771f\u662f\u5929\u624d\u554a\uff0c\u53ef\u4ee5\u8fd4\u56de\u5566",
            "\u7ee7\u7eed\u6309\u4e2d\u952e\u8ddf\u5c0f\u67d4\u5bf9\u8bdd",
            "\u9009\u4e2d\u5373\u53ef\u653b\u51fb\u5594", "\u9009\u62e9\u6b63\u786e\u7b54\u6848",
            "\u70b9\u51fb\u63d0\u4ea4\u7b54\u6848",
            "\u8bf7\u4e3b\u4eba\uff0c\u9009\u4e2d\u70b9\u51fb\u8fdb\u884c\u8df3\u8f6c",
            "\u4e3b\u4eba\u771f\u662f\u806a\u660e\u7edd\u9876\u554a\uff0c\u53ef\u4ee5\u8fd4\u56de\u5566",
            "\u8fd9\u5c31\u662f\u4e3b\u4eba\u4f53\u5185\u7684\u7ecf\u8109\u7cfb\u7edf\uff0c\u5c0f\u67d4\u5df2\u7ecf\u6e05\u6670\u5730\u611f\u5230\u4e3b\u4eba\u771f\u6c14\u7684\u6d41\u52a8",
            "\u70b9\u51fb\u7a74\u9053", "", "",
            "\u5f53\u4e3b\u4eba\u9009\u4e2d8.\u80cc\u5305\u7269\u54c1\uff0c\u5c31\u53ef\u4ee5\u6253\u5f00\u80cc\u5305\u5594",
            "\u5f53\u4e3b\u4eba\u9009\u4e2d2.\u88c5\u5907\uff0c\u5c31\u53ef\u4ee5\u770b\u89c1\u65b0\u88c5\u5907\u5594",
            "\u8bf7\u4e3b\u4eba\u554a\u770b\u6e05\u695a\uff0c\u8fd9\u53ea\u662f\u7b2c\u4e00\u6b65\u5594",
            "\u8bf7\u4e3b\u4eba\u770b\u6e05\u695a\uff0c\u9009\u4e2d2.\u8bbe\u7f6e\u6309\u952e\u662f\u7b2c\u4e8c\u8981\u52a1",
            "\u5f53\u4e3b\u4eba\u60a8\u9009\u62e93.\u81ea\u5b9a\u4e49\u6218\u6597\uff0c\u5c31\u53ef\u4ee5\u968f\u5fc3\u6240\u6b32\u8bbe\u7f6e\u6218\u6597\u6a21\u5f0f\u4e86",
            "\u4e3b\u4eba\uff0c\u9009\u62e91.\u5b9d\u7269\u53ea\u662f\u7b2c\u4e00\u6b65\u54e6",
            "\u5f53\u4e3b\u4eba\u9009\u62e93.\u7075\u517d\u73cd\u5ba0\uff0c\u5c31\u53ef\u4ee5\u770b\u89c1\u5b83\u4eec\u7684\u6837\u5b50\u5566",
            "\u8bf7\u4e3b\u4eba\u8bb0\u4f4f\uff0c\u5728\u6b64\u5904\u8981\u9009\u62e94.\u6b66\u529f\u62db\u5f0f\u5537",
            "\u9009\u62e91.\u7ecf\u8109",
            "\u4e3b\u4eba\uff0c\u6bcf\u5f53\u4f60\u4f7f\u7528\u53ec\u5524\u952e\uff0c\u6211\u90fd\u4f1a\u611f\u53d7\u5230\u4f60\u7684\u53ec\u5524\u3002",
            "\u606d\u559c\u4e3b\u4eba\u83b7\u5f97\u4e86\u66f4\u5f3a\u88c5\u5907\uff0c\u8ba9\u5c0f\u67d4\u4e3a\u4e3b\u4eba\u66f4\u8863\u5427\uff0c\u53ef\u4ee5\u7531\u529f\u80fd\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762",
            "\u4e3b\u4eba\uff0c\u6280\u80fd\u6216\u5b9d\u7269\u53ef\u4ee5\u914d\u7f6e\u5728\u5feb\u6377\u680f\u5594\uff0c\u70b9\u51fb\u529f\u80fd\u952e\u8fdb\u5165\u4e3b\u83dc\u5355",
            "\u8ba9\u5c0f\u67d4\u6559\u4e3b\u4eba\u81ea\u5b9a\u4e49\u6218\u6597\u5427\uff0c\u4e3b\u4eba\u8bf4\u8bdd\u7b97\u8bdd\uff0c\u4ee5\u540e\u8981\u597d\u597d\u4fdd\u62a4\u5c0f\u67d4\u554a",
            "\u606d\u559c\u4e3b\u4eba\uff0c\u83b7\u5f97\u4e86\u4f20\u8bf4\u4e2d\u7684\u7075\u5ba0",
            "\u4e3b\u4eba\u60f3\u6253\u901a\u7ecf\u8109\uff0c\u5c0f\u67d4\u6765\u4e3a\u4e3b\u4eba\u62a4\u6cd5",
            "\u6280\u80fd\u5df2\u7ecf\u914d\u7f6e\u5230\u5feb\u6377\u680f\u4e2d\uff0c\u8bf7\u4e3b\u4eba\u63d0\u4ea4",
            "\u81ea\u5b9a\u4e49\u6218\u6597\u5df2\u7ecf\u8bbe\u7f6e\u5b8c\u6bd5\uff0c\u8bf7\u4e3b\u4eba\u4fdd\u5b58",
            "\u4e3b\u4eba\uff0c\u4f60\u5df2\u7ecf\u53c2\u52a0\u4e86\u7edd\u4e16\u4ed9\u8349\u6d3b\u52a8\uff0c\u70b9\u51fb\u529f\u80fd\u952e\u8fdb\u5165\u4e3b\u83dc\u5355",
            "\u563b\u563b\uff0c\u5f53\u4e3b\u4eba\u9009\u62e95.\u4efb\u52a1\u660e\u7ec6\uff0c\u53ef\u4ee5\u6253\u5f00\u4efb\u52a1\u754c\u9762\u5594",
            "\u8bf7\u4e3b\u4eba\u8bb0\u4f4f\uff0c\u70b9\u51fb\u5207\u6362\u5230\u6d3b\u52a8\u5217\u8868",
            "\u70b9\u51fb\u9009\u4e2d\u7edd\u4e16\u4ed9\u8349\u4efb\u52a1",
            "\u5f53\u4e3b\u4eba\u70b9\u51fb\u4efb\u52a1\uff0c\u53ef\u4ee5\u6253\u5f00\u5bfc\u822a\u754c\u9762\u5594",
            "\u786e\u5b9a\u5bfb\u627e\u4efb\u52a1\u76ee\u6807",
            "\u8bf7\u4e3b\u4eba\u770b\u6e05\u695a\uff0c\u9009\u4e2d\u4e94\u6c14\u671d\u5143\uff0c\u662f\u7b2c\u4e8c\u8981\u52a1",
            "\u8bf7\u4e3b\u4eba\u770b\u6e05\u695a\uff0c\u9009\u4e2d1.\u70bc\u6c14\uff0c \u70bc\u6c14\u662f\u83b7\u5f97\u6c14\u7684\u552f\u4e00\u65b9\u5f0f",
            "\u8bf7\u4e3b\u4eba\u770b\u6e05\u695a\uff0c\u70bc\u6c14\u5206\u4e3a\u4e94\u4e2a\u74f6\u9888\uff0c\u51b2\u51fb\u6bcf\u4e2a\u74f6\u9888\u90fd\u6709\u51e0\u7387\u8fbe\u5230\u4e0b\u4e00\u4e2a\u74f6\u9888\uff0c\u540c\u65f6\u5f97\u5230\u4e00\u79cd\u6c14\uff0c\u8d8a\u9ad8\u7ea7\u7684\u74f6\u9888\u83b7\u5f97\u7684\u6c14\u54c1\u8d28\u8d8a\u9ad8\u54e6",
            "\u8bf7\u70b9\u51fb\u53f3\u952e\u8fd4\u56de\u83dc\u5355\u5230\u805a\u6c14\u754c\u9762\uff0c\u628a\u70bc\u5316\u7684\u6c14\u51dd\u805a\u5230\u8eab\u4e0a\u4f1a\u53d1\u5e45\u5ea6\u589e\u52a0\u4e3b\u4eba\u7684\u5b9e\u529b\u54e6",
            "\u8bf7\u4e3b\u4eba\u770b\u6e05\u695a\uff0c\u9009\u4e2d2.\u805a\u6c14\uff0c\u53ef\u4ee5\u628a\u70bc\u5316\u7684\u6c14\u805a\u96c6\u5230\u8eab\u4e0a",
            "\u6c14\u2019\u5206\u4e3a\u4e94\u79cd\u5c5e\u6027\uff0c\u4e5d\u4e2a\u7b49\u7ea7\uff0c\u8bf7\u9009\u62e9\u5bf9\u5e94\u5c5e\u6027\u7684\u4f4d\u7f6e\uff0c\u628a\u70bc\u5316\u7684\u6c14\u51dd\u805a\u5230\u8eab\u4e0a\u5427\uff01\u51dd\u805a\u5230\u8eab\u4e0a\u4e4b\u540e\uff0c\u6c14\u4e5f\u662f\u53ef\u4ee5\u5347\u7ea7\u7684\u54e6"};
        this.host = playerController;
        this.hero = playerController.clientContext;
        this.state = 0;
    }

    /**
     * Reads the completion mask and sets state to 2 whatever the mask holds. When the mask is
     * below 262143 (2^18−1, bits 0 to 17 all set), which includes any negative value, the same
     * packet also carries the quest id, two target ids and a byte-counted list of option strings.
     * Otherwise only the mask is read, and the earlier fields keep their values.
     */
    public final void load(PacketBuffer stream) {
        this.flags = stream.readInt();
        if (this.flags < 262143) {
            this.questId = stream.readInt();
            this.targetA = stream.readInt();
            this.targetB = stream.readInt();
            // The count is a signed byte, so the list holds at most 127 strings; a negative count
            // makes the array allocation throw.
            byte length = stream.readByte();
            this.options = new String[length];
            for (int i = 0; i < length; i++) {
                this.options[i] = stream.readString();
            }
            // The task wheel (the summon key's, branch 15) follows bit 15 only for players below
            // level 5.
            if (((Actor) this.host.player).level < 5) {
                this.host.tasks.setVisible(BitUtils.testBit(this.flags, 15));
            }
        }
        this.state = 2;
    }

    /**
     * Called repeatedly. In state 1 it checks whether the running step has finished by itself, and
     * in state 2 it looks for a branch that the current screen and scene make available.
     */
    public final void update() {
        if (this.state == 0) {
            return;
        }
        if (this.state == 1) {
            boolean completed = false;
            switch (this.step) {
                case 1: {
                    // Only step 1 finishes here: startStep sends the player toward the quest
                    // entity, and an idle counter of 0 counts as arrival.
                    completed = ((Actor) this.host.player).idle == 0;
                    break;
                }
            }
            if (completed) {
                this.state = 2;
                switch (this.step) {
                    case 1: {
                        // After the walk the player is refreshed and handed to host.applyPlayer
                        // before the next step starts.
                        this.host.player.refresh();
                        this.host.applyPlayer(this.host.player);
                        break;
                    }
                }
                this.advance();
            }
        } else if (this.state == 2) {
            // Auto-selection only runs on screen 10, in priority order. Branch 0 is chosen when
            // quests aren't disabled, bit 0 is clear and the quest entity is in the scene.
            // Otherwise branch 3 or 4 is chosen when the scene target matches targetA or targetB
            // with target state 2. -1 means nothing to start.
            int branch = -1;
            if (this.host.clientContext.screenId == 10) {
                if (!this.host.questsDisabled && !BitUtils.testBit(this.flags, 0) && this.host.scene.findEntity(this.questId, (byte) 2) != null) {
                    branch = 0;
                } else if (!BitUtils.testBit(this.flags, 3) && this.isAtPosition(this.targetA)) {
                    branch = 3;
                } else if (!BitUtils.testBit(this.flags, 4) && this.isAtPosition(this.targetB)) {
                    branch = 4;
                }
            }
            // Called on every tick in state 2, even with -1, which leaves state at 2 and returns.
            this.selectBranch((byte) branch);
        }
    }

    /**
     * Matches the same target id and state pair that step 2 writes into the scene.
     */
    private boolean isAtPosition(int id) {
        return this.host.scene.targetId == id && this.host.scene.targetState == 2;
    }

    /**
     * Ends the running step when a dialog closes, but only after getSpeedModifier has marked it
     * pending; otherwise the step keeps running.
     */
    public final void onDialogDone() {
        if (this.state != 1) {
            return;
        }
        if (this.pending) {
            // With the caption cleared, paint draws nothing until the next step sets one.
            this.currentText = null;
            this.image = null;
            switch (this.step) {
                // Steps 5, 6, 33 and 34 close the player's panel before the next step.
                case 5:
                case 6:
                case 33:
                case 34: {
                    this.host.player.panel.close();
                    break;
                }
                // Step 52 (branch 15's only step) makes the task wheel visible again before the
                // branch ends.
                case 52: {
                    this.host.tasks.setVisible(true);
                    break;
                }
                default: {
                    break;
                }
            }
            this.advance();
        }
    }

    /**
     * Moves to the next step code of the current branch. Example: branch 5 is {7,9}, so after step
     * 7 the index becomes 1 and step 9 starts. After step 9 the index becomes 2, which equals the
     * row length, so bit 5 is set and command 5 is sent. State is set to 2 first so that a
     * finished branch leaves the controller ready for the next choice; startStep puts it back to
     * 1.
     */
    private void advance() {
        this.state = 2;
        this.index = (byte) (this.index + 1);
        if (this.index < this.branchTable[this.branch].length) {
            this.step = this.branchTable[this.branch][this.index];
            this.startStep();
        } else {
            // branch finished: mark it done and report it
            this.flags = (int) BitUtils.setBit(this.flags, true, this.branch);
            this.sendCommand(this.branch);
        }
    }

    /**
     * Sets state to 1, clears pending, loads the caption and runs the step's own action. A step
     * without a case only shows its caption and waits for onDialogDone.
     */
    private void startStep() {
        this.state = 1;
        this.pending = false;
        // Step codes past the captions, such as 90 in branch 12, leave currentText as it was.
        if (this.step < this.texts.length) {
            this.currentText = this.texts[this.step];
        }
        switch (this.step) {
            case 1: {
                // If the quest entity is present, the player is sent toward its position with mode
                // 5 and the caption is shown as player text, and update waits for idle. Without
                // the entity the step waits like a caption step.
                Entity entity = this.host.scene.findEntity(this.questId, (byte) 2);
                if (entity != null) {
                    this.host.player.triggerAt(entity.velocityY, entity.health, (byte) 3);
                    this.host.player.mode = 5;
                    this.host.player.showText(this.texts[this.step]);
                    return;
                }
                break;
            }
            case 2: {
                // Points the scene target at the quest entity and runs event 1, then advances at
                // once. Branch 0 is {0,1,2}, so this ends the branch and sends command 0.
                this.host.scene.targetId = this.questId;
                this.host.scene.targetState = 2;
                this.host.runEvent(1, (byte) -2);
                this.advance();
                return;
            }
            case 8: {
                // Finds the first bag entry of category 29 and moves the slot-6 submenu to its
                // index. Without such an entry the step falls back to a plain caption.
                ItemEntry[] items = this.host.bag.entries;
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].category == 29) {
                        SubMenuItem menu = this.hero.getSlotById((byte) 6);
                        if (menu != null) {
                            menu.handleMove((byte) i);
                        }
                        return;
                    }
                }
                break;
            }
            case 22: {
                // When the bag holds any item, the slot-1 submenu moves to entry 0; otherwise the
                // step is a plain caption.
                if (this.host.bag.itemCount > 0) {
                    SubMenuItem menu = this.hero.getSlotById((byte) 1);
                    if (menu != null) {
                        menu.handleMove((byte) 0);
                    }
                    return;
                }
                break;
            }
            case 34: {
                // Step 34 also shows its caption as player text and waits; onDialogDone closes the
                // panel afterwards.
                this.host.player.showText(this.texts[this.step]);
                return;
            }
            case 42: {
                // Runs the event of whichever NPC the table enumerates first, so the choice
                // depends on the table's order.
                Enumeration npcs = this.host.npcTable.entries.elements();
                Npc npc = null;
                if (npcs.hasMoreElements()) {
                    npc = (Npc) npcs.nextElement();
                }
                if (npc != null) {
                    this.host.runEvent(npc.eventId, (byte) 0);
                }
                // Records selection −2 and the current scene target, then advances at once; branch
                // 4 is just {42}, so this finishes it.
                this.host.lastSelected = -2;
                this.host.lastTargetId = this.host.scene.targetId;
                this.advance();
                return;
            }
            // The remaining cases open a menu, either directly or through triggerEvent, and then
            // stay running until onDialogDone.
            case 43: {
                this.triggerEvent(56);
                return;
            }
            case 44:
            case 46: {
                this.host.menus.openMenu(50);
                return;
            }
            case 45: {
                this.triggerEvent(57);
                return;
            }
            case 47: {
                this.host.menus.openMenu(51);
                return;
            }
            case 48:
            case 51:
            case 67: {
                this.host.menus.openMenu(49);
                return;
            }
            case 49: {
                this.triggerEvent(51);
                return;
            }
            case 50: {
                this.triggerEvent(52);
                return;
            }
            case 61: {
                this.triggerEvent(53);
                return;
            }
            case 66: {
                this.host.menus.openMenu(55);
                return;
            }
            case 70: {
                this.host.menus.openMenu(50);
                return;
            }
        }
    }

    /**
     * Marks the hero as waiting for a command and switches it to screen 11 before the menu opens.
     */
    private void triggerEvent(int id) {
        this.hero.waitingCommand = true;
        this.hero.setScreen((short) 11, true);
        this.host.menus.openMenu(id);
    }

    /**
     * Draws only while a step runs and has a caption. Layout example: with a 240-wide screen, a
     * 60-wide portrait and a lineHeight of 20, text wraps at 175 pixels. Three lines make a box 70
     * high (60 plus half a line) whose top is screenHeight−70. A single line raises the top by one
     * more lineHeight.
     */
    public final void paint(Graphics g) {
        if (this.state != 1) {
            return;
        }
        if (StringUtil.isEmpty(this.currentText)) {
            return;
        }
        if (this.image == null) {
            // Loaded once per step; onDialogDone drops it, so it is loaded again for the next
            // step.
            this.image = ImageLoader.loadImage("/ui/starBeauty.png");
        }
        int lineHeight = GameUiHelper.cellWidth;
        int imageWidth = this.image.getWidth();
        int boxRight = GameUiHelper.screenWidth - imageWidth;
        int textWidth = boxRight - 5;
        String[] lines = StringUtil.wrap(this.currentText, textWidth);
        int boxHeight = lines.length * lineHeight + (lineHeight >> 1);
        int boxTop = GameUiHelper.screenHeight - boxHeight;
        if (lines.length == 1) {
            boxTop -= lineHeight;
        }
        // the text box sits beside the portrait, which is drawn on the right for branch 11
        int imageX = imageWidth;
        if (this.branch == 11) {
            // Bottom-right corner, mirrored horizontally; the text box then starts at x 0.
            UiPainter.drawImageRegionFlip(g, this.image, GameUiHelper.screenWidth - imageWidth, GameUiHelper.screenHeight - this.image.getHeight(), true, false);
            imageX = 0;
        } else {
            // Anchor 36 is Graphics.BOTTOM|LEFT (32+4), so the portrait's bottom-left corner sits
            // at the screen's bottom-left.
            g.drawImage(this.image, 0, GameUiHelper.screenHeight, 36);
        }
        // Tile 46 fills the box, inset one pixel from imageX and boxTop.
        UiImages.getInstance().drawTile((byte) 46, imageX + 1, boxTop + 1, boxRight - 1, boxHeight - 1);
        for (int i = 0; i < lines.length; i++) {
            int lineX = imageX + 5;
            // Each line starts a quarter line below its band; boxTop doubles as the running y.
            int lineY = boxTop + (lineHeight >> 2);
            UiPainter.drawText(lines[i], lineX, lineY, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
            boxTop += lineHeight;
        }
    }

    /**
     * Starts a branch if it is allowed. Any call after load forces state 2, even while a step
     * runs. A −1 or an already-set bit does nothing more. If the map check fails, the branch is
     * marked done and reported without being played. If a branch-specific check fails, the branch
     * stays unmarked and can be tried again later.
     */
    public final void selectBranch(byte branch) {
        if (this.state == 0) {
            return;
        }
        this.state = 2;
        if (branch == -1) {
            return;
        }
        if (BitUtils.testBit(this.flags, branch)) {
            return;
        }
        boolean canSelect = true;
        byte b = branch;
        QuestController self = this;
        switch (b) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16: {
                // Branches 0–9, 15 and 16 need map 1001, and branches 10 and 17 need a map id of
                // at most 1002; other branches skip this check. The scene must be a MapScene, or
                // the cast throws.
                MapScene zone = (MapScene) self.host.scene;
                if (zone.mapId != 1001) {
                    canSelect = false;
                }
                break;
            }
            case 10:
            case 17: {
                MapScene zone = (MapScene) self.host.scene;
                if (zone.mapId > 1002) {
                    canSelect = false;
                }
                break;
            }
        }
        if (canSelect) {
            b = branch;
            self = this;
            boolean valid = true;
            switch (b) {
                case 5: {
                    // Branch 5 needs host.findItem(0) to return an item.
                    valid = self.host.findItem(0) != null;
                    break;
                }
                case 8: {
                    // Branch 8 only starts while host.counts[0] is 0.
                    valid = 0 == self.host.counts[0];
                    break;
                }
                case 11: {
                    // Branch 11 needs a non-empty hero.activeList.
                    valid = self.hero.activeList != null && self.hero.activeList.length > 0;
                    break;
                }
                case 12: {
                    // Branch 12 needs a category-29 item; the check itself already moves the
                    // slot-6 submenu to it, and step 8 does the same again.
                    valid = false;
                    ItemEntry[] items = self.host.bag.entries;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null && items[i].category == 29) {
                            SubMenuItem menu = self.hero.getSlotById((byte) 6);
                            if (menu != null) {
                                menu.handleMove((byte) i);
                            }
                            valid = true;
                            break;
                        }
                    }
                    break;
                }
            }
            if (valid) {
                this.branch = branch;
                this.index = 0;
                this.step = this.branchTable[this.branch][this.index];
                this.startStep();
            }
            return;
        }
        // Only reached when the map check failed.
        this.flags = (int) BitUtils.setBit(this.flags, true, branch);
        this.sendCommand(branch);
    }

    /**
     * Maps a key code to a branch while no step runs; unmapped codes give −1, which selectBranch
     * ignores.
     */
    public final void onKey(short keyCode) {
        if (this.state == 1) {
            return;
        }
        int choice = -1;
        switch (keyCode) {
            case 0: {
                choice = 5;
                break;
            }
            case 7: {
                choice = 12;
                break;
            }
            case 40: {
                // loginState 2 picks branch 16 once branch 1 is done and branch 1 before that;
                // loginState 0 picks branch 2; any other value picks nothing.
                if (this.host.loginState == 2) {
                    choice = BitUtils.testBit(this.flags, 1) ? 16 : 1;
                    break;
                }
                if (this.host.loginState != 0) {
                    break;
                }
                choice = 2;
                break;
            }
            case 117: {
                choice = 8;
                break;
            }
            case 122: {
                // Branch 11 is only offered in viewMode 1.
                if (this.hero.viewMode == 1) {
                    choice = 11;
                    break;
                }
                break;
            }
            case 126: {
                choice = 14;
                break;
            }
            case 127: {
                choice = 13;
                break;
            }
            case 133: {
                choice = 7;
                break;
            }
        }
        this.selectBranch((byte) choice);
    }

    /**
     * Finds the first option equal to selected and maps positions 0–4 to branches 6, 9, 10, 15 and
     * 17. Example: a match at position 2 starts branch 10. With no match, command stays −1 and
     * selected is kept. A match at position 5 or later is passed on unchanged as the branch
     * number.
     */
    public final void resolveOption() {
        if (this.selected == null || this.options == null) {
            return;
        }
        byte command = -1;
        for (byte i = 0; i < this.options.length; i = (byte)(i + 1)) {
            if (this.selected.equals(this.options[i])) {
                this.selected = null;
                command = i;
                break;
            }
        }
        switch (command) {
            case 0: {
                command = 6;
                break;
            }
            case 1: {
                command = 9;
                break;
            }
            case 2: {
                command = 10;
                break;
            }
            case 3: {
                command = 15;
                break;
            }
            case 4: {
                command = 17;
                break;
            }
        }
        this.selectBranch(command);
    }

    /**
     * Returns −1000 while the UI is busy or the host has pending items, and base when no step
     * runs. Otherwise it returns a fixed negative value for the running step and marks that step
     * pending, which lets onDialogDone end it. Steps without a case get −5.
     */
    public final int getSpeedModifier(int base) {
        if (GameUiHelper.isBusy || this.host.pendingCount != 0) {
            return -1000;
        }
        if (this.state != 1) {
            return base;
        }
        int modifier;
        this.pending = true;
        switch (this.step) {
            // Step 1 clears pending and falls through to −1000, so only update's idle check can
            // end it.
            case 1: {
                this.pending = false;
            }
            case 0:
            case 53:
            case 54:
            case 55:
            case 60:
            case 68: {
                modifier = -1000;
                break;
            }
            case 13:
            case 16:
            case 29:
            case 32:
            case 38:
            case 41:
            case 69:
            case 71: {
                modifier = -7;
                break;
            }
            case 14:
            case 26:
            case 63: {
                modifier = -2;
                break;
            }
            case 17:
            case 23: {
                modifier = -4;
                break;
            }
            case 19:
            case 25:
            case 43:
            case 45:
            case 49:
            case 50:
            case 58:
            case 59:
            case 61: {
                modifier = -6;
                break;
            }
            case 62: {
                modifier = -3;
                break;
            }
            default: {
                modifier = -5;
            }
        }
        return modifier;
    }

    /**
     * Reuses the host's output buffer: reset, then one byte, then sent with code 512. The send
     * result is returned, but the callers here ignore it.
     */
    private boolean sendCommand(byte command) {
        PacketBuffer packet = this.host.outputBuffer;
        packet.reset();
        packet.writeByte(command);
        return this.host.connection.send(512, packet.toByteArray());
    }

    /**
     * Drops the references; host and hero become null, so any later call that reaches them throws
     * a NullPointerException.
     */
    public final void release() {
        this.currentText = null;
        this.selected = null;
        this.selected = null;
        this.branchTable = null;
        this.texts = null;
        this.host = null;
        this.hero = null;
    }

    public final void setSelected(String value) {
        this.selected = value;
    }

    /**
     * True only while a step runs (state 1).
     */
    public final boolean isActive() {
        return this.state == 1;
    }
}
