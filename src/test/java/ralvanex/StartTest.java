/*
 * Checks that a first start, with no score store, shows the cover and writes the default
 * high-score table to storage.
 */
package ralvanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartShowsTheCoverAndStoresTheDefaultHighScores() throws Exception {
		// Starts the host before the store is deleted, so that the restart finds no scores.
		Phone.app();
		try {
			RecordStore.deleteRecordStore("magiclinescore");
		} catch (RecordStoreException e) {
		}
		RalvaNexApp app = Phone.restart();

		assertSame(app.gameCanvas, Phone.current(app, RalvaNexCanvas.class));
		assertEquals(-1, app.gameCanvas.phase);
		Phone.frames(Phone.game(), 1); // draws the cover image
		int[] defaults = {1000, 800, 500, 200, 10};
		assertArrayEquals(defaults, app.playerScores);
		assertEquals("Bucher", String.valueOf(app.playerNames[4]));

		// The fields are blanked before loadScores, so the defaults can only come back from the
		// store.
		app.playerScores = new int[5];
		app.playerNames[4] = new char[0];
		app.loadScores();
		assertArrayEquals(defaults, app.playerScores);
		assertEquals("Bucher", String.valueOf(app.playerNames[4]));
	}
}
