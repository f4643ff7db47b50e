/*
 * Tests BinImageReader in two ways: how its image cache keeps and evicts images, and whether it
 * reads whole entries from a stream that returns only a few bytes per read. The second test swaps
 * the reader's private fields and calls its private readHeader through Phone.set and reflection.
 * It then compares the result with a reader built the normal way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The image cache of an archive with fewer slots (31) than images (127): least recently used goes first
public class BinImageReaderTest {

    @Test
    public void cacheKeepsRecentImagesAndEvictsTheLeastRecentlyUsed() throws Exception {
        Phone.start();
        BinImageReader reader = new BinImageReader('s', 127, 31);
        Image five = reader.getImage(5);
        assertNotNull(five);
        assertSame("a hit", five, reader.getImage(5));
        Image six = reader.getImage(6);
        // Images 7 to 35 add 29 to images 5 and 6, so all 31 slots are now full.
        for (int i = 7; i < 36; i++)
            assertNotNull(reader.getImage(i));                 // 31 images: every slot taken
        // Using 5 again leaves 6 as the least recently used of the 31.
        assertSame("5 used again", five, reader.getImage(5));
        assertNotNull(reader.getImage(36));                    // evicts 6, the least recently used
        assertSame(five, reader.getImage(5));
        // A different Image object for 6 shows that it was evicted and decoded again, not served
        // from the cache.
        assertNotSame("6 decoded afresh", six, reader.getImage(6));

        reader.resetCache();
        assertNotSame("cleared", five, reader.getImage(5));
    }

    /** A resource stream that hands out at most 7 bytes a read, as a phone's jar stream may */
    private static final class Trickle extends FilterInputStream {
        Trickle(InputStream in) {
            super(in);
        }

        /**
         * Capping every read at 7 bytes makes a reader that assumes one read fills the buffer get
         * short data.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 7));
        }
    }

    @Test
    public void entriesAreReadWholeFromAStreamThatGivesAFewBytesARead() throws Exception {
        Phone.start();
        BinImageReader reader = new BinImageReader('l', 0, 0);
        Phone.set(reader, "stream", new DataInputStream(new Trickle(reader.seekTo(0))));
        assertNotNull("the loading image", reader.readImage());

        reader = new BinImageReader('s', 0, 0);                // the leading entries, held in memory
        Phone.set(reader, "stream", new DataInputStream(new Trickle("".getClass().getResourceAsStream("/s"))));
        // With startIndex 127 and imageCount 31 set by hand, the header read through the trickle
        // must produce the same data array as a reader built with the same arguments.
        Phone.set(reader, "startIndex", Integer.valueOf(127));
        Phone.set(reader, "imageCount", Short.valueOf((short) 31));
        Method readHeader = BinImageReader.class.getDeclaredMethod("readHeader");
        readHeader.setAccessible(true);
        readHeader.invoke(reader);
        assertArrayEquals((byte[]) Phone.get(new BinImageReader('s', 127, 31), "data"), (byte[]) Phone.get(reader, "data"));

        // The table loaded earlier is kept and then reloaded from entry 11 through the trickle, so
        // the two must match byte for byte.
        byte[] table = SudokuSolver.table;                     // the fan table, entry 11 of 'r'
        SudokuSolver.loadTable(new DataInputStream(new Trickle(new BinImageReader('r', 0, 0).seekTo(11))));
        assertArrayEquals(table, SudokuSolver.table);
    }
}
