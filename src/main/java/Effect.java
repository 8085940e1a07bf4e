/** One running screen effect: its parameters and the values it eases between. */
class Effect {
    /**
     * The arrays start null here, so whoever creates the effect must size them.
     */
    int[] params;
    int[] startValues;
    int[] endValues;
    boolean active;
    boolean finished;
}
