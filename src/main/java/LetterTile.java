/** One tile of the rack: its sprite, its rack position and its move onto the board. */
class LetterTile {
    boolean visible;
    boolean selected;
    int timer;
    int spriteId;
    /**
     * rack() in PlayTest places each visible tile's letter at index order, left to right.
     */
    int order;
    int offset;
    int boardIndex;
    int moveProgress;
}
