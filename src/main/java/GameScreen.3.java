import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game screen: draws the game and runs the main loop.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static boolean pngAlpha;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean pngLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pngData = new byte[169232];
    private static int pngDataLength;
    private static byte[] pixelData = new byte[169232];
    private static int inflatePos = 0;
    private static int inflateBits = 0;
    private static Player player;
    private static int volume = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastWidth;
    /**
     * Proportional, bold, large font, from the MIDP constants 64, 1 and 16.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int queuedKey = -1;
    private static int lastKey = -1;
    private static Graphics offscreenGraphics = null;
    private static int frameCount;
    private static int gameTime;
    private static int lineHeight;
    private static int scrollOffset;
    private static int timeAccum;
    private static int timeDelta;
    private static int frameTime;
    private static int lastFrameTime;
    private static int startTime;
    private static byte[] options;
    private static byte[] resourceBytes;
    private static short[] resourceShorts;
    private static int[] resourceInts;
    private static boolean initialized;
    private static boolean started;
    private static byte savedOption;
    private static boolean showLoadingBox;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartY;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[204];
    private static boolean repaintPending;
    private static Graphics graphics;
    private static boolean paintQueued = false;
    private static boolean paintDone;
    private static DataOutputStream outputStream;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean waiting;
    public static boolean paused;
    private static boolean repaintNeeded;
    private static boolean fullRepaint;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastActivity;
    /**
     * The main loop waits on this monitor while the menu is idle.
     */
    private static Object idleLock = new Object();
    private static boolean idle;
    private static boolean stackEnabled;
    private static boolean transitionActive;
    private static boolean transitionReverse;
    private static boolean transitionDone;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuTop;
    private static int menuLeft;
    private static int selectedItem;
    private static int targetScreen;
    private static int pressedItem;
    private static int menuWidth;
    private static int hoverItem;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static boolean menuDragging;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean layersBusy;
    private static Layer[] layers;
    private static int layerCount;
    private static int layerIndex;
    private static int screenCount;
    private static ScreenEntry[] screens;
    private static int[] screenParams;
    private static int previousScreen;
    private static int currentScreen;
    private static boolean screenPushed;
    private static boolean screenPopped;
    private static int nextScreen;
    private static boolean partialPaint;
    private static int textTop;
    private static int textBottom;
    private static int textLeft;
    private static int textRight;
    private static int focusedLine;
    private static int scrollPos;
    private static int scrollAnchor;
    private static int scrollVelocity;
    private static int scrollStep;
    private static int scrollTarget;
    private static int scrollMode;
    private static int savedScrollMode;
    private static boolean dragging;
    private static int dragStartScroll;
    private static int lastPointerY;
    private static int dragDelta;
    private static boolean flingPending;
    private static String statusText;
    private static short[] lineStarts = new short[240];
    private static int pageCount;
    private static int messageType;
    private static int messageId;
    private static int messageArg1;
    private static int messageArg2;
    private static String messageText;
    private static boolean messageModal;
    private static int bodyY;
    private static int bodyWidth;
    private static int bodyX;
    private static int currentPage;
    private static int[] pageStarts;
    private static int[] pageEnds;
    private static int[] pageHeights;
    private static int gameResult;
    private static int effectCount;
    private static int effectIndex;
    private static int panelKind;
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
    private static boolean dialogVisible;
    private static boolean dialogClipped;
    private static int dialogHasButtons;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogRight;
    private static int dialogBottom;
    private static int dialogClipBottom;
    private static int buttonCount;
    private static int selectedButton;
    private static int button1X;
    private static int button1Y;
    private static int button1Height;
    private static int button1Width;
    private static String button1Label;
    private static int button2X;
    private static int button2Y;
    private static int button2Height;
    private static int button2Width;
    private static String button2Label;
    private static int keyboardRow;
    private static int keyboardColumn;
    private static int keyboardCursor;
    private static int keyboardKey;
    private static String keyboardChars;
    private static Panel popupPanel;
    private static Panel titlePanel;
    private static Panel contentPanel;
    private static Panel footerPanel;
    private static Panel leftPanel;
    private static Panel rightPanel;
    private static Panel infoPanel;
    private static boolean panelsDirty;
    private static Animator popupAnimator;
    private static int popupContentHeight;
    private static int popupContentWidth;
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
    private static int menuAnimTarget;
    private static int menuAnimX;
    private static int menuAnimY;
    private static Animator menuAnimator;
    private static Animator fadeAnimator;
    private static int fadeStep;
    private static boolean popupVisible;
    private static int areaLeft;

    // ---------- paint ----------
    public final void paint(Graphics g) {
        queuedKey = -1;
        // A paint call while paintQueued is false draws nothing and leaves paintDone unchanged.
        if (!paintQueued) return;
        paintQueued = false;

        graphics = g;
        if (fullRepaint) {
            setClipRect(0, 0, screenWidth, screenHeight);
        }

        partialPaint = false;
        if (waiting) {
            if (showLoadingBox) {
                String s = texts[19];
                // Appends 1, 2 or 3 dots, cycling each time the box is drawn.
                for (int i = 0; i < 1 + (loadingDots % 3); i++) s = new StringBuffer().append(s).append('.').toString();
                loadingDots++;
                // The width is measured with three dots so the box and the text position stay
                // fixed as the dot count changes. The extra quarter is padding, so 80 becomes 100.
                int w = textWidth(0, new StringBuffer().append(texts[19]).append("...").toString());
                w += w >> 2;
                int s_h = font.getHeight();
                int y = (screenHeight >> 1) - (s_h >> 1) - s_h;
                graphics.setColor(0x000000);
                // This black copy is shifted 1 pixel left and 2 down and drawn first, so it shows
                // as a shadow.
                graphics.fillRect((screenWidth >> 1) - (w >> 1) - 1, y + 2, w, s_h << 1);
                graphics.setColor(0x735E);
                graphics.fillRect((screenWidth >> 1) - (w >> 1), y, w, s_h << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect((screenWidth >> 1) - (w >> 1), y, w, s_h << 1);
                // Anchor 20|16 equals 20, which is TOP|LEFT.
                drawText(0, s, (screenWidth >> 1) - (textWidth(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), screenHeight >> 1, 20 | 16);
                // The box is drawn once per showLoadingBox request; later wait paints go to
                // paintWaitState.
                showLoadingBox = false;
            } else {
                paintWaitState();
            }
        } else if (!inGame) {
            paintMenu();
        } else {
            paintBackground();
            if (popupVisible) {
                paintScene();
                if (popupAnimator.time > 0) {
                    // popup grows with the animation time
                    short s = sineTable[popupAnimator.time << 7 >> 12];
                    int cx = popupPanel.x + (popupPanel.width >> 1);
                    int cy = popupPanel.y + (popupPanel.height >> 1);
                    // Width and height scale by s/256; for example, width 200 at s 181 gives 141.
                    int sw = (popupPanel.width * s) >> 8;
                    int sh = (popupPanel.height * s) >> 8;
                    int scrX = cx - (sw >> 1);
                    int scrY = cy - (sh >> 1);
                    drawPanelFrame(scrX, scrY, sw, sh);
                    if (popupContentWidth > 0 && popupContentHeight > 0) {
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
                paintLayers();
                paintHud();
                paintMessages();
                if (dialogVisible) {
                    // Dialog edges use the same 11-bit fixed point as the play area; shifting by
                    // 11 gives pixels.
                    int sx = dialogLeft >> 11;
                    int sy = dialogTop >> 11;
                    int ex = dialogRight >> 11;
                    int ey = dialogBottom >> 11;
                    if (ex - sx > 0 && ey - sy > 0) drawPanelFrame(sx, sy, ex - sx, ey - sy);
                    // Body text is clipped at dialogClipBottom. Afterwards ey is taken from
                    // dialogBottom again, so the buttons are not cut by that limit.
                    if (ey > dialogClipBottom) ey = dialogClipBottom;
                    setClipRect(sx, sy, ex - sx, ey - sy);
                    // scrollPos keeps 10 fractional bits.
                    paintBodyText(bodyX, bodyY, bodyWidth, scrollPos >> 10);
                    if (dialogHasButtons != 0) {
                        ey = dialogBottom >> 11;
                        if (buttonCount > 0) {
                            setClipRect(sx, sy, ex - sx, ey - sy);
                            drawButton(button1X, button1Y, button1Width, button1Height, selectedButton == 1, true);
                            setClipRect(sx, sy, ex - sx, ey - sy);
                            // Anchor 17 is TOP|HCENTER, and raising the top by half the font
                            // height centres the label on button1Y.
                            drawText(3, button1Label, button1X, button1Y - (fontHeight(3) >> 1), 17);
                            if (buttonCount > 1) {
                                setClipRect(sx, sy, ex - sx, ey - sy);
                                drawButton(button2X, button2Y, button2Width, button2Height, selectedButton == 2, true);
                                setClipRect(sx, sy, ex - sx, ey - sy);
                                drawText(3, button2Label, button2X, button2Y - (fontHeight(3) >> 1), 17);
                            }
                        }
                    }
                    if (dialogClipped) {
                        setClipRect(sx, sy, ex - sx, ey - sy);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    boolean hasLeft = false;
                    // A left arrow shows when there is an earlier page or the current page is
                    // scrolled.
                    if (currentPage > 0 || scrollPos > 0) hasLeft = true;
                    boolean hasRight = false;
                    if (currentPage < pageCount - 1) hasRight = true;
                    paintScrollArrows(hasLeft, hasRight);
                }
            }
            // This is cleared only on the in-game path, so menu and wait paints keep fullRepaint
            // set.
            fullRepaint = false;
        }
        paintTopLayer();
        // The waits in showWait and run yield until this is set.
        paintDone = true;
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
        lastWidth = screenWidth;
        initialized = false;
        focusedLine = -1;
        paintDone = true;
        scrollMode = 0;
        setCursor(0, 0);
        scrollPos = 0;
        scrollTarget = 0;
        scrollVelocity = 0;
        statusText = null;

        // Load resource i
        try {
            // The file is read as 3892 bytes, then 3932 shorts, then 107 ints, so counts and order
            // must match its layout. On IOException, arrays not yet created stay null and the
            // others keep what was read, with zeros after it.
            openResource("i", 0L);
            resourceBytes = new byte[3892];
            readFully(0, 3892, resourceBytes);
            resourceShorts = new short[3932];
            for (int i1 = 0; i1 < 3932; i1++) {
                resourceShorts[i1] = resourceStream.readShort();
            }
            resourceInts = new int[107];
            for (int i1 = 0; i1 < 107; i1++) {
                resourceInts[i1] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {
        }

        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            gameTime = 0;
            timeAccum = 0;
            timeDelta = 0;
            resetTimer();
            // A stored record of any length other than 5 is replaced by defaults.
            if ((options = loadRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i1 = 0; i1 < 5; i1++) {
                    options[i1] = 0;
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
            screenCount = 0;
            currentScreen = -1;
            previousScreen = -1;
            nextScreen = -1;
            screenPopped = false;
            screenPushed = false;
            layersBusy = false;
            layers = new Layer[10];
            layerCount = 0;
            setLayersVisible(false);
            stackEnabled = true;
            targetScreen = -1;
            transitionReverse = false;
            transitionDone = false;
            selectedItem = -1;
            pressedItem = -1;
            hoverItem = -1;
            transitionActive = false;
            menuOffsetX = 0;
            menuOffsetY = 0;
            menuDragging = false;
            dragStartX = 0;
            dragStartY = 0;
            menuLocked = false;
            idleTicks = 0;
            needsRedraw = true;
            int step = 1;
            int bits = 8;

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

            effectCount = 0;
            effectIndex = 0;
            panelKind = -1;
            nextPanelKind = -1;
            panelOpening = false;
            panelClosing = false;
            initLayout();
            // Play area edges are kept in 11-bit fixed point, with a margin of 1/16 of the width
            // on each side. With width 240, left is 15 << 11 and right is 225 << 11.
            areaLeft = screenWidth >> 4 << 11;
            areaTop = contentTop() << 11;
            areaRight = screenWidth - (screenWidth >> 4) << 11;
            // The bottom leaves 34 pixels plus 1/8 of the height, so height 320 gives 246 << 11.
            // The target rectangle below starts equal to the area.
            areaBottom = screenHeight - 34 - (screenHeight >> 3) << 11;
            targetLeft = screenWidth >> 4 << 11;
            targetTop = contentTop() << 11;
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
            shakeX = 0;
            shakeY = 0;
            shakeTime = 0;
            shakePower = 0;
            shaking = false;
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
            keyboardKey = -1;
            keyboardColumn = 0;
            keyboardCursor = 0;
            keyboardChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00b4\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6x\u00d8\u00d9\u00da\u00db\u00dc\u00ddclr 0123456789.,?!\\-/:_+&*<>";
            keyboardLength = 0;
            popupPanel = new Panel();
            titlePanel = new Panel();
            contentPanel = new Panel();
            footerPanel = new Panel();
            leftPanel = new Panel();
            rightPanel = new Panel();
            infoPanel = new Panel();
            resetPanel(popupPanel);
            resetPanel(titlePanel);
            resetPanel(contentPanel);
            resetPanel(footerPanel);
            resetPanel(leftPanel);
            resetPanel(rightPanel);
            resetPanel(infoPanel);
            panelsDirty = true;
            fadeStep = 0;
            resetAnimator(fadeAnimator = new Animator(), 0);
            menuAnimX = 0;
            menuAnimY = 0;
            menuAnimTarget = -1;
            resetAnimator(menuAnimator = new Animator(), 0);
            popupContentHeight = 0;
            popupContentWidth = 0;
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
            resetAnimator(popupAnimator = new Animator(), 0);
            popupItems = new int[40];
            resetPopupItems();
            popupVisible = false;
            resetAnimator(resultAnimator = new Animator(), 0);
            resetPopupItems();
            resultShown = false;
            resultClosing = false;
            resultPending = false;
            lastGameTime = gameTime;
            enterState(0);
            initialized = true;
            startTrack(0);
            started = true;
        }
        gameLoaded = false;
        inGame = false;
        waiting = false;
        repaintNeeded = false;
        fullRepaint = true;
        showLoadingBox = false;
        paused = false;
        showMainMenu();
        resetInput();

        // Each unpaused frame ends with continue mainLoop, so idle is reset to false before every
        // frame and only reflects that frame.
        mainLoop:
        while (true) {
            if (thread == null) {
                return;
            }
            idle = false;
            do {
                // While paused, the inner loop only sleeps 100 ms per pass until the thread is
                // cleared.
                if (!paused) {
                    pollInput();
                    updateSound();
                    // shutdown sets thread to null. It is checked again after each step that can
                    // run long, so the loop ends promptly.
                    if (thread == null) {
                        return;
                    }
                    if (scrollMode != 0) {
                        if ((scrollMode & 1) != 0) {
                            // Bit 1 of scrollMode enables scrolling with keys 68 and 69, each only
                            // when there is more text that way and no drag is running. Bit 2
                            // enables pointer dragging; bit 4 adds scrolling while key 57 is held
                            // at the top or bottom edge.
                            if (isKeyHeld(68) && !isDragging() && (currentPage > 0 || scrollPos > 0)) {
                                scrollBy(-lineHeight * 48);
                            }
                            if (isKeyHeld(69) && !isDragging() && currentPage < pageCount - 1) {
                                scrollBy(lineHeight * 48);
                            }
                        }
                        if ((scrollMode & 2) != 0) {
                            if ((scrollMode & 4) != 0 && isKeyHeld(57) && (isCursorAtTop() || isCursorAtBottom()) && !dragging) {
                                if (isCursorAtTop() && (currentPage > 0 || scrollPos > 0)) {
                                    scrollBy(-lineHeight * 48);
                                }
                                if (isCursorAtBottom() && currentPage < pageCount - 1) {
                                    scrollBy(lineHeight * 48);
                                }
                                dragging = false;
                            } else if (isKeyHeld(57) && dragging) {
                                // The minus binds before the shift, so the pixel distance dragged
                                // becomes scroll units of 1024 per pixel, matching scrollPos >> 10
                                // in paint. Dragging 20 pixels up adds 20480.
                                scrollPos = dragStartScroll + (pointerStartY - pointerY << 10);
                                clampScroll();
                                scrollAnchor = scrollPos;
                                scrollStep = 0;
                                // Only the last frame's movement is kept. Once the key is no
                                // longer held it is passed to scrollBy once, as a fling.
                                dragDelta = lastPointerY - pointerY;
                                lastPointerY = pointerY;
                                flingPending = true;
                            } else if (flingPending) {
                                scrollBy(dragDelta << 10);
                                flingPending = false;
                            }
                        }
                    }
                    updateDrag();
                    updatePointer();
                    if (inGame) {
                        // updateGame returning false ends the game. Results are saved and recorded
                        // only outside practice mode, and only gameResult 32 counts as a win; game
                        // resources are released before the menu is shown.
                        if (!updateGame()) {
                            if (thread == null) {
                                return;
                            }
                            needsRedraw = true;
                            if (!practiceMode) {
                                saveProgress();
                                boolean won = false;
                                if (gameResult == 32) won = true;
                                recordResult(won);
                            }
                            unloadGame();
                            releaseBank(1);
                            releaseImages(3);
                            stopTrack(2);
                            resetTimer();
                            gameLoaded = false;
                            inGame = false;
                            fullRepaint = true;
                            repaintNeeded = false;
                            showMainMenu();
                            resetInput();
                        }
                    } else if (!updateMenu()) {
                        if (thread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRepaint = true;
                        inGame = true;
                        if (!gameLoaded) {
                            loadGame();
                            resetTimer();
                            gameLoaded = true;
                            startGame();
                        } else if (messageText != null) {
                            showMessage(messageType, messageId, messageText, messageArg1, messageArg2, false, messageModal);
                            scrollMode = savedScrollMode;
                        }
                        resetInput();
                    }
                    if (thread == null) {
                        return;
                    }
                    updateScroll();
                    if (repaintNeeded) {
                        // A width change means the screen size changed, so the viewport is set
                        // again before painting.
                        if (lastWidth != instance.getWidth()) {
                            setViewport(instance.getWidth(), instance.getHeight());
                        }
                        instance.requestRepaint();
                        // repaintPending is cleared on each pass, so the wait also lasts until no
                        // new repaint was requested during it.
                        do {
                            repaintPending = false;
                            try { Thread.yield(); } catch (Exception e) {}
                        } while (!paintDone || repaintPending);
                        repaintNeeded = false;
                    } else {
                        if (thread == null) {
                            return;
                        }
                        try { Thread.yield(); } catch (Exception e) {}
                    }
                    // sleep while idle in the menu
                    boolean menuIdle = !inGame & idle;
                    boolean timedOut = false;
                    if (lastActivity + 10000 < (int) System.currentTimeMillis()) timedOut = true;
                    if (menuIdle & timedOut) {
                        synchronized (idleLock) {
                            try {
                                idleLock.wait(10000L);
                            } catch (Exception ex) {
                                // An interrupted wait counts as activity, so the next frame does
                                // not wait again at once.
                                lastActivity = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (thread != null);
            return;
        }
    }

    // ---------- shutdown ----------
    public static void shutdown() {
        // thread is cleared first, so the main loop stops at its next check while sounds and
        // resources are closed.
        thread = null;
        stopAllSounds();
        closeResources();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void restartGame() {
        int mode = 1;
        stopAllSounds();
        inGame = false;
        fullRepaint = true;
        showMainMenu();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == waitCommand) {
            // Wakes every thread waiting on waitCommand.
            synchronized (waitCommand) {
                waitCommand.notifyAll();
            }
        }
    }

    private static void setScriptValue(int slot, int index, int value) {
        resourceShorts[2616] = 3;
        resourceShorts[2617] = (short) value;
    }
}
