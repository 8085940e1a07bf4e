import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable, CommandListener
{
  private static int[] intValues;
  private static int stateValue;
  private static int indexValue;
  private static byte[] resourceData = new byte[169232];
  private static int modeValue;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int currentTime;
  private static int frameDelta;
  private static int offsetValue;
  private static boolean flagValue;
  private static int countValue;
  private static int[] tableData;
  private static byte byteValue;
  private static boolean loading;
  private static int widthValue;
  private static int heightValue;
  private static int limitValue;
  private static String[] labels = new String[204];
  private static int[] slotValues = new int[20];
  private static Graphics graphics;
  private static ByteArrayOutputStream byteBuffer;
  private static DataOutputStream dataOut;
  private static ByteArrayInputStream byteIn;
  private static DataInputStream dataStream;
  private static boolean compact;
  private static boolean hasDragLayer;
  private static boolean isAdaptive;
  private static boolean hasLayout;
  private static int curLeft;
  private static int curRight;
  private static int curTop;
  private static int curBottom;
  private static boolean clipEnabled;
  private static int animPhaseX;
  private static int animPhaseY;
  private static int animOriginX;
  private static int animOriginY;
  private static int animStartTime;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int edgeMargin;
  private static int animDuration;
  private static int cachedKey;
  private static int[] highScoreData;
  private static String[] highScoreNames;
  private static int cursorPosition;
  private static int scrollBase;
  private static int dragLength;
  private static int dragStart;
  private static int dragOffset;
  private static int scrollVelocity;
  private static int scrollRemainder;
  private static int selectedIndex;
  private static int savedTarget;
  private static String displayText;
  /**
   * Each word takes six shorts: text start, length, x, y, width and height. A font change is one
   * short, -(style + 1), and a marker is one short, -(value + 16384), so a reader can tell them
   * apart from words by sign. For example, style 2 gives -3 and marker 5 gives -16389. The array
   * holds at most 250 words, and writing past it throws.
   */
  private static short[] wordData = new short[1500];
  /**
   * Holds the top y of every line in pixels, from layoutText. Entries from pageCount onward can
   * still be shown but are never scrolled to the top.
   */
  private static short[] lineOffsets = new short[250];
  /**
   * Each image takes four shorts: image value, x, y and height, so there is room for at most 60
   * images.
   */
  private static short[] iconData = new short[240];
  private static int itemDataLength;
  private static int iconDataLength;
  private static int pageCount;
  private static int lineTotal;
  private static int lineHeightLimit;
  private static int lastLineY;
  private static int layoutX;
  private static int savedX;
  private static int savedFont;
  private static int savedWidth;
  private static int savedHeight;
  private static String savedText;
  private static boolean savedCenter;
  private static int maxLineWidth;
  private static int currentLine;
  private static boolean layoutReady;

  private static int getStartX() {
    return lerp(animOriginX, animPhaseX, currentTime - animStartTime, animDuration);
  }

  private static int getStartY() {
    return lerp(animOriginY, animPhaseY, currentTime - animStartTime, animDuration);
  }

  // Keeps the current horizontal span inside the clip area, snapping it to an edge.
  private static int clampHorizontal(int dx) {
    if (!clipEnabled) {
      return animPhaseX;
    }
    int span = curRight - curLeft + 2 * edgeMargin;
    boolean leftInside = curLeft - edgeMargin + dx > clipX;
    boolean rightInside = curRight + edgeMargin + dx < clipX + clipWidth;

    // The span fits inside the clip, so an edge that crosses the clip is moved one pixel back
    // inside.
    if (span < clipWidth) {
      if (leftInside && !rightInside) {
        dx = clipX + clipWidth - edgeMargin - curRight - 1;
      }
      if (!leftInside && rightInside || !leftInside) {
        dx = clipX + edgeMargin - curLeft + 1;
      }
    } else {
      // The span is wider than the clip, so a gap on one side is closed by lining that edge up
      // with the clip edge.
      if (leftInside && !rightInside) {
        dx = clipX + edgeMargin - curLeft;
      }
      if (!leftInside && rightInside) {
        dx = clipX + clipWidth - edgeMargin - curRight;
      }
    }
    return dx;
  }

  // Keeps the current vertical span inside the clip area, snapping it to an edge.
  private static int clampVertical(int dy) {
    int span = curBottom - curTop + 2 * edgeMargin;
    boolean topInside = curTop - edgeMargin + dy > clipY;
    boolean bottomInside = curBottom + edgeMargin + dy < clipY + clipHeight;

    if (span < clipHeight) {
      if (topInside && !bottomInside) {
        dy = clipY + clipHeight - edgeMargin - curBottom - 1;
      }
      if (!topInside && bottomInside || !topInside) {
        dy = clipY + edgeMargin - curTop + 1;
      }
    } else {
      if (topInside && !bottomInside) {
        dy = clipY + edgeMargin - curTop;
      }
      if (!topInside && bottomInside) {
        dy = clipY + clipHeight - edgeMargin - curBottom;
      }
    }
    return dy;
  }

  /**
   * Returns the first of the top ten ranks whose score is strictly lower, or -1. A score equal to
   * a stored one does not take its rank.
   */
  private static int findSlot(int key, int score) {
    if (cachedKey != key || highScoreData == null) {
      loadScores(key);
    }

    for (int i = 0; i < 10; i++) {
      if (score > highScoreData[i]) return i;
    }
    return -1;
  }

  /**
   * The record holds 50 ints and then 20 UTF strings, in the same order saveScores writes them.
   */
  private static boolean loadScores(int key) {
    if (highScoreData == null) {
      highScoreData = new int[50];
      highScoreNames = new String[20];
    }

    cachedKey = key;
    byte[] data;

    if ((data = loadRecord(new StringBuffer("420").append(cachedKey).toString())) != null) {
      try {
        byteIn = new ByteArrayInputStream(data);
        dataStream = new DataInputStream(byteIn);

        for (int i = 0; i < highScoreData.length; i++)
          highScoreData[i] = dataStream.readInt();
        for (int j = 0; j < highScoreNames.length; j++)
          highScoreNames[j] = dataStream.readUTF();
        byteIn = null;
        dataStream = null;
        return true;
      }
      catch (Exception e) {}

      return true;
    }

    // When there is no record, a default table is built and saved under this key, and false is
    // returned.
    initScores(key);
    return false;
  }

  private static boolean saveScores() {
    if (cachedKey < 0) return false;

    try {
      byteBuffer = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteBuffer);

      for (int i = 0; i < highScoreData.length; i++)
        dataOut.writeInt(highScoreData[i]);
      for (int j = 0; j < highScoreNames.length; j++) {
        dataOut.writeUTF(highScoreNames[j]);
      }
      byte[] data = byteBuffer.toByteArray();
      byteBuffer = null;
      dataOut = null;

      return saveRecord(new StringBuffer("420").append(cachedKey).toString(), data);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Every initScores call overwrites cachedKey, so the previous key is put back after tables 0 to
   * 4 are reset.
   */
  private static void resetAllScores() {
    int savedKey = cachedKey;
    for (int i = 0; i < 5; i++)
      initScores(i);
    cachedKey = savedKey;
  }

  private static void initScores(int key) {
    if (highScoreData == null) {
      highScoreData = new int[50];
      highScoreNames = new String[20];
    }
    cachedKey = key;

    // Layout of the ints: 0-9 scores, 10-19 rank numbers 1-10, 20-29 and 40-49 zero, 30-39 a time.
    // Names 0-9 come from labels 142-151, and names 10-19 are empty.
    for (int i = 0; i < 10; i++) {
      highScoreData[i + 10] = i + 1;

      // default score for this rank, taken from the table of the given key
      int defaultScore = 0;
      // Keys 0 to 4 take default scores from their own table, and any other key gets 0.
      if (key < 5) {
        int[] defaults = null;
        switch (key) {
          case 0:
            defaults = readInts(0, 372, 40, (int[]) null);
            break;
          case 1:
            defaults = readInts(0, 412, 40, (int[]) null);
            break;
          case 2:
            defaults = readInts(0, 492, 40, (int[]) null);
            break;
          case 3:
            defaults = readInts(0, 452, 40, (int[]) null);
            break;
          case 4:
            defaults = readInts(0, 532, 40, (int[]) null);
            break;
          default:
            break;
        }
        if (i < defaults.length) {
          defaultScore = defaults[i];
        }
      }
      highScoreData[i] = defaultScore;

      highScoreData[i + 20] = 0;

      highScoreNames[i] = labels[i + 142];

      highScoreData[i + 40] = 0;

      // Seconds since the epoch, cut down to an int.
      highScoreData[i + 30] = (int)(System.currentTimeMillis() / 1000L);

      highScoreNames[i + 10] = "";
    }

    saveScores();
  }

  /**
   * Dropping the arrays makes the next findSlot or buildScoreText reload from the record.
   */
  private static void clearScores() {
    if (highScoreData != null) {
      for (int i = 0; i < 20; i++)
        highScoreNames[i] = null;
      highScoreData = null;
      highScoreNames = null;
      return;
    }
  }

  /**
   * Each row uses 0x14 to align rank and name left and 0x15 to align the score right, as
   * layoutText reads these codes.
   */
  private static String buildScoreText(int key) {
    if (cachedKey != key || highScoreData == null) {
      loadScores(key);
    }

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++) {
      buffer.append('\u0014'); buffer.append(highScoreData[i + 10]); buffer.append(' '); buffer.append(highScoreNames[i]); buffer.append('\u0015'); buffer.append(highScoreData[i]);
    }
    return buffer.toString();
  }

  private static boolean isDragging() {
    boolean animating = false;
    if (dragStart + dragLength > currentTime) {
      animating = true;
    }
    return animating;
  }

  private static void startScroll(int duration, int distance) {
    scrollBase = cursorPosition;
    dragStart = currentTime;
    dragOffset = distance;
    dragLength = duration;
    scrollVelocity = 0;
  }

  /**
   * Clearing dragOffset keeps the position steady when the velocity later decays to 0 and
   * updateScroll falls back to scrollBase + dragOffset.
   */
  private static void addScrollVelocity(int velocity) {
    scrollVelocity += velocity;
    dragOffset = 0;
  }

  // Positions are in 1/1024 units of a pixel.
  private static void clampScroll() {
    if (cursorPosition < 0) {
      cursorPosition = 0;
      return;
    }
    // The furthest scroll is the top of line pageCount - 1, in 1/1024 px. A top of 40 px allows up
    // to 40960.
    if (pageCount > 0 && cursorPosition > lineOffsets[pageCount - 1] << 10) {
      cursorPosition = lineOffsets[pageCount - 1] << 10;
    }
  }

  private static void updateScroll() {
    if (displayText == null)
      return;
    if (dragStart + dragLength > currentTime && dragLength != 0) {
      // eased scroll animation: slow at both ends
      int half = dragLength >> 1;
      // Ease in and out, with dragLength 200 (half 100): at t=50 elapsed is 25, at t=100 it is
      // 100, at t=150 it is 175.
      int offset = (currentTime - dragStart) - half;
      int distance = offset < 0 ? -offset : offset;
      int remaining = half - distance;
      int eased = remaining * remaining / half;
      int progress = half - eased;
      if (offset < 0) {
        progress = -progress;
      }
      int elapsed = progress + half;
      cursorPosition = scrollBase + elapsed * dragOffset / dragLength;
      return;
    }
    if (scrollVelocity != 0) {
      // Momentum advances in steps of 10 frameDelta units. Any leftover of 10 or less is carried
      // to the next frame.
      scrollRemainder += frameDelta;
      while (scrollRemainder > 10) {
        cursorPosition += scrollVelocity;
        scrollBase = cursorPosition;
        // Each step multiplies the velocity by 920/1024. For example 1000 becomes 898, and it
        // stops once the magnitude drops below 10.
        scrollVelocity = scrollVelocity * 920 >> 10;
        if (scrollVelocity > -10 && scrollVelocity < 10) {
          scrollVelocity = 0;
        }
        clampScroll();
        scrollRemainder -= 10;
      }
    } else {
      cursorPosition = scrollBase + dragOffset;
    }
    clampScroll();

    // Needs lineOffsets[i + 1] to exist. If no line contains the position, currentLine keeps its
    // old value.
    for (int i = 0; i < pageCount; i++) {
      if (lineOffsets[i] <= cursorPosition >> 10 && lineOffsets[i + 1] > cursorPosition >> 10) {
        currentLine = i;
        return;
      }
    }
  }

  private static void setSelection(int index, boolean remember) {
    if (remember)
      savedTarget = index;
    selectedIndex = index;
  }

  /*
   * Breaks the text into positioned words and images. Control characters:
   * '\n' new line, 0x13 font change, 0x1b marker, 0x19 inline image,
   * 0x1c floating image, 0x14..0x16 alignment (left, right, center).
   * Tags carry a decimal number terminated by ':'.
   */
  private static void layoutText(int x, int font, String text, int width, int height, boolean remember, boolean centered) {
    currentLine = 0;
    lineTotal = 0;
    cursorPosition = 0;
    // Stops any running scroll animation and clears any momentum.
    startScroll(0, 0);
    int lastYield = (int)System.currentTimeMillis();
    layoutReady = false;

    // The arguments are kept in the saved fields only when remember is set.
    if (remember) {
      savedX = x;
      savedFont = font;
      savedWidth = width;
      savedHeight = height;
      savedText = text;
      savedCenter = centered;
    }

    layoutX = x;
    displayText = null;
    displayText = text;
    lineHeightLimit = height;
    itemDataLength = 0;
    pageCount = 0;
    maxLineWidth = 0;

    int wordPos = 0;
    int pos = 0;
    int itemX = 0;
    int lineY = 0;
    int lineHeight = fontHeight(font);
    int spaceWidth = textWidth(font, " ");
    int rowHeight = 0;
    int alignment = centered ? 2 : 0;
    lineOffsets[0] = 0;
    int lineIndex = 1;
    int cursorX = 0;
    int rightEdge = width;
    int iconPos = 0;
    int leftMargin = 0;
    int rightMargin = width;
    int floatBottom = -1;
    int vAlignIcon = 0;
    int alignIcon = 0;
    int wordWidth = 0;
    int vAlignWord = 0;
    boolean alignChanged = false;
    int alignWord = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int nextAlignment = alignment;
    int length = text.length();

    while (pos < length) {
      // keep the screen alive during long layouts
      if ((!compact || !hasDragLayer && compact) && (int)(System.currentTimeMillis() - lastYield) > 250) {
        loading = true;
        pauseGame();
        lastYield = (int)System.currentTimeMillis();
      }

      char ch = text.charAt(pos);
      pos++;
      boolean lineBreak = false;
      boolean paragraphBreak = false;

      switch (ch) {
        case '\n':
          if (lineY < floatBottom - rowHeight) {
            lineY = floatBottom - rowHeight;
          }
          floatBottom = -1;
          lineBreak = true;
          paragraphBreak = true;
          break;

        case '\u0013':
        case '\u0019':
        case '\u001b':
        case '\u001c':
          {
            int tagStart = pos - 1;
            int value = 0;
            // Each tag must end with ':'. Only the digits in between are read, with no other
            // check.
            for (; text.charAt(pos) != ':'; pos++) {
              value = value * 10 + (text.charAt(pos) - 48);
            }
            pos++;

            if (ch != '\u0019' && ch != '\u001c') {
              if (ch == '\u001b') {
                // A marker adds no width and does not touch the current row.
                wordData[wordPos++] = (short) -(value + 1 + 16383);
                break;
              }
              wordData[wordPos++] = (short) -(value + 1);
              spaceWidth = textWidth(font = fontForStyle(value), " ");
              lineHeight = fontHeight(font);
              // When nothing is placed on the line yet, the row height follows the new font.
              if (cursorX == lineStart) {
                rowHeight = lineHeight;
              }
              break;
            }

            // image size packed as width << 16 | height
            int size = lookupMenuItem(value);
            int imageWidth = size >> 16 & 0xFFFF;
            int imageHeight = size & 0xFFFF;

            if (ch == '\u0019') {
              itemX = cursorX;
              // An image that overflows wraps to the next line unless it is wider than the whole
              // width. Resetting pos makes the tag be read again there.
              if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
                pos = tagStart;
                lineBreak = true;
                break;
              }
              iconData[iconPos++] = (short)value;
              iconData[iconPos++] = (short)itemX;
              iconData[iconPos++] = (short)lineY;
              iconData[iconPos++] = (short)imageHeight;

              if (rowHeight < imageHeight) {
                rowHeight = imageHeight;
              }
              lineEnd = cursorX;
              if (pos == length) {
                lineBreak = true;
              }
              break;
            }

            // A floating image is only placed at the start of a line. Otherwise the line is ended
            // and the tag is read again.
            if (cursorX == 0) {
              switch (alignment) {
                case 0:
                  itemX = 0;
                  leftMargin = imageWidth;
                  cursorX = imageWidth;
                  break;
                case 1:
                  {
                    int left = width - imageWidth;
                    itemX = left;
                    rightMargin = left;
                    rightEdge = left;
                    break;
                  }
                // A centered float takes rows of its own. Extra line tops every lineHeight let
                // scrolling stop inside it.
                case 2:
                  itemX = (width - imageWidth) / 2;
                  rowHeight = imageHeight;
                  lineBreak = true;
                  paragraphBreak = true;
                  for (int y = lineHeight; y < imageHeight; y += lineHeight) {
                    lineOffsets[lineIndex] = (short)(lineY + y);
                    lineIndex++;
                  }
                  break;
                default:
                  break;
              }
              lineStart = cursorX;
              // Text flows beside the float until lineY passes its bottom plus 2 px.
              floatBottom = lineY + imageHeight + 2;
              iconData[iconPos++] = (short)value;
              iconData[iconPos++] = (short)itemX;
              iconData[iconPos++] = (short)lineY;
              iconData[iconPos++] = (short)imageHeight;
              // Moving both markers past the float keeps it out of the line's horizontal and
              // vertical shifts.
              vAlignIcon = iconPos;
              alignIcon = iconPos;
              break;
            }

            // The float must start a fresh line, so the line is ended and the tag is re-read.
            lineBreak = true;
            paragraphBreak = true;
            pos = tagStart;
            break;
          }

        case '\u0014':
        case '\u0015':
        case '\u0016':
          alignChanged = true;
          // Maps 0x14, 0x15 and 0x16 to alignments 0, 1 and 2.
          nextAlignment = ch - 20;

          if (centered && alignment == 1 && nextAlignment == 0 && cursorX > lineStart) {
            lineBreak = true;
          }
          if (alignment == 2 && nextAlignment != 2 && cursorX > lineStart) {
            lineBreak = true;
          }
          break;

        case ' ':
          // A space at the start of a line adds no width, and runs of spaces count as one.
          if (cursorX > lineStart) {
            cursorX += spaceWidth;
          }
          for (; pos < length && text.charAt(pos) == ' '; pos++) {}
          break;

        default:
          {
            pos--;
            int wordStart = pos;
            int lastFit = -1;
            int available = rightEdge - cursorX;
            boolean breakAfterWord = false;
            int fullWidth = rightMargin - leftMargin;

            // Words split by single spaces join into one item while they fit. Only a non-space
            // delimiter or an overflow ends the item.
            for (; pos <= length; pos++) {
              int c = pos == length ? -1 : (int)text.charAt(pos);

              if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                int w = textWidth(font, text.substring(wordStart, pos));
                if (w > available) {
                  if (lastFit >= 0) {
                    pos = lastFit;
                    // When the word that overflowed fits on a full line, the line is ended after
                    // this item.
                    if (c == 32 && w - wordWidth < fullWidth) {
                      breakAfterWord = true;
                    }
                    break;
                  }
                  // A word that fits on an empty line moves there rather than being cut.
                  if (available < fullWidth && w < fullWidth) {
                    pos = wordStart;
                    lineBreak = true;
                    break;
                  }

                  // word wider than a whole line: cut it where it stops fitting
                  pos = wordStart + 1;
                  int fit;
                  int prevFit = fit = textWidth(font, text.substring(wordStart, pos));
                  for (; fit < available; fit = textWidth(font, text.substring(wordStart, pos))) {
                    pos++;
                    prevFit = fit;
                  }
                  wordWidth = prevFit;
                  // When no character fits, the line is ended if there is room on a wider line.
                  // Otherwise one character is forced, so the loop always advances.
                  if (wordStart == --pos) {
                    if (fit < fullWidth) {
                      lineBreak = true;
                      break;
                    }
                    pos++;
                    wordWidth = textWidth(font, text.substring(wordStart, pos));
                  }
                  break;
                }
                lastFit = pos;
                wordWidth = w;

                if (c != 32) {
                  // Trailing spaces are left out of the item and its width.
                  for (; text.charAt(pos - 1) == ' '; pos--) {}
                  int trimmed = 0;
                  if (pos > wordStart) {
                    trimmed = textWidth(font, text.substring(wordStart, pos));
                  }
                  wordWidth = trimmed;
                  break;
                }
              }
            }

            if (!lineBreak) {
              itemX = cursorX;
              lineEnd = cursorX += wordWidth;

              wordData[wordPos++] = (short)wordStart;
              wordData[wordPos++] = (short)(pos - wordStart);
              wordData[wordPos++] = (short)itemX;
              wordData[wordPos++] = (short)lineY;
              wordData[wordPos++] = (short)wordWidth;
              wordData[wordPos++] = (short)lineHeight;

              if (breakAfterWord) {
                lineBreak = true;
              }
              if (rowHeight < lineHeight) {
                rowHeight = lineHeight;
              }
            }
            break;
          }
      }

      if (pos == length) {
        lineBreak = true;
      }

      // shift the finished segment horizontally for right or centered alignment
      if (alignChanged || lineBreak) {
        if (maxLineWidth < cursorX) {
          maxLineWidth = cursorX;
        }
        if (alignment != 0) {
          // With rightEdge 240 and lineEnd 180, the shift is 60 for right alignment and 30 for
          // centered. A gap of 61 gives 31 when centered.
          int shift = rightEdge - lineEnd;
          if (alignment == 2) {
            shift = (shift + 1) / 2;
          }
          while (alignWord < wordPos) {
            if (wordData[alignWord] >= 0) {
              wordData[alignWord + 2] += shift;
              alignWord += 6;
              continue;
            }
            alignWord++;
          }
          for (; alignIcon < iconPos; alignIcon += 4) {
            iconData[alignIcon + 1] += shift;
          }
          // Later text on this line restarts at lineStart and must end before the right-aligned
          // run.
          if (alignment == 1) {
            maxLineWidth = rightEdge;
            cursorX = lineStart;
            rightEdge = lineStart + shift;
          } else if (nextAlignment == 1) {
            cursorX = lineEnd;
          } else {
            cursorX = lineStart;
            rightEdge -= lineEnd;
          }
        } else {
          alignWord = wordPos;
          alignIcon = iconPos;
        }
        lineStart = cursorX;
        alignChanged = false;
        alignment = nextAlignment;
      }

      // center the items of the finished line vertically within the row
      if (lineBreak) {
        while (vAlignWord < wordPos) {
          if (wordData[vAlignWord] >= 0) {
            // With row height 20 and item height 14, the item moves down 3.
            wordData[vAlignWord + 3] += (rowHeight - wordData[vAlignWord + 5]) / 2;
            vAlignWord += 6;
            continue;
          }
          vAlignWord++;
        }
        for (; vAlignIcon < iconPos; vAlignIcon += 4) {
          iconData[vAlignIcon + 2] += (rowHeight - iconData[vAlignIcon + 3]) / 2;
        }

        lineY += rowHeight;
        rowHeight = lineHeight;

        // Once the line is below every float, the full width is given back.
        if (lineY > floatBottom) {
          cursorX = 0;
          rightEdge = width;
          leftMargin = 0;
          rightMargin = width;
        } else {
          cursorX = leftMargin;
          rightEdge = rightMargin;
        }
        lineStart = cursorX;
        lineEnd = cursorX;
        lineOffsets[lineIndex] = (short)lineY;
        lineIndex++;
      }
    }

    // Adds lines until the last float is fully inside the scrollable range.
    while (lineY <= floatBottom) {
      lineY += lineHeight;
      lineOffsets[lineIndex] = (short)lineY;
      lineIndex++;
    }

    lastLineY = lineY;
    itemDataLength = wordPos;
    iconDataLength = iconPos;
    lineTotal = lineIndex;
    // last line the view may scroll to while still filling the height
    while (lineIndex > 1) {
      lineIndex--;
      if (lineOffsets[lineTotal - 1] - lineOffsets[lineIndex - 1] > height) {
        lineIndex++;
        break;
      }
    }

    pageCount = lineIndex;
    layoutReady = true;
    loading = false;
  }
}
