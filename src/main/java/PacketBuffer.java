/*
 * Reads and writes big-endian binary packets in a byte array, using one cursor, pos, for both
 * reads and writes. Writers build a message from pos 0 (callers rewind first), and toByteArray
 * copies bytes 0 to pos-1. setData copies an incoming message, and readers then take fields in the
 * order they were written. Strings are a 16-bit byte length followed by UTF-8 bytes. Callers must
 * stay inside the array: the default buffer holds 1024 bytes, and any access past its end throws
 * ArrayIndexOutOfBoundsException.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class PacketBuffer {
    private int pos = 0;
    private byte[] buf;
    /**
     * Only setData and reset set this field; setBuffer leaves it unchanged, and no read checks it.
     */
    public int length;
    /**
     * Scratch arrays reused by every call to writeLong, writeInt and writeShort.
     */
    private byte[] eightBytes = new byte[8];
    private byte[] fourBytes = new byte[4];
    private byte[] twoBytes = new byte[2];
    private byte[] strBytes;
    private byte lastByte;
    private int lastInt;
    private String lastString;
    private short lastShort;
    private long lastLong;

    public PacketBuffer() {
        this.buf = new byte[1024];
        this.pos = 0;
    }

    public final void setData(byte[] data, int len) {
        this.length = len;
        this.pos = 0;
        // The new array holds exactly len bytes, so a later write past len fails. The caller's
        // array is copied, so the caller may reuse it.
        this.buf = new byte[len];
        System.arraycopy(data, 0, this.buf, 0, len);
    }

    public final void setBuffer(byte[] data) {
        this.pos = 0;
        // Uses the given array itself, not a copy, and leaves length unchanged.
        this.buf = data;
    }

    public final void reset() {
        this.pos = 0;
        this.length = 0;
    }

    public final void rewind() {
        this.pos = 0;
    }

    public final int getPos() {
        return this.pos;
    }

    public final void writeLong(long value) {
        // Bytes 0 to 3 hold the high 32 bits and bytes 4 to 7 the low 32 bits, most significant
        // first. Example: 0x0102030405060708 is written as 01 02 03 04 05 06 07 08.
        this.eightBytes[3] = (byte) (int) (value >> 32 & 255L);
        this.eightBytes[2] = (byte) (int) ((value >> 32 & 65280L) >> 8);
        this.eightBytes[1] = (byte) (int) ((value >> 32 & 16711680L) >> 16);
        this.eightBytes[0] = (byte) (int) ((value >> 32 & -16777216L) >> 24);
        this.eightBytes[7] = (byte) (int) (value & 255L);
        this.eightBytes[6] = (byte) (int) ((value & 65280L) >> 8);
        this.eightBytes[5] = (byte) (int) ((value & 16711680L) >> 16);
        this.eightBytes[4] = (byte) (int) ((value & -16777216L) >> 24);
        System.arraycopy(this.eightBytes, 0, this.buf, this.pos, 8);
        this.pos += 8;
    }

    public final void writeInt(int value) {
        // Most significant byte first. Example: 258 is written as 00 00 01 02.
        this.fourBytes[3] = (byte) (255 & value);
        this.fourBytes[2] = (byte) ((65280 & value) >> 8);
        this.fourBytes[1] = (byte) ((16711680 & value) >> 16);
        this.fourBytes[0] = (byte) ((-16777216 & value) >> 24);
        System.arraycopy(this.fourBytes, 0, this.buf, this.pos, 4);
        this.pos += 4;
    }

    public final void writeShort(short value) {
        this.twoBytes[1] = (byte) (255 & value);
        this.twoBytes[0] = (byte) ((65280 & value) >> 8);
        System.arraycopy(this.twoBytes, 0, this.buf, this.pos, 2);
        this.pos += 2;
    }

    public final void writeByte(byte value) {
        this.buf[this.pos] = value;
        ++this.pos;
    }

    public final void writeBoolean(boolean value) {
        if (value) {
            this.writeByte((byte) 1);
        } else {
            this.writeByte((byte) 0);
        }
    }

    public final void writeString(String value) {
        // A null string prints a stack trace and writes nothing, not even a length.
        if (value == null) {
            try {
                throw new IOException("Send Data is Null!");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        if (StringUtil.isEmpty(value)) {
            this.writeShort((short) 0);
            return;
        }
        try {
            this.strBytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The length counts UTF-8 bytes, not characters. Example: "ab" takes 2 bytes, while one
        // CJK character takes 3.
        short len = (short) this.strBytes.length;
        this.writeShort(len);
        System.arraycopy(this.strBytes, 0, this.buf, this.pos, len);
        this.pos += len;
    }

    public final byte[] toByteArray() {
        byte[] result = new byte[this.pos];
        System.arraycopy(this.buf, 0, result, 0, this.pos);
        return result;
    }

    public final byte readByte() {
        this.lastByte = this.buf[this.pos];
        ++this.pos;
        return this.lastByte;
    }

    public final int readUnsignedByte() {
        // Masks the value to 0 to 255. Example: the byte -1 reads as 255.
        this.lastInt = 255 & this.buf[this.pos];
        ++this.pos;
        return this.lastInt;
    }

    public final boolean readBoolean() {
        return this.readByte() != 0;
    }

    public final int readInt() {
        // Example: the bytes 00 00 01 02 read as 258.
        this.lastInt = (255 & this.buf[this.pos]) << 24 | (255 & this.buf[this.pos + 1]) << 16 | (255 & this.buf[this.pos + 2]) << 8 | 255 & this.buf[this.pos + 3];
        this.pos += 4;
        return this.lastInt;
    }

    public final long readLong() {
        this.lastLong = (this.buf[this.pos] & 255L) << 56 | (this.buf[this.pos + 1] & 255L) << 48 | (this.buf[this.pos + 2] & 255L) << 40 | (this.buf[this.pos + 3] & 255L) << 32 | (this.buf[this.pos + 4] & 255L) << 24 | (this.buf[this.pos + 5] & 255L) << 16 | (this.buf[this.pos + 6] & 255L) << 8 | this.buf[this.pos + 7] & 255L;
        this.pos += 8;
        return this.lastLong;
    }

    public final short readShort() {
        // Sign is kept. Example: the bytes FF FE read as -2.
        this.lastShort = (short) ((255 & this.buf[this.pos]) << 8 | 255 & this.buf[this.pos + 1]);
        this.pos += 2;
        return this.lastShort;
    }

    public final String readString() {
        short len = this.readShort();
        // A zero or negative length returns an empty string and consumes only the two length
        // bytes.
        if (len > 0) {
            try {
                this.lastString = new String(this.buf, this.pos, len, "UTF-8");
            } catch (Exception e) {
            }
            this.pos += len;
            return this.lastString;
        }
        return "";
    }

    public final byte[] readBytes(short length) {
        byte[] result = new byte[length];
        System.arraycopy(this.buf, this.pos, result, 0, length);
        this.pos += length;
        return result;
    }

    public final byte[] readBytesInto(byte[] dest, int offset, short length) {
        // Fills dest starting at offset and returns the same array.
        System.arraycopy(this.buf, this.pos, dest, offset, length);
        this.pos += length;
        return dest;
    }
}
