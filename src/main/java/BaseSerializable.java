/*
 * Holds one record read from a binary stream: a numeric id kept as text, state and flag bytes,
 * four stats and the ids of the records it depends on. linkDependencies resolves those ids through
 * the FormulaList repository and adds this record to each found dependency's dependents vector,
 * which builds reverse links. A dependency id that is not yet in the repository is skipped
 * silently, so linking must run after every record has been loaded. reset empties the dependents
 * vector before dropping it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class BaseSerializable
{
    public String name;
    
    public String defaultLabel = "天赋";
    
    public short tier = 1;
    
    public byte category = 1;
    
    public byte state = 0;
    
    public byte flags = 0;
    
    public byte enabled = 1;
    
    public short rank;
    
    public short[] stats = null;
    
    public String[] dependencyNames = null;
    
    public Vector dependents;
    
    public String[] tagNames;
    
    private FormulaList repository;
	
	public byte mode;
	
	public byte[] extraData;
	
	/** Extra required level per level already reached. */
	public int costStep;
    
    public BaseSerializable(FormulaList repository)
    {
        this.dependents = null;
        this.mode = 0;
        this.repository = repository;
    }
    
    public final void reset()
    {
        this.stats = null;
		
        this.dependencyNames = null;
        this.name = null;
        if (this.dependents != null)
        {
            // The vector is emptied before it is dropped, so any holder of the same Vector also
            // sees it empty.
            this.dependents.removeAllElements();
        }
        this.dependents = null;
    }
    
    public final void linkDependencies()
    {
        if (this.dependencyNames == null)
        {
            return;
        }
		for (int i = 0; i < this.dependencyNames.length; i++)
		{
			BaseSerializable dependency;
			// Names with no match are skipped. Calling this twice adds this record to each
			// dependents vector twice.
			if ((dependency = this.repository.find(this.dependencyNames[i])) != null)
			{
				if (dependency.dependents == null)
				{
					dependency.dependents = new Vector();
				}
				dependency.dependents.addElement(this);
			}
		}
    }
    
    public void read(InputStream stream) throws IOException
    {
        // The id is stored as decimal text, the same form used for the dependencyNames entries.
        this.name = String.valueOf(StreamReader.readShort(stream));
        // Each of these is one raw byte. At end of stream read returns -1, which is stored as byte
        // -1.
        this.state = (byte)stream.read();
        this.flags = (byte)stream.read();
        this.stats = new short[4];
        for (int i = 0; i < 4; i++)
        {
            this.stats[i] = StreamReader.readShort(stream);
        }
        // The dependency count is one unsigned byte, 0 to 255. At end of stream it is -1, and the
        // array allocation then throws NegativeArraySizeException.
        int count = stream.read();
        this.dependencyNames = new String[count];
        for (int i = 0; i < count; i++)
        {
            this.dependencyNames[i] = String.valueOf(StreamReader.readShort(stream));
        }
    }
}
