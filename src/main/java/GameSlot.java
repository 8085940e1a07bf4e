/** One saved game (a slot per mode), in the order the "gamedata" record stores it. */
class GameSlot {
    boolean saved, started;
    int score, levelNumber, moveCount, roundsLeft, bank;
    boolean rackCleared;
    int timeLeft, selectedWord, rackStartTime, day;
    boolean hintUsed;
    int playTime, seed, wordCode;
    /**
     * tiles always has seven entries and positions and values five, while words and extras stay
     * null until sized.
     */
    int[] tiles = new int[7];
    int[] positions = new int[5];
    int[] values = new int[5];
    int tileCount, wordCount;
    int[] words;
    int extraCount;
    int[] extras;
    boolean completed;
}
