/*
 * Walks the start screens: -7 at the sound prompt reaches the title with volume 0, -5 opens the
 * main menu, and -4 moves its cursor from 0 to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// JOBS 1: loading screen -> sound prompt (71) -> title (64) -> main menu (66)
public class StartTest {

    @Test
    public void startsThroughSoundPromptAndTitleToMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(71, GameScreen.currentScreen);
        phone.key(-7);
        assertEquals(64, GameScreen.currentScreen);
        assertEquals(0, GameCanvas.volume);
        phone.key(-5);
        assertEquals(66, GameScreen.currentScreen);
        phone.key(-4);
        assertEquals(1, GameScreen.cursor);
    }
}
