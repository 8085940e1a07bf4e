import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,
		CommandListener {

	private static int[] pixels;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static boolean imageLoaded = false;
	private static byte[] compressedBuffer = new byte[169232];
	private static int compressedLength;
	private static byte[] decodeBuffer = new byte[169232];
	private static int decodePosition = 0;
	private static int screenWidth;
	private static int screenHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameTime;
	private static int frameCount;
	private static short[] resourceData;
	private static boolean resourcesLoaded;
	private static int loadStep;
	private static int loadTotal;
	private static DataInputStream dataStream;
	private static String[] labels = new String[204];
	private static int labelCount;
	private static boolean[] flags = new boolean[75];
	private static int keyState = 0;
	private static Graphics graphics;
	private static DataInputStream resourceStream;
	private static boolean running;
	private static boolean paused;
	private static boolean shown;
	private static GameScreen instance;
	private static int pressedKey;
	private static boolean soundEnabled;
	private static int releasedKey;
	private static int[] keyRepeat = new int[5];
	private static int keyRepeatCount;
	private static int scrollPosition;
	private static String textBuffer;
	private static short[] lineData = new short[1500];
	private static short[] lineTops = new short[250];
	private static short[] iconData = new short[240];
	private static int lineDataLength;
	private static int iconDataLength;
	private static int scrollLineCount;
	private static int lineTotal;
	private static int visibleHeight;
	private static int contentHeight;
	private static int linesPerPage;
	private static int pageTotal;
	private static int lastLine;
	private static String titleText;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int contentWidth;
	private static int layoutFont;
	private static int currentLine;
	private static boolean layoutReady;
	private static boolean inTextBox = false;
	private static Command okCommand;
	private static byte[] dictionary;
	private static int[] dictionaryIndex;
	private static short[] sampleData;
	private static int[] charBuffer;
	private static int[] keyBuffer;
	private static int[] charSet;
	private static Random random;
	private static int state;
	private static short[] soundData;
	private static int currentMusic;
	private static int baseOffset;
	private static int listTop;
	private static boolean portrait;
	private static boolean showIconProgress;
	private static int iconWidth;
	private static int iconHeight;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static int[] counters;
	private static int maxInterval;
	private static int minInterval;
	private static int lastTime;
	private static int bonusCount;
	private static int bonusTotal;
	private static int[] iconProgress;
	private static boolean animateIcons;
	private static int animPhase;
	private static String iconLetters;

	private static void drawEntries(int font, int x, int y, int scroll) {
		if (!layoutReady) {
			return;
		}
		int color = graphics.getColor();
		int defaultFont = font;
		int index = 0;
		int cx = clipX;
		int cy = clipY;
		int cw = clipWidth;
		int ch = clipHeight;
		int clipRight = cx + cw;
		int clipBottom = cy + ch;
		int top = y - 1;
		int right = 0 + screenWidth;
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int left = cx < 0 ? 0 : cx;
		int upper = top > cy ? top : cy;
		setClip(left, upper, (right < clipRight ? right : clipRight) - left,
				(bottom < clipBottom ? bottom : clipBottom) - upper);
		while (index < lineDataLength) {
			// Non-negative entries are text runs of six shorts: start and length in textBuffer, x,
			// y, an unused slot, and line height.
			if (lineData[index] >= 0) {
				// text run: start, length, x, y, (unused), height
				int yPos;
				if ((yPos = lineData[index + 3] - scroll) > -lineData[index + 5]
						&& yPos <= visibleHeight) {
					int drawY = yPos + y;
					int xPos = x + lineData[index + 2];
					short lenSrc = lineData[index];
					drawText(
						font,
						textBuffer.substring(lenSrc, lenSrc + lineData[index + 1]),
						xPos,
						drawY,
						20
					);
				}
				else if (yPos >= 0) {
					// Runs are stored in y order, so once a run lies below the visible area every
					// later run does too.
					break;
				}
				index += 6;
				continue;
			}
			// negative entries switch the font or the text colour
			int code;
			// A negative entry is one short holding -(code + 1). Codes below 16383 pick a font,
			// with 0 meaning the caller's font. Higher codes pick a colour: 0 restores the entry
			// colour, 2 gives yellow, anything else white.
			if ((code = -lineData[index] - 1) < 16383) {
				font = code == 0 ? defaultFont : fontForIndex(code);
			}
			else {
				code -= 16383;
				graphics.setColor(
					code == 0
						? color
						: (code == 2 ? 0xFFFF60 : 0xFFFFFF)
				);
			}
			index++;
		}
		// Icon entries are four shorts: kind, x, y and height. Like text runs, they are in y
		// order.
		for (int index2 = 0; index2 < iconDataLength; index2 += 4) {
			int yPos;
			if ((yPos = iconData[index2 + 2] - scroll) >= -iconData[index2 + 3]
					&& yPos < visibleHeight) {
				int xPos = x + iconData[index2 + 1];
				short kind = iconData[index2];
				int drawY = yPos + y;
				String[] menu = new String[] {
					labels[70],
					labels[75],
					labels[73],
					labels[69],
					labels[71],
					labels[72],
				};
				int[] glyphs = new int[] {
					55, 56, 57, -1, -1, -1, -1, 52, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 27, 28, 29, 30, 31, 32,
					33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 26, 48, 15, 16, 17, 13, 13, 13, 13
				};
				int[] letters = new int[] {
					18, 2, 17, 0, 1, 11, 4
				};

				if (kind >= 1 && kind <= 49) {
					if (kind == 8) {
						xPos += 10;
						drawY += 10;
					}
					// A -1 in the glyph table means the kind has no frame. Kinds 4 to 7 then draw
					// button icons 1 to 4, and kind 9 draws button icon 0.
					if (glyphs[kind - 1] != -1) {
						int transform = 0;
						// Kinds 46 to 49 draw the same glyph with transforms 0 to 3, taken from
						// (kind - 46) & 3.
						if (kind >= 46) {
							switch (kind - 46 & 3) {
								case 1:
									transform = 1;
								break;
								case 2:
									transform = 2;
								break;
								case 3:
									transform = 3;
								break;
								default:
								break;
							}
						}
						drawFrame(glyphs[kind - 1], xPos, drawY, 20, transform);
						if (animateIcons) {
							frameWidth(glyphs[kind - 1]);
							frameHeight(glyphs[kind - 1]);
							animPhase -= frameTime;
							// Keeps animPhase in 0..99 however large frameTime gets.
							while (animPhase < 0) {
								animPhase += 100;
							}
						}
					}
					else {
						switch (kind) {
							case 4:
							case 5:
							case 6:
							case 7:
								drawButtonIcon(
									xPos + 16,
									drawY + 16,
									false,
									kind - 4 + 1
								);
							break;
							case 9:
								drawButtonIcon(
									xPos + 16,
									drawY + 16,
									false,
									0
								);
							break;
							default:
							break;
						}
					}
				}
				else if (kind >= 80 && kind <= 86) {
					int progress = 1;
					if (showIconProgress) {
						progress = iconProgress[kind - 80];
					}
					drawNamedIcon(
						xPos + (iconWidth >> 1),
						drawY + (iconHeight >> 1),
						0,
						0,
						letters[kind - 80],
						16777215,
						progress
					);
				}
				else if (kind >= 100 && kind <= 105) {
					int width = textWidth(3, menu[kind - 100]);
					int centerX = xPos + ((width >> 1) + 12);
					drawY += 11;
					// The bar is 24 pixels wider than the label so that 12 pixels show on each
					// side.
					drawBar(
						centerX,
						drawY,
						width,
						width + 24,
						false,
						true
					);
					drawText(
						3,
						menu[kind - 100],
						centerX,
						drawY - (fontHeight(3) >> 1),
						17
					);
				}
			} else if (yPos >= 0) {
				break;
			}
		}
		// Restores the clip and colour that were active on entry, since the font and colour codes
		// above change them.
		setClip(cx, cy, cw, ch);
		graphics.setColor(color);
	}

	private static void layoutText(
		int font,
		String text,
		int x,
		int y,
		int width,
		int height,
		int paddingX,
		int paddingY,
		int align,
		boolean wrap
	) {
		int h = height - (paddingY << 1);
		int w = width - (paddingX << 1);
		wrapText(-1, font, text, w - 2, h, wrap, true);

		if ((linesPerPage = h / fontHeight(font)) < 1) {
			linesPerPage = 1;
		}

		pageTotal = 1;
		// currentLine serves as a scratch page start here and is reset to 0 at the end. A new page
		// begins where a line top is visibleHeight or more below that start.
		for (int i = 1; i < lineTotal; i++) {
			if (lineTops[i] - lineTops[currentLine] >= visibleHeight) {
				currentLine = i - 1;
				pageTotal++;
			}
		}

		lastLine = scrollLineCount - 1;

		boxX = x + paddingX;
		boxY = y + paddingY;
		boxWidth = width - (paddingX << 1);
		boxHeight = height - (paddingY << 1);
		textX = boxX;
		textY = boxY;

		int use = contentHeight;
		if (use < boxHeight) {
			textY += boxHeight - use >> 1;
		}

		// Bits 1 and 2 control horizontal alignment and bits 4 and 8 vertical. Vertical alignment
		// applies only when the text fits on one page.
		if (align != 0) {

			if (pageTotal == 1) { // vertical alignment
				int extra = height - (paddingY << 1) - use;
				if (((align & 0x4) != 0) && ((align & 0x8) != 0)) {
					boxY += extra >> 1;
					boxHeight -= extra;
				}
				else if ((align & 0x4) != 0) {
					boxY = textY = boxY + boxHeight - use;
					boxHeight = use;
				}
				else if ((align & 0x8) != 0) {
					textY = boxY;
					boxHeight = use;
				}
			}

			{ // horizontal alignment
				int extra = width - (paddingX << 1) - contentWidth;

				if (((align & 0x1) != 0) && ((align & 0x2) != 0)) {
					boxX += extra >> 1;
					boxWidth -= extra;
				}
				else if ((align & 0x1) != 0) {
					boxX += extra >> 1;
					boxWidth -= extra >> 1;
				}
				else if ((align & 0x2) != 0) {
					boxWidth -= extra >> 1;
				}
			}
		}

		/* Account for the padding. */
		boxX -= paddingX;
		// The alignment maths works on the inner box. Padding is added back so the box covers the
		// full outer area again.
		boxY -= paddingY;
		boxWidth += paddingX << 1;
		boxHeight += paddingY << 1;
		layoutFont = font;
		currentLine = 0;
	}

	private static boolean scrollByKey(int key) {
		// scrollPosition is fixed point with 10 fraction bits. Nonzero low bits mean the view sits
		// between lines, so key 4 first snaps back to the current line top instead of moving up a
		// line.
		if (key == 4 && (scrollPosition & 0x3FF) != 0 && !isScrolling()) {
			// snap back to the top of the current line first
			startScroll(
				250,
				-(scrollPosition - (lineTops[currentLine] << 10))
			);
			return true;
		}

		// Key 2 moves down and key 4 moves up. Both return false at the first or last line without
		// scrolling.
		if (key == 2 && ++currentLine > lastLine) {
			currentLine = lastLine;
			return false;
		}
		if (key == 4 && --currentLine < 0) {
			currentLine = 0;
			return false;
		}

		startScroll(250, (lineTops[currentLine] << 10) - scrollPosition);
		return true;
	}

	private static String promptText(
		String title,
		String text,
		int maxSize,
		int constraints
	) {
		inTextBox = true;
		TextBox box = new TextBox(title, text, 8, 0);
		okCommand = new Command(labels[82], Command.OK, 0);
		box.addCommand(okCommand);
		box.setCommandListener(instance);
		GameMidlet.display.setCurrent(box);
		try {
			// The calling thread blocks until something notifies okCommand. If interrupted, it
			// returns an empty string.
			synchronized (okCommand) {
				okCommand.wait();
			}
		}
		catch (InterruptedException e) {
			inTextBox = false;
			return "";
		}
		GameMidlet.display.setCurrent(instance);
		okCommand = null;
		inTextBox = false;
		resetKeys();

		return box.getString();
	}

	private static int indexOfChar(int charValue) {
		int j;
		for (j = 0; j < charSet.length; j++) {
			if (charSet[j] == charValue) {
				break;
			}
		}
		return j;
	}

	private static int lookupWord(String word) {
		int length = dictionary.length;
		// Buckets are keyed by the first two characters: index(first) * charSet.length +
		// index(second).
		int n = indexOfChar(word.charAt(0)) * charSet.length;
		if (word.length() > 1) {
			n += indexOfChar(word.charAt(1));
		}
		int pos;
		if ((pos = dictionaryIndex[n]) == -1) {
			return -1;
		}
		String string = word.substring(0, 2);
		int matchCount = 0;
		byte prefixLen = dictionary[pos++];
		int steps = 0;
		do {
			++steps;
			// Reports progress every 250 entries during long scans.
			if (steps % 250 == 0) {
				updateProgress(9, 0);
			}
			String prefix;
			if (prefixLen > 0) {
				prefix = string.substring(0, prefixLen);
				// Returns 0 on the second entry that shares only one leading character, and 1 on
				// an exact match. It returns -1 when the bucket is empty or the data ends.
				if (prefixLen == 1 && ++matchCount == 2) {
					return 0;
				}
			}
			else {
				prefix = "";
			}
			string = prefix;
			// bytes above 7 are letters, the others give the shared prefix of the next word
			while (pos < length && ((prefixLen = dictionary[pos++]) & 0xFF) > 7) {
				string = new StringBuffer().append(string).append(
					(char) (prefixLen & 0xFF)
				).toString();
			}
			if (string.equals(word)) {
				return 1;
			}
		} while (pos < length);
		return -1;
	}

	private static String wordAt(int index) {
		int end = 0;
		for (int k = 0; k < 8; k++) {
			charBuffer[k] = 0;
		}
		int pos = 1;
		// Byte 0 of dictionary is skipped. index counts words from zero, and the shared prefix
		// stays in charBuffer because end is reset to the prefix length.
		while (index >= 0 && pos < dictionary.length) {
			int c = dictionary[pos] & 0xff;
			pos++;
			charBuffer[end] = c;
			if (c > 7) {
				end++;
				continue;
			}
			if (--index < 0) {
				break;
			}
			end = c;
		}
		String out = "";
		for (int k = 0; k < end; k++) {
			out = new StringBuffer().append(out).append(
				(char) charBuffer[k]
			).toString();
		}
		return out;
	}

	private static int indexOfWord(String word) {
		int j = 0; // current word length
		int pos = 1;
		for (int n = 0; n < word.length(); n++) {
			keyBuffer[n] = word.charAt(n);
		}
		int i = 0; // word count
		boolean found = false;
		do {
			int c = dictionary[pos] & 0xFF;
			pos++;
			charBuffer[j] = c;
			if (c > 7) {
				// part of a word
				++j;
			}
			else {
				if (j == word.length()) {
					found = true;
					for (int n = 0; n < word.length(); n++) {
						if (keyBuffer[n] != charBuffer[n]) {
							found = false;
							break;
						}
					}
				}
				if (found) {
					break;
				}
				j = c;
				++i;
			}
		} while (pos < dictionary.length);
		// The last word has no terminator byte, so it is compared after the loop.
		if (!found) { // check the last word of the list
			found = true;
			for (int n = 0; n < word.length(); n++) {
				if (charBuffer[n] != keyBuffer[n]) {
					found = false;
					break;
				}
			}
		}
		if (!found) {
			return -1;
		}
		return i;
	}

	private static int findCharIndex(int font, char c) {
		// resourceData[34 + font - 3] is the start of the font's character table, found at offset
		// 40. The next slot marks its end.
		for (int i = 0; i < resourceData[34 + (font + 1 - 3)] - resourceData[34 + (font - 3)]; i++) {
			if (resourceData[40 + (resourceData[34 + (font - 3)] + i)] == c) {
				return i;
			}
		}
		// A character that is not found maps to index 0, which matches the first character.
		return 0;
	}

	private static int abs(int n) {
		if (n < 0) {
			return -n;
		}
		return n;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// Clearing the sign bit gives a value in 0..Integer.MAX_VALUE.
		return random.nextInt() & 0x7FFFFFFF;
	}

	/**
	 * Returns true only when the state actually changed.
	 */
	private static boolean changeState(int newState) {
		if (newState != state) {
			state = newState;
			return true;
		}
		return false;
	}

	private static void updateLayout() {
		switch (state) {
			case 0:
			case 16:
				computeListTop();
				break;
			default:
				break;
		}
		boolean tall = false;
		// A square screen counts as portrait.
		if (screenHeight >= screenWidth) {
			tall = true;
		}
		portrait = tall;
	}

	private static void computeListTop() {
		// Height/16 + height/8. For example, a height of 320 gives 20 + 40 = 60, plus baseOffset.
		listTop = (screenHeight >> 4) + (screenHeight >> 3) + baseOffset;
	}

	/**
	 * Left-pads with zeros to n2 digits, so (7, 2) gives "07". Longer numbers are not cut.
	 */
	private static String padNumber(int n, int n2) {
		String string = new StringBuffer().append(n).toString();
		String string2 = "";
		int length;
		if ((length = string.length()) < n2) {
			for (int i = 0; i < n2 - length; i++) {
				string2 = new StringBuffer().append(string2).append('0').toString();
			}
		}
		return new StringBuffer().append(string2).append(string).toString();
	}

	private static int drawDigits(
		String text,
		int x,
		int y,
		boolean smallFont,
		boolean fontCentered
	) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			// Digit frames start at 1, so '0' maps to frame 1. The text must contain only digits.
			int digit = text.charAt(i) - '0';
			drawFrame(digit + 1, x, y, 20, 0);
			x += frameWidth(digit + 1);
		}
		// Returns the x just past the last digit.
		return x;
	}

	private static int measureDigits(String text) {
		int n = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			n += frameWidth(text.charAt(i) - '0' + 1);
		}
		return n;
	}

	private static int measureTime(int millis) {
		// Rounds up to whole seconds. For example, 61001 ms becomes 62 s, shown as "1", an
		// 11-pixel colon frame, then "02".
		int seconds = (millis + 999) / 1000;
		int secs = seconds % 60;
		int mins = seconds / 60;
		int length = measureDigits(new StringBuffer().append(mins).toString());
		length += 11;
		return length + measureDigits(padNumber(secs, 2));
	}

	private static int drawLabelPair(
		int x,
		int y,
		String label,
		String value,
		boolean alignLeft,
		boolean small
	) {
		int fontH = fontHeight(3);
		int w1 = measureDigits(value);
		int w2 = textWidth(3, label);
		// half2 is half the wider of label and value, and both are centred on the same column. The
		// return value is that full width.
		int half2 = w1 > w2 ? w1 >> 1 : w2 >> 1;
		drawText(
			3,
			label,
			x + (alignLeft ? -half2 - (w2 >> 1) : half2 - (w2 >> 1)),
			y,
			20
		);
		drawDigits(
			value,
			x + (alignLeft ? -half2 - (w1 >> 1) : half2 - (w1 >> 1)),
			y + fontH,
			false,
			true
		);
		return half2 << 1;
	}

	private static int drawTimeLabel(
		int x,
		int y,
		String label,
		int millis,
		boolean showTime,
		boolean shifted,
		boolean showLabel
	) {
		int fontHeight2 = fontHeight(3);
		int timeWidth = measureTime(millis);
		int labelWidth = textWidth(3, label);
		// When shifted, both parts are centred at x + n5. Otherwise they are centred at x.
		int n5 = timeWidth > labelWidth ? timeWidth >> 1 : labelWidth >> 1;
		if (showLabel) {
			drawText(3, label, x + (shifted ? n5 - (labelWidth >> 1) : -(labelWidth >> 1)), y, 20);
		}
		if (showTime) {
			int i = y + fontHeight2;
			int baseX = x
					+ (shifted ? n5 - (timeWidth >> 1)
							: -(timeWidth >> 1));
			int seconds = (millis + 999) / 1000;
			int tail = seconds % 60;
			int mins = seconds / 60;
			int minxWidth = drawDigits(
				new StringBuffer().append(mins).toString(),
				baseX, i, false, true);
			drawFrame(11, minxWidth, i, 20, 0);
			minxWidth += 11;
			drawDigits(padNumber(tail, 2), minxWidth, i, false, true);
		}
		return n5 << 1;
	}

	private static int measureLabelWidth(String label, String value) {
		int valueWidth = measureDigits(value);
		int labelWidth;
		if ((labelWidth = textWidth(3, label)) > valueWidth) {
			return labelWidth;
		}
		return valueWidth;
	}

	private static String buildScoreString(int value, int minLen) {
		int len = new StringBuffer().append(value).toString().length();
		if (len < minLen)
			len = minLen;

		String s = "";
		int d = powerOfTen(10, len - 1);
		for (int i = len - 1; i >= 0; i--) {
			s = new StringBuffer().append(s).append('\u0019')
					.append(10 + value / d % 10).append(':').toString();
			d /= 10;
		}
		return s;
	}

	private static void drawBar(
		int centerX,
		int topY,
		int width,
		int height,
		boolean shortStyle,
		boolean clipToSaved
	) {
		int startX = centerX - (width >> 1);
		drawFrame(54, startX, topY, 10, shortStyle ? 5 : 0);
		drawFrame(54, startX + width, topY, 6, shortStyle ? 2 : 4);
		if (width > 0) {
			int barY = topY - height;
			int barH = height << 1;
			// This overwrites the saved clip, so a caller's own saveClip does not survive this
			// call.
			saveClip();
			if (clipToSaved)
				clipRect(startX, barY, width, barH);
			else
				setClip(startX, barY, width, barH);
			// The middle is tiled in 32-pixel steps, rounded up. For example, a width of 70 needs
			// 3 tiles, with the overflow clipped.
			int tiles = (width + 32 - 1) / 32;
			for (int i = 0; i < tiles; i++) {
				drawFrame(53, startX, topY, 6, shortStyle ? 5 : 0);
				startX += 32;
			}
			setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
	}

	private static void drawNamedIcon(
		int centerX,
		int centerY,
		int shiftX,
		int shiftY,
		int letterIndex,
		int fillProgress,
		int badge
	) {
		int anchorXsub = centerX - shiftX;
		int anchorYsub = centerY - shiftY;
		if (shiftX != 0 || shiftY != 0) {
			drawFrame(51, centerX, centerY, 3, 0);
		}
		drawFrame(50, anchorXsub, anchorYsub, 3, 0);
		drawText(
			6,
			iconLetters.substring(letterIndex, letterIndex + 1),
			anchorXsub - 1,
			anchorYsub - (fontHeight(6) >> 1) - 1,
			17
		);
		// A badge of -1 means no badge is drawn.
		if (badge != -1) {
			drawFrame(
				badge + 68,
				anchorXsub + (iconWidth >> 1) - 1,
				anchorYsub + (iconHeight >> 1) - 3,
				40,
				0
			);
		}
		// The fill frame slides diagonally as fillProgress >> 3 grows. It is no longer drawn once
		// that value reaches iconWidth + 42.
		if (fillProgress >> 3 < iconWidth + 42) {
			setClip(
				anchorXsub - (iconWidth >> 1) + 1,
				anchorYsub - (iconHeight >> 1) + 1,
				iconWidth - 2,
				iconWidth - 2
			);
			int drawOffset = (fillProgress >> 3) - (iconWidth + 42 >> 1);
			drawFrame(68, anchorXsub - drawOffset, anchorYsub - drawOffset, 3, 0);
			// The clip is reset to the full screen, not to the clip that was active before the
			// call.
			setClip(0, 0, screenWidth, screenHeight);
		}
	}

	private static void drawButtonIcon(
		int centerX,
		int centerY,
		boolean pressed,
		int kind
	) {
		drawFrame(
			(pressed ? 63 : 58) + kind,
			centerX,
			centerY,
			3,
			0
		);
	}

	private static int powerOfTen(int base, int exp) {
		// Returns 10^exp for exp >= 0.
		if (exp == 0) {
			return 1;
		}
		int result = 10;
		for (; exp > 1; exp--) {
			result *= 10;
		}
		return result;
	}

	private static void setFlags(boolean on) {
		int flag = on ? 2 : 0;
		resourceData[2630] = (short) flag;
		resourceData[2530] = (short) flag;
		resourceData[2546] = (short) flag;
	}

	private static void playMusic(
		int music,
		boolean force,
		boolean loop
	) {
		// The current track restarts only when forced or when a different track is requested.
		if (force || music != currentMusic) {
			stopMusic();
			playSound(music, 200, 0);
			currentMusic = music;
		}
	}

	private static void stopMusic() {
		if (currentMusic != -1) {
			stopSound(currentMusic);
			currentMusic = -1;
		}
	}

	private static void stopAllMusic() {
		stopMusic();
		stopAllSounds();
		currentMusic = -1;
	}

	private static void saveClip() {
		savedClipX = clipX;
		savedClipY = clipY;
		savedClipWidth = clipWidth;
		savedClipHeight = clipHeight;
	}

	/* Sets a clip rectangle limited to the saved one. */
	private static void clipRect(int x, int y, int w, int h) {
		if (x < savedClipX) {
			x = savedClipX;
		}

		if (y < savedClipY) {
			y = savedClipY;
		}

		if (x + w > savedClipX + savedClipWidth) {
			w = savedClipX + savedClipWidth - x;
		}

		if (y + h > savedClipY + savedClipHeight) {
			h = savedClipY + savedClipHeight - y;
		}

		setClip(x, y, w, h);
	}

	private static void resetCounters() {
		lastTime = -1;

		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}

		maxInterval = 0;
		// Starting at MAX_VALUE lets the first recorded interval set both the minimum and the
		// maximum.
		minInterval = Integer.MAX_VALUE;
	}

	private static void incrementCounter(int index) {
		counters[index]++;
	}

	private static boolean recordInterval(int time, boolean valid) {
		boolean raisedRecord = false;

		// Returns true when the interval sets a new minimum or maximum. No interval is recorded
		// while lastTime is -1.
		if (lastTime != -1 && valid) {
			int delta;
			if ((delta = time - lastTime) < minInterval) {
				raisedRecord = true;
				minInterval = delta;
			}
			if (delta > maxInterval) {
				raisedRecord = true;
				maxInterval = delta;
			}
		}
		lastTime = -1;
		return raisedRecord;
	}

	private static void resetBonus() {
		bonusCount = 0;
		bonusTotal = 0;
	}
}
