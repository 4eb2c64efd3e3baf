/*
 * Starts the MIDlet in MicroEmulator's Headless runner and checks the intro screen, the switch to
 * the menu, and how the menu carousel turns and wraps.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
	@Test
	public void showsTheIntroThenTheMenu() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameData" });
		GameData game = (GameData) MIDletBridge.getCurrentMIDlet();
		// Half a second in, the intro still runs, drawn into an offscreen image as wide as image
		// 0.
		Thread.sleep(500);
		assertEquals(0, game.state);
		assertNotNull(game.canvas.offscreenImage);
		assertEquals(game.canvas.offscreenImage.getWidth(), game.loadImage(0).getWidth());
		Phone.waitFor(game, 1);
		assertEquals(1, game.state);
		assertNotNull(game.canvas.menuThread);
		assertNull(game.canvas.introThread);
	}

	@Test
	public void carouselSlidesAndWrapsAtBothEnds() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = game.canvas;
		assertFalse(canvas.introDone);
		// The first RIGHT only ends the intro and selects New game; the carousel does not turn.
		Phone.press(game, Phone.RIGHT);
		assertTrue(canvas.introDone);
		assertEquals("New game", canvas.commands[canvas.selectedCommandIndex].getLabel());

		SpriteBox first = (SpriteBox) canvas.spriteList.elementAt(0);
		int x = first.getX();
		Phone.press(game, Phone.RIGHT);
		assertEquals("High scores", canvas.commands[canvas.selectedCommandIndex].getLabel());
		// One turn slides each sprite left by one spacing.
		assertEquals(x - canvas.spacing, first.getX());
		Phone.press(game, Phone.LEFT);
		Phone.press(game, Phone.LEFT);
		// From New game, LEFT wraps to Exit, the seventh command, as no entry is hidden by
		// default.
		assertEquals("Exit", canvas.commands[canvas.selectedCommandIndex].getLabel());
		assertEquals(canvas.currentCommand, canvas.commands[6]);
		Phone.press(game, Phone.RIGHT);
		assertEquals("New game", canvas.commands[canvas.selectedCommandIndex].getLabel());
	}
}
