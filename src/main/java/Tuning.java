// ─────────────────────────────────────────────────────────────────────────────
// Tuning — layout shifts of the landscape (320x240) screens
// ─────────────────────────────────────────────────────────────────────────────
public final class Tuning {

    // y shift of the item description box on the item screen, so that the box
    // (184..254 in portrait) ends inside the 240 pixel high landscape screen
    static final int offset = -20;
}
