/**
 * Holds per-session settings and counters as public fields with defaults, plus two optional lists
 * of byte codes. isAllowed answers true on a null allowedCodes, and otherwise only when the code
 * appears in the list. isBlocked scans blockedCodes the same way, returning true at the first
 * match, and it also returns true for every code when its list is null.
 */
public final class SessionState extends MenuCommands
{
	public int maxRetries = 10;
	public int retryDelay = 3;		
	public int pageSize = 4;
	public int timeoutSeconds = 5;
	public byte state = 0;
	public byte level = 0;
	public boolean dirty = false;
	public byte slot = 0;
	public byte index = -1;
	public int maxItems = 10;
	public byte priority = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public short offsetZ = 0;
	public byte kind = 0;
	public byte sub = 0;
	public short span = 0;
	public byte phase = 0;
	public byte mark = 0;
	public short bias = 0;
	public byte lane = 0;
	public byte track = 0;
	public byte gate = 0;
	public short[] tileIds = null;
	public short extra = 0;
	public byte round = 0;
	public byte turn = 0;
	ActionSlots listener = null;
	public byte[] allowedCodes = null;
	public byte[] blockedCodes = null;
	
	// 列表为 null 时对任何代码都返回 true
	public final boolean isAllowed(byte code)
	{
		boolean z = false;
		if (allowedCodes != null)
		{
			for (byte i=0;i<allowedCodes.length;i++)
				if (code==allowedCodes[i])return true;
		}
		else z=true;
		return z;
	}
	
	public final boolean isBlocked(byte code)
	{
		boolean z = false;
		if (blockedCodes != null)
		{
			for (byte i=0;i<blockedCodes.length;i++)
				if (code==blockedCodes[i])return true;
		}
		else z=true;
		return z;
	}
}
