import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Falling, swaying particles drawn in two alternating groups. Each group lives 250 ticks. When one
 * group reaches tick 125, the other respawns, and each respawn or expiry counts as a wave.
 */
public final class ParticleEffect {
   private Random random;
   private byte mode;
   private byte waveCount;
   private byte wavesDone;
   SpriteSheet sprite;
   private boolean active;
   private int[] xs;
   private int[] ys;
   private int[] phases;
   private int count;
   private short timerA;
   private byte[] frames;
   private int[] xsB;
   private int[] ysB;
   private int[] phasesB;
   private byte[] framesB;
   private short timerB;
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
      // These 46 offsets rise from -21 to 21 and back, giving a horizontal sway indexed by phase.
      this.sineTable = new byte[]{-21, -19, -17, -15, -13, -11, -9, -7, -5, -3, -1, 0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 21, 19, 17, 15, 13, 11, 9, 7, 5, 3, 1, 0, -1, -3, -5, -7, -9, -11, -13, -15, -17, -19, -21};
      this.sineLength = this.sineTable.length;
   }

   public final void loadSprite(byte type, int resourceId) {
      // The sprite is loaded once, and only in modes 0 and 1.
      if ((0 == this.mode || 1 == this.mode) && this.sprite == null) {
         this.sprite = (SpriteSheet)ResourceCache.acquireResource((byte)0, String.valueOf(resourceId), false);
      }

   }

   public final void start(int particleCount, int duration, boolean enabled) {
      this.count = particleCount;
      // One wave per 125 ticks, so a duration of 1000 gives 8 waves.
      this.waveCount = (byte)(duration / 125);
      this.wavesDone = 0;
      this.xs = new int[this.count];
      this.ys = new int[this.count];
      this.phases = new int[this.count];
      this.frames = new byte[this.count];
      // Group B is spawned only while wavesDone < waveCount, so with no waves its arrays are never
      // used.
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
         // Java's % keeps the sign of nextInt, so x lands within centerX of 100 and y lands
         // between -219 and 39.
         this.xs[i] = this.random.nextInt() % GameUiHelper.centerX + 100;
         this.ys[i] = this.random.nextInt() % 130 - 90;
         // Phases start between 0 and 249 so the particles sway out of step, and frames start
         // between 0 and 4.
         this.phases[i] = ImageLoader.abs(this.random.nextInt() % this.timerA);
         this.frames[i] = (byte)ImageLoader.abs(this.random.nextInt() % 5);
      }

   }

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

   public final void render(Graphics g) {
      if (this.mode == 0 && this.sprite != null) {
         if (this.sprite.isLoaded()) {
            Graphics target = g;
            ParticleEffect effect = this;
            if (this.active) {
               for(int i = 0; i < effect.count; ++i) {
                  if (effect.groupActive[0]) {
                     if (effect.frames[i] == 0) {
                        effect.sprite.drawFrameScaled(target, 0, effect.xs[i] + (int)effect.sineTable[effect.phases[i] % effect.sineLength], effect.ys[i], effect.frames[i]);
                     } else {
                        if (effect.timerA % 4 < 2) {
                           effect.sprite.drawFrameScaled(target, 1, effect.xs[i] + (int)effect.sineTable[effect.phases[i] % effect.sineLength], effect.ys[i], effect.frames[i]);
                        } else {
                           effect.sprite.drawFrameScaled(target, 2, effect.xs[i] + (int)effect.sineTable[effect.phases[i] % effect.sineLength], effect.ys[i], effect.frames[i]);
                        }

                        // A frame flips between two values, 1 and 3 or 2 and 4, while frame 0
                        // never changes.
                        effect.frames[i] = (byte)((effect.frames[i] + 1) % 4 + 1);
                     }

                     // Particles fall 2 px per rendered frame, so 500 px over a group's 250 ticks.
                     effect.ys[i] += 2;
                     effect.phases[i] = (short)ImageLoader.abs(effect.phases[i] + 1);
                  }

                  if (effect.groupActive[1]) {
                     if (effect.framesB[i] == 0) {
                        effect.sprite.drawFrameScaled(target, 0, effect.xsB[i] + (int)effect.sineTable[effect.phasesB[i] % effect.sineLength], effect.ysB[i], effect.frames[i]);
                     } else {
                        if (effect.timerA % 4 < 2) {
                           effect.sprite.drawFrameScaled(target, 1, effect.xsB[i] + (int)effect.sineTable[effect.phasesB[i] % effect.sineLength], effect.ysB[i], effect.frames[i]);
                        } else {
                           effect.sprite.drawFrameScaled(target, 2, effect.xsB[i] + (int)effect.sineTable[effect.phasesB[i] % effect.sineLength], effect.ysB[i], effect.frames[i]);
                        }

                        effect.framesB[i] = (byte)((effect.framesB[i] + 1) % 4 + 1);
                     }

                     effect.ysB[i] += 2;
                     effect.phasesB[i] = (short)ImageLoader.abs(effect.phasesB[i] + 1);
                  }
               }

               // halfway through one group's lifetime the other group is spawned
               if (effect.groupActive[0]) {
                  --effect.timerA;
                  if (effect.timerA <= 0) {
                     ++effect.wavesDone;
                     effect.groupActive[0] = false;
                  } else if (effect.timerA == 125 && effect.wavesDone < effect.waveCount) {
                     effect.spawnGroupB();
                     ++effect.wavesDone;
                  }
               }

               if (effect.groupActive[1]) {
                  --effect.timerB;
                  if (effect.timerB <= 0) {
                     ++effect.wavesDone;
                     effect.groupActive[1] = false;
                  } else if (effect.timerB == 125 && effect.wavesDone < effect.waveCount) {
                     effect.spawnGroupA();
                     ++effect.wavesDone;
                  }
               }
            }

            // With waveCount at 0, the effect ends and releases its sprite after its first drawn
            // frame.
            if (effect.wavesDone >= effect.waveCount) {
               effect.active = false;
               effect.groupActive[0] = effect.groupActive[1] = false;
               if (effect.sprite != null) {
                  ResourceCache.releaseResource(effect.sprite);
               }

               effect.sprite = null;
            }

         }
      } else if (this.mode == 1 && this.sprite != null && this.sprite.isLoaded()) {
         Graphics target = g;
         ParticleEffect effect = this;
         if (this.active) {
            for(int i = 0; i < effect.count; ++i) {
               if (effect.groupActive[0]) {
                  effect.sprite.drawFrameScaled(target, 0, effect.xs[i] + (int)effect.sineTable[effect.phases[i] % effect.sineLength], effect.ys[i], effect.frames[i]);
                  effect.ys[i] += 2;
                  effect.phases[i] = (short)ImageLoader.abs(effect.phases[i] + 1);
               }

               if (effect.groupActive[1]) {
                  effect.sprite.drawFrameScaled(target, 0, effect.xsB[i] + (int)effect.sineTable[effect.phasesB[i] % effect.sineLength], effect.ysB[i], effect.frames[i]);
                  effect.ysB[i] += 2;
                  effect.phasesB[i] = (short)ImageLoader.abs(effect.phasesB[i] + 1);
               }
            }

            if (effect.groupActive[0]) {
               --effect.timerA;
               if (effect.timerA <= 0) {
                  ++effect.wavesDone;
                  effect.groupActive[0] = false;
               } else if (effect.timerA == 125 && effect.wavesDone < effect.waveCount) {
                  effect.spawnGroupB();
                  ++effect.wavesDone;
               }
            }

            if (effect.groupActive[1]) {
               --effect.timerB;
               if (effect.timerB <= 0) {
                  ++effect.wavesDone;
                  effect.groupActive[1] = false;
               } else if (effect.timerB == 125 && effect.wavesDone < effect.waveCount) {
                  effect.spawnGroupA();
                  ++effect.wavesDone;
               }
            }
         }

      }
   }

   public final void setMode(byte newMode) {
      this.mode = newMode;
   }
}
