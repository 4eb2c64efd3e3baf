import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It creates the canvas and the Commands of the menu carousel,
 * switches screens and acts on the menu commands.
 *
 * Every piece of data is a resource of the jar named "/_" plus the upper-case hex id and its
 * kind: .png images, .txt texts, .val decimal values and .bin bytes. For example, value 5002 is
 * "/_138A.val".
 */
public class GameData extends MIDlet implements CommandListener {
	/** The screen shown: 0 intro, 1 menu, 2 board, 3 high scores, 4 help. */
	public int state = 0;

	/**
	 * Turned off by carousel entry 3, as vibrationEnabled and lightEnabled are by entries 4 and 5.
	 */
	public boolean soundEnabled = true;

	public boolean vibrationEnabled = true;

	public boolean lightEnabled = false;

	/**
	 * When true, carousel entry 1 gets no Command.
	 */
	public boolean secondEntryHidden = false;

	/**
	 * When true, the option entries 3 to 5 get no Command.
	 */
	public boolean optionsHidden = false;

	/** Entries of the high-score table, best first: at most 8, what the screen holds. */
	public int highscoreCount = 0;

	public String[] highscoreNames = new String[8];

	public int[] highscoreScores = new int[8];

	/** Put between the help text and the MIDlet-Version property; a backslash is a line break. */
	public String versionText = "\\\\Version ";

	PegSolitaireCanvas canvas;

	/** The Command of each carousel entry by entry number, null where the entry is left out. */
	Command[] entryCommands = new Command[7];

	/** Asks for the name of a score that enters the high-score table. */
	TextBox nameBox;

	Command okCommand = new Command("OK", Command.OK, 1);

	protected void startApp() {
		// startApp runs again when the MIDlet resumes after pauseApp. The canvas built on the
		// first start is kept, with its state.
		if (this.canvas != null)
			return;
		loadScores();
		this.canvas = new PegSolitaireCanvas(this);
		// The Commands follow the carousel, leaving out the same entries as initSprites.
		Command[] commands = new Command[this.canvas.spriteCount];
		int i = 0;
		for (int j = 0; j < 7; j++) {
			if (((j == 1) && this.secondEntryHidden)
					|| ((j >= 3) && (j <= 5) && this.optionsHidden))
				continue;
			// Text ids 0 to 6 are the entry labels. The priority follows the entry number, 1 to 7.
			this.entryCommands[j] = new Command(getText(j), Command.SCREEN, j + 1);
			commands[i++] = this.entryCommands[j];
		}
		this.canvas.setCommands(commands);
		Display.getDisplay(this).setCurrent(this.canvas);
		setState(0);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (this.canvas != null)
			this.canvas.stopAll();
	}

	/** Ends the running screen's thread and starts screen n. */
	public void setState(int n) {
		// Only the new screen's thread may run, so the old one is stopped first, whatever n is.
		this.canvas.stopThreads();
		this.state = n;
		if (n == 0)
			this.canvas.startIntroThread();
		else if (n == 1)
			this.canvas.startMenuThread();
		else if (n == 2) {
			// The board is reset before the clock starts.
			this.canvas.resetBoard();
			this.canvas.startTimer();
		} else if (n == 3)
			this.canvas.startScoreThread();
		else if (n == 4)
			this.canvas.layoutHelpText();
	}

	/** The commands of the menu carousel's entries, and the OK of the name entry. */
	public void commandAction(Command c, Displayable d) {
		if (c == this.okCommand) {
			// The score is read when OK is pressed. The table is written at once, so it survives
			// the MIDlet being ended.
			enterScore(this.nameBox.getString(), this.canvas.getScore());
			saveScores();
			Display.getDisplay(this).setCurrent(this.canvas);
			setState(3);
			return;
		}
		if (c == this.entryCommands[0]) {
			// The loading bar is drawn over the last menu picture while the menu stands still.
			this.canvas.stopThreads();
			this.canvas.loadResources();
			setState(2);
		} else if (c == this.entryCommands[1]) {
			setState(3);
		} else if (c == this.entryCommands[2]) {
			setState(4);
		} else if (c == this.entryCommands[3]) {
			this.soundEnabled = !this.soundEnabled;
		} else if (c == this.entryCommands[4]) {
			this.vibrationEnabled = !this.vibrationEnabled;
		} else if (c == this.entryCommands[5]) {
			this.lightEnabled = !this.lightEnabled;
			this.canvas.setLight(this.lightEnabled);
		} else if (c == this.entryCommands[6]) {
			destroyApp(true);
			notifyDestroyed();
			// Returns so the commands are not set again after the MIDlet has ended.
			return;
		}
		// Shows each option's entry on or off.
		this.canvas.setCommands(this.canvas.commands);
	}

	/**
	 * Called when a finished game has been left. A score that enters the high-score table asks
	 * for the player's name first; any other goes back to the menu.
	 */
	public void gameFinished() {
		this.canvas.stopThreads();
		int score = this.canvas.getScore();
		// A score equal to the eighth is not entered, since enterScore would put it below that one
		// and off the table.
		if ((this.highscoreCount < 8) || (score > this.highscoreScores[7])) {
			// The name may be at most 20 characters.
			this.nameBox = new TextBox("Your name", "", 20, TextField.ANY);
			this.nameBox.addCommand(this.okCommand);
			this.nameBox.setCommandListener(this);
			Display.getDisplay(this).setCurrent(this.nameBox);
		} else {
			setState(1);
		}
	}

	/** Puts the score in at its rank, below equal scores. */
	void enterScore(String name, int score) {
		// Example: with scores 2000 and 100, an incoming 1540 gets rank 1. The count grows to 3
		// and 100 moves to index 2.
		int rank = 0;
		while ((rank < this.highscoreCount) && (this.highscoreScores[rank] >= score))
			rank++;
		// On a full table the count stays 8 and the last entry is pushed out. The rank is below 8
		// whenever gameFinished asked for the name.
		if (this.highscoreCount < 8)
			this.highscoreCount++;
		for (int i = this.highscoreCount - 1; i > rank; i--) {
			this.highscoreNames[i] = this.highscoreNames[i - 1];
			this.highscoreScores[i] = this.highscoreScores[i - 1];
		}
		this.highscoreNames[rank] = name;
		this.highscoreScores[rank] = score;
	}

	/** The table is record 1 of the store "scores": the count, then each name and score. */
	void loadScores() {
		// Any failure is ignored, and the game runs with whatever of the table was read.
		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);
			// A new store has no records, so the count stays 0.
			if (store.getNumRecords() > 0) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));
				this.highscoreCount = input.readInt();
				for (int i = 0; i < this.highscoreCount; i++) {
					this.highscoreNames[i] = input.readUTF();
					this.highscoreScores[i] = input.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	void saveScores() {
		// A failure leaves the table in memory only.
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			data.writeInt(this.highscoreCount);
			for (int i = 0; i < this.highscoreCount; i++) {
				data.writeUTF(this.highscoreNames[i]);
				data.writeInt(this.highscoreScores[i]);
			}
			byte[] record = output.toByteArray();
			RecordStore store = RecordStore.openRecordStore("scores", true);
			// The first record added to a store gets id 1, the id that loadScores reads back.
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);
			else
				store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** A melody (1) or MIDI (3) for the packed sounds of loadBytes. */
	public int getSoundType() {
		// Always MIDI here.
		return 3;
	}

	static String resourceName(int id, String kind) {
		// Ids become upper-case hex without leading zeros: text 29 is "/_1D.txt". Jar names are
		// case-sensitive, so the case must match.
		return "/_" + Integer.toHexString(id).toUpperCase() + kind;
	}

	static byte[] read(String name) {
		try {
			// A missing resource gives a null stream. The exception this causes returns null, as
			// does any read failure.
			InputStream input = GameData.class.getResourceAsStream(name);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int m;
			// Reads byte by byte until the end of the stream.
			while ((m = input.read()) != -1) {
				output.write(m);
			}
			input.close();
			return output.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public static InputStream openStream(int id) {
		// Null when there is no such resource. The caller closes the stream.
		return GameData.class.getResourceAsStream(resourceName(id, ".bin"));
	}

	/** Returns null when there is no such data. */
	public static byte[] loadBytes(int id) {
		return read(resourceName(id, ".bin"));
	}

	public Image loadImage(int id) {
		try {
			// A missing or unreadable image gives null.
			return Image.createImage(resourceName(id, ".png"));
		} catch (Exception e) {
			return null;
		}
	}

	public String getText(int id) {
		try {
			// Texts are UTF-8. A missing one gives the empty string.
			return new String(read(resourceName(id, ".txt")), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public int getValue(int id) {
		try {
			// Decoded with the platform's default encoding, with spaces and line ends around the
			// number dropped. A missing file, or one that is not a decimal int, gives 0.
			return Integer.parseInt(new String(read(resourceName(id, ".val")))
					.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
