import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of the current map: its tiles and cells, the objects placed on it, the characters,
 * the camera that follows the player and the player's selection.
 *
 * Each frame the controller calls tick() (camera, staging, one update of every entity) and then
 * paint(). Objects of the map are staged as entities while their box overlaps the view and leave
 * again by themselves (MapObject, AnimatedMapObject, MapSprite); bit 15 of an object's state word, or
 * CELL_STAGED of a cell, is set while it is staged.
 *
 * Map stream (big-endian, StreamReader):
 *   u8  tileWidth, u8 tileHeight
 *   s16 columns, s16 rows
 *   u8  layerCount
 *   s16 originX, s16 originY        offset of tile-grid sprites (frame format 0)
 *   s16 tile sheet id (-1 none), s16 n, n x 3 bytes tileData (see BaseLayer)
 *   columns x rows bytes            cell flags, row by row (CELL_BLOCKED, CELL_COVER)
 *   s16 cover sheet id (-1 none)    its frame 0 is drawn over the characters on cover cells
 *   u8  n, n x s16                  sheet ids of the static objects
 *   u8  n, n x s16                  sprite ids of the sprite objects (getLayer)
 *   s16 n, n x 7 s16                static objects: x, y, left, top, right, bottom, word
 *                                   word: frame (bits 0-7), sheet index (8-11), vertical flip
 *                                   0x1000, horizontal flip 0x2000, staged 0x8000
 *   s16 n, n x 8 s16                sprite objects: x, y, left, top, right, bottom, info, word
 *                                   info: sprite index (bits 0-7), draw mode 0-2 (8-9), flips as
 *                                   above; word: frame (mode 1) or animation (mode 2) in bits
 *                                   0-7, staged 0x8000
 *   u8  n, n x region               areas of cells (MapRegion.readFrom); an exit (type 0 with a
 *                                   target map) takes the player to that map
 * x, y is where an object stands; left..bottom is its box in map pixels. The map of id N is the
 * bundled file /scn/N.scn.
 */
public final class MapScene extends BaseLayer
{
    /** Cell flag: characters cannot stand on the cell. */
    public static final byte CELL_BLOCKED = 0x01;

    /** Cell flag, set at run time: the cell's cover is staged as a MapSprite. */
    public static final byte CELL_STAGED = 0x02;

    /** Cell flag: the cell's cover (frame 0 of coverSheet) is drawn over the characters. */
    public static final byte CELL_COVER = 0x04;

    private static final int STAGED = 0x8000;

    /** Counts the world frames (Entity.hasFrameChanged). */
    public short frameCount;

    /** Id of the map loaded (its scn pack), -1 for none. */
    public short mapId = -1;

    /** The map's areas; the exits among them lead to other maps. */
    public MapRegion[] regions;

    /** The local player; the camera follows it. Nothing moves until it is set. */
    public PlayerCharacter player;

    public ChatLog messages = new ChatLog();

    /** The selection: id of the selected character, and its mode (entity kind) in targetState. */
    public int targetId = -1;

    public byte targetState = -1;

    /** From the map header; MapCharacter shows quest-mark boxes only while it is below 5. */
    public byte layerCount;

    /** Offset subtracted from the place of tile-grid sprites (AnimatedMapObject, frame format 0). */
    public int originX;

    public int originY;

    /** One byte per cell, row by row: CELL_* flags. */
    public byte[] cellFlags;

    /** The cover sheet (see CELL_COVER). */
    public SpriteSheet coverSheet;

    /** Static objects, 7 shorts each; MapObject.tileIndex is the record's offset. */
    public short[] staticObjects;

    /** Sprite objects, 8 shorts each; AnimatedMapObject.slot is the record's offset. */
    public short[] spriteObjects;

    private SpriteSheet[] sheets;

    private Sprite[] sprites;

    /** Objects and characters, sorted by stage, then by y. */
    private final Vector entities = new Vector();

    /** Drawn over all entities: cell covers (MapSprite) and map effects (SpriteEffect). */
    private final Vector overlays = new Vector();

    private Entity[] drawList = new Entity[16];

    public MapScene()
    {
        setViewport(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
    }

    /**
     * Reads a map (format above) in place of the current one; the player stays.
     */
    public final boolean load(InputStream stream)
    {
        release();
        try
        {
            int tw = StreamReader.readCount(stream);
            int th = StreamReader.readCount(stream);
            setTileSize(tw, th);
            this.columns = StreamReader.readShort(stream);
            this.rows = StreamReader.readShort(stream);
            this.mapWidth = this.columns * this.tileWidth;
            this.mapHeight = this.rows * this.tileHeight;
            this.layerCount = StreamReader.readByte(stream);
            this.originX = StreamReader.readShort(stream);
            this.originY = StreamReader.readShort(stream);

            this.tileSheet = acquireSheet(StreamReader.readShort(stream));
            int count = StreamReader.readShort(stream) & 0xFFFF;
            this.tileData = new byte[count * 3];
            ImageLoader.readFully(stream, this.tileData, count * 3);

            this.cellFlags = new byte[this.columns * this.rows];
            ImageLoader.readFully(stream, this.cellFlags, this.cellFlags.length);
            for (int i = 0; i < this.cellFlags.length; i++)
            {
                this.cellFlags[i] &= ~CELL_STAGED;
            }
            this.coverSheet = acquireSheet(StreamReader.readShort(stream));

            count = StreamReader.readCount(stream);
            this.sheets = new SpriteSheet[count];
            for (int i = 0; i < count; i++)
            {
                this.sheets[i] = acquireSheet(StreamReader.readShort(stream));
            }
            count = StreamReader.readCount(stream);
            this.sprites = new Sprite[count];
            for (int i = 0; i < count; i++)
            {
                short id = StreamReader.readShort(stream);
                if (id >= 0)
                {
                    this.sprites[i] = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(id), false);
                }
            }

            this.staticObjects = readObjects(stream, 7);
            this.spriteObjects = readObjects(stream, 8);
            count = StreamReader.readCount(stream);
            this.regions = new MapRegion[count];
            for (int i = 0; i < count; i++)
            {
                this.regions[i] = new MapRegion(this);
                this.regions[i].readFrom(stream);
            }
            setScroll(this.scrollX, this.scrollY);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads map `id` from its bundled scn pack in place of the current one; false when there is no
     * such map or it does not read.
     */
    public final boolean loadMap(short id)
    {
        String type = ResourceCache.RECORD_NAMES[ResourceCache.TYPE_SCENE];
        InputStream stream = getClass().getResourceAsStream(StreamReader.basePath + type + "/" + id + "." + type);
        if (stream == null)
        {
            return false;
        }
        boolean loaded = load(stream);
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
        }
        this.mapId = loaded ? id : -1;
        return loaded;
    }

    private static short[] readObjects(InputStream stream, int size) throws IOException
    {
        int count = StreamReader.readShort(stream) & 0xFFFF;
        short[] objects = new short[count * size];
        for (int i = 0; i < objects.length; i++)
        {
            objects[i] = StreamReader.readShort(stream);
        }
        // The staged bit is run-time state.
        for (int i = size - 1; i < objects.length; i += size)
        {
            objects[i] &= 0x7FFF;
        }
        return objects;
    }

    private static SpriteSheet acquireSheet(short id)
    {
        if (id < 0)
        {
            return null;
        }
        return (SpriteSheet) ResourceCache.acquireResource((byte) 0, String.valueOf(id), false);
    }

    /**
     * One world frame: the camera follows the player, the objects in view are staged, every
     * entity runs once, and the characters that ended (alive false) are dropped.
     */
    public final void tick()
    {
        this.frameCount++;
        if (this.player == null)
        {
            return;
        }
        setScroll(this.player.velocityY - this.viewWidth / 2, this.player.health - this.viewHeight / 2);
        stageObjects();
        // Entities may remove themselves while they run, so the lists are walked backwards.
        for (int i = this.entities.size() - 1; i >= 0; i--)
        {
            if (i < this.entities.size())
            {
                ((Entity) this.entities.elementAt(i)).hasFrameChanged();
            }
        }
        for (int i = this.overlays.size() - 1; i >= 0; i--)
        {
            if (i < this.overlays.size())
            {
                Entity overlay = (Entity) this.overlays.elementAt(i);
                overlay.hasFrameChanged();
                if (!overlay.alive && this.overlays.contains(overlay))
                {
                    removeSprite(overlay);
                }
            }
        }
        for (int i = this.entities.size() - 1; i >= 0; i--)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            if (!e.alive && e != this.player)
            {
                removeEntity(e);
            }
        }
        sortEntities();
    }

    /**
     * Stages the static and sprite objects whose box overlaps the view, and the covers of the
     * cover cells in view.
     */
    private void stageObjects()
    {
        short[] objects = this.staticObjects;
        for (int i = 0; objects != null && i < objects.length; i += 7)
        {
            int word = objects[i + 6] & 0xFFFF;
            if ((word & STAGED) != 0 || !overlapsView(objects, i))
            {
                continue;
            }
            SpriteSheet sheet = sheetAt((word >> 8) & 0x0F);
            if (sheet == null)
            {
                continue;
            }
            MapObject object = (MapObject) ResourceCache.obtainObject((byte) 13);
            object.init(objects[i], objects[i + 1], (byte) (word & 0xFF), (byte) ((word >> 12) & 3), sheet,
                objects[i + 2], objects[i + 4], objects[i + 3], objects[i + 5]);
            object.tileIndex = (short) i;
            addEntity(object);
            objects[i + 6] |= STAGED;
        }

        objects = this.spriteObjects;
        for (int i = 0; objects != null && i < objects.length; i += 8)
        {
            int info = objects[i + 6] & 0xFFFF;
            int word = objects[i + 7] & 0xFFFF;
            if ((word & STAGED) != 0 || !overlapsView(objects, i))
            {
                continue;
            }
            Sprite sprite = getLayer((byte) (info & 0xFF));
            if (sprite == null)
            {
                continue;
            }
            AnimatedMapObject object = (AnimatedMapObject) ResourceCache.obtainObject((byte) 1);
            object.sprite = sprite;
            object.mode = (byte) ((info >> 8) & 3);
            if (object.mode == 2)
            {
                object.frameSet = (byte) (word & 0xFF);
                object.frameIndex = 0;
            }
            else
            {
                object.frameIndex = word & 0xFF;
            }
            object.active = (info & 0x1000) != 0;
            object.visible = (info & 0x2000) != 0;
            object.velocityY = objects[i];
            object.health = objects[i + 1];
            object.posX = objects[i + 2];
            object.posY = objects[i + 3];
            object.width = objects[i + 4];
            object.height = objects[i + 5];
            object.slot = (short) i;
            addEntity(object);
            objects[i + 7] |= STAGED;
        }

        if (this.cellFlags == null || this.coverSheet == null)
        {
            return;
        }
        int lastCol = this.lastColumn < this.columns ? this.lastColumn : this.columns;
        int lastRow = this.lastRow < this.rows ? this.lastRow : this.rows;
        for (int row = this.firstRow; row < lastRow; row++)
        {
            for (int col = this.firstColumn; col < lastCol; col++)
            {
                int cell = row * this.columns + col;
                if ((this.cellFlags[cell] & (CELL_COVER | CELL_STAGED)) != CELL_COVER)
                {
                    continue;
                }
                MapSprite cover = (MapSprite) ResourceCache.obtainObject((byte) 0);
                cover.scene = this;
                cover.energy = (short) col;
                cover.velocityX = (short) row;
                cover.posX = (short) (col * this.tileWidth);
                cover.posY = (short) (row * this.tileHeight);
                cover.velocityY = cover.posX;
                cover.health = (short) (cover.posY + this.tileHeight);
                cover.visible = false;
                cover.active = false;
                cover.paused = true;
                cover.alive = true;
                this.overlays.addElement(cover);
                this.cellFlags[cell] |= CELL_STAGED;
            }
        }
    }

    private boolean overlapsView(short[] objects, int i)
    {
        return objects[i + 4] >= this.viewLeft && objects[i + 2] <= this.viewRight
            && objects[i + 5] >= this.viewTop && objects[i + 3] <= this.viewBottom;
    }

    private SpriteSheet sheetAt(int index)
    {
        if (this.sheets == null || index >= this.sheets.length)
        {
            return null;
        }
        return this.sheets[index];
    }

    /**
     * Insertion sort by stage, then by y (health): stable, and cheap on an almost sorted list.
     */
    private void sortEntities()
    {
        int count = this.entities.size();
        for (int i = 1; i < count; i++)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            int j = i - 1;
            while (j >= 0 && drawsBefore(e, (Entity) this.entities.elementAt(j)))
            {
                j--;
            }
            if (j + 1 != i)
            {
                this.entities.removeElementAt(i);
                this.entities.insertElementAt(e, j + 1);
            }
        }
    }

    private static boolean drawsBefore(Entity a, Entity b)
    {
        return a.stage < b.stage || (a.stage == b.stage && a.health < b.health);
    }

    /**
     * Stages an entity (a character, or an object the controller places).
     */
    public final void addEntity(Entity e)
    {
        if (e == null || this.entities.contains(e))
        {
            return;
        }
        e.scene = this;
        e.paused = true;
        e.alive = true;
        this.entities.addElement(e);
    }

    /**
     * Unstages an entity at once and hands it back to its pool (the player is kept).
     */
    public final void removeEntity(Entity e)
    {
        if (this.entities.removeElement(e) && e != this.player)
        {
            ResourceCache.releaseObject(e);
        }
    }

    /**
     * Removes an overlay (a cell cover or a map effect) at once and hands it back to its pool.
     */
    public final void removeSprite(Entity e)
    {
        if (this.overlays.removeElement(e))
        {
            ResourceCache.releaseObject(e);
        }
    }

    /**
     * The staged character with this id and mode (-1: any mode), or null.
     */
    public final Entity findEntity(int id, byte mode)
    {
        for (int i = this.entities.size() - 1; i >= 0; i--)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            if (e instanceof Actor && ((Actor) e).id == id && (mode == -1 || e.mode == mode))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Sprite number `index` of the map (the sprites of its sprite objects), or null.
     */
    public final Sprite getLayer(byte index)
    {
        if (this.sprites == null || index < 0 || index >= this.sprites.length)
        {
            return null;
        }
        return this.sprites[index];
    }

    /**
     * Plays animation `anim` of `sprite` on the centre of tile (tileX, tileY), `loops` times (0:
     * until removed with removeSprite). The scene does not release the sprite. Null without a
     * sprite.
     */
    public final SpriteEffect attach(int tileX, int tileY, Sprite sprite, int anim, int loops)
    {
        if (sprite == null)
        {
            return null;
        }
        SpriteEffect effect = (SpriteEffect) ResourceCache.obtainObject((byte) 4);
        effect.start(sprite, false, anim, loops);
        effect.velocityY = (short) (tileX * this.tileWidth + (this.tileWidth >> 1));
        effect.health = (short) (tileY * this.tileHeight + (this.tileHeight >> 1));
        effect.scene = this;
        effect.paused = true;
        this.overlays.addElement(effect);
        return effect;
    }

    /**
     * True when a character cannot stand at map pixel (x, y): outside the map or on a blocked cell.
     */
    public final boolean isBlocked(int x, int y)
    {
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight)
        {
            return true;
        }
        if (this.cellFlags == null)
        {
            return false;
        }
        return (this.cellFlags[(y / this.tileHeight) * this.columns + x / this.tileWidth] & CELL_BLOCKED) != 0;
    }

    /**
     * The exit whose cells hold tile (col, row), or null.
     */
    public final MapRegion exitAt(int col, int row)
    {
        for (int i = 0; this.regions != null && i < this.regions.length; i++)
        {
            if (this.regions[i].isExit() && this.regions[i].contains(col, row))
            {
                return this.regions[i];
            }
        }
        return null;
    }

    /**
     * A shortest walk over free cells (four directions) from map pixel (fromX, fromY) to the cell
     * of (toX, toY): the centres (int[] {x, y}) of the cells after the first one, in order. Null
     * when the goal cell is blocked or cannot be reached.
     */
    public final Vector findPath(int fromX, int fromY, int toX, int toY)
    {
        if (this.columns <= 0 || isBlocked(toX, toY) || fromX < 0 || fromY < 0 || fromX >= this.mapWidth
            || fromY >= this.mapHeight)
        {
            return null;
        }
        int start = (fromY / this.tileHeight) * this.columns + fromX / this.tileWidth;
        int goal = (toY / this.tileHeight) * this.columns + toX / this.tileWidth;
        // Breadth first; from[] holds the cell each cell was reached from (-1 not reached).
        int[] from = new int[this.columns * this.rows];
        for (int i = 0; i < from.length; i++)
        {
            from[i] = -1;
        }
        int[] queue = new int[from.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        from[start] = start;
        while (head < tail && from[goal] == -1)
        {
            int cell = queue[head++];
            int col = cell % this.columns;
            int row = cell / this.columns;
            for (int d = 0; d < 4; d++)
            {
                int c = col + (d == 1 ? -1 : d == 3 ? 1 : 0);
                int r = row + (d == 0 ? 1 : d == 2 ? -1 : 0);
                if (c < 0 || r < 0 || c >= this.columns || r >= this.rows)
                {
                    continue;
                }
                int next = r * this.columns + c;
                if (from[next] != -1 || (this.cellFlags != null && (this.cellFlags[next] & CELL_BLOCKED) != 0))
                {
                    continue;
                }
                from[next] = cell;
                queue[tail++] = next;
            }
        }
        if (from[goal] == -1)
        {
            return null;
        }
        Vector path = new Vector();
        for (int cell = goal; cell != start; cell = from[cell])
        {
            path.insertElementAt(new int[] {(cell % this.columns) * this.tileWidth + (this.tileWidth >> 1),
                (cell / this.columns) * this.tileHeight + (this.tileHeight >> 1)}, 0);
        }
        return path;
    }

    /**
     * The staged character after `current` in the order of their distance from the player (the
     * nearest when current is null or not among them); only characters in the view count. Null
     * when there is none.
     */
    public final Actor nextCharacter(Entity current)
    {
        Vector near = new Vector();
        for (int i = 0; i < this.entities.size(); i++)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            if (!(e instanceof Actor) || e == this.player || !e.paused || e.velocityY < this.viewLeft
                || e.velocityY > this.viewRight || e.health < this.viewTop || e.health > this.viewBottom)
            {
                continue;
            }
            int d = distance(e);
            int at = near.size();
            while (at > 0 && distance((Entity) near.elementAt(at - 1)) > d)
            {
                at--;
            }
            near.insertElementAt(e, at);
        }
        if (near.isEmpty())
        {
            return null;
        }
        int index = near.indexOf(current);
        return (Actor) near.elementAt(index < 0 ? 0 : (index + 1) % near.size());
    }

    /**
     * The staged character (not the player) drawn at screen point (x, y), or null.
     */
    public final Actor characterAt(int x, int y)
    {
        x += this.scrollX;
        y += this.scrollY;
        for (int i = this.entities.size() - 1; i >= 0; i--)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            if (e instanceof Actor && e != this.player && e.paused && x >= e.velocityY - 16 && x <= e.velocityY + 16
                && y <= e.health + 4 && y >= e.health + ((Actor) e).labelOffset)
            {
                return (Actor) e;
            }
        }
        return null;
    }

    private int distance(Entity e)
    {
        if (this.player == null)
        {
            return 0;
        }
        int dx = e.velocityY - this.player.velocityY;
        int dy = e.health - this.player.health;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    /**
     * Tiles, then every entity's back, front and overlay passes, with the covers and map effects
     * between front and overlay, and the names of the exits on top.
     */
    public final void paint(Graphics g)
    {
        g.setClip(this.left, this.top, this.right - this.left, this.bottom - this.top);
        g.setColor(0);
        g.fillRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
        paintTiles(g);

        // Entities may leave the list while they draw, so a copy is drawn.
        int count = this.entities.size();
        if (this.drawList.length < count)
        {
            this.drawList = new Entity[count + 16];
        }
        this.entities.copyInto(this.drawList);
        for (int i = 0; i < count; i++)
        {
            this.drawList[i].renderBack(g);
        }
        for (int i = 0; i < count; i++)
        {
            this.drawList[i].renderFront(g);
        }
        for (int i = 0; i < this.overlays.size(); i++)
        {
            ((Entity) this.overlays.elementAt(i)).renderFront(g);
        }
        for (int i = 0; i < count; i++)
        {
            this.drawList[i].renderOverlay(g);
            this.drawList[i] = null;
        }
        for (int i = 0; this.regions != null && i < this.regions.length; i++)
        {
            MapRegion exit = this.regions[i];
            if (exit.isExit())
            {
                // Over the exit's middle, kept inside the view.
                int half = GameUiHelper.smallFont.stringWidth(exit.title) / 2 + 2;
                int x = exit.pixelWidth - this.scrollX;
                x = x < this.left + half ? this.left + half : x > this.right - half ? this.right - half : x;
                UiPainter.drawOutlinedText(g, exit.title, x, exit.pixelHeight - this.scrollY,
                    Graphics.HCENTER | Graphics.BOTTOM, 0x000000, 0xFFFF00, 1);
            }
        }
        g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
    }

    private void paintTiles(Graphics g)
    {
        if (this.tileSheet == null || !this.tileSheet.isLoaded() || this.tileData == null)
        {
            return;
        }
        for (int i = 0; i + 2 < this.tileData.length; i += 3)
        {
            int col = this.tileData[i] & 0x7F;
            int row = this.tileData[i + 1] & 0x7F;
            if (col >= this.firstColumn && col < this.lastColumn && row >= this.firstRow && row < this.lastRow)
            {
                this.tileSheet.drawFrame(g, this.tileData[i + 2] & 0x0F, (this.tileData[i + 2] & 0xF0) >> 4,
                    col * this.tileWidth - this.scrollX, row * this.tileHeight - this.scrollY,
                    (this.tileData[i] & 0x80) != 0, (this.tileData[i + 1] & 0x80) != 0);
            }
        }
    }

    /**
     * Unloads the map: every entity but the player goes back to its pool and every sheet and
     * sprite of the map back to ResourceCache.
     */
    public final void release()
    {
        for (int i = this.entities.size() - 1; i >= 0; i--)
        {
            Entity e = (Entity) this.entities.elementAt(i);
            if (e != this.player)
            {
                ResourceCache.releaseObject(e);
            }
        }
        this.entities.removeAllElements();
        for (int i = this.overlays.size() - 1; i >= 0; i--)
        {
            ResourceCache.releaseObject((Entity) this.overlays.elementAt(i));
        }
        this.overlays.removeAllElements();
        if (this.coverSheet != null)
        {
            ResourceCache.releaseResource(this.coverSheet);
        }
        this.coverSheet = null;
        for (int i = 0; this.sheets != null && i < this.sheets.length; i++)
        {
            if (this.sheets[i] != null)
            {
                ResourceCache.releaseResource(this.sheets[i]);
            }
        }
        this.sheets = null;
        for (int i = 0; this.sprites != null && i < this.sprites.length; i++)
        {
            if (this.sprites[i] != null)
            {
                ResourceCache.releaseResource(this.sprites[i]);
            }
        }
        this.sprites = null;
        this.staticObjects = null;
        this.spriteObjects = null;
        this.cellFlags = null;
        this.regions = null;
        this.mapId = -1;
        this.targetId = -1;
        this.targetState = -1;
        super.release();
    }
}
