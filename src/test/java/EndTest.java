/*
 * Plays a game to its last jump and checks how it ends: the status message, the pegs left, the
 * score, and whether the score is named into the high-score table or leads back to the menu.
 * playLastJump rewrites a fresh board so that one jump finishes the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class EndTest {
	/**
	 * Starts a new game, leaves pegs on [3][1], [3][2] and the given extra cells only, as after
	 * 32 - pegs jumps, then jumps [3][1] over [3][2] into the centre. With a drop over an empty
	 * hole before it, [3][2] to [3][4] over [3][3], when asked.
	 */
	static PegSolitaireCanvas playLastJump(GameData game, int[][] extra, boolean badDrop) throws Exception {
		MenuTest.choose(game, "New game");
		Phone.waitFor(game, 2);
		PegSolitaireCanvas canvas = game.canvas;
		// Only cells holding a peg are emptied; cells with other values stay as they are.
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				if (canvas.boardState[i][j] == 1)
					canvas.boardState[i][j] = 0;
		canvas.boardState[3][1] = canvas.boardState[3][2] = 1;
		for (int i = 0; i < extra.length; i++)
			canvas.boardState[extra[i][0]][extra[i][1]] = 1;
		canvas.piecesLeft = 32 - 2 - extra.length;
		// Restarting the clock keeps the time penalty out of the expected scores.
		canvas.lastTickTime = System.currentTimeMillis();
		// The cursor starts on [0][2], so three presses reach [3][2].
		for (int i = 0; i < 3; i++)
			Phone.press(game, Phone.DOWN);
		if (badDrop) {
			// [3][2] to [3][4] passes over the empty [3][3], so the peg goes back and the game
			// goes on.
			MenuTest.move(game, new int[] { Phone.RIGHT, Phone.RIGHT });
			assertEquals(1, canvas.boardState[3][2]);
			assertFalse(canvas.gameOver);
		}
		Phone.press(game, Phone.LEFT);
		MenuTest.move(game, new int[] { Phone.RIGHT, Phone.RIGHT });
		assertTrue(canvas.gameOver);
		return canvas;
	}

	@Test
	public void onePegInTheCentreWinsAlsoAfterADropOverAnEmptyHole() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = playLastJump(game, new int[0][], true);
		assertEquals("YOU WIN!", canvas.statusMessage);
		assertEquals(1, canvas.piecesLeft);
		// Beside the no-move ending's 40 + 300, the last peg in the centre brings 1000 + 500.
		assertEquals(40 + 1000 + 500, canvas.getScore());
		// The win is marked shown only after SELECT, and the board screen stays.
		assertFalse(canvas.winShown);
		Phone.press(game, Phone.SELECT);
		assertTrue(canvas.winShown);
		assertEquals(2, game.state);
	}

	@Test
	public void pegsLeftWithNoMoveEndTheGameWithTheirBonus() throws Exception {
		GameData game = Phone.start();
		PegSolitaireCanvas canvas = playLastJump(game, new int[][] { { 0, 3 } }, false);
		assertEquals("NO MORE MOVES!", canvas.statusMessage);
		assertEquals(2, canvas.piecesLeft);
		assertEquals(40 + 300, canvas.getScore());
	}

	@Test
	public void aQualifyingScoreIsNamedListedInRankOrderAndKept() throws Exception {
		// "file" keeps the record store on disk, so the restart below reads back what was saved.
		GameData game = Phone.start("file");
		game.highscoreCount = 2;
		game.highscoreNames[0] = "Ann";
		game.highscoreScores[0] = 2000;
		game.highscoreNames[1] = "Bob";
		game.highscoreScores[1] = 100;
		playLastJump(game, new int[0][], false);
		// Two SELECTs leave the finished game.
		Phone.press(game, Phone.SELECT);
		Phone.press(game, Phone.SELECT);
		Phone.waitForScreen(game, TextBox.class);
		TextBox box = (TextBox) Display.getDisplay(game).getCurrent();
		box.setString("Carol");
		game.commandAction(game.okCommand, box);
		Phone.waitForScreen(game, PegSolitaireCanvas.class);
		assertEquals(3, game.state);
		assertSame(game.canvas, Display.getDisplay(game).getCurrent());
		assertEquals(3, game.highscoreCount);
		assertEquals("Carol", game.highscoreNames[1]);
		// 1540 ranks below 2000 and above 100, so it takes index 1 and Bob is pushed to 2.
		assertEquals(1540, game.highscoreScores[1]);
		assertEquals("Bob", game.highscoreNames[2]);

		MenuTest.choose(game, "Exit");
		GameData again = Phone.start("file");
		assertNotSame(game, again);
		assertEquals(3, again.highscoreCount);
		assertEquals("Carol", again.highscoreNames[1]);
	}

	@Test
	public void aScoreBelowAFullTableGoesBackToTheMenu() throws Exception {
		GameData game = Phone.start();
		game.highscoreCount = 8;
		for (int i = 0; i < 8; i++)
			game.highscoreScores[i] = 5000 - i;
		playLastJump(game, new int[][] { { 0, 3 } }, false);
		Phone.press(game, Phone.SELECT);
		Phone.press(game, Phone.SELECT);
		Phone.waitFor(game, 1);
		assertEquals(1, game.state);
		assertSame(game.canvas, Display.getDisplay(game).getCurrent());
		assertEquals(8, game.highscoreCount);
	}
}
