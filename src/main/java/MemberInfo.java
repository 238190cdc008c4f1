/**
 * A family in a guild's family list.
 */
public final class MemberInfo {
   public int id;
   public byte level;
   /** Number of members. */
   public byte count;
   public String name;
}
