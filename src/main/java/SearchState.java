// ─────────────────────────────────────────────────────────────────────────────
// SearchState — one seat at the table: its hand, melds, flags and the
// character's animation, and the computer players' decisions (chooseMove)
//
// Hand: bits[suit], one nibble per rank (bit rank * 4), the count in unary
// (1 = 0001, 2 = 0011, 3 = 0111, 4 = 1111), as SudokuSolver keeps it.
// Melds: melds[1..meldCount], 0x100 | suit << 4 | first rank a chow,
// 0x200 | tile a pung, 0x300 | tile an exposed kong, 0xB00 | tile a
// concealed kong.
// ─────────────────────────────────────────────────────────────────────────────
public final class SearchState {

    // ── The meld that the last chooseMove made (0 for none) ─────────────────────
    static int pendingMove;

    private BattleCanvas owner;

    byte    player;                  // seat 0..3 (1 = the local player)
    int     index;                   // character
    int     level;                   // points / money
    long[]  bits = new long[4];      // concealed hand
    int[]   melds = new int[5];      // melds, from 1
    int     meldCount;               // meld count
    byte    pending = -1;            // tile shown as discarded, -1 none
    boolean ready;                   // declared ready
    int     timer;                   // ready declaration: < 0 asked, > 0 frames until shown
    boolean done;                    // may no longer call
    int     frame;                   // sprite frame shown

    // ── Scratch of BattleCanvas.drawDeal ─────────────────────────────────────────
    int discards, discardX, discardY, column, row;

    // ── Animation ─────────────────────────────────────────────────────────────────
    private int group; // 0 idle; 2, 3 idle variants; 4 caller/winner; 5 robbed/loser
    private int step;  // position in the group's sequence

    public SearchState(BattleCanvas owner, byte seat) {
        this.owner = owner;
        this.player = seat;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // loadGroup — takes the animation sequences of `character`
    // selectGroup — starts sequence `g`
    // advance — next frame into `frame`; a finished sequence goes back to
    //   idle, or stays on its last frame when `hold` is set
    // ─────────────────────────────────────────────────────────────────────────
    final void loadGroup(int character) {
        this.index = character;
        selectGroup((byte) 0);
    }

    final void selectGroup(byte g) {
        this.group = g;
        this.step = 0;
        // The new sequence shows its first frame at once, before any advance.
        this.frame = this.owner.renderer.groups[this.index][g][0];
    }

    final void advance(boolean hold) {
        byte[] frames = this.owner.renderer.groups[this.index][this.group];
        // Only non-idle groups can hold their last frame; idle always loops back to its start.
        if (++this.step >= frames.length) {
            if (hold && this.group != 0) {
                this.step = frames.length - 1;
            } else {
                this.group = 0;
                this.step = 0;
                frames = this.owner.renderer.groups[this.index][0];
            }
        }
        this.frame = frames[this.step];
    }

    /** Swaps the hands of two seats: concealed tiles and melds */
    static void swapState(SearchState a, SearchState b) {
        // The arrays change owners and are not copied. pending, ready, timer and done stay with
        // each seat.
        long[] bits = a.bits;
        a.bits = b.bits;
        b.bits = bits;
        int[] melds = a.melds;
        a.melds = b.melds;
        b.melds = melds;
        int meldCount = a.meldCount;
        a.meldCount = b.meldCount;
        b.meldCount = meldCount;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // chooseMove — the computer player's decision on `tile`
    //   flags 2  : p's own turn, `tile` just drawn: a kong, else a discard
    //   flags 33 : another seat's discard: a kong or a pung
    //   flags 49 : the discard of the seat before p: a chow
    //   The hand is changed as the player's is; the meld made is left in
    //   pendingMove. Returns the tile p discards, or -1 (a kong, or no call).
    // ─────────────────────────────────────────────────────────────────────────
    static byte chooseMove(SearchState p, byte tile, int flags) {
        pendingMove = 0;
        // High nibble is the suit, low nibble the rank. For example, 0x15 is suit 1, rank 5, so
        // pair is 3L << 20 and three is 7L << 20.
        int suit = tile >> 4;
        int rank = tile & 0xF;
        long pair = 3L << (rank << 2);
        long three = 7L << (rank << 2);
        if (flags == 2) {
            if (!p.ready) {
                // The drawn tile is not yet in the hand, so three held plus this one make the four
                // of a concealed kong.
                if ((p.bits[suit] & three) == three) {
                    // concealed kong with the other three
                    p.bits[suit] = SudokuSolver.removeTiles(p.bits[suit], three);
                    p.melds[++p.meldCount] = pendingMove = 0xB00 | tile;
                    // A kong draws its replacement from the other end of the wall.
                    SudokuSolver.forward = false;
                    return -1;
                }
                for (int k = 1; k <= p.meldCount; k++) {
                    if (p.melds[k] == (0x200 | tile)) {
                        // the fourth tile added to a pung
                        p.melds[k] = pendingMove = 0x300 | tile;
                        SudokuSolver.forward = false;
                        return -1;
                    }
                }
            } else {
                // A ready seat throws the drawn tile and leaves its hand untouched.
                return tile;
            }
            // The drawn tile joins the hand first, so discard may throw it straight back.
            p.bits[suit] = SudokuSolver.addTile(p.bits[suit], tile);
            return discard(p);
        }
        // A ready or done seat never calls another seat's discard.
        if (p.ready || p.done) {
            return -1;
        }
        // Bit 16 tells 49 (chow) from 33 (kong or pung).
        if ((flags & 16) == 0) {
            // Kong is tried before pung, so holding three never leaves one behind as a loose tile.
            if ((p.bits[suit] & three) == three) {
                p.bits[suit] = SudokuSolver.removeTiles(p.bits[suit], three);
                p.melds[++p.meldCount] = pendingMove = 0x300 | tile;
                SudokuSolver.forward = false;
                return -1;
            }
            if ((p.bits[suit] & pair) == pair) {
                // Two from the hand plus the discard. After the throw, 13 tiles become 10.
                p.bits[suit] = SudokuSolver.removeTiles(p.bits[suit], pair);
                p.melds[++p.meldCount] = pendingMove = 0x200 | tile;
                return discard(p);
            }
            return -1;
        }
        // Suit 3 holds the honours, which never form a chow.
        if (suit < 3) {
            int chows = SudokuSolver.runMask(p.bits[suit], rank);
            if (chows > 0) {
                int first = SudokuSolver.highestBit(chows);
                // The discard goes in first, then 273L (0x111) takes one of each of ranks
                // first..first+2. First 3 gives 0x111L << 12 for ranks 3, 4 and 5.
                p.bits[suit] = SudokuSolver.addTile(p.bits[suit], rank);
                p.bits[suit] = SudokuSolver.removeTiles(p.bits[suit], 273L << (first << 2));
                // For example, suit 1 with first rank 3 gives 0x113.
                p.melds[++p.meldCount] = pendingMove = 0x100 | suit << 4 | first;
                return discard(p);
            }
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // discard — throws the least useful tile: an isolated one, else a loose
    //   one, else any; declares ready when the hand waits on a winning tile
    // ─────────────────────────────────────────────────────────────────────────
    private static byte discard(SearchState p) {
        // Isolated tiles are preferred, then loose ones, then any tile held.
        long tiles = SudokuSolver.singleMask(p.bits);
        if (tiles == 0L)
            tiles = SudokuSolver.pairMask(p.bits);
        if (tiles == 0L) {
            for (int k = 0; k < 4; k++)
                tiles |= SudokuSolver.digitsAsBits(p.bits[k], k);
        }
        // The bit index is the tile code, suit << 4 | rank, as the next line relies on.
        byte tile = (byte) SudokuSolver.findSetBit(tiles, 55, 1);
        p.bits[tile >> 4] = SudokuSolver.removeTile(p.bits[tile >> 4], tile);
        if (SudokuSolver.isWaiting(p.bits, p.meldCount == 0)) {
            p.ready = true;
            // Ten frames pass before the declaration is shown.
            p.timer = 10;
        }
        return tile;
    }
}
