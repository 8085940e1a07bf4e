import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static boolean imageReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static int readLength;
    private static byte[] resourceData = new byte[169232];
    private static int volumeLevel = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int currentState = -1;
    private static int frameTime;
    private static int frameCounter;
    private static int lastFrameTime;
    private static int startTime;
    private static boolean paused;
    private static boolean running;
    private static int keyStates;
    private static int pointerX;
    private static int pointerY;
    private static int pointerAction;
    private static String[] texts = new String[204];
    private static ByteArrayOutputStream imageStream;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static GameScreen instance;
    private static Object lock = new Object();
    private static boolean repaintNeeded;
    private static boolean exitRequested;
    private static String statusMessage;
    private static int[] highScores = new int[5];
    private static int[] settings = new int[9];
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuScrollOffset;
    private static int menuTopY;
    private static boolean menuOpen;
    private static Channel[] channels;
    private static int currentChannel;
    private static int channelCount;
    private static int musicTrack;
    private static int musicVolume;
    private static int listScroll;
    private static int listScrollTarget;
    private static int toastX;
    private static int toastY;
    private static int toastWidth;
    private static int toastHeight;
    private static int toastTimer;
    private static String toastText;
    private static short[] textLayout = new short[1500];
    private static int textBlockWidth;
    private static int textBlockHeight;
    private static byte[] dictionary;
    private static int[] dictionaryIndex;
    private static int[] alphabet;
    private static int gameMode;
    private static short[] easeTable;
    private static boolean portrait;
    private static int[] letterPoints;
    private static String messageText;
    private static boolean messageVisible;
    private static Panel messagePanel;
    private static int messageButtonCount;
    private static int messageWidth;
    private static int messageCenterX;
    private static int messageCenterY;
    private static int messageLeft;
    private static int messageTop;
    private static int messageRight;
    private static int messageBottom;
    private static int messageX;
    private static int messageY;
    private static int messageFromX;
    private static int messageFromY;
    private static int messageButtonY;
    private static Panel titlePanel;
    private static String titleText;
    private static Sprite[] sprites;
    private static int pressedSprite;
    private static Panel listPanel;
    private static Panel controlPanel;
    private static Panel headerPanel;
    private static Panel rackPanel;
    private static Panel listFramePanel;
    private static Panel screenPanel;
    private static int headerDividerY;
    private static int scrollX;
    private static int scrollY;
    private static int lastScrollX;
    private static int lastScrollY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int scrollAreaSprite;
    private static int previousPageSprite;
    private static int nextPageSprite;
    private static int pressX;
    private static int pressY;
    private static int[] rowOffsets;
    private static int listLineLength;
    private static int rowHeight;
    private static boolean wordAccepted;
    private static String acceptedWord;
    private static int[] boardX;
    private static int[] boardY;
    private static int undoButton;
    private static int placedCount;
    private static int[] placedTiles;
    private static int lastWordLength;
    private static int[] boardBonus;
    private static Animator tileAnimator;
    private static TileSlot[] slots;
    private static int[] slotHomeX;
    private static int[] slotHomeY;
    private static Animator actionAnimator;
    private static int actionOffset;
    private static LetterTile[] tiles;
    private static boolean refreshPending;
    private static int elapsedTime;
    private static boolean layoutPending;
    private static boolean skipFrameTime;
    private static int targetScore;
    private static boolean gameOver;
    private static boolean leaveRequested;
    private static boolean inputEnabled;
    private static int pauseButton;
    private static int giveUpButton;
    private static int hintButton;
    private static int submitButton;
    private static int recallButton;
    private static int clearButton;
    private static int sparkleCount;
    private static int sparkleTimer;
    private static String rackLetters;
    private static boolean roundReady;
    private static boolean wordListReady;
    private static String[] validWords;
    private static boolean[] wordFound;
    private static int[] listEntryFlags;
    private static int[] wordCountByLength;
    private static int displayedScore;
    private static int scoreTickTimer;
    private static int scoreWidth;
    private static int tutorialStage;
    private static boolean tutorialExit;
    private static Animator bottomAnimator;
    private static int actionButtonOffset;
    private static int bottomButtonOffset;
    private static int roundScore;
    private static int roundTime;
    private static boolean bonusEarned;
    private static boolean allWordsFound;
    private static boolean longestWordFound;
    private static boolean levelComplete;
    private static int savedRoundScore;
    private static int savedRoundTime;
    private static boolean savedBonusEarned;
    private static boolean savedAllWordsFound;
    private static boolean savedLongestWordFound;
    private static boolean savedLevelComplete;
    private static int[] roundStats;
    private static int[] savedRoundStats;
    private static String lastAcceptedWord;

    /**
     * Handles a pointer release. A press only counts if the release lands on the same sprite that
     * was pressed. Paging and scroll-area releases are handled before any button or tile action.
     */
    private static void handlePointerReleased(boolean dragged, int x, int y) {
        int releasedSprite = -1;
        if (pressedSprite != -1) {
            // A release outside the pressed sprite cancels the action, but the pressed look is
            // still cleared below.
            if (hitSprite(pressedSprite, x, y, true)) {
                releasedSprite = pressedSprite;
            }
            if (sprites[pressedSprite].state == 1) {
                setSpritePressed(pressedSprite, false);
            }
            // Reset so the next release cannot act on a sprite from an earlier press.
            pressedSprite = -1;
        }
        int sprite = releasedSprite;
        if (releasedSprite == -1) {
            return;
        }
        boolean handled;
        if (sprite == previousPageSprite) {
            previousPage(false);
            handled = true;
        } else if (sprite == nextPageSprite) {
            nextPage(false);
            handled = true;
        } else if (sprite == scrollAreaSprite) {
            // Scroll positions carry 12 fraction bits (rows use scrollY >> 12). The last frame's
            // movement becomes fling velocity: moving 4096 (one pixel) in a 50 ms frame adds 4096
            // * 260 / 50 = 21299.
            int deltaX = scrollX - lastScrollX;
            int deltaY = scrollY - lastScrollY;
            // A zero frame time would divide by zero, so then no fling is added.
            if (frameTime > 0) {
                scrollVelocityX += deltaX * 260 / frameTime;
                scrollVelocityY += deltaY * 260 / frameTime;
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
                                        && abs((screenWidth >> 1) - pointerX) < (listLineLength + 2) * 6 >> 1) {
                                    int tapY = pointerY;
                                    // Row positions are relative to the list top moved up by the
                                    // whole-pixel scroll.
                                    int listTop = listPanel.y + 4 - (scrollY >> 12);
                                    for (int row = 0; row < 5; row++) {
                                        int rowTop = rowOffsets[row] + listTop;
                                        if (tapY >= rowTop && tapY < rowTop + rowHeight) {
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
                                if ((listEntryFlags[entry - 1] & 0x80) == 0) {
                                    selectListEntry(entry - 1, false, false);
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
            if ((tile = tileForSprite(sprite)) != -1) {
                if (sprite != -1) {
                    setSpritePressed(sprite, false);
                }
                pickTile(tile);
                return;
            }
            if (sprite == giveUpButton) {
                // During tutorial stage 3 this button only ends the tutorial and does not change
                // state.
                if (tutorialStage == 3) {
                    tutorialExit = true;
                    return;
                }
                if (!gameOver) {
                    refreshScreen(true);
                    changeState(2);
                }
                return;
            }
            if (sprite == pauseButton) {
                openPauseMenu();
                return;
            }
            if (!gameOver) {
                if (sprite == undoButton) {
                    // The sound plays only when a tile was actually removed.
                    if (removeLastTile(true) != -1) {
                        playSound(8, 1, 1);
                    }
                    return;
                }
                if (sprite == hintButton) {
                    useHint();
                    return;
                }
                if (sprite == submitButton) {
                    playFeedback(0);
                    Guess guess = new Guess();
                    clearHighlights();
                    guess.word = "";
                    guess.score = 0;
                    int wordMultiplier = 0;
                    // Scores the placed tiles in placement order, reading each square's bonus by
                    // that same index. Bonus 1 and 2 multiply one letter by 2 or 3. Bonus 3 and 4
                    // add 2 or 3 to a word multiplier.
                    for (int n = 0; n < placedCount; n++) {
                        int bonus = boardBonus[n];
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
                        guess.score += ((tileSprite = tiles[placedTiles[n]].sprite) < 0 ? 0
                                : letterPoints[sprites[tileSprite].letter]) * letterMultiplier;
                    }
                    if (wordMultiplier > 0) {
                        guess.score *= wordMultiplier;
                    }
                    for (int n = 0; n < placedCount; n++) {
                        String word = guess.word;
                        guess.word = new StringBuffer().append(word).append(letterOf(tiles[placedTiles[n]].sprite))
                                .toString();
                    }
                    guess.word.length();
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
                    clearHighlights();
                    // Empties the board one tile at a time, newest first. The sound plays once
                    // even if the board was already empty.
                    while (removeLastTile(true) != -1) {}
                    playSound(8, 1, 1);
                }
                if (sprite == recallButton) {
                    recallLastWord();
                }
            }
        }
    }

    /**
     * Advances one frame of play. Returns true only when the game is over and leaving was
     * requested.
     */
    private static boolean updateGame() {
        int delta = frameTime;
        // Elapsed time counts the real frame time, even on a frame whose animation step is cut to
        // 1.
        elapsedTime += delta;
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
            boolean complete = levelComplete;
            lastAcceptedWord = word;
            showToast(formatText(texts[202], word, 1), screenPanel, 354, 141, 3);
            queueEvent(32);
            // Snapshots the round figures before saving. roundStats and savedRoundStats need at
            // least 64 entries.
            for (int n = 0; n < 64; n++) {
                savedRoundStats[n] = roundStats[n];
            }
            savedRoundScore = roundScore;
            savedRoundTime = roundTime;
            savedBonusEarned = bonusEarned;
            savedAllWordsFound = allWordsFound;
            savedLongestWordFound = longestWordFound;
            savedLevelComplete = levelComplete;
            saveState();
            queueEvent(4);
            queueEvent(15);
            queueEvent(20);
            queueEvent(2);
            queueEvent(6);
            if (complete) {
                queueEvent(23);
            }
            queueEvent(28);
            queueEvent(31);
            queueEvent(7);
            queueEvent(14);
            if (complete || gameOver) {
                queueEvent(17);
            }
            if (complete) {
                queueEvent(22);
            }
            queueEvent(5);
            queueEvent(33);
        } else {
            // the shown score counts up towards the real one in steps of 100, 10 and 1
            if (displayedScore != targetScore) {
                scoreTickTimer -= delta;
                // One step per 100 ms of frame time, catching up several steps on a long frame.
                // Going from 0 to 235 takes 100, 200, 210, 220, 230, then five single steps: 10
                // steps in 1000 ms.
                while (scoreTickTimer < 0 && displayedScore != targetScore) {
                    scoreTickTimer += 100;
                    if (targetScore - displayedScore >= 100) {
                        displayedScore += 100;
                    } else if (targetScore - displayedScore >= 10) {
                        displayedScore += 10;
                    } else if (displayedScore < targetScore) {
                        displayedScore++;
                    } else {
                        displayedScore = targetScore;
                    }
                    // The score is redrawn only while the action animation is at state 1.
                    if (actionAnimator.state == 1) {
                        invalidate(screenWidth - 8 - scoreWidth, 8 + fontHeight(3), scoreWidth, 15);
                    }
                }
            }
            if (bottomAnimator.state == 1 && sparkleCount > 0 && (sparkleTimer -= delta) < 0) {
                int width = spriteWidth(hintButton);
                int height = hintButton < 0 ? 0 : sprites[hintButton].height;
                int left = (hintButton < 0 ? 0 : sprites[hintButton].active ? sprites[hintButton].x : -1)
                        + (hintButton < 0 ? 0 : sprites[hintButton].active ? sprites[hintButton].offsetX : -1)
                        - (width >> 1);
                int top = spriteY(hintButton)
                        + (hintButton < 0 ? 0 : sprites[hintButton].active ? sprites[hintButton].offsetY : -1)
                        - (height >> 1);
                // The hint button area is redrawn once per 100 ms of sparkle time, with one
                // sparkle used each time.
                while (sparkleTimer < 0) {
                    sparkleTimer += 100;
                    invalidate(left, top, width, height);
                    sparkleCount--;
                }
            }
            for (int n = 0; n < 20; n++) {
                // Only the first 20 sprites glow and blink, so sprites must hold at least 20
                // entries.
                if (sprites[n].active && sprites[n].enabled && sprites[n].state == 1) {
                    if (sprites[n].highlighted) {
                        if (sprites[n].glow < 4096) {
                            // Glow uses 4096 as full. Each frame closes delta * 100 / 4096 of the
                            // gap, about half at 20 ms. At 41 ms or more the step overshoots,
                            // hence the clamp.
                            sprites[n].glow += (4096 - sprites[n].glow) * delta * 100 >> 12;
                            if (sprites[n].glow > 4096) {
                                sprites[n].glow = 4096;
                            }
                        }
                    } else if (sprites[n].glow > 0) {
                        sprites[n].glow += -sprites[n].glow * delta * 100 >> 12;
                        if (sprites[n].glow < 0) {
                            sprites[n].glow = 0;
                        }
                    }
                    sprites[n].blinkTimer -= delta;
                    if (sprites[n].blinkTimer < 0) {
                        // When nextRandom() is non-negative, the next blink comes 3000 to 22999
                        // time units later.
                        sprites[n].blinkTimer = 3000 + nextRandom() % 20000;
                    }
                }
            }
            advanceAnimator(actionAnimator, delta);
            // Progress runs 0..4096, and << 7 >> 12 maps it to a table index 0..128, so easeTable
            // needs 129 entries. Eased values are out of 256.
            short actionEase = easeTable[actionAnimator.progress << 7 >> 12];
            actionOffset = controlPanel.height * (256 - actionEase) >> 8;
            for (int n = 0; n < 7; n++) {
                if (slots[n].moveTimer > 0) {
                    // A move lasts 65536 units at 260 per ms, about 252 ms. moveTimer must stay
                    // within 0..65536 to keep the index 128 - (moveTimer >> 9) inside the table.
                    slots[n].moveTimer -= delta * 260;
                    if (slots[n].moveTimer < 0) {
                        slots[n].moveTimer = 0;
                    }
                    int weight = 256 - easeTable[128 - (slots[n].moveTimer >> 9)];
                    slots[n].x = slotHomeX[n] * (256 - weight) + slots[n].awayX * weight >> 8;
                    slots[n].y = slotHomeY[n] * (256 - weight) + slots[n].awayY * weight >> 8;
                } else {
                    slots[n].x = slotHomeX[n];
                    slots[n].y = slotHomeY[n];
                }
                slots[n].drawX = slots[n].x;
                slots[n].drawY = slots[n].y;
            }
            advanceAnimator(tileAnimator, delta);
            updateEffects(delta);
            // tiles drop in one after another in this order
            int[] dropOrder = {0, 2, 1, 6, 4, 5, 3, 7};
            for (int n = 0; n < 7; n++) {
                int progress;
                // Each tile starts after 256 more units of animator progress and finishes 2048
                // units after its start. The tile with order 6 starts at 1536 and lands at 3584.
                // Only the first seven order entries are read.
                if ((progress = (tileAnimator.progress << 1) - (dropOrder[n] << 9)) > 4096) {
                    progress = 4096;
                }
                if (progress < 0) {
                    progress = 0;
                }
                short dropEase = easeTable[progress << 7 >> 12];
                // A tile not yet dropped sits up to a full screen height above its place.
                int drop = screenHeight * (256 - dropEase) >> 8;
                setSpriteOffset(tiles[n].sprite, 0, -drop);
                if (tiles[n].active) {
                    if (tiles[n].placed) {
                        // moveProgress runs from 0 (in its rack slot) to 65536 (on its board
                        // square). onTileArrived fires once when either end is reached.
                        if (tiles[n].moveProgress < 65536) {
                            tiles[n].moveProgress += delta * 260;
                            if (tiles[n].moveProgress >= 65536) {
                                onTileArrived(tiles[n].sprite);
                                tiles[n].moveProgress = 65536;
                            }
                        }
                    } else if (tiles[n].moveProgress > 0) {
                        tiles[n].moveProgress -= delta * 260;
                        if (tiles[n].moveProgress <= 0) {
                            onTileArrived(tiles[n].sprite);
                            tiles[n].moveProgress = 0;
                        }
                    }
                    short moveEase = easeTable[tiles[n].moveProgress >> 9];
                    // Both positions are blended with 8 fraction bits, and >> 8 gives whole
                    // pixels.
                    int tileX = slots[tiles[n].slot].x * (256 - moveEase) + boardX[tiles[n].boardIndex] * moveEase;
                    int tileY = slots[tiles[n].slot].y * (256 - moveEase) + boardY[tiles[n].boardIndex] * moveEase;
                    moveSprite(tiles[n].sprite, tileX >> 8, tileY >> 8);
                }
            }
            // The action buttons stay disabled while tiles are still dropping. Recall needs an
            // empty board and an earlier word.
            boolean tilesSettled = tileAnimator.state == 1;
            setSpriteEnabled(recallButton, tilesSettled && lastWordLength > 0 && placedCount == 0);
            setSpriteEnabled(submitButton, tilesSettled && placedCount > 0);
            setSpriteEnabled(clearButton, tilesSettled && placedCount > 0);
            advanceAnimator(bottomAnimator, delta);
            bottomButtonOffset = controlPanel.height * (256 - easeTable[bottomAnimator.progress << 7 >> 12]) >> 8;
            actionButtonOffset = controlPanel.height * (256 - easeTable[actionAnimator.progress << 7 >> 12]) >> 8;
            setSpriteOffset(hintButton, 0, bottomButtonOffset);
            setSpriteOffset(pauseButton, 0, bottomButtonOffset);
            setSpriteOffset(giveUpButton, 0, bottomButtonOffset);
            setSpriteOffset(recallButton, 0, actionButtonOffset);
            setSpriteOffset(submitButton, 0, actionButtonOffset);
            setSpriteOffset(clearButton, 0, actionButtonOffset);
            updateMessage(delta);
            updateScroll(delta);
        }
        // Transition, game-over and countdown steps run on every frame, including the frame a word
        // is accepted.
        if (!updateTransition(delta, false)) {
            return false;
        }
        if (gameOver) {
            if (leaveRequested) {
                return true;
            }
            return false;
        }
        updateCountdown(delta);
        return false;
    }

    /**
     * Rebuilds the layout only while layoutPending is set. A square screen counts as portrait.
     */
    private static void layoutScreen() {
        if (layoutPending) {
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
            fitPanel(controlPanel, headerPanel, rackPanel);
            fitPanel(listPanel, headerPanel, listFramePanel);
            if (portrait) {
                rackPanel.height = rackPanel.height - 44;
            }
            screenPanel.x = 0;
            screenPanel.y = 0;
            screenPanel.width = screenWidth;
            screenPanel.height = screenHeight;
            // The shift binds last, so this is the midpoint between the header bottom and the
            // control panel top.
            headerDividerY = headerPanel.y + headerPanel.height + controlPanel.y >> 1;
            layoutBottomButtons();
            int buttonRowY = controlPanel.y + 120;
            int hintTop = spriteY(hintButton) - 11;
            boolean roomForRow = false;
            // screenWidth * 80 >> 8 is about 31% of the width, 75 pixels on a 240-wide screen. It
            // must exceed three buttons plus 8 for the centred row to fit.
            if (screenWidth * 80 >> 8 > 3 * spriteWidth(clearButton) + 8) {
                roomForRow = true;
            }
            // When the centred row would reach the hint button and is too narrow, the three
            // buttons go right-aligned one row above the pause button.
            if (buttonRowY >= hintTop && !roomForRow) {
                int right = screenWidth - 6;
                int rowY = spriteY(pauseButton) + 11 - 24;
                placeSprite(submitButton, right, rowY, 34);
                int clearRight = right - (8 + spriteWidth(submitButton));
                placeSprite(clearButton, clearRight, rowY, 34);
                int recallRight = clearRight - (8 + spriteWidth(clearButton));
                placeSprite(recallButton, recallRight, rowY, 34);
            } else {
                int submitWidth = spriteWidth(submitButton);
                buttonRowY -= 11;
                placeSprite(clearButton, (screenWidth - submitWidth >> 1) - 8, buttonRowY, 34);
                placeSprite(recallButton, screenWidth >> 1, buttonRowY, 32);
                placeSprite(submitButton, (screenWidth + submitWidth >> 1) + 8, buttonRowY, 33);
            }
            if (messageVisible && messageText != null) {
                int width = messageWidth;
                String text = messageText;
                // Buttons take 23 pixels. A margin of about 31% of the screen height is kept out
                // of the text area.
                int buttonsHeight = messageButtonCount != 0 ? 23 : 0;
                int margin = screenHeight * 80 >> 8;
                layoutTextBlock(3, text, messagePanel.x + (messagePanel.width >> 1) - (width >> 1),
                        messagePanel.y + (messagePanel.height >> 1) - (messagePanel.height >> 1) - (buttonsHeight >> 1)
                                + (margin >> 1),
                        width, messagePanel.height - buttonsHeight - margin, 5, 5, 12, true);
                int blockWidth = textBlockWidth;
                int blockHeight;
                // The message box is never shorter than 141 pixels.
                if ((blockHeight = textBlockHeight + buttonsHeight) < 141) {
                    blockHeight = 141;
                }
                // message box corners are kept in fixed point (11 fraction bits)
                messageLeft = messagePanel.x + (messagePanel.width >> 1) - (blockWidth >> 1) << 11;
                messageTop = messagePanel.y + (messagePanel.height >> 1) - (blockHeight >> 1) - (buttonsHeight >> 1) << 11;
                messageRight = messageLeft + (blockWidth << 11);
                messageBottom = messageTop + (blockHeight + (buttonsHeight >> 1) << 11);
                messageButtonY = messagePanel.y + (messagePanel.height + blockHeight >> 1) - buttonsHeight;
                messageCenterX = messageLeft + messageRight >> 1;
                messageCenterY = messageTop + messageBottom >> 1;
                // The message animation starts from the box centre.
                messageX = messageFromX = messageCenterX;
                messageY = messageFromY = messageCenterY;
                startMessageAnimation();
            }
        }
    }

    /**
     * Bottom buttons keep a 6 pixel edge margin, and the hint button sits 24 pixels above the
     * give-up button.
     */
    private static void layoutBottomButtons() {
        int bottom = screenHeight - 6;
        placeSprite(giveUpButton, 6, bottom, 33);
        placeSprite(pauseButton, screenWidth - 6, bottom, 34);
        placeSprite(hintButton, 6, bottom - 24, 33);
    }

    /**
     * Starts a round. With newRack false, prefix is kept and filled up to 7 letters, so prefix
     * must not exceed 7. With restore set, the saved round is restored instead of dealt.
     */
    private static void startRound(boolean newRack, String prefix, boolean restore) {
        roundReady = false;
        resetRound();
        if (!newRack) {
            int missing = 7 - prefix.length();
            StringBuffer buffer = new StringBuffer().append(prefix);
            boolean many = false;
            if (missing > 3) {
                many = true;
            }
            setRackLetters(rackLetters = buffer.append(randomLetters(many, missing, missing)).toString());
            refreshScreen(true);
        } else {
            clearBoard();
            if (!restore) {
                dealNewRack(rackLetters = randomLetters(true, 7, 7));
                refreshScreen(true);
            } else {
                restoreRound();
            }
        }
        // Cuts the first frame's step to 1, so the setup time does not advance animations.
        skipFrameTime = true;
    }

    /**
     * Collects every dictionary word that can be spelled from the rack, using each rack letter at
     * most once. With checkFound set, each word's found flag is taken from isWordFound.
     */
    private static void buildWordList(boolean checkFound) {
        loadDictionary();
        String rack = rackLetters;
        String[] found = new String[512];
        int foundCount = 0;
        String word = "";
        int pos = 0;
        int length = dictionary.length;
        // each entry starts with how many letters it shares with the previous word;
        // bytes above 7 are the letters that follow
        int sharedLength = dictionary[pos++] & 0xff;
        int steps = 0;
        scan: do {
            steps++;
            // Progress is shown every 250 entries scanned.
            if (steps % 250 == 0) {
                showProgress(9, 4);
            }
            String remaining = rack;
            if (sharedLength > 0) {
                word = word.substring(0, sharedLength);
            } else {
                word = "";
            }
            while (pos < length && (sharedLength = dictionary[pos++] & 0xff) > 7) {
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
                    int pair = letterIndex(word.charAt(0)) * alphabet.length + letterIndex(word.charAt(1));
                    // A first letter missing from the rack rules out every word starting with it.
                    // The scan jumps to the first indexed pair of a later first letter and stops
                    // if there is none. Building the pair needs words of at least two letters.
                    if (n == 0) {
                        int nextPair;
                        if ((nextPair = pair - pair % alphabet.length + alphabet.length) < alphabet.length * alphabet.length) {
                            do {
                                // dictionaryIndex holds -1 for pairs with no words. After a jump,
                                // the new entry's shared length is applied to the word that
                                // failed, so an indexed entry must not share letters beyond what
                                // that word has.
                                if ((pos = dictionaryIndex[nextPair]) != -1) {
                                    sharedLength = dictionary[pos++] & 0xff;
                                    break check;
                                }
                                nextPair++;
                            } while (nextPair < alphabet.length * alphabet.length);
                        }
                        break scan;
                    }
                    // A missing second letter skips the rest of this two-letter pair. Any later
                    // failure just moves on to the next entry.
                    if (n == 1) {
                        do {
                            pair++;
                            if (pair >= alphabet.length * alphabet.length) {
                                break scan;
                            }
                        } while ((pos = dictionaryIndex[pair]) == -1);
                        sharedLength = dictionary[pos++] & 0xff;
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
        for (int n = 0; n < validWords.length; n++) {
            validWords[n] = validWords[n];
        }
        wordFound = new boolean[validWords.length];
        for (int n = 0; n < wordFound.length; n++) {
            boolean[] flags = wordFound;
            int index = n;
            boolean isFound = false;
            if (checkFound) {
                isFound = isWordFound(validWords[n]);
            }
            flags[index] = isFound;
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
        wordListReady = true;
    }
}
