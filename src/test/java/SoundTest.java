/*
 * Checks that the answer at the sound prompt decides whether GameCanvas makes sound, reading its
 * private static music and musicPlaying fields. With sound on, the title music plays, entering the
 * menu clears the player, and a cursor move sets one again for an effect. With sound off,
 * musicPlaying is false and no player is ever set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// JOBS 15: music and effects through MMAPI when sound was switched on; silent when off
public class SoundTest {

    @Test
    public void musicPlaysOnlyWhenSoundIsOn() throws Exception {
        Phone phone = Phone.start();
        phone.key(-6);                                   // sound on
        assertEquals(64, GameScreen.currentScreen);
        assertTrue(((Boolean) Phone.get(GameCanvas.class, "musicPlaying")).booleanValue());
        phone.key(-5);
        assertNull("the menu stops the title music", Phone.get(GameCanvas.class, "music"));
        phone.key(-4);
        assertTrue("a menu move plays an effect", Phone.get(GameCanvas.class, "music") != null);

        // A second Phone.start() replays the start so the prompt can be answered the other way.
        phone = Phone.start();
        phone.key(-7);                                   // sound off
        assertEquals(64, GameScreen.currentScreen);
        assertEquals(Boolean.FALSE, Phone.get(GameCanvas.class, "musicPlaying"));
        phone.key(-5);
        phone.key(-4);
        assertNull(Phone.get(GameCanvas.class, "music"));
    }
}
