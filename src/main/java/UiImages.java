/*
 * Singleton that loads all UI images in its private constructor and paints them by tile index into
 * the Graphics given to setGraphics, which must be set before drawTile. A tileDescs row names an
 * image, a drawing style and a slices row. The style chooses a plain draw, a nine-slice frame or a
 * bar stretched along one axis, with stretching parts repeated through UiPainter.drawTiledRegion
 * and corners or caps drawn once with drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiImages
{
   private static UiImages instance;

   private Graphics graphics;

   private Image[] images;

   /**
    * Six-entry rows are {image width, image height, left, top, right, bottom} cut lines for
    * drawNineSlice; four-entry rows are read per style in drawTile. The values are bytes, so each
    * must stay at or below 127.
    */
   private byte[][] slices = new byte[][]
      {
         { 19, 0, 10, 19},
         { 60, 0, 44, 60},
         { 26, 0, 20, 26},
         { 19, 0, 10, 19},
         { 60, 0, 16, 60},
         {120, 0, 20, 120},
         {115, 0, 35, 55},
         {115, 0, 35, 55},
         {115, 0, 35, 55},
         { 60, 60, 10, 10, 50, 50},
         { 60, 60, 10, 10, 50, 50},
         { 45, 90, 18, 18, 28, 74},
         { 14, 30, 10, 20},
         { 60, 60, 3, 3, 57, 57},
         { 48, 0, 42, 48},
         { 48, 0, 42, 48},
         { 27, 74, 52, 69},
         { 30, 30, 10, 10, 20, 20}
      };

   /**
    * Rows are {images index, style, slices index}, chosen by drawTile's tileIndex; style 0 ignores
    * the slices index.
    */
   private byte[][] tileDescs = new byte[][]
      {
         { 0, 0, 0},
         { 1, 0, 0},
         { 2, 0, 0},
         { 3, 0, 0},
         { 4, 0, 0},
         { 5, 7, 12},
         { 6, 2, 9},
         { 7, 2, 9},
         { 8, 2, 9},
         { 9, 5, 5},
         {10, 5, 4},
         {11, 6, 8},
         {12, 4, 1},
         {13, 4, 1},
         {14, 4, 0},
         {15, 4, 0},
         {16, 4, 0},
         {17, 4, 0},
         {18, 4, 0},
         {19, 4, 0},
         {20, 4, 0},
         {21, 4, 0},
         { 8, 1, 13},
         {22, 4, 0},
         {23, 4, 0},
         {25, 4, 1},
         {25, 4, 1},
         {26, 0, 0},
         {27, 4, 1},
         {28, 4, 1},
         {29, 4, 1},
         {30, 7, 12},
         {31, 2, 9},
         {32, 4, 0},
         {33, 4, 0},
         {34, 4, 1},
         {35, 4, 1},
         {36, 4, 1},
         {37, 6, 8},
         {38, 2, 11},
         {39, 4, 14},
         {40, 4, 15},
         { 41, 4, 2},
         { 42, 4, 2},
         { 43, 2, 9},
         { 44, 7, 16},
         { 45, 2, 17}
      };

   private UiImages()
   {
      // 46 slots: the highest image index in tileDescs is 45.
      this.images = new Image[46];

      this.images[0] = ImageLoader.loadImage("/sysui/radio_0.png");
      this.images[1] = ImageLoader.loadImage("/sysui/radio_1.png");
      this.images[2] = ImageLoader.loadImage("/sysui/check_0.png");
      this.images[3] = ImageLoader.loadImage("/sysui/check_1.png");
      this.images[4] = ImageLoader.loadImage("/sysui/ui/iconbox_7.png");
      this.images[5] = ImageLoader.loadImage("/sysui/scroll_back.png");
      this.images[6] = ImageLoader.loadImage("/sysui/g_s_1.png");
      this.images[7] = ImageLoader.loadImage("/sysui/g_s_2.png");
      this.images[8] = ImageLoader.loadImage("/sysui/g_s_3.png");
      this.images[9] = ImageLoader.loadImage("/sysui/t1_l_selectbar.png");
      this.images[10] = ImageLoader.loadImage("/sysui/t1_m_selectbar.png");
      this.images[11] = ImageLoader.loadImage("/sysui/t2_l_top.png");
      this.images[12] = ImageLoader.loadImage("/sysui/t_m_menu0.png");
      this.images[13] = ImageLoader.loadImage("/sysui/t_m_menu1.png");
      this.images[14] = ImageLoader.loadImage("/sysui/t_s_button0_0.png");
      this.images[15] = ImageLoader.loadImage("/sysui/t_s_button0_1.png");
      this.images[16] = ImageLoader.loadImage("/sysui/t_s_button1_0.png");
      this.images[17] = ImageLoader.loadImage("/sysui/t_s_button1_1.png");
      this.images[18] = ImageLoader.loadImage("/sysui/t_s_page0.png");
      this.images[19] = ImageLoader.loadImage("/sysui/t_s_page1.png");
      this.images[20] = ImageLoader.loadImage("/sysui/t_s_input.png");
      this.images[21] = ImageLoader.loadImage("/sysui/t_s_listhead.png");
      this.images[22] = ImageLoader.loadImage("/sysui/t_s_button2_0.png");
      this.images[23] = ImageLoader.loadImage("/sysui/t_s_button2_1.png");
      this.images[24] = ImageLoader.loadImage("/sysui/t_m_loading1.png");
      this.images[25] = ImageLoader.loadImage("/sysui/t_m_loading1.png");
      this.images[26] = ImageLoader.loadImage("/sysui/ui/iconbox_9.png");
      this.images[27] = ImageLoader.loadImage("/sysui/line_0.png");
      this.images[28] = ImageLoader.loadImage("/sysui/line_1.png");
      this.images[29] = ImageLoader.loadImage("/sysui/line_2.png");
      this.images[30] = ImageLoader.loadImage("/sysui/line_3.png");
      this.images[31] = ImageLoader.loadImage("/sysui/g_s_4.png");
      this.images[32] = ImageLoader.loadImage("/sysui/t_s_bottom0.png");
      this.images[33] = ImageLoader.loadImage("/sysui/t_s_bottom1.png");
      this.images[34] = ImageLoader.loadImage("/sysui/ui/loadingback.png");
      this.images[35] = ImageLoader.loadImage("/sysui/t_m_quickMenuback.png");
      this.images[36] = ImageLoader.loadImage("/sysui/t_m_createrole.png");
      this.images[37] = ImageLoader.loadImage("/sysui/t2_l_top1.png");
      this.images[38] = ImageLoader.loadImage("/sysui/menu_login_panel.png");
      this.images[39] = ImageLoader.loadImage("/sysui/menu_btn_normal.png");
      this.images[40] = ImageLoader.loadImage("/sysui/menu_btn_select.png");
      this.images[41] = ImageLoader.loadImage("/sysui/ui/menu_btn_n.png");
      this.images[42] = ImageLoader.loadImage("/sysui/ui/menu_btn_s.png");
      this.images[43] = ImageLoader.loadImage("/sysui/menu_back.png");
      this.images[44] = ImageLoader.loadImage("/sysui/menu_select.png");
      this.images[45] = ImageLoader.loadImage("/bubble_bg.png");
   }

   public static UiImages getInstance()
   {
      if(instance == null)
      {
         instance = new UiImages();
      }
      return instance;
   }

   public final void setGraphics(Graphics g)
   {
      this.graphics = g;
   }

   public final void drawTile(byte tileIndex, int x, int y, int width, int height)
   {
      // Out-of-range indices, negative ones included, draw nothing.
      if((tileIndex < 0) || (tileIndex >= this.tileDescs.length))
      {
         return;
      }
      byte[] meta = this.tileDescs[tileIndex];
      Image img = this.images[meta[0]  ];
      byte style = meta[1];
      switch(style)
      {
         // Anchor 0 acts as top-left; width and height are ignored.
         case 0:
            this.graphics.drawImage(img, x, y, 0);
            break;
         // Styles 1 and 2 pass straight through as drawNineSlice's centre mode.
         case 1:
         case 2:
            drawNineSlice(img, this.slices[meta[2]], style, x, y, width, height);
            break;
         // Style 3 passes an RGB value as the mode, which drawNineSlice uses as a solid centre
         // fill.
         case 3:
            drawNineSlice(img, this.slices[meta[2]], 16776960, x, y, width, height);
            break;
         // The bar is built from a left cap of s[2] columns, a middle strip from s[2] to s[0], and
         // the same cap mirrored on the right.
         case 4:
         {
            byte[] s = this.slices[meta[2]];
            int centerW = width;
            int startX = x; int startY = y;

            int left = s[2];
            int bottom = s[0];
            int h = img.getHeight();
            // Too narrow for that: half the width plus one column is drawn at x, and its mirror
            // (transform 2) is right-anchored (24) at x + width; width 40 gives two 21-pixel
            // halves.
            if(centerW <= bottom)
            {
               int halfW = centerW / 2 + 1;
               this.graphics.drawRegion(img, 0, 0, halfW, h, 0, startX, startY, 0);
               this.graphics.drawRegion(img, 0, 0, halfW, h, 2, startX + centerW, startY, 24);
            }
            else
            {
               // With row 1 {60,0,44,60} and width 150, columns 44 to 60 are tiled over 150 - 88 =
               // 62 pixels from x + 44.
               UiPainter.drawTiledRegion(this.graphics, img, left, 0, bottom - left, h, 0, startX + left, startY, centerW - (left << 1), h);
               this.graphics.drawRegion(img, 0, 0, left, h, 0, startX, startY, 0);
               this.graphics.drawRegion(img, 0, 0, left, h, 2, startX + centerW, startY, 24);
            }
            break;
         }
         // Style 5 tiles the first s[2] columns and ends with the fixed piece from s[2] to s[0];
         // row 4 at width 200 tiles 156 pixels and draws the 44-pixel piece at x + 156.
         case 5:
         {
            byte[] s = this.slices[meta[2]];
            int centerW = width;
            int startX = x; int startY = y;

            int left = s[2];
            int bottom = s[0];
            int h = img.getHeight();
            UiPainter.drawTiledRegion(this.graphics, img, 0, 0, left, h, 0, startX, startY, centerW - (bottom - left), h);
            this.graphics.drawRegion(img, left, 0, bottom - left, h, 0, startX + centerW - (bottom - left), startY, 20);
            break;
         }
         // Style 6 is symmetric about the midpoint: cap, tiled strip between s[2] and s[3], then
         // the part right of s[3] ending at the midpoint, all mirrored on the right half.
         case 6:
         {
            byte[] s = this.slices[meta[2]];
            int centerW = width;
            int startX = x; int startY = y;
            int border = s[2];
            int ey = s[3];
            int imgW = img.getWidth();
            int h = img.getHeight();
            // Shift binds looser than minus, so for cut points 35 and 55 on a 75-pixel image the
            // width must exceed (75 - 20) * 2 = 110, else nothing is drawn.
            if ((border < ey) && (centerW > (imgW - (ey - border) << 1)) && (border > 0) && (border < imgW)) {
               this.graphics.drawRegion(img, 0, 0, border, h, 0, startX, startY, 20);
               if (ey < imgW) {
                  UiPainter.drawTiledRegion(this.graphics, img, border, 0, ey - border, h, 0, startX + border, startY, (centerW >> 1) - border - (imgW - ey), h);
               }

               if (ey < imgW) {
                  this.graphics.drawRegion(img, ey, 0, imgW - ey, h, 0, startX + (centerW >> 1) - (imgW - ey), startY, 20);

                  this.graphics.drawRegion(img, ey, 0, imgW - ey, h, 2, startX + (centerW >> 1), startY, 20);
               }

               if (ey < imgW) {
                  UiPainter.drawTiledRegion(this.graphics, img, border, 0, ey - border, h, 0, startX + (centerW >> 1) + (imgW - ey), startY, (centerW >> 1) - border - (imgW - ey), h);
               }

               // The right cap is the mirrored left cap, ending at x + width - 1.
               this.graphics.drawRegion(img, 0, 0, border, h, 2, startX + centerW - border - 1, startY, 20);
            }
            break;
         }
         // Style 7 is the vertical form of style 4: with row 12 {14,30,10,20} and height 100, rows
         // 10 to 30 fill 80 pixels from y + 10. The top 10 rows go at y and, flipped by transform
         // 1, are bottom-anchored (36) at y + height.
         case 7:
         {
            byte[] s = this.slices[meta[2]];
            int centerH = height;
            int startX = x; int startY = y;
            int border = s[2];
            int ey = s[1];
            int imgW = img.getWidth();
            UiPainter.drawTiledRegion(this.graphics, img, 0, border, imgW, ey - border, 0, startX, startY + border, imgW, centerH - (border << 1));
            this.graphics.drawRegion(img, 0, 0, imgW, border, 0, startX, startY, 0);
            this.graphics.drawRegion(img, 0, 0, imgW, border, 1, startX, startY + centerH, 36);
         }
      }
   }

   /**
    * Cuts the image at columns l, r and rows t, b: edges are tiled to length and corners drawn
    * last on top. Mode 1 leaves the centre empty, 2 tiles it, and any other value fills it with
    * that colour. Row 9 {60,60,10,10,50,50} at 100 by 80 gives an 80 by 60 centre.
    */
   private void drawNineSlice(Image img, byte[] s, int drawStyle, int x, int y, int width, int height)
   {
      byte l = s[2]; byte t = s[3]; byte r = s[4]; byte b = s[5];
      byte imgW = s[0]; byte imgH = s[1];

      if (drawStyle != 1)
      {
         if (drawStyle == 2) {
            UiPainter.drawTiledRegion(this.graphics, img, l, t, r - l, b - t, 0, x + l, y + t, width - l - (imgW - r), height - t - (imgH - b));
         }
         else
         {
            this.graphics.setColor(drawStyle);
            this.graphics.fillRect(x + l, y + t, width - l - (imgW - r), height - t - (imgH - b));
         }
      }

      UiPainter.drawTiledRegion(this.graphics, img, l, 0, r - l, t, 0, x + l, y, width - l - (imgW - r), t);

      UiPainter.drawTiledRegion(this.graphics, img, l, b, r - l, imgH - b, 0, x + l, y + height - (imgH - b), width - l - (imgW - r), imgH - b);

      UiPainter.drawTiledRegion(this.graphics, img, 0, t, l, b - t, 0, x, y + t, l, height - t - (imgH - b));

      UiPainter.drawTiledRegion(this.graphics, img, r, t, imgW - r, b - t, 0, x + width - (imgW - r), y + t, imgW - r, height - t - (imgH - b));

      this.graphics.drawRegion(img, 0, 0, l, t, 0, x, y, 0);

      // Right and bottom pieces are anchored by their far edges (24, 36, 40) at x + width and y +
      // height.
      this.graphics.drawRegion(img, r + 0, 0, imgW - r, t, 0, x + width, y, 24);

      this.graphics.drawRegion(img, 0, b + 0, l, imgH - b, 0, x, y + height, 36);

      this.graphics.drawRegion(img, r + 0, b + 0, imgW - r, imgH - b, 0, x + width, y + height, 40);
   }
}
