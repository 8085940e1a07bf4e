/** A word the player submitted and its score. */
class Guess {
    /**
     * A plain holder: nothing here checks the word or its score.
     */
    String word;
    int score;
}
