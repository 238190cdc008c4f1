/**
 * A rectangle in screen pixels: left and top inclusive, right and bottom exclusive.
 * Sprite.setClip copies it; a right or bottom of 0 means "no clip" there.
 */
public class ClipRect
{
    public int left;

    public int top;

    public int right;

    public int bottom;
}
