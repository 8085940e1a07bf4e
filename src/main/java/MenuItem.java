/** A menu widget: list row, button, slider or carousel wheel, with its animation values. */
class MenuItem {
    int type, id, index, targetIndex, flags, anchor;
    int x, y, anchorX, anchorY, width, height;
    /**
     * mode, depth, state and stateTime are plain ints with no range enforced here.
     */
    int mode, depth, state, stateTime;
    int velocityX, velocityY;
    int dragStartX, dragStartY;
    String text;
    boolean horizontal, vertical, visible, enabled, redraw, pressed, pinned, solid, focusable;
    /**
     * values and stateTimes start null, so the widget's creator must size them before use.
     */
    int[] values;
    int[] stateTimes;
}
