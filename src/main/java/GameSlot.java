/** One saved game (a slot per mode), in the order the "gamedata" record stores it. */
class GameSlot {
    boolean saved, started;
    int score, secondaryScore, moveCount, phase, bank;
    boolean itemsDirty;
    int timeLeft, selectedWord, reserve, day;
    boolean hintUsed;
    int drawCount, seed, wordCode;
    int[] tiles = new int[7];
    int[] positions = new int[5];
    int[] values = new int[5];
    int itemTotal, wordCount;
    int[] words;
    int extraCount;
    int[] extras;
    boolean completed;
}
