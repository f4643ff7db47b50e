/*
 * Drives PurchaseScreen and the NetTask thread through a failed order and a paid one. buy presses
 * the buy key and sleeps while NetTask.state is 1 so that the thread can finish. The failure test
 * runs on the emulator's phone with no SMS. The other registers proxy SMS classes with
 * MicroEmulator's ImplFactory, which count sends and record the text. GameCanvas.readBits on 132
 * shows which items were bought.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

// PurchaseScreen and NetTask: a failed order unlocks nothing and goes back; an order of several messages
public class PurchaseFailureTest {

    /**
     * Waits at most 300 × 10 ms for NetTask to leave state 1 and paints nothing meanwhile; the
     * callers paint afterwards.
     */
    private static void buy(Phone phone) throws Exception {
        phone.key(-6);                                         // [购买]
        for (int i = 0; i < 300 && NetTask.state == 1; i++)
            Thread.sleep(10);
    }

    @Test
    public void failedSearchOrderUnlocksNothingAndGoesBackToTheMatch() throws Exception {
        Phone phone = Phone.menu();
        phone.screen.scenes.enter(5, false, false);           // the winning-tile search, item 5
        phone.frame();
        buy(phone);
        assertEquals("no SMS on the phone", 4, NetTask.state);
        phone.frames(2);
        assertEquals("nothing unlocked", 0, GameCanvas.readBits(132, 5));
        assertEquals(17409, PurchaseScreen.state);
        phone.canvas.keyPressed(-7);                           // [返回] on the failure screen
        phone.canvas.keyReleased(-7);
        phone.frame();
        assertEquals(0, PurchaseScreen.state);
        assertEquals("back to the match", 32, Phone.get(GameScreen.class, "pendingScreen"));
        Phone.set(GameScreen.class, "pendingScreen", Integer.valueOf(-1));
        assertEquals(0, GameCanvas.readBits(132, 5));
    }

    @Test
    public void orderOfSeveralMessagesSendsTheOnesStillDue() throws Exception {
        Phone phone = Phone.menu();
        byte[] messages = (byte[]) Phone.get(phone.screen.scenes, "bytes");
        final int[] sent = {0};
        final String[] text = {null};
        ClassLoader loader = getClass().getClassLoader();
        final Object message = Proxy.newProxyInstance(loader, new Class[] {TextMessage.class},
                (o, m, a) -> m.getName().equals("setPayloadText") ? text[0] = (String) a[0] : null);
        final Object connection = Proxy.newProxyInstance(loader, new Class[] {MessageConnection.class},
                (o, m, a) -> m.getName().equals("newMessage") ? message : m.getName().equals("send") ? sent[0]++ : null);
        InvocationHandler sms = (o, m, a) -> m.getName().equals("open") ? connection : null;
        Object delegate = Proxy.newProxyInstance(loader, new Class[] {ConnectorDelegate.class}, sms);
        ImplFactory.registerGCF("sms", delegate);             // the test's own SMS: the order goes through
        try {
            // Makes this an order of 3 messages; the finally block puts it back to 1.
            messages[0] = 3;
            GameCanvas.writeBits(4, 769, 0);                   // 4 sent before: 1 of this order of 3
            phone.screen.scenes.enter(0, false, false);
            phone.frame();
            buy(phone);
            phone.frame();
            assertEquals("sent, and the success handled", 5, NetTask.state);
            assertEquals("the 2 messages still due", 2, sent[0]);
            assertEquals("SERVICE_CODE_12", text[0].substring(0, 15));
            assertEquals("each counted", 3, GameCanvas.readBits(769, 0));
            assertEquals("bought", 1, GameCanvas.readBits(132, 0));
            phone.key(-6);
            assertEquals(0, PurchaseScreen.state);
        } finally {
            // Unregistered in finally so that later tests, which expect a phone without SMS and
            // NetTask.state 4, find no sms delegate.
            ImplFactory.unregistedGCF("sms", delegate);
            messages[0] = 1;
        }
    }
}
