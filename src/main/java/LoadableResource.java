/*
 * Loads resources from bundled files or from byte arrays through an overridable parse method.
 * state becomes 3 on success and 2 on failure, and update() returns it to 0. A load that throws
 * also marks the resource in ResourceCache. The base parse accepts any stream, so only subclasses
 * give loading real meaning.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadableResource extends Component
{
    public byte state = 0;
    public byte typeIndex;
    public short refCount = 0;
    public String resourceName;
    public short size;
    public byte flags = 0;
    public boolean dirty = false;
    LoadableResource next;
    LoadableResource older;
    private static Class loaderClass;

    public final int getId()
    {
        // The name must be decimal digits; if it is not, parseInt throws NumberFormatException.
        return resourceName == null ? -1 : Integer.parseInt(resourceName);
    }
    
    /**
     * Resets the state of the resource.
     */
    public void update()
    {
        state = 0;
        older = null;
        next = null;
        parent = null;
        flags = 0;
        dirty = false;
        refCount = 0;
    }
    
    public boolean isLoaded()
    {
        if (state == 3)
            return true;
        
        return false;
    }
    
    /**
     * Loads the resource from the application's bundled resources.
     */
    public boolean loadFromResource()
    {
        try
        {
            // typeIndex picks the store name, which is used both as the folder and as the
            // extension.
            String storeName = ResourceCache.RECORD_NAMES[typeIndex];

            // The class used to open resources is looked up once and then cached in a static
            // field.
            Class loader = (loaderClass == null? (loaderClass = loadClass("LoadableResource")): loaderClass);
            InputStream inputStream = loader.getResourceAsStream(
                    StreamReader.basePath + storeName + "/" + resourceName + "." + storeName);
            if (parse(inputStream))
            {
                state = 3;
                return true;
            }
        }
        catch (Exception ex)
        {
            // A thrown exception marks the resource in the cache, then falls through to state 2.
            ResourceCache.markDirty(this);
            ex.printStackTrace();
        }
        
        state = 2;
        return false;
    }
    
    /**
     * Parses the resource from a byte array.
     * @param bytes The resource in an array of bytes
     */
    public boolean loadFromBytes(byte[] bytes)
    {
        try
        {
            if (parse(new ByteArrayInputStream(bytes)))
            {
                state = 3;
                return true;
            }
        }
        catch (Exception ex)
        {
            ResourceCache.markDirty(this);
            ex.printStackTrace();
        }
        
        state = 2;
        return false;
    }
    
    /**
     * Parses a resource from an input stream.
     * @param inputStream The input stream containing the resource.
     */
    public boolean parse(InputStream inputStream) throws IOException
    {
        // The base accepts any stream without reading it, so the base class always reaches state
        // 3.
        return true;
    }
    
    
    private static Class loadClass(String className)
    {
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException ex)
        {
            // Turns the checked lookup failure into an Error, so callers need no catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
