/*
 * Checks that hiding the canvas or destroying the MIDlet saves the game, and that the first key on
 * a restarted MIDlet's cover restores it. A save written while the cover shows must still lead to
 * a fresh six-ball game.
 */
package ralvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class SaveTest {
	@Test
	public void aSaveOnTheCoverStillLeadsToPlay() throws Exception {
		RalvaNexCanvas game = Phone.restart().gameCanvas;
		try {
			// Deleting the save first leaves only what hideNotify writes from the cover.
			RecordStore.deleteRecordStore("magiclinegamesave");
		} catch (RecordStoreException e) {
		}
		game.hideNotify();
		game.keyPressed(-1);
		assertEquals(0, game.phase);
		assertEquals(6, game.ballCount);
	}

	@Test
	public void hidingOrClosingSavesTheGameAndTheFirstKeyOnTheCoverBringsItBack() throws Exception {
		RalvaNexApp app = Phone.app();
		RalvaNexCanvas game = Phone.game();
		game.newGame();
		String board = Phone.layout(game);
		game.score = 37;
		game.hideNotify();
		game.score = 0;
		assertTrue(game.loadGame());
		assertEquals(37, game.score);
		assertEquals(board, Phone.layout(game));
		game.score = 38;
		app.destroyApp(true);
		game.score = 0;
		assertTrue(game.loadGame());
		assertEquals(38, game.score);

		RalvaNexCanvas again = Phone.restart().gameCanvas; // startApp shows a new canvas
		assertNotSame(game, again);
		assertEquals(-1, again.phase);
		again.keyPressed(-1);
		assertEquals(0, again.phase);
		assertEquals(38, again.score);
		assertEquals(board, Phone.layout(again));
		assertEquals(3, again.pendingCount);
		// The third preview's cell is compared as one index, row times 9 plus column.
		assertEquals(game.nextRows[2] * 9 + game.nextCols[2], again.nextRows[2] * 9 + again.nextCols[2]);
	}
}
