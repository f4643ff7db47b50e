// ─────────────────────────────────────────────────────────────────────────────
// Pack — builds the game's resources from the readable sources
//
// Run from the project root (the build does this before compiling):
//   java src/build/Pack.java src/main/data target/archives
//
// Writes into the output folder:
//   l b s d r     archives, one per manifest l.txt b.txt s.txt d.txt r.txt
//   a0 a1 ...     silent MIDI music and silent WAV effects
//
// Archive format (read by BinImageReader): 1 unsigned byte N, N big-endian
// ints = the offsets of the entries in the data area (the last one is the
// end, so N - 1 entries), then the entries one after the other.
//
// Manifest: one entry a line; '#' starts a comment, blank lines are skipped.
//   png W H [RRGGBB]  a blank W x H PNG of that colour, transparent without
//   text FILE         lines of a UTF-8 file: short count, then writeUTF each
//   data FILE         numbers of a text file: 'b' 's' 'i' pick byte, short
//                     or int for the numbers after them; '#' comments
//   fantable FILE     the fan table of fans.txt: 80 rows x 81 bytes, row k-1
//                     for fan k, column 0 its points, column f = -1 in the
//                     row of each fan that fan f excludes
//   fantext FILE      the fan texts of fans.txt: name, description, example
//                     and deal of each fan, 320 lines
// fans.txt: '#' lines and blank lines skipped, every other line one fan:
//   id points name description example deal excludes (TAB separated)
// ─────────────────────────────────────────────────────────────────────────────
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Pack {

    static Path dataDir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dataDir = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        for (String name : new String[] { "l", "b", "s", "d", "r" })
            Files.write(out.resolve(name), archive(name + ".txt"));
        for (int n : new int[] { 0, 1, 3, 5, 6 })
            Files.write(out.resolve("a" + n), midi());
        for (int n : new int[] { 104, 110, 111, 112, 113, 114, 120, 121, 122, 123, 124 })
            Files.write(out.resolve("a" + n), wav());
    }

    // ── Archives ──────────────────────────────────────────────────────────────────
    static byte[] archive(String manifest) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(dataDir.resolve(manifest))) {
            lineNo++;
            String[] t = words(line);
            if (t.length == 0)
                continue;
            try {
                entries.add(entry(t));
            } catch (RuntimeException e) {
                throw new IOException(manifest + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (entries.size() > 254)
            throw new IOException(manifest + ": too many entries");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(entries.size() + 1);
        int offset = 0;
        out.writeInt(offset);
        for (byte[] e : entries)
            out.writeInt(offset += e.length);
        for (byte[] e : entries)
            out.write(e);
        return bytes.toByteArray();
    }

    static byte[] entry(String[] t) throws IOException {
        switch (t[0]) {
            case "png":
                return png(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t.length > 3 ? t[3] : null);
            case "text":
                return text(Files.readAllLines(dataDir.resolve(t[1])));
            case "data":
                return data(t[1]);
            case "fantable":
                return fanTable(fans(t[1]));
            case "fantext":
                return fanText(fans(t[1]));
            default:
                throw new IllegalArgumentException("unknown entry " + t[0]);
        }
    }

    // The words of a line before any '#'
    static String[] words(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0)
            line = line.substring(0, hash);
        line = line.trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    // A one-colour PNG: an opaque colour, or fully transparent
    static byte[] png(int w, int h, String colour) throws IOException {
        int rgb = colour == null ? 0 : Integer.parseInt(colour, 16);
        byte[] alpha = { (byte) (colour == null ? 0 : 255) };
        IndexColorModel palette = new IndexColorModel(1, 1, new byte[] { (byte) (rgb >> 16) },
                new byte[] { (byte) (rgb >> 8) }, new byte[] { (byte) rgb }, alpha);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] text(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.size());
        for (String s : lines)
            out.writeUTF(s);
        return bytes.toByteArray();
    }

    // Typed numbers: b / s / i switch the type, every number is written in it
    static byte[] data(String file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        char type = 'b';
        int lineNo = 0;
        for (String line : Files.readAllLines(dataDir.resolve(file))) {
            lineNo++;
            for (String word : words(line)) {
                if (word.equals("b") || word.equals("s") || word.equals("i")) {
                    type = word.charAt(0);
                    continue;
                }
                long v;
                try {
                    boolean minus = word.startsWith("-");
                    String digits = minus ? word.substring(1) : word;
                    v = digits.startsWith("0x") ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
                    v = minus ? -v : v;
                } catch (NumberFormatException e) {
                    throw new IOException(file + ":" + lineNo + ": not a number: " + word);
                }
                long min = type == 'b' ? -128 : type == 's' ? -32768 : Integer.MIN_VALUE;
                long max = type == 'b' ? 255 : type == 's' ? 65535 : 0xFFFFFFFFL;
                if (v < min || v > max)
                    throw new IOException(file + ":" + lineNo + ": " + word + " does not fit in type " + type);
                if (type == 'b')
                    out.writeByte((int) v);
                else if (type == 's')
                    out.writeShort((int) v);
                else
                    out.writeInt((int) v);
            }
        }
        return bytes.toByteArray();
    }

    // ── Fans ──────────────────────────────────────────────────────────────────────
    // The fans of fans.txt in id order, each its 7 fields
    static List<String[]> fans(String file) throws IOException {
        List<String[]> fans = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t", -1);
            if (f.length != 7 || Integer.parseInt(f[0].trim()) != fans.size() + 1)
                throw new IOException(file + ": bad line for fan " + (fans.size() + 1) + ": " + line);
            fans.add(f);
        }
        if (fans.size() != 80)
            throw new IOException(file + ": " + fans.size() + " fans, not 80");
        return fans;
    }

    static byte[] fanTable(List<String[]> fans) {
        byte[] table = new byte[80 * 81];
        for (int k = 1; k <= 80; k++) {
            String[] f = fans.get(k - 1);
            table[(k - 1) * 81] = (byte) Integer.parseInt(f[1].trim());
            for (String e : words(f[6]))
                table[(Integer.parseInt(e) - 1) * 81 + k] = -1;
        }
        return table;
    }

    static byte[] fanText(List<String[]> fans) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String[] f : fans)
            for (int i = 2; i <= 5; i++)
                lines.add(f[i]);
        return text(lines);
    }

    // ── Sounds ────────────────────────────────────────────────────────────────────
    // A MIDI file of one track holding only the end of track
    static byte[] midi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
    }

    // 0.1 s of silence: PCM WAV, 8000 Hz, 8 bits, mono
    static byte[] wav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, 16, 4);     // fmt chunk size
        writeLE(bytes, 1, 2);      // PCM
        writeLE(bytes, 1, 2);      // channels
        writeLE(bytes, 8000, 4);   // sample rate
        writeLE(bytes, 8000, 4);   // bytes a second
        writeLE(bytes, 1, 2);      // block align
        writeLE(bytes, 8, 2);      // bits a sample
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, samples, 4);
        for (int i = 0; i < samples; i++)
            bytes.write(0x80);     // the middle of unsigned 8-bit samples
        return bytes.toByteArray();
    }

    static void writeLE(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++)
            out.write(value >> (i * 8));
    }
}
