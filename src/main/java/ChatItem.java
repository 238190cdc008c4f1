/**
 * One member of a guild or family list, as BaseListScreen.fillItem reads it from a reply.
 */
public class ChatItem {
   public int id;
   public String name;
   public short level;
   /** The member's post, an index into Catalog.jobs (family) or Catalog.jobTitles (guild). */
   public byte job;
   public boolean online;
   /** Index into Catalog.sects. */
   public short sect;
   public int contribution;
   /** The member's spouse. */
   public String partner;
   /** The record's last flag; nothing reads it. */
   public boolean marked;
   /** Hours online this week; the member record does not carry it. */
   public short onlineHours;
}
