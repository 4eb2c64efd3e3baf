import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameData in MicroEmulator's Headless runner, as the phone does, and presses its keys. */
class Phone {
	/**
	 * Key codes passed to keyPressed for the arrows, select and the left soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6;

	/** rms is "memory", or "file" for record stores kept on disk (in target/home in tests). */
	static GameData start(String rms) throws Exception {
		// The system class loader loads GameData once, so the cast below and the field reads reach
		// the running MIDlet.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "GameData" });
		GameData game = (GameData) MIDletBridge.getCurrentMIDlet();
		waitFor(game, 1);
		return game;
	}

	static GameData start() throws Exception {
		return start("memory");
	}

	static void waitFor(GameData game, int state) throws InterruptedException {
		// Waits at most 5 s and does not fail; the callers' asserts do. Then waits 100 ms more for
		// the screen to settle.
		for (int i = 0; i < 100 && game.state != state; i++)
			Thread.sleep(50);
		Thread.sleep(100);
	}

	/** Waits until the current screen is of the given class: MicroEmulator switches it on its own thread. */
	static void waitForScreen(GameData game, Class<?> screen) throws InterruptedException {
		// Waits at most 2 s.
		for (int i = 0; i < 40 && !screen.isInstance(Display.getDisplay(game).getCurrent()); i++)
			Thread.sleep(50);
	}

	/** Presses and releases a key, then waits for a carousel slide to end. */
	static void press(GameData game, int keyCode) throws InterruptedException {
		game.canvas.keyPressed(keyCode);
		game.canvas.keyReleased(keyCode);
		// pendingMove is nonzero while a slide runs. Waits at most 2 s, then 150 ms more.
		for (int i = 0; i < 40 && game.canvas.pendingMove != 0; i++)
			Thread.sleep(50);
		Thread.sleep(150);
	}
}
