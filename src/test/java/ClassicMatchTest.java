/*
 * Plays whole rounds of a match on the emulated phone. One test pays for the classic match by
 * forcing NetTask.state and lets Phone.playUntil play a round to its scoring screen. The other
 * stages an added kong in a casino match and robs it. Both read the static state of SudokuSolver
 * and GameScreen after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 2: the classic match, behind the purchase of item 1
public class ClassicMatchTest {

    @Test
    public void boughtClassicMatchPlaysARoundToItsEnd() throws Exception {
        Phone phone = Phone.menu();
        phone.choose(0);
        assertEquals("unpaid: the purchase screen", 17409, PurchaseScreen.state);
        NetTask.state = 2; // the test's own call: the order went through
        phone.frames(2);
        phone.key(-6);
        assertEquals(22, GameScreen.currentScreen);

        phone.key(-5);                       // see the stats of the opponent under the cursor
        phone.frames(4);
        phone.key(-4);                       // another character
        phone.key(-5);
        phone.key(-6);                       // play
        assertEquals(33, GameScreen.currentScreen);
        assertTrue(phone.playUntil(200, 32));
        // Sums the set bits of each suit's bit set to get the local seat's tile total.
        int tiles = 0;
        for (int suit = 0; suit < 4; suit++)
            tiles += SudokuSolver.countBits(phone.table.currentPlayer.bits[suit]);
        assertEquals("13 tiles dealt", 13, tiles);

        // A whole round can take many frames; 20000 is the bound before playUntil gives up.
        assertTrue("the round ends", phone.playUntil(20000, 47));
        int total = 0;
        for (int seat = 0; seat < 4; seat++)
            total += phone.table.players[seat].level;
        assertEquals("points only move between the seats", 40000, total);
        int discards = 0;
        for (int k = 0; k < SudokuSolver.reserved; k++)
            if ((SudokuSolver.spare[k] & 0xF) != 1)
                discards++;
        assertTrue("the computer players discarded", discards > 0);

        phone.frames(2);
        phone.key(-6);                       // next round
        assertEquals(33, GameScreen.currentScreen);
        assertEquals(1, SudokuSolver.round);
    }

    @Test
    public void aTileAddedToAPungCanBeRobbed() throws Exception {
        Phone phone = Phone.map();
        phone.casinoMatch();
        assertTrue(phone.untilDraw(0));
        SearchState left = phone.table.players[0];
        left.bits = SudokuSolverTest.hand("ADGRUXcfiq");     // no win, no other kong
        left.melds[1] = 0x214;                               // a pung of 饼4
        left.meldCount = 1;
        // The wall's next tile is 0x14, so seat 0 draws a fourth tile for its pung 0x214, which
        // the meld then shows as 0x314.
        SudokuSolver.deck[SudokuSolver.readPos] = 0x14;
        phone.hand("123456789", "23", "", "55");             // waits on 饼1 or 饼4
        assertTrue(phone.playUntil(100, 34));
        assertEquals(0x314, left.melds[1]);
        phone.key(-1);                                       // rob the kong
        assertTrue(phone.playUntil(200, 44));
        // Seat 1 is the local seat, the one playUntil plays and untilDraw(1) waits for.
        assertEquals(1, SudokuSolver.winner);
        assertTrue("抢杠和", SudokuSolver.fanCounts[47] > 0);
    }
}
