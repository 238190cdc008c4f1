/**
 * Plain field holder. rank, lastName and counter are static, so all instances share them.
 */
public final class RecordData {
   public static byte rank;
   public static String lastName;
   public static int counter;
   public short step;
   public String title;
   public byte tier;
   public short code;
   public int amount;
   public byte slot;
   public byte flag;
   public String note;

}
