import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host, presses its keys and waits for
 * what the frame loop does. Where a test counts time, it holds the canvas lock, so that the loop
 * waits, and gives frames of known length itself. The record store lives under user.home, which
 * the build points at target/home.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** What the program printed since the last start or take. */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static void wipeStore() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	static void start() throws Exception {
		System.setOut(new PrintStream(printed, true));
		// The classes stay loaded between starts in one JVM, so what a fresh load would give is set
		// back here.
		ImageLoader.instance = null;
		ImageLoader.menuTheme = GameBoard.THEME_1;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "GameMidlet" });
		waitFor("the menu", new Condition() {
			public boolean holds() {
				return ImageLoader.instance != null && ImageLoader.instance.isShown() && ImageLoader.menuShown;
			}
		}, 10000);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Closes the MIDlet as the host's launcher does: destroyApp, then the launcher. */
	static void close() {
		MIDletBridge.notifyDestroyed();
	}

	/** A press, then a release, each taken by a frame of the loop's own before the test goes on. */
	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitForFrame("keysPressed");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		waitForFrame("keysReleased");
	}

	/** Waits until the host has handed the key on and a frame has taken it, or the MIDlet is gone. */
	private static void waitForFrame(String keys) throws Exception {
		if (!(midlet() instanceof GameMidlet)) {
			return;
		}
		final ImageLoader canvas = ImageLoader.instance;
		final Field taken = ImageLoader.class.getDeclaredField(keys);
		taken.setAccessible(true);
		final boolean[] handed = new boolean[1];
		// The host hands on keys and serial calls in the order they came.
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				synchronized (canvas) {
					handed[0] = true;
				}
			}
		});
		waitFor("a frame to take the key", new Condition() {
			public boolean holds() throws Exception {
				synchronized (canvas) {
					return handed[0] && taken.getInt(canvas) == 0 || !(midlet() instanceof GameMidlet);
				}
			}
		}, 10000);
	}

	static void pressAll(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	private static Method step;

	/** One frame of the given length, as the frame loop runs it, under the canvas lock. */
	static void frame(int elapsed) throws Exception {
		if (step == null) {
			step = ImageLoader.class.getDeclaredMethod("step", int.class);
			step.setAccessible(true);
		}
		synchronized (ImageLoader.instance) {
			step.invoke(ImageLoader.instance, elapsed);
		}
	}

	/** A press and a release through the canvas's own key handlers, in two frames of 40 ms. */
	static void tap(int keyCode) throws Exception {
		synchronized (ImageLoader.instance) {
			ImageLoader.instance.keyPressed(keyCode);
			frame(40);
			ImageLoader.instance.keyReleased(keyCode);
			frame(40);
		}
	}

	/** One row short of the level's end, a frame long enough for that row to rise, and the next. */
	static void winLevel() throws Exception {
		synchronized (ImageLoader.instance) {
			ImageLoader.board.movesLeft = 1;
			frame(9000);
			frame(40);
		}
		assertEquals(GameBoard.STATE_LEVEL_WON, ImageLoader.board.state);
	}

	/** A gem in the top row, a frame long enough for a row to rise, and the next: game over. */
	static void endGame(int score) throws Exception {
		synchronized (ImageLoader.instance) {
			ImageLoader.board.score = score;
			ImageLoader.board.grid[10][0] = Cell.create(10, 0, (byte) 1);
			frame(9000);
			frame(40);
		}
		assertEquals(GameBoard.STATE_GAME_OVER, ImageLoader.board.state);
	}

	/** Closes the MIDlet if a test left it running. */
	static void closeIfRunning() {
		if (midlet() instanceof GameMidlet) {
			close();
		}
	}

	static String take() {
		String s = printed.toString();
		printed.reset();
		return s;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(final int state, long ms) throws Exception {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return !ImageLoader.menuShown && ImageLoader.board != null && ImageLoader.board.state == state;
			}
		}, ms);
	}

	/** From the menu's first item: down to item, then fire. */
	static void choose(int item) throws Exception {
		pressAll(DOWN, item);
		press(FIRE);
	}

	static int[] cursor(GameBoard board) throws Exception {
		Field x = GameBoard.class.getDeclaredField("cursorX");
		Field y = GameBoard.class.getDeclaredField("cursorY");
		x.setAccessible(true);
		y.setAccessible(true);
		return new int[] { x.getInt(board), y.getInt(board) };
	}

	/** Sets the board's gems, the first string being the bottom row: a digit is a gem type, '.' none. */
	static void setGrid(GameBoard board, String[] rows) {
		synchronized (ImageLoader.instance) {
			for (int row = 0; row < GameBoard.rowCount; row++) {
				for (int col = 0; col < GameBoard.columnCount; col++) {
					char ch = row < rows.length && col < rows[row].length() ? rows[row].charAt(col) : '.';
					board.grid[row][col] = ch == '.' ? null : Cell.create(row, col, (byte) (ch - '0'));
				}
			}
			board.requestRedraw();
		}
	}

	static String gridRow(GameBoard board, int row) {
		String s = "";
		for (int col = 0; col < GameBoard.columnCount; col++) {
			Cell cell = board.grid[row][col];
			s += cell == null ? "." : "" + cell.type;
		}
		return s;
	}
}
