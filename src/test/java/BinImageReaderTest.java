import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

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
        for (int i = 7; i < 36; i++)
            assertNotNull(reader.getImage(i));                 // 31 images: every slot taken
        assertSame("5 used again", five, reader.getImage(5));
        assertNotNull(reader.getImage(36));                    // evicts 6, the least recently used
        assertSame(five, reader.getImage(5));
        assertNotSame("6 decoded afresh", six, reader.getImage(6));

        reader.resetCache();
        assertNotSame("cleared", five, reader.getImage(5));
    }
}
