import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// ─────────────────────────────────────────────────────────────────────────────
// BinImageReader — reads packed entry archives from the JAR
//
// File format:
//   Byte 0         : entry count N
//   Next N*4 bytes : int start offset of each entry within the data area
//   Remaining      : concatenated entry data (images or other records)
//
// The data of the entries before `startIndex` can be held in memory and
// decoded into cached images. If the slot count equals `startIndex`, every
// entry gets its own slot; otherwise a small LRU cache is used.
// ─────────────────────────────────────────────────────────────────────────────
public final class BinImageReader {

    // ── File / resource info ──────────────────────────────────────────────────────
    private char   resourceId;      // resource name ("/" + resourceId)
    private int    entryCount = 0;  // total entries in this file
    private int    startIndex = 0;  // entries before this index are held in memory

    // ── Raw file data ─────────────────────────────────────────────────────────────
    private byte[]          data;       // in-memory data of the leading entries
    private int[]           offsets;    // per-entry byte offset within the data area
    private DataInputStream stream;     // sequential reader over the resource

    // ── Decoded image cache ───────────────────────────────────────────────────────
    private Image   currentImage;   // last image returned by getImage()
    private Image[] images;         // cached image slots
    private short   imageCount = 0; // number of cache slots (0 = no cache)
    private short[] cacheAge;       // LRU age per slot (0 = oldest)
    private short[] cacheKeys;      // which image index is in each slot

    // ─────────────────────────────────────────────────────────────────────────
    // Constructor
    //   resourceId : resource name character
    //   start      : entries before this index are loaded into memory (0 = none)
    //   maxCached  : number of image cache slots; 0 = no cache
    // ─────────────────────────────────────────────────────────────────────────
    public BinImageReader(char resourceId, int start, int maxCached) throws IOException {
        this.resourceId = resourceId;
        this.startIndex = start;
        this.imageCount = (short) maxCached;

        // Going through a String's class makes the path absolute from the JAR root, so the
        // resource name is "/" followed by the single resourceId character.
        InputStream rs = "".getClass().getResourceAsStream("/" + resourceId);
        this.stream = new DataInputStream(rs);
        readHeader();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // readHeader — reads entry count + offset table; if startIndex > 0, loads
    //              the leading entries' data and sets up the image cache
    // ─────────────────────────────────────────────────────────────────────────
    private void readHeader() throws IOException {
        position = 0;
        // The count is one unsigned byte, so a file holds at most 255 entries.
        entryCount = stream.readUnsignedByte();   // byte 0: total entry count
        offsets    = new int[entryCount];

        // Read 4-byte offset for each entry
        for (int i = 0; i < entryCount; i++)
            offsets[i] = stream.readInt();

        // If nothing to load, we're done (stream stays open for other entries)
        if (startIndex <= 0) return;

        // Read the leading entries into memory at once for fast random access
        data = new byte[offsets[startIndex]];
        // offsets[startIndex] is where entry startIndex begins, so this reads exactly entries
        // 0..startIndex-1. For example, offsets {0, 120, 300} with startIndex 2 read 300 bytes.
        // startIndex must be below entryCount.
        this.stream.readFully(data);

        if (imageCount > 0) {
            // Allocate cache slots
            this.images = new Image[imageCount];
            // When the slot count equals startIndex, images is indexed by entry number directly,
            // so no key or age arrays are made. resetCache and getImage branch on the same
            // equality.
            if (startIndex != imageCount) {
                // LRU cache mode
                this.cacheKeys = new short[imageCount];
                this.cacheAge  = new short[imageCount];
            }
            resetCache();
        }
        // The stream now sits at the first byte of entry startIndex, which readImage and
        // nextStream rely on.
        this.position = startIndex;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // seekTo — reopens the resource positioned at the given entry
    // close  — closes the current stream
    // nextStream — advances the entry index and returns the stream
    // ─────────────────────────────────────────────────────────────────────────
    public final DataInputStream seekTo(int index) throws IOException {
        close();
        InputStream rs = "".getClass().getResourceAsStream("/" + this.resourceId);
        stream = new DataInputStream(rs);
        // Skip past the count byte and offset table to the entry's data
        stream.skipBytes((this.entryCount << 2) + 1 + this.offsets[index]);
        this.position = index;
        return stream;
    }

    public final void close() {
        // Any failure, including a stream that is already null, is ignored. Afterwards seekTo must
        // run before the stream is read again.
        try { stream.close(); } catch (Exception ex) { }
        this.stream = null;
    }

    /**
     * This reads nothing; the caller must have consumed the whole current entry, or the next entry
     * starts mid-data.
     */
    public final DataInputStream nextStream() {
        this.position++;
        return this.stream;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // readImage
    //   Reads the current entry sequentially from the stream and decodes it;
    //   returns null for an empty entry.
    // ─────────────────────────────────────────────────────────────────────────
    public final Image readImage() {
        try {
            Image result;
            int size;
            byte[] pngBytes;
            // The size is the gap to the next offset, so position + 1 must be a valid index; the
            // last entry cannot be sized this way.
            if ((size = this.offsets[this.position + 1] - this.offsets[this.position]) > 0) {
                pngBytes = new byte[size];
                this.stream.readFully(pngBytes);
                result = Image.createImage(pngBytes, 0, pngBytes.length);
            } else
                result = null;
            // Advancing even for an empty entry keeps position in step with the stream.
            this.position++;
            return result;
        } catch (Throwable t) {
            // An IOException from the stream or decoder leaves unchecked, so callers need not
            // declare it.
            throw rethrow(t);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // resetCache — clear all cache slots
    // ─────────────────────────────────────────────────────────────────────────
    public final void resetCache() {
        this.currentImage = null;

        if (this.imageCount == this.startIndex) {
            // One slot per entry: free all slots
            for (short s = 0; s < this.imageCount; ++s)
                this.images[s] = null;
        } else {
            // LRU mode: mark all slots empty, reset age ordering
            for (short s = 0; s < this.imageCount; ++s) {
                this.cacheKeys[s] = -1;
                // Ages start as 0..n-1, so slot 0 is evicted first. Every later update keeps the
                // ages a permutation of 0..n-1.
                this.cacheAge[s]  = s;
                this.images[s]    = null;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // getImage — returns the decoded image for entry `index`
    //
    //   With one slot per entry, the image is decoded once and kept.
    //   Otherwise the LRU cache is searched; on a miss the oldest slot
    //   (age 0) is reused. The slot used becomes the newest and the slots
    //   that were younger than it move one step down.
    //   Without cache slots the image is decoded on every call.
    // ─────────────────────────────────────────────────────────────────────────
    public final Image getImage(int index) {
        if (this.startIndex == this.imageCount) {
            // One slot per entry: decode on first use
            if (this.images[index] == null)
                this.images[index] = createRawImage(index);
            this.currentImage = this.images[index];
        }
        else {
            this.currentImage = null;

            if (this.imageCount > 0) {
                // Search for the index in cache
                short hitSlot = 0;
                short slot = 0;
                while (true) {
                    if (slot >= this.imageCount) {
                        // Cache miss: reuse the oldest slot
                        short oldest = 0;
                        for (short candidate = 0; candidate < this.imageCount; ++candidate)
                            if (this.cacheAge[candidate] == 0) { oldest = candidate; break; }
                        // A failed decode stores null under this key, and later hits return that
                        // null without decoding again.
                        this.images[oldest]  = this.createRawImage(index);
                        this.cacheKeys[oldest] = (short)index;
                        hitSlot = oldest;
                        break;
                    }
                    if (this.cacheKeys[slot] == index) {
                        hitSlot = slot;
                        break;
                    }
                    slot++;
                }

                // Update LRU ages
                short oldAge = this.cacheAge[hitSlot];
                // The loop below also decrements this slot, since imageCount > oldAge, so it ends
                // at imageCount-1. For example, ages {0,1,2} with a hit on age 1 become {0,2,1}.
                this.cacheAge[hitSlot] = this.imageCount; // mark as newest
                for (int other = 0; other < this.imageCount; ++other)
                    if (this.cacheAge[other] > oldAge)
                        --this.cacheAge[other];  // shift younger slots down
                this.currentImage = this.images[hitSlot];
            } else {
                // No cache: always decode
                this.currentImage = this.createRawImage(index);
            }
        }
        return this.currentImage;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // createRawImage — decode entry `i` from the in-memory data
    //   Returns null for an empty entry or when decoding fails.
    // ─────────────────────────────────────────────────────────────────────────
    private Image createRawImage(int i) {
        Image result = null;
        try {
            // Offsets are relative to the data area, which starts at data[0]. Only entries below
            // startIndex are in memory.
            int offset = this.offsets[i];
            int size;
            if ((size = this.offsets[i + 1] - this.offsets[i]) == 0)
                return null;
            result = Image.createImage(data, offset, size);
        } catch (Exception ex) { }
        return result;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure removes the cast at runtime, so the original Throwable propagates unchanged.
        throw (T) thrown;
    }

    // ── Index of the entry the stream is positioned at ───────────────────────────
    private int position;
}
