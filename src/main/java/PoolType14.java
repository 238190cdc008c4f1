import javax.microedition.lcdui.Graphics;

public final class PoolType14 extends PlayerInfo {
    public byte bonusCount = (byte) 1;
    public short health = (short) 5000;
    private byte state = (byte) 1;

    public final void paintBase(Graphics g) {
        super.paintBase(g);
    }

    public final void paintIfReady(Graphics g) {
        if (this.state > (byte) 0) {
            // While state is positive, this paints only when the scene's actionSlots is
            // STATE_ACTIVE and its dataBuffer equals this mode. After resetStats sets state to -1,
            // painting is unconditional.
            if (!(this.scene.actionSlots == STATE_ACTIVE && this.scene.dataBuffer == this.mode)) {
                return;
            }
        }
        super.paintIfReady(g);
    }

    public final void loadFromStream(PacketBuffer buf) {
        // Fields are read in stream order. health is reset to 1000 here, not to the 5000 set at
        // construction.
        this.studentCount = buf.readByte();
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
        this.fieldCount = this.velocityY << 4;
        this.recordMode = this.tileRow << 4;
        this.switchCount = 0;
    }

    protected final void die() {
        if (this.phase == (byte) 1) {
            clearPending();
            if (!this.enabled) {
                setCamp((byte) 0);
                setFrames((byte) 0, this.counterY);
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
        // Ticks are counted only when studentCount is 1 and phase is 0. spawnNow runs once the
        // count reaches 30.
        if (this.studentCount == (byte) 1 && this.phase == (byte) 0) {
            this.auctionTotal++;
            if (this.auctionTotal >= 30) {
                spawnNow();
            }
        }
    }

    public PoolType14() {
        this.mode = (byte) 9;
        this.depth = (short) 14;
    }
}
