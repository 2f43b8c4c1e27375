/*
 * MIDlet that shows the game canvas and keeps a five-entry high score table in memory and in a
 * record store. startApp loads the scores before choosing a screen: it creates the canvas on first
 * start and restores the current screen on resume. The name entry box passes the typed name to the
 * canvas and then returns to it. Scores are stored as five pairs of UTF name and int score in
 * record 1. Loading falls back to built-in defaults, and writes them to the store, when the store
 * is missing, empty or unreadable.
 */
package ralvanex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Application Main
 *
 */
public class RalvaNexApp extends MIDlet implements CommandListener {
    public RalvaNexCanvas gameCanvas = null;

	/**
	 * Rows line up with playerScores by index; each row is replaced whole, so its length follows
	 * the name given, not the initial 20.
	 */
	public char playerNames[][] = new char[5][20];
	public int playerScores[] = new int[5];

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() throws MIDletStateChangeException {
    	// Runs on every start, including resume after a pause, so the in-memory table is reread
    	// from the store each time.
    	loadScores();
        // Display.getDisplay gets the display for this MIDlet
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            showGame();
        } else {
            Display.getDisplay(this).setCurrent(current);
        }
    }

    public void showGame() {
        if (gameCanvas == null) {
            gameCanvas = new RalvaNexCanvas(this);
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    // asks for the name of a new high score, as long as a playerNames row
    public void showNameEntry() {
        TextBox nameBox = new TextBox("Name", "", 20, TextField.ANY);
        nameBox.addCommand(new Command("OK", Command.OK, 1));
        nameBox.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameBox);
    }

    public void commandAction(Command c, Displayable d) {
        // The displayable is taken to be the name box, and its text is passed to the canvas as
        // characters before the game screen returns.
        gameCanvas.recordHighScore(((TextBox) d).getString().toCharArray());
        showGame();
    }

    @Override
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The canvas saves its game before the reference is dropped.
        if (gameCanvas != null) gameCanvas.saveGame();
        gameCanvas = null;
    }
    
    public void loadScores() {
        boolean doSave = false;
    	byte data[];
    	RecordStore store;
        
        try {
			// Opened without create, so a missing store throws and ends in the defaults branch
			// below.
			store = RecordStore.openRecordStore("magiclinescore", false);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				this.playerNames[0] = "Ana Torres".toCharArray(); this.playerScores[0] = 1000;
				this.playerNames[1] = "Ben Carter".toCharArray(); this.playerScores[1] = 800;
				this.playerNames[2] = "Nightmare".toCharArray(); this.playerScores[2] = 500;
				this.playerNames[3] = "Fisherman".toCharArray(); this.playerScores[3] = 200;
				this.playerNames[4] = "Bucher".toCharArray(); this.playerScores[4] = 10;
				saveScores(); // Save default values to store to later fetch.
				return;
			} else {
				// Record IDs start at 1, and saveScores writes the whole table as that single
				// record.
				data = store.getRecord(1);
				store.closeRecordStore();
			}
		} catch (RecordStoreException e1) {
			this.playerNames[0] = "Ana Torres".toCharArray(); this.playerScores[0] = 1000;
			this.playerNames[1] = "Ben Carter".toCharArray(); this.playerScores[1] = 800;
			this.playerNames[2] = "Nightmare".toCharArray(); this.playerScores[2] = 500;
			this.playerNames[3] = "Fisherman".toCharArray(); this.playerScores[3] = 200;
			this.playerNames[4] = "Bucher".toCharArray(); this.playerScores[4] = 10;
			saveScores(); // Save default values to store to later fetch.
			return;
		}
        
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        
        try {
        	for (int i = 0; i < 5; i++) {
        		this.playerNames[i] = dis.readUTF().toCharArray();
        		this.playerScores[i] = dis.readInt();
        	}
		} catch (IOException e) {
			// A short or malformed record may leave some rows read and others not, so all five
			// rows are reset and the defaults are saved after the streams are dropped.
			this.playerNames[0] = "Ana Torres".toCharArray(); this.playerScores[0] = 1000;
			this.playerNames[1] = "Ben Carter".toCharArray(); this.playerScores[1] = 800;
			this.playerNames[2] = "Nightmare".toCharArray(); this.playerScores[2] = 500;
			this.playerNames[3] = "Fisherman".toCharArray(); this.playerScores[3] = 200;
			this.playerNames[4] = "Bucher".toCharArray(); this.playerScores[4] = 10;
			doSave = true; // Save default values to store to later fetch.
		}
        
        bais = null;
        data = null;
        dis = null;

        if (doSave) {
        	// Saving the record to RecordStore, so we can get it later.
        	saveScores();
        }
    }
    
    public void saveScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            for (int i = 0; i < 5; i++) {
            	dos.writeUTF(String.valueOf(this.playerNames[i]));
            	dos.writeInt(this.playerScores[i]);
            }
        } catch (IOException e) {
        	return;
        }
        byte data[] = baos.toByteArray();
        
        try {
			// Deleting first makes the new record ID 1 again, which is the record loadScores
			// reads; a missing store just throws and is ignored.
			RecordStore.deleteRecordStore("magiclinescore");
		} catch (RecordStoreException e) {
		}
        
        RecordStore store = null;
        try {
			store = RecordStore.openRecordStore("magiclinescore", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			try {
				// Closes the store after a failed add; any error here is ignored and the table
				// stays unsaved.
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException e2) {
			}
			return;
		}
        
        data = null;
        baos = null;
        dos = null;
    }
}
