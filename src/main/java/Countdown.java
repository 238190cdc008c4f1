/**
 * Counts calls to isExpired for one slot and reports expiry from the 161st call on.
 */
final class Countdown {
    int slot;
    private int ticks;

    public Countdown(Scene scene, int slot, int value) {
        this.slot = slot;
        this.ticks = 0;
    }

    public final boolean isExpired() {
        return ++ this.ticks > 160;
    }
}
