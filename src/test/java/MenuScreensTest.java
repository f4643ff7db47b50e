/*
 * Walks the fan list, help and settings screens from the main menu, checking the cursor, the page
 * index and the saved settings after each key. The fan list keeps four text lines per fan, and
 * SudokuSolver.table holds a fan's points at index fan * 81. Help stops at its last page, while
 * the fan list wraps. Settings are checked both in live fields and in GameCanvas's saved bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 8 (fan list), 9 (help), 10 (settings)
public class MenuScreensTest {

    @Test
    public void fanListShowsEightyFansWithPointsAndExamples() throws Exception {
        Phone phone = Phone.menu();
        phone.choose(2);
        assertEquals(23, GameScreen.currentScreen);
        // 80 fans at four lines each gives 320.
        assertEquals(320, phone.screen.fanTexts.lineCount);
        assertEquals("大四喜", phone.screen.fanTexts.getLine(0));
        // The points of fan f sit at table[f * 81]: 88 for fan 0 and 1 for fan 79.
        assertEquals(88, SudokuSolver.table[0]);
        phone.key(-1);                                   // up from the first fan wraps to the last
        assertEquals(79, GameScreen.cursor);
        assertEquals("自摸", phone.screen.fanTexts.getLine(79 << 2));
        assertEquals(1, SudokuSolver.table[79 * 81]);
        phone.key(-5);                                   // its example
        // Showing the example adds 256 to the cursor; a second -5 brings it back to 79.
        assertEquals(79 + 256, GameScreen.cursor);
        phone.key(-5);
        assertEquals(79, GameScreen.cursor);
        phone.key(-7);
        assertEquals(66, GameScreen.currentScreen);
    }

    @Test
    public void helpTurnsItsPages() throws Exception {
        Phone phone = Phone.menu();
        phone.choose(3);
        assertEquals(68, GameScreen.currentScreen);
        int pages = ((Integer) Phone.get(phone.screen, "pageCount")).intValue();
        assertTrue(pages > 1);
        // One press more than the page count shows that the index stops at the last page rather
        // than wrapping.
        for (int i = 0; i < pages + 1; i++)
            phone.key(-4);
        assertEquals(pages - 1, ((Integer) Phone.get(phone.screen, "pageIndex")).intValue());
        phone.key(-3);
        assertEquals(pages - 2, ((Integer) Phone.get(phone.screen, "pageIndex")).intValue());
        phone.key(-7);
        assertEquals(66, GameScreen.currentScreen);
    }

    @Test
    public void settingsChangeVolumeChatAndLayout() throws Exception {
        Phone phone = Phone.menu();
        boolean wasMirrored = BattleCanvas.mirrored;
        phone.choose(5);
        assertEquals(67, GameScreen.currentScreen);
        phone.key(-4);                                   // volume up from off
        assertEquals(16, GameCanvas.volume);
        phone.key(-2);
        phone.key(-3);                                   // chat frequency down
        assertEquals(-1, phone.table.tickCounter);
        // The chat frequency is saved at byte 1297 as well as held in tickCounter.
        assertEquals(-1, GameCanvas.readByte(1297));
        phone.key(-2);
        phone.key(-4);                                   // portrait / landscape
        assertEquals(!wasMirrored, BattleCanvas.mirrored);
        assertEquals(wasMirrored ? 0 : 1, GameCanvas.readByte(1281));
        // The later presses toggle the layout back and return the chat frequency to 0.
        phone.key(-4);
        phone.key(-2);
        phone.key(-1);
        phone.key(-4);
        assertEquals(0, phone.table.tickCounter);
        phone.key(-6);
        assertEquals(66, GameScreen.currentScreen);
    }
}
