/*
 * Stand-in game server (not a rebuild of the game's): one role of an account.
 */
package stub;

final class Role {
    final int id;
    String name;
    final byte occupation;
    final byte gender;
    short level = 1;
    /** Where the role stands, as the role screen shows it (the name of its map). */
    String location = "新手村";
    /** In the world (WorldService): the map, the feet in map pixels (a cell's centre), facing. */
    short mapId = 1001;
    short x = 5 * 24 + 12;
    short y = 11 * 24 + 12;
    byte direction = 0;
    /** The role must take a new name before it may enter (after a server merge). */
    boolean mustRename;
    /** The look: the avatar sprite and its part sheets by part slot (see look). */
    final short anim;
    final short[] cells;
    /** Cultivation, acupoints, gases and training (GrowthService). */
    final GrowthService.State growth = new GrowthService.State();
    // ---- pets ----
    /** The role's money in silver (100 make 1 gold); the client's player.money. */
    int money = 10000;
    // ---- guild ----
    /** The role's gold (a guild costs 5000 to found, a family 1500). */
    long gold = 20000;

    Role(int id, String name, byte occupation, byte gender, short hair, short face) {
        this.id = id;
        this.name = name;
        this.occupation = occupation;
        this.gender = gender;
        this.anim = (short) (3000 + occupation * 2 + gender);
        this.cells = look(occupation, gender, hair, face);
    }

    /** The role record the client's RoleSelectScreen.readRole reads. */
    void write(Wire.Out out) {
        out.writeInt(id).writeString(location).writeString(name).writeByte(occupation).writeByte(gender)
                .writeShort(level).writeBoolean(false);
        writeLook(out, anim, cells);
        out.writeBoolean(mustRename);
    }

    /**
     * The part sheets of a look by the avatar's part slot: 0 hair, 1 body, 2 weapon, 11 face
     * (RoleSelectScreen puts the chosen hair in cell 0 and face in cell 11); -1 leaves a slot to
     * the sprite's own part.
     */
    static short[] look(int occupation, int gender, int hair, int face) {
        short[] cells = new short[12];
        java.util.Arrays.fill(cells, (short) -1);
        cells[0] = (short) hair;
        cells[1] = (short) (1100 + occupation * 2 + gender);
        cells[2] = (short) (1140 + occupation);
        cells[11] = (short) face;
        return cells;
    }

    /** CellAnimator.load: short sprite id, byte variant, byte cell count, the cell ids. */
    static void writeLook(Wire.Out out, short anim, short[] cells) {
        out.writeShort(anim).writeByte(0).writeByte(cells.length);
        for (short c : cells) {
            out.writeShort(c);
        }
    }
}
