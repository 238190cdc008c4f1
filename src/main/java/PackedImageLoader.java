/*
 * Reads a pack of PNG frames from a stream and rebuilds each requested frame as an Image. parse
 * reads the header, a shared block of PNG bytes and each frame's length, turning the lengths into
 * start offsets. loadImages decodes a whole id list in one call, while setRequest followed by
 * repeated loadNext calls decodes one id per call. Both only read forward, skipping the gap up to
 * each frame, and key results by the id as a string. update closes the stream and clears all batch
 * state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PackedImageLoader extends LoadableResource
{
    /**
     * Only format 0 reads the shared block that buildImage copies into every image.
     */
    private byte format;
    /**
     * Shared PNG bytes placed after StreamReader.header in each built image.
     */
    private byte[] pixelData;
    private short frameCount;
    private short[] frameLengths;
    /**
     * Start of each frame relative to the first frame: lengths 100, 50, 80 give offsets 0, 100,
     * 150.
     */
    private int[] frameOffsets;
    private short headerSize = 0;
    /**
     * When true, StreamReader.footer goes between the shared block and each frame's chunk.
     */
    private boolean hasHeader = false;
    private InputStream stream;
    
    byte batchMode = 0;
    /**
     * Index into requestIds of the next id loadNext handles; cursor equal to total means the batch
     * is done.
     */
    int cursor = 0;
    int total = 0;
    
    private short[] requestIds = null;
    /**
     * Frame-space offset the stream has reached; a frame that starts before it can no longer be
     * read.
     */
    private int streamPos = 0;
    
    public PackedImageLoader()
    {
        this.typeIndex = ResourceCache.TYPE_ICON;
        this.depth = 9;
    }
    
    public final void update()
    {
        // Clears the request, drops the frame tables and closes the stream; errors while closing
        // are swallowed.
        super.update();
        this.batchMode = 0;
        this.cursor = 0;
        this.total = 0;
        this.requestIds = null;
        this.streamPos = 0;
        this.pixelData = null;
        this.frameLengths = null;
        this.frameOffsets = null;
        try
        {
            if (this.stream != null)
            {
                this.stream.close();
            }
            this.stream = null;
        }
        catch (Exception ex)
        {
        }
    }
    
    public final boolean parse(InputStream stream) throws IOException
    {
        int totalOffset;
        this.stream = stream;
        // Layout: a format byte, a short frame count, for format 0 a boolean and an int-prefixed
        // block, then one short length per frame.
        this.format = (byte)stream.read();
        this.frameCount = StreamReader.readShort(stream);
        this.headerSize = 3;
        // A pack with no frames returns false and builds no tables.
        if (this.frameCount == 0)
        {
            return false;
        }
        if (this.format == 0)
        {
            this.hasHeader = StreamReader.readBoolean(stream);
            int pixelDataLength;
            this.pixelData = new byte[pixelDataLength = StreamReader.readInt(stream)];
            ImageLoader.readFully(stream, this.pixelData, pixelDataLength);
            this.headerSize += pixelDataLength + 1;
        }
        this.frameLengths = new short[this.frameCount];
        this.frameOffsets = new int[this.frameCount];
        for (int i = totalOffset = 0; i < this.frameCount; ++i)
        {
            int currentLength;
            this.frameLengths[i] = (short)(currentLength = StreamReader.readShort(stream));
            this.frameOffsets[i] = totalOffset;
            totalOffset += currentLength;
        }
        this.headerSize += this.frameCount << 1;
        return true;
    }

    public final Hashtable loadImages(short[] requestedIds, Hashtable imageMap)
    {
        if (this.stream == null)
        {
            return null;
        }
        if (requestedIds == null)
        {
            ResourceCache.releaseByKey(this.typeIndex, this.resourceName);
            return null;
        }
        if (imageMap == null)
        {
            imageMap = new Hashtable();
        }
        try
        {
            int previousOffset = 0;
            // Ids are global: resource name 3 owns ids from 3000, so id 3005 is frame 5. Ids
            // outside 0 to frameCount - 1 for this base are skipped.
            int baseIndex = Integer.parseInt(this.resourceName) * 1000;
            for (int i = 0, idCount = requestedIds.length; i < idCount; ++i)
            {
                short requestedId;
                int frameIndex;
                if ((frameIndex = (requestedId = requestedIds[i]) - baseIndex) < 0 || frameIndex >= this.frameCount)
                {
                    continue;
                }
                int frameLength = this.frameLengths[frameIndex];
                int skip;
                // The stream only moves forward, so ids must come in frame order and a frame
                // behind the position ends the loop. With offsets 0, 100, 150: frame 2 skips 150
                // and reads 80, then frame 1 gives 100 - 230 < 0 and stops.
                if ((skip = this.frameOffsets[frameIndex] - previousOffset) < 0)
                {
                    break;
                }
                if (skip > 0)
                {
                    this.stream.skip(skip);
                }
                // The frame is read even when its id is already mapped, which keeps the stream in
                // step with previousOffset.
                Image frameImage = buildImage(frameLength);
                if (!imageMap.containsKey(String.valueOf(requestedIds[i])))
                {
                    imageMap.put(String.valueOf(requestedIds[i]), frameImage);
                }
                previousOffset = this.frameOffsets[frameIndex] + frameLength;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On any error the partial map is dropped and the resource stays in the cache.
            return null;
        }
        // A finished pass releases the resource from the cache.
        ResourceCache.releaseByKey(this.typeIndex, this.resourceName);
        return imageMap;
    }
   
    // 拼接图像数据：文件头、缓存的块数据、可选块、IDAT块和结尾
    private Image buildImage(int frameLength)
    {
        // Sized for the base PNG bytes, the frame, 8 bytes for its chunk length and type, and the
        // shared block.
        byte[] pngData = new byte[StreamReader.pngBaseLength + frameLength + 4 + 4 + this.pixelData.length];
        int offset = StreamReader.header.length;
        System.arraycopy(StreamReader.header, 0, pngData, 0, offset);
        int pixelLength = this.pixelData.length;
        System.arraycopy(this.pixelData, 0, pngData, offset, pixelLength);
        if (this.hasHeader)
        {
            offset += pixelLength;
            pixelLength = StreamReader.footer.length;
            System.arraycopy(StreamReader.footer, 0, pngData, offset, pixelLength);
            offset += pixelLength;
        }
        else
        {
           offset += pixelLength;
        }

        // A PNG chunk length excludes the type and CRC, so the frame's last four bytes stand as
        // the CRC and the length written is frameLength - 4.
        pixelLength = frameLength - 4;
        StreamReader.writeIntAt(pngData, offset, pixelLength);
        offset += 4;
        // 写入IDAT块类型标识
        pngData[offset++] = 73;
        pngData[offset++] = 68;
        pngData[offset++] = 65;
        pngData[offset++] = 84;
        // Reading the frame moves the stream by frameLength bytes, which callers add to the frame
        // offset to track their position.
        ImageLoader.readFully(this.stream, pngData, offset, frameLength);
        offset += frameLength;
        frameLength = StreamReader.trailer.length;
        System.arraycopy(StreamReader.trailer, 0, pngData, offset, frameLength);
        Image image;
        return image = Image.createImage(pngData, 0, pngData.length);
    }
    
    public final void setRequest(short[] requestedIds, byte batchMode)
    {
        this.batchMode = batchMode;
        if (this.stream == null)
        {
            // With no stream or no ids, cursor is set to total so the next loadNext reports
            // completion.
            this.cursor = this.total;
            return;
        }
        if (requestedIds == null)
        {
            ResourceCache.releaseByKey(this.typeIndex, this.resourceName);
            this.cursor = this.total;
            return;
        }
        this.requestIds = requestedIds;
        this.cursor = 0;
        this.total = requestedIds.length;
        this.streamPos = 0;
    }
 
    public final Hashtable loadNext(Hashtable imageMap)
    {
        if (this.stream == null)
        {
            return null;
        }
        // Completion releases the resource and returns null, the same value a missing stream
        // gives.
        if (this.cursor == this.total)
        {
            ResourceCache.releaseByKey(this.typeIndex, this.resourceName);
            return null;
        }
        if (imageMap == null)
        {
            imageMap = new Hashtable();
        }
        try
        {
            int baseIndex = Integer.parseInt(this.resourceName) * 1000;
            short requestedId;
            int index;
            // An id outside this resource is skipped: cursor advances and the call returns, so the
            // next call moves on to the following id.
            if ((index = (requestedId = this.requestIds[this.cursor]) - baseIndex) < 0 || index >= this.frameCount)
            {
                ++this.cursor;
                return imageMap;
            }
            int frameLength = this.frameLengths[index];
            int skip;
            // An unreachable frame is skipped the same way.
            if ((skip = this.frameOffsets[index] - this.streamPos) < 0)
            {
                ++this.cursor;
                return imageMap;
            }
            if (skip > 0)
            {
                this.stream.skip(skip);
            }
            Image frameImage = buildImage(frameLength);
            if (!imageMap.containsKey(String.valueOf(this.requestIds[this.cursor])))
            {
                imageMap.put(String.valueOf(this.requestIds[this.cursor]), frameImage);
            }
            // The stream now sits at the end of this frame.
            this.streamPos = this.frameOffsets[index] + frameLength;
            ++this.cursor;
        }
        catch (Exception ex)
        {
            // After an error the map is returned as it is and cursor stays on the failing id.
            ex.printStackTrace();
        }
        return imageMap;
    }
}
