/** A 0..4096 transition (progress) and its state: 0 off, 1 on, 2 rising, 3 falling. */
class Animator {
    /**
     * PlayTest treats the dealt rack as ready only once tileDropAnim reaches state 1.
     */
    int progress;
    int state;
}
