import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ─────────────────────────────────────────────────────────────────────────────
// SpriteMap — the characters' sprite frames and animation sequences
//
// Entry format (read by load):
//   short          : frame count F
//   F x            : byte part count P, then P x (byte image, byte dx, byte dy)
//   byte           : character count C
//   C x 6 x        : byte length L, then L frame numbers (one sequence per group)
//
// A frame is drawn from its parts; each part is an image of `tiles` placed at
// (dx, dy) from the frame's anchor point (the character's feet).
// `tiles` is the 'd' archive with all 56 images in memory: 0..7 the parts,
// 8 + tier * 6 + frame the six portrait frames of each character.
// ─────────────────────────────────────────────────────────────────────────────
public final class SpriteMap {

    BinImageReader tiles;   // part and portrait images ('d')
    byte[][][] groups;      // [character][group] the frame numbers of a sequence
    private byte[][] parts; // [frame] image, dx, dy of each part

    public final void load(DataInputStream in) throws IOException {
        this.parts = new byte[in.readShort()][];
        for (int f = 0; f < this.parts.length; f++) {
            this.parts[f] = new byte[in.readByte() * 3];
            in.readFully(this.parts[f]);
        }
        this.groups = new byte[in.readByte()][6][];
        for (int c = 0; c < this.groups.length; c++) {
            for (int g = 0; g < 6; g++) {
                this.groups[c][g] = new byte[in.readByte()];
                in.readFully(this.groups[c][g]);
            }
        }
        this.tiles = new BinImageReader('d', 56, 56);
        this.tiles.close();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // drawFrame — draws `frame` with its anchor at (x, y); each part is laid
    //   on a block of the character's colour
    // drawFrameMirrored — the same, flipped left to right around x
    // ─────────────────────────────────────────────────────────────────────────
    public final void drawFrame(int frame, int x, int y, int colour) {
        Graphics g = GameCanvas.graphics;
        byte[] p = this.parts[frame];
        for (int i = 0; i < p.length; i += 3) {
            Image image = this.tiles.getImage(p[i]);
            g.setColor(colour);
            g.fillRect(x + p[i + 1], y + p[i + 2], image.getWidth(), image.getHeight());
            g.drawImage(image, x + p[i + 1], y + p[i + 2], 20);
        }
    }

    public final void drawFrameMirrored(int frame, int x, int y, int colour) {
        Graphics g = GameCanvas.graphics;
        byte[] p = this.parts[frame];
        for (int i = 0; i < p.length; i += 3) {
            Image image = this.tiles.getImage(p[i]);
            int left = x - p[i + 1] - image.getWidth();
            g.setColor(colour);
            g.fillRect(left, y + p[i + 2], image.getWidth(), image.getHeight());
            GameCanvas.drawImageFlipped(image, left, y + p[i + 2], 20);
        }
    }
}
