/*
 * Shows a scrollable three-row list of entries, each with a name, level text, proficiency text and
 * an active marker, and lets the player activate or deactivate one or request its details. State 0
 * is browsing, state 1 forwards input to a MenuList dialog, and state 2 is a confirmation prompt.
 * onKey sends requests through the host's output buffer and connection; showDetails, activate and
 * deactivate read reply packets, the latter two rebuilding the list through loadItems.
 */
import javax.microedition.lcdui.Graphics;

public final class TrainingScreen {
    private ClientContext game;
    private GameApp host;

    /**
     * 0 browsing the list, 1 dialog open, 2 waiting for confirmation; paint, onKey and pollTouch
     * all switch on it.
     */
    private byte state = 0;
    private int[] ids;
    private String[] names;
    private short[] ranks;
    private String[] levelTexts;
    private String[] proficiencyTexts;
    private byte count;
    private byte selected = 0;
    private byte scrollOffset;
    /**
     * -1 means no entry is active; it is compared with selected to choose between the activate and
     * deactivate requests.
     */
    private byte activeIndex = -1;
    private MenuList dialog;

    /**
     * Rows are 79 high on an 81 pitch starting at y 37, leaving a 2-pixel gap between them.
     */
    private static final int ROW_HEIGHT = 79;
    private static final int ROW_SPACING = 81;

    public TrainingScreen(ClientContext game, GameApp host) {
        this.game = game;
        this.host = host;
    }

    public final void paint(Graphics g) {
        UiPainter.drawBottomText("武学心法", g);

        int lineOffset;
        int left;
        int index;
        int rowY;
        // keep the selected entry inside the three visible rows
        if(this.count > 3) {
            // With 5 entries and selected 4, the offset becomes 2, so rows show entries 2, 3 and 4
            // and the selection sits on the bottom row.
            if(this.selected + 1 > 3) {
                this.scrollOffset = (byte)(this.selected + 1 - 3);
            } else {
                this.scrollOffset = 0;
            }
        } else {
            this.scrollOffset = 0;
        }

        lineOffset = GameUiHelper.cellWidth + 5;
        int right = (left = GameUiHelper.listStartX + 5) + 450;

        int secondLineY;
        for(byte row = 0; row < 3; ++row) {
            rowY = row * ROW_SPACING + 37;
            if((index = row + this.scrollOffset) < this.count) {
                int boxColor;
                int textColor;
                if(index == this.selected) {
                    boxColor = 7232059;
                    textColor = Colors.FOCUS_BG;
                } else {
                    boxColor = -1;
                    textColor = 7590856;
                }
                UiPainter.queueFillRectMode(left, rowY, 450, ROW_HEIGHT, boxColor);
                UiPainter.drawText(this.names[index], left + 5, rowY + 5, GameUiHelper.topLeft, -1, textColor, g);
                UiPainter.drawText(this.levelTexts[index], right - 10, rowY + 5, GameUiHelper.topRight, -1, textColor, g);
                secondLineY = rowY + lineOffset;
                if(index == this.activeIndex) {
                    UiPainter.drawText("运功", left + 5, secondLineY + 5, GameUiHelper.topLeft, -1, textColor, g);
                } else {
                    UiPainter.drawText("收功", left + 5, secondLineY + 5, GameUiHelper.topLeft, -1, textColor, g);
                }
                UiPainter.drawText(this.proficiencyTexts[index], right - 10, secondLineY + 5, GameUiHelper.topRight, -1, textColor, g);
            } else {
                UiPainter.queueFillRectMode(left, rowY, 450, 76, -1);
            }
        }

        UiPainter.drawScrollBar(this.count, 1, this.selected, GameUiHelper.screenWidth, 28, GameUiHelper.bottomY - 28, g);
        UiPainter.drawCenterBottom("详情", g);
        switch(this.state) {
            case 0:
            default:
                break;
            case 1:
                this.dialog.paint(g);
                break;
            case 2:
                // The same selected-equals-active test decides which request the confirm key sends
                // in onKey.
                if(this.selected == this.activeIndex) {
                    UiPainter.drawDialogByType(g, "请确认收功" + this.names[this.selected], (byte)3);
                } else {
                    UiPainter.drawDialogByType(g, "请确认运功" + this.names[this.selected], (byte)3);
                }
        }

    }

    public final void onKey(int key) {
        PacketBuffer packet;
        switch(this.state) {
            case 0:
                switch(key) {
                    // Leaving for screen 11 nulls the arrays, dialog, game and host, so this
                    // instance must not receive further calls.
                    case -7:
                        this.game.setScreen((short)11, true);
                        this.ids = null;
                        this.names = null;
                        this.levelTexts = null;
                        this.proficiencyTexts = null;
                        this.dialog = null;
                        this.game = null;
                        this.host = null;
                        break;
                    case -6:
                    case -5:
                        if(this.count > 0) {
                            this.state = 2;
                        }
                        break;
                    case -2:
                        // Moving down is undone past the last entry; with no entries, selected
                        // goes to 1 and back to 0.
                        if(++this.selected > this.count - 1) {
                            --this.selected;
                        }
                        break;
                    case -1:
                        --this.selected;
                        this.selected = this.selected < 0?0:this.selected;
                        break;
                    default:
                        break;
                    // Key 48 asks for the selected entry's details: the request carries its int id
                    // under opcode 406, and packet is the same object as outputBuffer.
                    case 48:
                        if(this.count > 0) {
                            this.host.setWaiting(GameApp.WAIT_REQUEST);
                            packet = this.host.outputBuffer;
                            this.host.outputBuffer.rewind();
                            packet.writeInt(this.ids[this.selected]);
                            this.host.connection.send(406, packet.toByteArray());
                        }
                }
                break;
            case 1:
                this.dialog.handleKey(key);
                // The dialog's pending command decides the next state: -2 closes it back to
                // browsing, 0 moves on to the confirmation, and 1 only posts an info message and
                // keeps the dialog open.
                switch(this.dialog.takePendingCommand()) {
                    case -2:
                        this.dialog = null;
                        this.state = 0;
                        break;
                    case 0:
                        this.state = 2;
                        this.dialog = null;
                        break;
                    case 1:
                        this.host.messages.addInfo("此功能暂未开放。");
                }
                break;
            case 2:
                switch(key) {
                    case -7:
                        this.state = 0;
                        break;
                    case -6:
                    case -5:
                        // Confirming on the active entry sends 408 with no payload; any other
                        // entry sends 407 with its id. State stays 2 until activate or deactivate
                        // resets it to 0.
                        if(this.selected == this.activeIndex) {
                            this.host.setWaiting(GameApp.WAIT_REQUEST);
                            packet = this.host.outputBuffer;
                            this.host.outputBuffer.rewind();
                            this.host.connection.send(408, packet.toByteArray());
                        } else {
                            this.host.setWaiting(GameApp.WAIT_REQUEST);
                            packet = this.host.outputBuffer;
                            this.host.outputBuffer.rewind();
                            packet.writeInt(this.ids[this.selected]);
                            this.host.connection.send(407, packet.toByteArray());
                        }
                }
        }

    }

    /**
     * Returns -1000 when a touch triggers nothing, -6 when it hits the already selected row, and
     * otherwise whatever the dialog reports in state 1; state 2 always yields -1000.
     */
    public final int pollTouch() {
        int result = -1000;
        switch(this.state) {
            case 0:
                int left = GameUiHelper.listStartX + 5;

                for(byte entry = this.scrollOffset; entry < this.count; ++entry) {
                    // Hit boxes are 76 high (ROW_HEIGHT - 3) at the same y as the painted rows,
                    // and the first entry found wins; entries past the third visible row have
                    // boxes below the three painted rows.
                    if(Input.containsArea(left, (entry - this.scrollOffset) * ROW_SPACING + 37, 450, ROW_HEIGHT - 3)) {
                        // a second tap on the selected entry acts as the select key
                        if(this.selected == entry) {
                            result = -6;
                        }

                        this.selected = entry;
                        break;
                    }
                }

                return result;
            case 1:
                result = this.dialog.pointerPressed();
        }

        return result;
    }

    /**
     * Reply layout: a section count, then per section a quality byte, a heading string, a line
     * count and that many strings. Quality 1 keeps the first quality color and anything else uses
     * the sixth; each section ends with a blank line, and the selected name comes first.
     */
    public final void showDetails(PacketBuffer packet) {
        this.host.setWaiting((byte)0);
        this.host.detailLines.removeAllElements();
        this.host.detailColors.removeAllElements();
        this.host.addDetailLine(this.names[this.selected], GameUiHelper.qualityColors[0]);

        for(byte sections = packet.readByte(); sections > 0; --sections) {
            int color = GameUiHelper.qualityColors[0];
            byte quality = packet.readByte();
            if(quality != 1) {
                color = GameUiHelper.qualityColors[5];
            }

            this.host.addDetailLine(packet.readString(), color);

            byte lines;
            for(lines = packet.readByte(); lines > 0; --lines) {
                this.host.addDetailLine(packet.readString(), color);
            }

            this.host.addDetailLine(" ", color);
        }

        this.game.setScreen(ClientContext.SCREEN_DETAIL, true);
        ClientContext.infoScroll = 0;
        this.host.detailLastIndex = (byte)(this.host.detailLines.size() - 1);
        // ranks is filled only when loadItems gets a mode other than -1, so after activate or
        // deactivate the rank used here is 0.
        this.host.detailIcon = this.ranks[this.selected];
        this.host.loadIcon((byte)5, this.ranks[this.selected]);
    }

    public final void activate(PacketBuffer packet) {
        this.host.setWaiting((byte)0);
        byte size = packet.readByte();
        // loadItems may set activeIndex from the per-entry flags; the next line then overrides it
        // with the selection.
        this.loadItems(packet, size, (byte)-1);
        this.activeIndex = this.selected;
        this.state = 0;
    }

    public final void deactivate(PacketBuffer packet) {
        this.host.setWaiting((byte)0);
        byte size = packet.readByte();
        this.loadItems(packet, size, (byte)-1);
        this.activeIndex = -1;
        this.state = 0;
    }

    /**
     * Replaces every array and the count with size entries, each read as an int id, a string name,
     * a short rank only when mode is not -1, a level byte, an active flag and an int proficiency,
     * so the packet must follow this order. selected and scrollOffset are left as they were.
     */
    public final void loadItems(PacketBuffer packet, byte size, byte mode) {
        this.count = size;
        this.ids = new int[size];
        this.ranks = new short[size];
        this.names = new String[size];
        this.levelTexts = new String[size];
        this.proficiencyTexts = new String[size];
        StringBuffer buffer = new StringBuffer();

        for(byte i = 0; i < size; ++i) {
            this.ids[i] = packet.readInt();
            this.names[i] = packet.readString();
            if(mode != -1) {
                this.ranks[i] = packet.readShort();
            }

            this.levelTexts[i] = toOrdinalText(packet.readByte());
            buffer.delete(0, buffer.length());
            if(packet.readBoolean()) {
                this.activeIndex = i;
            }

            // proficiency is sent in tenths of a percent
            int proficiency = packet.readInt();
            // A value of 1234 becomes 123.4 followed by a percent sign.
            buffer.append("熟练度:").append(proficiency / 10).append('.').append(proficiency % 10).append('%');
            this.proficiencyTexts[i] = buffer.toString();
            buffer.delete(0, buffer.length());
        }

    }

    /**
     * Values of 0 or less return the default text. A byte holds at most 127, so the three-digit
     * check always passes for positive values; each digit maps to a numeral followed by the unit
     * for its place, wrapped in the prefix and suffix characters. For 105 the parts are
     * numerals[1]+units[2], numerals[0]+units[1], numerals[5]+units[0].
     */
    private static String toOrdinalText(byte value) {
        String result = "隐藏";
        if(value > 0) {
            String digits = String.valueOf(value);
            int length = digits.length();
            String[] units = new String[]{"", "拾", "佰"};
            if(length <= units.length) {
                String[] numerals = new String[]{"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("第");

                for(int i = 0; i < length && i < units.length; ++i) {
                    buffer.append(numerals[Integer.parseInt(digits.substring(i, i + 1))]);
                    buffer.append(units[length - i - 1]);
                }

                buffer.append("重");
                result = buffer.toString().trim();
            }
        }

        return result;
    }
}
