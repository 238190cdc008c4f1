/*
 * After the base fields, reads two flags stored as bytes, where only the value 1 counts as true,
 * and then a count-prefixed list of entries.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ServerListData extends BaseSerializable {

    public boolean flagA;
    public boolean flagB;
    public int[] values;

    public ServerListData(GameContext context) {
        super(context);
    }

    @Override
    public final void read(InputStream input) throws IOException {
        super.read(input);
        this.flagA = StreamReader.readByte(input) == 1;
        // This byte is read only to keep the stream aligned; its value is dropped.
        StreamReader.readByte(input);
        this.flagB = StreamReader.readByte(input) == 1;
        int count = StreamReader.readByte(input);
        // A count of zero gives an empty array, and the loop reads nothing more.
        this.values = new int[count];

        // 每项四个值，只保留第二个
        for (int i = 0; i < count; i++) {
            StreamReader.readByte(input);
            this.values[i] = StreamReader.readByte(input);
            StreamReader.readByte(input);
            StreamReader.readByte(input);
        }
    }
}
