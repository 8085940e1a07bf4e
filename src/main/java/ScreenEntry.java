/** A screen-stack entry (no members are read). */
class ScreenEntry {
}
