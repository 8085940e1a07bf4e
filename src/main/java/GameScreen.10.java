import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static int[] palette;
	private static int bitPos;
	private static int bitCount;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] pngDataTag = "IDAT".getBytes();
	private static boolean paused = false;
	private static int fontHeight;
	private static byte[] imageData = new byte[169232];
	private static int screenWidth;
	private static int screenHeight;
	private static int clockMs;
	private static int cursorEnd;
	private static int cursorX;
	private static String[] labels = new String[204];
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataStream;
	private static boolean dirty;
	private static int currentLevel;
	private static boolean hasLayout;
	private static boolean exitRequested2;
	private static int[] keyRepeat = new int[5];
	private static int cursorRow;
	private static int rowCount;
	private static int gameState;
	private static int spareCount;
	private static String currentLabel;
	private static int textWidth;
	private static int textHeight;
	private static byte[] compressedWords;
	private static int[] dictionaryIndex;
	private static short[] charTable;
	private static int[] charBuffer;
	private static int[] charSet;
	private static int gameMode;
	private static short[] sineTable;
	private static int anchorX;
	private static int anchorY;
	private static int clipX;
	private static int clipY2;
	private static int clipW;
	private static int clipH;
	private static int[] counters;
	private static int coinsTotal;
	private static int minInterval;
	private static int lastTime;
	private static int achievements;
	private static int achievementsCopy;
	private static int[] pageIds;
	private static OptionItem[] optionItems;
	private static int toastOffset;
	private static int focusedOption;
	private static GameSlot[] slots;
	private static boolean hasKeyHandler;
	private static int lastMode;
	private static int monthIndex;
	private static int dayOfMonth;
	private static int year;
	private static int dayOfYear;
	private static int dayNumber;
	private static boolean leapYear;
	private static String dialogText;
	private static boolean dialogDone;
	private static boolean active;
	private static boolean dialogClosing;
	private static boolean creditsShown;
	private static boolean canContinue;
	private static Panel dialogBounds;
	private static int dialogType;
	private static boolean confirmed;
	private static int dialogCenterX;
	private static int dialogCenterY;
	private static int dialogLeft;
	private static int dialogTop;
	private static int anchorX3;
	private static int anchorY3;
	private static int dialogTargetX;
	private static int dialogTargetY;
	private static int cameraX2;
	private static int cameraY2;
	private static int dialogTextY;
	private static String hintText;
	private static String footerText;
	private static int bossPhase;
	private static boolean textDirty;

	/**
	 * Each bit is set at most once and is never cleared here. Several bits can be set in one call.
	 * The result is true if any bit is new.
	 */
	private static boolean unlockAchievements() {
		boolean unlocked = false;
		if((achievements & 1) != 1)
		{
			if((counters[29] >= 5) && (counters[30] == 0))
			{
				achievements |= 1;
				unlocked = true;
			}
		}
		if((achievements & 2) != 2)
		{
			if((counters[29] >= 10) && (counters[30] == 0))
			{
				achievements |= 2;
				unlocked = true;
			}
		}
		if((achievements & 4) != 4)
		{
			if((counters[29] >= 20) && (counters[30] == 0))
			{
				achievements |= 4;
				unlocked = true;
			}
		}
		if((achievements & 8) != 8)
		{
			if((gameMode == 3) && (counters[22] == 0) && (counters[25] >= 5))
			{
				achievements |= 8;
				unlocked = true;
			}
		}
		if((achievements & 32) != 32)
		{
			if(counters[14] >= 1000)
			{
				achievements |= 32;
				unlocked = true;
			}
		}
		if((achievements & 64) != 64)
		{
			if((gameMode != 3) && (gameMode != 2) && (counters[25] > 0) && ((bossPhase - lastTime) <= 5000))
			{
				achievements |= 64;
				unlocked = true;
			}
		}
		if((achievements & 128) != 128)
		{
			if((counters[26] > 0) && (counters[22] == 0))
			{
				achievements |= 128;
				unlocked = true;
			}
		}
		if((achievements & 256) != 256)
		{
			// Tiers 256, 512 and 1024 need counters[28] to equal exactly 5, 10 or 20 when checked.
			// A value that moves past a tier between calls skips that tier.
			if((counters[28] == 5) && (counters[28] == counters[27]))
			{
				achievements |= 256;
				unlocked = true;
			}
		}
		if((achievements & 512) != 512)
		{
			if((counters[28] == 10) && (counters[28] == counters[27]))
			{
				achievements |= 512;
				unlocked = true;
			}
		}
		if((achievements & 1024) != 1024)
		{
			if((counters[28] == 20) && (counters[28] == counters[27]))
			{
				achievements |= 1024;
				unlocked = true;
			}
		}
		if((achievements & 2048) != 2048)
		{
			if(counters[1] >= 1000)
			{
				achievements |= 2048;
				unlocked = true;
			}
		}
		if((achievements & 4096) != 4096)
		{
			if(counters[1] >= 5000)
			{
				achievements |= 4096;
				unlocked = true;
			}
		}
		if((achievements & 65536) != 65536)
		{
			if((counters[7] >= 1) && (counters[8] >= 1) && (counters[9] >= 1) && (counters[10] >= 1) && (counters[11] >= 1))
			{
				achievements |= 65536;
				unlocked = true;
			}
		}
		if((achievements & 8192) != 8192)
		{
			if((counters[7] >= 5) && (counters[8] >= 5) && (counters[9] >= 5) && (counters[10] >= 5) && (counters[11] >= 5))
			{
				achievements |= 8192;
				unlocked = true;
			}
		}
		if((achievements & 16384) != 16384)
		{
			if((counters[7] >= 10) && (counters[8] >= 10) && (counters[9] >= 10) && (counters[10] >= 10) && (counters[11] >= 10))
			{
				achievements |= 16384;
				unlocked = true;
			}
		}
		if((achievements & 32768) != 32768)
		{
			if((counters[7] >= 30) && (counters[8] >= 30) && (counters[9] >= 30) && (counters[10] >= 30) && (counters[11] >= 30))
			{
				achievements |= 32768;
				unlocked = true;
			}
		}
		if((achievements & 131072) != 131072)
		{
			if(counters[5] > 10)
			{
				achievements |= 131072;
				unlocked = true;
			}
		}
		if((achievements & 262144) != 262144)
		{
			if(counters[5] > 20)
			{
				achievements |= 262144;
				unlocked = true;
			}
		}
		if((achievements & 524288) != 524288)
		{
			if(counters[9] > 0)
			{
				achievements |= 524288;
				unlocked = true;
			}
		}
		return unlocked;
	}
	private static boolean setTransitionState(Animator anim, int state)
	{
		// Returns true only when the state actually changes.
		if(anim.state != state)
		{
			anim.state = state;
			return true;
		}
		return false;
	}
	private static void updateTransition(Animator anim, int step)
	{
		switch(anim.state)
		{
		case 2:
			// progress runs from 0 to 4096. State 2 rises and settles in state 1. State 3 falls
			// and settles in state 0. Any other state is left alone. With step 16, each call moves
			// 112, so a full run takes 37 calls.
			if((anim.progress += step * 7) >= 4096)
			{
				anim.progress = 4096;
				anim.state = 1;
			}
			return;
		case 3:
			if((anim.progress -= step * 7) <= 0)
			{
				anim.progress = 0;
				anim.state = 0;
			}
			return;
		}
	}

	private static void resetTransition(Animator anim, int step)
	{
		// step is not used.
		anim.progress = 0;
		anim.state = 0;
	}

	private static String pickRandomText(boolean word, int length, int maxLen)
	{
		// Scans from a random entry and wraps around. It returns the first string whose length
		// lies in [length, maxLen]. If none matches after count tries, the last string read is
		// returned even though its length is out of range. Exact-length requests without word take
		// the dictionary path below.
		if(word || (length != maxLen))
		{
			int count = word ? pageIds.length : 73859;
			int pos = nextRandom() % count;
			int tick = 0;
			String comp = null;
			for(int as = 0; as < count; as++)
			{
				// tick starts at 0, so this usually fires on the first pass. textDirty limits
				// tickFrame(9, 1) to one call until the flag is cleared elsewhere.
				if((clockMs - tick) > 1000)
				{
					tick = clockMs;
					if(!textDirty)
					{
						textDirty = true;
						tickFrame(9, 1);
					}
				}
				if((((comp = readStringPrefix(word ? pageIds[pos] : pos)).length()) >= length) && (comp.length() <= maxLen))
				{
					break;
				}
				if(++pos >= count)
				{
					pos = 0;
				}
			}
			return comp;
		}
		// Build a random word of exactly maxLen letters from the compressed dictionary
		int compr = length;
		int startVal = 0;
		int rand2 = charSet[nextRandom() % charSet.length];
		short start;
		// charTable holds one count per word length for each starting character, starting at
		// length 2, so compr must be at least 2. A character with no words of that length is drawn
		// again. If no character has any, this loop never ends.
		while((start = charTable[indexOfChar(rand2) * (charTable.length / charSet.length) + (compr - 2)]) <= 0)
		{
			rand2 = charSet[nextRandom() % charSet.length];
		}

		// pick lies in 0..start-1, so it selects one of the start words counted for this character
		// and length.
		int pick = nextRandom() % start;
		// skip empty index entries
		for(int index = indexOfChar(rand2) * charSet.length; (startVal = dictionaryIndex[index]) == -1; index++)
		{
		}
		int pos2 = 0;
		// Decodes the packed list. A byte above 7 is a letter appended at pos2. A byte from 0 to 7
		// ends the current word and keeps that many leading letters for the next one. For example
		// 'c','a','t',2,'b' gives "cat" and then "cab". Each finished word of exactly compr
		// letters uses up one pick, so the loop stops after word number pick.
		while((pick >= 0) && (startVal < compressedWords.length))
		{
			int as3 = compressedWords[startVal] & 255;
			startVal++;
			charBuffer[pos2] = as3;
			if(as3 > 7)
			{
				pos2++;
				continue;
			}

			// The end marker was just stored at charBuffer[compr], so the first compr letters are
			// intact when the loop exits.
			if(pos2 == compr)
			{
				pick--;
			}
			pos2 = as3;
		}

		String comp2 = "";
		for(int pos3 = 0; pos3 < compr; pos3++)
		{
			comp2 = new StringBuffer().append(comp2).append((char)charBuffer[pos3]).toString();
		}

		return comp2;
	}

	private static void clearBounds(Panel bounds)
	{
		bounds.x = 0;
		bounds.y = 0;
		bounds.width = 0;
		bounds.height = 0;
	}

	private static void unionBounds(Panel a, Panel b, Panel result)
	{
		int am = a.x + a.width;
		int bm = b.x + b.width;
		int an = a.y + a.height;
		int bn = b.y + b.height;
		// The right and bottom edges are read before any field is written, so result may be the
		// same object as a or b.
		result.x = a.x < b.x ? a.x : b.x;
		result.y = a.y < b.y ? a.y : b.y;
		result.width = (am > bm ? am : bm) - result.x;
		result.height = (an > bn ? an : bn) - result.y;
	}

	private static void drawFrame(int x, int y, int width, int height) {
	    setClipRect(0, 0, screenWidth, screenHeight);
	    drawTiledImage(23, x, y, width, height);
	    
	    // Draw corners
	    drawSprite(24, x, y, 40, 0);      // Top-left
	    drawSprite(24, x + width, y, 36, 1);    // Top-right
	    drawSprite(24, x + width, y + height, 20, 2);    // Bottom-right
	    drawSprite(24, x, y + height, 24, 3);    // Bottom-left
	    
	    // Draw horizontal edges
	    setClipRect(x, y - 5, width, height + 10);
	    int rightPos = width + x;
	    int vCenter = y;
	    int frameHeight = height + y;
	    
	    // Edges repeat every 45 pixels. The last one may pass the far corner and is cut by the
	    // clip.
	    for (int xPos = x; xPos <= rightPos; xPos += 45) {
	        drawSprite(25, xPos, y, 36, 0);     // Top edge
	        drawSprite(25, xPos, frameHeight, 20, 2);   // Bottom edge
	    }
	    
	    // Draw vertical edges
	    setClipRect(x - 45, y, width + 90, height);
	    int topPos = vCenter;
	    int yPos = frameHeight;
	    
	    for (; topPos <= yPos; topPos += 45) {
	        drawSprite(25, rightPos, topPos, 20, 1);    // Right edge
	        drawSprite(25, x, topPos, 24, 3);    // Left edge
	    }
	    
	    // Reset clip to full screen
	    setClipRect(0, 0, screenWidth, screenHeight);
	}
	private static void drawTiledImage(int resourceID, int startX, int startY, int width, int height)
	{
		saveClip();
		clipRect(startX, startY, width, height);
		int segment_width = spriteWidth(resourceID);
		int segment_height = spriteHeight(resourceID);
		// Rounds up so a partial last tile is drawn. For example, width 100 with 45-pixel tiles
		// gives 3 columns, and the clip trims the overflow. A tile size of 0 would divide by zero.
		int seg_num_h = (width + (segment_width - 1)) / segment_width;
		int seg_num_v = (height + (segment_height - 1)) / segment_height;
		int draw_x = startX;
		int draw_y = startY;
		for(int i = 0; i < seg_num_v; i++)
		{
			draw_x = startX;
			for(int j = 0; j < seg_num_h; j++)
			{
				drawSprite(resourceID, draw_x, draw_y, 20, 0);
				draw_x += segment_width;
			}

			draw_y += segment_height;
		}

		// The clip is restored from clipX, clipY2, clipW and clipH rather than reset to the full
		// screen.
		setClipRect(clipX, clipY2, clipW, clipH);
	}


	private static void resetToastOffset()
	{
		toastOffset = getFontHeight(3);
	}


	private static int addToast(String text, int style, int focused_item)
	{
		// At most 8 toasts. Returns the slot used, or -1 when all are active, in which case the
		// text is dropped.
		for(int i = 0; i < 8; i++)
		{
			if(optionItems[i].active)
			{
				continue;
			}

			optionItems[i].active = true;
			optionItems[i].text = text;
			optionItems[i].icon = -1;
			optionItems[i].progress = 0;
			optionItems[i].holdTime = 500;
			optionItems[i].y = focused_item;
			optionItems[i].width = getTextWidth(3, text);
			if(focusedOption == -1)
			{
				focusedOption = i;
			}

			return i;
		}

		return -1;
	}


	private static void updateToasts(int delta)
	{
		for(int i = 0; i < 8; i++)
		{
			if(!optionItems[i].active)
			{
				continue;
			}

			// progress 0..0x8000 slides in, then holds at 0x8000 for holdTime ms, then
			// 0x8000..0x10000 slides out. After that the slot is freed. At 65 per ms each half
			// takes about 504 ms.
			if(optionItems[i].progress >= 0x10000)
			{
				optionItems[i].active = false;
				continue;
			}

			// Only the focused toast slides in, so other active toasts wait at their current
			// progress.
			if(((focusedOption == i) || (focusedOption == -1)) && (optionItems[i].progress < 0x8000))
			{
				if(focusedOption == -1)
				{
					focusedOption = i;
				}

				optionItems[i].progress += delta * 65;
			}

			if(optionItems[i].progress >= 0x8000)
			{
				if(optionItems[i].holdTime > 0)
				{
					optionItems[i].progress = 0x8000;
					optionItems[i].holdTime -= delta;
					continue;
				}

				// Focus is released once the holder starts leaving, which lets the next toast
				// enter.
				if(focusedOption == i)
				{
					focusedOption = -1;
				}

				optionItems[i].progress += delta * 65;
				if(optionItems[i].progress > 0x10000)
				{
					optionItems[i].progress = 0x10000;
				}
			}
		}

	}


	private static void paintToasts()
	{
		for(int i = 0; i < 8; i++)
		{
			if(!optionItems[i].active)
			{
				continue;
			}

			// progress >> 8 runs from 0 to 256, so sineTable needs 257 entries.
			int sin = sineTable[optionItems[i].progress >> 8];
			if(optionItems[i].progress < 0x8000)
			{
				sin = 256 - sin;
			} else
			{
				sin = -(256 - sin);
			}
			// + binds tighter than >>, so this is half of screenWidth plus the text width.
			int x_pos = screenWidth + optionItems[i].width >> 1;
			int radius_x = sin * x_pos >> 8;
			x_pos = (screenWidth >> 1) + radius_x - (optionItems[i].width >> 1);
			if(optionItems[i].icon != -1)
			{
				drawSprite(optionItems[i].icon, x_pos, optionItems[i].y, 6, 0);
				x_pos += spriteWidth(optionItems[i].icon) << 1;
			}

			drawText(3, optionItems[i].text, x_pos, optionItems[i].y - (toastOffset >> 1), 20);
		}

	}


	private static boolean loadGameData()
	{
		byte[] data = loadRecord("gamedata");
		if(data != null)
		{
			try
			{
				byteIn = new ByteArrayInputStream(data);
				dataStream = new DataInputStream(byteIn);
				int id = dataStream.readInt();
				// 1551 marks the format. Every read below must keep the same order and types as
				// the writes in saveGameData.
				if(id == 1551)
				{
					hasKeyHandler = dataStream.readBoolean();
					lastMode = dataStream.readInt();
					for(int i = 0; i < 5; i++)
					{
						slots[i].inUse = dataStream.readBoolean();
						if(slots[i].inUse)
						{
							slots[i].started = dataStream.readBoolean();
							slots[i].score = dataStream.readInt();
							slots[i].target = dataStream.readInt();
							slots[i].level = dataStream.readInt();
							slots[i].timer = dataStream.readInt();
							slots[i].moves = dataStream.readInt();
							slots[i].timed = dataStream.readBoolean();
							slots[i].bonus = dataStream.readInt();
							slots[i].combo = dataStream.readInt();
							slots[i].lives = dataStream.readInt();
							slots[i].day = dataStream.readInt();
							slots[i].hintUsed = dataStream.readBoolean();
							slots[i].hints = dataStream.readInt();
							slots[i].seed = dataStream.readInt();
							slots[i].round = dataStream.readInt();
							for(int j = 0; j < 7; j++)
							{
								slots[i].stats[j] = dataStream.readInt();
							}

							for(int j = 0; j < 5; j++)
							{
								slots[i].letters[j] = dataStream.readInt();
								slots[i].letterCounts[j] = dataStream.readInt();
							}

							slots[i].wordLength = dataStream.readInt();
							slots[i].wordCount = dataStream.readInt();
							slots[i].words = new int[slots[i].wordCount];
							for(int j = 0; j < slots[i].wordCount; j++)
							{
								slots[i].words[j] = dataStream.readInt();
							}

							slots[i].foundCount = dataStream.readInt();
							slots[i].foundWords = new int[slots[i].foundCount];
							for(int j = 0; j < slots[i].foundCount; j++)
							{
								slots[i].foundWords[j] = dataStream.readInt();
							}

						}
					}

					for(int i = 0; i < 31; i++)
					{
						counters[i] = dataStream.readInt();
					}

					coinsTotal = dataStream.readInt();
					minInterval = dataStream.readInt();
					achievements = dataStream.readInt();
					achievementsCopy = achievements;
					byteIn = null;
					dataStream = null;
					// dayNumber must already hold the current day. A saved mode-4 game stamped
					// with another day comes back with hasKeyHandler false.
					if(hasKeyHandler && (lastMode == 4) && (slots[4].day != dayNumber))
					{
						hasKeyHandler = false;
					}

					return true;
				}

				byteIn = null;
				dataStream = null;
			} catch(Exception e)
			{
			}
			// Reached on a wrong marker or on any read error, including a negative stored count.
			// Slot data is wiped, but fields read before the failure keep their new values.
			clearAllStages();
			return false;
		}

		// With no record at all, this returns false without touching the slots.
		return false;
	}


	private static boolean saveGameData(boolean sd)
	{
		try
		{
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			dataOut.writeInt(1551);
			// sd and gameMode are read back as hasKeyHandler and lastMode in loadGameData.
			dataOut.writeBoolean(sd);
			dataOut.writeInt(gameMode);
			for(int i = 0; i < 5; i++)
			{
				dataOut.writeBoolean(slots[i].inUse);
				if(slots[i].inUse)
				{
					dataOut.writeBoolean(slots[i].started);
					dataOut.writeInt(slots[i].score);
					dataOut.writeInt(slots[i].target);
					dataOut.writeInt(slots[i].level);
					dataOut.writeInt(slots[i].timer);
					dataOut.writeInt(slots[i].moves);
					dataOut.writeBoolean(slots[i].timed);
					dataOut.writeInt(slots[i].bonus);
					dataOut.writeInt(slots[i].combo);
					dataOut.writeInt(slots[i].lives);
					dataOut.writeInt(slots[i].day);
					dataOut.writeBoolean(slots[i].hintUsed);
					dataOut.writeInt(slots[i].hints);
					dataOut.writeInt(slots[i].seed);
					dataOut.writeInt(slots[i].round);
					for(int j = 0; j < 7; j++)
					{
						dataOut.writeInt(slots[i].stats[j]);
					}

					for(int j = 0; j < 5; j++)
					{
						dataOut.writeInt(slots[i].letters[j]);
						dataOut.writeInt(slots[i].letterCounts[j]);
					}

					dataOut.writeInt(slots[i].wordLength);
					dataOut.writeInt(slots[i].wordCount);
					for(int j = 0; j < slots[i].wordCount; j++)
					{
						dataOut.writeInt(slots[i].words[j]);
					}

					dataOut.writeInt(slots[i].foundCount);
					for(int j = 0; j < slots[i].foundCount; j++)
					{
						dataOut.writeInt(slots[i].foundWords[j]);
					}

				}
			}

			for(int i = 0; i < 31; i++)
			{
				dataOut.writeInt(counters[i]);
			}

			dataOut.writeInt(coinsTotal);
			dataOut.writeInt(minInterval);
			dataOut.writeInt(achievements);
			byte data[] = byteBuffer.toByteArray();
			byteBuffer = null;
			dataOut = null;
			saveRecord("gamedata", data);
			return true;
		} catch(Exception e)
		{
			// Any exception while writing or in saveRecord ends up here.
			return false;
		}
	}


	private static void clearStage(int index)
	{
		if(slots[index].inUse)
		{
			slots[index].inUse = false;
			// Arrays are released only for slots in use. Loading rebuilds them from the stored
			// counts.
			slots[index].words = null;
			slots[index].foundWords = null;
		}
	}


	private static void clearAllStages()
	{
		for(int i = 0; i < 5; i++)
		{
			clearStage(i);
		}

	}


	private static void updateDate()
	{
		int daysPerMonth[] =
		{
			31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 
			30, 31
		};
		dayNumber = (int)(System.currentTimeMillis() / 1000L);
		dayNumber /= 60;
		dayNumber /= 60;
		dayNumber /= 24;
		// leap days passed since 1970, the first one in 1972
		int leapDays = (dayNumber - 730) / 1461;
		// dayNumber counts whole UTC days since the epoch. Example: day 10957 gives leapDays
		// (10957 - 730) / 1461 = 7, years (10957 - 7) / 365 = 30, dayOfYear 0 and year 30 + 1970.
		int years = (dayNumber - leapDays) / 365;
		dayOfYear = dayNumber - years * 365 - leapDays;
		year = years + 1970;
		// Every year divisible by 4 counts as leap here, which gives February 29 days in the loop
		// below.
		leapYear = (year & 3) == 0;
		monthIndex = 0;
		dayOfMonth = dayOfYear;
		for(int i = 0; i < 12; i++)
		{
			int exd = 0;
			if((i == 1) && leapYear)
			{
				exd = 1;
			}

			if(dayOfMonth <= daysPerMonth[i] + exd)
			{
				break;
			}

			monthIndex++;
			dayOfMonth -= daysPerMonth[i] + exd;
		}

	}

	private static int lookupMenuItem(int icon) {
	    String[] buttons = {
	        labels[70], labels[75], labels[73], labels[69], labels[71], labels[72]
	    };
	    
	    int[] resources = {
	        1048593, 983053, 1245197, 2097185, 2097185, 2097185, 2097185, 2097184, 2097185, 
	        720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 
	        3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 
	        3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 
	        3670072, 3670072, 3670072, 14286849, 3670072, 1572887, 1572887, 1572887, 851986, 
	        1179661, 851986, 1179661
	    };

	    // Icons 1..49 come from the table. Icons 100..105 return the label width plus 24 in the
	    // high 16 bits and 22 in the low 16. Icons 80..86 pack anchorX and anchorY the same way,
	    // so anchorY must fit in 16 bits. Anything else returns -1.
	    if (icon >= 1 && icon <= 49) {
	        return resources[icon - 1];
	    }
	    
	    if (icon >= 80 && icon <= 86) {
	        return (anchorX << 16) | anchorY;
	    }
	    
	    if (icon >= 100 && icon <= 105) {
	        int width = getTextWidth(3, buttons[icon - 100]);
	        return ((width + 24) << 16) | 0x16;
	    }

	    return -1; // No resource
	}

	private static int remapLevel(int level) {
	    if (level == 2) return 4;
	    if (level == 3) return 5;
	    return 3;
	}

	private static void showDialog(String text, Panel bounds, int optimalWidth, int optimalHeight, boolean showCredits, int dialogType, boolean canContinue) {
	    // The button row takes 23 pixels only when the dialog has buttons.
	    int buttonHeight = (dialogType != 0) ? 23 : 0;
	    
	    dialogBounds = bounds;
	    // This is about 31% of the screen height; a height of 320 gives 100.
	    int margin = screenHeight * 80 >> 8;
	    
	    layoutText(
	        3,
	        text,
	        dialogBounds.x + (dialogBounds.width >> 1) - (optimalWidth >> 1),
	        dialogBounds.y + (dialogBounds.height >> 1) - (dialogBounds.height >> 1) - (buttonHeight >> 1) + (margin >> 1),
	        optimalWidth,
	        dialogBounds.height - buttonHeight - margin,
	        5, 5,
	        12,
	        true
	    );

	    // textHeight and textWidth are read after the layoutText call above.
	    int height = textHeight;
	    int width = textWidth;
	    // The dialog height, including the button row, is never below 141.
	    if ((height += buttonHeight) < 141) height = 141;

	    // Reassign dialog fields
	    dialogLeft = (dialogBounds.x + (dialogBounds.width >> 1) - (width >> 1)) << 11;
	    dialogTop = (dialogBounds.y + (dialogBounds.height >> 1) - (height >> 1) - (buttonHeight >> 1)) << 11;
	    anchorX3 = dialogLeft + (width << 11);
	    anchorY3 = dialogTop + ((height + (buttonHeight >> 1)) << 11);
	    
	    dialogTextY = (dialogBounds.y + (dialogBounds.height + height >> 1)) - buttonHeight;
	    dialogCenterX = ((dialogLeft + anchorX3) >> 1);
	    dialogCenterY = ((dialogTop + anchorY3) >> 1);
	    dialogTargetX = cameraX2 = dialogCenterX;
	    dialogTargetY = cameraY2 = dialogCenterY;

	    // Assign dialog properties
	    dialogText = text;
	    active = true;
	    dialogClosing = false;
	    dialogDone = false;
	    // The parameters shadow the fields of the same name, hence the class prefix.
	    GameScreen.dialogType = dialogType;
	    GameScreen.canContinue = canContinue;

	    if (GameScreen.dialogType == 3) {
	        confirmed = false;
	    }
	    
	    // Any dialog with buttons always sets creditsShown.
	    creditsShown = (dialogType == 0) ? showCredits : true;

	    switch (GameScreen.dialogType) {
	        case 1:
	            setLabels(1, labels[82], null);
	            break;
	        case 2:
	            setLabels(1, labels[86], null);
	            break;
	        case 3:
	            setLabels(2, labels[84], labels[85]);
	            break;
	    }

	    if (GameScreen.dialogType != 0) {
	        setSelection(-1, true);
	    }
	}

}
