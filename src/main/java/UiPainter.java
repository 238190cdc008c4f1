/*
 * Static drawing helpers for the game's MIDP screens: frames, panels, sprite-sheet numbers,
 * outlined text, scrolling lists, dialogs, soft-key bars and a loading screen, all painting into a
 * caller-supplied Graphics. Many routines draw directly with Graphics; others pass a rectangle and
 * a numeric tile id to UiImages.getInstance().drawTile. Layout sizes, fonts and sprite sheets are
 * read from GameUiHelper, and animation comes from GameApp.frameCounter, usually as a 6-frame
 * cycle split into two 3-frame phases. Many widget routines also write hit rectangles and flags
 * into Input's static fields, so those regions follow whatever was drawn most recently. A few
 * statics are shared by every caller: the saved clip, loading progress, scroll position and lazily
 * built images.
 */
import game.data.GameConstants;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so callers use the class without an instance.
 */
public final class UiPainter {

	/**
	 * Uniform 28×28 pixel buffer, built by fillTiles on first use and reused for every tile after
	 * that.
	 */
	private static int[] patternCache;
	/**
	 * A strip as wide as the screen and one cellWidth tall, built on the first drawTiledBackground
	 * call. Later changes to screenWidth or cellWidth do not rebuild it.
	 */
	private static Image tileImage = null;
	/**
	 * Height of the header strip drawn by drawHeaderBox and drawHeaderBoxAdaptive.
	 */
	private static short boxSize = 28;
	/**
	 * Height of the footer bar that drawDialogButtonsBoth paints at the bottom of the screen.
	 */
	private static short bottomBarHeight = 32;
	/**
	 * Counts drawLoadingScreen calls in a 0..3 cycle; progress advances only when the count
	 * reaches 3.
	 */
	private static int loadingTick = 0;
	/**
	 * Current loading-bar fill in pixels, from 0 up to loadTotal. drawLoadingScreen both reads and
	 * advances it, and other code can set it because it is public.
	 */
	public static int loadProgress = 0;
	
	static Image loadingImage;
	/**
	 * Pixel length of a full loading bar. loadProgress * 100 / loadTotal gives the percentage
	 * shown, e.g. 89 of 178 shows 50%.
	 */
	static int loadTotal = 178;
	
	/**
	 * Clip saved by beginClip and restored by endClip. There is only one slot, so a second
	 * beginClip before endClip overwrites the first saved clip.
	 */
	private static int clipSavedX, clipSavedY, clipSavedW, clipSavedH;
	/**
	 * Scroll state for drawScrollingText, shared by every caller of that method.
	 */
	private static int scrollIndex = 0, scrollTick = 0;
	/**
	 * Loaded on the first drawSelectBar call.
	 */
	private static Image selectBarImage;

    // ========== 工具方法 ==========

	// --- UI帧装饰 ---
	public static void drawFrame(int x, int y, int w, int h, byte frameType, Graphics g) {
		// Frame types outside 0..3 draw nothing. Types 1 to 3 test GameApp.frameCounter % 6 < 3,
		// which is three frames in one phase and then three in the other.
		if (frameType < 0 || frameType >= 4) return;
		// Mark colour for types 0 to 2. Type 3 draws in whatever colour g already holds.
		int c = 0x7CB0AA;
		switch (frameType) {
		case 1:
			// Type 1 pulses: in the first half of each cycle the frame grows one pixel on every
			// side, so a 28×28 frame at (10,10) becomes 30×30 at (9,9).
			if (GameApp.frameCounter % 6 < 3) {
				x--;
				y--;
				w += 2;
				h += 2;
			}
			// Two nested passes, one pixel apart, give each corner mark a thickness of two pixels.
			drawCornerMarks(x, y, w, h, 4, c, g);
			drawCornerMarks(x + 1, y + 1, w - 2, h - 2, 4, c, g);
			break;
		case 0:
			drawCornerMarks(x, y, w, h, 4, c, g);
			drawCornerMarks(x + 1, y + 1, w - 2, h - 2, 4, c, g);
			break;
		case 2:
			// Type 2 switches every three frames between corner marks and the matching side
			// segments. The inner pass uses 3-pixel marks.
			if (GameApp.frameCounter % 6 < 3) {
				drawCornerMarks(x, y, w, h, 4, c, g);
				drawCornerMarks(x + 1, y + 1, w - 2, h - 2, 3, c, g);
			} else {
				drawSideMarks(x, y, w, h, 4, c, g);
				drawSideMarks(x + 1, y + 1, w - 2, h - 2, 3, c, g);
			}
			break;
		case 3:
			if (GameApp.frameCounter % 6 < 3) {
				// Type 3 shows a two-pixel outline in the first half of the cycle only, so it
				// blinks.
				g.drawRect(x, y, w - 1, h - 1);
				g.drawRect(x + 1, y + 1, w - 3, h - 3);
			}
			break;
		}
	}

	/**
	 * Shortcut for a frame around one 28×28 grid cell.
	 */
	public static void drawFrame28(int x, int y, byte frameType,
			Graphics g) {
		drawFrame(x, y, 28, 28, frameType, g);
	}

	/**
	 * Draws an L of length len at each corner. w and h are reduced by one first, so the lines land
	 * on the last pixel column and row inside the box; w = 28 puts the right edge at x + 27.
	 */
	private static void drawCornerMarks(int x, int y, int w, int h, int len,
			int color, Graphics g) {
		w--;
		h--;
		g.setColor(color);
		g.drawLine(x, y, x + len, y);
		g.drawLine(x, y, x, y + len);
		g.drawLine(x + w, y, x + w - len, y);
		g.drawLine(x + w, y, x + w, y + len);
		g.drawLine(x, y + h, x, y + h - len);
		g.drawLine(x, y + h, x + len, y + h);
		g.drawLine(x + w, y + h, x + w - len, y + h);
		g.drawLine(x + w, y + h, x + w, y + h - len);
	}

	/**
	 * Draws the middle of each edge and stops len pixels short of every corner. With the same len,
	 * this covers exactly the part that drawCornerMarks leaves empty.
	 */
	private static void drawSideMarks(int x, int y, int w, int h, int len,
			int color, Graphics g) {
		w--;
		h--;
		g.setColor(color);
		g.drawLine(x + len, y, x + w - len, y);
		g.drawLine(x + len, y + h, x + w - len, y + h);
		g.drawLine(x, y + len, x, y + h - len);
		g.drawLine(x + w, y + len, x + w, y + h - len);
	}

	// --- 底层填充/图块 ---
	public static void queueFillRect(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 7, x, y, w, h);
	}

	/**
	 * Paints tile 6. drawWrappedBox and drawLabeledBox use it for their boxes.
	 */
	private static void queueFillBox(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 6, x, y, w, h);
	}

	public static void queueBlock(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 7, x, y, w, h);
	}

	/**
	 * Draws a 14-pixel-wide vertical bar only when there is something to scroll: at least two
	 * items, an index no greater than the total, and more items than fit on one page. For a middle
	 * index the thumb moves in proportion. With height 100, cap height 8, total 11 and index 5,
	 * the travel is 100 - 16 - 22 - 2 = 60 and 5 * 60 / 10 = 30, so the thumb sits at y + 10 + 30.
	 */
	public static void drawScrollBar(int total, int pageSize, int index, int x, int y, int height, Graphics g) {
		if (total < 2 || total < index || (total > 0 && pageSize >= total))
			return;
		// With no cap image nothing is drawn, because every offset below is measured from the
		// cap's size.
		if (GameUiHelper.scrollHeadImage == null)
			return;
		int w = GameUiHelper.scrollHeadImage.getWidth();
		int h = GameUiHelper.scrollHeadImage.getHeight();
		// The shift binds more loosely than the minus, so the cap is centred in the 14-pixel bar
		// by (14 - w) >> 1.
		g.drawImage(GameUiHelper.scrollHeadImage, x + (14 - w >> 1), y, 0);
		// 下端帽为上端帽的翻转
		UiPainter.drawRegionRaw(g, GameUiHelper.scrollHeadImage, 0, 0, GameUiHelper.scrollHeadImage.getWidth(), h, 1,
				x + (14 - w >> 1), y + height - h, 0);
		UiImages.getInstance().drawTile((byte) 5, x, y, 14, height);
		// Thumb height used in the travel calculation. The clamp to y + height - h - block keeps
		// the thumb above the lower cap.
		int block = 22;
		int posY = y + h + 2;
		// The last item pins the thumb against the lower cap; index 0 leaves it just below the
		// upper cap, at y + h + 2.
		if (index >= total - 1)
			posY = y + height - h - block;
		else if (index > 0) {
			posY += index * (height - h * 2 - block - 2) / (total - 1);
			if (posY > y + height - h - block)
				posY = y + height - h - block;
		}
		g.drawImage(GameUiHelper.scrollBlockImage, x + (14 - GameUiHelper.scrollBlockImage.getWidth() >> 1), posY, 0);
	}

	public static final void drawImageRegionFlip(Graphics g, Image img,
			int x, int y, boolean flipH,
			boolean flipV) {
		// 2 为水平镜像，1 为垂直翻转
		int flipValue = flipH ? 2 : 0;
		// Setting both bits gives 3, the Sprite TRANS_ROT180 value, which equals mirroring on both
		// axes.
		if (flipV)
			flipValue |= 1;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				flipValue, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the w×h window at (srcX, srcY) of a sprite sheet at (x, y). The clip is narrowed to
	 * the overlap of the current clip and the destination rectangle. The whole image is then drawn
	 * shifted by (-srcX, -srcY), so only the wanted window shows.
	 */
	public static final void drawImageClipped(Image img, int x, int y, int srcX,
											  int srcY, int w, int h, Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int newClipX = clipX > x ? clipX : x;
		int newClipY = clipY > y ? clipY : y;
		int right1 = clipX + clipW;
		int right2 = x + w;
		int nextX = right1 > right2 ? right2 : right1;
		int bottom1 = clipY + clipH;
		int bottom2 = y + h;
		int nextY = bottom1 > bottom2 ? bottom2 : bottom1;
		g.setClip(newClipX, newClipY, nextX - newClipX, nextY - newClipY);
		// A null image, or one too small to hold the requested window, is skipped, but the
		// caller's clip is still restored below.
		if (img != null && img.getWidth() >= srcX + w && img.getHeight() >= srcY + h) {
			g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Passes straight through to Graphics.drawRegion. flags is a Sprite transform constant.
	 */
	public static final void drawRegionRaw(Graphics g, Image img, int x, int y,
										   int w, int h, int flags, int dx, int dy, int anchor) {
		g.drawRegion(img, x, y, w, h, flags, dx, dy, anchor);
	}

	/**
	 * Uses the same flag encoding as drawImageRegionFlip, but for a sub-rectangle of the image,
	 * and always anchors it top-left.
	 */
	public static final void drawRegionFlags(Graphics g, Image img, int x, int y,
											 int w, int h, int dx, int dy, boolean mirrorH, boolean mirrorV) {
		int flags = mirrorH ? 2 : 0;
		if (mirrorV)
			flags |= 1;
		g.drawRegion(img, x, y, w, h, flags, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	// --- 重型渲染 ---
	public static void drawPopupMenu(Graphics g, String[] items, int x, int y, int[] colors) {
		if (items == null)
			return;
		int n = items.length;
		// The longest item is chosen by character count (length()), not by pixel width.
		byte longest = 0;
		if (n > 1)
			for (byte i = 1; i < n; i++)
				if (items[longest].length() < items[i].length())
					longest = i;
		int w = StringUtil.width(items[longest]) + 4;
		if (w + x > GameUiHelper.screenWidth - 20)
			x = GameUiHelper.screenWidth - 20 - w;
		// When the list would pass screenHeight - 30, it is moved so its bottom ends one cellWidth
		// row above that line.
		y = y + GameUiHelper.cellWidth * items.length + 4 > GameUiHelper.screenHeight - 30 ? (GameUiHelper.screenHeight
				- 30 - 4 - GameUiHelper.cellWidth * (n + 1)) : y;
		// beginClip and endClip bracket the box, so text wider than the box is cut off.
		beginClip(g, x, y, w, GameUiHelper.cellWidth * n + 4);
		UiPainter.queueFillRectMode(x, y, w, GameUiHelper.cellWidth * n + 4, 0x38555E);
		for (byte i = 0; i < items.length; i++)
			drawText(items[i], x + 2, y + 1 + i
					* GameUiHelper.cellWidth, 20, -1, colors[i], g);
		endClip(g);
	}

	/**
	 * Returns a w*h ARGB buffer in which every pixel is 0x88000000, a partly transparent black.
	 */
	private static int[] createTransparentPixels(int w, int h, int alpha,
			int color, boolean fillRaw) {
		int[] pixels = new int[h * w];

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = 0x88 << 24;
		return pixels;
	}

	/**
	 * Paints rows × cols tiles of size w×h from (x, y), each taken from the shared pattern. Tiles
	 * wider or taller than 28 are cut to 28.
	 */
	private static void fillTiles(Graphics g, int x, int y, int w, int h, int rows, int cols) {
		int startY = y;
		int lastX = 0;
		for (int i = 0; i < rows; i++) {
			lastX = x;
			for (int j = 0; j < cols; j++) {
				if (patternCache == null)
					patternCache = createTransparentPixels(28, 28, 0x88, 0, false);
				int tileW = w > 28 ? 28 : w;
				int tileH = h > 28 ? 28 : h;
				g.drawRGB(patternCache, 0, tileW, lastX, startY, tileW, tileH, true);
				lastX += w;
			}

			startY += h;
		}
	}

	/**
	 * Covers the rectangle with translucent strips, each cellWidth tall. One strip more than h /
	 * cellWidth is drawn so a partial last row is covered, and the clip set here trims it. The
	 * clip stays set on return, so drawing outside the rectangle afterwards needs a new clip.
	 */
	public static void drawTiledBackground(int x, int y, int w, int h, Graphics g) {
		g.setClip(x, y, w, h);
		if (tileImage == null)
			tileImage = Image.createRGBImage(createTransparentPixels(GameUiHelper.screenWidth, GameUiHelper.cellWidth, 0x88, 0, false), GameUiHelper.screenWidth, GameUiHelper.cellWidth, true);
		int count = h / GameUiHelper.cellWidth + 1;
		for (int i = 0; i < count; i++)
			g.drawImage(tileImage, x, y + i * GameUiHelper.cellWidth, 0);
	}

	/**
	 * With optionFlags[0][4] set, fills the area with translucent 28×28 tiles in this order: the
	 * full grid, a narrower column for the leftover width, a shorter row for the leftover height,
	 * and one corner piece. For w=70, h=60 that is a 2×2 grid, a 14-wide column, a 4-tall row and
	 * a 14×4 corner. Otherwise the area is filled with a solid colour and outlined in yellow.
	 */
	public static void drawPanel(int x, int y, int w, int h, Graphics g) {
		if (GameUiHelper.optionFlags[0][4]) {
			int rows = h / 28;
			int cols = w / 28;
			int mw = w - cols * 28;
			int mh = h - rows * 28;
			if (rows > 0 && cols > 0)
				fillTiles(g, x, y, 28, 28, rows, cols);
			if (mw > 0)
				fillTiles(g, x + w - mw, y, mw, 28, rows, 1);
			if (mh > 0)
				fillTiles(g, x, y + h - mh, 28, mh, 1,
						cols);
			if (mw > 0 && mh > 0)
				fillTiles(g, x + w - mw, y + h - mh, mw, mh, 1,
						1);
		} else {
			g.setColor(0x38555E);
			g.fillRect(x, y, w, h);
			g.setColor(0xFFFF00);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Reads w×h pixels from the top-left of the image and draws them at (x, y) as grey, keeping
	 * each pixel's alpha.
	 */
	public static void drawGrayscale(Image img, Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		int[] pixel = new int[w * h];
		img.getRGB(pixel, 0, w, 0, 0, w, h);
		int x1 = 0;
		int y1 = 0;
		int color = 0;
		int gray = 0;
		for (y1 = 0; y1 < h; y1++)
			for (x1 = 0; x1 < w; x1++) {
				color = pixel[y1 * w + x1];
				// 按亮度加权转灰度，保留透明度
				gray = ((color >> 16 & 0xFF) * 299 + (color >> 8 & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
				// Example: pure red 0xFF0000 gives 255*299/1000 = 76, so the pixel becomes
				// 0x4C4C4C. The shift pair keeps the original alpha byte.
				pixel[y1 * w
						+ x1] = color >> 24 << 24
						| (gray << 16) | (gray << 8)
						| gray;
			}
		g.drawRGB(pixel, 0, w, x, y, w, h, true);
	}

	/**
	 * Copies a region into an ARGB buffer, adds tint to every pixel that is not fully transparent,
	 * and draws the result with the given Sprite transform. The addition works on the packed int,
	 * so a channel sum above 0xFF carries into the next channel up.
	 */
	public static void drawTinted(int tint, Graphics g, Image img, int px, int py, int sx, int sy, int sw, int sh, int transform) {
		int[] pixels = new int[sw * sh];
		img.getRGB(pixels, 0, sw, sx, sy, sw, sh);
		int count = pixels.length;

		for (int i = 0; i < count; i++) {
			// This is a signed shift, so any non-zero alpha gives a non-zero result, including
			// alphas of 0x80 and above, which come out negative.
			if ((pixels[i] >> 24) != 0) {
				pixels[i] += tint;
			}
		}
		
		// A new image is created on every call.
		Image result = Image.createRGBImage(pixels, sw, sh, true);
		if (result != null) {
			drawRegionRaw(g, result, 0, 0, sw, sh, transform, px, py, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the image with its bottom centre at (x, y). In the second half of each 6-frame cycle
	 * it is mirrored (transform 2), so it flips back and forth.
	 */
	public static void drawImageBottomCenter(Graphics g, Image img, int x, int y) {
		if (img == null)
			return;
		int w = img.getWidth();
		int h = img.getHeight();
		y -= h;
		x -= w / 2;
		if (GameApp.frameCounter % 6 < 3)
			g.drawImage(img, x, y, 0);
		else
			g.drawRegion(img, 0, 0, w, h, 2, x, y, 0);
	}

	/**
	 * Negative values are drawn as 0.
	 */
	public static void drawNumber(int x, int y, int n, Graphics g) {
		if (n < 0)
			n = 0;
		drawDigits(x, y, Integer.toString(n), g);
	}

	/**
	 * The digits end at x: each glyph is 5 pixels wide, so 123 starts at x - 15.
	 */
	public static void drawNumberRight(int x, int y, int n, Graphics g) {
		if (n < 0)
			n = 0;
		String s = Integer.toString(n);
		drawDigits(x - s.length() * 5, y, s, g);
	}

	/**
	 * Each character is parsed as a digit and used as a column in normalNumImage, 5×7 pixels per
	 * glyph; '4' comes from srcX 20. s must hold only digits, or parseInt throws
	 * NumberFormatException.
	 */
	private static void drawDigits(int x, int y, String s, Graphics g) {
		int[] digits = new int[s.length()];
		for (int k = 0; k < digits.length; k++) {
			digits[k] = Integer.parseInt(s.substring(k, k + 1));
			drawImageClipped(GameUiHelper.normalNumImage, x + k * 5, y, digits[k] * 5, 0, 5, 7, g);
		}
	}

	/**
	 * Draws a prefix glyph just left of x, then the digits of n. Types 0 to 2 take glyphs from
	 * numSmallImages[type] when mode or icon is set (prefix glyph 10 or 11), and from numBigImage
	 * otherwise. Type 3 draws every big glyph twice, one pixel up and right, to give a shadow.
	 * Other types draw nothing. numBigImage cells are 13×14, so glyph 10 is at srcX 130 and glyph
	 * 11 at srcX 143.
	 */
	public static void drawCounter(int x, int y, int n, boolean mode,
			byte type, Graphics g, boolean icon) {
		if (n < 0)
			n = 0;
		String s = Integer.toString(n);
		int[] digits = new int[s.length()];
		if (type < 3) {
			if (mode)
				drawDigitIcon(type, x - 12, y, 10, g);
			else if (icon)
				drawDigitIcon(type, x - 12, y, 11, g);
			else
				drawImageClipped(GameUiHelper.numBigImage, x - 13, y, 11 * 13, 0, 13, 14, g);
			// mode and icon use the same digit glyphs; they differ only in the prefix glyph.
			for (int k = 0; k < digits.length; k++) {
				digits[k] = Integer.parseInt(s.substring(k, k + 1));
				if (mode)
					drawDigitIcon(type, x + k * 12, y, digits[k], g);
				else if (icon)
					drawDigitIcon(type, x + k * 12, y, digits[k], g);
				else
					drawImageClipped(GameUiHelper.numBigImage, x + k * 13, y, digits[k] * 13, 0, 13, 14, g);
			}
		} else if (type == 3) {
			if (mode) {
				drawImageClipped(GameUiHelper.numBigImage, x - 13 + 1, y - 1, 10 * 13, 0, 13, 14, g);
				drawImageClipped(GameUiHelper.numBigImage, x - 13, y, 10 * 13, 0, 13, 14, g);
			} else {
				drawImageClipped(GameUiHelper.numBigImage, x - 13 + 1, y - 1, 11 * 13, 0, 13, 14, g);
				drawImageClipped(GameUiHelper.numBigImage, x - 13, y, 11 * 13, 0, 13, 14, g);
			}
			for (int n1 = 0; n1 < digits.length; n1++) {
				digits[n1] = Integer.parseInt(s.substring(n1, n1 + 1));
				drawImageClipped(GameUiHelper.numBigImage, x + n1 * 13 + 1, y - 1, digits[n1] * 13, 0, 13, 14, g);
				drawImageClipped(GameUiHelper.numBigImage, x + n1 * 13, y, digits[n1] * 13, 0, 13, 14, g);
			}
		}
	}

	/**
	 * Type 0 sheets use 12×12 cells and other types use 11×13, so digit d is at srcX d*12 or d*11.
	 */
	private static void drawDigitIcon(int type, int x, int y, int digit, Graphics g) {
		if (type == 0)
			drawImageClipped(GameUiHelper.numSmallImages[type], x, y, digit * 12, 0, 12, 12, g);
		else
			drawImageClipped(GameUiHelper.numSmallImages[type], x, y, digit * 11, 0, 11, 13, g);
	}

	/**
	 * Matches the plain branch of drawCounter without the prefix: 13-pixel big digits starting at
	 * x.
	 */
	public static final void drawDigitsPlain(int x, int y, int n, Graphics g) {
		if (n < 0)
			n = 0;
		String s = Integer.toString(n);
		int[] digits = new int[s.length()];
		for (int k = 0; k < digits.length; k++) {
			digits[k] = Integer.parseInt(s.substring(k, k + 1));
			drawImageClipped(GameUiHelper.numBigImage, x + k * 13, y, digits[k] * 13, 0, 13, 14, g);
		}
	}

	// --- 高层文本与控件 ---
	// "=NN" 形式的两位编号替换为表情或图标
	public static void drawEmoteText(Graphics g, String s, int x, int y) {
		// If the first '=' is missing or falls among the last two characters, the whole string is
		// drawn as plain text.
		if (s.indexOf("=") == -1
				|| s.indexOf("=") == s.length() - 1
				|| s.indexOf("=") == s.length() - 2)
			drawText(s, x, y, GameUiHelper.topLeft, -1, g.getColor(),
					g);
		else {
			int ix = x;
			int lastX = 0;
			String tmp = null;
			// Each run of text before a valid code is drawn, then the icon. The pen then advances
			// by the width of the three code characters, not by the icon width. For "hi=03!" this
			// draws "hi", the face at srcX 54, and then "!" after the loop.
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '='
						&& i < s.length() - 2) {
					int num = 0;
					try {
						num = Integer.parseInt(s.substring(i + 1, i + 3));
					} catch (final NumberFormatException e) {
						num = -1;
					}
					// Codes 00 to 24 pick an 18×16 face from faceImages[0]. Codes 25 to 29 pick
					// the coinImage cell at (num-20)*12, which is cells 5 to 9. A code that fails
					// to parse or is outside 0..29 stays as plain text.
					if (num >= 0 && num < 30) {
						tmp = s.substring(lastX, i);
						drawText(tmp, ix, y, GameUiHelper.topLeft, -1,
								g.getColor(), g);
						ix += g.getFont().stringWidth(tmp);
						if (num < 25)
							drawImageClipped(GameUiHelper.faceImages[0], ix, y, num * 18, 0, 18, 16, g);
						else
							drawImageClipped(GameUiHelper.coinImage, ix, y, (num - 20) * 12, 0, 12, 12, g);
						ix += g.getFont().substringWidth(s, i, 3);
						lastX = i + 3;
						// Skips the two code digits; the loop's own increment then moves to the
						// character after the code.
						i = i + 2;
					}
				}
			}
			// Draws whatever follows the last code, or nothing if a code ended the string.
			if (lastX < s.length()) {
				tmp = s.substring(lastX, s.length());
				drawText(tmp, ix, y, GameUiHelper.topLeft, -1,
						g.getColor(), g);
			}
		}
	}

	/**
	 * Draws min(score, 15) stars, 11 pixels apart; negative scores draw none. The colour row is
	 * ((score-1)/5)*2, plus 1 in the blink phase. For score 7 that is (6/5)*2 = 2, so cells 2 and
	 * 3 alternate, at srcX 22 and 33.
	 */
	public static void drawStars(Graphics g, int x, int y, int score,
			int maxScore) {
		if (GameUiHelper.starImage == null)
			GameUiHelper.starImage = ImageLoader.loadImage("/xing.png");
		if (score < 0)
			score = 0;
		if (-1 < score)
			maxScore = score;
		if (maxScore > 15)
			maxScore = 15;
		if (score > maxScore)
			score = maxScore;
		int c = 11;
		int max = 5;
		int index = (score - 1) / max;
		if (index < 0)
			index = 0;
		index <<= 1;
		if (GameApp.frameCounter % 6 < 3)
			index++;
		int i = 0;
		while (i < maxScore && i < score) {
			drawImageClipped(GameUiHelper.starImage, x, y, index * c, 0, c, c + 1, g);
			x += c;
			i++;
		}
	}

	/**
	 * Draws one star for each non-zero entry of star[0..levelNum-1]. A value v picks cells (v-1)*2
	 * and (v-1)*2+1, which alternate every three frames. Zero entries are skipped without leaving
	 * a gap, and star needs at least levelNum entries.
	 */
	public static void drawStarRow(Graphics g, int x, int y, byte levelNum,
			byte[] star) {
		if (GameUiHelper.starImage == null)
			GameUiHelper.starImage = ImageLoader.loadImage("/xing.png");
		int index = 0;
		int wid = 11;
		for (byte i = 0; i < levelNum; i++) {
			if (star[i] == 0)
				continue;
			index = (star[i] - 1) << 1;
			if (GameApp.frameCounter % 6 < 3)
				index++;
			drawImageClipped(GameUiHelper.starImage, x, y, index * wid, 0, wid, wid + 1, g);
			x += wid;
		}
	}

	// 文字超出可用宽度时循环滚动显示
	public static void drawMarqueeRow(Graphics g, String msg, int x, int y, int w, int h, int padding, int outlineColor, int color, boolean unused) {
		int wid = GameUiHelper.smallFont.stringWidth(msg);
		int clip = 0;
		if (padding < 0)
			padding = 0;
		// Centres a line one cellWidth tall vertically inside h.
		int offsetY = (h - GameUiHelper.cellWidth) >> 1;
		// Only text wider than the inner width w - 2*padding scrolls; its offset cycles through
		// 0..max-1 with the frame counter. Text 200 wide, with w 120 and padding 5, gives max =
		// 200 - 120 + 20 = 100.
		if (wid > w - (padding << 1)) {
			int max = wid - w + (padding << 2);
			if (max > 0)
				clip = GameApp.frameCounter % max;
			g.setClip(x + padding, y + offsetY, w - (padding << 1), h);
		}
		drawText(msg, x + padding - clip, y + offsetY, GameUiHelper.topLeft, outlineColor, color, g);
		// Resets the clip to the full screen, not to the clip in place before the call.
		g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
	}

	/**
	 * Paints tile 20 and the label, then writes the tab's area into Input. The left and top bounds
	 * come from the position; the right and bottom fields get the width and height themselves.
	 * state 3 selects the title colour.
	 */
	public static void drawTab(Graphics g, String text, int x, int y, int w, int h, int state, int extra) {
		UiImages.getInstance().drawTile((byte) 20, x, y, w, h);
		if (state == 3)
			g.setColor(GameUiHelper.colorTitle);
		else
			g.setColor(GameUiHelper.colorWhite);
		drawText(text, x + 6, y, 20, -1, g.getColor(), g);
		Input.pressed = true;
		Input.leftBound = x + 4;
		Input.topBound = y;
		Input.rightBound = w;
		Input.bottomBound = h;
	}

	/**
	 * Draws with mode 0, so outlineColor has no effect through this path.
	 */
	public static void drawText(String s, int x, int y, int anchor, int outlineColor, int color, Graphics g) {
		drawOutlinedText(g, s, x, y, anchor, outlineColor, color, 0);
	}

	// mode 1 描边，mode 2 阴影
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int outlineColor, int color, int mode) {
		if (s == null)
			return;
		// Outline passes are drawn first so the main text lands on top. Mode 1 stamps four
		// one-pixel offsets and mode 2 one offset down-right; an outlineColor of -1 turns both
		// off.
		if (mode > 0 && outlineColor != -1) {
			g.setColor(outlineColor);
			if (mode == 1) {
				g.drawString(s, x - 1, y, anchor);
				g.drawString(s, x, y - 1, anchor);
				g.drawString(s, x + 1, y, anchor);
				g.drawString(s, x, y + 1, anchor);
			} else if (mode == 2) {
				g.drawString(s, x + 1, y + 1, anchor);
			}
		}
		// A colour of -1 reaches setColor, which ignores the top byte, so the text is white.
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Segments are drawn one after another. Each starts at x plus the smallFont width of all
	 * earlier segments joined, so msg and color must be the same length.
	 */
	public static void drawMultiColorText(int x, int y, String[] msg, int[] color, Graphics g) {
		String substr = "";
		for (byte i = 0; i < msg.length; i++) {
			if (i == 0)
				drawText(msg[i], x, y, GameUiHelper.topLeft, -1,
						color[i], g);
			else
				drawText(msg[i], x + GameUiHelper.smallFont.stringWidth(substr), y,
						GameUiHelper.topLeft, -1, color[i], g);
			substr += msg[i];
		}
	}

	public static void drawStringList(Graphics g, String[] text, int x, int y, int color, int from, int to) {
		if (text == null)
			return;
		int interval = GameUiHelper.cellWidth;
		int mx = x;
		int my = y;
		int endIndex = to < 0 ? 0 : from + to;
		endIndex = endIndex < text.length ? endIndex : text.length;
		for (int i = from; i < endIndex; i++) {
			drawText(text[i], mx, my, GameUiHelper.topLeft, -1, color, g);
			my += interval;
		}
	}

	/**
	 * Wraps each string with an x margin on both sides, draws it in 0xDA9F43, and returns the y
	 * just below the last line.
	 */
	public static int drawLinesHeight(Graphics g, String[] text, int x, int y) {
		if (text != null)
			for (int i = 0; i < text.length; i++)
				y += drawWrappedAtWidth(text[i], x, y, 0xDA9F43, g)
						* GameUiHelper.cellWidth;
		return y;
	}

	public static int drawWrappedAtWidth(String s, int x, int y, int color, Graphics g) {
		// The width leaves a margin of x on each side; for example, x = 20 on a 480-pixel screen
		// wraps at 440.
		return drawWrappedLines(s, x, y, GameUiHelper.screenWidth - (x << 1), color, g);
	}

	/**
	 * Wraps s at width, passing '|' to StringUtil.wrap as well, and draws the lines cellWidth
	 * apart. Returns the line count, or 0 when wrap returns null.
	 */
	public static int drawWrappedLines(String s, int x, int y, int width, int color, Graphics g) {
		String[] msg = null;
		if ((msg = StringUtil.wrap(s, width, '|')) == null)
			return 0;
		for (byte i = 0; null != msg && i < msg.length; i++)
			drawText(msg[i], x, y + i * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, color, g);
		return msg.length;
	}

	public static void drawParagraph(String msg, int x, int y, int w, int anchor, int outlineColor, int color, Graphics g) {
		String[] lines = StringUtil.wrap(msg, w);
		// The count is cast to byte, so more than 127 wrapped lines becomes negative and nothing
		// is drawn.
		byte count = (byte) lines.length;
		for (byte i = 0; i < count; i++)
			drawText(lines[i], x, y + GameUiHelper.cellWidth * i, anchor, outlineColor, color, g);
	}
	
	// ========== 核心绘制 ==========

	public static void queueOp8(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 8, x, y, w, h);
	}

	public static final void queueFillBoxStatic(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 6, x, y, w, h);
	}

	/**
	 * Paints tile 7 from the screen origin with the given size.
	 */
	public static final void queueFillFullRect(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 7, 0, 0, w, h);
	}

	public static final void drawFramedBox(int x, int y, int w, int h, int color, Graphics g) {
		queueFillRectSized(x, y, w, h);
	}

	/**
	 * Draws a panel with its top edge fixed at y = 30: tile 7 for the background, a light outline,
	 * and a dark outline one pixel further out. Four 6×6 corner pieces then come from the
	 * quadrants of cornerImage, spanning a (w+5)×(h+5) box that starts at (x-2, 28).
	 */
	public static final void drawTitledPanel(int x, int y, int w, int h, int color, Graphics g) {
		UiPainter.queueFillRectMode(x, 30, w + 1, h, color);
		g.setColor(0x4183B5);
		g.drawRect(x, 30, w, h);
		g.setColor(0x242A1A);
		g.drawRect(x - 1, 29, w + 2, h + 2);

		Image mg = GameUiHelper.cornerImage;
		int size = 6;
		int frameW = w + 5;
		int frameH = h + 5;
		int left = x - 2;
		// 左上角
		drawRegionFlags(g, mg, 0, 0, size, size, left, 28, false, false);
		// 左下角
		drawRegionFlags(g, mg, 0, size, size, size, left, 28 + frameH - size, false, false);
		// 右上角
		drawRegionFlags(g, mg, size, 0, size, size, left + frameW - size, 28, false, false);
		// 右下角
		drawRegionFlags(g, mg, size, size, size, size, left + frameW - size, 28 + frameH - size, false, false);
	}

	public static void queueFillRectSized(int x, int y, int w, int h) {
        UiImages.getInstance().drawTile((byte) 7, x, y, w, h);
	}

	public final static void queueFillRectMode(int x, int y, int w, int h, int color) {
        UiImages.getInstance().drawTile((byte) 7, x, y, w, h);
	}

	public static void drawOptionDialog(Graphics g, String[] choose, int chooseIndex) {
		// Places the choices side by side, each drawn top to bottom with one character per row, in
		// a framed box centred on screen. The box height is the tallest measured choice, at least
		// 100, plus 10. The box width is sliderStep per choice, replaced by sliderWidth when that
		// plus 10 would exceed sliderWidth, and never below sliderHeight.
		int row = choose.length;
		int textHeight = 100;
		for (int col = 0; col < row; col++) {
			int h = StringUtil.measureHeight(choose[col]);
			if (h > textHeight)
				textHeight = h;
		}
		int boxWidth = row * GameUiHelper.sliderStep + 10 > GameUiHelper.sliderWidth ? GameUiHelper.sliderWidth : row * GameUiHelper.sliderStep;
		if (boxWidth < GameUiHelper.sliderHeight)
			boxWidth = GameUiHelper.sliderHeight;
		int chooseWidth = GameUiHelper.sliderStep;
		int itemsWidth = row * chooseWidth + 10;
		int m_height = textHeight + 10;
		int top = (GameUiHelper.screenHeight - m_height) / 2 - 20;
		int itemsX = (GameUiHelper.screenWidth - itemsWidth) / 2;
		int boxX = (GameUiHelper.screenWidth - boxWidth) / 2;
		g.setColor(0);
		g.drawRect(boxX - 12, top - 11, boxWidth + 20, m_height + 21);
		drawNineSlice(boxX - 10, top - 10, boxWidth + 20, m_height + 20, 12, 5, 0x234C6A, 0x467287, g);
		UiImages.getInstance().drawTile((byte) 44, boxX - 5, top, boxWidth + 10, m_height);
		drawSmallBoxFrame(boxX - 12, top - 7, boxWidth + 24, m_height + 14, g);

		for (byte i = 0; i < row; i++) {
			// Each column is sliderStep wide, and textY centres the choice's measured height in
			// the box.
			int textY = top + (m_height - StringUtil.measureHeight(choose[i])) / 2 - 6 + 4;
			int x = itemsX + chooseWidth / 2 + i * chooseWidth - 5;
			// 选项文字竖排，逐字绘制
			if (chooseIndex == i) {
				// The selected column gets highlight tile 45 and two 7×8 markers from
				// overlayImage, one above the box and one below it.
				int y = top + 2;
				drawImageClipped(GameUiHelper.overlayImage, x + GameUiHelper.charWidth / 3, y - 10, 0, 0, 7, 8, g);
				drawImageClipped(GameUiHelper.overlayImage, x + GameUiHelper.charWidth / 3, y + m_height, 0, 8, 7, 8, g);

				UiImages.getInstance().drawTile((byte) 45, x, y, GameUiHelper.cellWidth, m_height - 4);
				for (int j = 0; j < choose[i].length(); j++) {
					drawText(String.valueOf(choose[i].charAt(j)), x, textY + j * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, 0xFFFFFF, g);
				}
			} else {
				for (int j = 0; j < choose[i].length(); j++) {
					drawText(String.valueOf(choose[i].charAt(j)), x, textY + j * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, 0xFFFFFF, g);
				}
			}
		}
		// Records the choice strip in Input's list fields and sets Input.pressPending.
		Input.listY = (short) (top + 10);
		Input.listX = (short) (itemsX + 3);
		Input.listW = (short) (itemsWidth - 6);
		Input.listH = (short) (m_height - 20);
		Input.pressPending = true;
	}

	public static void drawNineSlice(int x, int y, int w, int h, int rx, int ry, int c0, int c1, Graphics g) {
		// 无边框时直接纯色填充
		if (rx == 0 && ry == 0 && c0 > -1) {
			g.setColor(c0);
			g.fillRect(x, y, w, h);
			return;
		}
		if (c1 > -1) {
			g.setColor(c1);
			// 边框
			g.fillRect(x + w - ry, y, ry, h);
			g.fillRect(x, y, ry, h);
			if (rx > 0) {
				g.fillRect(x + ry, y, w - (ry << 1), rx);
				g.fillRect(x + ry, y + h - rx, w - (ry << 1), rx);
			}
		}
		// 填充背景
		if (c0 > 1) {
			g.setColor(c0);
			g.fillRect(x + ry, y + rx, w - (ry << 1), h - (rx << 1));
		}
	}

	public static void drawSmallBoxFrame(int m_posX, int m_posY, int m_width, int m_height, Graphics g) {
		// Builds a border from smallBoxTopImage. The top and bottom corners are 21×35 pieces taken
		// at srcY 0 and srcY 50, and the right side reuses them mirrored. Between the corners,
		// each side is filled with 15-pixel strips from srcY 35, plus one shorter strip for any
		// remainder.
		if (GameUiHelper.smallBoxTopImage == null)
			GameUiHelper.smallBoxTopImage = ImageLoader.loadImage("ui/smallBoxTop.png");
		Image src = GameUiHelper.smallBoxTopImage;
		// 四角
		drawImageClipped(src, m_posX - 11, m_posY - 20, 0, 0, 21, 35, g);
		drawImageClipped(src, m_posX - 11, m_posY + m_height - 20, 0, 50, 21, 35, g);
		drawRegionFlags(g, src, 0, 0, 21, 35, m_posX + m_width - 11, m_posY - 20, true, false);
		drawRegionFlags(g, src, 0, 50, 21, 35, m_posX + m_width - 11, m_posY + m_height - 20, true, false);

		// For m_height 80, rest 45 gives three full strips and no remainder; m_height 70 gives two
		// strips and a 5-pixel piece.
		int rest = m_height - 35;
		int hpage = rest / 15;
		int hremain = rest % 15;
		// 绘制左右边框
		for (byte i = 0; i < hpage; i++) {
			drawImageClipped(src, m_posX - 11, m_posY + 15 + i * 15, 0, 35, 21, 15, g);
		}
		for (byte i = 0; i < hpage; i++) {
			drawRegionFlags(g, src, 0, 35, 21, 15, m_posX + m_width - 11, m_posY + 15 + i * 15, true, false);
		}

		if (hremain > 0) {
			drawImageClipped(src, m_posX - 11, m_posY + 15 + hpage * 15, 0, 35, 21, hremain, g);
			drawRegionFlags(g, src, 0, 35, 21, hremain, m_posX + m_width - 11, m_posY + 15 + hpage * 15, true, false);
		}
	}

	// ========== UI帧 ==========

	public static void drawButton(Graphics g, boolean rect, boolean focuse, int x, int y, int width, int height, String m_info, int textColor) {
		// Clips to the button and draws one of two styles. With rect set, it draws a filled box
		// with three nested outlines and, when focused, a pulsing frame. Without rect, it draws a
		// tile background. The text is bottom-centred (anchor 33) four pixels below the box top
		// row. The vertical position is fixed at 28, and the clip is reset to the full screen at
		// the end.
		int outerColor = 0x20253F;
		int midColor = 0x1295BC;
		int innerColor = 0x47776F;
		int fillColor = 0x1295BC;
		int fontColor = 0xA8D2D0;
		int sColor = 0xCEF9EA;
		if (textColor > -1)
			fontColor = textColor;
		g.setClip(x, 28, width + 2, height);
		if (rect) {
			g.setColor(fillColor);
			g.fillRect(x, 28, width, height + 6);
			g.setColor(outerColor);
			g.drawRect(x, 28, width - 1, height + 5);
			g.setColor(midColor);
			g.drawRect(x + 1, 29, width - 3, height + 3);
			g.setColor(innerColor);
			g.drawRect(x + 2, 30, width - 5, height + 1);
			drawOutlinedText(g, m_info, x + (width >> 1), height + 28 + 4, 33, -1, sColor, 0);
			if (focuse) {
				drawFrame(x, 29, width, height - 1, (byte) 1, g);
			}
		} else {
			queueBlock(x, 29, width, height + 6);
			drawOutlinedText(g, m_info, x + (width >> 1), height + 28 + 4, 33, -1, fontColor, 0);
		}
		endClipRegion(g);
	}

	public static final void drawMenuItem(Graphics g, String m_info, int py, int x, int width, int height, boolean selected, boolean showFrame, boolean drawBorder) {
		// When selected, tile 19 is painted one pixel lower and the text also drops one pixel. The
		// pulsing frame appears only when showFrame is set and the item is either selected or has
		// drawBorder set.
		UiImages.getInstance().drawTile((byte) 18, x, py, width, height);
		if (selected) {
			UiImages.getInstance().drawTile((byte) 19, x, py + 1, width, height);
			drawText(m_info, x + (width >> 1), py + height + 2, 33, -1, Colors.PANEL_TEXT, g);
		} else {
			drawText(m_info, x + (width >> 1), py + height + 1, 33, -1, Colors.PANEL_TEXT, g);
		}
		if ((selected || drawBorder) && showFrame) {
			drawFrame(x + 1, py + 2, width - 2, height - 3, (byte) 1, g);
		}
	}

	private static int drawTimeValue(Graphics g, long value, int x, int y, boolean right, int textColor) {
		// Splits value into value/100 and value%100 and draws each as text followed by a 12×12
		// coinImage cell (cell 0 for the first part, cell 1 for the second). Returns the total
		// width. The first part is left out when it is zero, and a negative value also skips the
		// second part. With right set, the group ends at x instead of starting there. For 1234 it
		// draws "12", cell 0, "34", cell 1.
		int width = 0;
		if (GameUiHelper.coinImage == null)
			GameUiHelper.setCoinImage(true);
		long gold = value / 100;
		long silver = value % 100;

		int goldW = 0;
		int silverW = 0;
		int dx = x;
		if (gold > 0) {
			goldW = GameUiHelper.smallFont.stringWidth(String.valueOf(gold));
			if (right)
				dx -= goldW + 12;
			width += goldW + 12;
		}
		if (silver >= 0) {
			silverW = GameUiHelper.smallFont.stringWidth(String.valueOf(silver));
			if (right)
				dx -= silverW + 12;
			width += silverW + 12;
		}
		if (gold > 0) {
			drawText(String.valueOf(gold), dx, y, GameUiHelper.topLeft, -1, textColor, g);
			drawImageClipped(GameUiHelper.coinImage, dx + goldW, y + 3, 0, 0, 12, 12, g);
			dx += goldW + 12;
		}
		if (silver >= 0) {
			drawText(String.valueOf(silver), dx, y, GameUiHelper.topLeft, -1, textColor, g);
			drawImageClipped(GameUiHelper.coinImage, dx + silverW, y + 3, 12, 0, 12, 12, g);
		}

		return width;
	}

	/**
	 * Uses the fixed text colour 0x73D3C8.
	 */
	public static int drawTimeValuePlain(Graphics g, long value, int x, int y, boolean right) {
		return drawTimeValue(g, value, x, y, right, 0x73D3C8);
	}

	// --- 图标类 ---
	public static void drawIconText(Image icon, int amount, int x, int y, byte id, int color, Graphics g) {
		// Passes a null icon and null pre-text, so type 5 draws nothing through this path.
		drawIconLabel(null, amount, x, y, id, color, g, null);
	}

	public static void drawIconLabel(Image icon, int amount, int x, int y, byte rewardType, int textColor, Graphics g, String preText) {
		// Picks a layout by rewardType: 0 goes to drawTimeValue; 5 draws the caller's icon after
		// the label; -1 draws nothing; 1 and 2 split amount into hundreds and remainder with a
		// pair of coin cells. Any other type draws rewardLabels[rewardType] followed by the
		// amount.
		byte temp = 0;
		if (textColor == -1)
			textColor = 0xFFFFFF;
		if (GameUiHelper.coinImage == null)
			GameUiHelper.setCoinImage(true);
		if (rewardType != 2 && rewardType != 1) {
			if (rewardType == 0) {
				drawTimeValue(g, amount, x, y, false, 0x73D3C8);
				return;
			}
			if (rewardType == 5) {
				if (icon == null)
					return;
				String txt = (preText != null) ? preText + ":" : GameConstants.rewardLabels[rewardType];
				txt += String.valueOf(amount);
				drawText(txt, x, y, GameUiHelper.topLeft, -1, textColor, g);
				drawImageClipped(icon, x + GameUiHelper.smallFont.stringWidth(txt), y + 3, 0, 0, icon.getWidth(), icon.getHeight(), g);
				return;
			}
			if (rewardType == -1)
				return;
			String txt = GameConstants.rewardLabels[rewardType] + String.valueOf(amount);
			drawText(txt, x, y, GameUiHelper.topLeft, -1, textColor, g);
			// Types 4, 13, 14, 16 and 19 map to coin cells 6 to 10; other types get no icon.
			if (rewardType == 4)
				temp = 6;
			else if (rewardType == 13)
				temp = 7;
			else if (rewardType == 14)
				temp = 8;
			else if (rewardType == 16)
				temp = 9;
			else if (rewardType == 19)
				temp = 10;
			if (temp != 0) {
				drawImageClipped(GameUiHelper.coinImage, x + GameUiHelper.smallFont.stringWidth(txt), y + 3, temp * 12, 0, 12, 12, g);
			}
			return;
		}

		// Type 2 uses coin cells 2 and 3 and type 1 uses cells 4 and 5. Amount 250 draws "2", a
		// cell, "50", a cell. The remainder is shifted past the first part only when that part was
		// drawn.
		long gold = amount / 100;
		long silver = (int) (amount - gold * 100);
		int goldW = 0;
		int silverW = 0;
		if (gold > 0)
			goldW = GameUiHelper.smallFont.stringWidth(String.valueOf(gold));
		if (silver >= 0)
			silverW = GameUiHelper.smallFont.stringWidth(String.valueOf(silver));
		if (rewardType == 2)
			temp = 2;
		else
			temp = 4;
		if (gold > 0) {
			drawText(String.valueOf(gold), x, y, GameUiHelper.topLeft, -1, textColor, g);
			drawImageClipped(GameUiHelper.coinImage, x + goldW, y + 3, temp * 12, 0, 12, 12, g);
		}
		if (silver >= 0) {
			int ix = x + goldW + (gold > 0 ? 12 : 0);
			drawText(String.valueOf(silver), ix, y, GameUiHelper.topLeft, -1, textColor, g);
			drawImageClipped(GameUiHelper.coinImage, ix + silverW, y + 3, (temp + 1) * 12, 0, 12, 12, g);
		}
	}

	// --- 滑块组件 ---
	public static void drawSlider(Graphics g, int current, int total, int x, int y, boolean flip) {
		// Draws current + 1 and total with a short slash between them, plus two arrows that drift
		// 0 to 2 pixels outward with the frame counter. A total below 1 draws nothing.
		if (total < 1)
			return;
		int stageCount = GameApp.frameCounter % 3;
		
		drawNumber(x - 10, y, current + 1, g);
		drawNumber(x + 10, y, total, g);
		g.setColor(Colors.ACCENT_LINE);
		g.drawLine(x, y + 5, x + 5, y);
		
		drawArrow(g, x - 23, y, (byte) 2, stageCount, 0x73D3C8);
		drawArrow(g, x + 26, y, (byte) 3, stageCount, 0x73D3C8);
	}

	public static void drawValueSlider(Graphics g, int value, int x, int y, boolean align) {
		y += 4;
		x += 18;
		int stageCount = GameApp.frameCounter % 3;
		
		drawNumber(x, y, value, g);
		drawArrow(g, x - 18, y, (byte) 2, stageCount, 0x73D3C8);
		// The right arrow sits after the digits at 5 pixels per digit, so it moves out as the
		// value gains digits.
		drawArrow(g, x + 18 + Integer.toString(value).length() * 5, y, (byte) 3, stageCount, 0x73D3C8);
	}

	private static void drawArrow(Graphics g, int x, int y, byte dir, int stage, int color) {
		g.setColor(color);
		// dir values 0 to 3 are up, down, left and right, and stage pushes the triangle stage
		// pixels further in its pointing direction. Other values draw nothing.
		switch (dir) {
		case 0: // up
			g.fillTriangle(x, y - stage, x - 5, (y + 5) - stage, x + 5, (y + 5) - stage);
			break;
		case 1: // down
			g.fillTriangle(x + 3, (y + 5) + stage, x - 2, y + stage, x + 8, y + stage);
			break;
		case 2: // left
			g.fillTriangle(x - stage, y + 7, x - stage, y, (x - 5) - stage, y + 3);
			break;
		case 3: // right
			g.fillTriangle(x + stage, y + 7, x + stage, y, x + 5 + stage, y + 3);
			break;
		}
	}

	// --- 底部栏 ---
	public static void drawBottomBar(byte mid, byte right, Graphics g) {
		// mid -1 hides the left label; the right label is always buttonLabels[1].
		if (mid == -1)
			drawBottomLabels(null, GameUiHelper.buttonLabels[1], g);
		else
			drawBottomLabels(GameUiHelper.buttonLabels[mid], GameUiHelper.buttonLabels[1], g);
	}

	public static void drawBottomButtons(byte mid, byte right, Graphics g) {
		// Centres a button one cellWidth tall in the bottom 36 pixels. Both buttons are as wide as
		// the text "返回" plus 12.
		int y = GameUiHelper.screenHeight - 36 + (36 - GameUiHelper.cellWidth) / 2;
		int width = GameUiHelper.smallFont.stringWidth("返回") + 12;
		int fh = GameUiHelper.cellWidth;
		int iy = y + 1;
		int size = GameUiHelper.screenWidth - width - 8;
		// cmdTextImage holds three equal cells side by side, and (width - cellWidth) >> 1 centres
		// one cell in the button, because >> binds more loosely than minus.
		int ixOff = width - GameUiHelper.cmdTextImage.getWidth() / 3 >> 1;
		if (mid != -1) {
			Input.areaA = width;
			queqeButtonBackground(10, y, width, fh);
			// softKeyIcons[mid] chooses which of the three cells is shown.
			if (mid < GameUiHelper.softKeyIcons.length)
				drawRegionFlags(g, GameUiHelper.cmdTextImage, GameUiHelper.softKeyIcons[mid] * GameUiHelper.cmdTextImage.getWidth() / 3, 0, GameUiHelper.cmdTextImage.getWidth() / 3, GameUiHelper.cmdTextImage.getHeight(), ixOff + 10, iy, false, false);
		}
		// Stores the button width in Input.areaB and sets Input.tapped on every draw.
		Input.areaB = width;
		queqeButtonBackground(size, y, width, fh);
		if (1 < GameUiHelper.softKeyIcons.length)
			drawRegionFlags(g, GameUiHelper.cmdTextImage, GameUiHelper.softKeyIcons[1] * GameUiHelper.cmdTextImage.getWidth() / 3, 0, GameUiHelper.cmdTextImage.getWidth() / 3, GameUiHelper.cmdTextImage.getHeight(), ixOff + size, iy, false, false);
		Input.tapped = true;
	}

	public static void drawBottomLabels(String mid, String right, Graphics g) {
		// Text version of the soft-key bar. mid starts at x = 10 and right ends 10 pixels from the
		// right edge. Each width, text width plus 12, is stored in Input.
		int y = GameUiHelper.screenHeight - 36 + (36 - GameUiHelper.cellWidth) / 2 + 2;
		if (mid != null) {
			drawLeftButton(10, y, mid, g, (byte) 0);
			Input.areaA = GameUiHelper.smallFont.stringWidth(mid) + 12;
		}
		if (right != null) {
			drawLeftButton(GameUiHelper.screenWidth - 10, y, right, g, (byte) 1);
			Input.areaB = GameUiHelper.smallFont.stringWidth(right) + 12;
		}
		Input.tapped = true;
	}

	// --- 对话框按钮 ---
	public static void drawLeftButton(int x, int y, String msg, Graphics g, byte align) {
		// The button width is the smallFont text width plus 12.
		drawButtonBox(msg, x, y, GameUiHelper.smallFont.stringWidth(msg) + 12, g, align);
	}

	public static void drawRightButton(int x, int y, String msg, Graphics g, byte align) {
		// Works like drawLeftButton but is never narrower than 72 pixels.
		int min_width = 72;
		int msg_width = GameUiHelper.smallFont.stringWidth(msg) + 12;
		if (msg_width < min_width)
			msg_width = min_width;
		drawButtonBox(msg, x, y, msg_width, g, align);
	}

	public static void drawDualButtons(int y, int width, String left, String right, Graphics g) {
		// Draws one or two buttons on row y and records their hit boxes in Input: slotA and slotB
		// hold the left button's x and width, slotC and slotE the right button's, and slotD the
		// row. With both labels, the buttons sit interval pixels in from each side of a width-wide
		// box centred on centerX. interval is 5 character widths, or 7 when width exceeds 14. A
		// single label is centred. With both null nothing is drawn, but slotD is still set.
		Input.slotD = y;
		int x1 = 0, x2 = 0;
		if (null != right && null != left) {
			int interval = GameUiHelper.charWidth * 5;
			if (width > GameUiHelper.charWidth * 14)
				interval = GameUiHelper.charWidth * 7;
			x1 = GameUiHelper.centerX - width / 2 + interval;
			x2 = GameUiHelper.centerX + width / 2 - interval;
			// The left button uses align 1, so it ends just left of x1; the right button starts at
			// x2.
			drawRightButton(x1, y, left, g, (byte) 1);
			// The recorded width, text plus 40, is larger than the drawn width of text plus 12 (or
			// 72).
			Input.slotB = GameUiHelper.smallFont.stringWidth(left) + 12 * 3 + 4;
			Input.slotA = x1 - Input.slotB;
			drawRightButton(x2, y, right, g, (byte) 0);
			Input.slotE = GameUiHelper.smallFont.stringWidth(right) + 12 * 3 + 4;
			Input.slotC = x2;
			Input.longPressed = true;
		} else if (null != right || null != left) {
			drawRightButton(GameUiHelper.centerX, y, left == null ? right : left, g, (byte) 2);
			Input.slotB = GameUiHelper.smallFont.stringWidth(left == null ? right : left) + 12;
			Input.slotA = GameUiHelper.centerX - (Input.slotB >> 1);
			Input.longPressed = true;
		}
	}

	private static void drawButtonBox(String text, int x, int y, int width, Graphics g, byte align) {
		int px = x;
		y -= 1;
		int fh = GameUiHelper.cellWidth;
		// align 1 puts the box left of x, ending 2 pixels short and starting no further left than
		// x = 6. align 2 centres it on x shifted 2 pixels right. Any other value starts it at x.
		// The text is drawn outlined (mode 1).
		if (align == 1) {
			px = x - width - 2;
			if (px < 6)
				px = 6;
		} else if (align == 2)
			px = x - (width >> 1) + 2;
		queqeButtonBackground(px, y, width, fh);
		drawOutlinedText(g, text, px + (width >> 1), y + 1, GameUiHelper.topCenter, 0x233E49, 0xFFF799, 1);
	}

	// --- 顶部/中/底栏 ---
	public static void drawTopBar(String m_info, Graphics g) {
		// Full-screen layout: a 28-pixel header (tile 38), body fill (tile 6) and a 32-pixel
		// footer (tile 33), with the title centred in the header.
		int width = GameUiHelper.screenWidth;
		int height = GameUiHelper.screenHeight;
		UiImages.getInstance().drawTile((byte) 38, 0, 0, width, 28);
		UiImages.getInstance().drawTile((byte) 6, 0, 28, width, height - 28);
		UiImages.getInstance().drawTile((byte) 33, 0, height + 0 - 32, width, 32);
		drawText(m_info, 0 + (width >> 1), 3, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
	}

	public static void drawMidBar(String m_info, Graphics g) {
		// Draws a 460-wide panel from listStartX with tile 39 in two pieces, 36 high at y 1 and
		// then 282 high at y 35, plus a centred title.
		int startX = GameUiHelper.listStartX;
		UiImages.getInstance().drawTile((byte) 39, startX, 1, 460, 36);
		UiImages.getInstance().drawTile((byte) 39, startX, 35, 460, 282);
		drawText(m_info, startX + 230, 5, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
	}

	public static void drawTitleBar(String title, Graphics g) {
		int startX = GameUiHelper.listStartX;
		// Draws the same panel at slightly different heights, plus four ornaments. decorationImage
		// is flipped vertically at the top-left and mirrored at the bottom-right;
		// sideOrnamentImage is plain on the left and rotated 180° on the right.
		UiImages.getInstance().drawTile((byte) 39, startX, 1, 460, 34);
		UiImages.getInstance().drawTile((byte) 39, startX, 32, 460, 282);
		drawRegionFlags(g, GameUiHelper.decorationImage, 0, 0, 78, 41, startX + 5, 37, false, true);
		drawRegionFlags(g, GameUiHelper.decorationImage, 0, 0, 78, 41, startX + 460 - 83, 268, true, false);
		drawImageRegionFlip(g, GameUiHelper.sideOrnamentImage, startX + 10, 113, false, false);
		drawImageRegionFlip(g, GameUiHelper.sideOrnamentImage, startX + 460 - 40, 127, true, true);
		drawText(title, startX + 230, 7, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
	}

	public static void drawBottomText(String m_str, Graphics g) {
		// Uses the standard 460×310 header box at listStartX.
		drawHeaderBox(g, m_str, GameUiHelper.listStartX, 4, 460, 310);
	}

	public static void drawTitleWithBar(Graphics g, String m_info, int index) {
		drawHeaderBox(g, m_info, GameUiHelper.listStartX, 4, 460, 310);
		// Adds a 2-pixel vertical line (tile 31), 220 high from y 52, at index pixels from the
		// panel's left edge.
		UiImages.getInstance().drawTile((byte) 31, GameUiHelper.listStartX + index - 1, 52, 2, 220);
	}

	public static void drawHeaderBox(Graphics g, String m_info, int x, int y, int width, int height) {
		// Header (boxSize tall), body and a 32-pixel footer together fill exactly height; height
		// 310 gives a 250-pixel body.
		UiImages.getInstance().drawTile((byte) 11, x, y, width, boxSize);
		UiImages.getInstance().drawTile((byte) 32, x, y + boxSize, width, height - boxSize - 32);
		UiImages.getInstance().drawTile((byte) 34, x, y + height - 32, width, 32);
		drawText(m_info, x + (width >> 1), y + 3, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
	}

	public static void drawHeaderBoxAdaptive(Graphics g, String m_info, int x, int y, int width, int height) {
		// Narrower than the screen, it draws a header, a body of height - boxSize and a footer
		// below y + height, so the box is 32 pixels taller than height. At full width it draws the
		// header and a plain body with no footer.
		if (width < GameUiHelper.screenWidth) {
			UiImages.getInstance().drawTile((byte) 11, x, y, width, boxSize);
			UiImages.getInstance().drawTile((byte) 32, x, y + boxSize, width, height - boxSize);
			UiImages.getInstance().drawTile((byte) 34, x, y + height, width, 32);
		} else {
			UiImages.getInstance().drawTile((byte) 38, x, y, width, boxSize);
			UiImages.getInstance().drawTile((byte) 6, x, y + boxSize, width, height - boxSize);
		}

		drawText(m_info, x + (width >> 1), y + 3, GameUiHelper.topCenter, -1, Colors.HEADER_TEXT, g);
	}

	// --- 底栏文字按钮 ---
	public static final void drawCenteredButton(String m_info, int x, int y, int width, Graphics g, boolean adaptiveTextOffset) {
		// The background is 8 pixels taller than a text line.
		queqeButtonBackground(x, y, width, GameUiHelper.cellWidth + 8);
		int centerx = x + width / 2;
		// With adaptiveTextOffset the text uses SUBTITLE; otherwise colour -1, which setColor
		// turns into white. The outline colours have no effect here because drawText uses mode 0.
		if (adaptiveTextOffset)
			drawText(m_info, centerx, y, GameUiHelper.topCenter, Colors.LABEL_TEXT, Colors.SUBTITLE, g);
		else
			drawText(m_info, centerx, y, GameUiHelper.topCenter, 0x73D3C8, -1, g);
	}

	private static void queqeButtonBackground(int x, int y, int width, int height) {
		// Three looks. With neither SkinConfig.altButtons nor MainCanvas.active set, it uses tile
		// 16 for buttons below y 282 and tile 14 otherwise. Otherwise it draws tile 41 taller
		// (from y - 6, 50 high) while the pointer is inside the button, and tile 40 (from y - 4,
		// 33 high) when it is not.
		if (!SkinConfig.altButtons && !MainCanvas.active) {
			if (y > 282) {
				UiImages.getInstance().drawTile((byte) 16, x, y, width, height);
			} else {
				UiImages.getInstance().drawTile((byte) 14, x, y, width, height);
			}
		} else if (Input.contains(x, Input.pointerX, y, Input.pointerY, width, height)) {
			UiImages.getInstance().drawTile((byte) 41, x, y - 6, width, 50);
		} else {
			UiImages.getInstance().drawTile((byte) 40, x, y - 4, width, 33);
		}
	}

	public static void drawDialogButtonsBoth(String left, String right, Graphics g) {
		// Paints the footer bar, then only the right-hand button. That button's box goes into
		// Input.slotC and slotE, the row into slotD, and longPressed is set.
		int y = GameUiHelper.screenHeight - bottomBarHeight;
		int width = GameUiHelper.screenWidth;
		int x = 0;
		int height = bottomBarHeight;
		// 左键文字不绘制
		String leftText = null;
		UiImages.getInstance().drawTile((byte) 33, x, y, width, height);
		// Buttons sit 3 pixels below the top of the bar.
		y += 3;
		Input.slotD = y;
		if (leftText != null) {
			int tx = 3;
			int buttonWidth = GameUiHelper.smallFont.stringWidth(leftText) + 20;
			queqeButtonBackground(tx, y, buttonWidth, height);
			drawText(leftText, 3 + 10, y + (height - GameUiHelper.cellWidth >> 1), 20,
					Colors.LABEL_TEXT, Colors.SUBTITLE, g);
			Input.slotA = 0;
			Input.slotB = buttonWidth;
			Input.longPressed = true;
		}
		if (right != null) {
			// The box is text width plus 20, so its right edge lands 3 pixels short of the screen
			// edge. The text is right-anchored 13 pixels from that edge.
			int tx = width + x - GameUiHelper.smallFont.stringWidth(right) - 23;
			int buttonWidth = GameUiHelper.smallFont.stringWidth(right) + 20;
			queqeButtonBackground(tx, y, buttonWidth, height);
			drawText(right, width + x - 10 - 3, y + (height - GameUiHelper.cellWidth >> 1), Graphics.TOP | Graphics.RIGHT,
					Colors.LABEL_TEXT, Colors.SUBTITLE, g);
			Input.slotE = buttonWidth;
			Input.slotC = tx;
			Input.longPressed = true;
		}
	}

	// --- 其他 ---
	public static void drawInfoButton(Graphics g, String m_info, int x, int y, int width, int height, boolean online) {
		// In touch mode the hover background works as in queqeButtonBackground, but the hover tile
		// is also 15 pixels wider and starts 8 pixels further left. Otherwise tile 14 is used, and
		// online chooses between SUBTITLE and white text.
		if (MainCanvas.active) {
			if (Input.contains(x, Input.pointerX, y, Input.pointerY, width, height))
				UiImages.getInstance().drawTile((byte) 41, x - 8, y - 12, width + 15, 50);
			else
				UiImages.getInstance().drawTile((byte) 40, x, y - 4, width, 33);
			drawText(m_info, x + (width / 2), y, GameUiHelper.topCenter, Colors.LABEL_TEXT,
					Colors.SUBTITLE, g);
		} else {
			UiImages.getInstance().drawTile((byte) 14, x, y, width, height);
			if (online)
				drawText(m_info, x + (width / 2), y, GameUiHelper.topCenter, Colors.LABEL_TEXT,
						Colors.SUBTITLE, g);
			else
				drawText(m_info, x + (width / 2), y, GameUiHelper.topCenter, 0x73D3C8, -1, g);
		}
	}

	public static void drawSmallCenteredText(String m_info, Graphics g, int centerx, int py) {
		// A negative centerx falls back to the screen centre. The 60-wide button lies in the band
		// starting at y 282, and Input.swipeActive is set.
		if (centerx < 0)
			centerx = GameUiHelper.centerX;
		queqeButtonBackground(centerx - 30, 286, 60, GameUiHelper.cellWidth);
		// Anchor 17 is TOP | HCENTER; the text is centred vertically in a 32-pixel band starting
		// at y 282.
		drawText(m_info, centerx, 282 + (32 - GameUiHelper.cellWidth) / 2, 17, -1, 0x73D3C8, g);
		Input.swipeActive = true;
	}

	public static void drawCenterBottom(String m_info, Graphics g) {
		// Same as drawSmallCenteredText at the screen centre, with the background two pixels
		// higher.
		queqeButtonBackground(GameUiHelper.centerX - 30, 284, 60, GameUiHelper.cellWidth);
		drawText(m_info, GameUiHelper.centerX, 282 + (32 - GameUiHelper.cellWidth) / 2, 17, -1, 0x73D3C8, g);
		Input.swipeActive = true;
	}

	public static void drawBottomCenterText(String m_info, Graphics g) {
		// 100-wide button near the bottom edge. Anchor 33 is BOTTOM | HCENTER, so the text ends 2
		// pixels above the screen bottom.
		queqeButtonBackground(GameUiHelper.centerX - 50, GameUiHelper.screenHeight - 30, 100, GameUiHelper.cellWidth);
		drawText(m_info, GameUiHelper.centerX, GameUiHelper.screenHeight - 2, 33, -1, 0x73D3C8, g);
		Input.swipeActive = true;
	}

	public static void drawImageIfNotNull(Graphics g, Image img, int px, int py, int anchor) {
		if (img != null)
			g.drawImage(img, px, py, GameUiHelper.topLeft);
	}

	public static void drawItemIcon(int x, int y, short itemIcon, Graphics g) {
		// itemIcon -1 draws an empty 10×10 box. Any other value passes its low nibble and the next
		// nibble to actionMenu.drawFrame, so 0x23 gives 3 and 2.
		if (itemIcon == -1) {
			g.setColor(Colors.BORDER);
			g.drawRect(x, y, 10, 10);
			return;
		}
		GameUiHelper.actionMenu.drawFrame(g, itemIcon & 0xF, (itemIcon >> 4) & 0xF, x, y, false, false);
	}

	public static void drawSkillIcon(int x, int y, int skillIndex, Graphics g) {
		// levelTable maps the index to a 16-pixel column of skillIconImage (the shift by 4
		// multiplies by 16). -1 in either place draws nothing.
		if (skillIndex == -1 || GameConstants.levelTable[skillIndex] == -1)
			return;
		drawImageClipped(GameUiHelper.skillIconImage, x, y, GameConstants.levelTable[skillIndex] << 4, 0, 16, 16, g);
	}

	public static void queueOp27(int x, int y) {
        UiImages.getInstance().drawTile((byte) 27, x, y, 28, 28);
	}

	public static void drawSelectedCell(int x, int y, Graphics g, byte color) {
		// Fills a 16×16 square in palette[5] and outlines it twice in palette[6], one pixel inside
		// the cell origin.
		g.setColor(GameUiHelper.palette[5]);
		g.fillRect(x + 1, y + 1, 16, 16);
		g.setColor(GameUiHelper.palette[6]);
		g.drawRect(x + 1, y + 1, 16, 16);
		g.drawRect(x + 2, y + 2, 14, 14);
	}

	public static void queueOp4(int x, int y) {
        UiImages.getInstance().drawTile((byte) 4, x, y, 28, 28);
	}

	public static void drawCellIcon(int x, int y, Graphics g) {
		UiPainter.queueOp4(x, y);
	}

	public static final void drawBlinkIcon(int x, int y, Graphics g) {
		// Switches every three frames between blinkImageOn and grayCircleImage, centred in an
		// ItemGrid.cellSize cell.
		if (GameApp.frameCounter % 6 < 3)
			g.drawImage(GameUiHelper.blinkImageOn, x + ItemGrid.cellSize / 2, y + ItemGrid.cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
		else
			g.drawImage(GameUiHelper.grayCircleImage, x + ItemGrid.cellSize / 2, y + ItemGrid.cellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawTimerClock(long offset, Graphics g, int x, int y) {
		// Converts milliseconds to hh:mm:ss and draws it after alertIcon in 5-pixel digits. Each
		// two-digit field takes 10 pixels plus a 2-pixel gap, and each colon is two 2×2 dots.
		// 3725000 ms is 3725 s, drawn as 01:02:05. Hours are not reduced, so 100 hours or more
		// take three digits. Negative values draw nothing.
		if (offset < 0) {
			return;
		}
		int timeSec = (int) (offset / 1000);
		int seconds = timeSec % 60;
		int minutes = (timeSec / 60) % 60;
		int hours = (timeSec / 60) / 60;
		g.setColor(0x000000);
		g.drawImage(ItemRow.alertIcon, x, y - 1, 0);
		x += 10;
		drawDigits(x, y, hours < 10 ? "0" + hours : "" + hours, g);
		x += 12;
		g.fillRect(x, y + 1, 2, 2);
		g.fillRect(x, y + 4, 2, 2);
		x += 5;
		drawDigits(x, y, minutes < 10 ? "0" + minutes : "" + minutes, g);
		x += 12;
		g.fillRect(x, y + 1, 2, 2);
		g.fillRect(x, y + 4, 2, 2);
		x += 5;
		drawDigits(x, y, seconds < 10 ? "0" + seconds : "" + seconds, g);
	}

	public static void drawCountdown(long time, Graphics g, int px, int py) {
		// The remaining time is cast to int, so a target more than about 24.8 days away overflows.
		// A time already passed shows 00:00:00.
		int offset = (int) (time - ImageLoader.now());
		if (offset <= 0) {
			drawTimerClock(0, g, px, py);
			return;
		}
		// 最后十秒闪烁
		if (offset <= 10000) {
			// Drawn on one frame in three and hidden on the other two.
			if (GameApp.frameCounter % 3 != 0)
				return;
		}
		drawTimerClock(offset, g, px, py);
	}

	public static void drawMessage(Graphics g, String info) {
		// Shows a message box with no buttons.
		drawOkCancelDialog(g, info, null, null);
	}

	public static void drawMessage3(Graphics g, String info, String confirm, String cancel) {
		drawOkCancelDialog(g, info, confirm, cancel);
	}

	private static int drawStringLines(Graphics g, String[] msg, int centerx, int y) {
		// A single line is centred on GameUiHelper.centerX whatever centerx is, while several
		// lines are left-aligned at centerx. Returns the y after the last line, or 0 when msg is
		// null.
		if (msg == null)
			return 0;
		int lineHeight = GameUiHelper.cellWidth;
		int lines = msg.length;
		if (lines == 1) {
			drawText(msg[0], GameUiHelper.centerX, y, GameUiHelper.topCenter, -1, Colors.PANEL_TEXT, g);
			y += lineHeight;
			return y;
		}
		for (int i = 0; i < lines; i++) {
			drawText(msg[i], centerx, y, GameUiHelper.topLeft, -1, Colors.PANEL_TEXT, g);
			y += lineHeight;
		}
		return y;
	}

	public static void drawOkCancelDialog(Graphics g, String info, String left, String right) {
		// Sizes the dialog from info's character count: charWidth per character plus 10, capped at
		// screenWidth - 160. It is widened to fit both labels when two are given and it is
		// narrower than 13 characters, and it is never narrower than centerX. Height is the
		// wrapped line count plus one line, half a line more, and a button row if any button is
		// given. The box is centred, and drawDualButtons places the buttons. Empty info draws
		// nothing.
		if (StringUtil.isEmpty(info))
			return;
		int width = info.length() * GameUiHelper.charWidth + 10;
		if (width > GameUiHelper.screenWidth - 160)
			width = GameUiHelper.screenWidth - 160;
		else
			width = info.length() * GameUiHelper.charWidth + 10;
		if (left != null && right != null && width < 13 * GameUiHelper.charWidth)
			width = GameUiHelper.charWidth * (left.length() + right.length() + 4 * 2 + 1);
		if (width < GameUiHelper.centerX)
			width = GameUiHelper.centerX;
		int x = (GameUiHelper.screenWidth - width) >> 1;
		int fh = GameUiHelper.cellWidth;
		String[] msg = StringUtil.wrap(info, width - 10);
		int height = (msg.length + 1) * fh + (fh >> 1);
		// The non-short-circuit | gives the same result as || here, because both sides are plain
		// comparisons.
		if (left != null | right != null)
			height += fh + 2;
		int y = (GameUiHelper.screenHeight - height) >> 1;
		queueFillRectSized(x, y, width, height);
		y += fh >> 1;
		y = drawStringLines(g, msg, x + 8, y);
		y += fh >> 1;
		drawDualButtons(y, width, left, right, g);
	}

	public static void drawListDialog(Graphics g, ListModel menu, String soft1, String soft2) {
		int fh = GameUiHelper.cellWidth;
		// menu.getLineOffset() is called before the null check, so menu must not be null.
		int height = fh * (menu.getLineOffset() + 2) + (fh >> 1);
		if (menu != null) {
			int m_height = fh * (menu.getLineOffset() + 2) + (fh >> 1);
			// The panel is at x 80, screenWidth - 160 wide and centred vertically. The list fills
			// getLineOffset() rows starting one line below the top.
			queueFillRectSized(80, (GameUiHelper.screenHeight - height) >> 1, GameUiHelper.screenWidth - 160, m_height);
			int y = ((GameUiHelper.screenHeight - height) >> 1) + fh;
			menu.draw(GameUiHelper.centerX, y, 0, menu.getLineOffset(), g, -1, true);
			y += (menu.getLineOffset() * fh) + ((fh >> 1) - 5);
			drawDualButtons(y, GameUiHelper.screenWidth - 160, soft1, soft2, g);
		}
	}

	public static void drawDialogByType(Graphics g, String msg, byte dialogType) {
		// Types 0, 1 and 3 show OK only, back only, and both; any other value draws nothing.
		switch (dialogType) {
		case 0:
			drawOkCancelDialog(g, msg, "确定", null);
			break;
		case 1:
			drawOkCancelDialog(g, msg, null, "返回");
			break;
		case 3:
			drawOkCancelDialog(g, msg, "确定", "返回");
			break;
		}
	}

	public static void drawEnergyBar(Graphics g, int value) {
		// Draws an 85-pixel bar centred on centerX at centerY, with end caps from the two 10×9
		// halves of barCapImage. value % 10 moves two barFlowImage highlights 8 pixels per step:
		// one goes right from the left end, and a mirrored one goes left from the right end, both
		// clipped to the bar. The clip is reset to the full screen afterwards.
		int frame = value % 10;
		int startX = GameUiHelper.centerX - 42;
		int endX = GameUiHelper.centerX + 42;
		int len = 85;
		g.setColor(0x2C2831);
		g.fillRect(startX, GameUiHelper.centerY, len, 9);
		g.setColor(0x0376C2);
		g.fillRect(startX, GameUiHelper.centerY + 1, len, 7);
		g.setColor(0x1C1404);
		g.fillRect(startX - 3, GameUiHelper.centerY + 2, len + 6, 5);
		drawRegionRaw(g, GameUiHelper.barCapImage, 0, 0, 10, 9, 0, startX - 10, GameUiHelper.centerY, GameUiHelper.topLeft);
		drawRegionRaw(g, GameUiHelper.barCapImage, 10, 0, 10, 9, 0, startX + len, GameUiHelper.centerY, GameUiHelper.topLeft);
		g.setClip(startX, GameUiHelper.centerY, len, 9);
		// 流光从两端相向移动
		g.drawImage(GameUiHelper.barFlowImage, startX - 11 + (frame << 3), GameUiHelper.centerY + 2, GameUiHelper.topLeft);
		drawImageRegionFlip(g, GameUiHelper.barFlowImage, endX - 5 - (frame << 3), GameUiHelper.centerY + 2, true, false);
		endClipRegion(g);
	}

	public static void drawLabelBar(int width, int y, Graphics g) {
		// width is the filled length. Tile 35 is drawn the full loadTotal long but clipped to
		// width pixels. The frame (tile 26) is then drawn with the clip reset, 5 pixels wider on
		// each side.
		int start = GameUiHelper.centerX - loadTotal / 2;
		g.setClip(start, y + 3, width, 7);
		UiImages.getInstance().drawTile((byte) 35, start, y + 3, loadTotal, 7);
		g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
		UiImages.getInstance().drawTile((byte) 26, start - 5, y, loadTotal + 10, 12);
	}

	public static void drawProgressBar(int width, int y, Graphics g, int clipX) {
		// Works like drawLabelBar, but the bar and frame are fixed at 180 and 190 pixels.
		int x = GameUiHelper.centerX - loadTotal / 2;
		g.setClip(x, y + 3, width, 7);
		UiImages.getInstance().drawTile((byte) 35, x, y + 3, 180, 7);
		g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
		UiImages.getInstance().drawTile((byte) 26, x - 5, y, 190, 12);
	}

	public static void drawLoadingScreen(Graphics g) {
		// Paints the full loading screen and advances loadProgress by one every fourth call until
		// it reaches loadTotal.
		if (loadingImage == null)
			loadingImage = ImageLoader.loadImage("/loading2.png");
		g.setColor(0x1F4253);
		g.fillRect(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
		Image m_icon = GameUiHelper.yunwenImage;
		int p_width = GameUiHelper.screenWidth - 2;
		int p_height = GameUiHelper.frameHeight;
		// The four corner ornaments come from one image drawn with Sprite mirror and flip
		// transforms.
		if (m_icon != null) {
			int i_width = m_icon.getWidth();
			int i_height = m_icon.getHeight();
			// 四角装饰，通过镜像与翻转得到
			drawRegionFlags(g, m_icon, 0, 0, i_width, i_height, 1, 20, false, false);
			drawRegionFlags(g, m_icon, 0, 0, i_width, i_height, 1, 20 + p_height - i_height, false, true);
			drawRegionFlags(g, m_icon, 0, 0, i_width, i_height, p_width + 1 - i_width, 20, true, false);
			drawRegionFlags(g, m_icon, 0, 0, i_width, i_height, p_width + 1 - i_width, 20 + p_height - i_height, true, true);
		}

		drawHeaderFooter(g);
		int y1 = GameUiHelper.screenHeight - 70;
		// 进度条
		drawLabelBar(loadProgress, y1, g);
		// loadingTick cycles 0, 1, 2, 3 and progress grows only on 3, so a full bar takes 178 * 4
		// = 712 calls.
		if (++loadingTick > 3)
			loadingTick = 0;
		if (loadProgress < loadTotal && loadingTick == 3)
			loadProgress += 1;
		String txt = "读取中";
		// The number of dots cycles 0 to 3 with progress.
		int dots = loadProgress % 4;
		for (int i = 0; i < dots; i++)
			txt += ".";
		// 89 of 178 gives 50. The result never exceeds 100, so the byte cast keeps it intact.
		byte percent = (byte) (loadProgress * 100 / loadTotal);
		String per = "" + percent + '%';
		per = per.trim();
		int centerx = GameUiHelper.centerX;
		int y2 = GameUiHelper.screenHeight - 50 - (GameUiHelper.cellWidth << 1);
		// The text block is centred by half the width of a sample with three dots and a two-digit
		// percent. The percent is placed after the width of the three-dot text, so it stays put
		// while the dots change.
		int w1 = StringUtil.width("读取中...10%") >> 1;
		int w2 = StringUtil.width("读取中...");
		int x2 = centerx - w1;
		drawText(txt, x2, y2, 20, -1, 0x73D3C8, g);
		drawText(per, x2 + w2, y2, 20, -1, 0x73D3C8, g);
	}

	public static void releaseLoadingImage() {
		// Drops only this class's reference; loadProgress keeps its value.
		loadingImage = null;
	}

	// 以点分隔的数字串，点取自小数字图
	public static void drawDottedDigits(int x, int y, Graphics g) {
		// Positions are absolute, starting at x = 10. The dot is a 3×2 piece of normalNumImage at
		// (51, 5), placed 5 pixels down so it sits at the bottom of the digits.
		drawNumber(10, y, 1, g);
		drawImageClipped(GameUiHelper.normalNumImage, 15, y + 5, 51, 5, 3, 2, g);
		drawNumber(18, y, 0, g);
		drawNumber(23, y, 2, g);
		drawImageClipped(GameUiHelper.normalNumImage, 28, y + 5, 51, 5, 3, 2, g);
		drawNumber(31, y, 0, g);
		drawNumber(36, y, 2, g);
		drawImageClipped(GameUiHelper.normalNumImage, 41, y + 5, 51, 5, 3, 2, g);
		drawNumber(46, y, 120418, g);
	}

	public static void drawListBox(int x, int width, int py, String[] msg, int offset, Graphics g, boolean adaptiveTextOffset, byte minRows, String header) {
		// Shows at most minRows items and scrolls so offset becomes the bottom row once it passes
		// the first page: 10 items, minRows 4 and offset 6 show items 3 to 6. Empty items are
		// replaced by header. The selected row is white and the others are 0xDA9F43. With
		// adaptiveTextOffset set, a divider marks the selection, a scrollbar is drawn at the
		// right, and the visible area is written to Input.
		int size = msg.length;
		byte startY = 0;
		byte endIndex = 0;
		if (size > minRows) {
			if (offset + 1 > minRows) {
				startY = (byte) (offset + 1 - minRows);
				endIndex = (byte) (startY + minRows);
			} else
				endIndex = minRows;
		} else {
			endIndex = (byte) size;
		}
		for (int i = startY; i < endIndex; i++) {
			String item = (StringUtil.isEmpty(msg[i])) ? header : msg[i];
			if (offset == i) {
				if (adaptiveTextOffset)
					drawDivider(x + 3, py + (i - startY) * GameUiHelper.cellWidth, width - 14, GameUiHelper.cellWidth);
				drawText(item, x + 5, py + (i - startY) * GameUiHelper.cellWidth, GameUiHelper.topLeft, 0, 0xFFFFFF, g);
			} else {
				drawText(item, x + 5, py + (i - startY) * GameUiHelper.cellWidth, GameUiHelper.topLeft, 0, 0xDA9F43, g);
			}
		}
		if (adaptiveTextOffset) {
			drawScrollBar(size, minRows, offset, x + width, py, minRows * GameUiHelper.cellWidth, g);
			Input.firstVisible = startY;
			Input.listH = (short) ((endIndex - startY) * GameUiHelper.cellWidth);
			Input.listX = (short) x;
			Input.listY = (short) py;
			Input.listW = (short) width;
		}
	}

	public static void drawSelectList(short x, short width, String title, String[] content, short m_selectedIndex, Graphics g) {
		// Wraps the title above a list box. The combined height is capped at maxVisibleRows lines,
		// and the panel is placed 30 pixels above a vertical centring on centerY.
		int numTxts = content.length;
		int height = GameUiHelper.cellWidth;
		String[] tmp = StringUtil.wrap(title, width - 10);
		int size = tmp.length;
		byte m_maxVisibleItems = GameUiHelper.maxVisibleRows;
		int listHeight;
		if (numTxts + size >= GameUiHelper.maxVisibleRows)
			listHeight = GameUiHelper.maxVisibleRows * height;
		else
			listHeight = (numTxts + size) * height;
		int py = GameUiHelper.centerY - 30 - (listHeight >> 1);
		UiImages.getInstance().drawTile((byte) 7, x, py - 5, width, listHeight + 35);
		for (int i = 0; i < tmp.length; i++)
			drawText(tmp[i], x + 5, py + 5 + i * height, GameUiHelper.topLeft, 0, 0xD8B776, g);
		drawListBox(x, width, py + size * GameUiHelper.cellWidth + 3, content, m_selectedIndex, g, true, m_maxVisibleItems, null);
		Input.holdActive = true;
	}

	public static void drawScrollListWidth(short x, short y, String[] content, byte selectItem, Graphics g, byte minRows, boolean drawScrollBar) {
		// Shows a window of rows like drawListBox, but also clamps the start so the last page is
		// full: 10 items, minRows 4 and selection 9 give items 6 to 9. The visible rows' position,
		// size and first index go to Input's region fields. The scrollbar is drawn at the right of
		// the 460-wide panel.
		int size = content.length;
		byte p_minIndex = 0;
		byte p_maxIndex = 0;
		if (size > minRows) {
			if (selectItem + 1 > minRows) {
				p_minIndex = (byte) (selectItem + 1 - minRows);
				if (p_minIndex + minRows > size)
					p_minIndex = (byte) (size - minRows);
				p_maxIndex = (byte) (p_minIndex + minRows);
			} else
				p_maxIndex = (byte) minRows;
		} else {
			p_maxIndex = (byte) size;
		}
		Input.regionX = x + 3;
		Input.regionY = y + 10;
		Input.regionW = GameUiHelper.screenWidth - x - GameUiHelper.listStartX;
		Input.cellSize = GameUiHelper.cellWidth;
		Input.regionH = (p_maxIndex - p_minIndex) * GameUiHelper.cellWidth;
		Input.regionSpare = p_minIndex;
		for (int i = p_minIndex; i < p_maxIndex; i++) {
			if (selectItem == i) {
				drawDivider(x + 3, y + 10 + (i - p_minIndex) * GameUiHelper.cellWidth, GameUiHelper.screenWidth - x - GameUiHelper.listStartX, GameUiHelper.cellWidth);
				drawText(content[i], x + 10, y + 10 + (i - p_minIndex) * GameUiHelper.cellWidth, 20, -1, 0xFFFFFF, g);
			} else
				drawText(content[i], x + 10, y + 10 + (i - p_minIndex) * GameUiHelper.cellWidth, 20, -1, 0xDA9F43, g);
		}
		drawScrollBar(size, minRows, selectItem, GameUiHelper.listStartX + 460 - 14 - 5, y + 10, minRows * GameUiHelper.cellWidth, g);
	}

	public static void drawScrollList(short x, short y, short width, String[] msg, byte offset, Graphics g, byte minRows, boolean bHighlight) {
		// 计算可见范围
		int size = msg.length;
		byte p_minIndex = 0;
		byte p_maxIndex = 0;
		if (size > minRows) {
			if (offset + 1 > minRows) {
				p_minIndex = (byte) (offset + 1 - minRows);
				if (p_minIndex + minRows > size)
					p_minIndex = (byte) (size - minRows);
				p_maxIndex = (byte) (p_minIndex + minRows);
			} else
				p_maxIndex = (byte) minRows;
		} else {
			p_maxIndex = (byte) size;
		}
		Input.regionX = x + 3;
		Input.regionY = y + 10;
		Input.regionW = width;
		Input.cellSize = GameUiHelper.cellWidth;
		Input.regionH = (p_maxIndex - p_minIndex) * GameUiHelper.cellWidth;
		Input.regionSpare = p_minIndex;
		for (int i = p_minIndex; i < p_maxIndex; i++) {
			if (offset == i && bHighlight)
				drawDivider(x + 3, y + 10 + 2 + (i - p_minIndex) * GameUiHelper.cellWidth, width + 10, GameUiHelper.cellWidth);
			// drawMarqueeRow resets the clip to the full screen after each row.
			drawMarqueeRow(g, msg[i], x + 10, y + 10 + (i - p_minIndex) * GameUiHelper.cellWidth, width, GameUiHelper.cellWidth, 5, -1, 0xDA9F43, true);
		}
		drawScrollBar(size, minRows, offset, x + width, y + 10, minRows * GameUiHelper.cellWidth, g);
	}

	// 保存当前裁剪区并设置新的裁剪区
	public static void beginClip(Graphics g, int x, int y, int w, int h) {
		clipSavedX = g.getClipX();
		clipSavedY = g.getClipY();
		clipSavedW = g.getClipWidth();
		clipSavedH = g.getClipHeight();
		g.setClip(x, y, w, h);
	}

	public static void endClip(Graphics g) {
		g.setClip(clipSavedX, clipSavedY, clipSavedW, clipSavedH);
	}

	public static void endClipRegion(Graphics g) {
		// Sets the full-screen clip, not a saved one.
		g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
	}

	public static void drawTiledBar(int x, int y, int width, int value, int max, Graphics g) {
		// Draws a dark 4-pixel track with expImage tiled over value*width/max pixels; value 30 of
		// 120 on an 80-wide bar fills 20. max 0 throws ArithmeticException.
		g.setColor(0x141414);
		g.fillRect(x, y, width, 4);
		drawTiledRegion(g, GameUiHelper.expImage, 0, 0, 19, 4, 0, x, y, value * width / max, 4);
	}

	// 每隔一段时间向下滚动一行
	public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int color, int rows) {
		// Wraps with '|' and shows rows lines from the shared scrollIndex, always at x 7. Every
		// 20th call advances the index by one. Once it reaches lines.length, which is an empty
		// page, the next advance returns it to 0. scrollTick restarts at 0 after reaching 1000.
		String[] lines = StringUtil.wrap(text, width, '|');
		drawStringList(g, lines, 7, y, color, scrollIndex, rows);
		if (scrollTick < 1000) {
			if (++scrollTick % 20 == 0) {
				if (scrollIndex < lines.length) {
					scrollIndex++;
					return;
				}
				scrollIndex = 0;
				return;
			}
		} else {
			scrollTick = 0;
		}
	}

	public static void drawHeaderFooter(Graphics g) {
		// Fills a 20-pixel top band and a 40-pixel bottom band in one colour.
		g.setColor(0x2F2C39);
		g.fillRect(0, 0, GameUiHelper.screenWidth, 20);
		g.fillRect(0, GameUiHelper.screenHeight - 40, GameUiHelper.screenWidth, 40);
	}

	public static void fillSolidRGB(int color, int x, int y, int w, int h, Graphics g) {
		// The colour is ARGB, since the image is created with alpha processing on. A new w*h
		// buffer and a new image are made on every call.
		int[] c = new int[w * h];
		for (int i = 0; i < c.length; i++)
			c[i] = color;
		// drawn as an image at x, y: MicroEmulator's drawRGB copies the pixels without blending them
		g.drawImage(Image.createRGBImage(c, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘制左右导航按钮。
	 * @param g 图形上下文
	 */
	public static final void drawNavArrows(Graphics g) {
		// Each side button has a 100×36 hit box centred on it. While the pointer is inside,
		// arrowBackSImage is drawn; otherwise arrowBackNImage is drawn at a smaller offset.
		if (Input.contains(Input.buttonRightX - 50, Input.pointerX, Input.buttonRowY - 18, Input.pointerY, 100, 36))
			drawImageRegionFlip(g, GameUiHelper.arrowBackSImage, Input.buttonRightX - 20, Input.buttonRowY - 20, false, false);
		else
			drawImageRegionFlip(g, GameUiHelper.arrowBackNImage, Input.buttonRightX - 14, Input.buttonRowY - 15, false, false);
		if (Input.contains(Input.buttonLeftX - 50, Input.pointerX, Input.buttonRowY - 18, Input.pointerY, 100, 36))
			drawImageRegionFlip(g, GameUiHelper.arrowBackSImage, Input.buttonLeftX - 20, Input.buttonRowY - 20, false, false);
		else
			drawImageRegionFlip(g, GameUiHelper.arrowBackNImage, Input.buttonLeftX - 14, Input.buttonRowY - 15, false, false);
		
		// The arrow glyph is drawn plain on the left and with transform 1, a vertical flip, on the
		// right.
		g.drawImage(GameUiHelper.arrowUpSImage, Input.buttonLeftX, Input.buttonRowY - 2, Graphics.HCENTER | Graphics.VCENTER);
		UiPainter.drawRegionRaw(g, GameUiHelper.arrowUpSImage, 0, 0, 13, 13, 1, Input.buttonRightX, Input.buttonRowY - 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawNavArrowsAlt(Graphics g) {
		// Same layout with adjusted offsets. The arrow glyph is turned with transform 4
		// (TRANS_MIRROR_ROT270) on the left and 7 (TRANS_MIRROR_ROT90) on the right.
		if (Input.contains(Input.buttonRightX - 50, Input.pointerX, Input.buttonRowY - 18, Input.pointerY, 100, 36))
			drawImageRegionFlip(g, GameUiHelper.arrowBackSImage, Input.buttonRightX - 22, Input.buttonRowY - 20, false, false);
		else
			drawImageRegionFlip(g, GameUiHelper.arrowBackNImage, Input.buttonRightX - 15, Input.buttonRowY - 15, false, false);
		if (Input.contains(Input.buttonLeftX - 50, Input.pointerX, Input.buttonRowY - 18, Input.pointerY, 100, 36))
			drawImageRegionFlip(g, GameUiHelper.arrowBackSImage, Input.buttonLeftX - 18, Input.buttonRowY - 20, false, false);
		else
			drawImageRegionFlip(g, GameUiHelper.arrowBackNImage, Input.buttonLeftX - 12, Input.buttonRowY - 15, false, false);
		
		UiPainter.drawRegionRaw(g, GameUiHelper.arrowUpSImage, 0, 0, 13, 13, 4, Input.buttonLeftX, Input.buttonRowY - 2, Graphics.HCENTER | Graphics.VCENTER);
		UiPainter.drawRegionRaw(g, GameUiHelper.arrowUpSImage, 0, 0, 13, 13, 7, Input.buttonRightX, Input.buttonRowY - 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * 绘制选择条，两端各画一段，右端为镜像。
	 */
	public static void drawSelectBar(Graphics g, int startX, int startY, int width) {
		if (null == selectBarImage)
			selectBarImage = ImageLoader.loadImage("/ui/f_s_select_bar.png");

		final int selectBarWidth = selectBarImage.getWidth();
		// 选择条高度
		final int selectBarHeight = selectBarImage.getHeight();

		int y = startY;
		// Offsets the bar by half the height difference, so a bar shorter than cellWidth is
		// centred on the row.
		if (GameUiHelper.cellWidth > selectBarHeight) {
			y = startY + ((GameUiHelper.cellWidth - selectBarHeight) >> 1);
		} else {
			y = startY + ((selectBarHeight - GameUiHelper.cellWidth) >> 1);
		}
		// The left piece ends 10 pixels before startX (anchor TOP | RIGHT). The right piece is the
		// same image mirrored, starting 10 pixels after startX + width.
		g.drawImage(selectBarImage, startX - 10, y, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(selectBarImage, 0, 0, selectBarWidth, selectBarHeight, 2, startX + width + 10, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTiledRegion(Graphics g, Image image, int posX, int posY, int imgWidth, int imgHeight, 
					int transform, int drawX, int drawY, int width, int height) {

		// Repeats one imgWidth×imgHeight source piece over width×height and crops the last column
		// and row. Width 50 with imgWidth 19 gives two full pieces and one 12-pixel piece. Every
		// piece is drawn untransformed.
		int rows = height / imgHeight;
		int cols = width / imgWidth;
		int lastWidth = 0;
		int lastHeight = 0;

		if (height % imgHeight > 0)
			lastHeight = height % imgHeight;
		if (width % imgWidth > 0)
			lastWidth = width % imgWidth;
		
		int offY = 0;
		for (int i = 0; i < rows; i++) {
			int offX = 0;
			for (int j = 0; j < cols; j++) {
				g.drawRegion(image, posX, posY, imgWidth, imgHeight, 0, drawX + offX, drawY + offY, 0);
				offX += imgWidth;
			}
			if (lastWidth > 0)
				g.drawRegion(image, posX, posY, lastWidth, imgHeight, 0, drawX + offX, drawY + offY, 0);
			offY += imgHeight;
		}
		if (lastHeight > 0) {
			int offX = 0;
			for (int j = 0; j < cols; j++) {
				g.drawRegion(image, posX, posY, imgWidth, lastHeight, 0, drawX + offX, drawY + offY, 0);
				offX += imgWidth;
			}

			if (lastWidth > 0)
				g.drawRegion(image, posX, posY, lastWidth, lastHeight, 0, drawX + offX, drawY + offY, 0);
		}
	}
	
	public static void drawDivider(int i, int y, int width, int height) {
		// The bar is 70% of width. Above 120 pixels the wide tiles are used (28 for the edges, 9
		// for the body); otherwise the narrow ones (29 and 10). Width 200 gives 140 and the wide
		// set. The lower edge is always 25 pixels below y, whatever height is.
		int barWidth = (width * 7) / 10;
		if (barWidth > 120) {
			UiImages.getInstance().drawTile((byte) 28, i, y, barWidth, 2);
			UiImages.getInstance().drawTile((byte) 9, i, y + 2, barWidth, height);
			UiImages.getInstance().drawTile((byte) 28, i, y + 22 + 3, barWidth, 2);
		} else {
			UiImages.getInstance().drawTile((byte) 29, i, y, barWidth, 2);
			UiImages.getInstance().drawTile((byte) 10, i, y + 2, barWidth, height);
			UiImages.getInstance().drawTile((byte) 29, i, y + 22 + 3, barWidth, 2);
		}
	}
	
	public static void fillRectColor(Graphics g, int startX, int startY, int width, int height) {
		int color = 0x525D51;
		g.setColor(color);
		g.fillRect(startX, startY, width, height);
	}
	
	/** 绘制带跳动效果的箭头组 */
	public static void drawArrowPair(Graphics g, int x, int centerX, int topY, int h) {
		int offset = 0;
		// Everything shifts 1 pixel on two frames out of four, so the arrows bob.
		if (GameApp.frameCounter % 4 < 2)
			offset = 1;
		final Image am = GameUiHelper.arrowImage;
		
		// 左右两侧箭头
		drawRegionFlags(g, am, 24, 9, 12, 8, centerX - 10 - 12 - 5 - offset, topY - 4, false, false);
		drawRegionFlags(g, am, 24, 9, 12, 8, centerX + 10 + 5 + offset, topY - 4, true, false);
		// 下方箭头
		drawRegionFlags(g, am, 24, 0, 12, 9, centerX - 12, topY + 5 + 1 + offset, false, false);
		drawRegionFlags(g, am, 24, 0, 12, 9, centerX, topY + 5 + 1 + offset, true, false);
	}
	
	/**
	 * 打开平台链接后退出。
	 * @param midlet GameMIDlet
	 * @param url	URL
	 */
	public static void openPlatformUrl(GameMIDlet midlet, String url) {
		// Any exception from platformRequest is ignored, and exit() runs either way.
		try {
			midlet.platformRequest(url);
		} catch (final Exception e) {
		}
		midlet.exit();
	}
	
	/**
	 * 带边框的自动换行文本，返回框下方的 y 坐标。
	 */
	public static int drawWrappedBox(Graphics g, String msg, int x, int y, int width, int extraHeight) {
		// The box height is the wrapped text plus extraHeight plus two and a half lines. The first
		// line is a title strip with an ornament at each end. The text starts half a line below
		// the strip in 0xD8B776 and is followed by a separator line.
		final int lineHeight = GameUiHelper.cellWidth;
		String[] lines = StringUtil.wrap(msg, width - 20);
		int count = lines != null ? lines.length : 0;
		int textHeight = lineHeight * count;
		int boxHeight = textHeight + extraHeight + 2 * lineHeight + (lineHeight >> 1);
		
		queueFillBox(x, y, width, lineHeight + 7);
		queueFillBox(x, y + lineHeight, width, boxHeight - lineHeight + 4);
		g.setColor(0x1F3A2C);
		g.fillRect(x + 1, y + lineHeight, width - 1, 5);
		g.setColor(0x243533);
		g.fillRect(x + 1, y + lineHeight, width - 1, 2);
		
		// 标题两端装饰
		drawImageClipped(GameUiHelper.yunwenImage, x + 1, y + 2, 0, 0, 35, 19, g);
		// The right ornament is the same image mirrored and anchored by its top-right corner.
		drawRegionRaw(g, GameUiHelper.yunwenImage, 0, 0, 35, 19, 2, x + width - 1, y + 2, GameUiHelper.topRight);
		
		int textY = y + lineHeight + (lineHeight >> 1);
		drawStringList(g, lines, x + 4, textY, 0xD8B776, 0, count);
		int lineY = textY + textHeight + (lineHeight >> 1);
		g.setColor(0x405C4D);
		g.drawLine(x + 3, lineY + 1, x + width - 6, lineY + 1);
		// Returns the y half a line below the separator.
		return lineY + (lineHeight >> 1);
	}
	
	/**
	 * 确认对话框
	 * @param g  		Graphics instance
	 * @param title 	框内文本
	 * @param msg  		框下方提示文本
	 * @param buttonNum 按钮类型
	 * @return 			按钮所在的 y 坐标
	 */
	public static int drawChoiceDialog(Graphics g, String title, String msg, byte buttonNum) {
		// Stacks the title box from drawWrappedBox, the msg lines and the buttons so they end at
		// Layout.scrollPos. height is the space for msg and the button row; h is the title part as
		// drawWrappedBox computes it. py therefore places the whole stack above scrollPos.
		final int lineHeight = GameUiHelper.cellWidth;
		final int lineHalfHeight = lineHeight >> 1;
		final int x = GameUiHelper.listStartX + 15;
		int maxLength = 430;
		String[] msgTxt = StringUtil.wrap(msg, maxLength);
		int length = (msgTxt != null) ? msgTxt.length : 0;
		int height = length * lineHeight + lineHalfHeight;
		
		// 按钮占用空间
		if (buttonNum != 1)
			height += lineHeight + lineHalfHeight;
		
		String[] txt = StringUtil.wrap(title, maxLength);
		int txtSize = (txt != null) ? txt.length : 0;
		int h = (txtSize + 2) * lineHeight + lineHalfHeight;
		int py = Layout.scrollPos - (height + h);
		int y = drawWrappedBox(g, title, x, py, 430, height);
		y = drawStringLines(g, msgTxt, x + 3, y);
		y = y + lineHalfHeight;
		
		// 0 shows only "确定" and 1 only "返回", each centred. 3 draws "确定" ending left of centre and
		// "返回" starting at centre.
		switch (buttonNum) {
		case 0:
			drawLeftButton(GameUiHelper.centerX, y, "确定", g, (byte) 2);
			break;
		case 1:
			drawLeftButton(GameUiHelper.centerX, y, "返回", g, (byte) 2);
			break;
		case 3:
			drawLeftButton(GameUiHelper.centerX, y, "确定", g, (byte) 1);
			drawLeftButton(GameUiHelper.centerX, y, "返回", g, (byte) 0);
			break;
		}

		// 记录按钮区域便于触屏操作
		final int offset = GameUiHelper.charWidth << 1;
		Input.slotD = y;
		if (buttonNum == 3) {
			Input.slotB = offset + 12;
			Input.slotA = GameUiHelper.centerX - Input.slotB;
			
			Input.slotE = offset + 12;
			Input.slotC = GameUiHelper.centerX;
			Input.longPressed = true;
		} else if (buttonNum == 0) {
			Input.slotB = offset + 12;
			Input.slotA = GameUiHelper.centerX - (Input.slotB >> 1);
			Input.longPressed = true;
		} else if (buttonNum == 1) {
			Input.slotE = offset + 12;
			Input.slotC = GameUiHelper.centerX - (Input.slotE >> 1);
			Input.longPressed = true;
		}
		
		return y;
	}

	public static void drawLabeledBox(String m_info, int x, int py, Graphics g, byte align, boolean highlighted) {
		// Draws a box sized to the text plus 12, with an inner fill inset by 3 pixels, then
		// outlined text whose outline colour changes when highlighted is set.
		int width = GameUiHelper.smallFont.stringWidth(m_info) + 12;
		queueFillBox(x, py + 1, width, GameUiHelper.cellWidth);
		queueFillRect(x + 3, py + 1 + 3, width - 5, GameUiHelper.cellWidth - 5);
		int color = 0x233E49;
		int lColor = 0xFFF799;
		if (highlighted) {
			color = 0xC75553;
		}
		drawOutlinedText(g, m_info, x + (width >> 1), py + 1, GameUiHelper.topCenter,
				 color, lColor, 1);
	}
	
}
