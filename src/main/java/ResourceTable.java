/*
 * Holds one resource table's arrays and its lookup cache. reset empties the cache in place and
 * drops every array.
 */
import java.util.Hashtable;

public final class ResourceTable
{
	public byte type;
	
	public String[] names;
	
	public byte[] data;
	
	public byte[] codes;
	
	public short[] offsets;
	
	public short[][] rects;
	
	public short[] indices;
	
	public Hashtable cache;
	
	public final void reset()
	{
		// cache must be assigned before reset is called.
		this.cache.clear();
		this.names = null;
		this.data = null;
		this.codes = null;
		this.offsets = null;
		this.rects = null;
		this.indices = null;
	}
}
