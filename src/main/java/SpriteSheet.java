/*
 * Loads a sprite resource from a stream and draws parts of it. parse reads a format byte, then
 * grid counts or animation and frame tables, then a length-prefixed encoded image, and for grid
 * formats derives the cell size from the image; format 2 also cuts the grid into separate images
 * and drops the sheet, and format 4 reads two more record tables after the image. Grid sheets are
 * drawn by column and row with drawFrame, while formats 1 and 4 use six-byte frame records through
 * drawSprite and drawFrameScaled. All three draw methods return without drawing unless the
 * inherited state is 3.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet resource: a bitmap split into grid frames or described by frame records.
 */
public final class SpriteSheet extends LoadableResource
{
    private Image sheet;
    public short imageWidth = 0; //Width of the loaded sheet image
    public short imageHeight = 0; //Height of the loaded sheet image
    public Image[] frames = null;
    public short columnCount; //Number of grid columns, or number of frame records for formats 1 and 4
    public byte rowCount; //Number of rows in the sprite sheet image
    public byte frameWidth = 20; //Base pixel width of individual sprite sheet frames
    public byte frameHeight = 20; //Base pixel-height of individual sprite sheet frames
    /**
     * For format 0 one byte per grid cell; for formats 1 and 4 six bytes per frame: X, Y, width
     * (low 7 bits, high bit marks a reused frame), height, signed X offset, signed Y offset.
     */
    public byte[] frameData; //Flattened frame definition data
    public byte[] frameFlags; //Base frame flags

    /**
     * One array per animation record: slots 1 to 4 hold the four header bytes, slot 0 stays 0, and
     * the sequence bytes start at slot 5.
     */
    public byte[][] animData;
    /**
     * Format 4 only: three-byte records read after the image; extraB holds the five-byte records.
     */
    private byte[][] extraA;
    private byte[][] extraB;
    public byte format; //Layout format read from the stream

    public SpriteSheet()
    {
        this.typeIndex = 0;
        super.depth = 7;
    }

    /**
     * Releases the loaded image and frame data.
     */
    public final void update()
    {
        super.update();

        sheet = null;

        frameData = null;

        // Each slot is cleared, so anything still holding the array no longer reaches the images.
        if (frames != null)
        {
            for (int i = 0; i < frames.length; i++)
            {
                frames[i] = null;
            }
        }

        frames = null;
        frameFlags = null;
        animData = null;
        extraA = null;
        extraB = null;
    }

    /**
     * With no frames array, copies cell (col, row) of the sheet into a new image and returns an
     * alpha-enabled copy; otherwise returns the stored image for that cell.
     */
    public final Image getFrame(int col, int row, int[] sysFont, int glyphIndex)
    {
        if (frames == null)
        {
            int area = frameWidth * frameHeight;
            int[] rgb = new int[area];

            Image frame = Image.createImage(frameWidth, frameHeight);
            Graphics g = frame.getGraphics();

            // The cell is drawn at 0,0 of a mutable image so its pixels can be read back, e.g. col
            // 2 row 1 with 20x20 cells copies from (40,20).
            UiPainter.drawRegionRaw(g, sheet, col * frameWidth, row * frameHeight, frameWidth, frameHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);

            frame.getRGB(rgb, 0, frameWidth, 0, 0, frameWidth, frameHeight);

            // white pixels become transparent
            for (int i = 0; i < area; i++)
            {
                // Only exact opaque white matches; every other pixel keeps its colour and alpha.
                if (rgb[i] == 0xffffffff) rgb[i] = 0x00000000;
            }

            return Image.createRGBImage(rgb, frameWidth, frameHeight, true);
        }

        // Stored row-major, so col 1 row 2 with 4 columns is slot 9.
        return frames[(row * columnCount) + col];
    }

    /**
     * Reads the sheet header, frame data and image from the stream.
     * @param stream The incoming resource
     * @return True once the resource has been read completely
     */
    public final boolean parse(InputStream stream)
    {
        try
        {
            // Formats other than 0, 1 and 4 read only a column and a row count here.
            format = (byte) stream.read();
            if (format == 0)
            {
                columnCount = ((short) stream.read());
                rowCount = ((byte) stream.read());

                frameData = null;

                // One byte per cell, e.g. 4 columns by 3 rows reads 12 bytes.
                frameData = new byte[rowCount * columnCount];
                ImageLoader.readFully(stream, frameData, rowCount * columnCount);
            }
            else if (format == 1)
            {
                // Formats 1 and 4 share this layout; stream.read gives -1 at end of stream, which
                // makes the count non-positive and skips the table.
                int animDataCount = stream.read();

                if (animDataCount > 0)
                {
                    animData = new byte[animDataCount][];

                    for (int i = 0; i < animDataCount; i++)
                    {
                        byte flags = (byte) stream.read();
                        byte playMode = (byte) stream.read();
                        byte altFlags = (byte) stream.read();
                        byte seqCount = (byte) stream.read();

                        // Five header slots plus two bytes per step, e.g. seqCount 3 gives an
                        // 11-byte array with the sequence in slots 5 to 10.
                        byte[] anim = new byte[5 + (seqCount << 1)];

                        ImageLoader.readFully(stream, anim, 5, seqCount << 1);

                        anim[1] = flags;
                        anim[2] = playMode;
                        anim[3] = altFlags;
                        anim[4] = seqCount;
                        animData[i] = anim;
                    }
                }

                int frameCount = stream.read();
                // columnCount holds the frame count for these formats and is the bound checked by
                // drawSprite.
                columnCount = (short) frameCount;

                if (frameCount > 0)
                {
                    frameData = new byte[frameCount * 6];
                    ImageLoader.readFully(stream, frameData, frameCount * 6);

                    frameFlags = new byte[frameCount];
                    ImageLoader.readFully(stream, frameFlags, frameCount);
                }
            }
            else if (format == 4)
            {
                int animDataCount = stream.read();

                if (animDataCount > 0)
                {
                    animData = new byte[animDataCount][];

                    for (int i = 0; i < animDataCount; i++)
                    {
                        byte flags = (byte) stream.read();
                        byte playMode = (byte) stream.read();
                        byte altFlags = (byte) stream.read();
                        byte seqCount = (byte) stream.read();

                        byte[] anim = new byte[5 + ((int) seqCount << 1)];

                        ImageLoader.readFully(stream, anim, 5, seqCount << 1);

                        anim[1] = flags;
                        anim[2] = playMode;
                        anim[3] = altFlags;
                        anim[4] = seqCount;
                        animData[i] = anim;
                    }
                }

                int frameCount = stream.read();
                columnCount = (short) frameCount;

                if (frameCount > 0)
                {
                    frameData = new byte[frameCount * 6];
                    ImageLoader.readFully(stream, frameData, frameCount * 6);

                    frameFlags = new byte[frameCount];
                    ImageLoader.readFully(stream, frameFlags, frameCount);
                }
            }
            else
            {
                columnCount = ((short) stream.read());
                rowCount = ((byte) stream.read());
            }

            // An image that cannot be decoded throws here and leaves through the catch below.
            int spriteByteCount = StreamReader.readLength(stream);
            byte[] buff = new byte[spriteByteCount];
            ImageLoader.readFully(stream, buff, spriteByteCount);

            sheet = null; //Kill old reference
            sheet = Image.createImage(buff, 0, spriteByteCount);
            imageWidth = (short) sheet.getWidth();
            imageHeight = (short) sheet.getHeight();

            if (format != 1 && format != 4)
            {
                // Cell size is image size over the grid, e.g. a 160x60 image with 8 columns and 3
                // rows gives 20x20 cells.
                frameWidth = (byte) (imageWidth / columnCount);
                frameHeight = (byte) (imageHeight / rowCount);

                if (format == 2) //composite
                {
                    // A local array keeps this.frames null during the loop, so getFrame takes its
                    // slicing path; the array is stored and the sheet dropped only after every
                    // cell is cut.
                    Image[] frames = new Image[this.rowCount * this.columnCount];

                    for (byte row = 0; row < this.rowCount; row++)
                    {
                        for (byte col = 0; col < this.columnCount; col++)
                        {
                            frames[(row * this.columnCount) + col] = this.getFrame(col, row, null, 0);
                        }
                    }

                    this.frames = frames;
                    this.sheet = null; //Free resource
                }
            }

            if (format == 4)
            {
                // Format 4 adds a counted table of three-byte records, then a counted table of
                // five-byte records.
                int extraACount = stream.read();
                if (extraACount > 0)
                {
                    extraA = new byte[extraACount][];

                    for (int i = 0; i < extraACount; i++)
                    {
                        byte[] blob = new byte[3];
                        ImageLoader.readFully(stream, blob, 3);
                        extraA[i] = blob;
                    }
                }

                int extraBCount = stream.read();

                if (extraBCount > 0)
                {
                    extraB = new byte[extraBCount][];

                    for (int i = 0; i < extraBCount; i++)
                    {
                        byte[] blob = new byte[5];
                        ImageLoader.readFully(stream, blob, 5);
                        extraB[i] = blob;
                    }
                }
            }

            // Reached only on success; a failure leaves before the stream is closed.
            stream.close();

            return true;
        }
        catch (Throwable t)
        {
            // Any failure, checked IOException included, leaves as an unchecked throw, and fields
            // set before it keep their new values.
            throw rethrow(t);
        }
    }

    public final void drawFrame(Graphics graphics, int frameIndex, int animId, int posX, int posY, boolean hFlip, boolean vFlip)
    {
        if (this.state != 3) return;

        // Format 1 sheets have no grid, so nothing is drawn here for them.
        if (format == 1) return;

        if (frames != null)
        {
            // animId picks the row and frameIndex the column, e.g. animId 2, frame 1 with 4
            // columns is slot 9; indexes past the array draw nothing.
            int sheetIndex = ((animId * columnCount) + frameIndex);
            if (sheetIndex >= frames.length) return;

            Image frame = frames[(animId * columnCount) + frameIndex];
            if (frame == null) return;

            UiPainter.drawImageRegionFlip(graphics, frame, posX, posY, hFlip, vFlip);

            return;
        }

        if (sheet == null) return;

        // Passed as the transform; in MIDP Sprite terms 2 mirrors horizontally, 1 flips vertically
        // and 3, both together, rotates 180 degrees.
        int tForm = (hFlip ? 2 : 0);
        tForm += (vFlip ? 1 : 0);

        // Frame 3 of row 2 with 20x20 cells starts at (60,40).
        UiPainter.drawRegionRaw(graphics, sheet, frameIndex * frameWidth, (animId * frameHeight), frameWidth, frameHeight, tForm, posX, posY, GameUiHelper.topLeft);
    }

    public final void drawSprite(Graphics graphics, int frameIndex, int posX, int posY, boolean leftFacing, boolean invertedY, byte tintMode)
    {
        if (this.state != 3)
        {
            return;
        }
        if (this.sheet == null)
        {
            return;
        }
        if (this.frameData == null)
        {
            return;
        }

        // Only formats 1 and 4 have frame records; other formats and indexes at or past the frame
        // count draw nothing.
        if ((format == 1 || format == 4) && frameIndex < columnCount)
        {
            int index = frameIndex * 6;

            int mirror = ((int) (frameData[index + 2] & 0xFF));

            // a set high bit marks a frame that reuses another frame's image
            if ((mirror & 0x80) != 0)
            {
                // Byte 4 names the frame whose image is drawn, and the flip bits of byte 5 combine
                // with the caller's flips like an exclusive or, so a flagged flip on an already
                // flipped facing cancels out.
                int mirrorIndex = ((int) (frameData[index + 4] & 0xFF));
                boolean extraVFlip = (frameData[index + 5] & 0x80) != 0;
                boolean extraHFlip = (frameData[index + 5] & 0x40) != 0;
                this.drawSpritePart(graphics, mirrorIndex, posX, posY, leftFacing ? !extraHFlip : extraHFlip, invertedY ? !extraVFlip : extraVFlip, tintMode);
            }
            else this.drawSpritePart(graphics, frameIndex, posX, posY, leftFacing, invertedY, tintMode);
        }
    }

    /**
     * Draws one frame record's region with its offsets taken from posX,posY, skipping frames of at
     * most 2 by 2 pixels and frames wholly off screen; a positive tintMode draws through
     * drawTinted.
     */
    private final void drawSpritePart(Graphics graphics, int frameIndex, int posX, int posY, boolean leftFacing, boolean invertedY, byte tintMode)
    {
        int index = frameIndex * 6; //X, Y, W, H, offset X, offset Y
        // Only the low seven bits are width, as the high bit is the reuse marker tested in
        // drawSprite.
        int frameW = frameData[index + 2] & 0x7F;
        int frameH = frameData[index + 3] & 0xFF;

        if (frameW <= 2 && frameH <= 2) return;

        int tForm = ((leftFacing ? 2 : 0) + (invertedY ? 1 : 0));

        int frameX = ((int) (frameData[index] & 0xFF));
        int frameY = ((int) (frameData[index + 1] & 0xFF));

        // Flipping mirrors the box about posX: width 10, offset 3 covers posX+3..posX+12 unflipped
        // and posX-12..posX-3 flipped, since -(10-1)-3 is -12.
        int opX = (leftFacing ? (-(frameW - 1) - frameData[index + 4]) : ((int) frameData[index + 4]));
        int opY = (invertedY ? (-(frameH - 1) - frameData[index + 5]) : ((int) frameData[index + 5]));

        int drawX = posX + opX;
        int drawY = posY + opY;

        // A frame is drawn only if its box meets 0..screenWidth across and 0..screenBottom down.
        if (drawX + frameW >= 0 && drawX <= GameUiHelper.screenWidth && drawY + frameH >= 0 && drawY <= GameUiHelper.screenBottom)
        {
            if (tintMode > 0)
            {
                UiPainter.drawTinted(1073741824, graphics, this.sheet, posX + opX, posY + opY,
                        frameX, frameY, frameW, frameH, tForm);
            }
            else
            {
                UiPainter.drawRegionRaw(graphics, this.sheet, frameX, frameY, frameW, frameH, tForm, posX + opX, posY + opY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a frame record's region at posX,posY with no offsets and no reuse handling; scale goes
     * in drawRegionRaw's transform argument.
     */
    public final void drawFrameScaled(Graphics graphics, int frameIndex, int posX, int posY, byte scale)
    {
        if (this.state != 3) return;

        if (this.sheet == null) return;

        if (format != 1)
        {
            // Outside format 1 the index must be below columnCount, which is the frame count for
            // format 4.
            if (frameIndex >= columnCount) return;
        }

        if (this.frameData == null) return;

        int index = frameIndex * 6; //X, Y, W, H, offset X, offset Y
        int frameW = this.frameData[index + 2] & 0x7F;
        int frameH = this.frameData[index + 3] & 0xFF;

        if (frameW <= 2 && frameH <= 2) return;

        int frameX = ((int) (this.frameData[index] & 0xFF));
        int frameY = ((int) (this.frameData[index + 1] & 0xFF));

        UiPainter.drawRegionRaw(graphics, this.sheet, frameX, frameY, frameW, frameH, scale, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    // rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the original Throwable leave as it is, and the RuntimeException
        // return type lets callers write throw rethrow(t) to end the catch block.
        throw (T) thrown;
    }
}
