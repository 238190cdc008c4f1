import javax.microedition.lcdui.Graphics;

public final class PoolType14 extends Actor {
    public byte bonusCount = (byte) 1;
    public short health = (short) 5000;
    private byte state = (byte) 1;
    // First byte of the stream record; 1 comes back by itself 30 ticks after dying.
    public byte respawnType;
    // When false, dying turns the object neutral (camp 0) and back to animation 0.
    public boolean enabled;

    public final void paintBase(Graphics g) {
        super.paintBase(g);
    }

    public final void paintIfReady(Graphics g) {
        if (this.state > (byte) 0) {
            // While state is positive, this paints only when the scene's selection is this
            // object (targetId is its id, targetState its mode). After resetStats sets state to
            // -1, painting is unconditional.
            if (!(this.scene.targetId == this.id && this.scene.targetState == this.mode)) {
                return;
            }
        }
        super.paintIfReady(g);
    }

    public final void loadFromStream(PacketBuffer buf) {
        // Fields are read in stream order. health is reset to 1000 here, not to the 5000 set at
        // construction.
        this.respawnType = buf.readByte();
        this.posX = buf.readByte();
        this.posY = buf.readByte();
        this.health = (short) 1000;
        this.state = (byte) 1;
        this.name = buf.readString();
        setLevel(buf.readShort());
        setCamp(buf.readByte());
        setFrames(buf.readByte(), buf.readByte());
        this.bonusCount = buf.readByte();
        // A positive bonus count spawns the effect; otherwise the bonus is cleared.
        if (this.bonusCount > (byte) 0) {
            spawnEffect(GameUiHelper.protocolId, 6, 0, 2, 0);
            return;
        }
        clearBonus();
    }

    public final void resetStats() {
        super.resetStats();
        this.bonusCount = (byte) 0;
        this.health = (short) 0;
        this.state = (byte) -1;
    }

    public final void placeAt(int mx, int my, boolean an) {
        super.placeAt(mx, my, an);
        // Both values are scaled by 16 with a shift; a velocityY of 3 gives 48.
        this.fixX = this.velocityY << 4;
        this.fixY = super.health << 4;
        this.stepCount = 0;
    }

    protected final void die() {
        if (this.phase == (byte) 1) {
            clearPending();
            if (!this.enabled) {
                setCamp((byte) 0);
                setFrames((byte) 0, this.fixedFrame);
            }
        }
        // The bonus is released before the base die runs.
        releaseBonus();
        super.die();
    }

    protected final void spawnBonus() {
        if (this.bonusCount > (byte) 0) {
            spawnEffect(GameUiHelper.protocolId, 6, 0, 2, 0);
        }
    }

    protected final void updateTimer() {
        super.updateTimer();
        // Ticks are counted only when respawnType is 1 and phase is 0. spawnNow runs once the
        // count reaches 30.
        if (this.respawnType == (byte) 1 && this.phase == (byte) 0) {
            this.deadTicks++;
            if (this.deadTicks >= 30) {
                spawnNow();
            }
        }
    }

    public PoolType14() {
        this.mode = (byte) 9;
        this.depth = (short) 14;
    }
}
