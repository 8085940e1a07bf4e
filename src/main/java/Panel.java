/** A screen rectangle. */
class Panel {
    /**
     * A plain rectangle: nothing here keeps width or height non-negative.
     */
    int x, y, width, height;
}
