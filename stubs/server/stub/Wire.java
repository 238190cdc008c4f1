/*
 * Stand-in for the game's login/account service (not a rebuild of it): the byte encoding that
 * the client's PacketBuffer reads and writes. Big-endian; bool = 1 byte (0 = false);
 * String = u16 byte length + UTF-8 bytes, empty = length 0 (the client reads the length as a
 * signed short and treats <= 0 as "").
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

final class Wire {

    private Wire() {
    }

    /** Reads a request payload; throws EOFException when a field runs past the end. */
    static final class In {
        private final byte[] buf;
        private int pos;
        private final int end;

        In(byte[] buf, int off, int len) {
            this.buf = buf;
            this.pos = off;
            this.end = off + len;
        }

        private void need(int n) throws EOFException {
            if (pos + n > end) {
                throw new EOFException("request too short at byte " + pos);
            }
        }

        byte readByte() throws EOFException {
            need(1);
            return buf[pos++];
        }

        boolean readBoolean() throws EOFException {
            return readByte() != 0;
        }

        short readShort() throws EOFException {
            need(2);
            short v = (short) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
            pos += 2;
            return v;
        }

        int readInt() throws EOFException {
            need(4);
            int v = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16)
                    | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            pos += 4;
            return v;
        }

        String readString() throws EOFException {
            int len = readShort();
            if (len <= 0) {
                return "";
            }
            need(len);
            String s = new String(buf, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        int remaining() {
            return end - pos;
        }
    }

    /** Builds a reply body (the part after the u16 length). */
    static final class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out writeByte(int v) {
            out.write(v);
            return this;
        }

        Out writeBoolean(boolean v) {
            return writeByte(v ? 1 : 0);
        }

        Out writeShort(int v) {
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        Out writeInt(int v) {
            out.write(v >> 24);
            out.write(v >> 16);
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        Out writeString(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            if (b.length > Short.MAX_VALUE) {
                throw new IllegalArgumentException("string too long for a u16 length");
            }
            writeShort(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
