/** A sprite on the game screen: a frame, a letter tile, a text or icon button. */
class ButtonSlot {
    boolean active;
    int type;
    int state;
    /**
     * The tests take x plus offsetX and y plus offsetY as the sprite's centre and tap there.
     */
    int x, y;
    int offsetX, offsetY;
    /**
     * Half of width and of height bound the press area around that centre.
     */
    int width, height;
    int contentWidth;
    int frame;
    int anchor;
    int altFrame;
    int phase;
    int scale;
    String text;
    boolean highlighted, visible, enabled, pressed, locked;
    int spriteId, linkedId, counter;
    int soundId;
    int glow;
}
