/*
 * Runs one level of a gem-clearing puzzle on a 130-pixel-square screen. It has a grid of gems with
 * row 0 at the bottom, a preview strip under the grid that reveals one next-row gem type per fall
 * delay, and a score bar below that. updateState dispatches on state (0 load level, 2 intro delay,
 * 1 play, 3 game over, 4 level won, 5 two-option menu), and paint draws the matching screen. In
 * play, a fire key flood-fills the same-type group under the cursor; groups of three or more are
 * scored and removed, then columns drop and empty columns close toward the centre, each phase
 * animated through its own list while swapping blocks new input and the drop timer. When the strip
 * overflows, advanceRows pushes every column up a row, ending the game if the top row was full or
 * winning once linesLeft reaches zero.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GemBoardScreen {
	/**
	 * Variant 0 uses the 13-pixel tileImages and a 39-pixel bottom bar; any other value uses
	 * bonusImages at 10 pixels with a 30-pixel bar, and variant 0 also starts with two fewer
	 * filled rows.
	 */
	public byte variant = 0;
	public byte level = 0;
	/**
	 * linesLeft counts rows still to be pushed in before the level is won; advanceRows decrements
	 * it once per push.
	 */
	public int score, linesLeft;
	TextSprite levelLabel, scoreLabel, linesLabel;
	TextSprite messageLabel;
	/**
	 * rank is the 0-based position from GameMain.rankFor, or negative when the score does not
	 * place; refreshMessage shows it 1-based.
	 */
	int rank = -1;
	/**
	 * failures counts fire presses on the win screen at level 4; above zero, updateDropTimer runs
	 * its variant-0 type copy only when a random draw modulo failures + 1 is zero.
	 */
	int failures = 0;
	/**
	 * Public dirty-region values written by updateFrame and the reset methods; scrollH receives
	 * widths (cell multiples or 130).
	 */
	public int scrollX = 0, scrollY = 0, scrollH = 130;
	private Random random = new Random();
	private boolean gameOverPending = false, winPending = false;
	/**
	 * Holds the flood-filled match group while it animates away, and on a win every gem from the
	 * board.
	 */
	private SpriteList fallingBlocks = new SpriteList();
	/**
	 * Work stack for the flood fill in findMatchGroup; it is empty again when the fill ends.
	 */
	private Stack pendingStack = new Stack();
	public boolean clearing = false;
	private Vector clearingBlocks = new Vector();
	/**
	 * Bit n is set when the last match removed a gem from column n, so collapseMatches compacts
	 * only those columns; an int covers 32 columns, and the widest layout has 13.
	 */
	private int clearMask = 0;
	private boolean hasClearingBlocks = false;
	private SpriteList settlingBlocks = new SpriteList();
	private boolean hasSettling = false;
	/**
	 * Indexed grid[row][column], with row 0 drawn just above the preview strip and higher rows
	 * above it; null means empty.
	 */
	public Gem[][] grid;
	/**
	 * Per-column gem type (0..3) of the next row to push in; the strip shows its first dropRows
	 * entries.
	 */
	private byte[] columnTypes;
	/**
	 * How many strip cells are revealed; advanceRows runs once this exceeds columns.
	 */
	private byte dropRows = 0;
	/**
	 * Keeps the part of elapsed milliseconds below fallDelay between updateDropTimer calls.
	 */
	private long tickAccumulator = 0L;
	public static int rows, columns;
	/**
	 * Slots: 0 level backdrop, 1 its darkened copy, 2..5 gem types 0..3, 6 the cursor, 7 the
	 * cursor while a move is animating.
	 */
	private static Image[] images = null;
	public static Image[] tileImages = null;
	public static Image[] bonusImages = null;
	private int cursorCol, cursorRow;
	private boolean cursorVisible = true;
	/**
	 * True from a fire press until no falling, column or settle animation remains; while set, fire
	 * presses are ignored and the drop timer pauses.
	 */
	private boolean swapping;
	/**
	 * Defaults match variant 0 and loadLevel reassigns them; rowHeight is the strip height, one
	 * cell plus 4 pixels, and originX centres the grid horizontally.
	 */
	private int cellSize = 13, rowHeight = cellSize + 4, originX = 0;
	private int fallDelay = 1000;
	private int bottomBarHeight = 39;
	private int boardTop = 130 - bottomBarHeight;
	/**
	 * Key-repeat countdown in milliseconds for the key held in lastKey.
	 */
	int moveDelay = 0, lastKey = 0;
	/**
	 * previousState is where choice 0 of the menu returns to.
	 */
	public byte previousState = 0, state = 0;
	/**
	 * Milliseconds spent in the current state; updateState does not advance it in state 5.
	 */
	private long stateTimer;
	/**
	 * 0 selects the option drawn first in the menu, 1 the one below; static, so it is shared by
	 * every instance.
	 */
	public static byte choice = 0;
	/**
	 * Dirty flags: redrawScroll marks a cursor move, settled a pushed row, dropping a newly
	 * revealed strip cell, idle a scored match; drawBoard clears all of them in play state.
	 */
	private boolean redrawScroll = false;
	private boolean settled = false;
	private boolean dropping = false;
	private boolean idle = true;
	public boolean needsRedraw = false;
	/**
	 * Column and row where the cursor was last drawn; updateFrame shifts it one cell away from
	 * each move so the redraw region covers one extra cell.
	 */
	private int[] cursorCell = {0, 0};
	/**
	 * x, y, width, height passed to setClip by drawBoard.
	 */
	private int[] clipRect = {0, 0, 0, 0};
	/**
	 * Lowest column, highest column, lowest row, highest row; drawGems skips gems outside it.
	 */
	private int[] rangeRect = {0, 0, 0, 0};
	/**
	 * Only held while loadLevel builds the darkened backdrop.
	 */
	static int[] pixelBuffer;

	/**
	 * A negative startScore starts fresh in state 0 so the next updateState loads a random level;
	 * otherwise the grid comes from GameMain's saved cells, the score is kept, previousState takes
	 * GameMain.startState and the screen opens in intro state 2.
	 */
	public GemBoardScreen(byte levelIndex, byte variantIndex, int startScore) {
		level = levelIndex;
		variant = variantIndex;
		failures = 0;
		computeFallDelay();
		stateTimer = 0L;
		gameOverPending = false;
		winPending = false;
		if (startScore < 0) {
			state = 0;
			resetCursor();
		} else {
			score = startScore;
			state = 5;
			loadLevel(true);
			previousState = GameMain.startState;
			stateTimer = 0L;
			needsRedraw = true;
			resetCursorState();
			state = 2;
		}
		refreshLevelLabel();
		refreshScoreLabel();
		refreshLinesLabel();
	}

	/**
	 * Each refresh method releases the old TextSprite before replacing it, so only one per label
	 * is alive; this one shows the 1-based rank or text 41 when the score did not place.
	 */
	final void refreshMessage() {
		if (messageLabel != null) {
			messageLabel.release();
			messageLabel = null;
		}
		if (rank >= 0) {
			messageLabel = new TextSprite("" + Strings.texts[40] + (1 + rank), 0);
		} else {
			messageLabel = new TextSprite(Strings.texts[41], 0);
		}
	}

	final void refreshLevelLabel() {
		if (levelLabel != null) {
			levelLabel.release();
			levelLabel = null;
		}
		levelLabel = new TextSprite(Strings.texts[19] + ":" + (1 + level), 2);
	}

	final void refreshScoreLabel() {
		if (scoreLabel != null) {
			scoreLabel.release();
			scoreLabel = null;
		}
		scoreLabel = new TextSprite(Strings.texts[25] + ": " + score, 1);
	}

	final void refreshLinesLabel() {
		if (linesLabel != null) {
			linesLabel.release();
			linesLabel = null;
		}
		linesLabel = new TextSprite(Strings.texts[26] + ": " + linesLeft, 1);
	}

	/**
	 * Level 0 gives 650 ms per strip cell and level 4 gives 522; advanceRows trims 4 ms more per
	 * pushed row, with no lower bound here.
	 */
	private void computeFallDelay() {
		fallDelay = 650 - level * 32;
	}

	/**
	 * State 0 shows dialog 16, 1 the board, 2 the board with dialog 24, 3 the board with the
	 * result dialog, 4 the full-brightness backdrop alone, 5 the board with the menu.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			drawTitleScreen(g);
			return;
		case 1:
			drawBoard(g);
			return;
		case 2:
			drawPrompt(g);
			return;
		case 3:
			drawMessageScreen(g);
			break;
		case 4:
			drawBackdrop(g);
			return;
		case 5:
			drawBoard(g);
			drawChoiceDialog(g);
			return;
		}
	}

	/**
	 * Centres a box on x = 65, as wide as the wider option plus 40 pixels each side, holding a
	 * title and two options; the selected option is drawn in style 0 and flanked by
	 * bonusImages[choice] 8 pixels out on both sides.
	 */
	private void drawChoiceDialog(Graphics g) {
		g.setClip(0, 0, 130, 130);
		TextSprite yesLabel = new TextSprite(Strings.texts[1],
				choice == 1 ? 0 : 1);
		TextSprite noLabel = new TextSprite(Strings.texts[2],
				choice == 0 ? 0 : 1);
		int boxW = 0;
		int boxH = 0;
		boxW = yesLabel.width() > noLabel.width() ? yesLabel.width() : noLabel
				.width();
		int fontH = yesLabel.height();
		boxH = GameMain.lineGap + fontH + fontH + 3 + 3;
		int boxY = 65 - (boxH >> 1);
		g.setColor(31923);
		g.fillRoundRect(65 - (boxW >> 1) - 40, boxY - 10, boxW + 40
				+ 40, boxH + 10 + 10, 5, 5);
		g.setColor(16777215);
		g.drawRoundRect(65 - (boxW >> 1) - 40, boxY - 10, boxW + 40
				+ 40, boxH + 10 + 10, 5, 5);
		TextSprite menuTitle = new TextSprite(Strings.texts[34], 0);
		menuTitle.draw(g, 65 - menuTitle.width() / 2, boxY,
				16 | 4);
		menuTitle.release();
		g.setColor(16777215);
		g.fillRect(65 - (boxW >> 1) - 40, boxY + 3
				+ GameMain.titleHeight + 3, boxW + 40 + 40, 1);
		noLabel.draw(g, 65 - (noLabel.width() >> 1), boxY
				+ GameMain.lineGap + 6, 16 | 4);
		noLabel.release();
		yesLabel.draw(g, 65 - (yesLabel.width() >> 1), boxY
				+ GameMain.lineGap + 6 + 3 + yesLabel.height(), 16 | 4);
		yesLabel.release();
		if (bonusImages[0] != null) {
			int arrowY = boxY + GameMain.lineGap + 6;
			if (choice != 0) {
				arrowY += 3 + yesLabel.height();
			}
			int halfW = 0;
			if (choice == 0) {
				halfW = noLabel.width() >> 1;
			} else {
				halfW = yesLabel.width() >> 1;
			}
			g.drawImage(bonusImages[choice], 65 - halfW - 8, arrowY,
					8 | 16);
			g.drawImage(bonusImages[choice], 65 + halfW + 8, arrowY,
					16 | 4);
		}
	}

	private void drawCenteredDialog(Graphics g, int textIndex) {
		drawPromptDialog(g, textIndex, (TextSprite) null);
	}

	/**
	 * The box spans the screen minus two space widths and is 3 lines tall, or 5 with a label; with
	 * a 12-pixel line height it is 36 tall and starts at y = 47.
	 */
	private void drawPromptDialog(Graphics g, int textIndex, TextSprite label) {
		TextSprite prompt = new TextSprite(Strings.texts[textIndex], 0);
		int line = 0;
		int boxW = 0;
		int boxH = 0;
		int boxX = 0;
		boxW = (130 + 0) - 2 * TextSprite.charWidth(' ', 0);
		int lines = label != null ? 5 : 3;
		int fontH = TextSprite.lineHeight(0);
		boxH = fontH * lines;
		boxX = ((130 + 0) - boxW) / 2;
		int boxY = (((130 + 0) - boxH) - 0) / 2;
		g.setClip(0, 0, 130, 130);
		g.setColor(31923);
		g.fillRoundRect(boxX + 0, boxY, boxW, boxH, 5, 5);
		g.setColor(16777215);
		g.drawRoundRect(boxX + 0, boxY, boxW, boxH, 5, 5);
		// line becomes the screen centre 65 and boxY moves down one line before drawing; the label
		// reuses both, two lines lower.
		prompt.draw(g, line = 0 + 130 / 2, boxY += fontH, 1 | 16);
		prompt.release();
		if (label != null) {
			boxY += fontH << 1;
			label.draw(g, line, boxY, 1 | 16);
		}
	}

	private void drawTitleScreen(Graphics g) {
		drawCenteredDialog(g, 16);
	}

	private void drawMessageScreen(Graphics g) {
		drawBoard(g);
		drawPromptDialog(g, 22, messageLabel);
	}

	private void drawBackdrop(Graphics g) {
		drawBackground(g);
	}

	private void drawPrompt(Graphics g) {
		drawBoard(g);
		drawCenteredDialog(g, 24);
	}

	/**
	 * Paints only inside clipRect; the strip and status bar are repainted only when their flags
	 * ask.
	 */
	private void drawBoard(Graphics g) {
		g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		drawBackground(g);
		drawGems(g);
		if (clearing) {
			drawFallingGems(g);
		}
		if (state != 4) {
			levelLabel.draw(g, 129, 0 + 2, 8 | 16);
		}
		drawCursor(g);
		if (needsRedraw || idle || settled) {
			drawStatusBar(g);
		}
		if (needsRedraw || dropping || settled) {
			drawColumnTypes(g);
		}
		// In play, clip and range are zeroed after painting, so nothing more is drawn until
		// updateFrame marks a new region.
		if (state == 1) {
			int col0 = 0, row0 = 0;
			redrawScroll = false;
			settled = false;
			dropping = false;
			idle = false;
			needsRedraw = false;
			scrollH = 0;
			scrollY = 0;
			scrollX = 0;
			col0 = 0;
			clipRect[1] = row0 = 0;
			rangeRect[2] = row0 = 0;
			clipRect[2] = clipRect[3] = rangeRect[3] = rangeRect[1] = 0;
			clipRect[0] = rangeRect[0] = col0;
		}
	}

	/**
	 * Returns without drawing before loadLevel has built images; otherwise state 4 uses undimmed
	 * images[0], other states the darkened images[1], or a flat fill of the board area if it is
	 * missing.
	 */
	private void drawBackground(Graphics g) {
		if (images == null) {
			return;
		}
		if (state != 4) {
			if (images[1] != null) {
				g
						.drawImage(images[1], 0 + 0, 0 + 0, 16 | 4);
				return;
			}
			g.setColor(12352);
			g.fillRect(0, 0, 130, 130
					- bottomBarHeight);
		} else {
			if (images[0] != null) {
				g
						.drawImage(images[0], 0 + 0, 0 + 0, 16 | 4);
			}
		}
	}

	/**
	 * The bar starts under the strip; a full redraw fills to the screen bottom, otherwise it stops
	 * GameMain.statusBarHeight above it, with score left and lines right, vertically centred.
	 */
	private void drawStatusBar(Graphics g) {
		int topY = boardTop + rowHeight;
		int bottomY = 130 - GameMain.statusBarHeight;
		g.setColor(27289);
		if (needsRedraw) {
			g.setClip(0, topY, 130, 130 - topY);
			g.fillRect(0, topY, 130, 130 - topY);
		} else {
			g.setClip(0, topY, 130, bottomY - topY);
			g.fillRect(0, topY, 130, bottomY - topY);
		}
		int labelY = (topY + bottomY - scoreLabel.height()) / 2;
		scoreLabel.draw(g, 0 + 2, labelY, 16 | 4);
		linesLabel.draw(g, 0 + 130 - 2, labelY, 8 | 16);
	}

	/**
	 * A full redraw repaints the strip band with 1-pixel lines at its top and bottom; when only
	 * dropping is set, the clip narrows to the newest cell at index stripCol - 1, then the first
	 * min(dropRows, columns) types are drawn.
	 */
	private void drawColumnTypes(Graphics g) {
		int stripX = 0, stripCol = 0;
		stripCol = Math.min(dropRows, columnTypes.length);
		if (needsRedraw | settled) {
			g.setColor(10 << 8 | 9);
			g.setClip(0 + 0, boardTop, 130, rowHeight);
			g.fillRect(0 + 0, boardTop, 130, rowHeight);
			g.setColor(16777215);
			g.fillRect(0 + 0, boardTop, 130, 1);
			g.fillRect(0 + 0, boardTop + rowHeight - 1, 130, 1);
		} else {
			if (dropping) {
				g.setClip(originX + cellSize * (stripCol - 1) + 0,
						boardTop + 2, cellSize, cellSize);
			}
		}
		stripX = 0;
		while (stripX < stripCol) {
			g.drawImage(images[2 + columnTypes[stripX]], originX + stripX
					* cellSize + 0, boardTop + 2, 16 | 4);
			stripX++;
		}
	}

	/**
	 * Gems anchor bottom-left at their x, y shifted by originX, so y is the gem's bottom edge.
	 */
	private void drawGems(Graphics g) {
		int gx = 0, gy = 0;
		Gem current = null;
		gx = 0;
		while (gx < columns) {
			gy = 0;
			while (gy < rows) {
				current = grid[gy][gx];
				if (current != null && current.column >= rangeRect[0]
						&& current.column <= rangeRect[1]
						&& current.row >= rangeRect[2]
						&& current.row <= rangeRect[3]) {
					g.drawImage(images[2 + current.type], originX + current.x
							+ 0, current.y + 0, 32 | 4);
				}
				gy++;
			}
			gx++;
		}
	}

	/**
	 * Variant 0, row 2 gives cy = 130 - 39 - 26 - 13 = 52; drawing records the cell in cursorCell
	 * for the next dirty region.
	 */
	private void drawCursor(Graphics g) {
		if (!cursorVisible || state != 1) {
			return;
		}
		int cx = originX + cursorCol * cellSize;
		int cy = 130 - bottomBarHeight - cursorRow * cellSize
				- cellSize;
		if (!needsRedraw) {
			g.setClip(cx, cy, cellSize, cellSize);
		}
		g.drawImage(swapping ? images[7] : images[6], cx + 0, cy + 0,
				16 | 4);
		cursorCell[0] = cursorCol;
		cursorCell[1] = cursorRow;
	}

	/**
	 * The first key mask toggles choice; a confirm key either restores previousState with a full
	 * redraw (choice 0) or enters state 2 and calls GameMain.showMenu(false).
	 */
	protected final void handleKeyAction(int keyCode) {
		if ((keyCode & (1 | 2 | 512 | 32768)) != 0) {
			if (choice == 0) {
				choice = 1;
			} else {
				choice = 0;
			}
			return;
		}
		if ((keyCode & (16 | 128 | 4096)) != 0) {
			if (choice == 0) {
				state = previousState;
				stateTimer = 0L;
				needsRedraw = true;
				resetCursorState();
				GameMain.showMessage(null, Strings.texts[34]);
			} else {
				state = 2;
				GameMain.showMenu(false);
			}
		}
	}

	/**
	 * Keeps the gathered gems animating; after 3000 ms a fire key raises the level up to 4, counts
	 * a failure at 4, records GameMain.maxLevel, and returns to state 0, which loads the next
	 * level.
	 */
	protected final void handleKeyPress(int dt, int keyCode) {
		needsRedraw = true;
		resetCursorState();
		if (clearing) {
			updateFalling(dt);
		}
		if (stateTimer >= 3000L) {
			if ((keyCode & (16 | 128 | 4096)) != 0) {
				if (level < 4) {
					level++;
				} else {
					failures++;
				}
				if (GameMain.maxLevel < level) {
					GameMain.maxLevel = level;
				}
				GameMain.currentLevel = level;
				refreshLevelLabel();
				state = 0;
				stateTimer = 0L;
				GameMain.showMessage(null, Strings.texts[34]);
			}
		}
	}

	protected final void startGame() {
		SoundManager.stop();
		loadLevel(false);
		computeFallDelay();
		refreshLinesLabel();
		state = 2;
		stateTimer = 0L;
		needsRedraw = true;
		resetCursorState();
	}

	/**
	 * The intro lasts just over 1000 ms before play starts.
	 */
	protected final void advanceIntro() {
		if (stateTimer > 1000L) {
			state = 1;
			stateTimer = 0L;
			needsRedraw = true;
			resetCursorState();
		}
	}

	/**
	 * Input is ignored for the first 500 ms of the game-over screen.
	 */
	protected final void handleFireKey(int keyCode) {
		if (stateTimer <= 500L) {
			return;
		}
		if ((keyCode & 16) != 0) {
			stateTimer = 0L;
			GameMain.showMenu(true);
		}
	}

	/**
	 * The pause key wins over everything, then a pending game over (state 3, rank lookup), then a
	 * pending win (state 4, board gathered); both flags come from advanceRows in an earlier frame,
	 * so the switch happens one call later.
	 */
	protected final void handlePointerInput(int dt, int keyState, int pressed, int released) {
		if ((pressed & 32) != 0) {
			previousState = state;
			choice = 0;
			state = 5;
			stateTimer = 0L;
			needsRedraw = true;
			resetCursorState();
			GameMain.showMessage(Strings.texts[3], null);
			return;
		}
		if (gameOverPending) {
			state = 3;
			stateTimer = 0L;
			SoundManager.play(3);
			rank = GameMain.rankFor(score);
			refreshMessage();
			needsRedraw = true;
			resetCursorState();
			GameMain.showMessage(Strings.texts[1], null);
			return;
		}
		if (winPending) {
			winPending = false;
			state = 4;
			stateTimer = 0L;
			SoundManager.play(2);
			gatherFallingBlocks();
			GameMain.showMessage(Strings.texts[18], null);
			return;
		}
		updateFrame(dt, keyState, pressed, released);
	}

	protected final void updateState(int dt, int keyState, int pressed, int released) {
		if (state != 5) {
			stateTimer += dt;
		}
		switch (state) {
		case 0:
			startGame();
			return;
		case 1:
			handlePointerInput(dt, keyState, pressed, released);
			break;
		case 2:
			advanceIntro();
			return;
		case 3:
			handleFireKey(pressed);
			return;
		case 4:
			handleKeyPress(dt, pressed);
			return;
		case 5:
			handleKeyAction(pressed);
			return;
		}
	}

	/**
	 * A changed key acts at once and arms 400 ms; a held key is suppressed until the countdown
	 * reaches zero, so at dt = 50 it acts on frames 1, 10, 19 and so on.
	 */
	protected final void updateFrame(long dt, int key, int trigger, int held) {
		if (key == lastKey) {
			if (moveDelay > 0) {
				moveDelay -= dt;
				key = 0;
			} else {
				moveDelay = 400;
			}
		} else {
			lastKey = key;
			moveDelay = 400;
		}
		// Moves wrap at the grid edges; a move without wrap shifts cursorCell away, e.g. left from
		// column 4 gives cursor 3 and cursorCell 5.
		if ((key & (4 | 2048)) != 0) {
			cursorCol--;
			if (cursorCol < 0) {
				cursorCol = columns - 1;
			} else {
				cursorCell[0] += 1;
			}
			redrawScroll = true;
		} else {
			if ((key & (8192 | 8)) != 0) {
				cursorCol++;
				if (cursorCol >= columns) {
					cursorCol = 0;
				} else {
					cursorCell[0] -= 1;
				}
				redrawScroll = true;
			} else {
				if ((key & (32768 | 2)) != 0) {
					cursorRow--;
					if (cursorRow < 0) {
						cursorRow = rows - 1;
					} else {
						cursorCell[1] += 1;
					}
					redrawScroll = true;
				} else {
					if ((key & (1 | 512)) != 0) {
						cursorRow++;
						if (cursorRow >= rows) {
							cursorRow = 0;
						} else {
							cursorCell[1] -= 1;
						}
						redrawScroll = true;
					}
				}
			}
		}
		// Moving up from row 0 drives cursorCell[1] to -1, which this clamps.
		if (cursorCell[1] < 0) {
			cursorCell[1] = 0;
		}
		if (swapping && !clearing && !hasClearingBlocks && !hasSettling) {
			swapping = false;
		}
		// A fire press starts a match only when no animation is running.
		if ((trigger & (4096 | 128 | 16)) != 0 && !swapping) {
			swapping = true;
			findMatchGroup();
		}
		if (swapping) {
			if (clearing) {
				updateFalling((int) dt);
				needsRedraw = true;
				resetCursorState();
			}
			if (hasClearingBlocks) {
				updateClearing((int) dt);
				needsRedraw = true;
				resetCursorState();
			}
			if (hasSettling) {
				updateSettling((int) dt);
				needsRedraw = true;
				resetCursorState();
			}
		} else {
			updateDropTimer((int) dt);
		}
		// A full redraw or a pushed row discards the partial region in favour of the whole board.
		if (needsRedraw) {
			resetCursorState();
			return;
		}
		if (settled) {
			resetCursorState();
			return;
		}
		// Clip spans from the lower to the higher of cursorCol and cursorCell[0]; for cursor 3 and
		// cursorCell 5 at 13 pixels that is x = 39, width 39, columns 3..5.
		if (cursorCol > cursorCell[0]) {
			clipRect[0] = scrollX = originX + cursorCell[0] * cellSize;
			clipRect[2] = scrollH = (cursorCol - cursorCell[0] + 1) * cellSize;
			rangeRect[0] = cursorCell[0];
			rangeRect[1] = cursorCol;
		} else {
			clipRect[0] = scrollX = originX + cursorCol * cellSize;
			clipRect[2] = scrollH = (cursorCell[0] - cursorCol + 1) * cellSize;
			rangeRect[1] = cursorCell[0];
			rangeRect[0] = cursorCol;
		}
		// y is the top of the higher of the two rows, since higher rows sit nearer the top of the
		// screen.
		if (cursorRow > cursorCell[1]) {
			clipRect[1] = scrollY = 130 - bottomBarHeight
					- cursorRow * cellSize - cellSize;
			clipRect[3] = (cursorRow - cursorCell[1] + 1) * cellSize;
			rangeRect[2] = cursorCell[1];
			rangeRect[3] = cursorRow;
		} else {
			clipRect[1] = scrollY = 130 - bottomBarHeight
					- cursorCell[1] * cellSize - cellSize;
			clipRect[3] = (cursorCell[1] - cursorRow + 1) * cellSize;
			rangeRect[3] = cursorCell[1];
			rangeRect[2] = cursorRow;
		}
		// After a scored match the region widens to the full screen width.
		if (idle) {
			scrollX = 0;
			scrollH = 130;
			if (!settled && !clearing && !redrawScroll) {
				scrollY = 130 - bottomBarHeight;
			}
			return;
		}
		// While the strip fills, the region becomes the newest strip cell, or is stretched to
		// include it when the cursor also moved; nothing changes while gems are clearing.
		if (dropping) {
			int stripCol;
			if (dropRows < columnTypes.length) {
				stripCol = dropRows - 1;
			} else {
				stripCol = columnTypes.length - 1;
			}
			if (stripCol < 0) {
				stripCol = 0;
			}
			if (clearing) {
				return;
			}
			if (redrawScroll) {
				stripCol = originX + stripCol * cellSize;
				if (scrollX > stripCol) {
					scrollH += scrollX - stripCol;
					scrollX = stripCol;
				} else {
					if (scrollX + scrollH < stripCol + cellSize) {
						scrollH = stripCol + cellSize - scrollX;
					}
				}
			} else {
				scrollX = originX + stripCol * cellSize;
				scrollH = cellSize;
				scrollY = 130 - bottomBarHeight + 2;
			}
			return;
		}
	}

	/**
	 * Sets a full-width clip over the board above the bottom bar and the whole grid as range,
	 * leaving the flags alone.
	 */
	public final void resetCursorState() {
		clipRect[1] = clipRect[0] = scrollY = scrollX = 0;
		scrollH = 130;
		clipRect[2] = 130;
		clipRect[3] = 130;
		clipRect[3] -= bottomBarHeight;
		rangeRect[0] = 0;
		rangeRect[1] = columns - 1;
		rangeRect[2] = 0;
		rangeRect[3] = rows - 1;
	}

	/**
	 * Checks come first: an occupied top row sets gameOverPending and a count reaching zero sets
	 * winPending, and in both cases nothing is shifted.
	 */
	private void advanceRows() {
		settled = true;
		boolean hasGapAbove = false;
		int gapCol = 0;
		gapCol = 0;
		while (gapCol < columns) {
			// Whether the second-highest row holds a gem picks sound 1 instead of 4.
			if (grid[rows - 2][gapCol] != null) {
				hasGapAbove = true;
				break;
			}
			gapCol++;
		}
		gapCol = 0;
		while (gapCol < columns) {
			if (grid[rows - 1][gapCol] != null) {
				gameOverPending = true;
				return;
			}
			gapCol++;
		}
		linesLeft -= 1;
		refreshLinesLabel();
		if (linesLeft <= 0) {
			winPending = true;
			return;
		}
		fallDelay -= 4;
		byte col, row;
		col = 0;
		while (col < columns) {
			// Walks from the second-highest row down so each gem moves up before its cell is
			// overwritten.
			for (row = (byte) (rows - 2); row >= 0; row--) {
				grid[row + 1][col] = grid[row][col];
				Gem cur = grid[row][col];
				if (cur != null) {
					cur.row += 1;
					cur.y -= cellSize;
				}
			}
			// The new bottom row takes its types from the preview strip.
			grid[0][col] = Gem.create((byte) 0, col, columnTypes[col]);
			col++;
		}
		SoundManager.play(hasGapAbove ? 1 : 4);
	}

	/**
	 * With fallDelay 650 and 1400 ms accumulated, dropRows grows by 2 and 100 ms carry over.
	 */
	private void updateDropTimer(int dt) {
		tickAccumulator += dt;
		if (tickAccumulator > fallDelay) {
			dropRows = (byte) (dropRows + tickAccumulator / fallDelay);
			tickAccumulator = tickAccumulator % fallDelay;
			if (dropRows > columns) {
				advanceRows();
				dropRows = 0;
				for (int col = 0; col < columns; col++) {
					// Math.abs of a remainder by 4 keeps each type in 0..3.
					columnTypes[col] = (byte) Math.abs(random.nextInt() % 4);
				}
				boolean autoNext = false;
				// With no failures this is always true; otherwise only when random.nextInt() %
				// (failures + 1) is zero.
				if (failures == 0 || random.nextInt() % (failures + 1) == 0) {
					autoNext = true;
				}
				if (variant == 0) {
					// For each column whose second-highest row is filled, the next type copies the
					// new bottom gem, and the right neighbour copies it too (col++ skips it); at
					// the last column the left neighbour is set instead.
					if (autoNext) {
						for (int col = 0; col < columns; col++) {
							if (grid[rows - 2][col] != null) {
								columnTypes[col] = grid[0][col].type;
								col++;
								if (col < columns) {
									columnTypes[col] = columnTypes[col - 1];
								} else {
									col--;
									columnTypes[col - 1] = columnTypes[col];
								}
							}
						}
					}
				}
			} else {
				dropping = true;
			}
		}
	}

	/**
	 * The list is dropped only when no piece reports finished after its update; then empty columns
	 * are closed.
	 */
	private void updateClearing(int dt) {
		boolean done = true;
		int idx = 0;
		idx = 0;
		int count = clearingBlocks.size();
		while (idx < count) {
			Gem piece = (Gem) clearingBlocks.elementAt(idx);
			piece.update(dt);
			if (done && piece.finished) {
				done = false;
			}
			idx++;
		}
		if (done) {
			clearingBlocks.removeAllElements();
			hasClearingBlocks = false;
			collapseColumns();
		}
	}

	private void updateSettling(int dt) {
		boolean done = true;
		int idx = 0;
		idx = 0;
		int count = settlingBlocks.size();
		while (idx < count) {
			Gem piece = (Gem) settlingBlocks.elementAt(idx);
			piece.update(dt);
			if (done && piece.finished) {
				done = false;
			}
			idx++;
		}
		if (done) {
			hasSettling = false;
			settlingBlocks.removeAllElements();
		}
	}

	/**
	 * Clearing ends, and with it drawFallingGems, once no piece in the list reports finished.
	 */
	private void updateFalling(int dt) {
		boolean done = true;
		int i = 0;
		i = 0;
		int count = fallingBlocks.size();
		while (i < count) {
			Gem piece = (Gem) fallingBlocks.elementAt(i);
			piece.update(dt);
			if (done && piece.finished) {
				done = false;
			}
			i++;
		}
		if (done) {
			clearing = false;
			fallingBlocks.clear();
		}
	}

	/**
	 * Drawn from last to first, so earlier entries are painted on top.
	 */
	private void drawFallingGems(Graphics g) {
		int i = 0, type = 0;
		Gem piece = null;
		i = fallingBlocks.size() - 1;
		type = 0;
		while (i >= 0) {
			piece = (Gem) fallingBlocks.elementAt(i);
			if (piece != null) {
				type = piece.type;
				g.drawImage(images[2 + type], originX + piece.x + 0, piece.y
						+ 0, 32 | 4);
			}
			i--;
		}
	}

	/**
	 * Groups under 10 earn 1 << size (3 gems: 8, 9 gems: 512); larger ones earn 1024 + 8 * size
	 * (10 gems: 1104).
	 */
	private void scoreCleared() {
		int size = 0;
		size = fallingBlocks.size();
		if (size < 10) {
			score += 1 << size;
		} else {
			score += 1024 + 8 * size;
		}
		refreshScoreLabel();
		idle = true;
		for (int i = 0; i < size; ++i) {
			Gem piece = (Gem) fallingBlocks.elementAt(i);
			piece.moveTo(i);
		}
	}

	/**
	 * For each marked column, writeRow counts the empty cells found below as a negative offset,
	 * and every gem above a gap drops by it: gem, empty, empty, gem moves the top gem from row 3
	 * to row 1.
	 */
	private void collapseMatches() {
		clearingBlocks.removeAllElements();
		int width = columns;
		byte column = 0;
		column = 0;
		while (column < width) {
			if ((clearMask & 1 << column) != 0) {
				byte writeRow = 0;
				byte readRow = 0;
				readRow = 0;
				while (readRow < rows) {
					Gem force = null;
					force = grid[readRow][column];
					if (force == null) {
						writeRow--;
					} else {
						if (writeRow < 0) {
							grid[readRow][column] = null;
							grid[readRow + writeRow][column] = force;
							force.update(writeRow);
							clearingBlocks.addElement(force);
						}
					}
					readRow++;
				}
			}
			column++;
		}
		// If nothing dropped, column closing starts at once without an animation phase.
		if (clearingBlocks.size() > 0) {
			hasClearingBlocks = true;
		} else {
			collapseColumns();
		}
	}

	/**
	 * centre is (columns + 1) >> 1, 5 for 10 columns; right-half columns shift left past the empty
	 * columns met so far, left-half columns shift right, and a column counts as empty when its
	 * bottom cell is, which relies on collapseMatches having packed it downward.
	 */
	private void collapseColumns() {
		settlingBlocks.removeAllElements();
		int center = (columns + 1) >> 1;
		byte gap = 0;
		int col = 0;
		int row = 0;
		col = center;
		while (col < columns) {
			if (grid[0][col] == null) {
				gap--;
			} else {
				if (gap != 0) {
					row = 0;
					// Rows are copied upward until the first empty cell, which ends the packed
					// column.
					while (row < rows) {
						if (grid[row][col] != null) {
							Gem force = grid[row][col];
							grid[row][col + gap] = force;
							grid[row][col] = null;
							force.moveTo(gap);
							settlingBlocks.addElement(force);
						} else {
							break;
						}
						row++;
					}
				}
			}
			col++;
		}
		int end = 0;
		end = center - 1;
		gap = 0;
		while (end >= 0) {
			if (grid[0][end] == null) {
				gap++;
			} else {
				if (gap != 0) {
					row = 0;
					while (row < rows) {
						if (grid[row][end] != null) {
							Gem force = grid[row][end];
							grid[row][end + gap] = force;
							grid[row][end] = null;
							force.moveTo(gap);
							settlingBlocks.addElement(force);
						} else {
							break;
						}
						row++;
					}
				}
			}
			end--;
		}
		// When nothing moved, hasSettling stays false and swapping is released on the next frame.
		if (settlingBlocks.size() > 0) {
			hasSettling = true;
		}
	}

	/**
	 * Releases each gem and empties every list; the board is unusable until loadLevel rebuilds it.
	 */
	public final void releaseBoard() {
		images = null;
		if (grid != null) {
			int i = 0;
			while (i < grid.length) {
				int j = 0;
				while (j < grid[i].length) {
					if (grid[i][j] != null) {
						grid[i][j].release();
					}
					grid[i][j] = null;
					j++;
				}
				grid[i] = null;
				i++;
			}
		}
		grid = (Gem[][]) null;
		columnTypes = null;
		pendingStack.removeAllElements();
		clearingBlocks.removeAllElements();
		settlingBlocks.clear();
		fallingBlocks.clear();
		System.gc();
	}

	/**
	 * Fills the two static six-image sets that loadLevel copies into slots 2..7, so it has to run
	 * first.
	 */
	public static final void loadImages() {
		int imgIdx = 0;
		tileImages = new Image[6];
		imgIdx = 0;
		tileImages[imgIdx++] = GameMain.loadImage(2656, 202, 0);
		tileImages[imgIdx++] = GameMain.loadImage(2858, 203, 0);
		tileImages[imgIdx++] = GameMain.loadImage(3061, 192, 0);
		tileImages[imgIdx++] = GameMain.loadImage(3253, 220, 0);
		tileImages[imgIdx++] = GameMain.loadImage(3473, 139, 0);
		tileImages[imgIdx++] = GameMain.loadImage(3612, 125, 0);
		bonusImages = new Image[6];
		imgIdx = 0;
		bonusImages[imgIdx++] = GameMain.loadImage(3737, 180, 0);
		bonusImages[imgIdx++] = GameMain.loadImage(3917, 171, 0);
		bonusImages[imgIdx++] = GameMain.loadImage(4088, 176, 0);
		bonusImages[imgIdx++] = GameMain.loadImage(4264, 183, 0);
		bonusImages[imgIdx++] = GameMain.loadImage(4447, 133, 0);
		bonusImages[imgIdx++] = GameMain.loadImage(4580, 123, 0);
	}

	public static final void unloadImages() {
		if (bonusImages != null) {
			for (int idx = 0; idx < bonusImages.length; idx++) {
				bonusImages[idx] = null;
			}
		}
		if (tileImages != null) {
			for (int idx = 0; idx < tileImages.length; idx++) {
				tileImages[idx] = null;
			}
		}
	}

	/**
	 * Builds a board: picks the image set and cell size by variant, makes the darkened backdrop,
	 * sizes the grid, fills it from saved cells or random types, and centres the cursor.
	 */
	private void loadLevel(boolean restored) {
		releaseBoard();
		images = new Image[8];
		int idx = 0;
		byte col = 0;
		if (variant == 0) {
			idx = 2;
			while (idx < images.length) {
				images[idx] = tileImages[idx - 2];
				idx++;
			}
			cellSize = 13;
			bottomBarHeight = 39;
		} else {
			idx = 2;
			while (idx < images.length) {
				images[idx] = bonusImages[idx - 2];
				idx++;
			}
			cellSize = 10;
			bottomBarHeight = 30;
		}
		boardTop = 130 - bottomBarHeight;
		rowHeight = cellSize + 4;
		// The backdrop image is looked up by the 1-based level number as a string.
		images[0] = GameMain.loadImage("" + (level + 1));
		pixelBuffer = new int[130 * (130 - bottomBarHeight)];
		images[0].getRGB(pixelBuffer, 0, 130, 0, 0, 130, 130
				- bottomBarHeight);
		idx = 0;
		while (idx < pixelBuffer.length) {
			// Each colour channel is shifted right by 2 and masked back into its own byte, so 255
			// becomes 63; alpha is discarded.
			pixelBuffer[idx] = ((pixelBuffer[idx] & 255) >> 2)
					| (((pixelBuffer[idx] & 65280) >> 2) & 65280)
					| (((pixelBuffer[idx] & 16711680) >> 2) & 16711680);
			idx++;
		}
		images[1] = Image.createRGBImage(pixelBuffer, 130,
				130 - bottomBarHeight, false);
		pixelBuffer = null;
		if (restored) {
			columns = GameMain.boardColumns;
			rows = GameMain.boardRows;
		} else {
			columns = 130 / cellSize;
			rows = (130 - bottomBarHeight) / cellSize;
		}
		// A leftover taller than three quarters of a cell adds a row; both built-in layouts divide
		// exactly (91 / 13 = 7, 100 / 10 = 10).
		int leftover = (130 - bottomBarHeight) - rows * cellSize;
		if (leftover * 4 > cellSize * 3) {
			rows++;
		}
		Gem.cellSize = cellSize;
		Gem.boardHeight = 130 - bottomBarHeight;
		originX = (130 - columns * cellSize) >> 1;
		grid = new Gem[rows][columns];
		columnTypes = new byte[columns];
		// Variant 0 at level 0 with 7 rows fills 3 + 1 - 2 = 2 rows; level 3 needs 10 + 6 + 1 = 17
		// lines.
		int above = (rows >> 1) + level + 1;
		linesLeft = 10 + level * 2 + level / 2;
		if (variant == 0) {
			above -= 2;
		}
		if (above >= rows) {
			above = rows - 1;
		}
		if (restored) {
			linesLeft = GameMain.linesTotal;
			col = 0;
			while (col < columns) {
				byte fillType = 0;
				byte row = 0;
				while (row < rows) {
					// Negative saved entries mean empty cells; the strip type ends up as the
					// topmost saved gem's type, or 0.
					if (GameMain.savedGems[row][col] >= 0) {
						grid[row][col] = Gem.create(row, col, GameMain.savedGems[row][col]);
						fillType = GameMain.savedGems[row][col];
					} else {
						grid[row][col] = null;
					}
					row++;
				}
				columnTypes[col] = fillType >= 0 ? fillType : 0;
				col++;
			}
		} else {
			col = 0;
			while (col < columns) {
				byte fillType = 0;
				byte row = 0;
				while (row < rows) {
					if (row < above) {
						fillType = (byte) (random.nextInt() % 4);
						if (fillType < 0) {
							fillType = (byte) (-fillType);
						}
						grid[row][col] = Gem.create(row, col, fillType);
					} else {
						grid[row][col] = null;
					}
					row++;
				}
				// The next-row type matches the topmost random gem in the column, or 0 when no
				// rows are filled.
				columnTypes[col] = fillType;
				col++;
			}
		}
		cursorCol = columns >> 1;
		cursorRow = rows >> 1;
		cursorVisible = true;
		swapping = false;
		resetCursor();
	}

	/**
	 * Unlike resetCursorState, clips the full 130-pixel height, clears the dirty flags, requests a
	 * full redraw and aligns cursorCell with the cursor.
	 */
	public final void resetCursor() {
		clipRect[1] = clipRect[0] = scrollY = scrollX = 0;
		redrawScroll = false;
		settled = false;
		dropping = false;
		idle = false;
		needsRedraw = true;
		cursorCell[0] = cursorCol;
		cursorCell[1] = cursorRow;
		clipRect[2] = 130;
		clipRect[3] = 130;
		scrollX = 0;
		scrollY = 0;
		scrollH = 130;
		rangeRect[0] = 0;
		rangeRect[1] = columns - 1;
		rangeRect[2] = 0;
		rangeRect[3] = rows - 1;
	}

	/**
	 * Opens the menu over the current state, remembered in previousState; stateTimer stays frozen
	 * while it is shown.
	 */
	final void openMenu() {
		previousState = state;
		choice = 0;
		state = 5;
		stateTimer = 0L;
		needsRedraw = true;
		resetCursorState();
		GameMain.showMessage(Strings.texts[3], null);
	}

	final void markDirty() {
		needsRedraw = true;
		resetCursorState();
	}

	/**
	 * Empties the grid row by row into fallingBlocks, passing col + row to each gem's moveTo, and
	 * sets clearing so state 4 keeps animating them.
	 */
	private void gatherFallingBlocks() {
		fallingBlocks.clear();
		int row = 0, col = 0;
		Gem force = null;
		row = 0;
		while (row < rows) {
			col = 0;
			while (col < columns) {
				force = grid[row][col];
				if (force != null) {
					fallingBlocks.addElement(force);
					grid[row][col] = null;
					force.moveTo(col + row);
				}
				col++;
			}
			row++;
		}
		clearing = true;
	}

	/**
	 * Flood-fills the four-neighbour group sharing the cursor gem's type; containsCell skips gems
	 * pushed twice before being popped.
	 */
	private void findMatchGroup() {
		int cell = 0, type = 0;
		Gem seed = grid[cursorRow][cursorCol];
		if (seed != null) {
			type = seed.type;
		} else {
			swapping = false;
			fallingBlocks.removeAllElements();
			return;
		}
		fallingBlocks.clear();
		pendingStack.push(seed);
		Gem force = null;
		while (!pendingStack.empty()) {
			force = (Gem) pendingStack.pop();
			if (fallingBlocks.containsCell(force.row, force.column)) {
				continue;
			} else {
				fallingBlocks.addElement(force);
				if (force.row > 0 && grid[force.row - 1][force.column] != null
						&& (grid[force.row - 1][force.column]).type == type
						&& !fallingBlocks.containsCell(force.row - 1,
								force.column)) {
					pendingStack.push(grid[force.row - 1][force.column]);
				}
				if (force.column > 0
						&& grid[force.row][force.column - 1] != null
						&& (grid[force.row][force.column - 1]).type == type
						&& !fallingBlocks.containsCell(force.row,
								force.column - 1)) {
					pendingStack.push(grid[force.row][force.column - 1]);
				}
				if (force.row < rows - 1
						&& grid[force.row + 1][force.column] != null
						&& (grid[force.row + 1][force.column]).type == type
						&& !fallingBlocks.containsCell(force.row + 1,
								force.column)) {
					pendingStack.push(grid[force.row + 1][force.column]);
				}
				if (force.column < columns - 1
						&& grid[force.row][force.column + 1] != null
						&& (grid[force.row][force.column + 1]).type == type
						&& !fallingBlocks.containsCell(force.row,
								force.column + 1)) {
					pendingStack.push(grid[force.row][force.column + 1]);
				}
			}
		}
		// Cells are cleared and the column mask built before scoring and compaction, which read
		// both; smaller groups release swapping at once.
		if (fallingBlocks.size() >= 3) {
			clearMask = 0;
			cell = 0;
			while (cell < fallingBlocks.size()) {
				force = (Gem) fallingBlocks.elementAt(cell);
				grid[force.row][force.column] = null;
				clearMask |= 1 << force.column;
				cell++;
			}
			clearing = true;
			scoreCleared();
			collapseMatches();
		} else {
			swapping = false;
			fallingBlocks.removeAllElements();
		}
	}
}
