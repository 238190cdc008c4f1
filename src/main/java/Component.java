/**
 * Base for all UI nodes. depth starts at 0 and parent starts at null.
 */
public abstract class Component {

    // root base class
    // update() is abstract - every subclass must implement it

    public byte depth;

    public Component parent;

    {
        // defaults
        depth = 0;
        parent = null;
    }

    // constructor: nothing to do at base level
    public Component() {
    }

    // implemented by derived classes
    public abstract void update();
}
