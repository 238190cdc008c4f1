/*
 * Draws a sprite animation made of a base Sprite plus one SpriteSheet per cell slot, all taken
 * from ResourceCache and handed back to it by resource name. load reads a packet holding an
 * animation id, a variant, a cell count and one id per slot, and it swaps the animation and cells
 * only when the ids change. paint and advance both step one tick counter, and advance reports when
 * the current action has run out of frames. release returns every held resource to the cache and
 * clears the arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class CellAnimator implements Drawable{

    public void setType(byte type) {
        this.type = type;
    }
    
    /**
     * Records the id for the slot and loads its sheet from cache type 0 under the id's decimal
     * text; the previous sheet is released only after the new one is acquired. An id of -1 records
     * -1 but leaves the old sheet in the slot. Slots at or past the array length are ignored, and
     * exceptions such as a negative slot are printed and swallowed.
     */
    public void setCell(short cellId, int slot) {
        try {
            if (this.cells == null) {
                return;
            }
    
            if (slot >= this.cells.length) {
                return;
            }
    
            this.cellIds[slot] = cellId;
            SpriteSheet previous = this.cells[slot];
            if (cellId != -1) {
                this.cells[slot] = (SpriteSheet)ResourceCache.acquireResource((byte)0, String.valueOf(cellId), false);
                if (previous != null) {
                    ResourceCache.releaseResource(previous);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public void paint(Graphics g, int x, int y, int anchor, int action) {
        if (this.animation != null && this.animation.isLoaded()) {
            // Each frame is held for two paint calls: ticks 0 and 1 give frame 0, and ticks 2 and
            // 3 give frame 1. The tick only advances while the animation is loaded.
            int frame = this.tick >> 1;
            this.animation.paintWithLookup(g, action, 2, frame, x, y, false, false, this, (byte)0);

             ++this.tick;
        }
    }
    
    /**
     * Needs animation to be non-null because, unlike paint, there is no loaded check; the anchor
     * argument is not used.
     */
    public void drawAnimation(Graphics g, int x, int y, byte anchor) {   
        this.animation.paintFrame(g, 0, x, y, false, false, this, (byte)0, null);

    }  
    
    public void resetTick(){
        this.tick=0;
    }
    
    /**
     * Plays the action once, returning 1 while frames remain, or when no animation is loaded. With
     * 3 frames, ticks 0 to 5 paint frames 0 to 2 and return 1. At tick 6 the frame index 3 reaches
     * the count, so the tick stops growing and every later call returns -1 until resetTick.
     */
    public byte advance(Graphics g, int x, int y, int anchor,int action) {
        byte result = 1;
        if (this.animation != null && this.animation.isLoaded()) {
            byte frameCount = this.animation.getFrameType(this.animation.getMappedLookup(action, 2));

            int frame;
            if ((frame = this.tick >> 1) >= frameCount) {
                result = -1;
            } else {
                ++this.tick;
            }

            this.animation.paintWithLookup(g, action, 2, frame, x, y, false, false, this, (byte)0);
        }

        return result;
    }   
    
    /**
     * Releases each held sheet by its resource name and drops both arrays, so the next load
     * reallocates them to its own cell count.
     */
    private void clearCells() {
        if (this.cells == null) {
            return;
        }

        int count = this.cells.length;

        for(int i = 0; i < count; ++i) {
            LoadableResource cell;
            if ((cell = this.cells[i]) != null) {
                ResourceCache.releaseByKey((byte)0, cell.resourceName);
            }
        }

        this.cells = null;
        this.cellIds = null;
    }
    
    public void release() {
        this.clearCells();
        if (this.animation != null) {
            ResourceCache.releaseByKey(ResourceCache.TYPE_ANIMATION, this.animation.resourceName);
        }

        this.animation = null;
        // sharedCell is static, so this clears it for every instance.
        sharedCell = null;
    }
    
    /**
     * Packet layout: a short animation id (-1 keeps the current one), a byte variant, a byte cell
     * count (a negative count stops reading), then that many short cell ids.
     */
    public void load(PacketBuffer packet) {
        short id = packet.readShort();
        byte variant = packet.readByte();
        if (id != -1) {
            // mirrored objects take their sprite id from the layout table
            if (this.mirrored) {
                // The row is type * 2 + gender and the column is variant + 1; for example type 2,
                // gender 1 and variant 0 read row 5, column 1.
                this.currentId = GameUiHelper.gridLayoutTable[(this.type << 1) + this.gender][variant + 1];
            } else {
                this.currentId = id;
            }

            if (this.animation != null) {
                // A different id also drops the cells so they are rebuilt for the new animation;
                // the same id keeps everything as it is.
                if (this.animation.getId() != this.currentId) {
                    this.clearCells();
                    ResourceCache.releaseByKey(ResourceCache.TYPE_ANIMATION, this.animation.resourceName);
                    this.animation = null;
                    this.animation = (Sprite)ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(this.currentId), false);
                    ((LoadableResource)this.animation).dirty = true;
                }
            } else {
                this.animation = (Sprite)ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(this.currentId), false);
                ((LoadableResource)this.animation).dirty = true;
            }
        }

        byte cellCount = packet.readByte();
        if (cellCount < 0) {
            return;
        }

        // The arrays are sized only when absent. If an earlier load made them shorter, the ids for
        // the extra slots are still read below, which keeps the packet aligned, but setCell
        // ignores them.
        if (this.cellIds == null) {
            this.cellIds = new short[cellCount];

            for(int i = 0; i < cellCount; ++i) {
                this.cellIds[i] = -1;
            }

            this.cells = new SpriteSheet[cellCount];
        }

        for(int i = 0; i < cellCount; ++i) {
            id = packet.readShort();
            this.setCell(id, i);
        }
    }
    
    public SpriteSheet[] getParts() {
        return this.cells;
    }    
    
    public void drawPart(Graphics g, SpriteSheet sheet, int cellIndex, int x, int y, int anchor, int offsetX, int offsetY, byte flags) {
        // Only the sheet, position, anchor and flags are used: flag bit 2 sets the first boolean
        // and flag bit 1 sets the second.
        sheet.drawSprite(g, x, y, anchor, (flags & 2) != 0, (flags & 1) != 0, (byte)0);
    }


    /**
     * Parallel to cellIds: slot i holds the sheet loaded for cellIds[i].
     */
    private SpriteSheet[] cells;    
    public short[] cellIds = null;    
    public int index;  
    public short level;

    private Sprite animation;
    /**
     * Counts paint and advance calls; it is halved to get the frame index.
     */
    private int tick;
    public boolean visible;    
    
    public boolean mirrored;
    
    private byte state;
    private byte phase;



    
    private short currentId;
        
    private static SpriteSheet sharedCell;
    
    public byte type;
    public byte gender;
    
  

  public String label;
  public String caption;

    
     public CellAnimator() {
        this.tick = 0;
        this.state = -1;
        this.phase = 0;
  
        this.caption = "";      
        this.cells = null;
        this.cellIds = null;     
    }


}
