/*
 * Drives the menu carousel and the screens it opens by key presses, checking the game's state and
 * canvas fields after each step. EndTest shares choose, which turns to a label and selects it, and
 * move, which picks up a peg, steers it and drops it. Sounds are checked through the state of
 * their Player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.siemens.mp.media.Player;

public class MenuTest {
	/** Turns the carousel to the entry with this label and selects it. */
	static void choose(GameData game, String label) throws Exception {
		PegSolitaireCanvas canvas = game.canvas;
		// Until the intro is done, the first RIGHT only ends it and selects New game without
		// turning, so one extra press is needed.
		if (!canvas.introDone)
			Phone.press(game, Phone.RIGHT);
		// At most seven presses, one per carousel entry, so a missing label ends on whatever entry
		// is reached.
		for (int i = 0; i < 7 && !canvas.currentCommand.getLabel().equals(label); i++)
			Phone.press(game, Phone.RIGHT);
		Phone.press(game, Phone.SELECT);
	}

	static int soundState(PegSolitaireCanvas canvas, int soundId) {
		// soundIds and players are read as parallel lists; a sound never loaded gives index -1,
		// and elementAt then throws.
		int i = canvas.soundIds.indexOf(new Integer(soundId));
		return ((Player) canvas.players.elementAt(i)).getState();
	}

	/** Selects the peg at the cursor, moves by the keys given, and drops it there. */
	static void move(GameData game, int[] keys) throws Exception {
		Phone.press(game, Phone.SELECT);
		for (int i = 0; i < keys.length; i++)
			Phone.press(game, keys[i]);
		Phone.press(game, Phone.SELECT);
	}

	@Test
	public void newGameJumpsPutsBackIllegalDropsAndLeaves() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = game.canvas;
		choose(game, "New game");
		Phone.waitFor(game, 2);
		assertNull(canvas.menuThread);
		assertNotNull(canvas.animThread);
		canvas.lastTickTime = System.currentTimeMillis();
		// The cursor starts on [0][2]; the peg of [1][3] jumps over [2][3] into the centre.
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.RIGHT);
		Phone.press(game, Phone.SELECT);
		assertEquals(0, canvas.boardState[1][3]);
		// Sound 112 starts when a peg is picked up, 113 when it lands.
		assertEquals(Player.STARTED, soundState(canvas, 112));
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.SELECT);
		assertEquals(0, canvas.boardState[2][3]);
		assertEquals(1, canvas.boardState[3][3]);
		assertEquals(10, canvas.getScore());
		assertEquals(Player.STARTED, soundState(canvas, 113));

		// [3][1] dropped on the empty [1][3] is no jump: the peg goes back.
		Phone.press(game, Phone.LEFT);
		Phone.press(game, Phone.LEFT);
		// From [3][3] two LEFTs reach [3][1]; UP, RIGHT, RIGHT, UP then lead to [1][3], two rows
		// and two columns away, which is no jump.
		move(game, new int[] { Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.UP });
		assertEquals(1, canvas.boardState[3][1]);
		assertEquals(0, canvas.boardState[1][3]);
		assertEquals(10, canvas.getScore());
		assertEquals(3, canvas.selRow);
		assertEquals(1, canvas.selCol);

		// Moving the last tick 3000 ms back lets the next tick take a point, so 10 becomes 9
		// within 300 ms.
		canvas.lastTickTime -= 3000;
		Thread.sleep(300);
		assertEquals(9, canvas.getScore());

		Thread anim = canvas.animThread;
		// The left soft key leaves the board for the menu; the animation thread must end and the
		// menu thread start.
		Phone.press(game, Phone.LEFT_SOFT);
		assertEquals(1, game.state);
		Thread.sleep(300);
		assertFalse(anim.isAlive());
		assertNotNull(canvas.menuThread);

		choose(game, "New game");
		Phone.waitFor(game, 2);
		assertEquals(1, canvas.boardState[1][3]);
		assertEquals(0, canvas.boardState[3][3]);
		assertEquals(0, canvas.getScore());
	}

	@Test
	public void highScoresShowTheEmptyMessageAndGoBack() throws Exception {
		GameData game = Phone.start();
		choose(game, "High scores");
		assertEquals(3, game.state);
		assertNotNull(game.canvas.scoreThread);
		assertEquals("No high scores yet", game.getText(29));
		Phone.press(game, Phone.SELECT);
		assertEquals(1, game.state);
		assertNull(game.canvas.scoreThread);
	}

	@Test
	public void helpWrapsItsTextAndScrollsWithinBounds() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = game.canvas;
		choose(game, "Help");
		assertEquals(4, game.state);
		assertEquals("Peg solitaire is played on a cross", ((String) canvas.helpLines.elementAt(0)).trim());
		String last = (String) canvas.helpLines.lastElement();
		assertTrue(last, last.startsWith("Version "));
		// Face 0, style 1 and size 8 are MIDP's FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL; each
		// wrapped line must fit textWidth in that font.
		Font font = Font.getFont(0, 1, 8);
		for (int i = 0; i < canvas.helpLines.size(); i++)
			assertTrue(font.stringWidth(((String) canvas.helpLines.elementAt(i)).trim()) <= canvas.textWidth);
		assertTrue(canvas.maxScroll > 0);

		canvas.keyPressed(Phone.DOWN);
		// The wait scales with the distance, 70 ms per 8 of maxScroll plus 100 ms, so for
		// maxScroll 40 it is 450 ms.
		Thread.sleep(100 + 70 * canvas.maxScroll / 8);
		assertEquals(canvas.maxScroll, canvas.scrollOffset);
		canvas.keyReleased(Phone.DOWN);
		canvas.keyPressed(Phone.UP);
		Thread.sleep(120);
		canvas.keyReleased(Phone.UP);
		int offset = canvas.scrollOffset;
		assertTrue(offset < canvas.maxScroll);
		// Scrolling stops when the key is released, so the offset must not change while waiting.
		Thread.sleep(200);
		assertEquals(offset, canvas.scrollOffset);
		canvas.keyPressed(Phone.UP);
		Thread.sleep(100 + 70 * canvas.maxScroll / 8);
		canvas.keyReleased(Phone.UP);
		assertEquals(0, canvas.scrollOffset);

		Phone.press(game, Phone.SELECT);
		assertEquals(1, game.state);
	}

	@Test
	public void optionsFlipTheirFlagsAndFramesAndSoundOffPlaysNothing() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = game.canvas;
		SpriteBox sound = (SpriteBox) canvas.spriteList.elementAt(canvas.firstOptionIndex);
		SpriteBox light = (SpriteBox) canvas.spriteList.elementAt(canvas.firstOptionIndex + 2);
		// Frames show each option's flag: Sound starts on (frame 1) and Light off (frame 0), as
		// the defaults are.
		assertEquals(1, sound.getFrame());
		assertEquals(0, light.getFrame());
		choose(game, "Sound");
		choose(game, "Vibration");
		choose(game, "Light");
		assertFalse(game.soundEnabled);
		assertFalse(game.vibrationEnabled);
		assertTrue(game.lightEnabled);
		assertEquals(0, sound.getFrame());
		assertEquals(0, ((SpriteBox) canvas.spriteList.elementAt(canvas.firstOptionIndex + 1)).getFrame());
		assertEquals(1, light.getFrame());

		choose(game, "New game");
		Phone.waitFor(game, 2);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.RIGHT);
		// The peg of [1][3] jumps into the centre as before, but with sound off soundIds stays
		// empty.
		move(game, new int[] { Phone.DOWN, Phone.DOWN });
		assertEquals(1, canvas.boardState[3][3]);
		assertEquals(0, canvas.soundIds.size());
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		GameData game = Phone.start();
		assertNotNull(MIDletBridge.getMIDletContext(game));
		choose(game, "Exit");
		// notifyDestroyed removes the MIDlet's context, and destroyApp's stopAll leaves no menu
		// thread.
		assertNull(MIDletBridge.getMIDletContext(game));
		assertNull(game.canvas.menuThread);
	}
}
