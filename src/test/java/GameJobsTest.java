/*
 * Plays a first game through the MIDlet on a wiped store, sending keys as a player would and
 * reading the menu, the board and the sound log to check each job. Each test starts the MIDlet at
 * its main menu and closes it afterwards. newGame presses fire on the first menu item, which is
 * new game because the wiped store keeps no board, and waits up to 3 s for play. Blocks that hold
 * the canvas's lock keep the frame loop's synchronized step from running between their own frames.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of a first game, played with keys on the MIDlet that MicroEmulator starts. */
public class GameJobsTest {

	@Before
	public void start() throws Exception {
		Phone.wipeStore();
		Phone.start();
	}

	@After
	public void close() {
		Phone.closeIfRunning();
	}

	static void newGame() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
	}

	@Test
	public void menuMovesThenNewGameShowsGetReadyForASecondThenTheBoard() throws Exception {
		Phone.press(Phone.DOWN);
		assertEquals(1, ImageLoader.menuSelection);
		Phone.press(Phone.UP);
		assertEquals(0, ImageLoader.menuSelection);
		GameBoard board;
		synchronized (ImageLoader.instance) {
			// The board is set up in the frame after the one that takes fire.
			Phone.tap(Phone.FIRE);
			board = ImageLoader.board;
			assertEquals(GameBoard.STATE_READY, board.state);
			Phone.frame(1000);
			// At 1000 ms the board still shows get ready; one more millisecond reaches play.
			assertEquals("get ready for 1000 ms", GameBoard.STATE_READY, board.state);
			Phone.frame(1);
			assertEquals(GameBoard.STATE_PLAY, board.state);
		}
		assertEquals(11, GameBoard.columnCount);
		assertEquals(11, GameBoard.rowCount);
		boolean[] types = new boolean[4];
		for (int col = 0; col < GameBoard.columnCount; col++) {
			for (int row = 0; row < GameBoard.rowCount; row++) {
				Cell cell = board.grid[row][col];
				// A new level fills the bottom four rows of the 11 × 11 grid and leaves the others
				// empty.
				assertEquals(row < 4, cell != null);
				if (cell != null) {
					types[cell.type] = true;
				}
			}
		}
		// Every one of the four gem types appears somewhere in the filled rows.
		assertTrue(types[0] && types[1] && types[2] && types[3]);
		assertEquals("level:1", board.levelLabel.toString());
		assertEquals("score: 0", board.scoreLabel.toString());
		assertEquals("rows: 10", board.movesLabel.toString());
	}

	@Test
	public void otherThemeHasSixteenByFifteenSmallCells() throws Exception {
		// The menu reads new game, level, theme, so two downs reach theme and fire switches it to
		// theme 1; two ups go back to new game.
		Phone.pressAll(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		Phone.pressAll(Phone.UP, 2);
		newGame();
		assertEquals(1, ImageLoader.board.theme);
		assertEquals(16, GameBoard.columnCount);
		assertEquals(15, GameBoard.rowCount);
		assertEquals(11, Cell.cellSize);
	}

	@Test
	public void cursorMovesWithArrowsAndDigitsWrapsAndRepeats() throws Exception {
		newGame();
		assertArrayEquals(new int[] { 5, 5 }, Phone.cursor(ImageLoader.board));
		Phone.press(Phone.LEFT);
		Phone.press('4');
		Phone.press(Phone.UP);
		Phone.press('2');
		// The cursor is given as column, then row: left and 4 each take a column away, up and 2
		// each add a row, so 5, 5 becomes 3, 7.
		assertArrayEquals(new int[] { 3, 7 }, Phone.cursor(ImageLoader.board));
		Phone.press(Phone.DOWN);
		Phone.press('8');
		Phone.press(Phone.RIGHT);
		Phone.press('6');
		assertArrayEquals(new int[] { 5, 5 }, Phone.cursor(ImageLoader.board));
		Phone.pressAll(Phone.LEFT, 6);
		// Six lefts from column 5 reach 0, then wrap to column 10; six presses of 8 wrap the row
		// the same way.
		assertEquals(10, Phone.cursor(ImageLoader.board)[0]);
		Phone.pressAll('8', 6);
		assertEquals(10, Phone.cursor(ImageLoader.board)[1]);
		synchronized (ImageLoader.instance) {
			// Held for 26 frames of 40 ms: the press, then a move each 400 ms.
			ImageLoader.instance.keyPressed(Phone.RIGHT);
			for (int i = 0; i < 26; i++) {
				Phone.frame(40);
			}
			ImageLoader.instance.keyReleased(Phone.RIGHT);
			// One more frame lets step see the release.
			Phone.frame(40);
		}
		assertEquals("from 10 to 0, 1 and 2", 2, Phone.cursor(ImageLoader.board)[0]);
	}

	@Test
	public void fireRemovesAGroupOfThreeOrMoreScoresItAndTheColumnsFallAndClose() throws Exception {
		newGame();
		// The cursor starts on column 5, row 5, in a group of seven 0s: all of column 5 and one
		// cell of column 6, under a 3. Left of it, a pair of 2s.
		Phone.setGrid(ImageLoader.board, new String[] { "12121012121", "21212021212", "12121012121", "21212021212",
				"12121012121", "21212001212", "....2.3...." });
		// Column 4 at row 5 is one of the pair of 2s, so fire there removes nothing.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals("a pair is left", 0, ImageLoader.board.score);
		assertEquals("....2.3....", Phone.gridRow(ImageLoader.board, 6));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(128, ImageLoader.board.score);
		Phone.waitFor("the columns to settle", new Phone.Condition() {
			public boolean holds() {
				// Column 5's empty place is closed by moving columns 0 to 4 one to the right, so
				// row 0 starts with an empty place and the gem now in column 1 has slid to x 16.
				return ".1212112121".equals(Phone.gridRow(ImageLoader.board, 0)) && ImageLoader.board.grid[0][1].x == 16;
			}
		}, 3000);
		// The 3 fell into column 6's gap; the emptied column 5 closed, the left half moving right.
		assertEquals(".2121231212", Phone.gridRow(ImageLoader.board, 5));
		// The 2 from column 4, row 6 moved right with its column into column 5.
		assertEquals(".....2.....", Phone.gridRow(ImageLoader.board, 6));
		assertEquals("score: 128", ImageLoader.board.scoreLabel.toString());
	}

	@Test
	public void previewFillsThenARowRisesAndRowsLeftCountsDownWithItsSound() throws Exception {
		// dropCounter counts the preview gems shown so far.
		Field counter = GameBoard.class.getDeclaredField("dropCounter");
		counter.setAccessible(true);
		String bottom;
		synchronized (ImageLoader.instance) {
			Phone.tap(Phone.FIRE);
			Phone.frame(1001);
			assertEquals(GameBoard.STATE_PLAY, ImageLoader.board.state);
			bottom = Phone.gridRow(ImageLoader.board, 0);
			Phone.take();
			// A preview gem each 750 ms at level 1; past the eleventh, after 9 s, a row rises.
			Phone.frame(2000);
			// At 750 ms a gem each, 2000 ms gives two.
			assertEquals("preview gems after 2 s", 2, counter.getByte(ImageLoader.board));
			// Frames run until a row rises, stopping at 9100 ms at most.
			for (int ms = 2000; ms < 9100 && ImageLoader.board.movesLeft == 10; ms += 40) {
				Phone.frame(40);
			}
		}
		assertEquals(9, ImageLoader.board.movesLeft);
		assertEquals(bottom, Phone.gridRow(ImageLoader.board, 1));
		// The four filled rows moved up one, so row 4 now holds a gem.
		assertNotNull(ImageLoader.board.grid[4][0]);
		assertEquals("rows: 9", ImageLoader.board.movesLabel.toString());
		// On this low stack the rising row plays s4.
		assertTrue(Phone.take().indexOf("AudioClip.play /s4.mmf") >= 0);
	}

	@Test
	public void soundOffInTheMenuSilencesTheClipsAndOnPlaysThemAgain() throws Exception {
		// Choosing item 3, sound, turns it off; three ups then go back to new game.
		Phone.choose(3);
		assertFalse(SoundPlayer.isEnabled());
		Phone.pressAll(Phone.UP, 3);
		newGame();
		Phone.take();
		Phone.frame(9000);
		// A row rises in the 9000 ms frame, yet with sound off no clip is played.
		assertEquals(9, ImageLoader.board.movesLeft);
		assertEquals(-1, Phone.take().indexOf("AudioClip.play"));
		// Back to the menu through the pause dialog; the menu now starts with continue.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(ImageLoader.menuShown);
		// With continue at the front, sound is item 4; after it is turned on, the log holds a play
		// of s4.
		Phone.choose(4);
		assertTrue(SoundPlayer.isEnabled());
		assertTrue(Phone.take().indexOf("AudioClip.play /s4.mmf") >= 0);
	}

	@Test
	public void levelInTheMenuPicksTheStartingLevelAndExitClosesTheGame() throws Exception {
		ImageLoader.maxLevel = 2;
		// Choosing item 1, the level item, fires it once, moving the level from 0 to 1; one more
		// fire reaches 2.
		Phone.choose(1);
		Phone.press(Phone.FIRE);
		assertEquals(2, ImageLoader.menuLevel);
		Phone.press(Phone.FIRE);
		// At the level reached, 2, the next fire wraps to 0; two more fires return to 2.
		assertEquals("past the level reached it goes round", 0, ImageLoader.menuLevel);
		Phone.pressAll(Phone.FIRE, 2);
		Phone.press(Phone.UP);
		newGame();
		assertEquals(2, ImageLoader.board.level);
		assertEquals("level:3", ImageLoader.board.levelLabel.toString());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// With continue at the front, item 5 is exit, which unloads the gem images and releases
		// the sound player before the MIDlet ends.
		Phone.choose(5);
		assertFalse(Phone.midlet() instanceof GameMidlet);
		assertNull(GameBoard.gemImagesA[0]);
		assertNull(SoundPlayer.instance);
	}
}
