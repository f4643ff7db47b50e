/*
 * Drives the shop and the map menu with key presses, reading and planting the screen's private
 * money and savedSkills fields through Phone.get and Phone.set. The shop test checks that a buy
 * takes the price and adds to the item's count in savedSkills. It also checks that a full count or
 * too little money leaves both values alone. The map-menu test follows each menu choice to the
 * screen it opens, and checks that saving progress writes the money into the save data only after
 * the purchase.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// JOBS 4 (the shop, the sixth map place) and 11 (the map menu)
public class ShopTest {

    /**
     * The field holds an Integer, so it is unboxed here; this throws if the screen has no such
     * field.
     */
    private static int money(Phone phone) throws Exception {
        return ((Integer) Phone.get(phone.screen, "money")).intValue();
    }

    private static int skills(Phone phone) throws Exception {
        return ((Integer) Phone.get(phone.screen, "savedSkills")).intValue();
    }

    @Test
    public void buysItemsWithMoneyAndRefusesWithout() throws Exception {
        Phone phone = Phone.map();
        Phone.set(phone.screen, "money", Integer.valueOf(5000));
        phone.key(-2);
        phone.key(-2);
        phone.key(-4);                                   // place 5: the shop
        phone.key(-5);
        phone.skipStory();
        assertEquals(61, GameScreen.currentScreen);
        phone.key(-6);                                   // item 0 costs 600
        assertEquals(4400, money(phone));
        // Item 0's count sits in the low 4 bits of savedSkills, so the first buy leaves 1 there.
        assertEquals(1, skills(phone) & 0xF);

        // Planting 9 sets item 0's count to nine, so the next buy is refused and neither value
        // moves.
        Phone.set(phone.screen, "savedSkills", Integer.valueOf(9));
        phone.key(-6);                                   // nine of a kind: refused
        assertEquals(4400, money(phone));
        assertEquals(9, skills(phone));
        phone.key(-6);
        phone.key(-4);
        Phone.set(phone.screen, "money", Integer.valueOf(100));
        // With 100 left, item 0's price of 600 cannot be paid.
        phone.key(-6);                                   // too little money: refused, offered the money item
        assertEquals(100, money(phone));
        assertEquals(9, skills(phone));
        phone.key(-6);
        // The refusal leads to the purchase screen, whose state is no longer 0.
        assertEquals(17409, PurchaseScreen.state);
        phone.key(-7);
        phone.key(-7);                                   // leave the shop
        phone.skipStory();
        assertEquals(59, GameScreen.currentScreen);
    }

    @Test
    public void mapMenuSavesBehindItsPurchaseAndLeads() throws Exception {
        Phone phone = Phone.map();
        phone.key(-6);
        assertEquals(74, GameScreen.currentScreen);
        phone.choose(1);                                 // save progress: item 4
        assertEquals(17409, PurchaseScreen.state);
        Phone.set(phone.screen, "money", Integer.valueOf(777));
        // Setting NetTask.state to 2 and running two frames lets the pending purchase complete,
        // which carries out the save.
        NetTask.state = 2;                               // the test's own call
        phone.frames(2);
        // 1396 is 87 << 4 | 4, the 4-byte value at byte 87 of the save data, which now holds the
        // 777 planted just before.
        assertEquals(777, GameCanvas.readBits(1396, 0));
        phone.key(-6);
        phone.key(-5);                                   // "记录完毕"
        assertEquals(59, GameScreen.currentScreen);
        phone.key(-6);
        phone.choose(2);
        // Choice 2 opens screen 23, and the -7 key returns to the map menu (74).
        assertEquals(23, GameScreen.currentScreen);
        phone.key(-7);
        assertEquals(74, GameScreen.currentScreen);
        phone.choose(3);
        assertEquals(67, GameScreen.currentScreen);
        phone.key(-6);
        phone.choose(0);
        assertEquals(59, GameScreen.currentScreen);
        phone.key(-6);
        phone.choose(4);
        // Choice 4 leads out to the main menu, 66.
        assertEquals(66, GameScreen.currentScreen);
    }
}
