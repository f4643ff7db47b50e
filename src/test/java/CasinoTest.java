/*
 * Plays the casino story mode by key presses on a Phone. It checks GameScreen.currentScreen, the
 * screen's private money, maxLevel and savedUnlocks fields (read and set by reflection), and the
 * seats' points. The stake moves between the screen's money and the local seat's level. Goals met
 * in a match set bits in savedUnlocks, one bit per goal of casino 0. Each test starts again from
 * Phone.map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 3: the casino story mode
public class CasinoTest {

    /**
     * The field holds an Integer, so it is unboxed; a missing field or a field of another type
     * makes the test fail.
     */
    private static int money(Phone phone) throws Exception {
        return ((Integer) Phone.get(phone.screen, "money")).intValue();
    }

    @Test
    public void storyMapStakesChosenFanMatchAndBackToTheMap() throws Exception {
        Phone phone = Phone.map();
        assertEquals(59, GameScreen.currentScreen);
        assertEquals(1000, money(phone));

        phone.key(-4);                                   // casino 1 is locked
        phone.key(-5);
        assertEquals(72, GameScreen.currentScreen);
        phone.key(-5);
        phone.key(-3);

        phone.key(-5);                                   // casino 0: its story, then its info and stakes
        phone.skipStory();
        assertEquals(60, GameScreen.currentScreen);
        phone.key(-6);
        phone.key(-6);
        assertEquals(49, GameScreen.currentScreen);
        // Staking moves the whole 1000 out of the screen's money into the current player's level.
        assertEquals(0, money(phone));
        assertEquals(1000, phone.table.currentPlayer.level);

        phone.key(-6);                                   // fan 1, 大四喜: behind the purchase of item 3
        assertEquals(17409, PurchaseScreen.state);
        // NetTask treats state 2 as done, so the purchase goes on without any SMS thread being
        // started.
        NetTask.state = 2;                               // the test's own call
        phone.frames(2);
        phone.key(-6);
        assertEquals(33, GameScreen.currentScreen);
        assertTrue(phone.playUntil(200, 32));
        // A hand keeps one bit per held tile in unary nibbles, so countBits of bits[3] is the
        // number of suit-3 tiles held.
        assertTrue("dealt toward the winds", SudokuSolver.countBits(phone.table.currentPlayer.bits[3]) >= 8);

        assertTrue(phone.playUntil(20000, 47, 62));
        int left = phone.table.currentPlayer.level;
        // The loop stops after 100 key presses, so a screen that never returns to 59 fails the
        // assertion below instead of hanging the test.
        for (int i = 0; i < 100 && GameScreen.currentScreen != 59; i++) {
            switch (GameScreen.currentScreen) {
            case 47:
            case 55:
                phone.key(-7);                           // stop here; a story after the goals
                break;
            case 53:
                phone.key(-6);                           // someone broke: no goal chosen
                break;
            default:
                phone.key(-5);                           // the reward, the messages
            }
        }
        assertEquals(59, GameScreen.currentScreen);
        // A negative level comes back as 0 money, never as a debt.
        assertEquals("the points left are money again", Math.max(left, 0), money(phone));

        // With money at 0, the stake for casino 0 cannot be paid.
        Phone.set(phone.screen, "money", Integer.valueOf(0));
        phone.key(-5);                                   // not enough money: refused, offered the money item
        assertEquals(72, GameScreen.currentScreen);
        phone.key(-5);
        assertEquals(17409, PurchaseScreen.state);
    }

    @Test
    public void goalsMetGiveARewardAndABrokeSeatUnlocksOne() throws Exception {
        Phone phone = Phone.map();
        phone.casinoMatch();
        assertTrue(phone.untilDraw(1));
        phone.hand("123456789", "", "", "5557");         // 混一色, 箭刻, 清龙: waits on 白
        // Tile 0x37 is suit 3, rank 7 (tile >> 4 and tile & 0xF), written at the deck's read
        // position so that it is the tile drawn next.
        SudokuSolver.deck[SudokuSolver.readPos] = 0x37;
        phone.frames(2);
        assertEquals(34, GameScreen.currentScreen);
        phone.key(-1);                                   // win
        assertTrue(phone.playUntil(200, 44));
        assertEquals(1, SudokuSolver.winner);
        phone.key(-6);
        assertEquals(62, GameScreen.currentScreen);
        int unlocked = ((Integer) Phone.get(phone.screen, "savedUnlocks")).intValue();
        // 0x15 sets bits 0, 2 and 4, three goals, and only the low five bits, those of casino 0,
        // are compared.
        assertEquals("混一色, 箭刻 and 12 fans or more", 0x15, unlocked & 0x1F);

        phone.table.players[0].level = 0;                // someone is broke
        phone.key(-5);
        phone.frames(2);
        phone.key(-5);
        assertEquals("screen " + GameScreen.currentScreen + " last " + GameScreen.lastScreen, 53, GameScreen.currentScreen);
        phone.key(-2);                                   // goal 2 (all pungs) is still locked
        phone.key(-5);
        phone.key(-6);
        unlocked = ((Integer) Phone.get(phone.screen, "savedUnlocks")).intValue();
        // 0x17 is 0x15 plus bit 1, so the one goal granted for the broke seat is goal 2.
        assertEquals(0x17, unlocked & 0x1F);
        assertEquals(59, GameScreen.currentScreen);
    }

    @Test
    public void clearingACasinoInANewStoryKeepsAHigherUnlockedLevel() throws Exception {
        Phone phone = Phone.map();
        Phone.set(phone.screen, "maxLevel", Integer.valueOf(6));          // tier 5 cleared in an earlier story game
        GameCanvas.writeByte((byte) 6, 1313);
        // 0x0A is bits 1 and 3, so the win's other three goals complete all five, 0x1F.
        Phone.set(phone.screen, "savedUnlocks", Integer.valueOf(0x0A));   // goals 2 and 4 of casino 0 met in this one
        phone.casinoMatch();
        assertTrue(phone.untilDraw(1));
        phone.hand("123456789", "", "", "5557");
        SudokuSolver.deck[SudokuSolver.readPos] = 0x37;
        phone.frames(2);
        phone.key(-1);                                   // win: the other three goals
        assertTrue(phone.playUntil(200, 44));
        phone.key(-6);
        assertEquals(62, GameScreen.currentScreen);
        phone.key(-5);                                   // all five: casino 0 cleared
        // Clearing casino 0 would give a lower level than 6, and both the field and the saved byte
        // keep the higher value.
        assertEquals(6, ((Integer) Phone.get(phone.screen, "maxLevel")).intValue());
        assertEquals("saved", 6, GameCanvas.readByte(1313));
    }
}
