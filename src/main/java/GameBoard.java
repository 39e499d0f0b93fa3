/*
 * Runs one gem-clearing board on a 176 by 220 screen: a grid of Cell objects, a state machine for
 * intro, ready, play, pause, game over and level won, and the drawing and input for each state.
 * update adds the elapsed time to stateTimer and dispatches on state, and paint draws for the same
 * state. In play, a select press flood-fills same-type neighbours of the cursor cell. Groups of
 * three or more are scored and removed, then the columns collapse downward and empty columns close
 * toward the middle, each step animated through Cell.fall. When not selecting, a drop timer fills
 * a preview bar and then pushes a new bottom row under the grid. Dirty flags plus clipRect and
 * drawBounds limit each repaint to the changed area.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard {

	public byte theme = 0;
	/**
	 * Zero-based level. updateLevelWon raises it to at most 4; each level won after that raises
	 * penalty instead.
	 */
	public byte level = 0;
	static final byte THEME_1 = 0;

	public int score;
	public int movesLeft;
	/**
	 * Above zero, updateDropTimer copies column types into the next row only when random.nextInt()
	 * % (penalty + 1) is zero, so the copy happens less often as it grows.
	 */
	public int penalty;
	/**
	 * Rank from ImageLoader.rankScore at game over; a negative value makes refreshPlaceLabel show
	 * the no-place text.
	 */
	int scorePlace = -1;

	/**
	 * Public copy of the repaint origin and width; there is no matching height field, which lives
	 * only in clipRect[3].
	 */
	public int clipX = 0;
	public int clipY = 0;
	public int clipWidth = BOARD_WIDTH;

	/**
	 * Values of state and previousState, dispatched by both update and paint.
	 */
	static final byte STATE_INTRO = 0;
	static final byte STATE_PLAY = 1;
	static final byte STATE_READY = 2;
	static final byte STATE_GAME_OVER = 3;
	static final byte STATE_LEVEL_WON = 4;
	static final byte STATE_PAUSE = 5;

	/**
	 * Screen size in pixels; the dialogs centre on 88 and 110, half of each.
	 */
	static final int BOARD_WIDTH = 176;
	static final int BOARD_HEIGHT = 220;

	/**
	 * Indices into boardImages: 0 and 1 are the backdrops, 2 to 5 the gem types 0 to 3, 6 the
	 * cursor and 7 the selected cursor. initLevel fills 2 to 7 from one six-image gem set.
	 */
	static final byte BACKDROP_IMG = 0;
	static final byte DARK_BACKDROP_IMG = 1;
	static final byte BASE_CELL = 2;

	static final byte PLAYER_CURSOR = BASE_CELL + 4;
	static final byte PLAYER_SELECT = PLAYER_CURSOR + 1;

	private Random random;

	TextRenderer levelLabel;
	TextRenderer scoreLabel;
	TextRenderer movesLabel;
	TextRenderer placeLabel;

	/**
	 * Set by spawnNewRow when movesLeft reaches zero; handleGameInput clears it and moves to the
	 * level-won state.
	 */
	private boolean outOfMoves;

	/**
	 * Set by spawnNewRow when a cell sits in the top row; handleGameInput then ends the game.
	 */
	private boolean boardFull;

	/**
	 * Cells of the current match, taken out of the grid and animated until all stop moving;
	 * gatherAllCells also puts the whole board here.
	 */
	private CellList removedCells;

	/**
	 * Work stack for the flood fill in findMatches; it is empty between calls.
	 */
	private Stack floodStack;

	/**
	 * True while removedCells is animating; drawBoard draws those cells separately because they
	 * are no longer in the grid.
	 */
	public boolean matchFound;

	/**
	 * Cells moved down by collapseColumns; when all have stopped, closeEmptyColumns runs.
	 */
	private Vector fallingCells;

	/**
	 * Bit col is set for each column that lost a cell to the current match, so collapseColumns
	 * only scans those columns.
	 */
	private int dirtyColumns;

	private boolean fallingActive;

	private CellList slidingCells;

	private boolean slidingActive;

	/**
	 * Indexed [row][column] with row 0 at the bottom just above the bar; each Cell's row and
	 * column fields must match its slot.
	 */
	public Cell[][] grid;

	/**
	 * Number of preview slots filled so far; a new row is pushed once it exceeds columnCount.
	 */
	private byte dropCounter;

	/**
	 * Milliseconds left over from the last whole dropInterval.
	 */
	private long dropTimer;

	/**
	 * Static, so every board shares the dimensions set by the last initLevel.
	 */
	static int rowCount;
	static int columnCount;

	private int cellSize;

	private int boardBottom;
	private int boardOffsetX;
	private int barHeight;
	private int dropInterval;
	private int bottomBarHeight;

	/**
	 * x, y, width and height given to setClip in drawBoard.
	 */
	private int[] clipRect;

	/**
	 * Cursor column, and row counted upward from the bottom row.
	 */
	private int cursorX;
	private int cursorY;

	/**
	 * True from a select press until the match, fall and slide animations end; while true the drop
	 * timer is paused.
	 */
	private boolean selecting;
	private boolean cursorVisible;

	/**
	 * Milliseconds before a held key repeats.
	 */
	int repeatTimer;

	int lastKey;

	/**
	 * State restored when the pause menu's continue entry is chosen.
	 */
	public byte previousState;

	public byte state;

	/**
	 * Milliseconds spent in the current state; update does not advance it during pause.
	 */
	private long stateTimer;

	public static byte menuSelection;

	private boolean cursorMoved;

	private boolean gridChanged;

	private boolean previewChanged;

	private boolean hudChanged;

	/**
	 * Forces drawBoard to repaint the whole board, the HUD and the preview bar.
	 */
	public boolean needsRedraw;

	/**
	 * Cursor cell at the last drawCursor; handleCursorInput uses it as the other corner of the
	 * partial repaint area.
	 */
	private int[] cursorCell;
	/**
	 * Gem type per column for the next row pushed by spawnNewRow.
	 */
	private byte[] previewTypes;

	/**
	 * Lowest column, highest column, lowest row and highest row that drawGems draws.
	 */
	private int[] drawBounds;

	/**
	 * Static and shared; releaseResources drops it, and initLevel rebuilds it with 8 slots.
	 */
	private static Image[] boardImages = null;
	/**
	 * Six images per set. initLevel uses set A for THEME_1 and set B otherwise, and drawMenuDialog
	 * uses set B as menu markers.
	 */
	public static Image[] gemImagesA = null;
	public static Image[] gemImagesB = null;

	/**
	 * A negative startScore starts a new game in the intro state, and the first update then runs
	 * startLevel. Any other value restores a saved board through initLevel(true) and ends in the
	 * ready state, with previousState taken from ImageLoader.savedState. The instance initializer
	 * has already run by now, so the lists that releaseResources clears exist.
	 */
	public GameBoard(byte level, byte theme, int startScore) {
		random = new Random();
		cursorCell = new int[2];
		cursorVisible = true;
		removedCells = new CellList();
		floodStack = new Stack();
		clipRect = new int[4];
		drawBounds = new int[4];
		this.level = level;
		this.theme = theme;
		penalty = 0;
		computeDropInterval();
		stateTimer = 0L;
		boardFull = false;
		outOfMoves = false;
		if (startScore < 0) {
			state = STATE_INTRO;
			resetState();
		} else {
			score = startScore;
			state = STATE_PAUSE;
			initLevel(true);
			previousState = ImageLoader.savedState;
			stateTimer = 0L;
			needsRedraw = true;
			resetClipRect();
			state = STATE_READY;
		}
		refreshLevelLabel();
		refreshScoreLabel();
		refreshMovesLabel();
	}

	/**
	 * Each refresh method clears the old renderer before building a new one from the current
	 * value, so they must be called after score, movesLeft, level or scorePlace changes.
	 */
	final void refreshPlaceLabel() {
		if (placeLabel != null) {
			placeLabel.clear();
			placeLabel = null;
		}
		if (scorePlace >= 0) {
			// The place is shown counting from 1.
			placeLabel = new TextRenderer(Strings.texts[40] + (1 + scorePlace), TextRenderer.STYLE_BIG);
		} else
			placeLabel = new TextRenderer(Strings.texts[41], TextRenderer.STYLE_BIG);
	}

	final void refreshLevelLabel() {
		if (levelLabel != null) {
			levelLabel.clear();
			levelLabel = null;
		}
		// Levels are shown counting from 1.
		levelLabel = new TextRenderer(Strings.texts[19] + ":" + (1 + level), TextRenderer.STYLE_SMALL);
	}

	final void refreshScoreLabel() {
		if (scoreLabel != null) {
			scoreLabel.clear();
			scoreLabel = null;
		}
		scoreLabel = new TextRenderer(Strings.texts[25] + ": " + score, TextRenderer.STYLE_BLACK);
	}

	final void refreshMovesLabel() {
		if (movesLabel != null) {
			movesLabel.clear();
			movesLabel = null;
		}
		movesLabel = new TextRenderer(Strings.texts[26] + ": " + movesLeft, TextRenderer.STYLE_BLACK);
	}

	private void computeDropInterval() {
		// Level 0 gives 750 and level 4 gives 622. spawnNewRow lowers it by a further 4 per row,
		// and startLevel sets it again for the next level.
		// It is a divisor in updateDropTimer, so it must stay above zero.
		dropInterval = 750 - level * 32;
	}

	public final void paint(Graphics g) {
		switch (state) {
			case STATE_INTRO:
				drawIntro(g);
				break;
			case STATE_READY:
				drawReady(g);
				break;
			case STATE_GAME_OVER:
				drawGameOver(g);
				break;
			case STATE_PLAY:
				drawBoard(g);
				break;
			case STATE_LEVEL_WON:
				drawLevelWon(g);
				break;
			case STATE_PAUSE:
				drawBoard(g);
				drawMenuDialog(g);
				break;
		}
	}

	/**
	 * Draws a rounded box centred on 88 and 110, padded by 40 pixels at the sides and 10 at the
	 * top and bottom, holding a title, a separator line, then continue and exit. The entry
	 * matching menuSelection uses the big style. Each label is cleared right after drawing,
	 * because a new renderer is built on every paint.
	 */
	private void drawMenuDialog(Graphics g) {
		g.setClip(0, 0, BOARD_WIDTH, BOARD_HEIGHT);
		TextRenderer exitLabel = new TextRenderer(Strings.texts[1], menuSelection == 1 ? TextRenderer.STYLE_BIG
				: TextRenderer.STYLE_BLACK);
		TextRenderer continueLabel = new TextRenderer(Strings.texts[2], menuSelection == 0 ? TextRenderer.STYLE_BIG
				: TextRenderer.STYLE_BLACK);
		int width = exitLabel.getWidth() > continueLabel.getWidth() ? exitLabel.getWidth()
				: continueLabel.getWidth();
		int labelHeight = exitLabel.getLineHeight();
		int totalHeight = ImageLoader.itemHeight + labelHeight + labelHeight + 3 + 3;
		int y = 110 - (totalHeight >> 1);

		g.setColor(0x7CB3);
		// The fill and the outline use the same rectangle, so the white border frames the coloured
		// box exactly.
		g.fillRoundRect(88 - (width >> 1) - 40, y - 10, width + 40 + 40, totalHeight + 10 + 10, 5, 5);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(88 - (width >> 1) - 40, y - 10, width + 40 + 40, totalHeight + 10 + 10, 5, 5);

		TextRenderer messageLabel = new TextRenderer(Strings.texts[34], TextRenderer.STYLE_BIG);
		messageLabel.draw(g, 88 - messageLabel.getWidth() / 2, y, 20);
		messageLabel.clear();

		g.setColor(0xFFFFFF);
		g.fillRect(88 - (width >> 1) - 40, y + 3 + ImageLoader.titleHeight + 3, width + 40 + 40, 1);

		continueLabel.draw(g, 88 - (continueLabel.getWidth() >> 1), y + ImageLoader.itemHeight + 6, 20);
		continueLabel.clear();
		exitLabel.draw(g, 88 - (exitLabel.getWidth() >> 1),
				y + ImageLoader.itemHeight + 6 + 3 + exitLabel.getLineHeight(), 20);
		exitLabel.clear();
		// Gem markers are drawn only when the set is loaded; unloadGemImages empties the entries
		// but keeps the array.
		if (gemImagesB[0] != null) {
			int gemY = y + ImageLoader.itemHeight + 6;
			// Selection 1 moves the markers down by one label line plus the 3-pixel gap, onto the
			// exit label.
			if (menuSelection != 0) {
				gemY += 3 + exitLabel.getLineHeight();
			}
			int gemX = menuSelection == 0 ? continueLabel.getWidth() >> 1
					: exitLabel.getWidth() >> 1;
			// Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the two markers sit 8 pixels outside
			// each end of the selected label.
			g.drawImage(gemImagesB[menuSelection], 88 - gemX - 8, gemY, 24);
			g.drawImage(gemImagesB[menuSelection], 88 + gemX + 8, gemY, 20);
		}
	}

	private void drawMessage(Graphics g, int textIndex) {
		drawMessageBox(g, textIndex, null);
	}

	private void drawMessageBox(Graphics g, int textIndex, TextRenderer extraLabel) {
		TextRenderer label = new TextRenderer(Strings.texts[textIndex], TextRenderer.STYLE_BIG);
		int width = BOARD_WIDTH - 2 * TextRenderer.charWidth(' ', TextRenderer.STYLE_BIG);
		int lineHeight = TextRenderer.lineHeight(TextRenderer.STYLE_BIG);
		int height = lineHeight * (extraLabel != null ? 5 : 3);
		int x = (BOARD_WIDTH - width) / 2;
		int y = (BOARD_HEIGHT - height) / 2;

		g.setClip(0, 0, BOARD_WIDTH, BOARD_HEIGHT);
		g.setColor(0x7CB3);
		g.fillRoundRect(x, y, width, height, 5, 5);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, width, height, 5, 5);
		label.draw(g, 88, y + lineHeight, 17);
		label.clear();
		if (extraLabel != null) {
			extraLabel.draw(g, 88, y + lineHeight * 3, 17);
		}
	}

	private void drawIntro(Graphics g) {
		drawMessage(g, 16);
	}

	private void drawGameOver(Graphics g) {
		drawBoard(g);
		drawMessageBox(g, 22, placeLabel);
	}

	private void drawLevelWon(Graphics g) {
		drawBackdrop(g);
	}

	private void drawReady(Graphics g) {
		drawBoard(g);
		drawMessage(g, 24);
	}

	/**
	 * Draws in layers: backdrop, grid gems, cells still animating out of a match, level label,
	 * cursor, then the HUD and preview bar only when flagged.
	 */
	private void drawBoard(Graphics g) {
		g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		drawBackdrop(g);
		drawGems(g);
		if (matchFound) {
			drawMatchedCells(g);
		}
		if (state != STATE_LEVEL_WON) {
			levelLabel.draw(g, BOARD_WIDTH - 1, 2, 24);
		}
		drawCursor(g);
		if (needsRedraw | hudChanged | gridChanged) {
			drawHud(g);
		}
		if (needsRedraw | previewChanged | gridChanged) {
			drawPreview(g);
		}
		// In play, every flag and area is zeroed after drawing, so the next paint draws nothing
		// until handleCursorInput marks something.
		if (state == STATE_PLAY) {
			cursorMoved = false;
			gridChanged = false;
			previewChanged = false;
			hudChanged = false;
			needsRedraw = false;
			clipX = clipY = clipWidth = 0;
			drawBounds[3] = drawBounds[2] = drawBounds[1] = drawBounds[0] = 0;
			clipRect[3] = clipRect[2] = clipRect[1] = clipRect[0] = 0;
		}
	}

	/**
	 * Outside the level-won state the darkened backdrop is used, or a plain fill above the bar
	 * when it is missing; level won shows the bright backdrop alone.
	 */
	private void drawBackdrop(Graphics g) {
		if (boardImages == null) {
			return;
		}
		if (state != STATE_LEVEL_WON) {
			if (boardImages[DARK_BACKDROP_IMG] != null) {
				g.drawImage(boardImages[DARK_BACKDROP_IMG], 0, 0, 20);
				return;
			}
			g.setColor(0x3040);
			g.fillRect(0, 0, BOARD_WIDTH, BOARD_HEIGHT - bottomBarHeight);
		} else if (boardImages[BACKDROP_IMG] != null) {
			g.drawImage(boardImages[BACKDROP_IMG], 0, 0, 20);
		}
	}

	/**
	 * Fills the area below the preview bar. A full redraw also covers the status bar of height
	 * ImageLoader.statusBarHeight at the bottom; otherwise the fill stops above it. Score and
	 * moves are centred vertically in the space left, score left-aligned and moves right-aligned.
	 */
	private void drawHud(Graphics g) {
		int top = boardBottom + barHeight;
		int statusBarTop = BOARD_HEIGHT - ImageLoader.statusBarHeight;
		g.setColor(0x6A99);
		if (needsRedraw) {
			g.setClip(0, top, BOARD_WIDTH, BOARD_HEIGHT - top);
			g.fillRect(0, top, BOARD_WIDTH, BOARD_HEIGHT - top);
		} else {
			g.setClip(0, top, BOARD_WIDTH, statusBarTop - top);
			g.fillRect(0, top, BOARD_WIDTH, statusBarTop - top);
		}
		int y = (top + statusBarTop - scoreLabel.getLineHeight()) / 2;
		scoreLabel.draw(g, 2, y, 20);
		movesLabel.draw(g, BOARD_WIDTH - 2, y, 24);
	}

	/**
	 * Draws the first min(dropCounter, columns) preview slots from the left. When only the preview
	 * changed, the clip covers just the newest slot, limit - 1; for example, dropCounter 3 clips
	 * to slot 2.
	 */
	private void drawPreview(Graphics g) {
		int limit = Math.min(dropCounter, previewTypes.length);
		if (needsRedraw | gridChanged) {
			g.setColor(0x0A09);
			g.setClip(0, boardBottom, BOARD_WIDTH, barHeight);
			g.fillRect(0, boardBottom, BOARD_WIDTH, barHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, boardBottom, BOARD_WIDTH, 1);
			g.fillRect(0, boardBottom + barHeight - 1, BOARD_WIDTH, 1);
		} else if (previewChanged) {
			g.setClip(boardOffsetX + cellSize * (limit - 1), boardBottom + 2, cellSize, cellSize);
		}
		int x = boardOffsetX;
		for (int i = 0; i < limit; i++) {
			g.drawImage(boardImages[BASE_CELL + previewTypes[i]], x, boardBottom + 2, 20);
			x += cellSize;
		}
	}

	/**
	 * Anchor 36 is BOTTOM|LEFT, so cell.y is the bottom edge of the gem.
	 */
	private void drawGems(Graphics g) {
		for (int col = 0; col < columnCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				Cell cell = grid[row][col];
				if (cell != null) {
					boolean inBounds = cell.column >= drawBounds[0]
							&& cell.column <= drawBounds[1]
							&& cell.row >= drawBounds[2]
							&& cell.row <= drawBounds[3];
					if (inBounds) {
						g.drawImage(boardImages[BASE_CELL + cell.type],
								boardOffsetX + cell.x, cell.y, 36);
					}
				}
			}
		}
	}

	/**
	 * Rows grow upward from the bar. With cellSize 16 and bottomBarHeight 44, row 0 is drawn at y
	 * 220 - 44 - 16 = 160. The drawn cell is stored in cursorCell for the next partial repaint.
	 */
	private void drawCursor(Graphics g) {
		if (cursorVisible && state == STATE_PLAY) {
			int x = boardOffsetX + cursorX * cellSize;
			int y = BOARD_HEIGHT - bottomBarHeight - cursorY * cellSize - cellSize;
			if (!needsRedraw) {
				g.setClip(x, y, cellSize, cellSize);
			}
			g.drawImage(selecting ? boardImages[PLAYER_SELECT] : boardImages[PLAYER_CURSOR], x, y, 20);
			cursorCell[0] = cursorX;
			cursorCell[1] = cursorY;
		}
	}

	/**
	 * Any key bit in the first mask toggles the selection, and any bit in the second confirms it.
	 */
	protected final void updatePauseMenu(int down) {
		if ((down & 0x8203) != 0) {
			// Toggles between 0 and 1. Selection 0 highlights the continue label and resumes
			// previousState; selection 1 leaves to the main menu.
			if (menuSelection == 0) {
				menuSelection = 1;
			} else {
				menuSelection = 0;
			}
		} else if ((down & 0x1090) != 0) {
			if (menuSelection == 0) {
				state = previousState;
				stateTimer = 0L;
				needsRedraw = true;
				resetClipRect();
				ImageLoader.showMessage(null, Strings.texts[34]);
			} else {
				// Exit leaves the board in the ready state before the main menu is shown.
				state = STATE_READY;
				ImageLoader.showMenu(false);
			}
		}
	}

	/**
	 * The removal animation of the whole board keeps running, and a confirm key is accepted only
	 * after 3000 ms. Moving to the intro state makes the next update call startLevel for the new
	 * level.
	 */
	protected final void updateLevelWon(int elapsed, int down) {
		needsRedraw = true;
		resetClipRect();
		if (matchFound) {
			updateMatchedCells(elapsed);
		}
		if (stateTimer >= 3000L) {
			if ((down & 0x1090) != 0) {
				if (level < 4) {
					level++;
				} else {
					penalty++;
				}
				if (ImageLoader.maxLevel < level) {
					ImageLoader.maxLevel = level;
				}
				ImageLoader.savedLevel = level;
				refreshLevelLabel();
				state = STATE_INTRO;
				stateTimer = 0L;
				ImageLoader.showMessage(null, Strings.texts[34]);
			}
		}
	}

	/**
	 * computeDropInterval runs again because spawnNewRow lowered the interval during the previous
	 * level.
	 */
	protected final void startLevel() {
		SoundPlayer.stop();
		initLevel(false);
		computeDropInterval();
		refreshMovesLabel();
		state = STATE_READY;
		stateTimer = 0L;
		needsRedraw = true;
		resetClipRect();
	}

	/**
	 * Play starts once the ready message has shown for more than 1000 ms.
	 */
	protected final void updateReady() {
		if (stateTimer > 1000L) {
			state = STATE_PLAY;
			stateTimer = 0L;
			needsRedraw = true;
			resetClipRect();
		}
	}

	/**
	 * The key is ignored for the first 500 ms, so the game-over box stays visible at least that
	 * long.
	 */
	protected final void updateGameOver(int down) {
		if (stateTimer > 500L && (down & 0x10) != 0) {
			stateTimer = 0L;
			ImageLoader.showMenu(true);
		}
	}

	protected final void handleGameInput(int elapsed, int held, int down, int released) {
		// The pause key is checked first, so it wins over a full board or running out of
		// moves.
		if ((down & 0x20) != 0) {
			previousState = state;
			menuSelection = 0;
			state = STATE_PAUSE;
			stateTimer = 0L;
			needsRedraw = true;
			resetClipRect();
			ImageLoader.showMessage(Strings.texts[3], null);
			return;
		}
		// Game over ranks the score and builds placeLabel, which drawGameOver shows in the message
		// box.
		if (boardFull) {
			state = STATE_GAME_OVER;
			stateTimer = 0L;
			SoundPlayer.play(3);
			scorePlace = ImageLoader.rankScore(score);
			refreshPlaceLabel();
			needsRedraw = true;
			resetClipRect();
			ImageLoader.showMessage(Strings.texts[1], null);
			return;
		}
		if (outOfMoves) {
			outOfMoves = false;
			state = STATE_LEVEL_WON;
			stateTimer = 0L;
			SoundPlayer.play(2);
			// Moves every cell out of the grid into the removal animation that updateLevelWon
			// runs.
			gatherAllCells();
			ImageLoader.showMessage(Strings.texts[18], null);
			return;
		}
		handleCursorInput(elapsed, held, down, released);
	}

	/**
	 * The intro state is transient: its first update builds the level and switches to ready.
	 */
	protected final void update(int elapsed, int held, int down, int released) {
		if (state != STATE_PAUSE) {
			stateTimer += elapsed;
		}
		switch (state) {
			case STATE_INTRO:
				startLevel();
				break;
			case STATE_PLAY:
				handleGameInput(elapsed, held, down, released);
				break;
			case STATE_READY:
				updateReady();
				break;
			case STATE_GAME_OVER:
				updateGameOver(down);
				break;
			case STATE_LEVEL_WON:
				updateLevelWon(elapsed, down);
				break;
			case STATE_PAUSE:
				updatePauseMenu(down);
				break;
			default:
				break;
		}
	}

	/**
	 * Only one direction acts per call, checked in the order left, right, down and up, and each
	 * wraps at the edges. Row 0 is at the bottom, so cursorY-- moves down the screen.
	 */
	protected final void handleCursorInput(int elapsed, int held, int down, int released) {
		int moveInput;
		// Held keys repeat only after the repeat delay has elapsed
		if (held == lastKey) {
			if (repeatTimer > 0) {
				repeatTimer -= elapsed;
				moveInput = 0;
			} else {
				repeatTimer = 400;
				moveInput = held;
			}
		} else {
			moveInput = lastKey = held;
			repeatTimer = 400;
		}
		if ((moveInput & 0x804) != 0) {
			cursorX--;
			if (cursorX < 0) {
				cursorX = columnCount - 1;
			} else {
				cursorCell[0]++;
			}
			cursorMoved = true;
		} else if ((moveInput & 0x2008) != 0) {
			cursorX++;
			if (cursorX >= columnCount) {
				cursorX = 0;
			} else {
				cursorCell[0]--;
			}
			cursorMoved = true;
		} else if ((moveInput & 0x8002) != 0) {
			cursorY--;
			if (cursorY < 0) {
				cursorY = rowCount - 1;
			} else {
				cursorCell[1]++;
			}
			cursorMoved = true;
		} else if ((moveInput & 0x201) != 0) {
			cursorY++;
			if (cursorY >= rowCount) {
				cursorY = 0;
			} else {
				cursorCell[1]--;
			}
			cursorMoved = true;
		}
		if (cursorCell[1] < 0) {
			cursorCell[1] = 0;
		}
		// The selection is held until the match, fall and slide animations have all finished.
		// Until then a new press cannot start another match.
		if (selecting && !matchFound && !fallingActive && !slidingActive) {
			selecting = false;
		}
		if ((down & 0x1090) != 0 && !selecting) {
			selecting = true;
			findMatches();
		}
		// While selecting, each running animation is advanced and forces a full redraw; otherwise
		// the drop timer advances instead.
		if (selecting) {
			if (matchFound) {
				updateMatchedCells(elapsed);
				needsRedraw = true;
				resetClipRect();
			}
			if (fallingActive) {
				updateFallingCells(elapsed);
				needsRedraw = true;
				resetClipRect();
			}
			if (slidingActive) {
				updateSlidingCells(elapsed);
				needsRedraw = true;
				resetClipRect();
			}
		} else {
			updateDropTimer(elapsed);
		}
		if (!needsRedraw) {
			if (gridChanged) {
				resetClipRect();
			} else {
				// Limit repainting to the area between the old and the new cursor cell
				if (cursorX > cursorCell[0]) {
					clipRect[0] = clipX = boardOffsetX + cursorCell[0] * cellSize;
					clipRect[2] = clipWidth = (cursorX - cursorCell[0] + 1) * cellSize;
					drawBounds[0] = cursorCell[0];
					drawBounds[1] = cursorX;
				} else {
					clipRect[0] = clipX = boardOffsetX + cursorX * cellSize;
					clipRect[2] = clipWidth = (cursorCell[0] - cursorX + 1) * cellSize;
					drawBounds[1] = cursorCell[0];
					drawBounds[0] = cursorX;
				}
				// Screen y uses the higher row's top edge, because rows grow upward from the bar.
				if (cursorY > cursorCell[1]) {
					clipRect[1] = clipY = BOARD_HEIGHT - bottomBarHeight - cursorY * cellSize - cellSize;
					clipRect[3] = (cursorY - cursorCell[1] + 1) * cellSize;
					drawBounds[2] = cursorCell[1];
					drawBounds[3] = cursorY;
				} else {
					clipRect[1] = clipY = BOARD_HEIGHT - bottomBarHeight - cursorCell[1] * cellSize - cellSize;
					clipRect[3] = (cursorCell[1] - cursorY + 1) * cellSize;
					drawBounds[3] = cursorCell[1];
					drawBounds[2] = cursorY;
				}
				// A score change widens the area to the full width; if nothing else changed, it
				// starts at the bottom bar. These adjustments change clipX, clipY and clipWidth
				// but not clipRect.
				if (hudChanged) {
					clipX = 0;
					clipWidth = BOARD_WIDTH;
					if (!gridChanged && !matchFound && !cursorMoved) {
						clipY = BOARD_HEIGHT - bottomBarHeight;
					}
				} else if (previewChanged) {
					// Index of the newest preview slot. With the cursor moved, the area is widened
					// to include that slot; otherwise it becomes just that slot, 2 pixels below
					// the bar's top.
					int i = (dropCounter < previewTypes.length ? dropCounter - 1 : previewTypes.length - 1);
					if (i < 0) {
						i = 0;
					}
					if (matchFound) {
						return;
					}
					if (cursorMoved) {
						int x = boardOffsetX + i * cellSize;
						if (clipX > x) {
							clipWidth += clipX - x;
							clipX = x;
						} else if (clipX + clipWidth < x + cellSize) {
							clipWidth = x + cellSize - clipX;
						}
					} else {
						clipX = boardOffsetX + i * cellSize;
						clipWidth = cellSize;
						clipY = BOARD_HEIGHT - bottomBarHeight + 2;
					}
				}
			}
		} else {
			resetClipRect();
		}
	}

	/**
	 * Covers the whole board above the bottom bar and the whole grid. resetState instead uses the
	 * full screen height.
	 */
	public final void resetClipRect() {
		clipRect[3] = clipRect[2] = clipRect[1] = clipRect[0] = clipY = clipX = 0;
		clipWidth = clipRect[2] = BOARD_WIDTH;
		clipRect[3] = BOARD_HEIGHT;
		clipRect[3] -= bottomBarHeight;
		drawBounds[0] = 0;
		drawBounds[1] = columnCount - 1;
		drawBounds[2] = 0;
		drawBounds[3] = rowCount - 1;
	}

	/**
	 * A cell in the top row sets boardFull and uses no move. Reaching zero moves sets outOfMoves
	 * before the grid shifts. Otherwise the interval shortens by 4 ms, and every column moves up
	 * one row.
	 */
	private void spawnNewRow() {
		boolean hasTopRow = false;
		gridChanged = true;
		for (int col = 0; col < columnCount; col++) {
			// An occupied second-highest row picks sound 1 instead of 4 for the new row.
			if (grid[rowCount - 2][col] != null) {
				hasTopRow = true;
				break;
			}
		}
		for (int col = 0; col < columnCount; col++) {
			if (grid[rowCount - 1][col] != null) {
				boardFull = true;
				return;
			}
		}
		movesLeft--;
		refreshMovesLabel();
		if (movesLeft <= 0) {
			outOfMoves = true;
			return;
		}
		dropInterval -= 4;
		// Push every column up by one row and insert the prepared gems at the bottom
		for (byte col = 0; col < columnCount; col++) {
			// Copies from the top down so that no cell is overwritten before it is moved. Screen y
			// falls by one cell as the row rises.
			for (byte row = (byte) (rowCount - 2); row >= 0; row--) {
				grid[row + 1][col] = grid[row][col];
				Cell cell = grid[row][col];
				if (cell != null) {
					cell.row++;
					cell.y -= cellSize;
				}
			}
			// The new bottom row takes the preview types that drawPreview shows in the bar.
			grid[0][col] = Cell.create(0, col, previewTypes[col]);
		}
		SoundPlayer.play(hasTopRow ? 1 : 4);
	}

	/**
	 * dropCounter gains one step for each whole interval passed, and the remainder is kept. For
	 * example, an interval of 750 and a timer of 800 add one step and leave 50. After columnCount
	 * + 1 steps a row is pushed and new random types 0 to 3 are chosen.
	 */
	private void updateDropTimer(int elapsed) {
		dropTimer += elapsed;
		if (dropTimer > dropInterval) {
			dropCounter = (byte) (dropCounter + dropTimer / dropInterval);
			dropTimer %= dropInterval;
			if (dropCounter > columnCount) {
				spawnNewRow();
				dropCounter = 0;
				int i;
				for (i = 0; i < columnCount; i++) {
					previewTypes[i] = (byte) Math.abs(random.nextInt() % 4);
				}
				boolean copyStep = penalty == 0;
				if (!copyStep && random.nextInt() % (penalty + 1) == 0) {
					copyStep = true;
				}
				// For each column whose second-highest row is occupied, that column and the next
				// one take the type of the column's bottom cell. When it is the last column, the
				// column before it takes that type instead.
				if (theme == THEME_1 && copyStep) {
					for (i = 0; i < columnCount; i++) {
						if (grid[rowCount - 2][i] != null) {
							previewTypes[i] = grid[0][i].type;
							i++;
							if (i < columnCount) {
								previewTypes[i] = previewTypes[i - 1];
								continue;
							}
							i--;
							previewTypes[i - 1] = previewTypes[i];
						}
					}
				}
			} else {
				// A step was added without a new row, so only the preview slot needs repainting.
				previewChanged = true;
			}
		}
	}

	/**
	 * Column closing waits until every falling cell has stopped, so cells never slide sideways in
	 * mid-fall.
	 */
	private void updateFallingCells(int elapsed) {
		int size = fallingCells.size();
		boolean allFinished = true;
		for (int i = 0; i < size; i++) {
			Cell cell = (Cell) fallingCells.elementAt(i);
			cell.fall(elapsed);
			if (allFinished && cell.moving) {
				allFinished = false;
			}
		}
		if (allFinished) {
			fallingCells.removeAllElements();
			fallingActive = false;
			closeEmptyColumns();
		}
	}

	private void updateSlidingCells(int elapsed) {
		int size = slidingCells.size();
		boolean allFinished = true;
		for (int i = 0; i < size; i++) {
			Cell cell = (Cell) slidingCells.elementAt(i);
			cell.fall(elapsed);
			if (allFinished && cell.moving) {
				allFinished = false;
			}
		}
		if (allFinished) {
			slidingActive = false;
			slidingCells.removeAllElements();
		}
	}

	/**
	 * When all removed cells stop, matchFound clears, which lets handleCursorInput end the
	 * selection.
	 */
	private void updateMatchedCells(int elapsed) {
		int size = removedCells.size();
		boolean allFinished = true;
		for (int i = 0; i < size; i++) {
			Cell cell = (Cell) removedCells.elementAt(i);
			cell.fall(elapsed);
			if (allFinished && cell.moving) {
				allFinished = false;
			}
		}
		if (allFinished) {
			matchFound = false;
			removedCells.clear();
		}
	}

	/**
	 * Drawn from the end of the list, so earlier cells end up on top.
	 */
	private void drawMatchedCells(Graphics g) {
		int size = removedCells.size();
		for (int i = size - 1; i >= 0; i--) {
			Cell cell = (Cell) removedCells.elementAt(i);
			if (cell != null) {
				g.drawImage(boardImages[BASE_CELL + cell.type], boardOffsetX + cell.x, cell.y, 36);
			}
		}
	}

	/**
	 * Points are 2 to the power of the group size under 10, else 1024 + 8 × size. For example, 3
	 * cells give 8, 9 give 512 and 10 give 1104. Each removed cell receives its list index through
	 * slide before being animated.
	 */
	private void scoreMatches() {
		int size = removedCells.size();
		score += (size < 10 ? 1 << size : 1024 + 8 * size);
		refreshScoreLabel();
		hudChanged = true;
		for (int i = 0; i < size; i++) {
			Cell cell = (Cell) removedCells.elementAt(i);
			cell.slide(i);
		}
	}

	/**
	 * In each dirty column, offset counts the empty slots seen from the bottom, and each later
	 * cell drops by that many rows. For example, cells at rows 0, 2 and 3 with row 1 empty move to
	 * rows 1 and 2. With nothing to drop, columns close at once.
	 */
	private void collapseColumns() {
		fallingCells.removeAllElements();
		for (int col = 0; col < columnCount; col++) {
			if ((dirtyColumns & (1 << col)) != 0) {
				byte offset = 0;
				for (int row = 0; row < rowCount; row++) {
					Cell cell = grid[row][col];
					if (cell == null) {
						offset--;
					} else {
						if (offset < 0) {
							grid[row][col] = null;
							grid[offset + row][col] = cell;
							cell.fall(offset);
							fallingCells.addElement(cell);
						}
					}
				}
			}
		}
		if (fallingCells.size() > 0) {
			fallingActive = true;
		} else {
			closeEmptyColumns();
		}
	}

	/**
	 * Runs after collapse, so an empty bottom slot means an empty column, and each column's cells
	 * are contiguous from row 0, which is what the break at the first gap relies on.
	 */
	private void closeEmptyColumns() {
		slidingCells.removeAllElements();
		// Close empty columns by moving both halves towards the middle
		int pivot = 1 + columnCount >> 1;
		byte gap = 0;
		for (int col = pivot; col < columnCount; col++) {
			if (grid[0][col] == null) {
				gap--;
			} else if (gap != 0) {
				for (int row = 0; row < rowCount; row++) {
					if (grid[row][col] == null) {
						break;
					}
					grid[row][col + gap] = grid[row][col];
					Cell cell = grid[row][col];
					grid[row][col] = null;
					cell.slide(gap);
					slidingCells.addElement(cell);
				}
			}
		}
		gap = 0;
		for (int col = pivot - 1; col >= 0; col--) {
			if (grid[0][col] == null) {
				gap++;
			} else if (gap != 0) {
				for (int row = 0; row < rowCount; row++) {
					if (grid[row][col] == null) {
						break;
					}
					grid[row][col + gap] = grid[row][col];
					Cell cell = grid[row][col];
					grid[row][col] = null;
					cell.slide(gap);
					slidingCells.addElement(cell);
				}
			}
		}
		if (slidingCells.size() > 0) {
			slidingActive = true;
		}
	}

	/**
	 * Drops the shared images, releases every cell and empties the grid and all lists. initLevel
	 * calls this before it builds a new board.
	 */
	public final void releaseResources() {
		boardImages = null;
		if (grid != null) {
			for (int row = 0; row < grid.length; row++) {
				for (int col = 0; col < grid[row].length; col++) {
					if (grid[row][col] != null) {
						grid[row][col].release();
					}
					grid[row][col] = null;
				}
				grid[row] = null;
			}
		}
		grid = null;
		previewTypes = null;
		floodStack.removeAllElements();
		fallingCells.removeAllElements();
		slidingCells.clear();
		removedCells.clear();
		System.gc();
	}

	/**
	 * Both sets must be loaded before initLevel, which copies six entries of one set into
	 * boardImages slots 2 to 7; slots 6 and 7 serve as the cursor images.
	 */
	public static final void loadGemImages() {
		gemImagesA = new Image[6];
		gemImagesA[0] = ImageLoader.loadImage(3003, 219, 0);
		gemImagesA[1] = ImageLoader.loadImage(3222, 221, 0);
		gemImagesA[2] = ImageLoader.loadImage(3443, 204, 0);
		gemImagesA[3] = ImageLoader.loadImage(3647, 250, 0);
		gemImagesA[4] = ImageLoader.loadImage(3897, 260, 0);
		gemImagesA[5] = ImageLoader.loadImage(4157, 234, 0);
		gemImagesB = new Image[6];
		gemImagesB[0] = ImageLoader.loadImage(4391, 209, 0);
		gemImagesB[1] = ImageLoader.loadImage(4600, 214, 0);
		gemImagesB[2] = ImageLoader.loadImage(4814, 195, 0);
		gemImagesB[3] = ImageLoader.loadImage(5009, 210, 0);
		gemImagesB[4] = ImageLoader.loadImage(5219, 227, 0);
		gemImagesB[5] = ImageLoader.loadImage(5446, 207, 0);
	}

	public static final void unloadGemImages() {
		if (gemImagesB != null) {
			for (int i = 0; i < gemImagesB.length; i++) {
				gemImagesB[i] = null;
			}
		}
		if (gemImagesA != null) {
			for (int i = 0; i < gemImagesA.length; i++) {
				gemImagesA[i] = null;
			}
		}
	}

	/**
	 * THEME_1 uses 16-pixel cells with a 44-pixel bar; the other theme uses 11-pixel cells with a
	 * 55-pixel bar. The backdrop is loaded by the name level + 1 as a string, for example "1" for
	 * level 0.
	 */
	private void initLevel(boolean restore) {
		releaseResources();
		boardImages = new Image[8];
		if (theme == THEME_1) {
			for (int i = BASE_CELL; i < boardImages.length; i++) {
				boardImages[i] = gemImagesA[i - BASE_CELL];
			}
			cellSize = 16;
			bottomBarHeight = BOARD_HEIGHT / 5;
		} else {
			for (int i = BASE_CELL; i < boardImages.length; i++) {
				boardImages[i] = gemImagesB[i - BASE_CELL];
			}
			cellSize = 11;
			bottomBarHeight = BOARD_HEIGHT / 4;
		}
		boardBottom = BOARD_HEIGHT - bottomBarHeight;
		barHeight = cellSize + 4;
		boardImages[BACKDROP_IMG] = ImageLoader.loadImage(level + 1 + "");
		pixelBuffer = new int[BOARD_WIDTH * (BOARD_HEIGHT - bottomBarHeight)];
		boardImages[BACKDROP_IMG].getRGB(pixelBuffer, 0, BOARD_WIDTH, 0, 0, BOARD_WIDTH, BOARD_HEIGHT - bottomBarHeight);
		// Darken the backdrop to a quarter of its brightness
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = (pixelBuffer[i] & 0xFF) >> 2
					| (pixelBuffer[i] & 0xFF00) >> 2 & 0xFF00
					| (pixelBuffer[i] & 0xFF0000) >> 2 & 0xFF0000;
		}
		boardImages[DARK_BACKDROP_IMG] = Image.createRGBImage(pixelBuffer, BOARD_WIDTH, BOARD_HEIGHT - bottomBarHeight, false);
		pixelBuffer = null;
		if (restore) {
			columnCount = ImageLoader.gridColumns;
			rowCount = ImageLoader.gridRows;
		} else {
			// Fits whole cells: 11 by 11 for THEME_1 and 16 by 15 otherwise.
			columnCount = BOARD_WIDTH / cellSize;
			rowCount = (BOARD_HEIGHT - bottomBarHeight) / cellSize;
		}
		int leftover = BOARD_HEIGHT - bottomBarHeight - rowCount * cellSize;
		// An extra row is added when the leftover height is more than three quarters of a cell;
		// for example, 13 pixels left over with 16-pixel cells gives 52 > 48.
		if (leftover * 4 > cellSize * 3) {
			rowCount++;
		}
		Cell.cellSize = cellSize;
		Cell.boardHeight = BOARD_HEIGHT - bottomBarHeight;
		// Subtraction binds before the shift, so the grid is centred horizontally.
		boardOffsetX = BOARD_WIDTH - columnCount * cellSize >> 1;
		grid = new Cell[rowCount][columnCount];
		previewTypes = new byte[columnCount];
		// Example: 11 rows at level 0 give 6 starting rows, or 4 in THEME_1. The cap keeps the top
		// row empty, because a filled top row sets boardFull.
		int initialRows = (rowCount >> 1) + level + 1;
		// For levels 0 to 4 this gives 10, 12, 15, 17 and 20 moves.
		movesLeft = 10 + level * 2 + level / 2;
		if (theme == THEME_1) {
			initialRows -= 2;
		}
		if (initialRows >= rowCount) {
			initialRows = rowCount - 1;
		}
		if (restore) {
			movesLeft = ImageLoader.savedMovesLeft;
			for (byte col = 0; col < columnCount; col++) {
				byte lastType = 0;
				for (byte row = 0; row < rowCount; row++) {
					// A negative saved entry means an empty slot. Each column's preview type is
					// the type of its highest saved cell, or 0 if the column is empty.
					if (ImageLoader.savedGrid[row][col] >= 0) {
						lastType = ImageLoader.savedGrid[row][col];
						grid[row][col] = Cell.create(row, col, lastType);
					} else {
						grid[row][col] = null;
					}
				}
				previewTypes[col] = lastType < 0 ? 0 : lastType;
			}
		} else {
			for (byte col = 0; col < columnCount; col++) {
				byte lastType = 0;
				for (byte row = 0; row < rowCount; row++) {
					if (row < initialRows) {
						// The remainder of nextInt by 4 lies between -3 and 3, and negating
						// negatives keeps types between 0 and 3.
						lastType = (byte) (random.nextInt() % 4);
						if (lastType < 0) {
							lastType = (byte) (-lastType);
						}
						grid[row][col] = Cell.create(row, col, lastType);
					} else {
						grid[row][col] = null;
					}
				}
				previewTypes[col] = lastType;
			}
		}
		cursorX = columnCount >> 1;
		cursorY = rowCount >> 1;
		cursorVisible = true;
		selecting = false;
		resetState();
	}

	/**
	 * Clears the dirty flags and marks the whole screen, bar included, for a full redraw.
	 */
	public final void resetState() {
		cursorMoved = false;
		gridChanged = false;
		previewChanged = false;
		hudChanged = false;
		needsRedraw = true;
		cursorCell[0] = cursorX;
		cursorCell[1] = cursorY;
		clipRect[0] = clipX = 0;
		clipRect[1] = clipY = 0;
		clipRect[2] = clipWidth = BOARD_WIDTH;
		clipRect[3] = BOARD_HEIGHT;
		drawBounds[0] = 0;
		drawBounds[1] = columnCount - 1;
		drawBounds[2] = 0;
		drawBounds[3] = rowCount - 1;
	}

	final void showPauseMenu() {
		previousState = state;
		menuSelection = 0;
		state = STATE_PAUSE;
		stateTimer = 0L;
		needsRedraw = true;
		resetClipRect();
		ImageLoader.showMessage(Strings.texts[3], null);
	}

	final void requestRedraw() {
		needsRedraw = true;
		resetClipRect();
	}

	/**
	 * Passes col + row to slide, so cells on the same diagonal get the same value. matchFound lets
	 * updateLevelWon advance them.
	 */
	private void gatherAllCells() {
		removedCells.clear();
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				Cell cell = grid[row][col];
				if (cell != null) {
					removedCells.addElement(cell);
					grid[row][col] = null;
					cell.slide(col + row);
				}
			}
		}
		matchFound = true;
	}

	/**
	 * An empty cursor cell, or a group of fewer than three, cancels the selection and changes
	 * nothing. A cell may be pushed more than once, but the containsCell check on pop adds it only
	 * once. For example, three same-type gems in an L shape are removed, scored at 8 points, and
	 * their columns are marked dirty.
	 */
	private void findMatches() {
		Cell seed = grid[cursorY][cursorX];
		if (seed == null) {
			selecting = false;
			removedCells.removeAllElements();
			return;
		}
		byte targetType = seed.type;
		removedCells.clear();
		// Flood fill over neighbouring cells of the same type
		floodStack.push(seed);
		while (!floodStack.empty()) {
			Cell current = (Cell) floodStack.pop();
			if (!removedCells.containsCell(current.row, current.column)) {
				removedCells.addElement(current);
				if (current.row > 0
						&& grid[current.row - 1][current.column] != null
						&& grid[current.row - 1][current.column].type == targetType
						&& !removedCells.containsCell(current.row - 1, current.column)) {
					floodStack.push(grid[current.row - 1][current.column]);
				}
				if (current.column > 0
						&& grid[current.row][current.column - 1] != null
						&& grid[current.row][current.column - 1].type == targetType
						&& !removedCells.containsCell(current.row, current.column - 1)) {
					floodStack.push(grid[current.row][current.column - 1]);
				}
				if (current.row < rowCount - 1
						&& grid[current.row + 1][current.column] != null
						&& grid[current.row + 1][current.column].type == targetType
						&& !removedCells.containsCell(current.row + 1, current.column)) {
					floodStack.push(grid[current.row + 1][current.column]);
				}
				if (current.column < columnCount - 1
						&& grid[current.row][current.column + 1] != null
						&& grid[current.row][current.column + 1].type == targetType
						&& !removedCells.containsCell(current.row, current.column + 1)) {
					floodStack.push(grid[current.row][current.column + 1]);
				}
			}
		}
		if (removedCells.size() >= 3) {
			dirtyColumns = 0;
			for (int i = 0; i < removedCells.size(); i++) {
				Cell cell = (Cell) removedCells.elementAt(i);
				grid[cell.row][cell.column] = null;
				dirtyColumns |= (1 << cell.column);
			}
			matchFound = true;
			scoreMatches();
			collapseColumns();
		} else {
			selecting = false;
			removedCells.removeAllElements();
		}
	}

	{
		// Instance initializers run before the constructor body, so the lists and defaults exist
		// when initLevel or resetState first run.
		cellSize = 16;
		barHeight = cellSize + 4;
		boardOffsetX = 0;
		dropInterval = 1000;
		bottomBarHeight = 44;
		boardBottom = BOARD_HEIGHT - bottomBarHeight;
		repeatTimer = 0;
		lastKey = 0;
		previousState = 0;
		state = 0;
		cursorMoved = false;
		gridChanged = false;
		previewChanged = false;
		hudChanged = true;
		needsRedraw = false;
		fallingCells = new Vector();
		dirtyColumns = 0;
		fallingActive = false;
		slidingCells = new CellList();
		slidingActive = false;
		dropCounter = 0;
		dropTimer = 0L;
	}

	/**
	 * Scratch buffer for darkening the backdrop; it is null outside initLevel.
	 */
	static int[] pixelBuffer;
}
