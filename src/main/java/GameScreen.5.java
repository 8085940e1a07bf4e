import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette = null;
    private static int bitPos;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] frameBufferA = new byte[169232];
    private static boolean repaintPending;
    private static int cachedFontHeight;
    private static byte[] imageData = new byte[169232];
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int clipX2;
    private static int clipY3;
    private static int clipW2;
    private static int clipH2;
    private static int animTick2;
    private static int clockMs;
    private static int accumulatedTicks;
    private static boolean blinkState;
    private static byte[] saveData = null;
    private static short[] packedData;
    private static boolean loaded;
    private static boolean loading;
    private static int pointerX;
    private static int pointerY;
    private static boolean dragging2;
    private static String[] labels = new String[204];
    private static boolean initialized2 = false;
    private static Graphics graphics;
    private static boolean compact;
    private static GameMidlet midlet;
    private static int currentLevel;
    private static boolean hasLayout;
    private static boolean fireOnHide;
    private static boolean dialogOpen;
    private static int currentPage;
    private static int[] keyRepeat = new int[5];
    private static int[] keyRepeats = new int[5];
    private static int[] cellKinds = new int[9];
    private static int pageX;
    private static int cursorRow;
    private static int rowCount;
    private static int gameState;
    private static int altState;
    private static int firstVisible;
    private static int lastKey;
    private static int lastKeyCode;
    private static int cursorY;
    private static int lineHeight;
    private static int menuFocus;
    private static boolean hasMore;
    private static boolean gameOver;
    private static Widget[] items = null;
    private static int bonusScore;
    private static int clipY;
    private static int blendLevel;
    private static int cursorPosition;
    private static int pageCount;
    private static int boxX;
    private static int labelX;
    private static int labelY;
    private static int currentPage2;
    private static byte[] compressedWords;
    private static short[] sineTable;
    private static boolean hasKeyHandler;
    private static String currentWord;
    private static int animFrame;
    private static int iconIndex;
    private static int iconVisible;
    private static int iconX;
    private static int positionY;
    private static int sweepEnd;
    private static int iconY;
    private static int[] iconIds;
    private static int animY;
    private static int animH;
    private static boolean needsLayout;
    private static boolean animating2;
    private static int itemCount2;
    private static int currentMenuIdx;
    private static int currentSlot;
    private static int idleTimer;
    private static int pendingCommand;

    /**
     * Rebuilds rows, scroll and cursor for the screen on top of the keyRepeat stack; the item
     * table at 2500 holds four shorts per item: kind, saveData index, flag, label index.
     */
    private static void layoutScreen2() {
        int screenId = keyRepeat[pageX];
        // screen table entry: type, extra value, entry count, then the entries
        short entry = packedData[2477 + screenId];
        gameState = packedData[2355 + entry];
        altState = packedData[2355 + entry + 1];
        rowCount = 0;
        firstVisible = 0;
        setSelection(0, false);
        int rowStep = fontHeight(5) + 6;
        if (gameState == 5) {
            rowStep = fontHeight(5) + 6;
        }
        // Number of whole rows that fit between the list top and the soft-key bar plus the bottom
        // eighth: screenHeight 320, top 60 and step 20 give (320 - 34 - 40 - 60) / 20 = 9 rows.
        lastKeyCode = (screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) / rowStep;
        menuFocus = 0;
        lineHeight = 0;
        hasMore = false;
        if (cursorRow >= lastKeyCode) {
            int step = fontHeight(5) + 6;
            if (gameState == 5) {
                step = fontHeight(5) + 6;
            }
            // Scroll offset in 1/1024 px that puts the cursor row on the last visible line: cursor
            // row 12 with 9 visible rows of 20 px gives 4 * 20 << 10.
            lineHeight = (cursorRow - lastKeyCode + 1) * step << 10;
        }
        while (firstVisible > cursorRow) {
            --firstVisible;
        }
        // Slide the window until the cursor row falls inside [firstVisible, firstVisible +
        // lastKeyCode).
        while (firstVisible + lastKeyCode <= cursorRow) {
            ++firstVisible;
        }
        lastKeyCode = (screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) / (fontHeight(5) + 6);
        if ((screenId == 0 || screenId == 19) && !hasKeyHandler) {
            playSound(4, false, true);
        }
        enterScreen(screenId);
        if (gameState == 0 || gameState == 5) {
            int bestRow = -1;
            // Empty slots (-1) and items whose flag is 2 are left out; cellKinds has 9 slots, so a
            // screen may show at most 9 rows.
            for (int k = 3; k < packedData[2355 + entry + 2] + 3; ++k) {
                short item;
                if ((item = packedData[2355 + entry + k]) == -1 || packedData[2500 + (item << 2) + 2] == 2) continue;
                cellKinds[rowCount] = item;
                if (bestRow == -1 && packedData[2500 + (item << 2) + 2] == 0) {
                    bestRow = rowCount;
                }
                ++rowCount;
            }
            // If the restored cursor lands on a row whose flag is not 0, move it to the first
            // flag-0 row; with no such row the cursor stays where it was.
            if (packedData[2500 + (cellKinds[cursorRow] << 2) + 2] != 0 && bestRow > -1) {
                cursorRow = bestRow;
            }
        } else if (gameState == 1) {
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
                    text = buildRecordText(arg);
                    break;
                }
            }
            layoutText(5, text, screenWidth >> 4, getCurrentSelection(), screenWidth - (screenWidth >> 4) - (screenWidth >> 4), screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection(), 0, 0, 15, false);
            setSelection(-1, false);
            // A text screen counts as a single row with no selection.
            lastKey = 0;
            ++rowCount;
        } else if (gameState == 2) {
            int screen = screenId;
            reset();
            enterScreen(screen);
            switch (screen) {
                case 19: {
                    animating2 = false;
                    needsLayout = true;
                    idleTimer = 0;
                    showStatsPanel(currentMenuIdx);
                    itemCount2 = 5;
                    int n = 0;
                    gameOver = false;
                    // The sprite area runs from screenHeight/16 + screenHeight/8 down to the
                    // bottom eighth above the soft-key bar; at height 320 that is y 60, height
                    // 186.
                    addSprite(n, itemCount2, itemCount2 > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    // -1 means no pending frame; otherwise it is applied once to widget 0 and then
                    // cleared.
                    if (pendingCommand == -1) break;
                    setFrame(findIndexById(0), pendingCommand);
                    pendingCommand = -1;
                    break;
                }
                case 21: {
                    animating2 = false;
                    needsLayout = true;
                    idleTimer = 0;
                    currentMenuIdx = 0;
                    itemCount2 = 20;
                    showItemInfo(currentSlot);
                    int n = 0;
                    gameOver = false;
                    addSprite(n, itemCount2, itemCount2 > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    break;
                }
                case 22: {
                    animating2 = false;
                    needsLayout = true;
                    idleTimer = 0;
                    currentMenuIdx = 0;
                    showOptionsPanel(currentSlot);
                    itemCount2 = 11;
                    int n = 0;
                    gameOver = false;
                    addSprite(n, itemCount2, itemCount2 > 1, false, 5, 20, 0, (screenHeight >> 4) + (screenHeight >> 3), screenWidth, screenHeight - 34 - (screenHeight >> 3) - ((screenHeight >> 4) + (screenHeight >> 3)));
                    break;
                }
            }
            // Only multi-item panels get left and right arrow widgets 1 and 2; a single-item panel
            // instead hides and disables widget 0.
            if (itemCount2 > 1) {
                int id = 0;
                pressAt(id);
                addItem(1, null, 6, 3, screenWidth >> 3, screenHeight / 4, 150, 150);
                addItem(2, null, 6, 3, screenWidth - (screenWidth >> 3), screenHeight / 4, 150, 150);
                resetPriority(1);
                resetPriority(2);
            } else {
                int id = 0;
                int n = 0;
                if ((id = findIndexById(id)) != -1) {
                    items[id].visible = false;
                    items[id].enabled = false;
                }
            }
        }
        updateCursor();
    }

    /**
     * Stores the current cursor row for the level being left before pushing; keyRepeat has 5
     * slots, so at most 5 nested levels.
     */
    private static void pushScreen(int screenId) {
        if (pageX >= 0) {
            keyRepeats[pageX] = cursorRow;
        }
        ++pageX;
        keyRepeat[pageX] = screenId;
        cursorRow = 0;
        layoutScreen2();
    }

    /**
     * Needs pageX above 0; the cursor row saved by pushScreen is restored.
     */
    private static void popScreen() {
        --pageX;
        cursorRow = keyRepeats[pageX];
        layoutScreen2();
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
        if (gameState == 0 || gameState == 5) {
            int spacing = fontHeight(5) + 6;
            if (gameState == 5) {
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
        if (altState != -1) {
            int kind = cellKinds[cursorRow];
            short flags = packedData[2500 + (kind << 2)];
            if (pointerY <= screenHeight - 34 && (flags == 5 || flags == 6)) {
                int labelW = textWidth(5, labels[packedData[2500 + ((kind << 2) + 3)]] + (flags == 5 ? " : " : ""));
                int iconW = 1;
                if (flags == 5) {
                    iconW = getDefaultWidth();
                }
                int halfW = (labelW + iconW + 2 + (screenWidth >> 6)) >> 1;
                int px = pointerX;
                // A left-arrow hit is a band one half font height wide just left of the centred
                // label and value block; the px < half-font-height test also catches an arrow that
                // drawFrame pushed against the left screen edge.
                if ((px < (screenWidth >> 1) - halfW || px < fontHeight(5) + 1 >> 1) && px >= (screenWidth >> 1) - halfW - (fontHeight(5) + 1 >> 1)) {
                    leftHit = true;
                }
                if ((px > (screenWidth >> 1) + halfW || px > screenWidth - (fontHeight(5) + 1 >> 1)) && px <= (screenWidth >> 1) + halfW + (fontHeight(5) + 1 >> 1)) {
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
    private static void checkSplashUrl() {
        boolean opened;
        if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApplication();
        }
    }

    /**
     * cursorY is the top of the cursor row on screen, or -1 when no list cursor is shown; short
     * lists are centred exactly as drawFrame centres them.
     */
    private static void updateCursor() {
        if (gameState == 0 || gameState == 5) {
            int spacing = fontHeight(5) + 6;
            if (gameState == 5) {
                spacing = fontHeight(5) + 6;
            }
            cursorY = getCurrentSelection() + ((cursorRow - firstVisible) * spacing);
            int total;
            if ((total = rowCount * spacing) < screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) {
                cursorY += ((screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection() - total) >> 1);
            }
        } else {
            cursorY = -1;
        }
        if (dialogOpen) {
            cursorY = -1;
        }
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (loading) {
            return;
        }
        boolean down = showDown;
        boolean up = showUp;
        if (loaded) {
            int mode;
            int sel = mode = gameState == 2 ? 1 : 0;
            // Vertical arrow positions come from animated bounds in 1/2048 px on list screens, or
            // from the fixed panel bounds when gameState is 2.
            int x = mode == 0 ? (animY >> 11) : (screenHeight >> 4) + (screenHeight >> 3);
            int y = sel == 0 ? (animH >> 11) : (screenHeight - 34 - (screenHeight >> 3));
            if (compact) {
                x -= 10;
                y += 15;
            }
            // The mask keeps the index in 0..511, so sineTable needs at least 512 entries; an
            // entry of 0 gives an offset of 256 * 5 >> 9 = 2 px.
            int offset = (256 + sineTable[clockMs * 1000 >> 10 & 0x1FF]) * 5 >> 9;
            if (up) {
                drawSprite(13, screenWidth >> 1, x - offset - 5, 3, 3);
            }
            if (down) {
                drawSprite(13, screenWidth >> 1, y + offset + 5, 3, 1);
            }
        }
    }

    private static void drawSoftKeys(int left, int right) {
        if (loading) {
            return;
        }
        // A key handled here suppresses that soft-key label.
        if (handleKeyPress(true, left)) {
            left = -1;
        }
        if (handleKeyPress(false, right)) {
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
     * An open dialog is drawn instead of everything else, then the fireOnHide screen, then the
     * list, text or panel screen for gameState.
     */
    private static void drawFrame() {
        GameScreen.setClipRect(0, 0, screenWidth, screenHeight);
        if (dialogOpen) {
            drawSelectionMarkers();
            int y = labelY;
            graphics.setColor(0xFFFFFF);
            drawEntries(5, labelX, y, cursorPosition >> 10);
            boolean up = false;
            if (currentPage2 > 0 || cursorPosition > 0) {
                up = true;
            }
            boolean down = false;
            if (currentPage2 < pageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            drawTooltip();
            return;
        }
        if (fireOnHide) {
            if (!hasKeyHandler) {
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
                int py = positionY >> 10;
                // Both terms are 1/1024 px fixed point: the result is sweepEnd plus half its
                // distance from positionY, so with positionY 100 px and sweepEnd 200 px this gives
                // 250.
                int ty = sweepEnd + (sweepEnd - positionY >> 1) >> 10;
                // The panel covers 208/256 of each dimension and is centred: width 240 gives 195
                // and x 22.
                int w = screenWidth * 208 >> 8;
                int h = screenHeight * 208 >> 8;
                int x = screenWidth - w >> 1;
                int yy = screenHeight - h >> 1;
                drawPanel(x, yy, w, h);
                // Clip to the panel so the sprites cannot draw outside it; the full-screen clip is
                // restored afterwards.
                GameScreen.setClipRect(x, yy, w, h);
                drawSprite(854, screenWidth >> 1, ty + 43, 17, 0);
                drawSprite(846 + dx, screenWidth >> 1, py, 24, 0);
                drawSprite(850 + dy, screenWidth >> 1, py, 20, 0);
                if (iconVisible > 0) {
                    drawSprite(iconIds[iconIndex], iconX, iconY, 3, 0);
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
        drawSelectionMarkers();
        int baseY = getCurrentSelection();
        // lineHeight holds the scroll offset in 1/1024 pixel units
        int y = baseY -= lineHeight >> 10;
        // Right soft key: label 6 inside nested screens, otherwise 9 in compact layout or 8.
        int softKeys = pageX > 0 ? 6 : (compact ? 9 : 8);
        switch (gameState) {
            case 0: {
                // The current clip is copied before narrowing it to the list area and put back
                // after the rows.
                int savedX = clipX2;
                int savedY = clipY3;
                int savedW = clipW2;
                int savedH = clipH2;
                GameScreen.setClipRect(0, getCurrentSelection(), screenWidth, screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection() + 1);
                int total;
                // When every row fits, the block is centred vertically instead of starting at the
                // top.
                if ((total = rowCount * (fontHeight(5) + 6)) < screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) {
                    y = getCurrentSelection() + (screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection() >> 1) - (total >> 1);
                }
                for (int row = 0; row < rowCount; ++row) {
                    int base = cellKinds[row] << 2;
                    short kind = packedData[2500 + base];
                    short valueIdx = packedData[2500 + base + 1];
                    short flag = packedData[2500 + base + 2];
                    short labelIdx = packedData[2500 + base + 3];
                    String text = labels[labelIdx];
                    int color = 0xFFFFFF;
                    if (kind == 4) {
                        String prefix = text + " : ";
                        text = saveData[valueIdx] == 1 ? prefix + labels[10] : prefix + labels[11];
                    }
                    int textX = screenWidth >> 1;
                    if (kind == 5) {
                        text = text + " : ";
                        int gauge;
                        int totalW;
                        int tw;
                        // The text and the gauge are centred together as one block of tw + default
                        // width, the gauge starting right after the text: at width 240 with tw 60
                        // and a gauge width of 80, the gauge starts at 110 and the text centre is
                        // at 80.
                        textX = (gauge = (screenWidth >> 1) - ((totalW = (tw = textWidth(5, text)) + getDefaultWidth()) >> 1) + tw) - (tw >> 1);
                        // Item value index 0 reads saveData[2] instead, the same substitution
                        // state 5 makes.
                        if (valueIdx == 0) {
                            getDefaultWidth();
                            fontHeight(5);
                            drawBarGauge(gauge, y + 3, saveData[2]);
                        } else {
                            getDefaultWidth();
                            fontHeight(5);
                            drawBarGauge(gauge, y, saveData[valueIdx]);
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
                        int tw = textWidth(5, labels[packedData[2500 + ((base >> 2 << 2) + 3)]] + (kind == 5 ? " : " : ""));
                        int sep = 1;
                        if (kind == 5) {
                            sep = getDefaultWidth();
                        }
                        int gap = tw + sep + 2 + (screenWidth >> 6);
                        int yy = y + 3;
                        int side = gap;
                        int s = yy;
                        int col = 1;
                        int purposeIndex = 1;
                        if (!loading) {
                            int yc = s + (fontHeight(5) >> 1);
                            int half = fontHeight(5) >> 1;
                            int hw = side >> 1;
                            int left = (screenWidth >> 1) - hw;
                            int right = (screenWidth >> 1) + hw;
                            // Triangle width is half the font height rounded up to an odd number;
                            // when either arrow would leave the screen it is pinned to the edge
                            // and then drawn only while blinkState is set.
                            int tri = (half & 1) != 0 ? half : half + 1;
                            boolean clamped = false;
                            if (left - tri < 0) {
                                left = tri;
                                clamped = true;
                            }
                            if (right + tri >= screenWidth) {
                                right = screenWidth - tri;
                                clamped = true;
                            }
                            if (!clamped || blinkState) {
                                graphics.setColor(pointerOnSide(0) ? 16777056 : 0xFFFFFF);
                                fillTriangle(left - 1, yc - half, left - tri, yc, left - 1, yc + half);
                                graphics.setColor(pointerOnSide(1) ? 16777056 : 0xFFFFFF);
                                fillTriangle(right + 1, yc - half, right + tri, yc, right + 1, yc + half);
                            }
                        }
                    }
                    y += fontHeight(5) + 6;
                }
                GameScreen.setClipRect(savedX, savedY, savedW, savedH);
                boolean up = false;
                if (lineHeight > 0) {
                    up = true;
                }
                boolean down = false;
                // Down arrow while the offset is below the largest scroll, (rowCount - visible
                // rows) * row pitch in 1/1024 px.
                if (lineHeight < ((rowCount - lastKeyCode) * itemSpacing() << 10) - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, softKeys);
                break;
            }
            case 1: {
                graphics.setColor(0xFFFFFF);
                drawEntries(5, screenWidth >> 4, boxX, cursorPosition >> 10);
                boolean up = false;
                if (currentPage2 > 0 || cursorPosition > 0) {
                    up = true;
                }
                boolean down = false;
                if (currentPage2 < pageCount - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, softKeys);
                break;
            }
            case 2: {
                drawSoftKeys(-1, 6);
                break;
            }
            case 5: {
                int rowH = rollLineHeight();
                int total;
                if ((total = rowCount * rowH) < screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection()) {
                    y = getCurrentSelection() + (screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection() >> 1) - (total >> 1);
                }
                int savedX = clipX2;
                int savedY = clipY3;
                int savedW = clipW2;
                int savedH = clipH2;
                GameScreen.setClipRect(0, getCurrentSelection(), screenWidth, screenHeight - 34 - (screenHeight >> 3) - getCurrentSelection() + 1);
                for (int row = 0; row < rowCount; ++row) {
                    int idx = cellKinds[row] << 2 >> 2;
                    int rowY = y;
                    String label = labels[packedData[2500 + (idx << 2) + 3]];
                    int textX = screenWidth >> 1;
                    // Item 32 shows the number in saveData[4] after its label.
                    if (idx == 32) {
                        String head;
                        String prefix = head = label + ": ";
                        label = prefix + saveData[4];
                        drawText(5, label, textX, y + 3, 17);
                    } else {
                        switch (packedData[2500 + (idx << 2)]) {
                            case 4: {
                                String value;
                                String prefix = label + ": ";
                                value = saveData[packedData[2500 + (idx << 2) + 1]] == 1 ? prefix + labels[10] : prefix + labels[11];
                                drawText(5, value, textX, y + 3, 17);
                                break;
                            }
                            case 5: {
                                String prefix = label + ": ";
                                short valueIdx = packedData[2500 + (idx << 2) + 1];
                                if (valueIdx == 0) {
                                    valueIdx = 2;
                                }
                                int tw = textWidth(5, prefix);
                                int left;
                                // Here the gauge width is a fixed 80 px when centring label and
                                // gauge together.
                                int gauge = (left = (screenWidth >> 1) - (tw + 80 >> 1)) + tw;
                                rollLineHeight();
                                drawBarGauge(gauge, rowY, saveData[valueIdx]);
                                drawText(5, prefix, left, y + 3, 20);
                                break;
                            }
                            default: {
                                drawText(5, label, textX, rowY + 3, 17);
                            }
                        }
                    }
                    y += rollLineHeight();
                }
                GameScreen.setClipRect(savedX, savedY, savedW, savedH);
                boolean up = false;
                if (lineHeight > 0) {
                    up = true;
                }
                boolean down = false;
                if (lineHeight < ((rowCount - lastKeyCode) * itemSpacing() << 10) - 1) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, softKeys);
            }
        }
        drawTooltip();
    }
}
