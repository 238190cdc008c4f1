import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A drawable resource made of sprite-sheet parts and child sprites, whose frames are encoded byte
 * streams; it draws nothing until state reaches 3.
 */
public final class Sprite extends LoadableResource
{
	public Sprite()
	{
		// Registers under the object type so children acquired with the same type key resolve to
		// other Sprite instances.
		this.typeIndex = ResourceCache.TYPE_ANIMATION;
		this.depth = 8;
	}
	
	@Override
	public final void update()
	{
		// Releases the cache references taken in parse and drops every array so a later parse
		// starts from an empty sprite.
		super.update();
		
		if (this.parts != null)
		{
			for (int count = this.parts.length, i = 0; i < count; i++)
			{
				if (this.parts[i] != null)
				{
					// Parts are acquired under key type 0 in parse, so they must be released under
					// the same type or the cache count stays raised.
					ResourceCache.releaseByKey((byte) 0, this.parts[i].resourceName);
				}
			}
			this.parts = null;
		}
		if (this.children != null)
		{
			for (int count = this.children.length, i = 0; i < count; i++)
			{
				if (this.children[i] != null)
				{
					// Children use the object type key, matching the acquire in parse.
					ResourceCache.releaseByKey(ResourceCache.TYPE_ANIMATION, this.children[i].resourceName);
				}
			}
			this.children = null;
		}
		this.frameData = null;
		this.altFrameData = null;
		this.lookupTable = null;
		if (this.hitBoxes != null)
		{
			for (int count = this.hitBoxes.length, i = 0; i < count; i++)
			{
				if (this.hitBoxes[i] != null)
				{
					this.hitBoxes[i].header = null;
					this.hitBoxes[i].frames = null;
				}
				this.hitBoxes[i] = null;
			}
			this.hitBoxes = null;
		}
		this.frameOffsets = null;
		this.frameData = null;
		this.altFrameOffsets = null;
		this.partMap = null;
	}
		
	/**
	 * Reads two blocks with the same layout: a count byte, a short total length, count short
	 * offsets, then length bytes. A count of 0 leaves that block's arrays as they were, and an
	 * end-of-stream read of -1 is treated the same way.
	 */
	private void readFrameData(InputStream stream) throws IOException
	{
		int count;
		
		if ((count = stream.read()) > 0)
		{
			// Read per-frame data
			this.frameOffsets = new short[count];
			// The total byte length comes before the offsets, so it must be read first to keep the
			// stream aligned.
			int length = StreamReader.readShort(stream);
			for (int i = 0; i < count; i++)
			{
				this.frameOffsets[i] = StreamReader.readShort(stream);
			}
			this.frameData = new byte[length];
			ImageLoader.readFully(stream, this.frameData, length);
		}
		
		if ((count = stream.read()) > 0)
		{
			// Read the animation data
			this.altFrameOffsets = new short[count];
			int length = StreamReader.readShort(stream);
			for (int i = 0; i < count; i++)
			{
				this.altFrameOffsets[i] = StreamReader.readShort(stream);
			}
			this.altFrameData = new byte[length];
			ImageLoader.readFully(stream, this.altFrameData, length);
		}
	}
	
	/**
	 * The field order below is the file layout; reading any field out of turn shifts every later
	 * one. Modes outside 0 to 7 stop after the bounds and optional part map.
	 */
	public final boolean parse(InputStream stream) throws IOException
	{
		this.frameFormat = (byte) stream.read();
		this.mode = (byte) stream.read();		
		int temp;
		int i;
		int count;
		
		// Read the parts
		int partCount = (temp = stream.read()) & 0xF;
		this.parts = new SpriteSheet[partCount];
		for (i = 0; i < partCount; i++)
		{
			short partId;
			// An id of -1 leaves an empty slot; paint code checks each part for null before use.
			if ((partId = StreamReader.readShort(stream)) == -1)
			{
				this.parts[i] = null;
			}
			else
			{
				this.parts[i] = (SpriteSheet) ResourceCache.acquireResource((byte)0, String.valueOf(partId), false);
			}
			// One byte per part follows the id and is skipped.
			stream.read();
		}
		
		// Read the children
		int childCount = temp >> 4 & 0xF;
		this.children = new Sprite[childCount];
		for (i = 0; i < childCount; i++)
		{
			short childId = StreamReader.readShort(stream);
			// Children are acquired at parse time, but a child may still be loading when drawn, so
			// the paint code checks isLoaded first.
			this.children[i] = (Sprite) ResourceCache.acquireResource(ResourceCache.TYPE_ANIMATION, String.valueOf(childId), false);
		}
		this.pivotX = StreamReader.readShort(stream);
		this.pivotY = StreamReader.readShort(stream);
		this.boundsWidth = StreamReader.readShort(stream);
		this.boundsHeight = StreamReader.readShort(stream);
		if (this.mode == 3 || this.mode == 6)
		{
			int entryCount = stream.read();
			// Four shorts per entry, so entry e starts at e << 2; for example entry 2 starts at
			// index 8.
			this.partMap = new short[entryCount << 2];
			for (i = 0; i < entryCount; i++)
			{
				this.partMap[i << 2] = StreamReader.readShort(stream);
				this.partMap[(i << 2) + 1] = StreamReader.readShort(stream);
				this.partMap[(i << 2) + 2] = StreamReader.readShort(stream);
				this.partMap[(i << 2) + 3] = StreamReader.readShort(stream);
			}
		}
		
		if (this.mode == 0
			|| this.mode == 1
			|| this.mode == 2)
		{
			// Read the frame data for this sprite
			this.readFrameData(stream);
			
			// Only mode 2 follows the frame data with hit-box records; mode 5 does the same in the
			// other branch.
			if (this.mode == 2)
			{
				count = StreamReader.readCount(stream);
				this.hitBoxes = new PackReader[count];
				for (i = 0; i < count; i++)
				{
					PackReader newRecord = new PackReader();
					newRecord.readFrom(stream);
					this.hitBoxes[i] = newRecord;
				}
			}
			
		}
		else
		{
			if (this.mode == 3
				|| this.mode == 4
				|| this.mode == 5
				|| this.mode == 6
				|| this.mode == 7)
			{
				this.readFrameData(stream);
				
				if (this.mode == 4
					|| this.mode == 7)
				{
					// One byte is skipped before the fixed 0x50-byte lookup table, which holds
					// four bytes per slot, giving 20 slots.
					stream.read();
					this.lookupTable = new byte[0x50];
					ImageLoader.readFully(stream, this.lookupTable, 0x50);
				}
				if (this.mode == 5)
				{
					count = StreamReader.readCount(stream);
					this.hitBoxes = new PackReader[count];
					for (i = 0; i < count; i++)
					{
						PackReader newRecord = new PackReader();
						newRecord.readFrom(stream);
						this.hitBoxes[i] = newRecord;
					}
				}
			}
		}
		
		// Done
		return true;
	}
	
	// Gets the frame type of the specified animation
	public final byte getFrameType(int frameId)
	{
		// -1 means no frame. An out-of-range id is caught, and 0 is returned instead of throwing.
		if (frameId == -1)
		{
			return 0;
		}
		
		try
		{
			if (this.altFrameOffsets == null || this.altFrameData == null)
			{
				return 0;
			}
			short s = this.altFrameOffsets[frameId];
			// The frame type is the third byte of the animation record, after the two header
			// bytes.
			return this.altFrameData[s + 2];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	// Determines if this resource is ready for usage
	public final boolean isLoaded()
	{
		// Check if we are not fully loaded
		if (this.state != 3)
		{
			return false;
		}
		
		// Check if all of it's texture parts are loaded
		for (int count = this.parts.length, i = 0; i < count; i++)
		{
			if (this.parts[i] != null && !this.parts[i].isLoaded())
			{
				return false;
			}
		}
		
		// All parts are loaded, this object is ready!
		return true;
	}
	
	/**
	 * A null clip leaves the previous clip in place rather than clearing it; use resetClip to
	 * clear it.
	 */
	public final void setClip(ClipRect clip)
	{
		if (clip == null)
		{
			return;
		}
		this.clipLeft = (short) clip.left;
		this.clipTop = (short) clip.top;
		this.clipRight = (short) clip.right;
		this.clipBottom = (short) clip.bottom;
	}
	
	public final void resetClip()
	{
		// A right or bottom value of 0 disables clipping on that axis in paintFrame's tile path.
		this.clipLeft =
			this.clipRight =
			this.clipTop =
			this.clipBottom = 0;
	}
	
	/**
	 * Draws one frame. Tile formats 0 and 2 draw a grid from parts[0]. Other formats place up to
	 * 15 parts, each taking four bytes: flags, frame, offset data and Y offset. A skipped part
	 * must still advance index by the same four bytes.
	 */
	public final void paintFrame(Graphics g, int frameId, int x, int y, boolean flipX, boolean flipY, Drawable drawable, byte drawLayer, SpriteSheet[] pie)
	{
		// Determine if we're fully loaded, else return
		if (this.state != 3)
		{
			return;
		}
		// Masking keeps frame ids in 0 to 255, so a negative byte value such as -1 becomes 255 and
		// is then range-checked.
		frameId = frameId & 0xFF;
		if (frameId > this.frameOffsets.length - 1)
		{
			return;
		}
		
		// Fetch the frameData index
		int index = this.frameOffsets[frameId];
		
		// Formats other than 0 and 2 build the frame out of separate parts
		if (this.frameFormat != 0
			&& this.frameFormat != 2)
		{
			SpriteSheet newTexture;
			SpriteSheet tempTexture[] = null;
			if (drawable != null)
			{
				tempTexture = drawable.getParts();
			}
			short frameId2,
				offsetX, offsetY;
			byte partFlags;
			int partId;
			int shiftX, shiftY;
			boolean flipX2, flipY2;
			
			// Skip the two header bytes
			index++;
			index++;
			byte partCount = this.frameData[index++];
			for (int i = 0; i < partCount; i++)
			{
				// Read the part properties for this part
				partFlags = this.frameData[index++];
				partId = partFlags & 0xF;
				// The byte after the frame index holds the X offset. It is read ahead here,
				// because its top bit decides between a texture part and a child sprite in mode 4.
				short offsetData = (short) this.frameData[index + 1];
				
				if (this.mode == 4)
				{
					if ((offsetData & 0x80) == 0)
					{
						// Retrieve the texture: drawable parts win over the given parts
						newTexture = null;
						// Textures given by a caller are overridden by the drawable's own parts,
						// and this sprite's parts are used last.
						if (pie != null && partId < pie.length && pie[partId] != null)
						{
							newTexture = pie[partId];
						}
						if (tempTexture != null && partId < tempTexture.length && tempTexture[partId] != null)
						{
							newTexture = tempTexture[partId];
						}
						if (newTexture == null && partId < this.parts.length)
						{
							newTexture = this.parts[partId];
						}
						
						if (newTexture != null && newTexture.isLoaded())
						{
							// Check bounds
							if ((frameId2 = (short) (this.frameData[index++] & 0xFF)) >= 0
								&& frameId2 < newTexture.columnCount)
							{
								index++;
								// Sign and magnitude: bit 0x40 is the sign and the low six bits
								// the size, so 0x45 gives -5.
								offsetX = (short) ((offsetData & 0x40) == 0 ? offsetData & 0x3F : -(offsetData & 0x3F));
								offsetY = (short) this.frameData[index++];
								shiftX = flipX ? -offsetX : offsetX;
								shiftY = flipY ? -offsetY : offsetY;
								
								// Decode the flip status for this part
								flipX2 = (partFlags & 0x40) != 0;
								flipY2 = (partFlags & 0x80) != 0;
								
								// Apply the global sprite flip logic
								flipX2 = flipX ? !flipX2 : flipX2;
								flipY2 = flipY ? !flipY2 : flipY2;
								
								// Parts 6 and 11 are only drawn with an explicit draw layer
								if (drawLayer != -1 || partId != 6 && partId != 11)
								{
									if (drawable != null)
									{
										drawable.drawPart(g,
												newTexture, partId, frameId2,
												x + shiftX, y + shiftY,
												shiftX, shiftY,
												ImageLoader.flipFlags(flipX2, flipY2));
									}
									else
									{
										newTexture.drawSprite(g, frameId2, x + shiftX,
												y + shiftY, flipX2, flipY2, drawLayer);
									}
								}
							}
							else
							{
								index += 2;
							}
						}
						else
						{
							// Skips the frame, offset and Y bytes; the flags byte was already
							// consumed.
							index += 3;
						}
					}
					else
					{
						// The part is a child sprite, 15 refers to this sprite
						frameId2 = (short) (this.frameData[index++] & 0xFF);
						index++;
						offsetX = (short) ((offsetData & 0x40) == 0 ? offsetData & 0x3F : -(offsetData & 0x3F));
						offsetY = (short) this.frameData[index++];
						shiftX = flipX ? -offsetX : offsetX;
						shiftY = flipY ? -offsetY : offsetY;
						
						flipX2 = (partFlags & 0x40) != 0;
						flipY2 = (partFlags & 0x80) != 0;
						flipX2 = flipX ? !flipX2 : flipX2;
						flipY2 = flipY ? !flipY2 : flipY2;
						
						if (partId == 15)
						{
							// Slot 15 recurses into this sprite and passes null overrides, so the
							// caller's pie textures are not reused here.
							paintFrame(g, frameId2, x + shiftX, y + shiftY,
									flipX2, flipY2, drawable, drawLayer, null);
						}
						else if (this.children[partId].isLoaded())
						{
							this.children[partId].paintFrame(g, frameId2, x + shiftX, y + shiftY,
									flipX2, flipY2, drawable, drawLayer, pie == null ? this.parts : pie);
						}
					}
				}
				else
				{
					// Retrieve the corresponding texture data for this part
					newTexture = null;
					if (tempTexture != null && partId < tempTexture.length)
					{
						newTexture = tempTexture[partId];
					}
					if (newTexture == null && partId < this.parts.length)
					{
						newTexture = this.parts[partId];
					}
					
					// Render the part object
					if (newTexture != null && newTexture.isLoaded())
					{
						// Check bounds
						if ((frameId2 = (short) (this.frameData[index++] & 0xFF)) >= 0
							&& frameId2 < newTexture.columnCount)
						{
							// Mode 6 stores the magnitudes as unsigned bytes, up to 255, and keeps
							// the signs in flag bits 5 (X) and 4 (Y).
							if (this.mode == 6)
							{
								// Unsigned offsets with separate sign bits
								int negateX = partFlags >> 5 & 1;
								int negateY = partFlags >> 4 & 1;
								offsetX = (short) (this.frameData[index++] & 0xFF);
								offsetY = (short) (this.frameData[index++] & 0xFF);
								if (negateX == 1)
								{
									offsetX = (short) -offsetX;
								}
								if (negateY == 1)
								{
									offsetY = (short) -offsetY;
								}
							}
							else
							{
								index++;
								// Outside modes 4 and 6 the X byte is used as a plain signed
								// value.
								offsetX = offsetData;
								offsetY = (short) this.frameData[index++];
							}
							
							// Calculate render offsets
							shiftX = flipX ? -offsetX : offsetX;
							shiftY = flipY ? -offsetY : offsetY;
							
							// Decode the flip status for this part
							flipX2 = (partFlags & 0x40) != 0;
							flipY2 = (partFlags & 0x80) != 0;
							
							// Apply the global sprite flip logic
							flipX2 = flipX ? !flipX2 : flipX2;
							flipY2 = flipY ? !flipY2 : flipY2;
							
							if (drawable != null)
							{
								drawable.drawPart(g,
										newTexture, partId, frameId2,
										x + shiftX, y + shiftY,
										shiftX, shiftY,
										ImageLoader.flipFlags(flipX2, flipY2));
							}
							else
							{
								newTexture.drawSprite(g, frameId2, x + shiftX,
										y + shiftY, flipX2, flipY2, drawLayer);
							}
						}
						else
						{
							index += 2;
						}
					}
					else
					{
						index += 3;
					}
				}
			}
		}
		else
		{
			// Acquire the texture sheet
			SpriteSheet texture;
			if ((texture = this.parts[0]) == null || !texture.isLoaded())
			{
				return;
			}
			
			// Read the properties for this frame
			byte framesPerLine = this.frameData[index++];
			byte lineCount = this.frameData[index++];
			byte startColumn = this.frameData[index++];
			byte startRow = this.frameData[index++];
			
			// Loop through all tiles and draw them
			byte frameWidth = texture.frameWidth;
			byte frameHeight = texture.frameHeight;
			// Each tile cell takes three bytes (flags, frame1, frame2), so a skipped row advances
			// 3 bytes per column.
			int rowStride = framesPerLine * 3;
			int currentY = y + startRow * frameHeight;
			int startX = startColumn * frameWidth;
			for (int y2 = 0; y2 < lineCount; y2++)
			{
				// Check if the row is within the vertical zone
				if (this.clipBottom > 0
					&& (currentY <= this.clipTop - frameHeight || currentY >= this.clipBottom))
				{
					currentY += frameHeight;
					index += rowStride;
				}
				else
				{
					int offsetX = startX;
					
					// Loop through the columns we've got
					for (int x2 = 0; x2 < framesPerLine; x2++)
					{
						// When flipped, columns run leftward from x.
						int currentX = flipX ? x - offsetX : x + offsetX;
						
						// Check if the tile is even within the horizontal zone
						if (this.clipRight > 0
								&& (currentX <= this.clipLeft - frameWidth || currentX >= this.clipRight))
						{
							offsetX += frameWidth;
							index += 3;
						}
						else
						{
							short flags = this.frameData[index++];
							short frame1 = this.frameData[index++];
							short frame2 = this.frameData[index++];
							
							// Sprite 1
							if ((flags & 1) != 0)
							{
								boolean priority = (flags & 0x10) != 0;
								// The low nibble of each frame byte is the column and the high
								// nibble the row; for example 0x32 gives column 2, row 3.
								texture
										.drawFrame(g, frame1 & 0xF, (frame1 & 0xF0) >> 4,
												currentX, currentY, flipX ? !priority : priority, false);
							}
							// Sprite 2
							if ((flags & 2) != 0)
							{
								boolean priority = (flags & 0x20) != 0;
								texture
										.drawFrame(g, frame2 & 0xF, (frame2 & 0xF0) >> 4,
												currentX, currentY, flipX ? !priority : priority, false);
							}
							
							// Advance X offset
							offsetX += frameWidth;
						}
					}
					// Advance Y coordinate
					currentY += frameHeight;
				}
			}
		}
	}
	
	// Paints the frame parts whose slot bits match the given slot
	public final void paintFrameParts(Graphics g, int frameId, int x, int y, boolean flipX, boolean flipY, Drawable drawable, int drawLayer, byte partFlags)
	{
		SpriteSheet newTexture;
		SpriteSheet tempTexture[] = null;
		if (drawable != null)
		{
			tempTexture = drawable.getParts();
		}
		frameId = frameId & 0xFF;
		
		// Locate the frame
		int index;
		if (this.mode == 7)
		{
			short offset = this.frameOffsets[frameId];
			// Mode 7 frames begin with a count byte n followed by 2n bytes, then 2 header bytes.
			// For example n = 3 moves the start 9 bytes past the offset.
			index = offset + ((this.frameData[offset] << 1) + 1 + 2);
		}
		else
		{
			index = this.frameOffsets[frameId] + 2;
		}
		
		byte partCount = this.frameData[index++];
		for (int i = 0; i < partCount; i++)
		{
			// Read part properties
			byte flags;
			
			// Skip unrequested part slot
			if (((flags = this.frameData[index++]) >> 4 & 3) != drawLayer)
			{
				index += 3;
			}
			else
			{
				int partId = flags & 0xF;
				byte offsetData = this.frameData[index + 1];
				
				// Check if we should use inline data or another Sprite
				if (this.mode == 4 || this.mode == 7)
				{	
					if ((offsetData & 0x80) == 0)
					{
						newTexture = null;
						if (tempTexture != null && partId < tempTexture.length)
						{
							newTexture = tempTexture[partId];
						}
						if (newTexture == null && partId < this.parts.length)
						{
							newTexture = this.parts[partId];
						}
						
						// Render the part object
						if (newTexture != null && newTexture.isLoaded())
						{
							// Check bounds
							short frameId2;
							if ((frameId2 = (short) (this.frameData[index++] & 0xFF)) >= 0
								&& frameId2 < newTexture.columnCount)
							{
								index++;
								byte offsetX = (byte) ((offsetData & 0x40) == 0 ? offsetData & 0x3F : -(offsetData & 0x3F));
								byte offsetY = this.frameData[index++];
								
								// Calculate render offsets
								int shiftX = flipX ? -offsetX : offsetX;
								int shiftY = flipY ? -offsetY : offsetY;
								
								// Decode the flip status for this part
								boolean flipX2 = (flags & 0x40) != 0;
								boolean flipY2 = (flags & 0x80) != 0;
								
								// Apply the global sprite flip logic
								flipX2 = flipX ? !flipX2 : flipX2;
								flipY2 = flipY ? !flipY2 : flipY2;
								
								if (drawable != null)
								{
									drawable.drawPart(g,
											newTexture, partId, frameId2,
											x + shiftX,
											y + shiftY,
											shiftX,
											shiftY,
											ImageLoader.flipFlags(flipX2, flipY2));
								}
								else
								{
									newTexture.drawSprite(g, frameId2, x + shiftX,
											y + shiftY, flipX2, flipY2, (byte) 0);
								}
							}
							else
							{
								index += 2;
							}
						}
						else
						{
							index += 3;
						}
					}
					else
					{
						// The part is a child sprite, 15 refers to this sprite
						short frameId2 = (short) (this.frameData[index++] & 0xFF);
						index++;
						
						// Calculate render offsets
						byte offsetX = (byte) ((offsetData & 0x40) == 0 ? offsetData & 0x3F : -(offsetData & 0x3F));
						byte offsetY = this.frameData[index++];
						int shiftX = flipX ? -offsetX : offsetX;
						int shiftY = flipY ? -offsetY : offsetY;
						
						// Decode the flip status for this part
						boolean flipX2 = (flags & 0x40) != 0;
						boolean flipY2 = (flags & 0x80) != 0;
						
						// Apply the global sprite flip logic
						flipX2 = flipX ? !flipX2 : flipX2;
						flipY2 = flipY ? !flipY2 : flipY2;
						if (partId == 15)
						{
							paintFrame(g, frameId2, x + shiftX,
									y + shiftY,
									flipX2, flipY2, drawable, (byte) 0, null);
						}
						else
						{
							if (this.children[partId].isLoaded())
							{
								this.children[partId].paintFrame(g, frameId2, x + shiftX, y + shiftY,
										flipX2, flipY2, drawable, (byte) 0, this.parts);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws frame frameId of animation index. Each animation step takes two bytes: a frame id and
	 * a flag byte.
	 */
	public final void paintFrameAt(Graphics g, int index, int frameId, int x, int y, boolean flipX, boolean flipY, Drawable drawable, byte drawLayer)
	{
		// Fetch the total count of frames for this animation
		index = this.altFrameOffsets[index] + 2;
		byte animFrameCount = this.altFrameData[index++];
		
		// Check for frame bounds
		if (frameId < 0)
		{
			frameId = 0;
		}
		// Ids past the end wrap around, so 7 in a 5-frame animation gives frame 2. A count of 0
		// would divide by zero here.
		if (frameId >= animFrameCount)
		{
			frameId %= animFrameCount;
		}
		
		// Read the frame properties
		int frameIndex = index + (frameId << 1);
		byte partFlags = this.altFrameData[frameIndex + 1];
		boolean flipX2 = ((partFlags) & 64) > 0;
		boolean flipY2 = ((partFlags) & 128) > 0;
		
		// Apply the global flip on the local flip
		flipX2 = flipX ? !flipX2 : flipX2;
		flipY2 = flipY ? !flipY2 : flipY2;
		
		// Pivot point
		int pivotX = x;
		int pivotY = y;
		// Bits 2 and 3 give an X nudge of 0 to 3 and bit 5 makes it positive; bits 0 and 1 give
		// the Y nudge and bit 4 its sign.
		pivotX += (partFlags & 32) == 0 ? -((partFlags >> 2) & 3)
				: (partFlags >> 2) & 3;
		pivotY += (partFlags & 16) == 0 ? -(partFlags & 3)
				: partFlags & 3;
		
		// Paint this frame
		paintFrame(g, (int) this.altFrameData[frameIndex] & 0xFF,
				pivotX, pivotY, flipX2, flipY2, drawable, drawLayer, null);
	}
	
	public final byte getLookup(int slot, int partType)
	{
		if (this.lookupTable != null && slot != -1)
		{
			byte index;
			// Row slot holds four entries. An entry of -1 falls back to row 0, so row 0 holds the
			// defaults.
			if ((index = this.lookupTable[(slot << 2) + partType]) == -1)
			{
				index = this.lookupTable[partType];
			}
			return index;
		}
		return -1;
	}
	
	public final byte getMappedLookup(int slot, int defaultPartType)
	{
		// Part type 1 maps to type 3, its mirrored counterpart; the caller then forces a
		// horizontal flip.
		if (defaultPartType == 1)
		{
			defaultPartType = 3;
		}
		return getLookup(slot, defaultPartType);
	}
	
	public final void paintWithLookup(Graphics g, int partSlotId, int partType, int frameId, int x, int y, boolean flipX, boolean flipY, Drawable drawable, byte drawLayer)
	{
		byte slot;
		
		// Fetch the slot to render, falling back to the mirrored entry
		if ((slot = getLookup(partSlotId, partType)) == -1)
		{
			slot = getMappedLookup(partSlotId, partType);
			flipX = true;
		}
		
		// Check if the resulting part slot is valid
		if (slot != -1)
		{
			paintFrameAt(g, slot, frameId, x, y, flipX, false, drawable, drawLayer);
		}
		
	}
	
	public SpriteSheet[] parts; /* Child parts for this Sprite. */
	private Sprite[] children; /* The child sprites. */
	public short[] frameOffsets; /* The frame offsets. */
	public byte[] frameData; /* The frames. */
	public short[] altFrameOffsets; /* Offsets into altFrameData for each animation. */
	public byte[] altFrameData; /* The animation data. */
	public short[] partMap; /* Four shorts per entry, read for modes 3 and 6. */
	public byte frameFormat = 0; /* The frameformat for this Sprite. */
	public byte mode = 0; /* The Sprite mode. */
	public short pivotX; /* The pivot x-offset to render the frames with. */
	public short pivotY; /* The pivot y-offset to render the frames with. */
	public short boundsWidth; /* The bounding rectangle width of the frames. */
	public short boundsHeight; /* The bounding rectangle height of the frames. */
	public PackReader hitBoxes[]; /* The records read for modes 2 and 5. */
	private short clipLeft; /* The left boundary to clip the Sprite with. */
	private short clipTop; /* The top boundary to clip the Sprite with. */
	private short clipRight; /* The right boundary to clip the Sprite with. */
	private short clipBottom; /* The bottom boundary to clip the Sprite with. */
	private byte lookupTable[];
}
