/** The motion of one rack slot: where it is, where it came from, and the move progress (65536 = moving). */
class Channel {
    /**
     * x and y hold where the slot is now, and the other pairs keep earlier positions.
     */
    int x, y;
    int startX, startY;
    int prevX, prevY;
    int progress;
}
