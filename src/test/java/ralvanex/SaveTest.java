package ralvanex;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class SaveTest {
	@Test
	public void aSaveOnTheCoverStillLeadsToPlay() throws Exception {
		RalvaNexCanvas game = Phone.restart().gameCanvas;
		try {
			RecordStore.deleteRecordStore("magiclinegamesave");
		} catch (RecordStoreException e) {
		}
		game.hideNotify();
		game.keyPressed(-1);
		assertEquals(0, game.phase);
		assertEquals(6, game.ballCount);
	}
}
