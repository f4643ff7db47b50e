import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// ─────────────────────────────────────────────────────────────────────────────
// NetTask — SMS purchase orders and links
//
// state:
//   0 idle, 1 busy, 2 done, 3 failed, 4 no SMS on this device (the phone
//   has no "sms" connection)
//   (5 is set by PurchaseScreen once a success has been handled)
//
// sendSms sends `count` text messages on a background thread through WMA and
// counts each sent one with PurchaseScreen.logProgress.
// openUrl hands a link to the phone (MIDlet.platformRequest).
// ─────────────────────────────────────────────────────────────────────────────
public final class NetTask implements Runnable {

    /**
     * One value shared by every order and link; the last sendSms or openUrl started owns it.
     */
    static int state = 0;

    private String number;
    private String text;
    private int count;

    private NetTask(String number, String text, int count) {
        this.number = number;
        this.text = text;
        this.count = count;
    }

    public static void sendSms(String number, String text, int count) {
        // Set to busy before the thread starts, so a screen polling it never sees the done or
        // failed value of an earlier order.
        state = 1;
        new Thread(new NetTask(number, text, count)).start();
    }

    public final void run() {
        MessageConnection conn = null;
        try {
            // A phone without the "sms" scheme throws ConnectionNotFoundException here. Nothing is
            // opened, so state 4 is set without a close.
            conn = (MessageConnection) Connector.open("sms://" + this.number);
            for (int i = 0; i < this.count; i++) {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(this.text);
                conn.send(msg);
                // Reports after each send, e.g. count 3 gives 1/3, 2/3, 3/3. A count of 0 sends
                // nothing and still ends in state 2.
                PurchaseScreen.logProgress(i + 1, this.count);
            }
            conn.close();
            state = 2;
        } catch (ConnectionNotFoundException ex) {
            state = 4;
        } catch (Throwable t) {
            // conn is still null when open failed, and the exception from that close is swallowed
            // here.
            try { conn.close(); } catch (Exception ex) { }
            state = 3;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // openUrl — 2 when the phone asks the MIDlet to exit to open the link,
    //   3 when the screen can simply close
    // ─────────────────────────────────────────────────────────────────────────
    public static void openUrl(String url) {
        try {
            state = Gamelet.instance.platformRequest(url) ? 2 : 3;
        } catch (Exception ex) {
            state = 3;
        }
    }
}
