/*
 * Sets up a hand ready only on 白 (0x37) at the local seat's own draw, then asks for the
 * winning-tile search on screen 42. Every 白 in the live wall is turned into 0x31, and one is put
 * back at writePos when wanted. With one left, the search waits behind purchase item 5. Once paid,
 * it picks that tile, and play then reaches screen 44 with seat 1 as winner. With none left there
 * is no purchase, the score is 0 and a bubble is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 6: the winning-tile search (42), behind the purchase of item 5
public class WinSearchTest {

    /** Ready on 白 alone, at the local seat's draw; `whiteInWall` white tiles left in the wall */
    private static Phone readyAtOwnDraw(boolean whiteInWall) throws Exception {
        Phone phone = Phone.map();
        phone.casinoMatch();
        assertTrue(phone.untilDraw(1));
        // The fourth string is the honours: 5 5 5 7, three 中 and one 白, which leaves a lone 白 to
        // wait on.
        phone.hand("123456789", "", "", "5557");
        phone.table.currentPlayer.ready = true;
        // Includes writePos itself, so no 白 is left anywhere in the undrawn wall.
        for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; i++)
            if (SudokuSolver.deck[i] == 0x37)
                SudokuSolver.deck[i] = 0x31;
        if (whiteInWall)
            SudokuSolver.deck[SudokuSolver.writePos] = 0x37;
        phone.key(48);
        assertEquals(42, GameScreen.currentScreen);
        phone.frames(12);
        return phone;
    }

    @Test
    public void findsTheWinningTileLeftInTheWallOncePaid() throws Exception {
        Phone phone = readyAtOwnDraw(true);
        assertEquals("unpaid: the purchase screen", 17409, PurchaseScreen.state);
        assertTrue(phone.screen.winScore > 0);
        NetTask.state = 2;                               // the test's own call
        phone.frames(2);
        assertEquals(0x37, SudokuSolver.current);
        phone.key(-6);
        assertTrue(phone.playUntil(200, 44));
        assertEquals(1, SudokuSolver.winner);
    }

    @Test
    public void saysSorryWhenNoneIsLeft() throws Exception {
        Phone phone = readyAtOwnDraw(false);
        assertEquals(0, PurchaseScreen.state);
        assertEquals(0, phone.screen.winScore);
        assertEquals(Boolean.TRUE, Phone.get(phone.table, "bubbleVisible"));
        phone.key(-5);
        assertEquals(32, GameScreen.currentScreen);
    }
}
