import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding all state in static fields: loads sprite frames and sounds from packaged
 * resources, draws text and triangles, and keeps a smoothed clock.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[]  palette;
    private static int    bufferOffset;
    private static int    bitPos;
    private static int    bitCount;
    private static boolean gamePaused;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendTag   = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean paused = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] frameBufferA = new byte[169232];
    private static int colorType;
    private static boolean repaintPending;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] imageData = new byte[169232];
    private static int bufferBase;
    private static Image[] frameImages = new Image[996];
    private static int[] frameTypes = new int[996];
    private static int copyLimit;

    private static int bufferLength = 0;
    private static int bitPosition  = 0;
    private static byte[] musicData;
    private static Player musicPlayer;
    private static int volumeLevel   = 100;
    private static Object[] cachedObjects;
    private static boolean  isPlaying = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static Font smallFont  = Font.getFont(64, 1, 16);
    private static Font mediumFont = Font.getFont(64, 1, 16);
    private static Font largeFont  = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int lastEvent  = -1;
    private static int hoverIndex = -1;
    private static Graphics canvasGraphics = null;
    private static int clipX2;
    private static int clipY3;
    private static int clipW2;
    private static int clipH2;
    private static int animTick2;
    private static int clockMs;
    private static int accumulatedTicks;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTimeMark;
    private static boolean musicEnabled;
    private static int currentLevel2;
    private static int cursorX;
    private static int dragLimitX;
    private static int avgFrameInterval;
    private static int menuIndex;
    private static int[] dragSlots = new int[4];
    private static byte[] saveData;
    private static byte[] dataBlock;
    private static short[] packedData;
    private static int[] constTable;
    private static boolean initDone;
    private static DataInputStream resourceStream;
    private static Graphics graphics;
    private static boolean compact;
    private static boolean hasDragLayer;
    public static boolean running;
    private static boolean finished;
    private static boolean dragging3;
    private static GameScreen instance;
    private static boolean fireOnHide;
    private static boolean dialogOpen;
    private static int currentPage;
    private static int stateCode;
    private static int dragSpeed;
    private static boolean inTextBox = false;
    private static int lastTickMs;
    private static boolean textDirty;
    private static int animTick;

    // ── sprite group loader ────────────────────────────────────────────────
    private static void loadSpriteGroup(int groupIdx) {
        int frameStart = packedData[groupIdx + 1335];
        if (!paused) {
            try {
                openResource("p", 0L);
                int n;
                // readByte is signed; adding 256 gives the count as 0..255.
                if ((n = resourceStream.readByte()) < 0) n += 256;
                shortTables = new short[n][];
                for (int i = 0; i < n; i++) {
                    int m; if ((m = resourceStream.readByte()) < 0) m += 256;
                    shortTables[i] = new short[m];
                    // Entry 0 of each table is never read and stays 0.
                    for (int j = 1; j < m; j++)
                        shortTables[i][j] = resourceStream.readShort();
                }
                // The tables load only once; if loading throws, the flag stays false and the next
                // call tries again.
                paused = true;
            } catch (Exception e) {}
        }
        // A group counts as loaded when its first frame image exists; unloadSpriteGroup clears
        // these images so the group is decoded again.
        if (frameImages[frameStart] != null) return;
        try {
            openResource(new StringBuffer("g").append(groupIdx).toString(), 0L);
            int idx = frameStart;
            // A group's frames run from its own start entry up to, but not including, the next
            // group's start entry.
            while (idx < packedData[1335 + (groupIdx + 1)]) {
                tickFrame(2, idx);
                idx = decodeFrame(idx);
            }
            closeResource();
        } catch (Exception e) {}
    }

    private static void unloadSpriteGroup(int groupIdx) {
        int end = packedData[groupIdx + 1335 + 1];
        int i   = packedData[groupIdx + 1335];
        while (i < end) { frameImages[i] = null; i++; }
    }

    // ── frame decoder ──────────────────────────────────────────────────────
    private static int decodeFrame(int frame) {
        try {
            frameWidth  = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            colorType   = resourceStream.readUnsignedByte();
            // Row length in bytes: four per pixel when colorType is 255, otherwise one. A 20x10
            // frame of type 255 reads 80 * 10 = 800 bytes.
            int bytesPerPixel = (colorType == 255) ? (frameWidth << 2) : frameWidth;
            int dataLen = (bytesPerPixel * frameHeight);
            // Frame bytes are read into the tail of frameBufferA, ending one byte before its last
            // index, so the front of the buffer stays free; dataLen must stay below 169232 or the
            // offset turns negative.
            int offset  = 169232 - dataLen - 1;
            readFully(offset, dataLen, frameBufferA);

            repaintPending = false;
            int i2 = dataLen, srcOff = offset;
            bufferBase = offset;
            // Keeps an untouched copy of the raw frame bytes so that each transformed variant
            // below can start again from the original data.
            for (int k = 0; k < i2; k++) imageData[k] = frameBufferA[k + srcOff];
            alignBuffer(offset);
            frameImages[frame] = decodeImage(frameBufferA, 0, bitCount);

            byte flags = resourceStream.readByte();
            // The low four bits give the number of extra transformed variants, 0 to 15, and each
            // one takes the next frame slot.
            int ntf = flags & 0xf;
            if (ntf > 0) {
                int[] tfArr = new int[ntf];
                for (int k = 0; k < ntf; k++) tfArr[k] = resourceStream.readByte();
                for (int k = 0; k < tfArr.length; k++) {
                    int tf = tfArr[k];
                    int c = 0;
                    // Restores the first copyLimit original bytes at bufferBase before each
                    // transform, so transforms never stack on one another.
                    while (c < copyLimit) {
                        frameBufferA[c + bufferBase] = imageData[c++];
                    }
                    switch (tf) {
                        case 1: setTransformAlt(true,  false); break;
                        case 2: setTransform(true,     true);  break;
                        case 3: setTransformAlt(false, true);  break;
                        case 4: setTransform(true,     false); break;
                        case 5: setTransform(false,    true);  break;
                        case 6: setTransformAlt(false, false); break;
                        case 7: setTransformAlt(true,  true);  break;
                        default: break;
                    }
                    alignBuffer(bufferBase);
                    frameImages[frame + 1] = decodeImage(frameBufferA, 0, bitCount);
                    frameTypes[frame]      = tfArr[k];
                    frame++;
                }
                // Example: frame 10 with two variants stores images in slots 10, 11 and 12, sets
                // frameTypes 10 and 11 to the two transform codes and slot 12 to 15, and returns
                // 13. With no variants frameTypes is left untouched.
                frameTypes[frame] = 15;
            }
        } catch (Exception e) {}
        // Returns the next free slot even when reading failed, so the loop in loadSpriteGroup
        // always advances.
        return frame + 1;
    }

    // ── frame draw ─────────────────────────────────────────────────────────
    private static void drawFrame(int tile, int x, int y, int anchor, int tf) {
        int h = heightOfTile(tile), w = widthOfTile(tile);
        // These transform codes rotate the image a quarter turn, so width and height swap.
        if (tf == 1 || tf == 3 || tf == 6 || tf == 7) { int tmp = h; h = w; w = tmp; }
        int px = x - anchorOffsetX(anchor, h);
        int py = y - anchorOffsetY(anchor, w);
        int fi = frameIndexFor(tile, tf);
        graphics.drawImage(frameImages[fi], px, py, 0);
    }

    // ── sound ──────────────────────────────────────────────────────────────
    private static String mimeTypeFor(int t) {
        switch (t) {
            case 1:  return "audio/midi";
            case 3:  return "audio/x-wav";
            case 4:  return "audio/amr";
            case 9:  return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    private static void setVolume(int vol100) {
        if (!isPlaying) initSound();
        // Scales 0..64 to 0..100, then clamps. Example: 64 gives 100 and 32 gives 50.
        int raw = vol100 * 100 >> 6; raw = (raw * 256) >> 8;
        if (raw > 100) raw = 100; else if (raw < 0) raw = 0;
        volumeLevel = raw;
        for (int i = 0; i < 9; i++) {
            if (cachedObjects[i] instanceof Player) {
                try { ((VolumeControl) ((Player) cachedObjects[i]).getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
            }
        }
        if (musicPlayer instanceof Player) {
            try { ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
        }
    }

    private static void initSound() {
        musicData    = new byte[2];
        cachedObjects = new Object[9];
        for (int i = 0; i < 2; i++) musicData[i] = 0;
        isPlaying = true;
    }

    private static void loadSounds() {
        if (!isPlaying) initSound();
        for (int gi = 0; gi < 2; gi++) {
            // Group states: 0 not requested, 1 requested but not loaded, 2 loaded. Only groups in
            // state 1 are loaded here.
            if (musicData[gi] != 1) continue;
            int start = packedData[gi + 2323], end = start + packedData[gi + 2321];
            openResource("s", (long) constTable[start + 4]);
            System.gc();
            for (int j = start; j < end; j++) {
                tickFrame(3, j);
                byte type = dataBlock[j + 3875];
                if (type == 0) continue;
                int len = constTable[j + 38];
                int key = packedData[j + 2325];
                try {
                    byte[] buf = new byte[len];
                    readFully(0, len, buf);
                    try {
                        if (type == 0) {
                            cachedObjects[key] = null;
                        } else if (type != 3) {
                            cachedObjects[key] = buf;
                        } else {
                            cachedObjects[key] = Manager.createPlayer(
                                new ByteArrayInputStream(buf), mimeTypeFor(type));
                            ((Player) cachedObjects[key]).prefetch();
                            try { ((VolumeControl) ((Player) cachedObjects[key]).getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e2) {}
                        }
                    } catch (Exception e3) {}
                } catch (Exception e4) {}
            }
            musicData[gi] = 2;
        }
    }

    private static void requestSoundGroup(int gi) {
        if (!isPlaying) initSound();
        if (musicData[gi] > 0) return;
        musicData[gi] = 1;
        // While saveData[0] is 0 the group stays in state 1 and is loaded by a later loadSounds
        // call.
        if (saveData[0] != 0) loadSounds();
    }

    private static void releaseSoundGroup(int gi) {
        if (!isPlaying) return;
        stopSoundGroup(gi);
        if (musicData[gi] == 2) {
            int start = packedData[gi + 2323], end = start + packedData[gi + 2321];
            for (int j = start; j < end; j++) {
                byte type = dataBlock[j + 3875];
                if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    int key = packedData[j + 2325];
                    try {
                        if (cachedObjects[key] instanceof Player) ((Player) cachedObjects[key]).close();
                        cachedObjects[key] = null;
                    } catch (Exception e) {}
                }
            }
        }
        // Back to state 0 so the group can be requested and loaded again.
        musicData[gi] = 0;
    }

    private static void playSoundEffect(int idx, int priority, int loopCount) {
        byte type = dataBlock[idx + 3875];
        if (saveData[0] == 0 || type == 0) return;
        // Types other than 3 share one slot: a request below the current priority is dropped until
        // the clock reaches the current sound's end time in bufferLength.
        if (type != 3 && priority < bitPosition && clockMs < bufferLength) return;
        if (type != 3) {
            // Loop count 0 never expires. Example: duration 500 played twice at clock 1000 blocks
            // lower priorities until 2000.
            bufferLength = loopCount == 0 ? Integer.MAX_VALUE : clockMs + constTable[idx + 21] * loopCount;
            bitPosition  = priority;
        }
        int key = packedData[idx + 2325];
        if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) return;
        try {
            if (cachedObjects[key] instanceof Player) {
                if (loopCount != 1) {
                    // Loop count 0 means loop forever (-1); 1 keeps the player's default of one
                    // play.
                    try { ((Player) cachedObjects[key]).setLoopCount(loopCount == 0 ? -1 : loopCount); } catch (Exception e2) {}
                }
                ((Player) cachedObjects[key]).setMediaTime(0L);
                ((Player) cachedObjects[key]).start();
            } else {
                // Only one player built from raw bytes exists at a time; the previous one is
                // closed before a new one is made.
                if (musicPlayer != null) musicPlayer.close();
                musicPlayer = Manager.createPlayer(
                    new ByteArrayInputStream((byte[]) cachedObjects[key]), mimeTypeFor(type));
                musicPlayer.realize();
                try { ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e3) {}
                musicPlayer.prefetch();
                if (loopCount != 1) musicPlayer.setLoopCount(loopCount == 0 ? -1 : loopCount);
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            }
        } catch (Exception e4) {}
    }

    private static void stopSound(int idx) {
        int key = packedData[idx + 2325];
        byte type = dataBlock[idx + 3875];
        if (!isPlaying) return;
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Setting the end time far in the past lets a request of any priority play next.
            if (type != 3) bufferLength = -2147483647;
            try {
                if (cachedObjects[key] instanceof Player) ((Player) cachedObjects[key]).stop();
                else if (musicPlayer != null) musicPlayer.close();
            } catch (Exception e) {}
        }
    }

    private static void stopSoundGroup(int gi) {
        if (musicData[gi] == 2) {
            int start = packedData[gi + 2323], end = start + packedData[gi + 2321];
            for (int j = start; j < end; j++) stopSound(j);
        }
    }

    private static void stopAllSounds() {
        if (!isPlaying) return;
        for (int i = 0; i < 2; i++) stopSoundGroup(i);
    }

    // ── anchor helpers ─────────────────────────────────────────────────────
    private static int anchorOffsetX(int a, int w) {
        // Bit 1 centres horizontally and bit 8 aligns right, as with the Graphics anchor
        // constants; anything else is treated as left.
        return (a & 1) != 0 ? w >> 1 : ((a & 8) != 0 ? w : 0);
    }
    private static int anchorOffsetY(int a, int h) {
        // Bit 2 centres vertically and bit 32 aligns bottom; anything else is treated as top.
        return (a & 2) != 0 ? h >> 1 : ((a & 32) != 0 ? h : 0);
    }

    // ── text ───────────────────────────────────────────────────────────────
    private static void drawText(int font, String str, int x, int y, int anchor) {
        if (str == null) str = "";
        int font2 = font & 127;
        // Fonts 3 and up are bitmap fonts drawn from frames, so the anchor is resolved here and
        // each glyph is drawn with anchor 20, top-left.
        if (font2 >= 3) {
            x -= anchorOffsetX(anchor, textWidth(font2, str));
            y -= anchorOffsetY(anchor, fontHeight(font2));
        }
        Graphics g = graphics;
        int font3 = font2 & 127;
        Graphics gfx = g; int style = font3;
        // only switch fonts when the target, frame or style changed
        if (canvasGraphics != gfx || hoverIndex != animTick2 || lastEvent != style) {
            canvasGraphics = gfx; hoverIndex = animTick2; lastEvent = style;
            gfx.setFont(fontForStyle(style));
        }
        if ((font & 127) >= 3) {
            int cx = x, cy = y; String s = str; int f = font & 127;
            for (int i = 0; i < s.length(); i++) {
                int fi = findCharIndex(f, s.charAt(i));
                int ti = packedData[2642 + (packedData[2636 + (f - 3)] + fi)];
                // Glyph frame indices are stored plus one; 0 means the character has no image but
                // still advances the pen.
                if (ti > 0) drawFrame(ti - 1,
                    cx + dataBlock[1290 + (packedData[22 + (f - 3)] + fi)],
                    cy + dataBlock[2580 + (packedData[28 + (f - 3)] + fi)], 20, 0);
                cx += dataBlock[packedData[16 + (f - 3)] + fi];
            }
        } else {
            graphics.drawString(str, x, y, anchor);
        }
    }

    private static int textWidth(int font, String str) {
        if ((font & 127) >= 3) {
            String s = str; int f = font & 127; int w = 0;
            for (int i = 0; i < s.length(); i++) {
                int fi = findCharIndex(f, s.charAt(i));
                w += dataBlock[packedData[16 + (f - 3)] + fi];
            }
            return w;
        }
        Font f2 = fontForStyle(font);
        return f2.stringWidth(str);
    }

    private static Font fontForStyle(int font) {
        switch (font & 127) {
            case 0:  return smallFont;
            case 1:  return mediumFont;
            case 2:  return largeFont;
            case 16: return smallFont2;
            default: return null;
        }
    }

    private static int fontHeight(int font) {
        int f = font & 127;
        if (f >= 3) return dataBlock[3870 + (f - 3)];
        switch (f & 127) {
            case 0:  return smallFont.getHeight();
            case 1:  return mediumFont.getHeight();
            case 2:  return largeFont.getHeight();
            case 16: return smallFont2.getHeight();
            default: return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX2 = x; clipY3 = y; clipW2 = w; clipH2 = h;
        graphics.setClip(clipX2, clipY3, clipW2, clipH2);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) { int tmp = x1; x1 = x2; x2 = tmp; }
        // Width is x2 - x1, so equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int ty;
        // Three compare-and-swap steps sort the vertices by y, so y1 <= y2 <= y3.
        if (y2 < y1) { ty = y2; y2 = y1; y1 = ty; ty = x2; x2 = x1; x1 = ty; }
        if (y3 < y2) { ty = y3; y3 = y2; y2 = ty; ty = x3; x3 = x2; x2 = ty; }
        if (y2 < y1) { ty = y2; y2 = y1; y1 = ty; ty = x2; x2 = x1; x1 = ty; }
        // Skips triangles lying wholly above or below the screen.
        if (y3 < 0 || y1 > screenHeight) return;
        int d1 = y2 - y1, d2 = y3 - y1, d3 = y3 - y2;
        int s1 = 0, s2 = 0, s3 = 0;
        // Slopes are 8.8 fixed point: x going from 0 to 10 over 4 rows gives 2560 / 4 = 640, that
        // is 2.5 pixels per row.
        if (d1 != 0) s1 = (x2 - x1 << 8) / d1;
        if (d2 != 0) s2 = (x3 - x1 << 8) / d2;
        if (d3 != 0) s3 = (x3 - x2 << 8) / d3;
        int cx1 = 0, cx2 = 0;
        int y = y1;
        while (y < y2) {
            drawHLine(x1 + (cx1 >> 8), y++, x1 + (cx2 >> 8));
            cx1 += s1; cx2 += s2;
        }
        int cx3 = 0;
        y = y2;
        while (y < y3) {
            // The lower half spans edge 2-3 and the long edge 1-3; row y3 itself is not drawn.
            drawHLine(x2 + (cx3 >> 8), y++, x1 + (cx2 >> 8));
            cx3 += s3; cx2 += s2;
        }
    }

    private static void resetTiming() {
        animTick2  = 0; dragLimitX  = 0; frameDelta = 0;
        accumulatedTicks = 0; musicEnabled = false;
        clockMs = (int) System.currentTimeMillis() - menuIndex;
        for (int i = 0; i < 4; i++) dragSlots[i] = 0;
        blinkState = true; blinkTimeMark = 0;
    }

    private static void updateTiming() {
        animTick2++;
        cursorX       = clockMs;
        int raw       = (int) System.currentTimeMillis() - menuIndex;
        currentLevel2 = raw;
        int drift = raw - cursorX;
        // dragSlots holds the last four timestamps, oldest first. Example: 100, 130, 160, 190
        // gives an average interval of (190 - 100) / 3 = 30.
        for (int i = 0; i < 3; i++) dragSlots[i] = dragSlots[i + 1];
        dragSlots[3] = raw;
        if (dragLimitX < 4) dragLimitX++;
        if (dragLimitX > 1)
            avgFrameInterval = (raw - dragSlots[4 - dragLimitX]) / (dragLimitX - 1);
        else
            avgFrameInterval = 0;
        // advance the smoothed clock and pull it a quarter of the way toward real time
        frameDelta = clockMs;
        clockMs += avgFrameInterval;
        clockMs += (raw - clockMs) >> 2;
        frameDelta = clockMs - frameDelta;
        // A jump of more than a second between samples is replaced by a fixed 10 ms step.
        if (drift < -1000 || drift > 1000) frameDelta = 10;
        if (frameDelta < 0) frameDelta = 0;
        if (hasDragLayer) accumulatedTicks += frameDelta;
        // blinkState flips about every 300 ms of smoothed clock.
        if (clockMs - blinkTimeMark > 300) {
            blinkState    = !blinkState;
            blinkTimeMark = clockMs;
        }
    }

    private static void loadOptions()               { saveRecord("ropt", saveData); }
    private static void setViewport(int w, int h)   { tickCount = w; screenWidth = w; screenHeight = h; dragging3 = true; if (compact) { layoutScreen(); layoutScreen(); if (hasDragLayer || !compact) restartGame(); } int sv = dragSpeed; if (!hasDragLayer) layoutScreen2(); dragSpeed = sv; if (dialogOpen) { dialogOpen = false; showDialog(currentPage); } }

    // ── canvas event handlers ──────────────────────────────────────────────
    private static void tickFrame(int phase, int frame) { if (!initDone) return; updateTiming(); if (clockMs - lastTickMs > 200) { lastTickMs = clockMs; animTick++; textDirty = true; pauseGame(); } dragging3 = true; }
    public final void hideNotify() { if (fireOnHide && !dialogOpen) instance.keyPressed(packedData[10] - 10); dragging3 = true; stopAllSounds(); if (hasDragLayer && !inTextBox) restartGame(); running = true; }
    public final void showNotify() { resetKeyState(); dragging3 = true; finished = true; if (fireOnHide && !dialogOpen) instance.keyPressed(packedData[10] - 10); running = false; }

    // ── record store ───────────────────────────────────────────────────────
    private static byte[] loadRecord(String name) {
        RecordStore rs = null; byte[] data = null;
        // Reads only record 1; returns null when the store is missing or reading fails.
        try { rs = RecordStore.openRecordStore(name, false); data = rs.getRecord(1); } catch (Exception e) {}
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        return data;
    }
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore rs = null; boolean ok = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            byte[] b = bos.toByteArray();
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length); else rs.setRecord(1, b, 0, b.length);
        } catch (Exception e) { ok = false; }
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        return ok;
    }
    /**
     * Deletes every record store of the suite, ignoring failures, then ends the midlet.
     */
    private static void clearAllRecords() { String[] names = RecordStore.listRecordStores(); for (int i = 0; i < names.length; i++) try { RecordStore.deleteRecordStore(names[i]); } catch (Exception e) {} destroyMidlet(); }

    // ── resource stream ────────────────────────────────────────────────────
    private static void closeResource() { if (resourceStream != null) { try { resourceStream.close(); } catch (Exception e) {} resourceStream = null; } }
    private static void openResource(String path, long skip) {
        try {
            // Any open resource is closed first, so at most one is open at a time; if opening
            // throws, resourceStream stays null.
            long t = skip; tickFrame(4, (int) t); closeResource();
            DataInputStream ds = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(path).toString()));
            while (t > 0L) t -= ds.skip(t);
            resourceStream = ds;
        } catch (Exception e) {}
    }
    private static void readFully(int offset, int length, byte[] buf) {
        // read may return fewer bytes than asked, so it loops until length is used up.
        try { while (length > 0) { int n; length -= n = resourceStream.read(buf, offset, length); offset += n; } } catch (Throwable t) { throw rethrow(t); }
    }
    private static byte[] loadBlock(int idx, int skip, int len, byte[] dummy) {
        // The buffer is always returned at full length, even when reading fails.
        byte[] buf = new byte[len];
        try { openResource(new StringBuffer("b").append(idx).toString(), skip); readFully(0, len, buf); closeResource(); } catch (Exception e) {}
        return buf;
    }
}
