package ralvanex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs RalvaNexApp as the phone does, in MicroEmulator's headless host started once for the
 * whole test run, and drives the game canvas one frame at a time.
 */
final class Phone {
	private static boolean started;

	static synchronized RalvaNexApp app() throws InterruptedException {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ralvanex.RalvaNexApp"});
		}
		return shown();
	}

	/** Closes the running MIDlet (destroyApp) and starts a new one, as the host does. */
	static RalvaNexApp restart() throws InterruptedException {
		app();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return shown();
	}

	/** The shown game canvas with its frame timer stopped, so that each frame is one the test drives. */
	static RalvaNexCanvas game() throws InterruptedException {
		RalvaNexCanvas game = app().gameCanvas;
		game.timer.cancel();
		Thread.sleep(30);
		return game;
	}

	static void frames(RalvaNexCanvas game, int count) {
		for (int i = 0; i < count; i++) {
			game.frameReady = false;
			game.renderFrame();
		}
	}

	/** Lays out a known board: '.' empty, '0' to '7' a ball of that colour, 'a' to 'h' a preview of colour 0 to 7. */
	static void board(RalvaNexCanvas game, String... rows) {
		game.ballCount = 0;
		game.pendingCount = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				char c = rows[i].charAt(j);
				RalvaNexCanvas.Cell cell = game.cells[i][j];
				cell.frame = 0;
				cell.bounce = 0;
				cell.state = c == '.' ? RalvaNexCanvas.STATE_EMPTY : c < 'a' ? RalvaNexCanvas.STATE_PLACED : RalvaNexCanvas.STATE_PREVIEW;
				cell.color = c == '.' ? -1 : c < 'a' ? c - '0' : c - 'a';
				if (c != '.') {
					game.ballCount++;
				}
				if (c >= 'a') {
					game.nextRows[game.pendingCount] = i;
					game.nextCols[game.pendingCount++] = j;
				}
			}
		}
		game.phase = 0;
	}

	static Displayable current(RalvaNexApp app, Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(app).getCurrent()); i++) {
			Thread.sleep(25);
		}
		return Display.getDisplay(app).getCurrent();
	}

	private static RalvaNexApp shown() throws InterruptedException {
		RalvaNexApp app = (RalvaNexApp) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && (app.gameCanvas == null || app.gameCanvas.graphics == null); i++) {
			Thread.sleep(25);
		}
		return app;
	}
}
