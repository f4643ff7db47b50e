import java.io.DataInputStream;
import java.io.IOException;

// ─────────────────────────────────────────────────────────────────────────────
// TextLines — one text entry of an archive, read as a list of lines
//
// Entry format:
//   short      : line count N
//   N x UTF    : the lines (DataInputStream.readUTF)
//
// Also holds the text helpers: wrapText measures lines in GameCanvas.font,
// split cuts a string at a separator.
// ─────────────────────────────────────────────────────────────────────────────
public final class TextLines {

    public int lineCount;   // number of lines in the entry
    private String[] lines; // the lines themselves

    public TextLines(DataInputStream in) throws IOException {
        this.lineCount = in.readShort();
        this.lines = new String[this.lineCount];
        for (int i = 0; i < this.lineCount; i++)
            this.lines[i] = in.readUTF();
    }

    public final String getLine(int i) {
        return this.lines[i];
    }

    // ─────────────────────────────────────────────────────────────────────────
    // wrapText — splits `text` into lines no wider than `width` pixels
    //   Returns { line count, chars of line 1, chars of line 2, ... };
    //   at most `maxLines` lines, the rest of the text is left out.
    // ─────────────────────────────────────────────────────────────────────────
    public static byte[] wrapText(String text, int width, int maxLines) {
        byte[] result = new byte[maxLines + 1];
        int length = text.length();
        int start = 0;
        while (start < length && result[0] < maxLines) {
            int end = start + 1;
            while (end < length && GameCanvas.font.substringWidth(text, start, end + 1 - start) <= width)
                end++;
            result[++result[0]] = (byte)(end - start);
            start = end;
        }
        return result;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // split — the pieces of `s` between each `separator`; null gives none
    // ─────────────────────────────────────────────────────────────────────────
    public static String[] split(String s, String separator) {
        if (s == null)
            return new String[0];
        int count = 1;
        for (int at = s.indexOf(separator); at >= 0; at = s.indexOf(separator, at + separator.length()))
            count++;
        String[] pieces = new String[count];
        int start = 0;
        for (int i = 0; i < count - 1; i++) {
            int at = s.indexOf(separator, start);
            pieces[i] = s.substring(start, at);
            start = at + separator.length();
        }
        pieces[count - 1] = s.substring(start);
        return pieces;
    }
}
