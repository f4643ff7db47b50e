/*
 * Checks the SMS purchase and the more-games and exit screens from the main menu. waitForNetTask
 * paints frames while NetTask.state is 1; the tests then read PurchaseScreen.state, the bought
 * bits at 132 and the GameCanvas quit flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 12 (SMS purchases through NetTask) and 13 (more games, exit)
public class PurchaseTest {

    /** Frames until the NetTask thread has finished */
    private static void waitForNetTask(Phone phone) throws Exception {
        // Tries at most 200 rounds of 10 ms and paints a frame each time, so the screen picks up
        // the thread's result.
        for (int i = 0; i < 200 && NetTask.state == 1; i++) {
            Thread.sleep(10);
            phone.frame();
        }
    }

    @Test
    public void orderFailsWithoutSmsAndGoesBack() throws Exception {
        Phone phone = Phone.menu();
        // Read before buying, so the check below shows that the failed order changed nothing.
        int bought = GameCanvas.readBits(132, 1);
        phone.choose(0);                                 // classic match: item 1
        assertEquals(17409, PurchaseScreen.state);
        phone.key(-6);                                   // [购买]
        waitForNetTask(phone);
        assertEquals("the phone has no SMS connection", 4, NetTask.state);
        assertEquals(bought, GameCanvas.readBits(132, 1));
        phone.key(-6);                                   // [确定]
        assertEquals(0, PurchaseScreen.state);
        assertEquals(66, GameScreen.currentScreen);
    }

    @Test
    public void moreGamesVisitsTheLinkAndExitEndsTheGame() throws Exception {
        Phone phone = Phone.menu();
        phone.choose(4);                                 // more games
        assertEquals(17413, PurchaseScreen.state);
        assertEquals(6, phone.screen.scenes.code);
        phone.key(-6);                                   // visit: platformRequest, then the screen closes
        assertEquals(0, PurchaseScreen.state);
        phone.choose(6);                                 // exit
        assertEquals(17413, PurchaseScreen.state);
        // Exit sets a code of 0x100 or more, where more games set 6.
        assertTrue(phone.screen.scenes.code >= 0x100);
        phone.key(-7);
        assertEquals(Boolean.TRUE, Phone.get(GameCanvas.class, "quit"));
    }
}
