import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int bitPos;
    private static int bitCount;
    private static boolean finished;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int bufferBase;
    private static int bufferEnd;
    private static byte[] workBuffer = new byte[169232];
    private static int readPosition;
    private static int volumeLevel = 100;
    private static Object[] cachedObjects;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastEvent = -1;
    private static int accumulatedTicks;
    private static int currentLevel;
    private static int tickCounter;
    private static int frameDelta;
    private static byte[] optionValues;
    private static short[] packedData;
    private static int[] constTable;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean paused;
    private static String[] labels = new String[204];
    private static Graphics graphics;
    private static DataInputStream dataStream;
    private static boolean repaintPending;
    private static boolean fullRedraw;
    private static int pendingKey;
    private static boolean layoutDirty;
    private static boolean dialogOpen;
    private static boolean screenStackActive;
    private static int pendingAction;
    /**
     * Up to 5 nested screen ids. screenDepth indexes the top one, and the stack is read only while
     * screenDepth is 0 or more.
     */
    private static int[] screenStack = new int[5];
    /**
     * Up to 9 entries. Each entry indexes a 4-short record at packedData[2500 + entry * 4].
     */
    private static int[] menuItems = new int[9];
    private static int screenDepth;
    private static int selectedItem;
    private static int menuItemCount;
    private static int menuType;
    private static int titleLabel;
    /**
     * Fixed point with 10 fractional bits; the item layout shifts it right by 10.
     */
    private static int menuScroll;
    private static boolean inputLocked;
    private static int bonusScore;
    private static int cursorRow;
    private static int cursorColumn;
    private static int edgeMargin;
    private static int lineSpacing;
    private static int frameHeight;
    private static int[] highScoreData;
    private static String[] highScoreNames;
    private static int textBoxTop;
    private static int textBoxHeight;
    private static byte[] compressedWords;
    private static int[] dictionaryIndex;
    private static int[] participantScores;
    private static int appState;
    private static int menuMode;
    private static int difficulty;
    private static int gameMode;
    /**
     * Indexed by panelFade << 7 >> 12, so entries 0 to 128 must exist.
     */
    private static short[] sineTable;
    private static int baseOffset;
    private static int listHeight;
    private static int[] counters;
    private static int achievements;
    private static boolean overlayActive;
    private static boolean listActive;
    private static boolean popupOpen;
    private static int popupType;
    private static boolean pointerHandled;
    private static ButtonSlot[] buttons;
    private static int pressedButton;
    private static Panel activePanel;
    /**
     * Fixed point with 12 fractional bits; drag start shifts it right by 12.
     */
    private static int anchorX;
    private static int anchorY;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int dragButton;
    private static int prevButton;
    private static int nextButton;
    private static int dragBaseX;
    private static int dragBaseY;
    private static int dragPointerX;
    private static int dragPointerY;
    private static boolean prevPending;
    private static boolean nextPending;
    private static boolean selectionMode;
    private static boolean playing;
    private static int wordSlot;
    private static String currentWord;
    private static int[] wordFlags;
    // Current panel bounds (fixed point, 11 fractional bits)
    private static int frameLeft;
    private static int frameTop;
    private static int frameRight;
    private static int frameBottom;
    // Panel bounds the current ones move towards
    private static int targetLeft;
    private static int targetTop;
    private static int targetRight;
    private static int targetBottom;
    private static int cursorY;
    private static int targetCursorY;
    private static int frameWidth;
    /**
     * Both fades stay within 0 to 4096 and move by frameDelta * 10 per update.
     */
    private static int menuFade;
    private static int panelFade;
    private static boolean carouselEnabled;
    private static boolean carouselSettled;
    private static int carouselPage;
    private static int shownPage;
    private static int carouselFade;
    private static int hintItem;
    private static boolean hintVisible;
    private static String hintText;
    private static int hintWidth;
    private static int hintScroll;
    private static boolean animationsEnabled;
    private static int shakeTimer;
    private static boolean resultsShown;
    private static boolean gameStarting;

    /**
     * Draws the panel body and, for list menus, the highlight bar and the two arrows at the cursor
     * row. State 0 advances the layout here, before the overlay check can return.
     */
    private static void drawSelectionMarkers() {
        if (appState == 0) {
            updateMoveAnimation();
        }
        if (appState == 16 && overlayActive) {
            return;
        }
        layoutDirty = false;
        drawGradientBackground();
        boolean does_select = false;
        int hit_button = 0;
        // The top screen id counts only while the stack is active and non-empty; otherwise it is
        // 0.
        if (screenStackActive && screenDepth >= 0) {
            hit_button = screenStack[screenDepth];
        }
        if (hit_button == 19) {
            does_select = true;
        }
        // On screen 19 the arrow flips are swapped and the highlight bar is not drawn.
        int colors = does_select ? 1 : 0;
        // Bounds carry 11 fractional bits, so >> 11 gives whole pixels.
        int n = frameLeft >> 11;
        int n2 = frameRight >> 11;
        int n3 = frameTop >> 11;
        int n4 = frameBottom >> 11;
        int type;
        // Menu type 2 shows its own text box, so the plain panel is skipped.
        if ((type = menuType) != 2) {
            drawPanel(n, n3, n2 - n, n4 - n3);
        }
        if ((type == 0 || type == 5) && !dialogOpen) {
            int n7 = cursorY >> 11;
            int rowHeight = fontHeight(5);
            graphics.setColor(26453);
            if (colors == 0) {
                // The bar is 3 px wider than the panel on each side, so it is clipped to the panel
                // and the full-screen clip is restored right after.
                setClipRect(n, n3, n2 - n, n4 - n3);
                drawTiledImage(14, n - 3, n7 - (rowHeight >> 1), n2 - n + 6, rowHeight);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            // Arrows sit 5 px outside each edge and are mirrored by the flip values 0 and 2.
            drawSprite(13, n - 5, n7, 3, colors != 0 ? 2 : 0);
            drawSprite(13, n2 + 5, n7, 3, colors != 0 ? 0 : 2);
        }
    }

    private static void drawTooltip() {
        if (appState == 16 && overlayActive) {
            drawGradientBackground();
            return;
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        if (animationsEnabled) {
            // panelFade 0..4096 maps to table index 0..128; for example 2048 gives index 64.
            short n7 = sineTable[panelFade << 7 >> 12];
            int n15 = 0;
            if (screenStackActive && screenDepth >= 0) {
                n15 = screenStack[screenDepth];
            }
            final int n8 = n15;
            int n16 = 0;
            if (screenStackActive && screenDepth >= 0) {
                n16 = screenStack[screenDepth];
            }
            if (n16 != 0) {
                int height = fontHeight(5) + 7;
                // At table value 0 the title sits at -fontHeight(5), above the screen. At 256 it
                // lands at y = 7.
                int titleY = -fontHeight(5) + (height * n7 >> 8);
                String s2 = "";
                // Screen 18 takes its title from difficulty 0 to 4; any other difficulty leaves
                // the title empty.
                if (n8 == 18) {
                    switch (difficulty) {
                        case 0: {
                            s2 = labels[34].toUpperCase();
                            break;
                        }
                        case 1: {
                            s2 = labels[35].toUpperCase();
                            break;
                        }
                        case 2: {
                            s2 = labels[36].toUpperCase();
                            break;
                        }
                        case 3: {
                            s2 = labels[37].toUpperCase();
                            break;
                        }
                        case 4: {
                            s2 = labels[38].toUpperCase();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    s2 = labels[titleLabel].toUpperCase();
                }
                drawText(5, s2, screenWidth - 14, titleY, 24);
                if (hintVisible && animationsEnabled) {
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
                    int n19 = (targetBottom >> 11) + 10;
                    drawText(3, hintText, screenWidth - (hintScroll >> 11), n19 + (screenHeight - n19 >> 1), 36);
                }
            }
        }
    }

    /**
     * Carousel screens 19, 21 and 22 shift baseOffset against a target of (h>>4)+(h>>3)+(h>>3).
     * For example, height 320 gives 20 + 40 + 40 = 100. Other screens reset it to 0. computeBase
     * runs in both cases.
     */
    private static void updateScrollLimit(final int n) {
        switch (n) {
            case 19:
            case 21:
            case 22: {
                final int target = (screenHeight >> 4) + (screenHeight >> 3) + (screenHeight >> 3);
                baseOffset = target - (listHeight - baseOffset);
                break;
            }
            default: {
                baseOffset = 0;
                break;
            }
        }
        computeBase();
    }

    private static int rollLineHeight() {
        return fontHeight(5) + 6;
    }

    /**
     * A gauge is 8 cells 10 px apart, so its width is a fixed 80.
     */
    private static int getDefaultWidth() {
        new StringBuffer().append(labels[packedData[2535]]).append(": ").toString();
        return 80;
    }

    private static void drawBarGauge(int x, int y, int count) {
        // Centres a 12 px cell vertically in one list row.
        int startY = y + (rollLineHeight() - 12 >> 1);
        
        for (int idx = 0; idx < 8; ++idx) {
            int offset = 0;
            // Cell idx lights when count exceeds 8 * idx. For example, count 20 lights cells 0 to
            // 2 (20 > 0, 8, 16); count 0 lights none, and 57 or more lights all 8.
            if (count > idx << 3) {
                offset = 1;
            }

            // Sprite 21 is a lit cell, 22 an unlit one.
            drawSprite(22 - offset, x, startY, 20, 0);
            x += 10;
        }
    }

    /**
     * Per-frame layout step. It picks target bounds for the panel and cursor from the menu type,
     * eases towards them, advances the fades and refreshes the hint.
     */
    private static void updateMoveAnimation() {
        if (appState == 16 && overlayActive) {
            return;
        }
        updateFlags();
        int type = menuType;
        if (type == 2) {
            if (carouselEnabled) {
                boolean settled = false;
                // The carousel counts as settled once sprite 0 is on its start frame.
                if (getStartFrame(0) == getCurrentFrame(0)) {
                    settled = true;
                }
                carouselSettled = settled;
                if (carouselFade < 4096) {
                    carouselFade += frameDelta * 10;
                    if (carouselFade > 4096) {
                        carouselFade = 4096;
                    }
                }
            }
            int n16 = 0;
            if (screenStackActive && screenDepth >= 0) {
                n16 = screenStack[screenDepth];
            }
            switch (n16) {
                case 19: {
                    carouselPage = getStartFrame(0);
                    // Content swaps only when the carousel has settled and the panel has collapsed
                    // to within 1280 units (0.625 px) of its target top. The new text therefore
                    // appears while the panel is shut.
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - frameTop) < 1280) {
                        // showStatsPanel sets shownPage itself.
                        showStatsPanel(carouselPage);
                    }
                    break;
                }
                case 21: {
                    carouselPage = getStartFrame(0);
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - frameTop) < 1280) {
                        showItemInfo(shownPage = carouselPage);
                    }
                    break;
                }
                case 22: {
                    carouselPage = getStartFrame(0);
                    if (carouselPage != shownPage && carouselSettled && abs(targetTop - frameTop) < 1280) {
                        showOptionsPanel(shownPage = carouselPage);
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
        int available = screenHeight - 34 - (screenHeight >> 3) - contentTop();
        int listSize;
        if (menuType != 0 && menuType != 5) {
            listSize = 0;
        }
        else {
            int n17 = fontHeight(5) + 6;
            if (menuType == 5) {
                n17 = fontHeight(5) + 6;
            }
            int n18;
            // A long list is capped at the available height.
            if ((n18 = menuItemCount * n17) > screenHeight - 34 - (screenHeight >> 3) - contentTop()) {
                n18 = screenHeight - 34 - (screenHeight >> 3) - contentTop();
            }
            listSize = n18;
        }
        // Half the leftover height centres the list; a negative value (list taller than the space)
        // adds nothing.
        int spare = available - listSize >> 1;
        int itemY = selectedItem * itemSpacing() - (menuScroll >> 10) + contentTop() + 3;
        int n20 = 0;
        if (spare > 0) {
            n20 = spare;
        }
        final int n21 = itemY + n20;
        if (type != 0 && type != 5 || dialogOpen) {
            // Other menu types and dialogs aim the cursor at the text box middle, rounding up for
            // odd heights.
            targetCursorY = textBoxTop + (textBoxHeight + 1 >> 1) << 11;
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
                    targetTop = contentTop() << 11;
                    targetBottom = screenHeight - 34 - (screenHeight >> 3) << 11;
                }
                targetCursorY = (screenHeight >> 4) + (screenHeight >> 3) + (screenHeight >> 3 >> 1) << 11;
            }
            else {
                // Text boxes get a margin of screenWidth/64 and screenHeight/64 on each side.
                targetLeft = (screenWidth >> 4) - (screenWidth >> 6) << 11;
                targetRight = screenWidth - (screenWidth >> 4) + (screenWidth >> 6) << 11;
                targetTop = textBoxTop - (screenHeight >> 6) << 11;
                targetBottom = textBoxTop + textBoxHeight + (screenHeight >> 6) << 11;
            }
        }
        else {
            int widest;
            if (menuType == 0 || menuType == 5) {
                // selectedItem is borrowed as the loop index and restored afterwards.
                int savedItem = selectedItem;
                int maxWidth = 0;
                for (int i = 0; i < menuItemCount; ++i) {
                    selectedItem = i;
                    // Record layout: type at +0, option index at +1, label index at +3.
                    int entry = menuItems[selectedItem] << 2;
                    short n24 = packedData[2500 + (entry + 1)];
                    StringBuffer sb7;
                    (sb7 = new StringBuffer()).append(labels[packedData[2500 + (entry + 3)]]);
                    final int textWidth;
                    // Type 4 is a two-state option showing labels[10] or labels[11]. Type 5
                    // reserves room for the 80 px gauge plus twice an odd half font height.
                    if (packedData[entry + 2500] == 4) {
                        sb7.append(" : ");
                        sb7.append(optionValues[n24] != 0 ? labels[10] : labels[11]);
                        textWidth = textWidth(5, sb7.toString());
                    }
                    else if (packedData[entry + 2500] == 5) {
                        sb7.append(" : ");
                        int n26 = textWidth(5, sb7.toString()) + getDefaultWidth() + 2 + (screenWidth >> 6);
                        int halfHeight;
                        // Forced odd; for example a font height of 14 keeps 7, and 16 gives 9.
                        if (((halfHeight = fontHeight(5) >> 1) & 1) == 0) {
                            ++halfHeight;
                        }
                        textWidth = n26 + halfHeight * 2;
                    }
                    else {
                        textWidth = textWidth(5, sb7.toString());
                    }
                    if (textWidth > maxWidth) {
                        maxWidth = textWidth;
                    }
                }
                selectedItem = savedItem;
                widest = maxWidth;
            }
            else {
                widest = 0;
            }
            // The panel is never narrower than 212 px; the text gets 7 px padding per side.
            if ((frameWidth = widest + 14) < 212) {
                frameWidth = 212;
            }
            // Centred horizontally, with an extra screenWidth/64 margin on each side.
            targetLeft = (screenWidth >> 1) - (frameWidth >> 1) - (screenWidth >> 6) << 11;
            targetRight = (screenWidth >> 1) + (frameWidth >> 1) + (screenWidth >> 6) << 11;
            targetTop = contentTop() - (screenHeight >> 6) << 11;
            targetBottom = screenHeight - 34 - (screenHeight >> 3) + (screenHeight >> 6) << 11;
            targetCursorY = n21 + (fontHeight(5) >> 1) << 11;
        }
        // Top screen 0 fades the menu in and the panel out; any other screen does the reverse.
        int n28 = 0;
        if (screenStackActive && screenDepth >= 0) {
            n28 = screenStack[screenDepth];
        }
        if (n28 == 0) {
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
        int n29 = (targetLeft - frameLeft) * frameDelta * 30;
        // Step = distance * frameDelta * 30 / 2048. For example, 20 px apart (40960) with
        // frameDelta 16 moves 9600 units, about 4.7 px.
        frameLeft += n29 >> 11;
        int n30 = 0;
        if (n29 != 0) {
            n30 = ((n29 > 0) ? 1 : -1);
        }
        int n31 = 0;
        if (targetLeft - frameLeft != 0) {
            n31 = ((targetLeft - frameLeft > 0) ? 1 : -1);
        }
        // The signs differ when the step overshot, or when it was 0 with distance left (frameDelta
        // 0); either way the edge snaps to its target.
        if (n30 != n31) {
            frameLeft = targetLeft;
            n29 = 0;
        }
        int n32 = (targetTop - frameTop) * frameDelta * 30;
        frameTop += n32 >> 11;
        int n33 = 0;
        if (n32 != 0) {
            n33 = ((n32 > 0) ? 1 : -1);
        }
        int n34 = 0;
        if (targetTop - frameTop != 0) {
            n34 = ((targetTop - frameTop > 0) ? 1 : -1);
        }
        if (n33 != n34) {
            frameTop = targetTop;
            n32 = 0;
        }
        int n35 = (targetRight - frameRight) * frameDelta * 30;
        frameRight += n35 >> 11;
        int n36 = 0;
        if (n35 != 0) {
            n36 = ((n35 > 0) ? 1 : -1);
        }
        int n37 = 0;
        if (targetRight - frameRight != 0) {
            n37 = ((targetRight - frameRight > 0) ? 1 : -1);
        }
        if (n36 != n37) {
            frameRight = targetRight;
            n35 = 0;
        }
        int n38 = (targetBottom - frameBottom) * frameDelta * 30;
        frameBottom += n38 >> 11;
        int n39 = 0;
        if (n38 != 0) {
            n39 = ((n38 > 0) ? 1 : -1);
        }
        int n40 = 0;
        if (targetBottom - frameBottom != 0) {
            n40 = ((targetBottom - frameBottom > 0) ? 1 : -1);
        }
        if (n39 != n40) {
            frameBottom = targetBottom;
            n38 = 0;
        }
        // n >> 10 is twice the step in pixels, so this fires when any edge moves at least 1.5 px.
        // shakeTimer wraps by 33 and stays within 0 to 32.
        if (animationsEnabled && (abs(n29 >> 10) > 2 || abs(n35 >> 10) > 2 || abs(n32 >> 10) > 2 || abs(n38 >> 10) > 2)) {
            shakeTimer -= frameDelta;
            while (shakeTimer < 0) {
                shakeTimer += 33;
            }
        }
        int n41 = (targetCursorY - cursorY) * frameDelta * 30;
        cursorY += n41 >> 11;
        int n42 = 0;
        if (n41 != 0) {
            n42 = ((n41 > 0) ? 1 : -1);
        }
        int n43 = 0;
        if (targetCursorY - cursorY != 0) {
            n43 = ((targetCursorY - cursorY > 0) ? 1 : -1);
        }
        // The cursor also snaps once it is within 1024 units, half a pixel.
        if (n42 != n43 || abs(targetCursorY - cursorY) < 1024) {
            cursorY = targetCursorY;
        }
        int hit_count = 0;
        if (screenStackActive && screenDepth >= 0) {
            hit_count = screenStack[screenDepth];
        }
        // Only screen 7 shows a hint.
        if (hit_count == 7) {
            int n44;
            // The hint is rebuilt and its scroll restarted only when the selected item changes.
            // Items 19 to 22 have their own text; all others share labels[169].
            if ((n44 = menuItems[selectedItem]) != hintItem) {
                hintItem = n44;
                hintVisible = true;
                hintScroll = 0;
                switch (hintItem) {
                    case 19: {
                        hintText = labels[170];
                        break;
                    }
                    case 20: {
                        hintText = labels[171];
                        break;
                    }
                    case 21: {
                        hintText = labels[172];
                        break;
                    }
                    case 22: {
                        hintText = labels[173];
                        break;
                    }
                    default: {
                        hintText = labels[169];
                        break;
                    }
                }
                hintWidth = textWidth(3, hintText);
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
    private static void updateFrame() {
        updateScrollLimit(0);
        if (carouselEnabled) {
            removeSprite(0);
            removeSprite(1);
            removeSprite(2);
            reset();
        }
        popScreen();
    }

    /**
     * Ten newline-separated rows for one record slot. Each row shows highScoreData[10..19], then
     * the name, then the score from highScoreData[0..9] formatted with width 5.
     */
    private static void showStatsPanel(int slot) {
        shownPage = slot;
        StringBuffer buffer = new StringBuffer();
        loadRecord(slot);

        for (int idx = 0; idx < 10; ++idx) {
            String countText = new StringBuffer().append(highScoreData[idx + 10]).toString();
            String scoreText = buildScoreString(highScoreData[idx], 5);
            String nameText = highScoreNames[idx];

            String[] row = { countText, nameText, scoreText };
            if (idx != 0) {
                buffer.append("\n");
            }

            buffer.append(replacePlaceholders(labels[55], row));
        }

        // The box spans the content area with a screenWidth/16 margin left and right.
        drawTextBox(5, buffer.toString(),
                screenWidth >> 4,
                contentTop(),
                screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                screenHeight - 34 - (screenHeight >> 3) - contentTop(),
                screenWidth >> 6,
                screenHeight >> 6,
                12,
                true);

        setSelection(-1, true);
    }

    /**
     * Page 0 lists counters. Page n is unlocked only when counters[1] / 100 >= n.
     */
    private static void showOptionsPanel(int level) {
        // Pairs of label index and counter index, terminated by -1
        int[] option_rows = {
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

        if (level == 0) {
            StringBuffer buffer = new StringBuffer();

            for (int offset = 0; option_rows[offset] != -1; offset += 2) {
                if (offset != 0) {
                    buffer.append("\n");
                }

                String label = labels[option_rows[offset]];
                StringBuffer valueBuilder = new StringBuffer();
                int counterIndex = option_rows[offset + 1];
                buffer.append(replacePlaceholder(label, valueBuilder.append(counters[counterIndex]).toString(), 1));
            }

            drawTextBox(5, buffer.toString(),
                    screenWidth >> 4,
                    contentTop(),
                    screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                    screenHeight - 34 - (screenHeight >> 3) - contentTop(),
                    screenWidth >> 6,
                    screenHeight >> 6,
                    12,
                    true);
        } else {
            boolean unlocked = false;
            // For example, counters[1] = 250 unlocks pages 1 and 2. Page 3 would show 300 through
            // labels[157].
            if (counters[1] / 100 >= level) {
                unlocked = true;
            }

            // The heading number is 42 when unlocked and 20 when locked.
            String heading = new StringBuffer("\u0019").append(unlocked ? 42 : 20).append(':').toString();
            String body = "";
            if (unlocked) {
                body = new StringBuffer().append(body).append(labels[level + 157]).toString();
            } else {
                String requirement = new StringBuffer().append(level * 100).toString();
                body = new StringBuffer().append(body).append(replacePlaceholder(labels[157], requirement, 1)).toString();
            }

            String[] parts = { heading, body };
            drawTextBox(5, replacePlaceholders(labels[168], parts),
                    screenWidth >> 4,
                    contentTop(),
                    screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                    screenHeight - 34 - (screenHeight >> 3) - contentTop(),
                    screenWidth >> 6,
                    screenHeight >> 6,
                    12,
                    true);
        }

        setSelection(-1, true);
    }

    private static void showItemInfo(int item) {
        int offset = 0;
        // The heading number is 20 without the achievement bit and item + 21 with it; for example,
        // earned item 3 gives 24.
        if ((achievements & (1 << item)) == (1 << item)) {
            offset += item + 1;
        }

        String heading = new StringBuffer("\u0019").append(offset + 20).append(':').toString();
        String body = labels[item + 109];
        String[] parts = { heading, body };
        drawTextBox(5, replacePlaceholders(labels[168], parts),
                screenWidth >> 4,
                contentTop(),
                screenWidth - (screenWidth >> 4) - (screenWidth >> 4),
                screenHeight - 34 - (screenHeight >> 3) - contentTop(),
                screenWidth >> 6,
                screenHeight >> 6,
                12,
                true);

        setSelection(-1, true);
    }

    /**
     * Hit box of ±6 px across and ±9 px down around the up arrow. The arrow sits 5 px above the
     * panel, or on a fixed row for menu type 2.
     */
    private static boolean isCursorAtTop() {
        final int dx = abs((screenWidth >> 1) - pointerX);
        final int dy = abs((menuType == 2 ? (screenHeight >> 4) + (screenHeight >> 3) : (frameTop >> 11) - 5) - pointerY);
        boolean b = false;
        if (dx <= 6 && dy <= 9) {
            b = true;
        }
        return b;
    }

    /**
     * Same box around the down arrow, 5 px below the panel or on a fixed row for menu type 2.
     */
    private static boolean isCursorAtBottom() {
        final int dx = abs((screenWidth >> 1) - pointerX);
        final int dy = abs((menuType == 2 ? screenHeight - 34 - (screenHeight >> 3) : (frameBottom >> 11) + 5) - pointerY);
        boolean b = false;
        if (dx <= 6 && dy <= 9) {
            b = true;
        }
        return b;
    }

    /**
     * Starts a game. menuMode and difficulty are passed to initGame before they are cleared, so
     * that order must hold.
     */
    private static void resetInputState() {
        gameStarting = true;
        enterState(3);
        loadSpriteGroup(2);
        requestSoundGroup(1);
        clearPanels();
        int mode = menuMode;
        int level = difficulty;
        boolean isMode2 = false;
        if (mode == 2) {
            isMode2 = true;
        }
        initGame(level, isMode2);
        menuMode = 0;
        difficulty = -1;
        resultsShown = false;
        fullRedraw = true;
    }

    private static void handleKeyPress(int keyCode) {
        // Key 131080 goes back unless a popup of type 2 or 3 is open. Apart from that, only key 57
        // is handled.
        if (matchesKey(keyCode, 131080) && (!popupOpen || (popupType != 3 && popupType != 2))) {
            goBack();
            return;
        }

        if (!matchesKey(keyCode, 57)) {
            return;
        }

        if (popupOpen || listActive) {
            pointerHandled = true;
            if (hitTestLabels(pointerX, pointerY)) {
                playSoundEffect(5, 1, 1);
            }
        }

        // Popup state is taken before the button handling, and word stepping below depends on it.
        boolean wasPopup = popupOpen;
        int x2 = pointerX;
        int y2 = pointerY;
        int pressedSlot = -1;
        // The lowest-numbered enabled, visible slot under the pointer wins.
        for (int idx = 0; idx < 20; ++idx) {
            if (buttons[idx].enabled && buttons[idx].visible && isSpriteHit(idx, x2, y2, false)) {
                pressedSlot = idx;
                break;
            }
        }

        // The sound plays and the press latches only when no button is already held.
        if (pressedSlot != -1 && pressedButton == -1) {
            if (buttons[pressedSlot].soundId >= 0) {
                playSoundEffect(buttons[pressedSlot].soundId, 1, 1);
            }
            pressedButton = pressedSlot;
        }

        boolean handled = false;
        if (pressedSlot == dragButton) {
            if (dragButton == pressedButton) {
                // Drag start stores the anchor in pixels (12 fractional bits dropped) and keeps
                // the raw anchor and pointer.
                dragBaseX = anchorX >> 12;
                dragBaseY = anchorY >> 12;
                dragPointerX = pointerX;
                dragPointerY = pointerY;
                dragOriginX = anchorX;
                dragOriginY = anchorY;
            }

            handled = true;
        } else if (pressedSlot == prevButton) {
            // In game mode 3, prev and next only set pending flags, which are consumed below.
            if (gameMode != 3) {
                snapToPreviousItem(true);
            } else {
                prevPending = true;
            }
            handled = true;
        } else if (pressedSlot == nextButton) {
            if (gameMode != 3) {
                snapToNextItem(true);
            } else {
                nextPending = true;
            }
            handled = true;
        }

        if (handled) {
            if (!playing) {
                return;
            }

            if (!selectionMode) {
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
                        // Searches backwards from the slot before wordSlot, wrapping from 0 to 4,
                        // over at most 5 slots. Slots flagged 0x80 are skipped, and if all 5 are
                        // flagged nothing is selected.
                        int step = wordSlot - 1;
                        for (int attempts = 0; attempts < 5; ++attempts) {
                            if (step < 0) {
                                step = 4;
                            }

                            if ((wordFlags[step] & 0x80) == 0) {
                                selectWord(step, false, false);
                                return;
                            }

                            --step;
                        }
                        return;
                    }
                }
                return;
            }
        }

        // Reached by unhandled presses, and by handled ones while playing in selection mode.
        if (pressedSlot != -1 && findSlotByValue(pressedSlot) != -1) {
            setSpriteVisible(pressedSlot, true);
        }
    }
}
