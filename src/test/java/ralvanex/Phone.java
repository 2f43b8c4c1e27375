package ralvanex;

import javax.microedition.lcdui.Canvas;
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
		if (game.graphics == null) {
			game.showNotify(); // a test hid it: shown again, as when the host shows it
		}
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
		game.newGame();
		game.ballCount = 0;
		game.pendingCount = 0;
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				char c = rows[i].charAt(j);
				RalvaNexCanvas.Cell cell = game.cells[i][j];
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
	}

	/** The board as board() takes it, row after row. */
	static String layout(RalvaNexCanvas game) {
		StringBuilder layout = new StringBuilder();
		for (RalvaNexCanvas.Cell[] row : game.cells) {
			for (RalvaNexCanvas.Cell cell : row) {
				layout.append(cell.state == RalvaNexCanvas.STATE_EMPTY ? '.'
						: (char) ((cell.state == RalvaNexCanvas.STATE_PREVIEW ? 'a' : '0') + cell.color));
			}
		}
		return layout.toString();
	}

	/** How many cells are in this state, of this colour or, with -1, of any. */
	static int count(RalvaNexCanvas game, int state, int color) {
		int count = 0;
		for (RalvaNexCanvas.Cell[] row : game.cells) {
			for (RalvaNexCanvas.Cell cell : row) {
				if (cell.state == state && (color < 0 || cell.color == color)) {
					count++;
				}
			}
		}
		return count;
	}

	/** Fire (key 5) with the cursor on this cell. */
	static void fire(RalvaNexCanvas game, int row, int col) {
		game.cursorX = 15 + 12 * col;
		game.cursorY = 21 + 12 * row;
		game.keyReleased(Canvas.KEY_NUM5);
	}

	/** Picks the ball on one cell, sends it to another and runs the frames until it has arrived. */
	static void send(RalvaNexCanvas game, int fromRow, int fromCol, int toRow, int toCol) {
		fire(game, fromRow, fromCol);
		fire(game, toRow, toCol);
		for (int i = 0; i < 100 && count(game, RalvaNexCanvas.STATE_MOVING, -1) > 0; i++) {
			frames(game, 1);
		}
	}

	static Displayable current(RalvaNexApp app, Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(app).getCurrent()); i++) {
			Thread.sleep(25);
		}
		return Display.getDisplay(app).getCurrent();
	}

	private static RalvaNexApp shown() throws InterruptedException {
		RalvaNexApp app = (RalvaNexApp) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && (app.gameCanvas == null || app.gameCanvas.timer == null); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(50); // the timer is scheduled just after it is set
		return app;
	}
}
