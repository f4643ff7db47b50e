/*
 * Scores and draws hands of tile codes. A code keeps a word index 0-3 in its high nibble and a
 * rank in its low nibble, and a hand is four longs whose nibble r holds the count of rank r as low
 * set bits (two copies are 0b0011). shuffleDeck fills and mixes the 136-code deck, dealTiles can
 * rig one seat from a script before handing out 13 codes per seat, and nextTile draws from either
 * end. findHandType and isWaiting test the words against five hand shapes through the shared
 * static melds, stackTop and pivot, after which evaluateHand splits a completed hand into meld
 * codes and scoreCandidates marks numbered items weighted by the table from loadTable, keeping the
 * best total. The drawing helpers depend on setTileSheet and setHintSheet having been called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one evaluation can be in progress at a time. Meld codes keep the
 * word in bits 4-7, the rank (a run's lowest rank) in bits 0-3 and a kind in bits 8-11:
 * 0x100/0x900 run, 0x200/0xA00 triple, 0x300/0xB00 four copies, 0xC00 pair, with 0x800 set on the
 * second form of each.
 */
public final class SudokuSolver {

   /**
    * Set by evaluateHand to (dealer - player + 4) & 3; scoreCandidates tests the word-3 triple at
    * rank offset + 1.
    */
   private static int offset;

   /**
    * Only bits 2-3 are read: scoreCandidates checks the word-3 triple at rank (round & 12) / 4 +
    * 1, so round 5 selects rank 2.
    */
   public static int round;

   public static int dealer;

   public static int turn;

   public static int winner;

   /**
    * findHandType leaves 0 when nothing matched, otherwise the single flag value (1, 2, 4, 8 or
    * 16) that matched; evaluateHand switches on it and may turn 1 into 2, and scoreCandidates sets
    * 2 when it marks item 6.
    */
   public static int handType;

   /**
    * Scratch split filled by tryCell: slot 0 takes the pair code and slots 1-4 take meld codes
    * pushed at stackTop; findHandType allocates a fresh array on each call.
    */
   private static int[] melds;

   /**
    * Index of the last filled melds slot; tryCell increments it before writing, so 0 means nothing
    * has been pushed yet.
    */
   private static int stackTop;

   /**
    * Word whose tile count leaves remainder 2 modulo 3, set by isSingleDigitLayer (-1 when none);
    * evaluateHand reads it to find where the pair sits.
    */
   private static int pivot;

   /**
    * 81 x 80 bytes. Row k-1 belongs to item k: its column 0 is that item's weight, and a negative
    * value in column t is copied into item k's mark whenever item t is marked.
    */
   public static byte[] table;

   /**
    * Base marks fixed before any split is scored (hint mode, declared melds, focus tile); each
    * scoreCandidates call copies it into flags as its starting point.
    */
   private static byte[] counts;

   /**
    * Marks for the split being scored. Positive counts are summed by countPending, while a
    * negative value excludes the item and also blocks its check, because every check requires a
    * zero entry.
    */
   private static byte[] flags;

   /**
    * Pair and meld codes of the split that produced bestScore.
    */
   public static int[] bestMelds;

   /**
    * Marks of the best split; in evaluateHand's type-1 branch it briefly holds a saved copy of
    * counts.
    */
   public static byte[] fanCounts;

   /**
    * Number of items with a positive mark, set as a side effect of countPending.
    */
   public static int usedCount;

   public static int bestScore;

   /**
    * Concealed words plus the focus tile; this is what evaluateHand splits into melds.
    */
   private static long[] board;

   /**
    * board plus the tiles of every declared meld; the tile-pattern checks in scoreCandidates read
    * these words.
    */
   public static long[] work;

   /**
    * Focus tile code; the checks for items 77-79 compare it with the low byte of the pair code.
    */
   public static int cell;

   public static int mode;

   /**
    * Word index (focus >> 4) of the focus tile, shared by findHandType, evaluateHand and
    * scoreCandidates; cellSlot holds its rank (focus & 15).
    */
   private static int blockIndex;

   private static int cellSlot;

   /**
    * Last drawn code; currentHigh and currentLow hold its word and its rank.
    */
   public static byte current;

   public static int currentHigh;

   public static int currentLow;

   /**
    * When false, the next nextTile call takes the code at writePos and then sets this back to
    * true.
    */
   public static boolean forward;

   /**
    * Rebuilt by every nextTile call: bit 4 for a draw from the back end, bit 8 once readPos has
    * passed writePos.
    */
   public static int flagBits;

   /**
    * One word per group in the hand layout, cleared by shuffleDeck; evaluateHand marks item 58
    * when the focus rank's nibble here has its three low bits set.
    */
   public static long[] playedBits = new long[4];

   /**
    * Shuffled codes; draws advance readPos upward from 0 and writePos downward from 135.
    */
   public static byte[] deck = new byte[136];

   public static byte[] deckUsed = new byte[136];

   public static byte[] spare = new byte[136];

   public static int readPos;

   public static int writePos;

   public static int tileCount;

   public static int reserved;

   /**
    * Codes of seat 1, filled by dealTiles or rebuilt by collectTiles; tileCount is the number in
    * use.
    */
   public static byte[] handTiles = new byte[14];

   /**
    * Set-bit count of each nibble value; in the low-fill layout this is the number of copies of a
    * rank.
    */
   private static byte[] popCount = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};

   /**
    * maskBits[d] has the low d bits set and turns a count back into nibble form, so 3 becomes 7.
    */
   private static byte[] maskBits = {0, 1, 3, 7, 15, 31, 63, 127, (byte) 255};

   private static Image tileSheet;

   private static Image hintSheet;

   private static int tileWidth;

   private static int tileHeight;

   private static int hintWidth;

   private static int hintHeight;

   /**
    * Horizontal distance between adjacent drawn tiles.
    */
   private static int cellStep;

   /**
    * offsetX and offsetY place the face image inside the background cell.
    */
   private static int offsetX;

   private static int offsetY;

   /**
    * Adds the focus tile to its word when focus > 0, tests the shapes selected by the flags bits
    * in the order 1, 8, 2, 16, 4, stores the first flag that matches in handType (0 if none) and
    * writes the saved word back on every path. Callers that have already added a candidate tile
    * pass focus 0, and word 0 is then saved and restored unchanged. melds and stackTop are reset
    * here, and after a flag-1 or flag-16 success the split stays in melds and pivot.
    */
   public static void findHandType(long[] bits, int focus, int flags) {
      boolean isTarget = false;
      cell = focus;
      blockIndex = focus >> 4;
      long saved = bits[blockIndex];
      if (focus > 0) {
         cellSlot = cell & 15;
         // addTile reads only the low nibble, so cellSlot is enough here.
         bits[blockIndex] = addTile(bits[blockIndex], cellSlot);
      }

      handType = 0;
      melds = new int[5];
      stackTop = 0;
      // Flag 1: every word splits into triples and runs, with runs only in words 0-2, and there is
      // exactly one pair.
      if ((flags & 1) == 1 && isSingleDigitLayer(bits)) {
         handType = 1;
         bits[blockIndex] = saved;
      } else {
         if ((flags & 8) == 8) {
            boolean ok = true;
            for (int i = 0; i < 3; ++i) {
               // 0x1fffffff10 covers the lowest bit of rank 1, all bits of ranks 2-8 and the
               // lowest bit of rank 9; requiring 0x1000000010 means each of words 0-2 holds ranks
               // 1 and 9 and nothing from ranks 2-8.
               if ((bits[i] & 0x1fffffff10L) != 68719476752L) {
                  ok = false;
                  break;
               }
            }

            if (ok) {
               // 0x11111110 is the lowest bit of ranks 1-7, so word 3 must hold each of those
               // ranks at least once.
               ok = (bits[3] & 286331152L) == 286331152L;
            }

            if (ok) {
               handType = 8;
               bits[blockIndex] = saved;
               return;
            }
         }

         // Flag 2: seven ranks with two copies, a rank with four copies counting twice.
         if ((flags & 2) == 2 && isPairsComplete(bits)) {
            handType = 2;
            bits[blockIndex] = saved;
         } else {
            if ((flags & 16) == 16) {
               // Works on a copy so that the pattern removals leave bits untouched.
               long[] q = new long[4];
               q[0] = bits[0];
               q[1] = bits[1];
               q[2] = bits[2];
               q[3] = bits[3];
               boolean ok = false;
               // 0x1111111110 is the lowest bit of ranks 1-9, so words 0-2 together must show
               // every rank.
               if (((q[0] | q[1] | q[2]) & 0x1111111110L) == 73300775184L) {
                  ok = true;
                  // strip one of three spaced patterns from each of the first three words
                  for (int k = 0; k < 3; ++k) {
                     // The three masks hold one copy each of ranks 1-4-7, 2-5-8 and 3-6-9.
                     // Removing three tiles keeps each word's count modulo 3, so the remainder can
                     // then go through the flag-1 split.
                     if ((q[k] & 268501008L) == 268501008L) {
                        q[k] = removeTiles(q[k], 268501008L);
                     } else if ((q[k] & 4296016128L) == 4296016128L) {
                        q[k] = removeTiles(q[k], 4296016128L);
                     } else {
                        if ((q[k] & 68736258048L) != 68736258048L) {
                           ok = false;
                           break;
                        }
                        q[k] = removeTiles(q[k], 68736258048L);
                     }
                  }

                  if (ok) {
                     ok = isSingleDigitLayer(q);
                  }
               }

               if (ok) {
                  handType = 16;
                  bits[blockIndex] = saved;
                  return;
               }
            }

            if ((flags & 4) == 4) {
               for (int i = 0; i < 4; ++i) {
                  // 0xeeeeeeeee0 is bits 1-3 of ranks 1-9, so any rank with two or more copies
                  // fails; isTarget ends true only if all four words pass.
                  if ((bits[i] & 0xeeeeeeeee0L) != 0L) {
                     isTarget = false;
                     break;
                  }

                  isTarget = true;
               }

               if (isTarget) {
                  // Every count is at most 1 at this point, and OR-ing the three words merges
                  // equal ranks. For a 14-tile hand the bit count of the OR equals 14 minus the
                  // word-3 tiles only when no rank appears in two of words 0-2.
                  byte singles = countBits(bits[3]);
                  isTarget = countBits(bits[0] | bits[1] | bits[2]) == 14 - singles;
               }

               if (isTarget) {
                  long word;
                  for (int j = 0; j < 3; ++j) {
                     // A word that touches one spaced pattern must lie wholly inside it: ranks 1
                     // and 4 pass, ranks 1 and 5 fail.
                     if ((word = bits[j] & 268501008L) != 0L && word != bits[j]) {
                        isTarget = false;
                        break;
                     }

                     if ((word = bits[j] & 4296016128L) != 0L && word != bits[j]) {
                        isTarget = false;
                        break;
                     }

                     if ((word = bits[j] & 68736258048L) != 0L && word != bits[j]) {
                        isTarget = false;
                        break;
                     }
                  }
               }

               if (isTarget) {
                  handType = 4;
                  bits[blockIndex] = saved;
                  return;
               }
            }

            bits[blockIndex] = saved;
         }
      }
   }

   /**
    * Seven means seven ranks with at least two copies each, a four-copy rank counting as two.
    */
   private static boolean isPairsComplete(long[] bits) {
      return countBothBits(bits) == 7;
   }

   /**
    * Requires every word's count modulo 3 to be 0, except exactly one word at 2, which is stored
    * in pivot; a remainder of 1 anywhere, or zero or two remainder-2 words, fails at once. Counts
    * 5, 3, 0, 6, for example, give pivot 0. tryCell must then empty each word, with runs only in
    * words 0-2 and the pair only in the pivot. Callers reset melds and stackTop first, as
    * findHandType does.
    */
   private static boolean isSingleDigitLayer(long[] bits) {
      pivot = -1;
      for (int k = 0; k < 4; ++k) {
         int bitCount = countBits(bits[k]) % 3;
         switch (bitCount) {
            case 1:
               return false;
            case 2:
               if (pivot >= 0) {
                  return false;
               }
               pivot = k;
         }
      }

      if (pivot < 0) {
         return false;
      } else {
         for (int k = 0; k < 4; ++k) {
            if (!tryCell(bits[k], k < 3, pivot == k, k)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Depth-first search that empties one word by removing a pair (only when isTarget2 is set),
    * then runs of three consecutive ranks (only when isTarget is set), then triples, and returns
    * true at the first split that reaches zero. Runs and triples go to melds[++stackTop] and are
    * popped on backtracking; the pair goes to melds[0] and is simply overwritten by the next
    * attempt. tag is the word index written into the codes.
    */
   private static boolean tryCell(long bits, boolean isTarget, boolean isTarget2, int tag) {
      if (bits == 0L) {
         return true;
      } else {
         long isTarget4;
         if (isTarget2) {
            // 48 is two copies of rank 1 (0b0011 in bits 4-7), and each shift by 4 moves to the
            // next rank. Because the pivot word's count has remainder 2, only a branch that
            // removes a pair can reach zero.
            isTarget4 = 48L;

            for (int i = 1; i <= 9; ++i) {
               if ((bits & isTarget4) == isTarget4) {
                  melds[0] = (tag << 4 | 3072) | i;
                  if (tryCell(removeTiles(bits, isTarget4), isTarget, false, tag)) {
                     return true;
                  }
               }

               isTarget4 <<= 4;
            }
         }

         if (isTarget) {
            // 4368 is one copy each of ranks 1-3. At loop index i the mask covers ranks i-2..i, so
            // the code stores i-2, the run's lowest rank.
            isTarget4 = 4368L;

            for (int i = 3; i <= 9; ++i) {
               if ((bits & isTarget4) == isTarget4) {
                  ++stackTop;
                  melds[stackTop] = (tag << 4 | 2304) | i - 2;
                  if (tryCell(removeTiles(bits, isTarget4), isTarget, false, tag)) {
                     return true;
                  }

                  melds[stackTop] = 0;
                  --stackTop;
               }

               isTarget4 <<= 4;
            }
         }

         // 112 is three copies of rank 1 (nibble 0b0111).
         isTarget4 = 112L;

         for (int i = 1; i <= 9; ++i) {
            if ((bits & isTarget4) == isTarget4) {
               ++stackTop;
               melds[stackTop] = (tag << 4 | 2560) | i;
               if (tryCell(removeTiles(bits, isTarget4), isTarget, false, tag)) {
                  return true;
               }

               melds[stackTop] = 0;
               --stackTop;
            }

            isTarget4 <<= 4;
         }

         return false;
      }
   }

   /**
    * Takes out one copy of each rank present, asks isWaiting about the rest and, on a yes, sets
    * bit 16 * word + rank in the result. A yes for rank 4 of word 2, for example, sets bit 36.
    * Each word is restored from its saved value, so g is unchanged on return.
    */
   public static long waitingTiles(long[] g, boolean strict) {
      long isTarget = 0L;

      for (int k = 0; k < 4; ++k) {
         if (g[k] != 0L) {
            long isTarget2 = g[k];

            for (int i = 1; i <= 9; ++i) {
               if (((g[k] >> (i << 2)) & 15L) != 0L) {
                  // removeTile rebuilds the word, and assigning isTarget2 afterwards undoes it
                  // exactly.
                  g[k] = removeTile(g[k], i);
                  if (isWaiting(g, strict)) {
                     isTarget |= 1L << (k << 4) + i;
                  }

                  g[k] = isTarget2;
               }
            }
         }
      }

      return isTarget;
   }

   /**
    * Decides whether one more tile can complete the hand. It adds candidate ranks to each word in
    * turn, calls findHandType with focus 0 and returns true on the first nonzero handType,
    * restoring the word before it returns. The strict pass also accepts six pairs outright and
    * tries flags 8 and 4; the final pass tries whichever of flags 16 and 1 are still enabled.
    */
   public static boolean isWaiting(long[] cand, boolean strict) {
      int i = 0;

      // one nibble per remainder (count modulo 3) of each word
      for (int k = 0; k < 4; ++k) {
         i += 1 << ((countBits(cand[k]) % 3) << 2);
      }

      int layerFlag = 1;
      int setFlag = 16;
      // Nibble 0 (remainder-0 words) is dropped. The three cases are four words at remainder 1;
      // two at 1 and one at 2; one at 1 and three at 2. In none of them can one extra tile leave
      // exactly one word at 2 and the rest at 0, so flags 1 and 16 are switched off. Counts 4, 4,
      // 5, 0 give remainders 1, 1, 2, 0 and 0x120.
      switch (i & 0xfff0) {
         case 64:
         case 288:
         case 784:
            layerFlag = 0;
            setFlag = 0;
            break;
         default:
            break;
      }

      int singles;
      // countSingles counts ranks held once with no tile within two ranks (in word 3, ranks held
      // once). Such a tile fits no run or triple and can only become a pair, so with two or more
      // the flag-1 check is dropped while flag 16 stays.
      if ((singles = countSingles(cand)) > 1) {
         layerFlag = 0;
      }

      if (strict) {
         // Six ranks holding two copies among the current tiles is accepted as waiting without any
         // trial.
         if (countBothBits(cand) == 6) {
            return true;
         }

         int fourFlag = 4;
         if (singles == 99) {
            fourFlag = 0;
         }

         int eightFlag = 8;
         for (int n3 = 0; n3 < 3; ++n3) {
            // 0xfffffff00 is ranks 2-8; a tile there rules out the flag-8 shape, so only flag 4 is
            // then tried.
            if ((cand[n3] & 0xfffffff00L) != 0L) {
               eightFlag = 0;
               break;
            }
         }

         // Ranks 1 and 9 are tried with flags 8 and 4, ranks 2-7 with flag 4 only, and word 3
         // below with both.
         for (int k = 0; k < 3; ++k) {
            long saved = cand[k];
            cand[k] = addTile(saved, 1);
            findHandType(cand, 0, eightFlag | fourFlag);
            if (handType != 0) {
               cand[k] = saved;
               return true;
            }

            cand[k] = addTile(saved, 9);
            findHandType(cand, 0, eightFlag | fourFlag);
            if (handType != 0) {
               cand[k] = saved;
               return true;
            }

            for (int digit = 2; digit <= 7; ++digit) {
               cand[k] = addTile(saved, digit);
               findHandType(cand, 0, fourFlag);
               if (handType != 0) {
                  cand[k] = saved;
                  return true;
               }
            }

            cand[k] = saved;
         }

         long saved = cand[3];

         for (int digit = 1; digit <= 7; ++digit) {
            cand[3] = addTile(saved, digit);
            findHandType(cand, 0, eightFlag | fourFlag);
            if (handType != 0) {
               cand[3] = saved;
               return true;
            }
         }

         cand[3] = saved;
      }

      // The final pass tries every rank of every word with the flags left in setFlag and
      // layerFlag.
      for (int k = 0; k < 3; ++k) {
         long saved = cand[k];

         for (int digit = 1; digit <= 9; ++digit) {
            cand[k] = addTile(saved, digit);
            findHandType(cand, 0, setFlag | layerFlag);
            if (handType != 0) {
               cand[k] = saved;
               return true;
            }
         }

         cand[k] = saved;
      }

      long saved = cand[3];

      for (int digit = 1; digit <= 7; ++digit) {
         cand[3] = addTile(saved, digit);
         findHandType(cand, 0, setFlag | layerFlag);
         if (handType != 0) {
            cand[3] = saved;
            return true;
         }
      }

      cand[3] = saved;
      return false;
   }

   /**
    * Allocates the two 81-entry mark arrays and reads 81 x 80 bytes of item data into table.
    */
   public static void loadTable(DataInputStream stream) {
      counts = new byte[81];
      flags = new byte[81];

      try {
         table = new byte[6480];
         stream.readFully(table);
      } catch (Exception e) {
      }
   }

   /**
    * Adds one mark for item tag in flags, then for each item k copies any negative value from
    * column tag of row k-1 into flags[k]. This is how marking one item removes others from
    * countPending and from later checks.
    */
   private static void markPendingBit(byte tag) {
      ++flags[tag];

      for (int k = 1; k <= 80; ++k) {
         byte isTarget;
         if ((isTarget = table[tag + (k - 1) * 81]) < 0) {
            flags[k] = isTarget;
         }
      }

   }

   /**
    * Same as markPendingBit, applied to the base marks in counts.
    */
   private static void markBaseBit(byte tag) {
      ++counts[tag];

      for (int k = 1; k <= 80; ++k) {
         byte l;
         if ((l = table[tag + (k - 1) * 81]) < 0) {
            counts[k] = l;
         }
      }

   }

   /**
    * Sums flags[k] times item k's weight (column 0 of row k-1) over positively marked items and
    * stores how many there were in usedCount. Marks 1 and 2 with weights 6 and 1, for example,
    * give 8 with usedCount 2.
    */
   private static int countPending() {
      usedCount = 0;
      int i = 0;

      for (int k = 1; k <= 80; ++k) {
         if (flags[k] > 0) {
            ++usedCount;
            i += flags[k] * table[(k - 1) * 81];
         }
      }

      return i;
   }

   /**
    * Scores a hand already classified by findHandType with the same focus. It relies on handType,
    * on pivot for type 1 and on the melds from that call for type 16. It builds board and work,
    * sets base marks in counts from hintMode and the declared melds, then scores one or more
    * splits through scoreCandidates and countPending, leaving the best in bestScore, fanCounts and
    * bestMelds.
    */
   public static void evaluateHand(SearchState cand, int focus, int hintMode) {
      // & binds after the arithmetic, so the result is (dealer - player + 4) & 3, between 0 and 3;
      // dealer 1 and player 3 give 2.
      offset = dealer - cand.player + 4 & 3;
      board = new long[4];
      work = new long[4];
      cell = focus;
      mode = hintMode;
      blockIndex = focus >> 4;
      cellSlot = focus & 15;
      bestScore = 0;

      int j;
      for (j = 0; j < 4; ++j) {
         board[j] = cand.bits[j];
         if (j == blockIndex) {
            // Only the focus word gets the extra tile, and addTile uses just the focus code's rank
            // nibble.
            board[blockIndex] = addTile(board[blockIndex], focus);
         }

         work[j] = board[j];
      }

      j = 0;

      // Puts declared meld tiles back into work: a run adds ranks dig..dig+2, and triples and
      // fours add copies. j counts declared melds of kinds 0x100, 0x200 and 0x300, while 0xB00
      // adds four copies without being counted.
      for (int k = 1; k <= 4; ++k) {
         int blk = cand.melds[k] >> 4 & 15;
         int dig = cand.melds[k] & 15;
         int n = 0;
         switch (cand.melds[k] & 3840) {
            case 256:
               work[blk] = addTile(work[blk], dig);
               work[blk] = addTile(work[blk], dig + 1);
               work[blk] = addTile(work[blk], dig + 2);
               ++j;
               break;
            case 512:
               n = 3;
               ++j;
               break;
            case 768:
               n = 4;
               ++j;
               break;
            case 2816:
               n = 4;
         }

         for (int r = 0; r < n; ++r) {
            work[blk] = addTile(work[blk], dig);
         }
      }

      // Fresh base marks for this evaluation; hint modes 2, 5, 6, 9, 10 and 14 mark fixed items.
      counts = null;
      counts = new byte[81];
      switch (hintMode) {
         case 2:
            markBaseBit((byte) 80);
            break;
         case 5:
            markBaseBit((byte) 47);
            break;
         case 6:
            markBaseBit((byte) 46);
            break;
         case 9:
            markBaseBit((byte) 45);
            break;
         case 10:
            markBaseBit((byte) 44);
            break;
         case 14:
            markBaseBit((byte) 44);
            markBaseBit((byte) 46);
            break;
         default:
            break;
      }

      // Each conditional base mark is guarded by counts[x] == 0, so an item is not marked twice
      // and an item made negative stays excluded. With hint mode 2, for example, the switch marks
      // 80 and the later mode-2 check is skipped.
      if (counts[52] == 0 && j == 4 && (hintMode & 1) == 1) {
         markBaseBit((byte) 52);
      }

      // Three low bits set in the focus rank's nibble of playedBits.
      if (counts[58] == 0 && ((playedBits[blockIndex] >> (cellSlot << 2)) & 7L) == 7L) {
         markBaseBit((byte) 58);
      }

      if (counts[62] == 0 && j == 0) {
         markBaseBit((byte) 62);
      }

      if (counts[80] == 0 && (hintMode & 2) == 2) {
         markBaseBit((byte) 80);
      }

      // is collects one candidate split: the pair in slot 0, then the declared melds, then the
      // concealed ones.
      int[] is = new int[5];
      fanCounts = new byte[81];
      bestMelds = new int[5];
      switch (handType) {
         case 1: {
            if (counts[56] == 0 && j == 0 && (hintMode & 2) == 2) {
               markBaseBit((byte) 56);
            }

            // Setting items 35 and 20 negative makes their checks in scoreCandidates skip for
            // every split of this shape.
            counts[35] = -1;
            counts[20] = -1;
            // A hand that also reads as seven pairs is scored first, with an all-zero is, and
            // becomes the baseline. counts is saved in fanCounts around markBaseBit(19) so that
            // later splits start without item 19.
            if (isPairsComplete(board)) {
               System.arraycopy(counts, 0, fanCounts, 0, 81);
               markBaseBit((byte) 19);
               scoreCandidates(work, is);
               bestScore = countPending();
               System.arraycopy(fanCounts, 0, counts, 0, 81);
               System.arraycopy(flags, 0, fanCounts, 0, 81);
               System.arraycopy(is, 0, bestMelds, 0, 5);
            }

            // ones is the tile count of board, and (14 - ones) / 3 is taken as the number of
            // declared melds: 8 tiles give 2, whose codes then fill is[1] and is[2].
            byte ones = 0;
            for (int k = 0; k < 4; ++k) {
               for (long l = board[k]; l > 0L; l >>= 1) {
                  if ((l & 1L) == 1L) {
                     ++ones;
                  }
               }
            }

            int isTarget = (14 - ones) / 3;

            for (int k = 0; k < isTarget; ++k) {
               is[k + 1] = cand.melds[k + 1];
            }

            // the only non-empty word apart from a lone pair at the pivot, or -1
            int lone = -1;

            for (int k = 0; k < 4; ++k) {
               if (board[k] != 0L && (k != pivot || countBits(board[pivot]) != 2)) {
                  if (lone >= 0) {
                     lone = -1;
                     break;
                  }

                  lone = k;
               }
            }

            // When all concealed melds sit in one word, enumerateChains scores every split of it.
            // If that word is not the pivot, the pivot holds only the pair, which the first
            // matching position finds.
            if (lone >= 0) {
               if (lone != pivot) {
                  long l = 48L;

                  for (int k = 1; k <= 9; ++k) {
                     if ((board[pivot] & l) == l) {
                        is[0] = (pivot << 4 | 3072) | k;
                        break;
                     }

                     l <<= 4;
                  }

                  enumerateChains(board[lone], lone < 3, lone, isTarget, is);
               } else {
                  // Here the pivot holds both the pair and melds, so each pair position is tried
                  // and the rest of that word is enumerated.
                  long l = 48L;

                  for (int k = 1; k <= 9; ++k) {
                     if ((board[pivot] & l) == l) {
                        is[0] = (pivot << 4 | 3072) | k;
                        enumerateChains(removeTiles(board[pivot], l), pivot < 3, pivot, isTarget, is);
                     }

                     l <<= 4;
                  }
               }
            } else {
               byte[] weights = new byte[4];

               for (int k = 0; k < 4; ++k) {
                  weights[k] = (byte) (countBits(board[k]) / 3);
               }

               // Several words hold melds, so for each pair position only the first split tryCell
               // finds is scored: once with no runs (n = 0) and once with runs in words 0-2 (n =
               // 1). stackTop starts at the declared count so tryCell writes after the declared
               // melds.
               long l = 48L;

               for (int k = 1; k <= 9; ++k) {
                  if ((board[pivot] & l) == l) {
                     is[0] = (pivot << 4 | 3072) | k;
                     long mask = removeTiles(board[pivot], l);

                     for (int n = 0; n <= 1; ++n) {
                        boolean isTarget4 = true;
                        stackTop = isTarget;

                        for (int m = 0; m < 4; ++m) {
                           long target = board[m];
                           if (m == pivot) {
                              target = mask;
                           }

                           if (!tryCell(target, m < 3 && n == 1, false, m)) {
                              isTarget4 = false;
                              break;
                           }
                        }

                        if (isTarget4) {
                           // Copies the concealed melds tryCell pushed into is; only a strictly
                           // higher score replaces the best.
                           for (int i = isTarget + 1; i < 5; ++i) {
                              is[i] = melds[i];
                           }

                           scoreCandidates(work, is);
                           int score;
                           if ((score = countPending()) > bestScore) {
                              bestScore = score;
                              System.arraycopy(flags, 0, fanCounts, 0, 81);
                              System.arraycopy(is, 0, bestMelds, 0, 5);
                           }
                        }
                     }
                  }

                  l <<= 4;
               }
            }

            // Item 19 is still in fanCounts only when the seven-pairs baseline was never beaten,
            // so the hand is then reported as type 2.
            if (fanCounts[19] > 0) {
               handType = 2;
            }
            break;
         }
         // Shapes 2, 4 and 8 have no meld split: one fixed item is marked and the tiles are scored
         // with an all-zero is, so checks that count melds see none.
         case 2:
            markBaseBit((byte) 19);
            scoreCandidates(work, is);
            bestScore = countPending();
            System.arraycopy(flags, 0, fanCounts, 0, 81);
            System.arraycopy(is, 0, bestMelds, 0, 5);
            return;
         case 4:
            markBaseBit((byte) 34);
            scoreCandidates(work, is);
            bestScore = countPending();
            System.arraycopy(flags, 0, fanCounts, 0, 81);
            System.arraycopy(is, 0, bestMelds, 0, 5);
            return;
         case 8:
            markBaseBit((byte) 7);
            scoreCandidates(work, is);
            bestScore = countPending();
            System.arraycopy(flags, 0, fanCounts, 0, 81);
            System.arraycopy(is, 0, bestMelds, 0, 5);
            return;
         case 16:
            if (counts[56] == 0 && j == 0 && (hintMode & 2) == 2) {
               markBaseBit((byte) 56);
            }

            markBaseBit((byte) 35);
            // Shape 16 scores the melds array left by findHandType's flag-16 check.
            scoreCandidates(work, melds);
            bestScore = countPending();
            System.arraycopy(flags, 0, fanCounts, 0, 81);
            System.arraycopy(is, 0, bestMelds, 0, 5);
            return;
         default:
            break;
      }

   }

   /**
    * Recursively enumerates every split of one word into triples and, when isTarget is set, runs,
    * writing codes into moves after index isTarget2 and clearing each one on return. At an empty
    * word the whole moves array is scored and kept if it beats bestScore. Triples are tried before
    * runs, and the same set of melds can be reached in several orders; the strict > keeps the
    * first.
    */
   private static void enumerateChains(long bits, boolean isTarget, int tag, int isTarget2, int[] moves) {
      if (bits == 0L) {
         scoreCandidates(work, moves);
         int k;
         if ((k = countPending()) > bestScore) {
            bestScore = k;
            System.arraycopy(flags, 0, fanCounts, 0, 81);
            System.arraycopy(moves, 0, bestMelds, 0, 5);
         }
      } else {
         long l = 112L;

         for (int k = 1; k <= 9; ++k) {
            if ((bits & l) == l) {
               // isTarget2 is a local copy, so the increment and decrement only choose this
               // level's slot.
               ++isTarget2;
               moves[isTarget2] = (tag << 4 | 2560) | k;
               enumerateChains(removeTiles(bits, l), isTarget, tag, isTarget2, moves);
               moves[isTarget2] = 0;
               --isTarget2;
            }

            l <<= 4;
         }

         if (isTarget) {
            l = 4368L;

            for (int k = 3; k <= 9; ++k) {
               if ((bits & l) == l) {
                  ++isTarget2;
                  moves[isTarget2] = (tag << 4 | 2304) | k - 2;
                  enumerateChains(removeTiles(bits, l), isTarget, tag, isTarget2, moves);
                  moves[isTarget2] = 0;
                  --isTarget2;
               }

               l <<= 4;
            }
         }
      }

   }

   /**
    * Scores one split: flags starts from counts, the five codes in cand are tallied, then a fixed
    * list of item checks runs over the tile words in bits and the tallies, marking hits with
    * markPendingBit. Every check requires flags[item] == 0, so an item excluded by an earlier mark
    * is skipped and the order of the checks matters. runBits and setBits hold bit 4 * rank + word
    * for each run start or set.
    */
   private static void scoreCandidates(long[] bits, int[] cand) {
      System.arraycopy(counts, 0, flags, 0, 81);
      int pairBlock = 0;
      int hiddenQuads = 0;
      int hiddenSets = 0;
      int quads = 0;
      int sets = 0;
      int runs = 0;
      long runBits = 0L;
      long setBits = 0L;

      // tally the move codes by kind: runs (0x100/0x900), sets (0x200/0x300/0xa00/0xb00) and the pair (0xc00)
      for (int k = 0; k < 5; ++k) {
         int blk = cand[k] >> 4 & 15;
         int dig = cand[k] & 15;
         switch (cand[k] & 3840) {
            case 256:
               ++runs;
               // A run starting at rank 3 in word 1 sets bit 13. Equal runs share one bit, so
               // countBits(runBits) is the number of distinct runs.
               runBits |= 1L << blk << (dig << 2);
               break;
            case 512:
               ++sets;
               setBits |= 1L << blk << (dig << 2);
               break;
            case 768:
               ++quads;
               ++sets;
               setBits |= 1L << blk << (dig << 2);
               break;
            case 2304:
               ++runs;
               runBits |= 1L << blk << (dig << 2);
               break;
            case 2560:
               ++hiddenSets;
               ++sets;
               setBits |= 1L << blk << (dig << 2);
               break;
            case 2816:
               ++hiddenQuads;
               ++quads;
               ++hiddenSets;
               ++sets;
               setBits |= 1L << blk << (dig << 2);
               break;
            case 3072:
               pairBlock = blk;
               break;
            default:
               break;
         }
      }

      // 0x77770 is at least three copies of each of ranks 1-4 in word 3; the next check does the
      // same for ranks 5-7.
      if (flags[1] == 0 && (bits[3] & 0x77770L) == 489328L) {
         markPendingBit((byte) 1);
      }

      if (flags[2] == 0 && (bits[3] & 0x77700000L) == 2003828736L) {
         markPendingBit((byte) 2);
      }

      // Only ranks 2, 3, 4, 6 and 8 of word 0 and rank 6 of word 3 may appear, with words 1 and 2
      // empty.
      if (flags[3] == 0 && (bits[0] & 0xf0f0f000f0L) == 0L && bits[1] == 0L && bits[2] == 0L && (bits[3] & 0xf0fffff0L) == 0L) {
         markPendingBit((byte) 3);
      }

      // In the pair's word, 0x7111111170 needs ranks 1 and 9 at three or more copies and every
      // rank 2-8 present.
      if (flags[4] == 0 && (bits[pairBlock] & 0x7111111170L) == 485617635696L) {
         markPendingBit((byte) 4);
      }

      if (flags[5] == 0 && quads == 4) {
         markPendingBit((byte) 5);
      }

      if (flags[6] == 0) {
         for (int k = 0; k < 4; ++k) {
            // 0x33333330 is two or more copies of each of ranks 1-7. firstMatch slides it to ranks
            // 2-8 and 3-9 and returns 7, 8 or 9 on a hit. This check also sets handType to 2 and
            // clears item 19.
            if (bits[k] != 0L && firstMatch(bits[k], 858993456L, 7, 9) > 0) {
               handType = 2;
               markPendingBit((byte) 6);
               if (flags[19] > 0) {
                  flags[19] = 0;
               }
            }
         }
      }

      // 0xfffffff00 is ranks 2-8, so words 0-2 may hold only ranks 1 and 9, and word 3 must be
      // empty.
      if (flags[8] == 0 && bits[3] == 0L && (bits[0] & 0xfffffff00L) == 0L && (bits[1] & 0xfffffff00L) == 0L && (bits[2] & 0xfffffff00L) == 0L) {
         markPendingBit((byte) 8);
      }

      // Ranks 1-4 of word 3 with two or more copies each, and at least one of them with three.
      if (flags[9] == 0 && (bits[3] & 0x33330L) == 209712L && (bits[3] & 0x44440L) != 0L) {
         markPendingBit((byte) 9);
      }

      if (flags[10] == 0 && (bits[3] & 0x33300000L) == 858783744L) {
         markPendingBit((byte) 10);
      }

      // Words 0-2 empty, so every tile is in word 3.
      if (flags[11] == 0 && bits[0] == 0L && bits[1] == 0L && bits[2] == 0L) {
         markPendingBit((byte) 11);
      }

      if (flags[12] == 0 && hiddenSets == 4) {
         markPendingBit((byte) 12);
      }

      // The pair's word must equal one exact layout, with no extra copies anywhere.
      if (flags[13] == 0 && bits[pairBlock] == 219851797296L) {
         markPendingBit((byte) 13);
      }

      // Four runs sharing a single bit: the same start rank in the same word.
      if (flags[14] == 0 && runs == 4 && countBits(runBits) == 1) {
         markPendingBit((byte) 14);
      }

      // cand[1] >> 4 & 15 is the first meld's word; it needs four consecutive ranks with three or
      // more copies each, sliding from ranks 1-4 up to 6-9.
      if (flags[15] == 0 && sets == 4 && firstMatch(bits[cand[1] >> 4 & 15], 489328L, 4, 9) > 0) {
         markPendingBit((byte) 15);
      }

      // In the first meld's word, either every rank 1-9 is present with two or more copies of
      // ranks 3, 5 and 7, or six consecutive ranks hold 1, 2, 3, 3, 2, 1 copies (0x1377310, slid
      // over four positions).
      if (flags[16] == 0 && runs == 4) {
         int n12_ = cand[1] >> 4 & 15;
         long isTarget2 = 73839751440L;
         if ((bits[n12_] & isTarget2) == isTarget2) {
            markPendingBit((byte) 16);
         } else if (firstMatch(bits[n12_], 20411152L, 6, 9) > 0) {
            markPendingBit((byte) 16);
         }
      }

      if (flags[17] == 0 && quads == 3) {
         markPendingBit((byte) 17);
      }

      // Same rank limits as item 8, but word 3 must hold something.
      if (flags[18] == 0 && bits[3] != 0L && (bits[0] & 0xfffffff00L) == 0L && (bits[1] & 0xfffffff00L) == 0L && (bits[2] & 0xfffffff00L) == 0L) {
         markPendingBit((byte) 18);
      }

      // Word 3 holds exactly one copy of each rank 1-7; marking this also clears item 34.
      if (flags[20] == 0 && bits[3] == 286331152L) {
         markPendingBit((byte) 20);
         flags[34] = 0;
      }

      // 0xf0f0f0f0f0 is ranks 1, 3, 5, 7 and 9, so words 0-2 may hold only even ranks, and word 3
      // is empty.
      if (flags[21] == 0 && bits[3] == 0L && (bits[0] & 0xf0f0f0f0f0L) == 0L && (bits[1] & 0xf0f0f0f0f0L) == 0L && (bits[2] & 0xf0f0f0f0f0L) == 0L) {
         markPendingBit((byte) 21);
      }

      // Word 3 empty and at least two of words 0-2 empty.
      if (flags[22] == 0 && bits[3] == 0L
            && (bits[0] == 0L && bits[1] == 0L || bits[2] == 0L && bits[1] == 0L || bits[0] == 0L && bits[2] == 0L)) {
         markPendingBit((byte) 22);
      }

      if (flags[23] == 0) {
         // Three runs with one distinct bit are all equal. Four runs with two distinct bits count
         // here only when slots 1 and 4 match while 2 and 3 differ, or the reverse.
         if (runs == 3 && countBits(runBits) == runs - 2) {
            markPendingBit((byte) 23);
         }

         if (runs == 4 && countBits(runBits) == runs - 2 && (((cand[1] & 255) == (cand[4] & 255) && (cand[2] & 255) != (cand[3] & 255)) || ((cand[1] & 255) != (cand[4] & 255) && (cand[2] & 255) == (cand[3] & 255)))) {
            markPendingBit((byte) 23);
         }
      }

      // 4368, 8736 and 17472 set one bit at ranks r, r+1 and r+2 for word 0, 1 or 2: three sets at
      // consecutive ranks in one word, such as ranks 4-6 of word 1.
      if (flags[24] == 0 && sets >= 3 && (firstMatch(setBits, 4368L, 3, 9) > 0 || firstMatch(setBits, 8736L, 3, 9) > 0 || firstMatch(setBits, 17472L, 3, 9) > 0)) {
         markPendingBit((byte) 24);
      }

      // 0xffffff0 is ranks 1-6, so words 0-2 may hold only ranks 7-9; items 26, 27, 36 and 37
      // limit them in the same way to ranks 4-6, 1-3, 6-9 and 1-4.
      if (flags[25] == 0 && bits[3] == 0L && (bits[0] & 0xffffff0L) == 0L && (bits[1] & 0xffffff0L) == 0L && (bits[2] & 0xffffff0L) == 0L) {
         markPendingBit((byte) 25);
      }

      if (flags[26] == 0 && bits[3] == 0L && (bits[0] & 0xfff000fff0L) == 0L && (bits[1] & 0xfff000fff0L) == 0L && (bits[2] & 0xfff000fff0L) == 0L) {
         markPendingBit((byte) 26);
      }

      if (flags[27] == 0 && bits[3] == 0L && (bits[0] & 0xffffff0000L) == 0L && (bits[1] & 0xffffff0000L) == 0L && (bits[2] & 0xffffff0000L) == 0L) {
         markPendingBit((byte) 27);
      }

      // 0x10010010 is runs starting at 1, 4 and 7 in word 0; the other two masks test the same in
      // words 1 and 2.
      if (flags[28] == 0 && runs >= 3 && ((runBits & 0x10010010L) == 268501008L || (runBits & 0x20020020L) == 537002016L || (runBits & 0x40040040L) == 1074004032L)) {
         markPendingBit((byte) 28);
      }

      // Pair of rank 5, and runs exactly at starts 1 and 7 in the other words: 0x70000070 minus
      // the pair word's two bits, so a pair in word 1 leaves 0x50000050.
      if (flags[29] == 0 && (cand[0] & 15) == 5 && runBits == 1879048304L - (268435472 << (cand[0] >> 4 & 15))) {
         markPendingBit((byte) 29);
      }

      if (flags[30] == 0 && runs >= 3) {
         for (int n13 = 0; n13 < 3; ++n13) {
            // 4368 << n13 is runs starting at three consecutive ranks in word n13, sliding up to
            // starts 5-7. 1052688 << n13 is runs starting at r, r+2 and r+4, with r up to 3.
            if (firstMatch(runBits, 4368L << n13, 5, 9) > 0 || firstMatch(runBits, 1052688L << n13, 7, 9) > 0) {
               markPendingBit((byte) 30);
               break;
            }
         }
      }

      // Word 3 empty, runs starting only at 3, 4 or 5, sets only at rank 5, and a pair of rank 5.
      if (flags[31] == 0 && bits[3] == 0L && (runBits & 0xff000ff0L) == 0L && (setBits & 0xffff0ffff0L) == 0L && (cand[0] & 15) == 5) {
         markPendingBit((byte) 31);
      }

      // 0x70 at one rank means sets of that rank in words 0, 1 and 2.
      if (flags[32] == 0 && sets >= 3 && firstMatch(setBits, 112L, 1, 9) > 0) {
         markPendingBit((byte) 32);
      }

      if (flags[33] == 0 && hiddenSets == 3) {
         markPendingBit((byte) 33);
      }

      // Word 3 holds five tiles of different ranks, words 0-2 together show every rank 1-9, and
      // each of those words equals exactly one of the 1-4-7, 2-5-8 and 3-6-9 patterns.
      if (flags[35] == 0 && countBits(bits[3]) == 5 && (bits[3] & 0x22222220L) == 0L && (bits[0] | bits[1] | bits[2]) == 73300775184L) {
         boolean match = true;

         for (int k = 0; k < 3; ++k) {
            if (bits[k] != 268501008L && bits[k] != 4296016128L && bits[k] != 68736258048L) {
               match = false;
               break;
            }
         }

         if (match) {
            markPendingBit((byte) 35);
         }
      }

      if (flags[36] == 0 && bits[3] == 0L && (bits[0] & 0xfffff0L) == 0L && (bits[1] & 0xfffff0L) == 0L && (bits[2] & 0xfffff0L) == 0L) {
         markPendingBit((byte) 36);
      }

      if (flags[37] == 0 && bits[3] == 0L && (bits[0] & 0xfffff00000L) == 0L && (bits[1] & 0xfffff00000L) == 0L && (bits[2] & 0xfffff00000L) == 0L) {
         markPendingBit((byte) 37);
      }

      // 128 is bit 7, the word-3 set of rank 1; counting over ranks 1-4, exactly three must be
      // sets.
      if (flags[38] == 0 && countMatches(setBits, 128L, 1, 4) == 3) {
         markPendingBit((byte) 38);
      }

      // Runs starting at 1, 4 and 7 spread over the three words in any of six assignments;
      // 0x10020040, for instance, is word 2 at 1, word 1 at 4 and word 0 at 7.
      if (flags[39] == 0 && runs >= 3 && ((runBits & 0x10020040L) == 268566592L || (runBits & 0x10040020L) == 268697632L
            || (runBits & 0x20010040L) == 536936512L || (runBits & 0x20040010L) == 537133072L
            || (runBits & 0x40010020L) == 1073807392L || (runBits & 0x40020010L) == 1073872912L)) {
         markPendingBit((byte) 39);
      }

      // Word 0 may not hold ranks 1, 3 or 7, word 1 may not hold ranks 6 or 7, word 2 must be
      // empty, and word 3 may hold only rank 7.
      if (flags[40] == 0 && (bits[0] & 0xf000f0f0L) == 0L && (bits[1] & 0xff000000L) == 0L && bits[2] == 0L && (bits[3] & 0xffffff0L) == 0L) {
         markPendingBit((byte) 40);
      }

      // Runs with the same start rank in all three of words 0-2, sliding over starts 1-7.
      if (flags[41] == 0 && runs >= 3 && firstMatch(runBits, 112L, 3, 9) > 0) {
         markPendingBit((byte) 41);
      }

      // Sets at three consecutive ranks, one in each of words 0-2 in any order; 16912 (0x4210),
      // for instance, is word 0 at r, word 1 at r+1 and word 2 at r+2.
      if (flags[42] == 0 && sets >= 3 && (firstMatch(setBits, 16912L, 3, 9) > 0 || firstMatch(setBits, 16672L, 3, 9) > 0 || firstMatch(setBits, 9232L, 3, 9) > 0
            || firstMatch(setBits, 8512L, 3, 9) > 0 || firstMatch(setBits, 5152L, 3, 9) > 0 || firstMatch(setBits, 4672L, 3, 9) > 0)) {
         markPendingBit((byte) 42);
      }

      if (flags[48] == 0 && sets == 4) {
         markPendingBit((byte) 48);
      }

      // Word 3 non-empty and exactly one of words 0-2 non-empty.
      if (flags[49] == 0 && bits[3] != 0L && (bits[0] == 0L && bits[1] == 0L && bits[2] != 0L
            || bits[2] == 0L && bits[1] == 0L && bits[0] != 0L || bits[0] == 0L && bits[2] == 0L && bits[1] != 0L)) {
         markPendingBit((byte) 49);
      }

      // Same six arrangements as item 42, applied to run starts and slid over starts 1-5.
      if (flags[50] == 0 && runs >= 3 && (firstMatch(runBits, 16912L, 5, 9) > 0 || firstMatch(runBits, 16672L, 5, 9) > 0 || firstMatch(runBits, 9232L, 5, 9) > 0
            || firstMatch(runBits, 8512L, 5, 9) > 0 || firstMatch(runBits, 5152L, 5, 9) > 0 || firstMatch(runBits, 4672L, 5, 9) > 0)) {
         markPendingBit((byte) 50);
      }

      // Every word holds something, and word 3 has tiles both in ranks 1-4 and in ranks 5-7.
      if (flags[51] == 0 && bits[0] != 0L && bits[1] != 0L && bits[2] != 0L && (bits[3] & 0xffff0L) != 0L && (bits[3] & 0xfff00000L) != 0L) {
         markPendingBit((byte) 51);
      }

      if (flags[53] == 0 && hiddenQuads == 2) {
         markPendingBit((byte) 53);
      }

      // 0x700000 is three copies of rank 5 in word 3; counting at ranks 5, 6 and 7 needs two hits
      // here, while item 59 below needs one.
      if (flags[54] == 0 && countMatches(bits[3], 7340032L, 1, 3) == 2) {
         markPendingBit((byte) 54);
      }

      // Pair of rank 1 or 9 or in word 3; sets in words 0-2 only at ranks 1 and 9, since
      // 0x777777700 covers ranks 2-8 of those words; runs starting only at 1 or 7.
      if (flags[55] == 0 && ((cand[0] & 15) == 1 || (cand[0] & 15) == 9 || (cand[0] & 240) == 48) && (setBits & 0x777777700L) == 0L && (runBits & 0xfffff00L) == 0L) {
         markPendingBit((byte) 55);
      }

      // quads counts both 0x300 and 0xB00 while hiddenQuads counts only 0xB00, so the difference
      // is the number of 0x300 fours.
      if (flags[57] == 0 && quads - hiddenQuads == 2) {
         markPendingBit((byte) 57);
      }

      if (flags[59] == 0 && firstMatch(bits[3], 7340032L, 1, 3) > 0) {
         markPendingBit((byte) 59);
      }

      // >> binds after the additions, so bit (round & 12) + 7 is read: the word-3 set at rank
      // (round & 12) / 4 + 1.
      if (flags[60] == 0 && (setBits >> (round & 12) + 4 + 3 & 1L) == 1L) {
         markPendingBit((byte) 60);
      }

      // Same test for the word-3 set at rank offset + 1.
      if (flags[61] == 0 && (setBits >> (offset << 2) + 4 + 3 & 1L) == 1L) {
         markPendingBit((byte) 61);
      }

      if (flags[63] == 0 && runs == 4 && bits[3] == 0L) {
         markPendingBit((byte) 63);
      }

      if (flags[64] == 0) {
         for (int k = 0; k < 3; ++k) {
            // 0x8888888880 is the fourth-copy bit of ranks 1-9, so only words holding some rank
            // four times are scanned. Each such rank that no slot declares as a four (kind bits
            // 0x300 both set) adds one mark.
            if ((bits[k] & 0x8888888880L) != 0L) {
               for (int digit = 1; digit <= 9; ++digit) {
                  long full = 15L << (digit << 2);
                  if ((bits[k] & full) == full) {
                     boolean bool4 = true;
                     if (quads > 0) {
                        for (int n12 = 1; n12 <= 4; ++n12) {
                           if ((cand[n12] >> 4 & 15) == k && (cand[n12] & 15) == digit && (cand[n12] & 768) == 768) {
                              bool4 = false;
                              break;
                           }
                        }
                     }

                     if (bool4) {
                        markPendingBit((byte) 64);
                     }
                  }
               }
            }
         }
      }

      // Sets of the same rank in two of words 0-2: 0x30 is words 0 and 1, 0x60 words 1 and 2, and
      // 0x50 words 0 and 2.
      if (flags[65] == 0 && (firstMatch(setBits, 48L, 1, 9) > 0 || firstMatch(setBits, 96L, 1, 9) > 0 || firstMatch(setBits, 80L, 1, 9) > 0)) {
         markPendingBit((byte) 65);
      }

      // hiddenSets includes the 0xB00 fours, so subtracting hiddenQuads leaves the 0xA00 triples.
      if (flags[66] == 0 && hiddenSets - hiddenQuads == 2) {
         markPendingBit((byte) 66);
      }

      if (flags[67] == 0 && hiddenQuads == 1) {
         markPendingBit((byte) 67);
      }

      // No rank 1 or rank 9 in words 0-2, and word 3 empty.
      if (flags[68] == 0 && bits[3] == 0L && (bits[0] & 0xf0000000f0L) == 0L && (bits[1] & 0xf0000000f0L) == 0L && (bits[2] & 0xf0000000f0L) == 0L) {
         markPendingBit((byte) 68);
      }

      if (flags[69] == 0) {
         // One distinct bit fewer than runs means one repeated run and one mark; two fewer gives
         // two marks, as with three equal runs or two equal pairs of runs.
         if (runs >= 2 && countBits(runBits) == runs - 1) {
            markPendingBit((byte) 69);
         }

         if (countBits(runBits) == runs - 2) {
            markPendingBit((byte) 69);
            markPendingBit((byte) 69);
         }
      }

      if (flags[70] == 0) {
         // Adds one mark for each start rank, from 1 to 7, at which two of words 0-2 both have a
         // run.
         int total = countMatches(runBits, 48L, 3, 9) + countMatches(runBits, 96L, 3, 9) + countMatches(runBits, 80L, 3, 9);

         for (int n = 0; n < total; ++n) {
            markPendingBit((byte) 70);
         }
      }

      if (flags[71] == 0) {
         // 0x10010, 0x20020 and 0x40040 are runs starting at r and r+3 in one word, with r from 1
         // to 4; each hit adds a mark.
         int total = countMatches(runBits, 65552L, 6, 9) + countMatches(runBits, 131104L, 6, 9) + countMatches(runBits, 262208L, 6, 9);

         for (int n = 0; n < total; ++n) {
            markPendingBit((byte) 71);
         }
      }

      if (flags[72] == 0) {
         for (int k = 0; k < 3; ++k) {
            // 0x10000010 << k is runs starting at 1 and 7 in word k. A second mark is added when
            // those are the only run starts, there are four runs and the word holds ranks 1-3 and
            // 7-9 at two or more copies.
            long n15 = 268435472L << k;
            if ((runBits & n15) == n15) {
               markPendingBit((byte) 72);
               if ((bits[k] & 0x2220002220L) == 146565767712L && runs == 4 && runBits == n15) {
                  markPendingBit((byte) 72);
                  break;
               }
            }
         }
      }

      if (flags[73] == 0) {
         // 0x7000000070 is the rank-1 and rank-9 bits of words 0-2, and each set found there adds
         // one mark.
         byte b = countBits(setBits & 0x7000000070L);

         for (int n = 0; n < b; ++n) {
            markPendingBit((byte) 73);
         }
      }

      if (flags[74] == 0 && quads - hiddenQuads == 1) {
         markPendingBit((byte) 74);
      }

      // At least one of words 0-2 empty.
      if (flags[75] == 0 && (bits[0] == 0L || bits[1] == 0L || bits[2] == 0L)) {
         markPendingBit((byte) 75);
      }

      if (flags[76] == 0 && bits[3] == 0L) {
         markPendingBit((byte) 76);
      }

      // The focus rank 3 is matched with the concealed run 1-3 in its word, and rank 7 with the
      // run 7-9. weight starts at the focus rank's copies in board and drops by one for each equal
      // code in slots 1-4; the item is marked only at zero, as with one copy of rank 3 of word 0
      // and one 0x901.
      if (flags[77] == 0 && blockIndex < 3 && (cand[0] & 255) != cell) {
         int k = 0;
         if (cellSlot == 3) {
            k = 2304 | (blockIndex << 4) | 1;
         }

         if (cellSlot == 7) {
            k = 2304 | (blockIndex << 4) | 7;
         }

         if (k > 0) {
            int weight = lookupWeight(board[blockIndex], cellSlot);

            for (int n12 = 1; n12 <= 4; ++n12) {
               if (cand[n12] == k) {
                  --weight;
               }
            }

            if ((cand[0] & 255) == cell) {
               weight -= 2;
            }

            if (weight == 0) {
               markPendingBit((byte) 77);
            }
         }
      }

      // Same count for the run that has the focus rank in its middle, starting at cellSlot - 1;
      // for rank 5 of word 0 that is 0x904.
      if (flags[78] == 0 && blockIndex < 3 && (cand[0] & 255) != cell) {
         int k = 0;
         if (cellSlot >= 2 && cellSlot <= 8) {
            k = 2304 | (blockIndex << 4) | cellSlot - 1;
         }

         if (k > 0) {
            int weight = lookupWeight(board[blockIndex], cellSlot);

            for (int n12 = 1; n12 <= 4; ++n12) {
               if (cand[n12] == k) {
                  --weight;
               }
            }

            if ((cand[0] & 255) == cell) {
               weight -= 2;
            }

            if (weight == 0) {
               markPendingBit((byte) 78);
            }
         }
      }

      // Needs the pair to be the focus tile, all four meld slots filled and no slot equal to the
      // run code built from the focus rank. For ranks 4-6 both ranges apply and the second
      // assignment wins, so the run starts at cellSlot + 1.
      if (flags[79] == 0 && (cand[0] & 255) == cell) {
         int k = 0;
         if (cellSlot >= 4) {
            k = 2304 | (blockIndex << 4) | cellSlot - 3;
         }

         if (cellSlot <= 6) {
            k = 2304 | (blockIndex << 4) | cellSlot + 1;
         }

         boolean clear = true;

         for (int n = 1; n <= 4; ++n) {
            if (cand[n] == k) {
               clear = false;
            }

            if (cand[n] == 0) {
               clear = false;
            }
         }

         if (clear) {
            markPendingBit((byte) 79);
         }
      }

      // Runs last and calls countPending only for its usedCount: item 43 is marked only when no
      // other item holds a positive mark.
      if (flags[43] == 0) {
         countPending();
         if (usedCount == 0) {
            markPendingBit((byte) 43);
         }
      }

   }

   /**
    * Draws one code from readPos upward, or, once after forward is cleared, from writePos
    * downward. flagBits gets bit 4 for that back-end draw and bit 8 when readPos has passed
    * writePos.
    */
   public static byte nextTile(byte digit) {
      flagBits = 0;
      current = (byte) -1;
      if (forward) {
         current = deck[readPos];
         ++readPos;
      } else {
         flagBits |= 4;
         current = deck[writePos];
         --writePos;
         forward = true;
      }

      if (readPos > writePos) {
         flagBits |= 8;
      }

      currentHigh = current >> 4;
      currentLow = current & 15;
      return current;
   }

   /**
    * Resets the draw state and playedBits, fills deck with four copies of ranks 1-9 in words 0-2
    * (108 codes) and of ranks 1-7 in word 3 (28 codes), 136 in all, then swaps each position with
    * one chosen by GameCanvas.randomRange over 0-135.
    */
   public static void shuffleDeck() {
      playedBits[0] = 0L;
      playedBits[1] = 0L;
      playedBits[2] = 0L;
      playedBits[3] = 0L;
      forward = true;
      readPos = 0;
      writePos = 135;
      tileCount = 0;
      reserved = 0;
      current = (byte) 0;

      int k;
      int n1;
      int n2;
      int n;
      for (n1 = 0, n2 = 0; n2 < 48; n2 += 16) {
         for (n = 1; n <= 9; ++n) {
            for (k = 0; k < 4; ++k) {
               deck[n1] = (byte) (n2 | n);
               deckUsed[n1] = (byte) 0;
               ++n1;
            }
         }
      }

      for (n2 = 48, n = 1; n <= 7; ++n) {
         for (k = 0; k < 4; ++k) {
            deck[n1] = (byte) (n2 | n);
            deckUsed[n1] = (byte) 0;
            ++n1;
         }
      }

      for (n = 0; n < 136; ++n) {
         int isTarget = GameCanvas.randomRange(0, 135);
         byte isTarget2;
         isTarget2 = deck[n];
         deck[n] = deck[isTarget];
         deck[isTarget] = isTarget2;
      }

   }

   /**
    * When targetSeat >= 0 and script has two or more characters, the script is expanded into a
    * string whose characters are 64 + code; each code is found in the deck and swapped into the
    * slots the deal gives that seat. The deal then gives each seat 13 codes from readPos, adds
    * them to its bits and records seat 1's codes in handTiles. shuffleDeck must run first so
    * readPos and tileCount start at 0.
    */
   public static void dealTiles(SearchState[] game, int rotation, String script, int targetSeat) {
      if (targetSeat >= 0 && script != null && script.length() > 1) {
         StringBuffer buf = new StringBuffer();
         int len = script.length();
         int p = 0;
         int i = 0;

         // script characters either change the current group base or append/remove tile codes
         for (int pos = 0; pos < len; ++pos) {
            char token = script.charAt(pos);
            switch (token) {
               // i is the running base, 64 + 16 * word. '!' steps it through 64, 80 and 96 and
               // back to 64 once it reaches 112, while '%', '*', '@' and '|' set it directly.
               case '!':
                  i += 16;
                  if (i >= 112) {
                     i = 64;
                  }
                  continue;
               case '"':
                  token = (char) (i + GameCanvas.randomRange(3, 7));
                  break;
               // '#' appends ranks r+1 and r+2 here and the append after the switch adds r, so the
               // run arrives in the order r+1, r+2, r.
               case '#':
                  token = (char) (i + GameCanvas.randomRange(1, 7));
                  buf.append((char) (token + 1));
                  buf.append((char) (token + 2));
                  break;
               case '$':
                  token = buf.charAt(buf.length() - 1);
                  break;
               case '%':
                  i = 96;
                  continue;
               case '*':
                  i = 112;
                  continue;
               case '+':
                  token = (char) (buf.charAt(buf.length() - 1) + 1);
                  break;
               case '-':
                  // Deletes one random character at or after index p, so a '/' protects everything
                  // appended before it.
                  buf = buf.deleteCharAt(GameCanvas.randomRange(p, buf.length() - 1));
                  continue;
               case '/':
                  p = buf.length();
                  continue;
               case '0':
                  if (i == 112) {
                     token = (char) (i + GameCanvas.randomRange(1, 7));
                  } else {
                     token = (char) (i + GameCanvas.randomRange(1, 9));
                  }
                  break;
               case ';':
                  token = (char) ((buf.charAt(buf.length() - 1) & 15) | i);
                  break;
               case '<':
                  token = (char) (i + GameCanvas.randomRange(1, 3));
                  break;
               case '=':
                  token = (char) (i + (GameCanvas.randomRange(1, 4) << 1));
                  break;
               case '>':
                  token = (char) (i + GameCanvas.randomRange(7, 9));
                  break;
               case '?':
                  if (i == 112) {
                     i = (GameCanvas.randomInt() & 48) + 64;
                  } else {
                     i = GameCanvas.randomRange(4, 6) << 4;
                  }
                  continue;
               case '@':
                  i = 80;
                  continue;
               case '[':
                  token = (char) (i + GameCanvas.randomRange(1, 4));
                  break;
               case ']':
                  token = (char) (i + GameCanvas.randomRange(6, 9));
                  break;
               case '^':
                  token = (char) (i + GameCanvas.randomRange(4, 6));
                  break;
               case '|':
                  i = 64;
                  continue;
               case '~': {
                  // Removes one whole group of three characters, picked among the buf.length() / 3
                  // aligned groups.
                  int dig = GameCanvas.randomRange(1, buf.length() / 3);
                  buf = buf.delete(dig * 3 - 3, dig * 3);
                  continue;
               }
               default:
                  // Digits are ranks in the current base; before any base is set (i == 0), each
                  // digit gets a random base among 64, 80, 96 and 112. Any other character is
                  // appended unchanged.
                  if ('1' <= token && token <= '9') {
                     if (i == 0) {
                        token = (char) ((GameCanvas.randomInt() & 48) + 64 + token - 48);
                     } else {
                        token = (char) (i + token - 48);
                     }
                  }
                  break;
            }

            buf.append(token);
         }

         len = buf.length();
         int[] positions = new int[len + 1];

         // find each requested tile in the deck, searching on from the previous match
         int pos = 0;
         // positions[pos] is where the search for request pos starts; it wraps from 136 to 0, and
         // the next request starts just past this match. The inner loop ends only on a match, so
         // every requested code must be present in the deck.
         while (pos < len) {
            byte code = (byte) (buf.charAt(pos) - 64);

            while (true) {
               if (positions[pos] >= 136) {
                  positions[pos] = 0;
               }

               if (deck[positions[pos]] == code) {
                  positions[pos + 1] = positions[pos] + 1;
                  ++pos;
                  break;
               }

               ++positions[pos];
            }
         }

         // seatSlot is the loop index at which the deal below reaches targetSeat. Request n goes
         // to deck slot 16 * (n / 4) + 4 * seatSlot + n % 4 for the three passes, and to 48 +
         // seatSlot for n = 12; seatSlot 1 and n = 5 give slot 21.
         int seatSlot = targetSeat - rotation & 3;

         for (int n = 0; n < len; ++n) {
            byte tmp;
            int slot = n == 12 ? 48 + seatSlot : (n >> 2 << 4) + (seatSlot << 2) + (n & 3);
            tmp = deck[slot];
            deck[slot] = deck[positions[n]];
            deck[positions[n]] = tmp;
         }
      }

      int seat;
      int target;
      byte t;
      int pass;
      // three rounds of four tiles per seat, then one more tile each
      for (pass = 0; pass < 3; ++pass) {
         for (seat = 0; seat < 4; ++seat) {
            target = seat + rotation & 3;

            for (int n = 0; n < 4; ++n) {
               t = deck[readPos];
               ++readPos;
               // t >> 4 selects the word, and addTile uses t's rank nibble.
               game[target].bits[t >> 4] = addTile(game[target].bits[t >> 4], t);
               if (target == 1) {
                  handTiles[tileCount] = t;
                  ++tileCount;
               }
            }
         }
      }

      for (seat = 0; seat < 4; ++seat) {
         target = seat + rotation & 3;
         t = deck[readPos];
         ++readPos;
         game[target].bits[t >> 4] = addTile(game[target].bits[t >> 4], t);
         if (target == 1) {
            handTiles[tileCount] = t;
            ++tileCount;
         }
      }

   }

   /**
    * Rebuilds handTiles from a hand: each set bit b of word k gives the code (b >> 2) | k << 4, so
    * a rank held three times yields three equal codes, in rising rank order within each word.
    */
   public static void collectTiles(long[] bits) {
      tileCount = 0;
      for (int k = 0; k < 4; ++k) {
         long digit = bits[k];
         for (int bit = 0; digit > 0L; ++bit) {
            if ((digit & 1L) == 1L) {
               handTiles[tileCount] = (byte) ((bit >> 2) | (k << 4));
               ++tileCount;
            }

            digit >>= 1;
         }
      }

   }

   /**
    * Counts set bits by shifting while the value is positive; hand words use bits below 40, so the
    * result is the word's tile count.
    */
   public static byte countBits(long bits) {
      byte i = 0;
      while (bits > 0L) {
         if ((bits & 1L) == 1L) {
            ++i;
         }

         bits >>= 1;
      }

      return i;
   }

   /**
    * Number of copies of rank digit in a hand word.
    */
   private static byte lookupWeight(long bits, int digit) {
      return popCount[(int) ((bits >> (digit << 2)) & 15L)];
   }

   /**
    * Sets the first clear bit from the bottom of the rank's nibble, so 0b0011 (two copies) becomes
    * 0b0111. The rank must hold fewer than four copies for the result to stay inside its nibble.
    */
   public static long addTile(long bits, int tag) {
      long k = 1L << ((tag & 15) << 2);
      while ((bits & k) == k) {
         k <<= 1;
      }

      return bits | k;
   }

   /**
    * Subtracts counts rank by rank for ranks 1-9 and rebuilds each nibble in low-fill form with
    * maskBits; 0b0111 minus 0b0011 leaves 0b0001. Nibble 0 of a completed result stays clear.
    */
   public static long removeTiles(long bits, long tiles) {
      long i = 0;
      long remaining = bits >> 4;
      long removed = tiles >> 4;

      // subtract per-nibble counts; on underflow or overflow the shifted rest is returned
      for (int n = 1; n <= 9; ++n) {
         int diff;
         if ((diff = popCount[(int) (remaining & 15L)] - popCount[(int) (removed & 15L)]) <= 4
               && diff >= 0) {
            i |= (long) maskBits[diff] << (n << 2);
            remaining >>= 4;
            removed >>= 4;
         } else {
            return remaining;
         }
      }

      return i;
   }

   /**
    * Slides mask up one nibble per step for last - first + 1 steps and counts the positions where
    * all its bits are set.
    */
   private static int countMatches(long bits, long mask, int first, int last) {
      int i = 0;

      for (int k = first; k <= last; ++k) {
         if ((bits & mask) == mask) {
            ++i;
         }

         mask <<= 4;
      }

      return i;
   }

   /**
    * Same sliding test, but returns the label of the first hit (first for the unshifted mask) or 0
    * when none hits, which is why callers test > 0 and pass first >= 1.
    */
   private static int firstMatch(long bits, long mask, int first, int last) {
      int i = 0;

      for (int k = first; k <= last; ++k) {
         if ((bits & mask) == mask) {
            return k;
         }

         mask <<= 4;
      }

      return i;
   }

   /**
    * Turns a hand word into a presence set at bit 16 * layer + rank, the layout waitingTiles and
    * kongMask use; rank 2 in layer 1 sets bit 18.
    */
   public static long digitsAsBits(long nibbles, int layer) {
      long bits = 0L;

      for (int k = 1; k <= 9; ++k) {
         if (((nibbles >> (k << 2)) & 15L) != 0L) {
            bits |= 1L << (layer << 4) + k;
         }
      }

      return bits;
   }

   /**
    * Picks a random start in 1-55 and returns the first set bit at or above it, otherwise the
    * first set bit at or below it, otherwise -1.
    */
   public static int findSetBit(long bits, int last, int start) {
      int first = GameCanvas.randomRange(1, 55);

      for (int bit = first; bit <= 55; ++bit) {
         if ((bits & 1L << bit) != 0L) {
            return bit;
         }
      }

      for (int bit = first; bit >= 1; --bit) {
         if ((bits & 1L << bit) != 0L) {
            return bit;
         }
      }

      return -1;
   }

   /**
    * Index of the highest set bit of a positive value, found by shifting until 1 remains; 0 and 1
    * both give 0.
    */
   public static int highestBit(long bits) {
      int i = 0;

      while (bits > 1L) {
         bits >>= 1;
         ++i;
      }

      return i;
   }

   /**
    * Removes one copy of the rank in tile's low nibble.
    */
   public static long removeTile(long bits, int tile) {
      return removeTiles(bits, 1L << ((tile & 15) << 2));
   }

   /**
    * Counts ranks held exactly once with no tile within two ranks on either side in words 0-2,
    * plus ranks held exactly once in word 3. Shifting by 8 lets the mask 0x11311 cover ranks
    * n-2..n+2 at step n, requiring the lowest bit alone at rank n and nothing at the neighbours.
    */
   public static int countSingles(long[] bits) {
      int i = 0;

      int k;
      long digits;
      int n;
      for (k = 0; k < 3; ++k) {
         digits = bits[k] << 8;

         for (n = 1; n <= 9; ++n) {
            if ((digits & (70417L << (n << 2))) == 256L << (n << 2)) {
               ++i;
            }
         }
      }

      for (k = 1; k <= 7; ++k) {
         if ((bits[3] & 15L << (k << 2)) == 1L << (k << 2)) {
            ++i;
         }
      }

      return i;
   }

   /**
    * Same test as countSingles, reporting each hit as bit 16 * word + rank.
    */
   public static long singleMask(long[] bits) {
      long mask = 0L;

      int k;
      long digits;
      int n;
      for (k = 0; k < 3; ++k) {
         digits = bits[k] << 8;

         for (n = 1; n <= 9; ++n) {
            if ((digits & (70417L << (n << 2))) == 256L << (n << 2)) {
               mask |= 1L << (k << 4) + n;
            }
         }
      }

      for (k = 1; k <= 7; ++k) {
         if ((bits[3] & 15L << (k << 2)) == 1L << (k << 2)) {
            mask |= 1L << k + 48;
         }
      }

      return mask;
   }

   /**
    * Sets bit 16 * word + rank for each rank held exactly once whose two adjacent ranks are both
    * absent in words 0-2, and for each rank held exactly once in word 3.
    */
   public static long pairMask(long[] bits) {
      long mask = 0L;

      for (int n = 0; n < 3; ++n) {
         long digits = bits[n];
         long expected = 16L;

         for (int n3 = 1; n3 <= 9; ++n3) {
            if ((digits & (3L << (n3 << 2))) == expected) {
               long both = 17L << (n3 << 2);
               if ((digits & both) != both) {
                  long mask1 = both >> 4;
                  if ((digits & mask1) != mask1) {
                     mask |= 1L << (n << 4) + n3;
                  }
               }
            }

            expected <<= 4;
         }
      }

      long mask2 = 48L;
      long expected = 16L;

      for (int n3 = 1; n3 <= 7; ++n3) {
         if ((bits[3] & mask2) == expected) {
            mask |= 1L << n3 + 48;
         }

         mask2 <<= 4;
         expected <<= 4;
      }

      return mask;
   }

   /**
    * Scans aligned bit pairs: in the low-fill layout a nibble's lower pair is full at two or more
    * copies and its upper pair at four, so a four counts as two pairs.
    */
   public static int countBothBits(long[] bits) {
      int i = 0;

      for (int k = 0; k < 4; ++k) {
         for (long digit = bits[k]; digit > 0L; digit >>= 2) {
            if ((digit & 3L) == 3L) {
               ++i;
            }
         }
      }

      return i;
   }

   /**
    * Counts ranks 1 and 9 present in each of words 0-2 plus ranks 1-7 present in word 3, thirteen
    * at most.
    */
   public static int countHeaders(long[] isTarget1) {
      int i = 0;

      for (int l = 0; l < 3; ++l) {
         if ((isTarget1[l] & 16L) == 16L) {
            ++i;
         }

         if ((isTarget1[l] & 68719476736L) == 68719476736L) {
            ++i;
         }
      }

      return i + countBits(isTarget1[3] & 286331152L);
   }

   /**
    * Adds the focus rank, then for each start k from focus down to focus - 2, but not below 1,
    * sets bit k when ranks k..k+2 are all present. 0x111 << 36 shifted right by 4 * (9 - focus)
    * starts at ranks focus..focus+2, so focus must be a bare rank 1-9; focus 5 tests 5-7, 4-6 and
    * 3-5.
    */
   public static int runMask(long bits, int focus) {
      int mask = 0;
      long digit = addTile(bits, focus);
      long compare = 18760417148928L >> ((9 - focus) << 2);

      for (int k = focus; k >= focus - 2 && k >= 1; --k) {
         if ((digit & compare) == compare) {
            mask |= 1 << k;
         }

         compare >>= 4;
      }

      return mask;
   }

   /**
    * Returns 0 when cand.ready is set; otherwise bit 16 * word + rank for every rank held four
    * times (nibble 0xF).
    */
   public static long kongMask(SearchState cand) {
      if (cand.ready) {
         return 0L;
      } else {
         long isTarget = 0L;

         for (int l = 0; l <= 3; ++l) {
            long isTarget2 = 240L;

            for (int i = 1; i <= 9; ++i) {
               if ((cand.bits[l] & isTarget2) == isTarget2) {
                  isTarget |= 1L << (l << 4) + i;
               }

               isTarget2 <<= 4;
            }
         }

         return isTarget;
      }
   }

   /**
    * Sets bit k for each declared slot 1..meldCount holding a triple, 0x200 or 0xA00. When
    * cand.ready is set the triple's tile must equal n; otherwise the concealed words must hold a
    * copy of its rank.
    */
   public static int addedKongMask(SearchState cand, int n) {
      int isTarget = 0;

      for (int k = 1; k <= cand.meldCount; ++k) {
         if ((cand.melds[k] & 768) == 512) {
            boolean isTarget2 = true;
            if (cand.ready) {
               if (n != (cand.melds[k] & 255)) {
                  isTarget2 = false;
               }
            } else {
               int blk = (cand.melds[k] & 240) >> 4;
               int dig = cand.melds[k] & 15;
               if ((cand.bits[blk] & (1L << (dig << 2))) == 0L) {
                  isTarget2 = false;
               }
            }

            if (isTarget2) {
               isTarget |= 1 << k;
            }
         }
      }

      return isTarget;
   }

   /**
    * Position of tile within a meld whose code has bit 0x800 set: 0-2 inside a run, 0 for the
    * same-rank kinds, and -1 when the tile is absent or the bit is clear.
    */
   public static int findIndex(int tile, int meld, boolean found) {
      if ((meld & 2048) == 0) {
         return -1;
      }

      int suit = meld & 240;
      int rank = meld & 15;
      switch (meld & 3840) {
         case 256:
         case 2304:
            for (int i = 0; i < 3; ++i) {
               if ((suit | rank + i) == tile) {
                  return i;
               }
            }
            break;
         case 512:
         case 768:
         case 2560:
         case 2816:
         case 3072:
            if ((suit | rank) == tile) {
               return 0;
            }
            break;
         default:
            break;
      }

      return -1;
   }

   /**
    * Draws left to right at cellStep spacing, with a dark background for runs and triples when the
    * 0x800 bit differs from invert. Kind 0x300 puts a second-row hint-sheet cell between two
    * faces, kind 0xB00 puts such cells on both sides with a face or another cell in the middle
    * depending on showKong, and a pair draws two faces.
    */
   public static void drawMeld(Graphics g, int meld, int x, int y, boolean showKong, boolean invert) {
      int suit = meld & 240;
      int rank = meld & 15;
      boolean dark = (meld & 2048) > 0 ^ invert;
      switch (meld & 3840) {
         case 256:
         case 2304:
            for (int i = 0; i < 3; ++i) {
               drawTile(suit | rank + i, x + i * cellStep, y, dark);
            }
            return;
         case 512:
         case 2560:
            for (int i = 0; i < 3; ++i) {
               drawTile(suit | rank, x + i * cellStep, y, dark);
            }
            return;
         case 768:
            drawTile(suit | rank, x, y, false);
            GameScreen.drawClipped(hintSheet, x + cellStep, y, 0, hintHeight, hintWidth, hintHeight);
            drawTile(suit | rank, x + cellStep + cellStep, y, false);
            return;
         case 2816:
            GameScreen.drawClipped(hintSheet, x, y, 0, hintHeight, hintWidth, hintHeight);
            if (showKong) {
               drawTile(suit | rank, x + cellStep, y, false);
            } else {
               GameScreen.drawClipped(hintSheet, x + cellStep, y, 0, hintHeight, hintWidth, hintHeight);
            }

            GameScreen.drawClipped(hintSheet, x + cellStep + cellStep, y, 0, hintHeight, hintWidth, hintHeight);
            return;
         case 3072:
            for (int i = 0; i < 2; ++i) {
               drawTile(suit | rank, x + i * cellStep, y, false);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Draws count codes starting at anchorX, advancing by cellStep, and returns the x of index
    * highlight, or -1 if that index was not drawn.
    */
   public static int drawTiles(byte[] tiles, int count, int highlight, int anchorX, int anchorY) {
      int x = -1;

      for (int k = 0; k < count; ++k) {
         drawTile(tiles[k], anchorX, anchorY, false);
         if (highlight == k) {
            x = anchorX;
         }

         anchorX += cellStep;
      }

      return x;
   }

   /**
    * Draws the background cell from hint-sheet row 0, or row 2 when flipped, then the face from
    * tileSheet at column rank - 1 and row word, shifted by offsetX and offsetY.
    */
   public static void drawTile(int tile, int x, int y, boolean flipped) {
      GameScreen.drawClipped(hintSheet, x, y, 0, hintHeight * (flipped ? 2 : 0), hintWidth, hintHeight);
      GameScreen.drawClipped(tileSheet, x + offsetX, y + offsetY, (tile & 15) * tileWidth - tileWidth, (tile >> 4) * tileHeight, tileWidth, tileHeight);
   }

   /**
    * Must run before any drawing; w and h are the size of one face in the sheet.
    */
   public static void setTileSheet(Image image, int w, int h) {
      tileSheet = image;
      tileWidth = w;
      tileHeight = h;
   }

   /**
    * Must also run before drawing; sx becomes cellStep and ox, oy place the face inside the
    * background cell.
    */
   public static void setHintSheet(Image image, int w, int h, int sx, int ox, int oy) {
      hintSheet = image;
      hintWidth = w;
      hintHeight = h;
      cellStep = sx;
      offsetX = ox;
      offsetY = oy;
   }

}
