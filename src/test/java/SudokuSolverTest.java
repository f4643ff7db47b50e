/*
 * Tests the mahjong engine's static state in SudokuSolver. A tile is suit << 4 | rank, with suit 3
 * the honours ranked 1 to 7. A hand is a long[4] holding one word per suit. Each kind has a 4-bit
 * nibble at rank << 2 with one bit set per copy, so countBits of a nibble or word gives a tile
 * count. The tests cover the shuffled wall, the scripted deal into it, shape detection, ready
 * detection and fan scoring. They share one started Phone, whose table and fan texts they use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The mahjong engine: the wall, the deal, winning shapes, ready hands and fan scoring
public class SudokuSolverTest {

    /**
     * Started once for the class; every test reuses its table, its screen and the engine statics
     * it set up.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    /** fans.txt notation: A..I 条1-9, Q..Y 饼1-9, a..i 万1-9, q..w 东南西北中发白 */
    static int tile(char c) {
        // The checks run from the highest range down, since 'A' < 'Q' < 'a' < 'q' in ASCII. For
        // example 'u' is suit 3, rank 'u' - 'q' + 1 = 5, so tile 0x35; 'h' is suit 2, rank 8, so
        // 0x28.
        int suit = c >= 'q' ? 3 : c >= 'a' ? 2 : c >= 'Q' ? 1 : 0;
        return suit << 4 | (c - "AQaq".charAt(suit) + 1);
    }

    static long[] hand(String tiles) {
        // Tile t goes into word t >> 4; repeated letters stack up in the same nibble.
        long[] bits = new long[4];
        for (int i = 0; i < tiles.length(); i++) {
            int t = tile(tiles.charAt(i));
            bits[t >> 4] = SudokuSolver.addTile(bits[t >> 4], t);
        }
        return bits;
    }

    static int count(long[] bits) {
        int n = 0;
        for (long word : bits)
            n += SudokuSolver.countBits(word);
        return n;
    }

    @Test
    public void shuffledWallHoldsFourOfEachKind() {
        // Marks a seen tile first, so the last check can show that shuffleDeck clears playedBits.
        SudokuSolver.playedBits[2] = 1L;
        SudokuSolver.shuffleDeck();
        int[] kinds = new int[64];
        for (byte t : SudokuSolver.deck)
            kinds[t]++;
        for (int t = 0; t < 64; t++) {
            // A real kind has rank 1 to 9, or 1 to 7 for suit 3. That gives 34 kinds, each needing
            // exactly four copies, 136 tiles in all; every other code must be absent.
            boolean kind = (t & 0xF) >= 1 && (t & 0xF) <= ((t >> 4) == 3 ? 7 : 9);
            assertEquals("tile " + t, kind ? 4 : 0, kinds[t]);
        }
        byte[] first = SudokuSolver.deck.clone();
        SudokuSolver.shuffleDeck();
        // Two shuffles matching exactly is so unlikely that equality is taken to mean no
        // reshuffle.
        assertFalse("shuffled anew", Arrays.equals(first, SudokuSolver.deck));
        assertEquals(0, SudokuSolver.readPos);
        // readPos and writePos span the whole 136-tile wall, indices 0 to 135.
        assertEquals(135, SudokuSolver.writePos);
        assertEquals("the seen tiles are forgotten", 0L, SudokuSolver.playedBits[2]);
    }

    /** Deals `script` to seat 1 from a shuffled wall, or one with the 条 last, out of the deal's reach */
    private static SearchState[] deal(String script, int rotation, boolean bambooLast) {
        // When bambooLast is set, sorting puts the 36 suit-0 tiles first. Writing sorted[k] to (k
        // + 100) % 136 then moves them to indices 100 to 135; k = 35 lands on 135. The 52 tiles
        // the deal takes from the front hold none of them.
        SudokuSolver.shuffleDeck();
        if (bambooLast) {
            byte[] sorted = SudokuSolver.deck.clone();
            Arrays.sort(sorted);
            for (int k = 0; k < 136; k++)
                SudokuSolver.deck[(k + 100) % 136] = sorted[k];
        }
        SearchState[] seats = new SearchState[4];
        for (byte s = 0; s < 4; s++)
            seats[s] = new SearchState(phone.table, s);
        // Seat 1 is the one the script and handTiles are for; rotation varies the order seats are
        // served in.
        SudokuSolver.dealTiles(seats, rotation, script, 1);
        return seats;
    }

    @Test
    public void scriptedDealGivesEverySeatThirteenTilesOfTheWall() {
        // Uses line (2 << 2) + 3 = 11 of the game's fan texts as a real deal script.
        String script = phone.screen.fanTexts.getLine((2 << 2) + 3);
        for (int rotation = 0; rotation < 4; rotation++) {
            SearchState[] seats = deal(script, rotation, false);
            int[] kinds = new int[64];
            for (SearchState seat : seats) {
                assertEquals(13, count(seat.bits));
                for (int t = 0; t < 64; t++)
                    kinds[t] += SudokuSolver.countBits(seat.bits[t >> 4] >> ((t & 0xF) << 2) & 0xF);
            }
            // Adding the wall left from readPos must bring every real kind back to 4, so the deal
            // neither makes nor loses a tile.
            for (int k = SudokuSolver.readPos; k < 136; k++)
                kinds[SudokuSolver.deck[k]]++;
            for (int t = 0; t < 64; t++)
                assertTrue("no tile made or lost", kinds[t] == 0 || kinds[t] == 4);
            // Four seats of 13 take 4 * 13 = 52 tiles from the wall.
            assertEquals(52, SudokuSolver.readPos);
            long[] listed = new long[4];
            // handTiles lists seat 1's tiles one by one; rebuilding bits from it must match the
            // seat's own hand.
            for (int i = 0; i < SudokuSolver.tileCount; i++) {
                int t = SudokuSolver.handTiles[i];
                listed[t >> 4] = SudokuSolver.addTile(listed[t >> 4], t);
            }
            assertArrayEquals("the player's tiles as dealt", seats[1].bits, listed);
        }
        for (int rotation = 0; rotation < 4; rotation++)          // 13 script tiles: the last one in the round of one each
            assertArrayEquals("rotation " + rotation, hand("AAABCDEFGHIII"), deal("|1112345678999", rotation, true)[1].bits);
    }

    /** The shape findHandType finds for 13 tiles and the winning tile, hand left as it was */
    private static int shape(String tiles, char win, int flags) {
        // Builds a fresh copy for the comparison, since findHandType must leave the hand as it
        // found it.
        long[] bits = hand(tiles);
        SudokuSolver.findHandType(bits, tile(win), flags);
        assertArrayEquals("hand unchanged", hand(tiles), bits);
        return SudokuSolver.handType;
    }

    @Test
    public void findHandTypeTellsTheWinningShapes() {
        // Flags 31 = 1|2|4|8|16 allow every shape, and handType answers with the same bits: 1 sets
        // and pair, 2 seven pairs, 4 全不靠, 8 thirteen orphans, 16 组合龙; 0 means no win.
        assertEquals("4 sets + pair", 1, shape("ABCQRSabcqqqu", 'u', 31));
        assertEquals("seven pairs", 2, shape("AACCEEGGIIRRh", 'h', 31));
        assertEquals("thirteen orphans", 8, shape("AIQYaiqrstuvw", 'u', 31));
        assertEquals("全不靠", 4, shape("ADGRUXcfiqrsu", 'v', 31));
        assertEquals("组合龙", 16, shape("ADGRUXcfiqqqu", 'u', 31));
        assertEquals("no win", 0, shape("ABDQRSabcqqqu", 'w', 31));
        assertEquals("honours make no chow", 0, shape("qrsABCQRSabcu", 'u', 31));
        // Dropping bit 2 from the flags hides seven pairs, so a hand with no other shape reports
        // 0.
        assertEquals("seven pairs not asked for", 0, shape("AACCEEGGIIRRh", 'h', 1 | 4 | 8 | 16));
        assertEquals("thirteen orphans not asked for", 0, shape("AIQYaiqrstuvw", 'u', 1 | 2 | 4 | 16));
    }

    private static boolean ready(String tiles, boolean concealed) {
        long[] bits = hand(tiles);
        // concealed decides whether seven pairs and the other concealed-only shapes may count as
        // ready.
        boolean ready = SudokuSolver.isWaiting(bits, concealed);
        assertArrayEquals("hand unchanged", hand(tiles), bits);
        return ready;
    }

    @Test
    public void isWaitingFindsReadyHands() {
        assertTrue("waits on 中", ready("ABCQRSabcqqqu", false));
        assertTrue("waits on 条3/6", ready("ABCQRSabcqqDE", false));
        assertTrue("seven pairs, concealed", ready("AACCEEGGIIRRh", true));
        assertFalse("seven pairs need a concealed hand", ready("AACCEEGGIIRRh", false));
        assertTrue("thirteen orphans", ready("AIQYaiqrstuvw", true));
        assertTrue("全不靠", ready("ADGRUXcfiqrsu", true));
        assertFalse("not ready", ready("ABDQRTacegqru", true));
    }

    /** Scores 13 tiles (melds already in p.melds) winning on `win` */
    private static byte[] score(SearchState p, String tiles, char win, int mode) {
        // Clearing dealer, round and playedBits fixes the wind and seen-tile fans, so the expected
        // totals hold. findHandType must run first because evaluateHand scores the handType it
        // leaves.
        p.bits = hand(tiles);
        SudokuSolver.dealer = 0;
        SudokuSolver.round = 0;
        Arrays.fill(SudokuSolver.playedBits, 0L);
        SudokuSolver.findHandType(p.bits, tile(win), 31);
        assertNotEquals("a winning hand", 0, SudokuSolver.handType);
        // Mode 2 scores a self-drawn win, which the 自摸 and 不求人 checks show; mode 1 does not.
        SudokuSolver.evaluateHand(p, tile(win), mode);
        return SudokuSolver.fanCounts;
    }

    @Test
    public void fansAreScoredWithTheirExclusions() {
        SearchState p = new SearchState(phone.table, (byte) 1);
        byte[] fans = score(p, "ABCCDEEFGHHII", 'I', 1);        // 条 123 345 567 999 88
        assertTrue("清一色", fans[22] > 0);
        assertFalse("清一色 leaves out 缺一门", fans[75] > 0);
        assertFalse("清一色 leaves out 无字", fans[76] > 0);
        assertEquals("清一色 24, 一色三步高 16, 门前清 2, 幺九刻 1", 43, SudokuSolver.bestScore);
        fans = score(p, "ABCCDEEFGHHII", 'I', 2);
        assertTrue("concealed self-draw: 不求人", fans[56] > 0);
        assertFalse("不求人 leaves out 自摸", fans[80] > 0);
        assertFalse("不求人 leaves out 门前清", fans[62] > 0);

        fans = score(p, "AACCEEGGIIRRh", 'h', 1);
        assertTrue("七对", fans[19] > 0);
        assertFalse("七对 leaves out 单钓将", fans[79] > 0);
        assertFalse("七对 leaves out 门前清", fans[62] > 0);
        score(p, "AIQYaiqrstuvw", 'u', 1);
        assertEquals("十三幺 alone", 88, SudokuSolver.bestScore);
        fans = score(p, "ABCGHIQRSaaau", 'u', 1);        // 条123 789 饼123 万111 中中
        assertTrue("全带幺 with an honour pair", fans[55] > 0);

        // With one meld given, the 10 listed tiles plus the winning tile and the meld's three make
        // 14.
        p.melds[1] = 0x100 | 0 << 4 | 2;                       // exposed chow 条234
        p.meldCount = 1;
        fans = score(p, "UVabcfghtt", 'T', 1);                 // 饼56 万123 万678 西西, wins 饼4
        assertTrue("无番和", fans[43] > 0);
        // No other fan applies, so 无番和 alone gives 8.
        assertEquals(8, SudokuSolver.bestScore);
        fans = score(p, "UVabcfghtt", 'T', 2);
        assertTrue("自摸", fans[80] > 0);
        assertFalse("a fan, so no 无番和", fans[43] > 0);
        // The self-draw adds 自摸 worth 1, and 无番和 then drops out, so the total falls from 8 to 1.
        assertEquals(1, SudokuSolver.bestScore);
    }

    @Test
    public void knittedStraightIsNotScoredAsOutsideHand() {
        SearchState p = new SearchState(phone.table, (byte) 1);
        byte[] fans = score(p, "ADGRUXcfiqqqu", 'u', 1);       // 组合龙, 东东东, 中中
        assertTrue("组合龙", fans[35] > 0);
        // Fan 55 must not be given: the knitted tiles 147, 258 and 369 are not sets holding a 1 or
        // 9.
        assertFalse("147/258/369 are no terminal sets", fans[55] > 0);
        assertEquals("组合龙 12, 五门齐 6, 圈风刻 2, 门前清 2", 22, SudokuSolver.bestScore);
    }
}
