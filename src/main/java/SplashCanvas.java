/*
 * Shows a startup splash of a logo and a caption on a full-screen canvas, under a black overlay
 * whose alpha grows with each paint. The constructor loads the logo and sets up layout, then a
 * thread repaints about every 100 ms. paint starts the chat manager once the alpha passes 30. When
 * the overlay has finished and ChatManager.ready is set, it clears AppState.running, stops the
 * chat manager and ends the loop.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup splash screen: shows the logo and a caption while fading in,
 * then stops itself once the chat manager is ready.
 */
public final class SplashCanvas extends Canvas implements Runnable  {
   private boolean running;
   private byte stage;
   private int frameCount;
   private Image logo;
   private Graphics currentGraphics;
   private byte pendingStage = 0;
   private int fade = 0;


   //true while the splash fade-in is still running
   private boolean splashActive = true;


   private int fadeAlpha = 0;
   SplashCanvas() {
      this.setFullScreenMode(true);
      int counter = 0;
      // Phase 3 matches no case, so this call does nothing; the phase 0 call below loads the logo.
      drawStage(this.stage, (byte) 3);
      this.stage = 0;
      this.frameCount = 0;
      this.drawStage(this.stage, (byte)0);
      GameUiHelper.initLayout(this.getWidth(), this.getHeight());
      this.running = true;
      (new Thread(this)).start();
   }

   public final void paint(Graphics g) {
      this.currentGraphics = g;
      this.drawStage(this.stage, (byte)2);
      this.currentGraphics = null;
   }

   private void drawStage(byte stage, byte phase) {
      switch (stage){
         //splash stage
         case 0:
            switch (phase){
               case 0:
                  try {
                     this.logo = Image.createImage("/t4gamelogo.png");
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
                  break;
               case 2: //paint
                  Graphics g = this.currentGraphics;
                  g.setFont(GameUiHelper.smallFont);

                  if(this.splashActive || !ChatManager.ready) {
                     g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
                     g.setColor(0);
                     g.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
                     // Anchor 17 centres the logo horizontally and puts its top one logo height
                     // above the middle, so the logo ends at the screen's centre line.
                     g.drawImage(this.logo, GameUiHelper.screenWidth >> 1, (GameUiHelper.screenHeight >> 1) - this.logo.getHeight(), 17);
                     UiPainter.drawText("醉江湖永久免费", GameUiHelper.screenWidth >> 1, GameUiHelper.screenHeight - (GameUiHelper.cellWidth << 1), 17,
                           0, 16768585, g);

                     // start is called on every paint from alpha 40 until the manager reports
                     // ready.
                     if (this.fadeAlpha > 30 && !ChatManager.ready){
                        ChatManager.getInstance().start();
                     }
                     if (this.fadeAlpha >= 0){
                        UiPainter.fillSolidRGB(this.fadeAlpha << 24, 0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight, g);
                     }
                     // Alpha climbs 0, 10, ... 250, and the paint that finds 250 ends the splash:
                     // 26 paints, or about 2.6 s at the 100 ms pace.
                     if (this.fadeAlpha < 245){
                        this.fadeAlpha += 10;
                     }else{
                        this.splashActive = false;
                     }
                  } else {
                     // Reached only after the splash has finished and the chat manager is ready.
                     // Clearing running stops run after its current frame.
                     AppState.running = false;
                     ChatManager.getInstance().stop();
                     this.logo = null;
                     this.running = false;
                  }
                  break;
            }
         default:
            break;
      }

   }

   public final void run() {
      while(this.running) {
         long startTime = ImageLoader.now();
         // Phase 1 has no case for stage 0, so each frame only repaints.
         this.drawStage(this.stage,(byte)1);
         ++this.frameCount;
         this.repaint();
         this.serviceRepaints();
         long elapsed = ImageLoader.now() - startTime;
         try {
            // Waits out the rest of the 100 ms frame, or only yields when the frame already took
            // that long.
            if(elapsed < 100L) {
               synchronized (this){
                  this.wait(100L - elapsed);
               }
            } else {
               Thread.yield();
            }
         } catch (InterruptedException e) {
            ;
         }
      }

   }
}
