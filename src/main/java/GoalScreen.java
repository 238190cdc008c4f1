/*
 * Shows a set of goals as tabs, each with a reward item, a star row, two text lines and a paged
 * text list. A goal's details are loaded from the server the first time it is shown. selectItem
 * sends request 612, and the 612 response rewrites every tab title and count but fills the detail
 * arrays only at the index it names. That index then becomes selected. The field mode says where
 * key focus is, and paint recomputes perPage and pageCount on every frame for onKey's paging. Key
 * -6 sends request 613 for the selected goal, and its response shows a text.
 */
import javax.microedition.lcdui.Graphics;

public final class GoalScreen extends BaseScreen
{
    /**
     * Parallel arrays indexed by goal, sized to itemCount by a 612 response. titles and counts are
     * filled for every goal; the other arrays only for goals whose details have arrived.
     */
    private String[] titles;
    private String[] goalNames;
    private ItemEntry[] goalInfos;
    private String[] hints;
    private String[] rewardText;
    private String[] descriptions;
    private int[] textColors;
    private int[] colors;
    private int[] counts;
    private ListModel[] itemPanels;
    /**
     * Index of the shown goal. The key wrap, the touch clamp and the range check on the response
     * keep it within 0 to itemCount-1.
     */
    private byte selected;
    private byte itemCount;
    private byte[] slotCounts;
    /**
     * 0 means the tab strip has focus, 1 the reward item (key 48, the 0 key in MIDP numbering,
     * opens its detail), 2 the paged text list.
     */
    private int mode;
    private int pageIndex;
    /**
     * Width of one tab. paint sets it and handlePointer uses it to turn a touch x into a tab
     * index.
     */
    private int rowHeight;
    private int screenWidth = GameUiHelper.screenWidth;

    public GoalScreen(final GameApp app) {
        super(app);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // While the canvas draws an overlay, nothing else on this screen is drawn.
        if (this.canvas.paintOverlay(graphics)) {
            return;
        }
        UiPainter.drawTopBar("七日目标", graphics);
        UiPainter.drawBottomBar((byte)18, (byte)1, graphics);
        UiPainter.drawNavArrows(graphics);
        if (SoftKeyBar.getInstance().isEnabled()) {
            SoftKeyBar.getInstance().setEnabled(false);
        }
        // The bars are drawn even before the selected goal's details arrive; the rest waits for
        // its 612 response.
        if (!this.isLoaded(this.selected)) {
            return;
        }
        final int lineHeight = GameUiHelper.cellWidth;
        int tabX = 4;
        final int rowStep = lineHeight + 4;
        final int sectionStep = lineHeight + lineHeight / 4;
        for (int i = 0; i < this.titles.length; ++i) {
            // The tabs split the screen width evenly. Example: width 240 with 4 goals gives 240/4
            // - 1 = 59 px per tab, with the first at x=4 and the next at 63.
            this.rowHeight = this.screenWidth / this.titles.length - 1;
            UiPainter.drawButton(graphics, this.selected == i, this.mode == 0, tabX, 28, this.rowHeight, rowStep, this.titles[i], this.counts[i]);
            tabX += this.rowHeight;
        }
        int y = sectionStep + 28;
        UiPainter.drawText(this.goalNames[this.selected], 10, y, 0, -1, GoalScreen.ALERT_COLOR, graphics);
        y += rowStep;
        this.canvas.drawItemCell(10, y, graphics, this.goalInfos[this.selected], false, true);
        UiPainter.drawText(new StringBuffer().append(this.goalInfos[this.selected].name).append("\u00d7").append(this.goalInfos[this.selected].cost).toString(), 66, y, 0, -1, GoalScreen.ALERT_COLOR, graphics);
        if (this.mode == 1) {
            UiPainter.drawFrame28(10, y, (byte)1, graphics);
            UiPainter.drawCenterBottom("\u8be6\u60c5", graphics);
        }
        y += rowStep;
        final String valueLabel = "\u5956\u54c1\u4ef7\u503c\uff1a";
        UiPainter.drawText("\u5956\u54c1\u4ef7\u503c\uff1a", 38, y, 0, -1, GoalScreen.TITLE_COLOR, graphics);
        // One star per slot of the goal, all set to 1, so every star is drawn in the same state.
        final byte[] array = new byte[this.slotCounts[this.selected]];
        for (int j = 0; j < array.length; ++j) {
            array[j] = 1;
        }
        UiPainter.drawStarRow(graphics, 38 + GameUiHelper.smallFont.stringWidth(valueLabel), y, this.slotCounts[this.selected], array);
        y += sectionStep;
        UiPainter.drawText(this.rewardText[this.selected], 10, y, 0, -1, 16742400, graphics);
        y += rowStep;
        UiPainter.drawText(this.descriptions[this.selected], 10, y, 0, -1, this.textColors[this.selected], graphics);
        y += rowStep;
        final int listBottom = GameUiHelper.screenBottom - lineHeight - 2 - 5;
        // Counts whole lines between y and the screen bottom, less one line, and perPage leaves
        // out one more. Example: bottom 300, y 180, line height 20 gives (300-180-20)/20 = 5 lines
        // and 4 per page.
        final int visibleLines = (GameUiHelper.screenBottom - y - lineHeight) / lineHeight;
        UiPainter.queueFillBoxStatic(0, y, GameUiHelper.screenWidth - 1, listBottom - y);
        if (this.mode == 2) {
            UiPainter.queueFillRect(10, y + 2, this.screenWidth - 10 - 10, listBottom - y - 2 - 2);
        }
        this.perPage = visibleLines - 1;
        // Rounds up. Example: 9 entries at 4 per page gives 2, plus 1 for the remainder, so 3
        // pages.
        int pageCount = this.totalEntries / this.perPage;
        if (this.totalEntries % this.perPage > 0) {
            ++pageCount;
        }
        this.pageCount = pageCount;
        final int firstLine = this.pageIndex * this.perPage;
        int lastLine;
        if ((lastLine = (this.pageIndex + 1) * this.perPage - 1) > this.totalEntries) {
            lastLine = this.totalEntries;
        }
        this.itemPanels[this.selected].draw(10, y + 2, firstLine, lastLine, graphics, -1, false);
        UiPainter.drawSlider(graphics, this.pageIndex, this.pageCount, GameUiHelper.centerX, listBottom - 8, false);
        UiPainter.drawText(this.hints[this.selected], GameUiHelper.centerX, lineHeight + 28 + lineHeight / 4, 0, 20, this.colors[this.selected], graphics);
    }

    public final void open() {
        // Reads itemPanels[selected], so a 612 response must have loaded the selected goal first.
        this.resetSelection();
    }

    @Override
    public final void onKey(final int n) {
        // While the canvas is busy, every key is ignored.
        if (this.canvas.isBusy()) {
            return;
        }
        switch (n) {
            case -7: {
                this.sendConfirm();
                return;
            }
            case -6: {
                this.handleEvent(GameApp.WAIT_REQUEST);
                this.sharedBuffer.rewind();
                this.sharedBuffer.writeByte(this.selected);
                this.input.send(613, this.sharedBuffer.toByteArray());
                return;
            }
            case -3:
            case -4: {
                // Moves left or right and wraps around. Example with 4 goals: left from 0 gives
                // (-1+4)%4 = 3, and right from 3 gives 4%4 = 0.
                this.selected = (byte)((n == -3) ? (--this.selected + this.itemCount) % this.itemCount : (++this.selected % this.itemCount));
                // A goal already loaded resets its view locally; one not yet loaded is requested
                // from the server.
                if (this.isLoaded(this.selected)) {
                    this.resetSelection();
                    return;
                }
                this.selectItem(this.selected);
                return;
            }
            default: {
                // Key -2 moves focus 0 to 1 to 2, and key -1 moves it back the other way (0 to 2,
                // 1 to 0). In mode 2 both keys page first. -2 on the last page resets to mode 0
                // and page 0, and -1 on page 0 returns to mode 1.
                switch (this.mode) {
                    case 1: {
                        switch (n) {
                            case -2: {
                                this.mode = 2;
                                return;
                            }
                            case -1: {
                                this.mode = 0;
                                return;
                            }
                            case 48: {
                                this.game.showItemDetail(this.goalInfos[this.selected]);
                                return;
                            }
                            default: {}
                        }
                        return;
                    }
                    case 0: {
                        switch (n) {
                            case -2: {
                                this.mode = 1;
                                return;
                            }
                            case -1: {
                                this.mode = 2;
                                return;
                            }
                            default: {}
                        }
                        return;
                    }
                    case 2: {
                        int mode = n;
                        switch (mode) {
                            case -2: {
                                if (this.pageIndex < this.pageCount - 1) {
                                    ++this.pageIndex;
                                    return;
                                }
                                this.resetSelection();
                                return;
                            }
                            case -1: {
                                if (this.pageIndex > 0) {
                                    --this.pageIndex;
                                    return;
                                }
                                this.mode = 1;
                                return;
                            }
                            default: {}
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final int handlePointer() {
        int n = -1000;
        // The left and right hit areas return -1 and -2, the same codes onKey uses to move focus.
        if (Input.hitTestLeft()) {
            n = -1;
        }
        else if (Input.hitTestRight()) {
            n = -2;
        }
        else if (Input.containsArea(0, 28, this.screenWidth, GameUiHelper.cellWidth + 4)) {
            final byte b;
            // The tab index is pointerX divided by the tab width, clamped to the last goal.
            // Example: x=130 with 59-px tabs gives 2. Touching the tab that is already selected
            // does nothing.
            if (this.selected != (b = (byte)Math.min(Input.pointerX / this.rowHeight, this.itemCount - 1))) {
                this.selected = b;
                if (this.isLoaded(this.selected)) {
                    this.resetSelection();
                }
                else {
                    this.selectItem(this.selected);
                }
            }
        }
        return n;
    }

    @Override
    public final void onResponseError(final int n) {
        switch (n) {
            case 612: {
                // On an error from 612 the canvas is asked for page 172.
                this.canvas.requestPage((short)172);
            }
            default: {}
        }
    }

    @Override
    public final void onResponse(final int n) {
        switch (n) {
            case 612: {
                this.handleEvent(GameApp.WAIT_DONE);
                // Layout: a byte count, then count pairs of string title and int count, then a
                // byte index, then the details of that one goal.
                this.itemCount = this.buffer.readByte();
                if (this.itemCount > 0) {
                    // New arrays are made only when the goal count changes. With the same count,
                    // details already loaded for other goals are kept.
                    if (this.titles == null || this.titles.length != this.itemCount) {
                        this.titles = new String[this.itemCount];
                        this.counts = new int[this.itemCount];
                        this.goalNames = new String[this.itemCount];
                        this.goalInfos = new ItemEntry[this.itemCount];
                        this.slotCounts = new byte[this.itemCount];
                        this.itemPanels = new ListModel[this.itemCount];
                        this.hints = new String[this.itemCount];
                        this.rewardText = new String[this.itemCount];
                        this.descriptions = new String[this.itemCount];
                        this.colors = new int[this.itemCount];
                        this.textColors = new int[this.itemCount];
                    }
                    for (int i = 0; i < this.titles.length; ++i) {
                        this.titles[i] = this.buffer.readString();
                        this.counts[i] = this.buffer.readInt();
                    }
                    final byte index = this.buffer.readByte();
                    // An index out of range stores no details and raises WAIT_REQUEST again.
                    if (index < 0 || index >= this.itemCount) {
                        this.handleEvent(GameApp.WAIT_REQUEST);
                        return;
                    }
                    // selected becomes the index the server returned, which need not be the one
                    // requested.
                    this.goalNames[this.selected = index] = this.buffer.readString();
                    this.goalInfos[this.selected] = this.game.readItem(true);
                    this.game.loadIcon(this.goalInfos[this.selected].tier, this.goalInfos[this.selected].power);
                    this.slotCounts[this.selected] = this.buffer.readByte();
                    this.rewardText[this.selected] = this.buffer.readString();
                    this.textColors[this.selected] = this.buffer.readInt();
                    this.descriptions[this.selected] = this.buffer.readString();
                    // The list text is normalized and wrapped to the screen width minus 20, which
                    // matches the 10-px margins paint draws it in.
                    this.itemPanels[this.selected] = new ListModel(StringUtil.normalize(this.buffer.readString()), Colors.WHITE, (short)(GameUiHelper.screenWidth - 20));
                    this.colors[this.selected] = this.buffer.readInt();
                    this.hints[this.selected] = this.buffer.readString();
                    break;
                }
                // For a zero or negative count nothing is stored and WAIT_REQUEST is raised.
                this.handleEvent(GameApp.WAIT_REQUEST);
                return;
            }
            case 613: {
                this.handleEvent((byte)0);
                // The leading byte is read and discarded; only the string after it is shown.
                this.buffer.readByte();
                this.showText(this.buffer.readString());
                break;
            }
            default: {}
        }
    }

    public final boolean selectItem(final byte b) {
        // The wait event is raised before the one-byte request with the goal index is sent. The
        // result of input.send is returned.
        this.handleEvent(GameApp.WAIT_REQUEST);
        this.sharedBuffer.rewind();
        this.sharedBuffer.writeByte(b);
        return this.input.send(612, this.sharedBuffer.toByteArray());
    }

    private void resetSelection() {
        this.mode = 0;
        this.pageIndex = 0;
        // The panel's line offset serves as the entry count for paging, so itemPanels[selected]
        // must not be null here.
        this.totalEntries = this.itemPanels[this.selected].getLineOffset();
    }

    private boolean isLoaded(final byte b) {
        // goalNames is filled in the same response as the other detail arrays, so this one check
        // stands for all of them. b must be below the array length.
        return this.goalNames != null && this.goalNames[b] != null;
    }

    @Override
    protected final void resetPanels() {
        super.resetPanels();
        // paint hid the touch pad (the goals have arrows of their own): it comes back
        SoftKeyBar.getInstance().setEnabled(true);
        this.counts = null;
        this.colors = null;
        this.textColors = null;
        if (this.itemPanels != null) {
            int i = 0;
            // Clears panels from index 0 up to the first null entry, then drops the whole array.
            while (i < this.itemPanels.length) {
                if (this.itemPanels[i] == null) {
                    break;
                }
                this.itemPanels[i].clear();
                this.itemPanels[i] = null;
                ++i;
            }
            this.itemPanels = null;
        }
        this.titles = null;
        this.goalNames = null;
        this.slotCounts = null;
        this.rewardText = null;
        this.descriptions = null;
        this.hints = null;
        if (this.goalInfos != null) {
            for (int j = 0; j < this.goalInfos.length; ++j) {
                this.goalInfos[j] = null;
            }
            this.goalInfos = null;
        }
        // Also empties the app-wide image cache.
        GameApp.imageCache.clear();
    }

    /**
     * TITLE_COLOR is used for the value label, ALERT_COLOR for the goal name and the item line.
     */
    private static final int TITLE_COLOR;
    private static final int ALERT_COLOR;
    /**
     * resetSelection sets totalEntries. paint sets perPage and pageCount on every frame, and
     * onKey's paging reads pageCount.
     */
    private int totalEntries;
    private int perPage;
    private int pageCount;
    
    static {
        TITLE_COLOR = Colors.WHITE;
        ALERT_COLOR = Colors.RED;
    }
}
