package ralvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.junit.Test;

public class HighScoreTest {
	/** Ends a game with this score: the ball at (0, 0) lands on the preview at (0, 1), and the board is full. */
	static void endGame(RalvaNexCanvas game, int score) {
		String[] rows = new String[9];
		for (int i = 0; i < 9; i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < 9; j++) {
				row.append((char) ('0' + (i + 2 * j) % 4)); // no two neighbours share a colour
			}
			rows[i] = row.toString();
		}
		rows[0] = "0c" + rows[0].substring(2);
		rows[8] = rows[8].substring(0, 7) + "ca";
		Phone.board(game, rows);
		game.score = score;
		game.selectCell(0, 0);
		game.selectCell(0, 1);
		Phone.frames(game, 3);
	}

	@Test
	public void aHighScoreAsksForTheNameAndEntersTheTable() throws Exception {
		RalvaNexApp app = Phone.app();
		app.loadScores();
		int[] scores = app.playerScores.clone();
		RalvaNexCanvas game = Phone.game();

		endGame(game, 0);
		assertEquals(5, game.phase);
		Thread.sleep(100);
		assertSame(game, Display.getDisplay(app).getCurrent());
		assertArrayEquals(scores, app.playerScores);

		endGame(game, scores[2] + 1);
		TextBox box = (TextBox) Phone.current(app, TextBox.class);
		box.setString("Zed");
		DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		host.commandAction(((CommandUI) host.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), box); // OK
		assertSame(game, Phone.current(app, RalvaNexCanvas.class));
		int[] expected = {scores[0], scores[1], scores[2] + 1, scores[2], scores[3]};
		assertArrayEquals(expected, app.playerScores);
		assertEquals("Zed", String.valueOf(app.playerNames[2]));
		String fourth = String.valueOf(app.playerNames[4]);
		app.loadScores();
		assertArrayEquals(expected, app.playerScores);
		assertEquals("Zed", String.valueOf(app.playerNames[2]));
		assertEquals(fourth, String.valueOf(app.playerNames[4]));
	}
}
