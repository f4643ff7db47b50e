import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// ─────────────────────────────────────────────────────────────────────────────
// SoundPlayer — wraps a MIDP javax.microedition.media.Player for one audio file
//
// Each instance owns one Player object loaded from the JAR resource "/a{index}".
// The player is NOT pre-realized; prepare() must be called before play.
//
// Format detection from index range:
//   0–99    → MIDI (audio/midi)
//   100–199 → WAV (audio/x-wav)
//   200+    → AMR (audio/amr)
//
// Lifecycle:
//   1. Constructor: load byte array + create Player (no realize/prefetch)
//   2. prepare():  realize() + prefetch() + set VolumeControl level
//   3. playOnce() / playLoop(): setLoopCount + start
//   4. stop(): stops the player
//
// volume is controlled via GameCanvas.volume; 0 means skip entirely (volume!=0 checks in GameCanvas).
// ─────────────────────────────────────────────────────────────────────────────
public final class SoundPlayer {

    // ── Private fields ────────────────────────────────────────────────────────────
    private Player player;
    private byte[] data; // raw audio bytes

    // ── Constructor ───────────────────────────────────────────────────────────────
    // index : file number (e.g. 0 → a0, 1 → a1, 101 → a101)
    public SoundPlayer(int index) {
        try {
            // Load audio bytes from JAR
            InputStream stream = "".getClass().getResourceAsStream("/" + "a" + index);
            // available() is taken as the full resource length for the single readFully.
            this.data = new byte[stream.available()];
            new DataInputStream(stream).readFully(this.data);
            stream.close();

            // Select MIME type based on sound index range
            String mime;
            // For example, index 150 plays as WAV and index 250 as AMR.
            if (index < 100)
                mime = "audio/midi";       // range 0-99
            else if (index < 200)
                mime = "audio/x-wav";      // range 100-199
            else
                mime = "audio/amr";        // range 200+

            // Create (but not realize) the Player from an in-memory stream
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
        } catch (Throwable t) {
            // Failures such as a missing resource leave the constructor unchecked.
            throw rethrow(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // prepare — realize and prefetch the Player so it can start instantly
    //   Also sets the MIDP VolumeControl level to GameCanvas.volume.
    //   Returns false if the player was not created (null field).
    // ─────────────────────────────────────────────────────────────────────────
    public final boolean prepare() {
        try {
            // It returns false only when there is no player; realize or prefetch failures
            // propagate unchecked.
            if (this.player == null) return false;
            this.player.realize();
            this.player.prefetch();

            VolumeControl vc;
            // A player may offer no VolumeControl, and then the level is left as it is. Both
            // scales run from 0 to 100.
            if ((vc = (VolumeControl) this.player.getControl("VolumeControl")) != null)
                vc.setLevel(GameCanvas.volume);
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // stop — stop this player (no-op if player is null)
    // ─────────────────────────────────────────────────────────────────────────
    public final void stop() {
        try {
            if (this.player == null) return;
            this.player.stop();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // playLoop — play with loop count = 10 000 (virtually infinite)
    // ─────────────────────────────────────────────────────────────────────────
    public final boolean playLoop() {
        try {
            // This is a finite count of 10000 loops rather than endless looping.
            this.player.setLoopCount(10000);
            this.player.start();
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // playOnce — play exactly once
    // ─────────────────────────────────────────────────────────────────────────
    public final boolean playOnce() {
        try {
            this.player.setLoopCount(1);
            this.player.start();
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
