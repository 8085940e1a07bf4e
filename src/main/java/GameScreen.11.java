import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] valueTable;
    private static int valueIndex;
    private static int valueCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static int dataOffset;
    private static byte[] resourceData = new byte[169232];
    private static int resourcePos = 0;
    private static int screenWidth;
    private static int frameTime;
    private static int stateTimer;
    private static int subState;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[204];
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataStream;
    public static boolean running;
    private static boolean finished;
    private static boolean paused;
    private static Animator levelAnim;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean isLowerSpeed;
    private static boolean dialogOpen;
    private static boolean menuOpen;
    private static boolean hasSelection;
    private static int[] keyRepeat = new int[5];
    private static int[] keyRepeats = new int[5];
    private static int[] keyStates = new int[9];
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuItemHeight;
    private static int viewX;
    private static int viewY;
    private static String[] lines;
    private static String message;
    private static short[] mapData = new short[1500];
    private static int gameMode;
    private static short[] easingTable;
    private static int iconWidth;
    private static int iconHeight;
    private static int timerStart;
    private static int[] iconColors;
    private static String dialogTitle;
    private static boolean dialogDone;
    private static boolean active;
    private static boolean dialogClosing;
    private static boolean restoreSelection;
    private static int dialogTimeout;
    private static int dialogType;
    private static boolean dialogConfirmed;
    private static int dialogX;
    private static int dialogY;
    private static int closedLeft;
    private static int closedTop;
    private static int targetLeft;
    private static int targetTop;
    private static int targetRight;
    private static int targetBottom;
    private static int currentLeft;
    private static int currentTop;
    private static int currentRight;
    private static int currentBottom;
    private static int dialogTextY;
    private static boolean dialogQueued;
    private static Panel queuedPanel;
    private static String queuedText;
    private static int queuedX;
    private static int queuedY;
    private static boolean queuedFlag;
    private static int queuedTimeout;
    private static int dialogQueueType;
    private static boolean queuedModal;
    private static int labelCount;
    private static int hitZone;
    private static boolean pointerPressed;
    private static int labelAnchorX;
    private static int labelAnchorY;
    private static int label1Width;
    private static int label1Height;
    private static int label1TextWidth;
    private static String footerText;
    private static int label2AnchorX;
    private static int label2AnchorY;
    private static int label2Width;
    private static int label2Height;
    private static int label2TextWidth;
    private static String helpText;
    private static int dialogScroll;
    private static int spriteCount;
    private static ButtonSlot[] buttons;
    private static int spriteMask;
    private static int deferredCount;
    private static int[] deferredSprites;
    private static int hoverSprite;
    private static String glyphLookup;
    private static Panel headerPanel;
    private static Panel footerPanel;
    private static Panel statusPanel;
    private static boolean statusWide;
    private static int scoreCenterX;
    private static Transition transition;
    private static int level;
    private static int remainingTime;
    private static boolean showTime;
    private static String[] menuItems;
    private static int score;
    private static int scoreWidth;
    private static int timeFlash;
    private static int timeValue;
    private static int timeCenterX;
    private static int timeWidth;

    private static boolean showDialog2(String text, Panel panel, int x, int y, boolean command, int type, boolean isModal) {
        // Only the upper bound is clamped. With screenWidth 240, x is capped at 225, and y at
        // panel.height - 15 - 23.
        if (x > screenWidth - (screenWidth >> 4)) {
            x = screenWidth - (screenWidth >> 4);
        }
        if (y > panel.height - (screenWidth >> 4) - 23) {
            y = panel.height - (screenWidth >> 4) - 23;
        }
        dialogX = x;
        dialogY = y;

        // While a dialog is shown, the new one is stored in the single queue slot and replaces any
        // earlier queued dialog. dialogX and dialogY are still overwritten here.
        if (active) {
            dialogQueued = true;
            dialogQueueType = type;
            queuedPanel = panel;
            queuedText = text;
            queuedX = x;
            queuedY = y;
            queuedFlag = command;
            queuedTimeout = 0;
            queuedModal = isModal;
            return false;
        } else {
            openDialog(text, panel, x, y, command, type, isModal);
            return true;
        }
    }

    private static void showPanelAt(String text, int dummy1, Panel panel, int x, int y, boolean command) {
        if (showDialog2(text, panel, x, y, false, 0, false)) {
            dialogClosing = true;
            dialogTimeout = 3000;
        } else {
            // showDialog2 reset queuedTimeout to 0, so it is set afterwards for the queued dialog
            // to auto-close when it opens.
            queuedTimeout = 3000;
        }
    }

    private static void showFixedPanel(String text, Panel panel, int dummy, int dummy2, int type) {
        showDialog2(text, panel, 354, 141, false, type, false);
    }

    private static void showModalPanel(String text, Panel panel, int dummy, int dummy2, int dummy3, int timeout) {
        // Shown at the fixed spot 354,141 after clamping, and always armed to close after 5000 ms,
        // whether it opens now or from the queue.
        if (showDialog2(text, panel, 354, 141, false, 2, true)) {
            dialogClosing = true;
            dialogTimeout = 5000;
        } else {
            queuedTimeout = 5000;
        }
    }

    /**
     * Collapses the target rectangle to the closed point. The edges then ease there, and
     * updateScene clears active once the bottom edge is within 5 px.
     */
    private static void resetDialogState() {
        dialogDone = true;
        dialogClosing = false;
        targetLeft = targetRight = closedLeft;
        targetTop = targetBottom = closedTop;

        if (restoreSelection) {
            setSelection(0, true);
        }
    }

    private static void updateScene(int dt) {
        if (active) {
            if (dialogClosing) {
                if (!dialogDone) {
                    // A timeout of -1 never counts down, so such a dialog closes only through
                    // advanceState or a label hit.
                    if (dialogTimeout >= 0) {
                        dialogTimeout -= dt;
                        if (dialogTimeout <= 0) {
                            resetDialogState();
                        }
                    }
                }
            }
            if (labelCount > 0 && pointerPressed) {
                hitTestLabels(pointerX, pointerY);
            }

            // --- Left edge easing ---
            int leftStep = (targetLeft - currentLeft) * frameTime * 30;
            currentLeft += (leftStep >> 11);
            int leftStepSign = 0;
            if (leftStep != 0) {
                leftStepSign = leftStep > 0 ? 1 : -1;
            }
            int leftRestSign = 0;
            if (targetLeft - currentLeft != 0) {
                leftRestSign = targetLeft - currentLeft > 0 ? 1 : -1;
            }
            // The signs differ when the step overshot the target or rounded to zero while distance
            // remains, so the edge snaps instead of stalling one unit short.
            if (leftStepSign != leftRestSign) {
                currentLeft = targetLeft; // Snap to target if we passed it
            }

            // --- Top edge easing ---
            int topStep = (targetTop - currentTop) * frameTime * 30;
            currentTop += (topStep >> 11);
            int topStepSign = 0;
            if (topStep != 0) {
                topStepSign = topStep > 0 ? 1 : -1;
            }
            int topRestSign = 0;
            if (targetTop - currentTop != 0) {
                topRestSign = targetTop - currentTop > 0 ? 1 : -1;
            }
            if (topStepSign != topRestSign) {
                currentTop = targetTop; // Snap to target if we passed it
            }

            // --- Right edge easing ---
            int rightStep = (targetRight - currentRight) * frameTime * 30;
            currentRight += (rightStep >> 11);
            int rightStepSign = 0;
            if (rightStep != 0) {
                rightStepSign = rightStep > 0 ? 1 : -1;
            }
            int rightRestSign = 0;
            if (targetRight - currentRight != 0) {
                rightRestSign = targetRight - currentRight > 0 ? 1 : -1;
            }
            if (rightStepSign != rightRestSign) {
                currentRight = targetRight; // Snap to target if we passed it
            }

            // --- Bottom edge easing ---
            int bottomStep = (targetBottom - currentBottom) * frameTime * 30;
            currentBottom += (bottomStep >> 11);
            int bottomStepSign = 0;
            if (bottomStep != 0) {
                bottomStepSign = bottomStep > 0 ? 1 : -1;
            }
            int bottomRestSign = 0;
            if (targetBottom - currentBottom != 0) {
                bottomRestSign = targetBottom - currentBottom > 0 ? 1 : -1;
            }
            if (bottomStepSign != bottomRestSign) {
                currentBottom = targetBottom; // Snap to target if we passed it
            }

            // 10240 is 5 px in the 11-bit fixed point. The close counts as finished once the
            // bottom edge is that close to its collapsed target.
            if (dialogDone && abs(targetBottom - currentBottom) < 10240) {
                dialogTitle = null;
                dialogScroll = 0;
                if (dialogQueued) {
                    dialogQueued = false;
                    // The queued dialog opens straight from the closing one, so active stays true
                    // and the return skips clearing it. A queued timeout of 0 leaves the new
                    // dialog without an auto-close.
                    openDialog(queuedText, queuedPanel, queuedX, queuedY, queuedFlag, dialogQueueType, queuedModal);
                    boolean armed = false;
                    if (queuedTimeout != 0) {
                        armed = true;
                    }
                    dialogClosing = armed;
                    dialogTimeout = queuedTimeout;
                    return;
                }
                active = false;
                restoreSelection = false;
            }
        }
    }

    private static void advanceState() {
        pointerPressed = false;
        if (dialogType != 0) {
            // Dialogs with a type close only when a label was hit. For type 3 the left label (zone
            // 1) confirms and the right one declines.
            if (hitZone != 0) {
                if (dialogType == 3) {
                    dialogConfirmed = (hitZone == 1);
                }
                resetDialogState();
            }
        } else if (!dialogClosing || dialogTimeout != -1) {
            resetDialogState();
        }
    }

    private static void setLabels(int count, String text1, String text2) {
        labelCount = count;
        hitZone = 0; // Hit zone: 0=none, 1=left, 2=right

        // Labels are padded 12 px on each side of the text. Text1 must be non-null when count is
        // at least 1, and text2 when count is 2.
        if (count > 0) {
            footerText = text1.toUpperCase();
            label1TextWidth = textWidth(3, footerText);
            label1Width = label1TextWidth + 24;
            label1Height = 22;
        }

        if (count - 1 > 0) {
            helpText = text2.toUpperCase();
            label2TextWidth = textWidth(3, helpText);
            label2Width = label2TextWidth + 24;
            label2Height = 22;
        }

        layoutLabels();
    }

    private static void layoutLabels() {
        if (labelCount == 1) {
            labelAnchorX = screenWidth >> 1;
        } else {
            // With two labels, the first label's left edge sits on the target left edge in pixels.
            // (w + 1) >> 1 rounds the half width up, so a width of 45 gives 23. Target edges are
            // used, so the layout matches the final rectangle during the opening animation.
            labelAnchorX = (targetLeft >> 11) + (label1Width + 1 >> 1);
        }

        labelAnchorY = dialogTextY + 11;
        // The second label's right edge sits 1 px inside the target right edge.
        label2AnchorX = (targetRight >> 11) - (label2Width + 1 >> 1) - 1;
        label2AnchorY = dialogTextY + 11;
    }

    private static boolean hitTestLabels(int x, int y) {
        int dX1 = abs(labelAnchorX - x);
        int dY1 = abs(labelAnchorY - y);
        int dX2 = abs(label2AnchorX - x);
        int dY2 = abs(label2AnchorY - y);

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

    private static void startLoadingScreen() {
        vibrate(100);
        playSoundEffect(14, 1, 1);
    }

    private static int timeTier(int time) {
        int requested = time;
        int gap;
        // Buckets the time since timerStart into whole seconds: 0-999 ms gives tier 1 and
        // 4000-4999 gives tier 5. A later time gives 0, and a negative gap gives 1.
        if ((gap = time - timerStart) < 1000) {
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
        return replacePlaceholder(text, formatNumber(value, 1), 1);
    }

    /**
     * Takes the first free slot of 20, or returns -1 when all are used. Every setter below accepts
     * -1 and returns false, so a failed allocation can be passed on unchecked.
     */
    private static int allocSprite(int type) {
        for (int slot = 0; slot < 20; slot++) {
            if (!buttons[slot].used) {
                buttons[slot].used = true;
                buttons[slot].type = type;
                buttons[slot].state = 5;
                buttons[slot].offsetX = 0;
                buttons[slot].offsetY = 0;
                spriteCount++;
                switch (type) {
                    case 1:
                        buttons[slot].width = iconWidth;
                        buttons[slot].height = iconHeight;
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
        if (buttons[id].used) {
            buttons[id].highlighted = highlighted;
            return true;
        }
        return false;
    }

    private static boolean setSpriteVisible(int id, boolean visible) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].used) {
            buttons[id].visible = visible;
            return true;
        }
        return false;
    }

    private static boolean setSpriteFrame(int id, int frame, int anchor) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
            int found = -1;
            // index must be within chars. A character missing from glyphLookup stores frame -1,
            // which getSpriteGlyph renders as "?".
            char wanted = chars.charAt(index);
            for (int pos = 0; pos < glyphLookup.length(); pos++) {
                if (glyphLookup.charAt(pos) == wanted) {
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
            return glyphLookup.substring(buttons[id].frame, buttons[id].frame + 1);
        }
        return "?";
    }

    private static boolean setSpriteText(int id, String text) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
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
        if (buttons[id].used) {
            buttons[id].marked = marked;
            return true;
        }
        return false;
    }

    private static boolean releaseSprite(int id, int ignored) {
        if (id < 0) {
            return false;
        }
        if (buttons[id].used) {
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

    private static boolean spriteContains(int id, int px, int py, boolean halfSize) {
        // With halfSize true the reach is the full width and height, so the hit box is twice the
        // sprite size. With false it is the sprite's own box around its centre plus offset.
        int shift = 1 - (halfSize ? 1 : 0);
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
        if (buttons[id].used && buttons[id].visible) {
            boolean hovered = false;
            // Only the hover sprite tests the pointer, using the enlarged hit box.
            if (id == hoverSprite) {
                hovered = spriteContains(hoverSprite, pointerX, pointerY, true);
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
                        // Icon size scales 6x8 by scale / 4096: scale 4096 gives 6x8 and 8192
                        // gives 12x16. iconColors is indexed by frame, so frame must be a valid
                        // index.
                        int iconW = 6 * buttons[id].scale >> 12;
                        int iconH = 8 * buttons[id].scale >> 12;
                        drawNamedIcon(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY, iconW,
                                iconH, buttons[id].frame, buttons[id].phase, iconColors[buttons[id].frame]);
                        return;
                    }
                case 2:
                    // Text buttons are hidden while a dialog with a nonzero type is active.
                    if (!active || dialogType == 0) {
                        drawButton(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY,
                                buttons[id].contentWidth, buttons[id].height, hovered, false);
                        drawText(3, buttons[id].text, buttons[id].x + buttons[id].offsetX,
                                buttons[id].y + buttons[id].offsetY - (fontHeight(3) >> 1), 17);
                    }
                    return;
                case 3:
                    drawButton(buttons[id].x + buttons[id].offsetX, buttons[id].y + buttons[id].offsetY,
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
        // progress << 7 >> 12 maps 0..4096 to 0..128, so easingTable needs 129 entries if progress
        // reaches 4096.
        short ease = easingTable[transition.progress << 7 >> 12];
        // ease 256 puts the bar at y 0 and ease 0 hides it fully above the screen. Height 38 at
        // ease 128 gives -19.
        int top = -(statusPanel.height * (256 - ease)) >> 8;
        int inTransition = 0;
        if (transition.phase == 2 || transition.phase == 3) {
            inTransition = 1;
        }
        int transitioning = inTransition;
        // The 336-px-wide frame 855 is tiled until it covers the screen width.
        for (; tileX < screenWidth; tileX += 336) {
            drawFrame(855, tileX, top, 20, 0);
        }
        int left = statusPanel.x + 8;
        int textY = top + 8;
        fontHeight(3);
        int levelEnd = left;
        if (gameMode != 4 && statusWide) {
            levelEnd += drawLabelValue(left, textY, texts[174], new StringBuffer().append(level).toString(), false, true);
        }
        scoreWidth = drawLabelValue(scoreCenterX = statusPanel.x + statusPanel.width - 8, textY, texts[176],
                padNumber(score, 5), true, true);
        // The score ends 8 px from the panel's right edge, so its centre is that point minus half
        // the width. With a right point of 232 and width 60 the centre is 202.
        scoreCenterX -= scoreWidth >> 1;
        int scoreLeft = statusPanel.x + statusPanel.width - 8 - scoreWidth;
        if (showTime) {
            boolean lit = true;
            boolean steady = false;
            // The time is drawn steadily above 10 s, at zero, or during transition phases 2 and 3.
            // Otherwise it blinks on a 400 ms cycle, shown in the first 200 ms.
            if (remainingTime > 10000 || remainingTime == 0 || remainingTime % 400 < 200 || transitioning != 0) {
                steady = true;
            }
            boolean visible = steady;
            // While timeFlash runs, the time is also hidden, and drawn unlit, for the first 100 ms
            // of every 200 ms.
            if (timeFlash > 0 && transitioning == 0) {
                timeFlash -= frameTime;
                if (remainingTime % 200 < 100) {
                    visible = false;
                    lit = false;
                }
            }
            if (statusWide) {
                // The wide layout centres the time between the level text and the score. The
                // narrow one drops the level and puts the time at the left margin.
                timeWidth = drawTimeField(timeCenterX = levelEnd + (scoreLeft - levelEnd >> 1), textY, texts[175],
                        timeValue, visible, false, lit);
                return;
            }
            timeWidth = drawTimeField(left, textY, texts[175], timeValue, visible, true, lit);
            timeCenterX = left + (timeWidth >> 1);
        }
    }

    private static void layoutStatusBar() {
        int availableWidth = screenWidth;
        int maxWidth = screenWidth;
        int panelWidth = screenWidth;
        statusPanel.y = 0;
        statusPanel.x = screenWidth - panelWidth >> 1;
        statusPanel.width = panelWidth;
        int levelWidth;
        int labelsWidth;
        int cw = labelsWidth = (levelWidth = measureLabelWidth(texts[174], new StringBuffer().append(level).toString()))
                + measureLabelWidth(texts[176], padNumber(score, 5));
        String timeLabel = texts[175];
        int timeAmount = timeValue;
        String labelText = timeLabel;
        int valWidth = measureTime(timeAmount);
        int labWidth;
        int totalWidth = cw + ((labWidth = textWidth(3, labelText)) > valWidth ? labWidth : valWidth);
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
}
