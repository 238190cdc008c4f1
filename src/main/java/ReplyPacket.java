/*
 * Reads one reply message from a PacketBuffer and exposes its parts through getters.
 */
import javax.microedition.lcdui.Image;

/** 消息 */
public final class ReplyPacket {

	private short code = -1; //消息码
	private String text;
	private byte type;
	private String[] items;
	private int count;
	
	
	public final void readFrom(PacketBuffer src) {
		this.text = src.readString();
		this.type = src.readByte();
		// Only type 2 carries more: count, code, an int that is skipped, then a byte count of
		// strings, in this order. Other types leave code and items as they were.
		if (this.type == 2) {
			this.count = src.readInt();
			this.code = src.readShort();
			src.readInt();
			byte itemCount;
			if ((itemCount = src.readByte()) > 0) {
				this.items = new String[itemCount];

				for(int item = 0; item < this.items.length; ++item) {
					this.items[item] = src.readString();
				}
			}

			// If the icon for code loads, it is cached in GameApp.imageCache under the code as a
			// string.
			Image icon = ImageLoader.loadIcon(this.code);
			if (icon != null) {
				GameApp.imageCache.put(String.valueOf(this.code), icon);
			}
		}

	}


	public final void clearItems() {
		this.items = null;
	}
	
	
	public final String getText() {
		return this.text;
	}
	public final byte getType() {
		return this.type;
	}
	public final short getCode() {
		return this.code;
	}
	public final String[] getItems() {
		return this.items;
	}
	public final int getCount() {
		return this.count;
	}
}
