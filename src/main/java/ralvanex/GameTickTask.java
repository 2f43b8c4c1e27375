/*
 * Timer callback that draws one canvas frame each time the task runs.
 */
package ralvanex;

import java.util.TimerTask;

public class GameTickTask extends TimerTask {
	RalvaNexCanvas game;
	
	public GameTickTask(RalvaNexCanvas game) {
		this.game = game;
	}
	
	public void run() {
		game.renderFrame();
	}
}
