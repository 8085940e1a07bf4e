import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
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
    private static int[] crcTable = null;
    private static int pngWriteOffset;
    private static int bitPos;
    private static int pngLength;
    private static boolean gamePaused;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    /**
     * Chunk type names from the PNG format.
     */
    private static byte[] trnsChunk = "tRNS".getBytes();
    // end-of-image chunk marker of a PNG stream
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] paletteTables;
    private static boolean paletteTablesLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] frameBuffer = new byte[169232];
    private static int colorType;
    private static boolean repaintPending;
    private static int rawFrameWidth;
    private static int rawFrameHeight;
    private static byte[] rawFrameCopy = new byte[169232];
    private static int rawFrameOffset;
    private static Image[] frameImages = new Image[996];
    private static int[] frameTransforms = new int[996];
    private static int rawFrameLength;
    // Set by turnFrame while rawFrameWidth/rawFrameHeight hold the turned size; buildPng turns them back.
    private static boolean frameTurned;
    private static int soundEndTime = 0;
    private static int soundPriority = 0;
    private static byte[] soundGroupStates;
    private static Player musicPlayer;
    private static int volumeLevel = 100;
    private static Object[] soundCache;
    private static boolean soundInitialized = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastScreenWidth;
    /**
     * Proportional, bold, large font, from the MIDP constants 64, 1 and 16.
     */
    private static Font style0Font = Font.getFont(64, 1, 16);
    private static Font style1Font = Font.getFont(64, 1, 16);
    private static Font style2Font = Font.getFont(64, 1, 16);
    private static Font style16Font = Font.getFont(0, 0, 8);
    private static int lastFontStyle = -1;
    private static int lastFontTick = -1;
    private static Graphics lastFontGraphics = null;
    /** Current clip rectangle. */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTick;
    private static int clockMs;
    private static int inGameTime;
    private static int currentLevel3;
    private static int elapsedTime;
    /** Smoothed milliseconds since the previous frame; animations and pointer velocity use it. */
    private static int frameDelta;
    private static boolean blinkState;
    private static int frameCount;
    private static int storedValue;
    private static int blinkTimeMark;
    private static boolean musicEnabled;
    private static int lastRawTime;
    private static int previousClockMs;
    private static int timeSampleCount;
    private static int avgFrameInterval;
    private static int startTime;
    /**
     * Raw clock readings of the last four timing updates, oldest first, for the average interval.
     */
    private static int[] timeSamples = new int[4];
    private static byte[] options = null;
    private static byte[] dataBlock;
    private static short[] packedData;
    private static int[] constTable;
    private static boolean initialized;
    private static boolean loaded;
    private static byte savedOption;
    private static boolean loading;
    private static int loadingDotCount;
    private static int heightValue;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean pointerUpdated = false;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[204];
    private static boolean pointerPending = false;
    private static boolean pointerDragging;
    private static int dragDistance;
    /**
     * Queue of pending key events. It is reset once 19 events are waiting, so slot 19 is never
     * written.
     */
    private static int[] keyCodes = new int[20];
    private static int labelCount;
    /** Held state per key. Codes are stored shifted by 10, so -10 to 64 become indexes 0 to 74. */
    private static boolean[] heldKeys = new boolean[75];
    private static boolean[] keyPressedFlags = new boolean[20];
    private static int keyCount = 0;
    private static boolean inputPending;
    private static Graphics graphics;
    private static boolean paintQueued = false;
    private static ByteArrayOutputStream byteBuffer;
    private static boolean paintDone;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataStream;
    private static boolean gameInProgress;
    public static boolean inGame;
    private static boolean waiting;
    public static boolean paused;
    private static boolean repaintNeeded;
    private static boolean fullRepaint;
    private static GameMidlet midlet;
    private static boolean isAdaptive;
    private static Animator levelAnim;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    /**
     * The main loop waits on this monitor while the menu is idle.
     */
    private static Object lock = new Object();
    private static boolean hasLayout;
    private static boolean menuExitRequested;
    private static boolean introActive;
    private static boolean dialogOpen;
    private static boolean introInitialized;
    private static boolean menuInitialized;
    private static int confirmActionId;
    private static String confirmText;
    /**
     * Up to 5 nested screen ids. screenDepth indexes the top one, and the stack is read only while
     * screenDepth is 0 or more.
     */
    private static int[] screenStack = new int[5];
    private static int[] savedCursorRows = new int[5];
    /**
     * Up to 9 entries. Each entry indexes a 4-short record at packedData[2500 + entry * 4].
     */
    private static int[] rowItemIds = new int[9];
    private static int screenDepth;
    private static int cursorRow;
    private static int rowCount;
    private static int screenKind;
    private static int screenTitleLabel;
    private static int firstVisible;
    private static int pendingScreen = -1;
    private static int resumeScreen = -1;
    private static int listPosition;
    private static int visibleRowCount;
    private static int cursorRowY;
    /**
     * Fixed point with 10 fractional bits; the item layout shifts it right by 10.
     */
    private static int menuScroll;
    private static int dialogSelection;
    private static boolean focusEnabled;
    private static Effect[] overlays;
    private static int effectCount;
    private static int pinnedLeftOffset;
    private static int pinnedRightOffset;
    private static int pinnedBottomOffset;
    private static int pinnedTopOffset;
    private static boolean keyHandled;
    private static boolean focusHandled;
    /** Bounding box of the scrollable content. */
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int targetScreen;
    private static int boundsBottom;
    private static int itemCount;
    private static int scrollAnchor;
    private static boolean scrolling;
    private static int dragSpeed;
    private static int glideTime;
    private static int cursorPos;
    private static int dragStartListPosition;
    private static boolean gameOver3;
    private static MenuItem[] items = null;
    private static int[] drawOrder;
    private static boolean focusShown;
    private static int hoverWidget;
    private static int focusedWidget;
    private static boolean uiSuspended;
    private static int pressedWidget;
    private static boolean horizontalNavigation;
    private static boolean verticalOnly;
    private static boolean keyFocus;
    private static boolean inputLocked;
    private static boolean focusClearable;
    private static boolean clipEnabled;
    private static Channel[] channels2;
    private static int pressStartX;
    private static int pressStartY;
    private static boolean pointerDown;
    private static Layer[] layers;
    private static int pendingScrollMode;
    private static int lastPointerX;
    private static int lastPointerY;
    private static ScreenEntry[] screens;
    private static int[] screenParams;
    private static int draggedWidget;
    private static int currentScreen;
    private static boolean dragMoved;
    private static boolean screenPopped;
    private static int bonusScore;
    private static boolean uiPainted;
    private static int textTop;
    private static int textBottom;
    private static int textLeft;
    private static int textRight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    /** Viewport in which scrolled widgets are shown. */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean viewDragging;
    private static boolean scrollEnabled;
    private static int edgeMargin;
    private static int scrollDuration;
    private static int scoreTableKey;
    private static int viewDragX;
    private static int viewDragY;
    private static int frameHeight2;
    private static int[] highScoreData;
    private static String[] highScoreNames;
    private static int scrollPosition;
    private static int scrollBase;
    private static int scrollAnimationDuration;
    private static int dragScrollMode;
    private static int scrollAnimationStart;
    private static int scrollAnimationDistance;
    private static int scrollVelocity;
    private static int scrollMode;
    private static int savedScrollMode;
    private static boolean dragging;
    private static int savedScrollPosition;
    private static int savedPointerY;
    private static int dragDelta;
    private static boolean flingPending;
    private static int scrollRemainder;
    private static String displayText;
    /**
     * Each word takes six shorts: text start, length, x, y, width and height. A font change is one
     * short, -(style + 1), and a marker is one short, -(value + 16384), so a reader can tell them
     * apart from words by sign. For example, style 2 gives -3 and marker 5 gives -16389. The array
     * holds at most 250 words, and writing past it throws.
     */
    private static short[] wordData = new short[1500];
    /**
     * Holds the top y of every line in pixels, from layoutText. Entries from scrollableLineCount onward can
     * still be shown but are never scrolled to the top.
     */
    private static short[] lineOffsets = new short[250];
    /**
     * Each image takes four shorts: image value, x, y and height, so there is room for at most 60
     * images.
     */
    private static short[] iconData = new short[240];
    private static int wordDataLength;
    private static int iconDataLength;
    private static int scrollableLineCount;
    private static int dialogOptionCount;
    private static int lineTotal;
    private static int visibleHeight;
    private static int lastLineY;
    private static int layoutX;
    private static int messageX;
    private static int messageFont;
    private static int messageWidth;
    private static int messageHeight;
    private static int linesPerPage;
    private static int pageTotal;
    private static int maxListPosition;
    private static String messageText;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static boolean messageCentered;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int textFont;
    private static int currentLine;
    private static int[] pageStarts;
    private static int[] pageEnds;
    private static int[] pageHeights;
    private static int gameResult;
    private static int effectCount2;
    private static int effectIndex;
    private static int panelKind;
    private static boolean layoutReady;
    private static boolean inTextBox = false;
    private static int lastTickMs;
    private static Command okCommand;
    private static byte[] compressedWords;
    private static int[] dictionaryIndex;
    private static short[] wordCountTable;
    private static int[] wordChars;
    private static int[] searchChars;
    private static int[] charSet;
    private static Random random;
    private static int state;
    private static int menuMode;
    private static int difficulty;
    private static int gameMode;
    /**
     * 512 entries per turn with 1.0 = 256; index 128 is a quarter turn.
     */
    private static short[] sineTable;
    private static int nextPanelKind;
    private static boolean panelOpening;
    private static boolean panelClosing;
    private static int[] effectParams;
    private static Effect[] effects;
    private static boolean effectsActive;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    private static boolean shaking;
    // Round state that run() resets at start-up.
    private static boolean areaMoving, hintShown, hintPending, tutorialActive, practiceMode, bonusActive, bonusPending, bonusShown;
    private static boolean levelComplete, levelFailed, levelStarted, menuLocked, needsRedraw, resultShown, resultClosing, resultPending;
    private static int hintId, bonusId, selectedRow, selectedColumn, targetRow, targetColumn, swapRow, swapColumn;
    private static int comboCount, comboTimer, lastMatch, idleTicks, keyboardLength, lastGameTime, menuOffsetX, menuOffsetY;
    private static short[] soundData;
    private static int currentMusic;
    private static int baseOffset;
    private static int listTop;
    private static boolean portrait;
    private static boolean gameScreenReady;
    private static int tileWidth;
    private static int tileHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int[] counters;
    private static int maxInterval;
    private static int minInterval;
    private static int activeBank;
    private static int hintMark;
    private static int rackStartTime;
    private static int achievements;
    private static int announcedAchievements;
    private static int[] dealWordIndexes;
    private static int[] letterPoints;
    private static OptionItem[] toasts;
    private static int toastOffset;
    private static int focusedToast;
    private static GameSlot[] slots;
    private static boolean resumeSavedGame;
    private static int savedGameMode;
    private static int monthIndex;
    private static int dayOfMonth;
    private static int year;
    private static int dayOfYear;
    private static int dayNumber;
    private static int newHighScore;
    private static boolean leapYear;
    private static String dialogText;
    private static boolean dialogDone;
    private static boolean textDirty;
    private static int animTick;
    private static boolean dialogActive;
    private static boolean dialogClosing;
    private static boolean dialogModal;
    private static boolean canContinue;
    private static Panel dialogBounds;
    private static int dialogTimeout;
    private static int dialogType;
    private static boolean popRequested;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogCenterX;
    private static int dialogCenterY;
    private static int dialogTargetLeft;
    private static int dialogTargetTop;
    private static int dialogTargetRight;
    private static int dialogTargetBottom;
    /** Dialog edges as drawn (fixed point, shifted by 11), easing towards the target edges. */
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogRight;
    private static int dialogBottom;
    private static int dialogTextBottom;
    private static boolean dialogQueued;
    private static Panel queuedPanel;
    private static String queuedText;
    private static int queuedX;
    private static int queuedY;
    private static boolean queuedFlag;
    private static int queuedTimeout;
    private static int queuedType;
    private static boolean queuedModal;
    private static int dialogLabelCount;
    private static int hitZone;
    private static boolean labelPressed;
    private static int label1X;
    private static int label1Y;
    private static int bonusCount;
    private static int bonusTotal;
    private static int label1Width;
    private static int label1Height;
    private static int label1TextWidth;
    private static String label1Text;
    private static int label2X;
    private static int label2Y;
    private static boolean musicOn;
    private static String currentWord2;
    private static int animFrame;
    private static int iconIndex;
    private static int sequenceTimer;
    private static int sequenceStep;
    private static int slideAngle;
    private static int iconX;
    private static int dropY;
    private static int dropRestY;
    private static int dropSpeed;
    private static int iconY;
    private static boolean sequenceLoaded;
    private static int[] iconIds;
    private static boolean sequenceStarted;
    private static int[] particleStates;
    private static boolean animateIcons;
    private static int animPhase;
    private static String iconLetters;
    private static int label2Width;
    private static int label2Height;
    private static int label2TextWidth;
    private static String label2Text;
    private static int dialogScroll;
    private static int spriteCount;
    private static ButtonSlot[] buttons;
    private static int keyboardRow;
    private static int spriteMask;
    private static int deferredCount;
    private static int[] deferredSprites;
    private static int activeButton;
    private static String glyphAlphabet;
    private static Panel wordListFrame;
    private static Panel titlePanel;
    private static Panel wordListPanel;
    private static Panel tablePanel;
    private static Panel statusPanel;
    private static Panel rackPanel;
    private static Panel infoPanel;
    private static boolean panelsDirty;
    private static String footerText2;
    private static boolean statusWide;
    private static int scoreCenterX;
    private static Panel screenPanel;
    private static Animator animator;
    private static int wordListPageHeight;
    private static int wordListPageWidth;
    private static int popupScroll;
    private static int popupScrollTarget;
    private static int popupSelection;
    private static int popupFirstVisible;
    private static int popupVisibleCount;
    private static int popupPressX;
    private static int popupPressY;
    private static int popupReleaseX;
    private static int popupReleaseY;
    private static int popupDragX;
    private static int popupDragY;
    private static int popupDragDX;
    private static int popupDragDY;
    private static boolean popupDragging;
    private static boolean popupScrolled;
    private static int popupPressedItem;
    private static int[] popupItems;
    private static boolean highlightDrawn;
    private static int headerDividerY;
    /**
     * Fixed point with 12 fractional bits; drag start shifts it right by 12.
     */
    private static int wordListScrollX;
    private static int wordListScrollY;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int wordListButton;
    private static int wordListPrevButton;
    private static int wordListNextButton;
    private static int[] laneOffsets;
    private static int[] charPermutation;
    private static boolean dealStarted;
    private static boolean dealFinished;
    private static int dealIndex;
    private static int dragBaseX;
    private static int dragBaseY;
    private static int pressX;
    private static int pressY;
    private static int[] wordListRowOffsets;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean prevPending;
    private static boolean nextPending;
    private static boolean wordAccepted;
    private static String acceptedWord;
    private static int[] boardSquareX;
    private static int[] boardSquareY;
    private static int boardButton;
    private static int placedCount;
    private static int[] placedTiles;
    private static int lastWordLength;
    private static int[] squareBonuses;
    private static int[] handC;
    private static Animator tileDropAnim;
    private static Channel[] rackSlots;
    private static int[] rackSlotX;
    private static int[] rackSlotY;
    private static Animator tableAnim;
    private static int tableOffsetY;
    private static LetterTile[] rackTiles;
    private static int tileCount;
    private static boolean refreshPending;
    private static int playTime;
    private static boolean gameLoaded;
    private static boolean forceRedraw;
    private static boolean roundStarted;
    private static boolean skipFrameTime;
    private static int[] particleTimers;
    private static GameState gameState2;
    private static int currentScore;
    private static int levelNumber;
    private static boolean gameOver;
    private static boolean wordRejected;
    private static boolean inputEnabled;
    private static int moveCount;
    private static int roundsLeft;
    private static int remainingTime;
    private static int[] extraValues;
    private static int selectedWord;
    private static int[] rowScores;
    private static int[] rowPositions;
    private static int[] flushCounts;
    private static boolean hintUsed;
    private static boolean isTicking;
    private static int backButton;
    private static int giveUpButton;
    private static int hintButton;
    private static int submitButton;
    private static int recallButton;
    private static int clearButton;
    private static int sparkleCount;
    private static int sparkleTimer;
    private static String rackWord;
    private static boolean rackCleared;
    private static boolean wordsLoaded;
    private static String[] choices;
    private static boolean[] checked;
    private static String[] foundWords;
    private static String[] validWords;
    private static boolean[] wordFound;
    private static int[] foundFlags;
    // Current panel bounds (fixed point, 11 fractional bits)
    private static int menuPanelLeft;
    private static int menuPanelTop;
    private static int menuPanelRight;
    private static int menuPanelBottom;
    // Panel bounds the current ones move towards
    private static int targetLeft;
    private static int targetTop;
    private static int targetRight;
    private static int targetBottom;
    private static int[] wordCountByLength;
    private static int[] letterLimits;
    private static int foundWordCount;
    private static int displayedScore;
    private static int scoreTickTimer;
    private static int scoreWidth;
    private static int menuState;
    private static int timeFlash;
    private static int timeValue;
    private static int timeCenterX;
    private static int timeWidth;
    private static boolean menuConfirmed;
    private static Animator bottomButtonsAnim;
    private static boolean dragging4;
    private static int actionButtonOffset;
    private static int bottomButtonOffset;
    private static int queueHead;
    private static int queueTail;
    private static boolean isReturning;
    private static boolean pendingPop;
    private static boolean skipOps;
    private static boolean roundComplete;
    /**
     * Snapshot fields that op 33 copies back. savedOpQueue must hold 64 entries as well.
     */
    private static int savedQueueHead;
    private static int savedQueueTail;
    private static boolean savedIsReturning;
    private static boolean savedPendingPop;
    private static boolean savedSkipOps;
    private static boolean savedRoundComplete;
    private static int[] opQueue;
    private static int[] savedOpQueue;
    private static int randomTrack;
    private static String lastAcceptedWord;
    private static int cursorY;
    private static int targetCursorY;
    private static int menuPanelWidth;
    /**
     * Both fades stay within 0 to 4096 and move by frameDelta * 10 per update.
     */
    private static int menuFade;
    private static int panelFade;
    private static boolean carouselShown;
    private static boolean carouselSettled;
    private static int carouselSize;
    private static int carouselPage;
    private static int shownPage;
    private static int idleTimer;
    private static int hintItem;
    private static boolean hintVisible;
    private static String hintMessage;
    private static int hintWidth;
    private static int hintScroll;
    private static boolean scoreValid;
    private static boolean playedToEnd;
    private static int pendingCommand;
    private static boolean inputReady;
    private static int shakeTimer;
    private static boolean leavingGame;
    private static boolean gameDataLoaded;
    // Starts set: the start-up wait (before group 0 is loaded) is the full-screen one with dots,
    // the only branch that draws no frames.
    private static boolean fullScreenWait = true;

    // ── sprite group loader ────────────────────────────────────────────────
    private static void loadSpriteGroup(int group) {
        int frameStart = packedData[group + 1335];
        if (!paletteTablesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // readByte is signed; adding 256 gives the count as 0..255.
                if ((paletteCount = resourceStream.readByte()) < 0) paletteCount += 256;
                paletteTables = new short[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    int entryCount; if ((entryCount = resourceStream.readByte()) < 0) entryCount += 256;
                    paletteTables[i] = new short[entryCount];
                    // Entry 0 of each table is never read and stays 0.
                    for (int j = 1; j < entryCount; j++)
                        paletteTables[i][j] = resourceStream.readShort();
                }
                // The tables load only once; if loading throws, the flag stays false and the next
                // call tries again.
                paletteTablesLoaded = true;
            } catch (Exception e) {}
        }
        // A group counts as loaded when its first frame image exists; unloadSpriteGroup clears
        // these images so the group is decoded again.
        if (frameImages[frameStart] != null) return;
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            int idx = frameStart;
            // A group's frames run from its own start entry up to, but not including, the next
            // group's start entry.
            while (idx < packedData[1335 + (group + 1)]) {
                reportProgress(2, idx);
                idx = decodeFrame(idx);
            }
            closeResource();
        } catch (Exception e) {}
    }

    private static void unloadSpriteGroup(int group) {
        int end = packedData[group + 1335 + 1];
        int i   = packedData[group + 1335];
        while (i < end) { frameImages[i] = null; i++; }
    }

    // ── frame decoder ──────────────────────────────────────────────────────
    private static int decodeFrame(int frame) {
        try {
            rawFrameWidth  = resourceStream.readUnsignedShort();
            rawFrameHeight = resourceStream.readUnsignedShort();
            colorType   = resourceStream.readUnsignedByte();
            // Row length in bytes: four per pixel when colorType is 255, otherwise one. A 20x10
            // frame of type 255 reads 80 * 10 = 800 bytes.
            int bytesPerRow = (colorType == 255) ? (rawFrameWidth << 2) : rawFrameWidth;
            int dataLen = (bytesPerRow * rawFrameHeight);
            // Frame bytes are read into the tail of frameBuffer, ending one byte before its last
            // index, so the front of the buffer stays free; dataLen must stay below 169232 or the
            // offset turns negative.
            int offset  = 169232 - dataLen - 1;
            readFully(offset, dataLen, frameBuffer);

            repaintPending = false;
            rawFrameOffset = offset;
            // Keeps an untouched copy of the raw frame bytes so that each transformed variant
            // below can start again from the original data.
            for (int k = 0; k < dataLen; k++) rawFrameCopy[k] = frameBuffer[k + offset];
            buildPng(offset);
            frameImages[frame] = decodeImage(frameBuffer, 0, pngLength);

            byte flags = resourceStream.readByte();
            // The low four bits give the number of extra transformed variants, 0 to 15, and each
            // one takes the next frame slot.
            int variantCount = flags & 0xf;
            if (variantCount > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) transforms[k] = resourceStream.readByte();
                for (int k = 0; k < transforms.length; k++) {
                    int transform = transforms[k];
                    int c = 0;
                    // Restores the first rawFrameLength original bytes at rawFrameOffset before each
                    // transform, so transforms never stack on one another.
                    while (c < rawFrameLength) {
                        frameBuffer[c + rawFrameOffset] = rawFrameCopy[c++];
                    }
                    switch (transform) {
                        case 1: turnFrame(true,  false); break;
                        case 2: mirrorFrame(true,     true);  break;
                        case 3: turnFrame(false, true);  break;
                        case 4: mirrorFrame(true,     false); break;
                        case 5: mirrorFrame(false,    true);  break;
                        case 6: turnFrame(false, false); break;
                        case 7: turnFrame(true,  true);  break;
                        default: break;
                    }
                    buildPng(rawFrameOffset);
                    frameImages[frame + 1] = decodeImage(frameBuffer, 0, pngLength);
                    frameTransforms[frame]      = transforms[k];
                    frame++;
                }
                // Example: frame 10 with two variants stores images in slots 10, 11 and 12, sets
                // frameTransforms 10 and 11 to the two transform codes and slot 12 to 15, and returns
                // 13. With no variants frameTransforms is left untouched.
                frameTransforms[frame] = 15;
            }
        } catch (Exception e) {}
        // Returns the next free slot even when reading failed, so the loop in loadSpriteGroup
        // always advances.
        return frame + 1;
    }

    /*
     * Builds a PNG in frameBuffer[0..pngLength) from the rawFrameWidth x rawFrameHeight raw frame at
     * frameBuffer[offset..]; rawFrameLength is the raw byte count. The writer (pngWriteOffset) stays
     * behind the reader as long as the PNG is no longer than offset plus the raw bytes.
     * Raw pixel format, which the "/p" and "/g<n>" writer must follow:
     * - type 255: 4 bytes a pixel, R, G, B, A (A 255 = opaque), rows top to bottom;
     * - any other type t: 1 byte a pixel, an index into palette paletteTables[t]. A palette entry is
     *   a big-endian 16-bit ARGB4444 value 0xARGB (each 4-bit part n means n * 17 of 255; A 0 =
     *   fully transparent, A 15 = opaque); entry 0 is not stored and is 0, transparent. Indices
     *   must be below the palette's entry count m.
     * The PNG is 8-bit RGBA (colour type 6), or 8-bit indexed (colour type 3) with PLTE and tRNS
     * chunks; IDAT is a zlib stream of stored deflate blocks, filter 0 on every row.
     */
    private static void buildPng(int offset) {
        int w = rawFrameWidth, h = rawFrameHeight;
        if (frameTurned) { rawFrameWidth = h; rawFrameHeight = w; frameTurned = false; }
        short[] pal = colorType == 255 ? null : paletteTables[colorType];
        int rowLen = (pal == null ? w << 2 : w) + 1, len = rowLen * h;
        rawFrameLength = len - h;
        pngWriteOffset = 0;
        putInt(0x89504e47); putInt(0x0d0a1a0a);
        int start = beginChunk(ihdrChunk, 13);
        putInt(w); putInt(h);
        // Bit depth 8, colour type, compression 0, filter 0; then interlace 0.
        putInt(pal == null ? 0x08060000 : 0x08030000);
        frameBuffer[pngWriteOffset++] = 0;
        endChunk(start);
        if (pal != null) {
            start = beginChunk(plteChunk, pal.length * 3);
            for (int i = 0; i < pal.length; i++)
                for (int s = 8; s >= 0; s -= 4) frameBuffer[pngWriteOffset++] = (byte) ((pal[i] >> s & 15) * 17);
            endChunk(start);
            start = beginChunk(trnsChunk, pal.length);
            for (int i = 0; i < pal.length; i++) frameBuffer[pngWriteOffset++] = (byte) ((pal[i] >> 12 & 15) * 17);
            endChunk(start);
        }
        // zlib header 0x78 0x01, a 5-byte header per stored block of up to 65535 bytes, Adler-32.
        start = beginChunk(idatChunk, len + (len + 65534) / 65535 * 5 + 6);
        frameBuffer[pngWriteOffset++] = 0x78; frameBuffer[pngWriteOffset++] = 1;
        int a = 1, b = 0;
        for (int i = 0; i < len; i++) {
            if (i % 65535 == 0) {
                int n = len - i < 65535 ? len - i : 65535;
                frameBuffer[pngWriteOffset++] = (byte) (n == len - i ? 1 : 0);
                frameBuffer[pngWriteOffset++] = (byte) n;  frameBuffer[pngWriteOffset++] = (byte) (n >> 8);
                frameBuffer[pngWriteOffset++] = (byte) ~n; frameBuffer[pngWriteOffset++] = (byte) (~n >> 8);
            }
            int v = i % rowLen == 0 ? 0 : frameBuffer[offset++] & 255;
            frameBuffer[pngWriteOffset++] = (byte) v;
            a = (a + v) % 65521; b = (b + a) % 65521;
        }
        putInt(b << 16 | a);
        endChunk(start);
        endChunk(beginChunk(iendChunk, 0));
        pngLength = pngWriteOffset;
    }

    private static void putInt(int v) {
        for (int s = 24; s >= 0; s -= 8) frameBuffer[pngWriteOffset++] = (byte) (v >> s);
    }

    // Writes a chunk's length and name and returns where the name starts, for endChunk.
    private static int beginChunk(byte[] name, int length) {
        putInt(length);
        System.arraycopy(name, 0, frameBuffer, pngWriteOffset, 4);
        pngWriteOffset += 4;
        return pngWriteOffset - 4;
    }

    // Appends the CRC-32 of frameBuffer[start..pngWriteOffset) (chunk name and data); crcTable is
    // the CRC table, built on first use.
    private static void endChunk(int start) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = -1;
        while (start < pngWriteOffset) c = crcTable[(c ^ frameBuffer[start++]) & 255] ^ (c >>> 8);
        putInt(~c);
    }

    private static Image decodeImage(byte[] buf, int offset, int length) {
        try { return Image.createImage(buf, offset, length); } catch (Exception e) { return null; }
    }

    // Mirrors the raw frame into frameBuffer at rawFrameOffset from the untouched copy in rawFrameCopy:
    // flipX reverses each row, flipY the order of the rows.
    private static void mirrorFrame(boolean flipX, boolean flipY) {
        int bpp = colorType == 255 ? 4 : 1, row = rawFrameWidth * bpp;
        for (int y = 0; y < rawFrameHeight; y++)
            for (int x = 0; x < row; x++)
                frameBuffer[rawFrameOffset + y * row + x] = rawFrameCopy[(flipY ? rawFrameHeight - 1 - y : y) * row
                        + (flipX ? row - bpp - x / bpp * bpp + x % bpp : x)];
    }

    // Turns the raw frame on its side: pixel (x, y) of the rawFrameHeight x rawFrameWidth result is pixel
    // (y, x) of the original, then mirrored as mirrorFrame does. (true, false) turns a quarter
    // clockwise, (false, true) anticlockwise. The size stays swapped until buildPng reads it.
    private static void turnFrame(boolean flipX, boolean flipY) {
        int bpp = colorType == 255 ? 4 : 1, w = rawFrameHeight, h = rawFrameWidth;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int src = ((flipX ? w - 1 - x : x) * h + (flipY ? h - 1 - y : y)) * bpp;
                for (int k = 0; k < bpp; k++) frameBuffer[rawFrameOffset + (y * w + x) * bpp + k] = rawFrameCopy[src + k];
            }
        rawFrameWidth = w; rawFrameHeight = h; frameTurned = true;
    }

    // ── frame draw ─────────────────────────────────────────────────────────
    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int w = frameWidth(frame), h = frameHeight(frame);
        // These transform codes rotate the image a quarter turn, so width and height swap.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) { int tmp = h; h = w; w = tmp; }
        int px = x - anchorOffsetX(anchor, w);
        int py = y - anchorOffsetY(anchor, h);
        int frameIndex = frameIndexFor(frame, transform);
        graphics.drawImage(frameImages[frameIndex], px, py, 0);
    }

    // The slot of the variant of frame made with that transform code (see decodeFrame), or frame
    // itself when transform is 0 or the frame has no such variant.
    private static int frameIndexFor(int frame, int transform) {
        // packedData[1339 + frame] is the slot of the frame's copy that carries its variants.
        if (transform != 0)
            for (int i = packedData[1339 + frame]; frameTransforms[i] != 15 && frameTransforms[i] != 0; i++)
                if (frameTransforms[i] == transform) return i + 1;
        return frame;
    }

    private static int frameWidth(int frame) { return frameImages[frame].getWidth(); }

    private static int frameHeight(int frame) { return frameImages[frame].getHeight(); }

    // ── sound ──────────────────────────────────────────────────────────────
    private static String mimeTypeFor(int type) {
        switch (type) {
            case 1:  return "audio/midi";
            case 3:  return "audio/x-wav";
            case 4:  return "audio/amr";
            case 9:  return "audio/mpeg";
            case 15: return "audio/aac";
            case 16: return "audio/mp4";
            default: return null;
        }
    }

    private static void setVolume(int volume) {
        if (!soundInitialized) initSound();
        // Scales 0..64 to 0..100, then clamps. Example: 64 gives 100 and 32 gives 50.
        int percent = volume * 100 >> 6; percent = (percent * 256) >> 8;
        if (percent > 100) percent = 100; else if (percent < 0) percent = 0;
        volumeLevel = percent;
        for (int i = 0; i < 9; i++) {
            if (soundCache[i] instanceof Player) {
                try { ((VolumeControl) ((Player) soundCache[i]).getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
            }
        }
        if (musicPlayer instanceof Player) {
            try { ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
        }
    }

    private static void initSound() {
        soundGroupStates    = new byte[2];
        soundCache = new Object[9];
        for (int i = 0; i < 2; i++) soundGroupStates[i] = 0;
        soundInitialized = true;
    }

    private static void loadSounds() {
        if (!soundInitialized) initSound();
        for (int group = 0; group < 2; group++) {
            // Group states: 0 not requested, 1 requested but not loaded, 2 loaded. Only groups in
            // state 1 are loaded here.
            if (soundGroupStates[group] != 1) continue;
            int start = packedData[group + 2323], end = start + packedData[group + 2321];
            openResource("s", (long) constTable[start + 4]);
            System.gc();
            for (int j = start; j < end; j++) {
                reportProgress(3, j);
                byte type = dataBlock[j + 3875];
                if (type == 0) continue;
                int len = constTable[j + 38];
                int key = packedData[j + 2325];
                try {
                    byte[] buf = new byte[len];
                    readFully(0, len, buf);
                    try {
                        if (type == 0) {
                            soundCache[key] = null;
                        } else if (type != 3) {
                            soundCache[key] = buf;
                        } else {
                            soundCache[key] = Manager.createPlayer(
                                new ByteArrayInputStream(buf), mimeTypeFor(type));
                            ((Player) soundCache[key]).prefetch();
                            try { ((VolumeControl) ((Player) soundCache[key]).getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
                        }
                    } catch (Exception e) {}
                } catch (Exception e) {}
            }
            soundGroupStates[group] = 2;
        }
    }

    private static void requestSoundGroup(int group) {
        if (!soundInitialized) initSound();
        if (soundGroupStates[group] > 0) return;
        soundGroupStates[group] = 1;
        // While options[0] is 0 the group stays in state 1 and is loaded by a later loadSounds
        // call.
        if (options[0] != 0) loadSounds();
    }

    private static void releaseSoundGroup(int group) {
        if (!soundInitialized) return;
        stopSoundGroup(group);
        if (soundGroupStates[group] == 2) {
            int start = packedData[group + 2323], end = start + packedData[group + 2321];
            for (int j = start; j < end; j++) {
                byte type = dataBlock[j + 3875];
                if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                    int key = packedData[j + 2325];
                    try {
                        if (soundCache[key] instanceof Player) ((Player) soundCache[key]).close();
                        soundCache[key] = null;
                    } catch (Exception e) {}
                }
            }
        }
        // Back to state 0 so the group can be requested and loaded again.
        soundGroupStates[group] = 0;
    }

    private static void playSoundEffect(int idx, int priority, int loopCount) {
        byte type = dataBlock[idx + 3875];
        if (options[0] == 0 || type == 0) return;
        // Types other than 3 share one slot: a request below the current priority is dropped until
        // the clock reaches the current sound's end time in soundEndTime.
        if (type != 3 && priority < soundPriority && clockMs < soundEndTime) return;
        if (type != 3) {
            // Loop count 0 never expires. Example: duration 500 played twice at clock 1000 blocks
            // lower priorities until 2000.
            soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : clockMs + constTable[idx + 21] * loopCount;
            soundPriority  = priority;
        }
        int key = packedData[idx + 2325];
        if (type != 1 && type != 4 && type != 3 && type != 9 && type != 16 && type != 15) return;
        try {
            if (soundCache[key] instanceof Player) {
                if (loopCount != 1) {
                    // Loop count 0 means loop forever (-1); 1 keeps the player's default of one
                    // play.
                    try { ((Player) soundCache[key]).setLoopCount(loopCount == 0 ? -1 : loopCount); } catch (Exception e) {}
                }
                ((Player) soundCache[key]).setMediaTime(0L);
                ((Player) soundCache[key]).start();
            } else {
                // Only one player built from raw bytes exists at a time; the previous one is
                // closed before a new one is made.
                if (musicPlayer != null) musicPlayer.close();
                musicPlayer = Manager.createPlayer(
                    new ByteArrayInputStream((byte[]) soundCache[key]), mimeTypeFor(type));
                musicPlayer.realize();
                try { ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel); } catch (Exception e) {}
                musicPlayer.prefetch();
                if (loopCount != 1) musicPlayer.setLoopCount(loopCount == 0 ? -1 : loopCount);
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    private static void stopSound(int idx) {
        int key = packedData[idx + 2325];
        byte type = dataBlock[idx + 3875];
        if (!soundInitialized) return;
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Setting the end time far in the past lets a request of any priority play next.
            if (type != 3) soundEndTime = -2147483647;
            try {
                if (soundCache[key] instanceof Player) ((Player) soundCache[key]).stop();
                else if (musicPlayer != null) musicPlayer.close();
            } catch (Exception e) {}
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundGroupStates[group] == 2) {
            int start = packedData[group + 2323], end = start + packedData[group + 2321];
            for (int j = start; j < end; j++) stopSound(j);
        }
    }

    private static void stopAllSounds() {
        if (!soundInitialized) return;
        for (int i = 0; i < 2; i++) stopSoundGroup(i);
    }

    // ── anchor helpers ─────────────────────────────────────────────────────
    private static int anchorOffsetX(int anchor, int w) {
        // Bit 1 centres horizontally and bit 8 aligns right, as with the Graphics anchor
        // constants; anything else is treated as left.
        return (anchor & 1) != 0 ? w >> 1 : ((anchor & 8) != 0 ? w : 0);
    }
    private static int anchorOffsetY(int anchor, int h) {
        // Bit 2 centres vertically and bit 32 aligns bottom; anything else is treated as top.
        return (anchor & 2) != 0 ? h >> 1 : ((anchor & 32) != 0 ? h : 0);
    }

    // ── text ───────────────────────────────────────────────────────────────
    private static void drawText(int font, String str, int x, int y, int anchor) {
        if (str == null) str = "";
        int style = font & 127;
        // Fonts 3 and up are bitmap fonts drawn from frames, so the anchor is resolved here and
        // each glyph is drawn with anchor 20, top-left.
        if (style >= 3) {
            x -= anchorOffsetX(anchor, textWidth(style, str));
            y -= anchorOffsetY(anchor, fontHeight(style));
        }
        // only switch fonts when the target, frame or style changed
        if (lastFontGraphics != graphics || lastFontTick != frameTick || lastFontStyle != style) {
            lastFontGraphics = graphics; lastFontTick = frameTick; lastFontStyle = style;
            graphics.setFont(fontForStyle(style));
        }
        if (style >= 3) {
            int cx = x, cy = y;
            for (int i = 0; i < str.length(); i++) {
                int charIndex = findCharIndex(style, str.charAt(i));
                int glyphFrame = packedData[2642 + (packedData[2636 + (style - 3)] + charIndex)];
                // Glyph frame indices are stored plus one; 0 means the character has no image but
                // still advances the pen.
                if (glyphFrame > 0) drawFrame(glyphFrame - 1,
                    cx + dataBlock[1290 + (packedData[22 + (style - 3)] + charIndex)],
                    cy + dataBlock[2580 + (packedData[28 + (style - 3)] + charIndex)], 20, 0);
                cx += dataBlock[packedData[16 + (style - 3)] + charIndex];
            }
        } else {
            graphics.drawString(str, x, y, anchor);
        }
    }

    private static int textWidth(int font, String str) {
        if ((font & 127) >= 3) {
            int style = font & 127; int w = 0;
            for (int i = 0; i < str.length(); i++) {
                int charIndex = findCharIndex(style, str.charAt(i));
                w += dataBlock[packedData[16 + (style - 3)] + charIndex];
            }
            return w;
        }
        return fontForStyle(font).stringWidth(str);
    }

    private static Font fontForStyle(int font) {
        switch (font & 127) {
            case 0:  return style0Font;
            case 1:  return style1Font;
            case 2:  return style2Font;
            case 16: return style16Font;
            // MIDP takes a null font as the default font; MicroEmulator needs it named.
            default: return Font.getDefaultFont();
        }
    }

    private static int fontHeight(int font) {
        int style = font & 127;
        if (style >= 3) return dataBlock[3870 + (style - 3)];
        switch (style & 127) {
            case 0:  return style0Font.getHeight();
            case 1:  return style1Font.getHeight();
            case 2:  return style2Font.getHeight();
            case 16: return style16Font.getHeight();
            default: return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x; clipY = y; clipWidth = w; clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
        frameTick  = 0; timeSampleCount  = 0; frameDelta = 0;
        inGameTime = 0; musicEnabled = false;
        clockMs = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) timeSamples[i] = 0;
        blinkState = true; blinkTimeMark = 0;
    }

    private static void updateTiming() {
        frameTick++;
        previousClockMs       = clockMs;
        int now       = (int) System.currentTimeMillis() - startTime;
        lastRawTime = now;
        int drift = now - previousClockMs;
        // timeSamples holds the last four timestamps, oldest first. Example: 100, 130, 160, 190
        // gives an average interval of (190 - 100) / 3 = 30.
        for (int i = 0; i < 3; i++) timeSamples[i] = timeSamples[i + 1];
        timeSamples[3] = now;
        if (timeSampleCount < 4) timeSampleCount++;
        if (timeSampleCount > 1)
            avgFrameInterval = (now - timeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
        else
            avgFrameInterval = 0;
        // advance the smoothed clock and pull it a quarter of the way toward real time
        frameDelta = clockMs;
        clockMs += avgFrameInterval;
        clockMs += (now - clockMs) >> 2;
        frameDelta = clockMs - frameDelta;
        // A jump of more than a second between samples is replaced by a fixed 10 ms step.
        if (drift < -1000 || drift > 1000) frameDelta = 10;
        if (frameDelta < 0) frameDelta = 0;
        if (inGame) inGameTime += frameDelta;
        // blinkState flips about every 300 ms of smoothed clock.
        if (clockMs - blinkTimeMark > 300) {
            blinkState    = !blinkState;
            blinkTimeMark = clockMs;
        }
    }

    private static void saveOptions()               { saveRecord("ropt", options); }
    private static void setViewport(int w, int h)   { lastScreenWidth = w; screenWidth = w; screenHeight = h; fullRepaint = true; if (gameInProgress) { layoutScreen(); layoutScreen(); if (inGame || !gameInProgress) returnToMenu(); } int savedDragSpeed = dragSpeed; if (!inGame) layoutMenuScreen(); dragSpeed = savedDragSpeed; if (dialogOpen) { dialogOpen = false; confirmAction(confirmActionId); } }

    // ── canvas event handlers ──────────────────────────────────────────────
    private static void reportProgress(int phase, int frame) { if (!initialized) return; updateTiming(); if (clockMs - lastTickMs > 200) { lastTickMs = clockMs; animTick++; textDirty = true; showWait(); } fullRepaint = true; }
    public final void hideNotify() { if (introActive && !dialogOpen) instance.keyPressed(packedData[10] - 10); fullRepaint = true; stopAllSounds(); if (inGame && !inTextBox) returnToMenu(); paused = true; }
    public final void showNotify() { resetKeyState(); fullRepaint = true; repaintNeeded = true; if (introActive && !dialogOpen) instance.keyPressed(packedData[10] - 10); paused = false; }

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
    private static void clearAllRecords() { String[] names = RecordStore.listRecordStores(); for (int i = 0; names != null && i < names.length; i++) try { RecordStore.deleteRecordStore(names[i]); } catch (Exception e) {} destroyMidlet(); }

    // ── resource stream ────────────────────────────────────────────────────
    private static void closeResource() { if (resourceStream != null) { try { resourceStream.close(); } catch (Exception e) {} resourceStream = null; } }
    private static void openResource(String path, long skip) {
        try {
            // Any open resource is closed first, so at most one is open at a time; if opening
            // throws, resourceStream stays null.
            reportProgress(4, (int) skip); closeResource();
            DataInputStream ds = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(path).toString()));
            while (skip > 0L) skip -= ds.skip(skip);
            resourceStream = ds;
        } catch (Exception e) {}
    }
    private static void readFully(int offset, int length, byte[] buf) {
        // read may return fewer bytes than asked, so it loops until length is used up.
        try { while (length > 0) { int n; length -= n = resourceStream.read(buf, offset, length); offset += n; } } catch (Throwable t) { throw rethrow(t); }
    }
    // For 'throw rethrow(t)': hands back t as an unchecked exception (an Error is thrown as it is).
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) throw (Error) t;
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }
    private static byte[] loadBlock(int idx, int skip, int len, byte[] dummy) {
        // The buffer is always returned at full length, even when reading fails.
        byte[] buf = new byte[len];
        try { openResource(new StringBuffer("b").append(idx).toString(), skip); readFully(0, len, buf); closeResource(); } catch (Exception e) {}
        return buf;
    }

	// Reads byteCount bytes as big-endian ints; the passed array is not used.
	private static int[] readIntArray(int resId, int offset, int byteCount, int[] target)
	{
	 int[] result = new int[byteCount >> 2];
	 byte[] bytes = loadBlock(resId, offset, byteCount, null);
	 
	 for(int i = 0; i < byteCount; i += 4)
		result[i >> 2] = (bytes[i] & 255) << 24 | (bytes[i + 1] & 255) << 16 | (bytes[i + 2] & 255) << 8 | bytes[i + 3] & 255;
	 
	 return result;
	}
	
	private static void vibrate(int duration)
	{
		// Vibration happens only while options[1] is nonzero.
		if(options[1] != 0) GameMidlet.display.vibrate(duration);
	}
	
	private static void clearStrings(int group)
	{
		// packedData[1330 + group] up to packedData[1331 + group] is the range of label indexes
		// that belongs to a group.
		for(int i = packedData[1330 + group]; i < packedData[1330 + (group + 1)]; i++) labels[i] = null;
	}
	
	private static void loadStrings(int group)
	{
		// A null first slot is taken to mean the whole group is unloaded. Otherwise the group is
		// not read again.
		if(labels[packedData[1330 + group]] == null)
		try
		{
	        // The group's strings are stored one after another as UTF strings, starting at offset
	        // constTable[group]. Read failures are ignored.
	        openResource("l", constTable[group]);
	
	        for(int i = packedData[1330 + group];
	                 i < packedData[1330 + (group + 1)];
	                 ++i) labels[i] = resourceStream.readUTF();
			closeResource();
		}
		catch(Exception ex) { }
	}
	
	/**
	 * Only the first occurrence of "%index" is replaced. For example, ("Level %1", "3", 1) gives
	 * "Level 3".
	 */
	private static String replacePlaceholder(String text, String value, int index)
	{
	    String placeholder = "%" + index;
	    int start = text.indexOf(placeholder);
	    if(start == -1) return text;
	    String before = text.substring(0, start);
	    String after = text.substring(start + placeholder.length(), text.length());
	    text = before + value + after;
	    
	    return text;
	}
	
	private static String replacePlaceholders(String text, String[] replacements)
	{
	    // Placeholders are numbered from 1, so replacements[0] fills "%1".
	    for(int i = 0; i < replacements.length; ++i) text = replacePlaceholder(text, replacements[i], i + 1);
	    
	    return text;
	}
	
	public final void pointerDragged(int x, int y)
	{
        pointerDragging = true;
        // This is positive when the pointer has moved up from where it was pressed.
        dragDistance = dragStartY - y;
        pointerX = x;
        pointerY = y;
        pointerPending = true;
	}

	public final void pointerPressed(int x, int y)
	{
        pointerX = x;
        pointerY = y;
        dragStartX = x;
        dragStartY = y;
        pointerPending = true;
        dragDistance = 0;
        // A press outside the screen updates the position but queues no key.
        if(pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight) return;
        // A pointer press is queued as key 47, which is stored as 57. That is why 57 stands for
        // the pointer in processInput().
        keyPressed(47);
	}

	public final void pointerReleased(int x, int y)
	{
        pointerX = x;
        pointerY = y;
        pointerPending = true;
        pointerDragging = false;
        dragDistance = 0;
        if(pointerX < 0 || pointerX >= screenWidth || pointerY < 0 || pointerY >= screenHeight) return;
        keyReleased(47);
	}

	private static void resetKeyState() {
		keyCount = 0;

		// Held keys are dropped as well. A release that arrives later for a dropped key is ignored
		// because its flag is false.
		for(int i = 0; i < 75; ++i) heldKeys[i] = false;

		pointerX = -1;
		pointerY = -1;
		dragStartX = -1;
		dragStartY = -1;
	}

	// Key codes are queued shifted by 10 so that negative soft key codes fit the tables.
	public final void keyPressed(int keyCode)
	{
        // The time and notifyAll() record activity and wake any thread waiting on lock. Releases
        // do neither.
        lastKeyTime = (int)System.currentTimeMillis();
        synchronized(lock)
        {
            lock.notifyAll();
        }
        
        // Codes below -10, or 65 and above, are dropped because they would fall outside heldKeys.
        if(!(keyCode + 10 >= 75 | keyCode < -10)) synchronized(lock)
        {
            inputPending = true;
            // When the queue is full, it and all held-key state are discarded instead of
            // overflowing keyCodes.
            if(keyCount >= 19) resetKeyState();
            keyCodes[keyCount] = keyCode + 10;
            keyPressedFlags[keyCount] = true;
            ++keyCount;
        }
	}

	public final void keyReleased(int keyCode)
	{
        if(!(keyCode + 10 >= 75 | keyCode < -10)) synchronized(lock)
        {
            inputPending = true;
            if(keyCount >= 19) resetKeyState();
            keyCodes[keyCount] = keyCode + 10;
            keyPressedFlags[keyCount] = false;
            ++keyCount;
        }
	}
	
	private static void processInput()
	{
		int key;
		if(pointerPending)
        {
            pointerPending = false;
            // pointerUpdated is true for exactly one pass after any pointer event.
            pointerUpdated = true;
        }
        else pointerUpdated = false;

        for(int i = 0; ; i++)
        {
            // Once every queued event has been handled, the queue is emptied for the next pass,
            // under lock so that an event queued meanwhile is not lost.
            synchronized(lock) { if(i >= keyCount) { keyCount = 0; break; } }
            key = keyCodes[i];
            if(keyPressedFlags[i])
            {
                heldKeys[key] = true;
                if(scrollMode != 0)
                {
                    if(scrollMode == 0) continue;
                    boolean consumed = false;
                    if((scrollMode & 1) == 1) {
						// Scroll mode bit 1 lets keys 68 and 69 scroll the text and consume the
						// key.
						if (matchesKey(key, 68)) {
							scrollByKey(4);
							consumed = true;
						} else if (matchesKey(key, 69)) {
							scrollByKey(2);
							consumed = true;
						}
                    }

                    if(!consumed && (scrollMode & 2) == 2 && matchesKey(key, 57))
                    {
                        dragging = false;
                        // Scroll mode bit 2 lets a pointer press inside the scroll area record the
                        // start of a drag. Dragging is enabled only when the cursor is at neither
                        // the top nor the bottom.
                        if(pointerX > boxX && pointerY > boxY && pointerX < boxX + boxWidth && pointerY < boxY + boxHeight)
                        {
                            if(!isPointerOnDownArrow() && !isPointerOnUpArrow()) dragging = true;
                            savedScrollPosition = scrollPosition;
                            savedPointerY = pointerY;
                        }
                    }
                    if(consumed) continue;
                }

                keyHandled = false;
                focusHandled = false;
                if(matchesKey(key, 57)) onPointerPressed();
                else if(!inputLocked && !uiSuspended && itemCount > 0)
                {
                    boolean shortcut = false;
                    for(int k = 0; k < effectCount; k++)
                    {
                        if(matchesKey(key, 0))
                        {
                            performAction(findItem(0), 0, 0);
                            shortcut = true;
                        }
                    }

                    if(shortcut)
                    {
                        keyHandled = true;
                        resetKeyState();
                    }
                    else if(focusEnabled)
                    {
                        // This is captured before focus is shown. The key that first reveals the
                        // focus therefore does not also move or activate it.
                        boolean hadFocus = focusedWidget != -1;
                        if(focusShown && focusedWidget == -1) setFocus(0);
                        if(!focusShown)
                        {
                            setMenuActive(true);
                            if(focusedWidget == -1) activateItem(0);
                        }
                        boolean done = false;
                        if(hadFocus)
                        {
                            if(matchesKey(key, 72))
                            {
                                performAction(focusedWidget, 0, 0);
                                done = true;
                            }
                            else if(focusedWidget != -1 && items[focusedWidget].type == 1)
                            {
                                // On an item of kind 1, the left and right groups act on the item
                                // instead of moving the focus.
                                if(matchesKey(key, 131076))
                                {
                                    performAction(focusedWidget, 1, 0);
                                    done = true;
                                }
                                else if(matchesKey(key, 131078))
                                {
                                    performAction(focusedWidget, 2, 0);
                                    done = true;
                                }
                            }
                            if(!done)
                            {
                                int dx = 0;
                                int dy = 0;
                                if(matchesKey(key, 131076) && horizontalNavigation) dx--;
                                if(matchesKey(key, 131078) && horizontalNavigation) dx++;
                                if(matchesKey(key, 131072)) dy--;
                                if(matchesKey(key, 131074)) dy++;
                                if(dx != 0 || dy != 0)
                                {
                                    int nearest = -1;
                                    int fromX;
                                    int fromY;
                                    int fromWidth;
                                    int fromHeight;
                                    if(focusedWidget != -1)
                                    {
                                        fromX = getScreenX(focusedWidget);
                                        fromY = getScreenY(focusedWidget);
                                        fromWidth = items[focusedWidget].width;
                                        fromHeight = items[focusedWidget].height;
                                    }
                                    else
                                    {
                                        // With nothing focused, navigation starts from a 1x1 box
                                        // at the pointer.
                                        fromX = getPointerX();
                                        fromY = getPointerY();
                                        fromHeight = 1;
                                        fromWidth = 1;
                                    }

                                    // For each side, these keep the largest distance from the area
                                    // edge to a visible, solid item that lies outside the view.
                                    // Only items overlapping the area on the other axis count.
                                    pinnedLeftOffset = 0;
                                    pinnedRightOffset = 0;
                                    pinnedBottomOffset = 0;
                                    pinnedTopOffset = 0;

                                    // Distances of items lying outside the view, for scrolling
                                    for(int n = 0; n < itemCount; n++) if(items[n].visible && items[n].solid)
                                    {
                                        int itemX = widgetBaseX(n);
                                        int itemY = widgetBaseY(n);
                                        int itemWidth = items[n].width;
                                        int distance;
                                        if(itemY + items[n].height > boundsTop && itemY < boundsBottom)
                                        {
                                            if(itemX < viewX && itemX > boundsLeft)
                                            {
                                                if((distance = itemX - boundsLeft) > pinnedLeftOffset) pinnedLeftOffset = distance;
                                            }
                                            else if(itemX > viewX + viewWidth && itemX < boundsRight
                                                    && (distance = boundsRight - itemX) > pinnedRightOffset) pinnedRightOffset = distance;
                                        }

                                        if(itemX + itemWidth > boundsLeft && itemX < boundsRight)
                                        {
                                            if(itemY < viewY && itemY > boundsTop)
                                            {
                                                if((distance = itemY - boundsTop) > pinnedTopOffset) pinnedTopOffset = distance;
                                            }
                                            else if(itemY > viewY + viewHeight && itemY < boundsBottom
                                                    && (distance = boundsBottom - itemY) > pinnedBottomOffset) pinnedBottomOffset = distance;
                                        }
                                    }

                                    for(int n = 0; n < itemCount; n++)
                                    {
                                        if(n == focusedWidget) continue;
                                        if(!items[n].focusable) continue;
                                        int itemX = getScreenX(n);
                                        int itemY = getScreenY(n);
                                        int itemWidth = items[n].width;
                                        int itemHeight = items[n].height;
                                        // Passing x 0 and width 1 for both boxes means only
                                        // vertical distance decides the choice.
                                        if(verticalOnly)
                                            nearest = pickNearer(0, dy, 0, fromY,
                                                                  1, fromHeight,
                                                                  0, itemY,
                                                                  1, itemHeight,
                                                                  n, nearest);
                                        else
                                            nearest = pickNearer(dx, dy, fromX,
                                                                  fromY, fromWidth, fromHeight,
                                                                  itemX, itemY,
                                                                  itemWidth, itemHeight,
                                                                  n, nearest);
                                    }

                                    // Bits 24 to 27 of the result are cleared before it is used as
                                    // an item index.
                                    if(nearest != -1) setFocus(nearest & 0xF0FFFFFF);
                                }
                            }
                        }
                    }
                }

                // The key still reaches the menu and dialog handling when focus did not take it.
                // It also does so when nothing is focused and focus handling did not claim it.
                if(!keyHandled || focusedWidget == -1 && !focusHandled)
                {
                    if(!inGame)
                    {
                        if(!menuExitRequested)
                        {
                            if(dialogOpen)
                            {
                                if(matchesKey(key, 131082)) runAction(15, 1);
                                if(matchesKey(key, 131084)) runAction(16, 1);
                                if(matchesKey(key, 68) && --dialogSelection < 0) dialogSelection = 0;
                                if(matchesKey(key, 69) && ++dialogSelection >= dialogOptionCount - 1) dialogSelection = dialogOptionCount - 1;
                            }
                            else if(introActive)
                            {
                                if(introInitialized && matchesKey(key, 131086))
                                {
                                    introActive = false;
                                    unloadSpriteGroup(1);
                                    clearStrings(1);
                                    returnToMenu();
                                    resetKeyState();
                                }
                            }
                            else
                            {
                                switch(screenKind)
                                {
                                    case 0:
                                    case 5:
                                    {
                                        int step = 0;
                                        if(matchesKey(key, 68)) step = -1;
                                        if(matchesKey(key, 69)) step = 1;
                                        // Skip entries that cannot be selected
                                        while(step != 0)
                                        {
                                            // The blink restarts so the cursor is visible right
                                            // after it moves.
                                            blinkState = true;
                                            blinkTimeMark = clockMs;
                                            // Selection wraps around at both ends.
                                            if((cursorRow += step) < 0) cursorRow = rowCount - 1;
                                            if(cursorRow >= rowCount) cursorRow = 0;
                                            // menuScroll is row offset times row height with 10
                                            // fractional bits. For a row height of 20, row 3 gives
                                            // 60 << 10 = 61440.
                                            int firstVisible = menuScroll / itemSpacing() >> 10;
                                            int lastVisible = firstVisible + visibleRowCount;
                                            if(cursorRow <= firstVisible) menuScroll = cursorRow * itemSpacing() << 10;
                                            if(cursorRow >= lastVisible) menuScroll = (cursorRow - visibleRowCount + 1) * itemSpacing() << 10;
                                            if(packedData[2500 + ((rowItemIds[cursorRow] << 2) + 2)] == 0) step = 0;
                                        }
                                        int entry = rowItemIds[cursorRow];
                                        if(!matchesKey(key, 131082) && !matchesKey(key, 71) && !matchesKey(key, 70)) break;
                                        // The key sets the action: group 131082 gives 1, key 71
                                        // gives 2 and key 70 gives 3.
                                        int action = 1;
                                        if(!matchesKey(key, 131082))
                                        {
                                            if(matchesKey(key, 71)) action = 2;
                                            else if(matchesKey(key, 70)) action = 3;
                                        }
                                        runAction(entry, action);
                                        break;
                                    }
                                    case 1:
                                    {
                                        int screenType = 0;
                                        if(menuInitialized && screenDepth >= 0) screenType = screenStack[screenDepth];
                                        // Only screen type 6 reacts to keys here. The continue
                                        // below also skips the back-key handling.
                                        if(screenType != 6) break;
                                        if(matchesKey(key, 69))
                                        {
                                            if(currentLine < scrollableLineCount - 1) scrollByKey(2);
                                        }
                                        else if(matchesKey(key, 68))
                                        {
                                            if(currentLine > 0 || scrollPosition > 0) scrollByKey(4);
                                        }
                                        else if(matchesKey(key, 131084)) popScreen();
                                        else if(matchesKey(key, 131082)) confirmPage();
                                        continue;
                                    }
                                    case 2:
                                        if(screenDepth >= 0)
                                        {
                                            switch(screenStack[screenDepth])
                                            {
                                                case 19:
                                                case 21:
                                                case 22:
                                                    if(matchesKey(key, 131080)) leaveScreen();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if(matchesKey(key, 68) || matchesKey(key, 69))
                                        {
                                            blinkState = true;
                                            blinkTimeMark = clockMs;
                                        }
                                        // Other keys on these screens are not passed on to the
                                        // back-key handling below.
                                        continue;
                                    default:
                                        break;
                                }
                                // Back at the root screen runs command 12 or 5 depending on
                                // gameInProgress. Deeper screens run command 14.
                                if(matchesKey(key, 131084))
                                {
                                    if(screenDepth == 0)
                                    {
                                        if(gameInProgress) runAction(12, 1);
                                        else runAction(5, 1);
                                    }
                                    else runAction(14, 1);
                                }
                            }
                        }
                    }
                    else handleKeyPress(key);
                }
            }
            else
            {
            	// A release is processed only if its press was recorded, so releases left over
            	// after a reset do nothing.
            	if(heldKeys[key])
            	{
            		heldKeys[key] = false;
                    keyHandled = false;
                    if(matchesKey(key, 57)) onPointerReleased();
                    else handleMenuKeys(key);

                    if(!keyHandled || focusedWidget == -1)
					{
                        if(!inGame) handleKeyInput(key);
                        else if(matchesKey(key, 57))
                        {
                            if(dialogModal || dialogActive) confirmDialog();
                            handlePointerReleased(dialogModal, pointerX, pointerY);
                        }
					}
                }
            }
        }
	}

	// Select on the paged text screen 6: on to the next line while more text follows, then leave
	// the screen as its back key does.
	private static void confirmPage()
	{
		if(currentLine < scrollableLineCount - 1) scrollByKey(2);
		else popScreen();
	}
	
	// Codes of 65536 and above name a group of keys: count in the high half, offset into packedData in the low half.
	private static boolean isKeyHeld(int keyCode)
	{
        if(keyCode >= 65536)
        {
            for(int i = 0; i < keyCode >> 16; ++i)
            {
                short key;
                if((key = packedData[(keyCode & 65535) + i]) < 75
                 && heldKeys[key]) return true;
            }
        }
        else if(keyCode < 75 && heldKeys[keyCode] || keyCode >= 68 && keyCode < 72 && isKeyHeld(131072 + (keyCode - 68 << 1))) return true;
        return false;
	}
	
	private static boolean matchesKey(int key, int keyFilter)
	{
        // Group codes are decoded the same way as in isKeyHeld(), but keys are compared against
        // the stored codes directly. The arrow codes 68..71 (list up/down, slider left/right) also
        // answer to the up, down, left and right key groups.
        if(keyFilter < 65536) return key == keyFilter || keyFilter >= 68 && keyFilter < 72 && matchesKey(key, 131072 + (keyFilter - 68 << 1));
        else for(int i = 0; i < keyFilter >> 16; ++i) if(packedData[(keyFilter & 65535) + i] == key) return true;
        return false;
	}
	
	private void requestRepaint()
	{
        paintDone = false;
        paintQueued = true;
        repaint();
        // serviceRepaints() waits until the pending paint has finished before returning.
        serviceRepaints();
	}

    // ---------- paint ----------
    public final void paint(Graphics g) {
        lastFontStyle = -1;
        // A paint call while paintQueued is false draws nothing and leaves paintDone unchanged.
        if (!paintQueued) return;
        paintQueued = false;

        graphics = g;
        if (fullRepaint) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }

        uiPainted = false;
        if (waiting) {
            if (loading) {
                String s = labels[19];
                // Appends 1, 2 or 3 dots, cycling each time the box is drawn.
                for (int i = 0; i < 1 + (loadingDotCount % 3); i++) s = new StringBuffer().append(s).append('.').toString();
                loadingDotCount++;
                // The width is measured with three dots so the box and the text position stay
                // fixed as the dot count changes. The extra quarter is padding, so 80 becomes 100.
                int w = textWidth(0, new StringBuffer().append(labels[19]).append("...").toString());
                w += w >> 2;
                int textHeight = style0Font.getHeight();
                int y = (screenHeight >> 1) - (textHeight >> 1) - textHeight;
                graphics.setColor(0x000000);
                // This black copy is shifted 1 pixel left and 2 down and drawn first, so it shows
                // as a shadow.
                graphics.fillRect((screenWidth >> 1) - (w >> 1) - 1, y + 2, w, textHeight << 1);
                graphics.setColor(0x735E);
                graphics.fillRect((screenWidth >> 1) - (w >> 1), y, w, textHeight << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect((screenWidth >> 1) - (w >> 1), y, w, textHeight << 1);
                // Anchor 20|16 equals 20, which is TOP|LEFT.
                drawText(0, s, (screenWidth >> 1) - (textWidth(0, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), screenHeight >> 1, 20 | 16);
                // The box is drawn once each time loading is set; later wait paints go to
                // paintWaitState.
                loading = false;
            } else {
                paintWaitState();
            }
        } else if (!inGame) {
            paintMenu();
        } else {
            drawGradientBackground();
            if (gameLoaded) {
                paintScene();
                if (animator.progress > 0) {
                    // popup grows with the animation time
                    short s = sineTable[animator.progress << 7 >> 12];
                    int cx = wordListFrame.x + (wordListFrame.width >> 1);
                    int cy = wordListFrame.y + (wordListFrame.height >> 1);
                    // Width and height scale by s/256; for example, width 200 at s 181 gives 141.
                    int sw = (wordListFrame.width * s) >> 8;
                    int sh = (wordListFrame.height * s) >> 8;
                    int scrX = cx - (sw >> 1);
                    int scrY = cy - (sh >> 1);
                    drawFramedBox(scrX, scrY, sw, sh);
                    if (wordListPageWidth > 0 && wordListPageHeight > 0) {
                        // Content is clipped 12 pixels in from the frame's sides and 4 from its
                        // top and bottom. The clip then returns to the full screen.
                        setClipRect(scrX + 12, scrY + 4, sw - 24, sh - 8);
                        switch (panelKind) {
                            case 0: case 1: case 4:
                                paintItemList();
                                break;
                            case 2:
                                paintItemGrid();
                                break;
                            case 3:
                                paintItemDetails();
                                break;
                            default:
                                break;
                        }
                        setClipRect(scrX + 12, scrY + 4, sw - 24, sh - 8);
                        setClipRect(0, 0, screenWidth, screenHeight);
                    }
                }
                highlightDrawn = false;
                paintEffects();
                drawSprites();
                drawStatusBar();
                paintToasts();
                if (dialogActive) {
                    // Dialog edges use the same 11-bit fixed point as the play area; shifting by
                    // 11 gives pixels.
                    int sx = dialogLeft >> 11;
                    int sy = dialogTop >> 11;
                    int ex = dialogRight >> 11;
                    int ey = dialogBottom >> 11;
                    if (ex - sx > 0 && ey - sy > 0) drawFramedBox(sx, sy, ex - sx, ey - sy);
                    // Body text is clipped at dialogTextBottom. Afterwards ey is taken from
                    // dialogBottom again, so the buttons are not cut by that limit.
                    if (ey > dialogTextBottom) ey = dialogTextBottom;
                    setClipRect(sx, sy, ex - sx, ey - sy);
                    // scrollPosition keeps 10 fractional bits.
                    drawTextLayout(textFont, textX, textY, scrollPosition >> 10);
                    if (dialogType != 0) {
                        ey = dialogBottom >> 11;
                        if (dialogLabelCount > 0) {
                            setClipRect(sx, sy, ex - sx, ey - sy);
                            drawBar(label1X, label1Y, label1TextWidth, label1Height, hitZone == 1, true);
                            setClipRect(sx, sy, ex - sx, ey - sy);
                            // Anchor 17 is TOP|HCENTER, and raising the top by half the font
                            // height centres the label on label1Y.
                            drawText(3, label1Text, label1X, label1Y - (fontHeight(3) >> 1), 17);
                            if (dialogLabelCount > 1) {
                                setClipRect(sx, sy, ex - sx, ey - sy);
                                drawBar(label2X, label2Y, label2TextWidth, label2Height, hitZone == 2, true);
                                setClipRect(sx, sy, ex - sx, ey - sy);
                                drawText(3, label2Text, label2X, label2Y - (fontHeight(3) >> 1), 17);
                            }
                        }
                    }
                    if (dialogClosing) {
                        setClipRect(sx, sy, ex - sx, ey - sy);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    boolean hasLeft = false;
                    // A left arrow shows when there is an earlier page or the current page is
                    // scrolled.
                    if (currentLine > 0 || scrollPosition > 0) hasLeft = true;
                    boolean hasRight = false;
                    if (currentLine < scrollableLineCount - 1) hasRight = true;
                    drawScrollArrows(hasLeft, hasRight);
                }
            }
            // This is cleared only on the in-game path, so menu and wait paints keep fullRepaint
            // set.
            fullRepaint = false;
        }
        paintUi();
        // The waits in showWait and run yield until this is set.
        paintDone = true;
    }

    // Nothing ever starts an effect (effects[k].active is only ever set false), so there is none
    // to draw.
    private static void paintEffects() {
    }

    // ---------- wait screen ----------
    private static void showWait() {
        // Does nothing while a paint is still outstanding.
        if (!paintDone) return;
        repaintNeeded = false;
        waiting = true;
        instance.requestRepaint();
        do {
            try { Thread.yield(); } catch (Exception e) {}
        } while (!paintDone);
        // waiting is cleared only after paintDone is true, so that paint draws the wait state
        // rather than the menu or the game. fullRepaint makes the next paint start from a
        // full-screen clip.
        waiting = false;
        fullRepaint = true;
    }

    // ---------- platform request ----------
    private static boolean openUrl(String url) {
        try {
            // In MIDP, true from platformRequest means the request is handled only after the
            // MIDlet exits, so it is destroyed here. The method returns true either way and false
            // only when the request throws.
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // ---------- main loop ----------
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Until the first paint, layout that sets the clip works on the canvas' own buffer.
        graphics = getGraphics();
        lastScreenWidth = screenWidth;
        initialized = false;
        scoreTableKey = -1;
        paintDone = true;
        scrollMode = 0;
        startScroll(0, 0);
        scrollPosition = 0;
        scrollVelocity = 0;
        scrollAnimationDuration = 0;
        displayText = null;

        // Load resource i
        try {
            // The file is read as 3892 bytes, then 3932 shorts, then 107 ints, so counts and order
            // must match its layout. On IOException, arrays not yet created stay null and the
            // others keep what was read, with zeros after it.
            openResource("i", 0L);
            dataBlock = new byte[3892];
            readFully(0, 3892, dataBlock);
            packedData = new short[3932];
            for (int i = 0; i < 3932; i++) {
                packedData[i] = resourceStream.readShort();
            }
            constTable = new int[107];
            for (int i = 0; i < 107; i++) {
                constTable[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {
        }

        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            frameTick = 0;
            lastRawTime = 0;
            previousClockMs = 0;
            resetTiming();
            // A stored record of any length other than 5 is replaced by defaults.
            if ((options = loadRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 1;
                options[2] = 0;
            }
            // Whatever was loaded, options[0] ends as 0, and options[2] is moved into savedOption
            // and then cleared.
            options[0] = 0;
            savedOption = options[2];
            options[2] = 0;
            screens = new ScreenEntry[10];
            screenParams = new int[10];
            lastPointerY = 0;
            currentScreen = -1;
            draggedWidget = -1;
            bonusScore = -1;
            screenPopped = false;
            dragMoved = false;
            pointerDown = false;
            layers = new Layer[10];
            items = new MenuItem[40];
            drawOrder = new int[40];
            resetUi();
            counters = new int[31];
            slots = new GameSlot[5];
            for (int k = 0; k < 5; k++) {
                slots[k] = new GameSlot();
            }
            pendingScrollMode = 0;
            setLayersVisible(false);
            introActive = true;
            targetScreen = -1;
            introInitialized = false;
            menuInitialized = false;
            boundsTop = -1;
            boundsBottom = -1;
            hoverWidget = -1;
            dialogOpen = false;
            menuOffsetX = 0;
            menuOffsetY = 0;
            inputLocked = false;
            pressStartX = 0;
            pressStartY = 0;
            menuLocked = false;
            idleTicks = 0;
            needsRedraw = true;

            // Fixed-point sine table, 512 steps per turn, 1.0 = 256
            short[] table = new short[512];
            // prev is cos(0) and cur is cos(one step), both scaled by 2^30, so 1073741824 is 1.0.
            long prev = 1073741824L;
            long cur = 1073660973L;
            table[128] = 256;
            table[129] = 255;
            for (int k = 2; k < 128; k++) {
                // Chebyshev recurrence cos((k+1)x) = 2cos(x)·cos(kx) − cos((k−1)x) in 2^30 fixed
                // point, with x one step of 512 per turn. The multiplier is 2cos(x)·2^30, and
                // shifting by 22 turns the 2^30 scale into 256.
                long next = (cur * 2147321946L >> 30) - prev;
                // cos(kx) equals the sine k+128 steps on, so the quarter wave is stored from index
                // 128 onward. Entries 128 and 129 are set by hand above, and 256 is never written,
                // so it stays 0 (sin of half a turn).
                table[k + 128 & 0x1ff] = (short) (int) (next >> 22);
                prev = cur;
                cur = next;
            }
            // Mirrors into 257..384 using sin(270° − θ) = −cos θ. This must run before the next
            // loop, which reads indices up to 383 from here.
            for (int k = 127; k >= 0; k--) {
                table[384 - k & 0x1ff] = (short) -table[k + 128 & 0x1ff];
            }
            // Fills 385..511 and then 0..127 (the index wraps through & 0x1ff) using sin(270° + θ)
            // = −cos θ. Index 0 gets −table[256], which is 0.
            for (int k = 255; k > 0; k--) {
                table[k + 384 & 0x1ff] = (short) -table[k + 128 & 0x1ff];
            }
            sineTable = table;

            effectCount2 = 0;
            effectIndex = 0;
            panelKind = -1;
            nextPanelKind = -1;
            panelOpening = false;
            panelClosing = false;
            updateLayout();
            // Play area edges are kept in 11-bit fixed point, with a margin of 1/16 of the width
            // on each side. With width 240, left is 15 << 11 and right is 225 << 11.
            menuPanelLeft = screenWidth >> 4 << 11;
            menuPanelTop = getContentTop() << 11;
            menuPanelRight = screenWidth - (screenWidth >> 4) << 11;
            // The bottom leaves 34 pixels plus 1/8 of the height, so height 320 gives 246 << 11.
            // The target rectangle below starts equal to the area.
            menuPanelBottom = screenHeight - 34 - (screenHeight >> 3) << 11;
            targetLeft = screenWidth >> 4 << 11;
            targetTop = getContentTop() << 11;
            targetRight = screenWidth - (screenWidth >> 4) << 11;
            targetBottom = screenHeight - 34 - (screenHeight >> 3) << 11;
            areaMoving = false;
            effects = new Effect[5];
            effectsActive = false;
            for (int k = 0; k < 5; k++) {
                effects[k] = new Effect();
                effects[k].params = new int[7];
                effects[k].startValues = new int[5];
                effects[k].endValues = new int[5];
                effects[k].active = false;
                effects[k].finished = false;
            }
            effectParams = new int[31];
            resetEffects();
            resetShake();
            gameResult = 0;
            hintShown = false;
            hintPending = false;
            hintId = -1;
            tutorialActive = false;
            practiceMode = false;
            bonusActive = false;
            bonusPending = false;
            bonusId = -1;
            bonusShown = false;
            selectedRow = -1;
            selectedColumn = -1;
            targetRow = -1;
            targetColumn = -1;
            swapRow = -1;
            swapColumn = -1;
            comboCount = 0;
            comboTimer = 0;
            lastMatch = -1;
            levelComplete = false;
            levelFailed = false;
            levelStarted = false;
            keyboardRow = 0;
            activeButton = -1;
            spriteMask = 0;
            deferredCount = 0;
            glyphAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00b4\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6x\u00d8\u00d9\u00da\u00db\u00dc\u00ddclr 0123456789.,?!\\-/:_+&*<>";
            keyboardLength = 0;
            wordListFrame = new Panel();
            titlePanel = new Panel();
            wordListPanel = new Panel();
            tablePanel = new Panel();
            statusPanel = new Panel();
            rackPanel = new Panel();
            infoPanel = new Panel();
            screenPanel = new Panel();
            clearBounds(wordListFrame);
            clearBounds(titlePanel);
            clearBounds(wordListPanel);
            clearBounds(tablePanel);
            clearBounds(statusPanel);
            clearBounds(rackPanel);
            clearBounds(infoPanel);
            panelsDirty = true;
            tableOffsetY = 0;
            resetTransition(tableAnim = new Animator(), 0);
            placedCount = 0;
            lastWordLength = 0;
            boardButton = -1;
            resetTransition(tileDropAnim = new Animator(), 0);
            wordListPageHeight = 0;
            wordListPageWidth = 0;
            popupScroll = 0;
            popupScrollTarget = 0;
            popupSelection = 0;
            popupFirstVisible = 0;
            popupVisibleCount = 0;
            popupPressX = -1;
            popupPressY = -1;
            popupReleaseX = -1;
            popupReleaseY = -1;
            popupDragX = 0;
            popupDragY = 0;
            popupDragDX = 0;
            popupDragDY = 0;
            popupPressedItem = -1;
            popupDragging = false;
            popupScrolled = false;
            resetTransition(animator = new Animator(), 0);
            popupItems = new int[40];
            resetPopupItems();
            gameLoaded = false;
            resetTransition(bottomButtonsAnim = new Animator(), 0);
            resetPopupItems();
            resultShown = false;
            resultClosing = false;
            resultPending = false;
            lastGameTime = frameTick;
            loadStrings(0);
            initialized = true;
            loadSpriteGroup(0);
            loaded = true;
        }
        gameInProgress = false;
        inGame = false;
        waiting = false;
        repaintNeeded = false;
        fullRepaint = true;
        loading = false;
        paused = false;
        enterMenu();
        resetKeyState();

        // Each unpaused frame ends with continue mainLoop, so menuExitRequested is reset to false
        // before every frame and only reflects that frame.
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            menuExitRequested = false;
            do {
                // While paused, the inner loop only sleeps 100 ms per pass until the thread is
                // cleared.
                if (!paused) {
                    processInput();
                    updateTiming();
                    // shutdown sets gameThread to null. It is checked again after each step that can
                    // run long, so the loop ends promptly.
                    if (gameThread == null) {
                        return;
                    }
                    if (scrollMode != 0) {
                        if ((scrollMode & 1) != 0) {
                            // Bit 1 of scrollMode enables scrolling with keys 68 and 69, each only
                            // when there is more text that way and no drag is running. Bit 2
                            // enables pointer dragging; bit 4 adds scrolling while key 57 is held
                            // at the top or bottom edge.
                            if (isKeyHeld(68) && !isScrollAnimating() && (currentLine > 0 || scrollPosition > 0)) {
                                addScrollVelocity(-frameDelta * 48);
                            }
                            if (isKeyHeld(69) && !isScrollAnimating() && currentLine < scrollableLineCount - 1) {
                                addScrollVelocity(frameDelta * 48);
                            }
                        }
                        if ((scrollMode & 2) != 0) {
                            if ((scrollMode & 4) != 0 && isKeyHeld(57) && (isPointerOnUpArrow() || isPointerOnDownArrow()) && !dragging) {
                                if (isPointerOnUpArrow() && (currentLine > 0 || scrollPosition > 0)) {
                                    addScrollVelocity(-frameDelta * 48);
                                }
                                if (isPointerOnDownArrow() && currentLine < scrollableLineCount - 1) {
                                    addScrollVelocity(frameDelta * 48);
                                }
                                dragging = false;
                            } else if (isKeyHeld(57) && dragging) {
                                // The minus binds before the shift, so the pixel distance dragged
                                // becomes scroll units of 1024 per pixel, matching scrollPosition >> 10
                                // in paint. Dragging 20 pixels up adds 20480.
                                scrollPosition = savedScrollPosition + (dragStartY - pointerY << 10);
                                clampScroll();
                                scrollBase = scrollPosition;
                                scrollAnimationDistance = 0;
                                // Only the last frame's movement is kept. Once the key is no
                                // longer held it is passed to addScrollVelocity once, as a fling.
                                dragDelta = savedPointerY - pointerY;
                                savedPointerY = pointerY;
                                flingPending = true;
                            } else if (flingPending) {
                                addScrollVelocity(dragDelta << 10);
                                flingPending = false;
                            }
                        }
                    }
                    updateUi();
                    handlePointer();
                    if (inGame) {
                        // runGameFrame returning false ends the game. Results are saved and recorded
                        // only outside practice mode, and only gameResult 32 counts as a win; game
                        // resources are released before the menu is shown.
                        if (!runGameFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            needsRedraw = true;
                            if (!practiceMode) {
                                saveStageState();
                                boolean won = false;
                                if (gameResult == 32) won = true;
                                recordResult(won);
                            }
                            releaseResources();
                            releaseSoundGroup(1);
                            clearStrings(3);
                            unloadSpriteGroup(2);
                            resetTiming();
                            gameInProgress = false;
                            inGame = false;
                            fullRepaint = true;
                            repaintNeeded = false;
                            enterMenu();
                            resetKeyState();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRepaint = true;
                        inGame = true;
                        if (!gameInProgress) {
                            loadSelectedGame();
                            resetTiming();
                            gameInProgress = true;
                            startGame();
                        } else if (messageText != null) {
                            layoutText(messageX, messageFont, messageText, messageWidth, messageHeight, false, messageCentered);
                            scrollMode = savedScrollMode;
                        }
                        resetKeyState();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    updateScroll();
                    if (repaintNeeded) {
                        // A width change means the screen size changed, so the viewport is set
                        // again before painting.
                        if (lastScreenWidth != instance.getWidth()) {
                            setViewport(instance.getWidth(), instance.getHeight());
                        }
                        instance.requestRepaint();
                        // inputPending is cleared on each pass, so the wait also lasts until no
                        // new key or pointer input arrived during it.
                        do {
                            inputPending = false;
                            try { Thread.yield(); } catch (Exception e) {}
                        } while (!paintDone || inputPending);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try { Thread.yield(); } catch (Exception e) {}
                    }
                    // sleep while idle in the menu
                    boolean menuIdle = !inGame & menuExitRequested;
                    boolean timedOut = false;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) timedOut = true;
                    if (menuIdle & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                // An interrupted wait counts as activity, so the next frame does
                                // not wait again at once.
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (gameThread != null);
            return;
        }
    }

    // No code adds a layer to layers or draws one, so there is nothing to show or hide.
    private static void setLayersVisible(boolean visible) {
    }

    // No effect runs: every parameter is cleared and every slot is idle.
    private static void resetEffects() {
        for (int k = 0; k < 31; k++) {
            effectParams[k] = 0;
        }
        for (int k = 0; k < 5; k++) {
            effects[k].active = false;
            effects[k].finished = false;
        }
        effectCount2 = 0;
        effectIndex = 0;
        effectsActive = false;
    }

    private static void resetShake() {
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakePower = 0;
        shaking = false;
    }

    // Every popup entry is empty (-1).
    private static void resetPopupItems() {
        for (int i = 0; i < 40; i++) {
            popupItems[i] = -1;
        }
    }

    // ---------- shutdown ----------
    public static void shutdown() {
        // gameThread is cleared first, so the main loop stops at its next check while sounds and
        // resources are closed.
        gameThread = null;
        stopAllSounds();
        closeResource();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void returnToMenu() {
        stopAllSounds();
        inGame = false;
        fullRepaint = true;
        enterMenu();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // Wakes every thread waiting on okCommand.
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
        }
    }

    private static void setScriptValue(int slot, int index, int value) {
        packedData[2616] = 3;
        packedData[2617] = (short) value;
    }

	private static void enterMenu() {
		if (introActive) {
			loadSpriteGroup(1);
			loadStrings(1);
			options[0] = 0;
			confirmAction(9);
			return;
		}

		menuExitRequested = false;
		screenDepth = -1;
		if (gameInProgress) {
			// -1 means no pending screen; it is consumed once.
			if (resumeScreen != -1) {
				pushScreen(resumeScreen);
				resumeScreen = -1;
			} else
				pushScreen(2);
			refreshSound();
			return;
		}

		loadStrings(2);
		requestSoundGroup(0);

		if (!menuInitialized) {
			try {
				// A missing or empty property, or any failure reading it, sets entry 2570 to 2.
				String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
				if ((appProperty == null) || appProperty.equals(""))
					packedData[2570] = 2;
			} catch (Exception e) {
				packedData[2570] = 2;
			}

			int firstIndex = indexOfValue(0, 1);
			int base = packedData[2477];
			int value = packedData[2355 + (base + 4 + firstIndex)];
			int insertIndex = indexOfValue(0, value);
			base = packedData[2477];

			// shift the list entries up by one and insert item 17 at the found position
			for (int idx = packedData[2355 + (base + 2)] - 1; idx > insertIndex; idx--) {
				// Copies run from the end downwards so each entry is moved before its old slot is
				// overwritten.
				packedData[2355 + (base + idx + 3)] = packedData[2355 + (base + idx + 2)];
			}
			packedData[2355 + (base + insertIndex + 3)] = (short) 17;

			if (!menuInitialized) {

				changeState(16);

				if (sequenceLoaded) {
					sequenceLoaded = false;
					iconIds = null;
				}

				updateLayout();
				letterPoints = readIntArray(0, 0, 340, null);

				byte[] charSetBytes = loadBlock(constTable[92], constTable[93], constTable[94], null);
				charSet = new int[charSetBytes.length];

				// Mask to 0..255 because Java bytes are signed.
				for (int i = 0; i < charSet.length; ++i)
					charSet[i] = charSetBytes[i] & 255;

				compressedWords = loadBlock(constTable[89], constTable[90], constTable[91], null);
				dictionaryIndex = readIntArray(constTable[95], constTable[96], constTable[97], null);

				// big-endian 16-bit character table
				int tableSize = constTable[103];
				short[] table = new short[tableSize >> 1];
				byte[] tableBytes = loadBlock(constTable[101], constTable[102], tableSize, null);
				for (int i = 0; i < tableSize; i += 2) {
					// E.g. bytes 0x01, 0x02 give 258.
					table[i >> 1] = (short) (((tableBytes[i] & 0xff) << 8) + (tableBytes[i + 1] & 0xff));
				}
				wordCountTable = table;

				wordChars = new int[8];
				searchChars = new int[8];
				dealWordIndexes = readIntArray(0, 203107, 80360, null);

				String templateData = "";
				for (int i = 0; i < charSet.length; i++) {
					templateData = templateData + (char) (charSet[i] & 0xff);
				}

				tileWidth = 32;
				tileHeight = 36;
				gameScreenReady = true;

				// Bounds are pixels shifted left by 11, with a sixteenth of the width as side
				// margin; e.g. 240 wide gives 15 << 11 = 30720.
				targetLeft = (screenWidth >> 4) << 11;
				targetTop = (getContentTop()) << 11;
				targetRight = (screenWidth - (screenWidth >> 4)) << 11;
				targetBottom = (screenHeight - 34 - (screenHeight >> 3)) << 11;

				menuPanelLeft = (screenWidth >> 4) << 11;
				menuPanelTop = (getContentTop()) << 11;
				menuPanelRight = (screenWidth - (screenWidth >> 4)) << 11;
				menuPanelBottom = (screenHeight - 34 - (screenHeight >> 3)) << 11;

				panelFade = menuFade = menuPanelWidth = 0;
				pendingCommand = -1;

				shownPage = -1;
				carouselPage = 0;
				carouselSettled = carouselShown = false;

				idleTimer = 0;

				hintVisible = false;
				hintWidth = hintScroll = 0;

				shakeTimer = 0;

				updateListTop(0);

				for (int i = 0; i < 5; ++i) {
					loadScores(i);
				}

				clearScores();
				inputReady = true;


				if (resumeSavedGame) {
					menuMode = 2;
					difficulty = savedGameMode;
					setFlags(true);
					stopAllMusic();
					menuExitRequested = true;
				}

				menuInitialized = true;
			}
		}



		pushScreen(0);
		// pendingScreen -1 means none; a pending screen is pushed above screen 0 and cleared so it happens
		// only once.
		if (pendingScreen != -1) {
			pushScreen(pendingScreen);
			pendingScreen = -1;
		}

	}

	private static void leaveMenu() {
		changeState(2);
		releaseSoundGroup(0);
		confirmText = null;
	}

	private static boolean updateMenu() {

		if (introActive) {
			if (!dialogOpen) {

				// intro sequence: set up once, then slide the icons in and out
				if (!introInitialized) {
					sequenceStarted = true;
					if (!gameDataLoaded) {
						gameDataLoaded = true;
						loadGameData();
					}

					// 0 means unset; otherwise the value cycles 5, 6, 7 through item 32.
					if (options[4] == 0) {
						options[4] = 7;
					}

					newHighScore = 0;

					animFrame = 0;
					// dropY holds pixels shifted left by 10; the drop starts 69 pixels above
					// the top.
					dropY = -69 << 10;
					dropSpeed = 0;
					sequenceTimer = 0x3e8;
					iconIndex = 0;
					sequenceStep = 0;
					slideAngle = 0;

					iconIds = readIntArray(1, 0, 8, null);

					sequenceLoaded = true;

					if (resumeSavedGame)
						instance.keyPressed(packedData[10] - 10);
					introInitialized = true;
				}


				// The rest height is 150/256 of the screen in the same units, e.g. 187 pixels on a
				// 320-pixel screen; iconY is 96/256, e.g. 120.
				dropRestY = screenHeight * 150 / 256 << 10;
				iconY = screenHeight * 96 / 256;

				animFrame += frameDelta;


				if (dropY < dropRestY) {
					// Speed grows by 3 per tick, so the drop accelerates, and it is clamped at
					// dropRestY instead of overshooting.
					dropSpeed += 3 * frameDelta;
					dropY += dropSpeed * frameDelta;

					if (dropY >= dropRestY) {
						dropY = dropRestY;
					}
				} else {

					dropY = dropRestY;

					int iconWidth = frameWidth(iconIds[iconIndex]);
					frameHeight(iconIds[iconIndex]);

					switch (sequenceStep) {
					case 0:
						sequenceTimer -= frameDelta;
						if (sequenceTimer <= 0) {
							// Starting at screenWidth + iconWidth puts the icon wholly off the
							// right edge.
							iconX = screenWidth + iconWidth;
							sequenceStep++;
						}
						break;
					case 1:
						// slideAngle advances 160/1024 table entries per tick and stops at entry
						// 128 of the 512-entry masked table.
						slideAngle += frameDelta * 160;
						if ((slideAngle >> 10) >= 128) {
							slideAngle = 128 << 10;
							sequenceTimer = 3500;
							sequenceStep++;
						}

						// Table values act as fractions of 256. An entry of 256 puts the icon at
						// the centre, and smaller entries push it right by up to (screenWidth +
						// iconWidth) / 2.
						iconX = (screenWidth >> 1) + ((256 - sineTable[(slideAngle >> 10) & 511]) * (screenWidth + iconWidth >> 1) >> 8);
						nextRandom();
						nextRandom();
						break;
					case 2:
						iconX = (screenWidth >> 1);

						sequenceTimer -= frameDelta;
						if (sequenceTimer < 0) {
							sequenceStep++;
						}
						break;
					case 3:
						slideAngle -= frameDelta * 160;

						if ((slideAngle >> 10) < 0) {
							slideAngle = 0;
							sequenceStep++;
						}

						// Mirror of the slide-in: as slideAngle falls the icon moves left of
						// centre and out.
						iconX = (screenWidth >> 1) - ((256 - sineTable[(slideAngle >> 10) & 511]) * (screenWidth + iconWidth >> 1) >> 8);

						nextRandom();
						nextRandom();
						break;
					case 4:

						// Only icons 0 and 1 are shown. After the second, wait 1500 ticks, then
						// send the select key to leave.
						if (iconIndex >= 1) {
							sequenceStep++;
							sequenceTimer = 1500;
						} else {
							iconIndex++;
							sequenceStep = 1;
							slideAngle = 0;
							iconX = screenWidth + frameWidth(iconIds[iconIndex]);
						}

						break;

					case 5:
						sequenceTimer -= frameDelta;

						if (sequenceTimer < 0) {
							instance.keyPressed(packedData[10] - 10);
						}
						break;
					}
				}
			}

			repaintNeeded = true;
			return true;
		}

		if (menuExitRequested) {
			return false;
		}

		if (isKeyHeld(57)) {
			int lineHeight = fontHeight(5) + 6;

			if (screenKind == 5)
				lineHeight = fontHeight(5) + 6;

			int dragAmount = (dragStartY - pointerY);

			// A drag under 5 pixels either way counts as a tap. Once scrolling has started it
			// continues regardless.
			if ((dragAmount <= -5 || dragAmount >= 5) || scrolling) {
				if (!scrolling) {
					scrollAnchor = menuScroll;
				}

				// Offsets are pixels shifted left by 10. dragSpeed is the change from the previous
				// offset, which the glide below uses after release.
				dragSpeed = scrollAnchor + (dragAmount << 10) - menuScroll;
				menuScroll = scrollAnchor + (dragAmount << 10);

				// Clamp to rowCount - visibleRowCount rows; e.g. 20-pixel rows, 10 rows and 6 visible
				// give at most 80 << 10 = 81920.
				if (menuScroll > (rowCount - visibleRowCount) * lineHeight << 10)
					menuScroll = (rowCount - visibleRowCount) * lineHeight << 10;
				if (menuScroll < 0)
					menuScroll = 0;

				scrolling = true;
			}

			if (scrolling) {

				// Move the cursor so it stays among the rows currently scrolled into view.
				while ((cursorRow * lineHeight << 10) < menuScroll)
					cursorRow++;

				while (((cursorRow + 1) * lineHeight << 10) - menuScroll > (visibleRowCount) * lineHeight << 10)
					cursorRow--;

			} else {
				hitTestTouch();
			}

		} else if (pointerUpdated) {
			hitTestTouch();
		}

		// keep the list scrolling with decaying speed after release
		if (!scrolling && !isKeyHeld(57) && dragSpeed != 0) {
			glideTime += frameDelta;

			while (true) {
				if (glideTime <= 10) {
					break;
				} else {
					glideTime -= 10;
					menuScroll += dragSpeed;

					// Each 10-tick step scrolls by dragSpeed, then keeps 920/1024 of it, about
					// 90%; e.g. 10240 becomes 9200. Below 10 in either direction the glide stops.
					// Ticks under one step carry over to the next frame.
					dragSpeed = (dragSpeed * 920) >> 10;
					if (dragSpeed > -10 && dragSpeed < 10) {
						dragSpeed = 0;
					}

					int lineHeight = fontHeight(5) + 6;

					if (screenKind == 5)
						lineHeight = fontHeight(5) + 6;

					if (menuScroll > (rowCount - visibleRowCount) * lineHeight << 10)
						menuScroll = (rowCount - visibleRowCount) * lineHeight << 10;

					if (menuScroll < 0)
						menuScroll = 0;

				}
			}
		}

		if (!pointerDragging)
			dragStartListPosition = listPosition;
		else {
			if (screenKind == 1) {
				// dragDistance is turned into whole font lines and added to the position held when
				// focus began, then clamped to 0..maxListPosition.
				int linesDragged = dragDistance / fontHeight(5);

				listPosition = dragStartListPosition + linesDragged;

				if (listPosition < 0) {
					listPosition = 0;
					dragStartListPosition = 0;
				}

				if (listPosition > maxListPosition) {
					listPosition = maxListPosition;
					dragStartListPosition = maxListPosition;
				}
			}
		}



		// Keep cursorRow inside firstVisible .. firstVisible + visibleRowCount - 1.
		while (firstVisible > cursorRow)
			firstVisible--;

		while (firstVisible + visibleRowCount <= cursorRow)
			firstVisible++;

		updateCursor();
		updateMoveAnimation();

		repaintNeeded = true;

		return true;

	}

	private static boolean hitTestTouch() {
		int x = pointerX;
		int y = pointerY;
		// Only taps between the list top and screenHeight - 34 - screenHeight / 8 can hit a row.
		if (x >= 0 && x < screenWidth && y >= getContentTop() && y < screenHeight - 34 - (screenHeight >> 3)) {
			int rowHeight = fontHeight(5) + 6;

			if (screenKind == 5) {
				rowHeight = fontHeight(5) + 6;
			}

			if (y + rowHeight < getContentTop())
				return false;

			int listHeight = rowCount * rowHeight;

			// a short list is drawn vertically centred
			if (listHeight < screenHeight - 34 - (screenHeight >> 3) - getContentTop())
				y -= ((screenHeight - 34 - (screenHeight >> 3) - getContentTop()) >> 1) - (listHeight >> 1);

			// menuScroll holds the scroll offset with 10 fraction bits; >> 10 turns it back into
			// pixels.
			int listY = y + (menuScroll >> 10);

			int row = (listY - getContentTop()) / rowHeight;

			if (row >= 0 && row < rowCount && listY - getContentTop() > 0) {
				// Only rows whose third item field is 0 can take the cursor.
				if (packedData[2500 + (rowItemIds[row] << 2) + 2] == 0) {
					cursorRow = row;

					if (packedData[2500 + (rowItemIds[row] << 2) + 0] == 5 && rowItemIds[row] == 8)
					{

						if (isKeyHeld(57)) {
							int labelWidth, sliderX;

							labelWidth = textWidth(5,
									(new StringBuffer()).append(labels[packedData[2500 + (rowItemIds[row] << 2) + 3]]).append(" : ").toString());

							// The label and a slider getGaugeWidth() wide are centred together;
							// sliderX is the slider's left edge.
							sliderX = (screenWidth >> 1) - ((labelWidth + getGaugeWidth()) >> 1) + labelWidth;

							int volume = options[2];

							if ((pointerX) >= (sliderX - labelWidth) && (pointerX) < sliderX)
								volume = 0;
							else if ((pointerX) >= sliderX && (pointerX) < sliderX + getGaugeWidth())
								volume = ((pointerX - sliderX) * 8 / getGaugeWidth() + 1) << 3;

							if (volume != options[2]) {
								options[2] = (byte) volume;
								changeSetting(0, 0);
								// then as a slider step: sound, save and music
								runAction(rowItemIds[row], 0);

							}
						}
						// A slider row never counts as a selection, so tapping it only changes the
						// value.
						return false;
					}
					return true;
				}

			}
		}
		return false;
	}

	private static boolean confirmAction(int id) {

		setClipRect(0, 0, screenWidth, screenHeight);

		// Returns true, meaning the caller may act now, when a dialog is already open or the
		// item's second field is not 1. Otherwise it opens the confirmation and returns false, so
		// the action waits.
		if (dialogOpen == true || packedData[2500 + (id << 2) + 1] != 1)
			return true;

		dialogOpen = true;

		confirmActionId = id;
		savedScrollMode = scrollMode;
		String message;
		switch (id) {
		case 11:
			message = labels[52];
			break;
		case 5:
			message = labels[50];
			break;
		case 13:
			message = labels[51];
			break;
		case 7:
			message = labels[53];
			break;
		case 29:
			message = labels[54];
			break;
		default:
			message = null;
		}

		confirmText = message;

		if (message == null) {
			confirmText = replacePlaceholder(labels[4], labels[packedData[2500 + (id << 2) + 3]], 1);
		}

		layoutText(5, (new StringBuffer("\026")).append(confirmText).toString(), screenWidth >> 4, getContentTop(), screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
				screenHeight - 34 - (screenHeight >> 3) - getContentTop(), 5, 5, 15,
				false);

		setScrollMode(-1, false);
		cursorPos = 0;

		return false;

	}

	// Applies the sound option: off stops the music and every sound; on sets the volume (a stored
	// 0 becomes 32, as when sound is enabled at start) and loads the sound groups requested while
	// it was off.
	private static void refreshSound() {
		if (options[0] == 0) {
			stopAllMusic();
			return;
		}
		if (options[2] == 0)
			options[2] = 32;
		setVolume(options[2]);
		loadSounds();
	}

	private static void runAction(int id, int action) {

		// Items are four shorts from 2500: type, parameter, a field that must be 0 for a row to be
		// picked, and a label index. Type 1 pushes screen parameter, 4 toggles options[parameter], 5 steps a
		// slider, and 2 and 3 run the id-specific actions below after any confirmation.
		int type = packedData[2500 + (id << 2) + 0];
		int parameter = packedData[2500 + (id << 2) + 1];



		if (action == 1 && id == 17)
			openUrlAndExit();

		if (type == 1 && action == 1)
			pushScreen(parameter);

		if (type == 4 && action == 1) {
			// Flips the option between 0 and 1.
			options[parameter] = (byte) (1 - options[parameter]);

			saveOptions();
			if (parameter == 0)
				refreshSound();

			if (parameter == 1 && options[1] != 0) {
				vibrate(300);
			}

			applyOption(parameter);
		}

		if (type == 5) {

			if (action == 1)
				changeSetting(parameter, 100);

			if (action == 2)
				changeSetting(parameter, 1);

			if (action == 3) {
				changeSetting(parameter, -1);
			}

			if (parameter == 0 && options[parameter] == 0)
				refreshSound();

			saveOptions();
			applyOption(parameter);

		}

		if (type == 2 && action == 1) {
			if (confirmAction(id)) {

				if (id == 12) {
					menuExitRequested = true;
				}

				if (id == 5)
					destroyMidlet();

				if (id == 14)
					popScreen();

				if (id == 15) {
					// The confirm item runs the pending action again while dialogOpen is still
					// true, so confirmAction returns true at once and the action executes instead of
					// opening a second dialog. dialogOpen is cleared only afterwards.
					runAction(confirmActionId, 1);
					dialogOpen = false;
					setScrollMode(savedScrollMode, false);
				}

				if (id == 16) {
					dialogOpen = false;
					setScrollMode(savedScrollMode, false);
				}

				if (id == 11)
					clearAllRecords();
				if (id == 7)
					resetAllScores();

				if (id == 9) {

					// A stored 0 becomes 32, so enabling sound never sets volume 0.
					options[2] = savedOption;
					if (options[2] == 0)
						options[2] = 32;
					options[0] = 1;
					setVolume(options[2]);
					loadSounds();
				}

			}
		}

		if (type == 3 && action == 1) {
			if (confirmAction(id)) {
				hintVisible = false;
				hintItem = -1;

				if (id == 2) {
					updateListTop(1);
					pushScreen(1);
				}

				if (id == 32) {
					// Cycles 5, 6, 7, then back to 5.
					int nextValue = options[4] + 1;
					if (nextValue > 7)
						nextValue = 5;
					options[4] = (byte) nextValue;
					saveOptions();
				}

				if (id == 13) {
					saveStageState();
					menuExitRequested = true;
					fullScreenWait = true;
					leavingGame = true;
				}

				if (id == 11) {
					resetCounters();
					resetBonus();
					clearAllStages();
					saveGameData(false);
					resetAllScores();
				}

				if (id == 12) {
					if (!musicOn)
						playRandomMusic();
					if (!dialogModal)
						setScrollMode(0, true);
					menuExitRequested = true;
				}

				if (id == 33) {

					if (!musicOn)
						playRandomMusic();
					leaveScreen();

					menuExitRequested = true;
				}

				if (id == 29)
					startGame();

				if (id == 1)
					pushScreen(7);

				if (id == 30) {
					menuMode = 2;
					setFlags(true);
					stopAllMusic();
					fullScreenWait = true;
					menuExitRequested = true;
				}

				if (id == 6)
				{
					pushScreen(19);
				}

				if (id == 18) {
					difficulty = 0;
					menuMode = 1;

					if (slots[0].saved) {

						packedData[2618] = 0;
						packedData[2622] = 0;
						setScriptValue(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (id == 19) {
					difficulty = 1;
					menuMode = 1;

					if (slots[1].saved) {

						packedData[2618] = 0;
						packedData[2622] = 0;
						setScriptValue(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (id == 20) {
					difficulty = 2;
					menuMode = 1;

					if (slots[2].saved) {
						packedData[2618] = 0;
						packedData[2622] = 0;
						setScriptValue(29, 3, 1);
						pushScreen(18);
					} else
						startGame();
				}

				if (id == 21) {
					difficulty = 3;
					menuMode = 1;

					if (slots[3].saved) {
						packedData[2618] = 0;
						packedData[2622] = 0;
						setScriptValue(29, 3, 1);
						pushScreen(18);
					}

					else
						startGame();
				}

				if (id == 22) {

					difficulty = 4;
					menuMode = 1;
					updateDate();
					setScriptValue(29, 3, 0);

					boolean canPlay = true;

					if (slots[4].saved) {

						updateDate();

						int sameDay = 0;
						// On the same day, a completed slot blocks play, while an unfinished one
						// resumes with menuMode 2.
						if (slots[4].day == dayNumber) {
							sameDay = 1;
						}

						// the daily game can be played once per day
						if (slots[4].completed && sameDay != 0) {

							canPlay = false;

						} else if (sameDay != 0)
							menuMode = 2;
					}

					if (canPlay) {
						startGame();
					} else {
						pushScreen(20);
					}

				}

				if (id == 31)
				{
					// A gameMode of -1 falls back to difficulty to pick the screen.
					switch (difficulty == -1 ? gameMode : difficulty)
					{
					case 0:
						pushScreen(13);
						break;
					case 1:
						pushScreen(14);
						break;
					case 2:
						pushScreen(15);
						break;
					case 3:
						pushScreen(16);
						break;
					case 4:
						pushScreen(17);
						break;
					}

				}

			}
		}
	}

	private static void handleKeyInput(int key) {

		if (screenKind == 2 && matchesKey(key, 131084) == false && screenDepth >= 0)
		{
			// A tap in the 36 by 34 pixel bottom-right corner leaves the list.
			if (matchesKey(key, 57) && ((pointerY > screenHeight - 34 && pointerX > screenWidth - 36) == true))
			{
				resetKeyState();
				leaveScreen();
			}
		}

		if (!scrolling
				&& matchesKey(key, 57)) {

			if (scrollMode == 0 && (screenKind == 0 || screenKind == 5) && screenKind != 2) {

				// Taps on the top or bottom list edge become a full press and release of keys 58
				// and 59, and end the handling.
				if (isPointerOnUpArrow()) {
					instance.keyPressed(58);
					instance.keyReleased(58);
					return;
				}

				if (isPointerOnDownArrow()) {
					instance.keyPressed(59);
					instance.keyReleased(59);
					return;
				}
			}

			// taps on the soft-key bar at the bottom of the screen
			if (pointerY > screenHeight - 34 && (hitTestTouch() == false || dialogOpen == true)) {

				boolean listWithoutDialog = (dialogOpen == false && (screenKind == 0 || screenKind == 5));

				// The left soft key is the 36-pixel corner; it is ignored on a list screen with no
				// dialog open.
				if (pointerX < 36 && listWithoutDialog == false)
					instance.keyPressed(62);

				if (pointerX >= screenWidth - 36)
					instance.keyPressed(63);

				if (scrollMode == 0 && screenKind != 2) {

					if (pointerOnSide(1))
						instance.keyPressed(61);

					if (pointerOnSide(0))
						instance.keyPressed(60);
				}

			} else {

				if (pointerOnSide(1))
					instance.keyPressed(61);
				else if (pointerOnSide(0))
					instance.keyPressed(60);
				else if (dialogOpen == false && (screenKind == 0 || screenKind == 5)) {

					if (hitTestTouch()) {

						// A tap on a selectable row acts as the select key, the same code the
						// intro sends when it ends.
						instance.keyPressed(packedData[10] - 10);

						return;
					}

				}
			}

			if (screenKind == 4) {
				instance.keyPressed(packedData[10] - 10);
			}

		}

		// Cleared after every key so the next touch starts fresh; a tap that ended a scroll
		// skipped all handling above.
		scrolling = false;

	}

    /**
     * Rebuilds rows, scroll and cursor for the screen on top of the screen stack; the item
     * table at 2500 holds four shorts per item: kind, options index, flag, label index.
     */
    private static void layoutMenuScreen() {
        int screenId = screenStack[screenDepth];
        // screen table entry: type, extra value, entry count, then the entries
        short entry = packedData[2477 + screenId];
        screenKind = packedData[2355 + entry];
        screenTitleLabel = packedData[2355 + entry + 1];
        rowCount = 0;
        firstVisible = 0;
        setScrollMode(0, false);
        int rowStep = fontHeight(5) + 6;
        if (screenKind == 5) {
            rowStep = fontHeight(5) + 6;
        }
        // Number of whole rows that fit between the list top and the soft-key bar plus the bottom
        // eighth: screenHeight 320, top 60 and step 20 give (320 - 34 - 40 - 60) / 20 = 9 rows.
        visibleRowCount = (screenHeight - 34 - (screenHeight >> 3) - getContentTop()) / rowStep;
        scrollAnchor = 0;
        menuScroll = 0;
        scrolling = false;
        if (cursorRow >= visibleRowCount) {
            int step = fontHeight(5) + 6;
            if (screenKind == 5) {
                step = fontHeight(5) + 6;
            }
            // Scroll offset in 1/1024 px that puts the cursor row on the last visible line: cursor
            // row 12 with 9 visible rows of 20 px gives 4 * 20 << 10.
            menuScroll = (cursorRow - visibleRowCount + 1) * step << 10;
        }
        while (firstVisible > cursorRow) {
            --firstVisible;
        }
        // Slide the window until the cursor row falls inside [firstVisible, firstVisible +
        // visibleRowCount).
        while (firstVisible + visibleRowCount <= cursorRow) {
            ++firstVisible;
        }
        visibleRowCount = (screenHeight - 34 - (screenHeight >> 3) - getContentTop()) / (fontHeight(5) + 6);
        if ((screenId == 0 || screenId == 19) && !resumeSavedGame) {
            playMusic(4, false, true);
        }
        updateListTop(screenId);
        if (screenKind == 0 || screenKind == 5) {
            int bestRow = -1;
            // Empty slots (-1) and items whose flag is 2 are left out; rowItemIds has 9 slots, so a
            // screen may show at most 9 rows.
            for (int k = 3; k < packedData[2355 + entry + 2] + 3; ++k) {
                short item;
                if ((item = packedData[2355 + entry + k]) == -1 || packedData[2500 + (item << 2) + 2] == 2) continue;
                rowItemIds[rowCount] = item;
                if (bestRow == -1 && packedData[2500 + (item << 2) + 2] == 0) {
                    bestRow = rowCount;
                }
                ++rowCount;
            }
            // If the restored cursor lands on a row whose flag is not 0, move it to the first
            // flag-0 row; with no such row the cursor stays where it was.
            if (packedData[2500 + (rowItemIds[cursorRow] << 2) + 2] != 0 && bestRow > -1) {
                cursorRow = bestRow;
            }
        } else if (screenKind == 1) {
            String text = "";
            short kind = packedData[2355 + entry + 2];
            short arg = packedData[2355 + entry + 3];
            switch (kind) {
                case 1: {
                    text = labels[arg];
                    if (screenId != 3) break;
                    text = text + "\n\n" + labels[134];
                    break;
                }
                case 2: {
                    // Only record numbers below 256 produce text; larger ones leave the text
                    // empty.
                    if (arg >= 256) break;
                    text = buildScoreText(arg);
                    break;
                }
            }
            layoutText(5, text, screenWidth >> 4, getContentTop(), screenWidth - (screenWidth >> 4) - (screenWidth >> 4), screenHeight - 34 - (screenHeight >> 3) - getContentTop(), 0, 0, 15, false);
            setScrollMode(-1, false);
            // A text screen counts as a single row with no selection.
            listPosition = 0;
            ++rowCount;
        } else if (screenKind == 2) {
            resetUi();
            updateListTop(screenId);
            switch (screenId) {
                case 19: {
                    carouselSettled = false;
                    carouselShown = true;
                    idleTimer = 0;
                    showHighScorePage(carouselPage);
                    carouselSize = 5;
                    int n = 0;
                    gameOver3 = false;
                    // The sprite area runs from screenHeight/16 + screenHeight/8 down to the
                    // bottom eighth above the soft-key bar; at height 320 that is y 60, height
                    // 186.
                    addSlider(n, carouselSize, carouselSize > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    // -1 means no pending frame; otherwise it is applied once to widget 0 and then
                    // cleared.
                    if (pendingCommand == -1) break;
                    setItemValue(findItem(0), pendingCommand);
                    pendingCommand = -1;
                    break;
                }
                case 21: {
                    carouselSettled = false;
                    carouselShown = true;
                    idleTimer = 0;
                    carouselPage = 0;
                    carouselSize = 20;
                    showAchievementPage(shownPage);
                    int n = 0;
                    gameOver3 = false;
                    addSlider(n, carouselSize, carouselSize > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    break;
                }
                case 22: {
                    carouselSettled = false;
                    carouselShown = true;
                    idleTimer = 0;
                    carouselPage = 0;
                    showStatsPage(shownPage);
                    carouselSize = 11;
                    int n = 0;
                    gameOver3 = false;
                    addSlider(n, carouselSize, carouselSize > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    break;
                }
            }
            // Only multi-item panels get left and right arrow widgets 1 and 2; a single-item panel
            // instead hides and disables widget 0.
            if (carouselSize > 1) {
                enableKeyFocus(0);
                addButton(1, null, 6, 3, screenWidth >> 3, screenHeight / 4, 150, 150);
                addButton(2, null, 6, 3, screenWidth - (screenWidth >> 3), screenHeight / 4, 150, 150);
                raiseItem(1);
                raiseItem(2);
            } else {
                int id = findItem(0);
                if (id != -1) {
                    items[id].visible = false;
                    items[id].enabled = false;
                }
            }
        }
        updateCursor();
    }

    /**
     * Stores the current cursor row for the level being left before pushing; screenStack has 5
     * slots, so at most 5 nested levels.
     */
    private static void pushScreen(int screenId) {
        if (screenDepth >= 0) {
            savedCursorRows[screenDepth] = cursorRow;
        }
        ++screenDepth;
        screenStack[screenDepth] = screenId;
        cursorRow = 0;
        layoutMenuScreen();
    }

    /**
     * Needs screenDepth above 0; the cursor row saved by pushScreen is restored.
     */
    private static void popScreen() {
        --screenDepth;
        cursorRow = savedCursorRows[screenDepth];
        layoutMenuScreen();
    }

    /**
     * Position of value within the screen's entry list, or -1 when it is absent.
     */
    private static int indexOfValue(int screenId, int value) {
        short entry = packedData[2477 + screenId];
        for (int i = 0; i < packedData[2355 + entry + 2]; ++i) {
            if (packedData[2355 + entry + 3 + i] != value) continue;
            return i;
        }
        return -1;
    }

    /**
     * Row pitch for list screens (states 0 and 5), 0 for every other state.
     */
    private static int itemSpacing() {
        if (screenKind == 0 || screenKind == 5) {
            int spacing = fontHeight(5) + 6;
            if (screenKind == 5) {
                spacing = fontHeight(5) + 6;
            }
            return spacing;
        }
        return 0;
    }

    /**
     * side selects 0 left arrow, 1 right arrow, 2 up, 3 down; each is true only while the pointer
     * is over that zone.
     */
    private static boolean pointerOnSide(int side) {
        boolean leftHit = false;
        boolean rightHit = false;
        boolean upHit = false;
        boolean downHit = false;
        if (screenTitleLabel != -1) {
            int kind = rowItemIds[cursorRow];
            short itemType = packedData[2500 + (kind << 2)];
            if (pointerY <= screenHeight - 34 && (itemType == 5 || itemType == 6)) {
                int labelWidth = textWidth(5, labels[packedData[2500 + ((kind << 2) + 3)]] + (itemType == 5 ? " : " : ""));
                int valueWidth = 1;
                if (itemType == 5) {
                    valueWidth = getGaugeWidth();
                }
                int halfWidth = (labelWidth + valueWidth + 2 + (screenWidth >> 6)) >> 1;
                // A left-arrow hit is a band one half font height wide just left of the centred
                // label and value block; the pointerX < half-font-height test also catches an arrow that
                // drawFrame pushed against the left screen edge.
                if ((pointerX < (screenWidth >> 1) - halfWidth || pointerX < fontHeight(5) + 1 >> 1) && pointerX >= (screenWidth >> 1) - halfWidth - (fontHeight(5) + 1 >> 1)) {
                    leftHit = true;
                }
                if ((pointerX > (screenWidth >> 1) + halfWidth || pointerX > screenWidth - (fontHeight(5) + 1 >> 1)) && pointerX <= (screenWidth >> 1) + halfWidth + (fontHeight(5) + 1 >> 1)) {
                    rightHit = true;
                }
            }
        }
        if (pointerY > screenHeight - 34) {
            if (pointerX > (screenWidth >> 1) - (fontHeight(5) >> 1) && pointerX < (screenWidth >> 1) + (fontHeight(5) >> 1)) {
                // The + binds before >>, so this is (2 * screenHeight - 34) / 2, the middle of the
                // 34 px soft-key bar; with screenHeight 320 that is 303, splitting the bar into an
                // upper "up" half and a lower "down" half.
                upHit = pointerY < screenHeight + (screenHeight - 34) >> 1;
                downHit = pointerY > screenHeight + (screenHeight - 34) >> 1;
            }
        }
        if (side == 0 && leftHit) {
            return true;
        }
        if (side == 1 && rightHit) {
            return true;
        }
        if (side == 2 && upHit) {
            return true;
        }
        if (side == 3 && downHit) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the application only when opening the URL from the application property reports
     * success.
     */
    private static void openUrlAndExit() {
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    /**
     * cursorY is the top of the cursor row on screen, or -1 when no list cursor is shown; short
     * lists are centred exactly as drawFrame centres them.
     */
    private static void updateCursor() {
        if (screenKind == 0 || screenKind == 5) {
            int spacing = fontHeight(5) + 6;
            if (screenKind == 5) {
                spacing = fontHeight(5) + 6;
            }
            cursorRowY = getContentTop() + ((cursorRow - firstVisible) * spacing);
            int listHeight;
            if ((listHeight = rowCount * spacing) < screenHeight - 34 - (screenHeight >> 3) - getContentTop()) {
                cursorRowY += ((screenHeight - 34 - (screenHeight >> 3) - getContentTop() - listHeight) >> 1);
            }
        } else {
            cursorRowY = -1;
        }
        if (dialogOpen) {
            cursorRowY = -1;
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (loading) {
            return;
        }
        if (loaded) {
            int mode = screenKind == 2 ? 1 : 0;
            // Vertical arrow positions come from animated bounds in 1/2048 px on list screens, or
            // from the fixed panel bounds when screenKind is 2.
            int topY = mode == 0 ? (menuPanelTop >> 11) : (screenHeight >> 4) + (screenHeight >> 3);
            int bottomY = mode == 0 ? (menuPanelBottom >> 11) : (screenHeight - 34 - (screenHeight >> 3));
            if (gameInProgress) {
                topY -= 10;
                bottomY += 15;
            }
            // The mask keeps the index in 0..511, so sineTable needs at least 512 entries; an
            // entry of 0 gives an offset of 256 * 5 >> 9 = 2 px.
            int offset = (256 + sineTable[clockMs * 1000 >> 10 & 0x1FF]) * 5 >> 9;
            if (showUp) {
                drawFrame(13, screenWidth >> 1, topY - offset - 5, 3, 3);
            }
            if (showDown) {
                drawFrame(13, screenWidth >> 1, bottomY + offset + 5, 3, 1);
            }
        }
    }

    private static void drawSoftKeys(int left, int right) {
        if (loading) {
            return;
        }
        // A key handled here suppresses that soft-key label.
        if (drawSoftKeyIcon(true, left)) {
            left = -1;
        }
        if (drawSoftKeyIcon(false, right)) {
            right = -1;
        }
        boolean leftHover = false;
        boolean rightHover = false;
        if (pointerY > screenHeight - 34 && pointerY < screenHeight) {
            // Each soft key's hit zone is 36 px wide at its screen edge inside the bottom bar.
            if (pointerX < 36) {
                leftHover = true;
            }
            if (pointerX > screenWidth - 36) {
                rightHover = true;
            }
        }
        graphics.setColor(0xAAAAAA);
        if (leftHover) {
            // 16777056 is 0xFFFF60, the highlight colour used for hover and the cursor row.
            graphics.setColor(16777056);
        }
        if (left != -1) {
            // Anchors 36 and 40 match Graphics BOTTOM|LEFT and BOTTOM|RIGHT, keeping the labels at
            // the bottom edges.
            drawText(3, labels[left], screenWidth >> 6, screenHeight - 1, 36);
        }
        graphics.setColor(0xAAAAAA);
        if (rightHover) {
            graphics.setColor(16777056);
        }
        if (right != -1) {
            drawText(3, labels[right], screenWidth - (screenWidth >> 6), screenHeight - 1, 40);
        }
    }

    /**
     * An open dialog is drawn instead of everything else, then the introActive screen, then the
     * list, text or panel screen for screenKind.
     */
    private static void paintMenu() {
        GameScreen.setClipRect(0, 0, screenWidth, screenHeight);
        if (dialogOpen) {
            drawMenuPanel();
            graphics.setColor(0xFFFFFF);
            drawTextLayout(5, textX, textY, scrollPosition >> 10);
            boolean up = false;
            if (currentLine > 0 || scrollPosition > 0) {
                up = true;
            }
            boolean down = false;
            if (currentLine < scrollableLineCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            drawScreenTitle();
            return;
        }
        if (introActive) {
            if (!resumeSavedGame) {
                drawGradientBackground();
                // Phase 0..7 is folded into a triangle wave 0,1,2,3,3,2,1,0, so for example 4
                // becomes 3 and 7 becomes 0, selecting sprite frames 846..849 and 850..853 without
                // a jump.
                int dx = (animFrame * 6 >> 10) & 7;
                int dy = (animFrame * 7 >> 10) & 7;
                if (dx >= 4) {
                    dx = 7 - dx;
                }
                if (dy >= 4) {
                    dy = 7 - dy;
                }
                int py = dropY >> 10;
                // Both terms are 1/1024 px fixed point: the result is dropRestY plus half its
                // distance from dropY, so with dropY 100 px and dropRestY 200 px this gives
                // 250.
                int ty = dropRestY + (dropRestY - dropY >> 1) >> 10;
                // The panel covers 208/256 of each dimension and is centred: width 240 gives 195
                // and x 22.
                int w = screenWidth * 208 >> 8;
                int h = screenHeight * 208 >> 8;
                int x = screenWidth - w >> 1;
                int yy = screenHeight - h >> 1;
                drawFramedBox(x, yy, w, h);
                // Clip to the panel so the sprites cannot draw outside it; the full-screen clip is
                // restored afterwards.
                GameScreen.setClipRect(x, yy, w, h);
                drawFrame(854, screenWidth >> 1, ty + 43, 17, 0);
                drawFrame(846 + dx, screenWidth >> 1, py, 24, 0);
                drawFrame(850 + dy, screenWidth >> 1, py, 20, 0);
                if (sequenceStep > 0) {
                    drawFrame(iconIds[iconIndex], iconX, iconY, 3, 0);
                }
                GameScreen.setClipRect(0, 0, screenWidth, screenHeight);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            drawSoftKeys(131, -1);
            return;
        }
        hasLayout = true;
        drawMenuPanel();
        // menuScroll holds the scroll offset in 1/1024 pixel units
        int y = getContentTop() - (menuScroll >> 10);
        // Right soft key: label 6 inside nested screens, otherwise 9 with a game in progress or 8.
        int rightSoftKey = screenDepth > 0 ? 6 : (gameInProgress ? 9 : 8);
        switch (screenKind) {
            case 0: {
                // The current clip is copied before narrowing it to the list area and put back
                // after the rows.
                int savedX = clipX;
                int savedY = clipY;
                int savedW = clipWidth;
                int savedH = clipHeight;
                GameScreen.setClipRect(0, getContentTop(), screenWidth, screenHeight - 34 - (screenHeight >> 3) - getContentTop() + 1);
                int total;
                // When every row fits, the block is centred vertically instead of starting at the
                // top.
                if ((total = rowCount * (fontHeight(5) + 6)) < screenHeight - 34 - (screenHeight >> 3) - getContentTop()) {
                    y = getContentTop() + (screenHeight - 34 - (screenHeight >> 3) - getContentTop() >> 1) - (total >> 1);
                }
                for (int row = 0; row < rowCount; ++row) {
                    int base = rowItemIds[row] << 2;
                    short kind = packedData[2500 + base];
                    short valueIdx = packedData[2500 + base + 1];
                    short flag = packedData[2500 + base + 2];
                    short labelIdx = packedData[2500 + base + 3];
                    String text = labels[labelIdx];
                    int color = 0xFFFFFF;
                    if (kind == 4) {
                        String prefix = text + " : ";
                        text = options[valueIdx] == 1 ? prefix + labels[10] : prefix + labels[11];
                    }
                    int textX = screenWidth >> 1;
                    if (kind == 5) {
                        text = text + " : ";
                        // The text and the gauge are centred together as one block of labelWidth + default
                        // width, the gauge starting right after the text: at width 240 with labelWidth 60
                        // and a gauge width of 80, the gauge starts at 110 and the text centre is
                        // at 80.
                        int labelWidth = textWidth(5, text);
                        int gauge = (screenWidth >> 1) - ((labelWidth + getGaugeWidth()) >> 1) + labelWidth;
                        textX = gauge - (labelWidth >> 1);
                        // Item value index 0 reads options[2] instead, the same substitution
                        // state 5 makes.
                        if (valueIdx == 0) {
                            getGaugeWidth();
                            fontHeight(5);
                            drawBarGauge(gauge, y + 3, options[2]);
                        } else {
                            getGaugeWidth();
                            fontHeight(5);
                            drawBarGauge(gauge, y, options[valueIdx]);
                        }
                    }
                    // A greyed row (flag 1) stays grey even under the cursor.
                    if (flag == 1) {
                        color = 0x555555;
                    } else if (row == cursorRow) {
                        color = 16777056;
                    }
                    graphics.setColor(color);
                    drawText(5, text, textX, y + 3, 17);
                    if ((kind == 5 || kind == 6) && row == cursorRow) {
                        int labelWidth = textWidth(5, labels[packedData[2500 + ((base >> 2 << 2) + 3)]] + (kind == 5 ? " : " : ""));
                        int valueWidth = 1;
                        if (kind == 5) {
                            valueWidth = getGaugeWidth();
                        }
                        int blockWidth = labelWidth + valueWidth + 2 + (screenWidth >> 6);
                        int yy = y + 3;
                        if (!loading) {
                            int yc = yy + (fontHeight(5) >> 1);
                            int half = fontHeight(5) >> 1;
                            int halfWidth = blockWidth >> 1;
                            int left = (screenWidth >> 1) - halfWidth;
                            int right = (screenWidth >> 1) + halfWidth;
                            // Triangle width is half the font height rounded up to an odd number;
                            // when either arrow would leave the screen it is pinned to the edge
                            // and then drawn only while blinkState is set.
                            int arrowWidth = (half & 1) != 0 ? half : half + 1;
                            boolean clamped = false;
                            if (left - arrowWidth < 0) {
                                left = arrowWidth;
                                clamped = true;
                            }
                            if (right + arrowWidth >= screenWidth) {
                                right = screenWidth - arrowWidth;
                                clamped = true;
                            }
                            if (!clamped || blinkState) {
                                graphics.setColor(pointerOnSide(0) ? 16777056 : 0xFFFFFF);
                                fillTriangle(left - 1, yc - half, left - arrowWidth, yc, left - 1, yc + half);
                                graphics.setColor(pointerOnSide(1) ? 16777056 : 0xFFFFFF);
                                fillTriangle(right + 1, yc - half, right + arrowWidth, yc, right + 1, yc + half);
                            }
                        }
                    }
                    y += fontHeight(5) + 6;
                }
                GameScreen.setClipRect(savedX, savedY, savedW, savedH);
                boolean up = false;
                if (menuScroll > 0) {
                    up = true;
                }
                boolean down = false;
                // Down arrow while the offset is below the largest scroll, (rowCount - visible
                // rows) * row pitch in 1/1024 px.
                if (menuScroll < ((rowCount - visibleRowCount) * itemSpacing() << 10) - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightSoftKey);
                break;
            }
            case 1: {
                graphics.setColor(0xFFFFFF);
                drawTextLayout(5, screenWidth >> 4, boxY, scrollPosition >> 10);
                boolean up = false;
                if (currentLine > 0 || scrollPosition > 0) {
                    up = true;
                }
                boolean down = false;
                if (currentLine < scrollableLineCount - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightSoftKey);
                break;
            }
            case 2: {
                drawSoftKeys(-1, 6);
                break;
            }
            case 5: {
                int rowH = listRowHeight();
                int total;
                if ((total = rowCount * rowH) < screenHeight - 34 - (screenHeight >> 3) - getContentTop()) {
                    y = getContentTop() + (screenHeight - 34 - (screenHeight >> 3) - getContentTop() >> 1) - (total >> 1);
                }
                int savedX = clipX;
                int savedY = clipY;
                int savedW = clipWidth;
                int savedH = clipHeight;
                GameScreen.setClipRect(0, getContentTop(), screenWidth, screenHeight - 34 - (screenHeight >> 3) - getContentTop() + 1);
                for (int row = 0; row < rowCount; ++row) {
                    int itemId = rowItemIds[row] << 2 >> 2;
                    int rowY = y;
                    String label = labels[packedData[2500 + (itemId << 2) + 3]];
                    int textX = screenWidth >> 1;
                    // Item 32 shows the number in options[4] after its label.
                    if (itemId == 32) {
                        String prefix = label + ": ";
                        label = prefix + options[4];
                        drawText(5, label, textX, y + 3, 17);
                    } else {
                        switch (packedData[2500 + (itemId << 2)]) {
                            case 4: {
                                String prefix = label + ": ";
                                String value = options[packedData[2500 + (itemId << 2) + 1]] == 1 ? prefix + labels[10] : prefix + labels[11];
                                drawText(5, value, textX, y + 3, 17);
                                break;
                            }
                            case 5: {
                                String prefix = label + ": ";
                                short valueIdx = packedData[2500 + (itemId << 2) + 1];
                                if (valueIdx == 0) {
                                    valueIdx = 2;
                                }
                                int labelWidth = textWidth(5, prefix);
                                // Here the gauge width is a fixed 80 px when centring label and
                                // gauge together.
                                int left = (screenWidth >> 1) - (labelWidth + 80 >> 1);
                                int gauge = left + labelWidth;
                                listRowHeight();
                                drawBarGauge(gauge, rowY, options[valueIdx]);
                                drawText(5, prefix, left, y + 3, 20);
                                break;
                            }
                            default: {
                                drawText(5, label, textX, rowY + 3, 17);
                            }
                        }
                    }
                    y += listRowHeight();
                }
                GameScreen.setClipRect(savedX, savedY, savedW, savedH);
                boolean up = false;
                if (menuScroll > 0) {
                    up = true;
                }
                boolean down = false;
                if (menuScroll < ((rowCount - visibleRowCount) * itemSpacing() << 10) - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightSoftKey);
            }
        }
        drawScreenTitle();
    }

    // Draws the soft key icon for the given key in a bottom corner; returns false if the key has no icon.
    private static boolean drawSoftKeyIcon(boolean leftSide, int key)
    {
        int icon;
        if(loaded)
        {
            switch(key)
            {
                case 2:
                case 5:
                case 7:
                case 10:
                case 82:
                case 131:
                    icon = 17;
                    break;
                case 3:
                case 8:
                case 11:
                    icon = 16;
                    break;
                case 6:
                case 9:
                    icon = 15;
                    break;
                default:
                    icon = -1;
                    break;
            }
        }
        else
        {
            icon = -1;
        }

        if(icon == -1) return false;

        // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in Graphics anchor terms.
        int anchor = leftSide ? 36 : 40;

        int pressedIcon;
        switch(key)
        {
            case 2:
            case 5:
            case 7:
            case 82:
            case 131:
                pressedIcon = 20;
                break;
            case 3:
            case 8:
                pressedIcon = 19;
                break;
            case 6:
            case 9:
                pressedIcon = 18;
                break;
            default:
                pressedIcon = -1;
                break;
        }

        boolean touched = false;
        if(isKeyHeld(57))
        {
            int areaHeight = 34;
            int areaX = 0;
            // Masking with 0xd keeps the horizontal anchor bits and 0x32 the vertical ones. The
            // touch area is a 36 by 34 pixel box in the matching screen corner.
            if((anchor & 0xd) != 4)
            {
                areaX = screenWidth - 36;
            }

            int areaY = 0;
            if((anchor & 0x32) != 16)
            {
                areaY = screenHeight - areaHeight;
            }

            touched = pointerX >= areaX && pointerY >= areaY
                    && pointerX < areaX + 36 && pointerY < areaY + areaHeight;
        }

        int x = 5;
        if((anchor & 0xd) == 8)
        {
            x = screenWidth - 5;
        }

        // The pressed image is used only for keys that have one.
        drawFrame(touched && pressedIcon != -1 ? pressedIcon : icon, x, screenHeight - 5, anchor, 0);
        return true;
    }

    private static void changeSetting(int setting, int delta)
    {
        if(setting == 0)
        {
            byte previous = options[2];
            // A delta of exactly 100 toggles between silent and full volume.
            if(delta == 100)
            {
                if(options[2] > 0)
                {
                    options[2] = 0;
                }
                else
                {
                    options[2] = 64;
                }
            }
            else if(delta > 0)
            {
                // Volume runs from 0 to 64 in steps of 8. Stepping past 64 wraps to 0 and stepping
                // below 0 wraps to 64. The result always fits in a byte.
                if((options[2] += 8) > 64)
                {
                    options[2] = 0;
                }
            }
            else if(delta < 0 && (options[2] -= 8) < 0)
            {
                options[2] = 64;
            }

            // options[0] tracks whether the volume is nonzero.
            if(options[2] == 0)
            {
                options[0] = 0;
            }
            else
            {
                options[0] = 1;
                loadSounds();
            }

            // Only a change between silent and audible marks the settings dirty.
            if(options[2] == 0 && previous != 0 || options[2] != 0 && previous == 0)
            {
                applySoundChange(2);
            }

            setVolume(options[2]);
        }
    }

    // The sound went on or off with the volume (option 2): the options are saved and the menu
    // music follows the sound as it does after an option row.
    private static void applySoundChange(int option)
    {
        saveOptions();
        applyOption(0);
    }

    // Clamps a value to the item's range, or wraps it around when the item wraps.
    private static int clampValue(int index, int value)
    {
        boolean wraps = items[index].values[1] != 0;
        int count = items[index].values[0];
        // Non-wrapping values are clamped to 0..count-1.
        if(!wraps)
        {
            int clamped = 0;
            if(value >= 0)
            {
                if(value > count - 1)
                {
                    return count - 1;
                }
                clamped = value;
            }
            return clamped;
        }

        if(value >= 0)
        {
            return value % count;
        }
        // For a negative value this brings it into 0..count-1 without a negative remainder, which
        // Java's % would give. With count 5: -1 gives 4, -5 gives 0 and -6 gives 4. A count of
        // zero divides by zero, so wrapping items need a positive count.
        return value - count * ((value + 1) / count - 1);
    }

    private static int getRoundedValue(int id)
    {
        int index = findItem(id);
        // Adding 512 before shifting rounds to the nearest step. 1536 (1.5) gives 2 and 1535 gives
        // 1.
        return clampValue(index, getCurrentValue(index) + 512 >> 10);
    }

    private static int getFirstItemTarget(int id)
    {
        int index = findItem(0);
        return clampValue(index, items[index].values[2] + 512 >> 10);
    }

    private static int getTargetValue(int index)
    {
        // The arithmetic shift rounds toward negative infinity, so -512 gives -1.
        return items[index].values[2] >> 10;
    }

    // Values are fixed point with 10 fractional bits; while dragging, the value follows the pointer.
    private static int getCurrentValue(int index)
    {
        MenuItem item = items[index];
        if(item.pressed && dragMoved && item.values[12] == 0)
        {
            int delta;
            if(item.values[6] != 0)
            {
                delta = item.dragStartY - pointerY;
            }
            else
            {
                delta = item.dragStartX - pointerX;
            }

            // delta is the start position minus the current one, so moving the pointer up or left
            // raises the value. Dragging one full screen width changes it by values[10]; addSlider
            // sets that to 1024, one whole step.
            int value = item.values[5] + item.values[10] * delta / screenWidth;
            if(items[index].values[1] == 0)
            {
                // The largest in-range fixed-point value, one unit past the last step. With count
                // 4 it is 3073.
                int max = (items[index].values[0] << 10) - 1024 + 1;
                int overshoot = items[index].values[9];
                // Past either end the value is eased toward at most values[9] beyond the edge,
                // which addSlider sets to half a step. A long drag only stretches the value a
                // little further.
                if(value < 0)
                {
                    value = interpolate(0, -overshoot, -value, 1024);
                }
                else if(value > max)
                {
                    value = interpolate(max, max + overshoot, value - max, 1024);
                }
            }

            // Backdates the animation start by a full duration. Once the drag ends, the
            // interpolation on the last line is already finished and returns values[2]. The item
            // stays where the pointer left it until setItemValue starts a new animation.
            item.values[4] = clockMs - item.values[3];
            item.values[2] = value;
            return value;
        }

        return interpolate(item.values[5], item.values[2], clockMs - item.values[4], item.values[3]);
    }

    private static void setItemValue(int index, int value)
    {
        if(items[index].values[1] == 0)
        {
            // Only non-wrapping items are clamped here. A wrapping target can leave 0..count-1, so
            // the animation can run past the edge, and clampValue brings it back when it is read.
            int clamped = 0;
            if(value >= 0)
            {
                clamped = value > items[index].values[0] - 1 ? items[index].values[0] - 1 : value;
            }
            value = clamped;
        }

        // This must run before values[2] is overwritten, because getCurrentValue reads it as the
        // end point. The animation then restarts from wherever the item currently is, without a
        // jump.
        items[index].values[5] = getCurrentValue(index);
        items[index].values[2] = value << 10;
        items[index].values[4] = clockMs;
    }

    private static void decrementItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            // Steps from the target rather than the animated value, so repeated presses during an
            // animation add up.
            setItemValue(index, getTargetValue(index) - 1);
        }
    }

    private static void incrementItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            setItemValue(index, getTargetValue(index) + 1);
        }
    }

    private static void addSlider(int id, int count, boolean wrap, boolean vertical, int x,
            int offsetX, int offsetY, int y, int width, int height)
    {
        MenuItem item = new MenuItem();
        item.type = 1;
        item.id = 0;
        item.x = 0;
        item.y = y;
        item.width = width;
        item.height = height;
        item.text = "";
        item.mode = 1;
        item.flags = 5;
        item.horizontal = true;
        item.vertical = false;
        item.values = new int[14];
        item.values[0] = count;
        item.values[1] = wrap ? 1 : 0;
        item.values[2] = 0;
        item.values[5] = 0;
        item.values[8] = 0;
        // values layout: [0] step count, [1] wrap flag, [2] target and [5] start (both fixed
        // point), [3] animation duration, [4] animation start time, [6] vertical axis, [9]
        // overshoot, [10] drag scale, [12] nonzero blocks dragging.
        item.values[3] = 500;
        item.values[4] = 0;
        item.values[6] = 0;
        item.values[7] = 1024;
        item.values[10] = 1024;
        item.values[9] = 512;
        item.values[12] = 0;
        item.values[11] = 1;
        item.values[13] = 512;
        addItem(item, 20, false);
        // addItem copied the values, so the template's array is not needed any more.
        item.values = null;
    }

    // Phase 2 runs phase 0 first and then phase 1.
    private static void performAction(int index, int action, int phase)
    {
        if(index == -1) return;

        // Actions do their work only in phase 0. Phase 2 runs phase 0 and then carries on as phase
        // 1.
        if(phase == 2)
        {
            performAction(index, action, 0);
            phase = 1;
        }

        switch(action)
        {
            case 0:
                if(phase == 0)
                {
                    setWidgetState(index, 1, true);
                }
                return;
            case 1:
                if(phase == 0)
                {
                    decrementItem(items[index].id);
                }
                return;
            case 2:
                if(phase == 0)
                {
                    incrementItem(items[index].id);
                }
                return;
            default:
                return;
        }
    }

    private static void activateItem(int index)
    {
        if(items[index].enabled)
        {
            setFocus(index);
        }
    }

    // The focus was just shown: every widget is drawn again, on a full-screen repaint.
    private static void refreshMenu()
    {
        for(int k = 0; k < itemCount; k++)
        {
            items[k].redraw = true;
        }
        fullRepaint = true;
    }

    private static void setMenuActive(boolean active)
    {
        if(focusShown != active)
        {
            focusShown = active;
            if(active && itemCount > 0)
            {
                refreshMenu();
                // When the menu opens with nothing focused, item 0 is selected if it exists.
                if(focusedWidget == -1)
                {
                    int index = findItem(0);
                    if(index != -1)
                    {
                        activateItem(index);
                    }
                }
            }
        }
    }

    private static int getScreenX(int index)
    {
        int x = widgetBaseX(index);
        // The mask clears bits 24 to 27 of the index before it is used.
        if(!items[index & 0xf0ffffff].pinned)
        {
            return x;
        }
        // Pinned items are pushed outward. Those in the left half of the view move left by
        // pinnedLeftOffset, the others move right by pinnedRightOffset.
        if(x < viewX + (viewWidth >> 1))
        {
            return x - pinnedLeftOffset;
        }
        return x + pinnedRightOffset;
    }

    private static int getScreenY(int index)
    {
        int y = widgetBaseY(index);
        if(!items[index & 0xf0ffffff].pinned)
        {
            return y;
        }
        // Same rule vertically: the top half moves up by pinnedTopOffset and the bottom half moves
        // down by pinnedBottomOffset.
        if(y < viewY + (viewHeight >> 1))
        {
            return y - pinnedTopOffset;
        }
        return y + pinnedBottomOffset;
    }

    // Compares how close the centres of two candidates are to the reference along the main axis.
    private static int compareDistance(int pos, int size, int posA, int sizeA, int posB, int sizeB, int unusedAxis,
            int crossPos, int crossSize, int crossPosA, int crossSizeA, int crossPosB, int crossSizeB)
    {
        int offsetA = pos + (size >> 1) - (posA + (sizeA >> 1));
        int distA = offsetA < 0 ? -offsetA : offsetA;
        int offsetB = pos + (size >> 1) - (posB + (sizeB >> 1));
        int distB = offsetB < 0 ? -offsetB : offsetB;
        int crossOffsetA = crossPos + (crossSize >> 1) - (crossPosA + (crossSizeA >> 1));
        int crossDistA = crossOffsetA < 0 ? -crossOffsetA : crossOffsetA;
        int crossOffsetB = crossPos + (crossSize >> 1) - (crossPosB + (crossSizeB >> 1));
        int crossDistB = crossOffsetB < 0 ? -crossOffsetB : crossOffsetB;
        // The weight is distance over squared distance, scaled by 65536. It favours candidates in
        // line with the reference. At distance 10 with no cross offset the weight is 6553; with a
        // cross offset of 10 it drops to 3276. A higher weight wins, and -1 means A is preferred.
        int weightA = (distA << 16) / (distA * distA + crossDistA * crossDistA);
        int weightB = (distB << 16) / (distB * distB + crossDistB * crossDistB);
        if(weightA == weightB)
        {
            return 0;
        }
        if(weightA > weightB)
        {
            return -1;
        }
        return 1;
    }

    // Picks between the candidate and the best item found so far when moving focus in a direction.
    private static int pickNearer(int dirX, int dirY, int currentX, int currentY, int currentWidth, int currentHeight,
            int candidateX, int candidateY, int candidateWidth, int candidateHeight, int candidate, int best)
    {
        // A candidate counts only if it reaches past the current item in the direction of travel,
        // for example past its right edge when moving right. Disabled items are always rejected.
        if(dirX > 0 && candidateX + candidateWidth <= currentX + currentWidth
                || dirX < 0 && candidateX >= currentX
                || dirY > 0 && candidateY + candidateHeight <= currentY + currentHeight
                || dirY < 0 && candidateY >= currentY
                || !items[candidate & 0xf0ffffff].enabled)
        {
            return best;
        }

        if(best == -1)
        {
            return candidate;
        }

        int focused = focusedWidget;
        int focusedX = getScreenX(focused);
        int focusedY = getScreenY(focused);
        int focusedWidth = items[focused & 0xf0ffffff].width;
        int focusedHeight = items[focused & 0xf0ffffff].height;
        int candX = getScreenX(candidate);
        int candY = getScreenY(candidate);
        int candWidth = items[candidate & 0xf0ffffff].width;
        int candHeight = items[candidate & 0xf0ffffff].height;
        int bestX = getScreenX(best);
        int bestY = getScreenY(best);
        int bestWidth = items[best & 0xf0ffffff].width;
        int bestHeight = items[best & 0xf0ffffff].height;
        // In column mode horizontal position is ignored, so only vertical distance decides.
        if(verticalOnly)
        {
            focusedX = 0;
            candX = 0;
            bestX = 0;
            focusedWidth = 1;
            candWidth = 1;
            bestWidth = 1;
        }

        boolean candidateWins;
        if(dirY == 0)
        {
            candidateWins = compareDistance(focusedX, focusedWidth, candX, candWidth, bestX, bestWidth, 0,
                    focusedY, focusedHeight, candY, candHeight, bestY, bestHeight) == -1;
        }
        else if(dirX == 0)
        {
            candidateWins = compareDistance(focusedY, focusedHeight, candY, candHeight, bestY, bestHeight, 0,
                    focusedX, focusedWidth, candX, candWidth, bestX, bestWidth) == -1;
        }
        else
        {
            // For a diagonal direction the first accepted candidate is kept.
            candidateWins = false;
        }

        if(candidateWins)
        {
            return candidate;
        }
        return best;
    }

    private static void handleMenuKeys(int key)
    {
        if(inputLocked) return;

        if(!uiSuspended && itemCount > 0)
        {
            boolean handled = false;
            for(int n = 0; n < effectCount; n++)
            {
                if(matchesKey(key, 0))
                {
                    performAction(findItem(0), 0, 1);
                    handled = true;
                }
            }

            if(handled)
            {
                keyHandled = true;
                return;
            }

            if(!focusEnabled) return;

            if(focusedWidget != -1)
            {
                if(matchesKey(key, 72))
                {
                    performAction(focusedWidget, 0, 1);
                    return;
                }

                if(focusedWidget != -1 && items[focusedWidget].type == 1)
                {
                    if(matchesKey(key, 131076))
                    {
                        performAction(focusedWidget, 1, 1);
                        return;
                    }

                    if(matchesKey(key, 131078))
                    {
                        performAction(focusedWidget, 2, 1);
                    }
                }
            }
        }
    }

    // Eased interpolation from start to end over duration, clamped to the range between them.
    private static int interpolate(int start, int end, int elapsed, int duration)
    {
        if(elapsed < 0)
        {
            return start;
        }
        if(elapsed > duration)
        {
            return end;
        }

        // eased is 2e - e*e/d, an ease-out curve that starts fast and slows to a stop at duration.
        // With duration 500 and elapsed 250, eased is 375, three quarters of the way. Reaching
        // this line with elapsed 0 and duration 0 divides by zero, so duration must be positive.
        int eased = elapsed * (-(elapsed << 8) / duration + 512) >> 8;
        int value = (start * (duration - eased) + end * eased) / duration;
        // The clamps keep integer rounding from landing outside the range between start and end.
        if(value < (start < end ? start : end))
        {
            value = start < end ? start : end;
        }
        if(value > (start > end ? start : end))
        {
            value = start > end ? start : end;
        }
        return value;
    }

    private static void removeItem(int id)
    {
        int index = findItem(id);
        if(index != -1)
        {
            for(int e = 0; e < effectCount; e++)
            {
                if(id == 0)
                {
                    overlays[e] = null;
                    for(int k = e; k < effectCount - 1; k++)
                    {
                        overlays[k] = overlays[k + 1];
                    }
                    effectCount--;
                    // Steps back so the entry shifted into slot e is checked too.
                    e--;
                }
            }

            releaseItem(items[index]);
            items[index] = null;
            for(int k = index; k < itemCount - 1; k++)
            {
                items[k] = items[k + 1];
            }

            int position;
            // The removed index is looked up before itemCount shrinks.
            for(position = 0; position < itemCount && drawOrder[position] != index; position++) {}
            for(int k = position; k < itemCount - 1; k++)
            {
                drawOrder[k] = drawOrder[k + 1];
            }
            itemCount--;

            // Every later item moved down one slot, so the draw order and the stored indices above
            // the removed one are renumbered.
            for(int k = 0; k < itemCount; k++)
            {
                if(drawOrder[k] > index)
                {
                    drawOrder[k]--;
                }
            }

            if(focusedWidget == index)
            {
                focusedWidget = -1;
            }
            if(focusedWidget > index)
            {
                focusedWidget--;
            }
            if(pressedWidget > index)
            {
                pressedWidget--;
            }
            if(hoverWidget > index)
            {
                hoverWidget--;
            }
            if(draggedWidget > index)
            {
                draggedWidget--;
            }
        }
    }

    private static int findItem(int id)
    {
        for(int k = 0; k < itemCount; k++)
        {
            if(items[k].id == id)
            {
                return k;
            }
        }
        return -1;
    }

    private static void moveItem(int id, int x, int y, int requestedWidth, int requestedHeight)
    {
        int index = findItem(id);
        if(index == -1) return;

        items[index].anchorX = x;
        items[index].anchorY = y;
        items[index].width = 26;
        items[index].height = 36;
        layoutItem(items[index]);

        // Bounds are rebuilt from scratch, because the moved item may have defined the old
        // extremes. Pinned items do not widen them, as in addItem.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        for(int k = 0; k < itemCount; k++)
        {
            MenuItem item = items[k];
            if(item.pinned) continue;
            int left = widgetBaseX(k);
            int top = widgetBaseY(k);
            int right = left + item.width;
            int bottom = top + item.height;
            if(left < boundsLeft)
            {
                boundsLeft = left;
            }
            if(top < boundsTop)
            {
                boundsTop = top;
            }
            if(right > boundsRight)
            {
                boundsRight = right;
            }
            if(bottom > boundsBottom)
            {
                boundsBottom = bottom;
            }
        }
    }

    // Computes the item's top-left corner from its anchor point and anchor flags.
    private static void layoutItem(MenuItem item)
    {
        int anchor = item.anchor;
        int flags = item.flags;
        int shiftX = 0;
        int shiftY = 0;
        if((flags & 0x10) == 0)
        {
            if((anchor & 8) != 0)
            {
                shiftX = 2;
            }
            if((anchor & 1) != 0)
            {
                shiftX = 1;
            }
            // Flag 8 (and flag 2 for y) flips the shift so the item extends from the anchor the
            // other way.
            if((flags & 8) != 0)
            {
                shiftX = -shiftX;
            }
        }
        else
        {
            if((anchor & 4) != 0)
            {
                shiftX = 1;
            }
            if((anchor & 8) != 0)
            {
                shiftX = -1;
            }
        }

        if((flags & 0x20) == 0)
        {
            if((anchor & 0x20) != 0)
            {
                shiftY = 2;
            }
            if((anchor & 2) != 0)
            {
                shiftY = 1;
            }
            if((flags & 2) != 0)
            {
                shiftY = -shiftY;
            }
        }
        else
        {
            if((anchor & 0x10) != 0)
            {
                shiftY = 1;
            }
            if((anchor & 0x20) != 0)
            {
                shiftY = -1;
            }
        }

        // The shifts count half sizes: 2 moves back a full width, 1 half a width. A right-anchored
        // item 26 wide at anchorX 100 starts at 74. Within each branch the later test overrides an
        // earlier one when both anchor bits are set.
        item.x = item.anchorX - (shiftX * item.width >> 1);
        item.y = item.anchorY - (shiftY * item.height >> 1);
    }

    private static void raiseItem(int id)
    {
        int depth = Integer.MAX_VALUE;
        int index = findItem(id);
        if(index != -1)
        {
            int previousDepth = items[index].depth;
            items[index].depth = depth;
            // Resorting is needed only when depth grows, because sortDrawOrder can only move an
            // entry later. MAX_VALUE puts the item at the end of the draw order.
            if(depth > previousDepth)
            {
                resortItem(index);
            }
        }
    }

    // Moves the entry at the given position further back in the draw order until depths are sorted.
    private static void sortDrawOrder(int position)
    {
        int moved = drawOrder[position];
        int end;
        // Moves the entry later past every entry whose depth is less than or equal to its own. It
        // lands after items of equal depth. Depths [5,1,2,5,7] moving position 0 become
        // [1,2,5,5,7], with the moved entry fourth. This only moves entries later, so the rest of
        // drawOrder must already be sorted by ascending depth.
        for(end = position + 1; end < itemCount && items[moved].depth >= items[drawOrder[end]].depth; end++) {}
        for(int k = position; k < end - 1; k++)
        {
            drawOrder[k] = drawOrder[k + 1];
        }
        drawOrder[end - 1] = moved;
    }

    private static void resortItem(int index)
    {
        for(int k = 0; k < itemCount; k++)
        {
            if(drawOrder[k] == index)
            {
                sortDrawOrder(k);
                return;
            }
        }
    }

    private static void addItem(MenuItem template, int anchor, boolean pinned)
    {
        template.anchorX = template.x;
        template.anchorY = template.y;
        template.anchor = anchor;
        layoutItem(template);

        items[itemCount] = new MenuItem();
        items[itemCount].stateTimes = new int[12];
        for(int k = 0; k < 12; k++)
        {
            items[itemCount].stateTimes[k] = Integer.MIN_VALUE;
        }

        MenuItem copy = items[itemCount];
        copy.type = template.type;
        copy.id = template.id;
        copy.index = template.index;
        copy.flags = template.flags;
        copy.anchor = template.anchor;
        copy.x = template.x;
        copy.y = template.y;
        copy.width = template.width;
        copy.height = template.height;
        copy.text = template.text;
        copy.mode = template.mode;
        copy.horizontal = template.horizontal;
        copy.vertical = template.vertical;
        // The values array is copied, so the template's array can be dropped or reused afterwards.
        if(template.values != null)
        {
            copy.values = new int[template.values.length];
            for(int k = 0; k < template.values.length; k++)
            {
                copy.values[k] = template.values[k];
            }
        }
        else
        {
            copy.values = null;
        }

        copy.index = itemCount;
        copy.targetIndex = -1;
        copy.visible = true;
        copy.enabled = true;
        copy.redraw = true;
        copy.depth = 0;
        copy.pressed = false;

        // The new item enters at the front of the draw order. sortDrawOrder(0) then moves it
        // behind every item of depth 0 or less, so it ends up last among equal depths. items and
        // drawOrder must have room for one more entry.
        for(int k = itemCount - 1; k >= 0; k--)
        {
            drawOrder[k + 1] = drawOrder[k];
        }
        drawOrder[0] = itemCount;

        copy.pinned = pinned;
        // Pinned items do not widen the content bounds.
        if(!pinned)
        {
            int left = widgetBaseX(itemCount);
            int top = widgetBaseY(itemCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if(left < boundsLeft)
            {
                boundsLeft = left;
            }
            if(top < boundsTop)
            {
                boundsTop = top;
            }
            if(right > boundsRight)
            {
                boundsRight = right;
            }
            if(bottom > boundsBottom)
            {
                boundsBottom = bottom;
            }
        }

        int added = ++itemCount - 1;
        setWidgetState(added, 6, false);
        sortDrawOrder(0);
    }

    private static void releaseItem(MenuItem item)
    {
        if(item.values != null)
        {
            item.values = null;
        }
        item.text = null;
        item.stateTimes = null;
    }

    private static void resetUi() {
        for (int i = 0; i < itemCount; i++) {
            releaseItem(items[i]);
            items[i] = null;
        }
        itemCount = 0;
        focusedWidget = -1;
        hoverWidget = -1;
        keyFocus = false;
        pendingScrollMode = 0;
        focusClearable = true;
        if (uiSuspended) {
            for (int i = 0; i < itemCount; i++) {
                setWidgetState(i, 6, false);
            }
        }
        uiSuspended = false;
        focusEnabled = false;
        for (int i = 0; i < effectCount; i++) {
            overlays[i] = null;
        }
        effectCount = 0;
        horizontalNavigation = true;
        verticalOnly = false;
        edgeMargin = 0;
        scrollDuration = 400;
        pointerDown = false;
        scrollEnabled = false;
        // The viewport returns to the whole screen.
        viewX = 0;
        viewY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollY = 0;
        scrollX = 0;
        viewDragging = false;
        inputLocked = false;
        horizontalNavigation = true;
        dragMoved = false;
        // Min starts at the largest int and max at the smallest, so the box holds no extent yet.
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
    }

    // The label is not stored; the widget is created without one.
    private static void addButton(int id, String label, int reserved1, int reserved2, int x, int y, int reserved3,
            int reserved4) {
        MenuItem widget = new MenuItem();
        widget.type = 0;
        widget.id = id;
        widget.x = x;
        widget.y = y;
        // Size is fixed at 150 by 150 whatever the label.
        widget.width = 150;
        widget.height = 150;
        widget.text = null;
        widget.mode = 1;
        // Position flags 6 have bit 4 set, so x is measured from the left edge. They have neither
        // 1 nor 0x20, so y is measured up from the bottom as screenHeight - y (the anchor is the
        // alignment addItem sets).
        widget.flags = 6;
        widget.values = null;
        widget.horizontal = false;
        widget.vertical = false;
        addItem(widget, 3, false);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    // Bits 0x4000000 / 0x8000000 shift the widget by a multiple of the content width.
    private static int widgetBaseX(int ref) {
        int contentWidth = boundsRight - boundsLeft;
        int shift = 0;
        // The shift is four times the content width: a width of 100 gives -400 or 400. With both
        // bits set, the positive shift wins.
        if ((ref & 0x4000000) != 0) {
            shift = -contentWidth << 2;
        }
        if ((ref & 0x8000000) != 0) {
            shift = contentWidth << 2;
        }
        // Clearing bits 24 to 27 leaves the widget index.
        int index = ref & 0xf0ffffff;
        int width = items[index].width;
        // Position flag 4 takes x from the left edge. Flag 0x10 centres the widget with x as an
        // offset: screenWidth 240, x 10 and width 50 give 105. Otherwise x is the distance of the
        // left edge from the right screen edge.
        if ((items[index].flags & 4) != 0) {
            return items[index].x + shift;
        }
        if ((items[index].flags & 0x10) != 0) {
            return (screenWidth >> 1) + items[index].x - (width >> 1) + shift;
        }
        return screenWidth - items[index].x + shift;
    }

    // Bits 0x1000000 / 0x2000000 shift the widget by a multiple of the content height.
    private static int widgetBaseY(int ref) {
        int contentHeight = boundsBottom - boundsTop;
        int shift = 0;
        if ((ref & 0x1000000) != 0) {
            shift = -contentHeight << 2;
        }
        if ((ref & 0x2000000) != 0) {
            shift = contentHeight << 2;
        }
        int index = ref & 0xf0ffffff;
        int height = items[index].height;
        // Position flag 1 takes y from the top. Flag 0x20 centres the widget with y as an offset.
        // Otherwise y is measured from the bottom edge.
        if ((items[index].flags & 1) != 0) {
            return items[index].y + shift;
        }
        if ((items[index].flags & 0x20) != 0) {
            return (screenHeight >> 1) + items[index].y - (height >> 1) + shift;
        }
        return screenHeight - items[index].y + shift;
    }

    private static int widgetScreenX(int ref) {
        int index = ref & 0xf0ffffff;
        // Fixed widgets ignore scrolling. The index passed on has the shift bits removed, so
        // screen positions never include the content shift.
        if (!items[index].pinned) {
            return widgetBaseX(index) + getCurrentScrollX();
        }
        return widgetBaseX(index);
    }

    private static int widgetScreenY(int ref) {
        int index = ref & 0xf0ffffff;
        if (!items[index].pinned) {
            return widgetBaseY(index) + getCurrentScrollY();
        }
        return widgetBaseY(index);
    }

    // Topmost widget under the point; scrolled widgets only count inside the viewport.
    private static int widgetAt(int x, int y) {
        // drawOrder is walked backwards so the widget drawn last, the topmost, wins. Fixed widgets
        // are hit anywhere on screen, others only inside the viewport.
        for (int i = itemCount - 1; i >= 0; i--) {
            int index = drawOrder[i];
            int width = items[index].width;
            int height = items[index].height;
            if (x >= widgetScreenX(index) && y >= widgetScreenY(index) && x < widgetScreenX(index) + width
                    && y < widgetScreenY(index) + height
                    && (x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight
                    && !items[index].pinned || items[index].pinned)) {
                return index;
            }
        }
        return -1;
    }

    private static void focusById(int id) {
        if (id == -1) {
            setFocus(-1);
        }
        int index = findItem(id);
        if (index != -1) {
            setFocus(index);
        }
    }

    // Turns on key focus for the widgets (a carousel wheel with arrows) and focuses widget id, so
    // the left and right keys step the wheel.
    private static void enableKeyFocus(int id) {
        focusEnabled = true;
        focusById(id);
    }

    private static void setFocus(int index) {
        // Focus cannot be cleared while focusClearable is false. The old widget gets state 5 and
        // the new one state 4. An index of -1 is ignored by setWidgetState.
        if (index == -1 && !focusClearable) {
            return;
        }
        if (focusedWidget != index) {
            int previous = focusedWidget;
            focusedWidget = index;
            setWidgetState(previous, 5, false);
            setWidgetState(focusedWidget, 4, false);
        }
        if (index != -1) {
            scrollToWidget(index);
        }
    }

    // Scrolls the view so that a scrolled (not pinned) widget lies inside the viewport.
    private static void scrollToWidget(int index) {
        if (!scrollEnabled || items[index].pinned) {
            return;
        }
        int left = widgetBaseX(index) + scrollX;
        int top = widgetBaseY(index) + scrollY;
        int width = items[index].width;
        int height = items[index].height;
        int shiftX = 0;
        int shiftY = 0;
        // The right and bottom checks run first and the left and top checks last. For a widget
        // larger than the viewport, the left or top edge therefore wins. Example: viewY 0,
        // viewHeight 320, margin 10, top 300, height 40 gives shiftY -30.
        if (left + width + edgeMargin > viewX + viewWidth) {
            shiftX = viewX + viewWidth - left - width - edgeMargin;
        }
        if (top + height + edgeMargin > viewY + viewHeight) {
            shiftY = viewY + viewHeight - top - height - edgeMargin;
        }
        if (left - edgeMargin < viewX) {
            shiftX = viewX - left + edgeMargin;
        }
        if (top - edgeMargin < viewY) {
            shiftY = viewY - top + edgeMargin;
        }
        int targetX = clampHorizontal(scrollX + shiftX);
        int targetY = clampVertical(scrollY + shiftY);
        if (targetX != scrollX || targetY != scrollY) {
            scrollDuration = 400;
            // The animation starts from the position currently shown, not the old target, so
            // retargeting mid-scroll does not jump.
            scrollFromX = getCurrentScrollX();
            scrollFromY = getCurrentScrollY();
            scrollX = targetX;
            scrollY = targetY;
            scrollStartTime = clockMs;
        }
    }

    private static void onPointerPressed() {
        if (pointerDown) {
            return;
        }
        // pointerDown is set before the inputLocked check, so a later release is still paired
        // with this press.
        pointerDown = true;
        if (inputLocked) {
            return;
        }
        setMenuActive(false);
        int x = pointerX;
        int y = pointerY;
        pressStartX = x;
        lastPointerX = x;
        pressStartY = y;
        lastPointerY = y;
        int index;
        // Pressing a disabled widget changes nothing. Pressing empty space (-1) tries to clear
        // focus.
        if ((index = widgetAt(x, y)) != -1 && !items[index].enabled) {
            return;
        }
        setFocus(index);
        // pressedWidget takes the resulting focus. When focus may not be cleared, that is still
        // the old widget.
        pressedWidget = focusedWidget;
        draggedWidget = -1;
        setWidgetState(index, 2, false);
    }

    private static void setWidgetState(int index, int state, boolean forced) {
        // Calls are ignored while the UI is suspended or for index -1. A disabled widget accepts
        // only state 7.
        if (!uiSuspended && index >= 0) {
            if (!items[index].enabled && state != 7) {
                return;
            }
            keyHandled = true;
            if (state == 1) {
                focusHandled = true;
            }
            items[index].state = state;
            items[index].stateTime = clockMs;
            // stateTimes is indexed by state - 1, so state must be at least 1 and within the
            // array's length.
            items[index].stateTimes[state - 1] = clockMs;
            switch (state) {
                case 1:
                    // State 1 is a click. With mode bit 1 set, the click acts on the widget's id.
                    if ((items[index].mode & 1) != 0) {
                        int id = items[index].id;
                        int found = -1;
                        for (int i = 0; i < itemCount; i++) {
                            if (items[i].id == id) {
                                found = i;
                                break;
                            }
                        }
                        if (found >= -1 && !items[found].enabled) {
                            return;
                        }
                        // Ids 0x10000000 to 0x10000002 tear down the UI and open screens 15, 16
                        // and 14.
                        if (id == 268435456) {
                            resetUi();
                            runAction(15, 1);
                        } else if (id == 268435457) {
                            resetUi();
                            runAction(16, 1);
                        } else if (id == 268435458) {
                            resetUi();
                            runAction(14, 1);
                        }
                        // Ids 1 and 2 are the wheel's left and right arrows.
                        switch (id) {
                            case 1:
                                if (carouselSize > 1) {
                                    decrementItem(0);
                                }
                                return;
                            case 2:
                                if (carouselSize > 1) {
                                    incrementItem(0);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 6:
                    return;
                // States 9 and 10 end and start a widget drag (from endWidgetDrag and
                // handlePointer). State 11 marks a value change posted by updateUi.
                case 9:
                    setWidgetDragging(items[index].id, false);
                    break;
                case 10:
                    setWidgetDragging(items[index].id, true);
                    return;
                case 11:
                    break;
                default:
                    return;
            }
        }
    }

    private static void setWidgetDragging(int id, boolean dragging) {
        int index = findItem(id);
        if (index != -1) {
            items[index].pressed = dragging;
            if (dragging) {
                items[index].dragStartX = pointerX;
                items[index].dragStartY = pointerY;
            }
            if (items[index].type == 1) {
                MenuItem wheel = items[index];
                if (dragging) {
                    // values[5] keeps the value at drag start. pressed is cleared only for this
                    // read and then restored.
                    if (!dragMoved) {
                        wheel.values[12] = 1;
                    }
                    wheel.pressed = false;
                    wheel.values[5] = getCurrentValue(index);
                    wheel.pressed = true;
                    return;
                }
                // An effect recorded during the drag is applied once on release and then cleared.
                if (pendingScrollMode != 0) {
                    setScrollMode(pendingScrollMode, true);
                    pendingScrollMode = 0;
                }
                // A drag that began without more than 10 px of horizontal travel leaves values[12]
                // set. It then ends as a tap, with no fling and no snap.
                int tapped = 0;
                if (wheel.values[12] != 0) {
                    tapped = 1;
                }
                wheel.values[12] = 0;
                if (tapped == 0) {
                    // Fling: project the release velocity and snap to a whole step.
                    wheel.pressed = true;
                    int velocity;
                    if (wheel.values[6] != 0) {
                        velocity = wheel.velocityY;
                    } else {
                        velocity = wheel.velocityX;
                    }
                    // Wheel values are fixed point with 10 fraction bits, so one step is 1024.
                    // Adding 512 before ">> 10" rounds to the nearest step. "+" binds tighter than
                    // ">>", so each whole sum is shifted.
                    int start = wheel.values[5] + 512;
                    int current = getCurrentValue(index) + 512 >> 10;
                    // sign is the drag direction relative to the value at drag start. bias pushes
                    // the target that way by half a step less values[13]. Example: start 2048,
                    // value now 2200, no velocity, values[13] 0: current is 2, but target is (2200
                    // + 512 + 512) >> 10 = 3.
                    int sign = getCurrentValue(index) + 512 - start >= 0 ? 1 : -1;
                    int bias = sign * (512 - wheel.values[13]);
                    // The release velocity, scaled by values[7] and divided by 1024, is subtracted
                    // before rounding, so a faster fling moves the target further.
                    int target = getCurrentValue(index) + 512 - (wheel.values[7] * velocity >> 10) + bias >> 10;
                    int maxSteps;
                    // A positive values[11] caps how many steps one fling may travel from the
                    // current step. Zero or less means no cap.
                    if ((maxSteps = wheel.values[11]) > 0
                            && (current - target < 0 ? -(current - target) : current - target) > maxSteps) {
                        if (target - current < 0) {
                            target = current - maxSteps;
                        } else {
                            target = current + maxSteps;
                        }
                    }
                    wheel.values[5] = getCurrentValue(index);
                    wheel.pressed = false;
                    setItemValue(index, target);
                }
            }
        }
    }

    private static void onPointerReleased() {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        if (inputLocked) {
            return;
        }
        if (viewDragging) {
            viewDragging = false;
        }
        int index = widgetAt(pointerX, pointerY);
        // Without a widget drag, releasing over the focused widget is a click. Releasing elsewhere
        // cancels a pressed widget (state 3) and drops focus.
        if (draggedWidget == -1) {
            if (focusedWidget == index) {
                setWidgetState(index, 1, false);
            } else {
                if (focusedWidget != -1 && items[focusedWidget].state == 2) {
                    setWidgetState(focusedWidget, 3, false);
                }
                setFocus(-1);
            }
        } else {
            endWidgetDrag();
        }
        hoverWidget = -1;
        dragMoved = false;
    }

    private static void endWidgetDrag() {
        if (draggedWidget != -1) {
            setWidgetState(draggedWidget, 9, false);
            draggedWidget = -1;
        }
        dragMoved = false;
    }

    private static void updateUi() {
        if (inputLocked) {
            // Blocked input drops focus on every update.
            focusById(-1);
        }
        if (scrollEnabled) {
            // Keep the focused widget inside the viewport.
            if (focusedWidget != -1) {
                scrollToWidget(focusedWidget);
            }
            // Dragging scrolls only along axes where the content overflows the viewport. Setting
            // scrollFrom equal to scroll makes the move immediate, with no animation.
            if (viewDragging) {
                int dx = 0;
                int dy = 0;
                if (boundsLeft + scrollX < viewX || boundsRight + scrollX >= viewX + viewWidth) {
                    dx = pointerX - viewDragX;
                }
                if (boundsTop + scrollY < viewY || boundsBottom + scrollY >= viewY + viewHeight) {
                    dy = pointerY - viewDragY;
                }
                int newX = clampHorizontal(scrollX + dx);
                int newY = clampVertical(scrollY + dy);
                scrollX = newX;
                scrollFromX = newX;
                scrollY = newY;
                scrollFromY = newY;
                scrollStartTime = clockMs;
                viewDragX = pointerX;
                viewDragY = pointerY;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            switch (items[i].type) {
                case 1:
                    {
                        MenuItem wheel = items[i];
                        int value;
                        // values[8] caches the last value from getRoundedValue, so a change posts
                        // state 11 once.
                        if ((value = getRoundedValue(items[i].id)) != wheel.values[8]) {
                            setWidgetState(i, 11, false);
                        }
                        // values[6] selects the axis, and a nonzero value uses vertical velocity.
                        // Only a horizontal wheel that has moved records dragScrollMode, and only once
                        // until it is applied.
                        if (pendingScrollMode == 0 && dragMoved && wheel.values[6] == 0) {
                            pendingScrollMode = dragScrollMode;
                            setScrollMode(0, true);
                        }
                        wheel.values[8] = value;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void handlePointer() {
        // Key 57 stands in for the pointer button. Its held state is turned into press and release
        // events here, before any movement is handled.
        if (pointerDown && !isKeyHeld(57)) {
            onPointerReleased();
        }
        if (!pointerDown && isKeyHeld(57)) {
            onPointerPressed();
        }
        if (inputLocked) {
            return;
        }
        int x = pointerX;
        int y = pointerY;
        int previousX = lastPointerX;
        int previousY = lastPointerY;
        int index = widgetAt(x, y);
        int previousHover = hoverWidget;
        int dx = x - pressStartX;
        int dy = y - pressStartY;
        // Only horizontal travel beyond 10 px from the press point sets dragMoved. Vertical travel
        // can still start a drag but leaves it false.
        if (pointerDown && (dx < -10 || dx > 10)) {
            dragMoved = true;
        }
        if (pointerDown && draggedWidget == -1) {
            boolean movedX = dx < -10 || dx > 10;
            boolean movedY = dy < -10 || dy > 10;
            if (movedX || movedY) {
                // A widget drag starts only on the focused widget, and only along an axis it
                // allows. Otherwise, with scrolling on, the view itself may be dragged.
                if (index != -1 && (movedX && items[index].horizontal || movedY && items[index].vertical)
                        && !viewDragging) {
                    if (index == focusedWidget) {
                        draggedWidget = index;
                        setWidgetState(index, 10, false);
                    }
                } else if (scrollEnabled) {
                    // The view can only be dragged while the content overflows it.
                    boolean scrollable = boundsTop + scrollY < viewY || boundsBottom + scrollY >= viewY + viewHeight
                            || boundsLeft + scrollX < viewX || boundsRight + scrollX >= viewX + viewWidth;
                    if (scrollable && !viewDragging) {
                        viewDragging = true;
                        viewDragX = pointerX;
                        viewDragY = pointerY;
                        // Starting a view drag drops focus, so the release cannot complete a
                        // click.
                        focusById(-1);
                    }
                }
            }
        }
        if (focusedWidget != -1) {
            MenuItem focused = items[focusedWidget];
            int velocityX = 0;
            // Velocity is pixels per 1000 units of frameDelta. A zero frameDelta gives 0 instead
            // of a division by zero. Example: 6 px over a frameDelta of 40 gives 150.
            if (frameDelta != 0) {
                velocityX = 1000 * (x - previousX) / frameDelta;
            }
            focused.velocityX = velocityX;
            int velocityY = 0;
            if (frameDelta != 0) {
                velocityY = 1000 * (y - previousY) / frameDelta;
            }
            focused.velocityY = velocityY;
        }
        // While the pointer is held, sliding onto another widget moves focus and the pressed state
        // along with it.
        if (!viewDragging && draggedWidget == -1 && index != previousHover && pressedWidget != -1) {
            if (pointerDown) {
                setFocus(index);
                if (focusedWidget != -1 && items[focusedWidget].state != 3) {
                    setWidgetState(focusedWidget, 3, false);
                }
                setWidgetState(index, 2, false);
            } else if (previousHover == focusedWidget && pointerDown) {
                setWidgetState(previousHover, 3, false);
            }
        }
        lastPointerX = x;
        lastPointerY = y;
        hoverWidget = index;
    }

    private static void paintUi() {
        // Paints at most once until uiPainted is cleared. The caller's clip is saved and restored
        // at the end.
        if (uiPainted) {
            return;
        }
        uiPainted = true;
        if (uiSuspended) {
            return;
        }
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        for (int i = 0; i < itemCount; i++) {
            int index = drawOrder[i];
            if (items[index].visible) {
                if (!items[index].pinned) {
                    setClipRect(viewX, viewY, viewWidth, viewHeight);
                } else {
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                switch (items[index].type) {
                    case 1:
                        {
                            int id = items[index].id;
                            int left = widgetScreenX(index);
                            int top = widgetScreenY(index);
                            int width = items[index].width;
                            // The integer part of the value selects the item. The 10-bit fraction
                            // slides the items left by that fraction of the width.
                            int fraction = getCurrentValue(index) & 0x3ff;
                            int selected = clampValue(index, getCurrentValue(index) >> 10);
                            boolean wraps = items[index].values[1] != 0;
                            // A non-wrapping wheel below zero has no selected item.
                            if (!wraps && getCurrentValue(index) < 0) {
                                selected = -1;
                            }
                            // Example: screenHeight 320 gives bandTop 60 and bandHeight 40.
                            int bandTop = (screenHeight >> 4) + (screenHeight >> 3);
                            int bandHeight = screenHeight >> 3;
                            if (id == 0) {
                                // Draw the selected item and its two neighbours.
                                for (int slot = selected - 1; slot <= selected + 1; slot++) {
                                    int offset = (slot - selected) * width - (fraction * width >> 10);
                                    int item;
                                    // Java's % keeps the sign, so negative slots are wrapped: slot
                                    // -1 with 5 items shows item 4.
                                    if ((item = slot % carouselSize) < 0) {
                                        item += carouselSize;
                                    }
                                    // For a non-negative phase, idleTimer << 7 >> 12 is idleTimer
                                    // / 32 as a table index. The clip is a strip 2 * wave tall,
                                    // centred on the middle of the band.
                                    int wave = sineTable[idleTimer << 7 >> 12] * bandHeight >> 9;
                                    setClipRect(0, bandTop + (bandHeight >> 1) - wave, screenWidth, wave << 1);
                                    int panelWidth = boxWidth;
                                    // ">>" binds looser than "-", so this is (screenWidth -
                                    // panelWidth) / 2 and centres the panel.
                                    int panelX = left + offset + (screenWidth - panelWidth >> 1);
                                    drawTiledImage(23, panelX, bandTop, panelWidth,
                                            screenHeight - 34 - (screenHeight >> 3) - bandTop);
                                    drawFrame(26, panelX + (panelWidth >> 1), bandTop + bandHeight, 3, 0);
                                    // Item labels depend on the screen on top of screenStack. With no
                                    // open menu, no label is drawn.
                                    int screenId = 0;
                                    if (menuInitialized && screenDepth >= 0) {
                                        screenId = screenStack[screenDepth];
                                    }
                                    switch (screenId) {
                                        case 19:
                                            {
                                                String[] names = new String[]{labels[34], labels[35], labels[36],
                                                        labels[37], labels[38]};
                                                drawText(4, names[item].toUpperCase(), left + offset + (width >> 1),
                                                        bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                                break;
                                            }
                                        case 21:
                                            drawText(4, labels[item + 89].toUpperCase(), left + offset + (width >> 1),
                                                    bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                            break;
                                        case 22:
                                            drawText(4, new StringBuffer()
                                                    .append(item == 0 ? labels[155]
                                                    : new StringBuffer().append(labels[156]).append(' ').append(item)
                                                    .toString()).toString().toUpperCase(),
                                                    left + offset + (width >> 1),
                                                    bandTop + (bandHeight - fontHeight(3) >> 1), 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Moving the marker onto the selected panel adds the distance
                                    // moved to boxX and boxY.
                                    if (item == shownPage && carouselSize > 1) {
                                        int newX = panelX + (panelWidth >> 1) - (boxWidth - (screenHeight >> 6) >> 1);
                                        int newY = boxY + (screenHeight >> 6);
                                        int shiftX = newX - textX;
                                        int shiftY = newY - textY;
                                        textX = newX;
                                        textY = newY;
                                        boxX += shiftX;
                                        boxY += shiftY;
                                    }
                                }
                                // Arrow coordinates carry 11 fraction bits: the side arrows sit
                                // at the animated panel's edges, level with the cursor.
                                int leftArrowX = menuPanelLeft >> 11;
                                int rightArrowX = menuPanelRight >> 11;
                                int arrowTop = cursorY >> 11;
                                fontHeight(3);
                                if (carouselSize > 1) {
                                    drawFrame(13, leftArrowX - 5, arrowTop, 3, 2);
                                    drawFrame(13, rightArrowX + 5, arrowTop, 3, 0);
                                    // Hotspot y is given from the bottom edge, hence screenHeight
                                    // - arrowTop.
                                    moveItem(1, leftArrowX - 5, screenHeight - arrowTop, 26, 36);
                                    moveItem(2, rightArrowX + 5, screenHeight - arrowTop, 26, 36);
                                }
                                // The text shows inside the animated panel, which shuts while the
                                // page changes; the page arrows above and below it use the whole
                                // screen.
                                setClipRect(menuPanelLeft >> 11, menuPanelTop >> 11, menuPanelRight - menuPanelLeft >> 11, menuPanelBottom - menuPanelTop >> 11);
                                drawTextLayout(textFont, textX, textY, scrollPosition >> 10);
                                setClipRect(0, 0, screenWidth, screenHeight);
                                boolean canGoBack = false;
                                // Going back is possible on page 0 while scrollPosition > 0.
                                if (currentLine > 0 || scrollPosition > 0) {
                                    canGoBack = true;
                                }
                                boolean canGoForward = false;
                                if (currentLine < scrollableLineCount - 1) {
                                    canGoForward = true;
                                }
                                drawScrollArrows(canGoBack, canGoForward);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

  private static int getCurrentScrollX() {
    return interpolate(scrollFromX, scrollX, clockMs - scrollStartTime, scrollDuration);
  }

  private static int getCurrentScrollY() {
    return interpolate(scrollFromY, scrollY, clockMs - scrollStartTime, scrollDuration);
  }

  // Keeps the current horizontal span inside the clip area, snapping it to an edge.
  private static int clampHorizontal(int dx) {
    if (!clipEnabled) {
      return scrollX;
    }
    int span = boundsRight - boundsLeft + 2 * edgeMargin;
    boolean leftInside = boundsLeft - edgeMargin + dx > viewX;
    boolean rightInside = boundsRight + edgeMargin + dx < viewX + viewWidth;

    // The span fits inside the clip, so an edge that crosses the clip is moved one pixel back
    // inside.
    if (span < viewWidth) {
      if (leftInside && !rightInside) {
        dx = viewX + viewWidth - edgeMargin - boundsRight - 1;
      }
      if (!leftInside && rightInside || !leftInside) {
        dx = viewX + edgeMargin - boundsLeft + 1;
      }
    } else {
      // The span is wider than the clip, so a gap on one side is closed by lining that edge up
      // with the clip edge.
      if (leftInside && !rightInside) {
        dx = viewX + edgeMargin - boundsLeft;
      }
      if (!leftInside && rightInside) {
        dx = viewX + viewWidth - edgeMargin - boundsRight;
      }
    }
    return dx;
  }

  // Keeps the current vertical span inside the clip area, snapping it to an edge.
  private static int clampVertical(int dy) {
    int span = boundsBottom - boundsTop + 2 * edgeMargin;
    boolean topInside = boundsTop - edgeMargin + dy > viewY;
    boolean bottomInside = boundsBottom + edgeMargin + dy < viewY + viewHeight;

    if (span < viewHeight) {
      if (topInside && !bottomInside) {
        dy = viewY + viewHeight - edgeMargin - boundsBottom - 1;
      }
      if (!topInside && bottomInside || !topInside) {
        dy = viewY + edgeMargin - boundsTop + 1;
      }
    } else {
      if (topInside && !bottomInside) {
        dy = viewY + edgeMargin - boundsTop;
      }
      if (!topInside && bottomInside) {
        dy = viewY + viewHeight - edgeMargin - boundsBottom;
      }
    }
    return dy;
  }

  /**
   * Returns the first of the top ten ranks whose score is strictly lower, or -1. A score equal to
   * a stored one does not take its rank.
   */
  private static int findScoreRank(int key, int score) {
    if (scoreTableKey != key || highScoreData == null) {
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

    scoreTableKey = key;
    byte[] data;

    if ((data = loadRecord(new StringBuffer("420").append(scoreTableKey).toString())) != null) {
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
    if (scoreTableKey < 0) return false;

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

      return saveRecord(new StringBuffer("420").append(scoreTableKey).toString(), data);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Every initScores call overwrites scoreTableKey and the cached table, so the previous key's table
   * is loaded again after tables 0 to 4 are reset.
   */
  private static void resetAllScores() {
    int savedKey = scoreTableKey;
    for (int i = 0; i < 5; i++)
      initScores(i);
    loadScores(savedKey);
  }

  private static void initScores(int key) {
    if (highScoreData == null) {
      highScoreData = new int[50];
      highScoreNames = new String[20];
    }
    scoreTableKey = key;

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
            defaults = readIntArray(0, 372, 40, null);
            break;
          case 1:
            defaults = readIntArray(0, 412, 40, null);
            break;
          case 2:
            defaults = readIntArray(0, 492, 40, null);
            break;
          case 3:
            defaults = readIntArray(0, 452, 40, null);
            break;
          case 4:
            defaults = readIntArray(0, 532, 40, null);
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
   * Dropping the arrays makes the next findScoreRank or buildScoreText reload from the record.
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
    if (scoreTableKey != key || highScoreData == null) {
      loadScores(key);
    }

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++) {
      buffer.append('\u0014'); buffer.append(highScoreData[i + 10]); buffer.append(' '); buffer.append(highScoreNames[i]); buffer.append('\u0015'); buffer.append(highScoreData[i]);
    }
    return buffer.toString();
  }

  private static boolean isScrollAnimating() {
    return scrollAnimationStart + scrollAnimationDuration > clockMs;
  }

  private static void startScroll(int duration, int distance) {
    scrollBase = scrollPosition;
    scrollAnimationStart = clockMs;
    scrollAnimationDistance = distance;
    scrollAnimationDuration = duration;
    scrollVelocity = 0;
  }

  /**
   * Clearing scrollAnimationDistance keeps the position steady when the velocity later decays to 0 and
   * updateScroll falls back to scrollBase + scrollAnimationDistance.
   */
  private static void addScrollVelocity(int velocity) {
    scrollVelocity += velocity;
    scrollAnimationDistance = 0;
  }

  // Positions are in 1/1024 units of a pixel.
  private static void clampScroll() {
    if (scrollPosition < 0) {
      scrollPosition = 0;
      return;
    }
    // The furthest scroll is the top of line scrollableLineCount - 1, in 1/1024 px. A top of 40 px allows up
    // to 40960.
    if (scrollableLineCount > 0 && scrollPosition > lineOffsets[scrollableLineCount - 1] << 10) {
      scrollPosition = lineOffsets[scrollableLineCount - 1] << 10;
    }
  }

  private static void updateScroll() {
    if (displayText == null)
      return;
    if (scrollAnimationStart + scrollAnimationDuration > clockMs && scrollAnimationDuration != 0) {
      // eased scroll animation: slow at both ends
      int half = scrollAnimationDuration >> 1;
      // Ease in and out, with scrollAnimationDuration 200 (half 100): at t=50 elapsed is 25, at t=100 it is
      // 100, at t=150 it is 175.
      int offset = (clockMs - scrollAnimationStart) - half;
      int distance = offset < 0 ? -offset : offset;
      int remaining = half - distance;
      int eased = remaining * remaining / half;
      int progress = half - eased;
      if (offset < 0) {
        progress = -progress;
      }
      int elapsed = progress + half;
      scrollPosition = scrollBase + elapsed * scrollAnimationDistance / scrollAnimationDuration;
      return;
    }
    if (scrollVelocity != 0) {
      // Momentum advances in steps of 10 frameDelta units. Any leftover of 10 or less is carried
      // to the next frame.
      scrollRemainder += frameDelta;
      while (scrollRemainder > 10) {
        scrollPosition += scrollVelocity;
        scrollBase = scrollPosition;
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
      scrollPosition = scrollBase + scrollAnimationDistance;
    }
    clampScroll();

    // Needs lineOffsets[i + 1] to exist. If no line contains the position, currentLine keeps its
    // old value.
    for (int i = 0; i < scrollableLineCount; i++) {
      if (lineOffsets[i] <= scrollPosition >> 10 && lineOffsets[i + 1] > scrollPosition >> 10) {
        currentLine = i;
        return;
      }
    }
  }

  // Sets the text scroll mode (bit 1 keys, bit 2 drag, bit 4 pointer held at the top or bottom;
  // -1 all, 0 none); remember also keeps it to restore after a relayout.
  private static void setScrollMode(int mode, boolean remember) {
    if (remember)
      savedScrollMode = mode;
    scrollMode = mode;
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
    scrollPosition = 0;
    // Stops any running scroll animation and clears any momentum.
    startScroll(0, 0);
    int lastYield = (int)System.currentTimeMillis();
    layoutReady = false;

    // The arguments are kept in the saved fields only when remember is set.
    if (remember) {
      messageX = x;
      messageFont = font;
      messageWidth = width;
      messageHeight = height;
      messageText = text;
      messageCentered = centered;
    }

    layoutX = x;
    displayText = text;
    visibleHeight = height;
    wordDataLength = 0;
    scrollableLineCount = 0;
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
      if ((!gameInProgress || !inGame && gameInProgress) && (int)(System.currentTimeMillis() - lastYield) > 250) {
        loading = true;
        showWait();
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
              spaceWidth = textWidth(font = fontForCode(value), " ");
              lineHeight = fontHeight(font);
              // When nothing is placed on the line yet, the row height follows the new font.
              if (cursorX == lineStart) {
                rowHeight = lineHeight;
              }
              break;
            }

            // image size packed as width << 16 | height
            int size = lookupImageSize(value);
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
    wordDataLength = wordPos;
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

    scrollableLineCount = lineIndex;
    layoutReady = true;
    loading = false;
  }

	private static void drawTextLayout(int font, int x, int y, int scroll) {
		if (!layoutReady) {
			return;
		}
		int color = graphics.getColor();
		int defaultFont = font;
		int index = 0;
		int savedX = clipX;
		int savedY = clipY;
		int savedWidth = clipWidth;
		int savedHeight = clipHeight;
		int clipRight = savedX + savedWidth;
		int clipBottom = savedY + savedHeight;
		int top = y - 1;
		int right = screenWidth;
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int left = savedX < 0 ? 0 : savedX;
		int upper = top > savedY ? top : savedY;
		setClipRect(left, upper, (right < clipRight ? right : clipRight) - left,
				(bottom < clipBottom ? bottom : clipBottom) - upper);
		while (index < wordDataLength) {
			// Non-negative entries are text runs of six shorts: start and length in displayText, x,
			// y, an unused slot, and line height.
			if (wordData[index] >= 0) {
				// text run: start, length, x, y, (unused), height
				int yPos;
				if ((yPos = wordData[index + 3] - scroll) > -wordData[index + 5]
						&& yPos <= visibleHeight) {
					int drawY = yPos + y;
					int xPos = x + wordData[index + 2];
					short runStart = wordData[index];
					drawText(
						font,
						displayText.substring(runStart, runStart + wordData[index + 1]),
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
			if ((code = -wordData[index] - 1) < 16383) {
				font = code == 0 ? defaultFont : fontForCode(code);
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
		for (int iconIndex = 0; iconIndex < iconDataLength; iconIndex += 4) {
			int yPos;
			if ((yPos = iconData[iconIndex + 2] - scroll) >= -iconData[iconIndex + 3]
					&& yPos < visibleHeight) {
				int xPos = x + iconData[iconIndex + 1];
				short kind = iconData[iconIndex];
				int drawY = yPos + y;
				String[] barLabels = new String[] {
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
							animPhase -= frameDelta;
							// Keeps animPhase in 0..99 however large frameDelta gets.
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
					if (gameScreenReady) {
						progress = particleStates[kind - 80];
					}
					drawNamedIcon(
						xPos + (tileWidth >> 1),
						drawY + (tileHeight >> 1),
						0,
						0,
						letters[kind - 80],
						16777215,
						progress
					);
				}
				else if (kind >= 100 && kind <= 105) {
					int width = textWidth(3, barLabels[kind - 100]);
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
						barLabels[kind - 100],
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
		setClipRect(savedX, savedY, savedWidth, savedHeight);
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
		boolean remember
	) {
		int h = height - (paddingY << 1);
		int w = width - (paddingX << 1);
		layoutText(-1, font, text, w - 2, h, remember, true);

		if ((linesPerPage = h / fontHeight(font)) < 1) {
			linesPerPage = 1;
		}

		pageTotal = 1;
		// currentLine serves as a scratch page start here and is reset to 0 at the end. A new page
		// begins where a line top is visibleHeight or more below that start.
		for (int i = 1; i < lineTotal; i++) {
			if (lineOffsets[i] - lineOffsets[currentLine] >= visibleHeight) {
				currentLine = i - 1;
				pageTotal++;
			}
		}

		maxListPosition = scrollableLineCount - 1;

		boxX = x + paddingX;
		boxY = y + paddingY;
		boxWidth = width - (paddingX << 1);
		boxHeight = height - (paddingY << 1);
		textX = boxX;
		textY = boxY;

		int textHeight = lastLineY;
		if (textHeight < boxHeight) {
			textY += boxHeight - textHeight >> 1;
		}

		// Bits 1 and 2 control horizontal alignment and bits 4 and 8 vertical. Vertical alignment
		// applies only when the text fits on one page.
		if (align != 0) {

			if (pageTotal == 1) { // vertical alignment
				int extra = height - (paddingY << 1) - textHeight;
				if (((align & 0x4) != 0) && ((align & 0x8) != 0)) {
					boxY += extra >> 1;
					boxHeight -= extra;
				}
				else if ((align & 0x4) != 0) {
					boxY = textY = boxY + boxHeight - textHeight;
					boxHeight = textHeight;
				}
				else if ((align & 0x8) != 0) {
					textY = boxY;
					boxHeight = textHeight;
				}
			}

			{ // horizontal alignment
				int extra = width - (paddingX << 1) - maxLineWidth;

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
		textFont = font;
		currentLine = 0;
	}

	private static boolean scrollByKey(int key) {
		// scrollPosition is fixed point with 10 fraction bits. Nonzero low bits mean the view sits
		// between lines, so key 4 first snaps back to the current line top instead of moving up a
		// line.
		if (key == 4 && (scrollPosition & 0x3FF) != 0 && !isScrollAnimating()) {
			// snap back to the top of the current line first
			startScroll(
				250,
				-(scrollPosition - (lineOffsets[currentLine] << 10))
			);
			return true;
		}

		// Key 2 moves down and key 4 moves up. Both return false at the first or last line without
		// scrolling.
		if (key == 2 && ++currentLine > maxListPosition) {
			currentLine = maxListPosition;
			return false;
		}
		if (key == 4 && --currentLine < 0) {
			currentLine = 0;
			return false;
		}

		startScroll(250, (lineOffsets[currentLine] << 10) - scrollPosition);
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
		resetKeyState();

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
		int length = compressedWords.length;
		// Buckets are keyed by the first two characters: index(first) * charSet.length +
		// index(second).
		int bucket = indexOfChar(word.charAt(0)) * charSet.length;
		if (word.length() > 1) {
			bucket += indexOfChar(word.charAt(1));
		}
		int pos;
		if ((pos = dictionaryIndex[bucket]) == -1) {
			return -1;
		}
		String entry = word.length() > 1 ? word.substring(0, 2) : word;
		int matchCount = 0;
		byte prefixLen = compressedWords[pos++];
		int steps = 0;
		do {
			++steps;
			// Reports progress every 250 entries during long scans.
			if (steps % 250 == 0) {
				reportProgress(9, 0);
			}
			String prefix;
			if (prefixLen > 0) {
				prefix = entry.substring(0, prefixLen);
				// Returns 0 on the second entry that shares only one leading character, and 1 on
				// an exact match. It returns -1 when the bucket is empty or the data ends.
				if (prefixLen == 1 && ++matchCount == 2) {
					return 0;
				}
			}
			else {
				prefix = "";
			}
			entry = prefix;
			// bytes above 7 are letters, the others give the shared prefix of the next word
			while (pos < length && ((prefixLen = compressedWords[pos++]) & 0xFF) > 7) {
				entry = new StringBuffer().append(entry).append(
					(char) (prefixLen & 0xFF)
				).toString();
			}
			if (entry.equals(word)) {
				return 1;
			}
		} while (pos < length);
		return -1;
	}

	private static String wordAt(int index) {
		int end = 0;
		for (int k = 0; k < 8; k++) {
			wordChars[k] = 0;
		}
		int pos = 1;
		// Byte 0 of dictionary is skipped. index counts words from zero, and the shared prefix
		// stays in wordChars because end is reset to the prefix length.
		while (index >= 0 && pos < compressedWords.length) {
			int c = compressedWords[pos] & 0xff;
			pos++;
			wordChars[end] = c;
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
				(char) wordChars[k]
			).toString();
		}
		return out;
	}

	private static int indexOfWord(String word) {
		int wordLength = 0; // current word length
		int pos = 1;
		for (int n = 0; n < word.length(); n++) {
			searchChars[n] = word.charAt(n);
		}
		int wordIndex = 0; // word count
		boolean found = false;
		do {
			int c = compressedWords[pos] & 0xFF;
			pos++;
			wordChars[wordLength] = c;
			if (c > 7) {
				// part of a word
				++wordLength;
			}
			else {
				if (wordLength == word.length()) {
					found = true;
					for (int n = 0; n < word.length(); n++) {
						if (searchChars[n] != wordChars[n]) {
							found = false;
							break;
						}
					}
				}
				if (found) {
					break;
				}
				wordLength = c;
				++wordIndex;
			}
		} while (pos < compressedWords.length);
		// The last word has no terminator byte, so it is compared after the loop.
		if (!found) { // check the last word of the list
			found = wordLength == word.length();
			for (int n = 0; n < word.length(); n++) {
				if (wordChars[n] != searchChars[n]) {
					found = false;
					break;
				}
			}
		}
		if (!found) {
			return -1;
		}
		return wordIndex;
	}

	private static int findCharIndex(int font, char c) {
		// packedData[34 + font - 3] is the start of the font's character table, found at offset
		// 40. The next slot marks its end.
		for (int i = 0; i < packedData[34 + (font + 1 - 3)] - packedData[34 + (font - 3)]; i++) {
			if (packedData[40 + (packedData[34 + (font - 3)] + i)] == c) {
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
	 * Left-pads with zeros to minLen digits, so (7, 2) gives "07". Longer numbers are not cut.
	 */
	private static String padNumber(int value, int minLen) {
		String digits = new StringBuffer().append(value).toString();
		String zeros = "";
		int length;
		if ((length = digits.length()) < minLen) {
			for (int i = 0; i < minLen - length; i++) {
				zeros = new StringBuffer().append(zeros).append('0').toString();
			}
		}
		return new StringBuffer().append(zeros).append(digits).toString();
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
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			width += frameWidth(text.charAt(i) - '0' + 1);
		}
		return width;
	}

	private static int measureTime(int millis) {
		// Rounds up to whole seconds. For example, 61001 ms becomes 62 s, shown as "1", an
		// 11-pixel colon frame, then "02".
		int seconds = (millis + 999) / 1000;
		int secs = seconds % 60;
		int mins = seconds / 60;
		int width = measureDigits(new StringBuffer().append(mins).toString());
		width += 11;
		return width + measureDigits(padNumber(secs, 2));
	}

	private static int drawLabelPair(
		int x,
		int y,
		String label,
		String value,
		boolean alignLeft,
		boolean small
	) {
		int labelHeight = fontHeight(3);
		int valueWidth = measureDigits(value);
		int labelWidth = textWidth(3, label);
		// halfWidth is half the wider of label and value, and both are centred on the same column.
		// The return value is that full width.
		int halfWidth = valueWidth > labelWidth ? valueWidth >> 1 : labelWidth >> 1;
		drawText(
			3,
			label,
			x + (alignLeft ? -halfWidth - (labelWidth >> 1) : halfWidth - (labelWidth >> 1)),
			y,
			20
		);
		drawDigits(
			value,
			x + (alignLeft ? -halfWidth - (valueWidth >> 1) : halfWidth - (valueWidth >> 1)),
			y + labelHeight,
			false,
			true
		);
		return halfWidth << 1;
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
		int labelHeight = fontHeight(3);
		int timeWidth = measureTime(millis);
		int labelWidth = textWidth(3, label);
		// When shifted, both parts are centred at x + halfWidth. Otherwise they are centred at x.
		int halfWidth = timeWidth > labelWidth ? timeWidth >> 1 : labelWidth >> 1;
		if (showLabel) {
			drawText(3, label, x + (shifted ? halfWidth - (labelWidth >> 1) : -(labelWidth >> 1)), y, 20);
		}
		if (showTime) {
			int timeY = y + labelHeight;
			int baseX = x
					+ (shifted ? halfWidth - (timeWidth >> 1)
							: -(timeWidth >> 1));
			int seconds = (millis + 999) / 1000;
			int secs = seconds % 60;
			int mins = seconds / 60;
			int nextX = drawDigits(
				new StringBuffer().append(mins).toString(),
				baseX, timeY, false, true);
			drawFrame(11, nextX, timeY, 20, 0);
			nextX += 11;
			drawDigits(padNumber(secs, 2), nextX, timeY, false, true);
		}
		return halfWidth << 1;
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
		int divisor = powerOfTen(10, len - 1);
		for (int i = len - 1; i >= 0; i--) {
			s = new StringBuffer().append(s).append('\u0019')
					.append(10 + value / divisor % 10).append(':').toString();
			divisor /= 10;
		}
		return s;
	}

	private static void drawBar(
		int centerX,
		int centerY,
		int width,
		int height,
		boolean pressed,
		boolean clipToSaved
	) {
		int startX = centerX - (width >> 1);
		drawFrame(54, startX, centerY, 10, pressed ? 5 : 0);
		drawFrame(54, startX + width, centerY, 6, pressed ? 2 : 4);
		if (width > 0) {
			int barY = centerY - height;
			int barH = height << 1;
			// This overwrites the saved clip, so a caller's own saveClip does not survive this
			// call.
			saveClip();
			if (clipToSaved)
				clipRect(startX, barY, width, barH);
			else
				setClipRect(startX, barY, width, barH);
			// The middle is tiled in 32-pixel steps, rounded up. For example, a width of 70 needs
			// 3 tiles, with the overflow clipped.
			int tiles = (width + 32 - 1) / 32;
			for (int i = 0; i < tiles; i++) {
				drawFrame(53, startX, centerY, 6, pressed ? 5 : 0);
				startX += 32;
			}
			setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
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
			glyphAlphabet.substring(letterIndex, letterIndex + 1),
			anchorXsub - 1,
			anchorYsub - (fontHeight(6) >> 1) - 1,
			17
		);
		// A badge of -1 means no badge is drawn.
		if (badge != -1) {
			drawFrame(
				badge + 68,
				anchorXsub + (tileWidth >> 1) - 1,
				anchorYsub + (tileHeight >> 1) - 3,
				40,
				0
			);
		}
		// The fill frame slides diagonally as fillProgress >> 3 grows. It is no longer drawn once
		// that value reaches tileWidth + 42.
		if (fillProgress >> 3 < tileWidth + 42) {
			setClipRect(
				anchorXsub - (tileWidth >> 1) + 1,
				anchorYsub - (tileHeight >> 1) + 1,
				tileWidth - 2,
				tileHeight - 2
			);
			int drawOffset = (fillProgress >> 3) - (tileWidth + 42 >> 1);
			drawFrame(68, anchorXsub - drawOffset, anchorYsub - drawOffset, 3, 0);
			// The clip is reset to the full screen, not to the clip that was active before the
			// call.
			setClipRect(0, 0, screenWidth, screenHeight);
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
		packedData[2630] = (short) flag;
		packedData[2530] = (short) flag;
		packedData[2546] = (short) flag;
	}

	private static void playMusic(
		int music,
		boolean force,
		boolean loop
	) {
		// The current track restarts only when forced or when a different track is requested.
		if (force || music != currentMusic) {
			stopMusic();
			playSoundEffect(music, 200, 0);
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

		setClipRect(x, y, w, h);
	}

	private static void resetCounters() {
		rackStartTime = -1;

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
		// while rackStartTime is -1; time then starts the next one.
		if (rackStartTime != -1 && valid) {
			int delta;
			if ((delta = time - rackStartTime) < minInterval) {
				raisedRecord = true;
				minInterval = delta;
			}
			if (delta > maxInterval) {
				raisedRecord = true;
				maxInterval = delta;
			}
		}
		rackStartTime = time;
		return raisedRecord;
	}

	private static void resetBonus() {
		bonusCount = 0;
		bonusTotal = 0;
	}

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
			if((gameMode != 3) && (gameMode != 2) && (counters[25] > 0) && ((playTime - rackStartTime) <= 5000))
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
	private static boolean setTransitionState(Animator anim, int newState)
	{
		// Returns true only when the state actually changes.
		if(anim.state != newState)
		{
			anim.state = newState;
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
			int count = word ? dealWordIndexes.length : 73859;
			int pos = nextRandom() % count;
			int tick = 0;
			String candidate = null;
			for(int tries = 0; tries < count; tries++)
			{
				// tick starts at 0, so this usually fires on the first pass. textDirty limits
				// reportProgress(9, 1) to one call until the flag is cleared elsewhere.
				if((clockMs - tick) > 1000)
				{
					tick = clockMs;
					if(!textDirty)
					{
						textDirty = true;
						reportProgress(9, 1);
					}
				}
				if((((candidate = wordAt(word ? dealWordIndexes[pos] : pos)).length()) >= length) && (candidate.length() <= maxLen))
				{
					break;
				}
				if(++pos >= count)
				{
					pos = 0;
				}
			}
			return candidate;
		}
		// Build a random word of exactly maxLen letters from the compressed dictionary
		int dataPos = 0;
		int firstChar = charSet[nextRandom() % charSet.length];
		short wordCount;
		// wordCountTable holds one count per word length for each starting character, starting at
		// length 2, so maxLen must be at least 2. A character with no words of that length is drawn
		// again. If no character has any, this loop never ends.
		while((wordCount = wordCountTable[indexOfChar(firstChar) * (wordCountTable.length / charSet.length) + (maxLen - 2)]) <= 0)
		{
			firstChar = charSet[nextRandom() % charSet.length];
		}

		// pick lies in 0..wordCount-1, so it selects one of the words counted for this character
		// and length.
		int pick = nextRandom() % wordCount;
		// skip empty index entries
		for(int index = indexOfChar(firstChar) * charSet.length; (dataPos = dictionaryIndex[index]) == -1; index++)
		{
		}
		int wordLength = 0;
		// Decodes the packed list. A byte above 7 is the next letter. A byte from 0 to 7
		// ends the current word and keeps that many leading letters for the next one. For example
		// 'c','a','t',2,'b' gives "cat" and then "cab". Each finished word of exactly maxLen
		// letters uses up one pick, so the loop stops after word number pick.
		while((pick >= 0) && (dataPos < compressedWords.length))
		{
			int code = compressedWords[dataPos] & 255;
			dataPos++;
			wordChars[wordLength] = code;
			if(code > 7)
			{
				wordLength++;
				continue;
			}

			// The end marker was just stored at wordChars[maxLen], so the first maxLen letters are
			// intact when the loop exits.
			if(wordLength == maxLen)
			{
				pick--;
			}
			wordLength = code;
		}

		String result = "";
		for(int i = 0; i < maxLen; i++)
		{
			result = new StringBuffer().append(result).append((char)wordChars[i]).toString();
		}

		return result;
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
		int aRight = a.x + a.width;
		int bRight = b.x + b.width;
		int aBottom = a.y + a.height;
		int bBottom = b.y + b.height;
		// The right and bottom edges are read before any field is written, so result may be the
		// same object as a or b.
		result.x = a.x < b.x ? a.x : b.x;
		result.y = a.y < b.y ? a.y : b.y;
		result.width = (aRight > bRight ? aRight : bRight) - result.x;
		result.height = (aBottom > bBottom ? aBottom : bBottom) - result.y;
	}

	private static void drawFramedBox(int x, int y, int width, int height) {
	    setClipRect(0, 0, screenWidth, screenHeight);
	    drawTiledImage(23, x, y, width, height);
	    
	    // Draw corners
	    drawFrame(24, x, y, 40, 0);      // Top-left
	    drawFrame(24, x + width, y, 36, 1);    // Top-right
	    drawFrame(24, x + width, y + height, 20, 2);    // Bottom-right
	    drawFrame(24, x, y + height, 24, 3);    // Bottom-left
	    
	    // Draw horizontal edges
	    setClipRect(x, y - 5, width, height + 10);
	    int right = width + x;
	    int bottom = height + y;
	    
	    // Edges repeat every 45 pixels. The last one may pass the far corner and is cut by the
	    // clip.
	    for (int xPos = x; xPos <= right; xPos += 45) {
	        drawFrame(25, xPos, y, 36, 0);     // Top edge
	        drawFrame(25, xPos, bottom, 20, 2);   // Bottom edge
	    }
	    
	    // Draw vertical edges
	    setClipRect(x - 45, y, width + 90, height);
	    
	    for (int yPos = y; yPos <= bottom; yPos += 45) {
	        drawFrame(25, right, yPos, 20, 1);    // Right edge
	        drawFrame(25, x, yPos, 24, 3);    // Left edge
	    }
	    
	    // Reset clip to full screen
	    setClipRect(0, 0, screenWidth, screenHeight);
	}
	private static void drawTiledImage(int frame, int startX, int startY, int width, int height)
	{
		saveClip();
		clipRect(startX, startY, width, height);
		int tileWidth = frameWidth(frame);
		int tileHeight = frameHeight(frame);
		// Rounds up so a partial last tile is drawn. For example, width 100 with 45-pixel tiles
		// gives 3 columns, and the clip trims the overflow. A tile size of 0 would divide by zero.
		int columns = (width + (tileWidth - 1)) / tileWidth;
		int rows = (height + (tileHeight - 1)) / tileHeight;
		int drawX = startX;
		int drawY = startY;
		for(int i = 0; i < rows; i++)
		{
			drawX = startX;
			for(int j = 0; j < columns; j++)
			{
				drawFrame(frame, drawX, drawY, 20, 0);
				drawX += tileWidth;
			}

			drawY += tileHeight;
		}

		// The clip is restored from the saved clip rather than reset to the full screen.
		setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}


	private static void resetToastOffset()
	{
		toastOffset = fontHeight(3);
	}


	private static int addToast(String text, int style, int y)
	{
		// At most 8 toasts. Returns the slot used, or -1 when all are active, in which case the
		// text is dropped.
		for(int i = 0; i < 8; i++)
		{
			if(toasts[i].active)
			{
				continue;
			}

			toasts[i].active = true;
			toasts[i].text = text;
			toasts[i].icon = -1;
			toasts[i].progress = 0;
			toasts[i].holdTime = 500;
			toasts[i].y = y;
			toasts[i].width = textWidth(3, text);
			if(focusedToast == -1)
			{
				focusedToast = i;
			}

			return i;
		}

		return -1;
	}


	private static void updateToasts(int delta)
	{
		for(int i = 0; i < 8; i++)
		{
			if(!toasts[i].active)
			{
				continue;
			}

			// progress 0..0x8000 slides in, then holds at 0x8000 for holdTime ms, then
			// 0x8000..0x10000 slides out. After that the slot is freed. At 65 per ms each half
			// takes about 504 ms.
			if(toasts[i].progress >= 0x10000)
			{
				toasts[i].active = false;
				continue;
			}

			// Only the focused toast slides in, so other active toasts wait at their current
			// progress.
			if(((focusedToast == i) || (focusedToast == -1)) && (toasts[i].progress < 0x8000))
			{
				if(focusedToast == -1)
				{
					focusedToast = i;
				}

				toasts[i].progress += delta * 65;
			}

			if(toasts[i].progress >= 0x8000)
			{
				if(toasts[i].holdTime > 0)
				{
					toasts[i].progress = 0x8000;
					toasts[i].holdTime -= delta;
					continue;
				}

				// Focus is released once the holder starts leaving, which lets the next toast
				// enter.
				if(focusedToast == i)
				{
					focusedToast = -1;
				}

				toasts[i].progress += delta * 65;
				if(toasts[i].progress > 0x10000)
				{
					toasts[i].progress = 0x10000;
				}
			}
		}

	}


	private static void paintToasts()
	{
		for(int i = 0; i < 8; i++)
		{
			if(!toasts[i].active)
			{
				continue;
			}

			// progress >> 8 runs from 0 to 256, so sineTable needs 257 entries.
			int sin = sineTable[toasts[i].progress >> 8];
			if(toasts[i].progress < 0x8000)
			{
				sin = 256 - sin;
			} else
			{
				sin = -(256 - sin);
			}
			// + binds tighter than >>, so this is half of screenWidth plus the text width.
			int x = screenWidth + toasts[i].width >> 1;
			int slideX = sin * x >> 8;
			x = (screenWidth >> 1) + slideX - (toasts[i].width >> 1);
			if(toasts[i].icon != -1)
			{
				drawFrame(toasts[i].icon, x, toasts[i].y, 6, 0);
				x += frameWidth(toasts[i].icon) << 1;
			}

			drawText(3, toasts[i].text, x, toasts[i].y - (toastOffset >> 1), 20);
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
					resumeSavedGame = dataStream.readBoolean();
					savedGameMode = dataStream.readInt();
					for(int i = 0; i < 5; i++)
					{
						slots[i].saved = dataStream.readBoolean();
						if(slots[i].saved)
						{
							slots[i].started = dataStream.readBoolean();
							slots[i].score = dataStream.readInt();
							slots[i].levelNumber = dataStream.readInt();
							slots[i].moveCount = dataStream.readInt();
							slots[i].roundsLeft = dataStream.readInt();
							slots[i].bank = dataStream.readInt();
							slots[i].rackCleared = dataStream.readBoolean();
							slots[i].timeLeft = dataStream.readInt();
							slots[i].selectedWord = dataStream.readInt();
							slots[i].rackStartTime = dataStream.readInt();
							slots[i].day = dataStream.readInt();
							slots[i].hintUsed = dataStream.readBoolean();
							slots[i].playTime = dataStream.readInt();
							slots[i].seed = dataStream.readInt();
							slots[i].wordCode = dataStream.readInt();
							// A slot without a rack tile is a finished game's (see prepareSave).
							slots[i].completed = true;
							for(int j = 0; j < 7; j++)
							{
								slots[i].tiles[j] = dataStream.readInt();
								slots[i].completed &= slots[i].tiles[j] == -1;
							}

							for(int j = 0; j < 5; j++)
							{
								slots[i].positions[j] = dataStream.readInt();
								slots[i].values[j] = dataStream.readInt();
							}

							slots[i].tileCount = dataStream.readInt();
							slots[i].wordCount = dataStream.readInt();
							slots[i].words = new int[slots[i].wordCount];
							for(int j = 0; j < slots[i].wordCount; j++)
							{
								slots[i].words[j] = dataStream.readInt();
							}

							slots[i].extraCount = dataStream.readInt();
							slots[i].extras = new int[slots[i].extraCount];
							for(int j = 0; j < slots[i].extraCount; j++)
							{
								slots[i].extras[j] = dataStream.readInt();
							}

						}
					}

					for(int i = 0; i < 31; i++)
					{
						counters[i] = dataStream.readInt();
					}

					maxInterval = dataStream.readInt();
					minInterval = dataStream.readInt();
					achievements = dataStream.readInt();
					announcedAchievements = achievements;
					byteIn = null;
					dataStream = null;
					// dayNumber must already hold the current day. A saved mode-4 game stamped
					// with another day comes back with resumeSavedGame false.
					if(resumeSavedGame && (savedGameMode == 4) && (slots[4].day != dayNumber))
					{
						resumeSavedGame = false;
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


	private static boolean saveGameData(boolean resumable)
	{
		try
		{
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			dataOut.writeInt(1551);
			// resumable and gameMode are read back as resumeSavedGame and savedGameMode in loadGameData.
			dataOut.writeBoolean(resumable);
			dataOut.writeInt(gameMode);
			for(int i = 0; i < 5; i++)
			{
				dataOut.writeBoolean(slots[i].saved);
				if(slots[i].saved)
				{
					dataOut.writeBoolean(slots[i].started);
					dataOut.writeInt(slots[i].score);
					dataOut.writeInt(slots[i].levelNumber);
					dataOut.writeInt(slots[i].moveCount);
					dataOut.writeInt(slots[i].roundsLeft);
					dataOut.writeInt(slots[i].bank);
					dataOut.writeBoolean(slots[i].rackCleared);
					dataOut.writeInt(slots[i].timeLeft);
					dataOut.writeInt(slots[i].selectedWord);
					dataOut.writeInt(slots[i].rackStartTime);
					dataOut.writeInt(slots[i].day);
					dataOut.writeBoolean(slots[i].hintUsed);
					dataOut.writeInt(slots[i].playTime);
					dataOut.writeInt(slots[i].seed);
					dataOut.writeInt(slots[i].wordCode);
					for(int j = 0; j < 7; j++)
					{
						dataOut.writeInt(slots[i].tiles[j]);
					}

					for(int j = 0; j < 5; j++)
					{
						dataOut.writeInt(slots[i].positions[j]);
						dataOut.writeInt(slots[i].values[j]);
					}

					dataOut.writeInt(slots[i].tileCount);
					dataOut.writeInt(slots[i].wordCount);
					for(int j = 0; j < slots[i].wordCount; j++)
					{
						dataOut.writeInt(slots[i].words[j]);
					}

					dataOut.writeInt(slots[i].extraCount);
					for(int j = 0; j < slots[i].extraCount; j++)
					{
						dataOut.writeInt(slots[i].extras[j]);
					}

				}
			}

			for(int i = 0; i < 31; i++)
			{
				dataOut.writeInt(counters[i]);
			}

			dataOut.writeInt(maxInterval);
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
		if(slots[index].saved)
		{
			slots[index].saved = false;
			// Arrays are released only for slots in use. Loading rebuilds them from the stored
			// counts.
			slots[index].words = null;
			slots[index].extras = null;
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
		// leap days of the years before this one, the first one in 1972
		int leapDays = (dayNumber + 365) / 1461;
		// dayNumber counts whole UTC days since the epoch, and a year takes 1461 / 4 days on
		// average. Example: day 10957 gives leapDays (10957 + 365) / 1461 = 7, years
		// (4 * 10957 + 2) / 1461 = 30, dayOfYear 0 and year 30 + 1970.
		int years = (4 * dayNumber + 2) / 1461;
		dayOfYear = dayNumber - years * 365 - leapDays;
		year = years + 1970;
		// Every year divisible by 4 counts as leap here, which gives February 29 days in the loop
		// below.
		leapYear = (year & 3) == 0;
		monthIndex = 0;
		dayOfMonth = dayOfYear;
		for(int i = 0; i < 12; i++)
		{
			int extraDay = 0;
			if((i == 1) && leapYear)
			{
				extraDay = 1;
			}

			if(dayOfMonth < daysPerMonth[i] + extraDay)
			{
				break;
			}

			monthIndex++;
			dayOfMonth -= daysPerMonth[i] + extraDay;
		}

	}

	private static int lookupImageSize(int icon) {
	    String[] buttonLabels = {
	        labels[70], labels[75], labels[73], labels[69], labels[71], labels[72]
	    };
	    
	    int[] sizes = {
	        1048593, 983053, 1245197, 2097185, 2097185, 2097185, 2097185, 2097184, 2097185, 
	        720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 720911, 
	        3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 
	        3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 3670072, 
	        3670072, 3670072, 3670072, 14286849, 3670072, 1572887, 1572887, 1572887, 851986, 
	        1179661, 851986, 1179661
	    };

	    // Icons 1..49 come from the table. Icons 100..105 return the label width plus 24 in the
	    // high 16 bits and 22 in the low 16. Icons 80..86 pack tileWidth and tileHeight the same way,
	    // so tileHeight must fit in 16 bits. Anything else returns -1.
	    if (icon >= 1 && icon <= 49) {
	        return sizes[icon - 1];
	    }
	    
	    if (icon >= 80 && icon <= 86) {
	        return (tileWidth << 16) | tileHeight;
	    }
	    
	    if (icon >= 100 && icon <= 105) {
	        int width = textWidth(3, buttonLabels[icon - 100]);
	        return ((width + 24) << 16) | 0x16;
	    }

	    return -1; // No resource
	}

	private static int fontForCode(int code) {
	    if (code == 2) return 4;
	    if (code == 3) return 5;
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

	    // boxHeight and boxWidth are read after the layoutText call above.
	    int height = boxHeight;
	    int width = boxWidth;
	    // The dialog height, including the button row, is never below 141.
	    if ((height += buttonHeight) < 141) height = 141;

	    // Reassign dialog fields
	    dialogTargetLeft = (dialogBounds.x + (dialogBounds.width >> 1) - (width >> 1)) << 11;
	    dialogTargetTop = (dialogBounds.y + (dialogBounds.height >> 1) - (height >> 1) - (buttonHeight >> 1)) << 11;
	    dialogTargetRight = dialogTargetLeft + (width << 11);
	    dialogTargetBottom = dialogTargetTop + ((height + (buttonHeight >> 1)) << 11);
	    
	    dialogTextBottom = (dialogBounds.y + (dialogBounds.height + height >> 1)) - buttonHeight;
	    dialogCenterX = ((dialogTargetLeft + dialogTargetRight) >> 1);
	    dialogCenterY = ((dialogTargetTop + dialogTargetBottom) >> 1);
	    dialogLeft = dialogRight = dialogCenterX;
	    dialogTop = dialogBottom = dialogCenterY;

	    // Assign dialog properties
	    dialogText = text;
	    dialogActive = true;
	    dialogClosing = false;
	    dialogDone = false;
	    // The parameters shadow the fields of the same name, hence the class prefix.
	    GameScreen.dialogType = dialogType;
	    GameScreen.canContinue = canContinue;

	    if (GameScreen.dialogType == 3) {
	        popRequested = false;
	    }
	    
	    // Any dialog with buttons always sets dialogModal.
	    dialogModal = (dialogType == 0) ? showCredits : true;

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
	        setScrollMode(-1, true);
	    }
	}

    private static boolean showOrQueueDialog(String text, Panel panel, int width, int height, boolean showCredits, int type, boolean isModal) {
        // Only the upper bound is clamped. With screenWidth 240, width is capped at 225, height at
        // panel.height - 15 - 23.
        if (width > screenWidth - (screenWidth >> 4)) {
            width = screenWidth - (screenWidth >> 4);
        }
        if (height > panel.height - (screenWidth >> 4) - 23) {
            height = panel.height - (screenWidth >> 4) - 23;
        }
        dialogWidth = width;
        dialogHeight = height;

        // While a dialog is shown, the new one is stored in the single queue slot and replaces any
        // earlier queued dialog. dialogWidth and dialogHeight are still overwritten here.
        if (dialogActive) {
            dialogQueued = true;
            queuedType = type;
            queuedPanel = panel;
            queuedText = text;
            queuedX = width;
            queuedY = height;
            queuedFlag = showCredits;
            queuedTimeout = 0;
            queuedModal = isModal;
            return false;
        } else {
            showDialog(text, panel, width, height, showCredits, type, isModal);
            return true;
        }
    }

    private static void showTimedPanel(String text, int dummy1, Panel panel, int width, int height, boolean command) {
        if (showOrQueueDialog(text, panel, width, height, false, 0, false)) {
            dialogClosing = true;
            dialogTimeout = 3000;
        } else {
            // showOrQueueDialog reset queuedTimeout to 0, so it is set afterwards for the queued dialog
            // to auto-close when it opens.
            queuedTimeout = 3000;
        }
    }

    private static void showFixedPanel(String text, Panel panel, int dummy, int dummy2, int type) {
        showOrQueueDialog(text, panel, 354, 141, false, type, false);
    }

    private static void showModalPanel(String text, Panel panel, int dummy, int dummy2, int dummy3, int timeout) {
        // Shown at the fixed size 354x141 after clamping, and always armed to close after 5000 ms,
        // whether it opens now or from the queue.
        if (showOrQueueDialog(text, panel, 354, 141, false, 2, true)) {
            dialogClosing = true;
            dialogTimeout = 5000;
        } else {
            queuedTimeout = 5000;
        }
    }

    /**
     * Collapses the target rectangle to the closed point. The edges then ease there, and
     * updateDialog clears dialogActive once the bottom edge is within 5 px.
     */
    private static void closeDialog() {
        dialogDone = true;
        dialogClosing = false;
        dialogTargetLeft = dialogTargetRight = dialogCenterX;
        dialogTargetTop = dialogTargetBottom = dialogCenterY;

        if (dialogModal) {
            setScrollMode(0, true);
        }
    }

    private static void updateDialog(int dt) {
        if (dialogActive) {
            if (dialogClosing) {
                if (!dialogDone) {
                    // A timeout of -1 never counts down, so such a dialog closes only through
                    // confirmDialog or a label hit.
                    if (dialogTimeout >= 0) {
                        dialogTimeout -= dt;
                        if (dialogTimeout <= 0) {
                            closeDialog();
                        }
                    }
                }
            }
            if (dialogLabelCount > 0 && labelPressed) {
                hitTestLabels(pointerX, pointerY);
            }

            // --- Left edge easing ---
            int leftStep = (dialogTargetLeft - dialogLeft) * frameDelta * 30;
            dialogLeft += (leftStep >> 11);
            int leftStepSign = 0;
            if (leftStep != 0) {
                leftStepSign = leftStep > 0 ? 1 : -1;
            }
            int leftRestSign = 0;
            if (dialogTargetLeft - dialogLeft != 0) {
                leftRestSign = dialogTargetLeft - dialogLeft > 0 ? 1 : -1;
            }
            // The signs differ when the step overshot the target or rounded to zero while distance
            // remains, so the edge snaps instead of stalling one unit short.
            if (leftStepSign != leftRestSign) {
                dialogLeft = dialogTargetLeft; // Snap to target if we passed it
            }

            // --- Top edge easing ---
            int topStep = (dialogTargetTop - dialogTop) * frameDelta * 30;
            dialogTop += (topStep >> 11);
            int topStepSign = 0;
            if (topStep != 0) {
                topStepSign = topStep > 0 ? 1 : -1;
            }
            int topRestSign = 0;
            if (dialogTargetTop - dialogTop != 0) {
                topRestSign = dialogTargetTop - dialogTop > 0 ? 1 : -1;
            }
            if (topStepSign != topRestSign) {
                dialogTop = dialogTargetTop; // Snap to target if we passed it
            }

            // --- Right edge easing ---
            int rightStep = (dialogTargetRight - dialogRight) * frameDelta * 30;
            dialogRight += (rightStep >> 11);
            int rightStepSign = 0;
            if (rightStep != 0) {
                rightStepSign = rightStep > 0 ? 1 : -1;
            }
            int rightRestSign = 0;
            if (dialogTargetRight - dialogRight != 0) {
                rightRestSign = dialogTargetRight - dialogRight > 0 ? 1 : -1;
            }
            if (rightStepSign != rightRestSign) {
                dialogRight = dialogTargetRight; // Snap to target if we passed it
            }

            // --- Bottom edge easing ---
            int bottomStep = (dialogTargetBottom - dialogBottom) * frameDelta * 30;
            dialogBottom += (bottomStep >> 11);
            int bottomStepSign = 0;
            if (bottomStep != 0) {
                bottomStepSign = bottomStep > 0 ? 1 : -1;
            }
            int bottomRestSign = 0;
            if (dialogTargetBottom - dialogBottom != 0) {
                bottomRestSign = dialogTargetBottom - dialogBottom > 0 ? 1 : -1;
            }
            if (bottomStepSign != bottomRestSign) {
                dialogBottom = dialogTargetBottom; // Snap to target if we passed it
            }

            // 10240 is 5 px in the 11-bit fixed point. The close counts as finished once the
            // bottom edge is that close to its collapsed target.
            if (dialogDone && abs(dialogTargetBottom - dialogBottom) < 10240) {
                dialogText = null;
                dialogScroll = 0;
                if (dialogQueued) {
                    dialogQueued = false;
                    // The queued dialog opens straight from the closing one, so dialogActive stays true
                    // and the return skips clearing it. A queued timeout of 0 leaves the new
                    // dialog without an auto-close.
                    showDialog(queuedText, queuedPanel, queuedX, queuedY, queuedFlag, queuedType, queuedModal);
                    dialogClosing = queuedTimeout != 0;
                    dialogTimeout = queuedTimeout;
                    return;
                }
                dialogActive = false;
                dialogModal = false;
            }
        }
    }

    private static void confirmDialog() {
        labelPressed = false;
        if (dialogType != 0) {
            // Dialogs with a type close only when a label was hit. For type 3 the left label (zone
            // 1) confirms and the right one declines.
            if (hitZone != 0) {
                if (dialogType == 3) {
                    popRequested = (hitZone == 1);
                }
                closeDialog();
            }
        } else if (!dialogClosing || dialogTimeout != -1) {
            closeDialog();
        }
    }

    private static void setLabels(int count, String text1, String text2) {
        dialogLabelCount = count;
        hitZone = 0; // Hit zone: 0=none, 1=left, 2=right

        // Labels are padded 12 px on each side of the text. Text1 must be non-null when count is
        // at least 1, and text2 when count is 2.
        if (count > 0) {
            label1Text = text1.toUpperCase();
            label1TextWidth = textWidth(3, label1Text);
            label1Width = label1TextWidth + 24;
            label1Height = 22;
        }

        if (count - 1 > 0) {
            label2Text = text2.toUpperCase();
            label2TextWidth = textWidth(3, label2Text);
            label2Width = label2TextWidth + 24;
            label2Height = 22;
        }

        layoutLabels();
    }

    private static void layoutLabels() {
        if (dialogLabelCount == 1) {
            label1X = screenWidth >> 1;
        } else {
            // With two labels, the first label's left edge sits on the target left edge in pixels.
            // (w + 1) >> 1 rounds the half width up, so a width of 45 gives 23. Target edges are
            // used, so the layout matches the final rectangle during the opening animation.
            label1X = (dialogTargetLeft >> 11) + (label1Width + 1 >> 1);
        }

        label1Y = dialogTextBottom + 11;
        // The second label's right edge sits 1 px inside the target right edge.
        label2X = (dialogTargetRight >> 11) - (label2Width + 1 >> 1) - 1;
        label2Y = dialogTextBottom + 11;
    }

    private static boolean hitTestLabels(int x, int y) {
        int dX1 = abs(label1X - x);
        int dY1 = abs(label1Y - y);
        int dX2 = abs(label2X - x);
        int dY2 = abs(label2Y - y);

        // Bounds are inclusive. Where both labels overlap, the first label wins.
        if (dX1 <= (label1Width >> 1) && dY1 <= (label1Height >> 1)) {
            hitZone = 1;
        } else if (dX2 <= (label2Width >> 1) && dY2 <= (label2Height >> 1)) {
            hitZone = 2;
        } else {
            hitZone = 0;
        }

        return hitZone > 0;
    }

    private static void playSubmitFeedback() {
        vibrate(100);
        playSoundEffect(14, 1, 1);
    }

    private static int timeTier(int time) {
        int gap;
        // Buckets the time since rackStartTime into whole seconds: 0-999 ms gives tier 1 and
        // 4000-4999 gives tier 5. A later time gives 0, and a negative gap gives 1.
        if ((gap = time - rackStartTime) < 1000) {
            return 1;
        } else if (gap < 2000) {
            return 2;
        } else if (gap < 3000) {
            return 3;
        } else if (gap < 4000) {
            return 4;
        } else if (gap < 5000) {
            return 5;
        }
        return 0;
    }

    private static int computeBonus(int base, int limit, int tier) {
        // Tiers 1-5 pay 50% down to 10% of base, so base 250 at tier 3 gives 75. Tiers 6 and 7 pay
        // 2 per whole second of limit: 4500 gives 8.
        switch (tier) {
            case 1:
                return base * 50 / 100;
            case 2:
                return base * 40 / 100;
            case 3:
                return base * 30 / 100;
            case 4:
                return base * 20 / 100;
            case 5:
                return base * 10 / 100;
            case 6:
                return (limit / 1000 << 1);
            case 7:
                return (limit / 1000 << 1);
            default:
                return 0;
        }
    }

    private static String formatNumberText(String text, int value) {
        return replacePlaceholder(text, buildScoreString(value, 1), 1);
    }

    /**
     * Takes the first free slot of 20, or returns -1 when all are used. Every setter below accepts
     * -1 and returns false, so a failed allocation can be passed on unchecked.
     */
    private static int allocSprite(int type) {
        for (int slot = 0; slot < 20; slot++) {
            if (!buttons[slot].active) {
                buttons[slot].active = true;
                buttons[slot].type = type;
                buttons[slot].state = 5;
                buttons[slot].offsetX = 0;
                buttons[slot].offsetY = 0;
                buttons[slot].altFrame = -1;
                spriteCount++;
                switch (type) {
                    case 1:
                        buttons[slot].width = tileWidth;
                        buttons[slot].height = tileHeight;
                        // Icons start at a phase offset from 3000 by a random amount below 20000.
                        buttons[slot].phase = 3000 + nextRandom() % 20000;
                        break;
                    case 2:
                    case 3:
                        buttons[slot].width = 24;
                        buttons[slot].height = 22;
                        buttons[slot].contentWidth = 0;
                        break;
                    default:
                        break;
                }
                return slot;
            }
        }
        return -1;
    }

    private static boolean setSpriteHighlighted(int id, boolean highlighted) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].highlighted = highlighted;
            return true;
        }
        return false;
    }

    private static boolean setSpriteVisible(int id, boolean visible) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].visible = visible;
            return true;
        }
        return false;
    }

    private static boolean setSpriteFrame(int id, int frame, int anchor) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].frame = frame;
            buttons[id].anchor = anchor;
            // Type 0 takes the frame's size. Type 3 keeps its height and pads the frame width by
            // 24, like text buttons.
            if (buttons[id].type == 0) {
                buttons[id].width = frameWidth(frame);
                buttons[id].height = frameHeight(frame);
            } else if (buttons[id].type == 3) {
                buttons[id].contentWidth = frameWidth(frame);
                buttons[id].width = buttons[id].contentWidth + 24;
            }
            return true;
        }
        return false;
    }

    private static boolean setSpriteAltFrame(int id, int altFrame) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].altFrame = altFrame;
            return true;
        }
        return false;
    }

    // Frame index is the position of the character in the glyph lookup string, or -1
    private static boolean setSpriteGlyph(int id, String chars, int index) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            int found = -1;
            // index must be within chars. A character missing from glyphAlphabet stores frame -1,
            // which getSpriteGlyph renders as "?".
            char wanted = chars.charAt(index);
            for (int pos = 0; pos < glyphAlphabet.length(); pos++) {
                if (glyphAlphabet.charAt(pos) == wanted) {
                    found = pos;
                    break;
                }
            }
            buttons[id].frame = found;
            if (found != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static int getSpriteWidth(int id) {
        if (id < 0) {
            return 0;
        }
        // The slot's used flag is not checked here, so a released slot still reports its last
        // width.
        return buttons[id].width;
    }

    private static String getSpriteGlyph(int id) {
        if (id < 0) {
            return "";
        }
        if (buttons[id].frame != -1) {
            return glyphAlphabet.substring(buttons[id].frame, buttons[id].frame + 1);
        }
        return "?";
    }

    private static boolean setSpriteText(int id, String text) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].text = text;
            buttons[id].contentWidth = textWidth(3, text);
            buttons[id].width = buttons[id].contentWidth + 24;
            return true;
        }
        return false;
    }

    private static boolean setSpritePosition(int id, int x, int y) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].x = x;
            buttons[id].y = y;
            return true;
        }
        return false;
    }

    private static boolean setSpriteOffsetY(int id, int ignored, int offsetY) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].offsetX = 0;
            buttons[id].offsetY = offsetY;
            return true;
        }
        return false;
    }

    private static int getSpriteY(int id) {
        if (id < 0) {
            return 0;
        }
        if (buttons[id].active) {
            return buttons[id].y;
        }
        // A negative id gives 0 but an unused slot gives -1.
        return -1;
    }

    // Anchor bits 0-1 pick the horizontal side, bits 4-5 the vertical side
    private static boolean placeSprite(int id, int x, int y, int anchor) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            int halfWidth = 0;
            // Sprite x and y are centres. Horizontal anchor value 1 treats x as the left edge, and
            // any other nonzero value treats it as the right edge; vertical value 16 likewise
            // treats y as the top. Width 40 at x 100 with anchor 1 gives centre 120.
            if ((anchor & 3) != 0) {
                halfWidth = buttons[id].width >> 1;
            }
            int halfHeight = 0;
            if ((anchor & 0x30) != 0) {
                halfHeight = buttons[id].height >> 1;
            }
            buttons[id].x = x + ((anchor & 3) == 1 ? halfWidth : -halfWidth);
            buttons[id].y = y + ((anchor & 0x30) == 16 ? halfHeight : -halfHeight);
            return true;
        }
        return false;
    }

    private static boolean setSpriteSize(int id, int width, int height) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].width = width;
            buttons[id].height = height;
            return true;
        }
        return false;
    }

    private static boolean setSpriteMarked(int id, boolean marked) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].enabled = marked;
            return true;
        }
        return false;
    }

    private static boolean releaseSprite(int id, int ignored) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].active) {
            buttons[id].state = -1;
            return true;
        }
        return false;
    }

    // Moves a sprite from the regular draw mask to the end of the deferred draw list
    private static boolean deferSprite(int id) {
        // id must be below 32 for the shift. The sprite then draws after every masked sprite, on
        // top of them.
        if ((spriteMask & 1 << id) != 0) {
            spriteMask &= ~(1 << id);
            deferredSprites[deferredCount++] = id;
            return true;
        }
        return false;
    }

    private static boolean undeferSprite(int id) {
        // The mask bit is set even when the id is not in the deferred list. Removal shifts later
        // entries down to keep draw order.
        if ((spriteMask & 1 << id) == 0) {
            spriteMask |= 1 << id;
            for (int pos = 0; pos < deferredCount; pos++) {
                if (deferredSprites[pos] == id) {
                    for (int next = pos; next < deferredCount - 1; next++) {
                        deferredSprites[next] = deferredSprites[next + 1];
                    }
                    deferredCount--;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static boolean spriteContains(int id, int px, int py, boolean enlarged) {
        // With enlarged true the reach is the full width and height, so the hit box is twice the
        // sprite size. With false it is the sprite's own box around its centre plus offset.
        int shift = 1 - (enlarged ? 1 : 0);
        int reachX = buttons[id].width >> shift;
        int reachY = buttons[id].height >> shift;
        int distX = px - (buttons[id].x + buttons[id].offsetX);
        int distY = py - (buttons[id].y + buttons[id].offsetY);
        boolean inside = false;
        if (distX >= -reachX && distX <= reachX && distY >= -reachY && distY <= reachY) {
            inside = true;
        }
        return inside;
    }

    // Small-scale sprites first, then large ones, then the deferred list
    private static void drawSprites() {
        // Sprites with scale below 512 are drawn before larger ones, and deferred sprites last, so
        // later passes cover earlier ones.
        for (int slot = 0; slot < 20; slot++) {
            if ((spriteMask & 1 << slot) != 0 && buttons[slot].scale < 512) {
                drawSprite(slot);
            }
        }
        for (int slot = 0; slot < 20; slot++) {
            if ((spriteMask & 1 << slot) != 0 && buttons[slot].scale >= 512) {
                drawSprite(slot);
            }
        }
        for (int pos = 0; pos < deferredCount; pos++) {
            drawSprite(deferredSprites[pos]);
        }
    }

    private static void drawSprite(int id) {
        if (buttons[id].active && buttons[id].visible) {
            boolean hovered = false;
            // Only the hover sprite tests the pointer, using the enlarged hit box.
            if (id == activeButton) {
                hovered = spriteContains(activeButton, pointerX, pointerY, true);
            }
            switch (buttons[id].type) {
                case 0:
                    // An altFrame of -1 means a single frame. Otherwise highlighted picks frame
                    // and unhighlighted picks altFrame.
                    if (buttons[id].altFrame != -1) {
                        drawFrame(buttons[id].highlighted ? buttons[id].frame : buttons[id].altFrame,
                                buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY, 3,
                                buttons[id].anchor);
                        break;
                    }
                    drawFrame(buttons[id].frame, buttons[id].x + buttons[id].offsetX,
                            buttons[id].y + buttons[id].offsetY, 3, buttons[id].anchor);
                    return;
                case 1:
                    {
                        // The icon shift scales 6x8 by scale / 4096: scale 4096 gives 6x8 and 8192
                        // gives 12x16. letterPoints is indexed by frame, so frame must be a valid
                        // index.
                        int shiftX = 6 * buttons[id].scale >> 12;
                        int shiftY = 8 * buttons[id].scale >> 12;
                        drawNamedIcon(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY, shiftX,
                                shiftY, buttons[id].frame, buttons[id].phase, letterPoints[buttons[id].frame]);
                        return;
                    }
                case 2:
                    // Text buttons are hidden while a dialog with a nonzero type is active.
                    if (!dialogActive || dialogType == 0) {
                        drawBar(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY,
                                buttons[id].contentWidth, buttons[id].height, hovered, false);
                        drawText(3, buttons[id].text, buttons[id].x + buttons[id].offsetX,
                                buttons[id].y + buttons[id].offsetY - (fontHeight(3) >> 1), 17);
                    }
                    return;
                case 3:
                    drawBar(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY,
                            buttons[id].contentWidth, buttons[id].height, hovered, false);
                    if (buttons[id].altFrame != -1) {
                        drawFrame(buttons[id].highlighted ? buttons[id].frame : buttons[id].altFrame,
                                buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY, 3,
                                buttons[id].anchor);
                        return;
                    }
                    drawFrame(buttons[id].frame, buttons[id].x + buttons[id].offsetX,
                            buttons[id].y + buttons[id].offsetY, 3, buttons[id].anchor);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawStatusBar() {
        int tileX = 0;
        // progress << 7 >> 12 maps 0..4096 to 0..128, so sineTable needs 129 entries if progress
        // reaches 4096.
        short ease = sineTable[animator.progress << 7 >> 12];
        // ease 256 puts the bar at y 0 and ease 0 hides it fully above the screen. Height 38 at
        // ease 128 gives -19.
        int top = -(statusPanel.height * (256 - ease)) >> 8;
        int inTransition = 0;
        if (animator.state == 2 || animator.state == 3) {
            inTransition = 1;
        }
        // The 336-px-wide frame 855 is tiled until it covers the screen width.
        for (; tileX < screenWidth; tileX += 336) {
            drawFrame(855, tileX, top, 20, 0);
        }
        int left = statusPanel.x + 8;
        int textY = top + 8;
        fontHeight(3);
        int levelEnd = left;
        if (gameMode != 4 && statusWide) {
            levelEnd += drawLabelPair(left, textY, labels[174], new StringBuffer().append(levelNumber).toString(), false, true);
        }
        scoreWidth = drawLabelPair(scoreCenterX = statusPanel.x + statusPanel.width - 8, textY, labels[176],
                padNumber(displayedScore, 5), true, true);
        // The score ends 8 px from the panel's right edge, so its centre is that point minus half
        // the width. With a right point of 232 and width 60 the centre is 202.
        scoreCenterX -= scoreWidth >> 1;
        int scoreLeft = statusPanel.x + statusPanel.width - 8 - scoreWidth;
        if (isTicking) {
            boolean lit = true;
            boolean visible = false;
            // The time is drawn steadily above 10 s, at zero, or during transition phases 2 and 3.
            // Otherwise it blinks on a 400 ms cycle, shown in the first 200 ms.
            if (remainingTime > 10000 || remainingTime == 0 || remainingTime % 400 < 200 || inTransition != 0) {
                visible = true;
            }
            // While timeFlash runs, the time is also hidden, and drawn unlit, for the first 100 ms
            // of every 200 ms.
            if (timeFlash > 0 && inTransition == 0) {
                timeFlash -= frameDelta;
                if (remainingTime % 200 < 100) {
                    visible = false;
                    lit = false;
                }
            }
            if (statusWide) {
                // The wide layout centres the time between the level text and the score. The
                // narrow one drops the level and puts the time at the left margin.
                timeWidth = drawTimeLabel(timeCenterX = levelEnd + (scoreLeft - levelEnd >> 1), textY, labels[175],
                        timeValue, visible, false, lit);
                return;
            }
            timeWidth = drawTimeLabel(left, textY, labels[175], timeValue, visible, true, lit);
            timeCenterX = left + (timeWidth >> 1);
        }
    }

    private static void layoutStatusBar() {
        int panelWidth = screenWidth;
        statusPanel.y = 0;
        statusPanel.x = screenWidth - panelWidth >> 1;
        statusPanel.width = panelWidth;
        int labelsWidth = measureLabelWidth(labels[174], new StringBuffer().append(levelNumber).toString())
                + measureLabelWidth(labels[176], padNumber(displayedScore, 5));
        int timeValueWidth = measureTime(timeValue);
        int timeLabelWidth = textWidth(3, labels[175]);
        int totalWidth = labelsWidth + (timeLabelWidth > timeValueWidth ? timeLabelWidth : timeValueWidth);
        boolean fits = false;
        // The bar is wide only when level, score and the wider of the time label and value fit
        // inside the 8 px margins on both sides.
        if (totalWidth < panelWidth - 16) {
            fits = true;
        }
        statusWide = fits;
        // Height is an 8 px top margin, one line of font 3 and 15 px below.
        statusPanel.height = 8 + fontHeight(3) + 15;
    }

    /**
     * 8 bits per element: for bitIndex 19, wordIndex is 2 and shift is -3, then src[3] follows
     * with shift 5. A zero shift reads only one element. An index past the end does nothing beyond
     * clearBitValue.
     */
    private static void readBits(final int[] src, final int bitIndex) {
        int wordIndex = bitIndex / 8;
        int shift = -(bitIndex & 7);
        clearBitValue();
        if (wordIndex < src.length) {
            mergeBits(src[wordIndex], shift);
            if (shift < 0 && wordIndex + 1 < src.length) {
                mergeBits(src[wordIndex + 1], shift + 8);
            }
        }
    }

    // The 8 bits readBits has read, lowest bit first (readBits is its only user).
    private static int bitValue;

    private static void clearBitValue() {
        bitValue = 0;
    }

    // Ors value into the 8 bits, shifted left by shift or right by -shift when shift is negative.
    private static void mergeBits(int value, int shift) {
        bitValue |= (shift >= 0 ? value << shift : value >> -shift) & 0xff;
    }

    /**
     * Tiles frame 49 every 336 pixels across, fills everything below the 124-pixel table band with
     * one colour, then slides each item in from the side.
     */
    private static void drawTable() {
        for (int t = 0; t < screenWidth; t += 336) {
            drawFrame(49, t, tablePanel.y + tableOffsetY, 20, 0);
        }
        int t = tablePanel.y + tableOffsetY + 124;
        if (t < screenHeight) {
            graphics.setColor(0x2821);
            graphics.fillRect(0, t, screenWidth, screenHeight - t);
        }
        for (int j = 0; j < tileCount; j++) {
            // Each tile starts 512 units later than the one before, which is 256 steps of
            // tileDropAnim.progress. The clamp to 0..4096 keeps the index below in 0..128 (progress/32), so
            // sineTable needs at least 129 entries. Example: tileDropAnim.progress 512 and j 1 give progress 512
            // and index 16.
            int progress = (tileDropAnim.progress << 1) - (j << 9);
            if (progress > 4096) {
                progress = 4096;
            }
            if (progress < 0) {
                progress = 0;
            }
            short ease = sineTable[progress << 7 >> 12];
            // Odd tiles slide in from the right and even tiles from the left. The offset is
            // slideDistance*(256-ease)/256, so ease of 256 puts a tile at its base spot and ease of 0 puts it a
            // full screen width away.
            int slideDistance = (j & 1) != 0 ? screenWidth : -screenWidth;
            drawFrame(52, rackSlotX[j] + (slideDistance * (256 - ease) >> 8),
                    rackSlotY[j] + tableOffsetY, 3, 0);
        }
    }

    /**
     * The table with its rack slots, then a square for each board place, moving with the band.
     */
    private static void paintScene() {
        drawTable();
        for (int i = 0; i < tileCount; i++) {
            drawFrame(52, boardSquareX[i], boardSquareY[i] + tableOffsetY, 3, 0);
        }
    }

    /**
     * Modes 0, 1 and 4: every word of the rack, shortest first, down columns of
     * (cellWidth + 2) * 6 px and sideways by the list's whole-pixel scroll (wordListScrollX >> 12). A
     * found word is written out; one still to find shows a dash for each of its letters.
     */
    private static void paintItemList() {
        if (!wordsLoaded) {
            return;
        }
        int columnWidth = (cellWidth + 2) * 6;
        int rows = wordListPageHeight / cellHeight;
        int x = wordListPanel.x + 12 - (wordListScrollX >> 12);
        int y = wordListPanel.y + 4 + (cellHeight - fontHeight(5) >> 1);
        int row = 0;
        for (int length = 2; length <= 7; length++) {
            if (wordCountByLength[length] == 0) {
                continue;
            }
            for (int n = 0; n < validWords.length; n++) {
                String word = validWords[n];
                if (word == null || word.length() != length) {
                    continue;
                }
                if (!wordFound[n]) {
                    word = "-------".substring(0, length);
                }
                drawText(5, word, x, y + row * cellHeight, 20);
                if (++row == rows) {
                    row = 0;
                    x += columnWidth;
                }
            }
        }
    }

    /**
     * Mode 2: a grid with a column for each word length the rack holds, the length on top and
     * the count of its words still to find below it.
     */
    private static void paintItemGrid() {
        if (!wordsLoaded) {
            return;
        }
        int columns = 0;
        for (int length = 2; length <= 7; length++) {
            if (wordCountByLength[length] > 0) {
                columns++;
            }
        }
        if (columns == 0) {
            return;
        }
        // The columns share the panel less its 12 px margins, so each count stands under its length.
        int columnWidth = (wordListPanel.width - 24) / columns;
        int x = wordListPanel.x + 12 + (columnWidth >> 1);
        int y = wordListPanel.y + 4 + (cellHeight - fontHeight(5) >> 1);
        for (int length = 2; length <= 7; length++) {
            if (wordCountByLength[length] == 0) {
                continue;
            }
            int remaining = wordCountByLength[length];
            for (int n = 0; n < validWords.length; n++) {
                if (wordFound[n] && validWords[n] != null && validWords[n].length() == length) {
                    remaining--;
                }
            }
            drawText(5, new StringBuffer().append(length).toString(), x, y, 17);
            drawText(5, new StringBuffer().append(remaining).toString(), x, y + cellHeight, 17);
            x += columnWidth;
        }
    }

    /**
     * Mode 3: the five words of the list, one to a row at wordListRowOffsets[row] below the list top moved
     * up by the whole-pixel scroll (wordListScrollY >> 12), centred in the (cellWidth + 2) * 6 px column
     * that a tap selects from. The selected row stands on the highlight bar; a word not yet done
     * (flag 0x80 clear) shows a dash for each of its letters.
     */
    private static void paintItemDetails() {
        if (!wordsLoaded) {
            return;
        }
        int width = (cellWidth + 2) * 6;
        int top = wordListPanel.y + 4 - (wordListScrollY >> 12);
        for (int row = 0; row < 5; row++) {
            int y = top + wordListRowOffsets[row];
            if (row == selectedWord) {
                drawTiledImage(14, (screenWidth >> 1) - (width >> 1), y, width, cellHeight);
            }
            String word = foundWords[row];
            if (word != null) {
                if ((foundFlags[row] & 0x80) == 0) {
                    word = "-------".substring(0, word.length());
                }
                drawText(5, word, screenWidth >> 1, y + (cellHeight - fontHeight(5) >> 1), 17);
            }
        }
    }

    /**
     * Example: screenWidth 240, tileCount 7 and tileWidth 29 give a spacing of 32 and x positions
     * 24, 56, ..., 216, centred on 120.
     */
    private static void layoutTable() {
        // The panel sits under statusPanel when portrait, and otherwise 125 pixels above the screen
        // bottom. Either way it reaches the bottom edge.
        if (portrait) {
            tablePanel.y = statusPanel.y + statusPanel.height;
        } else {
            tablePanel.y = screenHeight - 125;
        }
        tablePanel.x = 0;
        tablePanel.width = screenWidth;
        tablePanel.height = screenHeight - tablePanel.y;
        int centerX = screenWidth >> 1;
        int rowY = tablePanel.y + 43;
        int spacing = tileWidth + 3;
        int slotX = centerX - (spacing * (tileCount - 1) >> 1);
        for (int i = 0; i < tileCount; i++) {
            rackSlotX[i] = slotX;
            rackSlotY[i] = rowY;
            slotX += spacing;
        }
    }

    private static void centerChannel(final int idx) {
        rackSlots[idx].x = screenWidth >> 1;
        rackSlots[idx].y = 0;
    }

    private static void resetSlots() {
        tileCount = 0;
        for (int i = 0; i < 7; i++) {
            rackTiles[i].visible = false;
            rackTiles[i].selected = false;
            rackTiles[i].timer = 0;
            setSpriteMarked(rackTiles[i].spriteId, false);
            setSpriteVisible(rackTiles[i].spriteId, false);
        }
    }

    /**
     * tileCount becomes the length of s. Loops bounded by tileCount index the 7 tiles and 7
     * channels, so s must have at most 7 characters. Orders reset to the identity, and in mode 3
     * the channels keep their positions instead of being re-centred.
     */
    private static void setSlotText(final String s) {
        tileCount = s.length();
        for (int i = 0; i < 7; i++) {
            if (i >= tileCount) {
                rackTiles[i].visible = false;
                setSpriteMarked(rackTiles[i].spriteId, false);
                setSpriteVisible(rackTiles[i].spriteId, false);
            } else {
                rackTiles[i].visible = true;
                setSpriteMarked(rackTiles[i].spriteId, true);
                setSpriteVisible(rackTiles[i].spriteId, true);
                setSpriteGlyph(rackTiles[i].spriteId, s, i);
                if (gameMode != 3) {
                    centerChannel(i);
                }
            }
            rackTiles[i].order = i;
        }
    }

    /**
     * Rebuilds the tiles for a new word and reuses tiles whose letter already matches. The steps
     * are: move selected tiles behind unselected ones, match letters, repair duplicate orders,
     * then clear the selection.
     */
    private static void arrangeSlots(final String s) {
        final String letters = s.toUpperCase();
        // Each selected tile trades every field with the first later unselected tile, so
        // unselected tiles gather toward the front.
        for (int i = 0; i < 7; i++) {
            if (rackTiles[i].selected) {
                for (int j = i + 1; j < tileCount; j++) {
                    if (!rackTiles[j].selected) {
                        boolean swapFlag = rackTiles[j].visible;
                        rackTiles[j].visible = rackTiles[i].visible;
                        rackTiles[i].visible = swapFlag;
                        swapFlag = rackTiles[j].selected;
                        rackTiles[j].selected = rackTiles[i].selected;
                        rackTiles[i].selected = swapFlag;
                        int temp = rackTiles[j].spriteId;
                        rackTiles[j].spriteId = rackTiles[i].spriteId;
                        rackTiles[i].spriteId = temp;
                        temp = rackTiles[j].order;
                        rackTiles[j].order = rackTiles[i].order;
                        rackTiles[i].order = temp;
                        temp = rackTiles[j].offset;
                        rackTiles[j].offset = rackTiles[i].offset;
                        rackTiles[i].offset = temp;
                        temp = rackTiles[j].timer;
                        rackTiles[j].timer = rackTiles[i].timer;
                        rackTiles[i].timer = temp;
                        break;
                    }
                }
            }
        }
        // Visibility is cleared here and set again for each tile that takes a letter, so in the
        // search below visible means already assigned.
        for (int i = 0; i < 7; i++) {
            rackTiles[i].visible = false;
        }
        int previousCount = tileCount;
        tileCount = letters.length();
        for (int i = 0; i < 7; i++) {
            if (i < tileCount) {
                boolean found = false;
                char letter = letters.charAt(i);
                for (int j = 0; j < tileCount; j++) {
                    // The first character of the sprite glyph is matched against the uppercased
                    // letter. Only unselected tiles keep their glyph this way.
                    if (!rackTiles[j].visible && !rackTiles[j].selected) {
                        char glyphLetter = getSpriteGlyph(rackTiles[j].spriteId).charAt
                                (0);
                        if (glyphLetter == letter) {
                            rackTiles[j].visible = true;
                            setSpriteMarked(rackTiles[j].spriteId, true);
                            setSpriteVisible(rackTiles[j].spriteId, true);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // With no match, a selected tile or one beyond the previous count (previousCount)
                    // is taken and given the new letter.
                    for (int j = 0; j < tileCount; j++) {
                        if (!rackTiles[j].visible && (rackTiles[j].selected || j >= previousCount)) {
                            rackTiles[j].visible = true;
                            setSpriteMarked(rackTiles[j].spriteId, true);
                            setSpriteVisible(rackTiles[j].spriteId, true);
                            setSpriteGlyph(rackTiles[j].spriteId, letters, i);
                            break;
                        }
                    }
                }
            } else {
                setSpriteMarked(rackTiles[i].spriteId, false);
                setSpriteVisible(rackTiles[i].spriteId, false);
            }
        }
        for (int i = 0; i < tileCount; i++) {
            if (rackTiles[i].visible) {
                int bits = 0;
                boolean needsRepair = false;
                if (rackTiles[i].order >= tileCount) {
                    needsRepair = true;
                }
                for (int j = 0; j < tileCount; j++) {
                    // bits holds the orders of tiles 0..j-1, which includes tile i's own order
                    // once j is past i. The repair below only moves a tile to an order value that
                    // no tile holds, so if every value 0..tileCount-1 is taken the orders stay as
                    // they are.
                    if (i != j && (bits & 1 << rackTiles[i].order) != 0) {
                        needsRepair = true;
                    }
                    bits |= 1 << rackTiles[j].order;
                }
                if (needsRepair) {
                    for (int j = 0; j < tileCount; j++) {
                        if ((bits & 1 << j) == 0) {
                            rackTiles[i].order = j;
                            break;
                        }
                    }
                }
            }
        }
        // Selection is cleared on all 7 tiles, and all 7 sprites are enabled, including those past
        // tileCount.
        for (int i = 0; i < 7; i++) {
            rackTiles[i].selected = false;
            setSpriteMarked(rackTiles[i].spriteId, true);
        }
    }

    /**
     * Unselected tiles get orders 0..tileCount-placedCount-1 in random order, and selected tiles
     * get the last placedCount orders.
     */
    private static void shuffleSlots(final boolean animate) {
        int perm = randomPermutation(tileCount);
        int result = 0;
        int used = 0;
        int nextOrder = 0;
        // Exactly placedCount of the first tileCount tiles must be selected. Otherwise a pass finds
        // no tile, bestTile stays -1, and the shifts by bestTile land in the wrong bits of used and result.
        for (int i = 0; i < tileCount - placedCount; i++) {
            int bestRank = 8;
            int bestTile = -1;
            for (int k = 0; k < tileCount; k++) {
                if (!rackTiles[k].selected && (used & 1 << k) == 0) {
                    // A tile's rank is its 3-bit field in perm. The smallest field among tiles not
                    // yet used wins, so tiles are taken in permutation order.
                    int rank = perm >> k * 3 & 7;
                    if (rank < bestRank) {
                        bestRank = rank;
                        bestTile = k;
                    }
                }
            }
            used |= 1 << bestTile;
            result |= (nextOrder & 7) << bestTile * 3;
            nextOrder++;
        }
        for (int i = 0; i < placedCount; i++) {
            int bestRank = 8;
            int bestTile = -1;
            for (int k = 0; k < tileCount; k++) {
                if (rackTiles[k].selected && (used & 1 << k) == 0) {
                    int rank = perm >> k * 3 & 7;
                    if (rank < bestRank) {
                        bestRank = rank;
                        bestTile = k;
                    }
                }
            }
            used |= 1 << bestTile;
            result |= (nextOrder & 7) << bestTile * 3;
            nextOrder++;
        }
        unpackSlots(result, animate);
        if (animate) {
            playSoundEffect(6, 1, 1);
        }
    }

    // Random permutation of 0..length-1 packed as 3-bit fields; never the identity unless placedCount != 0
    private static int randomPermutation(final int length) {
        // Fields are 3 bits wide, so length must be at most 8. With placedCount 0 and a length of 0
        // or 1, the identity is the only arrangement, and this loop never returns.
        for (;;) {
            int used = 0;
            int result = 0;
            for (int i = 0; i < length; i++) {
                int r = nextRandom() % (length - i);
                for (int j = 0; j < length; j++) {
                    if ((used & 1 << j) == 0) {
                        if (r == 0) {
                            used |= 1 << j;
                            // The first pick lands in the highest field. shuffleSlots only
                            // compares fields against each other, so this layout does not matter
                            // there.
                            result = result << 3 | j & 7;
                            break;
                        }
                        r--;
                    }
                }
            }
            if (placedCount != 0) {
                return result;
            }
            int r = result;
            for (int i = 0; i < length; i++) {
                if ((r & 7) != i) {
                    return result;
                }
                r >>= 3;
            }
        }
    }

    /**
     * Tile i gets the order stored in field i, read from the lowest bits first.
     */
    private static void unpackSlots(int perm, final boolean animate) {
        for (int i = 0; i < tileCount; i++) {
            int order = perm & 7;
            perm >>= 3;
            if (animate) {
                // Only the start and previous positions are written, and only x and y are read, so
                // the loop order does not change the copied values. Each moved channel's progress
                // restarts at 65536.
                rackSlots[order].startX = rackSlots[rackTiles[i].order].x;
                rackSlots[order].startY = rackSlots[rackTiles[i].order].y;
                rackSlots[order].prevX = rackSlots[rackTiles[i].order].x;
                rackSlots[order].prevY = rackSlots[rackTiles[i].order].y;
                rackSlots[order].progress = 65536;
            }
            rackTiles[i].order = order;
        }
    }

    /**
     * Packs tile 0 into the lowest field, the same layout unpackSlots reads. Example: orders 2, 0,
     * 1 give 1<<6 | 0<<3 | 2 = 66, and unpackSlots(66, false) restores them.
     */
    private static int packSlotIndices() {
        int result = 0;
        for (int i = tileCount - 1; i >= 0; i--) {
            result = result << 3 | rackTiles[i].order & 7;
        }
        return result;
    }

    /**
     * Returns the first visible, unselected tile whose sprite id equals value, or -1.
     */
    private static int findSlotBySprite(final int value) {
        for (int i = 0; i < 7; i++) {
            if (rackTiles[i].visible && rackTiles[i].spriteId == value && !rackTiles[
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
            if (rackTiles[i].visible && rackTiles[i].selected && rackTiles[i].visible) {
                for (int j = 0; j < 8; j++) {
                    nextRandom();
                    nextRandom();
                }
            }
        }
    }

    /**
     * Game start, with id 32 (which names no sprite, sound or label group): the rack is dealt
     * from the dictionary, so it must be in memory.
     */
    private static void loadResource(int id) {
        loadDictionary();
    }

    /**
     * Resets all round state for mode newMode. When continuing, rackStartTime and counters 27 to 29 are
     * kept and op 28 is not queued.
     */
    private static void initGame(final int newMode, final boolean continuing) {
        resumeSavedGame = false;
        fullScreenWait = false;
        forceRedraw = true;
        roundStarted = false;
        dragging4 = false;
        gameMode = newMode;
        levelNumber = 0;
        randomTrack = -1;
        timeValue = 0;
        displayedScore = 0;
        switch (gameMode) {
            default:
            break;

            case 0:
            isTicking = false;
            roundsLeft = 2;
            break;

            case 1:
            isTicking = true;
            roundsLeft = 2;
            break;

            case 2:
            isTicking = true;
            roundsLeft = 0;
            break;

            case 3:
            isTicking = true;
            roundsLeft = 0;
            break;

            case 4:
            isTicking = true;
            hintUsed = false;
            roundsLeft = 0;
            break;

        }
        gameOver = false;
        wordRejected = false;
        dialogText = null;
        dialogTimeout = 0;
        dialogDone = false;
        dialogActive = false;
        dialogModal = false;
        dialogClosing = false;
        dialogQueued = false;
        queuedText = null;
        queuedTimeout = 1;
        dialogLabelCount = 1;
        labelPressed = false;
        bonusCount = 0;
        musicOn = false;
        spriteCount = 0;
        loadResource(32);
        flushCounts = new int[5];
        rowScores = new int[5];
        rowPositions = new int[5];
        extraValues = new int[17];
        for (int i = 0; i < 5; i++) {
            flushCounts[i] = 0;
            rowScores[i] = 0;
            rowPositions[i] = 0;
        }
        letterLimits = new int[8];
        wordCountByLength = new int[8];
        // Only indexes 0..7 of these 9-entry tables are copied into letterLimits. Mode 4 caps
        // every entry at 1.
        int[] normalLimits =
        {
            0, 0, 6, 6, 6, 4, 3, 3, 2
        };
        int[] dailyLimits =
        {
            0, 0, 1, 1, 1, 1, 1, 1, 1
        };
        for (int i = 0; i <= 7; i++) {
            letterLimits[i] = gameMode == 4 ? dailyLimits[i] : normalLimits[i];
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
        keyboardRow = 0;
        activeButton = -1;
        spriteMask = 1048575;
        deferredCount = 0;
        backButton = allocSprite(2);
        setSpriteMarked(backButton, true);
        setSpriteText(backButton, labels[70]);
        setSpriteVisible(backButton, true);
        giveUpButton = allocSprite(2);
        setSpriteMarked(giveUpButton, true);
        setSpriteText(giveUpButton, labels[69]);
        setSpriteVisible(giveUpButton, true);
        hintButton = allocSprite(2);
        setSpriteMarked(hintButton, false);
        showMessage(71);
        setSpriteVisible(hintButton, false);
        submitButton = allocSprite(3);
        setSpriteMarked(submitButton, false);
        setSpriteFrame(submitButton, 56, 0);
        setSpriteAltFrame(submitButton, 857);
        setSpriteVisible(submitButton, true);
        recallButton = allocSprite(3);
        setSpriteMarked(recallButton, false);
        setSpriteFrame(recallButton, 57, 0);
        setSpriteAltFrame(recallButton, 858);
        setSpriteVisible(recallButton, true);
        clearButton = allocSprite(3);
        setSpriteMarked(clearButton, false);
        setSpriteFrame(clearButton, 55, 0);
        setSpriteAltFrame(clearButton, 856);
        setSpriteVisible(clearButton, true);
        layoutStatusBar();
        boardSquareX = new int[7];
        boardSquareY = new int[7];
        boardButton = allocSprite(4);
        releaseSprite(boardButton, -1);
        placedTiles = new int[7];
        squareBonuses = new int[7];
        handC = new int[7];
        for (int i = 0; i < 7; i++) {
            handC[i] = 0;
        }
        setSpriteMarked(boardButton, true);
        resetTransition(tileDropAnim, 0);
        resetStack();
        // Tiles get spriteId -1 first and then a sprite each. Channels are created afterwards, and
        // setSlotText needs both tiles and channels.
        rackTiles = new LetterTile[7];
        for (int i = 0; i < 7; i++) {
            rackTiles[i] = new LetterTile();
            rackTiles[i].visible = false;
            rackTiles[i].selected = false;
            rackTiles[i].spriteId = -1;
        }
        for (int i = 0; i < 7; i++) {
            rackTiles[i].spriteId = allocSprite(1);
            releaseSprite(rackTiles[i].spriteId, -1);
            setSpriteMarked(rackTiles[i].spriteId, false);
            setSpriteVisible(rackTiles[i].spriteId, false);
        }
        rackSlots = new Channel[7];
        for (int i = 0; i < 7; i++) {
            rackSlots[i] = new Channel();
            rackSlots[i].progress = 0;
        }
        rackSlotX = new int[7];
        rackSlotY = new int[7];
        wordListPrevButton = allocSprite(0);
        wordListNextButton = allocSprite(0);
        setSpriteMarked(wordListPrevButton, true);
        setSpriteMarked(wordListNextButton, true);
        setSpriteVisible(wordListPrevButton, false);
        setSpriteVisible(wordListNextButton, false);
        // Mode 3 shows frames 3 and 1; every other mode shows 2 and 0.
        setSpriteFrame(wordListPrevButton, 13, 3 - (gameMode != 3 ? 1 : 0));
        setSpriteFrame(wordListNextButton, 13, 1 - (gameMode != 3 ? 1 : 0));
        wordListButton = allocSprite(4);
        releaseSprite(wordListButton, -1);
        setSpriteMarked(wordListButton, true);
        laneOffsets = new int[5];
        charPermutation = new int[5];
        wordListRowOffsets = readIntArray(0, 340, 32, null);
        dealIndex = -1;
        dealStarted = false;
        dealFinished = false;
        cellWidth = 16;
        cellHeight = 16;
        prevPending = false;
        nextPending = false;
        toasts = new OptionItem[8];
        for (int i = 0; i < 8; i++) {
            toasts[i] = new OptionItem();
            toasts[i].active = false;
        }
        focusedToast = -1;
        rackCleared = false;
        wordsLoaded = false;
        currentScore = 0;
        displayedScore = 0;
        scoreTickTimer = 0;
        menuState = 1;
        playTime = 0;
        // playTime was just set to 0, so rackStartTime restarts at 0 on a new game.
        if (!continuing) {
            rackStartTime = playTime;
            counters[27] = 0;
            counters[28] = 0;
            counters[29] = 0;
        }
        startRound(continuing);
        // Read after startRound, so highScore takes whatever startRound leaves in counters[1].
        hintMark = counters[1];
        opQueue = new int[64];
        savedOpQueue = new int[64];
        clearOpQueue();
        inputEnabled = true;
        gameLoaded = true;
        layoutScreen();
        resetTransition(tableAnim, 0);
        resetTransition(tileDropAnim, 0);
        resetTransition(animator, 0);
        // Ops are queued only after opQueue is allocated and cleared.
        pushOp(4);
        if (!continuing) {
            pushOp(28);
        }
        pushOp(12);
        pushOp(20);
        pushOp(5);
        resetTransition(bottomButtonsAnim, 0);
        timeFlash = 1450;
        refreshPending = true;
    }

    // Empties the stack of tiles placed on the board: none placed, every entry -1.
    private static void resetStack() {
        placedCount = 0;
        for (int i = 0; i < 7; i++) {
            placedTiles[i] = -1;
        }
    }

    /**
     * Afterwards the per-round arrays are null and the sprite indices are -1, so anything that
     * uses them needs initGame first.
     */
    private static void releaseResources() {
        gameLoaded = false;
        recordInterval(playTime, false);
        stopMusic();
        opQueue = null;
        resetChoices();
        resetSlots();
        for (int i = 0; i < 8; i++) {
            toasts[i] = null;
        }
        toasts = null;
        wordListRowOffsets = null;
        charPermutation = null;
        laneOffsets = null;
        wordListButton = -1;
        for (int i = 0; i < 7; i++) {
            rackSlots[i] = null;
        }
        rackSlots = null;
        rackSlotY = null;
        rackSlotX = null;
        boardButton = -1;
        handC = null;
        squareBonuses = null;
        placedTiles = null;
        boardSquareY = null;
        boardSquareX = null;
        for (int i = 0; i < 7; i++) {
            rackTiles[i] = null;
        }
        rackTiles = null;
        deferredSprites = null;
        for (int i = 0; i < 20; i++) {
            buttons[i] = null;
        }
        buttons = null;
        wordCountByLength = null;
        letterLimits = null;
        rowPositions = null;
        rowScores = null;
        flushCounts = null;
        extraValues = null;
    }

    // Drops the list-mode round data: the words, their flags and the selected row (-1, none).
    private static void resetChoices() {
        choices = null;
        checked = null;
        foundWords = null;
        foundFlags = null;
        wordFound = null;
        foundWordCount = 0;
        selectedWord = -1;
    }

    /**
     * Handles a pointer release. A press only counts if the release lands on the same sprite that
     * was pressed. Paging and scroll-area releases are handled before any button or tile action.
     */
    private static void handlePointerReleased(boolean dragged, int x, int y) {
        int sprite = -1;
        if (activeButton != -1) {
            // A release outside the pressed sprite cancels the action, but the pressed look is
            // still cleared below.
            if (spriteContains(activeButton, x, y, true)) {
                sprite = activeButton;
            }
            if (buttons[activeButton].state == 1) {
                setSpriteHighlighted(activeButton, false);
            }
            // Reset so the next release cannot act on a sprite from an earlier press.
            activeButton = -1;
        }
        if (sprite == -1) {
            return;
        }
        boolean handled;
        if (sprite == wordListPrevButton) {
            previousPage(false);
            handled = true;
        } else if (sprite == wordListNextButton) {
            nextPage(false);
            handled = true;
        } else if (sprite == wordListButton) {
            // Scroll positions carry 12 fraction bits (rows use wordListScrollY >> 12). The last frame's
            // movement becomes fling velocity: moving 4096 (one pixel) in a 50 ms frame adds 4096
            // * 260 / 50 = 21299.
            int deltaX = wordListScrollX - lastScrollX;
            int deltaY = wordListScrollY - lastScrollY;
            // A zero frame time would divide by zero, so then no fling is added.
            if (frameDelta > 0) {
                scrollVelocityX += deltaX * 260 / frameDelta;
                scrollVelocityY += deltaY * 260 / frameDelta;
            }
            handled = true;
        } else {
            handled = false;
        }
        if (handled) {
            if (!gameOver && inputEnabled) {
                if (gameMode == 3) {
                    if (inputEnabled) {
                        if (!gameOver) {
                            if (gameMode != 3) {
                                handleListPointer(x, y);
                                return;
                            }
                            // The distance from the press point tells a tap from a drag. Only
                            // movement under 20 pixels on both axes counts as a tap.
                            int distanceX = abs(pressX - pointerX);
                            int distanceY = abs(pressY - pointerY);
                            int entry;
                            findEntry: {
                                // a tap (not a drag) inside the word list column selects the row under it
                                if (distanceX < 20 && distanceY < 20
                                        && abs((screenWidth >> 1) - pointerX) < (cellWidth + 2) * 6 >> 1) {
                                    // Row positions are relative to the list top moved up by the
                                    // whole-pixel scroll.
                                    int listTop = wordListPanel.y + 4 - (wordListScrollY >> 12);
                                    for (int row = 0; row < 5; row++) {
                                        int rowTop = wordListRowOffsets[row] + listTop;
                                        if (pointerY >= rowTop && pointerY < rowTop + cellHeight) {
                                            // Entries are 1-based here so that 0 can mean no row
                                            // was hit.
                                            entry = row + 1;
                                            break findEntry;
                                        }
                                    }
                                }
                                entry = 0;
                            }
                            if (entry > 0) {
                                // Entries with bit 0x80 set are not selected by a tap and go to
                                // the general list handler.
                                if ((foundFlags[entry - 1] & 0x80) == 0) {
                                    selectWord(entry - 1, false, false);
                                    return;
                                }
                                handleListPointer(x, y);
                            }
                        } else {
                            handleListPointer(x, y);
                        }
                    }
                    return;
                }
                handleListPointer(x, y);
            }
            return;
        }
        // Tile and button actions need input enabled, and a drag that ends on a button does
        // nothing.
        if (inputEnabled && !dragged) {
            int tile;
            if ((tile = findSlotBySprite(sprite)) != -1) {
                if (sprite != -1) {
                    setSpriteHighlighted(sprite, false);
                }
                pickTile(tile);
                return;
            }
            if (sprite == giveUpButton) {
                // During tutorial stage 3 this button only ends the tutorial and does not change
                // state.
                if (menuState == 3) {
                    menuConfirmed = true;
                    return;
                }
                if (!gameOver) {
                    shuffleSlots(true);
                    queueGiveUp();
                }
                return;
            }
            if (sprite == backButton) {
                returnToMenu();
                return;
            }
            if (!gameOver) {
                if (sprite == boardButton) {
                    // The sound plays only when a tile was actually removed.
                    if (removeLastTile(true) != -1) {
                        playSoundEffect(8, 1, 1);
                    }
                    return;
                }
                if (sprite == hintButton) {
                    useHint();
                    return;
                }
                if (sprite == submitButton) {
                    playSubmitFeedback();
                    Guess guess = new Guess();
                    skipRandomDraws();
                    guess.word = "";
                    guess.score = 0;
                    int wordMultiplier = 0;
                    // Scores the placed tiles in placement order, reading each square's bonus by
                    // that same index. Bonus 1 and 2 multiply one letter by 2 or 3. Bonus 3 and 4
                    // add 2 or 3 to a word multiplier.
                    for (int n = 0; n < placedCount; n++) {
                        int bonus = squareBonuses[n];
                        int letterMultiplier = 1;
                        if (bonus != 0) {
                            switch (bonus) {
                                case 1:
                                    letterMultiplier = 2;
                                    break;
                                case 2:
                                    letterMultiplier = 3;
                                    break;
                                case 3:
                                    // Word bonuses add up rather than multiply: double plus triple
                                    // gives x5. A word with no word bonus keeps multiplier 0 and
                                    // is left unscaled below.
                                    wordMultiplier += 2;
                                    break;
                                case 4:
                                    wordMultiplier += 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int tileSprite;
                        // A tile without a sprite scores nothing. Letters worth 1, 3 and 1 with
                        // the 3 on a double-letter square score 1 + 6 + 1 = 8, or 16 if a
                        // double-word square is also used.
                        guess.score += ((tileSprite = rackTiles[placedTiles[n]].spriteId) < 0 ? 0
                                : letterPoints[buttons[tileSprite].frame]) * letterMultiplier;
                    }
                    if (wordMultiplier > 0) {
                        guess.score *= wordMultiplier;
                    }
                    for (int n = 0; n < placedCount; n++) {
                        guess.word = new StringBuffer().append(guess.word).append(getSpriteGlyph(rackTiles[placedTiles[n]].spriteId))
                                .toString();
                    }
                    // An empty board submits nothing. Modes 0, 1 and 4 share the classic rules.
                    if (guess.word.length() > 0) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                            case 4:
                                submitClassicWord(guess);
                                return;
                            case 2:
                                submitTimedWord(guess);
                                return;
                            case 3:
                                submitListWord(guess);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (sprite == clearButton) {
                    skipRandomDraws();
                    // Empties the board one tile at a time, newest first. The sound plays once
                    // even if the board was already empty.
                    while (removeLastTile(true) != -1) {}
                    playSoundEffect(8, 1, 1);
                }
                if (sprite == recallButton) {
                    recallLastWord();
                }
            }
        }
    }

    /**
     * Moves rack tile t onto the next free board square; updateGame slides it there. Only an
     * unplaced tile is passed (findSlotBySprite skips placed ones), so at most 7 are placed.
     */
    private static void pickTile(int t) {
        rackTiles[t].selected = true;
        rackTiles[t].boardIndex = placedCount;
        placedTiles[placedCount++] = t;
        deferSprite(rackTiles[t].spriteId);
    }

    /**
     * Sends the tile placed last back to its rack slot and returns it, or -1 when the board is
     * empty. animate is true at every call: the tile always slides back.
     */
    private static int removeLastTile(boolean animate) {
        if (placedCount == 0) {
            return -1;
        }
        int t = placedTiles[--placedCount];
        placedTiles[placedCount] = -1;
        rackTiles[t].selected = false;
        deferSprite(rackTiles[t].spriteId);
        return t;
    }

    /**
     * Puts the last accepted word back on the (empty) board, letter by letter, from the rack
     * tiles that still carry its letters.
     */
    private static void recallLastWord() {
        for (int i = 0; i < lastWordLength; i++) {
            for (int t = 0; t < 7; t++) {
                if (rackTiles[t].visible && !rackTiles[t].selected
                        && getSpriteGlyph(rackTiles[t].spriteId).charAt(0) == lastAcceptedWord.charAt(i)) {
                    pickTile(t);
                    break;
                }
            }
        }
    }

    /**
     * Clears the board and puts the first letter of a word still to find on it: the longest one
     * left, or in mode 3 the selected row's word. The daily puzzle (mode 4) allows one hint.
     */
    private static void useHint() {
        if (gameMode == 4 && hintUsed) {
            return;
        }
        String word = null;
        if (gameMode == 3) {
            if (selectedWord >= 0) {
                word = choices[selectedWord];
            }
        } else {
            for (int i = 0; i < validWords.length; i++) {
                if (!wordFound[i] && (word == null || validWords[i].length() > word.length())) {
                    word = validWords[i];
                }
            }
        }
        if (word == null) {
            return;
        }
        while (removeLastTile(true) != -1) {}
        for (int t = 0; t < 7; t++) {
            if (rackTiles[t].visible && getSpriteGlyph(rackTiles[t].spriteId).charAt(0) == word.charAt(0)) {
                pickTile(t);
                break;
            }
        }
        hintUsed = true;
        // The statistics' "hints used" row.
        incrementCounter(4);
        sparkleCount = 0;
    }

    /**
     * Modes 0, 1 and 4. The round is cleared once enough words of each length are found: the
     * mode's letterLimits count, or all of that length when the rack holds fewer.
     */
    private static void submitClassicWord(Guess guess) {
        while (removeLastTile(true) != -1) {}
        if (takeWord(guess, gameMode == 4 ? 4 : guess.word.length() == 7 ? 1 : 0)) {
            for (int length = 2; length <= 7; length++) {
                int found = 0;
                for (int i = 0; i < validWords.length; i++) {
                    if (wordFound[i] && validWords[i].length() == length) {
                        found++;
                    }
                }
                if (found < wordCountByLength[length] && found < letterLimits[length]) {
                    return;
                }
            }
            roundCleared();
        }
    }

    /**
     * Mode 2: a word found within 5 s of the rack's deal earns a bonus (timeTier, computeBonus).
     * The letters it used are replaced while their tiles are still on the board (arrangeSlots
     * gives the placed tiles the new letters): the rest of the rack stays and is filled up to 7
     * again, and the words found so far stay found on the new rack.
     */
    private static void submitTimedWord(Guess guess) {
        String rest = "";
        for (int t = 0; t < 7; t++) {
            if (rackTiles[t].visible && !rackTiles[t].selected) {
                rest = new StringBuffer().append(rest).append(getSpriteGlyph(rackTiles[t].spriteId)).toString();
            }
        }
        guess.score += computeBonus(guess.score, remainingTime, timeTier(playTime));
        if (takeWord(guess, guess.word.length() == 7 ? 1 : 0)) {
            startRound(false, rest, false);
            refreshBoard();
        } else {
            while (removeLastTile(true) != -1) {}
        }
    }

    /**
     * Mode 3: the rack holds the selected row's letters, so a dictionary word that uses all of
     * them solves the row; the next open row is then selected, and with none left the round is
     * cleared.
     */
    private static void submitListWord(Guess guess) {
        int row = selectedWord;
        while (removeLastTile(true) != -1) {}
        if (!isWord(guess.word)) {
            recordEvent(2);
            return;
        }
        if (row < 0 || (foundFlags[row] & 0x80) != 0 || guess.word.length() != choices[row].length()) {
            return;
        }
        foundFlags[row] |= 0x80;
        checked[row] = true;
        rowScores[row] = guess.score;
        acceptWord(guess, 1);
        if (!trySelectNextSlot()) {
            roundCleared();
        }
    }

    // A guess the dictionary holds. lookupWord reads a two-letter prefix, and the dictionary has no
    // shorter word, so a one-tile guess is no word.
    private static boolean isWord(String word) {
        return word.length() >= 2 && lookupWord(word) == 1;
    }

    /**
     * A word the dictionary lacks counts as a wrong word (recordEvent 2); a word of the rack not
     * found before is marked found, joins the found list (foundWords, saved with the slot) and is
     * scored. Returns true when it was accepted.
     */
    private static boolean takeWord(Guess guess, int event) {
        int i = validWords.length - 1;
        while (i >= 0 && !guess.word.equals(validWords[i])) {
            i--;
        }
        if (!isWord(guess.word)) {
            recordEvent(2);
            return false;
        }
        if (i < 0 || wordFound[i]) {
            return false;
        }
        wordFound[i] = true;
        String[] words = new String[foundWordCount + 1];
        int[] flags = new int[foundWordCount + 1];
        System.arraycopy(foundWords, 0, words, 0, foundWordCount);
        System.arraycopy(foundFlags, 0, flags, 0, foundWordCount);
        words[foundWordCount] = guess.word;
        flags[foundWordCount++] = 0x80;
        foundWords = words;
        foundFlags = flags;
        acceptWord(guess, event);
        return true;
    }

    // Scores an accepted word; updateGame shows it and runs its ops on the next frame.
    private static void acceptWord(Guess guess, int event) {
        currentScore += guess.score;
        moveCount++;
        lastWordLength = guess.word.length();
        acceptedWord = guess.word;
        wordAccepted = true;
        recordEvent(event);
    }

    /**
     * All words of the round are found. roundComplete marks it: updateGame reads it as the word's
     * "complete" flag, and updateCountdown then queues the end of the round.
     */
    private static void roundCleared() {
        rackCleared = true;
        roundComplete = true;
        recordEvent(3);
    }

    /**
     * The word list's frame step: its panel opens and closes with animator (ops 12 to 15 set its
     * state; op 20 waits for it). The list follows a drag on its scroll area; let go, it keeps
     * the fling velocity (12 fraction bits, 260 per ms), which slows down until the list settles
     * on a column. Only mode 3 scrolls the list vertically, over its five rows.
     */
    private static void updateListScroll(int delta) {
        updateTransition(animator, delta);
        lastScrollX = wordListScrollX;
        lastScrollY = wordListScrollY;
        if (activeButton != -1 && activeButton == wordListButton) {
            wordListScrollX = dragBaseX + pressX - pointerX << 12;
            wordListScrollY = dragBaseY + pressY - pointerY << 12;
        } else {
            if (scrollVelocityX != 0) {
                wordListScrollX += scrollVelocityX * delta / 260;
                scrollVelocityX -= scrollVelocityX * delta >> 8;
                if (abs(scrollVelocityX) < 4096) {
                    scrollList(0);
                }
            }
            if (scrollVelocityY != 0) {
                wordListScrollY += scrollVelocityY * delta / 260;
                scrollVelocityY -= scrollVelocityY * delta >> 8;
                if (abs(scrollVelocityY) < 4096) {
                    scrollVelocityY = 0;
                }
            }
        }
        int limit = 5 * cellHeight - wordListPageHeight << 12;
        if (wordListScrollY > limit) {
            wordListScrollY = limit;
        }
        if (wordListScrollY < 0) {
            wordListScrollY = 0;
        }
    }

    /**
     * Puts the first whole column at the left edge of the list, moved by pages (a page is the
     * wordListPageWidth of whole columns), and keeps the last column in view. Mode 3's list does
     * not scroll sideways.
     */
    private static void scrollList(int pages) {
        int column = (cellWidth + 2) * 6;
        int rows = wordListPageHeight / cellHeight;
        if (rows < 1) {
            rows = 1;
        }
        int last = gameMode == 3 ? 0 : (validWords.length + rows - 1) / rows - wordListPageWidth / column;
        int first = ((wordListScrollX >> 12) + (column >> 1)) / column + pages * (wordListPageWidth / column);
        if (first > last) {
            first = last;
        }
        if (first < 0) {
            first = 0;
        }
        wordListScrollX = first * column << 12;
        scrollVelocityX = 0;
    }

    // The arrow's press pages the list back; its release only settles it on a column.
    private static void previousPage(boolean step) {
        scrollList(step ? -1 : 0);
    }

    // The arrow's press pages the list on; its release only settles it on a column.
    private static void nextPage(boolean step) {
        scrollList(step ? 1 : 0);
    }

    /**
     * A release on the list or its arrows (in mode 3 only a drag or a done row): a list let go
     * without a fling settles on a column.
     */
    private static void handleListPointer(int x, int y) {
        if (scrollVelocityX == 0) {
            scrollList(0);
        }
    }

    /**
     * Advances one frame of play. Returns true only when the game is over and leaving was
     * requested.
     */
    private static boolean updateGame() {
        int delta = frameDelta;
        // Elapsed time counts the real frame time, even on a frame whose animation step is cut to
        // 1.
        playTime += delta;
        // Set after a round starts, so time spent setting up does not make animations jump.
        if (skipFrameTime) {
            skipFrameTime = false;
            delta = 1;
        }
        if (refreshPending) {
            refreshPending = false;
            refreshBoard();
        }
        if (wordAccepted) {
            wordAccepted = false;
            String word = acceptedWord;
            // Read before the events are queued so that the completion events follow this word's
            // state.
            boolean complete = roundComplete;
            lastAcceptedWord = word;
            showFixedPanel(replacePlaceholder(labels[202], word, 1), screenPanel, 354, 141, 3);
            pushOp(32);
            // Snapshots the round figures before saving. roundStats and savedOpQueue need at
            // least 64 entries.
            for (int n = 0; n < 64; n++) {
                savedOpQueue[n] = opQueue[n];
            }
            savedQueueHead = queueHead;
            savedQueueTail = queueTail;
            savedIsReturning = isReturning;
            savedPendingPop = pendingPop;
            savedSkipOps = skipOps;
            savedRoundComplete = roundComplete;
            clearOpQueue();
            pushOp(4);
            pushOp(15);
            pushOp(20);
            pushOp(2);
            pushOp(6);
            if (complete) {
                pushOp(23);
            }
            pushOp(28);
            pushOp(31);
            pushOp(7);
            pushOp(14);
            if (complete || gameOver) {
                pushOp(17);
            }
            if (complete) {
                pushOp(22);
            }
            pushOp(5);
            pushOp(33);
        } else {
            // the shown score counts up towards the real one in steps of 100, 10 and 1
            if (displayedScore != currentScore) {
                scoreTickTimer -= delta;
                // One step per 100 ms of frame time, catching up several steps on a long frame.
                // Going from 0 to 235 takes 100, 200, 210, 220, 230, then five single steps: 10
                // steps in 1000 ms.
                while (scoreTickTimer < 0 && displayedScore != currentScore) {
                    scoreTickTimer += 100;
                    if (currentScore - displayedScore >= 100) {
                        displayedScore += 100;
                    } else if (currentScore - displayedScore >= 10) {
                        displayedScore += 10;
                    } else if (displayedScore < currentScore) {
                        displayedScore++;
                    } else {
                        displayedScore = currentScore;
                    }
                    // The score is redrawn only while the action animation is at state 1.
                    if (tableAnim.state == 1) {
                        pollIdle(screenWidth - 8 - scoreWidth, 8 + fontHeight(3), scoreWidth, 15);
                    }
                }
            }
            if (bottomButtonsAnim.state == 1 && sparkleCount > 0 && (sparkleTimer -= delta) < 0) {
                int width = getSpriteWidth(hintButton);
                int height = hintButton < 0 ? 0 : buttons[hintButton].height;
                int left = (hintButton < 0 ? 0 : buttons[hintButton].active ? buttons[hintButton].x : -1)
                        + (hintButton < 0 ? 0 : buttons[hintButton].active ? buttons[hintButton].offsetX : -1)
                        - (width >> 1);
                int top = getSpriteY(hintButton)
                        + (hintButton < 0 ? 0 : buttons[hintButton].active ? buttons[hintButton].offsetY : -1)
                        - (height >> 1);
                // The hint button area is redrawn once per 100 ms of sparkle time, with one
                // sparkle used each time.
                while (sparkleTimer < 0) {
                    sparkleTimer += 100;
                    pollIdle(left, top, width, height);
                    sparkleCount--;
                }
            }
            for (int n = 0; n < 20; n++) {
                // Only the first 20 sprites glow and blink, so sprites must hold at least 20
                // entries.
                if (buttons[n].active && buttons[n].enabled && buttons[n].state == 1) {
                    if (buttons[n].highlighted) {
                        if (buttons[n].glow < 4096) {
                            // Glow uses 4096 as full. Each frame closes delta * 100 / 4096 of the
                            // gap, about half at 20 ms. At 41 ms or more the step overshoots,
                            // hence the clamp.
                            buttons[n].glow += (4096 - buttons[n].glow) * delta * 100 >> 12;
                            if (buttons[n].glow > 4096) {
                                buttons[n].glow = 4096;
                            }
                        }
                    } else if (buttons[n].glow > 0) {
                        buttons[n].glow += -buttons[n].glow * delta * 100 >> 12;
                        if (buttons[n].glow < 0) {
                            buttons[n].glow = 0;
                        }
                    }
                    buttons[n].phase -= delta;
                    if (buttons[n].phase < 0) {
                        // When nextRandom() is non-negative, the next blink comes 3000 to 22999
                        // time units later.
                        buttons[n].phase = 3000 + nextRandom() % 20000;
                    }
                }
            }
            updateTransition(tableAnim, delta);
            // Progress runs 0..4096, and << 7 >> 12 maps it to a table index 0..128, so sineTable
            // needs 129 entries. Eased values are out of 256.
            short actionEase = sineTable[tableAnim.progress << 7 >> 12];
            tableOffsetY = tablePanel.height * (256 - actionEase) >> 8;
            for (int n = 0; n < 7; n++) {
                if (rackSlots[n].progress > 0) {
                    // A move lasts 65536 units at 260 per ms, about 252 ms. Its progress must stay
                    // within 0..65536 to keep the index 128 - (progress >> 9) inside the table.
                    rackSlots[n].progress -= delta * 260;
                    if (rackSlots[n].progress < 0) {
                        rackSlots[n].progress = 0;
                    }
                    int weight = 256 - sineTable[128 - (rackSlots[n].progress >> 9)];
                    rackSlots[n].x = rackSlotX[n] * (256 - weight) + rackSlots[n].startX * weight >> 8;
                    rackSlots[n].y = rackSlotY[n] * (256 - weight) + rackSlots[n].startY * weight >> 8;
                } else {
                    rackSlots[n].x = rackSlotX[n];
                    rackSlots[n].y = rackSlotY[n];
                }
                rackSlots[n].prevX = rackSlots[n].x;
                rackSlots[n].prevY = rackSlots[n].y;
            }
            updateTransition(tileDropAnim, delta);
            updateToasts(delta);
            // tiles drop in one after another in this order
            int[] dropOrder = {0, 2, 1, 6, 4, 5, 3, 7};
            for (int n = 0; n < 7; n++) {
                int progress;
                // Each tile starts after 256 more units of animator progress and finishes 2048
                // units after its start. The tile with order 6 starts at 1536 and lands at 3584.
                // Only the first seven order entries are read.
                if ((progress = (tileDropAnim.progress << 1) - (dropOrder[n] << 9)) > 4096) {
                    progress = 4096;
                }
                if (progress < 0) {
                    progress = 0;
                }
                short dropEase = sineTable[progress << 7 >> 12];
                // A tile not yet dropped sits up to a full screen height above its place.
                int drop = screenHeight * (256 - dropEase) >> 8;
                setSpriteOffsetY(rackTiles[n].spriteId, 0, -drop);
                if (rackTiles[n].visible) {
                    if (rackTiles[n].selected) {
                        // moveProgress runs from 0 (in its rack slot) to 65536 (on its board
                        // square). A moving tile is drawn over the others (pickTile and
                        // removeLastTile defer its sprite); at either end it goes back into the
                        // normal draw order.
                        if (rackTiles[n].moveProgress < 65536) {
                            rackTiles[n].moveProgress += delta * 260;
                            if (rackTiles[n].moveProgress >= 65536) {
                                undeferSprite(rackTiles[n].spriteId);
                                rackTiles[n].moveProgress = 65536;
                            }
                        }
                    } else if (rackTiles[n].moveProgress > 0) {
                        rackTiles[n].moveProgress -= delta * 260;
                        if (rackTiles[n].moveProgress <= 0) {
                            undeferSprite(rackTiles[n].spriteId);
                            rackTiles[n].moveProgress = 0;
                        }
                    }
                    short moveEase = sineTable[rackTiles[n].moveProgress >> 9];
                    // Both positions are blended with 8 fraction bits, and >> 8 gives whole
                    // pixels.
                    int tileX = rackSlots[rackTiles[n].order].x * (256 - moveEase) + boardSquareX[rackTiles[n].boardIndex] * moveEase;
                    int tileY = rackSlots[rackTiles[n].order].y * (256 - moveEase) + boardSquareY[rackTiles[n].boardIndex] * moveEase;
                    setSpritePosition(rackTiles[n].spriteId, tileX >> 8, tileY >> 8);
                }
            }
            // The action buttons stay disabled while tiles are still dropping. Recall needs an
            // empty board and an earlier word.
            boolean tilesSettled = tileDropAnim.state == 1;
            setSpriteMarked(recallButton, tilesSettled && lastWordLength > 0 && placedCount == 0);
            setSpriteMarked(submitButton, tilesSettled && placedCount > 0);
            setSpriteMarked(clearButton, tilesSettled && placedCount > 0);
            updateTransition(bottomButtonsAnim, delta);
            bottomButtonOffset = tablePanel.height * (256 - sineTable[bottomButtonsAnim.progress << 7 >> 12]) >> 8;
            actionButtonOffset = tablePanel.height * (256 - sineTable[tableAnim.progress << 7 >> 12]) >> 8;
            setSpriteOffsetY(hintButton, 0, bottomButtonOffset);
            setSpriteOffsetY(backButton, 0, bottomButtonOffset);
            setSpriteOffsetY(giveUpButton, 0, bottomButtonOffset);
            setSpriteOffsetY(recallButton, 0, actionButtonOffset);
            setSpriteOffsetY(submitButton, 0, actionButtonOffset);
            setSpriteOffsetY(clearButton, 0, actionButtonOffset);
            updateDialog(delta);
            updateListScroll(delta);
        }
        // Transition, game-over and countdown steps run on every frame, including the frame a word
        // is accepted.
        if (!runOpQueue(delta, false)) {
            return false;
        }
        if (gameOver) {
            if (wordRejected) {
                return true;
            }
            return false;
        }
        updateCountdown(delta);
        return false;
    }

    /**
     * Runs when no op is pending. A new rack starts its round (hint button, give-up label, the
     * clock; a "continue" pressed for the last round is forgotten, or queueRoundEnd would queue
     * nothing more); a timed round counts down. A cleared round (roundComplete, see roundCleared) or a
     * timed one run out of time queues the end-of-round sequence; the round then starts again
     * only after that sequence.
     */
    private static void updateCountdown(int delta) {
        if (!roundStarted) {
            roundStarted = true;
            menuConfirmed = false;
            setMenuState(1);
            setSpriteText(giveUpButton, labels[69]);
            layoutBottomButtons();
            return;
        }
        if (isTicking && !roundComplete) {
            if ((remainingTime -= delta) < 0) {
                remainingTime = 0;
            }
            timeValue = remainingTime;
        }
        if (roundComplete || isTicking && remainingTime == 0) {
            roundComplete = false;
            roundStarted = false;
            queueRoundEnd();
        }
    }

    /**
     * After a new rack (resetRound drops validWords) the rack's word list is built, its found
     * flags taken from the found list (empty for a new round, restored or kept over mode 2's
     * refills); mode 3 then takes five of its words of 4 letters or more as its rows (every rack
     * the data deals has five; a restored mode 3 game has its rows and no rack word, so it builds
     * nothing). Then the whole screen is redrawn.
     */
    private static void refreshBoard() {
        if (validWords == null && (gameMode != 3 || foundWordCount == 0)) {
            buildWordList(true);
            if (gameMode == 3 && foundWordCount == 0) {
                foundWords = choices;
                foundWordCount = 5;
                foundFlags = new int[5];
                int n = 0;
                for (int k = 0, start = nextRandom() % validWords.length; k < validWords.length && n < 5; k++) {
                    String word = validWords[(start + k) % validWords.length];
                    if (word.length() > 3) {
                        choices[n] = word;
                        placeWord(n, n);
                        n++;
                    }
                }
                trySelectNextSlot();
            }
        }
        refreshScreen(true);
    }

    /**
     * Rebuilds the layout only while layoutPending is set. A square screen counts as portrait.
     */
    private static void layoutScreen() {
        if (gameLoaded) {
            boolean tall = false;
            if (screenHeight >= screenWidth) {
                tall = true;
            }
            portrait = tall;
            measureFonts();
            layoutPanels();
            layoutWordList();
            layoutBoard();
            // Runs after fonts, panels, list and board are laid out, because it fits the panels
            // between those results.
            unionBounds(tablePanel, statusPanel, rackPanel);
            unionBounds(wordListPanel, statusPanel, infoPanel);
            if (portrait) {
                rackPanel.height = rackPanel.height - 44;
            }
            screenPanel.x = 0;
            screenPanel.y = 0;
            screenPanel.width = screenWidth;
            screenPanel.height = screenHeight;
            // The shift binds last, so this is the midpoint between the header bottom and the
            // control panel top.
            headerDividerY = statusPanel.y + statusPanel.height + tablePanel.y >> 1;
            layoutBottomButtons();
            int buttonRowY = tablePanel.y + 120;
            int hintTop = getSpriteY(hintButton) - 11;
            boolean roomForRow = false;
            // screenWidth * 80 >> 8 is about 31% of the width, 75 pixels on a 240-wide screen. It
            // must exceed three buttons plus 8 for the centred row to fit.
            if (screenWidth * 80 >> 8 > 3 * getSpriteWidth(clearButton) + 8) {
                roomForRow = true;
            }
            // When the centred row would reach the hint button and is too narrow, the three
            // buttons go right-aligned one row above the pause button.
            if (buttonRowY >= hintTop && !roomForRow) {
                int right = screenWidth - 6;
                int rowY = getSpriteY(backButton) + 11 - 24;
                placeSprite(submitButton, right, rowY, 34);
                int clearRight = right - (8 + getSpriteWidth(submitButton));
                placeSprite(clearButton, clearRight, rowY, 34);
                int recallRight = clearRight - (8 + getSpriteWidth(clearButton));
                placeSprite(recallButton, recallRight, rowY, 34);
            } else {
                int submitWidth = getSpriteWidth(submitButton);
                buttonRowY -= 11;
                placeSprite(clearButton, (screenWidth - submitWidth >> 1) - 8, buttonRowY, 34);
                placeSprite(recallButton, screenWidth >> 1, buttonRowY, 32);
                placeSprite(submitButton, (screenWidth + submitWidth >> 1) + 8, buttonRowY, 33);
            }
            if (dialogActive && dialogText != null) {
                int width = dialogWidth;
                // Buttons take 23 pixels. A margin of about 31% of the screen height is kept out
                // of the text area.
                int buttonsHeight = dialogType != 0 ? 23 : 0;
                int margin = screenHeight * 80 >> 8;
                layoutText(3, dialogText, dialogBounds.x + (dialogBounds.width >> 1) - (width >> 1),
                        dialogBounds.y + (dialogBounds.height >> 1) - (dialogBounds.height >> 1) - (buttonsHeight >> 1)
                                + (margin >> 1),
                        width, dialogBounds.height - buttonsHeight - margin, 5, 5, 12, true);
                int blockWidth = boxWidth;
                int blockHeight;
                // The message box is never shorter than 141 pixels.
                if ((blockHeight = boxHeight + buttonsHeight) < 141) {
                    blockHeight = 141;
                }
                // message box corners are kept in fixed point (11 fraction bits)
                dialogTargetLeft = dialogBounds.x + (dialogBounds.width >> 1) - (blockWidth >> 1) << 11;
                dialogTargetTop = dialogBounds.y + (dialogBounds.height >> 1) - (blockHeight >> 1) - (buttonsHeight >> 1) << 11;
                dialogTargetRight = dialogTargetLeft + (blockWidth << 11);
                dialogTargetBottom = dialogTargetTop + (blockHeight + (buttonsHeight >> 1) << 11);
                dialogTextBottom = dialogBounds.y + (dialogBounds.height + blockHeight >> 1) - buttonsHeight;
                dialogCenterX = dialogTargetLeft + dialogTargetRight >> 1;
                dialogCenterY = dialogTargetTop + dialogTargetBottom >> 1;
                // The message animation starts from the box centre.
                dialogLeft = dialogRight = dialogCenterX;
                dialogTop = dialogBottom = dialogCenterY;
                // The edges restart from the centre above; the button labels follow the new box.
                layoutLabels();
            }
        }
    }

    /**
     * The word list's font sets its row height and its line: cellWidth counts the 6 px steps
     * that hold a word of 7 letters, so a list column is (cellWidth + 2) * 6 px wide.
     */
    private static void measureFonts() {
        cellHeight = fontHeight(5) + 4;
        cellWidth = (textWidth(5, "WWWWWWW") + 5) / 6;
    }

    /**
     * The status bar across the top, then the control panel with the table band and the rack
     * slots: under the status bar on a portrait screen, along the bottom otherwise.
     */
    private static void layoutPanels() {
        layoutStatusBar();
        layoutTable();
    }

    /**
     * The word list takes the room the control panel leaves, 8 px in from the sides: on a
     * portrait screen from under the board row (below the table band) down to the hint button
     * row, otherwise from under the status bar down to the board row (over the band). Its frame
     * grows from wordListFrame; the content starts 12 px in from the sides and 4 px down, in
     * columns (modes 0, 1, 4) paged sideways by the arrows, as a grid of letter counts (mode 2)
     * or as five rows from the top (mode 3) with the arrows stepping the selected row. The
     * scroll-area sprite covers the whole list.
     */
    private static void layoutWordList() {
        int top;
        int bottom;
        if (portrait) {
            top = tablePanel.y + 128 + tileHeight + 8;
            bottom = screenHeight - 52 - 8;
        } else {
            top = statusPanel.y + statusPanel.height + 6;
            bottom = tablePanel.y + 38 - tileHeight - (tileHeight >> 1) - 6;
        }
        wordListPanel.x = 8;
        wordListPanel.y = top;
        wordListPanel.width = screenWidth - 16;
        wordListPanel.height = bottom - top;
        wordListFrame.x = wordListPanel.x;
        wordListFrame.y = wordListPanel.y;
        wordListFrame.width = wordListPanel.width;
        wordListFrame.height = wordListPanel.height;
        panelKind = gameMode;
        int columnWidth = (cellWidth + 2) * 6;
        int columns = (wordListPanel.width - 24) / columnWidth;
        if (columns < 1) {
            columns = 1;
        }
        // A page is a whole number of columns and rows.
        wordListPageWidth = columns * columnWidth;
        wordListPageHeight = (wordListPanel.height - 8) / cellHeight * cellHeight;
        for (int row = 0; row < 5; row++) {
            wordListRowOffsets[row] = row * cellHeight;
        }
        setSpriteSize(wordListButton, wordListPanel.width, wordListPanel.height);
        placeSprite(wordListButton, wordListPanel.x + (wordListPanel.width >> 1), wordListPanel.y + (wordListPanel.height >> 1), 0);
        setSpriteSize(wordListPrevButton, 24, 24);
        setSpriteSize(wordListNextButton, 24, 24);
        if (gameMode != 3) {
            placeSprite(wordListPrevButton, wordListPanel.x + 6, wordListPanel.y + (wordListPanel.height >> 1), 0);
            placeSprite(wordListNextButton, wordListPanel.x + wordListPanel.width - 6, wordListPanel.y + (wordListPanel.height >> 1), 0);
        } else {
            placeSprite(wordListPrevButton, wordListPanel.x + wordListPanel.width - 6, wordListPanel.y + 10, 0);
            placeSprite(wordListNextButton, wordListPanel.x + wordListPanel.width - 6, wordListPanel.y + wordListPanel.height - 10, 0);
        }
        setSpriteVisible(wordListButton, true);
        setSpriteVisible(wordListPrevButton, true);
        setSpriteVisible(wordListNextButton, true);
    }

    /**
     * A board square for each rack slot, in its column: on a portrait screen in a row under the
     * table band, otherwise just above the rack, across the top edge of the band.
     */
    private static void layoutBoard() {
        int y;
        if (portrait) {
            y = tablePanel.y + 128 + (tileHeight >> 1);
        } else {
            y = tablePanel.y + 38 - tileHeight;
        }
        for (int i = 0; i < 7; i++) {
            boardSquareX[i] = rackSlotX[i];
            boardSquareY[i] = y;
        }
        // The undo sprite is the board row's touch area: a tap on the board takes back the last tile.
        setSpriteSize(boardButton, rackSlotX[6] - rackSlotX[0] + tileWidth, tileHeight);
        placeSprite(boardButton, rackSlotX[0] + rackSlotX[6] >> 1, y, 0);
        setSpriteVisible(boardButton, true);
    }

    /**
     * Bottom buttons keep a 6 pixel edge margin, and the hint button sits 24 pixels above the
     * give-up button.
     */
    private static void layoutBottomButtons() {
        int bottom = screenHeight - 6;
        placeSprite(giveUpButton, 6, bottom, 33);
        placeSprite(backButton, screenWidth - 6, bottom, 34);
        placeSprite(hintButton, 6, bottom - 24, 33);
    }

    /**
     * A round at the start of a game (the saved one when restore is set) or after the last one
     * (op 3): a new rack, or the saved one, and the rack's word list.
     */
    private static void startRound(boolean restore) {
        startRound(true, "", restore);
        refreshBoard();
    }

    /**
     * Starts a round. With newRack false, prefix is kept and filled up to 7 letters, so prefix
     * must not exceed 7. With restore set, the saved round is restored instead of dealt.
     */
    private static void startRound(boolean newRack, String prefix, boolean restore) {
        rackCleared = false;
        resetRound();
        if (!newRack) {
            int missing = 7 - prefix.length();
            StringBuffer buffer = new StringBuffer().append(prefix);
            boolean many = false;
            if (missing > 3) {
                many = true;
            }
            arrangeSlots(rackWord = buffer.append(pickRandomText(many, missing, missing)).toString());
            shuffleSlots(true);
        } else {
            resetSlots();
            if (!restore) {
                setSlotText(rackWord = pickRandomText(true, 7, 7));
                shuffleSlots(true);
            } else {
                restoreStageState();
            }
        }
        // Cuts the first frame's step to 1, so the setup time does not advance animations.
        skipFrameTime = true;
    }

    /**
     * Clears what belongs to one rack: the board, the last word, the list scroll, the mode-3
     * rows, the per-rack counters (22 wrong words, 25 long words, 26 racks cleared, which the
     * achievements read) and the game's result (endRound sets it). A new round (not a mode 2 refill, whose round goes on)
     * also gets the full time, the next level and an empty found list.
     */
    private static void resetRound() {
        resetStack();
        lastWordLength = 0;
        lastAcceptedWord = null;
        validWords = null;
        selectedWord = -1;
        choices = new String[5];
        checked = new boolean[5];
        wordListScrollX = 0;
        wordListScrollY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        rackStartTime = playTime;
        gameResult = 0;
        scoreValid = false;
        playedToEnd = false;
        counters[22] = 0;
        counters[25] = 0;
        counters[26] = 0;
        if (!roundStarted) {
            // Two minutes on the clock in the timed modes.
            remainingTime = 120000;
            timeValue = remainingTime;
            levelNumber++;
            foundWords = new String[0];
            foundFlags = new int[0];
            foundWordCount = 0;
        }
    }

    /**
     * Asks the main loop for a repaint; with full set the whole screen is drawn again.
     */
    private static void refreshScreen(boolean full) {
        if (full) {
            fullRepaint = true;
        }
        repaintNeeded = true;
    }

    /**
     * Makes sure the dictionary tables buildWordList and lookupWord read are in memory, loading
     * them as enterMenu does at start-up if they are not.
     */
    private static void loadDictionary() {
        if (compressedWords == null) {
            byte[] bytes = loadBlock(constTable[92], constTable[93], constTable[94], null);
            charSet = new int[bytes.length];
            for (int i = 0; i < charSet.length; i++) {
                charSet[i] = bytes[i] & 255;
            }
            compressedWords = loadBlock(constTable[89], constTable[90], constTable[91], null);
            dictionaryIndex = readIntArray(constTable[95], constTable[96], constTable[97], null);
        }
    }

    /**
     * Collects every dictionary word that can be spelled from the rack, using each rack letter at
     * most once. With checkFound set, each word's found flag is taken from isWordFound.
     */
    private static void buildWordList(boolean checkFound) {
        loadDictionary();
        String rack = rackWord;
        String[] found = new String[512];
        int foundCount = 0;
        String word = "";
        int pos = 0;
        int length = compressedWords.length;
        // each entry starts with how many letters it shares with the previous word;
        // bytes above 7 are the letters that follow
        int sharedLength = compressedWords[pos++] & 0xff;
        int steps = 0;
        scan: do {
            steps++;
            // Progress is shown every 250 entries scanned.
            if (steps % 250 == 0) {
                reportProgress(9, 4);
            }
            String remaining = rack;
            if (sharedLength > 0) {
                word = word.substring(0, sharedLength);
            } else {
                word = "";
            }
            while (pos < length && (sharedLength = compressedWords[pos++] & 0xff) > 7) {
                word = new StringBuffer().append(word).append((char) sharedLength).toString();
            }
            // Each matched letter is removed from remaining, so "APPLE" needs two P tiles in the
            // rack.
            if (rack.length() >= word.length()) {
                boolean matches = true;
                int n = 0;
                check: while (n < word.length()) {
                    int index;
                    if ((index = remaining.indexOf(word.charAt(n))) != -1) {
                        remaining = new StringBuffer().append(remaining.substring(0, index))
                                .append(remaining.substring(index + 1)).toString();
                        n++;
                        continue;
                    }
                    matches = false;
                    // skip ahead to the next two-letter start that can still match
                    int pair = indexOfChar(word.charAt(0)) * charSet.length + indexOfChar(word.charAt(1));
                    // A first letter missing from the rack rules out every word starting with it.
                    // The scan jumps to the first indexed pair of a later first letter and stops
                    // if there is none. Building the pair needs words of at least two letters.
                    if (n == 0) {
                        int nextPair;
                        if ((nextPair = pair - pair % charSet.length + charSet.length) < charSet.length * charSet.length) {
                            do {
                                // dictionaryIndex holds -1 for pairs with no words. After a jump,
                                // the new entry's shared length is applied to the word that
                                // failed, so an indexed entry must not share letters beyond what
                                // that word has.
                                if ((pos = dictionaryIndex[nextPair]) != -1) {
                                    sharedLength = compressedWords[pos++] & 0xff;
                                    break check;
                                }
                                nextPair++;
                            } while (nextPair < charSet.length * charSet.length);
                        }
                        break scan;
                    }
                    // A missing second letter skips the rest of this two-letter pair. Any later
                    // failure just moves on to the next entry.
                    if (n == 1) {
                        do {
                            pair++;
                            if (pair >= charSet.length * charSet.length) {
                                break scan;
                            }
                        } while ((pos = dictionaryIndex[pair]) == -1);
                        sharedLength = compressedWords[pos++] & 0xff;
                    }
                    break;
                }
                if (matches) {
                    // found holds 512 slots, and the count below stops at the first null, so at
                    // most 511 matches fit.
                    found[foundCount++] = word;
                }
            }
        } while (pos < length);
        int total = 0;
        // Three matches stop the loop after reading found[3] with total 4. The first decrement
        // gives the length 3, the second the top index 2.
        while (found[total++] != null) {}
        total--;
        String[] words = new String[total];
        total--;
        for (; total >= 0; total--) {
            words[total] = found[total];
        }
        validWords = words;
        wordFound = new boolean[validWords.length];
        for (int n = 0; n < wordFound.length; n++) {
            boolean isFound = false;
            if (checkFound) {
                isFound = isWordFound(validWords[n]);
            }
            wordFound[n] = isFound;
        }
        int wordCount = validWords.length;
        // Counts the words of each length from 2 to 7, so wordCountByLength needs at least 8
        // entries.
        for (int wordLength = 2; wordLength <= 7; wordLength++) {
            wordCountByLength[wordLength] = 0;
            for (int n = 0; n < wordCount; n++) {
                if (validWords[n].length() == wordLength) {
                    wordCountByLength[wordLength]++;
                }
            }
        }
        wordsLoaded = true;
    }

    /**
     * Looks for the next of cells 0..4 whose 0x80 flag is clear, starting after selectedWord and
     * wrapping. With selectedWord 3, it tries 4, 0, 1, 2, 3. It returns false when all five are
     * flagged. foundFlags needs at least 5 entries.
     */
    private static boolean trySelectNextSlot() {
        int index = selectedWord + 1;
        for (int attempt = 0; attempt < 5; attempt++) {
            if (index >= 5) {
                index = 0;
            }
            if ((foundFlags[index] & 0x80) == 0) {
                selectWord(index, false, false);
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * Mode 3: row index becomes the selected word; the board is cleared and the rack takes that
     * word's letters (setSlotText), shuffled. Both flags are false at every call.
     */
    private static void selectWord(int index, boolean ignored, boolean ignored2) {
        selectedWord = index;
        while (removeLastTile(true) != -1) {}
        setSlotText(choices[index]);
        // The rack slots and the board squares are laid out again for the row's length.
        layoutTable();
        layoutBoard();
        shuffleSlots(true);
    }

    // Mode 3: list word i stands in row pos (saved with the slot as its position).
    private static void placeWord(int i, int pos) {
        rowPositions[i] = pos;
    }

    /**
     * All 64 entries are zeroed because runOpQueue treats a zero entry as the end of the queue.
     */
    private static void clearOpQueue() {
        for (int i = 0; i < 64; i++) {
            opQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
        skipOps = false;
    }

    // The op queue is a ring of 64 entries.
    private static void pushOp(int op) {
        opQueue[queueTail++] = op;
        // Index 63 wraps to 0. Nothing stops the tail from passing the head, so fewer than 64 ops
        // may be pending at once.
        queueTail &= 63;
    }

    // Runs queued ops in order; returns false when an op has to wait, true when the queue ends.
    private static boolean runOpQueue(int delta, boolean force) {
        // A forced run does nothing until op 22 has set roundComplete. When forced, ops 1, 2, 20 and
        // 26 don't wait, and ops 12 and 28 do no work.
        if (force && !roundComplete) {
            return false;
        }
        // An op stays at the head until it completes. Every early "return false" leaves it there,
        // so the next call retries the same op.
        while (true) {
            int op = opQueue[queueHead];
            // While skipOps is set, every op except 7 and 9 is discarded without running. Ops 7
            // and 9 end the skipped block.
            boolean gated = skipOps && op != 7 && op != 9;
            if (!gated) {
                switch (op) {
                    case 1:
                        if (!force && dialogActive) {
                            updateDialog(delta);
                            return false;
                        }
                        break;
                    case 2:
                        if (!force) {
                            if (dialogActive) {
                                updateDialog(delta);
                                return false;
                            }
                            pendingPop = popRequested;
                            break;
                        }
                        pendingPop = false;
                        break;
                    case 3:
                        startRound(false);
                        break;
                    case 4:
                        inputEnabled = false;
                        markStateDirty();
                        activeButton = -1;
                        break;
                    case 5:
                        markStateDirty();
                        inputEnabled = true;
                        break;
                    case 6:
                        isReturning = true;
                        // skipOps becomes !pendingPop here, so the ops up to the next 7 run only
                        // when pendingPop is true.
                        skipOps = pendingPop ^ isReturning;
                        break;
                    case 7:
                        skipOps = false;
                        break;
                    case 8:
                        isReturning = false;
                        // skipOps becomes pendingPop here, so the ops up to the next 9 run only
                        // when pendingPop is false.
                        skipOps = pendingPop ^ isReturning;
                        break;
                    case 9:
                        skipOps = false;
                        break;
                    case 10:
                        incrementCounter(12);
                        if (gameMode != 2) {
                            revealRemaining();
                        }
                        --roundsLeft;
                        break;
                    case 11:
                        if (gameMode != 2) {
                            revealRemaining();
                        }
                        incrementCounter(13);
                        endRound(true);
                        break;
                    case 12:
                        if (!force) {
                            setTransitionState(bottomButtonsAnim, 2);
                            setTransitionState(tableAnim, 2);
                            setTransitionState(tileDropAnim, 2);
                            setTransitionState(animator, 2);
                        }
                        break;
                    case 13:
                        setTransitionState(bottomButtonsAnim, 3);
                        setTransitionState(tableAnim, 3);
                        setTransitionState(tileDropAnim, 3);
                        setTransitionState(animator, 3);
                        break;
                    case 14:
                        setTransitionState(tileDropAnim, 2);
                        setTransitionState(animator, 2);
                        break;
                    case 15:
                        setTransitionState(tileDropAnim, 3);
                        setTransitionState(animator, 3);
                        break;
                    case 16:
                        setTransitionState(tileDropAnim, 2);
                        break;
                    case 17:
                        setTransitionState(tileDropAnim, 3);
                        break;
                    case 18:
                        setTransitionState(bottomButtonsAnim, 2);
                        break;
                    case 19:
                        setTransitionState(bottomButtonsAnim, 3);
                        break;
                    case 20:
                        // waits while any animation is still in transition
                        if (!force && (bottomButtonsAnim.state == 2 || bottomButtonsAnim.state == 3
                                || tableAnim.state == 2 || tableAnim.state == 3
                                || tileDropAnim.state == 2 || tileDropAnim.state == 3
                                || animator.state == 2 || animator.state == 3)) {
                            return false;
                        }
                        break;
                    case 21:
                        // A found slot sets pendingPop. Later 6..7 blocks then run and 8..9 blocks
                        // are skipped.
                        if (findScoreRank(gameMode, currentScore) != -1) {
                            pendingPop = true;
                            playSoundEffect(12, 1, 1);
                            showTimedPanel(replacePlaceholder(labels[198], buildScoreString(currentScore, 1), 1), 3000, screenPanel, 500, 200, false);
                        } else {
                            pendingPop = false;
                        }
                        break;
                    case 22:
                        roundComplete = true;
                        break;
                    case 23:
                        roundComplete = false;
                        break;
                    case 24:
                        wordRejected = true;
                        // Op 24 is not cleared, so later calls return true at once until the queue
                        // is cleared.
                        return true;
                    case 25: {
                        if (dialogActive) {
                            updateDialog(delta);
                            return false;
                        }
                        int unlocked = -1;
                        // Finds the lowest of the first 20 bits set in achievements but not yet in
                        // announcedAchievements, and marks it seen. Because op 25 returns false without
                        // advancing, later calls announce the rest one per call, then the hint.
                        for (int bit = 0; bit < 20; ++bit) {
                            if ((achievements & 1 << bit) != (announcedAchievements & 1 << bit)) {
                                announcedAchievements |= 1 << bit;
                                unlocked = bit;
                                break;
                            }
                        }
                        if (unlocked != -1) {
                            // The shown number is bit + 21, so bit 0 shows as 21. Its name comes
                            // from labels[89 + bit].
                            String number = new StringBuffer("\u0019").append(unlocked + 21).append(':').toString();
                            String name = labels[89 + unlocked];
                            String[] parts = {number, name};
                            showModalPanel(replacePlaceholders(labels[88], parts), screenPanel, 354, 141, 2, 5000);
                            return false;
                        }
                        if (hasUnreadHint()) {
                            // Recording counters[1] makes hasUnreadHint false until the hundreds
                            // digit of counters[1] changes again.
                            hintMark = counters[1];
                            showModalPanel(labels[87], screenPanel, 354, 141, 2, 5000);
                            return false;
                        }
                        break;
                    }
                    case 26:
                        if (!force) {
                            // The first visit switches the menu to state 3 and waits. The op then
                            // keeps waiting until menuConfirmed is set.
                            if (menuState != 3) {
                                setMenuState(3);
                                return false;
                            }
                            if (!menuConfirmed) {
                                return false;
                            }
                        }
                        break;
                    case 27:
                        closeDialog();
                        break;
                    case 28:
                        if (!force) {
                            saveStageState();
                            saveGameData(!gameOver);
                        }
                        break;
                    case 29:
                        showFixedPanel(labels[201], screenPanel, 354, 141, 3);
                        break;
                    case 30:
                        // The queue is emptied before reinitialising, so nothing queued after op
                        // 30 runs.
                        clearOpQueue();
                        releaseResources();
                        initGame(gameMode, false);
                        forceRedraw = true;
                        refreshScreen(true);
                        return false;
                    case 31: {
                        // URL-encodes the text before opening it
                        String text = new StringBuffer().append(labels[129]).append(lastAcceptedWord).toString();
                        StringBuffer sb = new StringBuffer();
                        for (int pos = 0; pos < text.length(); ++pos) {
                            char character = text.charAt(pos);
                            if (character == ' ') {
                                sb.append('+');
                            } else if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9') || character == '-' || character == '_' || character == '.' || character == '!' || character == '~' || character == '*' || character == '\'' || character == '(' || character == ')' || character == '/' || character == ':' || character == '.' || character == '=' || character == '?' || character == '&') {
                                sb.append(character);
                            } else {
                                sb.append('%');
                                StringBuffer hex = new StringBuffer();
                                // Only the low 8 bits of the char become two uppercase hex digits.
                                // For example, ',' (0x2C) gives high 2 and low 12, which is 12 +
                                // 55 = 'C', so the output is "%2C".
                                int high = (character & 0xf0) >> 4;
                                int low = character & 0xf;
                                hex.append((char) (high < 10 ? high + 48 : high + 65 - 10));
                                hex.append((char) (low < 10 ? low + 48 : low + 65 - 10));
                                sb.append(hex.toString());
                            }
                        }
                        openUrl(sb.toString());
                        break;
                    }
                    case 32:
                        break;
                    case 33:
                        for (int j = 0; j < 64; ++j) {
                            opQueue[j] = savedOpQueue[j];
                        }
                        queueHead = savedQueueHead;
                        queueTail = savedQueueTail;
                        isReturning = savedIsReturning;
                        pendingPop = savedPendingPop;
                        skipOps = savedSkipOps;
                        roundComplete = savedRoundComplete;
                        popRequested = false;
                        // Restores the saved queue snapshot and returns without clearing the head,
                        // because queueHead now comes from the snapshot.
                        return true;
                    default:
                        return true;
                }
            }
            // Only a non-zero entry is cleared and passed. A zero entry marks the end of the queue
            // and reaches the default case, which returns true.
            if (opQueue[queueHead] != 0) {
                opQueue[queueHead] = 0;
                queueHead = queueHead + 1 & 63;
            }
        }
    }

    /**
     * End of a round (ops 10 and 11): every word not found is shown. In mode 3 a shown row is
     * one marked done (0x80), elsewhere a word marked found.
     */
    private static void revealRemaining() {
        if (gameMode == 3) {
            for (int i = 0; i < 5; i++) {
                if (foundWords[i] != null) {
                    foundFlags[i] |= 0x80;
                }
            }
            return;
        }
        for (int i = 0; i < wordFound.length; i++) {
            wordFound[i] = true;
        }
    }

    /**
     * The game is over (op 11). A game played to its end counts as won (gameResult 32) and its
     * score may enter the high-score table (runGameFrame). Afterwards the give-up button
     * becomes "continue" (op 26), and once it is pressed the game is left (op 24).
     */
    private static void endRound(boolean finished) {
        gameOver = true;
        scoreValid = finished;
        playedToEnd = finished;
        if (finished) {
            gameResult = 32;
        }
        // The bottom buttons come back (op 18) for the "continue" to be pressed.
        pushOp(18);
        pushOp(26);
        pushOp(24);
    }

    /**
     * Only label 71 starts the flashing, at 20 flashes with a timer of 100. Any other label stops
     * it.
     */
    private static void showMessage(int labelIndex) {
        setSpriteText(hintButton, labels[labelIndex]);
        if (labelIndex == 71) {
            sparkleCount = 20;
            sparkleTimer = 100;
            return;
        }
        sparkleCount = 0;
        sparkleTimer = 0;
    }

    /**
     * packedData needs at least 2635 entries.
     */
    private static void markStateDirty() {
        packedData[2634] = 2;
    }

    /**
     * The new state is stored even for values the switch does not handle.
     */
    private static void setMenuState(int newState) {
        switch (newState) {
            case 1: {
                if (gameMode != 2) {
                    setSpriteMarked(hintButton, true);
                    setSpriteVisible(hintButton, true);
                    // Mode 4 shows label 72 and other modes show label 71. Mode 2 shows no
                    // message.
                    showMessage(72 - ((gameMode != 4) ? 1 : 0));
                }
                break;
            }
            case 2: {
                setSpriteMarked(hintButton, true);
                setSpriteVisible(hintButton, true);
                // The label index follows roundsLeft. For example, roundsLeft 2 shows labels[75].
                showMessage(73 + roundsLeft);
                break;
            }
            case 3: {
                setSpriteMarked(hintButton, false);
                setSpriteVisible(hintButton, false);
                setSpriteText(giveUpButton, labels[86].toUpperCase());
                layoutBottomButtons();
                markStateDirty();
                menuConfirmed = false;
                break;
            }
            default:
                break;
        }
        menuState = newState;
    }

    /**
     * The give-up button: asks (op 29, labels[201]) and, on yes, ends the game as the last round's
     * end does (op 11); on no, play goes on. Same frame as the last sequence of queueRoundEnd.
     */
    private static void queueGiveUp() {
        pushOp(4);
        pushOp(15);
        pushOp(19);
        pushOp(20);
        pushOp(29);
        pushOp(2);
        pushOp(14);
        pushOp(20);
        pushOp(6);
        pushOp(11);
        pushOp(1);
        pushOp(7);
        pushOp(8);
        pushOp(18);
        pushOp(9);
        pushOp(5);
    }

    private static void queueRoundEnd() {
        if (dialogActive) {
            closeDialog();
        }
        // No new ops are queued once the menu has been confirmed.
        if (menuConfirmed) {
            return;
        }
        if (rackCleared) {
            showFixedPanel((gameMode != 4) ? labels[181] : labels[182], screenPanel, 354, 141, 3);
            // Each sequence starts with op 4 and ends with op 5, so input stays disabled while it
            // plays.
            pushOp(4);
            pushOp(15);
            pushOp(19);
            pushOp(20);
            // Op 2 copies popRequested into pendingPop. This chooses whether the following 6..7
            // block (which restarts the round) runs.
            pushOp(2);
            pushOp(6);
            pushOp(3);
            pushOp(7);
            if (gameMode != 4) {
                pushOp(14);
                pushOp(18);
                pushOp(20);
            } else {
                // In mode 4, the rack animations run only when pendingPop is false.
                pushOp(8);
                pushOp(14);
                pushOp(18);
                pushOp(20);
                pushOp(9);
            }
            pushOp(5);
            return;
        }
        if (roundsLeft > 0) {
            showFixedPanel(labels[179], screenPanel, 354, 141, 3);
            pushOp(4);
            pushOp(15);
            pushOp(19);
            pushOp(20);
            pushOp(2);
            pushOp(6);
            // Between op 22 and op 23, roundComplete is set, so a forced run from saveStageState can
            // drain this part without waiting.
            pushOp(22);
            pushOp(14);
            pushOp(10);
            pushOp(18);
            pushOp(17);
            pushOp(5);
            pushOp(26);
            pushOp(4);
            pushOp(20);
            pushOp(15);
            pushOp(19);
            pushOp(20);
            pushOp(3);
            pushOp(23);
            pushOp(28);
            pushOp(7);
            pushOp(12);
            pushOp(20);
            pushOp(5);
            return;
        }
        showFixedPanel(labels[183], screenPanel, 354, 141, 3);
        pushOp(4);
        pushOp(15);
        pushOp(19);
        pushOp(20);
        pushOp(2);
        pushOp(14);
        pushOp(20);
        pushOp(6);
        pushOp(11);
        pushOp(1);
        pushOp(7);
        pushOp(8);
        pushOp(18);
        pushOp(9);
        pushOp(5);
    }

    /**
     * Empties the mode's save slot before saveStageState fills it again, and marks it completed
     * when the game is over: the finished daily puzzle (mode 4) keeps a slot, which the menu then
     * reads as "played today".
     */
    private static void prepareSave(int mode) {
        clearStage(mode);
        slots[mode].completed = gameOver;
        // A finished game keeps no board: its slot has no rack tile, which is how loadGameData
        // tells the finished daily puzzle after a restart.
        if (gameOver) {
            for (int i = 0; i < 7; i++) {
                slots[mode].tiles[i] = -1;
            }
        }
    }

    /**
     * The forced run first applies any deferred ops, but only while op 22 is active.
     */
    private static void saveStageState() {
        prepareSave(gameMode);
        // A finished round keeps no board. Only mode 4 then stores a stub with no words and no
        // extras.
        runOpQueue(0, true);
        GameSlot slot = slots[gameMode];
        if (!gameOver) {
            slot.saved = true;
            slot.score = currentScore;
            slot.levelNumber = levelNumber;
            slot.moveCount = moveCount;
            slot.roundsLeft = roundsLeft;
            slot.bank = activeBank;
            slot.started = roundStarted;
            slot.timeLeft = remainingTime;
            slot.selectedWord = selectedWord;
            slot.day = dayNumber;
            slot.rackStartTime = rackStartTime;
            slot.playTime = playTime;
            slot.hintUsed = hintUsed;
            if (gameMode != 3) {
                slot.rackCleared = rackCleared;
                slot.wordCode = indexOfWord(rackWord);
                // This replaces the selectedWord stored just above. Mode 3 keeps the plain
                // selectedWord.
                slot.selectedWord = packSlotIndices();
            }
            slot.wordCount = foundWordCount;
            slot.words = new int[foundWordCount];
            if (gameMode != 3) {
                for (int i = 0; i < foundWordCount; i++) {
                    // An empty or null word is stored as code 0. On restore, code 0 reads back as
                    // null.
                    int code = 0;
                    if (foundWords[i] != null) {
                        code = indexOfWord(foundWords[i]);
                    }
                    int flags = foundFlags[i] & 0xff;
                    // word code in the low 20 bits, flags above them
                    slot.words[i] = code & 0xfffff | flags << 20;
                }
                if (gameMode == 2) {
                    slot.extraCount = extraValues.length;
                    slot.extras = new int[slot.extraCount];
                    for (int i = 0; i < slot.extraCount; i++) {
                        slot.extras[i] = extraValues[i];
                    }
                } else {
                    slot.extraCount = 0;
                }
            } else {
                for (int i = 0; i < foundWordCount; i++) {
                    int code = 0;
                    if (choices[i] != null) {
                        code = indexOfWord(choices[i]);
                    }
                    int flags = foundFlags[i] & 0xff;
                    // Codes wider than 20 bits are cut to their low 20 bits. Flags occupy bits 20
                    // to 27.
                    slot.words[i] = code & 0xfffff | flags << 20;
                    slot.positions[i] = rowPositions[i];
                    slot.values[i] = rowScores[i];
                }
            }
            slot.tileCount = tileCount;
            for (int i = 0; i < 7; i++) {
                if (rackTiles[i].visible) {
                    int id = rackTiles[i].spriteId & 0xff;
                    int tile = rackTiles[i].spriteId;
                    int glyph = tile < 0 ? 0 : buttons[tile].frame;
                    // tile id in the low byte, glyph in the next one
                    slot.tiles[i] = id | (glyph & 0xff) << 8;
                } else {
                    // -1 marks an empty rack slot. restoreStageState tests for exactly this value.
                    slot.tiles[i] = -1;
                }
            }
            slots[gameMode] = slot;
            return;
        }
        if (gameMode == 4) {
            prepareSave(gameMode);
            slot.saved = true;
            slot.wordCount = 0;
            slot.extraCount = 0;
            slot.day = dayNumber;
            slot.hintUsed = hintUsed;
            slots[gameMode] = slot;
        }
    }

    /**
     * displayedScore takes the loaded score as well, so the shown score does not count up to it.
     */
    private static void restoreStageState() {
        GameSlot slot = slots[gameMode];
        currentScore = slot.score;
        displayedScore = slot.score;
        levelNumber = slot.levelNumber;
        moveCount = slot.moveCount;
        roundsLeft = slot.roundsLeft;
        activeBank = slot.bank;
        roundStarted = slot.started;
        remainingTime = slot.timeLeft;
        rackStartTime = slot.rackStartTime;
        playTime = slot.playTime;
        tileCount = slot.tileCount;
        for (int i = 0; i < 7; i++) {
            if (slot.tiles[i] != -1) {
                rackTiles[i].spriteId = slot.tiles[i] & 0xff;
                rackTiles[i].visible = true;
                setSpriteMarked(rackTiles[i].spriteId, true);
                setSpriteVisible(rackTiles[i].spriteId, true);
                int tile = rackTiles[i].spriteId;
                int glyph = slot.tiles[i] >> 8 & 0xff;
                if (tile >= 0 && buttons[tile].active) {
                    // A glyph index outside glyphAlphabet is replaced by -1.
                    if (glyph >= glyphAlphabet.length()) {
                        glyph = -1;
                    }
                    buttons[tile].frame = glyph;
                }
            } else {
                rackTiles[i].visible = false;
                setSpriteMarked(rackTiles[i].spriteId, false);
                setSpriteVisible(rackTiles[i].spriteId, false);
            }
            centerChannel(i);
            rackTiles[i].order = i;
            rackTiles[i].offset = 0;
        }
        unpackSlots(slot.selectedWord, false);
        switch (gameMode) {
            case 0:
            case 1:
            case 4:
                rackCleared = slot.rackCleared;
                rackWord = wordAt(slot.wordCode);
                restoreFoundWords(slot);
                wordsLoaded = true;
                break;
            case 2: {
                rackCleared = slot.rackCleared;
                String word = "";
                // Mode 2 rebuilds rackWord from the occupied rack tiles, left to right, instead
                // of reading a stored word code.
                for (int i = 0; i < 7; i++) {
                    if (rackTiles[i].visible) {
                        word = new StringBuffer().append(word).append(getSpriteGlyph(rackTiles[i].spriteId)).toString();
                    }
                }
                rackWord = word;
                restoreFoundWords(slot);
                for (int i = 0; i < slot.extraCount; i++) {
                    extraValues[i] = slot.extras[i];
                }
                wordsLoaded = true;
                break;
            }
            case 3:
                foundWordCount = slot.wordCount;
                selectedWord = slot.selectedWord;
                foundWords = new String[foundWordCount];
                foundFlags = new int[foundWordCount];
                for (int i = 0; i < foundWordCount; i++) {
                    int code = slot.words[i] & 0xfffff;
                    if (code > 0) {
                        choices[i] = wordAt(code);
                        foundWords[i] = choices[i];
                    } else {
                        choices[i] = null;
                    }
                    // The flags sit in bits 20 to 27. The 0x80 flag marks a cell as checked.
                    foundFlags[i] = slot.words[i] >> 20;
                    checked[i] = (foundFlags[i] & 0x80) != 0;
                    rowScores[i] = slot.values[i];
                    rowPositions[i] = slot.positions[i];
                    placeWord(i, rowPositions[i]);
                }
                // The slot keeps no tile order in mode 3, so the selected row's letters are dealt
                // again.
                selectWord(selectedWord, false, false);
                wordsLoaded = true;
                break;
            default:
                break;
        }
        if (roundStarted) {
            setMenuState(1);
            layoutBottomButtons();
        }
    }

    /**
     * Rebuilds foundWords and foundFlags from a slot's packed words. Code 0 gives null.
     */
    private static void restoreFoundWords(GameSlot gameSlot) {
        foundWords = new String[foundWordCount = gameSlot.wordCount];
        foundFlags = new int[foundWordCount];
        for (int i = 0; i < foundWordCount; ++i) {
            int code = gameSlot.words[i] & 0xFFFFF;
            if (code > 0) {
                foundWords[i] = wordAt(code);
            } else {
                foundWords[i] = null;
            }
            foundFlags[i] = gameSlot.words[i] >> 20;
        }
    }

    /**
     * s must not be null. Null entries in foundWords never match.
     */
    private static boolean isWordFound(String word) {
        for (int i = 0; i < foundWords.length; ++i) {
            if (word.equals(foundWords[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case 1 also does everything in case 0. Counters 29 and 30 work as a streak: case 0 raises 29
     * only while 30 is zero, and otherwise resets both.
     */
    private static boolean recordEvent(int event) {
        switch (event) {
            case 1:
                incrementCounter(25);
                incrementCounter(2);
                // falls through
            case 0:
                incrementCounter(24);
                incrementCounter(27);
                incrementCounter(1);
                if (counters[30] == 0) {
                    incrementCounter(29);
                } else {
                    counters[29] = 0;
                    counters[30] = 0;
                }
                break;
            case 2:
                incrementCounter(14);
                incrementCounter(22);
                incrementCounter(30);
                break;
            case 3:
                incrementCounter(3);
                incrementCounter(26);
                break;
            case 4:
                incrementCounter(24);
                incrementCounter(27);
                incrementCounter(1);
                incrementCounter(5);
                if (counters[30] == 0) {
                    incrementCounter(29);
                    break;
                }
                counters[29] = 0;
                counters[30] = 0;
                break;
            default:
                break;
        }
        // When anything new needs announcing, op 25 is queued between ops 4 and 5 so input is off
        // while it shows. The return value tells the caller that ops were queued.
        if (unlockAchievements() || hasUnreadHint()) {
            pushOp(4);
            pushOp(25);
            pushOp(5);
            return true;
        }
        return false;
    }

    /**
     * This is true when the hundreds of counters[1] differ from the hundreds of hintMark. For
     * example, 250 and 300 give 2 and 3. Once hintMark reaches 1000, it is never true again.
     */
    private static boolean hasUnreadHint() {
        int markHundreds;
        if ((markHundreds = hintMark / 100) < 10) {
            int countHundreds;
            if ((countHundreds = counters[1] / 100) != markHundreds) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a game (not in practice): a won game counts for its mode (counters 7 to 11, which
     * the achievements read); any achievement it completes is recorded and everything is saved.
     */
    private static void recordResult(boolean won) {
        if (won) {
            incrementCounter(7 + gameMode);
        }
        unlockAchievements();
        saveGameData(false);
    }

    /**
     * Picks track 16 or 15 with even odds and caches it in randomTrack until randomTrack is set
     * back to -1.
     */
    private static void playRandomMusic() {
        if (randomTrack == -1) {
            int i = 0;
            if ((nextRandom() & 1) == 0) {
                i = 1;
            }
            randomTrack = 16 - i;
        }
        playMusic(randomTrack, true, true);
    }

    /**
     * The arguments are ignored. Only the random sequence advances, by two steps.
     */
    private static void pollIdle(int x, int y, int width, int height) {
        nextRandom();
        nextRandom();
    }

    private static void drawGradientBackground() {
        int width = screenWidth;
        int height = screenHeight;
        if (screenWidth > 0 && width >= 0 && screenHeight > 0 && height >= 0) {
            // 16 horizontal bands, positions in 8.8 fixed point
            int step = (height << 8) / 16;
            int bandHeight = (step >> 8) + 1;
            int green = 29440;
            int blue = 24064;
            for (int y = 0; y < height << 8 && y >> 8 < screenHeight; y += step) {
                // The high byte of green goes to the green channel and the high byte of blue to
                // the blue channel, with red at 0. Green starts at 115 and rises by about 1.9 per
                // band. Blue starts at 94 and rises by about 1.6 per band.
                graphics.setColor(green & 0xff00 | blue >> 8 & 0xff);
                graphics.fillRect(0, y >> 8, width, bandHeight);
                green += 496;
                blue += 416;
            }
        }
    }

    /**
     * The list top is recomputed only while inputReady. The result is always listTop.
     * screenDepth must be below 5.
     */
    private static int getContentTop() {
        int screenId = -1;
        if (inputReady) {
            int topScreen = 0;
            if (menuInitialized && screenDepth >= 0) {
                topScreen = screenStack[screenDepth];
            }
            screenId = topScreen;
        }
        if (inputReady) {
            updateListTop(screenId);
        }
        return listTop;
    }

    /**
     * Only option 0 does anything. With a game in progress it just plays sound 10. Otherwise, when
     * options[2] is non-zero, it starts music 4 only if no music is playing; else it stops music.
     */
    private static void applyOption(int option) {
        if (option == 0) {
            if (!gameInProgress) {
                if (options[2] != 0) {
                    if (currentMusic == -1) {
                        stopAllSounds();
                        playMusic(4, true, true);
                    }
                    return;
                }
                stopMusic();
            } else {
                playSoundEffect(10, 1, 1);
            }
        }
    }

    private static void startGame() {
        setFlags(true);
        stopAllMusic();
        // Difficulties 0 to 4 each increment one of counters 16 to 20. Any other value increments
        // only counter 15.
        switch (difficulty) {
            case 0:
                incrementCounter(16);
                break;
            case 1:
                incrementCounter(17);
                break;
            case 2:
                incrementCounter(18);
                break;
            case 3:
                incrementCounter(19);
                break;
            case 4:
                incrementCounter(20);
                break;
            default:
                break;
        }
        incrementCounter(15);
        fullScreenWait = true;
        menuExitRequested = true;
    }

    /**
     * Draws the panel body and, for list menus, the highlight bar and the two arrows at the cursor
     * row. State 0 advances the layout here, before the overlay check can return.
     */
    private static void drawMenuPanel() {
        if (state == 0) {
            updateMoveAnimation();
        }
        if (state == 16 && dialogClosing) {
            return;
        }
        hasLayout = false;
        drawGradientBackground();
        boolean onScoreScreen = false;
        int topScreen = 0;
        // The top screen id counts only while the stack is active and non-empty; otherwise it is
        // 0.
        if (menuInitialized && screenDepth >= 0) {
            topScreen = screenStack[screenDepth];
        }
        if (topScreen == 19) {
            onScoreScreen = true;
        }
        // On screen 19 the arrow flips are swapped and the highlight bar is not drawn.
        int swapArrows = onScoreScreen ? 1 : 0;
        // Bounds carry 11 fractional bits, so >> 11 gives whole pixels.
        int left = menuPanelLeft >> 11;
        int right = menuPanelRight >> 11;
        int top = menuPanelTop >> 11;
        int bottom = menuPanelBottom >> 11;
        int type = screenKind;
        // Menu type 2 shows its own text box, so the plain panel is skipped.
        if (type != 2) {
            drawFramedBox(left, top, right - left, bottom - top);
        }
        if ((type == 0 || type == 5) && !dialogOpen) {
            int cursorCenterY = cursorY >> 11;
            int rowHeight = fontHeight(5);
            graphics.setColor(26453);
            if (swapArrows == 0) {
                // The bar is 3 px wider than the panel on each side, so it is clipped to the panel
                // and the full-screen clip is restored right after.
                setClipRect(left, top, right - left, bottom - top);
                drawTiledImage(14, left - 3, cursorCenterY - (rowHeight >> 1), right - left + 6, rowHeight);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            // Arrows sit 5 px outside each edge and are mirrored by the flip values 0 and 2.
            drawFrame(13, left - 5, cursorCenterY, 3, swapArrows != 0 ? 2 : 0);
            drawFrame(13, right + 5, cursorCenterY, 3, swapArrows != 0 ? 0 : 2);
        }
    }

    private static void drawScreenTitle() {
        if (state == 16 && dialogClosing) {
            drawGradientBackground();
            return;
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (inputReady) {
            // panelFade 0..4096 maps to table index 0..128; for example 2048 gives index 64.
            short titleSlide = sineTable[panelFade << 7 >> 12];
            int topScreen = 0;
            if (menuInitialized && screenDepth >= 0) {
                topScreen = screenStack[screenDepth];
            }
            int currentScreen = 0;
            if (menuInitialized && screenDepth >= 0) {
                currentScreen = screenStack[screenDepth];
            }
            if (currentScreen != 0) {
                int height = fontHeight(5) + 7;
                // At table value 0 the title sits at -fontHeight(5), above the screen. At 256 it
                // lands at y = 7.
                int titleY = -fontHeight(5) + (height * titleSlide >> 8);
                String title = "";
                // Screen 18 takes its title from difficulty 0 to 4; any other difficulty leaves
                // the title empty.
                if (topScreen == 18) {
                    switch (difficulty) {
                        case 0: {
                            title = labels[34].toUpperCase();
                            break;
                        }
                        case 1: {
                            title = labels[35].toUpperCase();
                            break;
                        }
                        case 2: {
                            title = labels[36].toUpperCase();
                            break;
                        }
                        case 3: {
                            title = labels[37].toUpperCase();
                            break;
                        }
                        case 4: {
                            title = labels[38].toUpperCase();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    title = labels[screenTitleLabel].toUpperCase();
                }
                drawText(5, title, screenWidth - 14, titleY, 24);
                if (hintVisible && inputReady) {
                    // Scroll advances 150 * frameDelta in 11-bit fixed point; for example
                    // frameDelta 20 adds 3000, about 1.5 px.
                    hintScroll += 150 * frameDelta;
                    // Restart only after the text has moved its own width plus the screen width,
                    // so it has fully left the left edge.
                    if (hintScroll >> 11 > hintWidth + screenWidth) {
                        hintScroll = 0;
                    }
                    // The hint is centred between 10 px below the panel's target bottom and the
                    // screen bottom.
                    int hintTop = (targetBottom >> 11) + 10;
                    drawText(3, hintMessage, screenWidth - (hintScroll >> 11), hintTop + (screenHeight - hintTop >> 1), 36);
                }
            }
        }
    }

    /**
     * Carousel screens 19, 21 and 22 shift baseOffset against a target of (h>>4)+(h>>3)+(h>>3).
     * For example, height 320 gives 20 + 40 + 40 = 100. Other screens reset it to 0. computeListTop
     * runs in both cases.
     */
    private static void updateListTop(final int screenId) {
        switch (screenId) {
            case 19:
            case 21:
            case 22: {
                final int target = (screenHeight >> 4) + (screenHeight >> 3) + (screenHeight >> 3);
                baseOffset = target - (listTop - baseOffset);
                break;
            }
            default: {
                baseOffset = 0;
                break;
            }
        }
        computeListTop();
    }

    private static int listRowHeight() {
        return fontHeight(5) + 6;
    }

    /**
     * A gauge is 8 cells 10 px apart, so its width is a fixed 80.
     */
    private static int getGaugeWidth() {
        new StringBuffer().append(labels[packedData[2535]]).append(": ").toString();
        return 80;
    }

    private static void drawBarGauge(int x, int y, int count) {
        // Centres a 12 px cell vertically in one list row.
        int startY = y + (listRowHeight() - 12 >> 1);
        
        for (int idx = 0; idx < 8; ++idx) {
            int offset = 0;
            // Cell idx lights when count exceeds 8 * idx. For example, count 20 lights cells 0 to
            // 2 (20 > 0, 8, 16); count 0 lights none, and 57 or more lights all 8.
            if (count > idx << 3) {
                offset = 1;
            }

            // Sprite 21 is a lit cell, 22 an unlit one.
            drawFrame(22 - offset, x, startY, 20, 0);
            x += 10;
        }
    }

    /**
     * Per-frame layout step. It picks target bounds for the panel and cursor from the menu type,
     * eases towards them, advances the fades and refreshes the hint.
     */
    private static void updateMoveAnimation() {
        if (state == 16 && dialogClosing) {
            return;
        }
        updateLayout();
        int type = screenKind;
        if (type == 2) {
            if (carouselShown) {
                boolean settled = false;
                // The carousel counts as settled once sprite 0 is on its start frame.
                if (getFirstItemTarget(0) == getRoundedValue(0)) {
                    settled = true;
                }
                carouselSettled = settled;
                if (idleTimer < 4096) {
                    idleTimer += frameDelta * 10;
                    if (idleTimer > 4096) {
                        idleTimer = 4096;
                    }
                }
            }
            int topScreen = 0;
            if (menuInitialized && screenDepth >= 0) {
                topScreen = screenStack[screenDepth];
            }
            switch (topScreen) {
                case 19: {
                    carouselPage = getFirstItemTarget(0);
                    // Content swaps only when the carousel has settled and the panel has collapsed
                    // to within 1280 units (0.625 px) of its target top. The new text therefore
                    // appears while the panel is shut.
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - menuPanelTop) < 1280) {
                        // showHighScorePage sets shownPage itself.
                        showHighScorePage(carouselPage);
                    }
                    break;
                }
                case 21: {
                    carouselPage = getFirstItemTarget(0);
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - menuPanelTop) < 1280) {
                        showAchievementPage(shownPage = carouselPage);
                    }
                    break;
                }
                case 22: {
                    carouselPage = getFirstItemTarget(0);
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - menuPanelTop) < 1280) {
                        showStatsPage(shownPage = carouselPage);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Height left for the list between contentTop and the bottom band of 34 + screenHeight/8
        // px.
        int available = screenHeight - 34 - (screenHeight >> 3) - getContentTop();
        int listSize;
        if (screenKind != 0 && screenKind != 5) {
            listSize = 0;
        }
        else {
            int rowHeight = fontHeight(5) + 6;
            if (screenKind == 5) {
                rowHeight = fontHeight(5) + 6;
            }
            int rowsHeight = rowCount * rowHeight;
            // A long list is capped at the available height.
            if (rowsHeight > screenHeight - 34 - (screenHeight >> 3) - getContentTop()) {
                rowsHeight = screenHeight - 34 - (screenHeight >> 3) - getContentTop();
            }
            listSize = rowsHeight;
        }
        // Half the leftover height centres the list; a negative value (list taller than the space)
        // adds nothing.
        int spare = available - listSize >> 1;
        int itemY = cursorRow * itemSpacing() - (menuScroll >> 10) + getContentTop() + 3;
        int centringOffset = 0;
        if (spare > 0) {
            centringOffset = spare;
        }
        final int cursorRowY = itemY + centringOffset;
        if (type != 0 && type != 5 || dialogOpen) {
            // Other menu types and dialogs aim the cursor at the text box middle, rounding up for
            // odd heights.
            targetCursorY = boxY + (boxHeight + 1 >> 1) << 11;
            if (type == 2) {
                targetLeft = screenWidth >> 4 << 11;
                targetRight = screenWidth - (screenWidth >> 4) << 11;
                // While a new page is pending, both edges aim at their midpoint, collapsing the
                // panel. Once shownPage catches up, they spread out to the full content area.
                if (shownPage != carouselPage) {
                    int middle;
                    targetBottom = middle = targetTop + targetBottom >> 1;
                    targetTop = middle;
                }
                else {
                    targetTop = getContentTop() << 11;
                    targetBottom = screenHeight - 34 - (screenHeight >> 3) << 11;
                }
                targetCursorY = (screenHeight >> 4) + (screenHeight >> 3) + (screenHeight >> 3 >> 1) << 11;
            }
            else {
                // Text boxes get a margin of screenWidth/64 and screenHeight/64 on each side.
                targetLeft = (screenWidth >> 4) - (screenWidth >> 6) << 11;
                targetRight = screenWidth - (screenWidth >> 4) + (screenWidth >> 6) << 11;
                targetTop = boxY - (screenHeight >> 6) << 11;
                targetBottom = boxY + boxHeight + (screenHeight >> 6) << 11;
            }
        }
        else {
            int widest;
            if (screenKind == 0 || screenKind == 5) {
                // cursorRow is borrowed as the loop index and restored afterwards.
                int savedRow = cursorRow;
                int maxWidth = 0;
                for (int i = 0; i < rowCount; ++i) {
                    cursorRow = i;
                    // Record layout: type at +0, option index at +1, label index at +3.
                    int entry = rowItemIds[cursorRow] << 2;
                    short optionIndex = packedData[2500 + (entry + 1)];
                    StringBuffer rowText = new StringBuffer();
                    rowText.append(labels[packedData[2500 + (entry + 3)]]);
                    final int textWidth;
                    // Type 4 is a two-state option showing labels[10] or labels[11]. Type 5
                    // reserves room for the 80 px gauge plus twice an odd half font height.
                    if (packedData[entry + 2500] == 4) {
                        rowText.append(" : ");
                        rowText.append(options[optionIndex] != 0 ? labels[10] : labels[11]);
                        textWidth = textWidth(5, rowText.toString());
                    }
                    else if (packedData[entry + 2500] == 5) {
                        rowText.append(" : ");
                        int gaugeRowWidth = textWidth(5, rowText.toString()) + getGaugeWidth() + 2 + (screenWidth >> 6);
                        int halfHeight = fontHeight(5) >> 1;
                        // Forced odd; for example a font height of 14 keeps 7, and 16 gives 9.
                        if ((halfHeight & 1) == 0) {
                            ++halfHeight;
                        }
                        textWidth = gaugeRowWidth + halfHeight * 2;
                    }
                    else {
                        textWidth = textWidth(5, rowText.toString());
                    }
                    if (textWidth > maxWidth) {
                        maxWidth = textWidth;
                    }
                }
                cursorRow = savedRow;
                widest = maxWidth;
            }
            else {
                widest = 0;
            }
            // The panel is never narrower than 212 px; the text gets 7 px padding per side.
            if ((menuPanelWidth = widest + 14) < 212) {
                menuPanelWidth = 212;
            }
            // Centred horizontally, with an extra screenWidth/64 margin on each side.
            targetLeft = (screenWidth >> 1) - (menuPanelWidth >> 1) - (screenWidth >> 6) << 11;
            targetRight = (screenWidth >> 1) + (menuPanelWidth >> 1) + (screenWidth >> 6) << 11;
            targetTop = getContentTop() - (screenHeight >> 6) << 11;
            targetBottom = screenHeight - 34 - (screenHeight >> 3) + (screenHeight >> 6) << 11;
            targetCursorY = cursorRowY + (fontHeight(5) >> 1) << 11;
        }
        // Top screen 0 fades the menu in and the panel out; any other screen does the reverse.
        int fadeScreen = 0;
        if (menuInitialized && screenDepth >= 0) {
            fadeScreen = screenStack[screenDepth];
        }
        if (fadeScreen == 0) {
            if (menuFade < 4096) {
                menuFade += frameDelta * 10;
                if (menuFade > 4096) {
                    menuFade = 4096;
                }
            }
            if (panelFade > 0) {
                panelFade -= frameDelta * 10;
                if (panelFade < 0) {
                    panelFade = 0;
                }
            }
        }
        else {
            if (panelFade < 4096) {
                panelFade += frameDelta * 10;
                if (panelFade > 4096) {
                    panelFade = 4096;
                }
            }
            if (menuFade > 0) {
                menuFade -= frameDelta * 10;
                if (menuFade < 0) {
                    menuFade = 0;
                }
            }
        }
        // Each edge eases towards its target and snaps once it would overshoot
        int leftStep = (targetLeft - menuPanelLeft) * frameDelta * 30;
        // Step = distance * frameDelta * 30 / 2048. For example, 20 px apart (40960) with
        // frameDelta 16 moves 9600 units, about 4.7 px.
        menuPanelLeft += leftStep >> 11;
        int leftStepSign = 0;
        if (leftStep != 0) {
            leftStepSign = ((leftStep > 0) ? 1 : -1);
        }
        int leftDistanceSign = 0;
        if (targetLeft - menuPanelLeft != 0) {
            leftDistanceSign = ((targetLeft - menuPanelLeft > 0) ? 1 : -1);
        }
        // The signs differ when the step overshot, or when it was 0 with distance left (frameDelta
        // 0); either way the edge snaps to its target.
        if (leftStepSign != leftDistanceSign) {
            menuPanelLeft = targetLeft;
            leftStep = 0;
        }
        int topStep = (targetTop - menuPanelTop) * frameDelta * 30;
        menuPanelTop += topStep >> 11;
        int topStepSign = 0;
        if (topStep != 0) {
            topStepSign = ((topStep > 0) ? 1 : -1);
        }
        int topDistanceSign = 0;
        if (targetTop - menuPanelTop != 0) {
            topDistanceSign = ((targetTop - menuPanelTop > 0) ? 1 : -1);
        }
        if (topStepSign != topDistanceSign) {
            menuPanelTop = targetTop;
            topStep = 0;
        }
        int rightStep = (targetRight - menuPanelRight) * frameDelta * 30;
        menuPanelRight += rightStep >> 11;
        int rightStepSign = 0;
        if (rightStep != 0) {
            rightStepSign = ((rightStep > 0) ? 1 : -1);
        }
        int rightDistanceSign = 0;
        if (targetRight - menuPanelRight != 0) {
            rightDistanceSign = ((targetRight - menuPanelRight > 0) ? 1 : -1);
        }
        if (rightStepSign != rightDistanceSign) {
            menuPanelRight = targetRight;
            rightStep = 0;
        }
        int bottomStep = (targetBottom - menuPanelBottom) * frameDelta * 30;
        menuPanelBottom += bottomStep >> 11;
        int bottomStepSign = 0;
        if (bottomStep != 0) {
            bottomStepSign = ((bottomStep > 0) ? 1 : -1);
        }
        int bottomDistanceSign = 0;
        if (targetBottom - menuPanelBottom != 0) {
            bottomDistanceSign = ((targetBottom - menuPanelBottom > 0) ? 1 : -1);
        }
        if (bottomStepSign != bottomDistanceSign) {
            menuPanelBottom = targetBottom;
            bottomStep = 0;
        }
        // step >> 10 is twice the step in pixels, so this fires when an edge moves at least 1.5 px.
        // shakeTimer wraps by 33 and stays within 0 to 32.
        if (inputReady && (abs(leftStep >> 10) > 2 || abs(rightStep >> 10) > 2 || abs(topStep >> 10) > 2 || abs(bottomStep >> 10) > 2)) {
            shakeTimer -= frameDelta;
            while (shakeTimer < 0) {
                shakeTimer += 33;
            }
        }
        int cursorStep = (targetCursorY - cursorY) * frameDelta * 30;
        cursorY += cursorStep >> 11;
        int cursorStepSign = 0;
        if (cursorStep != 0) {
            cursorStepSign = ((cursorStep > 0) ? 1 : -1);
        }
        int cursorDistanceSign = 0;
        if (targetCursorY - cursorY != 0) {
            cursorDistanceSign = ((targetCursorY - cursorY > 0) ? 1 : -1);
        }
        // The cursor also snaps once it is within 1024 units, half a pixel.
        if (cursorStepSign != cursorDistanceSign || abs(targetCursorY - cursorY) < 1024) {
            cursorY = targetCursorY;
        }
        int hintScreen = 0;
        if (menuInitialized && screenDepth >= 0) {
            hintScreen = screenStack[screenDepth];
        }
        // Only screen 7 shows a hint.
        if (hintScreen == 7) {
            int itemKind;
            // The hint is rebuilt and its scroll restarted only when the selected item changes.
            // Items 19 to 22 have their own text; all others share labels[169].
            if ((itemKind = rowItemIds[cursorRow]) != hintItem) {
                hintItem = itemKind;
                hintVisible = true;
                hintScroll = 0;
                switch (hintItem) {
                    case 19: {
                        hintMessage = labels[170];
                        break;
                    }
                    case 20: {
                        hintMessage = labels[171];
                        break;
                    }
                    case 21: {
                        hintMessage = labels[172];
                        break;
                    }
                    case 22: {
                        hintMessage = labels[173];
                        break;
                    }
                    default: {
                        hintMessage = labels[169];
                        break;
                    }
                }
                hintWidth = textWidth(3, hintMessage);
            }
        }
        else {
            hintVisible = false;
        }
    }

    /**
     * Leaves the current screen. It clears the list offset and drops the three carousel sprites
     * before popping.
     */
    private static void leaveScreen() {
        updateListTop(0);
        if (carouselShown) {
            removeItem(0);
            removeItem(1);
            removeItem(2);
            resetUi();
        }
        popScreen();
    }

    /**
     * Ten newline-separated rows for one record slot. Each row shows highScoreData[10..19], then
     * the name, then the score from highScoreData[0..9] formatted with width 5.
     */
    private static void showHighScorePage(int slot) {
        shownPage = slot;
        StringBuffer buffer = new StringBuffer();
        loadScores(slot);

        for (int idx = 0; idx < 10; ++idx) {
            String rankText = new StringBuffer().append(highScoreData[idx + 10]).toString();
            String scoreText = buildScoreString(highScoreData[idx], 5);
            String nameText = highScoreNames[idx];

            String[] row = { rankText, nameText, scoreText };
            if (idx != 0) {
                buffer.append("\n");
            }

            buffer.append(replacePlaceholders(labels[55], row));
        }

        // The box spans the content area with a screenWidth/16 margin left and right.
        layoutText(5, buffer.toString(),
                screenWidth >> 4,
                getContentTop(),
                screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                screenHeight - 34 - (screenHeight >> 3) - getContentTop(),
                screenWidth >> 6,
                screenHeight >> 6,
                12,
                true);

        setScrollMode(-1, true);
    }

    /**
     * Page 0 lists counters. Page n is unlocked only when counters[1] / 100 >= n.
     */
    private static void showStatsPage(int page) {
        // Pairs of label index and counter index, terminated by -1
        int[] statRows = {
                56, 15,
                57, 1,
                58, 2,
                63, 3,
                59, 4,
                60, 14,
                61, 13,
                62, 12,
                -1
        };

        if (page == 0) {
            StringBuffer buffer = new StringBuffer();

            for (int offset = 0; statRows[offset] != -1; offset += 2) {
                if (offset != 0) {
                    buffer.append("\n");
                }

                String label = labels[statRows[offset]];
                StringBuffer valueBuilder = new StringBuffer();
                int counterIndex = statRows[offset + 1];
                buffer.append(replacePlaceholder(label, valueBuilder.append(counters[counterIndex]).toString(), 1));
            }

            layoutText(5, buffer.toString(),
                    screenWidth >> 4,
                    getContentTop(),
                    screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                    screenHeight - 34 - (screenHeight >> 3) - getContentTop(),
                    screenWidth >> 6,
                    screenHeight >> 6,
                    12,
                    true);
        } else {
            boolean unlocked = false;
            // For example, counters[1] = 250 unlocks pages 1 and 2. Page 3 would show 300 through
            // labels[157].
            if (counters[1] / 100 >= page) {
                unlocked = true;
            }

            // The heading number is 42 when unlocked and 20 when locked.
            String heading = new StringBuffer("\u0019").append(unlocked ? 42 : 20).append(':').toString();
            String body = "";
            if (unlocked) {
                body = new StringBuffer().append(body).append(labels[page + 157]).toString();
            } else {
                String requirement = new StringBuffer().append(page * 100).toString();
                body = new StringBuffer().append(body).append(replacePlaceholder(labels[157], requirement, 1)).toString();
            }

            String[] parts = { heading, body };
            layoutText(5, replacePlaceholders(labels[168], parts),
                    screenWidth >> 4,
                    getContentTop(),
                    screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                    screenHeight - 34 - (screenHeight >> 3) - getContentTop(),
                    screenWidth >> 6,
                    screenHeight >> 6,
                    12,
                    true);
        }

        setScrollMode(-1, true);
    }

    private static void showAchievementPage(int achievement) {
        int offset = 0;
        // The heading number is 20 without the achievement bit and item + 21 with it; for example,
        // earned item 3 gives 24.
        if ((achievements & (1 << achievement)) == (1 << achievement)) {
            offset += achievement + 1;
        }

        String heading = new StringBuffer("\u0019").append(offset + 20).append(':').toString();
        String body = labels[achievement + 109];
        String[] parts = { heading, body };
        layoutText(5, replacePlaceholders(labels[168], parts),
                screenWidth >> 4,
                getContentTop(),
                screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                screenHeight - 34 - (screenHeight >> 3) - getContentTop(),
                screenWidth >> 6,
                screenHeight >> 6,
                12,
                true);

        setScrollMode(-1, true);
    }

    /**
     * Hit box of ±6 px across and ±9 px down around the up arrow. The arrow sits 5 px above the
     * panel, or on a fixed row for menu type 2.
     */
    private static boolean isPointerOnUpArrow() {
        final int dx = abs((screenWidth >> 1) - pointerX);
        final int dy = abs((screenKind == 2 ? (screenHeight >> 4) + (screenHeight >> 3) : (menuPanelTop >> 11) - 5) - pointerY);
        boolean hit = false;
        if (dx <= 6 && dy <= 9) {
            hit = true;
        }
        return hit;
    }

    /**
     * Same box around the down arrow, 5 px below the panel or on a fixed row for menu type 2.
     */
    private static boolean isPointerOnDownArrow() {
        final int dx = abs((screenWidth >> 1) - pointerX);
        final int dy = abs((screenKind == 2 ? screenHeight - 34 - (screenHeight >> 3) : (menuPanelBottom >> 11) + 5) - pointerY);
        boolean hit = false;
        if (dx <= 6 && dy <= 9) {
            hit = true;
        }
        return hit;
    }

    /**
     * Starts a game. menuMode and difficulty are passed to initGame before they are cleared, so
     * that order must hold.
     */
    private static void loadSelectedGame() {
        gameDataLoaded = true;
        loadStrings(3);
        loadSpriteGroup(2);
        requestSoundGroup(1);
        leaveMenu();
        boolean continuing = false;
        if (menuMode == 2) {
            continuing = true;
        }
        initGame(difficulty, continuing);
        menuMode = 0;
        difficulty = -1;
        leavingGame = false;
        fullRepaint = true;
    }

    private static void handleKeyPress(int keyCode) {
        // Key 131080 goes back unless a popup of type 2 or 3 is open. Apart from that, only key 57
        // is handled.
        if (matchesKey(keyCode, 131080) && (!dialogModal || (dialogType != 3 && dialogType != 2))) {
            returnToMenu();
            return;
        }

        if (!matchesKey(keyCode, 57)) {
            return;
        }

        if (dialogModal || dialogActive) {
            labelPressed = true;
            if (hitTestLabels(pointerX, pointerY)) {
                playSoundEffect(5, 1, 1);
            }
        }

        // Popup state is taken before the button handling, and word stepping below depends on it.
        boolean wasPopup = dialogModal;
        int pressedSlot = -1;
        // The lowest-numbered enabled, visible slot under the pointer wins.
        for (int idx = 0; idx < 20; ++idx) {
            if (buttons[idx].enabled && buttons[idx].visible && spriteContains(idx, pointerX, pointerY, false)) {
                pressedSlot = idx;
                break;
            }
        }

        // The sound plays and the press latches only when no button is already held.
        if (pressedSlot != -1 && activeButton == -1) {
            if (buttons[pressedSlot].soundId >= 0) {
                playSoundEffect(buttons[pressedSlot].soundId, 1, 1);
            }
            activeButton = pressedSlot;
        }

        boolean handled = false;
        if (pressedSlot == wordListButton) {
            if (wordListButton == activeButton) {
                // Drag start stores the anchor in pixels (12 fractional bits dropped) and keeps
                // the raw anchor and pointer.
                dragBaseX = wordListScrollX >> 12;
                dragBaseY = wordListScrollY >> 12;
                pressX = pointerX;
                pressY = pointerY;
                lastScrollX = wordListScrollX;
                lastScrollY = wordListScrollY;
            }

            handled = true;
        } else if (pressedSlot == wordListPrevButton) {
            // In game mode 3, prev and next only set pending flags, which are consumed below.
            if (gameMode != 3) {
                previousPage(true);
            } else {
                prevPending = true;
            }
            handled = true;
        } else if (pressedSlot == wordListNextButton) {
            if (gameMode != 3) {
                nextPage(true);
            } else {
                nextPending = true;
            }
            handled = true;
        }

        if (handled) {
            if (!inputEnabled) {
                return;
            }

            if (!wordAccepted) {
                // Pending flags are read and cleared only when no popup was open at the press;
                // otherwise they stay set for a later press.
                if (gameMode == 3 && !wasPopup) {
                    boolean clickNext = nextPending;
                    nextPending = false;
                    if (clickNext) {
                        trySelectNextSlot();
                        return;
                    }

                    boolean clickPrev = prevPending;
                    prevPending = false;
                    if (clickPrev) {
                        // Searches back from the slot before selectedWord, wrapping from 0 to 4,
                        // over at most 5 slots. Slots flagged 0x80 are skipped, and if all 5 are
                        // flagged nothing is selected.
                        int index = selectedWord - 1;
                        for (int attempts = 0; attempts < 5; ++attempts) {
                            if (index < 0) {
                                index = 4;
                            }

                            if ((foundFlags[index] & 0x80) == 0) {
                                selectWord(index, false, false);
                                return;
                            }

                            --index;
                        }
                        return;
                    }
                }
                return;
            }
        }

        // Reached by unhandled presses, and by handled ones while playing in selection mode.
        if (pressedSlot != -1 && findSlotBySprite(pressedSlot) != -1) {
            setSpriteVisible(pressedSlot, true);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet parent) {
        this();

        midlet = parent;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static boolean runGameFrame() {
        updateLayout();

        if (leavingGame) {
            if (scoreValid && playedToEnd) {
                if (findScoreRank(gameMode, currentScore) != -1) {
                    newHighScore = currentScore;
                    pendingScreen = 19;
                    int mode = gameMode;

                    particleStates = new int[8];
                    particleTimers = new int[8];

                    for (int i = 0; i < 8; ++i) {
                        particleStates[i] = 0;
                        particleTimers[i] = 3000 + nextRandom() % 20000;
                    }

                    resetUi();
                    setScrollMode(0, true);
                    String name = promptText(labels[49], "", 82, 8).toUpperCase();

                    particleTimers = null;
                    particleStates = null;

                    int score = newHighScore;

                    // Reloads the table only when it is not cached for this mode.
                    if (scoreTableKey != mode || highScoreData == null) {
                        loadScores(mode);
                    }

                    int insertAt = -1;

                    // The table is stored column by column: field m of entry k is at k + m*10. The
                    // fields are score, rank, zero, seconds since the epoch and a flag, followed
                    // by two name columns.
                    for (int i = 0; i < 10; ++i) {
                        // The test is strictly greater, so a tied score is placed below the
                        // entries already holding it.
                        if (score > highScoreData[i]) {
                            // The shift starts at entry 8, so entry 9 is overwritten and drops off
                            // the table.
                            int shiftStart = 8;

                            // shift lower entries down one place to make room
                            for (int k = shiftStart; k >= i; k--) {
                                for (int m = 0; m < 5; ++m) {
                                    highScoreData[(k + 1) + m * 10] = highScoreData[k + m * 10];
                                }

                                for (int m = 0; m < 2; ++m) {
                                    highScoreNames[(k + 1) + m * 10] = highScoreNames[k + m * 10];
                                }
                            }

                            highScoreData[i] = score;
                            highScoreData[i + 10] = i;
                            highScoreData[i + 20] = 0;
                            highScoreData[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                            highScoreData[i + 40] = 0;
                            highScoreNames[i] = name;
                            highScoreNames[i + 10] = "";

                            insertAt = i;
                            break;
                        }
                    }

                    // A score that beats no entry leaves the table unchanged and unsaved.
                    if (insertAt >= 0) {
                        int rank = 1;
                        int prevScore = -1;

                        // recompute ranks; flagged entries with equal scores share a rank
                        for (int i = 0; i < 10; ++i) {
                            if (highScoreData[i] == prevScore && highScoreData[i + 40] != 0) {
                                highScoreData[i + 10] = rank;
                            } else {
                                highScoreData[i + 10] = i + 1;
                                rank = i + 1;
                                prevScore = highScoreData[i];
                            }
                        }

                        saveScores();
                    }

                    pendingCommand = gameMode;
                }
            }

            changeState(16);
            setFlags(false);
            canContinue = false;
            musicOn = false;
            fullScreenWait = true;
            return false;
        }

        // Once gameOver is set it stays set, and game data is saved only in that case.
        if (leavingGame |= updateGame()) {
            saveGameData(false);
        }

        repaintNeeded = true;
        return true;
    }

    private static void paintWaitState() {
        if (textDirty) {
            textDirty = false;
            String fullText = labels[25];
            // This drops 2, 1, then 0 trailing characters as animTick goes 0, 1, 2. It needs a
            // label at least two characters long and a non-negative animTick.
            String visibleText = labels[25].substring(0, labels[25].length() - (2 - animTick % 3));

            if (fullScreenWait) {
                drawGradientBackground();

                if (!loaded) {
                    String loadingText = "";

                    // This draws 1 to 8 dots, that is (animTick & 7) + 1.
                    for (int i = 0; i <= (animTick & 7); ++i) {
                        loadingText = new StringBuffer().append(loadingText).append('.').toString();
                    }

                    // 16777215 is 0xFFFFFF, white.
                    graphics.setColor(16777215);
                    // 17 is Graphics.HCENTER|TOP.
                    drawText(0, loadingText, screenWidth >> 1, screenHeight >> 1, 17);
                } else {
                    // 36 is Graphics.BOTTOM|LEFT.
                    drawText(3, visibleText, screenWidth >> 5,
                            screenHeight - (screenHeight >> 5),
                            36);
                }
            } else {
                int textWidth = textWidth(3, fullText);
                int textHeight = fontHeight(3);
                int boxWidth = screenWidth >> 1;
                int boxHeight = screenHeight >> 4;

                // The box is at least half the screen wide and a sixteenth of it high, and it
                // grows to fit the text.
                if (boxWidth < textWidth) {
                    boxWidth = textWidth;
                }

                if (boxHeight < textHeight) {
                    boxHeight = textHeight;
                }

                drawFramedBox((screenWidth >> 1) - (boxWidth >> 1),
                        (screenHeight >> 1) - (boxHeight >> 1),
                        boxWidth,
                        boxHeight);

                // Centring uses the full text width, so the text does not shift as trailing
                // characters appear and disappear. 20 is Graphics.TOP|LEFT.
                drawText(3, visibleText,
                        (screenWidth >> 1) - (textWidth(3, fullText) >> 1),
                        (screenHeight >> 1) - (textHeight >> 1),
                        20);
            }
        }
    }
}
