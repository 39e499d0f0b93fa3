import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game in progress, the high-score table and the level reached, kept across restarts. */
public class ProgressTest {

	@Before
	public void start() throws Exception {
		Phone.wipeStore();
		Phone.start();
	}

	@After
	public void close() {
		Phone.closeIfRunning();
	}

	/**
	 * Ends the program as MicroEmulator's window does, with no destroyApp: the frame loop stops, and
	 * the store is read back as the next start reads it, before the host's next start destroys this
	 * MIDlet.
	 */
	private static void kill() throws Exception {
		ImageLoader.instance.stop();
		// No frame may run once the store is read: wait for the loop's thread to end. It is the
		// newest thread in ImageLoader.run; an older one may wait for ever for a paint that the
		// display of a MIDlet already closed will not do.
		Thread loop = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = thread.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("ImageLoader") && stack[i].getMethodName().equals("run")
						&& (loop == null || thread.getId() > loop.getId())) {
					loop = thread;
				}
			}
		}
		loop.join();
		ImageLoader.load();
	}

	private static String[] rows() {
		String[] rows = new String[GameBoard.rowCount];
		for (int row = 0; row < rows.length; row++) {
			rows[row] = Phone.gridRow(ImageLoader.board, row);
		}
		return rows;
	}

	/** Level 2, the other theme, a score and a board with gaps; returns the board's rows. */
	private static String[] playAGame() throws Exception {
		ImageLoader.maxLevel = 1;
		Phone.choose(1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.pressAll(Phone.UP, 2);
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		synchronized (ImageLoader.instance) {
			ImageLoader.board.score = 72;
			ImageLoader.board.movesLeft = 7;
			Phone.setGrid(ImageLoader.board, new String[] { "0123012301230123", "3.1.3.1.3.1.3.1.", "....22" });
			// A frame saves it.
			Phone.frame(40);
			return rows();
		}
	}

	private static void assertResumes(String[] rows) throws Exception {
		assertNotNull("continue is offered", ImageLoader.board);
		synchronized (ImageLoader.instance) {
			Phone.tap(Phone.FIRE);
			assertEquals(GameBoard.STATE_READY, ImageLoader.board.state);
		}
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		GameBoard board = ImageLoader.board;
		assertEquals(1, board.level);
		assertEquals(1, board.theme);
		assertEquals(72, board.score);
		assertEquals(7, board.movesLeft);
		assertEquals(15, GameBoard.rowCount);
		assertArrayEquals(rows, rows());
	}

	@Test
	public void aGameLeftToTheMenuResumesAfterARestart() throws Exception {
		String[] rows = playAGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.close();
		Phone.start();
		assertResumes(rows);
	}

	@Test
	public void aGameInPlayWhenTheEmulatorClosesResumesAfterARestart() throws Exception {
		String[] rows = playAGame();
		kill();
		assertArrayEquals(rows, rows());
		Phone.start();
		assertResumes(rows);
	}

	@Test
	public void aGameThatEndedIsNotOfferedAfterARestart() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		Phone.endGame(0);
		kill();
		assertNull(ImageLoader.board);
		Phone.start();
		assertNull(ImageLoader.board);
	}

	@Test
	public void theTableAndTheLevelReachedAreKeptAndANewScoreRanksAgainstThem() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		Phone.winLevel();
		Phone.frame(3000);
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		Phone.endGame(300);
		Phone.frame(501);
		Phone.press(Phone.FIRE);
		Phone.close();
		Phone.start();
		assertEquals(1, ImageLoader.maxLevel);
		assertEquals(300, ImageLoader.highScores[0]);
		Phone.choose(1);
		assertEquals("the level item reaches level 2", 1, ImageLoader.menuLevel);
		Phone.pressAll(Phone.UP, 1);
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		Phone.endGame(100);
		assertEquals("place 2", ImageLoader.board.placeLabel.toString());
	}

	@Test
	public void aFirstStartHasNothingToContinueAnEmptyTableAndLevelOne() {
		assertNull(ImageLoader.board);
		assertEquals(0, ImageLoader.maxLevel);
		assertArrayEquals(new int[5], ImageLoader.highScores);
		assertEquals("level 1", "level " + (ImageLoader.menuLevel + 1));
	}
}
