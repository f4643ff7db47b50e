/*
 * Runs a four-seat tile game table: it holds one SearchState per seat (seat 1 is the local
 * player), draws the table in a 240x320 layout or, when the static mirrored flag is set, a 320x240
 * layout, and moves play along by requesting numbered screens through GameScreen.requestScreen.
 * Most shared game state lives in SudokuSolver statics: turn, current (the freshly drawn tile),
 * dealer, round, handTiles/tileCount, and a discard log kept in deckUsed, spare and reserved. A
 * round runs through drawRound (shuffle, deal, animated dealing), tick (draw a tile; an AI seat
 * decides or the local player uses handleKey), selectCard and drawDiscard (record the discard and
 * work out call options), updateAndDraw (poll the other seats for claims in a fixed order), then
 * startMove and drawMoveAnimation, which show a call or win and pass the turn on through
 * enterLane. readTables and readPayload must run before drawing, because the hand layout tables
 * and the chat trigger list come from those streams.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas {

	/**
	 * Sprite sources read through getImage(n). These and the image fields below are never assigned
	 * in this class, so the owner must set them before any draw method runs.
	 */
	BinImageReader spriteSheetMain, spriteSheet, spriteSheetAux;
	SpriteMap renderer;
	Image fontImage;

	Image titleImage, digitFont;
	Image tileImage, counterImage, slotImage, gridImage, numberImage;

	/**
	 * Always four seats indexed 0..3. Turn order runs downward (3, 2, 1, 0, 3 ...), because the
	 * turn is advanced with --turn & 3.
	 */
	SearchState[] players;

	SearchState currentPlayer;

	private GameScreen screen;
	 /**
	  * Index into SudokuSolver.handTiles for the local selection. The value tileCount stands for
	  * the freshly drawn tile (SudokuSolver.current) rather than a hand tile.
	  */
	 int cursor;
	private boolean hintsEnabled = true;
	/**
	 * Counts down once per drawScene. The tile banner over the cursor is drawn only while this is
	 * >= 0, and it is reset to 10 on cursor moves and when the local seat gets the turn.
	 */
	private int bubbleTimer = 0;
	/**
	 * Selects the 320x240 layout, a 320x240 clip, and rotated key codes. toggleMirror persists it.
	 */
	static boolean mirrored = false;

	 Image backBuffer;
	 Graphics backGraphics;
	 Graphics otherGraphics;

	 int tickCounter = 0;
	private int savedFlagE;
	private int savedFlagF;
	public byte basePoints;
	public int revealValue;
	/**
	 * Cached result of SudokuSolver.waitingTiles, with -1 meaning not computed yet. It is reset
	 * after every local discard and at each deal, so it always reflects the current hand; a value
	 * > 0 shows the waiting icon in the HUD.
	 */
	private long lastCombo = -1L;

	/**
	 * Thirteen-entry layout tables filled by readTables. handFront and handIndex are offsets into
	 * the cardSrc tables (plus 37 for concealed backs, plus 24 or 11 for meld tiles); the X/Y and
	 * offset tables are pixel positions per hand slot.
	 */
	private byte[] handFront, handX, handY, handIndex, handOffsetX, handOffsetY;
	private byte[] slotIndex, slotOffsetX;
	/**
	 * Fifty source rectangles inside spriteSheet image 2. X is read unsigned (& 0xFF); Y, W and H
	 * are used as signed bytes.
	 */
	private byte[] cardSrcX, cardSrcY, cardSrcW, cardSrcH;
	/**
	 * -1 means idle. While the local seat is ready, each handleKey call with an unmatched key
	 * advances it; tick waits for it to reach 5 before drawing the next tile, and drawHud uses
	 * 0..2 and >= 3 to pick what to show.
	 */
	private int selectedSlot;
	/**
	 * Ticks since the current tile was drawn. AI seats decide once it passes 3, and on the local
	 * turn it paces the random chatter every 16 and 32 ticks.
	 */
	private int moveTimer = 0;
	/**
	 * pendingCard is the tile chosen for discard, which drawDiscard animates; lastCard is the most
	 * recently recorded discard, and calls and wins act on it.
	 */
	private byte pendingCard;
	private byte lastCard;
	/**
	 * Claim queues that drawDiscard sets to 3, 3 and true. updateAndDraw counts them down so that
	 * a claim prompt can return and resume polling where it stopped.
	 */
	private int pendingLeft;
	private int pendingRight;
	private boolean pendingUp = false;
	/**
	 * Call options for the local seat: bit 1 takes a run, bit 2 a pair-based call, bit 4 a triple-
	 * or four-tile call, and bit 8 a winning hand. handleSoftKeys and drawActionPrompt test these
	 * bits.
	 */
	public int actionFlags;
	/**
	 * legalMask has bit r set for each run starting at rank r that can take lastCard. comboMask is
	 * indexed by tile code (below 64) for each possible four-tile meld.
	 */
	public int legalMask;
	public long comboMask;
	/**
	 * Snapshot taken by startMove for drawMoveAnimation: the tile involved, the meld code (0 for a
	 * win), source and destination seats, and the style derived from the meld kind.
	 */
	private int moveFrom, moveCard;
	private int moveSrcSide, moveDstSide, moveStyle;

	public int selectedCard;
	/**
	 * Chat lines are addressed as group * 10 + 0..9 for random remarks, and as 40 + index into
	 * listData for remarks keyed to the discarded tile.
	 */
	public TextLines chatLines;
	private String bubbleText;
	private int bubbleStyle, bubbleAge;
	private int bubbleWidth = 0;
	private int bubbleX = 0, bubbleY = 0;
	private int bubbleAnchorX = 0, bubbleAnchorY = 0;
	private boolean bubbleVisible = false;
	private int listLength;
	private byte[] listData;

	/**
	 * Flips and persists the layout flag. The assignment inside the expression flips the flag
	 * first, so the stored byte at 1281 is the new value; the main sheet's cache is cleared before
	 * the next draw.
	 */
	final void toggleMirror() {
		spriteSheetMain.resetCache();
		GameCanvas.writeByte((byte) ((mirrored = !mirrored) ? 1 : 0), 1281);
		GameCanvas.saveRecord();
	}

	/**
	 * The back buffer is always 320x240, whichever layout is active. Each SearchState gets its own
	 * seat index, and seat 1 becomes currentPlayer.
	 */
	public BattleCanvas(GameScreen screen) {
		this.screen = screen;

		backBuffer = Image.createImage(320, 240);
		backGraphics = backBuffer.getGraphics();

		players = new SearchState[4];
		for (byte i = 0; i < 4; i++) {
			players[i] = new SearchState(this, i);
			players[i].index = i;
		}
		currentPlayer = players[1];
	}

	/**
	 * Seat 1 never loads a group here; only seats 0, 2 and 3 do. All four seats then reset to
	 * group 0 and start with level = initScore. An exception from any load ends the block
	 * silently, so the seats after the failing one keep their earlier group and level.
	 */
	public final void initRound(int character0, int character2, int character3, int basePoints, int initScore) {
		this.basePoints = (byte) basePoints;
		SudokuSolver.round = 0;
		SudokuSolver.dealer = 0;

		try {
			players[0].loadGroup(character0);
			players[2].loadGroup(character2);
			players[3].loadGroup(character3);
			for (int i = 0; i < 4; i++) {
				players[i].selectGroup((byte) 0);
				players[i].level = initScore;
			}
		} catch (Exception e) {
		}
	}

	public final void advanceRound() {
		for (byte i = 0; i < 4; i++) players[i].selectGroup((byte) 0);

		// dealer + 3 masked to two bits steps the dealer to the previous seat index (0 becomes 3,
		// 1 becomes 0), which matches the downward turn order. round wraps after 16 rounds (15
		// becomes 0).
		SudokuSolver.dealer = (SudokuSolver.dealer += 3) & 3;
		SudokuSolver.round = ++SudokuSolver.round & 15;
		GameScreen.requestScreen(screen.mode == 2 ? 49 : 33);
	}

	/**
	 * Portrait background. With drawGrid set, the frames for seats 3, 0 and 2 are placed using the
	 * screen's per-seat offsets. With drawLabels also set, the concealed hands are drawn: seat 3
	 * as a strip at the top, seat 2 on the left, and seat 0 mirrored from the right edge at x =
	 * 240.
	 */
	final void drawLeftLayout(Graphics g, boolean drawGrid, boolean drawLabels) {
		GameCanvas.fillScreen(0x1D72AB);
		g.drawImage(spriteSheetMain.getImage(0), 0, 0, 20);
		g.drawImage(spriteSheetMain.getImage(3), 0, 160, 20);
		GameCanvas.drawImageFlipped(spriteSheetMain.getImage(3), 120, 160, 20);
		if (drawGrid) {
			renderer.drawFrame(players[3].frame, 120, 160, screen.cardColors[players[3].index]);
			if (drawLabels) {
				drawStack(g, players[3], 68, 161);
			}

			renderer.drawFrameMirrored(
					players[0].frame,
					240 - 28 - screen.cardOffsetX[players[0].index],
					160 + 30 + screen.cardOffsetY[players[0].index],
					screen.cardScores[players[0].index]);

			renderer.drawFrame(players[2].frame, 6 + 21 + screen.cardOffsetX[players[2].index],
					160 + 30 + screen.cardOffsetY[players[2].index], screen.cardScores[players[2].index]);

			if (drawLabels) {
				drawCardsFront(players[2], 0, 160 + 30 + 66);
				drawCardsRegion(players[0], 240, 160 + 30 + 66);
			}
		}
	}

	/**
	 * Landscape counterpart of drawLeftLayout. The seat frames are drawn whatever drawGrid holds;
	 * drawLabels alone decides whether the concealed hands appear, with seat 0 mirrored from x =
	 * 320.
	 */
	final void drawRightLayout(Graphics g, boolean drawGrid, boolean drawLabels) {
		GameCanvas.fillScreen(0x1D72AB);
		g.drawImage(spriteSheetMain.getImage(0), 40, -52, 20);
		g.drawImage(spriteSheet.getImage(0), 0, 0, 20);
		g.drawImage(spriteSheet.getImage(1), 160 + 120, 0, 20);
		g.drawImage(spriteSheetMain.getImage(4), 0, 108, 20);
		GameCanvas.drawImageFlipped(spriteSheetMain.getImage(4), 160, 108, 20);
		renderer.drawFrame(players[3].frame, 160, 108, screen.cardColors[players[3].index]);
		if (drawLabels) {
			drawStack(g, players[3], 108, 109);
		}

		renderer.drawFrameMirrored(
				players[0].frame, 320 - 28 - screen.cardOffsetX[players[0].index], 108 + 30 + screen.cardOffsetY[players[0].index],
				screen.cardScores[players[0].index]);
		renderer.drawFrame(players[2].frame, 6 + 21 + screen.cardOffsetX[players[2].index], 108 + 30 + screen.cardOffsetY[players[2].index],
				screen.cardScores[players[2].index]);

		if (drawLabels) {
			drawCardsFront(players[2], 0, 108 + 30 + 50);
			drawCardsRegion(players[0], 320, 108 + 30 + 50);
		}
	}

	/**
	 * Portrait panel for the local seat's drawn tile or ready animation. The tile sheets are set
	 * before the turn check, so they stay configured even when the method returns early.
	 */
	public final void drawHud(Graphics g) {
		SudokuSolver.setTileSheet(fontImage, 12, 14);
		SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 9);
		if (SudokuSolver.turn != 1) {
			return;
		}

		// pending == -1 means the local seat has not yet chosen a discard this turn.
		if (currentPlayer.pending == -1) {
			if (currentPlayer.ready) {
				if (selectedSlot >= 0) {
					// selectedSlot 0..2 shows slot frame 60 + slot, shifted by signed bytes picked
					// from packed constants; 3 or more shows the drawn tile itself.
					if (selectedSlot >= 3) SudokuSolver.drawTile(SudokuSolver.current, 224, 274, false);
					else {
						g.drawImage(spriteSheet.getImage(59), 216, 265, 20);
						g.drawImage(counterImage, 224, 274, 20);
						g.drawImage(spriteSheet.getImage(60 + selectedSlot), 224 + (byte) (391931 >>> (selectedSlot << 3)),
								274 + (byte) (16055816 >>> (selectedSlot << 3)), 20);
					}
				}
			} else if (SudokuSolver.current > 0) {
				SudokuSolver.drawTile(SudokuSolver.current, 224, 274, false);
				// The cursor marker and banner go on the drawn tile only when the cursor points
				// past the hand, at index tileCount.
				if (cursor == SudokuSolver.tileCount) {
					g.drawImage(spriteSheet.getImage(48), 224 + 3, 265 + 4, 20);
					if (bubbleTimer >= 0) drawBanner(g, 224 - 8, 226, 240, SudokuSolver.current);
				}
			}
		}
		if (!currentPlayer.ready) {
			if (lastCombo > 0L) {
				// subStep cycles 0..7. Each step selects one 4-bit nibble of a packed constant,
				// minus 2, to jitter the icon by a few pixels. GameScreen.subStep is shared with
				// other screens.
				GameScreen.subStep = ++GameScreen.subStep & 7;
				int dx = (19088161 >> (GameScreen.subStep << 2) & 0xF) - 2;
				int dy = (553722691 >> (GameScreen.subStep << 2) & 0xF) - 2;
				g.drawImage(spriteSheet.getImage(121), 120 + dx, 249 + dy, 3);
			}
		} else if (screen.winScore >= 0) {
			GameScreen.subStep = ++GameScreen.subStep & 7;
			int dx = (19088161 >> (GameScreen.subStep << 2) & 0xF) - 2;
			int dy = (553722691 >> (GameScreen.subStep << 2) & 0xF) - 2;
			g.drawImage(spriteSheet.getImage(126), 120 + dx, 249 + dy, 3);
		}
	}

	/**
	 * Landscape version of drawHud. The drawn tile is blitted straight from fontImage instead of
	 * through SudokuSolver.drawTile.
	 */
	public final void drawHudWide(Graphics g) {
		SudokuSolver.setTileSheet(fontImage, 12, 14);
		SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 9);
		if (SudokuSolver.turn != 1) {
			return;
		}

		if (currentPlayer.pending == -1) {
			if (currentPlayer.ready) {
				if (selectedSlot >= 0) {
					if (selectedSlot >= 3) {
						g.drawImage(spriteSheet.getImage(24), 320, 194, 0x18);
						// Tile codes keep the group in the high nibble and the rank (from 1) in
						// the low nibble. For tile 0x23, srcX = 3*12 - 12 = 24 and srcY = 2*14 =
						// 28.
						GameScreen.drawClipped(fontImage, 306, 203, (SudokuSolver.current & 0x0F) * 12 - 12, (SudokuSolver.current >> 4) * 14, 12, 14);
					} else {
						g.drawImage(spriteSheet.getImage(59), 296, 185, 20);
						g.drawImage(spriteSheet.getImage(24), 320, 194, 0x18);
						g.drawImage(spriteSheet.getImage(60 + selectedSlot), 304 + (byte) (391931 >>> (selectedSlot << 3)),
								194 + (byte) (16055816 >>> (selectedSlot << 3)), 20);
					}
				}
			} else if (SudokuSolver.current > 0) {
				g.drawImage(spriteSheet.getImage(24), 320, 194, 0x18);
				GameScreen.drawClipped(fontImage, 306, 203, (SudokuSolver.current & 0x0F) * 12 - 12, (SudokuSolver.current >> 4) * 14, 12, 14);
				if (cursor == SudokuSolver.tileCount) {
					g.drawImage(spriteSheet.getImage(48), 307, 189, 20);
					if (bubbleTimer >= 0) drawBanner(g, 296, 146, 320, SudokuSolver.current);
				}
			}
		}
		if (!currentPlayer.ready) {
			if (lastCombo > 0L) {
				GameScreen.subStep = ++GameScreen.subStep & 7;
				int dx = (19088161 >> (GameScreen.subStep << 2) & 0xF) - 2;
				int dy = (553722691 >> (GameScreen.subStep << 2) & 0xF) - 2;
				g.drawImage(spriteSheet.getImage(121), 160 + dx, 158 + dy, 3);
			}
		} else if (screen.winScore >= 0) {
			GameScreen.subStep = ++GameScreen.subStep & 7;
			int dx = (19088161 >> (GameScreen.subStep << 2) & 0xF) - 2;
			int dy = (553722691 >> (GameScreen.subStep << 2) & 0xF) - 2;
			g.drawImage(spriteSheet.getImage(126), 160 + dx, 158 + dy, 3);
		}
	}

	/**
	 * Draws a seat's concealed hand as 8-px backs inside a 126x13 clip strip. Thirteen minus three
	 * per meld are drawn first: with two melds that is 7 backs, and x moves 56 px before the meld
	 * pieces.
	 */
	private void drawStack(Graphics g, SearchState player, int x, int y) {
		g.setClip(x, y, 126, 13);
		int j = x;
		for (int i = 0; i < 13 - player.meldCount * 3; ++i) {
			g.drawImage(gridImage, j, y, 20);
			j += 8;
		}
		// melds is 1-based (indices 1..meldCount). The kind sits in bits 0xF00: 256 and 512 draw
		// three pieces, while 768 and 2816 add a fourth piece raised 3 px over the earlier ones.
		for (int i = 1; i <= player.meldCount; ++i) {
			switch (player.melds[i] & 0xF00) {
			case 256:
			case 512:
				for (int k = 0; k < 3; ++k) {
					g.drawImage(gridImage, j, y - 13, 20);
					j += 8;
				}
				break;
			case 768:
				for (int k = 0; k < 3; ++k) {
					g.drawImage(gridImage, j, y - 13, 20);
					j += 8;
				}
				g.setClip(x, y - 3, 126, 13);
				g.drawImage(gridImage, j - 16, y - 13 - 3, 20);
				g.setClip(x, y, 126, 13);
				break;
			case 2816:
				for (int k = 0; k < 3; ++k) {
					g.drawImage(gridImage, j, y - 13 * 2, 20);
					j += 9;
				}
				g.setClip(x, y - 3, 126, 13);
				g.drawImage(gridImage, j - 16, y - 13 * 2 - 3, 20);
				g.setClip(x, y, 126, 13);
				break;
			default:
				break;
			}
		}
		// Restores a full-screen clip that matches the active layout, because drawing the strip
		// left the clip narrowed.
		if (mirrored) {
			g.setClip(0, 0, 320, 240);
		} else {
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * The read order differs from the allocation order: handFront, handIndex, handX, handOffsetX,
	 * handY, handOffsetY, then the slot tables, then the four 50-byte rectangle tables. That is
	 * 13*8 + 200 = 304 bytes in all; readFully throws EOFException if the stream is shorter.
	 */
	public final void readTables(DataInputStream stream) throws IOException {
		handFront = new byte[13];
		handX = new byte[13];
		handY = new byte[13];
		handIndex = new byte[13];
		handOffsetX = new byte[13];
		handOffsetY = new byte[13];
		stream.readFully(handFront);
		stream.readFully(handIndex);
		stream.readFully(handX);
		stream.readFully(handOffsetX);
		stream.readFully(handY);
		stream.readFully(handOffsetY);
		slotIndex = new byte[13];
		slotOffsetX = new byte[13];
		stream.readFully(slotIndex);
		stream.readFully(slotOffsetX);
		cardSrcX = new byte[50];
		cardSrcY = new byte[50];
		cardSrcW = new byte[50];
		cardSrcH = new byte[50];
		stream.readFully(cardSrcX);
		stream.readFully(cardSrcY);
		stream.readFully(cardSrcW);
		stream.readFully(cardSrcH);
	}

	/**
	 * Draws seat 2's hand from slot 12 downward: meld tiles first, then the remaining slots as
	 * backs from handFront. For a single 768 meld, slots 12..10 are drawn, i ends at 9, and the
	 * fourth tile goes over slot 11 (i + 2), raised 3 + j px.
	 */
	private void drawCardsFront(SearchState player, int x, int baseY) {
		int i = 12;
		for (int j = 1; j <= player.meldCount; ++j) {
			switch (player.melds[j] & 0xF00) {
			case 256:
			case 512: {
				for (int n = 0; n < 3; ++n) {
					int k = handIndex[i] + 24;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handOffsetX[i], baseY - handOffsetY[i], cardSrcX[k] & 0xFF,
							cardSrcY[k], cardSrcW[k], cardSrcH[k]);
					i -= 1;
				}
				break;
			}
			case 768: {
				for (int n = 0; n < 3; ++n) {
					int k = handIndex[i] + 24;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handOffsetX[i], baseY - handOffsetY[i], cardSrcX[k] & 0xFF,
							cardSrcY[k], cardSrcW[k], cardSrcH[k]);
					i -= 1;
				}
				int k = handIndex[i + 2] + 24;
				GameScreen.drawClipped(spriteSheet.getImage(2), handOffsetX[i + 2], baseY - handOffsetY[i + 2] - 3 - j,
						cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k]);
				break;
			}
			case 2816: {
				for (int n = 0; n < 3; ++n) {
					// Melds of kind 2816 use source offset 11 instead of 24, giving those tiles a
					// different look from the open melds.
					int k = handIndex[i] + 11;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handOffsetX[i], baseY - handOffsetY[i], cardSrcX[k] & 0xFF,
							cardSrcY[k], cardSrcW[k], cardSrcH[k]);
					i -= 1;
				}
				int k = handIndex[i + 2] + 11;
				GameScreen.drawClipped(spriteSheet.getImage(2), handOffsetX[i + 2], baseY - handOffsetY[i + 2] - 3 - j,
						cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k]);
				break;
			}
			default:
				break;
			}
		}
		while (i >= 0) {
			int k = handFront[i] + 37;
			GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handX[i], baseY - handY[i], cardSrcX[k] & 0xFF, cardSrcY[k],
					cardSrcW[k], cardSrcH[k]);
			i -= 1;
		}
	}

	/**
	 * Mirror image of drawCardsFront for seat 0. Transform 2 is Sprite.TRANS_MIRROR, and x is the
	 * right edge, so each piece is placed at x minus its offset minus its width with anchor
	 * TOP|LEFT (20).
	 */
	private void drawCardsRegion(SearchState player, int x, int baseY) {
		int i = 12;
		for (int j = 1; j <= player.meldCount; ++j) {
			switch (player.melds[j] & 0xF00) {
			case 256:
			case 512: {
				for (int n = 0; n < 3; ++n) {
					int k = handIndex[i] + 24;
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
							x - handOffsetX[i] - cardSrcW[k], baseY - handOffsetY[i], 20);
					i -= 1;
				}
				break;
			}
			case 768: {
				for (int n = 0; n < 3; ++n) {
					int k = handIndex[i] + 24;
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
							x - handOffsetX[i] - cardSrcW[k], baseY - handOffsetY[i], 20);
					i -= 1;
				}
				int k = handIndex[i + 2] + 24;
				GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
						x - handOffsetX[i + 2] - cardSrcW[k], baseY - handOffsetY[i + 2] - 3 - j, 20);
				break;
			}
			case 2816: {
				for (int n = 0; n < 3; ++n) {
					int k = handIndex[i] + 11;
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
							x - handOffsetX[i] - cardSrcW[k], baseY - handOffsetY[i], 20);
					i -= 1;
				}
				int k = handIndex[i + 2] + 11;
				GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
						x - handOffsetX[i + 2] - cardSrcW[k], baseY - handOffsetY[i + 2] - 3 - j, 20);
				break;
			}
			default:
				break;
			}
		}
		while (i >= 0) {
			int k = handFront[i] + 37;
			GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
					x - handX[i] - cardSrcW[k], baseY - handY[i], 20);
			i -= 1;
		}
	}

	/**
	 * j and k are width and height for the chosen layout. Badge x is j/2 + (j-58)/2 * (1-(2&i)) *
	 * (1-(i&1)): with j = 240 that gives seat 0 at 211, seats 1 and 3 at 120, and seat 2 at 29.
	 * Seat 1 sits at the bottom (y = k-21) and the others at the top.
	 */
	final void drawBoard(Graphics g, boolean wide, boolean drawScores) {
		int j = 240;
		int k = 320;
		if (wide) {
			j = 320;
			k = 240;
		}

		for (int i = 0; i < 4; ++i) {
			int i0 = j / 2 + (j - 58) / 2 * (1 - (2 & i)) * (1 - (i & 1));
			int j0 = (i == 1 ? k - 21 : 0);
			g.drawImage(spriteSheet.getImage(98), i0, j0, 17);
			// The seat label cell is the seat's position relative to the dealer. With dealer 2,
			// seat 1 gives (1-2)&3 = 3, so source x = 27.
			GameScreen.drawClipped(spriteSheet.getImage(51), i0 - 26, j0 + 7, (i - SudokuSolver.dealer & 3) * 9, 0, 9, 12);
			if (drawScores) {
				if (players[i].level >= 0) {
					GameScreen.drawNumber(g, numberImage, i0 + 25, j0 + 7, players[i].level, 0, false, 24, 7, 10);
				} else {
					// Negative levels print their magnitude, and a minus sprite goes just left of
					// the x that drawNumber returns.
					int i1 = GameScreen.drawNumber(g, numberImage, i0 + 25, j0 + 7, -players[i].level, 0, false, 24, 7, 10);
					g.drawImage(spriteSheet.getImage(117), i1 - 7, j0 + 7 + 1, 20);
				}
				// This runs inside drawing and changes state: while the timer is positive it
				// counts down one per frame, so the ready badge appears only once it reaches 0 or
				// less (ready players start it at 10).
				if (players[i].ready || players[i].timer < 0) {
					if (players[i].timer > 0) {
						players[i].timer--;
					} else {
						g.drawImage(spriteSheet.getImage(120), i0 + 10, j0 + 2, 20);
					}
				}
			}
		}

		if (wide) {
			// Screens 40 and 41 show a fixed caption. Otherwise the round is shown as two 25x13
			// cells from rows round>>2 and round&3; round 6 uses rows 1 and 2.
			switch (GameScreen.currentScreen) {
			case 40:
				g.drawImage(spriteSheet.getImage(27), 0, 227, 20);
				return;
			case 41:
				g.drawImage(spriteSheet.getImage(26), 0, 227, 20);
				return;
			default:
				GameScreen.drawClipped(spriteSheet.getImage(95), 0, 227, 0, 13 * (SudokuSolver.round >> 2), 25, 13);
				GameScreen.drawClipped(spriteSheet.getImage(95), 25, 227, 25, 13 * (SudokuSolver.round & 3), 25, 13);
				return;
			}
		}

		switch (GameScreen.currentScreen) {
		case 40:
			g.drawImage(spriteSheet.getImage(27), 190, 307, 20);
			return;
		case 41:
			g.drawImage(spriteSheet.getImage(26), 190, 307, 20);
			return;
		default:
			GameScreen.drawClipped(spriteSheet.getImage(95), 190, 307, 0, 13 * (SudokuSolver.round >> 2), 25, 13);
			GameScreen.drawClipped(spriteSheet.getImage(95), 215, 307, 25, 13 * (SudokuSolver.round & 3), 25, 13);
			return;
		}
	}

	/**
	 * Advances seats 0, 3 and 2 but never seat 1, then draws the table without hands.
	 */
	public final void drawAll(Graphics g, boolean isLeft) {
		players[0].advance(isLeft);
		players[3].advance(isLeft);
		players[2].advance(isLeft);

		if (mirrored) {
			drawRightLayout(g, true, false);
			drawBoard(g, true, true);
		} else {
			drawLeftLayout(g, true, false);
			drawBoard(g, false, true);
		}
	}

	/**
	 * Main table renderer, called every frame by most screens; each call counts bubbleTimer down
	 * by one.
	 */
	public final void drawScene(Graphics g) {
		bubbleTimer--;
		int i;

		if (mirrored) {
			drawRightLayout(g, true, true);
			SudokuSolver.setTileSheet(digitFont, 15, 20);
			SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);

			for (i = 3; i >= 0; i--) {
				// A seat's discard slot is left blank while another screen draws it: screen 39
				// hides the call's destination seat, and screens 32, 46 and 5 hide the seat whose
				// turn it is.
				if ((GameScreen.currentScreen != 39 || i != moveDstSide) && (GameScreen.currentScreen != 32 || i != SudokuSolver.turn)
						&& (GameScreen.currentScreen != 46 || i != SudokuSolver.turn) && (GameScreen.currentScreen != 5 || i != SudokuSolver.turn)) {
					if (players[i].pending == -1) {
						if (i == SudokuSolver.turn) {
							// Per-seat positions are signed bytes taken from packed constants by
							// seat index. The highlight is a black ellipse with a yellow one drawn
							// 1 px higher over it.
							int x = 160 + (byte) (11534415 >>> (i << 3));
							int y = 108 + 15 + (byte) (135609365 >>> (i << 3));
							int __r = 67504134 >>> (i << 3) & 0xFF;
							g.setColor(0);
							g.fillArc(x - __r, y - __r + 2, __r << 1, (__r << 1) - 4, 0, 360);
							g.setColor(0xFFFF00);
							g.fillArc(x - __r, y - __r + 1, __r << 1, (__r << 1) - 4, 0, 360);
						}
					} else {
						SudokuSolver.drawTile(players[i].pending, 160 + (byte) (11534415 >>> (i << 3)) - 10,
								108 + (byte) (135609365 >>> (i << 3)), false);
					}
				}
			}
			SudokuSolver.setTileSheet(titleImage, 19, 14);
			SudokuSolver.setHintSheet(spriteSheet.getImage(22), 26, 25, 16, 3, 1);

			int startX = 0;
			int slotX = 0;

			// Melds are laid out 61 px apart, but the hand starts at 57 px per meld plus 47; with
			// two melds the first hand tile sits at x = 161.
			for (int i2 = 1; i2 <= currentPlayer.meldCount; ++i2) {
				SudokuSolver.drawMeld(g, currentPlayer.melds[i2], startX + (i2 - 1) * 61, 194, true, false);
				slotX += 48 + 9;
			}
			SudokuSolver.setTileSheet(fontImage, 12, 14);
			SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 2);

			int dH = -1;
			int dX = slotX + 47;
			// The hand cursor shows only on screen 32, on the local turn, and before the seat is
			// ready; -1 disables it.
			int cursorIndex = ((GameScreen.currentScreen != 32 || SudokuSolver.turn != 1 || currentPlayer.ready) ? -1 : cursor);
			int i2 = 0;
			// Centres the hand in the 13 slot table: tileCount 10 starts at slot (13-10)>>1 = 1,
			// and 13 starts at 0. While tileCount <= 13, the slot index never passes 12.
			for (int i3 = 13 - SudokuSolver.tileCount >> 1; i2 < SudokuSolver.tileCount; i3++) {
				byte b1 = slotIndex[i3];
				GameScreen.drawClipped(spriteSheet.getImage(2), dX + slotOffsetX[i3], 194, cardSrcX[b1] & 0xFF, cardSrcY[b1], cardSrcW[b1],
						cardSrcH[b1]);

				g.drawImage(spriteSheet.getImage(23), dX, 194 + 6, 20);
				GameScreen.drawClipped(fontImage, dX + 2, 194 + 9, (SudokuSolver.handTiles[i2] & 0x0F) * 12 - 12,
						(SudokuSolver.handTiles[i2] >> 4) * 14, 12, 14);
				if (cursorIndex == i2) {
					dH = dX;
				}
				dX += 15;
				i2++;
			}

			if (dH >= 0) {
				g.drawImage(spriteSheet.getImage(48), dH + 3, 194 - 5, 20);
				if (bubbleTimer >= 0) {
					drawBanner(g, dH - 8, 146, 320, SudokuSolver.handTiles[cursor]);
				}
			}
			if (bubbleVisible) drawBubble(g);
			drawBoard(g, true, true);
		} else {
			drawLeftLayout(g, true, true);
			SudokuSolver.setTileSheet(digitFont, 15, 20);
			SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);

			for (i = 3; i >= 0; i--) {
				if ((GameScreen.currentScreen != 39 || i != moveDstSide) && (GameScreen.currentScreen != 32 || i != SudokuSolver.turn)
						&& (GameScreen.currentScreen != 46 || i != SudokuSolver.turn) && (GameScreen.currentScreen != 5 || i != SudokuSolver.turn)) {
					if (players[i].pending == -1) {
						if (i == SudokuSolver.turn) {
							int x = 120 + (byte) (13500465 >>> (i << 3));
							int y = 160 + 15 + (byte) (136859688 >>> (i << 3));
							int __r = 67504134 >>> (i << 3) & 0xFF;
							g.setColor(0);
							g.fillArc(x - __r, y - __r + 2, __r << 1, (__r << 1) - 4, 0, 360);
							g.setColor(0xFFFF00);
							g.fillArc(x - __r, y - __r + 1, __r << 1, (__r << 1) - 4, 0, 360);
						}
					} else {
						SudokuSolver.drawTile(players[i].pending, 120 + (byte) (13500465 >>> (i << 3)) - 10, 160 + (byte) (136859688 >>> (i << 3)),
								false);
					}
				}
			}

			SudokuSolver.setTileSheet(fontImage, 12, 14);
			SudokuSolver.setHintSheet(tileImage, 15, 23, 15, 1, 2);

			int startX = 0;
			int slotX = 0;
			for (int i2 = 1; i2 <= currentPlayer.meldCount; ++i2) {
				SudokuSolver.drawMeld(g, currentPlayer.melds[i2], startX + (i2 - 1) * (30 + 9 + 8), 276, true, false);
				slotX += (30 + 9 + 8);
			}
			SudokuSolver.setTileSheet(fontImage, 12, 14);
			SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 9);

			int cursorIndex = ((GameScreen.currentScreen != 32 || SudokuSolver.turn != 1 || currentPlayer.ready) ? -1 : cursor);
			// drawTiles returns the x of the highlighted tile, or a negative value when nothing is
			// highlighted, and that value places the marker and banner.
			int highlightedTile = SudokuSolver.drawTiles(SudokuSolver.handTiles, SudokuSolver.tileCount, cursorIndex, startX + slotX, 274);
			if (highlightedTile >= 0) {
				g.drawImage(spriteSheet.getImage(48), highlightedTile + 3, 269, 20);
				if (bubbleTimer >= 0) {
					drawBanner(g, highlightedTile - 8, 226, 240, SudokuSolver.handTiles[cursor]);
				}
			}
			if (bubbleVisible) drawBubble(g);
			drawBoard(g, false, true);
		}
	}

	/**
	 * Clamps a 32-px banner to [0, screenWidth-33]. For x = 220 on a 240-wide screen, 252 >= 240,
	 * so x becomes 207. The glyph is then cut from 15x20 digit cells, using rank*15 - 15 and
	 * group*20.
	 */
	private void drawBanner(Graphics g, int x, int y, int screenWidth, int card) {
		if (!hintsEnabled)
			return;
		if (x < 0) {
			x = 0;
		}
		if (x + 32 >= screenWidth) {
			x = screenWidth - 32 - 1;
		}
		g.drawImage(spriteSheet.getImage(94), x, y, 20);
		GameScreen.drawClipped(digitFont, x + 8, y + 14, (card & 0xF) * 15 - 15, (card >> 4) * 20, 15, 20);
	}

	/**
	 * Keys are read twice. -7, -6 and * are handled unrotated and on any turn; after that, only
	 * the local turn continues, with the key rotated in the landscape layout.
	 */
	public final void handleKey() {
		int i = GameCanvas.lastKey;
		switch (i) {
		case -7:
			if (screen.mode == 2)
				screen.scenes.enter(2, false, false);
			break;
		case -6:
			GameScreen.requestScreen(29);
			break;
		case 42:
			toggleMirror();
			break;
		}
		if (SudokuSolver.turn != 1) {
			return;
		}

		i = GameCanvas.lastKey;
		if (mirrored) {
			i = GameScreen.rotateKey(i);
		}
		switch (i) {
		// Confirm discards either the drawn tile (cursor == tileCount) or a hand tile. In the
		// second case the drawn tile is merged into its group's bits and handTiles is rebuilt, so
		// the cursor index stays valid.
		case -5:
		case 53:
			if (currentPlayer.ready) {
				return;
			}

			if (SudokuSolver.current == 0) {
				return;
			}

			if (cursor == (SudokuSolver.tileCount)) {
				currentPlayer.pending = SudokuSolver.current;
			} else {
				currentPlayer.pending = SudokuSolver.handTiles[cursor];
				currentPlayer.bits[(currentPlayer.pending >> 4)] = SudokuSolver.removeTile(currentPlayer.bits[(currentPlayer.pending >> 4)],
						currentPlayer.pending);
				if (SudokuSolver.current > 0) {
					currentPlayer.bits[SudokuSolver.currentHigh] = SudokuSolver.addTile(currentPlayer.bits[SudokuSolver.currentHigh],
							SudokuSolver.current);
				}

				SudokuSolver.collectTiles(currentPlayer.bits);
			}
			// A negative timer means key 0 asked to declare ready. The check runs on the hand left
			// after this discard: if isWaiting holds, the seat becomes ready with a 10-frame badge
			// delay, otherwise the request is dropped by setting the timer to 0.
			if (currentPlayer.timer < 0) {
				if (SudokuSolver.isWaiting(currentPlayer.bits, currentPlayer.meldCount == 0)) {
					currentPlayer.ready = true;
					currentPlayer.timer = 10;
				} else {
					currentPlayer.timer = 0;
				}
			}
			// The hand changed, so the cached waiting-tile mask is stale.
			lastCombo = -1L;

			selectCard(currentPlayer.pending);
			break;
		case -4:
		case 54:
			// The cursor range includes one extra position for the drawn tile when there is one.
			cursor = GameCanvas.wrapNext(cursor, SudokuSolver.tileCount + ((SudokuSolver.current > 0) ? 1 : 0), true);
			bubbleTimer = 10;
			GameCanvas.playOnce(GameScreen.sfxAlt);
			break;
		case -3:
		case 52:
			cursor = GameCanvas.wrapPrev(cursor, SudokuSolver.tileCount + ((SudokuSolver.current > 0) ? 1 : 0), true);
			bubbleTimer = 10;
			GameCanvas.playOnce(GameScreen.sfxAlt);
			break;
		// The first press arms the ready check for the next discard; once the seat is ready, the
		// same key opens screen 42.
		case 48:
			if (!currentPlayer.ready) {
				currentPlayer.timer = -1;
				break;
			}
			GameScreen.requestScreen(42);
			break;
		case 49:
			GameScreen.requestScreen(41);
			break;
		case 51:
			if (currentPlayer.ready) {
				return;
			}
			if (SudokuSolver.current > 0) {
				currentPlayer.pending = SudokuSolver.current;
				if (currentPlayer.timer < 0) {
					if (SudokuSolver.isWaiting(currentPlayer.bits, currentPlayer.meldCount == 0)) {
						currentPlayer.ready = true;
						currentPlayer.timer = 10;
					} else {
						currentPlayer.timer = 0;
					}
				}
				lastCombo = -1L;
				selectCard(currentPlayer.pending);
			}
			break;
		case 55:
			GameScreen.requestScreen(40);
			break;
		case 35:
			if (screen.mode == 2) {
				if (screen.charms <= 0) {
					screen.showMessage("本局已经使用了3次千术道具了", 32, 0);
					return;
				}
				// usableItems is a bit set that depends on whether the seat is ready and whether
				// it holds a drawn tile.
				screen.usableItems = currentPlayer.ready ? (SudokuSolver.current > 0 ? 7 + 32 + 64 : 1 + 64) : (SudokuSolver.current > 0 ? 7 + 16 + 32 + 64 : 1 + 64);
				GameScreen.requestScreen(48);
			}
			break;
		case 56:
			// The drawn tile is added temporarily so that both four-tile checks see the full hand,
			// and it is removed again right after.
			if (SudokuSolver.current > 0) {
				currentPlayer.bits[SudokuSolver.currentHigh] = SudokuSolver.addTile(currentPlayer.bits[SudokuSolver.currentHigh], SudokuSolver.current);
			}

			int i14 = SudokuSolver.addedKongMask(currentPlayer, SudokuSolver.current);
			comboMask = SudokuSolver.kongMask(currentPlayer);

			if (SudokuSolver.current > 0) {
				currentPlayer.bits[SudokuSolver.currentHigh] = SudokuSolver.removeTile(currentPlayer.bits[SudokuSolver.currentHigh], SudokuSolver.current);
			}
			int i15 = 0;
			// Bit n of i14 picks melds[n]. Shifting a long by melds[n] uses only its low 6 bits,
			// so a meld 0x223 sets bit 0x23 = 35, and comboMask ends up indexed by tile code.
			while (i14 > 0) {
				if ((i14 & 1) == 1) {
					comboMask |= 1L << currentPlayer.melds[i15];
				}
				i14 >>= 1;
				i15++;
			}
			if (comboMask > 0L) {
				actionFlags = 4;
				selectedCard = -1;
				// Several candidates open the choice screen 37; a single one is played at once
				// using its tile code.
				if (SudokuSolver.countBits(comboMask) > 1) {
					GameScreen.requestScreen(37);
				} else {
					playCard(currentPlayer, SudokuSolver.highestBit(comboMask), 4);
					return;
				}
			}
			break;
		default:
			// A ready seat does not choose: the slot animation runs to 10, then the drawn tile is
			// discarded automatically. Restarting at -20 rather than -1 makes tick wait 25 steps
			// instead of 6 before the next draw.
			if (currentPlayer.ready) {
				selectedSlot += 1;
				if (10 <= selectedSlot) {
					selectedSlot = screen.winScore < 0 ? -1 : -20;
					if (SudokuSolver.current > 0) {
						currentPlayer.pending = SudokuSolver.current;
						selectCard(SudokuSolver.current);
					}
				}
			} else {
				if (SudokuSolver.current == 0) {
					return;
				}

				// Computed once per drawn tile, with that tile briefly merged in, so the HUD can
				// show whether the hand is waiting.
				if (lastCombo < 0L) {
					if (SudokuSolver.current > 0) {
						currentPlayer.bits[SudokuSolver.currentHigh] = SudokuSolver.addTile(currentPlayer.bits[SudokuSolver.currentHigh], SudokuSolver.current);
					}
					lastCombo = SudokuSolver.waitingTiles(currentPlayer.bits, currentPlayer.meldCount == 0);
					if (SudokuSolver.current > 0) {
						currentPlayer.bits[SudokuSolver.currentHigh] = SudokuSolver.removeTile(currentPlayer.bits[SudokuSolver.currentHigh],
								SudokuSolver.current);
					}
				}
			}
			break;
		}
	}

	public final void updateLanes(boolean isLeft) {
		players[0].advance(isLeft);
		players[3].advance(isLeft);
		players[2].advance(isLeft);
	}

	/**
	 * When no tile is held (current == 0), it draws one for the turn seat and checks for an
	 * immediate win; otherwise it paces chatter on the local turn or lets an AI seat decide.
	 */
	public final void tick() {
		int i;
		if (SudokuSolver.current == 0) {
			cursor = 0;
			players[SudokuSolver.turn].pending = -1;
			// A ready local seat holds the draw until the slot animation reaches 5.
			if (SudokuSolver.turn == 1 && currentPlayer.ready && selectedSlot < 5) {
				return;
			}
			SudokuSolver.nextTile((byte) -1);
			cursor = SudokuSolver.tileCount;
			moveTimer = 0;
			// Flag 31 (7+8+16) is the win-check mode used wherever a complete hand is tested. A
			// win on one's own drawn tile is scored with mode 2; a win on another seat's tile uses
			// mode 1.
			SudokuSolver.findHandType(players[SudokuSolver.turn].bits, SudokuSolver.current, 7 + 8 + 16);
			if (SudokuSolver.handType != 0) {
				if (SudokuSolver.turn != 1) {
					SudokuSolver.winner = SudokuSolver.turn;
					SudokuSolver.evaluateHand(players[SudokuSolver.winner], SudokuSolver.current, 2 | SudokuSolver.flagBits);
					startMove(SudokuSolver.current, 0, SudokuSolver.turn, SudokuSolver.turn);
				} else {
					actionFlags = 8;
					selectedCard = SudokuSolver.current;
					GameScreen.requestScreen(34);
				}
			}
		} else {
			moveTimer++;
			if (SudokuSolver.turn == 1) {
				if ((moveTimer & 15) == 0) {
					// Picks 0..7 at random and acts only on 0, 2 or 3, so each 16-tick (or
					// 32-tick) step has a 3-in-8 chance of a reaction.
					i = GameCanvas.randomInt() & 7;
					if (i != 1 && i < 4) {
						players[i].selectGroup((byte) 2);
					}
				}
				if ((moveTimer & 31) == 0) {
					i = GameCanvas.randomInt() & 7;
					if (i != 1 && i < 4) {
						players[i].selectGroup((byte) 3);
						pickRandomCard((byte) 3, i);
					}
				}
			} else {
				if (moveTimer > 3) {
					// chooseMove returns a tile to discard, or -1 when the seat makes a self call
					// instead, which it leaves in SearchState.pendingMove.
					players[SudokuSolver.turn].pending = SearchState.chooseMove(players[SudokuSolver.turn], SudokuSolver.current, 2);
					if (players[SudokuSolver.turn].pending == -1) {
						startMove(SudokuSolver.current, SearchState.pendingMove, SudokuSolver.turn, SudokuSolver.turn);
					} else {
						selectCard(players[SudokuSolver.turn].pending);
					}
				}
			}
		}
	}

	/**
	 * Starts the discard of card: it clears flag bit 4 (set after a four-tile meld), clears
	 * selectedSlot, may show a remark from the discarding seat, and requests screen 46.
	 */
	private void selectCard(byte card) {
		SudokuSolver.flagBits &= ~0x4;
		pendingCard = card;
		selectedSlot = -1;

		int i = -1;
		byte b = card;
		byte[] list = listData;
		int j = GameCanvas.randomInt();
		int k = 0;
		// each matching entry is taken with a one-bit coin flip
		while (true) {
			// When the list has no accepted match, k ends at -1 and no remark is shown.
			if (k >= listLength) {
				k = -1;
				break;
			}
			if (list[k] == b && (j & 0x1) == 0) {
				break;
			}

			k++;
			j >>= 1;
		}
		i = k;

		if (i >= 0) {
			// The bubble belongs to the turn seat; showBubble refuses style 1, so the local seat
			// never speaks.
			showBubble(chatLines.getLine((i + 40)), SudokuSolver.turn, false);
		}
		GameScreen.requestScreen(46);
	}

	/**
	 * Claim poller for the last discard, called once per frame. It stops at the first claim or
	 * prompt (i = 1) and otherwise passes the turn to the next seat. Because each queue is
	 * decremented before a prompt is shown, the next call continues from the following seat.
	 */
	final void updateAndDraw(Graphics g) {
		updateLanes(false);
		drawScene(g);
		int i = 0;
		for (;;) {
			if (pendingLeft >= 1) {
				// Offsets 3, 2 and 1 visit seats turn-1, turn-2 and turn-3, the next seats in turn
				// order; for turn 2 that is seats 1, 0 and 3. Wins are checked first for all of
				// them.
				int i4 = (SudokuSolver.turn + pendingLeft) & 3;
				if ((i4 != 1)) {
					SudokuSolver.findHandType(players[i4].bits, lastCard, 7 + 8 + 16);
					if (SudokuSolver.handType != 0) {
						SudokuSolver.winner = i4;
						SudokuSolver.evaluateHand(players[SudokuSolver.winner], lastCard, 1 | SudokuSolver.flagBits);
						startMove(lastCard, 0, SudokuSolver.turn, i4);
						i = 1;
						break;
					}
				} else {
					if ((actionFlags & 8) == 8) {
						pendingLeft--;
						selectedCard = lastCard;
						GameScreen.requestScreen(34);
						i = 1;
						break;
					}
				}
				pendingLeft--;
				continue;
			}

			for (;;) {
				if (pendingRight >= 1) {
					// Second pass, for pair- and triple-based calls by seats that are neither
					// ready nor done. The local seat is prompted only when bit 2 or 4 is set.
					int i3 = (SudokuSolver.turn + pendingRight) & 3;
					if (!players[i3].ready && (!players[i3].done)) {
						if ((i3 == 1)) {
							if ((actionFlags & (2 + 4)) > 0) {
								pendingRight--;
								selectedCard = lastCard;
								GameScreen.requestScreen(34);
								i = 1;
								break;
							}
						} else {
							byte b;
							if ((b = SearchState.chooseMove(players[i3], lastCard, 32 + 1)) != -1
									|| SearchState.pendingMove > 0) {
								players[i3].pending = b;
								startMove(lastCard, SearchState.pendingMove, SudokuSolver.turn, i3);
								// Marks the claimed discard's log entry with the claiming seat in
								// bits 4..5 and bit 64, so drawDeal shows it highlighted.
								SudokuSolver.spare[SudokuSolver.reserved - 1] |= i3 << 4;
								SudokuSolver.spare[SudokuSolver.reserved - 1] |= 64;

								i = 1;
								break;
							}
						}
					}
					pendingRight--;
					continue;
				}

				if (pendingUp) {

					// Runs may come only from seat turn-1, the seat that plays next. AI seats are
					// asked with flag 49 (32+16+1) instead of 33.
					int i2 = SudokuSolver.turn - 1 & 3;
					if (!players[i2].ready && (!players[i2].done)) {
						if ((i2 == 1)) {
							if ((actionFlags & 1) == 1) {
								pendingUp = false;
								selectedCard = lastCard;
								GameScreen.requestScreen(34);
								i = 1;
								break;
							}
						} else {
							byte b;
							if ((b = SearchState.chooseMove(players[i2], lastCard, 32 + 16 + 1)) != -1) {
								players[i2].pending = b;
								startMove(lastCard, SearchState.pendingMove, SudokuSolver.turn, i2);
								SudokuSolver.spare[SudokuSolver.reserved - 1] |= i2 << 4;
								SudokuSolver.spare[SudokuSolver.reserved - 1] |= 64;

								i = 1;
								break;
							}
						}
					}
				}

				i = 0;
				break;
			}
			break;
		}
		if (i != 0) {
			return;
		}
		// No one claimed, so play moves to the next seat.
		SudokuSolver.turn = (--SudokuSolver.turn & 3);
		enterLane(SudokuSolver.turn);
	}

	/**
	 * Gives the turn to seat i with no drawn tile, so the next tick draws one. Once readPos has
	 * passed writePos, the round ends with winner -1 on screen 38 instead.
	 */
	private void enterLane(int i) {
		SudokuSolver.turn = i;
		SudokuSolver.current = 0;
		if (SudokuSolver.turn == 1) {
			bubbleTimer = 10;
		}
		if (SudokuSolver.readPos > SudokuSolver.writePos) {
			SudokuSolver.winner = -1;
			GameScreen.requestScreen(38);
		} else {
			GameScreen.requestScreen(32);
		}
	}

	/**
	 * Applies a call to player's bits and melds and starts its animation. kind 1 forms a run with
	 * lastCard, kind 2 a three-tile meld from lastCard, and kind 4 a four-tile meld from the
	 * player's own tiles or from lastCard. Setting current to -1 means the claimant holds no drawn
	 * tile but must still discard.
	 */
	private void playCard(SearchState player, int cardCode, int kind) {
		int group = cardCode >> 4;
		int rank = cardCode & 0xF;
		int lastGroup = lastCard >> 4;
		int lastRank = lastCard & 0xF;
		SudokuSolver.handType = 0;
		switch (kind) {
		case 1:
			player.bits[lastGroup] = SudokuSolver.addTile(player.bits[lastGroup], lastRank);
			// 273 is one bit in each of three consecutive 4-bit rank fields. For rank 3, 273L <<
			// 12 takes one tile each of ranks 3, 4 and 5, which includes lastCard, added just
			// before.
			player.bits[lastGroup] = SudokuSolver.removeTiles(player.bits[lastGroup], 273L << (rank << 2));
			player.meldCount += 1;
			// A run meld stores its lowest rank; the group comes from lastCard.
			player.melds[player.meldCount] = 256 | lastGroup << 4 | rank;
			SudokuSolver.spare[SudokuSolver.reserved - 1] |= 16;
			SudokuSolver.spare[SudokuSolver.reserved - 1] |= 64;

			startMove(lastCard, player.melds[player.meldCount], SudokuSolver.turn, player.player);
			SudokuSolver.current = -1;
			break;
		case 2:
			player.bits[lastGroup] = SudokuSolver.removeTiles(player.bits[lastGroup], 3L << (lastRank << 2));
			player.meldCount += 1;
			player.melds[player.meldCount] = 512 | lastCard;
			SudokuSolver.spare[SudokuSolver.reserved - 1] |= 16;
			SudokuSolver.spare[SudokuSolver.reserved - 1] |= 64;
			startMove(lastCard, player.melds[player.meldCount], SudokuSolver.turn, player.player);
			SudokuSolver.current = -1;
			break;
		case 4:
			if (player.player == SudokuSolver.turn) {
				if (SudokuSolver.current > 0) {
					player.bits[SudokuSolver.currentHigh] = SudokuSolver.addTile(player.bits[SudokuSolver.currentHigh], SudokuSolver.currentLow);
					SudokuSolver.current = -1;
				}
				// l2 covers the tile's whole 4-bit count field. If the field is not full, the
				// player is upgrading an existing 512 meld of that tile to 768 by moving one tile
				// in; if it is full, all four leave the hand as a new 2816 meld.
				long l2 = 15L << (rank << 2);
				if ((player.bits[group] & l2) != l2) {
					player.bits[group] = SudokuSolver.removeTiles(player.bits[group], 1L << (rank << 2));
					int i = 512 | cardCode;

					for (int j = 1; j <= player.meldCount; ++j) {
						if (player.melds[j] != i) {
							continue;
						}
						player.melds[j] = (768 | cardCode);
						startMove(cardCode, player.melds[j], player.player, player.player);
						break;
					}
				} else {
					player.bits[group] = SudokuSolver.removeTiles(player.bits[group], l2);
					player.meldCount += 1;
					player.melds[player.meldCount] = (2816 | cardCode);
					startMove(cardCode, player.melds[player.meldCount], player.player, player.player);
				}
			} else {
				// Three matching tiles plus another seat's discard make an open four-tile meld.
				player.bits[lastGroup] = SudokuSolver.removeTiles(player.bits[lastGroup], 7L << (lastRank << 2));
				player.meldCount += 1;
				player.melds[player.meldCount] = (768 | lastCard);
				SudokuSolver.spare[SudokuSolver.reserved - 1] |= 16;
				SudokuSolver.spare[SudokuSolver.reserved - 1] |= 64;

				startMove(lastCard, player.melds[player.meldCount], SudokuSolver.turn, player.player);
				SudokuSolver.current = -1;
			}
			SudokuSolver.forward = false;
			break;
		default:
			break;
		}
		// The local hand array and cursor are rebuilt because bits changed.
		if (player.player == 1) {
			cursor = 0;
			SudokuSolver.collectTiles(player.bits);
		}
	}

	/**
	 * Animates a discard for four frames, then records it. The banner position comes from per-seat
	 * signed bytes in packed constants. subStep has to be reset before screen 46 starts.
	 */
	final void drawDiscard(Graphics g) {
		drawScene(g);
		if (mirrored) {
			drawBanner(g, 144 + (byte) (8650875 >>> (SudokuSolver.turn << 3)), (byte) (-167300345 >>> (SudokuSolver.turn << 3)) + 108, 320, pendingCard);
		} else {
			drawBanner(g, 104 + (byte) (11272275 >>> (SudokuSolver.turn << 3)), (byte) (-166768625 >>> (SudokuSolver.turn << 3)) + 160, 240, pendingCard);
		}
		if (++GameScreen.subStep > 3) {
			GameCanvas.playOnce(GameScreen.sfxDiscard);
			players[SudokuSolver.turn].pending = pendingCard;
			if (SudokuSolver.turn != 1) {
				// work out which calls the local player may make on this discard
				int relativeSeat = (1 - SudokuSolver.turn & 3) << 4;
				actionFlags = 0;
				SudokuSolver.findHandType(currentPlayer.bits, pendingCard, 31);
				if (SudokuSolver.handType != 0) {
					actionFlags |= 8;
				}
				if (!currentPlayer.ready) {
					int group = pendingCard >> 4;
					int rank = pendingCard & 0xF;
					// Turn 2 gives (1-2)&3 = 3, so 48. Runs are offered only on discards from seat
					// 2, the seat just before the local seat in turn order, and only in groups
					// 0..2.
					if (relativeSeat == 48) {
						if (group < 3) {
							legalMask = SudokuSolver.runMask(currentPlayer.bits[group], rank);
							if (legalMask > 0) {
								actionFlags |= 1;
							}
						}
					}
					// Two tiles of that rank fill the low two bits of its count field; three tiles
					// fill three bits.
					long pairMask = 3L << (rank << 2);
					if ((currentPlayer.bits[group] & pairMask) == pairMask) {
						actionFlags |= 2;
					}
					long tripleMask = 7L << (rank << 2);
					if ((currentPlayer.bits[group] & tripleMask) == tripleMask) {
						actionFlags |= 4;
					}
				}
			}
			lastCard = pendingCard;
			// Appends to the discard log: the tile, the seat in the low nibble, and a count of
			// tiles recorded as played.
			SudokuSolver.deckUsed[SudokuSolver.reserved] = lastCard;
			SudokuSolver.spare[SudokuSolver.reserved] = (byte) SudokuSolver.turn;
			SudokuSolver.reserved++;
			SudokuSolver.playedBits[lastCard >> 4] = SudokuSolver.addTile(SudokuSolver.playedBits[lastCard >> 4], lastCard);
			pendingLeft = 3;
			pendingRight = 3;
			pendingUp = true;
			// With the tile supply used up, only win claims remain: the call queues are cleared
			// and every option bit except 8 is dropped.
			if (SudokuSolver.readPos > SudokuSolver.writePos) {
				pendingRight = 0;
				pendingUp = false;
				actionFlags &= 8;
			}
			GameScreen.requestScreen(35);
		}
	}

	/**
	 * moveStyle comes from the meld kind bits: 256 gives 0, 512 gives 1, and both 768 and 2816
	 * give 2 (0x300 gives 3, minus 1). A win (move 0) gives 4 when the winner took its own drawn
	 * tile and 3 otherwise; the style also indexes the sound arrays.
	 */
	final void startMove(int card, int move, int from, int to) {
		moveFrom = card;
		moveCard = move;
		moveSrcSide = from;
		moveDstSide = to;
		moveStyle = 3;
		if (moveCard > 0) {
			moveStyle = ((moveCard & 0x300) >> 8) - 1 & 3;
		} else {
			moveStyle = from == to ? 4 : 3;
		}
		GameCanvas.playOnce((to == 1 ? GameScreen.sfxSelfCall : GameScreen.sfxOtherCall)[moveStyle]);
		players[to].selectGroup((byte) 4);
		GameScreen.requestScreen(39);
	}

	/**
	 * Three phases keyed by frameTick. Phase 0 shows the announcement sprite, phase 1 shows the
	 * tiles and waits for a key or 10 frames, and phase 2 waits out subStep before resolving the
	 * call.
	 */
	final void drawMoveAnimation(Graphics g) {
		updateLanes(false);
		drawScene(g);
		switch (GameScreen.frameTick) {
		case 0: {
			int x;
			int y;
			if (mirrored) {
				x = (byte) (8978551 >>> (moveDstSide << 3)) + 160;
				y = (byte) (-66243827 >>> (moveDstSide << 3)) + 108;
			} else {
				x = (byte) (11599951 >>> (moveDstSide << 3)) + 120;
				y = (byte) (SeatTable.callOffsetY >>> (moveDstSide << 3)) + 160;
			}
			int frame;
			if (GameScreen.subStep < 4) {
				// Frames 34..37 play for subStep 0..3, then the style sprite; a self-drawn win
				// (style 4) reuses sprite 33.
				frame = 34 + GameScreen.subStep;
			} else {
				frame = 30 + (moveStyle == 4 ? 3 : moveStyle);
			}
			g.drawImage(spriteSheet.getImage(frame), x, y, 3);
			if (++GameScreen.subStep > 10) {
				GameScreen.frameTick = 1;
				GameScreen.subStep = 0;
				return;
			}
			break;
		}
		case 1: {
			int x;
			int y;
			if (mirrored) {
				x = (byte) (8978551 >>> (moveDstSide << 3)) + 160;
				y = (byte) (-66243827 >>> (moveDstSide << 3)) + 108;
			} else {
				x = (byte) (11599951 >>> (moveDstSide << 3)) + 120;
				y = (byte) (SeatTable.callOffsetY >>> (moveDstSide << 3)) + 160;
			}
			int cardX = x - 30;
			int cardY = y + 6;
			g.drawImage(spriteSheet.getImage(53), x, y, 17);
			g.drawImage(spriteSheet.getImage(52), x, y + (GameScreen.subStep & 3) + 37, 17);
			SudokuSolver.setTileSheet(digitFont, 15, 20);
			SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);
			switch (moveStyle) {
			case 0:
				SudokuSolver.drawMeld(g, moveCard, cardX, cardY, false, false);
				// The claimed tile is drawn highlighted at its place in the run: a run from rank 3
				// claiming rank 5 puts it 40 px right.
				SudokuSolver.drawTile(moveFrom, cardX + ((moveFrom & 0xF) - (moveCard & 0xF)) * 20, cardY, true);
				break;
			case 3:
			case 4:
				SudokuSolver.drawTile(moveFrom, cardX + 20, cardY, false);
				break;
			default:
				SudokuSolver.drawMeld(g, moveCard, cardX, cardY, false, false);
				break;
			}
			GameScreen.drawSoftKey(spriteSheet, 0);
			int key = GameCanvas.lastKey;
			// After 10 frames, a confirm key is simulated so the animation never stalls.
			if (++GameScreen.subStep > 10) {
				key = -5;
			}
			switch (key) {
			case -7:
			case -6:
			case -5:
			case 53: {
				boolean spoke = false;
				if (moveCard > 0) {
					if (moveSrcSide != moveDstSide) {
						// The seat whose tile was taken loses its shown discard and may comment.
						// The 20-frame pause instead of 3 leaves time to read a bubble.
						spoke = pickRandomCard((byte) 0, moveSrcSide);
						players[moveSrcSide].pending = -1;
						players[moveSrcSide].selectGroup((byte) 5);
					}
					if (moveDstSide == 1) {
						players[moveDstSide].pending = -1;
					}
				} else {
					players[moveDstSide].pending = -1;
					spoke = pickRandomCard((byte) 2, moveDstSide);
					if (moveSrcSide != moveDstSide) {
						players[moveSrcSide].pending = -1;
						players[moveSrcSide].selectGroup((byte) 5);
					}
				}
				GameScreen.frameTick = 2;
				GameScreen.subStep = spoke ? 20 : 3;
				break;
			}
			default:
				break;
			}
			return;
		}
		case 2: {
			if (--GameScreen.subStep > 1) {
				return;
			}
			switch (moveStyle) {
			// After a four-tile meld, current is cleared so the claimant draws a replacement tile
			// through enterLane. When the turn seat upgraded its own meld, each other seat,
			// starting from turn+3, may first win on the added tile.
			case 2:
				SudokuSolver.flagBits |= 4;
				SudokuSolver.current = 0;
				bubbleTimer = 10;
				if (SudokuSolver.turn == moveDstSide && (moveCard & 0xF00) == 768) {
					for (int i = 3; i >= 1; i--) {
						int seat = SudokuSolver.turn + i & 3;
						SudokuSolver.findHandType(players[seat].bits, moveFrom, 31);
						if (SudokuSolver.handType == 0) {
							continue;
						}
						if (seat == 1) {
							actionFlags = 8;
							selectedCard = moveFrom;
							GameScreen.requestScreen(34);
						} else {
							SudokuSolver.winner = seat;
							SudokuSolver.evaluateHand(players[SudokuSolver.winner], moveFrom, 1 | SudokuSolver.flagBits);
							startMove(moveFrom, 0, SudokuSolver.turn, seat);
						}
						return;
					}
				}
				enterLane(moveDstSide);
				return;
			case 3:
			case 4:
				for (int i = 0; i < 4; i++) {
					if (i != 1) {
						players[i].selectGroup(SudokuSolver.winner == i ? (byte) 4 : (byte) 5);
					}
				}
				GameScreen.requestScreen(43);
				return;
			default:
				// Runs and three-tile calls hand the turn to the claimant: an AI seat discards the
				// tile chosen in chooseMove, and the local seat picks one on screen 32.
				if ((SudokuSolver.turn = moveDstSide) != 1) {
					selectCard(players[SudokuSolver.turn].pending);
					return;
				}
				bubbleTimer = 10;
				GameScreen.requestScreen(32);
				return;
			}
		}
		default:
			break;
		}
	}

	/**
	 * Shows the claim prompt: the tile and four option icons. Each icon whose actionFlags bit is
	 * set cycles through frames 0..2; the others stay on frame 0. Positions and source columns
	 * come from packed per-icon constants.
	 */
	final void drawActionPrompt(Graphics g) {
		drawScene(g);
		GameScreen.drawSoftKey(spriteSheet, 2);
		GameScreen.subStep = ++GameScreen.subStep % 3;
		if (mirrored) {
			g.drawImage(spriteSheet.getImage(54), 160, 94, 17);
			if (selectedCard > 0) {
				GameScreen.drawClipped(digitFont, 153, 137, (selectedCard & 0xF) * 15 - 15, (selectedCard >> 4) * 20, 15, 20);
			}
			for (int i = 0; i < 4; i++) {
				GameScreen.drawClipped(spriteSheet.getImage(55), 110 + (774789635 >> (i << 3) & 0xFF), 94 + (72953390 >> (i << 3) & 0xFF),
						(8496 >> (i << 2) & 0xF) << 3, ((actionFlags & 1 << i) == 0 ? 0 : GameScreen.subStep) << 3, 8, 8);
			}
			return;
		}
		g.drawImage(spriteSheet.getImage(54), 120, 174, 17);
		if (selectedCard > 0) {
			GameScreen.drawClipped(digitFont, 113, 217, (selectedCard & 0xF) * 15 - 15, (selectedCard >> 4) * 20, 15, 20);
		}
		for (int i = 0; i < 4; i++) {
			GameScreen.drawClipped(spriteSheet.getImage(55), 70 + (774789635 >> (i << 3) & 0xFF), 174 + (72953390 >> (i << 3) & 0xFF),
					(801 >> (i << 2) & 0xF) << 3, ((actionFlags & 1 << i) == 0 ? 0 : GameScreen.subStep) << 3, 8, 8);
		}
	}

	/**
	 * Keys for the claim prompt, rotated in landscape.
	 */
	final void handleSoftKeys() {
		int i1 = GameCanvas.lastKey;
		if (mirrored) {

			i1 = GameScreen.rotateKey(i1);
		}
		switch (i1) {
		case -6:
			actionFlags = 0;
			if (1 != SudokuSolver.turn) {
				// A pending discard means the prompt interrupted claim polling, so screen 35
				// resumes it.
				if (players[SudokuSolver.turn].pending > 0) {
					GameScreen.requestScreen(35);
					break;
				}
				// Otherwise the prompt followed a four-tile upgrade, and the other AI seats are
				// checked for a win on moveFrom in turn order.
				for (int i2 = 3; i2 >= 1; i2--) {
					int i3 = (SudokuSolver.turn + i2) & 3;
					if (i3 != 1) {
						SudokuSolver.findHandType(players[i3].bits, moveFrom, 7 + 8 + 16);
						if (SudokuSolver.handType != 0) {
							SudokuSolver.winner = i3;
							SudokuSolver.evaluateHand(players[SudokuSolver.winner], moveFrom, 1 | SudokuSolver.flagBits);
							startMove(moveFrom, 0, SudokuSolver.turn, i3);
							break;
						}
						GameScreen.requestScreen(32);
					}
				}
				break;
			}
			// The local seat passed on its own turn: it either still has to pick a discard (screen
			// 32) or continues the discard it already chose.
			if (currentPlayer.pending == -1) {
				GameScreen.requestScreen(32);
				break;
			}
			selectCard(currentPlayer.pending);
			break;
		case -4:
		case 54:
			if ((actionFlags & 2) > 0) {
				playCard(currentPlayer, 0, 2);
			}
			break;
		case -3:
		case 52:
			if ((actionFlags & 1) > 0) {
				if (SudokuSolver.countBits(legalMask) > 1) {
					GameScreen.requestScreen(36);
				} else {
					playCard(currentPlayer, SudokuSolver.highestBit(legalMask), 1);
					break;
				}
			}
			break;
		case -2:
		case 56:
			if ((actionFlags & 4) > 0) {
				if (1 != SudokuSolver.turn) {
					playCard(currentPlayer, 0, 4);
				} else {
					if (SudokuSolver.countBits(comboMask) > 1) {
						GameScreen.requestScreen(37);
					} else {
						playCard(currentPlayer, SudokuSolver.highestBit(comboMask), 4);
					}
				}
			}
			break;
		case -1:
		case 50:
			if ((actionFlags & 8) > 0) {
				SudokuSolver.winner = 1;
				SudokuSolver.findHandType(currentPlayer.bits, selectedCard, 7 + 8 + 16);
				SudokuSolver.evaluateHand(currentPlayer, selectedCard, SudokuSolver.turn == 1
						? 2 | SudokuSolver.flagBits : 1 | SudokuSolver.flagBits);
				startMove(selectedCard, 0, SudokuSolver.turn, 1);
			}
			break;
		case 49:
			GameScreen.requestScreen(41);
			break;
		case 55:
			GameScreen.requestScreen(40);
			break;
		}
	}

	/**
	 * style is the speaking seat's index. Unless force is set, a bubble is refused while another
	 * is visible or when tickCounter <= randomRange(-1, 0). Texts under 7 characters get a width
	 * of at least 83 px; longer ones get 157. A text of exactly 7 characters is 157 wide but not
	 * raised, because it still fits on one line.
	 */
	public final boolean showBubble(String text, int style, boolean force) {
		if (style == 1)
			return false;
		if (!force) {
			if (bubbleVisible) {
				return false;
			}
			if (tickCounter <= GameCanvas.randomRange(-1, 0)) {
				return false;
			}
		}
		bubbleWidth = (text.length() < 7) ? Math.max(83, 10 + (GameCanvas.font.stringWidth(text))) : 157;
		bubbleText = text;
		bubbleStyle = style;
		bubbleAge = 0;
		bubbleVisible = true;
		if (mirrored) {
			switch (style) {
			case 0:
				bubbleAnchorX = 272;
				bubbleAnchorY = 102;
				bubbleX = 272 - bubbleWidth + 1;
				bubbleY = (108 - 16) - ((text.length() > 7) ? 18 : 0);
				break;
			case 2:
				bubbleAnchorX = 40;
				bubbleAnchorY = 102;
				bubbleX = 40 + 8;
				bubbleY = (108 - 16) - ((text.length() > 7) ? 18 : 0);
				break;
			case 3:
				bubbleAnchorX = 156;
				bubbleAnchorY = 91;
				bubbleX = (320 / 2) - (bubbleWidth >> 1);
				bubbleY = 98;
				break;
			}
		} else {
			switch (style) {
			case 0:
				bubbleAnchorX = 202;
				bubbleAnchorY = 154;
				bubbleX = 202 - bubbleWidth + 1;
				bubbleY = (160 - 16) - ((text.length() > 7) ? 18 : 0);
				break;
			case 2:
				bubbleAnchorX = 30;
				bubbleAnchorY = 154;
				bubbleX = 30 + 8;
				bubbleY = (160 - 16) - ((text.length() > 7) ? 18 : 0);
				break;
			case 3:
				bubbleAnchorX = 116;
				bubbleAnchorY = 142;
				bubbleX = (240 / 2) - (bubbleWidth >> 1);
				bubbleY = 150;
				break;
			}
		}
		return true;
	}

	/**
	 * Picks one of ten chat lines in cardGroup and returns whether the bubble appeared; seat 1
	 * always returns false.
	 */
	private boolean pickRandomCard(byte cardGroup, int player) {
		if (player == 1) {
			return false;
		}
		if ((GameCanvas.randomInt() & 1) == 0) {
			return showBubble(chatLines.getLine(cardGroup * 10 + GameCanvas.randomRange(0, 9)), player, false);
		}
		return showBubble(chatLines.getLine(cardGroup * 10 + GameCanvas.randomRange(0, 9)), player, false);
	}

	/**
	 * Ages the bubble and hides it after 20 frames; the frame that hides it still draws it. Text
	 * wraps every 7 characters, so 15 characters make 3 lines and a 54-px body.
	 */
	private void drawBubble(Graphics g) {
		bubbleAge++;
		if (bubbleAge > 20) {
			bubbleVisible = false;
		}
		int bx = bubbleX;
		int by = bubbleY;

		int textLen = bubbleText.length();
		int lineCount = (textLen + 7 - 1) / 7;
		int bodyHeight = lineCount * 18;

		g.drawImage(spriteSheet.getImage(119), bx, by, 20);
		GameCanvas.drawImageFlipped(spriteSheet.getImage(119), bx + bubbleWidth, by, 24);
		by += 3;

		g.setColor(0);
		g.drawRect(bx, by, bubbleWidth - 1, bodyHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(bx + 1, by, bubbleWidth - 2, bodyHeight);

		GameCanvas.drawImageMirrored(spriteSheet.getImage(119), bx, by + bodyHeight, 20);
		GameCanvas.drawImage(spriteSheet.getImage(119), bx + bubbleWidth - 80, by + bodyHeight, 3);

		g.setColor(0);
		for (int i = 0; i < textLen; i += 7) {
			if (i + 7 > textLen) {
				g.drawSubstring(bubbleText, i, textLen - i, bx + 5, by, 20);
			} else {
				g.drawSubstring(bubbleText, i, 7, bx + 5, by, 20);
			}
			by += 18;
		}
		// The tail's anchor is a nibble picked per seat from a packed constant.
		GameCanvas.drawImage(spriteSheet.getImage(118), bubbleAnchorX, bubbleAnchorY, (25168 >> (bubbleStyle << 2)) & 0xF);
	}

	/**
	 * The length is a signed byte, so a value of 128 or more reads as negative and the array
	 * allocation throws.
	 */
	public final void readPayload(DataInputStream stream) throws IOException {
		listLength = stream.readByte();
		listData = new byte[listLength];
		stream.readFully(listData);
	}

	/**
	 * Dealing state machine on GameScreen.cursor: -2 shuffles, -1 resets the seats and deals, 0
	 * animates dealing, 1..3 show full hands, 4..9 pause one frame each, and 10 starts play on
	 * screen 32. The soft key at cursor 0 skips straight to 13 tiles.
	 */
	public final void drawRound(Graphics g) {
		if (GameCanvas.lastKey == -6 && GameScreen.cursor == 0) {
			GameScreen.cursor = 1;
			SudokuSolver.tileCount = 13;
		}

		if (mirrored) {
			drawRightLayout(g, true, false);
			drawBoard(g, true, true);
		} else {
			drawLeftLayout(g, true, false);
			drawBoard(g, false, true);
		}
		GameScreen.drawSoftKey(spriteSheet, 0);

		switch (GameScreen.cursor) {
		case -2:
			if (screen.mode != -1) {
				SudokuSolver.shuffleDeck();
			}
			GameScreen.cursor++;
			return;
		case -1:
			savedFlagE = 0;
			savedFlagF = 0;
			for (int k = 0; k < 4; k++) {
				players[k].bits[0] = 0L;
				players[k].bits[1] = 0L;
				players[k].bits[2] = 0L;
				players[k].bits[3] = 0L;
				// melds is 1-based with room for four melds.
				players[k].melds = new int[5];
				players[k].meldCount = 0;
				players[k].done = false;
				players[k].timer = 0;
				players[k].ready = false;
				players[k].pending = -1;

				players[k].selectGroup((byte) 0);
			}
			switch (screen.mode) {
			case 1:
				SudokuSolver.dealTiles(players, SudokuSolver.dealer, "", 1);
				break;
			case -1:
				SudokuSolver.dealTiles(players, SudokuSolver.dealer, "", -1);
				break;
			case 2:
				// In mode 2, a non-negative revealValue selects a preset text line (revealValue*4
				// + 3) for dealTiles and allows one fewer item use.
				screen.charms = (byte) ((revealValue < 0) ? 3 : 2);
				SudokuSolver.dealTiles(players, SudokuSolver.dealer, revealValue < 0 ? "" : screen.fanTexts.getLine((revealValue << 2) + 3), 1);
				break;
			}
			SudokuSolver.tileCount = 0;
			SudokuSolver.turn = SudokuSolver.dealer;
			cursor = 0;
			selectedSlot = -1;
			lastCombo = -1L;
			bubbleVisible = false;
			screen.winScore = 0;
			GameScreen.cursor++;
			return;
		case 0:
			// frameTick cycles 0..7. Each wrap to 0 deals 4 more tiles (4, 8, 12); after the third
			// wrap, frameTick > 2 sets 13 and moves on.
			GameScreen.frameTick = ++GameScreen.frameTick & 7;
			if (GameScreen.subStep < 3) {
				if (GameScreen.frameTick == 0) {
					SudokuSolver.tileCount = ++GameScreen.subStep << 2;
				}
			} else {
				if (GameScreen.frameTick > 2) {
					SudokuSolver.tileCount = 13;
					GameScreen.cursor++;
				}

			}
			break;
		case 1:
		case 2:
		case 3:
			// Cases 1..3 return early, so the partial-deal drawing below is skipped.
			SudokuSolver.collectTiles(players[1].bits);
			GameScreen.cursor++;
			if (mirrored) {
				for (int i3 = SudokuSolver.tileCount - 1; i3 >= 0; i3--) {
					GameScreen.drawClipped(tileImage, i3 * 15 + 48 - 1, 194, 0, 23, 15, 23);
					g.setClip(108, 109, 126, 13);
					g.drawImage(gridImage, 108 + (i3 << 3), 83, 20);
					g.setClip(0, 0, 320, 240);

					int i = handIndex[i3] + 11;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handOffsetX[i3], 188 - handOffsetY[i3], cardSrcX[i] & 0xFF, cardSrcY[i],
							cardSrcW[i], cardSrcH[i]);
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[i] & 0xFF, cardSrcY[i], cardSrcW[i], cardSrcH[i], 2,
							320 - handOffsetX[i3] - cardSrcW[i], 188 - handOffsetY[i3], 20);
				}
				return;
			} else {
				for (int i3 = SudokuSolver.tileCount - 1; i3 >= 0; i3--) {
					GameScreen.drawClipped(tileImage, i3 * 15, 274, 0, 23, 15, 23);
					g.setClip(70 - 2, 161, 126, 13);
					g.drawImage(gridImage, 70 - 2 + (i3 << 3), 135, 20);
					g.setClip(0, 0, 240, 320);

					int i = handIndex[i3] + 11;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handOffsetX[i3], 160 + 30 + 66 - handOffsetY[i3], cardSrcX[i] & 0xFF, cardSrcY[i],
							cardSrcW[i], cardSrcH[i]);
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[i] & 0xFF, cardSrcY[i], cardSrcW[i], cardSrcH[i], 2,
							240 - handOffsetX[i3] - cardSrcW[i], 160 + 30 + 66 - handOffsetY[i3], 20);
				}
				return;
			}
		case 10:
			GameScreen.requestScreen(32);
			break;
		default:
			GameScreen.cursor++;
			break;
		}

		// i = frameTick >> 1 counts seats in this pass that have already taken their 4 tiles. With
		// dealer 0 and frameTick 5, i = 2, so seats 0 and 1 show +4, capped at 13.
		int i = GameScreen.frameTick >> 1;
		int[] counts = new int[4];
		for (int i1 = 0; i1 < 4; i1++) {
			counts[i1] = SudokuSolver.tileCount;
			if (i > (i1 - SudokuSolver.dealer & 3)) {
				counts[i1] += (4);
				if (counts[i1] > 13) {
					counts[i1] = 13;
				}
			}
		}
		if (mirrored) {
			SudokuSolver.setTileSheet(fontImage, 12, 14);
			SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 9);

			SudokuSolver.drawTiles(SudokuSolver.handTiles, counts[1], -1, 48 - 1, 194);

			for (int j = 12; j >= 0; j--) {
				if (counts[3] > j) {
					g.setClip(108, 109, 126, 13);
					g.drawImage(gridImage, 108 + (j << 3), 109, 20);
					g.setClip(0, 0, 320, 240);
				}

				if (counts[2] > j) {
					int k = handFront[j] + 37;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handX[j], 188 - handY[j], cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k],
							cardSrcH[k]);
				}
				if (counts[0] > j) {
					int k = handFront[j] + 37;
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
							320 - handX[j] - cardSrcW[k], 188 - handY[j], 20);
				}
			}
			if (GameScreen.cursor == 0) {
				if (GameScreen.subStep >= 3)
					g.drawImage(spriteSheet.getImage(49), 120, 143, 17);
				else {
					// The remaining pile pieces shrink as frameTick advances; on odd frames one
					// piece is drawn near the seat being served.
					for (int j = GameScreen.frameTick + 1 >> 1; j < 4; j++) {
						g.drawImage(spriteSheet.getImage(49), 100 + j * 30, 143, 20);
					}
					if ((GameScreen.frameTick & 0x1) == 1) {
						int j = SudokuSolver.dealer + i & 3;
						g.drawImage(spriteSheet.getImage(49), 120 + (byte) (8585340 >>> (j << 3)),
								108 + (byte) (-132690665 >>> (j << 3)), 17);
					}
				}
			}
		} else {
			SudokuSolver.setTileSheet(fontImage, 12, 14);
			SudokuSolver.setHintSheet(counterImage, 16, 25, 15, 2, 9);

			SudokuSolver.drawTiles(SudokuSolver.handTiles, counts[1], -1, 0, 274);

			for (int j = 12; j >= 0; j--) {
				if (counts[3] > j) {
					g.setClip(70 - 2, 161, 126, 13);
					g.drawImage(gridImage, 70 - 2 + (j << 3), 160 + 1, 20);
					g.setClip(0, 0, 240, 320);
				}

				if (counts[2] > j) {
					int k = handFront[j] + 37;
					GameScreen.drawClipped(spriteSheet.getImage(2), 0 + handX[j], 160 + 30 + 66 - handY[j], cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k],
							cardSrcH[k]);
				}
				if (counts[0] > j) {
					int k = handFront[j] + 37;
					GameCanvas.graphics.drawRegion(spriteSheet.getImage(2), cardSrcX[k] & 0xFF, cardSrcY[k], cardSrcW[k], cardSrcH[k], 2,
							240 - handX[j] - cardSrcW[k], 160 + 30 + 66 - handY[j], 20);
				}
			}
			if (GameScreen.cursor == 0) {
				if (GameScreen.subStep < 3) {
					for (int j = GameScreen.frameTick + 1 >> 1; j < 4; j++) {
						g.drawImage(spriteSheet.getImage(49), 60 + j * 30, 160 + 35, 20);
					}
					if ((GameScreen.frameTick & 0x1) == 1) {
						int j = SudokuSolver.dealer + i & 3;
						g.drawImage(spriteSheet.getImage(49), 120 + (byte) (11206740 >>> (j << 3)),
								160 + (byte) (-132690665 >>> (j << 3)), 17);
					}
				} else {
					g.drawImage(spriteSheet.getImage(49), 120, 160 + 35, 17);
				}
			}
		}
	}

	/**
	 * After a win, a random seat other than the winner may comment. After 36 frames the game moves
	 * to screen 44.
	 */
	public final void drawIdle(Graphics g) {
		updateLanes(true);
		int i;
		if ((i = GameCanvas.randomInt() & 3) != SudokuSolver.winner) {
			pickRandomCard((byte) 1, i);
		}
		drawScene(g);
		if (++GameScreen.subStep > 36) {
			GameScreen.requestScreen(44);
		}
	}

	/**
	 * Picks which run takes the claimed tile. legalMask must have a bit set in 0..7, or the
	 * do-while loops never end. In landscape the panel is drawn in portrait coordinates shifted by
	 * (40, -80), and the shift is undone at the end.
	 */
	public final void drawPicker(Graphics g) {
		int i = GameCanvas.lastKey;
		if (mirrored) {
			i = GameScreen.rotateKey(i);
		}
		switch (i) {
		case -5:
		case 53:
			// playCard reads the group from lastCard and the rank from the cursor.
			lastCard = (byte) selectedCard;
			playCard(currentPlayer, GameScreen.cursor, 1);
			return;
		case -2:
		case 56:
			do {
				GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 8, true);
			} while ((legalMask & 1 << GameScreen.cursor) == 0);
			break;
		case -1:
		case 50:
			do {
				GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 8, true);
			} while ((legalMask & 1 << GameScreen.cursor) == 0);
			break;
		case 42:
			toggleMirror();
		}
		drawScene(g);


		GameScreen.subStep = ++GameScreen.subStep & 7;

		if(mirrored)
			g.translate(40, -80);
		g.drawImage(spriteSheet.getImage(56), 120, 173, 17);

		SudokuSolver.setTileSheet(digitFont, 15, 20);
		SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);
		g.drawImage(spriteSheet.getImage(39), 105, 147, 20);

		GameScreen.drawClipped(digitFont, 112, 157, (selectedCard & 0xF) * 15 - 15, (selectedCard >> 4) * 20, 15, 20);
		int i2 = 177;
		for (int j = 1; j <= 7; j++) {
			if ((legalMask & 1 << j) != 0) {
				for (int i3 = 0; i3 < 3; i3++) {
					// Each legal run shows its three tiles on one row, 31 px per row; the chosen
					// row blinks (lit 5 of 8 frames).
					SudokuSolver.drawTile((selectedCard & 0xF0) + j + i3, 90 + i3 * 20, i2, (GameScreen.subStep < 5) && (j == GameScreen.cursor));
				}
				i2 += 31;
			}

		}

		if(mirrored)
			g.translate(-40, 80);
	}

	/**
	 * Same picker over comboMask, where each bit is a tile code. The cursor wraps over 63
	 * positions, and the confirmed code goes to playCard as a four-tile meld.
	 */
	public final void drawSuitMenu(Graphics g) {
		int i = GameCanvas.lastKey;
		if (mirrored) {

			i = GameScreen.rotateKey(i);
		}
		switch (i) {
		case -5:
		case 53:
			playCard(currentPlayer, GameScreen.cursor, 4);
			break;
		case -2:
		case 56:
			do {
				GameScreen.cursor = GameCanvas.wrapNext(GameScreen.cursor, 63, true);
			} while ((comboMask & 1L << GameScreen.cursor) == 0);
			break;
		case -1:
		case 50:
			do {
				GameScreen.cursor = GameCanvas.wrapPrev(GameScreen.cursor, 63, true);
			} while ((comboMask & 1L << GameScreen.cursor) == 0);
			break;
		case 42:
			toggleMirror();
		}
		drawScene(g);
		GameScreen.subStep = ++GameScreen.subStep & 7;

		if(mirrored)
			g.translate(40, -80);
		g.drawImage(spriteSheet.getImage(56), 120, 173, 17);

		SudokuSolver.setTileSheet(digitFont, 15, 20);
		SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);

		long l = comboMask;
		int j = 0;

		int i2 = 177;
		while (l > 0L) {
			if ((l & 1) == 1L) {
				SudokuSolver.drawTile(j, 110, i2, (GameScreen.subStep < 5) && (j == GameScreen.cursor));
				i2 += 31;
			}
			l >>= 1;
			j++;
		}

		if(mirrored)
			g.translate(-40, 80);
	}

	/**
	 * Shows every logged discard, but only while key 7 is held; releasing it returns to the
	 * previous screen.
	 */
	public final void drawDeal(Graphics g) {
		if (GameCanvas.pressedKey != 55) {
			GameScreen.requestScreen(GameScreen.lastScreen);
			return;
		}
		int i;
		int j;

		if (mirrored) {
			drawRightLayout(g, true, false);
			drawBoard(g, true, true);
		} else {
			drawLeftLayout(g, true, false);
			drawBoard(g, false, true);
		}
		g.setColor(0xE1E1FF);

		for (i = 0; i < 4; ++i) {
			players[i].discards = 0;
			players[i].column = 0;
			players[i].row = 0;
			if (mirrored) {
				// Start positions per seat come from packed constants: 16-bit fields in landscape
				// and signed bytes in portrait.
				players[i].discardX = 160 + (short) ((-10133782071869355L) >>> (i << 4) & 0xFFFF);
				players[i].discardY = (i == 1) ? (173) : (240 - 219);
			} else {
				players[i].discardX = (byte) (-494368708 >>> (i << 3)) + 120;
				players[i].discardY = (i == 1) ? (240 + 13) : (240 - 219);
			}
		}
		i = 0;
		j = 0;
		for (int k = 0; k < SudokuSolver.reserved; ++k) {
			if ((1 == (SudokuSolver.spare[k] & 0xF))) {
				++i;
			}
		}
		if (mirrored) {
			if (i < 21) {
				// Shift binds looser than minus, so this is (320 - i*15) >> 1, which centres the
				// local row; in portrait, 6 discards give (240-90)>>1 = 75.
				players[1].discardX = 320 - (i * 15) >> 1;
				players[1].discardY = 240 - 44;
			}
		} else {
			if (i < 16) {
				players[1].discardX = 240 - (i * 15) >> 1;
				players[1].discardY = 240 + 36;
			}
		}
		SudokuSolver.setTileSheet(fontImage, 12, 14);
		SudokuSolver.setHintSheet(tileImage, 15, 23, 15, 1, 2);

		for (int k = 0; k < SudokuSolver.reserved; ++k) {

			int c = SudokuSolver.spare[k] & 0xF;
			SudokuSolver.drawTile(SudokuSolver.deckUsed[k], (players[c].discardX) + (players[c].column) * 15,
					(players[c].discardY) + (players[c].row) * 23, (SudokuSolver.spare[k] & 64) > 0);

			++players[c].discards;
			++players[c].column;
			// Rows wrap after 16 (portrait) or 21 (landscape) tiles for the local seat and after 4
			// or 5 for the others. Claimed tiles (bit 64) are drawn highlighted.
			if (players[c].column >= ((c == 1) ? (mirrored ? 21 : 16) : (mirrored ? 5 : 4))) {

				players[c].column = 0;
				++players[c].row;
			}
		}
	}

	/**
	 * Shows all exposed melds, but only while key 1 is held. The local melds are in two columns 80
	 * px apart, so meld 3 goes to column 0, row 1; the other seats stack theirs in a column 31 px
	 * apart.
	 */
	public final void drawReveal(Graphics g) {
		if (GameCanvas.pressedKey != 49) {
			GameScreen.requestScreen(GameScreen.lastScreen);
			return;
		}

		if (mirrored) {
			drawRightLayout(g, true, false);
			drawBoard(g, true, true);

			SudokuSolver.setTileSheet(digitFont, 15, 20);
			SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);

			for (int i = 0; i < 4; ++i) {
				if (i == 1) {
					for (int j = 1; j <= currentPlayer.meldCount; ++j) {
						SudokuSolver.drawMeld(g, currentPlayer.melds[j], 120 - 30 + (j - 1 & 1) * 20 * 4, 157 + (j - 1 >> 1) * 31, false, false);
					}
				} else {
					int c = 160 + (short) ((-8163461519376284L) >>> (i << 4) & 0xFFFF);

					int j = 0;

					for (j = 1; j <= players[i].meldCount; ++j) {
						SudokuSolver.drawMeld(g, players[i].melds[j], c, 21 + (j - 1) * 31, false, false);
					}
				}
			}
		} else {
			drawLeftLayout(g, true, false);
			drawBoard(g, false, true);

			SudokuSolver.setTileSheet(digitFont, 15, 20);
			SudokuSolver.setHintSheet(slotImage, 20, 31, 20, 2, 2);

			for (int i = 0; i < 4; ++i) {
				if (i == 1) {
					for (int j = 1; j <= currentPlayer.meldCount; ++j) {
						SudokuSolver.drawMeld(g, currentPlayer.melds[j], 50 + (j - 1 & 1) * 20 * 4, 237 + (j - 1 >> 1) * 31, false, false);
					}
				} else {
					int c = (byte) (-494403524 >>> (i << 3)) + 120;

					int j = 0;

					for (j = 1; j <= players[i].meldCount; ++j) {
						SudokuSolver.drawMeld(g, players[i].melds[j], c, 21 + (j - 1) * 31, false, false);
					}
				}
			}
		}
	}

}
