public final class ItemListPage extends Actor {
    /** The pet's happiness and experience (PetScreen sets them after feeding). */
    public byte mood;
    public int exp;

    private SpriteSheet[] items;

    /**
     * Fixed mode and depth for this entity.
     */
    ItemListPage() {
        this.mode = 8;
        this.depth = 15;
    }

    public final void reset() {
        super.reset();
        phase = -1;
        exp = -1;
        mood = -1;
    }

    public final void setPhase(byte phase) {
        // Entering phase 1 drops all entries and resets flags.
        if ((this.phase = phase) == 1) {
            entries.removeAllElements();
            flags = 0;
        }
    }

    protected final void onTick() {
        // A pet keeps near its owner: more than a cell and a half away, it walks to the cell
        // behind it. An owner that left the scene (no longer staged) is let go.
        if (owner != null && !owner.paused) {
            owner = null;
        }
        if (owner != null && step == 0 && scene != null) {
            int dx = owner.velocityY - velocityY;
            int dy = owner.health - health;
            if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) > (scene.tileWidth * 3) / 2) {
                byte dir = owner instanceof Actor ? ((Actor) owner).direction : 0;
                destX = owner.velocityY + (dir == 1 ? scene.tileWidth : dir == 3 ? -scene.tileWidth : 0);
                destY = owner.health + (dir == 0 ? -scene.tileHeight : dir == 2 ? scene.tileHeight : 0);
                entries.removeAllElements();
                step = 1;
            }
        }
        if (step == 1) {
            advance();
            // When the move did not arrive, stage 0 and the fallback item are loaded.
            if (!arrived) {
                setStage((byte) 0);
                loadItem((byte) 0, fallbackName);
            }
        }

        super.onTick();
    }

    protected final void onLeave() {
        super.onLeave();
        // Leaving at step 2 removes this entity.
        if (step == 2) alive = false;
    }

    public final SpriteSheet[] getParts() {
        // Override items, when set, take priority over loaded ones.
        if (overrideItems == null) return items;
        else return overrideItems;
    }

    public final void loadItems() {
        // Only the first slot id is loaded, as a single unmirrored sheet.
        if (slotIds == null) return;
        final short itemId = slotIds[0];
        final boolean mirror = false;

        items = new SpriteSheet[1];
        items[0] = (SpriteSheet) ResourceCache.acquireResource((byte) 0, String.valueOf(itemId), mirror);
    }
}
