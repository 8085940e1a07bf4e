/** Game state holder (no members are read). */
class GameState {
}
