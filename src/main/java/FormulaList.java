import java.io.InputStream;
import java.util.Hashtable;

/**
 * A chart of linked nodes: the base of the family skill tree (SkillTree) and the acupoint chart
 * (GameContext). Each node names the nodes it leads to; after loading, linkNodes gives every node
 * its prerequisites (BaseSerializable.dependents).
 */
public abstract class FormulaList
{
    /** The nodes in the order they were read. */
    public BaseSerializable[] nodes;

    /** Node name to node. */
    public Hashtable nodeMap = new Hashtable();

    /**
     * Reads the chart from the stream; false when it could not be read.
     */
    public abstract boolean load(InputStream stream);

    /**
     * The node of that name, or null.
     */
    public BaseSerializable find(String key)
    {
        if (key == null)
        {
            return null;
        }
        return (BaseSerializable) this.nodeMap.get(key);
    }

    /**
     * Links every node to the nodes it leads to; runs once after loading.
     */
    protected void linkNodes()
    {
        for (int i = 0; i < this.nodes.length; i++)
        {
            if (this.nodes[i] != null)
            {
                this.nodes[i].linkDependencies();
            }
        }
    }

    /**
     * 0 when level is below the node's required level, 1 when a prerequisite is not in status
     * (not opened yet), 2 when the node can be opened. status maps node names to what was opened.
     */
    public byte getNodeState(String key, Hashtable status, short level)
    {
        BaseSerializable node = find(key);
        if (node == null || level < node.tier)
        {
            return 0;
        }
        if (node.dependents != null)
        {
            for (int i = 0; i < node.dependents.size(); i++)
            {
                BaseSerializable dep = (BaseSerializable) node.dependents.elementAt(i);
                if (status == null || status.get(dep.name) == null)
                {
                    return 1;
                }
            }
        }
        return 2;
    }

    /**
     * Resets every node and drops them.
     */
    public void dispose()
    {
        if (this.nodes != null)
        {
            for (int i = 0; i < this.nodes.length; i++)
            {
                if (this.nodes[i] != null)
                {
                    this.nodes[i].reset();
                }
            }
        }
        this.nodeMap.clear();
        this.nodes = null;
    }
}
