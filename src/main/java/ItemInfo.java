/**
 * Item record read from a packet buffer in fixed order: short id, name, two unsigned level bytes
 * (0 to 255), display level, type, short count, then a length byte and that many extra bytes.
 * idText keeps the id as text, and a zero or negative length leaves extraData unchanged.
 */
public final class ItemInfo {
   public short id;// 物品编号
   public String idText;// 物品编号文本

   String name;// 物品名称
   public short minLevel;// 最小等级
   public short maxLevel;// 最大等级
   public short count;// 物品数量

   public byte level;// 物品等级
   public byte type;// 物品类型
   private byte[] extraData = null;// 附加数据

   public ItemInfo() {
      name = "";
   }

   /**
    * 读取物品信息
    */
   public final void readFrom(final PacketBuffer buffer) {
      id = buffer.readShort();// 物品编号
      name = buffer.readString();// 物品名
      minLevel = (short) (buffer.readByte() & 0xff);// 显示等级下限
      maxLevel = (short) (buffer.readByte() & 0xff);// 显示等级上限
      idText = String.valueOf(id);// 用于显示的物品编号

      level = buffer.readByte();// 物品显示等级
      type = buffer.readByte();// 物品分类
      count = buffer.readShort();// 数量

      byte len;
      if ((len = buffer.readByte()) > 0) {
         extraData = new byte[len];
         for (byte i = 0; i < len; i++) {
            extraData[i] = buffer.readByte();
         }
      }
   }
}
