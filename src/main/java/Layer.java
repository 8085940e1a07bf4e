/** An overlay layer entry (no members are read). */
class Layer {
}
