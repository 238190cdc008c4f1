import java.io.IOException;
import java.io.InputStream;

public final class PackReader {
    public boolean flagA;
    public boolean flagB;
    public byte count;
    public byte[] header;
    public byte[][][] frames;

    public PackReader() {
        this.count = 0;
    }

    /**
     * Layout: a flag byte, an entry count, then for each entry a header byte, a frame count, and
     * frames each prefixed by a length byte. Every count and length is one unsigned byte, so at
     * most 255.
     */
    public final void readFrom(InputStream in) throws IOException {
        int flags = in.read();
        this.flagA = (flags & 1) != 0;
        // flagB is set by any of the top four bits; flagA is bit 0.
        this.flagB = flags >> 4 != 0;
        int total = in.read();
        // A total above 127 turns negative in count, while the arrays still use the unsigned
        // value.
        this.count = (byte)total;
        this.header = new byte[total];
        this.frames = new byte[total][][];

        int j;
        for(int i = 0; i < total; ++i) {
            this.header[i] = (byte)in.read();
            byte[][] frameSet = new byte[in.read()][];

            for(j = 0; j < frameSet.length; ++j) {
                byte[] data = new byte[in.read()];
                ImageLoader.readFully(in, data, data.length);
                frameSet[j] = data;
            }

            this.frames[i] = frameSet;
        }

    }
}
