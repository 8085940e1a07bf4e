import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state is all static. Scripted sequences are queued as small integer ops in a
 * 64-entry ring and stepped by runOpQueue.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] lookupTable;
    private static int tableIndex;
    private static int tableValue;
    private static byte[] pngIendTag = "IEND".getBytes();
    private static byte[] pngIdatTag = "IDAT".getBytes();
    private static byte[] imageData = new byte[169232];
    private static byte[] imageScratch = new byte[169232];
    private static int imageOffset = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static boolean optionFlag;
    private static int frameCount;
    private static int tickCount;
    private static int lastTick;
    private static byte[] saveData;
    private static short[] spriteStates;
    private static boolean loaded;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static String[] labels = new String[204];
    private static int labelCount;
    private static int messageIndex = 0;
    private static Graphics graphics;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static boolean compact;
    public static Thread gameThread;
    private static int scrollLimit;
    private static boolean gameRunning;
    private static boolean hasSelection;
    private static int[] keyRepeat = new int[5];
    private static int pageX;
    private static int pageY;
    private static int pageCount;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static int viewTop;
    private static int viewLeft;
    private static int viewWidth;
    private static int viewHeight;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int[] highScoreData;
    private static String dialogText;
    private static String dialogTitle;
    private static int difficulty;
    private static int gameMode;
    private static int activeMode;
    private static int listHeight;
    private static int[] counters;
    private static int activeBank;
    private static int hintMark;
    private static int reserveCount;
    private static int achievements;
    private static int achievementsCopy;
    private static GameSlot[] slots;
    private static int dayNumber;
    private static String statusText;
    private static boolean dialogOpen;
    private static boolean popRequested;
    private static String bannerText;
    private static ButtonSlot[] buttons;
    private static int activeButton;
    private static String glyphAlphabet;
    private static Panel menu;
    private static Panel activePanel;
    private static Animator animator;
    private static Animator entryB;
    private static Animator dealAnim;
    private static LetterTile[] menuItems;
    private static int itemTotal;
    private static int drawCount;
    private static boolean forceRedraw;
    private static boolean roundStarted;
    private static int lastRecordedScore;
    private static int secondaryScore;
    private static boolean roundFinished;
    private static boolean opsDone;
    private static boolean inputEnabled;
    private static int moveCount;
    private static int phaseCode;
    private static int timeLeft;
    private static int[] extraValues;
    private static int selectedWord;
    private static int[] wordValues;
    private static int[] wordPositions;
    private static boolean hintUsed;
    private static int buttonLeft;
    private static int buttonHelp;
    private static int flashCount;
    private static int flashTimer;
    private static String currentWord;
    private static boolean itemsDirty;
    private static boolean wordsLoaded;
    private static String[] choices;
    private static boolean[] checked;
    private static String[] hintLines;
    private static int[] cellFlags;
    private static int itemSlots;
    private static int startScore;
    private static int menuState;
    private static boolean menuConfirmed;
    private static Animator flashOscillator;
    private static int queueHead;
    private static int queueTail;
    private static boolean isReturning;
    private static boolean pendingPop;
    private static boolean skipOps;
    private static boolean deferActive;
    /**
     * Snapshot fields that op 33 copies back. savedOpQueue must hold 64 entries as well.
     */
    private static int savedQueueHead;
    private static int savedQueueTail;
    private static boolean savedReturning;
    private static boolean savedPendingPop;
    private static boolean savedSkipOps;
    private static boolean savedDeferActive;
    private static int[] opQueue;
    private static int[] savedOpQueue;
    private static int randomStage;
    private static String currentText;
    private static boolean inputReady;
    private static boolean drawPending;

    /**
     * Looks for the next of cells 0..4 whose 0x80 flag is clear, starting after selectedWord and
     * wrapping. With selectedWord 3, it tries 4, 0, 1, 2, 3. It returns false when all five are
     * flagged. cellFlags needs at least 5 entries.
     */
    private static boolean trySelectNextSlot() {
        int index = selectedWord + 1;
        for (int attempt = 0; attempt < 5; attempt++) {
            if (index >= 5) {
                index = 0;
            }
            if ((cellFlags[index] & 0x80) == 0) {
                selectWord(index, false, false);
                return true;
            }
            index++;
        }
        return false;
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
    private static boolean runOpQueue(int arg, boolean force) {
        // A forced run does nothing until op 22 has set deferActive. When forced, ops 1, 2, 20 and
        // 26 don't wait, and ops 12 and 28 do no work.
        if (force && !deferActive) {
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
                        if (!force && dialogOpen) {
                            updateScene(arg);
                            return false;
                        }
                        break;
                    case 2:
                        if (!force) {
                            if (dialogOpen) {
                                updateScene(arg);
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
                        --phaseCode;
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
                            setTransitionState(flashOscillator, 2);
                            setTransitionState(dealAnim, 2);
                            setTransitionState(entryB, 2);
                            setTransitionState(animator, 2);
                        }
                        break;
                    case 13:
                        setTransitionState(flashOscillator, 3);
                        setTransitionState(dealAnim, 3);
                        setTransitionState(entryB, 3);
                        setTransitionState(animator, 3);
                        break;
                    case 14:
                        setTransitionState(entryB, 2);
                        setTransitionState(animator, 2);
                        break;
                    case 15:
                        setTransitionState(entryB, 3);
                        setTransitionState(animator, 3);
                        break;
                    case 16:
                        setTransitionState(entryB, 2);
                        break;
                    case 17:
                        setTransitionState(entryB, 3);
                        break;
                    case 18:
                        setTransitionState(flashOscillator, 2);
                        break;
                    case 19:
                        setTransitionState(flashOscillator, 3);
                        break;
                    case 20:
                        // waits while any animation is still in transition
                        if (!force && (flashOscillator.state == 2 || flashOscillator.state == 3
                                || dealAnim.state == 2 || dealAnim.state == 3
                                || entryB.state == 2 || entryB.state == 3
                                || animator.state == 2 || animator.state == 3)) {
                            return false;
                        }
                        break;
                    case 21:
                        // A found slot sets pendingPop. Later 6..7 blocks then run and 8..9 blocks
                        // are skipped.
                        if (findSlot(gameMode, lastRecordedScore) != -1) {
                            pendingPop = true;
                            playSoundEffect(12, 1, 1);
                            showPanelAt(replacePlaceholder(labels[198], buildScoreString(lastRecordedScore, 1), 1), 3000, activePanel, 500, 200, false);
                        } else {
                            pendingPop = false;
                        }
                        break;
                    case 22:
                        deferActive = true;
                        break;
                    case 23:
                        deferActive = false;
                        break;
                    case 24:
                        opsDone = true;
                        // Op 24 is not cleared, so later calls return true at once until the queue
                        // is cleared.
                        return true;
                    case 25: {
                        if (dialogOpen) {
                            updateScene(arg);
                            return false;
                        }
                        int unlocked = -1;
                        // Finds the lowest of the first 20 bits set in achievements but not yet in
                        // achievementsCopy, and marks it seen. Because op 25 returns false without
                        // advancing, later calls announce the rest one per call, then the hint.
                        for (int bit = 0; bit < 20; ++bit) {
                            if ((achievements & 1 << bit) != (achievementsCopy & 1 << bit)) {
                                achievementsCopy |= 1 << bit;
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
                            showDelayedPanel(replacePlaceholders(labels[88], parts), activePanel, 354, 141, 2, 5000);
                            return false;
                        }
                        if (hasUnreadHint()) {
                            // Recording counters[1] makes hasUnreadHint false until the hundreds
                            // digit of counters[1] changes again.
                            hintMark = counters[1];
                            showDelayedPanel(labels[87], activePanel, 354, 141, 2, 5000);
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
                        resetDialogState();
                        break;
                    case 28:
                        if (!force) {
                            saveStageState();
                            saveGameData(!roundFinished);
                        }
                        break;
                    case 29:
                        showFixedPanel(labels[201], activePanel, 354, 141, 3);
                        break;
                    case 30:
                        // The queue is emptied before reinitialising, so nothing queued after op
                        // 30 runs.
                        clearOpQueue();
                        releaseResources();
                        initGame(gameMode, false);
                        forceRedraw = true;
                        refreshScreen();
                        return false;
                    case 31: {
                        // URL-encodes the text before opening it
                        String text = new StringBuffer().append(labels[129]).append(currentText).toString();
                        StringBuffer sb = new StringBuffer();
                        for (int pos = 0; pos < text.length(); ++pos) {
                            char char1 = text.charAt(pos);
                            if (char1 == ' ') {
                                sb.append('+');
                            } else if ((char1 >= 'a' && char1 <= 'z') || (char1 >= 'A' && char1 <= 'Z') || (char1 >= '0' && char1 <= '9') || char1 == '-' || char1 == '_' || char1 == '.' || char1 == '!' || char1 == '~' || char1 == '*' || char1 == '\'' || char1 == '(' || char1 == ')' || char1 == '/' || char1 == ':' || char1 == '.' || char1 == '=' || char1 == '?' || char1 == '&') {
                                sb.append(char1);
                            } else {
                                sb.append('%');
                                StringBuffer hex = new StringBuffer();
                                // Only the low 8 bits of the char become two uppercase hex digits.
                                // For example, ',' (0x2C) gives high 2 and low 12, which is 12 +
                                // 55 = 'C', so the output is "%2C".
                                int high = (char1 & 0xf0) >> 4;
                                int low = char1 & 0xf;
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
                        isReturning = savedReturning;
                        pendingPop = savedPendingPop;
                        skipOps = savedSkipOps;
                        deferActive = savedDeferActive;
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
                queueHead = ++queueHead & 63;
            }
        }
    }

    /**
     * Only label 71 starts the flashing, at 20 flashes with a timer of 100. Any other label stops
     * it.
     */
    private static void showMessage(int n) {
        setSpriteText(buttonHelp, labels[n]);
        if (n == 71) {
            flashCount = 20;
            flashTimer = 100;
            return;
        }
        flashCount = 0;
        flashTimer = 0;
    }

    /**
     * spriteStates needs at least 2635 entries.
     */
    private static void markStateDirty() {
        spriteStates[2634] = 2;
    }

    /**
     * The new state is stored even for values the switch does not handle.
     */
    private static void setMenuState(int newState) {
        switch (newState) {
            case 1: {
                if (gameMode != 2) {
                    setSpriteEnabled(buttonHelp, true);
                    setSpriteAnimated(buttonHelp, true);
                    // Mode 4 shows label 72 and other modes show label 71. Mode 2 shows no
                    // message.
                    showMessage(72 - ((gameMode != 4) ? 1 : 0));
                }
                break;
            }
            case 2: {
                setSpriteEnabled(buttonHelp, true);
                setSpriteAnimated(buttonHelp, true);
                // The label index follows phaseCode. For example, phaseCode 2 shows labels[75].
                showMessage(73 + phaseCode);
                break;
            }
            case 3: {
                setSpriteEnabled(buttonHelp, false);
                setSpriteAnimated(buttonHelp, false);
                setSpriteText(buttonLeft, labels[86].toUpperCase());
                placeSoftKeys();
                markStateDirty();
                menuConfirmed = false;
                break;
            }
            default:
                break;
        }
        menuState = newState;
    }

    private static void buildMenuOps() {
        if (dialogOpen) {
            resetDialogState();
        }
        // No new ops are queued once the menu has been confirmed.
        if (menuConfirmed) {
            return;
        }
        if (itemsDirty) {
            showFixedPanel((gameMode != 4) ? labels[181] : labels[182], activePanel, 354, 141, 3);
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
        if (phaseCode > 0) {
            showFixedPanel(labels[179], activePanel, 354, 141, 3);
            pushOp(4);
            pushOp(15);
            pushOp(19);
            pushOp(20);
            pushOp(2);
            pushOp(6);
            // Between op 22 and op 23, deferActive is set, so a forced run from saveStageState can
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
        showFixedPanel(labels[183], activePanel, 354, 141, 3);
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
     * The forced run first applies any deferred ops, but only while op 22 is active.
     */
    private static void saveStageState() {
        prepareSave(gameMode);
        // A finished round keeps no board. Only mode 4 then stores a stub with no words and no
        // extras.
        runOpQueue(0, true);
        GameSlot slot = slots[gameMode];
        if (!roundFinished) {
            slot.saved = true;
            slot.score = lastRecordedScore;
            slot.secondaryScore = secondaryScore;
            slot.moveCount = moveCount;
            slot.phase = phaseCode;
            slot.bank = activeBank;
            slot.started = roundStarted;
            slot.timeLeft = timeLeft;
            slot.selectedWord = selectedWord;
            slot.day = dayNumber;
            slot.reserve = reserveCount;
            slot.drawCount = drawCount;
            slot.hintUsed = hintUsed;
            if (gameMode != 3) {
                slot.itemsDirty = itemsDirty;
                slot.wordCode = encodeWord(currentWord);
                // This replaces the selectedWord stored just above. Mode 3 keeps the plain
                // selectedWord.
                slot.selectedWord = currentSelection();
            }
            slot.wordCount = itemSlots;
            slot.words = new int[itemSlots];
            if (gameMode != 3) {
                for (int i = 0; i < itemSlots; i++) {
                    // An empty or null word is stored as code 0. On restore, code 0 reads back as
                    // null.
                    int code = 0;
                    if (hintLines[i] != null) {
                        code = encodeWord(hintLines[i]);
                    }
                    int flags = cellFlags[i] & 0xff;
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
                for (int i = 0; i < itemSlots; i++) {
                    int code = 0;
                    if (choices[i] != null) {
                        code = encodeWord(choices[i]);
                    }
                    int flags = cellFlags[i] & 0xff;
                    // Codes wider than 20 bits are cut to their low 20 bits. Flags occupy bits 20
                    // to 27.
                    slot.words[i] = code & 0xfffff | flags << 20;
                    slot.positions[i] = wordPositions[i];
                    slot.values[i] = wordValues[i];
                }
            }
            slot.itemTotal = itemTotal;
            for (int i = 0; i < 7; i++) {
                if (menuItems[i].occupied) {
                    int id = menuItems[i].tileId & 0xff;
                    int tile = menuItems[i].tileId;
                    int glyph = tile < 0 ? 0 : buttons[tile].glyph;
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
     * startScore keeps the score as loaded, separate from lastRecordedScore.
     */
    private static void restoreStageState() {
        GameSlot slot = slots[gameMode];
        lastRecordedScore = slot.score;
        startScore = slot.score;
        secondaryScore = slot.secondaryScore;
        moveCount = slot.moveCount;
        phaseCode = slot.phase;
        activeBank = slot.bank;
        roundStarted = slot.started;
        timeLeft = slot.timeLeft;
        reserveCount = slot.reserve;
        drawCount = slot.drawCount;
        itemTotal = slot.itemTotal;
        for (int i = 0; i < 7; i++) {
            if (slot.tiles[i] != -1) {
                menuItems[i].tileId = slot.tiles[i] & 0xff;
                menuItems[i].occupied = true;
                setSpriteEnabled(menuItems[i].tileId, true);
                setSpriteAnimated(menuItems[i].tileId, true);
                int tile = menuItems[i].tileId;
                int glyph = slot.tiles[i] >> 8 & 0xff;
                if (tile >= 0 && buttons[tile].active) {
                    // A glyph index outside glyphAlphabet is replaced by -1.
                    if (glyph >= glyphAlphabet.length()) {
                        glyph = -1;
                    }
                    buttons[tile].glyph = glyph;
                }
            } else {
                menuItems[i].occupied = false;
                setSpriteEnabled(menuItems[i].tileId, false);
                setSpriteAnimated(menuItems[i].tileId, false);
            }
            placeRackSlot(i);
            menuItems[i].position = i;
            menuItems[i].offset = 0;
        }
        restoreSelection(slot.selectedWord, false);
        switch (gameMode) {
            case 0:
            case 1:
            case 4:
                itemsDirty = slot.itemsDirty;
                currentWord = readStringPrefix(slot.wordCode);
                restoreSlots(slot);
                wordsLoaded = true;
                break;
            case 2: {
                itemsDirty = slot.itemsDirty;
                String word = "";
                // Mode 2 rebuilds currentWord from the occupied rack tiles, left to right, instead
                // of reading a stored word code.
                for (int i = 0; i < 7; i++) {
                    if (menuItems[i].occupied) {
                        word = new StringBuffer().append(word).append(tileLetter(menuItems[i].tileId)).toString();
                    }
                }
                currentWord = word;
                restoreSlots(slot);
                for (int i = 0; i < slot.extraCount; i++) {
                    extraValues[i] = slot.extras[i];
                }
                wordsLoaded = true;
                break;
            }
            case 3:
                itemSlots = slot.wordCount;
                selectedWord = slot.selectedWord;
                hintLines = new String[itemSlots];
                cellFlags = new int[itemSlots];
                for (int i = 0; i < itemSlots; i++) {
                    int code;
                    if ((code = slot.words[i] & 0xfffff) > 0) {
                        choices[i] = readStringPrefix(code);
                        hintLines[i] = choices[i];
                    } else {
                        choices[i] = null;
                    }
                    // The flags sit in bits 20 to 27. The 0x80 flag marks a cell as checked.
                    cellFlags[i] = slot.words[i] >> 20;
                    checked[i] = (cellFlags[i] & 0x80) != 0;
                    wordValues[i] = slot.values[i];
                    wordPositions[i] = slot.positions[i];
                    placeWord(i, wordPositions[i]);
                }
                wordsLoaded = true;
                break;
            default:
                break;
        }
        if (roundStarted) {
            setMenuState(1);
            placeSoftKeys();
        }
    }

    /**
     * Rebuilds hintLines and cellFlags from a slot's packed words. Code 0 gives null.
     */
    private static void restoreSlots(GameSlot gameSlot) {
        hintLines = new String[itemSlots = gameSlot.wordCount];
        cellFlags = new int[itemSlots];
        for (int i = 0; i < itemSlots; ++i) {
            int n;
            if ((n = gameSlot.words[i] & 0xFFFFF) > 0) {
                hintLines[i] = readStringPrefix(n);
            } else {
                hintLines[i] = null;
            }
            cellFlags[i] = gameSlot.words[i] >> 20;
        }
    }

    /**
     * s must not be null. Null entries in hintLines never match.
     */
    private static boolean containsSlotName(String s) {
        for (int i = 0; i < hintLines.length; ++i) {
            if (s.equals(hintLines[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case 1 also does everything in case 0. Counters 29 and 30 work as a streak: case 0 raises 29
     * only while 30 is zero, and otherwise resets both.
     */
    private static boolean queueOpsFor(int n) {
        switch (n) {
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
                if (counters[30] != 0) {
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
        int n;
        if ((n = hintMark / 100) < 10) {
            int n2;
            if ((n2 = counters[1] / 100) != n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks stage 16 or 15 with even odds and caches it in randomStage until randomStage is set
     * back to -1.
     */
    private static void drawRandomStage() {
        if (randomStage == -1) {
            int i = 0;
            if ((nextRandom() & 1) == 0) {
                i = 1;
            }
            randomStage = 16 - i;
        }
        setMode(randomStage, true, true);
    }

    /**
     * The arguments are ignored. Only the random sequence advances, by two steps.
     */
    private static void pollIdle(int n, int n2, int n3, int n4) {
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
     * The scroll limit is updated only while inputReady. The result is always listHeight. pageX
     * must be below 5.
     */
    private static int getCurrentSelection() {
        int height = -1;
        if (inputReady) {
            int v = 0;
            if (hasSelection && pageX >= 0) {
                v = keyRepeat[pageX];
            }
            height = v;
        }
        if (inputReady) {
            updateScrollLimit(height);
        }
        return listHeight;
    }

    /**
     * Only action 0 does anything. In compact mode it just plays sound 10. Otherwise, when
     * saveData[2] is non-zero, it switches to mode 4 only if no mode is active.
     */
    private static void handleAction(int n) {
        if (n == 0) {
            if (!compact) {
                if (saveData[2] != 0) {
                    if (activeMode == -1) {
                        stopAllSounds();
                        setMode(4, true, true);
                    }
                    return;
                }
                releaseMode();
            } else {
                playSoundEffect(10, 1, 1);
            }
        }
    }

    private static void startGame() {
        setFlags(true);
        resetMode();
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
        drawPending = true;
        gameRunning = true;
    }
}
