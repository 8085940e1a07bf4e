import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most state is static, so every instance shares it, and the two-argument constructor makes the
 * newest one the current instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] tableValues;
    private static int tableIndex;
    // end-of-image chunk marker of a PNG stream
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int cursor;
    private static byte[] resourceBuffer = new byte[169232];
    private static int screenWidth;
    private static int screenHeight;
    private static int frameCount;
    private static boolean paused;
    private static int[] levelData;
    private static boolean loaded;
    private static int stateTimer;
    private static String[] labels = new String[204];
    private static Graphics graphics;
    private static DataOutputStream recordOutput;
    private static boolean finished;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int[] slotValues = new int[5];
    private static int level;
    private static int offsetX;
    private static int offsetY;
    private static int cachedKey;
    private static int[] highScoreData;
    private static String[] highScoreNames;
    private static short[] tileMap = new short[250];
    private static int[] spriteFrames;
    private static int gameMode;
    private static short[] stateTable;
    private static int bonusScore2;
    private static boolean canContinue;
    private static boolean musicOn;
    private static int[] particleStates;
    private static int[] particleTimers;
    private static GameState gameState;
    private static int lastRecordedScore;
    private static boolean scoreValid;
    private static boolean drawPending2;
    private static int pendingCommand;
    private static boolean gameOver;
    private static boolean textDirty;
    private static boolean drawPending;
    private static int animTick;

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet parent) {
        this();

        this.midlet = parent;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static boolean recordHighScore() {
        updateFlags();

        if (gameOver) {
            if (scoreValid && drawPending2) {
                if (findSlot(gameMode, lastRecordedScore) != -1) {
                    bonusScore2 = lastRecordedScore;
                    level = 19;
                    int currentMode = gameMode;

                    particleStates = new int[8];
                    particleTimers = new int[8];

                    for (int i = 0; i < 8; ++i) {
                        particleStates[i] = 0;
                        particleTimers[i] = 3000 + nextRandom() % 20000;
                    }

                    reset();
                    setSelection(0, true);
                    String name = promptText(labels[49], "", 82, 8).toUpperCase();

                    particleTimers = null;
                    particleStates = null;

                    int score = bonusScore2;
                    String newName = name;

                    int mode = currentMode;

                    // Reloads the table only when it is not cached for this mode.
                    if (cachedKey != mode || highScoreData == null) {
                        loadRecord(mode);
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
                            int prevScore = 8;

                            // shift lower entries down one place to make room
                            for (int k = prevScore; k >= i; k--) {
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
                            highScoreNames[i] = newName;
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

                        saveRecord();
                    }

                    pendingCommand = gameMode;
                }
            }

            changeState(16);
            setFlags(false);
            canContinue = false;
            musicOn = false;
            drawPending = true;
            return false;
        }

        // Once gameOver is set it stays set, and game data is saved only in that case.
        if (gameOver |= updateFrame2()) {
            saveGameData(false);
        }

        finished = true;
        return true;
    }

    private static void drawStatusText() {
        if (textDirty) {
            textDirty = false;
            String fullText = labels[25];
            // This drops 2, 1, then 0 trailing characters as animTick goes 0, 1, 2. It needs a
            // label at least two characters long and a non-negative animTick.
            String visibleText = labels[25].substring(0, labels[25].length() - (2 - animTick % 3));

            if (drawPending) {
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

                drawFrame((screenWidth >> 1) - (boxWidth >> 1),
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
