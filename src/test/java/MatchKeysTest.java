import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 7: the keys of a match
public class MatchKeysTest {

    @Test
    public void readyHoldKeysLayoutPauseAndHints() throws Exception {
        Phone phone = Phone.map();
        phone.casinoMatch();
        assertTrue(phone.untilDraw(1));
        phone.hand("1234567899", "", "", "555");         // ready once the drawn 万1 goes
        SudokuSolver.deck[SudokuSolver.readPos] = 0x21;
        phone.frames(2);                                 // hints of waiting tiles
        // One bit per tile code: 1L << 0x21 is bit 33, and 1L << 9 is bit 9.
        assertEquals((1L << 0x21) | (1L << 9), ((Long) Phone.get(phone.table, "lastCombo")).longValue());

        // Pressed without release, the screen stays until the key goes up.
        phone.canvas.keyPressed(55);                     // '7' held: all discards
        phone.frames(2);
        assertEquals(40, GameScreen.currentScreen);
        phone.canvas.keyReleased(55);
        // Three frames after release bring the table back to 32.
        phone.frames(3);
        assertEquals(32, GameScreen.currentScreen);
        phone.canvas.keyPressed(49);                     // '1' held: all melds
        phone.frames(2);
        assertEquals(41, GameScreen.currentScreen);
        phone.canvas.keyReleased(49);
        phone.frames(3);

        phone.key(42);                                   // '*': landscape and back
        assertTrue(BattleCanvas.mirrored);
        // A second '*' restores the portrait table.
        phone.key(42);
        phone.key(-6);                                   // pause menu: settings, then continue
        assertEquals(29, GameScreen.currentScreen);
        phone.choose(3);
        assertEquals(25, GameScreen.currentScreen);
        phone.key(-6);
        assertEquals(29, GameScreen.currentScreen);
        phone.choose(0);
        assertEquals(32, GameScreen.currentScreen);

        phone.key(48);                                   // '0': declare ready, then discard the drawn tile
        phone.key(51);
        assertTrue(phone.table.currentPlayer.ready);
        assertTrue(phone.untilDraw(1));
        // A tile the hand does not wait on, so the ready seat's draw is thrown by itself.
        SudokuSolver.deck[SudokuSolver.readPos] = 0x22;
        phone.frames(14);                                // the next draw goes by itself
        assertEquals(1, SudokuSolver.turn);
        assertEquals(46, GameScreen.currentScreen);
    }
}
