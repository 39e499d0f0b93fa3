import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It loads the gem images and the sounds before any board is
 * built, reads the saved progress, opens the main menu on the canvas and releases it all on exit.
 */
public final class GameMidlet extends MIDlet {

	private ImageLoader canvas;

	protected void startApp() {
		if (canvas == null) {
			GameBoard.loadGemImages();
			SoundPlayer.create();
			ImageLoader.load();
			ImageLoader.showMenu(false);
			canvas = new ImageLoader(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
		ImageLoader.save();
		GameBoard.unloadGemImages();
		SoundPlayer.release();
	}

	void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
