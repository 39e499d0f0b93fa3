import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The canvas around the board. It reads the images, runs the frame loop, turns keys into the
 * board's key bits, draws the soft key labels and the main menu, and keeps the level reached, the
 * high-score table and the game in progress in a record store.
 */
final class ImageLoader extends Canvas implements Runnable {

	// Layout of the dialogs and of the soft key strip at the bottom of the screen.
	static final int titleHeight = 12;
	static final int itemHeight = titleHeight + 6;
	static final int statusBarHeight = 12;

	static byte maxLevel;
	static byte savedLevel;

	// A saved board, which new GameBoard(level, theme, score) rebuilds when score is 0 or more.
	static int gridColumns;
	static int gridRows;
	static int savedMovesLeft;
	static byte[][] savedGrid;
	static byte savedState;

	/** Best first. */
	static final int[] highScores = new int[5];

	static ImageLoader instance;

	/** The game in play, or kept for the menu's continue; null when there is none. */
	static GameBoard board;

	static boolean menuShown;
	static int menuSelection;
	static byte menuLevel;
	static byte menuTheme = GameBoard.THEME_1;

	private static String leftLabel;
	private static String rightLabel;

	/** What the store holds, so that save writes only what changed. */
	private static byte[] saved;

	private int keysHeld;
	private int keysPressed;
	private int keysReleased;

	private final GameMidlet midlet;
	private boolean running;

	ImageLoader(GameMidlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		running = true;
		new Thread(this).start();
	}

	/** Reads length bytes at offset of one packed image file. */
	static Image loadImage(int offset, int length, int file) {
		try {
			InputStream in = ImageLoader.class.getResourceAsStream("/images" + file + ".bin");
			byte[] data = new byte[length];
			int done = 0;
			while (done < offset) {
				done += (int) in.skip(offset - done);
			}
			done = 0;
			while (done < length) {
				done += in.read(data, done, length - done);
			}
			in.close();
			return Image.createImage(data, 0, length);
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
			return null;
		}
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
			return null;
		}
	}

	/** Sets the soft key labels; null shows none. */
	static void showMessage(String left, String right) {
		leftLabel = left;
		rightLabel = right;
		if (instance != null) {
			instance.repaint();
		}
	}

	/**
	 * Opens the main menu. ended drops the board, whose game is over; otherwise the board is kept
	 * for continue.
	 */
	static void showMenu(boolean ended) {
		if (ended && board != null) {
			board.releaseResources();
			board = null;
		}
		menuShown = true;
		menuSelection = 0;
		save();
		showMessage(Strings.texts[3], null);
	}

	/** The place the score takes in the high-score table, counting from 0, or -1. */
	static int rankScore(int score) {
		for (int i = 0; i < highScores.length; i++) {
			if (score > highScores[i]) {
				System.arraycopy(highScores, i, highScores, i + 1, highScores.length - i - 1);
				highScores[i] = score;
				return i;
			}
		}
		return -1;
	}

	/** The menu's items, each named by its text's index. Continue is there while a game is kept. */
	private static int[] menuItems() {
		if (board != null) {
			return new int[] { 4, 5, 19, 6, 7, 10 };
		}
		return new int[] { 5, 19, 6, 7, 10 };
	}

	private static String menuText(int item) {
		switch (item) {
			case 19:
				return Strings.texts[19] + " " + (menuLevel + 1);
			case 6:
				return Strings.texts[6] + " " + (menuTheme + 1);
			case 7:
				return Strings.texts[7] + " " + Strings.texts[SoundPlayer.isEnabled() ? 8 : 9];
			default:
				return Strings.texts[item];
		}
	}

	private void updateMenu(int pressed) {
		int[] items = menuItems();
		if ((pressed & 0x201) != 0) {
			menuSelection = (menuSelection + items.length - 1) % items.length;
		} else if ((pressed & 0x8002) != 0) {
			menuSelection = (menuSelection + 1) % items.length;
		} else if ((pressed & 0x1090) != 0) {
			switch (items[menuSelection]) {
				case 4:
					menuShown = false;
					board.requestRedraw();
					showMessage(null, Strings.texts[34]);
					break;
				case 5:
					if (board != null) {
						board.releaseResources();
					}
					savedLevel = menuLevel;
					board = new GameBoard(menuLevel, menuTheme, -1);
					menuShown = false;
					showMessage(null, Strings.texts[34]);
					break;
				case 19:
					menuLevel = (byte) (menuLevel < maxLevel ? menuLevel + 1 : 0);
					break;
				case 6:
					menuTheme = (byte) (1 - menuTheme);
					break;
				case 7:
					if (SoundPlayer.isEnabled()) {
						SoundPlayer.disable();
					} else {
						SoundPlayer.enable();
					}
					break;
				case 10:
					midlet.exit();
					return;
			}
		} else {
			return;
		}
		repaint();
	}

	private static void drawMenu(Graphics g) {
		g.setClip(0, 0, GameBoard.BOARD_WIDTH, GameBoard.BOARD_HEIGHT);
		g.setColor(0x3040);
		g.fillRect(0, 0, GameBoard.BOARD_WIDTH, GameBoard.BOARD_HEIGHT);
		int[] items = menuItems();
		TextRenderer[] labels = new TextRenderer[items.length];
		int width = 0;
		for (int i = 0; i < items.length; i++) {
			labels[i] = new TextRenderer(menuText(items[i]), i == menuSelection ? TextRenderer.STYLE_BIG
					: TextRenderer.STYLE_BLACK);
			if (labels[i].getWidth() > width) {
				width = labels[i].getWidth();
			}
		}
		// Laid out as the board's pause dialog: title, rule, then one line per item.
		int lineHeight = TextRenderer.lineHeight(TextRenderer.STYLE_BLACK);
		int totalHeight = itemHeight + items.length * (lineHeight + 3);
		int y = 110 - (totalHeight >> 1);
		g.setColor(0x7CB3);
		g.fillRoundRect(88 - (width >> 1) - 40, y - 10, width + 40 + 40, totalHeight + 10 + 10, 5, 5);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(88 - (width >> 1) - 40, y - 10, width + 40 + 40, totalHeight + 10 + 10, 5, 5);
		TextRenderer title = new TextRenderer(Strings.texts[34], TextRenderer.STYLE_BIG);
		title.draw(g, 88 - title.getWidth() / 2, y, 20);
		title.clear();
		g.setColor(0xFFFFFF);
		g.fillRect(88 - (width >> 1) - 40, y + 3 + titleHeight + 3, width + 40 + 40, 1);
		for (int i = 0; i < items.length; i++) {
			int itemY = y + itemHeight + 6 + i * (3 + lineHeight);
			labels[i].draw(g, 88 - (labels[i].getWidth() >> 1), itemY, 20);
			if (i == menuSelection && GameBoard.gemImagesB[0] != null) {
				int gemX = labels[i].getWidth() >> 1;
				g.drawImage(GameBoard.gemImagesB[i & 3], 88 - gemX - 8, itemY, 24);
				g.drawImage(GameBoard.gemImagesB[i & 3], 88 + gemX + 8, itemY, 20);
			}
			labels[i].clear();
		}
	}

	protected synchronized void paint(Graphics g) {
		if (menuShown) {
			drawMenu(g);
		} else {
			board.paint(g);
		}
		int top = GameBoard.BOARD_HEIGHT - statusBarHeight;
		g.setClip(0, top, GameBoard.BOARD_WIDTH, statusBarHeight);
		g.setColor(0x6A99);
		g.fillRect(0, top, GameBoard.BOARD_WIDTH, statusBarHeight);
		if (leftLabel != null) {
			new TextRenderer(leftLabel, TextRenderer.STYLE_BLACK).draw(g, 2, GameBoard.BOARD_HEIGHT,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightLabel != null) {
			new TextRenderer(rightLabel, TextRenderer.STYLE_BLACK).draw(g, GameBoard.BOARD_WIDTH - 2,
					GameBoard.BOARD_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			step((int) (now - last));
			last = now;
			GameBoard game = board;
			if (!menuShown && game != null) {
				repaint(game.clipX, game.clipY, game.clipWidth, GameBoard.BOARD_HEIGHT - game.clipY);
			}
			serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized void step(int elapsed) {
		// A key pressed and let go between two frames still counts as held in the first one.
		int held = keysHeld | keysPressed;
		int pressed = keysPressed;
		int released = keysReleased;
		keysPressed = 0;
		keysReleased = 0;
		if (menuShown) {
			updateMenu(pressed);
		} else {
			board.update(elapsed, held, pressed, released);
			// MicroEmulator's window ends the program without destroyApp, so the game is saved
			// as it changes.
			save();
		}
	}

	void stop() {
		running = false;
	}

	/** The board's key bits: see GameBoard.update. */
	private static int keyBit(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return 0x80 << (keyCode - '0');
		}
		switch (keyCode) {
			case -1:
				return 0x1;
			case -2:
				return 0x2;
			case -3:
				return 0x4;
			case -4:
				return 0x8;
			case -5:
			case -6:
				return 0x10;
			case -7:
				return 0x20;
			default:
				return 0;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		keysHeld |= keyBit(keyCode);
		keysPressed |= keyBit(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
		keysReleased |= keyBit(keyCode);
	}

	/** Play stops when the canvas is hidden, as by a call. */
	protected synchronized void hideNotify() {
		if (!menuShown && board != null && board.state == GameBoard.STATE_PLAY) {
			board.showPauseMenu();
		}
	}

	protected synchronized void showNotify() {
		if (!menuShown && board != null) {
			board.requestRedraw();
		}
		repaint();
	}

	/**
	 * Writes the level reached, the high-score table and the game in progress, if any, when they
	 * differ from what the store holds.
	 */
	static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(maxLevel);
			for (int i = 0; i < highScores.length; i++) {
				out.writeInt(highScores[i]);
			}
			GameBoard game = board;
			byte state = GameBoard.STATE_GAME_OVER;
			if (game != null) {
				state = game.state == GameBoard.STATE_PAUSE ? game.previousState : game.state;
			}
			// A game that is over is not kept, nor one whose first level is not set up yet.
			boolean kept = game != null && game.grid != null && state != GameBoard.STATE_GAME_OVER;
			out.writeBoolean(kept);
			if (kept) {
				out.writeByte(savedLevel);
				out.writeByte(game.theme);
				out.writeInt(game.score);
				out.writeInt(game.movesLeft);
				out.writeByte(state);
				out.writeByte(game.grid[0].length);
				out.writeByte(game.grid.length);
				for (int row = 0; row < game.grid.length; row++) {
					for (int col = 0; col < game.grid[row].length; col++) {
						Cell cell = game.grid[row][col];
						out.writeByte(cell == null ? -1 : cell.type);
					}
				}
			}
			byte[] data = bytes.toByteArray();
			if (sameBytes(data, saved)) {
				return;
			}
			saved = data;
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
		}
	}

	private static boolean sameBytes(byte[] a, byte[] b) {
		if (b == null || a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/** Reads what save wrote; a first start finds no store and keeps the defaults. */
	static void load() {
		maxLevel = 0;
		menuLevel = 0;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
		}
		board = null;
		saved = null;
		try {
			RecordStore store = RecordStore.openRecordStore("progress", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			saved = data;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			maxLevel = in.readByte();
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = in.readInt();
			}
			if (in.readBoolean()) {
				savedLevel = in.readByte();
				byte theme = in.readByte();
				int score = in.readInt();
				savedMovesLeft = in.readInt();
				savedState = in.readByte();
				gridColumns = in.readByte();
				gridRows = in.readByte();
				savedGrid = new byte[gridRows][gridColumns];
				for (int row = 0; row < gridRows; row++) {
					in.readFully(savedGrid[row]);
				}
				board = new GameBoard(savedLevel, theme, score);
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			//#debug
			e.printStackTrace();
		}
	}
}
