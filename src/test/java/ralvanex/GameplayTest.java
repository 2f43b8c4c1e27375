package ralvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameplayTest {
	static final int EMPTY = RalvaNexCanvas.STATE_EMPTY;
	static final int PREVIEW = RalvaNexCanvas.STATE_PREVIEW;
	static final int PLACED = RalvaNexCanvas.STATE_PLACED;
	static final int CLEARING = RalvaNexCanvas.STATE_CLEARING;

	/** An empty board with balls of colour 1 at these cells, given as row and column pairs. */
	static String[] balls(int... cells) {
		char[][] rows = new char[9][9];
		for (char[] row : rows) {
			java.util.Arrays.fill(row, '.');
		}
		for (int i = 0; i < cells.length; i += 2) {
			rows[cells[i]][cells[i + 1]] = '1';
		}
		String[] board = new String[9];
		for (int i = 0; i < 9; i++) {
			board[i] = new String(rows[i]);
		}
		return board;
	}

	/** Holds a key down for this many frames, then lets it go. */
	static void hold(RalvaNexCanvas game, int key, int frames) {
		game.keyPressed(key);
		Phone.frames(game, frames);
		game.keyReleased(key);
	}

	@Test
	public void aHeldKeyMovesTheCursorACellAStepUntilReleasedAndWrapsAtTheEdges() throws Exception {
		RalvaNexCanvas game = Phone.game();
		game.newGame();
		game.initDefaults(); // cursor on the centre cell
		hold(game, -4, 4); // a step on the first frame, then one every third
		assertEquals(63 + 24, game.cursorX);
		Phone.frames(game, 6);
		assertEquals(87, game.cursorX);
		hold(game, Canvas.KEY_NUM6, 7); // columns 7, 8, then 0
		assertEquals(15, game.cursorX);
		hold(game, Canvas.KEY_NUM4, 1);
		assertEquals(111, game.cursorX); // column 8
		hold(game, Canvas.KEY_NUM2, 13); // five rows up from row 4: row 0, then row 8
		assertEquals(117, game.cursorY);
		hold(game, Canvas.KEY_NUM8, 1);
		assertEquals(21, game.cursorY); // row 0
	}

	@Test
	public void fireSendsThePickedBallAlongAShortestFreePathACellAFrame() throws Exception {
		RalvaNexCanvas game = Phone.game();
		game.random.setSeed(1); // the turn after arrival spawns previews: keep them off the cell the ball left
		Phone.board(game,
				"0...a....",
				"12121212.",
				".........",
				".........",
				".........",
				".........",
				".........",
				".......12",
				"......21.");
		Phone.fire(game, 0, 0);
		String before = Phone.layout(game);
		Phone.fire(game, 8, 8); // walled in
		assertEquals(1, game.phase);
		assertEquals(RalvaNexCanvas.STATE_SELECTED, game.cells[0][0].state);
		assertEquals(before, Phone.layout(game));

		Phone.fire(game, 2, 0);
		int row = 0;
		int col = 0;
		int steps = 0;
		for (boolean moving = true; moving && steps < 30; ) {
			Phone.frames(game, 1);
			moving = false;
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++) {
					if (game.cells[i][j].state == RalvaNexCanvas.STATE_MOVING) {
						assertEquals(1, Math.abs(i - row) + Math.abs(j - col));
						char cell = before.charAt(i * 9 + j);
						assertTrue(cell == '.' || cell >= 'a');
						row = i;
						col = j;
						steps++;
						moving = true;
					}
				}
			}
		}
		assertEquals(18, steps); // along row 0, down column 8 and back along row 2
		assertEquals(PLACED, game.cells[2][0].state);
		assertEquals(0, game.cells[2][0].color);
		assertEquals(EMPTY, game.cells[0][0].state);
		assertEquals(PLACED, game.cells[0][4].state); // the preview it passed became a ball
	}

	@Test
	public void aTurnWithNoLinePlacesThePreviewsAndShowsNewOnes() throws Exception {
		RalvaNexCanvas game = Phone.game();
		game.random.setSeed(1);
		Phone.board(game,
				"0.......b",
				".........",
				"....a....",
				".........",
				".........",
				".........",
				".........",
				".........",
				"........c");
		Phone.send(game, 0, 0, 8, 0);
		assertEquals(4, Phone.count(game, PLACED, -1));
		assertEquals(PLACED, game.cells[2][4].state);
		assertEquals(3, game.pendingCount);
		assertEquals(3, Phone.count(game, PREVIEW, -1));
		assertEquals(7, game.ballCount);

		int r = game.nextRows[0];
		int c = game.nextCols[0];
		game.cells[r][c].color = 7; // a colour that level 0 never draws
		Phone.send(game, 8, 0, r, c);
		assertEquals(0, game.cells[r][c].color); // the moved ball
		assertEquals(1, Phone.count(game, PLACED, 7)); // the preview, put elsewhere
		assertEquals(7, Phone.count(game, PLACED, -1));
		assertEquals(3, Phone.count(game, PREVIEW, -1));
		assertEquals(10, game.ballCount);
	}

	@Test
	public void fiveOrMoreInALineThroughTheMovedBallClearForPointsAndFourDoNot() throws Exception {
		RalvaNexCanvas game = Phone.game();
		int[][] lines = {{0, 1}, {1, 0}, {1, 1}, {1, -1}}; // row, column and both diagonals
		for (int[] d : lines) {
			Phone.board(game, balls(0, 1, 4 - 2 * d[0], 4 - 2 * d[1], 4 - d[0], 4 - d[1],
					4 + d[0], 4 + d[1], 4 + 2 * d[0], 4 + 2 * d[1], 4 + 3 * d[0], 4 + 3 * d[1]));
			game.score = 0;
			Phone.send(game, 0, 1, 4, 4);
			assertEquals(6, Phone.count(game, CLEARING, 1));
			assertEquals(5 + (6 - 5) * 2, game.score); // a run of six at difficulty 0
			Phone.frames(game, 2);
			assertEquals(6, Phone.count(game, CLEARING, 1)); // three frames of the clearing animation
			Phone.frames(game, 1);
			assertEquals(0, Phone.count(game, CLEARING, -1));
			assertEquals(EMPTY, game.cells[4 + 3 * d[0]][4 + 3 * d[1]].state);
			assertEquals(3, game.ballCount); // the new previews
		}

		Phone.board(game, balls(0, 1, 2, 4, 3, 4, 5, 4));
		game.score = 0;
		Phone.send(game, 0, 1, 4, 4);
		assertEquals(4, Phone.count(game, PLACED, 1));
		assertEquals(0, game.score);
	}

	@Test
	public void reachingTheNextMultipleOfFiftyAppliesThatLevel() throws Exception {
		RalvaNexCanvas game = Phone.game();
		// score before the line of five, its level, then the next level's colours, hidden previews and balls a turn
		int[][] cases = {{45, 0, 5, 0, 3}, {795, 15, 8, 1, 4}};
		for (int[] c : cases) {
			Phone.board(game, balls(0, 8, 4, 0, 4, 1, 4, 2, 4, 3));
			game.level = c[1];
			game.applyLevel(c[1]);
			game.score = c[0];
			Phone.send(game, 0, 8, 4, 4);
			assertEquals(c[1] + 1, game.level);
			assertEquals(c[2], game.settings.colorCount);
			assertEquals(c[3], game.settings.hidePreview);
			assertEquals(c[4], game.pendingCount);
		}
	}

	@Test
	public void theRightSoftKeyStartsAFreshBoard() throws Exception {
		RalvaNexCanvas game = Phone.game();
		Phone.board(game, balls(0, 0, 3, 3, 5, 5, 8, 8));
		game.score = 320;
		game.level = 6;
		game.applyLevel(6);
		Phone.fire(game, 3, 3);
		game.keyReleased(-7);
		assertEquals(0, game.phase);
		assertEquals(0, game.score);
		assertEquals(4, game.settings.colorCount);
		assertEquals(3, Phone.count(game, PLACED, -1));
		assertEquals(3, Phone.count(game, PREVIEW, -1));
		assertEquals(6, game.ballCount);
	}
}
