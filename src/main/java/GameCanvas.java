import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Canvas driving the game: run() requests a repaint every 70 ms, and paint() shows a loading
 * splash until loading ends, then hands each frame to GameScreen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /** Small system font used throughout the game */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ── Input state ───────────────────────────────────────────────────────────
    /** Key code handled in the current frame */
    public static int lastKey;
    /** Last pressed key (set by keyPressed, cleared once a key is released) */
    public static int pressedKey;
    /** Key released this frame */
    private static int releasedKey;
    /** Frames elapsed since last key press (idle counter) */
    public static int idleFrames;
    // 268435455 = 0x0FFFFFFF  is the "no key" sentinel value

    // ── Sequence management ────────────────────────────────────────────────────
    private static int pendingKey;   // 当前 keyPressed 接收到但尚未在 paint 中消费的按键
    private GameScreen menu;
    private static boolean quit;
    /**
     * It is set to -100 when loading ends; any negative value selects the gameplay branch of
     * paint.
     */
    private int state = 0;           // >= 0 while loading, negative once running

    // ── Drawing ───────────────────────────────────────────────────────────────
    public static Graphics graphics; // current frame's Graphics object
    private Image loadingImage;       // 'l' resource: loading splash image

    // ── Audio ─────────────────────────────────────────────────────────────────
    private static SoundPlayer music; // currently playing SoundPlayer instance
    private static boolean musicPlaying;

    private static boolean musicPaused; // set when the canvas was hidden
    /** 0 = music off, 100 = full volume */
    static int volume = 80;

    // ── RMS / random ──────────────────────────────────────────────────────────
    private static Random random;
    /** Raw 113-byte save buffer */
    private static byte[] saveData;

    public GameCanvas() {
        this.menu        = new GameScreen(this);
        // 268435455 marks "no key" in all four key fields.
        GameCanvas.pendingKey = 268435455; // no key pending
        GameCanvas.pressedKey = 268435455;
        releasedKey    = 268435455;
        lastKey        = 268435455;
        GameCanvas.idleFrames = 0;
        quit           = false;
        GameCanvas.random     = new Random(System.currentTimeMillis());
    }

    /** Ends the game loop */
    public static void requestExit() { quit = true; }

    /** Main game loop thread: fires paint() at ~14 fps (70 ms / frame) */
    public final synchronized void run() {
        try {
            while (!quit) {
                // The deadline is taken before repaint, so the 70 ms period is measured from the
                // start of each frame, not from the end of painting.
                long frameEnd = System.currentTimeMillis() + 70L;
                this.repaint();
                while (frameEnd > System.currentTimeMillis())
                    Thread.yield();
            }
        } catch (Exception ex) {
            // swallow — notifyDestroyed is still called below
        }
        // This is reached both when quit is set and when the loop throws.
        Gamelet.instance.notifyDestroyed();
    }

    // ── Lifecycle callbacks ───────────────────────────────────────────────────

    protected final void showNotify() { }

    protected final void hideNotify() {
        GameCanvas.musicPaused = true;
        // stopMusic clears the reference and the flag. Both are restored so that paint, seeing
        // musicPaused, restarts the same player with playLoop.
        if (GameCanvas.musicPlaying) {
            SoundPlayer saved = GameCanvas.music;
            stopMusic();
            GameCanvas.music     = saved;
            GameCanvas.musicPlaying = true;
        }
    }

    // ── Key events ────────────────────────────────────────────────────────────

    protected final void keyPressed(int keyCode) {
        // pendingKey is consumed by a single frame, while pressedKey is held until a release is
        // seen.
        GameCanvas.pendingKey = keyCode; // 在这一帧还没消费
        GameCanvas.pressedKey = keyCode;
        GameCanvas.idleFrames = 0;
    }

    protected final void keyReleased(int keyCode) {
        GameCanvas.releasedKey = keyCode;
    }

    // ── Paint (called by game loop every ~70 ms) ─────────────────────────────

    public final void paint(Graphics g) {
        GameCanvas.graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setFont(font);

        if (this.state < 0) {
            // ── Normal gameplay state ─────────────────────────────────────────
            this.menu.tick();

            // Resume music if we're in paused mode and volume is on
            if (volume != 0 && music != null && musicPlaying && musicPaused)
                playLoop(music);

            // menu.tick() above still sees the previous frame's key; menu.paint below sees this
            // frame's key.
            lastKey = pendingKey;
            pendingKey = 268435455;
            this.menu.paint(graphics);
            idleFrames++;
            // pressedKey is cleared only on a frame after a release, so a held key stays in it
            // across frames.
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                pressedKey  = 268435455;
            }
            return;
        }

        // ── Loading phase (state >= 0) ─────────────────────────────────────────
        try {
            // The splash is decoded once. A start index of 0 means nothing is buffered, so
            // readImage reads entry 0 straight from the stream.
            if (this.loadingImage == null) {
                // Load the small loading splash from 'l' resource
                BinImageReader bi = new BinImageReader('l', 0, 0);
                this.loadingImage = bi.readImage();
                bi.close();
            }
            fillScreen(0xFFFFFF); // white background
            // Anchor 3 is HCENTER|VCENTER, which centres the image on the 240x320 screen.
            g.drawImage(this.loadingImage, 120, 160, 3);

            // The increment below guarantees that the slow load runs only on the frame where
            // frameTick equals 1.
            if (GameScreen.frameTick == 1) {
                // First loading frame: load game data
                this.menu.loadGame();
                this.menu.initSprites();
            }

            // Show loading screen for ~20 frames (~1.4 s)
            if (++GameScreen.frameTick > 20) {
                GameScreen.requestScreen(71); // request transition to screen 71
                this.loadingImage = null;
                this.state        = -100;      // move to normal game loop
            }
        } catch (Exception ex) { }
        // A loading exception is swallowed and the frame retried on the next paint. Keys pressed
        // during loading are dropped.
        GameCanvas.pendingKey = 268435455;
    }

    // ── Static drawing utilities ──────────────────────────────────────────────

    /** Fill the entire screen with a solid colour */
    public static void fillScreen(int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    /** Draw the entire image at (x, y) with the given transform, anchored TOP|LEFT (20) */
    public static void drawImage(Image img, int x, int y, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
    }

    /** Draw the image flipped horizontally (Sprite.TRANS_MIRROR = 2) */
    public static void drawImageFlipped(Image img, int x, int y, int anchor) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /** Draw the image flipped vertically (Sprite.TRANS_MIRROR_ROT180 = 1) */
    public static void drawImageMirrored(Image img, int x, int y, int anchor) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    }

    // ── Audio playback utilities ──────────────────────────────────────────────

    /** Start music from a SoundPlayer, looping indefinitely. No-op if volume==0 */
    public static void playLoop(SoundPlayer player) {
        // The volume test comes before stopMusic, so with volume 0 a player that is already
        // sounding keeps playing.
        if (volume == 0) return;
        stopMusic();
        if (player == null) return;
        try {
            if (player.prepare()) {
                player.playLoop();
                GameCanvas.music        = player;
                GameCanvas.musicPlaying = true;
                GameCanvas.musicPaused  = false;
            }
        } catch (Exception ex) { /* ignore audio errors */ }
    }

    /** Play a sound effect once. No-op if volume==0 */
    public static void playOnce(SoundPlayer player) {
        if (volume == 0) return;
        stopMusic();
        if (player == null) return;
        try {
            if (player.prepare()) {
                player.playOnce();
                // stopMusic left musicPlaying false, so hideNotify never resumes a one-shot sound.
                GameCanvas.music = player;
            }
        } catch (Exception ex) { /* ignore audio errors */ }
    }

    /** Stop the current music/SFX player */
    public static void stopMusic() {
        if (music != null) {
            try { music.stop(); } catch (Exception ex) { }
            music = null;
        }
        musicPlaying = false;
    }

    // ── Random number utilities ───────────────────────────────────────────────

    /** Return a random integer in [min, max] inclusive */
    public static int randomRange(int min, int max) {
        // max must be at least min. For example, randomRange(3, 5) returns abs % 3 + 3, one of 3,
        // 4 or 5.
        return (Math.abs(GameCanvas.random.nextInt()) % (max - min + 1)) + min;
    }

    /** Return a positive random integer */
    public static int randomInt() {
        return Math.abs(GameCanvas.random.nextInt());
    }

    /** Return a random positive integer ANDed with `mask` (useful for bit extraction) */
    public static int randomBits(int mask) {
        // For example, randomBits(7) returns a value from 0 to 7.
        return Math.abs(GameCanvas.random.nextInt()) & mask;
    }

    // ── Index-wrapping utilities ──────────────────────────────────────────────

    /** Increment idx, wrapping (or capping at max-1) */
    public static int wrapNext(int idx, int max, boolean wrap) {
        // For example, wrapNext(4, 5, true) returns 0 and wrapNext(4, 5, false) returns 4.
        if (++idx >= max) {
            idx = wrap ? 0 : (max - 1);
        }
        return idx;
    }

    /** Decrement idx, wrapping (or capping at 0) */
    public static int wrapPrev(int idx, int max, boolean wrap) {
        if (--idx < 0) {
            idx = wrap ? (max - 1) : 0;
        }
        return idx;
    }

    // ── RMS save / load ───────────────────────────────────────────────────────

    /**
     * Write saveData to record 1 of the "lolimj3d_S_F_v2" record store.
     */
    public static void saveRecord() {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("lolimj3d_S_F_v2", true)) == null)
                return;
            // setRecord needs record 1 to exist, which loadRecord creates on first launch, so
            // loadRecord must run first.
            rs.setRecord(1, saveData, 0, saveData.length);
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
            // rs is null if opening failed; the resulting exception is swallowed here too.
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    /**
     * Load saveData from RMS slot 1.
     * If the store is first-run (no records), allocate 113 zero bytes.
     */
    public static void loadRecord() {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("lolimj3d_S_F_v2", true)) == null)
                return;
            if (rs.getNumRecords() == 0) {
                // First launch: initialise with 113 zero bytes
                GameCanvas.saveData = new byte[113];
                // The first record added to an empty store gets ID 1, matching getRecord(1) and
                // setRecord(1).
                rs.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
            } else {
                GameCanvas.saveData = rs.getRecord(1);
            }
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ex) {
            // unreadable: close the store and go on as on a first launch
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
        // Whatever failed above, saveData is never left null after this.
        if (GameCanvas.saveData == null)
            GameCanvas.saveData = new byte[113];
    }

    // ── Packed access to saveData (113-byte buffer) ──────────────────────────
    //
    // A packed index holds a field's start byte in its high bits
    // (packedIndex >> 4) and the size of one element in bytes in its low
    // 4 bits. Multi-byte values are stored little-endian.
    // ─────────────────────────────────────────────────────────────────────────

    /** Read one byte from saveData at the given packed index */
    public static byte readByte(int packedIndex) {
        int idx;
        // For example, packed index 932 is byte 58 (932 >> 4) with 4-byte elements (932 & 15), and
        // 769 is byte 48 with 1-byte elements.
        if ((idx = packedIndex >> 4) < 113) {
            return GameCanvas.saveData[idx];
        }
        return 0;
    }

    /**
     * Read element `element` of the field at `packedIndex`: a value of
     * (packedIndex & 0x0F) bytes starting at (packedIndex >> 4) + element * size.
     */
    public static int readBits(int packedIndex, int element) {
        int result = 0;
        int wordSize = packedIndex & 0x0F;
        int offset;
        // For example, readBits(769, 2) reads the single byte at 48 + 2 = 50.
        if ((offset = (packedIndex >> 4) + element * wordSize) >= 113) {
            return 0;
        }
        // A field running past byte 112 is cut short, and only the bytes inside the buffer are
        // read.
        for (int shift = 0; offset < 113 && shift < wordSize; ++shift, ++offset) {
            int b = 0xFF & GameCanvas.saveData[offset];
            // With a 4-byte size the top byte reaches the sign bit, so the result can be negative;
            // smaller sizes are unsigned.
            result |= b << (shift << 3); // OR in byte shifted by 8*shift bits
        }
        return result;
    }

    /** Write one raw byte into saveData at the given packed index */
    public static void writeByte(byte val, int packedIndex) {
        int idx;
        if ((idx = packedIndex >> 4) < 113) {
            GameCanvas.saveData[idx] = val;
        }
    }

    /**
     * Write `value` as element `element` of the field at `packedIndex`.
     * Inverse of readBits.
     */
    public static void writeBits(int value, int packedIndex, int element) {
        int wordSize = packedIndex & 0x0F;
        int offset;
        if ((offset = (packedIndex >> 4) + element * wordSize) >= 113) {
            return;
        }
        for (int shift = 0; offset < 113 && shift < wordSize; ++shift, ++offset) {
            // The low byte is written first, and bytes beyond the element size are dropped. For
            // example, writeBits(300, 769, 0) stores 44.
            GameCanvas.saveData[offset] = (byte)(0xFF & value);
            value >>= 8; // shift right by 8 bits to get next byte
        }
    }
}
