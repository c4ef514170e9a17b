/*
 * Runs up to 100 animated sprites in a fixed table and also handles text buffer slots 23–29, the
 * score cap, number drawing and saving settings to a 31-record store. addSprite claims the first
 * row whose type is 0, sets its position and size from an image or a text, and lets initSprite
 * seed motion for the type. Each tick updateSprites counts down a start delay, calls moveSprite,
 * advances frames and frees rows whose life ends or that leave their layer's clip rectangle.
 * drawSprites paints only rows whose delay is spent, and lastActiveIndex bounds both loops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class SpriteManager extends GameBase
{
	/**
	 * Row columns: 0 type (0 = free), 1 flags, 2/3 base x/y, 4/5 drawn x/y, 6/7 motion values
	 * packed per type, 8 layer, 9 resource index, 10 frame or font index, 11 width<<16|height, 12
	 * per-type phase, 13 frames left<<16|start delay.
	 */
	public static int[][] sprites = new int[100][14];

	public static int lastActiveIndex = 0;

	public static int spriteCount = 0;

	/**
	 * Reads the table as key/value pairs and returns the value after the first key equal to
	 * lookupKey, or -1. For example, {3,10,5,20} with key 5 gives 20.
	 */
	public int lookupValue()
	{
		int[] table = valueTables[tableIndex];
		int result = -1;

		for(int i = 0; i < table.length; i += 2)
		{
			if(table[i] == lookupKey)
			{
				result = table[i + 1];
				break;
			}
		}

		return result;
	}

	public static void clearBuffers()
	{
		for(int i = 23; i <= 29; ++i)
			textBuffers[i] = null;

		spriteCount = 0;
	}

	public static int findFreeBufferSlot()
	{
		for(int i = 23; i <= 29; ++i)
			if(textBuffers[i] == null)
				return i;

		return -1;
	}

	public static int allocateBuffer(StringBuffer buffer)
	{
		// Returns -1 and stores nothing when all seven slots are taken.
		int slot = findFreeBufferSlot();
		if(slot != -1)
			textBuffers[slot] = buffer;
		return slot;
	}

	public static void clearSprites()
	{
		// Zeroing the type column is enough to free a row, and -1 makes the update and draw loops
		// skip the table.
		for(int i = 0; i < sprites.length; ++i)
			sprites[i][0] = 0;

		lastActiveIndex = -1;
	}

	/**
	 * Flags: 1 text, 2 free the text buffer on removal, 4 no frame advance, 8 play backward, 16
	 * remove at the first frame again, 32 remove after frameCount ticks, 64 grid coordinates.
	 * Returns the slot, or -1 when the table is full or the text buffer is missing.
	 */
	public static int addSprite(int type, int flags, int x, int y, int motionX, int motionY, int layer, int resourceIndex, int frameCount, int delay)
	{
		int slot = -1;

		for(int i = 0; i < sprites.length; ++i)
			if(sprites[i][0] == 0)
			{
				slot = i;
				break;
			}

		if(slot == -1)
			return slot;
		sprites[slot][0] = type/*sprite type index*/;
		sprites[slot][1] = flags;
		sprites[slot][13] = 65535 & delay;//start delay
		if((sprites[slot][1] & 64) != 0)
		{
			// x and y are grid coordinates here
			int anchorX = anchorOffsets[y][x][0] + 11;
			int anchorY = anchorOffsets[y][x][1] + 11;
			x = anchorX;
			y = anchorY;
		}

		int width = 0;
		int height = 0;
		int frameOrFont = 0;
		sprites[slot][2] = x;//x0
		sprites[slot][3] = y;//y0
		if((sprites[slot][1] & 1) != 0)
		{
			if(resourceIndex == -1 || textBuffers[resourceIndex & '\uffff'] == null)
			{
				sprites[slot][0] = 0;
				return -1;
			}

			// The high 16 bits pick the font (text) or start frame (image), and the low 16 bits
			// pick the buffer or sprite. For example, (3<<16)|25 means font 3 and buffer 25, and
			// text without high bits uses font 86.
			if((resourceIndex & -65536) != 0)
			{
				frameOrFont = resourceIndex >> 16 & '\uffff';
				resourceIndex &= '\uffff';
			}
			else
			{
				frameOrFont = 86;
			}

			width = Constants.measureLineWidth(GameCanvas.sprites[frameOrFont], textBuffers[resourceIndex], -1);
			height = Constants.measureTextHeight(GameCanvas.sprites[frameOrFont], textBuffers[resourceIndex]);
			// Text rows never advance frames and are never played backward.
			sprites[slot][1] |= 4;
			sprites[slot][1] &= -9;
		}
		else
		{
			if((resourceIndex & -65536) != 0)
			{
				frameOrFont = resourceIndex >> 16 & '\uffff';
				resourceIndex &= '\uffff';
			}

			width = GameCanvas.sprites[resourceIndex].width;
			height = GameCanvas.sprites[resourceIndex].height;
			// An image's x and y name its centre, so the row keeps its top-left corner. A 20-wide
			// sprite at x 100 starts at 90.
			sprites[slot][2] -= width >> 1;
			sprites[slot][3] -= height >> 1;
		}

		sprites[slot][11] = width << 16 & -65536 | height;
		sprites[slot][8] = layer;
		sprites[slot][6] = motionX;
		sprites[slot][7] = motionY;
		sprites[slot][9] = resourceIndex;
		sprites[slot][12] = 0;
		// Runs after column 11 is packed because type 3 centres itself from it. Runs before column
		// 10 is set because type 6 may add flag 8, which makes the animation start at the last
		// frame.
		initSprite(slot);
		if((sprites[slot][1] & 32) != 0)
			sprites[slot][13] |= frameCount << 16 & -65536;

		if((sprites[slot][1] & 8) != 0)
			sprites[slot][10] = GameCanvas.sprites[sprites[slot][9]].getMaxIndex();
		else
			sprites[slot][10] = frameOrFont;

		// The drawn position starts at the base, so the clip test is valid before the first move.
		sprites[slot][4] = sprites[slot][2];
		sprites[slot][5] = sprites[slot][3];
		if(slot > lastActiveIndex)
			lastActiveIndex = slot;

		++spriteCount;
		return slot;
	}

	private static void initSprite(int index)
	{
		switch(sprites[index][0])
		{
			case 3:
				// Centres in a 198-pixel area offset by baseX/baseY. For example, width 40 gives
				// (198-40+11)/2 = 84 plus baseX. Column 6 then packs
				// flipY<<24|flipX<<16|amplitudeY<<8|amplitudeX for moveSprite.
				int centerX = (198 - (sprites[index][11] >> 16 & '\uffff') + 11) / 2 + baseX;
				int centerY = (198 - (sprites[index][11] & '\uffff')) / 2 + baseY;
				sprites[index][2] = centerX;
				sprites[index][3] = centerY;
				int amplitudeX = Constants.randomInt(899) / 400 + 2;
				int amplitudeY = Constants.randomInt(899) / 400 + 2;
				int flipX = Constants.randomInt(999) / 500;
				int flipY = Constants.randomInt(999) / 500;
				sprites[index][6] = flipY << 24 & -16777216 | flipX << 16 & 16711680 | amplitudeY << 8 & '\uff00' | amplitudeX & 255;
				sprites[index][12] = 1;
				break;
			case 4:
				sprites[index][6] = 0;
				sprites[index][7] = 7 + Constants.randomInt(30);
				// The high half of column 12 is the phase step per tick, and the low bits are
				// moveSprite's mirror-x (1), mirror-y (2) and swap (4) bits.
				sprites[index][12] = 4 + Constants.randomInt(5) << 16 & -65536 | Constants.randomInt(7);
				break;
			case 5:
				sprites[index][6] = (3 + Constants.randomInt(5)) * (Constants.randomInt(1000) > 500 ? 1 : -1);
				sprites[index][7] = (3 + Constants.randomInt(5)) * (Constants.randomInt(1000) > 500 ? 1 : -1);
				break;
			case 6:
				// Packs phaseY 79 in the high half and phaseX 0 in the low half (79<<16). Starting
				// at cosTable[79] makes moveSprite's first vertical offset zero.
				sprites[index][6] = 5177344;
				sprites[index][7] = 2 + Constants.randomInt(3);
				int mirrored = Constants.randomInt(1000) > 500 ? 1 : 0;
				sprites[index][12] = 7 + Constants.randomInt(3) << 16 & -65536 | mirrored;
				if(mirrored == 1 && (sprites[index][1] & 1) == 0)
					sprites[index][1] |= 8;
				break;
			default:
		}

	}

	public static void updateSprites()
	{
		if(lastActiveIndex >= 0)
		{
			boolean anyActive = false;
			// lastActiveIndex is set again to the last row found active, so the bound shrinks as
			// rows at the end free up, and -1 means none.
			int count = lastActiveIndex + 1;

			for(int i = 0; i < count; ++i)
				if(sprites[i][0] != 0)
				{
					anyActive = true;
					lastActiveIndex = i;
					int delay = sprites[i][13] & '\uffff';
					// Post-decrement: a delay of 3 holds the row still and hidden for three ticks.
					if(delay-- > 0)
					{
						sprites[i][13] = sprites[i][13] & -65536 | delay;
					}
					else
					{
						moveSprite(i);
						if((sprites[i][1] & 4) == 0)
						{
							sprites[i][10] = GameCanvas.sprites[sprites[i][9]].advance(sprites[i][10], (sprites[i][1] & 8) != 0 ? Sprite.BACKWARD : Sprite.FORWARD);
							// flag 16: remove once the animation is back at its first frame
							if((sprites[i][1] & 16) != 0)
							{
								int firstFrame = (sprites[i][1] & 8) == 0 ? 0 : GameCanvas.sprites[sprites[i][9]].getMaxIndex();
								if(sprites[i][10] == firstFrame)
									sprites[i][0] = 0;
							}
						}

						// flag 32: remove after a fixed number of frames
						if((sprites[i][1] & 32) != 0)
						{
							int framesLeft = sprites[i][13] >> 16 & '\uffff';
							// A count of N is stored as N and the row is removed on tick N+1, when
							// it is found at zero.
							if(framesLeft-- == 0)
								sprites[i][0] = 0;
							sprites[i][13] = sprites[i][13] & '\uffff' | framesLeft << 16 & -65536;
						}

						int right = sprites[i][4] + (sprites[i][11] >> 16 & '\uffff');
						int bottom = sprites[i][5] + (sprites[i][11] & '\uffff');
						// clipRects[layer] columns 0, 1, 4 and 5 act as left, top, right and
						// bottom. A row is dropped only when its box lies wholly outside them.
						if(right < Sprite.clipRects[sprites[i][8]][0] || sprites[i][4] > Sprite.clipRects[sprites[i][8]][4] || bottom < Sprite.clipRects[sprites[i][8]][1] || sprites[i][5] > Sprite.clipRects[sprites[i][8]][5])
							sprites[i][0] = 0;
						if(sprites[i][0] == 0)
						{
							if((sprites[i][1] & 2) != 0)
								textBuffers[sprites[i][9]] = null;
							--spriteCount;
						}
					}
				}

			if(!anyActive)
				lastActiveIndex = -1;
		}

	}

	/**
	 * Types 1 and 5 move the base itself. The other types keep the base fixed and compute an
	 * offset from it, which sets the drawn position.
	 */
	private static void moveSprite(int index)
	{
		int offsetX = 0;
		int offsetY = 0;
		switch(sprites[index][0])
		{
			case 1:
			case 5:
				sprites[index][2] += sprites[index][6];
				sprites[index][3] += sprites[index][7];
				break;
			case 2:
				byte sine = ScreenBuffer.sinTable[sprites[index][6] % 628];
				sprites[index][6] += sprites[index][7];
				// A sine of 100 gives offset 0, and 0 gives -176.
				offsetY = -(176 - (sine * 176) / 100);
				break;
			case 3:
				int amplitudeX = sprites[index][6] & 255;
				int amplitudeY = sprites[index][6] >> 8 & 255;
				int flipX = sprites[index][6] >> 16 & 255;
				int flipY = sprites[index][6] >> 24 & 255;
				// The radius grows with the phase, so the sprite spirals outward until the phase
				// passes 628 and the row is freed.
				offsetX = (flipX == 0 ? 1 : -1) * amplitudeX * ScreenBuffer.sinTable[sprites[index][12] % 628] * (sprites[index][12] % 628) / 1000;
				offsetY = (flipY == 0 ? 1 : -1) * amplitudeY * ScreenBuffer.cosTable[sprites[index][12] % 628] * (sprites[index][12] % 628) / 1000;
				sprites[index][12] += sprites[index][7];
				if(sprites[index][12] > 628)
					sprites[index][0] = 0;
				break;
			case 4:
				offsetX = ScreenBuffer.sinTable[sprites[index][6] % 629] / sprites[index][7] + sprites[index][6] * ScreenBuffer.cosTable[sprites[index][6] % 629] / (100 + sprites[index][7]) - 10;
				offsetY = ScreenBuffer.cosTable[sprites[index][6] % 629] / sprites[index][7] + sprites[index][6] * ScreenBuffer.sinTable[sprites[index][6] % 629] / (100 + sprites[index][7]);
				int step = sprites[index][12] >> 16 & '\uffff';
				int mode = sprites[index][12] & '\uffff';
				sprites[index][6] += step;
				if((mode & 1) == 1)
					offsetX = -offsetX;

				if((mode & 2) == 2)
					offsetY = -offsetY;

				if((mode & 4) == 4)
				{
					int swap = offsetX;
					offsetX = offsetY;
					offsetY = swap;
				}
				break;
			case 6:
				byte heightOffset = 1;
				byte phaseOffset = 4;
				int phaseY = sprites[index][6] >> 16 & '\uffff';
				int phaseX = sprites[index][6] & '\uffff';
				int scale = 1000;
				offsetX = scale * ScreenBuffer.cosTable[phaseX % 629] * (sprites[index][7] - heightOffset) / 2400;
				// Vertical offset follows cosTable[phaseY] minus cosTable[79], which is zero at
				// the start phase; the row ends once phaseY passes 628.
				offsetY = -scale * (ScreenBuffer.cosTable[phaseY % 629] - ScreenBuffer.cosTable[79]) / 1100 * sprites[index][7];
				int phaseStep = sprites[index][12] >> 16 & '\uffff';
				int mirrored = sprites[index][12] & '\uffff';
				phaseY += phaseStep;
				phaseX += phaseStep - phaseOffset;
				if(phaseY > 628)
					sprites[index][0] = 0;
				sprites[index][6] = phaseY << 16 & -65536 | phaseX;
				if(mirrored == 1)
					offsetX = -offsetX;
		}

		sprites[index][4] = sprites[index][2] + offsetX;
		sprites[index][5] = sprites[index][3] + offsetY;
	}

	/**
	 * Image rows draw frame column 10, while text rows use column 10 as the font and draw in white
	 * (16777215) with anchor 3.
	 */
	public static void drawSprites(Graphics g)
	{
		for(int i = 0; i < lastActiveIndex + 1; ++i)
			if(sprites[i][0] != 0 && (sprites[i][13] & '\uffff') == 0)
			{
				if((sprites[i][1] & 1) == 0)
					GameCanvas.sprites[sprites[i][9]].drawFrame(g, sprites[i][4], sprites[i][5], sprites[i][10], sprites[i][8]);
				else
					Constants.drawText(g, GameCanvas.sprites[sprites[i][10]], sprites[i][4], sprites[i][5], textBuffers[sprites[i][9]], sprites[i][8], 16777215, 3);
			}

	}

	public static void addScore(int amount)
	{
		score += amount;
		// Caps the score at seven digits.
		if(score > 9999999)
			score = 9999999;
	}

	public static void drawNumber(int x, int y, int value, int style, int anchor)
	{
		int bufferIndex;
		int digits;
		// The buffer is chosen by digit count: 42 uses buffer 70 with 2 digits. A negative value
		// falls to the one-digit branch.
		if(value >= 100)
		{
			bufferIndex = 71;
			digits = 3;
		}
		else if(value >= 10)
		{
			bufferIndex = 70;
			digits = 2;
		}
		else
		{
			bufferIndex = 69;
			digits = 1;
		}

		Constants.writeDecimal(textBuffers[bufferIndex], value, 0, digits);
		Constants.drawText(GameCanvas.bufferGraphics, optionSprites[style], x, y, textBuffers[bufferIndex], 0, 16777215, anchor);
	}

	public void loadConfig()
	{
		try
		{
			// Records 1–6 hold six scalars, followed by cycleTable, configValues, configFlags and
			// configLevels, in the same order saveConfig writes. Any record count other than 31
			// rebuilds the store with blank 4-byte records, which saveConfig then fills with the
			// current values.
			RecordStore store = RecordStore.openRecordStore("JT", true);
			if(store.getNumRecords() != 31)
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore("JT");
				store = RecordStore.openRecordStore("JT", true);
				byte[] empty = new byte[4];

				for(int i = 1; i <= 31; ++i)
					store.addRecord(empty, 0, 4);

				store.closeRecordStore();
				saveConfig();
				enabledFlag = false;
			}
			else
			{
				int recordId = 1;
				byte[] data = store.getRecord(recordId++);
				lookupKey = Constants.readInt(data, 0, 4);
				data = store.getRecord(recordId++);
				lives = Constants.readInt(data, 0, 4);
				data = store.getRecord(recordId++);
				score = Constants.readInt(data, 0, 4);
				data = store.getRecord(recordId++);
				enabledFlag = Constants.readInt(data, 0, 4) == 1;
				data = store.getRecord(recordId++);
				tableIndex = Constants.readInt(data, 0, 4);
				data = store.getRecord(recordId++);
				ScreenBuffer.bestScore = Constants.readInt(data, 0, 4);

				int i;
				for(i = 0; i < GameCanvas.cycleTable.length; ++i)
				{
					data = store.getRecord(recordId++);
					GameCanvas.cycleTable[i][0] = Constants.readInt(data, 0, 4);
				}

				for(i = 0; i < ScreenBuffer.rowData.length; ++i)
					ScreenBuffer.rowData[i][2] = GameCanvas.cycleTable[6 + i][0];

				for(i = 0; i < configValues.length; ++i)
				{
					data = store.getRecord(recordId++);
					configValues[i] = Constants.readInt(data, 0, 4);
				}

				for(i = 0; i < configFlags.length; ++i)
				{
					data = store.getRecord(recordId++);
					configFlags[i] = Constants.readInt(data, 0, 4);
				}

				for(i = 0; i < configLevels.length; ++i)
				{
					data = store.getRecord(recordId++);
					configLevels[i] = Constants.readInt(data, 0, 4);
				}

				if(GameCanvas.cycleTable[0][0] == 0 && SpriteManager.activeMenu != null)
				{
					SpriteManager.activeMenu.visible = false;
				}

				levelBonus = 2 - GameCanvas.cycleTable[15][0];
				// The saved flag survives only with lives left and lookupKey below 50.
				if(enabledFlag && lives > 0 && lookupKey < 50)
					GameCanvas.optionEnabled[0] = 1;
				else
					enabledFlag = false;

				configReady = true;
				store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			// On any failure only a message is printed, so configReady stays as it was.
			System.out.println(" loadConfig " + e);
		}
	}

	public static void saveConfig()
	{
		try
		{
			// setRecord needs the records to exist, which loadConfig ensures. The write order must
			// match loadConfig's read order.
			RecordStore store = RecordStore.openRecordStore("JT", true);
			byte[] data = new byte[4];
			int recordId = 1;
			Constants.writeInt(data, 0, lookupKey, 4);
			store.setRecord(recordId++, data, 0, 4);
			Constants.writeInt(data, 0, lives, 4);
			store.setRecord(recordId++, data, 0, 4);
			Constants.writeInt(data, 0, score, 4);
			store.setRecord(recordId++, data, 0, 4);
			Constants.writeInt(data, 0, enabledFlag ? 1L : 0L, 4);
			store.setRecord(recordId++, data, 0, 4);
			Constants.writeInt(data, 0, tableIndex, 4);
			store.setRecord(recordId++, data, 0, 4);
			Constants.writeInt(data, 0, ScreenBuffer.bestScore, 4);
			store.setRecord(recordId++, data, 0, 4);

			int i;
			for(i = 0; i < GameCanvas.cycleTable.length; ++i)
			{
				Constants.writeInt(data, 0, GameCanvas.cycleTable[i][0], 4);
				store.setRecord(recordId++, data, 0, 4);
			}

			for(i = 0; i < configValues.length; ++i)
			{
				Constants.writeInt(data, 0, configValues[i], 4);
				store.setRecord(recordId++, data, 0, 4);
			}

			for(i = 0; i < configFlags.length; ++i)
			{
				Constants.writeInt(data, 0, configFlags[i], 4);
				store.setRecord(recordId++, data, 0, 4);
			}

			for(i = 0; i < configLevels.length; ++i)
			{
				Constants.writeInt(data, 0, configLevels[i], 4);
				store.setRecord(recordId++, data, 0, 4);
			}

			store.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(" saveConfig " + e);
		}
	}
}
