import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// JOBS 14: settings, purchases and progress persist in the record store across starts
public class SavedDataTest {

    @Test
    public void settingsPurchasesAndProgressSurviveARestart() throws Exception {
        Phone phone = Phone.menu();
        boolean mirrored = BattleCanvas.mirrored;
        phone.choose(5);
        phone.key(-3);
        phone.key(-2);
        phone.key(-3);                                   // chat frequency -1, saved
        phone.key(-2);
        phone.key(-4);                                   // layout toggled, saved
        phone.key(-6);
        phone.choose(0);
        // Stands for a successful send, and frames(2) lets the purchase screen handle it.
        NetTask.state = 2;                               // the test's own call: item 1 bought
        phone.frames(2);
        Phone.set(phone.screen, "money", Integer.valueOf(4321));
        phone.screen.selectMenu(4);                      // item 4 bought: progress saved

        // mirrored is static and survives restart(), so it is reset and only the saved record can
        // toggle it.
        BattleCanvas.mirrored = mirrored;
        phone = Phone.restart();
        // Sound off at the prompt, then on to the main menu.
        phone.key(-7);
        phone.key(-5);
        assertEquals(!mirrored, BattleCanvas.mirrored);
        assertEquals(-1, phone.table.tickCounter);
        phone.choose(0);
        assertEquals("no purchase screen once bought", 0, PurchaseScreen.state);
        assertEquals(22, GameScreen.currentScreen);
        phone.key(-7);
        phone.choose(1);                                 // casino: continue the saved game
        assertEquals(69, GameScreen.currentScreen);
        assertEquals(1, GameScreen.cursor);
        phone.key(-5);
        assertEquals(59, GameScreen.currentScreen);
        assertEquals(4321, ((Integer) Phone.get(phone.screen, "money")).intValue());
    }

    @Test
    public void anUnreadableRecordStartsAsAFirstLaunchAndLeavesTheStoreClosed() throws Exception {
        Phone.start();
        RecordStore store = RecordStore.openRecordStore("lolimj3d_S_F_v2", true);
        // RMS never reuses record IDs. The new record gets another ID, and record 1 stays missing.
        store.deleteRecord(1);                           // record 1 can't be read any more
        store.addRecord(new byte[113], 0, 113);
        store.closeRecordStore();
        Phone.restart();
        assertEquals("past the loading screen", 71, GameScreen.currentScreen);
        RecordStore.deleteRecordStore("lolimj3d_S_F_v2"); // throws while the game keeps it open
    }
}
