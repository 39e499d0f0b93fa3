/*
 * Checks GameBoard's rules on a board that each test builds at level 0 in theme 1 and drives only
 * by calling update with a chosen frame time and key bits, then asserting on score, grid rows,
 * cursor and state. The MIDlet is started once for the whole class on a wiped store and closed
 * after the last test; it stays at its menu, so its own frame loop never updates this board. In
 * the grid strings, digits are gem types and a dot is an empty place.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a board of the test's own that only the test's frames move, while
 * the MIDlet waits at its menu with the images loaded.
 */
public class BoardRulesTest {

	private GameBoard board;

	@BeforeClass
	public static void start() throws Exception {
		Phone.wipeStore();
		Phone.start();
	}

	@AfterClass
	public static void close() throws Exception {
		Phone.close();
	}

	@Before
	public void play() {
		// A score of -1 asks for a new game rather than rebuilding the saved one.
		board = new GameBoard((byte) 0, GameBoard.THEME_1, -1);
		// The first frame sets up the level and shows get ready, which lasts 1000 ms, so the 1001
		// ms frame after it reaches play.
		board.update(0, 0, 0, 0);
		board.update(1001, 0, 0, 0);
		assertEquals(GameBoard.STATE_PLAY, board.state);
	}

	/** Fire on the cursor (5, 5), then frames until every move has ended. */
	private void fire() {
		// Bit 0x10 is fire, given as both held and pressed. The 30 frames of 40 ms that follow,
		// 1200 ms in all, give each falling or sliding gem time to reach its place.
		board.update(40, 0x10, 0x10, 0);
		for (int i = 0; i < 30; i++) {
			board.update(40, 0, 0, 0);
		}
	}

	@Test
	public void floodFillTakesEachCellOnceAndNoDiagonalsAndTenOrMoreScoreLinearly() {
		// A 2 x 2 square of 0s holds the cursor; the 0s that touch it only at a corner stay.
		Phone.setGrid(board, new String[] { "12121212121", "21212121212", "12121212121", "21210121212",
				"12121001212", "21212001212", "12121210212" });
		// The square is rows 4 and 5, columns 5 and 6; the 0 at row 3, column 4 and the one at row
		// 6, column 7 touch it only at a corner.
		fire();
		assertEquals(16, board.score);
		assertEquals("21210121212", Phone.gridRow(board, 3));
		// Row 6's gems in columns 5 and 6, a 2 and a 1, fall two rows into the emptied square.
		assertEquals("12121211212", Phone.gridRow(board, 4));
		assertEquals("12121..0212", Phone.gridRow(board, 6));
		// Ten 3s: up column 5 and along row 5.
		Phone.setGrid(board, new String[] { "12121312121", "21212321212", "12121312121", "21212321212",
				"12121312121", "21333332121" });
		fire();
		// The ten 3s add 1024 + 80 on top of the 16 already scored.
		assertEquals(16 + 1024 + 80, board.score);
	}

	@Test
	public void anEmptiedColumnRightOfTheMiddleClosesLeftward() {
		Phone.setGrid(board, new String[] { "12121201212", "21212102121", "12121201212", "21212102121",
				"12121201212", "21212002121" });
		fire();
		assertEquals(128, board.score);
		assertEquals("1212121212.", Phone.gridRow(board, 0));
		// Column 6 is emptied in all six rows and row 5 also loses column 5; columns 7 to 10 move
		// one to the left, leaving column 10 and row 5's column 5 empty.
		assertEquals("21212.2121.", Phone.gridRow(board, 5));
		// The gem now in column 6 has finished its slide, so its x is 6 × 16.
		assertEquals(6 * 16, board.grid[0][6].x);
	}

	@Test
	public void aRowRisesFromThePreviewAndItsSoundTellsWhenTheStackNearsTheTop() {
		Phone.setGrid(board, new String[] { "01230123012", "12301230123" });
		board.grid[9][0] = Cell.create(9, 0, (byte) 2);
		Phone.take();
		// A single 9000 ms frame passes the time before a row rises, so the whole stack moves up
		// one row within it.
		board.update(9000, 0, 0, 0);
		assertEquals(9, board.movesLeft);
		assertEquals("01230123012", Phone.gridRow(board, 1));
		assertEquals(2, board.grid[10][0].type);
		assertEquals(10, board.grid[10][0].row);
		// Cell places its bottom edge at boardHeight − row × cellSize, so 16 here means the board
		// is 176 pixels high with 16-pixel cells.
		assertEquals("row 10 ends 16 pixels below the top", 16, board.grid[10][0].y);
		assertEquals(-1, Phone.gridRow(board, 0).indexOf('.'));
		// The stack reaches row 10, near the top, so the rising row plays s1 rather than the s4
		// that GameJobsTest hears on a low stack.
		assertTrue(Phone.take().indexOf("AudioClip.play /s1.mmf") >= 0);
	}

	@Test
	public void aHeldKeyRepeatsOnlyAfter400Ms() throws Exception {
		board.update(40, 0x8, 0x8, 0);
		assertEquals(6, Phone.cursor(board)[0]);
		// 300 + 100 ms of holding, exactly 400, is not yet enough for a repeat; the next 40 ms is.
		board.update(300, 0x8, 0, 0);
		board.update(100, 0x8, 0, 0);
		assertEquals(6, Phone.cursor(board)[0]);
		board.update(40, 0x8, 0, 0);
		assertEquals(7, Phone.cursor(board)[0]);
		// Another key moves at once.
		board.update(40, 0x4, 0x4, 0x8);
		assertEquals(6, Phone.cursor(board)[0]);
	}

	@Test
	public void pastTheLastLevelAWinAddsAPenaltyInstead() {
		board = new GameBoard((byte) 4, GameBoard.THEME_1, -1);
		board.update(0, 0, 0, 0);
		board.update(1001, 0, 0, 0);
		board.movesLeft = 1;
		// With one row left, the 9000 ms frame raises the last row and the next frame shows the
		// won level.
		board.update(9000, 0, 0, 0);
		board.update(40, 0, 0, 0);
		assertEquals(GameBoard.STATE_LEVEL_WON, board.state);
		board.update(3000, 0, 0, 0);
		// After 3000 ms the won screen takes fire, but level 4 is the last, so the game stays on
		// it and adds a penalty.
		board.update(40, 0x10, 0x10, 0);
		assertEquals(4, board.level);
		assertEquals(1, board.penalty);
		assertEquals(GameBoard.STATE_INTRO, board.state);
	}

	@Test
	public void aScoreTakesItsPlaceInTheTableFirstInTheMiddleOrNowhere() {
		int[] table = { 500, 400, 300, 200, 100 };
		// highScores is static and shared with the running MIDlet, so the test writes its own
		// table first.
		System.arraycopy(table, 0, ImageLoader.highScores, 0, 5);
		assertEquals(1, ImageLoader.rankScore(450));
		// 100 only equals the last entry and is not greater, so it takes no place; each placed
		// score pushes the lower ones down and drops the last.
		assertEquals(-1, ImageLoader.rankScore(100));
		assertEquals(0, ImageLoader.rankScore(600));
		assertArrayEquals(new int[] { 600, 500, 450, 400, 300 }, ImageLoader.highScores);
	}
}
