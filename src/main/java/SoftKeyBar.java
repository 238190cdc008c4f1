/*
 * Draws a six-key touch pad and turns pointer presses, drags and cancels into keyPressed and
 * keyReleased calls on a ClientContext listener. Keys 0 to 3 form a direction pad that repeats
 * while held, driven by tick; keys 4 and 5 sit on the right edge. Positions come from keyLayout
 * and codes from keyCodes by the current mode; setListener must precede any press and loadImages
 * must precede paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar {
    private static SoftKeyBar instance;
    private ClientContext listener;
    private Image[] keyImages;
    private boolean enabled = true;
    /**
     * Row of keyCodes and choice of images; mode 1 changes only key 5's code and images.
     */
    private byte mode = 0;
    private int pressedIndex = -1;
    private int repeatTimer;
    public static int[][] keyLayout;
    private static int[][] keyCodes;
    /**
     * Counts cancels received while disabled; only the first gets through handleCancel, and
     * setEnabled(false) resets it.
     */
    private int pendingRelease = 0;
    private int baseX;
    private int baseY;
    private int baseWidth;
    private int baseHeight;
    private int centerX;
    private int centerY;
    private int centerWidth;
    private int centerHeight;
    private Image keySheet;
    private Image background;
    private int[] sheetOffsets;

    private SoftKeyBar() {
        this.sheetOffsets = new int[]{0, 1, 4, 7};
    }

    public final void loadImages() {
        // With the static layout and screen height H: baseX 3, baseY H - 163, baseWidth 75 + 70 -
        // 3 = 142, baseHeight (H - 83) + 65 - (H - 163) = 145.
        this.baseX = keyLayout[2][0];
        this.baseY = keyLayout[0][1];
        this.baseWidth = (short)(keyLayout[3][0] + keyLayout[3][2] - this.baseX);
        this.baseHeight = (short)(keyLayout[1][1] + keyLayout[1][3] - this.baseY);
        this.centerX = keyLayout[4][0];
        this.centerY = keyLayout[5][1];
        // centerWidth works out to key 4's width, 96; centerHeight runs from key 5's top at 109
        // down to key 4's bottom at H, so it is H - 109.
        this.centerWidth = (short)(keyLayout[4][0] + keyLayout[4][2] - this.centerX);
        this.centerHeight = (short)(keyLayout[4][1] + keyLayout[4][3] - this.centerY);
        this.keySheet = ImageLoader.loadImage("/softkey/key_s.png");
        this.background = ImageLoader.loadImage("/softkey/key_all.png");
        this.keyImages = new Image[10];

        // Slots 0 to 3 are the one key_s.png sheet under the transforms in sheetOffsets; slots 4
        // to 9 load 8.png to 13.png, which getKeyImage reads as key 4, key 5 and mode-1 key 5
        // images, unpressed then pressed.
        for(int i = 0; i < this.keyImages.length; ++i) {
            if (i < this.sheetOffsets.length) {
                this.keyImages[i] = Image.createImage(this.keySheet, 0, 0, this.keySheet.getWidth(), this.keySheet.getHeight(), this.sheetOffsets[i]);
            } else {
                this.keyImages[i] = ImageLoader.loadImage("/softkey/" + (i + 4) + ".png");
            }
        }

    }

    public static SoftKeyBar getInstance() {
        if (instance == null) {
            instance = new SoftKeyBar();
        }

        return instance;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setListener(ClientContext listener) {
        this.listener = listener;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.pendingRelease = 0;
        }

    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void paint(Graphics g) {
        if (g != null && this.enabled) {
            g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
            // Anchor 3 centres the background 72 pixels into the pad. Direction keys are drawn
            // only while pressed, nudged a few pixels; keys 4 and 5 are always drawn centred and
            // shift one pixel down and right when pressed.
            g.drawImage(this.background, this.baseX + 72, this.baseY + 72, 3);
            int key = 0;

            for(int count = keyLayout.length; key < count; ++key) {
                int y;
                int x;
                Image image;
                switch(key) {
                    // Anchors 17, 33, 6 and 10 attach keys 0 to 3 by their top, bottom, left and
                    // right edges to points on the matching edges of the pad.
                    case 0:
                        x = this.baseX + 72;
                        y = this.baseY;
                        if (this.pressedIndex == key) {
                            ++x;
                            image = this.getKeyImage(key, this.pressedIndex == key);
                            g.drawImage(image, x, y, 17);
                        }
                        break;
                    case 1:
                        x = this.baseX + 72;
                        y = this.baseY + 145;
                        if (this.pressedIndex == key) {
                            x += 2;
                            y -= 1;
                            image = this.getKeyImage(key, this.pressedIndex == key);
                            g.drawImage(image, x, y, 33);
                        }
                        break;
                    case 2:
                        x = this.baseX;
                        y = this.baseY + 72;
                        if (this.pressedIndex == key) {
                            x += 2;
                            y -= 2;
                            image = this.getKeyImage(key, this.pressedIndex == key);
                            g.drawImage(image, x, y, 6);
                        }
                        break;
                    case 3:
                        x = this.baseX + 145;
                        y = this.baseY + 72;
                        if (this.pressedIndex == key) {
                            x += 2;
                            y -= 3;
                            image = this.getKeyImage(key, this.pressedIndex == key);
                            g.drawImage(image, x, y, 10);
                        }
                        break;
                    case 4:
                        x = keyLayout[key][0] + 45;
                        y = keyLayout[key][1] + 45;
                        if (this.pressedIndex == key) {
                            ++x;
                            ++y;
                        }

                        image = this.getKeyImage(key, this.pressedIndex == key);
                        g.drawImage(image, x, y, 3);
                        break;
                    case 5:
                        x = keyLayout[key][0] + 31;
                        y = keyLayout[key][1] + 31;
                        if (this.pressedIndex == key) {
                            ++x;
                            ++y;
                        }

                        image = this.getKeyImage(key, this.pressedIndex == key);
                        g.drawImage(image, x, y, 3);
                }
            }

            g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
        }
    }

    /**
     * Direction keys have only a pressed image, so unpressed returns null; paint asks for them
     * only when pressed. Keys 4 and 5 use two slots each: key 5 unpressed gives 4 + (1 << 1) = 6
     * and pressed 7, while mode 1 moves key 5 to slots 8 and 9.
     */
    private Image getKeyImage(int key, boolean pressed) {
        if (key == 5 && this.mode == 1) {
            if (pressed) {
                return this.keyImages[9];
            } else {
                return this.keyImages[8];
            }
        } else {
            if (key < 4) {
                if (pressed) {
                    return this.keyImages[key];
                } else {
                    return null;
                }
            } else if (pressed) {
                return this.keyImages[5 + (key - 4 << 1)];
            } else {
                return this.keyImages[4 + (key - 4 << 1)];
            }
        }
    }

    /**
     * Each call is one tick: holding a direction key resends keyPressed every 10 ticks after the
     * first press. Keys 4 and 5 never repeat.
     */
    public final void tick() {
        if (this.enabled && this.repeatTimer > 0) {
            --this.repeatTimer;
            if (this.repeatTimer == 0 && this.pressedIndex >= 0 && this.pressedIndex <= 3) {
                this.repeatTimer = 10;
                this.listener.keyPressed(this.keyCodeFor(this.pressedIndex));
            }
        }

    }

    /**
     * A hit presses that key at once; a touch outside every key releases whatever was held.
     * Returns whether the touch landed on a key.
     */
    protected final boolean pointerPressed(int x, int y) {
        if (!this.enabled) {
            return false;
        } else {
            boolean handled = false;
            int key;
            if ((key = this.hitTest(x, y)) != -1) {
                this.pressKey(key);
                handled = true;
            } else {
                this.releaseKey();
            }

            return handled;
        }
    }

    /**
     * While disabled, only the first cancel after setEnabled(false) releases the held key; later
     * ones return false as long as the bar stays disabled. Returns whether a key was held before
     * the release.
     */
    protected final boolean handleCancel() {
        if (!this.enabled && this.pendingRelease != 0) {
            return false;
        } else {
            if (!this.enabled) {
                ++this.pendingRelease;
            }

            boolean wasPressed = this.pressedIndex != -1;
            this.releaseKey();
            return wasPressed;
        }
    }

    /**
     * Dragging onto a different key presses it without a keyReleased for the previous one;
     * dragging off every key keeps the held key down.
     */
    protected final boolean pointerDragged(int x, int y) {
        if (!this.enabled) {
            return false;
        } else {
            boolean handled = false;
            int key;
            if ((key = this.hitTest(x, y)) != -1 && key != this.pressedIndex) {
                this.pressKey(key);
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Only direction keys arm the repeat timer; pressing key 4 or 5 lets any running timer run out
     * without firing, since tick fires only for keys 0 to 3.
     */
    private void pressKey(int key) {
        if (key >= 0 && key <= 3) {
            this.repeatTimer = 10;
        }

        this.pressedIndex = key;
        this.listener.keyPressed(this.keyCodeFor(this.pressedIndex));
    }

    private void releaseKey() {
        if (this.pressedIndex != -1) {
            this.listener.keyReleased(this.keyCodeFor(this.pressedIndex));
        }

        this.pressedIndex = -1;
        this.repeatTimer = 0;
    }

    private int keyCodeFor(int key) {
        return keyCodes[this.mode][key];
    }

    /**
     * Direction-pad hits take precedence over keys 4 and 5; inside a box, exact key rectangles are
     * tried in index order and the first match wins.
     */
    private int hitTest(int x, int y) {
        byte hit = -1;

        if (inRect(x, y, this.baseX, this.baseY, this.baseWidth, this.baseHeight)) {
            for(byte key = 0; key <= 3; ++key) {
                if (inRect(x, y, keyLayout[key][0], keyLayout[key][1], keyLayout[key][2], keyLayout[key][3])) {
                    hit = key;
                    break;
                }
            }

            if (hit == -1) {
                // pick a direction by the diagonals of the 62px square below and right of the pad centre
                int padX = this.baseX + 65;
                int padY = this.baseY + 65;
                int offsetX = x - padX;
                int offsetY = y - padY;
                int direction;
                // Example: a touch 40 right and 10 below the point gives a sum of 50, below 62,
                // with x > y, so key 0; at 50 and 30 the sum of 80 is not below 62 and x > y, so
                // key 3.
                if (offsetX > 0 && offsetY > 0 && offsetX <= 62 && offsetY <= 62) {
                    boolean nearCorner = offsetX + offsetY < 62;
                    boolean rightOfDiagonal = offsetX > offsetY;
                    direction = nearCorner ? (rightOfDiagonal ? 0 : 2) : (rightOfDiagonal ? 3 : 1);
                } else {
                    direction = -1;
                }

                hit = (byte)direction;
            }

            return hit;
        } else if (inRect(x, y, this.centerX, this.centerY, this.centerWidth, this.centerHeight)) {
            for(byte key = 4; key <= 5; ++key) {
                if (inRect(x, y, keyLayout[key][0], keyLayout[key][1], keyLayout[key][2], keyLayout[key][3])) {
                    return key;
                }
            }

            return hit;
        } else {
            return hit;
        }
    }

    static {
        // Each row is {x, y, width, height} for keys 0 to 5, computed once at class initialisation
        // from GameUiHelper's screen size, so that size must be set before SoftKeyBar is first
        // used.
        keyLayout = new int[][]{{43, GameUiHelper.screenHeight - 18 - 145, 62, 65}, {43, GameUiHelper.screenHeight - 18 - 65, 62, 65}, {3, GameUiHelper.screenHeight - 18 - 145 + 40, 65, 62}, {75, GameUiHelper.screenHeight - 18 - 145 + 40, 70, 62}, {GameUiHelper.screenWidth - 6 - 90, GameUiHelper.screenHeight - 6 - 90, 96, 96}, {GameUiHelper.screenWidth - 6 - 62, 109, 68, 64}};
        keyCodes = new int[][]{{-1, -2, -3, -4, -5, -7}, {-1, -2, -3, -4, -5, 48}};
    }

    /**
     * Bounds are exclusive: a point on any edge, such as px == left, is outside.
     */
    private static boolean inRect(int px, int py, int left, int top, int width, int height) {
        if (px > left && px < left + width && py > top && py < top + height) {
            return true;
        } else {
            return false;
        }
    }
}
