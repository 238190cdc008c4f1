/**
 * Holds one timed entry's descriptive data and turns its countdown into an HH:MM:SS string.
 * formatTime needs a current reading from the same clock that set startSeconds, counted in tenths
 * of a second. clearCaches drops the text and array data but keeps the numbers and flags.
 */
public final class CountdownClock {
   String title;
   String description;
   byte kind;
   int count;
   byte stars;
   short power;
   byte quality;
   boolean locked = false;
   boolean running;
   boolean finished;
   int remainingSeconds;
   int startSeconds;
   long timestamp;
   byte[] blob = null;
   String[] names = null;
   short[][] grid = null;
   String[] labels = null;
   int[] values = null;
   int[] ids = null;
   String[] extras = null;

   /**
    * Returns an empty string unless running is set; otherwise it subtracts the time elapsed since
    * startSeconds from remainingSeconds.
    */
   public final String formatTime(int currentSeconds) {
      String result = "";
      if(this.running) {
         int remaining;
         if(currentSeconds >= this.startSeconds) {
            remaining = this.remainingSeconds - (currentSeconds - this.startSeconds);
         } else {
            // A current reading below the start is taken as a wrap of the counter, so the elapsed
            // time is computed modulo 16777215.
            remaining = this.remainingSeconds - (currentSeconds + 16777215 - this.startSeconds) % 16777215;
         }

         // For example, 37250 tenths gives hours 1, minutes 2 (1250 / 600) and seconds 5 (50 /
         // 10), shown as 01:02:05. Anything under 10 tenths, including a negative result, shows
         // 00:00:00.
         if(remaining >= 10) {
            int hours = remaining / 36000;
            int minutes = (remaining -= hours * 36000) / 600;
            int seconds = (remaining -= minutes * 600) / 10;
            if(hours >= 10) {
               result = new StringBuffer().append(result).append(hours).append(":").toString();
            } else {
               result = new StringBuffer().append(result).append("0").append(hours).append(":").toString();
            }

            if(minutes >= 10) {
               result = new StringBuffer().append(result).append(minutes).append(":").toString();
            } else {
               result = new StringBuffer().append(result).append("0").append(minutes).append(":").toString();
            }

            if(seconds >= 10) {
               result = new StringBuffer().append(result).append(seconds).toString();
            } else {
               result = new StringBuffer().append(result).append("0").append(seconds).toString();
            }
         } else {
            result = "00:00:00";
         }
      }

      return result;
   }

   /**
    * Leaves grid, kind, the counts and the timer fields untouched.
    */
   public final void clearCaches() {
      this.blob = null;
      this.names = null;
      this.title = null;
      this.description = null;
      this.labels = null;
      this.values = null;
      this.ids = null;
      this.extras = null;
   }
}
