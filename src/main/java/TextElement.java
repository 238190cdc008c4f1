/*
 * Draws a text label or an image button inside a Stage and moves focus on keys and taps. Style 0
 * draws text, adding fill, border, highlight colour and selection bar when selected, as its flags
 * allow. Style 1 draws the sprite image chosen by align, framed when selected. Keys go through
 * Stage.changeTo, and taps go through indexAt. indexAt focuses this element on the first tap and
 * reports it only when tapped while already selected.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextElement extends Widget {

    // text box ui component

    // font style flags
    private byte fontStyle;
    private byte align;
    String text;
    private boolean bordered;
    private boolean filled;
    private boolean underlined;
    boolean loaded;
    private boolean selected = false;

    // widget reference for input handling
    private Stage stage;

    // colors
    private int textColor;
    private int selectedColor;
    private int fillColor;
    private int borderColor;

    /**
     * Colours are fixed here, not read from the stream, and are set after the base init.
     */
    public void init() {
       super.init();
        textColor=7586515;
        selectedColor=16777215;
        fillColor= Colors.BUTTON_BG;
        borderColor=6178362;
    }

    public TextElement(Stage stage) {
                super(stage);
                kind = 1;
                this.stage = stage;
    }

    /**
     * After the base fields come style, align, which is the sprite index for style 1, and three
     * flags, then four skipped bytes. loaded becomes true only if all of them were read.
     */
    public void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            fontStyle = stream.readByte();
            align = stream.readByte();
            bordered = stream.readBoolean();
            filled = stream.readBoolean();
            underlined = stream.readBoolean();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            loaded = true;
            return;
        } catch (IOException e) {
                e.printStackTrace();
                return;
        }
    }

    public void paint(Graphics graphics, short scroll) {

        if (fontStyle == 0) {

            // Unselected text is drawn plainly in textColor and nothing else.
            if (!selected) {

                UiPainter.drawText(text, super.posX, super.posY - scroll, GameUiHelper.topLeft, -1, textColor,graphics);

                return;
            }

            //draw filled background if 'underlined'
            if (underlined) {
                graphics.setColor(fillColor);
                graphics.fillRect(super.posX, super.posY - scroll, super.width, super.height);
            }

            //draw bordered element
            if (bordered) {
                graphics.setColor(borderColor);
                graphics.drawRect(super.posX, super.posY - scroll, super.width, super.height);

               // A bordered element draws its text here and again below, in selectedColor when
               // filled or textColor otherwise.
               UiPainter.drawText(text, super.posX, super.posY - scroll, GameUiHelper.topLeft, -1, textColor,graphics);

            }

            //draw filled text with given color
            if (filled) {
                UiPainter.drawText(text, super.posX, super.posY - scroll, GameUiHelper.topLeft, -1, selectedColor,graphics);
            } else {
                UiPainter.drawText(text, super.posX, super.posY - scroll, GameUiHelper.topLeft, -1, textColor,graphics);
            }

            if (loaded) {
                // The bar starts 13 px right of the element and spans its width; it needs a
                // complete readFrom.
                UiPainter.drawSelectBar(graphics, super.posX + 13, super.posY - scroll, super.width);
            }

        } else if (fontStyle == 1) {

            graphics.drawImage(GameUiHelper.spriteImages[align], super.posX, super.posY - scroll, GameUiHelper.topLeft);

            //draw frame if selected
            if (selected) {
                graphics.setColor(borderColor);
                graphics.drawRect(super.posX, super.posY - scroll, super.width, super.height);
            }

        }

    }

    public void handleKey(int key) {

        // The key is the direction offset; when no neighbour exists, lastIndex holds it and the
        // stage is enabled instead.
        stage.changeTo(anchor, key);

        //the focus did not move
        if(stage.lastIndex!=-1000){
            stage.setEnabled(true);
        }

    }

    public void update() {
        // Stage.update calls this just before emptying its table.
        text = null;
    }

    public void setFocus(boolean focus) {
        this.selected = focus;
    }

    /**
     * The hit box is raised by the stage scroll to match paint. A first tap returns -1 yet still
     * selects and focuses this element. A tap while already selected returns the anchor, which
     * Stage.updateFocus answers with -5.
     */
    public byte indexAt(int x, int y) {

        byte index = -1;

        //calculate index if 'this' is within touch area
        if (Input.containsRect(x, y,
                new int[]{super.posX, super.posY - stage.scrollOffset, super.posX + super.width, super.posY + super.height - stage.scrollOffset}) && hasPadding) {

            index = selected ? anchor : (byte) -1;

            selected = true;

            // element focused before this tap
            Widget target = stage.getElement(stage.currentId);

            stage.moveTo(anchor);

            //previously focused element is a sub-menu item
            if (target.kind == 10) {

                SubMenuItem item;

                (item = (SubMenuItem) target).expanded = true;
            }

            //select item
            stage.moveTo(anchor);

            //reset touch
            Input.resetAll();

        }

        return index;
    }

}
