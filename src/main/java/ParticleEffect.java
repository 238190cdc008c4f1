/*
 * Animates falling particles in two groups, A and B, drawn from one SpriteSheet. Call setMode,
 * loadSprite and start, then render once per frame. Each render moves every live particle down 2
 * pixels, advances its phase into sineTable for a sideways offset, and ticks the group timers. A
 * group lives 250 renders, and when its timer reaches 125 with waves left, the other group
 * respawns, so the two overlap. Mode 0 also animates frames and releases the sprite once all waves
 * are counted, while mode 1 draws without frame changes and keeps the sprite.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
   private Random random;
   private byte mode;
   /**
    * Waves allowed, set by start as duration / 125, so 1000 gives 8.
    */
   private byte waveCount;
   /**
    * Raised both when a group spawns the other and when a group expires; reaching waveCount ends
    * mode 0.
    */
   private byte wavesDone;
   SpriteSheet sprite;
   private boolean active;
   private int[] xs;
   private int[] ys;
   private int[] phases;
   private int count;
   /**
    * Renders left for group A; spawnGroupA also uses it as the bound for each new phase.
    */
   private short timerA;
   private byte[] frames;
   private int[] xsB;
   private int[] ysB;
   private int[] phasesB;
   private byte[] framesB;
   private short timerB;
   /**
    * Index 0 is group A and index 1 is group B.
    */
   private boolean[] groupActive;
   private byte[] sineTable;
   private int sineLength;

   public ParticleEffect() {
      this.random = new Random();
      this.mode = 0;
      this.waveCount = 0;
      this.wavesDone = 0;
      this.sprite = null;
      this.active = true;
      this.timerA = 250;
      this.timerB = 250;
      this.groupActive = new boolean[2];
      this.sineTable = new byte[]{-21, -19, -17, -15, -13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 21, 19, 17, 15, 13, 11, 9, 7, 5, 3, 1, 0, -1, -3, -5, -7, -9, -11, -13, -15, -17, -19, -21};
      this.sineLength = this.sineTable.length;
   }

   public final void loadSprite(byte type, int resourceId) {
      // Only modes 0 and 1 load a sprite, and only when none is held, so repeated calls reuse the
      // first sheet.
      if ((0 == this.mode || 1 == this.mode) && this.sprite == null) {
         this.sprite = (SpriteSheet)ResourceCache.acquireResource((byte)0, String.valueOf(resourceId), false);
      }

   }

   /**
    * Allocates group A arrays for particleCount particles, allocates group B arrays only when
    * waveCount is above zero, and then spawns A. With a duration under 125 waveCount is 0, and
    * mode 0 stops after its first render.
    */
   public final void start(int particleCount, int duration, boolean enabled) {
      this.count = particleCount;
      this.waveCount = (byte)(duration / 125);
      this.wavesDone = 0;
      this.xs = new int[this.count];
      this.ys = new int[this.count];
      this.phases = new int[this.count];
      this.frames = new byte[this.count];
      if (this.waveCount > 0) {
         this.xsB = new int[this.count];
         this.ysB = new int[this.count];
         this.phasesB = new int[this.count];
         this.framesB = new byte[this.count];
      }

      this.spawnGroupA();
      this.active = true;
   }

   private void spawnGroupA() {
      this.groupActive[0] = true;
      this.timerA = 250;

      for(int i = 0; i < this.count; ++i) {
         // Java's remainder keeps the sign of nextInt, so x falls strictly between 100 - centerX
         // and 100 + centerX. y falls between -219 and 39, the phase between 0 and 249, and the
         // frame between 0 and 4.
         this.xs[i] = this.random.nextInt() % GameUiHelper.centerX + 100;
         this.ys[i] = this.random.nextInt() % 130 - 90;
         this.phases[i] = ImageLoader.abs(this.random.nextInt() % this.timerA);
         this.frames[i] = (byte)ImageLoader.abs(this.random.nextInt() % 5);
      }

   }

   /**
    * Refills group B's arrays with new positions and restarts timerB.
    */
   private void spawnGroupB() {
      this.groupActive[1] = true;
      this.timerB = 250;

      for(int i = 0; i < this.count; ++i) {
         this.xsB[i] = this.random.nextInt() % GameUiHelper.centerX + 100;
         this.ysB[i] = this.random.nextInt() % 130 - 90;
         this.phasesB[i] = ImageLoader.abs(this.random.nextInt() % this.timerA);
         this.framesB[i] = (byte)ImageLoader.abs(this.random.nextInt() % 5);
      }

   }

   /**
    * Does nothing until a sprite is held and loaded.
    */
   public final void render(Graphics g) {
      if (this.mode == 0 && this.sprite != null) {
         if (this.sprite.isLoaded()) {
            if (this.active) {
               for(int i = 0; i < this.count; ++i) {
                  if (this.groupActive[0]) {
                     // Frame-0 particles always draw with 0. The others pass 1 or 2, switching
                     // every two ticks of timerA, and cycle their frame 1 to 3 to 1, or 2 to 4 to
                     // 2, through (f + 1) % 4 + 1.
                     if (this.frames[i] == 0) {
                        this.sprite.drawFrameScaled(g, 0, this.xs[i] + (int)this.sineTable[this.phases[i] % this.sineLength], this.ys[i], this.frames[i]);
                     } else {
                        if (this.timerA % 4 < 2) {
                           this.sprite.drawFrameScaled(g, 1, this.xs[i] + (int)this.sineTable[this.phases[i] % this.sineLength], this.ys[i], this.frames[i]);
                        } else {
                           this.sprite.drawFrameScaled(g, 2, this.xs[i] + (int)this.sineTable[this.phases[i] % this.sineLength], this.ys[i], this.frames[i]);
                        }

                        this.frames[i] = (byte)((this.frames[i] + 1) % 4 + 1);
                     }

                     this.ys[i] += 2;
                     // The phase only grows, and taking it modulo sineLength wraps it through the
                     // table.
                     this.phases[i] = (short)ImageLoader.abs(this.phases[i] + 1);
                  }

                  if (this.groupActive[1]) {
                     if (this.framesB[i] == 0) {
                        this.sprite.drawFrameScaled(g, 0, this.xsB[i] + (int)this.sineTable[this.phasesB[i] % this.sineLength], this.ysB[i], this.frames[i]);
                     } else {
                        if (this.timerA % 4 < 2) {
                           this.sprite.drawFrameScaled(g, 1, this.xsB[i] + (int)this.sineTable[this.phasesB[i] % this.sineLength], this.ysB[i], this.frames[i]);
                        } else {
                           this.sprite.drawFrameScaled(g, 2, this.xsB[i] + (int)this.sineTable[this.phasesB[i] % this.sineLength], this.ysB[i], this.frames[i]);
                        }

                        this.framesB[i] = (byte)((this.framesB[i] + 1) % 4 + 1);
                     }

                     this.ysB[i] += 2;
                     this.phasesB[i] = (short)ImageLoader.abs(this.phasesB[i] + 1);
                  }
               }

               // halfway through one group's lifetime the other group is spawned
               if (this.groupActive[0]) {
                  // Timers tick once per render, and both spawning and expiry add one to
                  // wavesDone: with waveCount 2, A spawns B after 125 renders (wavesDone 1), and
                  // its expiry after 250 renders makes it 2.
                  --this.timerA;
                  if (this.timerA <= 0) {
                     ++this.wavesDone;
                     this.groupActive[0] = false;
                  } else if (this.timerA == 125 && this.wavesDone < this.waveCount) {
                     this.spawnGroupB();
                     ++this.wavesDone;
                  }
               }

               if (this.groupActive[1]) {
                  --this.timerB;
                  if (this.timerB <= 0) {
                     ++this.wavesDone;
                     this.groupActive[1] = false;
                  } else if (this.timerB == 125 && this.wavesDone < this.waveCount) {
                     this.spawnGroupA();
                     ++this.wavesDone;
                  }
               }
            }

            // In mode 0, once the waves are used up, both groups stop and the sprite goes back to
            // ResourceCache. Setting it to null lets loadSprite fetch it again.
            if (this.wavesDone >= this.waveCount) {
               this.active = false;
               this.groupActive[0] = this.groupActive[1] = false;
               if (this.sprite != null) {
                  ResourceCache.releaseResource(this.sprite);
               }

               this.sprite = null;
            }

         }
      } else if (this.mode == 1 && this.sprite != null && this.sprite.isLoaded()) {
         if (this.active) {
            for(int i = 0; i < this.count; ++i) {
               if (this.groupActive[0]) {
                  this.sprite.drawFrameScaled(g, 0, this.xs[i] + (int)this.sineTable[this.phases[i] % this.sineLength], this.ys[i], this.frames[i]);
                  this.ys[i] += 2;
                  this.phases[i] = (short)ImageLoader.abs(this.phases[i] + 1);
               }

               if (this.groupActive[1]) {
                  this.sprite.drawFrameScaled(g, 0, this.xsB[i] + (int)this.sineTable[this.phasesB[i] % this.sineLength], this.ysB[i], this.frames[i]);
                  this.ysB[i] += 2;
                  this.phasesB[i] = (short)ImageLoader.abs(this.phasesB[i] + 1);
               }
            }

            if (this.groupActive[0]) {
               --this.timerA;
               if (this.timerA <= 0) {
                  ++this.wavesDone;
                  this.groupActive[0] = false;
               } else if (this.timerA == 125 && this.wavesDone < this.waveCount) {
                  this.spawnGroupB();
                  ++this.wavesDone;
               }
            }

            if (this.groupActive[1]) {
               --this.timerB;
               if (this.timerB <= 0) {
                  ++this.wavesDone;
                  this.groupActive[1] = false;
               } else if (this.timerB == 125 && this.wavesDone < this.waveCount) {
                  this.spawnGroupA();
                  ++this.wavesDone;
               }
            }
         }

      }
   }

   /**
    * Values other than 0 and 1 make loadSprite and render do nothing.
    */
   public final void setMode(byte newMode) {
      this.mode = newMode;
   }
}
