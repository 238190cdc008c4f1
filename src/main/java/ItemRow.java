/*
 * Draws one list row with a highlight badge, an optional arrow, a shortened title and a progress
 * text, all placed leftward from rightX. Its images and colours are static and are taken from
 * GameUiHelper when the class is first initialized, so those images must exist before the class is
 * first used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemRow {

   private int rightX;
   int index;
   /**
    * 4 picks the selected colour, 5 the alert colour, and any other value the normal colour.
    */
   int colorState;
   String title;
   String progressText;
   boolean showArrow;
   boolean highlighted;
   boolean enabled;
   private Image arrowIcon;
   private Image badgeIcon;
   static Image arrowImage;
   private static Image selectedBadge;
   private static Image normalBadge;
   static Image alertIcon;
   private int textColor;
   private static int selectedColor;
   private static int alertColor;
   private static int normalColor;

   ItemRow() {
      rightX = 500;
      index = 0;
      colorState = -1;
      title = "[系] 无信息";
      progressText = "00/00";
      showArrow = true;
      highlighted = false;
      enabled = false;
      textColor = 0;
   }

   final void paint(final Graphics g, final int baseX, final int baseY, final boolean top) {
      if (top) {
         UiPainter.drawDivider(baseX, baseY + 2, 460 - GameUiHelper.listStartX + 5, GameUiHelper.cellWidth);
      }
      
      final int y = baseY;
      final int x = baseX;
      if (this.highlighted) {
         this.badgeIcon = selectedBadge;
      } else {
         this.badgeIcon = normalBadge;
      }
      // The badge ends 7 pixels left of rightX, and the progress text is right-aligned 3 pixels
      // further left.
      g.drawImage(this.badgeIcon, this.rightX - this.badgeIcon.getWidth() - 7, y, 0);
      
      if (this.showArrow) {
         this.arrowIcon = arrowImage;
         g.drawImage(this.arrowIcon, this.rightX - 2, y + 5, GameUiHelper.topRight);
      }
      
      if (this.colorState == 4) {
    	  this.textColor = selectedColor;
      } else if (this.colorState == 5) {
    	  this.textColor = alertColor;
      } else {
    	  this.textColor = normalColor;
      }

      // The title is clipped to 158 by 23 pixels, and titles over seven characters keep seven plus
      // ".."; the clip is then widened to the full screen for the progress text.
      g.setClip(x, y, 158, 23);
      // 标题过长时截断
      if (this.title.length() > 7) {
         UiPainter.drawText(this.title.substring(0, 7) + "..", x + 3, y, 0, -1, this.textColor, g);
      } else {
         UiPainter.drawText(this.title, x + 3, y, 0, -1, this.textColor, g);
      }
      g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
      UiPainter.drawText(this.progressText, this.rightX - this.badgeIcon.getWidth() - 10, y, GameUiHelper.topRight, -1, this.textColor, g);
   }

   static {
      selectedColor = 16776960;// 黄色
      alertColor = -1;// 白色
      normalColor = 16777215;// 白色
      arrowImage = GameUiHelper.emailIconB;
      selectedBadge = GameUiHelper.emailIcon0;
      normalBadge = GameUiHelper.emailIcon1;
      alertIcon = GameUiHelper.emailIcon3;
   }
}
