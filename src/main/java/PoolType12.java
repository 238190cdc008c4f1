/**
 * Component at depth 12 whose setData keeps a byte array and takes kind from the first byte no
 * greater than 4. update drops the data and the parent.
 */
public final class PoolType12 extends Component
{
	public short spawnX;
	
	public short spawnY;
	
    private byte[] dataBytes = null;
	
    public byte priority = 3;
	
    public byte group = 0;
	
    public String label;

    public byte kind = -1;
	
	public PoolType12()
	{
		this.depth = 12;
	}
	
	public final void setData(byte[] data)
	{
		this.dataBytes = data;
		if (this.dataBytes != null)
		{
			for (byte j = 0; j < this.dataBytes.length; j = (byte) (j + 1))
			{
				// Bytes are signed, so negative values also match. With no match, kind keeps its
				// earlier value.
				if (this.dataBytes[j] <= 4)
				{
					this.kind = this.dataBytes[j];
					return;
				}
			}
		}
	}
	
	public final void update()
	{
		this.parent = null;
		this.dataBytes = null;
	}
}
