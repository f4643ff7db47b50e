import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// ─────────────────────────────────────────────────────────────────────────────
// PurchaseScreen — SMS purchase screen + web-visit info screen
//
// Two display states:
//   17409 = SMS purchase screen: item text + [购买]/[取消]
//   17413 = info screen: text chosen by `code` + [访问(免费)] to open a URL
//
// CH-ID and SUB-ID are read from the application properties and
// zero-padded; if CH-ID is unset it is read from /chid.txt.
//
// Each item takes bytes[item] messages; the number already sent is kept
// per item at save index 769.
// ─────────────────────────────────────────────────────────────────────────────
public final class PurchaseScreen {

    // ── UI data ───────────────────────────────────────────────────────────────────
    private GameScreen host;
    private short[]    sprites;    // read with the item data, not used here
    private byte[]     bytes;      // messages required per item
    private byte[]     flags;      // read with the item data, not used here
    private TextLines  pageReader; // description text per item
    /**
     * It is static because the static logProgress counts against it.
     */
    private static int selectedIndex; // index of currently selected shop item (0-based)
    private int        tick;       // blink counter for the "发送中..." notice
    private static int seed;       // value read from save index 4 on enter
    /**
     * 0 shows neither screen, and draw then paints nothing.
     */
    static  int        state = 0;  // current display state
    private boolean    sending;    // when set, the order is sent on the next frame

    // ── Server / channel info ──────────────────────────────────────────────────────
    private String channelId = "100";    // 3-char channel code, zero-padded
    private String subId     = "000000"; // 6-char sub-id, zero-padded
    public  int    code;                 // selects the info screen content (see drawInfo)

    // ── Web/download URLs ─────────────────────────────────────────────────────────
    private String baseUrl     = "http://wap.mobileplay.example/";
    private String mainText    = "免费下载更多|精品游戏请访问|乐玩游戏专区";
    private String downloadUrl = "http://down2.ucweb.com/download.asp?f=partner01&amp;url=wap.mobileplay.example&amp;title=MobilePlay";
    private String promoText   = "全球首创集成视频|播放,WAP,WEB双网|浏览,极速下载等|功能的手机浏览器";

    // ── Constructor ───────────────────────────────────────────────────────────────
    public PurchaseScreen(GameScreen host) throws IOException {
        this.host = host;
        PurchaseScreen self = this;

        // Load channel ID from property "CH-ID"; default "000"
        self.channelId = Gamelet.getPropertyOrDefault("CH-ID", "000");
        // This left-pads to 3 characters, for example "7" becomes "007". A value longer than 3
        // characters makes substring throw out of the constructor.
        self.channelId = "000".substring(self.channelId.length()) + self.channelId;

        // Load sub-ID from property "SUB-ID"; default "000000"
        self.subId = Gamelet.getPropertyOrDefault("SUB-ID", "000000");
        // This pads to 6 characters the same way, for example "12" becomes "000012".
        self.subId = "000000".substring(self.subId.length()) + self.subId;

        // If channel is "000" (none set), read from bundled txt resource
        if (self.channelId.equals("000")) {
            // Exactly 3 bytes are read; a shorter file throws EOFException out of the constructor.
            InputStream r = "".getClass().getResourceAsStream("/chid.txt");
            DataInputStream d = new DataInputStream(r);
            byte[] b = new byte[3];
            d.readFully(b);
            self.channelId = new String(b);
            d.close();
        }

        // If no timestamp is stored at save index 932 yet, store the current time in tenths of a second
        if (GameCanvas.readBits(932, 0) == 0) {
            long millis;
            // Dividing by 100 gives tenths of a second, and the mask keeps the value within 31
            // bits so it is non-negative.
            int sec100 = (int)((millis = System.currentTimeMillis()) / 100L & 0x7FFFFFFFL);
            GameCanvas.writeBits(sec100, 932, 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // draw — main render dispatcher (called every frame)
    // ─────────────────────────────────────────────────────────────────────────
    public final boolean draw(Graphics g) {
        switch (state) {

        // ── State 17409: SMS purchase screen ─────────────────────────────────
        case 17409:
            Graphics g2 = g;
            PurchaseScreen self = this;

            // Fill background + draw inset visual border frame
            GameCanvas.fillScreen(0xF6B9FF);
            g2.setColor(15221247);
            g2.drawRect(1, 1, 237, 317);      // outer border
            g2.setColor(15221247);
            g2.fillRect(0, 299, 240, 21);     // footer band
            g2.setColor(15830527);
            g2.fillRect(0, 309, 240, 10);     // footer highlight

            // Draw multi-line purchase description text
            {
                String desc = self.pageReader.getLine(selectedIndex);
                int total = desc.length();
                int lineY = 9;
                g2.setColor(0x3F1745);        // dark purple text
                int offset = 0;
                while (offset < total) {
                    // 10 characters per line, centred (17 is TOP|HCENTER), 18 px apart. A
                    // 25-character text draws 3 lines at y 9, 27 and 45.
                    g2.drawSubstring(desc, offset, Math.min(10, total - offset), 120, lineY, 17);
                    offset += 10;
                    lineY  += 18;
                }
            }

            g2.setColor(0x17365D);            // dark blue for the sending notice

            // Blink "发送中..." while NetTask is running
            if (NetTask.state == 1) {
                self.tick++;
                // The notice is visible 10 frames out of every 16.
                if ((self.tick & 0xF) < 10)
                    g2.drawString("发送中...", 120, 281, 17);
            }

            // ── Sub-state switch ──────────────────────────────────────────────
            Graphics g3;
            String msg;
            switch (NetTask.state) {

            case 0: // idle — show [购买] [取消] buttons
                if (self.sending) {
                    self.sendOrder();
                    break;
                }
                g.setColor(45136);
                // Show how many messages remain for this item
                byte maxDaily = self.bytes[selectedIndex];
                if (self.bytes[selectedIndex] > 1) {
                    // The per-item counter is one byte; the modulo gives the messages already sent
                    // in the current round. For example, 3 required and a counter of 4 give 1 sent
                    // and 2 remaining. The label appears only once some are sent.
                    int daysSince = GameCanvas.readBits(769, selectedIndex) % maxDaily;
                    int remaining = maxDaily - daysSince;
                    if (remaining != self.bytes[selectedIndex])
                        g.drawString("还剩 " + remaining + " 条", 120, 263, 17);
                }
                GameScreen.drawLeftLabel("购买", 0x3F1745);
                GameScreen.drawRightLabel("取消", 0x3F1745);
                break;

            case 2: // success — notify host, then show confirmation
                // Moving to 5 first makes selectMenu run once per success. The case then falls
                // through to draw the confirmation.
                NetTask.state = 5;
                self.host.selectMenu(selectedIndex);
            case 5: // success — show confirmation screen
                g.setColor(45136);
                g3 = g;
                msg = "订购信息发送成功";
                g3.drawString(msg, 120, 281, 17);
                GameScreen.drawLeftLabel("确定", 0x3F1745);
                break;

            case 3: // failure — [确定]
            case 4:
                g.setColor(45136);
                // Still show remaining count
                byte count2 = self.bytes[selectedIndex];
                if (self.bytes[selectedIndex] > 1) {
                    int used2 = GameCanvas.readBits(769, selectedIndex) % count2;
                    int rem2  = count2 - used2;
                    if (rem2 != self.bytes[selectedIndex])
                        g.drawString("还剩 " + rem2 + " 条", 120, 263, 17);
                }
                g.setColor(0xC00000); // dark red
                g3 = g;
                // 3 means sending failed; 4 means the device cannot send SMS.
                msg = (NetTask.state == 3) ? "订购信息发送失败" : "设备不支持发短信";
                g3.drawString(msg, 120, 281, 17);
                GameScreen.drawLeftLabel("确定", 0x3F1745);
                break;
            }

            // ── Key handling ──────────────────────────────────────────────────
            switch (GameCanvas.lastKey) {
            case -7: // right soft key
                switch (NetTask.state) {
                case 0:                         // idle: [取消]
                case 3:                         // failure
                case 4:
                    GameScreen.onCommand(selectedIndex);
                    break;
                case 5:                         // success: [确定] → dismiss
                    PurchaseScreen.setState(0);
                    break;
                }
                break;
            case -6: // left soft key
            case -5: // center key
            case 53: // '5' key
                switch (NetTask.state) {
                case 0:                         // idle: [购买] → send the order
                    if (!self.sending) self.sendOrder();
                    break;
                case 3:                         // failure: [确定]
                case 4:
                    GameScreen.onCommand(selectedIndex);
                    break;
                case 5:
                    PurchaseScreen.setState(0);
                    break;
                }
                break;
            }
            break;

        // ── State 17413: info / web screen ────────────────────────────────────
        case 17413:
            drawInfo(g);
            break;
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // load — reads the item texts and per-item data from the given reader
    // ─────────────────────────────────────────────────────────────────────────
    final void load(BinImageReader bi) throws IOException {
        // Load multi-line purchase description text from stream
        this.pageReader = new TextLines(bi.nextStream());

        // Read per-item data from next stream
        DataInputStream ds = bi.nextStream();
        // [6 shorts] per-item values
        this.sprites = new short[6];
        // The read order is fixed: 6 shorts, then 6 bytes, then 6 bytes, 24 bytes in all.
        // selectedIndex must therefore be 0..5.
        this.bytes   = new byte[6];
        this.flags   = new byte[6];
        for (int i = 0; i < 6; i++)
            this.sprites[i] = ds.readShort();
        ds.readFully(this.bytes);   // [6 bytes] messages required per item
        ds.readFully(this.flags);   // [6 bytes] flags
    }

    public static void setState(int s) { state = s; }

    // ─────────────────────────────────────────────────────────────────────────
    // enter — initialise purchase screen for the selected item
    //   currentPage : which shop item (0-based) was selected
    // ─────────────────────────────────────────────────────────────────────────
    final boolean enter(int currentPage, boolean buyMode, boolean flagB) {
        this.tick        = 0;
        // Resetting NetTask makes the screen open in its idle sub-state with the buy buttons.
        NetTask.state    = 0;
        selectedIndex    = currentPage;
        // Packed index 4 is byte 0 with a 4-byte element.
        seed             = GameCanvas.readBits(4, 0); // value at save index 4
        int temp         = 17409; // 0x4401 = SMS screen
        state            = temp;
        this.sending     = false;
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // sendOrder — build and send the SMS purchase command
    //
    //   For items that take several messages, the stored counter is reduced
    //   modulo the item's message count and the remaining number of messages
    //   is sent; otherwise one message is sent.
    //   The command is service code + channel + "173" + line code + the
    //   two-digit item index + sub-id. The line code is always 12.
    // ─────────────────────────────────────────────────────────────────────────
    private void sendOrder() {
        int daysSinceBase, count;
        // The count is a signed byte; any value of 1 or less sends a single message.
        if ((count = this.bytes[selectedIndex]) > 1) {
            // Messages already sent for this item
            int purchaseCount = GameCanvas.readBits(769, selectedIndex);
            daysSinceBase     = purchaseCount % count;
            count            -= daysSinceBase; // messages still to send
            // The counter is stored reduced to its place in the round, so logProgress increments
            // continue from there. For example, counter 7 with 3 required stores 1 and sends 2.
            GameCanvas.writeBits(daysSinceBase, 769, selectedIndex);
            // The variable now holds the number of messages passed to sendSms.
            daysSinceBase = count;
        } else {
            daysSinceBase = 1; // single message
        }

        String sid;
        int i = seed;
        // 12 >> 0 & 31 is 12, so only case 12 below is reached.
        int leadCode = 12 >> (0 * 5) & 0x1F; // always 12

        // Two-digit item index
        String ss = selectedIndex + "";
        // This pads to two digits, for example 3 becomes "03".
        sid = "00".substring(ss.length()) + ss;

        // Dispatch per line code
        String code, cmd = "";
        // Each command is the case's prefix + channelId + "173" + the line code + sid + subId.
        switch (leadCode) {
        case 10:
            code = Long.toString(106651071L);
            cmd  = "SERVICE_CODE_10" + channelId + "173" + "10" + sid + subId;
            NetTask.sendSms(code, cmd, daysSinceBase);
            break;
        case 11:
            code = Long.toString(10661250262L);
            cmd  = "SERVICE_CODE_11" + channelId + "173" + "11" + sid + subId;
            NetTask.sendSms(code, cmd, daysSinceBase);
            break;
        case 12:
            code = Long.toString(10664321L);
            cmd  = "SERVICE_CODE_12" + channelId + "173" + "12" + sid + subId;
            NetTask.sendSms(code, cmd, daysSinceBase);
            break;
        case 13:
            code = Long.toString(1066666611L);
            cmd  = "SERVICE_CODE_13" + channelId + "173" + "13" + sid + subId;
            NetTask.sendSms(code, cmd, daysSinceBase);
            break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // logProgress — counts one more sent message for the selected item in
    //   the save data and saves.
    // ─────────────────────────────────────────────────────────────────────────
    public static void logProgress(int i, int j) {
        // selectedIndex is static and starts at 0, so the test passes even before enter.
        if (selectedIndex >= 0) {
            new StringBuffer().append(i).append(" / ").append(j).toString();
            int count = GameCanvas.readBits(769, selectedIndex);
            // The save is written after every counted message, so a partly sent round survives an
            // exit.
            GameCanvas.writeBits(count + 1, 769, selectedIndex); // increment
            GameCanvas.saveRecord();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // drawInfo — state 17413: informational / web-redirect screen
    //
    // Depending on `code & 0xFF`:
    //   238 (0xEE) : no text, no URL, no left soft key label
    //   6          : show mainText, URL = baseUrl + channelId + ".aspx?sid=" + subId
    //   255 (0xFF) : show promoText, URL = downloadUrl
    //
    // Right soft key label: "返回" (back), or "退出" (exit) for code >= 0x100
    // ─────────────────────────────────────────────────────────────────────────
    private void drawInfo(Graphics g) {
        GameCanvas.fillScreen(0xF6B9FF);
        g.setColor(15221247);
        g.drawRect(1, 1, 237, 317);
        g.setColor(15221247);
        g.fillRect(0, 299, 240, 21);
        g.setColor(15830527);
        g.fillRect(0, 309, 240, 10);
        g.setColor(0x3F1745);  // dark purple text

        String info = "";
        String url  = "";
        String leftSoftLabel = null;

        // Only the low byte chooses the content. Bits from 0x100 up only switch the right key to
        // exit. Codes other than 0xEE, 6 or 0xFF leave info and url empty.
        if ((code & 0xFF) == 0xEE) {
            info          = null;
            leftSoftLabel = null;
            url           = null;
        } else {
            leftSoftLabel = "访问(免费)";
            if ((code & 0xFF) == 6) {
                info = mainText;
                url  = baseUrl + channelId + ".aspx?sid=" + subId;
            }
            if ((code & 0xFF) == 0xFF) {
                info = promoText;
                url  = downloadUrl;
            }
        }

        // Split info by '|' and draw each segment on its own line
        String[] lines = TextLines.split(info, "|");
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 120, 9 + i * 18, 17);

        // Soft key labels
        GameScreen.drawLeftLabel(leftSoftLabel, 0x3F1745);
        String rightLabel = (code >= 0x100) ? "退出" : "返回";
        GameScreen.drawRightLabel(rightLabel, 0x3F1745);

        // ── Key handling for info screen ──────────────────────────────────────
        switch (NetTask.state) {
        case 0: // idle
            switch (GameCanvas.lastKey) {
            case -7: // right soft key: exit or go back
                if (code >= 0x100) {
                    GameCanvas.requestExit();
                    return;
                }
                state = 0;
                break;
            case -6: // left soft key: open URL
            case -5: // center key
            case 53: // '5' key
                // The NetTask states handled below follow this request: 2 quits the game and 3
                // closes the screen.
                NetTask.openUrl(url);
                return;
            }
            return;
        case 1: // NetTask still running: wait
            return;
        case 2: // quit the game
            GameCanvas.requestExit();
            break;
        case 3: // close the screen
            state = 0;
            return;
        }
    }
}
