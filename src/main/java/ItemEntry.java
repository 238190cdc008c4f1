/**
 * Catalog entry for a single item.
 */
public class ItemEntry {
   public byte tier;
   public String name = "";
   public byte category;
   public int amount;
   public short cost;
   public short power;
   public byte slot;
   public short level = 0;
   public boolean hidden = false;
   public boolean enabled = true;
   public boolean locked = false;
   public byte bonus = 0;
   public boolean equipped = false;
   public boolean flagged = false;
   public boolean favorite = false;

   /**
    * Appends a level suffix only when level is above 0, then a bonus suffix only when bonus is
    * above 0. For example, level 3 and bonus 2 give name(3级)+2.
    */
   public final String getDisplayName() {
      String result = this.name;
      if(this.level > 0) {
         result = new StringBuffer().append(result).append("(").append(this.level).append("级)").toString();
      }
      if(this.bonus > 0) {
         result = new StringBuffer().append(result).append("+").append(this.bonus).toString();
      }
      return result;
   }

   /**
    * Return name with only the + bonus suffix.
    */
   public final String getBonusName() {
      // Same as getDisplayName but without the level part, so bonus 0 returns the bare name.
      String result = this.name;
      if (this.bonus > 0) {
         result = new StringBuffer().append(result).append("+").append(this.bonus).toString();
      }
      return result;
   }

   //return false if below the required level or not enabled.
   public final boolean isUnlockedAt(int playerLevel) {
      // Both conditions must hold. With the default level 0 any non-negative playerLevel passes,
      // and a disabled entry never passes.
      boolean unlocked = false;
      if (playerLevel >= level && enabled)
         unlocked = true;

      return unlocked;
   }
}
