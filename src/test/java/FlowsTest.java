/*
 * Plays pause, leaving to the menu, continue, a won level and game over by sending keys to the
 * running MIDlet through Phone. Before each test the store is wiped, so the menu opens without
 * continue; fire on its first item, new game, must then reach play within 3 s, and the MIDlet is
 * closed after each test. Blocks that must see a state before the frame loop moves it on hold the
 * canvas's lock: step, paint and the key handlers are synchronized on it, so the loop's thread
 * cannot run a frame in between.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pause, leaving to the menu, a won level and game over, played with keys on the MIDlet. */
public class FlowsTest {

	@Before
	public void start() throws Exception {
		Phone.wipeStore();
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
	}

	@After
	public void close() {
		Phone.closeIfRunning();
	}

	/**
	 * Right soft opens the pause dialog; its second item leaves to the main menu.
	 */
	private static void toMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(ImageLoader.menuShown);
	}

	@Test
	public void pauseTogglesItsItemsAndResumesWhereItWasWithItsTimerStill() throws Exception {
		String bottom = Phone.gridRow(ImageLoader.board, 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GameBoard.STATE_PAUSE, ImageLoader.board.state);
		assertEquals(0, GameBoard.menuSelection);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameBoard.menuSelection);
		// Key 2 gives bit 0x80 << 2, which counts as up, so it moves back to the first item.
		Phone.press('2');
		assertEquals(0, GameBoard.menuSelection);
		Field timer = GameBoard.class.getDeclaredField("stateTimer");
		timer.setAccessible(true);
		long before = timer.getLong(ImageLoader.board);
		Phone.frame(500);
		// The state timer does not move while the game is paused.
		assertEquals(before, timer.getLong(ImageLoader.board));
		Phone.press(Phone.FIRE);
		assertEquals(GameBoard.STATE_PLAY, ImageLoader.board.state);
		assertEquals(bottom, Phone.gridRow(ImageLoader.board, 0));
	}

	@Test
	public void hidingTheCanvasPausesPlayAndShowingItRepaintsIt() throws Exception {
		Display display = Display.getDisplay(Phone.midlet());
		// Showing another screen hides the canvas, and hideNotify opens the pause dialog.
		display.setCurrent(new Form("call"));
		Phone.waitForState(GameBoard.STATE_PAUSE, 2000);
		display.setCurrent(ImageLoader.instance);
		Phone.waitFor("the canvas", new Phone.Condition() {
			public boolean holds() {
				return ImageLoader.instance.isShown();
			}
		}, 2000);
		assertTrue(ImageLoader.board.needsRedraw);
		// showNotify asks for a full redraw, and a clip from y 0 makes the frame loop repaint the
		// whole board height.
		assertEquals(0, ImageLoader.board.clipY);
		assertEquals(GameBoard.STATE_PAUSE, ImageLoader.board.state);
	}

	@Test
	public void leavingKeepsTheGameForContinueAndNewGameReplacesIt() throws Exception {
		GameBoard kept = ImageLoader.board;
		String bottom = Phone.gridRow(kept, 0);
		toMenu();
		// Leaving keeps the board, so the menu's first item is now continue.
		assertSame(kept, ImageLoader.board);
		synchronized (ImageLoader.instance) {
			Phone.tap(Phone.FIRE);
			// Continue goes through get ready again before play.
			assertEquals(GameBoard.STATE_READY, kept.state);
		}
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		assertSame(kept, ImageLoader.board);
		assertEquals(bottom, Phone.gridRow(kept, 0));
		toMenu();
		// With continue first, item 1 is new game.
		Phone.choose(1);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		assertNotSame(kept, ImageLoader.board);
	}

	@Test
	public void aWonLevelWaitsThreeSecondsThenFireStartsTheNextLevel() throws Exception {
		synchronized (ImageLoader.instance) {
			Phone.winLevel();
			// Fire is not taken yet; the won screen waits 3000 ms first.
			Phone.tap(Phone.FIRE);
			assertEquals(GameBoard.STATE_LEVEL_WON, ImageLoader.board.state);
			Phone.frame(3000);
			// Left soft gives the same bit 0x10 as fire.
			Phone.tap(Phone.LEFT_SOFT);
			Field interval = GameBoard.class.getDeclaredField("dropInterval");
			interval.setAccessible(true);
			// The drop interval is 718 ms at the second level, where the first level has 750.
			assertEquals("the new level's pace", 718, interval.getInt(ImageLoader.board));
		}
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		assertEquals(1, ImageLoader.board.level);
		assertEquals("level:2", ImageLoader.board.levelLabel.toString());
		assertEquals(1, ImageLoader.maxLevel);
		assertEquals(1, ImageLoader.savedLevel);
		toMenu();
		// Item 2 is the level item, and choosing it once moves the menu level from 0 to 1, the
		// level now reached.
		Phone.choose(2);
		assertEquals(1, ImageLoader.menuLevel);
	}

	@Test
	public void gameOverShowsThePlaceThenFireOpensTheMenuWithNoContinue() throws Exception {
		synchronized (ImageLoader.instance) {
			Phone.endGame(50);
			// On the wiped store every entry is 0, so 50 takes place 0, shown counting from 1.
			assertEquals("place 1", ImageLoader.board.placeLabel.toString());
			assertEquals(50, ImageLoader.highScores[0]);
			Phone.tap(Phone.FIRE);
			// Fire right after game over is not taken; after 500 more ms it opens the menu.
			assertEquals(GameBoard.STATE_GAME_OVER, ImageLoader.board.state);
			Phone.frame(500);
			Phone.tap(Phone.FIRE);
		}
		assertTrue(ImageLoader.menuShown);
		// Game over drops the board, so the menu has no continue and its first item is new game.
		assertNull(ImageLoader.board);
		Phone.press(Phone.FIRE);
		Phone.waitForState(GameBoard.STATE_PLAY, 3000);
		assertEquals("the first item was new game", 0, ImageLoader.board.score);
	}
}
