/*
 * Fills the board with one move and checks the end of play. A low score shows the lost picture and
 * leaves the table alone, and the next key starts a new game. A score above the third entry asks
 * for a name, and that entry is put into the table and read back from storage.
 */
package ralvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class GameOverTest {
	/** Ends a game with this score: the ball at (0, 0) lands on the preview at (0, 1), and the board is full. */
	static void endGame(RalvaNexCanvas game, int score) {
		// Colour (i + 2j) mod 4 changes by 2 along a row, by 1 down a column and by 3 or 1 along a
		// diagonal, so no line can form.
		String[] rows = new String[9];
		for (int i = 0; i < 9; i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < 9; j++) {
				row.append((char) ('0' + (i + 2 * j) % 4)); // no two neighbours share a colour
			}
			rows[i] = row.toString();
		}
		// Cell (0, 1) becomes a preview of its own pattern colour 2 ('c'), and the next line does
		// the same for (8, 7) and (8, 8), so all 81 cells are filled and three of them are
		// previews.
		rows[0] = "0c" + rows[0].substring(2);
		rows[8] = rows[8].substring(0, 7) + "ca";
		Phone.board(game, rows);
		game.score = score;
		Phone.send(game, 0, 0, 0, 1);
	}

	/**
	 * Reads one ARGB pixel by copying a 1-by-1 region with scan length 1.
	 */
	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	@Test
	public void aFullBoardEndsTheGameAndTheNextKeyStartsANewOne() throws Exception {
		RalvaNexApp app = Phone.app();
		int[] scores = app.playerScores.clone();
		RalvaNexCanvas game = Phone.game();

		endGame(game, 0);
		assertEquals(5, game.phase);
		Phone.frames(game, 1);
		// The private back buffer is read by reflection and compared with the lost image's
		// top-left pixel.
		Field frame = RalvaNexCanvas.class.getDeclaredField("backBuffer");
		frame.setAccessible(true);
		int lost = pixel(Image.createImage("/ralvanex/lost.png"), 0, 0);
		assertEquals(lost, pixel((Image) frame.get(game), 60, 60));
		Thread.sleep(100);
		assertSame(game, Display.getDisplay(app).getCurrent()); // a low score asks no name
		assertArrayEquals(scores, app.playerScores);

		game.keyPressed(-1);
		assertEquals(0, game.phase);
		assertEquals(0, game.score);
		assertEquals(3, Phone.count(game, RalvaNexCanvas.STATE_PLACED, -1));
		assertEquals(3, Phone.count(game, RalvaNexCanvas.STATE_PREVIEW, -1));
	}

	@Test
	public void aHighScoreAsksForTheNameAndEntersTheTable() throws Exception {
		RalvaNexApp app = Phone.app();
		int[] scores = app.playerScores.clone();
		String[] names = names(app);
		RalvaNexCanvas game = Phone.game();

		// One point above the third entry places the score third, moving the old third and fourth
		// entries down and dropping the fifth.
		endGame(game, scores[2] + 1);
		TextBox box = (TextBox) Phone.current(app, TextBox.class);
		box.setString("Zed");
		DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		host.commandAction(((CommandUI) host.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), box); // OK
		assertSame(game, Phone.current(app, RalvaNexCanvas.class));
		int[] expectedScores = {scores[0], scores[1], scores[2] + 1, scores[2], scores[3]};
		String[] expectedNames = {names[0], names[1], "Zed", names[2], names[3]};
		assertArrayEquals(expectedScores, app.playerScores);
		assertArrayEquals(expectedNames, names(app));
		// Reloading from the record store checks that the new table was written to storage.
		app.loadScores();
		assertArrayEquals(expectedScores, app.playerScores);
		assertArrayEquals(expectedNames, names(app));
	}

	/**
	 * Each name is held as a char array, so it is turned into a String for comparing by content.
	 */
	static String[] names(RalvaNexApp app) {
		String[] names = new String[5];
		for (int i = 0; i < 5; i++) {
			names[i] = String.valueOf(app.playerNames[i]);
		}
		return names;
	}
}
