/**
 * Holds one task's identity, text and limit from construction, plus state, flag, score, rank and
 * progress set later through setters; tickLimit counts calls against the limit.
 */
public final class TaskRecord {
    private String title;
    private byte state;
    /**
     * Stays -1 only if the constructor is not used; every constructor call overwrites it.
     */
    private int index = -1;
    private byte kind;
    /**
     * Stays -1 until setProgress is called.
     */
    private int progress = -1;
    private byte flag;
    private int count;
    private int recordId;
    private String description;
    private int score;
    private int rank;
    private short limit;
    private short counter;

    public TaskRecord(int recordId, int count, int index, byte kind, String description, String title, short limit) {
        this.recordId = recordId;
        this.count = count;
        this.index = index;
        this.kind = kind;
        this.description = description;
        this.title = title;
        this.limit = limit;
    }

    public final String getTitle() {
        return this.title;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getRecordId() {
        return this.recordId;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final boolean tickLimit() {
        // A negative limit disables the check, and short-circuiting leaves counter unchanged.
        // Otherwise each call adds one: with limit 2, calls return false, false, then true from
        // then on.
        if (this.limit > -1 && ++this.counter > this.limit) {
            return true;
        }

        return false;
    }

    public final byte getState() {
        return this.state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final byte getFlag() {
        return this.flag;
    }

    public final void setFlag(byte flag) {
        this.flag = flag;
    }

    public final int getScore() {
        return this.score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }
}
