/*
 * Drives the casino match's cheat items through the '#' menu, using reflection on GameScreen's
 * private fields to set the item stock and the chance of being caught. matchWithItems must run
 * first: it stops at the local seat's draw, gives one of each item and sets costC to 0. use then
 * walks the item menu and returns the screen reached after 22 frames: 54 when the item works, 24
 * when it is refused or caught, 50 for the tile change. After each step the tests read the shared
 * static GameScreen.currentScreen and SudokuSolver fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 5: cheat items in a casino match ('#' -> 48 -> 58 -> target 54)
public class CheatItemsTest {

    /**
     * Writes inTen into every byte of costC: 0 gives a dealer who never catches an item, and 10 is
     * used before the use that must be caught.
     */
    private static void catchChance(Phone phone, int inTen) throws Exception {
        byte[] costC = (byte[]) Phone.get(phone.screen, "costC");
        for (int i = 0; i < costC.length; i++)
            costC[i] = (byte) inTen;
    }

    /** '#', item `item`, past the dealer's look; the screen it leads to */
    private static int use(Phone phone, int item) throws Exception {
        phone.key(35);
        assertEquals(48, GameScreen.currentScreen);
        // Each -4 moves the cursor on by one item, so item 5 takes five presses before -5 picks
        // it.
        for (int i = 0; i < item; i++)
            phone.key(-4);
        phone.key(-5);
        assertEquals(58, GameScreen.currentScreen);
        phone.frames(22);
        return GameScreen.currentScreen;
    }

    /** A casino match at the local seat's turn, one of each item, a dealer who never catches one */
    private static Phone matchWithItems() throws Exception {
        Phone phone = Phone.map();
        phone.casinoMatch();
        assertTrue(phone.untilDraw(1));
        phone.frames(2);
        // 0x1111111 puts a 1 in each of seven hex digits, one of each item; a caught item 6 later
        // takes 0x1000000 off, the seventh digit.
        Phone.set(phone.screen, "savedSkills", Integer.valueOf(0x1111111));
        catchChance(phone, 0);
        return phone;
    }

    @Test
    public void peekSwapStopAndTheDealerCatchingACheat() throws Exception {
        Phone phone = matchWithItems();

        assertEquals(54, use(phone, 0));                 // peek at seat 0's hand
        phone.key(53);
        assertEquals(52, GameScreen.currentScreen);
        phone.key(-5);
        assertEquals(32, GameScreen.currentScreen);

        phone.table.players[0].ready = true;             // a ready seat refuses the swap
        assertEquals(54, use(phone, 5));
        phone.key(53);
        assertEquals(24, GameScreen.currentScreen);
        phone.key(-5);
        phone.table.players[0].ready = false;
        // The hands are cloned because the swap writes into these arrays. They are taken after
        // ready is cleared, so the refused swap above has changed nothing.
        long[] theirs = (long[]) phone.table.players[0].bits.clone();
        long[] mine = (long[]) phone.table.currentPlayer.bits.clone();
        phone.key(53);                                   // swap hands with seat 0
        assertEquals(51, GameScreen.currentScreen);
        phone.frames(50);
        assertArrayEquals(theirs, phone.table.currentPlayer.bits);
        assertArrayEquals(mine, phone.table.players[0].bits);

        catchChance(phone, 10);                          // caught: the item is lost
        int skills = ((Integer) Phone.get(phone.screen, "savedSkills")).intValue();
        assertEquals(24, use(phone, 6));
        assertEquals(skills - 0x1000000, ((Integer) Phone.get(phone.screen, "savedSkills")).intValue());
        phone.key(-5);
        phone.screen.charms = 0;                         // three items a match
        phone.key(35);
        assertEquals(24, GameScreen.currentScreen);
    }

    @Test
    public void stopCallingAndChangingTheDrawnTile() throws Exception {
        Phone phone = matchWithItems();
        assertEquals(54, use(phone, 6));                 // stop seat 0 calling
        phone.key(53);
        assertTrue(phone.table.players[0].done);
        phone.key(-5);

        byte drawn = SudokuSolver.current;
        // Tiles whose high nibble is 3 are skipped.
        if ((drawn & 0xF0) != 0x30) {
            assertEquals(50, use(phone, 2));             // change the drawn tile's rank
            // The wanted tile is the next rank up in the same suit, or rank 8 for a 9: 0x27 gives
            // 0x28, and 0x29 gives 0x28. The key press below goes in the matching direction.
            int wanted = (drawn & 0xF0) | ((drawn & 0xF) == 9 ? 8 : (drawn & 0xF) + 1);
            boolean inWall = false;
            // The change only lands when the wanted tile is still in the wall between readPos and
            // writePos inclusive; otherwise current keeps the drawn tile.
            for (int i = SudokuSolver.readPos; i <= SudokuSolver.writePos; i++)
                inWall |= SudokuSolver.deck[i] == wanted;
            phone.key((drawn & 0xF) == 9 ? -3 : -4);
            phone.key(-5);
            phone.frames(110);
            assertEquals(inWall ? wanted : drawn, SudokuSolver.current);
        }
    }
}
