/*
 * Runs the game's screen state machine. Each frame, paint dispatches on currentScreen to draw that
 * screen and to react to GameCanvas.lastKey. Handlers never switch screens directly: they set
 * pendingScreen, and tick applies it on its next call and resets the shared counters. loadGame
 * must run first, because it creates gameState and reads one resource pack in a fixed order into
 * character, casino-seat, map-animation and text tables; initSprites then hands images to
 * gameState and creates the sounds. Campaign progress (money, wins, unlocks, owned seats, item
 * counts) lives in fields and is copied to and from GameCanvas record bits at fixed offsets. Round
 * rules and table drawing are delegated to BattleCanvas and SudokuSolver.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Navigation state (screen ids, cursor, counters, sounds and the yes/no highlight) is static and
 * shared by every screen, while loaded tables and campaign progress are per instance.
 */
public final class GameScreen {

    /**
     * Screen id that paint draws; outside the constructor it changes only in tick, which copies it
     * from pendingScreen.
     */
    static int currentScreen;
    /**
     * Next screen requested by a handler, or -1 for none. It is consumed on the next tick, so a
     * switch requested during paint takes effect only after the current frame has finished
     * drawing.
     */
    private static int pendingScreen = -1;
    /**
     * Screen shown before the current one. Back keys on screens 23, 25/67, 30, 31 and 68 return to
     * it, and the options screen rotates keys only when reached from screen 29.
     */
    static int lastScreen = -1;
    /**
     * Per-screen step value reset to 0 on each switch. Meanings differ: zoom phase on 22, top
     * visible row on 23 and 49, rank being tested on 42, animation stage on 50 (0 means picker),
     * blink counter on 59 and 64, scroll offset on 44, and screen 54 sets it to -99 on entry.
     */
    static int subStep;
    /**
     * Per-screen frame counter reset to 0 on each switch, except screen 45, which starts it at 240
     * or 320. Each screen wraps it with its own mask or modulus.
     */
    static int frameTick;
    /**
     * Shared menu cursor whose range depends on the screen. On screen 23 a value of 256 or more
     * means the example panel is open for entry cursor & 0xFF. On 50 it holds a tile code suit <<
     * 4 | rank.
     */
    static int cursor;
    /**
     * Round, player and table state, plus the images loaded in loadGame; created at the start of
     * loadGame, so every other method needs loadGame to have run.
     */
    BattleCanvas gameState;
    /**
     * Counter from 0 to 15, advanced once per normal paint.
     */
    private static int blinkPhase = 0;
    /**
     * Which yes/no button is highlighted: when true, the confirm key in drawYesNo returns -6 (the
     * left button); any direction key flips it. showMessage resets it to true.
     */
    private static boolean useAltArt = true;
    private TextLines helpText;
    /**
     * Help page being shown, from 0 to pageCount - 1.
     */
    private int pageIndex;
    /**
     * Number of 15-line help pages, rounded up in loadGame.
     */
    private int pageCount;
    private int textLength;
    /**
     * Four lines per entry: entry n uses line n << 2 as its list label, the next line as the
     * scrolling description and the one after as the example pattern read by drawExample.
     */
    public TextLines fanTexts;
    /**
     * Reader for the 's' image set; most screen art is fetched from it by index.
     */
    private BinImageReader imageSet;
    /**
     * Reader for the 'b' image set; holds full-screen backgrounds, such as index 1 on screens 64
     * and 66 and index 2 under the seat map.
     */
    private BinImageReader uiImages;
    /**
     * Game mode chosen on screen 66 (1 or 2) and reset to 0 on entering 66. Mode 2 routes round
     * ends and the in-round menu to the seat map instead of the main menu.
     */
    public int mode;
    private static SoundPlayer sfxStart;
    private static SoundPlayer sfxMove;
    /**
     * Sound players created in initSprites; each wraps the numeric sound id passed to its
     * constructor.
     */
    static SoundPlayer sfxAlt;
    static SoundPlayer sfxDiscard;
    private static SoundPlayer sfxConfirm;
    private static SoundPlayer sfxDeny;
    /**
     * Five players per array, with ids 110 to 114 and 120 to 124.
     */
    static SoundPlayer[] sfxSelfCall;
    static SoundPlayer[] sfxOtherCall;
    /**
     * Random drift for drawBackground, chosen on each screen switch from -4 to 4.
     */
    private int shakeX;
    /**
     * Derived as 4 - |shakeX|, so it lies between 0 and 4; for example shakeX = -3 gives shakeY =
     * 1.
     */
    private int shakeY;
    /**
     * Frame count that drawBackground multiplies by the drift to scroll its tiles.
     */
    private int tickCount;
    /**
     * Bit i marks condition i of the current seat: newly met after scoring, or the single
     * condition picked on screen 53.
     */
    private int selectedMask;
    /**
     * -1 when nothing was won. After scoring it is either a cash amount of 1000 or more, or an
     * item index from 0 to 6; drawReward tells them apart with < 10.
     */
    private int prizeLevel;
    /**
     * Base sprite frame for each of the 8 characters; drawStory adds cardSuitsA or cardSuitsB to
     * it to animate talking.
     */
    private byte[] cardFaces;
    private byte[] cardSuitsA;
    private byte[] cardSuitsB;
    /**
     * Per-character pixel offsets added to the side positions on screen 22.
     */
    public byte[] cardOffsetX;
    public byte[] cardOffsetY;
    /**
     * Per-character values drawn as 13-pixel icons on the detail panels; a value of 1 selects the
     * first icon column. drawItemUse also uses costC as the chance out of 10 that an item is
     * caught.
     */
    private byte[] costA;
    private byte[] costB;
    private byte[] costC;
    private byte[] costD;
    /**
     * Per-character value passed as the last argument of drawFrameMirrored and drawFrame on screen
     * 22.
     */
    public int[] cardScores;
    public int[] cardColors;
    /**
     * Number of characters that can be browsed on screen 22. Loaded from record byte 1313 with a
     * floor of 3, and raised once every condition of a casino is cleared.
     */
    private int maxLevel = 7;
    /**
     * Character indices for the three positions on screen 22 (right, left, centre); passed to
     * initRound in that order.
     */
    private byte slotA;
    private byte slotB;
    private byte slotC;
    /**
     * -1 while choosing a position on screen 22; otherwise the character index being previewed for
     * the position under the cursor.
     */
    private int hoverIndex = -1;
    private boolean pendingRefresh = false;
    public int lastResult = 0;
    private int lastPlayed = 0;
    /**
     * Campaign cash; saved at record offset 1396. A nonzero saved value is also how screen 69
     * decides that a save exists.
     */
    private int money;
    /**
     * Progress values saved and restored through saveProgress and screen 69 at record offsets
     * 1332, 1524, 1588 and 1460.
     */
    private int savedWins;
    /**
     * Five bits per unlock group: bits g*5 to g*5+4 mark the conditions cleared in group g. A
     * group is complete when all five bits are set (0x1F).
     */
    private int savedUnlocks;
    /**
     * Bit s is set once seat s has been entered, so its intro story plays only on the first visit.
     */
    private int savedOwned;
    /**
     * One 4-bit count per item, with item i in bits 4i to 4i+3. Buying stops at 9, and each use
     * subtracts 1 << (i << 2).
     */
    private int savedSkills;
    /**
     * Item uses left in the current round. The in-round menu refuses items once it reaches 0, and
     * each successful use decrements it.
     */
    byte charms;
    /**
     * Six casino seats on the map; coordinates are relative to the map origin (47, 49).
     */
    private short[] seatX;
    private short[] seatY;
    private byte[] seatTier;
    /**
     * Entry and table stakes, read as thousands: the required cash and starting chips are
     * seatStakeA * 1000 and seatStakeB * 1000.
     */
    private byte[] seatStakeA;
    private byte[] seatStakeB;
    private byte[] seatCap;
    /**
     * Story ids played on first entry (seatWin) and on clearing the seat or leaving the shop
     * (seatBonus).
     */
    private byte[] seatWin;
    private byte[] seatBonus;
    /**
     * Five condition bytes per seat, at seat * 5 + i. A negative value -n asks for a winning score
     * of at least n; a positive value asks for that list entry to appear in the winning hand.
     */
    private byte[] seatOdds;
    /**
     * Story table indexed by story id: linkA gives the number of lines and linkB the first line,
     * which indexes both storyLines and pathData.
     */
    private int linkCount;
    private byte[] linkA;
    private byte[] linkB;
    private int pathCount;
    /**
     * One byte per story line giving the speaking character, or a negative value for no portrait.
     */
    private byte[] pathData;
    /**
     * Static map decorations. arcKind picks image 3 + kind and is rewritten over time by the tree
     * rules; arcFlag nonzero draws the image flipped.
     */
    private int arcCount;
    private byte[] arcKind;
    private byte[] arcFlag;
    private short[] arcX;
    private short[] arcY;
    private int animTick;
    /**
     * Rewrite rules that turn kind treeKeyA into treeKeyB. A treeKind of 0 applies to track tiles
     * when a track restarts; a positive treeKind applies to decorations every treeKind ticks.
     */
    private int treeCount;
    private byte[] treeKeyA;
    private byte[] treeKeyB;
    private byte[] treeKind;
    /**
     * Sprites moving along the path points. Track i covers points trackStart[i] to trackStart[i] +
     * trackLen[i] - 1, and trackStep frames are spent between two points.
     */
    private int trackCount;
    private byte[] trackStep;
    private byte[] trackLen;
    /**
     * Current progress of each track in frames. Negative values are a countdown before the track
     * starts moving again.
     */
    private byte[] trackPos;
    private short[] trackStart;
    /**
     * Shared path points used by all tracks. pathTile picks image 3 + tile and can be rewritten by
     * kind-0 rules; pathFlag nonzero draws it flipped.
     */
    private int pathLength;
    private byte[] pathTile;
    private byte[] pathFlag;
    private short[] pathX;
    private short[] pathY;
    /**
     * Position of the floating sprite that drifts left across the map and reappears off the right
     * edge.
     */
    private int floatX;
    private int floatY;
    /**
     * Selected seat, from 0 to 5, laid out as three rows of two: the low bit picks the column and
     * the value >> 1 picks the row.
     */
    private int seatCursor;
    private TextLines itemTexts;
    /**
     * Bit i marks item i as usable in the current situation; set by the in-round menu before
     * opening screen 48.
     */
    public int usableItems;
    /**
     * Item index selected on screen 48 and used by the following item screens (58, 54, 50).
     */
    private int seatIndex;
    /**
     * Target choice on screen 54, from 0 to 2. After confirming it holds the chosen seat index (0,
     * 2 or 3) for screens 50, 51 and 52.
     */
    private int selectedSlot;
    /**
     * For the tile picker on screen 50: reachMaskLow holds the tile codes offered, and
     * reachMaskHigh holds those that actually exist at the source (wall or target hand). A pick
     * outside reachMaskHigh fails.
     */
    private long reachMaskLow;
    private long reachMaskHigh;
    /**
     * Text, return screen and layout of the current message. A negative code means the caller
     * draws the message itself and handles the keys.
     */
    private String message;
    private int messageCode;
    private int messageMode;
    private TextLines storyLines;
    /**
     * Story playback state: story id, line index within the story, first wrapped row shown, and
     * the screen to open when the story ends.
     */
    private int cursorSeat;
    private int cursorIndex;
    private int cursorOffset;
    private int cursorResult;
    /**
     * Bit t set for each tile code t still in the wall; built when screen 42 opens.
     */
    private long tryMask;
    /**
     * Best score found by drawWinSearch and the tile that gives it; -1 marks a search the player
     * gave up on.
     */
    public int winScore;
    private int pickedIndex;
    /**
     * Purchase overlay; while PurchaseScreen.state > 0 it replaces all normal drawing.
     */
    public PurchaseScreen scenes;

    /**
     * The owner is not stored. With currentScreen at -1 and no pending request, nothing is drawn
     * until some code calls requestScreen.
     */
    public GameScreen(final GameCanvas owner) {
        currentScreen = -1;
    }

    /**
     * Streams are consumed strictly in sequence from one 'r' pack, so every read must stay in
     * exactly this order and with these sizes. Counts are read from the data without checks, and a
     * short stream ends the load with the IOException.
     */
    public final void loadGame() throws IOException {
        this.gameState = new BattleCanvas(this);
        // The record must be loaded before the readByte calls below take saved settings from it.
        GameCanvas.loadRecord();
        this.scenes = new PurchaseScreen(this);
        // Floor of 3 keeps the first three characters selectable on a fresh record.
        this.maxLevel = Math.max(3, GameCanvas.readByte(1313));
        BattleCanvas.mirrored = (GameCanvas.readByte(1281) != 0);
        this.gameState.tickCounter = GameCanvas.readByte(1297);
        // All later data, including the scene, renderer, images, tables and texts, comes from this
        // one reader, which is closed only at the end.
        final BinImageReader reader = new BinImageReader('r', 0, 0);
        this.scenes.load(reader);
        this.gameState.renderer = new SpriteMap();
        this.gameState.renderer.load(reader.nextStream());
        this.gameState.numberImage = reader.readImage();
        this.gameState.tileImage = reader.readImage();
        this.gameState.counterImage = reader.readImage();
        this.gameState.slotImage = reader.readImage();
        this.gameState.gridImage = reader.readImage();
        this.gameState.fontImage = reader.readImage();
        this.gameState.titleImage = reader.readImage();
        this.gameState.digitFont = reader.readImage();
        // The shared rule table must be loaded before any SudokuSolver call that reads table, such
        // as the fan values shown on screens 23, 44 and 49.
        SudokuSolver.loadTable(reader.nextStream());
        this.gameState.readTables(reader.nextStream());
        DataInputStream in = reader.nextStream();
        this.cardFaces = new byte[8];
        this.cardSuitsA = new byte[8];
        this.cardSuitsB = new byte[8];
        this.cardScores = new int[8];
        this.cardColors = new int[8];
        this.cardOffsetX = new byte[8];
        this.cardOffsetY = new byte[8];
        this.costA = new byte[8];
        this.costB = new byte[8];
        this.costC = new byte[8];
        this.costD = new byte[8];
        // Each character record is 17 bytes: three bytes, two ints, then six bytes, in exactly
        // this field order.
        for (int i = 0; i < 8; ++i) {
            this.cardFaces[i] = in.readByte();
            this.cardSuitsA[i] = in.readByte();
            this.cardSuitsB[i] = in.readByte();
            this.cardScores[i] = in.readInt();
            this.cardColors[i] = in.readInt();
            this.cardOffsetX[i] = in.readByte();
            this.cardOffsetY[i] = in.readByte();
            this.costA[i] = in.readByte();
            this.costB[i] = in.readByte();
            this.costC[i] = in.readByte();
            this.costD[i] = in.readByte();
        }
        this.helpText = new TextLines(reader.nextStream());
        // Ceiling division: for example, 31 help lines give 31 / 15 = 2 full pages, and the
        // remainder 1 adds a third.
        this.pageCount = (this.textLength = this.helpText.lineCount) / 15;
        if (this.textLength % 15 != 0) {
            ++this.pageCount;
        }
        this.fanTexts = new TextLines(reader.nextStream());
        this.storyLines = new TextLines(reader.nextStream());
        in = reader.nextStream();
        this.seatX = new short[6];
        this.seatY = new short[6];
        this.seatTier = new byte[6];
        this.seatStakeA = new byte[6];
        this.seatStakeB = new byte[6];
        this.seatCap = new byte[6];
        this.seatWin = new byte[6];
        this.seatBonus = new byte[6];
        this.seatOdds = new byte[30];
        int j = 0;
        // Each seat record is 10 bytes: x and y as shorts, then tier, two stakes, cap, win story
        // and bonus story as bytes.
        while (j < 6) {
            this.seatX[j] = in.readShort();
            this.seatY[j] = in.readShort();
            this.seatTier[j] = in.readByte();
            this.seatStakeA[j] = in.readByte();
            this.seatStakeB[j] = in.readByte();
            this.seatCap[j] = in.readByte();
            this.seatWin[j] = in.readByte();
            this.seatBonus[j] = in.readByte();
            ++j;
        }
        // The 30 condition bytes (5 per seat) follow all six seat records in one block.
        in.readFully(this.seatOdds);
        // Counts are single signed bytes, so the data must keep them below 128 or the array
        // allocation fails on a negative size.
        this.linkCount = in.readByte();
        this.pathCount = in.readByte();
        this.linkA = new byte[this.linkCount];
        this.linkB = new byte[this.linkCount];
        this.pathData = new byte[this.pathCount];
        for (j = 0; j < this.linkCount; ++j) {
            this.linkA[j] = in.readByte();
            this.linkB[j] = in.readByte();
        }
        in.readFully(this.pathData);
        this.arcCount = in.readByte();
        this.arcKind = new byte[this.arcCount];
        this.arcFlag = new byte[this.arcCount];
        this.arcX = new short[this.arcCount];
        this.arcY = new short[this.arcCount];
        // Decoration records store kind, x, y, flag in that order, which differs from the order
        // the fields are declared in.
        for (j = 0; j < this.arcCount; ++j) {
            this.arcKind[j] = in.readByte();
            this.arcX[j] = in.readShort();
            this.arcY[j] = in.readShort();
            this.arcFlag[j] = in.readByte();
        }
        this.treeCount = in.readByte();
        this.treeKeyA = new byte[this.treeCount];
        this.treeKeyB = new byte[this.treeCount];
        this.treeKind = new byte[this.treeCount];
        for (j = 0; j < this.treeCount; ++j) {
            this.treeKeyA[j] = in.readByte();
            this.treeKeyB[j] = in.readByte();
            this.treeKind[j] = in.readByte();
        }
        // The track count is a byte but the number of path points is a short, so the path can be
        // longer than 127 points.
        this.trackCount = in.readByte();
        this.pathLength = in.readShort();
        this.trackLen = new byte[this.trackCount];
        this.trackStep = new byte[this.trackCount];
        this.trackPos = new byte[this.trackCount];
        this.trackStart = new short[this.trackCount];
        this.pathTile = new byte[this.pathLength];
        this.pathFlag = new byte[this.pathLength];
        this.pathX = new short[this.pathLength];
        this.pathY = new short[this.pathLength];
        // Only step, length and start are read. trackPos stays at the zero it gets from
        // allocation, so every track starts at its first point.
        for (j = 0; j < this.trackCount; ++j) {
            this.trackStep[j] = in.readByte();
            this.trackLen[j] = in.readByte();
            this.trackStart[j] = in.readShort();
        }
        for (j = 0; j < this.pathLength; ++j) {
            this.pathTile[j] = in.readByte();
            this.pathX[j] = in.readShort();
            this.pathY[j] = in.readShort();
            this.pathFlag[j] = in.readByte();
        }
        // The remaining streams, in order: battle payload, chat lines and item texts (two lines
        // per item, name then description).
        this.gameState.readPayload(reader.nextStream());
        this.gameState.chatLines = new TextLines(reader.nextStream());
        this.itemTexts = new TextLines(reader.nextStream());
        reader.close();
    }

    /**
     * Must run after loadGame, because it stores the readers into gameState. Each image reader is
     * closed right after construction, and screens later fetch images from it by index through
     * getImage.
     */
    public final void initSprites() throws IOException {
        (this.gameState.spriteSheetAux = new BinImageReader('d', 0, 0)).close();
        (this.imageSet = new BinImageReader('s', 127, 31)).close();
        this.gameState.spriteSheet = this.imageSet;
        (this.uiImages = new BinImageReader('b', 5, 2)).close();
        this.gameState.spriteSheetMain = this.uiImages;
        // Sounds are built once and kept in static fields, so every screen plays the same
        // instances.
        GameScreen.sfxStart = new SoundPlayer(0);
        GameScreen.sfxMove = new SoundPlayer(1);
        GameScreen.sfxAlt = new SoundPlayer(3);
        GameScreen.sfxDiscard = new SoundPlayer(104);
        GameScreen.sfxConfirm = new SoundPlayer(5);
        GameScreen.sfxDeny = new SoundPlayer(6);
        GameScreen.sfxSelfCall = new SoundPlayer[5];
        GameScreen.sfxOtherCall = new SoundPlayer[5];
        for (int i = 0; i < 5; ++i) {
            GameScreen.sfxSelfCall[i] = new SoundPlayer(i + 110);
            GameScreen.sfxOtherCall[i] = new SoundPlayer(i + 120);
        }
    }

    /**
     * Applies a requested screen switch at most once per call and returns at once when none is
     * pending. It records the previous screen, clears the shared counters, picks a new background
     * drift, then does the entry setup the new screen needs.
     */
    public final void tick() {
        if (GameScreen.pendingScreen < 0) {
            return;
        }
        GameScreen.lastScreen = GameScreen.currentScreen;
        GameScreen.currentScreen = GameScreen.pendingScreen;
        GameScreen.pendingScreen = -1;
        GameScreen.subStep = 0;
        GameScreen.frameTick = 0;
        // A new drift direction on every switch makes each screen's background scroll a different
        // way.
        this.shakeX = GameCanvas.randomRange(-4, 4);
        this.shakeY = 4 - Math.abs(this.shakeX);
        switch (GameScreen.currentScreen) {
            case 0:
                return;
            case 18:
                GameScreen.cursor = 0;
                return;
            case 22:
                // Screen 22 starts with characters 0, 1 and 2 in the three positions and no
                // preview open.
                this.slotA = 0;
                this.slotB = 1;
                this.slotC = 2;
                this.hoverIndex = -1;
                this.uiImages.resetCache();
                this.imageSet.resetCache();
                GameScreen.cursor = 0;
                return;
            case 23:
                GameScreen.cursor = 0;
                return;
            case 25:
            case 67:
                GameScreen.cursor = 0;
                return;
            case 29:
                GameScreen.cursor = 0;
                return;
            case 30:
            case 31:
                this.uiImages.resetCache();
                this.imageSet.resetCache();
                return;
            case 32:
                return;
            case 33:
                this.imageSet.resetCache();
                // Screen 33 starts with cursor -2 and an empty SudokuSolver tile count.
                GameScreen.cursor = -2;
                SudokuSolver.tileCount = 0;
                return;
            case 34:
                GameScreen.cursor = 0;
                // Steps back from 0 with wrapping until it lands on an entry whose bit is set in
                // actionFlags. At least one of the low five bits must be set, or the loop never
                // ends.
                do {
                    GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 5, true);
                } while ((1 << GameScreen.cursor & this.gameState.actionFlags) == 0x0);
                return;
            case 36:
                GameScreen.cursor = 0;
                // Same search over the eight bits of legalMask, which must have at least one of
                // them set.
                do {
                    GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 8, true);
                } while ((this.gameState.legalMask & 1 << GameScreen.cursor) == 0x0);
                return;
            case 37:
                GameScreen.cursor = 0;
                // Same search over 63 bits of comboMask using long shifts; it needs at least one
                // set bit below 63.
                do {
                    GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 63, true);
                } while ((this.gameState.comboMask & 1L << GameScreen.cursor) == 0x0L);
                return;
            case 39:
                GameScreen.cursor = 0;
                return;
            case 42:
                // Collects every tile code from deck[readPos] to deck[writePos] inclusive, so
                // drawWinSearch only tests tiles still in the wall.
                this.tryMask = 0L;
                for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; ++i) {
                    this.tryMask |= 1L << SudokuSolver.deck[i];
                }
                this.winScore = 0;
                this.pickedIndex = 0;
                GameScreen.cursor = 0;
                break;
            case 43:
                return;
            case 44:
                return;
            case 45:
                // The counter starts at the screen width (320 in the landscape layout, 240
                // otherwise).
                if (BattleCanvas.mirrored) {
                    GameScreen.frameTick = 240;
                    return;
                }
                GameScreen.frameTick = 320;
                return;
            case 48:
                this.seatIndex = 0;
                GameScreen.cursor = 0;
                this.messageCode = 0;
                return;
            case 49:
                this.imageSet.resetCache();
                GameScreen.cursor = 0;
                return;
            case 53:
                // Clears the condition choice, then falls through to reset the cursor like screens
                // 60 and 62.
                this.selectedMask = 0;
                // falls through
            case 60:
            case 62:
                GameScreen.cursor = 0;
                return;
            case 54:
                GameScreen.cursor = 0;
                this.selectedSlot = 0;
                // -99 keeps subStep away from the item indices that drawTargetSelect later stores
                // in it.
                GameScreen.subStep = -99;
                return;
            case 59:
                this.uiImages.resetCache();
                return;
            case 61:
                this.seatIndex = 0;
                GameScreen.cursor = 0;
                this.messageCode = 0;
                return;
            case 64:
                // The title screen starts looping sfxStart; screen 66 stops the music again on
                // entry.
                GameCanvas.playLoop(GameScreen.sfxStart);
                return;
            case 65:
                return;
            case 66:
                GameCanvas.stopMusic();
                this.uiImages.resetCache();
                this.imageSet.resetCache();
                // Entering the main menu clears the mode, so a later mode choice always sets it
                // fresh.
                this.mode = 0;
                GameScreen.cursor = 0;
                return;
            case 68:
                this.pageIndex = 0;
                return;
            case 69:
                this.uiImages.resetCache();
                GameScreen.cursor = 0;
                // Saved money at offset 1396 is the save marker. When present, the cursor starts
                // on the second entry, which the nibble table 2166 on screen 69 maps to choice 7,
                // the load branch.
                if (GameCanvas.readBits(1396, 0) > 0) {
                    GameScreen.cursor = 1;
                    return;
                }
                break;
            case 74:
                GameScreen.cursor = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Only records the request; the switch happens on the next tick, and a later call before then
     * overrides it.
     */
    public static void requestScreen(final int screen) {
        GameScreen.pendingScreen = screen;
    }

    /**
     * Draws the soft-key plate at the bottom left and a 26x13 label taken from row label of image
     * 97; for example, label 3 reads rows 39 to 51.
     */
    private static void drawLeftSoftKey(final BinImageReader images, final int label) {
        GameCanvas.graphics.drawImage(images.getImage(96), 0, 299, 20);
        drawClipped(images.getImage(97), 5, 304, 0, label * 13, 26, 13);
    }

    /**
     * Right-hand version: the same plate flipped at x 196 and the label at x 209.
     */
    private static void drawRightSoftKey(final BinImageReader images, final int label) {
        GameCanvas.drawImageFlipped(images.getImage(96), 196, 299, 20);
        drawClipped(images.getImage(97), 209, 304, 0, label * 13, 26, 13);
    }

    /**
     * Single soft key that follows the layout: bottom right of the 320x240 landscape buffer when
     * mirrored, otherwise bottom left of the portrait screen.
     */
    public static void drawSoftKey(final BinImageReader images, final int label) {
        if (BattleCanvas.mirrored) {
            GameCanvas.drawImageFlipped(images.getImage(96), 276, 219, 20);
            drawClipped(images.getImage(97), 289, 224, 0, label * 13, 26, 13);
            return;
        }
        GameCanvas.graphics.drawImage(images.getImage(96), 0, 299, 20);
        drawClipped(images.getImage(97), 5, 304, 0, label * 13, 26, 13);
    }

    // Returns -6 for the left choice, -7 for the right one, 268435455 while undecided.
    private static int drawYesNo(final BinImageReader images, final int leftLabel, final int rightLabel, final boolean wide) {
        // Buttons sit at a quarter and three quarters of the width. Portrait gives x 60 and 180 at
        // y 220; wide gives x 80 and 240 at y 180.
        int width = 240;
        int y = 120;
        if (wide) {
            width = 320;
            y = 80;
        }
        y += 100;
        // Images 124 and 125 swap places with useAltArt, so the highlighted button always shows
        // the same image.
        GameCanvas.graphics.drawImage(images.getImage(GameScreen.useAltArt ? 125 : 124), width >> 2, y, 17);
        GameCanvas.graphics.drawImage(images.getImage(GameScreen.useAltArt ? 124 : 125), width - (width >> 2), y, 17);
        y += 4;
        drawClipped(images.getImage(97), -13 + (width >> 2), y, 0, leftLabel * 13, 26, 13);
        drawClipped(images.getImage(97), width - 13 - (width >> 2), y, 0, rightLabel * 13, 26, 13);
        // Soft keys answer directly; the 5 key (53) and -5 answer with the highlighted side;
        // direction keys and 2, 4, 6, 8 only move the highlight and return the undecided value.
        switch (GameCanvas.lastKey) {
            case -7:
            case -6:
                return GameCanvas.lastKey;
            case -5:
            case 53:
                if (GameScreen.useAltArt) {
                    return -6;
                }
                return -7;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                GameScreen.useAltArt = !GameScreen.useAltArt;
                break;
            default:
                break;
        }
        return 268435455;
    }

    /**
     * Anchor 20 (TOP | LEFT) places the text from the left edge of the bottom bar.
     */
    public static void drawLeftLabel(final String s, final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(s, 6, 301, 20);
    }

    /**
     * Anchor 24 (TOP | RIGHT) makes x 234 the right end of the text.
     */
    public static void drawRightLabel(final String s, final int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(s, 234, 301, 24);
    }

    public final void paint(Graphics graphics) {
        // While the purchase overlay is active it owns the whole frame: no screen handler runs and
        // no key is handled here.
        if (PurchaseScreen.state > 0) {
            this.scenes.draw(graphics);
            return;
        }
        GameScreen.blinkPhase = (++GameScreen.blinkPhase & 0xF);
        // The bit mask marks the screens that use the landscape back buffer when mirrored.
        if (BattleCanvas.mirrored && GameScreen.currentScreen < 64 && (1L << GameScreen.currentScreen & 0x455FFBFFE30003F8L) > 0L) {
            // Keeps the real graphics in otherGraphics and points both the local variable and
            // GameCanvas.graphics at the landscape back buffer. The block at the end of paint
            // restores them and copies the buffer to the screen.
            this.gameState.otherGraphics = GameCanvas.graphics;
            graphics = (GameCanvas.graphics = this.gameState.backGraphics);
        }
        screens: switch (GameScreen.currentScreen) {
            // Character choice for the three positions. Without a preview, a bouncing marker shows
            // the position under the cursor. With one, subStep 0 to 2 plays three zoom frames, one
            // per paint, and then the detail panel lets the player cycle characters.
            case 22: {
                this.gameState.drawLeftLayout(graphics, false, false);
                // The centre character is drawn normally, the right-hand one mirrored, and the
                // left-hand one normally; offsets shift the side characters toward the edges.
                this.gameState.renderer.drawFrame(this.cardFaces[this.slotC], 120, 160, this.cardColors[this.slotC]);
                this.gameState.renderer.drawFrameMirrored(this.cardFaces[this.slotA], 212 - this.cardOffsetX[this.slotA], 190 + this.cardOffsetY[this.slotA], this.cardScores[this.slotA]);
                this.gameState.renderer.drawFrame(this.cardFaces[this.slotB], 27 + this.cardOffsetX[this.slotB], 190 + this.cardOffsetY[this.slotB], this.cardScores[this.slotB]);
                graphics.drawImage(this.imageSet.getImage(93), 120, 158, 17);
                graphics.drawImage(this.imageSet.getImage(93), 210, 200, 17);
                graphics.drawImage(this.imageSet.getImage(93), 30, 200, 17);
                // Name labels are 13-pixel rows of image 92, so the character index picks the row.
                drawClipped(this.imageSet.getImage(92), 197, 205, 0, 13 * this.slotA, 27, 13);
                drawClipped(this.imageSet.getImage(92), 17, 205, 0, 13 * this.slotB, 27, 13);
                drawClipped(this.imageSet.getImage(92), 107, 163, 0, 13 * this.slotC, 27, 13);
                int markerX = 0;
                int markerY = 0;
                byte selected = 0;
                // Cursor 0, 1 and 2 are the right, left and centre positions. Their marker anchors
                // match the character positions drawn above.
                switch (GameScreen.cursor) {
                    case 0: {
                        markerX = 212;
                        markerY = 190;
                        selected = this.slotA;
                        break;
                    }
                    case 1: {
                        markerX = 27;
                        markerY = 190;
                        selected = this.slotB;
                        break;
                    }
                    case 2: {
                        markerX = 120;
                        markerY = 160;
                        selected = this.slotC;
                        break;
                    }
                }
                if (this.hoverIndex >= 0) {
                    // A 12-frame loop; frameTick >> 1 picks one of 6 animation frames, and the
                    // character's first frame is tiles image 8 + index * 6.
                    GameScreen.frameTick = ++GameScreen.frameTick % 12;
                    if (GameScreen.subStep <= 2) {
                        switch (GameScreen.subStep) {
                            case 0: {
                                graphics.drawImage(this.imageSet.getImage(40), markerX, markerY - 25, 3);
                                break;
                            }
                            case 1: {
                                // Middle zoom frame placed halfway between the marker and the
                                // centre; for cursor 0 that is ((212 + 120) >> 1, (190 - 25 + 160)
                                // >> 1) = (166, 162).
                                graphics.drawImage(this.imageSet.getImage(41), markerX + 120 >> 1, markerY - 25 + 160 >> 1, 3);
                                break;
                            }
                            case 2: {
                                graphics.drawImage(this.imageSet.getImage(42), 120, 89, 17);
                                break;
                            }
                        }
                        ++GameScreen.subStep;
                    }
                    else {
                        graphics.drawImage(this.imageSet.getImage(42), 120, 89, 17);
                        graphics.drawImage(this.imageSet.getImage(28), 82, 136, 17);
                        graphics.drawImage(this.gameState.renderer.tiles.getImage(8 + this.hoverIndex * 6 + (GameScreen.frameTick >> 1)), 82, 187, 33);
                        drawClipped(this.imageSet.getImage(92), 153, 100, 0, 13 * this.hoverIndex, 27, 13);
                        // Cost icons are 13-pixel columns of image 50, starting at value 1, so a
                        // value of 3 uses column 26.
                        drawClipped(this.imageSet.getImage(50), 172, 126, 13 * (this.costA[this.hoverIndex] - 1), 0, 13, 13);
                        drawClipped(this.imageSet.getImage(50), 172, 152, 13 * (this.costB[this.hoverIndex] - 1), 0, 13, 13);
                        drawClipped(this.imageSet.getImage(50), 172, 178, 13 * (this.costC[this.hoverIndex] - 1), 0, 13, 13);
                        drawLeftSoftKey(this.imageSet, 0);
                        switch (GameCanvas.lastKey) {
                            case -6:
                            case -5:
                            case 53: {
                                switch (GameScreen.cursor) {
                                    case 0: {
                                        // Confirming stores the previewed character in the
                                        // position under the cursor and closes the preview.
                                        this.slotA = (byte)this.hoverIndex;
                                        break;
                                    }
                                    case 1: {
                                        this.slotB = (byte)this.hoverIndex;
                                        break;
                                    }
                                    case 2: {
                                        this.slotC = (byte)this.hoverIndex;
                                        break;
                                    }
                                }
                                this.hoverIndex = -1;
                                GameCanvas.playOnce(GameScreen.sfxConfirm);
                                break;
                            }
                            case -4:
                            case 54: {
                                // Browsing wraps within the first maxLevel characters only, so
                                // characters above the record's level cannot be picked.
                                this.hoverIndex = GameCanvas.wrapNext(this.hoverIndex, this.maxLevel, true);
                                GameCanvas.playOnce(GameScreen.sfxMove);
                                break;
                            }
                            case -3:
                            case 52: {
                                this.hoverIndex = GameCanvas.wrapPrev(this.hoverIndex, this.maxLevel, true);
                                GameCanvas.playOnce(GameScreen.sfxMove);
                                break;
                            }
                        }
                    }
                }
                else {
                    // Marker bobs over 4 frames, 0 to 3 pixels.
                    GameScreen.frameTick = ++GameScreen.frameTick & 0x3;
                    graphics.drawImage(this.imageSet.getImage(63), markerX, markerY - 90 + GameScreen.frameTick, 17);
                    drawLeftSoftKey(this.imageSet, 8);
                    drawRightSoftKey(this.imageSet, 3);
                    switch (GameCanvas.lastKey) {
                        case -7: {
                            GameScreen.pendingScreen = 66;
                            break;
                        }
                        case -6: {
                            // Starts a round with the three chosen characters, 4 and 10000, then
                            // shows screen 33.
                            this.gameState.initRound(this.slotA, this.slotB, this.slotC, 4, 10000);
                            GameCanvas.playOnce(GameScreen.sfxConfirm);
                            GameScreen.pendingScreen = 33;
                            break;
                        }
                        case -5:
                        case 53: {
                            this.hoverIndex = selected;
                            GameScreen.subStep = 0;
                            break;
                        }
                        case -4:
                        case 54: {
                            GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 3, true);
                            GameCanvas.playOnce(GameScreen.sfxMove);
                            break;
                        }
                        case -3:
                        case 52: {
                            GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 3, true);
                            GameCanvas.playOnce(GameScreen.sfxMove);
                            break;
                        }
                        // Direct-select codes: the low nibble of 817776, 817777 and 817778 is 0, 1
                        // and 2, so it becomes the cursor and opens that position's preview.
                        case 817776:
                        case 817777:
                        case 817778: {
                            GameScreen.cursor = GameCanvas.lastKey & 0xF;
                            this.hoverIndex = selected;
                            GameScreen.subStep = 0;
                            break;
                        }
                    }
                }
                break;
            }
            case 23: {
                this.drawFanList(graphics);
                break;
            }
            case 24:
            case 72: {
                this.drawMessage(graphics);
                break;
            }
            case 25:
            case 67: {
                int rotated = 0;
                int offsetX = 0;
                int offsetY = 0;
                // Same screen mask as at the top of paint: when the screen is in it, the options
                // panel is drawn over the table and moved for the layout; otherwise it gets a
                // plain background and portrait frame.
                if (GameScreen.currentScreen < 64 && (1L << GameScreen.currentScreen & 0x455FFBFFE30003F8L) > 0L) {
                    this.gameState.drawAll(graphics, false);
                    if (BattleCanvas.mirrored) {
                        this.drawFrame(77, 126, 166, 83);
                        offsetX = 40;
                        offsetY = 8;
                        rotated = 1;
                    }
                    else {
                        this.drawFrame(37, 206, 166, 83);
                        offsetY = 88;
                    }
                    drawSoftKey(this.imageSet, 0);
                }
                else {
                    this.drawBackground(GameCanvas.graphics);
                    this.drawFrame(37, 118, 166, 83);
                    drawLeftSoftKey(this.imageSet, 0);
                }
                int keyCode = GameCanvas.lastKey;
                // Direction keys are remapped only for the rotated panel opened from the in-round
                // menu.
                if (GameScreen.lastScreen == 29 && rotated != 0) {
                    keyCode = rotateKey(GameCanvas.lastKey);
                }
                switch (keyCode) {
                    case -6: {
                        GameScreen.pendingScreen = GameScreen.lastScreen;
                        break;
                    }
                    case -4:
                    case 54: {
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        switch (GameScreen.cursor) {
                            case 0: {
                                // Volume moves in steps of 16 between 0 and 80, so there are 6
                                // levels, shown as rows 0 to 5 of image 102.
                                if ((GameCanvas.volume += 16) > 80) {
                                    GameCanvas.volume = 80;
                                }
                                break;
                            }
                            case 1: {
                                // The setting is held between -1 and 1 and saved to record byte
                                // 1297 at once; the image row is setting + 1.
                                ++this.gameState.tickCounter;
                                if (this.gameState.tickCounter > 0) {
                                    this.gameState.tickCounter = 1;
                                }
                                GameCanvas.writeByte((byte)this.gameState.tickCounter, 1297);
                                GameCanvas.saveRecord();
                                break;
                            }
                            case 2: {
                                // Left and right both flip the layout; paint picks up the new
                                // orientation from the next frame on.
                                this.gameState.toggleMirror();
                                break;
                            }
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        switch (GameScreen.cursor) {
                            case 0: {
                                if ((GameCanvas.volume -= 16) < 0) {
                                    GameCanvas.volume = 0;
                                }
                                break;
                            }
                            case 1: {
                                --this.gameState.tickCounter;
                                if (this.gameState.tickCounter < 0) {
                                    this.gameState.tickCounter = -1;
                                }
                                GameCanvas.writeByte((byte)this.gameState.tickCounter, 1297);
                                GameCanvas.saveRecord();
                                break;
                            }
                            case 2: {
                                this.gameState.toggleMirror();
                                break;
                            }
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 3, false);
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        break;
                    }
                    case -1:
                    case 50: {
                        GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 3, false);
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        break;
                    }
                }
                // The panel is drawn at portrait coordinates and shifted by the offset chosen
                // above; the translation is undone right after.
                graphics.translate(offsetX, offsetY);
                for (int i = 0; i < 3; ++i) {
                    drawClipped(this.imageSet.getImage(103), 56, 128 + i * 25, 0, i * 13, 57, 13);
                }
                graphics.drawImage(this.imageSet.getImage(100), 177, 129 + GameScreen.cursor * 25, 17);
                GameCanvas.drawImageFlipped(this.imageSet.getImage(100), 115, 129 + GameScreen.cursor * 25, 17);
                drawClipped(this.imageSet.getImage(102), 132, 126, 0, 15 * (GameCanvas.volume / 16), 29, 15);
                drawClipped(this.imageSet.getImage(101), 135, 151, 0, 15 * (this.gameState.tickCounter + 1), 23, 15);
                if (BattleCanvas.mirrored) {
                    GameCanvas.drawImage(this.imageSet.getImage(104), 137, 180, 6);
                }
                else {
                    graphics.drawImage(this.imageSet.getImage(104), 146, 173, 17);
                }
                graphics.translate(-offsetX, -offsetY);
                break;
            }
            case 29: {
                // Mode 2 adds a fifth entry, which its nibble table maps to id 11, the item entry.
                final int itemCount = (this.mode == 2) ? 5 : 4;
                // Each nibble holds the id of one menu entry.
                final int menuItems = (this.mode == 2) ? 21433 : 1337;
                int choice = -1;
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        // The cursor picks nibble cursor of the table; for example, cursor 2 reads
                        // bits 8 to 11.
                        choice = menuItems >> (GameScreen.cursor << 2) & 0xF;
                        break;
                    }
                }
                switch (choice) {
                    case 0: {
                        if (this.mode == 2) {
                            // Leave confirmation. The message code -1 keeps the screen switch
                            // below, and screens 30 and 31 then draw the message with a yes/no
                            // pair.
                            this.showMessage("\u8981\u79bb\u5f00\u8d4c\u573a\u5417?", -1, 0);
                            GameScreen.pendingScreen = 31;
                            break;
                        }
                        this.showMessage("\u8981\u9000\u51fa\u6e38\u620f,\u56de\u4e3b\u83dc\u5355\u5417?", -1, 0);
                        GameScreen.pendingScreen = 30;
                        break;
                    }
                    case 3: {
                        GameScreen.pendingScreen = 23;
                        break;
                    }
                    case 5: {
                        GameScreen.pendingScreen = 25;
                        break;
                    }
                    case 9: {
                        GameScreen.pendingScreen = 32;
                        break;
                    }
                    case 11: {
                        if (this.charms <= 0) {
                            this.showMessage("\u672c\u5c40\u5df2\u7ecf\u4f7f\u7528\u4e863\u6b21\u5343\u672f\u9053\u5177\u4e86", 29, 0);
                            break;
                        }
                        // Item mask chosen by whether the player is ready and whether a current
                        // tile exists: 103 allows items 0, 1, 2, 5 and 6, 119 allows 0, 1, 2, 4, 5
                        // and 6, and 65 allows only 0 and 6.
                        this.usableItems = (this.gameState.currentPlayer.ready ? ((SudokuSolver.current > 0) ? 103 : 65) : ((SudokuSolver.current > 0) ? 119 : 65));
                        GameScreen.pendingScreen = 48;
                        break;
                    }
                }
                if (BattleCanvas.mirrored) {
                    this.gameState.drawRightLayout(graphics, true, false);
                    this.gameState.drawBoard(graphics, true, true);
                    this.drawSeatMap(graphics, 175, itemCount, menuItems, true);
                    break;
                }
                this.gameState.drawLeftLayout(graphics, true, false);
                this.gameState.drawBoard(graphics, false, true);
                this.drawSeatMap(graphics, 255, itemCount, menuItems, false);
                break;
            }
            case 30: {
                this.drawMessage(graphics);
                // Left button (-6) goes to the main menu; right (-7) returns to the screen the
                // menu came from.
                switch (drawYesNo(this.imageSet, 0, 2, BattleCanvas.mirrored)) {
                    case -7: {
                        GameScreen.pendingScreen = GameScreen.lastScreen;
                        break;
                    }
                    case -6: {
                        GameScreen.pendingScreen = 66;
                        break;
                    }
                }
                break;
            }
            case 31: {
                this.drawMessage(graphics);
                switch (drawYesNo(this.imageSet, 0, 2, BattleCanvas.mirrored)) {
                    case -7: {
                        GameScreen.pendingScreen = GameScreen.lastScreen;
                        break;
                    }
                    case -6: {
                        // Leaving a casino turns positive chips back into cash before returning to
                        // the map.
                        if (this.gameState.currentPlayer.level > 0) {
                            this.money += this.gameState.currentPlayer.level;
                        }
                        GameScreen.pendingScreen = 59;
                        break;
                    }
                }
                break;
            }
            case 32: {
                // Order matters: lanes update, then keys and round logic run, and only then is the
                // frame drawn, so the frame shows this tick's state.
                this.gameState.updateLanes(false);
                this.gameState.handleKey();
                this.gameState.tick();
                this.gameState.drawScene(graphics);
                if (BattleCanvas.mirrored) {
                    this.gameState.drawHudWide(graphics);
                }
                else {
                    this.gameState.drawHud(graphics);
                }
                if (SudokuSolver.turn == 1) {
                    drawSoftKey(this.imageSet, 7);
                }
                break;
            }
            case 33: {
                this.gameState.drawRound(graphics);
                break;
            }
            case 34: {
                this.gameState.handleSoftKeys();
                this.gameState.drawActionPrompt(graphics);
                break;
            }
            case 35: {
                this.gameState.updateAndDraw(graphics);
                break;
            }
            case 36: {
                this.gameState.updateLanes(false);
                this.gameState.drawPicker(graphics);
                break;
            }
            case 37: {
                this.gameState.updateLanes(false);
                this.gameState.drawSuitMenu(graphics);
                break;
            }
            case 38: {
                this.gameState.drawScene(graphics);
                // The first 8 frames play the intro and ignore keys. The star key (42) flips the
                // layout; any soft key or 5 moves on to screen 47.
                if (GameScreen.frameTick > 7) {
                    switch (GameCanvas.lastKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: {
                            GameScreen.pendingScreen = 47;
                            break;
                        }
                        case 42: {
                            this.gameState.toggleMirror();
                            break;
                        }
                    }
                    if (BattleCanvas.mirrored) {
                        graphics.drawImage(this.imageSet.getImage(68), 80, 77, 17);
                        graphics.drawImage(this.imageSet.getImage(69), 240, 77, 17);
                    }
                    else {
                        graphics.drawImage(this.imageSet.getImage(68), 60, 129, 17);
                        graphics.drawImage(this.imageSet.getImage(69), 180, 129, 17);
                    }
                    drawSoftKey(this.imageSet, 0);
                }
                else {
                    // Precedence makes this (3 - frameTick) & 3 and (step * step) << 2. Frames 0
                    // to 3 give offsets 36, 16, 4 and 0 to slide image 68 in, and frames 4 to 7
                    // repeat that for image 69.
                    final int step = 3 - GameScreen.frameTick & 0x3;
                    final int offset = step * step << 2;
                    if (GameScreen.frameTick > 3) {
                        if (BattleCanvas.mirrored) {
                            graphics.drawImage(this.imageSet.getImage(68), 80, 77, 17);
                            graphics.drawImage(this.imageSet.getImage(69), offset + 240, 77 - offset, 17);
                        }
                        else {
                            graphics.drawImage(this.imageSet.getImage(68), 60, 129, 17);
                            graphics.drawImage(this.imageSet.getImage(69), offset + 180, 129 - offset, 17);
                        }
                    }
                    else if (BattleCanvas.mirrored) {
                        graphics.drawImage(this.imageSet.getImage(68), 80 - offset, 77 - offset, 17);
                    }
                    else {
                        graphics.drawImage(this.imageSet.getImage(68), 60 - offset, 129 - offset, 17);
                    }
                }
                ++GameScreen.frameTick;
                break;
            }
            case 39: {
                this.gameState.drawMoveAnimation(graphics);
                break;
            }
            case 40: {
                this.gameState.updateLanes(false);
                this.gameState.drawDeal(graphics);
                break;
            }
            case 41: {
                this.gameState.updateLanes(false);
                this.gameState.drawReveal(graphics);
                break;
            }
            case 42: {
                this.drawWinSearch(graphics);
                break;
            }
            case 43: {
                this.gameState.drawIdle(graphics);
                break;
            }
            case 44: {
                this.drawScoring(graphics);
                break;
            }
            case 46: {
                this.gameState.updateLanes(false);
                this.gameState.drawDiscard(graphics);
                break;
            }
            case 47: {
                this.drawRoundEnd(graphics);
                break;
            }
            case 48: {
                this.drawItemSelect(graphics);
                break;
            }
            case 49: {
                this.drawFanSelect(graphics);
                break;
            }
            case 50: {
                this.drawTileSwap(graphics);
                break;
            }
            case 51: {
                this.drawSwapHands(graphics);
                break;
            }
            case 52: {
                this.drawPeekHand(graphics);
                break;
            }
            case 53: {
                this.drawChooseCondition(graphics);
                break;
            }
            case 54: {
                this.drawTargetSelect(graphics);
                break;
            }
            case 55: {
                this.drawStory(graphics);
                break;
            }
            case 58: {
                this.drawItemUse(graphics);
                break;
            }
            case 59: {
                this.drawMapBackground(graphics);
                GameScreen.frameTick = (++GameScreen.frameTick & 0x3);
                // Seat positions are stored relative to the map origin (47, 49).
                final int seatLeft = 47 + this.seatX[this.seatCursor];
                final int seatTop = 49 + this.seatY[this.seatCursor];
                // Even seats put their label to the right of the seat and odd seats to the left,
                // keeping labels inside the map.
                if ((this.seatCursor & 0x1) == 0x0) {
                    graphics.drawImage(this.imageSet.getImage(70), seatLeft + 8 + 7, seatTop - 4, 20);
                    drawOutlined(graphics, this.itemTexts.getLine(14 + this.seatCursor), seatLeft + 68 + 7, seatTop, 17, 8081944, 16317859);
                }
                else {
                    graphics.drawImage(this.imageSet.getImage(70), seatLeft - 8 + 8, seatTop - 4, 24);
                    drawOutlined(graphics, this.itemTexts.getLine(14 + this.seatCursor), seatLeft - 68 + 8, seatTop, 17, 8081944, 16317859);
                }
                graphics.drawImage(this.imageSet.getImage(63), seatLeft, seatTop + GameScreen.frameTick, 20);
                graphics.drawImage(this.imageSet.getImage(71), 160, 299, 20);
                // subStep counts 0 to 15: cash is drawn for 8 frames and image 90 for the next 8,
                // giving a blink.
                if ((GameScreen.subStep = ++GameScreen.subStep & 0xF) < 8) {
                    drawNumber(graphics, this.gameState.numberImage, 234, 306, this.money, 0, false, 24, 7, 10);
                }
                else {
                    graphics.drawImage(this.imageSet.getImage(90), 234, 304, 24);
                }
                drawLeftSoftKey(this.imageSet, 7);
                switch (GameCanvas.lastKey) {
                    case -7: {
                        this.scenes.enter(2, false, false);
                        break;
                    }
                    case -6: {
                        GameScreen.pendingScreen = 74;
                        break;
                    }
                    case -5:
                    case 53: {
                        // Seat 5 has no entry checks; it always plays its story and then opens the
                        // shop (screen 61).
                        if (this.seatCursor == 5) {
                            this.startAnimation(this.seatWin[this.seatCursor], (byte)61);
                            break;
                        }
                        // The unlock group for a seat is nibble seatCursor of 201728; for example,
                        // seat 3 gives group 1, which needs bits 5 to 9 of savedUnlocks. Seat 0
                        // skips the check.
                        final int region = 201728 >> (this.seatCursor << 2) & 0xF;
                        if (this.seatCursor != 0 && (this.savedUnlocks >> region * 5 & 0x1F) != 0x1F) {
                            GameCanvas.playOnce(GameScreen.sfxDeny);
                            this.showMessage("\u73b0\u5728\u4e0d\u80fd\u8fdb\u5165\u6b64\u5730", 59, 1);
                            break;
                        }
                        // Entry needs cash of at least seatStakeA * 1000. The refusal text starts
                        // with the prefix that drawMessage checks to open the purchase scene.
                        if (this.seatStakeA[this.seatCursor] * 1000 > this.money) {
                            GameCanvas.playOnce(GameScreen.sfxDeny);
                            this.showMessage(new StringBuffer().append("\u672c\u8d4c\u573a\u9700\u8981\u672c\u91d1 ").append(this.seatStakeA[this.seatCursor] * 1000).append(" ,\u60a8\u7684\u73b0\u91d1\u4e0d\u591f").toString(), 59, 1);
                            break;
                        }
                        this.selectedMask = 0;
                        // The first visit marks the seat as owned and plays its intro story before
                        // the info screen; later visits go straight to the info screen.
                        if ((this.savedOwned & 1 << this.seatCursor) == 0x0) {
                            this.savedOwned |= 1 << this.seatCursor;
                            this.startAnimation(this.seatWin[this.seatCursor], (byte)60);
                        }
                        else {
                            GameScreen.pendingScreen = 60;
                        }
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        break;
                    }
                    case -4:
                    case 54: {
                        // Right sets the column bit and left clears it, so the row is kept; up and
                        // down move by 2 within seats 0 to 5.
                        this.seatCursor |= 0x1;
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        break;
                    }
                    case -3:
                    case 52: {
                        this.seatCursor &= 0xE;
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        break;
                    }
                    case -2:
                    case 56: {
                        if (this.seatCursor < 4) {
                            this.seatCursor += 2;
                            GameCanvas.playOnce(GameScreen.sfxMove);
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.seatCursor >= 2) {
                            this.seatCursor -= 2;
                            GameCanvas.playOnce(GameScreen.sfxMove);
                        }
                        break;
                    }
                }
                break;
            }
            case 60: {
                this.drawCasinoInfo(graphics);
                break;
            }
            case 61: {
                this.drawShop(graphics);
                break;
            }
            case 62: {
                this.drawReward(graphics);
                break;
            }
            case 64: {
                // Any key other than the no-key value leaves the title screen.
                if (GameCanvas.lastKey != 268435455) {
                    GameScreen.pendingScreen = 66;
                }
                GameCanvas.graphics.drawImage(this.uiImages.getImage(1), 0, 0, 20);
                if (GameScreen.subStep < 4) {
                    drawOutlined(GameCanvas.graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 288, 17, 0, 16777215);
                }
                // subStep counts 0 to 7, showing the prompt for the first 4 frames to make it
                // blink.
                GameScreen.subStep = (++GameScreen.subStep & 0x7);
                break;
            }
            case 66: {
                int choice = -1;
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        // Main-menu entries come from the seven nibbles of 6112033; the same table
                        // is passed to drawSeatMap below to draw the entry label.
                        choice = (6112033 >> (GameScreen.cursor << 2) & 0xF);
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        break;
                    }
                }
                switch (choice) {
                    case 0: {
                        NetTask.state = 0;
                        this.scenes.code = 262;
                        PurchaseScreen.setState(17413);
                        break;
                    }
                    case 1: {
                        this.mode = choice;
                        // Record bits at 132 + item count completed purchases. With no purchase of
                        // item 1, the purchase scene opens instead of character choice.
                        if (GameCanvas.readBits(132, 1) == 0) {
                            this.scenes.enter(1, false, false);
                            break;
                        }
                        GameScreen.pendingScreen = 22;
                        break;
                    }
                    case 2: {
                        this.mode = choice;
                        GameScreen.pendingScreen = 69;
                        break;
                    }
                    case 3: {
                        GameScreen.pendingScreen = 23;
                        break;
                    }
                    case 4: {
                        GameScreen.pendingScreen = 68;
                        break;
                    }
                    case 5: {
                        GameScreen.pendingScreen = 67;
                        break;
                    }
                    case 13: {
                        NetTask.state = 0;
                        this.scenes.code = 6;
                        PurchaseScreen.setState(17413);
                        break;
                    }
                }
                GameCanvas.graphics.drawImage(this.uiImages.getImage(1), 0, 0, 20);
                this.drawSeatMap(graphics, 291, 7, 6112033, false);
                break;
            }
            case 68: {
                switch (GameCanvas.lastKey) {
                    case -7: {
                        GameScreen.pendingScreen = GameScreen.lastScreen;
                        break;
                    }
                    case -4:
                    case 54: {
                        this.pageIndex = GameCanvas.wrapNext(this.pageIndex, this.pageCount, false);
                        break;
                    }
                    case -3:
                    case 52: {
                        this.pageIndex = GameCanvas.wrapPrev(this.pageIndex, this.pageCount, false);
                        break;
                    }
                }
                this.drawBackground(graphics);
                this.drawFrame(2, 2, 236, 298);
                graphics.setColor(0);
                if (this.pageIndex > 0) {
                    GameCanvas.drawImage(this.imageSet.getImage(88), 2, 145, 6);
                }
                if (this.pageIndex < this.pageCount - 1) {
                    GameCanvas.drawImage(this.imageSet.getImage(88), 228, 145, 5);
                }
                int lineY = 9;
                // Up to 15 lines per page, 18 pixels apart, stopping early on the last page.
                int line = this.pageIndex * 15;
                for (int row = 0; row < 15 && line < this.textLength; ++row, ++line) {
                    graphics.drawString(this.helpText.getLine(line), 9, lineY, 20);
                    lineY += 18;
                }
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("- ").append(this.pageIndex + 1).append("/").append(this.pageCount).append(" -").toString(), 120, 302, 17);
                drawRightSoftKey(this.imageSet, 3);
                break;
            }
            case 69: {
                int choice = -1;
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        choice = (2166 >> (GameScreen.cursor << 2) & 0xF);
                        break;
                    }
                }
                // Read before the switch so choice 7 knows whether saved money exists.
                final boolean hasSave = GameCanvas.readBits(1396, 0) > 0;
                switch (choice) {
                    case 6: {
                        // A new campaign sets cash to 1000, clears wins, unlocks and items, and
                        // plays story 0 before the map.
                        this.money = 1000;
                        this.savedWins = 0;
                        this.savedUnlocks = 0;
                        this.savedSkills = 0;
                        this.startAnimation(0, (byte)59);
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        break;
                    }
                    case 7: {
                        if (hasSave) {
                            this.savedWins = GameCanvas.readBits(1332, 0);
                            this.money = GameCanvas.readBits(1396, 0);
                            this.savedSkills = GameCanvas.readBits(1460, 0);
                            this.savedUnlocks = GameCanvas.readBits(1524, 0);
                            this.savedOwned = GameCanvas.readBits(1588, 0);
                            GameScreen.pendingScreen = 59;
                            GameCanvas.playOnce(GameScreen.sfxConfirm);
                            break;
                        }
                        GameCanvas.playOnce(GameScreen.sfxDeny);
                        this.showMessage("\u6ca1\u6709\u8bb0\u5f55", 69, 1);
                        break;
                    }
                    case 8: {
                        GameScreen.pendingScreen = 66;
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        // Leaves the whole screen switch, so the map is not drawn on this frame.
                        break screens;
                    }
                }
                this.drawMapBackground(graphics);
                this.drawSeatMap(graphics, 280, 3, 2166, false);
                break;
            }
            case 70: {
                switch (GameCanvas.lastKey) {
                    case -7: {
                        GameScreen.pendingScreen = 66;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        GameScreen.pendingScreen = GameScreen.lastScreen;
                        break;
                    }
                }
                graphics.setColor(16777185);
                graphics.fillRect(0, 142, 240, 20);
                graphics.fillRect(0, 299, 240, 20);
                graphics.setColor(0);
                graphics.drawString("\u6682        \u505c", 120, 143, 17);
                drawLeftLabel("\u7ee7\u7eed", 0);
                drawRightLabel("\u9000\u51fa", 0);
                break;
            }
            case 71: {
                switch (GameCanvas.lastKey) {
                    case -7: {
                        // The sound prompt sets volume to 0 or 80 (the top level), then shows the
                        // title.
                        GameCanvas.volume = 0;
                        GameScreen.pendingScreen = 64;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        GameCanvas.volume = 80;
                        GameScreen.pendingScreen = 64;
                        break;
                    }
                }
                this.drawBackground(graphics);
                this.drawFrame(48, 191, 144, 36);
                drawOutlined(graphics, "\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 200, 17, 8081944, 16317859);
                drawLeftSoftKey(this.imageSet, 1);
                drawRightSoftKey(this.imageSet, 4);
                break;
            }
            case 74: {
                int choice = -1;
                switch (GameCanvas.lastKey) {
                    case -6:
                    case -5:
                    case 53: {
                        choice = (21417 >> (GameScreen.cursor << 2) & 0xF);
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        break;
                    }
                }
                switch (choice) {
                    case 0: {
                        GameScreen.pendingScreen = 66;
                        break;
                    }
                    case 3: {
                        GameScreen.pendingScreen = 23;
                        break;
                    }
                    case 5: {
                        GameScreen.pendingScreen = 67;
                        break;
                    }
                    case 9: {
                        GameScreen.pendingScreen = 59;
                        break;
                    }
                    case 10: {
                        // Saving needs a recorded purchase of item 4; otherwise the purchase scene
                        // opens first.
                        if (GameCanvas.readBits(132, 4) == 0) {
                            this.scenes.enter(4, false, false);
                            break;
                        }
                        this.saveProgress();
                        break;
                    }
                }
                this.drawMapBackground(graphics);
                this.drawSeatMap(graphics, 280, 5, 21417, false);
                break;
            }
            default:
                break;
        }
        // Runs only when the redirect at the top of paint happened (otherGraphics set). It
        // restores the real graphics and copies the landscape back buffer to the screen.
        if (GameScreen.currentScreen < 64 && (1L << GameScreen.currentScreen & 0x455FFBFFE30003F8L) > 0L && this.gameState.otherGraphics != null) {
            GameCanvas.graphics = this.gameState.otherGraphics;
            this.gameState.otherGraphics = null;
            GameCanvas.drawImage(this.gameState.backBuffer, 0, 0, 5);
        }
    }

    /**
     * Draws the width x height window that starts at (srcX, srcY) in the image by clipping to the
     * target and shifting the image. The clip is then reset to the full 320x320 area, not to the
     * caller's previous clip.
     */
    public static void drawClipped(final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        GameCanvas.graphics.setClip(x, y, width, height);
        GameCanvas.graphics.drawImage(image, x - srcX, y - srcY, 20);
        GameCanvas.graphics.setClip(0, 0, 320, 320);
    }

    /**
     * Draws the text four times in the outline colour, one pixel left, right, up and down, and
     * then once in the text colour on top.
     */
    private static void drawOutlined(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int outlineColor, final int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Tiles edge image 58 every 16 pixels and centres the run: the start is (width - ((width - 14)
     * >> 4 << 4)) >> 1. For width 166 that is (166 - 144) / 2 = 11, giving tiles at 11, 27, … 139.
     * Corner image 57 goes on top.
     */
    private void drawFrame(final int x, final int y, final int width, final int height) {
        for (int i = width - (width - 14 >> 4 << 4) >> 1; i < width - 15 - 7; i += 16) {
            GameCanvas.graphics.drawImage(this.imageSet.getImage(58), i + x, y, 20);
            GameCanvas.drawImageMirrored(this.imageSet.getImage(58), i + x, y + height - 16, 20);
        }
        for (int j = height - (height - 14 >> 4 << 4) >> 1; j < height - 15 - 7; j += 16) {
            GameCanvas.drawImage(this.imageSet.getImage(58), x, y + j, 6);
            GameCanvas.drawImage(this.imageSet.getImage(58), x + width - 16, y + j, 5);
        }
        GameCanvas.graphics.drawImage(this.imageSet.getImage(57), x, y, 20);
        GameCanvas.drawImageFlipped(this.imageSet.getImage(57), x + width - 16, y, 20);
        GameCanvas.drawImageMirrored(this.imageSet.getImage(57), x, y + height - 16, 20);
        GameCanvas.drawImage(this.imageSet.getImage(57), x + width - 16, y + height - 16, 3);
    }

    // Maps direction keys for the rotated landscape layout.
    public static int rotateKey(final int keyCode) {
        // Turns the number keys a quarter turn: 6 becomes 2, 4 becomes 8, 8 becomes 6 and 2
        // becomes 4, with the matching negative codes; every other code passes through.
        switch (keyCode) {
            case -4:
            case 54: {
                return 50;
            }
            case -3:
            case 52: {
                return 56;
            }
            case -2:
            case 56: {
                return 54;
            }
            case -1:
            case 50: {
                return 52;
            }
            default: {
                return keyCode;
            }
        }
    }

    /**
     * Draws the decimal digits from a vertical strip with 7x10 cells, where digit d sits d*10
     * pixels down, and returns the left x after alignment. minDigits pads on the left with '@',
     * which maps to strip row 16. The cell size used is always 7x10.
     */
    public static int drawNumber(final Graphics graphics, final Image digits, int x, final int y, final int value, final int minDigits, final boolean ignored, final int anchor, final int cellWidth, final int cellHeight) {
        String text;
        int length = (text = Long.toString(value)).length();
        if (minDigits > length) {
            text = new StringBuffer().append("@@@@@@@@@@@@@@@@".substring(0, minDigits - length)).append(text).toString();
            length = minDigits;
        }
        // Masking with 0xD keeps only the horizontal anchor bits: HCENTER (1) moves left by half
        // the width and RIGHT (8) by the full width. For example, 1234 with anchor 24 starts 28
        // pixels left of x.
        switch (anchor & 0xD) {
            case 1: {
                x -= length * 7 >> 1;
                break;
            }
            case 8: {
                x -= length * 7;
                break;
            }
            default:
                break;
        }
        final int startX = x;
        // The clip limits each drawImage to one cell, so the shifted strip shows only the wanted
        // digit.
        graphics.setClip(x, y, length * 7, 10);
        for (int i = 0; i < length; ++i) {
            graphics.drawImage(digits, x, y - (text.charAt(i) - 48) * 10, 20);
            x += 7;
        }
        graphics.setClip(0, 0, 320, 320);
        return startX;
    }

    private void drawBackground(final Graphics graphics) {
        ++this.tickCount;
        int width = 240;
        int height = 320;
        // Uses the landscape size only for screens drawn into the back buffer.
        if (BattleCanvas.mirrored && GameScreen.currentScreen < 64 && (1L << GameScreen.currentScreen & 0x455FFBFFE30003F8L) > 0L) {
            height = 240;
            width = 320;
        }
        // Offset (drift * tickCount) & 63 minus 64 always starts a tile off the top-left edge, so
        // the tiled image scrolls without gaps.
        for (int x = (this.shakeX * this.tickCount & 0x3F) - 64; x < width; x += 64) {
            for (int y = (this.shakeY * this.tickCount & 0x3F) - 64; y < height; y += 64) {
                graphics.drawImage(this.imageSet.getImage(29), x, y, 20);
            }
        }
    }

    /**
     * The first paint (frameTick 0) only picks and posts the message. A bust player or bust
     * opponent gets a coded message that leaves the screen; otherwise code -1 keeps screen 47, and
     * later paints draw the message with a yes/no pair.
     */
    private void drawRoundEnd(final Graphics graphics) {
        if (GameScreen.frameTick == 0) {
            GameScreen.frameTick = 1;
            if (this.gameState.currentPlayer.level <= 0) {
                this.showMessage("\u4f60\u5df2\u7ecf\u8f93\u4e2a\u7cbe\u5149,\u53ea\u80fd\u8bf7\u4f60\u79bb\u5f00\u4e86", (this.mode == 2) ? 59 : 66, 0);
                return;
            }
            int broke = 0;
            // Counts seats 0 to 3 whose chips are at or below 0.
            for (int seat = 0; seat < 4; ++seat) {
                if (this.gameState.players[seat].level <= 0) {
                    ++broke;
                }
            }
            if (broke > 0) {
                if (this.mode == 2) {
                    this.showMessage("\u5df2\u7ecf\u6709\u4eba\u8f93\u5149\u4e86,\u4f60\u53ef\u4ee5\u9009\u62e9\u89e3\u5f00\u4e00\u4e2a\u8fc7\u5173\u6761\u4ef6", 53, 0);
                    return;
                }
                this.showMessage("\u5df2\u7ecf\u6709\u4eba\u8f93\u5149\u4e86,\u6b64\u5c40\u5230\u6b64\u7ed3\u675f", 66, 0);
                return;
            }
            this.showMessage("\u662f\u7ee7\u7eed\u8fdb\u884c\u4e0b\u4e00\u5c40,\u8fd8\u662f\u89c1\u597d\u5c31\u6536\u5462?", -1, 0);
            return;
        }
        this.drawMessage(graphics);
        // Left (-6) starts the next round, through screen 49 in mode 2 or 33 otherwise. Right (-7)
        // cashes out positive chips in mode 2 terms and leaves.
        switch (drawYesNo(this.imageSet, 5, 9, BattleCanvas.mirrored)) {
            case -7: {
                if (this.gameState.currentPlayer.level > 0) {
                    this.money += this.gameState.currentPlayer.level;
                }
                GameScreen.pendingScreen = ((this.mode == 2) ? 59 : 66);
                return;
            }
            case -6: {
                this.gameState.advanceRound();
                GameScreen.pendingScreen = ((this.mode == 2) ? 49 : 33);
                return;
            }
            default:
                return;
        }
    }

    private void drawScoring(final Graphics graphics) {
        // Payments are tripled when bit 1 of SudokuSolver.mode is set or when any of list entries
        // 80, 44, 46 or 56 was counted.
        final boolean doubled = (SudokuSolver.mode & 0x2) != 0x0 || SudokuSolver.fanCounts[80] > 0 || SudokuSolver.fanCounts[44] > 0 || SudokuSolver.fanCounts[46] > 0 || SudokuSolver.fanCounts[56] > 0;
        // Scores are in units of 100 chips. Example without tripling, bestScore 8 and basePoints
        // 2: the winner gains (8 + 6) * 100 = 1400, the seat on turn pays (8 + 2) * 100 = 1000,
        // and the other two pay 200 each.
        final int winnerPoints = (doubled ? 3 : 1) * SudokuSolver.bestScore + 3 * this.gameState.basePoints;
        final int loserPoints = SudokuSolver.bestScore + this.gameState.basePoints;
        switch (GameCanvas.lastKey) {
            case -6: {
                for (int seat = 0; seat < 4; ++seat) {
                    if (seat == SudokuSolver.winner) {
                        this.gameState.players[seat].level += winnerPoints * 100;
                    }
                    else {
                        this.gameState.players[seat].level -= (doubled ? loserPoints : ((seat == SudokuSolver.turn) ? loserPoints : this.gameState.basePoints)) * 100;
                    }
                }
                // Mode 2 also checks the current seat's conditions, but only when seat 1 won.
                if (this.mode == 2) {
                    this.selectedMask = 0;
                    this.prizeLevel = -1;
                    int earned;
                    if (SudokuSolver.winner != 1) {
                        earned = 0;
                    }
                    else {
                        for (int i = 0; i < 5; ++i) {
                            // Skips conditions already cleared for this seat's group.
                            if ((this.savedUnlocks >> this.seatCursor * 5 & 1 << i) <= 0) {
                                byte goal;
                                // A negative goal is a score threshold; a positive goal must match
                                // a counted list entry.
                                if ((goal = this.seatOdds[this.seatCursor * 5 + i]) < 0) {
                                    if (SudokuSolver.bestScore >= -goal) {
                                        this.selectedMask |= 1 << i;
                                        ++this.prizeLevel;
                                    }
                                }
                                else {
                                    for (int fan = 1; fan <= 80; ++fan) {
                                        if (SudokuSolver.fanCounts[fan] > 0 && goal == fan) {
                                            this.selectedMask |= 1 << i;
                                            ++this.prizeLevel;
                                        }
                                    }
                                }
                            }
                        }
                        // New conditions are recorded at once, before the prize is drawn.
                        this.savedUnlocks |= this.selectedMask << this.seatCursor * 5;
                        // prizeLevel is now the number of newly met conditions minus 1. When
                        // randomBits(4) returns 0 the prize is cash, for example 3000 for two
                        // conditions; otherwise it is mapped to an item index and one unit of that
                        // item is added while its count is below 9.
                        if (this.prizeLevel >= 0) {
                            if (GameCanvas.randomBits(4) == 0) {
                                this.prizeLevel = this.prizeLevel * 2000 + 1000;
                                this.money += this.prizeLevel;
                            }
                            else {
                                switch (this.prizeLevel) {
                                    case 0: {
                                        this.prizeLevel = ((GameCanvas.randomBits(1) == 0) ? 0 : 6);
                                        break;
                                    }
                                    case 1: {
                                        this.prizeLevel = ((GameCanvas.randomBits(1) == 0) ? 5 : 1);
                                        break;
                                    }
                                    case 2: {
                                        this.prizeLevel = ((GameCanvas.randomBits(1) == 0) ? 1 : 4);
                                        break;
                                    }
                                    case 3: {
                                        this.prizeLevel = ((GameCanvas.randomBits(1) == 0) ? 4 : 2);
                                        break;
                                    }
                                    case 4: {
                                        this.prizeLevel = 3;
                                        break;
                                    }
                                }
                                if ((this.savedSkills >> (this.prizeLevel << 2) & 0xF) < 9) {
                                    this.savedSkills += 1 << (this.prizeLevel << 2);
                                }
                            }
                        }
                        earned = this.selectedMask;
                    }
                    // Any new condition shows the reward screen; otherwise the round-end screen.
                    if (earned > 0) {
                        GameScreen.pendingScreen = 62;
                        return;
                    }
                }
                GameScreen.pendingScreen = 47;
                return;
            }
            case 42: {
                this.gameState.toggleMirror();
                break;
            }
        }
        // Eight-frame cycle used to blink the winning-tile marker below.
        GameScreen.frameTick = (++GameScreen.frameTick & 0x7);
        int width;
        int height;
        if (BattleCanvas.mirrored) {
            this.gameState.drawRightLayout(graphics, true, false);
            this.gameState.drawBoard(graphics, true, false);
            if (SudokuSolver.winner != 1) {
                this.gameState.players[SudokuSolver.winner].advance(true);
                this.gameState.renderer.drawFrame(this.gameState.players[SudokuSolver.winner].frame, 80, 199, this.cardColors[this.gameState.players[SudokuSolver.winner].index]);
            }
            graphics.drawImage(this.imageSet.getImage(64), 0, 199, 20);
            drawNumber(graphics, this.gameState.numberImage, 76, 204, SudokuSolver.bestScore, 0, false, 24, 7, 10);
            graphics.translate(160, -60);
            width = 320;
            height = 240;
        }
        else {
            this.gameState.drawLeftLayout(graphics, true, false);
            this.gameState.drawBoard(graphics, false, false);
            if (SudokuSolver.winner != 1) {
                this.gameState.players[SudokuSolver.winner].advance(true);
                this.gameState.renderer.drawFrame(this.gameState.players[SudokuSolver.winner].frame, 200, 279, this.cardColors[this.gameState.players[SudokuSolver.winner].index]);
            }
            graphics.drawImage(this.imageSet.getImage(64), 65, 279, 20);
            drawNumber(graphics, this.gameState.numberImage, 141, 284, SudokuSolver.bestScore, 0, false, 24, 7, 10);
            width = 240;
            height = 320;
        }
        graphics.drawImage(this.imageSet.getImage(65), 0, 179, 20);
        graphics.setColor(11579293);
        graphics.setClip(0, 183, 240, 90);
        final int listHeight = SudokuSolver.usedCount * 18;
        // The list scrolls up 3 pixels per frame. Once its whole height has passed the top, it
        // restarts 90 pixels down, at the bottom of the clip.
        if ((GameScreen.subStep -= 3) + listHeight <= 0) {
            GameScreen.subStep = 90;
        }
        int lineY = 183 + GameScreen.subStep;
        for (int fan = 1; fan <= 80; ++fan) {
            if (SudokuSolver.fanCounts[fan] > 0) {
                graphics.drawString(this.fanTexts.getLine(fan - 1 << 2), 4, lineY, 20);
                if (SudokuSolver.fanCounts[fan] > 1) {
                    graphics.drawString(new StringBuffer().append("x").append(SudokuSolver.fanCounts[fan]).toString(), 129, lineY, 24);
                }
                graphics.drawString(new StringBuffer().append("").append(SudokuSolver.table[(fan - 1) * 81]).toString(), 156, lineY, 24);
                lineY += 18;
            }
        }
        if (BattleCanvas.mirrored) {
            graphics.translate(-160, 60);
        }
        graphics.setClip(0, 0, width, height);
        for (int seat = 0; seat < 4; ++seat) {
            // Seat 0 goes right, seat 2 left, and seats 1 and 3 at the centre: (1 - (2 & seat)) *
            // (1 - (seat & 1)) is 1, 0, -1, 0. Seat 1 is at the bottom and the rest at the top.
            final int x = (width >> 1) + (width - 58 >> 1) * (1 - (2 & seat)) * (1 - (seat & 0x1));
            final int y = (seat == 1) ? (height - 21) : 0;
            final int left = drawNumber(graphics, this.gameState.numberImage, x + 25, y + 7, ((seat == SudokuSolver.winner) ? winnerPoints : (doubled ? loserPoints : ((seat == SudokuSolver.turn) ? loserPoints : this.gameState.basePoints))) * 100, 0, false, 24, 7, 10);
            graphics.drawImage(this.imageSet.getImage((seat == SudokuSolver.winner) ? 25 : 117), left - 7, y + 7 + 1, 20);
        }
        SudokuSolver.setTileSheet(this.gameState.digitFont, 15, 20);
        SudokuSolver.setHintSheet(this.gameState.slotImage, 20, 31, 20, 2, 2);
        int markX = -1;
        int markY = 0;
        // Hand type 1 draws the pair meld and four more melds. Other types draw the 14 collected
        // tiles in two rows of 7. In both cases the first place holding the winning tile is
        // remembered for the marker.
        if (SudokuSolver.handType == 1) {
            SudokuSolver.drawMeld(graphics, SudokuSolver.bestMelds[0], 0, 21, true, true);
            if (SudokuSolver.findIndex(SudokuSolver.cell, SudokuSolver.bestMelds[0], true) >= 0) {
                markX = 0;
                markY = 21;
            }
            for (int i = 3; i >= 0; --i) {
                SudokuSolver.drawMeld(graphics, SudokuSolver.bestMelds[i + 1], ((i & 0x1) == 0x0) ? 140 : 60, 52 - 31 * (i >> 1), true, true);
                int index;
                if (markX < 0 && (index = SudokuSolver.findIndex(SudokuSolver.cell, SudokuSolver.bestMelds[i + 1], true)) >= 0) {
                    markX = (((i & 0x1) == 0x0) ? 140 : 60) + index * 20;
                    markY = 52 - 31 * (i >> 1);
                }
            }
        }
        else {
            SudokuSolver.collectTiles(SudokuSolver.work);
            for (int i = 0; i < 7; ++i) {
                SudokuSolver.drawTile(SudokuSolver.handTiles[i], 0 + i * 20, 21, false);
                SudokuSolver.drawTile(SudokuSolver.handTiles[i + 7], 0 + i * 20, 52, false);
                if (markX < 0) {
                    if (SudokuSolver.handTiles[i] == SudokuSolver.cell) {
                        markX = 0 + i * 20;
                        markY = 21;
                    }
                    else if (SudokuSolver.handTiles[i + 7] == SudokuSolver.cell) {
                        markX = 0 + i * 20;
                        markY = 52;
                    }
                }
            }
        }
        // The marker shows image 66 on frames 4 to 7. Frames 0 to 3 show image 67 only when the
        // winner is not the seat on turn.
        if (markX >= 0) {
            if (GameScreen.frameTick > 3) {
                graphics.drawImage(this.imageSet.getImage(66), markX, markY, 20);
            }
            else if (SudokuSolver.winner != SudokuSolver.turn) {
                graphics.drawImage(this.imageSet.getImage(67), markX, markY, 20);
            }
        }
        drawSoftKey(this.imageSet, 0);
    }

    /**
     * Reads left and right (rotated in the wide layout) to move through itemCount entries, then
     * draws image 73 + id, where id is nibble cursor of menuItems.
     */
    private void drawSeatMap(final Graphics graphics, final int y, final int itemCount, final int menuItems, final boolean wide) {
        int keyCode = GameCanvas.lastKey;
        if (wide) {
            keyCode = rotateKey(GameCanvas.lastKey);
        }
        switch (keyCode) {
            case -4:
            case 54: {
                GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, itemCount, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -3:
            case 52: {
                GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, itemCount, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
        }
        if (wide) {
            graphics.drawImage(this.imageSet.getImage(89), 160, y - 3, 17);
            graphics.drawImage(this.imageSet.getImage(73 + (menuItems >> (GameScreen.cursor << 2) & 0xF)), 160, y, 17);
            return;
        }
        graphics.drawImage(this.imageSet.getImage(89), 120, y - 3, 17);
        graphics.drawImage(this.imageSet.getImage(73 + (menuItems >> (GameScreen.cursor << 2) & 0xF)), 120, y, 17);
    }

    private void drawMapBackground(final Graphics graphics) {
        // The floating sprite is re-placed on the first frame and after it leaves the left edge,
        // starting 64 to 100 pixels off the right edge.
        if (this.animTick == 0 || this.floatX < -40) {
            this.floatX = 240 + GameCanvas.randomRange(64, 100);
            this.floatY = GameCanvas.randomRange(40, 280);
        }
        ++this.animTick;
        graphics.drawImage(this.uiImages.getImage(2), 0, 0, 20);
        for (int i = 0; i < this.trackCount; ++i) {
            if (this.trackPos[i] >= 0) {
                // Once progress passes the last point, (trackLen - 1) * trackStep, the track waits
                // 16 to 64 frames and its tiles are rewritten by the kind-0 rules. trackPos is a
                // byte, so this product must stay below 127.
                if (this.trackPos[i] > (this.trackLen[i] - 1) * this.trackStep[i]) {
                    this.trackPos[i] = (byte)(-GameCanvas.randomRange(16, 64));
                    for (int j = this.trackStart[i]; j < this.trackStart[i] + this.trackLen[i]; ++j) {
                        for (int k = 0; k < this.treeCount; ++k) {
                            if (this.treeKind[k] == 0 && this.pathTile[j] == this.treeKeyA[k]) {
                                this.pathTile[j] = this.treeKeyB[k];
                                break;
                            }
                        }
                    }
                }
                else {
                    // Splits progress into a point and a fraction; for example, step 4 and
                    // position 6 give point start + 1, two quarters of the way to the next point.
                    final int point = this.trackStart[i] + this.trackPos[i] / this.trackStep[i];
                    int x = this.pathX[point];
                    int y = this.pathY[point];
                    int fraction;
                    if ((fraction = this.trackPos[i] % this.trackStep[i]) != 0) {
                        x += (this.pathX[point + 1] - this.pathX[point]) * fraction / this.trackStep[i];
                        y += (this.pathY[point + 1] - this.pathY[point]) * fraction / this.trackStep[i];
                    }
                    if (this.pathFlag[point] == 0) {
                        graphics.drawImage(this.imageSet.getImage(3 + this.pathTile[point]), x + 47, y + 49, 20);
                    }
                    else {
                        GameCanvas.drawImageFlipped(this.imageSet.getImage(3 + this.pathTile[point]), x + 47, y + 49, 20);
                    }
                }
            }
            // Runs for waiting tracks too, so the negative delay counts up to 0 and the track
            // restarts at its first point.
            ++this.trackPos[i];
        }
        for (int i = 0; i < this.arcCount; ++i) {
            for (int k = 0; k < this.treeCount; ++k) {
                // A rule with kind k > 0 changes a matching decoration every k ticks; only the
                // first matching rule applies per frame.
                if (this.treeKind[k] != 0 && this.arcKind[i] == this.treeKeyA[k] && this.animTick % this.treeKind[k] == 0) {
                    this.arcKind[i] = this.treeKeyB[k];
                    break;
                }
            }
            if (this.arcFlag[i] == 0) {
                graphics.drawImage(this.imageSet.getImage(3 + this.arcKind[i]), 47 + this.arcX[i], 49 + this.arcY[i], 20);
            }
            else {
                GameCanvas.drawImageFlipped(this.imageSet.getImage(3 + this.arcKind[i]), 47 + this.arcX[i], 49 + this.arcY[i], 20);
            }
        }
        // The floating sprite alternates between images 46 and 47 every 4 ticks and moves 4 pixels
        // left per frame.
        graphics.drawImage(this.imageSet.getImage(46 + (this.animTick >> 2 & 0x1)), this.floatX, this.floatY, 3);
        this.floatX -= 4;
    }

    /**
     * Writes the five progress values to their record offsets, 64 bits apart, commits the record,
     * and then shows a map-style message that returns to the map.
     */
    private void saveProgress() {
        GameCanvas.writeBits(this.savedWins, 1332, 0);
        GameCanvas.writeBits(this.money, 1396, 0);
        GameCanvas.writeBits(this.savedSkills, 1460, 0);
        GameCanvas.writeBits(this.savedUnlocks, 1524, 0);
        GameCanvas.writeBits(this.savedOwned, 1588, 0);
        GameCanvas.saveRecord();
        this.showMessage("\u8bb0\u5f55\u5b8c\u6bd5", 59, 1);
    }

    /**
     * Two pages: cursor 0 shows stakes, cap and this seat's five conditions (cleared ones in red);
     * cursor 1 shows the dealer character for the seat's tier. Confirm turns the page, then starts
     * the round.
     */
    private void drawCasinoInfo(final Graphics graphics) {
        this.drawMapBackground(graphics);
        if (GameScreen.cursor == 0) {
            graphics.drawImage(this.imageSet.getImage(91), 120, 89, 17);
            drawNumber(graphics, this.gameState.numberImage, 75, 111, this.seatStakeA[this.seatCursor] * 1000, 0, false, 24, 7, 10);
            drawNumber(graphics, this.gameState.numberImage, 75, 143, this.seatStakeB[this.seatCursor] * 1000, 0, false, 24, 7, 10);
            drawNumber(graphics, this.gameState.numberImage, 75, 175, this.seatCap[this.seatCursor], 0, false, 24, 7, 10);
            GameScreen.frameTick = (++GameScreen.frameTick & 0x7);
            int lineY = 97;
            for (int i = 0; i < 5; ++i) {
                final byte goal = this.seatOdds[this.seatCursor * 5 + i];
                graphics.setColor(((this.savedUnlocks >> this.seatCursor * 5 & 1 << i) > 0) ? 16711680 : 0);
                if (goal < 0) {
                    graphics.drawString(new StringBuffer().append(Math.abs(goal)).append("\u756a\u4ee5\u4e0a").toString(), 85, lineY, 20);
                }
                else {
                    graphics.drawString(this.fanTexts.getLine(goal - 1 << 2), 85, lineY, 20);
                }
                lineY += 22;
            }
            drawLeftSoftKey(this.imageSet, 0);
        }
        else {
            graphics.drawImage(this.imageSet.getImage(42), 120, 89, 17);
            GameScreen.frameTick = ++GameScreen.frameTick % 12;
            final byte tier = this.seatTier[this.seatCursor];
            graphics.drawImage(this.gameState.renderer.tiles.getImage(8 + tier * 6 + (GameScreen.frameTick >> 1)), 82, 187, 33);
            drawClipped(this.imageSet.getImage(92), 153, 100, 0, tier * 13, 27, 13);
            drawClipped(this.imageSet.getImage(50), 172, 126, 13 * (this.costA[tier] - 1), 0, 13, 13);
            drawClipped(this.imageSet.getImage(50), 172, 152, 13 * (this.costB[tier] - 1), 0, 13, 13);
            drawClipped(this.imageSet.getImage(50), 172, 178, 13 * (this.costC[tier] - 1), 0, 13, 13);
            drawLeftSoftKey(this.imageSet, 8);
        }
        drawRightSoftKey(this.imageSet, 3);
        switch (GameCanvas.lastKey) {
            case -7: {
                GameScreen.pendingScreen = 59;
                break;
            }
            case -6:
            case -5:
            case 53: {
                if (GameScreen.cursor == 0) {
                    GameScreen.cursor = 1;
                    return;
                }
                // The round is played with characters 1 and 2, the seat's tier as the third, the
                // seat's cap, and seatStakeB * 1000 starting chips.
                this.gameState.initRound(1, 2, this.seatTier[this.seatCursor], this.seatCap[this.seatCursor], this.seatStakeB[this.seatCursor] * 1000);
                // When cash is below the table stake, every unit of cash becomes the starting
                // chips and cash drops to 0.
                if (this.money < this.seatStakeB[this.seatCursor] * 1000) {
                    this.gameState.currentPlayer.level = this.money;
                    this.money = 0;
                }
                else {
                    this.money -= this.seatStakeB[this.seatCursor] * 1000;
                }
                GameCanvas.playOnce(GameScreen.sfxConfirm);
                GameScreen.pendingScreen = 49;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Offered in mode 2 after a bust. The player marks one uncleared condition; the left soft key
     * records it, cashes out chips and returns to the map, or plays the seat's bonus story when
     * that completes all five.
     */
    private void drawChooseCondition(final Graphics graphics) {
        this.drawMapBackground(graphics);
        graphics.drawImage(this.imageSet.getImage(91), 120, 89, 17);
        drawNumber(graphics, this.gameState.numberImage, 75, 111, this.seatStakeA[this.seatCursor] * 1000, 0, false, 24, 7, 10);
        drawNumber(graphics, this.gameState.numberImage, 75, 143, this.seatStakeB[this.seatCursor] * 1000, 0, false, 24, 7, 10);
        drawNumber(graphics, this.gameState.numberImage, 75, 175, this.seatCap[this.seatCursor], 0, false, 24, 7, 10);
        GameScreen.frameTick = (++GameScreen.frameTick & 0x7);
        int lineY = 97;
        for (int i = 0; i < 5; ++i) {
            if (GameScreen.cursor == i) {
                graphics.setColor(16762308);
                graphics.fillRect(85, lineY - 1, 100, 22);
            }
            final byte goal = this.seatOdds[this.seatCursor * 5 + i];
            // The chosen condition blinks between two colours; other rows are red when cleared and
            // black otherwise.
            if ((this.selectedMask & 1 << i) == 0x0) {
                graphics.setColor(((this.savedUnlocks >> this.seatCursor * 5 & 1 << i) > 0) ? 16711680 : 0);
            }
            else {
                graphics.setColor((GameScreen.frameTick < 4) ? 16746496 : 16711680);
            }
            if (goal < 0) {
                graphics.drawString(new StringBuffer().append(Math.abs(goal)).append("\u756a\u4ee5\u4e0a").toString(), 85, lineY, 20);
            }
            else {
                graphics.drawString(this.fanTexts.getLine(goal - 1 << 2), 85, lineY, 20);
            }
            lineY += 22;
        }
        graphics.drawImage(this.imageSet.getImage(99), 120, 218, 17);
        drawOutlined(graphics, "\u9009\u62e9\u4e00\u4e2a\u8fc7\u5173\u6761\u4ef6", 120, 219, 17, 0, 16777215);
        if (this.selectedMask > 0) {
            drawLeftSoftKey(this.imageSet, 0);
        }
        switch (GameCanvas.lastKey) {
            case -6: {
                this.savedUnlocks |= this.selectedMask << this.seatCursor * 5;
                if (this.gameState.currentPlayer.level > 0) {
                    this.money += this.gameState.currentPlayer.level;
                }
                // Clearing the fifth condition raises the character limit to tier + 1 and saves
                // it, if it was lower.
                if ((this.savedUnlocks >> this.seatCursor * 5 & 0x1F) == 0x1F) {
                    if (this.maxLevel < this.seatTier[this.seatCursor] + 1) {
                        this.maxLevel = this.seatTier[this.seatCursor] + 1;
                        GameCanvas.writeByte((byte)(this.seatTier[this.seatCursor] + 1), 1313);
                        GameCanvas.saveRecord();
                    }
                    this.startAnimation(this.seatBonus[this.seatCursor], (byte)59);
                    return;
                }
                GameScreen.pendingScreen = 59;
                return;
            }
            case -5:
            case 53: {
                // Only uncleared conditions can be picked, and picking replaces any earlier
                // choice, so at most one bit is ever set.
                if ((this.savedUnlocks >> this.seatCursor * 5 & 1 << GameScreen.cursor) == 0x0) {
                    this.selectedMask = 1 << GameScreen.cursor;
                    return;
                }
                break;
            }
            case -2:
            case 56: {
                GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 5, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -1:
            case 50: {
                GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 5, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Shows the same two pages as the casino info, plus the prize line. prizeLevel below 10 is an
     * item named by itemTexts line prizeLevel << 1; larger values are cash.
     */
    private void drawReward(final Graphics graphics) {
        this.gameState.drawAll(graphics, false);
        if (BattleCanvas.mirrored) {
            graphics.translate(40, -69);
        }
        if (GameScreen.cursor == 0) {
            graphics.drawImage(this.imageSet.getImage(91), 120, 89, 17);
            drawNumber(graphics, this.gameState.numberImage, 75, 111, this.seatStakeA[this.seatCursor] * 1000, 0, false, 24, 7, 10);
            drawNumber(graphics, this.gameState.numberImage, 75, 143, this.seatStakeB[this.seatCursor] * 1000, 0, false, 24, 7, 10);
            drawNumber(graphics, this.gameState.numberImage, 75, 175, this.seatCap[this.seatCursor], 0, false, 24, 7, 10);
            GameScreen.frameTick = (++GameScreen.frameTick & 0x7);
            int lineY = 97;
            for (int i = 0; i < 5; ++i) {
                final byte goal = this.seatOdds[this.seatCursor * 5 + i];
                if ((this.selectedMask & 1 << i) == 0x0) {
                    graphics.setColor(((this.savedUnlocks >> this.seatCursor * 5 & 1 << i) > 0) ? 16711680 : 0);
                }
                else {
                    graphics.setColor((GameScreen.frameTick < 4) ? 16746496 : 16711680);
                }
                if (goal < 0) {
                    graphics.drawString(new StringBuffer().append(Math.abs(goal)).append("\u756a\u4ee5\u4e0a").toString(), 85, lineY, 20);
                }
                else {
                    graphics.drawString(this.fanTexts.getLine(goal - 1 << 2), 85, lineY, 20);
                }
                lineY += 22;
            }
        }
        else {
            graphics.drawImage(this.imageSet.getImage(42), 120, 89, 17);
            GameScreen.frameTick = ++GameScreen.frameTick % 12;
            final byte tier = this.seatTier[this.seatCursor];
            graphics.drawImage(this.gameState.renderer.tiles.getImage(8 + tier * 6 + (GameScreen.frameTick >> 1)), 82, 187, 33);
            drawClipped(this.imageSet.getImage(92), 153, 100, 0, tier * 13, 27, 13);
            drawClipped(this.imageSet.getImage(50), 172, 126, 13 * (this.costA[tier] - 1), 0, 13, 13);
            drawClipped(this.imageSet.getImage(50), 172, 152, 13 * (this.costB[tier] - 1), 0, 13, 13);
            drawClipped(this.imageSet.getImage(50), 172, 178, 13 * (this.costC[tier] - 1), 0, 13, 13);
        }
        graphics.drawImage(this.imageSet.getImage(99), 120, 218, 17);
        if (this.prizeLevel < 10) {
            drawOutlined(graphics, new StringBuffer().append("\u5956\u52b1").append(this.itemTexts.getLine(this.prizeLevel << 1)).toString(), 120, 219, 17, 0, 16777215);
        }
        else {
            drawOutlined(graphics, new StringBuffer().append("\u5956\u52b1 ").append(this.prizeLevel).append(" \u5143").toString(), 120, 219, 17, 0, 16777215);
        }
        if (BattleCanvas.mirrored) {
            graphics.translate(-40, 69);
        }
        drawSoftKey(this.imageSet, 0);
        // When this seat's group is complete, any key raises and saves the character limit, cashes
        // out chips and plays the bonus story; otherwise it returns to screen 47.
        if ((this.savedUnlocks >> this.seatCursor * 5 & 0x1F) == 0x1F) {
            switch (GameCanvas.lastKey) {
                case -7:
                case -6:
                case -5:
                case 53: {
                    this.maxLevel = Math.max(this.maxLevel, this.seatTier[this.seatCursor] + 1);
                    GameCanvas.writeByte((byte)this.maxLevel, 1313);
                    GameCanvas.saveRecord();
                    if (this.gameState.currentPlayer.level > 0) {
                        this.money += this.gameState.currentPlayer.level;
                    }
                    this.startAnimation(this.seatBonus[this.seatCursor], (byte)59);
                    break;
                }
            }
            return;
        }
        switch (GameCanvas.lastKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                GameScreen.pendingScreen = 47;
                break;
            }
        }
    }

    /**
     * Sells the 7 items shown in two rows of four (48-pixel cells), each with its count from 0 to
     * 9 as one digit cell.
     */
    private void drawShop(final Graphics graphics) {
        this.drawBackground(graphics);
        graphics.drawImage(this.imageSet.getImage(106), 4, 140, 20);
        graphics.drawImage(this.imageSet.getImage(107), 4, 160, 20);
        graphics.drawImage(this.imageSet.getImage(38), 0, 180, 20);
        graphics.drawImage(this.imageSet.getImage(105), 171, 92, 20);
        for (int i = 0; i < 7; ++i) {
            final int x = (i & 0x3) * 48 + 4;
            final int y = (i >> 2) * 48 + 8;
            graphics.drawImage(this.imageSet.getImage(i + 109), x + 5 + 2, y + 5 + 2, 20);
            graphics.setColor(9325341);
            graphics.drawRect(x, y, 41, 41);
            if (i == GameScreen.cursor) {
                graphics.setColor(9042175);
                graphics.drawRect(x - 1, y - 1, 43, 43);
            }
            drawClipped(this.gameState.numberImage, x + 34, y + 31, 0, (this.savedSkills >> (i << 2) & 0xF) * 10, 7, 10);
        }
        // The price per item is (nibble cursor of 54720593) * 300 + 300, so a nibble of 0 costs
        // 300 and each step adds 300. It is drawn padded to 4 digits.
        final int price = (54720593 >> (GameScreen.cursor << 2) & 0xF) * 300 + 300;
        drawOutlined(graphics, this.itemTexts.getLine(GameScreen.cursor << 1), 34, 151, 36, 0, 16777215);
        drawNumber(graphics, this.gameState.numberImage, 33, 162, price, 4, false, 20, 7, 10);
        drawNumber(graphics, this.gameState.numberImage, 70, 162, this.money, 0, false, 20, 7, 10);
        // A negative messageCode shows an error until dismissed: -1 for too little cash (which
        // also opens purchase scene 2) and -2 for a count already at 9.
        if (this.messageCode < 0) {
            graphics.setColor(0);
            graphics.drawString((this.messageCode == -1) ? "\u4f60\u6ca1\u90a3\u4e48\u591a\u94b1\u5509" : "\u6bcf\u79cd\u6700\u591a\u4e709\u4e2a", 120, 202, 17);
            drawLeftSoftKey(this.imageSet, 0);
            switch (GameCanvas.lastKey) {
                case -7:
                case -6:
                case -5:
                case 53: {
                    if (this.messageCode == -1) {
                        this.scenes.enter(2, false, false);
                    }
                    this.messageCode = 0;
                    break;
                }
            }
            return;
        }
        graphics.setClip(0, 184, 240, 70);
        final String line;
        // wrapText returns the number of rows in element 0 and each row's length after that. The
        // description scrolls up 1 pixel per frame from 70 pixels down and restarts once its last
        // row has passed the top.
        final byte[] wrapText = TextLines.wrapText(line = this.itemTexts.getLine((GameScreen.cursor << 1) + 1), 218, 7);
        int lineY = 70 - GameScreen.frameTick;
        graphics.setColor(0);
        int start = 0;
        for (int i = 1; i <= wrapText[0]; ++i) {
            graphics.drawSubstring(line, start, wrapText[i], 4, lineY + 184, 20);
            start += wrapText[i];
            lineY += 18;
        }
        graphics.setClip(0, 0, 240, 320);
        ++GameScreen.frameTick;
        if (lineY <= 0) {
            GameScreen.frameTick = 0;
        }
        drawLeftSoftKey(this.imageSet, 11);
        drawRightSoftKey(this.imageSet, 3);
        switch (GameCanvas.lastKey) {
            case -7: {
                // Leaving the shop plays this seat's bonus story, then returns to the map.
                this.startAnimation(this.seatBonus[this.seatCursor], (byte)59);
                return;
            }
            case -6:
            case -5:
            case 53: {
                // A purchase needs a count below 9 and enough cash; adding 1 << (cursor << 2)
                // raises only that item's nibble.
                if ((this.savedSkills >> (GameScreen.cursor << 2) & 0xF) < 9) {
                    if (price <= this.money) {
                        this.money -= price;
                        this.savedSkills += 1 << (GameScreen.cursor << 2);
                        GameCanvas.playOnce(GameScreen.sfxMove);
                        return;
                    }
                    GameCanvas.playOnce(GameScreen.sfxDeny);
                    this.messageCode = -1;
                    return;
                }
                GameCanvas.playOnce(GameScreen.sfxDeny);
                this.messageCode = -2;
                return;
            }
            case -4:
            case 54: {
                GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 7, true);
                GameScreen.frameTick = 0;
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            case -3:
            case 52: {
                GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 7, true);
                GameScreen.frameTick = 0;
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                // Up and down flip between rows with XOR 4. Item 3 has no partner below (3 ^ 4 = 7
                // is past the last item), so it stays.
                if (GameScreen.cursor != 3) {
                    GameScreen.cursor ^= 0x4;
                    GameScreen.frameTick = 0;
                    GameCanvas.playOnce(GameScreen.sfxMove);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks an item during a round. Items not in usableItems are greyed out, and one icon is drawn
     * for each remaining use. Confirm needs both a nonzero count and a usable bit before going to
     * the use animation on screen 58.
     */
    private void drawItemSelect(final Graphics graphics) {
        this.drawBackground(graphics);
        if (BattleCanvas.mirrored) {
            graphics.translate(0, -21);
        }
        graphics.drawImage(this.imageSet.getImage(106), 4, 140, 20);
        graphics.drawImage(this.imageSet.getImage(108), 4, 160, 20);
        for (int i = 0; i < this.charms; ++i) {
            graphics.drawImage(this.imageSet.getImage(116), 35 + i * 20, 157, 20);
        }
        drawOutlined(graphics, this.itemTexts.getLine(this.seatIndex << 1), 34, 151, 36, 0, 16777215);
        if (BattleCanvas.mirrored) {
            graphics.translate(0, 21);
            graphics.translate(0, -4);
        }
        for (int i = 0; i < 7; ++i) {
            final int x = (i & 0x3) * 48 + 4;
            final int y = (i >> 2) * 48 + 8;
            if ((this.usableItems & 1 << i) > 0) {
                graphics.setColor(9325341);
                graphics.drawRect(x, y, 41, 41);
            }
            else {
                graphics.setColor(8947848);
                graphics.fillRect(x, y, 42, 42);
            }
            graphics.drawImage(this.imageSet.getImage(i + 109), x + 5 + 2, y + 5 + 2, 20);
            if (i == this.seatIndex) {
                graphics.setColor(9042175);
                graphics.drawRect(x - 1, y - 1, 43, 43);
            }
            drawClipped(this.gameState.numberImage, x + 34, y + 31, 0, (this.savedSkills >> (i << 2) & 0xF) * 10, 7, 10);
        }
        if (BattleCanvas.mirrored) {
            graphics.translate(0, 4);
            // Extra landscape shift for the description box; undone before the clip is restored.
            graphics.translate(0, Tuning.offset);
        }
        graphics.drawImage(this.imageSet.getImage(38), 0, 180, 20);
        graphics.setClip(0, 184, 240, 70);
        final String line;
        final byte[] wrapText = TextLines.wrapText(line = this.itemTexts.getLine((this.seatIndex << 1) + 1), 218, 7);
        int lineY = 70 - GameScreen.frameTick;
        graphics.setColor(0);
        int start = 0;
        for (int i = 1; i <= wrapText[0]; ++i) {
            graphics.drawSubstring(line, start, wrapText[i], 4, lineY + 184, 20);
            start += wrapText[i];
            lineY += 18;
        }
        ++GameScreen.frameTick;
        if (lineY <= 0) {
            GameScreen.frameTick = 0;
        }
        if (BattleCanvas.mirrored) {
            graphics.translate(0, -Tuning.offset);
            graphics.setClip(0, 0, 320, 240);
        }
        else {
            graphics.setClip(0, 0, 240, 320);
        }
        drawSoftKey(this.imageSet, 2);
        int keyCode = GameCanvas.lastKey;
        if (BattleCanvas.mirrored) {
            keyCode = rotateKey(keyCode);
        }
        switch (keyCode) {
            case -7:
            case -6: {
                GameScreen.pendingScreen = 32;
                return;
            }
            case -5:
            case 53:
            // 9999 is accepted as a confirm code alongside 5 and -5.
            case 9999: {
                if ((this.savedSkills >> (this.seatIndex << 2) & 0xF) > 0) {
                    if ((this.usableItems & 1 << this.seatIndex) > 0) {
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        GameScreen.pendingScreen = 58;
                        return;
                    }
                    GameCanvas.playOnce(GameScreen.sfxDeny);
                    return;
                }
                GameCanvas.playOnce(GameScreen.sfxDeny);
                return;
            }
            case -4:
            case 54: {
                this.seatIndex = GameCanvas.wrapNext(this.seatIndex, 7, true);
                GameScreen.frameTick = 0;
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            case -3:
            case 52: {
                this.seatIndex = GameCanvas.wrapPrev(this.seatIndex, 7, true);
                GameScreen.frameTick = 0;
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                if (this.seatIndex != 3) {
                    this.seatIndex ^= 0x4;
                    GameScreen.frameTick = 0;
                    GameCanvas.playOnce(GameScreen.sfxMove);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks the opponent an item acts on. Slots 0, 1 and 2 map to seats 0, 2 and 3, and only the 5
     * key confirms. Items 0 and 5 take their charge here; item 4 is charged on screen 50; item 6
     * takes effect at once.
     */
    private void drawTargetSelect(final Graphics graphics) {
        this.gameState.drawAll(graphics, true);
        int keyCode = GameCanvas.lastKey;
        int markerX = 0;
        int markerY = 0;
        int target = 0;
        if (BattleCanvas.mirrored) {
            switch (this.selectedSlot) {
                case 0: {
                    markerX = 292;
                    markerY = 138;
                    target = 0;
                    break;
                }
                case 1: {
                    markerX = 27;
                    markerY = 138;
                    target = 2;
                    break;
                }
                case 2: {
                    markerX = 160;
                    markerY = 108;
                    target = 3;
                    break;
                }
            }
        }
        else {
            switch (this.selectedSlot) {
                case 0: {
                    markerX = 212;
                    markerY = 190;
                    target = 0;
                    break;
                }
                case 1: {
                    markerX = 27;
                    markerY = 190;
                    target = 2;
                    break;
                }
                case 2: {
                    markerX = 120;
                    markerY = 160;
                    target = 3;
                    break;
                }
            }
        }
        GameScreen.frameTick = (++GameScreen.frameTick & 0x3);
        graphics.drawImage(this.imageSet.getImage(43), markerX, markerY + GameScreen.frameTick, 17);
        drawSoftKey(this.imageSet, 2);
        if (BattleCanvas.mirrored) {
            keyCode = rotateKey(keyCode);
        }
        // The label lets the item branches leave the key switch without leaving the method.
        keys: switch (keyCode) {
            case -6: {
                GameScreen.pendingScreen = 32;
                return;
            }
            case -4:
            case 54: {
                this.selectedSlot = GameCanvas.wrapNext(this.selectedSlot, 3, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -3:
            case 52: {
                this.selectedSlot = GameCanvas.wrapPrev(this.selectedSlot, 3, true);
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            case 53: {
                // subStep keeps the item index for the next screen.
                GameScreen.subStep = this.seatIndex;
                GameScreen.frameTick = 0;
                switch (this.seatIndex) {
                    case 0: {
                        this.selectedSlot = target;
                        this.savedSkills -= 1 << (this.seatIndex << 2);
                        --this.charms;
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        GameScreen.pendingScreen = 52;
                        break keys;
                    }
                    case 4: {
                        // Items 4 and 5 refuse a target that is already ready.
                        if (this.gameState.players[target].ready) {
                            GameCanvas.playOnce(GameScreen.sfxDeny);
                            this.showMessage("\u5bf9\u65b9\u5df2\u7ecf\u4e0a\u542c", 54, 0);
                            break keys;
                        }
                        this.selectedSlot = target;
                        // Item 4 offers the fixed set of tiles in this mask and marks as existing
                        // each tile the target holds: a nonzero 4-bit count at rank << 2 of
                        // bits[suit] sets bit suit << 4 | rank.
                        this.reachMaskLow = 71499033608061950L;
                        GameScreen.cursor = 1;
                        this.reachMaskHigh = 0L;
                        for (int suit = 0; suit < 4; ++suit) {
                            final long bits = this.gameState.players[this.selectedSlot].bits[suit];
                            for (int rank = 1; rank <= 9; ++rank) {
                                if ((bits >> (rank << 2) & 0xFL) != 0x0L) {
                                    this.reachMaskHigh |= 1L << (suit << 4 | rank);
                                }
                            }
                        }
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        GameScreen.pendingScreen = 50;
                        break keys;
                    }
                    case 5: {
                        if (this.gameState.players[target].ready) {
                            GameCanvas.playOnce(GameScreen.sfxDeny);
                            this.showMessage("\u5bf9\u65b9\u5df2\u7ecf\u4e0a\u542c", 54, 0);
                            break keys;
                        }
                        this.selectedSlot = target;
                        this.savedSkills -= 1 << (this.seatIndex << 2);
                        --this.charms;
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        GameScreen.pendingScreen = 51;
                        break keys;
                    }
                    case 6: {
                        this.savedSkills -= 1 << (this.seatIndex << 2);
                        --this.charms;
                        // Item 6 only flags the target and shows a message that returns to play;
                        // the text picks one character of its escaped prefix by the target seat.
                        this.gameState.players[target].done = true;
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        this.showMessage(new StringBuffer().append("\u4e0b\u672c\u4e0a\u5bf9".charAt(target)).append("\u5bb6\u4e0d\u80fd\u5403\u78b0\u6760\u724c\u4e86").toString(), 32, 0);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Slides the target's hand and the player's hand 45 pixels apart over frames 16 to 31, then
     * swaps their whole state after frame 48 and returns to play.
     */
    private void drawSwapHands(final Graphics graphics) {
        this.gameState.drawAll(graphics, true);
        if (BattleCanvas.mirrored) {
            graphics.translate(40, 0);
        }
        graphics.drawImage(this.imageSet.getImage(38), 120, 120, 17);
        // collectTiles fills the shared handTiles buffer that drawTiles reads, so it must be
        // called for each hand right before that hand's tiles are drawn.
        SudokuSolver.collectTiles(this.gameState.players[this.selectedSlot].bits);
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.tileImage, 15, 23, 15, 1, 2);
        // For example, frame 24 gives (24 % 16) * 45 / 16 = 22 pixels; frames before 16 give 0 and
        // frames from 32 on give 45.
        final int slide = (GameScreen.frameTick < 16) ? 0 : ((GameScreen.frameTick >= 32) ? 45 : (GameScreen.frameTick % 16 * 45 / 16));
        int opponentWidth = 0;
        for (int i = 1; i <= this.gameState.players[this.selectedSlot].meldCount; ++i) {
            SudokuSolver.drawMeld(graphics, this.gameState.players[this.selectedSlot].melds[i], 6 + (i - 1) * 47, slide + 124, true, false);
            opponentWidth += 47;
        }
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.counterImage, 16, 25, 15, 2, 9);
        SudokuSolver.drawTiles(SudokuSolver.handTiles, SudokuSolver.tileCount, -1, opponentWidth + 6, slide + 124);
        SudokuSolver.collectTiles(this.gameState.currentPlayer.bits);
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.tileImage, 15, 23, 15, 1, 2);
        int playerWidth = 0;
        for (int i = 1; i <= this.gameState.currentPlayer.meldCount; ++i) {
            SudokuSolver.drawMeld(graphics, this.gameState.currentPlayer.melds[i], 6 + (i - 1) * 47, 169 - slide, true, false);
            playerWidth += 47;
        }
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.counterImage, 16, 25, 15, 2, 9);
        SudokuSolver.drawTiles(SudokuSolver.handTiles, SudokuSolver.tileCount, -1, playerWidth + 6, 169 - slide);
        if (BattleCanvas.mirrored) {
            graphics.translate(-40, 0);
        }
        if (++GameScreen.frameTick > 48) {
            SearchState.swapState(this.gameState.currentPlayer, this.gameState.players[this.selectedSlot]);
            // Refills the shared buffer from the player's new hand so later screens show the right
            // tiles.
            SudokuSolver.collectTiles(this.gameState.currentPlayer.bits);
            this.gameState.cursor = 0;
            GameScreen.pendingScreen = 32;
        }
    }

    /**
     * Shows the target's hand until any soft key or 5 is pressed, then refills the shared tile
     * buffer with the player's own hand before returning.
     */
    private void drawPeekHand(final Graphics graphics) {
        this.gameState.drawAll(graphics, true);
        if (BattleCanvas.mirrored) {
            graphics.translate(40, 0);
        }
        graphics.drawImage(this.imageSet.getImage(38), 120, 120, 17);
        SudokuSolver.collectTiles(this.gameState.players[this.selectedSlot].bits);
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.tileImage, 15, 23, 15, 1, 2);
        int handWidth = 0;
        for (int i = 1; i <= this.gameState.players[this.selectedSlot].meldCount; ++i) {
            SudokuSolver.drawMeld(graphics, this.gameState.players[this.selectedSlot].melds[i], 6 + (i - 1) * 47, 148, true, false);
            handWidth += 47;
        }
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.counterImage, 16, 25, 15, 2, 9);
        SudokuSolver.drawTiles(SudokuSolver.handTiles, SudokuSolver.tileCount, -1, handWidth + 6, 148);
        if (BattleCanvas.mirrored) {
            graphics.translate(-40, 0);
        }
        drawSoftKey(this.imageSet, 3);
        switch (GameCanvas.lastKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                SudokuSolver.collectTiles(this.gameState.currentPlayer.bits);
                GameScreen.pendingScreen = 32;
                break;
            }
        }
    }

    /**
     * With subStep 0 it is a picker over the tiles in reachMaskLow. After a pick, subStep 1 to 4
     * plays the exchange: the current tile shows for 11 frames, two halves open over 41 frames and
     * close again, then the chosen tile shows and becomes the current tile.
     */
    private void drawTileSwap(final Graphics graphics) {
        this.gameState.drawAll(graphics, true);
        if (BattleCanvas.mirrored) {
            graphics.translate(40, 0);
        }
        graphics.drawImage(this.imageSet.getImage(38), 120, 110, 17);
        drawClipped(this.imageSet.getImage(38), 0, 186, 0, 56, 240, 24);
        if (GameScreen.subStep > 0) {
            SudokuSolver.setTileSheet(this.gameState.digitFont, 15, 20);
            SudokuSolver.setHintSheet(this.gameState.slotImage, 20, 31, 20, 2, 2);
            switch (GameScreen.subStep) {
                case 1: {
                    SudokuSolver.drawTile(SudokuSolver.current, 110, 144, false);
                    if (++GameScreen.frameTick > 10) {
                        GameScreen.frameTick = 0;
                        GameScreen.subStep = 2;
                    }
                    break;
                }
                case 2: {
                    graphics.drawImage(this.imageSet.getImage(44), 120 + (GameScreen.frameTick >> 1), 144, 17);
                    graphics.drawImage(this.imageSet.getImage(45), 120 - (GameScreen.frameTick + 1 >> 1), 144, 17);
                    if (++GameScreen.frameTick > 40) {
                        GameScreen.subStep = 3;
                    }
                    break;
                }
                case 3: {
                    graphics.drawImage(this.imageSet.getImage(44), 120 + (GameScreen.frameTick >> 1), 144, 17);
                    graphics.drawImage(this.imageSet.getImage(45), 120 - (GameScreen.frameTick + 1 >> 1), 144, 17);
                    if (--GameScreen.frameTick == 0) {
                        GameScreen.frameTick = 0;
                        GameScreen.subStep = 4;
                    }
                    break;
                }
                case 4: {
                    SudokuSolver.drawTile(GameScreen.cursor, 110, 144, false);
                    if (++GameScreen.frameTick > 10) {
                        // The chosen tile becomes SudokuSolver.current, with its suit and rank
                        // nibbles.
                        SudokuSolver.currentHigh = (SudokuSolver.current = (byte)GameScreen.cursor) >> 4;
                        SudokuSolver.currentLow = (SudokuSolver.current & 0xF);
                        SudokuSolver.findHandType(this.gameState.players[SudokuSolver.turn].bits, SudokuSolver.current, 31);
                        // A winning tile for an opponent on turn ends the round with their win.
                        // For the player it opens the action prompt with only bit 3 (value 8) set.
                        // Otherwise play resumes.
                        if (SudokuSolver.handType != 0) {
                            if (SudokuSolver.turn != 1) {
                                SudokuSolver.winner = SudokuSolver.turn;
                                SudokuSolver.evaluateHand(this.gameState.players[SudokuSolver.winner], SudokuSolver.current, 0x2 | SudokuSolver.flagBits);
                                this.gameState.startMove(SudokuSolver.current, 0, SudokuSolver.turn, SudokuSolver.turn);
                                break;
                            }
                            this.gameState.actionFlags = 8;
                            this.gameState.selectedCard = SudokuSolver.current;
                            GameScreen.pendingScreen = 34;
                            break;
                        }
                        GameScreen.pendingScreen = 32;
                    }
                    break;
                }
                default:
                    break;
            }
            if (BattleCanvas.mirrored) {
                graphics.translate(-40, 0);
            }
            return;
        }
        SudokuSolver.setTileSheet(this.gameState.fontImage, 12, 14);
        SudokuSolver.setHintSheet(this.gameState.tileImage, 15, 23, 15, 1, 2);
        // Tiles are laid out as rank columns 15 pixels apart and suit rows 23 pixels apart,
        // drawing only codes in reachMaskLow.
        for (int suit = 0; suit < 4; ++suit) {
            for (int rank = 1; rank <= 9; ++rank) {
                final int tile = suit << 4 | rank;
                if ((1L << tile & this.reachMaskLow) != 0x0L) {
                    SudokuSolver.drawTile(tile, 52 + (rank - 1) * 15, 114 + suit * 23, GameScreen.cursor == tile);
                }
            }
        }
        if (BattleCanvas.mirrored) {
            graphics.translate(-40, 0);
        }
        drawSoftKey(this.imageSet, 2);
        final int previous = GameScreen.cursor;
        int keyCode = GameCanvas.lastKey;
        if (BattleCanvas.mirrored) {
            keyCode = rotateKey(keyCode);
        }
        switch (keyCode) {
            case -7:
            case -6: {
                GameScreen.pendingScreen = 32;
                break;
            }
            case -5:
            case 53: {
                // The item is spent before the tile is checked, so a pick not in reachMaskHigh
                // still uses it up.
                this.savedSkills -= 1 << (this.seatIndex << 2);
                --this.charms;
                if ((1L << GameScreen.cursor & this.reachMaskHigh) > 0L) {
                    GameScreen.subStep = 1;
                    GameScreen.frameTick = 0;
                    switch (this.seatIndex) {
                        case 1:
                        case 2: {
                            // Items 1 and 2 replace the chosen tile in the wall with the current
                            // tile. Item 4 takes it from the target's hand and gives the target
                            // the current tile instead.
                            for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; ++i) {
                                if (GameScreen.cursor == SudokuSolver.deck[i]) {
                                    SudokuSolver.deck[i] = SudokuSolver.current;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            this.gameState.players[this.selectedSlot].bits[GameScreen.cursor >> 4] = SudokuSolver.removeTile(this.gameState.players[this.selectedSlot].bits[GameScreen.cursor >> 4], GameScreen.cursor);
                            this.gameState.players[this.selectedSlot].bits[SudokuSolver.current >> 4] = SudokuSolver.addTile(this.gameState.players[this.selectedSlot].bits[SudokuSolver.current >> 4], SudokuSolver.current);
                            break;
                        }
                        default:
                            break;
                    }
                    GameCanvas.playOnce(GameScreen.sfxConfirm);
                    break;
                }
                GameCanvas.playOnce(GameScreen.sfxDeny);
                this.showMessage("\u53ef\u60dc\u6ca1\u6709\u8fd9\u5f20\u724c,\u6d6a\u8d39\u4e86\u4e00\u4e2a\u9053\u5177", 32, 0);
                break;
            }
            case -4:
            case 54: {
                // Left and right change the rank from 0 to 9 and keep the suit bits (0x30); up and
                // down change the suit from 0 to 3 and keep the rank.
                GameScreen.cursor = ((GameScreen.cursor & 0x30) | GameCanvas.wrapNext(GameScreen.cursor & 0xF, 10, false));
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -3:
            case 52: {
                GameScreen.cursor = ((GameScreen.cursor & 0x30) | GameCanvas.wrapPrev(GameScreen.cursor & 0xF, 10, false));
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -2:
            case 56: {
                GameScreen.cursor = ((GameScreen.cursor & 0xF) | GameCanvas.wrapNext(GameScreen.cursor >> 4, 4, true) << 4);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -1:
            case 50: {
                GameScreen.cursor = ((GameScreen.cursor & 0xF) | GameCanvas.wrapPrev(GameScreen.cursor >> 4, 4, true) << 4);
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            default:
                break;
        }
        // A move onto a tile that is not offered is undone, so the cursor stays on offered tiles.
        if ((1L << GameScreen.cursor & this.reachMaskLow) == 0x0L) {
            GameScreen.cursor = previous;
        }
    }

    /**
     * A code of 0 or more switches to message screen 72 (mode 1) or 24, which goes to that code
     * once dismissed. A negative code leaves the screen unchanged, so the caller must draw the
     * message and handle the keys itself.
     */
    public final void showMessage(final String message, final int messageCode, final int messageMode) {
        GameScreen.useAltArt = true;
        this.message = message;
        this.messageCode = messageCode;
        this.messageMode = messageMode;
        if (messageCode >= 0) {
            GameScreen.pendingScreen = ((messageMode == 1) ? 72 : 24);
        }
    }

    private void drawMessage(final Graphics graphics) {
        boolean wide = BattleCanvas.mirrored;
        // Mode 0 draws the message over the table; mode 1 over the map and always in portrait.
        switch (this.messageMode) {
            case 0: {
                this.gameState.drawAll(graphics, true);
                break;
            }
            case 1: {
                this.drawMapBackground(graphics);
                wide = false;
                break;
            }
        }
        graphics.setColor(0);
        final int length;
        final int lineCount;
        // Breaks the text into rows of 7 or 8 characters. lineCount is (length - 1) / 8 + 1, and
        // perLine is 7 when length % 8 is below 4. For example, 19 characters give 3 lines of 7, 7
        // and 5.
        final int perLine = ((lineCount = ((length = this.message.length()) - 1) / 8 + 1) == 1) ? length : ((length % 8 < 4) ? 7 : 8);
        if (wide) {
            graphics.drawImage(this.imageSet.getImage(38), 160, 80, 17);
            // Rows are 18 pixels apart and centred on y 120 in the wide layout or 160 in portrait.
            for (int y = 120 - lineCount * 18 / 2, start = 0; start < length; start += perLine, y += 18) {
                graphics.drawSubstring(this.message, start, Math.min(perLine, length - start), 160, y, 17);
            }
        }
        else {
            graphics.drawImage(this.imageSet.getImage(38), 120, 120, 17);
            for (int y = 160 - lineCount * 18 / 2, start = 0; start < length; start += perLine, y += 18) {
                graphics.drawSubstring(this.message, start, Math.min(perLine, length - start), 120, y, 17);
            }
        }
        if (this.messageCode >= 0) {
            if (wide) {
                drawSoftKey(this.imageSet, 0);
            }
            else {
                drawLeftSoftKey(this.imageSet, 0);
            }
            switch (GameCanvas.lastKey) {
                case -7:
                case -6:
                case -5:
                case 53: {
                    GameScreen.pendingScreen = this.messageCode;
                    // Messages that start with the same prefix as the stake refusal built on
                    // screen 59 also open purchase scene 2.
                    if (this.message.startsWith("\u672c\u8d4c\u573a\u9700\u8981\u672c\u91d1")) {
                        this.scenes.enter(2, false, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Picks one of 38 list entries, five rows at a time. An entry marked in the record bits at
     * 1649 is free; otherwise it costs one unit of item 3 (bits 12 to 15), and with none left the
     * purchase scene for item 3 opens. The choice goes to revealValue before screen 33.
     */
    private void drawFanSelect(final Graphics graphics) {
        this.gameState.drawAll(graphics, false);
        if (BattleCanvas.mirrored) {
            graphics.translate(40, -59);
        }
        graphics.drawImage(this.imageSet.getImage(38), 120, 111, 17);
        drawClipped(this.imageSet.getImage(38), 0, 187, 0, 58, 240, 22);
        int lineY = 115;
        int fan = GameScreen.subStep;
        int row = 0;
        while (row < 5 && fan < 38) {
            graphics.setColor((fan == GameScreen.cursor) ? 255 : 0);
            graphics.drawString(this.fanTexts.getLine(fan << 2), 32, lineY, 20);
            graphics.drawString(new StringBuffer().append(SudokuSolver.table[fan * 81]).append("\u756a").toString(), 208, lineY, 24);
            // One record bit per entry: byte entry >> 3, bit entry & 7.
            if (((0xFF & GameCanvas.readBits(1649, fan >> 3)) & 1 << (fan & 0x7)) != 0) {
                graphics.drawImage(this.imageSet.getImage(122), 16, lineY, 20);
            }
            ++fan;
            ++row;
            lineY += 18;
        }
        graphics.drawImage(this.imageSet.getImage(123), 0, 80, 20);
        drawClipped(this.gameState.numberImage, 26, 103, 0, (this.savedSkills >> 12 & 0xF) * 10, 7, 10);
        if (BattleCanvas.mirrored) {
            graphics.translate(-40, 59);
        }
        if (!BattleCanvas.mirrored) {
            drawRightSoftKey(this.imageSet, 2);
        }
        int keyCode = GameCanvas.lastKey;
        // While a direction key is held, it counts as a new press once GameCanvas.idleFrames
        // exceeds 3, which gives auto-repeat.
        switch (GameCanvas.pressedKey) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56: {
                if (GameCanvas.idleFrames > 3) {
                    keyCode = GameCanvas.pressedKey;
                }
                break;
            }
        }
        if (BattleCanvas.mirrored) {
            keyCode = rotateKey(keyCode);
        }
        switch (keyCode) {
            case -7: {
                this.gameState.revealValue = -1;
                GameScreen.pendingScreen = 33;
                return;
            }
            case -6:
            case -5:
            case 53: {
                if (((0xFF & GameCanvas.readBits(1649, GameScreen.cursor >> 3)) & 1 << (GameScreen.cursor & 0x7)) == 0) {
                    if ((this.savedSkills >> 12 & 0xF) > 0) {
                        this.gameState.revealValue = GameScreen.cursor;
                        // 4096 is 1 << 12, one unit of item 3.
                        this.savedSkills -= 4096;
                        GameCanvas.playOnce(GameScreen.sfxConfirm);
                        GameScreen.pendingScreen = 33;
                        return;
                    }
                    this.gameState.revealValue = GameScreen.cursor;
                    this.scenes.enter(3, false, false);
                    return;
                }
                this.gameState.revealValue = GameScreen.cursor;
                GameCanvas.playOnce(GameScreen.sfxConfirm);
                GameScreen.pendingScreen = 33;
                return;
            }
            case -2:
            case 56: {
                // Keeps the five-row window on the cursor: wrapping to 0 resets the top row, and
                // moving past the bottom row moves the top down by one.
                if ((GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 38, true)) == 0) {
                    GameScreen.subStep = 0;
                }
                else if (GameScreen.cursor >= GameScreen.subStep + 5) {
                    ++GameScreen.subStep;
                }
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -1:
            case 50: {
                // Wrapping up to 37 sets the top row to 33, so the last five entries are shown.
                if ((GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 38, true)) == 37) {
                    GameScreen.subStep = 33;
                }
                else if (GameScreen.cursor < GameScreen.subStep) {
                    --GameScreen.subStep;
                }
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Shows the item for about 20 frames, then rolls randomRange(1, 10) against costC for the
     * dealer's tier: at or below it the item is caught and one unit is lost. Otherwise it routes
     * by item: target choice for 0, 4, 5 and 6, and the tile picker for 1 and 2.
     */
    private void drawItemUse(final Graphics graphics) {
        this.gameState.drawAll(graphics, false);
        int dealerX;
        int dealerY;
        int boxX;
        int boxY;
        if (BattleCanvas.mirrored) {
            dealerX = 156;
            dealerY = 199;
            boxX = 82;
            boxY = 140;
        }
        else {
            dealerX = 116;
            dealerY = 279;
            boxX = 42;
            boxY = 220;
        }
        final int x = boxX;
        int y = boxY;
        graphics.drawImage(this.imageSet.getImage(119), x, y, 20);
        GameCanvas.drawImageFlipped(this.imageSet.getImage(119), x + 157, y, 24);
        y += 3;
        graphics.setColor(0);
        graphics.drawRect(x, y, 156, 54);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y, 155, 54);
        GameCanvas.drawImageMirrored(this.imageSet.getImage(119), x, y + 54, 20);
        GameCanvas.drawImage(this.imageSet.getImage(119), x + 157 - 80, y + 54, 3);
        graphics.setColor(0);
        graphics.drawString(this.itemTexts.getLine(this.seatIndex << 1), x + 5, y, 20);
        // The icon blinks on odd frames during the first 10 frames, then stays on.
        if (GameScreen.frameTick > 10 || (GameScreen.frameTick & 0x1) == 0x0) {
            graphics.drawImage(this.imageSet.getImage(109 + this.seatIndex), x + 78, y + 36, 3);
        }
        GameCanvas.drawImage(this.imageSet.getImage(118), dealerX, dealerY, 25168 >> (SudokuSolver.turn << 2) & 0xF);
        if (++GameScreen.frameTick > 20) {
            if (GameCanvas.randomRange(1, 10) <= this.costC[this.seatTier[this.seatCursor]]) {
                GameCanvas.playOnce(GameScreen.sfxDeny);
                this.savedSkills -= 1 << (this.seatIndex << 2);
                this.showMessage("\u7cdf\u7cd5,\u4f60\u7684\u5343\u672f\u88ab\u5e84\u5bb6\u8bc6\u7834\u5566!\u6d6a\u8d39\u4e86\u4e00\u4e2a\u9053\u5177.", 32, 0);
                return;
            }
            switch (this.seatIndex) {
                case 0:
                case 4:
                case 5:
                case 6: {
                    GameCanvas.playOnce(GameScreen.sfxConfirm);
                    GameScreen.pendingScreen = 54;
                    return;
                }
                case 1: {
                    // Items 1 and 2 refuse a current tile in suit 3 (high nibble 0x30).
                    if ((SudokuSolver.current & 0xF0) == 0x30) {
                        GameCanvas.playOnce(GameScreen.sfxDeny);
                        this.showMessage("\u4e0d\u80fd\u5bf9\u98ce\u7bad\u4f7f\u7528\u8be5\u9053\u5177", 32, 0);
                        return;
                    }
                    // 4295032833 has bits 0, 16 and 32 set; shifting by the rank offers the same
                    // rank in suits 0, 1 and 2. For example, tile 0x15 offers bits 5, 21 and 37.
                    this.reachMaskLow = 4295032833L << (SudokuSolver.current & 0xF);
                    GameScreen.cursor = SudokuSolver.current;
                    this.reachMaskHigh = 0L;
                    for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; ++i) {
                        this.reachMaskHigh |= 1L << SudokuSolver.deck[i];
                    }
                    GameCanvas.playOnce(GameScreen.sfxConfirm);
                    GameScreen.pendingScreen = 50;
                    return;
                }
                case 2: {
                    if ((SudokuSolver.current & 0xF0) == 0x30) {
                        GameCanvas.playOnce(GameScreen.sfxDeny);
                        this.showMessage("\u4e0d\u80fd\u5bf9\u98ce\u7bad\u4f7f\u7528\u8be5\u9053\u5177", 32, 0);
                        return;
                    }
                    // 1022 sets bits 1 to 9; shifting by suit << 4 offers every rank of the
                    // current tile's suit.
                    this.reachMaskLow = 1022L << (SudokuSolver.current >> 4 << 4);
                    GameScreen.cursor = SudokuSolver.current;
                    this.reachMaskHigh = 0L;
                    for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; ++i) {
                        this.reachMaskHigh |= 1L << SudokuSolver.deck[i];
                    }
                    GameCanvas.playOnce(GameScreen.sfxConfirm);
                    GameScreen.pendingScreen = 50;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Any soft key or 5 clears the flag bits above the low byte, which closes the example on the
     * next frame. The pattern is read per character: '#' is a face-down slot, '-' flips face-up
     * drawing, '/' starts a new row, '0' leaves a gap, and any other character c draws tile c -
     * 64.
     */
    private void drawExample(final Graphics graphics, final int fan) {
        switch (GameCanvas.lastKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                GameScreen.cursor &= 0xFF;
                break;
            }
        }
        graphics.drawImage(this.imageSet.getImage(38), 120, 94, 17);
        drawClipped(this.imageSet.getImage(38), 0, 170, 0, 24, 240, 56);
        final String pattern;
        // A pattern of exactly "0" means the entry has no example.
        if ((pattern = this.fanTexts.getLine((fan << 2) + 2)).equals("0")) {
            drawOutlined(graphics, "\u8be5\u756a\u578b\u6ca1\u6709\u4f8b\u724c", 120, 116, 17, 0, 16777215);
            return;
        }
        final int length = pattern.length();
        boolean faceUp = true;
        int y = 98;
        int x = 10;
        SudokuSolver.setTileSheet(this.gameState.digitFont, 15, 20);
        SudokuSolver.setHintSheet(this.gameState.slotImage, 20, 31, 20, 2, 2);
        for (int i = 0; i < length; ++i) {
            final char charAt;
            switch (charAt = pattern.charAt(i)) {
                case '#': {
                    drawClipped(this.gameState.slotImage, x, y, 0, 31, 20, 31);
                    x += 20;
                    break;
                }
                case '-': {
                    faceUp = !faceUp;
                    break;
                }
                case '/': {
                    x = 10;
                    y += 31;
                    break;
                }
                case '0': {
                    x += 20;
                    break;
                }
                default: {
                    SudokuSolver.drawTile(charAt - 64, x, y, faceUp);
                    x += 20;
                    break;
                }
            }
        }
    }

    /**
     * Lists the 80 entries ten rows at a time and scrolls the cursor's description across the
     * bottom bar. Confirm adds 256 to the cursor to open the example panel, which drawExample
     * closes again.
     */
    private void drawFanList(final Graphics graphics) {
        this.drawBackground(graphics);
        this.drawFrame(2, 2, 236, 246);
        int lineY = 10;
        int fan = GameScreen.subStep;
        int row = 0;
        while (row < 10 && fan < 80) {
            if (fan == (GameScreen.cursor & 0xFF)) {
                graphics.drawImage(this.imageSet.getImage(99), 120, lineY - 2, 17);
            }
            graphics.setColor(0);
            graphics.drawString(this.fanTexts.getLine(fan << 2), 20, lineY, 20);
            graphics.drawString(new StringBuffer().append(SudokuSolver.table[fan * 81]).append("\u756a").toString(), 220, lineY, 24);
            ++fan;
            ++row;
            lineY += 23;
        }
        graphics.drawImage(this.imageSet.getImage(99), 120, 264, 17);
        final String line = this.fanTexts.getLine(((GameScreen.cursor & 0xFF) << 2) + 1);
        final int stringWidth = GameCanvas.font.stringWidth(line);
        graphics.setColor(0);
        graphics.setClip(10, 266, 220, 18);
        // The description starts at x 230 and moves left 2 pixels per frame; it restarts once its
        // right end passes x 10.
        graphics.drawString(line, 230 - GameScreen.frameTick, 266, 20);
        graphics.setClip(0, 0, 240, 320);
        GameScreen.frameTick += 2;
        if (230 - GameScreen.frameTick + stringWidth < 10) {
            GameScreen.frameTick = 0;
        }
        graphics.drawImage(this.imageSet.getImage(72), 0, 264, 20);
        GameCanvas.drawImageFlipped(this.imageSet.getImage(72), 240, 264, 24);
        // While the example is open, list keys are ignored and only the example handles input.
        if (GameScreen.cursor >= 256) {
            this.drawExample(graphics, GameScreen.cursor & 0xFF);
            drawRightSoftKey(this.imageSet, 3);
            return;
        }
        drawLeftSoftKey(this.imageSet, 10);
        drawRightSoftKey(this.imageSet, 3);
        int keyCode = GameCanvas.lastKey;
        switch (GameCanvas.pressedKey) {
            case -2:
            case -1:
            case 50:
            case 56: {
                if (GameCanvas.idleFrames > 3) {
                    keyCode = GameCanvas.pressedKey;
                }
                break;
            }
        }
        switch (keyCode) {
            case -7: {
                GameScreen.pendingScreen = GameScreen.lastScreen;
                return;
            }
            case -6:
            case -5:
            case 53: {
                GameScreen.cursor += 256;
                return;
            }
            case -2:
            case 56: {
                GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 80, true);
                GameScreen.frameTick = 0;
                if (GameScreen.cursor == 0) {
                    GameScreen.subStep = 0;
                }
                else if (GameScreen.cursor >= GameScreen.subStep + 10) {
                    ++GameScreen.subStep;
                }
                GameCanvas.playOnce(GameScreen.sfxMove);
                break;
            }
            case -1:
            case 50: {
                GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 80, true);
                GameScreen.frameTick = 0;
                // Wrapping up to 79 sets the top row to 70, so the last ten entries are shown.
                if (GameScreen.cursor == 79) {
                    GameScreen.subStep = 70;
                }
                else if (GameScreen.cursor < GameScreen.subStep) {
                    --GameScreen.subStep;
                }
                GameCanvas.playOnce(GameScreen.sfxMove);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Queues story playback (screen 55) for the given story and remembers the screen to open when
     * it ends.
     */
    private void startAnimation(final int story, final byte nextScreen) {
        this.cursorSeat = story;
        this.cursorIndex = 0;
        this.cursorOffset = 0;
        this.cursorResult = nextScreen;
        GameScreen.pendingScreen = 55;
    }

    /**
     * Plays lines linkB[story] to linkB[story] + linkA[story] - 1, two wrapped rows at a time.
     * Confirm shows the next two rows or moves to the next line, and -7 skips to the next line.
     */
    private void drawStory(final Graphics graphics) {
        this.drawMapBackground(graphics);
        final byte firstLine = this.linkB[this.cursorSeat];
        GameScreen.frameTick = (++GameScreen.frameTick & 0x1F);
        final byte speaker;
        if ((speaker = this.pathData[firstLine + this.cursorIndex]) >= 0) {
            // Talking frames: within the 32-frame cycle, frames 0 to 3 and 8 to 11 add cardSuitsB
            // to the base frame, and the rest add cardSuitsA.
            this.gameState.renderer.drawFrame(this.cardFaces[speaker] + ((GameScreen.frameTick <= 11 && (GameScreen.frameTick > 7 || GameScreen.frameTick <= 3)) ? this.cardSuitsB[speaker] : this.cardSuitsA[speaker]), 80, 278, this.cardColors[speaker]);
        }
        drawClipped(this.imageSet.getImage(38), 0, 276, 0, 0, 240, 40);
        drawClipped(this.imageSet.getImage(38), 0, 316, 0, 76, 240, 4);
        final String line;
        final byte[] wrapText = TextLines.wrapText(line = this.storyLines.getLine(firstLine + this.cursorIndex), 214, 7);
        int start = 0;
        int y = 280;
        graphics.setColor(0);
        int shown = 0;
        for (int i = 1; shown < 2 && i <= wrapText[0]; ++i) {
            // Rows before cursorOffset are skipped, and start still advances over them so the
            // substring offsets stay correct.
            if (i - 1 >= this.cursorOffset) {
                graphics.drawSubstring(line, start, wrapText[i], 4, y, 20);
                ++shown;
                y += 18;
            }
            start += wrapText[i];
        }
        switch (GameCanvas.lastKey) {
            case -7: {
                ++this.cursorIndex;
                this.cursorOffset = 0;
                break;
            }
            case -6:
            case -5:
            case 53: {
                this.cursorOffset += 2;
                if (this.cursorOffset >= wrapText[0]) {
                    ++this.cursorIndex;
                    this.cursorOffset = 0;
                }
                break;
            }
        }
        // After the story's last line, the remembered screen opens.
        if (this.cursorIndex >= this.linkA[this.cursorSeat]) {
            GameScreen.pendingScreen = this.cursorResult;
        }
    }

    /**
     * Puts the current tile into the wall where the best tile was, makes the best tile current,
     * scores it as a win for seat 1, and starts the winning move from the seat on turn.
     */
    private void applyPickedTile() {
        for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; ++i) {
            if (this.pickedIndex == SudokuSolver.deck[i]) {
                SudokuSolver.deck[i] = SudokuSolver.current;
                break;
            }
        }
        SudokuSolver.current = (byte)this.pickedIndex;
        SudokuSolver.winner = 1;
        SudokuSolver.findHandType(this.gameState.currentPlayer.bits, SudokuSolver.current, 31);
        SudokuSolver.evaluateHand(this.gameState.currentPlayer, SudokuSolver.current, 0x2 | SudokuSolver.flagBits);
        this.gameState.startMove(SudokuSolver.current, 0, SudokuSolver.turn, 1);
    }

    /**
     * Tests one rank per frame while subStep runs from 0 to 9. Each candidate tile still in the
     * wall that completes the player's hand is scored, and the best one is kept. After that the
     * result is shown: no candidate returns to play with winScore -1; otherwise a recorded
     * purchase of item 5 applies it at once, and without one the purchase scene for item 5 opens.
     */
    private void drawWinSearch(final Graphics graphics) {
        final int frame = GameScreen.frameTick >> 1 & 0x1;
        this.gameState.updateLanes(false);
        this.gameState.drawScene(graphics);
        if (BattleCanvas.mirrored) {
            graphics.drawImage(this.imageSet.getImage(59), 296, 185, 20);
            graphics.drawImage(this.gameState.counterImage, 304, 194, 20);
            // The two 0x... style constants pack one signed byte offset per animation frame,
            // selected with frame << 3.
            graphics.drawImage(this.gameState.spriteSheet.getImage(frame + 60), 304 + (byte)(391931 >>> (frame << 3)), 194 + (byte)(16055816 >>> (frame << 3)), 20);
        }
        else {
            graphics.drawImage(this.imageSet.getImage(59), 216, 265, 20);
            graphics.drawImage(this.gameState.counterImage, 224, 274, 20);
            graphics.drawImage(this.gameState.spriteSheet.getImage(frame + 60), 224 + (byte)(391931 >>> (frame << 3)), 274 + (byte)(16055816 >>> (frame << 3)), 20);
        }
        if (GameScreen.subStep > 9) {
            ++GameScreen.frameTick;
            drawLeftSoftKey(this.imageSet, 0);
            if (this.winScore <= 0) {
                this.gameState.showBubble("\u5bf9\u4e0d\u8d77,\u4f60\u8981\u80e1\u7684\u724c\u5df2\u7ecf\u6ca1\u6709\u4e86", 3, true);
                switch (GameCanvas.lastKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53: {
                        this.winScore = -1;
                        GameScreen.pendingScreen = 32;
                        break;
                    }
                }
                return;
            }
            if (GameCanvas.readBits(132, 5) > 0) {
                this.applyPickedTile();
                return;
            }
            this.scenes.enter(5, false, false);
            return;
        }
        ++GameScreen.frameTick;
        // Rank 0 tests no suits, ranks 1 to 7 test four suits, and ranks 8 and 9 test only suits 0
        // to 2.
        for (int suit = 0; suit < ((GameScreen.subStep == 0) ? 0 : ((GameScreen.subStep > 7) ? 3 : 4)); ++suit) {
            final int tile = suit << 4 | GameScreen.subStep;
            if ((this.tryMask & 1L << tile) != 0x0L) {
                SudokuSolver.findHandType(this.gameState.currentPlayer.bits, tile, 31);
                if (SudokuSolver.handType != 0) {
                    SudokuSolver.evaluateHand(this.gameState.currentPlayer, tile, 0x2 | SudokuSolver.flagBits);
                    if (this.winScore < SudokuSolver.bestScore) {
                        this.winScore = SudokuSolver.bestScore;
                        this.pickedIndex = tile;
                    }
                }
            }
        }
        ++GameScreen.subStep;
    }

    /**
     * Applies purchased item item. It first bumps the total counter at record offset 4 and the
     * per-item counter at 132 + item, which other screens read to tell whether an item has been
     * bought. It then grants the effect and commits the record.
     */
    public final void selectMenu(final int item) {
        GameCanvas.writeBits(GameCanvas.readBits(4, 0) + 1, 4, 0);
        GameCanvas.writeBits(GameCanvas.readBits(132, item) + 1, 132, item);
        switch (item) {
            case 1: {
                GameScreen.pendingScreen = 22;
                break;
            }
            case 2: {
                if (GameScreen.currentScreen == 32) {
                    // During play (screen 32) the 20000 goes to the current player's chips;
                    // elsewhere it goes to cash, which is written to the save offset.
                    this.gameState.currentPlayer.level += 20000;
                    break;
                }
                this.money += 20000;
                GameCanvas.writeBits(this.money, 1396, 0);
                break;
            }
            case 3: {
                // Sets the record bit for the entry chosen on screen 49, so that entry is free
                // from now on, and resumes the round.
                GameCanvas.writeBits((byte)((0xFF & GameCanvas.readBits(1649, this.gameState.revealValue >> 3)) | 1 << (this.gameState.revealValue & 0x7)), 1649, this.gameState.revealValue >> 3);
                GameScreen.pendingScreen = 33;
                break;
            }
            case 4: {
                this.saveProgress();
                break;
            }
            case 5: {
                this.applyPickedTile();
                break;
            }
            default:
                break;
        }
        GameCanvas.saveRecord();
    }

    /**
     * Bumps the counter at record offset 68, closes the purchase overlay, and for command 5
     * returns to play; the record is committed in every case.
     */
    public static void onCommand(final int command) {
        GameCanvas.writeBits(GameCanvas.readBits(68, 0) + 1, 68, 0);
        PurchaseScreen.setState(0);
        switch (command) {
            case 5: {
                GameScreen.pendingScreen = 32;
                break;
            }
            default:
                break;
        }
        GameCanvas.saveRecord();
    }
}
