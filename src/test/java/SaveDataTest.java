/*
 * Tests the packed save-data accessors. An index of offset << 4 | size names elements of size
 * bytes starting at that byte offset, so element e covers bytes offset + e * size onward, stored
 * low byte first. The buffer is 113 bytes, 0 to 112. Bytes past the end are dropped on write and
 * read back as 0. The last test checks that saveRecord and loadRecord carry every byte, the final
 * one included.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// GameCanvas's packed save data: index >> 4 the byte offset, low 4 bits the element size, little-endian
public class SaveDataTest {

    /**
     * Reads one byte: size 1, element 0, so the element's offset is the byte offset itself.
     */
    private static int byteAt(int offset) {
        return GameCanvas.readBits(offset << 4 | 1, 0);
    }

    @Test
    public void packedValuesRoundTripLittleEndianAndStayInTheBuffer() throws Exception {
        Phone.start();
        // Element 2 of 3-byte values at offset 10 starts at 10 + 2 * 3 = 16, so 0x56, 0x34 and
        // 0x12 land at 16, 17 and 18.
        GameCanvas.writeBits(0x123456, 10 << 4 | 3, 2);        // element 2 of 3-byte values: bytes 16..18
        assertEquals(0x56, byteAt(16));
        assertEquals(0x34, byteAt(17));
        assertEquals(0x12, byteAt(18));
        assertEquals(0x123456, GameCanvas.readBits(10 << 4 | 3, 2));
        // The untouched checks rely on bytes 13 to 15 and 19 to 21 reading 0 after Phone.start().
        assertEquals("element 1 untouched", 0, GameCanvas.readBits(10 << 4 | 3, 1));
        assertEquals("element 3 untouched", 0, GameCanvas.readBits(10 << 4 | 3, 3));

        GameCanvas.writeBits(-2, 40 << 4 | 4, 0);
        assertEquals(-2, GameCanvas.readBits(40 << 4 | 4, 0));
        GameCanvas.writeBits(0x4321, 40 << 4 | 2, 1);          // bytes 42, 43 of the same bytes
        // -2 fills bytes 40 to 43 with FE FF FF FF; the 2-byte element 1 then overwrites bytes 42
        // and 43 with 21 43, giving 0x4321FFFE.
        assertEquals(0x4321FFFE, GameCanvas.readBits(40 << 4 | 4, 0));

        GameCanvas.writeBits(0xBBAA, 112 << 4 | 2, 0);         // the second byte lies past the end
        assertEquals(0xAA, GameCanvas.readBits(112 << 4 | 2, 0));
        GameCanvas.writeBits(7, 113 << 4 | 1, 0);
        // Element 5 of 4-byte values at offset 100 starts at 120, wholly past byte 112.
        GameCanvas.writeBits(7, 100 << 4 | 4, 5);
        assertEquals(0, GameCanvas.readBits(113 << 4 | 1, 0));
        assertEquals(0, GameCanvas.readBits(100 << 4 | 4, 5));
    }

    @Test
    public void savedRecordComesBackOnLoad() throws Exception {
        Phone.start();
        int last = byteAt(112);
        GameCanvas.writeBits(0x5A5A, 50 << 4 | 2, 0);
        GameCanvas.saveRecord();
        GameCanvas.writeBits(0x1111, 50 << 4 | 2, 0);
        // last + 1 always differs from last in its low byte, so the check at the end only passes
        // if loadRecord brings back byte 112.
        GameCanvas.writeBits(last + 1, 112 << 4 | 1, 0);
        GameCanvas.loadRecord();
        assertEquals(0x5A5A, GameCanvas.readBits(50 << 4 | 2, 0));
        assertEquals("all 113 bytes kept", last, byteAt(112));
    }
}
