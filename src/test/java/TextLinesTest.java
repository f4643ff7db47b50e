/*
 * Tests the text helpers. wrapText returns the number of lines in element 0, then each line's
 * character count. Each line must fit the width in the game font and be unable to take one more
 * character, and maxLines caps the count. split cuts at every separator and keeps empty pieces, a
 * trailing one included, and null yields no pieces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The text helpers: wrapping in the game font, splitting at a separator
public class TextLinesTest {

    private static final String TEXT = "由东南西北四副风刻（杠）组成的和牌，不计圈风刻、门风刻、三风刻、碰碰和、幺九刻。Mahjong 1-9";

    /** Checks each line of `lines` against `width`; returns the characters they hold */
    private static int checkLines(byte[] lines, int width) {
        // start walks the text by each line's length. The fullness check is skipped when a line
        // ends the text, since it has no next character to add.
        int start = 0;
        for (int i = 1; i <= lines[0]; i++) {
            assertTrue("line " + i + " fits", GameCanvas.font.substringWidth(TEXT, start, lines[i]) <= width);
            if (start + lines[i] < TEXT.length())
                assertTrue("line " + i + " is full",
                        GameCanvas.font.substringWidth(TEXT, start, lines[i] + 1) > width);
            start += lines[i];
        }
        return start;
    }

    @Test
    public void wrapTextFillsLinesThatFitTheWidth() throws Exception {
        // Run before measuring, since checkLines uses GameCanvas.font.
        Phone.start();
        byte[] lines = TextLines.wrapText(TEXT, 100, 20);
        assertTrue(lines[0] > 1);
        assertEquals("all the text", TEXT.length(), checkLines(lines, 100));

        lines = TextLines.wrapText(TEXT, 100, 2);
        assertEquals("at most maxLines", 2, lines[0]);
        // Capped at two lines, the text is cut short rather than squeezed.
        assertTrue(checkLines(lines, 100) < TEXT.length());
    }

    @Test
    public void splitCutsAtEachSeparator() {
        // Separators in a row, or one at the end, give empty strings rather than being merged.
        assertEquals("null: no pieces", 0, TextLines.split(null, "|").length);
        assertArrayEquals(new String[] {"免费下载更多", "", "乐玩游戏专区"}, TextLines.split("免费下载更多||乐玩游戏专区", "|"));
        assertArrayEquals(new String[] {"no separator"}, TextLines.split("no separator", "|"));
        assertArrayEquals(new String[] {"a", "b", ""}, TextLines.split("a<>b<>", "<>"));
    }
}
