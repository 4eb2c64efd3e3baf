/*
 * Runs a cross-board peg solitaire game plus its intro splash, carousel menu, scrolling high-score
 * list and help screen on one game canvas. Each screen is a loop on its own Thread with this
 * canvas as the Runnable; run picks the loop by matching the current thread against five thread
 * fields, and every loop ends once its field is set to null. Key events become bits in keyState,
 * pass through handleInput for menu work, then become cursor moves or pick and drop requests. Each
 * game frame, updateGame consumes those requests to change boardState and score, and paintGame
 * draws the board and advances the animations. Sounds load on first play and stay cached in three
 * parallel vectors.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PegSolitaireCanvas extends GameCanvas implements Runnable {
	/**
	 * The manager most recently made by addLayerManager; other code reaches managers by index
	 * through layerManagers.
	 */
	LayerManager layerManager;

	/**
	 * All layer managers in creation order; the index addLayerManager returns is the position that
	 * appendLayer and paintLayers take.
	 */
	Vector layerManagers = new Vector();

	public GameData gameData;

	Image logoImage;

	/**
	 * Cached sound objects, a MelodyComposer or a Player, stored at the same index as the sound's
	 * id in soundIds and its type in playerTypes; the three vectors must stay the same length.
	 */
	Vector players = new Vector();

	/**
	 * Type of each cached sound: 1 plays through a MelodyComposer, 3 and 5 through a Player;
	 * stopSounds and the replay path act on no other values.
	 */
	Vector playerTypes = new Vector();

	Vector soundIds = new Vector();

	/**
	 * Level handed to each Player's VolumeControl, on that control's 0 to 100 scale.
	 */
	private int soundVolume = 100;

	/**
	 * Game loop thread; runAnimation keeps going only while this field is the running thread, so
	 * setting it to null or replacing it ends the loop after the current frame.
	 */
	public Thread animThread = null;

	/**
	 * Target frame period in milliseconds, set by setFrameRate and used by runAnimation to pace
	 * frames.
	 */
	int frameDelayMs = 0;

	/**
	 * When true, the five game actions set the ALT bits instead of the plain direction and fire
	 * bits.
	 */
	boolean altKeyMode = false;

	/**
	 * One period of a sine in 256 steps, loaded from resource 5 in loadData. menuLoop indexes it
	 * 0..255 as signed bytes scaled by /127.
	 */
	public byte[] sineTable;

	/**
	 * One bit per key in keyState. handleKeyEvent compares the whole mask with a single flag, so
	 * board moves react only when exactly one flagged key is held.
	 */
	public static final int KEY_FLAG_NUM0 = 1;
    public static final int KEY_FLAG_NUM1 = 2;
    public static final int KEY_FLAG_UP = 4;
    public static final int KEY_FLAG_NUM3 = 8;
    public static final int KEY_FLAG_LEFT = 16;
    public static final int KEY_FLAG_FIRE = 32;
    public static final int KEY_FLAG_RIGHT = 64;
    public static final int KEY_FLAG_NUM7 = 128;
    public static final int KEY_FLAG_DOWN = 256;
    public static final int KEY_FLAG_NUM9 = 512;
    public static final int KEY_FLAG_STAR = 1024;
    public static final int KEY_FLAG_POUND = 2048;
    public static final int KEY_FLAG_4096 = 4096;
    public static final int KEY_FLAG_8192 = 8192;
    public static final int KEY_FLAG_LEFT_SOFT = 16384;
    public static final int KEY_FLAG_RIGHT_SOFT = 32768;
    public static final int KEY_FLAG_65536 = 65536;
    public static final int KEY_FLAG_131072 = 131072;
    public static final int KEY_FLAG_262144 = 262144;
    public static final int KEY_FLAG_524288 = 524288;
    public static final int KEY_FLAG_1048576 = 1048576;
    public static final int KEY_FLAG_2097152 = 2097152;
    public static final int KEY_FLAG_ALT_LEFT = 4194304;
    public static final int KEY_FLAG_ALT_RIGHT = 8388608;
    public static final int KEY_FLAG_ALT_UP = 16777216;
    public static final int KEY_FLAG_ALT_DOWN = 33554432;
    public static final int KEY_FLAG_ALT_FIRE = 67108864;
    /**
     * Same value as KEY_FLAG_NUM1, so it tests the same bit.
     */
    public static final int KEY_FLAG_2 = 2;

	/**
	 * Device key codes for the left and right soft keys, read in loadData as signed 16-bit values.
	 */
	int[] softKeyCodes = new int[2];

	/**
	 * Bit mask of the keys currently marked held, built from the KEY_FLAG constants.
	 */
	protected long keyState;

	public static final int LAYER_COUNT = 7;

	public static final int PANEL_HEIGHT = 20;

	public static final int MAX_LEVELS = 10;

	/**
	 * The loop threads below each run while their field is non-null; helpThread and animThread
	 * also require the field to equal the running thread. stopThreads nulls all of them.
	 */
	Thread menuThread = null;

	Thread scoreThread = null;

	Thread introThread = null;

	Thread helpThread = null;

	/**
	 * Percentage 0..100 that paintLoading draws as the loading bar width.
	 */
	int loadingPercent = 0;

	/**
	 * Index into commands and into spriteList, wrapping between 0 and spriteCount-1 as the
	 * carousel moves.
	 */
	int selectedCommandIndex = 0;

	/**
	 * UP, DOWN or 0; helpLoop moves the help text 8 pixels per frame in this direction until a key
	 * release clears it.
	 */
	int scrollDirection = 0;

	Image backgroundImage = null;

	/**
	 * Copy of backgroundImage with every pixel whose x+y is even painted in backgroundColor, built
	 * once in menuLoop.
	 */
	Image backgroundBuffer = null;

	/**
	 * Frame that every non-game screen draws into; paintLoading copies it to the display.
	 */
	Image offscreenImage = null;

	Command[] commands;

	Command currentCommand;

	/**
	 * Frames drawn by the menu or score loop, reset when each starts; drives the dot animation and
	 * the delay before the score list scrolls.
	 */
	long frameCounter = 0;

	/**
	 * Time the current carousel slide began; menuLoop derives the slide step from it.
	 */
	long keyPressTime = -1;

	/**
	 * LEFT or RIGHT game action while a carousel slide runs, 0 otherwise; handleInput ignores keys
	 * while it is set.
	 */
	int pendingMove = 0;

	int spriteCount;

	boolean introDone = false;

	Font smallFont;

	Vector spriteList;

	/**
	 * x of each carousel sprite when the slide started, so every slide step is computed from a
	 * fixed origin.
	 */
	int[] startX;

	/**
	 * minX and maxX are the outermost carousel slots; a sprite sliding past one reappears at the
	 * other.
	 */
	int minX;

	int maxX;

	/**
	 * Distance between carousel slots, twice the width of the last menu image loaded.
	 */
	int spacing;

	/**
	 * Position in spriteList of the first option toggle (sound); the vibration and light toggles
	 * follow it.
	 */
	int firstOptionIndex;

	int layerIndex;

	/**
	 * Colours packed as 0xRRGGBB from values 5003..5005 and 5006..5008.
	 */
	int textColor = 0;

	int backgroundColor = 0;

	/**
	 * Width available to help text, leaving the last 6 pixels for the scroll bar.
	 */
	int textWidth = getWidth() - 6;

	/**
	 * Height of the help text area and of the scroll track, which both start at y 16.
	 */
	int panelHeight = getHeight() - 26;

	/**
	 * Scratch values for help layout and drawing; searchIndex also serves as the first visible
	 * line index in helpLoop.
	 */
	int lineWidth;

	int lineHeight;

	int textY = 2;

	int textPos;

	int lineEnd;

	int searchIndex;

	int spaceIndex;

	/**
	 * Largest scrollOffset in pixels, computed in layoutHelpText.
	 */
	int maxScroll = 0;

	Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	String helpText;

	String remainingText;

	String currentLine;

	String titleText;

	/**
	 * Wrapped help lines produced by layoutHelpText and drawn by helpLoop.
	 */
	Vector helpLines;

	/**
	 * Pixels the help text is scrolled, kept within 0..maxScroll.
	 */
	int scrollOffset = 0;

	int BOARD_SIZE = 7;

	int FRAME_SIZE = 33;

	int cursorCol = 3;

	/**
	 * Game frames painted since resetState.
	 */
	int tick;

	/**
	 * Jumps made while playing; updateGame turns it into the number of pegs left when the game
	 * ends.
	 */
	int piecesLeft;

	int animFlags;

	int jumpCount;

	int moveCount;

	int undoCount;

	int hintCount;

	int hintX;

	/**
	 * Cursor cell; resetState puts it at row 0, column 2, the first cell of the top arm.
	 */
	int selCol;

	int selRow;

	/**
	 * Cell the held peg was lifted from, where a failed drop returns it.
	 */
	int fromCol;

	int fromRow;

	/**
	 * Cell of the last drop attempt.
	 */
	int toCol;

	int toRow;

	/**
	 * Cell jumped over by the last jump, where the peg is removed and the bowl animation plays.
	 */
	int jumpCol;

	int jumpRow;

	/**
	 * Sprite frame counters: pickUpFrame shows 1..4, jumpFrame counts 3 down to 0, pieceFrame
	 * cycles 5..9 and bowlFrame shows 12..14; paintGame advances each by one per painted frame.
	 */
	int pickUpFrame;

	int jumpFrame;

	int pieceFrame;

	int bowlFrame;

	int score;

	/**
	 * Index 0..7 into dxTable and dyTable, advanced once per painted game frame.
	 */
	int wobbleFrame;

	int unusedCount;

	int unusedIndex;

	long startTime;

	long endTime;

	/**
	 * Last time the score decayed by one point.
	 */
	long lastTickTime;

	/**
	 * Nine glyph indexes: five for the label, then four score digits, filled by encodeScore.
	 */
	byte[] scoreDigits;

	byte[] encodedTextA = { 23, 24, 22, 24,
			27, 14, 22, 24, 31, 14,
			28 };

	byte[] encodedTextB = { 34, 24, 30, 32,
			18, 23 };

	/**
	 * dxTable and dyTable are read together at wobbleFrame 0..7, giving the cursor a one-pixel
	 * circular wobble.
	 */
	byte[] dxTable = { 1, 1, 1, 0, -1,
			-1, -1, 0 };

	byte[] dyTable = { -1, 0, 1, 1, 1,
			0, -1, -1 };

	/**
	 * Layer manager index per board row, holding that row's piece sprite; entry 7 holds
	 * digitSprite.
	 */
	int[] spriteIndexes;

	/**
	 * Values 1..22 from gameData, index 0 unused: [1] picks the frame rate, [2..4] place and size
	 * the score digits, [5..8] the game-over box, and pairs in [9..22] are the size arguments of
	 * the seven piece sprites.
	 */
	int[] config;

	/**
	 * Bonus by pegs left at the end, applied for 1..6 pegs; one peg gives 500, three give 100.
	 */
	final int[] scoreBonus = { 0, 500, 300, 100, 70, 50, 20, 10 };

	/**
	 * Extra points when the last peg ends in the centre.
	 */
	final int WIN_BONUS = 1000;

	/**
	 * Points per jump, indexed by the jump count after it is incremented: the first jump scores
	 * jumpScores[1] = 10, the fourteenth jumpScores[14] = 20, the 31st jumpScores[31] = 40.
	 */
	final int[] jumpScores = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 20, 20, 20, 20, 20, 20, 20, 30, 30, 30, 30, 30, 30, 30, 40,
			40, 40, 40, 40, 50, 50, 50, 50, 50, 50, 60, 60, 60, 70, 70, 70, 80,
			80, 90, 90 };

	/**
	 * Set while a peg is lifted and follows the cursor.
	 */
	boolean isSelected;

	/**
	 * pickRequested and dropRequested are set by handleKeyEvent on fire and consumed by the next
	 * updateGame.
	 */
	boolean dropRequested;

	boolean pickRequested;

	/**
	 * Whether the cell between origin and target holds a peg, which makes the drop a jump.
	 */
	boolean canJump;

	/**
	 * Asks updateGame to rescan the board for any remaining move.
	 */
	boolean needsCheck;

	/**
	 * Set when a lifted peg is over an empty cell that is not a jump target; paintGame then shows
	 * selectImage instead of the marble.
	 */
	boolean cursorBlocked;

	/**
	 * pickUpAnim, jumpAnim, pieceAnimActive and bowlAnimActive gate which sprite animations
	 * paintGame runs.
	 */
	boolean pickUpAnim;

	boolean jumpAnim;

	boolean pieceAnimActive;

	boolean bowlAnimActive;

	/**
	 * Becomes false once a scan finds no peg able to jump, which ends the game.
	 */
	boolean hasMoves;

	boolean gameOver;

	/**
	 * Set by paintGame after the end screens; updateGame then calls gameData.gameFinished once and
	 * clears it.
	 */
	boolean restartRequested;

	/**
	 * End screen sequence: winRequested shows the end image, winShown then hides the message box,
	 * and winDone finishes the game.
	 */
	boolean winShown;

	boolean winRequested;

	boolean winDone;

	boolean scoreCommitted;

	boolean keyHandled;

	Image boardImage;

	Image hole1Image;

	Image holeImage;

	Image hintImage;

	Image marbleImage;

	Image selectImage;

	Image winImage;

	/**
	 * One peg image per board row, images 32..38.
	 */
	Image[] pegImages = new Image[BOARD_SIZE];

	/**
	 * Animated sprite per board row, images 54 down to 48, with size arguments from config.
	 */
	SpriteBox[] pieceSprites;

	SpriteBox[] secondarySprites;

	/**
	 * Score digit sprite, image 64, whose frame is set to a glyph index from scoreDigits.
	 */
	SpriteBox digitSprite;

	String statusMessage = "";

	/**
	 * Top-left pixel of a peg at [row][col]; the zero entries are the 16 off-board corner cells.
	 */
	int[][] xPositions = { { 0, 0, 22, 31, 40, 0, 0 },
			{ 0, 0, 24, 34, 44, 0, 0 }, { 8, 18, 27, 37, 46, 55, 65 },
			{ 10, 20, 30, 40, 50, 60, 70 }, { 12, 23, 34, 44, 55, 65, 76 },
			{ 0, 0, 36, 50, 64, 0, 0 }, { 0, 0, 41, 57, 72, 0, 0 } };

	/**
	 * xOffsets and yOffsets place the cursor images on an empty cell, close to but not the same as
	 * the peg positions.
	 */
	int[][] xOffsets = { { 0, 0, 22, 31, 40, 0, 0 }, { 0, 0, 24, 34, 44, 0, 0 },
			{ 8, 18, 27, 37, 46, 55, 65 }, { 11, 21, 31, 41, 51, 61, 71 },
			{ 14, 25, 36, 46, 57, 67, 78 }, { 0, 0, 38, 52, 66, 0, 0 },
			{ 0, 0, 44, 60, 75, 0, 0 } };

	int[][] yPositions = { { 0, 0, 6, 4, 2, 0, 0 }, { 0, 0, 11, 9, 7, 0, 0 },
			{ 23, 20, 17, 15, 13, 11, 8 }, { 32, 29, 26, 23, 20, 18, 15 },
			{ 42, 39, 36, 33, 30, 27, 24 }, { 0, 0, 49, 45, 42, 0, 0 },
			{ 0, 0, 64, 60, 56, 0, 0 } };

	int[][] yOffsets = { { 0, 0, 4, 2, 0, 0, 0 }, { 0, 0, 9, 7, 5, 0, 0 },
			{ 23, 20, 17, 15, 13, 11, 8 }, { 33, 30, 27, 24, 21, 19, 16 },
			{ 44, 41, 38, 35, 32, 29, 26 }, { 0, 0, 52, 48, 45, 0, 0 },
			{ 0, 0, 68, 64, 60, 0, 0 } };

	/**
	 * Cell contents by [row][col]: 1 peg, 0 empty hole, -1 off the board. The start layout has 32
	 * pegs and an empty centre.
	 */
	int[][] boardState = { { -1, -1, 1, 1, 1, -1, -1 },
			{ -1, -1, 1, 1, 1, -1, -1 }, { 1, 1, 1, 1, 1, 1, 1 },
			{ 1, 1, 1, 0, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1 },
			{ -1, -1, 1, 1, 1, -1, -1 }, { -1, -1, 1, 1, 1, -1, -1 } };

	public void setData(GameData data) {
		this.gameData = data;
	}

	/**
	 * Creates a manager, makes it current and returns its index in layerManagers, which
	 * appendLayer and paintLayers take.
	 */
	public int addLayerManager() {
		this.layerManager = new LayerManager();
		this.layerManagers.addElement(this.layerManager);
		return this.layerManagers.size() - 1;
	}

	public void paint(Graphics g) {
		this.paintGame(g);
	}

	public void playTone(int frequency, int duration) {
		Sound.playTone(frequency, duration);
	}

	/**
	 * Reads a big-endian 16-bit tempo followed by note and length byte pairs; bytes 0x00 0x78 give
	 * 120 BPM. A trailing odd byte or a failing appendNote ends the loop through the swallowed
	 * exception, keeping the notes already added.
	 */
	private MelodyComposer buildMelody(byte[] data)
  {
    MelodyComposer composer = new MelodyComposer();
    int pos = 0;
    // The high byte stays signed while the low byte is masked to 0..255.
    int bpm = (data[(pos++)] << 8 | data[(pos++)] & 0xFF);
    composer.setBPM(bpm);
    try {
      while (pos < data.length) {
        int note = data[(pos++)] & 0xFF;
        int length = data[(pos++)] & 0xFF;
        composer.appendNote(note, length);
      }
    }
    catch (Exception e) {
    }
    return composer;
  }

	public void playSound(int soundId) {
		playSoundOrLoop(soundId, false);
	}

	/**
	 * Does nothing when sound is off. Stops every cached sound first, so only one plays at a time.
	 * A cached id replays its stored object; an unknown id is looked up as a resource named from
	 * its uppercase hex, then in GameData's data, and stays cached only if its player could be
	 * built.
	 */
	public void playSoundOrLoop(int soundId, boolean loop) {
		if (!this.gameData.soundEnabled)
			return;
		stopSounds();
		Player player = null;
		int type = 0;

		// Integer.equals compares values, so a fresh Integer finds the cached id.
		if (this.soundIds.indexOf(new Integer(soundId)) > -1) {
			type = ((Integer) this.playerTypes.elementAt(this.soundIds
					.indexOf(new Integer(soundId)))).intValue();
			try {
				if (type == 1) {
					((MelodyComposer) this.players
							.elementAt(this.soundIds.indexOf(new Integer(
									soundId)))).getMelody().play();
				} else if (type == 3 || type == 5) {
					player = (Player) this.players
							.elementAt(this.soundIds.indexOf(new Integer(
									soundId)));
					// realize and prefetch return at once on a player already in those states, so
					// replaying a cached player costs little.
					player.realize();
					player.prefetch();
					VolumeControl volumeControl = (VolumeControl) player
							.getControl("VolumeControl");
					if (volumeControl != null)
						volumeControl.setLevel(this.soundVolume);
					// A loop count of -1 repeats until the player is stopped.
					player.setLoopCount(loop ? -1 : 1);
					player.start();
				}
			} catch (Exception e) {
			}
		} else {
			try {
				String extension = "";
				InputStream in = null;
				// Lookup order is .mid, .mmf, .mel; id 112 tries /_70.mid first. Each later lookup
				// runs only while extension is still empty, so at most one stream is open.
				if ((in = getClass().getResourceAsStream(
						"/_" + Integer.toHexString(soundId).toUpperCase()
								+ ".mid")) != null) {
					extension = "mid";
				}
				if ((extension.equals(""))
						&& ((in = getClass().getResourceAsStream(
								"/_"
										+ Integer.toHexString(soundId)
												.toUpperCase() + ".mmf")) != null)) {
					extension = "mmf";
				}
				if ((extension.equals(""))
						&& ((in = getClass().getResourceAsStream(
								"/_"
										+ Integer.toHexString(soundId)
												.toUpperCase() + ".mel")) != null)) {
					extension = "mel";
				}
				// This stream only proves the file exists; the data is opened again below.
				if (in != null)
					in.close();
				if (!extension.equals("")) {
					// The id goes in before its type and object; the catch blocks below remove id
					// and type again when no player can be built.
					this.soundIds.addElement(new Integer(soundId));
					if (extension.equals("mel")) {
						this.playerTypes.addElement(new Integer(1));
						DataInputStream input = new DataInputStream(
								getClass()
										.getResourceAsStream(
												"/_"
														+ Integer
																.toHexString(
																		soundId)
																.toUpperCase()
														+ ".mel"));
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						int b = -1;
						while ((b = input.read()) != -1) {
							output.write(b);
						}
						input.close();
						byte[] data = output
								.toByteArray();
						output.close();

						MelodyComposer composer = buildMelody(data);
						this.players.addElement(composer);
						composer.getMelody().play();

						return;
					}
					// 3 for MIDI files, 5 for the other format.
					this.playerTypes.addElement(new Integer(extension.equals("mid") ? 3
							: 5));
					player = null;
					try {
						player = Manager.createPlayer("_"
								+ Integer.toHexString(soundId).toUpperCase()
								+ "." + extension);
						player.realize();
						player.prefetch();
					} catch (Exception e) {
						// The player could not be created or prepared, so the type and id just
						// added are rolled back and the parallel vectors stay the same length.
						this.playerTypes.removeElementAt(this.playerTypes
								.size() - 1);
						this.soundIds.removeElementAt(this.soundIds.size() - 1);
						return;
					}
					VolumeControl volumeControl = (VolumeControl) player
							.getControl("VolumeControl");
					if (volumeControl != null)
						volumeControl.setLevel(this.soundVolume);
					this.players.addElement(player);
					player.setLoopCount(loop ? -1 : 1);
					player.start();
				} else {
					// No resource file: falls back to bytes from GameData under the same id, with
					// the playback kind chosen by gameData.getSoundType.
					byte[] data = GameData.loadBytes(soundId);
					if (data != null) {
						int soundType = this.gameData.getSoundType();
						this.soundIds.addElement(new Integer(soundId));
						this.playerTypes.addElement(new Integer(soundType));
						if (soundType == 1) {
							MelodyComposer composer = buildMelody(data);
							this.players.addElement(composer);
							composer.getMelody().play();
						} else {
							player = null;
							try {
								player = Manager.createPlayer(
										GameData.openStream(soundId),
										"device://midi");
								player.realize();
								player.prefetch();
							} catch (Exception e) {
								this.playerTypes
										.removeElementAt(this.playerTypes
												.size() - 1);
								this.soundIds.removeElementAt(this.soundIds
										.size() - 1);
								return;
							}
							VolumeControl volumeControl = (VolumeControl) player
									.getControl("VolumeControl");
							if (volumeControl != null)
								volumeControl.setLevel(this.soundVolume);
							this.players.addElement(player);
							player.setLoopCount(loop ? -1 : 1);
							player.start();
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops each cached sound; MelodyComposer entries stop through the static Melody.stop.
	 * Exceptions are caught per entry so one failure does not skip the rest.
	 */
	public void stopSounds() {
		for (int i = 0; i < this.soundIds.size(); i++) {
			int type = ((Integer) this.playerTypes.elementAt(i)).intValue();
			try {
				if (type == 1) {
					((MelodyComposer) this.players
							.elementAt(i)).getMelody();
					Melody.stop();
				} else if (type == 3 || type == 5)
					((Player) this.players.elementAt(i)).stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * index is a value returned by addLayerManager.
	 */
	public void appendLayer(int index, Layer layer) {
		((LayerManager) this.layerManagers.elementAt(index))
				.append(layer);
	}

	public void paintLayers(int index, Graphics g, int x,
			int y) {
		((LayerManager) this.layerManagers.elementAt(index)).paint(
				g, x, y);
	}

	/**
	 * Switches the display backlight through the device game API.
	 */
	public void setLight(boolean on) {
		if (on)
			Light.setLightOn();
		else
			Light.setLightOff();
	}

	/**
	 * Stores the data, loads the sine table and reads the soft key codes from values 5000 and
	 * 5001.
	 */
	public void loadData(GameData data) {
		setData(data);
		this.sineTable = GameData.loadBytes(5);
		for (int i = 0; i < 2; i++) {
			this.softKeyCodes[i] = data.getValue(5000 + i);
			// Values above 32767 are taken as negative 16-bit codes: 65530 becomes -6.
			if (this.softKeyCodes[i] > 32767)
				this.softKeyCodes[i] -= 65536;
		}
	}

	/**
	 * 7 fps gives 142 ms and 15 fps gives 66 ms; fps must not be 0.
	 */
	public void setFrameRate(int fps) {
		this.frameDelayMs = (1000 / fps);
	}

	/**
	 * Each frame calls updateGame with the time since the previous frame, then paints
	 * synchronously.
	 */
	public void runAnimation() {
		long lastTime = System.currentTimeMillis();
		while ((Thread.currentThread() == this.animThread)
				&& (this.animThread != null)) {
			long frameStart = System.currentTimeMillis();
			long elapsed = frameStart - lastTime;
			lastTime = frameStart;
			updateGame(elapsed);
			repaint();
			serviceRepaints();
			// Sleeps what is left of the frame budget but at least 5 ms: with a 142 ms budget and
			// 30 ms of work it sleeps 112 ms, and work over budget still yields 5 ms.
			try {
				Thread.sleep(Math.max(5L, this.frameDelayMs
						- (System.currentTimeMillis() - frameStart)));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The game actions UP, LEFT, RIGHT, DOWN and FIRE set the same bits as the '2', '4', '6', '8'
	 * and '5' keys. A direction key and its digit therefore cannot be told apart further
	 * on.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction = 0;
		try {
			// getGameAction may throw for a code with no action; gameAction then stays 0 and only
			// the key-code checks below apply.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameAction == LEFT) {
			if (this.altKeyMode)
				this.keyState |= KEY_FLAG_ALT_LEFT;
			else
				this.keyState |= KEY_FLAG_LEFT;
		} else if (gameAction == RIGHT) {
			if (this.altKeyMode)
				this.keyState |= KEY_FLAG_ALT_RIGHT;
			else
				this.keyState |= KEY_FLAG_RIGHT;
		} else if (gameAction == UP) {
			if (this.altKeyMode)
				this.keyState |= KEY_FLAG_ALT_UP;
			else
				this.keyState |= KEY_FLAG_UP;
		} else if (gameAction == DOWN) {
			if (this.altKeyMode)
				this.keyState |= KEY_FLAG_ALT_DOWN;
			else
				this.keyState |= KEY_FLAG_DOWN;
		} else if (gameAction == FIRE) {
			if (this.altKeyMode)
				this.keyState |= KEY_FLAG_ALT_FIRE;
			else
				this.keyState |= KEY_FLAG_FIRE;
		}
		// Runs after the game-action check as well, so a key reported both ways sets the same bit
		// twice with no effect.
		if (keyCode == KEY_NUM0)
			this.keyState |= KEY_FLAG_NUM0;
		else if (keyCode == KEY_NUM1)
			this.keyState |= KEY_FLAG_NUM1;
		else if (keyCode == KEY_NUM2)
			this.keyState |= KEY_FLAG_UP;
		else if (keyCode == KEY_NUM3)
			this.keyState |= KEY_FLAG_NUM3;
		else if (keyCode == KEY_NUM4)
			this.keyState |= KEY_FLAG_LEFT;
		else if (keyCode == KEY_NUM5)
			this.keyState |= KEY_FLAG_FIRE;
		else if (keyCode == KEY_NUM6)
			this.keyState |= KEY_FLAG_RIGHT;
		else if (keyCode == KEY_NUM7)
			this.keyState |= KEY_FLAG_NUM7;
		else if (keyCode == KEY_NUM8)
			this.keyState |= KEY_FLAG_DOWN;
		else if (keyCode == KEY_NUM9)
			this.keyState |= KEY_FLAG_NUM9;
		else if (keyCode == KEY_POUND)
			this.keyState |= KEY_FLAG_POUND;
		else if (keyCode == KEY_STAR)
			this.keyState |= KEY_FLAG_STAR;
		else if (keyCode == this.softKeyCodes[0])
			this.keyState |= KEY_FLAG_LEFT_SOFT;
		else if (keyCode == this.softKeyCodes[1])
			this.keyState |= KEY_FLAG_RIGHT_SOFT;
		// Passes the whole mask, which still holds bits of keys pressed earlier and not yet
		// released.
		handleKeyEvent(this.keyState);
	}

	public final void keyReleased(int keyCode) {
		// Clearing the whole mask here means releasing any key drops every held bit; the per-key
		// clears below leave it empty. handleInput calls this with 0 to reset input after acting.
		this.keyState = 0L;
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameAction == LEFT) {
			if (this.altKeyMode)
				this.keyState &= ~KEY_FLAG_ALT_LEFT;
			else
				this.keyState &= ~KEY_FLAG_LEFT;
		} else if (gameAction == RIGHT) {
			if (this.altKeyMode)
				this.keyState &= ~KEY_FLAG_ALT_RIGHT;
			else
				this.keyState &= ~KEY_FLAG_RIGHT;
		} else if (gameAction == UP) {
			if (this.altKeyMode)
				this.keyState &= ~KEY_FLAG_ALT_UP;
			else
				this.keyState &= ~KEY_FLAG_UP;
		} else if (gameAction == DOWN) {
			if (this.altKeyMode)
				this.keyState &= ~KEY_FLAG_ALT_DOWN;
			else
				this.keyState &= ~KEY_FLAG_DOWN;
		} else if (gameAction == FIRE) {
			if (this.altKeyMode)
				this.keyState &= ~KEY_FLAG_ALT_FIRE;
			else
				this.keyState &= ~KEY_FLAG_FIRE;
		}
		if (keyCode == KEY_NUM0)
			this.keyState &= ~KEY_FLAG_NUM0;
		else if (keyCode == KEY_NUM1)
			this.keyState &= ~KEY_FLAG_NUM1;
		else if (keyCode == KEY_NUM2)
			this.keyState &= ~KEY_FLAG_UP;
		else if (keyCode == KEY_NUM3)
			this.keyState &= ~KEY_FLAG_NUM3;
		else if (keyCode == KEY_NUM4)
			this.keyState &= ~KEY_FLAG_LEFT;
		else if (keyCode == KEY_NUM5)
			this.keyState &= ~KEY_FLAG_FIRE;
		else if (keyCode == KEY_NUM6)
			this.keyState &= ~KEY_FLAG_RIGHT;
		else if (keyCode == KEY_NUM7)
			this.keyState &= ~KEY_FLAG_NUM7;
		else if (keyCode == KEY_NUM8)
			this.keyState &= ~KEY_FLAG_DOWN;
		else if (keyCode == KEY_NUM9)
			this.keyState &= ~KEY_FLAG_NUM9;
		else if (keyCode == KEY_POUND)
			this.keyState &= ~KEY_FLAG_POUND;
		else if (keyCode == KEY_STAR)
			this.keyState &= ~KEY_FLAG_STAR;
		else if (keyCode == this.softKeyCodes[0])
			this.keyState &= ~KEY_FLAG_LEFT_SOFT;
		else if (keyCode == this.softKeyCodes[1])
			this.keyState &= ~KEY_FLAG_RIGHT_SOFT;
		// Lets the help screen stop scrolling on release.
		onKeyHeld(this.keyState);
	}

	/**
	 * Builds the main-menu carousel from images 6..12. Entry 1 is left out when secondEntryHidden
	 * is set. Entries 3..5, the three option toggles, are left out when optionsHidden is set, and
	 * firstOptionIndex records where they start.
	 */
	public void initSprites(GameData data) {
		loadData(data);

		this.layerIndex = addLayerManager();
		this.spriteList = new Vector();
		int count = 0;
		int entry = 0;
		int x = 0;
		while (entry < 7) {
			// Entry 1 is skipped without being counted.
			if ((entry == 1) && (data.secondEntryHidden)) {
				entry++;
			} else {
				if (entry == 3) {
					if (data.optionsHidden) {
						// Skips entries 3, 4 and 5 in one step, so the next pass loads entry 6.
						entry += 3;
						continue;
					}
					this.firstOptionIndex = count;
				}
				Image image = data.loadImage(6 + entry);

				// Both size arguments are the image's shorter side, e.g. 32 and 32 for a 96x32
				// image.
				SpriteBox sprite = new SpriteBox(image, Math.min(
						image.getWidth(), image.getHeight()), Math
						.min(image.getWidth(), image.getHeight()));

				this.spriteList.addElement(sprite);
				// x and spacing keep only the last image's values, giving the centred slot and the
				// slot distance used below.
				x = (getWidth() - image.getWidth()) / 2;
				this.spacing = (image.getWidth() * 2);
				appendLayer(this.layerIndex, sprite);
				count++;
				entry++;
			}
		}
		this.spriteCount = count;

		// Slots run from minX to maxX around the centre: with 7 sprites they span
		// x-3*spacing..x+3*spacing, with 6 sprites x-3*spacing..x+2*spacing.
		this.minX = (x - this.spacing * (this.spriteCount / 2));

		this.maxX = (x + this.spacing * (this.spriteCount - 1 - this.spriteCount / 2));

		// Sprite 0 lands in the centre slot and later sprites fill slots to the right, wrapping to
		// minX: with 7 sprites, sprites 4, 5 and 6 sit left of centre, so the carousel starts with
		// command 0 centred.
		for (int n = 0; n < this.spriteCount; n++) {
			((SpriteBox) this.spriteList.elementAt(n)).setPosition(x,
					data.getValue(5002));
			x += this.spacing;
			if (x > this.maxX)
				x = this.minX;
		}
		// Three 0..255 values pack into 0xRRGGBB, e.g. 255, 128, 0 gives 0xFF8000.
		this.textColor = ((data.getValue(5003) << 16)
				+ (data.getValue(5004) << 8) + data.getValue(5005));
		this.backgroundColor = ((data.getValue(5006) << 16)
				+ (data.getValue(5007) << 8) + data.getValue(5008));
	}

	/**
	 * Must come after initSprites, as it reads spriteList and firstOptionIndex.
	 */
	public void setCommands(Command[] commands) {
		this.commands = commands;
		// The toggle sprites show frame 1 when their option is on. firstOptionIndex is only
		// meaningful when the options are shown.
		if (!this.gameData.optionsHidden) {
			((SpriteBox) this.spriteList.elementAt(this.firstOptionIndex))
					.setFrame(this.gameData.soundEnabled ? 1 : 0);
			((SpriteBox) this.spriteList.elementAt(this.firstOptionIndex + 1))
					.setFrame(this.gameData.vibrationEnabled ? 1 : 0);
			((SpriteBox) this.spriteList.elementAt(this.firstOptionIndex + 2))
					.setFrame(this.gameData.lightEnabled ? 1 : 0);
		}
		// currentCommand follows selectedCommandIndex and is what fire sends to
		// gameData.commandAction.
		this.currentCommand = commands[this.selectedCommandIndex];
	}

	/**
	 * Starts the game loop; run sends this thread to runAnimation.
	 */
	public void startAnimThread() {
		this.animThread = new Thread(this);
		this.animThread.start();
	}

	/**
	 * Ends every loop at its next check; no thread is interrupted, so each finishes its current
	 * frame or sleep first.
	 */
	public void stopThreads() {
		this.helpThread = null;
		this.scoreThread = null;
		this.animThread = null;
		this.introThread = null;
		this.menuThread = null;
	}

	/**
	 * Shared entry point for all screen threads. A thread that matches no field, as when its field
	 * was cleared before it started, returns at once.
	 */
	public void run() {
		Thread current = Thread.currentThread();
		if (current == this.introThread)
			introLoop();
		else if (current == this.menuThread)
			menuLoop();
		else if (current == this.animThread)
			runAnimation();
		else if (current == this.scoreThread)
			scoreLoop();
		else if (current == this.helpThread)
			helpLoop();
	}

	public void startIntroThread() {
		this.introThread = new Thread(this);
		this.introThread.start();
	}

	/**
	 * Shows image 0 for two seconds through offscreenImage, then clears it and switches gameData
	 * to state 1; a null image skips the wait.
	 */
	public void introLoop() {
		try {
			this.offscreenImage = this.gameData.loadImage(0);
			if (this.offscreenImage != null) {
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(2000L);
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
		}
		this.offscreenImage = null;

		this.gameData.setState(1);
	}

	public void startMenuThread() {
		this.menuThread = new Thread(this);
		this.menuThread.start();
	}

	/**
	 * Draws the main menu into offscreenImage about every 50 ms until menuThread is cleared.
	 */
	public void menuLoop() {
		int width = getWidth();
		int height = getHeight();
		int centreX = getWidth() / 2;
		int centreY = this.gameData.getValue(5002)
				+ ((SpriteBox) this.spriteList.elementAt(0))
						.getSpriteHeight() / 2;

		// Radius of the circling dots, a quarter of the smaller screen side: 32 on a 128x160
		// screen.
		int radius = Math.min(width, height) / 4;
		this.frameCounter = 0;

		// The background and its patterned copy are built on the first menu start only and reused
		// afterwards.
		if (this.backgroundImage == null) {
			this.backgroundImage = this.gameData.loadImage(2);

			this.backgroundBuffer = Image.createImage(
					this.backgroundImage.getWidth(),
					this.backgroundImage.getHeight());
			Graphics bufferGraphics = this.backgroundBuffer.getGraphics();
			bufferGraphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			bufferGraphics.setColor(this.backgroundColor);
			for (int y = 0; y < getHeight(); y++)
				for (int x = y % 2; x < getWidth(); x += 2) {
					bufferGraphics.drawLine(x, y, x, y);
				}
		}
		// A fresh frame buffer each time the menu starts; paintLoading shows it in state 1.
		this.offscreenImage = Image.createImage(getWidth(), getHeight());
		Graphics g = this.offscreenImage.getGraphics();

		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		while (this.menuThread != null) {
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Only the background is drawn until the first key press sets introDone.
			if (this.introDone) {
				if (this.pendingMove != 0) {
					int direction = -1;
					if (this.pendingMove == RIGHT)
						direction = 1;
					// The slide takes 10 steps of 20 ms, 200 ms in all, and moves each sprite one
					// spacing. pendingMove RIGHT slides to the right and LEFT to the left.
					int step = (int) ((System.currentTimeMillis() - this.keyPressTime) / 20L);
					if (step <= 10) {
						for (int i = 0; i < this.spriteCount; i++) {
							Layer layer = (SpriteBox) this.spriteList
									.elementAt(i);
							layer
									.setPosition(this.startX[i] + direction
											* this.spacing * step / 10, layer
											.getY());
						}
					} else {
						for (int i = 0; i < this.spriteCount; i++) {
							Layer layer = (SpriteBox) this.spriteList
									.elementAt(i);
							if (layer.getX() < this.minX)
								layer.setPosition(this.maxX, layer
										.getY());
							else if (layer.getX() > this.maxX)
								layer.setPosition(this.minX, layer
										.getY());
							else
								layer
										.setPosition(this.startX[i] + direction
												* this.spacing, layer
												.getY());
						}
						this.pendingMove = 0;
					}
				}
				paintLayers(this.layerIndex, g, 0, 0);

				// Phase advances 4 of 256 steps per frame, one turn every 64 frames, about 3.2 s
				// at 50 ms per frame.
				int phase = (int) (this.frameCounter * 4L % 256L);
				int startPhase = phase;
				// Two groups of five dots half a turn apart; within a group each dot sits 10 steps
				// further on and grows from grey 127 at size 2 to white 255 at size 6.
				for (int group = 0; group < 2; group++) {
					for (int dot = 0; dot < 5; dot++) {
						g.setColor((127 + dot * 32 << 16)
								+ (127 + dot * 32 << 8) + (127 + dot * 32));

						// Reading 64 steps, a quarter period, ahead gives the cosine, so x and y
						// trace a circle of the given radius around centreX, centreY.
						int xPhase = (phase + 64) % 256;
						g.fillArc(this.sineTable[xPhase] * radius / 127 + centreX
								- 1 - dot / 2, this.sineTable[phase] * radius / 127 + centreY
								- 1 - dot / 2, 2 + dot, 2 + dot, 0, 360);
						phase = (phase + 10) % 256;
					}
					phase = (startPhase + 128) % 256;
				}
				// Bottom strip that holds the selected command's label.
				int labelY = getHeight() - this.smallFont.getHeight() - 1;
				g.setFont(this.smallFont);

				String label = this.commands[this.selectedCommandIndex]
						.getLabel();
				g.setColor(this.backgroundColor);
				g.fillRect(0, labelY - 1, getWidth(), this.smallFont
						.getHeight());
				g.setColor(this.textColor);
				// The selected command label is centred at the bottom.
				g.drawString(label, width / 2, labelY, Graphics.TOP | Graphics.HCENTER);
			}
			repaint();

			this.frameCounter += 1L;
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	public void startScoreThread() {
		this.scoreThread = new Thread(this);
		this.scoreThread.start();
	}

	/**
	 * Draws the high-score table into offscreenImage every 100 ms until scoreThread is cleared,
	 * scrolling it upward after a delay, or a two-line message when the table is empty.
	 */
	public void scoreLoop() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int width = getWidth();
		int height = getHeight();
		int rowHeight = font.getHeight();
		int marginX = 5;
		int marginY = 10;
		int clipWidth = width - 2 * marginX;
		int clipHeight = height - 2 * marginY;
		// Smallest y at which the list has ended so far, updated each frame; the wrap test
		// compares scroll with it.
		int listEnd = 10000;
		Graphics g = this.offscreenImage.getGraphics();
		g.setFont(font);
		int count = 0;
		// Three lines per entry: rank, name and score.
		String[] lines = new String[5 * 5];
		if (this.gameData.highscoreCount != 0) {
			for (int i = 0; i < this.gameData.highscoreCount; i++) {
				lines[(count++)] = ("" + (i + 1));
				// Names over 12 characters are cut to 10 plus two dots, 12 in all: a 15-character
				// name shows its first 10.
				if (this.gameData.highscoreNames[i].length() > 12)
					lines[(count++)] = (this.gameData.highscoreNames[i].substring(0,
							10) + "..");
				else {
					lines[(count++)] = this.gameData.highscoreNames[i];
				}
				lines[(count++)] = ("" + this.gameData.highscoreScores[i]);
			}
		} else {
			String message = this.gameData.getText(29);

			// Splits the message at the first space at or after its middle: for a 20-character
			// message the search starts at index 9. With no such space the second line stays
			// empty.
			int space = message.indexOf(32, message.length() / 2 - 1);
			if (space != -1) {
				lines[(count++)] = message.substring(0, space);

				lines[(count++)] = message.substring(space + 1);
			} else {
				lines[(count++)] = message;
				lines[(count++)] = "";
			}
		}
		this.frameCounter = 0;
		int scroll = 0;
		while (this.scoreThread != null) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setClip(marginX, marginY, clipWidth, clipHeight);
			g.setColor(this.textColor);
			// Scrolling starts only when there are entries and after 50 frames, about 5 s.
			int line = 0;
			// Once scroll passes listEnd + height + marginY it restarts at -clipHeight, so the list
			// reappears from the bottom of the clip area.
			if ((this.gameData.highscoreCount > 0) && (this.frameCounter > 50L))
				if (scroll < listEnd + height + marginY)
					scroll++;
				else
					scroll = -clipHeight;
			// Baseline of the first row, moved up by scroll; each entry takes two rows, rank and
			// name, then the score right-aligned.
			int y = marginY + rowHeight - scroll;
			if (this.gameData.highscoreCount != 0) {
				for (int i = 0; i < this.gameData.highscoreCount; i++) {
					g.setColor(this.textColor);
					// The rank is right-aligned at x+10 and the name starts at x+20.
					g.drawString(lines[(line++)], marginX + 10,
							y, Graphics.BASELINE | Graphics.RIGHT);
					g.drawString(lines[(line++)], marginX + 20,
							y, Graphics.BASELINE | Graphics.LEFT);
					y += rowHeight;
					g.drawString(lines[(line++)], marginX + clipWidth,
							y, Graphics.BASELINE | Graphics.RIGHT);
					y += rowHeight;
				}

			} else {
				g.drawString(lines[(line++)], width / 2, y, Graphics.BASELINE | Graphics.HCENTER);

				y += rowHeight;
				g.drawString(lines[(line++)], width / 2, y, Graphics.BASELINE | Graphics.HCENTER);
			}
			if (y < listEnd)
				listEnd = y;
			g.setClip(0, 0, width, height);
			repaint();
			this.frameCounter += 1L;
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Splits the help text into lines that fit textWidth, sets maxScroll, then starts helpThread,
	 * which needs the lines ready. A backslash in the text marks a forced line break.
	 */
	public void layoutHelpText() {
		this.helpLines = new Vector();
		this.helpText = (this.gameData.getText(200) + this.gameData.versionText + this.gameData.getAppProperty("MIDlet-Version"));
		this.titleText = this.gameData.getText(2);
		this.lineHeight = this.boldFont.getHeight();

		this.helpText = this.helpText.replace('\\', '\n');

		this.textPos = 0;
		// Each pass takes one line from textPos: up to the next newline when that piece fits,
		// otherwise by word wrap, or by characters when no space is left.
		while (this.textPos < this.helpText.length()) {
			this.lineWidth = 0;
			this.remainingText = this.helpText.substring(this.textPos);
			if (((this.searchIndex = this.remainingText.indexOf('\n')) == -1)
					|| ((this.lineWidth = this.boldFont.stringWidth(this.remainingText.substring(0, this.searchIndex))) > this.textWidth)) {
				// Word wrap: searchIndex moves past one space at a time and lineEnd trails one
				// word behind, stopping once the prefix up to searchIndex no longer fits. For "aa
				// bb cc" where "aa bb " fits but the whole does not, lineEnd ends at 6 and the
				// line is "aa bb ".
				if ((this.searchIndex = this.remainingText.indexOf(' ')) != -1) {
					do {
						this.lineEnd = this.searchIndex;
						if ((this.searchIndex >= this.remainingText.length())
								|| ((this.spaceIndex = this.remainingText
										.substring(this.searchIndex).indexOf(
												' ')) == -1))
							this.searchIndex = this.remainingText.length();
						else
							this.searchIndex += this.spaceIndex + 1;
					} while ((this.lineEnd < this.remainingText.length())
							&& (this.smallFont
									.stringWidth(this.remainingText.substring(
											0, this.searchIndex)) <= this.textWidth));
				} else {
					// No space at all: grows the line one character at a time while it fits,
					// taking at least one character so the outer loop always advances.
					this.lineEnd = 0;
					do
						this.lineEnd += 1;
					while (((this.lineEnd < this.remainingText.length()) && (this.remainingText
							.charAt(this.lineEnd - 1) == '\\'))
							|| ((this.lineEnd < this.remainingText.length()) && (this.smallFont
									.stringWidth(this.remainingText.substring(0, this.lineEnd)) <= this.textWidth)));
				}

				this.currentLine = this.remainingText.substring(0, this.lineEnd);
			} else {
				this.lineEnd = this.searchIndex;
				this.currentLine = this.remainingText.substring(0, this.lineEnd);
				// Skips the newline so the next line starts after it.
				this.lineEnd += 1;
			}

			this.helpLines.addElement(this.currentLine);
			this.textPos += this.lineEnd;
		}

		// Height of one line more than there are lines, less the visible panel: 20 lines of 12
		// pixels in a 134-pixel panel give 118.
		this.maxScroll = ((this.helpLines.size() + 1) * this.lineHeight - this.panelHeight);

		this.helpThread = new Thread(this);
		this.helpThread.start(); }

	/**
	 * Redraws the help screen into offscreenImage every 50 ms while helpThread is this thread:
	 * title bar, scroll bar and the visible lines.
	 */
	public void helpLoop() {
		Graphics g = this.offscreenImage.getGraphics();

		while (this.helpThread == Thread.currentThread()) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Scrolls 8 pixels per frame while a direction is held, clamped to 0..maxScroll.
			if (this.scrollDirection == UP)
				this.scrollOffset = Math.max(0, this.scrollOffset - 8);
			else if (this.scrollDirection == DOWN)
				this.scrollOffset = Math.min(this.maxScroll, this.scrollOffset + 8);
			g.setColor(this.textColor);
			g.setFont(this.boldFont);
			g.setClip(0, 0, getWidth(), getHeight());

			// Title bar in textColor with the title in backgroundColor, the body colours inverted.
			g.fillRect(0, 0, getWidth(), this.boldFont.getHeight() + 1);
			g.setColor(this.backgroundColor);
			g.drawString(this.titleText, 2, 2, Graphics.TOP | Graphics.LEFT);
			g.setColor(this.textColor);
			// The 16-pixel thumb's top runs from 16 to panelHeight, so at maxScroll its bottom
			// meets the track end: offset 59 of 118 with panelHeight 134 puts it at y 75.
			g.drawRect(getWidth() - 6, 16, 4, this.panelHeight);

			// Thumb position in the 16..panelHeight track, in proportion to scrollOffset / maxScroll.
			g.fillRect(getWidth() - 6, 16 + this.scrollOffset * (this.panelHeight - 16) / this.maxScroll, 4, 16);

			g.setClip(2, 16, this.textWidth, this.panelHeight);
			this.textY = 16;
			this.searchIndex = this.scrollOffset / this.lineHeight;

			g.setFont(this.plainFont);
			while ((this.textY < 16 + this.panelHeight) && (this.searchIndex < this.helpLines.size())) {
				g.drawString((String) this.helpLines.elementAt(this.searchIndex), 2, this.textY, Graphics.TOP | Graphics.LEFT);

				this.searchIndex += 1;
				this.textY += this.lineHeight;
			}

			g.setClip(0, 0, getWidth(), getHeight());
			repaint();

			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stores the value and forces a synchronous repaint so the bar updates between loading steps.
	 */
	public void setLoadingPercent(int percent) {
		this.loadingPercent = percent;
		repaint();
		serviceRepaints();
	}

	/**
	 * Paints every non-game state from offscreenImage: in state 1 at the top-left with a bar at
	 * the bottom, in states 0, 3 and 4 centred on black; other states draw nothing.
	 */
	public void paintLoading(Graphics g) {
		int state = this.gameData.state;

		if ((state == 1) && (this.offscreenImage != null)) {
			g.drawImage(this.offscreenImage, 0, 0, 0);
			int barY = getHeight() - this.smallFont.getHeight() - 1;

			// The strip is cleared only once loading has begun, so at 0% the label strip drawn by
			// menuLoop stays visible.
			if (this.loadingPercent > 0) {
				g.setColor(this.backgroundColor);
				g.fillRect(0, barY - 1, getWidth(), this.smallFont
						.getHeight());
			}

			g.setColor(this.textColor);
			// Bar width scales with the percentage: 50% on a 128-pixel screen fills 64 pixels.
			g.fillRect(0, barY - 1, getWidth() * this.loadingPercent
					/ 100, this.smallFont.getHeight());
		} else if (((state == 3) || (state == 4) || (state == 0))
				&& (this.offscreenImage != null)) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(this.offscreenImage, (getWidth() - this.offscreenImage
					.getWidth()) / 2, (getHeight() - this.offscreenImage.getHeight()) / 2, 0);
		}
	}

	/**
	 * Menu and screen-level key handling, run first for every press.
	 */
	public void handleInput(long keys) {
		// The first key on the menu only reveals it.
		if ((!this.introDone) && (this.gameData.state == 1)) {
			this.introDone = true;
			return;
		}
		// Keys are ignored until the running slide finishes.
		if (this.pendingMove != 0)
			return;
		// In the game, state 2, only the left soft key is handled here, returning to state 1;
		// board keys are left to handleKeyEvent.
		if (((keys & KEY_FLAG_LEFT_SOFT) <= 0L) || (this.gameData.state != 2)) {
			if (this.gameData.state == 2)
				return;
		} else {
			this.gameData.setState(1);
			keyReleased(0);
			return;
		}

		if (((keys & KEY_FLAG_LEFT) > 0L) || ((keys & KEY_FLAG_UP) > 0L)
				|| ((keys & KEY_FLAG_ALT_LEFT) > 0L)) {
			if (this.gameData.state == 1) {
				// LEFT, UP or ALT_LEFT selects the previous command with wrap and slides the
				// carousel right; in state 4 it scrolls the help up.
				this.pendingMove = RIGHT;
				if (this.selectedCommandIndex == 0)
					this.selectedCommandIndex = (this.spriteCount - 1);
				else
					this.selectedCommandIndex -= 1;
			} else if (this.gameData.state == 4) {
				this.scrollDirection = UP;
			}
		} else if (((keys & KEY_FLAG_RIGHT) > 0L) || ((keys & KEY_FLAG_DOWN) > 0L)
				|| ((keys & KEY_FLAG_ALT_RIGHT) > 0L)) {
			if (this.gameData.state == 1) {
				this.pendingMove = LEFT;
				if (this.selectedCommandIndex == this.spriteCount - 1)
					this.selectedCommandIndex = 0;
				else
					this.selectedCommandIndex += 1;
			} else if (this.gameData.state == 4) {
				this.scrollDirection = DOWN;
			}
			// Clearing keys ends this press before the fire check below.
			keys = 0L;
		}

		// Records every sprite's x so menuLoop can slide each one from where it started.
		if (this.pendingMove > 0) {
			this.currentCommand = this.commands[this.selectedCommandIndex];
			this.startX = new int[this.spriteCount];
			this.keyPressTime = System.currentTimeMillis();
			for (int i = 0; i < this.spriteCount; i++) {
				this.startX[i] = ((SpriteBox) this.spriteList.elementAt(i))
						.getX();
			}
		}

		if (((keys & KEY_FLAG_FIRE) <= 0L)
				&& ((keys & KEY_FLAG_ALT_FIRE) <= 0L)
				&& ((keys & KEY_FLAG_LEFT_SOFT) <= 0L)
				&& ((keys & KEY_FLAG_RIGHT_SOFT) <= 0L))
			return;
		// Fire or a soft key on the score or help screen returns to the menu; otherwise it runs
		// the selected command. keyReleased(0) clears the mask so the key does not act again.
		if ((this.scoreThread != null) || (this.helpThread != null)) {
			this.gameData.setState(1);
			keyReleased(0);
		} else {
			this.gameData.commandAction(this.currentCommand, this);
			keyReleased(0);
		}
	}

	/**
	 * Any release stops help scrolling, so it scrolls only while a key is held.
	 */
	public void resetScroll(long keys) {
		this.scrollDirection = 0;
	}

	public void playSoundIfEnabled(int soundId) {
		if (this.gameData.soundEnabled)
			playSound(soundId);
	}

	/**
	 * false asks the canvas not to suppress key events, so keyPressed and keyReleased receive
	 * them. The menu is built here; loadResources later picks 7 or 15 fps for the game.
	 */
	public PegSolitaireCanvas(GameData data) {
		super(false);
		initSprites(data);
		setFrameRate(7);
	}

	/**
	 * Loads the game assets in order, raising the loading bar from 10 to 70%; an exception is
	 * printed and stops loading at that point.
	 */
	public void loadResources() {
		try {
			setLoadingPercent(10);

			this.config = new int[23];
			for (int i = 1; i < 23; i++) {
				this.config[i] = this.gameData.getValue(i);
			}

			// config[1] equal to 2 selects 7 fps, any other value 15.
			if (this.config[1] == 2)
				setFrameRate(7);
			else {
				setFrameRate(15);
			}

			this.pieceSprites = new SpriteBox[this.BOARD_SIZE];
			// Row 0 uses image 54 and each later row the image before it, down to 48 for row 6.
			this.pieceSprites[0] = new SpriteBox(this.gameData.loadImage(54), this.config[9], this.config[10]);

			this.pieceSprites[1] = new SpriteBox(this.gameData.loadImage(53), this.config[11], this.config[12]);

			this.pieceSprites[2] = new SpriteBox(this.gameData.loadImage(52), this.config[13], this.config[14]);

			this.pieceSprites[3] = new SpriteBox(this.gameData.loadImage(51), this.config[15], this.config[16]);

			setLoadingPercent(15);

			this.pieceSprites[4] = new SpriteBox(this.gameData.loadImage(50), this.config[17], this.config[18]);

			this.pieceSprites[5] = new SpriteBox(this.gameData.loadImage(49), this.config[19], this.config[20]);

			this.pieceSprites[6] = new SpriteBox(this.gameData.loadImage(48), this.config[21], this.config[22]);

			this.digitSprite = new SpriteBox(this.gameData.loadImage(64), this.config[3], this.config[4]);

			setLoadingPercent(30);

			// Each sprite gets its own layer manager so paintLayers can draw it alone at any cell.
			this.spriteIndexes = new int[this.BOARD_SIZE + 1];
			for (int i = 0; i < this.BOARD_SIZE; i++) {
				this.spriteIndexes[i] = addLayerManager();
				appendLayer(this.spriteIndexes[i], this.pieceSprites[i]);
			}
			this.spriteIndexes[7] = addLayerManager();
			appendLayer(this.spriteIndexes[7], this.digitSprite);

			this.boardImage = this.gameData.loadImage(3);
			this.marbleImage = this.gameData.loadImage(80);
			this.selectImage = this.gameData.loadImage(81);

			setLoadingPercent(50);
			for (int i = 0; i < this.BOARD_SIZE; i++) {
				this.pegImages[i] = this.gameData.loadImage(32 + i);
			}

			// Allocated before resetState, which writes into it.
			this.scoreDigits = new byte[9];
			resetState();

			setLoadingPercent(60);
			// Playing and stopping each game sound loads it into the cache, so the first in-game
			// play reuses a prepared object. With sound off nothing is cached here.
			playSoundOrLoop(112, false);
			stopSounds();
			playSoundOrLoop(113, false);
			stopSounds();
			playSoundOrLoop(115, false);
			stopSounds();
			playSoundOrLoop(116, false);
			stopSounds();

			setLoadingPercent(70);

			repaint();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
	}

	/**
	 * Puts every game field back to its start value and rebuilds the 33-hole cross with the centre
	 * empty; score decay timing starts now. scoreDigits must already exist.
	 */
	public void resetState()
  {
    this.piecesLeft = 0;

    this.tick = 0;
    this.jumpCount = 0;
    this.moveCount = 0;
    this.undoCount = 0;
    this.hintCount = 0;
    this.hintX = 0;

    this.selCol = 2;
    this.selRow = 0;
    this.pickUpFrame = 0;
    // Start frames: the jump count-down begins at 4, the cursor pulse at 5, the bowl animation at
    // 11.
    this.jumpFrame = 4;
    this.pieceFrame = 5;
    this.bowlFrame = 11;
    this.wobbleFrame = 0;
    this.score = 0;
    this.animFlags = 0;
    this.startTime = 0L;
    this.endTime = 0L;

    this.isSelected = false;
    this.dropRequested = false;
    this.pickRequested = false;
    this.canJump = false;
    this.needsCheck = false;
    this.pickUpAnim = false;
    this.jumpAnim = false;
    this.pieceAnimActive = true;
    this.bowlAnimActive = false;
    this.hasMoves = true;

    this.winShown = false;
    this.cursorBlocked = false;
    this.gameOver = false;
    this.restartRequested = false;
    this.winRequested = false;
    this.winDone = false;
    this.winImage = null;

    this.keyHandled = false;

    this.lastTickTime = System.currentTimeMillis();

    for (int i = 0; i < 9; i++) {
      this.scoreDigits[i] = 0;
    }
    this.scoreCommitted = false;

    // Fills all 49 cells, empties the centre, then marks the 16 corner cells off the board,
    // leaving 32 pegs.
    for (int i = 0; i < this.BOARD_SIZE; i++)
      for (int j = 0; j < this.BOARD_SIZE; j++)
        this.boardState[i][j] = 1;
    this.boardState[3][3] = 0;

    this.boardState[0][0] = -1;
    this.boardState[0][1] = -1;
    this.boardState[0][5] = -1;
    this.boardState[0][6] = -1;
    this.boardState[1][0] = -1;
    this.boardState[1][1] = -1;
    this.boardState[1][5] = -1;
    this.boardState[1][6] = -1;
    this.boardState[5][0] = -1;
    this.boardState[5][1] = -1;
    this.boardState[5][5] = -1;
    this.boardState[5][6] = -1;
    this.boardState[6][0] = -1;
    this.boardState[6][1] = -1;
    this.boardState[6][5] = -1;
    this.boardState[6][6] = -1;
  }

	public void resetBoard() {
		resetState();
	}

	/**
	 * Starts the game loop and records the start time.
	 */
	public void startTimer() {
		startAnimThread();
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Stops sounds and ends every loop thread.
	 */
	public void stopAll() {
		stopSounds();
		stopThreads();
	}

	public int getScore() {
		return this.score;
	}

	public void encodeScore() {
		int slot = 0;
		int divisor = 1000;
		int digit = 0;

		int rest = this.score;
		try {
			// glyph indexes of the score label, followed by four digits
			this.scoreDigits[0] = 28;
			this.scoreDigits[1] = 12;
			this.scoreDigits[2] = 24;
			this.scoreDigits[3] = 27;
			this.scoreDigits[4] = 14;

			slot = 5;

			// Splits the score into four digits by dividing by 1000, 100 and 10 and keeping the
			// rest: 1234 gives 1, 2, 3, 4 in slots 5..8, and 42 gives 0, 0, 4, 2.
			while (divisor != 1) {
				digit = rest / divisor;
				this.scoreDigits[slot] = (byte) digit;
				rest -= digit * divisor;
				slot++;
				divisor /= 10;
			}
			this.scoreDigits[slot] = (byte) rest;
		} catch (Exception e) {
			System.out.println("Font-Exception");
		}
	}

	/**
	 * One game step, run before each frame's paint: handles a pick, marks whether the cursor cell
	 * is a jump target, handles a drop, rescans for moves and scores the end, then passes on a
	 * restart.
	 */
	public void updateGame(long elapsedTime) {
		if ((this.pickRequested) && (!this.gameOver)) {
			// Picking up a peg empties its cell at once and remembers it in fromRow/fromCol. A
			// drop that is not a legal move puts it back there.
			if (this.boardState[this.selRow][this.selCol] == 1) {
				this.boardState[this.selRow][this.selCol] = 0;

				this.fromRow = this.selRow;
				this.fromCol = this.selCol;
				playSoundOrLoop(112, false);

				this.pickUpAnim = true;
				this.isSelected = true;
			}
			// Cleared even when the cell was empty, so fire on a hole does nothing.
			this.pickRequested = false;
		}

		// While a peg is held, an empty cursor cell two steps from the origin in a straight line
		// with a peg between clears cursorBlocked, and any other empty cell sets it; a peg cell
		// leaves it unchanged.
		if (this.isSelected)
			if ((this.boardState[this.selRow][this.selCol] == 0)
					&& (((this.selCol == this.fromCol + 2)
							&& (this.boardState[this.selRow][this.fromCol + 1] == 1) && (this.selRow == this.fromRow))
							|| ((this.selCol == this.fromCol - 2)
									&& (this.boardState[this.selRow][this.fromCol - 1] == 1) && (this.selRow == this.fromRow))
							|| ((this.selRow == this.fromRow + 2)
									&& (this.boardState[this.fromRow + 1][this.selCol] == 1) && (this.selCol == this.fromCol)) || ((this.selRow == this.fromRow - 2) && (this.boardState[(this.fromRow - 1)][this.selCol] == 1))
							&& (this.selCol == this.fromCol))) {
				this.cursorBlocked = false;
			} else if (this.boardState[this.selRow][this.selCol] == 0) {
				this.cursorBlocked = true;
			}

		if ((this.dropRequested) && (!this.gameOver)) {
			this.toCol = this.selCol;
			this.toRow = this.selRow;

			// A drop must land on an empty cell exactly two cells away in the same row or column;
			// dropping on the origin, empty since the pick, fails this test and puts the peg back.
			if ((this.boardState[this.toRow][this.toCol] == 0)
					&& (((this.toCol == this.fromCol + 2) && (this.toRow == this.fromRow))
							|| ((this.toCol == this.fromCol - 2) && (this.toRow == this.fromRow))
							|| ((this.toRow == this.fromRow + 2) && (this.toCol == this.fromCol))
							|| ((this.toRow == this.fromRow - 2) && (this.toCol == this.fromCol)))) {
				// Only one of these four tests holds for a straight move; it sets the jumped cell
				// midway, e.g. from row 3 column 1 to row 3 column 3 the jump cell is row 3 column
				// 2.
				if (this.toCol > this.fromCol) {
					this.canJump = (this.boardState[this.toRow][(this.fromCol + 1)] == 1);
					this.jumpRow = this.toRow;
					this.jumpCol = (this.fromCol + 1);
				}
				if (this.toCol < this.fromCol) {
					this.canJump = (this.boardState[this.toRow][(this.fromCol - 1)] == 1);
					this.jumpRow = this.toRow;
					this.jumpCol = (this.fromCol - 1);
				}
				if (this.toRow > this.fromRow) {
					this.canJump = (this.boardState[(this.fromRow + 1)][this.toCol] == 1);
					this.jumpRow = (this.fromRow + 1);
					this.jumpCol = this.toCol;
				}
				if (this.toRow < this.fromRow) {
					this.canJump = (this.boardState[(this.fromRow - 1)][this.toCol] == 1);
					this.jumpRow = (this.fromRow - 1);
					this.jumpCol = this.toCol;
				}

				if (this.canJump) {
					// Until the end of the game piecesLeft counts the jumps made; it is turned
					// into pegs remaining then.
					this.piecesLeft += 1;
					this.jumpAnim = true;
					this.bowlAnimActive = true;
					this.score += this.jumpScores[this.piecesLeft];

					// Removes the jumped peg and fills the landing cell; the origin was emptied at
					// the pick.
					this.boardState[this.jumpRow][this.jumpCol] = 0;
					this.boardState[this.toRow][this.toCol] = 1;
					playSoundOrLoop(113, false);

					this.needsCheck = true;
					this.isSelected = false;
					this.dropRequested = false;
				} else {
					// No peg between: the move is undone and the cursor returns to the origin.
					this.boardState[this.fromRow][this.fromCol] = 1;

					this.needsCheck = true;
					this.selCol = this.fromCol;
					this.selRow = this.fromRow;
					this.pieceAnimActive = true;

					this.isSelected = false;
					this.dropRequested = false;
				}
			} else if (!this.gameOver) {
				this.boardState[this.fromRow][this.fromCol] = 1;

				this.needsCheck = true;
				this.selCol = this.fromCol;
				this.selRow = this.fromRow;
				this.pieceAnimActive = true;

				this.isSelected = false;
				this.dropRequested = false;
			}
		}

		// Stops at the first peg that has a neighbouring peg and an empty cell beyond in any
		// direction. Off-board cells hold -1, which matches neither test.
		if ((this.needsCheck) && (!this.gameOver)) {
			this.needsCheck = false;
			try {
				this.hasMoves = false;
				for (int i = 0; i < this.BOARD_SIZE; i++) {
					for (int j = 0; j < this.BOARD_SIZE; j++) {
						if (this.boardState[i][j] == 1) {
							if ((i + 1 < this.BOARD_SIZE)
									&& (i + 2 < this.BOARD_SIZE)
									&& (this.boardState[(i + 1)][j] == 1)
									&& (this.boardState[(i + 2)][j] == 0)) {
								this.hasMoves = true;
							}
							if ((i - 1 >= 0) && (i - 2 >= 0)
									&& (this.boardState[(i - 1)][j] == 1)
									&& (this.boardState[(i - 2)][j] == 0)) {
								this.hasMoves = true;
							}
							if ((j + 1 < this.BOARD_SIZE)
									&& (j + 2 < this.BOARD_SIZE)
									&& (this.boardState[i][(j + 1)] == 1)
									&& (this.boardState[i][(j + 2)] == 0)) {
								this.hasMoves = true;
							}
							if ((j - 1 >= 0) && (j - 2 >= 0)
									&& (this.boardState[i][(j - 1)] == 1)
									&& (this.boardState[i][(j - 2)] == 0)) {
								this.hasMoves = true;
							}
						}
						if (this.hasMoves) {
							break;
						}
					}
					if (this.hasMoves) {
						break;
					}
				}
			} catch (Exception e) {
				System.out.println("Fehler");
			}
			if ((!this.hasMoves) && (!this.gameOver)) {
				this.endTime = System.currentTimeMillis();

				// The board starts with 32 pegs and each jump removes one, so 30 jumps leave 2.
				this.piecesLeft = (32 - this.piecesLeft);
				System.out.println("BowlCounter: " + this.piecesLeft);
				// A lone peg in the centre wins 1000 more points.
				if ((this.piecesLeft == 1) && (this.boardState[3][3] == 1)) {
					this.score += this.WIN_BONUS;
					this.statusMessage = "YOU WIN!";

					this.winImage = this.gameData.loadImage(97);
					playSoundOrLoop(115, false);

				} else {
					this.statusMessage = "NO MORE MOVES!";

					this.winImage = this.gameData.loadImage(96);
					playSoundOrLoop(116, false);
				}
				// Endings with 1..6 pegs earn scoreBonus: a centre win adds 1000 + 500, two pegs
				// add 300.
				if (this.piecesLeft < 7) {
					this.score += this.scoreBonus[this.piecesLeft];
				}

				if (this.score < 0) {
					this.score = 0;
				}

				this.gameOver = true;
			}
		}

		// Set by paintGame once the end screens are dismissed.
		if (this.restartRequested) {
			this.restartRequested = false;
			this.gameData.gameFinished();
		}
	}

	/**
	 * Draws the game in state 2 and the loading screens otherwise. Animation counters advance
	 * here, once per painted frame, so their speed follows the frame rate.
	 */
	public void paintGame(Graphics g) {
		if (this.gameData.state != 2) {
			paintLoading(g);
			return;
		}

		try {
			if (!this.gameOver) {
				g.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				for (int i = 0; i < this.BOARD_SIZE; i++) {
					for (int j = 0; j < this.BOARD_SIZE; j++)
						if (this.boardState[i][j] == 1) {
							// During a jump the landing peg is left to the jump sprite, and the
							// emptied jumped cell still shows its peg until that sprite finishes.
							if ((!this.jumpAnim) || (i != this.toRow)
									|| (j != this.toCol)) {
								g.drawImage(this.pegImages[i],
										this.xPositions[i][j],
										this.yPositions[i][j], Graphics.TOP | Graphics.LEFT);
							}
						} else if ((this.jumpAnim) && (i == this.jumpRow)
								&& (j == this.jumpCol)) {
							g.drawImage(this.pegImages[i],
									this.xPositions[i][j],
									this.yPositions[i][j], Graphics.TOP | Graphics.LEFT);
						}
				}
				if (this.jumpAnim) {
					// Shows frames 3, 2, 1, 0 at the landing cell, then resets to 4; the cursor
					// pulse pauses meanwhile.
					this.jumpFrame -= 1;
					this.pieceSprites[this.toRow].setFrame(this.jumpFrame);
					paintLayers(this.spriteIndexes[this.toRow], g,
							this.xPositions[this.toRow][this.toCol],
							this.yPositions[this.toRow][this.toCol]);

					this.pieceAnimActive = false;
					if (this.jumpFrame == 0) {
						this.jumpAnim = false;
						this.pieceAnimActive = true;

						this.jumpFrame = 4;
					}
				}

				// Cursor on a peg: its sprite cycles frames 6, 7, 8, 9, 5 in turn.
				if ((this.pieceAnimActive)
						&& (this.boardState[this.selRow][this.selCol] == 1)) {
					this.pieceFrame += 1;
					if (this.pieceFrame == 10) {
						this.pieceFrame = 5;
					}
					this.pieceSprites[this.selRow].setFrame(this.pieceFrame);
					paintLayers(this.spriteIndexes[this.selRow], g,
							this.xPositions[this.selRow][this.selCol],
							this.yPositions[this.selRow][this.selCol]);
				} else if ((this.boardState[this.selRow][this.selCol] == 0)
						&& (!this.jumpAnim)) {
					// On an empty cell the wobbling cursor shows the marble only while a peg is
					// held and cursorBlocked is clear; otherwise selectImage.
					if (!this.cursorBlocked) {
						if (!this.isSelected) {
							g.drawImage(this.selectImage,
									this.xOffsets[this.selRow][this.selCol]
											+ this.dxTable[this.wobbleFrame],
									this.yOffsets[this.selRow][this.selCol]
											+ this.dyTable[this.wobbleFrame],
									Graphics.TOP | Graphics.LEFT);
						} else
							g.drawImage(this.marbleImage,
									this.xOffsets[this.selRow][this.selCol]
											+ this.dxTable[this.wobbleFrame],
									this.yOffsets[this.selRow][this.selCol]
											+ this.dyTable[this.wobbleFrame],
									Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(this.selectImage,
								this.xOffsets[this.selRow][this.selCol]
										+ this.dxTable[this.wobbleFrame],
								this.yOffsets[this.selRow][this.selCol]
										+ this.dyTable[this.wobbleFrame], Graphics.TOP | Graphics.LEFT);
					}
				}

				if (this.pickUpAnim) {
					// Pick-up sprite plays frames 1..4 at the origin, then stops and resets.
					this.pickUpFrame += 1;
					this.pieceSprites[this.fromRow].setFrame(this.pickUpFrame);
					paintLayers(this.spriteIndexes[this.fromRow], g,
							this.xPositions[this.fromRow][this.fromCol],
							this.yPositions[this.fromRow][this.fromCol]);

					if (this.pickUpFrame == 4) {
						this.pickUpAnim = false;
						this.pickUpFrame = 0;
					}
				}

				// After the jump sprite ends, frames 12..14 play at the jumped cell.
				if ((this.bowlAnimActive) && (!this.jumpAnim)) {
					this.bowlFrame += 1;
					this.pieceSprites[this.jumpRow].setFrame(this.bowlFrame);
					paintLayers(this.spriteIndexes[this.jumpRow], g,
							this.xPositions[this.jumpRow][this.jumpCol],
							this.yPositions[this.jumpRow][this.jumpCol]);

					if (this.bowlFrame == 14) {
						this.bowlAnimActive = false;
						this.bowlFrame = 11;
					}
				}

				// Loses one point each time more than two whole seconds pass: 2999 ms divides to 2
				// and waits, 3000 ms decays.
				if ((System.currentTimeMillis() - this.lastTickTime) / 1000L > 2L) {
					this.lastTickTime = System.currentTimeMillis();
					if (this.score > 0) {
						this.score -= 1;
					}
				}
				encodeScore();
				// Four digit glyphs from scoreDigits[5..8], starting config[3] in from config[2]
				// and stepping by config[3].
				int digitX = this.config[2] + this.config[3];
				int digitY = this.config[4] + 1;
				for (int n = 5; n < 9; n++) {
					this.digitSprite.setFrame(this.scoreDigits[n]);
					paintLayers(this.spriteIndexes[7], g, digitX, digitY);
					digitX += this.config[3];
				}

			}

			// End sequence: the message box shows until the first fire, the end image after it,
			// and a second fire sets winDone, which clears gameOver and requests the restart.
			if (this.gameOver) {
				if (!this.winShown) {
					g.setColor(0);
					g.drawRect(this.config[5], getHeight() / 2
							- this.config[6], getWidth() - this.config[7],
							this.config[8]);
					// 16777215 is 0xFFFFFF, white.
					g.setColor(16777215);
					g.fillRect(this.config[5], getHeight() / 2
							- this.config[6], getWidth() - this.config[7],
							this.config[8]);
					g.setColor(0);
					g.drawString(this.statusMessage, getWidth() / 2,
							getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
				}
				if ((this.winRequested) && (!this.winDone)) {
					g.drawImage(this.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					this.winShown = true;
				}
				if (this.winDone) {
					this.gameOver = false;
					this.restartRequested = true;
				}
			}

			// tick / 2 is 0 only for ticks 0 and 1, the first two frames after resetState.
			if ((this.tick / 2 == 0) && (!this.pickUpAnim) && (!this.jumpAnim)) {
				stopSounds();
			}
			this.tick += 1;

			// Cycles the cursor wobble through 0..7.
			this.wobbleFrame += 1;
			if (this.wobbleFrame == 8)
				this.wobbleFrame = 0;
		} catch (Exception e) {
			System.out.println("PaintFrame: " + e);
		}
	}

	/**
	 * Entry for each key press: handleInput first, then board moves only if the game loop thread
	 * is unchanged and the state is still 2.
	 */
	public void handleKeyEvent(long keys)
  {
    Thread previousThread = this.animThread;
    handleInput(keys);
    if ((this.animThread != previousThread) || (this.gameData.state != 2)) {
      this.keyHandled = false;
      return;
    }

    if (!this.gameOver) {
      try {
        // Each direction moves only when the mask is exactly that flag and the target stays on the
        // cross: UP from row 2 is refused in columns 0, 1, 5 and 6, whose cells above are off the
        // board.
        if (keys == KEY_FLAG_UP) {
          if ((this.selRow > 0) && 
            (((this.selRow != 2) || ((this.selCol != 0) && (this.selCol != 1))) && 
            ((this.selRow != 2) || ((this.selCol != 5) && (this.selCol != 6))))) {
            this.selRow -= 1;
            // Restarts the pulsing cursor sprite on the new cell.
            this.pieceAnimActive = true;
          }

        }
        else if (keys == KEY_FLAG_DOWN) {
          if ((this.selRow < 6) && 
            (((this.selRow != 4) || ((this.selCol != 0) && (this.selCol != 1))) && 
            ((this.selRow != 4) || ((this.selCol != 5) && (this.selCol != 6))))) {
            this.selRow += 1;
            this.pieceAnimActive = true;
          }

        }
        else if (keys == KEY_FLAG_LEFT) {
          // LEFT from column 2 is refused in the arm rows 0, 1, 5 and 6, mirrored for RIGHT from
          // column 4.
          if ((this.selCol > 0) && 
            ((this.selCol != 2) || ((this.selRow != 0) && (this.selRow != 1) && (this.selRow != 5) && (this.selRow != 6)))) {
            this.selCol -= 1;
            this.pieceAnimActive = true;
          }

        }
        else if (keys == KEY_FLAG_RIGHT) {
          if ((this.selCol < 6) && 
            ((this.selCol != 4) || ((this.selRow != 0) && (this.selRow != 1) && (this.selRow != 5) && (this.selRow != 6)))) {
            this.selCol += 1;
            this.pieceAnimActive = true;
          }

        }
        else if ((keys == KEY_FLAG_FIRE) && (!this.gameOver)) {
          // The first fire requests a pick, the next a drop; updateGame acts on it in the next
          // frame.
          this.keyHandled = true;
          if (!this.isSelected)
            this.pickRequested = true;
          else
            this.dropRequested = true;
        }
      }
      catch (Exception e)
      {
      }
    }
    else try {
        // After the game ends, the first fire shows the end image and the second finishes the
        // game.
        if (keys == KEY_FLAG_FIRE)
          if ((!this.winRequested) && (!this.winDone))
            this.winRequested = true;
          else if ((this.winRequested) && (!this.winDone))
            this.winDone = true;
      }
      catch (Exception e)
      {
      }
  }

	/**
	 * Called after every release with the cleared mask.
	 */
	public void onKeyHeld(long keys) {
		resetScroll(keys);
	}
}
