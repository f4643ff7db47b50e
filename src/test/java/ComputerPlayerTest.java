/*
 * Checks SearchState.chooseMove on hands built from tile strings, with one started phone shared by
 * every test for its table. seat makes a seat holding a given concealed hand, and move resets
 * SudokuSolver.forward and calls chooseMove. The tests then read the returned tile, the static
 * SearchState.pendingMove, the melds and the suit bit sets. They pass 2 for the seat's own draw,
 * 33 for a discard answered by pung or kong, and 49 where a chow is tried.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The computer players' decisions: SearchState.chooseMove on a drawn tile or another seat's discard
public class ComputerPlayerTest {

    private static Phone phone;

    /**
     * The phone is started once for the class, so static state such as pendingMove and forward
     * carries over from one call to the next.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    private static SearchState seat(String tiles) {
        SearchState p = new SearchState(phone.table, (byte) 0);
        p.bits = SudokuSolverTest.hand(tiles);
        return p;
    }

    private static byte move(SearchState p, char tile, int flags) {
        // forward is set true first, so that a kong's switch to false, a draw from the back of the
        // wall, shows in the tests.
        SudokuSolver.forward = true;
        return SearchState.chooseMove(p, (byte) SudokuSolverTest.tile(tile), flags);
    }

    /** The hand after taking `drawn` and throwing `thrown` */
    private static long[] after(String tiles, char drawn, byte thrown) {
        long[] bits = SudokuSolverTest.hand(tiles + drawn);
        // thrown >> 4 picks the suit array, so 0x15 is removed from bits[1].
        bits[thrown >> 4] = SudokuSolver.removeTile(bits[thrown >> 4], thrown);
        return bits;
    }

    @Test
    public void ownTurnMakesAKongOrDiscards() {
        SearchState p = seat("EEEABCQRSabcq");
        assertEquals(-1, move(p, 'E', 2));
        assertEquals("concealed kong", 0xB05, SearchState.pendingMove);
        assertEquals(0xB05, p.melds[p.meldCount]);
        assertFalse("a tile from the back of the wall", SudokuSolver.forward);
        // Each rank takes four bits, so 0xF << 20 covers rank 5 of suit 0, the E tiles; zero means
        // all four went into the kong.
        assertEquals(0L, p.bits[0] & 0xFL << 20);
        // 13 tiles plus the drawn E, less four for the kong, leaves 10.
        assertEquals(10, SudokuSolverTest.count(p.bits));

        p = seat("ABCQRSabcq");
        p.melds[p.meldCount = 1] = 0x215;
        assertEquals(-1, move(p, 'U', 2));
        assertEquals("added kong", 0x315, SearchState.pendingMove);
        assertEquals(0x315, p.melds[1]);
        assertFalse(SudokuSolver.forward);
        // 10 tiles plus the drawn U, which goes onto the pung, stays at 10.
        assertEquals(10, SudokuSolverTest.count(p.bits));

        p = seat("ABCQRSabcqqqr");
        byte thrown = move(p, 's', 2);
        assertEquals(0, SearchState.pendingMove);
        assertTrue("a lone wind goes", thrown == SudokuSolverTest.tile('r') || thrown == SudokuSolverTest.tile('s'));
        assertArrayEquals(after("ABCQRSabcqqqr", 's', thrown), p.bits);
        assertTrue("waits on a pair: ready", p.ready);

        p = seat("ADGQTWbeiqsuw");
        thrown = move(p, 'v', 2);
        assertArrayEquals("13 tiles kept", after("ADGQTWbeiqsuw", 'v', thrown), p.bits);
        assertFalse(p.ready);
    }

    @Test
    public void callsTakeTheDiscardWithTilesOfTheHand() {
        SearchState p = seat("EEABCQRSabcqr");
        byte thrown = move(p, 'E', 33);
        assertEquals("pung", 0x205, SearchState.pendingMove);
        assertEquals(0x205, p.melds[1]);
        assertEquals(0L, p.bits[0] & 0xFL << 20);
        // 13 less the two E of the pung is 11, and one discard leaves 10.
        assertEquals("then a discard", 10, SudokuSolverTest.count(p.bits));
        assertTrue(thrown > 0);

        p = seat("EEEBCQRSabcqr");
        assertEquals(-1, move(p, 'E', 33));
        assertEquals("kong", 0x305, SearchState.pendingMove);
        assertEquals(0x305, p.melds[1]);
        assertFalse(SudokuSolver.forward);
        // 13 less three E leaves 10 with no discard yet, since the replacement tile comes from the
        // back of the wall.
        assertEquals(10, SudokuSolverTest.count(p.bits));

        p = seat("STBCQabcqqqrs");
        thrown = move(p, 'U', 49);
        assertEquals("chow 饼345", 0x113, SearchState.pendingMove);
        assertEquals(0x113, p.melds[1]);
        // These are the nibbles of ranks 3 and 4 of suit 1, the hand's share of the chow.
        assertEquals(0L, p.bits[1] & 0xFFL << 12);
        assertEquals(10, SudokuSolverTest.count(p.bits));
        assertTrue(thrown > 0);
    }

    @Test
    public void noCallWithoutTheTilesOrWhenReadyOrDone() {
        SearchState p = seat("qrABCQRSabcEF");
        assertEquals("no chow of honours", -1, move(p, 's', 49));
        assertEquals(0, SearchState.pendingMove);
        // A refused call leaves the hand's bits untouched.
        assertArrayEquals(SudokuSolverTest.hand("qrABCQRSabcEF"), p.bits);

        assertEquals("no pung with one tile", -1, move(p, 'E', 33));
        assertEquals(0, SearchState.pendingMove);
        assertEquals(0, p.meldCount);

        p = seat("EEEBCQRSabcqr");
        p.ready = true;
        assertEquals("ready: no call", -1, move(p, 'E', 33));
        assertEquals(0, SearchState.pendingMove);
        assertEquals("ready: the drawn tile goes", SudokuSolverTest.tile('E'), move(p, 'E', 2));
        assertEquals(0, SearchState.pendingMove);
        assertArrayEquals(SudokuSolverTest.hand("EEEBCQRSabcqr"), p.bits);

        p = seat("EEEBCQRSabcqr");
        p.done = true;
        assertEquals("may not call", -1, move(p, 'E', 33));
        assertEquals(0, SearchState.pendingMove);
        assertEquals(0, p.meldCount);
    }
}
