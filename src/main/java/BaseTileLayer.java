/*
 * Background layer that loads up to three optional blocks from a stream and paints them back to
 * front. The first is horizontal colour bands that follow the vertical scroll. The second is tiles
 * from a tile sheet, placed on the 20 by 20 grid. The third is free-placed objects from a sprite
 * sheet. load works out each object's bounding box once, so paint only has to compare boxes with
 * the view rectangle. Sheets come from ResourceCache, and release returns the sprite sheet and
 * drops the arrays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BaseTileLayer extends BaseLayer
{
	/**
	 * These are the defaults when the stream has no band block: one colour, 10 pixel bands and 30
	 * bands ahead.
	 */
	private int[] colors = { 0x64B2DE };
	
	private byte rowHeight = 10;
	
	private byte rowsAhead = 30;
	
	private short[] objectData;
	
	private SpriteSheet spriteSheet = null;
	
	public BaseTileLayer()
	{
		setTileSize(20, 20);
		setViewport(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
	}
	
	public final boolean load(InputStream stream)
	{
		int tileId;
		int count = 0;
		
		try
		{
			this.columns = StreamReader.readShort(stream);
			rows = StreamReader.readShort(stream);
			// Pixel size is based on the 20 by 20 tile size set in the constructor.
			mapWidth = this.columns * tileWidth;
			mapHeight = rows * tileHeight;
			// Each block starts with a count byte. Zero skips the block, and so does -1 at end of
			// stream.
			if ((count = stream.read()) > 0)
			{
				this.tileSheet = (SpriteSheet) ResourceCache.acquireResource((byte) 0, String.valueOf(
						StreamReader.readShort(stream)), false);
				// Three bytes per tile: the column with bit 7 as horizontal flip, the row with bit
				// 7 as vertical flip, and the frame in the low nibble with the palette in the high
				// nibble. paint decodes them.
				this.tileData = new byte[count * 3];
				ImageLoader.readFully(stream, this.tileData, count * 3);
			}
			if ((count = stream.read()) > 0)
			{
				this.spriteSheet = (SpriteSheet) ResourceCache.acquireResource((byte) 0, String.valueOf(
						StreamReader.readShort(stream)), false);
				// Seven shorts per object: anchor x, anchor y, box left, top, right and bottom,
				// then a frame word whose low byte is the frame, bit 15 the horizontal flip and
				// bit 14 the vertical flip.
				this.objectData = new short[count * 7];
				int i = 0;
				while (i < count)
				{
					tileId = i * 7;
					this.objectData[tileId] = StreamReader.readShort(stream);
					this.objectData[tileId + 1] = StreamReader.readShort(stream);
					this.objectData[tileId + 6] = StreamReader.readShort(stream);
					// frameData holds six bytes per frame record. Index 2 is width (bit 7 marks a
					// reused frame), 3 is height, and 4 and 5 are the signed draw offsets.
					tileId = (this.objectData[tileId + 6] & 0xFF) * 6;
					
					boolean isHorizontalFlipped = (this.objectData[i * 7 + 6] & 0x8000) != 0;
					boolean isVerticalFlipped = (this.objectData[i * 7 + 6] & 0x4000) != 0;
					
					int frameWidth = this.spriteSheet.frameData[tileId + 2] & 0x7F;
					int frameHeight = this.spriteSheet.frameData[tileId + 3] & 0xFF;
					
					// A flip mirrors the offset around the anchor. Example: width 16 and offset 2
					// flipped gives -15 - 2 = -17, so the box runs from x-17 to x-2.
					int offsetX = isHorizontalFlipped ? -(frameWidth - 1) - this.spriteSheet.frameData[tileId + 4]
							: this.spriteSheet.frameData[tileId + 4];
					int offsetY = isVerticalFlipped ? -(frameHeight - 1) - this.spriteSheet.frameData[tileId + 5]
							: this.spriteSheet.frameData[tileId + 5];
					this.objectData[tileId = i * 7 + 2] = (short) (this.objectData[i * 7] + offsetX);
					this.objectData[tileId + 1] = (short) (this.objectData[i * 7 + 1] + offsetY);
					// This reads slot 2, the left edge just written, so right = left + width.
					// Likewise bottom = top + height.
					this.objectData[tileId + 2] = (short) (this.objectData[i * 7 + 2] + frameWidth);
					this.objectData[tileId + 3] = (short) (this.objectData[i * 7 + 3] + frameHeight);
					
					i++;
				}
			}
			if ((count = stream.read()) > 0)
			{
				this.colors = new int[count];
				for (tileId = 0; tileId < count; tileId++)
				{
					this.colors[tileId] = StreamReader.readInt(stream);
				}
				// Band height is the map height split over the colours. Example: 400 pixels and 20
				// colours gives 20 pixel bands. The byte cast wraps heights above 127. With more
				// colours than pixels the height is 0, the next division throws, and load returns
				// false.
				this.rowHeight = (byte) (mapHeight / count);
				this.rowsAhead = (byte) (viewHeight / this.rowHeight);
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure, a truncated stream included, makes load return false. Fields set before
			// the failure keep their new values.
			e.printStackTrace();
			
			return false;
		}
	}
	
	public final void paint(Graphics g)
	{
		int tileId = this.scrollY;
		// startIndex is the band at the top of the view and firstVisibleRow is the pixel offset
		// into it. Example: scrollY 25 with 10 pixel bands gives band 2, with drawing starting at
		// y -5.
		int startIndex = tileId / this.rowHeight;
		int firstVisibleRow = tileId % this.rowHeight;
		int visibleCount = rowsAhead + 1;
		// This clamp keeps the last drawn band inside the array. With few colours startIndex can
		// go negative, and the per-row clamp below then repeats colour 0.
		if (startIndex + visibleCount > colors.length - 1)
		{
			startIndex = colors.length - visibleCount - 1;
		}
		// Draws visibleCount + 1 bands so that partly visible bands at both edges are covered.
		for (int row = 0; row <= visibleCount; row++)
		{
			int colorIdx = startIndex + row;
			if (colorIdx < 0) colorIdx = 0;
			else if (colorIdx > colors.length - 1) colorIdx = colors.length - 1;
			
			g.setColor(colors[colorIdx]);
			g.fillRect(0, row * rowHeight - firstVisibleRow, GameUiHelper.screenWidth, rowHeight);
		}
		int flags;
		int offsetX;
		if (this.tileSheet != null && this.tileSheet.isLoaded())
		{
			offsetX = 0;
			boolean isFlippedH = false;
			int count = this.tileData.length / 3;
			int idx = 0;
			int i = 0;
			while (i < count)
			{
				int tileXRaw = this.tileData[idx] & 0x7F;
				boolean isFlippedH2 = (this.tileData[idx] & 0x80) != 0;
				int tileYRaw = this.tileData[++idx] & 0x7F;
				boolean isFlippedV = (this.tileData[idx] & 0x80) != 0;
				int frame = this.tileData[++idx] & 0xF;
				int palette = (this.tileData[idx] & 0xF0) >> 4;
				idx++;
				// Only tiles whose cell lies inside the visible column and row range are drawn.
				if (tileXRaw >= this.firstColumn && tileXRaw < this.lastColumn && tileYRaw >= this.firstRow
						&& tileYRaw < this.lastRow)
				{
					int screenX = tileXRaw * tileWidth - scrollX;
					int screenY = tileYRaw * tileHeight - this.scrollY;
					this.tileSheet.drawFrame(g, frame, palette, screenX, screenY, isFlippedH2, isFlippedV);
				}
				i++;
			}
		}
		if (this.spriteSheet != null && this.spriteSheet.isLoaded())
		{
			tileId = 0;
			flags = this.objectData.length / 7;
			int frameIndex = 0;
			while (tileId < flags)
			{
				frameIndex = tileId * 7;
				// Overlap test of the precomputed box: right >= viewLeft, left <= viewRight,
				// bottom >= viewTop and top <= viewBottom.
				if (this.objectData[frameIndex + 4] >= viewLeft && this.objectData[frameIndex + 2] <= viewRight
						&& this.objectData[frameIndex + 5] >= viewTop && this.objectData[frameIndex + 3] <= viewBottom)
				{
					// Drawing uses the anchor point rather than the box corner, shifted by the
					// view origin.
					int screenX = this.objectData[frameIndex] - viewLeft;
					int screenY = this.objectData[frameIndex + 1] - viewTop;
					this.spriteSheet.drawSprite(g, this.objectData[frameIndex + 6] & 0xFF, screenX, screenY,
							(this.objectData[frameIndex + 6] & 0x8000) != 0, (this.objectData[frameIndex + 6] & 0x4000) != 0,
							(byte) 0);
				}
				tileId++;
			}
			return;
		}
	}
	
	public final void release()
	{
		super.release();
		if (this.spriteSheet != null)
		{
			// Only the sprite sheet is returned to ResourceCache here.
			ResourceCache.releaseResource(this.spriteSheet);
		}
		this.spriteSheet = null;
		this.colors = null;
		this.objectData = null;
	}
}
