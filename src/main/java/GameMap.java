import java.io.IOException;
import java.io.InputStream;

/**
 * The world map resource ("wmp", ResourceCache type 4, pool 10): labelled nodes, each linked to
 * up to four neighbours, drawn over a map of width x height pixels.
 *
 * Stream (big-endian, StreamReader):
 *   s16 width, s16 height          map size in pixels
 *   u8  n                          node count; a node's id is its index (0..254)
 *   n x node:
 *     s16 kind, string label, u8 state, s16 posX, s16 posY, s16 weight, s16 height,
 *     s16 anchorX, s16 anchorY, s8 parentIndex, s16 centerX, s16 centerY
 *   n x 4 bytes                    neighbour ids of each node (MapNode.readChildren), 0xFF none
 * The links come after all nodes so that every id they name already exists.
 */
public final class GameMap extends LoadableResource
{
    /** World map camera: map pixel at the screen's top-left corner. */
    public int scrollX;

    public int scrollY;

    /** Map size in pixels. */
    public int width;

    public int height;

    private MapNode[] nodes;

    public GameMap()
    {
        this.typeIndex = ResourceCache.TYPE_WORLD_MAP;
        this.depth = 10;
    }

    /**
     * The node with this id (its index in the stream), or null.
     */
    public final MapNode nodeById(byte id)
    {
        int index = id & 0xFF;
        if (this.nodes == null || index >= this.nodes.length)
        {
            return null;
        }
        return this.nodes[index];
    }

    public final boolean parse(InputStream stream) throws IOException
    {
        this.width = StreamReader.readShort(stream);
        this.height = StreamReader.readShort(stream);
        int count = StreamReader.readCount(stream);
        MapNode[] list = new MapNode[count];
        for (int i = 0; i < count; i++)
        {
            MapNode node = new MapNode(this);
            node.kind = StreamReader.readShort(stream);
            node.label = StreamReader.readString(stream);
            node.state = StreamReader.readByte(stream);
            node.posX = StreamReader.readShort(stream);
            node.posY = StreamReader.readShort(stream);
            node.weight = StreamReader.readShort(stream);
            node.height = StreamReader.readShort(stream);
            node.anchorX = StreamReader.readShort(stream);
            node.anchorY = StreamReader.readShort(stream);
            node.parentIndex = StreamReader.readByte(stream);
            node.centerX = StreamReader.readShort(stream);
            node.centerY = StreamReader.readShort(stream);
            list[i] = node;
        }
        this.nodes = list;
        for (int i = 0; i < count; i++)
        {
            list[i].readChildren(stream);
        }
        return true;
    }

    /**
     * Back to the pool: drops the nodes.
     */
    public final void update()
    {
        super.update();
        this.nodes = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.width = 0;
        this.height = 0;
    }
}
