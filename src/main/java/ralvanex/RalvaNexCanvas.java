/*
 * Runs a nine-by-nine color-lines game on a full-screen canvas. The player selects a placed ball
 * and then an empty or preview cell, and the ball travels there along a shortest orthogonal path.
 * Runs of at least settings.minRun same-colored balls in a row, column or diagonal are cleared and
 * scored; otherwise the preview balls become real and new previews are spawned. startGame
 * schedules a GameTickTask every 10 ms, while renderFrame draws into an off-screen image and hands
 * it to paint through the frameReady flag, so drawing and painting alternate. The phase field
 * sequences each turn: selectCell sets travelling, drawBalls steps the ball one cell per frame and
 * sets arrived, and renderFrame then calls advanceTurn.
 */
package ralvanex;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RalvaNexCanvas extends FullCanvas {

	/**
	 * Resets cursor motion and places the cursor at (63, 69), inside the 108-pixel square that
	 * starts at (9, 15); with BOARD_LEFT 9, BOARD_TOP 15 and CELL_SIZE 12 that point lies over row
	 * 4, column 4, the board's center.
	 */
	public void initDefaults() {
		stepDelay = 2;
		moveCounter = 0;
		velX = 0;
		velY = 0;
		minX = BOARD_LEFT;
		minY = BOARD_TOP;
		rangeX = 108;
		rangeY = 108;
		cursorX = 63;
		cursorY = 69;
		stepSize = CELL_SIZE;
		cursorLifted = false;
	}

	public void clearCursorImage() {
		cursorImage = null;
	}

	public void moveUp() {
		velY = -stepSize;
		moveCounter = 0;
	}

	public void moveDown() {
		velY = stepSize;
		moveCounter = 0;
	}

	public void moveLeft() {
		velX = -stepSize;
		moveCounter = 0;
	}

	public void moveRight() {
		velX = stepSize;
		moveCounter = 0;
	}

	/**
	 * Only velY is zeroed, so a diagonal motion keeps its horizontal part; keyReleased uses this
	 * for the up keys and stopVerticalKey for the down keys.
	 */
	public void stopVertical() {
		velY = 0;
	}

	public void stopVerticalKey() {
		velY = 0;
	}

	public void stopHorizontal() {
		velX = 0;
	}

	public void stopHorizontalKey() {
		velX = 0;
	}

	/**
	 * Set by every accepted click in selectCell; drawCursor uses it for one frame and clears it.
	 */
	public void liftCursor() {
		cursorLifted = true;
	}

	/**
	 * Advances, wraps and draws the cursor into the back buffer. With stepDelay 2 a held key moves
	 * it one 12-pixel cell every third call: the call at counter 0 steps and sets 2, and the next
	 * two calls count down to 0.
	 */
	public void drawCursor() {
		// A step happens when moveCounter is 0, then waits stepDelay frames. The move methods zero
		// the counter so a key press moves at once.
		if (moveCounter == 0) {
			moveCounter = stepDelay;
			cursorX += velX;
			cursorY += velY;
		} else {
			moveCounter--;
		}

		// wrap the cursor around the board edges
		if (cursorX < minX) {
			// Wrapping adds or subtracts one full range, so x = 9 - 12 = -3 becomes 105 and x =
			// 129 becomes 21.
			cursorX += rangeX;
		}
		if (cursorX > minX + rangeX) {
			cursorX -= rangeX;
		}
		if (cursorY < minY) {
			cursorY += rangeY;
		}
		if (cursorY > minY + rangeY) {
			cursorY -= rangeY;
		}

		if (cursorLifted) {
			cursorLifted = false;
			// For one frame after a click the image is drawn 16 pixels higher under the same
			// 15-pixel clip, so a different band of the cursor image shows.
			graphics.setClip(cursorX - 4, cursorY, 12, 15);
			graphics.drawImage(cursorImage, cursorX - 4, cursorY - 16, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setClip(cursorX - 4, cursorY, 12, 15);
			graphics.drawImage(cursorImage, cursorX - 4, cursorY, Graphics.TOP | Graphics.LEFT);
		}
		// The clip is reset so later drawing in this frame is not confined to the cursor box.
		graphics.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * State values are ordered: floodDistance lets the ball pass any cell whose state is at most
	 * STATE_PREVIEW.
	 */
	static final int STATE_EMPTY = 0;
	static final int STATE_PREVIEW = 1;
	static final int STATE_PLACED = 2;
	static final int STATE_SELECTED = 3;
	static final int STATE_CLEARING = 4;
	static final int STATE_MOVING = 5;
	
	/**
	 * Phases are ordered too: selectCell acts only while phase is below PHASE_TRAVELLING, that is
	 * on the cover, when idle or with a ball chosen.
	 */
	static final int PHASE_COVER = -1;
	static final int PHASE_IDLE = 0;
	static final int PHASE_CHOSEN = 1;
	static final int PHASE_TRAVELLING = 2;
	static final int PHASE_ARRIVED = 3;
	static final int PHASE_CLEARING = 4;
	static final int PHASE_OVER = 5;
	
	static final int NO_ACTION = -1;
	static final int ACTION_NONE = 0;
	static final int ACTION_UP = 1;
	static final int ACTION_DOWN = 2;
	static final int ACTION_LEFT = 3;
	static final int ACTION_RIGHT = 4;
	static final int ACTION_FIRE = 5;
	static final int ACTION_MENU = 6;
	
	static final int NO_DIR = -1;
	static final int DIR_UP = 0;
	static final int DIR_DOWN = 1;
	static final int DIR_LEFT = 2;
	static final int DIR_RIGHT = 3;
	static final int DIR_ANY = 4;
	static final int DIR_COUNT = 5;
	
	// row/column steps; entries come in opposite pairs (vertical, horizontal, two diagonals)
	static final int[] DX = {1, -1, 0, 0, 1, -1, 1, -1};
	static final int[] DY = {0, 0, 1, -1, 1, -1, -1, 1};
	
	static final int MAX_TURNS = 50;
	static final int MIN_SPAWN = 1;
	static final int BOARD_COLS = 9;
	static final int BOARD_ROWS = 9;
	static final int CELL_COUNT = 81;
	
	static final int INVALID_INDEX = -1;
	static final int ZERO_OFFSET = 0;
	
	static final int CELL_SIZE = 12;
	static final int BOARD_TOP = 15;
	static final int BOARD_LEFT = 9;
	static final int CELL_STEP = 12;
	
	static final int MIN_LINE = 5;
	static final int MIN_LEVEL = 1;
	static final int FRAME_DELAY = 100;
	static final int MAX_STEPS = 5;
	
	static final int SCORE_UNIT = 10;
	static final int MAX_COLORS = 7;
	
	private RalvaNexApp app;
	private Image backBuffer     = null;        // off-screen frame
	public  Graphics graphics     = null;        // graphics of the off-screen frame
	boolean frameReady;                         // a finished frame waits to be painted

	/**
	 * Created in startGame and cancelled in stopGame.
	 */
	Timer timer;
	
	int minX;                                   // cursor area
	int minY;
	int rangeX;
	int rangeY;
	int cursorX;
	int cursorY;
	int velX;
	int velY;
	int stepSize;
	int stepDelay;                              // frames between cursor steps
	/**
	 * Frames left before the next cursor step; 0 means drawCursor steps on its next call.
	 */
	int moveCounter;
	
	Image cursorImage     = null;
	boolean cursorLifted;
	private Image backgroundImage = null;

	private Image ballImage       = null;
	
	private Image digitImage      = null;

	private Image lostImage       = null;
	private Image coverImage      = null;

	/**
	 * Kept equal to score / 50 by advanceTurn and loadGame; applyLevel maps it to settings.
	 */
	int level;

	/**
	 * Pathfinding grid: CELL_COUNT (81) means unreached, positive values are path lengths counting
	 * the ball's own cell as 1, -1 marks the traced path and 0 a path cell the ball has already
	 * left.
	 */
	int[][] distanceGrid         = new int[BOARD_COLS][BOARD_ROWS];
	int prevRow;                                 // selected ball
	int prevCol;
	int selRow;                                  // move target
	int selCol;
	/**
	 * Best path length found to the target so far; CELL_COUNT means none.
	 */
	int selDistance;
	/**
	 * Number of non-empty cells, previews included; spawnBall relies on CELL_COUNT - ballCount
	 * being the number of empty cells.
	 */
	int ballCount;
	/**
	 * Number of preview balls whose positions are held in the first slots of nextRows and
	 * nextCols.
	 */
	int pendingCount;
	/**
	 * Five slots, one more than the largest spawnCount that applyLevel sets (4).
	 */
	int[] nextRows      = new int[5];
	int[] nextCols      = new int[5];
	int score;
	int phase;                                   // one of the PHASE_* values
	
	/**
	 * Holds what lay in the cell now under the travelling ball; it is swapped back into place as
	 * the ball moves on.
	 */
	Cell coveredCell = new Cell();
	/**
	 * Indexed [row][col]: drawBalls draws cell (i, j) at x = 9 + 12j, y = 16 + 12i.
	 */
	Cell[][] cells = new Cell[BOARD_COLS][BOARD_ROWS];
	
	/**
	 * color picks a row of the ball sprite sheet, frame picks the column during the clear
	 * animation, and bounce is the upward pixel offset of a selected ball.
	 */
	class Cell {
		public int state    = 0;
		public int color    = 0;
		public int bounce   = 0;
		public int frame    = 0;
		public Cell() {
			state = 0;
			color = 0;
			bounce = 0;
			frame = 0;
		}
		public void copyFrom(Cell o) {
			state  = o.state;
			color  = o.color;
			bounce = o.bounce;
			frame  = o.frame;
		}
	};

	/**
	 * spawnCount is the number of previews per turn, minRun the shortest run that clears,
	 * hidePreview 1 hides preview balls, colorCount the number of colors spawnBall picks from, and
	 * difficulty the score bonus that computeBonus derives.
	 */
	class Settings {
		public int mode;
		public int difficulty;
		public int spawnCount;
		public int minRun;
		public int hidePreview;
		public int colorCount;
	};
	Settings settings = new Settings();

	/**
	 * Seeded from the current time in the constructor.
	 */
	Random random = new Random();
	
	/**
	 * Output of spawnBall: the cell it filled last.
	 */
	int spawnRow;
	int spawnCol;

	String label;
	
	public RalvaNexCanvas(RalvaNexApp app) {
		graphics = null;
		backBuffer = null;
		backgroundImage = null;
		ballImage       = null;
		cursorImage     = null;

		// frameReady starts true, so renderFrame does nothing until startGame clears it.
		frameReady = true;
		for (int i = 0; i < BOARD_COLS; i++) {
			for (int j = 0; j < BOARD_ROWS; j++) {
				cells[i][j] = new Cell();
			}
		}
		
		this.app = app;

		random.setSeed(new Date().getTime());
		
		initDefaults();

		level = 0;

		// usesPreview returns false here, so this branch installs six-color settings with
		// difficulty 0 + 6 + 3 + 5 - 13 = 1; applyLevel(level) in startGame replaces them when the
		// canvas is shown.
		if (!usesPreview()) {
			settings.mode = 0;
			settings.colorCount = 6;
			settings.spawnCount = 3;
			settings.hidePreview = 0;
			settings.minRun = 5;
			computeBonus();
			onLevelStart();
		}

		// The cover screen stays until the first key press.
		phase = PHASE_COVER;
	}
	
	/**
	 * Each show rebuilds the back buffer and starts a new timer; each hide saves the game and
	 * releases them.
	 */
	protected void showNotify() {
		startGame();
	}

	protected void hideNotify() {
		stopGame();
	}

	/**
	 * Paints only a frame that renderFrame has finished, then clears frameReady so renderFrame may
	 * draw the next one; a repaint with no new frame draws nothing.
	 */
	protected void paint(Graphics g) {
		if (!frameReady)
			return;
		
		// copy the finished frame to the screen
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		frameReady = false;
	}

	/**
	 * Draws one frame into the back buffer unless the previous frame is still waiting to be
	 * painted. drawBalls may set PHASE_ARRIVED, so the switch below settles the turn in the same
	 * frame that the ball stops.
	 */
	public void renderFrame() {
		if (graphics == null || frameReady)
			return;
		
		if (PHASE_COVER == phase) {
			graphics.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawBalls();
			
			drawCursor();
			
			drawScore();
		
			switch (phase) {
			case PHASE_ARRIVED:
				advanceTurn();
				break;

			case PHASE_OVER:
				graphics.setClip(0, 0, getWidth(), getHeight());
				// The game-over image is drawn over the board's top-left corner.
				graphics.drawImage(lostImage, BOARD_LEFT, BOARD_TOP, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				break;
			}
		}

		frameReady = true;
		repaint();
	}

	protected void keyPressed(int keyCode) {
		// The first key on the cover loads the saved game, or starts a new one if none can be
		// read; the same key then also moves the cursor, unless the loaded phase is PHASE_OVER,
		// which starts a new game at once.
		if(PHASE_COVER==phase) {
			if(!loadGame()) {
				newGame();
			}
		}
		
		// After game over any key starts a new game.
		if(PHASE_OVER==phase) {
			newGame();
		} else {
			// Movement starts on press and stops on release. Key codes equal to the Canvas
			// game-action values for the same directions move too.
			switch (keyCode) {
			case Canvas.KEY_NUM6:
			case -4:
			case Canvas.RIGHT:
			{
				moveRight();
				break;
			}
			case Canvas.KEY_NUM4:
			case -3:
			case Canvas.LEFT:
			{
				moveLeft();
				break;
			}
			case Canvas.KEY_NUM8:
			case -2:
			case Canvas.DOWN:
			{
				moveDown();
				break;
			}
			case Canvas.KEY_NUM2:
			case -1:
			case Canvas.UP:
			{
				moveUp();
				break;
			}
			default:
				break;
			}
		}

	}
	
	protected void keyReleased(int keyCode) {
		int row;
		int col;
		
		switch (keyCode) {
		case Canvas.KEY_NUM5:
		case -10:
		case -6:
		case Canvas.FIRE:
		{
			// board cell under the cursor
			row = (cursorY - BOARD_TOP) / CELL_SIZE;
			col = (cursorX - BOARD_LEFT) / CELL_SIZE;
			// At the cursor's start point (63, 69), both divisions give 54 / 12 = 4.
			if (row >= 0 && row < BOARD_COLS) {
				if (col >= 0 && col < BOARD_ROWS) {
					selectCell(row, col);
				}
			}
			break;
		}
		// These codes start a new game on release; newGame does not save the current one.
		case -7:
		case 21:
		{
			newGame();
			break;
		}
		// Releasing a direction key stops motion on that axis only.
		case Canvas.KEY_NUM6:
		case -4:
		case Canvas.RIGHT:
		{
			stopHorizontalKey();
			break;
		}
		case Canvas.KEY_NUM4:
		case -3:
		case Canvas.LEFT:
		{
			stopHorizontal();
			break;
		}
		case Canvas.KEY_NUM8:
		case -2:
		case Canvas.DOWN:
		{
			stopVerticalKey();
			break;
		}
		case Canvas.KEY_NUM2:
		case -1:
		case Canvas.UP:
		{
			stopVertical();
			break;
		}
		default:
			break;
		}
	}

	// called when a moved ball has reached its target
	void advanceTurn() {
		int p;
		boolean cleared = false;
		// If the arrival forms no run, the turn ends by placing the previews; if the moved ball
		// forms a run, the previews stay waiting.
		if (!isLineAt(selRow,selCol)) {
			// the ball landed on a preview ball: spawn that preview elsewhere
			if (STATE_PREVIEW==coveredCell.state) {
				for (p = 0; p < pendingCount; p++) {
					if (nextRows[p] == selRow && nextCols[p] == selCol) {
						// The preview is taken off both counts and respawned in the same color on
						// a random empty cell, reusing slot p.
						pendingCount--;
						ballCount--;
						
						if(spawnBall(coveredCell.color, STATE_PREVIEW)) {
							nextRows[p] = spawnRow;
							nextCols[p] = spawnCol;
							
							pendingCount++;
							ballCount++;
						}
						break;	
					}
				}
			}
			
			// preview balls become real balls
			for (p = 0; p < pendingCount; p++) {
				cells[nextRows[p]][nextCols[p]].state = STATE_PLACED;
			}

			// Each newly placed ball is checked for a run; a ball already marked STATE_CLEARING by
			// an earlier check is skipped.
			for (p = 0; p < pendingCount; p++) {
				if (cells[nextRows[p]][nextCols[p]].state == STATE_PLACED && isLineAt(nextRows[p], nextCols[p])) {
					cleared = true;
				}
			}
			// All previews are now placed balls, so the list is emptied and refilled below.
			pendingCount = 0;
		} else {
			cleared = true;
			// When the run-forming ball stands on a preview, the cell is reset to that preview at
			// once, so the ball vanishes without the clear animation and ballCount drops by one
			// for it.
			if(STATE_PREVIEW==coveredCell.state) {
				cells[selRow][selCol].copyFrom(coveredCell);
				ballCount--;
			}
		}

		if (cleared) {
			phase = PHASE_CLEARING;
			// At score 120 the level becomes 2, which gives five colors.
			if(level!=(score/50)) {
				level = (score/50);
				applyLevel(level);
			}
		}

		// Refilling previews sets PHASE_IDLE and replaces any PHASE_CLEARING set above; drawBalls
		// animates STATE_CLEARING cells whatever the phase.
		if(pendingCount < settings.spawnCount) {
			for (p = pendingCount; (p < settings.spawnCount) && (spawnBall(-1, STATE_PREVIEW)); p++) {
						
				nextRows[p] = spawnRow;
				nextCols[p] = spawnCol;
				
				pendingCount++;
				ballCount++;
			}
			phase = PHASE_IDLE;
		}

		// no room for new balls: game over
		if (pendingCount == 0) {
			phase = PHASE_OVER;
			checkHighScore();
		}
	}

	/**
	 * playerScores is read as a table ordered from highest at index 0 to lowest at index 4, so
	 * only a score above index 4 earns a place.
	 */
	void checkHighScore() {
		if (score > app.playerScores[4]) {
			app.showNameEntry();
		}
	}

	// inserts the current score into the high score table
	void recordHighScore(char[] name) {
		// The new score goes before the first entry it strictly beats, so it ranks below equal
		// scores; the entries below shift down one place and the last is dropped. Scores {90, 70,
		// 50, 30, 10} with 60 become {90, 70, 60, 50, 30}.
		for (int i = 0; i < 5; i++) {
			if (score > app.playerScores[i]) {
				for (int k = 4; k > i; k--) {
					app.playerScores[k] = app.playerScores[k - 1];
					app.playerNames[k] = app.playerNames[k - 1];
				}
				app.playerScores[i] = score;
				app.playerNames[i] = name;
				app.saveScores();
				break;
			}
		}
	}

	// marks a line through the given cell for clearing and adds its score
	boolean isLineAt(int startRow, int startCol) {
		// Checks the four axes in DX/DY order: vertical, horizontal, then the two diagonals. On
		// each axis it counts matching STATE_PLACED neighbors outward from the start in both
		// directions; the state of the start cell itself is not checked.
		int startColor = cells[startRow][startCol].color;
		int dir;
		int dx;
		int dy;
		int count1;
		int count2;
		int k;
		
		for (dir = 0; dir < 8; dir += 2) {
			dx = startRow + DX[dir];
			dy = startCol + DY[dir];
			count1 = ZERO_OFFSET;
			while (dx >= ZERO_OFFSET && dx < BOARD_COLS && dy >= ZERO_OFFSET && dy < BOARD_ROWS && cells[dx][dy].state == STATE_PLACED && cells[dx][dy].color == startColor) {
				count1++;
				dx += DX[dir];
				dy += DY[dir];
			}

			dx = startRow + DX[dir + 1];
			dy = startCol + DY[dir + 1];
			count2 = ZERO_OFFSET;
			while (dx >= ZERO_OFFSET && dx < BOARD_COLS && dy >= ZERO_OFFSET && dy < BOARD_ROWS && cells[dx][dy].state == STATE_PLACED && cells[dx][dy].color == startColor) {
				count2++;
				dx += DX[dir + 1];
				dy += DY[dir + 1];
			}
			
			// The run includes the start cell, so its length is count1 + count2 + 1.
			if (count1 + count2 + 1 >= settings.minRun) {
				cells[startRow][startCol].state = STATE_CLEARING;
				
				dx = startRow;
				dy = startCol;
				
				for (k = ZERO_OFFSET; k < count1; k++) {
					dx += DX[dir];
					dy += DY[dir];
					cells[dx][dy].state = STATE_CLEARING;
				}

				dx = startRow;
				dy = startCol;
				for (k = ZERO_OFFSET; k < count2; k++) {
					dx += DX[dir + 1];
					dy += DY[dir + 1];
					cells[dx][dy].state = STATE_CLEARING;
				}
				
				// A run of five scores 5 points, and each extra ball adds 2 + difficulty, plus
				// difficulty once: a six-run at difficulty 1 scores 5 + (1 * 3 + 1) = 9.
				score += 5 + ((count1 + count2 - 4) * (2 + settings.difficulty) + settings.difficulty);
				
				// Only the first axis that reaches minRun is marked and scored; the remaining axes
				// are not examined.
				return true;
			}
		}

		return false;
	}

	void selectCell(int row, int col) {
		int p;
		int q;
		
		if (phase < PHASE_TRAVELLING) {
			// Every click in these phases lifts the cursor for one frame.
			liftCursor();
			switch (cells[row][col].state) {
			case STATE_EMPTY:
			case STATE_PREVIEW:
				// a ball is selected: look for a path to this cell
				if (phase == PHASE_CHOSEN) {
					// The grid is reset so that floodDistance starts from nothing.
					for (p = 0; p < BOARD_COLS; p++) {
						for (q = 0; q < BOARD_ROWS; q++) {
							distanceGrid[p][q] = CELL_COUNT;
						}
					}
					selRow = row;
					selCol = col;
					selDistance = CELL_COUNT;

					// The ball's own cell has distance 1.
					floodDistance(prevRow, prevCol, 1);
					
					// An unreachable target leaves the selection as it is.
					if (selDistance < CELL_COUNT) {
						tracePath();

						// coveredCell holds what the travelling ball covers. It starts empty with
						// color -1.
						coveredCell.state = STATE_EMPTY;
						coveredCell.color = -1;
						coveredCell.frame = 0;
						coveredCell.bounce = 0;

						phase = PHASE_TRAVELLING;

						// drawBalls finds the travelling ball by this state and steps it along the
						// -1 marks.
						cells[prevRow][prevCol].state = STATE_MOVING;
					}
				}
				break;

			case STATE_PLACED:
				// Clicking another placed ball moves the selection and returns the old ball to
				// STATE_PLACED; clicking the selected ball again falls to default and does
				// nothing.
				cells[row][col].state = STATE_SELECTED;

				if (phase == PHASE_CHOSEN) {
					cells[prevRow][prevCol].state = STATE_PLACED;
				} else {
					phase = PHASE_CHOSEN;
				}
				
				prevRow = row;
				prevCol = col;
				break;
				
			default:
				break;
			}
		}
	}

	// fills distanceGrid with path lengths from the selected ball
	void floodDistance(int row, int col, int distance) {
		// Depth-first search with pruning: a branch stops once it is as long as the best path
		// found, and a cell is revisited only with a shorter distance. Example: from a ball at
		// (4,4) to an empty target (4,6) through an empty (4,5), the cells get 1, 2 and 3, and
		// selDistance becomes 3.
		if (distance == selDistance) {
			return;
		}

		distanceGrid[row][col] = distance;

		if (row == selRow && col == selCol) {
			selDistance = distance;
			return;
		}

		for (int i = 0; i < 4; i++) {
			int nRow = row + DX[i];
			int nCol = col + DY[i];

			// Only empty and preview cells can be entered. Since distance + 1 must be below the
			// neighbor's value, which is at most 81, recursion stays under 81 levels.
			if (nRow >= ZERO_OFFSET && nRow < BOARD_COLS && nCol >= ZERO_OFFSET && nCol < BOARD_ROWS
					&& cells[nRow][nCol].state <= STATE_PREVIEW && distance + 1 < distanceGrid[nRow][nCol]) {
				floodDistance(nRow, nCol, distance + 1);
			}
		}
	}

	// marks the shortest path from the target back to the ball with -1
	void tracePath() {
		
		// Walks back from the target to a neighbor one step shorter each time. With selDistance 3
		// the target, the middle cell and the ball's own cell are all set to -1; at p = 1 no
		// neighbor holds 0, so the walk stops there.
		int row = selRow;
		int col = selCol;
		
		for (int p = selDistance; p > 0; p--) {
			distanceGrid[row][col] = -1;
			for (int d = 0; d < 4; d++) {
				int nRow = row + DX[d];
				int nCol = col + DY[d];
				
				if (nRow >= 0 && nRow < BOARD_COLS && nCol >= 0 && nCol < BOARD_ROWS && distanceGrid[nRow][nCol] == p - 1) {
					row= nRow;
					col= nCol;
					break;
				}
			}
		}
	}

	void drawBalls() {
		// Cells are drawn from (9, 16) in 12-pixel steps, one row at a time.
		int x = BOARD_LEFT;
		int y = 16;
		Cell tmpCell = new Cell();
		boolean moved = false;
		boolean cleared = false;
		
		for (int i = 0; i < BOARD_COLS; i++) {
			for (int j = 0; j < BOARD_ROWS; j++) {
				switch (cells[i][j].state) {
				case STATE_PREVIEW:
					if (settings.hidePreview == 0) {
						graphics.setClip(x, y, CELL_SIZE, CELL_SIZE);
						// Preview balls use the third frame column of the sprite sheet (x - 24),
						// with rows selecting the color. They are drawn only while hidePreview is
						// 0.
						graphics.drawImage(ballImage, x - CELL_SIZE * 2, y - CELL_SIZE * cells[i][j].color, Graphics.TOP | Graphics.LEFT);
					}
					break;
					
				case STATE_PLACED:
					graphics.setClip(x, y, CELL_SIZE, CELL_SIZE);
					// Placed balls use frame column 0, and the clip leaves one 12x12 sprite
					// visible.
					graphics.drawImage(ballImage, x, y - CELL_SIZE * cells[i][j].color, Graphics.TOP | Graphics.LEFT);
					break;
					
				case STATE_SELECTED:
					// selected ball bounces
					graphics.setClip(x, y - cells[i][j].bounce, CELL_SIZE, CELL_SIZE);
					graphics.drawImage(ballImage, x, y - cells[i][j].bounce - CELL_SIZE * cells[i][j].color, Graphics.TOP | Graphics.LEFT);
					// The offset toggles between 0 and 3 pixels on each frame.
					cells[i][j].bounce = cells[i][j].bounce == 0 ? 3 : 0;
					break;
					
				case STATE_CLEARING:
					graphics.setClip(x, y, CELL_SIZE, CELL_SIZE);
					// Frames 0, 1 and 2 are drawn on three successive calls; the third call bumps
					// frame to 3, which empties the cell and counts it off ballCount.
					graphics.drawImage(ballImage, x - CELL_SIZE * cells[i][j].frame, y - CELL_SIZE * cells[i][j].color, Graphics.TOP | Graphics.LEFT);
					cells[i][j].frame++;
					if (cells[i][j].frame > 2) {
						cells[i][j].frame = 0;
						cells[i][j].state = STATE_EMPTY;
						ballCount--;
						cleared = true;
					}
					break;
					
				case STATE_MOVING:
					// moved limits the ball to one step per frame; without it, a ball stepping
					// right or down would be found again later in the same scan and move twice.
					if (!moved) {
						graphics.setClip(x, y, CELL_SIZE, CELL_SIZE);
						graphics.drawImage(ballImage, x, y - CELL_SIZE * cells[i][j].color, Graphics.TOP | Graphics.LEFT);
						
						// step the ball one cell along the marked path
						for (int k = 0; k < 4; k++) {
							int nRow = i + DX[k];
							int nCol = j + DY[k];
							if (nRow >= 0 && nRow < BOARD_COLS && nCol >= 0 && nCol < BOARD_ROWS) {
								if (distanceGrid[nRow][nCol] == -1) {
									// The cell being entered, perhaps a preview ball, is parked in
									// coveredCell. The cell being left gets back whatever the ball
									// covered before.
									tmpCell.copyFrom(cells[nRow][nCol]);
									cells[nRow][nCol].copyFrom(cells[i][j]);
									cells[i][j].copyFrom(coveredCell);
									coveredCell.copyFrom(tmpCell);
									// The left cell is set to zero, not -1, so the ball never
									// steps back into it.
									distanceGrid[i][j] = ZERO_OFFSET;

									moved = true;
									break;
								}
							}
						}

						// end of the path reached
						if (!moved) {
							// No marked neighbor means the path ends here, and PHASE_ARRIVED makes the
							// next renderFrame call advanceTurn.
							cells[i][j].state = STATE_PLACED;
							phase = PHASE_ARRIVED;
						}
					}
					break;
				case STATE_EMPTY:
				default:
					break;
					
				}
				x += CELL_SIZE;
			}

			x = BOARD_LEFT;
			y += CELL_SIZE;
		}
		// Once a clear finishes, missing previews are refilled and input is accepted again.
		if (cleared) {
			if(pendingCount < settings.spawnCount) {

				for (int i = pendingCount; (i < settings.spawnCount) && (spawnBall(-1, STATE_PREVIEW)); i++) {
					
					nextRows[i] = spawnRow;
					nextCols[i] = spawnCol;
					
					pendingCount++;
					ballCount++;
					
				}
			}

			phase = PHASE_IDLE;
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	// draws the score right to left, one digit at a time
	void drawScore() {
		// Score 305 draws 5 at x 100, 0 at 91 and 3 at 82; digitImage holds the digits stacked 10
		// pixels apart, and the do-while draws a single 0 for score 0.
		int valueCurr = score;
		int valuePre = 0;
		int digit = 0;
		int startX = 100;
		int startY = 5;
		
		do {
			valuePre = valueCurr / 10;
			digit = valueCurr - valuePre * 10;
			valueCurr = valueCurr / 10;
			graphics.setClip(startX, startY, 7, 10);
			graphics.drawImage(digitImage, startX, startY - 10 * digit, Graphics.TOP | Graphics.LEFT);
			startX -= 9;
		} while (valuePre != 0);
		
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	void startGame() {
		// A fresh back buffer sized to the canvas is made on each show.
		backBuffer = Image.createImage(getWidth(), getHeight());
		graphics = backBuffer.getGraphics();
		
		// applyLevel also reloads the background image that stopGame released.
		applyLevel(level);
		
		// Images are loaded only if missing; stopGame nulls all of them except the cover image.
		if(ballImage == null) {
			ballImage = loadImage("/ralvanex/ball.png");	
		}

		if(cursorImage==null) {
			cursorImage = loadImage("/ralvanex/mouse.png");	
		}
		
		if(digitImage==null) {
			digitImage = loadImage("/ralvanex/number.png");	
		}
		
		if(lostImage==null) {
			lostImage = loadImage("/ralvanex/lost.png");
		}

		if(coverImage==null) {
			coverImage = loadImage("/ralvanex/cover.png");
		}
		
		// Lets renderFrame draw the first frame.
		frameReady = false;
		GameTickTask task = new GameTickTask(this);
		
		timer = new Timer();
		
		// A new Timer is made each time, because stopGame cancels the old one and a cancelled
		// java.util.Timer cannot schedule again.
		timer.schedule(task, 0, 10);
	}

	void stopGame() {
		timer.cancel();
		
		// The game is saved each time the canvas is hidden, unless the cover shows.
		saveGame();
		
		// While graphics is null, renderFrame returns at once until startGame runs again.
		graphics = null;
		backBuffer = null;
		backgroundImage = null;
		ballImage        = null;
		cursorImage      = null;

		digitImage       = null;
		lostImage        = null;
	}

	/**
	 * 0 uses four colors, 1-2 five, 3-4 six, 5-7 seven, and 8-11 eight. 12-15 also set hidePreview,
	 * and higher levels spawn four balls per turn.
	 */
	void applyLevel(int level) {
		if(backgroundImage == null) {
			backgroundImage = loadImage("/ralvanex/background.png");	
		}
		
		// computeBonus must run after the other fields are set. It gives difficulty 0 at levels 0
		// to 2, 1 at 3-4, 2 at 5-7, 3 at 8-11, 4 at 12-15 and 5 above.
		switch (level) {
			case 0:
				settings.mode = 0;
				settings.colorCount = 4;
				settings.spawnCount = 3;
				settings.hidePreview = 0;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;

			case 1:
			case 2:
				settings.mode = 0;
				settings.colorCount = 5;
				settings.spawnCount = 3;
				settings.hidePreview = 0;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
			
			case 3:
			case 4:
				settings.mode = 0;
				settings.colorCount = 6;
				settings.spawnCount = 3;
				settings.hidePreview = 0;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
			
			case 5:
			case 6:
			case 7:
				settings.mode = 0;
				settings.colorCount = 7;
				settings.spawnCount = 3;
				settings.hidePreview = 0;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
				
			case 8:
			case 9:
			case 10:
			case 11:
				settings.mode = 0;
				settings.colorCount = 8;
				settings.spawnCount = 3;
				settings.hidePreview = 0;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
			
			case 12:
			case 13:
			case 14:
			case 15:
				settings.mode = 0;
				settings.colorCount = 8;
				settings.spawnCount = 3;
				settings.hidePreview = 1;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
			default:
				settings.mode = 0;
				settings.colorCount = 8;
				settings.spawnCount = 4;
				settings.hidePreview = 1;
				settings.minRun      = 5;
				computeBonus();
				onLevelStart();
				break;
		}
	}

	void newGame() {
		// clear the board
		Cell cell = new Cell();
		cell.state = STATE_EMPTY;
		cell.color = -1;
		cell.frame = 0;
		cell.bounce = 0;
		for (int i = 0; i < BOARD_COLS; i++) {
			for (int j = 0; j < BOARD_ROWS; j++) {
				// Color -1 marks an empty cell with no color.
				cells[i][j].copyFrom(cell);
			}
		}
		
		level = 0;
		// 加载关卡
		applyLevel(level);
		
		// No ball is selected.
		prevRow = -1;
		prevCol = -1;
		
		phase = PHASE_IDLE;
		
		score = 0;
		
		// The counts are zeroed before spawning, because spawnBall picks among CELL_COUNT -
		// ballCount empty cells.
		ballCount = 0;
		pendingCount = 0;
		
		// 提前放置球
		if (spawnBall(-1, STATE_PLACED)) {
			ballCount++;
		}

		if (spawnBall(-1, STATE_PLACED)) {
			ballCount++;
		}

		if (spawnBall(-1, STATE_PLACED)) {
			ballCount++;
		}

		// 刷新预备球
		for (int i = 0; i < settings.spawnCount; i++) {
		    // Slot i is written only when the spawn succeeds.
		    if (spawnBall(-1, STATE_PREVIEW)) {
		    	pendingCount++;
		    	ballCount++;
		    	
		    	nextRows[i] = spawnRow;
		    	nextCols[i] = spawnCol;
		    }
		}
	}	

	void saveGame() {
		// The cover holds no game; saving it would keep the first key on the cover from play.
		if (PHASE_COVER == phase) {
			return;
		}
		ByteArrayOutputStream outputByteStream = null;
		byte[] bytes = null;
		
		outputByteStream = new ByteArrayOutputStream();
		
		DataOutputStream dos = new DataOutputStream(outputByteStream);
		
		try {
			// The layout is ballCount, pendingCount, the five preview rows, the five preview
			// columns, score and phase, then color, state, frame and bounce for each of the 81
			// cells in row-major order. That makes 14 + 324 = 338 ints, or 1352 bytes, read back
			// in the same order by loadGame.
			dos.writeInt(ballCount);
			dos.writeInt(pendingCount);
			dos.writeInt(nextRows[0]);
			dos.writeInt(nextRows[1]);
			dos.writeInt(nextRows[2]);
			dos.writeInt(nextRows[3]);
			dos.writeInt(nextRows[4]);
			dos.writeInt(nextCols[0]);
			dos.writeInt(nextCols[1]);
			dos.writeInt(nextCols[2]);
			dos.writeInt(nextCols[3]);
			dos.writeInt(nextCols[4]);
			dos.writeInt(score);
			// a selection or a move in progress is not saved
			if(PHASE_TRAVELLING==phase || PHASE_CHOSEN==phase) {
				dos.writeInt(PHASE_IDLE);
			} else
			dos.writeInt(phase);
			// A ball travelling over a preview is saved back on the cell it started from, so the
			// preview it covers is saved too.
			Cell ball = null;
			for(int x = 0; x < BOARD_COLS; x++) {
				for(int y = 0; y < BOARD_ROWS; y++) {
					if(STATE_MOVING == cells[x][y].state && STATE_PREVIEW == coveredCell.state) {
						ball = cells[x][y];
					}
				}
			}
			for(int x = 0; x < BOARD_COLS; x++) {
				for(int y = 0; y < BOARD_ROWS; y++) {
					Cell cell = cells[x][y];
					// With such a ball, the start cell prevRow/prevCol is written as the ball and
					// the ball's current cell as the preview it covers; otherwise every cell is
					// written as it stands.
					if(ball != null) {
						cell = (x == prevRow && y == prevCol) ? ball : (cell == ball ? coveredCell : cell);
					}
					dos.writeInt(cell.color);
					// A selected or moving ball is saved as a plain placed ball, to match the
					// phase saved as PHASE_IDLE.
					if(STATE_SELECTED != cell.state && STATE_MOVING != cell.state) {
						dos.writeInt(cell.state);
					} else {
						dos.writeInt(STATE_PLACED);
					}
					dos.writeInt(cell.frame);
					dos.writeInt(cell.bounce);
				}
			}

		} catch (IOException e) {
			return;
		}

		bytes = outputByteStream.toByteArray();	

		try {
			// Deleting first leaves the new store with a single record, which gets record ID 1 and
			// is the one loadGame reads; the exception for a missing store is ignored.
			RecordStore.deleteRecordStore("magiclinegamesave");
		} catch (RecordStoreException e) {
		}

		RecordStore rs = null;		
		
		try {
			rs = RecordStore.openRecordStore("magiclinegamesave", true);
			rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			// On failure the store is closed if it was opened, and the save is dropped without
			// notice.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			return;
		}
		
		// 扫尾工作
		rs = null;
		outputByteStream = null;
		dos = null;
		bytes = null;
	}
	
	boolean loadGame() {
		RecordStore rs = null;
		byte[] bytes = null;
		
		try {
			// With create set to false a missing store throws RecordStoreException, which is
			// reported as no save.
			rs = RecordStore.openRecordStore("magiclinegamesave", false);
			
			if(rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			
			bytes = rs.getRecord(1);			
			
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			return false;
		}

		DataInputStream dis = null;
		ByteArrayInputStream inputByteStream = new ByteArrayInputStream(bytes);
		
		dis = new DataInputStream(inputByteStream);
		
		try {
			// A short or unreadable record makes the load report false.
			ballCount = dis.readInt();
			pendingCount = dis.readInt();
			nextRows[0] = dis.readInt();
			nextRows[1] = dis.readInt();
			nextRows[2] = dis.readInt();
			nextRows[3] = dis.readInt();
			nextRows[4] = dis.readInt();
			nextCols[0] = dis.readInt();
			nextCols[1] = dis.readInt();
			nextCols[2] = dis.readInt();
			nextCols[3] = dis.readInt();
			nextCols[4] = dis.readInt();
			score = dis.readInt();
			phase = dis.readInt();
			 
			for(int x = 0; x < BOARD_COLS; x++) {
				for(int y = 0; y < BOARD_ROWS; y++) {
					cells[x][y].color = dis.readInt();
					cells[x][y].state = dis.readInt();
					cells[x][y].frame = dis.readInt();
					cells[x][y].bounce = dis.readInt();
				}
			}					
				
		} catch (IOException e) {
			return false;
		}
		
		dis = null;
		inputByteStream = null;
		bytes = null;

		// The level follows the score, as in advanceTurn.
		level = score / 50;
		// A score of 260 gives level 5 and seven colors.
		applyLevel(level);
		
		return true;
	}

	/**
	 * Empty hook that runs after every settings change in applyLevel and in the constructor.
	 */
	public void onLevelStart() {
		
	}

	/**
	 * Returns false here, so the constructor's default-settings branch runs.
	 */
	boolean usesPreview() {
		return false;
	}

	// puts a ball on a random empty cell; color -1 picks a random color
	boolean spawnBall(int color, int state) {
		// A full board, previews included, gets no new ball; advanceTurn ends the game when no
		// preview can be placed.
		if (ballCount >= CELL_COUNT) {
			return false;
		}


		if (color == -1) {
			color = randomInt(0, settings.colorCount - 1);
		}

		// Picks the p-th empty cell in row-major order, with p from 1 to the number of empty
		// cells; with ballCount 10, p falls in 1..71.
		int p = randomInt(1, CELL_COUNT - ballCount);
		boolean done = false;
		for (int i = 0; i < BOARD_COLS && !done; i++) {
			for (int j = 0; j < BOARD_ROWS && !done; j++) {
				if (cells[i][j].state == STATE_EMPTY) {
					p--;

					if (p == 0) {
						spawnRow = i;
						spawnCol = j;
						cells[i][j].state = state;
						cells[i][j].color = color;
						cells[i][j].frame = 0;
						cells[i][j].bounce = 0;
						done = true;
					}
				}
			}
		}
		return done;
	}

	/**
	 * Returns null when the resource cannot be read.
	 */
	protected Image loadImage(String path) {
		Image im = null;

		try {
			im = Image.createImage(path);
		} catch (IOException ex) {
			// do nothing
		}

		return im;
	}

	/**
	 * Returns a value from min to max inclusive: randomInt(0, 3) gives |r| % 4.
	 */
	protected int randomInt(int min, int max) {
		int r = random.nextInt();
		
		if (r < 0) {
			r = -r;
		}

		return r % (max + 1 - min) + min;
	}
	
	/**
	 * Each setting above the easiest raises the bonus: four colors, three spawns and a five-run
	 * give 0 + 4 + 3 + 5 - 13 = -1, clamped to 0.
	 */
	protected void computeBonus() {
		settings.difficulty = settings.hidePreview + 
			settings.colorCount + settings.spawnCount + settings.minRun - 13;
		if (settings.difficulty < 0) {
			settings.difficulty = 0;
		}
	}

}
