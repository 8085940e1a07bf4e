import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageData = new byte[169232];
    private static byte[] frameBufferA = new byte[169232];
    private static int bufferLength = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCounter;
    private static int pressedKey;
    private static int heldKeyTime;
    private static String[] labels = new String[204];
    private static int labelIndex;
    private static boolean[] flagTable = new boolean[75];
    private static Graphics graphics;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean paused;
    private static String messageText;
    private static int[] keyStates = new int[5];
    private static int menuIndex;
    private static boolean menuOpen;
    private static int menuScroll;
    private static boolean soundOn;
    private static int textLeft;
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int lineCount;
    private static int lineHeight;
    private static int pageIndex;
    private static int pageCount;
    private static String statusText;
    private static int gameMode;
    private static short[] sineTable;
    private static boolean atBottom;
    private static int anchorX;
    private static int[] counters;
    private static int highScore;
    private static int lastTime;
    private static OptionItem[] optionItems;
    private static int focusedOption;
    private static boolean hasKeyHandler;
    private static String versionString;
    private static boolean hintShown;
    private static boolean hintPending;
    private static boolean bonusActive;
    private static boolean bonusPending;
    private static int blinkTimer;
    private static boolean roundOver;
    private static Panel headerBox;
    private static String playerName;
    private static int scoreMultiplier;
    private static int comboMultiplier;
    private static boolean comboActive;
    private static int comboCount;
    private static boolean musicOn;
    private static int fadeLevel;
    private static ButtonSlot[] buttons;
    private static int activeSpriteCount;
    private static int minScore;
    private static int deferredCount;
    private static int[] deferredSprites;
    private static int activeButton;
    private static String hintText;
    private static Panel optionBox;
    private static Panel lp;
    private static Panel footerBox;
    private static Animator animator;
    private static int buttonAIndex;
    private static int buttonBIndex;
    private static int buttonCIndex;
    private static int[] laneOffsets;
    private static int[] charPermutation;
    private static boolean dealStarted;
    private static boolean dealFinished;
    private static int dealIndex;
    private static int[] deckOrder;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean ready;
    private static boolean checkpoint;
    private static int[] cardLeft;
    private static int[] cardRight;
    private static int buttonEditIndex;
    private static int charOffset;
    private static int[] handA;
    private static int[] handB;
    private static int[] handC;
    private static Animator entryB;
    private static Channel[] channels;
    private static int[] baseLeft;
    private static int[] baseRight;
    private static Animator dealAnim;
    private static int tableOffsetY;
    private static LetterTile[] menuItems;
    private static int itemCount;
    private static boolean initialized;
    private static int bossPhase;
    private static boolean layoutReady3;
    private static boolean forceRedraw;
    private static boolean timerRunning;
    private static int lastRecordedScore;
    private static int levelNumber;
    private static boolean wordSubmitted;
    private static boolean wordRejected;
    private static boolean layoutDirty;
    private static int phaseCode;
    private static int[] letterBuffer;
    private static int[] itemValues;
    private static int[] optionLimits;
    private static int[] flushCounts;
    private static boolean bonusEnabled;
    private static boolean isTicking;
    private static int buttonBack2;
    private static int buttonLeft;
    private static int buttonHelp;
    private static int buttonMenu;
    private static int buttonHelp2;
    private static int buttonBack;
    private static boolean answerShown;
    private static boolean layoutReady2;
    private static String[] wordList;
    private static int[] letterCounts;
    private static int[] letterLimits;
    private static int dealCount;
    private static int deckCount;
    private static int barHeight;
    private static int blinkCountdown;
    private static int displayTime;
    private static Animator flashOscillator;
    private static boolean dragging;
    private static int[] opQueue;
    private static int[] restoredScores;
    private static int lastMove;
    private static boolean drawPending;

    /**
     * 8 bits per element: for bitIndex 19, wordIndex is 2 and shift is -3, then src[3] follows
     * with shift 5. A zero shift reads only one element. An index past the end does nothing beyond
     * clearSubTimers.
     */
    private static void writeBits(final int[] src, final int bitIndex) {
        int wordIndex = bitIndex / 8;
        int shift = -(bitIndex & 7);
        clearSubTimers();
        if (wordIndex < src.length) {
            setState(src[wordIndex], shift);
            if (shift < 0 && wordIndex + 1 < src.length) {
                setState(src[wordIndex + 1], shift + 8);
            }
        }
    }

    /**
     * Tiles frame 49 every 336 pixels across, fills everything below the 124-pixel table band with
     * one colour, then slides each item in from the side.
     */
    private static void drawTable() {
        for (int t = 0; t < screenWidth; t += 336) {
            drawFrame(49, t, lp.y + tableOffsetY, 20, 0);
        }
        int t = lp.y + tableOffsetY + 124;
        if (t < screenHeight) {
            graphics.setColor(0x2821);
            graphics.fillRect(0, t, screenWidth, screenHeight - t);
        }
        for (int j = 0; j < itemCount; j++) {
            // Each tile starts 512 units later than the one before, which is 256 steps of
            // entryB.value. The clamp to 0..4096 keeps the index below in 0..128 (f/32), so
            // sineTable needs at least 129 entries. Example: entryB.value 512 and j 1 give f 512
            // and index 16.
            int f = (entryB.value << 1) - (j << 9);
            if (f > 4096) {
                f = 4096;
            }
            if (f < 0) {
                f = 0;
            }
            short s = sineTable[f << 7 >> 12];
            // Odd tiles slide in from the right and even tiles from the left. The offset is
            // screenW*(256-s)/256, so s of 256 puts a tile at its base spot and s of 0 puts it a
            // full screen width away.
            int screenW = (j & 1) != 0 ? screenWidth : -screenWidth;
            drawFrame(52, baseLeft[j] + (screenW * (256 - s) >> 8),
                    baseRight[j] + tableOffsetY, 3, 0);
        }
    }

    /**
     * Example: screenWidth 240, itemCount 7 and anchorX 29 give a spacing of 32 and x positions
     * 24, 56, ..., 216, centred on 120.
     */
    private static void layoutTable() {
        // The panel sits under footerBox when atBottom, and otherwise 125 pixels above the screen
        // bottom. Either way it reaches the bottom edge.
        if (atBottom) {
            lp.y = footerBox.y + footerBox.height;
        } else {
            lp.y = screenHeight - 125;
        }
        lp.x = 0;
        lp.width = screenWidth;
        lp.height = screenHeight - lp.y;
        int w = screenWidth >> 1;
        int h = lp.y + 43;
        int delta = anchorX + 3;
        int start = w - (delta * (itemCount - 1) >> 1);
        for (int i = 0; i < itemCount; i++) {
            baseLeft[i] = start;
            baseRight[i] = h;
            start += delta;
        }
    }

    private static void centerMotion(final int idx) {
        channels[idx].x = screenWidth >> 1;
        channels[idx].y = 0;
    }

    private static void resetSlots() {
        itemCount = 0;
        for (int i = 0; i < 7; i++) {
            menuItems[i].visible = false;
            menuItems[i].selected = false;
            menuItems[i].timer = 0;
            setSpriteEnabled(menuItems[i].slotId, false);
            setSpriteAnimated(menuItems[i].slotId, false);
        }
    }

    /**
     * itemCount becomes the length of s. Loops bounded by itemCount index the 7 tiles and 7
     * channels, so s must have at most 7 characters. Orders reset to the identity, and in mode 3
     * the channels keep their positions instead of being re-centred.
     */
    private static void setSlotText(final String s) {
        itemCount = s.length();
        for (int i = 0; i < 7; i++) {
            if (i >= itemCount) {
                menuItems[i].visible = false;
                setSpriteEnabled(menuItems[i].slotId, false);
                setSpriteAnimated(menuItems[i].slotId, false);
            } else {
                menuItems[i].visible = true;
                setSpriteEnabled(menuItems[i].slotId, true);
                setSpriteAnimated(menuItems[i].slotId, true);
                setSpriteGlyph(menuItems[i].slotId, s, i);
                if (gameMode != 3) {
                    centerMotion(i);
                }
            }
            menuItems[i].order = i;
        }
    }

    /**
     * Rebuilds the tiles for a new word and reuses tiles whose letter already matches. The steps
     * are: move selected tiles behind unselected ones, match letters, repair duplicate orders,
     * then clear the selection.
     */
    private static void arrangeSlots(final String s) {
        final String order = s.toUpperCase();
        // Each selected tile trades every field with the first later unselected tile, so
        // unselected tiles gather toward the front.
        for (int i = 0; i < 7; i++) {
            if (menuItems[i].selected) {
                for (int j = i + 1; j < itemCount; j++) {
                    if (!menuItems[j].selected) {
                        boolean z = menuItems[j].visible;
                        menuItems[j].visible = menuItems[i].visible;
                        menuItems[i].visible = z;
                        z = menuItems[j].selected;
                        menuItems[j].selected = menuItems[i].selected;
                        menuItems[i].selected = z;
                        int temp = menuItems[j].slotId;
                        menuItems[j].slotId = menuItems[i].slotId;
                        menuItems[i].slotId = temp;
                        temp = menuItems[j].order;
                        menuItems[j].order = menuItems[i].order;
                        menuItems[i].order = temp;
                        temp = menuItems[j].offset;
                        menuItems[j].offset = menuItems[i].offset;
                        menuItems[i].offset = temp;
                        temp = menuItems[j].timer;
                        menuItems[j].timer = menuItems[i].timer;
                        menuItems[i].timer = temp;
                        break;
                    }
                }
            }
        }
        // Visibility is cleared here and set again for each tile that takes a letter, so in the
        // search below visible means already assigned.
        for (int i = 0; i < 7; i++) {
            menuItems[i].visible = false;
        }
        int tempCount = itemCount;
        itemCount = order.length();
        for (int i = 0; i < 7; i++) {
            if (i < itemCount) {
                boolean found = false;
                char ch1 = order.charAt(i);
                for (int j = 0; j < itemCount; j++) {
                    // The first character of the sprite glyph is matched against the uppercased
                    // letter. Only unselected tiles keep their glyph this way.
                    if (!menuItems[j].visible && !menuItems[j].selected) {
                        char ch2 = getSpriteGlyph(menuItems[j].slotId).charAt
                                (0);
                        if (ch2 == ch1) {
                            menuItems[j].visible = true;
                            setSpriteEnabled(menuItems[j].slotId, true);
                            setSpriteAnimated(menuItems[j].slotId, true);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // With no match, a selected tile or one beyond the previous count (tempCount)
                    // is taken and given the new letter.
                    for (int j = 0; j < itemCount; j++) {
                        if (!menuItems[j].visible && (menuItems[j].selected || j >= tempCount)) {
                            menuItems[j].visible = true;
                            setSpriteEnabled(menuItems[j].slotId, true);
                            setSpriteAnimated(menuItems[j].slotId, true);
                            setSpriteGlyph(menuItems[j].slotId, order, i);
                            break;
                        }
                    }
                }
            } else {
                setSpriteEnabled(menuItems[i].slotId, false);
                setSpriteAnimated(menuItems[i].slotId, false);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            if (menuItems[i].visible) {
                int bits = 0;
                boolean bad = false;
                if (menuItems[i].order >= itemCount) {
                    bad = true;
                }
                for (int j = 0; j < itemCount; j++) {
                    // bits holds the orders of tiles 0..j-1, which includes tile i's own order
                    // once j is past i. The repair below only moves a tile to an order value that
                    // no tile holds, so if every value 0..itemCount-1 is taken the orders stay as
                    // they are.
                    if (i != j && (bits & 1 << menuItems[i].order) != 0) {
                        bad = true;
                    }
                    bits |= 1 << menuItems[j].order;
                }
                if (bad) {
                    for (int j = 0; j < itemCount; j++) {
                        if ((bits & 1 << j) == 0) {
                            menuItems[i].order = j;
                            break;
                        }
                    }
                }
            }
        }
        // Selection is cleared on all 7 tiles, and all 7 sprites are enabled, including those past
        // itemCount.
        for (int i = 0; i < 7; i++) {
            menuItems[i].selected = false;
            setSpriteEnabled(menuItems[i].slotId, true);
        }
    }

    /**
     * Unselected tiles get orders 0..itemCount-charOffset-1 in random order, and selected tiles
     * get the last charOffset orders.
     */
    private static void shuffleSlots(final boolean animate) {
        int perm = randomPermutation(itemCount);
        int result = 0;
        int used = 0;
        int idx = 0;
        // Exactly charOffset of the first itemCount tiles must be selected. Otherwise a pass finds
        // no tile, g stays -1, and the shifts by g land in the wrong bits of used and result.
        for (int i = 0; i < itemCount - charOffset; i++) {
            int f = 8;
            int g = -1;
            for (int k = 0; k < itemCount; k++) {
                if (!menuItems[k].selected && (used & 1 << k) == 0) {
                    // A tile's rank is its 3-bit field in perm. The smallest field among tiles not
                    // yet used wins, so tiles are taken in permutation order.
                    int f2 = perm >> k * 3 & 7;
                    if (f2 < f) {
                        f = f2;
                        g = k;
                    }
                }
            }
            used |= 1 << g;
            result |= (idx & 7) << g * 3;
            idx++;
        }
        for (int i = 0; i < charOffset; i++) {
            int f = 8;
            int g = -1;
            for (int k = 0; k < itemCount; k++) {
                if (menuItems[k].selected && (used & 1 << k) == 0) {
                    int f2 = perm >> k * 3 & 7;
                    if (f2 < f) {
                        f = f2;
                        g = k;
                    }
                }
            }
            used |= 1 << g;
            result |= (idx & 7) << g * 3;
            idx++;
        }
        unpackSlots(result, animate);
        if (animate) {
            playSoundEffect(6, 1, 1);
        }
    }

    // Random permutation of 0..length-1 packed as 3-bit fields; never the identity unless charOffset != 0
    private static int randomPermutation(final int length) {
        // Fields are 3 bits wide, so length must be at most 8. With charOffset 0 and a length of 0
        // or 1, the identity is the only arrangement, and this loop never returns.
        for (;;) {
            int used = 0;
            int res = 0;
            for (int i = 0; i < length; i++) {
                int r = nextRandom() % (length - i);
                for (int j = 0; j < length; j++) {
                    if ((used & 1 << j) == 0) {
                        if (r == 0) {
                            used |= 1 << j;
                            // The first pick lands in the highest field. shuffleSlots only
                            // compares fields against each other, so this layout does not matter
                            // there.
                            res = res << 3 | j & 7;
                            break;
                        }
                        r--;
                    }
                }
            }
            if (charOffset != 0) {
                return res;
            }
            int r = res;
            for (int i = 0; i < length; i++) {
                if ((r & 7) != i) {
                    return res;
                }
                r >>= 3;
            }
        }
    }

    /**
     * Tile i gets the order stored in field i, read from the lowest bits first.
     */
    private static void unpackSlots(int perm, final boolean animate) {
        for (int i = 0; i < itemCount; i++) {
            int j = perm & 7;
            perm >>= 3;
            if (animate) {
                // Only the start and previous positions are written, and only x and y are read, so
                // the loop order does not change the copied values. Each moved channel's progress
                // restarts at 65536.
                channels[j].startX = channels[menuItems[i].order].x;
                channels[j].startY = channels[menuItems[i].order].y;
                channels[j].prevX = channels[menuItems[i].order].x;
                channels[j].prevY = channels[menuItems[i].order].y;
                channels[j].progress = 65536;
            }
            menuItems[i].order = j;
        }
    }

    /**
     * Packs tile 0 into the lowest field, the same layout unpackSlots reads. Example: orders 2, 0,
     * 1 give 1<<6 | 0<<3 | 2 = 66, and unpackSlots(66, false) restores them.
     */
    private static int packSlotIndices() {
        int result = 0;
        for (int i = itemCount - 1; i >= 0; i--) {
            result = result << 3 | menuItems[i].order & 7;
        }
        return result;
    }

    /**
     * Returns the first visible, unselected tile whose sprite id equals value, or -1.
     */
    private static int findSlotByValue(final int value) {
        for (int i = 0; i < 7; i++) {
            if (menuItems[i].visible && menuItems[i].slotId == value && !menuItems[
                    i].selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws and discards 16 random values per visible selected tile, so later nextRandom results
     * depend on how many tiles are selected.
     */
    private static void skipRandomDraws() {
        for (int i = 0; i < 7; i++) {
            if (menuItems[i].visible && menuItems[i].selected && menuItems[i].visible) {
                for (int j = 0; j < 8; j++) {
                    nextRandom();
                    nextRandom();
                }
            }
        }
    }

    /**
     * Resets all round state for mode newMode. When continuing, lastTime and counters 27 to 29 are
     * kept and op 28 is not queued.
     */
    private static void initGame(final int newMode, final boolean continuing) {
        hasKeyHandler = false;
        drawPending = false;
        forceRedraw = true;
        timerRunning = false;
        dragging = false;
        gameMode = newMode;
        levelNumber = 0;
        lastMove = -1;
        displayTime = 0;
        dealCount = 0;
        switch (gameMode) {
            default:
            break;

            case 0:
            isTicking = false;
            phaseCode = 2;
            break;

            case 1:
            isTicking = true;
            phaseCode = 2;
            break;

            case 2:
            isTicking = true;
            phaseCode = 0;
            break;

            case 3:
            isTicking = true;
            phaseCode = 0;
            break;

            case 4:
            isTicking = true;
            bonusEnabled = false;
            phaseCode = 0;
            break;

        }
        wordSubmitted = false;
        wordRejected = false;
        versionString = null;
        blinkTimer = 0;
        hintShown = false;
        hintPending = false;
        bonusPending = false;
        bonusActive = false;
        roundOver = false;
        playerName = null;
        scoreMultiplier = 1;
        comboMultiplier = 1;
        comboActive = false;
        comboCount = 0;
        musicOn = false;
        fadeLevel = 0;
        loadResource(32);
        flushCounts = new int[5];
        itemValues = new int[5];
        optionLimits = new int[5];
        letterBuffer = new int[17];
        for (int i = 0; i < 5; i++) {
            flushCounts[i] = 0;
            itemValues[i] = 0;
            optionLimits[i] = 0;
        }
        letterLimits = new int[8];
        letterCounts = new int[8];
        // Only indexes 0..7 of these 9-entry tables are copied into letterLimits. Mode 4 caps
        // every entry at 1.
        int[] limitsNormal =
        {
            0, 0, 6, 6, 6, 4, 3, 3, 2
        };
        int[] limitsHard =
        {
            0, 0, 1, 1, 1, 1, 1, 1, 1
        };
        for (int i = 0; i <= 7; i++) {
            letterLimits[i] = gameMode == 4 ? limitsHard[i] : limitsNormal[i];
        }
        buttons = new ButtonSlot[20];
        for (int i = 0; i < 20; i++) {
            buttons[i] = new ButtonSlot();
            buttons[i].active = false;
            buttons[i].visible = false;
            buttons[i].pressed = false;
            buttons[i].locked = false;
            buttons[i].spriteId = -1;
            buttons[i].linkedId = -1;
            buttons[i].counter = 0;
        }
        deferredSprites = new int[20];
        activeSpriteCount = 0;
        activeButton = -1;
        minScore = 1048575;
        deferredCount = 0;
        buttonBack2 = allocSprite(2);
        setSpriteEnabled(buttonBack2, true);
        setSpriteText(buttonBack2, labels[70]);
        setSpriteAnimated(buttonBack2, true);
        buttonLeft = allocSprite(2);
        setSpriteEnabled(buttonLeft, true);
        setSpriteText(buttonLeft, labels[69]);
        setSpriteAnimated(buttonLeft, true);
        buttonHelp = allocSprite(2);
        setSpriteEnabled(buttonHelp, false);
        showMessage(71);
        setSpriteAnimated(buttonHelp, false);
        buttonMenu = allocSprite(3);
        setSpriteEnabled(buttonMenu, false);
        setSpriteFrame(buttonMenu, 56, 0);
        setSpriteAltFrame(buttonMenu, 857);
        setSpriteAnimated(buttonMenu, true);
        buttonHelp2 = allocSprite(3);
        setSpriteEnabled(buttonHelp2, false);
        setSpriteFrame(buttonHelp2, 57, 0);
        setSpriteAltFrame(buttonHelp2, 858);
        setSpriteAnimated(buttonHelp2, true);
        buttonBack = allocSprite(3);
        setSpriteEnabled(buttonBack, false);
        setSpriteFrame(buttonBack, 55, 0);
        setSpriteAltFrame(buttonBack, 856);
        setSpriteAnimated(buttonBack, true);
        layoutStatusBar();
        cardLeft = new int[7];
        cardRight = new int[7];
        buttonEditIndex = allocSprite(4);
        expireSprite(buttonEditIndex, -1);
        handA = new int[7];
        handB = new int[7];
        handC = new int[7];
        for (int i = 0; i < 7; i++) {
            handC[i] = 0;
        }
        setSpriteEnabled(buttonEditIndex, true);
        resetTransition(entryB, 0);
        resetStack();
        // Tiles get slotId -1 first and then a sprite each. Channels are created afterwards, and
        // setSlotText needs both tiles and channels.
        menuItems = new LetterTile[7];
        for (int i = 0; i < 7; i++) {
            menuItems[i] = new LetterTile();
            menuItems[i].visible = false;
            menuItems[i].selected = false;
            menuItems[i].slotId = -1;
        }
        for (int i = 0; i < 7; i++) {
            menuItems[i].slotId = allocSprite(1);
            expireSprite(menuItems[i].slotId, -1);
            setSpriteEnabled(menuItems[i].slotId, false);
            setSpriteAnimated(menuItems[i].slotId, false);
        }
        channels = new Channel[7];
        for (int i = 0; i < 7; i++) {
            channels[i] = new Channel();
            channels[i].progress = 0;
        }
        baseLeft = new int[7];
        baseRight = new int[7];
        buttonBIndex = allocSprite(0);
        buttonCIndex = allocSprite(0);
        setSpriteEnabled(buttonBIndex, true);
        setSpriteEnabled(buttonCIndex, true);
        setSpriteAnimated(buttonBIndex, false);
        setSpriteAnimated(buttonCIndex, false);
        // Mode 3 shows frames 3 and 1; every other mode shows 2 and 0.
        setSpriteFrame(buttonBIndex, 13, 3 - (gameMode != 3 ? 1 : 0));
        setSpriteFrame(buttonCIndex, 13, 1 - (gameMode != 3 ? 1 : 0));
        buttonAIndex = allocSprite(4);
        expireSprite(buttonAIndex, -1);
        setSpriteEnabled(buttonAIndex, true);
        laneOffsets = new int[5];
        charPermutation = new int[5];
        deckOrder = readIntArray(0, 340, 32, null);
        dealIndex = -1;
        dealStarted = false;
        dealFinished = false;
        cellWidth = 16;
        cellHeight = 16;
        ready = false;
        checkpoint = false;
        optionItems = new OptionItem[8];
        for (int i = 0; i < 8; i++) {
            optionItems[i] = new OptionItem();
            optionItems[i].enabled = false;
        }
        focusedOption = -1;
        answerShown = false;
        layoutReady2 = false;
        lastRecordedScore = 0;
        dealCount = 0;
        deckCount = 0;
        barHeight = 1;
        bossPhase = 0;
        // bossPhase was just set to 0, so lastTime restarts at 0 on a new game.
        if (!continuing) {
            lastTime = bossPhase;
            counters[27] = 0;
            counters[28] = 0;
            counters[29] = 0;
        }
        startRound(continuing);
        // Read after startRound, so highScore takes whatever startRound leaves in counters[1].
        highScore = counters[1];
        opQueue = new int[64];
        restoredScores = new int[64];
        clearOpQueue();
        layoutDirty = true;
        layoutReady3 = true;
        layoutScreen();
        resetTransition(dealAnim, 0);
        resetTransition(entryB, 0);
        resetTransition(animator, 0);
        // Ops are queued only after opQueue is allocated and cleared.
        pushOp(4);
        if (!continuing) {
            pushOp(28);
        }
        pushOp(12);
        pushOp(20);
        pushOp(5);
        resetTransition(flashOscillator, 0);
        blinkCountdown = 1450;
        initialized = true;
    }

    /**
     * Afterwards the per-round arrays are null and the sprite indices are -1, so anything that
     * uses them needs initGame first.
     */
    private static void releaseResources() {
        layoutReady3 = false;
        recordTouch(bossPhase, false);
        releaseMode();
        opQueue = null;
        resetChoices();
        releaseLetters();
        for (int i = 0; i < 8; i++) {
            optionItems[i] = null;
        }
        optionItems = null;
        deckOrder = null;
        charPermutation = null;
        laneOffsets = null;
        buttonAIndex = -1;
        for (int i = 0; i < 7; i++) {
            channels[i] = null;
        }
        channels = null;
        baseRight = null;
        baseLeft = null;
        buttonEditIndex = -1;
        handC = null;
        handB = null;
        handA = null;
        cardRight = null;
        cardLeft = null;
        for (int i = 0; i < 7; i++) {
            menuItems[i] = null;
        }
        menuItems = null;
        deferredSprites = null;
        for (int i = 0; i < 20; i++) {
            buttons[i] = null;
        }
        buttons = null;
        letterCounts = null;
        letterLimits = null;
        optionLimits = null;
        itemValues = null;
        flushCounts = null;
        letterBuffer = null;
    }
}
