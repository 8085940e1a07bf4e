/** A floating message (toast): text, icon (-1 none), animation progress and hold time. */
class OptionItem {
    boolean active;
    String text;
    int icon;
    int progress;
    int holdTime;
    /**
     * y and width are set by whoever shows the toast, and nothing here computes them.
     */
    int y;
    int width;
}
