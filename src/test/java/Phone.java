import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// ─────────────────────────────────────────────────────────────────────────────
// Phone — the game as Gamelet starts it, on MicroEmulator's headless device
//
// The test thread stands in for GameCanvas.run: frame() paints one frame into
// an off-screen 240x320 image, key() presses a key for one frame. The record
// store is MicroEmulator's in-memory one, kept for the whole test run, so a
// second start() sees what the first one saved.
// ─────────────────────────────────────────────────────────────────────────────
final class Phone {

    /**
     * Static, so the emulator is set up once per JVM and every later Phone shares its in-memory
     * record store.
     */
    private static boolean deviceReady;

    final Gamelet midlet;
    final GameCanvas canvas;
    final GameScreen screen;
    final BattleCanvas table;
    private final Graphics graphics;

    private Phone() throws Exception {
        if (!deviceReady) {
            // Headless keeps its Common private. Reflection reaches it so the device starts with
            // "--rms memory" and opens no window.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common common = (Common) f.get(new Headless());
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            common.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            deviceReady = true;
        }
        graphics = Image.createImage(240, 320).getGraphics();
        // These statics outlive a Phone, so each start clears what an earlier test left.
        GameScreen.frameTick = 0;
        PurchaseScreen.state = 0;
        NetTask.state = 0;
        midlet = new Gamelet();
        canvas = new GameCanvas();
        // GameCanvas keeps its GameScreen private.
        Field f = GameCanvas.class.getDeclaredField("menu");
        f.setAccessible(true);
        screen = (GameScreen) f.get(canvas);
        // Loading-screen frames. restart() paints one more, which reaches the sound prompt (71) on
        // a first start.
        for (int i = 0; i < 22; i++)
            frame();
        table = screen.gameState;
    }

    /** A first start: empty save data, then through the loading screen to the sound prompt (71) */
    static Phone start() throws Exception {
        // The store can be touched only once the emulator exists. Before that, the in-memory store
        // is empty anyway.
        if (deviceReady) {
            try {
                RecordStore.deleteRecordStore("lolimj3d_S_F_v2");
            } catch (RecordStoreException ex) {
                // nothing saved yet
            }
        }
        return restart();
    }

    /** Starts the game again on the save data of the last start */
    static Phone restart() throws Exception {
        Phone phone = new Phone();
        phone.frame();
        return phone;
    }

    /** A first start, on to the main menu with sound off */
    static Phone menu() throws Exception {
        Phone phone = start();
        // Sound off at the prompt (volume 0), then past the title to the main menu (66).
        phone.key(-7);
        phone.key(-5);
        return phone;
    }

    void frame() {
        canvas.paint(graphics);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Presses and releases a key within one frame, then paints one more */
    void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
        frame();
    }

    /** A private field of the game (an instance, or a class for a static field) */
    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the class itself, so a field declared in a superclass
        // isn't found. A static field is read with a null receiver.
        Class c = (owner instanceof Class) ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class c = (owner instanceof Class) ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }

    /** Moves a menu cursor right to `item` and chooses it */
    void choose(int item) {
        // Loops until the cursor equals item, so item must be a value the cursor reaches by moving
        // right.
        while (GameScreen.cursor != item)
            key(-4);
        key(-5);
    }

    /** Reads the story lines (55) through to the screen after them */
    void skipStory() {
        // At most 50 lines. A longer story leaves the screen at 55.
        for (int i = 0; i < 50 && GameScreen.currentScreen == 55; i++)
            key(-7);
    }

    /** A first start, on to the casino map (59) of a new story game */
    static Phone map() throws Exception {
        Phone phone = menu();
        phone.choose(1);
        phone.key(-5);
        phone.skipStory();
        return phone;
    }

    /** From the map, enters casino 0 and starts a match dealt without a chosen fan (32) */
    void casinoMatch() {
        key(-5);
        skipStory();
        key(-6);
        key(-6);
        key(-7);
        // The match screen must show within 200 frames.
        playUntil(200, 32);
    }

    /** Plays on to the moment `seat` is about to draw (32 next, its turn, no tile yet) */
    boolean untilDraw(int seat) throws Exception {
        // Gives up after 5000 steps, each one playUntil(1, -1).
        for (int i = 0; i < 5000; i++) {
            if (SudokuSolver.turn == seat && SudokuSolver.current == 0
                    && ((Integer) get(GameScreen.class, "pendingScreen")).intValue() == 32)
                return true;
            playUntil(1, -1);
        }
        return false;
    }

    /** Gives the local seat a concealed hand, one tile string per suit ("123456789", "", "", "5557") */
    void hand(String... suits) {
        // All four strings are needed. With fewer, suits[suit] throws.
        for (int suit = 0; suit < 4; suit++) {
            table.currentPlayer.bits[suit] = 0L;
            for (int i = 0; i < suits[suit].length(); i++)
                table.currentPlayer.bits[suit] = SudokuSolver.addTile(table.currentPlayer.bits[suit],
                        suits[suit].charAt(i) - '0');
        }
        // Run after the bits are replaced, so the collected tiles match the new hand.
        SudokuSolver.collectTiles(table.currentPlayer.bits);
    }

    /**
     * Plays the local seat as a plain player (discards the drawn tile, passes
     * every call, settles the scores) until one of `screens` shows; false after `maxFrames`.
     */
    boolean playUntil(int maxFrames, int... screens) {
        for (int i = 0; i < maxFrames; i++) {
            // Checked before each step, so a screen already showing returns at once. playUntil(1,
            // -1) matches nothing and plays exactly one step.
            for (int s : screens)
                if (GameScreen.currentScreen == s)
                    return true;
            // The local seat is 1. 51 is the keypad '3' key code.
            if (GameScreen.currentScreen == 32 && SudokuSolver.turn == 1 && SudokuSolver.current > 0
                    && !table.currentPlayer.ready)
                key(51);
            else if (GameScreen.currentScreen == 34 || GameScreen.currentScreen == 24
                    || GameScreen.currentScreen == 44)
                key(-6);
            else if (GameScreen.currentScreen == 38 && GameScreen.frameTick > 8)
                key(-5);
            else
                frame();
        }
        return false;
    }
}
