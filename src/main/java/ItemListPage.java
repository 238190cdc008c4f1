public final class ItemListPage extends Actor {
    /** The pet's happiness and experience (PetScreen sets them after feeding). */
    public byte mood;
    public int exp;

    private SpriteSheet[] items;

    /**
     * Fixed mode and depth for this entity.
     */
    ItemListPage() {
        ((Entity) this).mode = 8;
        ((Entity) this).depth = 15;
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
