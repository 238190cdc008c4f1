/*
 * Text entry widget that does its editing through a text editor shared via
 * ChatManager.getTextEditor. setFocus(true) points that editor at this field with its capacity,
 * its text and a numeric or text mode, and setFocus(false) clears and detaches it. paint draws the
 * box, then either scrolls text too wide for it or blinks a cursor, and in mode 2 draws asterisks
 * with the newest character briefly visible. Keys go to the editor or to the owning Stage,
 * depending on the inputMode read in readFrom.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget implements KeyHandler
{
    private byte inputMode = 0;
    byte mode = 1;
    public byte capacity;
    String text = "";
    /**
     * Set to 0 when a character is added in mode 2; paint counts it up to 40, and below 40 the
     * last character is shown unmasked.
     */
    private byte cursorBlink = 40;
    private String maskString = "******************";
    private boolean focused = false;
    /**
     * Pixel shift of focused text too wide for the box; a scrollMax of 0 means no scrolling and
     * lets the cursor be drawn.
     */
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int normalColor;
    private int focusColor;
    private int cursorColor;
    private Stage owner;

    public final void init()
    {
        this.cursorColor = Colors.HEADER_BG;
        this.normalColor = Colors.HEADER_TEXT;
        this.focusColor = Colors.ACCENT_LINE;
    }

    public TextInputField(Stage owner)
    {
        super(owner);
        this.owner = owner;
        this.kind = 2;
    }

    public final void readFrom(DataInputStream stream)
    {
        try
        {
            super.readFrom(stream);
            this.inputMode = stream.readByte();
            this.mode = stream.readByte();
            this.capacity = stream.readByte();
            // These four bytes are read to keep the stream in step but are not stored.
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
        }
        catch (IOException e)
        {
            // A read failure is only printed; fields read before it keep their new values.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g, short viewY)
    {
        // The shared editor is ticked on every paint, focused or not.
        ChatManager.getTextEditor().tick();
        g.setClip(this.posX, this.posY - viewY, this.width, this.height);
        if (this.cursorBlink < 40)
        {
            this.cursorBlink++;
        }

        UiImages.getInstance().drawTile((byte) 20, this.posX, this.posY - viewY, this.width, this.height);

        if (this.focused)
        {
            // The offset wraps: with scrollMax 120 it runs 0 to 120 and restarts, and no cursor is
            // drawn meanwhile.
            if (this.scrollMax > 0)
            {
                if (this.scrollOffset < this.scrollMax)
                {
                    this.scrollOffset++;
                }
                else
                {
                    this.scrollOffset = 0;
                }
            }
            else if (Widget.frameCount % 6 < 3)
            {
                // Shown on 3 of every 6 frames, after the text's drawn width plus the same 4-pixel
                // inset the text uses; mode 2 measures asterisks.
                int cursorX = 0;
                if (this.mode == 2)
                {
                    cursorX = this.text.length() * StringUtil.width("*") + 4;
                }
                else
                {
                    cursorX = StringUtil.width(this.text) + 4;
                }
                g.setColor(this.cursorColor);
                g.fillRect(this.posX + cursorX, this.posY - viewY + 3, 2, this.height - 6 - 6);
            }
        }

        if (this.mode == 2)
        {
            // the last typed character stays visible for a short time
            if (this.cursorBlink < 40)
            {
                // All but the last character are masked for the 39 paints after a setText, e.g.
                // "abc" draws "**c"; an empty text draws nothing.
                UiPainter.drawText(new StringBuffer().append(this.maskString.substring(0, this.text.length() > 0 ? this.text.length() - 1 : 0)).append(this.text.length() >= 1 ? this.text.substring(this.text.length() - 1) : "").toString(), this.posX + 4, this.posY - viewY - 2, GameUiHelper.topLeft, -1, this.focused ? this.focusColor : this.normalColor, g);
            }
            else
            {
                UiPainter.drawText(this.maskString.substring(0, this.text.length()), this.posX + 4, this.posY - viewY - 2, GameUiHelper.topLeft, -1, this.focused ? this.focusColor : this.normalColor, g);
            }
        }
        else
        {
            UiPainter.drawText(this.text, this.posX + 4 - this.scrollOffset, this.posY - viewY - 2, GameUiHelper.topLeft, -1, this.focused ? this.focusColor : this.normalColor, g);
        }
        this.owner.clipPaint(g);
    }

    public final void handleKey(int keyCode)
    {
        // In inputMode 0 every key reaches the editor, and codes -1 and -2 also move focus through
        // the owner when the editor accepts keys; in other modes every key goes to the owner only.
        if (this.inputMode == 0)
        {
            if (ChatManager.getTextEditor().acceptKeys && (keyCode == -1 || keyCode == -2))
            {
                this.owner.changeTo(this.anchor, keyCode);
            }
            ChatManager.getTextEditor().handleKey(keyCode);
        }
        else
        {
            this.owner.changeTo(super.anchor, keyCode);
        }
    }

    public final void update()
    {
    }

    public final void setText(String text)
    {
        // Only a longer text restarts the reveal; deleting keeps the mask.
        if (this.mode == 2 && this.text.length() < text.length())
        {
            this.cursorBlink = 0;
        }

        this.text = text;
    }

    public final void setFocus(boolean flag)
    {
        if (flag)
        {
            String currentText = this.text;
            byte currentMode = this.mode;
            byte currentCapacity = this.capacity;
            ChatManager.getTextEditor().enabled = true;
            ChatManager.getTextEditor().listener = this;
            ChatManager.getTextEditor().setMaxLength(currentCapacity);
            ChatManager.getTextEditor().setText(currentText);

            // Mode 0 selects numeric entry, any other mode text entry.
            if (currentMode == 0)
            {
                ChatManager.getTextEditor().useNumericMode();
            }
            else
            {
                ChatManager.getTextEditor().useTextMode();
            }
            this.scrollOffset = 0;
        }
        else
        {
            releaseInput();
        }
        this.focused = flag;
    }

    /**
     * Static because the editor is shared: it detaches whichever field is listening.
     */
    public static void releaseInput()
    {
        ChatManager.getTextEditor().clear();
        ChatManager.getTextEditor().enabled = false;
        ChatManager.getTextEditor().listener = null;
    }

    public final void setTextAndNotify(String text, boolean notify)
    {
        this.text = text;

        if (notify)
        {
            ChatManager.getTextEditor().setText(text);
        }

        this.scrollOffset = 0;

        // Text wider than the box scrolls, e.g. width 100 and text 130 pixels wide gives scrollMax
        // 120.
        if (StringUtil.width(this.text) > super.width)
        {
            this.scrollMax = super.width + 20;
        }
        else
        {
            this.scrollMax = 0;
        }
    }

    public final byte indexAt(int x, int y)
    {
        byte element = ((byte) (-1));

        // The box is shifted up by the owner's scroll offset; a hit returns anchor and, with
        // hasPadding, first calls owner.moveTo(anchor), while a miss returns -1.
        if (Input.containsRect(x, y, new int[]{super.posX, super.posY - this.owner.scrollOffset, super.posX + super.width, super.posY + super.height - this.owner.scrollOffset}))
        {
            if (super.hasPadding)
            {
                this.owner.moveTo(super.anchor);
            }

            element = this.anchor;
        }

        return element;
    }
}
